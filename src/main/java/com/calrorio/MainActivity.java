/*
 * Launcher screen. onCreate runs presenter setup, language, layout and permission check in that
 * order. Once all permissions are granted, presenter.getPhoto leads to onGetPhoto, which builds
 * the spinner's sections. Picking a section sets currentBucket and refreshes the grid, and tapping
 * a photo opens AlbumActivity on it. The BLE listener calls drive the binding flow: picking a
 * scanned device connects to it and opens the binding dialog, and a press while that dialog shows
 * makes the device the bound one.
 */
package com.calrorio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.calrorio.Album.AlbumActivity;
import com.calrorio.BLE.BLE;
import com.calrorio.BLE.DeviceListAdapter;
import com.calrorio.Bucket.Bucket;
import com.calrorio.base.BaseActivity;
import com.calrorio.davice.DeviceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: the gallery's sections in a spinner over a grid of four columns. A long press on
 * the toolbar is the hidden trigger: verification first, then my device or binding one.
 */
public class MainActivity extends BaseActivity implements MainContract.View, BLE.BLEinterface {

    /**
     * Requested together in one prompt: the photos, and BLE, whose scan results need location
     * permission from Android M on.
     */
    private static final List<String> SYSTEM_PERMISSION = Arrays.asList(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
    /**
     * Shared by the permission request and the enable-Bluetooth prompt; onRequestPermissionsResult
     * only loads photos for this code.
     */
    private static final int REQUEST_CODE = 1;

    private MainPresenter presenter;
    private PhotoAdapter photoAdapter;
    private Spinner spinner;
    /**
     * Empty until onGetPhoto; spinner position i always indexes sections.get(i).
     */
    private List<Bucket> sections = new ArrayList<>();
    /**
     * The bucket the grid shows and the one a tapped photo opens in; it is null before the first
     * onGetPhoto.
     */
    private Bucket currentBucket;
    private DeviceListAdapter deviceListAdapter;
    private Dialog deviceListDialog;
    private AlertDialog bindingDialog;
    /**
     * Created with the activity, so the delayed dismissals run on the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupData();
        // Before the layout is set, so it is inflated in the stored language.
        setupLanguage();
        setupView();
        checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not once, so BLE reports to this screen again after another screen
        // was in front.
        BLE.getInstance(this).setBlEinterface(this);
        if (BLE.getInstance(this).getMyDevice() != null) {
            // A scan runs only once a device is bound, and it is how the bound iTag gets
            // reconnected.
            BLE.getInstance(this).startScan();
        }
        BLE.getInstance(this).registerBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scan keeps running, so the bound iTag still connects while an album is open.
        BLE.getInstance(this).unregisterBroadcast();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.language_setting) showLanguageSetting();
        if (item.getItemId() == R.id.devices) DeviceActivity.startActivity(this);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupData() {
        presenter = new MainPresenter(this, this);
        // A code stored earlier is checked again at each launch.
        if (presenter.isVerify()) presenter.checkVerify();
    }

    @Override
    public void setupLanguage() {
        presenter.reloadLanguageLayout();
    }

    @Override
    public void setupView() {
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setOnLongClickListener(view -> {
            if (presenter.isVerify()) presenter.gimmickTrigger(this);
            else showVerify();
            // Returning true consumes the long press.
            return true;
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts with no bucket until onGetPhoto supplies one.
        recyclerView.setAdapter(photoAdapter = new PhotoAdapter(this, null, gridLayoutManager)
                .onAlbumSelected(album -> AlbumActivity.startActivity(this, currentBucket, album)));

        spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // currentBucket is assigned before the refresh, so later taps open albums from the
                // newly chosen section.
                photoAdapter.notifyDataSetChanged(currentBucket = sections.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Built once and reused each time showBindDevice opens it.
        deviceListDialog = presenter.createDeviceListDialog(this);
        ListView deviceList = deviceListDialog.findViewById(R.id.device_list);
        deviceList.setOnItemClickListener((adapterView, view, position, id) -> {
            deviceListDialog.dismiss();
            // The position indexes BLE's own list, the same list deviceListChanged hands the
            // adapter. The scan is stopped before connecting.
            String address = BLE.getInstance(this).getmLeDevices().get(position).getAddress();
            BLE.getInstance(this).stopScan();
            BLE.getInstance(this).connectDevice(address);
            // The address becomes the message; the BLE callbacks below only change the title.
            bindingDialog = presenter.createBindingBuilder(this).setMessage(address).show();
        });
        deviceList.setAdapter(deviceListAdapter = new DeviceListAdapter(getLayoutInflater()));
    }

    @Override
    public void checkPermission() {
        boolean havePermission = true;
        // Stops at the first permission missing. All five must be granted before photos load;
        // otherwise all of them are requested in one prompt.
        for (String per : SYSTEM_PERMISSION) {
            havePermission = ContextCompat.checkSelfPermission(this, per) == PackageManager.PERMISSION_GRANTED;
            if (!havePermission) {
                break;
            }
        }

        if (havePermission) {
            presenter.getPhoto(this);
        } else {
            ActivityCompat.requestPermissions(this, SYSTEM_PERMISSION.toArray(new String[]{}), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            // Any denied permission leaves the gallery empty.
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        if (requestCode == REQUEST_CODE) presenter.getPhoto(this);
    }

    @Override
    public void onGetPhoto(List<Bucket> buckets) {
        // App and other buckets are taken before the sections are renamed, since they are told
        // apart by their original names.
        List<Bucket> app = presenter.getApp();
        List<Bucket> others = presenter.getOthers();
        sections = new ArrayList<>(Arrays.asList(
                presenter.getRecent().setBucketDisplayName(getString(R.string.recent)),
                presenter.getPictures().setBucketDisplayName(getString(R.string.pictures)),
                presenter.getDownload().setBucketDisplayName(getString(R.string.download)),
                presenter.getScreenshots().setBucketDisplayName(getString(R.string.screenshots))));
        sections.addAll(app);
        sections.addAll(others);

        List<String> names = new ArrayList<>();
        for (Bucket bucket : sections) names.add(bucket.bucketDisplayName);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // Index 0 always exists because the four fixed sections are always added, so the grid
        // opens on Recent.
        photoAdapter.notifyDataSetChanged(currentBucket = sections.get(0));
    }

    @Override
    public void showVerify() {
        EditText code = new EditText(this);
        // OK passes the typed code to presenter.verify, whose answer comes back through
        // verifyResult.
        new AlertDialog.Builder(this)
                .setTitle(R.string.verify)
                .setView(code)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> presenter.verify(code.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void verifyResult(Boolean result) {
        Toast.makeText(this, result ? R.string.verified : R.string.verify_refused, Toast.LENGTH_SHORT).show();
        // An accepted code goes straight on to the trigger, with no second long press needed.
        if (result) presenter.gimmickTrigger(this);
    }

    @Override
    public void showMyDevice() {
        presenter.createMyDeviceBuilder(this).show();
    }

    @Override
    public void showBindDevice() {
        // Scanning starts before the dialog opens, so deviceListChanged fills the list while it is
        // shown.
        BLE.getInstance(this).startScan();
        deviceListDialog.show();
    }

    @Override
    public void showLanguageSetting() {
        RadioGroup languages = (RadioGroup) getLayoutInflater().inflate(R.layout.dialog_language, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.language).setView(languages).show();
        languages.setOnCheckedChangeListener((group, checkedId) -> {
            dialog.dismiss();
            presenter.setLanguage(checkedId);
            // recreate runs onCreate again, where setupLanguage applies the stored choice before
            // the layout is inflated.
            recreate();
        });
    }

    @Override
    public void requestPermission() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Asks the system to switch Bluetooth on.
        startActivityForResult(enableBtIntent, REQUEST_CODE);
    }

    @Override
    public void deviceListChanged(ArrayList<BluetoothDevice> mLeDevices) {
        deviceListAdapter.setmLeDevices(mLeDevices);
    }

    // The binding dialog reacts only while it is open; otherwise the events are the bound iTag's.
    private boolean binding() {
        return bindingDialog != null && bindingDialog.isShowing();
    }

    @Override
    public void deviceConnected() {
        // Connected: the user is now asked to press the iTag to confirm it.
        if (binding()) bindingDialog.setTitle(R.string.press_to_add);
    }

    @Override
    public void deviceDisConnected() {
        if (!binding()) return;
        bindingDialog.setTitle(R.string.device_disconnected);
        // The final title stays visible for 666 ms before the dialog closes.
        mHandler.postDelayed(() -> bindingDialog.dismiss(), 666);
    }

    @Override
    public void deviceBatteryChanged(int value) {

    }

    @Override
    public void devicePressed() {
        if (!binding()) return;
        // A press during binding proves the connected iTag is the one in hand, so BLE keeps it as
        // the bound device.
        BLE.getInstance(this).setMyDevice();
        bindingDialog.setTitle(R.string.add_complete);
        mHandler.postDelayed(() -> bindingDialog.dismiss(), 666);
    }
}
