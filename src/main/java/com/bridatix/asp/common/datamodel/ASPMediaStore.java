package com.bridatix.asp.common.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Contract of the ASP media content provider: paths, URIs, MIME types and column names
 * of its tables, built on top of {@link MediaStore}.
 */
public final class ASPMediaStore {

	/** The authority for the media store */
	public static final String AUTHORITY = "com.bridatix.asp.provider.ASPMedia";

	private static final String TAG = "mfl_" + ASPMediaStore.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIA_PROVIDER;
	/**
	 * The default thumbnail width
	 */
	public static final int DEFAULT_THUMBNAIL_WIDTH = 512;

	/**
	 * The default thumbnail height
	 */
	public static final int DEFAULT_THUMBNAIL_HEIGHT = 384;
	
    // Resolver call methods
    public static class CallMethods {
        public static final String KEY_RESULT = "method_result";

        public static final String KEY_RESULT_STR = "method_result_str";

        // call methods
        public static final String METHOD_READ_LOCK = "read_lock";
    	public static final String METHOD_READ_UNLOCK = "read_unlock";

    	// call results
        public static final int RESULT_OK = 0;
        public static final int RESULT_ERROR = -1;
    }
	
	/**
	 * Common base columns
	 */
	public interface BaseASPColumns extends BaseColumns {

		/**
		 * The device id for the media item
		 */
		public static final String DEVICE_ID = "device_id";

		/**
		 * The id of the media item on its source
		 */
		public static final String SOURCE_MEDIA_ID = "source_media_id";
	}


	/**
	 * Common columns and accessors for journal tables
	 */
	public interface JournalColumns {
		/**
		 * The _ID field
		 */
		public static final String _ID = "_id";

		/**
		 * The timestamp of the journal entry
		 */
		public static final String TIMESTAMP = "timestamp";

		/**
		 * The id of the media store item
		 */
		public static final String MEDIA_ID = "media_id";

		/**
		 * The original journal id
		 */
		public static final String ORIG_JOURNAL_ID = "orig_journal_id";

		/**
		 * 1 if the item was deleted, 0 otherwise
		 */
		public static final String IS_DELETE = "is_delete";
		
		public String getJournalDroppedKey();
		
		public String getJournalSyncedKey();

		public String getDeviceSyncedJournalColumn();
		
		public Uri getContentUri();
	}

	public interface GeolocationColumns {

		public static final String UNKNOWN_LOCATION = "\uff08<unknown>\uff09";
		/**
		 * The geo location - country name
		 */
		public static final String GEO_LOC_COUNTRY = "geo_loc_country";

		/**
		 * The geo location - province name 
		 */
		public static final String GEO_LOC_PROVINCE = "geo_loc_province";
		
		/**
		 * The geo location - sub-province name 
		 */
		public static final String GEO_LOC_SUB_PROVINCE = "geo_loc_sub_province";
		
		/**
		 * The geo location - locality name 
		 */
		public static final String GEO_LOC_LOCALITY = "geo_loc_locality";
		
		/**
		 * The geo location - sub-locality name 
		 */
		public static final String GEO_LOC_SUB_LOCALITY = "geo_loc_sub_locality";
		
		/**
		 * The geo location - feature name
		 */
		public static final String GEO_LOC_FEATURE = "geo_loc_feature";

		/**
		 * The geo location - thoroughfare name 
		 */
		public static final String GEO_LOC_THOROUGHFARE = "geo_loc_thoroughfare";

		/**
		 * The geo location - sub thoroughfare name 
		 */
		public static final String GEO_LOC_SUB_THOROUGHFARE = "geo_loc_sub_thoroughfare";

		/**
		 * The geo location - premises name
		*/
		public static final String GEO_LOC_PREMISES = "geo_loc_premises";

		/**
		 * The geo location - locale of the location names
		 */
		public static final String GEO_LOC_LOCALE = "geo_loc_locale";
		
		
		public static final String[] GEO_LOCATION_HEIRARCHY = new String[] {
			GEO_LOC_COUNTRY,
			GEO_LOC_PROVINCE,
			GEO_LOC_SUB_PROVINCE,
			GEO_LOC_LOCALITY,
			GEO_LOC_SUB_LOCALITY,
			GEO_LOC_FEATURE,
			GEO_LOC_THOROUGHFARE,
			GEO_LOC_SUB_THOROUGHFARE,
			GEO_LOC_PREMISES
		};
	}
	
	/**
	 * Common columns for {@link ASPMediaStore} tables
	 */
	public interface MediaColumns extends MediaStore.MediaColumns, BaseASPColumns {

		/**
		 * The file digest code
		 */
		public static final String FILE_DIGEST = "file_digest";

		/**
		 * The file digest size
		 */
		public static final String FILE_DIGEST_SIZE = "file_digest_size";
		
		/**
		 * The file digest time
		 */
		public static final String FILE_DIGEST_TIME = "file_digest_time";
		
		/**
		 * The unique key
		 */
		public static final String UNIQUE_KEY = "unique_key";
		
		/** The duplicate id */
		public static final String DUP_ID = "dup_id";

		/** 文件URI*/
		public static final String FULL_URI = "full_uri";

		/**
		 * The thumbnail uri
		 */
        public static final String THUMBNAIL_URI = "thumbnail_uri";
        
