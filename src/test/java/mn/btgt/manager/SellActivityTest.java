// Tests of the sell screen (jobs T1-T9) and the rules its totals, discounts, bonus and stock check rest on.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Price;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.ProductLocation;
import mn.btgt.manager.database.ProductSet;
import mn.btgt.manager.database.Productcat;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.stub.ShadowMifareCard;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test seeds the database from the stub server's data as a logged-in company's device would
 * hold it. It then opens SellActivity in one of its modes with the extras its callers send, and
 * drives rows, popups and dialogs directly, advancing the paused main looper where work is posted.
 * Results are read back from the local database, the screen's fields, the server's stored data and
 * the bytes the printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class SellActivityTest {
    /**
     * Ids of the two products the tests add to sales.
     */
    static final int WATER = 100, JUICE = 101;
    StubServer server;
    ManagerDB db;
    /**
     * Set by open(Intent), so tests can hand the running activity new intents such as NFC tags.
     */
    ActivityController<SellActivity> controller;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
        server.reset();
        // The server is reset before seeding, so the database is built from its fresh data.
        db = seed(server.data);
    }

    /**
     * The app's state after registration, login, the shop and product downloads and the printer settings, from the
     * server's data: the company's settings as login stores them, its shops, price lists, categories, products, sets
     * and warehouses.
     */
    static ManagerDB seed(JSONObject data, String... settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first device row decides the company, and that company's row supplies both the prefs
        // and the settings.
        JSONObject dev = data.getJSONArray("devices").getJSONObject(0), c = data.getJSONObject("companies").getJSONObject(dev.getString("asp"));
        app.getSharedPreferences("manager_preferences", 0).edit().putString("asp_id", dev.getString("asp"))
                .putString("device_imei", dev.getString("imei")).putString("password", dev.getString("password"))
                .putInt("open_nfc_card", c.getInt("open_card")).putLong("product_timeout", c.getInt("product_timeout"))
                .putLong("last_prod_time", System.currentTimeMillis()).putString("printer_address", TestSupport.printerIp())
                .putInt("printer_port", 9100).commit();
        ManagerDB db = new ManagerDB(app, dev.getString("asp"));
        db.addOrUpdateSettings("device_android_id", dev.getString("devId"));
        // A rename table: each " key=to " pair maps a server field to the setting name the app
        // reads, and the leading and trailing spaces put a space on both sides of every pair.
        String ren = " comp=company display_name=username rd=company_rd show_local=show_local_order show_products_image=show_photos"
                + " check_balance=pre_check_balance order_balance=order_check_balance ";
        for (Iterator<String> k = c.keys(); k.hasNext(); ) {
            // Looking up " key=" with the spaces matches whole keys only. For example, "rd" gives
            // ren.split(" rd=")[1] starting "company_rd show_local=...", whose first word
            // "company_rd" becomes the setting name. A key with no pair, such as loclist, keeps
            // its own name.
            String key = k.next(), to = ren.contains(" " + key + "=") ? ren.split(" " + key + "=")[1].split(" ")[0] : key;
            db.addOrUpdateSettings(to, c.getString(key));
        }
        // Extra settings come as name-value pairs after the company's, so a pair overrides a
        // company setting of the same name; an odd count throws.
        for (int i = 0; i < settings.length; i += 2) db.addOrUpdateSettings(settings[i], settings[i + 1]);
        // loclist is a list of "id:xname" entries separated by "|"; for example, "3:xMain" would
        // give warehouse 3 named Main.
        for (String loc : c.getString("loclist").split("\\|")) {
            ProductLocation pl = new ProductLocation();
            pl.set_id(Integer.parseInt(loc.split(":x")[0]));
            pl.set_name(loc.split(":x")[1]);
            db.addNewProdLoc(pl);
        }
        List<Shop> shops = new ArrayList<>();
        // Only rows of the device's company are loaded, and each shop gets status 1.
        for (JSONObject r : rows(data, "shops", dev.getString("asp"))) {
            Shop s = new Shop();
            s.set_id(r.getInt("id"));
            s.set_name(r.getString("name"));
            s.set_discount(r.getDouble("discount"));
            s.set_price_id(r.getInt("priceID"));
            s.set_balance(r.getDouble("balance"));
            s.setLongstr(r.getString("longstr"));
            s.set_status(1);
            shops.add(s);
        }
        db.addShopMulti(shops);
        for (JSONObject r : rows(data, "price_cats", dev.getString("asp"))) db.addPriceCat(new Price(r.getInt("id"), r.getString("name")));
        for (JSONObject r : rows(data, "product_cats", dev.getString("asp"))) {
            Productcat pc = new Productcat();
            pc.set_id(r.getInt("id"));
            pc.set_name(r.getString("name"));
            pc.set_order(r.getInt("seq"));
            pc.set_company(r.getString("com"));
            pc.set_billinfo(r.getString("bill"));
            db.addProductCat(pc);
        }
        List<Product> products = new ArrayList<>();
        // Each product gets status 1 and an empty extra.
        for (JSONObject r : rows(data, "products", dev.getString("asp"))) {
            Product p = new Product();
            p.set_id(r.getInt("id"));
            p.set_name(r.getString("name"));
            p.set_price(r.getDouble("price"));
            p.set_status(1);
            p.set_cat_id(r.getInt("cat_id"));
            p.set_key(r.getString("code"));
            p.set_barcode(r.getString("barcode"));
            p.set_desc(r.getString("info"));
            p.set_photo(r.getString("photo"));
            p.set_priceData(r.getString("price_data"));
            p.set_showHide(r.getString("showhide"));
            p.set_extra("");
            p.set_order_seq(r.getInt("order"));
            p.set_in_box(r.getInt("bagts"));
            p.set_balance(r.getDouble("balance"));
            products.add(p);
        }
        db.addProductMultiple(products);
        List<ProductSet> sets = new ArrayList<>();
        for (JSONObject r : rows(data, "product_sets", dev.getString("asp"))) {
            // A set's total is the sum of qty × price × (100 − discount) / 100 over its items, an
            // empty discount counting as 0. For example, 6 at 750 with "" and 2 at 2500 with "10"
            // give 4500 + 4500 = 9000.
            double total = 0;
            for (JSONObject it : rows(r, "items"))
                total += it.getDouble("qty") * it.getDouble("price") * (100 - (it.getString("discount").isEmpty() ? 0 : it.getDouble("discount"))) / 100;
            // The items are stored as their JSON text, next to the computed total.
            sets.add(new ProductSet(r.getInt("id"), r.getString("name"), r.getJSONArray("items").toString(), total));
        }
        db.addProductSetMultiple(sets);
        return db;
    }

    /** The rows of the data's list under key that belong to the company asp. */
    static List<JSONObject> rows(JSONObject data, String key, String asp) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // A row belongs to the company when its "asp" string equals the company id.
        for (JSONObject r : rows(data, key)) if (r.getString("asp").equals(asp)) out.add(r);
        return out;
    }

    static List<JSONObject> rows(JSONObject data, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** The intent ShopActivity (shop given) or MainActivity (myord, mysal) sends for this mode. */
    static Intent intent(String action, JSONObject shop, String credit) throws Exception {
        // Defaults every mode gets: prev_score "0", discount "0.0" and the credit given.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SellActivity.class).putExtra("my_action", action)
                .putExtra("prev_score", "0").putExtra("discount", "0.0").putExtra("myCreditLoan", credit);
        if (shop == null) return i;
        i.putExtra("shop_id", shop.getString("id")).putExtra("shop_name", shop.getString("name"));
        // achilt and toollogo get no price list id. sell and order also carry an empty temprature
        // and the shop's discount, which replaces the default "0.0".
        if (!action.equals("achilt") && !action.equals("toollogo")) i.putExtra("price_id", shop.getString("priceID"));
        if (action.equals("sell") || action.equals("order"))
            i.putExtra("temprature", "").putExtra("discount", String.valueOf(shop.getDouble("discount")));
        return i;
    }

    JSONObject shop(int id) throws Exception {
        return shop(server.data, id);
    }

    static JSONObject shop(JSONObject data, int id) throws Exception {
        // Returns null when no shop has the id.
        for (JSONObject s : rows(data, "shops")) if (s.getInt("id") == id) return s;
        return null;
    }

    SellActivity open(String action, int shopId) throws Exception {
        // Shop id 0 opens without a shop and with credit "0"; a real shop sends the string "null"
        // as its credit.
        return open(intent(action, shopId > 0 ? shop(shopId) : null, shopId > 0 ? "null" : "0"));
    }

    SellActivity open(Intent i) {
        controller = Robolectric.buildActivity(SellActivity.class, i).setup();
        // setup() leaves posted tasks on the paused main looper, and idle(0) runs those already
        // due.
        idle(0);
        return controller.get();
    }

    static void idle(long ms) {
        // idleFor moves the looper's clock forward by ms and runs every task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The list row of a product, as the list shows it. */
    static View row(SellActivity a, int product) {
        int[] pos = pos(a, product);
        // Builds a new row view from the adapter instead of finding the one on screen, so it works
        // for collapsed groups too; its buttons still change the same product amount.
        return a.exAdapter.getChildView(pos[0], pos[1], false, null, a.ex_list);
    }

    static int[] pos(SellActivity a, int product) {
        for (int g = 0; g < a.header.size(); g++) {
            List<ProductAmount> kids = a.child.get(a.header.get(g));
            // g indexes header, and c indexes the product list filed under that header.
            for (int c = 0; c < kids.size(); c++) if (kids.get(c).get_product_id() == product) return new int[]{g, c};
        }
        throw new AssertionError("product " + product + " not listed");
    }

    /** Taps a product's row, which opens its popup. */
    static View tapRow(SellActivity a, int product) {
        int[] p = pos(a, product);
        // Expanding the group first gives the child a flat list position that performItemClick can
        // use.
        a.ex_list.expandGroup(p[0]);
        a.ex_list.performItemClick(row(a, product), a.ex_list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(p[0], p[1])), 0);
        return a.popUpView;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs the work the click posted before the test goes on.
        idle(0);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(SellActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The window opened last (a popup). */
    static View lastWindow(SellActivity a) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // Popups are added after the activity window, so the newest one is last in the window
        // manager's list.
        return views.get(views.size() - 1);
    }

    double amount(int shopId, String action, int product) {
        for (ProductAmount pa : db.getProductAmountData(shopId, action)) if (pa.get_product_id() == product) return pa.get_amount();
        // Returns 0 both for a row with amount 0 and for a product with no row.
        return 0;
    }

    String total(double v) {
        // Formats a number as the screen formats its totals, with the currency suffix.
        return StaticLib.formatNumber(v) + " төг";
    }

    String printed() {
        // ISO-8859-1 keeps one character per printed byte.
        return new String(server.printed(), StandardCharsets.ISO_8859_1);
    }

    JSONObject uploaded(int shopId, String act) throws Exception {
        // The first server activity row for the shop and act, or null if there is none.
        for (JSONObject a : rows(server.data, "activities")) if (a.getInt("shop_id") == shopId && a.getString("act").equals(act)) return a;
        return null;
    }

    @Test
    public void opensInEachModeWithTheCallersExtras() throws Exception {
        // The my* modes open without a shop, the others for shop 101. Each mode's title and panels
        // are checked, with the mode as the assertion message.
        String[] modes = {"sell", "order", "tatan", "remove", "achilt", "toollogo", "orlogo", "myord", "mysal"};
        int[] titles = {R.string.title_activity_sell, R.string.title_activity_order, R.string.tatan_avalt, R.string.title_activity_remove,
                R.string.achilt_title, R.string.title_activity_toollogo, R.string.title_activity_orlogo, R.string.title_activity_myorder,
                R.string.title_activity_mysale};
        for (int i = 0; i < modes.length; i++) {
            String[] m = {modes[i]};
            SellActivity a = open(m[0], m[0].startsWith("my") ? 0 : 101);
            assertEquals(m[0], a.getString(titles[i]), text(a, R.id.act_title_text));
            assertEquals(m[0], "Drinks(6)", a.header.get(0));
            // The delivery date shows only for order and myord; the set panel shows for those and
            // for sell and mysal; the register panel shows only for mysal.
            boolean date = m[0].equals("order") || m[0].equals("myord"), set = date || m[0].equals("sell") || m[0].equals("mysal");
            assertEquals(m[0], date, a.findViewById(R.id.act_delivery_date).getVisibility() == View.VISIBLE);
            assertEquals(m[0], set, a.findViewById(R.id.act_layer_bagts).getVisibility() == View.VISIBLE);
            assertEquals(m[0], m[0].equals("mysal"), a.findViewById(R.id.layout_register_show).getVisibility() == View.VISIBLE);
        }
        // a sale to a shop carries the shop's register number
        assertEquals("2345678", text(open("sell", 101), R.id.edit_rd));
    }

    @Test
    public void buildsTheListWithButtonsPopupSetAndWarehouse() throws Exception {
        SellActivity a = open("sell", 101);
        // the warehouse chooser opens at start
        AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the warehouse chooser is later stored as the activity's ploc 1.
        shadowOf(where).clickOnItem(1);
        where.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        row(a, WATER).findViewById(R.id.buttonInc).performClick();
        row(a, WATER).findViewById(R.id.buttonInc).performClick();
        // Each + adds one unit.
        assertEquals(2.0, amount(101, "sell", WATER), 0);
        View p = tapRow(a, JUICE);
        type(p, R.id.txt_item_count, "2");
        type(p, R.id.txt_item_discount, "10");
        type(p, R.id.txt_item_bonus, "1");
        click(p, R.id.btnOk);
        assertEquals(2.0, amount(101, "sell", JUICE), 0);
        // Two water cost 1600, and two juice at 2500 with 10% off cost 4500, giving 6100 in all.
        assertEquals(total(1600 + 2 * 2500 * 0.9), text(a, R.id.txt_total_price));
        // The one bonus unit of juice is valued at its price, 2500.
        assertEquals(total(2500), text(a, R.id.txt_total_bonus));
        click(tapRow(a, WATER), R.id.productInfo);
        assertEquals("Water 0.5L", text(a.popUpView, R.id.info_products_name));
        assertEquals("Still water", text(a.popUpView, R.id.info_products_desc));
        click(a.popUpView, R.id.btnCloseInfo);
        // a product set replaces the amounts by the set's rows times the count
        Spinner sets = a.findViewById(R.id.pset_spinner);
        // Calling the listener directly picks spinner item 1 without any layout; the set popup
        // then asks for a count.
        sets.getOnItemSelectedListener().onItemSelected(sets, null, 1, 1);
        type(a.popUpView, R.id.productSet_Count, "2");
        click(a.popUpView, R.id.btnOk);
        // A count of 2 gives 12 water and 4 juice, so one set holds 6 water and 2 juice, replacing
        // the amounts set before.
        assertEquals(12.0, amount(101, "sell", WATER), 0);
        assertEquals(4.0, amount(101, "sell", JUICE), 0);
        // 12 × 750 + 4 × 2500 × 0.9 = 9000 + 9000 = 18000.
        assertEquals(total(12 * 750 + 4 * 2500 * 0.9), text(a, R.id.txt_total_price));
        // Going back stores the chosen warehouse and the set id 5 on the sell activity.
        a.goBack(null);
        assertEquals(1, db.getMyActivity(101, "sell").get_ploc());
        assertEquals(5, db.getMyActivity(101, "sell").get_product_set_id());
    }

    @Test
    public void savesWithThePopupAndPreviewsThePaper() throws Exception {
        SellActivity a = open("sell", 101);
        row(a, JUICE).findViewById(R.id.buttonInc).performClick();
        a.findViewById(R.id.btn_save).performClick();
        View p = a.popUpView;
        type(p, R.id.edit_sell_comment, "Leave at the door");
        // A 5% discount on the whole sale, stored as after_discount.
        type(p, R.id.edit_sell_discount_per, "5");
        click(p, R.id.btnOk);
        MyActivity act = db.getMyActivity(101, "sell");
        assertEquals("Leave at the door", act.get_comment());
        assertEquals(5.0, act.get_after_discount(), 0);
        // The shop's register number is stored with the sale.
        assertEquals("2345678", act.get_rd());
        assertTrue(a.isFinishing());

        // Reopening loads the saved sale, so the preview shows its product and comment.
        SellActivity b = open("sell", 101);
        b.showPaper(null);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        String paper = shadowOf(preview).getMessage().toString();
        assertTrue(paper, paper.contains("Juice 1L"));
        assertTrue(paper, paper.contains(b.getString(R.string.pad_head_label_code55)));
        assertTrue(paper, paper.contains("Leave at the door"));
        // the server's check shows the bill it would issue (its request queue is started twice, which interrupts the
        // JVM's first name lookup of the host, so the name is looked up beforehand)
        java.net.InetAddress.getByName("api.fleet-host.example");
        b.CheckData(null);
        // The server check answers in the background, so the test waits until the dialog's message
        // shows the bill.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Total:"), 5000);
        String checked = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // 2500 less the 5% discount is 2,375.00.
        assertTrue(checked, checked.contains("Juice 1L") && checked.contains("Total: 2,375.00"));
    }

    @Test
    public void printsTheReceiptToThePrinter() throws Exception {
        SellActivity a = open("sell", 101);
        row(a, WATER).findViewById(R.id.buttonInc).performClick();
        a.findViewById(R.id.btn_print_sell).performClick();
        // The receipt goes to the printer address stored in prefs, which is the stub server here;
        // the test waits up to 5 s for it.
        TestSupport.waitFor(() -> printed().contains("Water 0.5L"), 5000);
        String out = printed();
        assertTrue(out, out.contains("Water 0.5L"));
        assertTrue(out, out.contains("Stub Seller"));
        assertTrue(out, out.contains("Nomin Shop"));
    }

    @Test
    public void sendsAndPrintsTheEReceipt() throws Exception {
        SellActivity a = open("sell", 101);
        row(a, JUICE).findViewById(R.id.buttonInc).performClick();
        a.findViewById(R.id.btn_save).performClick();
        // With TB_direct on, OK sends the sale straight to the server.
        click(a.popUpView, R.id.TB_direct);
        click(a.popUpView, R.id.btnOk);
        TestSupport.waitFor(() -> printed().contains("E-receipt"), 5000);
        JSONObject sent = uploaded(101, "sell");
        assertNotNull(sent);
        // The upload carries the shop's register number in "costomer_rd".
        assertEquals("2345678", sent.getString("costomer_rd"));
        // One e-receipt is kept locally and one on the server, and it is printed.
        assertEquals(1, db.getNoatus().size());
        assertEquals(1, server.data.getJSONArray("receipts").length());
        assertTrue(printed(), printed().contains("E-receipt"));
        // After the upload, the sale's amounts are cleared.
        assertEquals(0.0, db.getProductsTotal(101, "sell").get("count"), 0);
    }

    @Test
    public void cancelsAServerOrder() throws Exception {
        MyActivity act = db.getMyActivity(101, "sell");
        act.set_order_id(1555);
        act.set_shop_id(101);
        act.set_action("sell");
        // An order id on the local activity marks it as a server order, which shows the cancel
        // button.
        db.addOrUpdateActivity(act);
        SellActivity a = open("sell", 101);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_CancelOrder).getVisibility());
        a.findViewById(R.id.btn_CancelOrder).performClick();
        // Confirming sends the cancellation, and the screen finishes once the server answers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(a::isFinishing, 5000);
        assertEquals(a.getString(R.string.aldaa_cancel_order_done), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(server.data, "shop_sales").get(0).getInt("cancelled"));
        // The server row is flagged cancelled, and the local order id is back to 0.
        assertEquals(0, db.getMyActivity(101, "sell").get_order_id());
    }

    @Test
    public void aLoyaltyCardPicksTheShop() throws Exception {
        // With open_nfc_card set to 1, a sale without a shop waits for a card, as the dialog
        // shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", 0).edit().putInt("open_nfc_card", 1).commit();
        SellActivity a = open("mysal", 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The tag reaches the activity as a new intent, and its UID becomes the card number
        // "4a1b2c3d", the hex of each byte.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowMifareCard.tag(new byte[]{0x4a, 0x1b, 0x2c, 0x3d})));
        // The server's check_card reply sets the shop on screen.
        TestSupport.waitFor(() -> "Sansar Market".equals(text(a, R.id.txt_company)), 5000);
        assertEquals("4a1b2c3d", server.last("check_card").param("cardno"));
        assertEquals("Sansar Market", text(a, R.id.txt_company));
        assertEquals("Sansar 5", text(a, R.id.txt_shop_address));
        row(a, JUICE).findViewById(R.id.buttonInc).performClick();
        // the card's shop discount (5%) applies to the total
        assertEquals(total(2500 * 0.95), text(a, R.id.txt_total_price));
    }

    @Test
    public void aCardDeliveredThroughTheTagFilterIsRead() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", 0).edit().putInt("open_nfc_card", 1).commit();
        SellActivity a = open("mysal", 0);
        // The same card arrives through ACTION_TAG_DISCOVERED instead of the tech filter.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowMifareCard.tag(new byte[]{0x4a, 0x1b, 0x2c, 0x3d})));
        TestSupport.waitFor(() -> "Sansar Market".equals(text(a, R.id.txt_company)), 5000);
        assertEquals("4a1b2c3d", server.last("check_card").param("cardno"));
    }

    @Test
    public void requestsAndConfirmsALoanCode() throws Exception {
        // The credit of 50000.0 is the shop's loan limit, which the sign window shows.
        SellActivity a = open(intent("sell", shop(101), "50000.0"));
        View r = row(a, JUICE);
        // Four juice, 10000 in all, are added before the save popup.
        for (int i = 0; i < 4; i++) r.findViewById(R.id.buttonInc).performClick();
        a.findViewById(R.id.btn_save).performClick();
        click(a.popUpView, R.id.btnDrawSign);
        View sign = lastWindow(a);
        assertEquals(StaticLib.formatNumber(50000.0), text(sign, R.id.draw_zeel_erh));
        type(sign, R.id.draw_zeel_dun, "4000");
        // The toast count is taken before the request, so the wait ends on the reply's toast
        // rather than an earlier one.
        int toasts = ShadowToast.shownToastCount();
        click(sign, R.id.BtnSignCodeGen);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts, 5000);
        // The server stores the code request with the amount 4000 and its code, which the test
        // then types back in.
        JSONObject sent = server.data.getJSONArray("zeel_codes").getJSONObject(0);
        assertEquals(4000.0, sent.getDouble("zeel"), 0);
        type(sign, R.id.Zeel_onceCode, sent.getString("code"));
        click(sign, R.id.BtnSignDone);
        // Done sends the code, and the server marks the request granted.
        TestSupport.waitFor(() -> "granted".equals(sent.optString("status")), 5000);
        assertEquals("granted", sent.getString("status"));
    }

    @Test
    public void looksUpAndChangesTheRegisterNumber() throws Exception {
        SellActivity a = open("mysal", 0);
        // A register number typed without a shop is looked up on the server, which returns the
        // company name shown.
        type(a.getWindow().getDecorView(), R.id.edit_rd, "2345678");
        a.findViewById(R.id.btn_checkRD).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.txt_company).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Nomin Holding LLC", text(a, R.id.txt_company));

        SellActivity b = open("sell", 101);
        row(b, WATER).findViewById(R.id.buttonInc).performClick();
        b.findViewById(R.id.btn_save).performClick();
        View p = b.popUpView;
        click(p, R.id.save_sell_change_rd);
        // The change dialog's layout holds its EditText at child 1.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((android.widget.LinearLayout) shadowOf(d).getView()).getChildAt(1)).setText("3456789");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the dialog's result reach the popup before OK.
        idle(0);
        click(p, R.id.btnOk);
        assertEquals("3456789", db.getMyActivity(101, "sell").get_rd());
    }

    // --- rules ---

    @Test
    public void totalsApplyTheShopDiscountAndDecreasingToZeroClearsThem() throws Exception {
        // Shop 102 has a 5% discount, so two juice cost 5000 × 0.95 = 4750.
        SellActivity a = open("sell", 102);
        View r = row(a, JUICE);
        r.findViewById(R.id.buttonInc).performClick();
        r.findViewById(R.id.buttonInc).performClick();
        assertEquals(total(5000 * 0.95), text(a, R.id.txt_total_price));
        r.findViewById(R.id.buttonDec).performClick();
        r.findViewById(R.id.buttonDec).performClick();
        // Two decrements bring the amount back to 0, and the total to 0.
        assertEquals(0.0, amount(102, "sell", JUICE), 0);
        assertEquals(total(0), text(a, R.id.txt_total_price));
    }

    @Test
    public void aDiscountAmountBecomesAPercentOfBoxesAndUnits() throws Exception {
        // show_discount2 turns on the discount-amount field.
        db.addOrUpdateSettings("show_discount2", "1");
        SellActivity a = open("sell", 101);
        View p = tapRow(a, WATER);
        type(p, R.id.txt_box_count, "1");
        type(p, R.id.txt_item_count, "0");
        // One box and 0 units make 12 units, as water comes 12 to a box. Then 960 off 12 × 800 =
        // 9600 is 10%, stored as the discount percent.
        type(p, R.id.txt_item_discount2, "960");
        click(p, R.id.btnOk);
        ProductAmount pa = db.getProductAmountData(101, "sell").get(0);
        assertEquals(12.0, pa.get_amount(), 0);
        assertEquals(10.0, pa.get_discount(), 1e-9);
        // 9600 × 0.9 = 8640.
        assertEquals(total(9600 * 0.9), text(a, R.id.txt_total_price));
    }

    @Test
    public void theStockCheckCountsTodaysSalesElsewhere() throws Exception {
        // pre_check_balance set to 1 turns on the stock check made before each add.
        db.addOrUpdateSettings("pre_check_balance", "1");
        ProductAmount other = new ProductAmount(102, "sell");
        other.set_product_id(JUICE);
        other.set_amount(58);
        other.set_price(2500);
        // 58 juice sold today at shop 102 count against the stock.
        db.addOrUpdateProductAmount(new java.util.HashMap<>(), other);
        SellActivity a = open("sell", 101);
        View r = row(a, JUICE);
        r.findViewById(R.id.buttonInc).performClick();
        r.findViewById(R.id.buttonInc).performClick();
        assertEquals(2.0, amount(101, "sell", JUICE), 0);
        r.findViewById(R.id.buttonInc).performClick();
        // With 58 sold elsewhere, only 2 fit here; the third is refused with the balance toast,
        // and the amount stays at 2.
        assertEquals(a.getString(R.string.product_balance_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2.0, amount(101, "sell", JUICE), 0);
        View p = tapRow(a, JUICE);
        type(p, R.id.txt_item_count, "3");
        click(p, R.id.btnOk);
        // A popup count of 3 is refused the same way.
        assertEquals(2.0, amount(101, "sell", JUICE), 0);
    }

    @Test
    public void searchAndTheQuantityFilterNarrowTheList() throws Exception {
        SellActivity a = open("sell", 101);
        row(a, WATER).findViewById(R.id.buttonInc).performClick();
        type(a.getWindow().getDecorView(), R.id.txt_find_product, "juice");
        // idle(600) lets the delayed search run.
        idle(600);
        assertEquals(1, a.header.size());
        assertEquals(JUICE, a.child.get(a.header.get(0)).get(0).get_product_id());
        a.findViewById(R.id.btn_filterActive).performClick();
        idle(600);
        // The quantity filter lists only water, the one product with an amount, even though
        // "juice" is still typed.
        assertEquals(WATER, a.child.get(a.header.get(0)).get(0).get_product_id());
        assertEquals(1, a.child.get(a.header.get(0)).size());
    }

    @Test
    public void withoutAShopTheWorkerPrintsOnceAndASentOrderLeavesNothingBehind() throws Exception {
        SellActivity a = open("mysal", 0);
        row(a, WATER).findViewById(R.id.buttonInc).performClick();
        a.findViewById(R.id.btn_print_sell).performClick();
        TestSupport.waitFor(() -> printed().contains("Water 0.5L"), 5000);
        String out = printed();
        // Equal first and last positions mean the seller's name is not printed twice when there is
        // no shop.
        assertEquals(out, out.indexOf("Stub Seller"), out.lastIndexOf("Stub Seller"));

        SellActivity b = open("myord", 0);
        row(b, WATER).findViewById(R.id.buttonInc).performClick();
        b.findViewById(R.id.btn_save).performClick();
        click(b.popUpView, R.id.TB_direct);
        click(b.popUpView, R.id.btnOk);
        TestSupport.waitFor(() -> db.getProductsTotal(0, "myord").get("count") == 0, 5000);
        // The sent order is filed on the server under shop 10, and the local amounts are cleared.
        assertNotNull(uploaded(10, "myord"));
        assertEquals(0.0, db.getProductsTotal(0, "myord").get("count"), 0);
    }

    @Test
    public void sendingAnEmptySaleClosesTheProgressDialog() throws Exception {
        SellActivity a = open("mysal", 0);
        a.findViewById(R.id.btn_save).performClick();
        click(a.popUpView, R.id.btnOk);
        // Sending with no product must still close the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void account98SendsThroughTheOneActivityUpload() throws Exception {
        JSONObject companies = server.data.getJSONObject("companies");
        // Company 98 gets company 42's settings; the device and all of company 42's rows then move
        // to 98 before the database is reseeded.
        companies.put("98", companies.get("42"));
        server.data.getJSONArray("devices").getJSONObject(0).put("asp", "98");
        for (String key : new String[]{"shops", "price_cats", "product_cats", "products", "product_sets"})
            for (JSONObject r : rows(server.data, key, "42")) r.put("asp", "98");
        // The old company's tables are cleared and the database closed, and then seed opens
        // company 98's database.
        db.clear_table_asp();
        db.close();
        db = seed(server.data);
        SellActivity a = open("sell", 101);
        row(a, WATER).findViewById(R.id.buttonInc).performClick();
        a.findViewById(R.id.btn_save).performClick();
        click(a.popUpView, R.id.TB_direct);
        click(a.popUpView, R.id.btnOk);
        TestSupport.waitFor(() -> db.getProductsTotal(101, "sell").get("count") == 0, 5000);
        assertEquals("98", uploaded(101, "sell").getString("asp"));
        // The sale is filed with asp 98, and upload_activity_data_json2 is never called.
        assertEquals(null, server.last("upload_activity_data_json2"));
        assertEquals(0.0, db.getProductsTotal(101, "sell").get("count"), 0);
    }
}
