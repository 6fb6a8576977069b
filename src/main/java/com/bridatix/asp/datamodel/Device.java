/*
 * Holds the in-memory state of one device the app knows about: the local handset, a web storage
 * account or a remote peer. Per-device preferences persist in a SharedPreferences file named from
 * the id given at construction. Most getters return plain fields, but for the local device
 * (transport LOCAL) several of them read live platform values, and the matching setters are
 * ignored or overridden. Setters for state that screens show compare old and new values, and only
 * on a change call broadcastDeviceStateChange, which posts local broadcasts through DataModel.
 * setDeviceNetworkMode also resets network details when a device goes OFF and starts
 * AutoUploadService when it reports any other mode.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PatternMatcher;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.autoupload.AutoUploadService;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.prefs.BooleanPersistedField;
import com.bridatix.asp.common.util.prefs.StringPersistedField;
import com.bridatix.asp.event.TypeManager;
import com.bridatix.asp.util.SPCUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;
import com.sec.pcw.hybrid.update.UpdateUtil;
import com.sec.pcw.service.account.AESCrypto;
import com.sec.pcw.service.utility.StorageStatus;
import com.sec.pcw.util.DeviceUtil;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This class represents a distinct ASP/DMS device.
 */
public class Device implements IDevice {
    private static final String TAG = "mfl_Device";

    /**
     * Info lines in this class are written only when LOG_LEVEL.value() is at most Log.INFO.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private static final SlinkDeviceTransportType[] TRANSPORT_PRIORITY = {
            SlinkDeviceTransportType.LOCAL,
            SlinkDeviceTransportType.WEB_STORAGE,
            SlinkDeviceTransportType.SLINK
    };
    private static final SlinkDevicePhysicalType[] PHYSICAL_TYPE_PRIORITY = {
            SlinkDevicePhysicalType.PC,
            SlinkDevicePhysicalType.SPC,
            SlinkDevicePhysicalType.DEVICE_PHONE,
            SlinkDevicePhysicalType.DEVICE_TAB,
            SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS,
            SlinkDevicePhysicalType.BLURAY,
            SlinkDevicePhysicalType.CAMERA,
            SlinkDevicePhysicalType.TV
    };
    /**
     * The order here gives getConnectivityRanking its ranks after the fixed 0 for LOCAL and 1 for
     * WEB_STORAGE: WIFI ranks 2, MOBILE_LTE 3, MOBILE_3G 4, MOBILE_2G 5 and OFF 6.
     */
    private static final SlinkNetworkMode[] NETWORK_MODE_RANK_TABLE = {SlinkNetworkMode.WIFI, SlinkNetworkMode.MOBILE_LTE, SlinkNetworkMode.MOBILE_3G, SlinkNetworkMode.MOBILE_2G, SlinkNetworkMode.OFF};

    /**
     * Id of a device that has no stored row yet; the no-argument constructor uses it.
     */
    public static final int INVALID_DEVICE_ID = 0;
    /**
     * clearCachedHomeSyncPassword restores homeSyncLoginAttemptsLeft to this value, and the field
     * also starts at 5.
     */
    public static final int MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS = 5;
    /**
     * Values for pluggedState; the field starts at -1, the unknown state.
     */
    public static final byte PLUGGED_STATE_NO = 0;
    public static final byte PLUGGED_STATE_UNKNOWN = -1;
    public static final byte PLUGGED_STATE_YES = 1;

