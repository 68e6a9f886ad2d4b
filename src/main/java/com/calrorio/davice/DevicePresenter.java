/*
 * Connects the device screen's view to DeviceRepository and BLE. It loads the saved device list
 * through a stream composed with the view's lifecycle binding, and it saves bound addresses. It
 * also builds the scan dialog, whose dismissal stops scanning, and the binding dialog builder,
 * whose dismissal disconnects the device.
 */
package com.calrorio.davice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calrorio.BLE.BLE;
import com.calrorio.R;
import com.calrorio.Injection;

import java.util.List;

public class DevicePresenter implements DeviceContract.Presenter {

    private DeviceContract.View view;
    private DeviceRepository deviceRepository;

    public DevicePresenter(DeviceContract.View view) {
        this.view = view;
        deviceRepository = DeviceRepository.getInstance();
    }

    @Override
    public void getDeviceList() {
        // Composed through Injection.injectBindLifecycle with the view. Success goes to
        // onGetDeviceList and any error to onGetDeviceListError.
        deviceRepository.getDeviceObservable()
                .compose(Injection.<List<Device>>injectBindLifecycle(view))
                .subscribe((List<Device> deviceList) -> view.onGetDeviceList(deviceList),
                        (Throwable throwable) -> view.onGetDeviceListError(throwable));
    }

    @Override
    public Dialog createDeviceListDialog(Context context) {
        Dialog deviceListDialog = new Dialog(context);
        // This layout must contain the device_list view that the activity looks up.
        deviceListDialog.setContentView(R.layout.dialog_device_list);
        deviceListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether caused by a list tap or by the user, so
                // scanning never outlives the dialog.
                BLE.getInstance(context).stopScan();
            }
        });
        return deviceListDialog;
    }



    @Override
    public void addDeviceAddress(String address) {
        // Passes the address straight to the repository.
        deviceRepository.addDeviceAddress(address);
    }

    @Override
    public AlertDialog.Builder createBindingBuilder(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.adding);
        // A button labeled cancel with a null listener just dismisses the dialog. That fires the
        // dismiss listener below.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Each way of closing the binding dialog disconnects the current BLE device,
                // including the timed dismissals after a press or a disconnect.
                BLE.getInstance(context).disconnectDevice();
            }
        });
        return builder;
    }
}
