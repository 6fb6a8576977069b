/*
 * Collects MediaStore query pieces shared by the app: external content URIs, column projections,
 * selection clauses and ORDER BY strings built from integer sort codes. Callers pass a SORT_* code
 * to the sort*Clause method for the media kind being queried. Each method maps the codes it knows
 * to a clause, and for any other code it logs an error and falls back to a title-ascending order.
 * putMediaRevision queries the music, photo, video and document tables and writes one revision
 * string per table into a JSONObject the caller supplies. Loading the class also sets the staging
 * flag through getServerType, which can clear stored URLs.
 */
package com.bridatix.asp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SortHelper;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.io.File;

import org.json.JSONObject;

public class Common {

	/**
	 * All seven URIs point at the external-storage MediaStore tables and are assigned in the
	 * static initializer below rather than inline.
	 */
	public static final Uri ARTIST_URI;
	public static final Uri ALBUM_URI;
	public static final Uri MEDIA_URI;
	public static final Uri PLAYLIST_URI;
	public static final Uri GENRE_URI;

	public static final Uri PHOTO_URI;
	public static final Uri VIDEO_URI;

	public static final String[] PROJECT_ALBUM_ART = {MediaStore.Audio.Albums.ALBUM_ART};

	/**
	 * Selection clause that keeps only audio rows flagged as music; pass it as the selection
	 * argument of a query on MEDIA_URI.
	 */
	public static final String MUSIC_SELECTION = MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1";

	/**
	 * Sort codes shared by every sort*Clause method below, so one code means the same thing for
	 * songs, photos, videos and documents. No method handles all of them. For example,
	 * SORT_DURATION_ASCENDING is valid for songs and videos, but sortPhotoClause sends it to its
	 * default branch. New codes must be added to each method that should accept them.
	 */
	public static final int SORT_NATURAL = 0;
	public static final int SORT_SONG_TITLE_ASCENDING = 1;
	public static final int SORT_SONG_TITLE_DESCENDING = 2;
	public static final int SORT_ALBUM_RELEASE_ASCENDING = 3;
	public static final int SORT_ALBUM_RELEASE_DESCENDING = 4;
	public static final int SORT_ARTIST_NAME_ASCENDING = 5;
	public static final int SORT_ARTIST_NAME_DESCENDING = 6;
	public static final int SORT_GENRE_NAME_ASCENDING = 7;
	public static final int SORT_GENRE_NAME_DESCENDING = 8;

	public static final int SORT_ALBUM_TITLE_ASCENDING = 9;
	public static final int SORT_ALBUM_TITLE_DESCENDING = 10;
	public static final int SORT_SIZE_ASCENDING = 11;
	public static final int SORT_SIZE_DESCENDING = 12;
	public static final int SORT_FILENAME_ASCENDING = 13;
	public static final int SORT_FILENAME_DESCENDING = 14;
	public static final int SORT_TITLE_ASCENDING = 15;
	public static final int SORT_TITLE_DESCENDING = 16;
	public static final int SORT_DATETAKEN_ASCENDING = 17;
	public static final int SORT_DATETAKEN_DESCENDING = 18;
	public static final int SORT_DURATION_ASCENDING = 19;
	public static final int SORT_DURATION_DESCENDING = 20;

	public static final int SORT_DATEMODIFIED_ASCENDING = 21;
	public static final int SORT_DATEMODIFIED_DESCENDING = 22;
	public static final int SORT_DATEADDED_ASCENDING = 23;
	public static final int SORT_DATEADDED_DESCENDING = 24;
	public static final int SORT_TYPE_ASCENDING = 25;

