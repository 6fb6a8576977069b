/*
 * Tests the audio player that the app binds at start. The queue helper inserts songs for the local
 * device into the app's media store and registers matching media info with ShadowMediaPlayer. It
 * loads the songs into an adapter sorted by title and hands that list to the player found through
 * ServiceLocator. The tests then advance the main looper's clock with idle to move through the
 * songs. They check the track-changed broadcasts, the mini player's notification text and the
 * repeat modes. The player is the same object across tests, so the repeat test sets it back in a
 * finally block.
 */
package com.bridatix.asp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.ui.NotificationMiniPlayer;
import com.lorsavel.asp.player.IPlayerController;
import com.sec.pcw.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The players the app binds at start play this device's songs in order. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Inflates the custom content view of each posted notification and returns the text of the
     * first one that has a mini song title. It returns null when none has, so a caller's
     * startsWith would throw.
     */
    private static String shownSong(Application app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentView != null) {
                // apply inflates the RemoteViews into a real view tree so its TextView can be
                // read.
                View v = n.contentView.apply(app, null);
                TextView title = (TextView) v.findViewById(R.id.mini_song_text);
                if (title != null) {
                    return title.getText().toString();
                }
            }
        }
        return null;
    }

    private static IAudioPlayer queue(Application app, String... titles) throws Exception {
        StartedServices.runMediaSync();
        // Every inserted row carries the local device's id, which is the device the query URI
        // below is built for.
        int local = DataModel.getInstance().getLocalDevice().getId();
        for (String title : titles) {
            String path = "/sdcard/Music/" + title + ".mp3";
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("_display_name", title + ".mp3");
            values.put("_data", path);
            // The 1000 ms duration matches the MediaInfo below, so each song lasts one second and
            // an idle of 1100 ms crosses exactly one song end.
            values.put("duration", 1000);
            values.put("device_id", local);
            app.getContentResolver().insert(ASPMediaStore.Audio.Media.CONTENT_URI, values);
            // ShadowMediaPlayer looks up media info by data source. MediaInfo(1000, 0) gives a
            // duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        SingleMediaTypeContentAdapter songs = new SingleMediaTypeContentAdapter();
        // Sorted by title, so "First" is row 0 and "Second" is row 1.
        songs.setQueryParams(ASPMediaStore.Audio.Media.getContentUriForDevice(local), null, null, null, "title");
        songs.initContext(app);
        songs.loadDataSynchronously();
        // Row 0 is selected before the adapter is handed to makePlayList, and the tests expect
        // playback to start at "First".
        songs.setSingleSelectedRow(0);
        // the screens reach the local player through the controller the app bound at start
        IAudioPlayer player = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController").getAudioPlayer();
        player.makePlayList(songs, true);
        return player;
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task that falls due.
     * idle(0) runs only the tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsTheSongsInOrderAndTheNotificationFollows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> trackChanges = new ArrayList<Integer>();
        // Registered before the queue is built so that no track change is missed. Each broadcast's
        // playlistIndex is recorded, or -1 if it is absent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                trackChanges.add(intent.getIntExtra("playlistIndex", -1));
            }
        }, new IntentFilter(IAudioPlayer.BROADCAST_TRACK_CHANGED));
        IAudioPlayer player = queue(app, "First", "Second");

        player.play();
        // the user leaves the full-screen player (its onStop tells the mini player)
        ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(false, null, 0);
        // Runs the work posted by play and by the mini-player state change before the first
        // checks.
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals("First", player.getSong().title);
        assertTrue(shownSong(app).startsWith("First"));

        // 1100 ms passes the first song's 1000 ms end, so exactly one change, to index 1, has been
        // broadcast.
        idle(1100);
        assertEquals(List.of(1), trackChanges);
        assertTrue(player.isPlaying());
        assertTrue(shownSong(app).startsWith("Second"));

        // Another 1100 ms passes the second song's end. Playback stops and no further broadcast
        // arrives, so the list still holds only 1.
        idle(1100);
        assertFalse("the queue ends after the last song", player.isPlaying());
        assertEquals(List.of(1), trackChanges);
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEndOfASong() throws Exception {
        IAudioPlayer player = queue(RuntimeEnvironment.getApplication(), "First", "Second");
        try {
            // Each press steps the repeat mode, from none to all here, then to one, then back to
            // none in the finally block.
            player.onRepeatPressed(); // repeat all
            player.play();
            // 2200 ms passes both one-second song ends, at 1000 ms and 2000 ms, so under repeat
            // all the queue has wrapped back to the first song.
            idle(2200);
            assertEquals("after the last song the first comes again", "First", player.getSong().title);
            assertTrue(player.isPlaying());

            player.onRepeatPressed(); // repeat one
            // 1100 ms ends the current song once, and under repeat one the same song plays again.
            idle(1100);
            assertEquals("First", player.getSong().title);
            assertTrue(player.isPlaying());
            // Under repeat one, playNext(true) still moves to the next song and returns true.
            assertTrue("the user still moves on", player.playNext(true));
            assertEquals("Second", player.getSong().title);
        } finally {
            player.onRepeatPressed(); // back to no repeat for the next test
        }
    }
}
