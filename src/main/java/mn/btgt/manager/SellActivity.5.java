package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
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
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.ProductLocation;
import mn.btgt.manager.database.ProductSet;
import mn.btgt.manager.database.Productcat;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellActivity extends Activity implements
        AdapterView.OnItemSelectedListener {

    private boolean printOnline;
	private int my_balance;
	boolean is_data_changed;
    private MyActivity myAct;
	private String current_AspId;

    private TextView edit_deliverdate;
    private List<ProductLocation> prodLoc;
	ManagerDB db;
    private String myIMEI;
    private String myDevId;
    private String myPass;
    Context myContext;
    private ProgressDialog pDialog;
	private boolean openCamera;
	private HashMap<String, Boolean> updated_flds;
	private long productCount;

	int product_setID;
	int price_cat;
	// name of product category
	List<Productcat> prcat;
	// collection of products
	HashMap<Integer, List<Product>> items;
	HashMap<Integer, Integer> items_cat;
	HashMap<Integer, Integer> items_index;
	// products id and box
	HashMap<Integer, Integer> inbox;
	
	HashMap<Integer, ArrayList<Integer>> group_color;
	
    // Arraylist for expandedListView
    List<String> header;
	HashMap<String, List<ProductAmount>> child;
	
	ExpandableListAdapter exAdapter;
	ExpandableListView ex_list;


	private void populateListSpinnerProductSet(ProductSet ps, int qty) {
		Log.d("items group", items_cat.toString());
		Log.d("items child", items_index.toString());
        // All existing amounts for this shop and action are cleared before the set's products are
        // written.
        db.removeProductAmount(myAct.get_action(), myAct.get_shop_id());
		JSONArray prlist;
        int p_id;
        Product pdata;
        Double price;
        Double discount;
        ProductAmount pa;
		
	    if(ps != null){
            prlist = ps.getProducts();
            String dis_key = "discount";
            for(int i = 0; i < prlist.length(); i++){
                try {
                    JSONObject row = prlist.getJSONObject(i);
                    Log.e("ROW: ", row.toString());
                    p_id = row.getInt("product_id");
                    pdata = db.getProductData(p_id);
                    price = row.getDouble("price");
                    discount = 0.0d;
                    // An empty discount string means no discount.
                    if (row.getString(dis_key).length() > 0)
                        discount = row.getDouble(dis_key);
                    Double amount = row.getDouble("qty");

                    pa = new ProductAmount(myAct.get_shop_id(), myAct.get_action());
                    // Each product's quantity in the set is multiplied by the number of sets, e.g.
                    // 2 per set times 3 sets gives 6.
                    pa.set_amount(amount * qty);
                    pa.set_price(price);
                    pa.set_product_id(p_id);
                    pa.set_name(pdata.get_name());
                    pa.set_cat_id(pdata.get_cat_id());
                    pa.set_bonus(0d);
                    pa.set_discount(discount);
                    db.addOrUpdateProductAmount(updated_flds, pa);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
	    updateListData();
		exAdapter.notifyDataSetChanged();
	}
	
	
	private int getProductcount() {
		int r = 0;
		// Only products in categories from prcat are counted.
		for (Productcat pr : prcat) {
			if (items.containsKey(pr.get_id())) {
				if(items.get(pr.get_id()).size()>0)
					r += items.get(pr.get_id()).size();
			}
		}
		return r;
	}
	private void updateListData(){
		items.clear();
		prcat = db.getAllProductcat();
        items = db.getAllProducts(myAct.get_shop_id(), myAct.get_action(), price_cat);
		// The search bar is hidden when ten or fewer products exist; nothing here shows it again.
		if (getProductcount() <=10) {
			((LinearLayout) findViewById(R.id.layer_search)).setVisibility(View.GONE);
		}
	    populateListSpinner("");
	}
	
	private void populateListSpinnerDatabase() {
		Log.d("sellAct ", "populateListSpinnerDatabase()");
	    updateListData();
	    populateListSpinner("");
	}

    private void populateListSpinner(String filter) {
		items_cat.clear();
		items_index.clear();
		
		header.clear();
		child.clear();
		group_color.clear();
		int j = 0;
		for (Productcat pr : prcat) {
			int index = -1;
			if (items.containsKey(pr.get_id())) {
				if(items.get(pr.get_id()).size()>0){
					List<ProductAmount> lis = new ArrayList<ProductAmount>();
					for (Product p : items.get(pr.get_id())) {
						// index counts every product in the category, including ones hidden or
						// filtered out below, so list_index is the position in the category's
						// source list, not in the shown list.
						index++;
						// filter products out
						boolean addOk = true;
						// "qty > 0" and "qty == 0" are special filter values tested on amount plus
						// bonus; any other text is a search, where an empty filter matches every
						// product.
						if (filter.equals("qty > 0")){
							if( p.get_bonus()+p.get_qty() > 0) addOk = true;
							else addOk = false;
						}
						else if (filter.equals("qty == 0")){
							if( p.get_bonus()+p.get_qty() == 0) addOk = true;
							else addOk = false;
						}
						else {
							String sfilt = StaticLib.unicodeStrLower(filter);
							String name = StaticLib.unicodeStrLower(p.get_name());
							String code = StaticLib.unicodeStrLower(p.get_key());
							String bar = StaticLib.unicodeStrLower(p.get_barcode());

							if( filter.length() == 0 || name.contains(sfilt)
									|| code.contains(sfilt) || bar.contains(sfilt)
									|| StaticLib.unicodeStrLowerABC(p.get_name()).contains(StaticLib.unicodeStrLowerABC(filter))) addOk = true;
							else addOk = false;
						}
						// A product is listed only if it is marked to show or its total is not
						// zero, whatever the filter says.
						if( p.get_show() || p.get_total() != 0){
							
							boolean has_amount = false;
							
							ProductAmount pa = new ProductAmount(myAct.get_shop_id(), myAct.get_action());
							pa.set_list_index(index);
							pa.set_product_id(p.get_id());
							pa.set_name(p.get_name());
							pa.set_key(p.get_key());
							pa.set_barcode(p.get_barcode());
							pa.set_discount(p.get_discount());
							pa.set_price(p.get_price());
							pa.set_amount(p.get_qty());
                            pa.set_bonus(p.get_bonus());
							pa.set_info(p.get_desc());
                            pa.set_balance(p.get_balance(myAct.get_ploc()));
                            pa.set_balance_today(p.get_balance_today());
							pa.set_in_box(p.get_in_box());
							pa.set_photo(p.get_photo());
							pa.set_cat_id(p.get_cat_id());
							
							// Only the first box size seen for a product is kept.
							if(!inbox.containsKey(p.get_id()))
								inbox.put(p.get_id(), p.get_in_box());
							
							if(!has_amount && (pa.get_bonus() > 0 || pa.get_amount()>0)) has_amount = true;
							
							pa.set_extra(p.get_key());
							
							if(addOk){
								
								// group_color is keyed by j, the position of the group among shown
								// headers; j grows only for non-empty groups, so the keys line up
								// with header positions.
								if( ! group_color.containsKey(j)){
									group_color.put(j, new ArrayList<Integer>());
								}
								// A group holds the ids of shown products that have an amount or a
								// bonus above zero, each id at most once.
								if(!group_color.get(j).contains(pa.get_product_id()) && has_amount ){
									group_color.get(j).add(pa.get_product_id());
								}
								lis.add(pa);
							}
						}
					}
					if (lis.size() > 0) {
						// The title carries the shown count and also serves as the key for the
						// group's children.
						String catTitle = pr.get_name() + "(" + lis.size() + ")";
						header.add(catTitle);
						child.put(catTitle, lis);
						j++;
					}
				}
			}
		}
		Log.d("expand list", "SetData " + header.size() + " child :" + child.size());

		exAdapter = new ExpandableListAdapter(this, header, child);
		ex_list.setAdapter(exAdapter);
		// A failure to expand the first group, such as when no group exists, is only logged.
		try {
			ex_list.expandGroup(0);
		} catch (Exception e) {
			Log.e("expand list", "expand error");
			e.printStackTrace();
		}

		updateSaveButton();
		changeTotalPrice();
		exAdapter.notifyDataSetChanged();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sell, menu);
        return true;
    }

	private void showLocationDialog() {
		List<String> choices = new ArrayList<String>();
		for (ProductLocation pl : prodLoc) {
			choices.add(pl.get_name());
		}
		final String[] list2 = choices.toArray(new String[choices.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Агуулах сонгох")
				.setPositiveButton("Ok", (dialog1, which) -> {
					dialog1.dismiss();
                    populateListSpinnerDatabase();
				})
				.setNegativeButton("Close", (dialog1, which) -> dialog1.dismiss())
				.setSingleChoiceItems(list2, myAct.get_ploc(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.d("TAG", "choose log:"+i+" = "+list2[i]);
						// The chosen index is stored at once as the location position in prodLoc;
						// Ok reloads the list so balances use it.
						myAct.set_ploc(i);
					}
				});
		AlertDialog dialog = builder.create();
        dialog.show();
	}
	
    public void changeTotalPrice() {
        TextView txt_total = (TextView) findViewById(R.id.txt_total_price);
        TextView txt_bonus = (TextView) findViewById(R.id.txt_total_bonus);
        TextView txt_balance = (TextView) findViewById(R.id.txt_total_balance);
        HashMap<String, Double> sell_total = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action());
		// The total is reduced by the after-discount percent, e.g. a total of 10000 with 15
		// percent shows 8500.
		txt_total.setText(StaticLib.formatNumber(sell_total.get("total")*(100d-myAct.get_after_discount())/100d) + " төг");
		txt_bonus.setText(StaticLib.formatNumber(sell_total.get("bonus")) + " төг");
		txt_balance.setText(my_balance + " Кг");
		
		LinearLayout bonus_layer = (LinearLayout) findViewById(R.id.payment_bonus_layer);
		LinearLayout balance_layer = (LinearLayout) findViewById(R.id.payment_balance_layer);		
		
		if(sell_total.get("bonus") > 0) bonus_layer.setVisibility(View.VISIBLE);
        else bonus_layer.setVisibility(View.GONE);
		
		// The balance row appears only for the "mysal" action, and then only when the balance is
		// positive or current_AspId is "372".
		if( myAct.get_action().equals("mysal") && (my_balance > 0 || current_AspId.equals(String.valueOf(372))) )
				balance_layer.setVisibility(View.VISIBLE);
		else balance_layer.setVisibility(View.GONE);
		
		getBoxCount();
		
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
	public void toast(int resID) {
		Toast t = Toast.makeText(this, resID, Toast.LENGTH_LONG);
		t.show();	
	}
	public void toast(String str) {
		Toast t = Toast.makeText(this, str, Toast.LENGTH_LONG);
		t.show();
	}

    public void goBack(View view) {
		HashMap<String, Double> sell_total = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action());

		Log.d("gobank", sell_total.toString());

		// With no counted products the stored activity is removed; otherwise it is saved, with the
		// shop color set to 4, only when the data changed.
		if (sell_total.get("count") > 0) {
			if(is_data_changed) {
			myAct.set_moddate(System.currentTimeMillis());
			myAct.set_quantity(sell_total.get("qty").intValue());
			myAct.set_product_price_id(price_cat);
			myAct.set_product_set_id(product_setID);
			db.addOrUpdateActivity(myAct);
			db.setShopColor2(myAct.get_shop_id(), 4);
			}
		} else
			db.removeActivity(myAct.get_action(), myAct.get_shop_id());

		finish();
	}
    public void get_varRD(View view){
		EditText txt_rd = (EditText) findViewById(R.id.edit_rd);
		if(txt_rd.getText().length() > 0)
		getName_fromServer(txt_rd.getText().toString());
	}

	public void cameraOrder(View view) {
		// The barcode screen opens only when more than ten products exist.
		if( productCount > 10 ){
			openCamera = true;
			Intent intent = new Intent(this, barcodeScan.class);
			intent.putExtra("shop_id", String.valueOf(myAct.get_shop_id()));
			intent.putExtra("price_id", String.valueOf(myAct.get_product_price_id()));
			intent.putExtra("my_action", myAct.get_action());
			startActivity(intent);
		}
	}

	public void cancelOrder(View view) {
		Button btnCance = (Button) findViewById(R.id.btn_CancelOrder);
		// The button stays disabled while the dialog is open and is enabled again only by the No
		// answer.
		btnCance.setEnabled(false);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Button btnCance = (Button) findViewById(R.id.btn_CancelOrder);
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// The cancel request is sent only for order ids above 1000; otherwise Yes
						// does nothing and the button stays disabled.
						if(myAct.get_order_id() > 1000){
							sendCancel();
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						btnCance.setEnabled(true);
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.send_data_alert_cancelOrder).setPositiveButton(getString(R.string.send_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.send_no), dialogClickListener).show();
	}

	private void sendCancel() {
		JSONArray ActData = new JSONArray();

		startPD("");

		JSONObject shopCancel = new JSONObject();
		try {
			shopCancel.put("act", "cancel");
			shopCancel.put("shop_id", myAct.get_shop_id());
			shopCancel.put("order_id", myAct.get_order_id());
			ActData.put(shopCancel);
		} catch (Exception ignored) {
		}

		HashMap<String, String> mRequestParams = new HashMap<String, String>();
		mRequestParams.put("json_activity", ActData.toString());
		String url = "https://api.sales-server.example/mercury.php/upload_activity_data_json2";

		Log.d("SELL SEND DATA", url);

		RequestQueue queue = Volley.newRequestQueue(this);
		CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, myIMEI, myDevId, myPass, mRequestParams,
						new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
								stopPD();
								for (int i = 0; i < response.length(); i++) {
									try {
										JSONObject row = response.getJSONObject(i);
										// A result of 1 marks the order cancelled: the shop color
										// becomes 3 and the local activity is removed.
										if (row.getInt("result") == 1) {
											Toast.makeText(myContext, getString(R.string.aldaa_cancel_order_done), Toast.LENGTH_SHORT).show();
											db.setShopColor2(myAct.get_shop_id(), 3);
											db.removeActivity(myAct.get_action(), myAct.get_shop_id());
										} else {
											Toast.makeText(myContext, getString(R.string.aldaa_cancel_order_not), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(myContext, getString(R.string.aldaa_cancel_order), Toast.LENGTH_SHORT).show();
									}
								}
								// The screen closes after any parsed response, but stays open on a
								// network error.
								finish();
							}

						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("volley Error", error.toString());
						stopPD();
						Toast.makeText(myContext, getString(R.string.aldaa_cancel_order), Toast.LENGTH_SHORT).show();
					}
				});
		queue.add(jsObjRequest);
	}

	public void decDate(View view) {
		// One day is 86400000 ms; going back is allowed down to two minutes (120000 ms) before
		// now, so today stays selectable.
		long curdate = myAct.get_deliverdate() - 86400000L;
		if (curdate > System.currentTimeMillis()-120000l) {
			myAct.set_deliverdate(curdate);
			edit_deliverdate.setText(StaticLib.longToStrDate(myAct.get_deliverdate()));
			updateSaveButton();
		}
	}
	public void incDate(View view) {
		long curdate = myAct.get_deliverdate() + 86400000L;
		// Moving forward only needs the new date to be after now.
		if (curdate > System.currentTimeMillis()) {
			myAct.set_deliverdate(curdate);
			edit_deliverdate.setText(StaticLib.longToStrDate(myAct.get_deliverdate()));
			updateSaveButton();
		}
	}
	
    private void startPD(String Text) {
		try{
		// An empty text means the default uploading message; any failure to show the dialog is
		// ignored.
		String s = Text.equals("") ?  getString(R.string.data_uploading) : Text;
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(s);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
		}catch (Exception ignored){}
	}
	private void stopPD() {
		if (pDialog != null) {
			try {
				pDialog.dismiss();
				// Cleared so a second stopPD call does nothing.
				pDialog = null;
			} catch (Exception ignored) {
			}
		}
		
	}
	
	private void sentDataOrder_onece(HashMap<String, String> mRequestParams ){
        String url = "https://api.sales-server.example/mercury.php/upload_activity_one";

		RequestQueue queue = Volley.newRequestQueue(this);
		CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url,myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
					
					@Override
					public void onResponse(JSONArray response) {
						stopPD();
						for (int i = 0; i < response.length(); i++) {
							try {
								JSONObject row;
								row = response.getJSONObject(i);

			                    // "error" and "success" are checked independently, so one row may
			                    // show a message and also complete the send.
			                    if (row.getInt("error")==1){
			                    	Toast.makeText(myContext, row.getString("msg"), Toast.LENGTH_LONG).show();
			                    }
			                    if (row.getInt("success")==1){
		                    		Toast.makeText(myContext, getString(R.string.successful_send_datalist), Toast.LENGTH_SHORT).show();
		                    		db.removeActivity(myAct.get_action(), myAct.get_shop_id());
				            	    // The screen closes only on success; otherwise it stays open
				            	    // for another try.
				            	    finish();
			                    }
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("volley Error onece:", error.toString());
						stopPD();
						Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
					}
				});
		queue.add(jsObjRequest);
	}
	private void sentDataOrder_toServer(HashMap<String, String> mRequestParams){
		RequestQueue queue = Volley.newRequestQueue(this);
		String url = "https://api.sales-server.example/mercury.php/upload_activity_data_json2";
		Log.e("send data", mRequestParams.toString());
		CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
					
					@Override
					public void onResponse(JSONArray response) {
					    Log.d("onResponse", "sending data");
                        Log.d("onResponse", response.toString());
						
						stopPD();
						Boolean isNoat = false;
						// isSuccess starts true, so a response with no "success" key counts as
						// sent; when several rows carry it, the last such row decides whether the
						// local activity is removed.
						Boolean isSuccess = true;
						List<Noatus> dbNList = new ArrayList<>();
						for (int i = 0; i < response.length(); i++) {
							try {
								JSONObject row;
								row = response.getJSONObject(i);

								if(row.has("success")){
									if (row.getInt("success") == 0) {
										if(row.has("msg"))
											Toast.makeText(myContext, row.getString("msg"), Toast.LENGTH_SHORT).show();
										else
											Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
										isSuccess = false;
									} else if (row.getInt("success") == 1) {
										isSuccess = true;
									}
								}
								// Only rows with "phead" become Noatus records; each one is
								// printed at once and all are saved together in one batch after
								// the loop, so a row that throws a JSONException is neither
								// printed nor saved.
								if(row.has("phead")){
									Noatus noat = new Noatus(row.getString("rd"), row.getString("code"), row.getString("value")
											, row.getString("title"), row.getString("loto"), row.getString("qrdata")
											, row.getString("ddtd"), row.getDouble("total"), row.getDouble("qty"));
									noat.set_padaan_head(row.getString("phead"));
									noat.set_padaan_rows(row.getString("prows"));
									noat.set_padaan_foot(row.getString("pfoot"));
									noat.set_noat(row.getDouble("noat"));
									noat.set_nhat(row.getDouble("nhat"));
									printNoatus(noat, row.getString("cus_title"), row.getString("cus_rd"));
									dbNList.add(noat);
									Log.e("NOATUS", row.toString());
									isNoat = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						if(! dbNList.isEmpty())
							 db.addNoatusMultiple(dbNList);

						// With online printing on and no Noatus row in the response, the local
						// receipt is printed twice, once per call.
						if(printOnline && !isNoat) {
							Log.d("print online", "save padaan print online");
							print_data(myAct, true);
							print_data(myAct, true);
						}
						
						if(isSuccess){
							Toast.makeText(myContext, getString(R.string.successful_send_datalist), Toast.LENGTH_SHORT).show();
							db.removeActivity(myAct.get_action(), myAct.get_shop_id());
						}
				          // The screen always closes on a parsed response, even when isSuccess is
				          // false and the activity is kept locally.
				          finish();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("volley Error", error.toString());
						stopPD();
						
						Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
					}
				});

		queue.add(jsObjRequest);
	}

}
