/*
 * Drives playback of audio, video or images on a remote DLNA renderer found through the AllShare
 * DeviceFinder, and mirrors the renderer's state into the inherited AudioPlayerState machine. A
 * caller sets the renderer id and media type, then calls init with a Content item. init may first
 * convert or shrink images on a background AsyncTask and fetch caption files; updateInfo then
 * binds the renderer, registers listeners and builds the Item to send. play or startAtOffset sends
 * the Item and starts a one-second poller on a single scheduler thread that asks for position,
 * volume, state and duration. Replies arrive on listener callbacks that feed updatePlayerState,
 * and changes meant for observers are posted to a Handler as local broadcasts.
 */
package com.bridatix.asp.compatibility.asf.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.asf.ASFCompatibility;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.dlna.RemoteAudioPlayer.OnCompletedListener;
import com.bridatix.asp.dlna.RemoteAudioPlayer.VolumeChangedListener;
import com.bridatix.asp.util.ChangeDisplayUtils;
import com.bridatix.asp.util.Common;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.IAudioPlayer.AudioPlayerState;
import com.bridatix.asp.util.IAudioPlayer.Content;
import com.bridatix.asp.util.IAudioPlayer.OnInitCompleteListener;
import com.bridatix.asp.util.PhoneStateListenerHelper;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.samsung.android.allshare.Device.DeviceType;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.Item.LocalContentBuilder;
import com.samsung.android.allshare.ServiceProvider;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.media.AVPlayer.AVPlayerState;
import com.samsung.android.allshare.media.AVPlayer.IAVPlayerEventListener;
import com.samsung.android.allshare.media.AVPlayer.IAVPlayerPlaybackResponseListener;
import com.samsung.android.allshare.media.AVPlayer.IAVPlayerVolumeResponseListener;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.allshare.media.MediaInfo;
import com.samsung.android.sdk.samsunglink.SlinkDLNAUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Mutable fields are shared between caller methods, the poller on the scheduler thread and the
 * AllShare listener callbacks. Only setState and the remote id and media type accessors are
 * synchronized.
 */
public class RemoteAudioPlayerForL extends RemoteAudioPlayer {
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

	public interface IRemotePlayerControllerListener {
		void onStopped();
	}


	private static final String TAG = "mfl_RemoteAudioPlayerForL";
	
	/**
	 * Step on the renderer's 0 to 100 scale that volumeUp and volumeDown apply to the pending
	 * request if one exists, otherwise to the last reported volume.
	 */
	private static final int VOLUME_INCREMENT = 1;
	
	/**
	 * If no state report from the renderer arrives for this many milliseconds while mDMRTimestamp
	 * is non-zero, the poller gives up and calls onUnknown. A timestamp of 0 switches the check
	 * off.
	 */
	private static final long DMR_HEARBEAT_TIME = 30 * 1000;
	/**
	 * Upper bound accepted by requestVolumeChange. The lower bound is 0, so volumeDown from 0 asks
	 * for -1, which is rejected.
	 */
	private static final int MAX_VOLUME = 100;
	/**
	 * Window after each play request during which content-changed signals are ignored by
	 * shouldIgnoreContentChanged.
	 */
	private static final long CONTENT_CHANGED_IGNORE_TIME = 3 * 1000;

	/**
	 * Renderer handle for the current device, replaced on every init(String). For image content it
	 * is an AVPlayerAdapterForL built around an ImageViewer. It is null until a device is bound
	 * and again after close.
	 */
	private AVPlayer avPlayer = null;
	
	/**
	 * Item built by updateInfo and sent by play. It is reset to null at each device bind, so a
	 * failed build leaves it null and play then does nothing.
	 */
	private Item mItem = null;
	/**
	 * volume is the last value the renderer reported and requestedVolume is the value still being
	 * applied. -1 in either means unknown or nothing pending, and getVolume prefers the pending
	 * value.
	 */
	private int volume = -1;
	private int requestedVolume = -1;
	private boolean muted;
	/**
	 * Last renderer state seen through events or replies. updatePlayerState compares it with each
	 * new state to decide which transition callback fires.
	 */
	private AVPlayerState remoteDeviceState = AVPlayerState.UNKNOWN;
	
	/**
	 * Bound to the looper of the thread that constructs this player. Listener and broadcast
	 * notifications are posted through it so they run there rather than on the poller or callback
	 * threads.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Single thread that runs the progress poller. pollerHandle is its current periodic task and
	 * is cancelled before a new one is scheduled, so at most one poller runs.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> pollerHandle = null;

	protected IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
	
	protected String mRemoteDLNAId = null;
	
	/**
	 * Positions and durations in this block are milliseconds. mLastRemotePositionUpdate is the
	 * wall-clock time of the last accepted position, so onStopped can extrapolate from it.
	 * mSeekToPosition and mSeekOriginalPosition bracket a pending seek. An mDuration of 0 or -1
	 * means unknown and makes the poller ask for media info.
	 */
	protected long mLastRemotePositionUpdate = 0;
	protected long mCurrentPosition = 0;
	protected long mSeekToPosition = 0;
	protected long mSeekOriginalPosition = 0;
	protected long mDuration = 0;
	/**
	 * MediaStore.Files.FileColumns media type of the current content, -1 until set. It selects
	 * image viewer versus AV player and drives the URI lookups in updateInfo.
	 */
	protected int mediaType = -1;
	protected boolean hasReceivedPositionUpdates = false;
	protected boolean isStartOffsetAdjustmentRequired = false;
	/**
	 * Constant false, so the seek path of startAtOffset always clears
	 * isStartOffsetAdjustmentRequired.
	 */
	private final boolean isAdjustOffsetAvailable = false;
	
	/**
	 * Set by onMediaCompleted so repeated completion signals do not advance the playlist twice. It
	 * is cleared by init and by the single-repeat restart.
	 */
	private boolean mediaCompleted = false;

	/**
	 * Caption data and its type, from loadCaptionData. caption is attached to local items, and
	 * captionType picks the extension of a downloaded caption file.
	 */
	private String caption;
	private String captionType;

	/**
	 * Held only when the screen was off while content was being bound. It is released on the first
	 * play reply for this item or when the connection is released.
	 */
	private WakeLock mScreenOnWakeLock = null;
	
	private long mDMRTimestamp = 0;
	/**
	 * Time of the last play request; content-changed signals within CONTENT_CHANGED_IGNORE_TIME of
	 * it are ignored. It is zeroed after a stop or failure, which leaves the ignore window already
	 * expired.
	 */
	private long mContentChangedTimestamp = 0;
	/**
	 * Start offset in milliseconds, taken from the content's bookmark or from play(int). It is
	 * replayed when a play reply arrives for another item.
	 */
	private int mStartingOffset = 0;
	
	/**
	 * Last error from onDeviceChanged. needToStop reads it, so a CONTENT_NOT_AVAILABLE failure for
	 * non-video content skips the remote stop.
	 */
	private ERROR mDeviceChangedLastError = ERROR.SUCCESS;

	/**
	 * Set after a successful seek while paused, so the next position reply does not overwrite the
	 * position the seek reply set.
	 */
	private boolean mDiscardNextPositionResponse = false;
	/**
	 * True after updateInfo allowed the renderer's IP for a PC source. The IP is cleared for
	 * currentSourceDeviceId when the next item is initialised or on close.
	 */
	private boolean mShouldClearAllowedIP = false;
	/**
	 * In-flight flag for getPlayPosition on ordinary poller ticks. It is set when a request is
	 * sent and cleared by a successful position reply, so only one such request is outstanding
	 * between fifth ticks.
	 */
	private boolean mDiscardGetPlayPositionResponse = false;
	/**
	 * True while a setVolume request awaits its reply. Meanwhile further requests only update
	 * requestedVolume, and onVolumeChanged ignores volume reports.
	 */
	private boolean mWaitingForSetVolumeResponse;
	
	/**
	 * Poller tick counter running from 1 to 5. On the fifth tick volume, position and state are
	 * all requested and the counter returns to 0.
	 */
	private int requestCount = 0;
	/**
	 * Source and source device ids of the content being played. The source id is passed to the
	 * completion listener, and the device id is used to clear the allowed DMR IP.
	 */
	private int currentSourceId = -1;
	private int currentSourceDeviceId = -1;	

	/**
	 * Prevents a second avPlayer.stop() while the player stays in STOPPED or FAILED. setState
	 * clears it when the state before a change is anything else, and startAtOffset clears it
	 * directly.
	 */
	private boolean isAlreadyStopped = false;

