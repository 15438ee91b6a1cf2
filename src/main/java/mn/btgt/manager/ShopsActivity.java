/*
 * Shows the shops of the selected plan as a filterable, colour-coded list, loading them from the
 * local ManagerDB and refreshing them from the backend over Volley. The plan spinner's listener
 * reloads myData from the database. populateListSpinner then filters and sorts it into the
 * LazyAdapter, and a debounced text watcher reruns that filter as the user types. A stored
 * location fix in the shared preferences, kept as micro-degrees with a timestamp, drives the
 * distance check that disables far shops. The same fix's 10-minute freshness gates the GPS-update
 * and nearby-scan actions, and adding a shop when the gps_required setting is 1. Tapping a row
 * opens ShopActivity and records the shop id, so onResume can reload that one row through the
 * id-to-position map that getView fills while drawing.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.database.ShopPlan;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsActivity extends Activity implements
        AdapterView.OnItemSelectedListener {
    /**
     * Largest allowed distance to a shop in metres, from the show_distance setting. It is 0.0 when
     * that setting is null, empty or "0", and values under 10 turn the distance rule off in
     * populateListSpinner.
     */
    Double maxDistance;
    LazyAdapter adapter;
    Context myContext;
    ManagerDB db;
    ListView item_list;
    /**
     * Custom message for the add-shop dialog, from the add_contact_label setting; when it is empty
     * the dialog falls back to the default title string.
     */
    String add_label = "";
    ImageButton btn_other_shop;
    /**
     * PlanID 0 stands for all shops and matches spinner position 0. It is restored from the
     * last_plan_shop setting and written back on each spinner selection.
     */
    int PlanID = 0, current_selected_plan_position = 0, updateGPS_id = 0;
    /**
     * Plan names in spinner order. The spinner listener indexes this array by position and turns
     * the name back into a plan id, so it must stay in step with the adapter given to the spinner.
     */
    String[] planList;
    Map<String, String> carlist;
    /**
     * Device position read once in onCreate. Every distance in populateListSpinner is measured
     * from it, so a newer fix is not used for distances until the activity is created again.
     */
    double myLat, myLng;
    /**
     * First visible row, saved on each tap, so onResume can scroll back to it.
     */
    private int scroll_index = 0;
    private String myIMEI, myDevId, myPass;
    /**
     * Unfiltered shops of the current plan as loaded from the database. populateListSpinner builds
     * the shown list from it, and addShop_fromServer appends to it.
     */
    private List<Shop> myData;
    private boolean update_gps;
    /**
     * Maps shop id to its row position in the shown list. It is cleared on each rebuild and
     * refilled by getView only for rows that have actually been drawn.
     */
    HashMap<Integer, Integer> shop_index;
    /**
     * Id of the shop last opened through openPlaceActivity; null until one is opened, which makes
     * onResume skip the row refresh.
     */
    private Integer last_open_shop_id;
    private EditText txt_shopFilter;
    /**
     * Progress dialog opened by startPD; stopPD dismisses it and clears the field.
     */
    private ProgressDialog pDialog;

    /**
     * Created while the activity is constructed on the main thread, so tasks posted to it run
     * there and may touch views.
     */
    final Handler handler = new Handler();

    /**
     * Reapplies the filter box's current text to myData, after the debounce in the text watcher
     * below.
     */
    Runnable TaskFilter = new Runnable() {
        public void run() {
            String filterText = txt_shopFilter.getText().toString();
            populateListSpinner(filterText);
        }
    };

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("Shops log", "beforeTextChanged : " + s);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("Shops log", "onTextChanged : " + s);
        }

        // Each edit cancels any pending filter run and schedules a new one 500 ms later. Typing
        // five letters quickly therefore filters once, half a second after the last key, rather
        // than five times.
        public void afterTextChanged(Editable s) {
            handler.removeCallbacks(TaskFilter);
            handler.postDelayed(TaskFilter, 500);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature has to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shops);
        // Created before any row can be drawn, because getView writes into it.
        shop_index = new HashMap<Integer, Integer>();
        myContext = getApplicationContext();
        item_list = (ListView) findViewById(R.id.points_exlist);
        // myData is still null at this point. The adapter gets a real list through setData in
        // populateListSpinner before it is attached to the ListView.
        adapter = new LazyAdapter(this, myData);
        SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        // The database is opened for the asp_id preference, "0" when none is stored.
        db = new ManagerDB(this, asp);
        btn_other_shop = (ImageButton) findViewById(R.id.btn_other_shop);
