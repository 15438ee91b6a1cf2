/*
 * Shows a product's name and quantity from the launching intent in the title bar; both buttons
 * just close the screen.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ButsaaltActivity extends Activity{

	private Context myContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_butsaalt);
		
		myContext = getApplicationContext();
	
		Intent i = getIntent();
		String shop_id = i.getStringExtra("shop_id");
		String product_name = i.getStringExtra("product_name");
		String product_id = i.getStringExtra("product_id");
		String product_qty = i.getStringExtra("product_qty");

		
		TextView titlbar = (TextView) findViewById(R.id.act_title_text);
		// A missing extra is joined in as the text "null", and the quantity gets the suffix "ш".
		titlbar.setText(product_name + " "+product_qty+"ш");
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void saveButsaalt(View view) {
		finish();
	}
	public void goBack(View view) {
		finish();
	}
}
