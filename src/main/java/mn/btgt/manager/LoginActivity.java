/*
 * Runs the login screen of a field-sales app: it restores the device's identity, registers the
 * device with the server, and opens the main screen once the typed password matches. onCreate
 * applies the saved language and opens the local database for the saved asp id. It then recovers
 * the 15-character serial from a hashed file and shows whether the device is registered.
 * getPassword, getPasswordVolley and getSudalgaa_fromServer form the registration chain, which
 * saves server settings into preferences and the database. The fields myIMEI, myDevId and myPass
 * are shared: both dialogs and onCreate update them, and every server request sends them. onResume
 * and onPause turn NFC foreground dispatch on and off so tag intents reach onNewIntent.
 */
package mn.btgt.manager;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mn.btgt.manager.database.Company;
import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.ProductLocation;
import mn.btgt.manager.database.Settings;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * The "manager_preferences" file: language, asp id, login password, serial, last location in
     * micro-degrees, and the lock flags the server sends.
     */
    SharedPreferences sharedPrefs;
    Button btn_login;
    TextView txt_my_company ;
    TextView txt_my_imei ,txt_registration ;
    EditText edit_password ;
    ManagerDB db;
    Context my_context;
    private ProgressDialog pDialog;
    /**
     * Serial, device id and password sent with every CustomRequest; getPassword refuses to
     * register unless the serial is exactly 15 characters and the other two are non-empty.
     */
    private String myIMEI  ;
    private String myDevId ;
    private String myPass  ;

    /**
     * Text for the registration label: either a fixed red marker or the registered user name.
     */
    String registration = "";
    String userlogo = "";

    /**
     * Loads the company logo into MyLogo; initVolley must run before updateLogo uses it.
     */
    private imageLoad2 imgLoad;
    private static Locale mLocale;

    private boolean isSaved;
    /**
     * True only when the preference "isafe_app_needed" is exactly "1".
     */
    private boolean isafe_need;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        String lang = sharedPrefs.getString("lang_view","mn");
        // The locale is applied before setContentView so the inflated layout picks up strings in
        // the chosen language; update=false avoids the restart that would otherwise loop on every
        // create.
        changeLangView(lang,false);

        setContentView(R.layout.activity_login);
        my_context =  getApplicationContext();
        String asp="";
        // asp_id can be stored as an int, and SharedPreferences.getString throws
        // ClassCastException on an int entry, so the catch reads the int and rewrites it as a
        // string. For example, int 5 becomes "5", and later getString calls such as the one in
        // onResume then succeed.
        try{
            asp = sharedPrefs.getString("asp_id","0");
        }catch (Exception e)
        {
            asp  =  "" +  sharedPrefs.getInt("asp_id",0);
            SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
            editor.remove("asp_id");
            editor.putString("asp_id",asp);
            editor.commit();
        }
        // The database object is scoped to the asp id, so each account reads its own settings.
        db = new ManagerDB(my_context,asp);
        db.dbcheck();
        setTitle(getText(R.string.app_name)+ " " + StaticLib.myAppVersion(this));
        imgLoad = new imageLoad2();
        imgLoad.initVolley(this);
        txt_my_imei = findViewById(R.id.txt_my_imei);
        txt_registration = findViewById(R.id.txt_registration);
        txt_my_company = findViewById(R.id.txt_my_company);
        edit_password =  findViewById(R.id.edit_password);
        btn_login = findViewById(R.id.btn_login);

        // This may finish this screen and start a fresh copy, so the remaining setup can run on an
        // instance that is about to close.
        requestAllPremissionCheck();

        // "0" marks a device id that has not been set; the serial-file recovery below only fills
        // the id in that case.
        myDevId = db.getSettingDef("device_android_id","0");
        String username =  db.getSetting("username");
        String company = db.getSetting("company");

        userlogo =   db.getSetting("company_logo");
        // An empty logo setting falls back to the bundled default file name.
        if(userlogo.equals("")) userlogo = "manager_icon.png";
        myPass = sharedPrefs.getString("password","");
        myIMEI = sharedPrefs.getString("device_imei","0");
        String timeout = db.getSetting("timeoutx");
        isafe_need = sharedPrefs.getString("isafe_app_needed","0").equals("1");
        // A serial counts as set only at exactly 15 characters; anything else falls back to the
        // file that showSettings writes.
        if(myIMEI.length()!=15) // imei not set in sharepref;
        {
            String imei_str = StaticLib.readFromFile(getApplicationContext());
            Log.d("imei file", imei_str);
            // The file holds deviceId|serial|hash, and content of 20 characters or fewer is
            // rejected before splitting.
            if(imei_str.length()>20)
            {
                // file format: deviceId|imei|MD5(imei + salt)
                String[] parts = imei_str.split("\\|");
                // Integrity check: the third field must equal the MD5 of the serial plus the fixed
                // suffix, the same formula showSettings uses to write it.
                if(parts[2].equals(StaticLib.MD5_Hash(parts[1]+"$SALT")))
                {
                    // The file's device id is used only when the database had none, so a stored id
                    // is never overwritten.
                    if("0".equals(myDevId)) {myDevId = parts[0];}
                    // The serial is adopted only at 15 characters; it is saved to preferences and
                    // the id to the database, so the next start skips the file.
                    if(parts[1].length()==15)
                    {
                        myIMEI = parts[1] ;
                        SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
                        editor.putString("device_imei",myIMEI);
                        db.addOrUpdateSettings("device_android_id",myDevId);
                        editor.commit();
                    }
                }
                else
                {
                    Toast.makeText(my_context,"imei str wrong" + imei_str,Toast.LENGTH_SHORT).show();
                }
            }
            else
                Toast.makeText(my_context,"imei file error",Toast.LENGTH_SHORT).show();
        }
        // timeoutx is in seconds and is converted to milliseconds, so "300" gives 300000; with no
        // setting the cutoff is 600000 ms, ten minutes.
        if(timeout.length()>0) {
            db.clear_OldActivity(Long.valueOf(timeout)*1000L);
        }else db.clear_OldActivity(600000L);

        final TextView appVersionView = (TextView)findViewById(R.id.txtAppVersion);
        appVersionView.setText(getString(R.string.appVersion) + StaticLib.myAppVersion(my_context));
        mManager = (NfcManager) getSystemService(NFC_SERVICE);
        // getDefaultAdapter returns null on devices without NFC; onResume and onPause check for
        // that before using it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if(userlogo.length()==0) userlogo = "manager_icon.png";
        updateLogo(userlogo);
        // A company value exactly one character long is treated as unregistered, which locks the
        // password field and login button. Any other length, empty included, enables them.
        if(company.length()==1) {
            registration = "Бүртгэлгүй!";
            txt_registration.setTextColor(Color.RED);
            edit_password.setEnabled(false);
            btn_login.setEnabled(false);
        }
        else {
            registration = username;
            txt_registration.setTextColor(Color.BLACK);
            edit_password.setEnabled(true);
            btn_login.setEnabled(true);
        }
        txt_registration.setText(registration);
        txt_my_company.setText(company);


        // The MyLocation service is started only when StaticLib reports it is not already running,
        // so repeated creates do not start it again.
        if(!StaticLib.isMyServiceRunning(this,MyLocation.class)){
            Intent i = new Intent(this,MyLocation.class);
            startService(i);
        }


        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Login checks the password locally; the register button runs the server registration
        // chain.
        btn_login.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        actionLogin();
                    }
                }
        );
        Button btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        getPassword();
                    }
                }
        );

        txt_my_company.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                }
        );

        // Must run here, because onResume passes mPendingIntent and mFilters to
        // enableForegroundDispatch and onCreate always runs first.
        wrapPendingIntent();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runtime permissions exist only from API 23, so older devices skip the whole check.
     */
    public void requestAllPremissionCheck() {

        Log.d("perm log", "requestAllPremissionCheck : m="+ Build.VERSION_CODES.M +" SDK_INT " +Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("perm log", "requestAllPremissionCheck m= sdk");
            String[] permissons = {
                    Manifest.permission.INTERNET,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.CAMERA,
                    Manifest.permission.NFC
            };
            // The ten checks run in order and stop at the first one not granted; a single missing
            // permission is enough to request all ten with request code 11.
            if
            (
                    (checkSelfPermission( permissons[0]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[1]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[2]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[3]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[4]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[5]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[6]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[7]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[8]) != PackageManager.PERMISSION_GRANTED) ||
                            (checkSelfPermission( permissons[9]) != PackageManager.PERMISSION_GRANTED)
            )
            {
                Log.d("perm log", "requestAllPremissionCheck requestPermissions");
                requestPermissions(permissons, 11);
                // The screen restarts once to pick up what was granted; the restarted one stays
                // even while a permission is still refused.
                if (!getIntent().getBooleanExtra("permission_asked", false)) {
                    finish();
                    startActivity(getIntent().putExtra("permission_asked", true));
                }
            }
        }
    }
    public void updateLogo(String Logo)
    {
        ImageView myImage = findViewById(R.id.MyLogo);
        // The logo file name is appended to the fixed upload base address; the 150 is passed
        // through to imageLoad2.showImage.
        imgLoad.showImage("https://files.service.example/upload/" + Logo,myImage,150);
    }

    /**
     * Runs on every return to this screen, for example after CompanyActivity, and reloads the asp
     * id and labels so a switched account shows up. The asp id is read as a string, which relies
     * on the int-to-string conversion in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        txt_my_imei.setText(myIMEI);
        String asp = sharedPrefs.getString("asp_id","0");
        db.setAsp(asp);
        myDevId =   db.getSetting("device_android_id");
        String username =  db.getSettingDef("username","0");
        String company = db.getSettingDef("company","0");
        txt_registration.setText(username);
        txt_my_company.setText(company);
        // Foreground dispatch routes NFC intents to this activity while it is visible; Android
        // requires disableForegroundDispatch in onPause, which follows.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent,
                    mFilters, mTechLists);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

    }

    /**
     * Builds the clear-data dialog in code: a password field plus two plain Buttons. Their
     * listeners are attached after show(), and because they are not dialog buttons, a click does
     * not close the dialog on its own.
     */
    public void showClearDB(View v)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txt_password = new TextView(this);
        txt_password.setText(R.string.password);
        txt_password.setTextColor(Color.WHITE);
        final EditText inp_password = new EditText(this);
        inp_password.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        Button clear_sales = new Button(this);
        clear_sales.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        Button clear_phone = new Button(this);
        clear_sales.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout layout_main = new LinearLayout(this);
        layout_main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout_inp = new LinearLayout(this);
        LinearLayout layout_btn = new LinearLayout(this);
        clear_sales.setText(getString(R.string.clear_sales_data));
        clear_phone.setText(getString(R.string.login_clearDB));
        inp_password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        layout_inp.setPadding(20,10,20,20);;
        layout_btn.setPadding(20,10,20,20);;
        layout_btn.setOrientation(LinearLayout.VERTICAL);
        layout_inp.addView(txt_password);
        layout_inp.addView(inp_password);
        layout_btn.addView(clear_sales);
        layout_btn.addView(clear_phone);
        layout_main.addView(layout_inp);
        layout_main.addView(layout_btn);
        alertDialogBuilder.setView(layout_main);

        alertDialogBuilder
                .setMessage(R.string.cleardb_msg)
                .setCancelable(true)
                .setNegativeButton(R.string.action_back ,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        clear_phone.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        String up = inp_password.getText().toString();
                        // A full wipe needs the admin password constant. From API 19,
                        // clearApplicationUserData then deletes all app data and stops the app's
                        // process before the activity closes.
                        if(up.equals(StaticLib.ADMIN_PASS))
                        {
                            db.clearAllDB();
                            if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                            {
                                ActivityManager myAppManager = (ActivityManager) my_context.getSystemService(Context.ACTIVITY_SERVICE);
                                myAppManager.clearApplicationUserData(); // note: it has a return value!
                            }
                            finish();
                        }
                        else
                        {
                            Toast.makeText(my_context,getString(R.string.login_clearDB_error),Toast.LENGTH_LONG).show();
                        }

                    }
                }
        );
        clear_sales.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Clearing sales data needs the stored login password; a missing entry
                        // gives the default, and an empty stored password returns without any
                        // message.
                        String shf_password = sharedPrefs.getString("password","0xdde");
                        if(shf_password == null || shf_password.length()==0) return;
                        String up = inp_password.getText().toString();
                        if(up.equals(shf_password))
                        {
                            // Deletes shops, plans, activities, product amounts, comments, photo
                            // comments, shop history and photos; the dialog closes only on
                            // success, so a wrong password leaves it open.
                            db.clear_table("shops");
                            db.clear_table("shopplans");
                            db.clear_table("activities");
                            db.clear_table("productamounts");
                            db.clear_table("comments");
                            db.clear_table("photocomments");
                            db.clear_table("shop_history");
                            db.clear_table("photos");
                            Toast.makeText(my_context,getString(R.string.clear_sales_data_ok),Toast.LENGTH_SHORT).show();
                            alertDialog.cancel();
                        }
                        else
                        {
                            Toast.makeText(my_context,getString(R.string.login_wrong_password),Toast.LENGTH_LONG).show();
                        }

                    }
                }
        );
    }

    /**
     * Dialog for editing the serial, device id and password. A stored serial shorter than 15
     * characters is replaced by a random 15-character string, which is shown and is kept only if
     * the user saves.
     */
    public void showSettings(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txt_Imei = new TextView(this);
        TextView txt_DeviceId = new TextView(this);
        TextView txt_pass = new TextView(this);
        txt_DeviceId.setText("Device Id: ");
        txt_pass.setText("Password: ");
        txt_Imei .setTextColor(Color.WHITE);
        txt_DeviceId .setTextColor(Color.WHITE);
        txt_pass .setTextColor(Color.WHITE);
        final EditText inp_devId = new EditText(this);
        inp_devId.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        final EditText inp_pass = new EditText(this);
        inp_pass.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        inp_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
       LinearLayout layout1 = new LinearLayout(this);
            layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.setPadding(20,10,20,20);
        layout1.addView(txt_Imei );
        layout1.addView(txt_DeviceId );
        layout1.addView(inp_devId);
        layout1.addView(txt_pass);
        layout1.addView(inp_pass);

        alertDialogBuilder.setView(layout1);
        String imei = sharedPrefs.getString("device_imei","");
        String pass = sharedPrefs.getString("password","");
        String id = db.getSetting("device_android_id");
        if(imei.length()<15) {
           imei = StaticLib.getRandomString(15);
        }

        txt_Imei .setText( "SerialNo: " + imei);
        inp_devId.setText(id);
        inp_pass.setText(pass);
        // A copy that the anonymous click listener can capture, since Java lets inner classes use
        // only effectively final locals.
        String finalImei = imei;
        alertDialogBuilder
                .setMessage(R.string.title_setting_dlg)
                .setCancelable(true)

                .setPositiveButton(R.string.action_save ,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Values are trimmed before saving, so surrounding spaces never reach the
                        // credentials.
                        String devId = inp_devId.getText().toString().trim();;
                        String pass = inp_pass.getText().toString().trim();
                        SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
                        editor.putString("device_imei", finalImei);
                        editor.putString("password",   pass);
                        db.addOrUpdateSettings("device_android_id",devId);
                        // The fields are updated as well as storage, so the next registration uses
                        // the new values without restarting the screen.
                        myIMEI =  finalImei;
                        myDevId = devId;
                        myPass = pass;
                        txt_my_imei.setText(finalImei);
                        editor.commit();
                        if(finalImei.length()==15)
                            Toast.makeText(my_context,getString(R.string.app_setting_saved),  Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(my_context,getString(R.string.app_setting_saved_not15),  Toast.LENGTH_LONG).show();
                        dialog.cancel();
                        // Writes deviceId|serial|hash in exactly the form onCreate verifies, so
                        // the serial can be recovered even after preferences are cleared.
                        StaticLib.writeToFile(my_context,myDevId+"|"+finalImei+"|"+StaticLib.MD5_Hash(finalImei+"$SALT"));
                    }
                })
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * A non-cancelable progress dialog shown while the registration request runs; stopPD closes it
     * from the response callbacks.
     */
    private void startPD() {

        String Text = getString(R.string.getpassword);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(Text);
        pDialog.setIndeterminate(false);

        pDialog.setCancelable(false);
        pDialog.show();
    }
    /**
     * Dismisses and clears pDialog, ignoring any exception from dismiss; when no dialog is open,
     * pDialog is null and nothing happens.
     */
    private void stopPD()
    {
        // dismiss the dialog once done
        if (pDialog != null) {
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch (Exception e) {}
        }
    }
    /**
     * The checks run in order: connectivity first, then a 15-character serial and a non-empty id
     * and password. Only then is login disabled and the progress dialog shown, and the Volley
     * callbacks undo both.
     */
    public void getPassword() {
        if(StaticLib.isConnectedToInternet(this))
        {
        if(myIMEI ==null || myDevId==null ||  myPass == null ||  myIMEI.length()!=15 || myDevId.length() <= 0 || myPass.length()<=0) {
                Toast.makeText(this,getString(R.string.not_config_set),Toast.LENGTH_LONG).show();
                return;
        }
        Log.d("INTERNET", "connected to internet");
        btn_login.setEnabled(false);
        startPD();
        getPasswordVolley();
    }
        else
        {
            Toast.makeText(this,getString(R.string.not_internet),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Depth-first search of the view tree for the first support Toolbar; returns null when none is
     * found or an exception occurs.
     */
    public static ViewGroup getActionBar(View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                if (vg instanceof Toolbar) {
                    return vg;
                }
                for (int i = 0; i < vg.getChildCount(); i++) {
                    ViewGroup viewGroup = getActionBar(vg.getChildAt(i));
                    if (viewGroup != null) return viewGroup;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    private NfcManager mManager;

    private NfcAdapter nfcAdapter;

    private final String current_tagId = "" ;
    private static final String TAG = "RFID reader";


    private Tag tag;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private IntentFilter mNdef;

    /**
     * Tech list for foreground dispatch: only NfcA tags match ACTION_TECH_DISCOVERED.
     */
    private final String[][] mTechLists = new String[][] {
            new String[] { NfcA.class.getName() }
    };

    /**
     * The SINGLE_TOP pending intent delivers scanned tags here instead of creating a new screen.
     * Non-NFC actions are ignored, and the tag is kept in the field that TagInfo reads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return;
        }
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

    }

    private void wrapPendingIntent() {
        // SINGLE_TOP makes a tag intent reuse the running screen through onNewIntent rather than
        // stacking another copy.
        Intent activityIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);

        // Deliver TAG intents to this activity
        try {
            mNdef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            mNdef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Toast.makeText(my_context, String.format("MalformedMimeTypeException: %s", e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        mFilters = new IntentFilter[] {
                mNdef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };
    }




    /**
     * Reads tag id and looks the card up on the server. mMfc is built from the tag field when the
     * task is constructed, so a tag must already be stored by onNewIntent.
     */
    private class TagInfo extends AsyncTask<Void, Void, String> {

        MifareClassic mMfc =  MifareClassic.get(tag);
        Boolean connected;

        @Override
        protected void onPreExecute() {
            // Connecting runs on the UI thread before the background step; connected stays null
            // when the tag is not MIFARE Classic.
            try {

                Log.e(TAG, "onPreExecute: creating connection");

                // Enable I/O operations to the tag from this TagTechnology object.
                if(mMfc != null) {
                    mMfc.connect();
                    connected = true;
                    Log.e(TAG, "onPreExecute: connection successful");
                }
                else
                    Log.e(TAG, "onPreExecute: connection discard");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder tagInfo = new StringBuilder();

            byte[] tagId = tag.getId();
            // Hex without zero padding: & 0xFF maps a signed byte such as -95 to 161, giving "a1",
            // while 0x0A gives just "a". So bytes {0x04, 0xA1} produce "4a1".
            for (byte aTagId : tagId) {

                tagInfo.append(Integer.toHexString(aTagId & 0xFF));
            }

            return tagInfo.toString().trim();
        }

        @Override
        protected void onPostExecute(String s) {

            Log.d(TAG, s);

            // The hex id is sent to card_search, whose reply message is shown as a toast.
            search_fromServer(s);
        }
    }

    private void getPasswordVolley() {


        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String,String> mRequestParams = new HashMap<String, String>();
        // Location is stored as a long in millionths of a degree, so 47918000 becomes 47.918; a
        // missing value sends 0.0.
        double myLng =   (double) sharedPrefs.getLong("mylocation_lng",0) ;
        myLng = myLng/1000000;
        double myLat = (double) sharedPrefs.getLong("mylocation_lat",0) ;
        myLat  = myLat/1000000;
        mRequestParams.put("latitude",String.valueOf(myLat));
        mRequestParams.put("longitude",String.valueOf(myLng));

        // A new request queue per call. The credential fields are read now, so later edits in
        // showSettings do not affect a request already in flight.
        CustomRequest jsObjRequest = new CustomRequest
                (
                        Request.Method.POST,
                        "https://api.service.example/mercury.php/pass", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        stopPD();
                        List<Settings> SList = new ArrayList<Settings>();
                        try {
                            // Only the first element of the response array is read; an empty array
                            // throws JSONException into the catch.
                            JSONObject row = response.getJSONObject(0);
                            int suc = row.getInt("success");
                            int err_code = row.getInt("error");
                            // -11 means the serial is not registered, so the stored name and
                            // company are blanked and login is disabled. -7 and 900 only show
                            // messages, and any other failure code shows nothing.
                            if(suc==0 && err_code == -11)
                            {
                                Toast.makeText(my_context,getString(R.string.not_imei_registered),Toast.LENGTH_SHORT).show();
                                db.addOrUpdateSettings("username","");
                                db.addOrUpdateSettings("company","");
                                btn_login.setEnabled(false);

                            }
                            else if(suc==0 && err_code == -7)
                            {
                                Toast.makeText(my_context,getString(R.string.aldaa_garlaa_banned_imeiIP),Toast.LENGTH_SHORT).show();
                            }
                            else if(suc==0 && err_code == 900) Toast.makeText(my_context,getString(R.string.aldaa_garlaa) + err_code,Toast.LENGTH_SHORT).show();
                            else if(suc==1)
                            {
                                // The lock and display flags are required keys: a missing one
                                // makes getInt throw, which skips everything after it and runs the
                                // catch.
                                SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
                                editor.putString("asp_id",row.getString("asp"));
                                editor.putInt("lockprice",row.getInt("lock_price"));
                                editor.putInt("lockdiscount",row.getInt("lock_discount"));
                                editor.putInt("lockdisshop",row.getInt("lock_after_discount"));
                                editor.putInt("lockselectp",row.getInt("lock_select_price"));
                                editor.putInt("open_nfc_card",row.getInt("open_card"));
                                editor.putBoolean("show_mainprice",row.getInt("show_mainprice")==1);
                                editor.putBoolean(StaticLib.PREF_HIDE_NAME2,row.getInt("hide_name2")==1);
                                editor.putLong("product_timeout",row.getInt("product_timeout"));
                                if( row.has("save_send"))
                                editor.putBoolean(StaticLib.PREF_SAVE_SEND,row.getInt("save_send")==1);

                                editor.commit();
                                // When the server reports another account, db is switched to the
                                // new asp before any settings are written, and the device id is
                                // re-added so the new account's settings carry it.
                                if(!db.getAsp().equals(row.getString("asp")))
                                {
                                    db.setAsp(row.getString("asp"));
                                    SList.add(new Settings("device_android_id", myDevId));
                                }
                                // Optional keys are saved only when present; some are renamed on
                                // the way, for example label_cash_amt to cash_amt, add_shop_label
                                // to add_contact_label, and show_local to show_local_order.
                                if( row.has("comp")) SList.add(new Settings("company", row.getString("comp")));
                                if( row.has("display_name")) SList.add(new Settings("username", row.getString("display_name")));
                                if( row.has("head")) SList.add(new Settings("head", row.getString("head")));
                                if( row.has("foot")) SList.add(new Settings("foot", row.getString("foot")));
                                if( row.has("label_cash")) SList.add(new Settings("label_cash", row.getString("label_cash")));
                                if( row.has("label_cash_amt")) SList.add(new Settings("cash_amt", row.getString("label_cash_amt")));
                                if( row.has("label_cash_info")) SList.add(new Settings("cash_info", row.getString("label_cash_info")));
                                if( row.has("label_cash_memo")) SList.add(new Settings("cash_memo", row.getString("label_cash_memo")));
                                if( row.has("label_cash_sum")) SList.add(new Settings("cash_sum", row.getString("label_cash_sum")));
                                if( row.has("company_logo")) SList.add(new Settings("company_logo", row.getString("company_logo")));

                                if( row.has("show_borluulalt")) SList.add(new Settings("show_borluulalt", row.getString("show_borluulalt")));
                                if( row.has("show_orlogo")) SList.add(new Settings("show_orlogo", row.getString("show_orlogo")));
                                if( row.has("show_payment")) SList.add(new Settings("show_payment", row.getString("show_payment")));
                                if( row.has("show_zahialga")) SList.add(new Settings("show_zahialga", row.getString("show_zahialga")));
                                if( row.has("show_myorder")) SList.add(new Settings("show_myorder", row.getString("show_myorder")));
                                if( row.has("show_mysale")) SList.add(new Settings("show_mysale", row.getString("show_mysale")));
                                if( row.has("show_distance")) SList.add(new Settings("show_distance", row.getString("show_distance")));
                                if( row.has("card_update")) SList.add(new Settings("card_update", row.getString("card_update")));
                                if( row.has("show_medeelel")) SList.add(new Settings("show_medeelel", row.getString("show_medeelel")));
                                if( row.has("show_photo")) SList.add(new Settings("show_photo", row.getString("show_photo")));
                                if( row.has("show_add_contact")) SList.add(new Settings("show_add_contact", row.getString("show_add_contact")));
                                if( row.has("show_history")) SList.add(new Settings("show_history", row.getString("show_history")));
                                if( row.has("show_comment")) SList.add(new Settings("show_comment", row.getString("show_comment")));
                                if( row.has("show_print")) SList.add(new Settings("show_print", row.getString("show_print")));
                                if( row.has("default_price")) SList.add(new Settings("default_price", row.getString("default_price")));

                                if( row.has("printer_font")) SList.add(new Settings("printer_font", row.getString("printer_font")));
                                if( row.has("printer_codepage")) SList.add(new Settings("printer_codepage", row.getString("printer_codepage")));
                                if( row.has("print_logo")) SList.add(new Settings("print_logo", row.getString("print_logo")));
                                if( row.has("print_chars")) SList.add(new Settings("print_chars", row.getString("print_chars")));
                                if( row.has("add_shop_label")) SList.add(new Settings("add_contact_label", row.getString("add_shop_label")));
                                if( row.has("add_contact_btn")) SList.add(new Settings("add_contact_btn", row.getString("add_contact_btn")));
                                if( row.has("home_contact_btn")) SList.add(new Settings("home_contact_btn", row.getString("home_contact_btn")));
                                if( row.has("show_local")) SList.add(new Settings("show_local_order", row.getString("show_local")));
                                if( row.has("show_tatan_avalt")) SList.add(new Settings("show_tatan_avalt", row.getString("show_tatan_avalt")));
                                if( row.has("show_add_product")) SList.add(new Settings("add_product_btn", row.getString("show_add_product")));
                                if( row.has("show_toollogo")) SList.add(new Settings("show_toollogo", row.getString("show_toollogo")));
                                if( row.has("show_achilt")) SList.add(new Settings("show_achilt", row.getString("show_achilt")));
                                if( row.has("show_remove")) SList.add(new Settings("show_remove", row.getString("show_remove")));
                                if( row.has("rd"))  SList.add(new Settings("company_rd", row.getString("rd")));
                                if( row.has("sales_id"))  SList.add(new Settings("seller_shop_id", row.getString("sales_id")));
                                if( row.has("show_products_image"))  SList.add(new Settings("show_photos", row.getString("show_products_image")));
                                if( row.has("comment_options"))  SList.add(new Settings("comment_keys", row.getString("comment_options")));
                                if( row.has("leave_zahialga"))  SList.add(new Settings("leave_zahialga", row.getString("leave_zahialga")));
                                if( row.has("timeoutx"))  SList.add(new Settings("timeoutx", row.getString("timeoutx")));
                                if( row.has("print_box"))  SList.add(new Settings("print_box", row.getString("print_box")));
                                if( row.has("print_code"))  SList.add(new Settings("print_code", row.getString("print_code")));
                                if( row.has("hidebarcode"))  SList.add(new Settings("hidebarcode", row.getString("hidebarcode")));
                                // Balance and stock keys are stored under prefixed names:
                                // check_balance becomes pre_check_balance, and order_balance
                                // becomes order_check_balance.
                                if( row.has("check_balance"))  SList.add(new Settings("pre_check_balance", row.getString("check_balance")));
                                if( row.has("order_balance"))  SList.add(new Settings("order_check_balance", row.getString("order_balance")));
                                if( row.has("isafe_needed"))  SList.add(new Settings("isafe_app_needed", row.getString("isafe_needed")));
                                if( row.has("reff_temp"))  SList.add(new Settings("pre_temprature", row.getString("reff_temp")));
                                if( row.has("dds_zaalt"))  SList.add(new Settings("show_zaalt", row.getString("dds_zaalt")));
                                if( row.has("zaalt_text"))  SList.add(new Settings("zaalt_text", row.getString("zaalt_text")));
                                if( row.has("PayCode"))  SList.add(new Settings("PayCode", row.getString("PayCode")));
                                if( row.has("sell_box"))  SList.add(new Settings("sell_box", row.getString("sell_box")));
                                if( row.has("print_online"))  SList.add(new Settings("print_online", row.getString("print_online")));
                                if( row.has("gps_update"))  SList.add(new Settings("gps_update", row.getString("gps_update")));
                                if( row.has("edit_order"))  SList.add(new Settings("edit_order", row.getString("edit_order")));
                                if( row.has("show_discount"))  SList.add(new Settings("show_discount", row.getString("show_discount")));
                                if( row.has("show_discount2"))  SList.add(new Settings("show_discount2", row.getString("show_discount2")));


                                // Entries are split on "|" and id from name on ":x", so
                                // "3:xAlpha|7:xBeta" saves (3, Alpha) and (7, Beta). The table is
                                // emptied first so the list replaces it, and without the key it is
                                // left as is.
                                if( row.has("comlist"))
                                {
                                    db.truncateX("company");
                                    String comlist = row.getString("comlist");
                                    Log.d("comlist",comlist);
                                    String[] separated = comlist.split("\\|");
                                    for (String com_row : separated
                                         ) {
                                        Log.d("comlist","save company :"+com_row);
                                        // Only the first two pieces are used, so "5:xA:xB" saves
                                        // the name "A". An all-digit id too large for int makes
                                        // Integer.valueOf throw into the catch.
                                        String[] comName = com_row.split(":x");
                                        // An empty list or a malformed entry is skipped.
                                        if (comName.length < 2 || !comName[0].matches("\\d+")) continue;

                                        Company c = new Company(Integer.valueOf(comName[0]),comName[1]);
                                        db.saveCompany(c);
                                    }
                                }

                                // Same format as comlist; unlike comlist, a response without the
                                // key still empties the location table.
                                if( row.has("loclist"))
                                {
                                    db.truncateX("product_loc");
                                    String loclist = row.getString("loclist");
                                    Log.d("loclist",loclist);
                                    String[] separated = loclist.split("\\|");
                                    for (String loc_row : separated
                                    ) {
                                        Log.d("loclist","save loc :"+loc_row);
                                        String[] locName = loc_row.split(":x");
                                        if (locName.length < 2 || !locName[0].matches("\\d+")) continue;

                                        ProductLocation pl = new ProductLocation();;
                                        pl.set_id(Integer.valueOf(locName[0]));
                                        pl.set_name(locName[1]);
                                        db.addNewProdLoc(pl);
                                    }
                                }else {
                                    db.truncateX("product_loc");
                                }


                                // All collected settings are written in one call after both lists.
                                // display_name and comp are then required: without them getString
                                // throws after the settings are already saved, and the catch shows
                                // the unregistered state.
                                db.addOrUpdateSettingsMultiple(SList);
                                txt_registration.setText(row.getString("display_name"));
                                txt_registration.setTextColor(Color.BLACK);
                                txt_my_company.setText(row.getString("comp"));
                                txt_my_company.setTextColor(Color.BLACK);
                                edit_password.setEnabled(true);
                                btn_login.setEnabled(true);
                                Toast.makeText(my_context,getString(R.string.imei_registered_successful),Toast.LENGTH_SHORT).show();
                                // optString returns an empty string for a missing key, so the logo
                                // is reloaded only for a name longer than one character.
                                if(row.optString("company_logo").length()>1)updateLogo(row.getString("company_logo"));
                                // Registration success chains the survey request; its own
                                // callbacks re-enable login again.
                                getSudalgaa_fromServer();

                            }


                        } catch (Exception e) {
                            // Any parse failure shows the not-registered message and blanks the
                            // name and company; the button is enabled and then disabled, so it
                            // ends up disabled.
                            e.printStackTrace();
                            Toast.makeText(my_context,getString(R.string.not_imei_registered),Toast.LENGTH_SHORT).show();
                            btn_login.setEnabled(true);
                            db.addOrUpdateSettings("username","");
                            db.addOrUpdateSettings("company","");
                            btn_login.setEnabled(false);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    Log.d("volley Error", String.valueOf(error.toString()));
                        // A network failure re-enables login and closes the progress dialog so the
                        // user can retry.
                        btn_login.setEnabled(true);
                        stopPD();
                    }
                });

        queue.add(jsObjRequest);
    }
    /**
     * Posts with empty parameters and stores the whole response array, as text, under the
     * "sudalgaa" setting.
     */
    private void getSudalgaa_fromServer() {
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String,String> mRequestParams = new HashMap<String, String>();
        CustomRequest jsObjRequest = new CustomRequest
                (
                        Request.Method.POST,
                        "https://api.service.example/mercury.php/sudalgaa", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("response", response.toString());
                        db.addOrUpdateSettings("sudalgaa",response.toString());
                        btn_login.setEnabled(true);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("volley Error", String.valueOf(error.toString()));
                        stopPD();
                        btn_login.setEnabled(true);
                    }
                });

        queue.add(jsObjRequest);
    }
    /**
     * Formatting a sample number first checks that number formatting works under the current
     * locale; if it throws, the exception text is shown with a fixed hint and login stops.
     */
    public void actionLogin() {

        try {
            StaticLib.formatNumber(123456789.0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(my_context,"Алдаа : " + e.getMessage() + "\n Та хэлний тохиргоогоо шалгана уу! Хэрэв өөр байвал English(US) болгоно уу.",Toast.LENGTH_LONG).show();
            return;
        }

        String shf_company =  db.getSettingDef("company","");
        String shf_username = db.getSettingDef("username","");
        String shf_password = sharedPrefs.getString("password","0xdde");
        String inp_password = edit_password.getText().toString();
        // The field is cleared before any check, so a typed password never stays on screen,
        // whether the attempt succeeds or fails.
        edit_password.setText("");
        // Both company and user name must be set, which happens only after a successful
        // registration.
        if(shf_company.length()==0 || shf_username.length()==0) {
            Toast.makeText(my_context,R.string.config_not_ready,Toast.LENGTH_SHORT).show();
            return;}
        // Plain comparison with the stored password; a missing entry uses the default "0xdde". For
        // example, stored "abc" and typed "abc" opens the main screen.
        if (shf_password.equals(inp_password)) {
            showMainActivity();
        } else {
            Log.d("AUTH","failed");
            Toast.makeText(my_context,getString(R.string.login_wrong_password),Toast.LENGTH_SHORT).show();
        }
    }
    public void showMainActivity() {
        // This screen is not finished, so Back from the main screen returns here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    /**
     * Sends the card hex id and shows the first row's "msg". stopPD does nothing here when no
     * progress dialog is open.
     */
    private void search_fromServer(final String tag) {
        final String card_register_url = "https://api.service.example/mercury.php/card_register";
        Log.d("request url", card_register_url);
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String,String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("tag",tag);

        CustomRequest jsObjRequest = new CustomRequest
                (
                        Request.Method.POST,
                        "https://api.service.example/mercury.php/card_search", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        stopPD();
                        Log.d("add Data", response.toString());
                          try {
                            JSONObject row = response.getJSONObject(0);
                            // A missing "msg" key throws JSONException, which is only logged, so
                            // the user sees no message.
                            Toast.makeText(my_context,row.getString("msg"),Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("volley Error", String.valueOf(error.toString()));
                        stopPD();
                        Toast.makeText(my_context,R.string.aldaa_garlaa,Toast.LENGTH_SHORT).show();

                    }
                });

        queue.add(jsObjRequest);
    }


    public void openCamera(View view) {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);

    }

    /**
     * The language currently applied, used by the EN and MN handlers to skip a restart when it is
     * already selected.
     */
    private String window_lang = "";
    /**
     * Sets the default locale and the base resources' configuration. With update true, the choice
     * is saved and the screen restarts so every string is inflated again in the new language.
     */
    private void changeLangView(String lang,boolean update) {
        Locale locale = new Locale(lang);

        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        window_lang = lang;

        if(update) {
            SharedPreferences.Editor editor = getSharedPreferences("manager_preferences", MODE_PRIVATE).edit();
            editor.putString("lang_view", lang);
            editor.commit();
            finish();
            startActivity(getIntent());
        }
    }
    public void changeLangEN(View view)
    {
        if(window_lang.equals("")) return;
        // English is stored as the empty language code; the early return avoids a restart when it
        // is already active.
        changeLangView("",true);
    }
    public void changeLangMN(View view) {

        if(window_lang.equals("mn")) return;
        changeLangView("mn",true);
    }

    /**
     * Unlike EN and MN, there is no early return, so choosing the current language still restarts
     * the screen.
     */
    public void changeLangCN(View view) {
        changeLangView("ch",true);
    }

    public void changeLangRU(View view) {
        changeLangView("ru",true);
    }

    /**
     * Opens company selection; onResume reloads the asp id and labels on return.
     */
    public void changeDB(View view) {
        Intent intent = new Intent(my_context, CompanyActivity.class);
        startActivity(intent);
    }
    Tag mTagFromIntent = null;
    private MifareClassic mClassic = null;
    /**
     * Reads and rewrites sector 1 of a MIFARE Classic card after authenticating with key A from
     * StaticLib. A null tag, or a tag that is not MIFARE Classic, is skipped without a message.
     */
    private void createTag(Intent intent)
    {
        mTagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (mTagFromIntent != null) {
            // Retrieve the MIFARE Classic reference object
            mClassic = MifareClassic.get(mTagFromIntent);

            // Check if we actually retrieved the reference successfully
            if (mClassic != null) {
                try{
                    // Open a connection to the MIFARE Classic tag
                    mClassic.connect();

                    Log.d("nfc info","blocks :" + mClassic.getBlockCount() +" sectors 0 : " + mClassic.getBlockCountInSector(0));
                    boolean auth = false;
                    // sectorwrite check KeyA

                    auth = mClassic.authenticateSectorWithKeyA(1, StaticLib.myNFCardKey);
                    if(auth)
                    {
                        // sectorToBlock(1) gives the sector's first block, 4 on a 1K card. Blocks
                        // 5 and 6 hold a counter and a time as longs, and block 7 is the sector
                        // trailer holding the keys.
                        int bIndex = mClassic.sectorToBlock(1);

                        Long test = StaticLib.bytesToLong(mClassic.readBlock(bIndex+1));
                        Long time = StaticLib.bytesToLong(mClassic.readBlock(bIndex+2));
                        String t = StaticLib.longToStrDateTime(time);
                        // The counter is written back unchanged, the current time replaces the
                        // previous read time, and the key block from StaticLib is written to the
                        // trailer.
                        mClassic.writeBlock(bIndex+1,StaticLib.longToBytes(test));
                        mClassic.writeBlock(bIndex+2,StaticLib.longToBytes( System.currentTimeMillis()));
                        mClassic.writeBlock(bIndex+3, StaticLib.KeyBlock);
                        Toast.makeText(my_context,"auth success write 1 val : " + test + " last read:" + t,Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(my_context,"auth error sector 1",Toast.LENGTH_SHORT).show();
                    }

                } catch (IOException e) {
                    // There has been an error reading from the tag, show a Toast
                    e.printStackTrace();
                    // Any tag I/O failure, including losing the tag mid-read, ends here with a
                    // toast.
                    Toast.makeText(my_context,"error sector: 1",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Formats bytes as two-digit hex, each followed by a space. A new line starts every 8 bytes,
     * and a "Block n:" header every 16 bytes, the size of one MIFARE block. So 32 bytes give
     * headers Block 0 and Block 1, each followed by two lines of eight.
     */
    private StringBuilder convertHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        int m = 0;
        for (int i = 0; i < data.length; i++) {
            String s = Integer.toHexString(data[i] & 0xFF);

            // new line every 8 bytes, block header every 16 bytes
            if (i % 8 == 0) {
                if (i % 16 == 0 ) {
                    builder.append("\n\nBlock " + m++ + ":\n ");

                }
                else {
                    builder.append("\n ");
                }
            }
            // Single-digit values are zero-padded, so 0x05 prints as "05" and columns stay
            // aligned.
            if (s.length() == 1) {
                s = "0" + s;
                builder.append(s);
            }else {
                builder.append(s);
            }

            builder.append(" ");
        }
        return builder;
    }
}
