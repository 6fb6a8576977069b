/*
 * Checks the share-count database keyed by media type and package. A row stored for image/jpeg is
 * expected to be updated through image/png and read through image/gif. video/mp4 and audio/mpeg
 * must not reach it.
 */
package com.bridatix.asp.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareviaAppCountDataBaseOpenHelperTest {

    @Test
    public void countsShareTargetsPerMediaType() {
        ShareviaAppCountDataBaseOpenHelper db = new ShareviaAppCountDataBaseOpenHelper(RuntimeEnvironment.getApplication());
        db.create();
        db.insertValues("image/jpeg", "com.example.mail", 1);
        // updateCount reports whether a row was found to count.
        assertTrue(db.updateCount("image/png", "com.example.mail"));
        assertFalse("a package with no row is not counted", db.updateCount("video/mp4", "com.example.mail"));

        Cursor photos = db.getAllValues("image/gif");
        assertTrue(photos.moveToFirst());
        assertEquals("com.example.mail", photos.getString(1));
        // Column 1 is the package and column 2 the count: the inserted 1 plus one update gives 2.
        assertEquals(2, photos.getInt(2));
        photos.close();
        Cursor others = db.getAllValues("audio/mpeg");
        assertEquals(0, others.getCount());
        others.close();
        db.close();
    }
}
