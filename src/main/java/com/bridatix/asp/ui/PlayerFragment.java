/*
 * Provides the shared base for the player pages hosted by PlayerActivity: it tracks whether the
 * page is started and selected, and it registers receivers only while both are true. onStart
 * brings the selection state in line with the parent's current page, and onStop unselects before
 * clearing the started flag. While selected, local broadcasts are routed to
 * onRemoteDeviceListChanged, onDeviceStateChanged and onTrackChanged, and battery broadcasts drive
 * the parent's low-battery dialog. The class also drives the music-stream volume through
 * AudioManager, estimates whether video playback may be degraded from resolution, device type and
 * network, and shows a single notification dialog at a time. The parent and audioManager fields
 * are set in onActivityCreated, and most helpers dereference the parent, so they need that step to
 * have run first.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class PlayerFragment extends Fragment implements PlayerActivity.PlayerInterface {

	/**
	 * Logs only when the shared level allows debug output, using the subclass's tag.
	 */
	public void aspLog(String str) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(getLoggingTag(), str);
		}
	}
	
	public static final int NOTIFICATION_DIALOG_REQUEST_CODE = 1;
	/**
	 * Pixel areas that isVideoPlayPossiblyDegraded compares against width * height; for example,
	 * 240p is 320 * 240 = 76,800 and 480p is 640 * 480 = 307,200.
	 */
	public final static int VIDEO_SIZE_240P = 320 * 240;
	public final static int VIDEO_SIZE_480P = 640 * 480;
	public final static int VIDEO_SIZE_720P = 1280 * 720;
	public final static int VIDEO_SIZE_1080P = 1920 * 1080;
	protected static final int ERROR_UNSUPPORTED = -1010;
	protected static final int ERROR_CODEC_INIT = -1101;
	protected static final int ERROR_CODEC_DECODE = -1102;
	protected static final int ERROR_TRANSCODING_UNSPECIFIED_ERROR = -6010;
	protected static final int ERROR_TRANSCODING_CODEC_ALLOCATION_ERROR = -6011;
	protected static final int ERROR_TRANSCODING_DRM_CONTENTS_IS_ALREADY_PLAYING = -6012;
	protected static final int ERROR_TRANSCODING_LACK_OF_RESOURCE = -6013;
	protected static final int ERROR_CODE_HTTP_400 = -5400;
	protected static final int ERROR_CODE_HTTP_500 = -5500;
	protected static final int ERROR_CODE_HTTP_501 = -5501;
	//Other Error
	protected static final int ERROR_CODE_UNEXPETED = -991991;
	/**
	 * Shared by every player fragment; each log call compares its value() against an android Log
	 * level before logging.
	 */
	protected static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	protected static final int MSG_HIDE_CONTROLS = 0;
	protected static final int CONTROL_HIDE_DELAY_MS = 5000;

	/**
	 * Resolved once when the class loads, so all instances share the same data model.
	 */
	protected static IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
	/**
	 * Compared directly with the raw BatteryManager.EXTRA_LEVEL, without dividing by EXTRA_SCALE.
	 */
	private static final int LOW_BATTERY_LEVEL = 1;
	public static final String VIDEO_DEGRADED_DIALOG_PREF = "DoNotShowAgainVideoDegradedDialog";

	private static final String SAVE_STATE_DEVICE_NAME_LIST = "com.bridatix.asp.ui.PlayerFragment.SAVE_STATE_DEVICE_NAME_LIST";

	/**
	 * Stays null until onActivityCreated, so methods that use it before then would fail.
	 */
	protected PlayerActivity parent = null;
	
	/**
	 * Key used by getDevice to look the device up in the data model.
	 */
	protected int mDeviceId;
	protected int mCurrentIndex = 0;
	protected boolean mFirstEntry = false;
	protected MediaInfo mediaInfo;
	protected AudioManager audioManager = null;
	protected boolean mScrolling = false;
	private boolean mIsStarted = false;
	private boolean mIsStoppingInProgress = false;

	private AlertDialog alertDialog = null;
	
	protected int mPlayerMode = 0;
	
	/**
	 * Mirrors receiver registration: it becomes 1 only in a started onPageSelected and returns to
	 * 0 in a started onPageUnselected, so registration and unregistration stay paired.
	 */
	private int mSelectedState = 0; // 0: not showing, 1: showing
	/**
	 * When non-empty, this replaces the device display name in getDeviceNamesForContent.
	 */
	private String mDeviceNameList = null;

	/**
	 * Subclasses may return false to skip the battery receiver; the value must not change between
	 * select and unselect, because unregistration checks it again.
	 */
	protected boolean shouldShowLowBatteryWarning() {
		return true;
	}

	public final boolean isStarted() {
		return mIsStarted;
	}

	public final boolean isStoppingInProgress() {
		return mIsStoppingInProgress;
	}

	public IDevice getDevice() {
		return dataModel.getDeviceById(mDeviceId);
	}
	
	/**
	 * Prefers the explicit name list; otherwise falls back to the device's display name, and
	 * returns null when neither is available.
	 */
	public String getDeviceNamesForContent() {
		String device_name = null;
		if (StringUtils.isEmpty(mDeviceNameList)) {
			IDevice device = getDevice();
			if (device != null) {
				device_name = device.getDisplayName();
			}
		}
		else {
			device_name = mDeviceNameList;
		}
		return device_name;
	}

	public boolean hasDeviceNamesForContent() {
		return StringUtils.isNotEmpty(mDeviceNameList);
	}

	public void setDeviceNamesForContent(String container_display_name) {
		mDeviceNameList = container_display_name;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// State is restored only on recreation; mFirstEntry is restored later, in
		// onActivityCreated.
		if (null != savedInstanceState) {
			mDeviceNameList = savedInstanceState.getString(SAVE_STATE_DEVICE_NAME_LIST);
			mPlayerMode = savedInstanceState.getInt("PLAYER_MODE");
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(getLoggingTag(), "::onCreate:");
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			// isPageSelected dereferences parent, so this verbose log relies on onActivityCreated
			// having run.
			if(isPageSelected()) {
				Log.v(getLoggingTag(), "onSaveInstanceState: saving mCurrentIndex: " + mCurrentIndex + ", mRemoteDLNAId:" + parent.getRemoteDeviceId());
			}
		}
		
		// These keys are read back by onCreate (PLAYER_MODE, device names) and by
		// onActivityCreated (FIRST_PAGE).
		outState.putBoolean("FIRST_PAGE", mFirstEntry);
		outState.putInt("PLAYER_MODE", mPlayerMode);
		outState.putString(SAVE_STATE_DEVICE_NAME_LIST, mDeviceNameList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host activity must be a PlayerActivity; any other host would throw
		// ClassCastException here.
		parent = (PlayerActivity)getActivity();
        audioManager = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
		
		if (null != savedInstanceState) {
			mFirstEntry = savedInstanceState.getBoolean("FIRST_PAGE", false);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(getLoggingTag(), "onActivityCreated: mcurrentIndex:" + mCurrentIndex + ", mRemoteDLNAId:" + parent.getRemoteDeviceId() + ", firstPage:" + mFirstEntry);
			}
		}
	}

	/**
	 * Both conditions are required: a local IP address and a reachable web server. A null device
	 * yields false.
	 */
	protected static boolean isOnLocalNetwork(IDevice device) {
		boolean bLocalNetwork = false;
		if (device != null) {
			String ip = device.getLocalIp();
			bLocalNetwork = NetworkUtil.isLocalAddress(ip) && device.isWebServerReachable();
		}
		return bLocalNetwork;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the local receiver here as well, covering the case where onPageUnselected never
		// ran for a selected page.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Returns null instead of throwing when the fragment has no view yet or any longer.
	 */
	protected View findViewById(int id) {
		final View view;
		if (getView() == null) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(getLoggingTag(), "findViewById: VIEW == NULL!" + " id: " + id);
			}
			view = null;
		} else {
			view = getView().findViewById(id);
		}
		return view;
	}

	@Override
	public void stop() {
		// Default implementation does nothing
	}

	@Override
	public void close() {
		// Default implementation does nothing
	}

	@Override
	public void onStart() {
		super.onStart();

		// Must be set before the selection check below, because onPageSelected and
		// onPageUnselected do nothing unless the fragment is started.
		mIsStarted = true;
		
		// Bring the selection state in line with whether this fragment is the current page.
		if (parent.getCurrentPage() == this) {
			if (LOG_LEVEL.canLog(Log.VERBOSE)) {
				Log.v(getLoggingTag(), "onStart: calling onPageSelected(null) for " + mCurrentIndex);
			}
			// These state checks prevent registering the same receivers twice, or unregistering
			// receivers that were never registered.
			if (mSelectedState != 1) {
				onPageSelected(null, null);
			}
		}
		else {
			if (mSelectedState != 0) {
				onPageUnselected();
			}
		}

		// The first-entry flag lasts only until the first start completes.
		mFirstEntry = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Lets subclasses tell, through isStoppingInProgress, that the onPageUnselected call below
		// comes from onStop and not from paging.
		mIsStoppingInProgress = true;

		if (getPageSelectedState() == 1) {
			onPageUnselected();
		}

		// Cleared only after unselecting, since onPageUnselected unregisters receivers only while
		// the fragment is started.
		mIsStarted = false;
		mIsStoppingInProgress = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateChangeDisplayIcon();
	}

	@Override
	public void initialize(int type, boolean firstEntry, int fragmentPosition, int currentIndex) {
		mPlayerMode = type;
		mFirstEntry = firstEntry;
		mCurrentIndex = currentIndex;
	}

	@Override
	public void setCursorIndex(int index) {
		mCurrentIndex = index;
	}

	/**
	 * Registers the broadcast receivers while this page is selected.
	 */
	@Override
	public void onPageSelected(PlayerActivity.PlayerInterface previousSelected, PlayerActivity.PlayerInterface.SelectionReason info) {
		// A selection that arrives before onStart is ignored; onStart repeats it with null
		// arguments, so overrides must accept null previousSelected and info.
		if (isStarted()) {
			mScrolling = false;

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
			filter.addAction("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE");
			filter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalBroadcastReceiver, filter);

			// The state is set before updateLayout so the parent sees this page as selected while
			// it lays out.
			mSelectedState = 1;
			parent.updateLayout(this);

			if (shouldShowLowBatteryWarning()) {
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				parent.registerReceiver(batteryCheckReceiver, ifilter);
			}
		}
	}

	@Override
	public void onPageUnselected() {
		// Runs whether or not the fragment is started.
		parent.setLaunchFromBGP(false);
		if (isStarted()) {
			mScrolling = false;
			mSelectedState = 0;
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);

			if (shouldShowLowBatteryWarning()) {
				parent.unregisterReceiver(batteryCheckReceiver);
			}
		}
	}

	/**
 	 * Returns 0 for not showing, or 1 for showing.
 	 */
	@Override
	public int getPageSelectedState() {
		return mSelectedState;
	}

	@Override
	public void onPageScrolled(float offset, int pixelOffset) {
		// True for any positive offset; for example, 0.3 gives true and 0 gives false. Selecting
		// or unselecting the page resets it.
		mScrolling = offset > 0;
	}

	@Override
	public void onPageSettled() {
	}

	@Override
	public void onPageOffscreen() {
	}
	
	public boolean isPageSelected() {
		return this == parent.getCurrentPage();
	}

	private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Extras are read for every action; a missing player id gives null and a missing
			// reason gives 0.
			final String playerId = intent.getStringExtra("com.bridatix.asp.util.IAudioPlayer.remoteId");
			final int changedReason = intent.getIntExtra("com.bridatix.asp.util.IAudioPlayer.CHANGED_REASON", 0);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(getLoggingTag(), "onReceive: " + action + ", playerId: " + playerId + ", changeReason: " + changedReason);
			}
			// StringUtils.equals tolerates a null action, which matches none of the branches.
			if (StringUtils.equals("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE", action)) {
				onRemoteDeviceListChanged();
			} else if (StringUtils.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED", action)) {
				onDeviceStateChanged(playerId, changedReason);
			} else if (StringUtils.equals("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED", action)) {
				onTrackChanged();
			}
		}
	};

	protected abstract void onDeviceStateChanged(String playerId, int changedReason);

	protected abstract void onTrackChanged();

	private final BroadcastReceiver batteryCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing level extra defaults to 0, which is at or below LOW_BATTERY_LEVEL.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// Warns only when the battery is not charging and this subclass allows warnings.
			if (shouldShowLowBatteryWarning() && level <= LOW_BATTERY_LEVEL && status != BatteryManager.BATTERY_STATUS_CHARGING) {
				if (parent != null) {
					parent.onLowBattery(PlayerFragment.this);
				}
			}

			// Charging dismisses the low-battery dialog whatever the level.
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				parent.dismissLowBatteryDialog();
			}
		}
	};

	protected void onRemoteDeviceListChanged() {
		updateChangeDisplayIcon();
	}

	public abstract IDLNADevice.DeviceType getDLNADeviceType();

	protected void showNotificationDialog(int messageId, final boolean isNeedToRestart) {
		// Only one dialog is shown at a time; a request made while one is showing is ignored.
		if (getActivity() != null && (alertDialog == null || alertDialog != null && !alertDialog.isShowing())) {
			AlertDialog.Builder alert_dlg = new AlertDialog.Builder(getActivity());
			View layout = View.inflate(getActivity(), R.layout.custom_alert_dialog_basic, null);
			TextView title = (TextView)layout.findViewById(R.id.title);
			TextView message = (TextView)layout.findViewById(R.id.message);
			Button cancel_button = (Button)layout.findViewById(R.id.cancel_button);
			cancel_button.setText(R.string.common_popup_confirm);
			Button ok_button = (Button)layout.findViewById(R.id.ok_button);
			// With OK hidden, the cancel button gets weight 1 and MATCH_PARENT, so the single
			// confirm button fills the row.
			ok_button.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = 1.0f;
			cancel_button.setLayoutParams(params);

			title.setText(R.string.dlna_device_list_notification);
			message.setText(getString(messageId));
			alert_dlg.setView(layout);
			alertDialog = alert_dlg.create();
			// The click handler reads alertDialog when clicked, so it dismisses the instance
			// created on the next line, which is the one shown.
			cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
				}
			});
			alertDialog = alert_dlg.create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The remote device id is cleared before the activity restarts, so the restart
					// begins without a remote device.
					if (isNeedToRestart) { // reset remote device id and restart.
						parent.setRemoteDeviceId(null);
						parent.restartActivity(null);
					}
					// Clearing the field lets the next call build a new dialog.
					alertDialog = null;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Combines the cursor's dimensions with the local device's network mode.
	 */
	protected boolean isVideoPlayPossiblyDegraded(Cursor cursor, IDevice device) {
		int videoWidth = getVideoWidth(cursor);
		int videoHeight = getVideoHeight(cursor);
		SlinkNetworkMode localnet = dataModel.getLocalDevice().getDeviceNetworkMode();
		return isVideoPlayPossiblyDegraded(videoWidth, videoHeight, device, localnet);
	}

	protected int getVideoWidth(Cursor cursor) {
		// On Jelly Bean or later the WIDTH column is read; otherwise, or when it is 0, the width
		// is parsed from RESOLUTION.
		int width = UiUtils.isJellyBeanOrLater() ? cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)) : 0;
		if (width != 0) {
			return width;
		} else {
			String resolution = StringUtils.EMPTY;
			int resDx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION);
			// getColumnIndex returns -1 when the column is absent; only a non-negative index is read.
			if(resDx >= 0) {
				resolution = cursor.getString(resDx);
			}
					

			if (StringUtils.isNotBlank(resolution)) {
				// Lowercasing lets "1280X720" parse like "1280x720": split on 'x' gives
				// ["1280","720"], so the width is 1280. Non-numeric parts make parseInt throw
				// NumberFormatException.
				final String lowercase = resolution.toLowerCase(Locale.US);
				final String[] split = StringUtils.split(lowercase, 'x');
				// Only exactly two parts are accepted; "1280" alone leaves the width at 0.
				if (split.length == 2) {
					width = Integer.parseInt(split[0]);
				}
			}
		}
		return width;
	}

	protected int getVideoHeight(Cursor cursor) {
		// Mirrors getVideoWidth but uses HEIGHT and the second part of the resolution, so
		// "1280x720" gives 720.
		int height = UiUtils.isJellyBeanOrLater() ? cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)) : 0;
		if (height != 0) {
			return height;
		} else {
			String resolution = StringUtils.EMPTY;
			int resDx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION);
			if(resDx >= 0) {
				resolution = cursor.getString(resDx);
			}
							
					
			if (StringUtils.isNotBlank(resolution)) {
				final String lowercase = resolution.toLowerCase(Locale.US);
				final String[] split = StringUtils.split(lowercase, 'x');
				if (split.length == 2) {
					height = Integer.parseInt(split[1]);
				}
			}
		}
		return height;
	}

	/**
	 * LOCAL transport is never degraded and WEB_STORAGE always is. For PC, SPC, BLURAY, tablets
	 * and phones, the rule is the same: above 480p it is degraded; otherwise, on MOBILE_3G, above
	 * 240p it is degraded; otherwise it is degraded above 240p only when the device is not on the
	 * local network. Other physical types give false.
	 */
	protected boolean isVideoPlayPossiblyDegraded(int videoWidth, int videoHeight, IDevice device, SlinkNetworkMode localnet) {
		boolean ret = false;

		if (!device.isDeviceTransportType(SlinkDeviceTransportType.LOCAL)) {
			if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
				ret = true;
			} else {
				// Example: 1280x720 = 921,600 > 307,200, so degraded; 640x360 = 230,400 is
				// degraded on 3G but not on Wi-Fi with a reachable local device.
				int source_video_size = videoWidth * videoHeight;
				if (device.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
					if (source_video_size > VIDEO_SIZE_480P) {
						ret = true;
					} else if (localnet == SlinkNetworkMode.MOBILE_3G) {
						if (source_video_size > VIDEO_SIZE_240P) {
							ret = true;
						}
					} else {
						if (!isOnLocalNetwork(device)) {
							if (source_video_size > VIDEO_SIZE_240P) {
								ret = true;
							}
						}
					}
				} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
					if (source_video_size > VIDEO_SIZE_480P) {
						ret = true;
					} else if (localnet == SlinkNetworkMode.MOBILE_3G) {
						if (source_video_size > VIDEO_SIZE_240P) {
							ret = true;
						}
					} else {
						if (!isOnLocalNetwork(device)) {
							if (source_video_size > VIDEO_SIZE_240P) {
								ret = true;
							}
						}
					}
				} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
					if (source_video_size > VIDEO_SIZE_480P) {
						ret = true;
					} else if (localnet == SlinkNetworkMode.MOBILE_3G) {
						if (source_video_size > VIDEO_SIZE_240P) {
							ret = true;
						}
					} else {
						if (!isOnLocalNetwork(device)) {
							if (source_video_size > VIDEO_SIZE_240P) {
								ret = true;
							}
						}
					}
				} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_TAB)
						|| device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE)
						|| device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
					if (source_video_size > VIDEO_SIZE_480P) {
						ret = true;
					} else if (localnet == SlinkNetworkMode.MOBILE_3G) {
						if (source_video_size > VIDEO_SIZE_240P) {
							ret = true;
						}
					} else {
						if (!isOnLocalNetwork(device)) {
							if (source_video_size > VIDEO_SIZE_240P) {
								ret = true;
							}
						}
					}
				}
			}
		}

		return ret;
	}

	protected void updateChangeDisplayIcon() {
		if (parent == null) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(getLoggingTag(), "updateChangeDispalyIcon: parent not set!");
			}
		} else {
			// The count is used only for logging; the icon is set from the parent's remote device
			// id.
			int deviceCount = dataModel.getDLNADevicesByType(getDLNADeviceType()).size();
			if(isPageSelected() && LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(getLoggingTag(), "updateChangeDisplayIcon: dlnaDeviceCount: " + deviceCount);
			}
					
			parent.setChangeDisplayIcon(parent.getRemoteDeviceId());
		}
	}

	protected void updateLocatorInfo(int mediaType) {
	}

	abstract protected String getLoggingTag();

	/**
	 * Getter and setter synchronize on the fragment, so a reader on another thread sees the latest
	 * value set.
	 */
	public synchronized MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public synchronized void setMediaInfo(MediaInfo mediaInfo) {
		this.mediaInfo = mediaInfo;
	}

	@Override
	public void onVolumeDown() {
		// Does nothing before onActivityCreated has set audioManager.
		if (audioManager == null) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(getLoggingTag(), "audioManager is not set!");
			}
			return;
		}

		// Flag 0 shows no system volume UI; the level is read back because lowering stops at the
		// stream's minimum.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		parent.setVolumeBarCurrent(volume);
	}

	@Override
	public void onVolumeUp() {
		if (audioManager == null) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(getLoggingTag(), "audioManager is not set!");
			}
			return;
		}

		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		parent.setVolumeBarCurrent(volume);
	}
	
	@Override
	public void onVolumeSet(int position) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, position, 0);
        // The bar shows the level the stream reports, not the requested position.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        parent.setVolumeBarCurrent(volume);
	}

	protected void setVolumeBarMax() {
		// The bar's range comes from the music stream's maximum volume.
		parent.setVolumeBarMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	@Override
	public boolean shouldHandleHeadsetChange() {
		return false;
	}

	@Override
	public void onAudioBecomingNoisy() {
	}

	@Override
	public void handleFastForward(RepeatingOnTouchListener.HoldEventType holdEventType, int holdCount) {
	}

	@Override
	public void handleRewind(RepeatingOnTouchListener.HoldEventType holdEventType, int holdCount) {
	}

	@Override
	public void handleNextTrack() {
	}

	@Override
	public void handlePrevTrack() {
	}

	protected void setPlayButton(boolean play) {
		parent.setPlayButton(this, play);
	}

	protected void setSeekBarCurrent(int current) {
		parent.setSeekBarCurrent(this, current);
	}
	
	protected void setSeekBarDuration(int duration) {
		parent.setSeekBarDuration(this, duration);
	}
	
    protected void updateSeekBar(int inDurationMs, int inBufferedPercentage, int inProgressPerMillionMs) {
   		parent.updateSeekBar(this, inDurationMs, inBufferedPercentage, inProgressPerMillionMs);
    }

	protected boolean showControls(boolean showTime) {
		return parent.showControls(this, showTime);
	}

	@Override
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	/**
	 * The device and id are not checked: any playing content is stopped.
	 */
	@Override
	public void stopPlayingFilesToBeDeleted(IDevice device, String id) {
		if (isPlaying()) {
			stop();
		}
	}

	public abstract int getPosition();

	@Override
	public void onShufflePressed() {
	}

	@Override
	public boolean isShuffleOn() {
		return false;
	}

	@Override
	public void onRepeatPressed() {
	}

	@Override
	public IAudioPlayer.RepeatMode getRepeatMode() {
		return IAudioPlayer.RepeatMode.REPEAT_NONE;
	}

	/**
	 * Does nothing when the view or the dmr_name TextView is absent.
	 */
	protected void setDMRName(String name) {
		TextView dmrname = null;
		
		if(getView() != null) {
			dmrname = (TextView) getView().findViewById(R.id.dmr_name);
			if(dmrname != null) {
				dmrname.setText(name);
			}
		}		
	}
	
	protected void showDMRInfo(boolean visible) {
		LinearLayout dmrinfo = null;
		
		if(getView() != null) {
			dmrinfo = (LinearLayout) getView().findViewById(R.id.dmr_info);
			if(dmrinfo != null) {
				// GONE removes the info block from the layout instead of leaving a blank gap.
				dmrinfo.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
}
