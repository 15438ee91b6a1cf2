// Adding and editing a product (P9) through product_addedit, and the form's rules.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Price;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.Productcat;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test opens the product form on a company-42 database holding two price categories, the
 * Drinks category and product 100. It saves against the stub server's product_addedit, then checks
 * both the server's stored products and the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductAddActivityTest {
    private StubServer server;
    private ManagerDB db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        server.reset();
        db = ProductsActivityTest.loggedIn("1", "0");
        // company 42's catalogue as baraa80 brings it (stubs/data.json)
        db.addPriceCat(new Price(1, "Retail"));
        // Price category ids 1 and 2 are the keys of each product's price_data and showhide maps.
        db.addPriceCat(new Price(2, "Wholesale"));
        Productcat cat = new Productcat();
        cat.set_id(10);
        cat.set_name("Drinks");
        db.addProductCat(cat);
        Product p = new Product();
        p.set_id(100);
        p.set_name("Water 0.5L");
        p.set_price(800.0);
        p.set_cat_id(10);
        p.set_key("W05");
        p.set_barcode("8650000000011");
        p.set_desc("Still water");
        // Prices by category id: 800 for Retail and 700 for Wholesale. The edit test checks that
        // the 700 survives a change of the base price.
        p.set_priceData("{\"1\":800,\"2\":700}");
        p.set_showHide("{\"1\":1,\"2\":1}");
        List<Product> ps = new ArrayList<>();
        ps.add(p);
        db.addProductMultiple(ps);
    }

    /**
     * Product id 0 with "new" opens an empty form; an existing id with "update" loads that product
     * into the form.
     */
    private ProductAddActivity open(int id, String save) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductAddActivity.class)
                .putExtra("product_id", id).putExtra("save", save);
        return Robolectric.buildActivity(ProductAddActivity.class, i).setup().get();
    }

    private static void type(ProductAddActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types a price into row `row` of the price list (row 0 is the base price). */
    private static void price(ProductAddActivity a, int row, String text) {
        // The rows exist only after layout, which setup() has done, and getChildAt counts only the
        // rows on screen.
        ListView list = a.findViewById(R.id.product_add_pricelist);
        ((EditText) list.getChildAt(row).findViewById(R.id.main_product_price)).setText(text);
    }

    private static void save(ProductAddActivity a) {
        a.findViewById(R.id.btnOk).performClick();
        // The wait ends when the screen finishes or btnOk is enabled again, so it covers a save
        // that went out as well as one refused before sending.
        TestSupport.waitFor(() -> a.isFinishing() || a.findViewById(R.id.btnOk).isEnabled(), 20000);
    }

    @Test
    public void addsANewProduct() throws Exception {
        ProductAddActivity a = open(0, "new");
        type(a, R.id.txt_product_name, "Kvass 1L");
        type(a, R.id.txt_product_localcode, "KV1");
        type(a, R.id.txt_product_info, "Soft drink");
        // Row 0 is the base price, sent as "price".
        price(a, 0, "1200");
        save(a);

        assertTrue(a.isFinishing());
        JSONArray onServer = server.data.getJSONArray("products");
        JSONObject added = onServer.getJSONObject(onServer.length() - 1);
        // The server gives the new product id 202, and the local copy is stored under that id.
        assertEquals(202, added.getInt("id"));
        assertEquals("Kvass 1L", added.getString("name"));
        // The form sends category 10 even though the test picks none; Drinks is the only category
        // seeded.
        assertEquals(10, added.getInt("cat_id"));
        assertEquals(1200.0, added.getDouble("price"), 0.001);
        Product local = db.getProductData(202);
        assertEquals("Kvass 1L", local.get_name());
        assertEquals(1200.0, local.get_price(), 0.001);
    }

    @Test
    public void editsAProduct() throws Exception {
        ProductAddActivity a = open(100, "update");
        assertEquals("Water 0.5L", ((EditText) a.findViewById(R.id.txt_product_name)).getText().toString());
        type(a, R.id.txt_product_name, "Water 0.6L");
        price(a, 0, "850"); // the base price; price categories follow in the map's order
        save(a);

        assertTrue(a.isFinishing());
        // The json_str parameter carries the form as JSON, including the save mode and the product
        // id.
        JSONObject sent = new JSONObject(server.last("product_addedit").param("json_str"));
        assertEquals("update", sent.getString("save"));
        assertEquals(100, sent.getInt("id"));
        JSONObject onServer = server.data.getJSONArray("products").getJSONObject(0);
        assertEquals("Water 0.6L", onServer.getString("name"));
        // Changing row 0 leaves the Wholesale price in price_data at 700.
        assertEquals(700.0, new JSONObject(onServer.getString("price_data")).getDouble("2"), 0.001);
        // The server still has 14 rows: the update changed product 100 and added none.
        assertEquals(14, server.data.getJSONArray("products").length());
        assertEquals("Water 0.6L", db.getProductData(100).get_name());
        assertEquals(850.0, db.getProductData(100).get_price(), 0.001);
    }

    @Test
    public void incompleteFormIsNotSent() {
        ProductAddActivity a = open(0, "new");
        type(a, R.id.txt_product_name, "Cola");
        type(a, R.id.txt_product_localcode, "KV1");
        type(a, R.id.txt_product_info, "Soft drink");
        // With no price, the form shows baraa_info_dutuu and sends nothing.
        save(a); // no price

        assertEquals(a.getString(R.string.baraa_info_dutuu), ShadowToast.getTextOfLatestToast());
        assertNull(server.last("product_addedit"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void serverErrorIsShownAndTheScreenStays() throws Exception {
        ProductAddActivity a = open(100, "update");
        // Removing the row makes the server answer with an error, which the screen shows after its
        // prefix; the local product keeps its old name.
        server.data.getJSONArray("products").remove(0); // deleted on the server meanwhile
        save(a);

        assertEquals("Алдаа : no product #100", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("Water 0.5L", db.getProductData(100).get_name());
    }

    @Test
    public void partialNumbersAreIgnoredAndAnOfflineSaveCanBeRetried() throws Exception {
        ProductAddActivity a = open(100, "update");
        // A lone "." in the price and discount fields is not a number. The save still goes out,
        // keeping the price at 800 and sending a discount of 0.
        price(a, 0, ".");
        type(a, R.id.txt_product_discount, ".");
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the save stops with the not_internet toast and re-enables the
        // button, so the same form can be sent again.
        shadowOf(cm).setActiveNetworkInfo(null);
        save(a);
        assertEquals(a.getString(R.string.not_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btnOk).isEnabled());

        // The NetworkInfo saved earlier is put back rather than a new one being built.
        shadowOf(cm).setActiveNetworkInfo(online);
        save(a);
        assertTrue(a.isFinishing());
        assertEquals(800.0, db.getProductData(100).get_price(), 0.001);
        assertEquals(0.0, new JSONObject(server.last("product_addedit").param("json_str")).getDouble("discount"), 0.001);
    }
}
