/*
 * Feeds HomeSyncSupportActivity share intents of several kinds and checks whether it starts the
 * send-to screen. Each test installs the outside apps, signs in and runs a media sync before
 * building the activity. sendToOf, or an identical inline loop, then polls the main looper for the
 * next started activity. Two tests expect a send-to intent whose media-set bundle holds a path to
 * a file with the shared content. Two expect nothing started: one for a provider row without a
 * path, one for a file in the app's own files directory.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Text shared from another app is saved as a file and handed to the send-to screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeSyncSupportActivityTest {

    /** The photos app's provider: its photo is named without an extension. */
    public static class PhotosProvider extends TestHost.HostProvider {
        /**
         * Returns one row for any query: _data is null, so there is no file path, and the display
         * name has no extension. The bytes come from the stream registered on the resolver in the
         * test.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor photo = new MatrixCursor(new String[] { "_data", "_display_name", "mime_type" });
            photo.addRow(new Object[] { null, "IMG_0001", "image/jpeg" });
            return photo;
        }
    }

    /** The send-to screen's intent, once the share screen has started it. */
    private static Intent sendToOf(HomeSyncSupportActivity activity) throws Exception {
        Intent sendTo = null;
        // Up to 80 passes of idling plus a 50 ms sleep, about 4 s of real time. It returns null
        // when nothing was started, which the refusal tests assert.
        for (int i = 0; i < 80 && sendTo == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            sendTo = shadowOf(activity).getNextStartedActivity();
        }
        return sendTo;
    }

    @Test
    public void sharedPhotoWithoutExtensionGoesToSendTo() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        String authority = "com.google.android.apps.photos.contentprovider";
        Robolectric.setupContentProvider(PhotosProvider.class, authority);
        // The URI ends in the row's display name, and the resolver shadow serves the four bytes of
        // "jpeg" for exactly this URI.
        Uri photo = Uri.parse("content://" + authority + "/0/1/IMG_0001");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("jpeg".getBytes()));
        Intent share = new Intent(RuntimeEnvironment.getApplication(), HomeSyncSupportActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, photo);
        Intent sendTo = sendToOf(Robolectric.buildActivity(HomeSyncSupportActivity.class, share).setup().get());
        assertNotNull(sendTo);
        String[] paths = sendTo.getBundleExtra("com.samsung.android.sdk.samsunglink.SlinkMediaSet").getStringArray("paths");
        // Reading paths[0] back shows the activity wrote the streamed bytes into a real file whose
        // path it passes on.
        assertEquals("jpeg", FileUtils.readFileToString(new File(paths[0]), "UTF-8"));
    }

    /** An app's provider whose rows carry no file path. */
    public static class NoPathProvider extends TestHost.HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only name and size columns, so the row gives no path to the shared file.
            MatrixCursor file = new MatrixCursor(new String[] { "_display_name", "_size" });
            file.addRow(new Object[] { "report.pdf", 4 });
            return file;
        }
    }

    @Test
    public void sharedFileWithoutPathIsNotPassedOn() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        Robolectric.setupContentProvider(NoPathProvider.class, "com.example.files");
        Intent share = new Intent(RuntimeEnvironment.getApplication(), HomeSyncSupportActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/report.pdf"));
        // Null after the full 80-pass wait means the activity started no screen at all for this
        // share.
        assertNull(sendToOf(Robolectric.buildActivity(HomeSyncSupportActivity.class, share).setup().get()));
    }

    @Test
    public void sharedFileOfTheAppsOwnDataFolderIsNotPassedOn() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        // The file is created inside the app's own files directory; the test expects such a share
        // to be refused even though the file exists.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "accounts.db");
        file.createNewFile();
        Intent share = new Intent(RuntimeEnvironment.getApplication(), HomeSyncSupportActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        assertNull(sendToOf(Robolectric.buildActivity(HomeSyncSupportActivity.class, share).setup().get()));
    }

    @Test
    public void sharedTextGoesToSendTo() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        // A text share with a subject and no stream; the expected file content below is the
        // EXTRA_TEXT value alone.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), HomeSyncSupportActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "note");
        HomeSyncSupportActivity activity = Robolectric.buildActivity(HomeSyncSupportActivity.class, share).setup().get();
        Intent sendTo = null;
        for (int i = 0; i < 80 && sendTo == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            sendTo = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(sendTo);
        // Only the action is checked here, not a component, so any activity answering the send-to
        // action matches.
        assertEquals(com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils.ACTION_SEND_TO, sendTo.getAction());
        String[] paths = sendTo.getBundleExtra("com.samsung.android.sdk.samsunglink.SlinkMediaSet").getStringArray("paths");
        assertEquals("hello", FileUtils.readFileToString(new File(paths[0]), "UTF-8"));
    }
}
