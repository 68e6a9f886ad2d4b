/*
 * Checks DeviceRepository against the in-memory FirebaseDatabase. It covers the order in which the
 * observable emits device keys and that adding an existing key adds no second entry. It also
 * checks that a new subscriber reads stored devices again and that the stored time uses a 24-hour
 * clock. keys holds the keys of the latest emission.
 */
package com.calrorio.davice;

import com.calrorio.Tests;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryTest {
    /**
     * Cleared and refilled on each emission, so assertions see only the last list.
     */
    private List<String> keys = new ArrayList<>();

    private Subscription subscribe(DeviceRepository repository) {
        return repository.getDeviceObservable().subscribe(devices -> {
            keys.clear();
            for (Device device : devices) keys.add(device.getKey());
        });
    }

    @Test
    public void devicesStayInKeyOrderAsTheyAreAddedAndAreReadAnewOnResubscribe() throws Exception {
        Tests.resetSingletons();
        // B and D are written before the repository is created, and their times run opposite to
        // their keys. The [B, D] result therefore shows key order, not time order.
        FirebaseDatabase.getInstance().getReference("device_android/B").setValue("2026/01/02 10:00:00");
        FirebaseDatabase.getInstance().getReference("device_android/D").setValue("2026/01/01 10:00:00");
        DeviceRepository repository = DeviceRepository.getInstance();
        Subscription subscription = subscribe(repository);
        assertEquals("[B, D]", keys.toString());

        repository.addDeviceAddress("C");
        repository.addDeviceAddress("E");
        repository.addDeviceAddress("A");
        // C, E and A are added out of order, yet all five are expected sorted by key.
        assertEquals("[A, B, C, D, E]", keys.toString());
        // Adding a key that is already there must leave the list unchanged.
        repository.addDeviceAddress("C");
        assertEquals("[A, B, C, D, E]", keys.toString());

        subscription.unsubscribe();
        // After unsubscribing, a new subscription must read all five keys again, including the
        // three added through the repository.
        subscribe(repository);
        assertEquals("[A, B, C, D, E]", keys.toString());
    }

    @Test
    public void aDeviceAddedInTheAfternoonIsStoredWithItsTwentyFourHourTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15 o'clock.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Sets an offset that makes local time 15 o'clock; (15 - hour + 36) % 24 - 12 stays within
        // -12..11. For a UTC hour of 20: 31 % 24 = 7, minus 12 gives GMT-5, and 20 - 5 = 15.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", (15 - hour + 36) % 24 - 12)));
        try {
            // Runs after the zone change, so the repository is created under the new default zone.
            Tests.resetSingletons();
            DeviceRepository repository = DeviceRepository.getInstance();
            subscribe(repository);
            repository.addDeviceAddress("A");
            String[] time = new String[1];
            // This in-memory reference calls onDataChange at once on this thread, so time[0] is
            // set before the assertion reads it.
            FirebaseDatabase.getInstance().getReference("device_android/A").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    time[0] = dataSnapshot.getValue(String.class);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // 15, or 16 if the hour turned meanwhile; a twelve-hour clock would give 03 or 04.
            assertTrue(Integer.parseInt(time[0].substring(11, 13)) >= 15);
        } finally {
            // Restores the zone even when the test fails, so later tests in the same JVM keep
            // their usual time.
            TimeZone.setDefault(zone);
        }
    }
}
