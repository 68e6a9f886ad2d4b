/*
 * Manages one iTag-style LE tag: it scans, starts LeService to connect, and relays the service's
 * status broadcasts to a single listener. During a scan, a sighting of the saved device starts
 * LeService with its address. When no device is saved, sightings whose name matches a resource
 * string are collected for the listener instead. Broadcasts from the service reach
 * mGattUpdateReceiver only after registerBroadcast. The receiver forwards them to the BLEinterface
 * set by setBlEinterface. The saved device address and the language choice live in a private
 * SharedPreferences file.
 */
package com.calrorio.BLE;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.calrorio.R;

import java.util.ArrayList;
import java.util.List;

public class BLE {
    private static final String TAG = BLE.class.getSimpleName();
    /**
     * Created on the first getInstance call. Later calls return the same object and ignore the
     * context they pass.
     */
    private static BLE mInstance;
    private BLEinterface blEinterface;
    /**
     * Keeps startScan from calling startLeScan a second time while a scan is already running.
     */
    private boolean mScanning = false;
    /**
     * Filled by the scan callback and emptied by stopScan. getmLeDevices and deviceListChanged
     * hand out this same list, not a copy.
     */
    private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<>();
    /**
     * Set by connectDevice and cleared to "" by disconnectDevice. setMyDevice saves whatever value
     * it holds at that moment.
     */
    public String connectingAddress = "";

    public BLE(Context ctx) {
        // The application context is kept because the singleton can outlive any activity that
        // created it.
        mContext = ctx.getApplicationContext();
        mPreferences = mContext.getSharedPreferences("BLE_PREFERENCE", Context.MODE_PRIVATE);
    }

