// Stand-in for the DLNA framework's device (com.sec.android.allshare.Device); outside SDK.
// A plain description of a device on the network: the values it was created with.
package com.sec.android.allshare;

import android.net.Uri;

public abstract class Device {

    public enum DeviceType {
        DEVICE_AVPLAYER,
        DEVICE_IMAGEVIEWER,
        DEVICE_PROVIDER,
        DEVICE_TV_CONTROLLER,
        DEVICE_FILERECEIVER
    }

    public enum DeviceDomain {
        LOCAL_NETWORK,
        REMOTE_NETWORK,
        MY_DEVICE
    }

    private final DeviceType mType;
    private final String mId;
    private final String mName;
    private final String mModelName;
    private final String mIpAddress;
    private final String mNic;

    protected Device() {
        this(null, null, null, null, null, null);
    }

    protected Device(DeviceType type, String id, String name, String modelName, String ipAddress, String nic) {
        mType = type;
        mId = id;
        mName = name;
        mModelName = modelName;
        mIpAddress = ipAddress;
        mNic = nic;
    }

    public String getID() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getNIC() {
        return mNic;
    }

    public String getIPAddress() {
        return mIpAddress;
    }

    /** The ASF 1.0 spelling of {@link #getIPAddress()}. */
    public String getIPAdress() {
        return getIPAddress();
    }

    /**
     * Every device gives null here in this stub, unlike the framework, where a device reports the
     * URI of its icon.
     */
    public Uri getIcon() {
        return null;
    }

    /**
     * In this stub every device is on the local network, whereas the framework's devices report
     * the domain they are actually in.
     */
    public DeviceDomain getDeviceDomain() {
        return DeviceDomain.LOCAL_NETWORK;
    }

    public DeviceType getDeviceType() {
        return mType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mId + ", " + mName + ", " + mIpAddress + "]";
    }
}
