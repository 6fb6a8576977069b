/*
 * Installs the test MediaStore, syncs it, and waits until the clip with source media id 31 exists
 * in the app's video table. It then records a stop at 42000 ms of 60000 ms through
 * VideoBookmarkUpdateTask and polls until the stored bookmark reads 42000.
 */
package com.bridatix.asp.media;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoBookmarkUpdateTaskTest {

    @Test
    public void whereAVideoWasLeftIsKept() throws Exception {
        final ContentResolver cr = TestHost.app().getContentResolver();
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        // Waiting for the clip's row also makes sure the local device exists before its id is read
        // below.
        TestHost.waitFor(() -> bookmarkOfClip(cr) != null);
        final int phone = DataModel.getInstance().getLocalDevice().getId();

        // the player stopped the clip (MediaStore id 31) after 42 s of 60 s
        VideoBookmarkUpdateTask.updateVideoBookmark(phone, "31", 42000, 60000);
        TestHost.waitFor(() -> Long.valueOf(42000).equals(bookmarkOfClip(cr)));

        assertEquals(Long.valueOf(42000), bookmarkOfClip(cr));
    }

    private static Long bookmarkOfClip(ContentResolver cr) {
        Cursor c = cr.query(ASPMediaStore.Video.Media.CONTENT_URI, new String[] { "bookmark" }, "source_media_id=?", new String[] { "31" }, null);
        try {
            // Returns null while no row matches, which the first wait reads as the sync not having
            // added the clip yet.
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }
}
