/*
 * Gathers static helpers for the platform media store: content URIs and column projections for
 * audio, image and video tables, parallel tables of subtitle file types, and switches that turn
 * integer sort codes into SQL ORDER BY strings for seven kinds of list. Those switches never
 * return null; unknown codes log a warning and fall back to a title or name ascending order.
 * putRevisions queries four media tables and writes one revision string per table into a caller's
 * JSON object. Class loading runs getServerType, which checks a marker file, may delete two stored
 * URL preferences and sets isStaging, so first touching Common has these side effects.
 */
package com.sec.pcw.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AppContextProvider;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.MediaSortConstants;

import java.io.File;

import org.json.JSONObject;

public class Common {

    private static final String TAG = "mfl_" + Common.class.getSimpleName();

    /**
     * Log threshold read only by putRevisions, where it decides whether the error branch logs;
     * nothing in this class changes it.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Starts false and is set by the static block below from getServerType; it is public and
     * non-final, so writes from other code after class load would change it.
     */
    public static boolean isStaging = false;

    static {
    	// Runs once when the class initialises, after isStaging has been set to false, so the
    	// first use of any member here performs the marker-file check and the preference removal
    	// in getServerType.
    	if(ServerType.Staging.equals(getServerType())) {
    		isStaging = true;
        }

        String message = "IS_STAGING : " + isStaging;
        LogHelper.debug();
    }

	/**
	 * Result type of getServerType; Production is also what it returns when its check throws.
	 */
	public enum ServerType {
		Production, Staging
	}

    /**
     * External-storage URIs of the platform media tables; putRevisions queries the audio, image
     * and video ones.
     */
    public static final Uri audioArtistsUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    public static final Uri audioAlbumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    public static final Uri audioMediaUri = Media.EXTERNAL_CONTENT_URI;
    public static final Uri audioPlaylistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    public static final Uri audioGenresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    public static final Uri imageMediaUri = Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri videoMediaUri = Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Projection arrays for cursor queries; a cursor returns columns in the array's order, so code
     * that reads columns by position depends on these orders staying as they are.
     */
    public static final String[] ALBUM_ART_PROJECTION = {MediaStore.Audio.AlbumColumns.ALBUM_ART};
    public static final String[] ARTIST_ALBUM_PROJECTION = new String[]{BaseColumns._ID,
            AudioColumns.ALBUM, AudioColumns.ARTIST,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.LAST_YEAR,
            MediaStore.Audio.AlbumColumns.ALBUM_ART};
    public static final String[] AUDIO_PROJECTION = new String[]{AudioColumns.TITLE, AudioColumns.DURATION,
            AudioColumns.SIZE, AudioColumns.DATA, AudioColumns.DATE_ADDED, AudioColumns.DATE_MODIFIED,
            BaseColumns._ID, AudioColumns.TRACK, AudioColumns.ARTIST, AudioColumns.ARTIST_ID,
            AudioColumns.ALBUM, AudioColumns.ALBUM_ID, AudioColumns.DISPLAY_NAME,
            AudioColumns.IS_MUSIC, AudioColumns.MIME_TYPE};
    public static final String[] ARTIST_PROJECTION = new String[]{
            MediaStore.Audio.Artists._ID, MediaStore.Audio.ArtistColumns.ARTIST,
            MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS, MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS
    };
    public static final String[] PLAYLIST_PROJECTION = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
    public static final String[] GENRE_PROJECTION = new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
    public static final String[] IMAGE_PROJECTION = new String[]{Images.ImageColumns._ID,
            Images.ImageColumns.TITLE, Images.ImageColumns.DISPLAY_NAME,
            Images.ImageColumns.DATE_ADDED, Images.ImageColumns.DATE_MODIFIED,
            Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.SIZE,
            Images.ImageColumns.ORIENTATION, Images.ImageColumns.MIME_TYPE,
            Images.ImageColumns.DATA, Images.ImageColumns.HEIGHT, Images.ImageColumns.WIDTH};
    public static final String[] IMAGE_THUMB_PROJECTION = new String[]{Images.Media._ID, Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.DATA};
    public static final String[] VIDEO_PROJECTION = new String[]{Video.Media._ID,
            Video.Media.TITLE, Video.Media.DISPLAY_NAME,
            Video.Media.DATE_ADDED, Video.Media.DATE_MODIFIED,
            Video.Media.DATE_TAKEN, Video.Media.SIZE,
            Video.Media.DATA, Video.Media.MIME_TYPE,
            Video.Media.DURATION, Video.Media.RESOLUTION};

