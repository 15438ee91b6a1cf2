// Choosing the company (L7): the login screen's company button, the list the registration stored, the choice.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import mn.btgt.manager.database.Company;
import mn.btgt.manager.database.ManagerDB;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
    private CompanyActivity open(ManagerDB db) {
        // Both companies go into the list the screen shows; 42 is the one the registration already
        // chose.
        db.saveCompany(new Company(42, "Stub Trade"));
        db.saveCompany(new Company(43, "North Branch"));
        return Robolectric.buildActivity(CompanyActivity.class).setup().get();
    }

    private static boolean bold(TextView v) {
        // A view with no typeface counts as not bold.
        return v.getTypeface() != null && (v.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void theNextScreensUseTheChosenCompany() throws Exception {
        ManagerDB db = LoginActivityTest.registered();
        ManagerDB north = new ManagerDB(RuntimeEnvironment.getApplication(), "43");
        // The second company's own database gets a name and user, which the login screen must show
        // once it is chosen.
        north.addOrUpdateSettings("company", "North Branch");
        north.addOrUpdateSettings("username", "North Seller");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivityTest.click(login.get().getWindow().getDecorView(), login.get().getString(R.string.login_btn_company));
        // The company button only starts the company screen; the screen itself is built separately
        // below.
        assertEquals(CompanyActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());

        CompanyActivity c = open(db);
        ListView list = c.findViewById(R.id.com_list);
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        // "North Branch" comes first and is not bold; the second row, company 42, which is still
        // chosen, is bold.
        assertEquals("North Branch", first.getText().toString());
        assertFalse(bold(first));
        assertTrue(bold((TextView) list.getAdapter().getView(1, null, list)));
        shadowOf(list).performItemClick(0);
        LoginActivityTest.click(c.getWindow().getDecorView(), c.getString(R.string.company_choose));
        assertTrue(c.isFinishing());
        // Choosing the first row and pressing the choose button stores "43" under asp_id and
        // closes the screen.
        assertEquals("43", LoginActivityTest.prefs().getString("asp_id", ""));

        // Pause and resume make the login screen read the company again, so it shows the name and
        // user from company 43's database.
        login.pause().resume();
        assertEquals("North Branch", LoginActivityTest.text(login.get().getWindow().getDecorView(), R.id.txt_my_company));
        assertEquals("North Seller", LoginActivityTest.text(login.get().getWindow().getDecorView(), R.id.txt_registration));
    }

    @Test
    public void theOtherCompanyRegistersDownloadsAndSellsOnItsOwnData() throws Exception {
        // Company 42 starts with its downloaded products and shops, to check afterwards that none
        // of it changes.
        ManagerDB db = SellActivityTest.seed(LoginActivityTest.server().data); // company 42 after its downloads
        LoginActivityTest.grant();
        CompanyActivity c = open(db);
        shadowOf((ListView) c.findViewById(R.id.com_list)).performItemClick(0);
        LoginActivityTest.click(c.getWindow().getDecorView(), c.getString(R.string.company_choose));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.click(login.getWindow().getDecorView(), login.getString(R.string.login_btn_settings));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // The settings dialog takes the user name and password for the new company's registration.
        LoginActivityTest.field(settings, 0).setText("stubdev02");
        LoginActivityTest.field(settings, 1).setText("4321");
        LoginActivityTest.positive(settings);
        ManagerDB north = new ManagerDB(login, "43");
        login.findViewById(R.id.btn_register).performClick();
        // Registration counts as finished once the survey setting in company 43's database is not
        // empty.
        TestSupport.waitFor(() -> north.getSetting("sudalgaa").length() > 0, 10000);
        ((EditText) login.findViewById(R.id.edit_password)).setText("4321");
        // The password must match the one just registered for the login to go on to the main
        // screen.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        products.refreshList(null);
        // Refreshing products downloads only company 43's two products into its own database.
        TestSupport.waitFor(() -> north.getProductsAll().size() == 2, 30000);
        ShopsActivity shops = ShopsActivityTest.open();
        // The saved number is kept as a string, "101", and read back here as the int key 101; the
        // kind "basket" picks this screen's record among the shop's activities.
        shops.findViewById(R.id.btn_shops_refresh).performClick();
        TestSupport.waitFor(() -> shops.adapter.getCount() == 3, 10000);
        // The refreshed list holds the three shops of company 43.
        assertEquals(List.of("Darkhan Kiosk", "North Depot", "North Market"), ShopsActivityTest.names(shops));
        shops.item_list.performItemClick(null, 0, 0);
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, ShopsActivityTest.opened(shops)).setup().get();
        shop.findViewById(R.id.btn_sell).performClick();
        SellActivity sell = Robolectric.buildActivity(SellActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        SellActivityTest.idle(0);
        SellActivityTest.row(sell, 200).findViewById(R.id.buttonInc).performClick();
        sell.findViewById(R.id.btn_save).performClick();
        SellActivityTest.click(sell.popUpView, R.id.btnOk);

        // One tap on the increase button for product 200 and saving give shop 202 a sale of 2100.0
        // in company 43's database.
        assertEquals(2100.0, north.getMyActivity(202, "sell").getTotal_price(), 0.001);
        // Company 42 keeps its 12 products, product 100 and its 3 shops, so the two databases stay
        // apart.
        assertEquals(12, db.getProductsAll().size());
        assertEquals("Water 0.5L", db.getProductData(100).get_name());
        assertEquals(3, db.getAllShops("").size());
    }

    @Test
    public void leavingWithoutAChoiceKeepsTheCompany() throws Exception {
        CompanyActivity c = open(LoginActivityTest.registered());
        // Pressing choose with no row picked closes the screen and leaves asp_id at "42".
        LoginActivityTest.click(c.getWindow().getDecorView(), c.getString(R.string.company_choose));
        assertTrue(c.isFinishing());
        assertEquals("42", LoginActivityTest.prefs().getString("asp_id", ""));

        c = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        shadowOf((ListView) c.findViewById(R.id.com_list)).performItemClick(0);
        // Picking a row and then going back does not store the choice.
        LoginActivityTest.click(c.getWindow().getDecorView(), c.getString(R.string.action_back));
        assertEquals("42", LoginActivityTest.prefs().getString("asp_id", ""));
    }
}
