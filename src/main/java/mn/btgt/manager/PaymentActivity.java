/*
 * Shows one shop's meter readings and balance, asks a server to compute the month's charge, saves
 * the readings as the shop's local payment activity, and issues an electronic VAT receipt that is
 * printed or sent by SMS. onCreate restores the readings, either from the saved activity text or
 * from the shop's options, and builds one edit box per meter. compute_total checks the typed
 * readings with collectZaalt and posts them through computeTotal_server, whose reply fills the
 * prices and totals and clears only_noat. savePayment then stores the readings, but only after
 * such a compute. It next either confirms and sends a receipt (sendEbarimtConfirm, sendEbarimt,
 * sendBarimt_ToServer, then printBill or sendSMS) or shows the bill preview from getBodolt. The
 * meter maps, the extra quantities and CurrentTotal/ResourceTax are the state these steps share.
 */
package mn.btgt.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Noatus;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
    private Shop currentShop;
    SharedPreferences sharedPrefs;
    /**
     * Edit box for each meter key, filled by createLayers. collectZaalt and savePayment read the
     * typed readings from here, so each key in zaalt_labels needs a box here.
     */
    Map<String,EditText> editBoxes;
    /**
     * The meter maps share the same keys: label, begin (previous) reading and current reading.
     * They are filled together in onCreate, and the current reading is replaced as new readings
     * are accepted.
     */
    Map<String,String> zaalt_labels = new HashMap<>();
    Map<String,Double> zaalt_begin;
    Map<String,Double> zaalt_vals;
    /**
     * Unit prices and the fixed and receipt charges, set from a successful compute response and
     * used to itemize the bill text in getBodolt.
     */
    double price_hot=0;
    double price_pur=0;
    double price_dus=0;
    double suuri_busad=0;
    double new_barimt=0;
    /**
     * Stays true until the server returns a computed total. While it is true, savePayment skips
     * saving readings and goes straight to the receipt or preview step.
     */
    boolean only_noat=true;
    int shop_id;
    String shop_name;
    /**
     * TotalPay is the carried balance plus the shop's aldangi option, set in updateData.
     * CurrentTotal is this month's charge from the server and is zero before a compute or after a
     * failed one.
     */
    private double TotalPay,CurrentTotal=0;
    /**
     * PaymentValue and PaymentCode go into each receipt request. ZaaltSMS holds the reading text
     * returned by the compute call, which sendZaalt texts to the customer.
     */
    private String actTitle,PaymentValue,PaymentCode,ZaaltSMS;
    private LinearLayout zaaltLayout;
    ManagerDB db;
    public static final String ACT_ACTION = "payment";
    private MyActivity myAct;
    private Double bal;
    private imageLoad2 imgLoad;
    private ProgressDialog pd;
    private EscPosPrinter my_print;
    private Context my_context;
    /**
     * Part of CurrentTotal outside VAT. It is subtracted before VAT is split off and before the
     * VAT amount is suggested.
     */
    private double ResourceTax=0;
    private String myIMEI,myPass,myDevId;
    /**
     * Extra hot, pure and dust quantities from the three "other" fields. They are sent with each
     * compute and saved as hot/pure/dust lines of the activity text.
     */
    private double diff_hot=0,diff_pur=0,diff_dus=0,dust_hot=0;
    /**
     * Compute button, disabled while a compute request is in flight.
     */
    private Button click_total;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment);
        Intent intent = getIntent();
        // The shop id arrives as a string extra. Missing or empty text leaves 0.
        String shop_id_str=intent.getStringExtra("shop_id");
        shop_id=0;
        if(shop_id_str!=null && shop_id_str.length()>0)shop_id=Integer.valueOf(shop_id_str);
        zaaltLayout=(LinearLayout)findViewById(R.id.zaalt_layer);
        TextView title=(TextView)findViewById(R.id.act_title_text);
        click_total=(Button) findViewById(R.id.btn_compute);
        shop_name=intent.getStringExtra("shop_name");
        bal = intent.getDoubleExtra("balance",0);
        sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        // asp_id selects the local database given to ManagerDB. The printer address and port are
        // copied into static fields that the StaticLib print calls use.
        String asp=sharedPrefs.getString("asp_id", "0");
        StaticLib.printer_ip = sharedPrefs.getString("printer_address", "");
        StaticLib.printer_port = sharedPrefs.getInt("printer_port", 9100);
        db = new ManagerDB(PaymentActivity.this,asp);
        my_context=getApplicationContext();
        imgLoad = new imageLoad2();
        imgLoad.initVolley(my_context);
        // The saved payment activity of this shop carries earlier readings (in usersign), the
        // typed total, the comment and the invoice type. Shop name and phone are refreshed on it
        // from the intent and shop row.
        myAct=db.getMyActivity(shop_id, PaymentActivity.ACT_ACTION);
        currentShop =db.getShopById(shop_id);
        myAct.set_shop_name(shop_name);
        myAct.set_phone(currentShop.get_phone());
        // A moddate under 1000 is taken as unset and replaced with now, so the date line in
        // getBodolt shows the time this screen opened.
        if(myAct.get_moddate()< 1000 )myAct.set_moddate(System.currentTimeMillis());
        ZaaltSMS="";
        // SMS permission is asked up front because both receipt SMS and reading SMS send text
        // directly.
        requestAllPremissionCheck();
        String font = db.getSetting("printer_font");
        myIMEI=sharedPrefs.getString("device_imei","");
        myPass=sharedPrefs.getString("password","");
        myDevId=db.getSetting("device_android_id");
        // Code page and logo flag are parsed as integers, so these settings must hold numeric
        // text.
        int codePage = Integer.valueOf(db.getSetting("printer_codepage"));
        int show_Logo = Integer.valueOf(db.getSetting("print_logo"));
        PaymentValue=currentShop.get_code()+" "+currentShop.get_name();
        PaymentCode=db.getSetting("PayCode");
        my_print = new EscPosPrinter(font, codePage , show_Logo);
        String userlogo=db.getSettingDef("company_logo","manager_icon.png");
        Log.d("dss",currentShop.get_long_str());
        actTitle=getString(R.string.title_activity_payment);
        TextView contact = (TextView) findViewById(R.id.act_contact_text);
        contact.setText(currentShop.get_code()+" - "+currentShop.get_name());
        LinearLayout zaalt_layer = (LinearLayout) findViewById(R.id.zaalt_layer);
        // The readings block is built only when the show_zaalt setting is "1". Otherwise editBoxes
        // and the begin/value maps are never created and zaalt_labels stays empty, so the later
        // loops over zaalt_labels do nothing.
        if(db.getSetting("show_zaalt").equals("1")) {
            zaalt_layer.setVisibility(View.VISIBLE);
            // The month option is appended to the title text, which is shown only when the shop
            // has a month option.
            String m=currentShop.get_opt_key("month");
            actTitle =actTitle+" : "+m;
            if(m!=null)title.setText(actTitle);
            try {
                editBoxes = new HashMap<>();
                zaalt_labels = new HashMap<>();
                zaalt_begin = new HashMap<>();
                zaalt_vals = new HashMap<>();

                JSONArray avail_zaaltgaa = new JSONArray();
                // previously saved readings take precedence over the shop's meter list
                String zaalt_local = myAct.get_usersign();
                // Saved text of more than three characters is parsed line by line in the layout
                // savePayment writes. "hot,x", "pure,x" and "dust,x" restore the extra quantities;
                // any other line is "key,label,begin,value|". Example: "M1,Hot A,120.0,125.5|"
                // gives key M1, begin 120.0, current 125.5 and the caption label "Hot A : 120.0".
                if (zaalt_local != null && zaalt_local.length() > 3) {
                    Log.d("zaalt saved", zaalt_local);
                    String zaalt_ars[] = zaalt_local.split("\n");
                    for (int x = 0; x < zaalt_ars.length; x++) {
                        String[] zarray = zaalt_ars[x].split(",");
                        if (zarray[0].equals("hot")) {
                            if(zarray[1]!=null || !zarray[1].isEmpty())
                            diff_hot = Double.parseDouble(zarray[1]);
                        } else if (zarray[0].equals("pure")) {
                            if(zarray[1]!=null || !zarray[1].isEmpty()) {
                                Log.d("key", zaalt_ars[1]);
                                diff_pur = Double.parseDouble(zarray[1]);
                            }
                        } else if (zarray[0].equals("dust")) {
                            if(zarray[1]!=null || !zarray[1].isEmpty())
                            diff_dus = Double.parseDouble(zarray[1]);
                        } else {
                            // Meter row: the label is kept as saved, and the caption shows the
                            // begin reading after it.
                            zaalt_labels.put(zarray[0], zarray[1]);
                            double begin = 0;
                            try {
                                // A begin reading that does not parse counts as 0.
                                begin = Double.parseDouble(zarray[2]);
                            } catch (Exception aa) {
                            }
                            zaalt_begin.put(zarray[0], begin);
                            // The trailing "|" written after each value is stripped before
                            // parsing.
                            String val_str = zarray[3].replace("|", "");
                            zaalt_vals.put(zarray[0], Double.parseDouble(val_str));
                            JSONObject dt = new JSONObject();
                            dt.put("key", zarray[0]);
                            dt.put("label", zarray[1] + " : " + zarray[2]);
                            dt.put("val", val_str);
                            avail_zaaltgaa.put(dt);
                        }
                    }
                } else {
                    // With no saved readings, options wbsDtl0 to wbsDtl9 are read in order, each
                    // in the same key,label,begin,value| layout. A key already seen keeps its
                    // first row.
                    for (int x = 0; x < 10; x++) {
                        String zaalt_str = currentShop.get_opt_key("wbsDtl" + String.valueOf(x));
                        if (zaalt_str != null) {
                            Log.d("zaalt shop", zaalt_str);
                            String zarray[] = zaalt_str.split(",");

                            if (!zaalt_labels.containsKey(zarray[0])) {
                                zaalt_labels.put(zarray[0], zarray[1]);
                                double begin = 0;
                                try {
                                    begin = Double.parseDouble(zarray[2]);
                                } catch (Exception aa) {
                                }
                                zaalt_begin.put(zarray[0], begin);
                                String val_str = zarray[3].replace("|", "");
                                zaalt_vals.put(zarray[0], Double.parseDouble(val_str));
                                JSONObject dt = new JSONObject();
                                dt.put("key", zarray[0]);
                                dt.put("label", zarray[1] + " : " + zarray[2]);
                                dt.put("val", val_str);
                                avail_zaaltgaa.put(dt);
                            }
                        }
                    }
                }
                // One caption and edit box is built per collected row, in the order collected.
                createLayers(avail_zaaltgaa);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            zaalt_layer.setVisibility(View.GONE);
        }
        // Balance, payment and receipt fields are filled whether or not the readings block is
        // shown.
        updateData();

        // The logo loads only for names longer than five characters. The default
        // "manager_icon.png" qualifies.
        if(userlogo.length()>5)updateLogo(userlogo);
    }

    /**
     * Builds a caption and a decimal edit box for each row, in array order, and records each box
     * in editBoxes under the row's key.
     */
    private void createLayers(JSONArray avail_zaaltgaa) {
        // Old views and boxes are cleared only when there are new rows, so an empty array leaves
        // the layout as it was.
        if(avail_zaaltgaa.length()>0){
           zaaltLayout.removeAllViews();
            editBoxes.clear();
        }
        for (int i = 0; i < avail_zaaltgaa.length(); i++) {
            try {
                JSONObject row = avail_zaaltgaa.getJSONObject(i);
                TextView tv = new TextView(my_context);
                String label = row.getString("label");
                // The caption is key plus the "label : begin" text put together in onCreate.
                tv.setText(row.getString("key") + " " + label);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(0,50,0,0);
                tv.setTextSize(14);
                zaaltLayout.addView(tv);
                EditText et = new EditText(my_context);
                et.setBackgroundColor(Color.WHITE);
                et.setTextColor(Color.BLACK);
                // Colour follows the label's start: "Hot" gives a pink box, "Pur" a blue one, and
                // any other label keeps white.
                if(label.startsWith("Hot")) {
                    et.setBackgroundColor(Color.parseColor("#ffaaaa"));
                }else if(label.startsWith("Pur")) {
                    et.setBackgroundColor(Color.parseColor("#adaaff"));
                }
                editBoxes.put(row.getString("key"),et);
                et.setText(row.getString("val"));
                // Numeric keyboard with decimals, matching the Double parsing in collectZaalt and
                // savePayment.
                et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                zaaltLayout.addView(et);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills balance, debt, receipt and payment fields from the shop, the activity and the current
     * totals. It runs again after each successful compute so the total shown includes
     * CurrentTotal.
     */
    private void updateData() {
        TextView vbal= (TextView)findViewById(R.id.txtBalance);
        TextView balTotal= (TextView)findViewById(R.id.txtBalanceTotal);
        TextView aldangi= (TextView)findViewById(R.id.txtAldangi);
        EditText txtPayment = (EditText) findViewById(R.id.txtPaymentAmount);
        EditText txtComment = (EditText) findViewById(R.id.txtTailbar);
        EditText txtPhone = (EditText) findViewById(R.id.txtNoatusPhone);
        EditText txtRD = (EditText) findViewById(R.id.txtNoatusRd);
        CheckBox InvChk=(CheckBox)findViewById(R.id.chkPaymentType);

        // The extra-quantity fields are overwritten only when some quantity is positive, so blank
        // fields stay blank for a shop with none.
        if(diff_dus+diff_hot+diff_pur>0) {
            EditText hotTxt = (EditText) findViewById(R.id.txtZaaltOther_hot);
            EditText purTxt = (EditText) findViewById(R.id.txtZaaltOther_pure);
            EditText dusTxt = (EditText) findViewById(R.id.txtZaaltOther_dust);

            hotTxt.setText(diff_hot + "");
            purTxt.setText(diff_pur + "");
            dusTxt.setText(diff_dus + "");
        }

        String ald=currentShop.get_opt_key("aldangi");
        Double aldn=0.0;
        if(ald!=null && ald.length()>0)aldn=Double.valueOf(ald);
        // Example: balance 20000 and aldangi "1500" give TotalPay 21500, and with CurrentTotal
        // 11000 the total field shows 32500.
        TotalPay=bal+aldn;
        balTotal.setText(StaticLib.formatNumber(TotalPay+CurrentTotal));
        vbal.setText(StaticLib.formatNumber(bal));
        aldangi.setText(StaticLib.formatNumber(aldn));
        txtPhone.setText(currentShop.get_phone());
        txtRD.setText(currentShop.get_noatus_rd());
        // A stored nonzero activity total wins over the computed total in the payment field.
        if(myAct.getTotal_price()!=0)txtPayment.setText(myAct.getTotal_price()+"");
        else txtPayment.setText(CurrentTotal+"");
        txtComment.setText(myAct.get_comment());
        // Activity type 1 is shown as a checked invoice box, matching what savePayment stores.
        InvChk.setChecked(myAct.get_type()==1);
    }

    public void updateLogo(String Logo){
        ImageView myImage= (ImageView)findViewById(R.id.myLogoPrint);
        // Loads the logo from the remote upload folder into the print logo view at size 150. Both
        // print methods later take their receipt logo bitmap from this view.
        imgLoad.showImage("https://files.billing-host.example/upload/"+Logo,myImage,150);
    }

    public void goBack(View view){
        finish();
    }

    /**
     * Joins the current readings into "key,label,begin,value|" rows with no line breaks, for the
     * compute request. It returns "e" after a toast on the first bad reading, and an empty string
     * when there are no meters.
     */
    private String collectZaalt(){
        String zaalt_send="";
        if(zaalt_labels!=null && zaalt_labels.size()>0) {
            for (Map.Entry<String, String> entry : zaalt_labels.entrySet()) {
                String key = entry.getKey();
                EditText txt = editBoxes.get(key);
                String new_value = txt.getText().toString();

                // An empty box falls back to the last stored reading for that key.
                if (new_value == null || new_value.length() == 0)
                    new_value = zaalt_vals.get(key) + "";
                Double reading, old;
                reading = old = 0.0;
                try {
                    reading = Double.parseDouble(new_value);
                } catch (Exception aa) {
                    Toast.makeText(my_context, R.string.aldaa_not_numberic, Toast.LENGTH_LONG).show();
                    return "e";
                }
                old = zaalt_begin.get(key);
                // A reading below the begin value is refused. Example: begin 120 and typed 118
                // stops with a toast and "e".
                if (old > reading) {
                    Toast.makeText(my_context, "Шинэ заалт (" + new_value + ")нь өмнөх (" + old + ") -с бага байж болохгүй.", Toast.LENGTH_LONG).show();
                    return "e";
                }
                // Each accepted reading is stored at once, before later keys are checked.
                zaalt_vals.put(key, reading);
                String row =key +","+ zaalt_labels.get(key)+ "," +String.valueOf(zaalt_begin.get(key))+","
                        +new_value+"|";
                zaalt_send += row;
            }
        }
        return zaalt_send;
    }

    /**
     * Save button handler. It reads the extra quantities and amounts, writes or removes the
     * activity record once a compute has succeeded, and then either starts the e-receipt or shows
     * the bill preview.
     */
    public void savePayment(View view){
        EditText txtPaymentWithNoat = (EditText) findViewById(R.id.txtPaymentAmountNoat);
        EditText txtPaymentTotal = (EditText) findViewById(R.id.txtPaymentAmount);
        EditText txtComment = (EditText) findViewById(R.id.txtTailbar);
        EditText txtPhone = (EditText) findViewById(R.id.txtNoatusPhone);
        EditText txtRD = (EditText) findViewById(R.id.txtNoatusRd);
        EditText txtPaperNo = (EditText) findViewById(R.id.txtNoatusPaperNo);
        CheckBox InvChk=(CheckBox)findViewById(R.id.chkPaymentType);
        EditText hotTxtTs = (EditText) findViewById(R.id.txtZaaltOther_hot);
        EditText purTxtTs = (EditText) findViewById(R.id.txtZaaltOther_pure);
        EditText dusTxtTs = (EditText) findViewById(R.id.txtZaaltOther_dust);

        String diff_hot_d=hotTxtTs.getText().toString();
        String diff_pur_d=purTxtTs.getText().toString();
        String diff_dus_d=dusTxtTs.getText().toString();

            // Empty or unparsable extra quantities count as 0, as in compute_total.
            diff_hot=0; diff_pur=0; diff_dus=0;
            try { diff_hot=Double.parseDouble(diff_hot_d); } catch (Exception e) {}
            try { diff_pur=Double.parseDouble(diff_pur_d); } catch (Exception e) {}
            try { diff_dus=Double.parseDouble(diff_dus_d); } catch (Exception e) {}


        String pmT=txtPaymentTotal.getText().toString();
        String pmN=txtPaymentWithNoat.getText().toString();
        String phone=txtPhone.getText().toString();
        String registr=txtRD.getText().toString();
        String Paper=txtPaperNo.getText().toString();
        String zaalt_send="";
        Double dunT=0.0;
        Double dunN=0.0;
        // Empty or unparsable amounts count as 0, as the extra quantities above.
        try { dunT = Double.valueOf(pmT); } catch (Exception e) {}
        try { dunN = Double.valueOf(pmN); } catch (Exception e) {}

        // Reading rows and the activity record are handled only after a successful compute has
        // cleared only_noat.
        if(!only_noat) {
            int x = 0;
            Boolean changed=false;
            for (Map.Entry<String, String> entry : zaalt_labels.entrySet()) {
                String key = entry.getKey();
                EditText txt = editBoxes.get(key);
                String new_value = txt.getText().toString();
                // An empty box falls back to the last stored reading, as in collectZaalt.
                if (new_value == null || new_value.length() == 0)
                    new_value = zaalt_vals.get(key) + "";
                Double reading, old;
                reading = old = 0.0;
                try {
                    reading = Double.parseDouble(new_value);
                } catch (Exception aa) {
                    Toast.makeText(my_context, R.string.aldaa_not_numberic, Toast.LENGTH_LONG).show();
                    // A bad or lower reading stops the save only when the payment total is zero.
                    // With a nonzero total, a lower row is still written with what was typed, and
                    // an unparsable one with the last accepted reading.
                    if(dunT==0)return;
                    reading = zaalt_vals.get(key);
                    new_value = reading + "";
                }
                old = zaalt_begin.get(key);
                if (old > reading ) {
                    Toast.makeText(my_context, "Шинэ заалт нь өмнөх (" + old + ") -с бага байж болохгүй.", Toast.LENGTH_LONG).show();
                    if (dunT == 0) return;
                }
                String row=key + "," + zaalt_labels.get(key) + "," + String.valueOf(zaalt_begin.get(key)) + ","
                        + new_value + "|";
                if(!changed)changed=!new_value.equals(zaalt_vals.get(key));
                // Rows are separated by line breaks so onCreate can split the saved text back into
                // meters.
                zaalt_send += row+"\n";
                zaalt_vals.put(key, reading);
                x += 1;
            }
            // Extra quantities are stored as their own lines only when some are positive, and that
            // alone marks the record as changed.
            if(diff_dus+diff_hot+diff_pur>0){
                zaalt_send +="hot,"+diff_hot+"\n";
                zaalt_send +="pure,"+diff_pur+"\n";
                zaalt_send +="dust,"+diff_dus+"\n";
                changed=true;
                Log.d("save1 : ",zaalt_send);
            }
            Log.d("save_D :",String.valueOf(diff_dus));

            // The record is kept when one already existed, something changed or a total was typed.
            // Otherwise any stored payment activity for this shop is removed.
            if (myAct.get_usersign() != null || changed || dunT != 0) {
                Log.d("zaalt save",zaalt_send);
                myAct.set_action(PaymentActivity.ACT_ACTION);
                myAct.setTotal_price(dunT);
                myAct.set_usersign(zaalt_send);
                myAct.set_comment(txtComment.getText().toString());
                myAct.set_moddate(System.currentTimeMillis());
                myAct.set_updated(true);
                myAct.set_phone(phone);
                // Type 0 is a plain payment and 1 an invoice, taken from the checkbox.
                myAct.set_type(0);
                if (InvChk.isChecked())
                    myAct.set_type(1);
                db.addOrUpdateActivity(myAct);
            }else{
                Log.d("zaalt nochanged",zaalt_send);
                db.removeActivity(PaymentActivity.ACT_ACTION, shop_id);
            }
        }
      // A VAT amount above 10 goes to the e-receipt path. It needs a connected printer or the SMS
      // box ticked, plus internet. Without internet the screen closes; without printer or SMS it
      // stays open.
      if(dunN>10) {
          CheckBox smsCheck = (CheckBox) findViewById(R.id.chkNoatusSms);

          if (StaticLib.checkprinter() || smsCheck.isChecked()) {

              if (StaticLib.isConnectedToInternet(my_context)) {
                  sendEbarimtConfirm(registr, phone, Paper, dunN);

              } else {
                  Toast.makeText(getApplicationContext(), R.string.not_internet, Toast.LENGTH_SHORT).show();
                  finish();
              }
          }else{
              Toast.makeText(my_context,R.string.printer_not_conected_nosend,Toast.LENGTH_SHORT).show();
          }
      }else{
          // The toast depends on the stored activity: a quantity or order id gives the
          // readings-saved message, otherwise a positive total gives the payment-saved one.
          if(myAct.get_quantity()>0 || myAct.get_order_id()>0)
              Toast.makeText(getApplicationContext(), R.string.saved_tooluur_zaalt,Toast.LENGTH_SHORT).show();
          else if(myAct.getTotal_price()>0)Toast.makeText(getApplicationContext(),R.string.payment_saved,Toast.LENGTH_SHORT).show();
          // Small or empty VAT amounts fall through to the bill preview instead, and the screen
          // closes once the preview is answered.
          print_data(null);
      }

    }

    /**
     * Splits the gross amount into net and 10% VAT and posts the receipt request behind a progress
     * dialog. Example: pmn 11000 gives total 10000 and noat 1000.
     */
    private void sendEbarimt(String registr,String phone,String paper,Double pmn) {
        CheckBox smsCheck = (CheckBox) findViewById(R.id.chkNoatusSms);
        String paper_text="";
        // A paper number is added to the receipt text only when it is longer than three
        // characters.
        if (paper.length() > 3) {
            paper_text = " Баримт №" + paper;
        }

            Log.d("INTERNET", "connected to internet");
            startPD(getString(R.string.noat_uploading));

            HashMap<String, String> mRequestParams = new HashMap<>();

            Double total = pmn / 1.1;
            Double noat = total / 10;

            mRequestParams.put("shop_id", myAct.get_shop_id() + "");
            // Type is read from the activity, so it reflects the invoice box only when
            // savePayment's save block ran for this screen.
            mRequestParams.put("type", myAct.get_type() + "");
            mRequestParams.put("total", "" + total);
            mRequestParams.put("noat", "" + noat);
            mRequestParams.put("other_tax", ResourceTax + "");
            mRequestParams.put("grandtotal", "" + pmn);
            mRequestParams.put("qty", "1");
            mRequestParams.put("rd", registr);
            mRequestParams.put("value", PaymentValue + paper_text);

            mRequestParams.put("code", PaymentCode);
            mRequestParams.put("phone", phone);

            // The SMS box decides, when the reply comes, whether the receipt is printed or texted.
            sendBarimt_ToServer(mRequestParams,smsCheck.isChecked());
    }
  /**
   * On Android 6 and later, asks for SEND_SMS with request code 11 when it is not yet granted.
   * Earlier versions grant it at install.
   */
  public void requestAllPremissionCheck() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      if (checkSelfPermission(Manifest.permission.SEND_SMS ) != PackageManager.PERMISSION_GRANTED ) {

        Log.d("ganaa log", "requestAllPremissionCheck requestPermissions");

        requestPermissions(new String[]{Manifest.permission.SEND_SMS},11);
      }
    }
  }

    /**
     * Compute button handler. The button is disabled until a reply or error arrives, or re-enabled
     * right away when a reading is refused, so only one compute request runs at a time.
     */
    public void compute_total(View v){
        click_total.setEnabled(false);
        EditText changes_hot = (EditText) findViewById(R.id.txtZaaltOther_hot);
        EditText changes_pur = (EditText) findViewById(R.id.txtZaaltOther_pure);
        EditText changes_dus = (EditText) findViewById(R.id.txtZaaltOther_dust);
        // "e" marks a refused reading, and collectZaalt has already shown why.
        String s=collectZaalt();
        if(!s.equals("e")) {
            String c_hot = changes_hot.getText().toString();
            String c_pur = changes_pur.getText().toString();
            String c_dus = changes_dus.getText().toString();
            // Empty or unparsable extra quantities count as 0 and are kept in the shared fields
            // for the bill text.
            try {
                diff_hot = Double.parseDouble(c_hot);
            } catch (Exception e) {
                diff_hot = 0;
            }
            try {
                diff_pur = Double.parseDouble(c_pur);
            } catch (Exception e) {
                diff_pur = 0;
            }
            try {
                diff_dus = Double.parseDouble(c_dus);
            } catch (Exception e) {
                diff_dus = 0;
            }

            // The request carries the shop, the joined readings and the three extra quantities.
            HashMap<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("shop_id", currentShop.get_id() + "");
            mRequestParams.put("shop_code", currentShop.get_code() + "");
            mRequestParams.put("zaalt", s + "");
            mRequestParams.put("changes_hot", diff_hot + "");
            mRequestParams.put("changes_pur", diff_pur + "");
            mRequestParams.put("changes_dus", diff_dus + "");
            computeTotal_server(mRequestParams);
        }else{
            click_total.setEnabled(true);
        }
    }

    /**
     * Builds the itemized bill text used both by the preview dialog and on the printed bill.
     */
    public String getBodolt(){
        String s = "",lab;
        Double hot=0.0,pur=0.0;

         s += "Огноо: " + StaticLib.longToStrDateTime(myAct.get_moddate());
        if(zaalt_labels.size()>0){
            for (Map.Entry<String, String> entry : zaalt_labels.entrySet()) {
                String key = entry.getKey();
                // Usage per meter is current minus begin reading. Example: 120 to 125.5 gives 5.5.
                Double change = zaalt_vals.get(key) - zaalt_begin.get(key);
                lab=zaalt_labels.get(key);
                // Labels starting "Hot" or "Pur" are replaced by fixed local names; others print
                // as stored.
                if(zaalt_labels.get(key).startsWith("Hot"))lab="Халуун ус";
                else if(zaalt_labels.get(key).startsWith("Pur"))lab="Цэвэр ус";
                s += "\n" + lab + ": " + String.valueOf(zaalt_begin.get(key)) + " - "
                        + String.valueOf(zaalt_vals.get(key)) + " ="+StaticLib.formatNumber(change);
                // Usage is summed by the label's first letter, H into hot and P into pur.
                if(zaalt_labels.get(key).startsWith("H"))hot+=change;
                if(zaalt_labels.get(key).startsWith("P"))pur+=change;

            }
        }
        s += "\n- - - - Хэрэглээ - - - -";
        if(hot>0)s += "\nХалуун ус: "+StaticLib.formatNumber(hot)+" * "+price_hot+" ="+ StaticLib.formatNumber(price_hot*(hot));
        if(diff_hot>0)s+="\nЗадгай Хал: "+StaticLib.formatNumber(diff_hot)+" * "+price_hot+" ="+ StaticLib.formatNumber(price_hot*(diff_hot));
        if( pur>0 )s+="\nЦэвэр ус: "+StaticLib.formatNumber(pur)+" * "+price_pur+" ="
                +StaticLib.formatNumber(price_pur*(pur));
        if(diff_pur>0)s+="\nЦэвэр Зад: "+StaticLib.formatNumber(diff_pur)+" * "+price_pur+" ="+
                StaticLib.formatNumber(price_pur*(diff_pur));
        // The third usage line charges price_dus on the combined hot and pure usage. Example: hot
        // 3 and pur 2 at price_dus 500 give 2500.
        if(hot+pur>0)s+="\nБохир ус: "+StaticLib.formatNumber(hot+pur)+" * "+price_dus+" ="
        +StaticLib.formatNumber(price_dus*(hot+pur));
        if(diff_dus>0)s+="\nБохир Зад: "+StaticLib.formatNumber(diff_dus)+" * "+price_dus+" ="+
                StaticLib.formatNumber(price_dus*(diff_dus));
        // The fixed and receipt charges are shown net of VAT. Example: 1100 prints as 1000.
        s+="\nСуури,бусад: "+StaticLib.formatNumber(suuri_busad/1.1);
        s+="\nБаримт үнэ: "+StaticLib.formatNumber(new_barimt/1.1);
        s += "\n- - - - Төлбөр - - - -";
        s += "\nӨмнөх үлд: " + StaticLib.formatNumber(TotalPay);
        if(ResourceTax>0)s+="\nНөөцийн татвар: "+StaticLib.formatNumber(ResourceTax);
        // Example: CurrentTotal 11500 with ResourceTax 500 prints 11000/1.1+500 = 10500 here, and
        // the VAT line below prints 11000-10000 = 1000.
        s += "\nТухайн сар: " + StaticLib.formatNumber(((CurrentTotal-ResourceTax))/1.1+ResourceTax);
        double dn=CurrentTotal-ResourceTax;
        double tax=dn-(dn/1.1);
         s += "\nНӨАТ 10%: "+StaticLib.formatNumber(tax);
        // Total due adds the carried balance and this month's charge.
        s += "\nНийт төлөх: " + StaticLib.formatNumber(TotalPay + CurrentTotal);
        s+="\n";
        return s;
    }

    /**
     * Bill preview dialog. Yes prints the bill, and both buttons close it.
     */
    public void print_data(View view){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String msg=getBodolt();
        LinearLayout layout=new LinearLayout(this);
        layout.setPadding(10,10 , 10, 10);
        alertDialogBuilder.setView(layout);
        // set dialog message
        alertDialogBuilder.setMessage(msg)
                .setCancelable(true)
               .setPositiveButton("Тийм",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        print_data_bill();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Үгүй",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // savePayment passes no view: its screen closes when the preview goes away.
        if(view==null)alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Prints the itemized bill. It needs a computed total and a connected printer, and stops with
     * a toast otherwise.
     */
    public void print_data_bill(){
        if(CurrentTotal==0){
            Toast.makeText(my_context,R.string.please_click_total,Toast.LENGTH_SHORT).show();
            return;
        }
        if(!StaticLib.checkprinter()) {
            Toast.makeText(my_context,R.string.printer_not_conected,Toast.LENGTH_SHORT).show();
            return;
        }
        my_print.clearData();
        String pad_head=db.getSetting("head");
        String pad_foot=db.getSetting("foot");
        String pad_company=db.getSetting("company");
        String pad_username=db.getSetting("username");
        String company_rd=db.getSetting("company_rd");
        String billinfo="";
        // The company register line is printed only when that setting is not empty.
        if(company_rd.length()>0) billinfo="КОМПАНИ РД : "+company_rd;

        ImageView myImage= (ImageView)findViewById(R.id.myLogoPrint);
        // The logo bitmap is sent to the printer as its own job before the text.
        Bitmap largeIcon = ((BitmapDrawable)myImage.getDrawable()).getBitmap();
        if(largeIcon!=null) {
            my_print.set_align("CENTER");
            my_print.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
            StaticLib.sendData(my_print.prepare());
            my_print.clearData();
        }

        my_print.set_charType("B");
        my_print.text(pad_company);
        my_print.text("- - -  НЭХЭМЖЛЭХ - - -");
        if(billinfo.length()>2)my_print.text(billinfo);
        if(pad_head.length()>2)my_print.text(pad_head);
        my_print.set_charType("NORMAL");
        my_print.set_align("LEFT");
        my_print.text("Ажилтан : "+pad_username);
        my_print.text("Харилцагч код : "+currentShop.get_code());
        // The customer's phone is added only when it is longer than five characters.
        if(myAct.get_phone()!=null && myAct.get_phone().length()>5)my_print.text("Харилцагч:"+myAct.get_shop_name()+" "+myAct.get_phone());
        else my_print.text("Харилцагч : "+myAct.get_shop_name());
        my_print.text(getBodolt());

        if(pad_foot.length()>2){
            my_print.text(" - - - - - - - - - - - -");
            my_print.text(pad_foot);
        }
        my_print.text(" - - - x x x - - - ");

        my_print.text("");
        my_print.text("");
        // All text lines are sent in one job, then the buffer is cleared for the next print.
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();
    }

    /**
     * Prints the receipt twice with a cut between: first a summary without QR, then a copy with
     * the shop code and name, the QR data and the lottery code. copy masks the lottery number on
     * the second part.
     */
    public void printBill(Noatus noat,boolean copy) {
        ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
        String padaan_head  = db.getSetting("head");
        String pad_company  = db.getSetting("company");
        String company_rd   = db.getSetting("company_rd");
        Bitmap largeIcon    = ((BitmapDrawable)myImage.getDrawable()).getBitmap();

        if(largeIcon!=null) {
            my_print.set_align("CENTER");
            my_print.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
            StaticLib.sendData(my_print.prepare());
            my_print.clearData();
        }

        if(padaan_head.length()>5){
            my_print.set_align("CENTER");
            my_print.text(padaan_head);
        }
        my_print.text(pad_company);
        if(company_rd.length()>2)my_print.text("РД : "+company_rd);
        // A ddtd shorter than two characters prints the offline receipt marker.
        if(noat.get_ddtd() != null && noat.get_ddtd().length() < 2){
            my_print.set_align("CENTER");
            my_print.text("---- ТҮР БАРИМТ / OFFLINE ----");
        }

        my_print.set_align("LEFT");
        my_print.text(noat.get_padaan_head());
        my_print.text(noat.get_padaan_rows());
        my_print.set_align("RIGHT");
        my_print.set_charType("B");
        my_print.text(noat.get_padaan_foot());
        my_print.set_charType("NORMAL");
        my_print.set_align("CENTER");

        if(noat.get_ddtd() != null && noat.get_ddtd().length() > 2) {
            my_print.set_align("CENTER");
            my_print.set_charType("NORMAL");
            my_print.text("Ддтд : " + noat.get_ddtd());
        }
        my_print.text("");
        my_print.text("-- x--x--x--x --");
        my_print.text("");
        my_print.text("");
        my_print.text("");
        my_print.cut();

        if(largeIcon!=null) {
            my_print.set_align("CENTER");
            my_print.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
            StaticLib.sendData(my_print.prepare());
            my_print.clearData();
        }
        my_print.text(pad_company);
        if(company_rd.length()>2)my_print.text("РД : "+company_rd);
        if(noat.get_ddtd() != null && noat.get_ddtd().length() < 2){
            my_print.set_align("CENTER");
            my_print.text("---- ТҮР БАРИМТ / OFFLINE ----");
        }

        my_print.set_align("LEFT");
        my_print.text(noat.get_padaan_head());
        my_print.text("Харилцагч код : "+currentShop.get_code());
        my_print.text(currentShop.get_name());
        my_print.text(noat.get_padaan_rows());
        my_print.set_align("RIGHT");
        my_print.set_charType("B");
        my_print.text(noat.get_padaan_foot());
        my_print.set_charType("NORMAL");
        my_print.set_align("CENTER");
        my_print.qrcode(noat.get_qrdata(),300,300);

        Log.d("print loto", "loto : " + noat.get_loto());
        if(noat.get_loto() != null && noat.get_loto().length() > 2){
            my_print.set_charType("B");
            // With copy set, only the last two characters of the lottery code are shown. Example:
            // a code ending in "78" prints "** *****78".
            if(copy) my_print.text("ЛОТО : ** *****"+noat.get_loto().substring(noat.get_loto().length()-2));
            else my_print.text("ЛОТО : "+noat.get_loto());
        }
        if(noat.get_ddtd() != null && noat.get_ddtd().length() > 2) {
            my_print.set_align("CENTER");
            my_print.set_charType("NORMAL");
            my_print.text("Ддтд : " + noat.get_ddtd());
        }
        my_print.text("");
        my_print.text("-- x--x--x--x --");
        my_print.text("");
        my_print.text("");
        my_print.text("");
        my_print.cut();

        // The buffered text is sent and the buffer cleared so the next print starts empty.
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();
    }

    /**
     * Shows a progress dialog that cannot be cancelled. Empty text uses the generic loading
     * string.
     */
    private void startPD(String Text) {
        if (Text.equals("")) Text = getString(R.string.loading);
        pd = new ProgressDialog(PaymentActivity.this);
        pd.setMessage(Text);
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * Dismisses the progress dialog if there is one and ignores dismissal errors, so the response
     * handlers can call it whether or not a dialog was started.
     */
    private void stopPD() {
        if (pd != null) {
            try {
                pd.dismiss();
                pd = null;
            } catch (Exception ignored) {
               }
        }
    }

    /**
     * Asks the user to confirm the receipt for the shop and amount. Only Yes sends it; No leaves
     * the screen open with nothing sent.
     */
    public void sendEbarimtConfirm(String registr,String phone,String paper,Double dun){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String msg="Та "+currentShop.get_name()+" харилцагч дээр "+dun+" дүнгээр Ебаримт бичих үү?";
        LinearLayout layout=new LinearLayout(this);
        layout.setPadding(20,10 , 20, 20);
        alertDialogBuilder.setView(layout);
                         // set dialog message
        alertDialogBuilder.setMessage(msg).setCancelable(true)
                .setPositiveButton(getString(R.string.send_yes),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendEbarimt(registr,phone,paper,dun);

                        dialog.cancel();

                    }
                })
                .setNegativeButton(getString(R.string.send_no),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the compute result. Yes copies the totals into the payment fields; No clears the VAT
     * amount field.
     */
    public void getComputeDataDlg(String txt){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String msg=txt+" \n\nЭнэ дүнг ебаримт бичих цонхонд оруулах уу.";
        LinearLayout layout=new LinearLayout(this);
        layout.setPadding(20,10 , 20, 20);
        alertDialogBuilder.setView(layout);
        // set dialog message
        alertDialogBuilder.setMessage(msg).setCancelable(true).setPositiveButton("Тийм",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditText  txtPaymentTotal= (EditText)findViewById(R.id.txtPaymentAmount);
                EditText  txtPaymentNoat= (EditText)findViewById(R.id.txtPaymentAmountNoat);
                // Example: CurrentTotal 11500 and ResourceTax 500 fill the total with 11500 and
                // the VAT amount with 11000.
                txtPaymentTotal.setText(CurrentTotal+"");
                txtPaymentNoat.setText((CurrentTotal-ResourceTax)+"");
                dialog.cancel();
            }
        }).setNegativeButton("Үгүй",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditText  txtPaymentNoat= (EditText)findViewById(R.id.txtPaymentAmountNoat);
                txtPaymentNoat.setText("");
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts the readings with the device id, IMEI and password. The reply is an array whose first
     * object carries success/error flags and, on success, the total and prices.
     */
    private void computeTotal_server(HashMap<String, String> mRequestParams) {

        Log.d("get url SEND", "https://api.billing-host.example/mercury.php/compute_total");
        RequestQueue queue = Volley.newRequestQueue(this);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.billing-host.example/mercury.php/compute_total", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>()
        {

            @Override
            public void onResponse (JSONArray response){
                    stopPD();
                    try {
                        JSONObject data = response.getJSONObject(0);
                        // A reported failure zeroes both totals, so print_data_bill refuses until
                        // a new compute succeeds.
                        if (data.getInt("success") == 0 && data.getInt("error") == 1) {
                            Toast.makeText(my_context, R.string.aldaa_datalist_send, Toast.LENGTH_SHORT).show();
                            CurrentTotal=0;
                            ResourceTax=0;
                        } else if (data.getInt("success") == 1 && data.getInt("error") == 0) {

                            // Success clears only_noat so savePayment will now store the readings.
                            only_noat=false;
                            CurrentTotal=data.getDouble("total");
                            ResourceTax=data.getDouble("resTax");

                            price_pur=data.getDouble("price_pur");
                            price_hot=data.getDouble("price_hot");
                            price_dus=data.getDouble("price_dus");

                            int cold_ambul=data.getInt("cold_ambul");
                            int hot_ambul=data.getInt("hot_ambul");
                            // Fixed and receipt charges are read as integers.
                            suuri_busad=data.getInt("suuri");
                            if(data.has("dust_hot"))dust_hot=data.getDouble("dust_hot");
                            new_barimt=data.getInt("barimt");
                            if(data.has("sms"))ZaaltSMS=data.getString("sms");

                            String resStr="Тухайн сарын төлбөр : "+CurrentTotal;
                            // When the reply has "update", its quantities replace the extra fields
                            // and shared values, and the fields are locked so they cannot be
                            // edited again.
                            if(data.has("update")){
                                EditText  hotTxt= (EditText)findViewById(R.id.txtZaaltOther_hot);
                                EditText  purTxt= (EditText)findViewById(R.id.txtZaaltOther_pure);
                                EditText  dusTxt= (EditText)findViewById(R.id.txtZaaltOther_dust);
                                hotTxt.setText(""+data.getDouble("ambul_hot"));
                                purTxt.setText(""+data.getDouble("ambul_pure"));
                                dusTxt.setText(""+data.getDouble("ambul_dust"));

                                diff_hot=data.getDouble("ambul_hot");
                                diff_pur=data.getDouble("ambul_pure");
                                diff_dus=data.getDouble("ambul_dust");

                                hotTxt.setEnabled(false);
                                purTxt.setEnabled(false);
                                dusTxt.setEnabled(false);
                            }

                            if(ResourceTax>0) {
                                resStr += "\nНөөцийн татвар : " + ResourceTax;
                                resStr += "\nНӨАТ бичих дүн: " + (CurrentTotal - ResourceTax);
                            }
                            if(hot_ambul>0)resStr+="\nХалуун ус Амбүл : "+hot_ambul;
                            if(cold_ambul>0)resStr+="\nЦэвэр ус Амбүл : "+cold_ambul;
                            // Refreshes the total and payment fields with the new CurrentTotal
                            // before the result dialog.
                            updateData();


                            getComputeDataDlg(resStr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                // The button is re-enabled after any reply, including one that fails to parse.
                click_total.setEnabled(true);
            }
                }, new Response.ErrorListener()
                {
            @Override
            public void onErrorResponse (VolleyError error){
                    Log.d("volley Error", error.toString());
                    Toast.makeText(my_context, R.string.aldaa_datalist_send, Toast.LENGTH_SHORT).show();
                    CurrentTotal=0;ResourceTax=0;
                stopPD();
                click_total.setEnabled(true);
            }
        });
        queue.add(jsObjRequest);
    }


    /**
     * Posts the receipt request and, on success, stores the returned receipt locally, prints or
     * texts it and closes the screen. Error code 1 means not sent and 2 not configured; the screen
     * stays open for both.
     */
    private void sendBarimt_ToServer(HashMap<String, String> mRequestParams,Boolean smsSend) {


        Log.d("get NOATUS SEND", "https://api.billing-host.example/mercury.php/barimt_billing_send2");
        RequestQueue queue = Volley.newRequestQueue(this);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,"https://api.billing-host.example/mercury.php/barimt_billing_send2",myIMEI,myDevId,myPass,mRequestParams,new Response.Listener<JSONArray>(){
            @Override
            public void onResponse(JSONArray response) {
               stopPD();
                try {
                    JSONObject data=response.getJSONObject(0);
                    if(data.getInt("success")==0 && data.getInt("error")==1){
                        Toast.makeText(my_context,R.string.alert_not_sent,Toast.LENGTH_SHORT).show();
                    }else if (data.getInt("success")==0 && data.getInt("error")==2){
                        Toast.makeText(my_context,R.string.alert_not_configured,Toast.LENGTH_SHORT).show();
                    }else if (data.getInt("success")==1 && data.getInt("error")==0){
                       List<Noatus> dbNList=new ArrayList<>();
                        Log.e("json ", "title: " + data.getString("title"));
                        Log.e("json ", "ddtd : " + data.getString("ddtd"));
                        Log.e("json ", "loto : " + data.getString("loto"));
                        Noatus noat = new Noatus();
                        noat.set_rd(data.getString("rd"));
                        noat.set_code(data.getString("code"));
                        noat.set_value(data.getString("value"));
                        noat.set_title(data.getString("title"));
                        noat.set_loto(data.getString("loto"));
                        noat.set_qrdata(data.getString("qrdata"));
                        noat.set_ddtd(data.getString("ddtd"));
                        noat.set_datex(data.getString("date"));
                        Double grandT = data.getDouble("total");
                        noat.set_qty(data.getDouble("qty"));
                        noat.set_padaan_head(data.getString("phead"));
                        noat.set_padaan_rows(data.getString("prows"));
                        noat.set_padaan_foot(data.getString("pfoot"));
                        noat.set_noat(data.getDouble("noat"));
                        noat.set_nhat(data.getDouble("nhat"));
                        noat.set_phone(data.getString("phone"));
                        // Net is stored as the gross total less both taxes. Example: total 11000,
                        // noat 1000, nhat 0 gives 10000.
                        noat.set_total(grandT-noat.get_nhat()-noat.get_noat());
                        dbNList.add(noat);
                        // The receipt is saved locally before printing or texting.
                        if(dbNList.size()>0)db.addNoatusMultiple(dbNList);

                        // Exactly one of print or SMS happens, chosen by the SMS box when the
                        // request was sent.
                        if(!smsSend)printBill(noat,false);
                        if(smsSend)sendSMS(noat);
                        Toast.makeText(my_context,R.string.alert_successful_sent,Toast.LENGTH_SHORT).show();
                        // The screen closes after a successful receipt; error replies leave it
                        // open.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                Toast.makeText(my_context,R.string.alert_not_sent,Toast.LENGTH_SHORT).show();
                stopPD();
            }
        });
        queue.add(jsObjRequest);
    }
    /**
     * Texts the receipt to the phone field when it holds more than five characters. The template's
     * placeholders C1C, C2C and C3C take VAT, the other tax and grand total; AAA and BBB take ddtd
     * and the lottery code.
     */
    public void sendSMS(Noatus noat){
        EditText  txtPhone= (EditText)findViewById(R.id.txtNoatusPhone);
        String number = txtPhone.getText().toString();
        if(number.length()>5){
            // The company name is converted to Latin letters before the template is appended.
            String msg=my_print.translateToLatin(db.getSetting("company"));
            msg=msg+"\n"+getString(R.string.payment_sms);
            msg=msg.replace("C1C",StaticLib.formatNumber(noat.get_noat()));
            msg=msg.replace("C2C",StaticLib.formatNumber(noat.get_nhat()));
            msg=msg.replace("C3C",StaticLib.formatNumber(noat.get_GrandTotal()));
            msg=msg.replace("AAA",noat.get_ddtd());
            msg=msg.replace("BBB",noat.get_loto());

            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(number, null, msg, null, null);
        }
    }

    /**
     * Texts the reading summary from the last compute. The phone must have at least five
     * characters and ZaaltSMS at least ten, which happens only after a compute reply carrying
     * "sms".
     */
    public void sendZaalt(View v){
        EditText txtPhone = (EditText) findViewById(R.id.txtNoatusPhone);
        String number = txtPhone.getText().toString();
        String sms="";
        if (number.length() < 5) Toast.makeText(my_context, "Хэрэглэгчийн дугаар буруу байна", Toast.LENGTH_SHORT).show();
        else if(ZaaltSMS.length()<10)Toast.makeText(my_context,"Дүн бодоогүй байна.",Toast.LENGTH_SHORT).show();
        else {
            SmsManager smsManager = SmsManager.getDefault();
            // Message: the Latin-script company name, the shop code, then the server's reading
            // text.
            sms=my_print.translateToLatin(db.getSetting("company"))+"\nKod : "+currentShop.get_code()+"\n"+ZaaltSMS;
            smsManager.sendTextMessage(number, null, sms, null, null);
            Toast.makeText(my_context, "SMS sent : " + number, Toast.LENGTH_SHORT).show();
        }
    }
}
