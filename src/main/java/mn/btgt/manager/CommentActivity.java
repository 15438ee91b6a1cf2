/*
 * Edits one shop's free-text comment and rating. onCreate reads the rating options from the
 * comment_keys setting and builds a radio group with an empty choice first. populateListSpinner
 * fills in the text and checks the saved rating. saveComment stores a new Comment only when the
 * text is non-empty, then marks the shop as commented and closes.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.regex.Pattern;

import mn.btgt.manager.database.Comment;
import mn.btgt.manager.database.ManagerDB;

public class CommentActivity extends Activity{
	
	ManagerDB db;
	private EditText inp_comment;
	private RadioGroup ratingGroup;
	private Context myContext;
	LinearLayout commLayout;
	int shop_id;
	String shop_name;
	private String[] comlist = null;
	/**
	 * Label of the extra first choice; choosing it saves an empty rating.
	 */
	private String empty_select = "-- Empty--";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);

		SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
		String asp = sharedPrefs.getString("asp_id", "0");
		db = new ManagerDB(this, asp);
		
		myContext = this.getApplicationContext();
		
		Intent i = getIntent();
		String shop_id_str = i.getStringExtra("shop_id");
		// A missing or empty shop_id extra becomes 0; a non-numeric one makes Integer.valueOf
		// throw.
		if(shop_id_str != null && !shop_id_str.isEmpty())
			shop_id = Integer.valueOf(shop_id_str);
		else
			shop_id = 0;

		String opts = db.getSetting("comment_keys");
		// Pattern.quote is needed because | means alternation in a regex; unquoted, the split
		// would cut between every character. "Good|Bad" gives two options, and an empty setting
		// gives one option with blank text.
		comlist = opts.split(Pattern.quote("|"));
		
		shop_name = i.getStringExtra("shop_name");
		
		inp_comment = (EditText) findViewById(R.id.inp_comment);
		commLayout = (LinearLayout) findViewById(R.id.commLayout);
		// The group is built in code and attached before populateListSpinner adds its buttons.
		ratingGroup = new RadioGroup(myContext);		
		commLayout.addView(ratingGroup);/* Add created RadioGroup to the layout */
		
		populateListSpinner();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void populateListSpinner(){
		Comment c = db.getShopComments(shop_id);
		
		inp_comment.setText(c.getComment());
		String myrate = c.getRating();
		RadioButton rb_empty = new RadioButton(myContext); /*
		 * Dynamically creating
		 * RadioButton and adding
		 * to RadioGroup.
		 */
		rb_empty.setPadding(3, 0, 15, 0);
		rb_empty.setTextColor(Color.BLACK);
		rb_empty.setText(empty_select);        
		// A saved rating is checked by matching its label. A rating that matches no label,
		// including the empty string written for the empty choice, leaves nothing checked.
		if (myrate != null && myrate.equals(empty_select))
			rb_empty.setChecked(true);
		
		ratingGroup.addView(rb_empty);
		for (int j = 0; j < comlist.length; j++) {
			RadioButton rb = new RadioButton(myContext); /*
			 * Dynamically creating
			 * RadioButton and adding
			 * to RadioGroup.
			 */
			rb.setPadding(3, 0, 15, 0);
			rb.setTextColor(Color.BLACK);
			rb.setText(comlist[j]);
			
			if (comlist[j].equals(myrate))
				rb.setChecked(true);
			
			ratingGroup.addView(rb);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.comment, menu);
		return true;
	}
	public void goBack(View view) {
		finish();
	}
	public void saveComment(View view)
	{		
		String str_comment =  inp_comment.getText().toString();
		String selection = "";
		
		// getCheckedRadioButtonId returns -1 when no button is checked, and then the rating stays
		// empty.
		if (ratingGroup.getCheckedRadioButtonId() != -1) {
			int id = ratingGroup.getCheckedRadioButtonId();
			View radioButton = ratingGroup.findViewById(id);
			// The checked id is resolved to its child button, whose label becomes the rating.
			int radioIndex = ratingGroup.indexOfChild(radioButton);
			RadioButton btn = (RadioButton) ratingGroup.getChildAt(radioIndex);
			selection = (String) btn.getText();
			
			if(selection.equals(empty_select))
				selection = "";
		}
		
		// Without comment text nothing is stored, even if a rating was chosen, and the screen
		// stays open with a warning.
		if (str_comment.length() > 0) {
			Comment new_comment = new Comment(shop_id, str_comment, selection, System.currentTimeMillis());
			new_comment.saveComment(db);
			
			Toast.makeText(this, getString(R.string.action_saved_ok), Toast.LENGTH_SHORT).show();
			// The shop is marked as commented only after the comment has been saved.
			db.setShopIsComment(shop_id);
			finish();
		} else {
			Toast.makeText(this,
					getString(R.string.warrning_comment_empty),
					Toast.LENGTH_SHORT).show();
		}
	}
	
}
