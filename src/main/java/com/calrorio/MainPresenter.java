/*
 * Presenter for the main screen. getPhoto loads the device's buckets, puts two built-in image
 * buckets in front and hands the list to the view. The other getters then slice that cached list
 * by display name or app icon, so they depend on getPhoto having delivered first. It also builds
 * the dialogs for the Bluetooth device binding, forwards verification requests to
 * VerifyRepository, and applies the language stored through BLE to the app's resource
 * configuration.
 */
package com.calrorio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrorio.Album.Album;
import com.calrorio.BLE.BLE;
import com.calrorio.Bucket.Bucket;
import com.calrorio.Bucket.BucketRepository;
import com.calrorio.verify.VerifyRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import rx.Observable;

public class MainPresenter implements MainContract.Presenter {
	private Tracker mTracker;
	private Context context;
	private MainContract.View view;

	/**
	 * Set only inside getPhoto's success callback and stays null until then; every getter below
	 * reads this shared list.
	 */
	private List<Bucket> bucketList;

	/**
	 * 52 drawables listed four per row; position i becomes album title "poker" + i in initDefault.
	 */
	private int[] pokerRes = new int[] {
			R.mipmap.s1, R.mipmap.h1, R.mipmap.d1, R.mipmap.c1,
			R.mipmap.s2, R.mipmap.h2, R.mipmap.d2, R.mipmap.c2,
			R.mipmap.s3, R.mipmap.h3, R.mipmap.d3, R.mipmap.c3,
			R.mipmap.s4, R.mipmap.h4, R.mipmap.d4, R.mipmap.c4,
			R.mipmap.s5, R.mipmap.h5, R.mipmap.d5, R.mipmap.c5,
			R.mipmap.s6, R.mipmap.h6, R.mipmap.d6, R.mipmap.c6,
			R.mipmap.s7, R.mipmap.h7, R.mipmap.d7, R.mipmap.c7,
			R.mipmap.s8, R.mipmap.h8, R.mipmap.d8, R.mipmap.c8,
			R.mipmap.s9, R.mipmap.h9, R.mipmap.d9, R.mipmap.c9,
			R.mipmap.s10, R.mipmap.h10, R.mipmap.d10, R.mipmap.c10,
			R.mipmap.s11, R.mipmap.h11, R.mipmap.d11, R.mipmap.c11,
			R.mipmap.s12, R.mipmap.h12, R.mipmap.d12, R.mipmap.c12,
			R.mipmap.s13, R.mipmap.h13, R.mipmap.d13, R.mipmap.c13};

	private int[] espRes = new int[] {
			R.mipmap.esp1, R.mipmap.esp2, R.mipmap.esp3,
			R.mipmap.esp4, R.mipmap.esp5};

	public MainPresenter(Context context, MainContract.View home) {
		this.context = context;
		this.view = home;
		// The cast requires the application object to be a FakeGallery, otherwise the constructor
		// throws ClassCastException. "Launch" is set as the screen name but no hit is sent here.
		FakeGallery application = (FakeGallery) context.getApplicationContext();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Launch");
	}

