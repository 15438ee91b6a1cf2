/*
 * Shows the paired Bluetooth devices and returns the address of the tapped one to the screen that
 * started it. onCreate fills two lists in the same order: labels for display and the addresses
 * behind them. The click listener picks the address by the clicked row's position, so the two
 * lists must stay index-aligned.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; the one picked goes back as EXTRA_DEVICE_ADDRESS with
 * RESULT_OK, and leaving without a pick gives RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    /**
     * Key under which the chosen address travels in the result intent; the caller reads it back
     * with this same name.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set before anything else, so that Back, or a device without a Bluetooth adapter, hands
        // the caller a cancelled result.
        setResult(Activity.RESULT_CANCELED);

        final List<String> addresses = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // A device without a name shows only its address; a named one shows the name and
                // the address on two lines.
                names.add(device.getName() == null ? device.getAddress() : device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        ListView list = (ListView) findViewById(R.id.paired_devices);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The position indexes addresses directly, which works because names, the
                // adapter's data, was filled in the same loop order.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
