/*
 * Computes SHA-1 digests of local media files in batches and writes the digest, size and
 * modification time back to their rows, adding a journal entry for each change. processBatch picks
 * a URI provider and journal columns from the first item's media type, then queries the files
 * table through the base class. collectOperations hashes the file named in a cursor row and
 * appends an update and a journal operation when the digest differs. The digest, read buffer and
 * ContentValues fields are shared and reset at the start of each row. If any row changed, the
 * media indexer is asked to update once per batch.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.MediaJournalUtil;
import com.bridatix.asp.util.HashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMediaDigestService extends BatchMediaProcessingService {

    private static final Logger logger = LoggerFactory.getLogger(LocalMediaDigestService.class);
    private static final String DIGEST_ALGORITHM = "SHA-1";
    /**
     * After each 24576 bytes read the thread yields; with the 8192-byte buffer that is every third
     * full read.
     */
    private static final long YIELD_BYTES = 24 * 1024;
    /**
     * Below Thread.NORM_PRIORITY (5), so hashing competes less with other work on the device.
     */
    private static final int DIGEST_THREAD_PRIORITY = 3;

    /**
     * Marks expected skips, such as a missing, empty, resized or already-digested file; these are
     * logged as warnings rather than errors.
     */
    private static class ShortCircuitException extends Exception {
        public ShortCircuitException(String message) {
            super(message);
        }
    }

    private ASPMediaStore.UriProvider uriProvider;
    private ASPMediaStore.JournalColumns journalColumns;

    private final Object waitLock;
    private final long waitTimeout;
    
    /**
     * Null when the SHA-1 algorithm is unavailable, in which case processBatch logs an error and
     * processes nothing.
     */
    private final MessageDigest digest;
    private final byte[] readBuffer;
    private final ContentValues values;
    
    /**
     * These per-batch counters are reset in processBatch and used only for the trace log.
     */
    private long bytesDigested;
    private int filesDigested;
    private boolean digestUpdated;

    public LocalMediaDigestService() {
        super("LocalMediaDigestService");
        waitLock = new Object();
        waitTimeout = 0;
        digestUpdated = false;
        MessageDigest theDigest;
        try {
            theDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            theDigest = null;
        }
        digest = theDigest;
        readBuffer = new byte[8192];
        values = new ContentValues();
    }

    /**
     * Wakes a collectOperations call waiting on waitLock so it can check isStopped and return.
     */
    @Override
    public void onDestroy() {
        synchronized (waitLock) {
            waitLock.notify();
        }
        super.onDestroy();
    }
    
    @Override
    protected final void processBatch(ArrayList<MediaItem> items) {
        // An empty batch returns before the thread priority is changed.
        if (items.size() == 0) {
            return;
        }

        Thread.currentThread().setPriority(DIGEST_THREAD_PRIORITY);

        // Only the first item's type chooses the provider and journal for the whole batch.
        int mediaType = items.get(0).mediaType;

        uriProvider = null;
        journalColumns = null;
        digestUpdated = false;

        switch (mediaType) {
        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
            uriProvider = new ASPMediaStore.Images.Media();
            journalColumns = new ASPMediaStore.Images.Journal();
            break;
        case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
            uriProvider = new ASPMediaStore.Audio.Media();
            journalColumns = new ASPMediaStore.Audio.Journal();
            break;
        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
            uriProvider = new ASPMediaStore.Video.Media();
            journalColumns = new ASPMediaStore.Video.Journal();
            break;
        case 15:
            uriProvider = new ASPMediaStore.Documents.Media();
            journalColumns = new ASPMediaStore.Documents.Journal();
            break;
        // Any other media type leaves uriProvider null, and the batch is skipped without querying.
        default:
            break;
        }

        if (uriProvider != null) {
            // The file_digest columns are included so each row can be compared against its stored
            // digest, size and time.
            final String[] columns = new String[] {
                "_id",
                "_data",
                "date_added",
                "date_modified",
                "datetaken",
                "device_id",
                "source_media_id",
                "_size",
                "mime_type",
                "media_type",
                "_display_name",
                "title",
                "composer",
                "artist_id",
                "album_id",
                "latitude",
                "longitude",
                "bucket_display_name",
                "geo_loc_locale",
                "geo_loc_country",
                "geo_loc_province",
                "geo_loc_sub_province",
                "geo_loc_locality",
                "geo_loc_sub_locality",
                "geo_loc_thoroughfare",
                "geo_loc_sub_thoroughfare",
                "geo_loc_feature",
                "geo_loc_premises",
                "group_id",
                "burst_id",
                "burst_dup_id",
                "dup_id",
                "file_digest",
                "file_digest_size",
                "file_digest_time"
            };

            bytesDigested = 0;
            filesDigested = 0;

            long timeIt;
            if (digest != null) {
                try {
                    timeIt = SystemClock.elapsedRealtime();
                    processBatchByCursor2(items, ASPMediaStore.Files.CONTENT_URI, columns, null, null, null);
                    logger.trace("Digested {} files {} bytes taking {} ms.", filesDigested, bytesDigested, SystemClock.elapsedRealtime() - timeIt);
                    // A single indexer update is requested per batch, and only if at least one row
                    // received a new digest.
                    if (digestUpdated) {
                        ServiceLocator.get(MediaIndexer.class).requestUpdate();
                    }
                } catch (Exception e) {
                    logger.error("Failed to process media batch.", e);
                }
            } else {
                logger.error("SHA-1 Digest not available.");
            }
        }
    }

    @Override
    protected final void collectOperations(ArrayList<ContentProviderOperation> operations, Cursor cursor) {

        long timeout = waitTimeout;
        if (timeout > 0) {
            try {
                synchronized (waitLock) {
                    waitLock.wait(timeout);
                }
            } catch (InterruptedException e) {
                // No operation
            }
            if (isStopped() == true) {
                return;
            }
        }

        // The reused ContentValues and MessageDigest are cleared so no data from the previous row
        // carries over.
        values.clear();
        digest.reset();

        int id = CursorUtils.getInt(cursor, "_id");
        FileInputStream fileInputStream = null;
        try {
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            // Dropping _id keeps the row id out of the update body; the remaining copied columns
            // are written back along with the new digest.
            values.remove("_id");
            String filePath = values.getAsString("_data");
            long expectedFileSize = values.getAsLong("_size");
            String dbDigest = values.getAsString("file_digest");

            if (StringUtils.isEmpty(filePath)) {
                // Nothing to digest without a path
                return;
            }

            File file = new File(filePath);

            long timeIt = SystemClock.elapsedRealtime();

            if (!file.exists()) {
                throw new ShortCircuitException("File does not exist: " + filePath);
            } else if (file.length() <= 0) {
                throw new ShortCircuitException("File length is 0: " + filePath);
            } else if (expectedFileSize != file.length() && expectedFileSize != 0) {
                throw new ShortCircuitException("Filesize does not match! Expected: "
                    + expectedFileSize + " actual: " + file.length() + " path:" + filePath);
            }

            long fileMtime = file.lastModified();
            long fileLen = file.length();

            // Skip if digest already done. 
            Long digestMtime = values.getAsLong("file_digest_time");
            Long digestSize = values.getAsLong("file_digest_size");
            // The file is skipped only when both the stored mtime and the stored size equal the
            // current file's values.
            if (digestMtime != null && fileMtime == digestMtime && digestSize != null && digestSize == fileLen) {
                throw new ShortCircuitException("No need to re-calculate digest. Skipping file: " + filePath);
            }

            fileInputStream = new FileInputStream(filePath);

            long bytesRead = 0;
            long bytesSinceYield = 0;
            int cnt = 0;
            // Each read asks for at most the remaining bytes and stops at end of stream (-1) or on
            // stop. For example, a 20000-byte file reads 8192, 8192 and then 3616 bytes.
            while (bytesRead < fileLen && cnt >= 0) {
                if (isStopped()) {
                    break;
                }
                cnt = fileInputStream.read(readBuffer, 0, (int)Math.min(fileLen - bytesRead, readBuffer.length));
                if (cnt > 0) {
                    digest.update(readBuffer, 0, cnt);
                    bytesRead += cnt;
                    bytesSinceYield += cnt;
                }
                if (bytesSinceYield >= YIELD_BYTES) {
                    Thread.yield();
                    bytesSinceYield = 0;
                }
            }

            // A stop request returns without adding operations, so this row's digest is left
            // unchanged.
            if (isStopped()) {
                logger.trace("Service is destroyed. Bailing out.");
                return;
            } else if (bytesRead < fileLen) {
                throw new IOException("Failed to digest in entire file! Expected:" + expectedFileSize + " read:" + bytesRead);
            }

            this.bytesDigested += bytesRead;
            ++this.filesDigested;
            
            String sha1 = HashUtil.toHexString(digest.digest());
            
            timeIt = SystemClock.elapsedRealtime() - timeIt;

            logger.trace("ID: {} size: {} time: {} ms SHA1: {}", id, fileLen, timeIt, sha1);

            // Nothing is written when the new digest equals the stored one.
            if (!StringUtils.equals(sha1, dbDigest)) {
                values.put("file_digest", sha1);
                values.put("file_digest_size", fileLen);
                values.put("file_digest_time", fileMtime);
                if (expectedFileSize == 0) {
                    // Update file size in db of new file.
                    values.put("_size", fileLen);
                }
                operations.add(ContentProviderOperation.newUpdate(uriProvider.getEntryUri(id))
                        .withValues(values).build());
                digestUpdated = true;
                // The journal entry is keyed by the row's source_media_id and added after the row
                // update.
                operations.add(MediaJournalUtil.newJournalUpdate(journalColumns, values.getAsString("source_media_id")));
            }
        } catch (ShortCircuitException e) {
            logger.warn("Skipping file hash for id:" + id + ". " + e.getMessage());
        } catch (Exception e) {
            logger.error("Failed to produce and set file hash for id:" + id, e);
        } finally {
            // Closes the stream on every path, including early returns and skips.
            IOUtils.closeQuietly(fileInputStream);
        }
    }

}