// gps location
        myLat = sharedPrefs.getLong("mylocation_lat", 0) / 1E6;
        myLng = sharedPrefs.getLong("mylocation_lng", 0) / 1E6;
        myIMEI = sharedPrefs.getString("device_imei", "");
        myDevId = db.getSetting("device_android_id");
        myPass = sharedPrefs.getString("password", "");
        String pid = db.getSetting("last_plan_shop");
        // An empty setting means plan 0, all shops.
        if (pid.length() > 0) PlanID = Integer.valueOf(pid);
        else PlanID = 0;
        Spinner plan_spinner = (Spinner) findViewById(R.id.plan_spinner);
        String showDistance = db.getSetting("show_distance");
        add_label = db.getSetting("add_contact_label");
        update_gps = false;
        // Long-press GPS update is enabled only when gps_update is exactly "1".
        if (db.getSetting("gps_update").equals("1")) update_gps = true;
        // Any value other than null, empty or "0" must parse as a double and becomes the limit in
        // metres.
        if (showDistance != null && !showDistance.isEmpty() && !showDistance.equals("0")) {
            maxDistance = Double.parseDouble(showDistance);
        } else maxDistance = 0.0;

        item_list.setClickable(true);

        item_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The shown, filtered and sorted list is read directly, because
                // LazyAdapter.getItem returns the position rather than the Shop.
                Shop selectedShop = adapter.data.get(position);
                updateGPS_id = 0;
                if (selectedShop != null) {
                    scroll_index = item_list.getFirstVisiblePosition();
                    // A shop can be entered when populateListSpinner left it in state 1, or when
                    // it already has recorded activity. A shop disabled by distance therefore
                    // stays enterable once something was done there.
                    if (selectedShop.get_state() == 1 || selectedShop.get_updatedlist().size() > 0) {
                        openPlaceActivity(selectedShop.get_id(), selectedShop.get_name());
                    } else {
                        Toast.makeText(myContext, R.string.shop_enter_disabled, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        item_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false lets the long press fall through to normal handling; with
                // gps_update off nothing else happens.
                if (!update_gps) return false;
                Shop selectedShop = adapter.data.get(position);
                if (selectedShop != null) {
                    showGpsUpdate(selectedShop.get_id());
                }
                return false;
            }
        });

        txt_shopFilter = (EditText) findViewById(R.id.txt_ShopFilter);
        txt_shopFilter.addTextChangedListener(filterTextWatcher);
        txt_shopFilter.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events for space and the two enter keys return false and reach the
                // field's normal handling. Every other hardware key event returns true and is
                // consumed here.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_SPACE) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    return false;
                } else {
                    return true;
                }
            }
        });

        // The add-shop button is hidden unless show_add_contact is "1".
        if (!db.getSetting("show_add_contact").equals("1")) btn_other_shop.setVisibility(View.GONE);

        planList = db.getPlanNames();

        // Index 0 is replaced by the select-all label, so position 0 maps to PlanID 0 in the
        // spinner listener rather than to a named plan.
        planList[0] = getString(R.string.shops_list_select_all);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, planList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plan_spinner.setAdapter(adapter);


        if (PlanID > 0) {
            String pcatname = db.getPlanNamebyID(PlanID);
            int INDEX_OF_CATEGORY = adapter.getPosition(pcatname);
            // getPosition returns -1 for a name that is not in the list. Only an index above 0 is
            // applied, so an unknown plan name leaves the first entry selected.
            if (INDEX_OF_CATEGORY > 0) plan_spinner.setSelection(INDEX_OF_CATEGORY);
        }

        plan_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                // A position above 0 is turned back into a plan id through its name before it is
                // stored as last_plan_shop.
                current_selected_plan_position = position;
                if (position > 0) PlanID = db.getPlanIdByName(planList[position]);
                else PlanID = 0;

                db.addOrUpdateSettings("last_plan_shop", "" + PlanID);

                // Apart from the nearby scan, this is the only path that reloads myData from the
                // database. It shows the plan unfiltered even if the filter box holds text.
                populateListSpinnerDatabase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        ImageButton btn_clear = (ImageButton) findViewById(R.id.btn_shopfilterClear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, so the full list returns after the usual
                // 500 ms delay.
                txt_shopFilter.setText("");
            }
        });

        ImageButton btn_actFilter = (ImageButton) findViewById(R.id.btn_filterActive);
        btn_actFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable s = txt_shopFilter.getText();
                // Toggles between the two activity filter modes through the filter box itself.
                // Anything other than "activity=1", including empty text or a name search, becomes
                // "activity=1".
                if (s.toString().equals("activity=1")) txt_shopFilter.setText("activity=0");
                else txt_shopFilter.setText("activity=1");

            }
        });

        // The MyLocation service is started only when StaticLib reports that it is not already
        // running.
        if (!StaticLib.isMyServiceRunning(this, MyLocation.class)) {
            Intent serviceIntent = new Intent(this, MyLocation.class);
            startService(serviceIntent);
        }

    }

    @Override
    protected void onResume() {

        // Returns the list to the row that was first visible when a shop was tapped.
        item_list.smoothScrollToPosition(scroll_index);

        Log.d("last open", "id: " + last_open_shop_id);
        // Reloads the shop last opened in ShopActivity and swaps it into its row, so changes made
        // there show without rebuilding the list or losing the filter. The row is found through
        // shop_index and is skipped if that shop was never drawn. Only the shown list gets the new
        // object; myData keeps the old one until the next database reload.
        if (last_open_shop_id != null) {

            Shop up = db.getShopById(last_open_shop_id);

            if (up != null && shop_index.containsKey(up.get_id())) {
                int loc = shop_index.get(up.get_id());
                adapter.setItem(loc, up);

            }

        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shops, menu);
        return true;
    }

    /**
     * Builds the confirmation text for the GPS dialog from the stored fix, formatting the fix time
     * with SimpleDateFormat in the device's default locale and time zone.
     */
    private String updateGPS(int shop_id) {
        String res = "";
        SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        double lat = sharedPrefs.getLong("mylocation_lat", 0) / 1E6;
        double lng = sharedPrefs.getLong("mylocation_lng", 0) / 1E6;
        Long ltime = sharedPrefs.getLong("mylocation_time", 0);
        // A fix saved 9 minutes ago (540000 ms) passes; one saved 11 minutes ago (660000 ms) gives
        // an empty result and a toast with the fix time.
        Long now = System.currentTimeMillis();
        java.text.SimpleDateFormat timeformat = new java.text.SimpleDateFormat("yyyy - MM - dd өдөр HH:mm:ss");
        String dateString = timeformat.format(new java.util.Date(ltime));
        // A fix counts as current only if it is under 600000 ms (10 minutes) old. When it is not
        // current, the result is an empty string. The shop itself is changed only on save.
        if (now - ltime < 600000) {
            res = "Өргөрөг:" + lat + " Уртраг:" + lng + "\nЦаг :" + dateString;
        } else {
            Toast.makeText(myContext, "Таны байршил тогтоогдоогүй байна. Цаг:" + dateString, Toast.LENGTH_LONG).show();
        }
        return res;
    }

    public void showGpsUpdate(int shop_id) {

        // Id 0 means no shop, so nothing is shown.
        if (shop_id == 0) return;

        SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        // The coordinates are read once, when the dialog opens. These same values are saved on
        // confirm, even if a newer fix arrives while the dialog is open.
        final double lat = sharedPrefs.getLong("mylocation_lat", 0) / 1E6, lng = sharedPrefs.getLong("mylocation_lng", 0) / 1E6;
        String s = updateGPS(shop_id);
        // An empty result means the fix was too old and a toast was already shown. The dialog only
        // appears for a current fix.
        if (s.length() > 3) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            TextView txt_number = new TextView(this);
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            txt_number.setLayoutParams(layoutParams);

            LinearLayout layout = new LinearLayout(this);
            layout.setPadding(20, 10, 20, 20);
            txt_number.setText(s);
            txt_number.setTextColor(myContext.getResources().getColor(R.color.White));
            layout.addView(txt_number);

            alertDialogBuilder.setView(layout);
            alertDialogBuilder
                    .setMessage(R.string.update_gps_info)
                    .setCancelable(true)
                    .setPositiveButton(R.string.action_save,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The shown coordinates are stored only now, and setUpdateGSP
                                    // reads them back from the database for the upload.
                                    db.updateShopGPS(shop_id, lat, lng);
                                    setUpdateGSP(shop_id);
                                }
                            }
                    )
                    .setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void setUpdateGSP(int shop_id) {
        // The values sent are what the save button just stored for this shop in the database, not a
        // new reading.
        final Shop gps_shop = db.getShopById(shop_id);
        // Without a connection the new coordinates stay only in the local database and a toast is
        // shown; this method makes no later attempt to send them.
        if (StaticLib.isConnectedToInternet(myContext)) {
            Log.d("get requist", "https://backend.example/mercury.php/update_gps_info");
            // A new Volley queue is created on each call.
            RequestQueue queue = Volley.newRequestQueue(this);
            HashMap<String, String> mRequestParams = new HashMap<String, String>();
            mRequestParams.put("shopId", "" + gps_shop.get_id());
            mRequestParams.put("lat", "" + gps_shop.get_lat());
            mRequestParams.put("lng", "" + gps_shop.get_lng());
            // CustomRequest gets the device IMEI, Android id and stored password along with the
            // form fields, and its listener receives a JSONArray.
            CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://backend.example/mercury.php/update_gps_info", myIMEI, myDevId, myPass, mRequestParams,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d("response GPS", response.toString());
                            Toast.makeText(myContext, getString(R.string.shop_gps_saved), Toast.LENGTH_SHORT).show();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures are only logged and the user sees no message, although the
                            // local coordinates were already saved.
                            Log.d("volley Error", error.toString());
                        }
                    });
            // add it to the RequestQueue
            queue.add(jsObjRequest);
        } else {
            Toast.makeText(myContext, getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Button handler with the View signature. Only the fix time is checked here;
     * getShops_fromServerNearby reads the coordinates from the preferences again and opens its own
     * progress dialog.
     */
    public void ScanNearby(View v) {
        Long ltime = getSharedPreferences("manager_preferences", MODE_PRIVATE).getLong("mylocation_time", 0);
        Long now = System.currentTimeMillis();
        java.text.SimpleDateFormat timeformat = new java.text.SimpleDateFormat("yyyy - MM - dd өдөр HH:mm:ss");
        String dateString = timeformat.format(new java.util.Date(ltime));
        // The same 10-minute freshness rule as updateGPS. The nearby search sends that latest fix.
        if (now - ltime < 600000) {
            getShops_fromServerNearby();
        } else {
            Toast.makeText(myContext, "Таны байршил тогтоогдоогүй байна. Цаг:" + dateString, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Posts the new shop's coordinates, name and rd to the backend. On success it takes the id the
     * server assigned from the first element of the reply, stores the shop locally, shows it and
     * opens it.
     */
    private void addShop_fromServer(final Shop shop) {
        Log.d("request url", "https://backend.example/mercury.php/add_newshop");
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("lat", "" + shop.get_lat());
        mRequestParams.put("lng", "" + shop.get_lng());
        mRequestParams.put("name", "" + shop.get_name());
        mRequestParams.put("rd", "" + shop.get_noatus_rd());
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://backend.example/mercury.php/add_newshop", myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        stopPD();
                        Log.d("add Data", response.toString());
                        try {
                            // An empty array, or a first element without shop_id, throws
                            // JSONException, which is caught below. The shop is then neither saved
                            // nor opened, and no toast is shown.
                            JSONObject row = response.getJSONObject(0);
                            shop.set_id(row.getInt("shop_id"));
                            db.addShop(shop);
                            // The shop is appended to the unfiltered myData and that whole list is
                            // shown. The current text filter, distances and sort order are not
                            // applied to it until the next rebuild.
                            myData.add(shop);
                            adapter.setData(myData);
                            Toast.makeText(myContext, R.string.successful_added_newShop, Toast.LENGTH_SHORT).show();
                            openPlaceActivity(shop.get_id(), shop.get_name());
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
                        Toast.makeText(myContext, R.string.error_added_newShop, Toast.LENGTH_SHORT).show();
                    }
                });
        queue.add(jsObjRequest);
    }


    public void openOtherShop(View view) {

        if (!StaticLib.isMyServiceRunning(this, MyLocation.class)) {
            Intent serviceIntent = new Intent(this, MyLocation.class);
            startService(serviceIntent);
        }


        SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        Long ltime = sharedPrefs.getLong("mylocation_time", 0);
        final double lat = sharedPrefs.getLong("mylocation_lat", 0) / 1E6, lng = sharedPrefs.getLong("mylocation_lng", 0) / 1E6;
        Long now = System.currentTimeMillis();
        java.text.SimpleDateFormat timeformat = new java.text.SimpleDateFormat("yyyy - MM - dd өдөр HH:mm:ss");
        String dateString = timeformat.format(new java.util.Date(ltime));
        // With gps_required not "1" the dialog opens even with an old or missing fix, and the shop
        // gets those coordinates, which are 0.0, 0.0 when nothing was stored. The comparison is >,
        // so a fix exactly 600000 ms old still passes.
        if (db.getSetting("gps_required").equals("1") && now - ltime > 600000) {
            Toast.makeText(myContext, "Таны байршил тогтоогдоогүй байна. Цаг:" + dateString, Toast.LENGTH_LONG).show();
            return;
        }
        // The connection is checked before the dialog opens, because saving posts to the server
        // right away.
        if (!StaticLib.isConnectedToInternet(myContext)) {
            Toast.makeText(myContext, R.string.not_internet, Toast.LENGTH_LONG).show();
            return;
        }
        LayoutInflater li = LayoutInflater.from(myContext);
        View promptsView = li.inflate(R.layout.alert_other_shop, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText inp_other_shop_name = (EditText) promptsView.findViewById(R.id.inp_other_shop_name);
        final TextView inp_other_shop_coord = (TextView) promptsView.findViewById(R.id.coordinates);
        final EditText inp_other_rd = (EditText) promptsView.findViewById(R.id.inp_other_shop_rd);
        // The new shop's position is the latest stored fix, the one whose age was checked above.
        inp_other_shop_coord.setText("" + lat + ", " + lng);
        alertDialogBuilder
                .setCancelable(false)
                .setInverseBackgroundForced(true)
                .setPositiveButton(R.string.action_save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String shop_name = inp_other_shop_name.getText().toString();
                                String shop_rd = inp_other_rd.getText().toString();
                                Shop other_shop = new Shop();
                                other_shop.set_name(shop_name);
                                other_shop.set_status(1);
                                other_shop.set_phone("");
                                other_shop.set_code("");
                                other_shop.set_noatus_rd(shop_rd);
                                // The rd is also written into the shop's long string as a noat_rd
                                // entry.
                                other_shop.setLongstr("noat_rd:" + shop_rd);
                                other_shop.set_lng(lng);
                                other_shop.set_lat(lat);
                                // Names shorter than 3 characters are refused with a toast. The
                                // dialog closes on either outcome, so the typed text is lost.
                                if (shop_name.length() >= 3) addShop_fromServer(other_shop);
                                else {
                                    Toast.makeText(myContext, R.string.aldaa_name_short, Toast.LENGTH_SHORT).show();
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(inp_other_shop_name.getWindowToken(), 0);
                            }
                        }
                )
                .setNegativeButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(inp_other_shop_name.getWindowToken(), 0);
                                dialog.cancel();
                            }
                        }
                );
        // The custom label from settings replaces the default message when it is not empty.
        if (add_label.length() > 0) {
            alertDialogBuilder.setMessage(add_label);
        } else {
            alertDialogBuilder.setMessage(R.string.add_new_shop_title);
        }
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        inp_other_shop_name.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open so the name can be typed at once; both buttons hide it
        // again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void openPlaceActivity(int shop_id, String shop_name) {
        // Recording the id lets onResume refresh this shop's row after ShopActivity returns.
        last_open_shop_id = shop_id;
        Intent intent;

        intent = new Intent(this, ShopActivity.class);

        // The id is put as a String extra, not an int.
        intent.putExtra("shop_id", String.valueOf(shop_id));
        intent.putExtra("shop_name", shop_name);
        startActivity(intent);
    }

    /**
     * Rebuilds the plan spinner from the database after a full download and reselects the current
     * plan by name. The planList field is replaced, so the spinner listener indexes the new names.
     */
    private void populateListSpinnerUpdate() {
        Spinner plan_spinner = (Spinner) findViewById(R.id.plan_spinner);

        planList = db.getPlanNames();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, planList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plan_spinner.setAdapter(adapter);


        if (PlanID > 0) {
            String pcatname = db.getPlanNamebyID(PlanID);
            int INDEX_OF_CATEGORY = adapter.getPosition(pcatname);
            if (INDEX_OF_CATEGORY > 0) plan_spinner.setSelection(INDEX_OF_CATEGORY);
        }

    }

    private void populateListSpinnerDatabase() {
        // Old row positions no longer apply once the list is reloaded.
        shop_index.clear();
        // The plan's shop filter comes from getPlanShopIDS and is passed unchanged to getAllShops.
        String shopsFilter = db.getPlanShopIDS(PlanID);
        myData = db.getAllShops(shopsFilter);
        populateListSpinner("");
    }

    /**
     * Builds the shown list from myData by the filter text, computes each kept shop's distance,
     * sets its state, sorts, and hands the result to the adapter. The Shop objects are the ones
     * held in myData, so the distance and state changes made here stay on them for later rebuilds.
     */
    private void populateListSpinner(String filter) {

        Log.d("Shops log", "populateListSpinner : " + filter);
        List<Shop> lis = new ArrayList<Shop>();
        shop_index.clear();
        if (!myData.isEmpty()) {
            for (Shop item : myData) {
                boolean addOk = true;
                // The exact strings "activity=1" and "activity=0" are filter modes, not searches.
                // Mode 1 keeps shops with any entry in their updated list, and mode 0 keeps shops
                // with none.
                if (filter.equals("activity=1")) {
                    if (item.get_updatedlist().size() > 0) addOk = true;
                    else addOk = false;
                } else if (filter.equals("activity=0")) {
                    if (item.get_updatedlist().size() == 0) addOk = true;
                    else addOk = false;
                } else {
                    // Empty text keeps every shop. Otherwise the name matches anywhere once both
                    // sides pass through unicodeStrLowerABC, while phone, rd, code and inf_id
                    // match only as prefixes of the raw text. So "99" finds a phone that starts
                    // with 99 but not one that contains it later.
                    if (filter.length() > 0) {

                        if (StaticLib.unicodeStrLowerABC(item.get_name()).contains(StaticLib.unicodeStrLowerABC(filter))) {
                            addOk = true;
                        } else if (item.get_phone().startsWith(filter)) addOk = true;
                        else if (item.get_noatus_rd().startsWith(filter)) addOk = true;
                        else if (item.get_code().startsWith(filter)) addOk = true;
                        else if (item.get_inf_id().startsWith(filter)) addOk = true;
                        else addOk = false;
                    }
                }
                if (addOk) {
                    // distance() returns kilometres for unit "K", and the result is scaled to
                    // metres to compare with maxDistance. For example, 0.35 km gives 350 m.
                    double distance = distance(myLat, myLng, item.get_lat(), item.get_lng(), "K") * 1000;
                    item.set_distance(distance);
                    // Below 10 m the distance rule is off and every kept shop is set to state 1.
                    // From 10 m up, a shop with positive latitude and longitude farther than
                    // maxDistance becomes state 0, while one within range, or with a zero or
                    // negative coordinate, keeps the state it already had. With maxDistance 300, a
                    // shop 350 m away is disabled and one 250 m away is left as it was.
                    if (maxDistance < 10) item.set_state(1);
                    else {
                        // shops farther than the allowed distance are disabled
                        if (item.get_lat() > 0 && item.get_lng() > 0) {
                            Log.d("disance", item.get_name() + " d:" + distance);
                            if (distance > maxDistance) item.set_state(0);
                        }
                    }
                    lis.add(item);
                }

            }
        }
        // Above 10 metres the list is ordered by comparator type 2 (distance, nearest first).
        // Otherwise it is ordered by name.
        if (maxDistance > 10) Collections.sort(lis, new MyComparatorB(2));
        else Collections.sort(lis, new MyComparatorB(1));
        adapter.setData(lis);
        // The same adapter object is attached again after each rebuild.
        item_list.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // This menu item downloads the full contact list from the server.
            case R.id.itm_get_places:
                getContactList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The plan spinner in onCreate has its own anonymous listener, so these activity-level
     * listener methods are not the ones it calls.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    public void getContactList() {
        if (StaticLib.isConnectedToInternet(myContext)) {
            // Shops are cleared only once the server's list has parsed (in getShops_fromServer), so
            // the list is rebuilt from what the server returns. The database decides which shops
            // count as others and are kept.
            getShops_fromServer();
        } else {
            Toast.makeText(this, R.string.not_internet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
     * gives nautical miles, and times 1.1515 gives statute miles. Unit "K" then converts to
     * kilometres and "N" to nautical miles; any other unit returns miles. One degree of latitude
     * along a meridian gives 60 * 1.1515 = 69.09 miles, about 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    /*::  This function converts decimal degrees to radians             :*/
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /*::  This function converts radians to decimal degrees             :*/
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Orders shops by name for type 1, using String.compareTo and so by char code and
     * case-sensitive. Type 2 orders by the distance set in populateListSpinner, nearest first. Any
     * other type treats all shops as equal, and Collections.sort, being stable, then keeps the
     * input order.
     */
    public class MyComparatorB implements Comparator<Shop> {
        private int orderType;

        public MyComparatorB(int orderType) {
            this.orderType = orderType;
        }

        @Override
        public int compare(Shop lhs, Shop rhs) {
            int res = 0;
            if (orderType == 1) res = lhs.get_name().compareTo(rhs.get_name());
            else if (orderType == 2) res = Double.compare(lhs.get_distance(), rhs.get_distance());
            return res;
        }
    }

    /**
     * Opens a progress dialog that cannot be cancelled. Both server loads that open it close it
     * through stopPD in their success and error listeners.
     */
    private void startPD() {
        String msg = getString(R.string.get_shop_list_data);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog is open. If dismiss throws, the exception is swallowed and
     * pDialog keeps its value.
     */
    private void stopPD() {
        if (pDialog != null) {
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Posts the stored fix and merges the returned shop rows into the database without removing
     * any, then reloads the current plan's list from the database. Rows whose data_type is not
     * "shop" are ignored, and a row missing a field is skipped through the per-row catch.
     */
    private void getShops_fromServerNearby() {
        Log.d("get requist", "https://backend.example/mercury.php/nearby_contacts");
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        mRequestParams.put("lat", String.valueOf(sharedPrefs.getLong("mylocation_lat", 0) / 1E6));
        mRequestParams.put("lng", String.valueOf(sharedPrefs.getLong("mylocation_lng", 0) / 1E6));
        startPD();
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://backend.example/mercury.php/nearby_contacts", myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        stopPD();
                        List<Shop> shopArray = new ArrayList<Shop>();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject row;
                            try {
                                row = response.getJSONObject(i);
                                if (row.getString("data_type").equals("shop")) {
                                    Shop new_item = new Shop();
                                    new_item.set_id(row.getInt("id"));
                                    new_item.set_name(row.getString("name"));
                                    new_item.set_lat(row.getDouble("lat"));
                                    new_item.set_lng(row.getDouble("lng"));
                                    new_item.set_discount(row.getDouble("discount"));
                                    new_item.set_color(row.getInt("color"));
                                    new_item.set_color2(row.getInt("color2"));
                                    new_item.set_price_id(row.getInt("priceID"));
                                    new_item.set_order_seq(row.getInt("order"));
                                    new_item.set_balance(row.getDouble("balance"));
                                    new_item.set_borluulalt(row.getDouble("borluulalt"));
                                    new_item.set_zahialga(row.getDouble("zahialga"));
                                    new_item.setLongstr(row.getString("longstr"));
                                    new_item.set_status(1);
                                    shopArray.add(new_item);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The count in the toast is the number of shop rows parsed, not how many
                        // were new.
                        if (shopArray.size() > 0) {
                            db.addShopMulti(shopArray);
                            Toast.makeText(myContext, getString(R.string.get_nearbyshops_result_list) + shopArray.size(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(myContext, getString(R.string.get_nearbyshops_result_zero), Toast.LENGTH_SHORT).show();
                        }
                        // The reload runs even when nothing came back, and it shows the plan
                        // without the text filter.
                        populateListSpinnerDatabase();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("volley Error", error.toString());
                        stopPD();
                    }
                });
        // add it to the RequestQueue
        queue.add(jsObjRequest);
    }

    /**
     * Downloads shops, sell and return amounts, their activity records and plans in one POST with
     * no form fields, then swaps the stored server shops for the new ones.
     */
    private void getShops_fromServer() {
        Log.d("get requist", "https://backend.example/mercury.php/tseguud");
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        startPD();

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://backend.example/mercury.php/tseguud", myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Local products are loaded first because sell and rem rows take their
                        // name, category and box size from them. The category sent by the server
                        // is overwritten by the local one.
                        HashMap<Integer, Product> plist = db.getProductsAll();
                        stopPD();
                        List<Shop> shopArray = new ArrayList<Shop>();
                        List<ProductAmount> pArray = new ArrayList<ProductAmount>();
                        List<ShopPlan> planArray = new ArrayList<ShopPlan>();

                        List<MyActivity> mArray = new ArrayList<MyActivity>();

                        Log.d("Data", response.toString());
                        carlist = new HashMap<String, String>();
                        // Each row is routed by data_type. Unknown types are ignored, and a row
                        // missing a field is skipped through the per-row JSONException catch
                        // without stopping the loop. An error row (the server's error code) keeps
                        // the stored shops, as a network error does.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject row;
                            try {
                                row = response.getJSONObject(i);
                                if (row.has("error") && !row.has("data_type")) {
                                    Toast.makeText(myContext, getString(R.string.aldaa_garlaa) + row.getInt("error"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (row.getString("data_type").equals("shop")) {
                                    Shop new_item = new Shop();
                                    new_item.set_id(row.getInt("id"));
                                    new_item.set_name(row.getString("name"));
                                    new_item.set_lat(row.getDouble("lat"));
                                    new_item.set_lng(row.getDouble("lng"));
                                    new_item.set_discount(row.getDouble("discount"));
                                    new_item.set_color(row.getInt("color"));
                                    new_item.set_color2(row.getInt("color2"));
                                    new_item.set_price_id(row.getInt("priceID"));
                                    new_item.set_order_seq(row.getInt("order"));
                                    new_item.set_balance(row.getDouble("balance"));
                                    new_item.set_borluulalt(row.getDouble("borluulalt"));
                                    new_item.set_zahialga(row.getDouble("zahialga"));
                                    new_item.setLongstr(row.getString("longstr"));
                                    new_item.set_status(1);
                                    shopArray.add(new_item);
                                } else if (row.getString("data_type").equals("sell")) {
                                    // A sell row becomes a ProductAmount tagged "sell" for its
                                    // shop.
                                    ProductAmount cr_amount = new ProductAmount(row.getInt("shop_id"), "sell");
                                    cr_amount.set_product_id(row.getInt("product_id"));
                                    cr_amount.set_cat_id(row.getInt("cat_id"));
                                    cr_amount.set_amount(row.getDouble("amount"));
                                    cr_amount.set_price(row.getDouble("price"));
                                    cr_amount.set_discount(row.getDouble("discount"));
                                    cr_amount.set_bonus(row.getDouble("bonus"));
                                    if (plist.containsKey(cr_amount.get_product_id())) {
                                        cr_amount.set_name(plist.get(cr_amount.get_product_id()).get_name());
                                        cr_amount.set_cat_id(plist.get(cr_amount.get_product_id()).get_cat_id());
                                        cr_amount.set_in_box(plist.get(cr_amount.get_product_id()).get_in_box());
                                    } else {
                                        Toast.makeText(myContext, getString(R.string.get_shops_product_error), Toast.LENGTH_SHORT).show();
                                        // A sell row for a product missing locally aborts the
                                        // whole response before any database write. Shops,
                                        // amounts, activities and plans from this download are
                                        // then not saved at all, and the stored shops stay.
                                        return;
                                    }
                                    pArray.add(cr_amount);
                                } else if (row.getString("data_type").equals("sell_act")) {
                                    MyActivity order = new MyActivity();
                                    order.set_action("sell");
                                    order.set_order_id(row.getLong("order_id"));
                                    order.set_shop_id(row.getInt("shop_id"));
                                    order.set_type(row.getInt("type"));
                                    order.set_quantity(row.getLong("count"));
                                    order.setTotal_price(row.getDouble("total"));
                                    order.set_updated(false);
                                    order.set_comment(row.getString("comment"));
                                    if (row.has("head")) {
                                        order.set_head(row.getString("head"));
                                    } else order.set_head("");
                                    order.set_moddate(row.getLong("moddate"));

                                    mArray.add(order);
                                } else if (row.getString("data_type").equals("rem")) {
                                    // rem rows are stored as "remove" amounts and use the same
                                    // product lookup. An unknown product aborts the whole
                                    // response, just as for sell rows.
                                    ProductAmount cr_amount = new ProductAmount(row.getInt("shop_id"), "remove");
                                    cr_amount.set_product_id(row.getInt("product_id"));
                                    cr_amount.set_cat_id(row.getInt("cat_id"));
                                    cr_amount.set_amount(row.getDouble("amount"));
                                    cr_amount.set_price(row.getDouble("price"));
                                    cr_amount.set_discount(row.getDouble("discount"));
                                    cr_amount.set_bonus(row.getDouble("bonus"));
                                    if (plist.containsKey(cr_amount.get_product_id())) {
                                        cr_amount.set_name(plist.get(cr_amount.get_product_id()).get_name());
                                        cr_amount.set_cat_id(plist.get(cr_amount.get_product_id()).get_cat_id());
                                        cr_amount.set_in_box(plist.get(cr_amount.get_product_id()).get_in_box());
                                    } else {
                                        Toast.makeText(myContext, getString(R.string.get_shops_product_error2), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    pArray.add(cr_amount);
                                } else if (row.getString("data_type").equals("rem_act")) {
                                    MyActivity order = new MyActivity();
                                    order.set_action("remove");
                                    order.set_order_id(row.getLong("order_id"));
                                    order.set_shop_id(row.getInt("shop_id"));
                                    order.set_type(row.getInt("type"));
                                    order.set_quantity(row.getLong("count"));
                                    order.setTotal_price(row.getDouble("total"));
                                    if (row.has("head")) {
                                        order.set_head(row.getString("head"));
                                    } else order.set_head("");
                                    order.set_updated(false);
                                    order.set_comment(row.getString("comment"));
                                    order.set_moddate(row.getLong("moddate"));
                                    mArray.add(order);
                                } else if (row.getString("data_type").equals("plan")) {
                                    ShopPlan plan_item = new ShopPlan();
                                    plan_item.set_id(row.getInt("id"));
                                    plan_item.set_name(row.getString("name"));
                                    plan_item.set_shops(row.getString("shops"));
                                    plan_item.set_points(row.getString("points"));
                                    planArray.add(plan_item);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Everything is written only after the full array has parsed without a
                        // missing product, and only then are the old server shops and plans
                        // removed. The spinner is rebuilt even when the server returned nothing,
                        // so plan names match the database.
                        db.removeShopsExceptOthers();
                        // The removal has already run when the array is empty, so the stored
                        // server shops are gone and nothing replaces them.
                        if (response.length() > 0) {
                            db.addShopMulti(shopArray);
                            db.addShopMultiOrder(pArray);
                            db.addOrUpdateActivityList(mArray);
                            db.addPlanMulti(planArray);
                            populateListSpinnerUpdate();
                            // The toast counts shop rows only.
                            Toast.makeText(myContext, getString(R.string.get_shops_result_list) + shopArray.size(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(myContext, getString(R.string.get_shops_result_zero), Toast.LENGTH_SHORT).show();
                            populateListSpinnerUpdate();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("volley Error", error.toString());
                        stopPD();
                    }
                });
        // add it to the RequestQueue
        queue.add(jsObjRequest);
    }

    /**
     * Button handler with the View signature; it runs the same download as the menu item.
     */
    public void refreshContacts(View view) {
        getContactList();
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Draws each shop row from the list it holds. The list is replaced with setData and single
     * rows with setItem, and each change notifies the ListView. While drawing, it records each
     * shop's row position in the outer shop_index.
     */
    public class LazyAdapter extends BaseAdapter {
        private Activity activity;
        private imageLoad2 imgLoad;
        private List<Shop> data;
        private LayoutInflater inflater = null;

        /**
         * setData must supply a list before the adapter is attached, since getCount reads
         * data.size().
         */
        public LazyAdapter(Activity act, List<Shop> items) {
            activity = act;
            data = items;
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imgLoad = new imageLoad2();
            imgLoad.initVolley(myContext);
        }

        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position rather than the Shop, so callers read data directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Appends to the held list. After setData that is the caller's own list object, so the
         * caller sees the addition too.
         */
        public void addShop(Shop shop) {
            data.add(shop);
            notifyDataSetChanged();
        }

        public void setData(List<Shop> items) {
            data = items;
            notifyDataSetChanged();
        }

        public void setItem(int index, Shop shop) {
            data.set(index, shop);
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Recycled row views are reused, and only a null convertView inflates a new row. Every
            // view below must therefore be set for each shop, as the key_type and badge branches
            // do.
            if (convertView == null) vi = inflater.inflate(R.layout.row_item_shoplist, null);
            TextView title = (TextView) vi.findViewById(R.id.title); // title
            TextView artist = (TextView) vi.findViewById(R.id.artist); // artist
            TextView duration = (TextView) vi.findViewById(R.id.duration); // duration
            TextView key_type = (TextView) vi.findViewById(R.id.key_type);
            ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image); // thumb image
            TextView color1 = (TextView) vi.findViewById(R.id.list_image_Color1);
            Shop shop = data.get(position);
            boolean color_change = false;
            boolean missing = false;       // Visualise problems
            // The title starts with the row position, so the numbers follow the current filter and
            // sort rather than the shop.
            title.setText(position + ". " + shop.get_name());
            String atx = "#" + shop.get_id();
            // Written as rows are drawn; this is how onResume later finds this shop's row.
            shop_index.put(shop.get_id(), position);

            // A row is flagged as missing data when the code has at most 1 character, the rd at
            // most 2, the company is non-null with under 3, or the phone has at most 3. A null
            // code, rd or phone also counts, but a null company does not.
            if (shop.get_code() != null && shop.get_code().length() > 1) atx += " ,Код: " + shop.get_code();
            else missing = true;

            if (shop.get_inf_id() != null && shop.get_inf_id().length() > 1)
                atx += " ,Код2: " + shop.get_inf_id();

            if (shop.get_noatus_rd() != null && shop.get_noatus_rd().length() > 2)
                atx += " ,РД: " + shop.get_noatus_rd();
            else missing = true;
            try {
                // color2 picks the side strip colour: 1 green, 2 orange, 3 red, 4 yellow, anything
                // else black.
                switch (shop.get_color2()) {
                    case 1:
                        color1.setBackgroundColor(getResources().getColor(R.color.Green));
                        break;
                    case 2:
                        color1.setBackgroundColor(getResources().getColor(R.color.Orange));
                        break;
                    case 3:
                        color1.setBackgroundColor(getResources().getColor(R.color.Red));
                        break;
                    case 4:
                        color1.setBackgroundColor(getResources().getColor(R.color.Yellow));
                        break;
                    default:
                        color1.setBackgroundColor(getResources().getColor(R.color.Black));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (shop.get_company() != null && shop.get_company().length() < 3) missing = true;

            if (shop.get_phone() != null && shop.get_phone().length() > 3) {
                atx += " ,Утас: " + shop.get_phone();
            } else missing = true;

            if (shop.get_opt_key("key_type") != null &&
                    !shop.get_opt_key("key_type").isEmpty()) {
                key_type.setText(shop.get_opt_key("key_type"));
                key_type.setVisibility(View.VISIBLE);
            } else {
                key_type.setText("");
                key_type.setVisibility(View.GONE);
            }


            // The title colour goes by priority: a disabled state gives gray, a balance above 1
            // gives red, and missing data gives blue. Only when none of these applies does the
            // shop's own colour index 0 to 4 choose, with unknown values black.
            if (shop.get_state() == 0) {
                title.setTextColor(Color.GRAY);
                color_change = true;
            } else if (shop.get_balance() != null && shop.get_balance() > 1) {
                title.setTextColor(Color.RED);
                color_change = true;
            } else if (missing) {
                title.setTextColor(Color.BLUE);
                color_change = true;
            } else {
                title.setTextColor(Color.BLACK);
            }
            if (!color_change) {
                switch (shop.get_color()) {
                    case 0:
                        title.setTextColor(Color.BLACK);
                        break;
                    case 1:

                        title.setTextColor(Color.rgb(42, 107, 59));
                        break;
                    case 2:
                        title.setTextColor(Color.BLUE);
                        break;
                    case 3:
                        title.setTextColor(Color.rgb(71, 23, 56));
                        break;
                    case 4:
                        title.setTextColor(Color.rgb(138, 28, 28));
                        break;
                    default:
                        title.setTextColor(Color.BLACK);
                }

            }
            if (shop.get_address() != null && shop.get_address().length() > 3) {
                atx += " ,Хаяг, " + shop.get_address();
            }
            artist.setText(atx);
            duration.setText(shop.get_type());
            if (shop.get_profile() != null && shop.get_profile().length() > 1) {
                thumb_image.setVisibility(View.VISIBLE);
                // The folder is the asp id left-padded with zeros to 6 characters, so asp 42 gives
                // "000042/96x96/".
                String folder = String.format("%6s", "" + db.getAsp()).replace(' ', '0') + "/96x96/";
                imgLoad.showImage("https://media.example/upload/" + folder + shop.get_profile(), thumb_image, 96);
            } else thumb_image.setVisibility(View.GONE);

            TextView yes_sell = (TextView) vi.findViewById(R.id.yes_sell);
            TextView yes_tatan_avalt = (TextView) vi.findViewById(R.id.yes_tatan_avalt);
            TextView yes_order = (TextView) vi.findViewById(R.id.yes_order);
            TextView yes_edited = (TextView) vi.findViewById(R.id.yes_edited);
            TextView yes_orlogo = (TextView) vi.findViewById(R.id.yes_orlogo);
            TextView yes_photo = (TextView) vi.findViewById(R.id.yes_photo);
            TextView yes_comment = (TextView) vi.findViewById(R.id.yes_comment);
            TextView yes_payment = (TextView) vi.findViewById(R.id.yes_payment);
            TextView yes_toollogo = (TextView) vi.findViewById(R.id.yes_toollogo);
            TextView yes_remove = (TextView) vi.findViewById(R.id.yes_remove);
            // Each badge shows only when its key is in the shop's updated list.
            if (shop.get_updatedlist().containsKey("sell")) yes_sell.setVisibility(View.VISIBLE);
            else yes_sell.setVisibility(View.GONE);
            if (shop.get_updatedlist().containsKey("order")) yes_order.setVisibility(View.VISIBLE);
            else yes_order.setVisibility(View.GONE);
            if (shop.get_updatedlist().containsKey("orlogo")) yes_orlogo.setVisibility(View.VISIBLE);
            else yes_orlogo.setVisibility(View.GONE);
            if (shop.get_updatedlist().containsKey("tatan")) yes_tatan_avalt.setVisibility(View.VISIBLE);
            else yes_tatan_avalt.setVisibility(View.GONE);
            if (shop.get_updatedlist().containsKey("photo")) yes_photo.setVisibility(View.VISIBLE);
            else yes_photo.setVisibility(View.GONE);

            if (shop.get_updatedlist().containsKey("comment"))
                yes_comment.setVisibility(View.VISIBLE);
            else yes_comment.setVisibility(View.GONE);

            if (shop.get_updatedlist().containsKey("edited")) yes_edited.setVisibility(View.VISIBLE);
            else yes_edited.setVisibility(View.GONE);

            if (shop.get_updatedlist().containsKey("toollogo")) yes_toollogo.setVisibility(View.VISIBLE);
            else yes_toollogo.setVisibility(View.GONE);
            if (shop.get_updatedlist().containsKey("payment")) yes_payment.setVisibility(View.VISIBLE);
            else yes_payment.setVisibility(View.GONE);
            if (shop.get_updatedlist().containsKey("remove")) yes_remove.setVisibility(View.VISIBLE);
            else yes_remove.setVisibility(View.GONE);

            // The tatan badge also shows for achilt. This check runs after the tatan one, so it
            // hides the badge only when neither key is present.
            if (shop.get_updatedlist().containsKey("achilt"))
                yes_tatan_avalt.setVisibility(View.VISIBLE);
            else if (!shop.get_updatedlist().containsKey("tatan")) yes_tatan_avalt.setVisibility(View.GONE);


            return vi;
        }
    }

}
