/*
 * Shows one music track as a page of a paging player and drives playback of that track through a
 * shared audio player, either local or a remote renderer. When the page is selected,
 * onPageSelected reads the track's metadata from the parent's cursor at mCurrentIndex. It then
 * starts playback at once or after 1250 ms, and refreshes the play button, loading spinner, seek
 * bar and volume bar. The audio player is created on first use and cached, and isDlna records
 * whether it is the remote one. progressUpdater and pendingStartRunnable run on one main-thread
 * handler; selection posts them, and leaving the page or close() removes them.
 * onDeviceStateChanged stores a paused position in the DataModel UI context, and onResume consumes
 * it to restart the same track there.
 */
package com.bridatix.asp.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageRequest;
import com.sec.pcw.R;

import org.apache.commons.lang3.StringUtils;

public class MusicPlayerFragment extends PlayerFragment implements RemoteAudioPlayer.VolumeChangedListener {
    /**
     * Prefix plus simple class name, returned by getLoggingTag for this fragment's log lines.
     */
    static final String LOG_TAG = "mfl_" + MusicPlayerFragment.class.getSimpleName();

    /**
     * Scrub steps in milliseconds, indexed by the hold count after it is clamped to 0..4. For
     * example, hold count 7 clamps to index 4, which is 16000 ms.
     */
    private static final int[] SEEK_OFFSETS = {
        2000, 3000, 4000, 8000, 16000
    };
    /**
     * Stays -1 until onPageSelected reads the cursor row; isCurrentTrackPlaying compares the
     * player's playing id against this value.
     */
    private int mediaId = -1;
    private String mediaPath = null;
    private String title = null;
    private String artist = null;
    private String album = null;
    /**
     * Duration from the cursor row; updateProgress treats 0 as unknown and passes -1 instead.
     */
    private int duration = 0;
    /**
     * Used as both width and height of the album cover image request.
     */
    private final int thumbnailSize = 512;
    /**
     * Filled lazily by getAudioPlayer; code that reads the field directly checks it for null
     * first.
     */
    private IAudioPlayer audioPlayer;
    /**
     * True only when the source device is known and its transport is not LOCAL. An unknown device
     * counts as local.
     */
    private boolean remoteDevice = false;
    /**
     * Recomputed on each started selection from the type of the cached player.
     */
    private boolean isDlna = false;
    /**
     * Posts to the main looper, so both runnables touch views on the UI thread and removeCallbacks
     * can cancel them by identity.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean autoStarting = false;
    /**
     * Kept so a delayed start can be cancelled by a later selection, an unselect or close.
     */
    private Runnable pendingStartRunnable;

