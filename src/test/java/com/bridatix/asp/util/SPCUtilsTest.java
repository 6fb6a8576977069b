/*
 * Builds a song list from ContentAdapterTest's shared songs, selects two rows in edit mode, and
 * checks the JSON payload that SPCUtils.createNativePlayPayload returns for that list.
 */
package com.bridatix.asp.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bridatix.asp.common.content.ContentAdapterTest;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPCUtilsTest {

    /** The HomeSync native-play request names the view, the selected items' source ids, the list size and the sort. */
    @Test
    public void nativePlayRequestListsTheSelectedItems() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentAdapterTest.addSongs(app);
        SingleMediaTypeContentAdapter songs = ContentAdapterTest.songList(app);
        songs.loadDataSynchronously();
        songs.setIsEditing(true);
        // Rows 2 and then 1 are selected, out of order. The items array below still lists
        // "avocado" before "banana", so the payload does not follow the order in which rows were
        // selected.
        songs.setRowMultiSelected(2, true);
        songs.setRowMultiSelected(1, true);

        JSONObject payload = SPCUtils.createNativePlayPayload(songs, "music", SPCUtils.SORT.ATOZ);
        assertEquals("SONG", payload.getString("view"));
        assertEquals("INCLUDE", payload.getJSONObject("depth1").getString("status"));
        // The array is compared as its exact JSON string, so the item order and the quoting must
        // both match.
        assertEquals("[\"avocado\",\"banana\"]", payload.getJSONObject("depth1").getJSONArray("items").toString());
        // maxDataSetExpected is the size of the whole list, 4 for the shared songs, not the 2 rows
        // that are selected.
        assertEquals(4, payload.getInt("maxDataSetExpected"));
        assertEquals("ATOZ", payload.getString("sort"));
    }
}
