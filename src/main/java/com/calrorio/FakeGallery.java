/*
 * Application subclass that keeps a static reference to itself and, at process start, sets up
 * preferences and begins the bucket repository's first load. It also creates one analytics tracker
 * lazily on first request.
 */
package com.calrorio;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calrorio.Bucket.BucketRepository;
import com.calrorio.Utils.PreferencesTool;

public class FakeGallery extends Application {

    private static FakeGallery INSTANCE;
    private Tracker mTracker;

    public static FakeGallery getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // INSTANCE is assigned only here, so getInstance returns null until the application's
        // onCreate has run.
        INSTANCE = this;
        PreferencesTool.init(this);

        BucketRepository.getInstance().launchInitial(this);
    }


    /**
     * Joins the ANDROID_ID setting and Build.SERIAL with no separator; it relies on getInstance,
     * so it needs the application to be created.
     */
    public static String IMEI() {
        return String.format("%s%s", Settings.Secure.getString(FakeGallery.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID), Build.SERIAL);
    }

    /**
     * synchronized so that concurrent first calls build only one tracker and all callers share it.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
