/*
 * Drives playback of music, video and photos on a remote DLNA renderer through the AVPlayer API,
 * and mirrors the renderer's reports into the base player's AudioPlayerState, broadcasting each
 * change. A caller sets the renderer id and media type, then calls init(Content, ...). That builds
 * an Item for the content, after reformatting or shrinking images in background tasks and fetching
 * caption files when needed, and reports readiness to an OnInitCompleteListener. start() or
 * startAtOffset() then sends the play request. Renderer events and replies feed updatePlayerState,
 * while a once-a-second poller asks for position, duration, volume and state and fails playback
 * when the renderer stays silent too long. Volume requests made while one is pending are stored
 * and sent when its reply arrives.
 */
package com.bridatix.asp.compatibility.asf.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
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
import com.bridatix.asp.util.ChangeDisplayUtils;
import com.bridatix.asp.util.Common;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.PhoneStateListenerHelper;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.samsung.android.sdk.samsunglink.SlinkDLNAUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.android.allshare.Device;
import com.sec.android.allshare.DeviceFinder;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.Item;
import com.sec.android.allshare.ServiceProvider;
import com.sec.android.allshare.media.AVPlayer;
import com.sec.android.allshare.media.AVPlayer.AVPlayerState;
import com.sec.android.allshare.media.AVPlayer.IAVPlayerEventListener;
import com.sec.android.allshare.media.AVPlayer.IAVPlayerPlaybackResponseListener;
import com.sec.android.allshare.media.AVPlayer.IAVPlayerVolumeResponseListener;
import com.sec.android.allshare.media.ContentInfo;
import com.sec.android.allshare.media.ImageViewer;
import com.sec.android.allshare.media.MediaInfo;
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
 * Two views of state are kept: remoteDeviceState, the last AVPlayerState the renderer reported,
 * and the base class state set through setState. The poller runs on the scheduler's single thread.
 * Listener callbacks and state broadcasts are posted to mainHandler, which is bound to the looper
 * of the thread that constructed this player.
 */
public class RemoteAudioPlayerBeforeL extends RemoteAudioPlayer {

    // Tag for logging
    private static final String TAG = "mfl_RemoteAudioPlayerBeforeL";

    //Log level
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

    // Increment for volume changes
    private static final int VOLUME_INCREMENT = 1;

    //max volume for this player
    private static final int MAX_VOLUME = 100;

    // Content changed events arriving within this time (ms) after a play request are ignored.
    private static final long CONTENT_CHANGED_IGNORE_TIME = 3000; //(3 seconds)

    // If the DMR has not communicated for this long (ms), playback is cancelled.
    private static final long DMR_HEARBEAT_TIME = 30000;

    // This is the instance of the remote device player
    private AVPlayer avPlayer = null;

    // The item that is being currently played/streamed
    private Item mItem = null;

    // Current volume of remote player
    private int volume = -1;

    // Requested volume. Will cause volume to change, depending on what happens at device
    private int requestedVolume = -1;

    // Player state provided by dmr
    private AVPlayer.AVPlayerState remoteDeviceState = AVPlayer.AVPlayerState.UNKNOWN;

    // local handler to post notifications to main looper
    private final Handler mainHandler = new Handler();

    // Cancellable timer task to send position requests to remote device
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Handle of the scheduled poller. Only one poller is scheduled at a time, because
     * pollForPlayerProgress cancels the previous handle before scheduling a new one, and
     * cancelPlayerProgressPoller nulls it.
     */
    private ScheduledFuture<?> pollerHandle = null;

    /**
     * Resolves renderer ids to IDLNADevice entries, and content device ids to IDevice entries
     * whose transport and physical types steer how the item is built.
     */
    protected IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

    // Id of remote device
    protected String mRemoteDLNAId = null;

    // time of the last position update reported by remote device
    protected long mLastRemotePositionUpdate = 0;

    // Current position of remote device
    protected long mCurrentPosition = 0;

    // last position requested by this device
    protected long mSeekToPosition = 0;

    // position prior to last seek request
    protected long mSeekOriginalPosition = 0;

    // Duration of currently playing song
    protected long mDuration = 0;

    // Media type for the current content (music, video, photo)
    protected int mediaType = -1;

    /**
     * Set once a successful nonzero position reply has been applied since the last init(Content)
     * or play(offset); exposed through hasReceivedPositionUpdates().
     */
    protected boolean hasReceivedPositionUpdates = false;

    // indicates if media is beginning to play at a non-zero position
    protected boolean isStartOffsetAdjustmentRequired = false;

    // indicates if adjustments must be made to starting offsets
    private final boolean isAdjustOffsetAvailable = false;

    // Indicates if media reached end of duration
    private boolean mediaCompleted = false;

    // Wake lock to keep screen on if the remote player locally is being controlled
    private PowerManager.WakeLock mScreenOnWakeLock = null;

    // Timestamp of last communication from dmr
    private long mDMRTimestamp = 0;

    // Time stamp of the last play request, used to ignore early content changed events
    private long mContentChangedTimestamp = 0;

    // Used when request play resumption at given offset.
    private int mStartingOffset = 0;

    // Last error received from device change
    private ERROR mDeviceChangedLastError = ERROR.SUCCESS;

    // Flag used to ignore next position response;
    private boolean mDiscardNextPositionResponse = false;

    // clear allowed IP on DMR on termination
    private boolean mShouldClearAllowedIP = false;

    // set while a getPlayPosition request is outstanding
    private boolean mDiscardGetPlayPositionResponse = false;

    // count to determine which message should be send for polling.
    private int requestCount = 0;

    // Used to keep track of who is playing
    private int currentSourceId = -1;

    // also keep track of who is playing
    private int currentSourceDeviceId = -1;

    // A stopped player should not be stopped again
    private boolean isAlreadyStopped = false;

    /**
     * When true, onMediaCompleted moves on through the playlist after notifying completion; when
     * false, completion only notifies.
     */
    private boolean autoAdvanceOnComplete = false;

