package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.ProductLocation;
import mn.btgt.manager.database.ProductSet;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

/**
 * Screen for building one sale, order, return or similar activity for one shop. The "my_action"
 * intent extra picks the mode, which decides the title, the visible panels and whether payment
 * type and balance checks apply.
 */
public class SellActivity extends Activity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Static, so every instance shares one printer; each onCreate replaces it with one built from
	 * the current printer settings.
	 */
	static EscPosPrinter my_print;
	private String current_AspId;

	Button btn_save;
	private EditText txt_findProduct;

	Context myContext;
	ManagerDB db;
	ExpandableListView ex_list;
	private MyActivity myAct;
	private imageLoad2 imgLoad;
	private HashMap<String, Boolean> updated_flds;

	private String myIMEI;
	private String myDevId;
	private String myPass;

	private int prev_score = 0;
	private int lock_price;
	private int lock_price_select;
	private int lock_discount;
	private int lock_discount_shop;

	private String pad_head;
	private String pad_title;
	private String pad_foot;
	private String pad_company;
	private String pad_username;
	private String company_rd;
	private Integer printer_char_width;

	private TextView edit_deliverdate;

	private ArrayAdapter<String> adapterPrice;
	private Spinner pcat_spinner;
	boolean show_payment_type;
	private boolean hide_name2;

	private boolean save_sendOrder;
	private boolean show_Main_price;

	private PopupWindow mpopup;
	private NfcAdapter nfcAdapter;
	private boolean disable_owersale;

	private boolean sell_by_box;
	private Double myCreditLoan;
	private String aspUrl;
	private int chars_size;
	private boolean show_dis;
	private boolean show_dis2;
	private long productCount;
	private boolean printOnline;
	private List<ProductLocation> prodLoc;
	private boolean show_photos;
	private boolean showBox;
	private boolean hideBarcode;

	private NfcManager mManager;
	View popUpView;
	private HashMap<Integer, Double> MainPriceList;

	int price_cat;
	int product_setID;
	private TextView titlbar;
	private TextView vShopName;
	private TextView vShopBalance;
	SharedPreferences sharedPrefs;
	private TextWatcher filterTextWatcher;
	private Shop currentShop;

	/**
	 * Setup order matters: the database must be opened with the asp id before any setting is read,
	 * and myAct must be loaded before the mode switch and the spinner defaults use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		this.sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
		current_AspId = sharedPrefs.getString("asp_id", "0");

		this.db = new ManagerDB(this, current_AspId);
		int shop_price_id = 0;
		int shop_id = 0;
		Intent i = getIntent();
		// Per-account base path built from the asp id, e.g. asp id 5 makes the path end in "a5p/".
		aspUrl = "https://btgt1prod1.s3.amazonaws.com/"
				+ "a" + current_AspId + "p" + "/";
		String shop_price = i.getStringExtra("price_id");
		// A non-empty price_id or shop_id extra must be an integer string, or Integer.valueOf
		// throws and the screen fails to open.
		if ((shop_price != null) && (!shop_price.isEmpty())) {
			shop_price_id = Integer.valueOf(shop_price);
		}
		String shop_idi = i.getStringExtra("shop_id");
		if ((shop_idi != null) && (!shop_idi.isEmpty())) {
			shop_id = Integer.valueOf(shop_idi);
			this.currentShop = this.db.getShopById(shop_id);
		}
		String shop_name = i.getStringExtra("shop_name");
		String action = i.getStringExtra("my_action");
		// With no shop_id extra, shop_id stays 0 and the activity is looked up for shop 0.
		this.myAct = db.getMyActivity(shop_id, action);
		this.updated_flds = db.getShopUpdated(shop_id);

		Long nowT = System.currentTimeMillis();
		Long lastUpdate = this.sharedPrefs.getLong("last_prod_time", 0L);
		Long prodTimeout = this.sharedPrefs.getLong("product_timeout", 0L);

		this.save_sendOrder = this.sharedPrefs.getBoolean(StaticLib.PREF_SAVE_SEND, false);
		this.show_Main_price = this.sharedPrefs.getBoolean("show_mainprice", false);
		this.hide_name2 = this.sharedPrefs.getBoolean(StaticLib.PREF_HIDE_NAME2, false);

		this.MainPriceList = this.db.getAllProductPrice();

		// Product data older than the configured timeout (in seconds) must be refreshed first
		if (prodTimeout > 1L) {
			// The timeout is in seconds and a timeout of 0 or 1 turns the check off. E.g. a
			// timeout of 3600 with the last product update 7200000 ms ago gives x = 7200 > 3600,
			// so the screen closes.
			Long x = Long.valueOf((nowT - lastUpdate) / 1000L);
			if (prodTimeout < x) {
				// finish() only schedules the close, so the rest of onCreate still runs after
				// this.
				finish();
				Toast.makeText(this.myContext, getString(R.string.please_update_product), Toast.LENGTH_SHORT).show();
			}
		}
		this.sell_by_box = this.db.getSetting("sell_box").equals("1");
		this.printOnline = this.db.getSetting("print_online").equals("1");
		this.show_dis = this.db.getSetting("show_discount").equals("1");
		this.show_dis2 = this.db.getSetting("show_discount2").equals("1");
		this.chars_size = this.sharedPrefs.getInt("printer_chars",0);

		Double lastRefund = Double.valueOf(0.0);
		if (shop_id > 0) {
			String shop_score = i.getStringExtra("prev_score");
			String shop_Loan = i.getStringExtra("myCreditLoan");
			String temp_str = i.getStringExtra("temprature");
			String discount_str = i.getStringExtra("discount");

			try {
				// A missing or non-numeric score leaves prev_score at 0, and a bad loan value
				// leaves myCreditLoan null.
				this.prev_score = (int) (Integer.valueOf(shop_score).intValue()) ;
			} catch (Exception e) {
			}
			try {
				this.myCreditLoan = Double.valueOf(shop_Loan);
			} catch (Exception e) {
			}
			if ((temp_str != null) && (temp_str.length() > 0)) {
				this.myAct.set_comment("Temp: " + temp_str);
			}
			// The shop discount is applied only to a new activity (order id 0) that has no
			// after-discount set yet, so a saved discount is never overwritten.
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
		this.mManager = (NfcManager) getSystemService("nfc");
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// A modification time under 1000000 ms is treated as unset; it is stamped with now and the
		// type is reset to 0.
		if (this.myAct.get_moddate() < 1000000L) {
			this.myAct.set_moddate(System.currentTimeMillis());
			this.myAct.set_type(0);
		}

		// This local shadows the field. When the lookup returns null, the phone is set to empty.
		Shop currentShop = this.db.getShopById(shop_id);
		this.myAct.set_shop_name(shop_name);
		this.myAct.set_action(action);
		if (currentShop != null) {
			this.myAct.set_phone(currentShop.get_phone());
		} else {
			this.myAct.set_phone("");
		}
		boolean show_local = false;
		// Weight sum for the checkbox row. It starts at 1 and grows by one per panel shown, e.g.
		// "mysal" with the local checkbox gives 1 + 1 + 1 + 1 = 4, and "sell" without it gives 2.
		int hw = 1;
		if ((this.db.getSetting("show_local_order").equals("1"))
				&& ((this.myAct.get_action().equals("mysal"))
				|| (this.myAct.get_action().equals("sell")) || (this.myAct
				.get_action().equals("order")))) {
			show_local = true;
		}


		if (!this.db.getSetting("show_print").equals("1")) {
			ImageButton btn_print = (ImageButton) findViewById(R.id.btn_print_sell);
			btn_print.setVisibility(View.GONE);
		}

		if (db.getSetting("print_box").equals("1")) {
			showBox = true;
			lbox.setVisibility(View.VISIBLE);
		} else {
			lbox.setVisibility(View.GONE);
		}

		if (db.getSetting("hidebarcode").equals("1")) hideBarcode = true;

		switch (this.myAct.get_action()) {
			case "mysal":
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
				Button btnCance = (Button) findViewById(R.id.btn_CancelOrder);
				Log.d("extrax ", i.getStringExtra("discount").toString());


				// Cancel is offered only for orders with an id above 1000.
				if (myAct.get_order_id() > 1000)
					btnCance.setVisibility(View.VISIBLE);
				else
					btnCance.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_sell_padaan);
				this.titlbar.setText(R.string.title_activity_sell);
				// A null rd is turned into "" first so the equals check below cannot throw. An
				// empty rd is then filled from the shop.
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
			case "myord":
				this.show_payment_type = true;
				hlocal.setVisibility(View.GONE);
				hreg.setVisibility(View.GONE);
				btn_rd.setVisibility(View.GONE);
				this.pad_title = getString(R.string.title_activity_myorder);
				LinearLayout myord_deldate = (LinearLayout) findViewById(R.id.act_delivery_date);
				myord_deldate.setVisibility(View.VISIBLE);
				// A delivery date under 10 counts as unset and defaults to now.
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
		layout_checkbox_line.setWeightSum(hw);
		this.myIMEI = this.sharedPrefs.getString("device_imei", "");
		this.myDevId = this.db.getSetting("device_android_id");
		this.myPass = this.sharedPrefs.getString("password", "");
		this.lock_price = this.sharedPrefs.getInt("lockprice", 0);
		this.lock_price_select = this.sharedPrefs.getInt("lockselectp", 0);
		this.lock_discount = this.sharedPrefs.getInt("lockdiscount", 0);
		this.lock_discount_shop = this.sharedPrefs.getInt("lockdisshop", 0);
		String font = this.db.getSetting("printer_font");
		// The printer_codepage, print_logo, print_chars and default_price settings must hold
		// integer strings; otherwise Integer.valueOf throws here or below.
		int codePage = Integer.valueOf(this.db.getSetting("printer_codepage")).intValue();
		int show_Logo = Integer.valueOf(this.db.getSetting("print_logo")).intValue();
		StaticLib.printer_ip = this.sharedPrefs.getString("printer_address", "192.1.1.111");
		StaticLib.printer_port = this.sharedPrefs.getInt("printer_port", 9100);
		my_print = new EscPosPrinter(font, codePage, show_Logo);
		String userlogo = this.db.getSetting("company_logo");
		// An empty company logo setting falls back to the bundled default image name.
		if (userlogo.equals("")) {
			userlogo = "manager_icon.png";
		}
		updateLogo(userlogo);
		this.pad_head = this.db.getSetting("head");
		this.pad_foot = this.db.getSetting("foot");
		this.pad_company = this.db.getSetting("company");
		this.pad_username = this.db.getSetting("username");
		this.company_rd = this.db.getSetting("company_rd");
		this.printer_char_width = Integer.valueOf(this.db.getSetting("print_chars"));

		if (this.db.getSetting("show_photos").equals("1")) {
			this.show_photos = true;
		}

		final String[] pcat = this.db.getPriceCat();
		// Slot 0 of each list is replaced by a prompt label, so position 0 means "no price
		// category" or "no product set" in the listeners below.
		pcat[0] = getString(R.string.main_price_lbl);
		final String[] pset = this.db.getProductSetList();
		pset[0] = getString(R.string.choose_product_set);

		String default_price = this.db.getSetting("default_price");
		// True when either list holds only its prompt label.
		boolean hide_price_layer = pcat.length <= 1 || pset.length <= 1;


		// Account 372 shows the shop address instead of the price layer on "mysal"
		if (hide_price_layer && current_AspId.equals("372") && myAct.get_action().equals("mysal")) {
			Log.d("sellAct ", "hide all : hide_price_layer " + hide_price_layer + " asp:" + current_AspId);
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_checkbox_line);
			linearLayout.setVisibility(View.GONE);
			LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.shop_address_layer);
			linearLayout3.setVisibility(View.VISIBLE);
		} else {
			Log.d("sellAct ", "show all : hide_price_layer " + hide_price_layer + " asp:" + current_AspId);
			LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.shop_address_layer);
			linearLayout2.setVisibility(View.GONE);
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_checkbox_line);
			linearLayout.setVisibility(View.VISIBLE);
		}

		if ((this.myAct.get_local() == 1)) {
			check_local.setChecked(true);
		} else {
			check_local.setChecked(false);
		}

		// Price category precedence: the activity's saved price first, then the shop's price
		// (which also locks the spinner), then the default_price setting.
		if (this.myAct.get_product_price_id() > 0) {
			this.price_cat = this.myAct.get_product_price_id();
		} else if (shop_price_id > 0) {
			this.price_cat = shop_price_id;
			pcat_spinner.setEnabled(false);
			Log.d("sellAct Cat ID", " price ID " + shop_price_id);
		} else {
			this.price_cat = Integer.valueOf(default_price);
		}
		// The lockselectp preference locks the price spinner no matter which source set the price.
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
		this.adapterPrice = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, pcat);
		this.adapterPrice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pcat_spinner.setAdapter(this.adapterPrice);
		ArrayAdapter<String> adapterSet = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, pset);
		adapterSet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pset_spinner.setAdapter(adapterSet);
		this.txt_findProduct = ((EditText) findViewById(R.id.txt_find_product));
		this.productCount = this.db.getRowCount("products");

		// Text search and the camera button are enabled only when there are more than 10 products.
		if (productCount > 10) {
			this.txt_findProduct.setEnabled(true);
			findViewById(R.id.btn_cameraOrder).setEnabled(true);
			this.txt_findProduct.addTextChangedListener(this.filterTextWatcher);
		} else {
			this.txt_findProduct.setEnabled(false);
			findViewById(R.id.btn_cameraOrder).setEnabled(false);
		}

		if (this.price_cat > 0) {
			String pcatname = this.db.getPriceTypeNamebyID(this.price_cat);
			int INDEX_OF_CATEGORY = this.adapterPrice.getPosition(pcatname);
			// The check is > 0 because position 0 is the prompt label and -1 means the name was
			// not found; neither should be selected.
			if (INDEX_OF_CATEGORY > 0) {
				pcat_spinner.setSelection(INDEX_OF_CATEGORY);
			}
		}
		if (this.product_setID > 0) {
			ProductSet selectedPset = this.db.getProductSetByID(this.product_setID);
			int INDEX_OF_SET = adapterSet.getPosition(selectedPset.get_name());
			if (INDEX_OF_SET > 0) {
				pset_spinner.setSelection(INDEX_OF_SET);
			}
		}
		pcat_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				if (position > 0) {
					// Every change of price category rebuilds the product list.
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
		pset_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				if (position > 0) {
					final ProductSet selectedPset = SellActivity.this.db.getProductSetByName(pset[position]);
					SellActivity.this.popUpView = SellActivity.this.getLayoutInflater().inflate(R.layout.popup_productset, null);
					// The fourth argument makes the popup focusable so the quantity field can take
					// input. It opens 150 px below the top of the title bar's window.
					SellActivity.this.mpopup = new PopupWindow(
							SellActivity.this.popUpView,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							true);
					SellActivity.this.mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
					SellActivity.this.mpopup.showAtLocation(SellActivity.this.findViewById(
							R.id.places_title_bar),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
					TextView popup_title = (TextView) SellActivity.this.popUpView.findViewById(R.id.popup_title_setname);
					popup_title.setText(selectedPset.get_name() + " " + StaticLib.formatNumber(selectedPset.get_total()));
					((EditText) SellActivity.this.popUpView.findViewById(R.id.productSet_Count)).setText("1");
					ImageButton btnOk = (ImageButton) SellActivity.this.popUpView.findViewById(R.id.btnOk);
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int qtyx = 0;
							EditText set_qty = (EditText) SellActivity.this.popUpView.findViewById(R.id.productSet_Count);
							try {
								// Only a positive quantity applies the set. Zero, negative, empty
								// or non-numeric input clears it instead.
								if (Integer.parseInt(set_qty.getText().toString()) > 0) {
									qtyx = Integer.parseInt(set_qty.getText().toString());
								}
							} catch (NumberFormatException e) {
								// empty or non-numeric quantity counts as none
								qtyx = 0;
							}
							if (qtyx > 0) {
								if (SellActivity.this.product_setID != selectedPset.get_id()) {
									SellActivity.this.product_setID = selectedPset.get_id();
								}
								SellActivity.this.populateListSpinnerProductSet(selectedPset, qtyx);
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
					// Close only dismisses the popup and leaves the current list as it is, while
					// Cancel also clears the applied set.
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

		// Row clicks are wired for every mode except "mysal" on account 372.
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
		ImageButton btn_actFilter = (ImageButton) findViewById(R.id.btn_filterActive);
		btn_actFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the two quantity filters. Any other text in the field switches
				// to "qty > 0".
				if (SellActivity.this.txt_findProduct.getText().toString().equals("qty > 0")) {
					SellActivity.this.txt_findProduct.setText("qty == 0");
				} else {
					SellActivity.this.txt_findProduct.setText("qty > 0");
				}
			}
		});
		if (this.myAct.get_action().equals("mysal")) {
			// NFC card reading defaults to on (1) and runs only in "mysal" mode.
			int set1 = this.sharedPrefs.getInt("open_nfc_card",1);
			if (set1 == 1) {
				openCard_Init();
				wrapPendingIntent();
			}
		}
		this.prodLoc = this.db.getProdLocList();
		// The location chooser opens at start when any locations exist, and tapping the title
		// reopens it.
		if (prodLoc.size() > 0) {
			showLocationDialog();
		}

		this.titlbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prodLoc.size() > 0) {
					showLocationDialog();
				}
			}
		});
	}


}
