/*
 * Builds a capped, deduplicated list of recent image, video and audio rows from the local device
 * and SLINK devices, and hands it out as snapshot cursors. Content changes and device-state
 * broadcasts go through DebouncedChangeObserver, which schedules one reload five seconds after the
 * first change, while refresh() queues a reload at once; both run on one executor thread. reload
 * queries the three tables, has loadRows filter devices and fold duplicates into MediaGroupCursor
 * groups, sorts and trims the merged rows, swaps them in under the lock, and, if the visible rows
 * changed, prefetches thumbnails and notifies every open snapshot. Snapshots keep the lists they
 * were created from and must be closed to unregister from the observable.
 */
package com.bridatix.asp.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.AbstractCursor;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.MediaStore.Files.FileColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageListener;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageRequest;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;

public class RecentContentCursor {
    private static final String LOG_TAG = "mfl_" + RecentContentCursor.class.getSimpleName();
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Window within which two equal-sized rows' date-taken values count as the same item in
     * DedupKey.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Indexes 0 to 14 have the same column at the same position in all three arrays, so loadRows
     * and the sort can read row[7] (date_added), row[9] (media_type) and row[12] (_size) without
     * knowing the type; index 15 is datetaken for images and video but a second date_added for
     * audio.
     */
    private static final String[] IMAGE_COLUMNS = new String[] {"_id", "device_id", "source_media_id", "_data", "mime_type", "_display_name", "title",
            "date_added", "date_modified", "media_type", "full_uri", "thumbnail_uri", "_size", "width", "height", "datetaken", "orientation", "group_id"};
    private static final String[] VIDEO_COLUMNS = new String[] {"_id", "device_id", "source_media_id", "_data", "mime_type", "_display_name", "title",
            "date_added", "date_modified", "media_type", "full_uri", "thumbnail_uri", "_size", "width", "height", "datetaken", "duration", "caption_type",
            "caption_uri", "caption_index_uri", "bookmark"};
    private static final String[] AUDIO_COLUMNS = new String[] {"_id", "device_id", "source_media_id", "_data", "mime_type", "_display_name", "title",
            "date_added", "date_modified", "media_type", "full_uri", "thumbnail_uri", "_size", "width", "height", "date_added", "artist", "album",
            "album_id", "source_album_id", "artist_id", "duration"};
    /**
     * Evaluates to 22, the audio array's length; every row array gets this length whatever its
     * type, and slots past its own columns stay null.
     */
    private static final int MAX_COLUMN_COUNT = Math.max(IMAGE_COLUMNS.length, Math.max(AUDIO_COLUMNS.length, VIDEO_COLUMNS.length));

    private final SlinkImageLoader imageWorker;
    private final int thumbSize;

    /**
     * Open snapshot cursors register here; reload dispatches a change only when the visible rows
     * differ from the previous load.
     */
    private final ContentObservable observable = new ContentObservable();
    /**
     * Held while reload swaps the rows and groups and while createSnapshot reads them, so a
     * snapshot always gets a rows list and a groups map from the same reload.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final ContentResolver contentResolver;
    private final ContentObserver mediaObserver;
    /**
     * A single thread, so reloads queued by refresh() and by the debounced observer run one after
     * another.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Replaced as a whole by reload instead of being edited, which is what lets older snapshots
     * keep reading their own list.
     */
    private List<Object[]> snapshotRows = new ArrayList<Object[]>();
    /**
     * Keyed by Object[], whose equals and hashCode are identity-based, so only the exact array
     * held in snapshotRows finds its group.
     */
    private Map<Object[], MediaGroupCursor> snapshotGroups = new HashMap<Object[], MediaGroupCursor>();

    /**
     * Matches two non-audio rows when their _size is equal and their date-taken values differ by
     * less than a day; title is used only by toString. Example: two 2048-byte rows taken 3 hours
     * apart are equal, but the same rows 25 hours apart are not.
     */
    private final class DedupKey {
        private final long size;
        private final long dateTaken;
        private final String title;

        public DedupKey(final Object[] row) {
            size = (Long) row[12];
            dateTaken = (Long) row[15];
            title = (String) row[6];
        }

