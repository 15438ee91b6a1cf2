// The launcher (L1-L6): start, device settings, registration, log in, clearing data, languages.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.stub.StubServer;

/**
 * Runs on Robolectric. The helpers are static and package-visible because MainActivityTest builds
 * its registered state, stub server, dialog taps and view lookups from them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The device identity the tests store as already entered: registered() writes IMEI and PASS to
     * the preferences and DEV as device_android_id. Several registration tests send these same
     * values to the stub server.
     */
    static final String IMEI = "356938035643809", DEV = "stubdev01", PASS = "4321";

    /**
     * This is the preferences file the screens read. The tests write asp_id, device_imei, password
     * and lang_view here and read them back, so a different name would leave the activity seeing
     * none of it.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
    }

    /** Grants what the manifest asks for, as the user does in the permission dialog. */
    static void grant() throws Exception {
        // Takes the requested permissions from the installed package info, so every permission the
        // manifest lists is granted. Without this, start() finishes at once and asks for them
        // instead, as the first test shows.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The state the app is in after this device (company 42 of stubs/data.json) registered. */
    static ManagerDB registered() throws Exception {
        // Grants first, or the screen would finish to ask for permissions before showing the
        // registered state.
        grant();
        // commit() writes synchronously, so the values are in place before the activity reads
        // them. asp_id 42 selects the company database opened next.
        prefs().edit().putString("asp_id", "42").putString("device_imei", IMEI).putString("password", PASS).commit();
        // The database is keyed by company id. Unregistered tests use "0", and after registration
        // the data lives under "42".
        ManagerDB db = new ManagerDB(RuntimeEnvironment.getApplication(), "42");
        // Flat key/value pairs, so the array length must stay even. The loop steps by two, so i=0
        // stores device_android_id=stubdev01 and i=2 stores company=Stub Trade.
        String[] settings = {"device_android_id", DEV, "company", "Stub Trade", "username", "Stub Seller",
                "company_logo", "stub_logo.png", "printer_font", "0", "printer_codepage", "0", "print_logo", "0",
                "card_update", "1", "seller_shop_id", "103", "cash_sum", "Sum", "leave_zahialga", "0"};
        for (int i = 0; i < settings.length; i += 2) db.addOrUpdateSettings(settings[i], settings[i + 1]);
        return db;
    }

    static StubServer server() throws Exception {
        // The server instance comes from TestSupport and is shared. Tests mutate s.data, so
        // reset() restores it and no edit leaks into the next test.
        StubServer s = TestSupport.server();
        s.reset();
        return s;
    }

    static String text(View root, int id) {
        // Throws if the id is absent or is not a TextView, which fails the calling test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The views of a tree, depth first. */
    static List<View> views(View v) {
        // Pre-order: a parent comes before its children. The loop condition checks the ViewGroup
        // type on every pass, so a leaf returns a list holding only itself.
        List<View> out = new ArrayList<>();
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Clicks the button showing this text. */
    static void click(View root, String label) {
        // Clicks only the first match in depth-first order. contentEquals compares the label with
        // the button's CharSequence text, so a styled text still matches. When nothing matches,
        // the throw names the label.
        for (View v : views(root)) if (v instanceof Button && label.contentEquals(((Button) v).getText())) { v.performClick(); return; }
        throw new AssertionError("no button " + label);
    }

    static EditText field(AlertDialog d, int index) {
        List<EditText> fields = new ArrayList<>();
        // Fields are numbered in depth-first order across the whole dialog window, so index 0 is
        // the first EditText. An index past the last one throws.
        for (View v : views(d.getWindow().getDecorView())) if (v instanceof EditText) fields.add((EditText) v);
        return fields.get(index);
    }

    /** Taps the dialog's positive button; the dialog hands the tap on through the main looper. */
    static void positive(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only posts the dialog's handler. Idling the main looper runs it, so the saved
        // values can be checked right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoginActivity start() {
        // setup() takes the activity through create, start, resume and visible, the same as a
        // normal launch.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void firstStartAsksForThePermissionsThenShowsTheDevice() throws Exception {
        // Nothing is granted yet, so the first launch finishes itself after requesting
        // permissions. The request holds 10, the count the manifest asks for.
        LoginActivity first = start();
        assertTrue(first.isFinishing());
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        assertEquals(10, asked.length);

        // Refused: the restarted screen asks again but stays.
        Intent restart = shadowOf(first).getNextStartedActivity();
        // With the permissions still refused, the screen asks again but does not finish. The loop
        // drains every started activity and checks that each one is a permission request.
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertFalse(refused.isFinishing());
        for (Intent i; (i = shadowOf(refused).getNextStartedActivity()) != null; )
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", i.getAction());

        // Registering and granting now lets the same restart intent show the device and company
        // data.
        registered();
        server();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertFalse(a.isFinishing());
        assertEquals(IMEI, text(a.getWindow().getDecorView(), R.id.txt_my_imei));
        assertEquals("Stub Trade", text(a.getWindow().getDecorView(), R.id.txt_my_company));
        assertEquals("Stub Seller", text(a.getWindow().getDecorView(), R.id.txt_registration));
        assertTrue(text(a.getWindow().getDecorView(), R.id.txtAppVersion).contains(StaticLib.myAppVersion(a)));
        ImageView logo = a.findViewById(R.id.MyLogo);
        // The logo arrives asynchronously, apparently from the stub server, so the test polls for
        // up to 10 seconds before checking it.
        TestSupport.waitFor(() -> logo.getDrawable() != null, 10000);
        assertNotNull(logo.getDrawable());
        click(a.getWindow().getDecorView(), a.getString(R.string.login_btn_camera));
        assertEquals(CameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsDialogSavesTheDeviceIdentity() throws Exception {
        grant();
        LoginActivity a = start();
        click(a.getWindow().getDecorView(), a.getString(R.string.login_btn_settings));
        // Field 0 of the settings dialog takes the device id and field 1 the password.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        field(d, 0).setText("stubdev01");
        field(d, 1).setText("4321");
        positive(d);

        String imei = prefs().getString("device_imei", "");
        // Nothing here sets the IMEI. The screen produces one, and only its 15-character length is
        // checked.
        assertEquals(15, imei.length());
        assertEquals("4321", prefs().getString("password", ""));
        assertEquals("stubdev01", new ManagerDB(a, "0").getSetting("device_android_id"));
        // The identity file holds device id, IMEI and the MD5 of the IMEI plus "$SALT", joined by
        // bars. The restart below reads it back.
        assertEquals("stubdev01|" + imei + "|" + StaticLib.MD5_Hash(imei + "$SALT"), StaticLib.readFromFile(a));

        // After the app's data is cleared, the identity comes back from the file.
        prefs().edit().clear().commit();
        LoginActivity again = start();
        assertEquals(imei, text(again.getWindow().getDecorView(), R.id.txt_my_imei));
        assertEquals(imei, prefs().getString("device_imei", ""));
    }

    @Test
    public void registerStoresTheCompanySettings() throws Exception {
        StubServer s = server();
        grant();
        // Unregistered state: the IMEI and password are in the preferences and the device id is in
        // company database "0", but there is no asp_id.
        prefs().edit().putString("device_imei", IMEI).putString("password", PASS).commit();
        new ManagerDB(RuntimeEnvironment.getApplication(), "0").addOrUpdateSettings("device_android_id", DEV);
        LoginActivity a = start();
        ManagerDB db = new ManagerDB(a, "42");

        a.findViewById(R.id.btn_register).performClick();
        // The test uses the sudalgaa setting being filled as the sign that the registration
        // response has been stored.
        TestSupport.waitFor(() -> db.getSetting("sudalgaa").length() > 0, 10000);
        assertEquals("42", prefs().getString("asp_id", ""));
        assertEquals("Stub Trade", db.getSetting("company"));
        assertEquals("Stub Seller", text(a.getWindow().getDecorView(), R.id.txt_registration));
        assertEquals("600", db.getSetting("timeoutx"));
        assertEquals("103", db.getSetting("seller_shop_id"));
        // Counts come from company 42 in the stub data: two companies, and a location list whose
        // second entry is named Store.
        assertEquals(2, db.getCompanies().size());
        assertEquals("Store", db.getProdLocList().get(1).get_name());
        assertEquals(s.data.getJSONArray("sudalgaa").toString(), db.getSetting("sudalgaa"));
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());

        // Without the optional logo and with an empty location list the registration holds.
        s.data.getJSONObject("companies").getJSONObject("42").put("loclist", "").remove("company_logo");
        db.addOrUpdateSettings("sudalgaa", "");
        a.findViewById(R.id.btn_register).performClick();
        TestSupport.waitFor(() -> db.getSetting("sudalgaa").length() > 0, 10000);
        assertEquals("Stub Trade", db.getSetting("company"));
        // An empty loclist string leaves no locations, and login stays enabled.
        assertEquals(0, db.getProdLocList().size());
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void registrationErrorCodes() throws Exception {
        server();
        ManagerDB db = registered();
        // The server doesn't know this device id. It refuses, and the company and username
        // settings end up empty.
        db.addOrUpdateSettings("device_android_id", "nosuchdevice");
        LoginActivity a = start();
        a.findViewById(R.id.btn_register).performClick();
        TestSupport.waitFor(() -> db.getSetting("company").isEmpty(), 10000);
        assertEquals(a.getString(R.string.not_imei_registered), ShadowToast.getTextOfLatestToast());
        assertEquals("", db.getSetting("username"));
        // Login stays disabled while the company setting is empty.
        assertFalse(a.findViewById(R.id.btn_login).isEnabled());

        // The banned device of stubs/data.json.
        prefs().edit().putString("device_imei", "356938035640000").putString("password", "0000").commit();
        db.addOrUpdateSettings("device_android_id", "banned01");
        // The toast is reset so the wait below sees only the toast from the second screen.
        ShadowToast.reset();
        LoginActivity b = start();
        b.findViewById(R.id.btn_register).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(b.getString(R.string.aldaa_garlaa_banned_imeiIP), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInWithTheStoredPassword() throws Exception {
        registered();
        LoginActivity a = start();
        ((EditText) a.findViewById(R.id.edit_password)).setText("1111");
        a.findViewById(R.id.btn_login).performClick();
        // A wrong password shows a toast and starts nothing.
        assertEquals(a.getString(R.string.login_wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        ((EditText) a.findViewById(R.id.edit_password)).setText(PASS);
        a.findViewById(R.id.btn_login).performClick();
        // The stored password PASS opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // An unregistered device can't log in.
        new ManagerDB(a, "42").addOrUpdateSettings("company", "");
        ((EditText) a.findViewById(R.id.edit_password)).setText(PASS);
        a.findViewById(R.id.btn_login).performClick();
        // With the company setting blanked, login refuses even the correct password, so a
        // registration is required.
        assertEquals(a.getString(R.string.config_not_ready), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void clearSalesDataThenEverything() throws Exception {
        ManagerDB db = registered();
        Shop shop = new Shop();
        shop.set_id(101);
        shop.set_name("Nomin Shop");
        shop.setLongstr("");
        // One shop gives the clearing dialog sales data to remove.
        db.addShop(shop);
        LoginActivity a = start();

        click(a.getWindow().getDecorView(), a.getString(R.string.login_btn_clear));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        field(d, 0).setText("wrong");
        // A wrong password leaves the shop in place.
        click(d.getWindow().getDecorView(), a.getString(R.string.clear_sales_data));
        assertEquals(1, db.getShopCount());
        field(d, 0).setText(PASS);
        click(d.getWindow().getDecorView(), a.getString(R.string.clear_sales_data));
        // The stored password clears the shops only. The company setting survives, as the next
        // check shows.
        assertEquals(0, db.getShopCount());
        assertEquals(a.getString(R.string.clear_sales_data_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Stub Trade", db.getSetting("company"));

        click(a.getWindow().getDecorView(), a.getString(R.string.login_btn_clear));
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The admin password from StaticLib takes the other button: it clears all settings and
        // finishes the screen.
        field(d, 0).setText(StaticLib.ADMIN_PASS);
        click(d.getWindow().getDecorView(), a.getString(R.string.login_clearDB));
        assertEquals("", db.getSetting("company"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void startClearsSentOrdersOlderThanTheCompanyTimeout() throws Exception {
        ManagerDB db = registered();
        // Shop 101's order is one minute old and shop 102's is twenty minutes old, so with
        // timeoutx 600 only 102 is past the limit and removed when the screen starts.
        db.addOrUpdateSettings("timeoutx", "600");
        for (int shop = 101; shop <= 102; shop++) {
            MyActivity sent = new MyActivity(); // an order the server took: total 1, not updated
            sent.set_shop_id(shop);
            sent.set_action("order");
            sent.setTotal_price(1);
            // 60000 ms is one minute and 1200000 ms is twenty minutes, both measured back from
            // now.
            sent.set_moddate(System.currentTimeMillis() - (shop == 101 ? 60000 : 1200000));
            db.addOrUpdateActivity(sent);
        }
        start();
        List<MyActivity> left = db.getMyActivityAllSaved(5);
        assertEquals(1, left.size());
        assertEquals(101, left.get(0).get_shop_id());
    }

    @Test
    public void languageButtonsSwitchAndRestart() throws Exception {
        registered();
        // Labels and stored codes pair by index. The English button stores an empty lang_view and
        // the Chinese one stores "ch".
        int[] labels = {R.string.login_lang_ru, R.string.login_lang_cn, R.string.login_lang_en, R.string.login_lang_mn};
        String[] langs = {"ru", "ch", "", "mn"};
        for (int i = 0; i < langs.length; i++) {
            LoginActivity a = start();
            click(a.getWindow().getDecorView(), a.getString(labels[i]));
            // "?" is a default the code never stores, so a missing key fails the check.
            assertEquals(langs[i], prefs().getString("lang_view", "?"));
            assertTrue(a.isFinishing());
            // Each switch finishes the screen and relaunches LoginActivity so the new language
            // applies.
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
