/*
 * Runs the automatic uploader as a sticky started service that owns an UploadWorker, a
 * CacheManager and a MediaStoreUpdater, all reporting back through one UploadListener. Callers
 * send an integer "command" extra, and onStartCommand maps it to start, stop, resume, pause,
 * connection data, settings change (5) or account removal (6). A settings change rereads the
 * UploaderSetting singleton and may tear down and rebuild the cache and the media store updater.
 * onDestroy registers a repeating alarm that keeps asking UploaderReceiver to restart the service
 * while upload is ON, and onCreate cancels that alarm again.
 */
package com.sec.pcw.uploader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.sec.pcw.R;
import com.sec.pcw.common.log.Logger2;
import com.sec.pcw.uploader.connection.ConnectionData;

import java.io.File;

public class UploaderService extends Service {
	private static final String TAG = "mfl_" + UploaderService.class.getSimpleName();

	UploadWorker uploadWorker;
	CacheManager cacheManager;
	private MediaStoreUpdater mediaStoreUpdater;

	@Override
	public void onCreate() {
		// Cancels the restart alarm left by onDestroy; this PendingIntent matches that one because
		// component, action and request code 0 are the same.
		Logger2.info(TAG, "[unregistRestartAlarm]");

		Intent alarmIntent = new Intent(this, UploaderReceiver.class);
		alarmIntent.setAction("com.sec.pcw.uploader.RESTART_UPLOADER");

		PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendIntent);

		// One listener is shared by all three helpers, so cache copies, media store updates and
		// stop events all come back to this service.
		UploadListener listener = new UploadListener();
		mediaStoreUpdater = new MediaStoreUpdater(this);
		cacheManager = new CacheManager();
		uploadWorker = new UploadWorker(this, listener);

		mediaStoreUpdater.setCallbacks(listener);
		cacheManager.setCallbacks(listener);

		cacheManager.init(this);

		uploadWorker.start();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A sticky service restarted by the system receives a null intent; it just keeps running
		// with the helpers built in onCreate.
		if (intent == null) {
			return Service.START_STICKY;
		}

		int cmd = intent.getIntExtra("command", 0);
		Logger2.verbose(TAG, "onStartCommand command:" + cmd);

		if (intent == null) {
			return Service.START_STICKY;
		}

