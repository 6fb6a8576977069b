/*
 * Drives MediaButtonReceiver the way a headset button would, with a song already playing through
 * the AudioPlayer that ServiceLocator hands out. playASong seeds one local song row and a matching
 * ShadowMediaPlayer entry, builds a playlist from it, starts playback and checks that it plays.
 * press then sends a down and an up event for one key code and drains the main looper, so the
 * player's state can be asserted right after. Both tests share this setup and differ only in the
 * key codes they send.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.IAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** The headset button pauses and resumes the local player. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {

    /** Android hands each key event of the button to a new instance of the manifest's receiver. */
    private static void press(Application app, int keyCode) {
        // Down comes before up, as in a real press. Each event goes to a new receiver instance, so
        // no instance field can carry state from the down event to the up event.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        // Drains queued main-thread work, so anything the receiver posted has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This phone's one song, playing in the local player. */
    private static IAudioPlayer playASong(Application app) throws Exception {
        StartedServices.runMediaSync();
        ContentValues values = new ContentValues();
        values.put("title", "First");
        values.put("_data", "/sdcard/Music/First.mp3");
        values.put("duration", 60000);
        // The row carries the local device's id, so it counts as a song on this phone.
        values.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        app.getContentResolver().insert(ASPMediaStore.Audio.Media.CONTENT_URI, values);
        // The shadow player knows this path only through a registered MediaInfo. 60000 ms matches
        // the row's duration column.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/First.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SingleMediaTypeContentAdapter songs = new SingleMediaTypeContentAdapter();
        songs.setQueryParams(ASPMediaStore.Audio.Media.CONTENT_URI, null, null, null, "title");
        songs.initContext(app);
        // Loads synchronously, so the adapter already holds its one row when makePlayList reads
        // it.
        songs.loadDataSynchronously();
        IAudioPlayer player = ServiceLocator.get(AudioPlayer.class);
        player.makePlayList(songs, true);
        player.play();
        // Queued main-thread work is drained before isPlaying is checked, so the assertion sees
        // the state after play's posted steps.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        return player;
    }

    @Test
    public void headsetButtonTogglesPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IAudioPlayer player = playASong(app);

        // The hook key has no direction of its own: the first press takes the player from playing
        // to paused, and the second takes it back to playing.
        press(app, KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player.isPlaying());
        press(app, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPlaying());
    }

    /** The play key plays and the pause key pauses, whatever the player did before. */
    @Test
    public void playAndPauseKeysDoWhatTheySay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IAudioPlayer player = playASong(app);

        // The song is already playing, so play must leave it playing. The first pause then stops
        // it, and a second pause must keep it stopped rather than toggle it back.
        press(app, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());
        press(app, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        press(app, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
    }
}
