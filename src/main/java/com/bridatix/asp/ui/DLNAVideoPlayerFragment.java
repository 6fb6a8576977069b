/*
 * Drives playback of one video on a remote DLNA renderer from a page of the player activity, using
 * a RemoteAudioPlayer obtained from ServiceLocator. When the page is selected, it re-reads its row
 * with an async query and fills in media info, captions, cover art and the resume position. It
 * then schedules a delayed start on a main-thread Handler. The same Handler runs a once-a-second
 * poller that refreshes the seek bar while the player reports playing, and it receives renderer
 * state changes posted from onDeviceStateChanged. A FAILED state drops the player and clears the
 * parent's remote device id. Unselecting the page cancels any pending start and, unless back was
 * pressed, may save a bookmark and close the player.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDLNADevice.DeviceType;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.ui.RepeatingOnTouchListener.HoldEventType;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.IAudioPlayer.AudioPlayerState;
import com.bridatix.asp.util.IAudioPlayer.OnPlaybackStartedListener;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

public class DLNAVideoPlayerFragment extends BaseVideoPlayerFragment implements  RemoteAudioPlayer.OnCompletedListener, RemoteAudioPlayer.VolumeChangedListener {
	private static final String TAG = "mfl_DLNAVideoPlayerFragment";
	/**
	 * While this is false, updateAfterPageSelected schedules the delayed start directly instead of
	 * skipping it.
	 */
	private static final boolean POPUPENABLE = false;
	/**
	 * Milliseconds between page selection and StartAtOffsetRunner running; onPageUnselected
	 * removes the runner if the user swipes away within this window.
	 */
	private static final int START_PLAYBACK_DELAY = 1250;
	/**
	 * Bound to the looper of the thread that constructs the fragment. The delayed start, the
	 * progress poller and the posted device-state updates all run on it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Passed as both the width and the height to the cover image loader.
	 */
	private final int largeImageSize = 512;
	/**
	 * Kept so that reselection, unselection and back press can remove it from mainHandler before
	 * it fires.
	 */
	private Runnable mDelayedPlaybackRunnable;
	/**
	 * The _id of the media row this page shows, -1 until initContent reads it. It is compared with
	 * the player's now-playing id and with the id passed to onCompleted.
	 */
	private int sourceId = -1;
	/**
	 * Result of isVideoPlayPossiblyDegraded for the current row and its device.
	 */
	private boolean mDegraded = false;
	/**
	 * Copy of mFirstEntry taken at selection. It makes the first delayed start show the preparing
	 * indicator and is then cleared.
	 */
	private boolean mLocalFirstEntry = false;
	/**
	 * Set by onBackPressed so the next onPageUnselected skips shutdownPlayer; that method resets
	 * it.
	 */
	private boolean isBackPressed = false;
	private String mPath = null;
	private String mTitle = null;
	private RemoteAudioPlayer videoPlayer;
	/**
	 * The live progress poller. A posted poller keeps running only while it is still the instance
	 * stored here, so replacing or nulling this field stops older pollers.
	 */
	private Runnable poller;
	/**
	 * Device id read from the fragment arguments; used only to pick the analytics event once
	 * playback starts.
	 */
	private int mSelectedDeviceId = -1;

	public DLNAVideoPlayerFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)	{
		return inflater.inflate(R.layout.video_player, container,false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);

		View v = findViewById(R.id.caption_image);
		v.setVisibility(View.INVISIBLE);
		v = findViewById(R.id.captionString);
		v.setVisibility(View.INVISIBLE);

		// Restores the position written by onSaveInstanceState, defaulting to 0 when the key is
		// absent.
		if (savedInstanceState != null) {
			mResumePosition = savedInstanceState.getInt("PLAYER_START_POSITION", 0);
			aspLog("onActivityCreated::savedInstanceState:mResumePosition - " +  mResumePosition);
		}
		// The arguments must be present; Bundle.getInt returns 0 when PLAYER_SELECTED_DEVICE is
		// missing.
		final Bundle b = getArguments();
		mSelectedDeviceId = b.getInt("PLAYER_SELECTED_DEVICE");
		aspLog("mSelectedDeviceId:" +  mSelectedDeviceId);
	}

	@Override
	protected String getLoggingTag() {
		return TAG;
	}

	@Override
	public void onPageSelected(final PlayerActivity.PlayerInterface previousSelected, final PlayerActivity.PlayerInterface.SelectionReason info) {
		aspLog("######## VIDEO SELECTED ########### hashCode:" + this.hashCode());

		super.onPageSelected(previousSelected, info);
		// Selection work runs only once the fragment is started; otherwise this page does nothing
		// on selection.
		if (isStarted())	{
			final IDataModel dm								= ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
			// The renderer is looked up by the parent's remote DLNA id so its alias can be shown;
			// if no device is found, the DMR info stays hidden.
			final IDLNADevice dmrDevice						= dm.getDLNADeviceByDLNAId(parent.getRemoteDeviceId());
			if (dmrDevice != null) {
				setDMRName(dmrDevice.getAliasName());
				showDMRInfo(true);
			}
			mLocalFirstEntry = mFirstEntry;
			// we need to get the most recent contentAdapter in case the data source
			// changed out from under us
			final Cursor cursor = parent.getContentAdapter();
			cursor.moveToPosition(mCurrentIndex);
			// onQueryComplete runs on the thread that created this handler, so initContent and
			// updateAfterPageSelected can touch the UI.
			final AsyncQueryHandler asyncQuery = new AsyncQueryHandler(getActivity().getContentResolver())	{
				@Override
				protected void onQueryComplete(int token, Object cookie,
						Cursor cursor) {
					try {
						// The page may have been unselected while the query ran; the result is
						// then discarded. The finally block closes the cursor in every case.
						if (isPageSelected())
						{
							// Position 0 is used because the entry URI query returns only this
							// item's row.
							initContent(cursor, 0);
							updateAfterPageSelected();
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}							
			};

			// Reads the id from the adapter row at mCurrentIndex and queries that single entry
			// again, so initContent sees the row's current values.
			final int maid = cursor.getInt(cursor.getColumnIndex("_id"));
			aspLog("::onPageSelected() sourceId : "+maid);					
			asyncQuery.startQuery(0, null,ASPMediaStore.Video.Media.getEntryUri(maid), 
					null, null, null, null);
		}
	}
	/**
	 * Refreshes the controls and volume bar, then decides whether to schedule a delayed start of
	 * this item, using the one-shot force-start flag from the parent.
	 */
	private void updateAfterPageSelected() {
        updateStatus();
        setVolumeBarMax();
        if (videoPlayer != null) {
            parent.setVolumeBarCurrent(videoPlayer.getVolume());
        }

        // Any earlier pending start is cancelled first, so at most one StartAtOffsetRunner is
        // queued at a time.
        mainHandler.removeCallbacks(mDelayedPlaybackRunnable);
        mDelayedPlaybackRunnable = null;

        final Activity activity = getActivity();
        if (activity != null) {
            // The force-start flag is read and cleared at once, so it only affects this one
            // selection.
            final boolean autoStartPlayer = parent.getForceLocalPlayerStart();
            parent.setForceLocalPlayerStart(false);

            getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "updateAfterPageSelected: forcePlayerStart: " + autoStartPlayer + ", firstEntry: " + mFirstEntry + ", resumePosition: " + mResumePosition);
            }
            // Because && binds tighter than ||, this reads ((mode 0 or 1 or first entry) and not
            // already playing this item) or forced, and in every case not launched from BGP.
            // Example: mode 2, not a first entry, forced, not from BGP gives true. Mode 0 while
            // the player is already on this sourceId and not forced gives false.
            final boolean selectonPlay = ((mPlayerMode == 0 || mPlayerMode == 1 || mLocalFirstEntry) && !isNowPlaying() || autoStartPlayer) && !parent.isLaunchFromBGP();
            if (selectonPlay) {
                if (!POPUPENABLE) {
                    if (mLocalFirstEntry) {
                        parent.showDLNAPreparing();
                        mLocalFirstEntry = false;
                    }
                    mDelayedPlaybackRunnable = new StartAtOffsetRunner(mResumePosition);
                    mainHandler.postDelayed(mDelayedPlaybackRunnable, START_PLAYBACK_DELAY);
                }
            } else if (isNowPlaying() && mFirstEntry) {
                videoPlayer.setPlaylistIndexFromSourceId(sourceId);
            }
        }
	}

	@Override
	public void onPageUnselected() {
		aspLog("######## VIDEO UNSELECTED ###########");
		super.onPageUnselected();
		if (isStarted())	{
			showDMRInfo(false);
			// removes the playback delay runner for the player (to save when the
			// user swipes off a page immediately after selecting it)
			mainHandler.removeCallbacks(mDelayedPlaybackRunnable);
			mDelayedPlaybackRunnable = null;

			// Shutdown is skipped after a back press or while a stop is in progress. Otherwise the
			// force-start flag is set so the next selected page starts playback.
			if (!isBackPressed && !isStoppingInProgress()) {
				shutdownPlayer();
				parent.setForceLocalPlayerStart(true);
			}
			isBackPressed = false;
		}
	}

	@Override
	public boolean canHideControls() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	   if (outState != null) {
		   // Written under the same key that onActivityCreated reads back.
		   outState.putInt("PLAYER_START_POSITION",mResumePosition);
		   aspLog("onSaveInstanceState::mResumePosition - "  +  mResumePosition);
	   }
	}

	@Override
	public int getPosition() {
	    // Returns 0 when there is no player, which play then uses as the start offset.
	    return videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void onDestroy() {
		// Nulling poller also makes an already-posted poller exit on its next run, since it checks
		// poller == this.
		mainHandler.removeCallbacks(poller);
		poller = null;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onVolumeDown() {
	    if (LOG_LEVEL.value() <= Log.DEBUG)	{
	        Log.d(TAG, "onVolumeDown:");
	    }
	    // Both the player and the parent are needed. The bar shows the volume the player reports
	    // after the step.
	    if (videoPlayer != null && parent!=null){
	        videoPlayer.volumeDown();
	        parent.setVolumeBarCurrent(videoPlayer.getVolume());
	    }
	}

	@Override
	public void onVolumeUp() {
	    if (LOG_LEVEL.value() <= Log.DEBUG)	{
	        Log.d(TAG, "onVolumeUp:");
	    }
	    if (videoPlayer != null && parent!=null){
	        videoPlayer.volumeUp();
	        parent.setVolumeBarCurrent(videoPlayer.getVolume());
	    }
	}
	@Override
	public void onVolumeSet(int volumeLevel) {
		if (LOG_LEVEL.value() <= Log.DEBUG) 	{
			Log.d(TAG, "onVolumeSet: level: " + volumeLevel);
		}
		if (videoPlayer != null && parent!=null){
			// Unlike the step methods, the bar is set to the requested level directly rather than
			// read back from the player.
			videoPlayer.requestVolumeChange(volumeLevel, false);
			parent.setVolumeBarCurrent(volumeLevel);
		}
	}

	@Override
	protected void setVolumeBarMax() {
	    if (videoPlayer != null && parent!=null){
	        parent.setVolumeBarMax(videoPlayer.getMaxVolume());
	    }
	}

	@Override
	public boolean onBackPressed() {
	    aspLog("onBackPressed:");
	    // Cancels the pending start and marks the back press so onPageUnselected leaves the player
	    // running; the method always returns true.
	    mainHandler.removeCallbacks(mDelayedPlaybackRunnable);
	    mDelayedPlaybackRunnable = null;
	    isBackPressed = true;
	    return true;
	}

	private void shutdownPlayer() {
		// Shutdown happens only when the player is bound to the parent's current remote id;
		// otherwise the player is left as it is.
		if(videoPlayer == null || !StringUtils.equals(parent.getRemoteDeviceId(), videoPlayer.getRemoteDLNAId())) {
			if (LOG_LEVEL.value() <= Log.DEBUG){
				Log.d(TAG, "shutdownPlayer: remoteAVPlayer not owned by me, ignoring shutdown. my remoteDLNAId: " +
				parent.getRemoteDeviceId()+", player remoteDLNAId: " + (videoPlayer != null ? videoPlayer.getRemoteDLNAId() : "null"));
			}
		} else {
			// Acts only when the player is on this page's item and is playing or paused.
			// saveBookmark fills mResumePosition before it is persisted, and the completion
			// listener is detached before close.
			if ((isPlaying() || videoPlayer.isPaused()) && isNowPlaying()) {
				saveBookmark();
				saveVideoBookmark(mResumePosition, mDbDuration);
				videoPlayer.setOnCompletedListener(null);
				videoPlayer.close();
			}
		}
	}

	private boolean isNowPlaying() {
		// False when there is no player; otherwise compares the player's now-playing id with this
		// page's sourceId.
		return videoPlayer != null && videoPlayer.getNowPlayingId() == sourceId;
	}

	@Override
	protected void onTrackChanged() {
	    aspLog("onTrackChanged.");
	    updateStatus();
	}

	@Override
	protected void onRemoteDeviceListChanged() {
		super.onRemoteDeviceListChanged();
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "onRemoteDeviceListchanged invoked.");
		}
		if (videoPlayer != null) {
			videoPlayer.remoteDeviceListChanged();
		}
	}

	@Override
	public void onCompleted(int sourceId) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "onCompleted: my source id: " + this.sourceId + ", player source id: " + sourceId);
		}
		// Completions for other items are ignored. The stored bookmark is reset to 0 so the next
		// play of this item starts from the beginning.
		if (videoPlayer != null && this.sourceId == sourceId) {
			saveVideoBookmark(0, mDbDuration);
			setSeekBarCurrent(0);
			updateSeekBar(videoPlayer.getCurrentPosition(), 0, videoPlayer.getDuration());
		}
	}

	@Override
	public void onVolumeChanged(int newVolumeLevel) {
		// A level of -1 is ignored, and the bar is only touched when the level differs from the
		// parent's current value.
		if (newVolumeLevel != -1 && parent.getAudioVolumeLevel() != newVolumeLevel) {
			parent.setVolumeBarCurrent(newVolumeLevel);
		}
	}

	@Override
	protected void onDeviceStateChanged(final String device_id /* unused */, final int mode) {
		 // Posted to mainHandler so the state check and UI updates run on its looper, whatever
		 // thread delivered the change.
		 mainHandler.post(new Runnable() {
				@Override
				public void run() {
						try{
							aspLog("vidioplayer state changed");
							if (videoPlayer == null){
								aspLog("onDeviceStateChanged: no video player found!");
							} else {
								// A STOPPED renderer ends the preparing indicator even if playback
								// never started.
								if (videoPlayer.getState() == AudioPlayerState.STOPPED){
									parent.hideDLNAPreparing();
								}
								// On FAILED, handleDLNAPlayerFail drops the player and shows the
								// error, so updateStatus is skipped.
								if (handleDLNAPlayerFail()){
									if (LOG_LEVEL.value() <= Log.DEBUG) {
										Log.d(TAG, "processDeviceStateChange: Remote device failed.");
									}
								} else {
									updateStatus();
								}
							}
						}catch (Exception e) {
							Log.e(TAG, "notifyStateChanged: Exception caught.", e);
						}
				}
			});
	}

	@Override
	public void pause() {
	    if (videoPlayer != null && videoPlayer.isPlaying()){
	        videoPlayer.pause();
	        final View main = getView();
	        // Without a view the player is still paused, but the play button and bookmark are not
	        // updated.
	        if (main == null) {
	            aspLog("pause: No UI view.");
	            return;
	        }
	        setPlayButton(false);
	        saveBookmark();
	    }
	}

	private void saveBookmark() {
		int savePosition = 0;
	 	// Requires a non-null videoPlayer. A completed item saves 0, so the next start begins at
	 	// the top; otherwise the current position is saved.
	 	if (!videoPlayer.isMediaCompleted()) {                  
	 		savePosition = getPosition();                        
	 	}                                                       
	 	mResumePosition = savePosition; // clear when complete.   
	}

	@Override
	public void resume() {
	    if (videoPlayer != null && videoPlayer.isPaused()){
	        videoPlayer.resume();
	    }
	}

	@Override
	public boolean isPlaying() {
		return videoPlayer != null ? videoPlayer.isPlaying() : false;
	}

	@Override
	public boolean isPaused() {
		return videoPlayer != null ? videoPlayer.isPaused() : false;
	}

	/**
	 * Reads this page's row into fields and MediaInfo, sets the resume position, cover and
	 * captions, and binds the remote player. Nothing happens when the fragment has no view.
	 */
	private void initContent(Cursor cursor, int position)
	{
		if (LOG_LEVEL.value() <= Log.DEBUG) {
		  Log.d(TAG, "initContent: hashcode: " + this.hashCode() + ", position: " + position);
		}

		final View main = getView();
		if (main == null) {
			aspLog("Trying to initialize without the UI");
			return;
		}
		// The cursor passed in can be stale; on an out-of-bounds read the parent's current content
		// adapter is read at this page's index.
		cursor.moveToPosition(position);
		try {
			sourceId = cursor.getInt(cursor.getColumnIndex("_id"));
		} catch (CursorIndexOutOfBoundsException ex) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.w(TAG, "occured CursorIndexOutOfBoundsException so getContentAdapter again ");
			}
			cursor = parent.getContentAdapter();
			cursor.moveToPosition(mCurrentIndex);
			sourceId = cursor.getInt(cursor.getColumnIndex("_id"));
		}

		final int deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
		mDeviceId = deviceId;
		final int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
		mPath = cursor.getString(cursor.getColumnIndex("_data"));
		mTitle = CursorUtils.getString(cursor, UiUtils.getDisplayNameColumnForMediaType(mediaType));
		final String captionType = CursorUtils.getString(cursor, "caption_type");
		final String caption = CursorUtils.getString(cursor, "caption_uri");
		String captionIndex = CursorUtils.getString(cursor, "caption_index_uri");

		final int duration = CursorUtils.getInt(cursor, "duration");
		mDbDuration = duration;
		mDbResumePosition = CursorUtils.getInt(cursor, "bookmark");
		// A start position from the parent wins once and is then consumed. Example: parent 30000
		// gives mResumePosition 30000, and the parent is reset to 0. Parent 0 gives the row's
		// bookmark.
		mResumePosition = parent.getStartPosition();
		if(mResumePosition <= 0) {
			mResumePosition = mDbResumePosition; 
		} else {                             
			parent.setStartPosition(0);      
		}                                    

		showControls(true);
		final ImageWorkerView cover = (ImageWorkerView) main.findViewById(R.id.album_cover);
		SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
				cursor,
				cover,
				largeImageSize, 
				largeImageSize, 
				49, 
				android.R.color.transparent,
				0);

		// The player must be loaded before the caption step below, which is skipped when loading
		// left videoPlayer null.
		loadRemotePlayer();

		final String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
		mediaInfo = new MediaInfo(sourceId, mimeType, mPath, mTitle);
		mediaInfo.mediaType = mediaType;
		mediaInfo.contentURI = cursor.getString(cursor.getColumnIndex("full_uri"));
		mediaInfo.setRemoteDeviceId(deviceId);
		mediaInfo.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));


		if (videoPlayer != null)  {
			// A caption is loaded only when a caption URI exists and there is no caption index
			// URI; any other case clears the player's caption data.
			if (StringUtils.isNotBlank(caption) && StringUtils.isBlank(captionIndex)) {
				videoPlayer.loadCaptionData(caption, captionType);
			} else {
				videoPlayer.loadCaptionData(null, null);
				if (LOG_LEVEL.value() <= Log.DEBUG){
					Log.d(TAG, "updateInfo: No caption data or unsupported caption type: " + captionType + ", caption index: " + captionIndex);
				}
			}
		}
		// The device may be null here; it is passed as is to isVideoPlayPossiblyDegraded.
		final IDevice device = dataModel.getDeviceById(deviceId);
		parent.setTitleLabel(mTitle);

		mDegraded = isVideoPlayPossiblyDegraded(cursor,device);
		
		// The seek bar starts at 0 with the duration from the row; updateStatus later moves it to
		// the resume position or the live position.
		updateSeekBar(0, 0, duration);
		updateLocatorInfo(3);
	}
	/**
	 * Syncs the play button, preparing and loading indicators and the failure dialog with the
	 * player state. It then either starts a progress poller or shows the resume position.
	 */
	private void updateStatus()	{
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "updateStatus: hash: " + this.hashCode() + ", currentIndex:"+mCurrentIndex);
		}

		final View main = getView();
		if (main == null) {
			aspLog("Trying to initialize without the UI");
			return;
		}
		if (videoPlayer == null)	{
			aspLog("updateStatus: video player not initialized.");
			return;
		}

		final AudioPlayerState videoPlayerState = videoPlayer.getState();
		boolean videoPlayerIsPlayingOrWaitingToPlay = false;
		// PREPARED and PREPARING count as playing, so the button already shows its playing form
		// while the renderer gets ready.
		if (videoPlayerState == AudioPlayerState.PREPARED || videoPlayerState == AudioPlayerState.PREPARING || videoPlayer.isPlaying()) {
			videoPlayerIsPlayingOrWaitingToPlay = true;
		}

		if (videoPlayerIsPlayingOrWaitingToPlay) {
			setPlayButton(true);
		} else	{
			setPlayButton(false);
		}

		if (videoPlayerState == AudioPlayerState.STARTED){
			parent.hideDLNAPreparing();
		}
		
		// The loading indicator is shown only while BUFFERING or PREPARING.
		if (videoPlayerState != AudioPlayerState.BUFFERING && videoPlayerState != AudioPlayerState.PREPARING)
		{
			showLoading(false, null);
		}
		else
		{
			showLoading(true, null);
		}

		// Here the remote id is cleared and the dialog shown, but videoPlayer itself is kept,
		// unlike in handleDLNAPlayerFail.
		if (videoPlayerState == AudioPlayerState.FAILED) {
			parent.setRemoteDeviceId(null);
			showNotificationDialog(R.string.play_noti_noplay, true);
		}

		if (videoPlayer != null && videoPlayer.isPlaying()) {
			// Each call makes a new poller and stores it. An older poller still queued then finds
			// poller != this and stops without rescheduling.
			poller = new Runnable() {
				@Override
				public void run() {
					if (videoPlayer != null && poller!=null && poller == this) {
						if (videoPlayer.isPlaying()) {
						    if (LOG_LEVEL.value() <= Log.DEBUG)  {
					            Log.d(TAG, "playerStatusPoller: video player is currently playing");
					        }
							final int oldDuration = parent.getSeekBarMax();
							final int duration = videoPlayer.getDuration();
							// The renderer may report the duration late, so the seek bar maximum
							// is corrected on every tick.
							if (duration != oldDuration) {
								setSeekBarDuration(duration);
							}
							// The position is not pushed while a seek is pending or while the user
							// holds the seek bar, so the thumb does not jump under the finger.
							if (videoPlayer != null && videoPlayer.getState() != AudioPlayerState.SEEK_PENDING && !parent.isSeekbarPressed()) {
								final int current = videoPlayer.getCurrentPosition();
								updateSeekBar(current, 0, duration);
								
							}
							// Reschedules itself every 1000 ms for as long as the player reports
							// playing.
							mainHandler.postDelayed(this, 1000);
						} else {
							if (LOG_LEVEL.value() <= Log.DEBUG) {
								Log.d(TAG, "progressBarPoller: audio player is not playing, cancelling poll.");
						    }
							// Once playback stops, one more updateStatus call refreshes the
							// buttons without starting a new poller.
							updateStatus();
						}
					} else	{
					    if (LOG_LEVEL.value() <= Log.DEBUG) {
					        Log.d(TAG, "progressBarPoller::run: poller not 'this'!");
					    }
					}
				}
			};
			mainHandler.postDelayed(poller, 1000);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "updateStatus: New progress bar poller started.");
			}
		}
		else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "updateStatus: Audio player is not playing, progress bar poller not started.");
			}                                  
			// When not playing, the seek bar shows the saved resume position against the player's
			// duration.
			if(mResumePosition >= 0){          
				final int duration = videoPlayer.getDuration();
				updateSeekBar(mResumePosition, 0, duration);
				Log.d(TAG,"update to resume position - " + mResumePosition + "/" + duration);
			}                                  
		}
	}

	@Override
	public void stop() {
		 if (videoPlayer != null) {
			setPlayButton(false);
			videoPlayer.stop();
		 }
	}

	@Override
	public void close() {
		if (videoPlayer != null) {
			setPlayButton(false);
			videoPlayer.close();
		}
	}
	private void loadRemotePlayer()	{
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "loadRemotePlayer: hashcode: " + this.hashCode() + ", mRemoteDLNAId:"+ parent.getRemoteDeviceId() + ", hashCode: " + this.hashCode());
		}

		if (videoPlayer == null)	{
			// A player is only fetched when the parent has a non-blank remote DLNA id; otherwise
			// videoPlayer stays null and the binding below is skipped.
			if(StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
				videoPlayer = ServiceLocator.get(RemoteAudioPlayer.class);
			} else {
				if (LOG_LEVEL.value() <= Log.DEBUG)  {
					Log.d(TAG, "loadRemotePlayer: no remote dlna id!");
				}
			}
		}

		if(videoPlayer == null || parent == null) {
			if (LOG_LEVEL.value() <= Log.DEBUG)  {
				Log.d(TAG, (videoPlayer==null?"videoPlayer null! " : "") + (parent==null ? "parent null!" : ""));
			}
		} else {
			// A FAILED player is dropped. Otherwise it is bound to the parent's remote id, and
			// this fragment becomes its completion and volume listener.
			if (handleDLNAPlayerFail()){
				if (LOG_LEVEL.value() <= Log.DEBUG)  {
					Log.d(TAG, "loadRemotePlayer: Remote device failed.");
				}
			} else {
				videoPlayer.setRemoteDLNAId(parent.getRemoteDeviceId());
				videoPlayer.setOnCompletedListener(DLNAVideoPlayerFragment.this);
				videoPlayer.setVolumeChangedListener(DLNAVideoPlayerFragment.this);
			}
		}
	}
	/**
	 * Requires a non-null videoPlayer. Returns true after closing and forgetting a FAILED player,
	 * clearing the remote id and showing the error. Otherwise it changes nothing and returns
	 * false.
	 */
	private boolean handleDLNAPlayerFail(){
		if (videoPlayer.getState() == AudioPlayerState.FAILED) {
			videoPlayer.close();
			parent.setRemoteDeviceId(null);
			videoPlayer = null;
			final NotificationMiniPlayer nmp = ServiceLocator.get(NotificationMiniPlayer.class);
			// If the notification mini player is shown, it is told about the full-screen player
			// state before the error dialog appears.
			if (nmp != null && nmp.isDisplayed())	{
				nmp.setFullScreenPlayerState(true, null);
			}
			showNotificationDialog(R.string.play_noti_noplay, true);
			return true;
		} 
		return false;
	}
	private void play(int position) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
	        Log.d(TAG, "play: hashCode: " + this.hashCode() + ", position: " + position);
	    }
		if (videoPlayer != null && parent != null)	{
			IDevice device = dataModel.getDeviceById(mDeviceId);
			// An offline device stops playback with an error dialog. A device missing from the
			// data model (null) does not block playback.
			if (device!= null && !device.isPresence()){
				Log.d(TAG, "play:: device is offline. so, nothing to do.");
				ErrorDialogBuilder.showSimpleErrorDialogForResult(parent, R.string.home_noti_check_connection);
				return;
			}
			// The playlist is rebuilt from the parent's current adapter on every play, so it
			// follows changes to the data source.
			videoPlayer.makePlayList(parent.getContentAdapter(), true);

			// Auto-advance to the next item on completion is enabled only in player mode 0.
			videoPlayer.setAutoAdvanceOnComplete(mPlayerMode == 0 ? true : false);
			videoPlayer.play(sourceId, position, new OnPlaybackStartedListener() {
				@Override
				public void onPlaybackStarted(IAudioPlayer player, boolean success)	{
					// If the low-battery popup is showing when playback succeeds, the item is
					// paused right away.
					if (success && parent.isLowBatteryPopupRunning())  {
						pause();
					}
					updateStatus();
					//Data Logging
					final IDataModel dataModel		= ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
					logAnalyticsDataForChangePlayer(dataModel.getDeviceById(mSelectedDeviceId));
				}
			});
		} else {
			Log.d(TAG, "videoPlayer or parent is null.");
		}
	}

	@Override
	public DeviceType getDLNADeviceType() {
		return DeviceType.DEVICE_AVPLAYER;
	}

	@Override
	public void handlePlayButton()   {
		if (videoPlayer != null) {
			if (LOG_LEVEL.value() <= Log.DEBUG)	{
				Log.d(TAG, "playButton::onClick: isPlaying:" + videoPlayer.isPlaying() + ", isPaused:" + videoPlayer.isPaused());
			}
			// Playing pauses, paused resumes, and otherwise play starts from the player's current
			// position.
			if (videoPlayer.isPlaying()) {
				pause();
			} else if (videoPlayer.isPaused()) {
				videoPlayer.resume();
				updateStatus();
			} else {
				play(getPosition());	
			}
		}
	}
	@Override
	public void handleNextTrack() {
		super.handleNextTrack();
		// When there is no next page, the current item restarts by seeking to 0.
		if(!parent.selectNextPage(false, PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED))  {
			handleSeekBarChange(0);
		}
	}
	@Override
	public void handlePrevTrack() {
		super.handlePrevTrack();
	    if (parent == null) {
            Log.d(TAG, "parent of dlnaVideoPlayer is null." );
            return;
        }
	    // When there is no previous page, the current item restarts by seeking to 0.
	    if(!parent.selectPrevPage(false, PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED))  {
            handleSeekBarChange(0);
       }
	}
	@Override
	public void handleFastForward(final HoldEventType type, final int repeatCount) {
		super.handleFastForward(type, repeatCount);
		handleMediaControlHeld(true, type, repeatCount);	// true indicates FAST FORWARD
	}
	@Override
	public void handleRewind(final HoldEventType type, final int repeatCount) {
		super.handleRewind(type, repeatCount);
		handleMediaControlHeld(false, type, repeatCount);	// false indicates NOT FAST FORWARD for REWIND
	}
	private void handleMediaControlHeld(final boolean isFastForward, final HoldEventType type, final int repeatCount) {
		// Fast forward and rewind do no seeking here. Holding the button only shows a
		// not-supported toast once, on the first repeat.
		if (type == HoldEventType.REPEAT && repeatCount == 1)	{
			Toast.makeText(getActivity(), R.string.dlna_ff_rew_not_supported, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void handleSeekBarChange(final int seekPosition) {
		if (videoPlayer != null) {
			// Seeking is delegated to the player's startAtOffset; nothing happens without a
			// player.
			videoPlayer.startAtOffset(seekPosition);
		}
	}
	@Override
	public void handleVideoZoomButton() {}
	@Override
	public void handleVideoAppInAppButton() {}
	@Override
	public int getType() {
		return PlayerActivity.PlayerInterface.PLAYER_TYPE_DLNA_VIDEO;
	}

	/**
	 * Logs one event for the device's transport type. WEB_STORAGE returns after its event. SLINK,
	 * LOCAL and any other type go on to log a second event based on getDevice(): a PC type, or
	 * else a device that is not local.
	 */
	protected void logAnalyticsDataForChangePlayer(IDevice device) {
		aspLog("::logAnalyticsDataForChangePlayer() : device: " + device);
			
		if (device != null) {
			switch (device.getDeviceTransportType()) {
			case SLINK:
	
				AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER,
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_VIDEO_DEVICES_NOT_CURRENT_DEVICE);
				break;
			case LOCAL:
				
				AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER,
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_VIDEO_CURRENT_DEVICE);
				break;
									
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, 
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_VIDEO_STORAGE);
				return;
			}
	
				
		if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
				AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER,
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_VIDEO_PC);	
			}
			
		else if (!getDevice().isLocalDevice()) {                  
			  AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER,
			  AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_VIDEO_NOT_CURRENT_DEVICE_NOT_PC);
			}
		}
	}

	/**
	 * Starts this page's item at an offset fixed when the runner is created, after clearing the
	 * parent's force-start flag.
	 */
	private class StartAtOffsetRunner implements Runnable {
		private final int offset;

		public StartAtOffsetRunner(final int offset) {
			this.offset = offset;
		}

		@Override
		public void run() {
		    aspLog("StartAtOffsetRunner::run: starting at offset:" + offset);
		    parent.setForceLocalPlayerStart(false);
			play(offset);
		}

	}

}
