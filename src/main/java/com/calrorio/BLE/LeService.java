/*
 * Keeps at most one GATT connection, opened on the first start that carries an "address" extra.
 * Each step triggers the next: connected, then service discovery, then enabling press
 * notifications by writing the config descriptor, then reading the battery. Every outcome is sent
 * out as a broadcast under the ACTION prefix. A local ACTION_SERVICE_STOP broadcast, or losing the
 * link, disconnects and stops the service, and onDestroy closes the GATT client.
 */
package com.calrorio.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * Holds the GATT connection to the iTag whose "address" BLE starts it with, and reports it to BLE
 * by broadcasts: connected, services discovered, each press, the battery level, disconnected. It
 * ends when the connection is lost or BLE.disconnectDevice asks it to (ACTION_SERVICE_STOP).
 */
public class LeService extends Service {
    private static final String TAG = LeService.class.getSimpleName();
    /**
     * Prefix of every action and extra name sent or received here, for example
     * "com.calrorio.bluetooth.le.ACTION_DATA_AVAILABLE" for a press; receivers must use the same
     * full strings.
     */
    private static final String ACTION = "com.calrorio.bluetooth.le.";
    /**
     * Null until the first start with an address and again after onDestroy; while it is set,
     * further starts do not connect again.
     */
    private BluetoothGatt mBluetoothGatt;

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "stop");
            // Only disconnects here; the client is closed in onDestroy, which stopSelf leads to.
            if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
            stopSelf();
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_GATT_CONNECTED");
                // Discovery is started on every connect, because the notification setup and the
                // battery read only happen after it succeeds.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("ACTION_GATT_DISCONNECTED");
                // The service ends with the link, so reconnecting needs a new start.
                stopSelf();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sets up no notifications and reads no battery.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            broadcast("ACTION_GATT_SERVICES_DISCOVERED");
            BluetoothGattCharacteristic pressed = characteristic(gatt, Attributes.ITAG_PRESSED_SERVICE, Attributes.ITAG_PRESSED);
            // A missing service, characteristic or descriptor leaves pressed or config null, so
            // the else branch only reads the battery.
            BluetoothGattDescriptor config = pressed == null ? null
                    : pressed.getDescriptor(UUID.fromString(Attributes.CLIENT_CHARACTERISTIC_CONFIG));
            // GATT takes one request at a time: the battery is read once the notifications are on.
            if (config != null && gatt.setCharacteristicNotification(pressed, true)) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            } else {
                readBattery(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The battery read follows the descriptor write whatever its status, so a failed write
            // still gets a battery report.
            readBattery(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS
                    && characteristic.getUuid().toString().equals(Attributes.BATTERY_LEVEL)) {
                Intent intent = new Intent(ACTION + "ACTION_BATTERY_AVAILABLE");
                intent.putExtra(ACTION + "EXTRA_DATA", String.valueOf(
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
                sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().toString().equals(Attributes.ITAG_PRESSED)) {
                // The value itself is not sent; each change notification counts as one press.
                broadcast("ACTION_DATA_AVAILABLE");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered with LocalBroadcastManager, so only in-process local broadcasts reach the
        // stop receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStopReceiver,
                new IntentFilter(ACTION + "ACTION_SERVICE_STOP"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a start without "address" connects to nothing.
        String address = intent == null ? null : intent.getStringExtra("address");
        if (mBluetoothGatt == null && address != null) {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            Log.e(TAG, "connect " + address);
            // autoConnect false makes a direct connection attempt to this one device.
            mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        }
        // After being killed the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered here so the receiver does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopReceiver);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Returns null when either the service or the characteristic is absent, and callers then skip
     * that step.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    private static void readBattery(BluetoothGatt gatt) {
        BluetoothGattCharacteristic battery = characteristic(gatt, Attributes.BATTERY_SERVICE, Attributes.BATTERY_LEVEL);
        if (battery != null) gatt.readCharacteristic(battery);
    }

    private void broadcast(String action) {
        // Sent as a global broadcast with no extras.
        sendBroadcast(new Intent(ACTION + action));
    }
}
