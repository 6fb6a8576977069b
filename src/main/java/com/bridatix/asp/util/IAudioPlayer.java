package com.bridatix.asp.util;

import android.content.Context;
import android.content.Intent;
import android.database.AbstractCursor;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.lorsavel.asp.player.IPCRemoteAudioPlayer;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the app's players (the local AudioPlayer and the remote DLNA players): the shared play
 * queue (AudioPlaylist), the position in it, shuffle and repeat, the player state and the
 * broadcasts that tell the screens about state and track changes. Subclasses supply the engine:
 * init prepares one Content, start/pause/resume/stop drive it.
 */
public abstract class IAudioPlayer {
	private static final Logger logger = LoggerFactory.getLogger(IAudioPlayer.class);

	/** Below this playback position (ms) "previous" goes to the previous track instead of restarting. */
	public static final int REWIND_THRESHOLD = 3000;
	public static final int INVALID_PLAYLIST_INDEX = -1;

	public static final String BROADCAST_STATE_CHANGED = "com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED";
	public static final String BROADCAST_AUDIO_PLAYER_RESET = "com.bridatix.asp.IAudioPlayer.BROADCAST_AUDIO_PLAYER_RESET";
	public static final String remoteId = "com.bridatix.asp.util.IAudioPlayer.remoteId";
	public static final String playerStateKey = "com.bridatix.asp.util.IAudioPlayer.playerStateKey";
	public static final String playlistIndexKey = "com.bridatix.asp.util.IAudioPlayer.playlistIndexKey";
	public static final String CHANGED_REASON = "com.bridatix.asp.util.IAudioPlayer.CHANGED_REASON";
	/** The extra of BROADCAST_TRACK_CHANGED that carries the new playlist index. */
	public static final String TRACK_CHANGED_INDEX = "playlistIndex";
	/** The player id of the local player in BROADCAST_STATE_CHANGED. */
	public static final String LOCAL_PLAYER_ID = "LOCAL";

	public static enum AudioPlayerState implements Serializable {
		IDLE, PREPARING, PREPARED, STARTED, BUFFERING, PAUSED, STOPPED, SEEK_PENDING, END, FAILED
	}

	public static enum RepeatMode {
		REPEAT_NONE, REPEAT_SINGLE, REPEAT_ALL
	}

	/** One entry of the play queue, read from a content row by AudioPlaylist. */
	public static class Content {
		public int sourceId;
		public int deviceId;
		public int dupId;
		public int duration;
		public int bookmark;
		public int mediaType;
		public int artistId;
		public int albumId;
		public long size;
		public String data;
		public String uri;
		public String displayName;
		public String sourceMediaId;
		public String mimeType;
		public String captionType;
		public String captionURI;
		public String captionIndexURI;
		public String title;
		public String artist;
		public String album;
		public String thumbUri;
		public String sourceAlbumId;
		public ImageInfo imageInfo;

		@Override
		public String toString() {
			return "Content[" + sourceId + "@" + deviceId + " " + title + "]";
		}
	}

	/** What a screen needs to know about a queued item before asking to play it. */
	public static class ContentRequest {
		public int sourceId;
		public int deviceId;
		public int mediaType;
	}

	public interface OnInitCompleteListener {
		void onInitComplete(IAudioPlayer player, boolean success);
	}

	public interface OnPlaybackStartedListener {
		void onPlaybackStarted(IAudioPlayer player, boolean success);
	}

	public interface PlaybackStartListener {
		void onPlaybackStarted(boolean success);
	}

	/** The play queue as rows ("_id" is the item's source id). */
	public static class PlayListCursor extends AbstractCursor {
		private static final String[] COLUMNS = { "_id", "device_id", "dup_id", "media_type", "title", "artist", "album", "album_id",
				"artist_id", "duration", "_display_name", "mime_type", "_data", "full_uri", "_size", "thumbnail_uri", "source_media_id",
				"source_album_id" };
		private final List<Content> contents;

		public PlayListCursor(List<Content> contents) {
			this.contents = contents;
		}

		private Object value(int column) {
			final Content c = contents.get(getPosition());
			switch (column) {
			case 0: return c.sourceId;
			case 1: return c.deviceId;
			case 2: return c.dupId;
			case 3: return c.mediaType;
			case 4: return c.title;
			case 5: return c.artist;
			case 6: return c.album;
			case 7: return c.albumId;
			case 8: return c.artistId;
			case 9: return c.duration;
			case 10: return c.displayName;
			case 11: return c.mimeType;
			case 12: return c.data;
			case 13: return c.uri;
			case 14: return c.size;
			case 15: return c.thumbUri;
			case 16: return c.sourceMediaId;
			default: return c.sourceAlbumId;
			}
		}

		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public String[] getColumnNames() {
			return COLUMNS.clone();
		}

