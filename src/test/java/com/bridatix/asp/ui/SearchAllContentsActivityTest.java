/*
 * Robolectric test of SearchAllContentsActivity over a fake MediaStore holding two photos in the
 * Holidays folder. Once the app's media sync has run against that provider, search builds the
 * activity from an ACTION_SEARCH intent and pumps the main looper, and photosFound reads the count
 * in the single result group's header. The test checks a folder match, a word with no match, and a
 * name match that opens PlayerActivity. It also checks that pausing saves the word to the
 * recent-searches preference.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A search finds the phone's files by name and by folder, says when nothing matches, and opens the player on a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchAllContentsActivityTest {

    /** Android's MediaStore of a phone with two photos in the folder Holidays. */
    public static class HolidayPhotos extends TestHost.HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only image URIs get rows; any other query gets null.
            if (!uri.getPath().contains("/images/")) {
                return null;
            }
            // Both rows share date, size and the Holidays bucket, and differ only in id, path and
            // names.
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "mime_type", "_size", "title", "_display_name", "date_added",
                    "date_modified", "bucket_display_name" });
            c.addRow(new Object[] { 11, "/sdcard/Holidays/lake.jpg", "image/jpeg", 2048, "lake", "lake.jpg", 1400000000, 100, "Holidays" });
            c.addRow(new Object[] { 12, "/sdcard/Holidays/boat.jpg", "image/jpeg", 2048, "boat", "boat.jpg", 1400000000, 100, "Holidays" });
            return c;
        }
    }

    private static ActivityController<SearchAllContentsActivity> search(String word) throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word);
        ActivityController<SearchAllContentsActivity> screen = Robolectric.buildActivity(SearchAllContentsActivity.class, search).setup();
        // Forty rounds of idling the main looper, each followed by a 50 ms sleep, take about 2
        // seconds in all and give background loads time to post their results back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return screen;
    }

    private static ExpandableListAdapter results(SearchAllContentsActivity activity) {
        return ((ExpandableListView) activity.findViewById(R.id.list)).getExpandableListAdapter();
    }

    /** The number of photos the result group's header shows. */
    private static String photosFound(SearchAllContentsActivity activity) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        // Fails unless there is exactly one result group before its header is read.
        assertEquals(1, results(activity).getGroupCount());
        // The group header is built fresh from the adapter, with no convert view, just to read its
        // count.
        View header = results(activity).getGroupView(0, true, null, list);
        return ((TextView) header.findViewById(R.id.item_count)).getText().toString();
    }

    @Test
    public void findsFilesByNameAndFolderAndOpensThePlayer() throws Exception {
        // the app's own sync indexes the phone's photos
        Robolectric.setupContentProvider(HolidayPhotos.class, MediaStore.AUTHORITY);
        // The fake MediaStore is registered before this sync, which indexes from it.
        StartedServices.runMediaSync();

        // the folder finds both photos
        assertEquals("2", photosFound(search("holidays").get()));

        // a word in no file: the no-results text
        SearchAllContentsActivity zebra = search("zebra").get();
        assertEquals(View.VISIBLE, zebra.findViewById(R.id.no_result_layout).getVisibility());
        // The no-results text repeats the word that was searched.
        assertTrue(((TextView) zebra.findViewById(R.id.default_textview)).getText().toString().contains("zebra"));

        // the name finds its photo, which opens in the player
        ActivityController<SearchAllContentsActivity> screen = search("lake");
        SearchAllContentsActivity activity = screen.get();
        assertEquals("1", photosFound(activity));
        // Child 0 of group 0 is the lake photo's row. When the row holds a cell0 view, that view
        // is clicked, otherwise the row itself.
        View row = results(activity).getChildView(0, 0, true, null, (ExpandableListView) activity.findViewById(R.id.list));
        View cell = row.findViewById(R.id.cell0);
        (cell != null ? cell : row).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // -1 is only the default for a missing extra; the search must pass mode 1.
        assertEquals(1, player.getIntExtra("PLAYER_MODE", -1));
        // first use of the player from search: its help is shown
        assertTrue(player.getBooleanExtra("PLAYER_HELP_TOAST", false));

        // The recent word is checked only after pause.
        screen.pause();
        // The default of "" makes contains fail if the key was never written.
        assertTrue(activity.getSharedPreferences("asp_pref_15", 0).getString("recent_search_words", "").contains("lake"));
    }
}
