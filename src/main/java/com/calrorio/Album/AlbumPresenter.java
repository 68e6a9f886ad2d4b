/*
 * Finds where the selected album sits in its bucket so the album screen can open on that page.
 */
package com.calrorio.Album;

import com.calrorio.Bucket.Bucket;

public class AlbumPresenter implements AlbumContract.Presenter {
    private AlbumContract.View view;
    private int currentPage;

    public AlbumPresenter(AlbumContract.View view) {
        this.view = view;
    }

    /**
     * For the "defaultPhoto" bucket, albums match by res using ==; otherwise they match by
     * path.equals. Returns the first match and stores it in currentPage. Returns 0 for an empty
     * list or when nothing matches.
     */
    @Override
    public int getCurrentPosition(Bucket bucket, Album album) {

        for (int i = 0; i < bucket.albumList.size(); i++) {
            if (bucket.bucketId != null && bucket.bucketId.equals("defaultPhoto")) {
                if (bucket.albumList.get(i).res == album.res) {
                    currentPage = i;
                    return i;
                }
            } else {
                if (bucket.albumList.get(i).path.equals(album.path)) {
                    currentPage = i;
                    return i;
                }
            }

        }
        return 0;

    }
}