        @Override
        public final boolean equals(final Object obj) {
            boolean result = false;
            if (obj != null) {
                final DedupKey other = (DedupKey) obj;
                if (size == other.size) {
                    final long diff = Math.abs(dateTaken - other.dateTaken);
                    result = diff < ONE_DAY_MILLIS;
                }
            }
            return result;
        }

        @Override
        public final int hashCode() {
            // Hashes the size alone, folding its high and low 32 bits together, because equal keys
            // need only nearby dates and must still land in the same bucket.
            return (int) (size ^ (size >>> 32));
        }

        @Override
        public final String toString() {
            return title + ": " + size + ":" + dateTaken;
        }
    }

    /**
     * Holds the duplicate rows folded behind one visible row. The visible row itself is not added
     * to it, and latestDate, starting at 0, tracks the newest date_added among the hidden rows so
     * that the sort can move the group up.
     */
    private final class MediaGroupCursor extends AbstractCursor {
        private long latestDate;
        private final List<Object[]> rows = new ArrayList<Object[]>();

        public final void addRow(final Object[] row) {
            rows.add(row);

            latestDate = Math.max(latestDate, (Long) row[7]);
        }

        public final long getLatestDate() {
            return latestDate;
        }

        @Override
        public final int getCount() {
            return rows.size();
        }

        @Override
        public final String[] getColumnNames() {
            // A group is filled within a single loadRows call, so all its rows share a media type
            // and the first row's type picks the column set; an empty group has no columns.
            switch (rows.isEmpty() ? -1 : ((Number) rows.get(0)[9]).intValue()) {
                case FileColumns.MEDIA_TYPE_IMAGE:
                    return IMAGE_COLUMNS;
                case FileColumns.MEDIA_TYPE_AUDIO:
                    return AUDIO_COLUMNS;
                case FileColumns.MEDIA_TYPE_VIDEO:
                    return VIDEO_COLUMNS;
                default:
                    return new String[0];
            }
        }

        @Override
        public final String getString(final int column) {
            // A null cell gives null, and any other value gives its toString, so numeric columns
            // can also be read as strings.
            return ObjectUtils.toString(rows.get(mPos)[column], (String) null);
        }

        @Override
        public final short getShort(final int column) {
            // The numeric getters cast the cell to Number, so a null cell throws
            // NullPointerException and a string cell throws ClassCastException; call isNull first
            // on nullable columns.
            return ((Number) rows.get(mPos)[column]).shortValue();
        }

        @Override
        public final int getInt(final int column) {
            return ((Number) rows.get(mPos)[column]).intValue();
        }

        @Override
        public final long getLong(final int column) {
            return ((Number) rows.get(mPos)[column]).longValue();
        }

        @Override
        public final float getFloat(final int column) {
            return ((Number) rows.get(mPos)[column]).floatValue();
        }

        @Override
        public final double getDouble(final int column) {
            return ((Number) rows.get(mPos)[column]).doubleValue();
        }

        @Override
        public final boolean isNull(final int column) {
            return rows.get(mPos)[column] == null;
        }
    }

    /**
     * Coalesces bursts of changes: the first change schedules run five seconds later, and further
     * changes before then only set dirty. Example: changes at 0 s, 1 s and 4 s produce a single
     * reload at 5 s.
     */
    private final class DebouncedChangeObserver extends ContentObserver implements Runnable {
        private ScheduledFuture<?> pendingRefresh;

        private boolean dirty;

        public DebouncedChangeObserver() {
            // With no handler, onChange is called on whichever thread delivers the notification,
            // so the state is guarded with synchronized.
            super(null);
        }

        @Override
        public final void onChange(final boolean selfChange) {
            synchronized (this) {
                dirty = true;
                if (pendingRefresh == null) {
                    pendingRefresh = executor.schedule(this, 5, TimeUnit.SECONDS);
                }
            }
        }

        @Override
        public final void run() {
            // pendingRefresh is cleared under the lock before reload starts, so a change that
            // arrives during the reload schedules another run instead of being lost.
            synchronized (this) {
                if (!dirty) {
                    return;
                }
                dirty = false;
                pendingRefresh = null;
            }

            // A failed reload leaves the previous snapshot lists in place.
            try {
                reload();
            } catch (Exception e) {
                // failures are ignored
            }
        }
    }

