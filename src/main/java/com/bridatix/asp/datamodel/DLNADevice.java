package com.bridatix.asp.datamodel;

import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.allshare.AddressUtils;
import com.bridatix.asp.common.util.AspLogLevels;

/**
 * AspDevice corresponding to a DLNA device.
 */
public class DLNADevice extends Device {

    /**
     * Part of Java serialization: changing this value makes previously serialized DLNADevice
     * instances unreadable.
     */
    private static final long serialVersionUID = -9043007045329106060L;
    private static final String logTag = "mfl_" + DLNADevice.class.getSimpleName();
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DLNA;

    /**
     * -1 means no local icon has been set.
     */
    private int localIconId = -1;
    private String dlnaId;
    private String ipAddress;
    private DeviceDomain domain;
    private DeviceType deviceType;
    private String deviceNIC;
    private Uri icon;
    private Device aspDevice;

    /**
     * Domain enum mirroring the one used in {@link com.sec.android.allshare.Device}.
     */
    private enum DeviceDomain {
        /**
         * Local mirror of the allshare domain, so the field only ever holds this class's own enum
         * values.
         */
        UNKNOWN,
        MY_DEVICE,
        LOCAL_NETWORK,
        REMOTE_NETWORK
    }
    
    /**
     * Device types of a DLNA device.
     */
    public enum DeviceType {
        UNKNOWN,
        DEVICE_AVPLAYER,
        DEVICE_IMAGEVIEWER,
        DEVICE_TVCONTROLLER,
        DEVICE_FILERECEIVER
    }

    public DLNADevice() {
        super();
    }

    /**
     * Creates a new AspDevice for an attached DLNA device
     * @param dlnaSDevice the allshare device
     */
    public DLNADevice(com.sec.android.allshare.Device dlnaSDevice) {
        super();

        this.dlnaId = dlnaSDevice.getID();
        this.ipAddress = AddressUtils.getIpAddress(dlnaSDevice);
        final com.sec.android.allshare.Device.DeviceDomain deviceDomain = dlnaSDevice.getDeviceDomain();
        // Any allshare domain not listed maps to UNKNOWN. A null domain makes the switch throw
        // NullPointerException.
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
        this.deviceNIC = dlnaSDevice.getNIC();
        
        final com.sec.android.allshare.Device.DeviceType deviceType = dlnaSDevice.getDeviceType();
        // The allshare constant is DEVICE_TV_CONTROLLER, and it maps to DEVICE_TVCONTROLLER here.
        // Other values map to UNKNOWN, and null throws NullPointerException.
        switch (deviceType) {
            case DEVICE_IMAGEVIEWER:
                this.deviceType = DeviceType.DEVICE_IMAGEVIEWER;
                break;
            case DEVICE_AVPLAYER:
                this.deviceType = DeviceType.DEVICE_AVPLAYER;
                break;
            case DEVICE_TV_CONTROLLER:
                this.deviceType = DeviceType.DEVICE_TVCONTROLLER;
                break;
            case DEVICE_FILERECEIVER:
                this.deviceType = DeviceType.DEVICE_FILERECEIVER;
                break;
            default:
                this.deviceType = DeviceType.UNKNOWN;
                break;
        }
        setDeviceName(dlnaSDevice.getName());
        setModelName(dlnaSDevice.getModelName());
        icon = dlnaSDevice.getIcon();
    }

    public final String getDlnaId() {
        return dlnaId;
    }

    @Override
    public final void refresh() {
    }

    public final String getIpAddress() {
        return ipAddress;
    }

    public final String getDeviceNIC() {
        return this.deviceNIC;
    }

    /**
     * Returns true for the same instance, or when both IDs are the same non-null value and the same device type.  Name is not important for equality.
     * @param o the object to compare
     * @return true if equal, false; otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (logLevel.value() <= Log.VERBOSE) {
        }
        if (this == o) {
            return true;
        }
        if (o instanceof DLNADevice) {
            final DLNADevice d = (DLNADevice) o;
            // By operator precedence the id and type test applies only when this dlnaId is
            // non-null. A device with a null dlnaId equals only itself.
            return this.dlnaId == null ? false : this.dlnaId.equals(d.dlnaId) && this.deviceType.equals(d.deviceType);
        }
        return false;
    }

    /**
     * computes hash based on device-id and device-type fields. device-name is not considered. 
     */
    @Override
    public int hashCode() {
        // Mixes only id and type, matching equals. For example, a null id gives (124 + 0) * 31 +
        // typeHash = 3844 + typeHash.
        int result = 124;

        result += (dlnaId == null ? 0 : dlnaId.hashCode());
        // Enum hashCode is the identity hash, so this value differs between processes and must not
        // be stored.
        result = result * 31 + (deviceType == null ? 0 : deviceType.hashCode());

        if (logLevel.value() <= Log.DEBUG) {
        }
        
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DLNADevice ");
        sb.append("[dlnaid=").append(dlnaId);
        sb.append(", ipAddress=").append(ipAddress);
        sb.append(", domain=").append(domain);
        // deviceType stays null on devices built with the no-arg constructor, so it is printed as
        // empty.
        sb.append(", deviceType=").append(deviceType != null ? deviceType.name() : "");
        sb.append(", deviceNIC=").append(deviceNIC);
        sb.append(", deviceModelName=").append(getModelName());
        sb.append(", deviceAlias=").append(getAlias());
        // Shows only whether an ASP device is linked, not the linked device itself.
        sb.append(", isASPDevice=").append(aspDevice != null);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Checks if the device is of the specified device type.
     * @param type the device type to check
     * @return true if the type matches
     */
    public final boolean hasDeviceType(DeviceType type) {
        return deviceType == type;
    }

    public final DeviceType getDeviceType() {
        return this.deviceType;
    }

    /**
     * Returns the icon
     * @return The icon uri or null if none was provided or it was cleared
     */
    public final Uri getIcon() {
        return icon;
    }

    /**
     * Clears the icon reference from the device
     */
    public final void clearIcon() {
        icon = null;
    }

    /**
     *  Sets a reference to an ASP device
     * @param aspDevice The reference to the ASP device or null to clear a previous reference
     */
    public final void setAspDevice(Device aspDevice) {
        this.aspDevice = aspDevice;
    }

    /**
     * @return the local icon id for this device
     */
    public final int getLocalIconId() {
        return localIconId;
    }

    /**
     * Set the id of local icon for the device
     * @param localIconId id of the local icon for the device, -1 by default
     */
    public final void setLocalIconId(int localIconId) {
        this.localIconId = localIconId;
    }

}
