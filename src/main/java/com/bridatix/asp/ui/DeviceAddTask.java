/*
 * Runs one device addition off the UI thread: execute receives the device, and doInBackground
 * passes it to the data model's addDevice, reporting no progress or result.
 */
package com.bridatix.asp.ui;

import android.os.AsyncTask;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDataModel;

/**
 * Adds a new device through the device manager.
 */
final class DeviceAddTask extends AsyncTask<Device, Void, Void> {
    private final IDataModel deviceManager;
    private final StorageServiceSignUpActivity activity;

    DeviceAddTask(StorageServiceSignUpActivity activity,
            IDataModel deviceManager) {
        this.activity = activity;
        this.deviceManager = deviceManager;
    }

    @Override // android.os.AsyncTask
    protected Void doInBackground(Device... devices) {
        // Only the first argument is added, and calling execute with no devices throws
        // ArrayIndexOutOfBoundsException here.
        final Device deviceToAdd = devices[0];
        this.deviceManager.addDevice(deviceToAdd);
        return null;
    }
}
