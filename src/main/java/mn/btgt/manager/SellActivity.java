package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.ProductLocation;
import mn.btgt.manager.database.Productcat;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.imageLoad2;

@SuppressWarnings("deprecation")
public class SellActivity extends Activity implements AdapterView.OnItemSelectedListener {

	private int lock_price_select,lock_price,lock_discount,lock_discount_shop;
	private boolean openCamera;
	private boolean show_Main_price;
	int product_setID;
	/**
	 * The boxed numbers and flags start at 0.0 or false, so unboxing them before any later
	 * assignment does not throw.
	 */
	private Double your_score = 0.0;
	private Boolean save_print = false,save_send = false;
	private  int prev_score;
	int price_cat;
	private boolean show_photos;
	private Spinner pcat_spinner;
	private boolean sell_by_box;
	private TextView vShopBalance;
	private boolean showBox;
	private  boolean printOnline;
	private boolean singleLine;
	private boolean disable_owersale;
	private TextView edit_deliverdate;
	private String zeelCode = "";
	private Double zeelAmt = 0.0;
	private AlertDialog alertDialog;
	private ArrayAdapter<String> adapterPrice;
	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper;
	 * TaskFilter and dismisAlert therefore run on the UI thread and may touch views.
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
	private int my_balance ;
	private Double myCreditLoan = 0.0;
	private String aspUrl = "";
	private String current_AspId;
	private Integer printer_char_width ;
	private String company_rd;
	private int chars_size;
	private int selectedProductId;
	private boolean hide_name2;
	private boolean hideBarcode;
	private imageLoad2 imgLoad;
	private boolean show_dis,show_dis2;
	Context myContext;
	private MyActivity myAct;
	private long productCount;
	private boolean save_sendOrder;
	ManagerDB db;
	SharedPreferences sharedPrefs;
	View popUpView;
	ExpandableListView ex_list;
	Runnable dismisAlert=new Runnable() {			
		@Override
		public void run() {
			// alertDialog must be assigned before this runnable is posted, or run() throws a
			// NullPointerException.
			alertDialog.dismiss();
		}
	};
	// filters the product list by the search field text
	Runnable TaskFilter = new Runnable() {
		
		@Override
		public void run() {
			String my_nm = txt_findProduct.getText().toString();
			// Line breaks typed or pasted into the search field are dropped before filtering, so
			// "ab\n" filters the same as "ab".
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
		public void afterTextChanged(Editable arg0) {
			// Cancels the pending filter run before scheduling a new one, so fast typing triggers
			// only one list rebuild instead of one per keystroke.
			handler.removeCallbacks(TaskFilter);
			handler.postDelayed(TaskFilter, 500);
		}
	};
	private EditText txt_findProduct;
	Button btn_save;
	private Tag tag;
	boolean is_data_changed=false;
	private IntentFilter[] mFilters;
	private NfcManager mManager ;
	private NfcAdapter nfcAdapter;
	private PendingIntent mPendingIntent;
	private IntentFilter mNdef;
	/**
	 * Only NfcA is listed, so any NFC dispatch that uses this tech list matches only tags that
	 * expose NfcA.
	 */
	private final String[][] mTechLists = new String[][] { new String[] { NfcA.class.getName() } };
	HashMap<Integer, Integer> items_cat = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> items_index = new HashMap<Integer, Integer>();// items index added card
	HashMap<Integer, ArrayList<Integer>> group_color=new HashMap<Integer, ArrayList<Integer>>();  // groups colors
	List<String> header = new ArrayList<String>();
	HashMap<String, List<ProductAmount>> child = new HashMap<String, List<ProductAmount>>();
	HashMap<Integer, List<Product>> items = new HashMap<Integer, List<Product>>();// products array
	private HashMap<Integer, Double> MainPriceList;
	HashMap<Integer,Integer> inbox=new HashMap<Integer,Integer>();
	ExpandableListAdapter exAdapter;
	private String current_cardTag = "";
	List<Productcat> prcat;
	private HashMap<String, Boolean> updated_flds;
	private List<ProductLocation> prodLoc;
	private Shop currentShop = null;
	private PopupWindow mpopup;
	private ProgressDialog pDialog;
	private static final String TAG = "RFID reader";
	private BroadcastReceiver mReceiver;
	/**
	 * Static, so one printer instance is shared by every SellActivity instance and outlives a
	 * single activity.
	 */
	static EscPosPrinter my_print;
}