		@Override
		public String getString(int column) {
			final Object v = value(column);
			return v == null ? null : v.toString();
		}

		@Override
		public short getShort(int column) {
			return (short) getLong(column);
		}

		@Override
		public int getInt(int column) {
			return (int) getLong(column);
		}

		@Override
		public long getLong(int column) {
			final Object v = value(column);
			return v instanceof Number ? ((Number) v).longValue() : 0L;
		}

		@Override
		public float getFloat(int column) {
			return getLong(column);
		}

		@Override
		public double getDouble(int column) {
			return getLong(column);
		}

		@Override
		public boolean isNull(int column) {
			return value(column) == null;
		}
	}

	private static boolean shuffleOn = false;
	private static long shuffleSeed = 0;
	private static RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

	protected final Context mContext;
	protected final AudioPlaylist currentPlaylist = AudioPlaylist.getInstance();

	private AudioPlayerState state = AudioPlayerState.IDLE;
	private int playlistIndex = INVALID_PLAYLIST_INDEX;
	private int playingId = -1;
	private boolean playOnResume = false;
	private boolean notiPaused = false;

	public IAudioPlayer(Context context) {
		this.mContext = context;
	}

	// ---- shuffle and repeat (one setting for all players) ----

	public static synchronized boolean isShuffleOn() {
		return shuffleOn;
	}

	public static synchronized boolean isShuffled() {
		return shuffleOn;
	}

	public static synchronized long getShuffleSeed() {
		return shuffleSeed;
	}

	public static synchronized RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/** Cycles none, all, single. */
	public static synchronized RepeatMode toggleRepeat() {
		switch (repeatMode) {
		case REPEAT_NONE:
			repeatMode = RepeatMode.REPEAT_ALL;
			break;
		case REPEAT_ALL:
			repeatMode = RepeatMode.REPEAT_SINGLE;
			break;
		default:
			repeatMode = RepeatMode.REPEAT_NONE;
			break;
		}
		return repeatMode;
	}

	/**
	 * Turns shuffle on (a new order that starts with the current song) or off; the current song
	 * keeps playing and the index follows it into the other order.
	 */
	public void onShufflePressed() {
		final Content current = getSong();
		synchronized (IAudioPlayer.class) {
			shuffleOn = !shuffleOn;
			if (shuffleOn) {
				shuffleSeed = System.nanoTime();
			}
		}
		if (shuffleOn) {
			currentPlaylist.shuffle(current, shuffleSeed);
		}
		if (current != null) {
			playlistIndex = currentPlaylist.getIndexForSong(current.sourceId);
		}
	}

	public void onRepeatPressed() {
		toggleRepeat();
	}

	// ---- the queue ----

	/**
	 * Builds the queue from the adapter's rows and points at its selected row.
	 */
	public void makePlayList(ContentAdapter<?> adapter, boolean advanceOnError) {
		currentPlaylist.takeOwnership(this, null);
		currentPlaylist.makePlaylist(adapter, getInterestedMediaType(), advanceOnError);
		int index = INVALID_PLAYLIST_INDEX;
		final int selectedRow = adapter != null ? adapter.getSingleSelectedRow() : -1;
		if (selectedRow >= 0 && adapter.moveToPosition(selectedRow)) {
			index = currentPlaylist.getIndexForSong(adapter.getInt(adapter.getColumnIndex("_id")));
		}
		if (index < 0 && currentPlaylist.size() > 0) {
			index = 0;
		}
		playlistIndex = index;
	}

	/**
	 * Items were deleted: they leave the queue; when the playing one is among them, playback stops.
	 */
	public void onSongsDeleted(List<String> sourceIds) {
		final Content current = getSong();
		currentPlaylist.onSongsDeleted(sourceIds);
		if (current != null && sourceIds.contains(String.valueOf(current.sourceId))) {
			stop();
			playlistIndex = currentPlaylist.size() > 0 ? Math.min(playlistIndex, currentPlaylist.size() - 1) : INVALID_PLAYLIST_INDEX;
		} else if (current != null) {
			playlistIndex = currentPlaylist.getIndexForSong(current.sourceId);
		}
	}

	/** Called when another player made the shared queue its own. */
	public void onLostPlaylistOwnership(AudioPlaylist playlist) {
		stop();
	}

	public int getPlaylistIndex() {
		return playlistIndex;
	}