    /**
     * Index-aligned with the two arrays below: entry i of each describes the same subtitle format,
     * so all three must keep five entries in the same order.
     */
    public static final String[] SUBTITLE_EXTENSIONS = {".smi", ".srt", ".sub", ".txt", ".ttxt"};
    /**
     * Only .sub, at index 2, has a companion index-file extension; null marks the formats that
     * have none.
     */
    public static final String[] SUBTITLE_INDEX_EXTENSIONS = {null, null, ".idx", null, null};
    public static final String[] SUBTITLE_TYPE_NAMES = {"SMI", "SRT", "SUB", "TXT", "TTXT"};

    public static final String[] DATED_IMAGE_PROJECTION = new String[]{Images.ImageColumns._ID, Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.DATA};


    /**
     * Maps a sort code to an ORDER BY clause for the audio table; every branch ends with _ID, so
     * rows with equal keys still come back in a fixed order.
     */
    public static String getSongSortOrder(int sortOption) {
        String sortOrder;
        // Codes come in pairs: the odd code sorts the main column ascending and the next even code
        // descending, with 0 as an extra alias for the plain title-ascending order.
        switch (sortOption) {
            case 1:
            case 0:
                sortOrder = AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 2:
                sortOrder = AudioColumns.TITLE + " COLLATE LOCALIZED DESC, " + AudioColumns._ID + " DESC";
                break;
            case 3:
                sortOrder = AudioColumns.YEAR + " ASC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 4:
                // In the descending cases only the main column and _ID flip while the title stays
                // ascending, so getSongSortOrder(4) gives year DESC, title COLLATE LOCALIZED ASC,
                // _id DESC.
                sortOrder = AudioColumns.YEAR + " DESC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " DESC";
                break;
            case 5:
                sortOrder = AudioColumns.ARTIST + " COLLATE LOCALIZED ASC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 6:
                sortOrder = AudioColumns.ARTIST + " COLLATE LOCALIZED DESC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " DESC";
                break;
            // Codes 7/8 and 15/16 produce exactly the same strings as 1 and 2.
            case 7:
                sortOrder = AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 8:
                sortOrder = AudioColumns.TITLE + " COLLATE LOCALIZED DESC, " + AudioColumns._ID + " DESC";
                break;
            case 9:
                sortOrder = MediaStore.Audio.Media.ALBUM + " COLLATE LOCALIZED ASC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 10:
                sortOrder = MediaStore.Audio.Media.ALBUM + " COLLATE LOCALIZED DESC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " DESC";
                break;
            case 19:
                // Duration and date-added keys are numeric, so they carry no collation, unlike the
                // text keys.
                sortOrder = Audio.Media.DURATION + " ASC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 20:
                sortOrder = Audio.Media.DURATION + " DESC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " DESC";
                break;
            case 23:
                sortOrder = AudioColumns.DATE_ADDED + " ASC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 24:
                sortOrder = AudioColumns.DATE_ADDED + " DESC, " + AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " DESC";
                break;
            case 15:
                sortOrder = AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
            case 16:
                sortOrder = AudioColumns.TITLE + " COLLATE LOCALIZED DESC, " + AudioColumns._ID + " DESC";
                break;
            default:
                // Unknown codes, including negatives and the numbers in the gaps between cases,
                // are logged and fall back to the code-0 order instead of throwing.
                LogHelper.warning();
                sortOrder = AudioColumns.TITLE + " COLLATE LOCALIZED ASC, " + AudioColumns._ID + " ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Album rows are ordered by one column only, with no _ID tie-break; codes 0, 9 and 15 all give
     * album name ascending, and 10 and 16 give descending.
     */
    public static String getAlbumSortOrder(int sortOption) {
        String sortOrder;
        switch (sortOption) {
            case 0:
            case 15:
            case 9:
                sortOrder = MediaStore.Audio.AlbumColumns.ALBUM + " COLLATE LOCALIZED ASC";
                break;
            case 16:
            case 10:
                sortOrder = MediaStore.Audio.AlbumColumns.ALBUM + " COLLATE LOCALIZED DESC";
                break;
            case 3:
                // Codes 3 and 4 order numerically by LAST_YEAR; with no second key, albums sharing
                // a year have no defined order among themselves.
                sortOrder = MediaStore.Audio.AlbumColumns.LAST_YEAR + " ASC";
                break;
            case 4:
                sortOrder = MediaStore.Audio.AlbumColumns.LAST_YEAR + " DESC";
                break;
            default:
                LogHelper.warning();
                sortOrder = MediaStore.Audio.AlbumColumns.ALBUM + " COLLATE LOCALIZED ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Each image order pairs its key with _ID in the same direction, so getImageSortOrder(18)
     * gives datetaken DESC, _id DESC, and equal dates come back with the higher _id first.
     */
    public static String getImageSortOrder(int sortOption) {
        String sortOrder;
        switch (sortOption) {
            // Codes 0 and 15 both sort by title ascending; 16 is the descending pair.
            case 15:
            case 0:
                sortOrder = Images.ImageColumns.TITLE + " COLLATE LOCALIZED ASC, " + Images.ImageColumns._ID + " ASC";
                break;
            case 16:
                sortOrder = Images.ImageColumns.TITLE + " COLLATE LOCALIZED DESC, " + Images.ImageColumns._ID + " DESC";
                break;
            case 17:
                sortOrder = Images.ImageColumns.DATE_TAKEN + " ASC, " + Images.ImageColumns._ID + " ASC";
                break;
            case 18:
                sortOrder = Images.ImageColumns.DATE_TAKEN + " DESC, " + Images.ImageColumns._ID + " DESC";
                break;
            case 21:
                sortOrder = Images.ImageColumns.DATE_MODIFIED + " ASC, " + Images.ImageColumns._ID + " ASC";
                break;
            case 22:
                sortOrder = Images.ImageColumns.DATE_MODIFIED + " DESC, " + Images.ImageColumns._ID + " DESC";
                break;
            case 23:
                sortOrder = Images.ImageColumns.DATE_ADDED + " ASC, " + Images.ImageColumns._ID + " ASC";
                break;
            case 24:
                sortOrder = Images.ImageColumns.DATE_ADDED + " DESC, " + Images.ImageColumns._ID + " DESC";
                break;
            // Codes 11 to 14 are the size and path pairs; DATA holds the file path, so 13 and 14
            // order by full path under localized collation.
            case 11:
                sortOrder = Images.ImageColumns.SIZE + " ASC, " + Images.ImageColumns._ID + " ASC";
                break;
            case 12:
                sortOrder = Images.ImageColumns.SIZE + " DESC, " + Images.ImageColumns._ID + " DESC";
                break;
            case 13:
                sortOrder = Images.ImageColumns.DATA + " COLLATE LOCALIZED ASC, " + Images.ImageColumns._ID + " ASC";
                break;
            case 14:
                sortOrder = Images.ImageColumns.DATA + " COLLATE LOCALIZED DESC, " + Images.ImageColumns._ID + " DESC";
                break;
            default:
                LogHelper.warning();
                sortOrder = Images.ImageColumns.TITLE + " COLLATE LOCALIZED ASC, " + Images.ImageColumns._ID + " ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Unlike the image mapping, 15 and 16 here sort by DISPLAY_NAME and only 0 sorts by title, so
     * there is no title-descending code for video.
     */
    public static String getVideoSortOrder(int sortOption) {
        String sortOrder;
        switch (sortOption) {
            case 0:
                sortOrder = Video.Media.TITLE + " COLLATE LOCALIZED ASC, " + Video.Media._ID + " ASC";
                break;
            case 21:
                sortOrder = Video.Media.DATE_MODIFIED + " ASC, " + Video.Media._ID + " ASC";
                break;
            case 22:
                sortOrder = Video.Media.DATE_MODIFIED + " DESC, " + Video.Media._ID + " DESC";
                break;
            case 23:
                sortOrder = Video.Media.DATE_ADDED + " ASC, " + Video.Media._ID + " ASC";
                break;
            case 24:
                sortOrder = Video.Media.DATE_ADDED + " DESC, " + Video.Media._ID + " DESC";
                break;
            case 11:
                sortOrder = Video.Media.SIZE + " ASC, " + Video.Media._ID + " ASC";
                break;
            case 12:
                sortOrder = Video.Media.SIZE + " DESC, " + Video.Media._ID + " DESC";
                break;
            case 13:
                sortOrder = Video.Media.DATA + " COLLATE LOCALIZED ASC, " + Video.Media._ID + " ASC";
                break;
            case 14:
                sortOrder = Video.Media.DATA + " COLLATE LOCALIZED DESC, " + Video.Media._ID + " DESC";
                break;
            case 15:
                sortOrder = Video.Media.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + Video.Media._ID + " ASC";
                break;
            case 16:
                sortOrder = Video.Media.DISPLAY_NAME + " COLLATE LOCALIZED DESC, " + Video.Media._ID + " DESC";
                break;
            case 19:
                sortOrder = Video.Media.DURATION + " ASC, " + Video.Media._ID + " ASC";
                break;
            case 20:
                sortOrder = Video.Media.DURATION + " DESC, " + Video.Media._ID + " DESC";
                break;
            default:
                // Falls back to the same clause as code 0 after logging a warning.
                LogHelper.warning();
                sortOrder = Video.Media.TITLE + " COLLATE LOCALIZED ASC, " + Video.Media._ID + " ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Uses the generic MediaColumns and BaseColumns names, so the clause fits any media table that
     * has those columns; the codes mirror getVideoSortOrder, except that 19 and 20 fall to the
     * default here and 25 is added.
     */
    public static String getDocumentSortOrder(int sortOption) {
        String sortOrder;
        switch (sortOption) {
            case 0:
                sortOrder = MediaColumns.TITLE + " COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
                break;
            case 21:
                sortOrder = MediaColumns.DATE_MODIFIED + " ASC, " + BaseColumns._ID + " ASC";
                break;
            case 22:
                sortOrder = MediaColumns.DATE_MODIFIED + " DESC, " + BaseColumns._ID + " DESC";
                break;
            case 23:
                sortOrder = MediaColumns.DATE_ADDED + " ASC, " + BaseColumns._ID + " ASC";
                break;
            case 24:
                sortOrder = MediaColumns.DATE_ADDED + " DESC, " + BaseColumns._ID + " DESC";
                break;
            case 11:
                sortOrder = MediaColumns.SIZE + " ASC, " + BaseColumns._ID + " ASC";
                break;
            case 12:
                sortOrder = MediaColumns.SIZE + " DESC, " + BaseColumns._ID + " DESC";
                break;
            case 13:
                sortOrder = MediaColumns.DATA + " COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
                break;
            case 14:
                sortOrder = MediaColumns.DATA + " COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
                break;
            case 15:
                sortOrder = MediaColumns.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
                break;
            case 16:
                sortOrder = MediaColumns.DISPLAY_NAME + " COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
                break;
            case 25:
                // Code 25 exists only in this method; its clause is taken unchanged from
                // MediaSortConstants.
                sortOrder = MediaSortConstants.SORT_ORDER_DEFAULT;
                break;
            default:
                LogHelper.warning();
                sortOrder = MediaColumns.TITLE + " COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Artist rows sort by artist name alone; codes 0, 5 and 15 are ascending, 6 and 16 are
     * descending, and any other code also yields ascending after a warning.
     */
    public static String getArtistSortOrder(int sortOption) {
        String sortOrder;
        switch (sortOption) {
            case 5:
            case 15:
            case 0:
                sortOrder = MediaStore.Audio.ArtistColumns.ARTIST + " COLLATE LOCALIZED ASC";
                break;
            case 6:
            case 16:
                sortOrder = MediaStore.Audio.ArtistColumns.ARTIST + " COLLATE LOCALIZED DESC";
                break;
            default:
                LogHelper.warning();
                sortOrder = MediaStore.Audio.ArtistColumns.ARTIST + " COLLATE LOCALIZED ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Same shape as the artist mapping, keyed on playlist NAME, with codes 0, 7 and 15 ascending
     * and 8 and 16 descending.
     */
    public static String getPlaylistSortOrder(int sortOption) {
        String sortOrder;
        switch (sortOption) {
            case 7:
            case 15:
            case 0:
                sortOrder = MediaStore.Audio.Playlists.NAME + " COLLATE LOCALIZED ASC";
                break;
            case 8:
            case 16:
                sortOrder = MediaStore.Audio.Playlists.NAME + " COLLATE LOCALIZED DESC";
                break;
            default:
                LogHelper.warning();
                sortOrder = MediaStore.Audio.Playlists.NAME + " COLLATE LOCALIZED ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Needs the application context from AppContextProvider; each of the four tables contributes
     * one key to jObject, built from its last row's _id and its row count.
     */
    public static void putRevisions(JSONObject jObject) {
        ContentResolver cr = AppContextProvider.get(ASPApplication.class).getContentResolver();
        // The same one-column _ID projection is used for all four queries.
        String[] projection = {MediaStore.Audio.Media._ID};
        Cursor audioCursor = null;
        Cursor imageCursor = null;
        Cursor videoCursor = null;
        Cursor docCursor = null;

        try {
            // No selection and no sort order are given, so moveToLast lands on whatever row the
            // provider returns last.
            audioCursor = cr.query(audioMediaUri, projection, null, null, null);
            // A null cursor or an empty table skips the put, leaving that key absent from jObject.
            if (audioCursor != null && audioCursor.moveToLast()) {
                // getString returns text, so + concatenates rather than adds: a last id of 57 with
                // 12 rows gives "5712".
                jObject.put("musicRevision", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID)) + audioCursor.getCount());
            }

            imageCursor = cr.query(imageMediaUri, projection, null, null, null);
            if (imageCursor != null && imageCursor.moveToLast()) {
                jObject.put("photoRevision", imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Video.Media._ID)) + imageCursor.getCount());
            }

            videoCursor = cr.query(videoMediaUri, projection, null, null, null);
            if (videoCursor != null && videoCursor.moveToLast()) {
                jObject.put("videoRevision", videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media._ID)) + videoCursor.getCount());
            }

            docCursor = cr.query(ASPMediaStore.Documents.Media.CONTENT_URI, projection, null, null, null);
            if (docCursor != null && docCursor.moveToLast()) {
                jObject.put("docRevision", docCursor.getString(docCursor.getColumnIndex(MediaStore.Audio.Media._ID)) + docCursor.getCount());
            }
        } catch (final Exception e) {
            if (logLevel.value() <= 6) {
                LogHelper.error();
            }
        } finally {
            // Every cursor opened before a failure is closed here; cursors whose query never ran
            // are still null and are skipped.
            if (audioCursor != null) {
                audioCursor.close();
            }
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (videoCursor != null) {
                videoCursor.close();
            }
            if (docCursor != null) {
                docCursor.close();
            }
        }
    }
	
	/**
	 * Returns Staging when a marker file exists at a fixed external-storage path and Production
	 * otherwise; the staging branch also deletes the baseUrl and fwkUrl entries from the
	 * asp_pref_15 preferences.
	 */
	public static ServerType getServerType() {
		File serverType_staging_file = null;
		try {
			serverType_staging_file = new File("/mnt/sdcard/SL_STAGING");
			if (serverType_staging_file.exists()) {
				// The context lookup is inside the try, so if it throws, the method still ends at
				// the Production return below.
				Context context = AppContextProvider.get(ASPApplication.class);
				SharedPreferences sp = context.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

				// Each key is removed through its own editor and committed at once; commit writes
				// synchronously, so both removals are stored before Staging is returned.
				Editor editor = sp.edit();

				editor.remove("baseUrl");
				editor.commit();

				editor = sp.edit();

				editor.remove("fwkUrl");
				editor.commit();

				// Every call that finds the file repeats the removal, including the call from the
				// static initializer.
				return ServerType.Staging;
			} else {
				return ServerType.Production;
			}
		} catch (Exception e) {
			// Any exception here is caught and the method falls through to Production, so no
			// exception escapes to the static initializer.
			String message = "getServerType:: Exception occurred : " + e.getMessage();
			LogHelper.debug();
		}
		return ServerType.Production;
	}

}
