/*
 * Shows a single shop's work screen. It loads the shop from the local database by the id passed in
 * the intent, shows images, and hides or disables action buttons according to stored settings.
 * Every resume reloads the shop, redraws the local totals, and, when online, posts the device
 * location to the server; the reply fills the payment summary, and a failed or offline fetch still
 * draws it from the current fields. The action buttons open other screens with shop data passed as
 * string extras, most of them first gated by checkInfo. A GPS update shows the last stored
 * location in a dialog and, on save, writes it locally and then to the server.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.ProductLocation;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public methods taking a single View have the signature Android uses for layout onClick handlers;
 * each of them reads currentShop, so it must already be loaded by onCreate.
 */
public class ShopActivity extends Activity {

    /**
     * The application context is used for toasts, connectivity checks and image loading.
     */
    Context myContext;
    /**
     * Replaced with a fresh database copy on every resume. Coordinates set by updateGPS live only
     * here until the dialog's save writes them, so a resume in between reloads the stored ones.
     */
    Shop currentShop;
    /**
     * Stays empty until the temperature dialog is saved. checkInfo(true) treats null or empty as
     * not entered, and the value is forwarded to the sell and order screens.
     */
    String temp_str = "";
    ManagerDB db;
    /**
     * Device credentials and the device id are passed to every CustomRequest built here.
     */
    private String myIMEI;
    private String myPass;
    private String myDevId;
    /**
     * Read from preferences with default "0" and handed to the ManagerDB constructor, so it
     * decides which data set the database calls see.
     */
    private String current_AspId;
    SharedPreferences sharedPrefs;
    private BroadcastReceiver mReceiver;
    /**
     * Both start at 0.0 in onCreate and change only on a successful server reply.
     * updateCounters_Payment prints each one only when it is above zero.
     */
    private Double myTotalOrder, myTotalSale;
    /**
     * Left null until a reply with success equal to 1 arrives; updateCounters_Payment checks for
     * null before comparing.
     */
    private Double myCreditLoan;
    private Double myCreditBal;
    /**
     * Basket count from the server reply. It is printed in the summary when positive and passed to
     * the basket screen.
     */
    private int myBasketBal = 0;
    private List<ProductLocation> prodLoc = null;
    private ImageView myImage;
    private imageLoad2 imgLoad;
    /**
     * Created lazily by getPointFrom, reused across resumes, and stopped in onDestroy; null means
     * no fetch has run yet.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shop);

        myContext = getApplicationContext();

        // The same preferences file supplies the asp id, credentials and the last stored location.
        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        current_AspId = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, current_AspId);

        Intent i = this.getIntent();
        // shop_id stays 0 when the extra is missing or empty. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int shop_id = 0;
        myTotalOrder = myTotalSale = 0.0;
        String shop_id_str = i.getStringExtra("shop_id");
        if (shop_id_str != null && !shop_id_str.isEmpty()) {
            shop_id = Integer.valueOf(shop_id_str);
        }

        currentShop = db.getShopById(shop_id);

        Button btn_sell = (Button) findViewById(R.id.btn_sell);
        Button btn_tatan = (Button) findViewById(R.id.btn_tatan);
        Button btn_order = (Button) findViewById(R.id.btn_order);
        Button btn_orlogo = (Button) findViewById(R.id.btn_orlogo);
        Button btn_medeelel = (Button) findViewById(R.id.btn_medeelel);
        Button btn_photo = (Button) findViewById(R.id.btn_photo);
        Button btn_history = (Button) findViewById(R.id.btn_history);
        Button btn_comment = (Button) findViewById(R.id.btn_comment);
        Button btn_payment = (Button) findViewById(R.id.btn_Payment);
        Button btn_toollogo = (Button) findViewById(R.id.btn_toollogo);
        Button btn_remove = (Button) findViewById(R.id.btn_remove);
        Button btn_achilt = (Button) findViewById(R.id.Button_Delivery);
        Button btn_gpsupdate = (Button) findViewById(R.id.btn_gpsupdate);

        // Pads the asp number with zeros to six characters. For example, 42 becomes "    42" and
        // then "000042/300x300/". Longer values are kept whole, because %6s only sets a minimum
        // width.
        String folder = String.format("%6s", "" + db.getAsp()).replace(' ', '0') + "/300x300/";

        ImageView thumb_image = (ImageView) findViewById(R.id.shop_profile);
        imgLoad = new imageLoad2();
        imgLoad.initVolley(myContext);
        // The profile image is fetched only when the shop has a non-empty profile name; otherwise
        // the view is removed from the layout.
        if (currentShop.get_profile() != null && currentShop.get_profile().length() > 0) {
            imgLoad.showImage("https://upload1.fleet.example/upload/" + folder + currentShop.get_profile(), thumb_image, 300);
        } else thumb_image.setVisibility(View.GONE);

        // Missing preferences default to empty strings. The device id is read from the database
        // settings, not from preferences.
        myIMEI = sharedPrefs.getString("device_imei", "");
        myPass = sharedPrefs.getString("password", "");
        myDevId = db.getSetting("device_android_id");

        // If no logo is configured, the default file name is used, so a logo request is always
        // made.
        String userlogo = db.getSettingDef("company_logo", "manager_icon.png");
        myImage = (ImageView) findViewById(R.id.myLogoPrint);

        imgLoad.showImage("https://upload1.fleet.example/upload/" + userlogo, myImage, 300);

        // Each action button stays visible only when its setting equals "1"; any other value,
        // including empty, hides it. The sell, collect and income buttons stay visible but
        // disabled while seller_shop_id is "0".
        if (!db.getSetting("show_borluulalt").equals("1")) {
            btn_sell.setVisibility(View.GONE);
        } else {
            if (db.getSetting("seller_shop_id").equals("0")) btn_sell.setEnabled(false);
        }

        if (!db.getSetting("show_tatan_avalt").equals("1")) {
            btn_tatan.setVisibility(View.GONE);
        } else {
            if (db.getSetting("seller_shop_id").equals("0")) btn_tatan.setEnabled(false);
        }

        if (!db.getSetting("show_zahialga").equals("1")) {
            btn_order.setVisibility(View.GONE);
        } else {
            // The order button is disabled when the shop's contacted option equals that exact
            // text. A null or any other value leaves it enabled.
            String contacted = currentShop.get_opt_key("contacted");

            if (contacted != null && contacted.equals("Харилцахгүй болсон"))
                btn_order.setEnabled(false);

        }

        if (!db.getSetting("gps_update").equals("1")) {
            btn_gpsupdate.setVisibility(View.GONE);
        }

        if (!db.getSetting("show_orlogo").equals("1")) {
            btn_orlogo.setVisibility(View.GONE);
        } else {
            if (db.getSetting("seller_shop_id").equals("0")) btn_orlogo.setEnabled(false);
        }

        if (!db.getSetting("show_medeelel").equals("1")) {
            btn_medeelel.setVisibility(View.GONE);
        }

        if (!db.getSetting("show_photo").equals("1")) {
            btn_photo.setVisibility(View.GONE);
        }

        if (!db.getSetting("show_history").equals("1")) {
            btn_history.setVisibility(View.GONE);
        }

        if (!db.getSetting("show_comment").equals("1")) {
            btn_comment.setVisibility(View.GONE);
        }

        // Unlike the other buttons, payment is hidden only on "0", so an empty or unknown value
        // still shows it. A non-empty label_cash replaces the button text.
        if (db.getSetting("show_payment").equals("0")) {
            btn_payment.setVisibility(View.GONE);
        } else {
            String label = db.getSetting("label_cash");
            if (label.length() > 0)
                btn_payment.setText(label);
        }

        if (!db.getSetting("show_toollogo").equals("1")) {
            btn_toollogo.setVisibility(View.GONE);
        }

        if (!db.getSetting("show_remove").equals("1")) {
            btn_remove.setVisibility(View.GONE);
        }

        if (!db.getSetting("show_achilt").equals("1")) {
            btn_achilt.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        Log.d("SHOP", "on resss");
        // The id comes from the shop loaded earlier, and the reload makes edits made in other
        // screens appear here.
        int shop_id = currentShop.get_id();
        currentShop = db.getShopById(shop_id);
        // Local counters are drawn right away. The payment summary is drawn either when the server
        // callback fires or immediately when offline or when the id is not positive.
        updateCounters();
        if (StaticLib.isConnectedToInternet(myContext) && shop_id > 0) {
            getPointFrom();
        } else updateCounters_Payment();

        IntentFilter intentFilter = new IntentFilter("mn.btgt.manager.MAIN");
        // The receiver of an earlier resume is replaced, so only one stays registered.
        if (mReceiver != null) unregisterReceiver(mReceiver);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives 0, which matches no case and is ignored.
                int value = intent.getIntExtra("VALUE", 0);

                switch (value) {
                    // re-enables the GPS update button
                    case 10001:
                        Button btn_gpsupdate = (Button) findViewById(R.id.btn_gpsupdate);
                        btn_gpsupdate.setEnabled(true);
                        break;
                }
            }
        };


        // The receiver only handles broadcasts whose action matches the filter string.
        registerReceiver(mReceiver, intentFilter);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // This unregisters the receiver registered by the most recent resume.
        unregisterReceiver(mReceiver);
        // Stopping the queue cancels dispatch of pending requests, so the callbacks that touch
        // views do not run after the screen is gone.
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    private String updateGPS() {
        // Coordinates are stored as whole millionths of a degree. For example, 47918873 divided by
        // 1E6 is 47.918873. Missing keys give 0.0.
        double lat = (double) sharedPrefs.getLong("mylocation_lat", 0) / 1E6, lng = (double) sharedPrefs.getLong("mylocation_lng", 0) / 1E6;
        // A missing time gives 0, so now - ltime is far above the limit and the location is
        // treated as stale.
        Long ltime = sharedPrefs.getLong("mylocation_time", 0L), now = System.currentTimeMillis();
        // The date pattern includes literal text and formats in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy - MM - dd өдөр HH:mm:ss");
        String dateString = sdf.format(new Date(ltime));
        String res = "";
        // the stored location is only used if it is younger than 10 minutes
        if (now - ltime < 600000L) {
            // Updates the in-memory shop only. The local database and the server receive the
            // coordinates when the user confirms in the dialog.
            currentShop.set_lat(lat);
            currentShop.set_lng(lng);
            res = "Өргөрөг:" + lat + " Уртраг:" + lng + "\nЦаг :" + dateString;
        } else
            Toast.makeText(myContext, "Таны байршил тогтоогдоогүй байна. Цаг:" + dateString, Toast.LENGTH_LONG).show();
        // Returns an empty string when the fix is stale; showGpsUpdate relies on this to skip the
        // dialog.
        return res;
    }

    private void getPointFrom() {
        // One queue serves every resume and is stopped in onDestroy.
        if (queue == null) queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        // The device's stored location, not the shop's, is sent with the shop id, using the same
        // micro-degree conversion as updateGPS.
        double lng = (double) sharedPrefs.getLong("mylocation_lng", 0) / 1E6, lat = (double) sharedPrefs.getLong("mylocation_lat", 0) / 1E6;

        mRequestParams.put("latitude", String.valueOf(lat));
        mRequestParams.put("longitude", String.valueOf(lng));
        mRequestParams.put("shopId", "" + currentShop.get_id());
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.fleet.example/mercury.php/tseg_score", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("response", response.toString());
                try {
                    // Only the first element of the reply array is read. An empty array or a
                    // missing key throws, and the catch block still redraws the summary.
                    JSONObject row = response.getJSONObject(0);
                    // Any success value other than 1 keeps the previous totals. The summary is
                    // redrawn in every outcome, so the shop's own payment info always appears.
                    if (row.getInt("success") == 1) {
                        myTotalSale = row.getDouble("sale");
                        myTotalOrder = row.getDouble("order");
                        myCreditLoan = row.getDouble("credit");
                        myCreditBal = row.getDouble("bal");
                        myBasketBal = row.getInt("basket");
                    }
                    updateCounters_Payment();
                } catch (Exception err) {
                    Log.d("volley Error obj", err.toString());
                    updateCounters_Payment();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error leaves all totals as they were before the request.
                updateCounters_Payment();
                Log.d("volley Error", error.toString());
            }
        });

        queue.add(jsObjRequest);
    }

    private boolean checkInfo(boolean temprature) {
        // Completeness is enforced only when show_medeelel is "1". It requires a phone of at least
        // 5 characters, a noatus_rd of at least 3, a non-null company of at least 3 and a name of
        // at least 2. For example, the phone "1234" fails and the method returns false after the
        // toast.
        if (db.getSetting("show_medeelel").equals("1") && (currentShop.get_phone().length() < 5 || currentShop.get_noatus_rd().length() < 3 || currentShop.get_company() == null || currentShop.get_company().length() < 3 || currentShop.get_name().length() < 2)) {
            Toast.makeText(myContext, getString(R.string.shop_info_not_complited), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The temperature is required only for callers passing true (sell and order) and only
            // while pre_temprature is "1". show() does not block, so this returns false and the
            // user taps the action again after saving.
            if (temprature && db.getSetting("pre_temprature").equals("1") && (temp_str == null || temp_str.length() == 0)) {
                Toast.makeText(myContext, getString(R.string.shop_temprature_pre), Toast.LENGTH_SHORT).show();
                showTempratureDialog();
                return false;
            } else return true;
        }
    }

    private void updateCounters_Payment() {
        TextView shopPaymentTxt = (TextView) findViewById(R.id.shop_info_payment);
        // The text starts from the shop's own payment info, and the server totals are appended to
        // it.
        String pinfo = currentShop.get_payment_info();

        // tas is the separator: empty before the first appended total and a newline after it, so
        // the totals end up on separate lines.
        String tas = "";
        if (myTotalSale != null && myTotalSale > 0) {
            pinfo += tas + getString(R.string.lbl_total_sale_shop) + StaticLib.formatNumber(myTotalSale);
            tas = "\n";
        }
        if (myTotalOrder != null && myTotalOrder > 0) {
            pinfo += tas + getString(R.string.lbl_total_order_shop) + StaticLib.formatNumber(myTotalOrder);
            tas = "\n";
        }
        // Loan and available balance are shown only above 100, while sale and order are shown
        // above 0.
        if (myCreditLoan != null && myCreditLoan > 100) {
            pinfo += tas + getString(R.string.lbl_total_loan_shop) + StaticLib.formatNumber(myCreditLoan);
            tas = "\n";
        }
        if (myCreditBal != null && myCreditBal > 100) {
            pinfo += tas + getString(R.string.lbl_total_loan_avl_shop) + StaticLib.formatNumber(myCreditBal);
            tas = "\n";
        }
        if (myBasketBal > 0) {
            pinfo += tas + getString(R.string.lbl_basket_balance) + " : " + myBasketBal;
        }

        // When nothing is collected, the view is hidden instead of showing an empty line.
        if (pinfo != null && pinfo.length() > 0) {
            shopPaymentTxt.setText(pinfo);
            shopPaymentTxt.setVisibility(View.VISIBLE);
        } else {
            shopPaymentTxt.setVisibility(View.GONE);
        }
    }

    private void updateCounters() {
        TextView str_title = (TextView) findViewById(R.id.shop_title);
        str_title.setText(currentShop.get_name());
        TextView shopInfotxt = (TextView) findViewById(R.id.shop_info_txt);
        // The address line is shown only when non-empty.
        if (currentShop.get_phoneAddress().length() > 0) {
            shopInfotxt.setText(currentShop.get_phoneAddress());
            shopInfotxt.setVisibility(View.VISIBLE);
        } else shopInfotxt.setVisibility(View.GONE);

        TextView txt_sell_count = (TextView) findViewById(R.id.txt_sell_count);
        txt_sell_count.setVisibility(View.VISIBLE);
        // The totals map is read by the keys count, dtotal, discount and qty. For example, dtotal
        // 15000, discount 5, qty 12.0 and count 3.0 give the label total text, the formatted
        // 15000, " 5%" and then " (12 / 3)".
        HashMap<String, Double> sell_total = db.getProductsTotal(currentShop.get_id(), "sell");
        if (sell_total.get("count") > 0) {
            String lbl_amt = getString(R.string.lbl_total) + StaticLib.formatNumber(sell_total.get("dtotal"));
            if (sell_total.get("discount") > 0)
                lbl_amt += " " + StaticLib.formatNumber(sell_total.get("discount")) + "%";
            lbl_amt += " (" + sell_total.get("qty").intValue() + " / " + sell_total.get("count").intValue() + ")";
            txt_sell_count.setText(lbl_amt);
        } else {
            txt_sell_count.setVisibility(View.GONE);
            // When a type has no product lines, its empty order is cleared from the database, so
            // drawing the counters also writes to the database. The same rule is repeated for each
            // type below.
            db.clearEmptyOrder(currentShop.get_id(), "sell");
        }


        TextView txt_tatan_count = (TextView) findViewById(R.id.txt_tatan_count);
        txt_tatan_count.setVisibility(View.VISIBLE);
        HashMap<String, Double> tatan_total = db.getProductsTotal(currentShop.get_id(), "tatan");
        if (tatan_total.get("count") > 0) {
            String lbl_amt = getString(R.string.lbl_total) + StaticLib.formatNumber(tatan_total.get("dtotal"));
            // Same label format as the sell block, for the collect totals.
            if (tatan_total.get("discount") > 0)
                lbl_amt += " " + StaticLib.formatNumber(tatan_total.get("discount")) + "%";
            lbl_amt += " (" + tatan_total.get("qty").intValue() + " / " + tatan_total.get("count").intValue() + ")";
            txt_tatan_count.setText(lbl_amt);
        } else {
            txt_tatan_count.setVisibility(View.GONE);
            db.clearEmptyOrder(currentShop.get_id(), "tatan");
        }

        TextView txt_remove_count = (TextView) findViewById(R.id.txt_remove_count);
        txt_remove_count.setVisibility(View.VISIBLE);
        HashMap<String, Double> remove_total = db.getProductsTotal(currentShop.get_id(), "remove");
        if (remove_total.get("count") > 0) {
            String lbl_amt = getString(R.string.lbl_total) + StaticLib.formatNumber(remove_total.get("dtotal"));
            // Same label format, for the remove totals.
            if (remove_total.get("discount") > 0)
                lbl_amt += " " + StaticLib.formatNumber(remove_total.get("discount")) + "%";
            lbl_amt += " (" + remove_total.get("qty").intValue() + " / " + remove_total.get("count").intValue() + ")";
            txt_remove_count.setText(lbl_amt);
        } else {
            txt_remove_count.setVisibility(View.GONE);
            db.clearEmptyOrder(currentShop.get_id(), "remove");
        }

        TextView txt_achilt = (TextView) findViewById(R.id.txt_achilt_count);
        txt_achilt.setVisibility(View.VISIBLE);
        HashMap<String, Double> achilt_total = db.getProductsTotal(currentShop.get_id(), "achilt");
        if (achilt_total.get("count") > 0) {
            String lbl_amt = getString(R.string.lbl_total) + StaticLib.formatNumber(achilt_total.get("dtotal"));
            // Same label format, for the delivery totals; this block also clears the empty order.
            if (achilt_total.get("discount") > 0)
                lbl_amt += " " + StaticLib.formatNumber(achilt_total.get("discount")) + "%";
            lbl_amt += " (" + achilt_total.get("qty").intValue() + " / " + achilt_total.get("count").intValue() + ")";
            txt_achilt.setText(lbl_amt);
        } else {
            txt_achilt.setVisibility(View.GONE);
            db.clearEmptyOrder(currentShop.get_id(), "achilt");
        }


        TextView txt_toollogo = (TextView) findViewById(R.id.txt_toollogo_count);
        txt_toollogo.setVisibility(View.VISIBLE);
        HashMap<String, Double> toollogo_total = db.getProductsTotal(currentShop.get_id(), "toollogo");
        if (toollogo_total.get("count") > 0) {
            String lbl_amt = getString(R.string.lbl_total) + StaticLib.formatNumber(toollogo_total.get("dtotal"));
            // Same label format, for the toollogo totals.
            if (toollogo_total.get("discount") > 0)
                lbl_amt += " " + StaticLib.formatNumber(toollogo_total.get("discount")) + "%";
            lbl_amt += " (" + toollogo_total.get("qty").intValue() + " / " + toollogo_total.get("count").intValue() + ")";
            txt_toollogo.setText(lbl_amt);
        } else {
            txt_toollogo.setVisibility(View.GONE);
            db.clearEmptyOrder(currentShop.get_id(), "toollogo");
        }


        TextView txt_order_count = (TextView) findViewById(R.id.txt_order_count);
        txt_order_count.setVisibility(View.VISIBLE);
        HashMap<String, Double> order_total = db.getProductsTotal(currentShop.get_id(), "order");
        if (order_total.get("count") > 0) {
            String lbl_amt = getString(R.string.lbl_total) + StaticLib.formatNumber(order_total.get("dtotal"));
            // Same label format, for the order totals.
            if (order_total.get("discount") > 0)
                lbl_amt += " " + StaticLib.formatNumber(order_total.get("discount")) + "%";
            lbl_amt += " (" + order_total.get("qty").intValue() + " / " + order_total.get("count").intValue() + ")";
            txt_order_count.setText(lbl_amt);
        } else {
            txt_order_count.setVisibility(View.GONE);
            db.clearEmptyOrder(currentShop.get_id(), "order");
        }

        TextView txt_Payment_count = (TextView) findViewById(R.id.txt_Payment_count);
        // Payment is read as an activity total, not product lines. The 0.1 threshold hides zero
        // and near-zero amounts.
        MyActivity pmnt = db.getMyActivity(currentShop.get_id(), "payment");
        if (pmnt.getTotal_price() > .1) {
            txt_Payment_count.setVisibility(View.VISIBLE);
            txt_Payment_count.setText(StaticLib.formatNumber(pmnt.getTotal_price()) + " төг.");
        } else txt_Payment_count.setVisibility(View.GONE);

        TextView txt_orlogo_count = (TextView) findViewById(R.id.txt_orlogo_count);
        txt_orlogo_count.setVisibility(View.VISIBLE);
        HashMap<String, Double> orlogo_total = db.getProductsTotal(currentShop.get_id(), "orlogo");
        // Unlike the other types, an empty income total only hides the view and does not clear an
        // order.
        if (orlogo_total.get("count") > 0) {
            String lbl_amt = getString(R.string.lbl_total) + StaticLib.formatNumber(orlogo_total.get("dtotal"));
            if (orlogo_total.get("discount") > 0)
                lbl_amt += " " + StaticLib.formatNumber(orlogo_total.get("discount")) + "%";
            lbl_amt += " (" + orlogo_total.get("qty").intValue() + " / " + orlogo_total.get("count").intValue() + ")";
            txt_orlogo_count.setText(lbl_amt);
        } else txt_orlogo_count.setVisibility(View.GONE);

        TextView txt_photo_count = (TextView) findViewById(R.id.txt_photo_count);
        txt_photo_count.setVisibility(View.VISIBLE);
        // The label is shown with the count only when at least one photo is stored.
        int photo_count = getPhotoCount();
        if (photo_count > 0) {
            txt_photo_count.setText("Зураг: " + photo_count);
            txt_photo_count.setVisibility(View.VISIBLE);
        } else txt_photo_count.setVisibility(View.GONE);

        TextView txt_comment_count = (TextView) findViewById(R.id.txt_comment_count);
        txt_comment_count.setVisibility(View.VISIBLE);
        // The comment label is hidden when the count is zero.
        int comment_count = db.getCommentsCount(currentShop.get_id());
        if (comment_count > 0) {
            txt_comment_count.setText("Сэтгэгдлийн тоо: " + comment_count);
        } else txt_comment_count.setVisibility(View.GONE);

        TextView txt_delivery_count = (TextView) findViewById(R.id.txt_delivery_count);
        // The view is shown and then hidden straight away, so the delivery count is never visible.
        txt_delivery_count.setVisibility(View.VISIBLE);
        txt_delivery_count.setVisibility(View.GONE);
        str_title.setText(currentShop.get_name());

        Log.d("opt Data", currentShop.show_optDatas());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itm_delete_sell:
                // Clears the sell quantities and activity for this shop. It then calls onResume
                // directly to redraw, which also reloads the shop and re-registers the receiver.
                db.removeProductAmount("sell", currentShop.get_id());
                db.removeActivity("sell", currentShop.get_id());
                onResume();
                return true;
            case R.id.itm_delete_order:
                // Same as the sell branch, for orders.
                db.removeProductAmount("order", currentShop.get_id());
                db.removeActivity("order", currentShop.get_id());
                onResume();
                return true;
            case R.id.itm_delete_photo:
                // Photos are deleted and the screen is redrawn so the photo count disappears.
                deletePhotos();
                onResume();
                return true;
            case R.id.itm_delete_shop:
                // No redraw here, because deleteShop either only shows a toast or closes the
                // screen.
                deleteShop();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void deletePhotos() {
        db.deletePhotos(currentShop.get_id());
    }

    private void deleteShop() {
        // A shop that still holds data is kept and the user is asked to send it first. Otherwise
        // the shop row and its photos are removed and the screen closes.
        if (db.shopHasData(currentShop.get_id()))
            Toast.makeText(this, "Дэлгүүрийн мэдээллийг илгээнэ үү!", Toast.LENGTH_LONG).show();
        else {
            db.removeShopById(currentShop.get_id());
            db.deletePhotos(currentShop.get_id());
            finish();
        }
    }

    public void showSell(View view) {
        // Passing true makes the temperature a requirement for selling. All extras are strings,
        // and the score and discount come from the shop.
        if (checkInfo(true)) {
            Intent intent = new Intent(this, SellActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("price_id", String.valueOf(currentShop.get_price_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            intent.putExtra("temprature", temp_str);
            intent.putExtra("my_action", "sell");
            intent.putExtra("prev_score", String.valueOf(currentShop.get_score()));
            intent.putExtra("discount", String.valueOf(currentShop.get_discount()));
            intent.putExtra("myCreditLoan", String.valueOf(myCreditLoan));
            startActivity(intent);
        }
    }

    public void showOrder(View view) {
        // Identical to showSell except for my_action "order".
        if (checkInfo(true)) {
            Intent intent = new Intent(this, SellActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("price_id", String.valueOf(currentShop.get_price_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            intent.putExtra("temprature", temp_str);
            intent.putExtra("my_action", "order");
            intent.putExtra("prev_score", String.valueOf(currentShop.get_score()));
            intent.putExtra("discount", String.valueOf(currentShop.get_discount()));
            intent.putExtra("myCreditLoan", String.valueOf(myCreditLoan));
            startActivity(intent);
        }
    }

    public void showTatan(View view) {
        // Collecting skips the temperature check and sends a zero score and zero discount instead
        // of the shop's values.
        if (checkInfo(false)) {
            Intent intent = new Intent(this, SellActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("price_id", String.valueOf(currentShop.get_price_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            intent.putExtra("my_action", "tatan");
            intent.putExtra("prev_score", "0");
            intent.putExtra("discount", "0.0");
            intent.putExtra("myCreditLoan", String.valueOf(myCreditLoan));
            startActivity(intent);
        }
    }

    public void showRemove(View view) {
        // Same extras as collecting, with my_action "remove".
        if (checkInfo(false)) {
            Intent intent = new Intent(this, SellActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("price_id", String.valueOf(currentShop.get_price_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            intent.putExtra("my_action", "remove");
            intent.putExtra("prev_score", "0");
            intent.putExtra("discount", "0.0");
            intent.putExtra("myCreditLoan", String.valueOf(myCreditLoan));
            startActivity(intent);
        }
    }

    public void showAchilt(View view) {
        // Unlike sell and collect, no price_id extra is sent here.
        if (checkInfo(false)) {
            Intent intent = new Intent(this, SellActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            intent.putExtra("my_action", "achilt");
            intent.putExtra("prev_score", "0");
            intent.putExtra("discount", "0.0");
            intent.putExtra("myCreditLoan", String.valueOf(myCreditLoan));
            startActivity(intent);
        }
    }

    public void showToollogo(View view) {
        // Like the delivery action, this sends no price_id.
        if (checkInfo(false)) {
            Intent intent = new Intent(this, SellActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            intent.putExtra("my_action", "toollogo");
            intent.putExtra("prev_score", "0");
            intent.putExtra("discount", "0.0");
            intent.putExtra("myCreditLoan", String.valueOf(myCreditLoan));
            startActivity(intent);
        }
    }

    public void showPayment(View view) {
        // "2" opens PaymentActivity and "1" opens Payment2Activity; any other value does nothing
        // on tap.
        String type = db.getSetting("show_payment");
        if (type.equals("2")) {
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("shop_name", String.valueOf(currentShop.get_name()));
            intent.putExtra("balance", currentShop.get_balance());
            startActivity(intent);
        } else if (type.equals("1")) {
            Intent intent = new Intent(this, Payment2Activity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("shop_name", String.valueOf(currentShop.get_name()));
            intent.putExtra("balance", currentShop.get_balance());
            startActivity(intent);
        }
    }

    public void showOrlogo(View view) {
        // Income uses the fixed zero score and discount like collecting, and does include
        // price_id.
        if (checkInfo(false)) {
            Intent intent = new Intent(this, SellActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("price_id", String.valueOf(currentShop.get_price_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            intent.putExtra("my_action", "orlogo");
            intent.putExtra("prev_score", "0");
            intent.putExtra("discount", "0.0");
            intent.putExtra("myCreditLoan", String.valueOf(myCreditLoan));
            startActivity(intent);
        }
    }

    public void showDelivery(View view) {
    }

    public void showTakePicture(View view) {
        // The photo screen opens only for a shop that passes the completeness check.
        if (checkInfo(false)) {
            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            startActivity(intent);
        }
    }

    public void showComment(View view) {
        // Comments are gated by the same completeness check, without the temperature.
        if (checkInfo(false)) {
            Intent intent = new Intent(this, CommentActivity.class);
            intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
            intent.putExtra("shop_name", currentShop.get_name());
            startActivity(intent);
        }
    }

    public void showInfo(View view) {
        // The info screen opens without the checkInfo gate.
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
        intent.putExtra("shop_name", currentShop.get_name());
        startActivity(intent);
    }

    public void showHistory(View view) {
        // History also opens without any check.
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));
        intent.putExtra("shop_name", currentShop.get_name());
        startActivity(intent);
    }

    public void showGpsMap(View view) {
        Toast.makeText(myContext, "Coming soon...", Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog opens only when updateGPS returned text, which means a fresh fix. Save stores the
     * coordinates just set on currentShop and sends them.
     */
    public void showGpsUpdate(View view) {
        String s = updateGPS();
        // updateGPS returns an empty string for a stale fix, so the length test skips the dialog;
        // in that case updateGPS has already shown a toast.
        if (s.length() > 3) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            TextView txt_number = new TextView(this);
            txt_number.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            LinearLayout layout = new LinearLayout(this);
            layout.setPadding(20, 10, 20, 20);
            txt_number.setText(s);
            // The text color is read from the application context's resources.
            txt_number.setTextColor(myContext.getResources().getColor(R.color.White));
            layout.addView(txt_number);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder
                    .setMessage(R.string.update_gps_info)
                    .setCancelable(true)
                    .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The local database is written first, so the coordinates are kept
                            // even when the server request below is skipped or fails.
                            db.updateShopGPS(currentShop.get_id(), currentShop.get_lat(), currentShop.get_lng());
                            setUpdateGSP();
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void setUpdateGSP() {
        // When offline, only a toast is shown; the local database already holds the new
        // coordinates.
        if (StaticLib.isConnectedToInternet(myContext)) {
            Log.d("get requist", "https://api.fleet.example/mercury.php/update_gps_info");

            // This builds its own queue for the call instead of using the queue field.
            RequestQueue queue = Volley.newRequestQueue(this);
            HashMap<String, String> mRequestParams = new HashMap<String, String>();
            mRequestParams.put("shopId", "" + currentShop.get_id());
            mRequestParams.put("lat", "" + currentShop.get_lat());
            mRequestParams.put("lng", "" + currentShop.get_lng());
            CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.fleet.example/mercury.php/update_gps_info", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Log.d("response GPS", response.toString());
                    // Any reply, whatever its content, is reported to the user as saved. Errors
                    // are only logged.
                    Toast.makeText(myContext, getString(R.string.shop_gps_saved), Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("volley Error", error.toString());
                }
            });

            queue.add(jsObjRequest);
        } else {
            Toast.makeText(myContext, getString(R.string.not_internet), Toast.LENGTH_SHORT).show();
        }
    }

    // Asks for the fridge temperature and stores it in temp_str
    private void showTempratureDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // A plain text field: the input is not restricted to numbers, so any text is accepted.
        final EditText inp_number = new EditText(this);

        inp_number.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(20, 10, 20, 20);
        layout.addView(inp_number);
        alertDialogBuilder.setView(layout);

        alertDialogBuilder
                .setMessage("Хөргөгчний температур :")
                .setCancelable(true)
                .setPositiveButton(getString(R.string.action_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Input is trimmed, so saving a blank entry leaves temp_str empty and the
                        // sell or order gate asks again.
                        temp_str = inp_number.getText().toString().trim();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.action_back),
                        new DialogInterface.OnClickListener() {
                            // Back leaves temp_str unchanged.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void openBasket(View view) {
        Intent intent = new Intent(this, BasketActivity.class);
        intent.putExtra("shop_id", String.valueOf(currentShop.get_id()));

        intent.putExtra("shop_name", currentShop.get_name());
        // The basket balance comes from the last server reply, or 0 if none has arrived.
        intent.putExtra("balance", String.valueOf(myBasketBal));
        startActivity(intent);
    }

    public void goBack(View view) {
        // Closes the screen and returns to the previous one.
        finish();
    }

    private int getPhotoCount() {
        // The count is read from the database on every counter redraw.
        return db.getPhotoCount(currentShop.get_id());
    }

}
