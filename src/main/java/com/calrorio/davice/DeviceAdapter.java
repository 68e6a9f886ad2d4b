/*
 * A RecyclerView adapter that shows each device as a numbered row built from its key. The activity
 * swaps in new data through the notifyDataSetChanged(List) overload, which replaces the list
 * reference and rebinds every row.
 */
package com.calrorio.davice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrorio.R;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    private Context context;
    public List<Device> deviceList;

    public DeviceAdapter(Context context, List<Device> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
    }

    /**
     * Keeps the passed list itself, not a copy, then triggers a full rebind. Returns this for
     * chaining.
     */
    public DeviceAdapter notifyDataSetChanged(final List<Device> deviceList) {
        this.deviceList = deviceList;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new DeviceViewHolder(inflater.inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        // The row number is the position plus one. Example: position 0 with key "abc" shows "1 -
        // abc".
        holder.device.setText(String.format("%s - %s", position + 1, deviceList.get(position).getKey()));
    }

    @Override
    public int getItemCount() {
        // Reads the current list, so a null list passed to the overload would fail here.
        return deviceList.size();
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView device;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            device = itemView.findViewById(R.id.device);
            device.setOnClickListener(view -> {

            });
        }
    }
}