    // listens for phone calls so that we can unobtrusively pause audio during a call.
    private final PhoneStateListenerHelper phoneCallPauseListener = new PhoneStateListenerHelper(true, new PhoneStateListener() {
        // An idle call state calls resume() only if this listener paused the player and it is
        // still paused; ringing alone does not pause.
        private boolean pausedForCall = false;

        // Example: while STARTED, an off-hook call pauses and sets pausedForCall. When the call
        // returns to idle, resume() runs only if the state is still PAUSED, so a user who resumed
        // or stopped during the call is not overridden. A player that was already paused leaves
        // the flag false, and idle then does nothing.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (pausedForCall && getState() == AudioPlayerState.PAUSED) {
                        resume();
                    }
                    pausedForCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (getState() == AudioPlayerState.STARTED || getState() == AudioPlayerState.SEEK_PENDING) {
                        pausedForCall = true;
                    }
                    // pause() itself ignores states other than STARTED and SEEK_PENDING, so
                    // calling it here for an idle or stopped player has no effect.
                    pause();
                    break;
            }
        }
    });

    public interface IRemotePlayerControllerListener {
        void onStopped();
    }

    /**
     * Receives the source id of the finished content; when it is null, notifyOnCompletedListener
     * sends a state-changed broadcast instead.
     */
    private RemoteAudioPlayer.OnCompletedListener onCompletedListener = null;
    /**
     * Receives renderer-reported volume values, always delivered through mainHandler.
     */
    private RemoteAudioPlayer.VolumeChangedListener volumeChangedListener = null;

    /**
     * The player starts IDLE and has no renderer connection until a remote id is set and
     * init(Content, ...) has run updateInfo.
     */
    public RemoteAudioPlayerBeforeL(Context context) {
        super(context);

        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::RemoteAudioPlayer: ctor: hashcode:" + hashCode());

        setState(AudioPlayerState.IDLE);
    }

    /**
     * A reported volume is applied only when it differs from the known one and no set-volume
     * request is pending. While a request is waiting, values from get-volume or set-volume replies
     * neither overwrite the known volume nor reach the listener.
     */
    private void onVolumeChanged(int newVolume) {
        if (newVolume != volume && !mWaitingForSetVolumeResponse) {
            // silently update our knowledge of the volume; don't fire any events
            setVolume(newVolume);

            notifyVolumeChangedListener(newVolume);
        }
    }

    /**
     * Posted so the completion callback runs on mainHandler's thread; an exception from the
     * listener is logged and swallowed.
     */
    private void notifyOnCompletedListener() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onCompletedListener != null) {
                        onCompletedListener.onCompleted(currentSourceId);
                    } else {
                        notifyStateChanged();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "notifyOnCompletedListener: Exception caught.", e);
                }
            }
        });
    }

    /**
     * Same pattern as notifyOnCompletedListener; with no listener the value was already stored by
     * setVolume and nothing is announced.
     */
    private void notifyVolumeChangedListener(final int newVolume) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {

                    if (volumeChangedListener != null)
                        volumeChangedListener.onVolumeChanged(newVolume);

                } catch (Exception e) {
                    Log.e(TAG, "notifyOnCompletedListener: Exception caught.", e);
                }
            }
        });
    }

    /**
     * Only a player already bound to a renderer id can fail here. It does so by state change and
     * broadcast alone, without releasing the poller or listeners.
     */
    @Override
    public void remoteDeviceListChanged() {
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::remoteDeviceListChanged: invoked.");

        // fail the player if the remote device is no longer available
        if (mRemoteDLNAId != null && !isRemoteDeviceValid()) {
            setState(AudioPlayerState.FAILED);
            notifyStateChanged();
        }
    }

    /**
     * True only for a non-empty id, a connected provider and an AV player (an image viewer for
     * images) found for that id.
     */
    protected boolean isRemoteDeviceValid() {
        boolean isValid = false;
        if (StringUtils.isEmpty(mRemoteDLNAId)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "isRemoteDeviceValid: no remote device id found.");
        } else {
            final ServiceProvider serviceProvider = ServiceLocator.get(ServiceProvider.class);
            if (serviceProvider == null) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init: No ASF ServiceProvider found in serviceLocator!");
            } else {
                final DeviceFinder deviceFinder = serviceProvider.getDeviceFinder();

                // Images are looked up as image viewers and everything else as AV players, so a
                // renderer offering only one of the two is valid only for the matching media type.
                Object player = deviceFinder.getDevice(mRemoteDLNAId, (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType())
                        ? Device.DeviceType.DEVICE_IMAGEVIEWER : Device.DeviceType.DEVICE_AVPLAYER);

                if (player == null) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "validateRemoteDevice: no AV Player found with id:" + mRemoteDLNAId);
                } else {
                    // passed all validation checks
                    isValid = true;
                }
            }
        }

        return isValid;
    }

    @Override
    public boolean isPaused() {

        boolean isPaused = super.isPaused();

        // one other condition that should cause us to respond "is paused"
        if (!isPaused) {
            // While a seek is pending the local state is SEEK_PENDING, so the renderer's own state
            // as read from avPlayer decides the answer.
            isPaused = getState() == AudioPlayerState.SEEK_PENDING && avPlayer.getPlayerState() == AVPlayer.AVPlayerState.PAUSED;
        }

        return isPaused;

    }

    @Override
    public boolean isPlaying() {

        // Same rule as isPaused: during SEEK_PENDING the renderer's PLAYING state makes this true.
        boolean isPlaying = super.isPlaying();

        if (!isPlaying) {
            // while a seek is pending, report the remote player's playing state
            isPlaying = getState() == AudioPlayerState.SEEK_PENDING && avPlayer.getPlayerState() == AVPlayer.AVPlayerState.PLAYING;
        }

        return isPlaying;

    }

    /**
     * Creates the AVPlayer for the remote device. The player is not started in this method.
     *
     * @param remoteDeviceId the DLNA ID of the remote device
     * @return true if initialization was successful
     */
    private boolean init(String remoteDeviceId) {
        boolean isValid = false;

        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init(remoteDeviceId): hashCode: " + hashCode() + ", remoteDeviceId:" + remoteDeviceId);

        // Every field tied to the previous renderer or item is reset first, so a failed init
        // leaves no stale duration, pending volume request, discard flags or Item. mRemoteDLNAId
        // itself is only written on success.
        mDuration = 0;
        remoteDeviceState = AVPlayer.AVPlayerState.STOPPED;
        mDiscardNextPositionResponse = false;
        mDiscardGetPlayPositionResponse = false;
        requestCount = 0;
        requestedVolume = -1;
        mWaitingForSetVolumeResponse = false;
        mLastRemotePositionUpdate = 0;
        mShouldClearAllowedIP = false;
        mItem = null;

        // -1 means the volume is unknown; volumeUp and volumeDown send nothing until a get-volume
        // reply replaces it.
        setVolume(-1);

        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "isAdjustOffsetAvailable :" + isAdjustOffsetAvailable);

        // validate the remote device id
        if (StringUtils.isEmpty(remoteDeviceId)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init: remoteDeviceId empty!");
        } else {
            // stop and detach any previous player

            if (avPlayer != null) {
                try {
                    // The previous player is stopped only while the ServiceProvider is still
                    // registered. Exceptions from stopping or from removing listeners are logged
                    // so that the new player can still be created.
                    final ServiceProvider sProvider = ServiceLocator.get(ServiceProvider.class);
                    if (sProvider != null) {
                        avPlayer.stop();
                    } else {
                        // the service provider is disconnected, so the player cannot be stopped
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init: avPlayer not null but service provider not connected.");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "init: Exception caught stopping current player: ", e);
                }

                try {
                    removeRemotePlayerListeners();
                } catch (Exception e) {
                    Log.e(TAG, "init: Exception caught removing player listeners: ", e);
                }

                avPlayer = null;
            }

            // The renderer must be known both to the data model and to the device finder; if
            // either lookup fails, avPlayer stays null and false is returned.
            IDLNADevice remoteDevice = dataModel.getDLNADeviceByDLNAId(remoteDeviceId);
            if (remoteDevice == null) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::init: no dlna device found with id: " + remoteDeviceId);
            } else {
                avPlayer = getAVPlayer(remoteDeviceId);
                if (avPlayer == null) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init: no AVPlayer found with id:" + remoteDeviceId);
                } else {
                    // The volume listener is registered before getVolume and getMute are sent, so
                    // their replies seed volume and muted. The playback and event listeners are
                    // attached later by updateInfo.
                    registerVolumeResponseHandler();
                    avPlayer.getVolume();
                    avPlayer.getMute();
                    // updateInfo passes mRemoteDLNAId itself, so on that path this rewrites the
                    // same value.
                    mRemoteDLNAId = remoteDeviceId;

                    isValid = true;
                }
            }
        }

        return isValid;
    }

    /**
     * For images the ImageViewer is wrapped in AVPlayerAdapterBeforeL, so the rest of the class
     * drives photos through the same AVPlayer calls. Other media use the finder's device cast to
     * AVPlayer. Returns null when the provider is missing or no matching device exists.
     */
    private AVPlayer getAVPlayer(String remoteDeviceId) {
        AVPlayer avPlayer = null;
        final ServiceProvider serviceProvider = ServiceLocator.get(ServiceProvider.class);
        if (serviceProvider == null) {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getAVPlayer: No ASF ServiceProvider found in serviceLocator!");
        } else {
            final DeviceFinder deviceFinder = serviceProvider.getDeviceFinder();

            if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getAVPlayer: MediaType : " + getMediaType());
            if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
                final ImageViewer imageViewer = (ImageViewer) deviceFinder.getDevice(
                        remoteDeviceId, Device.DeviceType.DEVICE_IMAGEVIEWER);
                if (imageViewer != null) {
                    avPlayer = new AVPlayerAdapterBeforeL(imageViewer);
                }
            } else {
                avPlayer = (AVPlayer) deviceFinder.getDevice(remoteDeviceId, Device.DeviceType.DEVICE_AVPLAYER);
            }

            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getAVPlayer: avPlayer : " + avPlayer);
        }

        return avPlayer;
    }

    /**
     * Method should be called when the media player is stopped or completed so that the remote player listeners are removed.
     */
    private void removeRemotePlayerListeners() {
        Log.i(TAG, "removeRemotePlayerListeners is called");
        if (avPlayer != null) {
            Log.d(TAG, "removeRemotePlayerListeners - avPlayer is not null.");
            // The casts below choose between the two setResponseListener overloads, which a bare
            // null would make ambiguous; the event listener and both response listeners are all
            // set to null.
            avPlayer.setEventListener(null);

            // clear the playback response listener
            avPlayer.setResponseListener((IAVPlayerPlaybackResponseListener) null);

            // and the volume listener
            avPlayer.setResponseListener((IAVPlayerVolumeResponseListener) null);
        }
    }

    @Override
    protected void init(Content mediaContent, boolean advancePlaylistOnError, OnInitCompleteListener listener) {

        // take the media type from the content when it has one
        if (mediaContent != null && mediaContent.mediaType > 0) {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init: mediaContent.mediaContent : " + mediaContent.mediaType);
            setMediaType(mediaContent.mediaType);
        }

        init(false, false, mediaContent, advancePlaylistOnError, listener);
    }

    /**
     * Shared entry for a first initialization and for re-entry from the image tasks. The two flags
     * tell it that a reformat or resize has already been done, so the tasks are not started again.
     * Readiness reaches listener.onInitComplete directly here, after a task re-enters, or from the
     * caption listener once the transfer ends.
     */
    private void init(boolean noReformatCache, boolean noResizeCache, Content song, boolean advancePlaylistOnError, OnInitCompleteListener listener) {

        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init(Song): hashCode: " + hashCode() + ", song:" + (song != null ? song.sourceId : "null"));

        // Per-item state, including the stop guard and the starting offset, is reset before
        // anything else, so a reused player starts each item clean. The renderer connection itself
        // is rebuilt later by updateInfo.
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

        if (song == null) {
            if (listener != null) {
                listener.onInitComplete(this, false);
            }
        }
        else {
            if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {

                if (!noReformatCache) {
                    // PNG and GIF images go through ReformatImageTask and this call returns. The
                    // task re-enters with noReformatCache set, so the image is converted only
                    // once, and the resize check below then applies to the converted content.
                    if (StringUtils.equalsIgnoreCase(song.mimeType, "image/png") || StringUtils.equalsIgnoreCase(song.mimeType, "image/gif")) {
                        ReformatImageTask task = new ReformatImageTask();
                        task.execute(song, advancePlaylistOnError, listener);
                        return;
                    }
                }

                // Example: a 4000x3000 photo meets the 1920x1080 threshold on both sides and is
                // resized in the background, while a 1600x900 photo is sent as it is. Images
                // without imageInfo are never resized.
                if (!noResizeCache && song.imageInfo != null) {
                    if (song.imageInfo.getFullWidth() >= ReSizeImageTask.DESIRED_WIDTH || song.imageInfo.getFullHeight() >= ReSizeImageTask.DESIRED_HIGHT) {
                        ReSizeImageTask task = new ReSizeImageTask();
                        task.execute(song, advancePlaylistOnError, listener);
                        return;
                    }
                }
            }

            // clear the allowed IP registered for the previous source before switching
            if (mShouldClearAllowedIP && -1 != currentSourceDeviceId) {
                // This must run before updateInfo, because updateInfo calls init(String), which
                // resets mShouldClearAllowedIP and would lose track of the earlier registration.
                SlinkDLNAUtils.getInstance(mContext).clearDMRIP(currentSourceDeviceId);
                mShouldClearAllowedIP = false;
            }

            // save for stopping recovery
            currentSourceId = song.sourceId;
            // currentSourceDeviceId is also the key later passed to setAllowedDMRIP and clearDMRIP
            // for this content's source device.
            currentSourceDeviceId = song.deviceId;

            // Captions are fetched first only for SLINK sources with a reachable web server. On
            // completion, error or cancel the listener goes on to updateInfo, so a failed download
            // still plays the media, only without replacing captionURI.
            if (shouldDownloadCaptionFiles(song.deviceId, song.captionURI)) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init: Need to download caption files.");

                final Content mediaContent = song;
                // Finishes initialization after the caption transfer. It reaches the content
                // through the final mediaContent copy and ends with the same BUFFERING and
                // onInitComplete steps as the plain path further down.
                class DownListener implements ChangeDisplayUtils.ChangeDisplayUtilsListener {
                    @Override
                    public void onError() {
                        if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "ChangeDisplayUtilsListener::onError invoked.");
                        doNextAction(null);

                    }

                    @Override
                    public void onCanceled() {
                        if (LOG_LEVEL.value() <= Log.WARN) Log.w(TAG, "ChangeDisplayUtilsListener::onCanceled invoked.");
                        doNextAction(null);

                    }

                    @Override
                    public void onDownloadComplete(SingleMediaTypeContentAdapter contentAdapter) {
                        Log.d(TAG, "ChangeDisplayUtilsListener::onDownloadComplete invoked.");
                        // The expected file name is rebuilt from the display name and caption
                        // type. Only when that file now exists does captionURI switch to its local
                        // path, which updateInfo then attaches as the subtitle for remote video.
                        String captionName = getDownloadCaptionFileName();
                        if (captionName != null) {
                            File caption = new File(captionName);
                            if (caption.exists()) {
                                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "captionURI changed from " + mediaContent.captionURI + " to " + caption.getAbsolutePath());
                                mediaContent.captionURI = caption.getAbsolutePath();
                            }
                        }

                        doNextAction(contentAdapter);
                    }

                    private void doNextAction(SingleMediaTypeContentAdapter contentAdapter) {

                        // Reports ready only when updateInfo left both a player and an Item; the
                        // finally block makes sure the listener hears the outcome even if
                        // updateInfo throws.
                        boolean isReady = false;
                        try {
                            updateInfo(mediaContent);

                            // upon initialization, set state to buffering
                            if (avPlayer != null && mItem != null) {
                                setState(AudioPlayerState.BUFFERING);
                                isReady = true;
                            } else if (LOG_LEVEL.value() <= Log.DEBUG) {
                                Log.d(TAG, "init(song) avPlayer null!");
                            }
                        } finally {
                            if (listener != null) {
                                listener.onInitComplete(RemoteAudioPlayerBeforeL.this, isReady);
                            }
                        }

                    }

                    private String getDownloadCaptionFileName() {
                        String fileName = null;
                        // Example: displayName clip.mp4 with a captionType found at index i of
                        // Common.CAPTION_TYPES gives the subtitle directory path, then /clip, then
                        // CAPTION_EXTENSIONS[i]. A type not in the list yields null, and
                        // captionURI is not switched. This reads the captionType field set by
                        // loadCaptionData, not song.captionType.
                        String basename = FilenameUtils.getBaseName(mediaContent.displayName);
                        String dirCaption = MFLStorageManager.getStorageSubtitleDirectory().getAbsolutePath();
                        int index = ArrayUtils.indexOf(Common.CAPTION_TYPES, captionType);
                        if (index >= 0) {
                            fileName = dirCaption + "/" + basename + Common.CAPTION_EXTENSIONS[index];
                        }

                        return fileName;
                    }
                }
                DownListener downListener = new DownListener();

                // A caption file left by an earlier download short-circuits the transfer.
                // onDownloadComplete is called directly and init returns without registering
                // anything with ChangeDisplayUtils.
                String captionName = downListener.getDownloadCaptionFileName();
                if (captionName != null) {
                    File caption = new File(captionName);
                    // assumed this file is valid caption file
                    if (caption.exists()) {
                        if (LOG_LEVEL.value() <= Log.DEBUG)
                            Log.d(TAG, "downloaded caption file exist so skip downloading " + caption.getAbsolutePath());
                        downListener.onDownloadComplete(null);
                        return;
                    }
                }
                // The listener is registered before the transfer starts, so its callbacks can be
                // delivered. init returns with onInitComplete still pending until one of them
                // arrives.
                ChangeDisplayUtils.setChangeDisplayUtilsListener(downListener);
                IDevice sourceDevice = dataModel.getDeviceById(song.deviceId);
                String captionType = song.captionType;
                String basename = FilenameUtils.getBaseName(song.displayName);

                SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
                // Captions are written to the same subtitle directory that
                // getDownloadCaptionFileName checks, which lets a later init of the same content
                // skip the transfer.
                options.targetDirectory = new File(MFLStorageManager.getStorageSubtitleDirectory().getAbsolutePath());
                ChangeDisplayUtils.transferCaptionFiles(sourceDevice, basename, captionType, song.sourceId, options);

            } else {
                // BUFFERING here marks an initialized item whose play has not yet been requested;
                // start() in that state sends play().
                boolean isReady = false;
                try {
                    updateInfo(song);

                    // upon initialization, set state to buffering
                    if (avPlayer != null && mItem != null) {
                        setState(AudioPlayerState.BUFFERING);
                        isReady = true;
                    } else if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "init(song) avPlayer null!");
                    }
                } finally {
                    if (listener != null) {
                        listener.onInitComplete(this, isReady);
                    }
                }

            }
        }
    }

    @Override
    public void close() {

        // Order matters. The wake lock, poller and listeners are released first, then stop() asks
        // the renderer to stop, and only then is avPlayer cleared, because stop() needs the player
        // reference. Afterwards the phone listener is stopped, playlist ownership is given up if
        // this player held it, and any DMR IP registration for a PC source is cleared.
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
        // Example of the stop guard: from STARTED, setState(STOPPED) clears isAlreadyStopped, stop
        // is sent to the renderer, and the flag is set. A second stop() finds the state already
        // STOPPED, so setState keeps the flag and the renderer call is skipped. No stop is sent at
        // all when the renderer is in a content-changed state or when needToStop returns false.
        if (LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::stop: hashCode: " + hashCode() + ", our state" + getState() + ", player state: "
                + remoteDeviceState + ", mDuration: " + mDuration + ", currentPosition: " + mCurrentPosition);

        // marks the end of a play attempt.
        // note: the connection to the remote device is not released here.
        setState(AudioPlayerState.STOPPED);

        if (avPlayer != null) {

            if (!ASFCompatibility.isContentChanged(remoteDeviceState)) {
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
                } catch (Exception e) {
                    if (LOG_LEVEL.value() <= Log.WARN) Log.w(TAG, "stop: Exception caught during ASF stop: " + e.getMessage());
                }
            }

        }
    }

    /**
     * Only a CONTENT_NOT_AVAILABLE error recorded by onDeviceChanged suppresses the stop, and only
     * for media other than video. Every other value, including SUCCESS, returns true.
     * init(Content) resets mDeviceChangedLastError to SUCCESS.
     */
    private boolean needToStop() {
        boolean result = true;
        switch (mDeviceChangedLastError) {
            case CONTENT_NOT_AVAILABLE:
                if (getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    result = false;
                }
                break;
        }

        return result;
    }

    /**
     * Requests remote device to move to somewhere in currently playing track.
     *
     * @param targetTime The time in ms to move playback (starting @ 0)
     */
    public void seek(final long targetTime) {
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "seek: targetTime: " + targetTime / 1000);

        // Without a player the call is ignored and the state is left unchanged. Example: a
        // targetTime of 90500 ms is sent as 90 seconds, because integer division drops the
        // remainder.
        if (avPlayer != null) {
            // set the state we're seeking
            setState(AudioPlayerState.SEEK_PENDING);
            // The target and the current position are recorded so that updatePlayerState can tell
            // when the reported position has crossed the seek.
            mSeekToPosition = (int) targetTime;
            mSeekOriginalPosition = mCurrentPosition;
            // targetTime is in ms.  seek is expecting seconds.
            avPlayer.seek(targetTime / 1000);
        }
    }

    @Override
    public void pause() {
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "pause: current state:" + getState().name());

        // Only STARTED and SEEK_PENDING move to PAUSED. The local state changes at once, while the
        // renderer's PAUSED arrives later through onPauseResponseReceived. States not listed fall
        // to the default branch and only log.
        switch (getState()) {
            case PAUSED:
                // NO OP If already paused
                break;
            case STARTED:
            case SEEK_PENDING:
                // Only pause if we were previously playing
                if (avPlayer != null) {
                    avPlayer.pause();
                }

                setState(AudioPlayerState.PAUSED);
                break;
            case STOPPED:
            case IDLE:
            case END:
                // if we're stopped or idle or finished and pause is received,
                // then it's simply a no-op
                break;
            default:
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::pause: stop() => called in invalid state: " + getStateName(getState()));
        }

    }

    @Override
    public void resume() {

        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "resume invoked!");

        // only allow if we are in a valid state
        if (avPlayer != null && getState() != AudioPlayerState.BUFFERING) {
            // Resume is refused while BUFFERING because the item has not been played yet; start()
            // sends play() in that state instead. The poller is restarted, replacing any running
            // one.
            setState(AudioPlayerState.STARTED);
            avPlayer.resume();
            pollForPlayerProgress();
        }
    }

    private boolean shouldDownloadCaptionFiles(final int sourceDeviceId, final String captionURI) {
        // An unknown source device id gives false, so content from devices missing in the data
        // model plays without a caption transfer.
        IDevice sourceDevice = dataModel.getDeviceById(sourceDeviceId);
        return StringUtils.isNotBlank(captionURI) && sourceDevice != null
                && sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.SLINK)
                && sourceDevice.isWebServerReachable();
    }

    /**
     * Requests a volume change on remote device.
     *
     * @param volume The volume to change to.
     */
    @Override
    public void requestVolumeChange(int volume, boolean forceRequest) {

        // Example: volume 40 and three quick volumeUp calls. The first sends 41 and sets the
        // waiting flag; the second and third only store 42 and then 43 in requestedVolume. When
        // the renderer answers 41, onSetVolumeResponseReceived sees it differs from 43 and forces
        // a request for 43. The answer 43 then matches, which clears the flag and requestedVolume.
        if (LOG_LEVEL.value() <= Log.DEBUG)
            Log.d(TAG, "::requestVolumeChange:: " + "current volume: " + this.volume + ", " + "current requested volume: "
                    + requestedVolume + ", new requested volume: " + volume);

        // Validate the volume
        if (volume >= 0 && volume <= MAX_VOLUME) {

            // If this volume has already been requested, ignore it unless forced
            if (volume == requestedVolume && !forceRequest) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "requestVolumeChange: new volume same as current, ignoring.");
            } else {

                final ServiceProvider serviceProvider = ServiceLocator.get(ServiceProvider.class);

                if (avPlayer == null || serviceProvider == null) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "requestVolumeChange: " + "DLNA player or ASF service provider not initialized.");
                } else {

                    // Any accepted request first sends an unmute when the player believes the
                    // renderer is muted.
                    if (muted)
                        setMuted(false);
                    // If the device is currently 'processing(changing volume)'
                    // instead set the requested volume to this new level, and wait for device to change
                    if (mWaitingForSetVolumeResponse && !forceRequest) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "requestVolumeChange: Waiting for set volume response. Storing new volume: "
                                + volume);
                    } else {
                        // Otherwise, request for a volume change
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "requestVolumeChange: Not waiting for set volume response. Setting volume to: "
                                + volume);
                        // forceRequest bypasses the waiting flag; this is how the set-volume reply
                        // handler re-sends the latest desired level.
                        avPlayer.setVolume(volume);
                        mWaitingForSetVolumeResponse = true;
                    }

                    // Store the desired volume we've requested
                    requestedVolume = volume;
                }
            }
        } else {
            // Out-of-range values are dropped with only a log, such as 101 from volumeUp at 100 or
            // -1 from volumeDown at 0.
            if (LOG_LEVEL.value() <= Log.DEBUG)
                Log.d(TAG, "requestVolumeChange: new volume out of bounds. must be between 0 and 100. new volume: " + volume);
        }

    }

    // Polls the remote device once a second for duration, position, volume and state.
    private void pollForPlayerProgress() {
        // Photos get no poller, so their state changes only through renderer events and replies.
        // For other media the first tick runs immediately and later ones every 1000 ms.
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::pollForPlayerProgress:");

        // for image, skip the poller
        if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE != getMediaType()) {
            //create a poller runnable
            Runnable poller = new Runnable() {
                @Override
                public void run() {
                    if (LOG_LEVEL.value() <= Log.VERBOSE) Log.v(TAG, "pollForPlayerProgress::run()");

                    final AVPlayer player = avPlayer;
                    if (player != null) {

                        // requestCount runs from 1 to 5. On the fifth tick it triggers a volume
                        // query, a position query sent regardless of any outstanding one, and a
                        // state query, then resets to 0.
                        requestCount++;

                        // Duration is requested only while the renderer reports PLAYING and the
                        // duration is still unknown: 0 after init, or -1 for web storage.
                        // onGetMediaInfoResponseReceived fills it in.
                        if ((mDuration == 0 || mDuration == -1) && (remoteDeviceState == AVPlayerState.PLAYING)) {
                            player.getMediaInfo();
                        }

                        // get playing position
                        // We don't want to do any position requests while seeking.
                        if (remoteDeviceState == AVPlayerState.PLAYING || remoteDeviceState == AVPlayerState.PAUSED) {
                            // Positions are requested only while the renderer reports PLAYING or
                            // PAUSED and no local seek is pending.
                            if (!getState().equals(AudioPlayerState.SEEK_PENDING)) {
                                // every fifth poll also refreshes the volume
                                if (requestCount % 5 == 0) {
                                    player.getVolume();
                                    player.getPlayPosition();
                                } else {
                                    // On ordinary ticks a new position request goes out only when
                                    // the previous one has been answered.
                                    // mDiscardGetPlayPositionResponse marks a request in flight
                                    // and is cleared by a successful position reply.
                                    if (!mDiscardGetPlayPositionResponse) {
                                        player.getPlayPosition();
                                        mDiscardGetPlayPositionResponse = true;
                                    }
                                }
                            }
                        }

                        //get device state every five times
                        if (requestCount % 5 == 0) {
                            player.getState();
                            requestCount = 0;
                        }

                        long currentTime = System.currentTimeMillis();
                        // mDMRTimestamp is set by play requests and by most state updates. When it
                        // is nonzero and, for example, 31000 ms old, it exceeds DMR_HEARBEAT_TIME
                        // of 30000 and onUnknown fails the player. onStopped and onUnknown reset
                        // it to 0, which turns this check off.
                        if (mDMRTimestamp > 0 && currentTime - mDMRTimestamp > DMR_HEARBEAT_TIME) {
                            if (LOG_LEVEL.value() <= Log.DEBUG)
                                Log.d(TAG, "pollForPlayerProgress::run(): DMR has not communicated in " + (currentTime - mDMRTimestamp) / 1000 + " seconds. "
                                        + "Canceling play.");
                            onUnknown();
                        }
                    }
                }
            };

            // Cancel any existing poller before scheduling a new one, so that only one poller runs.
            if (pollerHandle != null) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "pollForPlayerProgress: cancelling existing pollerHandle.");
                // cancel(true) may interrupt a tick that is running; the replacement is scheduled
                // with no initial delay.
                pollerHandle.cancel(true);
                pollerHandle = null;
            }

            //Start poller timer
            pollerHandle = scheduler.scheduleAtFixedRate(poller, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Translates renderer states into local state. remoteDeviceState is overwritten before the
     * switch, so each branch compares against the saved oldPlayerState. Callbacks fire only on
     * transitions from the listed earlier states, so repeated reports of the same state outside a
     * pending seek cause no callbacks or broadcasts.
     */
    private void updatePlayerState(AVPlayerState playerState) {

        if (LOG_LEVEL.value() <= Log.VERBOSE)
            Log.v(TAG, "updatePlayerState: current remoteDeviceState:" + remoteDeviceState);

        if (avPlayer == null) {
            // do nothing if the player is not set.  we've been closed.
            return;
        }

        // All other states will set the player state
        final AVPlayerState oldPlayerState = remoteDeviceState;
        // The timestamp is refreshed for every report except STOPPED following STOPPED. A renderer
        // that keeps answering PLAYING or PAUSED keeps the heartbeat alive, but one that only
        // repeats STOPPED does not.
        if (oldPlayerState != playerState || oldPlayerState != AVPlayerState.STOPPED) {
            // update timestamp
            // we've received a change in state of the playing content
            mDMRTimestamp = System.currentTimeMillis();
        }
        remoteDeviceState = playerState;

        if (LOG_LEVEL.value() <= Log.VERBOSE)
            Log.v(TAG, "updatePlayerState: oldState:" + oldPlayerState.name() + ", new state:" + playerState.name());

        switch (playerState) {
            case BUFFERING:

                if (oldPlayerState != AVPlayerState.BUFFERING) {
                    // Update to buffering dlna state
                    onBuffering();
                }
                break;
            case PLAYING:
                // while a seek is pending, only report playing once the reported position has reached the seek target
                if (getState() == AudioPlayerState.SEEK_PENDING
                        && (mSeekToPosition >= mSeekOriginalPosition && mCurrentPosition >= mSeekToPosition || mSeekToPosition < mSeekOriginalPosition
                        && mCurrentPosition < mSeekOriginalPosition)) {
                    // Example: at 60000 ms, a seek to 120000 is forward, so a PLAYING report
                    // completes it once mCurrentPosition reaches 120000. A seek from 60000 to
                    // 10000 is backward and completes once the position is below 60000. Until then
                    // PLAYING after PLAYING leaves the state at SEEK_PENDING.
                    onPlaying();
                } else {
                    // Outside a completed seek, PLAYING is announced only when coming from
                    // STOPPED, PAUSED or BUFFERING; UNKNOWN to PLAYING is recorded without a
                    // callback.
                    if (oldPlayerState == AVPlayerState.STOPPED || oldPlayerState == AVPlayerState.PAUSED || oldPlayerState == AVPlayerState.BUFFERING) {
                        onPlaying();
                    }
                }
                break;
            case PAUSED:
                // Pause could either come from playing or buffering
                if (oldPlayerState == AVPlayerState.PLAYING || oldPlayerState == AVPlayerState.BUFFERING) {
                    // Update to paused dlna state
                    onPaused();
                }
                break;
            case STOPPED:
                // Stopped state could come from playing or pause or buffering
                if (oldPlayerState == AVPlayerState.PLAYING || oldPlayerState == AVPlayerState.PAUSED || oldPlayerState == AVPlayerState.BUFFERING) {
                    // Update to stopped dlna state
                    onStopped();
                }
                break;
            case UNKNOWN:
                // clean up connections to the player, unless the player has already ended
                if (getState() != AudioPlayerState.END) {
                    // UNKNOWN fails the player only when it interrupts PLAYING, PAUSED or
                    // BUFFERING. An UNKNOWN in any other situation, or after END, is recorded but
                    // otherwise ignored.
                    if (oldPlayerState == AVPlayerState.PLAYING || oldPlayerState == AVPlayerState.PAUSED || oldPlayerState == AVPlayerState.BUFFERING) {
                        onUnknown();
                    }
                }
                break;
            default:
                // Every remaining state lands here. ASFCompatibility decides whether it is a
                // content-changed state, checked on remoteDeviceState, which already holds the new
                // value. Such an event is ignored within CONTENT_CHANGED_IGNORE_TIME of a play
                // request, and otherwise fails the player only if playback was active.
                if (ASFCompatibility.isContentChanged(remoteDeviceState) && !shouldIgnoreContentChanged()) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateDeviceState: Received CONTENT_CHANGED state!");
                    // close the player and all connections to player
                    if (oldPlayerState == AVPlayerState.PLAYING || oldPlayerState == AVPlayerState.PAUSED || oldPlayerState == AVPlayerState.BUFFERING) {
                        onContentChanged();
                    }
                } else {
                    if (LOG_LEVEL.value() <= Log.DEBUG)
                        Log.d(
                                TAG,
                                "updatePlayerState: Invalid state: " + "current state: " + oldPlayerState.name() + ", new state: "
                                        + playerState.name());
                }
        }
    }

    /**
     * Handles state change when DLNA device has stopped playing. If stopping is during a position change,
     * we can ignore it.
     */
    public void onStopped() {
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onStopped: mDuration: " + mDuration + ", currentPosition: " + mCurrentPosition);

        // Ignore the stopped message if we were seeking
        if (!getState().equals(AudioPlayerState.SEEK_PENDING)) {

            setState(AudioPlayerState.STOPPED);

            // Estimate what the current position is
            long estimatedPosition = mCurrentPosition;
            // The position is extrapolated from the last report. Example: mCurrentPosition 178000
            // with the last update 1000 ms ago gives 179000; with mDuration 180000 the remaining
            // 1000 ms is under 1500, so the stop counts as completion. With the duration unknown,
            // 0 or -1, a stop never counts as completion.
            if (mLastRemotePositionUpdate > 0) {
                estimatedPosition += System.currentTimeMillis() - mLastRemotePositionUpdate;
            }

            // treat the media as completed if it stopped close to its end
            if ((mDuration > 0) && (mDuration - estimatedPosition < 1500)) {
                onMediaCompleted();
            } else {
                notifyStateChanged();
            }
        }

        // The timestamps are cleared even when the stop was ignored during a seek, which also
        // turns off the poller's heartbeat check until the next play.
        mDMRTimestamp = 0;
        mContentChangedTimestamp = 0;
    }

    /**
     * Handles state change when DLNA device has started playing.
     */
    public void onPlaying() {

        // Update to started dlna state
        setState(AudioPlayerState.STARTED);

        // Clearing the seek bounds ends the comparison that updatePlayerState makes while
        // SEEK_PENDING.
        mSeekToPosition = 0;
        mSeekOriginalPosition = 0;

        // Notify intent
        notifyStateChanged();

    }

    /**
     * Handles state change when the content on DLNA device is changed.
     */
    public void onContentChanged() {
        if (LOG_LEVEL.value() <= Log.DEBUG)
            Log.d(TAG, "onContentChanged: DLNA device state is CONTENT_CHANGED, closing player.");

        // Update to failed dlna state
        setState(AudioPlayerState.FAILED);
        // The poller, wake lock and listeners are released, but avPlayer is kept and no stop is
        // sent to the renderer.
        releaseConnectionToPlayer();
        // Notify intent
        notifyStateChanged();
    }

    /**
     * Handles state change when DLNA device has paused.
     */
    public void onPaused() {
        // Update to paused dlna state
        setState(AudioPlayerState.PAUSED);
        notifyStateChanged();
    }

    /**
     * Handles state change when DLNA device is buffering.
     */
    public void onBuffering() {
        setState(AudioPlayerState.BUFFERING);
        notifyStateChanged();
    }

    /**
     * Handles state change when DLNA device state is undetermined.
     */
    public void onUnknown() {
        if (LOG_LEVEL.value() <= Log.DEBUG)
            Log.d(TAG, "onUnknown: DLNA device " + " state is UNKNOWN, closing player.");

        // ready stop and release
        if (needToStop()) {
            releaseConnectionToPlayer();
            stop();
        }

        setState(AudioPlayerState.FAILED);
        notifyStateChanged();

        mDMRTimestamp = 0;
        mContentChangedTimestamp = 0;
    }

    /**
     * Moves the player back to Idle state
     * Also notifies that it has done so.
     */
    @Override
    public void reset() {
        if (LOG_LEVEL.canLog(Log.DEBUG)) Log.d(TAG, "::reset: current state: " + getStateName(getState()));
        // Broadcasts after the base class reset so observers pick up the new state.
        super.reset();
        notifyStateChanged();
    }

    /**
     * Handles state change when the content on DLNA device has been played completely.
     */
    private void onMediaCompleted() {
        // mediaCompleted makes repeated stop reports complete the item only once. It is cleared
        // only by init(Content) and by the REPEAT_SINGLE branch. mCurrentPosition returns to 0
        // before the listener is notified.
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onMediaCompleted: media played to completion.");

        // handle completion only once
        if (!mediaCompleted) {
            mediaCompleted = true;
            mCurrentPosition = 0;
            notifyOnCompletedListener();

            if (autoAdvanceOnComplete) {

                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onMediaCompleted: advancing to next track;");

                // Media types other than video and audio follow the repeat mode. REPEAT_ALL calls
                // playNext(true); REPEAT_NONE calls playNext(false) and broadcasts only when
                // nothing is next; REPEAT_SINGLE restarts at offset 0 and re-arms completion.
                // Video and audio always call playNext(false), whatever the repeat mode.
                if (getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO && getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                    // Advance to next track in playlist, taking the repeat mode into account
                    switch (IAudioPlayer.getRepeatMode()) {
                        case REPEAT_ALL:
                            playNext(true);
                            break;
                        case REPEAT_NONE:
                            if (!playNext(false)) {
                                notifyStateChanged();
                            }
                            break;
                        case REPEAT_SINGLE:
                            // If play single, we want to replay the same content
                            startAtOffset(0);
                            mediaCompleted = false;
                            break;
                        default:
                            throw new IllegalStateException("Unrecognized repeat mode " + IAudioPlayer.getRepeatMode());
                    }
                } else {
                    // if media type is video or audio then play next song
                    // but if there is no more song, then just terminate this player
                    if (!playNext(false)) {
                        notifyStateChanged();
                    }
                }
            }
        }
    }


    /**
     * Indicates if we are waiting on a set volume response, and should avoid setting the new
     * volume until we receive the response
     */
    private boolean mWaitingForSetVolumeResponse;

    @Override
    protected synchronized void setState(final AudioPlayerState state) {
        // isAlreadyStopped survives only transitions out of STOPPED or FAILED; a transition from
        // any other state clears it. stop() relies on this: it sets STOPPED before checking the
        // flag, so the first stop from an active state always finds the flag cleared.
        if (getState() == AudioPlayerState.STOPPED || getState() == AudioPlayerState.FAILED) {
            // a stopped or failed player keeps its isAlreadyStopped flag
        } else {
            isAlreadyStopped = false;
        }

        super.setState(state);
    }

    private void notifyStateChanged() {
        // The broadcast carries only the renderer id and is sent on mainHandler's thread. If
        // ServiceLocator has no LocalBroadcastManager, the resulting NullPointerException is
        // caught and logged.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {

                    final Intent intent = new Intent("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
                    intent.putExtra("com.bridatix.asp.util.IAudioPlayer.remoteId", mRemoteDLNAId);

                    // Notify interested parties
                    LocalBroadcastManager elbm = ServiceLocator.get(LocalBroadcastManager.class);
                    elbm.sendBroadcast(intent);

                } catch (Exception e) {
                    Log.e(TAG, "notifyStateChanged: Exception caught.", e);
                }
            }
        });
    }

    /**
     * Cancels the timer task that polls for player position.
     */
    private void cancelPlayerProgressPoller() {
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "cancelPlayerProgressPoller: ");

        if (pollerHandle != null) {
            // cancel(true) can interrupt a tick in progress; the returned flag is only logged.
            // Nulling the handle lets the next pollForPlayerProgress schedule without cancelling.
            boolean actuallyCancelled = pollerHandle.cancel(true);
            Log.d(TAG, "cancelPlayerProgressPoller: task cancelled: " + actuallyCancelled);

            pollerHandle = null;
        }
    }

    public void setMuted(boolean muted) {
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "setMute invoked.");

        // The local flag is set at once; onSetMuteResponseReceived overwrites it with the
        // renderer's answer when the reply succeeds.
        if (avPlayer != null) {
            avPlayer.setMute(muted);
        }

        // remember the mute state even without a player
        this.muted = muted;
    }

    private void getWakeLock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A dim-screen wake lock is taken only when the screen is off, and ACQUIRE_CAUSES_WAKEUP
        // turns the screen on. releaseWakeLock drops it when the play reply for this item arrives
        // or when the connection is released.
        if (pm != null && !pm.isScreenOn()) {
            mScreenOnWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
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
     * Rebuilds the renderer connection through init(mRemoteDLNAId) and then builds mItem. Content
     * on this device, or with no known source device, gets a local item from song.uri; other
     * content gets a web item from the URI batch for its media type. Every early return leaves
     * mItem null, since init cleared it, so init(Content) then reports not ready.
     */
    private void updateInfo(Content song) {

        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo invoked.");

        // re-validate the remote device
        if (!init(mRemoteDLNAId)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: init(" + mRemoteDLNAId + ") failed.");
        } else {
            getWakeLock();

            // let player update know the duration
            mDuration = song.duration;
            // song.bookmark becomes mStartingOffset, which the play reply handler uses when it has
            // to resend the item at an offset.
            mStartingOffset = song.bookmark;

            // update the item
            registerResponseHandler();
            registerEventListener();

            String pathCaption = null;
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: song info:" + song);

            IDevice sourceDevice = dataModel.getDeviceById(song.deviceId);

            if (sourceDevice == null || sourceDevice.getDeviceTransportType() == SlinkDeviceTransportType.LOCAL) {

                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: Selected device is local");

                if (song.uri != null) {
                    final Item.LocalContentBuilder lcb = new Item.LocalContentBuilder(song.uri, song.mimeType);
                    lcb.setTitle(song.title);

                    // Local items take their caption from loadCaptionData, not from
                    // song.captionURI.
                    if (caption != null) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: setting caption file to: " + caption);
                        ASFCompatibility.setSubtitle(lcb, caption);
                    }

                    mItem = lcb.build();

                    if (mItem == null) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: localContentBuilder failed to create mitem. uri: " + song.uri);
                    } else {

                        if (LOG_LEVEL.value() <= Log.DEBUG) 
                            Log.d(TAG, "updateInfo: mitem created: uri:" + mItem.getURI() + ", caption path: " + mItem.getSubtitle());
                    }
                } else {

                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "upateInfo: image path is null!");
                }

            } else {

                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: Source is not local and Renderer is ASP Device.");

                if (song.sourceMediaId != null) {
                    Uri contentUri = null;
                    boolean usingMediaPort = false;
                    // Images use the same-access-point URI whenever the batch has one; video and
                    // audio additionally require ACCESS_SAMEAP_ALLOWED. Picking that URI sets
                    // usingMediaPort, which is later passed to setDeliveryMode.
                    if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
                        SlinkMediaStore.Images.Media.ImagesUriBatch imagesUriBatch =
                                SlinkMediaStore.Images.Media.getImageUriBatch(mContext.getContentResolver(), song.sourceId);
                        if (imagesUriBatch == null) {
                            if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "updateInfo: ImagesUriBatch is null");
                            return;
                        }
                        if (imagesUriBatch.getSameAccessPointUri() != null) {
                            usingMediaPort = true;
                            contentUri = imagesUriBatch.getSameAccessPointUri();
                        } else {
                            contentUri = imagesUriBatch.getHttpProxyUri();
                        }
                    } else if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == getMediaType()) {
                        SlinkMediaStore.Video.Media.VideoUriInfoBatch videoUriBatch =
                                SlinkMediaStore.Video.Media.getVideoUriInfoBatch(mContext.getContentResolver(), song.sourceId);
                        if (videoUriBatch == null) {
                            if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "updateInfo: VideoUriBatch is null");
                            return;
                        }
                        if (ACCESS_SAMEAP_ALLOWED && videoUriBatch.getSameAccessPointUris() != null) {
                            usingMediaPort = true;
                            contentUri = videoUriBatch.getSameAccessPointUris().getVideoUri();
                            // For an SPC source with a caption, usingMediaPort is turned off while
                            // the same-access-point URI is kept, as the log message explains.
                            if ((sourceDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC)
                                    && (song.captionURI != null)) {
                                Log.d(TAG,
                                        "usingMediaPort set false because " +
                                                "webContentBuilder is supported setSubtitle() only in RELAY mode.");
                                usingMediaPort = false;
                            }
                            pathCaption = song.captionURI;
                        } else {
                            // On the proxy path the caption comes from song.captionURI when a
                            // same-access-point set exists, and otherwise from the proxy batch's
                            // caption URI, if it has one.
                            contentUri = videoUriBatch.getHttpProxyUris().getVideoUri();
                            if (videoUriBatch.getSameAccessPointUris() != null)
                                pathCaption = song.captionURI;
                            else {
                                if (videoUriBatch.getHttpProxyUris().getCaptionUri() != null)
                                    pathCaption = videoUriBatch.getHttpProxyUris().getCaptionUri().toString();
                            }
                        }
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "pathCaption: " + pathCaption);
                    } else if (MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO == getMediaType()) {
                        SlinkMediaStore.Audio.Media.AudioUriBatch audioUriBatch =
                                SlinkMediaStore.Audio.Media.getAudioUriBatch(mContext.getContentResolver(), song.sourceId);
                        if (audioUriBatch == null) {
                            if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "updateInfo: AudioUriBatch is null");
                            return;
                        }
                        if (ACCESS_SAMEAP_ALLOWED && audioUriBatch.getSameAccessPointUri() != null) {
                            usingMediaPort = true;
                            contentUri = audioUriBatch.getSameAccessPointUri();
                        } else {
                            contentUri = audioUriBatch.getHttpProxyUri();
                        }
                    } else {
                        if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "upateInfo: getMediaType is null!");
                        return;
                    }

                    // duration is unknown for web storage content
                    if (sourceDevice.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: DeviceTransportType: WEB_STORAGE");
                        // -1 marks the duration as unknown, which makes the poller ask the
                        // renderer for media info once it plays.
                        mDuration = -1;
                    }

                    if (contentUri == null) {
                        if (LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "upateInfo: contentUri is null!");
                        return;
                    }

                    final String mimeType;
                    // Example: a song typed audio/mp3, compared ignoring case, is announced as
                    // audio/mpeg; any other type passes through unchanged.
                    if (StringUtils.equalsIgnoreCase("audio/mp3", song.mimeType)) {
                        mimeType = "audio/mpeg";
                    } else {
                        mimeType = song.mimeType;
                    }

                    final Item.WebContentBuilder webContentBuilder = new Item.WebContentBuilder(contentUri, mimeType);
                    webContentBuilder.setTitle(song.title);

                    if (MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO == mediaType) {
                        ASFCompatibility.setAlbumTitle(webContentBuilder, song.album);
                        ASFCompatibility.setArtist(webContentBuilder, song.artist);
                    }

                    if (pathCaption != null) {
                        ASFCompatibility.setSubtitle(webContentBuilder, pathCaption);
                    }

                    // For PC sources the renderer's IP is registered as allowed for the source
                    // device, and mShouldClearAllowedIP records that it must be cleared by the
                    // next init(Content) or by close().
                    if (sourceDevice.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
                        IDLNADevice dmr = dataModel.getDLNADeviceByDLNAId(mRemoteDLNAId);
                        if (dmr != null) {
                            SlinkDLNAUtils.getInstance(mContext).setAllowedDMRIP(currentSourceDeviceId,
                                    dmr.getIpAddress());
                            mShouldClearAllowedIP = true;
                        }
                    }

                    // The delivery mode is set on the builder from the player, the media-port
                    // choice and the source device before the item is built.
                    ASFCompatibility.setDeliveryMode(avPlayer, webContentBuilder, usingMediaPort, sourceDevice);

                    mItem = webContentBuilder.build();
                    if (mItem == null) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "updateInfo: webContentBuilder failed to create mitem.");
                    } else {
                        if (LOG_LEVEL.value() <= Log.DEBUG) 
                            Log.d(TAG, "updateInfo: webContentBuilder created mitem: contentUri:" + contentUri + ", captionURI: " + mItem.getSubtitle());
                    }
                } else {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "upateInfo: image path is null!");
                }
            }

            if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
                // Photo orientation is handed to the image adapter; that adapter exists only if
                // the media type was image when getAVPlayer ran.
                if (avPlayer != null && avPlayer instanceof AVPlayerAdapterBeforeL && song.imageInfo != null) {
                    // only remember the orientation here; the image is not rotated
                    ((AVPlayerAdapterBeforeL) avPlayer).setOrientation(song.imageInfo.getOrientation());
                } else {
                    String logMsg = "updateInfo: unexpected status of avPlayer. should be checked. (avPlayer:" + avPlayer;
                    logMsg += ", imageInfo:" + song.imageInfo;
                    Log.w(TAG, logMsg);
                }
            }
        }
    }

    /**
     * Handles unsolicited renderer events. A content change is checked first and skips error
     * handling. Otherwise an error is either ignored (CONTENT_NOT_AVAILABLE while going from
     * UNKNOWN to STOPPED) or recorded for needToStop before onUnknown fails the player. Only
     * error-free events reach updatePlayerState.
     */
    private void registerEventListener() {
        avPlayer.setEventListener(new IAVPlayerEventListener() {
            @Override
            public void onDeviceChanged(AVPlayer.AVPlayerState avPlayerState, ERROR error) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onDeviceChanged: current state: " + remoteDeviceState.name() + ", new state:" + avPlayerState);

                if (ASFCompatibility.hasContentChanged(remoteDeviceState, avPlayerState) && !shouldIgnoreContentChanged()) {
                    // The new state is stored here because this path bypasses updatePlayerState,
                    // which normally records it.
                    remoteDeviceState = avPlayerState;
                    onContentChanged();
                } else {
                    if (error != ERROR.SUCCESS) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onDeviceChanged: Error:" + error.name());
                        // Error during device change, handle error here
                        boolean isContentNotAvailable = false;
                        if (error == ERROR.CONTENT_NOT_AVAILABLE &&
                                remoteDeviceState == AVPlayerState.UNKNOWN &&
                                avPlayerState == AVPlayerState.STOPPED) {
                            isContentNotAvailable = true;
                            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onDeviceChanged: ignore CONTENT_NOT_AVAILABLE action");
                        } else {
                            mDeviceChangedLastError = error;
                            onUnknown();
                            return;
                        }

                        if (isContentNotAvailable == true) {
                            return;
                        }
                    }

                    updatePlayerState(avPlayerState);
                }
            }
        });
    }

    /**
     * Handles replies to requests this class sends: play, pause, resume, seek, stop, and the
     * poller's media info, position and state queries. Pause, resume and stop replies are turned
     * into renderer states and fed through updatePlayerState like real reports.
     */
    private void registerResponseHandler() {

        avPlayer.setResponseListener(new IAVPlayerPlaybackResponseListener() {

            @Override
            public void onGetMediaInfoResponseReceived(MediaInfo mediaInfo, ERROR error) {
                if (LOG_LEVEL.value() <= Log.VERBOSE)
                    Log.v(TAG, "onGetMediaInfoResponseReceived: duration:" + (mediaInfo != null ? mediaInfo.getDuration() : "null"));

                if (error != ERROR.SUCCESS) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onGetMediaInfoResponseReceived: Error:" + error.name());
                } else {
                    // if duration is not available, update it
                    // reported in seconds, stored in milliseconds
                    if (mDuration == 0 || mDuration == -1) {
                        // Example: a reported duration of 215 s is stored as 215000 ms; a duration
                        // already known is kept.
                        mDuration = mediaInfo.getDuration() * 1000;
                    }
                }
            }

            @Override
            public void onGetPlayPositionResponseReceived(long position, ERROR error) {
                if (LOG_LEVEL.value() <= Log.VERBOSE)
                    Log.v(TAG, "onGetPlayPositionResponseReceived: position:" + (position) + ", mDuration: " + mDuration + ", mCurrentPosition: "
                            + mCurrentPosition);

                // A zero position is skipped, which keeps the offset set by play(offset) until the
                // renderer reports real progress. Example: after play(95000), a first reply of 0
                // leaves mCurrentPosition at 95000, while a reply of 97 sets 97000. Either way, a
                // successful reply clears both discard flags.
                if (error != ERROR.SUCCESS) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onGetPlayPositionResponseReceived: Error:" + error.name());
                } else {

                    // position is in seconds; a zero position is ignored
                    if (position != 0 && !mDiscardNextPositionResponse) {
                        mLastRemotePositionUpdate = System.currentTimeMillis();

                        mCurrentPosition = (int) position * 1000;

                        hasReceivedPositionUpdates = true;
                    }

                    mDiscardNextPositionResponse = false;
                    mDiscardGetPlayPositionResponse = false;
                }
            }

            @Override
            public void onGetStateResponseReceived(AVPlayerState avPlayerState, ERROR error) {
                if (LOG_LEVEL.value() <= Log.VERBOSE)
                    Log.v(TAG, "onGetStateResponseReceived: " + "oldState:" + remoteDeviceState.name() + ", new state:" + avPlayerState.name()
                            + ", err:" + error.name());

                if (error == ERROR.SUCCESS) {
                    updatePlayerState(avPlayerState);
                }
            }

            @Override
            public void onPauseResponseReceived(ERROR error) {
                if (LOG_LEVEL.canLog(Log.VERBOSE)) Log.v(TAG, "onPauseResponseReceived: err:" + error.name());
                // A successful pause reply counts as the renderer reporting PAUSED, which
                // broadcasts only if it was PLAYING or BUFFERING.
                if (error == ERROR.SUCCESS) {
                    updatePlayerState(AVPlayerState.PAUSED);
                }
            }

            @Override
            public void onPlayResponseReceived(Item item, ContentInfo contentInfo, ERROR error) {

                if (LOG_LEVEL.value() <= Log.VERBOSE)
                    Log.v(TAG, "onPlayResponseReceived: My Item: " + (RemoteAudioPlayerBeforeL.this.mItem != null ? RemoteAudioPlayerBeforeL.this.mItem.toString() : "null") + ", response Item: " + (item != null ? item.toString() : "null")
                            + ", err: " + error.name());

                // check whether the play response is for the item we sent
                if (RemoteAudioPlayerBeforeL.this.mItem != null && item != null
                        && StringUtils.equalsIgnoreCase(RemoteAudioPlayerBeforeL.this.mItem.getURI().toString(), item.getURI().toString())) {

                    // A failed play of our own item fails the player. Either way, the wake lock
                    // taken in updateInfo is released once the renderer answers for this item.
                    if (error != ERROR.SUCCESS) {
                        if (LOG_LEVEL.value() <= Log.WARN) Log.w(TAG, "onPlayResponseReceived: error: " + error.name());
                        onUnknown();
                    }

                    releaseWakeLock();
                } else {
                    // the response is for other content; request our content again if it has started
                    if (remoteDeviceState != AVPlayerState.STOPPED) {
                        // A reply for some other item while the renderer is not STOPPED resends
                        // our item, from mStartingOffset when that is positive. This repeats for
                        // each such reply until one for our item arrives.
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onPlayResponseReceived: Response not for my content, restarting.");
                        Log.i(TAG, "onPlayResponseReceived - mStartingOffset : " + mStartingOffset);
                        if (mStartingOffset > 0) {
                            play(mStartingOffset);
                        } else {
                            play();
                        }
                    } else {
                        if (LOG_LEVEL.value() <= Log.DEBUG)
                            Log.d(TAG, "onPlayResponseReceived: Response not for my content, but my content hasn't started yet. Ignoring");
                    }
                }
            }

            @Override
            public void onResumeResponseReceived(ERROR error) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onResumeResponseReceived: Error: " + error.name());

                if (error == ERROR.SUCCESS) {
                    updatePlayerState(AVPlayerState.PLAYING);
                } else if (error == ERROR.FAIL) {
                    onUnknown();
                }
            }

            @Override
            public void onSeekResponseReceived(long position, ERROR error) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onSeekResponseReceived. pos: " + position + ", Error: " + error.name());

                if (error == ERROR.SUCCESS) {
                    // The renderer reports the reached position in seconds, stored in
                    // milliseconds; 90 becomes 90000.
                    mLastRemotePositionUpdate = System.currentTimeMillis();

                    // Set our current position
                    mCurrentPosition = (int) (position * 1000);

                    // If seek was successful and we were paused, ignore the next position response
                    if (remoteDeviceState.equals(AVPlayerState.PAUSED)) {
                        // After a seek while paused, the next position reply is ignored, so the
                        // seek result stands until a later poll.
                        mDiscardNextPositionResponse = true;
                    }
                } else {
                    mDiscardNextPositionResponse = false;
                }

                // notify the state change using the existing remote state
                switch (remoteDeviceState) {
                    // The seek is finished by re-announcing the renderer's current state, and
                    // onPlaying clears the seek bounds. For STOPPED or any other state the local
                    // state stays SEEK_PENDING.
                    case PLAYING:
                        onPlaying();
                        break;
                    case BUFFERING:
                        onBuffering();
                        break;
                    case PAUSED:
                        onPaused();
                        break;
                }
            }

            @Override
            public void onStopResponseReceived(ERROR error) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onStopResponseReceived: Error: " + error.name());

                // A stop reply of SERVICE_NOT_CONNECTED is handled the same way as a successful
                // stop.
                if (error == ERROR.SUCCESS || error == ERROR.SERVICE_NOT_CONNECTED) {
                    updatePlayerState(AVPlayerState.STOPPED);
                }
            }
        });

    }

    /**
     * Volume and mute replies. Registered by init(String) before the initial getVolume and
     * getMute, so both replies arrive here.
     */
    private void registerVolumeResponseHandler() {
        avPlayer.setResponseListener(new IAVPlayerVolumeResponseListener() {
            @Override
            public void onSetVolumeResponseReceived(int volume, ERROR error) {
                if (error == ERROR.SUCCESS) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onSetVolumeResponseReceived: setting volume to:" + volume);

                    // A mismatch, such as a newer level stored while this request was pending,
                    // resends requestedVolume with force. That sets the waiting flag again, so the
                    // onVolumeChanged call below ignores the intermediate value.
                    if (volume != requestedVolume) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) 
                            Log.d(TAG, "onSetVolumeResponseReceived: player volume doesn't match desired. Player Volume: " + volume
                                    + ", desired volume: " + requestedVolume);

                        // The volume coming from the player does not match desired volume
                        // so force the volume change
                        requestVolumeChange(requestedVolume, true);

                    } else {
                        // The volume coming from the player matches desired volume
                        // You can now start changing volume again
                        mWaitingForSetVolumeResponse = false;

                        // Reset desired volume
                        requestedVolume = -1;
                    }
                    onVolumeChanged(volume);
                } else {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onSetVolumeResponseReceived: Error:" + error.name());
                    // Error changing volume, fall back to the current volume
                    mWaitingForSetVolumeResponse = false;
                    // On failure the pending level is dropped, so getVolume again reports the last
                    // confirmed volume.
                    requestedVolume = -1;
                    onVolumeChanged(RemoteAudioPlayerBeforeL.this.volume);
                }
            }

            @Override
            public void onSetMuteResponseReceived(boolean mute, ERROR error) {

                if (error == ERROR.SUCCESS) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onSetMuteResponseReceived: setting mute to:" + mute);
                    muted = mute;
                } else {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onSetMuteResponseReceived: Error:" + error.name());
                }
            }

            @Override
            public void onGetVolumeResponseReceived(int volume, ERROR error) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onGetVolumeResponseReceived: volume:" + volume + ", error:" + error);

                if (error == ERROR.SUCCESS) {
                    onVolumeChanged(volume);
                } else {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onGetVolumeResponseReceived: Error received: " + error.name());
                }

            }

            @Override
            public void onGetMuteResponseReceived(boolean muted, ERROR error) {

                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onGetMuteResponseReceived: muted:" + muted + ", error:" + error);

                if (error == ERROR.SUCCESS) {
                    // silently update our knowledge of the mute state; don't fire any events
                    RemoteAudioPlayerBeforeL.this.muted = muted;

                } else {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "onGetMuteResponseReceived: Error received: " + error.name());
                }
            }

        });
    }

    public boolean isMuted() {
        return muted;
    }

    @Override
    public int getVolume() {
        // A pending requested level takes precedence over the last confirmed one; -1 from both
        // means unknown.
        return requestedVolume == -1 ? volume : requestedVolume;
    }

    /**
     * Sets the locally known volume of the player
     *
     * @param volume the volume to set the player to
     */
    public void setVolume(int volume) {
        // Only stores the value. It neither contacts the renderer nor fires the volume listener;
        // requestVolumeChange changes the renderer's volume.
        this.volume = volume;
    }

    @Override
    public void startAtOffset(int milliseconds) {

        // Cleared first so a later stop() sends a stop for this new attempt. A renderer already
        // PLAYING or PAUSED is moved by seek, otherwise a new play carries the offset. After a
        // seek, the broadcast below lets observers see SEEK_PENDING right away.
        isAlreadyStopped = false;

        // If currently playing or paused, we can use seek to set the new time
        if (remoteDeviceState == AVPlayerState.PLAYING ||
                remoteDeviceState == AVPlayerState.PAUSED) {
            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) Log.d(TAG, "startAtOffset: Currently playing or paused, seek to offset:" + milliseconds);
            isStartOffsetAdjustmentRequired = false;
            seek(milliseconds);
        } else {
            // Otherwise, we can start at a particular offset by calling play with an offset
            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) Log.d(TAG, "startAtOffset: Currently not playing, starting at offset:" + milliseconds);
            play(milliseconds);
        }

        // let the user interface respond to any requested seeks/paused/ etc
        notifyStateChanged();
    }

    /**
     * Indicates that player should start playing the item from the beginning of the item
     */
    @Override
    public void play() {

        // Audio playback first requests music audio focus with a listener that ignores focus
        // changes, so local players that honour audio focus receive a focus loss.
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            pauseLocalPlayer();
        }

        if (LOG_LEVEL.value() <= android.util.Log.DEBUG) Log.d(TAG, "play.");
        if (avPlayer != null && mItem != null) {

            // A null ContentInfo plays from the start. The phone listener is started, and both
            // timestamps are set to now, opening the content-changed ignore window and the
            // heartbeat. The poller is then started or replaced.
            avPlayer.play(mItem, null);
            phoneCallPauseListener.start();

            mDMRTimestamp = System.currentTimeMillis();
            mContentChangedTimestamp = System.currentTimeMillis();

            pollForPlayerProgress();

        } else {
            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) Log.d(TAG, "play: player not initialized, ignoring.");
        }
    }

    private static void pauseLocalPlayer() {
        final IASPApplication aspApplication = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        final AudioManager audioManager = (AudioManager) aspApplication.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int i) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Indicates that avPlayer should start playing the item from the specified offset
     *
     * @param offset The offset from which the item must be played
     */
    private void play(int offset) {
        if (LOG_LEVEL.value() <= android.util.Log.DEBUG) Log.d(TAG, "play(offset): offset: " + offset);
        if (avPlayer != null && mItem != null) {
            // Offsets are in milliseconds and the renderer gets whole seconds. Example: 95500 ms
            // starts at 95 s, while mCurrentPosition shows 95500 until a nonzero position arrives.
            // isStartOffsetAdjustmentRequired is true only beyond 1000 ms. Unlike play(), no audio
            // focus is requested here.
            mStartingOffset = offset;
            mCurrentPosition = offset;
            hasReceivedPositionUpdates = false;
            isStartOffsetAdjustmentRequired = (1000 < offset);
            ContentInfo contentInfo;
            ContentInfo.Builder contentInfoBuilder = new ContentInfo.Builder();
            contentInfoBuilder.setStartingPosition(offset / 1000);
            contentInfo = contentInfoBuilder.build();
            avPlayer.play(mItem, contentInfo);
            phoneCallPauseListener.start();

            mDMRTimestamp = System.currentTimeMillis();
            mContentChangedTimestamp = System.currentTimeMillis();

            pollForPlayerProgress();
        } else {
            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) Log.d(TAG, "play(offset): player not initialized, ignoring.");

        }
    }

    @Override
    public int getCurrentPosition() {
        if (LOG_LEVEL.value() <= Log.VERBOSE) Log.v(TAG, "getCurrentPosition: position:" + mCurrentPosition);
        return (int) mCurrentPosition;
    }

    @Override
    public int getDuration() {
        // mDuration is -1 for web storage content until media info arrives, and that value is
        // returned as it is.
        if (LOG_LEVEL.value() <= Log.VERBOSE) Log.v(TAG, "getDuration: duration: " + mDuration);
        return (int) mDuration;
    }

    /**
     * Starts or resumes playback depending on the current state.
     */
    @Override
    public void start() {

        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "start: current state:" + getState().name());
        // Only PAUSED, BUFFERING and PREPARED act. PAUSED resumes; BUFFERING, the state
        // init(Content) leaves, sends play() and stays BUFFERING until the renderer reports
        // PLAYING; PREPARED sets STARTED and plays. STARTED, SEEK_PENDING, STOPPED, IDLE and END
        // do nothing, so a stopped item is replayed through startAtOffset or a new init(Content).
        switch (getState()) {
            case STARTED:
                // NO OP if already started
                break;
            case SEEK_PENDING:
                // NO OP if currently seeking
                break;
            case PAUSED:
                setState(AudioPlayerState.STARTED);

                resume();
                break;
            case BUFFERING:
                play();
                break;
            case STOPPED:
                // do nothing
                break;
            case PREPARED:
                setState(AudioPlayerState.STARTED);

                play();
                break;
            case IDLE:
                // NO OP if ASP is idle
                break;
            case END:
                break;
            default:
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "start() => called in invalid state: " + getStateName(getState()));
        }
    }

    @Override
    public synchronized String getRemoteDLNAId() {
        return mRemoteDLNAId;
    }

    @Override
    public synchronized void setRemoteDLNAId(String mRemoteDLNAId) {
        // Must be set before init(Content, ...), because updateInfo rebuilds the connection from
        // this id.
        this.mRemoteDLNAId = mRemoteDLNAId;
    }

    @Override
    protected int getInterestedMediaType() {
        return mediaType;
    }

    public synchronized int getMediaType() {
        return mediaType;
    }

    public synchronized void setMediaType(int mediaType) {
        // Changing the type after init does not swap avPlayer between the image adapter and a
        // plain AVPlayer; that happens at the next init.
        this.mediaType = mediaType;
    }

    /**
     * @return true if the current media has played to completion
     */
    @Override
    public boolean isMediaCompleted() {
        return mediaCompleted;
    }

    /*
     * (non-Javadoc)
     * @see com.bridatix.asp.util.IAudioPlayer#volumeDown()
     */
    @Override
    public void volumeDown() {
        // Steps from the pending level when one exists, otherwise from the confirmed volume; with
        // neither known, volume is -1 and nothing is sent. Example: confirmed 30 with nothing
        // pending sends 29, while a pending 25 sends 24.
        int newVolume = volume - VOLUME_INCREMENT;
        if (requestedVolume != -1) {
            newVolume = requestedVolume - VOLUME_INCREMENT;
        } else {
            // If we currently know nothing about the remote volume state, bail
            if (volume == -1) {
                return;
            }
        }

        requestVolumeChange(newVolume, false);
    }

    /*
     * (non-Javadoc)
     * @see com.bridatix.asp.util.IAudioPlayer#volumeUp()
     */
    @Override
    public void volumeUp() {

        // Same stepping as volumeDown; at 100 the computed 101 is rejected by requestVolumeChange.
        int newVolume = volume + VOLUME_INCREMENT;
        if (requestedVolume != -1) {
            newVolume = requestedVolume + VOLUME_INCREMENT;
        } else {
            // If we currently know nothing about the remote volume state, bail
            if (volume == -1) {
                return;
            }
        }

        requestVolumeChange(newVolume, false);
    }

    @Override
    public int getMaxVolume() {
        return MAX_VOLUME;
    }

    private String caption;
    private String captionType;

    @Override
    public void loadCaptionData(String caption, String captionType) {
        // The caption is used for local items in updateInfo, and the type picks the extension of a
        // downloaded caption file; both must be set before init(Content) to take effect.
        this.caption = caption;
        this.captionType = captionType;
    }

    @Override
    public boolean hasReceivedPositionUpdates() {
        return hasReceivedPositionUpdates;
    }

    public boolean isAutoAdvanceOnComplete() {
        return autoAdvanceOnComplete;
    }

    @Override
    public void setAutoAdvanceOnComplete(boolean autoAdvanceOnComplete) {
        this.autoAdvanceOnComplete = autoAdvanceOnComplete;
    }

    public RemoteAudioPlayer.OnCompletedListener getOnCompletedListener() {
        return onCompletedListener;
    }

    @Override
    public void setOnCompletedListener(RemoteAudioPlayer.OnCompletedListener onCompletedListener) {
        this.onCompletedListener = onCompletedListener;
    }

    public RemoteAudioPlayer.VolumeChangedListener getVolumeChangedListener() {
        return volumeChangedListener;
    }

    @Override
    public void setVolumeChangedListener(RemoteAudioPlayer.VolumeChangedListener volumeChangedListener) {
        this.volumeChangedListener = volumeChangedListener;
    }

    /*
     * (non-Javadoc)
     * @see com.bridatix.asp.util.IAudioPlayer#zoomTo(float, float, int, int, int, int, int, int)
     */
    @Override
    public void zoomTo(float prevScaleFactor, float scaleFactor, int focusX, int focusY, int displayWidth, int displayHeight, int scaledImageWidth, int scaledImageHeight) {
        // Zoom is forwarded only to the image adapter and only once an item is built; for other
        // media it only logs.
        if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
            if (avPlayer != null && mItem != null && avPlayer instanceof AVPlayerAdapterBeforeL) {
                ((AVPlayerAdapterBeforeL) avPlayer).zoomTo(prevScaleFactor, scaleFactor, focusX, focusY, displayWidth, displayHeight, scaledImageWidth, scaledImageHeight);
            }
        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "zoomTo: does not support when media type is " + getMediaType());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bridatix.asp.util.IAudioPlayer#move(int, int, boolean)
     */
    @Override
    public void move(int deltaX, int deltaY, boolean forceMoving) {
        // Same guards as zoomTo: only the image adapter with a built item receives the move.
        if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == getMediaType()) {
            if (avPlayer != null && mItem != null && avPlayer instanceof AVPlayerAdapterBeforeL) {
                ((AVPlayerAdapterBeforeL) avPlayer).move(deltaX, deltaY, forceMoving);
            }
        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "move: does not support when media type is " + getMediaType());
        }
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.util.IAudioPlayer#isRewindGapSupport()
     */
    @Override
    public boolean isRewindGapSupport() {
        return false;
    }

    /**
     * Converts a PNG or GIF image in the background into a JPEG at quality 90 in the app's
     * external dlna_image_cache directory. The params are the content, the error flag and the init
     * listener, in the order init passes them. On success the content points to the local device
     * and the new file, so updateInfo builds a local item. On decode, I/O or memory failure the
     * content is returned unchanged and initialization still continues.
     */
    private class ReformatImageTask extends AsyncTask<Object, Void, Content> {
        private static final int MAX_CACHE_FILE_COUNT = 1;
        private Content mContent = null;
        private Boolean advancePlaylistOnError = new Boolean(false);
        private OnInitCompleteListener onInitCompleteListener = null;

        @Override
        protected Content doInBackground(Object... params) {
            mContent = (Content) params[0];
            advancePlaylistOnError = (Boolean) params[1];
            onInitCompleteListener = (OnInitCompleteListener) params[2];

            InputStream is = null;
            OutputStream os = null;
            Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");

            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReformatImageTask::doInBackground: before reformating, content : " + mContent);

            try {
                is = context.getContentResolver().openInputStream(
                        ASPMediaStore.Images.Media.getEntryUri(mContent.sourceId));
                final Bitmap tempBmp = BitmapFactory.decodeStream(is);
                // The input stream is closed and nulled right after decoding, so the finally block
                // closes only what a failure left open.
                is.close();
                is = null;

                if (tempBmp == null) {
                    throw new IOException("Could not decode image file.");
                } else {
                    // write out the image as JPEG to the external cache directory
                    File dir = context.getExternalFilesDir("dlna_image_cache");
                    if (dir != null) {
                        File outputFile = getOutputFile(dir, mContent.displayName);
                        os = new FileOutputStream(outputFile);

                        tempBmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
                        os.close();
                        tempBmp.recycle();

                        os = null;

                        // The converted file lives on this device, so the content's device id
                        // becomes the local device's id, which sends updateInfo down the
                        // local-item branch.
                        mContent.deviceId = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice().getId();
                        mContent.mimeType = "image/jpeg";
                        mContent.uri = outputFile.getAbsolutePath();
                    } else {
                        throw new IOException("Could not get external storage directory.");
                    }
                }
            } catch (OutOfMemoryError oom) {
                Log.d(TAG, "Reformat image failed.", oom);
            } catch (IOException ioe) {
                Log.d(TAG, "Reformat image failed.", ioe);
            } finally {
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }

            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReformatImageTask::doInBackground: after reformating, content : " + mContent);

            return mContent;
        }

        @Override
        protected void onPostExecute(Content result) {
            if (result != null) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReformatImageTask::onPostExecute: result " + result);

                // Re-entering with noReformatCache set prevents a second conversion. noResizeCache
                // stays false, so a large converted image then goes through ReSizeImageTask.
                init(true, false, result, advancePlaylistOnError, onInitCompleteListener);
            }
        }

        private File getOutputFile(File dir, String displayName) {
            // Old cache files are pruned before the new name is chosen. A non-empty display name
            // is Base64-encoded with the URL-safe alphabet and no padding or line breaks, which
            // gives a file-name-safe name that is the same for the same display name. Sending the
            // same photo again therefore overwrites its earlier cache file.
            removeOldestCacheFiles(dir);
            String cachename;
            if (!TextUtils.isEmpty(displayName)) {
                cachename = new String(Base64.encode(displayName.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            } else {
                cachename = mContent.sourceId + "_" + mContent.sourceMediaId + "_" + mContent.displayName + "_reformat";
            }
            return new File(dir, cachename + ".jpg");
        }

        /**
         * Files are sorted oldest first by modification time, and all but the newest
         * MAX_CACHE_FILE_COUNT are deleted. Example: files with times 1, 5 and 9 lose the first
         * two and keep the one at 9; after the new image is written the directory holds two files.
         * Both image tasks share this directory, so each one prunes the other's output.
         */
        private void removeOldestCacheFiles(File directory) {

            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });

            ArrayList<File> cacheList = new ArrayList<File>(Arrays.asList(files));
            Collections.sort(cacheList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long diff = lhs.lastModified() - rhs.lastModified();
                    return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                }
            });

            // keep only the newest MAX_CACHE_FILE_COUNT files
            for (int i = 0; i < cacheList.size() - MAX_CACHE_FILE_COUNT; i++) {
                cacheList.get(i).delete();
            }
        }
    }

    /**
     * Shrinks images at least 1920 wide or 1080 high in the background by an integer factor,
     * rotates them to the image's orientation, and writes a JPEG at quality 90 to the same cache
     * directory. On success the content points to the local file and its imageInfo carries the
     * scaled size. On failure the content is returned unchanged.
     */
    private class ReSizeImageTask extends AsyncTask<Object, Void, Content> {

        static final int DESIRED_WIDTH = 1920;
        static final int DESIRED_HIGHT = 1080;

        private static final int MAX_CACHE_FILE_COUNT = 1;
        private Content mContent = null;
        private Boolean advancePlaylistOnError = new Boolean(false);
        private OnInitCompleteListener onInitCompleteListener = null;

        @Override
        protected Content doInBackground(Object... params) {
            mContent = (Content) params[0];
            advancePlaylistOnError = (Boolean) params[1];
            onInitCompleteListener = (OnInitCompleteListener) params[2];

            InputStream is = null;
            OutputStream os = null;
            Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");

            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReSizeImageTask::doInBackground: before reformating, content : " + mContent);

            try {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReSizeImageTask::origin width : " + mContent.imageInfo.getFullWidth());
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReSizeImageTask::origin height : " + mContent.imageInfo.getFullHeight());

                int mResizeWidth = 0;
                int mResizeHeight = 0;
                // Both ratios use integer division and the larger one wins. init starts this task
                // only when one dimension reaches its limit, so the divisor used is at least 1.
                // Example: 4000x3000 gives ratios 2 and 2, so both sides are halved to 2000x1500;
                // 3840x1000 gives ratios 2 and 0, giving 1920x500.
                int scaledWidthRatio = mContent.imageInfo.getFullWidth() / DESIRED_WIDTH;
                int scaledHeightRatio = mContent.imageInfo.getFullHeight() / DESIRED_HIGHT;
                if (scaledWidthRatio > scaledHeightRatio) {
                    mResizeWidth = mContent.imageInfo.getFullWidth() / scaledWidthRatio;
                    mResizeHeight = mContent.imageInfo.getFullHeight() / scaledWidthRatio;
                } else {
                    mResizeWidth = mContent.imageInfo.getFullWidth() / scaledHeightRatio;
                    mResizeHeight = mContent.imageInfo.getFullHeight() / scaledHeightRatio;
                }

                is = context.getContentResolver().openInputStream(
                        ASPMediaStore.Images.Media.getEntryUri(mContent.sourceId));
                final Bitmap tempBmp = BitmapFactory.decodeStream(is);

                is.close();
                is = null;

                if (tempBmp == null) {
                    throw new IOException("Could not decode image file.");
                } else {
                    // write out the resized and rotated image to the external cache directory
                    File dir = context.getExternalFilesDir("dlna_image_cache");
                    if (dir != null) {
                        File outputFile = getOutputFile(dir, mContent.displayName);
                        os = new FileOutputStream(outputFile);

                        Matrix orientMat = new Matrix();
                        // Scaling happens first, and the rotation matrix is applied while copying
                        // the scaled bitmap. The width and height stored below are therefore the
                        // scaled, pre-rotation dimensions.
                        orientMat.postRotate(mContent.imageInfo.getOrientation());
                        Bitmap resizeImage = Bitmap.createScaledBitmap(tempBmp, mResizeWidth, mResizeHeight, true);

                        Bitmap rotatedImage = Bitmap.createBitmap(resizeImage, 0, 0, resizeImage.getWidth(), resizeImage.getHeight(), orientMat, true);
                        rotatedImage.compress(Bitmap.CompressFormat.JPEG, 90, os);
                        os.close();

                        rotatedImage.recycle();
                        resizeImage.recycle();
                        os = null;

                        mContent.deviceId = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice().getId();
                        mContent.mimeType = "image/jpeg";
                        mContent.uri = outputFile.getAbsolutePath();
                        mContent.imageInfo.setOrientation(mContent.imageInfo.getOrientation());
                        mContent.imageInfo.setFullWidth(mResizeWidth);
                        mContent.imageInfo.setFullHeight(mResizeHeight);
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReSizeImageTask::resized width : " + mContent.imageInfo.getFullWidth());
                        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReSizeImageTask::resized height : " + mContent.imageInfo.getFullHeight());

                    } else {
                        throw new IOException("Could not get external storage directory.");
                    }
                }
            } catch (OutOfMemoryError oom) {
                Log.d(TAG, "Resize image failed.", oom);
            } catch (IOException ioe) {
                Log.d(TAG, "Resize image failed.", ioe);
            } finally {
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }

            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReSizeImageTask::doInBackground: after reformating, content : " + mContent);

            return mContent;
        }

        @Override
        protected void onPostExecute(Content result) {
            if (result != null) {
                if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "ReSizeImageTask::onPostExecute: result " + result);

                // Both flags are set on re-entry, so neither reformat nor resize runs again for
                // this content.
                init(true, true, result, advancePlaylistOnError, onInitCompleteListener);
            }
        }

        /**
         * Same naming scheme as ReformatImageTask, so resizing a photo with a display name used
         * before overwrites that cache file.
         */
        private File getOutputFile(File dir, String displayName) {
            removeOldestCacheFiles(dir);
            String cachename;
            if (!TextUtils.isEmpty(displayName)) {
                cachename = new String(Base64.encode(displayName.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            } else {
                cachename = mContent.sourceId + "_" + mContent.sourceMediaId + "_" + mContent.displayName + "_resize";
            }
            return new File(dir, cachename + ".jpg");
        }

        /**
         * Same pruning as ReformatImageTask: only the newest file in the shared directory survives
         * before the new one is written.
         */
        private void removeOldestCacheFiles(File directory) {

            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });

            ArrayList<File> cacheList = new ArrayList<File>(Arrays.asList(files));
            Collections.sort(cacheList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long diff = lhs.lastModified() - rhs.lastModified();
                    return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                }
            });

            // keep only the newest MAX_CACHE_FILE_COUNT files
            for (int i = 0; i < cacheList.size() - MAX_CACHE_FILE_COUNT; i++) {
                cacheList.get(i).delete();
            }
        }
    }

    /**
     * Example: a content-changed event 2000 ms after a play request is ignored, while one at 3500
     * ms is handled. Once onStopped or onUnknown have zeroed the timestamp, the difference equals
     * the whole clock value, so events are not ignored until the next play.
     */
    private boolean shouldIgnoreContentChanged() {
        // content changed events shortly after a play request are ignored

        boolean ignore = false;

        long now = System.currentTimeMillis();
        if ((now - mContentChangedTimestamp) < CONTENT_CHANGED_IGNORE_TIME) {
            if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::shouldIgnoreContentChanged: true");
            ignore = true;

        }

        return ignore;
    }


}
