/*
 * Checks ManagerDB and the shop and product field parsers directly under Robolectric, with no
 * server involved. Four of the five tests build a ManagerDB for company "1" and fill it through
 * the helpers shop and line. They cover settings kept per company, product-line totals with a
 * discount, the plan filter, the exchange of locally made shops for server ids, and the parsing of
 * caret-separated shop fields and pipe-separated balances.
 */
package mn.btgt.manager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules of ManagerDB that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ManagerDBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a shop with code "C" + id and fixed coordinates; flags become its pending string,
     * where "edited" marks a shop that getEditedShopsJSON sends.
     */
    private static Shop shop(int id, String name, String flags) {
        Shop s = new Shop();
        s.set_id(id);
        s.set_name(name);
        s.set_code("C" + id);
        s.set_lat(47.9);
        s.set_lng(106.9);
        s.set_updatedlist_string(flags);
        return s;
    }

    /**
     * One product line of a shop for action act; its total is amount times price, e.g. 2 × 1000 =
     * 2000.
     */
    private static ProductAmount line(int shop, String act, int product, double amount, double price) {
        ProductAmount pa = new ProductAmount(shop, act);
        pa.set_product_id(product);
        pa.set_name("P" + product);
        pa.set_amount(amount);
        pa.set_price(price);
        return pa;
    }

    @Test
    public void settingsAreKeptPerCompany() {
        // After setAsp("2"), company 1's print_chars reads as "" and getSettingDef falls back to
        // its default; writing 48 under company 2 leaves company 1's 42.
        ManagerDB db = new ManagerDB(context, "1");
        db.addOrUpdateSettings("print_chars", "42");
        db.addOrUpdateSettingsMultiple(Arrays.asList(new Settings("company", "One LLC")));
        db.setAsp("2");
        assertEquals("", db.getSetting("print_chars"));
        assertEquals("32", db.getSettingDef("print_chars", "32"));
        db.addOrUpdateSettings("print_chars", "48");
        db.setAsp("1");
        assertEquals("42", db.getSetting("print_chars"));
        assertEquals("One LLC", db.getSetting("company"));
    }

    @Test
    public void activityWithAmountsIsSavedTotalledAndCleared() {
        ManagerDB db = new ManagerDB(context, "1");
        db.addShopMulti(new ArrayList<>(Arrays.asList(shop(101, "Shop A", ""))));
        // getShopUpdated gives the shop's pending-flag map, which addOrUpdateProductAmount takes
        // along with each line.
        HashMap<String, Boolean> flags = db.getShopUpdated(101);
        db.addOrUpdateProductAmount(flags, line(101, "sell", 1, 2, 1000));
        db.addOrUpdateProductAmount(flags, line(101, "sell", 2, 3, 500));
        MyActivity act = db.getMyActivity(101, "sell");
        act.set_shop_id(101);
        act.set_action("sell");
        act.setTotal_price(3500);
        act.set_after_discount(10);
        db.addOrUpdateActivity(act);

        // Saving the activity puts the sell flag on the shop.
        assertTrue(db.getShopUpdated(101).containsKey("sell"));
        // Total 2 × 1000 + 3 × 500 = 3500; after_discount 10 takes 10 percent off, giving 3150;
        // qty sums the amounts, 2 + 3 = 5.
        HashMap<String, Double> t = db.getProductsTotal(101, "sell");
        assertEquals(3500.0, t.get("total"), 0.001);
        assertEquals(3150.0, t.get("dtotal"), 0.001);
        assertEquals(5.0, t.get("qty"), 0.001);

        // a line set back to zero is deleted
        db.addOrUpdateProductAmount(db.getShopUpdated(101), line(101, "sell", 2, 0, 500));
        // Only product 1 remains: 2 × 1000 = 2000.
        assertEquals(2000.0, db.getProductsTotal(101, "sell").get("total"), 0.001);

        // removeActivity drops both the lines and the activity total for that shop and action.
        db.removeActivity("sell", 101);
        assertEquals(0.0, db.getProductsTotal(101, "sell").get("total"), 0.001);
        assertEquals(0.0, db.getMyActivity(101, "sell").getTotal_price(), 0.001);
    }

    @Test
    public void planFilterListsOnlyItsShops() {
        ManagerDB db = new ManagerDB(context, "1");
        db.addShopMulti(new ArrayList<>(Arrays.asList(shop(101, "A", ""), shop(102, "B", ""), shop(103, "C", ""))));
        ShopPlan plan = new ShopPlan();
        plan.set_id(7);
        plan.set_name("Monday");
        plan.set_shops("101,103");
        plan.set_points("106.9,47.9;107.0,47.9;107.0,48.0");
        db.addPlanMulti(new ArrayList<>(Arrays.asList(plan)));

        // getPlanShopIDS gives plan 7's ids "101,103"; getAllShops returns those two for that
        // string and every shop for "".
        List<Shop> inPlan = db.getAllShops(db.getPlanShopIDS(db.getPlanIdByName("Monday")));
        assertEquals(2, inPlan.size());
        assertEquals(3, db.getAllShops("").size());
    }

    @Test
    public void editedShopsGoAsJsonAndTakeTheServersIds() throws Exception {
        ManagerDB db = new ManagerDB(context, "1");
        // Shop -1 is made locally and marked edited; 104 is a server shop with no flags.
        db.addShop(shop(-1, "New shop", "edited"));
        db.addShop(shop(104, "Old shop", ""));
        db.addOrUpdateProductAmount(db.getShopUpdated(-1), line(-1, "order", 1, 4, 250));

        // Only the edited shop goes out, under its local id -1.
        JSONArray edited = db.getEditedShopsJSON();
        assertEquals(1, edited.length());
        assertEquals(-1, edited.getJSONObject(0).getInt("id"));

        // updateNEWID takes oldID/newID pairs and moves the shop and its product lines (4 × 250 =
        // 1000) to 501.
        db.updateNEWID(new JSONArray().put(new JSONObject().put("oldID", -1).put("newID", 501)));
        assertEquals("New shop", db.getShopById(501).get_name());
        assertEquals(1000.0, db.getProductsTotal(501, "order").get("total"), 0.001);
        // clearShop_Edited drops the edited mark, so nothing is sent again.
        db.clearShop_Edited();
        assertEquals(0, db.getEditedShopsJSON().length());

        // New local shops that are no longer edited are deleted; edited ones and server shops stay.
        db.addShop(shop(-2, "Dropped", ""));
        db.addShop(shop(-3, "Kept", "edited"));
        db.deleteNewShops();
        assertNull(db.getShopById(-2));
        assertEquals("Kept", db.getShopById(-3).get_name());
        assertEquals("Old shop", db.getShopById(104).get_name());
    }

    @Test
    public void packedFieldsParse() {
        // An empty state does not stop the keys after it.
        Shop s = new Shop();
        // The string splits on "^" into key:value pairs and each pair on its first colon only, so
        // "state:" gives 0.
        s.setLongstr("state:^phone:99112233^address:Block 5: door 2");
        assertEquals("99112233", s.get_phone());
        assertEquals(0, s.get_state());
        assertEquals("Block 5: door 2", s.get_address()); // a value may hold a colon

        // Both balance readers split the same string alike.
        Product p = new Product();
        // Indices are zero-based: index 2 of "3|5|7" is 7.
        p.set_balanceStr("3|5|7");
        assertEquals(7, p.get_balance(2), 0.001);
        assertEquals(7, p.get_balKey(2), 0.001);
    }
}
