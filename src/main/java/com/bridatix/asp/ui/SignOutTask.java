/*
 * Background task that signs a device out and then refreshes the home fragment. The worker step
 * cancels the device's transfers and then signs it out through StorageSignInOutHelper. The
 * main-thread step moves the selection to the local device if the signed-out device was selected,
 * clears the loading flag and updates the home views.
 */
package com.bridatix.asp.ui;

import android.os.AsyncTask;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceManager;
import com.bridatix.asp.filetransfer.FileTransferManager;

final class SignOutTask extends AsyncTask<Void, Void, Void> {
    final SignOutConfirmListener confirmListener;

    SignOutTask(SignOutConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        //cancelling all the transfers before signing out
        ServiceLocator.get(FileTransferManager.class).cancelTransfersForDevice(confirmListener.clickListener.device);
        new StorageSignInOutHelper();
        StorageSignInOutHelper.signOut(confirmListener.clickListener.device);
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        // signing out the current device
        if (confirmListener.clickListener.device.getId() == confirmListener.clickListener.fragment.selectedDeviceId) {
            // signing out the current device
            Device localDevice = ServiceLocator.get(DeviceManager.class).getCurrentDevice();
            // The id is set before selectDevice is called, so the fragment's stored selection
            // already matches the local device.
            confirmListener.clickListener.fragment.selectedDeviceId = localDevice.getId();
            confirmListener.clickListener.fragment.selectDevice(localDevice);
        }

        confirmListener.clickListener.fragment.loadingCapacities = false;
        // The indicator is hidden only if every storage capacity is known; otherwise it stays
        // visible.
        if (confirmListener.clickListener.fragment.allStorageCapacitiesKnown()) {
            confirmListener.clickListener.fragment.showCapacityLoading(false);
        }

        // The views are refreshed last, after the selection and loading state have both been
        // updated.
        confirmListener.clickListener.fragment.updateHomeViews();
    }
}
