/*
 * Checks that ContentPlugin's list calls read this phone's photos, songs and videos from the
 * MediaStore that TestHost installs, after a NodeServerService has been created. Each list comes
 * back as a JSON page with a count and an items array; first asserts there is exactly one item and
 * returns it.
 */
package com.sec.pcw.service.content;

import static org.junit.Assert.assertEquals;

import com.bridatix.asp.TestHost;
import com.sec.pcw.server.NodeServerService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentPluginTest {

    @Before
    public void setUp() {
        TestHost.installMediaStore();
        Robolectric.buildService(NodeServerService.class).create();
    }

    private static JSONObject first(String list) throws Exception {
        JSONObject page = new JSONObject(list);
        // A count other than 1 fails here, so the fixture must hold a single row of each media
        // type.
        assertEquals(1, page.getInt("count"));
        return page.getJSONArray("items").getJSONObject(0);
    }

    /** The server's content calls list this phone's photos, songs and videos from its MediaStore. */
    @Test
    public void listsThePhonesPhotosSongsAndVideos() throws Exception {
        assertEquals("/sdcard/DCIM/beach.jpg", first(ContentPlugin.getPhotoList(0, 10, 0, null)).getString("_data"));
        JSONObject song = first(ContentPlugin.getSongList(0, 10, 0, 0, 0, 0, null));
        assertEquals("Song", song.getString("title"));
        assertEquals("Band", song.getString("artist"));
        assertEquals(5000, first(ContentPlugin.getVideoList(0, 10, 0, null)).getLong("duration"));
        // A content type the plugin does not handle yields the plain string "ERROR" rather than a
        // JSON page.
        assertEquals("ERROR", ContentPlugin.getContentList("TEXT", null, null, 0, null));
    }
}
