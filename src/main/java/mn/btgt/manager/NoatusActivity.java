/*
 * Shows the Noatus receipt records held in ManagerDB as an expandable list, with one group per
 * record and a single detail row under it. The user picks a day, downloads that day's records from
 * the server into the database, and prints any record on a network ESC/POS printer. onCreate reads
 * the printer, header, footer and logo settings, builds the shared EscPosPrinter and loads the
 * list. getNoatusList posts the chosen day, replaces the noatus table with the reply and reloads
 * the list. nList, header and child are rebuilt together, and a group's position is used as its
 * index into nList when printing, either on a long press of the detail row or on its print button.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BarcodeFormat;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Noatus;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoatusActivity extends Activity {
    /**
     * Day sent to the server as day1, in year-MM-dd form; onCreate sets it to today and the date
     * picker replaces it.
     */
    private String str_day1 = "";
    /**
     * Seed values for the date picker dialog; onCreate stores the zero-based Calendar month here.
     */
    private int year;
    private int month;
    private int day;
    ManagerDB db;
    SharedPreferences sharedPrefs;
    /**
     * Static, so it is shared by every instance of this screen, and onCreate replaces it each
     * time. Print methods add commands to it, send the result of prepare(), then clear it.
     */
    static EscPosPrinter my_print;
    Context myContext;
    private String company_rd = "";
    private String company = "";
    private String head = "";
    private String foot = "";
    private ProgressDialog pDialog;
    private ImageView myImage;
    private imageLoad2 imgLoad;
    private String myIMEI;
    private String myDevId;
    private String myPass;

    ExpandableListView ex_list;
    ExpandableListAdapter exAdapter;
    private Button btn_day1;
    List<String> header;
    /**
     * Maps each group title to its record; if a title repeats, only the last record put under it
     * is kept, so every group with that title shows that record.
     */
    HashMap<String, Noatus> child;
    /**
     * Records in list order. Group position N prints nList.get(N), which lines up because header
     * is filled from nList in the same order.
     */
    List<Noatus> nList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded before changeLangView, which reads lang_view from them.
        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);

        // The locale is applied before setContentView so that the inflated layout and string
        // lookups use the chosen language.
        changeLangView();

        setContentView(R.layout.activity_noatus);

        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);
        setTitle(getText(R.string.title_activity_noatus));
        String font = db.getSetting("printer_font");
        // printer_codepage and print_logo must hold integer text; Integer.valueOf throws on
        // anything else and onCreate fails.
        int codePage = Integer.valueOf(db.getSetting("printer_codepage"));
        int show_Logo = Integer.valueOf(db.getSetting("print_logo"));
        my_print = new EscPosPrinter(font, codePage, show_Logo);
        myContext = this.getApplicationContext();
        ex_list = (ExpandableListView) findViewById(R.id.report_list);
        head = db.getSetting("head");
        foot = db.getSetting("foot");

        myIMEI = sharedPrefs.getString("device_imei", "");
        myDevId = db.getSetting("device_android_id");
        myPass = sharedPrefs.getString("password", "");

        imgLoad = new imageLoad2();
        imgLoad.initVolley(NoatusActivity.this);
        String userlogo = db.getSettingDef("company_logo", "manager_icon.png");
        myImage = (ImageView) findViewById(R.id.myLogoPrint);

        // The logo loads into myImage, and printText later takes the bitmap to print from this
        // view.
        imgLoad.showImage("https://upload.example/upload/" + userlogo, myImage, 150);

        // The printer address and port are stored on StaticLib before any print; the defaults
        // apply when no preference has been saved.
        StaticLib.printer_ip = sharedPrefs.getString("printer_address", "203.0.113.111");
        StaticLib.printer_port = sharedPrefs.getInt("printer_port", 9100);

        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        String str_month = String.format("%02d", month + 1);
        String str_day = String.format("%02d", day);
        // The offset is zero, so the date stays today. For example, day 5 with Calendar month 2
        // ends str_day1 in "-03-05", because the month is shifted by one before padding.
        c.add(Calendar.DAY_OF_YEAR, 0);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        str_month = String.format("%02d", month + 1);
        str_day = String.format("%02d", day);
        str_day1 = year + "-" + str_month + "-" + str_day;
        btn_day1 = (Button) findViewById(R.id.btn_day1);
        btn_day1.setText(str_day1);
        btn_day1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 111 matches the case in onCreateDialog, which builds the picker from year, month
                // and day.
                showDialog(111);
            }
        });

        company_rd = db.getSetting("company_rd");
        company = sharedPrefs.getString("company", "Company Name");

        Log.d(" company_rd", "company_rd : " + company_rd);
        // Shows what the database already holds; nothing is fetched from the server until
        // getNoatusList runs.
        populateListSpinner();


        ex_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only detail rows react. A long press on a group header returns false, so the
                // event is not consumed.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

                    // The group position serves as the record index because each group has exactly
                    // one child.
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);

                    printText(groupPosition);

                    return true;
                }
                return false;
            }
        });

        Toast.makeText(myContext, "НӨАТУС падаан дээр удаан дарж хэвлэнэ.", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only id 111 yields a dialog; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 111:
                return new DatePickerDialog(this, pickerListener1, year, month, day);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener pickerListener1 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            year = selectedYear;
            // Calendar months arrive zero-based, so one is added before padding. For example,
            // selectedMonth 0 and day 7 make str_day1 end in "-01-07".
            month = selectedMonth + 1;
            String str_month = String.format("%02d", month);
            day = selectedDay;
            String str_day = String.format("%02d", day);
            str_day1 = year + "-" + str_month + "-" + str_day;
            btn_day1.setText(str_day1);

        }
    };

    //  DEFAUL Toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report, menu);
        return true;
    }

    // populate data for list spinner
    private void populateListSpinner() {
        // The old list is emptied before the database result replaces it. The adapter built below
        // receives fresh header and child collections.
        if (nList != null) nList.clear();
        nList = db.getNoatus();
        header = new ArrayList<String>();
        child = new HashMap<>();

        for (Noatus noat : nList) {
            header.add(noat.get_title());
            child.put(noat.get_title(), noat);

        }
        // A new adapter is set on each reload instead of notifying the old one of changes.
        exAdapter = new ExpandableListAdapter(this, header, child);
        ex_list.setAdapter(exAdapter);
    }


    public void getNoatusList(View view) {
        // Without a connection no request is sent and the progress dialog never opens.
        if (StaticLib.isConnectedToInternet(this.myContext)) {
            Log.d("INTERNET", "connected to internet");
            startPD();
            getNoatus_fromServer();
        } else
            Toast.makeText(this, R.string.not_internet, Toast.LENGTH_LONG).show();
    }

    private void startPD() {
        String Text = getString(R.string.get_loatus_list);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(Text);
        pDialog.setIndeterminate(false);
        // Not cancelable, so the dialog stays up until stopPD runs from the response or error
        // listener.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void stopPD() {
        // pDialog is set to null after dismissing, so a second call does nothing; any exception
        // from dismiss is ignored.
        if (pDialog != null)
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch (Exception e) {
            }
    }


    private void getNoatus_fromServer() {
        Log.d("get requist", "https://api.example/mercury.php/noatus_json");
        // A new Volley queue is made on every call. CustomRequest carries the device IMEI, Android
        // id and password along with the day1 parameter.
        RequestQueue queue = Volley.newRequestQueue(myContext);
        HashMap<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("day1", str_day1);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                "https://api.example/mercury.php/noatus_json",
                myIMEI, myDevId, myPass,
                mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        stopPD();
                        // The whole table is cleared before parsing, so an empty reply also leaves
                        // the local list empty.
                        db.clear_table("noatus");

                        List<Noatus> dbNList = new ArrayList<>();
                        Log.d("data_post", response.toString());

                        for (int i = 0; i < response.length(); i++) {
                            Log.d("REPOT1", String.valueOf(response.length()));
                            // Each row is parsed on its own. A row missing any field, or whose
                            // total or qty is not a number, throws JSONException, is logged and
                            // skipped, and the remaining rows still load.
                            try {

                                JSONObject row = response.getJSONObject(i);
                                Noatus noat = new Noatus(row.getString("rd"),
                                        row.getString("code"),
                                        row.getString("value"),
                                        row.getString("title"),
                                        row.getString("loto"),
                                        row.getString("qrdata"),
                                        row.getString("ddtd"),
                                        row.getDouble("total"),
                                        row.getDouble("qty"));

                                noat.set_padaan_head(row.getString("phead"));
                                noat.set_padaan_rows(row.getString("prows"));
                                noat.set_padaan_foot(row.getString("pfoot"));

                                dbNList.add(noat);
                                Log.d("QRDATA ", noat.get_qrdata());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // The saved records are read back through populateListSpinner, so the list
                        // shows what the database now holds.
                        db.addNoatusMultiple(dbNList);
                        populateListSpinner();
                        // The check uses the raw reply length, so a reply whose rows all fail to
                        // parse leaves an empty list without this toast.
                        if (response.length() == 0)
                            Toast.makeText(myContext, "НӨАТ падаан байхгүй байна!", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog is closed; the table and the list keep their previous
                // contents.
                Log.d("volley Error", error.toString());
                stopPD();
            }
        });
        queue.add(jsObjRequest);


    }

    /**
     * Prints a record's ddtd as text and as a CODE_128 code through mini_qrcode, then sends and
     * clears everything in one batch. index must be a valid nList position.
     */
    public void printTextBAR(Integer index) {

        Log.d("printer", "index : " + index);

        my_print.text(nList.get(index).get_ddtd());
        my_print.mini_qrcode(nList.get(index).get_ddtd(), BarcodeFormat.CODE_128);
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();
    }

    /**
     * Prints record index as four batches sent one after another: the logo; the company header
     * with the record's head, rows and foot; the QR code with the loto line; and the closing lines
     * with a cut. Each batch is prepared, sent through StaticLib.sendData and then cleared before
     * the next is built.
     */
    public void printText(Integer index) {

        Log.d("printer", "index : " + index);
        //GLOBAL print header  **********************************************
        Bitmap largeIcon = ((BitmapDrawable) myImage.getDrawable()).getBitmap();
        // The logo batch is skipped when the bitmap is null.
        if (largeIcon != null) {

            my_print.set_align("CENTER");
            my_print.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
            StaticLib.sendData(my_print.prepare());
            my_print.clearData();
        }
        my_print.set_charType("B");
        my_print.text(company);
        // The registration line prints only when company_rd is longer than two characters; head
        // and foot print only when they are not empty.
        if (company_rd.length() > 2)
            my_print.text("РД : " + company_rd);
        my_print.set_charType("NORMAL");
        if (head.length() > 0)
            my_print.text(head);

        my_print.set_align("LEFT");
        my_print.text(nList.get(index).get_padaan_head());
        my_print.text(nList.get(index).get_padaan_rows());
        my_print.set_align("RIGHT");
        my_print.text(nList.get(index).get_padaan_foot());
        my_print.set_align("CENTER");
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();

        my_print.set_align("CENTER");
        my_print.qrcode(nList.get(index).get_qrdata(), 300, 300);
        // The loto line prints in bold only when loto is present and longer than three characters.
        if (nList.get(index).get_loto() != null && nList.get(index).get_loto().length() > 3) {
            my_print.set_charType("B");
            my_print.text("ЛОТО : " + nList.get(index).get_loto());
        }
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();

        my_print.set_align("CENTER");
        my_print.text("ддтд : " + nList.get(index).get_ddtd());
        my_print.text("");
        my_print.text(getString(R.string.pad_foot_huleen_awsan));
        my_print.text("");
        my_print.text(getString(R.string.pad_foot_huleelgen_ogson));
        my_print.text("");
        if (foot.length() > 0) {
            my_print.text(foot);
            my_print.text("");
        }
        // Blank lines feed paper before the cut.
        my_print.text("");
        my_print.text("");
        my_print.text("");
        my_print.cut();
        //add to print this
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();

    }

    /**
     * Returns the MD5 digest of s as lowercase hex. BigInteger drops leading zero digits, so a
     * digest that starts with zero bits gives fewer than 32 characters.
     */
    public static String MD5_Hash(String s) {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(s.getBytes(), 0, s.length());
        String hash = new BigInteger(1, m.digest()).toString(16);
        return hash;
    }


    /***
     * Adapter showing one receipt per group, keyed by its title
     ***/
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> header;
        private HashMap<String, Noatus> child;

        public ExpandableListAdapter(Activity context, List<String> header, HashMap<String, Noatus> child) {
            this.context = context;
            this.header = header;
            this.child = child;
        }


        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is ignored; each group's only child is the record stored under the
            // group's title.
            return child.get(header.get(groupPosition));
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are plain positions, and hasStableIds reports that they are not stable.
            return childPosition;
        }

        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Noatus row = (Noatus) getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A row is inflated only when there is no view to reuse; reused views are refilled
                // below.
                convertView = infalInflater.inflate(R.layout.row_item_history, null);
            }

            TextView history_content = (TextView) convertView.findViewById(R.id.history_content);
            // The stored head, rows and foot are joined with no separator.
            history_content.setText(row.get_padaan_head() + row.get_padaan_rows() + row.get_padaan_foot());


            ImageButton printBtn = (ImageButton) convertView.findViewById(R.id.print_history);

            // The listener is set on every bind, so a reused row prints its current group and not
            // the one it was first built for.
            printBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    printText(groupPosition);

                }
            });


            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            // Every group has exactly one child.
            return 1;
        }

        public Object getGroup(int groupPosition) {
            return header.get(groupPosition);
        }

        public int getGroupCount() {
            return header.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The header view is inflated only when there is none to reuse; its title is reset
                // on every call.
                convertView = infalInflater.inflate(R.layout.row_item_header, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.item_header);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


    //close this screen
    public void goBack(View view) {
        finish();
    }

    private void changeLangView() {
        // lang_view defaults to "mn". Locale.setDefault changes the process default, and
        // updateConfiguration sets the locale for resources loaded afterwards.
        String lang = sharedPrefs.getString("lang_view", "mn");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }


}
