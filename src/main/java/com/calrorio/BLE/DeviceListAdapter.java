/*
 * Binds a list of BluetoothDevices to two-line rows, with the name on top and the address below.
 * setmLeDevices swaps the whole list and redraws. Row positions are indexes into that list, so a
 * click handler may index the caller's own list directly as long as both are the same list.
 */
package com.calrorio.BLE;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan dialog's list: one row per iTag found, its name over its address. It shows BLE's own
 * list, so a picked position indexes BLE.getmLeDevices().
 */
public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<BluetoothDevice> mLeDevices = new ArrayList<>();

    public DeviceListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so the owner's later changes also
     * appear at the next redraw; a null list would make getCount throw.
     */
    public void setmLeDevices(List<BluetoothDevice> mLeDevices) {
        this.mLeDevices = mLeDevices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return mLeDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list is reordered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Rows are inflated only when no recycled view is offered; otherwise the old row is
            // refilled.
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = mLeDevices.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