		/**
		 * The media type
		 */
        public static final String MEDIA_TYPE = "media_type";

    	/**
    	 * The index char
    	 */
    	public static final String INDEX_CHAR = "index_char";
    	
		/**
		 * The burst shot id
		 */
        public static final String BURST_ID = "burst_id";
        
		/**
		 * The burst shot duplicate id
		 */
        public static final String BURST_DUP_ID = "burst_dup_id";
	}

	public interface DateTakenGroupingColumns {
		public static final String DATE_CODE_FORMAT_DIMINISH_BEFORE_TIMESTAMP = 
			"CASE " +
			"WHEN datetaken IS NULL THEN '' " +
			"WHEN datetaken<=0 THEN '' " +
			"WHEN datetaken<%d THEN strftime('%%Y-%%m-00',datetaken/1000, 'unixepoch') " +
			"ELSE strftime('%%Y-%%m-%%d',datetaken/1000,'unixepoch') " +
			"END AS date_code";
		/**
		 * The date code used to group by time
		 */
		public static final String DATE_CODE = "date_code";  
    }
	
    public static final class Images {
    	
	    public interface ImageColumns extends MediaStore.Images.ImageColumns, GeolocationColumns, MediaColumns {
			/** The group id */
			public static final String GROUP_ID = "group_id";
	    }
	    
		public static final class Media implements DateTakenGroupingColumns, ImageColumns, UriProvider {

			public static final String PATH = "image";
			
			public static final String CROSS_DEVICE_PATH = "image_cross_device";
			public static final String BURST_SHOT_PATH = "image_burst_shot";

			/**	The MIME type of this directory.	 */
			public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

			/**	 The MIME type of the entry	 */
			public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

			/**	 The URI for this table.	 */
			public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
			
			public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}
			
			public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
			
			public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}

			public static Uri getGroupByDateTakenUri() {
				return ASPMediaStore.buildGroupByDateTakenUri(PATH);
			}

			public static Uri getGroupByLocationUri() {
				return ASPMediaStore.buildGroupByLocationUri(PATH);
			}

