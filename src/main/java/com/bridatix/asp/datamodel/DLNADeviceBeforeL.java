/*
 * Models a DLNA device discovered through the allshare library on older platforms. The library
 * constructor copies the id, address, NIC, name, model and icon, and maps the library's domain and
 * type enums onto the app's own enums. Each capability check compares the single stored type, so a
 * device reports exactly one capability. equals and hashCode use only the DLNA id and the type, so
 * two entries with the same id and type count as the same device however their other fields
 * differ.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.asf.ASFCompatibility;
import com.sec.android.allshare.media.AVPlayer;
import com.sec.android.allshare.media.ImageViewer;

public class DLNADeviceBeforeL extends Device implements IDLNADevice {

    private static final long serialVersionUID = -9043007045329106060L;

    private static final String TAG = "mfl_" + DLNADeviceBeforeL.class.getSimpleName();
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;

    private String dlnaId;
    private String ipAddress;
    private DeviceDomain domain;
    private DeviceType deviceType;
    private String deviceNIC;
    private IDevice aspDevice;
    private Uri icon;
    /**
     * -1 is the default until setLocalIconId is called.
     */
    private int localIconId = -1;

    public DLNADeviceBeforeL(Context context) {
        // Creates an empty device whose fields stay null until the setters fill them; both
        // constructors pass id 0 to the parent.
        super(context, 0);
    }

    public DLNADeviceBeforeL(com.sec.android.allshare.Device device, Context context) {
        super(context, 0);

        dlnaId = device.getID();
        ipAddress = ASFCompatibility.getIPAddress(device);
        // getDeviceDomain returns the library enum, so the private overload is chosen and performs
        // the mapping.
        setDomain(device.getDeviceDomain());
        deviceNIC = device.getNIC();
        // Picks the private enum-mapping overload, not the one that checks the device's runtime
        // class.
        setDeviceType(device.getDeviceType());
        setAliasName(device.getName());
        setDeviceModelName(device.getModelName());
        icon = device.getIcon();
    }

    @Override
    public String getDlnaId() {
        return dlnaId;
    }

    @Override
    public void setDlnaId(String dlnaId) {
        this.dlnaId = dlnaId;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public void setIpAddress(String ipAdddress) {
        this.ipAddress = ipAdddress;
    }

    @Override
    public DeviceDomain getDomain() {
        return domain;
    }

    @Override
    public void setDomain(DeviceDomain domain) {
        this.domain = domain;
    }

    /**
     * Any library value without a matching case, present or future, becomes UNKNOWN.
     */
    private void setDomain(com.sec.android.allshare.Device.DeviceDomain deviceDomain) {
        switch (deviceDomain) {
            case LOCAL_NETWORK:
                this.domain = DeviceDomain.LOCAL_NETWORK;
                break;
            case REMOTE_NETWORK:
                this.domain = DeviceDomain.REMOTE_NETWORK;
                break;
            case MY_DEVICE:
                this.domain = DeviceDomain.MY_DEVICE;
                break;
            default:
                this.domain = DeviceDomain.UNKNOWN;
                break;
        }
    }

    private void setDeviceType(com.sec.android.allshare.Device.DeviceType deviceType) {
        switch (deviceType) {
            case DEVICE_AVPLAYER:
                this.deviceType = DeviceType.DEVICE_AVPLAYER;
                break;
            case DEVICE_IMAGEVIEWER:
                this.deviceType = DeviceType.DEVICE_IMAGEVIEWER;
                break;
            case DEVICE_FILERECEIVER:
                this.deviceType = DeviceType.DEVICE_FILERECEIVER;
                break;
            case DEVICE_TV_CONTROLLER:
                // The library's DEVICE_TV_CONTROLLER maps onto the app's DEVICE_TVCONTROLLER.
                this.deviceType = DeviceType.DEVICE_TVCONTROLLER;
                break;
            default:
                this.deviceType = DeviceType.UNKNOWN;
                break;
        }
    }

    /**
     * Decides the type from the runtime subclass instead of a reported enum: AVPlayer and
     * ImageViewer map to their types, and every other subclass to UNKNOWN. The cast to Object lets
     * the language accept the instanceof checks.
     */
    private void setDeviceType(com.sec.android.allshare.Device device) {
        if ((Object) device instanceof AVPlayer) {
            this.deviceType = DeviceType.DEVICE_AVPLAYER;
        } else if ((Object) device instanceof ImageViewer) {
            this.deviceType = DeviceType.DEVICE_IMAGEVIEWER;
        } else {
            this.deviceType = DeviceType.UNKNOWN;
        }
    }

    @Override
    public String getDeviceNIC() {
        return deviceNIC;
    }

    @Override
    public void setDeviceNIC(String deviceNIC) {
        this.deviceNIC = deviceNIC;
    }

    @Override
    public boolean isAVPlayerCapable() {
        // Exact match on the one stored type, so a device typed as an image viewer reports false
        // here.
        return deviceType == DeviceType.DEVICE_AVPLAYER;
    }

    @Override
    public boolean isImageViewerCapable() {
        return deviceType == DeviceType.DEVICE_IMAGEVIEWER;
    }

    @Override
    public boolean isTVControllerCapable() {
        return deviceType == DeviceType.DEVICE_TVCONTROLLER;
    }

    @Override
    public boolean isFileReceiverCapable() {
        return deviceType == DeviceType.DEVICE_FILERECEIVER;
    }

    @Override
    public boolean equals(Object o) {
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::equals: invoked for object:" + o);
        }

        if (o instanceof DLNADeviceBeforeL) {
            DLNADeviceBeforeL other = (DLNADeviceBeforeL) o;
            // A device with a null dlnaId is equal to nothing, and two devices with the same id
            // but different types are not equal.
            return dlnaId != null && dlnaId.equals(other.dlnaId) && deviceType.equals(other.deviceType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example with a null id: (0 + 124) * 31 + deviceType.hashCode() gives 3844 plus the
        // enum's hash. Equal devices share id and type, so their hashes match.
        int hashcode = (((dlnaId == null) ? 0 : dlnaId.hashCode()) + 62 * 2) * 31 + deviceType.hashCode();
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::hashCode:: [" + hashcode + "] for dlnaDevcie:" + toString());
        }
        return hashcode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DLNADevice [");
        sb.append("dlnaid=").append(dlnaId);
        sb.append(", ipAddress=").append(ipAddress);
        sb.append(", domain=").append(domain);
        // A null type prints as an empty string rather than "null".
        sb.append(", deviceType=").append(deviceType != null ? deviceType.name() : "");
        sb.append(", deviceNIC=").append(deviceNIC);
        sb.append(", deviceModelName=").append(getDeviceModelName());
        sb.append(", deviceAlias=").append(getAliasName());
        // Shows only whether an ASP device is linked, not its details.
        sb.append(", isASPDevice=").append(aspDevice != null);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean isCapable(DeviceType deviceType) {
        // Same exact-match rule as the fixed is...Capable checks, applied to any given type.
        return this.deviceType == deviceType;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public Uri getIcon() {
        return icon;
    }

    @Override
    public void setIcon(Uri icon) {
        this.icon = icon;
    }

    @Override
    public IDevice getAspDevice() {
        return aspDevice;
    }

    @Override
    public void setAspDevice(IDevice aspDevice) {
        this.aspDevice = aspDevice;
    }

    @Override
    public int getLocalIconId() {
        return localIconId;
    }

    @Override
    public void setLocalIconId(int localIconId) {
        this.localIconId = localIconId;
    }

    @Override
    public void broadcastDeviceStateChange() {

    }

}
