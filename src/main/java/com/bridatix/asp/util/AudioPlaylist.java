/*
 * Holds the process-wide list of media items that a player plays through, built from the rows of a
 * content adapter. The same Content objects live in two lists, one in adapter order and one
 * shuffled. getActiveList() picks between them using the player's shuffle flag, so every
 * index-based lookup depends on that flag at call time. makePlaylist must run before indexes mean
 * anything. One player owns the playlist at a time, and a previous owner is told when it loses
 * ownership.
 */
package com.bridatix.asp.util;

import android.database.Cursor;
import android.provider.MediaStore.Files.FileColumns;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.IDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioPlaylist {
	private final static Logger logger = LoggerFactory.getLogger(AudioPlaylist.class);
	/**
	 * Created eagerly, so every caller of getInstance() shares this one playlist.
	 */
	private final static AudioPlaylist instance = new AudioPlaylist();

	private final List<IAudioPlayer.Content> contentList = new ArrayList<IAudioPlayer.Content>();
	/**
	 * Holds the same objects as contentList in a different order, so a field change made through
	 * one list shows in the other.
	 */
	private final List<IAudioPlayer.Content> shuffledContentList = new ArrayList<IAudioPlayer.Content>();
	private boolean advanceTrackOnError = true;
	private boolean isMultiDevicePlaylist = false;
	private IAudioPlayer owningPlayer = null;

	private AudioPlaylist() {
	}

	public static AudioPlaylist getInstance() {
		return instance;
	}

	public boolean shouldAdvanceOnError() {
		return advanceTrackOnError;
	}

	/**
	 * Restores the flags to their defaults but keeps the owning player.
	 */
	private void clear() {
		contentList.clear();
		shuffledContentList.clear();
		advanceTrackOnError = true;
		isMultiDevicePlaylist = false;
	}

	public int size() {
		return contentList.size();
	}

	/**
	 * Returns the position in the active list, which is the shuffled order when shuffle is on.
	 * Returns the first match, or -1 if there is none.
	 */
	int getIndexForSong(int songId) {
		List<IAudioPlayer.Content> list = getActiveList();
		for (int i = 0; i < list.size(); i++) {
			IAudioPlayer.Content song = list.get(i);
			if (song.sourceId == songId) {
				return i;
			}
		}
		return -1;
	}

	public void takeOwnership(IAudioPlayer newOwner, IAudioPlayer dontNotifyPlayer) {
		// The old owner is notified only when it differs from both the new owner and the excluded
		// player. For example, if A owns and B takes ownership passing A as excluded, A is not
		// notified.
		if ((owningPlayer != null) && (owningPlayer != newOwner) && (owningPlayer != dontNotifyPlayer)) {
			owningPlayer.onLostPlaylistOwnership(this);
		}
		owningPlayer = newOwner;
	}

	public IAudioPlayer getOwningPlayer() {
		return owningPlayer;
	}

	IAudioPlayer.Content getSongByIndex(int index) {
		List<IAudioPlayer.Content> list = getActiveList();
		return ((index >= 0) && (index < list.size())) ? list.get(index) : null;
	}

	/**
	 * Searches the unshuffled list whatever the shuffle flag is, and returns null when no item has
	 * that id.
	 */
	IAudioPlayer.Content getSongById(final int sourceId) {
		return (IAudioPlayer.Content) CollectionUtils.find(contentList, new Predicate() {
			public boolean evaluate(Object object) {
				return ((IAudioPlayer.Content) object).sourceId == sourceId;
			}
		});
	}

	/**
	 * Used to update the sourceId, deviceId and uri of a song in the playlist.
	 */
	boolean setSongByIndex(int index, int sourceId, int deviceId, String uri) {

		// The index is resolved in the active list. The fields are changed on the shared object,
		// so both lists see the new values.
		List<IAudioPlayer.Content> list = getActiveList();

		IAudioPlayer.Content song = getSongByIndex(index);
		if (song != null) {
			song.sourceId = sourceId;
			song.deviceId = deviceId;
			song.uri = uri;
		}

		if ((index >= 0) && (index < list.size())) {
			list.set(index, song);
			logger.debug("setSongByIndex - successed.");
			return true;
		}

		logger.debug("setSongByIndex - failed.");
		return false;
	}

	void makePlaylist(ContentAdapter<?> aContentAdapter, final int interestedMediaType, boolean advanceOnError) {
		// Clearing first means a null adapter leaves an empty playlist rather than the previous
		// one.
		clear();

		if (aContentAdapter == null) {
			logger.error("contentAdapter is null");
			return;
		}

		advanceTrackOnError = advanceOnError;
		// The local device id decides whether an item plays from its file path or from its full
		// URI.
		final int localDeviceId = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice().getId();

		// -1 marks that no item has been read yet; the first item's device becomes the reference.
		int multDeviceCheck = -1;
		final int numItems = aContentAdapter.getCount();
		IAudioPlayer.Content selectedSong = null;
		// traverse all the items in the ContentAdapter and build the playlist from them.
		for (int i = 0; i < numItems; i++) {
			int cnt = i;
			boolean isOk = aContentAdapter.moveToPosition(cnt);
			// On failure the method returns with the items added so far, and the shuffle step is
			// skipped.
			if (!isOk) {
				logger.error("makePlaylist: unable to move to pos: " + cnt + ", i: " + i + ", display: " + numItems + ", size: " + aContentAdapter.getCount());
				return;
			}

			int mediaType = CursorUtils.getInt(aContentAdapter, "media_type");

			IAudioPlayer.Content aSong = new IAudioPlayer.Content();

			aSong.sourceId = CursorUtils.getInt(aContentAdapter, "_id");
			aSong.deviceId = CursorUtils.getInt(aContentAdapter, "device_id");
			aSong.dupId = CursorUtils.getInt(aContentAdapter, "dup_id");
			aSong.data = CursorUtils.getString(aContentAdapter, "_data");

			// If the item is local, then use _data
			if (aSong.deviceId == localDeviceId) {
				aSong.uri = CursorUtils.getString(aContentAdapter, "_data");
			} else {
				// else - use full_uri
				aSong.uri = CursorUtils.getString(aContentAdapter, "full_uri");
			}

			aSong.displayName = CursorUtils.getString(aContentAdapter, "_display_name");
			aSong.sourceMediaId = CursorUtils.getString(aContentAdapter, "source_media_id");
			aSong.mimeType = CursorUtils.getString(aContentAdapter, "mime_type");
			// When the adapter gives no MIME type, one is guessed from the display name. This can
			// still be null.
			if (StringUtils.isBlank(aSong.mimeType)) {
				aSong.mimeType = getMimeFromFilename(aSong.displayName);
				logger.trace("makePlaylist: mime type null, guessed: {} from: {}", aSong.mimeType, aSong.displayName);
			}

			// 3 = video, 2 = audio, 1 = image
			if (mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
				aSong.duration = CursorUtils.getInt(aContentAdapter, "duration");
				aSong.captionType = CursorUtils.getString(aContentAdapter, "caption_type");
				aSong.captionURI = CursorUtils.getString(aContentAdapter, "caption_uri");
				aSong.captionIndexURI = CursorUtils.getString(aContentAdapter, "caption_index_uri");
				aSong.title = CursorUtils.getString(aContentAdapter, "title");
				aSong.bookmark = CursorUtils.getInt(aContentAdapter, "bookmark");
				aSong.imageInfo = ImageInfo.fromCursor(aContentAdapter);
				aSong.mediaType = FileColumns.MEDIA_TYPE_VIDEO;
			} else if (mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
				aSong.duration = CursorUtils.getInt(aContentAdapter, "duration");
				aSong.title = CursorUtils.getString(aContentAdapter, "title");
				aSong.artist = CursorUtils.getString(aContentAdapter, "artist");
				aSong.artistId = CursorUtils.getInt(aContentAdapter, "artist_id");
				aSong.album = CursorUtils.getString(aContentAdapter, "album");
				aSong.albumId = CursorUtils.getInt(aContentAdapter, "album_id");
				aSong.thumbUri = CursorUtils.getString(aContentAdapter, "thumbnail_uri");
				aSong.sourceAlbumId = CursorUtils.getString(aContentAdapter, "source_album_id");
				aSong.size = CursorUtils.getLong(aContentAdapter, "_size");
				aSong.mediaType = FileColumns.MEDIA_TYPE_AUDIO;
			} else if (mediaType == FileColumns.MEDIA_TYPE_IMAGE) {
				aSong.title = CursorUtils.getString(aContentAdapter, "title");
				aSong.size = CursorUtils.getLong(aContentAdapter, "_size");
				aSong.mediaType = FileColumns.MEDIA_TYPE_IMAGE;
                aSong.imageInfo = ImageInfo.fromCursor(aContentAdapter);
			}

			// Any item on a device different from the first item's device marks the playlist as
			// multi-device.
			if (multDeviceCheck == -1) {
				multDeviceCheck = aSong.deviceId;
			} else if (multDeviceCheck != aSong.deviceId) {
				isMultiDevicePlaylist = true;
			}

			contentList.add(aSong);
			shuffledContentList.add(aSong);

            logger.trace("makePlaylist: {}, {}", i, aSong);

            // The selected row is remembered so that shuffling can put its item first.
            if (aContentAdapter.getSingleSelectedRow() == cnt) {
                selectedSong = aSong;
            }

            aContentAdapter.moveToNext();
        }
        logger.debug("makePlaylist: {} songs added. cursor size={}", contentList.size(), aContentAdapter.getCount());

		// Shuffling at build time happens only when shuffle is on and the selected item is audio.
		if (IAudioPlayer.isShuffleOn() && selectedSong != null && selectedSong.mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
			shuffle(selectedSong, IAudioPlayer.getShuffleSeed());
		}
	}

	public static String getMimeFromFilename(String fileName) {
		// File names containing ".rm", which includes ".rmvb", get no MIME type.
		if (fileName != null && !fileName.contains(".rmvb") && !fileName.contains(".rm")) {
			return FileTypeHelper.getMimeTypeForFile(fileName, null);
		}

		return null;
	}

	public Cursor makeCursor(List<Long> deletedIds, boolean inner) {
		List<IAudioPlayer.Content> list = getActiveList();
		if (deletedIds != null) {
			List<IAudioPlayer.Content> objList = new ArrayList<IAudioPlayer.Content>(list.size());
			for (IAudioPlayer.Content obj : list) {
				// XOR with inner picks the side. With ids 1, 2 and 3 and deletedIds [2],
				// inner=false keeps 1 and 3, and inner=true keeps only 2. A null deletedIds keeps
				// the whole active list.
				if ((!deletedIds.contains((long) obj.sourceId)) ^ inner) {
					objList.add(obj);
				}
			}
			list = objList;
		}

		return new IAudioPlayer.PlayListCursor(list);
	}

	private List<IAudioPlayer.Content> getActiveList() {
		List<IAudioPlayer.Content> theList;
		if (IAudioPlayer.isShuffleOn()) {
			theList = shuffledContentList;
		} else {
			theList = contentList;
		}
		return theList;
	}

	public boolean isMultDevicePlaylist() {
		return isMultiDevicePlaylist;
	}

	/**
	 * Ids arrive as strings, so each item's int sourceId is converted to a string before matching,
	 * for example 42 becomes "42".
	 */
	public void onSongsDeleted(List<String> sourceIds) {
		Iterator<IAudioPlayer.Content> iter = contentList.iterator();
		while (iter.hasNext()) {
			IAudioPlayer.Content content = iter.next();
			if (sourceIds.contains(String.valueOf(content.sourceId))) {
				iter.remove();
			}
		}

		iter = shuffledContentList.iterator();
		while (iter.hasNext()) {
			IAudioPlayer.Content content = iter.next();
			if (sourceIds.contains(String.valueOf(content.sourceId))) {
				iter.remove();
			}
		}
	}

    void shuffle(IAudioPlayer.Content selectedSong, long seed) {
        // The same seed always gives the same order, so a shuffle can be reproduced from the
        // stored seed.
        Collections.shuffle(shuffledContentList, new Random(seed));
        if (selectedSong != null) {
            int indexOfSelectedSong = shuffledContentList.indexOf(selectedSong);
            // The selected item swaps places with whatever landed first. If it is already first,
            // or not in the list (index -1), the order is left as shuffled.
            if (indexOfSelectedSong > 0) {
                shuffledContentList.set(indexOfSelectedSong, shuffledContentList.get(0));
                shuffledContentList.set(0, selectedSong);
            }
        }
    }
}
