/*
 * Checks this device against a member record stored at "members/<code>" in the Firebase database
 * and keeps the accepted code in preferences. verify looks up a newly entered code, saves it if a
 * record exists, and adds the current IMEI to that member's device list, trimmed to the member's
 * limit. checkVerify re-reads the saved code's record and emits true only if the IMEI is listed,
 * otherwise clearing the saved code and emitting false. Results go out as booleans through one
 * shared observable whose subscriber is captured in a field. isVerify answers from preferences
 * alone.
 */
package com.calrorio.verify;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrorio.FakeGallery;
import com.calrorio.Utils.PreferencesKey;
import com.calrorio.Utils.PreferencesTool;
import com.calrorio.davice.Device;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class VerifyRepository {

    private static final String TAG = "VerifyRepository";
    private static final String REFERENCE_MEMBER = "members";
    private static final String CHILD_DEVICES = "devices";
    private Subscriber<? super List<Device>> deviceSubscriber;
    private Subscriber<? super Boolean> verifySubscriber;
    private static VerifyRepository INSTANCE;
    private Observable<Boolean> verifyObservable;

    public static VerifyRepository getInstance() {
        if (INSTANCE == null) INSTANCE = new VerifyRepository();
        return INSTANCE;
    }

    private VerifyRepository() {
    }

    public Observable<Boolean> getVerifyObservable() {
        if (verifyObservable == null) {
            // share() lets every observer see the same pushes, and the create body stores the
            // subscriber that checks and verifications emit to.
            verifyObservable = Observable.<Boolean>create(subscriber -> {
                verifySubscriber = subscriber;
            }).share();
        }
        return verifyObservable;
    }

    public boolean isVerify() {
        String key = PreferencesTool.getInstance().get(PreferencesKey.VERIFY_CODE, String.class);

        // A stored empty string is how a failed or cleared verification is recorded.
        return !key.equals("");
    }

    public void checkVerify() {
        DatabaseReference verifyReference = FirebaseDatabase.getInstance().getReference(REFERENCE_MEMBER);
        // Uses the code saved in preferences as the member key.
        verifyReference.child(getVerifyCode())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Member member = dataSnapshot.getValue(Member.class);

                        if (member == null) {
                            // No record for the saved code: clear it and emit false.
                            sendVerify("");
                        } else {
                            List<String> devices = member.getDevices();
                            String currentIMEI = FakeGallery.IMEI();

                            if (devices == null) sendVerify("");

                            if (devices != null) {
                                for (String device: devices) {
                                    // A listed IMEI emits true and keeps the stored code.
                                    if (device.equals(currentIMEI)){
                                        verifySubscriber.onNext(true);
                                        return;
                                    }
                                }
                            }

                            sendVerify("");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read clears the stored code but emits nothing.
                        PreferencesTool.getInstance().put(PreferencesKey.VERIFY_CODE, "");
                    }
                });
    }


    public void verify(final String verifyCode) {
        DatabaseReference verifyReference = FirebaseDatabase.getInstance().getReference(REFERENCE_MEMBER);
        verifyReference.child(verifyCode)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Member member = dataSnapshot.getValue(Member.class);

                        if (member == null) {
                            sendVerify("");
                        } else {
                            List<String> devices = member.getDevices();
                            String currentIMEI = FakeGallery.IMEI();

                            // The code is saved as valid as soon as the record exists, before
                            // registration is written.
                            sendVerify(verifyCode);

                            if (devices == null) devices = new ArrayList<>();

                            for (String device: devices) {
                                // Already registered, so nothing is written back.
                                if (device.equals(currentIMEI)) return;
                            }

                            devices.add(currentIMEI);
                            // Example: limit 3 and [a, b, c, d] after adding gives size 4 > 3,
                            // firstBound 1, subList(1, 4) = [b, c, d], dropping the oldest; at or
                            // under the limit the whole list is written.
                            int firstBound = devices.size() - member.getLimitCount();
                            int secondBound = devices.size();
                            addDevice(verifyCode, devices.size() > member.getLimitCount() ? devices.subList(firstBound, secondBound) : devices);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        sendVerify("");
                    }
                });

    }

    private void addDevice(String verifyCode, List<String> devices) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(REFERENCE_MEMBER);
        // Overwrites the member's devices child with the complete list passed in.
        reference.child(verifyCode)
                .child(CHILD_DEVICES)
                .setValue(devices);
    }

    private void sendVerify(String verifyCode) {
        PreferencesTool.getInstance().put(PreferencesKey.VERIFY_CODE, verifyCode);
        // Saves the code, then emits true for a non-empty code and false for an empty one.
        if (verifySubscriber != null) verifySubscriber.onNext(!verifyCode.equals(""));
    }

    public String getVerifyCode() {
        return PreferencesTool.getInstance().get(PreferencesKey.VERIFY_CODE, String.class);
    }
}
