/*
 * Lists locally stored messages in an expandable list, one group per message with the message
 * content as its only child, and lets the user delete every message after confirming. onCreate
 * opens the database selected by the saved asp id and builds the list. getClearMsgs empties the
 * messages table and rebuilds the list. Both paths go through populateListSpinner, which recreates
 * header, child and the adapter from the database each time.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MessageData;

public class MessageActivity extends Activity {
    ManagerDB db;
    ExpandableListView ex_list;
    private ExpandableListAdapter exAdapter;
    List<String> header;
    /**
     * Maps each header string to a list of messages; populateListSpinner always puts one message
     * in each list.
     */
    HashMap<String, List<MessageData>> child;
    Context my_context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        my_context = getApplicationContext();
        SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        // The saved asp_id picks the database, with "0" as the default, the same lookup
        // LoanActivity uses.
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);
        ex_list =  (ExpandableListView) findViewById(R.id.report_list);
        populateListSpinner();

    }


    public void goBack(View view) {
        finish();
    }

    private void populateListSpinner() {
        List<MessageData> msgList = db.getMessages();
        Log.d("Message DB", "size : " + msgList.size());
        // Fresh collections on each rebuild, so an emptied table yields an empty list.
        header = new ArrayList<>();
        child = new HashMap<>();

        // Each message gets its own one-element list. When two messages share sender and date, the
        // later one's header gets its group number, so each keeps its own key.
        for (MessageData r : msgList) {
            String head = r.get_fromName() + " : " + r.get_cdate();
            // Example: two messages from sender S on date C; the first gets "S : C", and for the
            // second header.size() is 1, so it becomes "S : C (2)".
            if (child.containsKey(head)) head += " (" + (header.size() + 1) + ")";
            header.add(head);
            List<MessageData> l = new ArrayList<>();
            l.add(r);
            child.put(head, l);
        }

        // Replacing the adapter makes the view show the rebuilt data.
        exAdapter = new ExpandableListAdapter(this, header, child);
        ex_list.setAdapter(exAdapter);
    }

    /**
     * Groups come from header, and each group's children come from the list mapped to that header,
     * so groups with more than one child also work.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> header; // header titles
        // child messages keyed by header title
        private HashMap<String, List<MessageData>> child;

        public ExpandableListAdapter(Activity context, List<String> listDataHeader, HashMap<String, List<MessageData>> listChildData) {
            this.context = context;
            this.header = listDataHeader;
            this.child = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Goes from position to header string to that header's list, then indexes the list
            // with childPosition.
            return this.child.get(this.header.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions within the group and are not stable, matching hasStableIds.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // The row_item_history layout is reused; only its content text is set here, and its
            // print button gets no listener in this activity.
            final MessageData message = (MessageData) getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_history, null);
            }

            TextView history_content = (TextView) convertView.findViewById(R.id.history_content);
            history_content.setText(message.get_content());

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The count comes from the mapped list, so it is 1 for every group built by
            // populateListSpinner.
            return this.child.get(this.header.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.header.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.header.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            String headerTitle = (String) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_item_header, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.item_header);
            lblListHeader.setText(headerTitle);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Click handler that asks for confirmation; the same listener serves both buttons, and only
     * the positive button acts.
     */
    public void getClearMsgs(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Deletes the whole messages table, then rebuilds the list, which becomes
                        // empty.
                        db.clear_table("messages");
                        populateListSpinner();
                        break;

                }
            }
        };
        new AlertDialog.Builder(MessageActivity.this).setMessage(R.string.clear_messege_alert)
                .setPositiveButton(getString(R.string.send_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.send_no), dialogClickListener).show();
    }
}
