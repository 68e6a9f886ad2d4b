/*
 * Supplies a ViewPager with one ImageView per album of the given bucket, so pager position n shows
 * bucket.albumList.get(n). The pager creates pages on demand, and each page is removed from the
 * container when destroyItem is called.
 */
package com.calrorio.Album;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.calrorio.Bucket.Bucket;

/**
 * One page per album of the bucket, loaded the way PhotoAdapter loads the grid.
 */
public class AlbumPagerAdapter extends PagerAdapter {
    private Context context;
    private Bucket bucket;

    public AlbumPagerAdapter(Context context, Bucket bucket) {
        this.context = context;
        this.bucket = bucket;
    }

    @Override
    public int getCount() {
        return bucket.albumList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Album album = bucket.albumList.get(position);
        ImageView image = new ImageView(context);
        // bucketId must be non-null here, since equals is called on it. Built-in pictures are
        // loaded by resource id, phone photos by file path.
        if (album.bucketId.equals("defaultPhoto"))
            Glide.with(context).load(album.res).signature(new StringSignature(String.valueOf(-1)))
                    .fitCenter().into(image);
        else
            Glide.with(context).load(album.path).signature(new StringSignature(String.valueOf(-1)))
                    .fitCenter().into(image);
        // The view itself is returned as the page's key, which is why isViewFromObject only
        // compares identity.
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
