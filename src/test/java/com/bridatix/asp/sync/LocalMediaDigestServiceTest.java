/*
 * Tests LocalMediaDigestService, started with a device id, media type 1 and a source media id. It
 * must compute the digest of that local photo's file, write it to both file_digest and unique_key,
 * fill in the size recorded as 0, and add one journal entry. The row is inserted by hand under a
 * LOCAL device, and the test polls the provider until the digest appears.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaDigestServiceTest {

    @Test
    public void aLocalPhotoGetsItsSha1AndUniqueKey() throws Exception {
        final ContentResolver cr = TestHost.app().getContentResolver();
        // Five bytes of content. The row below records size 0, so the service has to find the real
        // size itself.
        File photo = File.createTempFile("photo", ".jpg");
        FileWriter w = new FileWriter(photo);
        w.write("hello");
        w.close();
        ContentValues device = new ContentValues();
        device.put("transport_type", "LOCAL");
        long deviceId = Long.parseLong(cr.insert(ASPMediaStore.Device.CONTENT_URI, device).getLastPathSegment());
        ContentValues row = new ContentValues();
        row.put("device_id", deviceId);
        row.put("source_media_id", "7");
        row.put("_data", photo.getAbsolutePath());
        row.put("_size", 0);
        // Source media id 7 is the same id the start intent's array names, which ties the job to
        // this row.
        cr.insert(ASPMediaStore.Images.Media.CONTENT_URI, row);

        Intent start = new Intent().putExtra("mfl_DEVICE_ID", deviceId).putExtra("mfl_MEDIA_TYPE", 1)
                .putExtra("mfl_SOURCE_MEDIA_ID_ARRAY", new String[] { "7" });
        // create() does not deliver the intent, so startCommand hands it over. The result shows up
        // later, hence the polling.
        Robolectric.buildService(LocalMediaDigestService.class, start).create().startCommand(0, 1);
        final String[] projection = { "file_digest", "unique_key", "_size" };
        TestHost.waitFor(() -> {
            // Matches only once unique_key is set and equals file_digest, so the wait ends after
            // both columns are written.
            Cursor c = cr.query(ASPMediaStore.Images.Media.CONTENT_URI, projection, "unique_key IS NOT NULL AND unique_key=file_digest", null, null);
            try {
                return c.getCount() == 1;
            } finally {
                c.close();
            }
        });

        Cursor c = cr.query(ASPMediaStore.Images.Media.CONTENT_URI, projection, null, null, null);
        c.moveToFirst();
        // The fixed digest expected for the file's contents; the next line requires unique_key to
        // hold the same value.
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", c.getString(0));
        assertEquals(c.getString(0), c.getString(1));
        assertEquals("an unknown size is filled in", 5, c.getLong(2));
        c.close();
        // Exactly one journal row is expected for the one changed image.
        Cursor journal = cr.query(ASPMediaStore.Images.Journal.CONTENT_URI, new String[] { "media_id" }, null, null, null);
        assertEquals(1, journal.getCount());
        journal.close();
    }
}
