/*
 * Declares the contract every device in the data model shares on top of CloudDevice, as getter and
 * setter pairs for identity, naming, storage, sync state and synced media kinds, network
 * properties, per-media sort orders and web storage account details. It also fixes shared
 * constants: a three-valued plugged-in byte, default synced media sets, the SyncedMediaType enum,
 * the limit 5 and the id 0. Implementations such as DLNADeviceForL reach it through IDLNADevice,
 * which extends this interface.
 */
package com.bridatix.asp.datamodel;

import com.bridatix.asp.common.datamodel.CloudDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * IDevice represents the common elements between any device-type in the data model.
 */
public interface IDevice extends CloudDevice {
    /* Plugged in constants */
    static final byte PLUGGED_STATE_NO = 0;
    static final byte PLUGGED_STATE_YES = 1;
    /**
     * -1 fits a signed byte, so the plugged-in getter and setter can hold any of the three
     * constants directly.
     */
    static final byte PLUGGED_STATE_UNKNOWN = -1;

    byte getPluggedInState();

    void setPluggedInState(byte isPluggedInState);

    boolean isDeleted();

    void setDeleted(boolean isDeleted);

    void clearCachedHomeSyncPassword();

    String getAliasName();

    int getBatteryPercent();

    Set<SyncedMediaType> getAllSyncsMediaType();

    boolean doNotShowCloudStorageNotification();

    long getAvailableCapacityInBytes();

    long getSmallestDriveCapacity();

    /**
     * DLNADeviceForL's constructor fills this from the library device's name, and its toString
     * reads it back through getAliasName.
     */
    void setAliasName(String displayName);

    void setAllSyncsMediaType(Set<SyncedMediaType> syncedMediaTypes);

    boolean syncsMediaType(SyncedMediaType syncedMediaType);

    void setBatteryPercent(int i);

    void setdoNotShowCloudStorageNotification(boolean doNotShowCloudStorageNotification);

    void setSyncKey(SyncedMediaType syncedMediaType, String syncKey);

    void setSmallestDriveCapacity(long capacity);

    void setWebStorageEmail(String email);

    void setImei(String deviceImei);

    void setPendingSetup(boolean pendingSetup);

    boolean isHomeSyncVaultLogined();

    void setHomeSyncVaultLogined(boolean logined);

    int getConnectivityRanking();

    void setUniqueId(String uniqueId);

    String getUniqueId();

    String getImei();

    int getServerSortKey();

    void setServerSortKey(int serverSortKey);

    @Override
    int getId();

    boolean getHasExternalStorage();

    String getFileDirectory();

    void setUseInternalStorage(boolean useInternalStorage);

    void setHasExternalStorage(boolean hasExternalStorage);

    boolean getUseInternalStorage();

    void setFileDirectory(String fileDirectory);

    SlinkDeviceTransportType getDeviceTransportType();

    SlinkDevicePhysicalType getDevicePhysicalType();

    boolean is4GDevice();

    void setFourGDevice(boolean fourGDevice);

    void setDevicePhysicalType(SlinkDevicePhysicalType devicePhysicalType);

    void setDeviceTransportType(SlinkDeviceTransportType transportType);

    boolean isLocalDevice();

    String getLocalIp();

    void setLocalIp(String localIp);

    boolean isAllDevicesDevice();

    boolean isDevicePhysicalType(SlinkDevicePhysicalType devicePhysicalType);

    boolean isDeviceTransportType(SlinkDeviceTransportType deviceTransportType);

    boolean isRemoteWakeupSupport();

    void setRemoteWakeupSupport(boolean wakeupSupport);

    boolean isRemoteWakeupAvailable();

    void setRemoteWakeupAvailable(boolean wakeupAvailable);

    boolean isTSServer();

    void setTSServer(boolean isTSServer);

    boolean isWebServerReachable();

    void setWebServerReachable(boolean isWebServerReachable);

    boolean isHLSServer();

    void setHLSServer(boolean isHLSServer);

    boolean isPresence();

    boolean isSyncServer();

    void setSyncServer(boolean isSyncServer);

    void setNatType(int natType);

    int getNatType();

    boolean isSyncing();

    void setIsSyncing(boolean isSyncing);

    /** The device's own sync marks itself running or done; unlike setIsSyncing, no state change is broadcast. */
    void setSyncing(boolean isSyncing);

    /** Whether the device's last sync has finished. */
    boolean isSyncComplete();

    void setSyncComplete(boolean syncComplete);

    /** For a web storage: whether the user is signed in to it. */
    boolean isWebStorageSignedIn();

