/*
 * Robolectric tests of the launcher. They cover the permission prompt followed by the gallery
 * sections, a tap opening the album on that photo, the hidden trigger refusing an unknown code, a
 * stored code being checked again at launch, and switching the language. setUp resets the
 * singletons and provides three phone images.
 */
package com.calrorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.calrorio.Album.AlbumActivity;
import com.calrorio.BLE.BLE;
import com.calrorio.Bucket.Bucket;
import com.calrorio.Utils.PreferencesKey;
import com.calrorio.Utils.PreferencesTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calrorio.Tests.app;
import static com.calrorio.Tests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Tests.resetSingletons();
        // Newest first, as the query sorts them: two in the "calrorio" bucket, which matches this
        // app's package and so gets its icon, and one in Screenshots.
        Tests.images(new Object[]{"/sdcard/a.png", 300L, "1", "calrorio"},
                new Object[]{"/sdcard/b.png", 200L, "2", "Screenshots"},
                new Object[]{"/sdcard/c.png", 100L, "1", "calrorio"});
    }

    /**
     * Reads the spinner's entries in position order, which matches the section order.
     */
    private static List<String> sectionNames(MainActivity activity) {
        Spinner spinner = activity.findViewById(R.id.spinner);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add((String) spinner.getItemAtPosition(i));
        return names;
    }

    private static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void launchAsksForPermissionsThenShowsTheGallerySections() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The launch is recorded on the app's default tracker.
        assertEquals("Launch", ((FakeGallery) app()).getDefaultTracker().get("&cd"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_EXTERNAL_STORAGE));
        // No sections until permissions are granted.
        assertEquals(0, sectionNames(activity).size());

        // Makes later permission checks pass, then feeds the activity a result with every request
        // granted.
        Tests.grantPermissions();
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();

        assertEquals(Arrays.asList("Recent", "Pictures", "Download", "Screenshots", "calrorio", "ESP", "Poker"),
                sectionNames(activity));
        // The recent section holds every phone image, in date order; it shows first, in four columns.
        RecyclerView grid = grid(activity);
        assertEquals(4, ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Recent holds all three phone images.
        assertEquals(3, grid.getAdapter().getItemCount());
        Spinner spinner = activity.findViewById(R.id.spinner);
        spinner.setSelection(6);
        idle();
        // Selecting a section swaps the grid's bucket: position 6 shows 52 items and position 5
        // shows 5.
        assertEquals(52, grid.getAdapter().getItemCount());
        spinner.setSelection(5);
        idle();
        assertEquals(5, grid.getAdapter().getItemCount());
    }

    @Test
    public void tapOnAPhotoOpensItsAlbumOnThatPhoto() {
        Tests.grantPermissions();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        RecyclerView grid = grid(activity);
        // Measure and layout are needed before view holders exist to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        ViewPager pager = album.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Recent is in date order, oldest first: c, b, a.
        assertEquals(1, pager.getCurrentItem());
        // The bucket is rebuilt from the intent's "BUCKET" extra through its Parcelable form.
        Bucket bucket = intent.getParcelableExtra("BUCKET");
        assertEquals("/sdcard/b.png", bucket.albumList.get(pager.getCurrentItem()).path);
        assertEquals("/sdcard/c.png", bucket.albumList.get(0).path);
    }

    @Test
    public void hiddenTriggerUnverifiedAsksForACodeAndRefusesAnUnknownOne() {
        Tests.grantPermissions();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.performLongClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Verify", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("unknown-code");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Verification refused", ShadowToast.getTextOfLatestToast());
        // A refused code stores nothing; a String never stored reads as "".
        assertEquals("", PreferencesTool.getInstance().get(PreferencesKey.VERIFY_CODE, String.class));
        // Still refused: the trigger asks again rather than showing my device or binding one.
        toolbar.performLongClick();
        assertEquals("Verify", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aStoredCodeIsCheckedAgainAtLaunchAndDroppedWhenUnknown() {
        // Stored before launch, so setupData checks it and clears it when it is unknown.
        PreferencesTool.getInstance().put(PreferencesKey.VERIFY_CODE, "stored-code");
        Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals("", PreferencesTool.getInstance().get(PreferencesKey.VERIFY_CODE, String.class));
    }

    @Test
    public void choosingALanguageStoresItAndShowsTheScreenInIt() {
        Tests.grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.language_setting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) shadowOf(dialog).getView()).check(R.id.language_fr);
        idle();

        assertEquals("fr", BLE.getInstance(app()).getDefaultLanguage());
        MainActivity activity = controller.get();
        idle();
        // After recreate the first section is named in French.
        assertEquals("Récent", sectionNames(activity).get(0));
        assertFalse(dialog.isShowing());
    }
}
