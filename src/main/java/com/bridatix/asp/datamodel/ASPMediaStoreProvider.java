/*
 * Serves one SQLite media database through an Android content provider. The nested DatabaseHelper
 * builds and migrates the schema: devices, one shared FILES table sliced into per-kind views,
 * music lookup tables, keywords, journals and geo-location rows. Each request's URI is matched to
 * a code, and its first path segment selects a MediaTable from the static map. The URI can add id,
 * device, grouping or media-type filters, which are merged into the caller's selection before the
 * table runs the operation. Every database access is bracketed by tokens from one read/write lock
 * helper. Batched writes share one transaction whose listener applies queued per-table values and
 * sends notifications just before commit.
 */
package com.bridatix.asp.datamodel;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.MediaTable.TableContext;
import com.bridatix.asp.media.MediaCache;
import com.bridatix.asp.media.MediaRecord;
import com.bridatix.asp.sync.LocalMediaReverseGeolocationService;
import com.bridatix.asp.util.concurrent.lock.TokenReadWriteLock;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.LanguageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dbHelper, batchTransaction and readLockHelper are the only instance state; onCreate must have
 * run before any other entry point, because every method reads dbHelper.
 */
public class ASPMediaStoreProvider extends ContentProvider {
    private final static Logger LOG = LoggerFactory.getLogger(ASPMediaStoreProvider.class);

    // NOTE:  When bumping the version, you must think about how to handle upgrades but be sure
    //        to also handle downgrades gracefully.
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        // ASPMediaStoreProvider Database version
        public static final int VERSION = 92;

        // Context for DB Structure
        Context context = null;

        /**
         * Opening is lazy. On the first getReadableDatabase or getWritableDatabase call,
         * SQLiteOpenHelper compares the version stored in asp.db with VERSION and dispatches to
         * onCreate, onUpgrade or onDowngrade.
         */
        public DatabaseHelper(final Context context) {
            super(context, "asp.db", null, VERSION);
            this.context = context;
        }

        /**
         * Builds the complete current schema in one pass instead of replaying the upgrade steps.
         * Any change made in onUpgrade must also be made here, or fresh databases and upgraded
         * ones will differ. onDowngrade calls this method again after dropping everything.
         */
        @Override
        public final void onCreate(final SQLiteDatabase db) {

            if  (LOG.isTraceEnabled()) {
                LOG.trace("Enter ::onCreate()");
            }

            // device_priority defaults to Integer.MAX_VALUE (2147483647), so a device that never
            // gets a priority loses every MIN(device_priority) choice in the cross-device views to
            // any device that has one. transport_type and physical_type default to the names of
            // their UNKNOWN constants.
            db.execSQL("CREATE TABLE IF NOT EXISTS DEVICES (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "peer_id TEXT," + "eimei BLOB,"
                + "alias_name TEXT," + "transport_type TEXT DEFAULT '" + SlinkDeviceTransportType.UNKNOWN.name() + "',"
                + "device_priority INTEGER DEFAULT " + Integer.MAX_VALUE + "," + "physical_type TEXT DEFAULT '"
                + SlinkDevicePhysicalType.UNKNOWN.name() + "'," + "model_name TEXT," + "model_id TEXT," + "web_storage_type TEXT,"
                + "web_storage_account_id TEXT," + "web_storage_user_id TEXT," + "web_storage_pw_id TEXT,"
                + "web_storage_email_id TEXT," + "web_storage_is_signed_in_id INTEGER," + "web_storage_total_capacity_id INTEGER,"
                + "web_storage_used_capacity_id INTEGER," + "is_auto_upload_device_id INTEGER," + "sync_key_images TEXT,"
                + "sync_key_audio TEXT," + "sync_key_videos TEXT," + "sync_key_documents TEXT," + "is_sync_server INTEGER,"
                + "supports_push_notification INTEGER," + "do_not_show_web_notification INTEGER," + "is_hls_server INTEGER,"
                + "is_ts_server INTEGER," + "photo_tab_sort TEXT," + "music_tab_sort TEXT," + "video_tab_sort TEXT,"
                + "document_tab_sort TEXT," + "file_tab_sort TEXT," + "file_tab_directory BLOB," + "server_sort_key INTEGER,"
                + "device_unique_id TEXT," + "last_recv_image_journal_id INTEGER," + "last_recv_video_journal_id INTEGER,"
                + "last_recv_music_journal_id INTEGER," + "last_recv_document_journal_id INTEGER,"
                + "sync_server_supported_media_types TEXT," + "udn_wifi TEXT," + "udn_wifi_direct TEXT,"
                + "is_remote_wakeup INTEGER," + "photo_tab_filter TEXT," + "music_tab_filter TEXT," + "video_tab_filter TEXT,"
                + "document_tab_filter TEXT);");
            // DataModel also writes these device columns (getContentValuesForDevice).
            addColumn(db, "DEVICES", "network_mode TEXT");
            // ALTER TABLE throws if the column already exists, so these four columns must stay out
            // of the CREATE TABLE column list above.
            addColumn(db, "DEVICES", "is_on_local_network INTEGER");
            addColumn(db, "DEVICES", "local_ip_address TEXT");
            addColumn(db, "DEVICES", "is_remote_wakeup_support INTEGER");

            // FILES holds the media of every device in one table, and media_type separates the
            // kinds that the IMAGES, VIDEOS, AUDIO and DOCUMENTS views select. dup_id,
            // burst_dup_id and burst_id are the keys that the cross-device and burst views group
            // on.
            db.execSQL("CREATE TABLE IF NOT EXISTS FILES (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "device_id INTEGER,"
                    + "source_media_id TEXT," + "date_added INTEGER," + "date_modified INTEGER," + "_data TEXT," + "mime_type TEXT,"
                    + "_size INTEGER," + "media_type INTEGER," + "full_uri TEXT," + "thumbnail_uri TEXT,"
                    + "_display_name TEXT," + "title TEXT," + "index_char TEXT,"
                    + "unique_key TEXT" + "," + "dup_id INTEGER"
                    + "," + "burst_dup_id INTEGER" + "," + "burst_id INTEGER"
                    + "," + "file_digest TEXT" + "," + "file_digest_size INTEGER" + "," + "file_digest_time INTEGER"
                    + "," + "width INTEGER" + "," + "height INTEGER" + "," + "datetaken INTEGER" + "," + "orientation INTEGER"
                    + "," + "bucket_id TEXT" + "," + "bucket_display_name TEXT" + "," + "latitude DOUBLE" + "," + "longitude DOUBLE"
                    + "," + "geo_loc_locale TEXT" + "," + "geo_loc_country TEXT" + "," + "geo_loc_province TEXT"
                    + "," + "geo_loc_sub_province TEXT" + "," + "geo_loc_locality TEXT" + "," + "geo_loc_sub_locality TEXT"
                    + "," + "geo_loc_feature TEXT" + "," + "geo_loc_thoroughfare TEXT" + "," + "geo_loc_sub_thoroughfare TEXT"
                    + "," + "geo_loc_premises TEXT" + "," + "geo_loc_last_timestamp INTEGER" + "," + "description TEXT"
                    + "," + "isprivate INTEGER" + "," + "picasa_id TEXT" + "," + "group_id TEXT" + "," + "album TEXT"
                    + "," + "artist TEXT" + "," + "category TEXT" + "," + "language TEXT" + "," + "resolution TEXT"
                    + "," + "tags TEXT" + "," + "caption_type TEXT" + "," + "caption_uri TEXT" + ","
                    + "caption_index_uri TEXT" + "," + "bookmark INTEGER" + "," + "duration INTEGER" + "," + "album_id INTEGER"
                    + "," + "source_album_id TEXT" + "," + "artist_id INTEGER" + "," + "composer TEXT" + ","
                    + "is_alarm INTEGER" + "," + "is_music INTEGER" + "," + "is_notification INTEGER" + ","
                    + "is_podcast INTEGER" + "," + "is_ringtone INTEGER" + "," + "title_key TEXT" + "," + "track INTEGER"
                    + "," + "year INTEGER"
                    + "," + "is_personal INTEGER"
                    + "," + "is_archived TEXT" + "," + "transfer_session TEXT" + "," + "cached_file_id TEXT" + "" + ");");

            // Indexes cover the join key device_id, the grouping keys used by the views, and
            // common filter and sort columns. IF NOT EXISTS lets the version-80 upgrade step
            // create some of these again without error.
            db.execSQL(createIndexSql("FILES_DEVICE_ID_IDX", "FILES", "device_id"));
            db.execSQL(createIndexSql("FILES_SRC_MDA_IDX", "FILES", "source_media_id"));
            db.execSQL(createIndexSql("FILES_DATE_ADDED_IDX", "FILES", "date_added"));
            db.execSQL(createIndexSql("FILES_DATE_MOD_IDX", "FILES", "date_modified"));
            db.execSQL(createIndexSql("FILES_DATE_TAKEN_IDX", "FILES", "datetaken"));
            db.execSQL(createIndexSql("FILES_ARTIST_IDX", "FILES", "artist_id"));
            db.execSQL(createIndexSql("FILES_ALBUM_IDX", "FILES", "album_id"));
            db.execSQL(createIndexSql("FILES_MIME_TYPE_IDX", "FILES", "mime_type"));
            db.execSQL(createIndexSql("FILES_SIZE_INDEX", "FILES", "_size"));
            db.execSQL(createIndexSql("FILES_DUP_ID_IDX", "FILES", "dup_id"));
            db.execSQL(createIndexSql("FILES_BURST_DUP_ID_IDX", "FILES", "burst_dup_id"));
            db.execSQL(createIndexSql("FILES_BURST_ID_IDX", "FILES", "burst_id"));

            // This is an inner join, so a FILES row whose device_id has no DEVICES row is missing
            // from this view and from every view built on it. The only column it adds from DEVICES
            // is device_priority.
            db.execSQL("CREATE VIEW IF NOT EXISTS FILES_DEVICES AS " + "SELECT FILES.*," + "device_priority FROM FILES "
                + "INNER JOIN DEVICES ON FILES.device_id=DEVICES._id;");

            // Keeps the FILES rows whose media_type is 1. device_priority must stay in the column
            // list, because CROSS_DEVICE_IMAGES and BURST_SHOT_IMAGES compare it.
            db.execSQL("CREATE VIEW IF NOT EXISTS IMAGES AS " + "SELECT _id," + "device_id," + "source_media_id,"
                + "bucket_display_name," + "bucket_id," + "date_added," + "date_modified," + "datetaken," + "description,"
                + "_display_name," + "isprivate," + "latitude," + "longitude," + "geo_loc_locale," + "geo_loc_country,"
                + "geo_loc_province," + "geo_loc_sub_province," + "geo_loc_locality," + "geo_loc_sub_locality,"
                + "geo_loc_feature," + "geo_loc_thoroughfare," + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                + "geo_loc_last_timestamp," + "mime_type," + "orientation," + "picasa_id," + "_size," + "title,"
                + "index_char," + "width,"
                + "height," + "thumbnail_uri," + "full_uri," + "_data," + "media_type," + "group_id" + ","
                + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                + "," + "unique_key" + "," + "is_archived"
                + "," + "transfer_session" + "," + "cached_file_id"
                + "," + "dup_id" + "," + "burst_dup_id" + "," + "burst_id"
                + "," + "device_priority FROM FILES_DEVICES " + "WHERE media_type=1;");
            // Returns one row per burst_dup_id. SQLite takes a group's bare columns from the row
            // that holds the MIN, so the copy from the lowest device_priority device is returned.
            // Example: the same picture on devices with priorities 1 and 2147483647 yields only
            // the priority-1 row.
            db.execSQL("CREATE VIEW IF NOT EXISTS CROSS_DEVICE_IMAGES AS SELECT * FROM IMAGES GROUP BY "
                    + "burst_dup_id HAVING device_priority = MIN(device_priority);");
            // Uses the same MIN rule, grouped by burst_id, which gives one representative image
            // per burst.
            db.execSQL("CREATE VIEW IF NOT EXISTS BURST_SHOT_IMAGES AS SELECT * FROM IMAGES GROUP BY "
                    + "burst_id HAVING device_priority = MIN(device_priority);");

            // Keeps the rows with media_type 3 and adds the caption, resolution and tag columns.
            // The same column list is written out again in the version-79, 86 and 89 upgrade
            // steps, and all copies must stay identical.
            db.execSQL("CREATE VIEW IF NOT EXISTS VIDEOS AS " + "SELECT _id," + "device_id," + "source_media_id," + "album,"
                + "artist," + "bookmark," + "bucket_display_name," + "bucket_id," + "category," + "date_added," + "date_modified,"
                + "datetaken," + "description," + "_display_name," + "duration," + "isprivate," + "language,"
                + "latitude," + "longitude," + "geo_loc_locale," + "geo_loc_country," + "geo_loc_province,"
                + "geo_loc_sub_province," + "geo_loc_locality," + "geo_loc_sub_locality," + "geo_loc_feature,"
                + "geo_loc_thoroughfare," + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                + "geo_loc_last_timestamp," + "mime_type," + "resolution," + "_size,"
                + "tags,"
                + "title,"
                + "index_char,"
                + "width,"
                + "height,"
                + "orientation,"
                + "thumbnail_uri,"
                + "full_uri,"
                + "_data,"
                + "caption_uri,"
                + "caption_type,"
                + "caption_index_uri,"
                + "media_type," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                + "," + "unique_key" + "," + "is_archived" + "," + "transfer_session"
                + "," + "cached_file_id" + "," + "dup_id" + "," + "burst_dup_id"
                + "," + "burst_id" + "," + "device_priority FROM FILES_DEVICES "
                + "WHERE media_type=3;");

            // ALBUMS and ARTISTS are shared lookup tables that FILES.album_id and FILES.artist_id
            // point to. They have no device_id, so rows that nothing references can only be found
            // through the *_ORPHANS views.
            db.execSQL("CREATE TABLE IF NOT EXISTS ALBUMS (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "album TEXT,"
                + "album_artist TEXT," + "album_key TEXT," + "album_artist_key TEXT," + "album_index_char TEXT);");
            db.execSQL("CREATE INDEX IF NOT EXISTS ALBUMS_DEVICE_IDX ON ALBUMS(album);");

            db.execSQL("CREATE TABLE IF NOT EXISTS ARTISTS (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "artist TEXT,"
                + "artist_key TEXT," + "artist_index_char TEXT);");
            db.execSQL("CREATE INDEX IF NOT EXISTS ARTISTS_DEVICE_INDEX ON ARTISTS(artist);");

            // Keeps the rows with media_type 2. It exposes album_id and artist_id so that
            // AUDIO_DETAILS, ALBUM_DETAIL and the genre views can join the lookup tables.
            db.execSQL("CREATE VIEW IF NOT EXISTS AUDIO AS " + "SELECT _id," + "device_id," + "source_media_id," + "source_album_id,"
                + "bucket_display_name," + "album_id," + "artist_id," + "bookmark," + "composer," + "date_added," + "date_modified,"
                + "_display_name,"
                + "duration,"
                + "is_music,"
                + "is_podcast,"
                + "mime_type,"
                + "_size,"
                + "title,"
                + "title_key,"
                + "index_char,"
                + "track,"
                + "year,"
                + "width,"
                + "height,"
                + "thumbnail_uri,"
                + "full_uri,"
                + "_data,"
                + "media_type," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                + "," + "unique_key" + "," + "dup_id" + "," + "burst_dup_id"
                + "," + "burst_id" + "," + "device_priority FROM FILES_DEVICES "
                + "WHERE media_type=2;");
            // Returns one row per dup_id, taken from the lowest device_priority device, using the
            // same rule as the image view.
            db.execSQL("CREATE VIEW IF NOT EXISTS CROSS_DEVICE_AUDIO AS SELECT * FROM "
                    + "AUDIO GROUP BY dup_id HAVING device_priority = MIN(device_priority);");

            // Both joins are left joins, so a track with no artist or album still appears, with
            // those columns NULL.
            db.execSQL("CREATE VIEW IF NOT EXISTS AUDIO_DETAILS AS " + "SELECT "
                + "AUDIO.*,"
                + "artist,"
                + "artist_key,"
                + "artist_index_char,"
                + "album,"
                + "album_key,"
                + "album_artist,"
                + "album_index_char "
                + "FROM (AUDIO LEFT OUTER JOIN ARTISTS ON "
                + "AUDIO.artist_id=ARTISTS._id) "
                + "LEFT OUTER JOIN ALBUMS ON AUDIO.album_id=ALBUMS._id;");

            // This is an inner join on AUDIO, so an artist repeats once per track and artists with
            // no tracks are absent.
            db.execSQL("CREATE VIEW IF NOT EXISTS ARTISTS_DETAIL AS " + "SELECT ARTISTS.*," + "album_id,"
                + "source_media_id," + "thumbnail_uri," + "source_album_id," + "device_id," + "dup_id FROM ARTISTS " + "INNER JOIN AUDIO ON "
                + "AUDIO.artist_id=ARTISTS._id;");

            // An anti-join: an ARTISTS row with no FILES row pointing at it comes back with
            // FILES._id NULL, and those are the rows kept.
            db.execSQL("CREATE VIEW IF NOT EXISTS ARTIST_ORPHANS AS " + "SELECT ARTISTS.* FROM ARTISTS " + "LEFT OUTER JOIN FILES ON "
                + "ARTISTS._id=FILES.artist_id " + "WHERE FILES._id IS NULL;");

            // The inner join on ALBUMS keeps only tracks that have an album, one row per track.
            // The artist side is a left join, so album tracks with no artist remain.
            db.execSQL("CREATE VIEW IF NOT EXISTS ALBUM_DETAIL AS " + "SELECT "
                + "ALBUMS.*, "
                + "ALBUMS._id AS album_id,"
                + "ARTISTS._id AS artist_id,"
                + "artist," + "artist_index_char,"
                + "source_album_id," + "AUDIO.thumbnail_uri AS thumbnail_uri," + "AUDIO.year,"
                + "device_id,"
                + "dup_id "
                + "FROM (AUDIO "
                + "LEFT OUTER JOIN ARTISTS ON artist_id=ARTISTS._id) "
                + "INNER JOIN ALBUMS ON AUDIO.album_id=ALBUMS._id;");

            // Uses the same anti-join pattern to list albums that no FILES row references.
            db.execSQL("CREATE VIEW IF NOT EXISTS ALBUM_ORPHANS AS " + "SELECT ALBUMS.* FROM ALBUMS " + "LEFT OUTER JOIN FILES ON "
                + "ALBUMS._id=FILES.album_id " + "WHERE FILES._id IS NULL;");

            db.execSQL("CREATE TABLE IF NOT EXISTS GENRES (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "name TEXT,"
                + "genre_key TEXT);");
            db.execSQL("CREATE INDEX IF NOT EXISTS GENRES_DEVICE_IDX ON GENRES(name);");

            // Links audio rows and genres, many to many. Both id columns are indexed because the
            // triggers below delete link rows by either side.
            db.execSQL("CREATE TABLE IF NOT EXISTS GENRE_MEMBERS(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "audio_id INTEGER,"
                + "genre_id INTEGER);");
            db.execSQL(createIndexSql("GENRES_MAP_AUDIO_ID_IDX", "GENRE_MEMBERS", "audio_id"));
            db.execSQL(createIndexSql("GENRES_MAP_GENRE_ID_IDX", "GENRE_MEMBERS", "genre_id"));

            // COLLATE LOCALIZED orders by the database locale, which localeReceiver resets when
            // the system locale changes.
            db.execSQL("CREATE VIEW IF NOT EXISTS GENRES_AGGREGATE AS " + "SELECT "
                + "GENRES.*,"
                + "GENRE_MEMBERS.audio_id,"
                + "title,"
                + "source_media_id,"
                + "album_id,"
                + "artist_id,"
                + "thumbnail_uri,"
                + "source_album_id,"
                + "device_id,"
                + "dup_id " + "FROM (AUDIO INNER JOIN GENRE_MEMBERS ON "
                + "AUDIO._id=GENRE_MEMBERS.audio_id) "
                + "INNER JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id ORDER BY title COLLATE LOCALIZED DESC");

            // Uses inner joins, so only tracks with at least one genre appear, once per
            // membership.
            db.execSQL("CREATE VIEW IF NOT EXISTS GENRE_MEMBERS_DETAIL AS " + "SELECT "
                + "AUDIO_DETAILS.*,"
                + "audio_id,"
                + "genre_id,"
                + "GENRES.name,"
                + "GENRES.genre_key,"
                + "GENRE_MEMBERS._id AS genre_map_id "
                + "FROM (AUDIO_DETAILS INNER JOIN GENRE_MEMBERS ON "
                + "AUDIO_DETAILS._id=GENRE_MEMBERS.audio_id) " + "INNER JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id");

            // Has the same columns as GENRE_MEMBERS_DETAIL but uses left joins. Every track
            // appears, and a track without a genre has NULL genre columns.
            db.execSQL("CREATE VIEW IF NOT EXISTS GENRE_MEMBERS_SYNC AS " + "SELECT "
                + "AUDIO_DETAILS.*,"
                + "audio_id,"
                + "genre_id,"
                + "GENRES.name,"
                + "GENRES.genre_key,"
                + "GENRE_MEMBERS._id AS genre_map_id "
                + "FROM (AUDIO_DETAILS LEFT JOIN GENRE_MEMBERS ON "
                + "AUDIO_DETAILS._id=GENRE_MEMBERS.audio_id) " + "LEFT JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id");

            // Lists genres with no member rows, using the same anti-join as the artist and album
            // orphan views.
            db.execSQL("CREATE VIEW IF NOT EXISTS GENRE_ORPHANS AS " + "SELECT GENRES.* FROM GENRES " + "LEFT OUTER JOIN GENRE_MEMBERS ON "
                + "GENRES._id=GENRE_MEMBERS.genre_id " + "WHERE GENRE_MEMBERS._id IS NULL;");

            db.execSQL("CREATE TABLE IF NOT EXISTS KEYWORDS (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "keyword TEXT);");
            db.execSQL(createIndexSql("KEYWORDS_IDX", "KEYWORDS", "keyword"));

            // keyword_type defaults to 1. FIND_FILE_ID_GROUPING in query keeps, for each file _id,
            // the row with the lowest keyword_type.
            db.execSQL("CREATE TABLE IF NOT EXISTS KEYWORD_MAP (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "file_id INTEGER,"
                + "keyword_id INTEGER," + "keyword_type INTEGER DEFAULT 1);");
            db.execSQL(createIndexSql("KEYWORD_MAP_FILE_ID_IDX", "KEYWORD_MAP", "file_id"));
            db.execSQL(createIndexSql("KEYWORD_MAP_KEYWORD_ID_IDX", "KEYWORD_MAP", "keyword_id"));

            // These views join through KEYWORD_MAP, so a file appears once per keyword and files
            // without keywords are absent.
            db.execSQL(keywordDetailViewSql("FILE_KEYWORD_DETAIL", "FILES_DEVICES", "_id"));

            db.execSQL(keywordDetailViewSql("IMAGE_KEYWORD_DETAIL", "IMAGES", "_id"));

            db.execSQL(keywordDetailViewSql("AUDIO_KEYWORD_DETAIL", "AUDIO_DETAILS", "_id"));

            db.execSQL(keywordDetailViewSql("VIDEO_KEYWORD_DETAIL", "VIDEOS", "_id"));

            // Lists keywords with no KEYWORD_MAP row.
            db.execSQL("CREATE VIEW IF NOT EXISTS KEYWORD_ORPHANS AS " + "SELECT KEYWORDS.* FROM KEYWORDS "
                + "LEFT OUTER JOIN KEYWORD_MAP ON " + "KEYWORDS._id=KEYWORD_MAP.keyword_id "
                + "WHERE KEYWORD_MAP._id IS NULL;");

            // ALL_MEDIA is built on FILE_KEYWORD_DETAIL, so it inherits one row per file-keyword
            // pair. The artist and album columns are qualified with ARTISTS and ALBUMS because
            // FILES also has artist and album columns of its own.
            db.execSQL("CREATE VIEW IF NOT EXISTS ALL_MEDIA AS " + "SELECT " + "FILE_KEYWORD_DETAIL._id AS _id, " + "title, "
                + "FILE_KEYWORD_DETAIL.device_id AS device_id, " + "media_type, " + "mime_type, " + "_display_name, "
                + "source_media_id, " + "full_uri, " + "_data, " + "thumbnail_uri, " + "width, "
                + "is_archived, " + "transfer_session, "
                + "cached_file_id, " + "height, "
                + "date_added, "
                + "date_modified, "
                + "_size, "
                + "index_char, "
                + "description, "
                + "latitude, "
                + "longitude, "
                + "bucket_id, "
                + "bucket_display_name, "
                + "group_id, "
                + "orientation, "
                + "geo_loc_locale,"
                + "geo_loc_country,"
                + "geo_loc_province,"
                + "geo_loc_sub_province,"
                + "geo_loc_locality,"
                + "geo_loc_sub_locality,"
                + "geo_loc_feature,"
                + "geo_loc_thoroughfare,"
                + "geo_loc_sub_thoroughfare,"
                + "geo_loc_premises,"
                + "geo_loc_last_timestamp,"
                + "datetaken, "
                + "bookmark, "
                + "duration, "
                + "caption_type, "
                + "caption_uri, "
                + "caption_index_uri, "
                + "resolution, "
                + "ARTISTS.artist AS artist, "
                + "artist_id, "
                + "artist_index_char, "
                + "ALBUMS.album AS album, "
                + "album_id, "
                + "album_artist, "
                + "album_index_char, "
                + "source_album_id, "
                + "unique_key, "
                + "dup_id, "
                + "burst_dup_id, "
                + "burst_id, "
                + "device_priority, " + "file_digest, "
                + "keyword, keyword_type, keyword_id, keyword_map_id, is_personal "
                + "FROM (FILE_KEYWORD_DETAIL LEFT OUTER JOIN ARTISTS ON " + "FILE_KEYWORD_DETAIL.artist_id=ARTISTS._id) "
                + "LEFT OUTER JOIN ALBUMS ON FILE_KEYWORD_DETAIL.album_id=ALBUMS._id;");

            // All journal tables share one shape from journalTableSql: media_id, is_delete,
            // orig_journal_id and timestamp.
            db.execSQL(journalTableSql("IMAGES_JOURNAL"));
            db.execSQL(journalTableSql("VIDEOS_JOURNAL"));
            db.execSQL(journalTableSql("AUDIO_JOURNAL"));

            // Deleting a FILES row also clears its genre memberships and keyword links, so those
            // link rows need no separate delete.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS on_file_delete AFTER DELETE ON FILES FOR EACH ROW BEGIN " + "DELETE FROM "
                + "GENRE_MEMBERS WHERE audio_id=OLD._id; " + "DELETE FROM " + "KEYWORD_MAP WHERE file_id=OLD._id; " + "END;");