			public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}

			public static Uri getGeneralGroupingUriBestDevice(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUriBestDevice(PATH, groupingColumName);
			}

			public static Uri getCrossDeviceGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(CROSS_DEVICE_PATH, groupingColumName);
			}

			public static Uri getBurstShotGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(BURST_SHOT_PATH, groupingColumName);
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}

	    }
	    
		public static final class Journal implements JournalColumns {

			public static final String PATH = "image_journal";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			@Override
			public final String getJournalDroppedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_IMAGE_JOURNAL_DROPPED;
			}
			
			@Override
			public final String getJournalSyncedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_IMAGE_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				return Device.LAST_RECV_IMAGE_JOURNAL_ID;
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
		}
		
		public static final class Keywords implements ImageColumns, KeywordColumns, UriProvider {

			public static final String PATH = "image_keywords";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
			
			public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}

			public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
			
			public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}
			
			public static Uri getGroupByFileIdUri() {
				return ASPMediaStore.buildGroupByFileIdUri(PATH);
			}

			public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}
			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}
    }

    public static final class Video {

	    /**
	     * The interface common to all video columns
	     */
		public interface VideoColumns extends MediaStore.Video.VideoColumns, MediaColumns {

			/**
			 * The caption index uri
			 */
			public static final String CAPTION_INDEX_URI = "caption_index_uri";

			/**
			 * The caption type
			 */
			public static final String CAPTION_TYPE = "caption_type";

			/**
			 * The caption uri
			 */
			public static final String CAPTION_URI = "caption_uri";
		}

		public static final class Media implements DateTakenGroupingColumns, GeolocationColumns, UriProvider, VideoColumns {

			public static final String PATH = "video";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

		    public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
		    
		    public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}
		    
	    	public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
	    	
	    	public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}
	    	
	    	public static Uri getGroupByDateTakenUri() {
				return ASPMediaStore.buildGroupByDateTakenUri(PATH);
			}
	    	
	    	public static Uri getGroupByLocationUri() {
				return ASPMediaStore.buildGroupByLocationUri(PATH);
			}
	    	
	    	public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}

			public static Uri getGeneralGroupingUriBestDevice(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUriBestDevice(PATH, groupingColumName);
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}

		public static final class Journal implements JournalColumns {

			public static final String PATH = "video_journal";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			@Override
			public final String getJournalDroppedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_VIDEO_JOURNAL_DROPPED;
			}

			@Override
			public final String getJournalSyncedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_VIDEO_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				return Device.LAST_RECV_VIDEO_JOURNAL_ID;
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}

		}
		
		public static final class Keywords implements KeywordColumns, UriProvider, VideoColumns {

			public static final String PATH = "video_keywords";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
			
			public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}

			public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
			
			public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}
			
			public static Uri getGroupByFileIdUri() {
				return ASPMediaStore.buildGroupByFileIdUri(PATH);
			}

			public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}
			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}
    }

    public static final class DatabaseIntegrity implements DatabaseIntegrityColumns {
    	
		public static final String PATH = "db_integrity";
		
		public static final String VALUE_IMAGE_JOURNAL_SYNCED = "image_journal_synced";
		public static final String VALUE_DOCUMENT_JOURNAL_SYNCED = "document_journal_synced";
		public static final String VALUE_VIDEO_JOURNAL_SYNCED = "video_journal_synced";
		public static final String VALUE_AUDIO_JOURNAL_SYNCED = "audio_journal_synced";

		public static final String VALUE_IMAGE_JOURNAL_DROPPED = "image_journal_dropped";
		public static final String VALUE_DOCUMENT_JOURNAL_DROPPED = "document_journal_dropped";
		public static final String VALUE_VIDEO_JOURNAL_DROPPED = "video_journal_dropped";
		public static final String VALUE_AUDIO_JOURNAL_DROPPED = "audio_journal_dropped";

		public static final String VALUE_FILES_TABLE_VALIDITY = "files_table_validity";

		/**
		 * The URI for this table.
		 */
		public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

		/**
		 * The MIME type of the content URI for this meta data table
		 */
		public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		/**
		 * The MIME type for an entry in this meta data table.
		 */
		public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		/**
		 * Set the value of a name
		 */
		public static void setValue(ContentResolver cr, String name, String value) {
			ContentValues values = new ContentValues();
			values.put(VALUE, value);
			int numRows = cr.update(CONTENT_URI, values, NAME + "=?", new String[] {name});
			if (numRows == 0) {
				values.put(NAME, name);
				cr.insert(CONTENT_URI, values);
			}
		}

		/**
		 * Get the value of a name - null if does not exist
		 */
		public static String getValue(ContentResolver cr, String name) {
			Cursor c = cr.query(CONTENT_URI, new String[] {VALUE}, NAME + "=?", new String[] {name}, null);
			String result = null;
			try {
				if (c != null && c.moveToFirst()) {
					result = c.getString(0);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return result;
		}
	}

	public static final class Audio {

		public static final class Media implements AudioColumns, UriProvider {

			public static final String PATH = "audio";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

		    public static final String CROSS_DEVICE_PATH = "audio_cross_device";
		    
		    public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
		    
		    public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}
		    
	    	public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
	    	
	    	public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}
	    	
	    	public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}

			public static Uri getGeneralGroupingUriBestDevice(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUriBestDevice(PATH, groupingColumName);
			}

			public static Uri getCrossDeviceGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(CROSS_DEVICE_PATH, groupingColumName);
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}

		public static final class Journal implements JournalColumns {

			public static final String PATH = "audio_journal";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			@Override
			public final String getJournalDroppedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_AUDIO_JOURNAL_DROPPED;
			}

			@Override
			public final String getJournalSyncedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_AUDIO_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				return Device.LAST_RECV_MUSIC_JOURNAL_ID;
			}
			
			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
		}

		public static final class Keywords implements AudioColumns, KeywordColumns, UriProvider {

			public static final String PATH = "audio_keywords";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
			
			public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}
			
			public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
			
			public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}
			
			public static Uri getGroupByFileIdUri() {
				return ASPMediaStore.buildGroupByFileIdUri(PATH);
			}

			public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}
			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}
		
		public static final class Albums implements AlbumColumns, UriProvider {

			public static final String PATH = "album";

			/**
			 * The default album name. Not null and not an empty string
			 */
			public static final String DEFAULT_ALBUM_NAME = "<unknown>";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
		    
		    public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

	    	public static Uri getOrphanCleanUriForDevice(int deviceId) {
				return ASPMediaStore.buildOrphanCleanupUri(deviceId, PATH);
			}
	    	
	    	public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}

		/**
		 * Common columns for all album tables
		 */
		public interface AlbumColumns extends MediaStore.Audio.AlbumColumns {

			/**
			 * The Android internal "_ID" column name
			 */
			public static final String _ID = "_id";

			/**
			 * The album device id
			 */
			public static final String DEVICE_ID = "device_id";

			/**
			 * The album artist id
			 */
			public static final String ARTIST_ID = "artist_id";
			
			/**
	    	 * The album index char
	    	 */
			public static final String ALBUM_INDEX_CHAR = "album_index_char";

			/**
			 * Thumbnail uri
			 */
			public static final String THUMBNAIL_URI = "thumbnail_uri";

			/**
			 * The number of dup-reduced songs in this album
			 */
			public static final String NUMBER_OF_DUP_REDUCED_SONGS = "num_dup_reduced_songs";

			/**
			 * An audio id in the album
			 */
			public static final String AUDIO_ID = "audio_id";
			
			/**
			 * The album artist name
			 */
			public static final String ALBUM_ARTIST = "album_artist";
			
			/**
			 * The album artist key
			 */
			public static final String ALBUM_ARTIST_KEY = "album_artist_key";
		}

		public static final class Artists implements ArtistColumns, UriProvider {

			public static final String PATH = "artist";

			public static final String ALBUM_ID = "album_id";

			public static final String SOURCE_ALBUM_ID = "source_album_id";

			public static final String THUMBNAIL_URI = "thumbnail_uri";

			/**
			 * The default artist name. Not null and not an empty string
			 */
			public static final String DEFAULT_ARTIST_NAME = "<unknown>";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
		    
		    public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

	    	public static Uri getOrphanCleanUriForDevice(int deviceId) {
				return ASPMediaStore.buildOrphanCleanupUri(deviceId, PATH);
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}

		/**
		 * Common columns for all artist tables
		 */
		public interface ArtistColumns extends MediaStore.Audio.ArtistColumns {

			/**
			 * The Android internal "_ID" column name
			 */
			public static final String _ID = "_id";

			/**
			 * The artist device id
			 */
			public static final String DEVICE_ID = "device_id";

			/**
			 * The index char of the artist
			 */
			public static final String ARTIST_INDEX_CHAR = "artist_index_char";

			/**
			 * The number of dup-reduced tracks of this artist
			 */
			public static final String NUMBER_OF_DUP_REDUCED_TRACKS = "num_dup_reduced_tracks";
		}

		public static final class Genres implements GenresColumns, UriProvider {

			public static final String PATH = "genre";

			/**
			 * The default genre name
			 */
			public static final String DEFAULT_GENRE = "<unknown>";

			/**
			 * The MIME type of this directory.
			 */
			public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

			/**
			 * The MIME type of the entry
			 */
			public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

			/**
			 * The URI for this table.
			 */
			public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
			
			public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

	    	public static Uri getOrphanCleanUriForDevice(int deviceId) {
				return ASPMediaStore.buildOrphanCleanupUri(deviceId, PATH);
			}

			public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}

			public static String keyFor(String name) {
				if (name != null) {
					name = name.trim().toLowerCase(Locale.US);
				}
				return name;
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}

			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}

			public static final class Members implements AudioColumns, UriProvider {

				public static final String PATH = "genre_members";

		    	public static final String SYNC_PATH = "genre_members_sync";

				/**
			     * The MIME type of this directory.
			     */
			    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

			    /**
			     * The MIME type of the entry
			     */
			    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

			    /**
			     * The URI for this table.
			     */
			    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
			    
			    public static final String GENRE_KEY = "genre_key";
			    
			    public static final String GENRE_ID = "genre_id";
			    
			    public static final String AUDIO_ID = "audio_id";
			    
			    public static final String NAME = "name";
			    
			    public static final String GENRE_MAP_ID = "genre_map_id";
			    
			    public static Uri getContentUriForDevice(int deviceId) {
					return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
				}

			    public static Uri getSyncingUriForDevice(int deviceId) {
					return ASPMediaStore.buildDeviceContentUri(deviceId, SYNC_PATH);
				}
			    
		    	public static Uri getGroupByFileDigestUri() {
					return ASPMediaStore.buildGroupByFileDigestUri(PATH);
				}
		    	
				public static Uri getGroupByUniqueKeyDigestUri() {
					return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
				}
				
				/**
				 * Brings the stored genre names of a media item in line with the given names:
				 * both sorted lists are walked together, missing names are inserted and
				 * stale ones deleted.
				 */
				public static void setAudioGenresBySourceMediaId(
						ContentResolver cr,
						String[] genrenames,
						int deviceId,
						String sourceMediaId) {
					
					Arrays.sort(genrenames);

					int audioId = 0;
					int genrenameIndex = 0;
					
					// Sorted by name to be merged with the sorted genre names
					Cursor genrenameCursor = cr.query(CONTENT_URI, new String[] {
								Members.NAME,
								Members.GENRE_ID,
								Members.AUDIO_ID,
								Members._ID,
								Members.GENRE_MAP_ID
							},
							BaseASPColumns.SOURCE_MEDIA_ID + "=? AND " + 
								BaseASPColumns.DEVICE_ID + "=?",
							new String[] {
								sourceMediaId,
								Integer.toString(deviceId)
							},
							Audio.Genres.Members.NAME);
					
					boolean hasGenres = genrenameCursor.moveToFirst();
					while (genrenameIndex < genrenames.length || hasGenres) {
						int mark = 0;
	
						if (!hasGenres) {
							mark = -1;	// no databased genres left
						} else if (genrenameIndex >= genrenames.length) {
							mark = 1;	// no new genres left
						} else {
							if (audioId == 0) {
								audioId = genrenameCursor.getInt(genrenameCursor.getColumnIndex(Audio.Genres.Members.AUDIO_ID));
							}
							String genrename = genrenameCursor.getString(genrenameCursor.getColumnIndex(Audio.Genres.Members.NAME));
							mark = genrenames[genrenameIndex].compareTo(genrename);
						}
						if (mark < 0) {
							// This genre has been added to the list since our last update
							// Add it
				            ContentValues entry = new ContentValues();
				            entry.put(Audio.Genres.Members.NAME, genrenames[genrenameIndex]);
							entry.put(Audio.Genres.Members.DEVICE_ID, deviceId);
							if (audioId == 0) {
								// We don't know the audio id, so store the source media id
					            entry.put(Audio.Genres.Members.SOURCE_MEDIA_ID, sourceMediaId);
							} else {
								// We know the audio id so store it
					            entry.put(Audio.Genres.Members.AUDIO_ID, audioId);
							}
							
							cr.insert(CONTENT_URI, entry);
							++genrenameIndex;
						} else if (mark == 0) {
							// This genre is still in the list, new update
							++genrenameIndex;
							hasGenres = genrenameCursor.moveToNext();
						} else {
							// This genre has been deleted since our last update. Remove it
							int entryIdIndex = genrenameCursor.getColumnIndex(Audio.Genres.Members.GENRE_MAP_ID);
							long genreMapRowId = genrenameCursor.getLong(entryIdIndex);
							cr.delete(ASPMediaStore.buildEntryIdUri(genreMapRowId, PATH), null, null);
							hasGenres = genrenameCursor.moveToNext();
						}
					}
					genrenameCursor.close();
				}

				@Override
				public final Uri getContentUri() {
					return CONTENT_URI;
				}
				
				@Override
				public final Uri getContentUriForDevice(long deviceId) {
					return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
				}

		    	public static Uri getGeneralGroupingUri(String groupingColumName) {
					return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
				}

		    	public static Uri getGeneralGroupingUriBestDevice(String groupingColumName) {
					return ASPMediaStore.buildGeneralGroupingUriBestDevice(PATH, groupingColumName);
				}

				@Override
				public final Uri getEntryUri(long rowId) {
					return ASPMediaStore.buildEntryIdUri(rowId, PATH);
				}
			}
		}

		/**
		 * Common columns for all genre tables
		 */
		public interface GenresColumns extends MediaStore.Audio.GenresColumns {

			/**
			 * The Android internal "_ID" column name
			 */
			public static final String _ID = "_id";
			
			/**
			 * The number of dup-reduced tracks in this genre
			 */
			public static final String DUP_REDUCED_COUNT = "dup_reduced_count";
			
			/**
			 * The genre key, see {@link Genres#keyFor(String)}
			 */
			public static final String GENRE_KEY = "genre_key";
			
			public static final String _COUNT = "_count";
			
			/**
			 * The genre device id
			 */
			public static final String DEVICE_ID = "device_id";
			
			/**
			 * An artist id in the genre
			 */
			public static final String ARTIST_ID = "artist_id";
			
			/**
			 * An album id in the genre
			 */
			public static final String ALBUM_ID = "album_id";
			
			/**
			 * Thumbnail uri
			 */
			public static final String THUMBNAIL_URI = "thumbnail_uri";

			/**
			 * The source album id
			 */
			public static final String SOURCE_ALBUM_ID = "source_album_id";
			
			/**
			 * The source media id
			 */
			public static final String SOURCE_MEDIA_ID = "source_media_id";
		}

		/**
		 * The interface common to all audio columns
		 */
		public interface AudioColumns extends MediaStore.Audio.AudioColumns, MediaColumns {

	    	/**
	    	 * The index char for the album name
	    	 */
	    	public static final String ALBUM_INDEX_CHAR = "album_index_char";
	    	
	    	/**
	    	 * The index char for the artist name
	    	 */
	    	public static final String ARTIST_INDEX_CHAR = "artist_index_char";

	    	/**
	    	 * The bucket display name
	    	 */
	    	public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";

	    	/**
	    	 * The id of the source album
	    	 */
	    	public static final String SOURCE_ALBUM_ID = "source_album_id";
		}

    }
    
    public static final class Documents {
    	
		public static final class Media implements DocumentColumns, UriProvider {

			public static final String PATH = "document";

			public static final String CROSS_DEVICE_PATH = "document_cross_device";
			
			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
		    
		    public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
		    
		    public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}
		    
	    	public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
	    	
	    	public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}

	    	public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}

			public static Uri getGeneralGroupingUriBestDevice(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUriBestDevice(PATH, groupingColumName);
			}

			public static Uri getCrossDeviceGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(CROSS_DEVICE_PATH, groupingColumName);
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}

		}

		public static final class Journal implements JournalColumns {

			public static final String PATH = "document_journal";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			@Override
			public final String getJournalDroppedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_DOCUMENT_JOURNAL_DROPPED;
			}

			@Override
			public final String getJournalSyncedKey() {
				return ASPMediaStore.DatabaseIntegrity.VALUE_DOCUMENT_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				return Device.LAST_RECV_DOCUMENT_JOURNAL_ID;
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
		}
		
		public static final class Keywords implements DocumentColumns, KeywordColumns, UriProvider {

			public static final String PATH = "document_keywords";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
			
			public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}

			public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}
			
			public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}
			
			public static Uri getGroupByFileIdUri() {
				return ASPMediaStore.buildGroupByFileIdUri(PATH);
			}

			public static Uri getGeneralGroupingUri(String groupingColumName) {
				return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
			}

			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}

			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}
		
		/**
		 * Common columns for all document tables
		 */
		public interface DocumentColumns extends MediaStore.Files.FileColumns, MediaColumns {
			public static final String TITLE = "title";
			public static final String MIME_TYPE = "mime_type";
			public static final String IS_PERSONAL = "is_personal";
			public static final String MEDIA_TYPE = "media_type";
			public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
		}

    }
    
	public interface DatabaseIntegrityColumns {
		public static final String NAME = "name";
		public static final String VALUE = "value";
	}
	
	public interface KeywordColumns {
		public static final int KEYWORD_TYPE_GENERAL = 1;
		public static final int KEYWORD_TYPE_GEO_LOC = 2;
		public static final int KEYWORD_TYPE_BUCKET = 3;
		public static final int KEYWORD_TYPE_USER = 4;
		
		public static final String KEYWORD = "keyword";
		public static final String FILE_ID = "file_id";
		public static final String KEYWORD_TYPE = "keyword_type";
		public static final String KEYWORD_ID = "keyword_id";
		public static final String KEYWORD_MAP_ID = "keyword_map_id";
	}

    /**
     * The interface common to all device columns
     */
    public interface DeviceColumns extends BaseColumns {

    	/**
    	 * The unique id of the device
    	 */
    	public static final String DEVICE_UNIQUE_ID = "device_unique_id";

    	/**
    	 * The device model name
    	 */
    	public static final String DEVICE_MODEL_NAME = "model_name";

    	/**
    	 * A user-defined name of the device
    	 */
    	public static final String ALIAS_NAME = "alias_name";

    	/**
    	 * The IMEI of the phone
    	 * 
    	 * @deprecated see {@link #ENCRYPTED_IMEI}
    	 */
    	@Deprecated
    	public static final String IMEI = "imei";

    	/**
    	 * The encrypted IMEI of the phone
    	 */
    	public static final String ENCRYPTED_IMEI = "eimei";

    	/**
    	 * The device model id
    	 */
		public static final String DEVICE_MODEL_ID = "model_id";

		/**
		 * The radio id of the device in Wi-Fi Direct mode
		 */
		public static final String UDN_WIFI_DIRECT = "udn_wifi_direct";

		/**
		 * The radio id of the device in Wi-Fi mode
		 */
		public static final String UDN_WIFI = "udn_wifi";

		/**
		 * Whether this device is a sync server
		 */
		public static final String IS_SYNC_SERVER = "is_sync_server";

		/**
		 * Whether this device is an HLS server
		 */
		public static final String IS_HLS_SERVER = "is_hls_server";

		/**
		 * Whether this device is a TS server
		 */
		public static final String IS_TS_SERVER = "is_ts_server";

        /**
         * The media types supported by the sync server
         */
        public static final String SYNC_SERVER_SUPPORTED_MEDIA_TYPES = "sync_server_supported_media_types";

		/**
		 * The sync key for documents
		 */
		public static final String SYNC_KEY_DOCUMENTS = "sync_key_documents";

		/**
		 * The sync key for images
		 */
		public static final String SYNC_KEY_IMAGES = "sync_key_images";

		/**
		 * The sync key for videos
		 */
		public static final String SYNC_KEY_VIDEOS = "sync_key_videos";

		/**
		 * The sync key for audio
		 */
		public static final String SYNC_KEY_AUDIO = "sync_key_audio";

		/**
		 * The device physical type
		 */
		public static final String PHYSICAL_TYPE = "physical_type";
		
		/**
		 * The device transport type
		 */
		public static final String TRANSPORT_TYPE = "transport_type";
		
		/**
		 * The device priority
		 */
		public static final String DEVICE_PRIORITY = "device_priority";

		/**
		 * The sort order of the file tab
		 */
		public static final String FILE_SORT_ORDER = "file_tab_sort";

		/**
		 * The sort order of the photo tab
		 */
		public static final String PHOTO_SORT_ORDER = "photo_tab_sort";
			
		/**
		 * The sort order of the video tab
		 */
		public static final String VIDEO_SORT_ORDER = "video_tab_sort";
		
		/**
		 * The sort order of the music tab
		 */
		public static final String MUSIC_SORT_ORDER = "music_tab_sort";
		
		/**
		 * The sort order of the document tab
		 */
		public static final String DOCUMENT_SORT_ORDER = "document_tab_sort";

		/**
		 * The current folder of the file tab
		 */
		public static final String FILE_TAB_DIRECTORY = "file_tab_directory";
    	
		/**
		 * The server sort key
		 */
		public static final String SERVER_SORT_KEY = "server_sort_key";

		/**
		 * Identify the peer address in a p2p network
		 */
		public static final String PEER_ID = "peer_id";
		
		/**
		 * Identify whether this device supports push notifications
		 */
		public static final String SUPPORTS_PUSH = "supports_push_notification";

		/*
		 * Identify the last journal entry ID received for Image
		 */
		public static final String LAST_RECV_IMAGE_JOURNAL_ID = "last_recv_image_journal_id";
		
		/*
		 * Identify the last journal entry ID received for Document
		 */
		public static final String LAST_RECV_DOCUMENT_JOURNAL_ID = "last_recv_document_journal_id";
		
		/*
		 * Identify the last journal entry ID received for Video
		 */
		public static final String LAST_RECV_VIDEO_JOURNAL_ID = "last_recv_video_journal_id";

		/*
		 * Identify the last journal entry ID received for Music
		 */
		public static final String LAST_RECV_MUSIC_JOURNAL_ID = "last_recv_music_journal_id";
		
		/*
		 * Identify whether this is the auto upload device
		 */
		public static final String IS_AUTO_UPLOAD_DEVICE = "is_auto_upload_device_id";

		/*
		 * Identify whether to show the web storage notification
		*/
		public static final String DO_NOT_SHOW_WEB_STORAGE_NOTIFICATION = "do_not_show_web_notification";
		
		/*
		 * Identify whether the user has signed-in to a web storage
		 */
		public static final String WEB_STORAGE_IS_SIGNED_IN = "web_storage_is_signed_in_id";
		
		/*
		 * Identify the user's id from a web storage
		 */
		public static final String WEB_STORAGE_USER_ID = "web_storage_user_id";
		
		/*
		 * Identify the Web Storage type
		 */
		public static final String WEB_STORAGE_TYPE = "web_storage_type";
		
		/*
		 * Identify the user's web storage account id
		 */
		public static final String WEB_STORAGE_ACCOUNT_ID = "web_storage_account_id";
		
		/*
		 * Identify the user's web storage password
		 */
		public static final String WEB_STORAGE_PW = "web_storage_pw_id";
		
		/*
		 * Identify the user's web storage email id
		 */
		public static final String WEB_STORAGE_EMAIL = "web_storage_email_id";
			
		public static final String WEB_STORAGE_TOTAL_CAPACITY = "web_storage_total_capacity_id";
			
		public static final String WEB_STORAGE_USED_CAPACITY = "web_storage_used_capacity_id";

		/**
		 * Whether the degraded video remote play dialog is disabled
		 */
		public static final String VIDEO_REMOTE_PLAY_DEGRADED_DIALOG_DISABLED = "video_remote_play_degraded_dialog_disabled";

		public static final String IS_REMOTE_WAKEUP = "is_remote_wakeup";

		
    }
    
    public static class Files implements UriProvider {

		public static final String PATH = "files";

		/**
	     * The MIME type of this directory.
	     */
	    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

	    /**
	     * The MIME type of the entry
	     */
	    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

	    /**
	     * The URI for this table.
	     */
	    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
	    
	    public static Uri getContentUriForDevice(int deviceId) {
			return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
		}
	    
	    public static Uri getEntryUri(int id) {
			return ASPMediaStore.buildEntryIdUri(id, PATH);
		}

    	public static Uri getGroupByFileDigestUri() {
			return ASPMediaStore.buildGroupByFileDigestUri(PATH);
		}
    	
    	public static Uri getGroupByUniqueKeyDigestUri() {
			return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
		}
    	
		public static Uri getGroupByDeviceUri() {
			return ASPMediaStore.buildGeneralGroupingUri(PATH, MediaColumns.DEVICE_ID);
		}

    	@Override
		public Uri getContentUri() {
			return CONTENT_URI;
		}
		
		@Override
		public Uri getContentUriForDevice(long deviceId) {
			return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
		}

		@Override
		public Uri getEntryUri(long rowId) {
			return ASPMediaStore.buildEntryIdUri(rowId, PATH);
		}

	    /**
	     * The interface common to all file tables
	     */
	    public interface FileColumns extends MediaStore.Files.FileColumns, MediaColumns {
	    	
	    }
		
		public static final class Keywords implements FileColumns, KeywordColumns, UriProvider {

			public static final String PATH = "file_keywords";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

			public static Uri getContentUriForDevice(int deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
			
			public static Uri getEntryUri(int id) {
				return ASPMediaStore.buildEntryIdUri(id, PATH);
			}
			
			public static Uri getGroupByFileDigestUri() {
				return ASPMediaStore.buildGroupByFileDigestUri(PATH);
			}

			public static Uri getGroupByUniqueKeyDigestUri() {
				return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
			}
			
			public static Uri getGroupByFileIdUri() {
				return ASPMediaStore.buildGroupByFileIdUri(PATH);
			}
			
	    	public static Uri getOrphanCleanUriForDevice(int deviceId) {
				return ASPMediaStore.buildOrphanCleanupUri(deviceId, PATH);
			}
	    	
			@Override
			public final Uri getContentUri() {
				return CONTENT_URI;
			}
			
			@Override
			public final Uri getContentUriForDevice(long deviceId) {
				return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
			}
	
			@Override
			public final Uri getEntryUri(long rowId) {
				return ASPMediaStore.buildEntryIdUri(rowId, PATH);
			}
		}

	    /**
	     * Keywords, one keyword per row
	     */
	    public static final class KeywordList {
	    	
			public static final String PATH = "keywords";

			/**
		     * The MIME type of this directory.
		     */
		    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		    /**
		     * The MIME type of the entry
		     */
		    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		    /**
		     * The URI for this table.
		     */
		    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

		    public static final String _ID = BaseASPColumns._ID;
			public static final String KEYWORD = "keyword";
			public static final String DEVICE_ID = "device_id";
			public static final String KEYWORD_TYPE = "keyword_type";
	    }
    }
    
    public static class ThumbnailCache {

		public static final String PATH = "thumb_cache";

    	public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
    }

	public static class TemporaryFiles {
		/**
		 * Base64 encoding flags<br>
		 * <code>URL_SAFE | NO_WRAP</code>
		 */
		private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

		public static final String PATH = "tmpFiles";

		/**
		 * The MIME type of the entry
		 */
		public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		public static File getFileForUri(Uri uri) {
			String id = uri.getLastPathSegment();
			byte[] data = Base64.decode(id, BASE64_FLAGS);
			return new File(new String(data));
		}

		public static Uri getEntryUriForFile(File file) {
			byte[] data = file.getAbsolutePath().getBytes();
			String id = Base64.encodeToString(data, BASE64_FLAGS);
			return Uri.parse("content://" + AUTHORITY + "/" + PATH + "/entry/" + id);
		}
	}

	/**
	 * The devices table
	 */
	public static final class Device implements DeviceColumns, UriProvider {

		public static final String PATH = "device";

		/**
	     * The MIME type of this directory.
	     */
	    public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

	    /**
	     * The MIME type of the entry
	     */
	    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

	    /**
	     * The URI for this table.
	     */
	    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
	    
	    public static Uri getDeviceEntryUri(long id) {
			return ASPMediaStore.buildEntryIdUri(id, PATH);
		}

		@Override
		public final Uri getContentUri() {
			return CONTENT_URI;
		}
		
		@Override
		public final Uri getContentUriForDevice(long deviceId) {
			return ASPMediaStore.buildDeviceContentUri(deviceId, PATH);
		}

		@Override
		public final Uri getEntryUri(long rowId) {
			return ASPMediaStore.buildEntryIdUri(rowId, PATH);
		}
	}
	
	/**
	 * The uri provider interface
	 */
	public interface UriProvider {
		public abstract Uri getEntryUri(long rowId);
		public abstract Uri getContentUri();
		public abstract Uri getContentUriForDevice(long deviceId);
	}

	private static final String buildContentType(String path) {
		return "vnd.android.cursor.dir/vnd.bridatix.asp." + path;
	}

	private static final String buildEntryContentType(String path) {
		return "vnd.android.cursor.item/vnd.bridatix.asp." + path;
	}

	public static final Uri buildContentUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName);
	}

	private static final Uri buildEntryUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/entry");
	}

	private static final Uri buildEntryIdUri(long rowId, String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/entry/" + rowId);
	}

	private static final Uri buildDeviceContentUri(long deviceId, String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/device/" + deviceId);
	}
	
	private static final Uri buildGroupByFileDigestUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/digest_grouping");
	}
	
	private static final Uri buildGroupByUniqueKeyUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/unique_grouping");
	}
	
	private static final Uri buildGroupByDateTakenUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/datetaken_grouping");
	}
	
	private static final Uri buildGroupByFileIdUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/file_id_grouping");
	}
	
	private static final Uri buildGroupByLocationUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/location_grouping");
	}
	
	private static final Uri buildGeneralGroupingUri(String tableName, String groupingColumName) {
		if (StringUtils.isEmpty(groupingColumName)) {
			return buildContentUri(tableName);
		} else {
			return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/general_grouping/" + Uri.encode(groupingColumName));
		}
	}
	
	private static final Uri buildGeneralGroupingUriBestDevice(String tableName, String groupingColumName) {
		if (StringUtils.isEmpty(groupingColumName)) {
			return buildContentUri(tableName);
		} else {
			return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/general_grouping_best_device/" + Uri.encode(groupingColumName));
		}
	}
	private static final Uri buildOrphanCleanupUri(long sourceDeviceId, String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName + "/cleanup/" + sourceDeviceId);
	}
	
	public enum FileTransferState {
		PENDING,
		IN_PROGRESS,
		COMPLETE,
		ERROR,
		CANCELLED;
		
		public static FileTransferState fromCursor(Cursor cursor) {
			return FileTransferState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(FileTransferSessionColumns.STATE)));
		}
		
		public final void toContentValues(ContentValues values) {
			values.put(FileTransferSessionColumns.STATE, name());
		}
	}
	
	public interface FileTransferSessionColumns extends BaseColumns {
		public static final String UUID = "uuid";
		public static final String CREATED_TIME = "createdTime";
		public static final String SOURCE_DEVICE_ID = "sourceDeviceId";
		public static final String TARGET_DEVICE_ID = "targetDeviceId";
		public static final String FIRST_FILE_NAME = "firstFileName";
		public static final String NUM_FILES = "numFiles";
		public static final String STATE = "state";
		public static final String TRANSFER_SIZE = "transferSize";
		public static final String END_TIME = "endTime";
	}

	/**
	 * The table of file transfer sessions
	 */
	public static class FileTransferSessions {
		public static final String TABLE_NAME = "FILE_TRANSFER_SESSIONS";
		public static final String PATH = "fileTransferSessions";

		/**
		 * The URI for this table.
		 */
		public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);

		/**
		 * The MIME type of the entry
		 */
		public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);

		/**
		 * The MIME type of this directory.
		 */
		public static final String CONTENT_TYPE = ASPMediaStore.buildContentType(PATH);

		public static Uri getEntryUri(long rowId) {
			return ASPMediaStore.buildEntryIdUri(rowId, PATH);
		}
	}
	
	/**
	 * Place names already looked up for a latitude/longitude (GEO_LOCATION).
	 */
	public static final class GeoLocation implements GeolocationColumns {
		public static final String PATH = "geolocation";

		public static final String LATITUDE = "latitude";

		public static final String LONGITUDE = "longitude";

		public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
	}

	public static class AllMediaSearch {
		public static final String PATH = "all";
		
	    /**
	     * The MIME type of the entry
	     */
	    public static final String ENTRY_CONTENT_TYPE = ASPMediaStore.buildEntryContentType(PATH);
	    
	    /**
	     * The URI for this table.
	     */
	    public static final Uri CONTENT_URI = ASPMediaStore.buildContentUri(PATH);
	    
    	public static Uri getGroupByFileDigestUri() {
			return ASPMediaStore.buildGroupByFileDigestUri(PATH);
		}
    	
		public static Uri getGroupByUniqueKeyDigestUri() {
			return ASPMediaStore.buildGroupByUniqueKeyUri(PATH);
		}
		
		public static Uri getGroupByFileIdUri() {
			return ASPMediaStore.buildGroupByFileIdUri(PATH);
		}

		public static Uri getGeneralGroupingUri(String groupingColumName) {
			return ASPMediaStore.buildGeneralGroupingUri(PATH, groupingColumName);
		}
	}
    
}
