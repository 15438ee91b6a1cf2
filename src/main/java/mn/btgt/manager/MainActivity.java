/*
 * Runs the home screen of a field-sales app: it checks the stored login, opens the per-company
 * ManagerDB, shows or hides home buttons from database settings and fills counters of records
 * saved on the device and not yet sent. While the screen is resumed, a Handler runs checkUpdated
 * every ten minutes to pull server settings and messages. Sending is a chain of Volley POSTs on
 * one lazily created queue, each step started from the previous step's success callback: edited
 * shops, then saved activities, comments and card log, then photos one by one. NFC foreground
 * dispatch is enabled in onResume and disabled in onPause, and printer choices are kept in
 * preferences and database settings.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mn.btgt.manager.database.Comment;
import mn.btgt.manager.database.Keywords;
import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MessageData;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Noatus;
import mn.btgt.manager.database.Price;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.ProductPrice;
import mn.btgt.manager.database.ProductSet;
import mn.btgt.manager.database.Productcat;
import mn.btgt.manager.database.Settings;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.database.myPhoto;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields below are shared by callbacks that run one after another on the main thread,
 * where Volley delivers responses: pDialog, queue, current_image_index and total_images are read
 * and changed by whichever step of the send chain is running, so each step must leave them as the
 * next step expects.
 */
public class MainActivity extends Activity {
    /**
     * Opened in onCreate for the asp_id stored in preferences (default "0"); every saved record,
     * setting, photo and message this screen reads or writes goes through this one instance.
     */
    ManagerDB db;

    ProgressBar pb_send_images;
    /**
     * total_images is refreshed by updateSellOrderCount from db.getPhotoCount(-1);
     * current_image_index grows by one for each photo sendImages starts. Together they set the
     * upload bar as (100 / total_images) * current_image_index in integer arithmetic.
     */
    int current_image_index, total_images;
    SharedPreferences sharedPrefs;
    /**
     * Every CustomRequest here sends myIMEI, myDevId and myPass: IMEI and password come from
     * preferences, the device id from the device_android_id database setting. myCardCode starts as
     * the ttt_card_prefix setting and is replaced by the "next" field of a card registration
     * response.
     */
    private String myIMEI, myPass, myDevId, myCardCode;
    Context myContext;
    Button Btn_senddata;
    /**
     * Static, so one reference is shared by every instance of this activity; updateSellOrderCount
     * sets its checked state from StaticLib.checkprinter() and onActivityResult enables it again
     * after a cancelled device pick.
     */
    public static ToggleButton togglePrinter;
    /**
     * At most one progress dialog is held here: startPD dismisses the old one before making a new
     * one, and stopPD sets the field back to null.
     */
    private ProgressDialog pDialog;
    private static final String TAG = "RFID reader";
    private NfcAdapter nfcAdapter;
    private NfcManager mManager;
    /**
     * Last tag delivered to onNewIntent; TagInfo reads it both when the task is built and when it
     * runs, so the tag must be set first.
     */
    private Tag tag;
    private EditText inp_card;
    private EditText inp_phone;
    private EditText inp_rd;
    private TextView txt_cardId;

    /**
     * Built by wrapPendingIntent and handed, together with mTechLists, to enableForegroundDispatch
     * in onResume.
     */
    private IntentFilter mNdef;
    private IntentFilter[] mFilters;
    private PendingIntent mPendingIntent;
    /**
     * Main-thread Handler that carries the self-rescheduling checkUpdated chain; exitBR removes
     * its pending run.
     */
    private Handler my_handler;
    private BroadcastReceiver mReceiver;
    /**
     * Created on first use by whichever request method runs first and reused by all later ones;
     * onDestroy stops it.
     */
    private RequestQueue queue;


    /**
     * Order matters here: preferences must be read before changeLangView, the locale must be set
     * before setContentView, and the views and db must be assigned before updateSellOrderCount
     * reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        myContext = getApplicationContext();
        // Runs before setContentView so the layout is inflated with strings of the chosen
        // language.
        changeLangView();
        setContentView(R.layout.activity_main);
        setTitle(getText(R.string.app_name) + " " + StaticLib.myAppVersion(this));
        pb_send_images = (ProgressBar) findViewById(R.id.pb_send_images);
        // The default "0" has length one, so a missing password key fails the login check below;
        // myPass reads the same key with an empty default for use in requests.
        String password = sharedPrefs.getString("password", "0");
        myIMEI = sharedPrefs.getString("device_imei", "");
        myPass = sharedPrefs.getString("password", "");

        TextView txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
        txtAppVersion.setText(getString(R.string.appVersion) + StaticLib.myAppVersion(myContext));
        // A long press on the version label opens the same company settings dialog as the options
        // menu item; returning false reports the long press as not consumed.
        txtAppVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showSettings();
                return false;
            }
        });
        Btn_senddata = (Button) findViewById(R.id.btn_senddata);
        togglePrinter = (ToggleButton) findViewById(R.id.toggleButtonPrinter);

        // Any one-character password, the missing-key default "0" included, counts as not logged
        // in: a toast is shown and finish() is requested, but finish() does not return early, so
        // the rest of onCreate still runs.
        if (password.length() == 1) {
            Toast.makeText(this, R.string.must_login_password, Toast.LENGTH_SHORT).show();
            finish();
        }
        String asp_id = sharedPrefs.getString("asp_id", "0");
        // The database is opened per company with asp_id; with no stored value it opens under "0".
        db = new ManagerDB(this, asp_id);
        myDevId = db.getSetting("device_android_id");
        // Needs db, Btn_senddata and togglePrinter already assigned, which is why it comes after
        // them.
        updateSellOrderCount();

        // Turning the toggle on disables it, calls StaticLib.findBT with this activity and flips
        // the toggle back to unchecked; onActivityResult enables it again on RESULT_CANCELED, and
        // updateSellOrderCount later sets its checked state from StaticLib.checkprinter(). Turning
        // it off calls StaticLib.closeBT and enables the toggle at once.
        togglePrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePrinter.setEnabled(false);
                if (togglePrinter.isChecked()) {
                    StaticLib.findBT(MainActivity.this);
                    togglePrinter.toggle();
                } else {
                    StaticLib.closeBT();
                    togglePrinter.setEnabled(true);
                }
            }
        });
        mManager = (NfcManager) getSystemService(NFC_SERVICE);
        // getDefaultAdapter returns null on a device without NFC, which is why onResume and
        // onPause test nfcAdapter before using it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Button homeContacts = (Button) findViewById(R.id.buttonHomeContacts);
        String home_contacts_btn_label = db.getSetting("home_contact_btn");

        // Read here and again from each successful settings response; "1" makes it true, any other
        // value false.
        clear_after_send = db.getSetting("leave_zahialga").equals("1");
        // An empty or one-character label keeps the text from the layout.
        if (home_contacts_btn_label.length() > 1) {
            homeContacts.setText(home_contacts_btn_label);
        }
        myCardCode = db.getSetting("ttt_card_prefix");

        // show_myorder "0" removes button16 from the layout; any other value keeps it but disables
        // it while seller_shop_id is "0". The btn_my_sale block below follows the same rule with
        // show_mysale.
        if (db.getSetting("show_myorder").equals("0")) {
            Button mybtn = (Button) findViewById(R.id.button16);
            mybtn.setVisibility(View.GONE);
        } else {
            if (db.getSetting("seller_shop_id").equals("0")) {
                Button mybtn = (Button) findViewById(R.id.button16);
                mybtn.setEnabled(false);
            }
        }
        if (db.getSetting("show_mysale").equals("0")) {
            Button mybtn = (Button) findViewById(R.id.btn_my_sale);
            mybtn.setVisibility(View.GONE);
        } else {
            if (db.getSetting("seller_shop_id").equals("0")) {
                Button mybtn = (Button) findViewById(R.id.btn_my_sale);
                mybtn.setEnabled(false);
            }
        }
        // The printer toggle is hidden only for show_print "0"; any other value leaves it as the
        // layout has it.
        if (db.getSetting("show_print").equals("0")) {
            togglePrinter.setVisibility(View.GONE);
        }
        ImageButton myNFC = (ImageButton) findViewById(R.id.btn_nfc_readAct);
        // The same card_update setting decides in onNewIntent whether a scanned tag opens the card
        // screen.
        if (db.getSetting("card_update").equals("1")) {
            myNFC.setVisibility(View.VISIBLE);
        } else {
            myNFC.setVisibility(View.GONE);
        }
        String payment_label = db.getSetting("cash_sum");
        // An empty cash_sum keeps the layout's payment label.
        if (payment_label.length() > 0) {
            TextView pl = (TextView) findViewById(R.id.txt_payment_label);
            pl.setText(payment_label);
        }
        // The first run is posted at once; checkUpdated then posts itself again every 600000 ms
        // (ten minutes). onResume removes and reposts it, so the chain started here does not run
        // twice.
        my_handler = new Handler();
        my_handler.post(checkUpdated);

        // The location service is started only when StaticLib reports it is not already running,
        // so a re-created screen skips startService.
        if (!StaticLib.isMyServiceRunning(this, MyLocation.class)) {
            Intent i = new Intent(this, MyLocation.class);
            startService(i);
        }
        //wrap INTENT for NFC handling
        wrapPendingIntent();


    }

    /**
     * Runs after onCreate and on each return to the foreground; each time it re-reads the
     * counters, repeats the login check, re-arms NFC dispatch and restarts the ten-minute check.
     */
    @Override
    protected void onResume() {
        Log.d("MainWindow", "called onResume");
        updateSellOrderCount();
        String password = sharedPrefs.getString("password", "0");
        if (password.length() == 1) {
            Toast.makeText(this, R.string.must_login_password, Toast.LENGTH_SHORT).show();
            finish();
        }
        // With the pending intent's SINGLE_TOP flag, NDEF, tag and NfcA tech discoveries reach
        // onNewIntent on this instance while it is in front.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }
        // Removing before posting keeps a single chain; without it the run posted in onCreate and
        // this one would each reschedule themselves, doubling the server calls.
        my_handler.removeCallbacks(checkUpdated);
        my_handler.post(checkUpdated);
        super.onResume();
    }


