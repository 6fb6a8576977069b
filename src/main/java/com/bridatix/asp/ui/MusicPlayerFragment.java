package com.bridatix.asp.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.dlna.DlnaAudioPlayer;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.bitmap.ImageWorker;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import org.apache.commons.lang3.StringUtils;

/**
 * This is one pager page for a single track from the activity's cursor. Playback goes through a
 * shared IAudioPlayer, either local or a DLNA renderer.
 */
public class MusicPlayerFragment extends PlayerFragment implements DlnaAudioPlayer.DeviceListener {
    static final String LOG_TAG = "mfl_" + MusicPlayerFragment.class.getSimpleName();

    /**
     * These are seek steps in milliseconds, indexed by hold depth. Depth is clamped to 0..4, so
     * holds deeper than 4 keep using 16000.
     */
    private static final int[] SEEK_OFFSETS = {
        2000, 3000, 4000, 8000, 16000
    };
    private int mediaId = -1;
    private String mediaPath = null;
    private String title = null;
    private String artist = null;
    private String album = null;
    private int duration = 0;
    private final int thumbnailSize = 512;
    private IAudioPlayer audioPlayer;
    private boolean remoteDevice = false;
    private boolean isDlna = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean autoStarting = false;
    private Runnable pendingStartRunnable;

