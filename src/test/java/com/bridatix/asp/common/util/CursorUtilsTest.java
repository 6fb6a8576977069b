/*
 * Checks name-based reads of CursorUtils on a one-row MatrixCursor. Present columns give their
 * values, with 1 read as true. Absent columns read as false, 0 or null, and the OrThrow variant
 * rejects an absent column.
 */
package com.bridatix.asp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorUtilsTest {

    @Test
    public void columnsARowLacksReadAsDefaults() {
        MatrixCursor c = new MatrixCursor(new String[] { "alias_name", "is_sync_server" });
        c.addRow(new Object[] { "Den PC", 1 });
        // The cursor is moved onto its only row before any read.
        c.moveToFirst();

        assertEquals("Den PC", CursorUtils.getString(c, "alias_name"));
        assertTrue(CursorUtils.getBoolean(c, "is_sync_server"));
        // DEVICES has no such columns; the device model reads them all the same
        assertFalse(CursorUtils.getBoolean(c, "is_syncing"));
        assertEquals(0, CursorUtils.getLong(c, "registration_date"));
        assertNull(CursorUtils.getString(c, "local_ip_address"));
        // Reaching the throw means the call returned, which fails the test; the
        // IllegalArgumentException is the expected outcome.
        try {
            CursorUtils.getIntOrThrow(c, "_id");
            throw new AssertionError("a required column must be there");
        } catch (IllegalArgumentException expected) {
        }
    }
}
