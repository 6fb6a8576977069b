package com.bridatix.asp.datamodel;

import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This interface defines the data model of the ASPApplication, giving access to the known ASP and DLNA devices.
 */
public interface IDataModel extends CloudDataModel {
    /**
     * A long value, distinct from IDevice.INVALID_DEVICE_ID (0); compare against the matching
     * constant when checking ids.
     */
    public final long UNKNOWN_DEVICE_ID = -99;

    /**
     * Broadcast sent when any device is either removed or added to the data model
     */
    public static final String BROADCAST_DEVICE_LIST_CHANGE = "com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE";

    /**
     * Broadcast sent when the full list of ASP devices changed
     */
    public static final String BROADCAST_DEVICE_LIST_FULL = "com.bridatix.asp.DataModel.BROADCAST_DEVICE_LIST_FULL";

    /**
     * Broadcast sent when any DLNA device is either removed or added to the data model
     */
    public static final String BROADCAST_DLNA_DEVICE_LIST_CHANGE = "com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE";

    /**
     * Broadcast sent when the DLNA device list is refreshed
     */
    public static final String BROADCAST_DLNA_DEVICE_LIST_REFRESH = "com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_REFRESH";

    /**
     * Pair every registration with unregisterContentObserver so the observer does not outlive the
     * model's context.
     */
    void registerContentObserver();

    void unregisterContentObserver();

    /**
     * The context in which the data model is active in.
     *
     * @return the context for the data model
     */
    Context getContext();

    IDevice getLocalDevice();

    /**
     * Takes a long, while IDevice.getId returns int and isLocalDevice takes int; widening from int
     * is implicit, but narrowing back needs a cast.
     */
    IDevice getDeviceById(final long id);

    /** Whether the device with this id is known and present. */
    boolean isDeviceActive(final long id);

    IDevice getDeviceByPeerId(String peerId);

    IDevice getDeviceByImei(String senderAddress);

    List<IDevice> getDevicesByType(SlinkDeviceTransportType type);

    void removeDevice(IDevice device);

    /** Writes a new device row; the device list reloads with it. */
    void addDevice(IDevice device);

    /** Writes the device's values to its row. */
    void updateDevice(IDevice device);

    /** The device the user is looking at; the local device until one is set. */
    IDevice getCurrentDevice();

    void setCurrentDevice(IDevice device);

    Set<IDevice> getDevices();

    List<IDevice> getOnlineDevices();

    public boolean isLocalDevice(final int id);

    List<IDevice> getDevicesByPhysicalType(SlinkDevicePhysicalType physicalTypeForString);

    String getDeviceTypeForDeviceInfo(SlinkDevicePhysicalType physicalTypeForString);

    ASPFileBrowser<ASPFile> getSendToFileBrowser();

    void setSendToFileBrowser(ASPFileBrowser<ASPFile> fileBrowser);

    String getDeviceTypeCode(SlinkDevicePhysicalType physicalType);

    SlinkDevicePhysicalType getPhysicalTypeForString(String deviceTypeCode);

    Intent getLastShareViaIntent();

    void setLastShareViaIntent(Intent lastShareViaIntent);

    void clearCachedHomeSyncPasswords();

    IDevice getFirstDeviceForStorageType(String webStorageType);

    IDevice getDeviceByLocalIp(String deviceLocalIp);

    /**
     * A Set, so entries are deduplicated by equals; for DLNADeviceForL that means dlnaId plus
     * device type.
     */
    Set<IDLNADevice> getDLNADevices();

    IDLNADevice getDLNADeviceByDLNAId(String procDlnaId);

    /**
     * The lookup needs both the local IP and the type, because one address can host several DLNA
     * entries of different types.
     */
    IDLNADevice getDLNADeviceByLocalIpAndType(String localIp, IDLNADevice.DeviceType type);

    ArrayList<IDLNADevice> getDLNADevicesByAliasStartsWith(String currentDLNAFriendlyName);

    List<IDLNADevice> removeDuplicatedDevice(List<IDLNADevice> foundDlnaDevices);

    /**
     * Adding relies on the device's equals and hashCode, so set its dlnaId and type first.
     */
    void addDLNADevice(IDLNADevice dlnaDevice);

    void removeDLNADevice(IDLNADevice valueAt);

    void clearDLNADeviceList();

    <T> IDLNADevice createDLNADeviceInstance(T device);

    List<IDLNADevice> getDLNADevicesByType(IDLNADevice.DeviceType type);

    boolean hasSamsungSmartTV();

    // Device to represent the "All devices" aggregation device
    IDevice getAllDevicesDevice();

    void sendLocalBroadcast(Intent intent);

    UIContext getUIContext();

    void removeUIContext();
}
