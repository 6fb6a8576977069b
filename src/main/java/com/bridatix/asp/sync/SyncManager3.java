/*
 * Each run of doSync first looks up or writes this device's DEVICES row. It then compares the
 * MediaStore with this device's FILES rows for each of the four KINDS and writes the differences
 * as one batch per kind, and finally runs MediaIndexer on the same thread. A MediaKind ties a
 * MediaStore source URI and selection to the extra columns copied, the FILES view written and the
 * journal used, so syncMedia treats every kind alike. Items are matched by their MediaStore _id
 * (kept as source_media_id) and count as changed when date_modified or _size differs. Songs also
 * get their genres, and the local row's network mode is refreshed on every run.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.MediaJournalUtil;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The local device sync run by ContentAggregatorService: keeps this device's DEVICES row and
 * copies this device's photos, videos, music and documents from Android's MediaStore into FILES
 * (new, changed and removed items, each journalled for peers), hands new and changed items on to
 * the digest and place-name services, and regroups duplicates. It runs when started and again on
 * every LocalSyncTrigger request.
 */
public class SyncManager3 extends SingleThreadedSyncManager {
    private static final String TAG = "mfl_" + SyncManager3.class.getSimpleName();
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_SYNC;

    /** MediaStore columns copied into FILES under the same name, per media type. */
    private static final String[] COMMON_COLUMNS = { "_data", "mime_type", "_size", "title", "_display_name", "date_added",
            "date_modified", "width", "height" };
    /**
     * These lists add to COMMON_COLUMNS. A name the source cursor lacks is skipped by copy, so a
     * platform without a given column simply leaves it out.
     */
    private static final String[] IMAGE_COLUMNS = { "datetaken", "orientation", "bucket_id", "bucket_display_name", "latitude",
            "longitude", "description", "isprivate", "picasa_id" };
    private static final String[] VIDEO_COLUMNS = { "datetaken", "bucket_id", "bucket_display_name", "latitude", "longitude",
            "duration", "artist", "album", "resolution", "bookmark", "category", "language", "tags", "description", "isprivate" };
    private static final String[] AUDIO_COLUMNS = { "duration", "artist", "artist_key", "album", "album_key", "album_artist",
            "composer", "track", "year", "is_music", "is_podcast", "is_alarm", "is_notification", "is_ringtone", "title_key",
            "bucket_display_name" };
    /**
     * Documents take only the common columns plus their folder name.
     */
    private static final String[] DOCUMENT_COLUMNS = { "bucket_display_name" };

    /** Documents are the MediaStore files of these MIME type families that are no image, audio or video. */
    private static final String DOCUMENT_SELECTION = "media_type=0 AND (mime_type LIKE 'application/%' OR mime_type LIKE 'text/%')";

    /**
     * Describes one kind of media so that syncMedia can handle all four the same way: where items
     * are read, which rows are picked, which extra columns are copied, and which FILES view and
     * journal receive the result.
     */
    private static final class MediaKind {
        final int mediaType;
        final Uri source;
        final String selection;
        final String[] columns;
        final ASPMediaStore.UriProvider target;
        final ASPMediaStore.JournalColumns journal;

        MediaKind(int mediaType, Uri source, String selection, String[] columns, ASPMediaStore.UriProvider target,
                ASPMediaStore.JournalColumns journal) {
            this.mediaType = mediaType;
            this.source = source;
            this.selection = selection;
            this.columns = columns;
            this.target = target;
            this.journal = journal;
        }
    }

    /**
     * The document kind reads the generic files table, filtered by DOCUMENT_SELECTION. Its
     * mediaType value is used as it stands, both for the batch senders and in log lines.
     */
    private static final MediaKind[] KINDS = {
            new MediaKind(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, IMAGE_COLUMNS, new ASPMediaStore.Images.Media(),
                    new ASPMediaStore.Images.Journal()),
            new MediaKind(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, AUDIO_COLUMNS, new ASPMediaStore.Audio.Media(),
                    new ASPMediaStore.Audio.Journal()),
            new MediaKind(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, VIDEO_COLUMNS, new ASPMediaStore.Video.Media(),
                    new ASPMediaStore.Video.Journal()),
            new MediaKind(15, MediaStore.Files.getContentUri("external"), DOCUMENT_SELECTION, DOCUMENT_COLUMNS,
                    new ASPMediaStore.Documents.Media(), new ASPMediaStore.Documents.Journal()) };

    private final Context context;

