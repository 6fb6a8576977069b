/*
 * Exercises remote playback end to end with renderer objects built in the test. They are announced
 * through DeviceFinder, and creating an activity starts the device sync that adds them to the data
 * model. A song or photos from this phone are then played through the RemoteAudioPlayer from
 * ServiceLocator, or through PlayerActivity. Assertions read the renderers' own state, such as
 * player state and playing or shown item, to see what was asked of them. The sync and player work
 * on other threads and on the main looper, so each step is followed by idle or a polling wait.
 */
package com.bridatix.asp.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.ui.PlayerActivity;
import com.bridatix.asp.ui.PlayerViewPager;
import com.bridatix.asp.util.IAudioPlayer;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.media.ImageViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A renderer the DLNA framework reports is found and plays this device's song. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAudioPlayerTest {

    private final AVPlayer tv = new AVPlayer("uuid:tv-1", "Living room TV", "127.0.0.1");
    private final ImageViewer frame = new ImageViewer("uuid:frame-1", "Hall frame", "127.0.0.1", false);

    @After
    public void tearDown() {
        // DeviceFinder's devices are held statically across tests, so removing both here keeps one
        // test's renderers out of the next test's sync.
        DeviceFinder.removeDevice(tv);
        DeviceFinder.removeDevice(frame);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due in that span, so
        // posted callbacks and delayed tasks fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for work the sync manager does on its own thread. */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Runs at most 100 rounds, each about 20 ms of real sleep plus 20 ms of looper time, so
        // about 2 s of each. It returns quietly if the condition never holds, so callers that need
        // the result assert it afterwards.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            // The real sleep lets the sync thread run; the looper idle then delivers anything it
            // posted to the main thread.
            Thread.sleep(20);
            idle(20);
        }
    }

    /** A song file of the phone in the app's rows, loaded into the list; returns its row id. */
    private static int aSongOnThePhone(File song, SingleMediaTypeContentAdapter songs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes 64 zero bytes so the path stored in _data names an existing file.
        FileOutputStream out = new FileOutputStream(song);
        out.write(new byte[64]);
        out.close();
        // The row is tied to the local device id, so the device-scoped query below finds it; media
        // sync must have created the local device before this call.
        int local = DataModel.getInstance().getLocalDevice().getId();
        ContentValues values = new ContentValues();
        values.put("title", "Song");
        values.put("_display_name", "Song.mp3");
        values.put("_data", song.getPath());
        values.put("mime_type", "audio/mpeg");
        values.put("device_id", local);
        Uri row = app.getContentResolver().insert(ASPMediaStore.Audio.Media.CONTENT_URI, values);
        // Queries this device's audio rows sorted by title, then loads them on the calling thread
        // so the list is filled before makePlayList reads it.
        songs.setQueryParams(ASPMediaStore.Audio.Media.getContentUriForDevice(local), null, null, null, "title");
        songs.initContext(app);
        songs.loadDataSynchronously();
        // The inserted row's URI ends in its id, which play takes as the source id.
        return Integer.parseInt(row.getLastPathSegment());
    }

    @Test
    public void aReportedRendererIsFoundAndPlaysPausesSeeksAndTakesTheVolume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Media sync writes this phone's device row, which aSongOnThePhone needs for
        // getLocalDevice.
        StartedServices.runMediaSync();
        DeviceFinder.addDevice(tv);
        // the first screen starts the DLNA device sync
        Robolectric.buildActivity(Activity.class).create();
        idleUntil(() -> DataModel.getInstance().getDLNADeviceByDLNAId("uuid:tv-1") != null);
        // idleUntil does not fail on its own, so this assert is what reports a renderer that never
        // arrived.
        assertNotNull("the renderer reaches the device list", DataModel.getInstance().getDLNADeviceByDLNAId("uuid:tv-1"));

        File song = new File(app.getFilesDir(), "Song.mp3");
        SingleMediaTypeContentAdapter songs = new SingleMediaTypeContentAdapter();
        int sourceId = aSongOnThePhone(song, songs);

        // as the player screen does once the user picked the renderer
        RemoteAudioPlayer player = ServiceLocator.get(RemoteAudioPlayer.class);
        // The player addresses the renderer by its DLNA id, the same uuid given to the AVPlayer
        // field.
        player.setRemoteDLNAId("uuid:tv-1");
        player.makePlayList(songs, true);
        final AtomicBoolean started = new AtomicBoolean();
        // Plays the song's row id from position 0; the listener stores the success flag, which is
        // read after the looper has run.
        player.play(sourceId, 0, new IAudioPlayer.OnPlaybackStartedListener() {
            @Override
            public void onPlaybackStarted(IAudioPlayer p, boolean success) {
                started.set(success);
            }
        });
        // 500 ms of looper time lets the start callback and the renderer's state change be
        // delivered.
        idle(500);
        assertTrue(started.get());
        // The renderer receives a URI whose path is the song file's own path.
        assertEquals(song.getPath(), tv.getPlayingItem().getURI().getPath());
        assertEquals(AVPlayer.AVPlayerState.PLAYING, tv.getPlayerState());

        player.pause();
        idle(500);
        assertEquals(AVPlayer.AVPlayerState.PAUSED, tv.getPlayerState());

        // The seek is issued while paused and before resume; after 1.5 s of looper time the
        // position must be at least the 20000 ms asked for.
        player.seekTo(20000);
        player.resume();
        idle(1500);
        assertEquals(AVPlayer.AVPlayerState.PLAYING, tv.getPlayerState());
        assertTrue(player.getCurrentPosition() >= 20000);

        // Asks for volume 7; getVolume must read 7 back once the change has been carried out.
        player.requestVolumeChange(7, true);
        idle(1500);
        assertEquals(7, player.getVolume());
    }

    @Test
    public void aSongPlaysAgainOnTheRendererAfterThePlayerWasClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartedServices.runMediaSync();
        DeviceFinder.addDevice(tv);
        Robolectric.buildActivity(Activity.class).create();
        idleUntil(() -> DataModel.getInstance().getDLNADeviceByDLNAId("uuid:tv-1") != null);

        SingleMediaTypeContentAdapter songs = new SingleMediaTypeContentAdapter();
        int sourceId = aSongOnThePhone(new File(app.getFilesDir(), "Song.mp3"), songs);

        // one player serves every session: the screen closes it when the user leaves the renderer
        RemoteAudioPlayer player = ServiceLocator.get(RemoteAudioPlayer.class);
        final AtomicBoolean started = new AtomicBoolean();
        IAudioPlayer.OnPlaybackStartedListener listener = new IAudioPlayer.OnPlaybackStartedListener() {
            @Override
            public void onPlaybackStarted(IAudioPlayer p, boolean success) {
                started.set(success);
            }
        };
        // Two rounds on the same player: each sets the renderer, builds the playlist, plays and
        // closes. The second round passing shows that close leaves the player ready for a new
        // session.
        for (int session = 0; session < 2; session++) {
            // Reset so a success from the first round cannot satisfy the second round's check.
            started.set(false);
            player.setRemoteDLNAId("uuid:tv-1");
            player.makePlayList(songs, true);
            player.play(sourceId, 0, listener);
            idle(1500);
            assertTrue("session " + session, started.get());
            assertEquals(AVPlayer.AVPlayerState.PLAYING, tv.getPlayerState());
            player.close();
            idle(500);
        }
    }

    /** The player opened on a renderer with the rows of a list, the first one picked. */
    private static PlayerActivity playOn(String renderer, Uri rows, int playerMode, int controllerType) {
        Application app = RuntimeEnvironment.getApplication();
        SingleMediaTypeContentAdapter list = new SingleMediaTypeContentAdapter();
        // No sort order is given, so the rows come in the provider's order and row 0 is whatever
        // comes first.
        list.setQueryParams(rows, null, null, null, null);
        list.initContext(app);
        list.loadDataSynchronously();
        // Row 0 is selected, and its id goes into the intent as RETURN_CONTENT_ID.
        list.setSingleSelectedRow(0);
        // The extras carry the mode, the controller type, a filtered copy of the list, the id to
        // return to and the renderer's DLNA id. setup then drives the activity through its
        // start-up lifecycle.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", playerMode).putExtra("PLAYER_CONTROLLER_TYPE", controllerType)
                .putExtra("CONTENT_ADAPTER", list.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", list.instantiateId())
                .putExtra("REMOTE_DISPLAY_ID", renderer);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /** This phone's MediaStore with a second photo taken after the beach one. */
    public static class TwoPhotos extends TestHost.MediaStoreOfThisPhone {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Only image queries that project datetaken get the extra row; every other query
            // passes through unchanged. The cast relies on the base query returning a
            // MatrixCursor.
            if (uri.getPath().contains("/images/") && c.getColumnIndex("datetaken") >= 0) {
                ((MatrixCursor) c).addRow(new Object[] { 12, "/sdcard/DCIM/harbour.jpg", "image/jpeg", 2048, "harbour", "harbour.jpg",
                        1400000100, 110, 1400000100000L, 37.5, 127.0 });
            }
            // With the added row, the images list has a second photo, harbour.jpg, to swipe to.
            return c;
        }
    }

    @Test
    public void photosToAFrameAfterMusicToATvAreShown() throws Exception {
        // Replaces the MediaStore provider with TwoPhotos before media sync, so the synced image
        // rows include harbour.jpg.
        Robolectric.setupContentProvider(TwoPhotos.class, MediaStore.AUTHORITY);
        StartedServices.runMediaSync();
        DeviceFinder.addDevice(tv);
        DeviceFinder.addDevice(frame);
        Robolectric.buildActivity(Activity.class).create();
        // Both renderers must be in the data model before either player session opens.
        TestHost.waitFor(() -> DataModel.getInstance().getDLNADeviceByDLNAId("uuid:frame-1") != null
                && DataModel.getInstance().getDLNADeviceByDLNAId("uuid:tv-1") != null);

        // the phone's song on the TV, as search opens the player (it makes the playlist itself)
        playOn("uuid:tv-1", ASPMediaStore.Audio.Media.CONTENT_URI, 1, 1);
        TestHost.waitFor(() -> tv.getPlayerState() == AVPlayer.AVPlayerState.PLAYING);
        // The played path comes from this phone's MediaStore row, not from a file the test wrote.
        assertEquals("/sdcard/Music/song.mp3", tv.getPlayingItem().getURI().getPath());

        // then the phone's photos to a frame: the same player's next session shows the first, a swipe the second
        PlayerActivity player = playOn("uuid:frame-1", ASPMediaStore.Images.Media.CONTENT_URI, 0, 0);
        // The second playOn reuses the player with the frame; looper time lets it stop the music
        // session and start the photo one before polling.
        idle(2000);
        TestHost.waitFor(() -> frame.getShownItem() != null);
        assertEquals(ImageViewer.ImageViewerState.SHOWING, frame.getViewerState());
        assertEquals("/sdcard/DCIM/beach.jpg", frame.getShownItem().getURI().getPath());

        ((PlayerViewPager) player.findViewById(com.sec.pcw.R.id.viewpager)).setCurrentItem(1, false);
        idle(2000);
        TestHost.waitFor(() -> frame.getShownItem().getURI().getPath().endsWith("harbour.jpg"));
        assertEquals("/sdcard/DCIM/harbour.jpg", frame.getShownItem().getURI().getPath());
    }
}
