/*
 * Plays a two-song local queue through the app's AudioPlayer. The mini player is told that the
 * full-screen player is not shown, and the test checks that one notification is then posted. The
 * test then broadcasts the mini player's button actions, as tapping the notification's buttons
 * would. After each tap it checks the player's current song or playing state. At the end it checks
 * that cancel leaves no notification.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.IAudioPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The mini player's buttons in the notification act on the playing queue; cancel removes it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMiniPlayerTest {

    /**
     * Broadcasts the action to any receiver the app registered for it, as a notification button's
     * intent would.
     */
    private static void tap(Application app, String action) {
        app.sendBroadcast(new Intent(action));
        // Advances the main looper's clock by 400 ms instead of only idling, so main-thread work
        // delayed by up to that long also runs before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void buttonsActOnThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartedServices.runMediaSync();
        // Both rows take this id, and the adapter below queries this device's content uri, so the
        // queue holds exactly these two songs.
        int local = DataModel.getInstance().getLocalDevice().getId();
        for (String title : new String[] {"First", "Second"}) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("_data", "/sdcard/Music/" + title + ".mp3");
            values.put("duration", 60000);
            values.put("device_id", local);
            app.getContentResolver().insert(ASPMediaStore.Audio.Media.CONTENT_URI, values);
            // Registers each file with the shadow player. 60000 ms matches the duration column.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/" + title + ".mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        SingleMediaTypeContentAdapter songs = new SingleMediaTypeContentAdapter();
        // Sorted by title, so First is row 0 and Second is row 1, and next moves from First to
        // Second.
        songs.setQueryParams(ASPMediaStore.Audio.Media.getContentUriForDevice(local), null, null, null, "title");
        songs.initContext(app);
        songs.loadDataSynchronously();
        IAudioPlayer player = ServiceLocator.get(AudioPlayer.class);
        player.makePlayList(songs, true);
        player.play();
        // Reports that the full-screen player is not shown. The notification count is checked
        // right after the looper drains.
        ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(false, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        tap(app, NotificationMiniPlayer.ACTION_NEXT);
        assertEquals("Second", player.getSong().title);
        // ACTION_PLAY acts as a toggle: the first tap pauses the playing song and the second
        // resumes it.
        tap(app, NotificationMiniPlayer.ACTION_PLAY);
        assertFalse(player.isPlaying());
        tap(app, NotificationMiniPlayer.ACTION_PLAY);
        assertTrue(player.isPlaying());
        // Cancel both stops playback and removes the only notification.
        tap(app, NotificationMiniPlayer.ACTION_CANCEL);
        assertFalse(player.isPlaying());
        assertEquals(0, shadowOf(nm).size());
    }
}
