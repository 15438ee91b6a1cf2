/*
 * Edits the cash payment recorded for one shop. It loads the shop's payment activity from
 * ManagerDB, fills the amount and comment fields from it, and on save either updates that record
 * or deletes it. The shop comes from the shop_id and shop_name extras, and a missing or empty
 * shop_id becomes 0. Screen labels come from database settings and replace the layout text only
 * when they are longer than one character.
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
import mn.btgt.manager.library.StaticLib;

public class Payment2Activity extends Activity{
    private MyActivity myAct;
    ManagerDB db;
    int shop_id;
    private SharedPreferences sharedPrefs;
    private EditText inp_comment;
    /**
     * Action key used both to load and to delete this shop's payment record, and written back into
     * the record on save.
     */
    public static final String ACT_ACTION ="payment";
    private EditText inp_amount;
    String shop_name;

    protected void onCreate(Bundle savedInstanceState) {

		/*  COMMON CODING */
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment2);

        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);

        Intent i = getIntent();
        String shop_id_str = i.getStringExtra("shop_id");
        if (shop_id_str != null && !shop_id_str.isEmpty())
            shop_id = Integer.valueOf(shop_id_str);
        else
            shop_id = 0;
        // The record is read before the views are bound so that populateListSpinner can fill them
        // from it.
        myAct = db.getMyActivity(shop_id, ACT_ACTION);
        shop_name = i.getStringExtra("shop_name");
        myAct.set_shop_name(shop_name);

        inp_comment=(EditText)findViewById(R.id.inp_comment);
        inp_amount=(EditText)findViewById(R.id.inp_amount);
        TextView inp_title = (TextView)findViewById(R.id.paymentCashAct_title);
        TextView inp_amt = (TextView)findViewById(R.id.payment_cash_amt);
        TextView inp_info = (TextView)findViewById(R.id.payment_cash_info);
        TextView inp_memo = (TextView)findViewById(R.id.payment_cash_memo);

        populateListSpinner();

        String label = db.getSetting("label_cash");

        // A setting of one character or fewer keeps the layout's own text.
        if(label.length() > 1)
            inp_title.setText(label);
        label = db.getSetting("cash_amt");
        if(label.length() > 1)
            inp_amt.setText(label);
        label = db.getSetting("cash_info");
        if(label.length() > 1)
            inp_info.setText(label);
        label = db.getSetting("cash_memo");
        if(label.length() > 1)
            inp_memo.setText(label);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    private void populateListSpinner() {
        inp_comment.setText(myAct.get_comment());
        // The amount is shown as a plain number, so 1250.75 shows as "1250.75" and 1250.0 as
        // "1250"; 0.1 or less shows an empty field.
        if(myAct.getTotal_price() > 0.1 )
            inp_amount.setText(StaticLib.formatNumberInput(myAct.getTotal_price()));
        else
            inp_amount.setText("");
    }

    //  DEFAUL Toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comment, menu);
        return true;
    }


    public void goBack(View view){
        finish();
    }


    public void savePayment(View view){
        String str_comment = inp_comment.getText().toString();
        String str_amount = inp_amount.getText().toString();
        double d = 0;
        try {
            // Empty or non-numeric input fails to parse and leaves d at 0, which the check below
            // treats as deleting the payment.
            d = Double.parseDouble(str_amount);
        }catch (Exception ex){}
        // Amounts above 0.1 are saved; for example, 0.05 or a blank field removes the shop's
        // payment instead.
        if(d > 0.1){
            myAct.set_action(ACT_ACTION);
            myAct.setTotal_price(d);
            myAct.set_comment(str_comment);
            // The timestamp, updated flag and type 0 are set before addOrUpdateActivity writes the
            // record.
            myAct.set_moddate(System.currentTimeMillis());
            myAct.set_updated(true);
            myAct.set_type(0);
            db.addOrUpdateActivity(myAct);  //UPDATE
        }
        else{              //DELETE PAYMENT
            db.removeActivity(ACT_ACTION, shop_id);
        }

        // The screen closes after either saving or removing.
        finish();
    }


}
