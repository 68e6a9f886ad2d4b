/*
 * Checks that BucketRepository turns image rows into buckets grouped by bucket id. It checks
 * bucket order and album order, and that an app icon is attached only when the bucket name matches
 * an installed package.
 */
package com.calrorio.Bucket;

import com.calrorio.Album.Album;
import com.calrorio.Tests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BucketRepositoryTest {

    @Test
    public void rowsAreGroupedByBucketIdNewestFirstAndMatchedToInstalledApps() {
        // Each row is path, date, bucket id, bucket name, listed newest first.
        Tests.images(new Object[]{"/sdcard/a.png", 300L, "7", "Camera"},
                new Object[]{"/sdcard/b.png", 200L, "9", "calrorio"},
                new Object[]{"/sdcard/c.png", 100L, "7", "Camera"});
        // toBlocking().single() waits for the one list emitted and fails if there is none or more
        // than one.
        List<Bucket> buckets = BucketRepository.getInstance().getBucketList().toBlocking().single();

        // Two distinct ids give two buckets, ordered by the first row of each.
        assertEquals(2, buckets.size());
        Bucket camera = buckets.get(0);
        assertEquals("7", camera.bucketId);
        assertEquals("Camera", camera.bucketDisplayName);
        List<String> paths = new ArrayList<>();
        for (Album album : camera.albumList) paths.add(album.path + " " + album.date + " " + album.bucketId);
        // Rows keep their order within a bucket, even with a row of another bucket between them.
        assertEquals("[/sdcard/a.png 300 7, /sdcard/c.png 100 7]", paths.toString());
        // "Camera" matches no installed package, so no icon.
        assertNull(camera.appIcon);
        // "calrorio" is part of this app's package name, so the bucket gets its icon.
        assertEquals("9", buckets.get(1).bucketId);
        assertNotNull(buckets.get(1).appIcon);
    }
}
