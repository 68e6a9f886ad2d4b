/*
 * Declares the two roles of the device screen. The presenter loads devices, builds dialogs and
 * saves addresses, and the view receives results through its callbacks.
 */
package com.calrorio.davice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.List;

public interface DeviceContract {

    interface View {
        void checkPermission();

        void setupData();

        void onGetDeviceList(List<Device> deviceList);

        void onGetDeviceListError(Throwable throwable);
    }

    interface Presenter {

        void getDeviceList();

        Dialog createDeviceListDialog(Context context);

        void addDeviceAddress(String connectingAddress);

        AlertDialog.Builder createBindingBuilder(Context context);
    }
}
