/*
 * Background task that adds one device to the device manager off the main thread and records its
 * id in the fragment's static pendingDeviceId. It then makes that device the fragment's selected
 * device on the main thread.
 */
package com.bridatix.asp.ui;

import android.os.AsyncTask;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceManager;

final class SignInTask extends AsyncTask<Device, Void, Device> {
    final HomeFragment fragment;
    final DeviceManager deviceManager;

    SignInTask(HomeFragment fragment, DeviceManager deviceManager) {
        this.fragment = fragment;
        this.deviceManager = deviceManager;
    }

    @Override
    protected final Device doInBackground(Device... devices) {
        // Only the first argument is used; calling execute with no devices throws
        // ArrayIndexOutOfBoundsException.
        final Device device = devices[0];

        deviceManager.addDevice(device);
        HomeFragment.pendingDeviceId = device.getId();

        return device;
    }

    @Override
    protected final void onPostExecute(Device addedDevice) {
        // This runs on the main thread, so the fragment's selection is updated there rather than
        // from the worker.
        fragment.setSelectedDeviceId(addedDevice.getId());
    }
}
