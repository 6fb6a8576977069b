package com.bridatix.asp.common.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The list screens' content adapters: load with sections, selection, the filtered adapter handed to
 * the player, and change notification. The app's media provider is not in the build yet, so the rows
 * come from a provider answering the same URIs, grouping query and read-lock calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentAdapterTest {
    private static final int DEVICE = 7;
    private Application app;
    private static final List<String> calls = new ArrayList<String>();

    /** Songs in one table; ".../general_grouping/<column>" groups by that column, as the app's provider does. */
    public static class SongProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, index_char TEXT, device_id INTEGER, source_media_id TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            String groupBy = path.size() == 3 && "general_grouping".equals(path.get(1)) ? path.get(2) : null;
            Cursor cursor = db.query("audio", projection, selection, args, groupBy, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("index_char", values.getAsString("title").substring(0, 1));
            values.put("source_media_id", values.getAsString("title").toLowerCase());
            long id = db.insert("audio", null, values);
            getContext().getContentResolver().notifyChange(ASPMediaStore.Audio.Media.CONTENT_URI, null);
            return Uri.withAppendedPath(uri, Long.toString(id));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            calls.add(method);
            return new Bundle();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void addSongs() {
        app = RuntimeEnvironment.getApplication();
        calls.clear();
        addSongs(app);
    }

    /** Four songs of one device in a fresh provider. */
    public static void addSongs(Application app) {
        Robolectric.setupContentProvider(SongProvider.class, ASPMediaStore.AUTHORITY);
        for (String title : new String[] { "Apple", "Avocado", "Banana", "Cherry" }) {
            addSong(app, title);
        }
    }

    private static void addSong(Application app, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("device_id", DEVICE);
        app.getContentResolver().insert(ASPMediaStore.Audio.Media.CONTENT_URI, values);
    }

    /** As MusicListFragment sets up its A-Z list of one device: songs, with a section per index letter. */
    public static SingleMediaTypeContentAdapter songList(Application app) {
        SingleMediaTypeContentAdapter adapter = new SingleMediaTypeContentAdapter();
        String[] device = { Integer.toString(DEVICE) };
        adapter.setQueryParams(ASPMediaStore.Audio.Media.CONTENT_URI, new String[] { "_id", "title", "index_char", "source_media_id" }, "device_id=?", device,
                "index_char, title");
        AspReadLockableSectionContentAdapter sections = new AspReadLockableSectionContentAdapter("index_char", Cursor.FIELD_TYPE_STRING);
        sections.initContext(app);
        sections.setUri(ASPMediaStore.Audio.Media.getGeneralGroupingUri("index_char"));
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
        for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    @Test
    public void loadsRowsWithTheirSectionsUnderTheReadLock() {
        SingleMediaTypeContentAdapter adapter = songList(app);
        adapter.loadDataSynchronously();

        assertEquals(List.of("Apple", "Avocado", "Banana", "Cherry"), titles(adapter));
        SectionContentAdapter<?> sections = adapter.getSectionContentAdapter();
        assertEquals(3, sections.getCount());
        assertEquals(2, sections.getNumRowsInSection(0));
        assertEquals(2, sections.getSectionStartRow(1));
        assertEquals(2, sections.getSectionForRow(3));
        assertEquals(List.of("read_lock", "read_unlock"), calls);
    }

    @Test
    public void selectionNarrowsTheAdapterHandedOn() {
        SingleMediaTypeContentAdapter adapter = songList(app);
        adapter.loadDataSynchronously();
        adapter.setIsEditing(true);
        adapter.setRowMultiSelected(0, true);
        adapter.setRowMultiSelected(3, true);
        assertEquals(2, adapter.getNumRowsMultiSelected());
        assertArrayEquals(new int[] { 0, 3 }, adapter.getAllSelectedRows());

        // the filtered adapter travels in an intent (CONTENT_ADAPTER) to the player
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(adapter.createFilteredAdapter(false), 0);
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
        assertEquals(ASPMediaStore.Audio.Media.CONTENT_URI, rest.createMediaSet().getUri());
    }

    @Test
    public void listenersHearLoadsChangesAndFailures() throws Exception {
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
        adapter.registerListener(listener, 0, 0);
        adapter.loadData();
        awaitEvents(events, 1);
        assertEquals("loaded 4", events.get(0));
        assertFalse(adapter.isLoading());

        addSong(app, "Date");
        awaitEvents(events, 2);
        assertEquals("changed", events.get(1));

        // an adapter with no query is reported as failed, not left loading
        SingleMediaTypeContentAdapter nothing = new SingleMediaTypeContentAdapter();
        nothing.initContext(app);
        nothing.registerListener(listener, 0, 0);
        nothing.loadData();
        awaitEvents(events, 3);
        assertEquals("failed", events.get(2));
        assertFalse(nothing.isLoading());
        assertTrue(adapter.isDataLoaded());
    }

    /** Loads run on the adapters' executor and report on the main looper. */
    private static void awaitEvents(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("events: " + events, events.size() >= count);
    }
}
