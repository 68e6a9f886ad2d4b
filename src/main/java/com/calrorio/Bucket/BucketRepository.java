/*
 * A lazily created, shared repository that reads the MediaStore files table for image rows. It
 * groups them by bucket id into Bucket objects and gives each bucket the icon of an installed app
 * whose package name contains the bucket's display name. launchInitial must be called first,
 * because getBucketList uses the Context it stores. The query, the grouping and the icon lookup
 * all run when the returned Observable is subscribed, on the subscribing thread. The result is one
 * onNext with the full list, or onError.
 */
package com.calrorio.Bucket;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.calrorio.Album.Album;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * 儲存
 */
public class BucketRepository {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static BucketRepository INSTANCE = null;

    private Context context;

    private BucketRepository() {
    }

    public static BucketRepository getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BucketRepository();
        }
        return INSTANCE;
    }

    /**
     * Stores the context for later queries and emits a single true. Subscribing to getBucketList
     * before this runs leaves context null.
     */
    public Observable<Boolean> launchInitial(Context context) {
        this.context = context;
        return Observable.just(true);
    }

    public Observable<List<Bucket>> getBucketList() {
        // Observable.create runs the whole query again for each subscription. Nothing is cached
        // between calls.
        return Observable.create(new Observable.OnSubscribe<List<Bucket>>() {
            @Override
            public void call(Subscriber<? super List<Bucket>> subscriber) {
                try {
                    List<Bucket> bucketList = new ArrayList<>();
                    String[] projection = {
                            MediaStore.Files.FileColumns.DATA,
                            MediaStore.Files.FileColumns.DATE_ADDED,
                            MediaStore.Files.FileColumns.DATE_MODIFIED,
                            MediaStore.Files.FileColumns.MIME_TYPE,
                            MediaStore.Files.FileColumns.TITLE,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.BUCKET_ID,
                            MediaStore.Images.ImageColumns.DATE_TAKEN,
                            MediaStore.Images.ImageColumns.DESCRIPTION,
                            MediaStore.Images.ImageColumns.IS_PRIVATE,
                            MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
                            MediaStore.Images.ImageColumns.ORIENTATION,
                            MediaStore.Images.ImageColumns.PICASA_ID,
                    };
                    // Limits rows to image media types. No selection arguments are needed because
                    // the value is built into the string.
                    String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                    Uri queryUri = MediaStore.Files.getContentUri("external");
                    // The rows are sorted newest-added first. Within each bucket, albums are
                    // therefore added in descending DATE_ADDED order, and buckets appear in the
                    // order of their newest image.
                    CursorLoader cursorLoader = new CursorLoader(
                            context,
                            queryUri,
                            projection,
                            selection,
                            null,
                            MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
                    // loadInBackground runs synchronously on the calling thread. That is the
                    // subscriber's thread, not a loader thread.
                    Cursor cursor = cursorLoader.loadInBackground();
                    bucketList.clear();
                    // A null cursor gives an empty list, but the icon step and onNext still run.
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                Album album = new Album();

                                Bucket current = null;
                                // 取出檔案路徑
                                int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                                album.path = cursor.getString(nameIndex);
                                // 加入時間
                                int addIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                                album.date = cursor.getLong(addIndex);
                                int modIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                                album.dateModified = cursor.getString(modIndex);
                                int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                                album.mimeType = cursor.getString(mimeTypeIndex);
                                int titleIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE);
                                album.title = cursor.getString(titleIndex);
                                int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                                album.bucketId = cursor.getString(bucketIdIndex);

                                // Scans the buckets found so far, so grouping costs rows times
                                // buckets. Example: rows with bucket ids A, B, A produce two
                                // buckets, with A holding the first and third albums.
                                for (Bucket bucket : bucketList) {
                                    if (bucket.bucketId.equals(album.bucketId)) {
                                        current = bucket;
                                        current.albumList.add(album);
                                    }
                                }

                                // The first row seen for a bucket id creates that bucket.
                                if (current == null) {
                                    current = new Bucket();
                                    current.albumList.add(album);
                                    bucketList.add(current);
                                }

                                // These fields are rewritten on every row of the bucket. They end
                                // up holding the values of its last row, which is its oldest-added
                                // image.
                                int bucketDisplayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                                current.bucketDisplayName = cursor.getString(bucketDisplayNameIndex);
                                current.bucketId = cursor.getString(bucketIdIndex);
                                int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                                current.dateTaken = cursor.getString(dateTakenIndex);
                                int orientationIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                                current.orientation = cursor.getString(orientationIndex);
                                int isPrivateIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.IS_PRIVATE);
                                current.isPrivate = cursor.getString(isPrivateIndex);
                                int picasaIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.PICASA_ID);
                                current.picasaId = cursor.getString(picasaIdIndex);
                            }
                        } finally {
                            // The cursor is closed even if reading a row throws.
                            cursor.close();
                        }
                    }

                    //region <Bucket> appIcon

                    List<ApplicationInfo> applicationInfoList = getAllApplication(context);
                    // The installed-application list is fetched once and shared by every bucket's
                    // lookup.
                    for (Bucket bucket : bucketList) {
                        bucket.appIcon = getAppIcon(context, applicationInfoList, bucket.bucketDisplayName);
                    }

                    //endregion

                    subscriber.onNext(bucketList);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Any failure, including in the query or the icon lookup, reaches the
                    // subscriber as onError instead of being thrown.
                    subscriber.onError(e);
                }
            }
        });
    }

    private List<ApplicationInfo> getAllApplication(Context context) {
        // GET_META_DATA is passed so the returned ApplicationInfo entries include metadata.
        return context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    }

    // Icon of the first installed app whose package name contains the given name
    private Drawable getAppIcon(Context context, List<ApplicationInfo> applicationInfoList, String name) {
        // Stays null when no package matches. It also stays null when an exception, such as a null
        // name, is caught below.
        Drawable appIcon = null;
        try {
            for (ApplicationInfo applicationInfo : applicationInfoList) {
                // The match is case-insensitive and on substrings. Example: the name "Notes"
                // matches package "org.sample.notes".
                if (applicationInfo.packageName.toLowerCase().contains(name.toLowerCase())) {
                    appIcon = applicationInfo.loadIcon(context.getPackageManager());
                    // Stops at the first match, so the order of the installed list decides ties.
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return appIcon;
    }

}
