/*
 * Shows the saved device list and lets the user scan for a BLE device and bind it. onCreate builds
 * the presenter and dialogs, asks for permissions on Android M and later, and wires the scan
 * dialog so that a tap stops the scan, connects to the chosen device and opens a binding dialog.
 * It then loads saved devices through the presenter. The activity registers itself as the BLE
 * callback listener in onResume. BLE callbacks refresh the scan list and retitle the binding
 * dialog. A press saves the connecting address and closes that dialog after a delay.
 */
package com.calrorio.davice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.calrorio.BLE.BLE;
import com.calrorio.BLE.DeviceListAdapter;
import com.calrorio.R;
import com.calrorio.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceActivity extends BaseActivity implements DeviceContract.View, BLE.BLEinterface {

    /**
     * Convenience launcher so callers need not build the Intent.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, DeviceActivity.class);
        activity.startActivity(intent);
    }


    /**
     * All four must be granted. If any is missing, checkPermission requests the whole list.
     */
    private static final List<String> SYSTEM_PERMISSION = Arrays.asList(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);

    private DevicePresenter presenter;
    private DeviceAdapter adapter;
    private DeviceListAdapter deviceListAdapter;
    private Dialog deviceListDialog;
    private AlertDialog bindingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the lines below, which use deviceListDialog, deviceListAdapter and
        // presenter.
        setupData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
        setContentView(R.layout.activity_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter((adapter = new DeviceAdapter(this, new ArrayList<>())));

        // The list lives in the dialog's own layout, set by the presenter, not in the activity
        // layout.
        ListView deviceList = deviceListDialog.findViewById(R.id.device_list);
        deviceList.setOnItemClickListener((adapterView, view, position, id) -> {
            deviceListDialog.dismiss();
            // The tapped position indexes the BLE device list directly. This relies on the adapter
            // showing the same list that deviceListChanged hands it.
            BluetoothDevice device = BLE.getInstance(this).getmLeDevices().get(position);
            String address = device.getAddress();
            // Scanning is stopped before connecting to the chosen address.
            BLE.getInstance(this).stopScan();
            BLE.getInstance(this).connectDevice(address);
            // The binding callbacks below set this dialog's title, so they rely on a device having
            // been chosen here first.
            bindingDialog = presenter.createBindingBuilder(this).setMessage(address).show();
        });
        deviceList.setAdapter(deviceListAdapter);

        presenter.getDeviceList();
    }

    /**
     * Shared by the permission request and the enable-Bluetooth request.
     */
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("DeviceActivity", "onResume");
        // Registered again on every resume, so BLE callbacks go to this activity while it is in
        // the foreground.
        BLE.getInstance(this).setBlEinterface(this);
        Log.e("DeviceActivity", "device connected : " + BLE.getInstance(this).deviceConnected());
        // Scanning starts automatically only when BLE already reports a device.
        if (BLE.getInstance(this).getMyDevice() != null) {
            BLE.getInstance(this).startScan();
        }
        // Paired with unregisterBroadcast in onPause, so the receiver is active only between
        // resume and pause.
        BLE.getInstance(this).registerBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("DeviceActivity", "onPause");
        BLE.getInstance(this).stopScan();
        BLE.getInstance(this).unregisterBroadcast();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item id is checked, so any menu item starts a scan and opens the device dialog.
        BLE.getInstance(this).startScan();
        deviceListDialog.show();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void checkPermission() {
        boolean havePermission = true;
        // The loop stops at the first permission that is not granted. havePermission then stays
        // false and triggers the request.
        for (String per : SYSTEM_PERMISSION) {
            havePermission = ContextCompat.checkSelfPermission(this, per) == PackageManager.PERMISSION_GRANTED;
            if (!havePermission) {
                break;
            }
        }

        if (!havePermission) {
            ActivityCompat.requestPermissions(this, SYSTEM_PERMISSION.toArray(new String[]{}), REQUEST_CODE);
        }
    }

    @Override
    public void setupData() {
        presenter = new DevicePresenter(this);
        deviceListAdapter = new DeviceListAdapter(getLayoutInflater());
        deviceListDialog = presenter.createDeviceListDialog(this);
    }

    @Override
    public void onGetDeviceList(final List<Device> deviceList) {
        adapter.notifyDataSetChanged(deviceList);
    }

    @Override
    public void onGetDeviceListError(Throwable throwable) {
        Toast.makeText(this, throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void requestPermission() {

        // Asks the system to turn Bluetooth on. The result comes back under REQUEST_CODE.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_CODE);
    }

    @Override
    public void deviceListChanged(ArrayList<BluetoothDevice> mLeDevices) {
        Log.e("DeviceActivity", "deviceListChanged");
        // Hands the latest scan results to the dialog's list adapter.
        deviceListAdapter.setmLeDevices(mLeDevices);
    }

    @Override
    public void deviceConnected() {
        bindingDialog.setTitle(R.string.press_to_add);
    }

    @Override
    public void deviceDisConnected() {
        bindingDialog.setTitle(R.string.device_disconnected);
        // The 666 ms delay leaves the new title visible before dismissal. Dismissal fires the
        // builder's listener, which disconnects the device.
        mHandler.postDelayed(() -> bindingDialog.dismiss(), 666);
    }

    @Override
    public void deviceBatteryChanged(int level) {

    }

    @Override
    public void devicePressed() {
        Log.e("DeviceActivity", "device pressed");
        bindingDialog.setTitle(R.string.add_complete);
        // Stores the address BLE is connecting to as a saved device, then closes the dialog after
        // the same delay.
        presenter.addDeviceAddress(BLE.getInstance(this).connectingAddress);
        mHandler.postDelayed(() -> bindingDialog.dismiss(), 666);
    }
    /**
     * Created when the activity is constructed. It binds to that thread's looper, so the delayed
     * dismissals run on it.
     */
    private Handler mHandler = new Handler();
}
