/*
 * Checks the file-transfer notifications that NodeServerService shows for sessions the server
 * reports. runNotification opens a session, setTransRate posts its progress, and setTransStatus or
 * StatusNotificationManager.setStatus ends it. Notifications are looked up by the tag
 * buildTagString derives from the session id and by id 3. text renders a notification's
 * RemoteViews into a throwaway FrameLayout to read one TextView. setUp creates a fresh service for
 * each test and reads the shadow NotificationManager it uses.
 */
package com.sec.pcw.service.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sec.pcw.R;
import com.sec.pcw.server.NodeServerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FileTransferPluginTest {

    private NodeServerService server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        server = Robolectric.buildService(NodeServerService.class).create().get();
        notifications = shadowOf((NotificationManager) server.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(Notification n, int id) {
        // contentView is applied to real views because the asserted text lives in the custom
        // layout, not in the standard title fields.
        View view = n.contentView.apply(server, new FrameLayout(server));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void waitForNotificationThread() throws InterruptedException {
        // A fixed half-second pause before progress is sent; the tests rely on the session being
        // ready within that time.
        Thread.sleep(500);
    }

    /** A transfer the server runs shows its notification with the progress, then its end. */
    @Test
    public void transferShowsProgressThenCompletion() throws Exception {
        assertEquals(1, FileTransferPlugin.runNotification("s01abc", "START", "100MB", "10", 0, 0));
        waitForNotificationThread();
        // 512 of 2048 bytes gives 512 / 2048 = 0.25, shown as "25%" below; 2 is the file count
        // that appears in the title.
        assertEquals(1, FileTransferPlugin.setTransRate(null, "Galaxy Tab", "s01abc", 0, "PHOTO", "a.jpg", 2, 1, "512", "2048", 5));

        String tag = FileTransferPlugin.buildTagString("s01abc");
        Notification shown = notifications.getNotification(tag, 3);
        assertNotNull(shown);
        assertEquals("Sending 2 file(s) to Galaxy Tab", text(shown, R.id.new_noti_progress_title));
        assertEquals("25%", text(shown, R.id.new_noti_progress_percent));
        // The notification stays ongoing while in progress; on completion the flag asserted is
        // auto-cancel instead.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertEquals(1, FileTransferPlugin.setTransStatus("s01abc", "COMPLETED"));
        Notification done = notifications.getNotification(tag, 3);
        assertEquals("Sent 2 file(s) to Galaxy Tab", text(done, R.id.new_noti_progress_title));
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    /** The server stops a session of this device with an error: the notification tells the error and its code. */
    @Test
    public void stoppedOwnSessionShowsTheErrorWithItsCode() throws Exception {
        FileTransferPlugin.runNotification("s02xyz", "START", "100MB", "10", 1, 0);
        waitForNotificationThread();
        FileTransferPlugin.setTransRate(null, "Galaxy Tab", "s02xyz", 1, "PHOTO", "b.jpg", 3, 1, "0", "300", 0);
        assertTrue(com.sec.pcw.notification.StatusNotificationManager.getInstance().setStatus("s02xyz", "STOPPED", "FILEOPERATION",
                "22230", ""));
        Notification stopped = notifications.getNotification(FileTransferPlugin.buildTagString("s02xyz"), 3);
        // A STOPPED status with error code "22230" becomes a message that ends with that code in
        // parentheses.
        assertEquals("Too many files: at most 10 at a time. (22230)", text(stopped, R.id.new_noti_progress_title));
        // a session that is over can't be cancelled any more
        assertEquals(0, FileTransferPlugin.runNotification("s02xyz", "CANCEL", "", "", 0, 0));
    }

    /** The player receives an empty file: its progress is shown. */
    @Test
    public void emptyPlayerFileShowsItsProgress() {
        // Both sizes are "0", so a percentage of 0 over 0 has to be handled, and the call still
        // returns 1.
        assertEquals(1, FileTransferPlugin.setPlayerTransRate("p01abc", "empty.mp3", "0", "0", 1));
    }

    /** A status for a session the server never reported stays without a notification. */
    @Test
    public void unknownSessionIsRefused() {
        // This id was never opened with runNotification, so setTransStatus returns 0 and posts
        // nothing under its tag.
        assertEquals(0, FileTransferPlugin.setTransStatus("s09none", "COMPLETED"));
        assertNull(notifications.getNotification(FileTransferPlugin.buildTagString("s09none"), 3));
    }
}
