/*
 * Tests the content adapters that list rows of the app's media provider. Before each test the
 * media sync runs, the local device id is kept in a static field and four songs are inserted.
 * songList then builds a song adapter with a grouping section adapter over index_char, both
 * filtered by that device id, so addSongs must run before songList. The tests cover synchronous
 * loads with their sections, and multi-selection with the filtered adapter made from it, including
 * a Parcel round trip. They also cover asynchronous loads whose listener events arrive on the main
 * looper.
 */
package com.bridatix.asp.common.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The list screens' content adapters over the app's own media provider: load with sections,
 * selection, the filtered adapter handed to the player, and change notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentAdapterTest {
    /**
     * The local device id; written by addSongs and read by addSong and songList, which are static.
     */
    private static int device;
    private Application app;

    @Before
    public void addSongs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        addSongs(app);
    }

    /** Four songs of this phone in the app's provider, as the local sync writes them. */
    public static void addSongs(Application app) throws Exception {
        StartedServices.runMediaSync();
        device = DataModel.getInstance().getLocalDevice().getId();
        for (String title : new String[] { "Apple", "Avocado", "Banana", "Cherry" }) {
            addSong(app, title);
        }
    }

    private static void addSong(Application app, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("device_id", device);
        // The lowercased title, e.g. "Apple" gives "apple", so each song has its own value.
        values.put("source_media_id", title.toLowerCase());
        app.getContentResolver().insert(ASPMediaStore.Audio.Media.CONTENT_URI, values);
    }

    /** As MusicListFragment sets up its A-Z list of one device: songs, with a section per index letter. */
    public static SingleMediaTypeContentAdapter songList(Application app) {
        SingleMediaTypeContentAdapter adapter = new SingleMediaTypeContentAdapter();
        // One selection-args array is used by both the row query and the section query, so both
        // cover the same device.
        String[] device = { Integer.toString(ContentAdapterTest.device) };
        // Rows are sorted by index_char and then title, so rows follow the same order as the
        // sections, which are sorted by index_char.
        adapter.setQueryParams(ASPMediaStore.Audio.Media.CONTENT_URI, new String[] { "_id", "title", "index_char", "source_media_id" }, "device_id=?", device,
                "index_char, title");
        AspReadLockableSectionContentAdapter sections = new AspReadLockableSectionContentAdapter("index_char", Cursor.FIELD_TYPE_STRING);
        sections.initContext(app);
        sections.setUri(ASPMediaStore.Audio.Media.getGeneralGroupingUri("index_char"));
        // Each section row carries its index_char and the count of distinct song ids, the count
        // the test reads through getNumRowsInSection.
        sections.setProjection(new String[] { "index_char", "COUNT(DISTINCT _id) AS _count" });
        sections.setSelection("device_id=?");
        sections.setSelectionArgs(device);
        sections.setSortOrder("index_char");
        adapter.setSectionContentAdapter(sections);
        adapter.initContext(app);
        return adapter;
    }

    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<String>();
        // Walks from the first row until moveToNext fails; an empty cursor gives an empty list.
        for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    @Test
    public void loadsRowsWithTheirSections() {
        SingleMediaTypeContentAdapter adapter = songList(app);
        adapter.loadDataSynchronously();

        // The adapter is passed as a Cursor, since titles() reads it like any cursor.
        assertEquals(List.of("Apple", "Avocado", "Banana", "Cherry"), titles(adapter));
        SectionContentAdapter<?> sections = adapter.getSectionContentAdapter();
        // Three sections are expected: the two A titles, then Banana, then Cherry. Section 0 holds
        // 2 rows, so section 1 starts at row 2, and row 3 (Cherry) falls in section 2.
        assertEquals(3, sections.getCount());
        assertEquals(2, sections.getNumRowsInSection(0));
        assertEquals(2, sections.getSectionStartRow(1));
        assertEquals(2, sections.getSectionForRow(3));
    }

    @Test
    public void selectionNarrowsTheAdapterHandedOn() {
        SingleMediaTypeContentAdapter adapter = songList(app);
        adapter.loadDataSynchronously();
        // Editing mode is turned on before rows are marked.
        adapter.setIsEditing(true);
        adapter.setRowMultiSelected(0, true);
        adapter.setRowMultiSelected(3, true);
        assertEquals(2, adapter.getNumRowsMultiSelected());
        // Positions come back in ascending order: 0 and 3 are Apple and Cherry.
        assertArrayEquals(new int[] { 0, 3 }, adapter.getAllSelectedRows());

        // the filtered adapter travels in an intent (CONTENT_ADAPTER) to the player
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(adapter.createFilteredAdapter(false), 0);
        // Rewinds the parcel before reading; the copy read back needs initContext and a load
        // before it has rows.
        parcel.setDataPosition(0);
        ContentAdapter<?> picked = parcel.readParcelable(getClass().getClassLoader());
        picked.initContext(app);
        picked.loadDataSynchronously();
        assertEquals(List.of("Apple", "Cherry"), titles(picked));

        // select all but one: the rest of the rows
        adapter.setAllRowsMultiSelected(true);
        adapter.setRowMultiSelected(2, false);
        assertEquals(3, adapter.getNumRowsMultiSelected());
        assertFalse(adapter.isRowMultiSelected(2));
        ContentAdapter<?> rest = adapter.createFilteredAdapter(false);
        rest.initContext(app);
        rest.loadDataSynchronously();
        assertEquals(List.of("Apple", "Avocado", "Cherry"), titles(rest));
        // The filtered adapter's media set points at the audio content URI.
        assertEquals(ASPMediaStore.Audio.Media.CONTENT_URI, rest.createMediaSet().getUri());
    }

    @Test
    public void listenersHearLoadsChangesAndFailures() throws Exception {
        // Events are recorded as strings; a load records its row count, e.g. "loaded 4" for the
        // four songs.
        final List<String> events = new ArrayList<String>();
        ContentAdapter.ContentAdapterListener listener = new SimpleContentAdapterListener() {
            @Override
            public void onDataLoaded(ContentAdapter<?> adapter) {
                events.add("loaded " + adapter.getCount());
            }

            @Override
            public void onDataSetChanged(ContentAdapter<?> adapter) {
                events.add("changed");
            }

            @Override
            public void onLoadFailed(ContentAdapter<?> adapter) {
                events.add("failed");
            }
        };
        SingleMediaTypeContentAdapter adapter = songList(app);
        // Registered before loadData, so the asynchronous load's report reaches the listener.
        adapter.registerListener(listener, 0, 0);
        adapter.loadData();
        awaitEvent(events, "loaded 4");
        assertFalse(adapter.isLoading());

        // A fifth song inserted into the provider is expected to reach the loaded adapter as
        // onDataSetChanged.
        addSong(app, "Date");
        awaitEvent(events, "changed");

        // an adapter with no query is reported as failed, not left loading
        SingleMediaTypeContentAdapter nothing = new SingleMediaTypeContentAdapter();
        nothing.initContext(app);
        nothing.registerListener(listener, 0, 0);
        nothing.loadData();
        awaitEvent(events, "failed");
        assertFalse(nothing.isLoading());
        // The second adapter's failure leaves the first one loaded.
        assertTrue(adapter.isDataLoaded());
    }

    /** Loads run on the adapters' executor and report on the main looper. */
    private static void awaitEvent(List<String> events, String event) throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep plus a main-looper idle, about 3 s; the final
        // assertion prints all events seen.
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("events: " + events, events.contains(event));
    }
}
