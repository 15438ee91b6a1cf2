/*
 * Drives the screen where one shop activity, named by the my_action extra, is filled with product
 * quantities and then saved, sent, printed or shown. onCreate loads settings, the MyActivity
 * record and a per-action layout. updateListData and populateListSpinner turn database products
 * into the header and child lists that the inner ExpandableListAdapter renders. Every quantity
 * edit is written at once with addOrUpdateProductAmount and followed by changeTotalPrice, while
 * saveSell and goBack store the activity itself. For mysal, an NFC tag read by TagInfo is
 * broadcast back, checked with checkCardServer and binds the activity to the returned shop.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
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
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.CustomRequestObject;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are silenced for the whole class, which uses ProgressDialog, AsyncTask and
 * Resources.getColor(int). The class implements OnItemSelectedListener with empty callbacks. The
 * spinners that react to selection get their own anonymous listeners in onCreate and saveSell.
 */
@SuppressWarnings("deprecation")
public class SellActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Lock flags read from SharedPreferences in onCreate, where 1 means locked. lock_price_select
	 * disables the price-list spinner. lock_price disables the popup price field and keeps the row
	 * price on OK. lock_discount does the same for the row discount. lock_discount_shop disables
	 * the whole-bill discount field in the save popup.
	 */
	private int lock_price_select,lock_price,lock_discount,lock_discount_shop;
	/**
	 * Set by cameraOrder just before the barcode scanner starts. onResume reloads the product list
	 * once when it is true and then clears it, so quantities stored while scanning appear in the
	 * rows.
	 */
	private boolean openCamera;
	private boolean show_Main_price;
	/**
	 * Id of the chosen product set, 0 when none. It starts from the activity's stored set, is
	 * changed by the set popup and is written back into myAct by saveSell and goBack.
	 */
	int product_setID;
	private Double your_score = 0.0;
	/**
	 * Toggle states of the print and send buttons in the save popup. They live as long as the
	 * activity, so reopening the popup shows the last choice. The save_sendOrder preference forces
	 * save_send to true when OK is pressed.
	 */
	private Boolean save_print = false,save_send = false;
	/**
	 * Score from the prev_score extra, printed at the foot of bills only when above 0. It stays 0
	 * when the extra is missing or not an integer, because the parse failure is swallowed in
	 * onCreate.
	 */
	private  int prev_score;
	/**
	 * Selected price-list id, where 0 means the main price. getAllProducts receives it so row
	 * prices come from this list. Any value above 0 makes the price field in the row popup
	 * read-only.
	 */
	int price_cat;
	private boolean show_photos;
	private Spinner pcat_spinner;
	/**
	 * From the sell_box setting. When on, the + and - buttons step by the product's in-box count,
	 * and rows show boxes and units side by side.
	 */
	private boolean sell_by_box;
	private TextView vShopBalance;
	private boolean showBox;
	private  boolean printOnline;
	private boolean singleLine;
	/**
	 * True for sell and mysal when pre_check_balance is 1, and for order when order_check_balance
	 * is 1. Quantity changes are then refused when the stock balance is smaller than today's sold
	 * quantity plus the new amount.
	 */
	private boolean disable_owersale;
	private TextView edit_deliverdate;
	/**
	 * Filled from a successful zeelGenerateCode response. The signature popup compares the typed
	 * code with zeelCode, and zeelGenerateCode_save sends zeelAmt as returned by the server, not
	 * as typed.
	 */
	private String zeelCode = "";
	private Double zeelAmt = 0.0;
	private AlertDialog alertDialog;
	private ArrayAdapter<String> adapterPrice;
	/**
	 * Main-thread Handler used to debounce the search field. Only TaskFilter is posted on it.
	 */
	final Handler handler = new Handler();
	private String myIMEI;
	boolean show_payment_type;
	private TextView vShopName,titlbar;
	private String myDevId;
	private String myPass;
	private String pad_title;
	private String pad_head;
	private String pad_company;
	private String pad_foot;
	private String pad_shopName;
	private String pad_username;
	/**
	 * Balance returned by checkCardServer for the scanned card. It is shown in the balance footer
	 * for mysal and is the limit used by checkWeight25 and checkWeight.
	 */
	private int my_balance ;
	/**
	 * Credit value from the myCreditLoan extra, 0.0 when missing or unparsable. Above 10 the
	 * signature popup shows the loan fields. Above 100, with an issued code, that popup closes
	 * only once the typed code matches.
	 */
	private Double myCreditLoan = 0.0;
	private String aspUrl = "";
	private String current_AspId;
	/**
	 * print_chars setting. Above 60 the wide bill layout is used, with a 23-character name column
	 * and a separate line for price columns. Otherwise the narrow layout with a 32-character name
	 * column is used.
	 */
	private Integer printer_char_width ;
	private String company_rd;
	/**
	 * printer_chars preference. print_data widens the name column to this many characters when it
	 * exceeds the layout's default of 23 or 32.
	 */
	private int chars_size;
	/**
	 * Product id of the last row opened with the popup. The popup's cancel button deletes the
	 * stored amount for this id.
	 */
	private int selectedProductId;
	private boolean hide_name2;
	private boolean hideBarcode;
	private imageLoad2 imgLoad;
	private boolean show_dis,show_dis2;
	Context myContext;
	private MyActivity myAct;
	/**
	 * Row count of the products table. Search, the filter and camera ordering are enabled only
	 * when it exceeds 10.
	 */
	private long productCount;
	private boolean save_sendOrder;
	ManagerDB db;
	SharedPreferences sharedPrefs;
	View popUpView;
	ExpandableListView ex_list;
	/**
	 * Dismisses the card dialog built by openCard_Init after checkCardServer has bound a shop.
	 * alertDialog is only created when openCard_Init ran, which happens for mysal with
	 * open_nfc_card set to 1.
	 */
	Runnable dismisAlert=new Runnable() {			
		@Override
		public void run() {
			alertDialog.dismiss();
		}
	};
	// filters the product list by the search field text
	Runnable TaskFilter = new Runnable() {
		
		@Override
		public void run() {
			// Newlines are removed before filtering, so an Enter typed or pasted into the field
			// does not become part of the search term. The special texts qty > 0 and qty == 0 pass
			// through unchanged to populateListSpinner.
			String my_nm = txt_findProduct.getText().toString();
			my_nm = my_nm.replace("\n", "");
			populateListSpinner(my_nm);
			
		}
	};
	// re-runs the filter 500 ms after the last edit
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Cancelling the pending run first keeps at most one filter queued. Typing three
			// characters quickly posts and cancels twice, so populateListSpinner runs once with
			// the full text.
			handler.removeCallbacks(TaskFilter);
			handler.postDelayed(TaskFilter, 500);
		}
	};
	private EditText txt_findProduct;
	Button btn_save;
	private Tag tag;
	/**
	 * Set to true by updateSaveButton. goBack rewrites the activity record and the shop colour
	 * only when it is true. Every list rebuild calls updateSaveButton, so it is true once the
	 * first list has been shown.
	 */
	boolean is_data_changed=false;
	private IntentFilter[] mFilters;
	private NfcManager mManager ;
	private NfcAdapter nfcAdapter;
	private PendingIntent mPendingIntent;
	private IntentFilter mNdef;
	/**
	 * Tech list for foreground dispatch. A tag matches ACTION_TECH_DISCOVERED only when it exposes
	 * NfcA.
	 */
	private final String[][] mTechLists = new String[][] { new String[] { NfcA.class.getName() } };
	HashMap<Integer, Integer> items_cat = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> items_index = new HashMap<Integer, Integer>();// items index added card
	/**
	 * Keyed by the visible group index. Each entry holds the product ids in that group whose row
	 * has an amount or a bonus. getGroupView paints a header green when its list is not empty.
	 * set_child keeps the lists in step with edits, and populateListSpinner rebuilds them with
	 * header.
	 */
	HashMap<Integer, ArrayList<Integer>> group_color=new HashMap<Integer, ArrayList<Integer>>();  // groups colors
	/**
	 * Group titles such as Name(3), built from the category name and the number of visible rows.
	 * child maps each title to those rows, so header and child must always be rebuilt together.
	 */
	List<String> header = new ArrayList<String>();
	HashMap<String, List<ProductAmount>> child = new HashMap<String, List<ProductAmount>>();
	/**
	 * Products per category id as returned by getAllProducts. set_child copies edited rows back
	 * into these objects by list index, so a later filter still shows the typed quantities without
	 * reloading from the database.
	 */
	HashMap<Integer, List<Product>> items = new HashMap<Integer, List<Product>>();// products array
	/**
	 * Main price per product id from getAllProductPrice. When show_mainprice is on, bills print
	 * these prices and derive the displayed discount percent from them.
	 */
	private HashMap<Integer, Double> MainPriceList;
	/**
	 * In-box count per product id. populateListSpinner fills it and keeps the first value seen. It
	 * drives box steps, the footer box count and the box columns on bills. A product never listed
	 * has no entry here.
	 */
	HashMap<Integer,Integer> inbox=new HashMap<Integer,Integer>();
	ExpandableListAdapter exAdapter;
	/**
	 * Card id from the last broadcast. The dialog's check button queries the server only when it
	 * is longer than 3 characters. The account 372 weight checks in the row buttons require more
	 * than 4.
	 */
	private String current_cardTag = "";
	List<Productcat> prcat;
	/**
	 * Per-shop map from getShopUpdated, passed unchanged to every addOrUpdateProductAmount call
	 * made on this screen.
	 */
	private HashMap<String, Boolean> updated_flds;
	private List<ProductLocation> prodLoc;
	/**
	 * Shop loaded from the shop_id extra, or null when no id was given. Bill headers use it for
	 * the shop code, company, RD and phone. onCreate also declares a local of the same name.
	 */
	private Shop currentShop = null;
	private PopupWindow mpopup;
	private ProgressDialog pDialog;
	private static final String TAG = "RFID reader";
	private BroadcastReceiver mReceiver;
	/**
	 * Static, so one printer buffer is shared by every SellActivity instance. Print routines fill
	 * it with text, image and qrcode calls and flush each block with prepare, StaticLib.sendData
	 * and clearData, so a block must be flushed before another routine starts.
	 */
	static EscPosPrinter my_print;

	/**
	 * Order matters. Settings and myAct must be loaded before the action switch, which sets
	 * show_payment_type, pad_title and disable_owersale. The spinner listeners are attached at the
	 * end, after the adapters and saved selections are set. The first product list comes from the
	 * price spinner's listener when Android reports its initial selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, otherwise Android throws. The
		// title bar is replaced by the layout's own act_title_text view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sell);
		this.myContext = this.getApplicationContext();

		this.ex_list = (ExpandableListView) findViewById(R.id.exp_list);
		Spinner pset_spinner = (Spinner) findViewById(R.id.pset_spinner);
		pcat_spinner = (Spinner) findViewById(R.id.pcat_spinner);
		btn_save = (Button) findViewById(R.id.btn_save);
		titlbar = (TextView) findViewById(R.id.act_title_text);
		CheckBox check_local = (CheckBox) findViewById(R.id.checkbox_localorder);
		LinearLayout layout_checkbox_line = (LinearLayout) findViewById(R.id.layout_checkbox_line);
		LinearLayout layout_bagts = (LinearLayout) findViewById(R.id.act_layer_bagts);

		LinearLayout hlocal = (LinearLayout) findViewById(R.id.layout_checkbox_localorder);
		LinearLayout hreg = (LinearLayout) findViewById(R.id.layout_register_show);

		LinearLayout lbox = (LinearLayout) findViewById(R.id.layout_sell_info_products);
		Button btn_rd = (Button) findViewById(R.id.btn_checkRD);

		vShopName = (TextView) findViewById(R.id.txt_company);
		vShopBalance = (TextView) findViewById(R.id.txt_total_balance);

		this.imgLoad = new imageLoad2();
		this.imgLoad.initVolley(myContext);
		// manager_preferences holds login, printer, lock and location values read throughout the
		// class. asp_id selects the account and defaults to "0". ManagerDB is opened with it, and
		// it gates the account-specific branches for 372 and 98.
		this.sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
		current_AspId = sharedPrefs.getString("asp_id", "0");

		// shop_price_id and shop_id stay 0 unless the matching extras are non-empty. When shop_id
		// is 0, no shop is loaded and currentShop stays null.
		this.db = new ManagerDB(this, current_AspId);
		int shop_price_id = 0;
		int shop_id = 0;
		Intent i = getIntent();
		aspUrl = "https://btgt1prod1.s3.amazonaws.com/"
				+ "a" + current_AspId + "p" + "/";
		// Extras arrive as strings. Missing or empty values leave the ids at 0, while a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		String shop_price = i.getStringExtra("price_id");
		if ((shop_price != null) && (!shop_price.isEmpty())) {
			shop_price_id = Integer.valueOf(shop_price);
		}
		String shop_id_str = i.getStringExtra("shop_id");
		if ((shop_id_str != null) && (!shop_id_str.isEmpty())) {
			shop_id = Integer.valueOf(shop_id_str);
			this.currentShop = this.db.getShopById(shop_id);
		}
		String shop_name = i.getStringExtra("shop_name");
		String action = i.getStringExtra("my_action");
		// The activity record for this shop and action. Every edit on the screen goes into this
		// object. Its header fields reach the database only through addOrUpdateActivity in
		// saveSell and goBack, while product rows are written individually as they change.
		this.myAct = db.getMyActivity(shop_id, action);
		this.updated_flds = db.getShopUpdated(shop_id);

		Long nowT = System.currentTimeMillis();
		Long lastUpdate = this.sharedPrefs.getLong("last_prod_time", 0L);
		Long prodTimeout = this.sharedPrefs.getLong("product_timeout", 0L);

		// save_send: after saving, always send. show_mainprice: print main prices.
		// PREF_HIDE_NAME2: drop the company name, bill info and shop RD from printed bills.
		this.save_sendOrder = this.sharedPrefs.getBoolean(StaticLib.PREF_SAVE_SEND, false);
		this.show_Main_price = this.sharedPrefs.getBoolean("show_mainprice", false);
		this.hide_name2 = this.sharedPrefs.getBoolean(StaticLib.PREF_HIDE_NAME2, false);

		// Loaded once here. Products added to the database later would have no main price in this
		// map while the screen is open.
		this.MainPriceList = this.db.getAllProductPrice();

		// Product data older than the configured timeout (in seconds) must be refreshed first
		if (prodTimeout > 1L) {
			// The timeout is in seconds and a timeout of 0 or 1 turns the check off. E.g. a
			// timeout of 3600 with the last product update 7200000 ms ago gives prodAge = 7200 > 3600,
			// so the screen closes.
			Long prodAge = Long.valueOf((nowT - lastUpdate) / 1000L);
			// finish() only marks the activity to close, so the rest of onCreate still runs before
			// the screen goes away.
			if (prodTimeout < prodAge) {
				finish();
				Toast.makeText(this.myContext, getString(R.string.please_update_product), Toast.LENGTH_SHORT).show();
			}
		}
		// Each flag is on only when the stored setting equals "1". Any other value, including an
		// empty one, leaves it off.
		this.sell_by_box = this.db.getSetting("sell_box").equals("1");
		this.printOnline = this.db.getSetting("print_online").equals("1");
		this.show_dis = this.db.getSetting("show_discount").equals("1");
		this.show_dis2 = this.db.getSetting("show_discount2").equals("1");
		this.chars_size = this.sharedPrefs.getInt("printer_chars",0);

		Double lastRefund = Double.valueOf(0.0);
		// Score, credit, temperature and discount extras are only read when a shop is bound, so an
		// activity without a shop keeps the defaults 0 and 0.0.
		if (shop_id > 0) {
			String shop_score = i.getStringExtra("prev_score");
			String shop_Loan = i.getStringExtra("myCreditLoan");
			String temp_str = i.getStringExtra("temprature");
			String discount_str = i.getStringExtra("discount");

			try {
				// A missing or non-numeric score leaves prev_score at 0, and a bad loan value
				// leaves myCreditLoan at 0.0.
				this.prev_score = Integer.valueOf(shop_score).intValue() ;
			} catch (Exception e) {
			}
			try {
				this.myCreditLoan = Double.valueOf(shop_Loan);
			} catch (Exception e) {
			}
			// A non-empty temperature extra replaces the stored comment with "Temp: " plus the
			// value. The user can still edit it in the save popup.
			if ((temp_str != null) && (temp_str.length() > 0)) {
				this.myAct.set_comment("Temp: " + temp_str);
			}
			// The intent discount seeds only a new activity (order id 0) whose after-discount is
			// still 0. A stored discount is never overwritten. A missing or non-numeric extra is
			// ignored by the empty catch.
			if (this.myAct.get_order_id() == 0L) {
				try {
					Double discount = Double.valueOf(discount_str);
					if (this.myAct.get_after_discount() == 0.0D) {
						this.myAct.set_after_discount(discount);
					}
				} catch (Exception e) {
				}
			}
		}
		// nfcAdapter is null on devices without NFC. onResume and onPause check for that before
		// touching foreground dispatch.
		this.mManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// A moddate below 1,000,000 ms counts as unset. A new activity gets the current time and
		// payment type 0, while a stored one keeps its date and type.
		if (this.myAct.get_moddate() < 1000000L) {
			this.myAct.set_moddate(System.currentTimeMillis());
			this.myAct.set_type(0);
		}

		// This local shadows the field loaded earlier by the same id. The phone and the sell RD
		// default below read from it, and it is null when shop_id is 0.
		Shop currentShop = this.db.getShopById(shop_id);
		this.myAct.set_shop_name(shop_name);
		this.myAct.set_action(action);
		if (currentShop != null) {
			this.myAct.set_phone(currentShop.get_phone());
		} else {
			this.myAct.set_phone("");
		}
		boolean show_local = false;
		// hw counts visible cells in the checkbox row and becomes that row's weight sum. Each
		// action adds one for every part it shows. For example, sell with show_local gives 1 + 1
		// for the local checkbox + 1 = 3, and mysal with show_local gives 4.
		int hw = 1;
		// The local-order checkbox only appears when show_local_order is 1 and the action is
		// mysal, sell or order. The other actions hide it in their switch cases.
		if ((this.db.getSetting("show_local_order").equals("1"))
				&& ((this.myAct.get_action().equals("mysal"))
				|| (this.myAct.get_action().equals("sell")) || (this.myAct
				.get_action().equals("order")))) {
			show_local = true;
		}


		// The print button stays visible unless show_print is 1. printBill still refuses to print
		// when printing is limited to online mode.
		if (!this.db.getSetting("show_print").equals("1")) {
			ImageButton btn_print = (ImageButton) findViewById(R.id.btn_print_sell);
			btn_print.setVisibility(View.GONE);
		}

		// print_box also sets showBox, which switches bill quantities to the boxes+rest=total form
		// for products with more than one unit per box.
		if (db.getSetting("print_box").equals("1")) {
			showBox = true;
			lbox.setVisibility(View.VISIBLE);
		} else {
			lbox.setVisibility(View.GONE);
		}

		if (db.getSetting("hidebarcode").equals("1")) hideBarcode = true;

		// Per-action setup. mysal, sell, order, myord and tatan show the payment-type choice in
		// the save popup; every other action hides it. toollogo, orlogo, remove, tatan, achilt and
		// any unknown action also hide the totals layer.
		switch (this.myAct.get_action()) {
			case "mysal":
				// mysal shows the RD entry row and its check button and adds two cells to hw,
				// besides the optional local checkbox.
				this.show_payment_type = true;
				if (this.db.getSetting("pre_check_balance").equals("1")) {
					this.disable_owersale = true;
				}
				if (show_local) {
					hlocal.setVisibility(View.VISIBLE);
					hw++;
				} else {
					hlocal.setVisibility(View.GONE);
				}
				hreg.setVisibility(View.VISIBLE);
				hw++;
				btn_rd.setVisibility(View.VISIBLE);
				this.pad_title = getString(R.string.title_activity_mysale_padaan);
				this.titlbar.setText(R.string.title_activity_mysale);
				hw++;
				break;
			case "sell":
				this.show_payment_type = true;
				if (show_local) {
					hlocal.setVisibility(View.VISIBLE);
					hw++;
				} else {
					hlocal.setVisibility(View.GONE);
				}
				if (this.db.getSetting("pre_check_balance").equals("1")) {
					this.disable_owersale = true;
				}
				// The cancel-order button is shown only for order ids above 1000, the same limit
				// cancelOrder checks before calling sendCancel.
				Button btnCancelOrder = (Button) findViewById(R.id.btn_CancelOrder);
				Log.d("extrax ", i.getStringExtra("discount").toString());


				// A sell activity for a new order has order id 0, so the button stays hidden until
				// the activity is tied to a server order.
				if (myAct.get_order_id() > 1000)
					btnCancelOrder.setVisibility(View.VISIBLE);
				else
					btnCancelOrder.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_sell_padaan);
				this.titlbar.setText(R.string.title_activity_sell);
				// A null RD is turned into an empty string so the equals check below cannot throw.
				// It is then filled from the shop's noatus RD when still empty and a shop is
				// known.
				if (this.myAct.get_rd() == null) {
					this.myAct.set_rd("");
				}
				if ((this.myAct.get_rd().equals("")) && (currentShop != null)) {
					this.myAct.set_rd(currentShop.get_noatus_rd());
				}
				hw++;
				break;
			case "toollogo":
				this.show_payment_type = false;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_toollogo);
				this.titlbar.setText(R.string.title_activity_toollogo);
				layout_bagts.setVisibility(View.GONE);
				break;
			// myord and order show the delivery date row. A stored date below 10 ms counts as
			// unset and becomes now. decDate and incDate then move it by whole days.
			case "myord":
				this.show_payment_type = true;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_myorder);
				LinearLayout myord_deldate = (LinearLayout) findViewById(R.id.act_delivery_date);
				myord_deldate.setVisibility(View.VISIBLE);
				if (this.myAct.get_deliverdate() < 10L) {
					this.myAct.set_deliverdate(System.currentTimeMillis());
				}
				this.edit_deliverdate = ((TextView) findViewById(R.id.edit_deliverdate));
				this.edit_deliverdate.setText(StaticLib.longToStrDate(this.myAct.get_deliverdate()));
				hw++;
				this.titlbar.setText(R.string.title_activity_myorder);
				break;
			case "order":
				this.show_payment_type = true;
				if (this.db.getSetting("order_check_balance").equals("1")) {
					this.disable_owersale = true;
				}
				if (show_local) {
					hlocal.setVisibility(View.VISIBLE);
					hw++;
				} else {
					hlocal.setVisibility(View.GONE);
				}
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_order_padaan);
				LinearLayout order_deldate = (LinearLayout) findViewById(R.id.act_delivery_date);
				order_deldate.setVisibility(View.VISIBLE);
				this.edit_deliverdate = ((TextView) findViewById(R.id.edit_deliverdate));
				if (this.myAct.get_deliverdate() < 10L) {
					this.myAct.set_deliverdate(System.currentTimeMillis());
				}
				this.edit_deliverdate.setText(StaticLib.longToStrDate(this.myAct.get_deliverdate()));
				hw++;
				this.titlbar.setText(R.string.title_activity_order);
				break;
			case "orlogo":
				this.show_payment_type = false;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_orlogo_padaan);
				this.titlbar.setText(R.string.title_activity_orlogo);
				layout_bagts.setVisibility(View.GONE);
				break;
			case "remove":
				this.show_payment_type = false;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_remove_padaan);
				this.titlbar.setText(R.string.title_activity_remove);
				layout_bagts.setVisibility(View.GONE);
				break;
			case "tatan":
				this.show_payment_type = true;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.tatan_avalt_padaan);
				this.titlbar.setText(R.string.tatan_avalt);
				layout_bagts.setVisibility(View.GONE);
				break;
			case "achilt":
				this.show_payment_type = false;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.tatan_achilt_padaan);
				layout_bagts.setVisibility(View.GONE);
				this.titlbar.setText(R.string.achilt_title);
				break;
			default:
				this.show_payment_type = false;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				layout_bagts.setVisibility(View.GONE);
				this.pad_title = getString(R.string.not_activity_title_padaan);
				this.titlbar.setText(R.string.not_activity_title);
		}
		// Weight sum equals the number of visible cells, so each child with weight 1 takes an
		// equal share of the row.
		layout_checkbox_line.setWeightSum(hw);
		((EditText) findViewById(R.id.edit_rd)).setText(this.myAct.get_rd());
		this.myIMEI = this.sharedPrefs.getString("device_imei", "");
		this.myDevId = this.db.getSetting("device_android_id");
		this.myPass = this.sharedPrefs.getString("password", "");
		this.lock_price = this.sharedPrefs.getInt("lockprice", 0);
		this.lock_price_select = this.sharedPrefs.getInt("lockselectp", 0);
		this.lock_discount = this.sharedPrefs.getInt("lockdiscount", 0);
		this.lock_discount_shop = this.sharedPrefs.getInt("lockdisshop", 0);
		String font = this.db.getSetting("printer_font");
		// Both settings must hold integers, or Integer.valueOf throws and onCreate stops here. The
		// printer is rebuilt on each onCreate, replacing the shared static instance.
		int codePage = Integer.valueOf(this.db.getSetting("printer_codepage")).intValue();
		int show_Logo = Integer.valueOf(this.db.getSetting("print_logo")).intValue();
		// The printer address and port go into StaticLib's static fields, which all print routines
		// share. The port defaults to 9100 when no preference is saved.
		StaticLib.printer_ip = this.sharedPrefs.getString("printer_address", "192.1.1.111");
		StaticLib.printer_port = this.sharedPrefs.getInt("printer_port", 9100);
		my_print = new EscPosPrinter(font, codePage, show_Logo);
		// An empty company_logo falls back to manager_icon.png. The loaded image is later read
		// back from the myLogoPrint view to print the bill logo.
		String userlogo = this.db.getSetting("company_logo");
		if (userlogo.equals("")) {
			userlogo = "manager_icon.png";
		}
		updateLogo(userlogo);
		this.pad_head = this.db.getSetting("head");
		this.pad_foot = this.db.getSetting("foot");
		this.pad_company = this.db.getSetting("company");
		this.pad_username = this.db.getSetting("username");
		this.company_rd = this.db.getSetting("company_rd");
		// Must hold an integer. Its value picks the wide or narrow layout in print_data and
		// print_data_show.
		this.printer_char_width = Integer.valueOf(this.db.getSetting("print_chars"));

		if (this.db.getSetting("show_photos").equals("1")) {
			this.show_photos = true;
		}

		// Index 0 of both arrays is overwritten with a label, so position 0 means main price or no
		// set. Real entries start at 1, which is why both listeners only look names up for
		// positions above 0.
		final String[] pcat = this.db.getPriceCat();
		pcat[0] = getString(R.string.main_price_lbl);
		final String[] pset = this.db.getProductSetList();
		pset[0] = getString(R.string.choose_product_set);

		String default_price = this.db.getSetting("default_price");
		// The layer counts as empty when either list has only its label entry. Example: one price
		// list plus the label gives length 2, so a set list holding just its label still sets the
		// flag.
		boolean hide_price_layer = pcat.length <= 1 || pset.length <= 1;


		// Account 372 shows the shop address instead of the price layer on "mysal"
		if (hide_price_layer && current_AspId.equals("372") && myAct.get_action().equals("mysal")) {
			Log.d("sellAct ", "hide all : hide_price_layer " + hide_price_layer + " asp:" + current_AspId);
			LinearLayout checkbox_line = (LinearLayout) findViewById(R.id.layout_checkbox_line);
			checkbox_line.setVisibility(View.GONE);
			LinearLayout shop_address_layer = (LinearLayout) findViewById(R.id.shop_address_layer);
			shop_address_layer.setVisibility(View.VISIBLE);
		} else {
			Log.d("sellAct ", "show all : hide_price_layer " + hide_price_layer + " asp:" + current_AspId);
			LinearLayout shop_address_layer = (LinearLayout) findViewById(R.id.shop_address_layer);
			shop_address_layer.setVisibility(View.GONE);
			LinearLayout checkbox_line = (LinearLayout) findViewById(R.id.layout_checkbox_line);
			checkbox_line.setVisibility(View.VISIBLE);
		}

		if ((this.myAct.get_local() == 1)) {
			check_local.setChecked(true);
		} else {
			check_local.setChecked(false);
		}

		// Price-list choice goes in this order: the activity's saved list, then the shop's list
		// from the intent, then default_price. Example: saved 0 and shop 3 give price_cat 3 and
		// disable the spinner, so the user cannot switch lists for that shop.
		if (this.myAct.get_product_price_id() > 0) {
			this.price_cat = this.myAct.get_product_price_id();
		} else if (shop_price_id > 0) {
			this.price_cat = shop_price_id;
			pcat_spinner.setEnabled(false);
			Log.d("sellAct Cat ID", " price ID " + shop_price_id);
		} else {
			this.price_cat = Integer.valueOf(default_price);
		}
		// lock_price_select disables the spinner after the branch above, so it applies even when
		// the list came from the saved activity or the default.
		if (this.lock_price_select == 1) {
			pcat_spinner.setEnabled(false);
		}
		Log.d("sellAct set", "main price :" + this.show_Main_price + " priceID :" + this.price_cat);
		if (this.myAct.get_product_set_id() > 0) {
			this.product_setID = this.myAct.get_product_set_id();
		}
		if (this.myAct.get_product_set_id() > 0) {
			this.product_setID = this.myAct.get_product_set_id();
		}
		// Adapters are filled from the arrays whose index 0 was relabelled. Positions therefore
		// line up with pcat and pset in the listeners.
		this.adapterPrice = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, pcat);
		this.adapterPrice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pcat_spinner.setAdapter(this.adapterPrice);
		ArrayAdapter<String> adapterSet = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, pset);
		adapterSet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pset_spinner.setAdapter(adapterSet);
		this.txt_findProduct = ((EditText) findViewById(R.id.txt_find_product));
		this.productCount = this.db.getRowCount("products");

		// With 10 products or fewer, search and camera ordering stay disabled and no text watcher
		// is attached. updateListData also hides the search layer in that case.
		if (productCount > 10) {
			this.txt_findProduct.setEnabled(true);
			findViewById(R.id.btn_cameraOrder).setEnabled(true);
			this.txt_findProduct.addTextChangedListener(this.filterTextWatcher);
		} else {
			this.txt_findProduct.setEnabled(false);
			findViewById(R.id.btn_cameraOrder).setEnabled(false);
		}

		// The saved list is selected by its name. getPosition returns -1 for an unknown name and 0
		// for the main-price label, so only matches above 0 move the spinner.
		if (this.price_cat > 0) {
			String pcatname = this.db.getPriceTypeNamebyID(this.price_cat);
			int INDEX_OF_CATEGORY = this.adapterPrice.getPosition(pcatname);
			if (INDEX_OF_CATEGORY > 0) {
				pcat_spinner.setSelection(INDEX_OF_CATEGORY);
			}
		}
		// Same by-name selection for the product set. getProductSetByID must return a set for a
		// stored id, since its name is read without a null check.
		if (this.product_setID > 0) {
			ProductSet selectedPset = this.db.getProductSetByID(this.product_setID);
			int INDEX_OF_SET = adapterSet.getPosition(selectedPset.get_name());
			if (INDEX_OF_SET > 0) {
				pset_spinner.setSelection(INDEX_OF_SET);
			}
		}
		// Every price-list change reloads products with the new prices through
		// populateListSpinnerDatabase. Position 0 and an empty selection both mean main price, so
		// price_cat becomes 0.
		pcat_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				if (position > 0) {
					SellActivity.this.price_cat = SellActivity.this.db.getPriceCatIdByName(pcat[position]);
				} else {
					SellActivity.this.price_cat = 0;
				}
				SellActivity.this.populateListSpinnerDatabase();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				SellActivity.this.price_cat = 0;
				SellActivity.this.populateListSpinnerDatabase();
			}
		});
		// Picking a set opens a popup asking how many sets to apply. Returning to position 0
		// clears a previously chosen set and wipes the stored amounts through
		// populateListSpinnerProductSet(null, 0).
		pset_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				if (position > 0) {
					final ProductSet selectedPset = SellActivity.this.db.getProductSetByName(pset[position]);
					// The popup is kept in the shared popUpView and mpopup fields, so opening it
					// replaces any row popup still referenced there.
					SellActivity.this.popUpView = SellActivity.this.getLayoutInflater().inflate(R.layout.popup_productset, null);
					SellActivity.this.mpopup = new PopupWindow(
							SellActivity.this.popUpView,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							true);
					SellActivity.this.mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
					SellActivity.this.mpopup.showAtLocation((View) SellActivity.this.findViewById(
							R.id.places_title_bar),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
					TextView popup_title = (TextView) SellActivity.this.popUpView.findViewById(R.id.popup_title_setname);
					popup_title.setText(selectedPset.get_name() + " " + StaticLib.formatNumber(selectedPset.get_total()));
					((EditText) SellActivity.this.popUpView.findViewById(R.id.productSet_Count)).setText("1");
					ImageButton btnOk = (ImageButton) SellActivity.this.popUpView.findViewById(R.id.btnOk);
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// qty stays 0 for empty, non-numeric or non-positive input. With qty
							// 0, OK acts like Cancel and calls populateListSpinnerProductSet(null,
							// 0), which removes the stored amounts without adding set rows.
							int qty = 0;
							EditText set_qty = (EditText) SellActivity.this.popUpView.findViewById(R.id.productSet_Count);
							try {
								if (Integer.parseInt(set_qty.getText().toString()) > 0) {
									qty = Integer.parseInt(set_qty.getText().toString());
								}
							} catch (NumberFormatException e) {
								// empty or non-numeric quantity counts as none
								qty = 0;
							}
							// A positive quantity stores the set id before rebuilding, so saveSell
							// and goBack write it into the activity.
							if (qty > 0) {
								if (SellActivity.this.product_setID != selectedPset.get_id()) {
									SellActivity.this.product_setID = selectedPset.get_id();
								}
								SellActivity.this.populateListSpinnerProductSet(selectedPset, qty);
							} else {
								SellActivity.this.populateListSpinnerProductSet(null, 0);
							}
							SellActivity.this.mpopup.dismiss();
						}
					});
					ImageButton btnCancel = (ImageButton) SellActivity.this.popUpView.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SellActivity.this.populateListSpinnerProductSet(null, 0);
							SellActivity.this.mpopup.dismiss();
						}
					});
					// Close only dismisses the popup. The spinner keeps the chosen set and no
					// amounts change, unlike Cancel, which clears them.
					ImageButton btnClose = (ImageButton) SellActivity.this.popUpView.findViewById(R.id.btnClose);
					btnClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SellActivity.this.mpopup.dismiss();
						}
					});
				} else if (SellActivity.this.product_setID > 0) {
					SellActivity.this.product_setID = 0;
					SellActivity.this.populateListSpinnerProductSet(null, 0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Row-tap popups are installed unless this is mysal for account 372. In that case no child
		// click listener is set and rows change only through their own buttons.
		if (!this.myAct.get_action().equals("mysal") || !current_AspId.equals("372")) {
			click_row();
		}
		ImageButton btn_clear = (ImageButton) findViewById(R.id.btn_shopfilterClear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SellActivity.this.txt_findProduct.setText("");
			}
		});
		// Toggles the search text between the two special filters. The text watcher then rebuilds
		// the list: "qty > 0" keeps products with an amount or bonus, "qty == 0" keeps the rest.
		// The first press always picks "qty > 0".
		ImageButton btn_actFilter = (ImageButton) findViewById(R.id.btn_filterActive);
		btn_actFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SellActivity.this.txt_findProduct.getText().toString().equals("qty > 0")) {
					SellActivity.this.txt_findProduct.setText("qty == 0");
				} else {
					SellActivity.this.txt_findProduct.setText("qty > 0");
				}
			}
		});
		// Card reading is prepared only for mysal and only when open_nfc_card is 1, which is also
		// the default. For all other actions alertDialog, mReceiver and mPendingIntent stay null.
		if (this.myAct.get_action().equals("mysal")) {
			int openNfcCard = this.sharedPrefs.getInt("open_nfc_card",1);
			if (openNfcCard == 1) {
				openCard_Init();
				wrapPendingIntent();
			}
		}
		// With any product location defined, the location picker opens at start. Its OK button
		// reloads products with balances for the chosen location.
		this.prodLoc = this.db.getProdLocList();
		if (prodLoc.size() > 0) {
			showLocationDialog();
		}

		// Tapping the title reopens the location picker, so the warehouse can be changed later. It
		// does nothing when no locations exist.
		this.titlbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prodLoc.size() > 0) {
					showLocationDialog();
				}
			}
		});
	}
	/**
	 * For mysal, shop id 0 means no card has bound a shop yet, so the card dialog reappears on
	 * every resume. Foreground dispatch is re-enabled on each resume because onPause turns it off.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        if(myAct.get_action().equals("mysal")) {
            if(myAct.get_shop_id() == 0) {
                int openNfcCard = sharedPrefs.getInt("open_nfc_card", 1);
                if(openNfcCard == 1) openCard();
            }
            // enableForegroundDispatch needs the PendingIntent and filters built by
            // wrapPendingIntent. Both run under the same open_nfc_card condition in onCreate.
            int openNfcCard = sharedPrefs.getInt("open_nfc_card", 1);
            if(openNfcCard == 1 && nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
            }
        }
		// Reload only after returning from the barcode scanner, so normal resumes keep the current
		// filter and list.
		if(openCamera) populateListSpinnerDatabase();
		openCamera = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Foreground dispatch may only be active while the activity is in front, so it is switched
        // off on every pause.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver was registered on the application context, so it is unregistered there too.
		// mReceiver is null when openCard_Init never ran.
		if(mReceiver != null) myContext.unregisterReceiver(mReceiver);
	}
    /**
     * Builds the foreground-dispatch setup. The SINGLE_TOP PendingIntent delivers tag intents to
     * onNewIntent of this instance instead of starting a new one.
     */
    private void wrapPendingIntent() {
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        try {
            mNdef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            mNdef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Toast
                    .makeText(myContext, String.format("MalformedMimeTypeException: %s", e.getLocalizedMessage()),
                            Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // NDEF tags of any MIME type and any tag at all are caught. NfcA tags also match through
        // mTechLists.
        mFilters = new IntentFilter[]{
                mNdef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        };
    }
    /**
     * Ignores intents that are not NFC discoveries or that carry no tag. Otherwise the tag goes
     * into the field read by TagInfo, which is started right after.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) return;

        // Stored in a field rather than passed on, because TagInfo reads it both in its
        // initializer and in doInBackground.
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;

        Log.i("RFID reader", "SELL onNewIntent: " + tag);

        new TagInfo().execute();
    }

	/**
	 * Alternative child-click handler. It opens ButsaaltActivity with the tapped row's shop id,
	 * name, id and quantity and action butsaalt. Returning false leaves the click unconsumed for
	 * the list view.
	 */
	private void click_butsaalt() {
			
		ex_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				final ProductAmount clickedRow = child.get(header.get(groupPosition)).get(childPosition);

                final String prod_name = clickedRow.get_name();
                selectedProductId = clickedRow.get_product_id();
                double amountValue =  clickedRow.get_amount();

                toast("Шалтгаан оруулах " + prod_name+" "+amountValue+" ширхэг");

                Intent intent = new Intent(myContext, ButsaaltActivity.class);
                intent.putExtra("shop_id", String.valueOf(myAct.get_shop_id()));
                intent.putExtra("product_name", prod_name);
                intent.putExtra("product_id", clickedRow.get_id());
                intent.putExtra("product_qty", String.valueOf(amountValue));
                intent.putExtra("my_action", "butsaalt");
                startActivity(intent);

				return false;
			}
		});
	}


	/**
	 * Installs the row edit popup. A tap opens product_popup prefilled from the row. OK writes
	 * amount, price, discount and bonus through addOrUpdateProductAmount; Cancel removes the
	 * stored row. Both then refresh the adapter, the save button and the totals.
	 */
	private void click_row() {
		ex_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				final ProductAmount clickedRow = child.get(header.get(groupPosition)).get(childPosition);
				// Rows whose info is exactly max6 are edited with the quantity buttons inside the
				// row, so tapping them opens nothing.
				if (clickedRow.get_info().equals("max6")) {
					// rows marked "max6" open no popup
				}
				else {
					final String prod_name = clickedRow.get_name();
                    selectedProductId = clickedRow.get_product_id();
					popUpView = getLayoutInflater().inflate(R.layout.product_popup, null);
					
					// The popup is focusable (last argument true), so the amount field can take
					// keyboard input and a tap outside closes it.
					mpopup = new PopupWindow(popUpView,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT, true);
					mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
					mpopup.showAtLocation((View) findViewById(R.id.places_title_bar), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);		

					TextView popup_title = (TextView) popUpView.findViewById(R.id.popup_title);
					popup_title.setText(prod_name);
					
					final EditText txtAmount = (EditText) popUpView.findViewById(R.id.txt_item_count);
					final EditText txtAmountBox = (EditText) popUpView.findViewById(R.id.txt_box_count);
					final EditText txtBonus = (EditText) popUpView.findViewById(R.id.txt_item_bonus);
					final EditText txtPrice = (EditText) popUpView.findViewById(R.id.txt_item_price);
					final EditText txtDiscount = (EditText) popUpView.findViewById(R.id.txt_item_discount);
					final EditText txtDiscount2= (EditText) popUpView.findViewById(R.id.txt_item_discount2);
					final TextView txtBalance  = (TextView) popUpView.findViewById(R.id.popup_balance_amount);
					final TextView txtBalanceQty  = (TextView) popUpView.findViewById(R.id.popup_balance_unsent_qty);
					final TextView txtBalanceTotal  = (TextView) popUpView.findViewById(R.id.popup_balance_unsent_total);
					final TextView txtProductInBox  = (TextView) popUpView.findViewById(R.id.popup_product_in_box);
					final TextView txtInfo = (TextView) popUpView.findViewById(R.id.popup_info);

					
					// The two discount rows follow show_discount and show_discount2. With
					// show_dis2 on, the amount field below overrides the percent field on OK.
					if(!show_dis) popUpView.findViewById(R.id.layer_item_discount).setVisibility(View.GONE);
					else  popUpView.findViewById(R.id.layer_item_discount).setVisibility(View.VISIBLE);
					
					if(!show_dis2) popUpView.findViewById(R.id.layer_item_discount2).setVisibility(View.GONE);
					else  popUpView.findViewById(R.id.layer_item_discount2).setVisibility(View.VISIBLE);


					txtPrice.setText(StaticLib.formatNumber(clickedRow.get_price()));
						
					txtInfo.setText(clickedRow.get_info());
						
					txtBalance.setText(""+clickedRow.get_balance());
					txtProductInBox.setText(""+clickedRow.get_in_box());
						
					// Prices can be typed only for the main price list (price_cat 0) and only when
					// lock_price is off. lock_discount disables the percent field but not the
					// amount field.
					if(price_cat > 0) {
						 txtPrice.setEnabled(false);
					}
					else txtPrice.setEnabled(true);
						
					if(lock_price == 1) txtPrice.setEnabled(false);
					if(lock_discount == 1) txtDiscount.setEnabled(false);
						
						
					// Today's quantity and total for this product and shop under action sell are
					// shown. The quantity is stored on the row, because the overselling check on
					// OK adds the new amount to it.
					HashMap<String,Double> todayMap = db.getProductsTodayQTY(clickedRow.get_product_id(),"sell",clickedRow.get_shop_id());
					clickedRow.set_balance_today(todayMap.get("amount"));

					txtBalanceQty.setText(""+StaticLib.formatNumber(todayMap.get("amount")));
					txtBalanceTotal.setText(""+StaticLib.formatNumber(todayMap.get("total")));


					// When a box holds more than one unit, the amount is split into full boxes and
					// loose units. Example: amount 26 with 12 per box gives 2 boxes and 2 units.
					// Otherwise everything goes to the unit field and boxes show 0.
					double strVal = 0;
					int boxVal = 0;
						
					if(clickedRow.get_in_box() > 1) {
						strVal = clickedRow.get_amount()%clickedRow.get_in_box();
						boxVal = (int) Math.floor(clickedRow.get_amount()/clickedRow.get_in_box());
					}
					else strVal = clickedRow.get_amount();
						
						
					// Bonus and amount fields stay empty when zero, so the first key press does
					// not have to delete a 0.
					if(clickedRow.get_bonus() > 0) {
						txtBonus.setText(StaticLib.formatNumberInput(clickedRow.get_bonus()));
					}
					if(clickedRow.get_amount() != 0) {
						txtAmount.setText(StaticLib.formatNumberInput(strVal));
					}
					
					// A stored percent is also shown as an amount in the second field. Example: 10
					// units at price 500 with 5% give 10 × 500 / 100 × 5 = 250.
					if(clickedRow.get_discount() != 0) {
						txtDiscount.setText(""+clickedRow.get_discount());
						if(clickedRow.get_discount() > 0.001) {
							double discAmount = clickedRow.get_amount()*clickedRow.get_price()/100*clickedRow.get_discount();
							if(discAmount > 0) txtDiscount2.setText(StaticLib.numberAmount(discAmount));
						}
					}
					else {
						txtDiscount.setText("0");
					}
					
					txtAmountBox.setText(""+boxVal);
					txtAmount.selectAll();
					txtAmount.requestFocus();
					
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(txtAmount, InputMethodManager.SHOW_FORCED);
					
					ImageButton btnOk = (ImageButton) popUpView.findViewById(R.id.btnOk);
				    btnOk.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Each field is stripped to digits and dots before parsing, so
							// formatted text, such as the price written with formatNumber, can be
							// read. A minus sign is stripped too. A field holding no digits throws
							// NumberFormatException from Double.valueOf.
							int getBoxs = 0;
							double getAmounts = 0;
							double getBonus = 0;
							double getPrice = 0;
							double getDiscount = 0;
							
							if(txtAmountBox.getText().length() > 0) getBoxs = Integer.valueOf(txtAmountBox.getText().toString().replaceAll("[^0-9\\.]",""));
							if(txtAmount.getText().length() > 0) getAmounts = Double.valueOf(txtAmount.getText().toString().replaceAll("[^0-9\\.]",""));
							if(txtPrice.getText().length() > 0) getPrice = Double.valueOf(txtPrice.getText().toString().replaceAll("[^0-9\\.]",""));
							if(txtDiscount.getText().length() > 0) getDiscount = Double.valueOf(txtDiscount.getText().toString().replaceAll("[^0-9\\.]",""));
							
							// With show_dis2 the amount discount replaces the percent: percent =
							// 100 × amount / (units × price). Example: 2 boxes of 12 plus 6 units
							// at 500 with amount 1500 give 100 × 1500 / 15000 = 10%.
							if(show_dis2) {
								String dd = txtDiscount2.getText().toString();
								getDiscount = 0;
		    					double discount2 = 0;
		    					try {
		    					  discount2 = Double.valueOf(dd.replaceAll("[^0-9\\.]",""));
		    					} catch(Exception e){}
		    					 
		    					 if(discount2 > 0) {
		    					   double amt1 = (getBoxs*clickedRow.get_in_box()+getAmounts)*getPrice;
		    					   getDiscount = (100*discount2)/amt1;
		    					 }
							}
							
							if(txtBonus.getText().length() > 0) getBonus = Double.valueOf(txtBonus.getText().toString().replaceAll("[^0-9\\.]",""));
								
								
							// The stripped price can never be negative, so this condition holds
							// whenever parsing succeeded. Even all-zero input is stored, as amount
							// 0.
							if(getBoxs > 0 || getAmounts > 0 || getPrice >= 0 || getBonus > 0) {
									
								// Total units are boxes × in-box count plus loose units. Example:
								// 2 boxes of 12 plus 6 give 30.0. Adding 0.000 keeps the result a
								// Double.
								Double amt = (Double.valueOf(getBoxs*clickedRow.get_in_box())+getAmounts) + 0.000;
									
								// The balance must cover today's sold quantity plus the new
								// amount. Example: balance 40, today 15 and new 30 give 45 > 40,
								// so the change is refused. The popup stays open because return
								// skips the dismiss.
								if(disable_owersale) {
									Double bal = clickedRow.get_balance();
									Double tmp = clickedRow.get_balance_today();
									tmp += amt;
										
									if(bal < tmp) {
										toast(R.string.product_balance_error);
										return;
									}
								}
									
								// The row object is changed in place. It is the same instance held
								// in child, so the list shows the new values after
								// notifyDataSetChanged.
								clickedRow.set_amount(amt);
								if(lock_price == 0) clickedRow.set_price(getPrice);
									
								if(lock_discount == 0) clickedRow.set_discount(getDiscount);
									
								clickedRow.set_bonus(getBonus);
								// Written at once, so the totals, the box count and a later reload
								// all see the change without a separate save.
								db.addOrUpdateProductAmount(updated_flds,clickedRow);
									
								// set_child updates the group's green marker and copies the row
								// into items, so a later filter rebuild keeps the new amount.
								exAdapter.set_child(groupPosition, childPosition, clickedRow);
								updateSaveButton();
								changeTotalPrice();
							}
								
							// The popup closes after any OK press, whether or not the condition
							// above stored anything.
							mpopup.dismiss();
							exAdapter.notifyDataSetChanged();
						}
    				});
					
				    ImageButton btnCancel = (ImageButton) popUpView.findViewById(R.id.btnCancel);
				    btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Cancel removes the stored row for the last-tapped product and zeroes
							// amount and bonus. The discount is kept when lock_discount is set.
							mpopup.dismiss();

                            // The database row is removed, and the totals and box count recomputed
                            // below then read the remaining rows.
                            db.removeProductAmount(myAct.get_shop_id(), selectedProductId, myAct.get_action());

							if(lock_discount == 0) clickedRow.set_discount(0);
							clickedRow.set_amount(0);
							clickedRow.set_bonus(0);

							exAdapter.set_child(groupPosition, childPosition, clickedRow);
							updateSaveButton();
							changeTotalPrice();
							exAdapter.notifyDataSetChanged();
						}
					});

					// Close discards the popup's edits. The row keeps its previous values, and the
					// adapter is only redrawn.
					ImageButton btnClose = (ImageButton) popUpView.findViewById(R.id.btnClose);
					btnClose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mpopup.dismiss();
							
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						getCurrentFocus();
					    
						exAdapter.notifyDataSetChanged();
						
						}
					});

					// Replaces the edit popup with a full-screen product info popup. The name and
					// description come from getProductData, while the price shown is the row's
					// current price.
					ImageView infoImg = (ImageView) popUpView.findViewById(R.id.productInfo);
					infoImg.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mpopup.dismiss();
							
							popUpView = getLayoutInflater().inflate(R.layout.pop_product_info, null);
							
							mpopup = new PopupWindow(popUpView,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT, true);
							mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
			    			mpopup.showAtLocation((View) findViewById(R.id.places_title_bar), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
			    			
			    			TextView pname  = (TextView) popUpView.findViewById(R.id.info_products_name);
			    			TextView pprice = (TextView) popUpView.findViewById(R.id.info_products_price);
			    			TextView pinfo  = (TextView) popUpView.findViewById(R.id.info_products_desc);

                            final ImageView pimage  = (ImageView) popUpView.findViewById(R.id.info_products_photo);

			    			Product pr = db.getProductData(clickedRow.get_product_id());
			    			pname.setText(pr.get_name());
			    			pprice.setText(StaticLib.formatNumber(clickedRow.get_price()));
			    			pinfo.setText(pr.get_desc());


                            // The photo folder is the account id left-padded with zeros to six
                            // characters, so "372" becomes "000372/300x300/". Products without a
                            // photo hide the image view.
                            if(pr.get_photo() != null && pr.get_photo().length() > 0) {
                                pimage.setVisibility(View.VISIBLE);
                                String folder = String.format("%6s", "" + current_AspId).replace(' ', '0') + "/300x300/";
                                String url = "https://images.example/upload/" + folder + pr.get_photo();
                                Log.d("info photo", url);
                                imgLoad.showImage(url, pimage, 300);
                            }
                            else {
                                pimage.setVisibility(View.GONE);
                            }


			    			Button btnClose = (Button) popUpView.findViewById(R.id.btnCloseInfo);
			    			btnClose.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									mpopup.dismiss();
								// getCurrentFocus can return null, so hiding the keyboard is
								// wrapped in a try with an empty catch.
								try {
			    			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							    View view = getCurrentFocus();
			        		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
								catch(Exception e)  {}
								}
			
							});

							
							
						}
					});
				}

				return false;
			}
		});
	}


    /**
     * Builds, but does not show, the card dialog with a read-only number field. It also registers
     * a receiver for the app's MAIN broadcast. TagInfo sends the read card id there, the receiver
     * fills the field and calls checkCardServer. openCard and TagInfo show the dialog later.
     */
    public void openCard_Init(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final EditText inp_number = new EditText(this);
        TextView txt_info = new TextView(this);
        txt_info.setTextColor(myContext.getResources().getColor(R.color.White));
        inp_number.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        txt_info.setText(R.string.nfc_read_info);
        layout.setPadding(20, 10, 20, 20);
        layout.addView(txt_info);
        layout.addView(inp_number);

        // The field is read-only: the number comes only from the receiver, never from typing.
        inp_number.setEnabled(false);

        // set dialog message
        alertDialogBuilder.setView(layout);
        alertDialogBuilder
                .setMessage(R.string.enter_card_number)
                .setCancelable(true)
                .setPositiveButton("Шалгах",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // The check button queries the server only after a card id longer than 3
                        // characters has been received. Otherwise the dialog just closes.
                        if(current_cardTag.length() > 3) checkCardServer(current_cardTag);
                    }
                })
                .setNegativeButton("Хаах",new DialogInterface.OnClickListener() {
                    // Closing the dialog without a card ends the whole screen, because a mysal
                    // activity needs a card-bound shop.
                    public void onClick(DialogInterface dialog,int id) {
                        current_cardTag = "";
                        dialog.cancel();
                        finish();
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        IntentFilter intentFilter = new IntentFilter("mn.btgt.manager.MAIN");
        // Runs on the main thread for each MAIN broadcast and ignores ids of 3 characters or
        // fewer. removeActivity is called for the current action and shop before the lookup; the
        // shop id is still 0 when no card has been bound.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String cardId = intent.getStringExtra("cardId");
                Log.d("sample log", "MyLocation BroadcastReceiver onReceive : "+cardId);
                if(cardId != null && cardId.length() > 3) {
                    current_cardTag = cardId;
                    inp_number.setText(cardId);
                    db.removeActivity(myAct.get_action(), myAct.get_shop_id());
                    checkCardServer(cardId);
                }
            }
        };

        // The card id comes only from this app's own broadcasts (TagInfo), so other apps may not reach the receiver:
        // below Android 13 the sender must hold the app's signature permission.
        if (android.os.Build.VERSION.SDK_INT >= 33) myContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else myContext.registerReceiver(mReceiver, intentFilter, "mn.btgt.manager.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

    }
    /**
     * Shows the dialog built by openCard_Init. It must not be called before that method has run,
     * because alertDialog is null until then.
     */
    public void openCard(){
	 alertDialog.show();
	}

    /**
     * Second step of the loan flow. It posts the same shop, order and total fields with the code
     * the user typed and a=set. No progress dialog is opened here; stopPD in the listeners does
     * nothing when none is open.
     */
    public void zeelGenerateCode_save(String code) {
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        // zeelAmt is the amount the server confirmed in the first step, not the value typed in the
        // popup.
        mRequestParams.put("zeel", String.valueOf(zeelAmt));
        mRequestParams.put("total", String.valueOf(myAct.getTotal_price()));
        mRequestParams.put("sid", "" + myAct.get_shop_id());
        mRequestParams.put("oid", "" + myAct.get_order_id());
        mRequestParams.put("code", code);
        mRequestParams.put("t", "" + myAct.get_moddate());
        mRequestParams.put("a", "set");

        // A new Volley RequestQueue is created for each call of this method.
        RequestQueue queue = Volley.newRequestQueue(this);
        Log.e("send data", mRequestParams.toString());
        CustomRequestObject jsObjRequest = new CustomRequestObject(Request.Method.POST, "https://api.tracker.example/mercury.php/zeelGenerateCode", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                stopPD();
                try {
                    if (response.getInt("success") == 1) {
                        toast("Зээлийн олголт амжилттай хийгдлээ");
                    } else {
                        toast(response.getString("msg"));
                    }

                } catch (JSONException e) {
                    toast("Зээлийн олгох үед алдаа гарла.");
                    e.printStackTrace();
                }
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

    /**
     * First step of the loan flow. It posts the zeel amount with the activity total, shop, order
     * and time under a=code. On success, zeelCode and zeelAmt are kept so the signature popup can
     * check the typed code.
     */
    public void zeelGenerateCode(double zeel) {
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("zeel", String.valueOf(zeel));
        mRequestParams.put("total", String.valueOf(myAct.getTotal_price()));
        mRequestParams.put("sid", "" + myAct.get_shop_id());
        mRequestParams.put("oid", "" + myAct.get_order_id());
        mRequestParams.put("t", "" + myAct.get_moddate());
        mRequestParams.put("a", "code");

        RequestQueue queue = Volley.newRequestQueue(this);
        Log.e("send data", mRequestParams.toString());
        CustomRequestObject jsObjRequest = new CustomRequestObject(Request.Method.POST, "https://api.tracker.example/mercury.php/zeelGenerateCode", myIMEI, myDevId, myPass, mRequestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopPD();
                        try {
                            if (response.getInt("success") == 1) {
                                // Failures keep the previous zeelCode. A JSON error is only
                                // logged, and the progress dialog has already been closed above.
                                zeelCode = response.getString("code");
                                zeelAmt = response.getDouble("zeel");
                                toast("зээлийн хүсэлт амжилттай илгээгдлээ. та утсаар ирсэн нууц кодыг оруулна уу.");
                            } else {
                                toast(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("zeel info", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("volley Error", error.toString());
                stopPD();
                Toast.makeText(myContext,
                        getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        );
        queue.add(jsObjRequest);
    }

    /**
     * Works only for sell activities bound to a shop. A new RD is accepted only when it is at
     * least 4 characters after trimming; otherwise the old value stays and the dialog simply
     * closes.
     */
    public void show_ChangeRD(View v) {   // POPUP RD number change
        if (currentShop == null) return;
        if (!myAct.get_action().equals("sell")) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txt_number = new TextView(this);
        txt_number.setText(getString(R.string.mysale_rd));
        txt_number.setTextColor(myContext.getResources().getColor(R.color.White));
        final EditText inp_number = new EditText(this);
        inp_number.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.0));
        inp_number.setText(myAct.get_rd());

        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(20, 10, 20, 20);
        layout.addView(txt_number);
        layout.addView(inp_number);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setMessage(getString(R.string.save_sell_changeRD))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.action_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String rd = inp_number.getText().toString().trim();
                        // Changes myAct only. The edit_rd field on the main screen is not updated,
                        // and OK in the save popup does not read it again.
                        if (rd.length() >= 4)  myAct.set_rd(rd);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Opens the save popup. It recomputes quantity and total from the stored rows into myAct, then
     * lets the user set payment type, discount, comment, signature and the print and send toggles.
     * On OK it stores myAct and sends or prints it before closing the screen.
     */
    public void saveSell(View view) {
        EditText txt_rd = (EditText) findViewById(R.id.edit_rd);
        // The RD typed on the main screen is copied into myAct before anything else, so the send
        // payload and bills use it.
        if (txt_rd.getText() != null) myAct.set_rd(txt_rd.getText().toString().trim());
        else  myAct.set_rd("");
        popUpView = getLayoutInflater().inflate(R.layout.popup_save_sell, null);
        mpopup = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
        mpopup.showAtLocation((View) this.findViewById(R.id.places_title_bar), Gravity.CENTER | Gravity.TOP, 0, 150);
        final TextView popup_title = (TextView) popUpView.findViewById(R.id.popup_title);
        popup_title.setText(titlbar.getText());
        final EditText edit_sell_comment = (EditText) popUpView.findViewById(R.id.edit_sell_comment);

        // payment type selection
        final LinearLayout ptl = (LinearLayout) popUpView.findViewById(R.id.save_sell_payment_type);
        final Spinner sp_types = (Spinner) popUpView.findViewById(R.id.save_sell_payment_type_list);
        // Spinner positions map to payment codes 0, 1, 2 and 30, in both directions. Position 3 is
        // code 30. Any other stored code leaves the spinner at its first entry.
        String ptypes [] = db.getPaymentTypes();
        if (show_payment_type) {
            ptl.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapterTypes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ptypes);
            adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_types.setAdapter(adapterTypes);
            // The spinner and its listener are set up only when the payment type is shown. With
            // the list hidden, myAct keeps its stored type.
            if (myAct.get_type() == 0) sp_types.setSelection(0);
            else if (myAct.get_type() == 1) sp_types.setSelection(1);
            else if (myAct.get_type() == 2) sp_types.setSelection(2);
            else if (myAct.get_type() == 30) sp_types.setSelection(3);
        } else {
            ptl.setVisibility(View.GONE);
        }
        // The listener writes the type into myAct immediately. Cancelling the popup with Close
        // keeps the changed type in memory, although nothing is stored.
        sp_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id) {
                if (pos == 0) myAct.set_type(0);
                else if (pos == 1) myAct.set_type(1);
                else if (pos == 2) myAct.set_type(2);
                else if (pos == 3) myAct.set_type(30);
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        ToggleButton btn_print = (ToggleButton) popUpView.findViewById(R.id.TB_print);
        ToggleButton btn_send = (ToggleButton) popUpView.findViewById(R.id.TB_direct);
        btn_print.setChecked(save_print);
        // The send toggle is hidden only for a negative shop id. Shop id 0, meaning no shop yet,
        // still shows it.
        if (myAct.get_shop_id() >= 0) {
            btn_send.setChecked(save_send);
        } else {
            btn_send.setChecked(false);
            btn_send.setVisibility(View.GONE);
        }
        btn_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_print = !save_print;
            }
        });
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_send = !save_send;
            }
        });
        final TextView txt_sell_total = (TextView) popUpView.findViewById(R.id.txt_sell_total);
        final TextView totalDiscount = (TextView) popUpView.findViewById(R.id.edit_sell_discount_per);
        final TextView totalAmt = (TextView) popUpView.findViewById(R.id.edit_sell_discount_amt);
        // Removing the key listener makes the discount amount field display-only.
        totalAmt.setKeyListener(null);
        if (lock_discount_shop == 1) totalDiscount.setEnabled(false);
        else totalDiscount.setEnabled(true);
        final CheckBox check_local = (CheckBox) findViewById(R.id.checkbox_localorder);
        edit_sell_comment.setText(myAct.get_comment());
        // qty and dtotal from getProductsTotal are copied into myAct, so the popup total, the loan
        // popup and the send payload use the current numbers.
        HashMap<String, Double> sell_total = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action());
        myAct.set_quantity(sell_total.get("qty").intValue());
        myAct.setTotal_price(sell_total.get("dtotal"));

        myAct.set_product_set_id(product_setID);
        myAct.set_product_price_id(price_cat);

        // Shows the total and quantity when rows exist, otherwise a label for an empty activity.
        // The label alone does not prevent saving.
        if (sell_total.get("qty") > 0) {
            txt_sell_total.setText("Нийт: " + StaticLib.formatNumber(sell_total.get("dtotal")) + " төг (" + String.valueOf(sell_total.get("qty")) + ")");
        } else {
            txt_sell_total.setText(R.string.lbl_empty_activity);
        }
        totalDiscount.setText("" + myAct.get_after_discount());
        // The local flag is taken from the main screen's checkbox each time the popup opens.
        if (check_local.isChecked()) {
            myAct.set_local(1);
        } else {
            myAct.set_local(0);
        }
        // The saved signature is decoded back into a bitmap for the preview.
        // StaticLib.getSourceBitmap and getBitmapbySource convert between bitmap and string.
        final ImageView imgSign = (ImageView) popUpView.findViewById(R.id.img_saveUserSign);
        imgSign.setImageBitmap(StaticLib.getBitmapbySource(myAct.get_usersign()));
        Button btnSign = (Button) popUpView.findViewById(R.id.btnDrawSign);
        myAct.set_rd(txt_rd.getText().toString().trim());

        ImageButton btnPrint = (ImageButton) popUpView.findViewById(R.id.save_sell_print_bill);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print_data(myAct, true);
            }
        });

        Button btnRd = (Button) popUpView.findViewById(R.id.save_sell_change_rd);
        btnRd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_ChangeRD(v);
            }
        });

        // The signature window also holds the loan section. It is full screen and focusable, so it
        // must be closed with its own buttons or by tapping outside.
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popUpViewSign = getLayoutInflater().inflate(R.layout.popup_drawsign, null);
                final PopupWindow sign_window = new PopupWindow(popUpViewSign, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                sign_window.setAnimationStyle(android.R.style.Animation_Dialog);
                sign_window.showAtLocation((View) findViewById(R.id.places_title_bar), Gravity.CENTER | Gravity.TOP, 0, 150);
                Button btnDone = (Button) popUpViewSign.findViewById(R.id.BtnSignDone);
                Button btnExit = (Button) popUpViewSign.findViewById(R.id.BtnSignExit);
                Button btnCode = (Button) popUpViewSign.findViewById(R.id.BtnSignCodeGen);
                LinearLayout layer = (LinearLayout) popUpViewSign.findViewById(R.id.zeelLayer);
                // The loan section appears only when the credit extra is above 10. It shows the
                // credit and the current bill total.
                if (myCreditLoan > 10) {
                    layer.setVisibility(View.VISIBLE);
                    TextView zeelErh = (TextView) popUpViewSign.findViewById(R.id.draw_zeel_erh);
                    TextView padTotal = (TextView) popUpViewSign.findViewById(R.id.draw_padaan_dun);
                    zeelErh.setText(StaticLib.formatNumber(myCreditLoan));
                    padTotal.setText(StaticLib.formatNumber(myAct.getTotal_price()));
                } else {
                    layer.setVisibility(View.GONE);
                }

                final GestureOverlayView signData = (GestureOverlayView) popUpViewSign.findViewById(R.id.my_signaturePad);
                // The loan must exceed 100 and leave a positive cash part. Example: total 50000
                // and loan 20000 show cash 30000 and request a code; a loan of 50000 leaves 0 and
                // nothing is sent. Non-numeric input keeps zeel at 0 and fails.
                btnCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean valid=false;
                        double zeel=0.00;
                        EditText loanTotal = (EditText) popUpViewSign.findViewById(R.id.draw_zeel_dun);
                        TextView cashTotal = (TextView) popUpViewSign.findViewById(R.id.draw_belen_dun);
                        cashTotal.setText("---");
                        if (loanTotal.getText().length() > 0) {
                            try {
                                zeel = Double.valueOf(loanTotal.getText().toString());
                            } catch (Exception e) {
                                toast("Тоо буруу байна.");
                            }
                            // The cash label keeps "---" whenever validation fails.
                            if ((myAct.getTotal_price() - zeel) > 0 && zeel > 100) {
                                cashTotal.setText(StaticLib.formatNumber(myAct.getTotal_price() - zeel));
                                valid = true;
                            }
                        }
                        if (valid) {
                            startPD("Түр хүлээнэ үү.");
                            zeelGenerateCode(zeel);
                        }
                    }
                });
                btnExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sign_window.dismiss();
                    }
                });
                // Takes the overlay's drawing cache, scales it to StaticLib.usersign_width ×
                // usersign_height and stores it on myAct as a string. The preview in the save
                // popup is updated too. A failure only logs, and the code check below still runs.
                btnDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            signData.setDrawingCacheEnabled(true);
                            // The drawing cache holds what is on screen now, so an empty pad gives
                            // a blank signature image rather than null.
                            Bitmap bm = Bitmap.createScaledBitmap(signData.getDrawingCache(), StaticLib.usersign_width, StaticLib.usersign_height, false);
                            imgSign.setImageBitmap(bm);
                            String src = StaticLib.getSourceBitmap(bm);
                            myAct.set_usersign(src);
                            Log.d("bitmap source", "size :" + src.length() + " === " + src);

                        } catch (Exception e) {
                            Log.v("Gestures", e.getMessage());
                            e.printStackTrace();
                        }

                        EditText me_loanCode = (EditText) popUpViewSign.findViewById(R.id.Zeel_onceCode);
                        String userZeelCode = me_loanCode.getText().toString();
                        if ((userZeelCode.length() > 3) && (!userZeelCode.equals(zeelCode))) {
                            Toast.makeText(myContext, getString(R.string.zeel_auth_code_error), Toast.LENGTH_SHORT).show();
                        }
                        // With credit above 100 and an issued code, the window stays open until
                        // the typed code matches, and a match also calls zeelGenerateCode_save.
                        // Without an issued code the window closes at once.
                        if (myCreditLoan > 100 &&  zeelCode.length() > 4) {

                            String enteredCode = me_loanCode.getText().toString().trim();

                            if ( enteredCode.equals(zeelCode)) {
                                zeelGenerateCode_save(enteredCode);
                                sign_window.dismiss();
                            }
                        } else {
                            sign_window.dismiss();
                        }

                    }
                });
                Button btnClear = (Button) popUpViewSign.findViewById(R.id.BtnSignClear);
                btnClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signData.clear(true);
                    }
                });
            }
        });
        Button btnOk = (Button) popUpView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopup.dismiss();
                String comment = "";
                if (edit_sell_comment.getText() != null) comment = edit_sell_comment.getText().toString();
                // Activities whose moddate is more than 20 days old (20 × 24 × 3600 × 1000 =
                // 1,728,000,000 ms) get the current time on save. Newer ones keep their original
                // date.
                if (myAct.get_moddate() < (System.currentTimeMillis() - 20 * 24 * 3600 * 1000)) {
                    myAct.set_moddate(System.currentTimeMillis());
                }
                // Empty discount text stores 0. Non-numeric text logs the exception and also
                // stores 0, because dis keeps its initial value.
                String discountText = totalDiscount.getText().toString();
                if (discountText.length() > 0) {
                    Double dis = 0.00;
                    try {
                        dis = Double.valueOf(discountText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myAct.set_after_discount(dis);
                } else {
                    myAct.set_after_discount(0.00);
                }
                myAct.set_comment(comment);

                myAct.set_updated(true);   // mark the MyAct as Modified so know what to send
                db.addOrUpdateActivity(myAct);  // write modified myAct to myDB
                // mark shop color it was modified
                if (myAct.get_action().equals("sell") || myAct.get_action().equals("order")) {
                    // Only sell and order activities recolour the shop here. goBack uses colour 4
                    // and a successful cancel uses 3.
                    db.setShopColor2(myAct.get_shop_id(), 1);   // 1 modified item existing for Shop
                }
                // The save_sendOrder preference forces sending, and mysal is always sent. Printing
                // here happens only when nothing is sent and printing is not online-only.
                // sendDataActivity and its response listener handle printing on the sending path.
                if (save_sendOrder) {
                    save_send = true;
                }
                // mysal activities are always sent, whatever the send toggle shows.
                if (save_send || myAct.get_action().equals("mysal")) {
                    Log.e("ganaa log", "send order called ");
                    sendDataActivity(myAct);  // Force myAct data to be send to web
                }else if (save_print&& !printOnline ) {   // if Save & Print just ONLINE - do not print now
                    print_data(myAct, true);
                }
                updateSaveButton();
                // The screen closes right after the request is queued. The Volley listeners still
                // run later and show their toasts on the application context.
                finish();
            }
        });
        // Close keeps myAct's in-memory changes but stores nothing. The main screen stays open.
        Button btnClose = (Button) popUpView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopup.dismiss();
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View vi = getCurrentFocus();
                    imm.hideSoftInputFromWindow(vi.getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Shows the bill as dialogs, one per company, instead of printing.
     */
    public void showPaper(View v) {
        print_data(myAct, false);
    }
    /**
     * Marks unsaved changes and turns the save button red. It is called after edits and after
     * every list rebuild.
     */
    private void updateSaveButton() {
        is_data_changed = true;  // data changed, save is needed
        btn_save.setEnabled(true);
        btn_save.setText(R.string.action_save);
        btn_save.setTextColor(getResources().getColor(R.color.Crimson));
    }

	/**
	 * Replaces every stored amount of this shop and action with the chosen set. Each set row's qty
	 * is multiplied by the number of sets: a row with qty 2 and 3 sets stores amount 6. With ps
	 * null it only clears and reloads.
	 */
	private void populateListSpinnerProductSet(ProductSet ps, int qty) {
		Log.d("items group", items_cat.toString());
		Log.d("items child", items_index.toString());
        // Runs before adding set rows, so rows typed earlier are not kept beside the set.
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
                    // An empty discount string means no discount. A non-numeric value makes
                    // getDouble throw JSONException, and the whole row is skipped by the catch.
                    if (row.getString(dis_key).length() > 0)
                        discount = row.getDouble(dis_key);
                    Double amount = row.getDouble("qty");

                    pa = new ProductAmount(myAct.get_shop_id(), myAct.get_action());
                    // Row prices come from the set, not from the selected price list.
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
	    // Reloads from the database so the list shows the set rows just written. updateListData
	    // rebuilds the adapter, which is then told to redraw.
	    updateListData();
		exAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Counts products across the categories in prcat. Products whose category id is missing from
	 * prcat are not counted.
	 */
	private int getProductcount() {
		int r = 0;
		for (Productcat pr : prcat) {
			if (items.containsKey(pr.get_id())) {
				if(items.get(pr.get_id()).size()>0)
					r += items.get(pr.get_id()).size();
			}
		}
		return r;
	}
	/**
	 * Reloads categories and the products priced by price_cat for this shop and action. It hides
	 * the search layer when 10 or fewer products are listed, then rebuilds the list unfiltered.
	 */
	private void updateListData(){
		items.clear();
		prcat = db.getAllProductcat();
        items = db.getAllProducts(myAct.get_shop_id(), myAct.get_action(), price_cat);
		// The layer is only ever hidden here, never shown again, so it stays hidden for the rest
		// of the screen's life.
		if (getProductcount() <=10) {
			((LinearLayout) findViewById(R.id.layer_search)).setVisibility(View.GONE);
		}
	    populateListSpinner("");
	}
	
	/**
	 * Used by the price spinner, the location picker and onResume after scanning. It reloads data
	 * and rebuilds the list with an empty filter, dropping any search text.
	 */
	private void populateListSpinnerDatabase() {
		Log.d("sellAct ", "populateListSpinnerDatabase()");
	    updateListData();
	    populateListSpinner("");
	}

    /**
     * Rebuilds header, child and group_color from items and prcat. It keeps products that are
     * shown or have a non-zero total and that pass the filter, then sets a fresh adapter and opens
     * the first group. prcat and items must already be loaded by updateListData.
     */
    private void populateListSpinner(String filter) {
		items_cat.clear();
		items_index.clear();
		
		header.clear();
		child.clear();
		group_color.clear();
		int j = 0;
		for (Productcat pr : prcat) {
			// index counts every product in the category, filtered or not. It therefore matches
			// the product's position in items, which set_child relies on.
			int index = -1;
			if (items.containsKey(pr.get_id())) {
				if(items.get(pr.get_id()).size()>0){
					List<ProductAmount> lis = new ArrayList<ProductAmount>();
					for (Product p : items.get(pr.get_id())) {
						index++;
						// filter products out
						boolean addOk = true;
						// The two filter texts from the filter button compare amount plus bonus
						// with zero. Any other text is a search, and an empty text matches
						// everything.
						if (filter.equals("qty > 0")){
							if( p.get_bonus()+p.get_qty() > 0) addOk = true;
							else addOk = false;
						}
						else if (filter.equals("qty == 0")){
							if( p.get_bonus()+p.get_qty() == 0) addOk = true;
							else addOk = false;
						}
						else {
							// Search lowercases name, key, barcode and filter and matches by
							// substring. It also compares the unicodeStrLowerABC forms of name and
							// filter. Example: "milk" matches a name containing "Milk" or a key
							// containing "milk".
							String sfilt = StaticLib.unicodeStrLower(filter);
							String name = StaticLib.unicodeStrLower(p.get_name());
							String code = StaticLib.unicodeStrLower(p.get_key());
							String bar = StaticLib.unicodeStrLower(p.get_barcode());

							if( filter.length() == 0 || name.contains(sfilt)
									|| code.contains(sfilt) || bar.contains(sfilt)
									|| StaticLib.unicodeStrLowerABC(p.get_name()).contains(StaticLib.unicodeStrLowerABC(filter))) addOk = true;
							else addOk = false;
						}
						// Hidden products still appear when they have a non-zero total, so items
						// already ordered are never dropped from the list.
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
                            // The balance is taken for the activity's chosen location index, so
                            // the location picker changes the balances shown and checked.
                            pa.set_balance(p.get_balance(myAct.get_ploc()));
                            pa.set_balance_today(p.get_balance_today());
							pa.set_in_box(p.get_in_box());
							pa.set_photo(p.get_photo());
							pa.set_cat_id(p.get_cat_id());
							
							// Only the first in-box count seen per product is kept, and entries
							// are never cleared.
							if(!inbox.containsKey(p.get_id()))
								inbox.put(p.get_id(), p.get_in_box());
							
							// has_amount is false for each new product, so this only marks rows
							// with a positive bonus or amount for the green group header.
							if(!has_amount && (pa.get_bonus() > 0 || pa.get_amount()>0)) has_amount = true;
							
							pa.set_extra(p.get_key());
							
							if(addOk){
								
								if( ! group_color.containsKey(j)){
									group_color.put(j, new ArrayList<Integer>());
								}
								if(!group_color.get(j).contains(pa.get_product_id()) && has_amount ){
									group_color.get(j).add(pa.get_product_id());
								}
								lis.add(pa);
							}
						}
					}
					// Empty groups are skipped and j is not advanced, so group_color keys line up
					// with the visible header positions.
					if (lis.size() > 0) {
						String catTitle = pr.get_name() + "(" + lis.size() + ")";
						header.add(catTitle);
						child.put(catTitle, lis);
						j++;
					}
				}
			}
		}
		Log.d("expand list", "SetData " + header.size() + " child :" + child.size());

		// A new adapter is built on each rebuild, so references to exAdapter from older row views
		// point at the old adapter's lists until the list redraws.
		exAdapter = new ExpandableListAdapter(this, header, child);
		ex_list.setAdapter(exAdapter);
		// Wrapped so that an empty list, with no group to open, does not stop the rebuild.
		try {
			ex_list.expandGroup(0);
		} catch (Exception e) {
			Log.e("expand list", "expand error");
			e.printStackTrace();
		}

		// Every rebuild marks the data as changed, so goBack stores the activity whenever rows
		// exist, even if nothing was edited.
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

	/**
	 * Single-choice list of product locations, starting at myAct's ploc. The index is stored the
	 * moment an item is tapped, so Close keeps the new choice without reloading, while OK also
	 * reloads balances.
	 */
	private void showLocationDialog() {
		List<String> choices = new ArrayList<String>();
		for (ProductLocation pl : prodLoc) {
			choices.add(pl.get_name());
		}
		final String[] locationNames = choices.toArray(new String[choices.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Агуулах сонгох")
				.setPositiveButton("Ok", (dialog, which) -> {
					dialog.dismiss();
                    populateListSpinnerDatabase();
				})
				.setNegativeButton("Close", (dialog, which) -> dialog.dismiss())
				.setSingleChoiceItems(locationNames, myAct.get_ploc(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.d("TAG", "choose log:"+i+" = "+locationNames[i]);
						// The location is kept as a list index, not as a location id, so it
						// depends on getProdLocList keeping a stable order.
						myAct.set_ploc(i);
					}
				});
		AlertDialog dialog = builder.create();
        dialog.show();
	}
	
    /**
     * Updates the footer from the stored rows. The total has the whole-bill discount applied:
     * 10000 with 5% shows 10000 × 95 / 100 = 9500. Bonus value is shown separately, and the box
     * count is refreshed at the end.
     */
    public void changeTotalPrice() {
        TextView txt_total = (TextView) findViewById(R.id.txt_total_price);
        TextView txt_bonus = (TextView) findViewById(R.id.txt_total_bonus);
        TextView txt_balance = (TextView) findViewById(R.id.txt_total_balance);
        HashMap<String, Double> sell_total = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action());
		// The footer total uses the total value, while saveSell shows dtotal. The two totals come
		// from getProductsTotal and are not derived from each other here.
		txt_total.setText(StaticLib.formatNumber(sell_total.get("total")*(100d-myAct.get_after_discount())/100d) + " төг");
		txt_bonus.setText(StaticLib.formatNumber(sell_total.get("bonus")) + " төг");
		txt_balance.setText(my_balance + " Кг");
		
		LinearLayout bonus_layer = (LinearLayout) findViewById(R.id.payment_bonus_layer);
		LinearLayout balance_layer = (LinearLayout) findViewById(R.id.payment_balance_layer);		
		
		// The bonus row is hidden when the bonus total is zero.
		if(sell_total.get("bonus") > 0) bonus_layer.setVisibility(View.VISIBLE);
        else bonus_layer.setVisibility(View.GONE);
		
		// The card balance row shows only for mysal, and only when the balance is positive or the
		// account is 372.
		if( myAct.get_action().equals("mysal") && (my_balance > 0 || current_AspId.equals("372")) )
				balance_layer.setVisibility(View.VISIBLE);
		else balance_layer.setVisibility(View.GONE);
		
		// Recomputes the box count on each total update, since any amount change can change it.
		getBoxCount();
		
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Empty callbacks required by the implemented interface. No spinner on this screen has the
	 * activity itself as its listener.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	/**
	 * Long toasts, used for validation messages such as the overselling error.
	 */
	public void toast(int resID) {
		Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
	}
	public void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

    /**
     * Leaving the screen. With rows stored and changes marked, the activity is saved with the
     * current time, quantity, price list and set, and the shop gets colour 4. With no rows the
     * activity record is removed, so an empty activity never stays behind.
     */
    public void goBack(View view) {
		HashMap<String, Double> sell_total = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action());

		Log.d("gobank", sell_total.toString());

		// count is the number of stored rows for this shop and action; amounts and bonuses are not
		// considered here.
		if (sell_total.get("count") > 0) {
			if(is_data_changed) {
			myAct.set_moddate(System.currentTimeMillis());
			myAct.set_quantity(sell_total.get("qty").intValue());
			myAct.set_product_price_id(price_cat);
			myAct.set_product_set_id(product_setID);
			db.addOrUpdateActivity(myAct);
			// Colour 4 is set here, while saveSell sets 1 for sell and order.
			db.setShopColor2(myAct.get_shop_id(), 4);
			}
		} else
			db.removeActivity(myAct.get_action(), myAct.get_shop_id());

		finish();
	}
    /**
     * Looks up the RD typed on the screen with the merchant info service. Empty text sends
     * nothing.
     */
    public void get_varRD(View view){
		EditText txt_rd = (EditText) findViewById(R.id.edit_rd);
		if(txt_rd.getText().length() > 0)
		getName_fromServer(txt_rd.getText().toString());
	}

	/**
	 * Camera ordering is allowed only with more than 10 products, matching the enabled state set
	 * in onCreate.
	 */
	public void cameraOrder(View view) {
		if( productCount > 10 ){
			openCamera = true;
			Intent intent = new Intent(this, barcodeScan.class);
			intent.putExtra("shop_id", String.valueOf(myAct.get_shop_id()));
			// The scanner receives the price id stored in myAct, not price_cat, so a price list
			// chosen since the last save is not passed on.
			intent.putExtra("price_id", String.valueOf(myAct.get_product_price_id()));
			intent.putExtra("my_action", myAct.get_action());
			startActivity(intent);
		}
	}

	/**
	 * The button is disabled while the confirmation is open. No re-enables it. Yes sends the
	 * cancel only for order ids above 1000 and leaves the button disabled.
	 */
	public void cancelOrder(View view) {
		Button btnCancelOrder = (Button) findViewById(R.id.btn_CancelOrder);
		btnCancelOrder.setEnabled(false);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Button btnCancelOrder = (Button) findViewById(R.id.btn_CancelOrder);
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// The same 1000 limit that decides whether the button is shown in
						// onCreate.
						if(myAct.get_order_id() > 1000){
							sendCancel();
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						btnCancelOrder.setEnabled(true);
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.send_data_alert_cancelOrder).setPositiveButton(getString(R.string.send_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.send_no), dialogClickListener).show();
	}

	/**
	 * Posts a one-element JSON array with act set to cancel. For each result of 1 the shop gets
	 * colour 3 and the local activity is removed. Any response closes the screen, while a network
	 * error leaves it open.
	 */
	private void sendCancel() {
		JSONArray ActData = new JSONArray();

		startPD("");

		// A JSON failure here is ignored, which would send an empty array.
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

	/**
	 * Moves the delivery date back one day (86,400,000 ms) but not earlier than two minutes before
	 * now. Example: a date of now + 1 day becomes about now and is accepted; pressing again would
	 * give now - 1 day and is refused.
	 */
	public void decDate(View view) {
		long curdate = myAct.get_deliverdate() - 86400000L;
		// The two-minute margin lets a date set to now in onCreate still be moved back onto today
		// after some time has passed.
		if (curdate > System.currentTimeMillis()-120000l) {
			myAct.set_deliverdate(curdate);
			edit_deliverdate.setText(StaticLib.longToStrDate(myAct.get_deliverdate()));
			updateSaveButton();
		}
	}
	/**
	 * Moves the date one day forward. It is accepted whenever the result lies after now, so a date
	 * stuck in the past needs several presses.
	 */
	public void incDate(View view) {
		long curdate = myAct.get_deliverdate() + 86400000L;
		if (curdate > System.currentTimeMillis()) {
			myAct.set_deliverdate(curdate);
			edit_deliverdate.setText(StaticLib.longToStrDate(myAct.get_deliverdate()));
			updateSaveButton();
		}
	}
	
    /**
     * Empty text shows the default uploading message. Exceptions are ignored, so a failed show
     * just leaves no dialog.
     */
    private void startPD(String Text) {
		try{
		String s = Text.equals("") ?  getString(R.string.data_uploading) : Text;
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(s);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
		}catch (Exception ignored){}
	}
	/**
	 * Clearing the field makes a second call do nothing, since several listeners may try to close
	 * the same dialog.
	 */
	private void stopPD() {
		if (pDialog != null) {
			try {
				pDialog.dismiss();
				pDialog = null;
			} catch (Exception ignored) {
			}
		}
		
	}
	
	/**
	 * Upload path used only for account 98. Each response row may show its error message. success
	 * 1 removes the local activity and closes the screen; otherwise the screen stays open.
	 */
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

			                    // Both error and success are read with getInt, so a row missing
			                    // either field throws and is skipped by the catch.
			                    if (row.getInt("error")==1){
			                    	Toast.makeText(myContext, row.getString("msg"), Toast.LENGTH_LONG).show();
			                    }
			                    if (row.getInt("success")==1){
		                    		Toast.makeText(myContext, getString(R.string.successful_send_datalist), Toast.LENGTH_SHORT).show();
		                    		db.removeActivity(myAct.get_action(), myAct.get_shop_id());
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
	/**
	 * Handles the json2 upload. Rows with success 0 show the server message. Rows with phead
	 * become Noatus records that are printed with printNoatus and stored with addNoatusMultiple.
	 * The screen closes after any response, but not on a network error.
	 */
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
						// isNoat records whether any receipt row came back. Online printing of the
						// plain bill happens only when none did.
						Boolean isNoat = false;
						// Starts as true, so a response without any success field counts as
						// success. The last row that has the field decides.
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
								// Each receipt is printed as soon as it is parsed, before the rows
								// are stored, so a later JSON error does not stop receipts already
								// printed.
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

						// All receipts of the response are stored in one call.
						if(! dbNList.isEmpty())
							 db.addNoatusMultiple(dbNList);

						// With online printing, and when no receipt was returned, the plain bill
						// is printed twice by the two calls below.
						if(printOnline && !isNoat) {
							Log.d("print online", "save padaan print online");
							print_data(myAct, true);
							print_data(myAct, true);
						}
						
						// Only a successful upload removes the local activity. After a failure the
						// activity stays stored while the screen still closes.
						if(isSuccess){
							Toast.makeText(myContext, getString(R.string.successful_send_datalist), Toast.LENGTH_SHORT).show();
							db.removeActivity(myAct.get_action(), myAct.get_shop_id());
						}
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

    /**
     * Manual upload of one activity. It builds a JSON object of header fields and a list of
     * product rows from getProductAmountData, wraps it in an array as json_activity and posts it.
     * The progress dialog opened here is closed by the listeners, or directly when nothing is
     * sent.
     */
    public void sendDataActivity(MyActivity act) {
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("SENDATA", "start sending manually");
            JSONArray ActData = new JSONArray();
            startPD("");
            JSONObject shopSell = new JSONObject();
            // Rows are read before the shop id is replaced, so they are the rows stored under the
            // real id, which is 0 when no shop is bound.
            List<ProductAmount> datas = db.getProductAmountData(act.get_shop_id(), act.get_action());
            int local_shop_id = act.get_shop_id();

            try {
                // An activity with no shop is sent under shop id 10, or 11 when its RD is exactly
                // 7 characters long; act gets its own id back once the payload is built.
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
            act.set_shop_id(local_shop_id);
            JSONArray actList = new JSONArray();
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
            // only zero quantities, nothing is sent or printed and the progress dialog is closed.
            if (ActData.length() > 0 && checkQty > 0) {
                HashMap<String, String> mRequestParams = new HashMap<>();
                mRequestParams.put("json_activity", ActData.toString());
                // Account 98 uses the single-activity endpoint; every other account uses the json2
                // endpoint.
                if (current_AspId.equals("98")) {
                    sentDataOrder_onece(mRequestParams);
                } else {
                    sentDataOrder_toServer(mRequestParams);
                }
                // Local orders are printed as soon as the request is queued, before the server
                // answers, unless printing is online-only.
                if (act.get_local() == 1 && !printOnline) {
                    print_data(act, true);
                }
            } else {
                stopPD();
            }
        } else {
            Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
            stopPD();
        }
    }

    /**
     * Prints a server-issued Noatus receipt in four flushed blocks: the logo, the header with
     * rows, the QR code with the loto line, and the footer with signature lines and a cut. The
     * buffer is cleared after each block before the next one starts.
     */
    public void printNoatus(Noatus noat, String cus_comp, String cus_rd) {
        ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
        Bitmap largeIcon = ((BitmapDrawable) myImage.getDrawable()).getBitmap();
        // The logo is read from the myLogoPrint view loaded by updateLogo. The cast to
        // BitmapDrawable expects that view to hold a bitmap.
        if (largeIcon != null) {
            my_print.set_align("CENTER");
            my_print.image((largeIcon), largeIcon.getWidth(), largeIcon.getHeight());
            StaticLib.sendData(my_print.prepare());
            my_print.clearData();
        }
        my_print.set_charType("B");
        if (cus_comp.length() > 0)
            my_print.text(cus_comp);
        else
            my_print.text(pad_company);
        // The customer RD is printed when given, otherwise the company RD. Either is printed only
        // when company_rd is longer than 2 characters.
        if (cus_rd.length() > 0) {
            if (company_rd.length() > 2)
                my_print.text("РД : " + cus_rd);
        } else {
            if (company_rd.length() > 2)
                my_print.text("РД : " + company_rd);
        }

        // The header and rows come preformatted from the server, so they are printed unchanged
        // without width handling.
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
        // QR size is passed as 300 by 300 to EscPosPrinter.qrcode. The loto line is added only
        // when it is longer than 3 characters.
        my_print.qrcode(noat.get_qrdata(), 300, 300);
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
        // Blank lines before the cut feed the paper past the cutter.
        my_print.cut();
        StaticLib.sendData(my_print.prepare());
        my_print.clearData();
    }

    /**
     * Queries the merchant info endpoint with the RD as regno. When found, the name is shown in
     * the header and kept in pad_shopName, which the send payload uses as costomer_name. Not found
     * or a network error clears it.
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

                            // name is read before found is checked, so a response missing name
                            // throws and leaves pad_shopName unchanged.
                            pad_shopName = response.getString("name");
                            String citypayer = response.getString("citypayer");
                            String vatpayer = response.getString("vatpayer");
                            Boolean found = response.getBoolean("found");
                            if (found) {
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
                    // stopPD is called although no progress dialog was started for this lookup; it
                    // does nothing when none is open.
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

    /**
     * The logo file name is loaded into the hidden myLogoPrint view at 150 px, where the print
     * routines read it.
     */
    public void updateLogo(String Logo) {
        ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
        imgLoad.showImage("https://upload1.fleet-host.example/upload/" + Logo, myImage, 150);
    }

    /**
     * Prints only when rows exist and printing is not limited to online mode. Both printer-check
     * branches call print_data the same way.
     */
    public void printBill(View view) {
        Double count = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action()).get("count");
        if (count > 0) {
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
        // Categories are batched while their company stays the same and flushed when it changes.
        // Example: categories A and B of X, then C of Y, give one bill for X and one for Y. A
        // company whose categories are not next to each other gets one bill per run.
        List<Integer> pcatids = new ArrayList<>();
        List<Productcat> pcat = db.getAllProductcatCompany();
        String Company = null, Billinfo = null;
        for (Productcat item : pcat) {
            if (Company == null) {
                Company = item.get_company();
                Billinfo = item.get_billinfo();
                pcatids.add(item.get_id());
            } else {
                // The first category sets Company, so from then on the comparison never sees null.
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
        // Flushes the last batch, which the loop never flushes because no company change follows
        // it.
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

    /**
     * Sends the card number with the last stored position; stored longs are divided by 1e6, so
     * 12345678 becomes 12.345678. On success with a shop id it binds myAct to that shop, price
     * list and discount, keeps the balance, reloads products and closes the card dialog.
     */
    public void checkCardServer(String cardId) {

        RequestQueue queue = Volley.newRequestQueue(myContext);

        HashMap<String, String> mRequestParams = new HashMap<>();

        // A missing location sends 0.0 for both coordinates.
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
                    // The error value is not used, but a row without that field throws. The catch
                    // then shows an error and closes the screen.
                    row.getInt("error");
                    if (success == 1) {
                        if (row.getInt("shop_id") > 0) {
                            myAct.set_shop_id(row.getInt("shop_id"));
                            myAct.set_shop_name(row.getString("name"));
                            myAct.set_product_price_id(row.getInt("priceID"));
                            // The discount is read as an integer, so a fractional server discount
                            // loses its fraction.
                            myAct.set_after_discount(row.getInt("discount"));
                            String shop_address = row.getString("address");
                            my_balance = row.getInt("balance");
                            if (row.getInt("priceID") > 0) {
                                price_cat = row.getInt("priceID");
                            }
                            // Reloaded before the spinner selection below, so the list already
                            // uses the card's price list.
                            updateListData();
                            if (price_cat > 0) {
                                String pcatname = db.getPriceTypeNamebyID(price_cat);
                                int INDEX_OF_CATEGORY = adapterPrice.getPosition(pcatname);
                                if (INDEX_OF_CATEGORY > 0)
                                    pcat_spinner.setSelection(INDEX_OF_CATEGORY);
                                // The spinner is locked whenever price_cat is positive, even if
                                // the card returned no price list and price_cat kept an earlier
                                // value.
                                pcat_spinner.setEnabled(false);
                            }
                            vShopName.setText(myAct.get_shop_name());
                            TextView txt_address = (TextView) findViewById(R.id.txt_shop_address);
                            txt_address.setText(shop_address);
                            vShopName.setVisibility(View.VISIBLE);
                            Toast.makeText(myContext, getString(R.string.check_card_name_label) + myAct.get_shop_name(), Toast.LENGTH_SHORT).show();
                            // Closes the card dialog only after a successful lookup. An
                            // unregistered card leaves it open for another read.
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
                    // Any parse failure ends the whole screen, including a response that is an
                    // empty array.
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
        CheckDataBuild(myAct);
    }
    /**
     * Builds the same payload as sendDataActivity, without ploc, and posts it to the check
     * endpoint. The server answers with bill text shown in a dialog, and nothing local is removed.
     * Local orders are also printed unless printing is online-only.
     */
    public void CheckDataBuild(MyActivity act) {
        if (StaticLib.isConnectedToInternet(this)) {
            Log.d("SENDATA", "-----------------------------------------------------------------------------------------------------");
            JSONArray ActData = new JSONArray();
            startPD("");
            JSONObject shopSell = new JSONObject();
            // Unlike sendDataActivity, this method does not restore the real shop id after
            // replacing 0 with 10 or 11, so act keeps the replacement id afterwards.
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

            // ActData always holds the one object, so the check request is sent even when no rows
            // exist.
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
    /**
     * Shows each row's error message and, for success 1, the returned body in a dialog. Nothing is
     * printed or stored here.
     */
    private void print_data_show_service(HashMap<String, String> mRequestParams) {
        RequestQueue queue = Volley.newRequestQueue(this);
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, "https://api.fleet-host.example/mercury.php/upload_activity_data_json2_check", myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                stopPD();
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

    /**
     * Footer box count. For each stored row it adds floor((amount + bonus) / in-box count), using
     * 1 for products missing from inbox. Example: 30 units plus 6 bonus at 12 per box give 3.
     */
    private void getBoxCount() {
        TextView boxQty = (TextView) findViewById(R.id.txt_sell_box_count);
        List<ProductAmount> datas = db.getProductAmountData(myAct.get_shop_id(), myAct.get_action(), null);
        int boxqty = 0;
        for (ProductAmount item : datas) {
            int box = 1;
            if (inbox.containsKey(item.get_product_id())) {
                box = inbox.get(item.get_product_id());
            }
            // Each row is rounded down on its own. Two rows of 6 at 12 per box count 0 boxes, not
            // 1.
            boxqty = boxqty + (int) Math.floor((item.get_amount() + item.get_bonus()) / box);
        }
        boxQty.setText("" + boxqty);
        Log.d("box", "" + boxqty);

    }

    /**
     * Builds one company's bill as text and shows it in a dialog without printing. It uses the
     * wide layout when printer_char_width exceeds 60 and the narrow one otherwise. Sold rows,
     * bonus rows and the shop's written-off or returned rows (getProductAmountDataRemAkt) each get
     * a section, followed by the totals.
     */
    private void print_data_show(String company,MyActivity act,List<ProductAmount> datas)
    {
        Log.d("Test", "click show ---------------------------------------------------------------------->");
        String padaan = "";

        String s;

        // An empty company name falls back to the company setting, so the dialog title is never
        // just the bare label.
        if(company.length() == 0) company = pad_company;

        String bz  = "";
        double NiitDun 		= 0.0;
        double NiitDunReal 	= 0.0;

        if(datas.size() > 0)
        {
            // Payment label for codes 0, 1, 2 and 30. Any other code leaves it empty.
            switch (act.get_type())
            {
                case 0:bz = "Бэлэн";break;
                case 1:bz = "Зээл";break;
                case 2:bz = "Данс";break;
                case 30:bz = "Бусад";break;
            }

            double NiitBonus	= 0.0;
            double dun_discount = 0.0;
            float NiitToo = 0;
            float AktNiitToo = 0;
            double discount_min = 100.0;
            double discount_max = 0.0;

            Double aDiscount = myAct.get_after_discount();

            // Header lines start with the worker, followed by the activity's head text when it is
            // longer than one character.
            s = getString(R.string.pad_worker_lbl) + pad_username;
            padaan += "\n" + s;

            if(myAct.get_head().length() >1 )
            {
                s = myAct.get_head();
                padaan += "\n" + s;
            }

            // The shop block is added only when a shop was loaded. The shop code is shown when
            // longer than 2 characters, followed by company and RD when present.
            if(currentShop != null)
            {
                String shopCode = "";
                if(! currentShop.get_code().isEmpty())
                {
                    if(currentShop.get_code().length() >2) shopCode = currentShop.get_code() + ":";
                }

                s = getString(R.string.pad_contact_lbl);
                s +=  shopCode + act.get_shop_name();
                if(! currentShop.get_company().isEmpty()) s = s + "\n"+ getString(R.string.pad_company_name) + currentShop.get_company();
                if(! currentShop.get_noatus_rd().isEmpty()) s = s + "\n"+ getString(R.string.pad_company_rd)+ currentShop.get_noatus_rd();
                padaan += "\n" + s;
            }

            s  = getString(R.string.pad_paymet_method_lbl) + bz;
            padaan += "\n" + s;

            // The bill number is shown only for order ids above 10000.
            if(act.get_order_id() > 10000)
            {
                s = getString(R.string.pad_bill_no) + act.get_order_id() + "\n";
            }
            else
                s = "";

            s = s + getString(R.string.act_date_lbl) + StaticLib.longToStrDateTime(act.get_moddate());
            padaan += "\n" + s;

            double RowSum,RowSumReal;
            List<ProductAmount> dataRemAkt;
            Product prow;
            s = "";
            // print_code 1 prints barcodes in the code column; any other value prints product
            // keys.
            String print_codeFld = (db.getSetting("print_code").equals("1"))? "barcode":"key";
            // Written-off and returned rows are fetched for the shop as a whole, not per company,
            // so every company's bill lists them.
            dataRemAkt = db.getProductAmountDataRemAkt(act.get_shop_id());
            String ss ="",sss,spaceTitle;
            String info_set = "";
            String bonus_str = "";
            String removed_str = "";
            // sold items and removed items share one running number
            int ic = 1;
            // Bonus rows count from 1 on their own.
            int ib = 1;
            // Wide layout: name on its own line, then price, quantity, discount and sum columns.
            // The narrow layout in the else branch uses different widths and box notation.
            if(printer_char_width > 60 )
            {
                int space;
                int nameX 	= 23;
                int spaceX 	= 0;

                if(hideBarcode )
                    s = getString(R.string.pad_head_label_no_code80);
                else
                    s = getString(R.string.pad_head_label_code80);

                s = s + "\n- - - - - - - - - - - - - - - - - - - - - - -";
                padaan += "\n" + s;

                for (ProductAmount item : datas)
                {
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 1",prow.toString());

                        // A description starting with *** is collected, without the stars, into
                        // the extra information section printed after the rows.
                        if(prow.get_desc().startsWith("***"))
                            info_set += prow.get_desc().replace("***","") +"\n- - - - - - - - - - - - - - - - - - - - - - -";

                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        // Padding by nameX spaces and then cutting to nameX makes the name exactly
                        // 23 characters. Longer text is truncated, and the newline moves the
                        // numbers to the next line.
                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        if(show_Main_price)
                            sss = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                        else
                            sss = StaticLib.formatNumber(item.get_price());

                        // The price is right-aligned in a 6-character field. A 4-character price
                        // gets 2 spaces, while a longer one gets none and pushes the following
                        // columns right.
                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =item.get_amount();
                        // The in-box count comes from inbox, filled when the product list was
                        // built. Unboxing into an int needs an entry for every printed product.
                        int boxn = inbox.get(item.get_product_id());
                        NiitToo += am;

                        // With box display, an amount of at least one full box prints as
                        // boxes+rest=total. Example: 26 at 12 per box prints 2+2=26.
                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes + remainder = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            sss += "+" + StaticLib.formatNumber((am % boxn));
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+4-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        // dd is the whole-bill discount plus the row discount in percent. Example:
                        // 5 + 10 = 15 charges the row at 85%.
                        double dd = aDiscount + item.get_discount();
                        double ddShow = dd;

                        // With main prices shown and no row discount, the displayed percent is the
                        // gap to the main price. Example: price 900 against main 1000 gives (1 -
                        // 0.9) × 100 = 10.
                        if(show_Main_price && item.get_discount() == 0)
                        {
                            ddShow = (1-item.get_price()/MainPriceList.get(item.get_product_id())) * 100;
                        }

                        // show_dis2 prints the row discount as an amount. Example: 10 units at 500
                        // with 5% give 5000 / 100 × 5 = 250.
                        if(ddShow > 0 && show_dis2)
                        {
                            double dd2 = (item.get_amount()*item.get_price())/100;
                            dd2 = dd2 * item.get_discount();
                            s += " -" +StaticLib.formatNumber(dd2);
                        }
                        else if(ddShow > 0 && show_dis)
                        {
                            // The smallest and largest shown percentages are tracked across rows,
                            // starting from 100 and 0.
                            if( ddShow < discount_min) discount_min = ddShow;
                            if( ddShow > discount_max) discount_max = ddShow;

                            sss = StaticLib.formatNumber(ddShow);
                            for(space=0;space<3-sss.length();space++) s=s + " ";

                            s += "%"+ sss;
                        }
                        else
                            for(space=0;space<spaceX+3;space++) s=s + " ";

                        // RowSum is the gross line value and RowSumReal the value after dd.
                        // Example: 10 × 500 = 5000, and 15% gives 4250.
                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        // With main prices the discount total counts from the main price. Example:
                        // main 1000 × 10 − 4250 = 5750 is added.
                        if(show_Main_price)
                            dun_discount += ((MainPriceList.get(item.get_product_id())* am) - RowSumReal);
                        else
                            dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        padaan += "\n" + s;

                        s = "";
                        NiitDun 	+= RowSum;
                        NiitDunReal+= RowSumReal;
                        ic++;
                    }

                    // Bonus items add to NiitToo and to both NiitDun and NiitBonus but not to
                    // NiitDunReal, so the payable total leaves them out.
                    if(item.get_bonus() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        if(hideBarcode)
                            s += new StringBuilder().append(ib).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ib).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX);

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =item.get_bonus();

                        NiitToo  += am;

                        sss = StaticLib.formatNumber(am);

                        for(space=0;space<spaceX+4 - sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        for(space=0;space<spaceX+4;space++)
                            s=s + " ";

                        RowSum =  item.get_price() * am;
                        // Bonus value is priced at the row's price and shown in its own total
                        // line.
                        NiitBonus += RowSum;
                        NiitDun += RowSum;

                        sss = StaticLib.formatNumber(RowSum);

                        for(space=0;space<9-sss.length();space++) s=s + " ";
                        s += "=" + sss;
                        bonus_str += s + "\n";
                        s = "";
                        ib++;
                    }

                } // for

                // Written-off and returned rows continue the sold-row numbering. They add only to
                // AktNiitToo and dun_discount, never to NiitDun or NiitDunReal.
                for (ProductAmount item : dataRemAkt)
                {
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 2",prow.toString());
                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =item.get_amount();
                        int boxn = inbox.get(item.get_product_id());
                        AktNiitToo += am;

                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes + remainder = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            sss += "+" + StaticLib.formatNumber((am % boxn));
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+4-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        double dd = aDiscount + item.get_discount();

                        if(dd > 0 && show_dis)
                        {
                            if( dd < discount_min) discount_min = dd;
                            if( dd > discount_max) discount_max = dd;

                            sss = StaticLib.formatNumber(dd);
                            for(space=0;space<3-sss.length();space++) s=s + " ";

                            s += "%"+ sss;
                        }
                        else
                            for(space=0;space<spaceX+3;space++) s=s + " ";

                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        removed_str += s + "\n";

                        s = "";
                        ic++;
                    }
                } // for

            } //if(printer_char_width > 60 )
            else
            {
                // Narrow layout: 32-character names and columns offset by spaceX = 2.
                int space;
                int nameX = 32;
                int spaceX = 2;

                if(!hideBarcode )
                    ss = getString(R.string.pad_head_label_code55);
                else
                    ss = getString(R.string.pad_head_label_no_code55);

                s = ss + "\n- - - - - - - - - - - - - - - -";
                padaan += "\n" + s;

                for (ProductAmount item : datas)
                {
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 3",prow.toString());
                        if(prow.get_desc().startsWith("***"))
                            info_set += prow.get_desc().replace("***","") +"\n- - - - - - - - - - - - - - - -";

                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        if(show_Main_price)
                            sss = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                        else
                            sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+3-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =item.get_amount();
                        int boxn = inbox.get(item.get_product_id());
                        NiitToo += am;

                        // Narrow box notation is boxes(rest)X=total. Example: 26 at 12 per box
                        // prints 2(2)X=26.
                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes (remainder) = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            sss += "(" + StaticLib.formatNumber((am % boxn)) + ")X";
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+3-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        double dd = aDiscount + item.get_discount();
                        double ddShow = dd;

                        if(show_Main_price && item.get_discount() == 0)
                        {
                            ddShow = (1-item.get_price()/MainPriceList.get(item.get_product_id())) * 100;
                        }

                        // The narrow amount discount uses a double dash to set it apart from the
                        // percent form.
                        if(ddShow > 0 && show_dis2)
                        {
                            double dd2 = (item.get_amount()*item.get_price())/100;
                            dd2 = dd2 * item.get_discount();
                            s += " --" +StaticLib.formatNumber(dd2);
                        }
                        else if(ddShow > 0 && show_dis)
                        {
                            if( ddShow < discount_min) discount_min = ddShow;
                            if( ddShow > discount_max) discount_max = ddShow;

                            sss = "%"+ StaticLib.formatNumber(ddShow);
                            for(space=0;space<spaceX+4-sss.length();space++) s=s + " ";

                            s += sss;
                        }
                        else
                            for(space=0;space<spaceX+2;space++) s=s + " ";

                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        if(show_Main_price)
                            dun_discount += ((MainPriceList.get(item.get_product_id())* am) - RowSumReal);
                        else
                            dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<8-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        padaan += "\n" + s;

                        s = "";
                        NiitDun 	+= RowSum;
                        NiitDunReal+= RowSumReal;
                        ic++;
                    }

                    if(item.get_bonus() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 4",prow.toString());
                        if(hideBarcode)
                            s += new StringBuilder().append(ib).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ib).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =item.get_bonus();

                        NiitToo  += am;

                        sss = StaticLib.formatNumber(am);

                        for(space=0;space<spaceX+4 - sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        for(space=0;space<spaceX+4 ;space++)
                            s=s + " ";

                        RowSum =  item.get_price() * am;
                        NiitBonus += RowSum;
                        NiitDun += RowSum;

                        sss = StaticLib.formatNumber(RowSum);

                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;
                        bonus_str += s + "\n";
                        s = "";
                        ib++;
                    }

                } // for

                for (ProductAmount item : dataRemAkt)
                {
                    if(item.get_amount() > 0)
                    {
                        s="";
                        prow = db.getProductData(item.get_product_id());
                        Log.d("prod 5",prow.toString());
                        if(hideBarcode)
                            s += new StringBuilder().append(ic).append(")").append(prow.get_name()).toString();
                        else
                            s += new StringBuilder().append(ic).append(")").append((print_codeFld.equals("key")? prow.get_key() : prow.get_barcode())).append(":").append(prow.get_name()).toString();

                        for(space=0;space<nameX;space++)
                            s=s + " ";

                        s = s.substring(0,nameX) + "\n";

                        sss = StaticLib.formatNumber(item.get_price());

                        for(space=0;space<spaceX+6-sss.length();space++)
                            s=s + " ";

                        s=s+sss;

                        double am =item.get_amount();
                        int boxn = inbox.get(item.get_product_id());
                        AktNiitToo += am;

                        if(showBox && boxn > 1 && am/boxn >= 1 )
                        {
                            // full boxes + remainder = total
                            sss = StaticLib.formatNumber(Math.floor(am/boxn));
                            sss += "+" + StaticLib.formatNumber((am % boxn));
                            sss += "=" + StaticLib.formatNumber(am);
                        }
                        else sss = StaticLib.formatNumber(item.get_amount());

                        for(space=0;space<spaceX+4-sss.length();space++)
                            s=s + " ";

                        s=s+"*"+sss;

                        double dd = aDiscount + item.get_discount();

                        if(show_Main_price && item.get_discount() == 0)
                        {
                            double ddShow = (1-item.get_price()/MainPriceList.get(item.get_product_id())) * 100;
                        }

                        // In the narrow layout, removed rows show their percent whenever it is
                        // above 0, whether or not show_dis is on.
                        if(dd > 0)
                        {
                            if( dd < discount_min) discount_min = dd;
                            if( dd > discount_max) discount_max = dd;

                            sss = StaticLib.formatNumber(dd);
                            for(space=0;space<3-sss.length();space++) s=s + " ";

                            s += "%"+ sss;
                        }
                        else
                            for(space=0;space<spaceX+3;space++) s=s + " ";

                        RowSum =  item.get_price() * am;
                        RowSumReal = (RowSum * (100-dd))/100 ;

                        dun_discount += (RowSum - RowSumReal);

                        sss = StaticLib.formatNumber(RowSum);
                        for(space=0;space<10-sss.length();space++) s=s + " ";
                        s += "=" + sss;

                        removed_str += s + "\n";

                        s = "";
                        ic++;
                    }
                } // for
            }
            // A section appears only when its text exceeds 5 characters, so an empty section adds
            // nothing. removeLastChar drops the trailing newline.
            if(bonus_str.length() > 5)
            {
                spaceTitle = "- - - УРАМШУУЛАЛ БАРАА - - -";
                s = spaceTitle;
                padaan += "\n" + s;

                s = StaticLib.removeLastChar(bonus_str);
                padaan += "\n" + s;
            }
            // The written-off and returned section is shown only on sell and order bills.
            if( (myAct.get_action().equals("order") || myAct.get_action().equals("sell")) && removed_str.length() > 5)
            {
                spaceTitle = "- - - АКТ/БУЦААЛТ БАРАА - - -";
                s = spaceTitle;
                padaan += "\n" + s;

                s = StaticLib.removeLastChar(removed_str);
                padaan += "\n" + s;
            }
            // Extra information lines collected from *** descriptions are appended after the item
            // sections.
            if(info_set.length() > 5)
            {
                s = "- - - Нэмэлт мэдээлэл - - -\n"+
                        StaticLib.removeLastChar(info_set);
                padaan += "\n" + s;
            }
            s = getString(R.string.pad_total_products_lbl) + StaticLib.formatNumber(NiitToo);
            padaan += "\n" + s;

            // Totals of this shop's remove and orlogo activities are taken off the payable amount
            // when together above 10. Example: payable 9500, remove 300 and orlogo 200 leave 9000.
            Double rAct = db.getMyActivityPrice(myAct.get_shop_id(),"remove");
            Double bAct = db.getMyActivityPrice(myAct.get_shop_id(),"orlogo");
            if(rAct+bAct > 10 ) NiitDunReal -= rAct+bAct;

            // The gross total is shown only when it differs from the payable amount, so a bill
            // without discounts or deductions shows one total.
            if(NiitDun > 0 && NiitDunReal != NiitDun)
            {
                s = getString(R.string.pad_total_amount_lbl) + StaticLib.formatNumber(NiitDun);
                padaan += "\n" + s;
            }

            // The discount total is labelled by amount or percent mode, following show_dis2.
            if(dun_discount > 0 )
            {
                if(show_dis2)s =  getString(R.string.pad_total_discount_lbl2)+ StaticLib.formatNumber(dun_discount);
                else s = getString(R.string.pad_total_discount_lbl)+ StaticLib.formatNumber(dun_discount);
                padaan += "\n" + s;
            }

            if(NiitBonus > 0)
            {
                s = getString(R.string.pad_total_bonus_lbl) + StaticLib.formatNumber(NiitBonus);
                padaan += "\n" + s;
            }

            if(myAct.get_action().equals("order") || myAct.get_action().equals("sell"))
            {
                if(AktNiitToo > 0 )
                {
                    ss = "Акт буцаалт тоо: " + StaticLib.formatNumber(AktNiitToo);
                    padaan += "\n" + ss;
                }

                if(rAct > 10 )
                {
                    ss = "Актлах дүн: " + StaticLib.formatNumber(rAct);
                    padaan += "\n" + ss;
                }

                if(bAct > 10 )
                {
                    ss = "Буцаалт дүн: " + StaticLib.formatNumber(bAct);
                    padaan += "\n" + ss;
                }
            }

            // The payable line is always shown, even when it is 0.
            s = getString(R.string.pad_total_pay_lbl) + StaticLib.formatNumber(NiitDunReal);
            padaan += "\n" + s;

            if(prev_score > 0)
            {
                s = getString(R.string.pad_your_score) + String.valueOf(prev_score);
                padaan += "\n" + s;
            }

            // Even this on-screen preview resets the shared printer's char type and alignment.
            my_print.set_charType("NORMAL");
            my_print.set_align("LEFT");
            if(act.get_comment().length() > 0)
            {
                s =  getString(R.string.pad_foot_desc) + act.get_comment();
                padaan += "\n" + s;
            }
        }

        Log.d("hhh",padaan);
        // One dialog per company. When several companies have rows, the dialogs stack on screen.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pad_dlg_title) + company)
                .setMessage(padaan)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.printer)
                .show();

    }

    /**
     * Prints one company's bill and builds padaanStr alongside it, which is only logged. The order
     * is: logo flush, company header unless hide_name2, centred title, worker, shop, payment and
     * date lines, item sections for the chosen width, totals, comment, signature, footer, then a
     * cut and the final flush.
     */
    private void print_data(String company, String billinfo, MyActivity act, List<ProductAmount> datas) {
        String padaanStr = "";

        // An empty company name falls back to the company setting, with the company RD as bill
        // info.
        if (company.length() == 0) {
            company = pad_company;
            billinfo = "РД :" + company_rd;
        }

        // Nothing is printed when the list is empty; only the final log line runs.
        ImageView myImage = findViewById(R.id.myLogoPrint);
        Log.d("printer log", datas.toString());

            if (datas.size() > 0) {
                String bz = "";
                switch (act.get_type()) {
                    case 0:
                        bz = "Бэлэн";
                        break;
                    case 1:
                        bz = "Зээл";
                        break;
                    case 2:
                        bz = "Данс";
                        break;
                    case 30:
                        bz = "Бусад";
                        break;
                }

                // The logo is flushed as its own block before the text, which is sent with the
                // final prepare.
                Bitmap largeIcon = ((BitmapDrawable) myImage.getDrawable()).getBitmap();
                if (largeIcon != null) {
                    my_print.set_align("CENTER");
                    my_print.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
                    StaticLib.sendData(my_print.prepare());
                    my_print.clearData();
                }
            Double aDiscount=myAct.get_after_discount();
                my_print.set_charType("B");
                // hide_name2 drops both the company name and its bill info line from the print.
                if (!hide_name2) {
                    my_print.text(company);
                    if (billinfo.length() > 2) {
                        my_print.text(billinfo);
                    }
                }
                // Apache Commons Lang center pads the title with "- " on both sides to 30
                // characters. A 10-character title gets 10 padding characters on each side.
                my_print.text(StringUtils.center(pad_title, 30, "- "));
                my_print.set_charType("NORMAL");

                my_print.set_align("LEFT");

                if (pad_head.length() > 2) {
                    my_print.text(pad_head);
                }

                String row = getString(R.string.pad_worker_lbl) + pad_username;
                my_print.text(row);
                padaanStr += "\n" + row;
                if (myAct.get_head().length() > 1) {
                    row = myAct.get_head();
                    padaanStr += "\n" + row;
                    my_print.text(row);
                }
                String my_this_shop_code = "";
                // The contact block includes the shop code when longer than 2 characters, the
                // phone when present and the RD unless hide_name2 is set.
                if (currentShop != null) {
                    if (!currentShop.get_code().isEmpty() && currentShop.get_code().length() > 2)
                        my_this_shop_code = currentShop.get_code() + " - ";
                    row = getString(R.string.pad_contact_lbl) + my_this_shop_code + act.get_shop_name();

                    if (!currentShop.get_phone().isEmpty())
                        row += "\n" + "Утас :" + currentShop.get_phone();
                    if (!hide_name2) {
                        if (!currentShop.get_noatus_rd().isEmpty())
                            row += "\n" + getString(R.string.pad_company_rd) + currentShop.get_noatus_rd();
                    }
                padaanStr += "\n" + row;
                my_print.text(row);
                }
                String paymentMethod = getString(R.string.pad_paymet_method_lbl);
                paymentMethod += bz;
                padaanStr += "\n" + paymentMethod;
                my_print.text(paymentMethod);
                String gu_zahialga = "";
                // The bill number is printed only for order ids above 10000, matching the preview.
                if (act.get_order_id() > 10000)
                    gu_zahialga += getString(R.string.pad_bill_no) + act.get_order_id() + "\n";


                gu_zahialga += getString(R.string.act_date_lbl) + StaticLib.longToStrDateTime(act.get_moddate());
                gu_zahialga += "\n- - - - - - - - - - - - - - - -";
                padaanStr += "\n" + gu_zahialga;
                my_print.text(gu_zahialga);

                // Running totals shared by all sections below. AllBox counts full boxes and is
                // printed only when above 0.
                float NiitToo = 0, AktNiitToo = 0;
                int AllBox = 0;
                double discount_min = 100, discount_max = 0, NiitDun = 0, NiitDunReal = 0, NiitBonus = 0;
                double dun_discount = 0;
                String bonus_str = "", info_set = "", removed_str = "";
                // Code column: product key by default, barcode when print_code is 1.
                String print_codeFld = "key";
                if (db.getSetting("print_code").equals("1"))
                    print_codeFld = "barcode";
                // The shop's written-off and returned rows, printed after the sold and bonus rows
                // on every company bill.
                List<ProductAmount> dataRemAkt = db.getProductAmountDataRemAkt(act.get_shop_id());

                // Wide layout; the name column is at least 23 characters and is widened by the
                // printer_chars preference.
                if (printer_char_width > 60) {
                    int chars_count2 = 0, nameWidth = 23;
                    // chars_size only widens the column, never narrows it below 23.
                    if (chars_size > nameWidth) nameWidth = chars_size;
                    //DETALED PRINTING
                    String t1 = getString(R.string.pad_head_label_code80);
                    if (hideBarcode) t1 = getString(R.string.pad_head_label_no_code80);
                    t1 += "\n- - - - - - - - - - - - - - - - - - - - - - -";
                    padaanStr += "\n" + t1;
                    my_print.text(t1);

                    int ic = 1, ib = 1;

                    for (ProductAmount item : datas) {
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (prow.get_desc().startsWith("***")) {
                                info_set += prow.get_desc().replace("***", "") + "\n- - - - - - - - - - - - - - - - - - - - - - -";
                            }
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            // Padding with nameWidth spaces and then cutting to nameWidth
                            // makes the name column exactly that wide. Shorter text is filled and
                            // longer text truncated. Example: a 9-character "1)A1:Milk" becomes 23
                            // characters.
                            for (int i = 0; i < nameWidth; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameWidth);
                            Log.d("ganaa", t2);
                            String tmpStr;
                            if (show_Main_price) {
                                tmpStr = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                            } else {
                                tmpStr = StaticLib.formatNumber(item.get_price());
                            }
                            // chars_count2 is 0 in the wide layout, so the price field is 6
                            // characters.
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double qty = item.get_amount();
                            int box = inbox.get(item.get_product_id());
                            NiitToo += qty;
                            // With box display and more than one unit per box, full boxes add to
                            // AllBox and print as boxes+rest=total. Without box display, an amount
                            // of at least one box prints as qty (qty/box)Х. Example: 24 at 12 per
                            // box prints 24 (2.0)Х.
                            if (showBox && box > 1) {
                                if (qty / box >= 1) {
                                    AllBox += Math.floor(qty / box);
                                    tmpStr = StaticLib.formatNumber(Math.floor(qty / box));
                                    tmpStr += "+" + StaticLib.formatNumber(qty % box);
                                    tmpStr += "=" + StaticLib.formatNumber(qty);
                                } else {
                                    tmpStr = StaticLib.formatNumber(qty);
                                }
                            } else {
                                // When the in-box count is 1, every quantity of at least 1 takes
                                // the bracket form. Example: 10 prints 10 (10.0)Х.
                                if (qty / box >= 1)
                                    tmpStr = StaticLib.formatNumber(qty) + " (" + (qty / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(qty);
                            }
                            for (int i = 0; i < 3 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            // discount is the whole-bill percent plus the row percent and is what
                            // RowDunReal uses. show_dis_rate is only the percent that gets
                            // displayed.
                            double discount = aDiscount + item.get_discount();
                            double discount_items = 0;
                            double show_dis_rate = discount;
                            // With main prices shown and no row discount, the displayed percent
                            // becomes the gap to the main price. Example: 900 against 1000 gives
                            // 10.
                            if (show_Main_price && item.get_discount() == 0.0) {
                                show_dis_rate = (1 - item.get_price() / MainPriceList.get(item.get_product_id())) * 100;
                            }
                            if (show_dis_rate > 0 && show_dis2) {
                                discount_items = (item.get_amount() * (item.get_price()) / 100.0) * item.get_discount();
                            } else if (show_dis_rate > 0 && show_dis) {
                                if (show_dis_rate < discount_min) {
                                    discount_min = show_dis_rate;
                                }
                                if (show_dis_rate > discount_max) {
                                    discount_max = show_dis_rate;
                                }
                                tmpStr = StaticLib.formatNumber(show_dis_rate);
                                for (int i = 0; i < 3 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += "%" + tmpStr;
                            } else {
                                for (int i = 0; i < 3 + chars_count2; i++) {
                                    t2 += " ";
                                }
                            }
                            // Net line value: price × qty × (100 − discount) / 100. Example: 500 ×
                            // 10 at 15% gives 4250.
                            double RowDun = item.get_price() * qty;
                            double RowDunReal = item.get_price() * qty * (100 - discount) / 100.0;
                            if (show_Main_price) {
                                dun_discount += MainPriceList.get(item.get_product_id()) * qty - RowDunReal;
                            } else {
                                dun_discount += RowDun - RowDunReal;
                            }
                            tmpStr = StaticLib.formatNumber(RowDun);

                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;
                            t2 += "\n- - - - - - - - - - - - - - - - - - - - - - -";

                            padaanStr += "\n" + t2;
                            my_print.text(t2);
                            NiitDun += RowDun;
                            NiitDunReal += RowDunReal;
                            ic++;
                        }
                        // Bonus rows are gathered into bonus_str and printed later under their own
                        // heading, not in place.
                        if (item.get_bonus() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ib + ")" + prow.get_name();
                            else
                                t2 += ib + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameWidth; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameWidth);
                            String tmpStr;
                            tmpStr = StaticLib.formatNumber(item.get_price());
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double qty = item.get_bonus();
                            NiitToo += qty;
                            tmpStr = StaticLib.formatNumber(qty);
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            for (int i = 0; i < 4 + chars_count2; i++) {
                                t2 += " ";
                            }
                            double RowDun = item.get_price() * qty;
                            NiitBonus += RowDun;
                            NiitDun += RowDun;
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 9 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;
                            bonus_str += t2 + "\n";
                            ib++;
                        }
                    }

                    // written-off / returned items of this shop
                    for (ProductAmount item : dataRemAkt) {
                        // Removed rows continue the sold-row numbering through ic. They add to
                        // AktNiitToo and dun_discount but not to the payable totals.
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameWidth; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameWidth);
                            String tmpStr;
                            if (show_Main_price) {
                                tmpStr = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                            } else {
                                tmpStr = StaticLib.formatNumber(item.get_price());
                            }
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double qty = item.get_amount();
                            int box = inbox.get(item.get_product_id());

                            AktNiitToo += qty;
                            if (showBox && box > 1) {
                                if (qty / box >= 1) {
                                    tmpStr = StaticLib.formatNumber(Math.floor(qty / box));
                                    tmpStr += "+" + StaticLib.formatNumber(qty % box);
                                    tmpStr += "=" + StaticLib.formatNumber(qty);
                                } else {
                                    tmpStr = StaticLib.formatNumber(qty);
                                }
                            } else {
                                // Same bracket notation as sold rows when box display is off.
                                if (qty / box >= 1)
                                    tmpStr = StaticLib.formatNumber(qty) + " (" + (qty / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(qty);
                            }
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            double discount = aDiscount + item.get_discount();
                            double discount_items = 0;
                            // With show_dis2 the discount amount is appended under the row as an
                            // extra line, using the Unicode label below.
                            if (discount > 0 && show_dis2) {
                                discount_items = (item.get_amount() * (item.get_price()) / 100.0) * item.get_discount();
                            } else if (discount > 0 && show_dis) {
                                if (discount < discount_min) {
                                    discount_min = discount;
                                }
                                if (discount > discount_max) {
                                    discount_max = discount;
                                }
                                tmpStr = StaticLib.formatNumber(discount);
                                for (int i = 0; i < 3 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += "%" + tmpStr;
                            } else {
                                for (int i = 0; i < 3 + chars_count2; i++) {
                                    t2 += " ";
                                }
                            }
                            double RowDun = item.get_price() * qty;
                            double RowDunReal = item.get_price() * qty * (100 - discount) / 100.0;
                            if (show_Main_price) {
                                dun_discount += MainPriceList.get(item.get_product_id()) * qty - RowDunReal;
                            } else {
                                dun_discount += RowDun - RowDunReal;
                            }
                            tmpStr = StaticLib.formatNumber(RowDun);

                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            // The extra line is added only when the computed amount is non-zero.
                            if (discount_items == 0) {
                                t2 += "=" + tmpStr;
                            } else {
                                t2 += "=" + tmpStr + "\n \u0425\u04E9\u043d\u0433\u04e9\u043b\u04e9\u043b\u0442 :" + StaticLib.formatNumber(discount_items);
                            }
                            t2 += "\n- - - - - - - - - - - - - - - - - - - - - - -";
                            removed_str += t2 + "\n";
                            ic++;
                        }
                    }

                }//SMALL PRINTING
                else {
                    // Narrow layout: 32-character names, widened by printer_chars, with column
                    // offsets of 2.
                    int chars_count1 = 2, chars_count2 = 2, nameWidth = 32;
                    if (chars_size > nameWidth) nameWidth = chars_size;
                    String t1 = getString(R.string.pad_head_label_code55);
                    if (hideBarcode) t1 = getString(R.string.pad_head_label_no_code55);
                    padaanStr += "\n" + t1;
                    my_print.text(t1);
                    int ic = 1, ib = 1;

                    for (ProductAmount item : datas) {
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (prow.get_desc().startsWith("***")) {
                            }
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameWidth; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameWidth);
                            String tmpStr;
                            if (show_Main_price) {
                                tmpStr = StaticLib.formatNumber(MainPriceList.get(item.get_product_id()));
                            } else {
                                tmpStr = StaticLib.formatNumber(item.get_price());
                            }

                            for (int i = 0; i < 4 + chars_count1 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double qty = item.get_amount();
                            int box = inbox.get(item.get_product_id());

                            NiitToo += qty;
                            // The narrow layout counts boxes whenever the in-box count is above 0.
                            // A product packed one per box adds its whole quantity to AllBox: 5
                            // units add 5.
                            if (showBox && box > 0) {
                                if (qty / box >= 1) {
                                    AllBox += Math.floor(qty / box);
                                    tmpStr = StaticLib.formatNumber(Math.floor(qty / box));
                                    tmpStr += "+" + StaticLib.formatNumber(qty % box);
                                    tmpStr += "=" + StaticLib.formatNumber(qty);
                                } else {
                                    tmpStr = StaticLib.formatNumber(qty);
                                }
                            } else {
                                // The bracket form is used only for more than one unit per box.
                                if (qty / box >= 1 && box > 1)
                                    tmpStr = StaticLib.formatNumber(qty) + " (" + (qty / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(qty);
                            }
                            for (int i = 0; i < 3 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            double discount = aDiscount + item.get_discount();
                            double discount_items = 0;
                            double show_dis_rate = discount;
                            if (show_Main_price && item.get_discount() == 0.0) {
                                show_dis_rate = (1 - item.get_price() / MainPriceList.get(item.get_product_id())) * 100;
                            }
                            // Here the amount mode depends on the combined discount, while the
                            // percent mode depends on the displayed rate.
                            if (discount > 0 && show_dis2) {
                                discount_items = (item.get_amount() * (item.get_price()) / 100.0) * item.get_discount();
                            } else if (show_dis_rate > 0 && show_dis) {
                                if (show_dis_rate < discount_min) {
                                    discount_min = show_dis_rate;
                                }
                                if (show_dis_rate > discount_max) {
                                    discount_max = show_dis_rate;
                                }
                                tmpStr = " -%" + StaticLib.formatNumber(show_dis_rate);
                                for (int i = 0; i < 4 + chars_count1 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += tmpStr;
                            } else {
                                for (int i = 0; i < 4 + chars_count1; i++) {
                                    t2 += " ";
                                }
                            }
                            double RowDun = item.get_price() * qty;
                            double RowDunReal = item.get_price() * qty * (100 - discount) / 100.0;
                            if (show_Main_price) {
                                dun_discount += MainPriceList.get(item.get_product_id()) * qty - RowDunReal;
                            } else {
                                dun_discount += RowDun - RowDunReal;
                            }
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            // With a discount amount, the row gets a second line with the Unicode
                            // label and the amount.
                            if (discount_items == 0) {
                                t2 += "=" + tmpStr;
                            } else {
                                t2 += "=" + tmpStr + "\n \u0425\u04E9\u043d\u0433\u04e9\u043b\u04e9\u043b\u0442 : " + StaticLib.formatNumber(discount_items);
                            }
                            padaanStr += "\n" + t2;
                            my_print.text(t2);
                            NiitDun += RowDun;
                            NiitDunReal += RowDunReal;
                            ic++;
                        }
                        if (item.get_bonus() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ib + ")" + prow.get_name();
                            else
                                t2 += ib + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameWidth; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameWidth);
                            String tmpStr;
                            tmpStr = StaticLib.formatNumber(item.get_price());
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double qty = item.get_bonus();
                            NiitToo += qty;
                            tmpStr = StaticLib.formatNumber(qty);
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            for (int i = 0; i < 4 + chars_count2; i++) {
                                t2 += " ";
                            }
                            double RowDun = item.get_price() * qty;
                            NiitBonus += RowDun;
                            NiitDun += RowDun;
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 8 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;
                            bonus_str += t2 + "\n";
                            ib++;
                        }
                    }

                    // written-off / returned items of this shop
                    for (ProductAmount item : dataRemAkt) {
                        // Narrow removed rows are printed at their own price, never the main
                        // price, and their full boxes add to AllBox too.
                        if (item.get_amount() > 0) {
                            String t2 = "";
                            Product prow = db.getProductData(item.get_product_id());
                            if (hideBarcode)
                                t2 += ic + ")" + prow.get_name();
                            else
                                t2 += ic + ")" + ((print_codeFld.equals("key")) ? prow.get_key() : prow.get_barcode()) + ":" + prow.get_name();

                            for (int i = 0; i < nameWidth; i++) {
                                t2 += " ";
                            }
                            t2 = t2.substring(0, nameWidth);
                            String tmpStr;
                            tmpStr = StaticLib.formatNumber(item.get_price());
                            for (int i = 0; i < 6 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += tmpStr;
                            double qty = item.get_amount();
                            int box = inbox.get(item.get_product_id());

                            AktNiitToo += qty;
                            // Box display here requires more than one unit per box, unlike the
                            // narrow sold rows above.
                            if (showBox && box > 1) {
                                if (qty / box >= 1) {
                                    AllBox += Math.floor(qty / box);
                                    tmpStr = StaticLib.formatNumber(Math.floor(qty / box));
                                    tmpStr += "+" + StaticLib.formatNumber(qty % box);
                                    tmpStr += "=" + StaticLib.formatNumber(qty);
                                } else {
                                    tmpStr = StaticLib.formatNumber(qty);
                                }
                            } else {
                                if (qty / box >= 1)
                                    tmpStr = StaticLib.formatNumber(qty) + " (" + (qty / box) + ")Х";
                                else tmpStr = StaticLib.formatNumber(qty);
                            }
                            for (int i = 0; i < 4 + chars_count2 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "*" + tmpStr;
                            double discount = aDiscount + item.get_discount();
                            // The percent is printed for every positive discount, whether or not
                            // show_dis is on.
                            if (discount > 0) {
                                if (discount < discount_min) {
                                    discount_min = discount;
                                }
                                if (discount > discount_max) {
                                    discount_max = discount;
                                }
                                tmpStr = StaticLib.formatNumber(discount);
                                for (int i = 0; i < 3 - tmpStr.length(); i++)
                                    t2 += " ";
                                t2 += "%" + tmpStr;
                            } else {
                                for (int i = 0; i < 3 + chars_count2; i++) {
                                    t2 += " ";
                                }
                            }
                            double RowDun = item.get_price() * qty;
                            double RowDunReal = item.get_price() * qty * (100 - discount) / 100.0;
                            dun_discount += RowDun - RowDunReal;
                            tmpStr = StaticLib.formatNumber(RowDun);
                            for (int i = 0; i < 10 - tmpStr.length(); i++) {
                                t2 += " ";
                            }
                            t2 += "=" + tmpStr;

                            removed_str += t2 + "\n";
                            ic++;
                        }
                    }
                }
                String line = "";

                // Sections print only when their text exceeds 5 characters. Headings are bold and
                // the rows are normal.
                if (bonus_str.length() > 5) {
                    my_print.set_charType("B");
                    line = "- - - УРАМШУУЛАЛ БАРАА - - -";
                    padaanStr += "\n" + line;
                    my_print.text(line);

                    my_print.set_charType("NORMAL");
                    line = StaticLib.removeLastChar(bonus_str);
                    padaanStr += "\n" + line;
                    my_print.text(line);
                }
                // Written-off and returned rows are printed only on sell and order bills, although
                // their quantities were counted for every action.
                if ((myAct.get_action().equals("order") || (myAct.get_action().equals("sell")))) {
                    if (removed_str.length() > 5) {
                        my_print.set_charType("B");
                        line = "- - - АКТ/БУЦААЛТ БАРАА - - -";
                        padaanStr += "\n" + line;
                        my_print.text(line);

                        my_print.set_charType("NORMAL");
                        line = StaticLib.removeLastChar(removed_str);
                        padaanStr += "\n" + line;
                        my_print.text(line);
                    }
                }
                // Without extra information, a separator line is printed instead. Either way it is
                // added to padaanStr without a leading newline.
                if (info_set.length() > 5) {
                    line = "- - - Нэмэлт мэдээлэл - - -" + "\n";
                    line += StaticLib.removeLastChar(info_set);
                } else {
                    line = "- - - - - - - - - - - - - - - -";
                }
                // Both possible values are longer than 3 characters, so the line is always
                // printed.
                if (line.length() > 3) {

                    padaanStr += line;
                    my_print.text(line);
                }

                // Totals are right-aligned in bold; alignment and type are reset to left and
                // normal after the score line.
                my_print.set_align("RIGHT");
                my_print.set_charType("B");
                // The box total appears only when box display counted at least one full box.
                if (AllBox > 0) {
                    line = "Нийт хайрцаг: " + AllBox;
                    padaanStr += line;
                    my_print.text(line);
                }
                line = getString(R.string.pad_total_products_lbl) + StaticLib.formatNumber(NiitToo);
                padaanStr += line;
                my_print.text(line);

                // Deductions from this shop's remove and orlogo activities, taken off the payable
                // total when together above 10.
                Double rAct = db.getMyActivityPrice(myAct.get_shop_id(), "remove");
                Double bAct = db.getMyActivityPrice(myAct.get_shop_id(), "orlogo");
                if (rAct + bAct > 10) {
                    NiitDunReal -= (rAct + bAct);
                }
                // The gross total line appears only when deductions or discounts made it differ
                // from the payable amount.
                if (NiitDun > 0 && (NiitDunReal != NiitDun)) {
                    line = getString(R.string.pad_total_amount_lbl) + StaticLib.formatNumber(NiitDun);
                    padaanStr += "\n" + line;
                    my_print.text(line);
                }
                if (dun_discount > 0) {
                    if (show_dis2) {
                        line = getString(R.string.pad_total_discount_lbl2) + StaticLib.formatNumber(dun_discount);
                    } else {
                        line = getString(R.string.pad_total_discount_lbl) + StaticLib.formatNumber(dun_discount);
                    }
                    padaanStr += "\n" + line;
                    my_print.text(line);
                }
                if (NiitBonus > 0) {
                    line = getString(R.string.pad_total_bonus_lbl) + StaticLib.formatNumber(NiitBonus);
                    padaanStr += "\n" + line;
                    my_print.text(line);
                }
                if ((myAct.get_action().equals("order") || myAct.get_action().equals("sell"))) {
                    if (AktNiitToo > 0) {
                        line = "Акт буцаалт тоо: " + StaticLib.formatNumber(AktNiitToo);
                        padaanStr += "\n" + line;
                        my_print.text(line);
                    }

                    if (rAct > 10) {
                        line = "Актлах дүн: " + StaticLib.formatNumber(rAct);
                        padaanStr += "\n" + line;
                        my_print.text(line);
                    }
                    if (bAct > 10) {
                        line = "Буцаалт дүн: " + StaticLib.formatNumber(bAct);
                        padaanStr += "\n" + line;
                        my_print.text(line);
                    }
                }

                // The payable total is always printed, after discounts and deductions.
                line = getString(R.string.pad_total_pay_lbl) + StaticLib.formatNumber(NiitDunReal);
                padaanStr += "\n" + line;
                my_print.text(line);

                if (prev_score > 0) {
                    line = getString(R.string.pad_your_score) + prev_score;
                    padaanStr += "\n" + line;
                    my_print.text(line);
                }
                my_print.set_charType("NORMAL");
                my_print.set_align("LEFT");

                if (act.get_comment().length() > 0) {
                    line = getString(R.string.pad_foot_desc) + act.get_comment();
                    padaanStr += "\n" + line;
                    my_print.text(line);
                }
                // Signature lines sandwich the customer's drawn signature, which prints centred
                // when stored.
                line = "\n" + getString(R.string.pad_foot_huleen_awsan);
                my_print.text(line);
                // A signature string of 20 characters or fewer is skipped. One that does not
                // decode to a bitmap is skipped as well.
                if (act.get_usersign() != null) {

                    // The image is added to the same buffer as the text, so it is sent with the
                    // final flush rather than on its own.
                    if (act.get_usersign().length() > 20) {
                        Bitmap signBitmap = StaticLib.getBitmapbySource(act.get_usersign());
                        if (signBitmap != null) {
                            my_print.set_align("CENTER");
                            my_print.image(signBitmap, signBitmap.getWidth(), signBitmap.getHeight());
                            my_print.set_align("LEFT");
                            my_print.set_charType("NORMAL");
                        }
                    }

                }

                // The footer text from settings is printed only when set, after a blank line.
                line = "\n" + getString(R.string.pad_foot_huleelgen_ogson);
                my_print.text(line);
                if (pad_foot.length() > 0) {
                    my_print.text("");
                    my_print.text(pad_foot);
                }
                my_print.text("");
                // Tear-off marker followed by blank lines that feed the paper past the cutter.
                my_print.text("   -- x--x--x--x --");
                my_print.text("");
                my_print.text("");
                my_print.text("");
                my_print.text("");
                my_print.cut();

                // A single flush sends everything since the logo block and then empties the shared
                // buffer.
                StaticLib.sendData(my_print.prepare());
                my_print.clearData();
            }

        // padaanStr is not printed; it only records the bill text in the log.
        Log.d("hhh",padaanStr);

    }

    /**
     * Reads the tag stored by onNewIntent. onPreExecute tries a MIFARE Classic connection,
     * doInBackground turns the tag id into hex, and onPostExecute shows the card dialog and
     * broadcasts the id to the receiver set up by openCard_Init.
     */
    private class TagInfo extends AsyncTask<Void, Void, String> {

        /**
         * Evaluated when the task object is created in onNewIntent, so it captures the tag stored
         * just before. MifareClassic.get returns null for other tag types; then no connection is
         * made, and the id is still read.
         */
        MifareClassic mMfc = MifareClassic.get(tag);
        Boolean connected;

        @Override
        protected void onPreExecute() {
            // A failed connect is only logged, and the id is read from the Tag object, which needs
            // no connection.
            try {
                Log.e("RFID reader", "onPreExecute: creating connection");
                if (mMfc != null) {
                    mMfc.connect();
                    connected = true;
                    Log.e("RFID reader", "onPreExecute: connection successful");
                } else {
                    Log.e("RFID reader", "onPreExecute: connection discard");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder tagInfo = new StringBuilder();

            // Each byte becomes lowercase hex without zero padding. Example: bytes 0x04 and 0xA1
            // give "4a1", so ids with small bytes come out shorter.
            byte[] tagId = tag.getId();
            for (byte aTagId : tagId) {
                tagInfo.append(Integer.toHexString(aTagId & 0xFF));
            }

            return tagInfo.toString().trim();
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("RFID reader", s);
            // Shows the card dialog and broadcasts the id. The receiver fills the dialog field and
            // starts the server check, so the dialog displays the number.
            alertDialog.show();
            // Plain broadcast on the app's own action name. The receiver accepts it because
            // openCard_Init registered for this action.
            Intent i = new Intent("mn.btgt.manager.MAIN");
            i.putExtra("cardId", s);
            myContext.sendBroadcast(i);
        }
    }

    /**
     * Adapter over the header and child lists built by populateListSpinner. Row buttons change
     * amounts in place, store them through addOrUpdateProductAmount and refresh totals. set_child
     * keeps group_color and items in step.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> header; // header titles
        // Child data keyed by header title
        private HashMap<String, List<ProductAmount>> child;

        // product id -> weight per unit
        HashMap<Integer, Integer> wlist = new HashMap<>();

        /**
         * The lists are kept by reference, not copied, so they are the same objects
         * populateListSpinner filled.
         */
        public ExpandableListAdapter(Activity context, List<String> header,
                                     HashMap<String, List<ProductAmount>> child) {
            this.context = context;
            this.header = header;
            this.child = child;
            // Fixed weights for three product ids used by checkWeight. Products not listed here
            // add nothing to the weight total.
            wlist.put(119695, 25);
            wlist.put(126302, 1);
            wlist.put(127409, 100);
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            return this.child.get(this.header.get(groupPosition)).get(childPosititon);
        }

        /**
         * Ids are positions, matching hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // The row object is the one held in child. The listeners below change it in place and
            // call set_child with it.
            final ProductAmount rowItem = (ProductAmount) getChild(groupPosition, childPosition);
            Log.e("row init", "row init : " + rowItem.get_name() + " info " + rowItem.get_info());
            // Row views are reused. Every listener and every visibility is set again below, so no
            // state from a previous row leaks through.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_product, null);
            }

            // Rows whose info is exactly max6 show eight quantity buttons instead of the normal
            // amount box.
            boolean mode_max6 = rowItem.get_info().equals("max6");
            TextView product_name = (TextView) convertView.findViewById(R.id.car_name);
            TextView product_price = (TextView) convertView.findViewById(R.id.product_row_item_price);
            TextView product_code = (TextView) convertView.findViewById(R.id.product_row_item_key);
            TextView product_barcode = (TextView) convertView.findViewById(R.id.product_row_item_barcode);
            TextView product_amount = (TextView) convertView.findViewById(R.id.product_row_item_amount);
            TextView product_total = (TextView) convertView.findViewById(R.id.product_row_item_total);
            TextView product_discount = (TextView) convertView.findViewById(R.id.product_row_item_discount);
            TextView product_bal = (TextView) convertView.findViewById(R.id.product_row_item_bal);
            ImageView Product_img = (ImageView) convertView.findViewById(R.id.photo_row_items);
            LinearLayout max6 = (LinearLayout) convertView.findViewById(R.id.max6_btns);
            LinearLayout norml = (LinearLayout) convertView.findViewById(R.id.normal_qty_box);
            Button qty_amount0 = (Button) convertView.findViewById(R.id.buttonQty0);
            Button qty_amount1 = (Button) convertView.findViewById(R.id.buttonQty1);
            Button qty_amount2 = (Button) convertView.findViewById(R.id.buttonQty2);
            Button qty_amount3 = (Button) convertView.findViewById(R.id.buttonQty3);
            Button qty_amount4 = (Button) convertView.findViewById(R.id.buttonQty4);
            Button qty_amount5 = (Button) convertView.findViewById(R.id.buttonQty5);
            Button qty_amount6 = (Button) convertView.findViewById(R.id.buttonQty6);
            Button qty_amount7 = (Button) convertView.findViewById(R.id.buttonQty7);

            Button inc_amount = (Button) convertView.findViewById(R.id.buttonInc);
            Button dec_amount = (Button) convertView.findViewById(R.id.buttonDec);

            product_name.setText(rowItem.get_name());
            product_barcode.setText(rowItem.get_barcode());
            product_code.setText(rowItem.get_key());
            product_bal.setText(rowItem.get_balance() + "");
            product_price.setText(StaticLib.formatNumber(rowItem.get_price()));

            String photoFile = rowItem.get_photo();

            // Photos appear only with the show_photos setting. The folder is the account id
            // left-padded to six digits, such as 000372.
            if (show_photos && photoFile != null && photoFile.length() > 0) {
                Product_img.setVisibility(View.VISIBLE);
                // photos are stored under the zero-padded company id
                String folder = String.format("%6s", current_AspId + "").replace(' ', '0') + "/300x300/";

                String url = "https://upload1.photostore.example/upload/" + folder + photoFile;
                Log.d("info photo", url);
                imgLoad.showImage(url, Product_img, 300);
            } else {
                Product_img.setVisibility(View.GONE);
            }

            // With a bonus, the amount and total show the bonus beside them, and the box and max6
            // handling below is skipped.
            if (rowItem.get_bonus() > 0) {
                product_amount.setText(StaticLib.formatNumber(rowItem.get_amount()) + " + " + StaticLib.formatNumber(rowItem.get_bonus()));
                product_total.setText(StaticLib.formatNumber(rowItem.get_total()) + " + " + StaticLib.formatNumber(rowItem.get_bonus() * rowItem.get_price()));
            } else {
                // The in-box count comes from inbox; populateListSpinner adds every listed product
                // before the adapter is created.
                int box = inbox.get(rowItem.get_product_id());
                // In max6 mode the amount is chosen by tapping one of the buttons 0 to 7.
                if (mode_max6) {
                    max6.setVisibility(View.VISIBLE);
                    norml.setVisibility(View.GONE);

                    // The button matching the current amount is red and the others black. Amounts
                    // outside 0 to 7, or fractional ones, leave every button black.
                    if (rowItem.get_amount() == 0) {
                        qty_amount0.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount0.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (rowItem.get_amount() == 1) {
                        qty_amount1.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount1.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (rowItem.get_amount() == 2) {
                        qty_amount2.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount2.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (rowItem.get_amount() == 3) {
                        qty_amount3.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount3.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (rowItem.get_amount() == 4) {
                        qty_amount4.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount4.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (rowItem.get_amount() == 5) {
                        qty_amount5.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount5.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (rowItem.get_amount() == 6) {
                        qty_amount6.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount6.setTextColor(getResources().getColor(R.color.Black));
                    }
                    if (rowItem.get_amount() == 7) {
                        qty_amount7.setTextColor(getResources().getColor(R.color.Red));
                    } else {
                        qty_amount7.setTextColor(getResources().getColor(R.color.Black));
                    }
                } else {
                    max6.setVisibility(View.GONE);
                    norml.setVisibility(View.VISIBLE);
                    // With sell_by_box, the amount shows as boxes : units. Example: 24 at 12 per
                    // box shows 2 : 24.
                    if (sell_by_box) {
                        product_amount.setText(StaticLib.formatNumber(rowItem.get_amount() / box) + " : " + StaticLib.formatNumber(rowItem.get_amount()));
                    } else {
                        product_amount.setText(StaticLib.formatNumber(rowItem.get_amount()));
                    }
                }
                product_total.setText(StaticLib.formatNumber(rowItem.get_total()));
            }
            // Names of rows with any amount turn dark green, marking ordered products.
            if (rowItem.get_amount() != 0) {
                product_name.setTextColor(getResources().getColor(R.color.DarkGreen));
            } else {
                product_name.setTextColor(getResources().getColor(R.color.Black));
            }
            // The row's own discount is shown as a negative percent; zero hides the label.
            if (rowItem.get_discount() != 0) {
                product_discount.setText("-" + StaticLib.numberPercent(rowItem.get_discount()) + "%");
                product_discount.setVisibility(View.VISIBLE);
            } else {
                product_discount.setVisibility(View.GONE);
            }
            // Each quantity button refreshes today's sold quantity and runs the account 372 card
            // weight check and the overselling check. Only then does it set the amount to its own
            // value, store the row and refresh the totals.
            qty_amount0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Today's quantity is loaded under action sell whatever this activity's action
                    // is, so sold stock also limits other actions.
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));


                    double d = 0;
                    double getamount = rowItem.get_amount();

                    // checkWeight25 with 0.0 always passes, so setting 0 is never blocked by the
                    // weight check.
                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(0.0)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    // The new value replaces the amount, so it is added to today's quantity rather
                    // than to the current amount.
                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    // Stored at once; tapping 0 stores an amount of 0 instead of removing the row.
                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Same flow as button 0, with amount 1.
            qty_amount1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));


                    // Example: with balance 10 and today 10, setting 1 gives 11 > 10 and is
                    // refused.
                    double d = 1;
                    double getamount = rowItem.get_amount();

                    // For account 372 with a card, amount 1 needs a card balance of at least 25.
                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Same flow with amount 2, which needs a card balance of at least 50 under the weight
            // check.
            qty_amount2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));


                    double d = 2;
                    double getamount = rowItem.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(2.0)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }
                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Same flow with amount 3, which needs a card balance of at least 75.
            qty_amount3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));


                    double d = 3;
                    double getamount = rowItem.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {


                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Same flow with amount 4, which needs a card balance of at least 100.
            qty_amount4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));

                    double getamount = rowItem.get_amount();

                    double d = 4;

                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Same flow with amount 5, which needs a card balance of at least 125.
            qty_amount5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));


                    double d = 5;
                    double getamount = rowItem.get_amount();
                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Same flow with amount 6, which needs a card balance of at least 150.
            qty_amount6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));


                    double d = 6;
                    double getamount = rowItem.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Same flow with amount 7, which needs a card balance of at least 175.
            qty_amount7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));


                    double d = 7;
                    double getamount = rowItem.get_amount();


                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight25(d)) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }


                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }


                    rowItem.set_amount(d);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();
                }
            });
            // Adds one step to the amount. The step is 1, or the in-box count with sell_by_box, so
            // 24 at 12 per box becomes 36. The card weight and overselling checks run before the
            // change.
            inc_amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Double> todayMap = db.getProductsTodayQTY(rowItem.get_product_id(), "sell", rowItem.get_shop_id());
                    rowItem.set_balance_today(todayMap.get("amount"));
                    double d = rowItem.get_amount();
                    double step = 1;
                    // inbox holds an Integer, widened here to the double step.
                    if (sell_by_box) {
                        step = inbox.get(rowItem.get_product_id());
                    }
                    // checkWeight uses the amounts before the increase, so the step that crosses
                    // the limit is still allowed.
                    if (current_AspId.equals("372") && current_cardTag.length() > 4) {
                        if (!checkWeight()) {
                            toast("Анхаар : Хэрэглэгчийн түлш авах хэмжээ хэтэрсэн байна.");
                            return;
                        }
                    }
                    // The new total, current amount plus step, is checked against the balance
                    // together with today's quantity.
                    if (disable_owersale) {
                        Double bal = rowItem.get_balance();
                        Double tmp = rowItem.get_balance_today() + d + step;
                        if (bal < tmp) {
                            toast(R.string.product_balance_error);
                            return;
                        }
                    }
                    // A product with nothing ordered starts its first increase from 0.
                    rowItem.set_amount(d + step);
                    exAdapter.set_child(groupPosition, childPosition, rowItem);
                    db.addOrUpdateProductAmount(updated_flds, rowItem);
                    updateSaveButton();
                    changeTotalPrice();
                    exAdapter.notifyDataSetChanged();

                }
            });
            // Subtracts one step. A result of zero or below removes the stored row instead of
            // saving 0. Example: 12 with step 12 is removed, and 13 becomes 1. Decreasing skips
            // the weight and overselling checks.
            dec_amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double d = rowItem.get_amount();
                    double step = 1;
                    if (sell_by_box) {
                        step = inbox.get(rowItem.get_product_id());
                    }

                    // Only positive results are stored, so amounts never go negative through this
                    // button.
                    if (d - step > 0) {
                        rowItem.set_amount(d - step);
                        exAdapter.set_child(groupPosition, childPosition, rowItem);
                        db.addOrUpdateProductAmount(updated_flds, rowItem);
                        updateSaveButton();
                        changeTotalPrice();
                    } else {
                        rowItem.set_amount(0);
                        exAdapter.set_child(groupPosition, childPosition, rowItem);
                        db.removeProductAmount(myAct.get_shop_id(), rowItem.get_product_id(), myAct.get_action());
                        updateSaveButton();
                        changeTotalPrice();
                    }
                    exAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Both counts read the lists passed to the constructor, so they match the lists
         * populateListSpinner just built.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return this.child.get(this.header.get(groupPosition)).size();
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
            return groupPosition;
        }

        /**
         * Header rows show the title with its count and turn green when the group has any product
         * with an amount or bonus.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_header, null);
            }


            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.item_header);
            // Every visible group has a group_color entry, because populateListSpinner creates one
            // whenever it adds a row to that group.
            if (group_color.containsKey(groupPosition) && group_color.get(groupPosition).size() > 0) {
                lblListHeader.setTextColor(getResources().getColor(R.color.DarkGreen));
            } else {
                lblListHeader.setTextColor(getResources().getColor(R.color.DarkBlue));
            }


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

        /**
         * Updates the group's green marker for the edited row, then copies the row into the
         * Product at its list index within its category, so a later filter rebuild shows the new
         * values.
         */
        public void set_child(int groupPosition, int childPosition, ProductAmount p) {

            ProductAmount child = (ProductAmount) getChild(groupPosition, childPosition);

            // Adding checks for an existing id first, so a product id appears at most once per
            // group.
            if (p.get_bonus() > 0 || p.get_amount() > 0) {
                if (!group_color.get(groupPosition).contains(p.get_product_id())) {
                    group_color.get(groupPosition).add(p.get_product_id());
                }
            } else {
                int index = group_color.get(groupPosition).indexOf(p.get_product_id());
                if (index > -1) {
                    group_color.get(groupPosition).remove(index);
                }
            }
            Log.d("set child", "p :" + p.get_name());
            // Skipped when the category is not loaded. The list index comes from
            // populateListSpinner's unfiltered counter.
            if (items.containsKey(p.get_cat_id())) {
                Log.d("set child", p.get_list_index() + " - name :" + p.get_name() + " amount:" + p.get_amount());
                items.get(p.get_cat_id()).get(p.get_list_index()).clone(p);
            }

        }

        /**
         * Each unit counts 25 against the card balance. Example: balance 100 allows amount 4 (100)
         * but not 5 (125), and amount 0 always passes.
         */
        private boolean checkWeight25(double amount){
            if(amount == 0.0)
                return true;

            int w = 25;
            return my_balance >= w * amount;
        }

        /**
         * Sums amount × weight for visible rows whose product is in wlist and requires the card
         * balance to be strictly greater. Example: 2 units at 25 plus 50 units at 1 make 100, so a
         * balance of 100 fails. Rows hidden by the filter are not counted.
         */
        private boolean checkWeight(){
            int w = 0;
            for (String hd: header){
                for (ProductAmount pa: child.get(hd)){
                    if(pa.get_amount() > 0) {
                        if (wlist.containsKey(pa.get_product_id())) {
                            w += pa.get_amount() * wlist.get(pa.get_product_id());
                        }
                    }
                }
            }
            return my_balance > w;
        }
    }
}
