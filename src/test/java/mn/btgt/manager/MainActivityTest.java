// The home screen (M1-M7): totals, the send chain, the settings refresh, the settings dialogs, the printer, navigation.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mn.btgt.manager.database.Comment;
import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MessageData;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.database.myPhoto;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.stub.ShadowMifareCard;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test calls LoginActivityTest.registered() first and keeps its database in db. The helpers
 * below write through db, so it must be set before they are used.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ManagerDB db;

    private void shop(int id, String name, boolean edited) {
        Shop shop = new Shop();
        shop.set_id(id);
        shop.set_name(name);
        shop.setLongstr("phone:99112233");
        // Any non-empty updated-list string marks the shop as edited. getShopCount(1) counts
        // these, and they are what the send chain uploads first.
        if (edited) shop.set_updatedlist_string("edited");
        db.addShop(shop);
    }

    /** An activity with its product lines, as the sell screen saves it. */
    private void activity(int shop, String action, int product, double qty, double price) {
        ProductAmount pa = new ProductAmount(shop, action);
        pa.set_product_id(product);
        pa.set_amount(qty);
        pa.set_price(price);
        // A product line is saved only for a real product. The payment case passes 0, so it has
        // only its activity row.
        if (product > 0) db.addOrUpdateProductAmount(db.getShopUpdated(shop), pa);
        MyActivity act = new MyActivity();
        act.set_shop_id(shop);
        act.set_action(action);
        // The total is quantity times price. For example, sell 2 × 800 = 1600 is the figure the
        // home screen shows.
        act.setTotal_price(qty * price);
        act.set_quantity((long) qty);
        act.set_moddate(System.currentTimeMillis());
        act.set_rd("");
        act.set_comment("");
        act.set_usersign("");
        db.addOrUpdateActivity(act);
    }

    private void photo(int shop) {
        myPhoto p = new myPhoto();
        p.set_shop_id(shop);
        // Typed as a shop photo. It is one of the items the home counter and the photo upload step
        // handle.
        p.set_ftype("shop");
        p.set_fdata("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYGAAAAAEAAH2FzhVAAAAAElFTkSuQmCC");
        p.set_ftime(System.currentTimeMillis());
        db.savePhoto(p);
    }

    private MainActivity start() throws Exception {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity a, int id) {
        return LoginActivityTest.text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void homeShowsTheTotalsWaitingToBeSent() throws Exception {
        db = LoginActivityTest.registered();
        shop(101, "Nomin Shop", false);
        shop(102, "Sansar Market", true);
        activity(101, "sell", 100, 2, 800);
        activity(102, "order", 101, 1, 2500);
        activity(102, "payment", 0, 1, 5000);
        db.insertComment(new Comment(101, "Fresh stock", "5", System.currentTimeMillis()));
        photo(101);
        List<MessageData> msgs = new ArrayList<>();
        msgs.add(new MessageData(1, 0, "2024-05-01 09:00", "Office", "Visit Nomin Shop today"));
        db.addOrUpdateMessages(msgs);

        MainActivity a = start();
        assertEquals("1 (" + StaticLib.formatNumber(1600.0) + "\u20ae)", text(a, R.id.txt_home_sell_count));
        assertEquals("1 (" + StaticLib.formatNumber(2500.0) + "\u20ae)", text(a, R.id.txt_home_order_count));
        assertEquals("1 (" + StaticLib.formatNumber(5000.0) + "\u20ae)", text(a, R.id.txt_home_payment_count));
        // The payment label is the company's cash_sum setting, which registered() set to "Sum".
        assertEquals("Sum", text(a, R.id.txt_payment_label));
        assertEquals("1", text(a, R.id.txt_home_photo_count));
        assertEquals("1", text(a, R.id.txt_home_comment_count));
        assertEquals("2/1", text(a, R.id.txt_home_shop_count));
        assertEquals(a.getString(R.string.label_messages) + "(1)", text(a, R.id.btn_local_messages));
        assertEquals(View.GONE, a.findViewById(R.id.layout_home_remove).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_home_sell).getVisibility());
    }

    @Test
    public void sendShopsThenActivitiesThenPhotos() throws Exception {
        StubServer s = LoginActivityTest.server();
        db = LoginActivityTest.registered();
        // The negative id marks a shop the server doesn't know yet. Its sale and photo must go out
        // under the id the server assigns.
        shop(-2, "New Kiosk", true);
        shop(101, "Nomin Shop", false);
        activity(-2, "sell", 100, 2, 800);
        activity(101, "order", 101, 1, 2500);
        db.insertComment(new Comment(101, "Fresh stock", "5", System.currentTimeMillis()));
        photo(-2);
        MainActivity a = start();
        // Waits for the refresh requests sent at start, then clears the log, so only the send
        // chain's requests are recorded.
        TestSupport.waitFor(() -> s.last("pass") != null && s.last("messages") != null, 10000);
        s.requests.clear();

        a.findViewById(R.id.btn_senddata).performClick();
        LoginActivityTest.positive(ShadowAlertDialog.getLatestAlertDialog());
        // The chain ends with the photo upload, so the photo count reaching 0 is the signal that
        // all three steps have run.
        TestSupport.waitFor(() -> db.getPhotoCount(-1) == 0, 20000);

        List<String> order = new ArrayList<>();
        for (StubServer.Req r : s.requests) order.add(r.action);
        assertEquals(List.of("set_shopdata_json", "upload_activity_data_json2", "photo_upload_new"), order);
        JSONArray shops = s.data.getJSONArray("shops");
        assertEquals("New Kiosk", shops.getJSONObject(shops.length() - 1).getString("name"));
        // The new id comes from the server's stored shop list. It must appear in the local shops,
        // in the activity upload and in the uploaded photo.
        int newId = shops.getJSONObject(shops.length() - 1).getInt("id");
        assertNotNull(db.getShopById(newId));
        assertEquals(0, db.getShopCount(1));
        assertEquals(newId, new JSONArray(s.last("upload_activity_data_json2").param("json_activity")).getJSONObject(0).getInt("shop_id"));
        assertEquals(String.valueOf(newId), s.data.getJSONArray("photos").getJSONObject(0).getString("shop_id"));
        // Sent sales, comments and photos are cleared; orders stay.
        List<MyActivity> left = db.getMyActivityAllSaved(5);
        // Sent sales and comments are removed. The order remains, because orders are kept until
        // the start-up timeout clears them.
        assertEquals(1, left.size());
        assertEquals("order", left.get(0).get_action());
        assertEquals(0, db.getAllComments().size());
    }

    @Test
    public void aRefusedUploadKeepsTheData() throws Exception {
        StubServer s = LoginActivityTest.server();
        db = LoginActivityTest.registered();
        shop(101, "Nomin Shop", false);
        activity(101, "sell", 100, 2, 800);
        photo(101);
        // An unknown device id makes the server refuse the activity upload. The activity and photo
        // then stay, and the photo step is never requested.
        db.addOrUpdateSettings("device_android_id", "nosuchdevice");
        MainActivity a = start();
        a.findViewById(R.id.btn_senddata).performClick();
        LoginActivityTest.positive(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.waitFor(() -> s.last("upload_activity_data_json2") != null
                && a.getString(R.string.aldaa_datalist_send).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(a.getString(R.string.aldaa_datalist_send), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getMyActivityAllSaved(5).size());
        assertEquals(1, db.getPhotoCount(-1));
        assertNull(s.last("photo_upload_new"));

        // A refused shop upload keeps the edited flag and stops the chain.
        shop(102, "Sansar Market", true);
        s.requests.clear();
        a.findViewById(R.id.btn_senddata).performClick();
        LoginActivityTest.positive(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.waitFor(() -> s.last("set_shopdata_json") != null
                && a.getString(R.string.aldaa_sendShopData).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(1, db.getShopCount(1));
        assertNull(s.last("upload_activity_data_json2"));
    }

    @Test
    public void photoUploadSkipsEmptyPhotosAndClosesTheDialogOnARefusal() throws Exception {
        StubServer s = LoginActivityTest.server();
        db = LoginActivityTest.registered();
        myPhoto empty = new myPhoto();
        empty.set_shop_id(101);
        // A photo with empty data: both photos leave the local store, but only the one with data
        // reaches the server's photo list.
        empty.set_fdata("");
        empty.set_ftime(1);
        db.savePhoto(empty);
        photo(101);
        MainActivity a = start();
        a.findViewById(R.id.btn_senddata).performClick();
        LoginActivityTest.positive(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.waitFor(() -> db.getPhotoCount(-1) == 0, 10000);
        assertEquals(0, db.getPhotoCount(-1));
        assertEquals(1, s.data.getJSONArray("photos").length());

        photo(101);
        // This refusal keeps the new photo, and the progress dialog must still be closed
        // afterwards.
        db.addOrUpdateSettings("device_android_id", "nosuchdevice");
        MainActivity b = start();
        b.findViewById(R.id.btn_senddata).performClick();
        LoginActivityTest.positive(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.waitFor(() -> b.getString(R.string.aldaa_datalist_send).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(1, db.getPhotoCount(-1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsAndMessagesRefreshEveryTenMinutes() throws Exception {
        StubServer s = LoginActivityTest.server();
        db = LoginActivityTest.registered();
        // The Volley thread count is read before the screen starts, so only the threads this
        // screen adds are measured.
        int threads = dispatchers();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The start-up refresh fetches settings and the two stub messages, then shows the success
        // toast.
        TestSupport.waitFor(() -> db.getMessages().size() == 2
                && a.getString(R.string.successful_settings_updated).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("1", s.last("pass").param("check_update"));
        List<String> texts = new ArrayList<>();
        for (MessageData m : db.getMessages()) texts.add(m.get_content());
        assertTrue(texts.contains("Visit Nomin Shop today"));

        // Unchanged on the server: error 5, the local value stays.
        db.addOrUpdateSettings("cash_sum", "local");
        db.clear_table("messages");
        int asked = s.requests.size();
        // Advancing the main looper clock by ten minutes fires the next scheduled refresh. Each
        // round sends two requests, for the settings and for the messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestSupport.waitFor(() -> s.requests.size() >= asked + 2 && db.getMessages().size() == 2, 10000);
        // A condition that never holds makes this a fixed half-second pause, so a late settings
        // write would show before the check.
        TestSupport.waitFor(() -> false, 500);
        assertEquals("local", db.getSetting("cash_sum"));

        // Changing the label on the server makes the next round store it locally.
        s.data.getJSONObject("companies").getJSONObject("42").put("label_cash_sum", "Collected");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestSupport.waitFor(() -> "Collected".equals(db.getSetting("cash_sum")), 10000);
        assertEquals("Collected", db.getSetting("cash_sum"));

        // Without the optional leave_zahialga the settings are still stored.
        s.data.getJSONObject("companies").getJSONObject("42").put("label_cash_sum", "Counted").remove("leave_zahialga");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestSupport.waitFor(() -> "Counted".equals(db.getSetting("cash_sum")), 10000);
        assertEquals("Counted", db.getSetting("cash_sum"));

        // One request queue served every round, and it stops with the screen.
        assertEquals(threads + 4, dispatchers());
        c.pause().stop().destroy();
        TestSupport.waitFor(() -> dispatchers() == threads, 5000);
        assertEquals(threads, dispatchers());
    }

    /** Live Volley network threads. */
    private static int dispatchers() {
        int n = 0;
        // Counts only Volley's network dispatcher threads that are still alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof com.android.volley.NetworkDispatcher && t.isAlive()) n++;
        return n;
    }

    @Test
    public void homeSettingsDialog() throws Exception {
        StubServer s = LoginActivityTest.server();
        db = LoginActivityTest.registered();
        MainActivity a = start();
        // The settings refresh posted at start lands first, so it can't overwrite the dialog's save.
        TestSupport.waitFor(() -> s.last("pass") != null && !db.getSetting("company_rd").isEmpty(), 10000);
        // Long-pressing the version text opens the company dialog. Its fields are the company name
        // (kept in the preferences), company_rd and printer_codepage.
        a.findViewById(R.id.txtAppVersion).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LoginActivityTest.field(d, 0).setText("Nomin LLC");
        LoginActivityTest.field(d, 1).setText("7654321");
        LoginActivityTest.field(d, 2).setText("17");
        LoginActivityTest.positive(d);
        assertEquals("Nomin LLC", LoginActivityTest.prefs().getString("company", ""));
        assertEquals("7654321", db.getSetting("company_rd"));
        assertEquals("17", db.getSetting("printer_codepage"));
    }

    @Test
    public void printerSettingsDialog() throws Exception {
        db = LoginActivityTest.registered();
        MainActivity a = start();
        // The second save has an empty port and a non-numeric width: the stored ones stay.
        for (String[] in : new String[][]{{"9100", "42"}, {"", "wide"}}) {
            // The printer button is found by its content description, and each matching view is
            // clicked.
            for (View v : LoginActivityTest.views(a.getWindow().getDecorView()))
                if (a.getString(R.string.home_printer_settings).contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            LoginActivityTest.field(d, 0).setText(TestSupport.printerIp());
            LoginActivityTest.field(d, 1).setText(in[0]);
            LoginActivityTest.field(d, 2).setText("0");
            LoginActivityTest.field(d, 3).setText(in[1]);
            LoginActivityTest.positive(d);
            assertEquals(TestSupport.printerIp(), LoginActivityTest.prefs().getString("printer_address", ""));
            // After both rounds the first round's port 9100 and width 42 remain.
            assertEquals(9100, LoginActivityTest.prefs().getInt("printer_port", 0));
            assertEquals(42, LoginActivityTest.prefs().getInt("printer_chars", 0));
        }
    }

    @Test
    public void bluetoothPrinterPickedAndConnected() throws Exception {
        db = LoginActivityTest.registered();
        // printer_ip is static and outlives a test, so it is emptied before the screen starts.
        StaticLib.printer_ip = "";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One bonded device puts a single row at position 0 of the picker list.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        MainActivity a = start();
        ToggleButton toggle = a.findViewById(R.id.toggleButtonPrinter);
        toggle.performClick();
        // The toggle starts the device picker for a result. The picked device is then handed back
        // by hand, as the system would do.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        shadowOf(a).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(toggle.isChecked());
        // Returning the device connects the printer and leaves the toggle checked.
        assertTrue(StaticLib.checkprinter());

        // A second tap disconnects, and the toggle stays enabled for another connect.
        toggle.performClick();
        assertFalse(StaticLib.checkprinter());
        assertTrue(toggle.isEnabled());
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        db = LoginActivityTest.registered();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Each entry is either a view id or a string resource. When the id finds no view, it is
        // used as a button label instead.
        Object[][] buttons = {{R.id.buttonHomeContacts, ShopsActivity.class}, {R.string.home_btn_map, MapActivity.class},
                {R.string.home_btn_products, ProductsActivity.class}, {R.string.home_btn_statement, DansActivity.class},
                {R.string.home_btn_receipts, NoatusActivity.class}, {R.string.home_btn_report, ReportActivity.class},
                {R.id.button16, SellActivity.class}, {R.id.btn_my_sale, SellActivity.class},
                {R.id.btn_local_messages, MessageActivity.class}, {R.id.btn_nfc_readAct, nfcActivity.class}};
        List<String> actions = new ArrayList<>();
        for (Object[] b : buttons) {
            int id = (Integer) b[0];
            if (a.findViewById(id) != null) a.findViewById(id).performClick();
            else LoginActivityTest.click(a.getWindow().getDecorView(), a.getString(id));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            // Only the order and own-sale buttons carry my_action, in table order.
            if (next.hasExtra("my_action")) actions.add(next.getStringExtra("my_action"));
        }
        assertEquals(List.of("myord", "mysal"), actions);

        // A card held to the phone opens the card screen (card_update is 1).
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowMifareCard.tag(NfcActivityTest.UID)));
        assertEquals(nfcActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // so does one that comes through the NDEF filter
        c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowMifareCard.tag(NfcActivityTest.UID)));
        assertEquals(nfcActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
