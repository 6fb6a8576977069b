/*
 * Feeds a two-row MatrixCursor to SearchUtils and checks the first and second result lines for a
 * song row and a video row, moving the cursor between the rows.
 */
package com.bridatix.asp.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchUtilsTest {

    /** The two lines of a search-all result: title/artist for music, name and position for video. */
    @Test
    public void resultLinesFollowTheMediaType() {
        // media_type 2 marks the song row and 3 the video row, as the expected lines show. The
        // bookmark and duration columns are in milliseconds.
        MatrixCursor rows = new MatrixCursor(new String[] { "media_type", "title", "_display_name", "artist", "bookmark", "duration" });
        rows.addRow(new Object[] { 2, "Song", "song.mp3", "Band", 0, 0 });
        // The video's title is empty, so its first line falls back to the display name. A 65000 ms
        // bookmark reads 0:01:05 and a 3723000 ms duration reads 1:02:03 (3723 s is 1 h 2 min 3
        // s).
        rows.addRow(new Object[] { 3, "", "clip.mp4", null, 65000, 3723000 });
        Application context = RuntimeEnvironment.getApplication();

        rows.moveToFirst();
        assertEquals("Song", SearchUtils.getFirstLineForSearchResults(context, rows));
        assertEquals("Band", SearchUtils.getSecondLineForSearchAllResults(context, rows));
        rows.moveToNext();
        assertEquals("clip.mp4", SearchUtils.getFirstLineForSearchResults(context, rows));
        assertEquals("0:01:05 / 1:02:03", SearchUtils.getSecondLineForSearchAllResults(context, rows));
    }
}