	public void setPlaylistIndex(int index) {
		playlistIndex = index;
	}

	/** Points the playlist at the item with this source id (unchanged when it is not queued). */
	public void setPlaylistIndexFromSourceId(int sourceId) {
		final int index = currentPlaylist.getIndexForSong(sourceId);
		if (index >= 0) {
			playlistIndex = index;
		}
	}

	public int getPlaylistSize() {
		return currentPlaylist.size();
	}

	/** The queued item at the current index. */
	public Content getSong() {
		return currentPlaylist.getSongByIndex(playlistIndex);
	}

	public int getNowPlayingId() {
		final Content song = getSong();
		return song != null ? song.sourceId : -1;
	}

	/** The id of the item the engine holds (set by play), -1 before any. */
	public int getPlayingId() {
		return playingId;
	}

	public ContentRequest getContentRequest(int sourceId) {
		final Content song = currentPlaylist.getSongById(sourceId);
		if (song == null) {
			return null;
		}
		final ContentRequest request = new ContentRequest();
		request.sourceId = song.sourceId;
		request.deviceId = song.deviceId;
		request.mediaType = song.mediaType;
		return request;
	}

	private int nextIndex(boolean userAction, int step) {
		final int size = currentPlaylist.size();
		if (size == 0 || playlistIndex == INVALID_PLAYLIST_INDEX) {
			return INVALID_PLAYLIST_INDEX;
		}
		final RepeatMode mode = getRepeatMode();
		if (!userAction && mode == RepeatMode.REPEAT_SINGLE) {
			return playlistIndex;
		}
		final int next = playlistIndex + step;
		if (next >= 0 && next < size) {
			return next;
		}
		// past either end: wrap when repeating all (or when the user asks), else stop
		return (mode == RepeatMode.REPEAT_ALL || userAction) ? (next + size) % size : INVALID_PLAYLIST_INDEX;
	}

	public Content getNextSong(boolean userAction) {
		return currentPlaylist.getSongByIndex(nextIndex(userAction, 1));
	}

	public Content getPreviousSong(boolean userAction) {
		return currentPlaylist.getSongByIndex(nextIndex(userAction, -1));
	}

	/** Moves to the next item and plays it; false at the end of the queue. */
	public boolean playNext(boolean userAction) {
		return playNext(userAction, true);
	}

	public boolean playNext(boolean userAction, boolean startPlaying) {
		final int next = nextIndex(userAction, 1);
		if (next == INVALID_PLAYLIST_INDEX) {
			return false;
		}
		playlistIndex = next;
		broadcastTrackChanged();
		if (startPlaying) {
			playCurrent();
		}
		return true;
	}

	/**
	 * Moves to the previous item and plays it. Before the first item, stopAtFirst restarts the
	 * current one instead of wrapping to the last.
	 */
	public boolean playPrevious(boolean userAction, boolean stopAtFirst) {
		final int size = currentPlaylist.size();
		if (size == 0 || playlistIndex == INVALID_PLAYLIST_INDEX) {
			return false;
		}
		if (playlistIndex == 0 && stopAtFirst) {
			seekTo(0);
			return false;
		}
		playlistIndex = playlistIndex == 0 ? size - 1 : playlistIndex - 1;
		broadcastTrackChanged();
		playCurrent();
		return true;
	}

	/**
	 * As playPrevious(userAction, stopAtFirst), except that with rewindFirst an item played past
	 * REWIND_THRESHOLD starts over instead.
	 */
	public boolean playPrevious(boolean userAction, boolean stopAtFirst, boolean rewindFirst) {
		if (rewindFirst && getPosition() >= REWIND_THRESHOLD) {
			seekTo(0);
			return true;
		}
		return playPrevious(userAction, stopAtFirst);
	}

	public boolean playPrevious() {
		return playPrevious(true, false, true);
	}

	// ---- playing ----

	/** Resumes a paused player, else plays the current item. */
	public void play() {
		if (canResume()) {
			resume();
		} else {
			playCurrent();
		}
	}

	/**
	 * Plays the queued item with this id from the given position (ms).
	 */
	public void play(int sourceId, final int position, final OnPlaybackStartedListener listener) {
		final int index = currentPlaylist.getIndexForSong(sourceId);
		if (index < 0) {
			logger.warn("play: {} is not in the playlist", sourceId);
			if (listener != null) {
				listener.onPlaybackStarted(this, false);
			}
			return;
		}
		if (index != playlistIndex) {
			playlistIndex = index;
			broadcastTrackChanged();
		}
		playContent(getSong(), position, listener);
	}

