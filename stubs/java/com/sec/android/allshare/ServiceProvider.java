// Stand-in for the DLNA framework's service handle (com.sec.android.allshare.ServiceProvider); outside SDK.
package com.sec.android.allshare;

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
