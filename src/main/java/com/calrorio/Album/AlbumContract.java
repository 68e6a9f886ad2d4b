/*
 * Pairs the album screen's view with a presenter that finds its start page.
 */
package com.calrorio.Album;

import com.calrorio.Bucket.Bucket;

public interface AlbumContract {

    interface View {

    }

    interface Presenter {

        int getCurrentPosition(Bucket bucket, Album album);
    }

}
