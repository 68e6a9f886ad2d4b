package com.calrorio.davice;

import com.calrorio.Tests;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryTest {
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
        FirebaseDatabase.getInstance().getReference("device_android/B").setValue("2026/01/02 10:00:00");
        FirebaseDatabase.getInstance().getReference("device_android/D").setValue("2026/01/01 10:00:00");
        DeviceRepository repository = DeviceRepository.getInstance();
        Subscription subscription = subscribe(repository);
        assertEquals("[B, D]", keys.toString());

        repository.addDeviceAddress("C");
        repository.addDeviceAddress("E");
        repository.addDeviceAddress("A");
        assertEquals("[A, B, C, D, E]", keys.toString());
        repository.addDeviceAddress("C");
        assertEquals("[A, B, C, D, E]", keys.toString());

        subscription.unsubscribe();
        subscribe(repository);
        assertEquals("[A, B, C, D, E]", keys.toString());
    }
}