	/**
	 * The screen name stays set on the shared tracker, so later hits from this tracker carry it
	 * until it is changed again.
	 */
	public void addScreenTrack(String action){
		mTracker.setScreenName(action);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void getPhoto(Context context) {
		// The subscription is bound to the view's lifecycle. On error the trace is only printed,
		// so the view never receives onGetPhoto.
		BucketRepository.getInstance().getBucketList()
			.compose(Injection.injectBindLifecycle(view))
			.subscribe(
					buckets -> {
						bucketList = buckets;
						// Both inserts go to index 0, so the ESP bucket ends up first and the
						// poker bucket second, ahead of the repository's buckets. The emitted list
						// must support add.
						bucketList.add(0, initDefault());
						bucketList.add(0, initEspDefault());
						view.onGetPhoto(bucketList);
					},
					Throwable::printStackTrace
		);
	}

	/**
	 * Both built-in buckets use the id "defaultPhoto". getRecent relies on that id to leave them
	 * out.
	 */
	private Bucket initDefault() {
		String def = "defaultPhoto";
		Bucket defaultBucket = new Bucket();
		defaultBucket.bucketDisplayName = context.getString(R.string.poker);
		defaultBucket.bucketId = def;
		defaultBucket.dateTaken = def;

		for (int i = 0; i < pokerRes.length; i++) {
			Album album = new Album();
			album.bucketId = def;
			album.mimeType = "image/png";
			album.title = String.format("poker%s", i);
			album.res = pokerRes[i];
			defaultBucket.albumList.add(album);
		}

		return defaultBucket;
	}

	/**
	 * Builds five albums titled esp0 to esp4 from espRes, sharing the "defaultPhoto" id with the
	 * poker bucket.
	 */
	private Bucket initEspDefault() {
		String esp = "defaultPhoto";
		Bucket espBucket = new Bucket();
		espBucket.bucketDisplayName = "ESP";
		espBucket.bucketId = esp;
		espBucket.dateTaken = esp;

		for (int i = 0; i < espRes.length; i++) {
			Album album = new Album();
			album.bucketId = esp;
			album.mimeType = "image/png";
			album.title = String.format("esp%s", i);
			album.res = espRes[i];
			espBucket.albumList.add(album);
		}

		return espBucket;
	}


	@Override
	public Bucket getRecent() {
		Bucket recent;

		// Merges the albums of every non-built-in bucket into one new bucket. The bucket's other
		// fields are left at their defaults.
		try {
			recent = new Bucket();
			recent.albumList = new ArrayList<>();
			for (Bucket bucket : bucketList) {
				if (!bucket.bucketId.equals("defaultPhoto")) {
					recent.albumList.addAll(bucket.albumList);
				}
			}

			// Sorts ascending by date parsed as a long. For example, dates "300" and "100" come
			// out as 100 then 300.
			recent.albumList = Observable.from(recent.albumList)
					.toSortedList((to, from) ->
							Long.valueOf(to.date).compareTo(Long.valueOf(from.date))
					)
					.toBlocking()
					.single();
		} catch (NoSuchElementException e) {
			recent = new Bucket();
		}

		return recent;
	}

	@Override
	public Bucket getPictures() {
		Bucket pictures;
		try {
			// first() signals NoSuchElementException when no bucket is named "100MEDIA". The catch
			// turns that into an empty Bucket instead of an error.
			pictures = Observable.from(bucketList)
					.filter(bucket -> bucket.bucketDisplayName.equals("100MEDIA"))
					.first()
					.toBlocking()
					.single();
		} catch (NoSuchElementException e) {
			pictures = new Bucket();
		}

		return pictures;
	}

	@Override
	public Bucket getDownload() {
		Bucket download;
		try {
			// Same lookup as getPictures, matching the display name "Download" exactly.
			download = Observable.from(bucketList)
					.filter(bucket -> bucket.bucketDisplayName.equals("Download"))
					.first()
					.toBlocking()
					.single();
		} catch (NoSuchElementException e) {
			download = new Bucket();
		}

		return download;
	}

	@Override
	public Bucket getDefault() {
		return null;
	}

	@Override
	public Bucket getScreenshots() {
		Bucket screenshots;
		try {
			// Same lookup as getPictures, matching the display name "Screenshots" exactly.
			screenshots = Observable.from(bucketList)
					.filter(bucket -> bucket.bucketDisplayName.equals("Screenshots"))
					.first()
					.toBlocking()
					.single();
		} catch (NoSuchElementException e) {
			screenshots = new Bucket();
		}

		return screenshots;
	}


	@Override
	public List<Bucket> getOthers() {
		List<Bucket> others;
		try {
			// Keeps buckets without an app icon, minus "100MEDIA" and "Screenshots". A "Download"
			// bucket without an icon stays in this list.
			others = Observable.from(bucketList)
					.filter(bucket -> bucket.appIcon == null)
					.filter(bucket -> !bucket.bucketDisplayName.equals("100MEDIA") &&
					!bucket.bucketDisplayName.equals("Screenshots"))
					.toList()
					.toBlocking()
					.single();
		} catch (NoSuchElementException e) {
			others = new ArrayList<>();
		}
		return others;
	}

	@Override
	public List<Bucket> getApp() {
			List<Bucket> app;
			try {
					// Keeps buckets that have an app icon, except "Download", which getDownload
					// returns on its own.
					app = Observable.from(bucketList)
							.filter(bucket -> bucket.appIcon != null)
							.filter(bucket -> !bucket.bucketDisplayName.equals("Download"))
							.toList()
							.toBlocking()
							.single();
			} catch (NoSuchElementException e) {
					app = new ArrayList<>();
			}

			return app;
	}

	@Override
	public AlertDialog.Builder createMyDeviceBuilder(Context context) {
			AlertDialog.Builder myDeviceBuilder = new AlertDialog.Builder(context);
			// The title suffix reflects the live connection state at the moment the builder is
			// created; it does not update while the dialog is open.
			if (BLE.getInstance(context).deviceConnected()) {
					myDeviceBuilder.setTitle(context.getString(R.string.my_device) +
							" (" + context.getString(R.string.connected) + ")");
			} else {
					myDeviceBuilder.setTitle(context.getString(R.string.my_device) +
							" (" + context.getString(R.string.unconnected) + ")");
			}

			myDeviceBuilder.setMessage(
					BLE.getInstance(context).getMyDevice()
			);

			myDeviceBuilder.setPositiveButton(android.R.string.cancel, null);
			// Removing the binding clears the stored device, drops the connection and stops any
			// scan, then records a "RemoveUser" screen hit.
			myDeviceBuilder.setNegativeButton(R.string.remove_binding, (dialog, which) -> {
					BLE.getInstance(context).removeMyDevice();
					BLE.getInstance(context).disconnectDevice();
					BLE.getInstance(context).stopScan();
					addScreenTrack("RemoveUser");
			});
			return myDeviceBuilder;
	}

	@Override
	public AlertDialog.Builder createBindingBuilder(Context context) {
			AlertDialog.Builder bindingBuilder = new AlertDialog.Builder(context);
			bindingBuilder.setTitle(R.string.binding);
			bindingBuilder.setPositiveButton(android.R.string.cancel, null);
			// If the dialog closes before a device was saved, any connection made during binding
			// is dropped.
			bindingBuilder.setOnDismissListener(dialog -> {
					if (BLE.getInstance(context).getMyDevice() == null) {
							BLE.getInstance(context).disconnectDevice();
					}
			});
			return bindingBuilder;
	}

	@Override
	public Dialog createDeviceListDialog(Context context) {
			Dialog deviceListBuilder = new Dialog(context);
			deviceListBuilder.setContentView(R.layout.dialog_device_list);
			// Closing the device list always stops scanning, whichever way the dialog is
			// dismissed.
			deviceListBuilder.setOnDismissListener(dialog -> {
					BLE.getInstance(context).stopScan();
			});
			return deviceListBuilder;
	}

	@Override
	public void gimmickTrigger(Context context) {
		// A stored device means the device info dialog is shown; otherwise the binding flow
		// starts.
		if (BLE.getInstance(context).getMyDevice() != null) {
				view.showMyDevice();
			} else {
				view.showBindDevice();
			}
	}

	@Override
	public boolean isVerify() {
		return VerifyRepository.getInstance().isVerify();
	}

	@Override
	public void checkVerify() {
		// The subscription is made before the check is triggered, so a result the check emits can
		// reach it. The value itself is ignored.
		VerifyRepository.getInstance().getVerifyObservable()
				.subscribe(o -> {}, Throwable::printStackTrace);
		VerifyRepository.getInstance().checkVerify();
	}

	@Override
	public void verify(String verifyCode) {
		// Each call adds a new subscriber that forwards the result to the view, and only then
		// starts verification with the given code.
		VerifyRepository.getInstance().getVerifyObservable()
				.subscribe(
						result -> view.verifyResult(result),
						Throwable::printStackTrace
				);
		VerifyRepository.getInstance().verify(verifyCode);
	}

	@Override
	public void setLanguage(Integer which) {
		// Maps the selected menu id to a language code; language_jp stores "ja". An id that
		// matches none leaves the stored language unchanged, but the layout is still reloaded.
		if (which == R.id.language_auto) {
			BLE.getInstance(context).setDefaultLanguage("auto");
		}
		if (which == R.id.language_en) {
			BLE.getInstance(context).setDefaultLanguage("en");
		}
		if (which == R.id.language_zh) {
			BLE.getInstance(context).setDefaultLanguage("zh");
		}
		if (which == R.id.language_fr) {
			BLE.getInstance(context).setDefaultLanguage("fr");
		}
		if (which == R.id.language_jp) {
			BLE.getInstance(context).setDefaultLanguage("ja");
		}
		if (which == R.id.language_ko) {
			BLE.getInstance(context).setDefaultLanguage("ko");
		}

		reloadLanguageLayout();
	}

	@Override
	public void reloadLanguageLayout() {
		// Builds the locale from the stored code with an empty country part.
		Locale myLocale = new Locale(BLE.getInstance(context).getDefaultLanguage(), "");
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Before Android N the single locale field is set; from N on, a one-entry LocaleList
		// replaces it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			conf.locale = myLocale;
		} else {
			conf.setLocales(new LocaleList(myLocale));
		}
		// Writes the changed configuration back into this context's Resources, so resources looked
		// up afterwards use the new locale.
		res.updateConfiguration(conf, dm);
	}
}
