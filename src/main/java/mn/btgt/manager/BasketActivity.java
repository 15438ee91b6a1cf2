/*
 * Lets the user enter two basket quantities and a comment for one shop, and stores them in the
 * local database as that shop's activity of type ACT_ACTION. onCreate loads the saved record and
 * fills the fields from it. saveBasket then either deletes the record or writes the same object
 * back, and closes the screen.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;

public class BasketActivity extends Activity{

	/**
	 * Activity type key, used both to load and to remove this shop's record.
	 */
	public final static String ACT_ACTION = "basket";
	ManagerDB db;
	private SharedPreferences	sharedPrefs;	
	private EditText awsan_qty;
	private EditText ogson_qty;
	int shop_id;
	String shop_name;
	
	private MyActivity myAct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_basket);

		sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
		
		// The stored asp_id picks which database ManagerDB opens, with "0" when none is saved.
		String asp = sharedPrefs.getString("asp_id", "0");
		db = new ManagerDB(this, asp);
		
		Intent i = getIntent();
		String shop_id_str = i.getStringExtra("shop_id");
		String balStr = i.getStringExtra("balance");
		// A missing or empty shop_id extra becomes 0; a non-numeric one makes Integer.valueOf
		// throw.
		if(shop_id_str != null && !shop_id_str.isEmpty())
			shop_id = Integer.valueOf(shop_id_str);
		else
			shop_id = 0;
		
		
		myAct = db.getMyActivity(shop_id, ACT_ACTION);
		shop_name = i.getStringExtra("shop_name");
		myAct.set_shop_name(shop_name);
		
		
		TextView bal = (TextView) findViewById(R.id.basket_balance_str);
		bal.setText(balStr);
		
		awsan_qty = (EditText) findViewById(R.id.awsan_basket_qty);
		ogson_qty = (EditText) findViewById(R.id.ogson_basket_qty);
		
		String tmp = myAct.get_rd();
		if(tmp != null && !tmp.isEmpty())
		{
			// Both quantities are kept in one string joined by "btgt", so "3btgt5" fills 3 and 5;
			// any other number of parts leaves both fields blank.
			String[] quantities = tmp.split("btgt");
			if(quantities.length == 2){
				awsan_qty.setText(quantities[0]);
				ogson_qty.setText(quantities[1]);
			}
		}
		
		EditText comment_txt = (EditText) findViewById(R.id.basket_comment_txt);
		comment_txt.setText(myAct.get_comment());		
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	public void saveBasket(View view)
	{		
		String str_awsan =  awsan_qty.getText().toString();
		String str_ogson =  ogson_qty.getText().toString();
		EditText comment_txt = (EditText) findViewById(R.id.basket_comment_txt);
		String str_comment = comment_txt.getText().toString();
		
		int awsan = 0;
		int ogson = 0;
		
		// If the first field is not a whole number, parsing stops there and the second is never
		// read, so both stay 0.
		try {			
					
			if(str_awsan.length() > 0)
				awsan = Integer.parseInt(str_awsan);
			
			if(str_ogson.length() > 0)
				ogson = Integer.parseInt(str_ogson);
			
		} catch (Exception e) {
		}
		
		// Two zero, blank or negative quantities delete the record. One positive value is enough
		// to save, so "-2" and "4" are stored as "-2btgt4".
		if (awsan <= 0 && ogson <= 0)
		{
			db.removeActivity(ACT_ACTION, shop_id);
		}
		else 
		{				
			myAct.set_rd(awsan +"btgt"+ ogson);
			myAct.set_comment(str_comment);
			myAct.setTotal_price(1000.0);
			// The modification time and the updated flag are set on every save, before the record
			// is written.
			myAct.set_moddate(System.currentTimeMillis());
			myAct.set_updated(true);
			db.addOrUpdateActivity(myAct);
		}
		
		finish();
	}
	
}
