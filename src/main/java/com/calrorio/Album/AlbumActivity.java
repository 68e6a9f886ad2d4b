/*
 * Shows a bucket's photos in a ViewPager opened at the chosen album, and lets a BLE button pick a
 * page by counting presses. Presses first add to row, then to column; each press is pushed into a
 * stream that is debounced by PRESS_DELAY, so every quiet gap advances pressStatus by one. After
 * the second gap the pager jumps to row * 4 + column, and after that each press moves to the next
 * page, wrapping to the start. BLE broadcasts are registered in onResume and unregistered in
 * onPause.
 */
package com.calrorio.Album;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.calrorio.BLE.BLE;
import com.calrorio.Bucket.Bucket;
import com.calrorio.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AlbumActivity extends RxAppCompatActivity implements AlbumContract.View, BLE.BLEinterface {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final String BUCKET = "BUCKET";
    private static final String ALBUM = "ALBUM";
    private static final int PRESS_DELAY = 2000;
    private AlbumPresenter presenter;
    private int currentPosition = 0;
    private ViewPager viewPager;
    private Bucket bucket;
    private Album album;

    // 0 counts rows, 1 counts columns, 2 and above pages forward
    private int pressStatus = 0;
    /**
     * Starts at -1 so the first press makes it 0; column works the same way.
     */
    private int row = -1;
    private int column = -1;
    /**
     * Emitter captured when the press stream is subscribed in onCreate; devicePressed pushes
     * values through it.
     */
    private Subscriber<? super Integer> pressSubscriber;

    /**
     * Bucket and album travel as parcelable extras under these keys and are read back in
     * setupData.
     */
    public static void startActivity(Activity activity, Bucket bucket, Album album) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra(BUCKET, bucket);
        intent.putExtra(ALBUM, album);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BLE.getInstance(this).registerBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLE.getInstance(this).unregisterBroadcast();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupData must run first, because setupView needs bucket for the adapter and
        // currentPosition for the first page.
        setupData();
        setupView();
        // debounce only passes a value after PRESS_DELAY ms with no newer press, so a burst of
        // presses yields one emission and one pressStatus step.
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                pressSubscriber = subscriber;
            }
        }).debounce(PRESS_DELAY, TimeUnit.MILLISECONDS, Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        pressStatus++;
                        if (pressStatus >= 2) {
                            // Example: 3 presses, a pause, 2 presses, a pause gives row 2, column
                            // 1 and page 2 * 4 + 1 = 9.
                            currentPosition = row * 4 + column;
                            viewPager.setCurrentItem(currentPosition);
                        }
                    }
                });
    }


    private void setupData() {
        presenter = new AlbumPresenter(this);
        bucket = getIntent().getParcelableExtra(BUCKET);
        album = getIntent().getParcelableExtra(ALBUM);
        // The presenter finds the album's index in the bucket, or 0 when it is not found.
        currentPosition = presenter.getCurrentPosition(bucket, album);
        // Makes this activity the receiver of BLE events such as devicePressed.
        BLE.getInstance(this).setBlEinterface(this);
    }

    private void setupView() {
        setContentView(R.layout.activity_album);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new AlbumPagerAdapter(this, bucket));
        viewPager.setCurrentItem(currentPosition);
    }

    private void nextPage() {
        // Wraps around: on the last index (4 of 5 albums) the position is reset to -1, so the
        // pre-increment below shows page 0.
        if (currentPosition >= bucket.albumList.size() - 1) {
            currentPosition = -1;
        }
        viewPager.setCurrentItem(++currentPosition);
    }

    private void lastPage() {
        viewPager.setCurrentItem(currentPosition - 1);
    }

    private void currentPage(int page) {
        viewPager.setCurrentItem(page);
    }

    @Override
    public void requestPermission() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void deviceListChanged(ArrayList<BluetoothDevice> deviceList) {

    }

    @Override
    public void deviceConnected() {
        Log.e("AlbumActivity", "device connected");
        // Scanning is stopped only when a device is known.
        if (BLE.getInstance(this).getMyDevice() != null)
            BLE.getInstance(this).stopScan();

    }

    @Override
    public void deviceDisConnected() {
        Log.e("AlbumActivity", "device disconnected");
        // Scanning restarts only when a device is known.
        if (BLE.getInstance(this).getMyDevice() != null)
            BLE.getInstance(this).startScan();
    }


    @Override
    public void deviceBatteryChanged(int level) {

    }

    @Override
    public void devicePressed() {
        Log.e("AlbumActivity", "device pressed");
        // pressStatus is raised only by the debounced stream; case 2 emits nothing, so it stays 2
        // and each later press just pages forward.
        switch (pressStatus) {
            case 0:
                row++;
                pressSubscriber.onNext(pressStatus);
                break;
            case 1:
                column++;
                pressSubscriber.onNext(pressStatus);
                break;
            case 2:
                nextPage();
                break;
        }
    }
}
