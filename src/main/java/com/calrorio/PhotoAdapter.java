/*
 * Grid adapter that shows each album in a bucket as a centre-cropped thumbnail through Glide and
 * passes taps to an OnAlbumSelectedListener. The bucket can be swapped with
 * notifyDataSetChanged(Bucket). The setters return the adapter so calls can be chained.
 */
package com.calrorio;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.calrorio.Album.Album;
import com.calrorio.Bucket.Bucket;

import java.util.Calendar;
import java.util.Date;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
    private OnAlbumSelectedListener listener;
    private GridLayoutManager gridLayoutManager;
    private Context context;
    private Bucket bucket;

    public PhotoAdapter(Context context, Bucket bucket, GridLayoutManager gridLayoutManager) {
        this.context = context;
        this.bucket = bucket;
        this.gridLayoutManager = gridLayoutManager;
    }

    /**
     * Must be set before any item is tapped, since the click handler calls the listener directly.
     */
    public PhotoAdapter onAlbumSelected(OnAlbumSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Replaces the bucket and redraws every item, rather than reporting a finer change.
     */
    public PhotoAdapter notifyDataSetChanged(Bucket bucket) {
        this.bucket = bucket;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ViewHolder(inflater.inflate(R.layout.item_gride, parent, false));
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Album album = bucket.albumList.get(position);
        // "defaultPhoto" albums load from their res field and all others from their file path. The
        // fixed "-1" signature gives every load the same cache signature, so cached thumbnails are
        // reused.
        if (album.bucketId.equals("defaultPhoto"))
            Glide.with(context).load(album.res).signature(new StringSignature(String.valueOf(-1)))
                    .centerCrop().into(holder.image);
        else
            Glide.with(context).load(album.path).signature(new StringSignature(String.valueOf(-1)))
                    .centerCrop().into(holder.image);
    }

    @Override
    public int getItemCount() {
        // A null bucket shows an empty grid.
        return bucket == null ? 0 : bucket.albumList.size();
    }

    /**
     * Builds a month-and-day string from a millisecond timestamp with Calendar. Any exception is
     * swallowed and the empty string is returned.
     */
    private String getDate(long s) {
        String date = "";
        try {
            Calendar cal = Calendar.getInstance();
            Date timeInMillis = new Date(s);
            cal.setTime(timeInMillis);
            date = String.format("%s月%s日", cal.get(Calendar.MONTH), cal.get(Calendar.DATE) + 1);
        } catch (Exception e) {

        }
        return date;
    }


    /**
     * Holds the thumbnail and date views of one grid cell and wires its click.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView date;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            date = itemView.findViewById(R.id.date);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it indexes the bucket the
                    // adapter holds at that moment.
                    listener.onAlbumSelected(bucket.albumList.get(getAdapterPosition()));
                }
            });

        }
    }

    /**
     * Receives the Album whose cell was tapped.
     */
    public interface OnAlbumSelectedListener {
        void onAlbumSelected(Album album);
    }
}