		switch (intent.getIntExtra("command", 0)) {
		case 1:
			cacheManager.init(this);
			uploadWorker.start();
			break;

		case 2:
			uploadWorker.stop();
			break;

		case 3:
			uploadWorker.resume();
			break;

		case 4:
			uploadWorker.pause();
			break;

		case 7:
			String connStr = intent.getStringExtra("connectionData");
			if (connStr != null) {
				ConnectionData.handle(connStr);
			}
			break;

		// Reason 1, which applySettings sends for any change other than a wifi-only one, also
		// rebuilds the cache and the media store updater below.
		case 5:
			final int changeReason = intent.getIntExtra("change_reason", 0);

			final UploaderSetting setting = UploaderSetting.getInstance();
			// The stored-setting broadcast (UploaderSettingReceiver) carries "ON"/"OFF" values. A
			// change is applied, and applySettings sends this command again with its reason.
			Intent stored = intent.getParcelableExtra("intent");
			if (stored != null) {
				// Starts from the current settings so extras missing from the broadcast keep their
				// values; "ON" maps to status 0 and any other upload value to 2 (OFF).
				UploaderSetting.ArchiveSettingInfo info = setting.toSettingInfo();
				if (stored.hasExtra("upload")) {
					info.uploadStatus = "ON".equals(stored.getStringExtra("upload")) ? 0 : 2;
				}
				if (stored.hasExtra("wifionly")) {
					info.wifiOnly = "ON".equals(stored.getStringExtra("wifionly"));
				}
				if (stored.hasExtra("videoallow")) {
					info.videoAllow = "ON".equals(stored.getStringExtra("videoallow"));
				}
				// When something changed, applySettings has already sent command 5 again with its
				// reason and without the stored intent, so this pass stops and that one does the
				// work.
				if (setting.applySettings(info)) {
					break;
				}
			}
			if (setting.getUploadStatus() == 0) {
				if (1 == changeReason) {
					Logger2.info(TAG, "archive option changed to " + setting.getArchiveOption());
					// The callbacks move from the released updater to a fresh one, so the same
					// listener keeps receiving media store requests.
					UploadCallbacks cb = mediaStoreUpdater.getCallbacks();
					mediaStoreUpdater.setCallbacks(null);

					mediaStoreUpdater.release();
					uploadWorker.cancelCurrent();
					cacheManager.clearCache();
					uploadWorker.reschedule();
					cacheManager.restoreCache();

					mediaStoreUpdater = new MediaStoreUpdater(this);
					mediaStoreUpdater.setCallbacks(cb);
				}

				// The Handler is created on the service's main thread; after one second the cache
				// applies the change and the worker starts again.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						cacheManager.applyChange(UploaderService.this, changeReason);
						uploadWorker.start();
					}
				}, 1000);

				// UploaderReceiver is enabled while upload is ON and disabled otherwise, so its
				// broadcasts are handled only while ON.
				getPackageManager().setComponentEnabledSetting(new ComponentName(this, UploaderReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			} else {
				uploadWorker.cancelCurrent();
				cacheManager.clearCache();
				uploadWorker.reschedule();
				cacheManager.restoreCache();

				getPackageManager().setComponentEnabledSetting(new ComponentName(this, UploaderReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}

			// Stops the worker when status is not ON or the current network is not allowed under
			// the wifi-only setting.
			if (!setting.canUploadNow()) {
				uploadWorker.stop();
			}

			String statusStr = setting.getStatusText();
			boolean wifionly = setting.isWifiOnly();
			boolean videoallow = setting.isVideoAllowed();
			int contenttype = setting.getContentType();
			int option = setting.getArchiveOption();

			DebugLog.log(this, "DEBUG", new StringBuilder("SETTING ")
				.append("status:").append(statusStr)
				.append(" wifionly:").append(wifionly)
				.append(" videoAllow:").append(videoallow)
				.append(" contentType:").append(contenttype)
				.append(" archiveOption:").append(option)
				.toString());

			Logger2.info(TAG, "----------------setting changed===============");
			Logger2.info(TAG, "status = " + setting.getStatusText());
			Logger2.info(TAG, "wifionly = " + setting.isWifiOnly());
			Logger2.info(TAG, "videoAllow = " + setting.isVideoAllowed());
			Logger2.info(TAG, "contentType = " + setting.getContentType());
			Logger2.info(TAG, "archiveOption = " + setting.getArchiveOption());

			break;

		case 6:
			final UploaderSetting us = UploaderSetting.getInstance();
			// Unless status is already OFF (2), settings are cleared back to OFF and the current
			// upload is cancelled; the notification appears only if upload was ON before.
			boolean wasOn = us.getUploadStatus() == 0;
			if (us.getUploadStatus() != 2) {
				us.clearSettings();
				uploadWorker.cancelCurrent();

				if (wasOn) {
					Intent i = new Intent();
					PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
					final String text = getString(R.string.svu_uploader_samsung_account_removed);
					if (text != null) {
						NotificationHelper.show(this, text, null, R.drawable.indi_transfer_auto, pi);
					}

					DebugLog.log(this, "DEBUG", "SETTING Samsung Account removed");
				}
			}
			// Cache clearing and rescheduling run in every case, even when the status was already
			// OFF.
			cacheManager.clearCache();
			uploadWorker.reschedule();
			break;

		default:
			break;
		}

		return Service.START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		cacheManager.clearCache();
		mediaStoreUpdater.release();
		uploadWorker.reschedule();

		UploaderSetting setting = UploaderSetting.getInstance();

		// While upload is ON, a repeating ELAPSED_REALTIME alarm sends RESTART_UPLOADER to
		// UploaderReceiver 2000 ms from now and every 2000 ms after that, until onCreate cancels
		// it.
		boolean registerRestartAlarm = (setting.getUploadStatus() == 0);

		if (registerRestartAlarm) {
			Logger2.info(TAG, "[registerRestartAlarm]");

			Intent alarmIntent = new Intent(this, UploaderReceiver.class);
			alarmIntent.setAction("com.sec.pcw.uploader.RESTART_UPLOADER");

			PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

			long elapsedRealTime = 2 * 1000;
			long firstTime = SystemClock.elapsedRealtime() + elapsedRealTime;

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, elapsedRealTime, pendIntent);
		}

		super.onDestroy();
	}

	/**
	 * Reads the service's current mediaStoreUpdater and uploadWorker fields on each call, so an
	 * updater rebuilt by command 5 is used from then on.
	 */
	private final class UploadListener implements UploadCallbacks {

		@Override
		public void updateMediaStore(String file) {
			Logger2.debug(TAG, "[updateMediaStore]:" + file);
			mediaStoreUpdater.update(file);
		}

		@Override
		public void updateCacheDir(String file) {
			Logger2.debug(TAG, "[updateCacheDir]");
			// Each file copied into the cache directory starts the worker again; the debug log
			// line is skipped when NotificationHelper gives no display name.
			uploadWorker.start();

			String displayName = NotificationHelper.displayName(new File(file).getName());
			if (null != displayName) {
				DebugLog.log(UploaderService.this, "DEBUG", "COPY " + displayName);
			}
		}

		@Override
		public void onStopUpload(boolean isUploadComplete) {
			Logger2.debug(TAG, "[onStopUpload] uploadComplete:" + isUploadComplete);
			// The service stops itself only after a completed upload when status is no longer ON;
			// an incomplete stop keeps it running.
			if (isUploadComplete) {
				boolean isON = UploaderSetting.getInstance().getUploadStatus() == 0;
				Logger2.debug(TAG, "isON = " + isON);
				if (!isON) {
					stopSelf();
				}
			}

		}

	}
}
