// The product catalogue screen (P8): download from baraa80 in pages, and removing a product from all orders.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test starts from a logged-in company-42 database and downloads the catalogue through
 * ProductsActivity.refreshList. The download pages baraa80 500 rows at a time and stores products,
 * price categories and product sets locally. Some tests swap the stub's baraa80 handler to shape
 * the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {
    private StubServer server;
    private ManagerDB db;
    private StubServer.Action baraa80;

    /** The state after registration and login: the device's identity in prefs, company 42's db. */
    static ManagerDB loggedIn(String addProductBtn, String editOrder) {
        // Writes the device's company, IMEI and password into the shared preferences, then opens
        // company 42's database with the device id and the two flags stored as settings.
        // ProductAddActivityTest reuses it.
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("manager_preferences", Context.MODE_PRIVATE).edit().putString("asp_id", "42")
                .putString("device_imei", "356938035643809").putString("password", "4321").commit();
        ManagerDB db = new ManagerDB(app, "42");
        db.addOrUpdateSettings("device_android_id", "stubdev01");
        db.addOrUpdateSettings("add_product_btn", addProductBtn);
        db.addOrUpdateSettings("edit_order", editOrder);
        return db;
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        server.reset();
        db = loggedIn("1", "0");
        // The stub's own handler is kept so that tests can wrap it and tearDown can put it back.
        baraa80 = server.actions.get("baraa80");
    }

    @After
    public void tearDown() {
        server.actions.put("baraa80", baraa80); // tests below answer baraa80 their own way
    }

    private ProductsActivity download() {
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // Called directly, as the refresh button would.
        a.refreshList(null);
        // The download runs behind a progress dialog, and its closing marks the end, whether or
        // not the download worked; the wait is up to 30 s.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000);
        return a;
    }

    @Test
    public void downloadsTheCatalogueIntoTheDb() {
        Product stale = new Product();
        stale.set_id(900);
        stale.set_name("Gone");
        List<Product> old = new ArrayList<>();
        old.add(stale);
        // A product missing from the server's reply, stored before the download.
        db.addProductMultiple(old);

        ProductsActivity a = download();

        // The first page asks for 500 rows and carries no start.
        assertEquals("500", server.last("baraa80").param("size"));
        assertNull(server.last("baraa80").param("start"));
        HashMap<Integer, Product> all = db.getProductsAll();
        // Twelve products means the stale product 900 was dropped: the download replaces the
        // catalogue rather than adding to it.
        assertEquals(12, all.size());
        assertEquals("Juice 1L", all.get(101).get_name());
        // Product 100's price for category 2 comes from its price data.
        assertEquals(700.0, db.getProductData(100).get_price_cat(2), 0.001);
        assertEquals("Retail", db.getPriceCatList().get(1));
        assertEquals(9000.0, db.getProductSetByName("Drinks pack").get_total(), 0.001);
        assertEquals("Products : 12", ((TextView) a.findViewById(R.id.textViewProducts)).getText().toString());
        // The 12 products are grouped under two categories.
        assertEquals(2, ((ExpandableListView) a.findViewById(R.id.exp_list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void removesAProductFromAllOrders() {
        // With add_product_btn "0", the add button is hidden, as asserted below.
        db = loggedIn("0", "1");
        amount("order", 100, 2);
        amount("tatan", 100, 1);
        MyActivity order = db.getMyActivity(101, "order");
        // An order total of 1600 is 2 units of product 100 at 800; the removal must bring it down
        // to 0.
        order.setTotal_price(1600.0);
        db.addOrUpdateActivity(order);
        ProductsActivity a = download();
        assertEquals(View.GONE, a.findViewById(R.id.btn_add_products).getVisibility());

        ExpandableListView list = a.findViewById(R.id.exp_list);
        list.performItemClick(list.getChildAt(1), 1, 0); // group 0 is open: its first child, product 100
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The third child of the dialog's layout is the checkbox the test ticks before confirming.
        LinearLayout body = (LinearLayout) shadowOf(dialog).getView();
        ((CheckBox) body.getChildAt(2)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal runs on the main looper after the click, so pending tasks are run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        HashMap<String, Double> stats = db.getProductStatistic().get(100);
        // The product's order row is gone while its tatan row keeps its amount of 1.
        assertFalse(stats.containsKey("order"));
        assertEquals(1.0, stats.get("tatan"), 0.001);
        assertEquals(0.0, db.getMyActivity(101, "order").getTotal_price(), 0.001);
    }

    private void amount(String action, int product, double qty) {
        ProductAmount pa = new ProductAmount(101, action);
        pa.set_product_id(product);
        pa.set_amount(qty);
        pa.set_price(800.0);
        pa.set_bonus(0d);
        pa.set_discount(0d);
        db.addOrUpdateProductAmount(new HashMap<>(), pa);
    }

    /** Company 42's 12 products and more, up to `count` of them (company 43's two are not sent). */
    private JSONArray products(int count) throws Exception {
        JSONArray products = server.data.getJSONArray("products");
        // The loop runs to count + 2 because the server list also holds company 43's two rows,
        // which are not sent. Copies of the first row, with ids from 1000 up, fill the rest, so
        // products(1001) leaves 1003 rows, 1001 of them company 42's.
        for (int id = 1000; products.length() < count + 2; id++)
            products.put(new JSONObject(products.getJSONObject(0).toString()).put("id", id).put("name", "P" + id));
        return products;
    }

    @Test
    public void pagesUntilAPageIsShort() throws Exception {
        products(1001);

        download();
        // The stored count is polled for up to 30 s before it is checked.
        TestSupport.waitFor(() -> db.getProductsAll().size() == 1001, 30000);

        assertEquals(1001, db.getProductsAll().size());
        List<String> starts = new ArrayList<>();
        for (StubServer.Req r : server.requests) if (r.action.equals("baraa80")) starts.add(r.param("start"));
        // With 1001 rows, starts null, 500 and 1000 fetch 500, 500 and 1 rows. The one-row page is
        // short, so paging ends there.
        assertEquals("[null, 500, 1000]", starts.toString());
    }

    @Test
    public void unknownDeviceKeepsTheLocalCatalogue() {
        download();
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", Context.MODE_PRIVATE).edit()
                .putString("password", "bad").commit();
        download();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The refused download leaves the 12 stored products in place, unlike a successful one,
        // which replaces them.
        assertEquals(12, db.getProductsAll().size());
    }

    @Test
    public void aSkippedRowDoesNotEndThePaging() throws Exception {
        // Row 20 without its code is skipped when stored, yet its page still counts as 500 rows.
        // So the later pages are fetched and 1000 of the 1001 products are stored.
        products(1001).getJSONObject(20).remove("code"); // in the first page

        download();
        TestSupport.waitFor(() -> db.getProductsAll().size() == 1000, 30000);

        assertEquals(1000, db.getProductsAll().size());
    }

    @Test
    public void missingOrNullSlotsAreReadAsEmpty() throws Exception {
        server.actions.put("baraa80", r -> { // no sets and keywords
            JSONArray full = (JSONArray) baraa80.handle(r);
            // Slot 5 is removed before slot 4, so removing it cannot shift the slot-4 entry first.
            full.remove(5);
            full.remove(4);
            return full;
        });
        download();
        assertEquals(12, db.getProductsAll().size());

        // Setting slot 3 to null sends no products: the catalogue is emptied, but price categories
        // are still stored.
        server.actions.put("baraa80", r -> ((JSONArray) baraa80.handle(r)).put(3, JSONObject.NULL)); // no products
        download();
        assertEquals(0, db.getProductsAll().size());
        assertEquals("Retail", db.getPriceCatList().get(1));
    }

    @Test
    public void shortRepliesCloseTheProgressDialog() throws Exception {
        // The reply is a date and one empty array, shorter than a full reply.
        server.actions.put("baraa80", r -> new JSONArray().put("2024-05-01").put(new JSONArray()));
        download();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        products(600);
        // With 600 products, the stub's handler serves the first page, and the second page (start
        // 500) gets a one-slot reply; the dialog must still close.
        server.actions.put("baraa80", r -> r.param("start") == null ? baraa80.handle(r) : new JSONArray().put("2024-05-01"));
        download();
        assertEquals("500", server.last("baraa80").param("start"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
