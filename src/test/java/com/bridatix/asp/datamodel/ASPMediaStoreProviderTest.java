/*
 * Robolectric tests of the app's media store provider, reached through the content resolver of
 * TestHost's application. Every table key must answer a query and report a matching MIME type. The
 * cross-device image view must collapse files that share a digest after the indexer update, and
 * deleting a device must remove its files. Read-lock tokens must release only once, and
 * temporary-file URIs must describe a local file's name and size. Helpers insert device and image
 * rows and return their ids or entry URIs for later deletes.
 */
package com.bridatix.asp.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.sync.MediaIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ASPMediaStoreProviderTest {

    /**
     * Only keys in this list are checked; each key is also the assertion message, so a failure
     * names the table.
     */
    private static final String[] KEYS = { "device", "files", "document", "document_cross_device", "image", "image_cross_device",
            "image_burst_shot", "video", "audio", "audio_cross_device", "album", "artist", "genre", "document_journal", "audio_journal",
            "image_journal", "video_journal", "genre_members", "genre_members_sync", "db_integrity", "all", "fileTransferSessions",
            "keywords", "file_keywords", "image_keywords", "audio_keywords", "video_keywords", "document_keywords", "geolocation" };

    @Test
    public void everyTableKeyAnswersQueries() {
        ContentResolver cr = TestHost.app().getContentResolver();
        for (String key : KEYS) {
            Cursor c = cr.query(ASPMediaStore.buildContentUri(key), null, null, null, null);
            assertNotNull(key, c);
            c.close();
            // E.g. key "image" must give a type ending in "vnd.bridatix.asp.image".
            assertTrue(key, cr.getType(ASPMediaStore.buildContentUri(key)).endsWith("vnd.bridatix.asp." + key));
        }
        // On a fresh store the image-journal integrity value is "0".
        assertEquals("0", ASPMediaStore.DatabaseIntegrity.getValue(cr, ASPMediaStore.DatabaseIntegrity.VALUE_IMAGE_JOURNAL_DROPPED));
    }

    @Test
    public void copiesOfAFileOnTwoDevicesShowOnceAcrossDevices() {
        ASPApplication app = TestHost.app();
        ContentResolver cr = app.getContentResolver();
        // A LOCAL device with priority 1 and an SLINK device with priority 5.
        long phone = deviceRow(cr, "LOCAL", 1);
        long pc = deviceRow(cr, "SLINK", 5);
        // The first two images share digest "d1" and should show once across devices; "forest" has
        // its own digest "d2".
        Uri onPhone = image(cr, phone, "sunset", "d1");
        image(cr, pc, "sunset copy", "d1");
        image(cr, pc, "forest", "d2");

        // The cross-device rows are read only after this indexer update.
        ServiceLocator.get(MediaIndexer.class).requestUpdate();

        // Two rows are expected, sorted by title: "forest", then "sunset", the title of the
        // phone's copy rather than the PC's "sunset copy".
        Cursor c = cr.query(ASPMediaStore.buildContentUri("image_cross_device"), new String[] { "title" }, null, null, "title");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("the phone's copy wins", "forest", c.getString(0));
        c.moveToNext();
        assertEquals("sunset", c.getString(0));
        c.close();
        // Deleting the phone image removes one row. Deleting the PC's device row is expected to
        // take both of its images along, leaving Files empty.
        assertEquals(1, cr.delete(onPhone, null, null));
        assertEquals("a deleted device takes its files along", 1, cr.delete(ASPMediaStore.Device.getDeviceEntryUri(pc), null, null));
        Cursor left = cr.query(ASPMediaStore.Files.CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void readLockTokensMustBeHeldToBeReleased() {
        ContentResolver cr = TestHost.app().getContentResolver();
        Uri root = ASPMediaStore.buildContentUri("");
        // The lock call answers with a Bundle holding the result code and a token.
        Bundle locked = cr.call(root, ASPMediaStore.CallMethods.METHOD_READ_LOCK, null, null);
        assertEquals(ASPMediaStore.CallMethods.RESULT_OK, locked.getInt(ASPMediaStore.CallMethods.KEY_RESULT));
        Bundle unlock = new Bundle();
        unlock.putLong(ASPMediaStoreProvider.CALL_METHOD_READ_LOCK_TOKEN, locked.getLong(ASPMediaStoreProvider.CALL_METHOD_READ_LOCK_TOKEN));
        // The first release with the token succeeds; a second release with the same token gives
        // RESULT_ERROR.
        assertEquals(ASPMediaStore.CallMethods.RESULT_OK, cr.call(root, "read_unlock", null, unlock).getInt("method_result"));
        assertEquals("a token released twice", ASPMediaStore.CallMethods.RESULT_ERROR, cr.call(root, "read_unlock", null, unlock).getInt("method_result"));
    }

    @Test
    public void temporaryFilesDescribeTheLocalFile() throws Exception {
        ContentResolver cr = TestHost.app().getContentResolver();
        File file = File.createTempFile("notes", ".txt");
        FileWriter w = new FileWriter(file);
        w.write("hello");
        w.close();
        // "hello" is 5 bytes, hence a _size of 5.
        Cursor c = cr.query(ASPMediaStore.TemporaryFiles.getEntryUriForFile(file), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(file.getName(), c.getString(c.getColumnIndexOrThrow("_display_name")));
        assertEquals(5, c.getLong(c.getColumnIndexOrThrow("_size")));
        c.close();
    }

    private static long deviceRow(ContentResolver cr, String transport, int priority) {
        ContentValues v = new ContentValues();
        v.put("transport_type", transport);
        v.put("device_priority", priority);
        // The last segment of the inserted URI is the new device row's id.
        return Long.parseLong(cr.insert(ASPMediaStore.Device.CONTENT_URI, v).getLastPathSegment());
    }

    private static Uri image(ContentResolver cr, long device, String title, String digest) {
        ContentValues v = new ContentValues();
        v.put("device_id", device);
        v.put("source_media_id", title);
        v.put("title", title);
        v.put("file_digest", digest);
        // The inserted row's id is parsed from the returned URI to build the entry URI that later
        // deletes use.
        return ASPMediaStore.Images.Media.getEntryUri(Integer.parseInt(cr.insert(ASPMediaStore.Images.Media.CONTENT_URI, v).getLastPathSegment()));
    }
}