    /**
     * This reschedules itself every 1000 ms only while this page is the current player, so the
     * chain ends once another page becomes current. While a seek is pending, updateProgress leaves
     * the duration unknown, so the bar does not jump back to the old position.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Only this page's own track refreshes the bar. A page whose track is not the one
            // playing leaves the bar as it was.
            if (isCurrentTrackPlaying()) {
                updateProgress();
            }

            if (isPageSelected()) {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.music_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        setHasOptionsMenu(false);
        // The view exists at this point, so the size and orientation logic can find its children.
        applyLayoutForOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public void onResume() {
        super.onResume();

        final int resumeId = DataModel.getInstance().getUIContext().mLocalContentToResumeId;
        final int resumePosition = DataModel.getInstance().getUIContext().mLocalContentToResumePosition;
        // A saved resume point applies only to this page's track and only with a position above 0.
        // For example, a saved id of 42 at 30000 ms on page id 42 qualifies, while a position of 0
        // never does.
        final boolean resumeComplete = (resumeId != -1) && (resumeId == mediaId) && (resumePosition > 0);
        final IAudioPlayer.AudioPlayerState state = getAudioPlayer().getState();
        if (isPageSelected()) {
            aspLog("onResume: " + mCurrentIndex + ", resumeId: " + resumeId + ", sourceId: " + mediaId + ", state: " + state);
        }


        if (state == IAudioPlayer.AudioPlayerState.PAUSED && resumeComplete) {

            // Cleared before the start is posted so another resume or page cannot consume the same
            // saved point.
            DataModel.getInstance().getUIContext().mLocalContentToResumeId = -1;
            DataModel.getInstance().getUIContext().mLocalContentToResumePosition = 0;

            // Passes false as the availability-check flag, so the delayed restart shows no
            // unavailable-content dialog.
            pendingStartRunnable = new StartAtOffsetRunner(false, resumePosition);
            // Clears the start position so a later onPageSelected does not start from it again.
            parent.setStartPosition(0);
            mainHandler.postDelayed(pendingStartRunnable, 1250);

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        aspLog("onSaveInstance: current index: " + mCurrentIndex);
    }

    // Mark: UI to Audio Player interaction
    @Override
    public final void onPageSelected(final PlayerActivity.PlayerInterface previous, PlayerActivity.PlayerInterface.SelectionReason reason) {
        String msg = "onPageSelected index: " + mCurrentIndex + ", prev: " + previous;
        aspLog(msg);

        // The base class runs first so selection state is updated even when the fragment is not
        // started.
        super.onPageSelected(previous, reason);

        if (!isStarted()) {
            return;
        }

        isDlna = getAudioPlayer() instanceof RemoteAudioPlayer;
        if (audioPlayer != null) {
            // Has playback failed?
            boolean exitPlayer = false;
            // On a failed player, playback stops and the remote id is cleared. The notification
            // dialog is told to exit the player only for a renderer.
            if (audioPlayer.getState() == IAudioPlayer.AudioPlayerState.FAILED) {
                stopPlayback();
                if (isDlna) {
                    audioPlayer.stop();
                    exitPlayer = true;
                }

                parent.setRemoteDeviceId(null);
                showNotificationDialog(R.string.play_noti_noplay, exitPlayer);
                // Set after the dialog so a local player also returns here, skipping metadata
                // loading and any start.
                exitPlayer = true;
            }
            if (exitPlayer) {
                return;
            }

            // The renderer gets the parent's current remote id on every started selection.
            if (isDlna) {
                ((RemoteAudioPlayer) audioPlayer).setRemoteDLNAId(parent.getRemoteDeviceId());
            }
        }

        final View fragmentRoot = getView();
        // Without a view, the metadata fields keep their earlier values and the start logic below
        // uses those.
        if (fragmentRoot == null) {
            aspLog("onPageSelected: no view");
        } else {
            final Cursor cursor = parent.getContentAdapter();
            // Moves the cursor returned by the parent to this page's row; every column read below
            // depends on that position.
            cursor.moveToPosition(mCurrentIndex);

            mediaId = cursor.getInt(cursor.getColumnIndex("_id"));
            // The media type selects which column holds the display name.
            int column = cursor.getInt(cursor.getColumnIndex("media_type"));
            mediaPath = cursor.getString(cursor.getColumnIndex("_data"));
            title = CursorUtils.getString(cursor, UiUtils.getDisplayNameColumnForMediaType(column));
            artist = cursor.getString(cursor.getColumnIndex("artist"));
            album = cursor.getString(cursor.getColumnIndex("album"));
            duration = cursor.getInt(cursor.getColumnIndex("duration"));


            final ImageWorkerView image = (ImageWorkerView) fragmentRoot.findViewById(R.id.album_cover);
            SlinkImageLoaderSingleton.getInstance(getActivity()).loadImage(
                    SlinkImageRequest.createFromCursor(cursor, thumbnailSize, thumbnailSize, 49), image, null);

            final String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            mediaInfo = new MediaInfo(mediaId, mimeType, mediaPath, title);
            mediaInfo.mediaType = column;
            mediaInfo.setRemoteDeviceId(CursorUtils.getInt(cursor, "device_id"));
            mediaInfo.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));

            parent.setTitleLabel(title);
            // Shows "artist - album", with each part passed through translateUnknownArtist.
            parent.setArtistLabel(String.format("%s - %s", //
                    UiUtils.translateUnknownArtist(getActivity(), artist), //
                    UiUtils.translateUnknownArtist(getActivity(), album)));

            mDeviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            final IDevice sourceDevice = DataModel.getInstance().getDeviceById(mDeviceId);
            remoteDevice = sourceDevice != null && !sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.LOCAL);


            aspLog("initContent: index: " + mCurrentIndex + ", " + mediaInfo);
        }

        final boolean forcePlayerStart = parent.getForceLocalPlayerStart();
        // The force flag is consumed here so it affects only this one selection.
        parent.setForceLocalPlayerStart(false);
        // Copies mFirstEntry so the DLNA preparing indicator is shown only for a first-entry
        // start.
        autoStarting = mFirstEntry;
        msg = "onPageSelected: index: " + mCurrentIndex //
                + (isDlna ? " +DLNA " : "")
                + (mFirstEntry ? " +FirstEntry " : "")
                + (forcePlayerStart ? " +AutoStart " : "") //
                + ", title: " + title //
                + ", startPosition: " + parent.getStartPosition() //
                + ", playing: " + isCurrentTrackPlaying();
        aspLog(msg);

        // only check availability on first entry of a local playlist
        final boolean checkUnavailable = mFirstEntry && mPlayerMode == 1
                && TextUtils.isEmpty(parent.getRemoteDeviceId());

        // The && terms bind before ||, so forcePlayerStart alone always starts playback. Otherwise
        // playback starts only when this track is not already playing and either mPlayerMode is 0
        // or this is the first entry.
        if ((mPlayerMode == 0 || mFirstEntry) && !isCurrentTrackPlaying() || forcePlayerStart) {
            // Drops any earlier delayed start so two starts cannot both fire.
            mainHandler.removeCallbacks(pendingStartRunnable);

            if (autoStarting) {
                parent.showDLNAPreparing();
                autoStarting = false;
            }

            final boolean trackSkipping = reason != null && reason == PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED;
            final IDevice device = DataModel.getInstance().getDeviceById(mDeviceId);
            final boolean deviceActive = device != null && device.isPresence();
            // A start without delay happens on first entry, or on a track-button skip to an active
            // non-DLNA device. Any other start waits 1250 ms, and onPageUnselected cancels it if the
            // page is left within that time.
            final boolean noDelay = mFirstEntry || (trackSkipping && deviceActive && !isDlna);

            // Negative start positions become 0, for example -5 becomes 0. The stored start is
            // then reset so a later selection starts from 0.
            int position = Math.max(parent.getStartPosition(), 0);
            parent.setStartPosition(0);

            aspLog("::onPageSelected: starting play delay: " + !noDelay + " position: " + position);

            // When the player can resume and this is not the first entry, nothing is started here;
            // the play button resumes instead.
            if (mFirstEntry || !getAudioPlayer().canResume()) {
                // While the low-battery popup shows, the track is paused instead of started.
                if (parent.isLowBatteryPopupRunning()) {
                    pause();
                } else if (noDelay) {
                    startAudioPlayer(position, checkUnavailable);
                } else {
                    pendingStartRunnable = new StartAtOffsetRunner(checkUnavailable, position);
                    // The availability flag travels with the delayed runnable and is checked only
                    // when it runs.
                    mainHandler.postDelayed(pendingStartRunnable, 1250);
                }
            }
        } else if (isCurrentTrackPlaying() && mFirstEntry) {
            // The track already playing on first entry is handed to play again with offset 0.
            getAudioPlayer().play(mediaId, 0, null);
        }

        // The bar is reset to 0 first; updateStatus then fills in the real position and duration.
        updateSeekBar(0, 0, 0);

        updateStatus(true);

        // The maximum is set before the current value, from the renderer in DLNA mode or otherwise
        // from the music stream.
        initVolume();
        if (isDlna) {
            parent.setVolumeBarCurrent(((RemoteAudioPlayer) getAudioPlayer()).getVolume());
        } else {
            parent.setVolumeBarCurrent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        // Removing before posting keeps repeated selections from running two update chains at
        // once.
        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.postDelayed(progressUpdater, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPageUnselected() {
        super.onPageUnselected();

        if (!isStarted()) {
            return;
        }

        // Only remote playback of this page's track is stopped when the page is left. Local
        // playback keeps running on the shared player.
        if (!isStoppingInProgress() //
                && audioPlayer != null //
                && (audioPlayer instanceof RemoteAudioPlayer || parent.getRemoteDeviceId() != null) //
                && isCurrentTrackPlaying() && (isReady() || audioPlayer.canResume())) {
            audioPlayer.stop();
        }

        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.removeCallbacks(pendingStartRunnable);

        // Drops the reference to the cancelled start so a later removal does not target it.
        pendingStartRunnable = null;
    }

    @Override
    public final void close() {
        // Only a renderer is stopped; local playback is not stopped by close.
        if (isDlna) {
            audioPlayer.stop();
        }

        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.removeCallbacks(pendingStartRunnable);

        // Detaches the volume listener that startAudioPlayer registers for DLNA playback.
        if (isDlna) {
            ((RemoteAudioPlayer) audioPlayer).setVolumeChangedListener(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        aspLog("onConfigurationChanged: " + newConfig);

        applyLayoutForOrientation(newConfig.orientation);
    }

    /**
     * The view with viewId must exist and have layout params. setLayoutParams makes the new size
     * take effect on the next layout.
     */
    private static void setViewSize(View parent, int viewId, int width, int height) {
        View view = parent.findViewById(viewId);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        view.setLayoutParams(layoutParams);
    }