    /**
     * ASPApplication must already be reachable through ServiceLocator when this is constructed,
     * because the context comes from it.
     */
    public SyncManager3() {
        context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
    }

    @Override
    public void start(final Intent intent) {
        super.start(intent);
        // Binding happens after the base start, so ServiceLocator.get(SyncManager3.class) returns
        // this instance from then on.
        ServiceLocator.bind(this, SyncManager3.class);
    }

    @Override
    protected Collection<IntentFilter> getSyncIntentFilters() {
        // One filter matching either a plain sync request or a location update is added to the
        // base class filters, so both actions lead to doSync.
        final Collection<IntentFilter> filters = super.getSyncIntentFilters();
        final IntentFilter filter = new IntentFilter(LocalSyncTrigger.ACTION_LOCAL_DEVICE_SYNC);
        filter.addAction(ASPApplication.ACTION_LOCATION_DATA_UPDATED);
        filters.add(filter);
        return filters;
    }

    @Override
    protected void doSync(final Intent intent) {
        final ContentResolver cr = context.getContentResolver();
        // This must succeed before any media is written, because every FILES row and both batch
        // senders need the device id; if it is -1, the whole run stops.
        final long localDeviceId = ensureLocalDevice(cr);
        if (localDeviceId <= 0) {
            Log.e(TAG, "::doSync: could not write the local device row");
            return;
        }
        // Only a location update asks for place names of unchanged photos and videos as well. A
        // null intent or any other action gives false.
        final boolean locationsWanted = ASPApplication.ACTION_LOCATION_DATA_UPDATED.equals(intent == null ? null : intent.getAction());
        for (MediaKind kind : KINDS) {
            // Each kind has its own try, so a failing query or batch for one kind is logged and
            // the remaining kinds still sync.
            try {
                syncMedia(cr, localDeviceId, kind, locationsWanted);
            } catch (Exception e) {
                Log.e(TAG, "::doSync: failed to sync media type " + kind.mediaType, e);
            }
        }
        // Regrouping runs after all kinds are written, so digests and rows from this run are
        // included. If no MediaIndexer is bound, the step is skipped.
        final MediaIndexer indexer = ServiceLocator.get(MediaIndexer.class);
        if (indexer != null) {
            indexer.requestUpdate();
        }
    }

    /**
     * The id of this device's DEVICES row, written first when there is none; the row's network mode
     * is kept to the network the device is on now.
     */
    private long ensureLocalDevice(final ContentResolver cr) {
        final SlinkNetworkMode networkMode = currentNetworkMode();
        // Only the first row with transport type LOCAL is used. If the cursor is null or empty,
        // control falls through to the insert below.
        final Cursor c = cr.query(ASPMediaStore.Device.CONTENT_URI, new String[] { "_id", SlinkNetworkMode.COLUMN }, "transport_type=?",
                new String[] { SlinkDeviceTransportType.LOCAL.name() }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // The stored mode is compared by enum name, so the row is written only when
                    // the network has actually changed.
                    if (!networkMode.name().equals(c.getString(1))) {
                        final ContentValues mode = new ContentValues();
                        networkMode.toContentValues(mode);
                        cr.update(ASPMediaStore.Device.getDeviceEntryUri(c.getLong(0)), mode, null, null);
                    }
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        final ContentValues values = new ContentValues();
        values.put("transport_type", SlinkDeviceTransportType.LOCAL.name());
        values.put("physical_type",
                (IASPApplication.IS_TABLET ? SlinkDevicePhysicalType.DEVICE_TAB : SlinkDevicePhysicalType.DEVICE_PHONE).name());
        values.put("model_name", Build.MODEL);
        values.put("model_id", Build.MODEL);
        // This device's content is all of its own media types (documents tab included).
        values.put("sync_server_supported_media_types",
                com.bridatix.asp.datamodel.DataModel.getStorageStringFromSyncMediaTypes(com.bridatix.asp.datamodel.Device.DEFAULT_LOCAL_SYNCED_MEDIA_TYPES));
        // The device itself comes before every other device holding a copy of the same file.
        values.put("device_priority", 1);
        networkMode.toContentValues(values);
        final Uri uri = cr.insert(ASPMediaStore.Device.CONTENT_URI, values);
        if (LOG_LEVEL.canLog(Log.INFO)) {
            Log.i(TAG, "::ensureLocalDevice: wrote local device " + uri);
        }
        // The new row id is the last segment of the inserted URI. A null URI, meaning the insert
        // failed, gives -1, which doSync treats as failure.
        return uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
    }

    /** The network this device is on now (what the platform keeps in the network_mode column). */
    private SlinkNetworkMode currentNetworkMode() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        // If there is no connectivity service, no active network, or the active one is not
        // connected, the mode is OFF.
        if (active == null || !active.isConnected()) {
            return SlinkNetworkMode.OFF;
        }
        switch (active.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
            // LTE maps to MOBILE_LTE and the five listed older subtypes map to MOBILE_2G. Every
            // other mobile subtype, including unknown ones, counts as MOBILE_3G.
            switch (active.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return SlinkNetworkMode.MOBILE_LTE;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return SlinkNetworkMode.MOBILE_2G;
            default:
                return SlinkNetworkMode.MOBILE_3G;
            }
        case ConnectivityManager.TYPE_BLUETOOTH:
            return SlinkNetworkMode.BLUETOOTH;
        default:
            // Any network type other than mobile or Bluetooth, for example Ethernet, is reported
            // as WIFI.
            return SlinkNetworkMode.WIFI;
        }
    }

