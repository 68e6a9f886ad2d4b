/*
 * End-to-end Robolectric test of reconnecting a bound iTag. BLE is given a bound address,
 * MainActivity's resume starts the scan, and a scan hit on that address starts LeService. The test
 * builds that service and supplies shadow GATT services with a notifiable press characteristic and
 * a readable battery level. It checks that listener events arrive as connected, battery, pressed,
 * and that a disconnect request stops the service.
 */
package com.calrorio.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.calrorio.MainActivity;
import com.calrorio.Tests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.calrorio.Tests.app;
import static com.calrorio.Tests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeServiceTest {
    /**
     * Any well-formed Bluetooth address works.
     */
    private static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * Listener calls are recorded in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Tests.resetSingletons();
    }

    /**
     * Wraps each characteristic in its own new primary service, so LeService can find it by
     * service and characteristic UUID; the service is reached through getService.
     */
    private static BluetoothGattCharacteristic characteristic(String service, String uuid, int properties) {
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        gattService.addCharacteristic(characteristic);
        return characteristic;
    }

    @Test
    public void theBoundITagFoundByTheScanConnectsAndReportsPressesAndBattery() {
        BluetoothAdapter adapter = Tests.enableBluetooth();
        BLE ble = BLE.getInstance(app());
        ble.connectingAddress = ADDRESS;
        // Binds the address without the UI, the way devicePressed would during binding.
        ble.setMyDevice();
        // Launching the activity starts the scan, because a bound device now exists.
        Robolectric.setupActivity(MainActivity.class);
        // The listener is replaced after the activity has registered itself, so events come to the
        // test.
        ble.setBlEinterface(new BLE.BLEinterface() {
            public void deviceConnected() { events.add("connected"); }
            public void deviceDisConnected() { events.add("disconnected"); }
            public void devicePressed() { events.add("pressed"); }
            public void deviceBatteryChanged(int value) { events.add("battery " + value); }
            public void requestPermission() { events.add("permission"); }
            public void deviceListChanged(ArrayList<BluetoothDevice> mLeDevices) { events.add("list"); }
        });

        // The scan, started while the app is in front, finds the bound address.
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LeService.class.getName(), started.getComponent().getClassName());
        // create registers the stop receiver, and startCommand reads the address and opens the
        // GATT connection.
        ServiceController<LeService> service = Robolectric.buildService(LeService.class, started).create().startCommand(0, 1);

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCharacteristic pressed = characteristic(Attributes.ITAG_PRESSED_SERVICE, Attributes.ITAG_PRESSED,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // With the config descriptor present, LeService takes the notification path and reads the
        // battery only after the descriptor write.
        pressed.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Attributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic battery = characteristic(Attributes.BATTERY_SERVICE, Attributes.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ);
        // One byte of 87, expected below as "battery 87".
        battery.setValue(new byte[]{87});
        shadowGatt.addDiscoverableService(pressed.getService());
        shadowGatt.addDiscoverableService(battery.getService());
        // Makes setCharacteristicNotification succeed, which the notification path requires.
        shadowGatt.allowCharacteristicNotification(pressed);

        shadowGatt.notifyConnection(ADDRESS);
        // A press is injected straight into the service's callback.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, pressed);
        idle();
        // Broadcasts are delivered at idle(), in the order they were sent, so the battery report
        // must precede the press.
        assertEquals("[connected, battery 87, pressed]", events.toString());

        // A disconnect request ends the connection and the service.
        ble.disconnectDevice();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("disconnected", events.get(events.size() - 1));
    }
}
