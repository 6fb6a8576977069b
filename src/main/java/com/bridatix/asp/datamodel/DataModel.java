/*
 * Keeps the process-wide in-memory cache of registered devices loaded from the ASPMediaStore
 * device table, plus a separate set of DLNA devices found on the network. initInstance builds the
 * singleton and loads every row; after registerContentObserver, any change to the device table
 * posts a reload to DataModelHandler, which diffs the table against the cache on a background
 * executor and then posts list-changed or priority-changed local broadcasts back through the same
 * handler. The device set is guarded by devicesLock, and the DLNA set by synchronizing on itself.
 * Writes (addDevice, updateDevice, removeDevice) go to the content provider, and the cache picks
 * them up on the next reload.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.compatibility.asf.AsfConst;
import com.bridatix.asp.util.CachedExecutorService;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class DataModel implements IDataModel {

	private static final String TAG = "mfl_DataModel";

	public static final String BROADCAST_DEVICE_LIST_CHANGE = "com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE";
	public static final String BROADCAST_DEVICE_PRIORITY_CHANGED = "com.bridatix.asp.DataModel.BROADCAST_DEVICE_PRIORITY_CHANGED";
	
	/**
	 * Sentinel id distinct from -1, which getDeviceById reserves for the all-devices device.
	 */
	public static final long UNKNOWN_DEVICE_ID = -99l;

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    public static final String SAMSUNGTV_MODEL = "[TV]";

	/**
	 * Null until initInstance runs, so getInstance returns null before then.
	 */
	private static DataModel sInstance = null;

	public static final String BROADCAST_DEVICE_LIST_FULL = "com.bridatix.asp.DataModel.BROADCAST_DEVICE_LIST_FULL";

	private final Context context;
	/**
	 * Used for the in-app broadcasts about device and DLNA list changes; removeDevice also sends
	 * one system-wide broadcast through the Context.
	 */
	private final LocalBroadcastManager localBraodcastManager;
	/**
	 * Reentrant, so methods that hold it can still call getDevices or getDeviceById, which lock it
	 * again on the same thread.
	 */
	private final ReentrantLock devicesLock = new ReentrantLock();
	/**
	 * Created inside the constructor with the no-argument Handler constructor, so it is bound to
	 * the Looper of whichever thread calls initInstance; that thread must have a Looper.
	 */
	private final DataModelHandler mHandler;
	private final ContentObserver contentObserver;
	/**
	 * Backed by a ConcurrentHashMap, so code that iterates without devicesLock, such as
	 * clearCachedHomeSyncPasswords, does not get ConcurrentModificationException; the lock is what
	 * keeps the reload's read-diff-write sequence from interleaving with other writers.
	 */
	private final Set<IDevice> devices = Collections.newSetFromMap(new ConcurrentHashMap<IDevice, Boolean>());
    /**
     * A plain HashSet; every read and write is done inside synchronized (dlnaDevices).
     */
    private final Set<IDLNADevice> dlnaDevices = new HashSet<IDLNADevice>();
	/**
	 * Assigned by setDeviceFieldsFromCursor whenever a loaded row reports itself as the local
	 * device; getLocalDevice throws while it is still null.
	 */
	private IDevice localDevice;
	/**
	 * Null means "no explicit choice", and getCurrentDevice then falls back to the local device.
	 */
	private IDevice currentDevice;
	private IDevice allDevicesDevice;
    public Intent lastShareViaIntent = null;
	private ASPFileBrowser<ASPFile> sendToFileBrowser;
    private UIContext uiContext = null;

    @Override
    public Intent getLastShareViaIntent() {
        return lastShareViaIntent;
    }

    @Override
    public void setLastShareViaIntent(Intent lastShareViaIntent) {
        this.lastShareViaIntent = lastShareViaIntent;
    }

    private DataModel(Context context) {
		this.context = context.getApplicationContext();
		this.localBraodcastManager = LocalBroadcastManager.getInstance(context);
		mHandler = new DataModelHandler(this);
		// Runs on mHandler's thread; the hasMessages check folds a burst of table changes into one
		// pending reload, e.g. five rapid inserts queue a single MSG_RELOAD_REQUEST rather than
		// five.
		contentObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				if (!mHandler.hasMessages(DataModelHandler.MSG_RELOAD_REQUEST)) {
					mHandler.sendMessage(mHandler.obtainMessage(DataModelHandler.MSG_RELOAD_REQUEST));
				}
			}
		};
	}

	public static IDataModel getInstance() {
		return sInstance;
	}

	/**
	 * Not idempotent in effect: only the first call constructs and loads, and later calls with
	 * another Context are ignored.
	 */
	public static void initInstance(final Context context) {
		if (sInstance == null) {
			sInstance = new DataModel(context);
			sInstance.initializeFromDB();
		}
	}

	@Override
	public Context getContext() {
		return context;
	}


	@Override
	public Set<IDevice> getDevices() {
		// Returns a read-only view of the live concurrent set, not a copy, so the lock only covers
		// creating the wrapper; later iteration sees ongoing changes, unlike getDLNADevices, which
		// copies.
		devicesLock.lock();
		try {
			return Collections.unmodifiableSet(devices);
		} finally {
			devicesLock.unlock();
		}
	}

	@Override
	public List<IDevice> getDevicesByType(final SlinkDeviceTransportType type) {
		List<IDevice> goodDevices = new ArrayList<IDevice>();
		devicesLock.lock();
		try {
			for (IDevice d : devices) {
				if (d.getDeviceTransportType().equals(type)) {
					goodDevices.add(d);
				}
			}
		} finally {
			devicesLock.unlock();
		}
		return goodDevices;
	}

	@Override
	public List<IDevice> getOnlineDevices() {
		List<IDevice> goodDevices = new ArrayList<IDevice>();
		devicesLock.lock();
		try {
			for (IDevice d : devices) {
				if (d.isPresence()) {
					goodDevices.add(d);
				}
			}
		} finally {
			devicesLock.unlock();
		}
		return goodDevices;
	}

	@Override
	public List<IDevice> getDevicesByPhysicalType(final SlinkDevicePhysicalType type) {
		List<IDevice> goodDevices = new ArrayList<IDevice>();
		devicesLock.lock();
		try {
			for (IDevice d : devices) {
				if (d.getDevicePhysicalType().equals(type)) {
					goodDevices.add(d);
				}
			}
		} finally {
			devicesLock.unlock();
		}
		return goodDevices;
	}

	@Override
	public IDevice getLocalDevice() {
		// Throws when no loaded row is the local device, which also makes getCurrentDevice and
		// isLocalDevice throw in that state.
		if (localDevice == null) {
			throw new IllegalStateException("no local device");
		}
		return localDevice;
	}

	@Override
	public IDevice getAllDevicesDevice() {
		return allDevicesDevice;
	}

	@Override
	public IDevice getDeviceById(final long id) {
		// -1 identifies the all devices device
		if (id == -1L) {
			return allDevicesDevice;
		}
		// Linear scan over the cache; ids come from the table's _id column, so a device that was
		// removed or never reloaded returns null.
		devicesLock.lock();
		try {
			for (IDevice device : devices) {
				if (device.getId() == id) {
					return device;
				}
			}
		} finally {
			devicesLock.unlock();
		}
		return null;
	}

	@Override
	public boolean isDeviceActive(final long id) {
		final IDevice device = getDeviceById(id);
		return device != null && device.isPresence();
	}

	@Override
	public void sendLocalBroadcast(final Intent intent) {
		localBraodcastManager.sendBroadcast(intent);
	}

	@Override
	public IDevice getDeviceByLocalIp(final String localIp) {
		devicesLock.lock();
		try {
			for (IDevice d : devices) {
				if (StringUtils.equals(d.getLocalIp(), localIp)) {
					return d;
				}
			}
		} finally {
			devicesLock.unlock();
		}
		return null;
	}

	@Override
	public boolean isLocalDevice(int deviceId) {
		// Compares ids only, and inherits the IllegalStateException from getLocalDevice when no
		// local device is known.
		return getLocalDevice().getId() == deviceId;
	}

	/**
	 * Replaces the whole cache from the table under devicesLock, builds the all-devices device,
	 * and only after releasing the lock starts a thread that asks the provider to refresh each
	 * web-storage device found.
	 */
	private void initializeFromDB() {
		Cursor c = context.getContentResolver().query(ASPMediaStore.Device.CONTENT_URI, null, null, null, null);
		// Collects ids while the cursor is open so that the slow provider calls happen after the
		// lock is released and the cursor is closed.
		final ArrayList<Long> webStoragesToRefresh = new ArrayList<Long>(3);
		devicesLock.lock();
		try {
			devices.clear();
			try {
				while (c != null && c.moveToNext()) {
					int id = CursorUtils.getIntOrThrow(c, "_id");
					IDevice d = new Device(getContext(), id);
					setDeviceFieldsFromCursor(d, c);
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "::initializeFromDB:caching device: " + d);
					}
					devices.add(d);
					if (d.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
						webStoragesToRefresh.add(Long.valueOf(d.getId()));
					}
				}
				
				//create the all devices device
				allDevicesDevice = new AllDevicesDevice(context.getApplicationContext());
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} finally {
			devicesLock.unlock();
		}
		if (webStoragesToRefresh.size() > 0) {
			// ContentResolver.call blocks on the provider, so the refresh runs on its own thread
			// instead of the caller's.
			new Thread("DataModel::refreshWebStorages") {
				@Override
				public void run() {
					refreshWebStorages(webStoragesToRefresh);
				}
			}.start();
		}
	}

	/**
	 * Sends one RequestNetworkRefresh call per id, in list order; a failure in one call propagates
	 * out of the loop and skips the rest.
	 */
	private void refreshWebStorages(ArrayList<Long> webStoragesToRefresh) {
		for (Long deviceId : webStoragesToRefresh) {
			Bundle arg = new Bundle();
			arg.putLong("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID", deviceId);
			context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
					"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.NAME", null, arg);
		}
	}

	@Override
	public void registerContentObserver() {
		context.getContentResolver().registerContentObserver(ASPMediaStore.Device.CONTENT_URI, true, contentObserver);
	}

	@Override
	public void unregisterContentObserver() {
		context.getContentResolver().unregisterContentObserver(contentObserver);
	}
	
	/**
	 * Copies every column of the current cursor row onto d, overwriting earlier values; the same
	 * routine serves both the initial load and reloads, so an existing Device object keeps its
	 * identity while its fields change.
	 */
	private void setDeviceFieldsFromCursor(final IDevice d, final Cursor c) {
		d.setAliasName(CursorUtils.getString(c, "alias_name"));
		d.setPeerId(CursorUtils.getString(c, "peer_id"));
		d.setEncryptedImei(CursorUtils.getString(c, "eimei"));
		d.setDeviceTransportType(SlinkDeviceTransportType.getDeviceTransportType(c));
		d.setDevicePhysicalType(SlinkDevicePhysicalType.getDevicePhysicalType(c));
		d.setDeviceModelName(CursorUtils.getString(c, "model_name"));
		d.setDeviceModelId(CursorUtils.getString(c, "model_id"));
		d.setDevicePriority(CursorUtils.getInt(c, "device_priority"));
		d.setWebStorageType(CursorUtils.getString(c, "web_storage_type"));
		d.setWebStorageAccountId(CursorUtils.getString(c, "web_storage_account_id"));
		d.setWebStorageUserId(CursorUtils.getString(c, "web_storage_user_id"));
		d.setWebStoragePw(CursorUtils.getString(c, "web_storage_pw_id"));
		d.setWebStorageEmail(CursorUtils.getString(c, "web_storage_email_id"));
		d.setWebStorageSignedIn(CursorUtils.getBoolean(c, "web_storage_is_signed_in_id"));
		d.setCapacityInBytes(CursorUtils.getLong(c, "web_storage_total_capacity_id"));
		d.setUsedCapacityInBytes(CursorUtils.getLong(c, "web_storage_used_capacity_id"));
		d.setSyncKey(IDevice.SyncedMediaType.IMAGES, CursorUtils.getString(c, "sync_key_images"));
		d.setSyncKey(IDevice.SyncedMediaType.AUDIO, CursorUtils.getString(c, "sync_key_audio"));
		d.setSyncKey(IDevice.SyncedMediaType.VIDEOS, CursorUtils.getString(c, "sync_key_videos"));
		d.setSyncKey(IDevice.SyncedMediaType.DOCUMENTS, CursorUtils.getString(c, "sync_key_documents"));
		d.setSyncServer(CursorUtils.getBoolean(c, "is_sync_server"));
		d.setPushNotificationCapable(CursorUtils.getBoolean(c, "supports_push_notification"));
		d.setHLSServer(CursorUtils.getBoolean(c, "is_hls_server"));
        d.setTSServer(CursorUtils.getBoolean(c, "is_ts_server"));
		d.setServerSortKey(CursorUtils.getInt(c, "server_sort_key"));
		d.setUniqueId(CursorUtils.getString(c, "device_unique_id"));
		d.setUdnForWiFi(CursorUtils.getString(c, "udn_wifi"));
		d.setUdnForWiFiDirect(CursorUtils.getString(c, "udn_wifi_direct"));
		d.setRemoteWakeupAvailable(CursorUtils.getBoolean(c, "is_remote_wakeup"));
		d.setDeviceNetworkMode(SlinkNetworkMode.getNetworkMode(c));
		d.setIsSyncing(CursorUtils.getBoolean(c, "is_syncing"));
		d.setSupportsAutoArchive(CursorUtils.getBoolean(c, "supports_auto_archive"));
		d.setRegistrationDate(CursorUtils.getLong(c, "registration_date"));
		d.setSupportsThreeBoxTransfer(CursorUtils.getBoolean(c, "supports_threebox_transfer"));
		d.setRemoteWakeupSupport(CursorUtils.getBoolean(c, "is_remote_wakeup_support"));
		d.setSmallestDriveCapacity(CursorUtils.getLong(c, "smallest_drive_capacity"));
		d.setLocalIp(CursorUtils.getString(c, "local_ip_address"));
		d.setWebServerReachable(CursorUtils.getBoolean(c, "is_on_local_network"));
		setDeviceSyncedMediaTypesFromStorageString(d, CursorUtils.getString(c, "sync_server_supported_media_types"));
		d.setHostPeerId(CursorUtils.getString(c, "host_peer_id"));

		// A reload that loads the local row again replaces localDevice with that object, so
		// localDevice always tracks the most recently loaded local row.
		if (d.isLocalDevice()) {
			localDevice = d;
		}
	}

	/**
	 * Parses the JSON array written by getStorageStringFromSyncMediaTypes; a null or empty string
	 * gives an empty set, malformed JSON becomes a RuntimeException, and a name that is not an
	 * enum constant makes valueOf throw IllegalArgumentException.
	 */
	private void setDeviceSyncedMediaTypesFromStorageString(final IDevice d, final String mediaTypes) {
		final Set<IDevice.SyncedMediaType> types = EnumSet.noneOf(IDevice.SyncedMediaType.class);
		if (!TextUtils.isEmpty(mediaTypes)) {
			try {
				final JSONArray jsonArray = new JSONArray(mediaTypes);
				for (int i = 0; i < jsonArray.length(); i++) {
					final String nextMediaType = jsonArray.getString(i);
					types.add(IDevice.SyncedMediaType.valueOf(nextMediaType));
				}
			} catch (final JSONException e) {
				throw new RuntimeException("Exception parsing synced media types for device: " + d + "\n Original Exception:\n" + e);
			}
		}
		d.setAllSyncsMediaType(types);
	}

	/**
	 * Writes each enum constant's name into a JSON array in the set's iteration order, e.g. an
	 * EnumSet of IMAGES and AUDIO becomes ["IMAGES","AUDIO"]; an empty set gives [].
	 */
	public static String getStorageStringFromSyncMediaTypes(final Set<IDevice.SyncedMediaType> mediaTypes) {
		final JSONArray mediaTypArray = new JSONArray();
		for (final IDevice.SyncedMediaType type : mediaTypes) {
			mediaTypArray.put(type.name());
		}
		return mediaTypArray.toString();
	}

	@Override
	public void removeDevice(IDevice device) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::removeDevice: Remove Device [" + device + "]");
		}
		if (device.equals(localDevice)) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::removeDevice:Ignoring remove request for local device");
			}
			return;
		}
		
		if (device.isAllDevicesDevice()) {
			throw new IllegalArgumentException("Cannot remove the all devices device");
		}

		if (device.isDeleted()) {
			if (LOG_LEVEL.value() <= Log.WARN) {
				Log.w(TAG, "::removeDevice: Trying to delete a device that has already been deleted.");
			}
			return;
		}
		device.getDeleteLock().writeLock().lock();
		try {
			// Marked deleted before the row is deleted, so code that checks isDeleted under the
			// delete lock stops using it even if the provider delete fails.
			device.setDeleted(true);
			int count = context.getContentResolver().delete(
					ASPMediaStore.Device.getDeviceEntryUri(device.getId()), null, null);
			if (count <= 0 && LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::removeDevice:BAD!!! BAD!!! BAD!!! tried to delete device: " + device
						+ " from DB but it was not deleted.");
			}
			boolean removed;
			devicesLock.lock();
			try {
				removed = devices.remove(device);
			} finally {
				devicesLock.unlock();
			}
			// Broadcasts only when this call actually took the device out of the cache, so a
			// device that a concurrent reload had already dropped is not announced twice from
			// here.
			if (removed) {
				localBraodcastManager.sendBroadcast(new Intent(BROADCAST_DEVICE_LIST_CHANGE));
				Intent remove = new Intent("com.samsung.android.sdk.samsunglink.device.DeviceDeleted");
				remove.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(device.getId()), SlinkMediaStore.Device.CONTENT_TYPE);
				getContext().sendBroadcast(remove);
			}
		} finally {
			device.getDeleteLock().writeLock().unlock();
		}
	}

	@Override
	public void addDevice(final IDevice device) {
		final android.net.Uri uri = context.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, getContentValuesForDevice(device));
		if (uri != null && device instanceof Device) {
			((Device) device).setId((int) android.content.ContentUris.parseId(uri));
		}
	}

	@Override
	public void updateDevice(final IDevice device) {
		context.getContentResolver().update(ASPMediaStore.Device.getDeviceEntryUri(device.getId()), getContentValuesForDevice(device), null, null);
	}

	@Override
	public IDevice getCurrentDevice() {
		// Falls back to the local device and therefore throws IllegalStateException when neither
		// is set.
		return currentDevice != null ? currentDevice : getLocalDevice();
	}

	@Override
	public void setCurrentDevice(final IDevice device) {
		currentDevice = device;
	}

	/**
	 * Builds the row written by addDevice and updateDevice; the network mode object adds its own
	 * columns through toContentValues.
	 */
	private ContentValues getContentValuesForDevice(IDevice device) {
		ContentValues cv = new ContentValues();
		cv.put("alias_name", device.getAliasName());
		cv.put("peer_id", device.getPeerId());
		cv.put("eimei", device.getEncryptedImei());
		cv.put("transport_type", device.getDeviceTransportType().name());
		cv.put("physical_type", device.getDevicePhysicalType().name());
		cv.put("device_priority", device.getDevicePriority());
		cv.put("model_name", device.getDeviceModelName());
		cv.put("model_id", device.getDeviceModelId());
		cv.put("web_storage_type", device.getWebStorageType());
		cv.put("web_storage_account_id", device.getWebStorageAccountId());
		cv.put("web_storage_user_id", device.getWebStorageUserId());
		cv.put("web_storage_pw_id", device.getWebStoragePw());
		cv.put("web_storage_email_id", device.getWebStorageEmail());
		cv.put("web_storage_is_signed_in_id", device.isWebStorageSignedIn() ? 1 : 0);
		cv.put("web_storage_total_capacity_id", device.getCapacityInBytes());
		cv.put("web_storage_used_capacity_id", device.getUsedCapacityInBytes());
		cv.put("sync_key_images", device.getSyncKey(IDevice.SyncedMediaType.IMAGES));
		cv.put("sync_key_audio", device.getSyncKey(IDevice.SyncedMediaType.AUDIO));
		cv.put("sync_key_videos", device.getSyncKey(IDevice.SyncedMediaType.VIDEOS));
		cv.put("sync_key_documents", device.getSyncKey(IDevice.SyncedMediaType.DOCUMENTS));
		cv.put("is_sync_server", device.isSyncServer());
		cv.put("supports_push_notification", device.isPushNotificationCapable());
		cv.put("is_hls_server", device.isHLSServer());
        cv.put("is_ts_server", device.isTSServer());
		cv.put("server_sort_key", device.getServerSortKey());
		cv.put("device_unique_id", device.getUniqueId());
		cv.put("sync_server_supported_media_types", getStorageStringFromSyncMediaTypes(device.getAllSyncsMediaType()));
		cv.put("is_remote_wakeup", device.isRemoteWakeupAvailable() ? 1 : 0);
		device.getDeviceNetworkMode().toContentValues(cv);
		cv.put("is_on_local_network", device.isWebServerReachable() ? 1 : 0);
		cv.put("local_ip_address", device.getLocalIp());
		cv.put("is_remote_wakeup_support", device.isRemoteWakeupSupport() ? 1 : 0);
		return cv;
	}

	@Override
	public IDevice getDeviceByPeerId(final String peerId) {
		try {
			// Takes devicesLock around the search, and getDevices locks it again, which the
			// reentrant lock allows; CollectionUtils.find returns the first match in set iteration
			// order, or null.
			devicesLock.lock();
			return (IDevice) CollectionUtils.find(getDevices(), new Predicate() {
				@Override
				public boolean evaluate(Object device) {
					return StringUtils.equals(peerId, ((IDevice) device).getPeerId());
				}
			});
		} finally {
			devicesLock.unlock();
		}
	}

	@Override
	public IDevice getDeviceByImei(final String imei) {
		try {
			devicesLock.lock();
			return (IDevice) CollectionUtils.find(getDevices(), new Predicate() {
				@Override
				public boolean evaluate(Object device) {
					return StringUtils.equals(imei, ((IDevice) device).getImei());
				}
			});
		} finally {
			devicesLock.unlock();
		}
	}

	@Override
	public IDevice getFirstDeviceForStorageType(final String storageTypeLocal) {
		try {
			devicesLock.lock();
			// Matches the web storage type ignoring case, and returns whichever matching device
			// the set yields first, since the set has no fixed order.
			return (IDevice) CollectionUtils.find(getDevices(), new Predicate() {
				@Override
				public boolean evaluate(Object device) {
					return StringUtils.equalsIgnoreCase(storageTypeLocal, ((IDevice) device).getWebStorageType());
				}
			});
		} finally {
			devicesLock.unlock();
		}
	}

	@Override
	public SlinkDevicePhysicalType getPhysicalTypeForString(final String physicalTypeStr) {
		if (StringUtils.isEmpty(physicalTypeStr)) {
			return SlinkDevicePhysicalType.UNKNOWN;
		} else if ("PC".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.PC;
		} else if ("PHONE DEVICE".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.DEVICE_PHONE;
		} else if ("TAB DEVICE".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.DEVICE_TAB;
		} else if ("BD".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.BLURAY;
		} else if ("CAMERA".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.CAMERA;
		} else if ("SPC".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.SPC;
		} else if ("TV".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.TV;
		} else if ("PHONE DEVICE WINDOWS".equals(physicalTypeStr)) {
			return SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS;
		}
		return SlinkDevicePhysicalType.UNKNOWN;
	}

	@Override
	public String getDeviceTypeCode(SlinkDevicePhysicalType physicalType) {
		if (SlinkDevicePhysicalType.PC.equals(physicalType)) {
			return "PC";
		} else if (SlinkDevicePhysicalType.DEVICE_PHONE.equals(physicalType)) {
			return "PHONE DEVICE";
		} else if (SlinkDevicePhysicalType.DEVICE_TAB.equals(physicalType)) {
			return "TAB DEVICE";
		} else if (SlinkDevicePhysicalType.BLURAY.equals(physicalType)) {
			return "BD";
		} else if (SlinkDevicePhysicalType.CAMERA.equals(physicalType)) {
			return "CAMERA";
		} else if (SlinkDevicePhysicalType.SPC.equals(physicalType)) {
			return "SPC";
		} else if (SlinkDevicePhysicalType.TV.equals(physicalType)) {
			return "TV";
		} else if (SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS.equals(physicalType)) {
			return "PHONE DEVICE";
		}
		return "UNKNOWN";
	}

	@Override
	public String getDeviceTypeForDeviceInfo(SlinkDevicePhysicalType physicalType) {
		if (SlinkDevicePhysicalType.PC.equals(physicalType)) {
			return "pc";
		} else if (SlinkDevicePhysicalType.DEVICE_PHONE.equals(physicalType)) {
			return "phone";
		} else if (SlinkDevicePhysicalType.DEVICE_TAB.equals(physicalType)) {
			return "phone";
		} else if (SlinkDevicePhysicalType.BLURAY.equals(physicalType)) {
			return "db";
		} else if (SlinkDevicePhysicalType.CAMERA.equals(physicalType)) {
			return "phone";
		} else if (SlinkDevicePhysicalType.SPC.equals(physicalType)) {
			return "spc";
		} else if (SlinkDevicePhysicalType.TV.equals(physicalType)) {
			return "tv";
		}
		return "phone";
	}

	@Override
	public void clearCachedHomeSyncPasswords() {
		try {
			// Iterates the concurrent set without devicesLock; an exception from any device is
			// printed and ends the loop, so later devices keep their cached password.
			for (IDevice d : devices) {
				d.clearCachedHomeSyncPassword();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public ASPFileBrowser<ASPFile> getSendToFileBrowser() {
		return sendToFileBrowser;
	}

	@Override
	public void setSendToFileBrowser(ASPFileBrowser<ASPFile> fileBrowser) {
		this.sendToFileBrowser = fileBrowser;
	}

	/**
	 * Runs on the shared executor so the query stays off the handler thread, then diffs the table
	 * against the cache and posts broadcasts back to mHandler.
	 */
	private void refreshDeviceListFromDbAsync() {
		CachedExecutorService.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				boolean broadcast = false;
				boolean priorityChanged = false;
				// Snapshot taken before the query; every device still in it after the loop has no
				// row in the table and is removed.
				Set<IDevice> notFound = new HashSet<IDevice>(devices);
				Cursor c = context.getContentResolver().query(
						ASPMediaStore.Device.CONTENT_URI, null, null, null, null);
				devicesLock.lock();
				try {
					if (c != null) {
						int oldPriority = 0;
						while (c.moveToNext()) {
							boolean newDevice = false;
							int id = CursorUtils.getInt(c, "_id");
							// getDeviceById re-enters devicesLock, which this thread already
							// holds.
							IDevice d = getDeviceById(id);
							if (d == null) {
								newDevice = true;
								broadcast = true;
								// A new row counts as both a list change and a priority change, so
								// listeners of either broadcast hear about it.
								priorityChanged = true;
								d = new Device(getContext(), id);
							} else {
								oldPriority = d.getDevicePriority();
								notFound.remove(d);
							}

							setDeviceFieldsFromCursor(d, c);
							if (newDevice) {
								devices.add(d);
							} else if (oldPriority != d.getDevicePriority()) {
								priorityChanged = true;
							}
						}
						c.close();
					}
					if (notFound.size() > 0) {
						for (IDevice d : notFound) {
							devices.remove(d);
						}
						broadcast = true;
					}
				} finally {
					devicesLock.unlock();
				}
				if (broadcast) {
					// Posted through the handler rather than sent here, so the local broadcasts go
					// out from the handler's thread after the lock is released.
					mHandler.sendMessage(mHandler.obtainMessage(DataModelHandler.MSG_NOTIFY_LIST_CHANGED));
				}
				if (priorityChanged) {
					mHandler.sendMessage(mHandler.obtainMessage(DataModelHandler.MSG_NOTIFY_PRIORITY_CHANGED));
				}
			}
		});
	}

	/**
	 * Static with an explicit DataModel reference instead of an inner class; reload requests start
	 * the background diff, and the other two messages only send the matching local broadcast.
	 */
	private static class DataModelHandler extends Handler {
		public static final int MSG_RELOAD_REQUEST = 1;
		public static final int MSG_NOTIFY_LIST_CHANGED = 2;
		public static final int MSG_NOTIFY_PRIORITY_CHANGED = 3;

		private final DataModel mDataModel;

		public DataModelHandler(DataModel dataModel) {
			super();
			mDataModel = dataModel;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RELOAD_REQUEST:
					mDataModel.refreshDeviceListFromDbAsync();
					break;
				case MSG_NOTIFY_LIST_CHANGED:
					mDataModel.sendLocalBroadcast(new Intent(BROADCAST_DEVICE_LIST_CHANGE));
					break;
				case MSG_NOTIFY_PRIORITY_CHANGED:
					mDataModel.sendLocalBroadcast(new Intent(BROADCAST_DEVICE_PRIORITY_CHANGED));
					break;
                default:
                    super.handleMessage(msg);
                    break;
			}
		}
	}
	
	@Override
	public void addDLNADevice(IDLNADevice dDevice) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "addDLNADevice invoked with device: " + dDevice);
		}
		synchronized (dlnaDevices) {
			// HashSet.add returns false for a device equal to one already present, so
			// rediscovering a known device sends no broadcast.
			if (dlnaDevices.add(dDevice)) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "addDLNADevice added device: " + dDevice);
				}
				localBraodcastManager.sendBroadcast(new Intent("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE"));
			}
		}		
	}

	@Override
	public void clearDLNADeviceList() {
		synchronized (dlnaDevices) {
			// Broadcasts even when the set was already empty.
			dlnaDevices.clear();
			localBraodcastManager.sendBroadcast(new Intent("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE"));
		}		
	}
	
	@Override
	public IDLNADevice getDLNADeviceByDLNAId(String dlnaId) {
		synchronized (dlnaDevices) {
			for (IDLNADevice d : dlnaDevices) {
				// Case-insensitive id match; a null argument matches nothing, but a device whose
				// own id is null throws NullPointerException.
				if (d.getDlnaId().equalsIgnoreCase(dlnaId)) {
					return d;
				}
			}
		}
		return null;
	}
	
	@Override
	public IDLNADevice getDLNADeviceByLocalIpAndType(String localIp,
			IDLNADevice.DeviceType deviceType) {
		synchronized (dlnaDevices) {
			for (IDLNADevice d : dlnaDevices) {
				if (StringUtils.equals(d.getLocalIp(), localIp)
					&& d.getDeviceType().equals(deviceType)) {
					return d;
				}
			}
		}
		return null;
	}

	@Override
	public Set<IDLNADevice> getDLNADevices() {
		synchronized (dlnaDevices) {
			// Returns a read-only copy made under the lock, so callers can iterate it without
			// holding the monitor.
			return Collections.unmodifiableSet(new HashSet<IDLNADevice>(dlnaDevices));
		}
	}
	
	@Override
	public ArrayList<IDLNADevice> getDLNADevicesByAliasStartsWith(final String deviceAliasName) {
		ArrayList<IDLNADevice> devices = new ArrayList<IDLNADevice>();
		
		if (StringUtils.isNotEmpty(deviceAliasName)) {
			synchronized (dlnaDevices) {
				for (IDLNADevice d : dlnaDevices) {
					if (d.getAliasName() != null && StringUtils.containsIgnoreCase(d.getAliasName(), deviceAliasName)) {
						if (!devices.contains(d)) {
							devices.add(d);
						}
					}
				}
			}
		}
		
		return devices;
	}

	@Override
	public List<IDLNADevice> getDLNADevicesByType(IDLNADevice.DeviceType type) {
		ArrayList<IDLNADevice> devices = new ArrayList<IDLNADevice>();
		synchronized (dlnaDevices) {
			for (IDLNADevice d : dlnaDevices) {
				if (d.isCapable(type) && !devices.contains(d)) {
					devices.add(d);
				}
			}
		}

		// Devices capable of the type are then passed through removeDuplicatedDevice, so the
		// result's order follows HashMap iteration, not discovery order.
		return removeDuplicatedDevice(devices);
	}

	@Override
	public <T> IDLNADevice createDLNADeviceInstance(T device) {
		if (AsfConst.IS_L_OR_LATER) {
			if (device != null) {
				return new DLNADeviceForL((com.samsung.android.allshare.Device) device, context);
			} else {
				return new DLNADeviceForL(context);
			}

		} else {
			if (device != null) {
				return new DLNADeviceBeforeL((com.sec.android.allshare.Device) device, context);
			} else {
				return new DLNADeviceBeforeL(context);
			}
		}
	}
	
	@Override
	public UIContext getUIContext() {
		// Lazily caches the UIContext singleton; removeUIContext clears the cache so the next call
		// fetches it again.
		if (uiContext == null) {
			uiContext = UIContext.getInstance();
		}
		return uiContext;
	}
	
	@Override
	public void removeDLNADevice(IDLNADevice dDevice) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "removeDLNADevice invoked with device: " + dDevice);
		}
		synchronized (dlnaDevices) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "removeDLNADevice: in syncronized block.");
			}
			if (dlnaDevices.remove(dDevice)) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "removeDLNADevice removed device: " + dDevice);
				}
				localBraodcastManager.sendBroadcast(new Intent("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE"));
			}
		}		
	}

	@Override
	public List<IDLNADevice> removeDuplicatedDevice(final List<IDLNADevice> dlnaDevices) {
		
		final HashMap<String, IDLNADevice> wlanDevices = new HashMap<String, IDLNADevice>();
		final ArrayList<IDLNADevice> p2pDevices = new ArrayList<IDLNADevice>();
		
		// move p2p devices in the wlan list to separate list.
		for (IDLNADevice d: dlnaDevices) {
			// Any NIC name containing "p2p" counts as p2p; a device without a NIC name is not one.
			if (StringUtils.contains(d.getDeviceNIC(), "p2p")) {
				p2pDevices.add(d);
			} else {
				// A second wlan device with the same alias evicts the first from the alias key,
				// and the evicted one is kept under its DLNA id instead, so same-named wlan
				// devices are not lost here.
				IDLNADevice prev = wlanDevices.put(d.getAliasName(), d);
				if (prev != null) {
					wlanDevices.put(prev.getDlnaId(), prev);
				}
			}
		}
		
		// avoid duplication in p2p devices and re-add the p2p device which has same alias name
		for (IDLNADevice d: p2pDevices) {
			// Runs after all wlan devices are in, so a p2p device always wins the alias key; among
			// several p2p devices with one alias, only the last in list order remains.
			wlanDevices.put(d.getAliasName(), d);
		}

		return new ArrayList<IDLNADevice>(wlanDevices.values());
	}

    @Override
    public boolean hasSamsungSmartTV() {
        // Relies on the substring match, so any DLNA device whose alias contains "[TV]" in any
        // letter case counts.
        List<IDLNADevice> deviceList = getDLNADevicesByAliasStartsWith(SAMSUNGTV_MODEL);
        return deviceList != null && deviceList.size() > 0;
    }

	@Override
	public void removeUIContext() {
		// Resets whichever UIContext is in use: the cached one when present, otherwise the
		// singleton itself.
		if (uiContext != null) {
			uiContext.reset();
			uiContext = null;
		} else {
			UIContext.getInstance().reset();
		}
	}	
}
