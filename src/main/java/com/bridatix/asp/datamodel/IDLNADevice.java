/*
 * Declares the DLNA view of a device on top of IDevice: DLNA id, IP address, NIC, icon, the
 * network domain it was found in and a single DeviceType that the capability queries test.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

public interface IDLNADevice extends IDevice {
    /**
     * DLNADeviceForL maps any library domain without a same-named constant to UNKNOWN.
     */
    public enum DeviceDomain {
        UNKNOWN,
        MY_DEVICE,
        LOCAL_NETWORK,
        REMOTE_NETWORK
    }

    /**
     * DLNADeviceForL keeps one of these per device, so at most one capability query is true there.
     */
    public enum DeviceType {
        UNKNOWN,
        DEVICE_AVPLAYER,
        DEVICE_IMAGEVIEWER,
        DEVICE_TVCONTROLLER,
        DEVICE_FILERECEIVER,
    }

    String getDlnaId();

    void setDlnaId(String dlnaId);

    String getIpAddress();

    void setIpAddress(String ipAddress);

    DeviceDomain getDomain();

    void setDomain(DeviceDomain domain);

    String getDeviceNIC();

    void setDeviceNIC(String deviceNIC);

    boolean isAVPlayerCapable();

    boolean isImageViewerCapable();

    boolean isTVControllerCapable();

    boolean isFileReceiverCapable();

    boolean isCapable(DeviceType type);

    DeviceType getDeviceType();

    void setDeviceType(DeviceType deviceType);

    Uri getIcon();

    void setIcon(Uri icon);

    IDevice getAspDevice();

    void setAspDevice(IDevice aspDevice);

    int getLocalIconId();

    void setLocalIconId(int localIconId);
}