    /**
     * An unmodifiable view of EnumSet.allOf, so it holds every SyncedMediaType constant; add or
     * remove on it throws UnsupportedOperationException.
     */
    public Set<SyncedMediaType> DEFAULT_LOCAL_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet.allOf(SyncedMediaType.class));
    /**
     * Holds the same four values as the local default but is a separate set object, so equals
     * between the two is true while == is false.
     */
    public Set<SyncedMediaType> DEFAULT_WEB_STORAGE_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet.allOf(SyncedMediaType.class));

    /**
     * EnumSet iterates these in declaration order, so the default sets yield IMAGES first and
     * DOCUMENTS last.
     */
    public static enum SyncedMediaType {
        IMAGES,
        AUDIO,
        VIDEOS,
        DOCUMENTS;
    }

    public boolean getPendingSetup();

    public String getEncryptedImei();

    public void setEncryptedImei(String encryptedImei);

    public int getHomeSyncLoginAttemptsLeft();

    public void setHomeSyncLoginAttemptsLeft(int attemptsLeft);

    /**
     * Like every interface field it is implicitly public static final, so all implementations
     * share this 5.
     */
    public static final int MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS = 5;

    /**
     * An int 0, unlike IDataModel.UNKNOWN_DEVICE_ID, which is the long -99; the two are distinct
     * values of different types.
     */
    public static final int INVALID_DEVICE_ID = 0;

    /**
     * From here on, public abstract repeats what interface methods already are implicitly; these
     * declarations behave exactly like the bare ones above.
     */
    public abstract void resetSortOrder();

    /**
     * DLNADeviceForL implements this as an empty method, so DLNA devices send nothing through it.
     */
    public abstract void broadcastDeviceStateChange();

    public abstract String getPeerId();

    public abstract void setPeerId(String peerId);

    public abstract String getDisplayName();

    public abstract boolean isWindowsDevice();

    public abstract String getDeviceModelId();

    public abstract String getDeviceModelName();

    /**
     * DLNADeviceForL sets this from the library device's model name at construction and prints it
     * in toString.
     */
    public abstract void setDeviceModelName(String deviceModelName);

    public abstract void setDeviceModelId(String deviceModelId);

    public abstract String getTransferDisplayName();

    public abstract String getFileSortOrder();

    public abstract String getPhotoSortOrder();

    public abstract void setFileSortOrder(String photoSortOrder);

    public abstract void setPhotoSortOrder(String sortOrder);

    public abstract boolean isSupportedDeviceType();

    public abstract String getDocumentSortOrder();

    public abstract void setDocumentSortOrder(String documentSortOrder);

    public abstract String getVideoSortOrder();

    public abstract void setVideoSortOrder(String videoSortOrder);

    public abstract String getMusicSortOrder();

    public abstract void setMusicSortOrder(String musicSortOrder);

    public abstract void setPushNotificationCapable(boolean pushNotificationCapable);

    public abstract void setHostPeerId(String hostPeerId);

    public abstract String getHostPeerId();

    public abstract String getDeviceSeq();

    public abstract void setDeviceSeq(String deviceSeq);

    public abstract String getWebStorageAccountId();

    public abstract void setWebStorageAccountId(String webStorageAccountId);

    public abstract String getWebStorageEmail();

    public abstract void setWebStoragePw(String webStoragePw);

    public abstract String getWebStorageType();

    public abstract boolean isRegisterGuideHidden();

    public abstract void setRegisterGuideHidden(boolean registerGuideHidden);

    public abstract void setWebStorageType(String webStorageType);

    public abstract int getDevicePriority();

    public abstract void setDevicePriority(int devicePriority);

    public abstract void setDeviceNetworkMode(SlinkNetworkMode deviceNetworkMode);

    public abstract SlinkNetworkMode getDeviceNetworkMode();

    public abstract long getRegistrationDate();

    public abstract void setRegistrationDate(long registrationDate);

    /**
     * A java.util.concurrent ReadWriteLock: any number of threads may hold its read lock together,
     * its write lock excludes all others, and each lock() needs a matching unlock(), normally in a
     * finally block.
     */
    public abstract ReadWriteLock getDeleteLock();

    public abstract boolean isSupportsThreeBoxTransfer();

    public abstract void setSupportsThreeBoxTransfer(boolean supportsThreeBoxTransfer);

    public abstract boolean isSupportsThreeBoxCloudStorageTransfer();

    public abstract void setSupportsThreeBoxCloudStorageTransfer(boolean supportsThreeBoxCloudStorageTransfer);

    public abstract void setUdnForWiFi(String udnForWiFi);

    public abstract String getUdnForWiFi();

    public abstract void setUdnForWiFiDirect(String udnForWiFiDirect);

    public abstract String getUdnForWiFiDirect();

    public abstract boolean isSupportsAutoArchive();

    public abstract void setSupportsAutoArchive(boolean supportsAutoArchive);

    public abstract String getSyncKey(SyncedMediaType syncedMediaType);

    public abstract boolean isPushNotificationCapable();

    public abstract void broadcastDeviceRefresh();

    public abstract void broadcastDeviceRefresh(int refreshGroupInfo);
}
