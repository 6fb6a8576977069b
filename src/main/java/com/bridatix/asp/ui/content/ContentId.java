package com.bridatix.asp.ui.content;

import android.database.Cursor;
import android.os.Parcelable;

/**
 * Identity of one content row, readable from and comparable to the current cursor row. Loading
 * stores these in hash sets, so equals and hashCode must agree.
 */
public interface ContentId extends Parcelable {
	void bindCursor(final Cursor cursor);

	boolean matchesCursor(final Cursor cursor);
}
