/*
 * A Parcelable record for a group of image entries that share a media bucket, with descriptive
 * string fields and an app icon. writeToParcel writes nine strings and then the typed album list,
 * and the Parcel constructor reads them back in that same order. appIcon is not parceled.
 */
package com.calrorio.Bucket;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrorio.Album.Album;

import java.util.ArrayList;
import java.util.List;

public class Bucket implements Parcelable {
    /**
     * Starts as an empty list so callers can add albums without a null check. Unparcelling
     * replaces it with the list read from the parcel.
     */
    public List<Album> albumList = new ArrayList<>();

    public String name;
    public String dateTaken;
    public String description;
    public String isPrivate;
    public String orientation;
    public String picasaId;
    public String displayName;

    public String bucketDisplayName;
    public String bucketId;

    /**
     * Not written by writeToParcel, so it is null on any Bucket rebuilt from a parcel.
     */
    public Drawable appIcon;

    public Bucket() {
    }

    /**
     * Each read must follow the exact order of writeToParcel. Swapping two reads silently moves
     * values between fields, because all nine are plain strings.
     */
    protected Bucket(Parcel in) {
        name = in.readString();
        dateTaken = in.readString();
        description = in.readString();
        isPrivate = in.readString();
        orientation = in.readString();
        picasaId = in.readString();
        displayName = in.readString();
        bucketDisplayName = in.readString();
        bucketId = in.readString();
        // Comes last because writeTypedList is called last. Album.CREATOR rebuilds each element.
        albumList = in.createTypedArrayList(Album.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(dateTaken);
        parcel.writeString(description);
        parcel.writeString(isPrivate);
        parcel.writeString(orientation);
        parcel.writeString(picasaId);
        parcel.writeString(displayName);
        parcel.writeString(bucketDisplayName);
        parcel.writeString(bucketId);
        parcel.writeTypedList(albumList);
    }

    public static final Creator<Bucket> CREATOR = new Creator<Bucket>() {
        @Override
        public Bucket createFromParcel(Parcel in) {
            return new Bucket(in);
        }

        @Override
        public Bucket[] newArray(int size) {
            return new Bucket[size];
        }
    };

    /**
     * Returns this so the call can be chained onto construction.
     */
    public Bucket setBucketDisplayName(String name) {
        this.bucketDisplayName = name;
        return this;
    }

}