    /**
     * Registers for changes under the image, video, audio and device URIs and their descendants,
     * and sends device-state broadcasts into the same debounce. It does no load itself, so
     * snapshots stay empty until a reload runs.
     */
    public RecentContentCursor(final Context context) {
        contentResolver = context.getContentResolver();
        mediaObserver = new DebouncedChangeObserver();
        contentResolver.registerContentObserver(ASPMediaStore.Images.Media.CONTENT_URI, true, mediaObserver);
        contentResolver.registerContentObserver(ASPMediaStore.Video.Media.CONTENT_URI, true, mediaObserver);
        contentResolver.registerContentObserver(ASPMediaStore.Audio.Media.CONTENT_URI, true, mediaObserver);
        contentResolver.registerContentObserver(ASPMediaStore.Device.CONTENT_URI, true, mediaObserver);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent data) {
                mediaObserver.onChange(false);
            }
        }, new IntentFilter("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));

        // Edge length, in pixels, of the square thumbnails requested during prefetch.
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.recent_cell_thumb_sz);
        imageWorker = SlinkImageLoaderSingleton.getInstance(context);
    }

    /**
     * Skips the five-second debounce and queues a reload on the executor; exceptions from reload
     * are dropped.
     */
    public final void refresh() {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    reload();
                } catch (Exception e) {
                    // failures are ignored
                }
            }
        });
    }

    /**
     * The snapshot copies the two list references while the lock is held, so it cannot pair the
     * rows from one reload with the groups from another.
     */
    public final RecentContentSnapshotCursor createSnapshot() {
        lock.lock();
        try {
            return new RecentContentSnapshotCursor(this);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads only the rows and groups it captured at creation. Later reloads do not change what it
     * shows; they reach it through the observable, and a caller sees new data by creating a new
     * snapshot. After close every getter fails, because the references are nulled.
     */
    public static class RecentContentSnapshotCursor extends AbstractCursor {
        private RecentContentCursor owner;
        private List<Object[]> rows;
        private Map<Object[], MediaGroupCursor> groups;
        private ContentObserver observer;

        /**
         * Media type of the row under the cursor, recomputed on each move, so the column names
         * follow the current row; it is -1 before the first move and past either end, giving no
         * columns.
         */
        private int currentType = -1;

        RecentContentSnapshotCursor(final RecentContentCursor r) {
            owner = r;
            rows = r.snapshotRows;
            groups = r.snapshotGroups;
            observer = new ContentObserver(null) {
                @Override
                public final void onChange(final boolean selfChange) {
                    // Hands the change to AbstractCursor.onChange, which notifies observers
                    // registered on this cursor.
                    RecentContentSnapshotCursor.this.onChange(selfChange);
                }
            };
            r.observable.registerObserver(observer);
        }

        @Override
        public void close() {
            super.close();
            owner.observable.unregisterObserver(observer);
            rows = null;
            groups = null;
            observer = null;
            owner = null;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public String[] getColumnNames() {
            switch (currentType) {
                case FileColumns.MEDIA_TYPE_IMAGE:
                    return IMAGE_COLUMNS;
                case FileColumns.MEDIA_TYPE_AUDIO:
                    return AUDIO_COLUMNS;
                case FileColumns.MEDIA_TYPE_VIDEO:
                    return VIDEO_COLUMNS;
                default:
                    return new String[0];
            }
        }

        @Override
        public boolean onMove(final int oldPosition, final int newPosition) {
            boolean moved = super.onMove(oldPosition, newPosition);
            if (moved) {
                // row[9] is media_type.
                currentType = newPosition < 0 || newPosition >= rows.size() ? -1 : ((Number) rows.get(newPosition)[9]).intValue();
            } else {
                currentType = -1;
            }
            return moved;
        }

        @Override
        public String getString(int column) {
            return ObjectUtils.toString(rows.get(mPos)[column], (String) null);
        }

        @Override
        public short getShort(int column) {
            return ((Number) rows.get(mPos)[column]).shortValue();
        }

        @Override
        public int getInt(int column) {
            return ((Number) rows.get(mPos)[column]).intValue();
        }

        @Override
        public long getLong(int column) {
            return ((Number) rows.get(mPos)[column]).longValue();
        }

        @Override
        public float getFloat(int column) {
            return ((Number) rows.get(mPos)[column]).floatValue();
        }

        @Override
        public double getDouble(int column) {
            return ((Number) rows.get(mPos)[column]).doubleValue();
        }

        @Override
        public boolean isNull(int column) {
            return rows.get(mPos)[column] == null;
        }

        /**
         * Returns the hidden duplicates of the current row, or null when it has none; the lookup
         * matches the row array by identity.
         */
        public final Cursor getGroupCursor() {
            return groups.get(rows.get(mPos));
        }
    }

    /**
     * Does nothing with the image. Loading is requested only to fill the image loader's cache.
     */
    private final static class TaggedImageCallback implements SlinkImageListener {
        @Override
        public final void updateImageContainer(final SlinkImageLoader.ImageContainer imageContainer) {
        }

        @Override
        public final void onResponse(final SlinkImageLoader.ImageContainer imageContainer, final boolean isImmediate) {
        }

        @Override
        public final void onErrorResponse(final SlinkImageLoader.ImageContainer imageContainer) {
        }
    }

    /**
     * Runs under the object monitor, so overlapping calls cannot interleave their queries and
     * swap.
     */
    private synchronized void reload() {
        List<Object[]> newSnapshot = new ArrayList<Object[]>();
        final Map<Object[], MediaGroupCursor> groups = new HashMap<Object[], MediaGroupCursor>();
        final String selection = buildDeviceSelection();
        // Each table is read newest first, so the per-table cap in loadRows keeps the most
        // recently added rows.
        final Cursor c = contentResolver.query(ASPMediaStore.Images.Media.CONTENT_URI, IMAGE_COLUMNS, selection, null, "date_added DESC, device_id ASC");
        try {
            loadRows(c, FileColumns.MEDIA_TYPE_IMAGE, newSnapshot, groups);
        } finally {
            c.close();
        }

        final Cursor vc = contentResolver.query(ASPMediaStore.Video.Media.CONTENT_URI, VIDEO_COLUMNS, selection, null, "date_added DESC, device_id ASC");
        try {
            loadRows(vc, FileColumns.MEDIA_TYPE_VIDEO, newSnapshot, groups);
        } finally {
            vc.close();
        }

        final Cursor ac = contentResolver.query(ASPMediaStore.Audio.Media.CONTENT_URI, AUDIO_COLUMNS, selection, null, "date_added DESC, device_id ASC");
        try {
            loadRows(ac, FileColumns.MEDIA_TYPE_AUDIO, newSnapshot, groups);
        } finally {
            ac.close();
        }

        // Merges the three tables newest first, ranking each row by the later of its own
        // date_added and its group's latestDate. Example: a row added at 100 with a group latest
        // of 300 sorts as 300.
        Collections.sort(newSnapshot, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] x, Object[] y) {
                Long dx = dateOf(x);
                Long dy = dateOf(y);
                return dy.compareTo(dx);
            }

            private Long dateOf(Object[] row) {
                long date = (Long) row[7];
                MediaGroupCursor group = groups.get(row);
                if (group != null) {
                    date = Math.max(date, group.getLatestDate());
                }
                return date;
            }
        });
        // Caps the merged list at 150 rows across all types; groups of rows trimmed here stay in
        // the map but cannot be reached through a snapshot.
        while (newSnapshot.size() > 150) {
            newSnapshot.remove(newSnapshot.size() - 1);
        }

        // Only the visible rows are compared, so a change limited to group contents does not cause
        // a dispatch.
        final boolean changed = hasChanged(snapshotRows, newSnapshot);
        lock.lock();
        try {
            snapshotRows = newSnapshot;
            snapshotGroups = groups;
        } finally {
            lock.unlock();
        }

        if (changed) {
            final RecentContentSnapshotCursor fc = createSnapshot();
            try {
                final IDataModel ddm = DataModel.getInstance();
                while (fc.moveToNext()) {
                    // CursorUtils.getInt looks the column up by name, which works only because
                    // onMove has already set currentType for this row.
                    final IDevice device = ddm.getDeviceById(CursorUtils.getInt(fc, "device_id"));
                    // Thumbnails are prefetched only for ASP (SLINK) devices, as thumbSize squares,
                    // into the image loader's cache.
                    if (device != null && device.getDeviceTransportType() == SlinkDeviceTransportType.SLINK) {
                        // The listener does nothing, so the request only places the thumbnail in
                        // the image loader's cache.
                        imageWorker.loadImage(SlinkImageRequest.createFromCursor(fc, thumbSize, thumbSize, 0), new TaggedImageCallback(), null);
                    }
                }
            } finally {
                fc.close();
            }

            // Reaches each open snapshot through the observer it registered, which then calls its
            // own onChange.
            observable.dispatchChange(false);
        }
    }

    /**
     * Compares the lists position by position with the null-safe ObjectUtils.equals, so the same
     * rows in a different order count as a change.
     */
    private static boolean hasChanged(final List<Object[]> a, final List<Object[]> b) {
        if (a.size() != b.size()) {
            return true;
        }
        for (int i = 0; i < a.size(); i++) {
            final Object[] rowA = a.get(i);
            final Object[] rowB = b.get(i);
            if (rowA.length != rowB.length) {
                return true;
            }
            for (int x = 0; x < rowA.length; x++) {
                if (!ObjectUtils.equals(rowA[x], rowB[x])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both null and "0" mean the image has no group; the callers use this only for images, where
     * row[17] holds group_id.
     */
    private static String getGroupId(final Object[] row) {
        final String groupId = (String) row[17];
        return groupId == null || groupId.equals("0") ? null : groupId;
    }

    /**
     * Copies one table's rows into fixed-size arrays, skipping rows from devices that are unknown,
     * of UNKNOWN transport or WEB_STORAGE, and folds duplicates into groups keyed by the row that
     * stays visible. It appends the survivors, in cursor order, to rows.
     */
    private void loadRows(final Cursor c, final int type, final List<Object[]> rows, final Map<Object[], MediaGroupCursor> groups) {
        final IDataModel ddm = DataModel.getInstance();
        List<Object[]> newRows = new ArrayList<Object[]>();
        Map<Object, Object[]> dedup = new HashMap<Object, Object[]>();

        c.moveToFirst();
        // The limit counts only visible rows, so duplicates folded into groups do not use up any
        // of the 150 places.
        while (!c.isAfterLast() && newRows.size() < 150) {
            final int deviceId = c.getInt(1);
            final IDevice device = ddm.getDeviceById(deviceId);
            if (device == null || device.getDeviceTransportType() == SlinkDeviceTransportType.UNKNOWN
                    || device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                c.moveToNext();
                continue;
            }

            final Object[] row = new Object[MAX_COLUMN_COUNT];
            row[0] = c.getInt(0);
            row[1] = deviceId;
            row[2] = c.getString(2);
            row[3] = c.getString(3);
            row[4] = c.getString(4);
            row[5] = c.getString(5);
            row[6] = c.getString(6);
            row[7] = c.getLong(7);
            row[8] = c.getLong(8);
            row[9] = c.getInt(9);
            row[10] = c.getString(10);
            row[11] = c.getString(11);
            row[12] = c.getLong(12);
            row[13] = c.getInt(13);
            row[14] = c.getInt(14);
            row[15] = c.getLong(15);
            if (type == FileColumns.MEDIA_TYPE_AUDIO) {
                row[16] = c.getString(16);
                row[17] = c.getString(17); // ALBUM
                row[18] = c.getInt(18);
                row[19] = c.getInt(19); // SOURCE_ALBUM_ID
                row[20] = c.getInt(20);
                row[21] = c.getInt(21); // DURATION
            } else if (type == FileColumns.MEDIA_TYPE_VIDEO) {
                row[16] = c.getInt(16); // DURATION
                row[17] = c.getString(17);
                row[18] = c.getString(18);
                row[19] = c.getString(19);
                row[20] = c.getInt(20);
            } else if (type == FileColumns.MEDIA_TYPE_IMAGE) {
                row[16] = c.getInt(16); // ORIENTATION
                row[17] = c.getString(17); // GROUP_ID
            }

            // Example audio key: a title "Intro" on album "Live" gives "Intro:Live"; image and
            // video rows use DedupKey.
            Object key;
            if (type == FileColumns.MEDIA_TYPE_AUDIO) {
                // dedup audio based on title (name) and album name
                key = row[6] + ":" + row[17];
            } else {
                // dedup normally
                key = new DedupKey(row);
            }
            Object[] oldRow = dedup.get(key);
            if (oldRow != null) {
                MediaGroupCursor mgc = groups.get(oldRow);
                if (mgc == null) {
                    mgc = new MediaGroupCursor();
                    groups.put(oldRow, mgc);
                }
                // The row from the device with the lower priority number stays visible; a device
                // that cannot be found counts as Integer.MAX_VALUE, and rows from the same device
                // never swap. Example: old priority 3 and new priority 1 swap, so the new row
                // becomes visible and the old row joins the group.
                boolean swap = false;
                int oldDeviceId = (Integer) oldRow[1];
                if (oldDeviceId != deviceId) {
                    IDevice oldDevice = ddm.getDeviceById(oldDeviceId);
                    IDevice newDevice = ddm.getDeviceById(deviceId);
                    int opri = Integer.MAX_VALUE;
                    int cpri = Integer.MAX_VALUE;
                    if (oldDevice != null) {
                        opri = oldDevice.getDevicePriority();
                    }
                    if (newDevice != null) {
                        cpri = newDevice.getDevicePriority();
                    }
                    swap = cpri < opri;
                }

                Object[] copy = row;
                if (swap) {
                    groups.remove(oldRow);
                    groups.put(row, mgc);
                    mgc.addRow(oldRow);
                    // The new row takes the old row's slot, so the visible list keeps its order by
                    // date.
                    final int slot = newRows.indexOf(oldRow);
                    if (slot >= 0) {
                        newRows.set(slot, row);
                    }
                    dedup.put(key, row);
                    copy = oldRow;
                    oldRow = row;
                } else {
                    mgc.addRow(row);
                }

                // Type 1 is MEDIA_TYPE_IMAGE; when the visible image has no group id, it takes the
                // duplicate's id, so removeGroupDuplicates still finds it.
                if (type == 1 && getGroupId(oldRow) == null) {
                    String groupId = getGroupId(copy);
                    if (groupId != null) {
                        oldRow[17] = groupId;
                    }
                }
                c.moveToNext();
                continue;
            } else {
                newRows.add(row);
                dedup.put(key, row);
            }

            c.moveToNext();

            // Pruning image rows that share a group frees places under the cap, so the loop can
            // keep filling from the cursor.
            if (type == 1 && (c.isAfterLast() || newRows.size() >= 150)) {
                removeGroupDuplicates(newRows);
            }
        }

        // Covers a loop that ends on a duplicate row, which skips the pruning step inside the
        // loop, and also an empty cursor.
        if (type == 1) {
            removeGroupDuplicates(newRows);
        }

        rows.addAll(newRows);
    }

    /**
     * Keeps the first row of each non-null group id in list order, which is the newest because the
     * cursor is sorted by date descending, and removes the later ones; rows without a group are
     * always kept, and removed rows join no MediaGroupCursor.
     */
    private static void removeGroupDuplicates(final List<Object[]> newRows) {
        // get rid of group duplicates
        Set<String> seen = new HashSet<String>();
        for (Iterator<Object[]> iterator = newRows.iterator(); iterator.hasNext();) {
            Object[] cur = iterator.next();
            String groupId = getGroupId(cur);
            if (groupId == null) {
                continue;
            }
            if (seen.contains(groupId)) {
                iterator.remove();
            } else {
                seen.add(groupId);
            }
        }
    }

    /**
     * Builds a clause such as "device_id IN (4,9,1)" from the SLINK devices plus the local device,
     * which is appended last; with no SLINK devices it lists only the local device.
     */
    private static String buildDeviceSelection() {
        final IDataModel ddm = DataModel.getInstance();
        List<IDevice> devices = ddm.getDevicesByType(SlinkDeviceTransportType.SLINK);
        if (devices == null) {
            devices = new ArrayList<IDevice>();
        }
        devices.add(ddm.getLocalDevice());
        final StringBuilder selection = new StringBuilder();
        selection.append("device_id IN (");
        for (int x = 0; x < devices.size(); x++) {
            if (x > 0) {
                selection.append(',');
            }
            selection.append(devices.get(x).getId());
        }
        selection.append(')');
        return selection.toString();
    }
}
