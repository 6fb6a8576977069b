package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J6: a search finds the items by name and opens the player on a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchAllContentsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The platform's indexer files the item under its name (the app's provider keeps its keywords). */
    private void keyword(final String title) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor c = app.getContentResolver().query(ASPMediaStore.Images.Media.CONTENT_URI, null, "title=?", new String[] { title }, null);
                boolean synced = c.getCount() > 0;
                c.close();
                return synced;
            }
        });
        Cursor c = app.getContentResolver().query(ASPMediaStore.Images.Media.CONTENT_URI, new String[] { "_id" }, "title=?",
                new String[] { title }, null);
        assertTrue(c.moveToFirst());
        ContentValues values = new ContentValues();
        values.put("file_id", c.getLong(0));
        values.put("keyword", title);
        c.close();
        app.getContentResolver().insert(ASPMediaStore.Images.Keywords.CONTENT_URI, values);
    }

    @Test
    public void findsItemsByNameAndOpensThePlayer() throws Exception {
        // the phone's MediaStore holds beach.jpg, a song, clip.mp4 and report.pdf; the app's sync indexes them
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        keyword("beach");
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "beach");
        ActivityController<SearchAllContentsActivity> screen = Robolectric.buildActivity(SearchAllContentsActivity.class, search).setup();
        SearchAllContentsActivity activity = screen.get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
        ExpandableListAdapter results = list.getExpandableListAdapter();
        assertEquals(1, results.getGroupCount());
        assertEquals(1, results.getChildrenCount(0));

        View row = results.getChildView(0, 0, true, null, list);
        View cell = row.findViewById(R.id.cell0);
        (cell != null ? cell : row).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("PLAYER_MODE", -1));
        // first use of the player from search: its help is shown
        assertTrue(player.getBooleanExtra("PLAYER_HELP_TOAST", false));

        screen.pause();
        assertTrue(activity.getSharedPreferences("asp_pref_15", 0).getString("recent_search_words", "").contains("beach"));
    }
}
