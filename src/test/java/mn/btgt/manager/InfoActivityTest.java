/*
 * Drives the shop survey screen for shop 101 against the test server's data, after seed has stored
 * the device, the survey and the shop as registration would. The survey is saved into the shop as
 * a "^"-separated list of key:value pairs, with the photo first, and the tests check that it is
 * written from the fields and read back into them. They also cover the company lookup by register
 * number, the refresh from the server, the GPS button, the map popup and the photo strip. tap
 * finds views by their shown text, clicks them and runs posted main-thread work, so each step sees
 * the screen updated.
 */
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.database.myPhoto;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoActivityTest {

    /** The state after registration and tseguud: device prefs, settings and the survey from the server, shop 101 stored. */
    static ManagerDB seed(String name, String longstr) throws Exception {
        // Every value comes from the server's first device and first shop, so the screen and the
        // server agree on ids and the password.
        JSONObject d = TestSupport.server().data, dev = d.getJSONArray("devices").getJSONObject(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("manager_preferences", 0).edit().putString("asp_id", dev.getString("asp"))
                .putString("device_imei", dev.getString("imei")).putString("password", dev.getString("password")).commit();
        ManagerDB db = new ManagerDB(app, dev.getString("asp"));
        db.addOrUpdateSettings("device_android_id", dev.getString("devId"));
        db.addOrUpdateSettings("sudalgaa", d.getJSONArray("sudalgaa").toString());
        db.addOrUpdateSettings("add_contact_label", "New shop");
        JSONObject row = d.getJSONArray("shops").getJSONObject(0);
        Shop s = new Shop();
        s.set_id(row.getInt("id"));
        // A null name or long string keeps the server's own value; other text lets a test start
        // from a chosen survey.
        s.set_name(name != null ? name : row.getString("name"));
        s.set_lat(row.getDouble("lat"));
        s.set_lng(row.getDouble("lng"));
        s.setLongstr(longstr != null ? longstr : row.getString("longstr"));
        // The shop is stored without being marked as edited, so the "edited" flag checked later
        // comes from saving.
        db.addShopMulti(Collections.singletonList(s));
        return db;
    }

    /** A picture as the camera would hand it over. */
    static byte[] picture(int w, int h, int color, Bitmap.CompressFormat f) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps PNG pixels exact; the bytes are what a camera would return.
        b.compress(f, 100, out);
        return out.toByteArray();
    }

    /** Taps the view showing the text, as the user does. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        // A disabled view fails the test here rather than ignoring the click.
        assertTrue(text + " enabled", v.isEnabled());
        v.performClick();
        // Idling the main looper runs what the click posted, such as dialogs or screen changes,
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, int text) {
        tap(a.getWindow().getDecorView(), a.getString(text));
    }

    private static View find(View v, String text) {
        // Buttons are TextViews too, so their labels are matched; contentEquals compares the
        // CharSequence without building a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The search goes depth first and returns the first match in child order, so when two
        // views show the same text the earlier one wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static InfoActivity open() {
        return Robolectric.buildActivity(InfoActivity.class,
                new Intent().putExtra("shop_id", "101").putExtra("shop_name", "Nomin Shop")).setup().get();
    }

    private static String checked(RadioGroup g) {
        // The text of the checked button is the value that is saved.
        return ((RadioButton) g.findViewById(g.getCheckedRadioButtonId())).getText().toString();
    }

    @Test
    public void surveyIsFilledAndSavedIntoTheShop() throws Exception {
        ManagerDB db = seed(null, null);
        InfoActivity a = open();
        assertEquals("2345678", a.editBoxes.get("noat_rd").getText().toString());
        assertEquals("market", checked(a.radioBoxes.get("type")));

        a.editBoxes.get("company").setText("Nomin LLC");
        // Item 2 of "size" is "large" and items 0 and 2 of "horgogch" are Coca-Cola and Own, which
        // are saved as "Coca-Cola,Own".
        a.spinners.get("size").setSelection(2);
        a.listViews.get("horgogch").setItemChecked(0, true);
        a.listViews.get("horgogch").setItemChecked(2, true);
        // "+" adds a staff row, numbered 0; its role starts as "owner" without being set.
        tap(a.sudalgaaLayout, "+");
        a.editBoxes.get("staff.name.0").setText("Bold");
        tap(a, R.string.info_save);

        assertTrue(a.isFinishing());
        Shop s = db.getShopById(101);
        String saved = s.get_long_str();
        assertTrue(saved, saved.startsWith("photo:shop101.jpg^"));
        assertEquals(new HashSet<>(Arrays.asList("photo:shop101.jpg", "noat_rd:2345678", "company:Nomin LLC", "type:market",
                "size:large", "horgogch:Coca-Cola,Own", "staff:1", "staff.name.0:Bold", "staff.role.0:owner")),
                new HashSet<>(Arrays.asList(saved.split("\\^"))));
        assertTrue(s.get_updatedlist().get("edited"));
    }

    @Test
    public void savedStringRebuildsTheSurveyAndIsSavedAgainUnchanged() throws Exception {
        // "company" holds "9:00-18:00", so only the first colon splits key from value; the empty
        // staff.name.0 must survive too.
        String longstr = "photo:p1.jpg^noat_rd:5555555^company:Dorj LLC, 9:00-18:00^type:kiosk^size:medium^horgogch:Pepsi,Own"
                + "^staff:2^staff.name.0:^staff.role.0:owner^staff.name.1:Dorj^staff.role.1:seller";
        ManagerDB db = seed("Sansar", longstr);
        InfoActivity a = open();
        assertEquals("Dorj LLC, 9:00-18:00", a.editBoxes.get("company").getText().toString());
        assertEquals("kiosk", checked(a.radioBoxes.get("type")));
        assertEquals("medium", a.spinners.get("size").getSelectedItem());
        // "Pepsi,Own" checks items 1 and 2 of the list.
        assertEquals("{1=true, 2=true}", a.listViews.get("horgogch").getCheckedItemPositions().toString());
        assertEquals(2, (int) a.table_numbers.get("staff"));
        assertEquals("Dorj", a.editBoxes.get("staff.name.1").getText().toString());
        assertEquals("seller", a.spinners.get("staff.role.1").getSelectedItem());

        tap(a, R.string.info_save);
        String saved = db.getShopById(101).get_long_str();
        assertTrue(saved, saved.startsWith("photo:p1.jpg^"));
        // Saving without changes writes back the same pairs.
        assertEquals(new HashSet<>(Arrays.asList(longstr.split("\\^"))), new HashSet<>(Arrays.asList(saved.split("\\^"))));
    }

    @Test
    public void rdLookupFillsTheCompanyOrSaysNoneIsFound() throws Exception {
        seed(null, null);
        InfoActivity a = open();
        tap(a, R.string.info_rd_lookup);
        TestSupport.waitFor(() -> a.editBoxes.get("company").getText().length() > 0, 10000);
        assertEquals("Nomin Holding LLC", a.editBoxes.get("company").getText().toString());
        // The lookup sends the number from the noat_rd field as "regno".
        assertEquals("2345678", TestSupport.server().last("merchant_info").param("regno"));

        a.editBoxes.get("noat_rd").setText("9999999");
        tap(a, R.string.info_rd_lookup);
        String none = a.getString(R.string.not_company);
        TestSupport.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        // An unknown number leaves the company field as it was.
        assertEquals("Nomin Holding LLC", a.editBoxes.get("company").getText().toString());
    }

    @Test
    public void refreshTakesTheShopFromTheServer() throws Exception {
        ManagerDB db = seed("Old name", "type:kiosk^staff:1");
        InfoActivity a = open();
        assertEquals(1, (int) a.table_numbers.get("staff"));
        JSONObject server = TestSupport.server().data.getJSONArray("shops").getJSONObject(0);
        String kept = server.getString("longstr");
        // The server's shop gets one staff row so the test can check that refresh replaces the
        // local table of one row; the finally block puts the server data back so later tests see
        // it unchanged.
        server.put("longstr", kept + "^staff:1");
        String done = a.getString(R.string.successful_restored_shop);
        try {
            tap(a, R.string.info_refresh);
            TestSupport.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000);
        } finally {
            server.put("longstr", kept);
        }

        assertEquals(done, ShadowToast.getTextOfLatestToast());
        assertEquals("101", TestSupport.server().last("get_shopinfo").param("shop_id"));
        assertEquals("Nomin Shop", a.edit_shop_name.getText().toString());
        assertEquals("2345678", a.editBoxes.get("noat_rd").getText().toString());
        assertEquals("market", checked(a.radioBoxes.get("type")));
        assertEquals(1, (int) a.table_numbers.get("staff"));
        // Refresh writes the server's name and long string into the stored shop as well as the
        // fields.
        assertEquals("Nomin Shop", db.getShopById(101).get_name());
        assertTrue(db.getShopById(101).get_long_str().contains("address:Peace Ave 1"));
    }

    @Test
    public void gpsButtonTakesTheFreshFixOnceTheServiceIsReady() throws Exception {
        seed(null, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", 0).edit()
                .putLong("mylocation_lat", 47920000L).putLong("mylocation_lng", 106910000L)
                .putLong("mylocation_time", System.currentTimeMillis()).commit();
        InfoActivity a = Robolectric.buildActivity(InfoActivity.class,
                new Intent().putExtra("shop_id", "101")).setup().pause().resume().get();
        View gps = a.findViewById(R.id.btn_renewGPS);
        // The GPS button stays disabled until the broadcast below arrives.
        assertFalse(gps.isEnabled());
        Intent ready = new Intent("mn.btgt.manager.MAIN").putExtra("VALUE", 10001);
        // Resuming twice leaves one receiver, so pause must unregister what resume registered.
        assertEquals(1, shadowOf(a.getApplication()).getReceiversForIntent(ready).size()); // one after two resumes

        a.sendBroadcast(ready);
        shadowOf(Looper.getMainLooper()).idle();
        tap(a, R.string.info_gps_now);
        assertEquals("47.92", a.info_shop_lat.getText().toString());
        assertEquals("106.91", a.info_shop_long.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GPS байршил солигдлоо"));
    }

    @Test
    public void mapPopupMovesTheShop() throws Exception {
        ManagerDB db = seed(null, null);
        InfoActivity a = open();
        tap(a, R.string.info_gps_map);
        assertEquals(47.9185, a.map.getMarkers().get(0).getPosition().latitude, 1e-9);

        a.map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(47.93, 106.92)).zoom(15).build()));
        // Moving the camera carries the marker to the camera's target and updates the popup text.
        assertEquals(106.92, a.map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals("Lat : 47.93\nLong : 106.92", a.popup_coordinates.getText().toString());
        // Saving in the popup copies the new position into the latitude and longitude fields; the
        // shop keeps it only after the screen's own save.
        tap(a.popup_coordinates.getRootView(), a.getString(R.string.popup_map_save));
        assertEquals("47.93", a.info_shop_lat.getText().toString());

        tap(a, R.string.info_save);
        assertEquals(47.93, db.getShopById(101).get_lat(), 1e-9);
        assertEquals(106.92, db.getShopById(101).get_lng(), 1e-9);
    }

    @Test
    public void photoButtonOpensTheCameraAndTheStripShowsTheShopPhotos() throws Exception {
        ManagerDB db = seed(null, null);
        myPhoto p = new myPhoto();
        p.set_shop_id(101);
        p.set_ftype("shop");
        p.set_fdata(Base64.encodeToString(picture(60, 60, 0xFF3366CC, Bitmap.CompressFormat.PNG), Base64.DEFAULT));
        db.savePhoto(p);
        InfoActivity a = open();
        // The one stored photo of type "shop" for this shop gives one picture in the strip.
        assertEquals(1, a.myGallery.getChildCount());

        tap(a, R.string.info_photo);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("shop", camera.getStringExtra("ftype"));
        // The camera gets the photo type and the shop id as a string.
        assertEquals("101", camera.getStringExtra("shopID"));
    }
}
