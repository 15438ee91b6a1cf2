package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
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

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Noatus;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.Productcat;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.CustomRequestObject;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellActivity extends Activity implements AdapterView.OnItemSelectedListener {
    Context myContext;
    SharedPreferences sharedPrefs;
    private String myPass;
    private String myIMEI;
    private String myDevId, pad_company, pad_head, pad_foot, pad_shopName, company_rd;
    private MyActivity myAct;
    private TextView vShopName;
    private ArrayAdapter<String> adapterPrice;
    private Spinner pcat_spinner;
    int price_cat;
    private int my_balance;
    private boolean printOnline;
    private String current_AspId;
    ManagerDB db;
    private imageLoad2 imgLoad;
    static EscPosPrinter my_print;
    Runnable dismisAlert;
    HashMap<Integer, Integer> inbox;

    /**
     * The payload is assembled only when a connection exists. Offline, the progress dialog is
     * closed and nothing is stored or queued.
     */
    public void sendDataActivity(MyActivity act) {
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("SENDATA", "start sending manually");
            JSONArray ActData = new JSONArray();
            startPD("");
            JSONObject shopSell = new JSONObject();
            List<ProductAmount> datas = db.getProductAmountData(act.get_shop_id(), act.get_action());

            try {
                // An activity with no shop is sent under shop id 10, or 11 when its RD is exactly
                // 7 characters long. This changes act itself, so the later print_data call queries
                // with the substituted id. The datas list was read above with the original id.
                if (act.get_shop_id() == 0) {
                    act.set_shop_id(10);
                    if (act.get_rd() != null && act.get_rd().length() == 7)
                        act.set_shop_id(11);
                }
                Shop shop = db.getShopById(act.get_shop_id());

                shopSell.put("act", act.get_action());
                shopSell.put("shop_id", act.get_shop_id());
                shopSell.put("type", act.get_type());
                shopSell.put("total", act.getTotal_price());
                shopSell.put("list_size", datas.size());
                shopSell.put("date", act.get_moddate());
                shopSell.put("delivery", act.get_deliverdate());
                shopSell.put("comment", act.get_comment());
                shopSell.put("order_id", act.get_order_id());
                shopSell.put("price_id", act.get_product_price_id());
                shopSell.put("product_set_id", act.get_product_set_id());
                shopSell.put("costomer_rd", act.get_rd());
                shopSell.put("costomer_name", pad_shopName);
                if (shop != null) {
                    shopSell.put("costomer_code", shop.get_code());
                }
                shopSell.put("order_local", act.get_local());
                shopSell.put("discount", act.get_after_discount());
                shopSell.put("usersign", act.get_usersign());
                shopSell.put("ploc", act.get_ploc());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray actList = new JSONArray();
            // checkTotal is summed from the row totals, but only checkQty decides whether the
            // payload is sent.
            double checkTotal = 0, checkQty = 0;
            if (datas.size() > 0) {
                for (ProductAmount item : datas) {
                    JSONObject Listrow = new JSONObject();
                    try {
                        checkTotal += item.get_total();
                        Listrow.put("product_id", item.get_product_id());
                        Listrow.put("price", item.get_price());
                        Listrow.put("discount", item.get_discount());
                        Listrow.put("qty", item.get_amount());
                        checkQty += (item.get_amount() + item.get_bonus());
                        Listrow.put("bonus", item.get_bonus());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    actList.put(Listrow);
                }
            }
            try {
                shopSell.put("list", actList);
                ActData.put(shopSell);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The activity is posted only when the rows hold some quantity. checkQty counts amount
            // plus bonus, so a row with only bonus items still allows the send. With no rows, or
            // only zero quantities, nothing is sent and nothing is printed.
            if (ActData.length() > 0 && checkQty > 0) {
                HashMap<String, String> mRequestParams = new HashMap<>();
                mRequestParams.put("json_activity", ActData.toString());
                // current_AspId must be non-null here. The value "98" picks sentDataOrder_onece
                // and every other id picks sentDataOrder_toServer. Both receive the same
                // json_activity payload.
                if (current_AspId.equals("98")) {
                    sentDataOrder_onece(mRequestParams);
                } else {
                    sentDataOrder_toServer(mRequestParams);
                }
                // Local printing happens right after the request is queued, not after the server
                // answers. It runs only for local activities and only when printing is not
                // restricted to online.
                if (act.get_local() == 1 && !printOnline) {
                    print_data(act, true);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
            stopPD();
        }
    }

    public void printNoatus(Noatus noat, String cus_comp, String cus_rd) {
        ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
        // myLogoPrint must hold a BitmapDrawable. Any other drawable, or none, throws here before
        // anything reaches the printer.
        Bitmap largeIcon = ((BitmapDrawable) myImage.getDrawable()).getBitmap();
        if (largeIcon != null) {
            my_print.set_align("CENTER");
            my_print.image((largeIcon), largeIcon.getWidth(), largeIcon.getHeight());
            // Each prepare, sendData and clearData sequence sends one chunk: logo, then header and
            // rows, then QR and lottery, then footer and cut. clearData keeps a chunk from being
            // sent twice, and alignment is set again before the next chunk is written.
            StaticLib.sendData(my_print.prepare());
            my_print.clearData();
        }
        my_print.set_charType("B");
        if (cus_comp.length() > 0)
            my_print.text(cus_comp);
        else
            my_print.text(pad_company);
        // cus_comp and cus_rd must be non-null. An RD line, either the customer's or the
        // company's, is printed only when company_rd is longer than 2 characters.
        if (cus_rd.length() > 0) {
            if (company_rd.length() > 2)
                my_print.text("РД : " + cus_rd);
        } else {
            if (company_rd.length() > 2)
                my_print.text("РД : " + company_rd);
        }

        my_print.set_charType("NORMAL");
        if (pad_head.length() > 0)
            my_print.text(pad_head);
        my_print.set_align("LEFT");
        my_print.text(noat.get_padaan_head());
        my_print.text(noat.get_padaan_rows());
        my_print.set_align("RIGHT");
        my_print.text(noat.get_padaan_foot());
        my_print.set_align("CENTER");
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();
        my_print.set_align("CENTER");
        my_print.qrcode(noat.get_qrdata(), 300, 300);
        // The lottery line is printed only when the value is longer than 3 characters.
        if (noat.get_loto() != null && noat.get_loto().length() > 3) {
            my_print.set_charType("B");
            my_print.text("ЛОТО : " + noat.get_loto());
        }
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();
        my_print.set_align("CENTER");
        my_print.text("ддтд : " + noat.get_ddtd());
        my_print.text("");
        my_print.text("");
        my_print.text(getString(R.string.pad_foot_huleen_awsan));
        my_print.text("");
        my_print.text(getString(R.string.pad_foot_huleelgen_ogson));
        my_print.text("");
        if (pad_foot.length() > 0) {
            my_print.text(pad_foot);
            my_print.text("");
        }
        my_print.text("");
        my_print.text("");
        my_print.text("");
        my_print.cut();
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();
    }

    /**
     * Looks up a company by registration number. On success it shows the name and keeps it for the
     * next payload. On failure or a "not found" reply, the name is cleared and the view is hidden.
     */
    private void getName_fromServer(String rd) {
        Log.d("get requist", "https://info.ebarimt.mn/rest/merchant/info");
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("regno", rd);
        CustomRequestObject jsObjRequest = new CustomRequestObject(Request.Method.GET, "https://info.ebarimt.mn/rest/merchant/info", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("response vat", response.toString());
                        try {

                            // pad_shopName is set before "found" is checked, and it is what later
                            // goes out as costomer_name. If a later key is missing, the name read
                            // here stays in pad_shopName but the view is not updated.
                            pad_shopName = response.getString("name");
                            String citypayer = response.getString("citypayer");
                            String vatpayer = response.getString("vatpayer");
                            Boolean Has = response.getBoolean("found");
                            if (Has) {
                                Toast.makeText(myContext, "Компани нэр : " + pad_shopName + "\n НӨАТ Төлөгч : " + vatpayer + "\n НХАТ төлөгч : " + citypayer, Toast.LENGTH_LONG).show();
                                vShopName.setText(pad_shopName);
                                vShopName.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(myContext, getString(R.string.not_company), Toast.LENGTH_LONG).show();
                                pad_shopName = "";
                                vShopName.setText("");
                                vShopName.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pad_shopName = "";
                        vShopName.setText("");
                        vShopName.setVisibility(View.GONE);
                        Log.d("volley Error", error.toString());
                        Toast.makeText(myContext, R.string.ebarimt_name_error, Toast.LENGTH_LONG).show();
                        stopPD();
                    }
                }
        );
        queue.add(jsObjRequest);
    }

    public void updateLogo(String Logo) {
        ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
        imgLoad.showImage("https://upload1.fleet-host.example/upload/" + Logo, myImage, 150);
    }

    public void printBill(View view) {
        // "count" must be present and stored as a Double. A missing entry or another numeric type
        // throws here.
        Double count = (Double) db.getProductsTotal(myAct.get_shop_id(), myAct.get_action()).get("count");
        if (count > 0) {
            // Both branches of checkprinter print the same way. Only online-only printing is
            // refused.
            if (!printOnline) {
                if (StaticLib.checkprinter()) {
                    print_data(myAct, true);
                } else {
                    print_data(myAct, true);
                }
            } else {
                Toast.makeText(myContext, getString(R.string.printer_only_online), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(myContext, getString(R.string.print_activity_empty), Toast.LENGTH_SHORT).show();
        }
    }

    // Groups product categories by company and prints (or shows) one bill per company.
    private void print_data(MyActivity act, Boolean toPrint) {
        List<Integer> pcatids = new ArrayList<>();
        List<Productcat> pcat = db.getAllProductcatCompany();
        String Company = null, Billinfo = null;
        for (Productcat item : pcat) {
            if (Company == null) {
                Company = item.get_company();
                Billinfo = item.get_billinfo();
                pcatids.add(item.get_id());
            } else {
                if (!Company.equals(item.get_company())) {
                    List<ProductAmount> datas = db.getProductAmountData(act.get_shop_id(), act.get_action(), pcatids);
                    Log.d("bill print ", "name:" + Company + " : " + pcatids.toString() + " count:" + datas.size());
                    if (datas.size() > 0) {
                        if (toPrint) {
                            print_data(Company, Billinfo, act, datas);
                        } else {
                            print_data_show(Company, act, datas);
                        }
                    }
                    pcatids.clear();
                    Company = item.get_company();
                    Billinfo = item.get_billinfo();
                }
                pcatids.add(item.get_id());
            }
        }
        // The last run never meets a different company inside the loop, so it is flushed here.
        if (pcatids.size() > 0) {
            List<ProductAmount> datas = db.getProductAmountData(act.get_shop_id(), act.get_action(), pcatids);
            Log.d("bill print ", "name:" + Company + " : " + pcatids.toString() + " count:" + datas.size());
            if (datas.size() > 0) {
                if (toPrint) {
                    print_data(Company, Billinfo, act, datas);
                } else {
                    print_data_show(Company, act, datas);
                }
            }
            pcatids.clear();
        }
    }

    public void checkCardServer(String cardId) {

        RequestQueue queue = Volley.newRequestQueue(myContext);

        HashMap<String, String> mRequestParams = new HashMap<>();

        // Coordinates are stored as longs in millionths of a degree. For example, 47918000 / 1E6 =
        // 47.918. When nothing is stored, both values become 0.0.
        double lng = (sharedPrefs.getLong("mylocation_lng", 0)) / 1E6;
        double lat = (sharedPrefs.getLong("mylocation_lat", 0)) / 1E6;
        mRequestParams.put("latitude", String.valueOf(lat));
        mRequestParams.put("longitude", String.valueOf(lng));

        mRequestParams.put("cardno", cardId);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.fleet-host.example/mercury.php/check_card", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
                Log.d("response", response.toString());
                try {
                    JSONObject row = response.getJSONObject(0);
                    int success = row.getInt("success");
                    // Reading "error" makes that key required. A reply without it goes to the
                    // catch below and closes the activity.
                    row.getInt("error");
                    if (success == 1) {
                        if (row.getInt("shop_id") > 0) {
                            myAct.set_shop_id(row.getInt("shop_id"));
                            myAct.set_shop_name(row.getString("name"));
                            myAct.set_product_price_id(row.getInt("priceID"));
                            myAct.set_after_discount(row.getInt("discount"));
                            String shop_address = row.getString("address");
                            my_balance = row.getInt("balance");
                            // price_cat keeps its earlier value when the card has no priceID. If
                            // it is then positive, the spinner is still locked to it.
                            if (row.getInt("priceID") > 0) {
                                price_cat = row.getInt("priceID");
                            }
                            updateListData();
                            if (price_cat > 0) {
                                String pcatname = db.getPriceTypeNamebyID(price_cat);
                                int INDEX_OF_CATEGORY = adapterPrice.getPosition(pcatname);
                                // getPosition returns -1 for an unknown name. Position 0 is never
                                // selected here, but the spinner is disabled either way.
                                if (INDEX_OF_CATEGORY > 0)
                                    pcat_spinner.setSelection(INDEX_OF_CATEGORY);
                                pcat_spinner.setEnabled(false);
                            }
                            vShopName.setText(myAct.get_shop_name());
                            TextView txt_address = (TextView) findViewById(R.id.txt_shop_address);
                            txt_address.setText(shop_address);
                            vShopName.setVisibility(View.VISIBLE);
                            Toast.makeText(myContext, getString(R.string.check_card_name_label) + myAct.get_shop_name(), Toast.LENGTH_SHORT).show();
                            // dismisAlert must be assigned before a card check can succeed.
                            dismisAlert.run();
                            changeTotalPrice();

                        } else {
                            Toast.makeText(myContext, getString(R.string.card_not_registered), Toast.LENGTH_SHORT).show();
                            vShopName.setText("");
                            vShopName.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(myContext, getString(R.string.card_check_error), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(myContext, getString(R.string.card_check_error), Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                Toast.makeText(myContext, getString(R.string.card_check_error), Toast.LENGTH_SHORT).show();
                stopPD();
            }
        }
        );
        queue.add(jsObjRequest);
    }

    public void CheckData(View view) {
    }
    /**
     * This builds the same payload as sendDataActivity, minus "ploc". It posts the payload to a
     * check endpoint whose replies are shown in dialogs. There is no checkQty > 0 requirement, so
     * empty activities are checked too.
     */
    public void CheckDataBuild(MyActivity act) {
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("SENDATA", "-----------------------------------------------------------------------------------------------------");
            JSONArray ActData = new JSONArray();
            startPD("");
            JSONObject shopSell = new JSONObject();
            List<ProductAmount> datas = db.getProductAmountData(act.get_shop_id(), act.get_action());

            try {
                if (act.get_shop_id() == 0) {
                    act.set_shop_id(10);
                    if (act.get_rd() != null && act.get_rd().length() == 7)
                        act.set_shop_id(11);
                }
                Shop shop = db.getShopById(act.get_shop_id());

                shopSell.put("act", act.get_action());
                shopSell.put("shop_id", act.get_shop_id());
                shopSell.put("type", act.get_type());
                shopSell.put("total", act.getTotal_price());
                shopSell.put("list_size", datas.size());
                shopSell.put("date", act.get_moddate());
                shopSell.put("delivery", act.get_deliverdate());
                shopSell.put("comment", act.get_comment());
                shopSell.put("order_id", act.get_order_id());
                shopSell.put("price_id", act.get_product_price_id());
                shopSell.put("product_set_id", act.get_product_set_id());
                shopSell.put("costomer_rd", act.get_rd());
                shopSell.put("costomer_name", pad_shopName);
                if (shop != null) {
                    shopSell.put("costomer_code", shop.get_code());
                }
                shopSell.put("order_local", act.get_local());
                shopSell.put("discount", act.get_after_discount());
                shopSell.put("usersign", act.get_usersign());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray actList = new JSONArray();
            double checkTotal = 0;
            if (datas.size() > 0) {
                for (ProductAmount item : datas) {
                    JSONObject Listrow = new JSONObject();
                    try {
                        checkTotal += item.get_total();
                        Listrow.put("product_id", item.get_product_id());
                        Listrow.put("price", item.get_price());
                        Listrow.put("discount", item.get_discount());
                        Listrow.put("qty", item.get_amount());
                        Listrow.put("bonus", item.get_bonus());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    actList.put(Listrow);
                }
            }
            try {
                shopSell.put("list", actList);
                ActData.put(shopSell);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (ActData.length() > 0) {
                HashMap<String, String> mRequestParams = new HashMap<>();
                mRequestParams.put("json_activity", ActData.toString());
                print_data_show_service(mRequestParams);

                if (act.get_local() == 1 && !printOnline) {
                    print_data(act, true);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
            stopPD();
        }
    }
    private void print_data_show_service(HashMap<String, String> mRequestParams) {
        RequestQueue queue = Volley.newRequestQueue(this);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.fleet-host.example/mercury.php/upload_activity_data_json2_check", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
                // One row can show both an error toast and a success dialog, because the two flags
                // are tested independently.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject row = response.getJSONObject(i);
                        if (row.getInt("error") == 1) {
                            Toast.makeText(myContext, row.getString("msg"), Toast.LENGTH_LONG).show();
                        }
                        if (row.getInt("success") == 1) {
                            String padaanStr = row.getString("body");
                            Log.d("SENDATA", padaanStr);
                            new AlertDialog.Builder(SellActivity.this).setTitle(getString(R.string.pad_dlg_title)).setMessage(padaanStr).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setIcon(R.drawable.printer).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
            }
        }
        );
        queue.add(jsObjRequest);
        queue.start();
    }

    private void getBoxCount() {
        TextView boxQty = (TextView) findViewById(R.id.txt_sell_box_count);
        // The null category list is passed straight to getProductAmountData. The sum covers every
        // row returned for this shop and action.
        List<ProductAmount> datas = db.getProductAmountData(myAct.get_shop_id(), myAct.get_action(), null);
        int boxqty = 0;
        for (ProductAmount item : datas) {
            // A product missing from inbox counts one item per box. inbox must not map a product
            // to 0.
            int box = 1;
            if (inbox.containsKey(item.get_product_id())) {
                box = inbox.get(item.get_product_id());
            }
            // Boxes are counted per product and rounded down before summing. For example, amount
            // 25 plus bonus 5 with 12 per box adds 2.
            boxqty = boxqty + (int) Math.floor((item.get_amount() + item.get_bonus()) / box);
        }
        boxQty.setText("" + boxqty);
        Log.d("box", "" + boxqty);

    }
}
