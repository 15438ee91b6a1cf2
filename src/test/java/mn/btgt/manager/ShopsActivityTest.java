// Tests of the shop list (jobs S1-S5) and its rules: the distance gate and sort, the plan filter.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.database.ShopPlan;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test stores its own login state, shops and fix through the static helpers below, opens
 * ShopsActivity under Robolectric, then checks the list adapter, the toasts, the started intents
 * and what the stub server received or holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsActivityTest {
    /**
     * The shared stub server; tests read the last request it got per action through last() and the
     * arrays it holds through data.
     */
    StubServer server;

    /**
     * Runs before every test; reset is called so that no test depends on server state that an
     * earlier test changed, such as shops it added or moved.
     */
    @Before
    public void start() throws Exception {
        server = TestSupport.server();
        server.reset();
    }

    /** The app's state after registration and login (values of stubs/data.json), plus the given db settings. */
    static ManagerDB login(String... settings) {
        // commit, unlike apply, writes before it returns, so an activity built right after this
        // sees the asp_id, IMEI and password.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("manager_preferences", 0).edit().putString("asp_id", "42")
                .putString("device_imei", "356938035643809").putString("password", "4321").commit();
        // The second argument is the same asp_id written above; settings are kept per such id (see
        // ManagerDBTest.settingsAreKeptPerCompany).
        ManagerDB db = new ManagerDB(app, "42");
        db.addOrUpdateSettings("device_android_id", "stubdev01");
        // Settings are read as key, value pairs: login("show_distance", "500") stores one setting;
        // an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < settings.length; i += 2) db.addOrUpdateSettings(settings[i], settings[i + 1]);
        return db;
    }

    /** A fix as MyLocation stores it, ageMs old. */
    static void fix(double lat, double lng, long ageMs) {
        // Coordinates are stored as longs in millionths of a degree, rounded: 47.9186 becomes
        // 47918600; the time is now minus ageMs, so 3600_000 gives an hour-old fix and 0 a fix
        // taken now.
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", 0).edit()
                .putLong("mylocation_lat", Math.round(lat * 1e6)).putLong("mylocation_lng", Math.round(lng * 1e6))
                .putLong("mylocation_time", System.currentTimeMillis() - ageMs).commit();
    }

    /** The shops 101, 102, 103 and plan 3 of stubs/data.json as a download leaves them, with pending activity flags. */
    static void shops(ManagerDB db, String f101, String f102, String f103) {
        // Each longstr packs caret-separated key:value fields; the last argument becomes the
        // shop's pending activity string, such as "sell" or "tatan", which the list shows as a
        // badge.
        add(db, 101, "Nomin Shop", 47.9185, 106.9176, "address:Peace Ave 1^phone:99112233^noat_rd:2345678^state:1^anketno:A101", f101);
        add(db, 102, "Sansar Market", 47.9201, 106.9300, "address:Sansar 5^phone:99223344^noat_rd:3456789^state:1^anketno:A102", f102);
        add(db, 103, "Own Store", 47.9150, 106.9050, "address:Depot^phone:99001122^noat_rd:1234567^state:1^anketno:A103", f103);
        // Plan 3 holds shops 101 and 102 only, so choosing it hides Own Store; its points are
        // lng,lat pairs separated by semicolons.
        ShopPlan p = new ShopPlan();
        p.set_id(3);
        p.set_name("Monday");
        p.set_shops("101,102");
        p.set_points("106.915,47.917;106.932,47.917;106.932,47.922;106.915,47.922");
        db.addPlanMulti(Arrays.asList(p));
    }

    /**
     * Builds one Shop with the id, name, position, packed fields and pending flags the list tests
     * use, and stores it with addShop.
     */
    private static void add(ManagerDB db, int id, String name, double lat, double lng, String longstr, String flags) {
        Shop s = new Shop();
        s.set_id(id);
        s.set_name(name);
        s.set_lat(lat);
        s.set_lng(lng);
        s.setLongstr(longstr);
        s.set_updatedlist_string(flags);
        db.addShop(s);
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; the tests use 600 after
     * typing in a filter, so the filter must act within that time, and 0 to run only what is
     * already queued.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds each row through the adapter and strips a leading "N. " number from its title, so "1.
     * Nomin Shop" compares as "Nomin Shop"; the order is the adapter's.
     */
    static List<String> names(ShopsActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++)
            out.add(title(a, i).getText().toString().replaceFirst("^\\d+\\. ", ""));
        return out;
    }

    /**
     * Asks the adapter for a fresh row (convertView null) at position i and returns its title
     * TextView, whose text and colour the tests check.
     */
    static TextView title(ShopsActivity a, int i) {
        return a.adapter.getView(i, null, a.item_list).findViewById(R.id.title);
    }

    /**
     * setup() runs create, start, resume and the first layout; idle(0) then runs work queued
     * during setup before the test reads the list.
     */
    static ShopsActivity open() {
        ShopsActivity a = Robolectric.buildActivity(ShopsActivity.class).setup().get();
        idle(0);
        return a;
    }

    /**
     * Pops the next intent the activity started, or null if there is none; each call consumes one
     * intent.
     */
    static Intent opened(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Flags "", "sell", "tatan" go to 101, 102 and 103; with no fix and no distance setting the
     * unfiltered list comes in name order.
     */
    @Test
    public void listFiltersByPlanTextAndActivityShowsBadgesAndOpensAShop() {
        shops(login(), "", "sell", "tatan");
        ShopsActivity a = open();
        assertEquals(Arrays.asList("Nomin Shop", "Own Store", "Sansar Market"), names(a));
        // Row 1 is Own Store with its tatan flag, row 2 Sansar Market with sell, and row 0 Nomin
        // Shop, which has no flag and so no sell badge.
        assertEquals(View.VISIBLE, a.adapter.getView(1, null, a.item_list).findViewById(R.id.yes_tatan_avalt).getVisibility());
        assertEquals(View.VISIBLE, a.adapter.getView(2, null, a.item_list).findViewById(R.id.yes_sell).getVisibility());
        assertEquals(View.GONE, a.adapter.getView(0, null, a.item_list).findViewById(R.id.yes_sell).getVisibility());

        ((Spinner) a.findViewById(R.id.plan_spinner)).setSelection(1);
        // Spinner index 1 is plan 3, since index 0 is "All shops"; only plan 3's shops 101 and 102
        // remain.
        idle(0);
        assertEquals(Arrays.asList("Nomin Shop", "Sansar Market"), names(a));
        ((EditText) a.findViewById(R.id.txt_ShopFilter)).setText("nomin");
        // "nomin" matches the name Nomin Shop without regard to case; "9922" next matches only
        // Sansar Market's phone 99223344, not Nomin's 99112233.
        idle(600);
        assertEquals(Arrays.asList("Nomin Shop"), names(a));
        ((EditText) a.findViewById(R.id.txt_ShopFilter)).setText("9922");
        idle(600);
        assertEquals(Arrays.asList("Sansar Market"), names(a));
        // Clearing the text and turning on the active filter keeps only plan 3's shops with
        // pending activity: Sansar Market (sell); Own Store has tatan but stays hidden by the
        // plan.
        a.findViewById(R.id.btn_shopfilterClear).performClick();
        a.findViewById(R.id.btn_filterActive).performClick();
        idle(600);
        assertEquals(Arrays.asList("Sansar Market"), names(a));

        // Position 0 of the filtered list is Sansar Market, so the started ShopActivity intent
        // carries its id and name as string extras.
        a.item_list.performItemClick(null, 0, 0);
        Intent i = opened(a);
        assertEquals(ShopActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("102", i.getStringExtra("shop_id"));
        assertEquals("Sansar Market", i.getStringExtra("shop_name"));
    }

    /**
     * Products 100 and 101 are stored before the download; the next test, which stores none, gets
     * the product error instead of the shops.
     */
    @Test
    public void downloadStoresShopsEarlierSalesReturnsAndPlans() {
        ManagerDB db = login();
        for (int id : new int[]{100, 101}) {
            Product p = new Product();
            p.set_id(id);
            p.set_name("P" + id);
            p.set_cat_id(10);
            db.addProduct(p);
        }
        ShopsActivity a = open();
        a.findViewById(R.id.btn_shops_refresh).performClick();
        // The refresh reply is awaited by polling the adapter count for up to 10 s.
        TestSupport.waitFor(() -> a.adapter.getCount() == 3, 10000);
        assertEquals("Shops received: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Nomin Shop", "Own Store", "Sansar Market"), names(a));
        // Earlier sales and returns arrive as activities with totals: 1600 for shop 101's sell,
        // matched by the sum of its product lines, and 2500 for shop 102's remove.
        assertEquals(1600, db.getMyActivity(101, "sell").getTotal_price(), 0.001);
        assertEquals(1600, db.getProductsTotal(101, "sell").get("total"), 0.001);
        assertEquals(2500, db.getMyActivity(102, "remove").getTotal_price(), 0.001);
        // Two spinner entries: "All shops" and plan 3.
        assertEquals(2, ((Spinner) a.findViewById(R.id.plan_spinner)).getAdapter().getCount());
        assertEquals("101,102", db.getPlanShopIDS(3));
    }

    @Test
    public void aSaleOfAProductUnknownHereOrARefusalDiscardsTheDownloadAndKeepsTheStoredShops() {
        ManagerDB db = login();
        shops(db, "", "", "");
        ShopsActivity a = open();
        a.findViewById(R.id.btn_shops_refresh).performClick();
        String error = a.getString(R.string.get_shops_product_error);
        TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(3, db.getAllShops("").size());
        assertEquals("101,102", db.getPlanShopIDS(3));

        // a refusal of the server (a device it doesn't know) keeps them too
        db.addOrUpdateSettings("device_android_id", "nobody");
        // A fresh activity sends the refresh with the changed device id; the stub answers with
        // -11, shown in the toast, and the three stored shops remain.
        open().findViewById(R.id.btn_shops_refresh).performClick();
        TestSupport.waitFor(() -> "An error occurred: -11".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(3, db.getAllShops("").size());
    }

    @Test
    public void nearbyWaitsForAFreshFixThenStoresTheShopsWithinReach() {
        ManagerDB db = login();
        fix(47.9186, 106.9176, 3600_000);
        ShopsActivity a = open();
        a.findViewById(R.id.btn_shops_nearby).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Таны байршил тогтоогдоогүй"));
        assertNull(server.last("nearby_contacts"));

        fix(47.919, 106.92, 60_000); // the user has moved since the screen opened
        a.findViewById(R.id.btn_shops_nearby).performClick();
        // With a minute-old fix the request goes out; the stub answers with two shops, the list
        // shows them, and Own Store (103) is not among them, so it is not in the db.
        TestSupport.waitFor(() -> a.adapter.getCount() == 2, 10000);
        assertEquals("Nearby shops received: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Nomin Shop", "Sansar Market"), names(a));
        // The lat parameter is the fix at the click, 47.919, not the one stored when the screen
        // opened.
        assertEquals("47.919", server.last("nearby_contacts").param("lat"));
        assertNull(db.getShopById(103));
    }

    @Test
    public void addShopStoresItOnTheServerAndHereAndOpensIt() throws Exception {
        ManagerDB db = login("show_add_contact", "1");
        fix(47.93, 106.91, 0);
        ShopsActivity a = open();
        fix(47.94, 106.92, 0); // the user has moved since the screen opened
        a.findViewById(R.id.btn_other_shop).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.inp_other_shop_name)).setText("Tsetseg");
        ((EditText) d.findViewById(R.id.inp_other_shop_rd)).setText("7654321");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);

        Intent i = opened(a);
        assertEquals("204", i.getStringExtra("shop_id"));
        assertEquals("Tsetseg", db.getShopById(204).get_name());
        assertEquals("7654321", db.getShopById(204).get_noatus_rd());
        // The new shop is expected as the seventh entry (index 6) of the stub's shops array, with
        // the fix's latitude.
        JSONObject added = server.data.getJSONArray("shops").getJSONObject(6);
        assertEquals("Tsetseg", added.getString("name"));
        assertEquals(47.94, added.getDouble("lat"), 1e-6);
        assertEquals(106.92, db.getShopById(204).get_lng(), 1e-6);
    }

    @Test
    public void longPressMovesTheShopToTheFixHereAndOnTheServer() throws Exception {
        ManagerDB db = login("gps_update", "1");
        shops(db, "", "", "");
        fix(47.95, 106.95, 0);
        ShopsActivity a = open();
        // The position is looked up by name, so the test does not depend on the list's order.
        int pos = names(a).indexOf("Sansar Market");
        a.item_list.getOnItemLongClickListener().onItemLongClick(a.item_list, null, pos, pos);
        // The long press alone only asks; the negative button must also leave the stored latitude
        // at 47.9201.
        assertEquals(47.9201, db.getShopById(102).get_lat(), 1e-6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(47.9201, db.getShopById(102).get_lat(), 1e-6);

        a.item_list.getOnItemLongClickListener().onItemLongClick(a.item_list, null, pos, pos);
        // Only the positive button stores the fix, here and on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Shop position saved".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(47.95, db.getShopById(102).get_lat(), 1e-6);
        assertEquals("Shop position saved", ShadowToast.getTextOfLatestToast());
        // Sansar Market is expected at index 1 of the stub's shops array, now with the fix's
        // longitude 106.95.
        assertEquals(106.95, server.data.getJSONArray("shops").getJSONObject(1).getDouble("lng"), 1e-6);
    }

    @Test
    public void distanceGateClosesFarShopsWithoutActivityAndTheListIsSortedByDistance() {
        ManagerDB db = login("show_distance", "500");
        shops(db, "", "", "order");
        fix(47.9186, 106.9176, 0);
        ShopsActivity a = open();
        // Nearest first: Nomin Shop ~11 m, Sansar Market ~0.9 km, Own Store ~1 km.
        assertEquals(Arrays.asList("Nomin Shop", "Sansar Market", "Own Store"), names(a));
        // Row 1, Sansar Market, is out of reach and has no activity, so its title is grey.
        assertEquals(Color.GRAY, title(a, 1).getCurrentTextColor());

        a.item_list.performItemClick(null, 1, 1);
        // Tapping it starts nothing and only shows the disabled toast.
        assertNull(opened(a));
        assertEquals(a.getString(R.string.shop_enter_disabled), ShadowToast.getTextOfLatestToast());
        // Own Store is also out of reach, but its pending order lets it open.
        a.item_list.performItemClick(null, 2, 2);
        assertEquals("103", opened(a).getStringExtra("shop_id"));
        a.item_list.performItemClick(null, 0, 0);
        assertEquals("101", opened(a).getStringExtra("shop_id"));
    }

    @Test
    public void planChoiceIsSavedAndRestoredAndAllShowsEveryShop() {
        ManagerDB db = login();
        shops(db, "", "", "");
        Spinner plans = open().findViewById(R.id.plan_spinner);
        assertEquals("All shops", plans.getAdapter().getItem(0));
        plans.setSelection(1);
        idle(0);
        assertEquals("3", db.getSetting("last_plan_shop"));

        ShopsActivity again = open();
        Spinner restored = again.findViewById(R.id.plan_spinner);
        assertEquals(1, restored.getSelectedItemPosition());
        assertEquals(Arrays.asList("Nomin Shop", "Sansar Market"), names(again));
        restored.setSelection(0);
        idle(0);
        assertEquals("0", db.getSetting("last_plan_shop"));
        assertEquals(3, again.adapter.getCount());
    }
}
