// Stand-in for the DLNA framework's device list filter (com.sec.android.allshare.extension.DeviceChecker); outside SDK.
package com.sec.android.allshare.extension;

import com.sec.android.allshare.Device;

import java.util.ArrayList;

public class DeviceChecker {

    private DeviceChecker() {
    }

    /** The devices that can be addressed: those with an id and an IP address. */
    public static ArrayList<Device> getDeviceCheckedList(ArrayList<Device> devices) {
        ArrayList<Device> checked = new ArrayList<Device>();
        if (devices != null) {
            for (Device device : devices) {
                if (device != null && device.getID() != null && device.getIPAddress() != null) {
                    checked.add(device);
                }
            }
        }
        return checked;
    }
}
