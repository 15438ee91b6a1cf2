// The returns screen (P11), opened from the sell screen for one product line.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButsaaltActivityTest {
    @Test
    public void showsTheLineAndCloses() {
        // the extras SellActivity.click_butsaalt sends
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ButsaaltActivity.class)
                .putExtra("shop_id", "101").putExtra("product_name", "Water 0.5L").putExtra("product_id", 7)
                .putExtra("product_qty", "3.0").putExtra("my_action", "butsaalt");
        // The extras copy what the sell screen sends for one product line; "product_qty" is a
        // string, not a number.
        ButsaaltActivity a = Robolectric.buildActivity(ButsaaltActivity.class, i).setup().get();

        // The title joins the product name, the quantity string unchanged and "ш": "Water 0.5L" +
        // " " + "3.0" + "ш".
        assertEquals("Water 0.5L 3.0ш", ((TextView) a.findViewById(R.id.act_title_text)).getText().toString());
        // Saving with no view closes the screen even though nothing was entered.
        a.saveButsaalt(null);
        assertTrue(a.isFinishing());
    }
}
