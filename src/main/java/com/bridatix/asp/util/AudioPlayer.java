/*
 * Plays one queue item at a time on a MediaPlayer, driven by IPCAudioPlayer through init and the
 * start, pause, seek and stop calls. init reuses a player that MediaPlayerPreparer has prepared or
 * is preparing for the content, or else prepares a new one, and reports readiness to the
 * OnInitCompleteListener. start then plays the track and has the preparer prepare the next song.
 * Completion moves on to the next song, and so does an error when advanceOnError is set.
 */
package com.bridatix.asp.util;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.MediaButtonReceiver;
import com.lorsavel.asp.player.IPCAudioPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local music player: plays the shared queue on this device with MediaPlayer, advances at
 * the end of each track (or on an error, when the queue says so), and prepares the next remote
 * track ahead through MediaPlayerPreparer.
 */
public class AudioPlayer extends IPCAudioPlayer {
	private static final Logger logger = LoggerFactory.getLogger(AudioPlayer.class);
	private static final int MEDIA_TYPE_AUDIO = 2;

	private final AudioManager audioManager;
	private final MediaPlayerPreparer preparer = new MediaPlayerPreparer();
	private MediaPlayer mediaPlayer;
	/**
	 * Content from the last init, used for the remote check, for logging and as the duration
	 * fallback; close clears it.
	 */
	private Content heldContent;
	private boolean advanceOnError = true;

	public AudioPlayer(Context context) {
		super(context);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected int getInterestedMediaType() {
		return MEDIA_TYPE_AUDIO;
	}

	@Override
	public void registerMediaButtonReceiver() {
		audioManager.registerMediaButtonEventReceiver(new ComponentName(mContext, MediaButtonReceiver.class));
	}

	public void unregisterMediaButtonReceiver() {
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(mContext, MediaButtonReceiver.class));
	}

	/**
	 * True while the held track comes from another device, so the connection to it must be kept.
	 */
	public synchronized boolean shouldKeepAliveRemotes() {
		// With no held track, or with a stopped or failed player, no remote connection is needed.
		if (heldContent == null || isStopped() || isFailed()) {
			return false;
		}
		final IDevice local = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice();
		// If the local device is unknown, any held track counts as remote.
		return local == null || heldContent.deviceId != local.getId();
	}

	private synchronized void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			// Clearing the field makes any late callback from the old player fail the mp ==
			// mediaPlayer checks below.
			mediaPlayer = null;
		}
	}

	@Override
	protected synchronized void init(final Content content, final boolean advancePlaylistOnError, final OnInitCompleteListener listener) {
		releasePlayer();
		heldContent = content;
		advanceOnError = advancePlaylistOnError;
		setState(AudioPlayerState.PREPARING);

		final MediaPlayerPreparer.PreparedPlayer prepared = preparer.takePlayerForContent(content);
		// A failed preparer entry is skipped in favour of a fresh MediaPlayer; an entry that is
		// prepared or still preparing is reused.
		final MediaPlayer player = prepared != null && prepared.state != MediaPlayerPreparer.PreparationState.FAILED ? prepared.player : new MediaPlayer();
		mediaPlayer = player;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Callbacks from a player that has since been replaced are ignored by this
				// identity check.
				if (mp == mediaPlayer) {
					setState(AudioPlayerState.END);
					playNext(false);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp != mediaPlayer) {
					return false;
				}
				logger.warn("::onError: {} {} for {}", what, extra, heldContent);
				// The state is read before it becomes FAILED, so the init listener hears of the
				// failure only when the error happened during preparation.
				final boolean preparing = isPreparing();
				setState(AudioPlayerState.FAILED);
				if (preparing) {
					listener.onInitComplete(AudioPlayer.this, false);
				}
				if (advanceOnError) {
					playNext(false);
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		final MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp == mediaPlayer) {
					setState(AudioPlayerState.PREPARED);
					listener.onInitComplete(AudioPlayer.this, true);
				}
			}
		};
		player.setOnPreparedListener(onPrepared);

		// A player that is already prepared will not call onPrepared again, so readiness is
		// reported directly.
		if (prepared != null && prepared.state == MediaPlayerPreparer.PreparationState.PREPARED) {
			onPrepared.onPrepared(player);
		} else if (prepared == null || prepared.state == MediaPlayerPreparer.PreparationState.FAILED) {
			try {
				player.setDataSource(content.uri);
				player.prepareAsync();
			} catch (Exception e) {
				logger.warn("::init: cannot play {}", content, e);
				setState(AudioPlayerState.FAILED);
				listener.onInitComplete(this, false);
			}
		}
		// else: still preparing; onPrepared reports it
	}

	@Override
	public synchronized void start() {
		// END is accepted so that start can restart a finished track.
		if (mediaPlayer != null && (canResume() || getState() == AudioPlayerState.END)) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			// headset and media keys reach this player while it plays
			registerMediaButtonReceiver();
			mediaPlayer.start();
			setState(AudioPlayerState.STARTED);
			// Only the following song is prepared, so at most one song is prepared ahead.
			final Content next = getNextSong(false);
			if (next != null) {
				preparer.startPrepare(next);
			}
		}
	}

	@Override
	public synchronized void startAtOffset(int position) {
		// The seek happens before start, so playback begins at the offset.
		seekTo(position);
		start();
	}

	@Override
	public synchronized void seekTo(int position) {
		if (mediaPlayer != null && (isPlaying() || canResume())) {
			mediaPlayer.seekTo(position);
		}
	}

	@Override
	public synchronized void pause() {
		if (mediaPlayer != null && isPlaying()) {
			mediaPlayer.pause();
			setState(AudioPlayerState.PAUSED);
		}
	}

	@Override
	public synchronized void resume() {
		if (canResume()) {
			start();
		} else if (isStopped() || isFailed()) {
			// A stopped or failed track is loaded again through playCurrent instead of being
			// resumed on the old player.
			playCurrent();
		}
	}

	@Override
	public synchronized void stop() {
		if (mediaPlayer != null && (isPlaying() || canResume())) {
			mediaPlayer.stop();
			// Audio focus is given up only on stop; pause keeps it.
			audioManager.abandonAudioFocus(null);
			setState(AudioPlayerState.STOPPED);
		}
	}

	@Override
	public synchronized void close() {
		// stop runs first, so focus is abandoned before the player is released.
		stop();
		releasePlayer();
		heldContent = null;
	}

	@Override
	public synchronized void reset() {
		close();
		// The player is freed before the base class resets its own state.
		super.reset();
	}

	@Override
	public synchronized int getCurrentPosition() {
		return mediaPlayer != null && (isPlaying() || canResume()) ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public synchronized int getDuration() {
		if (mediaPlayer != null && (isPlaying() || canResume())) {
			return mediaPlayer.getDuration();
		}
		// When the player cannot report a duration, the held content's duration is returned, or 0
		// if nothing is held.
		return heldContent != null ? heldContent.duration : 0;
	}
}
