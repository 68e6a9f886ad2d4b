/*
 * Robolectric test of AlbumActivity opened on the third of seven built-in pictures. It sends iTag
 * presses as the press broadcast and advances a test clock for the pauses between them. It checks
 * that groups of presses pick a row and then a column, that single presses page forward and wrap,
 * and that a destroyed album screen is garbage-collected once another one has taken over.
 */
package com.calrorio.Album;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.calrorio.Bucket.Bucket;
import com.calrorio.R;
import com.calrorio.Tests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static com.calrorio.Tests.app;
import static com.calrorio.Tests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<AlbumActivity> album;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        Tests.resetSingletons();
        // The pause between presses is timed on the computation scheduler.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        Bucket bucket = new Bucket();
        bucket.bucketId = "defaultPhoto";
        // bucketId "defaultPhoto" makes the pager load these resource ids instead of file paths.
        for (int res : new int[]{R.mipmap.s1, R.mipmap.h1, R.mipmap.d1, R.mipmap.c1, R.mipmap.s2, R.mipmap.h2, R.mipmap.d2}) {
            Album album = new Album();
            album.bucketId = "defaultPhoto";
            album.res = res;
            bucket.albumList.add(album);
        }
        Activity from = Robolectric.setupActivity(Activity.class);
        // Started from a plain activity so the test can capture the exact Intent that
        // startActivity builds, opening on index 2.
        AlbumActivity.startActivity(from, bucket, bucket.albumList.get(2));
        Intent intent = shadowOf(from).getNextStartedActivity();
        album = Robolectric.buildActivity(AlbumActivity.class, intent).setup();
        pager = album.get().findViewById(R.id.viewPager);
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    private void press(int times) {
        for (int i = 0; i < times; i++) {
            app().sendBroadcast(new Intent("com.calrorio.bluetooth.le.ACTION_DATA_AVAILABLE"));
            // idle lets the main looper deliver the broadcast before the next press.
            idle();
        }
    }

    private void pause() {
        // Two seconds of test time, enough here to close a group of presses.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idle();
    }

    @Test
    public void pressesPickRowThenColumnThenPageForwardAndWrap() {
        assertEquals(2, pager.getCurrentItem());
        press(2);   // row 1
        pause();
        assertEquals(2, pager.getCurrentItem());
        press(2);   // column 1
        pause();
        // Two presses then two presses, each followed by a pause, move the pager from 2 to 5.
        assertEquals(5, pager.getCurrentItem());
        press(1);
        assertEquals(6, pager.getCurrentItem());
        press(1);
        // One press from the last page, 6, wraps round to page 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aFinishedAlbumIsNotKeptOnceTheNextScreenTakesTheITag() throws Exception {
        // A weak reference lets the test watch for collection without keeping the activity alive
        // itself.
        WeakReference<Activity> finished = new WeakReference<>(album.get());
        album.pause().stop().destroy();
        // A second album screen is set up from the same intent while the test drops its own
        // references to the first.
        Robolectric.buildActivity(AlbumActivity.class, album.getIntent()).setup();
        album = null;
        pager = null;
        // Up to 20 rounds of GC and 50 ms sleep, about one second, ending early once the activity
        // is collected.
        for (int i = 0; i < 20 && finished.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(finished.get());
    }
}
