/*
 * Shows one shop's stored history entries as an expandable list with a single entry under each
 * group, refreshes them from the server on request, and prints an entry on a network receipt
 * printer. onCreate reads the device credentials and shop id, points StaticLib's shared printer
 * fields at the saved address, builds the list and then loads the shop record. getItems shows a
 * progress dialog and posts the shop id; the reply replaces the shop's stored history and the list
 * is rebuilt from the database. A print tap in a child row calls printHistory, which needs
 * currentShop and the logo view's bitmap.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.History;
import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanActivity extends Activity {
    /**
     * Loaded at the end of onCreate; printHistory reads its name and phone for the contact line.
     */
    private Shop currentShop;
    /**
     * Stays 0 when the intent carries no shop_id extra or an empty one.
     */
    int shop_id;
    String shop_name;
    /**
     * The first three are sent with every server request; the last two are printed in the receipt
     * header.
     */
    private String myIMEI, myDevId, myPass, pad_username, pad_company;
    Context myContext;
    ManagerDB db;
    ExpandableListView ex_list;
    ExpandableListAdapter exAdapter;
    List<String> header;
    /**
     * One History per header string; the adapter finds a child by looking up its group's header,
     * so both collections must be rebuilt together.
     */
    HashMap<String, History> child;
    private imageLoad2 imgLoad;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_loan);
        // The application context is kept for the toast in the adapter's print listener and for
        // the image loader.
        myContext = getApplicationContext();
        ex_list = (ExpandableListView) findViewById(R.id.history_list);

        SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);
        myIMEI = sharedPrefs.getString("device_imei", "");
        myDevId = db.getSetting("device_android_id");
        myPass = sharedPrefs.getString("password", "");
        String shop_id_str = getIntent().getStringExtra("shop_id");
        // A non-numeric extra makes Integer.valueOf throw NumberFormatException here.
        if (shop_id_str != null && !shop_id_str.isEmpty()) shop_id = Integer.valueOf(shop_id_str);
        pad_username = db.getSettingDef("username", "---");
        pad_company = db.getSettingDef("company", "Company Name");
        imgLoad = new imageLoad2();
        imgLoad.initVolley(myContext);
        String userlogo = db.getSettingDef("company_logo", "manager_icon.png");
        // The logo view filled here is also the bitmap source for printed receipts, so
        // printHistory prints whatever image has loaded into it.
        updateLogo(userlogo);
        // Address and port go into static StaticLib fields that checkprinter and sendData use; the
        // second arguments are only defaults for missing preferences.
        StaticLib.printer_ip = sharedPrefs.getString("printer_address", "203.0.113.111");
        StaticLib.printer_port = sharedPrefs.getInt("printer_port", 9100);
        // The list is built before currentShop is loaded; populateListSpinner does not use it.
        populateListSpinner();
        currentShop = db.getShopById(shop_id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);
        return true;
    }

    /**
     * Rebuilds header and child from the database. Each header is "day : type"; a second history
     * with the same day and type gets its group number appended, so each keeps its own key.
     */
    private void populateListSpinner() {

        // Reads only the local database; server data gets here only after getHistory_fromServer
        // has stored it.
        List<History> histories = db.getHistoryByShop(shop_id);
        header = new ArrayList<>();
        child = new HashMap<>();
        header.clear();
        child.clear();

        for (History hist : histories) {
            String head = hist.get_day() + " : " + hist.get_type();
            // Example: two histories with day D1 and type T; the first gets "D1 : T", and for the
            // second header.size() is 1, so it becomes "D1 : T (2)".
            if (child.containsKey(head)) head += " (" + (header.size() + 1) + ")";
            header.add(head);
            child.put(head, hist);
        }
        // A new adapter is made on each rebuild rather than notifying the old one of changes.
        exAdapter = new ExpandableListAdapter(this, header, child);
        ex_list.setAdapter(exAdapter);

    }

    /**
     * Every group holds exactly one child, the History stored under that group's header string.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> header; // header titles
        // child data keyed by header title
        private HashMap<String, History> child;

        public ExpandableListAdapter(Activity context, List<String> listDataHeader, HashMap<String, History> listChildData) {
            this.context = context;
            this.header = listDataHeader;
            this.child = listChildData;
        }

        @Override
        public History getChild(int groupPosition, int childPosititon) {
            // childPosition is ignored, which matches getChildrenCount returning 1.
            return this.child.get(this.header.get(groupPosition));
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // All children report id 0, which is allowed because hasStableIds returns false.
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final History history = getChild(groupPosition, childPosition);
            // Inflation happens only for new rows; recycled rows are rebound below.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_history, null);
            }

            TextView historyText = (TextView) convertView.findViewById(R.id.history_content);
            historyText.setText(history.get_content());

            ImageButton printButton = (ImageButton) convertView.findViewById(R.id.print_history);
            // The listener is set again on every bind, so a recycled row prints the entry of the
            // group it now shows.
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // checkprinter works on the printer address and port placed in StaticLib by
                    // onCreate.
                    if (StaticLib.checkprinter()) {
                        // The entry is looked up again at tap time from the current header and
                        // child collections.
                        printHistory(getChild(groupPosition, childPosition));
                    } else
                        Toast.makeText(myContext, R.string.printer_not_conected, Toast.LENGTH_SHORT).show();
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.header.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.header.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are just positions, so they shift when the list is rebuilt.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            String headerTitle = (String) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_header, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.item_header);
            lblListHeader.setText(headerTitle);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * The stored logo file name is appended to the upload base URL and the resulting image is
     * loaded into the logo view.
     */
    public void updateLogo(String Logo) {
        ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
        String mypath = "https://upload1.tracker.example/upload/" + Logo;
        imgLoad.showImage(mypath, myImage, 150);
    }

    /**
     * Builds a receipt with the logo, company, worker, shop contact, entry text and print time,
     * then a cut, and sends it in up to two separate transmissions.
     */
    public void printHistory(History hist) {
        ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
        String font = db.getSetting("printer_font");
        // The printer_codepage and print_logo settings must hold integer text, or Integer.valueOf
        // throws here.
        int codePage = Integer.valueOf(db.getSetting("printer_codepage"));
        int show_Logo = Integer.valueOf(db.getSetting("print_logo"));
        EscPosPrinter bill = new EscPosPrinter(font, codePage, show_Logo);
        String row;
        // Precondition: the logo view's drawable must be a BitmapDrawable for this cast; the null
        // check below covers only the bitmap inside it.
        Bitmap largeIcon = ((BitmapDrawable) myImage.getDrawable()).getBitmap();
        bill.set_align("CENTER");
        if (largeIcon != null) {
            bill.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
            // The logo is sent and the buffer cleared on its own, so the text below goes out in a
            // second send.
            StaticLib.sendData(bill.prepare());
            bill.clearData();
        }
        bill.set_charType("B");
        bill.text(pad_company);

        bill.set_align("LEFT");
        row = getString(R.string.pad_worker_lbl) + pad_username;
        bill.text(row);
        // The phone is appended after a space only when it is non-empty; get_phone must return a
        // non-null string here.
        if (currentShop.get_phone().isEmpty())
            row = getString(R.string.pad_contact_lbl) + currentShop.get_name();
        else
            row = getString(R.string.pad_contact_lbl) + currentShop.get_name() + " " + currentShop.get_phone();
        bill.text(row);
        bill.set_charType("NORMAL");
        // Empty text lines add spacing around the entry.
        bill.text("");
        bill.text(hist.get_content());
        bill.text("");
        bill.set_align("CENTER");
        bill.text(" - - - - - - - ");
        // The printed time is the moment of printing, not the entry's day.
        bill.text("\u0425\u044D\u0432\u043B\u044D\u0441\u044D\u043D : " + StaticLib.longToStrDateTime(System.currentTimeMillis()));
        bill.text("");
        // Two blank lines feed paper before the cut so the text clears the cutter.
        bill.text(""); // for cut
        bill.cut();
        StaticLib.sendData(bill.prepare());
        bill.clearData();
    }

    /**
     * An empty text falls back to a string resource; the dialog cannot be cancelled, so it stays
     * until stopPD runs.
     */
    private void startPD(String Text) {
        if (Text.equals(""))
            Text = getString(R.string.getpassword);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(Text);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void stopPD() {
        // The null check and the reset allow stopPD to be called more than once; any exception
        // from dismiss is ignored.
        if (pDialog != null) {
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts the shop id with the device credentials and, on success, replaces the shop's local
     * history with the reply; a new request queue is made on each call.
     */
    private void getHistory_fromServer() {

        String _url = "https://api.tracker.example/mercury.php/history";
        Log.d("get requist", _url);
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("shop_id", String.valueOf(shop_id));
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, _url, myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The dialog is closed at the start of both the success and the error
                        // path.
                        stopPD();
                        // The shop's local history is deleted before inserting, even when the
                        // reply is empty, and the list is rebuilt from what is stored.
                        db.deleteShopHistory(shop_id);
                        Log.d("data", response.toString());
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject row = response.getJSONObject(i);
                                // A row missing day, type or text throws JSONException and is
                                // skipped, while the other rows are still stored.
                                History new_item = new History(shop_id, row.getString("day"), row.getString("type"), row.getString("text"));

                                db.addHistory(new_item);
                            } catch (JSONException e) {
                            }
                        }
                        // The list is rebuilt from the database, not straight from the reply.
                        populateListSpinner();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                // On error the local history and the list stay as they were.
                stopPD();
            }
        });
        queue.add(jsObjRequest);

    }

    /**
     * Click handler: when offline it shows a toast and sends no request.
     */
    public void getItems(View view) {
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("INTERNET", "connected to internet");
            startPD("");
            getHistory_fromServer();
        } else
            Toast.makeText(this, R.string.not_internet, Toast.LENGTH_LONG).show();
    }

    public void goBack(View view) {
        // Closing the activity returns to the previous screen.
        finish();
    }

}
