/*
 * Identifies one content row, filled from and matched against a cursor's current row.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcelable;

public interface ContentId extends Parcelable {
	void setValues(final Cursor cursor);

	boolean matchesCursor(final Cursor cursor);
}
