/*
 * Holds the uploader's settings (status, wifi-only, video, log, pause, content type, archive
 * option and target device) as a ServiceLocator singleton backed by the multi-process
 * "UploaderSetting" preferences. The fields mirror the preferences and are refreshed by
 * loadSettings, and each setter writes through with commit. applySettings compares an
 * ArchiveSettingInfo snapshot, usually made by toSettingInfo and then edited, against the current
 * values. It stores each difference and sends UploaderService command 5 with a change reason.
 * Network checks use ConnectivityManager to decide whether uploading is allowed right now.
 */
package com.sec.pcw.uploader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.common.log.Logger2;
import com.sec.pcw.sva.setting.UploadSettingFile;

import java.io.File;

public class UploaderSetting {
	private static final String TAG = "mfl_" + UploaderSetting.class.getSimpleName();
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_TRANSPORT;

	/**
	 * App-private directory named cameracache, created if needed when this class is first loaded.
	 */
	public static final File cameraCacheDir = ServiceLocator.get(ASPApplication.class).getDir("cameracache", Context.MODE_PRIVATE);;

	ConnectivityManager connectivityManager;
	private SharedPreferences prefs;
	private final Context context;

	/**
	 * 0 is ON, 1 PAUSE and 2 OFF, as getStatusText spells out; 2 is the default when nothing is
	 * stored.
	 */
	private int uploadStatus;
	private boolean wifiOnly, videoAllow;
	private boolean logAllow;
	private boolean paused; // only valid when status is "ON"
	/**
	 * Defaults to 1 when unset; archiveOption below defaults to 0.
	 */
	private int contentType;

	private int archiveOption;

	/**
	 * The shared instance comes from ServiceLocator, so every component reads and writes the same
	 * fields.
	 */
	public static UploaderSetting getInstance() {
		return ServiceLocator.get(UploaderSetting.class);
	}

	public UploaderSetting(Context context) {
		super();

		this.context = context;
		prefs = context.getSharedPreferences("UploaderSetting", Context.MODE_MULTI_PROCESS);

		wifiOnly = prefs.getBoolean("wifionly", true);
		videoAllow = prefs.getBoolean("videoallow", false);
		logAllow = prefs.getBoolean("logallow", false);
		paused = prefs.getBoolean("pause", false);
        uploadStatus = prefs.getInt("upload", 2);

		connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

		contentType = prefs.getInt("contenttype", 1);

		archiveOption = prefs.getInt("auto_archive_timeset_option", 0);

		// Construction at once sends command 5 with reason 2, so the service re-applies the
		// current settings; since the reason is not 1, no cache rebuild happens.
		notifyUploadChanged(2);
	}

	/**
	 * Rereads every field except the target, which is always read straight from preferences;
	 * callers run this first because another process may have written the preferences.
	 */
	public final void loadSettings(Context context) {
		prefs = context.getSharedPreferences("UploaderSetting", Context.MODE_MULTI_PROCESS);

		wifiOnly = prefs.getBoolean("wifionly", true);
		videoAllow = prefs.getBoolean("videoallow", false);
		logAllow = prefs.getBoolean("logallow", false);
		paused = prefs.getBoolean("pause", false);
        uploadStatus = prefs.getInt("upload", 2);

		connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

		contentType = prefs.getInt("contenttype", 1);

		archiveOption = prefs.getInt("auto_archive_timeset_option", 0);
	}

	/**
	 * Resets upload, wifi-only, video and pause to their defaults (OFF, true, false, false) and
	 * deletes the setting file, keeping content type, archive option, log flag and target. It
	 * always returns true.
	 */
	public final boolean clearSettings() {
		UploadSettingFile.delete("UploadSetting.info");

		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("upload");
		editor.remove("wifionly");
		editor.remove("videoallow");
		editor.remove("pause");
		editor.commit();
		// The fields are reread after the commit so they pick up the defaults of the removed keys.
		uploadStatus = prefs.getInt("upload", 2);

		wifiOnly = prefs.getBoolean("wifionly", true);
		videoAllow = prefs.getBoolean("videoallow", false);
		logAllow = prefs.getBoolean("logallow", false);
		paused = prefs.getBoolean("pause", false);

		return true;
	}

	public final boolean turnUploadOff() {
		// The file is marked OFF when it can be opened; status is set to 2 either way, and the
		// result reports whether it changed.
		UploadSettingFile file = UploadSettingFile.open("UploadSetting.info");
		if (file == null) {
			Logger2.warn(TAG, "fail to read upload setting file!");

		} else {
			file.put("upload", "OFF");
			file.save();
		}

		return setUploadStatus(2);
	}

	public final boolean setUploadStatus(int status) {
		boolean isChanged = false;

		if (uploadStatus != status) {
			// clearPause must run while the old status is still in place, because it acts only
			// when status is 0: going from ON with pause set to OFF clears pause first and then
			// stores 2.
			clearPause();

			uploadStatus = status;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("upload", status);
			editor.commit();

			isChanged = true;
		}

		return isChanged;
	}