    /**
     * This reschedules itself every 1000 ms only while this page is the current player, so the
     * chain ends once another page becomes current. Progress is not drawn while a seek is pending,
     * so the bar does not jump back to the old position.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (isCurrentTrackPlaying() && !playerActivity.isSeekPending()) {
                updateProgress();
            }

            if (isCurrentPlayer()) {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        setHasOptionsMenu(false);
        applyLayoutForOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public void onResume() {
        super.onResume();

        final int resumeId = DataModel.getInstance().getUIContext().mLocalContentToResumeId;
        final int resumePosition = DataModel.getInstance().getUIContext().mLocalContentToResumePosition;
        // A resumeId of -1 means nothing is saved. A resume needs the saved id to match this track
        // and a position above 0.
        final boolean resumeComplete = (resumeId != -1) && (resumeId == mediaId) && (resumePosition > 0);
        final IAudioPlayer.AudioPlayerState state = getAudioPlayer().getState();
        if (isCurrentPlayer()) {
            String msg = "onResume: " + currentIndex + ", resumeId: " + resumeId + ", sourceId: " + mediaId + ", state: " + state;
            logState();
        }


        if (state == IAudioPlayer.AudioPlayerState.PAUSED && resumeComplete) {
            logState();

            // The saved resume state is cleared before the start is scheduled, so a second
            // onResume cannot schedule it again.
            DataModel.getInstance().getUIContext().mLocalContentToResumeId = -1;
            DataModel.getInstance().getUIContext().mLocalContentToResumePosition = 0;

            // The first constructor argument ends up as checkUnavailable in startAudioPlayer.
            // Passing false skips the unavailable-content dialog when resuming a saved position.
            pendingStartRunnable = new StartAtOffsetRunner(false, resumePosition);
            // Clears the start position so a later selectPage does not start from it again.
            playerActivity.clearStartPosition();
            mainHandler.postDelayed(pendingStartRunnable, 1250);

        }

        if (getAudioPlayer() != null) {
            getAudioPlayer().setSuspended(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        String msg = "onSaveInstance: current index: " + currentIndex;
        logState();
    }

    // Mark: UI to Audio Player interaction
    @Override
    public final void selectPage(final PlayerActivity.PlayerInterface previous, PlayerActivity.PlayerInterface.SelectionReason reason) {
        String msg = "onPageSelected index: " + currentIndex + ", prev: " + previous;
        logState();

        super.selectPage(previous, reason);

        if (!isStarted()) {
            return;
        }

        isDlna = getAudioPlayer() instanceof DlnaAudioPlayer;
        if (audioPlayer != null && isDlna) {
            // Has playback failed?
            boolean exitPlayer = false;
            // On failure the method always returns, whether or not the player is DLNA.
            if (audioPlayer.getState() == IAudioPlayer.AudioPlayerState.FAILED) {
                stopPlayback();
                if (isDlna) {
                    audioPlayer.stop();
                    exitPlayer = true;
                }

                playerActivity.clearRemoteDisplayId();
                showRestartDialog(exitPlayer);
                exitPlayer = true;
            }
            if (exitPlayer) {
                return;
            }

            ((DlnaAudioPlayer) audioPlayer).setRemoteDisplayId(playerActivity.getRemoteDisplayId());
            ((DlnaAudioPlayer) audioPlayer).setPlayerType(2);
        }

        final View fragmentRoot = getView();
        if (fragmentRoot == null) {
            logState();
        } else {
            final Cursor cursor = playerActivity.getContentAdapter();
            cursor.moveToPosition(currentIndex);

            mediaId = cursor.getInt(cursor.getColumnIndex("_id"));
            int column = cursor.getInt(cursor.getColumnIndex("media_type"));
            mediaPath = cursor.getString(cursor.getColumnIndex("_data"));
            title = CursorUtils.getString(cursor, UiUtils.getDisplayNameColumnForMediaType(column));
            artist = cursor.getString(cursor.getColumnIndex("artist"));
            album = cursor.getString(cursor.getColumnIndex("album"));
            duration = cursor.getInt(cursor.getColumnIndex("duration"));


            final ImageWorker imageWorker = ((PlayerActivity) getActivity()).getImageWorker();
            if (imageWorker != null) {
                final ImageWorkerView image = (ImageWorkerView) fragmentRoot.findViewById(R.id.album_cover);
                final ImageInfo imageInfo = ImageInfo.fromCursor(cursor);
                imageInfo.setThumbnailSize(ImageInfo.ThumbnailSize.FULL_SCREEN);
                imageInfo.setDesiredWidth(thumbnailSize);
                imageInfo.setDesiredHeight(thumbnailSize);
                imageWorker.loadImage(imageInfo, image, 0);
            }

            final String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            mediaInfo = new MediaInfo(mediaId, mimeType, mediaPath, title);
            mediaInfo.width = column;
            mediaInfo.setIndex(CursorUtils.getInt(cursor, "_id"));
            mediaInfo.setThumbnailPath(CursorUtils.getString(cursor, "source_media_id"));

            playerActivity.setTitleText(title);
            playerActivity.setArtistText(String.format("%s - %s", //
                    UiUtils.translateUnknownArtist(getActivity(), artist), //
                    UiUtils.translateUnknownArtist(getActivity(), album)));

            deviceIndex = cursor.getInt(cursor.getColumnIndex("device_id"));
            final Device sourceDevice = (Device) DataModel.getInstance().getDeviceById(deviceIndex);
            // An unknown device (null) counts as local. Only a non-LOCAL transport marks the track
            // remote, which shows the spinner in startAudioPlayer.
            remoteDevice = sourceDevice != null && !sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.LOCAL);


            if (Logger2.canLog(Log.DEBUG)) {
                msg = "initContent: index: " + currentIndex + ", " + mediaInfo;
            }
        }

        if (playerMode == 0) {
            ServiceLocator.get(NotificationMiniPlayer.class).setActive(true);
        }

        // The force-start flag is read and cleared at once, so it applies to one selection only.
        final boolean forcePlayerStart = playerActivity.isForcePlayerStart();
        playerActivity.setForcePlayerStart(false);
        autoStarting = isFirstEntry;
        msg = "onPageSelected: index: " + currentIndex //
                + (isDlna ? " +DLNA " : "")
                + (isFirstEntry ? " +FirstEntry " : "")
                + (forcePlayerStart ? " +AutoStart " : "") //
                + ", title: " + title //
                + ", startPosition: " + playerActivity.getStartPosition() //
                + ", playing: " + isCurrentTrackPlaying();
        logState();

        // only check availability on first entry of a local playlist
        final boolean checkUnavailable = isFirstEntry && playerMode == 1
                && TextUtils.isEmpty(playerActivity.getRemoteDisplayId());

        // The && terms bind before ||, so forcePlayerStart alone always starts playback. Otherwise
        // playback starts only when this track is not already playing and either playerMode is 0
        // or this is the first entry.
        if ((playerMode == 0 || isFirstEntry) && !isCurrentTrackPlaying() || forcePlayerStart) {
            // Drops any start still waiting from an earlier selection before a new one may be
            // scheduled.
            mainHandler.removeCallbacks(pendingStartRunnable);

            if (autoStarting) {
                playerActivity.showDlnaPreparing();
                autoStarting = false;
            }

            final boolean trackSkipping = reason != null && reason == PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED;
            final boolean deviceActive = DataModel.getInstance().isDeviceActive(deviceIndex);
            // A start without delay happens on first entry, or on a track-button skip to an active
            // non-DLNA device. Any other start waits 1250 ms, and deselectPage cancels it if the
            // page is left within that time.
            final boolean noDelay = isFirstEntry || (trackSkipping && deviceActive && !isDlna);

            // Negative start positions become 0.
            int position = Math.max(playerActivity.getStartPosition(), 0);
            playerActivity.clearStartPosition();

            if (Logger2.canLog(Log.DEBUG)) {
                msg = "::onPageSelected: starting play delay: " + !noDelay + " position: " + position;
            }

            // When the player can resume and this is not the first entry, nothing is started, so
            // the existing paused state is kept.
            if (isFirstEntry || !getAudioPlayer().canResume()) {
                // The low-battery flag is consumed here. The track is paused instead of started.
                if (playerActivity.isBatteryLow()) {
                    playerActivity.clearBatteryLow();
                    pause();
                } else if (noDelay) {
                    startAudioPlayer(position, checkUnavailable);
                } else {
                    pendingStartRunnable = new StartAtOffsetRunner(checkUnavailable, position);
                    mainHandler.postDelayed(pendingStartRunnable, 1250);
                }
            }
        } else if (isCurrentTrackPlaying() && isFirstEntry) {
            getAudioPlayer().play(mediaId);
        }

        if (playerActivity.getResumeTime() == 0 || isFirstEntry) {
            notifyPlayer(0, 0, 0);
        }

        updateStatus(true);

        // The maximum volume is set before the level, so the level is applied against the matching
        // range (DLNA or STREAM_MUSIC).
        initVolume();
        if (isDlna) {
            playerActivity.setVolumeLevel(((DlnaAudioPlayer) getAudioPlayer()).getVolume());
        } else {
            playerActivity.setVolumeLevel(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        // Removing the updater before posting keeps a single chain running when the page is
        // selected again.
        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.postDelayed(progressUpdater, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void deselectPage() {
        super.deselectPage();

        if (!isStarted()) {
            return;
        }

        if (((PlayerActivity) getActivity()).getImageWorker() != null) {
            View fragmentRoot = getView();
            if (fragmentRoot != null) {
                ImageWorkerView image = (ImageWorkerView) fragmentRoot.findViewById(R.id.album_cover);
                if (image != null) {
                    ImageWorker.setPageOffset(image, getPageOffset());
                }
            }
        }

        // Only remote playback (a DLNA player or a remote display id) of this track is stopped
        // when the page is left. Local playback carries on across pages.
        if (!isStopping() //
                && audioPlayer != null //
                && (audioPlayer instanceof DlnaAudioPlayer || playerActivity.getRemoteDisplayId() != null) //
                && isCurrentTrackPlaying() && (isReady() || audioPlayer.canResume())) {
            audioPlayer.stop();
        }

        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.removeCallbacks(pendingStartRunnable);

        pendingStartRunnable = null;
    }

    @Override
    public final boolean onExit() {
        if (isDlna) {
            audioPlayer.stop();
        }

        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.removeCallbacks(pendingStartRunnable);

        if (isDlna) {
            ((DlnaAudioPlayer) audioPlayer).setDeviceListener(null);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String msg = "onConfigurationChanged: " + newConfig;
        logState();

        applyLayoutForOrientation(newConfig.orientation);
    }

    /**
     * Expects the view to exist in parent with layout params set.
     */
    private static void setViewSize(View parent, int viewId, int width, int height) {
        View view = parent.findViewById(viewId);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        view.setLayoutParams(layoutParams);
    }

