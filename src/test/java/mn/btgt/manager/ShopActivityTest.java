// Tests of the shop screen (jobs S6, S5 from the shop) and its rules: the info and temperature checks before selling.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.stub.StubServer;

/**
 * Robolectric tests that open the shop screen for shops stored by the shop-list test helpers and
 * check what it shows, which actions it allows and what it writes to the local database and the
 * stub server. Each test logs in with its own settings, stores shops, opens the screen through
 * open or through the list, then drives clicks, menu items and dialogs. The stub server field is
 * shared by all tests and reset before each one, so earlier data and request logs do not leak. The
 * last test counts broadcast receivers and Volley cache threads to check that resumes do not leak
 * them and that destroy releases them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    StubServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
        server.reset();
    }

    /** The screen as the shop list opens it. */
    private static ActivityController<ShopActivity> open(int id, String name) {
        // setup() runs the screen through create, start and resume, so views and counters are
        // ready. The shop id goes in as a string, the same as when the list starts the screen.
        return Robolectric.buildActivity(ShopActivity.class,
                new Intent().putExtra("shop_id", String.valueOf(id)).putExtra("shop_name", name)).setup();
    }

    /** A sale of 2 x 800 kept for shop 101, as the sell screen leaves it. */
    private static void sale(ManagerDB db) {
        // Stores both the order line and a matching activity entry, so the screen sees one sale
        // with total 1600 (2 x 800) and quantity 2.
        ProductAmount pa = new ProductAmount(101, "sell");
        pa.set_product_id(100);
        pa.set_amount(2.0);
        pa.set_price(800.0);
        db.addShopMultiOrder(Arrays.asList(pa));
        MyActivity act = new MyActivity();
        act.set_action("sell");
        act.set_shop_id(101);
        act.setTotal_price(1600.0);
        act.set_quantity(2L);
        db.addOrUpdateActivityList(Arrays.asList(act));
    }

    private static String text(ShopActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void shopScreenShowsTotalsServerCountersAndButtonsBySetting() throws Exception {
        // What upload_activity_data_json2 kept of earlier visits: a sale of 3000 and baskets (1 taken, 3 given).
        server.data.put("activities", new JSONArray()
                .put(new JSONObject().put("asp", "42").put("act", "sell").put("shop_id", 101).put("total", 3000.0))
                .put(new JSONObject().put("asp", "42").put("act", "basket").put("shop_id", 101).put("costomer_rd", "1btgt3")));
        // With these settings the screen is expected to hide the order and tatan buttons, show the
        // comment button, and label the payment button with the label_cash value.
        ManagerDB db = ShopsActivityTest.login("show_borluulalt", "1", "seller_shop_id", "0", "show_zahialga", "0",
                "show_payment", "1", "label_cash", "Cash", "show_comment", "1");
        ShopsActivityTest.shops(db, "sell", "", "");
        sale(db);
        ShopActivity a = open(101, "Nomin Shop").get();

        assertEquals("Nomin Shop", text(a, R.id.shop_title));
        // 1600 comes from the 2 x 800 that sale kept locally. The 3000 stored on the server is
        // only expected in the server counters below.
        assertEquals("Total: " + StaticLib.formatNumber(1600.0) + " (2 / 1)", text(a, R.id.txt_sell_count));
        assertEquals(View.GONE, a.findViewById(R.id.txt_order_count).getVisibility());
        assertFalse(a.findViewById(R.id.btn_sell).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.btn_order).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_tatan).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_comment).getVisibility());
        assertEquals("Cash", text(a, R.id.btn_Payment));

        // The counters are filled after a server reply, so the test waits up to 10 s for the
        // basket line before it reads the text.
        TestSupport.waitFor(() -> text(a, R.id.shop_info_payment).contains("Baskets"), 10000);
        String counters = text(a, R.id.shop_info_payment);
        assertTrue(counters, counters.contains("Sales: " + StaticLib.formatNumber(3000.0)));
        // The credit and available figures come from the reset stub server's own data, not from
        // anything this test stores.
        assertTrue(counters, counters.contains("Credit: " + StaticLib.formatNumber(50000.0)));
        assertTrue(counters, counters.contains("Credit available: " + StaticLib.formatNumber(32000.0)));
        assertTrue(counters, counters.endsWith("Baskets : 6"));
        // The score request must name the opened shop, 101.
        assertEquals("101", server.last("tseg_score").param("shopId"));

        a.findViewById(R.id.btn_Payment).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(Payment2Activity.class.getName(), pay.getComponent().getClassName());
        assertEquals("101", pay.getStringExtra("shop_id"));
    }

    @Test
    public void menuDeletesTheSaleThenTheShopAndTheListStillOpens() {
        ManagerDB db = ShopsActivityTest.login();
        ShopsActivityTest.shops(db, "sell", "", "");
        sale(db);
        ActivityController<ShopsActivity> list = Robolectric.buildActivity(ShopsActivity.class).setup();
        ShopsActivityTest.idle(0);
        // Clicking the first row yields the intent the list would start, so the screen opens as it
        // would in use.
        list.get().item_list.performItemClick(null, 0, 0);
        ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        // The list is stopped as if the shop screen covered it. It is restarted at the end.
        list.pause().stop();
        ShopActivity a = c.get();

        // Order matters: while a sale exists, deleting the shop is refused with a toast. Only
        // after the sale is removed does the same item finish the screen and remove the shop.
        shadowOf(a).clickMenuItem(R.id.itm_delete_shop);
        assertEquals("Дэлгүүрийн мэдээллийг илгээнэ үү!", ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.itm_delete_sell);
        assertEquals(View.GONE, a.findViewById(R.id.txt_sell_count).getVisibility());
        // A count of 0 with a delta of 0 means no sale rows remain for shop 101.
        assertEquals(0, db.getProductsTotal(101, "sell").get("count"), 0);
        shadowOf(a).clickMenuItem(R.id.itm_delete_shop);
        assertTrue(a.isFinishing());
        assertNull(db.getShopById(101));

        c.pause().stop().destroy();
        list.restart().resume(); // the list comes back without the deleted shop's row refreshed, and without a crash
    }

    @Test
    public void sellNeedsCompleteShopInfoThenTheTemperature() {
        ManagerDB db = ShopsActivityTest.login("show_borluulalt", "1", "seller_shop_id", "103", "show_medeelel", "1", "pre_temprature", "1");
        ShopsActivityTest.shops(db, "", "", "");
        ActivityController<ShopActivity> c = open(101, "Nomin Shop");
        ShopActivity a = c.get();
        Button sell = a.findViewById(R.id.btn_sell);
        sell.performClick();
        // Incomplete shop info blocks selling, so a toast appears and no screen starts.
        assertEquals(a.getString(R.string.shop_info_not_complited), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        Shop s = db.getShopById(101);
        // Appending a company field to the long string is what makes the info count as complete
        // for the next click.
        s.setLongstr(s.get_long_str() + "^company:Nomin LLC");
        db.updateShop(s);
        // Pausing and resuming lets the screen pick up the updated shop before the next click.
        c.pause().resume();
        sell.performClick();
        // With pre_temprature on, the second gate asks for a temperature in a dialog before
        // selling.
        assertEquals(a.getString(R.string.shop_temprature_pre), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(" 4 ");
        // The " 4 " typed in the dialog is expected to reach SellActivity trimmed to "4".
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopsActivityTest.idle(0);
        sell.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SellActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("sell", i.getStringExtra("my_action"));
        assertEquals("4", i.getStringExtra("temprature"));
        assertEquals("101", i.getStringExtra("shop_id"));
    }

    @Test
    public void gpsButtonMovesTheShopToTheFixHereAndOnTheServer() throws Exception {
        ManagerDB db = ShopsActivityTest.login("gps_update", "1");
        ShopsActivityTest.shops(db, "", "", "");
        ShopsActivityTest.fix(47.96, 106.96, 0);
        ShopActivity a = open(103, "Own Store").get();
        a.findViewById(R.id.btn_gpsupdate).performClick();
        // 47.915 is the latitude the shops helper stored. The fix at 47.96 is only applied after
        // the dialog is confirmed.
        assertEquals(47.915, db.getShopById(103).get_lat(), 1e-6); // nothing stored before save
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Shop position saved".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(47.96, db.getShopById(103).get_lat(), 1e-6);
        // The third entry of the stub's shops array must carry the fix's longitude, which shows
        // the move also reached the server.
        assertEquals(106.96, server.data.getJSONArray("shops").getJSONObject(2).getDouble("lng"), 1e-6);
    }

    private static long volleyThreads() {
        // Volley runs one CacheDispatcher thread per started RequestQueue, so counting the live
        // ones counts open queues.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t instanceof CacheDispatcher).count();
    }

    @Test
    public void resumesKeepOneReceiverAndOneRequestQueueAndDestroyReleasesThem() {
        ShopsActivityTest.shops(ShopsActivityTest.login(), "", "", "");
        ActivityController<ShopActivity> c = open(101, "Nomin Shop");
        Intent ready = new Intent("mn.btgt.manager.MAIN");
        // Receivers for this action are counted after setup. Repeated resumes must leave the count
        // unchanged, and destroy must remove exactly one.
        int receivers = shadowOf(c.get().getApplication()).getReceiversForIntent(ready).size();
        long queues = volleyThreads();
        c.pause().resume().pause().resume();
        // The delete-sell item is clicked after the resumes so the screen does more work on the
        // queue it already holds. The queue count must stay the same afterwards.
        shadowOf(c.get()).clickMenuItem(R.id.itm_delete_sell);
        assertEquals(receivers, shadowOf(c.get().getApplication()).getReceiversForIntent(ready).size());
        assertEquals(queues, volleyThreads());

        c.pause().stop().destroy();
        assertEquals(receivers - 1, shadowOf(c.get().getApplication()).getReceiversForIntent(ready).size());
        // Queue threads stop asynchronously after the queue is stopped, so the test waits up to 5
        // s before it checks that exactly one is gone.
        TestSupport.waitFor(() -> volleyThreads() < queues, 5000);
        assertEquals(queues - 1, volleyThreads());
    }
}