    /**
     * Portrait defaults apply first. Landscape replaces all five sizes, and portrait on a device
     * with soft keys changes only the top spacer height.
     */
    private void applyLayoutForOrientation(final int orientation) {
        View fragmentView = getView();
        if (fragmentView == null) {
            aspLog("applyLayoutForOrientation: no view");
            return;
        }

        Resources res = getResources();
        int topSpacerHeight = res.getDimensionPixelSize(R.dimen.music_player_top_spacer);
        int albumAreaWidth = res.getDimensionPixelSize(R.dimen.music_player_album_layout_width);
        int albumAreaHeight = res.getDimensionPixelSize(R.dimen.music_player_album_layout_height);
        int albumWidth = res.getDimensionPixelSize(R.dimen.music_player_album_width);
        int albumHeight = res.getDimensionPixelSize(R.dimen.music_player_album_height);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topSpacerHeight = res.getDimensionPixelSize(R.dimen.music_player_top_spacer_land);
            albumAreaWidth = res.getDimensionPixelSize(R.dimen.music_player_album_layout_width_land);
            albumAreaHeight = res.getDimensionPixelSize(R.dimen.music_player_album_layout_height_land);
            albumWidth = res.getDimensionPixelSize(R.dimen.music_player_album_width_land);
            albumHeight = res.getDimensionPixelSize(R.dimen.music_player_album_height_land);
        } else {
            ASPApplication aspApp = ServiceLocator.get(ASPApplication.class);
            if (aspApp.hasSoftKey()) {
                topSpacerHeight = res.getDimensionPixelSize(R.dimen.music_player_top_spacer_softkey);
            }
        }