    /**
     * In portrait the defaults are used, with only the top spacer changed when soft keys are
     * present. In landscape all five sizes are replaced.
     */
    private void applyLayoutForOrientation(final int orientation) {
        View fragmentView = getView();
        if (fragmentView == null) {
            logState();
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

        updateStatus(false);
    }

    /**
     * With tryRestart true, a FAILED state stops playback and shows the restart dialog. Layout
     * changes pass false and only refresh the controls.
     */
    private void updateStatus(final boolean tryRestart) {
        String msg = "updateStatus: hash: " + hashCode() + ", currentIndex:" + currentIndex;
        if (getView() == null) {
            logState();
            return;
        }

        final IAudioPlayer player = getAudioPlayer();
        boolean audioStarted;

        final IAudioPlayer.AudioPlayerState state = player.getState();
        // A player that is still preparing counts as started for the control state.
        audioStarted = state == IAudioPlayer.AudioPlayerState.PREPARED || state == IAudioPlayer.AudioPlayerState.PREPARING || player.isPlaying();

        if (isCurrentPlayer()) {
            msg = "updateStatus: index: " + currentIndex + ", playingid: " + player.getPlayingId()
                    + ", sourceId: " + mediaId
                    + (audioStarted ? " +audioPlayerIsPlayingOrWaitingToPlay" : "");
        }

        if (audioStarted && isCurrentTrackPlaying()) {
            setPlayerOption(true);
        } else {
            setPlayerOption(false);
        }

        if (isCurrentTrackPlaying() && (state == IAudioPlayer.AudioPlayerState.BUFFERING || state == IAudioPlayer.AudioPlayerState.PREPARING)) {
            showLoading();
        } else {
            hideLoading();
        }

        if (tryRestart && state == IAudioPlayer.AudioPlayerState.FAILED) {
            stopPlayback();
            boolean exitPlayer = false;
            if (isDlna) {
                audioPlayer.stop();
                exitPlayer = true;
            }
            playerActivity.clearRemoteDisplayId();
            showRestartDialog(exitPlayer);
        }
        updateProgress();
    }

    private void showLoading() {
        if (getView() == null) {
            logState();
        } else {
            findView(R.id.music_loading_progress).setVisibility(View.VISIBLE);
        }
    }

    final void hideLoading() {
        if (getView() == null) {
            logState();
        } else {
            findView(R.id.music_loading_progress).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onVolumeChanged(final int volume) {
        // A volume of -1 is ignored, and nothing is set when the slider already shows the value.
        if (isDlna && audioPlayer != null && volume != -1 && playerActivity.getVolumeProgress() != volume) {
            playerActivity.setVolumeLevel(volume);
        }
    }

    // Mark: Audio Player To UI Interface
    @Override
    protected final void onDeviceListChanged() {
        super.onDeviceListChanged();

        if (this.isDlna) {
            ((DlnaAudioPlayer) this.audioPlayer).refresh();
        }
    }

    @Override
    protected final void onTrackChanged() {
        logState();
        updateStatus(true);
    }

    @Override
    protected final void onPlayerStateChanged(final String medialName, final int state) {
        // For these state codes, a paused position of this track is saved for onResume. It is
        // saved only when the position is above 0 and the activity is not pausing.
        if (state == 1 || state == 2 || state == 4) {
            final int pos = getPlayerType2();
            final IAudioPlayer.AudioPlayerState audioState = getAudioPlayer().getState();
            final boolean finishing = playerActivity.isPaused();
            if (audioState == IAudioPlayer.AudioPlayerState.PAUSED && isCurrentTrackPlaying() && !finishing && pos > 0) {
                String msg = "onDeviceStateChanged: saving position for onResume: " + mediaId + ", pos: " + pos;
                logState();

                DataModel.getInstance().getUIContext().mLocalContentToResumeId = mediaId;
                DataModel.getInstance().getUIContext().mLocalContentToResumePosition = pos;
            }
        }

        updateStatus(true);
    }

    @Override
    public final void stopPlayback() {
        final IAudioPlayer player = getAudioPlayer();
        if (player != null) {
            if (playerActivity != null) {
                hideLoading();
            }
            // A DLNA player is stopped, while a local player is paused so it can resume.
            if (isDlna) {
                player.stop();
            } else {
                player.pause();
            }
        }
    }

    @Override
    public final void handleStop() {
        stopPlayback();
    }

    @Override
    public final void volumeDown() {
        if (isDlna) {
            ((DlnaAudioPlayer) audioPlayer).volumeDown();
            playerActivity.setVolumeLevel(((DlnaAudioPlayer) audioPlayer).getVolume());
        } else {
            super.volumeDown();
        }
    }

    @Override
    public final void volumeUp() {
        if (isDlna) {
            ((DlnaAudioPlayer) audioPlayer).volumeUp();
            playerActivity.setVolumeLevel(((DlnaAudioPlayer) audioPlayer).getVolume());
        } else {
            super.volumeUp();
        }
    }

    @Override
    public final void setVolume(final int progress) {
        if (isDlna) {
            ((DlnaAudioPlayer) audioPlayer).setVolume(progress, false);
            playerActivity.setVolumeLevel(((DlnaAudioPlayer) audioPlayer).getVolume());
        } else {
            super.setVolume(progress);
        }
    }

    @Override
    public final boolean isPageLocked() {
        return !isDlna;
    }

    @Override
    protected final void initVolume() {
        if (isDlna) {
            playerActivity.setVolumeMax(DlnaAudioPlayer.getMaxVolume());
        } else {
            playerActivity.setVolumeMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Override
    public final IDLNADevice.DeviceType getDeviceType() {
        return IDLNADevice.DeviceType.DEVICE_AVPLAYER;
    }

    /**
     * Returns the player position, or 0 before a player has been chosen.
     */
    @Override
    public final int getPlayerType2() {
        if (audioPlayer != null) {
            return audioPlayer.getPosition();
        }

        return 0;
    }

    @Override
    public final int getPlayerType() {
        return 1;
    }

    // Mark: UI Updating
    private void updateProgress() {
        // A duration of 0 is reported as -1. Position stays -1 unless the player state gives one:
        // a pending seek hides the duration, and a stopped DLNA track shows position 0.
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
                    duration = -1;
                    break;
                case STARTED:
                case PAUSED:
                    duration = getAudioPlayer().getDuration();
                    if (getAudioPlayer().hasPosition()) {
                        position = getAudioPlayer().getPosition();
                    }
                    break;
                case STOPPED:
                    if (isDlna) {
                        position = 0;
                    }
                    break;
                default:
                    // ignored
                    break;
            }
        }

        notifyPlayer(position, 0, duration);
    }

    @Override
    public final void togglePlayPause() {
        if (!UiUtils.tryActivePhoneCallToast(playerActivity, true)) {
            final IAudioPlayer player = getAudioPlayer();
            final boolean currentTrack = isCurrentTrackPlaying();
            // Pauses this track if it is playing or loading. Otherwise it resumes this track if
            // possible, or else starts it from the seek bar position (0 without an activity).
            if ((player.isPlaying() || player.isLoading()) && currentTrack) {
                player.pause();
            } else if (player.canResume() && currentTrack) {
                getAudioPlayer().resume();
            } else {
                startAudioPlayer(playerActivity == null ? 0 : playerActivity.getSeekProgress(), false);
            }
        }

        updateStatus(true);
    }

    @Override
    public final void toggleZoom() {
    }

    @Override
    public final void holdSeek(RepeatingOnTouchListener.HoldEventType event, int holdCount) {
        super.holdSeek(event, holdCount);
        handleScrub(true, event, holdCount);
    }

    @Override
    public final void fastForward() {
        super.fastForward();
        // Moves to the next page, wrapping only under REPEAT_ALL. If there is no next page, the
        // current track restarts at 0.
        final boolean repeatAll = IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL;
        if (!playerActivity.selectNextPage(repeatAll, PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED)) {
            getAudioPlayer().seekTo(0);
        }
    }

    @Override
    public final void holdRewind(RepeatingOnTouchListener.HoldEventType event, int holdCount) {
        super.holdRewind(event, holdCount);
        handleScrub(false, event, holdCount);
    }

    @Override
    public final void rewind() {
        super.rewind();

        boolean rewindToStart = true;

        final IAudioPlayer player = getAudioPlayer();

        // near the start of a track, go to the previous track instead of rewinding
        if (isDlna || player.getPosition() < IAudioPlayer.REWIND_THRESHOLD) {
            final boolean repeatAll = IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL;
            if (playerActivity.selectPreviousPage(repeatAll, PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED)) {
                rewindToStart = false;
            }
        }

        if (rewindToStart) {
            player.seekTo(0);
        }

        if (Logger2.value() <= Log.DEBUG) {
            String msg = "handlePrevTrack: isDlnaPlayer: " + isDlna + ", result: "
                    + ((rewindToStart) ? "Rewound to beginning of track" : "Selected previous track");
        }
    }

    private void handleScrub(final boolean fastForward, RepeatingOnTouchListener.HoldEventType holdEvent, int nudgeDepth) {
        int seekPosition = 0;

        if (holdEvent == RepeatingOnTouchListener.HoldEventType.END) {
            if (Logger2.value() <= Log.DEBUG) {
                String msg = "::handleScrub: " + holdEvent.name();
            }
        } else {
            final IAudioPlayer player = getAudioPlayer();

            if (isDlna) {
                // DLNA does not scrub. The toast appears only on the first repeat of a hold, and
                // no seek is made.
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
            // For example, at 10000 ms with depth 3 (offset 8000), fast-forward gives 18000 and
            // rewind gives 2000.
            final int newPosition = currentPosition + (fastForward ? offset : -offset);

            if (Logger2.value() <= Log.DEBUG) {
                final String msg = "::getFastForwardRewindPosition: currentPosition=" + currentPosition + " newPosition=" + newPosition + " offset=" + offset;
            }

            final int duration = player.getDuration();
            // A negative result leaves seekPosition at 0. For example, rewinding from 5000 by 8000
            // seeks to 0.
            if (newPosition < 0) {
                // clamped to the start of the track
            } else if (newPosition >= duration) {
                // Scrubbing past the end pauses playback and parks one millisecond before the end.
                // For example, a duration of 180000 gives 179999.
                player.pause();
                seekPosition = duration - 1;
            } else {
                seekPosition = newPosition;
            }

            if (Logger2.value() <= Log.DEBUG) {
                String msg = "::handleScrub: scrubbing to " + seekPosition;
            }
            getAudioPlayer().seekTo(seekPosition);
            updateStatus(true);
        }
    }

    @Override
    public final void seekTo(int seekPosition) {
        if (Logger2.value() <= Log.DEBUG) {
            String msg = " handleSeekBarChange: seekPosition: " + seekPosition;
        }

        if (isCurrentTrackPlaying()) {
            if (seekPosition == getAudioPlayer().getDuration()) {
                // A seek exactly to the duration is moved back 500 ms, for example 180000 to
                // 179500. Seeks are ignored unless this page's track is the one playing.
                seekPosition -= 500;
            }
            getAudioPlayer().seekTo(seekPosition);
        }
    }

    private void startAudioPlayer(final int startPosition, final boolean checkUnavailable) {
        if (getActivity() == null) {
            return;
        }

        if (checkUnavailable && showAlertIfUnavailable()) {
            return;
        }

        String msg = "startAudioPlayer: " + mediaId + ", offset: " + startPosition + ", title: " + title;
        if (playerMode == 1) {
            // In playerMode 1 the whole cursor is handed over as the playlist before starting.
            getAudioPlayer().setPlaylist(playerActivity.getContentAdapter(), true);
        }

        if (remoteDevice || StringUtils.isNotBlank(playerActivity.getRemoteDisplayId())) {
            showLoading();
        }

        // The device listener registered here receives volume changes. onExit clears it.
        if (isDlna) {
            ((DlnaAudioPlayer) audioPlayer).setAutoStart(playerMode == 0);
            ((DlnaAudioPlayer) audioPlayer).setDeviceListener(this);
        }

        getAudioPlayer().startPlayback(mediaId, startPosition, new IAudioPlayer.PlaybackStartListener() {
            @Override
            public void onPlaybackStarted(final boolean success) {
                String msg = "Playback started - success = " + success;

                // A successful start during low battery is paused right away, and the flag is
                // cleared.
                if (success && playerActivity.isBatteryLow()) {
                    playerActivity.clearBatteryLow();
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
        // Returns false (go ahead) for an unknown request, local content, an unknown source device
        // or a present source device. Only the dialog call can return true. The no-network case is
        // checked before the source device is looked up.
        final IAudioPlayer.ContentRequest contentRequest = getAudioPlayer().getContentRequest(mediaId);
        if (contentRequest == null) {
            if (Logger2.value() <= Log.ERROR) {
                String msg = "::tryToShowUnavailableContentDialog: Could not find song with id: " + mediaId;
            }
            return false;
        }

        final IDevice localDevice = DataModel.getInstance().getLocalDevice();
        if (contentRequest.deviceId == localDevice.getId()) {
            // local content; we're good
            return false;
        }

        final IDevice sourceDevice = DataModel.getInstance().getDeviceById(contentRequest.deviceId);
        final String key;
        final String message;
        if (localDevice.getDeviceNetworkMode() == SlinkNetworkMode.OFF) {
            message = getResources().getString(R.string.recent_view_music_player_no_network);
            key = "com.bridatix.asp.ui.MusicPlayerFragment.LOCAL_DEVICE_NOT_CONNECTED";
        } else if (sourceDevice == null) {
            if (Logger2.value() <= Log.ERROR) {
                String msg = "::tryToShowUnavailableContentDialog: Could not find device with id: " + contentRequest.deviceId;
            }
            return false;
        } else if (sourceDevice.isPresence()) {
            // source device is available, so we're good to go
            return false;
        } else {
            final String deviceName = sourceDevice.getDisplayName();
            message = getResources().getString(R.string.remote_music_device_not_connected, deviceName);
            key = "com.bridatix.asp.ui.MusicPlayerFragment.REMOTE_DEVICE_NOT_CONNECTED";
        }

        // Each case has its own key, so dismissing one message for good does not hide the other.
        return playerActivity.showDoNotShowDialog(new UnavailableContentListener(), //
                key, //
                message, //
                "MusicPlayerTrackFailed", //
                R.string.common_popup_confirm);
    }

    /**
     * A positive click plays the track and marks it to play on resume. Any dismissal without that
     * click, including a negative click, finishes the activity.
     */
    private final class UnavailableContentListener implements DoNotShowAgainDialog.DoNotShowAgainDialogListener {
        boolean confirmed = false;

        @Override
        public final void onPositiveClick(DialogInterface dialog, int which, boolean rememberSelection) {
            IAudioPlayer player = MusicPlayerFragment.this.audioPlayer;
            player.play(MusicPlayerFragment.this.mediaId);
            player.setPlayOnResume(true);
            confirmed = true;
        }

        @Override
        public final void onNegativeClick(DialogInterface dialog, int which) {
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            final FragmentActivity activity = MusicPlayerFragment.this.getActivity();
            if (!confirmed && activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Despite its name, startPlaying is passed to startAudioPlayer as checkUnavailable.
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
            String msg = "StartAtOffsetRunner::run: starting at offset:" + startOffset;

            // Shows the start offset with an unknown duration (-1) before playback begins.
            notifyPlayer(startOffset, 0, -1);
            startAudioPlayer(startOffset, startPlaying);
        }
    }

    /**
     * The player is chosen once, on first use, and cached. DlnaAudioPlayer is used when a
     * non-blank remote display id exists at that moment, otherwise AudioPlayer. A remote
     * display id set later does not switch the player.
     */
    private IAudioPlayer getAudioPlayer() {
        if (audioPlayer == null) {
            if ((playerActivity != null) && (StringUtils.isNotBlank(playerActivity.getRemoteDisplayId()))) {
                audioPlayer = ServiceLocator.get(DlnaAudioPlayer.class);
            } else {
                audioPlayer = ServiceLocator.get(AudioPlayer.class);
            }
        }
        return audioPlayer;
    }

    private boolean isCurrentTrackPlaying() {
        // mediaId is -1 until a page has been selected.
        return getAudioPlayer().getPlayingId() == mediaId;
    }

    @Override
    protected final String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public final boolean canAutoHideControls() {
        return false;
    }

    @Override
    public final void toggleShuffle() {
        getAudioPlayer().toggleShuffle();
    }

    @Override
    public final boolean isShuffled() {
        return IAudioPlayer.isShuffled();
    }

    @Override
    public final void toggleRepeat() {
        // Called for its effect of choosing the player before the shared repeat mode is toggled.
        getAudioPlayer();
        IAudioPlayer.toggleRepeat();
    }

    @Override
    public final IAudioPlayer.RepeatMode getRepeatMode() {
        return IAudioPlayer.getRepeatMode();
    }

    @Override
    public final void openInApp() {
    }

    @Override
    public final boolean isReady() {
        return audioPlayer != null && audioPlayer.isPlaying() && isCurrentTrackPlaying();
    }

    @Override
    public final void pause() {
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
