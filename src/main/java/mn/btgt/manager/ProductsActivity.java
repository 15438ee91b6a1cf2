/*
 * Shows the locally stored products grouped by category in an expandable list, and refreshes them
 * from a remote service. onCreate and onResume rebuild the list from ManagerDB through
 * populateListSpinner, which also reloads the per-product statistics that the adapter reads when
 * it draws each row. A refresh runs getItems, then getProducts_fromServer, which clears the local
 * tables and stores categories, products, product sets and keywords. getProducts_fromServerMore
 * then pages through further products until a page returns fewer than reqProductSize rows, and the
 * list is rebuilt at the end. Tapping a product either opens the edit screen or, when editing is
 * off and order editing is on, opens a dialog that removes that product from all activities.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.Keywords;
import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Price;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductPrice;
import mn.btgt.manager.database.ProductSet;
import mn.btgt.manager.database.Productcat;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the item-selection callbacks, but both handlers below are empty; all list interaction
 * goes through the child-click listener that populateListSpinner installs.
 */
public class ProductsActivity extends Activity implements AdapterView.OnItemSelectedListener {

    ListView item_list;
    /**
     * Page size for product downloads. A page of exactly this many rows (500) is taken to mean
     * more rows may follow, so another request is made with a larger start offset.
     */
    int reqProductSize = 500;
    ManagerDB db;
    Context myContext;
    private ProgressDialog pDialog;
    /**
     * Time in milliseconds of the last full product download. It is read from preferences in
     * onCreate, set when the first page arrives, and written back by both response handlers and by
     * onDestroy.
     */
    private long lastReload;
    private String myIMEI, my_asp, myPass, myDevId;
    private String aspUrl = "";
    /**
     * Maps a product id to named totals from the database ("order", "sell", "orlogo", "tatan"). It
     * is replaced on every list rebuild and read by getChildView, where a missing id or key simply
     * omits that line.
     */
    private HashMap<Integer, HashMap<String, Double>> productStats;
    private imageLoad2 imgLoad;
    /**
     * True when the add_product_btn setting is anything other than "1". The add button is then
     * hidden, and tapping a product no longer opens the edit screen.
     */
    private boolean noEdit = false;
    /**
     * Enables the remove-from-all-activities dialog, but only on the path where noEdit is true.
     */
    private boolean editOrder = false;
    /**
     * Holds the id, barcode and name of the tapped product. It is set only on the
     * noEdit-plus-editOrder path and is read by showEditAllOrders and its dialog buttons.
     */
    private Product cProd;

    ExpandableListView ex_list;
    ExpandableListAdapter exAdapter;
    /**
     * Group titles in display order. Each title is also the key into child, so a group position
     * maps to a title and the title maps to that category's product list.
     */
    List<String> header;
    HashMap<String, List<Product>> child;
    private SparseBooleanArray itemHide;