        setViewSize(fragmentView, R.id.top_spacer, ViewGroup.LayoutParams.MATCH_PARENT, topSpacerHeight);
        setViewSize(fragmentView, R.id.album_cover_layout, albumAreaWidth, albumAreaHeight);
        setViewSize(fragmentView, R.id.album_cover, albumWidth, albumHeight);

        // Passes false so a layout change refreshes the controls without running failure handling.
        updateStatus(false);
    }

    /**
     * Sets the play button and spinner from the player state, runs failure handling only when
     * tryRestart is true, and ends by refreshing the progress bar.
     */
    private void updateStatus(final boolean tryRestart) {
        String msg = "updateStatus: hash: " + hashCode() + ", currentIndex:" + mCurrentIndex;
        if (getView() == null) {
            aspLog(msg);
            return;
        }

        final IAudioPlayer player = getAudioPlayer();
        boolean audioStarted;

        final IAudioPlayer.AudioPlayerState state = player.getState();
        // PREPARING and PREPARED count as started, so the button shows the playing state while a
        // track loads.
        audioStarted = state == IAudioPlayer.AudioPlayerState.PREPARED || state == IAudioPlayer.AudioPlayerState.PREPARING || player.isPlaying();

        if (isPageSelected()) {
            aspLog("updateStatus: index: " + mCurrentIndex + ", playingid: " + player.getPlayingId()
                    + ", sourceId: " + mediaId
                    + (audioStarted ? " +audioPlayerIsPlayingOrWaitingToPlay" : ""));
        }

        // The button shows playing only for this page's own track, even when the shared player is
        // busy with another one.
        if (audioStarted && isCurrentTrackPlaying()) {
            setPlayButton(true);
        } else {
            setPlayButton(false);
        }

        if (isCurrentTrackPlaying() && (state == IAudioPlayer.AudioPlayerState.BUFFERING || state == IAudioPlayer.AudioPlayerState.PREPARING)) {
            showLoading();
        } else {
            hideLoading();
        }

        // A FAILED state stops playback, clears the remote id and shows the no-play dialog. The
        // dialog exits the player only in DLNA mode.
        if (tryRestart && state == IAudioPlayer.AudioPlayerState.FAILED) {
            stopPlayback();
            boolean exitPlayer = false;
            if (isDlna) {
                audioPlayer.stop();
                exitPlayer = true;
            }
            parent.setRemoteDeviceId(null);
            showNotificationDialog(R.string.play_noti_noplay, exitPlayer);
        }
        updateProgress();
    }

    private void showLoading() {
        if (getView() == null) {
            aspLog("showLoading: no view");
        } else {
            findViewById(R.id.music_loading_progress).setVisibility(View.VISIBLE);
        }
    }

    final void hideLoading() {
        if (getView() == null) {
            aspLog("hideLoading: no view");
        } else {
            findViewById(R.id.music_loading_progress).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onVolumeChanged(final int volume) {
        // A volume of -1 is ignored.
        if (isDlna && audioPlayer != null && volume != -1) {
            parent.setVolumeBarCurrent(volume);
        }
    }

    // Mark: Audio Player To UI Interface
    @Override
    protected final void onRemoteDeviceListChanged() {
        super.onRemoteDeviceListChanged();

        // Device-list changes are forwarded to the renderer only in DLNA mode.
        if (this.isDlna) {
            ((RemoteAudioPlayer) this.audioPlayer).remoteDeviceListChanged();
        }
    }

    @Override
    protected final void onTrackChanged() {
        aspLog("onTrackChanged");
        // Passes true so a failure reported with the track change shows the no-play dialog.
        updateStatus(true);
    }

    @Override
    protected final void onDeviceStateChanged(final String medialName, final int state) {
        // For these state codes, a paused position of this track is saved for onResume. It is
        // saved only when the position is above 0 and the activity is not finishing.
        if (state == 1 || state == 2 || state == 4) {
            final int pos = getPosition();
            final IAudioPlayer.AudioPlayerState audioState = getAudioPlayer().getState();
            final boolean finishing = parent.isFinishing();
            if (audioState == IAudioPlayer.AudioPlayerState.PAUSED && isCurrentTrackPlaying() && !finishing && pos > 0) {
                aspLog("onDeviceStateChanged: saving position for onResume: " + mediaId + ", pos: " + pos);

                DataModel.getInstance().getUIContext().mLocalContentToResumeId = mediaId;
                DataModel.getInstance().getUIContext().mLocalContentToResumePosition = pos;
            }
        }

        // Runs for every state code, not just the three that save a resume point.
        updateStatus(true);
    }

    /**
     * A renderer is stopped while a local player is only paused, so local playback can later
     * resume. The spinner is touched only while a parent exists.
     */
    public final void stopPlayback() {
        final IAudioPlayer player = getAudioPlayer();
        if (player != null) {
            if (parent != null) {
                hideLoading();
            }
            if (isDlna) {
                player.stop();
            } else {
                player.pause();
            }
        }
    }

    @Override
    public final void stop() {
        stopPlayback();
    }

    @Override
    public final void onVolumeDown() {
        // After each renderer change, the bar is re-read from the renderer instead of being
        // computed here.
        if (isDlna) {
            ((RemoteAudioPlayer) audioPlayer).volumeDown();
            parent.setVolumeBarCurrent(((RemoteAudioPlayer) audioPlayer).getVolume());
        } else {
            super.onVolumeDown();
        }
    }

    @Override
    public final void onVolumeUp() {
        if (isDlna) {
            ((RemoteAudioPlayer) audioPlayer).volumeUp();
            parent.setVolumeBarCurrent(((RemoteAudioPlayer) audioPlayer).getVolume());
        } else {
            super.onVolumeUp();
        }
    }

    @Override
    public final void onVolumeSet(final int progress) {
        if (isDlna) {
            ((RemoteAudioPlayer) audioPlayer).requestVolumeChange(progress, false);
            parent.setVolumeBarCurrent(((RemoteAudioPlayer) audioPlayer).getVolume());
        } else {
            super.onVolumeSet(progress);
        }
    }

    /**
     * The bar's maximum comes from the renderer in DLNA mode, otherwise from the base class.
     */
    private void initVolume() {
        if (isDlna) {
            parent.setVolumeBarMax(((RemoteAudioPlayer) audioPlayer).getMaxVolume());
        } else {
            setVolumeBarMax();
        }
    }

    @Override
    public final IDLNADevice.DeviceType getDLNADeviceType() {
        return IDLNADevice.DeviceType.DEVICE_AVPLAYER;
    }

    @Override
    public final int getPosition() {
        // Returns the shared player's position even when that player is on another page's track,
        // and 0 when no player exists yet.
        if (audioPlayer != null) {
            return audioPlayer.getPosition();
        }

        return 0;
    }

    @Override
    public final int getType() {
        return PlayerActivity.PlayerInterface.PLAYER_TYPE_MUSIC;
    }

    // Mark: UI Updating
    private void updateProgress() {
        int duration = this.duration == 0 ? -1 : this.duration;
        int position = -1;

        if (isCurrentTrackPlaying()) {
            final IAudioPlayer player = getAudioPlayer();
            if (player == null) {
                return;
            }
            final IAudioPlayer.AudioPlayerState state = player.getState();
            switch (state) {
                case SEEK_PENDING:
                    // While a seek is pending, the duration is reported as unknown.
                    duration = -1;
                    break;
                case STARTED:
                case PAUSED:
                    duration = getAudioPlayer().getDuration();
                    // A renderer knows the position only once it has reported one.
                    if (!isDlna || ((RemoteAudioPlayer) getAudioPlayer()).hasReceivedPositionUpdates()) {
                        position = getAudioPlayer().getPosition();
                    }
                    break;
                case STOPPED:
                    // A stopped renderer shows position 0, while a stopped local player leaves the
                    // position unknown.
                    if (isDlna) {
                        position = 0;
                    }
                    break;
                default:
                    // ignored
                    break;
            }
        }

        updateSeekBar(position, 0, duration);
    }

    @Override
    public final void handlePlayButton() {
        // Nothing is toggled while the active-call check returns true, but the status is still
        // refreshed below.
        if (!UiUtils.tryActivePhoneCallToast(parent, true)) {
            final IAudioPlayer player = getAudioPlayer();
            final boolean currentTrack = isCurrentTrackPlaying();
            if ((player.isPlaying() || player.isLoading()) && currentTrack) {
                player.pause();
            } else if (player.canResume() && currentTrack) {
                getAudioPlayer().resume();
            } else {
                // A new start begins at the seek bar position with no availability check.
                startAudioPlayer(parent == null ? 0 : parent.getSeekBarProgress(), false);
            }
        }

        updateStatus(true);
    }

    @Override
    public final void handleVideoZoomButton() {
    }

    @Override
    public final void handleFastForward(RepeatingOnTouchListener.HoldEventType event, int holdCount) {
        handleScrub(true, event, holdCount);
    }

    @Override
    public final void handleNextTrack() {
        final boolean repeatAll = IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL;
        // When no next page can be selected, the current track restarts from 0.
        if (!parent.selectNextPage(repeatAll, PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED)) {
            getAudioPlayer().seekTo(0);
        }
    }

    @Override
    public final void handleRewind(RepeatingOnTouchListener.HoldEventType event, int holdCount) {
        handleScrub(false, event, holdCount);
    }

    @Override
    public final void handlePrevTrack() {

        boolean rewindToStart = true;

        final IAudioPlayer player = getAudioPlayer();

        // near the start of a track, go to the previous track instead of rewinding
        if (isDlna || player.getPosition() < IAudioPlayer.REWIND_THRESHOLD) {
            final boolean repeatAll = IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL;
            if (parent.selectPrevPage(repeatAll, PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED)) {
                rewindToStart = false;
            }
        }

        if (rewindToStart) {
            player.seekTo(0);
        }

        aspLog("handlePrevTrack: isDlnaPlayer: " + isDlna + ", result: "
                + ((rewindToStart) ? "Rewound to beginning of track" : "Selected previous track"));
    }

    private void handleScrub(final boolean fastForward, RepeatingOnTouchListener.HoldEventType holdEvent, int nudgeDepth) {
        int seekPosition = 0;

        // The end of a hold only logs; every other hold event seeks.
        if (holdEvent == RepeatingOnTouchListener.HoldEventType.END) {
            aspLog("::handleScrub: " + holdEvent.name());
        } else {
            final IAudioPlayer player = getAudioPlayer();

            if (isDlna) {
                // Renderers do not scrub. The toast shows only on the first repeat, where
                // nudgeDepth is 1, so a long hold shows it once.
                if (holdEvent == RepeatingOnTouchListener.HoldEventType.REPEAT && nudgeDepth == 1) {
                    Toast.makeText(getActivity(), R.string.dlna_ff_rew_not_supported, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (nudgeDepth < 0) {
                nudgeDepth = 0;
            } else if (nudgeDepth >= SEEK_OFFSETS.length) {
                nudgeDepth = SEEK_OFFSETS.length - 1;
            }

            final int offset = SEEK_OFFSETS[nudgeDepth];
            final int currentPosition = getAudioPlayer().getPosition();
            // For example, rewinding from 10000 ms at depth 2 gives 10000 - 4000 = 6000.
            final int newPosition = currentPosition + (fastForward ? offset : -offset);

            aspLog("::getFastForwardRewindPosition: currentPosition=" + currentPosition + " newPosition=" + newPosition + " offset=" + offset);

            final int duration = player.getDuration();
            if (newPosition < 0) {
                // clamped to the start of the track
            } else if (newPosition >= duration) {
                player.pause();
                seekPosition = duration - 1;
            } else {
                seekPosition = newPosition;
            }

            aspLog("::handleScrub: scrubbing to " + seekPosition);
            getAudioPlayer().seekTo(seekPosition);
            // Each nudge refreshes the controls, so the bar follows the hold.
            updateStatus(true);
        }
    }

    @Override
    public final void handleSeekBarChange(int seekPosition) {
        aspLog(" handleSeekBarChange: seekPosition: " + seekPosition);

        // A seek is ignored unless the shared player is on this page's track.
        if (isCurrentTrackPlaying()) {
            if (seekPosition == getAudioPlayer().getDuration()) {
                // A seek to exactly the end is moved back 500 ms, for example 180000 becomes
                // 179500.
                seekPosition -= 500;
            }
            getAudioPlayer().seekTo(seekPosition);
        }
    }

    private void startAudioPlayer(final int startPosition, final boolean checkUnavailable) {
        // Without an attached activity, nothing starts.
        if (getActivity() == null) {
            return;
        }

        // When the dialog is shown, the start stops here and the dialog's listener decides what
        // plays.
        if (checkUnavailable && showAlertIfUnavailable()) {
            return;
        }

        aspLog("startAudioPlayer: " + mediaId + ", offset: " + startPosition + ", title: " + title);
        if (mPlayerMode == 1) {
            // In player mode 1 the whole cursor is handed over as the playlist before starting.
            getAudioPlayer().makePlayList(parent.getContentAdapter(), true);
        }

        // The spinner is shown for a remote source device or a remote renderer id; the start
        // callback hides it again.
        if (remoteDevice || StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
            showLoading();
        }

        // The volume listener registered here receives volume changes. close() clears it.
        if (isDlna) {
            ((RemoteAudioPlayer) audioPlayer).setAutoAdvanceOnComplete(mPlayerMode == 0);
            ((RemoteAudioPlayer) audioPlayer).setVolumeChangedListener(this);
        }

        // The callback hides the spinner even on failure, and updateStatus(true) then handles a
        // FAILED state.
        getAudioPlayer().startPlayback(mediaId, startPosition, new IAudioPlayer.PlaybackStartListener() {
            @Override
            public void onPlaybackStarted(final boolean success) {
                aspLog("Playback started - success = " + success);

                // A successful start while the low-battery popup shows is paused right away.
                if (success && parent.isLowBatteryPopupRunning()) {
                    pause();
                }
                hideLoading();
                updateStatus(true);
            }
        });
    }

    /**
     * @return whether the user was shown a dialog about the unavailable content or not.
     */
    private boolean showAlertIfUnavailable() {
        final IAudioPlayer.ContentRequest contentRequest = getAudioPlayer().getContentRequest(mediaId);
        // With no content request found, no dialog is shown and the caller goes on to start
        // playback.
        if (contentRequest == null) {
            aspLog("::tryToShowUnavailableContentDialog: Could not find song with id: " + mediaId);
            return false;
        }

        final IDevice localDevice = DataModel.getInstance().getLocalDevice();
        // Local content never needs the availability dialog.
        if (contentRequest.deviceId == localDevice.getId()) {
            // local content; we're good
            return false;
        }

        final IDevice sourceDevice = DataModel.getInstance().getDeviceById(contentRequest.deviceId);
        final String key;
        final String message;
        // Network state is checked before the source device lookup, so the no-network message can
        // appear even for an unknown device.
        if (localDevice.getDeviceNetworkMode() == SlinkNetworkMode.OFF) {
            message = getResources().getString(R.string.recent_view_music_player_no_network);
            // Each key identifies one kind of dialog for the do-not-show-again choice.
            key = "com.bridatix.asp.ui.MusicPlayerFragment.LOCAL_DEVICE_NOT_CONNECTED";
        } else if (sourceDevice == null) {
            aspLog("::tryToShowUnavailableContentDialog: Could not find device with id: " + contentRequest.deviceId);
            return false;
        } else if (sourceDevice.isPresence()) {
            // source device is available, so we're good to go
            return false;
        } else {
            final String deviceName = sourceDevice.getDisplayName();
            message = getResources().getString(R.string.remote_music_device_not_connected, deviceName);
            key = "com.bridatix.asp.ui.MusicPlayerFragment.REMOTE_DEVICE_NOT_CONNECTED";
        }

        // The result comes from the parent's dialog call, and startAudioPlayer skips its own start
        // when it is true.
        return parent.showDoNotShowAgainDialog(new UnavailableContentListener(), //
                key, //
                R.string.common_popup_notification, //
                message, //
                "MusicPlayerTrackFailed", //
                R.string.common_popup_confirm);
    }

    /**
     * Confirming plays this page's track from 0 and sets play-on-resume. A dismiss without a
     * confirm finishes the activity, and the confirmed flag keeps a dismiss after confirming from
     * closing it.
     */
    private final class UnavailableContentListener implements DoNotShowAgainDialog.DoNotShowAgainDialogListener {
        boolean confirmed = false;

        @Override
        public final void onDoNotShowAgainDialogPositiveClick(DialogInterface dialog, int which, boolean rememberSelection) {
            IAudioPlayer player = MusicPlayerFragment.this.audioPlayer;
            player.play(MusicPlayerFragment.this.mediaId, 0, null);
            player.setPlayOnResume(true);
            confirmed = true;
        }

        @Override
        public final void onDoNotShowAgainDialogNegativeClick(DialogInterface dialog, int which) {
        }

        @Override
        public final void onDoNotShowAgainDialogDismiss(DialogInterface dialog) {
            final Activity activity = MusicPlayerFragment.this.getActivity();
            if (!confirmed && activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Starts playback later at a fixed offset. The startPlaying value is passed to
     * startAudioPlayer as its checkUnavailable argument.
     */
    private final class StartAtOffsetRunner implements Runnable {
        private final int startOffset;
        private final boolean startPlaying;

        public StartAtOffsetRunner(final boolean startPlaying, final int startOffset) {
            this.startOffset = startOffset;
            this.startPlaying = startPlaying;
        }

        @Override
        public final void run() {
            aspLog("StartAtOffsetRunner::run: starting at offset:" + startOffset);

            // The bar shows the offset with an unknown duration until the player reports one.
            updateSeekBar(startOffset, 0, -1);
            startAudioPlayer(startOffset, startPlaying);
        }
    }

    /**
     * The player is chosen once, on first use, and cached. RemoteAudioPlayer is used when a
     * non-blank remote display id exists at that moment, otherwise AudioPlayer. A remote
     * display id set later does not switch the player.
     */
    private IAudioPlayer getAudioPlayer() {
        if (audioPlayer == null) {
            if ((parent != null) && (StringUtils.isNotBlank(parent.getRemoteDeviceId()))) {
                audioPlayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "RemoteAudioPlayer");
            } else {
                audioPlayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
            }
        }
        return audioPlayer;
    }

    private boolean isCurrentTrackPlaying() {
        // True whenever the player's playing id is this page's id, whether the player is playing,
        // paused or stopped.
        return getAudioPlayer().getPlayingId() == mediaId;
    }

    @Override
    protected final String getLoggingTag() {
        return LOG_TAG;
    }

    @Override
    public final boolean canHideControls() {
        return false;
    }

    @Override
    public final void onShufflePressed() {
        getAudioPlayer().onShufflePressed();
    }

    /**
     * Shuffle and repeat are static on IAudioPlayer, so every page shares one setting.
     */
    @Override
    public final boolean isShuffleOn() {
        return IAudioPlayer.isShuffled();
    }

    @Override
    public final void onRepeatPressed() {
        // Creates the cached player, if not yet created, before the static repeat toggle.
        getAudioPlayer();
        IAudioPlayer.toggleRepeat();
    }

    @Override
    public final IAudioPlayer.RepeatMode getRepeatMode() {
        return IAudioPlayer.getRepeatMode();
    }

    @Override
    public final void handleVideoAppInAppButton() {
    }

    @Override
    public final boolean shouldHandleHeadsetChange() {
        return true;
    }

    @Override
    public final void onAudioBecomingNoisy() {
        // Delegates to pause, which acts only while the player is playing.
        pause();
    }

    @Override
    public final boolean isPlaying() {
        return audioPlayer != null && audioPlayer.isPlaying() && isCurrentTrackPlaying();
    }

    @Override
    public final boolean isPaused() {
        return audioPlayer != null && audioPlayer.isPaused() && isCurrentTrackPlaying();
    }

    public final boolean isReady() {
        // onPageUnselected uses this check to decide whether to stop remote playback.
        return audioPlayer != null && audioPlayer.isPlaying() && isCurrentTrackPlaying();
    }

    @Override
    public final void pause() {
        // Pausing acts only while the player is playing, and resuming only when the player can
        // resume, so either call is a no-op otherwise.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }

    @Override
    public final void resume() {
        if (audioPlayer != null && audioPlayer.canResume()) {
            audioPlayer.resume();
        }
    }

}
