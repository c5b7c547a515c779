/*
 * Builds the pick list in onCreate from the default adapter's bonded devices and turns a tap into
 * an address result for the activity that started it. The result is set to canceled before
 * anything else, so any exit other than a tap reports no choice.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired Bluetooth devices as "name\naddress". A tap returns the address under
 * EXTRA_DEVICE_ADDRESS with RESULT_OK; Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zaltavan.cvtz50demo.R.layout.device_list);
        // Set first, so leaving before a tap, including Back, always reports canceled.
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on hardware without Bluetooth. The list then stays empty
        // and the empty view is shown instead.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // The name comes first and the address last, so the tap handler can cut the
                // address from the end. A device with no name reads as "null" before the newline.
                devices.add(device.getName() + "\n" + device.getAddress());
            }
        }

        ListView list = findViewById(com.zaltavan.cvtz50demo.R.id.devlist_devices);
        list.setEmptyView(findViewById(com.zaltavan.cvtz50demo.R.id.devlist_empty));
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The address is the last 17 characters of the entry
                String entry = (String) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                // An address written as six two-digit hex groups joined by five colons is 6 × 2 +
                // 5 = 17 characters.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, entry.substring(entry.length() - 17));
                setResult(Activity.RESULT_OK, intent);
                // finish ends the activity so the OK result and its extra reach the caller.
                finish();
            }
        });
    }
}