	public void startPlayback(int sourceId, int position, final PlaybackStartListener listener) {
		play(sourceId, position, listener == null ? null : new OnPlaybackStartedListener() {
			@Override
			public void onPlaybackStarted(IAudioPlayer player, boolean success) {
				listener.onPlaybackStarted(success);
			}
		});
	}

	public void playCurrent() {
		playContent(getSong(), 0, null);
	}

	private void playContent(final Content song, final int position, final OnPlaybackStartedListener listener) {
		if (song == null) {
			if (listener != null) {
				listener.onPlaybackStarted(this, false);
			}
			return;
		}
		currentPlaylist.takeOwnership(this, null);
		playingId = song.sourceId;
		init(song, currentPlaylist.shouldAdvanceOnError(), new OnInitCompleteListener() {
			@Override
			public void onInitComplete(IAudioPlayer player, boolean success) {
				if (success) {
					if (position > 0) {
						startAtOffset(position);
					} else {
						start();
					}
				}
				if (listener != null) {
					listener.onPlaybackStarted(IAudioPlayer.this, success);
				}
			}
		});
	}

	public void setPlayOnResume(boolean playOnResume) {
		this.playOnResume = playOnResume;
	}

	public boolean isPlayOnResume() {
		return playOnResume;
	}

	/** Marks a pause that came from the notification's controls. */
	public void setIsNotiPaused(boolean notiPaused) {
		this.notiPaused = notiPaused;
	}

	public boolean isNotiPaused() {
		return notiPaused;
	}

	/** Stops playback and forgets the queue position. */
	public void reset() {
		stop();
		playlistIndex = INVALID_PLAYLIST_INDEX;
		playingId = -1;
		setState(AudioPlayerState.IDLE);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAYER_RESET));
	}

	// ---- state ----

	public static String getStateName(AudioPlayerState state) {
		return state == null ? "null" : state.name();
	}

	public synchronized AudioPlayerState getState() {
		return state;
	}

	/** Screens and the notification hear of each change of state (not of a repeated one). */
	protected synchronized void setState(final AudioPlayerState newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(remoteId, getPlayerId());
		intent.putExtra(playerStateKey, newState);
		intent.putExtra(playlistIndexKey, playlistIndex);
		intent.putExtra(CHANGED_REASON, 0);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/** "LOCAL" for the local player, the renderer's id for a remote one. */
	private String getPlayerId() {
		return this instanceof IPCRemoteAudioPlayer ? ((IPCRemoteAudioPlayer) this).getRemoteDLNAId() : LOCAL_PLAYER_ID;
	}

	private void broadcastTrackChanged() {
		final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
		intent.putExtra(TRACK_CHANGED_INDEX, playlistIndex);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public boolean isPlaying() {
		return getState() == AudioPlayerState.STARTED;
	}

	public boolean isPaused() {
		return getState() == AudioPlayerState.PAUSED;
	}

	public boolean isPreparing() {
		return getState() == AudioPlayerState.PREPARING;
	}

	public boolean isLoading() {
		final AudioPlayerState s = getState();
		return s == AudioPlayerState.PREPARING || s == AudioPlayerState.BUFFERING || s == AudioPlayerState.SEEK_PENDING;
	}

	public boolean isStopped() {
		final AudioPlayerState s = getState();
		return s == AudioPlayerState.STOPPED || s == AudioPlayerState.IDLE || s == AudioPlayerState.END;
	}

	public boolean isFailed() {
		return getState() == AudioPlayerState.FAILED;
	}

	/** True when the held item can go on from where it stopped. */
	public boolean canResume() {
		final AudioPlayerState s = getState();
		return s == AudioPlayerState.PAUSED || s == AudioPlayerState.PREPARED;
	}

	/** Playback position in ms. */
	public int getPosition() {
		return getCurrentPosition();
	}

	// ---- the engine ----

	/** Prepares the item; the listener learns whether it can be started. */
	protected abstract void init(Content content, boolean advancePlaylistOnError, OnInitCompleteListener listener);

	/** The media type (1 image, 2 audio, 3 video) this player plays; a remote player takes each item's own. */
	protected abstract int getInterestedMediaType();

	public abstract void start();

	public abstract void startAtOffset(int position);

	public abstract void pause();

	public abstract void resume();

	public abstract void stop();

	public abstract void close();

	/** Moves to the position (ms) of the held item. */
	public void seekTo(int position) {
		startAtOffset(position);
	}

	public abstract int getCurrentPosition();

	public abstract int getDuration();
}