	/**
	 * When true, onMediaCompleted advances the playlist or repeats; otherwise it only notifies.
	 */
	private boolean autoAdvanceOnComplete;

	
    /**
     * Pauses the remote player while a call is off-hook and resumes it afterwards. Each play
     * starts it and close stops it.
     */
    private final PhoneStateListenerHelper phoneCallPauseListener = new PhoneStateListenerHelper(true, new PhoneStateListener() {
        private boolean pausedForCall = false;

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            switch (state) {
                // An idle call state resumes only if off-hook paused the player and it is still
                // paused; ringing is ignored.
                case TelephonyManager.CALL_STATE_IDLE:
                    if (pausedForCall && getState() == AudioPlayerState.PAUSED) {
                        resume();
                    }
                    pausedForCall = false;
                    break;
                // Off-hook always calls pause, but records pausedForCall only if playback was
                // running. A pause made by the user before the call is therefore not undone when
                // the call ends.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (getState() == AudioPlayerState.STARTED || getState() == AudioPlayerState.SEEK_PENDING) {
                        pausedForCall = true;
                    }
                    pause();
                    break;
                default:
            }
        }
    });
    
	private OnCompletedListener onCompletedListener = null;
	private VolumeChangedListener volumeChangedListener = null;
	
	
	/**
	 * Begins in IDLE. No device is bound until a content init runs updateInfo with a remote id
	 * that was set beforehand.
	 */
	public RemoteAudioPlayerForL(final Context applicationContext) {
		super(applicationContext);
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::RemoteAudioPlayer: ctor: hashcode:" + this.hashCode());
        }
		setState(AudioPlayerState.IDLE);
	}

	@Override
	public void remoteDeviceListChanged() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::remoteDeviceListChanged: invoked.");
        }
		if (mRemoteDLNAId != null && !isRemoteDeviceValid()) {
			setState(AudioPlayerState.FAILED);
			notifyStateChanged();
		}
	}
	
	/**
	 * Retrieves currently selected playback device and tries to find it in ASF's DeviceFinder.
	 * @return true if found, 
	 * false if currently no remote device selected, or selected device not found in Device Finder.
	 */
	protected boolean isRemoteDeviceValid() {
		boolean remoteDeviceValid = false;
		if (StringUtils.isEmpty(mRemoteDLNAId)) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "isRemoteDeviceValid: no remote device id found.");
	        }
		}
		else {
			ServiceProvider serviceProvider = ServiceLocator.get(ServiceProvider.class);
			if (serviceProvider == null) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "init: No ASF ServiceProvider found in serviceLocator!");
		        }
			}
			else {
				DeviceFinder deviceFinder = serviceProvider.getDeviceFinder();
				// Image content is looked up as an image viewer and everything else as an AV
				// player, matching getAVPlayer. A device can therefore be valid for one media type
				// and not for another.
				Object player = deviceFinder.getDevice(mRemoteDLNAId, (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) ? DeviceType.DEVICE_IMAGEVIEWER : DeviceType.DEVICE_AVPLAYER);
				if (player == null) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "validateRemoteDevice: no AV Player found with id:" + mRemoteDLNAId);
			        }
				}
				else {
					remoteDeviceValid = true;
				}
			}
		}
		return remoteDeviceValid;
	}
	
	@Override
	public boolean isPaused() {
		boolean result = super.isPaused();
		if (!result && this.getState() == AudioPlayerState.SEEK_PENDING) {
			result = (this.avPlayer.getPlayerState() == AVPlayerState.PAUSED);
		}
		return result;
	}
	
	@Override
	public boolean isPlaying() {
		boolean result = super.isPlaying();
		if (!result && this.getState() == AudioPlayerState.SEEK_PENDING) {
			result = (this.avPlayer.getPlayerState() == AVPlayerState.PLAYING);
		}
		return result;
	}
	
	/**
	 * Binds the renderer with the given id. It resets per-device volume and response bookkeeping,
	 * stops and detaches any previous handle, then looks the id up first in the data model and
	 * then in DeviceFinder. It returns true only when both lookups succeed, and only then updates
	 * the remote id field and sends the initial volume and mute queries whose replies fill volume
	 * and muted.
	 */
	private boolean init(final String remoteDeviceId) {
		boolean retVal = false;
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "init(remoteDeviceId): hashCode: " + this.hashCode() + ", remoteDeviceId:" + remoteDeviceId);
        }
		
		mDuration = 0;
		remoteDeviceState = AVPlayerState.STOPPED;
		mDiscardNextPositionResponse = false;
		mDiscardGetPlayPositionResponse = false;
		requestCount = 0;
		requestedVolume = -1;
		mWaitingForSetVolumeResponse = false;
		mLastRemotePositionUpdate = 0;
		mShouldClearAllowedIP = false;
		mItem = null;
		setVolume(-1);
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "isAdjustOffsetAvailable :" + isAdjustOffsetAvailable);
        }
		if (StringUtils.isEmpty(remoteDeviceId)) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "init: remoteDeviceId empty!");
	        }
		}
		else {
			// The previous handle is stopped only while the AllShare service provider is
			// available. Each step has its own guard, so a failure while stopping still lets the
			// listeners be detached and the handle dropped.
			if (avPlayer != null) {
				try {
					ServiceProvider sProvider = ServiceLocator.get(ServiceProvider.class);
					if (sProvider != null) {
						avPlayer.stop();
					}
					else {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
				            Log.d(TAG, "init: avPlayer not null but service provider not connected.");
				        }
					}
				}
				catch (Exception e) {
					Log.e(TAG, "init: Exception caught stopping current player: ", e);
				}
				try {
					removeRemotePlayerListeners();
				}
				catch (Exception e) {
					Log.e(TAG, "init: Exception caught removing player listeners: ", e);
				}
				avPlayer = null;
			}

            final IDLNADevice remoteDevice = dataModel.getDLNADeviceByDLNAId(remoteDeviceId);
            if (remoteDevice == null) {
            	if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "::init: no dlna device found with id: " + remoteDeviceId);
		        }
            }
            else {
            	avPlayer = getAVPlayer(remoteDeviceId);

            	if (avPlayer == null) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "init: no AVPlayer found with id:" + remoteDeviceId);
			        }
				}
				else {
					// The volume listener is registered before volume and mute are queried so
					// their replies are handled. The playback listener is added later by
					// updateInfo.
					registerVolumeResponseHandler();
					avPlayer.getVolume();
					avPlayer.getMute();
					mRemoteDLNAId = remoteDeviceId;
					retVal = true;
				}
            }
		}
		return retVal;
	}

	/**
	 * Returns the renderer handle for the id, or null when there is no service provider or no
	 * matching device. For image content the ImageViewer is wrapped in AVPlayerAdapterForL, so the
	 * rest of the class can drive both kinds through AVPlayer calls.
	 */
	private  AVPlayer  getAVPlayer(String remoteDeviceId){
    	AVPlayer player=null;
    	
		ServiceProvider serviceProvider = ServiceLocator.get(ServiceProvider.class);
		
		if (serviceProvider == null) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "getAVPlayer: No ASF ServiceProvider found in serviceLocator!");
	        }
		}
		else {

			DeviceFinder deviceFinder = serviceProvider.getDeviceFinder();
			
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "getAVPlayer: MediaType : " + getMediaType());
	        }
			
			if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
				ImageViewer imageViewer = (ImageViewer) deviceFinder.getDevice(remoteDeviceId, DeviceType.DEVICE_IMAGEVIEWER);
				
				if(imageViewer != null) {
					player = new AVPlayerAdapterForL(imageViewer);
				}
			} else {
				player = (AVPlayer) deviceFinder.getDevice(remoteDeviceId, DeviceType.DEVICE_AVPLAYER);
			}
			
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "getAVPlayer: avPlayer : " + player);
	        }
		}
    	return player;
    }
	
	/**
	 * Detaches the event, playback and volume listeners from the current handle. The playback and
	 * volume listeners are cleared by separate calls because setResponseListener is overloaded for
	 * the two listener types.
	 */
	private void removeRemotePlayerListeners() {
		Log.i(TAG, "removeRemotePlayerListeners is called");
		if (avPlayer != null ) {
			Log.d(TAG, "removeRemotePlayerListeners - avPlayer is not null.");
			avPlayer.setEventListener(null);
			avPlayer.setResponseListener((IAVPlayerPlaybackResponseListener)null);
			avPlayer.setResponseListener((IAVPlayerVolumeResponseListener)null);
		}
	}

	@Override
	protected void init(final Content mediaContent, final boolean advancePlaylistOnError, OnInitCompleteListener listener) {
		if (mediaContent != null && mediaContent.mediaType > 0) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "init: mediaContent.mediaContent : " + mediaContent.mediaType);
	        }
			this.setMediaType(mediaContent.mediaType);
		}
		init(false, false, mediaContent, advancePlaylistOnError, listener);
	}
	
	/**
	 * Prepares one item in stages that may finish asynchronously. PNG and GIF images go through
	 * ReformatImageTask first, which re-enters here with reformatting disabled. Images at least
	 * 1920 wide or 1080 high then go through ReSizeImageTask, which re-enters with both
	 * conversions disabled. Other items either download captions first or call updateInfo
	 * directly. Each path that reaches updateInfo tells the listener whether a player and Item
	 * exist, and on success it moves the state to BUFFERING.
	 */
	private void init(final boolean noReformatCache, final boolean noResizeCache, final Content mediaContent, final boolean advancePlaylistOnError, final OnInitCompleteListener listener) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "init(Song): hashCode: " + this.hashCode() + ", song:" + (mediaContent != null ? mediaContent.sourceId : "null"));
        }

		// Per-item progress, completion and timing state is reset here. Per-device volume state is
		// reset in init(String) when updateInfo binds the device.
		mDuration = 0;
		mCurrentPosition = 0;
		hasReceivedPositionUpdates = false;
		isStartOffsetAdjustmentRequired = false;
		mediaCompleted = false;
		mDMRTimestamp = 0;
		mContentChangedTimestamp = 0;
		volume = -1;
		mDeviceChangedLastError = ERROR.SUCCESS;
		isAlreadyStopped = false;
		mStartingOffset = 0;

		// A null item fails at once without touching the bound device.
		if (mediaContent == null) {
			if (listener != null) {
				listener.onInitComplete(this, false);
			}
		}
		else {
			
			if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
				if (!noReformatCache && ( StringUtils.equalsIgnoreCase(mediaContent.mimeType, "image/png") ||
						StringUtils.equalsIgnoreCase(mediaContent.mimeType, "image/gif") ) ) {
					ReformatImageTask reformatImageTask = new ReformatImageTask();
					reformatImageTask.execute(mediaContent, advancePlaylistOnError, listener);
					return;

				}			
				else if ((!noResizeCache) && mediaContent.imageInfo != null && 
						(mediaContent.imageInfo.getFullWidth() >= ReSizeImageTask.DESIRED_WIDTH || mediaContent.imageInfo.getFullHeight() >= ReSizeImageTask.DESIRED_HIGHT) ) {
					// Example: a 4000 by 3000 photo meets the 1920 width threshold and is resized,
					// while a 1600 by 1000 photo goes straight on.
					ReSizeImageTask reSizeImageTask = new ReSizeImageTask();
					reSizeImageTask.execute(mediaContent, advancePlaylistOnError, listener);
					return;
				}
			} 
			
			// clear the allowed IP registered for the previous source before switching
			if (mShouldClearAllowedIP && -1 != currentSourceDeviceId) {
				SlinkDLNAUtils.getInstance(mContext).clearDMRIP(currentSourceDeviceId);
				mShouldClearAllowedIP = false;
			}

			// These are updated only after the previous source's IP was cleared, so that clear
			// still uses the old device id.
			currentSourceId = mediaContent.sourceId;
			currentSourceDeviceId = mediaContent.deviceId;	

			
			if (this.shouldDownloadCaptionFiles(mediaContent.deviceId, mediaContent.captionURI)) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "init: Need to download caption files.");
		        }

				// Local listener class, so the transfer callbacks and the existing-file shortcut
				// share getDownloadCaptionFileName and doNextAction. Every outcome, including
				// error and cancel, goes on to bind the item; after a failure it simply has no
				// local caption.
				class CaptionDownloadListener implements ChangeDisplayUtils.ChangeDisplayUtilsListener {
					@Override
					public void onError() {
						if (LOG_LEVEL.value() <= Log.ERROR) {
				            Log.e(TAG, "ChangeDisplayUtilsListener::onError invoked.");
				        }
						doNextAction(null);
					}

					@Override
					public void onCanceled() {
						if (LOG_LEVEL.value() <= Log.WARN) {
				            Log.w(TAG, "ChangeDisplayUtilsListener::onCanceled invoked.");
				        }
						doNextAction(null);
					}

					@Override
					public void onDownloadComplete(SingleMediaTypeContentAdapter adapter) {
						Log.d(TAG, "ChangeDisplayUtilsListener::onDownloadComplete invoked.");
						
						final String downloadFileName = getDownloadCaptionFileName();

						if (downloadFileName != null) {
							final File downloadFile = new File(downloadFileName);
							if (downloadFile.exists()) {
								if (LOG_LEVEL.value() <= Log.DEBUG) {
						            Log.d(TAG, "captionURI changed from " + mediaContent.captionURI + " to " + downloadFile.getAbsolutePath());
						        }
								// The Content object is changed in place, so later URI selection
								// in updateInfo picks up the local caption path.
								mediaContent.captionURI = downloadFile.getAbsolutePath();
							}
						}
						doNextAction(adapter);
					}
					
					/**
					 * Binds the item through updateInfo and reports to the init listener in a
					 * finally block, so the listener is notified even if binding throws.
					 */
					private void doNextAction(final SingleMediaTypeContentAdapter adapter) {
						boolean initSuccess = false;
						try {
							updateInfo(mediaContent);
							if (avPlayer != null && mItem != null) {
								setState(AudioPlayerState.BUFFERING);
								initSuccess = true;
							}
							else {
								if (LOG_LEVEL.value() <= Log.DEBUG) {
						            Log.d(TAG, "init(song) avPlayer null!");
						        }
							}
						}
						finally {
							if (listener != null) {
								listener.onInitComplete(RemoteAudioPlayerForL.this, initSuccess);
							}
						}
					}

					/**
					 * Builds the expected local caption path from the subtitle directory, the base
					 * name of the item's display name, and the extension at captionType's index in
					 * Common.CAPTION_TYPES. Returns null when captionType, set by loadCaptionData,
					 * is not one of those types. In that case the existing-file shortcut is
					 * skipped and the caption URI is left as it was.
					 */
					private String getDownloadCaptionFileName() {
						String downloadFileName = null;
						final String localCaptionUri;
						final String baseFilename = FilenameUtils.getBaseName(mediaContent.displayName);
						final String destRootDir = MFLStorageManager.getStorageSubtitleDirectory().getAbsolutePath();
						final int captionIndex = ArrayUtils.indexOf(Common.CAPTION_TYPES, captionType);
						if (captionIndex >= 0) {
							localCaptionUri = destRootDir + "/" + baseFilename + Common.CAPTION_EXTENSIONS[captionIndex];
							downloadFileName = localCaptionUri;
						}
						return downloadFileName;
					}
				}
				CaptionDownloadListener changeDisplayUtilsListener = new CaptionDownloadListener();

				// If file already exists, do not bother fetching.
				final String downloadFileName = changeDisplayUtilsListener.getDownloadCaptionFileName();
				if (downloadFileName != null) {
					final File downloadFile = new File(downloadFileName);
					if (downloadFile.exists()) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
				            Log.d(TAG, "downloaded caption file exist so skip downloading "+downloadFile.getAbsolutePath());
				        }
						changeDisplayUtilsListener.onDownloadComplete(null);
						return;
					}
				}

				// The listener is registered before the transfer starts so its callbacks continue
				// the init. The files go to the same subtitle directory that
				// getDownloadCaptionFileName looks in.
				ChangeDisplayUtils.setChangeDisplayUtilsListener(changeDisplayUtilsListener);
				IDevice sourceDevice = dataModel.getDeviceById(mediaContent.deviceId);
				final String videoTitle = FilenameUtils.getBaseName(mediaContent.displayName);
				final SlinkFileTransferUtils.TransferOptions transferOptions = new SlinkFileTransferUtils.TransferOptions();
				transferOptions.targetDirectory = new File(MFLStorageManager.getStorageSubtitleDirectory().getAbsolutePath());
				ChangeDisplayUtils.transferCaptionFiles(sourceDevice, videoTitle, mediaContent.captionType, mediaContent.sourceId, transferOptions);
			}
			else {
				// Same bind-and-report sequence as doNextAction, run synchronously when no caption
				// download is needed.
				boolean success = false;
				try {
					updateInfo(mediaContent);
					if (avPlayer != null && mItem != null) {
						setState(AudioPlayerState.BUFFERING);
						success = true;
					}
					else {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
				            Log.d(TAG, "init(song) avPlayer null!");
				        }
					}
				}
				finally {
					if (listener != null) {
						listener.onInitComplete(this, success);
					}
				}
			}
		}
	}
	
	/**
	 * Background step that decodes the original image through its media store entry and scales it
	 * down by an integer factor. It then applies the stored orientation, writes a JPEG into the
	 * dlna_image_cache directory and points the Content at that file. On a decode, storage or
	 * memory failure the Content is returned unchanged, and onPostExecute continues the init
	 * either way.
	 */
	private class ReSizeImageTask extends AsyncTask<Object, Void, Content> {
		static final int DESIRED_WIDTH = 1920;
		static final int DESIRED_HIGHT = 1080;
		private final int MAX_CACHE_FILE_COUNT = 1;
		
		private Content mContent = null;
		private Boolean advancePlaylistOnError = new Boolean(false);
		private OnInitCompleteListener onInitCompleteListener = null;
	
		@Override
		protected Content doInBackground(Object... params) {			
			// execute must receive its arguments in the order Content, Boolean,
			// OnInitCompleteListener, because they are cast by position.
			mContent = (Content)params[0];			
			advancePlaylistOnError = (Boolean)params[1];
			onInitCompleteListener = (OnInitCompleteListener)params[2];
			
			InputStream is = null;
			OutputStream os = null;
			
			final Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "ReSizeImageTask::doInBackground: before reformating, content : " + mContent);				
			}
			try {
				final Bitmap bmp;
				final File outFile;
				
				int mOriginalWidth = mContent.imageInfo.getFullWidth();
				int mOriginalHeight = mContent.imageInfo.getFullHeight();
				int mResizeWidth;
				int mResizeHeight;

				if(LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "ReSizeImageTask::origin width : " + mOriginalWidth);
					Log.d(TAG, "ReSizeImageTask::origin height : " + mOriginalHeight);
				}
				
				// Scale factors use integer division, and the larger factor is applied to both
				// sides to keep the aspect ratio. Example: 4000 by 3000 gives factors 2 and 2, so
				// the output is 2000 by 1500. 3840 by 1080 gives 2 and 1, so it becomes 1920 by
				// 540. Because init only sends images with a side at or above the thresholds, the
				// chosen factor is at least 1.
				int deltaWidth = mOriginalWidth/DESIRED_WIDTH;
				int deltaHeight = mOriginalHeight/DESIRED_HIGHT;
				
				if (deltaWidth > deltaHeight) {
					mResizeWidth = mOriginalWidth / deltaWidth;
					mResizeHeight = mOriginalHeight / deltaWidth;
				} else { 
					mResizeWidth = mOriginalWidth / deltaHeight;
					mResizeHeight = mOriginalHeight / deltaHeight;
				}
								
				is = context.getContentResolver().openInputStream(ASPMediaStore.Images.Media.getEntryUri(mContent.sourceId));
				bmp = BitmapFactory.decodeStream(is);
				is.close();
				is = null;
				
				if (bmp == null) {
					throw new IOException("Could not decode image file.");
				}
				
				
				// If no external files directory is available, the IOException catch ends the task
				// and the Content keeps pointing at the original.
				File dlnaCacheDir = context.getExternalFilesDir("dlna_image_cache");
				if (dlnaCacheDir == null) {
					throw new IOException("Could not get external storage directory.");					
				}
				
				// Choosing the output file first prunes the cache, so at most one older file
				// remains beside the one being written.
				outFile = getOutputFile(dlnaCacheDir, mContent.displayName);
				os = new FileOutputStream(outFile);
				Matrix matrix = new Matrix();		
				// The rotation matrix bakes the stored orientation into the pixels of the scaled
				// bitmap.
				matrix.postRotate(mContent.imageInfo.getOrientation());			
				final Bitmap resizeBmp = Bitmap.createScaledBitmap(bmp, mResizeWidth, mResizeHeight, true);
				final Bitmap rotatedBmp = Bitmap.createBitmap(resizeBmp, 0, 0, resizeBmp.getWidth(), resizeBmp.getHeight(), matrix, true);
				rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.close();
				
				rotatedBmp.recycle();
				resizeBmp.recycle();
				os = null;
				// After a successful write the item is treated as local content. The device id
				// becomes the local device, so updateInfo takes its local branch, and the mime
				// type, URI and stored dimensions describe the new JPEG.
				mContent.deviceId = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice().getId();
				mContent.mimeType = "image/jpeg";
				mContent.uri = outFile.getAbsolutePath();
				mContent.imageInfo.setOrientation(mContent.imageInfo.getOrientation());
				mContent.imageInfo.setFullWidth( mResizeWidth );
				mContent.imageInfo.setFullHeight( mResizeHeight );

				if(LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "ReSizeImageTask::resized width : " + mContent.imageInfo.getFullWidth());
					Log.d(TAG, "ReSizeImageTask::resized height : " + mContent.imageInfo.getFullHeight());
				}
				
			}
			catch (OutOfMemoryError e) {
				Log.d(TAG, "Resize image failed.", e);
			} catch (IOException e) {
				Log.d(TAG, "Resize image failed.", e);
			} finally {
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(is);
			}

			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "ReSizeImageTask::doInBackground: after reformating, content : " + mContent);				
			}
			return mContent;
		}
		
		@Override
		protected void onPostExecute(Content result) {
			if (result != null) {	
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "ReSizeImageTask::onPostExecute: result " + result);					
				}
				// Re-enters init with reformatting and resizing both disabled, so the converted
				// item is not processed again.
				init(true, true, result, advancePlaylistOnError, onInitCompleteListener);
			}
		}
		
		/**
		 * Names the cache file after the URL-safe, unpadded Base64 of the display name, so the
		 * same name always maps to the same file. An empty name falls back to the source and media
		 * ids.
		 */
		private File getOutputFile(File dlnaCacheDir, String displayName) {			
			removeOldestCacheFiles(dlnaCacheDir);
			
			String newFileName = null;
		    if (!TextUtils.isEmpty(displayName)) {
		    	newFileName = new String(Base64.encode(displayName.getBytes(), Base64.NO_PADDING |  Base64.URL_SAFE | Base64.NO_WRAP));
		    }
		    else {
		        newFileName = "" + mContent.sourceId + '_' + mContent.sourceMediaId + '_' + mContent.displayName + "_resize";
		    }
		    
		    return new File(dlnaCacheDir, newFileName + ".jpg");
		}

		/**
		 * Sorts the regular files oldest first by modification time and deletes from the front
		 * until MAX_CACHE_FILE_COUNT remain. Example: with three files and a limit of one, the two
		 * oldest are deleted and the newest is kept.
		 */
		private void removeOldestCacheFiles(File dlnaCacheDir) {
			File[] files = dlnaCacheDir.listFiles(new FileFilter() {					
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile();
				}
			});
			
			ArrayList<File> listFile = new ArrayList<File>(Arrays.asList(files));
			Collections.sort(listFile, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
				}
			});
			
			for (int idx = 0, cnt = listFile.size(); (cnt - idx) > MAX_CACHE_FILE_COUNT; idx++) {					
				listFile.get(idx).delete();
			}
		}
	}

	/**
	 * Same pipeline as ReSizeImageTask without scaling or rotation. It decodes the PNG or GIF from
	 * its media store entry and rewrites it as a quality 90 JPEG in the cache. It then re-enters
	 * init with reformatting disabled but resizing still allowed, so a large image can be resized
	 * next.
	 */
	private class ReformatImageTask extends AsyncTask<Object, Void, Content> {
		private final int MAX_CACHE_FILE_COUNT = 1;
		
		private Content mContent = null;
		private Boolean advancePlaylistOnError = new Boolean(false);
		private OnInitCompleteListener onInitCompleteListener = null;
	
		@Override
		protected Content doInBackground(Object... params) {			
			mContent = (Content)params[0];			
			advancePlaylistOnError = (Boolean)params[1];
			onInitCompleteListener = (OnInitCompleteListener)params[2];
			
			InputStream is = null;
			OutputStream os = null;
			
			final Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "ReformatImageTask::doInBackground: before reformating, content : " + mContent);				
			}
			try {
				final Bitmap bmp;
				final File outFile;
				
				is = context.getContentResolver().openInputStream(ASPMediaStore.Images.Media.getEntryUri(mContent.sourceId));
				bmp = BitmapFactory.decodeStream(is);
				is.close();
				is = null;
				
				if (bmp == null) {
					throw new IOException("Could not decode image file.");
				}
				
				
				File dlnaCacheDir = context.getExternalFilesDir("dlna_image_cache");
				if (dlnaCacheDir == null) {
					throw new IOException("Could not get external storage directory.");					
				}
				
				outFile = getOutputFile(dlnaCacheDir, mContent.displayName);
				os = new FileOutputStream(outFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.close();
				bmp.recycle();
				os = null;
				mContent.deviceId = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice().getId();
				mContent.mimeType = "image/jpeg";
				mContent.uri = outFile.getAbsolutePath();
				
			}
			catch (OutOfMemoryError e) {
				Log.d(TAG, "Reformat image failed.", e);
			} catch (IOException e) {
				Log.d(TAG, "Reformat image failed.", e);
			} finally {
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(is);
			}

			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "ReformatImageTask::doInBackground: after reformating, content : " + mContent);				
			}
			return mContent;
		}
		
		@Override
		protected void onPostExecute(Content result) {
			if (result != null) {				
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "ReformatImageTask::onPostExecute: result " + result);					
				}
				init(true, false, result, advancePlaylistOnError, onInitCompleteListener);
			}
		}
		
		private File getOutputFile(File dlnaCacheDir, String displayName) {			
			removeOldestCacheFiles(dlnaCacheDir);
			
			String newFileName = null;
		    if (!TextUtils.isEmpty(displayName)) {
		    	newFileName = new String(Base64.encode(displayName.getBytes(), Base64.NO_PADDING |  Base64.URL_SAFE | Base64.NO_WRAP));
		    }
		    else {
		        newFileName = "" + mContent.sourceId + '_' + mContent.sourceMediaId + '_' + mContent.displayName + "_reformat";
		    }
		    
		    return new File(dlnaCacheDir, newFileName + ".jpg");
		}

		private void removeOldestCacheFiles(File dlnaCacheDir) {
			File[] files = dlnaCacheDir.listFiles(new FileFilter() {					
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile();
				}
			});
			
			ArrayList<File> listFile = new ArrayList<File>(Arrays.asList(files));
			Collections.sort(listFile, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
				}
			});
			
			for (int idx = 0, cnt = listFile.size(); (cnt - idx) > MAX_CACHE_FILE_COUNT; idx++) {					
				listFile.get(idx).delete();
			}
		}
	}

	@Override
	public void close() {
		Log.i(TAG, "close() is called.");
		releaseConnectionToPlayer();
		
		stop();
		
		avPlayer = null;
		
		phoneCallPauseListener.stop();
		
		if (currentPlaylist.getOwningPlayer() == this) {
			currentPlaylist.takeOwnership(null, this);
		}
		if (mShouldClearAllowedIP && -1 != currentSourceDeviceId) {
			SlinkDLNAUtils.getInstance(mContext).clearDMRIP(currentSourceDeviceId);
		}
	}

	private void releaseConnectionToPlayer() {
		releaseWakeLock();
		cancelPlayerProgressPoller();
		
		removeRemotePlayerListeners();
	}

	@Override
	public void stop() {
		if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::stop: hashCode: " + this.hashCode() + 
            		", our state" + getState() + 
            		", player state: " + remoteDeviceState + 
            		", mDuration: " + mDuration + 
            		", currentPosition: " + mCurrentPosition);
        }
		
		setState(AudioPlayerState.STOPPED);

		if (avPlayer != null && !(ASFCompatibility.isContentChanged(remoteDeviceState))) {
			try {
				
				if (needToStop()) {
					if (!isAlreadyStopped) {
						Log.d(TAG, "stop() - avPlayer.stop() is called.");
						avPlayer.stop();
						notifyStateChanged();
					} else {
						Log.w(TAG, "stop() - avPlayer.stop() is ignored because isAlreadyStopped is true");
					}
					isAlreadyStopped = true;
				} else {
					Log.d(TAG, "stop() - avPlayer.stop() is useless.");
				}
			}
			catch (Exception e) {
				if (LOG_LEVEL.value() <= Log.WARN) {
					Log.w(TAG, "stop: Exception caught during ASF stop: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns false only when the last device error was CONTENT_NOT_AVAILABLE and the content is
	 * not video. Both stop and onUnknown consult it.
	 */
	private boolean needToStop() {
		boolean needToStop = true;
		
		switch (mDeviceChangedLastError) {
		case CONTENT_NOT_AVAILABLE:
			if (getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
				needToStop = false;
			}
			break;

		default:
			break;
		}
		
		return needToStop;
	}

	/**
	 * Takes a target in milliseconds and sends whole seconds to the renderer; for example, 90500
	 * ms sends 90. The current position is saved so updatePlayerState can tell when a PLAYING
	 * report reflects the new position. Without a handle the call is ignored.
	 */
	public void seek(long targetTime) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "seek: targetTime: " + (targetTime / 1000));
        }
		if (avPlayer != null) {
			setState(AudioPlayerState.SEEK_PENDING);
			mSeekToPosition = (int) targetTime;
			mSeekOriginalPosition = mCurrentPosition;
			this.avPlayer.seek(targetTime / 1000);
		}
	}

	@Override
	public void pause() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "pause: current state:" + this.getState().name());
        }
		switch (this.getState()) {
		case STARTED:
		case SEEK_PENDING:
			if (this.avPlayer != null) {
				this.avPlayer.pause();
			}
			setState(AudioPlayerState.PAUSED);
			break;

		case PAUSED:
		case STOPPED:
		case IDLE:
		case END:
			break;

		case BUFFERING:
		case PREPARED:
		case FAILED:
		default:
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "::pause: stop() => called in invalid state: " + getStateName(this.getState()));
			}
			break;
		}
	}

	@Override
	public void resume() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "resume invoked!");
        }
		if ((avPlayer != null) && (this.getState() != AudioPlayerState.BUFFERING)) {
			this.setState(AudioPlayerState.STARTED);
			this.avPlayer.resume();
			this.pollForPlayerProgress();
		}
	}

	/**
	 * Captions are fetched only for a non-blank caption URI on a known source device that uses the
	 * SLINK transport and whose web server is reachable.
	 */
	private boolean shouldDownloadCaptionFiles(int deviceId, String captionURI) {
		boolean downloadFiles;
		
		IDevice srcDevice = dataModel.getDeviceById(deviceId);
		
		downloadFiles = StringUtils.isNotBlank(captionURI) && 
				srcDevice != null && 
				srcDevice.isDeviceTransportType(SlinkDeviceTransportType.SLINK) && 
				srcDevice.isWebServerReachable();
		
		return downloadFiles;
	}

	@Override
	public void requestVolumeChange(int newVolume, boolean forceVolumeChange) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::requestVolumeChange:: current volume: " + this.volume + ", current requested volume: " + this.requestedVolume + ", new requested volume: " + newVolume);
        }
		if (newVolume < 0 || newVolume > MAX_VOLUME) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "requestVolumeChange: new volume out of bounds. must be between 0 and " + MAX_VOLUME +  ". new volume: " + newVolume);
	        }
		}
		else if ((newVolume == this.requestedVolume) && !forceVolumeChange) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "requestVolumeChange: new volume same as current, ignoring.");
	        }
		}
		else {
			ServiceProvider serviceProvider = ServiceLocator.get(ServiceProvider.class);
			if (this.avPlayer == null || serviceProvider == null) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "requestVolumeChange: DLNA player or ASF service provider not initialized.");
		        }
			}
			else {
				if (muted) {
				    setMuted(false);
				}
				
		        if (mWaitingForSetVolumeResponse && !forceVolumeChange) {
		        	if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "requestVolumeChange: Waiting for set volume response. Storing new volume: " + newVolume);
			        }			
		        } else {
		        	if (LOG_LEVEL.value() <= Log.DEBUG) {
		  	            Log.d(TAG, "requestVolumeChange: Not waiting for set volume response. Setting volume to: " + newVolume);
		        	}
		  	        this.avPlayer.setVolume(newVolume);
		  	        mWaitingForSetVolumeResponse = true;
		        }
				// Recorded in both branches, so getVolume and volumeUp build on the latest
				// request.
				this.requestedVolume = newVolume;
			}
		}
	}
	
	/**
	 * Restarts the once-per-second poller, which is not run for images. Each tick copies avPlayer
	 * into a local, so all checks and calls in one tick use the same handle.
	 */
	private void pollForPlayerProgress() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::pollForPlayerProgress:");
        }
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE != getMediaType()) {
		
			final Runnable poller = new Runnable() {
				@Override
				public void run() {
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
                        Log.v(TAG, "pollForPlayerProgress::run()");
                    }
		
					final AVPlayer player = avPlayer;
					if (player != null) {
						int currentRequestCount = ++requestCount;
		
						// Duration is requested on every tick until it is known, but only while
						// the renderer reports PLAYING.
						if ((mDuration == 0 || mDuration == -1) && (remoteDeviceState == AVPlayerState.PLAYING)) {
							player.getMediaInfo();
						}
						// Position is polled only while the renderer is playing or paused and no
						// seek is pending, so a seek's own reply sets the position. Every fifth
						// tick asks regardless; other ticks ask only when no earlier ordinary
						// request is still awaiting its reply.
						if (((remoteDeviceState == AVPlayerState.PLAYING) || (remoteDeviceState == AVPlayerState.PAUSED))
								&& !getState().equals(AudioPlayerState.SEEK_PENDING)) {
							if (currentRequestCount % 5 == 0) {
								player.getVolume();
								player.getPlayPosition();
							} else if (!mDiscardGetPlayPositionResponse) {
								player.getPlayPosition();
								mDiscardGetPlayPositionResponse = true;
							}
						}
		
						// Example: ticks 1 to 4 poll position at most, and tick 5 also asks for
						// volume and state and resets the counter, so state is checked about every
						// five seconds.
						if (currentRequestCount % 5 == 0) {
							player.getState();
		
							requestCount = 0;
						}
		
						final long currentTime = System.currentTimeMillis();
						// Example: with a last state report at t, a tick at t plus 31000 ms
						// exceeds the 30000 ms heartbeat and the player fails through onUnknown.
						// onUnknown also zeroes the timestamp, so this fires once.
						if (mDMRTimestamp > 0 && (currentTime - mDMRTimestamp > DMR_HEARBEAT_TIME)) {
							if (LOG_LEVEL.value() <= Log.DEBUG) {
								Log.d(TAG, "pollForPlayerProgress::run(): DMR has not communicated in " + (currentTime - mDMRTimestamp)
										/ 1000 + " seconds. Canceling play.");
							}
							RemoteAudioPlayerForL.this.onUnknown();
						}
					}
				}
			};
			if (this.pollerHandle != null) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "pollForPlayerProgress: cancelling existing pollerHandle.");
		        }
				this.pollerHandle.cancel(true);
				this.pollerHandle = null;
			}
			this.pollerHandle = scheduler.scheduleAtFixedRate(poller, 0, 1000, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Records a renderer state from events or replies and turns transitions into local callbacks.
	 * Repeated reports of the same state mostly fire nothing, which limits notifications to real
	 * changes. Without a handle the report is ignored.
	 */
	private void updatePlayerState(AVPlayerState newState) {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "updatePlayerState: current remoteDeviceState:" + remoteDeviceState);
        }
		if (this.avPlayer != null) {
			AVPlayerState oldState = remoteDeviceState;
			// Any report refreshes the heartbeat except STOPPED after STOPPED. A renderer that
			// stays stopped after a play request therefore still times out.
			if ((oldState != newState) || (oldState != AVPlayerState.STOPPED)) {
				mDMRTimestamp = System.currentTimeMillis();
			} 
			remoteDeviceState = newState;
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "updatePlayerState: oldState:" + oldState.name() + ", new state:" + newState.name());
            }
			switch (newState) {
				case PLAYING:
					// During a seek, PLAYING ends it only once the tracked position has passed the
					// target in the seek's direction. Example: seeking forward from 60000 to
					// 120000 ms waits for a position of at least 120000. Seeking back from 120000
					// to 30000 ms accepts any position below 120000. Outside a seek, PLAYING
					// counts only when it follows STOPPED, PAUSED or BUFFERING.
					if (getState() == AudioPlayerState.SEEK_PENDING
							&& ((mSeekToPosition >= mSeekOriginalPosition && mCurrentPosition >= mSeekToPosition)
							|| (mSeekToPosition < mSeekOriginalPosition && mCurrentPosition < mSeekOriginalPosition))) {
						onPlaying();
					} else if ((oldState == AVPlayerState.STOPPED) || (oldState == AVPlayerState.PAUSED) || (oldState == AVPlayerState.BUFFERING)) {
						onPlaying();	
					}
					break;
			
				case PAUSED:
					if ((oldState == AVPlayerState.PLAYING) || (oldState == AVPlayerState.BUFFERING)) {						
						onPaused();
					} 
					break;
			
				case STOPPED:
						// Stopping is reported only when it follows an active state, so repeated
						// STOPPED reports do not rerun the completion check.
						if ((oldState == AVPlayerState.PLAYING) || (oldState == AVPlayerState.PAUSED)
							|| (oldState == AVPlayerState.BUFFERING)) {
							onStopped();
						}
					break;
					
				case BUFFERING:
					if (oldState != AVPlayerState.BUFFERING) {
						onBuffering();
					}
					break;
					
				case UNKNOWN:
					// UNKNOWN after an active state fails the player unless the local state is
					// already END.
					if (this.getState() != AudioPlayerState.END) {
						if ((oldState == AVPlayerState.PLAYING) || (oldState == AVPlayerState.PAUSED)
								|| (oldState == AVPlayerState.BUFFERING)) {
							onUnknown();
						}
					}
					break;
			
				default:
					// Other states are acted on only when they count as content-changed, fall
					// outside the ignore window after a play, and follow an active state.
					if (ASFCompatibility.isContentChanged(remoteDeviceState) && !shouldIgnoreContentChanged()) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
				            Log.d(TAG, "updateDeviceState: Received CONTENT_CHANGED state!");
				        }
						if ((oldState == AVPlayerState.PLAYING) || (oldState == AVPlayerState.PAUSED)
								|| (oldState == AVPlayerState.BUFFERING)) {
							onContentChanged();
						}
					}
					else {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
				            Log.d(TAG, "updatePlayerState: Invalid state: current state: " + oldState.name() + ", new state: " + newState.name());
				        }
					}
					break;
			}
		}
	}
	
	
	/**
	 * During a seek the local state is kept. In every case the heartbeat and content-changed
	 * timestamps are zeroed, which switches off the heartbeat check and closes the ignore window.
	 */
	public void onStopped() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "onStopped: mDuration: " + mDuration + ", currentPosition: " + mCurrentPosition);
		}
		if (!(getState().equals(AudioPlayerState.SEEK_PENDING))) {
			
			setState(AudioPlayerState.STOPPED);

			long estimatedPosition = mCurrentPosition;
			if (mLastRemotePositionUpdate > 0) {
				estimatedPosition += (System.currentTimeMillis() - mLastRemotePositionUpdate);
			}
			// A stop counts as completion when the estimated position is within 1.5 s of the end.
			// The estimate is the last reported position plus the time since that report. For
			// example, duration 180000 and position 178000 reported 1000 ms ago give 179000, a gap
			// of 1000, so the item is complete. An unknown duration (0 or -1) never completes here.
			if (mDuration > 0 && (mDuration - estimatedPosition) < 1500) {
				onMediaCompleted();
			}
			else {
				notifyStateChanged();
			}
		}
		mDMRTimestamp = 0;
		mContentChangedTimestamp = 0;
	}
	
	/**
	 * Clears the seek bracket, so a later PLAYING report is not tested against an old seek.
	 */
	public void onPlaying() {
		setState(AudioPlayerState.STARTED);

		mSeekToPosition = 0;
		mSeekOriginalPosition = 0;
		notifyStateChanged();
	}
	
	/**
	 * Fails the player and drops the wake lock, poller and listeners but sends no stop, so the
	 * renderer is left with whatever content it now has.
	 */
	public void onContentChanged() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
	        Log.d(TAG, "onContentChanged: DLNA device state is CONTENT_CHANGED, closing player.");
	    }
		
		setState(AudioPlayerState.FAILED);
		releaseConnectionToPlayer();
		notifyStateChanged();
	}
	
	public void onPaused() {
		setState(AudioPlayerState.PAUSED);
		notifyStateChanged();
	}
	
	public void onBuffering() {
		setState(AudioPlayerState.BUFFERING);
		notifyStateChanged();
	}
	
	/**
	 * Fails the player. Unless needToStop declines, it first releases the connection and stops, so
	 * the state passes through STOPPED before FAILED. Zeroing the timestamps keeps the heartbeat
	 * check from firing again.
	 */
	public void onUnknown() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
	        Log.d(TAG, "onUnknown: DLNA device  state is UNKNOWN, closing player.");
	    }

		if (needToStop()) {
			releaseConnectionToPlayer();
			stop();
		}
		setState(AudioPlayerState.FAILED);
		notifyStateChanged();
		mDMRTimestamp = 0;
		mContentChangedTimestamp = 0;
	}
	
	
	@Override
	public void reset() {
		
		if(LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "::reset: current state: " + getStateName(getState()));
		}
		
		super.reset();
		
		notifyStateChanged();
	}

	/**
	 * Runs once per item because of mediaCompleted. The completion listener is notified first.
	 * With auto-advance on, audio and video call playNext(false) and broadcast if it returns
	 * false. Other media follow the repeat mode: none behaves the same way, all calls
	 * playNext(true), and single restarts at offset 0 and clears mediaCompleted so the next end
	 * counts again.
	 */
	private void onMediaCompleted() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "onMediaCompleted: media played to completion.");
        }
		if (!mediaCompleted) {
			mediaCompleted = true;
			mCurrentPosition = 0;
			notifyOnCompletedListener();
			
			if (this.autoAdvanceOnComplete) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "onMediaCompleted: advancing to next track;");
		        }
				if (getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO || getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
					if (!playNext(false)) {
						notifyStateChanged();
					}
				}
				else {
					switch (IAudioPlayer.getRepeatMode()) {
						case REPEAT_NONE:
							if (!playNext(false)) {
								notifyStateChanged();
							}
							break;
						case REPEAT_ALL:
							playNext(true);
							break;
						case REPEAT_SINGLE:
							startAtOffset(0);
							mediaCompleted = false;
							break;
						default:
							throw new IllegalStateException("Unrecognized repeat mode " + IAudioPlayer.getRepeatMode());
					}
				}
			}
		}
	}
	
	/**
	 * Reports only real changes, and only when no set request is outstanding, so intermediate
	 * replies during a burst of requests do not reach the listener.
	 */
	private void onVolumeChanged(int newVolume) {
		if ((newVolume != volume) && !mWaitingForSetVolumeResponse) {
			setVolume(newVolume);
			notifyVolumeChangedListener(newVolume);
		}
	}


	/**
	 * Runs on the handler's thread. Without a completion listener a state broadcast is sent
	 * instead, so observers still hear of the change.
	 */
	private void notifyOnCompletedListener() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (onCompletedListener != null) {
						onCompletedListener.onCompleted(currentSourceId);
					}
					else {
						notifyStateChanged();
					}
				}
				catch (Exception e) {
					Log.e(TAG, "notifyOnCompletedListener: Exception caught.", e);
				}
			}
		});
	}


	private void notifyVolumeChangedListener(final int newVolume) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (volumeChangedListener != null) {
						volumeChangedListener.onVolumeChanged(newVolume);
					}
				}
				catch (Exception e) {
					Log.e(TAG, "notifyOnCompletedListener: Exception caught.", e);
				}
			}
		});
		
	}

	@Override
	protected synchronized void setState(final AudioPlayerState state) {
		if (this.getState() != AudioPlayerState.STOPPED && this.getState() != AudioPlayerState.FAILED) {
			isAlreadyStopped = false;
		}
		super.setState(state);
	}
	
	
	/**
	 * Broadcasts a state change locally with the renderer id as an extra. Posting to the handler
	 * lets any thread call this, and failures are logged rather than thrown.
	 */
	private void notifyStateChanged() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Intent updateIntent = new Intent("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
					updateIntent.putExtra("com.bridatix.asp.util.IAudioPlayer.remoteId", mRemoteDLNAId);
					ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(updateIntent);
				}
				catch (Exception e) {
					Log.e(TAG, "notifyStateChanged: Exception caught.", e);
				}
			}
		});
	}
	

	/**
	 * cancel(true) also interrupts a tick in progress. The handle is cleared so
	 * pollForPlayerProgress starts fresh.
	 */
	private void cancelPlayerProgressPoller() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "cancelPlayerProgressPoller: ");
        }
		if (this.pollerHandle != null) {
			boolean taskCancelled = this.pollerHandle.cancel(true);
			Log.d(TAG, "cancelPlayerProgressPoller: task cancelled: " + taskCancelled);
			this.pollerHandle = null;
		}
	}
	
	/**
	 * Sends the mute to the renderer when one is bound and records it locally at once. The mute
	 * reply later overwrites the field with the renderer's value.
	 */
	public void setMuted(boolean muted) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "setMute invoked.");
        }
		if (avPlayer != null) {
			avPlayer.setMute(muted);
		}
		this.muted = muted;
	}

	/**
	 * Wakes the screen to a dim state only if it is off, using a wake lock that releaseWakeLock
	 * releases.
	 */
	private void getWakeLock() {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		if ((pm != null) && !pm.isScreenOn()) {
			mScreenOnWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mfl_RemoteAudioPlayerForL");
			mScreenOnWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mScreenOnWakeLock != null) {
			mScreenOnWakeLock.release();
			mScreenOnWakeLock = null;
		}
	}

	/**
	 * Binds the renderer for the current remote id and builds the Item to send. Content on the
	 * local device, or on an unknown device, becomes a LocalContentBuilder item from its URI.
	 * Content on other devices gets an HTTP URI from SlinkMediaStore chosen by media type,
	 * preferring a same access point URI when allowed. Any failure leaves mItem null, which the
	 * init callers report as failure.
	 */
	private void updateInfo(final Content song) {
		
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "updateInfo invoked.");
        }
		
		if (!init(mRemoteDLNAId)) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "updateInfo: init(" + mRemoteDLNAId + ") failed.");
	        }
		}
		else {
			// The wake lock is taken only after a successful bind and before the item is sent.
			getWakeLock();
	
			this.mDuration = song.duration;
			// Duration and bookmark come from the item. The bookmark becomes the offset used when
			// a play reply for another item triggers a restart.
			this.mStartingOffset = song.bookmark;
			// Playback and event listeners are registered before the item is built and played, so
			// replies to the first play reach this player.
			this.registerResponseHandler();
			this.registerEventListener();	
	
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "updateInfo: song info:" + song);
	        }
			
			String pathCaption = null;
			final IDevice currentDevice = dataModel.getDeviceById(song.deviceId);
	
			// A null device is treated as local.
			if ((currentDevice == null) || (currentDevice.getDeviceTransportType() == SlinkDeviceTransportType.LOCAL)) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "updateInfo: Selected device is local");
		        }
                
                if (song.uri != null
                		) {

                    final LocalContentBuilder localContentBuilder = new LocalContentBuilder(song.uri, song.mimeType);
		
					localContentBuilder.setTitle(song.title);
					// The caption comes from loadCaptionData, and only local items use it.
					if (caption != null) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
				            Log.d(TAG, "updateInfo: setting caption file to: " + caption);
				        }						
						ASFCompatibility.setSubtitle(localContentBuilder, caption);	
					}

					this.mItem = localContentBuilder.build();
                    if (mItem == null) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
			                Log.d(TAG, "updateInfo: localContentBuilder failed to create mitem. uri: " + song.uri);
			            }
                    }
                    else {
                    	if (LOG_LEVEL.value() <= Log.DEBUG) {
				            Log.d(TAG, "updateInfo: mitem created: uri:" + mItem.getURI() + ", caption path: " + mItem.getSubtitle());
				        }
                    }
                }
                else {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
		                Log.d(TAG, "upateInfo: image path is null!");
		            }
                }
			}
			else {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "updateInfo: Source is not local and Renderer is ASP Device.");
		        }
    		
                if (song.sourceMediaId != null
                        ) {
                	Uri contentURI = null;

    				boolean useSamePort = false;

                	// For images a same access point URI is used whenever one is present, without
                	// the ACCESS_SAMEAP_ALLOWED check that audio and video apply.
                	if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()){
                		final SlinkMediaStore.Images.Media.ImagesUriBatch imageUriBatch = SlinkMediaStore.Images.Media.getImageUriBatch(mContext.getContentResolver(), song.sourceId);

						if (imageUriBatch == null) {
                            if (LOG_LEVEL.value() <= Log.ERROR) {
                                Log.e(TAG, "updateInfo: ImagesUriBatch is null");
                            }
                            return;
                        }

                        Uri sameApImageUri = imageUriBatch.getSameAccessPointUri();
						
						if (sameApImageUri != null) {
                        	useSamePort = true;
							contentURI = imageUriBatch.getSameAccessPointUri();
						} else {
							contentURI = imageUriBatch.getHttpProxyUri();
						}
                	} else if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == getMediaType()){
                            final SlinkMediaStore.Video.Media.VideoUriInfoBatch videoUriInfoBatch = SlinkMediaStore.Video.Media.getVideoUriInfoBatch(mContext.getContentResolver(), song.sourceId);
                            if (videoUriInfoBatch == null) {
                                if (LOG_LEVEL.value() <= Log.ERROR) {
                                    Log.e(TAG, "updateInfo: VideoUriBatch is null");
                                }
                                return;

                			}
                            
                            // Same access point delivery is used when it is allowed and available.
                            // An SPC source with a caption still uses that URI but turns
                            // useSamePort off, because, as the log states, subtitles are supported
                            // only in relay mode. Otherwise the proxy URI is used, and the caption
                            // comes from the item when same access point URIs exist, or else from
                            // the proxy batch.
                            if (RemoteAudioPlayer.ACCESS_SAMEAP_ALLOWED && videoUriInfoBatch.getSameAccessPointUris() != null) {
                            	useSamePort = true;
                                contentURI = videoUriInfoBatch.getSameAccessPointUris().getVideoUri();
                                if (currentDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC && song.captionURI != null) {
                                	
                                	Log.d(TAG, "usingMediaPort set false " +
                                			"because webContentBuilder is supported setSubtitle() only in RELAY mode.");
                                	useSamePort = false;
                                } 
                                pathCaption = song.captionURI;
                            } else {
                                contentURI = videoUriInfoBatch.getHttpProxyUris().getVideoUri();								
                                if (videoUriInfoBatch.getSameAccessPointUris() != null) {
                                    pathCaption = song.captionURI;
                                }
                                else if (videoUriInfoBatch.getHttpProxyUris().getCaptionUri() != null) {
                                	pathCaption = videoUriInfoBatch.getHttpProxyUris().getCaptionUri().toString();
                                }
                            }
                                                		
                            if (LOG_LEVEL.value() <= Log.DEBUG) {
                                Log.d(TAG, "pathCaption: " + pathCaption);
                            }
                            
                		
                	} else if (MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO == getMediaType()) { //MediaType == Audio                	    
                		final SlinkMediaStore.Audio.Media.AudioUriBatch audioUriBatch = SlinkMediaStore.Audio.Media.getAudioUriBatch(mContext.getContentResolver(), song.sourceId);
						if (audioUriBatch == null) {
							if (LOG_LEVEL.value() <= Log.ERROR) {
                                Log.e(TAG, "updateInfo: AudioUriBatch is null");
                            }
                            return;
						}


    	            if( RemoteAudioPlayer.ACCESS_SAMEAP_ALLOWED && audioUriBatch.getSameAccessPointUri()!= null) {
    	            	useSamePort = true;
    		            contentURI = audioUriBatch.getSameAccessPointUri();
                    } else {
                    	contentURI = audioUriBatch.getHttpProxyUri();
                    }
                	} else {
                       if (LOG_LEVEL.value() <= Log.ERROR) {
                            Log.e(TAG, "upateInfo: getMediaType is null!");
                        }
                       return;
                	}
                
					// Duration for web storage sources is forced to -1, meaning unknown, so the
					// poller fetches it from the renderer once playing.
					if(currentDevice.getDeviceTransportType()==SlinkDeviceTransportType.WEB_STORAGE) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
		                    Log.d(TAG, "updateInfo: DeviceTransportType: WEB_STORAGE");
		                }
						this.mDuration =-1;
					}

					if (contentURI == null) {
                        if (LOG_LEVEL.value() <= Log.ERROR) {
                            Log.e(TAG, "upateInfo: contentUri is null!");
                        }                        
                        return;
                    }

					// The mp3 mime type is normalized to audio/mpeg before the item is built.
					String mimeType = song.mimeType;
					if (StringUtils.equalsIgnoreCase("audio/mp3", mimeType)) {
						mimeType = "audio/mpeg";
					}
					Item.WebContentBuilder webContentBuilder = new Item.WebContentBuilder(contentURI, mimeType);

					webContentBuilder.setTitle(song.title);
					if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
						ASFCompatibility.setAlbumTitle(webContentBuilder, song.album);
						ASFCompatibility.setArtist(webContentBuilder, song.artist);
					}

					if (pathCaption != null) {
						ASFCompatibility.setSubtitle(webContentBuilder, pathCaption);
					}

					// For PC sources the renderer's IP is registered as allowed for the source
					// device. The flag makes the next init or close clear it.
					if (currentDevice.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
						IDLNADevice currentDLNA = dataModel.getDLNADeviceByDLNAId(mRemoteDLNAId);
						if (currentDLNA != null) {
							SlinkDLNAUtils.getInstance(mContext).setAllowedDMRIP(currentSourceDeviceId, currentDLNA.getIpAddress());
							mShouldClearAllowedIP = true;
						}
					}

					ASFCompatibility.setDeliveryMode(avPlayer, webContentBuilder, useSamePort, currentDevice);
                	this.mItem = webContentBuilder.build();
                        if (this.mItem == null) {
                            if (LOG_LEVEL.value() <= Log.DEBUG) {
                                Log.d(TAG, "updateInfo: webContentBuilder failed to create mitem.");
                            }
                        }
                        else {
                            if (LOG_LEVEL.value() <= Log.DEBUG) {
                                Log.d(TAG, "updateInfo: webContentBuilder created mitem: contentUri:" + contentURI + ", captionURI: " + mItem.getSubtitle());
                            }
                        }
                }
                else {
                	if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "upateInfo: image path is null!");
                    }
                }
			}
                    
			// For images, the stored orientation is passed to the image viewer adapter.
			if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
				if (avPlayer != null && avPlayer instanceof AVPlayerAdapterForL && song.imageInfo != null) {
					((AVPlayerAdapterForL)avPlayer).setOrientation(song.imageInfo.getOrientation());
				} else {
					Log.w(TAG, "updateInfo: unexpected status of avPlayer. should be checked. (avPlayer:" + avPlayer + ", imageInfo:" + song.imageInfo );
				}
			}					

		}
	}
	
	/**
	 * Routes unsolicited renderer state changes. A content change outside the ignore window fails
	 * the player at once. A reported error is recorded and fails the player, except
	 * CONTENT_NOT_AVAILABLE during an UNKNOWN to STOPPED change, which is dropped. Everything else
	 * goes to updatePlayerState.
	 */
	private void registerEventListener() {
		avPlayer.setEventListener(new IAVPlayerEventListener() {

			@Override
			public void onDeviceChanged(AVPlayerState newState, ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
	                Log.d(TAG, "onDeviceChanged: current state: " + remoteDeviceState.name() + ", new state:" + newState);
	            }
				if (ASFCompatibility.hasContentChanged(remoteDeviceState, newState) && !shouldIgnoreContentChanged()) {
					remoteDeviceState = newState;
					onContentChanged();
 				} else if (error != ERROR.SUCCESS) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "onDeviceChanged: Error:" + error.name());
			        }
					if (error == ERROR.CONTENT_NOT_AVAILABLE 
						&& remoteDeviceState == AVPlayerState.UNKNOWN 
						&& newState == AVPlayerState.STOPPED) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "onDeviceChanged: ignore CONTENT_NOT_AVAILABLE action");
						}
						return;
					} 
					mDeviceChangedLastError = error;
					onUnknown();
					return;
 				}
				updatePlayerState(newState);
			}
		});
	}
	
	private void registerResponseHandler() {
		avPlayer.setResponseListener(new IAVPlayerPlaybackResponseListener() {

			@Override
			public void onPlayResponseReceived(Item item, final ContentInfo contentInfo, final ERROR error) {
				if (LOG_LEVEL.value() <= Log.VERBOSE && RemoteAudioPlayerForL.this.mItem != null && item != null) {
					Log.v(TAG, "onPlayResponseReceived: My Item: " + RemoteAudioPlayerForL.this.mItem + ", response Item: " + item
							+ ", err: " + error.name());
				}

				// Replies are matched to the current item by case-insensitive URI comparison. A
				// reply for this item releases the wake lock and fails the player on error. A
				// reply for another item while the renderer is not STOPPED re-sends this item, at
				// mStartingOffset when that is positive.
				if ((RemoteAudioPlayerForL.this.mItem != null) && (item != null)
						&& StringUtils.equalsIgnoreCase(mItem.getURI().toString(), item.getURI().toString())) {
					if (error != ERROR.SUCCESS) {
						if (LOG_LEVEL.value() <= Log.WARN) {
			                Log.w(TAG, "onPlayResponseReceived: error: " + error.name());
			            }
						RemoteAudioPlayerForL.this.onUnknown();
					}
					releaseWakeLock();
				}
				else {
					if (remoteDeviceState != AVPlayerState.STOPPED) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
					        Log.d(TAG, "onPlayResponseReceived: Response not for my content, restarting.");
					    }
						Log.i(TAG, "onPlayResponseReceived - mStartingOffset : "+mStartingOffset);
						if (mStartingOffset > 0) {
							RemoteAudioPlayerForL.this.play(mStartingOffset);
						}
						else {
							RemoteAudioPlayerForL.this.play();
						}
					} else {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "onPlayResponseReceived: Response not for my content, but my content hasn't started yet. Ignoring");
						}
					}
				}			
			}
			

			@Override
            public void onSeekResponseReceived(final long newCurrentPosition, final ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "onSeekResponseReceived. pos: " + newCurrentPosition + ", Error: " + error.name());
		        }
                if (error == ERROR.SUCCESS) {
                    mLastRemotePositionUpdate = System.currentTimeMillis();
                    mCurrentPosition = (int) (newCurrentPosition * 1000);
                    if (remoteDeviceState.equals(AVPlayerState.PAUSED)) {
                        mDiscardNextPositionResponse = true;
                    }
                    
                } else {
                    mDiscardNextPositionResponse = false;
                }
                switch (remoteDeviceState) {
                	case PLAYING:
                		onPlaying();
                		break;
                	case BUFFERING:
                		onBuffering();
                    	break;
                	case PAUSED:
                		onPaused();
                    	break;
                	case STOPPED:
                	default:
                        break;
                }
            }

			@Override
			public void onGetPlayPositionResponseReceived(long newPosition, ERROR error) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
		            Log.v(TAG, "onGetPlayPositionResponseReceived: position:" + newPosition + ", mDuration: " + mDuration + ", mCurrentPosition: " + mCurrentPosition);
		        }
				if (error != ERROR.SUCCESS) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "onGetPlayPositionResponseReceived: Error:" + error.name());
			        }
				} else {
					if (newPosition != 0 && !mDiscardNextPositionResponse) {
						mLastRemotePositionUpdate = System.currentTimeMillis();
						mCurrentPosition = (int) newPosition * 1000;
						hasReceivedPositionUpdates = true;
					}
					mDiscardNextPositionResponse = false;
					mDiscardGetPlayPositionResponse = false;
					
				}
			}

			@Override
			public void onGetStateResponseReceived(AVPlayerState newState, ERROR error) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
		            Log.v(TAG, "onGetStateResponseReceived: oldState:" + remoteDeviceState.name() + ", new state:" + newState.name() + ", err:"
		    				+ error.name());
		        }
				if (error == ERROR.SUCCESS) {
					updatePlayerState(newState);
				} 
			}

			@Override
			public void onStopResponseReceived(ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "onStopResponseReceived: Error: " + error.name());
		        }
				// SERVICE_NOT_CONNECTED is handled like success, recording the renderer as
				// STOPPED.
				if (error == ERROR.SUCCESS || error == ERROR.SERVICE_NOT_CONNECTED) { 
					updatePlayerState(AVPlayerState.STOPPED);
				} 
			}

			@Override
			public void onResumeResponseReceived(ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "onResumeResponseReceived: Error: " + error.name());
		        }
				// Only FAIL fails the player; other errors leave the state untouched.
				if (error == ERROR.SUCCESS) {
					 updatePlayerState(AVPlayerState.PLAYING);
				}
				else if (error == ERROR.FAIL) {
					 onUnknown();
				}
			}

			@Override
			public void onPauseResponseReceived(ERROR error) {
				if (LOG_LEVEL.canLog(Log.VERBOSE)) {
                    Log.v(TAG, "onPauseResponseReceived: err:" + error.name());
                }
				 if (error == ERROR.SUCCESS) {
					 updatePlayerState(AVPlayerState.PAUSED);
				}
			}

			@Override
			public void onGetMediaInfoResponseReceived(MediaInfo mediaInfo, ERROR error) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
		            Log.v(TAG, "onGetMediaInfoResponseReceived: duration:" + (mediaInfo != null ? mediaInfo.getDuration() : "null"));
		        }
				if (error != ERROR.SUCCESS) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "onGetMediaInfoResponseReceived: Error:" + error.name());
			        }
				} 
				else if (mDuration == 0 || mDuration == -1) {
					// Duration arrives in seconds and is stored in milliseconds, and only while it
					// is still unknown. Example: 215 becomes 215000.
					mDuration = mediaInfo.getDuration() * 1000;
				}
			}
		});
	}
	
	/**
	 * Handles volume and mute replies. A successful set reply that differs from the latest
	 * requested value re-sends that value forced and keeps the waiting flag; a match ends the
	 * wait. A failed set ends the wait and reports the last known volume, which onVolumeChanged
	 * drops because it is unchanged.
	 */
	private void registerVolumeResponseHandler() {
		avPlayer.setResponseListener(new IAVPlayerVolumeResponseListener() {

            @Override
            public void onSetVolumeResponseReceived(int responseVolume, ERROR error) {
            	if (error == ERROR.SUCCESS) {
                	if (LOG_LEVEL.value() <= Log.DEBUG) {
    	                Log.d(TAG, "onSetVolumeResponseReceived: setting volume to:" + responseVolume);
    	            }
                    if (responseVolume != requestedVolume) {
                    	if (LOG_LEVEL.value() <= Log.DEBUG) {
        	                Log.d(TAG, "onSetVolumeResponseReceived: player volume doesn't match desired. Player Volume: "
    	            				+ responseVolume + ", desired volume: " + requestedVolume);
        	            }
                    	requestVolumeChange(requestedVolume, true);
                    } else {
                    	mWaitingForSetVolumeResponse = false;
                    	requestedVolume  = -1;
                    }
                    onVolumeChanged(responseVolume);
                } else {
                	if (LOG_LEVEL.value() <= Log.DEBUG) {
	                    Log.d(TAG, "onSetVolumeResponseReceived: Error:" + error.name());
	                }
                	mWaitingForSetVolumeResponse = false;
                	requestedVolume = -1;
                	onVolumeChanged(volume);
                }
            }

            @Override
            public void onSetMuteResponseReceived(boolean responseMuted, ERROR error) {
            	if (error == ERROR.SUCCESS) {
                	if (LOG_LEVEL.value() <= Log.DEBUG) {
    	                Log.d(TAG, "onSetMuteResponseReceived: setting mute to:" + responseMuted);
    	            }
                    RemoteAudioPlayerForL.this.muted = responseMuted;
                } else {
                	if (LOG_LEVEL.value() <= Log.DEBUG) {
	                    Log.d(TAG, "onSetMuteResponseReceived: Error:" + error.name());
	                }
                }
            }

			@Override
			public void onGetVolumeResponseReceived(int volume, ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "onGetVolumeResponseReceived: volume:" + volume + ", error:" + error);
		        }
				if (error == ERROR.SUCCESS) {
					onVolumeChanged(volume);
				}
				else {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "onGetVolumeResponseReceived: Error received: " + error.name());
			        }
				}
			}

			@Override
			public void onGetMuteResponseReceived(boolean muted, ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
		            Log.d(TAG, "onGetMuteResponseReceived: muted:" + muted + ", error:" + error);
		        }
				if (error == ERROR.SUCCESS) {
					RemoteAudioPlayerForL.this.muted = muted;
				}
				else {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
			            Log.d(TAG, "onGetMuteResponseReceived: Error received: " + error.name());
			        }
				}
			}

        });
	}

	public boolean isMuted() {
		return (muted);
	}

	@Override
	public int getVolume() {
		// Example: with a reported 40 and a pending 45, this returns 45. Once the matching reply
		// clears the request, it returns the reported value.
		return (requestedVolume == -1) ? volume : requestedVolume;
	}
	
	public void setVolume(int volume) {
		this.volume = volume;
	}

	/**
	 * Starts a new play at the offset when the renderer is neither playing nor paused; otherwise
	 * it seeks. A state broadcast follows either way. isAlreadyStopped is cleared so a later stop
	 * reaches the renderer.
	 */
	@Override
	public void startAtOffset(final int position) {
		isAlreadyStopped = false;		
		if ((remoteDeviceState != AVPlayerState.PLAYING) && (remoteDeviceState != AVPlayerState.PAUSED)) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "startAtOffset: Currently not playing, starting at offset:" + position);
	        }
			this.play(position);
		}
		else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "startAtOffset: Currently playing or paused, seek to offset:" + position);
	        }
			isStartOffsetAdjustmentRequired = isAdjustOffsetAvailable;
			this.seek(position);
		}
		notifyStateChanged();
	}

	@Override
	public void play() {
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
			pauseLocalPlayer();
		}
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "play.");
        }

		if (this.avPlayer != null && mItem != null) {
			this.avPlayer.play(this.mItem, null);
			phoneCallPauseListener.start();
			mDMRTimestamp = System.currentTimeMillis();
			mContentChangedTimestamp = System.currentTimeMillis();
			this.pollForPlayerProgress();
			
		}
		else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "play: player not initialized, ignoring.");
	        }
		}
	}

	/**
	 * Requests permanent music-stream audio focus with a listener that ignores changes, so other
	 * focus holders receive a loss of focus. The focus is not abandoned here.
	 */
	private static void pauseLocalPlayer() {
		
		AudioManager mAudioManager;
		OnAudioFocusChangeListener mAudioFocusListener;

		final IASPApplication application = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
		Context context = (Context)application;
		
		mAudioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE);

		mAudioFocusListener = new OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
			    // not use
			}
		};    

		// Request audio focus for playback
		mAudioManager.requestAudioFocus( mAudioFocusListener,
			// Use the music stream.
			AudioManager.STREAM_MUSIC,
			// Request permanent focus.
			AudioManager.AUDIOFOCUS_GAIN);

	}
	
	/**
	 * Plays from an offset in milliseconds and sends whole seconds as the starting position; for
	 * example, 45500 sends 45. The offset is stored as both the current position and the restart
	 * offset, and offsets above 1000 ms mark the start for adjustment.
	 */
	private void play(int fromPosition) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "play(offset): offset: " + fromPosition);
		}
		if (this.avPlayer != null && mItem != null) {
			mStartingOffset = fromPosition;
			mCurrentPosition = fromPosition;
			hasReceivedPositionUpdates = false;
			isStartOffsetAdjustmentRequired = 1000 < fromPosition;
			ContentInfo.Builder cib = new ContentInfo.Builder();
			cib.setStartingPosition(fromPosition/1000);
			ContentInfo cInfo = cib.build();
			this.avPlayer.play(this.mItem, cInfo);
			phoneCallPauseListener.start();
			mDMRTimestamp = System.currentTimeMillis();
			mContentChangedTimestamp = System.currentTimeMillis();
			this.pollForPlayerProgress();
		}
		else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "play(offset): player not initialized, ignoring.");
	        }
		}
	}

	@Override
	public int getCurrentPosition() {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "getCurrentPosition: position:" + mCurrentPosition);
        }
		// Returns the last accepted position without extrapolation. It is reset to 0 on
		// completion.
		return (int) mCurrentPosition;
	}

	@Override
	public int getDuration() {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "getDuration: duration: " + mDuration);
        }
		// Returns 0 or -1 while the duration is unknown.
		return (int) mDuration;
	}

	@Override
	public void start() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "start: current state:" + getState().name());
        }

		switch (getState()) {
		case STARTED:

		case SEEK_PENDING:

		case STOPPED:

		case IDLE:

		case END:
			break;

		case PAUSED:
			setState(AudioPlayerState.STARTED);
			resume();
			break;
 
		case BUFFERING:
			play();
			break;

		case PREPARED:
			setState(AudioPlayerState.STARTED);
			play();
			break;

		case FAILED:

		default:
			if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "start() => called in invalid state: " + getStateName(this.getState()));
            }
			break;
		}
	}

	@Override
	public synchronized String getRemoteDLNAId() {
		return mRemoteDLNAId;
	}

	@Override
	public synchronized void setRemoteDLNAId(String id) {
		mRemoteDLNAId = id;
	}
	
	@Override
	protected int getInterestedMediaType() {
		return this.mediaType;
	}


	public synchronized int getMediaType() {
		return this.mediaType;
	}
	
	public synchronized void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public boolean isMediaCompleted() {
		return mediaCompleted;
	}
	
	@Override
	public void volumeDown() {
		// Steps from the pending request when one exists, otherwise from the reported volume; with
		// neither known, nothing is sent. Example: a reported 30 with nothing pending requests 29.
		int voluemToRequest = volume - VOLUME_INCREMENT;
		if (requestedVolume != -1) {
			voluemToRequest = requestedVolume - VOLUME_INCREMENT;
		}
		else if (volume == -1) {
			return;
		}
		this.requestVolumeChange(voluemToRequest, false);
	}

	@Override
	public void volumeUp() {
		// Mirror of volumeDown. At 100 the request for 101 is rejected by requestVolumeChange.
		int voluemToRequest = volume + VOLUME_INCREMENT;
		if (requestedVolume != -1) {
			voluemToRequest = requestedVolume + VOLUME_INCREMENT;
		}
		else if (volume == -1) {
			return;
		}
		this.requestVolumeChange(voluemToRequest, false);
	}

	@Override
	public int getMaxVolume() {
		return MAX_VOLUME;
	}

	@Override
	public void loadCaptionData(String captionData, String captionType) {
		this.caption = captionData;
		this.captionType = captionType;
	}

	@Override
	public boolean hasReceivedPositionUpdates() {
		return this.hasReceivedPositionUpdates;
	}

	public boolean isAutoAdvanceOnComplete() {
		return this.autoAdvanceOnComplete;
	}

	@Override
	public void setAutoAdvanceOnComplete(final boolean autoAdvanceOnComplete) {
		this.autoAdvanceOnComplete = autoAdvanceOnComplete;
	}

	public OnCompletedListener getOnCompletedListener() {
		return this.onCompletedListener;
	}

	@Override
	public void setOnCompletedListener(final OnCompletedListener onCompletedListener) {
		this.onCompletedListener = onCompletedListener;
	}

	public VolumeChangedListener getVolumeChangedListener() {
		return this.volumeChangedListener;
	}

	@Override
	public void setVolumeChangedListener(final VolumeChangedListener volumeChangedListener) {
		this.volumeChangedListener = volumeChangedListener;
	}
	
	@Override
	public void zoomTo(float initialZoomFactor, float newZoomFactor, int x, int y,  int zoomablePanelWidth, int zoomablePanelHeight, int viewsetWidth, int viewsetHeight) {	
		// Zoom, like move, applies only to image content bound through AVPlayerAdapterForL with an
		// item. Other media types are logged, and images without an item or adapter are ignored.
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType() ) {
			if (avPlayer != null && mItem != null && avPlayer instanceof AVPlayerAdapterForL) {
				((AVPlayerAdapterForL)avPlayer).zoomTo(initialZoomFactor, newZoomFactor, x, y, zoomablePanelWidth, zoomablePanelHeight, viewsetWidth, viewsetHeight);
			}
		} else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "zoomTo: does not support when media type is " + getMediaType());
	        }
		}		
	}

	@Override
	public void move(int deltaX, int deltaY, boolean relative) {
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType() ) {
			if (avPlayer != null && mItem != null && avPlayer instanceof AVPlayerAdapterForL) {
				((AVPlayerAdapterForL)avPlayer).move(deltaX, deltaY, relative);
			}
		} else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "move: does not support when media type is " + getMediaType());
	        }
		}
	}

	@Override
	public boolean isRewindGapSupport() {
		return false;
	}

	/**
	 * Example: with a play at t, a content-changed signal at t plus 2000 ms is ignored and one at
	 * t plus 3500 ms is handled. When the timestamp is 0 the difference is huge, so nothing is
	 * ignored.
	 */
	private boolean shouldIgnoreContentChanged() {
		boolean ignore = false;
		
		final long currentTime = System.currentTimeMillis();		
		if ((currentTime - mContentChangedTimestamp) < CONTENT_CHANGED_IGNORE_TIME) {
			ignore = true;
			if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "::shouldIgnoreContentChanged: " + ignore);
	        }
		} 		
		
		return ignore;
	}
	
}