    /**
     * Shared teardown for onPause and onDestroy, so it may run twice for one instance: it stops
     * the pending checkUpdated run, drops the card registration dialog reference and unregisters
     * mReceiver, where any exception, such as for a receiver that is not registered, is caught and
     * only printed.
     */
    private void exitBR() {
        my_handler.removeCallbacks(checkUpdated);

        Log.d("MainWindow", "called exitBR");
        alertDialog = null;
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Stops the 10-minute check while the screen is paused; onResume posts it again.
        exitBR();
        super.onPause();
        Log.d("MainWindow", "called onPause");
        if (nfcAdapter != null) {
            // Pairs with enableForegroundDispatch in onResume, so tags go back to normal dispatch
            // once this screen is not in front.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("MainWindow", "called onDestroy");
        exitBR();
        // queue is null when no request was ever made; stop() halts its dispatcher threads, so
        // requests still waiting in it are not processed.
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void showViewDans(View view) {
        Intent intent = new Intent(this, DansActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a three-field dialog in code. Company name is stored in preferences under company,
     * while RD and printer code page go to the database settings company_rd and printer_codepage;
     * the fields are prefilled from those same places. Save writes all three exactly as typed, so
     * an empty field stores an empty value.
     */
    public void showSettings() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txt_company = new TextView(this);
        TextView txt_rd = new TextView(this);
        TextView txt_font = new TextView(this);
        txt_company.setText("Компани нэр: ");
        txt_rd.setText("РД: ");
        txt_font.setText("Принтер фонт: ");
        txt_company.setTextColor(myContext.getResources().getColor(R.color.White));
        txt_rd.setTextColor(myContext.getResources().getColor(R.color.White));
        txt_font.setTextColor(myContext.getResources().getColor(R.color.White));

        final EditText inp_company = new EditText(this);
        inp_company.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        final EditText inp_rd = new EditText(this);
        inp_rd.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        final EditText inp_font = new EditText(this);
        inp_font.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        LinearLayout layout1 = new LinearLayout(this);

        layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.setPadding(20, 10, 20, 20);

        layout1.addView(txt_company);
        layout1.addView(inp_company);
        layout1.addView(txt_rd);
        layout1.addView(inp_rd);
        layout1.addView(txt_font);
        layout1.addView(inp_font);

        alertDialogBuilder.setView(layout1);

        // company comes from preferences while the other two come from database settings; the
        // server settings response writes its company value into database settings, not into this
        // preference, but does write company_rd and printer_codepage.
        String com_name = sharedPrefs.getString("company", "");
        String rd = db.getSetting("company_rd");
        String font = db.getSetting("printer_codepage");

        inp_company.setText(com_name);
        inp_rd.setText(rd);
        inp_font.setText(font);

        alertDialogBuilder.setMessage("Тохиргоо хийх").setCancelable(true).setPositiveButton("Хадгалах", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(myContext, R.string.app_setting_saved, Toast.LENGTH_LONG).show();
                // commit() writes the preference synchronously on the main thread, before the two
                // database settings are updated.
                SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
                String company = inp_company.getText().toString();
                String rd = inp_rd.getText().toString();
                String font = inp_font.getText().toString();
                editor.putString("company", company);
                editor.commit();
                db.addOrUpdateSettings("company_rd", rd);
                // Stored as typed text here, while open_printerSetting stores the same setting
                // only when it parses as an integer.
                db.addOrUpdateSettings("printer_codepage", font);
                dialog.cancel();
            }
        }).setNegativeButton("Гарах", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send menu item calls sendShopData directly, without the confirmation dialog and
        // without disabling Btn_senddata as showSendReceive does.
        switch (item.getItemId()) {
            case R.id.itm_show_settings:
                showSettings();
                return true;
            case R.id.itm_send_data:
                sendShopData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showMap(View view) {
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
    }

    public void showShop(View view) {
        Intent intent = new Intent(this, ShopsActivity.class);
        startActivity(intent);
    }

    public void showProducts(View view) {
        Intent intent = new Intent(this, ProductsActivity.class);
        startActivity(intent);
    }

    public void showNoatus(View view) {
        Intent intent = new Intent(this, NoatusActivity.class);
        startActivity(intent);
    }

    /**
     * SellActivity receives its mode as the my_action string extra (myord here, mysal in
     * showMySale) and zero start values for prev_score, discount and myCreditLoan, all passed as
     * strings.
     */
    public void showMyOrder(View view) {
        Intent intent = new Intent(this, SellActivity.class);
        intent.putExtra("my_action", "myord");
        intent.putExtra("prev_score", "0");
        intent.putExtra("discount", "0.0");
        intent.putExtra("myCreditLoan", "0");
        startActivity(intent);
    }

    public void showMySale(View view) {
        Intent intent = new Intent(this, SellActivity.class);
        intent.putExtra("my_action", "mysal");
        intent.putExtra("prev_score", "0");
        intent.putExtra("discount", "0.0");
        intent.putExtra("myCreditLoan", "0");
        startActivity(intent);
    }

    public void showReport(View view) {
        Intent intent = new Intent(this, ReportActivity.class);
        startActivity(intent);
    }

    public void showMessages(View view) {
        Intent intent = new Intent(this, MessageActivity.class);
        startActivity(intent);
    }

    public void showNfcCard(View view) {
        Intent intent = new Intent(this, nfcActivity.class);
        startActivity(intent);
    }

    /**
     * The send button stays disabled while the dialog and the send chain run. Yes starts
     * sendShopData; No enables it again; after a send, updateSellOrderCount enables it. If no step
     * of the chain reaches updateSellOrderCount, it stays disabled until the next onResume.
     */
    public void showSendReceive(View view) {
        Btn_senddata.setEnabled(false);
        // Click yes to send data to store
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        sendShopData();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Btn_senddata.setEnabled(true);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString(R.string.send_data_alert)).setPositiveButton(R.string.send_yes, dialogClickListener)
                .setNegativeButton(R.string.send_no, dialogClickListener).show();


    }

    /**
     * Language code comes from lang_view, default "mn"; it sets both the JVM default locale and
     * the base context's resource configuration, so the layout and later getString calls use it.
     */
    private void changeLangView() {
        String lang = sharedPrefs.getString("lang_view", "mn");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Re-reads every counter from the database and shows each home row only when it has something
     * to send. The maps from getProductsTotal and getActivityTotal have their count and total
     * values unboxed directly, so each map must hold both keys.
     */
    private void updateSellOrderCount() {
        Button btn_messages = (Button) findViewById(R.id.btn_local_messages);

        LinearLayout layout_myorder = (LinearLayout) findViewById(R.id.layout_home_myorder);
        LinearLayout layout_photos = (LinearLayout) findViewById(R.id.layout_home_photos);
        LinearLayout layout_comments = (LinearLayout) findViewById(R.id.layout_home_comments);

        LinearLayout layout_sell = (LinearLayout) findViewById(R.id.layout_home_sell);
        LinearLayout layout_order = (LinearLayout) findViewById(R.id.layout_home_order);
        LinearLayout layout_butsaalt = (LinearLayout) findViewById(R.id.layout_home_butsaalt);
        LinearLayout layout_remove = (LinearLayout) findViewById(R.id.layout_home_remove);
        LinearLayout layout_payment = (LinearLayout) findViewById(R.id.layout_home_payment);
        LinearLayout layout_tatan = (LinearLayout) findViewById(R.id.layout_home_tatan);
        LinearLayout layout_toollogo = (LinearLayout) findViewById(R.id.layout_home_toollogo);

        TextView txt_home_sell_count = (TextView) findViewById(R.id.txt_home_sell_count);
        TextView txt_home_orlogo_count = (TextView) findViewById(R.id.txt_home_orlogo_count);
        TextView txt_home_remove_count = (TextView) findViewById(R.id.txt_home_remove_count);
        TextView txt_home_order_count = (TextView) findViewById(R.id.txt_home_order_count);
        TextView txt_home_photo_count = (TextView) findViewById(R.id.txt_home_photo_count);
        TextView txt_home_comment_count = (TextView) findViewById(R.id.txt_home_comment_count);
        TextView txt_home_shop_count = (TextView) findViewById(R.id.txt_home_shop_count);
        TextView txt_home_myorder = (TextView) findViewById(R.id.txt_my_order_amount);
        TextView txt_home_tatan = (TextView) findViewById(R.id.txt_my_tatan_avalt);
        TextView txt_home_payment = (TextView) findViewById(R.id.txt_home_payment_count);
        TextView txt_home_toollogo = (TextView) findViewById(R.id.txt_home_toollogo_count);

        // Each type string selects which saved records are totalled; myord matches the my_action
        // extra that showMyOrder passes to SellActivity.
        HashMap<String, Double> total_sell = db.getProductsTotal(null, "sell");
        HashMap<String, Double> total_orlogo = db.getProductsTotal(null, "orlogo");
        HashMap<String, Double> total_remove = db.getProductsTotal(null, "remove");
        HashMap<String, Double> total_order = db.getProductsTotal(null, "order");
        HashMap<String, Double> total_tatan = db.getProductsTotal(null, "tatan");
        HashMap<String, Double> total_myorder = db.getProductsTotal(null, "myord");
        HashMap<String, Double> total_toollogo = db.getProductsTotal(null, "toollogo");
        HashMap<String, Double> total_payment = db.getActivityTotal("payment");

        // Photos waiting to be sent (the camera screens store them in the database).
        int photo_shop_count = db.getPhotoCount(-1);
        // Counts shops that have at least one comment, not comments, since it takes the size of
        // the shop list.
        int comment_shop_count = db.getShopsWithComment().size();
        int shop_count = db.getShopCount();
        long messages_count = db.getMessagesCount();

        btn_messages.setText(getString(R.string.label_messages) + "(" + messages_count + ")");
        // Shown after the slash of the shop counter, as in "120/4" for 120 from getShopCount() and
        // 4 from getShopCount(1).
        int shop_edited_count = db.getShopCount(1);


        // A row with a count above zero shows the count and formatted total with the tugrik sign:
        // count 3.0 and total 12500.0 give "3 (" + formatNumber(12500.0) + "₮)". A zero count
        // shows "0" and hides the row; the rows below follow the same pattern.
        if (total_sell.get("count").doubleValue() > 0) {
            txt_home_sell_count.setText(total_sell.get("count").intValue() + " (" + StaticLib.formatNumber(total_sell.get("total")) + "\u20ae)");
            layout_sell.setVisibility(View.VISIBLE);
        } else {
            txt_home_sell_count.setText("0");
            layout_sell.setVisibility(View.GONE);
        }

        if (total_toollogo.get("count").doubleValue() > 0) {
            txt_home_toollogo.setText(total_toollogo.get("count").intValue() + " (" + StaticLib.formatNumber(total_toollogo.get("total")) + "\u20ae)");
            layout_toollogo.setVisibility(View.VISIBLE);
        } else {
            txt_home_toollogo.setText("0");
            layout_toollogo.setVisibility(View.GONE);
        }

        if (total_order.get("count").doubleValue() > 0) {
            txt_home_order_count.setText(total_order.get("count").intValue() + " (" + StaticLib.formatNumber(total_order.get("total")) + "\u20ae)");
            layout_order.setVisibility(View.VISIBLE);
        } else {
            txt_home_order_count.setText("0");
            layout_order.setVisibility(View.GONE);
        }

        if (total_tatan.get("count").doubleValue() > 0) {
            txt_home_tatan.setText(total_tatan.get("count").intValue() + " (" + StaticLib.formatNumber(total_tatan.get("total")) + "\u20ae)");
            layout_tatan.setVisibility(View.VISIBLE);
        } else {
            txt_home_tatan.setText("0");
            layout_tatan.setVisibility(View.GONE);
        }

        // The orlogo totals drive layout_butsaalt, so the count and the layout carry different
        // names for the same row.
        if (total_orlogo.get("count").doubleValue() > 0) {
            txt_home_orlogo_count.setText(total_orlogo.get("count").intValue() + " (" + StaticLib.formatNumber(total_orlogo.get("total")) + "\u20ae)");
            layout_butsaalt.setVisibility(View.VISIBLE);
        } else {
            txt_home_orlogo_count.setText("0");
            layout_butsaalt.setVisibility(View.GONE);
        }

        if (total_remove.get("count").doubleValue() > 0) {
            txt_home_remove_count.setText(total_remove.get("count").intValue() + " (" + StaticLib.formatNumber(total_remove.get("total")) + "\u20ae)");
            layout_remove.setVisibility(View.VISIBLE);
        } else {
            txt_home_remove_count.setText("0");
            layout_remove.setVisibility(View.GONE);
        }

        if (total_payment.get("count").doubleValue() > 0) {
            txt_home_payment.setText(total_payment.get("count").intValue() + " (" + StaticLib.formatNumber(total_payment.get("total")) + "\u20ae)");
            layout_payment.setVisibility(View.VISIBLE);
        } else {
            txt_home_payment.setText("0");
            layout_payment.setVisibility(View.GONE);
        }

        // Unlike the rows above, myord is tested and shown by its total alone, with no count and
        // no currency sign.
        if (total_myorder.get("total").doubleValue() > 0) {
            txt_home_myorder.setText(StaticLib.formatNumber(total_myorder.get("total")));
            layout_myorder.setVisibility(View.VISIBLE);
        } else {
            txt_home_myorder.setText("0");
            layout_myorder.setVisibility(View.GONE);
        }

        if (photo_shop_count > 0) {
            txt_home_photo_count.setText(photo_shop_count + "");
            layout_photos.setVisibility(View.VISIBLE);
        } else {
            txt_home_photo_count.setText("0");
            layout_photos.setVisibility(View.GONE);
        }
        if (comment_shop_count > 0) {
            txt_home_comment_count.setText(comment_shop_count + "");
            layout_comments.setVisibility(View.VISIBLE);
        } else {
            txt_home_comment_count.setText("0");
            layout_comments.setVisibility(View.GONE);
        }
        txt_home_shop_count.setText(shop_count + "/" + shop_edited_count);

        // Re-enabled here because showSendReceive disables it; the send chain calls this method
        // after shops, after activities and when the photos end.
        Btn_senddata.setEnabled(true);
        // Keeps the toggle's checked state matched to the printer connection StaticLib holds.
        if (StaticLib.checkprinter()) {
            togglePrinter.setChecked(true);
        } else {
            togglePrinter.setChecked(false);
        }

        // Read again here so the photo progress in sendImages divides by the count as of the last
        // refresh.
        total_images = db.getPhotoCount(-1);

    }

    /**
     * An empty text falls back to the data_uploading string. The dialog is not cancelable, so it
     * stays until a response or error callback calls stopPD.
     */
    private void startPD(String Text) {
        stopPD();
        if (Text.equals("")) {
            Text = getString(R.string.data_uploading);
        }
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(Text);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * An exception from dismiss, for example when the window is already gone, is ignored.
     */
    private void stopPD() {
        if (pDialog != null) {
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Second step of the send chain. It gathers saved activities, comments, photo comments and the
     * card log; activities and comments share the json_activity array. If all three arrays are
     * empty it goes straight to photos; offline it only shows a toast and closes the dialog.
     */
    public void sendDataActivity() {
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("SENDATA", "start sending manually");
            HashMap<String, String> mRequestParams = new HashMap<String, String>();

            JSONArray ActData = new JSONArray();

            List<MyActivity> data = db.getMyActivityAllSaved(5);

            for (MyActivity act : data) {
                // One object per saved activity with its header fields; products are attached
                // below unless the action is payment.
                JSONObject shopSell = new JSONObject();
                try {
                    shopSell.put("act", act.get_action());
                    shopSell.put("shop_id", act.get_shop_id());
                    shopSell.put("type", act.get_type());
                    shopSell.put("total", act.getTotal_price());
                    shopSell.put("quantity", act.get_quantity());
                    shopSell.put("date", act.get_moddate());
                    shopSell.put("delivery", act.get_deliverdate());
                    shopSell.put("comment", act.get_comment());
                    shopSell.put("order_id", act.get_order_id());
                    shopSell.put("price_id", act.get_product_price_id());
                    shopSell.put("product_set_id", act.get_product_set_id());
                    shopSell.put("costomer_rd", act.get_rd());
                    shopSell.put("usersign", act.get_usersign());
                    shopSell.put("order_local", act.get_local());
                    shopSell.put("discount", act.get_after_discount());
                    shopSell.put("ploc", act.get_ploc());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final JSONArray actList = new JSONArray();
                // Payment activities carry no product list and skip the total check below.
                if (act.get_action().equals("payment")) {
                    ActData.put(shopSell);
                } else {
                    double checkTotal = 0;
                    // Product rows are looked up by the activity's shop and action, so every row
                    // of that pair goes under this one activity.
                    List<ProductAmount> datas = db.getProductAmountData(act.get_shop_id(), act.get_action());
                    try {
                        shopSell.put("list_size", datas.size());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for (ProductAmount item : datas) {
                        JSONObject Listrow = new JSONObject();
                        try {
                            // Sum of the row totals, used to check the activity's stored total.
                            checkTotal += item.get_totalF();
                            Listrow.put("product_id", item.get_product_id());
                            Listrow.put("price", item.get_price());
                            Listrow.put("discount", item.get_discount());
                            Listrow.put("qty", item.get_amount());
                            Listrow.put("bonus", item.get_bonus());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        actList.put(Listrow);
                    }//product list

                    try {
                        shopSell.put("list", actList);
                        // Rounded to two decimals: 1234.567 × 100 = 123456.7, Math.round gives
                        // 123457, and dividing by 100 gives 1234.57.
                        checkTotal = Math.round(checkTotal * 100.0);
                        checkTotal = checkTotal / 100.0;
                        // A positive row sum that differs from the stored total by 5 or more skips
                        // the activity with a toast naming the shop: stored 1000 with rows 1006 is
                        // skipped, rows 1004 send total 1004. If that shop is not found the
                        // activity is sent with its stored total; if the rows sum to 0 the else
                        // branch sends total 0.
                        if (checkTotal > 0 && Math.abs(checkTotal - act.getTotal_price()) >= 5) {
                            Shop ss = db.getShopById(act.get_shop_id());
                            if (ss != null) {
                                Toast.makeText(this, getString(R.string.not_saved_data_id) + ss.get_id() + ",Нэр :" + ss.get_name(), Toast.LENGTH_LONG).show();
                                continue;
                            }
                        } else {
                            shopSell.put("total", checkTotal);
                        }
                        ActData.put(shopSell);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // Photo comments and the card log come from the database already as JSON arrays and
            // are sent as their own parameters.
            JSONArray Photo_comments = db.getAllPhotoComments();
            List<Comment> comments = db.getAllComments();
            // Each comment becomes an entry with act "comment" in the same json_activity array as
            // the sales data.
            for (Comment com : comments) {
                JSONObject shopComm = new JSONObject();
                try {
                    shopComm.put("act", "comment");
                    shopComm.put("shop_id", com.getShop_id());
                    shopComm.put("cdate", com.getModdate());
                    shopComm.put("rating", com.getRating());
                    shopComm.put("comment", com.getComment());
                    shopComm.put("cdate", com.getModdate());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ActData.put(shopComm);
            }

            JSONArray cardLog = db.getCardLog();

            // One request carries all three arrays; any one being non-empty is enough to send.
            if (ActData.length() > 0 || Photo_comments.length() > 0 || cardLog.length() > 0) {
                mRequestParams.put("json_activity", ActData.toString());
                mRequestParams.put("json_photo_comments", Photo_comments.toString());
                mRequestParams.put("cardLog", cardLog.toString());
                sendDataActivity_toServer(mRequestParams);
            } else {
                // Only photos may be left: the dialog is closed and the photo loop starts, each
                // photo opening its own dialog.
                stopPD();
                sendImages();
            }

        } else {
            // Offline: closes the dialog sendShopData opened and ends the chain.
            Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
            stopPD();
        }
    }

    /**
     * Uploads the activity bundle. A first row with success 0 and a non-zero error ends the chain
     * and keeps all local data. Otherwise every row is scanned: type noat rows become Noatus
     * records, type order rows become maps; a row missing a field or a type is skipped by the
     * catch. A first row without success or error is only logged and processing continues.
     */
    private void sendDataActivity_toServer(HashMap<String, String> mRequestParams) {
        Log.d("get requist", mRequestParams.toString());
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url_send_data = "https://api.fieldsales.example/mercury.php/upload_activity_data_json2";
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                url_send_data, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
                Log.d("response", response.toString());
                int success  = 0, error = 0;
                try {
                    JSONObject row = response.getJSONObject(0);
                    success  = row.getInt("success");
                    error = row.getInt("error");
                    if (success == 0 && error != 0) {
                        Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                List<Noatus> dbNList = new ArrayList<>();
                List<HashMap> dbOrdList = new ArrayList<>();

                HashMap<String, Long> v;
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject row = response.getJSONObject(i);
                        String type = row.getString("type");
                        if (type.equals("noat")) {
                            Noatus noat = new Noatus();
                            noat.set_rd(row.getString("rd"));
                            noat.set_code(row.getString("code"));
                            noat.set_value(row.getString("value"));
                            noat.set_title(row.getString("title"));
                            noat.set_loto(row.getString("loto"));
                            noat.set_qrdata(row.getString("qrdata"));
                            noat.set_ddtd(row.getString("ddtd"));
                            noat.set_total(row.getDouble("total"));
                            noat.set_qty(row.getDouble("qty"));
                            noat.set_padaan_head(row.getString("phead"));
                            noat.set_padaan_rows(row.getString("prows"));
                            noat.set_padaan_foot(row.getString("pfoot"));
                            noat.set_noat(row.getDouble("noat"));
                            noat.set_nhat(row.getDouble("nhat"));
                            dbNList.add(noat);
                            Log.e("NOATUS", row.toString());
                        }
                        if (type.equals("order")) {
                            v = new HashMap<>();
                            v.put("shop", row.getLong("shop"));
                            v.put("order_id", row.getLong("serv_id"));
                            v.put("del", row.getLong("del"));
                            dbOrdList.add(v);
                            Log.e("orderdata ", "i = " + i + " : " + row.toString());

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Only a non-empty reply clears the local activity, comment, photo comment and
                // card log tables; an empty array leaves the dialog closed and ends the chain with
                // the data kept.
                if (response.length() > 0) {
                    if (dbNList.size() > 0) {
                        db.addNoatusMultiple(dbNList);
                    }
                    if (dbOrdList.size() > 0) {
                        // Each map holds shop, the server's serv_id stored as order_id, and del,
                        // all read as longs.
                        db.addOrderIDMultiple(dbOrdList);
                    }
                    Toast.makeText(myContext, getString(R.string.successful_send_datalist), Toast.LENGTH_SHORT).show();
                    // Results are stored before the local tables are cleared, then the counters
                    // are refreshed and photo sending begins.
                    db.clear_OtherActivity();
                    db.clear_table("photocomments");
                    db.clear_table("comments");
                    db.clear_table("cardlog");
                    updateSellOrderCount();
                    sendImages();
                    return;
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                // A failed request keeps all local data, so the next send repeats the bundle in
                // full.
                Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsObjRequest);
    }//end of sendDataActivity_toServer();

    /**
     * Uploads one photo with its type, time, data, shop id and local id. Success 1 removes the
     * photo and asks sendImages for the next one; success 0 with an error, or any other reply,
     * closes the dialog and stops with the photo kept.
     */
    private void sendImage_toServer(final myPhoto photo) {
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        // Photos whose data is 10 characters or fewer hold no image: they are removed without a
        // request and the next one follows.
        if (photo.get_fdata().length() <= 10) {
            db.removePhoto(photo.get_id());
            sendImages();
            return;
        }
        // Each photo gets its own dialog; startPD first closes the previous one.
        startPD(getString(R.string.image_data_uploading));
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url_send_data = "https://api.fieldsales.example/mercury.php/photo_upload_new";
        mRequestParams.put("ftype", photo.get_ftype());
        mRequestParams.put("ftime", photo.get_ftime() + "");
        mRequestParams.put("fdata", photo.get_fdata());
        mRequestParams.put("shop_id", photo.get_shop_id() + "");
        mRequestParams.put("fid", photo.get_id() + "");
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                url_send_data, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
                int success, error;
                try {
                    JSONObject row = response.getJSONObject(0);
                    success = row.getInt("success");
                    error = row.getInt("error");
                    if (success == 0 && error != 0) {
                        Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (success == 1) {
                        db.removePhoto(photo.get_id());
                        sendImages();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                // The photo stays in the database and the chain stops here.
                Toast.makeText(myContext, getString(R.string.zurag_ilgeehed_aldaa), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsObjRequest);
    }

    /**
     * Drives the photo loop: getPhotoSend gives the next photo or null. Each successful response
     * calls back into this method, so the loop advances through callbacks rather than nested
     * calls. When no photo is left, all photos are marked sent, the bar is hidden and the counters
     * refreshed; offline it only closes the dialog.
     */
    private void sendImages() {
        Log.d("SENDIMAGE", "start sending images");
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("SENDIMAGE", "internet connected ");
            myPhoto photo_send = db.getPhotoSend();
            if (photo_send != null) {
                current_image_index++;
                pb_send_images.setVisibility(View.VISIBLE);
                // Integer division: with total_images 3 each step adds 100 / 3 = 33, giving 33,
                // 66, 99; with 7 it gives 14 per step and 98 at the last one.
                pb_send_images.setProgress((100 / total_images) * current_image_index);
                sendImage_toServer(photo_send);
            } else {
                stopPD();

                db.setAllPhotoSent();
                pb_send_images.setVisibility(View.GONE);
                updateSellOrderCount();
            }
        } else stopPD();
    }

    /**
     * True when the leave_zahialga setting is "1"; set in onCreate and after each successful
     * settings response.
     */
    private boolean clear_after_send;

    /**
     * Printer dialog: the address takes a full row, and port, font code and character count sit
     * side by side below it. Address, port and chars live in preferences and the code page in the
     * database setting printer_codepage. Every value is trimmed before it is saved.
     */
    public void open_printerSetting(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txt_Ipaddress = new TextView(this);
        TextView txt_Port = new TextView(this);
        TextView txt_chars = new TextView(this);
        TextView txt_Code = new TextView(this);

        txt_Ipaddress.setText("IP address : ");
        txt_Port.setText("Port : ");
        txt_chars.setText("Chars : ");
        txt_Code.setText("Font: ");

        txt_Ipaddress.setTextColor(Color.WHITE);
        txt_Port.setTextColor(Color.WHITE);
        txt_chars.setTextColor(Color.WHITE);
        txt_Code.setTextColor(Color.WHITE);

        final EditText inp_ipaddress = new EditText(this);
        inp_ipaddress.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        final EditText inp_port = new EditText(this);
        inp_port.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        final EditText inp_chars = new EditText(this);
        inp_chars.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        final EditText inp_code = new EditText(this);
        inp_code.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        LinearLayout layout1 = new LinearLayout(this);
        LinearLayout layout2 = new LinearLayout(this);
        LinearLayout layout2A = new LinearLayout(this);
        LinearLayout layout2B = new LinearLayout(this);
        LinearLayout layout2C = new LinearLayout(this);

        // Weight 1.0 on each of the three columns splits the row's width equally among them.
        layout2A.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        layout2B.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        layout2C.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        layout1.setOrientation(LinearLayout.VERTICAL);
        layout2.setOrientation(LinearLayout.HORIZONTAL);

        layout2A.setOrientation(LinearLayout.VERTICAL);
        layout2B.setOrientation(LinearLayout.VERTICAL);
        layout2C.setOrientation(LinearLayout.VERTICAL);

        layout1.setPadding(20, 10, 20, 20);


        layout1.addView(txt_Ipaddress);
        layout1.addView(inp_ipaddress);
        layout1.addView(layout2);
        layout2.addView(layout2A);
        layout2.addView(layout2B);
        layout2.addView(layout2C);
        layout2A.addView(txt_Port);
        layout2A.addView(inp_port);
        layout2B.addView(txt_Code);
        layout2B.addView(inp_code);
        layout2C.addView(txt_chars);
        layout2C.addView(inp_chars);
        alertDialogBuilder.setView(layout1);


        // Defaults when nothing is stored: port 9100, 23 characters and code page 0; the address
        // has its own default.
        String ip = sharedPrefs.getString("printer_address", "192.1.1.111");
        int port = sharedPrefs.getInt("printer_port", 9100);
        int chars = sharedPrefs.getInt("printer_chars", 23);
        int code = db.getSettingInt("printer_codepage", 0);

        inp_ipaddress.setText(ip);
        inp_port.setText("" + port);
        inp_chars.setText("" + chars);
        inp_code.setText("" + code);
        alertDialogBuilder.setMessage(R.string.title_setting_printer).setCancelable(true).setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String ip = inp_ipaddress.getText().toString().trim();
                String port = inp_port.getText().toString().trim();
                String chars = inp_chars.getText().toString().trim();
                String code = inp_code.getText().toString().trim();

                SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
                editor.putString("printer_address", ip);
                // An empty or non-numeric port, chars or code value leaves the stored one unchanged.
                try {
                    editor.putInt("printer_port", Integer.valueOf(port));
                } catch (NumberFormatException e) {
                }
                try {
                    editor.putInt("printer_chars", Integer.valueOf(chars));
                } catch (NumberFormatException e) {
                }
                try {
                    // Parsing and turning the number back into text stores it in plain form, so
                    // "017" is saved as "17".
                    int cd = Integer.parseInt(code);
                    db.addOrUpdateSettings("printer_codepage", cd + "");
                } catch (NumberFormatException e) {
                }
                // The address is always put, so an entry whose numbers all fail to parse still
                // saves the address.
                editor.commit();
                Toast.makeText(myContext, getString(R.string.app_setting_saved), Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Tech list for foreground dispatch: any tag that offers NfcA matches and arrives as
     * ACTION_TECH_DISCOVERED.
     */
    private final String[][] mTechLists = new String[][]{new String[]{
            NfcA.class.getName(),
    }};


    /**
     * @see android.nfc.NfcAdapter#enableForegroundDispatch(android.app.Activity, android.app.PendingIntent, android.content.IntentFilter[],
     * String[][])
     */
    private void wrapPendingIntent() {
        // Request code 0 and SINGLE_TOP target this same activity class, so while it is on top a
        // tag arrives through onNewIntent instead of starting a new instance.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        try {
            mNdef = new IntentFilter(
                    NfcAdapter.ACTION_NDEF_DISCOVERED);
            mNdef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Toast.makeText(myContext, String.format("MalformedMimeTypeException: %s", e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Two filters, NDEF of any type and plain tag discovery; together with mTechLists they
        // decide which tags this screen receives.
        mFilters = new IntentFilter[]{mNdef,
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)

        };
    }

    /**
     * Handles a detected NFC tag and opens the card screen when card updates are enabled
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Tech-discovered intents (matched through mTechLists) and the NDEF and tag intents of
        // mFilters are handled alike: only the tag's id is read.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            return;
        }

        // Kept in the field so TagInfo can later read the same tag.
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tag == null) {
            return;
        }
        StringBuilder tagInfo = new StringBuilder();

        // Each byte becomes unpadded lowercase hex after masking to 0 to 255: bytes 0x04, 0xA1,
        // 0x0F give "4a1f".
        byte[] tagId =  tag.getId();
        for (byte aTagId : tagId) {

            tagInfo.append(Integer.toHexString(aTagId & 0xff));
        }
        Log.i(TAG, "MAIN newTag: " + tagInfo.toString());

        // The card screen is opened without the tag id, which is only logged here.
        String cardActivate = db.getSetting("card_update");
        if (cardActivate.equals("1")) {
            showNfcCard(null);
        }
    }


    /**
     * First step of the send chain: edited shops are sent first when there are any, otherwise it
     * moves on to sendDataActivity. The progress dialog opens only when online; offline there is a
     * toast and nothing else.
     */
    private void sendShopData() {
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("SENDSHOPDATA", "start sending shop data");
            JSONArray shops = db.getEditedShopsJSON();
            startPD("");
            if (shops.length() > 0) {
                HashMap<String, String> mRequestParams = new HashMap<String, String>();

                mRequestParams.put("json_str", shops.toString());
                sendShopData_toServer(mRequestParams);
            } else sendDataActivity();

        } else {
            Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private String current_tagId = "";

    /**
     * Card registration request; the reply's first row gives a message to show and the next card
     * code. close 1 dismisses the card dialog and broadcasts cardId "clear" with action
     * mn.btgt.manager.MAIN; any other close value shows the dialog again.
     */
    private void search_fromServer(HashMap<String, String> mRequestParams) {
        Log.d("request url", "https://api.fieldsales.example/mercury.php/card_register");
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url_card_register = "https://api.fieldsales.example/mercury.php/card_register";
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                url_card_register, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
                Log.d("add Data", response.toString());
                try {
                    JSONObject row = response.getJSONObject(0);
                    Toast.makeText(myContext, row.getString("msg"), Toast.LENGTH_SHORT).show();
                    // Replaced before close is checked, so it changes whether the dialog closes or
                    // stays.
                    myCardCode = row.getString("next");
                    if (row.getInt("close") == 1) {
                        alertDialog.dismiss();
                        Intent i = new Intent("mn.btgt.manager.MAIN");
                        i.putExtra("cardId", "clear");
                        myContext.sendBroadcast(i);
                    } else {
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext, getString(R.string.error_added_newShop), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsObjRequest);
    }


    /**
     * Sends edited shops. Each reply row maps a local oldID to a server newID; getInt also accepts
     * numeric strings, so "15" is put back as 15, while a missing id throws and drops that row.
     */
    private void sendShopData_toServer(HashMap<String, String> mRequestParams) {
        Log.d("get requist", "https://api.fieldsales.example/mercury.php/set_shopdata_json");
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url_send_shops = "https://api.fieldsales.example/mercury.php/set_shopdata_json";
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                url_send_shops, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The dialog closes here and sendDataActivity opens none, so the activity step
                // runs without one until a photo starts.
                stopPD();
                JSONArray idlist = new JSONArray();
                Log.d("REPOT1", String.valueOf(response.length()));
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject row = response.getJSONObject(i);
                        row.put("oldID", row.getInt("oldID"));
                        row.put("newID", row.getInt("newID"));
                        idlist.put(row);
                    } catch (JSONException e) {
                    }
                }
                // The oldID to newID mapping is applied and the edited flags are cleared before
                // the activity upload starts. A row missing either id (or an error row) is left
                // out of idlist; then the flags stay, so the shops go again with the next send.
                db.updateNEWID(idlist);
                if (idlist.length() < response.length()) {
                    Toast.makeText(myContext, getString(R.string.aldaa_sendShopData), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only when every row held both ids are the edited flags cleared and the next step
                // started.
                db.clearShop_Edited();
                Toast.makeText(myContext, getString(R.string.sent_shopdata_success), Toast.LENGTH_SHORT).show();
                sendDataActivity();
                // Runs right after the activity request is queued, before its reply, so the shop
                // counter updates while activities are still counted.
                updateSellOrderCount();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext, getString(R.string.aldaa_sendShopData), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsObjRequest);
    }//end of sendShopData_toServer

    /**
     * Reads the current tag's id in the background and broadcasts it as cardId with action
     * mn.btgt.manager.MAIN. MifareClassic.get returns null for a tag without that technology; then
     * onPreExecute skips the connect and connected stays null. The tag field must be set before
     * the task is built, since mMfc is taken at construction.
     */
    private class TagInfo extends AsyncTask<Void, Void, String> {
        MifareClassic mMfc = MifareClassic.get(tag);
        Boolean connected;

        @Override
        protected void onPreExecute() {
            try {
                Log.e(TAG, "onPreExecute: creating connection");
                if (mMfc != null) {
                    mMfc.connect();
                    connected = true;
                    Log.e(TAG, "onPreExecute: connection successful");
                } else Log.e(TAG, "onPreExecute: connection discard");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {

            StringBuilder tagInfo = new StringBuilder();

            // Same unpadded hex form as onNewIntent, so the broadcast id matches the logged one.
            byte[] tagId = tag.getId();
            for (byte aTagId : tagId) {

                tagInfo.append(Integer.toHexString(aTagId & 0xff));
            }
            return tagInfo.toString().trim();
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d(TAG, s);
            Intent i = new Intent("mn.btgt.manager.MAIN");
            i.putExtra("cardId", s);
            myContext.sendBroadcast(i);
        }
    }

    /**
     * Counts files in the app's folder under the public Pictures directory whose names contain
     * next_ or prev_; a missing folder, or a null from listFiles, counts as 0. This count is
     * separate from the database photo count used by the counters.
     */
    private int getPhotoCount() {
        File[] listFile = null;
        File mediaDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "BTGTManager");
        if (mediaDir.isDirectory()) {

            listFile = mediaDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {

                    return (filename.contains("next_") || filename
                            .contains("prev_"));
                }
            });
        }
        return (listFile == null) ? 0 : listFile.length;
    }

    /**
     * Switches on the result code first. RESULT_OK with request code 1 takes the device address
     * from the picker's extras, keeps it in StaticLib.last_printer_address and opens the
     * connection. RESULT_CANCELED enables the printer toggle for any request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ACTIVRES", "BT onActivityResult " + resultCode);
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case 1:
                        String address = data.getExtras().getString(
                                DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        Log.d("ACTIVRES", "BT onActivityResult address : " + address);
                        StaticLib.last_printer_address = address;
                        StaticLib.openBT(this, address);
                        break;
                }

            }
            break;
            case Activity.RESULT_CANCELED: {
                togglePrinter.setEnabled(true);
            }
            break;
        }
    }

    /**
     * Fetches settings and messages only when online, then always reschedules itself 600000 ms
     * ahead, so an offline tick just waits for the next one. It runs on the main thread; the
     * fetches themselves are asynchronous Volley requests.
     */
    Runnable checkUpdated = new Runnable() {
        @Override
        public void run() {
            if (StaticLib.isConnectedToInternet(myContext)) {
                Log.d("update interval","getProductsUpdate_fromServer getSettings_fromServer getMessages_fromServer");
                    getSettings_fromServer();
                    getMessages_fromServer();
            }
            my_handler.postDelayed(this, 600000);
        }
    };


    /**
     * Sends check_update 1 with the stored location. Location is kept as a long in millionths of a
     * degree: 47918873 gives 47.918873, and a missing value gives 0.0.
     */
    private void getSettings_fromServer() {
        Log.d("get requist", "https://api.fieldsales.example/mercury.php/pass");
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url_get_settings = "https://api.fieldsales.example/mercury.php/pass";
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("check_update", "1");
        double lng = sharedPrefs.getLong("mylocation_lng", 0) / 1000000D;
        double lat = sharedPrefs.getLong("mylocation_lat", 0) / 1000000D;
        mRequestParams.put("latitude", String.valueOf(lat));
        mRequestParams.put("longitude", String.valueOf(lng));
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                url_get_settings, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("response", response.toString());
                List<Settings> SList = new ArrayList<Settings>();
                try {
                    JSONObject row = response.getJSONObject(0);
                    int success = row.getInt("success");
                    int error = row.getInt("error");
                    // success 0 with error 5 is logged as unchanged and leaves everything as it
                    // is; any other failing pair is ignored with no log.
                    if (success == 0 && error == 5) {
                        Log.d("get settings", "not changed remote");
                    } else if (success == 1) {
                        SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
                        // These reads use getInt without a has() check, so if lock_price,
                        // lock_discount, lock_after_discount, lock_select_price or product_timeout
                        // is missing, the outer catch is reached before commit and nothing from
                        // this reply is saved.
                        editor.putInt("lockprice", row.getInt("lock_price"));
                        editor.putInt("lockdiscount", row.getInt("lock_discount"));
                        editor.putInt("lockdisshop", row.getInt("lock_after_discount"));
                        editor.putInt("lockselectp", row.getInt("lock_select_price"));

                        // Optional key: when absent the stored preference is removed rather than
                        // kept, so readers fall back to their own default; save_send below works
                        // the same way.
                        if (row.has("open_card")) { //nfc unshuulah
                            editor.putInt("open_nfc_card", row.getInt("open_card"));
                        } else editor.remove("open_nfc_card");
                        // Stored as a long though read as an int.
                        editor.putLong("product_timeout", row.getInt("product_timeout"));

                        if (row.has("save_send")) {
                            editor.putBoolean(StaticLib.PREF_SAVE_SEND, row.getInt("save_send") == 1);
                        } else editor.remove(StaticLib.PREF_SAVE_SEND);

                        editor.commit();

                        // Only keys present in the reply are added, so absent ones keep their
                        // stored values. Several server names map to other local names: rd to
                        // company_rd, sales_id to seller_shop_id, show_local to show_local_order,
                        // show_products_image to show_photos. The company value goes to database
                        // settings, not to the company preference that showSettings edits.
                        if (row.has("comp")) SList.add(new Settings("company", row.getString("comp")));
                        if (row.has("display_name")) SList.add(new Settings("username", row.getString("display_name")));
                        if (row.has("head")) SList.add(new Settings("head", row.getString("head")));
                        if (row.has("foot")) SList.add(new Settings("foot", row.getString("foot")));
                        if (row.has("label_cash")) SList.add(new Settings("label_cash", row.getString("label_cash")));
                        if (row.has("label_cash_amt")) SList.add(new Settings("cash_amt", row.getString("label_cash_amt")));
                        if (row.has("label_cash_info")) SList.add(new Settings("cash_info", row.getString("label_cash_info")));
                        if (row.has("label_cash_memo")) SList.add(new Settings("cash_memo", row.getString("label_cash_memo")));
                        if (row.has("label_cash_sum")) SList.add(new Settings("cash_sum", row.getString("label_cash_sum")));
                        if (row.has("company_logo")) SList.add(new Settings("company_logo", row.getString("company_logo")));
                        if (row.has("show_borluulalt")) SList.add(new Settings("show_borluulalt", row.getString("show_borluulalt")));
                        if (row.has("show_orlogo")) SList.add(new Settings("show_orlogo", row.getString("show_orlogo")));
                        if (row.has("show_payment")) SList.add(new Settings("show_payment", row.getString("show_payment")));
                        if (row.has("show_zahialga")) SList.add(new Settings("show_zahialga", row.getString("show_zahialga")));
                        if (row.has("show_myorder")) SList.add(new Settings("show_myorder", row.getString("show_myorder")));
                        if (row.has("show_mysale")) SList.add(new Settings("show_mysale", row.getString("show_mysale")));
                        if (row.has("show_distance")) SList.add(new Settings("show_distance", row.getString("show_distance")));
                        if (row.has("card_update")) SList.add(new Settings("card_update", row.getString("card_update")));
                        if (row.has("show_medeelel")) SList.add(new Settings("show_medeelel", row.getString("show_medeelel")));
                        if (row.has("show_photo")) SList.add(new Settings("show_photo", row.getString("show_photo")));
                        if (row.has("show_add_contact")) SList.add(new Settings("show_add_contact", row.getString("show_add_contact")));
                        if (row.has("show_history")) SList.add(new Settings("show_history", row.getString("show_history")));
                        if (row.has("show_comment")) SList.add(new Settings("show_comment", row.getString("show_comment")));
                        if (row.has("show_print")) SList.add(new Settings("show_print", row.getString("show_print")));
                        if (row.has("default_price")) SList.add(new Settings("default_price", row.getString("default_price")));
                        if (row.has("printer_font")) SList.add(new Settings("printer_font", row.getString("printer_font")));
                        if (row.has("printer_codepage")) SList.add(new Settings("printer_codepage", row.getString("printer_codepage")));
                        if (row.has("print_logo")) SList.add(new Settings("print_logo", row.getString("print_logo")));
                        if (row.has("print_chars")) SList.add(new Settings("print_chars", row.getString("print_chars")));
                        if (row.has("add_shop_label")) SList.add(new Settings("add_contact_label", row.getString("add_shop_label")));
                        if (row.has("add_contact_btn")) SList.add(new Settings("add_contact_btn", row.getString("add_contact_btn")));
                        if (row.has("home_contact_btn")) SList.add(new Settings("home_contact_btn", row.getString("home_contact_btn")));
                        if (row.has("show_local")) SList.add(new Settings("show_local_order", row.getString("show_local")));
                        if (row.has("show_tatan_avalt")) SList.add(new Settings("show_tatan_avalt", row.getString("show_tatan_avalt")));

                        if (row.has("show_add_product")) SList.add(new Settings("add_product_btn", row.getString("show_add_product")));
                        if (row.has("show_toollogo")) SList.add(new Settings("show_toollogo", row.getString("show_toollogo")));
                        if (row.has("show_achilt")) SList.add(new Settings("show_achilt", row.getString("show_achilt")));
                        if (row.has("show_remove")) SList.add(new Settings("show_remove", row.getString("show_remove")));
                        if (row.has("rd")) SList.add(new Settings("company_rd", row.getString("rd")));
                        if (row.has("sales_id")) SList.add(new Settings("seller_shop_id", row.getString("sales_id")));
                        if (row.has("show_products_image")) SList.add(new Settings("show_photos", row.getString("show_products_image")));
                        if (row.has("comment_options")) SList.add(new Settings("comment_keys", row.getString("comment_options")));
                        if (row.has("leave_zahialga")) SList.add(new Settings("leave_zahialga", row.getString("leave_zahialga")));
                        if (row.has("timeoutx")) SList.add(new Settings("timeoutx", row.getString("timeoutx")));
                        if (row.has("print_box")) SList.add(new Settings("print_box", row.getString("print_box")));
                        if (row.has("print_code")) SList.add(new Settings("print_code", row.getString("print_code")));
                        if (row.has("hidebarcode")) SList.add(new Settings("hidebarcode", row.getString("hidebarcode")));

                        if (row.has("check_balance"))
                            SList.add(new Settings("pre_check_balance", row.getString("check_balance")));
                        if (row.has("order_balance"))
                            SList.add(new Settings("order_check_balance", row.getString("order_balance")));
                        if (row.has("isafe_needed"))
                            SList.add(new Settings("isafe_app_needed", row.getString("isafe_needed")));
                        if (row.has("reff_temp"))
                            SList.add(new Settings("pre_temprature", row.getString("reff_temp")));
                        if (row.has("dds_zaalt"))
                            SList.add(new Settings("show_zaalt", row.getString("dds_zaalt")));
                        if (row.has("zaalt_text"))
                            SList.add(new Settings("zaalt_text", row.getString("zaalt_text")));
                        if (row.has("PayCode"))
                            SList.add(new Settings("PayCode", row.getString("PayCode")));
                        if (row.has("sell_box"))
                            SList.add(new Settings("sell_box", row.getString("sell_box")));
                        if (row.has("print_online"))
                            SList.add(new Settings("print_online", row.getString("print_online")));
                        if (row.has("gps_update"))
                            SList.add(new Settings("gps_update", row.getString("gps_update")));
                        if (row.has("edit_order"))
                            SList.add(new Settings("edit_order", row.getString("edit_order")));
                        if (row.has("show_discount"))
                            SList.add(new Settings("show_discount", row.getString("show_discount")));
                        if (row.has("show_discount2"))
                            SList.add(new Settings("show_discount2", row.getString("show_discount2")));

                        // leave_zahialga is optional: when absent it reads as "".
                        clear_after_send = row.optString("leave_zahialga").equals("1");
                        // All settings are written in one batch; the home buttons read them only
                        // in onCreate, so visibility changes show when the screen is next created.
                        db.addOrUpdateSettingsMultiple(SList);
                        toast(getString(R.string.successful_settings_updated));
                    }

                } catch (Exception e) {
                    // Any failure here, a database error included, ends the handler after the log;
                    // preferences already committed above stay saved.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the next ten-minute tick tries again.
                Log.d("volley Error", error.toString());
            }
        });
        queue.add(jsObjRequest);
    }//end of getSettings_fromServer

    /**
     * Replaces the local messages with the server's list. The table is cleared on any successful
     * reply, so an empty array leaves no messages; rows missing a field are skipped.
     */
    private void getMessages_fromServer() {
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url_get_messages = "https://api.fieldsales.example/mercury.php/messages";
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        double lng = sharedPrefs.getLong("mylocation_lng", 0) / 1000000D;
        double lat = sharedPrefs.getLong("mylocation_lat", 0) / 1000000D;
        mRequestParams.put("latitude", String.valueOf(lat));
        mRequestParams.put("longitude", String.valueOf(lng));
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                url_get_messages, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                db.clear_table("messages");
                List<MessageData> MList = new ArrayList<MessageData>();
                MessageData new_item;
                Log.d("message response", response.toString());
                for (int i = 0; i < response.length(); i++) {
                    Log.d("REPOT1", String.valueOf(response.length()));
                    try {

                        JSONObject row = response.getJSONObject(i);
                        new_item = new MessageData(row.getInt("id"), row.getInt("type"), row.getString("cdate"), row.getString("fromName"), row.getString("content"));
                        MList.add(new_item);
                        Log.d("REPOT", new_item.get_content());
                    } catch (JSONException e) {
                    }
                    // Called inside the loop with the list built so far, so three rows lead to
                    // three calls carrying one, two and three messages.
                    db.addOrUpdateMessages(MList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
            }
        });
        queue.add(jsObjRequest);
    }//end of getMessages_fromServer
    /**
     * Card registration dialog used by search_fromServer; exitBR sets it to null.
     */
    private AlertDialog alertDialog;
    /**
     * Requests products changed since product_lastchange, with the location. A one-element reply
     * is an error row and changes nothing; two or three elements are ignored; four or more replace
     * the product data, with element 0 the new lastchange, 1 price categories, 2 product
     * categories, 3 products, 4 sets and 5 keywords.
     */
    private void getProductsUpdate_fromServer() {
        Log.d("get requist", "https://api.fieldsales.example/mercury.php/baraa80");
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url_get_products = "https://api.fieldsales.example/mercury.php/baraa80";
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("product_change", db.getSetting("product_lastchange"));
        double lng = sharedPrefs.getLong("mylocation_lng", 0) / 1000000D;
        double lat = sharedPrefs.getLong("mylocation_lat", 0) / 1000000D;
        mRequestParams.put("latitude", String.valueOf(lat));
        mRequestParams.put("longitude", String.valueOf(lng));
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                url_get_products, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                if (response.length() == 1) {
                    try {
                        response.getJSONObject(0).getInt("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (response.length() >= 4) {
                    // Status by product id is taken before clear_table_asp, so products that come
                    // back keep their local status after the reload.
                    SparseIntArray status_map = db.getAllStatusById("products");
                    stopPD();
                    db.clear_table_asp();
                    JSONArray price_cat = null;
                    JSONArray product_cat = null;
                    JSONArray product_list = null;
                    JSONArray product_set = null;
                    JSONArray keyword_list = null;
                    String lastchange = null;
                    List<ProductPrice> itemArray = new ArrayList<ProductPrice>();
                    List<Product> ProductArray = new ArrayList<Product>();
                    List<ProductSet> ProductSetArray = new ArrayList<ProductSet>();
                    List<Keywords> KeywordsArray = new ArrayList<Keywords>();
                    try {

                        Log.d("data", response.toString());

                        lastchange = response.getString(0);
                        // isNull skips a null element and leaves that array reference null.
                        if (!response.isNull(1)) price_cat = response.getJSONArray(1);
                        if (!response.isNull(2)) product_cat = response.getJSONArray(2);
                        if (!response.isNull(3)) product_list = response.getJSONArray(3);
                        if (!response.isNull(4)) product_set = response.getJSONArray(4);
                        if (!response.isNull(5)) keyword_list = response.getJSONArray(5);
                        Log.d("ganaa log2 ", "product last change " + lastchange);
                        String[] pcat = new String[price_cat.length()];
                        for (int i = 0; i < price_cat.length(); i++) {
                            try {
                                JSONObject row = price_cat.getJSONObject(i);
                                int id = row.getInt("id");
                                String ner = row.getString("name");
                                Price new_item = new Price(id, ner);
                                // Price and product categories are inserted one row at a time,
                                // while products, sets and keywords are collected and written in
                                // batches below.
                                db.addPriceCat(new_item);
                                pcat[i] = row.getString("id");


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        String[] prcat = new String[product_cat.length()];
                        for (int i = 0; i < product_cat.length(); i++) {
                            try {
                                JSONObject row = product_cat.getJSONObject(i);
                                Productcat new_item = new Productcat();
                                new_item.set_id(row.getInt("id"));
                                new_item.set_name(row.getString("name"));
                                new_item.set_company(row.getString("com"));
                                new_item.set_billinfo(row.getString("bill"));
                                db.addProductCat(new_item);
                                prcat[i] = row.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Log.d("product SET LIST", "size : " + product_set.length());
                        for (int i = 0; i < product_set.length(); i++) {
                            try {
                                JSONObject row = product_set.getJSONObject(i);
                                int id = row.getInt("id");
                                String name = row.getString("name");
                                String jsStr = row.getString("jsonstr");
                                Double price = row.getDouble("price");
                                ProductSet new_item = new ProductSet(id, name, jsStr, price);
                                ProductSetArray.add(new_item);
                                Log.d("product SET add", "name : " + new_item.get_name() + ", price : " + new_item.get_total());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("KEYWORD LIST", "size : " + keyword_list.length());
                        for (int i = 0; i < keyword_list.length(); i++) {
                            try {
                                JSONObject row = keyword_list.getJSONObject(i);
                                Keywords new_item = new Keywords();
                                new_item.set_id(row.getInt("id"));
                                new_item.set_order(row.getInt("order"));
                                new_item.set_keyname(row.getString("key"));
                                new_item.set_value(row.getString("value"));
                                KeywordsArray.add(new_item);
                                Log.d("Keyword add", "name : " + new_item.get_keyname() + ", value : " + new_item.get_value());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    int my_id;

                    Product new_item;
                    for (int i = 0; i < product_list.length(); i++) {
                        try {
                            JSONObject row = product_list.getJSONObject(i);


                            my_id = row.getInt("id");
                            // -1 marks an id missing from the old map: product 42 stored with
                            // status 0 keeps 0, while a new product 99 starts at 1.
                            int status = status_map.get(my_id, -1);
                            int mystatus;

                            if (status == -1) {
                                mystatus = 1;
                            } else mystatus = status_map.get(my_id);
                            double discount = 0;
                            try {
                                // A missing or non-numeric discount leaves it at 0.
                                discount = row.getDouble("discount");
                            } catch (Exception e) {

                            }
                            new_item = new Product();
                            new_item.set_id(my_id);
                            new_item.set_name(row.getString("name"));
                            new_item.set_price(row.getDouble("price"));
                            new_item.set_discount(discount);
                            new_item.set_status(mystatus);
                            new_item.set_cat_id(row.getInt("cat_id"));
                            new_item.set_key(row.getString("code"));
                            new_item.set_barcode(row.getString("barcode"));
                            new_item.set_desc(row.getString("info"));
                            new_item.set_photo(row.getString("photo"));
                            new_item.set_priceData(row.getString("price_data"));
                            new_item.set_showHide(row.getString("showhide"));
                            new_item.set_extra("");
                            new_item.set_order_seq(row.getInt("order"));
                            new_item.set_in_box(row.getInt("bagts"));
                            new_item.set_balance(row.getDouble("balance"));
                            ProductArray.add(new_item);
                            Log.d("product data", row.getString("name") + " pdata :" + row.getString("price_data") + " pshow : " + row.getString("showhide"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }//product list

                    if (ProductArray.size() > 0) db.addProductMultiple(ProductArray);
                    if (itemArray.size() > 0) db.addProductPriceMultiple(itemArray);
                    if (ProductSetArray.size() > 0) db.addProductSetMultiple(ProductSetArray);
                    if (KeywordsArray.size() > 0) db.addKeywordsMultiple(KeywordsArray);
                    if (response.length() > 0) {
                        // Stored so the next request sends it as product_change and asks only for
                        // later changes.
                        db.addOrUpdateSettings("product_lastchange", lastchange);
                        Toast.makeText(myContext, R.string.successful_products_updated, Toast.LENGTH_SHORT).show();
                    }

                }


            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
            }
        });
        queue.add(jsObjRequest);
    }//end of getProductsUpdate_fromServer


    /**
     * Shows a short toast through the application context.
     */
    private void toast(String message) {
        Toast.makeText(myContext, message, Toast.LENGTH_SHORT).show();
    }

}