    /**
     * Offset sent as "start" by getProducts_fromServerMore. It is set to 500 after the first full
     * page and advanced by reqProductSize after each further full page.
     */
    int start_product = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_products);
        myContext = getApplicationContext();
        // item_list and ex_list are bound to the same exp_list view; only ex_list receives the
        // adapter and the click listener.
        item_list = (ListView) findViewById(R.id.exp_list);
        ex_list = (ExpandableListView) findViewById(R.id.exp_list);

        getIntent();
        // Device identity, password and account id come from private preferences. An empty string
        // or "0" is used when a key is absent.
        SharedPreferences sharedPrefs = this.getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        myIMEI = sharedPrefs.getString("device_imei", "");
        lastReload = sharedPrefs.getLong("last_prod_time", 0);
        myPass = sharedPrefs.getString("password", "");
        // my_asp selects the account-specific database below and is embedded in both image URL
        // forms used here.
        my_asp = sharedPrefs.getString("asp_id", "0");
        // new manager db
        db = new ManagerDB(this, my_asp);
        // Sent with every server request together with the IMEI and password.
        myDevId = db.getSetting("device_android_id");
        // Rows are drawn only after onCreate returns, so imgLoad, which getChildView uses, is
        // ready by the time it is first needed, even though it is created after this call.
        populateListSpinner();
        // Prefix used only by getBitmapFromURL. With my_asp "42" it ends in "/a42p/".
        aspUrl = "https://media.vendor.example/a" + my_asp + "p/";
        imgLoad = new imageLoad2();
        imgLoad.initVolley(myContext);
        String addProductBtn = db.getSetting("add_product_btn");
        // Only the exact value "1" keeps editing enabled; any other value hides the add button and
        // switches taps to the order-editing path.
        if (addProductBtn.equals("1")) {
            noEdit = false;
        } else {
            noEdit = true;
            Button btn = (Button) findViewById(R.id.btn_add_products);
            btn.setVisibility(View.GONE);
        }
        // Any value other than "1" leaves editOrder false, and then taps on products do nothing
        // when noEdit is set.
        if (db.getSetting("edit_order").equals("1")) {
            editOrder = true;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.products, menu);
        return true;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    protected void onResume() {
        // Rebuilding here means changes saved in ProductAddActivity appear on return. On first
        // start, the list is built twice: once in onCreate and again here.
        populateListSpinner();
        super.onResume();
    }

    protected void onDestroy() {
        SharedPreferences sharedPrefs = this.getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Persists lastReload so the next onCreate reads the latest download time, even when the
        // final paging step did not write it.
        editor.putLong("last_prod_time", lastReload);
        editor.commit();
        super.onDestroy();
    }
    
    /**
     * Shows a confirmation dialog for removing a product from all activities. It silently does
     * nothing unless cProd was set by a tap and its id equals upd_product_id.
     */
    public void showEditAllOrders(int upd_product_id) {
        if (cProd == null) {
            return;
        }
        if (cProd.get_id() != upd_product_id) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductsActivity.this);
        final TextView txt_label = new TextView(ProductsActivity.this);
        final TextView txt_name = new TextView(ProductsActivity.this);
        // The checkbox must be ticked for the positive button to remove anything; pressing that
        // button alone only shows a "Cancel" toast.
        final CheckBox checkX = new CheckBox(ProductsActivity.this);

        txt_label.setText("Бараа : ");
        txt_name.setText(cProd.get_barcode()+": "+cProd.get_name());
        txt_label.setTextColor(Color.WHITE);
        txt_name.setTextColor(Color.WHITE);
        checkX.setTextColor(Color.WHITE);
        checkX.setText(getString(R.string.remove_all_product));

        // Stacks the label, the barcode-and-name line and the checkbox vertically inside the
        // dialog, with padding.
        LinearLayout layout = new LinearLayout(ProductsActivity.this);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 10, 20, 20);
        layout.addView(txt_label);
        layout.addView(txt_name);
        layout.addView(checkX);

        alertDialogBuilder.setView(layout);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.title_setting_orderEdit_products)
                .setCancelable(true)
                .setPositiveButton(R.string.action_save_removeAll,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cProd is read when the button is pressed, not when the dialog is
                                // built, so it must still hold the same product at that point.
                                if (checkX.isChecked()) {
                                    Toast.makeText(myContext, " Removed : "+cProd.get_name(), Toast.LENGTH_LONG).show();
                                    // removeProductAllAct runs before removeActivityZero, and the
                                    // list is rebuilt last so productStats is reread after both.
                                    db.removeProductAllAct(cProd.get_id());
                                    db.removeActivityZero();
                                    populateListSpinner();
                                } else {
                                    Toast.makeText(myContext, " Cancel : "+cProd.get_name(), Toast.LENGTH_LONG).show();
                                }
                                // The dialog is dismissed on both branches, so the user has to
                                // reopen it after an unticked save.
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(R.string.action_back,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The back button only closes the dialog; nothing is removed.
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Used during paging to show a running count of products fetched so far instead of the count
     * stored locally.
     */
    private void updateTitle(int count) {
        TextView title = (TextView) findViewById(R.id.textViewProducts);
        title.setText(getString(R.string.products) + " : " + count);
    }

    /**
     * Rebuilds productStats, the headers and the child lists from the database and installs a new
     * adapter. Expansion state resets, and only the first group is opened again.
     */
    private void populateListSpinner() {
        TextView title = (TextView) findViewById(R.id.textViewProducts);
        // Statistics are reloaded before the adapter is created, so every row drawn from the new
        // adapter uses fresh totals.
        productStats = db.getProductStatistic();

        List<Productcat> prcat = db.getAllProductcat();
        Log.d("productAmount", prcat.toString());
        this.header = new ArrayList<String>();
        this.child = new HashMap<String, List<Product>>();
        this.itemHide = new SparseBooleanArray();
        String catTitle;
        List<Product> items;
        List<Product> lis;
        int total = 0;
        // Categories come back in the order the database returns them, and headers keep that
        // order.
        for (Productcat pr : prcat) {

            items = db.getProductsByCat(pr.get_id());
            lis = new ArrayList<Product>();

            for (Product p : items) {
                lis.add(p);
            }
            // total counts products from every category; empty categories add zero, so the title
            // matches the sum of all group sizes.
            total += items.size();
            // Empty categories get no header. For example, a category "Drinks" with 3 products
            // becomes the header "Drinks(3)", which is also its key in child.
            if (!items.isEmpty()) {
                catTitle = pr.get_name() + "(" + lis.size() + ")";
                header.add(catTitle);
                child.put(catTitle, lis);
            }

        }
        // A fresh adapter replaces the old one, which resets every group's expanded state.
        exAdapter = new ExpandableListAdapter(this, header, child);
        ex_list.setAdapter(exAdapter);
        title.setText(getString(R.string.products) + " : " + total);
        ex_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Looks up the product through the same header and child data the adapter was
                // built from, so positions match what is on screen.
                Product clickedRow = child.get(header.get(groupPosition)).get(childPosition);
                // Edit mode opens the product form. Otherwise, order editing copies the product's
                // id, barcode and name into cProd before the dialog, and with neither flag set a
                // tap does nothing.
                if (!noEdit) {
                    openProductWindow(clickedRow.get_id());
                } else if (editOrder) {
                    cProd = new Product();
                    cProd.set_barcode(clickedRow.get_barcode());
                    cProd.set_name(clickedRow.get_name());
                    cProd.set_id(clickedRow.get_id());
                    showEditAllOrders(clickedRow.get_id());
                    
                }
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
        // Right after setAdapter all groups are collapsed, so the count equals the number of
        // groups; only the first one is expanded.
        if (ex_list.getCount() > 0) {
            ex_list.expandGroup(0);
        }
    }

    //MY EXPANDABLE ADAPTER
    class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> header; // header titles
        // child data: products keyed by header title
        private HashMap<String, List<Product>> child;

        /**
         * Keeps the activity's header list and child map by reference, so the activity and the
         * adapter read the same objects.
         */
        public ExpandableListAdapter(Activity context, List<String> header, HashMap<String, List<Product>> child) {
            this.context = context;
            this.header = header;
            this.child = child;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // Resolves a group position to its title, then the title to its product list; a title
            // missing from child would cause a NullPointerException here.
            return this.child.get(this.header.get(groupPosition)).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions, which is why hasStableIds reports false below.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final Product product = (Product) getChild(groupPosition, childPosition);
            // A row is inflated only when no recycled view is offered. Every field below is set on
            // each call, because recycled rows still show the previous product's values.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_products, null);
            }

            TextView Product_name = (TextView) convertView.findViewById(R.id.row_item_products_name);
            TextView Product_barcode = (TextView) convertView.findViewById(R.id.row_item_products_barcode);
            TextView Product_price = (TextView) convertView.findViewById(R.id.row_item_products_price);
            TextView Product_info = (TextView) convertView.findViewById(R.id.row_item_products_info);
            TextView Product_data = (TextView) convertView.findViewById(R.id.row_item_products_data);
            ImageView Product_img = (ImageView) convertView.findViewById(R.id.row_item_products_photo);
            String photoFile = product.get_photo();
            String InfoText = "";

            // Shows the internal code and the barcode on one line, each preceded by its label
            // string.
            Product_barcode.setText(getString(R.string.product_code) + product.get_key() + "   " + getString(R.string.product_barcode) + product.get_barcode());

            // A description is shown only when it is longer than one character; otherwise the info
            // text is empty, but the view stays visible.
            if (product.get_desc().length() > 1) {
                InfoText += " \n" + product.get_desc();
            }
            Product_name.setText(product.get_name());
            Product_info.setText(InfoText);

            Product_info.setVisibility(View.VISIBLE);

            String pdata = "";
            // The balance line for index 0 is always added. Each statistic present for this
            // product adds one more line after it.
            pdata += getString(R.string.Product_balance) + "" + StaticLib.formatNumber(product.get_balance(0)) + "\n";
            if (productStats.containsKey(product.get_id())) {
                if (productStats.get(product.get_id()).containsKey("order")) {
                    pdata += getString(R.string.label_order_total) + "" + StaticLib.formatNumber(productStats.get(product.get_id()).get("order")) + "\n";
                }
                if (productStats.get(product.get_id()).containsKey("sell")) {
                    pdata += getString(R.string.label_sale_total) + "" + StaticLib.formatNumber(productStats.get(product.get_id()).get("sell")) + "\n";
                }
                if (productStats.get(product.get_id()).containsKey("orlogo")) {
                    pdata += getString(R.string.label_remove_orlogo) + "" + StaticLib.formatNumber(productStats.get(product.get_id()).get("orlogo")) + "\n";
                }
                if (productStats.get(product.get_id()).containsKey("tatan")) {
                    pdata += getString(R.string.tatan_avalt) + "" + StaticLib.formatNumber(productStats.get(product.get_id()).get("tatan")) + "\n";
                }
            }
            // Because the balance line is always present, the else branch is reached only if that
            // line is five characters or fewer.
            if (pdata.length() > 5) {
                // trim drops the trailing newline left by the last appended line.
                pdata = pdata.trim();
                Product_data.setText(pdata);
                Product_data.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the block's space in the row, unlike GONE, which is used for the
                // photo below.
                Product_data.setVisibility(View.INVISIBLE);
            }

            Product_price.setText(StaticLib.formatNumber(product.get_price()));
            // Left-pads the account id with zeros to six characters. For example, "42" becomes
            // "000042/300x300/", while ids longer than six characters are kept whole.
            String folder = String.format("%6s", "" + my_asp).replace(' ', '0') + "/300x300/";
            // Rows whose product has no photo name hide the image view, so a recycled row does not
            // keep a previous product's picture visible.
            if (photoFile != null && photoFile.length() > 0) {
                Product_img.setVisibility(View.VISIBLE);

                String url = "https://upload.vendor.example/upload/" + folder + photoFile;
                Log.d("photo", url);
                // Hands the URL and the view to imageLoad2, which was initialized with Volley in
                // onCreate.
                imgLoad.showImage(url, Product_img, 600);

            } else {
                Product_img.setVisibility(View.GONE);
            }

            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            // Group counts and child counts both come from the shared header and child data, so
            // the list changes only when a new adapter is set.
            return this.child.get(this.header.get(groupPosition)).size();
        }

        public Object getGroup(int groupPosition) {
            return this.header.get(groupPosition);
        }

        public int getGroupCount() {
            return this.header.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            // Header rows are recycled in the same way as product rows, and only the title text is
            // reset.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_header, null);
            }
            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.item_header);
            lblListHeader.setText(headerTitle);
            return convertView;
        }

        public boolean hasStableIds() {
            // Returning false tells the list that ids may change between data sets, which matches
            // position-based ids.
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child-click listener set in populateListSpinner
            // to be called.
            return true;
        }
    }

    /**
     * Opens the product form in update mode; ProductAddActivity receives the id and the "update"
     * flag as extras.
     */
    private void openProductWindow(int product_id) {
        Intent intent = new Intent(ProductsActivity.this, ProductAddActivity.class);
        intent.putExtra("product_id", product_id);
        intent.putExtra("save", "update");
        startActivity(intent);
    }

    /**
     * Takes a View so it can serve as an XML onClick handler. It opens the same form with id 0 and
     * the "new" flag.
     */
    public void open_addproduct(View view) {
        Intent intent = new Intent(ProductsActivity.this, ProductAddActivity.class);
        intent.putExtra("product_id", 0);
        intent.putExtra("save", "new");
        startActivity(intent);
    }

    /**
     * Checks connectivity first. Without it, only a toast is shown; with it, the progress dialog
     * opens before the first request and is closed by one of that request's handlers.
     */
    public void getItems() {
        if (StaticLib.isConnectedToInternet(myContext)) {
            Log.d("INTERNET", "connected to internet");
            startPD();
            getProducts_fromServer();
        } else {
            Toast.makeText(ProductsActivity.this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a new, non-cancelable dialog on each call and replaces the reference, so stopPD
     * closes only the most recent one.
     */
    private void startPD() {
        String Text = getString(R.string.get_products_list);
        pDialog = new ProgressDialog(ProductsActivity.this);
        pDialog.setMessage(Text);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Dismissal errors are ignored. pDialog is cleared only after a successful dismiss, so later
     * calls can retry.
     */
    private void stopPD() {
        if (pDialog != null) {
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch (Exception any) {
            }
        }
    }

    // Baraa melee tatah

    private void getProducts_fromServerMore() {
        // Each page opens its own progress dialog; the response handler closes it before parsing.
        startPD();

        Log.d("get requist", "https://api.vendor.example/mercury.php/baraa80");
        // A new request queue is created for every page request.
        RequestQueue queue = Volley.newRequestQueue(this);  // this = context
        final HashMap<String, String> mRequestParams = new HashMap<String, String>();
        // Sends the offset and page size as form parameters. With start_product 500 and size 500,
        // the server is asked for rows starting at 500.
        mRequestParams.put("start", "" + start_product);
        mRequestParams.put("size", "" + reqProductSize);

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.vendor.example/mercury.php/baraa80", myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("productR", "result-size:" + response.length());
                        // A reply shorter than four elements is an error, such as the form in
                        // the comment below.
                        if (response.length() < 4) {
                            // Short replies only close the dialog; the database and the list stay
                            // as they were.
                            stopPD();
                            //[{"error":1}]
                            try {
                                response.getJSONObject(0).getInt("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (response.length() >= 4) {
                            stopPD();
                            List<Product> ProductArray = new ArrayList<Product>();
                            // important
                            JSONArray product_list = new JSONArray();
                            //update important datas
                            try {
                                Log.d("data", response.toString());
                                // Only slot 3, the product list, is read on later pages; any other
                                // slots in the reply are ignored.
                                response.getString(0);

                                // A null or missing slot 3 leaves product_list empty, which ends
                                // paging and rebuilds the list.
                                if (!response.isNull(3)) {
                                    product_list = response.getJSONArray(3);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.d("dev log2", "product listsize" + product_list.length() + " start :" + start_product);
                            for (int i = 0; i < product_list.length(); i++) {
                                try {
                                    JSONObject row = product_list.getJSONObject(i);
                                    int my_id = row.getInt("id");
                                    double discount = 0.0;
                                    // discount is optional and defaults to 0.0 when it is absent
                                    // or not numeric.
                                    try {
                                        discount = row.getDouble("discount");
                                    } catch (Exception e) {
                                    }
                                    Product new_item = new Product();
                                    new_item.set_id(my_id);
                                    new_item.set_name(row.getString("name"));
                                    new_item.set_price(row.getDouble("price"));
                                    new_item.set_discount(discount);
                                    // Every downloaded product is stored with status 1 and an
                                    // empty extra field.
                                    new_item.set_status(1);
                                    new_item.set_cat_id(row.getInt("cat_id"));
                                    new_item.set_key(row.getString("code"));
                                    new_item.set_barcode(row.getString("barcode"));
                                    new_item.set_desc(row.getString("info"));
                                    new_item.set_photo(row.getString("photo"));
                                    new_item.set_priceData(row.getString("price_data"));
                                    new_item.set_showHide(row.getString("showhide"));
                                    new_item.set_extra("");
                                    new_item.set_order_seq(row.getInt("order"));// order buyu seq
                                    new_item.set_in_box(row.getInt("bagts"));// box
                                    new_item.set_balance(row.getDouble("balance"));
                                    new_item.set_multiBal(false);
                                    // bal_str is optional; the balance string is set only when the
                                    // key exists.
                                    if (row.has("bal_str")) {
                                        new_item.set_balanceStr(row.getString("bal_str"));
                                    }
                                    Log.d("product data", row.getString("name") + " bal :" + new_item.get_balanceStr());
                                    ProductArray.add(new_item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            //update products
                            if (ProductArray.size() > 0) {
                                // Batch insert of this page, added to the products stored by
                                // earlier pages.
                                db.addProductMultiple(ProductArray);
                            }

                            // last Reload
                            SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            // Writes lastReload unchanged; its value was set by
                            // getProducts_fromServer when the first page arrived.
                            editor.putLong("last_prod_time", lastReload);
                            editor.commit();
                            //LOAD MORE
                            if (product_list.length() == reqProductSize) {
                                updateTitle(start_product + reqProductSize);
                                start_product += reqProductSize;
                                getProducts_fromServerMore();
                            } else {
                                populateListSpinner();
                            }


                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or parse failures show a toast and close the dialog. Pages already
                // stored stay in the database, but the list is not rebuilt.
                Log.d("volley Error", error.toString());
                Toast.makeText(myContext, getString(R.string.intenet_error), Toast.LENGTH_SHORT).show();
                stopPD();
            }
        });
        queue.add(jsObjRequest);
    }

    /**
     * Performs the first download. It sends only the page size, so the server decides the starting
     * row. After any reply of four or more elements, it replaces local data with the price
     * categories, product categories, products, sets and keywords from that reply.
     */
    private void getProducts_fromServer() {

        Log.d("get requist", "https://api.vendor.example/mercury.php/baraa80");
        RequestQueue queue = Volley.newRequestQueue(this);  // this = context
        final HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("size", "" + reqProductSize);


        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.vendor.example/mercury.php/baraa80", myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("productR", "result-size:" + response.length());
                        // A reply shorter than four elements is an error, such as the form in
                        // the comment below.
                        if (response.length() < 4) {
                            // Short replies only close the dialog, and the local tables are not
                            // cleared.
                            stopPD();
                            //[{"error":1}]
                            try {
                                response.getJSONObject(0).getInt("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (response.length() >= 4) {
                            stopPD();
                            // Clearing happens before parsing, so a long reply whose slots are
                            // empty or malformed still leaves the local tables emptied.
                            db.clear_table_asp();
                            List<ProductPrice> itemArray = new ArrayList<ProductPrice>();
                            List<Product> ProductArray = new ArrayList<Product>();
                            List<ProductSet> ProductSetArray = new ArrayList<ProductSet>();
                            List<Keywords> KeywordsArray = new ArrayList<Keywords>();
                            // important
                            JSONArray price_cat = new JSONArray();
                            JSONArray product_cat = new JSONArray();
                            JSONArray product_list = new JSONArray();
                            JSONArray product_set = new JSONArray();
                            JSONArray keyword_list = new JSONArray();
                            //update important datas
                            try {
                                Log.d("data", response.toString());
                                // Response slots are: 0 read as a string, 1 price categories, 2
                                // product categories, 3 products, 4 product sets, 5 keywords.
                                // isNull also returns true for an index past the end, so a missing
                                // or null slot leaves its variable empty.
                                response.getString(0);
                                if (!response.isNull(1)) {
                                    price_cat = response.getJSONArray(1);
                                }
                                if (!response.isNull(2)) {
                                    product_cat = response.getJSONArray(2);
                                }
                                if (!response.isNull(3)) {
                                    product_list = response.getJSONArray(3);
                                }
                                if (!response.isNull(4)) {
                                    product_set = response.getJSONArray(4);
                                }
                                if (!response.isNull(5)) {
                                    keyword_list = response.getJSONArray(5);
                                }

                                // Price categories are written to the database one at a time as
                                // each row parses; a bad row is skipped without stopping the loop.
                                String[] pcat = new String[price_cat.length()];
                                for (int i = 0; i < price_cat.length(); i++) {
                                    try {
                                        JSONObject row = price_cat.getJSONObject(i);
                                        int id = row.getInt("id");
                                        String name = row.getString("name");
                                        Price new_item = new Price(id, name);
                                        db.addPriceCat(new_item);
                                        pcat[i] = row.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String[] prcat = new String[product_cat.length()];
                                // Product categories are also written row by row, carrying their
                                // display sequence, company and bill text.
                                for (int i = 0; i < product_cat.length(); i++) {
                                    try {
                                        JSONObject row = product_cat.getJSONObject(i);
                                        Productcat new_item = new Productcat();
                                        new_item.set_id(row.getInt("id"));
                                        new_item.set_name(row.getString("name"));
                                        new_item.set_order(row.getInt("seq"));
                                        new_item.set_company(row.getString("com"));
                                        new_item.set_billinfo(row.getString("bill"));
                                        db.addProductCat(new_item);
                                        prcat[i] = row.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                Log.d("product SET LIST","size : "+product_set.length());
                                // Product sets are collected and inserted in one batch after all
                                // parsing finishes.
                                for (int i = 0; i < product_set.length(); i++) {
                                    try {
                                        JSONObject row = product_set.getJSONObject(i);
                                        int id = row.getInt("id");
                                        String name = row.getString("name");
                                        String jsonstr = row.getString("jsonstr");
                                        Double price = row.getDouble("price");
                                        ProductSet new_item = new ProductSet(id, name, jsonstr, price);
                                        ProductSetArray.add(new_item);
                                        Log.d("product SET add", "name : " + new_item.get_name() + ", price : " + new_item.get_total());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("KEYWORD LIST","size : "+keyword_list.length());
                                // Keywords are collected the same way, each with its id, order,
                                // key and value.
                                for (int i = 0; i < keyword_list.length(); i++) {
                                    try {
                                        JSONObject row = keyword_list.getJSONObject(i);
                                        Keywords new_item = new Keywords();
                                        new_item.set_id(row.getInt("id"));
                                        new_item.set_order(row.getInt("order"));
                                        new_item.set_keyname(row.getString("key"));
                                        new_item.set_value(row.getString("value"));
                                        KeywordsArray.add(new_item);
                                        Log.d("Keyword add", "name : "+new_item.get_keyname()+", value : "+new_item.get_value());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.d("dev log2", "product listsize" + product_list.length());
                            // Parses products the same way as the paging handler: optional
                            // discount and bal_str, and a skipped row on any missing field.
                            for (int i = 0; i < product_list.length(); i++) {
                                try {
                                    JSONObject row = product_list.getJSONObject(i);
                                    int my_id = row.getInt("id");
                                    double discount = 0.0;
                                    try {
                                        discount = row.getDouble("discount");
                                    } catch (Exception e) {
                                    }
                                    Product new_item = new Product();
                                    new_item.set_id(my_id);
                                    new_item.set_name(row.getString("name"));
                                    new_item.set_price(row.getDouble("price"));
                                    new_item.set_discount(discount);
                                    new_item.set_status(1);
                                    new_item.set_cat_id(row.getInt("cat_id"));
                                    new_item.set_key(row.getString("code"));
                                    new_item.set_barcode(row.getString("barcode"));
                                    new_item.set_desc(row.getString("info"));
                                    new_item.set_photo(row.getString("photo"));
                                    new_item.set_priceData(row.getString("price_data"));
                                    new_item.set_showHide(row.getString("showhide"));
                                    new_item.set_extra("");
                                    new_item.set_order_seq(row.getInt("order"));// order buyu seq
                                    new_item.set_in_box(row.getInt("bagts"));// box
                                    new_item.set_balance(row.getDouble("balance"));
                                    new_item.set_multiBal(false);
                                    if (row.has("bal_str")) {
                                        new_item.set_balanceStr(row.getString("bal_str"));
                                    }
                                    Log.d("product data", row.getString("name") + " bal :" + new_item.get_balanceStr());
                                    ProductArray.add(new_item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            //update products
                            if (ProductArray.size() > 0) {
                                // Products, then sets, then keywords are inserted, each only when
                                // its list has entries.
                                db.addProductMultiple(ProductArray);
                            }
                            if (itemArray.size() > 0) {
                                db.addProductPriceMultiple(itemArray);
                            }
                            if (ProductSetArray.size() > 0) {
                                db.addProductSetMultiple(ProductSetArray);
                            }
                            if (KeywordsArray.size() > 0) {
                                db.addKeywordsMultiple(KeywordsArray);
                            }

                            // last Reload
                            lastReload = System.currentTimeMillis();
                            // A first page of exactly 500 rows starts paging at offset 500. The
                            // final page then rebuilds the list, but this success toast is shown
                            // only on this branch.
                            if (product_list.length() == reqProductSize) {
                                start_product = reqProductSize;
                                getProducts_fromServerMore();
                            } else {
                                if (response.length() > 0) {
                                    populateListSpinner();
                                    Toast.makeText(myContext, getString(R.string.successful_products_updated), Toast.LENGTH_SHORT).show();
                                    SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                    editor.putLong("last_prod_time", lastReload);
                                    editor.commit();
                                }
                            }


                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as for later pages: a toast and the dialog closed, with no
                // change to the list.
                Log.d("volley Error", error.toString());
                Toast.makeText(myContext, getString(R.string.intenet_error), Toast.LENGTH_SHORT).show();
                stopPD();
            }
        });
        queue.add(jsObjRequest);
    }

    /**
     * Takes a View so it can serve as an XML onClick handler; it starts the same download as
     * getItems.
     */
    public void refreshList(View view) {
        getItems();
    }

    /**
     * Closes this screen, which triggers onDestroy and saves lastReload.
     */
    public void goBack(View view) {
        finish();
    }

    /**
     * Downloads and decodes an image from aspUrl plus the file name. It blocks on network I/O, so
     * it must run off the main thread, where Android rejects network calls. It returns null on an
     * IOException, and also when BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(String imageFile) {
        try {
            URL url = new URL(aspUrl + imageFile);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
