/*
 * Click handler that toggles a device through the home fragment: a present device is turned off
 * and an absent one is turned on.
 */
package com.bridatix.asp.ui;

import android.view.View;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.filetransfer.FileTransferManager;

final class DeviceToggleListener implements View.OnClickListener {
    final HomeFragment fragment;
    final Device device;

    DeviceToggleListener(HomeFragment fragment, Device device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void onClick(View v) {
        if (device.isPresence()) {
            // Show warning dialog if there is transfer on the selected device
            boolean hasTransferOnDevice = ServiceLocator.get(FileTransferManager.class).isTransferringTo(device);
            boolean hasTransfer = ServiceLocator.get(FileTransferManager.class).isRunning();
            // Any running transfer, even one to another device, leads to the confirm dialog. Only
            // when neither check is true is the device turned off at once, passing false.
            if (hasTransferOnDevice || hasTransfer) {
                fragment.showTurnOffDeviceConfirmDialog(device);
            } else {
                fragment.turnOffDevice(device, false);
            }
        } else {
            fragment.turnOnDevice(device);
        }
    }
}
