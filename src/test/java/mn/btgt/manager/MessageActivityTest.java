// The messages screen (P13): the messages the home screen stored, listed and cleared.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MessageData;

/**
 * Both tests store asp_id 42 in manager_preferences and write their messages through a ManagerDB
 * opened with that same id. They then read what MessageActivity lists in its ExpandableListView.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    @Test
    public void listsAndClearsTheMessages() {
        // commit writes the id synchronously, before the database and the activity are created.
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", Context.MODE_PRIVATE)
                .edit().putString("asp_id", "42").commit();
        ManagerDB db = new ManagerDB(RuntimeEnvironment.getApplication(), "42");
        List<MessageData> msgs = new ArrayList<>();
        msgs.add(new MessageData(1, 0, "2024-05-01 09:00", "Office", "Visit Nomin Shop today"));
        msgs.add(new MessageData(2, 0, "2024-05-02 09:00", "Boss", "New prices from Monday"));
        db.addOrUpdateMessages(msgs);

        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.report_list);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        // There is one group per message, labelled "sender : time", with the later message first.
        // Group 0 is therefore the second message inserted, and its child is that MessageData.
        assertEquals(2, ad.getGroupCount());
        assertEquals("Boss : 2024-05-02 09:00", ad.getGroup(0));
        assertEquals("New prices from Monday", ((MessageData) ad.getChild(0, 0)).get_content());

        // getClearMsgs is passed a null view and asks for confirmation in an AlertDialog. Pressing
        // the positive button and idling the main looper lets the clearing finish before the
        // checks.
        a.getClearMsgs(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing empties both the adapter on screen and the stored messages.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, db.getMessages().size());
    }

    @Test
    public void twoMessagesOfOneSenderAndTimeShowTheirOwnContent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("manager_preferences", Context.MODE_PRIVATE)
                .edit().putString("asp_id", "42").commit();
        // Both messages share a sender and a time, so their group labels are equal. Different
        // child contents show that each group keeps its own message rather than one found by
        // label.
        List<MessageData> msgs = new ArrayList<>();
        msgs.add(new MessageData(1, 0, "2024-05-01 09:00", "Office", "Visit Nomin Shop today"));
        msgs.add(new MessageData(2, 0, "2024-05-01 09:00", "Office", "Call the warehouse"));
        new ManagerDB(RuntimeEnvironment.getApplication(), "42").addOrUpdateMessages(msgs);

        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.report_list)).getExpandableListAdapter();
        assertEquals(2, ad.getGroupCount());
        assertNotEquals(((MessageData) ad.getChild(0, 0)).get_content(), ((MessageData) ad.getChild(1, 0)).get_content());
    }
}
