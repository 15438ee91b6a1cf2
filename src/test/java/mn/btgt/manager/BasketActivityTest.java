// The basket counts screen (P10): the two quantities and a comment kept as the shop's "basket" activity.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mn.btgt.manager.database.ManagerDB;

@RunWith(RobolectricTestRunner.class)
public class BasketActivityTest {
    private ManagerDB db;

    @Before
    public void setUp() {
        // The screen works on the database of the company id stored under asp_id, so the test's
        // own ManagerDB opens the same "42" to read back what the screen wrote.
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", Context.MODE_PRIVATE)
                .edit().putString("asp_id", "42").commit();
        db = new ManagerDB(RuntimeEnvironment.getApplication(), "42");
    }

    /** Opens the screen as ShopActivity.openBasket does. */
    private BasketActivity open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BasketActivity.class)
                .putExtra("shop_id", "101").putExtra("shop_name", "Nomin Shop").putExtra("balance", "15,000");
        // setup() runs create, start and resume, so the fields are already filled from any stored
        // record when the test gets the activity.
        return Robolectric.buildActivity(BasketActivity.class, i).setup().get();
    }

    private static String text(BasketActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void savesAndShowsTheCounts() {
        BasketActivity a = open();
        assertEquals("15,000", text(a, R.id.basket_balance_str));
        ((EditText) a.findViewById(R.id.awsan_basket_qty)).setText("3");
        ((EditText) a.findViewById(R.id.ogson_basket_qty)).setText("5");
        ((EditText) a.findViewById(R.id.basket_comment_txt)).setText("two broken");
        // Called with no view, as the layout's click handler would be; the handler must not depend
        // on its argument.
        a.saveBasket(null);

        assertTrue(a.isFinishing());
        // The record joins the first count and the second with "btgt": entering 3 and 5 stores
        // "3btgt5".
        assertEquals("3btgt5", db.getMyActivity(101, "basket").get_rd());
        // A fresh screen shows the stored counts and comment, so loading on open and saving agree
        // on the same format.
        BasketActivity again = open();
        assertEquals("3", text(again, R.id.awsan_basket_qty));
        assertEquals("5", text(again, R.id.ogson_basket_qty));
        assertEquals("two broken", text(again, R.id.basket_comment_txt));
    }

    @Test
    public void zeroCountsRemoveTheRecord() {
        BasketActivity a = open();
        ((EditText) a.findViewById(R.id.awsan_basket_qty)).setText("3");
        a.saveBasket(null);
        a = open();
        ((EditText) a.findViewById(R.id.awsan_basket_qty)).setText("0");
        ((EditText) a.findViewById(R.id.ogson_basket_qty)).setText("");
        // The first count is "0" and the second is empty, so neither holds a positive number.
        a.saveBasket(null);

        // The record is removed, not saved as zeros: the lookup still returns an object, but with
        // no stored value.
        assertNull(db.getMyActivity(101, "basket").get_rd());
    }
}