	/**
	 * Column lists passed as the projection to ContentResolver.query for each table; a cursor only
	 * contains the columns named here, so code reading other columns must add them first.
	 */
	public static final String[] PROJECT_ALBUM = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.LAST_YEAR, MediaStore.Audio.Albums.ALBUM_ART};

	public static final String[] PROJECT_MEDIA = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
		MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.MIME_TYPE};

	public static final String[] PROJECT_ARTIST = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		MediaStore.Audio.Artists.NUMBER_OF_TRACKS};

	public static final String[] PROJECT_PLAYLIST = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};

	public static final String[] PROJECT_GENRE = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME,};

	public static final String[] PROJECT_PHOTO = {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.HEIGHT,
		MediaStore.Images.Media.WIDTH};

	/**
	 * A narrower photo projection with just the id, date taken and file path, enough to group rows
	 * by capture date without loading the full PROJECT_PHOTO column set.
	 */
	public static final String[] PROJECT_PHOTO_BY_DATE = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

	public static final String[] PROJECT_VIDEO = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME,
		MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};

	/**
	 * Selection clause that drops images whose display name ends in DCF in any letter case. UPPER
	 * normalises the name first, so "img.dcf" becomes "IMG.DCF" and matches LIKE '%DCF' and is
	 * excluded, while "photo.jpg" is kept.
	 */
	public static final String PHOTO_EXCEPTION = "UPPER(" + MediaStore.Images.Media.DISPLAY_NAME + ") NOT LIKE '%DCF'";

	/**
	 * CAPTION_EXTENSIONS, CAPTION_INDEX_EXTENSIONS and CAPTION_TYPES are parallel arrays indexed
	 * the same way. Index 2, for example, pairs type "SUB" with ".sub" and the index file ".idx".
	 * A new caption type must be added at the same position in all three, or lookups by index will
	 * return another type's values.
	 */
	public static final String[] CAPTION_EXTENSIONS = new String[]{".smi", ".srt", ".sub", ".txt", ".ttxt",};

	/**
	 * Only the SUB entry has a companion index-file extension; null marks types that have none.
	 */
	public static final String[] CAPTION_INDEX_EXTENSIONS = {null, null, ".idx", null, null,};

	public static final String[] CAPTION_TYPES = new String[]{"SMI", "SRT", "SUB", "TXT", "TTXT",};

	public static final String[] PROJECT_VIDEO_BY_DATE = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA};
	public static final String FILTER_PICTURE = "picture";
	public static final String FILTER_VIDEO = "video";
	public static final String FILTER_ANY = "any";

	public static final int GROUPBY_DATE_TAKEN = 0;

	public static final int TYPE_AUDIO = 0;

	public static final int TYPE_VIDEO = 2;

	public static final int TYPE_NOT_MEDIA = 3;

	/**
	 * Threshold checked before putMediaRevision logs its failure; the log call runs only when this
	 * level's value is at or below Log.ERROR.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	private static final String TAG = "mfl_" + Common.class.getSimpleName();

	/**
	 * 24 * 60 * 60 = 86400 seconds.
	 */
	public static final long ONE_DAY_SECS = 24 * 60 * 60;

	/**
	 * The existence of a file or directory at this path is the only thing getServerType checks to
	 * choose staging.
	 */
	public static final String SL_STAGING_PATH = "/mnt/sdcard/SL_STAGING";
	/**
	 * Set once by the static initializer from getServerType; it stays false when the path is
	 * absent or the check throws.
	 */
	public static boolean IS_STAGING = false;

	public enum ServerType {Production, Staging}

	static {
		// Runs on first use of Common, before any caller can read the URIs or IS_STAGING.
		ARTIST_URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		ALBUM_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		MEDIA_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		PLAYLIST_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		GENRE_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		PHOTO_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// getServerType is called during class initialization, so merely touching Common checks
		// the file system and, in staging, deletes two stored preferences. It also needs
		// ServiceLocator to supply the application at that moment; if anything throws,
		// getServerType returns Production, and IS_STAGING stays false.
		if (ServerType.Staging.equals(getServerType())) {
			IS_STAGING = true;
		}
		Log.i("SL_STAGING", "IS_STAGING : " + IS_STAGING);
	}

	/**
	 * Maps a caption type name to its file extension by scanning CAPTION_TYPES case-insensitively
	 * and returning the extension at the same index. For example, "srt" matches "SRT" at index 1
	 * and returns ".srt". An unknown type, or null (equalsIgnoreCase(null) is false), returns
	 * null.
	 */
	public static String convertCaptionTypeToExention(String type) {
		String ext = null;
		for (int i = 0; i < CAPTION_TYPES.length; i++) {
			if (CAPTION_TYPES[i].equalsIgnoreCase(type)) {
				ext = CAPTION_EXTENSIONS[i];
				break;
			}
		}
		return ext;
	}

	/**
	 * Builds the ORDER BY clause for the audio media table. Every branch ends with _ID as a final
	 * key, so rows that tie on title, year, artist, album, duration or date added still come back
	 * in a fixed order between queries. The natural order and both title-ascending codes share one
	 * clause.
	 */
	public static String sortSongClause(int nType) {
		switch (nType) {
		case SORT_NATURAL:
		case SORT_SONG_TITLE_ASCENDING:
		case SORT_TITLE_ASCENDING:
			return MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " ASC";

		case SORT_SONG_TITLE_DESCENDING:
		case SORT_TITLE_DESCENDING:
			return MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED DESC, " + MediaStore.Audio.Media._ID + " DESC";

		case SORT_ALBUM_RELEASE_ASCENDING:
			return MediaStore.Audio.Media.YEAR + " ASC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " ASC";

		case SORT_ALBUM_RELEASE_DESCENDING:
			// In the descending date, artist, album and duration orders, only the main key and _ID
			// are reversed. Songs tied on the main key stay sorted by title ascending, so 2010
			// songs B and A come out as A, B after the 2011 songs.
			return MediaStore.Audio.Media.YEAR + " DESC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " DESC";

		case SORT_ARTIST_NAME_ASCENDING:
			return MediaStore.Audio.Media.ARTIST + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, "
				+ MediaStore.Audio.Media._ID + " ASC";

		case SORT_ARTIST_NAME_DESCENDING:
			return MediaStore.Audio.Media.ARTIST + " COLLATE LOCALIZED DESC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, "
				+ MediaStore.Audio.Media._ID + " DESC";

		// Genre codes give the same clauses as the title codes, ordering songs by title rather
		// than by any genre column.
		case SORT_GENRE_NAME_ASCENDING:
			return MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " ASC";

		case SORT_GENRE_NAME_DESCENDING:
			return MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED DESC, " + MediaStore.Audio.Media._ID + " DESC";

		case SORT_ALBUM_TITLE_ASCENDING:
			return MediaStore.Audio.Media.ALBUM + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID
				+ " ASC";

		case SORT_ALBUM_TITLE_DESCENDING:
			return MediaStore.Audio.Media.ALBUM + " COLLATE LOCALIZED DESC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID
				+ " DESC";

		case SORT_DURATION_ASCENDING:
			return MediaStore.Audio.Media.DURATION + " ASC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " ASC";

		case SORT_DURATION_DESCENDING:
			return MediaStore.Audio.Media.DURATION + " DESC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " DESC";

		case SORT_DATEADDED_ASCENDING:
			return MediaStore.Audio.Media.DATE_ADDED + " ASC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " ASC";

		case SORT_DATEADDED_DESCENDING:
			return MediaStore.Audio.Media.DATE_ADDED + " DESC, " + MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " DESC";

		// Unsupported codes, such as the size or filename codes, are logged and get the natural
		// title-ascending order instead of failing.
		default:
			Log.e("Sorting Error", "Not Define Sorting Index");
			return MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Audio.Media._ID + " ASC";
		}
	}

	/**
	 * Album orders have no _ID tie-breaker, so albums sharing a LAST_YEAR or a name may come back
	 * in any order between queries.
	 */
	public static String sortAlbumClause(int nType) {
		// The natural order, the generic title code and the album-title code all sort by album
		// name, and the descending title codes mirror them. There is no branch for artist,
		// duration or size codes.
		switch (nType) {
		case SORT_NATURAL:
		case SORT_TITLE_ASCENDING:
		case SORT_ALBUM_TITLE_ASCENDING:
			return MediaStore.Audio.AlbumColumns.ALBUM + " COLLATE LOCALIZED ASC";

		case SORT_ALBUM_RELEASE_ASCENDING:
			return MediaStore.Audio.AlbumColumns.LAST_YEAR + " ASC";

		case SORT_ALBUM_RELEASE_DESCENDING:
			return MediaStore.Audio.AlbumColumns.LAST_YEAR + " DESC";

		case SORT_TITLE_DESCENDING:
		case SORT_ALBUM_TITLE_DESCENDING:
			return MediaStore.Audio.AlbumColumns.ALBUM + " COLLATE LOCALIZED DESC";

		default:
			Log.e("Sorting Error", "Not Define Sorting Index");
			return MediaStore.Audio.AlbumColumns.ALBUM + " COLLATE LOCALIZED ASC";
		}
	}

	/**
	 * Builds the ORDER BY clause for the images table, always with _ID as a tie-breaker in the
	 * same direction as the main key. Duration and release codes are not handled and fall to the
	 * default title order.
	 */
	public static String sortPhotoClause(int nType) {
		switch (nType) {
		case SORT_NATURAL:
		case SORT_TITLE_ASCENDING:
			return MediaStore.Images.ImageColumns.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Images.ImageColumns._ID + " ASC";

		case SORT_SIZE_ASCENDING:
			return MediaStore.Images.ImageColumns.SIZE + " ASC, " + MediaStore.Images.ImageColumns._ID + " ASC";

		case SORT_SIZE_DESCENDING:
			return MediaStore.Images.ImageColumns.SIZE + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC";

		// Filename sorting uses the DATA column, which holds the full path, so the folder decides
		// order first: "/a/z.jpg" sorts before "/b/a.jpg".
		case SORT_FILENAME_ASCENDING:
			return MediaStore.Images.ImageColumns.DATA + " COLLATE LOCALIZED ASC, " + MediaStore.Images.ImageColumns._ID + " ASC";

		case SORT_FILENAME_DESCENDING:
			return MediaStore.Images.ImageColumns.DATA + " COLLATE LOCALIZED DESC, " + MediaStore.Images.ImageColumns._ID + " DESC";

		case SORT_TITLE_DESCENDING:
			return MediaStore.Images.ImageColumns.TITLE + " COLLATE LOCALIZED DESC, " + MediaStore.Images.ImageColumns._ID + " DESC";

		case SORT_DATETAKEN_ASCENDING:
			return MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC, " + MediaStore.Images.ImageColumns._ID + " ASC";

		case SORT_DATETAKEN_DESCENDING:
			return MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC";

		case SORT_DATEMODIFIED_ASCENDING:
			return MediaStore.Images.ImageColumns.DATE_MODIFIED + " ASC, " + MediaStore.Images.ImageColumns._ID + " ASC";

		case SORT_DATEMODIFIED_DESCENDING:
			return MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC";

		case SORT_DATEADDED_ASCENDING:
			return MediaStore.Images.ImageColumns.DATE_ADDED + " ASC, " + MediaStore.Images.ImageColumns._ID + " ASC";

		case SORT_DATEADDED_DESCENDING:
			return MediaStore.Images.ImageColumns.DATE_ADDED + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC";

		default:
			Log.e("Sorting Error", "Not Define Sorting Index");
			return MediaStore.Images.ImageColumns.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Images.ImageColumns._ID + " ASC";
		}
	}

	/**
	 * Builds the ORDER BY clause for the video table. The natural order sorts by TITLE, but the
	 * explicit title codes sort by DISPLAY_NAME, so the two can give different orders for the same
	 * rows.
	 */
	public static String sortVideoClause(int nType) {
		switch (nType) {
		case SORT_NATURAL:
			return MediaStore.Video.VideoColumns.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";

		case SORT_TITLE_ASCENDING:
			return MediaStore.Video.VideoColumns.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";

		case SORT_SIZE_ASCENDING:
			return MediaStore.Video.VideoColumns.SIZE + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";

		case SORT_SIZE_DESCENDING:
			return MediaStore.Video.VideoColumns.SIZE + " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";

		case SORT_FILENAME_ASCENDING:
			return MediaStore.Video.VideoColumns.DATA + " COLLATE LOCALIZED ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";

		case SORT_FILENAME_DESCENDING:
			return MediaStore.Video.VideoColumns.DATA + " COLLATE LOCALIZED DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";

		case SORT_TITLE_DESCENDING:
			return MediaStore.Video.VideoColumns.DISPLAY_NAME + " COLLATE LOCALIZED DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";

		case SORT_DURATION_ASCENDING:
			return MediaStore.Video.VideoColumns.DURATION + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";

		case SORT_DURATION_DESCENDING:
			return MediaStore.Video.VideoColumns.DURATION + " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";

		case SORT_DATEMODIFIED_ASCENDING:
			return MediaStore.Video.VideoColumns.DATE_MODIFIED + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";

		case SORT_DATEMODIFIED_DESCENDING:
			return MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";

		case SORT_DATEADDED_ASCENDING:
			return MediaStore.Video.VideoColumns.DATE_ADDED + " ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";

		case SORT_DATEADDED_DESCENDING:
			return MediaStore.Video.VideoColumns.DATE_ADDED + " DESC, " + MediaStore.Video.VideoColumns._ID + " DESC";

		default:
			Log.e("Sorting Error", "Not Define Sorting Index");
			return MediaStore.Video.VideoColumns.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.Video.VideoColumns._ID + " ASC";
		}
	}

	/**
	 * Builds the ORDER BY clause from the generic MediaColumns names, so the text suits any table
	 * that has these columns. As with video, the natural order uses TITLE while the title codes
	 * use DISPLAY_NAME.
	 */
	public static String sortDocumentClause(int nType) {
		switch (nType) {
		case SORT_NATURAL:
			return MediaStore.MediaColumns.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.MediaColumns._ID + " ASC";

		case SORT_TITLE_ASCENDING:
			return MediaStore.MediaColumns.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + MediaStore.MediaColumns._ID + " ASC";

		case SORT_SIZE_ASCENDING:
			return MediaStore.MediaColumns.SIZE + " ASC, " + MediaStore.MediaColumns._ID + " ASC";

		case SORT_SIZE_DESCENDING:
			return MediaStore.MediaColumns.SIZE + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

		case SORT_FILENAME_ASCENDING:
			return MediaStore.MediaColumns.DATA + " COLLATE LOCALIZED ASC, " + MediaStore.MediaColumns._ID + " ASC";

		case SORT_FILENAME_DESCENDING:
			return MediaStore.MediaColumns.DATA + " COLLATE LOCALIZED DESC, " + MediaStore.MediaColumns._ID + " DESC";

		case SORT_TITLE_DESCENDING:
			return MediaStore.MediaColumns.DISPLAY_NAME + " COLLATE LOCALIZED DESC, " + MediaStore.MediaColumns._ID + " DESC";

		case SORT_DATEMODIFIED_ASCENDING:
			return MediaStore.MediaColumns.DATE_MODIFIED + " ASC, " + MediaStore.MediaColumns._ID + " ASC";

		case SORT_DATEMODIFIED_DESCENDING:
			return MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

		case SORT_DATEADDED_ASCENDING:
			return MediaStore.MediaColumns.DATE_ADDED + " ASC, " + MediaStore.MediaColumns._ID + " ASC";

		case SORT_DATEADDED_DESCENDING:
			return MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

		// The type order comes as a ready-made clause from SortHelper; no descending type code
		// exists, so only ascending is offered.
		case SORT_TYPE_ASCENDING:
			return SortHelper.fileTypeSortClause;

		default:
			Log.e("Sorting Error", "Not Define Sorting Index");
			return MediaStore.MediaColumns.TITLE + " COLLATE LOCALIZED ASC, " + MediaStore.MediaColumns._ID + " ASC";
		}
	}

	/**
	 * Artist ordering has a single key and no _ID tie-breaker, and the generic title codes are
	 * treated as artist-name codes.
	 */
	public static String sortArtistClause(int nType) {
		switch (nType) {
		case SORT_NATURAL:
		case SORT_ARTIST_NAME_ASCENDING:
		case SORT_TITLE_ASCENDING:
			return MediaStore.Audio.ArtistColumns.ARTIST + " COLLATE LOCALIZED ASC";

		case SORT_ARTIST_NAME_DESCENDING:
		case SORT_TITLE_DESCENDING:
			return MediaStore.Audio.ArtistColumns.ARTIST + " COLLATE LOCALIZED DESC";

		default:
			Log.e("Sorting Error", "Not Define Sorting Index");
			return MediaStore.Audio.ArtistColumns.ARTIST + " COLLATE LOCALIZED ASC";
		}
	}

	/**
	 * Genre ordering sorts by genre name only; the generic title codes map onto the genre-name
	 * codes.
	 */
	public static String sortGenrelistClause(int nType) {
		switch (nType) {
		case SORT_NATURAL:
		case SORT_GENRE_NAME_ASCENDING:
		case SORT_TITLE_ASCENDING:
			return MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED ASC";

		case SORT_GENRE_NAME_DESCENDING:
		case SORT_TITLE_DESCENDING:
			return MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED DESC";

		default:
			Log.e("Sorting Error", "Not Define Sorting Index");
			return MediaStore.Audio.Genres.NAME + " COLLATE LOCALIZED ASC";
		}
	}

	// revision of each media table: last row id followed by the row count
	public static void putMediaRevision (JSONObject revisions) {
		// Writes the revision values into the caller's JSONObject, which must not be null. The
		// four tables are queried one after another in one try block. A table whose cursor is null
		// or has no rows gets no key. For example, a last _id of "57" with 40 rows puts "5740"
		// under musicRevision, since the string id and the int count are joined by string
		// concatenation.
		IASPApplication service = ServiceLocator.getWithClassName(
				IASPApplication.class, "ASPApplication");
		ContentResolver cr = service.getContentResolver();
		Cursor musicRevisionCursor = null;
		Cursor photoRevisionCursor = null;
		Cursor videoRevisionCursor = null;
		Cursor docRevisionCursor = null;
		try {
			String[] PROJECT = { "_id" };
			// The query passes no sort order, so the row reached by moveToLast, and thus the id
			// used, follows the provider's default ordering.
			musicRevisionCursor = cr.query(MEDIA_URI, PROJECT, null, null, null);
			if (null != musicRevisionCursor 
					&& musicRevisionCursor.moveToLast()) {
				String id = musicRevisionCursor.getString(musicRevisionCursor.getColumnIndex("_id"));
				revisions.put("musicRevision", id + musicRevisionCursor.getCount());
			}
			photoRevisionCursor = cr.query(PHOTO_URI, PROJECT, null, null, null);
			if (null != photoRevisionCursor 
					&& photoRevisionCursor.moveToLast()) {
				String id = photoRevisionCursor.getString(photoRevisionCursor.getColumnIndex("_id"));
				revisions.put("photoRevision", id + photoRevisionCursor.getCount());
			}
			videoRevisionCursor = cr.query(VIDEO_URI, PROJECT, null, null, null);
			if (null != videoRevisionCursor 
					&& videoRevisionCursor.moveToLast()) {
				String id = videoRevisionCursor.getString(videoRevisionCursor.getColumnIndex("_id"));
				revisions.put("videoRevision", id + videoRevisionCursor.getCount());
			}
			// Documents come from the app's own ASPMediaStore URI rather than a platform
			// MediaStore table.
			docRevisionCursor = cr.query(ASPMediaStore.Documents.Media.CONTENT_URI, PROJECT, null, null, null);
			if (null != docRevisionCursor 
					&& docRevisionCursor.moveToLast()) {
				String id = docRevisionCursor.getString(docRevisionCursor.getColumnIndex("_id"));
				revisions.put("docRevision", id + docRevisionCursor.getCount());
			}
		} catch (Exception e) {
			// 6 is the error level
			if (LOG_LEVEL.value() <= Log.ERROR) {
				// Any failure skips the remaining queries; keys already put into revisions stay
				// there, so the object can be partly filled.
				Log.e(TAG, "::putMediaRevision:", e);
			}
		} finally {
			// Each cursor opened above is closed here whether the queries succeeded or threw.
			if (null != musicRevisionCursor) {
				musicRevisionCursor.close();
			}
			if (null != photoRevisionCursor) {
				photoRevisionCursor.close();
			}
			if (null != videoRevisionCursor) {
				videoRevisionCursor.close();
			}
			if (null != docRevisionCursor) {
				docRevisionCursor.close();
			}
		}
	}

	/**
	 * Returns Staging when the file at SL_STAGING_PATH exists, and Production otherwise. In the
	 * staging case it first deletes "baseUrl" and "fwkUrl" from the "asp_pref_15" preferences, and
	 * it does so on every such call. Any exception, including one from the file check or the
	 * preference edits, is logged and gives Production.
	 */
	public static ServerType getServerType() {
		try {
			File slFile = new File(Common.SL_STAGING_PATH);
			Log.i("SL_STAGING", "getServerType:: SL_STAGING_PATH = " + slFile.exists());
			if (slFile.exists()) {
				IASPApplication settings = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
				SharedPreferences prefs = settings.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
				// Each removal uses its own editor and commit, so the two keys are written one
				// after the other, synchronously.
				prefs.edit().remove("baseUrl").commit();
				prefs.edit().remove("fwkUrl").commit();
				return ServerType.Staging;
			}
		} catch (Exception e) {
			Log.w("SL_STAGING", "getServerType:: Exception occurred : " + e.getMessage());
		}
		return ServerType.Production;
	}
}
