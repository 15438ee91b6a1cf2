// The shop comment screen (P12): a comment with a rating from the company's options.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mn.btgt.manager.database.Comment;
import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Shop;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    private ManagerDB db;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", Context.MODE_PRIVATE)
                .edit().putString("asp_id", "42").commit();
        db = new ManagerDB(RuntimeEnvironment.getApplication(), "42");
        // "Good|Bad" gives the screen two rating choices after its own empty one.
        db.addOrUpdateSettings("comment_keys", "Good|Bad");
        Shop shop = new Shop();
        shop.set_id(101);
        shop.set_name("Nomin Shop");
        // Shop 101 is stored because saving a comment also marks the shop as updated.
        db.addShop(shop);
    }

    /** Opens the screen as ShopActivity.showComment does. */
    private CommentActivity open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra("shop_id", "101").putExtra("shop_name", "Nomin Shop");
        return Robolectric.buildActivity(CommentActivity.class, i).setup().get();
    }

    private static RadioGroup ratings(CommentActivity a) {
        // The rating buttons are built at run time as the first child of this layout; there is no
        // id to find them by.
        return (RadioGroup) ((LinearLayout) a.findViewById(R.id.commLayout)).getChildAt(0);
    }

    @Test
    public void savesTheCommentWithItsRating() {
        CommentActivity a = open();
        assertEquals(3, ratings(a).getChildCount()); // "-- Empty--", Good, Bad
        ((EditText) a.findViewById(R.id.inp_comment)).setText("Shelf is empty");
        ((RadioButton) ratings(a).getChildAt(2)).setChecked(true);
        a.saveComment(null);

        assertTrue(a.isFinishing());
        Comment c = db.getShopComments(101);
        assertEquals("Shelf is empty", c.getComment());
        assertEquals("Bad", c.getRating());
        // The shop's "comment" flag is set, so the change counts as updated.
        assertTrue(db.getShopUpdated(101).get("comment"));
        CommentActivity again = open();
        // Reopening checks the button for the stored rating and fills the stored text.
        assertTrue(((RadioButton) ratings(again).getChildAt(2)).isChecked());
        assertEquals("Shelf is empty", ((EditText) again.findViewById(R.id.inp_comment)).getText().toString());
    }

    @Test
    public void emptyCommentIsNotSaved() {
        CommentActivity a = open();
        ((RadioButton) ratings(a).getChildAt(1)).setChecked(true);
        // A rating without text is refused.
        a.saveComment(null);

        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.warrning_comment_empty), ShadowToast.getTextOfLatestToast());
        // Nothing is stored: the shop's comment object exists but has no text.
        assertNull(db.getShopComments(101).getComment());
    }
}
