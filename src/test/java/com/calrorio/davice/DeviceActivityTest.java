/*
 * Drives DeviceActivity under Robolectric with Bluetooth on and permissions granted. The test
 * opens the add dialog, feeds two scan results and picks the one that is listed. It checks that
 * LeService is started for that address. After the two broadcasts it checks that the device shows
 * in the RecyclerView.
 */
package com.calrorio.davice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrorio.BLE.LeService;
import com.calrorio.R;
import com.calrorio.Tests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.calrorio.Tests.app;
import static com.calrorio.Tests.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    @Before
    public void setUp() throws Exception {
        // Clears singletons so that state left by other tests does not reach this one.
        Tests.resetSingletons();
    }

    @Test
    public void aScannedITagPickedAndPressedIsListed() {
        BluetoothAdapter adapter = Tests.enableBluetooth();
        Tests.grantPermissions();
        DeviceActivity activity = Robolectric.setupActivity(DeviceActivity.class);
        shadowOf(activity).clickMenuItem(R.id.add);

        BluetoothDevice other = adapter.getRemoteDevice("01:02:03:04:05:06");
        shadowOf(other).setName("Speaker");
        BluetoothDevice iTag = adapter.getRemoteDevice(ADDRESS);
        // The name has trailing spaces; of the two scanned devices, only this one is expected in
        // the dialog list, giving a count of one.
        shadowOf(iTag).setName("iTAG      ");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -40, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(iTag, -60, new byte[0]);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());

        // Clicking row 0 is expected to start LeService with the chosen address in the "address"
        // extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LeService.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDRESS, started.getStringExtra("address"));
        // The two broadcasts are sent in this order, then idle() runs the queued work before the
        // list is read.
        app().sendBroadcast(new Intent("com.calrorio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
        app().sendBroadcast(new Intent("com.calrorio.bluetooth.le.ACTION_DATA_AVAILABLE"));
        idle();

        RecyclerView devices = activity.findViewById(R.id.recyclerView);
        // Measure and layout make the RecyclerView create its child views; without them
        // getChildAt(0) has nothing to return.
        devices.measure(0, 0);
        devices.layout(0, 0, 480, 800);
        assertEquals(1, devices.getAdapter().getItemCount());
        // The row text is expected as a count from 1, " - ", then the address.
        assertEquals("1 - " + ADDRESS, ((TextView) devices.getChildAt(0)).getText().toString());
    }
}