    /**
     * Both sets hold every SyncedMediaType and cannot be changed. syncsMediaType uses the web
     * storage set for every WEB_STORAGE device, whatever setAllSyncsMediaType stored.
     */
    public static final Set<SyncedMediaType> DEFAULT_LOCAL_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet.allOf(SyncedMediaType.class));
    public static final Set<SyncedMediaType> DEFAULT_WEB_STORAGE_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet.allOf(SyncedMediaType.class));

    private int id;
    private String peerId;
    private String hostPeerId;
    private String imei;
    /**
     * Lazily filled cache of the encrypted form of imei. setImei clears it when the value changes,
     * and getEncryptedImei refills it.
     */
    private String encryptedImei;
    private String deviceSeq;
    private int devicePriority;
    private String deviceModelName;
    private String deviceModelId;
    /**
     * Starts OFF, so a new remote device counts as offline in isPresence until
     * setDeviceNetworkMode reports another mode.
     */
    private SlinkNetworkMode networkMode = SlinkNetworkMode.OFF;
    /**
     * This field and networkModeForAllContents start as null, not OFF. The isPresenceOf checks
     * compare them with OFF, so a mode that was never set counts as present.
     */
    private SlinkNetworkMode previousNetworkMode;
    private SlinkNetworkMode networkModeForAllContents;
    private SlinkDeviceTransportType deviceTransportType = SlinkDeviceTransportType.UNKNOWN;
    private SlinkDevicePhysicalType devicePhysicalType = SlinkDevicePhysicalType.UNKNOWN;
    private String webStorageType;
    private String webStorageAccountId;
    private boolean isWebStorageSignedIn = false;
    private String webStorageUserId;
    private String webStoragePw;
    private String webStorageEmail;
    private boolean fourGDevice;
    private String localIp;
    private boolean syncServer;
    private boolean webServerReachable;
    private boolean hlsServer;
    private boolean tsServer;
    private int natType;
    private long capacityInBytes;
    private long usedCapacityInBytes;
    private String udnWiFi;
    private String udnWiFiDirect;

    /**
     * The -1 start values of serverSortKey and batteryPercent stand for "nothing reported yet";
     * getBatteryPercent falls back to batteryPercent.
     */
    private int serverSortKey = -1;
    private int batteryPercent = -1;
    private byte pluggedState = -1;
    private boolean deleted;

    private String aliasName;
    /**
     * A new device starts with setup pending. setWebStorageSignedIn(true) clears it, and
     * setPendingSetup can set it either way.
     */
    private boolean pendingSetup = true;
    private boolean isHomeSyncVaultLogined = false;
    private int homeSyncLoginAttemptsLeft = 5;
    private boolean isRemoteWakeupAvailable = false;
    private boolean isRemoteWakeupSupport = false;
    private boolean hasExternalStorage;
    private boolean supportsPushNotifications;
    private boolean supportsThreeBoxTransfer;
    private boolean supportsThreeBoxCloudStorageTransfer;
    private boolean supportsAutoArchive;

    private long registrationDate;

    /**
     * Handed out by getDeleteLock so callers can coordinate around deletion; this class never
     * takes the lock itself.
     */
    private final ReadWriteLock deleteLock = new ReentrantReadWriteLock();

    private boolean isSyncing;
    private boolean syncComplete;

    /**
     * Plain HashMap with no locking. A media type that was never set gives null from getSyncKey.
     */
    private final HashMap<SyncedMediaType, String> syncKeys = new HashMap<SyncedMediaType, String>();
    /**
     * Media types a device that is not web storage syncs; empty until setAllSyncsMediaType fills
     * it.
     */
    private final Set<SyncedMediaType> syncedMediaTypes = EnumSet.noneOf(SyncedMediaType.class);
    private String uniqueId;
    private final BooleanPersistedField registerGuideHidden;
    private final BooleanPersistedField doNotShowCloudStorageNotification;
    private final StringPersistedField photoSortOrder;
    private final StringPersistedField musicSortOrder;
    private final StringPersistedField videoSortOrder;
    private final StringPersistedField fileSortOrder;
    private final StringPersistedField fileDirectory;
    private final StringPersistedField documentSortOrder;
    private final BooleanPersistedField useInternalStorage;
    private long smallestDriveCapacity = 0;

    /**
     * A device not stored yet (id INVALID_DEVICE_ID); DataModel.addDevice writes its row, and the
     * reloaded list then holds it under its new id.
     */
    public Device() {
        // Builds the preferences with id 0. The persisted fields of an unsaved device therefore
        // use the Device_0 preferences file, and setId does not rebind them later.
        this(DataModel.getInstance().getContext(), INVALID_DEVICE_ID);
    }

    public Device(final Context context, final int id) {
        this.id = id;
        // One private preferences file per device id, e.g. Device_7 for id 7. Each persisted field
        // reads and writes its own key there, with the default given beside it.
        SharedPreferences prefs = context.getSharedPreferences("Device_" + id, Context.MODE_PRIVATE);
        registerGuideHidden = new BooleanPersistedField(prefs, "registerGuideHidden", false);
        doNotShowCloudStorageNotification = new BooleanPersistedField(prefs, "doNotShowCloudStorageNotification", false);
        photoSortOrder = new StringPersistedField(prefs, "photoSortOrder", null);
        musicSortOrder = new StringPersistedField(prefs, "musicSortOrder", null);
        videoSortOrder = new StringPersistedField(prefs, "videoSortOrder", null);
        fileSortOrder = new StringPersistedField(prefs, "fileSortOrder", null);
        fileDirectory = new StringPersistedField(prefs, "fileDirectory", null);
        documentSortOrder = new StringPersistedField(prefs, "documentSortOrder", null);
        // The only persisted field that defaults to true, so a device uses internal storage until
        // told otherwise.
        useInternalStorage = new BooleanPersistedField(prefs, "useInternal", true);
    }

    @Override
    public String getUdnForWiFi() {
        return udnWiFi;
    }

    @Override
    public void setUdnForWiFi(String udn) {
        this.udnWiFi = udn;
    }

    @Override
    public String getUdnForWiFiDirect() {
        return udnWiFiDirect;
    }

    @Override
    public void setUdnForWiFiDirect(String udn) {
        this.udnWiFiDirect = udn;
    }

    @Override
    public int getId() {
        return id;
    }

    /** DataModel.addDevice gives an unsaved device the id of the row it wrote. */
    void setId(final int id) {
        this.id = id;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    @Override
    public void setPeerId(final String transportId) {
        this.peerId = transportId;
    }

    @Override
    public String getImei() {
        // For the local device the live id from DeviceUtil wins over the stored imei, so only
        // remote devices use the field.
        return (isLocalDevice()) ? DeviceUtil.getDeviceID() : imei;
    }

    @Override
    public void setImei(final String imei) {
        // ObjectUtils.notEqual treats two nulls as equal. Only a real change drops the cached
        // encrypted copy, so getEncryptedImei encrypts the new value on its next call.
        if (ObjectUtils.notEqual(imei, this.imei)) {
            this.encryptedImei = null;
            this.imei = imei;
        }
    }

    @Override
    public String getEncryptedImei() {
        // Encrypts the stored imei field, not the live local id that getImei returns, and caches
        // the result. If encryption fails the cache stays null, and the next call tries again.
        if ((encryptedImei == null) && (StringUtils.isNotEmpty(imei))) {
            this.encryptedImei = encryptText(imei);
        }
        return encryptedImei;
    }

    @Override
    public void setEncryptedImei(final String encryptedImei) {
        // Setting the encrypted form also replaces imei with its decrypted value. A failed or
        // empty decryption leaves imei null.
        if (!ObjectUtils.equals(encryptedImei, this.encryptedImei)) {
            this.encryptedImei = encryptedImei;
            this.imei = decryptText(this.encryptedImei);
        }
    }

    /**
     * Returns null for null or empty input without calling AESCrypto. It also returns null, after
     * logging the error, when decryption throws any exception.
     */
    private String decryptText(final String encryptedData) {
        String decryptedData = null;
        if (!StringUtils.isEmpty(encryptedData)) {
            try {
                decryptedData = AESCrypto.decryptAES(DataModel.getInstance().getContext(), encryptedData);
            } catch (Exception ioe) {
                Log.e(TAG, "Failed to decrypt text.", ioe);
            }
        }
        return decryptedData;
    }

    /**
     * Mirrors decryptText: empty input or any exception from AESCrypto yields null, so callers
     * treat null as "no value".
     */
    private String encryptText(final String text) {
        String encryptedData = null;
        if (!StringUtils.isEmpty(text)) {
            try {
                encryptedData = AESCrypto.encryptAES(DataModel.getInstance().getContext(), text);
            } catch (Exception e) {
                Log.e(TAG, "Failed to encrypt text.", e);
            }
        }
        return encryptedData;
    }

    @Override
    public String getDeviceSeq() {
        return deviceSeq;
    }

    @Override
    public void setDeviceSeq(String deviceSeq) {
        this.deviceSeq = deviceSeq;
    }

    @Override
    public String getDisplayName() {
        // Picks the first usable name in this order: a non-blank alias; for WEB_STORAGE, the
        // storage type, returned even if null; a non-blank model name; a non-blank model id; and
        // last the localized default string. An alias of only spaces counts as blank and falls
        // through.
        if (StringUtils.isNotBlank(getAliasName())) {
            return getAliasName();
        } else if (isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
            return getWebStorageType();
        } else if (StringUtils.isNotBlank(getDeviceModelName())) {
            return getDeviceModelName();
        } else if (StringUtils.isNotBlank(getDeviceModelId())) {
            return getDeviceModelId();
        } else {
            return DataModel.getInstance().getContext().getString(R.string.settings_my_device_name);
        }
    }

    @Override
    public String getTransferDisplayName() {
        // Gives the same result as getDisplayName in this class.
        return getDisplayName();
    }

    @Override
    public int getDevicePriority() {
        return devicePriority;
    }

    @Override
    public void setDevicePriority(final int devicePriority) {
        this.devicePriority = devicePriority;
    }

    @Override
    public void setDeviceModelName(final String name) {
        this.deviceModelName = name;
    }

    @Override
    public String getDeviceModelName() {
        return this.deviceModelName;
    }

    @Override
    public void setDeviceModelId(final String idName) {
        this.deviceModelId = idName;
    }

    @Override
    public String getDeviceModelId() {
        return this.deviceModelId;
    }

    @Override
    public boolean isLocalDevice() {
        // Local means transport LOCAL only. Many getters below switch to live platform values when
        // this is true.
        return (deviceTransportType == SlinkDeviceTransportType.LOCAL);
    }

    @Override
    public boolean isAllDevicesDevice() {
        // This class never stands for the aggregate all-devices entry.
        return false;
    }

    @Override
    public String getPhotoSortOrder() {
        return photoSortOrder.getValue();
    }

    @Override
    public void setPhotoSortOrder(String photoSortOrder) {
        this.photoSortOrder.setValue(photoSortOrder);
    }

    @Override
    public String getMusicSortOrder() {
        return musicSortOrder.getValue();
    }

    @Override
    public void setMusicSortOrder(String musicSortOrder) {
        this.musicSortOrder.setValue(musicSortOrder);
    }

    @Override
    public String getVideoSortOrder() {
        return videoSortOrder.getValue();
    }

    @Override
    public void setVideoSortOrder(String videoSortOrder) {
        this.videoSortOrder.setValue(videoSortOrder);
    }

    @Override
    public String getFileSortOrder() {
        return fileSortOrder.getValue();
    }

    @Override
    public void setFileSortOrder(String fileSortOrder) {
        this.fileSortOrder.setValue(fileSortOrder);
    }

    @Override
    public String getDocumentSortOrder() {
        return documentSortOrder.getValue();
    }

    @Override
    public void setDocumentSortOrder(String documentSortOrder) {
        this.documentSortOrder.setValue(documentSortOrder);
    }

    @Override
    public String getFileDirectory() {
        return fileDirectory.getValue();
    }

    @Override
    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory.setValue(fileDirectory);
    }

    @Override
    public void resetSortOrder() {
        // Resets the five sort orders to their null defaults. fileDirectory, useInternal and the
        // two boolean flags keep their values.
        this.photoSortOrder.resetToDefault();
        this.musicSortOrder.resetToDefault();
        this.videoSortOrder.resetToDefault();
        this.documentSortOrder.resetToDefault();
        this.fileSortOrder.resetToDefault();
    }

    @Override
    public SlinkDeviceTransportType getDeviceTransportType() {
        return deviceTransportType;
    }

    @Override
    public boolean isDeviceTransportType(final SlinkDeviceTransportType deviceType) {
        return deviceTransportType == deviceType;
    }

    @Override
    public void setDeviceTransportType(final SlinkDeviceTransportType deviceType) {
        // A null type is stored as UNKNOWN, so deviceTransportType is never null and the equality
        // checks elsewhere need no null guard.
        final SlinkDeviceTransportType newd = deviceType == null ? SlinkDeviceTransportType.UNKNOWN : deviceType;
        final boolean oldWasUnregistered;
        // Nothing happens when the type is unchanged. The device-list broadcast goes out only when
        // moving into or out of UNREGISTERED: UNREGISTERED to SLINK sends it, LOCAL to WEB_STORAGE
        // does not.
        if (!ObjectUtils.equals(deviceTransportType, newd)) {
            oldWasUnregistered = (deviceTransportType == SlinkDeviceTransportType.UNREGISTERED);
            deviceTransportType = newd;
            if (oldWasUnregistered || (newd == SlinkDeviceTransportType.UNREGISTERED)) {
                final IDataModel dataModel = DataModel.getInstance();
                dataModel.sendLocalBroadcast(new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));
            }
        }
    }

    @Override
    public boolean isPresence() {
        // Local and web storage devices always count as present; any other device is present when
        // its current mode is not OFF.
        return (isLocalDevice()) || (deviceTransportType == SlinkDeviceTransportType.WEB_STORAGE) || (networkMode != SlinkNetworkMode.OFF);
    }

    public boolean isPresenceOfPreviousNetworkMode() {
        // Same rule as isPresence, applied to the stored previous mode.
        return (isLocalDevice()) || (deviceTransportType == SlinkDeviceTransportType.WEB_STORAGE) || (previousNetworkMode != SlinkNetworkMode.OFF);
    }

    public boolean isPresenceOfNetworkModeForAllContents() {
        return (isLocalDevice()) || (deviceTransportType == SlinkDeviceTransportType.WEB_STORAGE) || (networkModeForAllContents != SlinkNetworkMode.OFF);
    }

    @Override
    public boolean isSupportedDeviceType() {
        return true;
    }

    @Override
    public SlinkNetworkMode getDeviceNetworkMode() {
        return networkMode;
    }

    @Override
    public boolean is4GDevice() {
        // The local device asks TypeManager, whose cached value setDeviceNetworkMode clears on OFF
        // or WIFI; remote devices return the stored flag.
        return (isLocalDevice()) ? TypeManager.is4GDevice() : fourGDevice;
    }

    @Override
    public void setFourGDevice(final boolean fourGDevice) {
        // Stores the reported flag only when the URL-escaped CSC equals the literal compared here.
        // For any other CSC the flag is forced to false, so is4GDevice is false for every remote
        // device.
        if ("ATT".equals(UpdateUtil.urlEscape(UpdateUtil.getCSC()))) { //Send only for ATT
            this.fourGDevice = fourGDevice;
        } else {
            this.fourGDevice = false;
        }
    }

    @Override
    public boolean isWindowsDevice() {
        return devicePhysicalType == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS;
    }

    @Override
    public void setDeviceNetworkMode(final SlinkNetworkMode mode) {
        // An identity check on the enum: repeating the current mode does nothing, so no broadcasts
        // go out and no service starts. The log runs before the assignment, so its toString still
        // shows the old mode.
        if (mode != networkMode) {
            Log.i(TAG, "::setDeviceNetworkMode: new: " + mode + " old:" + networkMode + " for device: " + this);
            networkMode = mode;
            // Switching to OFF or WIFI clears TypeManager's cached 4G state, which the local
            // device's is4GDevice reads.
            if ((mode == SlinkNetworkMode.OFF) || (mode == SlinkNetworkMode.WIFI)) {
                TypeManager.clearIs4GDevice();
            }

            // Going offline clears NAT type, local IP and reachability. setLocalIp and
            // setWebServerReachable each broadcast on their own if they change a value, before the
            // broadcast below.
            if (mode == SlinkNetworkMode.OFF) {
                setNatType(0);
                setLocalIp(null);
                setWebServerReachable(false);
            }

            // Sent on every mode change, whether the device goes online or offline.
            broadcastDeviceStateChange();

            if (mode != SlinkNetworkMode.OFF) {
                // The now-online intent carries the device URI and content type, so receivers
                // registered for this action with buildDeviceIntentFilterForAction for this device
                // match it.
                final Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_NOW_ONLINE");
                intent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
                intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
                sendLocalBroadcast(intent);

                // start the auto upload service now that the device is online
                final Context context = DataModel.getInstance().getContext();
                // Runs on every change to a mode other than OFF, including WIFI to MOBILE_LTE, not
                // only when coming from OFF.
                context.startService(new Intent(context, AutoUploadService.class));
            }
        }
    }

    public void setDevicePreviousNetworkMode(final SlinkNetworkMode mode) {
        // Stored with no broadcast; in this class only isPresenceOfPreviousNetworkMode reads it.
        previousNetworkMode = mode;
    }

    public void setDeviceNetworkModeForAllContents(final SlinkNetworkMode mode) {
        networkModeForAllContents = mode;
    }

    /**
     * Tries a TCP connect to port 16720 at localIp with a one-second timeout and returns true only
     * if the connect succeeds. An empty IP returns false before any socket is made. The call
     * blocks for up to that second, and the finally block closes the socket whatever the outcome.
     */
    private boolean isWebServerIsReachable() {
        boolean isReachable = false;
        if (StringUtils.isEmpty(getLocalIp())) {
            return isReachable;
        }
        Socket socket = null;
        try {
            socket = new Socket();
        } catch (Exception e) {
            return isReachable;
        }
        try {
            socket.connect(new InetSocketAddress(getLocalIp(), 16720), 1000);
            isReachable = true;
        } catch (Exception e) {
            isReachable = false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return isReachable;
    }

    @Override
    public String getLocalIp() {
        return localIp;
    }

    @Override
    public void setLocalIp(final String localIp) {
        // StringUtils.equals treats two nulls as equal, so clearing an IP that is already null
        // sends nothing.
        if (!StringUtils.equals(localIp, this.localIp)) {
            this.localIp = localIp;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public long getCapacityInBytes() {
        // Local capacity always comes from StorageStatus; the stored value serves remote devices
        // only.
        return (isLocalDevice()) ? StorageStatus.getTotalCapacityInBytes() : capacityInBytes;
    }

    @Override
    public void setCapacityInBytes(final long capacityInBytes) {
        // Ignored for the local device, whose getter never reads the field. On a remote device a
        // changed value is stored and broadcast.
        if (!isLocalDevice() && this.capacityInBytes != capacityInBytes) {
            this.capacityInBytes = capacityInBytes;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public long getUsedCapacityInBytes() {
        return (isLocalDevice()) ? StorageStatus.getUsedCapacityInBytes() : usedCapacityInBytes;
    }

    @Override
    public long getAvailableCapacityInBytes() {
        // Total minus used, each read from the source its getter uses. For example, 64,000,000,000
        // total and 40,000,000,000 used give 24,000,000,000. There is no clamp, so a used figure
        // above the total gives a negative result.
        return getCapacityInBytes() - getUsedCapacityInBytes();
    }

    @Override
    public void setUsedCapacityInBytes(final long usedCapacityInBytes) {
        if (!isLocalDevice() && this.usedCapacityInBytes != usedCapacityInBytes) {
            this.usedCapacityInBytes = usedCapacityInBytes;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public SlinkDevicePhysicalType getDevicePhysicalType() {
        return devicePhysicalType;
    }

    @Override
    public boolean isDevicePhysicalType(final SlinkDevicePhysicalType deviceType) {
        return devicePhysicalType == deviceType;
    }

    @Override
    public void setDevicePhysicalType(final SlinkDevicePhysicalType type) {
        // Null becomes UNKNOWN, so this field is never null, like the transport type.
        this.devicePhysicalType = (type == null) ? SlinkDevicePhysicalType.UNKNOWN : type;
    }

    @Override
    public String getWebStorageType() {
        return webStorageType;
    }

    @Override
    public void setWebStorageType(final String webStorageType) {
        this.webStorageType = webStorageType;
    }

    @Override
    public String getWebStorageAccountId() {
        return webStorageAccountId;
    }

    @Override
    public void setWebStorageAccountId(final String webStorageAccountId) {
        this.webStorageAccountId = webStorageAccountId;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public void setAliasName(final String aliasName) {
        // Broadcasts only on a change; null and an empty string count as different values here.
        if (!StringUtils.equals(this.aliasName, aliasName)) {
            this.aliasName = aliasName;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public String getWebStorageUserId() {
        return webStorageUserId;
    }

    @Override
    public void setWebStorageUserId(final String webStorageUserName) {
        this.webStorageUserId = webStorageUserName;
    }

    @Override
    public String getWebStoragePw() {
        return webStoragePw;
    }

    @Override
    public void setWebStoragePw(final String userPw) {
        this.webStoragePw = userPw;
    }

    @Override
    public String getWebStorageEmail() {
        return webStorageEmail;
    }

    @Override
    public void setWebStorageEmail(final String email) {
        this.webStorageEmail = email;
    }

    @Override
    public boolean isWebStorageSignedIn() {
        return isWebStorageSignedIn;
    }

    @Override
    public void setWebStorageSignedIn(final boolean isWebStorageSignedIn) {
        // Repeating the current state does nothing. Signing in clears pendingSetup before the flag
        // changes and the broadcast goes out, so listeners see setup as done. Signing out leaves
        // pendingSetup unchanged.
        if (this.isWebStorageSignedIn != isWebStorageSignedIn) {
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::setWebStorageSignedIn:Changing login state of: " + webStorageType + " to login=" + isWebStorageSignedIn);
            }
            if (isWebStorageSignedIn) {
                setPendingSetup(false);
            }
            this.isWebStorageSignedIn = isWebStorageSignedIn;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public boolean getHasExternalStorage() {
        // For the local device this reads the live availability of a second external volume; the
        // setter only affects remote devices.
        return isLocalDevice() ? StorageStatus.isSecondExternalAvailable() : this.hasExternalStorage;
    }

    @Override
    public void setHasExternalStorage(boolean hasExternalStorage) {
        this.hasExternalStorage = hasExternalStorage;
    }

    @Override
    public boolean getUseInternalStorage() {
        return this.useInternalStorage.getValue();
    }

    @Override
    public void setUseInternalStorage(boolean useInternal) {
        this.useInternalStorage.setValue(useInternal);
    }

    @Override
    public String toString() {
        // Used in log lines such as the one in setDeviceNetworkMode. Building it calls
        // getDisplayName, which for a device with no names reads a string resource through
        // DataModel.
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this)
                .append(getId())
                .append(getDisplayName())
                .append(getDeviceTransportType());
        // Web storage devices show their storage type and a +syncing marker while syncing. Other
        // devices show physical type, ONLINE or OFFLINE from isPresence, and the raw network mode.
        if (getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
            toStringBuilder.append(getWebStorageType());
            if (isSyncing()) {
                toStringBuilder.append("+syncing");
            }
        } else {
            toStringBuilder.append(getDevicePhysicalType());
            toStringBuilder.append(isPresence() ? "ONLINE" : "OFFLINE");
            toStringBuilder.append(networkMode);
        }
        return toStringBuilder.toString();
    }

    @Override
    public void broadcastDeviceStateChange() {
        // Two intents go out. This first one has no data or type, so receivers filtered by action
        // alone get it; Android matches a filter without data only against intents without data.
        // The second carries the device URI and type, and reaches filters built by
        // buildDeviceIntentFilterForAction.
        final Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
        intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
        sendLocalBroadcast(intent);

        final Intent intentWithData = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA");
        intentWithData.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
        intentWithData.putExtra("DEVICE_ID_EXTRA_KEY", getId());
        sendLocalBroadcast(intentWithData);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Skips sending when DataModel has no instance.
        final IDataModel dataModel = DataModel.getInstance();
        if (dataModel != null) {
            dataModel.sendLocalBroadcast(intent);
        }
    }

    @Override
    public void broadcastDeviceRefresh() {
        // Source code 0 falls into the default branch of the switch, so the refresh asks for media
        // type 0.
        broadcastDeviceRefresh(0);
    }

    @Override
    public IntentFilter buildDeviceIntentFilterForAction(final String action) {
        // The filter requires the scheme, host and port, literal path and MIME type of this
        // device's entry URI. Only intents made with setDataAndType for the same id pass it;
        // intents for other devices, or intents with no data, do not.
        final IntentFilter intentFilter = new IntentFilter(action);

        //match on the content URI for this Device
        final Uri deviceUri = ASPMediaStore.Device.getDeviceEntryUri(getId());
        intentFilter.addDataScheme(deviceUri.getScheme());
        intentFilter.addDataAuthority(deviceUri.getHost(), String.valueOf(deviceUri.getPort()));
        intentFilter.addDataPath(deviceUri.getPath(), PatternMatcher.PATTERN_LITERAL);
        try {
            intentFilter.addDataType(ASPMediaStore.Device.CONTENT_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The content type is a constant, so a malformed type surfaces as an unchecked
            // exception that callers need not declare.
            throw new RuntimeException("Trouble creating intentFilter", e);
        }

        return intentFilter;
    }

    @Override
    public void broadcastDeviceRefresh(int where) {
        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::broadcastDeviceRefresh: device: " + this + ", where: " + where);
        }

        // Without a registered ASPApplication the request is silently skipped.
        final ASPApplication context = ServiceLocator.get(ASPApplication.class);
        if (context != null) {
            int mediaType;
            final Bundle refreshDetails = new Bundle();
            // The device id goes into the bundle as a long, although the field is an int.
            refreshDetails.putLong("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID", id);

            // map the caller's source code to the media type to refresh
            switch (where) {
                // Codes 1, 2 and 3 pass through unchanged, 9 becomes 15, and any other code,
                // including 0, becomes 0. For example, broadcastDeviceRefresh(9) requests media
                // type 15.
                case 1:
                    mediaType = 1;
                    break;
                case 2:
                    mediaType = 2;
                    break;
                case 3:
                    mediaType = 3;
                    break;
                case 9:
                    mediaType = 15;
                    break;
                default:
                    mediaType = 0;
                    break;
            }
            refreshDetails.putInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_MEDIA_TYPE", mediaType);

            // The refresh request is a ContentResolver.call on the Slink call-method URI with the
            // bundle as extras, not a broadcast.
            context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.NAME", null, refreshDetails);
        }
    }

    @Override
    public String getSyncKey(final SyncedMediaType mediaType) {
        return syncKeys.get(mediaType);
    }

    @Override
    public void setSyncKey(final SyncedMediaType mediaType, final String syncKey) {
        // A later put for the same type replaces the earlier key. HashMap accepts a null syncKey,
        // which then reads back as null, just like an unset type.
        syncKeys.put(mediaType, syncKey);
    }

    @Override
    public boolean isSyncServer() {
        return syncServer;
    }

    @Override
    public void setSyncServer(final boolean syncServer) {
        this.syncServer = syncServer;
    }

    @Override
    public int getNatType() {
        return this.natType;
    }

    @Override
    public void setNatType(final int nat) {
        this.natType = nat;
    }

    @Override
    public boolean isHLSServer() {
        return hlsServer;
    }

    @Override
    public void setHLSServer(final boolean hlsServer) {
        this.hlsServer = hlsServer;
    }

    @Override
    public boolean isTSServer() {
        return tsServer;
    }

    @Override
    public void setTSServer(final boolean tsServer) {
        this.tsServer = tsServer;
    }

    @Override
    public int getServerSortKey() {
        return serverSortKey;
    }

    @Override
    public void setServerSortKey(final int serverSortKey) {
        this.serverSortKey = serverSortKey;
    }

    @Override
    public void deleteAllMetaData(final ContentResolver cr) {
        // The device's media rows are deleted first, then the orphan-clean URIs for albums,
        // artists, genres and keywords run after those rows are gone. Each delete passes no
        // selection, so the URI alone decides what is removed.
        cr.delete(ASPMediaStore.Images.Media.getContentUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Video.Media.getContentUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Audio.Media.getContentUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Documents.Media.getContentUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(id), null, null);
        cr.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(id), null, null);
    }

    @Override
    public boolean isPushNotificationCapable() {
        return supportsPushNotifications;
    }

    @Override
    public void setPushNotificationCapable(boolean capable) {
        this.supportsPushNotifications = capable;
    }

    @Override
    public boolean isSupportsThreeBoxTransfer() {
        // The local device always reports support for both kinds of three-box transfer, ignoring
        // the stored flags.
        return isLocalDevice() ? true : supportsThreeBoxTransfer;
    }

    @Override
    public void setSupportsThreeBoxTransfer(boolean supportsThreeBoxTransfer) {
        this.supportsThreeBoxTransfer = supportsThreeBoxTransfer;
    }

    @Override
    public boolean isSupportsThreeBoxCloudStorageTransfer() {
        return isLocalDevice() ? true : supportsThreeBoxCloudStorageTransfer;
    }

    @Override
    public void setSupportsThreeBoxCloudStorageTransfer(boolean supportsThreeBoxCloudStorageTransfer) {
        this.supportsThreeBoxCloudStorageTransfer = supportsThreeBoxCloudStorageTransfer;
    }

    @Override
    public boolean isSupportsAutoArchive() {
        // The opposite of the three-box getters: the local device never reports auto archive
        // support.
        return (isLocalDevice()) ? false : supportsAutoArchive;
    }

    @Override
    public void setSupportsAutoArchive(boolean supportsAutoArchive) {
        this.supportsAutoArchive = supportsAutoArchive;
    }

    @Override
    public boolean isWebServerReachable() {
        // A false stored flag is not final. The method also looks for a DLNA AV player that
        // SPCUtils links to this device, and returns true if it gets a UDN. That corrected result
        // is not stored, so the field stays false.
        boolean result = webServerReachable;
        if (!result) {
            List<IDLNADevice> lst = DataModel.getInstance().getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER);
            String udn = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(this, lst);
            result = (udn != null) ? true : false;
            if (result && (LOG_LEVEL.value() <= Log.INFO)) {
                Log.i(TAG, "the value of isWebServerReachable is corrected by using the UND of DLNA");
            }
        }

        return result;
    }

    @Override
    public void setWebServerReachable(boolean webServerReachable) {
        // Only a change broadcasts; setDeviceNetworkMode relies on this when it clears the flag as
        // the device goes offline.
        if (webServerReachable != this.webServerReachable) {
            this.webServerReachable = webServerReachable;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public void setPendingSetup(boolean pending) {
        this.pendingSetup = pending;
    }

    @Override
    public boolean getPendingSetup() {
        return this.pendingSetup;
    }

    @Override
    public void setdoNotShowCloudStorageNotification(boolean hide) {
        doNotShowCloudStorageNotification.setValue(hide);
    }

    @Override
    public boolean doNotShowCloudStorageNotification() {
        return doNotShowCloudStorageNotification.getValue();
    }

    @Override
    public boolean isSyncing() {
        return isSyncing;
    }

    @Override
    public boolean isSyncComplete() {
        return syncComplete;
    }

    @Override
    public void setSyncComplete(boolean syncComplete) {
        this.syncComplete = syncComplete;
    }

    @Override
    public void setIsSyncing(boolean syncing) {
        // Broadcasts only on a change; setSyncing below stores the same flag with no broadcast.
        if (syncing != this.isSyncing) {
            this.isSyncing = syncing;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public void setSyncing(boolean syncing) {
        this.isSyncing = syncing;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean isHomeSyncVaultLogined() {
        return isHomeSyncVaultLogined;
    }

    @Override
    public void setHomeSyncVaultLogined(boolean isHomeSyncVaultLogined) {
        this.isHomeSyncVaultLogined = isHomeSyncVaultLogined;
    }

    @Override
    public int getHomeSyncLoginAttemptsLeft() {
        return homeSyncLoginAttemptsLeft;
    }

    @Override
    public void setHomeSyncLoginAttemptsLeft(int attempsLeft) {
        this.homeSyncLoginAttemptsLeft = attempsLeft;
    }

    @Override
    public void clearCachedHomeSyncPassword() {
        // Restores the attempt count to MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS and marks the vault as
        // logged out.
        setHomeSyncLoginAttemptsLeft(MAX_HOMESYNC_VAULT_LOGIN_ATTEMPTS);
        setHomeSyncVaultLogined(false);
    }

    @Override
    public int getConnectivityRanking() {
        int index = 0;
        // LOCAL ranks 0 and WEB_STORAGE 1. Every other device ranks 2 plus the index of its mode
        // in NETWORK_MODE_RANK_TABLE, and a device that is not present is ranked as OFF. For
        // example, a remote device on MOBILE_3G gives 2 + 2 = 4, an offline one 2 + 4 = 6, and a
        // mode missing from the table, such as null, gives 2 + 5 = 7.
        if (getDeviceTransportType() == SlinkDeviceTransportType.LOCAL) {
            index = 0;
        } else if (getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
            index = 1;
        } else {
            final SlinkNetworkMode networkMode = (!isPresence()) ? SlinkNetworkMode.OFF : getDeviceNetworkMode();
            index = ArrayUtils.indexOf(NETWORK_MODE_RANK_TABLE, networkMode);
            index = (index >= 0) ? (2 + index) : (2 + NETWORK_MODE_RANK_TABLE.length);
        }
        return index;
    }

    @Override
    public boolean isRemoteWakeupAvailable() {
        return isRemoteWakeupAvailable;
    }

    @Override
    public void setRemoteWakeupAvailable(boolean isRemoteWakeupAvailable) {
        this.isRemoteWakeupAvailable = isRemoteWakeupAvailable;
    }

    @Override
    public boolean isRemoteWakeupSupport() {
        return isRemoteWakeupSupport;
    }

    @Override
    public void setRemoteWakeupSupport(boolean isRemoteWakeupSupport) {
        this.isRemoteWakeupSupport = isRemoteWakeupSupport;
    }

    @Override
    public boolean syncsMediaType(SyncedMediaType type) {
        // Web storage devices always use the fixed all-types set; other devices use the set stored
        // by setAllSyncsMediaType.
        final Set<SyncedMediaType> types = isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE) ? DEFAULT_WEB_STORAGE_SYNCED_MEDIA_TYPES : syncedMediaTypes;
        return types.contains(type);
    }

    @Override
    public void setAllSyncsMediaType(Set<SyncedMediaType> types) {
        // Replaces the contents rather than the set object, so views returned earlier by
        // getAllSyncsMediaType show the new types. A null argument throws from addAll after the
        // set has already been cleared.
        syncedMediaTypes.clear();
        syncedMediaTypes.addAll(types);
    }

    @Override
    public Set<SyncedMediaType> getAllSyncsMediaType() {
        // A read-only live view, not a copy: later calls to setAllSyncsMediaType show through it.
        return Collections.unmodifiableSet(syncedMediaTypes);
    }

    @Override
    public int getBatteryPercent() {
        // Remote devices return the stored percent. For the local device, registering a null
        // receiver returns the sticky battery intent, and the percent is 100 * level / scale in
        // integer math: level 45 and scale 50 give 90. A missing level or a scale of zero or less
        // falls back to the stored value.
        int result = batteryPercent;
        if (isLocalDevice()) {
            // registerReceiver may return null
            Intent batteryStatus = DataModel.getInstance().getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                result = (level >= 0 && scale > 0) ? (100 * level / scale) : batteryPercent;
            }
        }
        return result;
    }

    @Override
    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    @Override
    public byte getPluggedInState() {
        return pluggedState;
    }

    @Override
    public void setPluggedInState(byte pluggedState) {
        this.pluggedState = pluggedState;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(final boolean removed) {
        this.deleted = removed;
    }

    @Override
    public ReadWriteLock getDeleteLock() {
        return deleteLock;
    }

    @Override
    public void setSmallestDriveCapacity(long capacity) {
        smallestDriveCapacity = capacity;
    }

    @Override
    public long getSmallestDriveCapacity() {
        return smallestDriveCapacity;
    }

    @Override
    public boolean isRegisterGuideHidden() {
        return registerGuideHidden.getValue();
    }

    @Override
    public void setRegisterGuideHidden(final boolean hide) {
        this.registerGuideHidden.setValue(hide);
    }

    @Override
    public long getRegistrationDate() {
        // Milliseconds as passed to setRegistrationDate; 0 until set.
        return registrationDate;
    }

    @Override
    public void setRegistrationDate(long timeMillis) {
        this.registrationDate = timeMillis;
    }

    @Override
    public String getHostPeerId() {
        return hostPeerId;
    }

    @Override
    public void setHostPeerId(final String transportId) {
        this.hostPeerId = transportId;
    }
}
