/*
 * Keeps the app's local SQLite data in one file: shops, products with their categories and prices,
 * per-shop product amounts and activities, comments, photos, cards, settings, messages and report
 * logs. Every table except company carries the company id held in aspId. Writers turn model
 * objects into ContentValues, and the bulk ones wrap their loops in BEGIN/END TRANSACTION; readers
 * build SQL strings, usually filtered by that company id, and map cursor columns by position back
 * into models, maps or JSON. Shops share one piece of state, the comma-joined flag words in
 * updated_flds: getShopUpdated parses it, writers extend it through get_updatedlist_str, and
 * clearing methods strip words from it with SQL replace. Product amounts must be saved before
 * their activity, because addOrUpdateActivity builds its report log from the amounts already
 * stored.
 */
package mn.btgt.manager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mn.btgt.manager.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerDB extends SQLiteOpenHelper {

	/**
	 * Column names shared by the CREATE statements and by every query. A database already on a
	 * device keeps its old column names until DATABASE_VERSION rises and onUpgrade rebuilds the
	 * tables, so changing a value here alone makes queries fail on existing installs.
	 */
	public final static String _ID = "_id";

	public final static String PRODUCT_ID = "product_id";

	public final static String SHOP_ID = "shop_id";

	public final static String ASP_ID = "asp_id";

	public final static String QUANTITY = "quantity";

	public final static String AMOUNT = "amount";

	public final static String PRICE = "price";

	public final static String CODE = "code";

	public final static String BARCODE = "barcode";

	public final static String TYPE = "type";

	public final static String TOTAL_PRICE = "total_price";

	public final static String COMMENT = "comment";

	public final static String RATING = "rating";

	public final static String NAME = "name";

	public final static String DESC = "desc";

	public final static String KEY = "key";

	public final static String STATUS = "status";

	public final static String EXTRA = "extra";

	/**
	 * The Java name differs from the column: DATE is the moddate column. addCardLog and getCardLog
	 * write and read the literal moddate, so the two spellings must stay equal.
	 */
	public final static String DATE = "moddate";

	public final static String LAT = "lat";

	public final static String LNG = "lng";

	public final static String ACTION = "action";

	public final static String VALUE = "value";

	// Database Version
	private static final int DATABASE_VERSION = 14;

	// Database Name
	private static final String DATABASE_NAME = "managerdb.db";

	// Table names
	public static final String TABLE_PRODUCT = "products";

	/**
	 * Table names are listed separately in onCreate, onUpgrade and clearAllDB, so a new table has
	 * to be added to each list where it should be created, dropped or wiped.
	 */
	public static final String TABLE_SHOP = "shops";

	public static final String TABLE_ACTIVITY = "activities";

	public static final String TABLE_COMMENT = "comments";

	public static final String TABLE_PRODUCT_AMOUNT = "productamounts";

	public static final String TABLE_PHOTO_COMMENT = "photocomments";

	public static final String TABLE_KEYWORDS = "keywords";

	public static final String TABLE_PRODUCT_CAT = "productcat";

	public static final String TABLE_PRICE_CAT = "pricecat";

	public static final String TABLE_PRODUCT_SET = "product_set";

	public static final String TABLE_PRODUCT_PRICE = "productprice";

	public static final String TABLE_HISTORY = "shop_history";

	public static final String TABLE_REPORT = "shop_report";

	public static final String TABLE_SETTINGS = "settings";
	
	public static final String TABLE_NOATUS = "noatus";
	
	public static final String TABLE_MESSAGE = "messages";
	
	public static final String TABLE_CARDLOG = "cardlog";
	
	public static final String TABLE_CARD_DB = "card_db";

	public static final String TABLE_COMPANY = "company";

	public static final String TABLE_PHOTO = "photos";

	public static final String TABLE_PROD_LOCATION = "product_loc";

	public static final String TABLE_SHOP_PLAN = "shopplans";

	/**
	 * The current company id, kept as a string. Per-company queries concatenate it unquoted into
	 * SQL, as in asp_id = 5, and writers store it in asp_id, so it must hold a plain number before
	 * any data call.
	 */
	private String aspId;

	/**
	 * Opens the helper at DATABASE_VERSION. Raising that number makes the next getWritableDatabase
	 * or getReadableDatabase call run onUpgrade, which drops and recreates every table but
	 * company. The company id can be switched later with setAsp.
	 */
	public ManagerDB(Context context, String asp) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.aspId = asp;
	}

	// Creating Tables

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id alone is the primary key, so a shop id is unique across companies, and a replace
		// with an existing id overwrites the row of whichever company holds it. updated_flds holds
		// the comma-joined change flags. Local shops use the negative ids given by getOtherShopId.
		final String CREATE_SHOPS =

		"CREATE TABLE IF NOT EXISTS " + TABLE_SHOP + " (" + _ID + " INTEGER PRIMARY KEY," + ASP_ID + " INTEGER," + NAME
				+ " TEXT," + CODE + " TEXT," + LAT + " DOUBLE," + LNG + " DOUBLE," + STATUS + " INTEGER," + "price_id"
				+ " INTEGER," + "discount  DOUBLE," + "updated_flds  TEXT," + "order_seq  INTEGER," + "_color  INTEGER,"
				+ "balance  DOUBLE," + "zahialga  DOUBLE," + "borluulalt  DOUBLE," + "color2  INTEGER," + "longstr  TEXT"
				+ ")";

		// Products are keyed by _id alone, like shops. price_data and show_hide hold JSON objects
		// keyed by price category id, which getAllProducts and getProductData parse.
		final String CREATE_PRODUCTS =

		"CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCT + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + ASP_ID
				+ " INTEGER," + NAME + " TEXT," + PRICE + " DOUBLE," + KEY + " TEXT," + BARCODE + " TEXT," + DESC + " TEXT,"
				+ STATUS + " INTEGER," + EXTRA + " TEXT," + "photo  TEXT," + "last_price LONG," + "price_data TEXT,"
				+ "show_hide TEXT," + "cat_id INTEGER," + "in_box INTEGER," + "order_seq INTEGER," + "multi_bal INTEGER,"
				+ "balance DOUBLE," + "balance2 TEXT," + "discount DOUBLE);";

		// The key (shop_id, product_id, action, asp_id) allows one amount row per product, shop,
		// action and company. A replace in addOrUpdateProductAmount or addShopMultiOrder therefore
		// overwrites the earlier amount instead of adding a second row.
		final String CREATE_PRODUCT_AMOUNTS =

		"CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCT_AMOUNT + " (" + SHOP_ID + " INTEGER," + ASP_ID + " INTEGER," + NAME
				+ " TEXT," + PRODUCT_ID + " INTEGER," + "cat_id INTEGER," + AMOUNT + " DOUBLE," + "bonus DOUBLE," + PRICE
				+ " DOUBLE," + ACTION + " TEXT," + EXTRA + " TEXT," + "discount  DOUBLE," + "updated  SMALLINT, PRIMARY KEY("
				+ SHOP_ID + "," + PRODUCT_ID + "," + ACTION + "," + ASP_ID + "));";

		// Plans are keyed by _id alone and keep their shops as plain text, which getPlanShopIDS
		// returns unchanged.
		final String CREATE_SHOP_PLAN = "CREATE TABLE IF NOT EXISTS " + TABLE_SHOP_PLAN + " (" + _ID
				+ " INTEGER PRIMARY KEY," + ASP_ID + " INTEGER," + NAME + " TEXT," + "shops TEXT," + "points TEXT );";

		// Product locations, price categories, product categories, keywords and product sets all
		// use (_id, asp_id) as key, so the same id can exist once per company.
		final String CREATE_PROD_LOCATION = "CREATE TABLE IF NOT EXISTS " + TABLE_PROD_LOCATION + " (" + _ID
				+ " INTEGER ," + ASP_ID + " INTEGER," + NAME + " TEXT, " + " PRIMARY KEY(" + _ID + "," + ASP_ID + "));";

		final String CREATE_COMPANY = "CREATE TABLE IF NOT EXISTS " + TABLE_COMPANY + " (" + _ID + " INTEGER PRIMARY KEY,"
				+ NAME + " TEXT);";

		final String CREATE_PRICE_CAT = "CREATE TABLE IF NOT EXISTS " + TABLE_PRICE_CAT + " (" + _ID + " INTEGER ," + ASP_ID
				+ " INTEGER," + NAME + " TEXT, " + " PRIMARY KEY(" + _ID + "," + ASP_ID + "));";

		// Setting ids are text. UNIQUE(_id, asp_id) allows one value per key and company, and
		// addOrUpdateSettings relies on this constraint so that replace swaps the old value out.
		final String CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " (" + _ID + " TEXT," + ASP_ID
				+ " INTEGER," + VALUE + " TEXT," + "UNIQUE(" + _ID + "," + ASP_ID + ")" + ")";

		final String CREATE_KEYWORDS = "CREATE TABLE IF NOT EXISTS " + TABLE_KEYWORDS + " (" + _ID + " INTEGER ," + ASP_ID
				+ " INTEGER," + "keyname TEXT," + "order_seq INTEGER," + "value TEXT, PRIMARY KEY(" + _ID + "," + ASP_ID + ")"
				+ ");";

		final String CREATE_PRODUCT_CAT = "CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCT_CAT + " (" + _ID + " INTEGER ,"
				+ ASP_ID + " INTEGER," + NAME + " TEXT," + "order_seq INTEGER," + "company TEXT," + "billinfo TEXT,"
				+ " PRIMARY KEY(" + _ID + "," + ASP_ID + "));";

		final String CREATE_PRODUCT_SET = "CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCT_SET + " (" + _ID + " INTEGER ,"
				+ ASP_ID + " INTEGER," + NAME + " TEXT," + "total_price DOUBLE," + "jsonstr TEXT,"
				+ " PRIMARY KEY(_id,asp_id));";

		// The key (price_id, product_id, asp_id) allows one price per price category, product and
		// company.
		final String CREATE_PRODUCT_PRICE = "CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCT_PRICE + " (price_id INTEGER,"
				+ ASP_ID + " INTEGER,product_id INTEGER,price DOUBLE,showhide INTEGER, PRIMARY KEY(price_id,product_id,"
				+ ASP_ID + "));";

		// The key (shop_id, action, asp_id) lets a shop hold at most one activity per action, for
		// example one order and one sell. total_price and updated also serve as sync markers:
		// addOrderIDMultiple sets them and clear_OldActivity matches on them.
		final String CREATE_ACTIVITIES =

		"CREATE TABLE IF NOT EXISTS " + TABLE_ACTIVITY + " (" + SHOP_ID + " INTEGER," + ASP_ID + " INTEGER," + QUANTITY
				+ " DOUBLE," + TOTAL_PRICE + " DOUBLE," + ACTION + " TEXT, " + "ploc INTEGER, " + "head_str TEXT, " + TYPE
				+ " INTEGER, " + COMMENT + " TEXT," + "usersign TEXT," + DATE + " LONG, " + "deliverdate LONG, "
				+ "order_id LONG, " + "product_set_id INTEGER, " + "product_price_id INTEGER, " + "rd TEXT, "
				+ "local INTEGER, " + "discount INTEGER," + "updated SMALLINT, PRIMARY KEY(" + SHOP_ID + "," + ACTION + ","
				+ ASP_ID + "));";

		// One comment row per shop and company, so insertComment replaces the comment rather than
		// appending one.
		final String CREATE_COMMENTS =

		"CREATE TABLE IF NOT EXISTS " + TABLE_COMMENT + " (" + SHOP_ID + " INTEGER ," + ASP_ID + " INTEGER," + COMMENT
				+ " TEXT," + RATING + " TEXT," + DATE + " LONG, PRIMARY KEY(" + SHOP_ID + "," + ASP_ID + "));";

		// Photo comments, history, the card log, reports and noatus rows have no key, so every
		// insert or replace on these tables adds a new row.
		final String CREATE_PHOTO_COMMENTS =

		"CREATE TABLE IF NOT EXISTS " + TABLE_PHOTO_COMMENT + " (" + SHOP_ID + " INTEGER," + ASP_ID + " INTEGER,"
				+ COMMENT + " TEXT," + DATE + " LONG);";

		final String CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " (" + SHOP_ID + " INTEGER," + ASP_ID
				+ " INTEGER,day TEXT," + TYPE + " TEXT,content TEXT);";

		final String CREATE_CARD_LOG = "CREATE TABLE IF NOT EXISTS " + TABLE_CARDLOG + " (" + ASP_ID + " INTEGER,num VARCHAR(16),tag VARCHAR(16),act VARCHAR(2),moddate LONG );";		

		// Cards are keyed by number and company. getCards uses the same number as the key of its
		// map.
		final String CREATE_CARD_DB = "CREATE TABLE IF NOT EXISTS " + TABLE_CARD_DB + " (" + _ID + " INTEGER,"
				+ ASP_ID + " INTEGER,num VARCHAR(16),tag VARCHAR(16),name VARCHAR(200), "
				+ " job VARCHAR(300),  PRIMARY KEY(num," + ASP_ID + "));";
		final String CREATE_REPORT = "CREATE TABLE IF NOT EXISTS  " + TABLE_REPORT + " (" + _ID + " INTEGER," + ASP_ID
				+ " INTEGER," + "day TEXT," + TYPE + " TEXT," + "server INTEGER," + AMOUNT + " DOUBLE," + "content TEXT"
				+ ");";

		final String CREATE_NOATUS = "CREATE TABLE IF NOT EXISTS " + TABLE_NOATUS + " (" + ASP_ID + " INTEGER," + "title TEXT,"
				+ "rd TEXT," + "value TEXT," + "code TEXT," + "ddtd TEXT," + "loto TEXT," + "qrdata TEXT,"
				+ "padaan_head TEXT," + "padaan_rows TEXT," + "padaan_foot TEXT," + "save_time DOUBLE," + "total DOUBLE,"
				+ "nhat DOUBLE," + "noat DOUBLE," + "random_key int," + "qty DOUBLE" + ");";

		final String CREATE_MESSAGE = "CREATE TABLE IF NOT EXISTS  " + TABLE_MESSAGE + " (" + _ID
				+ " INTEGER  PRIMARY KEY," + ASP_ID + " INTEGER," + "fromName TEXT," + "cdate TEXT," + TYPE + " int,"
				+ "content TEXT);";
		// Photo ids are chosen by getMaxID rather than by SQLite. That function takes the maximum
		// over the whole table, so ids are shared by all companies.
		final String CREATE_PHOTO = "CREATE TABLE IF NOT EXISTS  " + TABLE_PHOTO + " (" + _ID + " INTEGER  PRIMARY KEY,"
				+ ASP_ID + " INTEGER," + SHOP_ID + " INTEGER," + "ftype TEXT," + "fname TEXT," + "fdata TEXT," + "ftime LONG"
				+ ");";

		// No table references another, so the creation order has no effect. The IF NOT EXISTS
		// guards let onUpgrade call this method again while the company table it keeps is still
		// present.
		db.execSQL(CREATE_SHOPS);
		db.execSQL(CREATE_PRODUCTS);
		db.execSQL(CREATE_PROD_LOCATION);
		db.execSQL(CREATE_PRODUCT_AMOUNTS);
		db.execSQL(CREATE_COMMENTS);
		db.execSQL(CREATE_ACTIVITIES);
		db.execSQL(CREATE_PHOTO_COMMENTS);

		db.execSQL(CREATE_PRICE_CAT);
		db.execSQL(CREATE_PRODUCT_CAT);
		db.execSQL(CREATE_PRODUCT_SET);
		db.execSQL(CREATE_PRODUCT_PRICE);
		db.execSQL(CREATE_HISTORY);
		db.execSQL(CREATE_REPORT);
		db.execSQL(CREATE_SETTINGS);
		db.execSQL(CREATE_KEYWORDS);
		db.execSQL(CREATE_COMPANY);
		db.execSQL(CREATE_CARD_LOG);
		db.execSQL(CREATE_CARD_DB);
		db.execSQL(CREATE_SHOP_PLAN);
		db.execSQL(CREATE_NOATUS);
		db.execSQL(CREATE_MESSAGE);
		db.execSQL(CREATE_PHOTO);
		Log.d("DBBB", "created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change wipes local data. Every table except company is dropped and onCreate
		// then recreates them empty, so unsent activities, photos and settings are lost on
		// upgrade. A schema change that must keep data needs its own ALTER statement, as dbcheck
		// does for color2.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_PLAN);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_AMOUNT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMENT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_COMMENT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRICE_CAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_CAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_SET);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_PRICE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYWORDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOATUS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDLOG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_DB);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROD_LOCATION);
		db.setVersion(newVersion);
		Log.d("DBB", "" + newVersion);
		// The company table survives because it is not dropped here and CREATE TABLE IF NOT EXISTS
		// skips it.
		onCreate(db);
	}

	public String getAsp() {
		return aspId;
	}

	/**
	 * Switches the company for every later call. No data moves; the rows of other companies simply
	 * stop matching the asp_id filters.
	 */
	public void setAsp(String asp) {
		this.aspId = asp;
	}

	/**
	 * company uses _id as its primary key, so saving an id that already exists makes insertOrThrow
	 * throw SQLException. Companies are not tagged with aspId.
	 */
	public void saveCompany(Company c) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		if (db != null) {
			Log.d("save db", " id: " + c.getId() + " title :" + c.getTitle());
			values.put(_ID, c.getId());
			values.put(NAME, c.getTitle());
			db.insertOrThrow(TABLE_COMPANY, null, values);
		}
	}

	// Adding or replacing a shop
	public void addShop(Shop shop) {
		// REPLACE deletes the conflicting row and inserts a new one. Shop columns not set here
		// (status, price_id, discount, balance, the colors, order_seq) therefore come back NULL;
		// updateShop keeps them instead.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (db != null) {
			values.put(_ID, shop.get_id());
			values.put(ASP_ID, getAsp());
			values.put(NAME, shop.get_name());
			values.put(CODE, shop.get_code());
			values.put(LAT, shop.get_lat());
			values.put(LNG, shop.get_lng());
			values.put("longstr", shop.get_long_str());
			values.put("updated_flds", shop.get_updatedlist_str());
			db.replace(TABLE_SHOP, null, values);
		}
	}

	public void addNewProdLoc(ProductLocation loc) {
		// Keyed by (_id, asp_id), so adding a location again for the current company renames it in
		// place.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (db != null) {
			values.put(_ID, loc.get_id());
			values.put(ASP_ID, getAsp());
			values.put(NAME, loc.get_name());
			db.replace(TABLE_PROD_LOCATION, null, values);
		}
	}

	public int getMaxID(String table) {
		// Returns one more than the highest _id in the table, across all companies: ids 3 and 7
		// give 8, and an empty table gives 1. The table must have an _id column.
		int nextID = 1;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQueryRows = "SELECT " + _ID + " FROM " + table + " ORDER BY " + _ID + " desc LIMIT 1 ";
		Cursor cursor = db.rawQuery(selectQueryRows, null);
		if (cursor.moveToFirst()) {
			nextID += cursor.getInt(0);
		}
		return nextID;
	}

	public void savePhoto(myPhoto photo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (db != null) {
			// The id is taken just before the insert, so photo ids grow with each call. insert
			// returns -1 instead of throwing when the row cannot be written.
			values.put(_ID, getMaxID(TABLE_PHOTO));
			values.put(ASP_ID, getAsp());
			values.put("fname", photo.get_fname());
			values.put("fdata", photo.get_fdata());
			values.put("ftype", photo.get_ftype());
			values.put("ftime", photo.get_ftime());
			values.put("shop_id", photo.get_shop_id());
			db.insert(TABLE_PHOTO, null, values);
		}
	}

	public void addShopMulti(List<Shop> shopArray) {
		// Loads the current company's shops first, so that each incoming shop goes down the update
		// path when it already exists and down the replace path when it does not.
		List<Shop> shops = getAllShops("");
		HashMap<Integer, Boolean> storedIds = new HashMap<Integer, Boolean>();

		for (Shop shop : shops) {
			Log.e("uldsen delguur", shop.get_name());
			storedIds.put(shop.get_id(), true);
		}

		SQLiteDatabase db = this.getWritableDatabase();

		// BEGIN and END TRANSACTION issued through execSQL group all writes of the loop into one
		// commit, which happens at END.
		db.execSQL("BEGIN TRANSACTION");
		for (Shop point : shopArray) {
			ContentValues values = new ContentValues();
			values.put(NAME, point.get_name());
			values.put(ASP_ID, getAsp());
			values.put(CODE, point.get_code());
			values.put(LAT, point.get_lat());
			values.put(LNG, point.get_lng());
			values.put("price_id", point.get_price_id());
			values.put("discount", point.get_discount());
			values.put("longstr", point.get_long_str());
			values.put("_color", point.get_color());
			values.put("color2", point.get_color2());

			values.put("balance", point.get_balance());
			values.put("borluulalt", point.get_borluulalt());
			values.put("zahialga", point.get_zahialga());
			values.put("order_seq", point.get_order_seq());

			// Existing shops are updated in place, which keeps their updated_flds, status and any
			// other column not listed here. The filter matches on _id, the table's own key.
			if (storedIds.containsKey(point.get_id())) {
				db.update(TABLE_SHOP, values, _ID + "=" + point.get_id(), null);
			} else {
				// The id is added only on this path, because the update must not change the key of
				// an existing row.
				values.put(_ID, point.get_id());
				db.replace(TABLE_SHOP, null, values);
			}
		}
		db.execSQL("END TRANSACTION");

	}

	public void addOrUpdateActivityList(List<MyActivity> mArray) {
		Log.d("db act", " count act " + mArray.size());
		// Replaces each activity on its (shop_id, action, asp_id) key inside one transaction.
		// Columns not given here, such as rd, local, ploc, usersign, discount and updated, come
		// back NULL on the rows it replaces.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("BEGIN TRANSACTION");
		for (MyActivity act : mArray) {
			Log.d("db add act", act.get_action() + " shop_ID:" + act.get_shop_id() + " order_id" + act.get_order_id());
			ContentValues values = new ContentValues();
			values.put(SHOP_ID, act.get_shop_id());
			values.put(ASP_ID, getAsp());
			values.put(ACTION, act.get_action());
			values.put(QUANTITY, act.get_quantity());
			values.put(TOTAL_PRICE, act.getTotal_price());
			values.put(TYPE, act.get_type());
			values.put(COMMENT, act.get_comment());
			values.put(DATE, act.get_moddate());
			values.put("deliverdate", act.get_deliverdate());
			values.put("order_id", act.get_order_id());
			values.put("product_set_id", act.get_product_set_id());
			values.put("product_price_id", act.get_product_price_id());
			values.put("head_str", act.get_head());
			db.replace(TABLE_ACTIVITY, null, values);
		}
		db.execSQL("END TRANSACTION");
		// After the commit, every listed shop gets the sell flag added to its current flags,
		// whatever the activity's action.
		for (MyActivity act : mArray) {
			HashMap<String, Boolean> flags = getShopUpdated(act.get_shop_id());
			flags.put("sell", true);
			ContentValues valueshop = new ContentValues();
			valueshop.put("updated_flds", get_updatedlist_str(flags));
			String strFilter = _ID + "=" + act.get_shop_id();
			// Another reader, such as getAllProductPrice, may close the shared connection, so the
			// handle is fetched again before the update.
			if (!db.isOpen())
				db = this.getWritableDatabase();
			db.update(TABLE_SHOP, valueshop, strFilter, null);
		}
	}

	public void addShopMultiOrder(List<ProductAmount> pArray) {
		Log.d("db act", " count product amount " + pArray.size());
		// An empty list skips the transaction entirely. Each amount replaces any row with the same
		// shop, product, action and company. The name column is not written here, so it stays NULL
		// on the rows written.
		SQLiteDatabase db = this.getWritableDatabase();
		if (pArray.size() > 0) {
			db.execSQL("BEGIN TRANSACTION");
			for (ProductAmount pr : pArray) {
				ContentValues values = new ContentValues();
				Log.d("db add act", pr.get_action() + " shop_ID:" + pr.get_shop_id() + " amount: " + pr.get_amount()
						+ " p : " + pr.get_product_id());
				values.put(ACTION, pr.get_action());
				values.put(SHOP_ID, pr.get_shop_id());
				values.put(ASP_ID, getAsp());
				values.put(PRODUCT_ID, pr.get_product_id());
				values.put(AMOUNT, pr.get_amount());
				values.put(PRICE, pr.get_price());
				values.put("discount", pr.get_discount());
				values.put("bonus", pr.get_bonus());
				values.put("cat_id", pr.get_cat_id());
				db.replace(TABLE_PRODUCT_AMOUNT, null, values);
			}
			db.execSQL("END TRANSACTION");
		}
	}

	public void addPlanMulti(List<ShopPlan> pArray) {
		Log.d("db act", " count addPlanMulti " + pArray.size());
		// Plans are keyed by _id alone, so a replace overwrites a plan with the same id from any
		// company. An empty list writes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		if (pArray.size() > 0) {
			db.execSQL("BEGIN TRANSACTION");
			for (ShopPlan pr : pArray) {
				ContentValues values = new ContentValues();
				values.put(_ID, pr.get_id());
				values.put(ASP_ID, getAsp());
				values.put(NAME, pr.get_name());
				values.put("shops", pr.get_shops());
				values.put("points", pr.get_points());
				db.replace(TABLE_SHOP_PLAN, null, values);
			}
			db.execSQL("END TRANSACTION");
		}
	}

	public void addCartMulti(List<my_nfc_card> cardArray) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("BEGIN TRANSACTION");
		// Empties card_db for every company, not only the current one, before the list is written.
		// It runs inside the open transaction because getWritableDatabase hands back the same
		// connection.
		truncateX(TABLE_CARD_DB);

		for (my_nfc_card crd : cardArray) {
			ContentValues values = new ContentValues();
			values.put(ASP_ID, getAsp());
			values.put(_ID, crd.get_id());
			values.put("num", crd.get_num());
			values.put("job", crd.get_job());
			values.put("name", crd.get_name());
			db.replace(TABLE_CARD_DB, null, values);
		}
		db.execSQL("END TRANSACTION");
	}

	/**
	 * Add card ord tag log ehleh
	 * 
	 * @param num
	 * @param tag
	 * @param act
	 */
	public void addCardLog(String num, String tag, String act) {
		// Appends a log row stamped with the current time in milliseconds. getCardLog later reads
		// the current company's rows back as JSON.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ASP_ID, getAsp());
		values.put("num", num);
		values.put("tag", tag);
		values.put("act", act);
		values.put("moddate", System.currentTimeMillis());
		// cardlog has no key, so insertOrThrow fails only on database errors, not when the same
		// scan is logged twice.
		db.insertOrThrow(TABLE_CARDLOG, null, values);
	}

	// Getting all product prices
	public HashMap<Integer, Double> getAllProductPrice() {
		// Maps product id to base price for the current company. The connection is closed at the
		// end; later calls reopen it through getReadableDatabase.
		HashMap<Integer, Double> list = new HashMap<Integer, Double>();

		String selectQuery = "SELECT _id,price FROM " + TABLE_PRODUCT + " WHERE " + ASP_ID + " = " + getAsp();

		SQLiteDatabase db = this.getReadableDatabase();

		// Returns the empty map when no handle is available.
		if (db == null)
			return list;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				list.put(cursor.getInt(0), cursor.getDouble(1));
			} while (cursor.moveToNext());
		}
		db.close();

		return list;
	}

	// Getting all cards by number
	public HashMap<String, my_nfc_card> getCards() {
		// Cards of the current company, keyed by their number. card_db's key (num, asp_id) means
		// each number appears only once here.
		HashMap<String, my_nfc_card> list = new HashMap<String, my_nfc_card>();

		String selectQuery = "SELECT _id,num,name,job FROM " + TABLE_CARD_DB + " WHERE " + ASP_ID + " = " + getAsp();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				my_nfc_card crd = new my_nfc_card();
				crd.set_id(cursor.getInt(0));
				crd.set_num(cursor.getString(1));
				crd.set_name(cursor.getString(2));
				crd.set_job(cursor.getString(3));
				list.put(crd.get_num(), crd);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * Updating a shop by its id
	 * 
	 * @param point
	 */
	public void updateShop(Shop point) {
		// Unlike addShop this is an UPDATE, so status, price_id, balance and the other unlisted
		// columns keep their values. No row is created when the id is missing.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_ID, point.get_id());
		values.put(ASP_ID, getAsp());
		values.put(NAME, point.get_name());
		values.put(CODE, point.get_code());
		values.put(LAT, point.get_lat());
		values.put(LNG, point.get_lng());
		values.put("updated_flds", point.get_updatedlist_str());
		values.put("longstr", point.get_long_str());
		db.update(TABLE_SHOP, values, _ID + "=" + point.get_id(), null);
	}

	public void updateShopGPS(int id, Double lat, Double lng) {
		// Changes only the coordinates. The filter uses _id alone, which is the shop table's key.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(LAT, lat);
		values.put(LNG, lng);

		db.update(TABLE_SHOP, values, _ID + "=" + id, null);
	}

	// Adding or replacing a single product
	public void addProduct(Product item) {
		// Replaces the product row with this id whatever company owns it, since products are keyed
		// by _id alone. extra, balance, balance2, multi_bal and in_box are not written and come
		// back NULL.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_ID, item.get_id());
		values.put(ASP_ID, getAsp());
		values.put(NAME, item.get_name());
		values.put(PRICE, item.get_price());
		values.put("cat_id", item.get_cat_id());
		values.put(KEY, item.get_key());
		values.put(BARCODE, item.get_barcode());
		values.put(DESC, item.get_desc());
		values.put(STATUS, item.get_status());
		values.put("photo", item.get_photo());
		values.put("discount", item.get_discount());
		values.put("price_data", item.get_priceData());
		values.put("show_hide", item.get_showHide());
		values.put("order_seq", item.get_order_seq());
		db.replace(TABLE_PRODUCT, null, values);
	}

	// Adding new products
	public void addProductMultiple(List<Product> itemArray) {
		// Inserts a whole product list in one transaction. insertOrThrow throws on an id already
		// in the table, for any company, so the table must not hold these ids yet; clear_table_asp
		// removes the company's rows.
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("BEGIN TRANSACTION");
		for (Product item : itemArray) {
			ContentValues values = new ContentValues();
			values.put(_ID, item.get_id());
			values.put(ASP_ID, getAsp());
			values.put(NAME, item.get_name());
			values.put(PRICE, item.get_price());
			values.put(KEY, item.get_key());
			values.put(KEY, item.get_key());
			values.put(BARCODE, item.get_barcode());
			values.put(DESC, item.get_desc());
			values.put("photo", item.get_photo());
			values.put("cat_id", item.get_cat_id());
			values.put(STATUS, item.get_status());
			values.put(EXTRA, item.get_extra());
			values.put("discount", item.get_discount());
			values.put("price_data", item.get_priceData());
			values.put("show_hide", item.get_showHide());
			values.put("order_seq", item.get_order_seq());
			// balance stores the value of get_balance(0), balance2 stores the text from
			// get_balanceStr, and multi_bal stores the boolean as 1 or 0.
			values.put("balance", item.get_balance(0));
			values.put("balance2", item.get_balanceStr());
			values.put("multi_bal", item.is_multiBal() ? 1 : 0);
			values.put("in_box", item.get_in_box());
			db.insertOrThrow(TABLE_PRODUCT, null, values);
		}
		db.execSQL("END TRANSACTION");
	}

	public void clearEmptyOrder(int shop_id, String act) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (db.isOpen()) {
			// Strips the action word from the shop's flags with SQL replace. For example,
			// 'sell,order' with act order becomes 'sell,', and getShopUpdated then drops the empty
			// part. Replace works on substrings, so the word is removed wherever it appears in the
			// text.
			String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, '" + act
					+ "', '' ) WHERE _id = " + shop_id + " and asp_id = " + getAsp() + ";";
			db.execSQL(uQuery);
		}

	}

	/**
	 * Each map holds one shop's order result with the keys del, shop and order_id, all Long
	 * values. del must be present, because it is unboxed for the comparison below.
	 */
	public void addOrderIDMultiple(List<HashMap> itemArray) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("BEGIN TRANSACTION");
		ContentValues values = new ContentValues();
		String strFilter;

		for (HashMap<String, Long> item : itemArray) {
			// When del is 1 the order is dropped locally: its product amounts and its activity are
			// deleted, and the word order is stripped from the shop's flags.
			if (item.get("del") == 1) {
				strFilter = SHOP_ID + " = " + String.valueOf(item.get("shop")) + " and " + ACTION + " = 'order' and "
						+ ASP_ID + " = " + getAsp();
				db.delete(TABLE_PRODUCT_AMOUNT, strFilter, null);

				strFilter = SHOP_ID + " = " + String.valueOf(item.get("shop")) + " and " + ACTION + " = 'order' and "
						+ ASP_ID + " = " + getAsp();
				db.delete(TABLE_ACTIVITY, strFilter, null);

				String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'order', '' ) WHERE "
						+ _ID + " = " + String.valueOf(item.get("shop")) + ";";
				db.execSQL(uQuery);
			} else {
				// Otherwise the shop's order activity gets its server order_id, updated is set to
				// 0 and total_price to 1. clear_OldActivity later removes exactly the rows with
				// total_price 1 and updated 0 once they are old enough. values is cleared after
				// each update because one instance is reused.
				values.put("order_id", item.get("order_id"));
				values.put("updated", 0);
				values.put(TOTAL_PRICE, 1);
				strFilter = SHOP_ID + " = " + String.valueOf(item.get("shop")) + " and " + ACTION + " = 'order' ";
				db.update(TABLE_ACTIVITY, values, strFilter, null);
				values.clear();
			}
		}
		db.execSQL("END TRANSACTION");
	}

	// Adding new noatus array
	public void addNoatusMultiple(List<Noatus> itemArray) {
		// Noatus rows have no key, so every call appends its list, inside one transaction.
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("BEGIN TRANSACTION");
		for (Noatus item : itemArray) {
			ContentValues values = new ContentValues();
			values.put("total", item.get_total());
			values.put(ASP_ID, getAsp());
			values.put("noat", item.get_noat());
			values.put("nhat", item.get_nhat());
			values.put("qty", item.get_qty());
			values.put("ddtd", item.get_ddtd());
			values.put("qrdata", item.get_qrdata());
			values.put("loto", item.get_loto());
			values.put("title", item.get_title());
			values.put("rd", item.get_rd());
			values.put("code", item.get_code());
			values.put("value", item.get_value());
			values.put("padaan_head", item.get_padaan_head());
			values.put("padaan_rows", item.get_padaan_rows());
			values.put("padaan_foot", item.get_padaan_foot());
			values.put("save_time", item.get_saveDate());
			values.put("random_key", item.get_key());
			db.insertOrThrow(TABLE_NOATUS, null, values);
		}
		db.execSQL("END TRANSACTION");

	}

	public HashMap<String, Boolean> getShopUpdated(int shop_id) {
		// Parses the shop's updated_flds into a flag set; for example 'order,,comment' gives
		// {order, comment}. A missing shop or a NULL value gives an empty map, which writers then
		// fill and store back.
		HashMap<String, Boolean> flags = new HashMap<String, Boolean>();
		String selectQuery = "SELECT updated_flds FROM shops WHERE _id = " + shop_id + " and asp_id = " + getAsp();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			String updatedFlds = cursor.getString(0);
			String ss[];
			if (updatedFlds == null || updatedFlds == "")
				return flags;
			ss = updatedFlds.split(",");
			for (String flag : ss) {
				// Parts of three characters or fewer are skipped, which drops the empty parts left
				// by SQL replace. get_updatedlist_str uses the same length rule, so flag words
				// must be at least four characters long.
				if (flag != null && flag.length() > 3 && !flags.containsKey(flag)) {
					flags.put(flag, true);
				}

			}

		}
		cursor.close();
		return flags;
	}

	// Getting One Shop
	public Shop getShopById(int shop_id) {
		// Returns null when the shop is not in the current company. The loop keeps the last row
		// read, but _id as the key allows at most one.
		Shop shop = null;

		String selectQuery = "SELECT _id,name,code,lat,lng,status,price_id,discount,longstr," + "balance," + "borluulalt,"
				+ "zahialga," + "_color,color2,updated_flds" + " FROM shops WHERE _id = " + shop_id + " and asp_id = "
				+ getAsp() + "  ORDER BY name COLLATE NOCASE";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				shop = new Shop();
				shop.set_id(cursor.getInt(0));
				shop.set_name(cursor.getString(1));
				shop.set_code(cursor.getString(2));
				shop.set_lat(cursor.getDouble(3));
				shop.set_lng(cursor.getDouble(4));
				shop.set_status(cursor.getInt(5));
				shop.set_price_id(cursor.getInt(6));
				shop.set_discount(cursor.getDouble(7));
				shop.setLongstr(cursor.getString(8));
				shop.set_balance(cursor.getDouble(9));
				shop.set_borluulalt(cursor.getDouble(10));
				shop.set_zahialga(cursor.getDouble(11));
				shop.set_color(cursor.getInt(12));
				shop.set_color2(cursor.getInt(13));
				shop.set_updatedlist_string(cursor.getString(14));
				// Every shop read from the table gets state 1, as in getAllShops.
				shop.set_state(1);
				Log.d("ganaa log list shop", shop.toString());
			} while (cursor.moveToNext());
		}
		cursor.close();

		return shop;
	}

	public String getShopNameById(int shopID) {
		// An empty string means not found. The id is quoted, but SQLite still compares it as a
		// number against the INTEGER column.
		String name = "";
		String selectQuery = "SELECT name FROM " + TABLE_SHOP + " WHERE " + _ID + "='" + shopID + "' and " + ASP_ID + " = "
				+ getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				name = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return name;
	}

	// Getting All Shop
	public ArrayList<Shop> getAllShops(String shopsfilter) {
		// Returns the current company's shops, sorted by order_seq and then by name ignoring case.
		ArrayList<Shop> pointList = new ArrayList<Shop>();

		String selectQuery = "SELECT _id,name,code,lat,lng,status,price_id,longstr,balance,_color,updated_flds,color2 FROM "
				+ TABLE_SHOP + " ";
		// The filter is a comma-separated list of ids placed inside IN(...), such as '3,7,12'. A
		// string of one character or less, including a single-digit id, counts as no filter and
		// returns every shop of the company.
		if (shopsfilter.length() > 1)
			selectQuery += "WHERE _id IN(" + shopsfilter + ") and " + ASP_ID + " = " + getAsp();
		else
			selectQuery += "WHERE " + ASP_ID + " = " + getAsp() + " ";

		selectQuery += " ORDER BY order_seq ASC, name COLLATE NOCASE;";
		Log.d("getAllShops", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Shop shop = new Shop();
				shop.set_id(cursor.getInt(0));
				shop.set_name(cursor.getString(1));
				shop.set_code(cursor.getString(2));
				shop.set_lat(cursor.getDouble(3));
				shop.set_lng(cursor.getDouble(4));
				shop.set_status(cursor.getInt(5));
				shop.set_price_id(cursor.getInt(6));
				shop.setLongstr(cursor.getString(7));
				shop.set_balance(cursor.getDouble(8));
				shop.set_color(cursor.getInt(9));
				shop.set_updatedlist_string(cursor.getString(10));
				shop.set_color2(cursor.getInt(11));
				shop.set_state(1);

				// Adding shop to list
				pointList.add(shop);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pointList;
	}

	// Getting All products
	public HashMap<Integer, List<Product>> getAllProducts(int shop_id, String action, int priceCat) {
		// Builds a category-to-products map for one shop and action. The shop's stored amount rows
		// are laid over every active product, and only products that qualify for display are kept.
		SQLiteDatabase db = this.getReadableDatabase();
		HashMap<Integer, List<Product>> itemList = new HashMap<Integer, List<Product>>();

		HashMap<Integer, Double> AmountList = new HashMap<Integer, Double>();
		HashMap<Integer, Double> DiscountList = new HashMap<Integer, Double>();
		HashMap<Integer, Double> PriceList = new HashMap<Integer, Double>();
		HashMap<Integer, Double> BonusList = new HashMap<Integer, Double>();

		Log.d("ACT", action);

		String selectQuery = "SELECT  " + PRODUCT_ID + ",  " + AMOUNT + ",discount," + PRICE + ",bonus" + "  FROM "
				+ TABLE_PRODUCT_AMOUNT + " WHERE  " + SHOP_ID + "=" + shop_id + " AND action='" + action + "' and " + ASP_ID
				+ "=" + getAsp() + " ";

		// First pass: the shop's stored amount rows for this action, keyed by product id, supply
		// quantity, discount, price and bonus overrides.
		Cursor cursor = db.rawQuery(selectQuery, null);
		Log.d("SELE", selectQuery);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				AmountList.put(cursor.getInt(0), cursor.getDouble(1));
				DiscountList.put(cursor.getInt(0), cursor.getDouble(2));
				PriceList.put(cursor.getInt(0), cursor.getDouble(3));
				BonusList.put(cursor.getInt(0), cursor.getDouble(4));
			} while (cursor.moveToNext());
		}
		cursor.close();

		Log.d("AmountList", AmountList.toString());

		String selectQueryProduct = "SELECT " + _ID + ", " + NAME + ", " + KEY + ", " + BARCODE + ", " + DESC + ","
				+ STATUS + "," + PRICE + ",discount" + ",price_data" + ",show_hide" + ",cat_id" + ",balance," + "balance2,"
				+ "in_box,photo" + " FROM " + TABLE_PRODUCT + "  WHERE "
				+ STATUS
				+ "=1 and "
				+ ASP_ID
				+ " = " + getAsp() + " ORDER BY order_seq ASC,name ASC ";

		// Second pass, over products with status 1 in order_seq and then name order. Column
		// indexes follow the SELECT list, with cat_id at 10 and photo at 14.
		cursor = db.rawQuery(selectQueryProduct, null);
		Log.d("SELE", selectQueryProduct);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Boolean show = false;
				int product_id = cursor.getInt(0);
				int pcat_id = cursor.getInt(10);
				Product item = new Product();
				item.set_id(product_id);
				item.set_name(cursor.getString(1));
				item.set_key(cursor.getString(2));
				item.set_barcode(cursor.getString(3));
				item.set_desc(cursor.getString(4));
				item.set_status(cursor.getInt(5));
				item.set_price(cursor.getDouble(6));
				item.set_qty(0);
				item.set_discount(cursor.getDouble(7));
				item.set_cat_id(pcat_id);
				item.set_balance(cursor.getDouble(11));
				item.set_balanceStr(cursor.getString(12));
				item.set_in_box(cursor.getInt(13));
				item.set_photo(cursor.getString(14));

				// Stored values replace the product defaults. The stored price is used only for
				// the base price list, where priceCat is 0.
				if (AmountList.containsKey(product_id)) {
					item.set_qty(AmountList.get(product_id));
				}
				if (DiscountList.containsKey(product_id)) {
					item.set_discount(DiscountList.get(product_id));
				}
				if (PriceList.containsKey(product_id) && priceCat == 0) {
					item.set_price(PriceList.get(product_id));
				}
				if (BonusList.containsKey(product_id)) {
					item.set_bonus(BonusList.get(product_id));
				}
				item.set_show(true);
				String pdata = cursor.getString(8);
				String pshow = cursor.getString(9);
				// For a price category above 0, the price comes from price_data when it has that
				// key: price_data {"2":950} with priceCat 2 gives 950. Strings of three characters
				// or fewer, such as {}, are skipped, and a JSON error keeps the earlier price.
				if (pdata.length() > 3 && priceCat > 0) {
					try {
						JSONObject priceData = new JSONObject(pdata);
						if (priceData.has("" + priceCat)) {
							item.set_price(priceData.getDouble("" + priceCat));
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
				// A product with a nonzero get_totalQTY is always listed. Otherwise it is listed
				// only when show_hide has the priceCat key with the value 1, for example {"0":1}
				// for the base list.
				if (item.get_totalQTY() != 0) {
					show = true;
				}
				if (pshow.length() > 3 && !show) {
					try {
						JSONObject priceShow = new JSONObject(pshow);
						if (priceShow.has("" + priceCat)) {
							if (priceShow.getInt("" + priceCat) == 1) {
								show = true;
							}
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
				// A category appears in the map only when at least one of its products is shown.
				// Its list keeps the order of the product query.
				if (show) {
					if (!itemList.containsKey(pcat_id)) {
						itemList.put(pcat_id, new ArrayList<Product>());
					}
					itemList.get(pcat_id).add(item);
				}

			} while (cursor.moveToNext());
		}
		cursor.close();

		// return item list
		return itemList;
	}

	// Getting All products
	public HashMap<Integer, ProductAmount> getAllProducts2(int shop_id, String action, int priceCat) {
		// Same merge as getAllProducts, but every active product is returned, keyed by product id
		// and wrapped in a ProductAmount for this shop and action, with no grouping by category.
		SQLiteDatabase db = this.getReadableDatabase();
		HashMap<Integer, ProductAmount> itemList = new HashMap<Integer, ProductAmount>();

		HashMap<Integer, Double> AmountList = new HashMap<Integer, Double>();
		HashMap<Integer, Double> DiscountList = new HashMap<Integer, Double>();
		HashMap<Integer, Double> PriceList = new HashMap<Integer, Double>();
		HashMap<Integer, Double> BonusList = new HashMap<Integer, Double>();

		Log.d("ACT", action);

		String selectQuery = "SELECT  " + PRODUCT_ID + ",  " + AMOUNT + ",discount," + PRICE + ",bonus" + "  FROM "
				+ TABLE_PRODUCT_AMOUNT + " WHERE  " + SHOP_ID + "=" + shop_id + " AND action='" + action + "' and " + ASP_ID
				+ "= " + getAsp();

		Cursor cursor = db.rawQuery(selectQuery, null);
		Log.d("SELE", selectQuery);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				AmountList.put(cursor.getInt(0), cursor.getDouble(1));
				DiscountList.put(cursor.getInt(0), cursor.getDouble(2));
				PriceList.put(cursor.getInt(0), cursor.getDouble(3));
				BonusList.put(cursor.getInt(0), cursor.getDouble(4));
			} while (cursor.moveToNext());
		}
		cursor.close();

		String selectQueryProduct = "SELECT " + _ID + ", " + NAME + ", " + KEY + ", " + BARCODE + ", " + DESC + ","
				+ STATUS + "," + PRICE + ",discount" + ",price_data" + ",show_hide" + ",cat_id" + ",balance" + ","
				+ "in_box,photo" + " FROM " + TABLE_PRODUCT + "  WHERE " + STATUS + "=1 and " + ASP_ID + "= " + getAsp()
				+ " ORDER BY order_seq ASC,name ASC ";

		cursor = db.rawQuery(selectQueryProduct, null);
		Log.d("SELE", selectQuery);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Boolean show = false;
				int product_id = cursor.getInt(0);
				int pcat_id = cursor.getInt(10);

				// The ProductAmount is created already bound to this shop and action, and both the
				// id and the product id are set to the product's id.
				ProductAmount item = new ProductAmount(shop_id, action);
				item.set_id(product_id);
				item.set_product_id(product_id);
				item.set_name(cursor.getString(1));
				item.set_key(cursor.getString(2));
				item.set_barcode(cursor.getString(3));
				item.set_price(cursor.getDouble(6));
				item.set_amount(0);
				item.set_discount(cursor.getDouble(7));
				item.set_cat_id(pcat_id);
				item.set_balance(cursor.getDouble(11));
				// balance2 is not selected here, so in_box and photo sit at indexes 12 and 13, one
				// lower than in getAllProducts.
				item.set_in_box(cursor.getInt(12));
				item.set_photo(cursor.getString(13));

				if (AmountList.containsKey(product_id)) {
					item.set_amount(AmountList.get(product_id));
				}
				if (DiscountList.containsKey(product_id)) {
					item.set_discount(DiscountList.get(product_id));
				}
				if (PriceList.containsKey(product_id) && priceCat == 0) {
					item.set_price(PriceList.get(product_id));
				}
				if (BonusList.containsKey(product_id)) {
					item.set_bonus(BonusList.get(product_id));
				}
				String pdata = cursor.getString(8);
				String pshow = cursor.getString(9);
				if (pdata.length() > 3 && priceCat > 0) {
					try {
						JSONObject priceData = new JSONObject(pdata);
						if (priceData.has("" + priceCat)) {
							item.set_price(priceData.getDouble("" + priceCat));
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}

				try {
					JSONObject priceShow = new JSONObject(pshow);
					if (priceShow.has("" + priceCat)) {
						if (priceShow.getInt("" + priceCat) == 1) {
							show = true;
						}
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

				// A product id appears at most once, because the products table is keyed by _id.
				itemList.put(item.get_id(), item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return item list
		return itemList;
	}

	public HashMap<Integer, HashMap<String, Double>> getProductStatistic() {
		// Totals amount plus bonus per product and per action, over all shops of the company.
		SQLiteDatabase db = this.getReadableDatabase();
		HashMap<Integer, HashMap<String, Double>> AmountList = new HashMap<Integer, HashMap<String, Double>>();

		String selectQuery = "SELECT action, " + PRODUCT_ID + ",  " + AMOUNT + ",bonus" + "  FROM "
				+ TABLE_PRODUCT_AMOUNT + " WHERE " + ASP_ID + " = " + getAsp() + " ; ";

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				String act = cursor.getString(0);
				int product_id = cursor.getInt(1);
				Double cAmount = cursor.getDouble(2);
				Double cBonus = cursor.getDouble(3);
				if (!AmountList.containsKey(product_id))
					AmountList.put(product_id, new HashMap<String, Double>());
				double Amount = 0;
				if (AmountList.get(product_id).containsKey(act)) {
					Amount = AmountList.get(product_id).get(act);
				}
				// Rows add up: product 5 with a sell row of amount 2 and bonus 1 and another of
				// amount 3 and bonus 0 gives {sell=6.0}.
				AmountList.get(product_id).put(act, cAmount + Amount + cBonus);
			} while (cursor.moveToNext());
		}

		return AmountList;
	}

	// Getting All products List
	public HashMap<Integer, Product> getProductsAll() {
		// Every product of the company, active or not, keyed by id.
		HashMap<Integer, Product> itemList = new HashMap<Integer, Product>();

		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT _id, name, price, key, desc,photo, status, balance, balance2, in_box,cat_id,barcode FROM " + TABLE_PRODUCT + " WHERE " + ASP_ID
				+ " = " + getAsp() + " ORDER BY order_seq ASC, name ASC ";
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Product item = new Product();
				item.set_id(cursor.getInt(0));
				item.set_name(cursor.getString(1));
				item.set_price(cursor.getDouble(2));
				item.set_key(cursor.getString(3));
				item.set_desc(cursor.getString(4));
				item.set_photo(cursor.getString(5));
				item.set_status(cursor.getInt(6));
				item.set_balance(cursor.getDouble(7));
				item.set_balanceStr(cursor.getString(8));
				item.set_in_box(cursor.getInt(9));
				item.set_cat_id(cursor.getInt(10));
				item.set_barcode(cursor.getString(11));

				itemList.put(item.get_id(), item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	// Getting All products List by barcode
	public HashMap<String, Product> getProductsAllCode() {
		// Same rows as getProductsAll but keyed by barcode. When products share a barcode, only
		// the last one read remains.
		HashMap<String, Product> itemList = new HashMap<String, Product>();

		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT _id, name, price, key, desc,photo, status, balance,balance2, in_box,cat_id,barcode FROM " + TABLE_PRODUCT + " WHERE " + ASP_ID
				+ " = " + getAsp() + " ORDER BY order_seq ASC, name ASC ";
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Product item = new Product();
				item.set_id(cursor.getInt(0));
				item.set_name(cursor.getString(1));
				item.set_price(cursor.getDouble(2));
				item.set_key(cursor.getString(3));
				item.set_desc(cursor.getString(4));
				item.set_photo(cursor.getString(5));
				item.set_status(cursor.getInt(6));
				item.set_balance(cursor.getDouble(7));
				item.set_balanceStr(cursor.getString(8));
				item.set_in_box(cursor.getInt(9));
				item.set_cat_id(cursor.getInt(10));
				item.set_barcode(cursor.getString(11));

				itemList.put(item.get_barcode(), item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	// Getting products by cat List
	public List<Product> getProductsByCat(int cat) {
		// Products of one category in any status. The category id is copied from the argument
		// rather than read from the row.
		List<Product> itemList = new ArrayList<Product>();

		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT " + _ID + ", " + NAME + ", " + PRICE + ", " + KEY + ", " + BARCODE + " ,"
				+ DESC + "," + "photo, " + STATUS + ", " + "balance," + "balance2, " + "in_box" + " FROM "
				+ TABLE_PRODUCT + " WHERE " + "cat_id=" + cat + " and " + ASP_ID + " = " + getAsp()
				+ " ORDER BY order_seq ASC, name ASC ";
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Product item = new Product();
				item.set_id(cursor.getInt(0));
				item.set_name(cursor.getString(1));
				item.set_price(cursor.getDouble(2));
				item.set_key(cursor.getString(3));
				item.set_barcode(cursor.getString(4));
				item.set_desc(cursor.getString(5));
				item.set_photo(cursor.getString(6));
				item.set_status(cursor.getInt(7));
				item.set_balance(cursor.getDouble(8));
				item.set_balanceStr(cursor.getString(9));
				item.set_in_box(cursor.getInt(10));
				item.set_cat_id(cat);

				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return item list
		return itemList;
	}

	public List<Productcat> getAllProductcatCompany() {
		// Categories sorted by order_seq and then name. getAllProductcat returns the same rows: it
		// quotes the company id, which SQLite converts to a number for the INTEGER column.
		List<Productcat> itemList = new ArrayList<Productcat>();

		String selectQuery = "SELECT " + _ID + ", " + NAME + ", " + "company" + ", " + "billinfo" + "" + " FROM "
				+ TABLE_PRODUCT_CAT + " WHERE " + ASP_ID + " = " + getAsp() + " ORDER BY " + "order_seq ASC ," + NAME
				+ " ASC";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Productcat item = new Productcat();
				item.set_id(cursor.getInt(0));
				item.set_name(cursor.getString(1));
				item.set_company(cursor.getString(2));
				item.set_billinfo(cursor.getString(3));

				itemList.add(item);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	public List<Productcat> getAllProductcat() {
		List<Productcat> itemList = new ArrayList<Productcat>();

		String selectQuery = "SELECT " + _ID + ", " + NAME + ", " + "company" + ", " + "billinfo" + "" + " FROM "
				+ TABLE_PRODUCT_CAT + " WHERE " + ASP_ID + "='" + getAsp() + "' ORDER BY " + "order_seq ASC,"
				+ NAME + " ASC";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				Productcat item = new Productcat();
				item.set_id(cursor.getInt(0));
				item.set_name(cursor.getString(1));
				item.set_company(cursor.getString(2));
				item.set_billinfo(cursor.getString(3));
				itemList.add(item);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	public List<ProductAmount> getProductAmountData(int shop_id, String action, List<Integer> catids) {
		String inClause = "";
		if (catids != null) {
			inClause = catids.toString();
			if (inClause.length() > 2) {
				// The category list becomes an IN clause through List.toString: [1, 2] gives ' AND
				// cat_id in (1, 2)'. An empty list prints as [] with length 2 and a null list
				// leaves inClause empty, so both return every category.
				inClause = (" AND cat_id in " + inClause).replace("[", "(").replace("]", ")");
			} else
				inClause = "";
		}

		List<ProductAmount> itemList = new ArrayList<ProductAmount>();

		// action is matched with LIKE, so % or _ inside it act as wildcards. Results are sorted by
		// product id.
		String selectQuery = "SELECT " + SHOP_ID + ", " + PRODUCT_ID + ", " + AMOUNT + ", " + PRICE + ", " + " " + NAME
				+ ", discount, bonus,cat_id" + " FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + ACTION + " LIKE '" + action
				+ "'" + " AND " + SHOP_ID + "=" + shop_id + " AND " + ASP_ID + " = " + getAsp() + " " + inClause
				+ " ORDER BY " + PRODUCT_ID + " ASC ";
		Log.d("get SQL", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ProductAmount item = new ProductAmount();
				item.set_shop_id(cursor.getInt(0));
				item.set_product_id(cursor.getInt(1));
				item.set_amount(cursor.getDouble(2));
				item.set_price(cursor.getDouble(3));
				item.set_name(cursor.getString(4));
				item.set_discount(cursor.getDouble(5));
				item.set_bonus(cursor.getDouble(6));
				item.set_cat_id(cursor.getInt(7));
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return item list
		return itemList;
	}

	// Bulegdsen zahialga bulero zahialga oorloh bologuude
	public List<ProductAmount> getProductAmountDataRemAkt(int shop_id) {

		// Returns the shop's orlogo and remove rows together, each with its updated value turned
		// into a boolean.
		List<ProductAmount> itemList = new ArrayList<ProductAmount>();

		String selectQuery = "SELECT " + SHOP_ID + ", " + PRODUCT_ID + ", " + AMOUNT + ", " + PRICE + ", " + " " + NAME
				+ ", discount, bonus,cat_id,updated" + " FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + "("
				+ ACTION + " LIKE 'orlogo' or " + ACTION + " LIKE 'remove'" + ") AND " + SHOP_ID + " = " + shop_id
				+ " AND " + ASP_ID + " = " + getAsp();

		selectQuery += " ORDER BY " + PRODUCT_ID + " ASC ";
		Log.d("get SQL", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ProductAmount item = new ProductAmount();
				item.set_shop_id(cursor.getInt(0));
				item.set_product_id(cursor.getInt(1));
				item.set_amount(cursor.getDouble(2));
				item.set_price(cursor.getDouble(3));
				item.set_name(cursor.getString(4));
				item.set_discount(cursor.getDouble(5));
				item.set_bonus(cursor.getDouble(6));
				item.set_cat_id(cursor.getInt(7));
				item.set_updated(cursor.getInt(8) > 0 ? true : false);
				Log.d("akt log", "akt : " + item.get_name() + " * " + item.get_amount());
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	public List<ProductAmount> getProductAmountData(int shop_id, String action) {

		// Same rows as the filtered overload without a category filter, plus the updated flag.
		// AddLog_activityData reads these rows to build its report text.
		List<ProductAmount> itemList = new ArrayList<ProductAmount>();

		String selectQuery = "SELECT " + SHOP_ID + ", " + PRODUCT_ID + ", " + AMOUNT + ", " + PRICE + ", " + " " + NAME
				+ ", discount, bonus,cat_id,updated" + " FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + ACTION + " LIKE '" + action + "'"
				+ " AND " + SHOP_ID + "=" + shop_id + " AND " + ASP_ID + " = " + getAsp();

		selectQuery += " ORDER BY " + PRODUCT_ID + " ASC ";
		Log.d("get SQL", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ProductAmount item = new ProductAmount();
				item.set_shop_id(cursor.getInt(0));
				item.set_product_id(cursor.getInt(1));
				item.set_amount(cursor.getDouble(2));
				item.set_price(cursor.getDouble(3));
				item.set_name(cursor.getString(4));
				item.set_discount(cursor.getDouble(5));
				item.set_bonus(cursor.getDouble(6));
				item.set_cat_id(cursor.getInt(7));
				item.set_updated(cursor.getInt(8) > 0 ? true : false);
				itemList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return item list
		return itemList;
	}

	/**
	 * Sums over the company's other shops, excluding shop_id: amount plus bonus, and
	 * price*(100-discount)/100*amount. For example, two other shops with price 100, discount 10
	 * and amounts 2 and 3 give amount 5 and total 450.
	 */
	public HashMap<String, Double> getProductsTodayQTY(int product_id, String action, int shop_id) {

		HashMap<String, Double> d = new HashMap<String, Double>();

		String selectQuery = "SELECT sum(" + AMOUNT + " + bonus), SUM((" + PRICE + "*(100-discount)/100)*" + AMOUNT
				+ ") FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + ACTION + "='" + action + "' and " + PRODUCT_ID + " = '"
				+ product_id + "' and " + SHOP_ID + " != '" + shop_id + "' AND " + ASP_ID + " = " + getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			d.put("amount", cursor.getDouble(0));
			d.put("total", cursor.getDouble(1));
		}
		cursor.close();
		return d;
	}

	public HashMap<String, Double> getProductsTotal(Integer shop_id, String action) {
		HashMap<String, Double> d = new HashMap<String, Double>();
		String selectQuery;
		String selectQueryDis;
		// total is the discounted value of the amounts, bonus is price*bonus and qty is amount
		// plus bonus. count is the number of distinct shops when shop_id is null and the number of
		// distinct products when one shop is given.
		if (shop_id == null) {
			selectQuery = "SELECT SUM((" + PRICE + "*(100-discount)/100)*" + AMOUNT + "), SUM(" + PRICE + " * bonus), "
					+ "COUNT(DISTINCT  " + SHOP_ID + "), SUM(" + AMOUNT + " + bonus) ";
			selectQuery += "FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + ACTION + "='" + action + "' AND " + ASP_ID + " = "
					+ getAsp();
			selectQueryDis = "";

		} else {
			selectQuery = "SELECT SUM((" + PRICE + "*(100-discount)/100)*" + AMOUNT + "), SUM(" + PRICE + " * bonus), "
					+ "COUNT(DISTINCT  " + PRODUCT_ID + "), SUM(" + AMOUNT + " + bonus) ";
			selectQuery += "FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + SHOP_ID + " = " + shop_id + " AND " + ACTION
					+ "='" + action + "' AND " + ASP_ID + " = " + getAsp();
			// For one shop, the activity's own discount is applied on top. Price 1000, discount 10
			// and amount 3 give a total of 2700, and an activity discount of 5 then gives a dtotal
			// of 2565.
			selectQueryDis = "SELECT discount FROM " + TABLE_ACTIVITY + " WHERE " + SHOP_ID + " = " + shop_id + " AND "
					+ ACTION + "='" + action + "' AND " + ASP_ID + " = " + getAsp();
		}

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			d.put("total", cursor.getDouble(0));
			d.put("dtotal", cursor.getDouble(0));
			d.put("bonus", cursor.getDouble(1));
			d.put("count", cursor.getDouble(2));
			d.put("qty", cursor.getDouble(3));
		}
		cursor.close();

		// The empty query string of the all-shops case fails the length test, so discount is 0
		// there and dtotal equals total.
		if (selectQueryDis.length() > 10) {
			Cursor cursor2 = db.rawQuery(selectQueryDis, null);
			if (cursor2.moveToFirst()) {
				Double total = d.get("total");
				Double dis = cursor2.getDouble(0);
				d.put("discount", dis);
				d.remove("dtotal");
				d.put("dtotal", total * (100 - dis) / 100);
			} else
				d.put("discount", 0.0);
			cursor2.close();
		} else
			d.put("discount", 0.0);

		return d;
	}

	public HashMap<String, Double> getActivityTotal(String action) {
		// Sums total_price and counts the activities of one action across all shops of the
		// company.
		HashMap<String, Double> d = new HashMap<String, Double>();
		String selectQuery = "SELECT " +
				"SUM(" + TOTAL_PRICE + "),COUNT(" + SHOP_ID + ") " +
				"FROM " + TABLE_ACTIVITY + " WHERE " + ACTION + " = '" + action + "' AND " + ASP_ID + " = " + getAsp();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			d.put("total", cursor.getDouble(0));
			d.put("count", cursor.getDouble(1));
		}
		cursor.close();
		return d;
	}

	/**
	 * Noatuud bulruudee avah zadalne
	 * 
	 * @return
	 */
	public List<Noatus> getNoatus() {

		// All noatus rows of the company, sorted by title descending in text order.
		List<Noatus> nList = new ArrayList<Noatus>();

		String selectQuery = "SELECT title,loto,ddtd,qrdata,padaan_head,padaan_rows,padaan_foot,total,save_time,rd,code,value FROM " + TABLE_NOATUS + " WHERE " + ASP_ID + " = " + getAsp() + " ORDER BY `title` DESC ";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Noatus noat = new Noatus();
				noat.set_title(cursor.getString(0));
				noat.set_loto(cursor.getString(1));
				noat.set_ddtd(cursor.getString(2));
				noat.set_qrdata(cursor.getString(3));
				noat.set_padaan_head(cursor.getString(4));
				noat.set_padaan_rows(cursor.getString(5));
				noat.set_padaan_foot(cursor.getString(6));
				noat.set_total(cursor.getDouble(7));
				noat.set_rd(cursor.getString(9));
				noat.set_code(cursor.getString(10));
				noat.set_value(cursor.getString(11));

				nList.add(noat);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return nList;
	}

	/**
	 * GET Edited shops
	 * 
	 * @return
	 */
	public JSONArray getEditedShopsJSON() {
		// Shops whose flags contain 'dite', which matches the edited flag, returned as JSON
		// objects with id, name, code, lat, lng and longstr and sorted by id. A row whose JSON
		// building fails is left out.
		JSONArray sList = new JSONArray();

		String selectQuery = "SELECT " + _ID + ", " + NAME + "," + CODE + "," + LAT + ", " + LNG + ",longstr FROM " + TABLE_SHOP + " WHERE " + "updated_flds like " + "'%dite%' AND " + ASP_ID + " = " + getAsp()
				+ " ORDER BY " + _ID + " ASC ";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				JSONObject shop = new JSONObject();
				try {
					shop.put("id", cursor.getInt(0));
					shop.put("name", cursor.getString(1));
					shop.put("code", cursor.getString(2));
					shop.put("lat", cursor.getDouble(3));
					shop.put("lng", cursor.getDouble(4));
					shop.put("longstr", cursor.getString(5));
					sList.put(shop);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());
		}
		cursor.close();

		// return item list
		return sList;
	}

	// Delete all old data for table
	public void truncateX(String tableName) {
		// An empty where clause deletes every row of the table for all companies. clear_table
		// limits the delete to the current company.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(tableName, "", null);
	}

	// Delete all old data of the current company for table
	public void clear_table(String tableName) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(tableName, ASP_ID + "=" + getAsp(), null);
	}

	// Returns row Count
	public long getRowCount(String tableName) {
		// Counts every row of the table, all companies included. getMessagesCount uses it, so it
		// counts the messages of every company.
		SQLiteDatabase db = this.getReadableDatabase();

		return DatabaseUtils.queryNumEntries(db, tableName);
	}

	public long getMessagesCount() {
		return getRowCount(TABLE_MESSAGE);
	}

	/**
	 * Getting _id and status of all rows of a table
	 * 
	 * @param tableName
	 * @return SparseIntArray id to status
	 */
	public SparseIntArray getAllStatusById(String tableName) {
		// The table must have _id, status and asp_id columns, as shops and products do. The map
		// runs from id to status.
		SparseIntArray status_map = new SparseIntArray();

		// Select All Query
		String selectQuery = "SELECT " + _ID + "," + STATUS + " FROM " + tableName + " WHERE " + ASP_ID + " = "
				+ getAsp();
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					status_map.put(cursor.getInt(0), cursor.getInt(1));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return status_map;
	}

	/**
	 * Getting key and status of all rows of a table
	 * 
	 * @param tableName
	 * @return HashMap key to status
	 */
	public HashMap<String, Integer> getAllStatusByKey(String tableName) {
		// Keyed by the key column, which only products has among the tables created here. A
		// repeated key keeps the last status read.
		HashMap<String, Integer> status_map = new HashMap<String, Integer>();

		// Select All Query
		String selectQuery = "SELECT " + KEY + "," + STATUS + " FROM " + tableName + " WHERE " + ASP_ID + " = "
				+ getAsp();
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					status_map.put(cursor.getString(0), cursor.getInt(1));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return status_map;
	}

	/**
	 * Getting status by id from a table
	 * 
	 * @param tableName
	 * @param shop_id
	 * @return int status
	 */
	public int getStatusById(String tableName, int shop_id) {
		// Returns -1 when the id has no row in the current company.
		int status = -1;

		String selectQuery = "SELECT " + STATUS + " FROM " + tableName + " WHERE " + _ID + "=" + shop_id + " AND "
				+ ASP_ID + " = " + getAsp();
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					status = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return status;
	}

	/**
	 * Clears the edited flag of all shops
	 */
	public void clearShop_Edited() {
		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {
			// Removes the word edited from every flagged shop of the company. The empty parts left
			// behind are ignored by getShopUpdated.
			String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'edited', '' )  "
					+ "WHERE updated_flds !='' and " + ASP_ID + "= " + getAsp() + " ;";
			db.execSQL(uQuery);
		}
	}

	/**
	 * Sync hiesn dooroh zardluud zahialga, orlogo, borluult tatan synchronize
	 * hiigdsen
	 */
	public void clearShop_IsFlds() {
		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {
			// Strips six action words one UPDATE at a time: order, comment, orlogo, payment, tatan
			// and toollogo. The words sell, remove, photo, achilt and edited stay in place.
			String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'order', '' ) WHERE updated_flds !='' and " + ASP_ID + "= " + getAsp();
			db.execSQL(uQuery);
			uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'comment', '' ) WHERE updated_flds !='' and " + ASP_ID + "= " + getAsp();
			db.execSQL(uQuery);
			uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'orlogo', '' ) WHERE updated_flds !='' and " + ASP_ID + "= " + getAsp();
			db.execSQL(uQuery);
			uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'payment', '' ) WHERE updated_flds !='' and " + ASP_ID + "= " + getAsp();
			db.execSQL(uQuery);
			uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'tatan', '' ) WHERE updated_flds !='' and " + ASP_ID + "= " + getAsp();
			db.execSQL(uQuery);
			uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'toollogo', '' ) WHERE updated_flds !='' and " + ASP_ID + "= " + getAsp();
			db.execSQL(uQuery);

		}
	}

	/**
	 * Marks the shop as having a photo to send
	 */
	public void setShopIsPhoto(int shop_id) {
		// Reads the current flags first and writes them back with photo added, so the shop's other
		// flags are kept.
		HashMap<String, Boolean> flags = getShopUpdated(shop_id);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues valueshop = new ContentValues();
		flags.put("photo", true);
		valueshop.put("updated_flds", get_updatedlist_str(flags));
		db.update(TABLE_SHOP, valueshop, _ID + " = " + shop_id + " and " + ASP_ID + "= " + getAsp(), null);
	}

	/**
	 * Clears the photo flag of all shops
	 */
	public void setAllPhotoSent() {
		SQLiteDatabase db = this.getWritableDatabase();

		// '%hot%' selects the shops whose flags contain photo before the word is removed.
		String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, 'photo', '' )  "
				+ "WHERE updated_flds LIKE '%hot%' and " + ASP_ID + "= " + getAsp();
		db.execSQL(uQuery);
	}

	/**
	 * Marks the shop as having a comment to send
	 */
	public void setShopIsComment(int shop_id) {
		HashMap<String, Boolean> flags = getShopUpdated(shop_id);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues valueshop = new ContentValues();
		flags.put("comment", true);
		valueshop.put("updated_flds", get_updatedlist_str(flags));
		db.update(TABLE_SHOP, valueshop, _ID + " = " + shop_id + " and " + ASP_ID + "= " + getAsp(), null);
	}

	/**
	 * Saves a product amount, or deletes it when amount and bonus are zero, and
	 * flags the shop with the action
	 */
	public void addOrUpdateProductAmount(HashMap<String, Boolean> flags, ProductAmount pa) {
		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {
			// A zero amount with a zero bonus deletes the row instead of saving it. This path
			// binds its values as arguments and leaves the shop flags untouched.
			if (pa.get_amount() == 0 && pa.get_bonus() == 0)
				db.delete(TABLE_PRODUCT_AMOUNT,
						SHOP_ID + "=? and " + ACTION + "=? and " + PRODUCT_ID + "=? and " + ASP_ID + "=?", new String[] {
								pa.get_shop_id() + "", pa.get_action(), pa.get_product_id() + "", getAsp() + "" });
			else {
				ContentValues values = new ContentValues();
				values.put(SHOP_ID, pa.get_shop_id());
				values.put(ASP_ID, getAsp());
				values.put(PRODUCT_ID, pa.get_product_id());
				values.put(NAME, pa.get_name());
				values.put(AMOUNT, pa.get_amount());
				values.put(PRICE, pa.get_price());
				values.put(ACTION, pa.get_action());
				values.put("discount", pa.get_discount());
				values.put("bonus", pa.get_bonus());
				values.put("cat_id", pa.get_cat_id());
				// The replace is keyed on shop, product, action and company, so a repeated call
				// for the same product overwrites the amount instead of adding to it.
				db.replace(TABLE_PRODUCT_AMOUNT, null, values);
				Log.d("update amount ", values.toString());
				ContentValues valueshop = new ContentValues();
				// flags must be the shop's current flags, as getShopUpdated returns them. The shop's
				// updated_flds is overwritten with flags, so any flag missing from it is lost. Shop id
				// 0 has no shop row, so it gets no flag.
				if (pa.get_shop_id() != 0) {
					if (pa.get_action().equals("sell"))
						flags.put("sell", true);
					if (pa.get_action().equals("order"))
						flags.put("order", true);
					if (pa.get_action().equals("orlogo"))
						flags.put("orlogo", true);
					if (pa.get_action().equals("tatan"))
						flags.put("tatan", true);
					if (pa.get_action().equals("payment"))
						flags.put("payment", true);
					if (pa.get_action().equals("toollogo"))
						flags.put("toollogo", true);
					if (pa.get_action().equals("remove"))
						flags.put("remove", true);
					if (pa.get_action().equals("achilt"))
						flags.put("achilt", true);
					// The map is empty only when the action is none of the listed words and no
					// flag was set before; updated_flds is then left alone.
					if (flags.size() > 0) {
						valueshop.put("updated_flds", get_updatedlist_str(flags));
						Log.d("updated_flds", get_updatedlist_str(flags));
						db.update(TABLE_SHOP, valueshop, _ID + " = " + pa.get_shop_id() + " and " + ASP_ID + "=" + getAsp(),
								null);
					}
				}
			}
		}
	}

	/**
	 * Settings hadgalah
	 * 
	 * @param id
	 * @param value
	 */
	public void addOrUpdateSettings(String id, String value) {
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put(_ID, id);
		values.put(ASP_ID, getAsp());
		values.put(VALUE, value);
		// Replace on the UNIQUE(_id, asp_id) constraint swaps out this key's old value for the
		// current company.
		db.replace(TABLE_SETTINGS, null, values);
	}

	/**
	 * add multiple settings
	 * 
	 * @param SList
	 */
	public void addOrUpdateSettingsMultiple(List<Settings> SList) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Writes all settings in one transaction, using the same replace rule as
		// addOrUpdateSettings.
		db.execSQL("BEGIN TRANSACTION");
		for (Settings iset : SList) {
			ContentValues values = new ContentValues();
			values.put(_ID, iset.get_key());
			values.put(ASP_ID, getAsp());
			values.put(VALUE, iset.get_value());
			db.replace(TABLE_SETTINGS, null, values);
		}
		db.execSQL("END TRANSACTION");
	}

	/**
	 * get price type name
	 * 
	 * @param price_id
	 * @return
	 */
	public String getPriceTypeNamebyID(int price_id) {
		// Returns the price category name, or an empty string when no category matches.
		String p = "";
		String selectQuery = "SELECT name FROM " + TABLE_PRICE_CAT + " WHERE _id='" + price_id + "' and " + ASP_ID + " = "
				+ getAsp();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				p = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return p;
	}

	/**
	 * get Plan name by id
	 * 
	 * @param plan_id
	 * @return
	 */
	public String getPlanNamebyID(int plan_id) {
		// Returns the plan name, or an empty string when no plan matches.
		String p = "";
		String selectQuery = "SELECT name FROM " + TABLE_SHOP_PLAN + " WHERE _id='" + plan_id + "' and " + ASP_ID + " = "
				+ getAsp();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				p = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return p;
	}

	/**
	 * get settings by id
	 * 
	 * @param id
	 * @return
	 */
	public String getSetting(String id) {
		// Returns the setting's value for the current company, or an empty string when the key is
		// absent.
		String p = "";
		String selectQuery = "SELECT " + VALUE + " FROM " + TABLE_SETTINGS + " WHERE _id='" + id + "' and " + ASP_ID + " = "
				+ getAsp();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				p = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return p;
	}

	/**
	 * get setting int value
	 * 
	 * @param id
	 * @param def
	 * @return
	 */
	public int getSettingInt(String id, int def) {
		// Falls back to def when the key is absent or its value does not parse: '15' gives 15,
		// while 'abc' or an empty value gives def.
		String p = "" + def;
		int val = def;
		boolean found = false;
		String selectQuery = "SELECT " + VALUE + " FROM " + TABLE_SETTINGS + " WHERE _id='" + id + "' and " + ASP_ID + " = "
				+ getAsp();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				p = cursor.getString(0);
				found = true;
			} while (cursor.moveToNext());
		}
		cursor.close();
		if (found) {
			try {
				val = Integer.valueOf(p);
			} catch (Exception e) {
				val = def;
			}
		}
		return val;
	}

	/**
	 * get settings without company filter
	 * 
	 * @param id
	 * @return
	 */
	public String getSettingOld(String id) {
		// Reads the key without the company filter. When several companies hold it, the last row
		// read wins.
		String p = "";
		String selectQuery = "SELECT " + VALUE + " FROM " + TABLE_SETTINGS + " WHERE _id='" + id + "';";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				p = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return p;
	}

	/**
	 * get settings by id with default
	 * 
	 * @param id
	 * @param def
	 * @return
	 */
	public String getSettingDef(String id, String def) {
		// A stored empty value also yields def, so def covers both a missing key and a blank
		// value.
		String p = def;
		String selectQuery = "SELECT " + VALUE + " FROM " + TABLE_SETTINGS + " WHERE _id='" + id + "' and " + ASP_ID + " = "
				+ getAsp();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				p = cursor.getString(0);
				if (p.length() == 0)
					p = def;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return p;
	}

	/**
	 * Deletes a single product amount by shop, product and action
	 * 
	 * @param shop_id
	 * @param product_id
	 * @param action
	 */
	public void removeProductAmount(int shop_id, int product_id, String action) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Deletes one product's amount for a shop and action. Unlike addOrUpdateProductAmount, it
		// leaves the shop flags alone.
		db.delete(TABLE_PRODUCT_AMOUNT, SHOP_ID + "=" + shop_id + " AND " + PRODUCT_ID + "=" + product_id + " AND " + ACTION
				+ "='" + action + "' and " + ASP_ID + " = " + getAsp(), null);
	}

	/**
	 * Deletes the amounts of a product for all actions except remove, tatan and
	 * orlogo
	 * 
	 * @param product_id
	 */
	public void removeProductAllAct(int product_id) {
		String acts = "('remove','tatan','orlogo') ";
		SQLiteDatabase db = this.getReadableDatabase();
		// Deletes the product's amounts in every shop for all actions except remove, tatan and
		// orlogo.
		db.delete(TABLE_PRODUCT_AMOUNT, ACTION + " not in " + acts + " and " + PRODUCT_ID + "=" + product_id + " AND "
				+ ASP_ID + " = " + getAsp(), null);
	}

	// Returns row Count
	public int getRowCount(int shop_id, String Act) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts the product amount rows of one shop and action for the current company.
		// removeActivityZero uses it to find activities with no amounts.
		String selectQueryRows = "SELECT " + SHOP_ID + "," + ACTION + " FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + SHOP_ID
				+ "=" + shop_id + " AND " + ACTION + "='" + Act + "' and " + ASP_ID + " = " + getAsp();
		Cursor cursor = db.rawQuery(selectQueryRows, null);
		return cursor.getCount();
	}

	/**
	 * Deletes sell and order activities that have no product amount rows
	 */
	public void removeActivityZero() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Walks the company's sell and order activities and deletes each one for which getRowCount
		// finds no amount rows.
		String selectQuery = "SELECT " + SHOP_ID + "," + ACTION + " FROM " + TABLE_ACTIVITY + " WHERE ("
				+ ACTION + " in ('sell','order'))and  " + ASP_ID + " = " + getAsp();
		Cursor cursor = db.rawQuery(selectQuery, null);
		int shop_id;
		int count;
		String act;
		if (cursor.moveToFirst()) {
			do {
				shop_id = cursor.getInt(0);
				act = cursor.getString(1);
				count = this.getRowCount(shop_id, act);
				if (count == 0) {
					db.delete(TABLE_ACTIVITY, SHOP_ID + "=" + shop_id + " AND " + ACTION + "='" + act + "' and " + ASP_ID + " = "
							+ getAsp(), null);
					db.delete(TABLE_PRODUCT_AMOUNT, SHOP_ID + "=" + shop_id + " AND " + ACTION + "='" + act + "' and " + ASP_ID
							+ " = " + getAsp(), null);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Deletes all product amounts of a shop for an action
	 * 
	 * @param action
	 * @param shop_id
	 */
	public void removeProductAmount(String action, int shop_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		System.out.println("Delete " + action);
		// Deletes the amounts only; the activity row and the shop flags stay.
		db.delete(TABLE_PRODUCT_AMOUNT, SHOP_ID + "=" + shop_id + " AND " + ACTION + "='" + action + "' and " + ASP_ID + " = "
				+ getAsp(), null);
	}

	/**
	 * Delete activity
	 * 
	 * @param action
	 * @param shop_id
	 */
	public void removeActivity(String action, int shop_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		System.out.println("Delete " + action);
		// mysal is cleared for every shop of the company at once. Any other action deletes only
		// this shop's activity and amounts and strips the action word from its flags.
		if (action.equals("mysal")) {
			db.delete(TABLE_ACTIVITY, ACTION + "='" + action + "' and " + ASP_ID + " = " + getAsp(), null);
			db.delete(TABLE_PRODUCT_AMOUNT, ACTION + "='" + action + "' and " + ASP_ID + " = " + getAsp(), null);

		} else {
			db.delete(TABLE_ACTIVITY, SHOP_ID + "=" + shop_id + " AND " + ACTION + "='" + action + "' and " + ASP_ID
					+ " = " + getAsp(), null);
			db.delete(TABLE_PRODUCT_AMOUNT, SHOP_ID + "=" + shop_id + " AND " + ACTION + "='" + action + "' and " + ASP_ID
					+ " = " + getAsp(), null);
			// Clear the action flag of the shop
			String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, '" + action
					+ "', '' ) WHERE " + _ID + " = " + shop_id + " and " + ASP_ID + " = " + getAsp();
			db.execSQL(uQuery);
		}
	}

	/**
	 * Inserts or replaces a shop comment
	 * 
	 * @param new_comment
	 */

	public void insertComment(Comment new_comment) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// One comment per shop and company, so this overwrites the earlier comment.
		values.put(SHOP_ID, new_comment.getShop_id());
		values.put(ASP_ID, getAsp());
		values.put(COMMENT, new_comment.getComment());
		values.put(RATING, new_comment.getRating());
		values.put(DATE, new_comment.getModdate());
		db.replace(TABLE_COMMENT, null, values);
	}

	public int getCommentsCount(int shop_id) {
		int count = 0;
		// With comments keyed by shop and company, the count is either 0 or 1.
		String selectQuery = "SELECT COUNT(" + SHOP_ID + ") FROM " + TABLE_COMMENT + " WHERE " + SHOP_ID + "='" + shop_id
				+ "' and " + ASP_ID + " = " + getAsp();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				count = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return count;
	}

	public int getPhotoCount(int shopID) {
		String shopFilter = "";
		// A shop id of 0 or more filters by shop. A negative id drops the filter and counts all
		// photos of the company.
		if (shopID >= 0)
			shopFilter = " " + SHOP_ID + " = '" + shopID + "' and ";

		String selectQuery = "SELECT " + _ID + " FROM " + TABLE_PHOTO + " WHERE " + shopFilter + " " + ASP_ID + " = " + getAsp()
				+ " ORDER BY " + "ftime" + " ASC ";
		Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public List<myPhoto> getPhotos(int shopID, String type) {
		List<myPhoto> photoList = new ArrayList<myPhoto>();
		String whr = "";
		// An empty type returns every photo of the shop, oldest first by ftime.
		if (type.length() > 0)
			whr = " and ftype = '" + type + "'";
		String selectQuery = "SELECT " + _ID + "," + "fname,fdata,ftime,ftype" + " FROM " + TABLE_PHOTO + " WHERE "
				+ SHOP_ID + " = '" + shopID + "' " + whr + " AND " + ASP_ID + " = " + getAsp() + " ORDER BY " + "ftime"
				+ " ASC ";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				myPhoto photo = new myPhoto();
				photo.set_id(cursor.getInt(0));
				photo.set_fname(cursor.getString(1));
				photo.set_fdata(cursor.getString(2));
				photo.set_ftime(cursor.getLong(3));
				photo.set_ftype(cursor.getString(4));
				photoList.add(photo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return photoList;
	}

	public myPhoto getPhotoSend() {
		myPhoto photo = null;
		// Returns the oldest photo of the company together with its shop id, or null when there is
		// none.
		String selectQuery = "SELECT " + _ID + "," + "fname,fdata,ftime,ftype,"
				+ SHOP_ID + " FROM " + TABLE_PHOTO + " WHERE " + ASP_ID + " = " + getAsp() + " ORDER BY " + "ftime"
				+ " ASC  limit 1";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			photo = new myPhoto();
			photo.set_id(cursor.getInt(0));
			photo.set_fname(cursor.getString(1));
			photo.set_fdata(cursor.getString(2));
			photo.set_ftime(cursor.getLong(3));
			photo.set_ftype(cursor.getString(4));
			photo.set_shop_id(cursor.getInt(5));
		}
		cursor.close();
		return photo;
	}

	public List<Comment> getAllComments() {
		List<Comment> commentList = new ArrayList<Comment>();
		// Comments with non-empty text, oldest first.
		String selectQuery = "SELECT " + SHOP_ID + "," + COMMENT + "," + RATING + "," + DATE + " FROM " + TABLE_COMMENT
				+ " WHERE " + COMMENT + " !='' AND " + ASP_ID + " = " + getAsp() + " ORDER BY " + DATE + " ASC ";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Comment comment = new Comment();

				comment.setShop_id(cursor.getInt(0));
				comment.setComment(cursor.getString(1));
				comment.setRating(cursor.getString(2));
				comment.setModdate(cursor.getLong(3));
				commentList.add(comment);

			} while (cursor.moveToNext());

		}

		cursor.close();
		return commentList;
	}

	public List<Company> getCompanies() {
		List<Company> comlist = new ArrayList<Company>();
		// Lists every company, with no aspId filter, and marks as selected the one whose id equals
		// aspId. WHERE 1 matches every row.
		String selectQuery = "SELECT " + _ID + "," + NAME + " FROM " + "company" + " WHERE " + 1 + " ORDER BY " + NAME
				+ " ASC ";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Company com = new Company(cursor.getInt(0), cursor.getString(1));
				Log.d("company", "id:" + cursor.getInt(0) + " title:" + cursor.getString(1));
				if (getAsp().equals("" + com.getId()))
					com.setSel(true);
				comlist.add(com);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return comlist;
	}

	/**
	 * get comment by shop id
	 * 
	 * @param shop_id
	 * @return Comment
	 */
	public Comment getShopComments(Integer shop_id) {
		// Returns an empty Comment, never null, when the shop has no comment.
		Comment comment = new Comment();
		String selectQuery = "SELECT " + SHOP_ID + "," + COMMENT + "," + RATING + "," + DATE + " FROM " + TABLE_COMMENT
				+ " WHERE " + SHOP_ID + " = " + shop_id + " and " + ASP_ID + " = " + getAsp() + "  ORDER BY " + DATE
				+ " ASC ";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {

				comment.setShop_id(cursor.getInt(0));
				comment.setComment(cursor.getString(1));
				comment.setRating(cursor.getString(2));
				comment.setModdate(cursor.getLong(3));

			} while (cursor.moveToNext());
		}
		cursor.close();

		return comment;
	}

	/**
	 * Joins the set flags with commas
	 * 
	 * @param _updatedlist
	 * @return flags such as "order,comment"
	 */
	public String get_updatedlist_str(HashMap<String, Boolean> _updatedlist) {
		// Joins the true flags of four or more characters with commas. For example, {order=true,
		// sell=false, comment=true} gives order,comment or comment,order, since HashMap order is
		// unspecified. An empty or all-false map gives an empty string.
		String f = "";
		String taslal = "";
		for (Map.Entry<String, Boolean> entry : _updatedlist.entrySet()) {
			String key = entry.getKey();

			Boolean value = entry.getValue();

			if (value && key.length() > 3) {
				f += taslal + key;
				taslal = ",";
			}
		}
		return f;
	}

	/**
	 * Inserts or replaces an activity
	 * 
	 * @param act
	 * 
	 */
	public void addOrUpdateActivity(MyActivity act) {
		// The flags are read before the activity is written, so the update below starts from the
		// shop's current set.
		HashMap<String, Boolean> flags = getShopUpdated(act.get_shop_id());
		Log.d("update Act", " type:" + act.get_type() + " ACTION:" + act.get_action() + " comment:" + act.get_comment());
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ACTION, act.get_action());
		values.put(ASP_ID, getAsp());
		values.put(SHOP_ID, act.get_shop_id());
		values.put(QUANTITY, act.get_quantity());
		values.put(TOTAL_PRICE, act.getTotal_price());
		values.put(TYPE, act.get_type());
		values.put(COMMENT, act.get_comment());
		values.put(DATE, act.get_moddate());
		values.put("order_id", act.get_order_id());
		values.put("product_set_id", act.get_product_set_id());
		values.put("product_price_id", act.get_product_price_id());
		values.put("deliverdate", act.get_deliverdate());
		values.put("rd", act.get_rd());
		values.put("local", act.get_local());
		values.put("ploc", act.get_ploc());
		values.put("updated", act.is_updated() ? 1 : 0);
		values.put("discount", act.get_after_discount());
		values.put("usersign", act.get_usersign());
		// Replace on (shop_id, action, asp_id) overwrites the shop's earlier activity of the same
		// action.
		db.replace(TABLE_ACTIVITY, null, values);
		// A shop is flagged only when its id is not 0 and the activity has a positive total or is
		// a payment: an order with total 0 is saved but not flagged, while a payment of 0 is
		// flagged. achilt is not among the words handled here.
		if (act.get_shop_id() != 0 && (act.getTotal_price() > 0 || act.get_action().equals("payment"))) {
			if (act.get_action().equals("sell"))
				flags.put("sell", true);
			if (act.get_action().equals("order"))
				flags.put("order", true);
			if (act.get_action().equals("orlogo"))
				flags.put("orlogo", true);
			if (act.get_action().equals("tatan"))
				flags.put("tatan", true);
			if (act.get_action().equals("payment"))
				flags.put("payment", true);
			if (act.get_action().equals("toollogo"))
				flags.put("toollogo", true);
			if (act.get_action().equals("remove"))
				flags.put("remove", true);
			if (flags.size() > 0) {
				ContentValues valueshop = new ContentValues();
				valueshop.put("updated_flds", get_updatedlist_str(flags));
				Log.d("updated_flds", get_updatedlist_str(flags));
				db.update(TABLE_SHOP, valueshop, _ID + " = " + act.get_shop_id() + " and " + ASP_ID + " = " + getAsp(),
						null);
			}
		}
		// The report is built from the product amounts already stored for this shop and action, so
		// they must be saved before this method is called.
		AddLog_activityData(act);
	}

	/**
	 * get activity total price for shop by action type
	 * 
	 * @param shop_id
	 * @param action
	 * @return
	 */
	public double getMyActivityPrice(int shop_id, String action) {
		double total_price = 0;
		// Returns the stored total_price, or 0 when the shop has no activity for this action.
		String selectQuery = "SELECT " + TOTAL_PRICE + " FROM " + TABLE_ACTIVITY + " WHERE " + SHOP_ID + "=" + shop_id
				+ " AND " + ACTION + "='" + action + "' and " + ASP_ID + " = " + getAsp();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				total_price = cursor.getDouble(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return total_price;
	}

	/*
	 * Delete all activities except orders
	 */
	public void clear_OtherActivity() {

		String selectQuery = "SELECT " + SHOP_ID + "," + "action FROM " + TABLE_ACTIVITY + " WHERE " + ASP_ID + "="
				+ getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		db.execSQL("BEGIN TRANSACTION");

		// looping through all rows
		if (cursor.moveToFirst()) {
			do {
				int shopID = cursor.getInt(0);
				String act = cursor.getString(1);
				// Deletes each non-order activity with its amounts and strips its action word from
				// the shop's flags. Shop 0 has no shop row, so it gets no UPDATE.
				if (!act.equals("order")) {
					db.execSQL("DELETE FROM " + TABLE_ACTIVITY + " WHERE " + SHOP_ID + " = " + shopID + " and " + ACTION
							+ " = '" + act + "' and " + ASP_ID + "=" + getAsp());
					db.execSQL("DELETE FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + SHOP_ID + " = '" + shopID + "' and "
							+ ACTION + " = '" + act + "' and " + ASP_ID + "=" + getAsp());
					if (shopID != 0) {
						String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, '" + act
								+ "', '' ) WHERE " + _ID + " = " + shopID + " and " + ASP_ID + "=" + getAsp();
						db.execSQL(uQuery);
					}
				}

			} while (cursor.moveToNext());
		}
		db.execSQL("END TRANSACTION");
		cursor.close();
	}

	/*
	 * Delete sent, not updated activities older than the timeout
	 */
	public void clear_OldActivity(Long timeout) {
		// timeout is in milliseconds; 86400000 removes rows whose moddate is more than a day old.
		// Only rows marked by the success path of addOrderIDMultiple (total_price 1, updated 0)
		// are deleted, along with their amounts and flags.
		Long now = System.currentTimeMillis() - timeout;
		String selectQuery = "SELECT " + SHOP_ID + ",action FROM " + TABLE_ACTIVITY + " WHERE " + TOTAL_PRICE
				+ " = 1 and " + "updated = 0 and " + DATE + " < " + now + " and " + ASP_ID + "=" + getAsp();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		db.execSQL("BEGIN TRANSACTION");

		// looping through all rows
		if (cursor.moveToFirst()) {
			do {
				int shopID = cursor.getInt(0);
				String act = cursor.getString(1);

				db.execSQL("DELETE FROM " + TABLE_ACTIVITY + " WHERE " + SHOP_ID + " = " + shopID + " and " + ACTION
						+ " = '" + act + "' and " + ASP_ID + "=" + getAsp() + ";");
				db.execSQL("DELETE FROM " + TABLE_PRODUCT_AMOUNT + " WHERE " + SHOP_ID + " = '" + shopID + "' and "
						+ ACTION + " = '" + act + "' and " + ASP_ID + "=" + getAsp() + ";");
				if (shopID != 0) {
					String uQuery = "UPDATE " + TABLE_SHOP + " SET " + "updated_flds = replace( updated_flds, '" + act
							+ "', '' ) WHERE " + _ID + " = " + shopID + " and " + ASP_ID + "=" + getAsp() + ";";
					db.execSQL(uQuery);
				}

			} while (cursor.moveToNext());
		}
		db.execSQL("END TRANSACTION");
		cursor.close();
	}

	/**
	 * Adds the color2 column to shops when the query on it fails
	 */
	public void dbcheck() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteDatabase dr = this.getWritableDatabase();

		// rawQuery compiles the statement at once, so a missing color2 column throws here and the
		// catch adds the column. An existing column leaves the schema unchanged.
		try {
			db.rawQuery("SELECT " + "color2 " + " FROM " + TABLE_SHOP + " WHERE " + ASP_ID + "=" + getAsp() + " limit 1;",
					null);
		} catch (Exception e) {
			dr.execSQL("ALTER TABLE shops ADD COLUMN color2 INTEGER;");
		}

	}

	/**
	 * get all activity
	 * 
	 * @return List<MyActivity>
	 */
	public List<MyActivity> getMyActivityAllSaved(int is_updated) {
		List<MyActivity> aList = new ArrayList<MyActivity>();
		String selectQuery = "SELECT " + SHOP_ID + "," + QUANTITY + "," + TOTAL_PRICE + "," + ACTION + "," + TYPE
				+ "," + COMMENT + "," + DATE + ",deliverdate,order_id,product_set_id,product_price_id,rd,local,usersign,discount,ploc,updated FROM "
				+ TABLE_ACTIVITY + " WHERE " + ASP_ID + "=" + getAsp();
		// Any value below 3, such as 0 or 1, filters on the updated column; 3 or more returns
		// every activity of the company. Columns are read by their position in the SELECT list,
		// with updated at 16.
		if (is_updated < 3)
			selectQuery += " and updated = " + is_updated + " ";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				long l = cursor.getLong(9);
				Log.d("set activity ", "order data : set_order_id " + l + " set_shop_id " + cursor.getLong(1));
				MyActivity act = new MyActivity();
				act.set_shop_id(cursor.getInt(0));
				act.set_quantity(cursor.getLong(1));
				act.setTotal_price(cursor.getDouble(2));
				act.set_action(cursor.getString(3));
				act.set_type(cursor.getInt(4));
				act.set_comment(cursor.getString(5));
				act.set_moddate(cursor.getLong(6));
				act.set_deliverdate(cursor.getLong(7));
				act.set_order_id(cursor.getLong(8));
				act.set_product_set_id(cursor.getInt(9));
				act.set_product_price_id(cursor.getInt(10));
				act.set_rd(cursor.getString(11));
				act.set_local(cursor.getInt(12));
				act.set_usersign(cursor.getString(13));
				act.set_after_discount(cursor.getDouble(14));
				act.set_ploc(cursor.getInt(15));
				act.set_updated(cursor.getInt(16) > 0 ? true : false);
				aList.add(act);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return aList;
	}

	/**
	 * get activity of a shop by action
	 * 
	 * @param shop_id
	 * @param action
	 * @return MyActivity
	 */
	public MyActivity getMyActivity(int shop_id, String action) {
		// Never returns null. When no row matches, the activity holds only the given shop id and
		// action, with every other field at its default.
		MyActivity act = new MyActivity();
		act.set_shop_id(shop_id);
		act.set_action(action);
		String selectQuery = "SELECT " + SHOP_ID + "," + QUANTITY + "," + TOTAL_PRICE + "," + ACTION + "," + TYPE
				+ "," + COMMENT + "," + DATE + ",deliverdate,order_id,product_set_id,product_price_id,rd,local,usersign,discount,updated,head_str,ploc FROM "
				+ TABLE_ACTIVITY + " WHERE " + SHOP_ID + " = " + shop_id + " AND " + ACTION + "='" + action + "' and "
				+ ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			act.set_quantity(cursor.getLong(1));
			act.setTotal_price(cursor.getDouble(2));
			act.set_type(cursor.getInt(4));
			act.set_comment(cursor.getString(5));
			act.set_moddate(cursor.getLong(6));
			act.set_deliverdate(cursor.getLong(7));
			act.set_order_id(cursor.getLong(8));
			act.set_product_set_id(cursor.getInt(9));
			act.set_product_price_id(cursor.getInt(10));
			act.set_rd(cursor.getString(11));
			act.set_local(cursor.getInt(12));
			act.set_usersign(cursor.getString(13));
			act.set_after_discount(cursor.getDouble(14));
			act.set_updated(cursor.getInt(15) > 0 ? true : false);
			act.set_head(cursor.getString(16));
			act.set_ploc(cursor.getInt(17));

		}
		cursor.close();

		// return act
		return act;
	}

	/**
	 * shop_id in uud butsaa
	 * 
	 * @return
	 */
	public ArrayList<Integer> getShopsWithComment() {
		ArrayList<Integer> itemList = new ArrayList<Integer>();

		// Ids of the company's shops whose comment text is not empty.
		String selectQuery = "SELECT " + SHOP_ID + " FROM " + TABLE_COMMENT + " WHERE length(" + COMMENT + ")>0 and "
				+ ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				itemList.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return itemList;
	}

	/**
	 * Returns a free negative id below the smallest shop id
	 * 
	 * @return int
	 */
	public int getOtherShopId() {
		int min = 0;
		String selectQuery = "SELECT MIN(" + _ID + ") FROM " + TABLE_SHOP + " WHERE " + ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				min = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Local ids count down below zero: a smallest id of 5 or 0 gives -1, and a smallest id of
		// -3 gives -4, so each new local shop gets an id below every id the company holds.
		if (min > 0)
			min = -1;
		else
			min -= 1;

		return min;
	}

	/*
	 * Delete server shops without local changes and all shop plans
	 */
	public void removeShopsExceptOthers() {
		// Deletes server shops (positive ids) whose flags are NULL, empty or a bare comma; shops
		// with pending flags and all local shops stay. For example, 'order,comment' becomes ','
		// after clearShop_IsFlds and is deleted, while 'sell,' is kept. All shop plans of every
		// company are deleted as well.
		String sqlwhere = _ID + " > 0 and  (updated_flds IS NULL or updated_flds = '' or updated_flds = ',' ) and "
				+ ASP_ID + "=" + getAsp() + ";";
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("ganaa delete", sqlwhere);
		db.delete(TABLE_SHOP, sqlwhere, null);
		db.delete(TABLE_SHOP_PLAN, "", null);
	}

	public boolean shopHasData(int shop_id) {
		// True when the shop has at least one activity, comment or photo in the current company.
		int count_data = 0;
		int count_comment = 0;
		String selectQuery = "SELECT COUNT(" + SHOP_ID + ") FROM " + TABLE_ACTIVITY + " WHERE " + SHOP_ID + "='" + shop_id
				+ "' and " + ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				count_data = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		selectQuery = "SELECT COUNT(" + SHOP_ID + ") FROM " + TABLE_COMMENT + " WHERE " + SHOP_ID + "='" + shop_id + "' and "
				+ ASP_ID + "=" + getAsp() + ";";
		db = this.getReadableDatabase();

		cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				count_comment = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		int count_photo = getPhotoCount(shop_id);

		if (count_data + count_comment + count_photo > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * remove a shop
	 * 
	 * @param shop_id
	 */
	public void removeShopById(int shop_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes the shop row only; its activities, amounts, comments and photos remain.
		db.delete(TABLE_SHOP, _ID + "=" + shop_id + " and " + ASP_ID + "=" + getAsp() + ";", null);
	}

	/**
	 * save photo comment
	 * 
	 * @param shop_id
	 * @param comment
	 */
	public void savePhotoComment(int shop_id, String comment) {
		// photocomments has no key, so each call adds a row stamped with the current time.
		// getPhotoCommentByShopId returns the last row it reads.
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put(SHOP_ID, shop_id);
		values.put(ASP_ID, getAsp());
		values.put(DATE, System.currentTimeMillis());
		values.put(COMMENT, comment);

		db.replace(TABLE_PHOTO_COMMENT, null, values);
	}

	/**
	 * get photo comment to String
	 * 
	 * @param shop_id
	 * @return String=photocomment
	 */
	public String getPhotoCommentByShopId(int shop_id) {
		String comment = "";
		String selectQuery = "SELECT " + COMMENT + "," + DATE + " FROM " + TABLE_PHOTO_COMMENT + " WHERE " + SHOP_ID
				+ "= " + shop_id + " and " + ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					comment = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return comment;
	}

	public JSONArray getAllPhotoComments() {
		JSONArray clist = new JSONArray();

		// Every photo comment of the company as a JSON object with shop_id, date and comment keys.
		String selectQuery = "SELECT " + SHOP_ID + "," + DATE + "," + COMMENT + " FROM " + TABLE_PHOTO_COMMENT
				+ " WHERE " + ASP_ID + "=" + getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					JSONObject com = new JSONObject();
					try {
						com.put("shop_id", cursor.getInt(0));
						com.put("date", cursor.getLong(1));
						com.put("comment", cursor.getString(2));
						clist.put(com);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return clist;
	}
	
	public JSONArray getCardLog() {
		JSONArray clist = new JSONArray();

		// The company's card scans as JSON objects with num, tag, act and date.
		String selectQuery = "SELECT num,tag,act,moddate FROM " + TABLE_CARDLOG
				+ " WHERE " + ASP_ID + "=" + getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					JSONObject com = new JSONObject();
					
					try {
						com.put("num", cursor.getString(0));
						com.put("tag", cursor.getString(1));
						com.put("act", cursor.getString(2));
						com.put("date", cursor.getLong(3));
						clist.put(com);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return clist;
	}

	/**
	 * Replaces old shop ids with new ones in all shop related tables
	 * 
	 * @param idlist
	 */
	public void updateNEWID(JSONArray idlist) {
		// Each element has the form {"oldID": ..., "newID": ...}, e.g. a local -2 becoming 351.
		// The shop row and its product amounts, activities, comments, photo comments and photos move
		// to the new id inside one transaction. Elements with equal ids are skipped; a malformed
		// element is logged and the remaining ones still run.
		SQLiteDatabase db = this.getReadableDatabase();

		if (db != null) {
			db.execSQL("BEGIN TRANSACTION");
			for (int i = 0; i < idlist.length(); i++) {
				JSONObject row;
				try {
					row = idlist.getJSONObject(i);
					int shop_id = row.getInt("oldID");
					int new_id = row.getInt("newID");
					Log.e("SHOP ID UPDATE", "UPDATE " + TABLE_SHOP + " SET " + _ID + "=" + new_id + " WHERE " + _ID + "="
							+ shop_id + ";");
					if (shop_id != new_id) {
						// Update shop
						db.execSQL("UPDATE " + TABLE_SHOP + " SET " + _ID + "=" + new_id + " WHERE " + _ID + "=" + shop_id
								+ " and " + ASP_ID + "=" + getAsp() + ";");
						// Update others
						db.execSQL("UPDATE " + TABLE_PRODUCT_AMOUNT + " SET " + SHOP_ID + "=" + new_id + " WHERE " + SHOP_ID
								+ "=" + shop_id + " and " + ASP_ID + "=" + getAsp() + ";");
						db.execSQL("UPDATE " + TABLE_ACTIVITY + " SET " + SHOP_ID + "=" + new_id + " WHERE " + SHOP_ID + "="
								+ shop_id + " and " + ASP_ID + "=" + getAsp() + ";");
						db.execSQL("UPDATE " + TABLE_COMMENT + " SET " + SHOP_ID + "=" + new_id + " WHERE " + SHOP_ID + "="
								+ shop_id + " and " + ASP_ID + "=" + getAsp() + ";");
						db.execSQL("UPDATE " + TABLE_PHOTO_COMMENT + " SET " + SHOP_ID + "=" + new_id + " WHERE " + SHOP_ID
								+ "=" + shop_id + " and " + ASP_ID + "=" + getAsp() + ";");
						// The photo table's update binds the ids and company as arguments instead
						// of concatenating them; the effect is the same as the statements above.
						db.execSQL("UPDATE " + TABLE_PHOTO + " SET " + SHOP_ID + "=? WHERE " + SHOP_ID + "=? and " + ASP_ID
								+ "=?;", new Object[] { new_id, shop_id, getAsp() });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			db.execSQL("END TRANSACTION");
		}

	}

	/*
	 * get count of all shop
	 */
	public int getShopCount() {
		int count = 0;
		// Counts all shops of the company.
		String selectQuery = "SELECT COUNT(" + _ID + ") FROM " + TABLE_SHOP + " WHERE " + ASP_ID + "=" + getAsp() + ";";
		Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				count = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return count;
	}

	/*
	 * get count of edited or not edited shops
	 */
	public int getShopCount(int edited) {
		int count = 0;
		String selectQuery;
		// edited 1 counts the shops whose flags contain 'dite'; any other value counts those
		// without it. Shops with NULL flags fall into neither count, since NOT LIKE on NULL is not
		// true.
		if (edited == 1)
			selectQuery = "SELECT COUNT(" + _ID + ") FROM " + TABLE_SHOP + " WHERE " + "updated_flds like " + "'%dite%' and "
					+ ASP_ID
					+ "="
					+ getAsp() + ";";
		else
			selectQuery = "SELECT COUNT(" + _ID + ") FROM " + TABLE_SHOP + " WHERE " +
					"updated_flds not like " + "'%dite%' and " + ASP_ID
					+ "="
					+ getAsp() + ";";

		Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				count = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return count;
	}

	/**
	 * Deletes new local shops
	 */
	public void deleteNewShops() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Deletes local shops (negative ids) that do not carry the edited flag. Rows with NULL
		// flags fail the NOT LIKE test and are kept.
		db.execSQL("DELETE FROM " + TABLE_SHOP + " WHERE updated_flds not like '%dite%' AND " + _ID + "<0 and " + ASP_ID + "=" + getAsp() + ";");
	}

	/**
	 * Product oor Name butsaah
	 */
	public String getProductName(int prod_id) {
		String name = "";
		// Returns the product name, or an empty string when the id is not in the company.
		String selectQuery = "SELECT " + NAME + " FROM " + TABLE_PRODUCT + " WHERE " + _ID + "=" + prod_id + " and "
				+ ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				name = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return name;
	}

	/**
	 * Tooluuriin datag barardag product oos butsaa
	 * 
	 * @param prod_id
	 * @return Product
	 */
	public Product getProductData(int prod_id) {
		// Returns an empty Product when the id is not found. Otherwise show follows status 1, and
		// price_data and show_hide are kept as raw text as well as expanded per category.
		Product pr = new Product();
		String selectQuery = "SELECT " + NAME + ",desc,photo,price,discount,cat_id,price_data,show_hide,key,status,order_seq,in_box,barcode FROM " + TABLE_PRODUCT + " WHERE " + _ID + "=" + prod_id + " and "
				+ ASP_ID + "=" + getAsp() + ";";
		Log.d("getProductData", "SQL : " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			pr.set_id(prod_id);
			pr.set_name(cursor.getString(0));
			pr.set_desc(cursor.getString(1));
			pr.set_photo(cursor.getString(2));
			pr.set_price(cursor.getDouble(3));
			pr.set_discount(cursor.getDouble(4));
			pr.set_cat_id(cursor.getInt(5));
			String pdata = cursor.getString(6);
			String pshow = cursor.getString(7);
			pr.set_key(cursor.getString(8));
			pr.set_status(cursor.getInt(9));
			pr.set_order_seq(cursor.getInt(10));
			pr.set_in_box(cursor.getInt(11));
			pr.set_barcode(cursor.getString(12));
			pr.set_show(pr.get_status() == 1 ? true : false);
			pr.set_priceData(pdata);
			pr.set_showHide(pshow);

			Log.d("getProductData price :", pdata);
			Log.d("getProductData show :", pshow);
			// Each price_data key is a category id: {"1":1200,"3":1100} sets prices for categories
			// 1 and 3. A JSON error stops the loop and keeps the entries already set.
			if (pdata.length() > 2) {
				try {
					JSONObject priceData = new JSONObject(pdata);
					Iterator<String> keysPrice = priceData.keys();
					while (keysPrice.hasNext()) {
						String key = keysPrice.next();
						Double price = priceData.getDouble(key);
						Log.d("getProductData", "key :" + key + ", Val : " + price);

						pr.set_price_cat(Integer.valueOf(key), price);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Only keys whose value is 1 are stored as shown: {"1":1,"3":0} marks category 1 only.
			if (pshow.length() > 2) {
				try {
					JSONObject priceShow = new JSONObject(pshow);
					Iterator<String> keysShow = priceShow.keys();
					while (keysShow.hasNext()) {
						String key = keysShow.next();
						int show = priceShow.getInt(key);
						Log.d("getProductData", "key :" + key + ", Val : " + show);
						if (show == 1)
							pr.set_price_showhide(Integer.valueOf(key), true);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

		}
		cursor.close();
		return pr;
	}

	public String getProductCode(int prod_id, String fld) {
		String value = "";
		// fld is a column name placed into the SQL as given, such as barcode or key. The value is
		// read as a string.
		String selectQuery = "SELECT " + fld + " FROM " + TABLE_PRODUCT + " WHERE " + _ID + "=" + prod_id + " and "
				+ ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				value = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return value;
	}

	public long getDeliverDate(String shop_id) {
		// Defaults to the current time when the shop has no order activity.
		long deliverDate = System.currentTimeMillis();
		String selectQuery = "SELECT deliverdate FROM " + TABLE_ACTIVITY + " WHERE " + SHOP_ID + "=" + shop_id + " AND "
				+ ACTION + "='order' and " + ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				deliverDate = cursor.getLong(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return deliverDate;
	}

	/**
	 * add price cat
	 * 
	 * @param point
	 */
	public void addPriceCat(Price point) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_ID, point.get_id());
		values.put(ASP_ID, getAsp());
		values.put(NAME, point.get_name());
		// Price categories are keyed by (_id, asp_id), so adding one that already exists throws
		// SQLException.
		db.insertOrThrow(TABLE_PRICE_CAT, null, values);
	}

	/**
	 * add product cat
	 * 
	 * @param point
	 */
	public void addProductCat(Productcat point) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_ID, point.get_id());
		values.put(ASP_ID, getAsp());
		values.put(NAME, point.get_name());
		values.put("order_seq", point.get_order());
		values.put("company", point.get_company());
		values.put("billinfo", point.get_billinfo());
		// Product categories use the same (_id, asp_id) key, so a repeated id throws.
		db.insertOrThrow(TABLE_PRODUCT_CAT, null, values);
	}

	/**
	 * add new price data
	 * 
	 * @param itemArray
	 */
	public void addProductPriceMultiple(List<ProductPrice> itemArray) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("BEGIN TRANSACTION");
		for (ProductPrice prPrice : itemArray) {
			ContentValues values = new ContentValues();
			values.put("price_id", prPrice.get_price_id());
			values.put(ASP_ID, getAsp());
			values.put("product_id", prPrice.get_product_id());
			values.put(PRICE, prPrice.get_price());
			values.put("showhide", prPrice.get_showhide());
			// The key (price_id, product_id, asp_id) makes a duplicate throw, so the company's
			// rows must be gone first; clear_table_asp removes them.
			db.insertOrThrow(TABLE_PRODUCT_PRICE, null, values);
		}
		db.execSQL("END TRANSACTION");
	}

	/*
	 * Add product set data
	 */
	public void addProductSetMultiple(List<ProductSet> itemArray) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("BEGIN TRANSACTION");
		for (ProductSet prSet : itemArray) {
			ContentValues values = new ContentValues();
			values.put(_ID, prSet.get_id());
			values.put(ASP_ID, getAsp());
			values.put(NAME, prSet.get_name());
			values.put("total_price", prSet.get_total());
			values.put("jsonstr", prSet.get_jsonstr());
			// Product sets are keyed by (_id, asp_id); a duplicate throws inside the open
			// transaction.
			db.insertOrThrow(TABLE_PRODUCT_SET, null, values);
		}
		db.execSQL("END TRANSACTION");
	}

	/**
	 * ADD adDItional KEYWORDS TABLE
	 * 
	 * @param itemArray
	 */
	public void addKeywordsMultiple(List<Keywords> itemArray) {
		// keyname,order_seq,value
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("BEGIN TRANSACTION");
		for (Keywords kItem : itemArray) {
			ContentValues values = new ContentValues();
			values.put(_ID, kItem.get_id());
			values.put(ASP_ID, getAsp());
			values.put("value", kItem.get_value());
			values.put("keyname", kItem.get_keyname());
			values.put("order_seq", kItem.get_order());
			// Keywords are keyed by (_id, asp_id); a repeated id throws.
			db.insertOrThrow(TABLE_KEYWORDS, null, values);
		}
		db.execSQL("END TRANSACTION");
	}

	/**
	 * get product cat names String[]
	 * 
	 * @return
	 */
	public String[] getProductCat() {
		String selectQuery = "SELECT " + NAME + " FROM " + TABLE_PRODUCT_CAT + " WHERE " + ASP_ID + "=" + getAsp()
				+ " ORDER BY order_seq ASC," + NAME + " ASC;";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// The array is sized from the cursor count and holds one name per category in order_seq
		// and then name order. getCatIdByName maps a chosen name back to its id.
		String[] pcat = new String[cursor.getCount()];
		int i = 0;
		if (cursor.moveToFirst()) {
			do {
				pcat[i] = cursor.getString(0);
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		return pcat;
	}

	/**
	 * getPriceCatList as HashMap id,name
	 * 
	 * @return
	 */
	public HashMap<Integer, String> getPriceCatList() {
		// Maps price category id to name for the current company.
		HashMap<Integer, String> cat = new HashMap<Integer, String>();
		String selectQuery = "SELECT " + _ID + ", " + NAME + " FROM " + TABLE_PRICE_CAT + " WHERE " + ASP_ID + "=" + getAsp()
				+ ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst())
			do {
				cat.put(cursor.getInt(0), cursor.getString(1));
			} while (cursor.moveToNext());

		cursor.close();
		return cat;
	}

	/**
	 * Get Payment types
	 * 
	 * @return array of payments type
	 */
	public String[] getPaymentTypes() {
		// Fixed labels that are not read from the database; each call returns a new array.
		String[] ptype = { "Бэлэн", "Зээл", "Данс", "Бусад" };
		return ptype;
	}

	/**
	 * get price cat names String[], the default price first
	 * 
	 * @return
	 */
	public String[] getPriceCat() {
		String selectQuery = "SELECT " + _ID + ", " + NAME + " FROM " + TABLE_PRICE_CAT + " WHERE " + ASP_ID + "=" + getAsp()
				+ ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Slot 0 holds a fixed label and slots 1..n hold the category names, so two categories
		// give an array of three. The index is not the category id; getPriceCatIdByName turns a
		// name back into its id.
		String[] pcat = new String[cursor.getCount() + 1];
		pcat[0] = "Үндсэн үнэ";
		int i = 1;
		if (cursor.moveToFirst()) {
			do {
				pcat[i] = cursor.getString(1);
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		return pcat;
	}

	/**
	 * get prod loc List
	 * 
	 * @return
	 */
	public List<ProductLocation> getProdLocList() {
		List<ProductLocation> pl = new ArrayList<ProductLocation>();

		// The company's product locations, in table order.
		String selectQuery = "SELECT " + _ID + "," + NAME + " FROM " + TABLE_PROD_LOCATION + " WHERE " + ASP_ID + "="
				+ getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ProductLocation p = new ProductLocation();
				p.set_id(cursor.getInt(0));
				p.set_name(cursor.getString(1));
				pl.add(p);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pl;
	}

	/**
	 * get Shop Plan List
	 * 
	 * @return
	 */
	public List<ShopPlan> getPlanList() {
		List<ShopPlan> plan = new ArrayList<ShopPlan>();

		// The company's plans, with their shops and points text returned as stored.
		String selectQuery = "SELECT " + _ID + "," + NAME + ",shops,points FROM " + TABLE_SHOP_PLAN + " WHERE " + ASP_ID
				+ "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ShopPlan p = new ShopPlan();
				p.set_id(cursor.getInt(0));
				p.set_name(cursor.getString(1));
				p.set_shops(cursor.getString(2));
				p.set_points(cursor.getString(3));
				plan.add(p);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return plan;
	}

	/**
	 * get plan names String[], "all" first
	 * 
	 * @return
	 */
	public String[] getPlanNames() {
		String selectQuery = "SELECT " + NAME + " FROM " + TABLE_SHOP_PLAN + " WHERE " + ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Slot 0 holds a fixed label, followed by the plan names. getPlanIdByName maps a name back
		// to its id and returns 0 for a name with no plan.
		String[] names = new String[cursor.getCount() + 1];
		names[0] = "-Бүгд-";
		int i = 1;
		if (cursor.moveToFirst()) {
			do {
				names[i] = cursor.getString(0);
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		return names;
	}

	/**
	 * Get product product set list
	 * 
	 * @return
	 */
	public String[] getProductSetList() {
		String selectQuery = "SELECT " + NAME + " FROM " + TABLE_PRODUCT_SET + " WHERE " + ASP_ID + "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Slot 0 holds a fixed label, followed by the product set names. getProductSetByName maps
		// a name back to its set.
		String[] pset = new String[cursor.getCount() + 1];
		pset[0] = "-сонго-";
		int i = 1;
		if (cursor.moveToFirst()) {
			do {
				pset[i] = cursor.getString(0);
				Log.d("product SET", "product set " + i + " : " + pset[i]);
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pset;
	}

	/**
	 * get shop ids string of a plan
	 * 
	 * @param ID
	 * @return
	 */
	public String getPlanShopIDS(int ID) {
		String shopIDS = "";
		// Returns the plan's shops text as stored, or an empty string when the plan is missing.
		String selectQuery = "SELECT shops FROM " + TABLE_SHOP_PLAN + " WHERE _id='" + ID + "' and " + ASP_ID
				+ "=" + getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				shopIDS = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return shopIDS;
	}

	/**
	 * getPlanIdByName
	 * 
	 * @param name
	 * @return
	 */
	public int getPlanIdByName(String name) {
		int id = 0;
		// The name is bound as an argument, and 0 means no plan has this name.
		String selectQuery = "SELECT " + _ID + " FROM " + TABLE_SHOP_PLAN + " WHERE " + NAME + "=? and " + ASP_ID
				+ "=" + getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { name });
		if (cursor.moveToFirst()) {
			do {
				id = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return id;
	}

	/**
	 * getCatNameByID
	 * 
	 * @param cat_id
	 * @return
	 */
	public String getCatNameByID(int cat_id) {
		String cat = "";
		String selectQuery = "SELECT " + NAME + " FROM " + TABLE_PRODUCT_CAT + " WHERE _id='" + cat_id + "' and " + ASP_ID
				+ "=" + getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				cat = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cat;
	}

	/**
	 * get catid by name
	 * 
	 * @param name
	 * @return
	 */
	public int getCatIdByName(String name) {
		int id = 0;
		// The name is bound as an argument, and 0 means no category has this name.
		String selectQuery = "SELECT " + _ID + " FROM " + TABLE_PRODUCT_CAT + " WHERE " + NAME + "=? and " + ASP_ID
				+ "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { name });
		if (cursor.moveToFirst()) {
			do {
				id = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return id;
	}

	/**
	 * get Price cat by name
	 * 
	 * @param name
	 * @return
	 */
	public int getPriceCatIdByName(String name) {
		int id = 0;
		// The name is bound as an argument, and 0 means no price category has this name.
		String selectQuery = "SELECT " + _ID + " FROM " + TABLE_PRICE_CAT + " WHERE " + NAME + "=? and " + ASP_ID
				+ "=" + getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { name });
		if (cursor.moveToFirst()) {
			do {
				id = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return id;
	}

	/**
	 * get ProductSet by id
	 * 
	 * @param id
	 * @return
	 */
	public ProductSet getProductSetByID(int id) {
		ProductSet pset = new ProductSet();
		// Returns an empty ProductSet when no row matches. jsonstr is returned without parsing.
		String selectQuery = "SELECT " + _ID + ", " + NAME + ", total_price,jsonstr  FROM " + TABLE_PRODUCT_SET + " WHERE _id=" + id + " and " + ASP_ID + "=" + getAsp()
				+ ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				pset.set_id(cursor.getInt(0));
				pset.set_name(cursor.getString(1));
				pset.set_total(cursor.getDouble(2));
				pset.set_jsonstr(cursor.getString(3));

			} while (cursor.moveToNext());
		}
		cursor.close();
		return pset;
	}

	/**
	 * get ProductSet by name
	 * 
	 * @param name
	 * @return
	 */
	public ProductSet getProductSetByName(String name) {
		ProductSet pset = new ProductSet();
		// Lookup by name with the name bound as an argument. An empty ProductSet comes back when
		// nothing matches.
		String selectQuery = "SELECT " + _ID + ", " + NAME + ", total_price,jsonstr  FROM " + TABLE_PRODUCT_SET + " WHERE " + NAME + "=? and " + ASP_ID
				+ "=" + getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { name });
		if (cursor.moveToFirst()) {
			do {
				pset.set_id(cursor.getInt(0));
				pset.set_name(cursor.getString(1));
				pset.set_total(cursor.getDouble(2));
				pset.set_jsonstr(cursor.getString(3));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pset;
	}

	/**
	 * get product discount from products table
	 * 
	 * @param id
	 * @return
	 */
	public double getProductDiscount(long id) {
		double discount = 0;
		// Returns 0 when the product is missing or has no discount.
		String selectQuery = "SELECT discount FROM " + TABLE_PRODUCT + " WHERE " + _ID + "=" + id + " and " + ASP_ID + "="
				+ getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				discount = cursor.getDouble(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return discount;
	}

	/**
	 * get last price
	 * 
	 * @param id
	 * @return
	 */
	public double getProductLastPrice(long id) {
		double price = 0;
		String selectQuery = "SELECT last_price FROM " + TABLE_PRODUCT + " WHERE " + _ID + "=" + id + " and " + ASP_ID + "="
				+ getAsp() + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				price = cursor.getDouble(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// A last_price of 0, including a missing product, falls back to the base price column:
		// last price 0 with price 500 gives 500.
		if (price == 0)
			return getProductRealPrice(id);
		else
			return price;
	}

	/*
	 * Get Product Price
	 */
	public double getProductPrice(long id) {
		double price = 0;
		String selectQuery = "SELECT price FROM " + TABLE_PRODUCT + " WHERE " + _ID + "=" + id + " and " + ASP_ID + "="
				+ getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				price = cursor.getDouble(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// A zero price falls back to getProductRealPrice, which reads the same price column, so
		// the result stays 0.
		if (price == 0)
			return getProductRealPrice(id);
		else
			return price;
	}

	public void setShopColor2(int shop_id, int color) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Writes color2 directly. dbcheck adds the column on databases that lack it.
		db.execSQL("UPDATE " + TABLE_SHOP + " SET " + "color2=" + color + " WHERE " + _ID + "=" + shop_id + " and "
				+ ASP_ID + "=" + getAsp() + ";");
	}

	/**
	 * set last price
	 * 
	 * @param product_id
	 * @param price
	 */
	public void setProductLastPrice(String product_id, double price) {
		SQLiteDatabase db = this.getWritableDatabase();
		// product_id arrives as a string and is placed into the SQL as is. getProductLastPrice
		// reads the value back.
		db.execSQL("UPDATE " + TABLE_PRODUCT + " SET " + "last_price=" + price + " WHERE " + _ID + "=" + product_id + " and "
				+ ASP_ID + "=" + getAsp() + ";");
	}

	/**
	 * Deletes report logs with the given server id, 0 means local logs
	 * 
	 * @param server
	 */
	public void clearServerReport(int server) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes the report rows with this server value for every company. Local logs from
		// AddLog_activityData use server 0.
		db.delete(TABLE_REPORT, "server = " + server, null);
	}

	/*
	 * Get Product Price
	 */
	public double getProductRealPrice(long id) {
		double price = 0;
		// Reads only the base price column, giving 0 when the product is missing.
		String selectQuery = "SELECT price FROM " + TABLE_PRODUCT + " WHERE " + _ID + "=" + id + " and " + ASP_ID + "="
				+ getAsp() + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				price = cursor.getDouble(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return price;
	}

	/**
	 * remove photo
	 * 
	 * @param id
	 */
	public void removePhoto(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes one photo by id, whatever its company.
		db.delete(TABLE_PHOTO, _ID + "=" + id + ";", null);
	}

	/**
	 * remove all photo of a shop
	 * 
	 * @param shopId
	 */
	public void deletePhotos(int shopId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes the shop's photos for every company.
		db.delete(TABLE_PHOTO, SHOP_ID + " = " + shopId + ";", null);

	}

	/**
	 * delete history of a shop
	 * 
	 * @param shop_id
	 */
	public void deleteShopHistory(int shop_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes the history rows of one shop in the current company.
		db.delete(TABLE_HISTORY, SHOP_ID + "=" + shop_id + " and " + ASP_ID + "=" + getAsp() + ";", null);

	}

	/**
	 * add history
	 * 
	 * @param point
	 */
	public void addHistory(History point) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(SHOP_ID, point.get_shop_id());
		values.put(ASP_ID, getAsp());
		values.put("day", point.get_day());
		values.put(TYPE, point.get_type());
		values.put("content", point.get_content());
		// history has no key, so each call appends a row.
		db.insertOrThrow(TABLE_HISTORY, null, values);

	}

	public List<History> getHistoryByShop(int shop_id) {
		List<History> l = new ArrayList<History>();
		// The shop's history, newest day first in text order.
		String selectQuery = "SELECT " + SHOP_ID + "," + "day," + TYPE + "," + "content" + " FROM " + TABLE_HISTORY + " WHERE "
				+ SHOP_ID + "=" + shop_id + " and " + ASP_ID + "=" + getAsp() + " ORDER BY day DESC";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				History point = new History();
				point.set_shop_id(cursor.getInt(0));
				point.set_day(cursor.getString(1));
				point.set_type(cursor.getString(2));
				point.set_content(cursor.getString(3));
				l.add(point);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return l;
	}

	public List<Report> getReportLog() {
		List<Report> l = new ArrayList<Report>();
		// Sorted by server value descending, so rows with higher server values come first, and
		// each group is sorted by day ascending.
		String selectQuery = "SELECT " + _ID + "," + "day," + TYPE + "," + "server," + "amount," + "content"
				+ " FROM " + TABLE_REPORT + " WHERE " + ASP_ID + "=" + getAsp() + " ORDER BY server desc,day ASC";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Report point = new Report();
				point.set_id(cursor.getInt(0));
				point.set_day(cursor.getString(1));
				point.set_type(cursor.getString(2));
				point.set_server(cursor.getInt(3));
				point.set_amount(cursor.getDouble(4));
				point.set_content(cursor.getString(5));
				l.add(point);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return l;
	}

	public List<MessageData> getMessages() {
		List<MessageData> l = new ArrayList<MessageData>();
		// Messages sorted newest first by the cdate text.
		String selectQuery = "SELECT " + _ID + "," + "fromName" + ", " + "cdate" +", " + TYPE + ", " + "content" + " FROM "
				+ TABLE_MESSAGE + " WHERE " + ASP_ID + "=" + getAsp() + " ORDER BY cdate DESC";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				MessageData msg = new MessageData();

				msg.set_id(cursor.getInt(0));
				msg.set_fromName(cursor.getString(1));
				msg.set_cdate(cursor.getString(2));
				msg.set_type(cursor.getInt(3));
				msg.set_content(cursor.getString(4));
				l.add(msg);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return l;
	}

	public void addOrUpdateMessages(List<MessageData> SList) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("BEGIN TRANSACTION");
		for (MessageData iset : SList) {
			ContentValues values = new ContentValues();
			// Messages are replaced by _id. The type column is not written.
			values.put(_ID, iset.get_id());
			values.put(ASP_ID, getAsp());
			values.put("cdate", iset.get_cdate());
			values.put("fromName", iset.get_fromName());
			values.put("content", iset.get_content());
			db.replace(TABLE_MESSAGE, null, values);
		}
		db.execSQL("END TRANSACTION");
	}

	public void addOrUpdateReports(List<Report> SList) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("BEGIN TRANSACTION");
		for (Report iset : SList) {
			ContentValues values = new ContentValues();
			values.put("day", iset.get_day());
			values.put(ASP_ID, getAsp());
			values.put("server", iset.get_server());
			values.put(TYPE, iset.get_type());
			values.put("content", iset.get_content());
			// A report with id 0 is inserted as a new row; one with an id is written with that id
			// through replaceOrThrow. The amount is not stored.
			if (iset.get_id() == 0)
				db.insertOrThrow(TABLE_REPORT, null, values);
			else {
				values.put(_ID, iset.get_id());
				db.replaceOrThrow(TABLE_REPORT, null, values);
			}
		}
		db.execSQL("END TRANSACTION");
	}

	/**
	 * Saves a local report log with the product amounts of the activity
	 * 
	 * @param act
	 */
	private void AddLog_activityData(MyActivity act) {
		// Builds a plain-text summary of the activity from its stored product amounts and saves it
		// as a local report with server 0.
		List<Report> RList = new ArrayList<Report>();
		List<ProductAmount> datas = getProductAmountData(act.get_shop_id(), act.get_action());
		String content = "";
		String content_bonus = "";
		String row;
		int ic = 1;
		int ib = 1;
		// When no amounts are stored, no report is built; the empty list still passes through
		// addOrUpdateReports.
		if (datas.size() > 0) {
			switch (act.get_type()) {
				default:
					String shopName = getShopNameById(act.get_shop_id());
					content += "Харилцагч : " + shopName;
					// The header lines hold the shop name, the deliver date (for orders only), the
					// activity date and the number of amount rows.
					if ("order".equals(act.get_action()))
						content += "\nХүргэх огноо : " + StaticLib.longToStrDateTime(act.get_deliverdate());
					content += "\nОгноо : " + StaticLib.longToStrDateTime(act.get_moddate());
					content += "\nБарааны жагсаалт : " + datas.size();
					double allc = 0, allb = 0, totalBonus = 0, btotal;
					for (ProductAmount item : datas) {
						// Rows with an amount are numbered from 1 and show price * amount, the
						// discount and the item total. Bonus rows are numbered separately in their
						// own list.
						if (item.get_amount() > 0) {
							row = "";
							double discount = item.get_discount();
							row += ic + ") " + item.get_name() + "\n";
							row += "   " + StaticLib.formatNumber(item.get_price()) + " * " + StaticLib.formatNumber(item.get_amount())
									+ "   %" + discount + "   = " + StaticLib.formatNumber(item.get_total());
							ic++;
							content += "\n" + row;
							allc += item.get_amount();
						}
						if (item.get_bonus() > 0) {
							row = "";
							// The bonus value is price times bonus: price 500 with bonus 2 gives
							// 1000, which is added to totalBonus.
							btotal = item.get_price() * item.get_bonus();
							row += ib + ") " + item.get_name() + "\n";
							row += "  " + StaticLib.formatNumber(item.get_price()) + "  *  " + StaticLib.formatNumber(item.get_bonus())
									+ "      = " + StaticLib.formatNumber(btotal);
							ib++;
							content_bonus += "\n" + row;
							allb += item.get_bonus();
							totalBonus += btotal;
						}
					}

					// The bonus block is added only when at least one bonus row was written, since
					// content_bonus starts empty.
					if (content_bonus.length() > 4)
						content += "\n\n     ---  Урамшуулал бараа ---   " + content_bonus;

					if (allb > 0)
						content += "\nУрамшуулалтын бараа: " + StaticLib.formatNumber(allb);

					if (totalBonus > 0)
						content += "\nУрамшуулалтын дүн: " + StaticLib.formatNumber(totalBonus);

					// The item count adds amounts and bonuses, so 3 sold plus 2 bonus gives 5. The
					// payable line shows the activity's total_price.
					content += "\nНийт барааны тоо: " + StaticLib.formatNumber(allc + allb);
					content += "\nТөлөх дүн: " + StaticLib.formatNumber(act.getTotal_price());
					Report Rp = new Report();
					Rp.set_amount(act.getTotal_price());
					Rp.set_type(act.get_action());
					Rp.set_server(0);
					// The day field holds the date, plus the shop name on a second line when the
					// name is longer than one character.
					if (shopName != null && shopName.length() > 1)
						Rp.set_day(StaticLib.longToStrDateTime(act.get_moddate()) + "\n" + shopName);
					else
						Rp.set_day("" + StaticLib.longToStrDateTime(act.get_moddate()));
					Rp.set_content(content);
					RList.add(Rp);
					Log.d("log content ", "shop_ID " + act.get_shop_id() + "\n content: " + content);
					break;
			}
		}
		// Saves the report through addOrUpdateReports; its id is 0, so the report is inserted as a
		// new row.
		this.addOrUpdateReports(RList);
	}

	/**
	 * Deletes the data of all local tables
	 */
	public void clearAllDB() {
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			// Deletes the rows of every company from these tables. company, cardlog, card_db,
			// photos and product_loc keep their rows.
			db.delete(TABLE_SHOP, "", null);
			db.delete(TABLE_PRODUCT, "", null);
			db.delete(TABLE_PRODUCT_AMOUNT, "", null);
			db.delete(TABLE_ACTIVITY, "", null);
			db.delete(TABLE_COMMENT, "", null);
			db.delete(TABLE_PHOTO_COMMENT, "", null);
			db.delete(TABLE_PRICE_CAT, "", null);
			db.delete(TABLE_PRODUCT_CAT, "", null);
			db.delete(TABLE_PRODUCT_PRICE, "", null);
			db.delete(TABLE_PRODUCT_SET, "", null);
			db.delete(TABLE_HISTORY, "", null);
			db.delete(TABLE_MESSAGE, "", null);
			db.delete(TABLE_REPORT, "", null);
			db.delete(TABLE_SETTINGS, "", null);
			db.delete(TABLE_NOATUS, "", null);
			db.delete(TABLE_KEYWORDS, "", null);
			db.delete(TABLE_SHOP_PLAN, "", null);
		}
	}

	/**
	 * Deletes the product data of the current company
	 */
	public void clear_table_asp() {
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			// Deletes the current company's products, price and product categories, product
			// prices, product sets and keywords, so the insertOrThrow writers can load them again
			// without key conflicts.
			String aspFilter = ASP_ID + " = " + getAsp();
			db.delete(TABLE_PRODUCT, aspFilter, null);
			db.delete(TABLE_PRICE_CAT, aspFilter, null);
			db.delete(TABLE_PRODUCT_CAT, aspFilter, null);
			db.delete(TABLE_PRODUCT_PRICE, aspFilter, null);
			db.delete(TABLE_PRODUCT_SET, aspFilter, null);
			db.delete(TABLE_KEYWORDS, aspFilter, null);
		}
	}
}
