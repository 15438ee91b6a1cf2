/*
 * Shows a form for adding a new product or editing a stored one, then posts it to the server and,
 * after the server accepts it, writes it into the local ManagerDB. All input goes into one shared
 * Product, myProduct: the category spinner, the per-category price rows and saveProduct each write
 * into it. onCreate must set myProduct, price_cat and price_mapper before the price list adapter
 * draws any row. Saving runs saveProduct, then upload_product_save with a blocking progress
 * dialog, then the Volley response handler, which stores the product locally and closes the
 * activity.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAddActivity extends Activity {

    private SharedPreferences sharedPrefs;
    Spinner pcat_spinner;
    private String[] product_cat_list;
    private Product myProduct;
    private ManagerDB db;
    private Context myContext;
    private String myIMEI, myDevId, myPass;
    /**
     * Price category id to display name, read from the database; key 0 is then added as the base
     * price.
     */
    private HashMap<Integer,String> price_cat;
    /**
     * List row position to price category id. Slot 0 is always the base price (id 0), and slots
     * 1..n follow price_cat's iteration order.
     */
    private Integer[] price_mapper;
	/**
	 * Non-null only between startPD and stopPD.
	 */
	private ProgressDialog pDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_add);

        myContext = getApplicationContext();
        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        // buh ajillagaang hadgalah sangiig neeh ba
        db = new ManagerDB(this, asp);

        Intent i = getIntent();

        // Defaults to 0 when the extra is absent; it is only read when the mode is "update".
        int p_id = i.getIntExtra("product_id", 0);
        Log.d("Add product log", i.getExtras().toString());
		// Chooses the mode: "update" loads product_id from the database, and any other value
		// starts an empty product.
		String act = i.getStringExtra("save");

        myIMEI = sharedPrefs.getString("device_imei", "");
        // The device id comes from the local settings table, while IMEI and password come from
        // preferences; all three are passed to the upload request.
        myDevId = db.getSetting("device_android_id");
        myPass = sharedPrefs.getString("password", "");

        product_cat_list = db.getProductCat();

        // The spinner holds category names only, and ids are found again by name with
        // getCatIdByName, so each name should map to one id.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, product_cat_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        pcat_spinner = (Spinner) findViewById(R.id.spn_product_cat);
        pcat_spinner.setAdapter(adapter);
        pcat_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                // Turns the chosen name back into a category id and stores it on myProduct. This
                // also runs after the spinner's initial selection and after initValues calls
                // setSelection.
                int prod_cat = db.getCatIdByName(product_cat_list[position]);
                myProduct.set_cat_id(prod_cat);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // myProduct is assigned in both branches before the price adapter is created, because
        // every row reads and writes it.
        if(act.equals("update")) {
            myProduct = db.getProductData(p_id);

            initValues();

            this.setTitle(R.string.edit_product_title);
        } else {
            myProduct = new Product();

            this.setTitle(R.string.add_product_title);
            // A new product starts in the first category, which matches the spinner's initial
            // position 0.
            int prod_cat = db.getCatIdByName(product_cat_list[0]);
            myProduct.set_cat_id(prod_cat);
        }
        // Listview setteru4ude
        price_cat = db.getPriceCatList();
        // One extra slot is kept for the base price. Example: categories {3:"A", 7:"B"} give
        // price_mapper [0, 3, 7] and three list rows.
        price_mapper = new Integer[price_cat.size() + 1];
        int k = 1;
        for (Map.Entry<Integer,String> entry : price_cat.entrySet()) {
            price_mapper[k] = entry.getKey();
            Log.d("price mapper", "k = " + k + ", id:" + String.valueOf(entry.getKey()) + " val : " + entry.getValue());
            k++;
        }
        // Added after the loop, so the base entry does not take one of slots 1..n. A category
        // already stored under key 0 would have its name replaced here.
        price_cat.put(0, "Үндсэн үнэ");
        price_mapper[0] = 0;

		MyListAdapter myListAdapter = new MyListAdapter();		
        final ListView listView = (ListView) findViewById(R.id.product_add_pricelist);
        listView.setScrollContainer(false);
        listView.setAdapter(myListAdapter);
    }

    @Override
    public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

    // Listiin adapter daguulah ni
    @Override
    protected void onResume() {
        super.onResume();

        // Sums the measured height of every row plus the dividers and sets that as the list's
        // height, so all rows show without the list scrolling. Example: 3 rows of 120 px with 2 px
        // dividers give 360 + 2*2 = 364.
        int totalHeight = 0;
        ListView listView = (ListView) findViewById(R.id.product_add_pricelist);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // With a null convertView a fresh row is inflated only for measuring. Its text is set
            // before its watcher is added, so measuring does not change myProduct.
            View listItem = listView.getAdapter().getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listView.getAdapter().getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Draws one editable row per price_mapper slot. Each row maps its position to a category id
     * and edits that id's price and visibility on myProduct.
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
                return price_mapper.length;
        }

        @Override
        public Object getItem(int position) {
                // Gives the display name of the category id stored at this position.
                return price_cat.get(price_mapper[position]);
        }

        @Override
        public long getItemId(int position) {
                return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String priceCatName = (String) getItem(position);

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.popup_add_product, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.main_price_label);
            EditText editText = (EditText) convertView.findViewById(R.id.main_product_price);
            CheckBox showhide = (CheckBox) convertView.findViewById(R.id.main_product_show);
            // The checkbox mirrors myProduct's visibility flag for this row's category id, and its
            // listener writes each toggle back.
            if(myProduct.get_price_show(price_mapper[position])) {
            	showhide.setChecked(true);
            } else {
            	showhide.setChecked(false);
            }
            showhide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					myProduct.set_price_showhide(price_mapper[position], isChecked);
				}
			});

            textView.setText(priceCatName);
            // The stored price is written before the watcher is attached, so filling the field
            // does not trigger a write.
            editText.setText(myProduct.get_price_cat(price_mapper[position]).toString());
            editText.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    String pr =  s.toString();
                    // Clearing the field, or a partial number such as ".", leaves the last
                    // stored price unchanged.
                    try {
                        myProduct.set_price_cat(price_mapper[position], Double.valueOf(pr));
                    } catch (NumberFormatException e) {
                    }

                    Log.d("product cat", "price data :" + myProduct.get_price_cat_list().toString());
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });
            return convertView;
        }
    }

	
	
	/**
	 * Used only on the update path. It copies the loaded product into the form and selects the
	 * spinner entry whose name matches the product's category. If no name matches, the spinner
	 * stays at position 0 and its listener sets the first category's id.
	 */
	private void initValues() {
		TextView pnlbl = (TextView) findViewById(R.id.txt_product_name_label);
        EditText pname = (EditText) findViewById(R.id.txt_product_name);
        EditText pcode = (EditText) findViewById(R.id.txt_product_localcode);
        EditText bcode = (EditText) findViewById(R.id.txt_product_barcode);
        EditText bOrder = (EditText) findViewById(R.id.txt_product_order);
        EditText pdiscount = (EditText) findViewById(R.id.txt_product_discount);
        EditText pinfo = (EditText) findViewById(R.id.txt_product_info);

        String cat = db.getCatNameByID(myProduct.get_cat_id());
		Log.d("add product", "selected cat :" + cat);

		// The label shows the product's id after "#".
		pnlbl.setText(getString(R.string.product_name) + ": #" + myProduct.get_id());
		for (int i = 0; i < product_cat_list.length; i++) {
			if(product_cat_list[i].equals(cat)) {
				pcat_spinner.setSelection(i);
				break;
			}
		}
		pname.setText(myProduct.get_name());
		pcode.setText(myProduct.get_key());
		bcode.setText(myProduct.get_barcode());
		bOrder.setText(String.valueOf(myProduct.get_order_seq()));
		pdiscount.setText(String.valueOf(myProduct.get_discount()));	
		pinfo.setText(myProduct.get_desc());	
	}
	
	public void closeWindow(View view) {
        finish();
    }

    /**
     * Copies the form into myProduct, checks the required fields, packs everything as JSON and
     * uploads it when a connection is available.
     */
    public void saveProduct(View view) {
        Button save = (Button) findViewById(R.id.btnOk);
        // The button stays disabled while the request is in flight, so the product cannot be
        // submitted twice. stopPD, a failed validation and a missing connection turn it back on.
        save.setEnabled(false);
		JSONObject prod_info = new JSONObject();
        JSONObject priceData = new JSONObject();
        JSONObject priceShow = new JSONObject();
		
		EditText pname = (EditText) findViewById(R.id.txt_product_name);
        EditText pcode = (EditText) findViewById(R.id.txt_product_localcode);
        EditText bcode = (EditText) findViewById(R.id.txt_product_barcode);
        EditText pdiscount = (EditText) findViewById(R.id.txt_product_discount);
        EditText pinfo = (EditText) findViewById(R.id.txt_product_info);
        EditText pOrder = (EditText) findViewById(R.id.txt_product_order);

		myProduct.set_name(pname.getText().toString().trim());
		myProduct.set_key(pcode.getText().toString().trim());
		myProduct.set_barcode(bcode.getText().toString().trim());
		// Status 1 here is only what gets sent; the response handler sets the stored status again
		// from get_show.
		myProduct.set_status(1);
        String orderStr = pOrder.getText().toString();
        // An empty order field is saved as 0.
        myProduct.set_order_seq(orderStr.isEmpty() ? 0 : Integer.valueOf(orderStr));

        // An empty or partial discount, such as ".", is saved as 0.
        Double discount = 0.0;
        String discountStr = pdiscount.getText().toString();
        try {
            discount = Double.valueOf(discountStr);
        } catch (NumberFormatException e) {
        }
		myProduct.set_discount(discount);
		myProduct.set_desc(pinfo.getText().toString().trim());
		
		// Marks missing input: name, code and description must each have at least 2 characters
		// after trimming, and get_price must be above 0. Barcode and discount are not checked.
		boolean dutuu = false;
		if(myProduct.get_name().length() < 2) {
			dutuu = true;
		}
		if(myProduct.get_key().length() < 2) {
			dutuu = true;
		}
		if(myProduct.get_price() <= 0) {
			dutuu = true;
		}
		if(myProduct.get_desc().length() < 2) {
			dutuu = true;
		}
		
		if(!dutuu) {
			try {
                // Turns the price map into a JSON object keyed by the category id as text, for
                // example {"0":1500.0,"3":1400.0}. It is stored on myProduct and sent as a string
                // inside prod_info.
                Iterator it = myProduct.get_price_cat_list().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    priceData.put(String.valueOf(pairs.getKey()), pairs.getValue());
                }
                myProduct.set_priceData(priceData.toString());

                // Only the map keys are used here: every key is written with the value 1, whatever
                // its stored value is.
                it = myProduct.get_showhideData().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    priceShow.put(String.valueOf(pairs.getKey()), 1);
                }
                myProduct.set_showHide(priceShow.toString());

				prod_info.put("cat", myProduct.get_cat_id());
				prod_info.put("name", myProduct.get_name());
				prod_info.put("code", myProduct.get_key());
				prod_info.put("barcode", myProduct.get_barcode());
				prod_info.put("price", myProduct.get_price());
                prod_info.put("order", myProduct.get_order_seq());
				prod_info.put("discount", myProduct.get_discount());
				prod_info.put("priceData", myProduct.get_priceData());
				prod_info.put("showhide", myProduct.get_showHide());
				prod_info.put("info", myProduct.get_desc());
				
				// A positive id means a stored product, sent as "update". A new product is sent as
				// "new" with id -1.
				if(myProduct.get_id() > 0) {  // Edit hiigdej baij bui undsen baraa				
					prod_info.put("save", "update");
					prod_info.put("id", myProduct.get_id());
				} else {  // Nemj baigaa
					prod_info.put("save", "new");
                    prod_info.put("id", -1);
				}
	
				if(StaticLib.isConnectedToInternet(this)) {
					// server deer ni hadgalaad Localdb ruu ni hiine
					upload_product_save(prod_info.toString());
				} else {
					Toast.makeText(this, R.string.not_internet, Toast.LENGTH_LONG).show();
					save.setEnabled(true);
				}
			} catch (JSONException e) {
	            e.printStackTrace();
            }
		} else {
			Toast.makeText(this, R.string.baraa_info_dutuu, Toast.LENGTH_LONG).show();
            save.setEnabled(true);
		}
    }

    /**
     * The dialog cannot be cancelled, so the form stays blocked until stopPD runs from the
     * response or error listener.
     */
    private void startPD() {
        String Text = getString(R.string.product_saving_toserver);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(Text);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }
    /**
     * Dismisses and clears the dialog if one is showing, then re-enables the save button on every
     * path.
     */
    private void stopPD() {
        if(pDialog != null) {
            try {
                pDialog.dismiss();
                pDialog = null;
            } catch(Exception e) {}
        }
        Button save = (Button) findViewById(R.id.btnOk);
        save.setEnabled(true);
    }
    
	private void upload_product_save(String product_info) {
		startPD();
		// A new request queue is made for each save.
		RequestQueue queue = Volley.newRequestQueue(this);

        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        // Location is kept in preferences as a long scaled by one million; for example 106916667
        // becomes 106.916667. A missing value is sent as 0.0.
        double lng = (double) sharedPrefs.getLong("mylocation_lng", 0)/1000000;
        double lat = (double) sharedPrefs.getLong("mylocation_lat", 0)/1000000;
        mRequestParams.put("latitude", String.valueOf(lat));
        mRequestParams.put("longitude", String.valueOf(lng));

        mRequestParams.put("json_str", product_info);
        // Posts the location and the product JSON as form parameters together with the device
        // credentials. The reply is read as a JSON array.
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
            "https://api.server.example/mercury.php/product_addedit", myIMEI, myDevId, myPass, mRequestParams,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    stopPD();
                    int success = 0;
                    Log.d("response", response.toString());
                    try {
                        // Only the first element is read. Missing success, error or newID throws,
                        // which lands in the catch below and shows a generic error toast.
                        JSONObject row = response.getJSONObject(0);

                        success = row.getInt("success");
                        int error = row.getInt("error");
                        int prod_id = row.getInt("newID");

                        // An error flag of 1 takes precedence over success. If neither flag is 1,
                        // no message is shown and the form stays open with the button enabled
                        // again.
                        if(error == 1) {
                            String emsg = row.getString("error_msg");
                            Toast.makeText(myContext, "Алдаа : " + emsg, Toast.LENGTH_SHORT).show();
                        } else if(success == 1) {
                            // The server's id replaces the local one, and the stored status
                            // follows the product's show flag before the product is saved into the
                            // local database.
                            myProduct.set_id(prod_id);
                            if(myProduct.get_show()) {
                                myProduct.set_status(1);
                            } else {
                                myProduct.set_status(0);
                            }
                            db.addProduct(myProduct);
                            Toast.makeText(myContext, R.string.baraa_info_saved, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(myContext, R.string.aldaa_garlaa, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("volley Error", error.toString());
                    stopPD();
                }
        });
        queue.add(jsObjRequest);
    }    
}