	/**
	 * The service handles this in onStartCommand case 5, where only reason 1 rebuilds the cache.
	 */
	private void notifyUploadChanged(int reason) {
        Intent service = new Intent(context, UploaderService.class);
        service.putExtra("command", 5);
        service.putExtra("change_reason", reason);
        context.startService(service);
	}

	public final boolean clearLogAllow() {
		if (logAllow) {
			logAllow = false;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("logallow", logAllow);
			editor.commit();

			return true;
		}

		return false;
	}

	/**
	 * Only an ON status can carry a pause; with any other status the stored flag is left alone and
	 * false is returned.
	 */
	public final boolean clearPause() {
		if (paused && (uploadStatus == 0)) {
			paused = false;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pause", paused);
			editor.commit();

			return true;
		}

		return false;
	}

    public final int getContentType() {
        return contentType;
    }

    /**
     * Same value as getNetworkState: 1 wifi, 2 mobile, 0 none, 3 error.
     */
    public final int getNetworkType() {
    	return getNetworkState();
    }

    public final int getUploadStatus() {
		return uploadStatus;
	}

	public final int getArchiveOption() {
		return archiveOption;
	}

    // for log
    public final String getStatusText() {
    	String text;
        switch (uploadStatus) {
        case 2:
        	text = "OFF";
            break;
        case 0:
        	text = "ON";
            break;
        case 1:
        	text = "PAUSE";
            break;
        default:
        	text = "";
            break;
        }

    	return text;
    }

	public final boolean isUploadOn() {
		return uploadStatus == 0;
	}

	/**
	 * Needs status 0 and an allowed network: wifi-only accepts state 1 only, otherwise 1 or 2 is
	 * accepted. For example wifi-only on mobile (2) gives false and without wifi-only it gives
	 * true; states 0 and 3 always give false.
	 */
	public final boolean canUploadNow() {
		boolean on = (uploadStatus == 0);
		int networkState = getNetworkState();
		boolean allowedNetwork = wifiOnly && (networkState == 1);
		allowedNetwork = allowedNetwork || (!wifiOnly && ((networkState == 2) || (networkState == 1)));
		return on && allowedNetwork;
	}

	public final boolean isWifiOnly() {
		return wifiOnly;
	}

	public final boolean isVideoAllowed() {
		return videoAllow;
	}

	public final boolean isLogAllowed() {
		return logAllow;
	}

	public final boolean isPaused() {
		return paused;
	}

	// 2: mobile connected, 1: wifi connected, 0: none, 3: error
	public final int getNetworkState() {
		try {
			NetworkInfo mobile;

			mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			NetworkInfo wifi;

			wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Wi-Fi first: with both up, the phone uses Wi-Fi.
			if ((wifi != null) && wifi.isConnected()) {
				return 1;
			} else if ((mobile != null) && mobile.isConnected()) {
				return 2;
			} else {
				return 0;
			}
		} catch (Exception e) {
			return 3;
		}
	}

	/**
	 * Each differing field is stored and counts as a change; every change except wifi-only also
	 * asks for reason 1. For example, flipping only wifi-only sends reason 0, while changing video
	 * and wifi-only together sends 1. The result tells whether anything changed, and the service
	 * is notified only in that case.
	 */
	public final boolean applySettings(ArchiveSettingInfo newSetting) {
		boolean isChanged = false;
		boolean isReqUncompletedSync = false;
		IDevice newTarget = newSetting.target;
		int newContentType = newSetting.contentType;
		boolean newAllowVideo = newSetting.videoAllow;
		boolean newWifiOnly = newSetting.wifiOnly;
		int newOption = newSetting.archiveOption;
		int newStatus = newSetting.uploadStatus;

		IDevice activeDevice = getActiveDevice();

		// A new target replaces a missing or different active device, a null target deactivates
		// the current one, and an equal id changes nothing.
		if (newTarget != null) {
			if (activeDevice == null) {
				setActive(newTarget, true);
				
				isChanged = true;
				isReqUncompletedSync = true;				
				
			} else if (activeDevice.getId() != newTarget.getId()) {//Active device is changed here.
				if (activeDevice != null) {
					setActive(activeDevice, false);
				}
				
				setActive(newTarget, true);
				
				isChanged = true;
				isReqUncompletedSync = true;				
			}
		} else {
			if (activeDevice != null) {
				setActive(activeDevice, false);
				
				isChanged = true;
				isReqUncompletedSync = true;
			}
		}
		
		if (contentType != newContentType) {
			contentType = newContentType;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("contenttype", contentType);
			editor.commit();
			
			isChanged = true;
			isReqUncompletedSync = true;			
		}
		
		if (videoAllow != newAllowVideo) {
			if (videoAllow != newAllowVideo) {
				videoAllow = newAllowVideo;

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("videoallow", videoAllow);
				editor.commit();
			}
			isChanged = true;
			isReqUncompletedSync = true;			
		}

		if (wifiOnly != newWifiOnly) {
			if (wifiOnly != newWifiOnly) {
				wifiOnly = newWifiOnly;

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("wifionly", wifiOnly);
				editor.commit();				
			}			
			
			isChanged = true;
		}
		
		if (archiveOption != newOption) {
			archiveOption = newOption;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("auto_archive_timeset_option", archiveOption);
			editor.commit();
										
			isChanged = true;
			isReqUncompletedSync = true;
		}

		if (uploadStatus != newStatus) {
			// setUploadStatus also clears a pending pause when leaving ON.
			setUploadStatus(newStatus);
			
			isChanged = true;
			isReqUncompletedSync = true;
		}

		if (isChanged) {
			int reason = 0;

			if (isReqUncompletedSync) {
				reason = 1;
			}

			notifyUploadChanged(reason);
		}

		return isChanged;
	}

