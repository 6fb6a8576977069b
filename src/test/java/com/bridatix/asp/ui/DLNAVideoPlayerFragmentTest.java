/*
 * Checks that a video opened for a remote renderer plays on that renderer. The test registers an
 * AV player, lets a first activity start the DLNA device sync, and waits until the data model
 * knows the renderer. It writes a small video file with a matching provider row, loads it into an
 * adapter and opens PlayerActivity with REMOTE_DISPLAY_ID naming the renderer. The player's page
 * must be DLNAVideoPlayerFragment, and the renderer must reach PLAYING on the clip's path. The
 * renderer is removed from DeviceFinder after the test.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.media.AVPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A video opened for a renderer plays on that renderer. */
@RunWith(RobolectricTestRunner.class)
public class DLNAVideoPlayerFragmentTest {
    /**
     * Application context whose files dir and content resolver the test uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One renderer instance, shared by the test and tearDown so that the same object is removed.
     */
    private final AVPlayer tv = new AVPlayer("uuid:tv-7", "Den TV", "127.0.0.1");

    @After
    public void tearDown() {
        // DeviceFinder is reached through static calls, so the renderer is removed here to keep it
        // out of later tests.
        DeviceFinder.removeDevice(tv);
    }

    @Test
    public void videoPlaysOnTheRenderer() throws Exception {
        StartedServices.runMediaSync();
        // The media sync runs first so the local device exists before the renderer is added.
        DeviceFinder.addDevice(tv);
        // the first screen starts the DLNA device sync
        Robolectric.buildActivity(Activity.class).create();
        // Polls until the renderer is known by its DLNA id, which REMOTE_DISPLAY_ID refers to
        // below.
        TestHost.waitFor(() -> DataModel.getInstance().getDLNADeviceByDLNAId("uuid:tv-7") != null);

        File clip = new File(app.getFilesDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(clip);
        // 64 zero bytes give the row a real file behind _data; only the path is checked later.
        out.write(new byte[64]);
        out.close();
        int local = DataModel.getInstance().getLocalDevice().getId();
        ContentValues values = new ContentValues();
        values.put("title", "clip");
        values.put("_display_name", "clip.mp4");
        values.put("_data", clip.getPath());
        values.put("mime_type", "video/mp4");
        values.put("media_type", 3);
        // 60000 ms, so a one-minute clip.
        values.put("duration", 60000);
        values.put("device_id", local);
        app.getContentResolver().insert(ASPMediaStore.Video.Media.CONTENT_URI, values);
        SingleMediaTypeContentAdapter videos = new SingleMediaTypeContentAdapter();
        // The query is limited to this device's videos and sorted by title; with one row, row 0 is
        // the clip.
        videos.setQueryParams(ASPMediaStore.Video.Media.getContentUriForDevice(local), null, null, null, "title");
        videos.initContext(app);
        videos.loadDataSynchronously();
        // Selects the clip, so the filtered adapter and the return id below refer to it.
        videos.setSingleSelectedRow(0);

        // Mode and controller type are passed as 0; the filtered adapter carries the selection,
        // and REMOTE_DISPLAY_ID sends playback to the renderer.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0).putExtra("PLAYER_CONTROLLER_TYPE", 0)
                .putExtra("CONTENT_ADAPTER", videos.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", videos.instantiateId())
                .putExtra("REMOTE_DISPLAY_ID", "uuid:tv-7");
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TestHost.waitFor(() -> player.getCurrentPage() instanceof DLNAVideoPlayerFragment);
        // Advances the main looper's clock by two seconds, so delayed posts from the player run
        // before the play state is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestHost.waitFor(() -> tv.getPlayerState() == AVPlayer.AVPlayerState.PLAYING);

        assertTrue(player.getCurrentPage() instanceof DLNAVideoPlayerFragment);
        assertEquals(AVPlayer.AVPlayerState.PLAYING, tv.getPlayerState());
        // The renderer plays the file written above, matched by its path.
        assertEquals(clip.getPath(), tv.getPlayingItem().getURI().getPath());
    }
}