    /**
     * New and changed items are handed to LocalMediaDigestService (file digests) and, for photos
     * and videos, to LocalMediaReverseGeolocationService (place names); when locations were asked
     * for, all photos and videos go to the latter.
     */
    private void syncMedia(final ContentResolver cr, final long deviceId, final MediaKind kind, final boolean allLocations)
            throws Exception {
        final BatchMediaProcessingService.MediaBatchSender digests = new BatchMediaProcessingService.MediaBatchSender(context,
                deviceId, kind.mediaType, LocalMediaDigestService.class.getName(), LocalMediaDigestService.class.getName());
        // Only photos and videos get a place-name sender. For audio and documents it stays null,
        // and every use below checks for that.
        final BatchMediaProcessingService.MediaBatchSender places = (kind.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || kind.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                ? new BatchMediaProcessingService.MediaBatchSender(context, deviceId, kind.mediaType,
                        LocalMediaReverseGeolocationService.class.getName(), LocalMediaReverseGeolocationService.class.getName())
                : null;
        // What FILES holds for this device: source id -> row id and date_modified/_size stamp.
        final Map<String, long[]> known = new HashMap<String, long[]>();
        // The stored date_modified and _size form the stamp that decides later whether an item
        // changed. Example: a stored stamp of 1700/2048 against a MediaStore value of 1700/4096
        // means update.
        final Cursor existing = cr.query(kind.target.getContentUriForDevice(deviceId),
                new String[] { "_id", "source_media_id", "date_modified", "_size" }, null, null, null);
        if (existing != null) {
            try {
                while (existing.moveToNext()) {
                    // If two rows share one source id, the later row read replaces the earlier one
                    // in the map.
                    known.put(existing.getString(1), new long[] { existing.getLong(0), existing.getLong(2), existing.getLong(3) });
                }
            } finally {
                existing.close();
            }
        }

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final ArrayList<String> written = new ArrayList<String>();
        // A null projection reads all columns, so copy can pick whichever of the listed columns
        // this platform provides.
        final Cursor source = cr.query(kind.source, null, kind.selection, null, null);
        if (source != null) {
            try {
                final int idColumn = source.getColumnIndexOrThrow("_id");
                while (source.moveToNext()) {
                    final String sourceId = source.getString(idColumn);
                    final ContentValues values = copyColumns(source, kind);
                    // Removing each matched entry means that after the loop, only items missing
                    // from the MediaStore are left in the map.
                    final long[] row = known.remove(sourceId);
                    if (row == null) {
                        values.put("device_id", deviceId);
                        values.put("source_media_id", sourceId);
                        // full_uri points back to the MediaStore item, for example the source URI
                        // followed by "/42" for _id 42.
                        values.put("full_uri", Uri.withAppendedPath(kind.source, sourceId).toString());
                        operations.add(ContentProviderOperation.newInsert(kind.target.getContentUri()).withValues(values).build());
                    } else if (row[1] != longOf(values, "date_modified") || row[2] != longOf(values, "_size")) {
                        operations.add(ContentProviderOperation.newUpdate(kind.target.getEntryUri(row[0])).withValues(values).build());
                    } else {
                        // An unchanged item gets no journal entry and no digest request. It is
                        // only sent for place names when a location update asked for all of them.
                        if (allLocations && places != null) {
                            places.addSourceMediaId(sourceId);
                        }
                        continue;
                    }
                    // The journal entry for a new or changed item goes into the same batch as the
                    // row it describes.
                    operations.add(MediaJournalUtil.newJournalUpdate(kind.journal, sourceId));
                    written.add(sourceId);
                    digests.addSourceMediaId(sourceId);
                    if (places != null) {
                        places.addSourceMediaId(sourceId);
                    }
                }
            } finally {
                source.close();
            }
        }
        // Items gone from the MediaStore leave FILES too.
        for (Map.Entry<String, long[]> gone : known.entrySet()) {
            // Each deletion is paired with a journal insert flagged IS_DELETE and stamped with the
            // current time.
            operations.add(ContentProviderOperation.newDelete(kind.target.getEntryUri(gone.getValue()[0])).build());
            operations.add(ContentProviderOperation.newInsert(kind.journal.getContentUri())
                    .withValue(ASPMediaStore.JournalColumns.MEDIA_ID, gone.getKey())
                    .withValue(ASPMediaStore.JournalColumns.IS_DELETE, 1)
                    .withValue(ASPMediaStore.JournalColumns.TIMESTAMP, System.currentTimeMillis()).build());
        }
        if (!operations.isEmpty()) {
            // If the batch throws, the exception reaches the try in doSync. The senders below are
            // then not dispatched and genres are not synced for this kind.
            cr.applyBatch(ASPMediaStore.AUTHORITY, operations);
        }
        // Digest and place-name requests are sent only after the batch has been applied.
        digests.dispatch();
        if (places != null) {
            places.dispatch();
        }
        // Genres run whenever the audio batch was not empty. With deletions only, written is
        // empty, so just the orphan cleanup does any work.
        if (kind.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO && !operations.isEmpty()) {
            // The device id is narrowed to int for the genre API.
            syncGenres(cr, (int) deviceId, written);
        }
    }

    /**
     * The genres of new and changed songs, read from Android's MediaStore.Audio.Genres and their
     * members; genres left without songs (theirs gone or changed) go.
     */
    private static void syncGenres(final ContentResolver cr, final int deviceId, final ArrayList<String> songs) {
        // Maps an audio _id to the names of every genre listing it, so a song in two genres gets
        // both names.
        final Map<String, ArrayList<String>> genres = new HashMap<String, ArrayList<String>>();
        final Cursor g = cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { "_id", "name" }, null, null, null);
        while (g != null && g.moveToNext()) {
            final Cursor m = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", g.getLong(0)),
                    new String[] { MediaStore.Audio.Genres.Members.AUDIO_ID }, null, null, null);
            while (m != null && m.moveToNext()) {
                // Members are keyed by their audio id as a string, which matches the source ids in
                // songs.
                if (!genres.containsKey(m.getString(0))) {
                    genres.put(m.getString(0), new ArrayList<String>());
                }
                genres.get(m.getString(0)).add(g.getString(1));
            }
            if (m != null) {
                m.close();
            }
        }
        if (g != null) {
            g.close();
        }
        for (String song : songs) {
            // A song found in no genre gets an empty array, so any genres it had before are
            // cleared.
            final ArrayList<String> names = genres.containsKey(song) ? genres.get(song) : new ArrayList<String>();
            ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(cr, names.toArray(new String[names.size()]), deviceId, song);
        }
        // This runs after the memberships are set, so genres whose last song moved to another
        // genre or was deleted are removed as well.
        cr.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(deviceId), null, null);
    }

    /**
     * The common columns are copied first, then the kind's own, so a name in both lists ends up
     * with the same value twice.
     */
    private static ContentValues copyColumns(final Cursor c, final MediaKind kind) {
        final ContentValues values = new ContentValues();
        copy(c, COMMON_COLUMNS, values);
        copy(c, kind.columns, values);
        return values;
    }

    private static void copy(final Cursor c, final String[] columns, final ContentValues values) {
        for (String column : columns) {
            final int index = c.getColumnIndex(column);
            // getColumnIndex returns -1 for a column the cursor lacks, and that column is skipped.
            if (index < 0) {
                continue;
            }
            switch (c.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, c.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, c.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(column, c.getString(index));
                    break;
                // Null and blob cells are not put at all, so the values omit them instead of
                // holding null.
                default:
                    break;
            }
        }
    }

    /**
     * getAsLong gives null for a missing key or a value it cannot convert, and that null is read
     * as 0.
     */
    private static long longOf(final ContentValues values, final String key) {
        final Long value = values.getAsLong(key);
        return value == null ? 0 : value;
    }
}
