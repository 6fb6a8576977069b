/*
 * Drives the content screen's photo and music tabs and the player's photo and music pages against
 * a synced store. Every test signs in through HostApps and installs a MediaStore provider, either
 * TestHost's or ThreeSongs/FiveSongs registered under MediaStore.AUTHORITY. It then runs the media
 * sync into the app's ASPMediaStore provider. synced waits until a given provider URI has rows.
 * open starts ContentsActivity on a device and tab and polls until the selected tab's list fills.
 * idle alternates main-looper runs with sleeps so background loads can post their results back.
 * ThreeSongs and FiveSongs add rows to the base cursor so the album, artist and genre sorts have
 * several groups to show.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SectionContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.IAudioPlayer;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The photo and music tabs show this phone's items, open an album and the player; the player's photo and music pages. */
@RunWith(RobolectricTestRunner.class)
public class ContentListsTest {

    /** Signed in, the phone's MediaStore synced into the app's provider. */
    static void synced(final Uri uri) throws Exception {
        // Host apps are readied and signed in first; the sync and the screens run after this.
        HostApps.ready(30059);
        HostApps.signIn();
        // TestHost's MediaStore supplies the phone's items that the sync copies.
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        // The sync may finish on another thread, so this returns only once the target URI has at
        // least one row.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll opens and closes its own cursor, so no cursor outlives a poll.
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
                boolean done = c.getCount() > 0;
                c.close();
                return done;
            }
        });
    }

    /**
     * Forty rounds of 50 ms, about two seconds in all. The sleeps let other threads finish work
     * that then posts to the main looper.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** The content screen of this phone on the given tab, once its list has loaded. */
    private static ContentsActivity open(final Uri synced, String tab) throws Exception {
        synced(synced);
        return open(DataModel.getInstance().getLocalDevice(), tab);
    }

    /**
     * Takes any device, including the "All devices" one, which has no single synced URI to wait
     * for.
     */
    private static ContentsActivity open(IDevice device, String tab) throws Exception {
        // The two extras pick the device and the tab the screen opens on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("INTENT_DEVICE_ID", device.getId()).putExtra("jumpto_mediaType", tab);
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        // Waits at most 80 × 50 ms, about four seconds, and stops early once the tab's list has
        // rows. An empty list is still returned, leaving the caller's assertions to fail.
        for (int i = 0; i < 80 && contents.getSelectedTab().getListView().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return contents;
    }

    @Test
    public void photoTabShowsThePhotoAndPlaysIt() throws Exception {
        ContentsActivity contents = open(ASPMediaStore.Images.Media.CONTENT_URI, "Photo");
        ContentListFragment tab = contents.getSelectedTab();
        assertTrue(tab instanceof PhotoListFragment);
        ListView list = tab.getListView();
        // One synced photo gives one row. Its first cell is shown and the second hidden, so the
        // row holds a single photo.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cell0).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cell1).getVisibility());

        // A click on the photo's image starts the player, passing the list's adapter as
        // CONTENT_ADAPTER.
        row.findViewById(R.id.cell0).findViewById(R.id.cell_image).performClick();
        Intent play = shadowOf(contents).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.hasExtra("CONTENT_ADAPTER"));

        // The player is built from the intent the click produced, so it gets the same adapter.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        idle();
        // the photo's file isn't on this test machine: the page says it can't load it
        PhotoPlayerFragment page = (PhotoPlayerFragment) player.getCurrentPage();
        // The load failure must show the "unable to load" text and hide the spinner, not leave it
        // spinning.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.photo_unable_to_load_text).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.photo_loading_progress).getVisibility());
    }

    @Test
    public void musicPlayerPagePlaysTheSong() throws Exception {
        synced(ASPMediaStore.Audio.Media.CONTENT_URI);
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. Here that
        // is a 180000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/song.mp3"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        SingleMediaTypeContentAdapter songs = new SingleMediaTypeContentAdapter();
        // A null projection asks for every column, and the songs are sorted by title.
        songs.setQueryParams(ASPMediaStore.Audio.Media.CONTENT_URI, null, null, null, "title");
        songs.initContext(RuntimeEnvironment.getApplication());
        // The songs load synchronously so the adapter holds them before it goes into the intent.
        songs.loadDataSynchronously();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("CONTENT_ADAPTER", songs)
                .putExtra("PLAYER_MODE", 1);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        idle();

        MusicPlayerFragment page = (MusicPlayerFragment) player.getCurrentPage();
        // The shared AudioPlayer from ServiceLocator is what the page drives, so its state shows
        // what the page did.
        IAudioPlayer audio = ServiceLocator.get(AudioPlayer.class);
        assertTrue(audio.isPlaying());
        assertEquals("Song", audio.getSong().title);
        // Pressing play while a song plays pauses it.
        page.handlePlayButton();
        assertTrue(audio.isPaused());
    }

    @Test
    public void musicTabShowsTheSongAndPlaysIt() throws Exception {
        ContentsActivity contents = open(ASPMediaStore.Audio.Media.CONTENT_URI, "Music");
        ContentListFragment tab = contents.getSelectedTab();
        assertTrue(tab instanceof MusicListFragment);
        ((MusicListFragment) tab).onSortByChoiceMade(0); // the sort dialog's "title" (the device keeps an earlier test's sort)
        // The re-sort loads asynchronously, so the rows are read only after idling.
        idle();
        ListView list = tab.getListView();
        View row = list.getAdapter().getView(0, null, list);
        // With the title sort, the first row must be this phone's song.
        assertEquals("Song", ((TextView) row.findViewById(R.id.name)).getText().toString());

        row.performClick();
        idle();
        // The click's launch is read only after idling, which gives the row's handler time to
        // start the player.
        Intent play = shadowOf(contents).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
    }

    @Test
    public void musicAlbumOpensSecondDepth() throws Exception {
        ContentsActivity contents = open(ASPMediaStore.Audio.Media.CONTENT_URI, "Music");
        MusicListFragment tab = (MusicListFragment) contents.getSelectedTab();
        tab.onSortByChoiceMade(1); // the sort dialog's "album"
        // The "album" sort has to load before the album tiles are read.
        idle();
        ListView list = tab.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("First Album", ((TextView) row.findViewById(R.id.cell0).findViewById(R.id.music_text)).getText().toString());
        // Opening an album tile adds a MusicSecondDepthFragment tagged "music_second", which lists
        // that album's songs.
        row.findViewById(R.id.cell0).performClick();
        idle();

        MusicSecondDepthFragment album = (MusicSecondDepthFragment) contents.getFragmentManager().findFragmentByTag("music_second");
        ListView songs = album.getListView();
        assertEquals("Song", ((TextView) songs.getAdapter().getView(0, null, songs).findViewById(R.id.name)).getText().toString());
    }

    /** Android's MediaStore whose songs are three, on two albums and two genres: this phone's song and two more. */
    public static class ThreeSongs extends TestHost.MediaStoreOfThisPhone {
        /**
         * Adds rows according to the path. "/genres" gets genre 52, Rock. "/members" gets song 22
         * (B) when the path holds "/51/", otherwise song 23 (C). Any other "/audio/" path gets
         * songs B and C. Each added row must have as many values as the base cursor's columns, or
         * MatrixCursor.addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor songs = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (uri.getPath().endsWith("/genres")) {
                ((MatrixCursor) songs).addRow(new Object[] { 52, "Rock" });
                return songs;
            } else if (uri.getPath().endsWith("/members")) { // Pop holds B too, Rock holds C
                ((MatrixCursor) songs).addRow(new Object[] { uri.getPath().contains("/51/") ? 22 : 23 });
                return songs;
            } else if (!uri.getPath().contains("/audio/")) {
                return songs;
            }
            MatrixCursor c = (MatrixCursor) songs;
            c.addRow(new Object[] { 22, "/sdcard/Music/b.mp3", "audio/mpeg", 4096, "B", "b.mp3", 1400000000, 200, "Band", "First Album", 1000 });
            c.addRow(new Object[] { 23, "/sdcard/Music/c.mp3", "audio/mpeg", 4096, "C", "c.mp3", 1400000000, 200, "Band", "Second Album", 1000 });
            return c;
        }
    }

    @Test
    public void musicByAlbumShowsATileAnAlbumOnThePhoneAndInAllDevices() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        // This provider replaces TestHost's at the MediaStore authority, so the sync reads three
        // songs.
        Robolectric.setupContentProvider(ThreeSongs.class, MediaStore.AUTHORITY);
        StartedServices.runMediaSync();

        // The same album checks run on this phone and on the "All devices" device.
        for (IDevice device : new IDevice[] { DataModel.getInstance().getLocalDevice(), DataModel.getInstance().getAllDevicesDevice() }) {
            MusicListFragment tab = (MusicListFragment) open(device, "Music").getSelectedTab();
            assertEquals(device.getId(), tab.getDevice().getId());
            tab.onSortByChoiceMade(1); // the sort dialog's "album"
            idle();
            ListView list = tab.getListView();
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("First Album", ((TextView) row.findViewById(R.id.cell0).findViewById(R.id.music_text)).getText().toString());
            assertEquals("Second Album", ((TextView) row.findViewById(R.id.cell1).findViewById(R.id.music_text)).getText().toString());
            ContentAdapter<?> albums = tab.getContentAdapter();
            // Three songs on two albums give two album rows.
            assertEquals(2, albums.getCount());
            // "All devices" (where the app opens after sign-in) counts each album's songs
            for (int i = 0; device.isAllDevicesDevice() && i < 2; i++) {
                albums.moveToPosition(i);
                // For i = 0, First Album holds this phone's song and B, so 2. For i = 1, Second
                // Album holds only C, so 1.
                assertEquals(2 - i, CursorUtils.getInt(albums, "num_dup_reduced_songs"));
            }
        }
    }

    /** ThreeSongs and a second artist's album of two songs: five songs of two artists on three albums. */
    public static class FiveSongs extends ThreeSongs {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor songs = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Only the songs table gets D and E. ThreeSongs, by contrast, adds B and C to every
            // "/audio/" path not handled before it.
            if (uri.getPath().endsWith("/audio/media")) {
                ((MatrixCursor) songs).addRow(new Object[] { 24, "/sdcard/Music/d.mp3", "audio/mpeg", 4096, "D", "d.mp3", 1400000000, 200, "Choir", "Third Album", 1000 });
                ((MatrixCursor) songs).addRow(new Object[] { 25, "/sdcard/Music/e.mp3", "audio/mpeg", 4096, "E", "e.mp3", 1400000000, 200, "Choir", "Third Album", 1000 });
            }
            return songs;
        }
    }

    @Test
    public void musicByArtistShowsEachArtistsAlbumsUnderItsHeaderOnThePhoneAndInAllDevices() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        Robolectric.setupContentProvider(FiveSongs.class, MediaStore.AUTHORITY);
        StartedServices.runMediaSync();

        for (IDevice device : new IDevice[] { DataModel.getInstance().getLocalDevice(), DataModel.getInstance().getAllDevicesDevice() }) {
            MusicListFragment tab = (MusicListFragment) open(device, "Music").getSelectedTab();
            tab.onSortByChoiceMade(2); // the sort dialog's "artist"
            idle();
            ListView list = tab.getListView();
            // Three rows, one per album: Band's First and Second Album, then Choir's Third Album.
            assertEquals(3, list.getAdapter().getCount());
            SectionContentAdapter<?> sections = tab.getContentAdapter().getSectionContentAdapter();
            for (int i = 0; i < 2; i++) { // Band's two albums, then Choir's one, each artist's header over its first
                // Rows 0 and 2 are each artist's first album, the row that carries the artist
                // header.
                View row = list.getAdapter().getView(2 * i, null, list);
                assertEquals(new String[] { "Band", "Choir" }[i], ((TextView) row.findViewById(R.id.separator_text)).getText().toString());
                // Band has this phone's song plus B and C over two albums, which is 3 songs. Choir
                // has D and E on one album, which is 2 songs.
                assertEquals(new String[] { "2 albums, 3 songs", "1 albums, 2 songs" }[i],
                        ((TextView) row.findViewById(R.id.separator_sub_text)).getText().toString());
                sections.moveToPosition(i);
                // The section adapter has one entry per artist. Each entry's index character is
                // its artist's first letter: B, then C.
                assertEquals(new String[] { "B", "C" }[i], CursorUtils.getString(sections, "artist_index_char"));
            }
        }
    }

    @Test
    public void musicByGenreShowsAGenreARowThatOpensItsSongs() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        Robolectric.setupContentProvider(ThreeSongs.class, MediaStore.AUTHORITY);
        StartedServices.runMediaSync();
        ContentsActivity contents = open(DataModel.getInstance().getLocalDevice(), "Music");
        MusicListFragment tab = (MusicListFragment) contents.getSelectedTab();
        tab.onSortByChoiceMade(3); // the sort dialog's "genre" (offered on the phone)
        idle();
        ListView list = tab.getListView();
        // The two genres, Pop and Rock, each take one row.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pop", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Rock", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());
        // Opening Pop lists its songs: this phone's song and B, with B first.
        row.performClick();
        idle();

        MusicSecondDepthFragment genre = (MusicSecondDepthFragment) contents.getFragmentManager().findFragmentByTag("music_second");
        ListView songs = genre.getListView();
        assertEquals(2, songs.getAdapter().getCount());
        assertEquals("B", ((TextView) songs.getAdapter().getView(0, null, songs).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aGenreGoesWhenItsSongsLeaveThePhone() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        Robolectric.setupContentProvider(ThreeSongs.class, MediaStore.AUTHORITY);
        StartedServices.runMediaSync();
        TestHost.installMediaStore(); // B and C (Rock's only song) are deleted from the phone
        // This second sync sees only TestHost's store, so B and C leave the phone's synced data.
        StartedServices.runMediaSync();

        Cursor genres = RuntimeEnvironment.getApplication().getContentResolver().query(
                ASPMediaStore.Audio.Genres.getContentUriForDevice(DataModel.getInstance().getLocalDevice().getId()), null, null, null, null);
        // Rock had only C, so it goes; Pop keeps this phone's song and stays.
        assertEquals(1, genres.getCount());
        genres.moveToFirst();
        assertEquals("Pop", CursorUtils.getString(genres, "name"));
        assertEquals("pop", CursorUtils.getString(genres, "genre_key")); // what the Genre sort orders by
        genres.close();
    }
}
