/*
 * Gives the Robolectric tests their shared setup. resetSingletons clears the static singleton
 * fields of the app's classes and of FirebaseDatabase, so each test starts from new instances.
 * grantPermissions and enableBluetooth prepare the shadowed application and its Bluetooth adapter.
 * images stores rows in a static list and registers MediaProvider under the authority "media".
 * Queries against that authority then read those rows, so a test calls images before the code that
 * queries.
 */
package com.calrorio;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.calrorio.BLE.BLE;
import com.calrorio.davice.DeviceRepository;
import com.calrorio.verify.VerifyRepository;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a clean app, the phone's images, and Bluetooth switched on. */
public final class Tests {

    /** Robolectric keeps static fields from test to test: the app's singletons start anew. */
    public static void resetSingletons() throws Exception {
        clear(BLE.class, "mInstance");
        clear(DeviceRepository.class, "INSTANCE");
        clear(VerifyRepository.class, "INSTANCE");
        // FirebaseDatabase.getInstance builds a new database with a null root when instance is
        // null. Clearing this field therefore also drops every stored value and every child
        // listener left by earlier tests.
        clear(FirebaseDatabase.class, "instance");
    }

    /**
     * The field is found by its exact declared name, so a renamed field throws
     * NoSuchFieldException and fails the test. Only static fields can be cleared here, because set
     * is given a null target.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks now due on the main looper, so posted work and delivered broadcasts take
     * effect before a test asserts.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The permissions MainActivity and DeviceActivity ask for, granted. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static BluetoothAdapter enableBluetooth() {
        // Reports Bluetooth LE as a system feature and turns the shadow adapter on, so code that
        // checks both before scanning goes ahead.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The phone's images: rows of path, date added, bucket id and bucket name, newest first. */
    public static void images(Object[]... rows) {
        // rows is static and shared by every MediaProvider, so it is cleared rather than appended
        // to. Each call also registers a new provider.
        MediaProvider.rows.clear();
        for (Object[] row : rows) MediaProvider.rows.add(row);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    public static class MediaProvider extends ContentProvider {
        /**
         * Read at each query, so rows set by a later images() call show in later queries.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns are the caller's projection, and RowBuilder.add ignores names
            // not in it, so a query asking for fewer columns still gets its values.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Selection, arguments and sortOrder are ignored: every row is returned, in the order
            // the test gave.
            for (Object[] row : rows) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                // Each row is {path, date added, bucket id, bucket name}; the path also fills
                // TITLE, and every row is typed image/png. For example, {"/a.png", 2L, "b1",
                // "Camera"} gives DATA and TITLE "/a.png" and DATE_ADDED 2.
                builder.add(MediaStore.Files.FileColumns.DATA, row[0])
                        .add(MediaStore.Files.FileColumns.DATE_ADDED, row[1])
                        .add(MediaStore.Files.FileColumns.TITLE, row[0])
                        .add(MediaStore.Files.FileColumns.MIME_TYPE, "image/png")
                        .add(MediaStore.Images.ImageColumns.BUCKET_ID, row[2])
                        .add(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, row[3]);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing: insert returns null and delete and update report zero rows, so
            // the data only changes through images().
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
