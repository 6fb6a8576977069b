/*
 * Pseudo device standing for all devices together. It has the fixed id -1, always reports itself
 * as present, and takes both of its names from string resources reached through the application in
 * ServiceLocator.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.R;

public class AllDevicesDevice extends Device {
    /**
     * Passed to the parent constructor and also returned by getId, whatever the parent stored.
     */
    public final static int ALL_DEVICES_DEVICE_ID = -1;

    public AllDevicesDevice(Context context) {
        super(context, ALL_DEVICES_DEVICE_ID);
    }
    
    @Override
    public int getId() {
        return ALL_DEVICES_DEVICE_ID;
    }
    
    @Override
    public String getDisplayName() {
        // The name is resolved on every call from the application's resources, not from the
        // Context given to the constructor.
        return ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.all_devices);
    }
    
    @Override
    public String getTransferDisplayName() {
        return ServiceLocator.get(ASPApplication.class).getResources().getString(R.string.all_devices_transfer);
    }

    @Override
    public boolean isPresence() {
        return true;
    }

    @Override
    public boolean isAllDevicesDevice() {
        return true;
    }
}
