/*
 * Lists the reports stored in the local database, one expandable group per report. Any report can
 * be printed as a receipt, and reports for a chosen date range can be downloaded from a server.
 * onCreate opens the database, loads the printer and device settings and sets both date buttons to
 * today, then builds the list. The two date pickers set str_day1 and str_day2, which
 * getReport_fromServer posts. A successful download replaces the stored server reports and
 * rebuilds the list. setClearLog deletes the other kind of stored report after the user confirms.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Report;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends Activity {


    ExpandableListView ex_list;
    /**
     * Static, so all instances share one printer object. onCreate replaces it with one built from
     * the current database settings, and print clears it before and after each job.
     */
    static EscPosPrinter my_print;
    Button btn_day1, btn_day2;
    ManagerDB db;
    /**
     * A new adapter is created on every populateListSpinner call, over fresh header and child
     * collections.
     */
    ExpandableListAdapter exAdapter;

    /**
     * Group titles in display order. Each title is also the key into child, so titles have to be
     * unique.
     */
    List<String> header;
    /**
     * Maps each group title to a list holding just that group's one Report.
     */
    HashMap<String, List<Report>> child;

    // save my vars
    private SharedPreferences sharedPrefs;
    private ProgressDialog pDialog;
    Context myContext;
    /**
     * Credentials read once in onCreate and handed to CustomRequest with every server request.
     */
    private String myIMEI;
    private String myPass;
    private String myDevId;


    // day1 day2
    String str_day1 = "";
    /**
     * yyyy-MM-dd strings posted as day1 and day2. Both start as today's date.
     */
    String str_day2 = "";
    /**
     * Starting values for the range-start date picker. pickerListener1 overwrites them.
     */
    private int year; private int month; private int day;
    private int year2; private int month2; private int day2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_report);
        setTitle(getText(R.string.title_activity_report));

        myContext = getApplicationContext();

        ex_list = (ExpandableListView)findViewById(R.id.report_list);

        // DAYS
        btn_day1 = (Button) findViewById(R.id.btn_day1);
        btn_day2 = (Button) findViewById(R.id.btn_day2);

        // get date
        Calendar c = Calendar.getInstance();
        year2 = c.get(Calendar.YEAR);
        month2 = c.get(Calendar.MONTH);
        day2 = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so one is added before zero-padding. For example, month2 3
        // and day2 7 give "04" and "07".
        String str_month = String.format("%02d", (month2 + 1));
        String str_day = String.format("%02d", day2);
        str_day2 = year2 + "-" + str_month + "-" + str_day;
        btn_day2.setText(str_day2);


        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // Both ends of the range start on the same day, so an unchanged range asks for that single
        // day.
        str_day1 = str_day2;
        btn_day1.setText(str_day1);

        // save
        sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        // Printer address and port are kept in static StaticLib fields. The port defaults to 9100
        // when it is unset.
        StaticLib.printer_ip = sharedPrefs.getString("printer_address", "");
        StaticLib.printer_port = sharedPrefs.getInt("printer_port", 9100);
        // The database is opened for the stored asp_id, or "0" when none is saved.
        db = new ManagerDB(this, asp);

        String font = db.getSetting("printer_font");
        // Both settings must hold decimal integers, otherwise Integer.valueOf throws
        // NumberFormatException and onCreate fails.
        int codePage = Integer.valueOf(db.getSetting("printer_codepage"));
        int show_Logo = Integer.valueOf(db.getSetting("print_logo"));

        my_print = new EscPosPrinter(font, codePage, show_Logo);


        btn_day1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids 111 and 222 select the dialog in onCreateDialog. With managed dialogs, the
                // Activity builds each dialog on its first showDialog call and reuses it
                // afterwards.
                showDialog(111);
            }
        });
        btn_day2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(222);
            }
        });

        // save my stuff
        myIMEI = sharedPrefs.getString("device_imei", "");
        myPass = sharedPrefs.getString("password", "");
        myDevId = db.getSetting("device_android_id");

        // Needs db and ex_list, both assigned above.
        populateListSpinner();

    }



    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 111:
                return new DatePickerDialog(this,
                        pickerListener1, year, month, day);
            case 222:
                return new DatePickerDialog(this,
                        pickerListener2, year2, month2, day2);
            default:
                return null;
        }
    }
    private DatePickerDialog.OnDateSetListener pickerListener1 = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            year = selectedYear;
            // The month is stored 1-based so it pads straight into the label. For example,
            // selectedMonth 0 becomes "01".
            month = selectedMonth + 1;
            day = selectedDay;

            String str_month = String.format("%02d", month);
            String str_day = String.format("%02d", day);

            // Only the label and str_day1 change. Nothing is downloaded until getItems runs.
            str_day1 = year + "-" + str_month + "-" + str_day;
            btn_day1.setText(str_day1);


        }
    };
    private DatePickerDialog.OnDateSetListener pickerListener2 = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

            year2 = selectedYear;
            month2 = selectedMonth + 1;
            day2 = selectedDay;

            String str_month = String.format("%02d",  month2);
            String str_day = String.format("%02d", day2);

            // Same as pickerListener1, but for the end of the range sent as day2.
            str_day2 = year2 + "-" + str_month + "-" + str_day;
            btn_day2.setText(str_day2);



        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report, menu);
        return true;
    }

    // Our ExpandableListAdapter
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * The adapter keeps the collections it is given, not copies. That is why
         * populateListSpinner builds a new adapter after replacing them.
         */
        private Context context;
        private List<String> header;
        private HashMap<String, List<Report>> child;

        public ExpandableListAdapter(Activity context, List<String> header,
                                     HashMap<String, List<Report>> child) {
            this.context = context;
            this.header = header;
            this.child = child;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // populateListSpinner always adds a title to header and child together, so this lookup
            // finds a list for every group.
            return child.get(header.get(groupPosition)).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are plain positions, which matches hasStableIds returning false.
            return childPosition;
        }

        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // Final so the click listener below can capture it.
            final Report report = (Report) getChild(groupPosition, childPosition);
            // A recycled row is reused as it is; only a null convertView inflates a new row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_item_history, null);
            }

            TextView history_content = (TextView) convertView.findViewById(R.id.history_content);

            ImageButton printBtn = (ImageButton) convertView.findViewById(R.id.print_history);

            // The listener is replaced on every bind, so a recycled row prints the report it now
            // shows, not the one it first showed.
            printBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String headerTitle = (String) getGroup(groupPosition);
                    // The group title becomes the receipt heading, for example "2. <type> :<day>"
                    // for a local report.
                    print(headerTitle, report.get_content());

                }
            });
            history_content.setText(report.get_content());


            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return child.get(header.get(groupPosition)).size();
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

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_item_header, null);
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

    /**
     * Rebuilds the whole list from every stored report, giving each report its own group with
     * itself as the only child. Reports whose get_server() is 0 are numbered in list order. Other
     * reports are titled with a fixed label followed by their type.
     */
    private void populateListSpinner() {

        List<Report> reports = db.getReportLog();
        header = new ArrayList<String>();
        child = new HashMap<String, List<Report>>();
        // Counts only reports with flag 0, so server reports in between do not skip numbers.
        int i = 0;
        for (Report r : reports) {
            Log.d("report log", r.get_content());
            String head;
            if (r.get_server() == 0) {
                i ++;
                head = i + ". " +r.get_type_string() + " :" +  r.get_day();
            } else {
                head = "Тайлан : "  + r.get_type();
            }
            // A header already taken (two server reports of one type) gets its group number, so
            // each report keeps its own key.
            if (child.containsKey(head)) head += " (" + (header.size() + 1) + ")";

            // For example, with two groups already listed, a repeated title becomes "<title> (3)",
            // the position this group is shown at.
            header.add(head);
            List<Report> l = new ArrayList<Report>();
            l.add(r);
            child.put(head, l);
        }

        // create all adapter
        exAdapter = new ExpandableListAdapter(this, header, child);
        ex_list.setAdapter(exAdapter);

    }

    /**
     * Starts a download only when a connection is present. Otherwise it just shows a message and
     * leaves the list as it is.
     */
    public void getItems(View view) {
        // check internet On?
        if (StaticLib.isConnectedToInternet(myContext)) {
            Log.d("INTERNET", "connected to internet");

            // show loader
            startPD();

            // get reports from server
            getReport_fromServer();
        } else {
            Toast.makeText(this, R.string.not_internet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one receipt. It prints the company name and worker line bold and centred, then
     * left-aligned text: an optional header, the title and the report text between dashed rules,
     * and an optional footer. Two blank lines and a cut follow, and the result of prepare() goes
     * to StaticLib.sendData. The header and footer print only when longer than 3 characters, so
     * empty or very short settings are skipped.
     */
    private void print(String title, String txt) {

        // Printer Object
        String pad_head = db.getSetting("head");
        String pad_foot = db.getSetting("foot");
        // If no company is set, the receipt shows "Company Name".
        String pad_company = db.getSettingDef("company", "Company Name");
        String pad_username = db.getSetting("username");

        // Empties the shared printer buffer before this job starts.
        my_print.clearData();
        my_print.set_charType("B");
        my_print.set_align("CENTER");
        my_print.text("" + pad_company);
        my_print.text(getString(R.string.pad_worker_lbl) + pad_username);

        my_print.set_align("LEFT");
        my_print.set_charType("NORMAL");

        if (pad_head!=null && pad_head.length() >3) my_print.text(pad_head);
        my_print.text(title);
        my_print.text(" - - - - - - - - - - - - -");
        my_print.text(txt);
        my_print.text(" - - - - - - - - - - - - -");
        if (pad_foot!=null && pad_foot.length() >3) my_print.text(pad_foot);
        my_print.set_align("CENTER");
        my_print.text("");
        my_print.text("");
        my_print.cut();

        StaticLib.sendData(my_print.prepare());
        // Emptied again so the next job starts clean.
        my_print.clearData();
    }


    // Get Report from Server
    private void startPD() {
        String Text = getString(R.string.get_report_server);
        // Not cancelable, so the user cannot close it. Only stopPD removes it, on success or on
        // error.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(Text);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void stopPD() {
        if (pDialog != null) {
            // pDialog is set to null only when dismiss succeeds. Any exception from dismiss is
            // swallowed.
            try{
                pDialog.dismiss();
                pDialog = null;
            }catch(Exception e)
            {}

        }
    }

    private void getReport_fromServer() {
        // request from server
        final String url = "https://api.reports.example/mercury.php/report";

        Log.d("get requist", url);
        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this);

        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        // The date range goes as day1 and day2 in yyyy-MM-dd form. The IMEI, device id and
        // password are passed to CustomRequest with these parameters.
        mRequestParams.put("day1", str_day1);
        mRequestParams.put("day2", str_day2);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url,
                myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // disable loader
                        stopPD();

                        List<Report> RList = new ArrayList<Report>();

                        // clear table
                        db.clearServerReport(1);
                        Log.d("data_post", response.toString());
                        //parse json
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject row = response.getJSONObject(i);
                                // Each row needs id, day, type and text. A row missing one throws
                                // JSONException and is skipped silently; the other rows are kept.
                                Report new_item = new Report(row.getInt("id"), 1, row.getString("day"), row.getString("type"), row.getString("text"));
                                RList.add(new_item);

                            } catch (JSONException e) {

                            }
                        }
                        // got some data
                        if (response.length() > 0) {
                            // add to database
                            db.addOrUpdateReports(RList);
                            // refresh
                            populateListSpinner();
                            Toast.makeText(myContext, getString(R.string.report_downloaded), Toast.LENGTH_SHORT).show();
                        } else {
                            // the stored server reports were cleared above
                            populateListSpinner();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error nothing is cleared, so previously stored reports stay listed. The
                // progress dialog is closed last.
                Log.d("volley Error", error.toString());
                Log.d("volley Error", String.valueOf(error.getMessage()));
                Toast.makeText(myContext, "Net error : " + error.toString(), Toast.LENGTH_LONG).show();
                stopPD();
            }
        });
        queue.add(jsObjRequest);
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Asks for confirmation first. On yes it calls clearServerReport with 0, the value
     * get_server() returns for the reports populateListSpinner numbers, and rebuilds the list. On
     * no nothing changes.
     */
    public void setClearLog(View view) {


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        db.clearServerReport(0);
                        populateListSpinner();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.clear_log_alert)).setPositiveButton(R.string.send_yes, dialogClickListener)
                .setNegativeButton(R.string.send_no, dialogClickListener).show();
    }
}