	/**
	 * The device the uploads go to (kept as its id under "target"; 0 for none).
	 */
	public final IDevice getActiveDevice() {
		int id = prefs.getInt("target", 0);
		// An id of 0 or below means no target, so no DataModel lookup is made.
		return id > 0 ? DataModel.getInstance().getDeviceById(id) : null;
	}

	private void setActive(IDevice device, boolean active) {
		SharedPreferences.Editor editor = prefs.edit();
		// Deactivation stores 0, which getActiveDevice reads as no target.
		editor.putInt("target", active ? device.getId() : 0);
		editor.commit();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		IDevice activeDevice = getActiveDevice();

		buffer.append("{")
			.append("target : ").append(activeDevice != null ? activeDevice.getDisplayName():"NONE")
			.append(", upload : ").append(isUploadOn() ? "ON" : "OFF")
			.append(", videoallow : ").append(videoAllow ? "ON" : "OFF")
			.append(", wifionly : ").append(wifiOnly ? "ON" : "OFF")
			.append(", ArchiveOption : " + archiveOption)
			.append("}");

		return buffer.toString();
	}
	
	/**
	 * Snapshot of all settings for applySettings; as a Parcelable the target travels as its id and
	 * is looked up in DataModel again on the reading side.
	 */
	public static class ArchiveSettingInfo implements Parcelable {
		public IDevice target;
		public int contentType;
		public boolean videoAllow;
		public boolean wifiOnly;
		public int archiveOption;
		public int uploadStatus;

		public ArchiveSettingInfo(Parcel in) {
			try {
				this.contentType = in.readInt();
				this.videoAllow = in.readInt() != 0;
				this.wifiOnly = in.readInt() != 0;
				this.archiveOption = in.readInt();
				this.uploadStatus = in.readInt();

				int deviceId = in.readInt();
				// -1 is what writeToParcel writes when there is no target.
				if (deviceId == -1) {
					this.target = null;
				} else {
					this.target = DataModel.getInstance().getDeviceById(deviceId);
				}				
			} catch (Exception e) {
				if (logLevel.value() <= Log.ERROR) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Empty instance for toSettingInfo to fill.
		 */
		public ArchiveSettingInfo() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// the order the Parcel constructor reads
			dest.writeInt(contentType);
			dest.writeInt(videoAllow ? 1 : 0);
			dest.writeInt(wifiOnly ? 1 : 0);
			dest.writeInt(archiveOption);
			dest.writeInt(uploadStatus);
			// No target is written as -1, which the Parcel constructor reads back as null.
			dest.writeInt(target != null ? target.getId() : -1);
		}

		public static final Parcelable.Creator<ArchiveSettingInfo> CREATOR = new Parcelable.Creator<ArchiveSettingInfo>() {
			@Override
			public ArchiveSettingInfo createFromParcel(Parcel in) {
				return new ArchiveSettingInfo(in);
			}

			@Override
			public ArchiveSettingInfo[] newArray(int size) {
				return new ArchiveSettingInfo[size];
			}
		};				

		@Override
		public String toString() {
			return "Device : " + this.target + ", contentType : " + contentType + ", videoAllow : " + videoAllow + ", wifiOnly : " + wifiOnly + ", startDate : " + archiveOption + ", uploadSatus : " + uploadStatus;
		}
	}
	
	/**
	 * Copies the current fields and the active device into a new snapshot; UploaderService edits
	 * it with broadcast values before passing it to applySettings.
	 */
	public final ArchiveSettingInfo toSettingInfo() {
		ArchiveSettingInfo info = new ArchiveSettingInfo();
		info.target = getActiveDevice();
		info.contentType = contentType;
		info.videoAllow = videoAllow;
		info.wifiOnly = wifiOnly;
		info.archiveOption = archiveOption;
		info.uploadStatus = uploadStatus;
		return info;
	}
}
