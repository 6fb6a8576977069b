/*
 * Opens PlayerActivity the way a content list does. A SingleMediaTypeContentAdapter is loaded from
 * the app's media provider, and a filtered copy goes into the intent together with an id under
 * RETURN_CONTENT_ID. The player mode and controller type extras pick what the activity does. Every
 * test first calls synced(), which waits until the synced beach photo can be queried. photo() adds
 * more image rows, photos() builds an adapter over them, and open() waits until the view pager has
 * its adapter. The tests then page through photos, share one, play a video or a song, or change
 * the display, and check the result intent or the activity started next.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.util.IAudioPlayer;
import com.lorsavel.asp.player.IPlayerController;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The full-screen player pages through the provider's photos and hands the shown one back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Robolectric's application for this test; the helpers use its content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        // Runs everything queued on the main looper, so posted page changes and clicks take effect
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone is on Wi-Fi and signed in, and the app has synced its MediaStore (which holds beach.jpg). */
    private void synced() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        // Polls until a row titled beach appears in the app's image table, which shows the media
        // sync has copied the MediaStore.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor c = app.getContentResolver().query(ASPMediaStore.Images.Media.CONTENT_URI, null, "title='beach'", null, null);
                boolean synced = c.getCount() > 0;
                // The cursor is closed on every poll, so repeated polling leaves no cursor open.
                c.close();
                return synced;
            }
        });
    }

    private void photo(String name, long date) {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("title", name);
        values.put("_data", "/sdcard/Pictures/" + name);
        // photos() orders rows by datetaken. The dates 1000, 2000 and 3000 put a, b and c in that
        // order.
        values.put("datetaken", date);
        values.put("media_type", 1);
        values.put("mime_type", "image/jpeg");
        // The device id ties the row to this phone.
        values.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);
    }

    /** The adapter a photo list hands to the player, with the tapped row selected. */
    private SingleMediaTypeContentAdapter photos(int selectedRow) {
        SingleMediaTypeContentAdapter list = new SingleMediaTypeContentAdapter();
        // Keeps only rows under /sdcard/Pictures/, the path photo() writes, ordered by datetaken.
        list.setQueryParams(ASPMediaStore.Images.Media.CONTENT_URI, null, "_data LIKE ?", new String[] { "/sdcard/Pictures/%" }, "datetaken");
        list.initContext(app);
        list.loadDataSynchronously();
        // Marks the row that was tapped. The player opens on that row.
        list.setSingleSelectedRow(selectedRow);
        return list;
    }

    /** The player as a list opens it, once its pages are there. */
    private static PlayerActivity open(Intent intent) throws Exception {
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the pager has an adapter, which means its pages can be
                // counted.
                return ((PlayerViewPager) player.findViewById(com.sec.pcw.R.id.viewpager)).getAdapter() != null;
            }
        });
        return player;
    }

    @Test
    public void pagesThroughThePhotosAndReturnsTheShownOne() throws Exception {
        synced();
        photo("a.jpg", 1000);
        photo("b.jpg", 2000);
        photo("c.jpg", 3000);
        // Row 1 is b.jpg, the middle of the three by date.
        SingleMediaTypeContentAdapter list = photos(1);
        // Player mode 0 and controller type 0 are the setup that the photo tests here use. The
        // adapter travels as a filtered copy, and the id object goes under the same key that the
        // result intent is read from.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0).putExtra("PLAYER_CONTROLLER_TYPE", 0)
                .putExtra("CONTENT_ADAPTER", list.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", list.instantiateId());
        PlayerActivity player = open(intent);
        PlayerViewPager pager = (PlayerViewPager) player.findViewById(com.sec.pcw.R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on the selected row, index 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(player.getCurrentPage() instanceof PhotoPlayerFragment);

        // Jumps straight to page 2 without smooth scrolling. The next asserts require the player
        // to copy this index into its adapter's selected row.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals(2, player.getCurrentPage().getCurrentIndex());
        assertEquals(2, player.getContentAdapter().getSingleSelectedRow());

        // Back must finish with RESULT_OK and the shown photo's id. The list maps that id back to
        // row 2, which is c.jpg.
        player.onBackPressed();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        MultiColumnContentId shown = shadowOf(player).getResultIntent().getParcelableExtra("RETURN_CONTENT_ID");
        assertEquals(2, list.getRowOfId(shown));
    }

    /** Share via hands the shown photo on, through the platform's download, to the chooser. */
    @Test
    public void shareViaCarriesTheShownPhoto() throws Exception {
        synced();
        photo("a.jpg", 1000);
        photo("b.jpg", 2000);
        SingleMediaTypeContentAdapter list = photos(1);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0).putExtra("PLAYER_CONTROLLER_TYPE", 0)
                .putExtra("CONTENT_ADAPTER", list.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", list.instantiateId());
        PlayerActivity player = open(intent);

        // The option is selected directly, so no menu has to be inflated.
        player.onOptionsItemSelected(new RoboMenuItem(com.sec.pcw.R.id.option_sharevia));
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(ShareViaActivity.class.getName(), share.getComponent().getClassName());
        // b.jpg is row 1, the photo the player opened on.
        assertEquals(List.of("b.jpg"), names(share));

        // the platform downloads the photo; the chooser gets the file
        ShareViaActivity shareVia = Robolectric.buildActivity(ShareViaActivity.class, share).setup().get();
        // ShareViaActivity first starts the platform's modal download for a result, rather than
        // sharing right away.
        Intent download = shadowOf(shareVia).getNextStartedActivityForResult().intent;
        assertEquals(SlinkFileTransferUtils.ACTION_MODAL_DOWNLOAD, download.getAction());
        File local = new File(app.getCacheDir(), "b.jpg");
        // The file is created, so its uri names a file that exists.
        local.createNewFile();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(local));
        // Delivers a successful download result carrying the list of local uris.
        shadowOf(shareVia).receiveResult(download, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(SlinkFileTransferUtils.EXTRA_LOCAL_URIS, uris));
        Intent chooser = shadowOf(shareVia).getNextStartedActivity();
        assertEquals(SLinkChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The last share-via intent kept in DataModel must give back the same uris that the
        // download result delivered.
        assertEquals(uris, SlinkFileTransferUtils.getInstance(app).getLocalUrisFromSuccessfulModalDownloadResult(
                DataModel.getInstance().getLastShareViaIntent()));

    }

    /** The names of the rows of the media set written into the intent (as the platform reads it). */
    private List<String> names(Intent intent) {
        // The media set travels as a Bundle keyed by SlinkMediaSet's class name, holding a uri, a
        // selection and selection args. The query reruns it to read the display names.
        Bundle set = intent.getBundleExtra(SlinkMediaSet.class.getName());
        List<String> names = new ArrayList<String>();
        Cursor c = app.getContentResolver().query((Uri) set.getParcelable("uri"), new String[] { "_display_name" },
                set.getString("selection"), set.getStringArray("selectionArgs"), null);
        // Starting before the first row, moveToNext visits every matching row. An empty set gives
        // an empty list.
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** The phone's synced video plays in its page, through the player. */
    @Test
    public void playsTheVideo() throws Exception {
        synced();
        SingleMediaTypeContentAdapter list = new SingleMediaTypeContentAdapter();
        // No selection, so this loads every synced video. The count check below needs exactly one.
        list.setQueryParams(ASPMediaStore.Video.Media.CONTENT_URI, null, null, null, null);
        list.initContext(app);
        list.loadDataSynchronously();
        assertEquals(1, list.getCount());
        list.setSingleSelectedRow(0);
        // The intent has the same shape as in the photo tests, with controller type 2 for the
        // video.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0).putExtra("PLAYER_CONTROLLER_TYPE", 2)
                .putExtra("CONTENT_ADAPTER", list.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", list.instantiateId());
        final PlayerActivity player = open(intent);
        // the display gives the page its surface
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the surface view is in the activity's views.
                return player.findViewById(com.sec.pcw.R.id.SurfaceView) != null;
            }
        });
        SurfaceView surface = (SurfaceView) player.findViewById(com.sec.pcw.R.id.SurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric has no real display, so every registered callback is told that the surface
        // was created and then sized to 320 by 240, before the wait for playback below.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 240);
        }
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cast runs only after the instanceof check has passed, so a page of another
                // type makes the poll return false.
                return player.getCurrentPage() instanceof VideoPlayerFragment && ((VideoPlayerFragment) player.getCurrentPage()).isPlaying();
            }
        });
        assertTrue(((VideoPlayerFragment) player.getCurrentPage()).isPlaying());
    }

    /** The phone's synced song plays from its page, through the app's audio player. */
    @Test
    public void playsTheSong() throws Exception {
        synced();
        // Registers the synced song's file with the shadow player, 180000 ms long, so the player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/song.mp3"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        SingleMediaTypeContentAdapter list = new SingleMediaTypeContentAdapter();
        list.setQueryParams(ASPMediaStore.Audio.Media.CONTENT_URI, null, null, null, null);
        list.initContext(app);
        list.loadDataSynchronously();
        // Row 0 is the song whose title is checked at the end.
        list.setSingleSelectedRow(0);
        // as search opens it (player mode 1): the player makes the playlist itself
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 1).putExtra("PLAYER_CONTROLLER_TYPE", 1)
                .putExtra("CONTENT_ADAPTER", list.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", list.instantiateId());
        PlayerActivity player = open(intent);
        assertTrue(player.getCurrentPage() instanceof MusicPlayerFragment);
        // The player controller is looked up by class name, and its audio player is the one whose
        // state the test polls.
        final IAudioPlayer audio = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController").getAudioPlayer();
        // Advances the main looper's clock by 2 seconds so delayed start steps run, then polls
        // until the song plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.isPlaying();
            }
        });
        assertEquals("Song", audio.getSong().title);
    }

    /** Change display hands the shown photo to the renderer picked, by restarting the player on it. */
    @Test
    public void changeDisplayHandsThePhotoToTheRenderer() throws Exception {
        synced();
        photo("a.jpg", 1000);
        SingleMediaTypeContentAdapter list = photos(0);
        // Registers one image viewer with DeviceFinder, so the renderer list below should hold
        // exactly one entry.
        DeviceFinder.addDevice(new ImageViewer("uuid:frame-1", "Living room TV", "127.0.0.1", false));
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0).putExtra("PLAYER_CONTROLLER_TYPE", 0)
                .putExtra("CONTENT_ADAPTER", list.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", list.instantiateId());
        PlayerActivity player = open(intent);

        // Tapping the change-display button opens a dialog that lists the renderers.
        player.findViewById(com.sec.pcw.R.id.player_change_dsp_button).performClick();
        idle();
        ListView renderers = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The dialog's list is never laid out here, so the shadow populates its items before they
        // are counted.
        shadowOf(renderers).populateItems();
        assertEquals(1, renderers.getCount());
        // Picking the only renderer must start PlayerActivity again with that renderer's id under
        // REMOTE_DISPLAY_ID.
        shadowOf(renderers).performItemClick(0);
        idle();

        Intent onRenderer = shadowOf(player).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), onRenderer.getComponent().getClassName());
        assertEquals("uuid:frame-1", onRenderer.getStringExtra("REMOTE_DISPLAY_ID"));
    }
}
