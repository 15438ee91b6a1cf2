package mn.btgt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import java.util.HashMap;
import java.util.List;
import mn.btgt.manager.database.ProductAmount;

public class SellActivity extends Activity
        implements AdapterView.OnItemSelectedListener {

    private Tag tag;
    private AlertDialog alertDialog;
    Context myContext;

    private int my_balance;
    List<String> header;
    HashMap<String, List<ProductAmount>> child;

    private class TagInfo extends AsyncTask<Void, Void, String> {

        MifareClassic mMfc = MifareClassic.get(tag);
        Boolean connected;

        @Override
        protected void onPreExecute() {
            try {
                Log.e("RFID reader", "onPreExecute: creating connection");
                if (mMfc != null) {
                    mMfc.connect();
                    // Stays null if there is no MifareClassic or connect throws.
                    connected = true;
                    Log.e("RFID reader", "onPreExecute: connection successful");
                } else {
                    Log.e("RFID reader", "onPreExecute: connection discard");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder tagInfo = new StringBuilder();

            byte[] tagId = tag.getId();
            for (byte aTagId : tagId) {
                // Masking stops negative bytes from sign-extending; -1 would otherwise give
                // "ffffffff". Digits are not zero-padded, so byte 0x0A gives "a".
                tagInfo.append(Integer.toHexString(aTagId & 0xFF));
            }

            return tagInfo.toString().trim();
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("RFID reader", s);
            alertDialog.show();
            Intent i = new Intent("mn.btgt.manager.MAIN");
            i.putExtra("cardId", s);
            myContext.sendBroadcast(i);
        }
    }

    class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> header; // header titles
        // Child data keyed by header title
        private HashMap<String, List<ProductAmount>> child;

        // product id -> weight per unit
        HashMap<Integer, Integer> wlist = new HashMap<>();

        public ExpandableListAdapter(Activity context, List<String> header,
                                     HashMap<String, List<ProductAmount>> child) {
            this.context = context;
            this.header = header;
            this.child = child;
            wlist.put(119695, 25);
            wlist.put(126302, 1);
            wlist.put(127409, 100);
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Throws if the header title has no entry in child.
            return this.child.get(this.header.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        private boolean checkWeight25(double amount){
            // A zero amount always passes, whatever the balance.
            if(amount == 0.0)
                return true;

            int w = 25;
            // For example, an amount of 3 needs a balance of at least 75.
            return my_balance >= w * amount;
        }

        private boolean checkWeight(){
            int w = 0;
            for (String hd: header){
                for (ProductAmount pa: child.get(hd)){
                    if(pa.get_amount() > 0) {
                        // Products without a weight entry add nothing to the total.
                        if (wlist.containsKey(pa.get_product_id())) {
                            w += pa.get_amount() * wlist.get(pa.get_product_id());
                        }
                    }
                }
            }
            // Strict comparison, unlike checkWeight25: a balance equal to the total weight fails.
            // For example, 2 units of 119695 (2 × 25 = 50) plus 1 unit of 127409 (100) gives 150,
            // so a balance of 150 is rejected.
            return my_balance > w;
        }

    }
}
