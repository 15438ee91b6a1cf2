/*
 * Shows one shop from a per-company local database and lets the user edit its name, coordinates,
 * photos and a form of survey fields that is built at runtime from a JSON setting. onCreate builds
 * the form with createSudalgaa and then fills it with populateShop from the shop's long string of
 * "key:value" entries joined by '^'. saveShop walks the same widget maps back into that string and
 * writes the shop to the database. The widget maps, with listViewArrays holding the option labels,
 * are the state shared by building, filling and saving. Coordinates come from a stored recent fix
 * or from a map popup, and Volley requests look up a company name or restore the shop from the
 * server.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.database.myPhoto;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.CustomRequestObject;
import mn.btgt.manager.library.HorizontalImageScroll;
import mn.btgt.manager.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that renewGPS can pass the activity itself to getMapAsync,
 * which brings the map back into onMapReady.
 */
public class InfoActivity extends Activity implements OnMapReadyCallback {
    /**
     * Opened in onCreate for the company id stored under "asp_id". All shop, setting and photo
     * reads and writes in this activity go through it.
     */
    ManagerDB db;
    /**
     * The shop being edited. It is loaded in onCreate before the form is built, because
     * createSudalgaa already logs its name and id.
     */
    Shop shop;
    String name_label = "";
    /**
     * Text fields keyed by the survey field key. Fields inside a table block use keys of the form
     * "tableKey.fieldKey.blockIndex".
     */
    Map<String, EditText> editBoxes;
    /**
     * Radio groups keyed like editBoxes. The option labels for each group are in listViewArrays
     * under the same key, and child k of the group shows label k.
     */
    Map<String, RadioGroup> radioBoxes;
    /**
     * Option labels for radio groups and checkbox lists, stored under the widget's key. A label's
     * array index equals the child index or list position, and populateShop and saveShop both rely
     * on this.
     */
    Map<String, String[]> listViewArrays;
    Map<String, Spinner> spinners;
    Map<String, ListView> listViews;
    /**
     * For each table key, the number of blocks created so far. createTable uses it as the next
     * block index, and saveShop stores it as "tableKey:count".
     */
    Map<String, Integer> table_numbers;
    /**
     * Field definitions of each table, kept so that populateShop can create blocks without the
     * original JSON row.
     */
    Map<String, JSONArray> table_jsons;
    /**
     * The container of each table's blocks. The "+" button and populateShop both append blocks
     * here.
     */
    Map<String, LinearLayout> table_layouts;
    /**
     * The "VALUE" extra that a "mn.btgt.manager.MAIN" broadcast must carry to re-enable the renew
     * GPS button.
     */
    private static final int READY = 10001;
    ProgressDialog pDialog;
    Context myContext;
    private SharedPreferences sharedPrefs;
    private BroadcastReceiver mReceiver;
    private Marker centerMarker;
    public GoogleMap map;
    private View popUpViewGps;
    TextView popup_coordinates;
    EditText edit_shop_name;
    TextView info_shop_lat;
    TextView info_shop_long;
    /**
     * Working coordinates. They start from the shop in populateShop, are replaced by set_newGPS or
     * the popup's Done button, and are written to the shop only in saveShop.
     */
    double myLat = 0;
    double myLng = 0;
    LinearLayout sudalgaaLayout;
    HorizontalImageScroll myGallery;
    /**
     * Static and assigned in onCreate, so it holds this value after any instance has been created.
     */
    static String shop_dir;
    ImageView image_shop;
    private String myIMEI;
    private String myDevId;
    private String myPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_info);
        // The private "manager_preferences" file supplies the company id, device credentials and
        // the last location fix used below.
        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        myContext = getApplicationContext();
        // инициализируем БД тухайн компани
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);

        Intent i = getIntent();
        int shop_id = 0;
        String shop_id_str = i.getStringExtra("shop_id");
        // Without a non-empty "shop_id" extra the id stays 0 and getShopById is asked for shop 0.
        // A non-numeric string makes Integer.valueOf throw.
        if (shop_id_str != null && !shop_id_str.isEmpty()) shop_id = Integer.valueOf(shop_id_str);
        myIMEI = sharedPrefs.getString("device_imei", "");
        myDevId = db.getSetting("device_android_id");
        // IMEI, device id and password are the credentials that getShopData_fromServer passes to
        // CustomRequest.
        myPass = sharedPrefs.getString("password", "");

        sudalgaaLayout = (LinearLayout) findViewById(R.id.sudalgaaLayout);
        myGallery = (HorizontalImageScroll) findViewById(R.id.shopPhotos);
        // Sets the size used by the photo gallery for its items.
        myGallery.setSize(250);
        editBoxes = new HashMap<>();
        radioBoxes = new HashMap<>();
        spinners = new HashMap<>();
        table_layouts = new HashMap<>();
        table_numbers = new HashMap<>();
        table_jsons = new HashMap<>();
        listViews = new HashMap<>();
        listViewArrays = new LinkedHashMap<>();

        edit_shop_name = (EditText) findViewById(R.id.edit_shop_name);
        info_shop_lat = (TextView) findViewById(R.id.info_shop_lat);
        info_shop_long = (TextView) findViewById(R.id.info_shop_long);
        TextView lbl_name_label = (TextView) findViewById(R.id.contact_name_label);
        // Loaded before createSudalgaa runs, since that method reads shop for its log lines.
        shop = db.getShopById(shop_id);
        String str_sudalgaa = db.getSetting("sudalgaa");
        name_label = db.getSetting("add_contact_label");
        lbl_name_label.setText(name_label);
        // An empty "sudalgaa" setting builds no form. Invalid JSON is only logged, the form stays
        // empty and populateShop still fills the fixed fields.
        if (str_sudalgaa.length() > 0) {
            try {
                JSONArray sud = new JSONArray(str_sudalgaa);
                createSudalgaa(sud);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must run after createSudalgaa. populateShop writes only into widgets already in the maps
        // and skips entries whose key has no widget.
        populateShop();
        shop_dir = "BTGTManager/shops";
        image_shop = (ImageView) findViewById(R.id.image_shop);
        // The map popup is inflated once here. Every renewGPS call wraps this same view in a new
        // PopupWindow.
        popUpViewGps = getLayoutInflater().inflate(R.layout.popup_map, null);
        // The gallery is filled here and filled again in onResume. populatePhoto clears it first,
        // so nothing is duplicated.
        populatePhoto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only broadcasts with this exact action reach the receiver.
        IntentFilter intentFilter = new IntentFilter("mn.btgt.manager.MAIN");

        // A broadcast carrying VALUE == READY (10001) re-enables the renew GPS button. Any other
        // value is ignored. The receiver of an earlier resume is replaced, so only one stays
        // registered.
        if (mReceiver != null) unregisterReceiver(mReceiver);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //UI update here
                int value = intent.getIntExtra("VALUE", 0);
                // Values other than READY fall through the switch with no effect.
                switch (value) {
                    case READY:
                        Button btn_renewGPS = (Button) findViewById(R.id.btn_renewGPS);
                        btn_renewGPS.setEnabled(true);
                        break;
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
        // Reloads the gallery so that photos taken in ShopCameraActivity, started by addPhoto,
        // appear when the user returns.
        populatePhoto();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onResume registered last.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Reached through getMapAsync in renewGPS each time the popup opens. The map is kept for
        // the popup's button listeners.
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // The marker is created on the first call only. Later calls reuse it, and the camera
        // listener moves it.
        if (centerMarker == null) {
            centerMarker = map.addMarker(new MarkerOptions().position(new LatLng(myLat, myLng)).title("Center").anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_green)));
        }
        //Camera position
        float zoomS = sharedPrefs.getFloat("LAST_ZOOM", 15);
        // The camera settings come from preferences with defaults of zoom 15, bearing 0 and tilt
        // 0. This activity only reads these keys.
        float bearing = sharedPrefs.getFloat("LAST_BEARING", 0);
        float tiltS = sharedPrefs.getFloat("LAST_TILT", 0);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(myLat, myLng))  // Sets the center of the map
                .zoom(zoomS)                   // Sets the zoom
                .bearing(bearing)                // Sets the orientation of the camera
                .tilt(tiltS)                   // Sets the tilt of the camera
                .build();                   // Creates a CameraPosition from the builder
        // Centres the camera on the working coordinates, so the popup opens at the shop's current
        // point.
        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Keeps the marker at the camera centre and shows that point in popup_coordinates.
        // renewGPS assigns popup_coordinates before it calls getMapAsync.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition arg0) {
                centerMarker.setPosition(map.getCameraPosition().target);
                popup_coordinates.setText("Lat : " + map.getCameraPosition().target.latitude + "\nLong : " + map.getCameraPosition().target.longitude);
            }
        });
        Toast.makeText(myContext, "map ready", Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the last location fix saved in preferences. The stored longs are degrees times
     * 1,000,000, so a stored 47918900 becomes 47.9189.
     */
    public void set_newGPS(View view) {
        double lat = sharedPrefs.getLong("mylocation_lat", 0);
        // lat is already a double here, so the division keeps the fractional part.
        lat = lat / 1000000;
        double lng = sharedPrefs.getLong("mylocation_lng", 0);
        lng = lng / 1000000;
        Long ltime = sharedPrefs.getLong("mylocation_time", 0);
        Long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy - MM - dd өдөр HH:mm:ss");
        String dateString = sdf.format(new Date(ltime));
        // Accepts the fix only if it is less than 10 minutes (600,000 ms) old. A fix 9 minutes old
        // is accepted, and one 11 minutes old is refused with a toast that shows its time. A
        // missing time defaults to 0, which always fails this test.
        if (now - ltime < 10 * 60 * 1000) {
            myLat = lat;
            myLng = lng;
            info_shop_lat.setText(String.valueOf(lat));
            info_shop_long.setText(String.valueOf(lng));
            // The shop object is changed here too. It reaches the database only through saveShop,
            // because the activity can finish without saving.
            shop.set_lat(lat);
            shop.set_lng(lng);
            Toast.makeText(myContext, "GPS байршил солигдлоо цаг :" + dateString, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(myContext, "Таны байршил тогтоогдоогүй байна. Цаг:" + dateString, Toast.LENGTH_LONG).show();
    }

    /**
     * The popup is focusable, so it takes touch and key input while shown.
     */
    public void renewGPS(View view) {
        final PopupWindow gps_window = new PopupWindow(popUpViewGps, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        final MapFragment mapFragment;
        Button btnDone, btnGPS;
        gps_window.setAnimationStyle(android.R.style.Animation_Dialog);
        // Shown near the top of the screen, horizontally centred and 150 px down. places_title_bar
        // only supplies the window to attach to.
        gps_window.showAtLocation((View) findViewById(R.id.places_title_bar), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
        btnDone = (Button) popUpViewGps.findViewById(R.id.BtnPopupMapSave);
        btnGPS = (Button) popUpViewGps.findViewById(R.id.BtnPopupMapMy);
        popup_coordinates = (TextView) popUpViewGps.findViewById(R.id.popup_coordinates);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The map fragment lives in the popup layout but is looked up through the activity's
            // fragment manager.
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.popup_map_fragment);
        } else {
            mapFragment = null;
        }
        // Triggers onMapReady, which centres the camera on myLat and myLng and attaches the
        // listener that keeps the marker centred.
        mapFragment.getMapAsync(this);
        // "My location" moves the camera to the stored fix without the 10-minute age check that
        // set_newGPS applies. The camera listener then moves the marker there too.
        btnGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same microdegree scaling as set_newGPS.
                double lat = sharedPrefs.getLong("mylocation_lat", 0);
                lat = lat / 1000000;
                double lng = sharedPrefs.getLong("mylocation_lng", 0);
                lng = lng / 1000000;
                //Camera position
                float zoomS = sharedPrefs.getFloat("LAST_ZOOM", 15);
                float bearing = sharedPrefs.getFloat("LAST_BEARING", 0);
                float tiltS = sharedPrefs.getFloat("LAST_TILT", 0);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lng))  // Sets the center of the map
                        .zoom(zoomS)                   // Sets the zoom
                        .bearing(bearing)                // Sets the orientation of the camera
                        .tilt(tiltS)                   // Sets the tilt of the camera
                        .build();                   // Creates a CameraPosition from the builder
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                Toast.makeText(myContext, "GPS байршил солигдлоо.", Toast.LENGTH_SHORT).show();
            }
        });
        // Done takes the camera centre as the new working coordinates and shows them. The shop
        // itself is updated later by saveShop.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the camera target instead of the marker gives the same point, since the
                // camera listener keeps the marker on the target.
                myLng = map.getCameraPosition().target.longitude;
                myLat = map.getCameraPosition().target.latitude;
                info_shop_lat.setText(String.valueOf(myLat));
                info_shop_long.setText(String.valueOf(myLng));
                gps_window.dismiss();
            }
        });

        // Closing the popup discards any camera movement and leaves myLat and myLng as they were.
        Button btnClear = (Button) popUpViewGps.findViewById(R.id.BtnPopupMapClose);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gps_window.dismiss();
            }
        });
    }

    /**
     * Fills the fixed fields and then the survey widgets from the shop's long string, for example
     * "photo:p1^tbl:2^tbl.qty.0:5".
     */
    public void populateShop() {
        edit_shop_name.setText(shop.get_name());
        info_shop_lat.setText("" + shop.get_lat());
        info_shop_long.setText("" + shop.get_lng());
        // Resets the working coordinates to the saved ones, so a refresh from the server also
        // discards unsaved GPS changes.
        myLat = shop.get_lat();
        myLng = shop.get_lng();
        long ms =System.currentTimeMillis();
        Log.d("PERF LOG","POPULATE SHOP : " + shop.get_name() + " id : "+shop.get_id() +" MS : " + ms);
        String s = shop.get_long_str();
        if (s != null) {
            Log.d("SUDALGAA STR", s);
            Log.d("SUDALGAA Spinners", spinners.toString());
        }
        // Two passes are needed, because table block fields exist only after createTable has run
        // for them.
        if (s != null) { // create dynamic arrays of list
            // The '^' is escaped because split takes a regular expression, and a bare '^' would
            // only anchor.
            String[] arr = s.split("\\^");
            // create row first
            for (int i = 0; i < arr.length; i++) {
                // First pass: an entry whose key is a table key carries a block count. With
                // "tbl:3" and table_numbers.get("tbl") == 0, createTable runs three times,
                // creating blocks 0, 1 and 2. If the current count is already 3 or more, nothing
                // is added.
                String[] sar = arr[i].split(":");
                if (sar.length > 1 && table_numbers.containsKey(sar[0])) {
                    int count_table = Integer.parseInt(sar[1]);
                    Log.d("CREATETABLE2", "key:" + sar[0] + " : " + count_table);
                    // Starts from the current count, so blocks already on screen are kept and only
                    // the missing ones are created.
                    for (int ii = table_numbers.get(sar[0]); ii < count_table; ii++) {
                        createTable(table_layouts.get(sar[0]), table_jsons.get(sar[0]), sar[0]);
                    }
                }
            }
            // Second pass: by now every widget key exists, including table field keys of the form
            // "table.field.index". Entries whose key has no widget, such as "photo", are ignored.
            // Everything after the first ':' is the value, so a value may hold ':' itself.
            for (int i = 0; i < arr.length; i++) {
                String[] sar = arr[i].split(":", 2);
                Log.d("SUDALGAA ROW ", arr[i]);
                if (sar.length > 1) {
                    if (editBoxes.containsKey(sar[0])) editBoxes.get(sar[0]).setText(sar[1]);
                    // A radio value is matched against the option labels. The child at the same
                    // index is checked, and a value with no equal label leaves the group
                    // unchanged.
                    if (radioBoxes.containsKey(sar[0])) {
                        String sel = sar[1];
                        int k = 0;
                        for (String st : listViewArrays.get(sar[0])) {
                            if (st.equals(sel)) {
                                RadioButton r = (RadioButton) radioBoxes.get(sar[0]).getChildAt(k);
                                r.setChecked(true);
                                break;
                            }
                            k++;
                        }
                    }
                    if (spinners.containsKey(sar[0])) {
                        // ArrayAdapter.getPosition gives the index of the first equal item, or -1
                        // when the value is not among the options.
                        ArrayAdapter myAdap = (ArrayAdapter) spinners.get(sar[0]).getAdapter();
                        int spinnerPosition = myAdap.getPosition(sar[1]);
                        spinners.get(sar[0]).setSelection(spinnerPosition);
                    }

                    // A checkbox value is a comma-joined list of labels. With options [a, b, c]
                    // and the value "a,c", positions 0 and 2 are checked. Positions not named are
                    // not unchecked here.
                    if (listViews.containsKey(sar[0])) {
                        String[] sel = sar[1].split(",");
                        for (int j = 0; j < sel.length; j++) {
                            int k = 0;
                            for (String st : listViewArrays.get(sar[0])) {
                                if (st.equals(sel[j])) {
                                    listViews.get(sar[0]).setItemChecked(k, true);
                                    break;
                                }
                                k++;
                            }
                        }
                    }
                }
            }
        }
        long md =System.currentTimeMillis();
        // Logs how many milliseconds populating took.
        Log.d("PERF LOG","POPULATE END " + shop.get_name() + " id : "+shop.get_id() +" MS : " + md +" Zoruu : "+(md-ms));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }

    public void goBack(View view) {
        // Leaves without saving, so edits and GPS changes since the last save are dropped.
        finish();
    }

    public void get_varRD(View view) {
        // Runs only when the survey defines both a "noat_rd" field and a "company" field. The
        // number typed into "noat_rd" is sent.
        if (editBoxes.containsKey("noat_rd") && editBoxes.containsKey("company")) {
            getName_fromServer(editBoxes.get("noat_rd").getText().toString());
        }
    }

    /**
     * Looks up a taxpayer by registration number on a public service and, if it is found, writes
     * its name into the "company" field.
     */
    private void getName_fromServer(String rd) {
        String url = "https://info.ebarimt.mn/rest/merchant/info";
        Log.d("vat requist", url);
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("regno", rd);
        // The number is URL-encoded into the query string. The same value is also passed as a
        // request parameter, and the three empty strings take the places of the credentials used
        // by the shop request.
        CustomRequestObject jsObjRequest = new CustomRequestObject(
                Request.Method.GET,
                "https://info.ebarimt.mn/rest/merchant/info?regno=" + Uri.encode(rd),
                "",
                "",
                "",
                mRequestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("vat response", response.toString());
                        // The response is used only if the "company" field exists when it arrives.
                        if (editBoxes.containsKey("company")) {
                            String name = null, citypayer = null, vatpayer = null;
                            Boolean found = null;
                            try {
                                name = response.getString("name");
                                citypayer = response.getString("citypayer");
                                vatpayer = response.getString("vatpayer");
                                // Any missing key throws before found is set. found then stays
                                // null, which leads to the "not a company" toast.
                                found = response.getBoolean("found");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // When "found" is false or a field is missing the company field is left
                            // unchanged.
                            if (found != null && found) {
                                Toast.makeText(myContext, "Компани нэр : " + name + "\n НӨАТ Төлөгч : " + vatpayer + "\n НХАТ төлөгч : " + citypayer, Toast.LENGTH_LONG).show();
                                editBoxes.get("company").setText(name);
                            } else {
                                Toast.makeText(myContext, R.string.not_company, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path also calls stopPD. That is harmless here, because stopPD
                        // does nothing while no dialog is open.
                        Log.d("volley Error", error.toString());
                        Toast.makeText(myContext, R.string.ebarimt_name_error, Toast.LENGTH_LONG).show();
                        stopPD();
                    }
                }
        );
        queue.add(jsObjRequest);
    }

    /**
     * Rebuilds the long string from every widget map. The entries go in groups: photo, text
     * fields, table counts, spinners, checkbox lists and radio groups. Order within a group
     * follows HashMap iteration, and populateShop looks entries up by key, so it does not depend
     * on this order.
     */
    public void saveShop(View view) {
        double lat = myLat;
        double lng = myLng;
        Log.d("coonditat error ", " mylat :" + myLat + " myLng :" + myLng);
        String longstr = "", v = "";
        String prefix = "";
        // The photo entry goes first when the shop has a profile photo. prefix puts '^' only
        // between entries, so with photo "p1" and one field "a" set to "x" the result is
        // "photo:p1^a:x".
        if (shop.get_profile() != null) {
            longstr += "photo:" + shop.get_profile();
            prefix = "^";
        }
        for (Map.Entry<String, EditText> entry : editBoxes.entrySet()) {
            v = "";
            if (entry.getValue() != null) v = entry.getValue().getText().toString();
            longstr += prefix;
            longstr += entry.getKey() + ":" + v;
            prefix = "^";
        }
        // Stores each table's block count, which populateShop's first pass uses to recreate the
        // blocks.
        for (Map.Entry<String, Integer> entry : table_numbers.entrySet()) {
            v = "";
            if (entry.getValue() != null) v = entry.getValue().toString();
            longstr += prefix;
            longstr += entry.getKey() + ":" + v;
            prefix = "^";
        }
        for (Map.Entry<String, Spinner> entry : spinners.entrySet()) {
            v = "";
            // Stores the label of the selected spinner item.
            if (entry.getValue() != null) v = entry.getValue().getSelectedItem().toString();
            longstr += prefix;
            longstr += entry.getKey() + ":" + v;
            prefix = "^";
        }
        for (Map.Entry<String, ListView> entry : listViews.entrySet()) {
            longstr += prefix;
            SparseBooleanArray checked = entry.getValue().getCheckedItemPositions();
            String str = "";
            String pre = "";
            // Joins the labels of the checked positions with commas. With options [a, b, c] and
            // positions 0 and 2 checked, the value is "a,c", which is the format populateShop
            // reads.
            for (int i = 0; i < listViewArrays.get(entry.getKey()).length; i++) {
                if (checked.get(i)) {
                    str += pre;
                    str += listViewArrays.get(entry.getKey())[i];
                    pre = ",";
                }
            }
            longstr += entry.getKey() + ":" + str;
            prefix = "^";
        }
        for (Map.Entry<String, RadioGroup> entry : radioBoxes.entrySet()) {
            longstr += prefix;
            int radioID = entry.getValue().getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when nothing is checked, and then an empty value
            // is stored. Otherwise the button is found through sudalgaaLayout, which also contains
            // the table blocks, and its label is stored.
            if (radioID > 0) {
                RadioButton rb = (RadioButton) sudalgaaLayout.findViewById(radioID);
                longstr += entry.getKey() + ":" + rb.getText().toString();
            } else
                longstr += entry.getKey() + ":";
            prefix = "^";
        }
        Log.d("UVUU", longstr);
        // The name comes from the edit box and the coordinates from myLat and myLng, which GPS
        // actions may have changed since populateShop.
        shop.set_name(edit_shop_name.getText().toString());
        shop.set_lat(lat);
        shop.set_lng(lng);
        shop.set_status(shop.get_status());
        shop.set_long_str(longstr);
        // Sets the "edited" flag in the shop's updated list before the database write.
        shop.get_updatedlist().put("edited", true);
        db.updateShop(shop);
        finish();
    }

    public void addPhoto(View view) {
        // Opens the camera screen with the file type "shop" and the shop id as a string. onResume
        // reloads the gallery on return.
        Intent shopcamera = new Intent(this, ShopCameraActivity.class);
        shopcamera.putExtra("ftype", "shop");
        shopcamera.putExtra("shopID", "" + shop.get_id());
        startActivity(shopcamera);
    }

    private void populatePhoto() {
        // Loads the photos of type "shop" for this shop. Clearing the gallery first lets onCreate
        // and onResume both call this without duplicates.
        List<myPhoto> plist = db.getPhotos(shop.get_id(), "shop");
        myGallery.removeAllViews();
        for (myPhoto p : plist) {
            // Logs at most the first 100 characters of each photo's data.
            Log.d("photo log", "id:" + p.get_id() +
                    " size :" + p.get_fdata().length() +
                    " data :" + p.get_fdata().substring(0, Math.min(100, p.get_fdata().length())));
            myGallery.addData(p);
        }
    }

    public void refreshShop(View view) {
        getShopData();
    }

    private void startPD(String text) {
        // An empty text falls back to the default message for loading shop data.
        if (text.equals(""))
            text = getString(R.string.get_selected_shop_data);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(text);
        pDialog.setIndeterminate(false);
        // Not cancelable, so the dialog closes only when a request listener calls stopPD.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void stopPD() {
        // The null check lets stopPD be called when no dialog is open. Exceptions from dismiss are
        // ignored, and pDialog is set to null only when dismiss succeeds.
        if (pDialog != null) {
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts the shop id with the device credentials. The reply is a JSON array whose first object
     * holds the shop's fields.
     */
    private void getShopData_fromServer() {
        String url = "https://api.fieldsales.example/mercury.php/get_shopinfo";
        Log.d("request url", url);
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("shop_id", String.valueOf(shop.get_id()));
        CustomRequest jsObjRequest = new CustomRequest(
                Request.Method.POST,
                url,
                myIMEI,
                myDevId,
                myPass,
                mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The dialog is closed before parsing, so it closes even when the response
                        // is malformed.
                        stopPD();
                        Log.d("get shops Data", response.toString());
                        try {
                            JSONObject row = response.getJSONObject(0);
                            // Fields are copied one by one. If a key is missing, the fields before
                            // it stay changed on the shop object, but the database write and the
                            // refresh below are skipped.
                            shop.set_id(row.getInt("id"));
                            shop.set_name(row.getString("name"));
                            shop.set_lat(row.getDouble("lat"));
                            shop.set_lng(row.getDouble("lng"));
                            shop.set_discount(row.getDouble("discount"));
                            shop.set_color(row.getInt("color"));
                            shop.set_price_id(row.getInt("priceID"));
                            shop.set_order_seq(row.getInt("order"));
                            shop.set_balance(row.getDouble("balance"));
                            shop.set_borluulalt(row.getDouble("borluulalt"));
                            shop.set_zahialga(row.getDouble("zahialga"));
                            shop.setLongstr(row.getString("longstr"));
                            // The restored shop is saved first. populateShop then refills the form
                            // and resets the working coordinates from it.
                            db.updateShop(shop);
                            populateShop();
                            Toast.makeText(myContext, R.string.successful_restored_shop, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("volley Error", error.toString());
                        stopPD();
                        Toast.makeText(myContext, R.string.selected_shop_tatah_aldaa, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        queue.add(jsObjRequest);
    }

    public void getShopData() {
        // With no connection only a toast is shown and no request or dialog is started.
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("INTERNET", "connected to internet");
            // The dialog is started before the request, and both of the request's listeners close
            // it.
            startPD("");
            getShopData_fromServer();
        } else {
            Toast.makeText(this, R.string.not_internet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts dp to pixels for the current display. For example, 132 dp at a density of 2.0
     * becomes 264 px.
     */
    private int convertDP(int height) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
    }

    /**
     * Builds one labelled widget per JSON row, using the row's "label", "type", "key" and, for
     * choice types, its "value" options. Rows of type "table" become a block container with a "+"
     * button.
     */
    public void createSudalgaa(JSONArray data) {
        long ms =System.currentTimeMillis();
        Log.d("PERF LOG","createSudalgaa : " + shop.get_name() + " id : "+shop.get_id() +" MS : " + ms);
        // Only a non-empty definition clears the earlier form. It removes the old views and clears
        // the text field, spinner and table count maps before rebuilding.
        if (data.length() > 0) {
            editBoxes.clear();
            spinners.clear();
            table_numbers.clear();
            sudalgaaLayout.removeAllViews();
        }
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setColor(Color.BLACK);
        shape.getPaint().setStyle(Paint.Style.STROKE);
        shape.getPaint().setStrokeWidth(3.0f);
        // create row first
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject row = data.getJSONObject(i);
                // The label is added before the type is checked, so a row with an unknown type
                // shows only its label.
                TextView tv = new TextView(myContext);
                tv.setText(row.getString("label"));
                tv.setTextColor(Color.BLACK);
                tv.setPadding(0, 50, 0, 0);
                tv.setTextSize(14.0f);
                sudalgaaLayout.addView(tv);
                if (row.getString("type").equals("text")) {
                    EditText et = new EditText(myContext);
                    et.setBackgroundColor(Color.WHITE);
                    et.setTextColor(Color.BLACK);
                    editBoxes.put(row.getString("key"), et);
                    sudalgaaLayout.addView(et);
                } else if (row.getString("type").equals("radio") || row.getString("type").equals("radioV")) {
                    RadioGroup group = new RadioGroup(myContext);
                    int orientation = LinearLayout.HORIZONTAL;
                    if (row.getString("type").equals("radioV"))
                        orientation = LinearLayout.VERTICAL;
                    else
                        orientation = LinearLayout.HORIZONTAL;
                    // "radioV" stacks the buttons vertically.
                    group.setOrientation(orientation);
                    // Option labels keep their JSON order, so label j is radio button child j,
                    // which populateShop relies on when it checks a button.
                    JSONArray ja = row.getJSONArray("value");
                    String[] la = new String[ja.length()];
                    for (int j = 0; j < ja.length(); j++) {
                        RadioButton rb = new RadioButton(myContext);
                        rb.setPadding(1, 0, 5, 0);
                        rb.setTextColor(Color.BLACK);
                        la[j] = ja.getString(j);
                        rb.setText(ja.getString(j));
                        group.addView(rb);
                    }
                    radioBoxes.put(row.getString("key"), group);
                    listViewArrays.put(row.getString("key"), la);
                    sudalgaaLayout.addView(group);
                } else if (row.getString("type").equals("combo")) {
                    Spinner sp = new Spinner(myContext);
                    JSONArray ja = row.getJSONArray("value");
                    String[] sa = new String[ja.length()];
                    for (int j = 0; j < ja.length(); j++)
                        sa[j] = ja.getString(j);
                    // Spinners at the top level use the custom drop-down layout. Table block
                    // spinners use the platform layout.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_drop_down_custom, sa);
                    sp.setAdapter(adapter);
                    spinners.put(row.getString("key"), sp);
                    sudalgaaLayout.addView(sp);
                } else if (row.getString("type").equals("checkbox")) {
                    // The checkbox list sits in a fixed-height wrapper whose height is set from
                    // the number of options.
                    LinearLayout linear = new LinearLayout(myContext);
                    ListView lv = new ListView(myContext);
                    lv.setItemsCanFocus(false);
                    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    JSONArray ja = row.getJSONArray("value");
                    String[] la = new String[ja.length()];
                    for (int j = 0; j < ja.length(); j++) {
                        la[j] = ja.getString(j);
                        Log.d("LSTSS", la[j]);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_custom, la);
                    lv.setAdapter(adapter);
                    listViews.put(row.getString("key"), lv);
                    listViewArrays.put(row.getString("key"), la);
                    linear.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lPrams = new LinearLayout.LayoutParams(0, 0);
                    // 44 dp per option, so three options give convertDP(132).
                    lPrams.height = convertDP((la.length) * 44);
                    lPrams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    linear.setLayoutParams(lPrams);
                    linear.addView(lv);
                    sudalgaaLayout.addView(linear);
                } else if (row.getString("type").equals("table")) {
                    // For a table, "value" holds the field definitions of one block. They are kept
                    // final for the "+" listener and also stored in table_jsons.
                    final JSONArray ja = row.getJSONArray("value");
                    final String key = row.getString("key");
                    final LinearLayout btn_lay = new LinearLayout(myContext);
                    btn_lay.setOrientation(LinearLayout.VERTICAL);
                    final Button btn_plus = new Button(myContext);
                    btn_plus.setText("+");
                    // A table starts with no blocks, so its first block gets index 0.
                    table_numbers.put(key, 0);
                    btn_plus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each press of "+" appends one more block, using the current count as
                            // its index.
                            createTable(btn_lay, ja, key);
                        }
                    });
                    // Kept so that populateShop can add saved blocks to the same container.
                    table_layouts.put(row.getString("key"), btn_lay);
                    table_jsons.put(row.getString("key"), ja);
                    sudalgaaLayout.addView(btn_lay);
                    sudalgaaLayout.addView(btn_plus);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        long md =System.currentTimeMillis();
        Log.d("PERF LOG","createSudalgaa " + shop.get_name() + " id : "+shop.get_id() +" MS : " + md+" Zoruu : "+(md-ms));
    }

    /**
     * Builds one bordered block from the table's field definitions and appends it to btn_lay. The
     * block's widgets are registered in the shared maps under "key.field.index", so saveShop and
     * populateShop treat them like top-level fields.
     */
    public void createTable(final LinearLayout btn_lay, final JSONArray data, String key) {
        LinearLayout lay_tab = new LinearLayout(myContext);
        lay_tab.setOrientation(LinearLayout.VERTICAL);
        lay_tab.setPadding(10, 10, 10, 10);
        // The block index is the current count. With a count of 2, a field "qty" of table "tbl" is
        // registered as "tbl.qty.2", and the count becomes 3 at the end.
        int index = table_numbers.get(key);
        GradientDrawable border = new GradientDrawable();
        border.setColor(0xFFE5E5E5); //light gray background
        border.setStroke(2, 0xFF000000); //black border with full opacity
        // setBackground needs API 16, so older versions use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            lay_tab.setBackgroundDrawable(border);
        } else {
            lay_tab.setBackground(border);
        }
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setColor(Color.BLACK);
        shape.getPaint().setStyle(Paint.Style.STROKE);
        shape.getPaint().setStrokeWidth(3.0f);
        // create row first
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject row = data.getJSONObject(i);
                TextView tv = new TextView(myContext);
                tv.setText(row.getString("label"));
                tv.setTextColor(Color.BLACK);
                tv.setPadding(0, 50, 0, 0);
                lay_tab.addView(tv);
                if (row.getString("type").equals("text")) {
                    EditText et = new EditText(myContext);
                    et.setBackgroundColor(Color.WHITE);
                    et.setTextColor(Color.BLACK);
                    // Text fields in blocks are registered with the composite key, so saveShop
                    // writes them as, for example, "tbl.qty.0:5".
                    editBoxes.put(key + "." + row.getString("key") + "." + index, et);
                    lay_tab.addView(et);
                } else if (row.getString("type").equals("radio") || row.getString("type").equals("radioV")) {
                    RadioGroup group = new RadioGroup(myContext);
                    if (row.getString("type").equals("radioV"))
                        group.setOrientation(LinearLayout.VERTICAL);
                    else
                        group.setOrientation(LinearLayout.HORIZONTAL);
                    JSONArray ja = row.getJSONArray("value");
                    String[] la = new String[ja.length()];
                    for (int j = 0; j < ja.length(); j++) {
                        RadioButton rb = new RadioButton(myContext);
                        rb.setPadding(1, 0, 5, 0);
                        rb.setTextColor(Color.BLACK);
                        la[j] = ja.getString(j);
                        rb.setText(ja.getString(j));
                        group.addView(rb);
                    }
                    // The labels are stored under the same composite key as the group, as the
                    // radio matching in populateShop requires.
                    radioBoxes.put(key + "." + row.getString("key") + "." + index, group);
                    listViewArrays.put(key + "." + row.getString("key") + "." + index, la);
                    lay_tab.addView(group);
                } else if (row.getString("type").equals("combo")) {
                    Spinner sp = new Spinner(myContext);
                    JSONArray ja = row.getJSONArray("value");
                    String[] sa = new String[ja.length()];
                    for (int j = 0; j < ja.length(); j++)
                        sa[j] = ja.getString(j);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sa);
                    sp.setAdapter(adapter);
                    spinners.put(key + "." + row.getString("key") + "." + index, sp);
                    lay_tab.addView(sp);
                } else if (row.getString("type").equals("checkbox")) {
                    ListView lv = new ListView(myContext);
                    lv.setItemsCanFocus(false);
                    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    JSONArray ja = row.getJSONArray("value");
                    String[] la = new String[ja.length()];
                    for (int j = 0; j < ja.length(); j++) {
                        la[j] = ja.getString(j);
                        Log.d("LSTSS", la[j]);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_custom, la);
                    lv.setAdapter(adapter);
                    // The list height is 100 raw pixels per option, not dp, so three options give
                    // 300 px.
                    lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100 * (la.length)));
                    listViews.put(key + "." + row.getString("key") + "." + index, lv);
                    listViewArrays.put(key + "." + row.getString("key") + "." + index, la);
                    lay_tab.addView(lv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A spacer with a minimum height of 20 follows each block to separate it from the next.
        btn_lay.addView(lay_tab);
        LinearLayout lay_tab_bottom = new LinearLayout(myContext);
        lay_tab_bottom.setOrientation(LinearLayout.VERTICAL);
        lay_tab_bottom.setMinimumHeight(20);
        btn_lay.addView(lay_tab_bottom);
        // The count is increased only after the block is built, so saveShop and populateShop see
        // it match the number of blocks added.
        index++;
        table_numbers.put(key, index);
    }

    public void testToast(View v) {
        // Collects the labels checked in the "horgogch" list, each followed by a comma, so [a, b,
        // c] with a and c checked shows "a,c,".
        SparseBooleanArray checked = listViews.get("horgogch").getCheckedItemPositions();
        String r = "";
        for (int i = 0; i < listViewArrays.get("horgogch").length; i++) {
            if (checked.get(i)) {
                r += listViewArrays.get("horgogch")[i];
                r += ",";
            }
        }
        Toast.makeText(getApplicationContext(), r, Toast.LENGTH_LONG).show();
    }

    /**
     * Scans the map in its iteration order and returns the key of the first entry whose value
     * equals the given one. It returns null when no value matches, and each comparison is logged.
     */
    public static String getKeyByValue(Map<String, String> map, String value) {
        String key = null;
        Log.d("TT", value);
        for (Map.Entry<String, String> e : map.entrySet()) {
            key = e.getKey();
            Object val = e.getValue();
            Log.d("TT", val + " : " + value);
            if (val.equals(value)) {
                return key;
            }
        }
        return null;
    }
}
