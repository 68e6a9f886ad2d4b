/*
 * Plain data for one photo that can travel inside an Intent or Bundle as a Parcelable:
 * writeToParcel flattens the fields and the Parcel constructor, reached through CREATOR, reads
 * them back in the same order.
 */
package com.calrorio.Album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a bucket: a file on the phone (path), or a built-in picture (res) in the
 * "defaultPhoto" buckets.
 */
public class Album implements Parcelable {
    public String bucketId;
    public String mimeType;
    public String title;
    public int res;
    public String path;
    public long date;
    public String dateModified;

    public Album() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later field into the wrong slot.
     */
    protected Album(Parcel in) {
        bucketId = in.readString();
        mimeType = in.readString();
        title = in.readString();
        res = in.readInt();
        path = in.readString();
        date = in.readLong();
        dateModified = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(bucketId);
        parcel.writeString(mimeType);
        parcel.writeString(title);
        parcel.writeInt(res);
        parcel.writeString(path);
        parcel.writeLong(date);
        parcel.writeString(dateModified);
    }

    /**
     * Android looks up this static field by its name to rebuild Albums and Album arrays from a
     * Parcel.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
