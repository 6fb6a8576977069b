// Stand-in for the DLNA framework's service handle (com.samsung.android.allshare.ServiceProvider); outside SDK.
package com.samsung.android.allshare;

public class ServiceProvider {

    private final DeviceFinder mDeviceFinder = new DeviceFinder();

    protected ServiceProvider() {
    }

    public DeviceFinder getDeviceFinder() {
        return mDeviceFinder;
    }

    void release() {
        mDeviceFinder.release();
    }
}
