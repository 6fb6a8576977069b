/*
 * Tests that starting ContentAggregatorService against the host's installed media store indexes
 * the phone as the local device. The phone must end up with one image, one video, one document and
 * one song, including the song's tags. New photos must also be handed on to the digest and
 * reverse-geolocation services. The test creates the service and waits until four file rows exist
 * and a local device is known. It then checks per-device counts, destroys the service, and scans
 * the started-service intents for photo jobs.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ContentAggregatorService;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncManager3Test {

    @Test
    public void thePhoneAndItsMediaReachTheProvider() throws Exception {
        ASPApplication app = TestHost.app();
        TestHost.installMediaStore();
        ServiceController<ContentAggregatorService> aggregator = Robolectric.buildService(ContentAggregatorService.class).create();
        final ContentResolver cr = app.getContentResolver();
        // Both must hold before checking: four file rows in total and a local device that can be
        // resolved.
        TestHost.waitFor(() -> count(cr, ASPMediaStore.Files.CONTENT_URI) == 4 && hasLocalDevice());

        IDevice phone = DataModel.getInstance().getLocalDevice();
        assertTrue(phone.isLocalDevice());
        assertEquals(1, count(cr, ASPMediaStore.Images.Media.getContentUriForDevice(phone.getId())));
        assertEquals(1, count(cr, ASPMediaStore.Video.Media.getContentUriForDevice(phone.getId())));
        assertEquals(1, count(cr, ASPMediaStore.Documents.Media.getContentUriForDevice(phone.getId())));
        Cursor song = cr.query(ASPMediaStore.Audio.Media.getContentUriForDevice(phone.getId()), new String[] { "title", "artist", "album" },
                null, null, null);
        assertTrue(song.moveToFirst());
        assertEquals("Song", song.getString(0));
        assertEquals("Band", song.getString(1));
        assertEquals("First Album", song.getString(2));
        song.close();
        aggregator.destroy();

        // new photos go on to the digest and place-name services
        List<String> photoJobs = new ArrayList<String>();
        // Records each started service with media type 1 as its class name, a colon and its first
        // source media id.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            if (started.getIntExtra("mfl_MEDIA_TYPE", 0) == 1) {
                photoJobs.add(started.getComponent().getClassName() + ":" + started.getStringArrayExtra("mfl_SOURCE_MEDIA_ID_ARRAY")[0]);
            }
        }
        // Both the digest job and the place-name job must name source id 11; on failure the
        // recorded list is printed.
        assertTrue(photoJobs.toString(), photoJobs.contains(LocalMediaDigestService.class.getName() + ":11"));
        assertTrue(photoJobs.toString(), photoJobs.contains(LocalMediaReverseGeolocationService.class.getName() + ":11"));
    }

    /**
     * An IllegalStateException from getLocalDevice is taken to mean no local device yet.
     */
    private static boolean hasLocalDevice() {
        try {
            return DataModel.getInstance().getLocalDevice() != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Counts the rows at uri and returns -1 when the query yields no cursor, so a missing result
     * never equals an expected count.
     */
    static int count(ContentResolver cr, android.net.Uri uri) {
        Cursor c = cr.query(uri, null, null, null, null);
        try {
            return c == null ? -1 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
