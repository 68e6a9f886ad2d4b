/*
 * Mirrors the children of the "device_android" database node into two parallel lists of keys and
 * time strings, and after each addition or change pushes the whole set to one RxJava subscriber as
 * a list of Device objects. getDeviceObservable must be called first, because it assigns the
 * database reference that addDeviceAddress writes to. Subscribing attaches the child listener;
 * unsubscribing empties both lists and detaches it. addDeviceAddress stores the current time under
 * a child named by the given address, which an attached listener then reports as an add or a
 * change. One lazily created instance is shared by all callers.
 */
package com.calrorio.davice;

import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;

public class DeviceRepository {

    private static final String TAG = "DeviceRepository";
    /**
     * Replaced on every subscription, so only the most recent subscriber receives updates.
     */
    private Subscriber<? super List<Device>> deviceSubscriber;
    private static final String REFERENCE_DEVICE = "device_android";
    /**
     * Produces the value written per address: year/month/day and 24-hour time.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
    /**
     * times and keys are parallel, so index i of each belongs to the same database child and every
     * insert must touch both.
     */
    private List<String> times = new ArrayList<>();
    private List<String> keys = new ArrayList<>();
    private DatabaseReference databaseReference;
    private static DeviceRepository INSTANCE;

    public static DeviceRepository getInstance() {
        // Lazy and unsynchronized; the instance is created on first call.
        if (INSTANCE == null) INSTANCE = new DeviceRepository();
        return INSTANCE;
    }

    private DeviceRepository() {
    }

    private ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            String time = dataSnapshot.getValue(String.class);
            String key = dataSnapshot.getKey();
            int insertPosition;

            // A null previous name means the child sorts first, so it goes to the front.
            if (previousChildName == null) {
                insertPosition = 0;

                times.add(insertPosition, time);
                keys.add(insertPosition, key);
            } else {
                // Example: keys [a, b] with previous "a" gives index 0 and inserts at 1, making
                // [a, new, b]; previous "b" gives position 2, equal to the size, so it appends.
                int indexOfPrevious = keys.indexOf(previousChildName);

                insertPosition = indexOfPrevious + 1;

                if (insertPosition == times.size()) {
                    times.add(time);
                    keys.add(key);
                } else {
                    times.add(insertPosition, time);
                    keys.add(insertPosition, key);
                }
            }

            // The full list is rebuilt and emitted after every single addition.
            deviceSubscriber.onNext(mapToDeviceList());
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            String time = dataSnapshot.getValue(String.class);
            String key = dataSnapshot.getKey();
            // Only the time at the existing position is replaced; order stays as it was.
            int position = keys.indexOf(key);

            times.set(position, time);

            deviceSubscriber.onNext(mapToDeviceList());
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, databaseError.getDetails());
            // Ends the stream with the database error after logging its details.
            deviceSubscriber.onError(databaseError.toException());
        }
    };

    /**
     * Pairs keys and times by index into fresh Device objects.
     */
    private List<Device> mapToDeviceList(){
        List<Device> deviceList = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            deviceList.add(new Device(keys.get(i), times.get(i)));
        }
        return deviceList;
    }

    public Observable<List<Device>> getDeviceObservable() {
        // Each call replaces the reference; the listener is attached only when the returned
        // observable is subscribed.
        databaseReference = FirebaseDatabase.getInstance().getReference(REFERENCE_DEVICE);
        return Observable.<List<Device>>create(subscriber -> {
            deviceSubscriber = subscriber;
            databaseReference.addChildEventListener(childEventListener);
        }).doOnUnsubscribe(() -> {
            // remove all
            times.clear();
            keys.clear();
            databaseReference.removeEventListener(childEventListener);
        });
    }

    public void addDeviceAddress(String connectingAddress) {
        // Fails if getDeviceObservable has not run yet, since databaseReference is only assigned
        // there.
        databaseReference.child(connectingAddress).setValue(format.format(new Date()));
    }

}