            // Deleting a device removes its FILES rows, and each of those deletes fires
            // on_file_delete. One DEVICES delete therefore also clears the matching GENRE_MEMBERS
            // and KEYWORD_MAP rows.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS device_delete AFTER DELETE ON DEVICES FOR EACH ROW BEGIN " + "DELETE FROM "
                + "FILES WHERE device_id=OLD._id; " + "END;");

            // Removes a deleted genre's membership rows, leaving the audio rows themselves
            // untouched.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS genre_delete AFTER DELETE ON GENRES FOR EACH ROW BEGIN " + "DELETE FROM "
                + "GENRE_MEMBERS WHERE genre_id=OLD._id; " + "END;");

            // Removes a deleted keyword's map rows, so no file keeps a link to it.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS keyword_delete AFTER DELETE ON KEYWORDS FOR EACH ROW BEGIN " + "DELETE FROM "
                + "KEYWORD_MAP WHERE keyword_id=OLD._id; " + "END;");

            // A name/value store keyed on name. Inserting a name that already exists violates the
            // primary key; insertIntegrityRecord logs that failure and ignores it.
            db.execSQL("CREATE TABLE IF NOT EXISTS db_integrity(" + "name TEXT PRIMARY KEY," + "value TEXT);");
            // files_table_validity is stamped with the creation time in milliseconds, so every
            // wipe and recreate stores a new value. The journal counters start at "0".
            insertIntegrityRecord(db, "files_table_validity", Long.valueOf(System.currentTimeMillis()).toString());
            insertIntegrityRecord(db, "image_journal_synced", "0");
            insertIntegrityRecord(db, "image_journal_dropped", "0");
            insertIntegrityRecord(db, "audio_journal_synced", "0");
            insertIntegrityRecord(db, "audio_journal_dropped", "0");
            insertIntegrityRecord(db, "video_journal_synced", "0");
            insertIntegrityRecord(db, "video_journal_dropped", "0");

            db.execSQL(journalTableSql("DOCUMENTS_JOURNAL"));

            // Keeps the rows with media_type 15. This is the only per-kind view that also exposes
            // is_personal.
            db.execSQL("CREATE VIEW IF NOT EXISTS DOCUMENTS AS " + "SELECT _id," + "device_id," + "source_media_id,"
                + "date_added," + "date_modified," + "_display_name," + "bucket_display_name,"
                + "mime_type," + "_size," + "title," + "index_char," + "width," + "height,"
                + "thumbnail_uri," + "full_uri," + "_data,"
                + "media_type," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                + "," + "unique_key" + "," + "dup_id" + "," + "burst_dup_id"
                + "," + "burst_id" + "," + "device_priority" + ",is_personal FROM FILES_DEVICES "
                + "WHERE media_type=15;");

            // Returns one document row per dup_id, from the lowest device_priority device.
            db.execSQL("CREATE VIEW IF NOT EXISTS CROSS_DEVICE_DOCUMENTS AS SELECT * FROM "
                    + "DOCUMENTS GROUP BY dup_id HAVING device_priority = MIN(device_priority);");

            db.execSQL(keywordDetailViewSql("DOCUMENT_KEYWORD_DETAIL", "DOCUMENTS", "_id"));

            insertIntegrityRecord(db, "document_journal_synced", "0");
            insertIntegrityRecord(db, "document_journal_dropped", "0");

            // This CREATE has no IF NOT EXISTS, so onCreate can only succeed once this table is
            // absent. onDowngrade drops it before calling onCreate.
            db.execSQL("CREATE TABLE FILE_TRANSFER_SESSIONS ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "state INTEGER,"
                    + "createdTime INTEGER,"
                    + "endTime INTEGER,"
                    + "sourceDeviceId INTEGER,"
                    + "targetDeviceId INTEGER,"
                    + "transferSize INTEGER,"
                    + "firstFileName TEXT,"
                    + "numFiles INTEGER,"
                    + "transferarchive INTEGER,"
                    + "currentTransferSize INTEGER,"
                    + "controlDeviceId INTEGER"
                    + ")");

            // GEO_LOCATION is seeded from FILES with one row per distinct geo_loc_locale. On a
            // brand-new database FILES is empty, so nothing is copied.
            db.execSQL(createGeoLocationTableSql());
            db.execSQL(createIndexSql("GEO_LOCATION_GEO_LOC_LOCALE_IDX", "GEO_LOCATION", "geo_loc_locale"));
            insertIntoGeoLocationTable2(db);

        }

        /**
         * Wipes the database and rebuilds it: drops triggers, indexes, views and tables, then
         * calls onCreate. onUpgrade also comes here for old versions and whenever a step throws,
         * so all stored data is lost in those cases.
         */
        @Override
        public final void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            LOG.debug("Downgrading database from version {} to {}, which will destroy all old data", oldVersion, newVersion);

            // audio_delete and the IMAGES_/VIDEOS_/AUDIO_/DOCUMENTS_ indexes below are never
            // created by onCreate. IF EXISTS lets older databases that still have them be cleared
            // without error.
            dropTrigger(database, "on_file_delete");
            dropTrigger(database, "device_delete");
            dropTrigger(database, "genre_delete");
            dropTrigger(database, "audio_delete");
            dropTrigger(database, "keyword_delete");

            dropIndex(database, "IMAGES_DATE_ADDED_IDX");
            dropIndex(database, "IMAGES_DATE_MOD_IDX");
            dropIndex(database, "IMAGES_SRC_MDA_IDX");
            dropIndex(database, "VIDEOS_DATE_ADDED_IDX");
            dropIndex(database, "VIDEOS_DATE_MOD_IDX");
            dropIndex(database, "VIDEOS_TITLE_IDX");
            dropIndex(database, "VIDEOS_SRC_MDA_IDX");
            dropIndex(database, "AUDIO_TITLE_IDX");
            dropIndex(database, "AUDIO_ARTIST_IDX");
            dropIndex(database, "AUDIO_ALBUM_IDX");
            dropIndex(database, "AUDIO_SRC_MDA_IDX");
            dropIndex(database, "AUDIO_DATE_ADDED_IDX");
            dropIndex(database, "DOCUMENTS_DISPLAY_NAME_IDX");
            dropIndex(database, "DOCUMENTS_SIZE_INDEX");
            dropIndex(database, "DOCUMENTS_MIME_TYPE_IDX");
            dropIndex(database, "DOCUMENTS_DATE_MODIFIED_IDX");
            dropIndex(database, "DOCUMENTS_SRC_MDA_IDX");
            dropIndex(database, "FILES_ALBUM_IDX");
            dropIndex(database, "FILES_ARTIST_IDX");
            dropIndex(database, "FILES_DATE_ADDED_IDX");
            dropIndex(database, "FILES_DATE_MOD_IDX");
            dropIndex(database, "FILES_DATE_TAKEN_IDX");
            dropIndex(database, "FILES_MIME_TYPE_IDX");
            dropIndex(database, "FILES_SIZE_INDEX");
            dropIndex(database, "FILES_SRC_MDA_IDX");
            dropIndex(database, "FILES_DEVICE_ID_IDX");
            dropIndex(database, "ARTISTS_DEVICE_INDEX");
            dropIndex(database, "ALBUMS_DEVICE_IDX");
            dropIndex(database, "GENRES_DEVICE_IDX");
            dropIndex(database, "GENRES_MAP_AUDIO_ID_IDX");
            dropIndex(database, "GENRES_MAP_GENRE_ID_IDX");
            dropIndex(database, "FILES_BURST_DUP_ID_IDX");
            dropIndex(database, "FILES_DUP_ID_IDX");
            dropIndex(database, "FILES_BURST_ID_IDX");
            dropIndex(database, "KEYWORDS_IDX");
            dropIndex(database, "KEYWORD_MAP_FILE_ID_IDX");
            dropIndex(database, "KEYWORD_MAP_KEYWORD_ID_IDX");

            // Views are dropped ahead of the base tables. The cross-device views go before the
            // IMAGES, AUDIO and DOCUMENTS names they select from.
            dropView(database, "ALBUM_ORPHANS");
            dropView(database, "ARTIST_ORPHANS");
            dropView(database, "KEYWORD_ORPHANS");
            dropView(database, "GENRE_ORPHANS");
            dropView(database, "AUDIO_DETAILS");
            dropView(database, "ARTISTS_DETAIL");
            dropView(database, "ALBUM_DETAIL");
            dropView(database, "GENRES_AGGREGATE");
            dropView(database, "GENRE_MEMBERS_DETAIL");
            dropView(database, "GENRE_MEMBERS_SYNC");
            dropView(database, "ALL_MEDIA");
            dropView(database, "DOCUMENT_KEYWORD_DETAIL");
            dropView(database, "VIDEO_KEYWORD_DETAIL");
            dropView(database, "AUDIO_KEYWORD_DETAIL");
            dropView(database, "IMAGE_KEYWORD_DETAIL");
            dropView(database, "FILE_KEYWORD_DETAIL");
            dropTable(database, "db_integrity");
            dropTable(database, "IMAGES_JOURNAL");
            dropTable(database, "VIDEOS_JOURNAL");
            dropTable(database, "AUDIO_JOURNAL");
            dropTable(database, "DOCUMENTS_JOURNAL");

            dropView(database, "CROSS_DEVICE_DOCUMENTS");
            dropView(database, "CROSS_DEVICE_IMAGES");
            dropView(database, "BURST_SHOT_IMAGES");
            dropView(database, "CROSS_DEVICE_AUDIO");

            // Depending on the schema being wiped, these four names can be views or tables, so
            // each one is dropped through dropViewOrTable.
            dropViewOrTable(database, "IMAGES");
            dropViewOrTable(database, "VIDEOS");
            dropViewOrTable(database, "AUDIO");
            dropViewOrTable(database, "DOCUMENTS");

            dropView(database, "FILES_DEVICES");

            dropTable(database, "KEYWORD_MAP");
            dropTable(database, "KEYWORDS");
            dropTable(database, "GENRE_MEMBERS");
            dropTable(database, "GENRES");
            dropTable(database, "ALBUMS");
            dropTable(database, "ARTISTS");
            dropTable(database, "FILES");
            dropTable(database, "DEVICES");

            dropTable(database, "FILE_TRANSFER_SESSIONS");

            dropTable(database, "GEO_LOCATION");
            dropIndex(database, "GEO_LOCATION_GEO_LOC_LOCALE_IDX");

            ServiceLocator.get(ASPApplication.class);
            // Called after every object is dropped and before onCreate rebuilds the schema.
            ASPApplication.onDatabaseWiped();
            onCreate(database);
            // The version is set explicitly because onDowngrade is also entered from onUpgrade's
            // wipe paths.
            database.setVersion(VERSION);
        }

        /**
         * SQLite rejects DROP VIEW on a name that is a table with an SQLiteException. That
         * exception is caught and the name is dropped as a table instead; an error from DROP TABLE
         * propagates to the caller.
         */
        private static void dropViewOrTable(final SQLiteDatabase database, final String name) throws SQLiteException {
            try {
                dropView(database, name);
            } catch (final SQLiteException e) {
                dropTable(database, name);
            }
        }

        /**
         * Runs each step whose threshold is above oldVersion, in increasing order. Example: a
         * version-80 database runs the steps for below 81, 82, 83 and so on. Any SQLiteException
         * from any step falls through to the catch, which wipes and recreates the database.
         */
        @Override
        public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            // A target version of 1 is treated as nothing to migrate.
            if (newVersion == 1) {
                return;
            }

            // Versions older than 75 are wiped and recreated
            if (oldVersion < 75) {
                onDowngrade(database, oldVersion, newVersion);
                return;
            }

            try {

                // IF NOT EXISTS makes this step a no-op when the view is already present.
                if (oldVersion < 76) {
                    database.execSQL("CREATE VIEW IF NOT EXISTS CROSS_DEVICE_IMAGES AS SELECT * FROM IMAGES GROUP BY "
                            + "burst_dup_id HAVING device_priority = MIN(device_priority);");
                }

                // These columns stay NULL in existing rows until DataModel writes them.
                if (oldVersion < 77) {
                    addColumn(database, "DEVICES", "udn_wifi TEXT");
                    addColumn(database, "DEVICES", "udn_wifi_direct TEXT");
                }

                if (oldVersion < 78) {
                    addColumn(database, "DEVICES", "is_remote_wakeup INTEGER");
                }

                // Adding index_char to FILES means every view that lists it by name must be
                // rebuilt. AUDIO_DETAILS and ALBUM_DETAIL also gain the artist and album index
                // columns added here.
                if (oldVersion < 79) {

                    // Add the first-letter index columns
                    addColumn(database, "FILES", "index_char TEXT");
                    addColumn(database, "ARTISTS", "artist_index_char TEXT");
                    addColumn(database, "ALBUMS", "album_index_char TEXT");

                    // The views that depend on the new columns are dropped first. dropView's IF
                    // EXISTS keeps this from failing when one of them is missing.
                    dropView(database, "ALBUM_DETAIL");
                    dropView(database, "ALL_MEDIA");
                    dropView(database, "AUDIO_DETAILS");
                    dropView(database, "AUDIO");
                    dropView(database, "DOCUMENTS");
                    dropView(database, "IMAGES");
                    dropView(database, "VIDEOS");

                    // The views are recreated with the same column lists that onCreate uses.
                    database.execSQL("CREATE VIEW IF NOT EXISTS VIDEOS AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "album," + "artist," + "bookmark," + "bucket_display_name," + "bucket_id," + "category,"
                            + "date_added," + "date_modified," + "datetaken," + "description," + "_display_name," + "duration,"
                            + "isprivate," + "language," + "latitude," + "longitude," + "geo_loc_locale,"
                            + "geo_loc_country," + "geo_loc_province," + "geo_loc_sub_province," + "geo_loc_locality,"
                            + "geo_loc_sub_locality," + "geo_loc_feature," + "geo_loc_thoroughfare,"
                            + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                            + "geo_loc_last_timestamp," + "mime_type," + "resolution," + "_size,"
                            + "tags," + "title," + "index_char," + "width," + "height,"
                            + "orientation," + "thumbnail_uri," + "full_uri," + "_data,"
                            + "caption_uri," + "caption_type," + "caption_index_uri," + "media_type," + "file_digest"
                            + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "is_archived" + ","
                            + "transfer_session" + "," + "cached_file_id" + ","
                            + "dup_id" + "," + "burst_dup_id" + "," + "burst_id"
                            + "," + "device_priority FROM FILES_DEVICES "
                            + "WHERE media_type=3;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS IMAGES AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "bucket_display_name," + "bucket_id," + "date_added," + "date_modified," + "datetaken," + "description,"
                            + "_display_name," + "isprivate," + "latitude," + "longitude," + "geo_loc_locale," + "geo_loc_country,"
                            + "geo_loc_province," + "geo_loc_sub_province," + "geo_loc_locality," + "geo_loc_sub_locality,"
                            + "geo_loc_feature," + "geo_loc_thoroughfare," + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                            + "geo_loc_last_timestamp," + "mime_type," + "orientation," + "picasa_id," + "_size,"
                            + "title," + "index_char," + "width," + "height,"
                            + "thumbnail_uri," + "full_uri," + "_data,"
                            + "media_type," + "group_id," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "is_archived" + "," + "transfer_session" + ","
                            + "cached_file_id" + "," + "dup_id" + "," + "burst_dup_id" + ","
                            + "burst_id" + "," + "device_priority FROM FILES_DEVICES " + "WHERE media_type=1;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS AUDIO AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "source_album_id," + "bucket_display_name," + "album_id," + "artist_id,"
                            + "bookmark," + "composer," + "date_added," + "date_modified," + "_display_name," + "duration,"
                            + "is_music," + "is_podcast," + "mime_type," + "_size,"
                            + "title," + "title_key," + "index_char," + "track," + "year," + "width,"
                            + "height," + "thumbnail_uri," + "full_uri," + "_data,"
                            + "media_type," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "dup_id" + "," + "burst_dup_id"
                            + "," + "burst_id" + "," + "device_priority FROM FILES_DEVICES " + "WHERE media_type=2;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS DOCUMENTS AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "date_added," + "date_modified," + "_display_name,"
                            + "bucket_display_name," + "mime_type," + "_size,"
                            + "title," + "index_char," + "width," + "height," + "thumbnail_uri,"
                            + "full_uri," + "_data," + "media_type," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "dup_id" + "," + "burst_dup_id"
                            + "," + "burst_id" + "," + "device_priority" + ",is_personal FROM FILES_DEVICES "
                            + "WHERE media_type=15;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS AUDIO_DETAILS AS " + "SELECT "
                            + "AUDIO.*,"
                            + "artist,"
                            + "artist_key,"
                            + "artist_index_char,"
                            + "album,"
                            + "album_key,"
                            + "album_artist,"
                            + "album_index_char "
                            + "FROM (AUDIO LEFT OUTER JOIN ARTISTS ON "
                            + "AUDIO.artist_id=ARTISTS._id) "
                            + "LEFT OUTER JOIN ALBUMS ON AUDIO.album_id=ALBUMS._id;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS ALBUM_DETAIL AS " + "SELECT "
                            + "ALBUMS.*, "
                            + "ALBUMS._id AS album_id,"
                            + "ARTISTS._id AS artist_id,"
                            + "artist," + "artist_index_char,"
                            + "source_album_id," + "AUDIO.thumbnail_uri AS thumbnail_uri," + "AUDIO.year,"
                            + "device_id,"
                            + "dup_id "
                            + "FROM (AUDIO "
                            + "LEFT OUTER JOIN ARTISTS ON artist_id=ARTISTS._id) "
                            + "INNER JOIN ALBUMS ON AUDIO.album_id=ALBUMS._id;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS ALL_MEDIA AS " + "SELECT " + "FILE_KEYWORD_DETAIL._id AS _id, "
                            + "title, "
                            + "FILE_KEYWORD_DETAIL.device_id AS device_id, "
                            + "media_type, " + "mime_type, " + "_display_name, " + "source_media_id, " + "full_uri, " + "_data, "
                            + "thumbnail_uri, " + "width, " + "is_archived, "
                            + "transfer_session, "
                            + "cached_file_id, " + "height, " + "date_added, " + "date_modified, " + "_size, "
                            + "index_char, "
                            + "description, " + "latitude, " + "longitude, "
                            + "bucket_id, " + "bucket_display_name, "
                            + "group_id, " + "orientation, "
                            + "geo_loc_locale,"
                            + "geo_loc_country,"
                            + "geo_loc_province,"
                            + "geo_loc_sub_province,"
                            + "geo_loc_locality,"
                            + "geo_loc_sub_locality,"
                            + "geo_loc_feature,"
                            + "geo_loc_thoroughfare,"
                            + "geo_loc_sub_thoroughfare,"
                            + "geo_loc_premises,"
                            + "geo_loc_last_timestamp,"
                            + "datetaken, " + "bookmark, " + "duration, "
                            + "caption_type, " + "caption_uri, " + "caption_index_uri, " + "resolution, "
                            + "ARTISTS.artist AS artist, "
                            + "artist_id, "
                            + "artist_index_char, "
                            + "ALBUMS.album AS album, "
                            + "album_id, "
                            + "album_artist, "
                            + "album_index_char, "
                            + "source_album_id, " + "unique_key, " + "dup_id, " + "burst_dup_id, " + "burst_id, " + "device_priority, "
                            + "file_digest, "
                            + "keyword, "
                            + "keyword_type, " + "keyword_id, " + "keyword_map_id, is_personal "
                            + "FROM (FILE_KEYWORD_DETAIL LEFT OUTER JOIN ARTISTS ON "
                            + "FILE_KEYWORD_DETAIL.artist_id=ARTISTS._id) "
                            + "LEFT OUTER JOIN ALBUMS ON FILE_KEYWORD_DETAIL.album_id=ALBUMS._id;");

                    // CROSS_DEVICE_AUDIO was not dropped above, so IF NOT EXISTS leaves an
                    // existing one unchanged.
                    database.execSQL("CREATE VIEW IF NOT EXISTS CROSS_DEVICE_AUDIO AS SELECT * FROM "
                            + "AUDIO GROUP BY dup_id HAVING device_priority = MIN(device_priority);");

                    // Fill in index_char values.
                    fillFirstLetterIndex(database, "FILES", "index_char", "title");
                    // The second pass only fills rows whose index_char is still NULL. A title
                    // therefore takes precedence, and _display_name is used only for rows with no
                    // title.
                    fillFirstLetterIndex(database, "FILES", "index_char", "_display_name");
                    fillFirstLetterIndex(database, "ARTISTS", "artist_index_char", "artist");
                    fillFirstLetterIndex(database, "ALBUMS", "album_index_char", "album");
                }

                // The source_media_id index is dropped and rebuilt. The other three are created
                // only if they are missing.
                if (oldVersion < 80) {
                    dropIndex(database, "FILES_SRC_MDA_IDX");

                    database.execSQL(createIndexSql("FILES_DEVICE_ID_IDX", "FILES", "device_id"));
                    database.execSQL(createIndexSql("FILES_SRC_MDA_IDX", "FILES", "source_media_id"));
                    database.execSQL(createIndexSql("GENRES_MAP_AUDIO_ID_IDX", "GENRE_MEMBERS", "audio_id"));
                    database.execSQL(createIndexSql("GENRES_MAP_GENRE_ID_IDX", "GENRE_MEMBERS", "genre_id"));
                }

                // Creates the left-joined genre view that keeps tracks without genres.
                if (oldVersion < 81) {
                    database.execSQL("CREATE VIEW IF NOT EXISTS GENRE_MEMBERS_SYNC AS " + "SELECT "
                            + "AUDIO_DETAILS.*,"
                            + "audio_id,"
                            + "genre_id,"
                            + "GENRES.name,"
                            + "GENRES.genre_key,"
                            + "GENRE_MEMBERS._id AS genre_map_id "
                            + "FROM (AUDIO_DETAILS LEFT JOIN GENRE_MEMBERS ON "
                            + "AUDIO_DETAILS._id=GENRE_MEMBERS.audio_id) " + "LEFT JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id");
                }

                // Creates the four orphan views; IF NOT EXISTS skips any that already exist.
                if (oldVersion < 82) {
                    database.execSQL("CREATE VIEW IF NOT EXISTS GENRE_ORPHANS AS " + "SELECT GENRES.* FROM GENRES "
                            + "LEFT OUTER JOIN GENRE_MEMBERS ON " + "GENRES._id=GENRE_MEMBERS.genre_id "
                            + "WHERE GENRE_MEMBERS._id IS NULL;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS KEYWORD_ORPHANS AS " + "SELECT KEYWORDS.* FROM KEYWORDS "
                            + "LEFT OUTER JOIN KEYWORD_MAP ON " + "KEYWORDS._id=KEYWORD_MAP.keyword_id "
                            + "WHERE KEYWORD_MAP._id IS NULL;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS ARTIST_ORPHANS AS " + "SELECT ARTISTS.* FROM ARTISTS "
                            + "LEFT OUTER JOIN FILES ON " + "ARTISTS._id=FILES.artist_id " + "WHERE FILES._id IS NULL;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS ALBUM_ORPHANS AS " + "SELECT ALBUMS.* FROM ALBUMS "
                            + "LEFT OUTER JOIN FILES ON " + "ALBUMS._id=FILES.album_id " + "WHERE FILES._id IS NULL;");
                }

                // Creates the burst view, which gives one image row per burst_id.
                if (oldVersion < 83) {
                    database.execSQL("CREATE VIEW IF NOT EXISTS BURST_SHOT_IMAGES AS " + "SELECT * FROM IMAGES GROUP BY "
                            + "burst_id HAVING device_priority = MIN(device_priority);");
                }

                // Creates the cross-device documents view, which groups documents by dup_id.
                if (oldVersion < 84) {
                    database.execSQL("CREATE VIEW IF NOT EXISTS CROSS_DEVICE_DOCUMENTS AS " + "SELECT * FROM DOCUMENTS GROUP BY "
                            + "dup_id HAVING device_priority = MIN(device_priority);");
                }


                // Adds the tab-filter and transfer columns, then rebuilds ALL_MEDIA, IMAGES and
                // VIDEOS so they expose is_archived, transfer_session and cached_file_id. If a
                // column already exists, addColumn throws, and the catch below ends in a wipe.
                if (oldVersion < 86) {
                    addColumn(database, "DEVICES", "photo_tab_filter TEXT");
                    addColumn(database, "DEVICES", "music_tab_filter TEXT");
                    addColumn(database, "DEVICES", "video_tab_filter TEXT");
                    addColumn(database, "DEVICES", "document_tab_filter TEXT");

                    addColumn(database, "FILES", "is_archived TEXT");
                    addColumn(database, "FILES", "transfer_session TEXT");
                    addColumn(database, "FILES", "cached_file_id TEXT");

                    addColumn(database, "FILE_TRANSFER_SESSIONS", "transferarchive TEXT");

                    dropView(database, "ALL_MEDIA");
                    dropView(database, "IMAGES");
                    dropView(database, "VIDEOS");

                    database.execSQL("CREATE VIEW IF NOT EXISTS IMAGES AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "bucket_display_name," + "bucket_id," + "date_added," + "date_modified," + "datetaken," + "description,"
                            + "_display_name," + "isprivate," + "latitude," + "longitude," + "geo_loc_locale," + "geo_loc_country,"
                            + "geo_loc_province," + "geo_loc_sub_province," + "geo_loc_locality," + "geo_loc_sub_locality,"
                            + "geo_loc_feature," + "geo_loc_thoroughfare," + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                            + "geo_loc_last_timestamp," + "mime_type," + "orientation," + "picasa_id," + "_size,"
                            + "title," + "index_char," + "width," + "height,"
                            + "thumbnail_uri," + "full_uri," + "_data,"
                            + "media_type," + "group_id," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "is_archived" + "," + "transfer_session" + ","
                            + "cached_file_id" + "," + "dup_id" + "," + "burst_dup_id" + ","
                            + "burst_id" + "," + "device_priority FROM FILES_DEVICES " + "WHERE media_type=1;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS VIDEOS AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "album," + "artist," + "bookmark," + "bucket_display_name," + "bucket_id," + "category,"
                            + "date_added," + "date_modified," + "datetaken," + "description," + "_display_name," + "duration,"
                            + "isprivate," + "language," + "latitude," + "longitude," + "geo_loc_locale,"
                            + "geo_loc_country," + "geo_loc_province," + "geo_loc_sub_province," + "geo_loc_locality,"
                            + "geo_loc_sub_locality," + "geo_loc_feature," + "geo_loc_thoroughfare,"
                            + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                            + "geo_loc_last_timestamp," + "mime_type," + "resolution," + "_size,"
                            + "tags," + "title," + "index_char," + "width," + "height,"
                            + "orientation," + "thumbnail_uri," + "full_uri," + "_data,"
                            + "caption_uri," + "caption_type," + "caption_index_uri," + "media_type," + "file_digest"
                            + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "is_archived" + ","
                            + "transfer_session" + "," + "cached_file_id" + ","
                            + "dup_id" + "," + "burst_dup_id" + "," + "burst_id"
                            + "," + "device_priority FROM FILES_DEVICES "
                            + "WHERE media_type=3;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS ALL_MEDIA AS " + "SELECT " + "FILE_KEYWORD_DETAIL._id AS _id, "
                            + "title, "
                            + "FILE_KEYWORD_DETAIL.device_id AS device_id, "
                            + "media_type, " + "mime_type, " + "_display_name, " + "source_media_id, " + "full_uri, " + "_data, "
                            + "thumbnail_uri, " + "width, " + "is_archived, "
                            + "transfer_session, "
                            + "cached_file_id, " + "height, " + "date_added, " + "date_modified, " + "_size, "
                            + "index_char, " + "description, " + "latitude, " + "longitude, " + "bucket_id, " + "bucket_display_name, "
                            + "group_id, " + "orientation, "
                            + "geo_loc_locale,"
                            + "geo_loc_country,"
                            + "geo_loc_province,"
                            + "geo_loc_sub_province,"
                            + "geo_loc_locality,"
                            + "geo_loc_sub_locality,"
                            + "geo_loc_feature,"
                            + "geo_loc_thoroughfare,"
                            + "geo_loc_sub_thoroughfare,"
                            + "geo_loc_premises,"
                            + "geo_loc_last_timestamp,"
                            + "datetaken, " + "bookmark, " + "duration, "
                            + "caption_type, " + "caption_uri, " + "caption_index_uri, " + "resolution, "
                            + "ARTISTS.artist AS artist, "
                            + "artist_id, "
                            + "artist_index_char, "
                            + "ALBUMS.album AS album, "
                            + "album_id, "
                            + "album_artist, "
                            + "album_index_char, "
                            + "source_album_id, " + "unique_key, " + "dup_id, " + "burst_dup_id, " + "burst_id, " + "device_priority, "
                            + "file_digest, "
                            + "keyword, "
                            + "keyword_type, " + "keyword_id, " + "keyword_map_id, is_personal "
                            + "FROM (FILE_KEYWORD_DETAIL LEFT OUTER JOIN ARTISTS ON "
                            + "FILE_KEYWORD_DETAIL.artist_id=ARTISTS._id) "
                            + "LEFT OUTER JOIN ALBUMS ON FILE_KEYWORD_DETAIL.album_id=ALBUMS._id;");
                }

                // Existing sessions get NULL for the new column.
                if (oldVersion < 87) {
                    addColumn(database, "FILE_TRANSFER_SESSIONS", "currentTransferSize INTEGER");
                }

                // The view is dropped first because IF NOT EXISTS alone would keep the older
                // GENRES_AGGREGATE definition.
                if (oldVersion < 88) {
                    dropView(database, "GENRES_AGGREGATE");
                    database.execSQL("CREATE VIEW IF NOT EXISTS GENRES_AGGREGATE AS " + "SELECT "
                            + "GENRES.*,"
                            + "GENRE_MEMBERS.audio_id,"
                            + "title,"
                            + "source_media_id,"
                            + "album_id,"
                            + "artist_id,"
                            + "thumbnail_uri,"
                            + "source_album_id,"
                            + "device_id,"
                            + "dup_id " + "FROM (AUDIO INNER JOIN GENRE_MEMBERS ON "
                            + "AUDIO._id=GENRE_MEMBERS.audio_id) "
                            + "INNER JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id ORDER BY title COLLATE LOCALIZED DESC");
                }

                // Adds geo_loc_last_timestamp and rebuilds the three views that list it by name.
                if (oldVersion < 89) {
                    addColumn(database, "FILES", "geo_loc_last_timestamp INTEGER");
                    dropView(database, "ALL_MEDIA");
                    dropView(database, "IMAGES");
                    dropView(database, "VIDEOS");

                    database.execSQL("CREATE VIEW IF NOT EXISTS ALL_MEDIA AS " + "SELECT " + "FILE_KEYWORD_DETAIL._id AS _id, "
                            + "title, "
                            + "FILE_KEYWORD_DETAIL.device_id AS device_id, "
                            + "media_type, " + "mime_type, " + "_display_name, " + "source_media_id, " + "full_uri, " + "_data, "
                            + "thumbnail_uri, " + "width, " + "is_archived, "
                            + "transfer_session, "
                            + "cached_file_id, " + "height, " + "date_added, " + "date_modified, " + "_size, "
                            + "index_char, " + "description, " + "latitude, " + "longitude, " + "bucket_id, " + "bucket_display_name, "
                            + "group_id, " + "orientation, "
                            + "geo_loc_locale,"
                            + "geo_loc_country,"
                            + "geo_loc_province,"
                            + "geo_loc_sub_province,"
                            + "geo_loc_locality,"
                            + "geo_loc_sub_locality,"
                            + "geo_loc_feature,"
                            + "geo_loc_thoroughfare,"
                            + "geo_loc_sub_thoroughfare,"
                            + "geo_loc_premises,"
                            + "geo_loc_last_timestamp,"
                            + "datetaken, " + "bookmark, " + "duration, "
                            + "caption_type, " + "caption_uri, " + "caption_index_uri, " + "resolution, "
                            + "ARTISTS.artist AS artist, "
                            + "artist_id, "
                            + "artist_index_char, "
                            + "ALBUMS.album AS album, "
                            + "album_id, "
                            + "album_artist, "
                            + "album_index_char, "
                            + "source_album_id, " + "unique_key, " + "dup_id, " + "burst_dup_id, " + "burst_id, " + "device_priority, "
                            + "file_digest, "
                            + "keyword, "
                            + "keyword_type, " + "keyword_id, " + "keyword_map_id, is_personal "
                            + "FROM (FILE_KEYWORD_DETAIL LEFT OUTER JOIN ARTISTS ON "
                            + "FILE_KEYWORD_DETAIL.artist_id=ARTISTS._id) "
                            + "LEFT OUTER JOIN ALBUMS ON FILE_KEYWORD_DETAIL.album_id=ALBUMS._id;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS IMAGES AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "bucket_display_name," + "bucket_id," + "date_added," + "date_modified," + "datetaken," + "description,"
                            + "_display_name," + "isprivate," + "latitude," + "longitude," + "geo_loc_locale," + "geo_loc_country,"
                            + "geo_loc_province," + "geo_loc_sub_province," + "geo_loc_locality," + "geo_loc_sub_locality,"
                            + "geo_loc_feature," + "geo_loc_thoroughfare," + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                            + "geo_loc_last_timestamp," + "mime_type," + "orientation," + "picasa_id," + "_size,"
                            + "title," + "index_char," + "width," + "height,"
                            + "thumbnail_uri," + "full_uri," + "_data,"
                            + "media_type," + "group_id," + "file_digest" + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "is_archived" + "," + "transfer_session" + ","
                            + "cached_file_id" + "," + "dup_id" + "," + "burst_dup_id" + ","
                            + "burst_id" + "," + "device_priority FROM FILES_DEVICES " + "WHERE media_type=1;");

                    database.execSQL("CREATE VIEW IF NOT EXISTS VIDEOS AS " + "SELECT _id," + "device_id," + "source_media_id,"
                            + "album," + "artist," + "bookmark," + "bucket_display_name," + "bucket_id," + "category,"
                            + "date_added," + "date_modified," + "datetaken," + "description," + "_display_name," + "duration,"
                            + "isprivate," + "language," + "latitude," + "longitude," + "geo_loc_locale,"
                            + "geo_loc_country," + "geo_loc_province," + "geo_loc_sub_province," + "geo_loc_locality,"
                            + "geo_loc_sub_locality," + "geo_loc_feature," + "geo_loc_thoroughfare,"
                            + "geo_loc_sub_thoroughfare," + "geo_loc_premises,"
                            + "geo_loc_last_timestamp," + "mime_type," + "resolution," + "_size,"
                            + "tags," + "title," + "index_char," + "width," + "height,"
                            + "orientation," + "thumbnail_uri," + "full_uri," + "_data,"
                            + "caption_uri," + "caption_type," + "caption_index_uri," + "media_type," + "file_digest"
                            + "," + "file_digest_size" + "," + "file_digest_time"
                            + "," + "unique_key" + "," + "is_archived" + ","
                            + "transfer_session" + "," + "cached_file_id" + ","
                            + "dup_id" + "," + "burst_dup_id" + "," + "burst_id"
                            + "," + "device_priority FROM FILES_DEVICES "
                            + "WHERE media_type=3;");
                }

                // Re-encodes geo_loc_locale for the local device's files. It finds the first
                // DEVICES row whose transport_type is LOCAL, reads one row per distinct locale,
                // and asks roundEncodedKey for a new key from that row's latitude and longitude.
                if (oldVersion < 90) {
                    Cursor cursor = database.query("DEVICES", new String[] { "_id" }, "transport_type=?",
                            new String[] { SlinkDeviceTransportType.LOCAL.toString() }, null, null, null, null);
                    // Stays null when no LOCAL device row exists, and in that case the whole step
                    // is skipped.
                    String localDeviceId = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            localDeviceId = cursor.getString(0);
                        }
                        cursor.close();
                    }

                    if (localDeviceId != null) {

                        // GROUP BY geo_loc_locale returns each locale once. SQLite fills latitude
                        // and longitude from one row of each group, so all files sharing a locale
                        // are re-keyed from that one sample position.
                        cursor =
                                database.query("FILES", new String[] { "latitude", "longitude",
                                        "geo_loc_locale" }, "geo_loc_locale IS NOT NULL AND "
                                        + "device_id=?", new String[] { localDeviceId }, "geo_loc_locale",
                                        null, null);
                        Map<String, String> idToGeoLocMap = new HashMap<>();
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String oldLocaleEncoding = cursor.getString(2);
                                String newEncodingValue =
                                        LocalMediaReverseGeolocationService.roundEncodedKey(oldLocaleEncoding, cursor.getDouble(0),
                                                cursor.getDouble(1));

                                // Only keys that are non-null and actually changed are collected.
                                // The map goes from old key to new key, so each distinct old key
                                // produces one UPDATE.
                                if (newEncodingValue != null && !oldLocaleEncoding.equals(newEncodingValue)) {
                                    LOG.debug("Reformatting geo-location locale from:{} to:{}", oldLocaleEncoding, newEncodingValue);
                                    idToGeoLocMap.put(oldLocaleEncoding, newEncodingValue);
                                }
                            }
                            cursor.close();
                        }

                        // All rewrites run in one transaction; if an update throws,
                        // setTransactionSuccessful is never reached and endTransaction rolls them
                        // all back. Example: if locale A maps to B, one UPDATE rewrites every
                        // local-device FILES row with locale A to B.
                        if (idToGeoLocMap.size() > 0) {
                            database.beginTransaction();
                            try {
                                Set<Map.Entry<String, String>> entrySet = idToGeoLocMap.entrySet();
                                ContentValues values = new ContentValues();
                                for (Map.Entry<String, String> geoLocation : entrySet) {
                                    values.put("geo_loc_locale", geoLocation.getValue());
                                    // The same ContentValues is reused, and each put replaces
                                    // geo_loc_locale before the next UPDATE.
                                    database.update("FILES", values, "geo_loc_locale=? AND "
                                            + "device_id=?", new String[] { geoLocation.getKey(), localDeviceId });

                                }
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                }

                if (oldVersion < 91) {
                    // Existing sessions get NULL for controlDeviceId.
                    addColumn(database, "FILE_TRANSFER_SESSIONS", "controlDeviceId INTEGER");
                }

                // Creates GEO_LOCATION and its locale index, then seeds the table from the locales
                // already stored in FILES. Fresh databases get the same table, index and seeding
                // from onCreate.
                if (oldVersion<92){
                    if  (LOG.isTraceEnabled()) {
                        LOG.trace("::onUpgrade(): Calling createGeoLocationTable()");
                    }

                    // create the new geo location table
                    database.execSQL(createGeoLocationTableSql());
                    database.execSQL(createIndexSql("GEO_LOCATION_GEO_LOC_LOCALE_IDX", "GEO_LOCATION", "geo_loc_locale"));
                    insertIntoGeoLocationTable2(database);
                }

                if (oldVersion < 93) {
                    limitGeoLocationToDecimalPlaces2(database);

                    limitGeoLocationTablePrecision(database);
                }

                // The stored version is only written once every step has succeeded; a throwing
                // step skips this and goes to the wipe.
                database.setVersion(VERSION);
            } catch (final SQLiteException e) {
                LOG.warn("Failed to upgrade database, will perform wipe.", e);
                onDowngrade(database, oldVersion, newVersion);
            }
        }

        /**
         * Takes a full column definition such as "udn_wifi TEXT". SQLite throws if the column
         * exists, and the new column is NULL in existing rows unless the definition has a DEFAULT.
         */
        private static void addColumn(final SQLiteDatabase database, final String table, final String columnDefinition) {
            database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columnDefinition + ";");
        }

        /**
         * IF EXISTS makes each drop helper a no-op when the object is absent. SQLite still throws
         * when the name exists as the other kind of object, and dropViewOrTable relies on that.
         */
        private static void dropTable(final SQLiteDatabase database, final String table) {
            database.execSQL("DROP TABLE IF EXISTS " + table + ";");
        }

        private static void dropView(final SQLiteDatabase database, final String view) {
            database.execSQL("DROP VIEW IF EXISTS " + view + ";");
        }

        private static void dropIndex(final SQLiteDatabase database, final String index) {
            database.execSQL("DROP INDEX IF EXISTS " + index + ";");
        }

        private static void dropTrigger(final SQLiteDatabase database, final String trigger) {
            database.execSQL("DROP TRIGGER IF EXISTS " + trigger + ";");
        }

        /**
         * Example: "IMAGES_JOURNAL" yields CREATE TABLE IF NOT EXISTS IMAGES_JOURNAL with an
         * autoincrement _id plus media_id, is_delete, orig_journal_id and timestamp.
         */
        private static String journalTableSql(final String name) {
            return "CREATE TABLE IF NOT EXISTS " + name + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "media_id TEXT,"
                    + "is_delete INTEGER," + "orig_journal_id INTEGER," + "timestamp INTEGER);";
        }

        /**
         * Joins KEYWORDS and KEYWORD_MAP to the given table, matching table.idColumn to
         * KEYWORD_MAP.file_id. Example: ("IMAGE_KEYWORD_DETAIL", "IMAGES", "_id") yields IMAGES.*
         * plus file_id, keyword_id, keyword_type, keyword, and KEYWORD_MAP._id as keyword_map_id.
         */
        private static String keywordDetailViewSql(final String name, final String table, final String idColumn) {
            return "CREATE VIEW IF NOT EXISTS " + name + " AS SELECT " + table + ".*,"
                    + "file_id,keyword_id,keyword_type,keyword,KEYWORD_MAP._id AS keyword_map_id "
                    + "FROM (KEYWORDS INNER JOIN KEYWORD_MAP ON KEYWORDS._id=keyword_id) INNER JOIN " + table + " ON " + table + "."
                    + idColumn + "=KEYWORD_MAP.file_id;";
        }

        /**
         * name and value are concatenated into literal SQL, so neither may contain a single quote.
         * The callers pass fixed names with "0" or a millisecond count. Any failure, such as a
         * duplicate name, is logged and swallowed so the rest of onCreate still runs.
         */
        private static void insertIntegrityRecord(final SQLiteDatabase db, final String name, final String value) {
            try {
                final String insertCmd = "INSERT INTO db_integrity(name,value) " + "VALUES ('" + name + "','" + value + "');";

                db.execSQL(insertCmd);

            } catch (final Exception e) {
                LOG.error("::insertIntoDbIntegrityTable: Failed to insert into DB integrity table.", e);
            }
        }

        /**
         * Does the same pass as the version-90 step but uses truncateEncodedKey. It finds the
         * LOCAL device, collects old-to-new keys from one FILES row per distinct locale, and
         * rewrites them in one transaction. Nothing changes when there is no LOCAL device or no
         * key differs.
         */
        private static void limitGeoLocationToDecimalPlaces2(final SQLiteDatabase database) throws SQLException {
            if  (LOG.isTraceEnabled()) {
                LOG.trace("Enter limitGeoLocationToDecimalPlaces()");
            }

            String localDeviceId = null;
            Cursor cursor = database.query("DEVICES", new String[] { "_id" }, "transport_type=?",
                    new String[] { SlinkDeviceTransportType.LOCAL.toString() }, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    localDeviceId = cursor.getString(0);
                }
                cursor.close();
            }

            if (localDeviceId != null) {

                cursor =
                        database.query("FILES", new String[] { "latitude", "longitude",
                                "geo_loc_locale" }, "geo_loc_locale IS NOT NULL AND " + "device_id"
                                + "=?", new String[] { localDeviceId }, "geo_loc_locale", null, null);
                Map<String, String> idToGeoLocMap = new HashMap<>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String oldLocaleEncoding = cursor.getString(2);
                        String newEncodingValue =
                                LocalMediaReverseGeolocationService.truncateEncodedKey(oldLocaleEncoding, cursor.getDouble(0),
                                        cursor.getDouble(1));

                        if  (LOG.isTraceEnabled()) {
                            LOG.trace("::limitGeoLocationToDecimalPlaces() - oldLocaleEncoding:{} newEncodingValue:{}", oldLocaleEncoding, newEncodingValue);
                        }
                        // Unchanged or null results are left out, so the UPDATE loop touches only
                        // keys that really move.
                        if (newEncodingValue != null && !oldLocaleEncoding.equals(newEncodingValue)) {
                            LOG.debug("Reformatting geo-location locale from:{} to:{}", oldLocaleEncoding, newEncodingValue);
                            idToGeoLocMap.put(oldLocaleEncoding, newEncodingValue);
                        }
                    }
                    cursor.close();
                }

                if (idToGeoLocMap.size() > 0) {
                    database.beginTransaction();
                    try {
                        Set<Map.Entry<String, String>> entrySet = idToGeoLocMap.entrySet();
                        ContentValues values = new ContentValues();
                        for (Map.Entry<String, String> geoLocation : entrySet) {
                            values.put("geo_loc_locale", geoLocation.getValue());
                            database.update("FILES", values, "geo_loc_locale=? AND "
                                    + "device_id=?", new String[] { geoLocation.getKey(), localDeviceId });

                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        }

        /**
         * Applies truncateEncodedKey to every GEO_LOCATION row that has a locale. Unlike the FILES
         * pass, it is keyed by row _id, so each row is re-encoded from its own latitude and
         * longitude rather than from a group sample.
         */
        private static void limitGeoLocationTablePrecision(final SQLiteDatabase database) throws SQLException {
            if  (LOG.isTraceEnabled()) {
                LOG.trace("Enter limitGeoLocationDecimalPlacesGeoLocTable()");
            }

            Cursor cursor = database.query("GEO_LOCATION", new String[] { "_id",
                    "latitude", "longitude", "geo_loc_locale" },
                    "geo_loc_locale IS NOT NULL", null, null, null, null);
            Map<String, String> idToGeoLocMap = new HashMap<>();
            if (cursor != null) {
                if  (LOG.isTraceEnabled()) {
                    LOG.trace("::limitGeoLocationDecimalPlacesGeoLocTable() - No of records inGeoLocTable:{}", cursor.getCount());
                }
                while (cursor.moveToNext()) {
                    // Columns are read by their position in the projection above: _id, latitude,
                    // longitude, then geo_loc_locale.
                    int id = cursor.getInt(0);
                    double latitude = cursor.getDouble(1);
                    double longitude = cursor.getDouble(2);
                    String oldLocaleEncoding = cursor.getString(3);
                    String newEncodingValue =
                            LocalMediaReverseGeolocationService.truncateEncodedKey(oldLocaleEncoding, latitude, longitude);

                    if  (LOG.isTraceEnabled()) {
                        LOG.trace("::limitGeoLocationDecimalPlacesGeoLocTable() - oldLocaleEncoding:{} newEncodingValue:{}",
                                oldLocaleEncoding, newEncodingValue);
                    }

                    if (newEncodingValue != null && !oldLocaleEncoding.equals(newEncodingValue)) {
                        LOG.debug("Reformatting geo-location locale from:{} to:{}", oldLocaleEncoding, newEncodingValue);

                        // The id is stored as a string to serve as the whereArg. Example: row 12
                        // is updated with _id='12', which SQLite compares as the integer 12
                        // because the column has integer affinity.
                        idToGeoLocMap.put(Integer.toString(id), newEncodingValue);
                    }
                }

                cursor.close();
            } else {
                if  (LOG.isTraceEnabled()) {
                    LOG.trace("::limitGeoLocationDecimalPlacesGeoLocTable() - cursor is null");
                }
            }

            // All row updates commit together, or none do if an update throws before
            // setTransactionSuccessful.
            if (idToGeoLocMap.size() > 0) {
                database.beginTransaction();
                try {
                    Set<Map.Entry<String, String>> entrySet = idToGeoLocMap.entrySet();

                    for (Map.Entry<String, String> geoLocation : entrySet) {
                        // A fresh ContentValues is used per row, holding only the new locale.
                        ContentValues values = new ContentValues();
                        values.put("geo_loc_locale", geoLocation.getValue());

                        if  (LOG.isTraceEnabled()) {
                            LOG.trace("_id:{} GEO_LOC_LOCALE:{}", geoLocation.getKey(), geoLocation.getValue());
                        }

                        database.update("GEO_LOCATION", values, "_id=?",
                                new String[] { geoLocation.getKey() });
                    }


                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } else {
                if  (LOG.isTraceEnabled()) {
                    LOG.trace("::limitGeoLocationDecimalPlacesGeoLocTable() idToGeoLocMap size is 0");
                }
            }
        }

        /**
         * Finds the distinct first characters of titleColumn among rows that have no index yet.
         * For each character, it sets indexColumn to LanguageUtil.getSectionLetter of that
         * character on every still-unindexed row whose title starts with it.
         */
        private static void fillFirstLetterIndex(final SQLiteDatabase database, final String table, final String indexColumn,
                final String titleColumn) throws SQLException {

            // Fill in any rows that are missing the first-letter index, one leading character at a time.
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            // substr(title,1,1) yields the first character. Aliasing it as <title>_trunc lets
            // GROUP BY return each leading character once.
            sb.append("substr(").append(titleColumn).append(",1, 1) AS ").append(titleColumn).append("_trunc");
            sb.append(" FROM ").append(table);
            sb.append(" WHERE ").append(indexColumn).append(" IS NULL AND ").append(titleColumn).append(" IS NOT NULL");
            sb.append(" GROUP BY ");
            sb.append(titleColumn).append("_trunc");
            sb.append(";");

            final String sqlStr = sb.toString();
            final Cursor cursor = database.rawQuery(sqlStr, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String truncated = cursor.getString(0);
                    // An empty title gives an empty substring, which is skipped, so those rows
                    // keep a NULL index.
                    if (StringUtils.isNotEmpty(truncated)) {
                        // Example: for first character "a" this yields UPDATE FILES SET index_char
                        // = '<letter>' WHERE title LIKE 'a%' AND index_char IS NULL. SQLite's LIKE
                        // ignores ASCII case, so titles starting with "A" can be filled by the "a"
                        // pass, and the IS NULL test stops the later "A" pass from changing them
                        // again.
                        final String updateSql =
                                "UPDATE " + table + " SET " + indexColumn + " = '"
                                        + Character.toString(LanguageUtil.getSectionLetter(truncated)) + "' WHERE " + titleColumn + " LIKE "
                                        + DatabaseUtils.sqlEscapeString(truncated + "%") + " AND " + indexColumn + " IS NULL;";
                        database.execSQL(updateSql);
                    }
                }
                cursor.close();
            }
        }

        /**
         * Example: ("FILES_SIZE_INDEX", "FILES", "_size") gives CREATE INDEX IF NOT EXISTS
         * FILES_SIZE_INDEX ON FILES(_size);
         */
        private static String createIndexSql(final String indexName, final String tableName, final String columnName) {
            return "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(" + columnName + ");";
        }

        /**
         * Each row holds one position with its geo_loc_* address parts. The callers create the
         * geo_loc_locale index separately, right after this table.
         */
        private static String createGeoLocationTableSql() {
            if  (LOG.isTraceEnabled()) {
                LOG.trace("Enter ::createGeoLocationTable()");
            }

          return "CREATE TABLE IF NOT EXISTS GEO_LOCATION ("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "latitude DOUBLE,"
              + "longitude DOUBLE,"
              + "geo_loc_locale TEXT,"
              + "geo_loc_country TEXT,"
              + "geo_loc_province TEXT,"
              + "geo_loc_sub_province TEXT,"
              + "geo_loc_locality TEXT,"
              + "geo_loc_sub_locality TEXT,"
              + "geo_loc_feature TEXT,"
              + "geo_loc_thoroughfare TEXT,"
              + "geo_loc_sub_thoroughfare TEXT,"
              + "geo_loc_premises TEXT"
              +  ");";
        }

        /**
         * Copies one row per distinct non-null geo_loc_locale from FILES into GEO_LOCATION with a
         * single INSERT ... SELECT; the other columns come from one file of each group. Errors are
         * logged and swallowed, so the calling create or upgrade goes on. GEO_LOCATION has no
         * unique constraint, so a second run adds duplicate locale rows.
         */
        private static void insertIntoGeoLocationTable2(final SQLiteDatabase database) throws SQLException {

            if  (LOG.isTraceEnabled()) {
                LOG.trace("Enter insertIntoGeoLocationTable()");
            }

            try {
                String insertCmd = "INSERT INTO GEO_LOCATION("
                    + "latitude,"
                    + "longitude,"
                    + "geo_loc_locale,"
                    + "geo_loc_country,"
                    + "geo_loc_province,"
                    + "geo_loc_sub_province,"
                    + "geo_loc_locality,"
                    + "geo_loc_sub_locality,"
                    + "geo_loc_feature,"
                    + "geo_loc_thoroughfare,"
                    + "geo_loc_sub_thoroughfare,"
                    + "geo_loc_premises"
                    + ") "
                    + "SELECT "
                    + "latitude,"
                    + "longitude,"
                    + "geo_loc_locale,"
                    + "geo_loc_country,"
                    + "geo_loc_province,"
                    + "geo_loc_sub_province,"
                    + "geo_loc_locality,"
                    + "geo_loc_sub_locality,"
                    + "geo_loc_feature,"
                    + "geo_loc_thoroughfare,"
                    + "geo_loc_sub_thoroughfare,"
                    + "geo_loc_premises "
                    + "FROM FILES "
                    + "WHERE geo_loc_locale IS NOT NULL "
                    + "GROUP BY geo_loc_locale";

                if  (LOG.isTraceEnabled()) {
                    LOG.trace("::insertIntoGeoLocationTable(): insertCmd:{}", insertCmd);
                }

                database.execSQL(insertCmd);

            } catch (final Exception e) {
                LOG.error("::insertIntoDbIntegrityTable: Failed to insert into DB integrity table.", e);
            }
        }

    }

    /**
     * Maps the first URI path segment to its MediaTable; for example, .../image/entry/5 is served
     * by the "image" entry. A segment missing from the map yields null. The map is filled once in
     * the static block and afterwards only read.
     */
    private static final Map<String, MediaTable> tables = new HashMap<>();
    static {
        tables.put("device", DeviceTable.Holder.INSTANCE);

        tables.put("files", FilesTable.Holder.INSTANCE);

        tables.put("document", DocumentTable.getInstance());
        tables.put("document_cross_device", DocumentCrossDeviceTable.getInstance());
        tables.put("image", ImageTable.getInstance());
        tables.put("image_cross_device", ImageCrossDeviceTable.getInstance());
        tables.put("image_burst_shot", ImageBurstShotTable.getInstance());
        tables.put("video", VideoTable.getInstance());
        tables.put("audio", AudioTable.getInstance());
        tables.put("audio_cross_device", AudioCrossDeviceTable.getInstance());

        tables.put("album", AlbumTable.getInstance());
        tables.put("artist", ArtistTable.getInstance());
        tables.put("genre", GenreTable.getInstance());

        tables.put("document_journal", DocumentJournalTable.getInstance());
        tables.put("audio_journal", AudioJournalTable.getInstance());
        tables.put("image_journal", ImageJournalTable.getInstance());
        tables.put("video_journal", VideoJournalTable.getInstance());
        tables.put("genre_members", GenreMembersTable.Holder.INSTANCE);
        tables.put("genre_members_sync", GenreMembersSyncTable.Holder.INSTANCE);

        tables.put("db_integrity", DbIntegrityTable.getInstance());

        tables.put("all", AllMediaTable.Holder.INSTANCE);

        tables.put("fileTransferSessions", FileTransferSessionsTable.Holder.INSTANCE);

        tables.put("keywords", KeywordsTable.Holder.INSTANCE);
        tables.put("file_keywords", FileKeywordsTable.Holder.INSTANCE);
        tables.put("image_keywords", ImageKeywordsTable.Holder.INSTANCE);
        tables.put("audio_keywords", AudioKeywordsTable.Holder.INSTANCE);
        tables.put("video_keywords", VideoKeywordsTable.Holder.INSTANCE);
        tables.put("document_keywords", DocumentKeywordsTable.Holder.INSTANCE);

        tables.put("geolocation", GeolocationTable.getInstance());
    }

    /**
     * These are the codes URI_MATCHER returns. Each code selects a branch in query, getType,
     * delete and the other entry points, and only their distinctness matters.
     */
    private static final int FIND = 1;

    private static final int FIND_ID = 2;

    private static final int FIND_DEVICE_ID = 3;

    private static final int CLEANUP = 4;

    private static final int TMP_FILE_FIND_ID = 6;

    private static final int TMP_FILE_FIND_GROUPING_UNIQUE = 7;

    private static final int CACHE_FIND_ID = 14;

    private static final int FIND_GENERAL_GROUPING = 15;

    private static final int FIND_GENERAL_GROUPING_BEST_DEVICE = 16;

    private static final int FIND_FILE_ID_GROUPING = 9;

    private static final int FIND_DIGEST_GROUPING = 8;

    private static final int FIND_DATETAKEN_GROUPING = 10;

    private static final int FIND_LOCATION_GROUPING = 11;

    private static final int SEARCH_SUGGEST_QUERY = 12;

    private static final int SEARCH_SUGGEST_REGEX_QUERY = 13;

    /**
     * "*" matches one path segment of any text, and "#" one segment of digits. Example:
     * image/entry/42 gives FIND_ID with path segments [image, entry, 42].
     * image/general_grouping/bucket_id gives FIND_GENERAL_GROUPING with bucket_id as the GROUP BY
     * column.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The literal first segments are registered before the "*" table patterns. UriMatcher
        // takes the first child that matches each segment, so URIs starting with thumb_cache or
        // tmpFiles resolve here rather than as table names.
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "thumb_cache/*", CACHE_FIND_ID);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "tmpFiles/entry/*", TMP_FILE_FIND_ID);

        // The regex variant differs only by the flag passed to SearchSuggestCursor in query.
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "search_suggest/search_suggest_regex_query/*",
                SEARCH_SUGGEST_REGEX_QUERY);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "search_suggest/search_suggest_query/*", SEARCH_SUGGEST_QUERY);

        // A bare table segment, such as audio, gives FIND and applies no extra filter.
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*", FIND);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/datetaken_grouping", FIND_DATETAKEN_GROUPING);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/digest_grouping", FIND_DIGEST_GROUPING);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/unique_grouping", TMP_FILE_FIND_GROUPING_UNIQUE);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/file_id_grouping", FIND_FILE_ID_GROUPING);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/location_grouping", FIND_LOCATION_GROUPING);
        // Only numeric ids match. entry/abc gives NO_MATCH, and each entry point then throws
        // IllegalArgumentException.
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/entry/#", FIND_ID);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/device/#", FIND_DEVICE_ID);
        // Only delete handles this code; query, insert and update reject it.
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/cleanup/#", CLEANUP);

        // The third segment names the GROUP BY column, and the best-device variant also keeps only
        // the lowest device_priority row per group.
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/general_grouping/*", FIND_GENERAL_GROUPING);
        URI_MATCHER.addURI("com.bridatix.asp.provider.ASPMedia", "*/general_grouping_best_device/*",
                FIND_GENERAL_GROUPING_BEST_DEVICE);
    }

    public ASPMediaStoreProvider() {}

    /**
     * Created in onCreate. Every entry point assumes it is set.
     */
    private DatabaseHelper dbHelper;

    /**
     * Creating the helper does not open the file; the first getReadableDatabase or
     * getWritableDatabase call does. The locale receiver stays registered for the provider's
     * lifetime.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        final IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        getContext().registerReceiver(localeReceiver, filter);
        return true;
    }

    /**
     * Non-null only while applyBatch or bulkInsert has a write transaction open; both clear it in
     * a finally block. bulkInsert hands it to the table through TableContext.
     */
    private BatchTransactionListener batchTransaction = null;

    /**
     * On a system locale change, sets the SQLite locale that COLLATE LOCALIZED uses. It then
     * notifies observers of the URI that ASPMediaStore builds for an empty path.
     */
    public BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final Locale locale = Locale.getDefault();
            // getWritableDatabase opens the database first if no request has opened it yet.
            dbHelper.getWritableDatabase().setLocale(locale);
            getContext().getContentResolver().notifyChange(ASPMediaStore.buildContentUri(StringUtils.EMPTY), null);
        }
    };

    /**
     * Only the device table is restricted, and only by UID: any caller whose UID differs from this
     * app's gets an SQLException. Binder.getCallingUid returns the app's own UID for in-process
     * calls, so the app itself passes. Other table names, including null, pass without a check.
     */
    private void checkAccess(final String tableName) {
        if ("device".equals(tableName)) {
            if (Binder.getCallingUid() != getContext().getApplicationInfo().uid) {
                LOG.warn("External application {} is trying to access {}", Binder.getCallingUid(), tableName);
                throw new SQLException("External access to " + tableName + " is forbidden");
            }
        }
    }

    /**
     * Turns the URI into a table name plus optional WHERE, GROUP BY and HAVING parts. It merges
     * them into the caller's selection and delegates to the table while holding a read token.
     * Failures inside the table query are logged, and null is returned instead of an exception.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, String selection, String[] selectionArgs, final String sortOrder) {
        String tableName = null;
        String groupBy = null;
        String having = null;
        String where = null;
        final int token = URI_MATCHER.match(uri);
        switch (token) {
            case FIND:
                // The first path segment is the key into the tables map.
                tableName = uri.getPathSegments().get(0);
                break;
            case FIND_ID:
                tableName = uri.getPathSegments().get(0);
                where = "_id=?";
                // The id is appended after any caller args because where is appended after the
                // caller's selection below. Example: selection "title=?" with ["x"] on
                // image/entry/7 becomes "(title=?) AND _id=?" with ["x", "7"].
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(2));
                break;
            case FIND_DEVICE_ID:
                tableName = uri.getPathSegments().get(0);
                where = "device_id=?";
                // The device id from the third segment binds to device_id=?, the same way the
                // entry id does.
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(2));
                break;
            case FIND_LOCATION_GROUPING:
                tableName = uri.getPathSegments().get(0);
                // Gives one row per country, province, locality and sub-locality combination.
                // HAVING date_added=MAX(date_added) keeps the most recently added item as each
                // group's representative.
                groupBy = "geo_loc_country"
                    + "," + "geo_loc_province"
                    + "," + "geo_loc_locality"
                    + "," + "geo_loc_sub_locality";
                having = "date_added" + "=MAX(" + "date_added" + ')';
                break;
            case FIND_GENERAL_GROUPING_BEST_DEVICE: {
                // Sets only HAVING and falls through, so the general case below supplies the table
                // and the GROUP BY column.
                having = "device_priority" + " = MIN(" + "device_priority" + ')';
            }
                // fall through
            case FIND_GENERAL_GROUPING: {
                tableName = uri.getPathSegments().get(0);
                // Example: video/general_grouping_best_device/dup_id groups by dup_id and keeps
                // the row from the lowest device_priority device.
                groupBy = uri.getPathSegments().get(2);
            }
                break;
            case FIND_FILE_ID_GROUPING: {
                tableName = uri.getPathSegments().get(0);
                groupBy = "_id";
                // The keyword views have one row per file-keyword pair. Grouping on _id with
                // MIN(keyword_type) collapses them to one row per file.
                having = "keyword_type" + " = MIN(" + "keyword_type" + ')';
            }
                break;
            case FIND_DATETAKEN_GROUPING: {
                tableName = uri.getPathSegments().get(0);
                groupBy = "date_code";
            }
                break;
            case FIND_DIGEST_GROUPING: {
                tableName = uri.getPathSegments().get(0);
                // Groups rows by file_digest, one row per digest value.
                groupBy = "file_digest";
            }
                break;
            case TMP_FILE_FIND_GROUPING_UNIQUE:
                tableName = uri.getPathSegments().get(0);
                // Groups rows by unique_key.
                groupBy = "unique_key";
                break;
            case CACHE_FIND_ID:
                // Thumbnail-cache URIs are only opened as files; queries on them return no cursor.
                return null;
            case TMP_FILE_FIND_ID: {
                // Temporary-file URIs skip the database and get a cursor over the resolved file.
                final File file = ASPMediaStore.TemporaryFiles.getFileForUri(uri);
                return new TemporaryFileCursor(file);
            }
            case SEARCH_SUGGEST_QUERY:
            case SEARCH_SUGGEST_REGEX_QUERY:
                // Both suggestion codes build the same cursor class, and the boolean selects regex
                // matching.
                return new SearchSuggestCursor(uri, this, token == SEARCH_SUGGEST_REGEX_QUERY);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The check runs before the table lookup, so a forbidden device query throws instead of
        // returning null.
        checkAccess(tableName);

        final MediaTable table = tables.get(tableName);
        Cursor cursor = null;
        if (tableName != null) {
            // The read token is released in finally even if the table throws. readLockHelper is
            // also passed into TableContext.
            final Long token_read_lock = readLockHelper.acquireReadLock();
            try {
                // The URI's condition is ANDed after the caller's selection in parentheses, which
                // keeps the caller's OR clauses from escaping it.
                if (selection == null) {
                    selection = where;
                } else if (where != null) {
                    selection = '(' + selection + ") AND " + where;
                }

                final SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor =
                        table.query(new TableContext(this, db, uri, token, readLockHelper), projection, selection, selectionArgs, sortOrder,
                                groupBy, having);
                // Registers the request URI so later notifyChange calls for it reach this cursor's
                // observers.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

            } catch (final Throwable e) {
                // Any Throwable from the table query ends here and leaves cursor null.
                LOG.error("Error in query for Uri: " + uri.toString(), e);
            } finally {
                readLockHelper.releaseReadLock(token_read_lock);
            }
        }
        return cursor;
    }

    /**
     * Directory-style URIs get the table's dir MIME type and entry URIs its item type. Temp and
     * cache files are typed from their file name, and search suggestions use SUGGEST_MIME_TYPE.
     * CLEANUP and FIND_FILE_ID_GROUPING are not listed and throw IllegalArgumentException.
     */
    @Override
    public String getType(final Uri uri) {
        boolean item = false;

        String tableName;
        switch (URI_MATCHER.match(uri)) {
            case FIND:
            case FIND_GENERAL_GROUPING:
            case FIND_GENERAL_GROUPING_BEST_DEVICE:
            case FIND_DEVICE_ID:
            case FIND_DIGEST_GROUPING:
            case FIND_DATETAKEN_GROUPING:
            case FIND_LOCATION_GROUPING:
            case TMP_FILE_FIND_GROUPING_UNIQUE:
                tableName = uri.getPathSegments().get(0);
                break;
            case FIND_ID:
                tableName = uri.getPathSegments().get(0);
                item = true;
                break;
            case TMP_FILE_FIND_ID:
            case CACHE_FIND_ID: {
                final File file = ASPMediaStore.TemporaryFiles.getFileForUri(uri);
                // Only the file name is used, to look up a MIME type by extension; the file is not
                // opened.
                return FileTypeHelper.getMimeTypeForFile(file.getName(), null);
            }
            case SEARCH_SUGGEST_QUERY:
            case SEARCH_SUGGEST_REGEX_QUERY:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        checkAccess(tableName);

        final MediaTable table = tables.get(tableName);
        // The item type is used only for FIND_ID URIs; every other table URI gets the dir type.
        return (item) ? table.getItemMimeType() : table.getDirMimeType();
    }

    @Override
    public String[] getStreamTypes(final Uri uri, final String mimeTypeFilter) {
        // The read token covers the table's stream-type lookup and is released in finally.
        final Long token_read_lock = readLockHelper.acquireReadLock();
        try {
            String[] supportedTypes = null;
            switch (URI_MATCHER.match(uri)) {
                case FIND_ID: {
                    final String tableName = uri.getPathSegments().get(0);

                    checkAccess(tableName);

                    final MediaTable table = tables.get(tableName);

                    // An unknown table name leaves supportedTypes null, so the method returns null
                    // rather than throwing.
                    if (table != null) {
                        supportedTypes = table.getStreamTypes(uri, this);
                    }
                }
                    break;
                case TMP_FILE_FIND_ID:
                case CACHE_FIND_ID: {
                    final String mimeType = getType(uri);
                    if (mimeType != null) {
                        supportedTypes = new String[] { mimeType };
                    }
                }
                    break;
            }

            if (supportedTypes == null) {
                return null;
            }

            final List<String> matchingTypes = new ArrayList<>();

            for (final String mimeType : supportedTypes) {
                if (ClipDescription.compareMimeTypes(mimeType, mimeTypeFilter)) {
                    matchingTypes.add(mimeType);
                }
            }

            return matchingTypes.toArray(new String[matchingTypes.size()]);
        } finally {
            readLockHelper.releaseReadLock(token_read_lock);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and "rwt" all throw.
        if (!"r".equals(mode)) {
            throw new IllegalArgumentException("Content is read-only.");
        }

        final Long token_read_lock = readLockHelper.acquireReadLock();
        try {
            switch (URI_MATCHER.match(uri)) {
                case FIND_ID: {
                    final String tableName = uri.getPathSegments().get(0);

                    checkAccess(tableName);

                    final MediaTable table = tables.get(tableName);

                    // The third segment is parsed as a long. A missing record becomes
                    // FileNotFoundException, the exception openFile callers expect.
                    final MediaRecord record = table.findRecord(Long.parseLong(uri.getPathSegments().get(2)), uri, this);
                    if (record == null) {
                        throw new FileNotFoundException("Media record was not found at URI: " + uri);
                    }
                    try {
                        return table.openRecord(record, this);
                    } catch (final InterruptedException e) {
                        // Restores the interrupt flag before converting the InterruptedException
                        // into the checked exception openFile may throw.
                        Thread.currentThread().interrupt();
                        throw new FileNotFoundException("Interrupted while attempting to openFile for uri " + uri);
                    }
                }
                case TMP_FILE_FIND_ID: {
                    // Temp files are opened read-only without going through the database.
                    return ParcelFileDescriptor.open(ASPMediaStore.TemporaryFiles.getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
                }
                case CACHE_FIND_ID: {
                    final MediaCache mediaCache = ServiceLocator.get(MediaCache.class);
                    // Resolves the last path segment inside the MediaCache directory, and the
                    // checks below refuse any name that resolves outside it.
                    final File cacheFile = new File(mediaCache.getDirectory(), uri.getLastPathSegment());
                    final String basePath;
                    final String filePath;
                    try {
                        // Appending the separator to the canonical base blocks prefix matches on
                        // sibling folders. Example: base /data/cache/ accepts /data/cache/a.jpg
                        // but rejects /data/cache2/a.jpg, and a segment of ../x that resolves to
                        // /data/x.
                        basePath = new File(mediaCache.getDirectory(), ".").getCanonicalPath() + File.separator;
                        filePath = cacheFile.getCanonicalPath();
                    } catch (final IOException e) {
                        throw new FileNotFoundException("Unable to resolve cache file for uri " + uri);
                    }
                    if (!filePath.startsWith(basePath)) {
                        throw new FileNotFoundException("Cache file not found for uri " + uri);
                    }
                    return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }

            // Reached by every URI code with no file behind it, such as FIND or the grouping URIs.
            throw new IllegalArgumentException("Unknown URI " + uri);
        } finally {
            readLockHelper.releaseReadLock(token_read_lock);
        }
    }

    /**
     * Bundle key under which call() returns a read-lock token and under which read_unlock expects
     * it back.
     */
    public static final String CALL_METHOD_READ_LOCK_TOKEN = "CALL_METHOD_READ_LOCK_TOKEN";

    /**
     * Method name for call() that acquires a read token.
     */
    private static final String READ_LOCK = "read_lock";

    /**
     * Method name for call() that releases a token passed in extras.
     */
    private static final String READ_UNLOCK = "read_unlock";

    /**
     * Issues Long tokens. The first is the current time in milliseconds, and each later one is one
     * higher (T, T+1, T+2), so tokens within one provider instance are distinct.
     */
    private final TokenReadWriteLock<Long> readLockHelper = new TokenReadWriteLock<Long>() {
        private long token = 0;

        @Override
        protected final Long nextToken() {
            if (token == 0) {
                token = System.currentTimeMillis();
            } else {
                ++token;
            }
            return token;
        }
    };

    /**
     * Lets another process hold the read lock across several requests: read_lock returns a token,
     * and read_unlock takes it back through extras. method_result is 0 on success, or -1 with
     * method_result_str when the lock throws IllegalStateException. Other method names go to
     * ContentProvider's default.
     */
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        Bundle result;
        if (READ_LOCK.equals(method)) {
            result = new Bundle();
            try {
                final Long token = readLockHelper.acquireReadLock();
                result.putLong(CALL_METHOD_READ_LOCK_TOKEN, token);
                result.putInt("method_result", 0);
            } catch (final IllegalStateException e) {
                LOG.error("::call method:" + method + " arg:" + arg, e);

                result.putInt("method_result", -1);
                result.putString("method_result_str", e.getMessage());
            }
        } else if (READ_UNLOCK.equals(method)) {
            result = new Bundle();
            try {
                // A missing token reads as -1 and is passed to releaseReadLock as is.
                final Long token = extras.getLong(CALL_METHOD_READ_LOCK_TOKEN, -1);
                readLockHelper.releaseReadLock(token);
                result.putInt("method_result", 0);
            } catch (final IllegalStateException e) {
                LOG.error("::call method:" + method + " arg:" + arg, e);

                result.putInt("method_result", -1);
                result.putString("method_result_str", e.getMessage());
            }
        } else {
            // Any other method name falls through to ContentProvider's default call() handling.
            result = super.call(method, arg, extras);
        }
        return result;
    }

    /**
     * If any operation is a write, the whole batch runs under the write token inside one
     * transaction, so one failure rolls back every operation. An all-read batch only takes a read
     * token.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        boolean isWriteOperation = false;
        for (int i = 0; i < operations.size(); i++) {
            final ContentProviderOperation operation = operations.get(i);
            if (operation.isWriteOperation()) {
                isWriteOperation = true;
                break;
            }
        }

        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        final Long token;
        if (isWriteOperation) {
            // Opening the database here can run onCreate or onUpgrade on first use, before the
            // lock is taken.
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            token = readLockHelper.acquireWriteLock();
            batchTransaction = new BatchTransactionListener(db);
        } else {
            // Called only to make sure the database is open; the returned instance is not kept.
            dbHelper.getReadableDatabase();
            token = readLockHelper.acquireReadLock();
        }
        try {
            if (isWriteOperation) {
                batchTransaction.begin();
            }
            int index = 0;
            try {
                for (; index < operations.size(); index++) {
                    // results is passed in so an operation can back-reference earlier results; for
                    // example, operation 2 can use the id inserted by operation 0.
                    results[index] = operations.get(index).apply(this, results, index);
                }

                if (isWriteOperation) {
                    batchTransaction.markSuccessful();
                }
            } catch (final OperationApplicationException e) {
                // index still points at the failing operation, because the loop stops before
                // incrementing it.
                final ContentProviderOperation operation = operations.get(index);
                LOG.debug("Error applying batch. Failed : " + operation, e);
                throw e;
            } finally {
                if (isWriteOperation) {
                    // Ends the transaction. Without markSuccessful it rolls back, and the
                    // listener's onCommit, which applies pending values, runs only on a commit.
                    batchTransaction.finish();
                    batchTransaction = null;
                }
            }
        } finally {
            if (isWriteOperation) {
                // The token is released by the same kind of lock it was taken from.
                readLockHelper.releaseWriteLock(token);
            } else {
                readLockHelper.releaseReadLock(token);
            }
        }

        return results;
    }

    /**
     * Inserts every value into one FIND table inside one transaction under the write token. Only
     * rows whose insert returns an id above 0 are counted. After the lock is released it notifies
     * the table URI once and each distinct device URI once. Example: three rows with device_id 7,
     * 7 and 9, all inserted, return 3 and notify the table, device 7 and device 9.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        switch (URI_MATCHER.match(uri)) {
            case FIND: {
                final String tableName = uri.getPathSegments().get(0);

                checkAccess(tableName);

                final MediaTable table = tables.get(tableName);
                final HashSet<Long> deviceIds = new HashSet<>();
                int added = 0;
                // The database is opened before the write token is taken.
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                final Long token_write_lock = readLockHelper.acquireWriteLock();
                try {
                    batchTransaction = new BatchTransactionListener(db);
                    batchTransaction.begin();
                    try {
                        // Unlike the single insert, this context is built with the batch listener
                        // rather than a URI code.
                        final TableContext ctx = new TableContext(this, db, uri, batchTransaction, readLockHelper);
                        for (int i = 0; i < values.length; i++) {
                            // device_id is read before the insert and used only for notifications;
                            // rows without it add no device URI.
                            final Long deviceId = values[i].getAsLong("device_id");
                            if (table.insert(ctx, values[i], values[i]) > 0) {
                                if (deviceId != null) {
                                    deviceIds.add(deviceId);
                                }
                                added++;
                            }
                        }
                        batchTransaction.markSuccessful();
                    } finally {
                        batchTransaction.finish();
                        batchTransaction = null;
                    }
                } finally {
                    readLockHelper.releaseWriteLock(token_write_lock);
                }

                // Nothing is notified when no row was inserted.
                if (added > 0) {
                    getContext().getContentResolver().notifyChange(table.getContentUri(), null);

                    for (final Long deviceId : deviceIds) {
                        getContext().getContentResolver().notifyChange(table.getDeviceUri(deviceId), null);
                    }
                }

                return added;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Single-row insert for FIND URIs. Returns table.getUriForId(newId) when newId is above 0,
     * otherwise null with no notification.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        switch (URI_MATCHER.match(uri)) {
            case FIND: {
                final String tableName = uri.getPathSegments().get(0);

                checkAccess(tableName);

                final MediaTable table = tables.get(tableName);
                // Read before the insert for the device notification below.
                final Long deviceId = values.getAsLong("device_id");

                long newId = -1;
                final Long token_write_lock = readLockHelper.acquireWriteLock();
                try {
                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                    newId = table.insert(new TableContext(this, db, uri, FIND, readLockHelper), values, values);
                } finally {
                    readLockHelper.releaseWriteLock(token_write_lock);
                }
                Uri newUri = null;
                // Ids of 0 or below count as failure; no URI is built and nothing is notified.
                if (newId > 0) {
                    newUri = table.getUriForId(newId);

                    getContext().getContentResolver().notifyChange(table.getContentUri(), null);
                    if (deviceId != null) {
                        getContext().getContentResolver().notifyChange(table.getDeviceUri(deviceId), null);
                    }
                }

                return newUri;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Builds the WHERE clause from the URI. It then deletes rows directly from
     * table.getTableName(), or for CLEANUP hands the device id to the table's own delete. Only the
     * table's content URI is notified, and only when at least one row was removed.
     */
    @Override
    public int delete(final Uri uri, String selection, String[] selectionArgs) {
        final int token = URI_MATCHER.match(uri);

        String tableName;
        String having = null;
        int deviceId = -1;
        boolean cleanup = false;
        switch (token) {
            case FIND:
                tableName = uri.getPathSegments().get(0);
                break;
            case FIND_ID:
                tableName = uri.getPathSegments().get(0);
                // Despite its name, having is a plain WHERE fragment that is ANDed onto the
                // caller's selection below.
                having = "_id=?";
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(2));
                break;
            case FIND_DEVICE_ID:
                tableName = uri.getPathSegments().get(0);
                deviceId = Integer.parseInt(uri.getPathSegments().get(2));
                having = "device_id=?";
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(2));
                break;
            case CLEANUP:
                tableName = uri.getPathSegments().get(0);
                deviceId = Integer.parseInt(uri.getPathSegments().get(2));
                // CLEANUP adds no WHERE fragment; the table's delete receives the device id
                // separately.
                cleanup = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        checkAccess(tableName);

        final MediaTable table = tables.get(tableName);

        // Tables that report a media-type filter get media_type=? appended, so a delete cannot
        // reach rows of other kinds in the shared table. Example: FIND_ID 7 with filter value v
        // gives "_id=? AND media_type=?" with args ["7", v].
        if (!cleanup) {
            final String mediaType = table.getMediaTypeFilter();
            if (mediaType != null) {
                if (having != null) {
                    having += " AND " + "media_type" + "=?";
                } else {
                    having = "media_type" + "=?";
                }
                selectionArgs = appendArg(selectionArgs, mediaType);
            }
        }

        if (selection == null) {
            selection = having;
        } else if (having != null) {
            // The URI conditions come after the caller's parenthesised selection, which matches
            // the order of the appended args.
            selection = '(' + selection + ") AND " + having;
        }

        int deleted = 0;
        final Long token_write_lock = readLockHelper.acquireWriteLock();
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final TableContext context = new TableContext(this, db, uri, token, readLockHelper);
            if (cleanup) {
                // The cleanup delete is delegated to the table, which receives the device id
                // parsed from the URI.
                deleted = table.delete(context, selection, selectionArgs, deviceId);
            } else {
                // Non-cleanup deletes run straight against the SQLite table or view name reported
                // by the MediaTable.
                deleted = context.database.delete(table.getTableName(), selection, selectionArgs);
            }
        } finally {
            readLockHelper.releaseWriteLock(token_write_lock);
        }

        if (deleted > 0) {
            getContext().getContentResolver().notifyChange(table.getContentUri(), null);
        }

        return deleted;
    }

    /**
     * Returns a new array with arg appended and leaves the input untouched; a null arg returns
     * args itself. Example: ["a"] plus "5" gives ["a", "5"], and null plus "5" gives ["5"].
     */
    private static String[] appendArg(final String[] args, final String arg) {
        String[] newArgs = args;
        if (arg != null) {
            final int newCount = (args != null) ? args.length + 1 : 1;
            newArgs = new String[newCount];
            if (args != null) {
                System.arraycopy(args, 0, newArgs, 0, args.length);
            }

            newArgs[newArgs.length - 1] = arg;
        }
        return newArgs;
    }

    /**
     * Like delete, it merges the URI and media-type filters into the selection, then runs the
     * table's update under the write token. The device URIs to notify come from the URI, else from
     * a device_id in values, else from table.queryIdsForUpdate.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        // Stays 0 unless the URI names an entry; it is passed to the table's update.
        long id = 0;
        String tableName;
        String having = null;
        final List<String> deviceIds = new ArrayList<>();
        final int token = URI_MATCHER.match(uri);
        switch (URI_MATCHER.match(uri)) {
            case FIND:
                tableName = uri.getPathSegments().get(0);
                break;
            case FIND_ID:
                tableName = uri.getPathSegments().get(0);
                // An entry id that does not fit in a long makes parseLong throw
                // NumberFormatException.
                id = Long.parseLong(uri.getPathSegments().get(2));
                having = "_id=?";
                selectionArgs = appendArg(selectionArgs, Long.toString(id));
                break;
            case FIND_DEVICE_ID:
                tableName = uri.getPathSegments().get(0);
                final String deviceId = uri.getPathSegments().get(2);
                // A device URI already supplies the device to notify, so the fallbacks below are
                // skipped.
                deviceIds.add(deviceId);
                having = "device_id=?";
                selectionArgs = appendArg(selectionArgs, deviceId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        checkAccess(tableName);

        final MediaTable table = tables.get(tableName);

        // The media-type restriction is added for every update URI, unlike delete, which has a
        // CLEANUP exception.
        final String mediaType = table.getMediaTypeFilter();
        if (mediaType != null) {
            if (having != null) {
                having += " AND " + "media_type" + "=?";
            } else {
                having = "media_type" + "=?";
            }
            selectionArgs = appendArg(selectionArgs, mediaType);
        }

        if (selection == null) {
            selection = having;
        } else if (having != null) {
            selection = '(' + selection + ") AND " + having;
        }

        final int updated;
        final Long token_write_lock = readLockHelper.acquireWriteLock();
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            updated = table.update(new TableContext(this, db, uri, token, readLockHelper), values, selection, selectionArgs, id, values);
            // Device ids are gathered while the write token is still held, so queryIdsForUpdate
            // reads the same database state the update left.
            if (deviceIds.isEmpty()) {
                final String newDeviceId = values.getAsString("device_id");
                if (newDeviceId != null) {
                    deviceIds.add(newDeviceId);
                } else {
                    // Each returned integer is treated as a device id for the notifications below.
                    final List<Integer> testArgs = table.queryIdsForUpdate(db, selection, selectionArgs);
                    if (testArgs != null) {
                        for (int i = 0; i < testArgs.size(); ++i) {
                            deviceIds.add(Integer.toString(testArgs.get(i)));
                        }
                    }
                }
            }
        } finally {
            readLockHelper.releaseWriteLock(token_write_lock);
        }

        if (updated > 0) {
            // The request URI is notified first. The table URI is sent separately only when it
            // differs, so its observers are not notified twice.
            getContext().getContentResolver().notifyChange(uri, null);
            if (!uri.equals(table.getContentUri())) {
                getContext().getContentResolver().notifyChange(table.getContentUri(), null);
            }

            for (int i = 0; i < deviceIds.size(); i++) {
                // Long.parseLong throws NumberFormatException if a device_id from values is not
                // numeric.
                final long currDeviceId = Long.parseLong(deviceIds.get(i));
                getContext().getContentResolver().notifyChange(table.getDeviceUri(currDeviceId), null);
            }
        }

        return updated;
    }

    @Override
    public void shutdown() {
        // Closes the database while holding the write token; a later getReadableDatabase or
        // getWritableDatabase call reopens it.
        final Long token_write_lock = readLockHelper.acquireWriteLock();
        try {
            dbHelper.close();
        } finally {
            readLockHelper.releaseWriteLock(token_write_lock);
        }
    }

    /**
     * Wraps one SQLite transaction. It keeps one pending value per MediaTable, applied when the
     * transaction commits, and a set of URIs to notify at that point.
     */
    protected final class BatchTransactionListener implements SQLiteTransactionListener {
        /**
         * Holds at most one entry per table, matched by reference; the order in which tables were
         * first added is kept.
         */
        private final ArrayList<Pair<MediaTable, Object>> pending = new ArrayList<>();

        /**
         * A HashSet, so each changed URI is notified once however many rows touched it.
         */
        private final HashSet<Uri> changedUris = new HashSet<>();

        private final SQLiteDatabase database;

        public BatchTransactionListener(final SQLiteDatabase database) {
            this.database = database;
        }

        /**
         * beginTransactionWithListener makes SQLite call onBegin, onCommit and onRollback on this
         * object.
         */
        public final void begin() {
            database.beginTransactionWithListener(this);
        }

        /**
         * Must be called before finish for the work to commit; otherwise endTransaction rolls
         * back.
         */
        public final void markSuccessful() {
            database.setTransactionSuccessful();
        }

        public final void finish() {
            database.endTransaction();
        }

        /**
         * Clears leftovers, so a listener that begins again starts empty.
         */
        @Override
        public final void onBegin() {
            pending.clear();
            changedUris.clear();
        }

        /**
         * SQLite calls this just before committing, so applyPending runs inside the transaction.
         * Notifications use syncToNetwork false.
         */
        @Override
        public final void onCommit() {
            for (final Pair<MediaTable, Object> pair : pending) {
                pair.first.applyPending(ASPMediaStoreProvider.this, database, pair.second);
            }

            for (final Uri uri : changedUris) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }

        @Override
        public final void onRollback() {
            // Nothing to undo: pending values are only applied on commit.
        }

        /**
         * Scans linearly by reference equality and returns null when the table has no pending
         * value.
         */
        public final Object getPendingValue(final MediaTable table) {
            for (final Pair<MediaTable, Object> pair : pending) {
                if (pair.first == table) {
                    return pair.second;
                }
            }
            return null;
        }

        /**
         * Replaces an existing entry for the table in place, keeping its position, and otherwise
         * appends; onCommit applies the entries in this order.
         */
        public final void setPendingValue(final MediaTable table, final Object value) {
            final Pair<MediaTable, Object> pair = new Pair<>(table, value);
            for (int i = 0; i < pending.size(); i++) {
                if (pending.get(i).first == table) {
                    pending.set(i, pair);
                    return;
                }
            }
            pending.add(pair);
        }

    }
}
