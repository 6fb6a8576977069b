/*
 * Wraps a device reported by the allshare library as a data-model device. The second constructor
 * takes the library device's id, IP address, domain, NIC, type, name, model name and icon, and
 * private mapping methods turn the library's domain and type enums into the IDLNADevice ones. A
 * device holds one DeviceType; the four is...Capable checks and isCapable all compare against it,
 * so at most one of the four checks is true. equals and hashCode read only the DLNA id and the
 * type, so the other setters can change a device without changing its identity. An optional
 * IDevice link and a local icon id are carried alongside.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.asf.ASFCompatibility;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.media.ImageViewer;

public class DLNADeviceForL extends Device implements IDLNADevice {
    private static final long serialVersionUID = -9043007045329106060L;
    /**
     * Evaluates to "mfl_DLNADeviceForL", the tag on every log line of this class.
     */
    private static final String TAG = "mfl_" + DLNADeviceForL.class.getSimpleName();
    /**
     * Compared with android.util.Log priorities: equals logs only when value() is at or below
     * VERBOSE (2) and hashCode only at or below DEBUG (3), so a lower level gives more output.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;

    /**
     * Together with deviceType, the only state that equals and hashCode look at.
     */
    private String dlnaId;
    private String ipAddress;
    private String deviceNIC;
    private DeviceType deviceType;
    private DeviceDomain domain;
    private Uri icon;
    /**
     * Optional link to a matching ASP device; null means none, which toString prints as
     * isASPDevice=false.
     */
    private IDevice aspDevice;
    private int localIconId = -1;

    /**
     * Leaves every DLNA field null and localIconId at -1; dlnaId and deviceType have to be set
     * through the setters before equals or hashCode, which read them.
     */
    public DLNADeviceForL(Context context) {
        super(context, 0);

    }

    /**
     * The library device must be non-null and must report a non-null domain and type, because both
     * are switched on and switching on a null enum throws NullPointerException.
     */
    public DLNADeviceForL(com.samsung.android.allshare.Device aDevice, Context context) {
        super(context, 0);
        this.dlnaId = aDevice.getID();
        this.ipAddress = ASFCompatibility.getIPAddress(aDevice);
        // Resolves to the private overload because the argument is the library's enum, not
        // IDLNADevice.DeviceDomain.
        setDomain(aDevice.getDeviceDomain());
        this.deviceNIC = aDevice.getNIC();
        setDeviceType(aDevice.getDeviceType());
        setAliasName(aDevice.getName());
        setDeviceModelName(aDevice.getModelName());
        this.icon = aDevice.getIcon();

    }

    /**
     * Maps by constant, with the library's DEVICE_TV_CONTROLLER becoming DEVICE_TVCONTROLLER; any
     * library type without a case becomes UNKNOWN.
     */
    private void setDeviceType(com.samsung.android.allshare.Device.DeviceType deviceType) {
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
                this.deviceType = DeviceType.DEVICE_TVCONTROLLER;
                break;
            default:
                this.deviceType = DeviceType.UNKNOWN;
                break;
        }
    }

    /**
     * Classifies by runtime subclass instead of the reported type: only AVPlayer and ImageViewer
     * are recognised, and every other subclass gives UNKNOWN.
     */
    private void setDeviceType(com.samsung.android.allshare.Device aDevice) {
        if (aDevice instanceof AVPlayer) {
            this.deviceType = DeviceType.DEVICE_AVPLAYER;
        } else if (aDevice instanceof ImageViewer) {
            this.deviceType = DeviceType.DEVICE_IMAGEVIEWER;
        } else {
            this.deviceType = DeviceType.UNKNOWN;
        }
    }

    /**
     * Names map one to one; any other library domain gives UNKNOWN.
     */
    private void setDomain(com.samsung.android.allshare.Device.DeviceDomain deviceDomain) {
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

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#getDlnaId()
     */
    public String getDlnaId() {
        return this.dlnaId;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#setDlnaId(java.lang.String)
     */
    public void setDlnaId(String dlnaId) {
        this.dlnaId = dlnaId;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#getIpAddress()
     */
    public String getIpAddress() {
        return this.ipAddress;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#setIpAddress(java.lang.String)
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#getDomain()
     */
    public DeviceDomain getDomain() {
        return this.domain;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#setDomain(com.bridatix.asp.datamodel.IDLNADevice.DeviceDomain)
     */
    public void setDomain(DeviceDomain domain) {
        this.domain = domain;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#getDeviceNIC()
     */
    public String getDeviceNIC() {
        return this.deviceNIC;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#setDeviceNIC(java.lang.String)
     */
    public void setDeviceNIC(String deviceNIC) {
        this.deviceNIC = deviceNIC;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#isAVPlayerCapable()
     */
    public boolean isAVPlayerCapable() {
        // Each check is one equality test on deviceType, so a null or UNKNOWN type answers false
        // to all four.
        return deviceType == DeviceType.DEVICE_AVPLAYER;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#isImageViewerCapable()
     */
    public boolean isImageViewerCapable() {
        return deviceType == DeviceType.DEVICE_IMAGEVIEWER;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#isTVControllerCapable()
     */
    public boolean isTVControllerCapable() {
        return deviceType == DeviceType.DEVICE_TVCONTROLLER;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#isFileReceiverCapable()
     */
    public boolean isFileReceiverCapable() {
        return deviceType == DeviceType.DEVICE_FILERECEIVER;
    }

    @Override
    public boolean equals(Object o) {
        // The guard keeps the message from being built when verbose logging is off.
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::equals: invoked for object:" + o);
        }
        if (o instanceof DLNADeviceForL) {
            DLNADeviceForL that = (DLNADeviceForL) o;
            // True only when both ids are non-null and equal and the types match; && stops at the
            // first false, so a null id never reaches equals(). Example: id "x" as AVPLAYER and id
            // "x" as IMAGEVIEWER are two distinct devices.
            return that.dlnaId != null &&
                    this.dlnaId != null &&
                    this.dlnaId.equals(that.dlnaId) &&
                    this.deviceType.equals(that.deviceType);
        }
        return false;
    }

    public int hashCode() {
        // Computes (124 + idHash) * 31 + typeHash; with a null id that is 124 * 31 = 3844 plus the
        // type's hash. Equal devices share id and type, so they hash alike.
        int hashcode =
                (
                        124 +
                                ((this.dlnaId == null ? 0 : this.dlnaId.hashCode())
                                )
                ) * 31 + this.deviceType.hashCode();

        if (LOG_LEVEL.value() <= Log.DEBUG) {
            // toString also reads the model and alias names from the base class.
            Log.d(TAG, "::hashCode:: [" + hashcode + "] for dlnaDevcie:" + toString());
        }

        return hashcode;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DLNADevice [dlnaid=");
        builder.append(this.dlnaId);
        builder.append(", ipAddress=");
        builder.append(this.ipAddress);
        builder.append(", domain=");
        builder.append(this.domain);
        builder.append(", deviceType=");
        // A null type prints as empty text, as it is after the Context-only constructor.
        builder.append(this.deviceType != null ? this.deviceType.name() : "");
        builder.append(", deviceNIC=");
        builder.append(this.deviceNIC);
        builder.append(", deviceModelName=");
        builder.append(this.getDeviceModelName());
        builder.append(", deviceAlias=");
        builder.append(this.getAliasName());
        builder.append(", isASPDevice=");
        builder.append(this.aspDevice != null);
        builder.append("]");
        return builder.toString();
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#isCapable(com.bridatix.asp.datamodel.IDLNADevice.DeviceType)
     */
    public boolean isCapable(DeviceType type) {
        // == is exact for enum constants; isCapable(null) is true only while deviceType is still
        // null.
        return deviceType == type;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#getDeviceType()
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#setDeviceType(com.bridatix.asp.datamodel.IDLNADevice.DeviceType)
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#getIcon()
     */
    public Uri getIcon() {
        return icon;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#setIcon(android.net.Uri)
     */
    public void setIcon(Uri icon) {
        this.icon = icon;
    }

    @Override
    public void broadcastDeviceStateChange() {
        // nothing to do here...
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#getAspDevice()
     */
    public IDevice getAspDevice() {
        return aspDevice;
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.datamodel.IDLNADevice#setAspDevice(com.bridatix.asp.datamodel.IDevice)
     */
    public void setAspDevice(IDevice aspDevice) {
        this.aspDevice = aspDevice;
    }

    /**
     * Returns the local icon id of this device, or -1 if none was set.
     */
    public int getLocalIconId() {
        return localIconId;
    }

    public void setLocalIconId(int localIconId) {
        this.localIconId = localIconId;
    }
}