    public static BLE getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new BLE(ctx);
        }

        return mInstance;
    }

    public void setBlEinterface(BLEinterface blEinterface) {
        this.blEinterface = blEinterface;
    }

    public void registerBroadcast() {
        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    public void unregisterBroadcast() {
        mContext.unregisterReceiver(mGattUpdateReceiver);
    }

    public void connectDevice(String deviceAddress) {
        Log.e("BLE", "connectDevice");
        // The device address travels to LeService as the "address" extra on the start intent.
        Intent gattServiceIntent = new Intent(mContext, LeService.class);
        gattServiceIntent.putExtra("address", deviceAddress);
        mContext.startService(gattServiceIntent);

        // Stored only after the service is started, so setMyDevice can later persist the address
        // being connected.
        this.connectingAddress = deviceAddress;
    }

    public void disconnectDevice() {
        Log.e("BLE", "disconnectDevice");
        this.connectingAddress = "";
        // Stopping is requested through a local broadcast. Only receivers registered with
        // LocalBroadcastManager get this action.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.calrorio.bluetooth.le.ACTION_SERVICE_STOP"));
    }

    public void startScan() {
        // Scanning is skipped while LeService is running, because that counts as connected here.
        if (!deviceConnected()) {
            Log.e("BLE", "startScan");
            if (initBluetooth()) {
                if (!mScanning) {
                    mScanning = true;
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }
    }

    public void stopScan() {
        Log.e("BLE", "stopScan");
        if (initBluetooth()) {
            // Emptying the list means the next scan reports every matching tag to the listener
            // again.
            mLeDevices.clear();
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public ArrayList<BluetoothDevice> getmLeDevices() {
        return mLeDevices;
    }

    public String getMyDevice() {
        // Read from preferences on every call. A stored "" or a missing key both come back as
        // null.
        myDevice = mPreferences.getString("myDevice", "");
        if ("".equals(myDevice)) myDevice = null;
        return myDevice;
    }

    public void setMyDevice() {
        myDevice = connectingAddress;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("myDevice", this.myDevice);
        // commit writes to disk synchronously before returning.
        editor.commit();
    }

    public void removeMyDevice() {
        myDevice = null;
        SharedPreferences.Editor editor = mPreferences.edit();
        // putString with a null value removes the key, so getMyDevice then returns null.
        editor.putString("myDevice", this.myDevice);
        editor.commit();
    }

    public boolean deviceConnected() {
        // This reports whether the LeService process is running, not the GATT link state.
        return isMyServiceRunning(LeService.class);
    }

    public void setDefaultLanguage(String lang) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("DefaultLanguage", lang);
        editor.commit();
    }

    public String getDefaultLanguage() {
        // "auto" is returned until a language has been set.
        return mPreferences.getString("DefaultLanguage", "auto");
    }

    //
    // Private
    // ===================================================================================================================================================
    private Context mContext;
    private String myDevice;
    private SharedPreferences mPreferences;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e("BLE", "onLeScan : " + device.getName() + " / " + device.getAddress());

            // With a saved device, scanning only reconnects to it and adds nothing to mLeDevices.
            if (getMyDevice() != null) {
                if (device.getAddress().contentEquals(getMyDevice())) {
                    Log.e("BLE", "find my device");
                    // Avoids starting the service again when it already runs. A second
                    // startService call would deliver the address to it once more.
                    if (!isMyServiceRunning(LeService.class)) {
                        Intent gattServiceIntent = new Intent(mContext, LeService.class);
                        gattServiceIntent.putExtra("address", device.getAddress());
                        mContext.startService(gattServiceIntent);
                    }
                }

            } else {
                // Unnamed devices are skipped. The trimmed name must equal R.string.iTag exactly.
                // contains relies on BluetoothDevice equality, which compares addresses, so each
                // tag is added only once.
                if (device.getName() != null) {
                    if (!mLeDevices.contains(device)) {
                        if (device.getName().trim().contentEquals(mContext.getString(R.string.iTag))) {

                            mLeDevices.add(device);
                            if (blEinterface != null) {
                                Log.e("BLE", "list changed " + mLeDevices.size());
                                blEinterface.deviceListChanged(mLeDevices);
                            }
                        }
                    }
                }
            }


        }
    };

    /**
     * Returns true only when an adapter exists and is enabled. The adapter is cached after the
     * first lookup. When LE is unsupported, the user sees a toast and the adapter stays null, so
     * the check repeats on the next call. When Bluetooth is off, the listener's requestPermission
     * is called and false is returned, so no scan starts.
     */
    private boolean initBluetooth() {
        boolean enabled = false;

        if (mBluetoothAdapter == null) {
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(mContext, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return enabled;
            }

            final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();


            if (mBluetoothAdapter == null) {
                Toast.makeText(mContext, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return enabled;
            }

        }
        if (!mBluetoothAdapter.isEnabled()) {
            if (blEinterface != null) {
                blEinterface.requestPermission();
            }

        } else {
            enabled = true;
        }

        return enabled;
    }

    /**
     * Logs the mapped name of each discovered service. Services Attributes does not know are
     * logged as an empty string.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            String name = Attributes.lookup(gattService.getUuid().toString());
            Log.e(TAG, name);

        }
    }

    /**
     * These five actions are exactly the ones onReceive handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calrorio.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.calrorio.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.calrorio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.calrorio.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.calrorio.bluetooth.le.ACTION_BATTERY_AVAILABLE");
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("BLE", "onReceive " + action);

            // No action is taken on a bare connection. The listener hears deviceConnected only
            // once services are discovered.
            if ("com.calrorio.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("com.calrorio.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (blEinterface != null) blEinterface.deviceDisConnected();

            } else if ("com.calrorio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                if (blEinterface != null) {
                    blEinterface.deviceConnected();
                }

            } else if ("com.calrorio.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                if (blEinterface != null) {
                    blEinterface.devicePressed();
                }

            } else if ("com.calrorio.bluetooth.le.ACTION_BATTERY_AVAILABLE".equals(action)) {
                // The battery level arrives as a decimal string in EXTRA_DATA. For example, "87"
                // becomes deviceBatteryChanged(87). A non-numeric value makes Integer.valueOf
                // throw NumberFormatException.
                Log.e("Battery", intent.getStringExtra("com.calrorio.bluetooth.le.EXTRA_DATA"));
                if (blEinterface != null) {
                    blEinterface.deviceBatteryChanged(Integer.valueOf(intent.getStringExtra("com.calrorio.bluetooth.le.EXTRA_DATA")));
                }
            }
        }
    };

    /**
     * Compares the class name against every running service the system reports. The match is by
     * name only.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Interface
    //====================================================================================================================================================
    public interface BLEinterface {
        public void deviceConnected();

        public void deviceDisConnected();

        public void devicePressed();

        public void deviceBatteryChanged(int value);

        /**
         * Called from initBluetooth when the adapter is present but Bluetooth is turned off.
         */
        public void requestPermission();

        /**
         * Receives the live mLeDevices list, which later scans keep adding to and stopScan clears.
         */
        public void deviceListChanged(final ArrayList<BluetoothDevice> mLeDevices);
    }

}
