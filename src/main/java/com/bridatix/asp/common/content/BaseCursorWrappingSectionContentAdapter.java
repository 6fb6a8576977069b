/*
 * Builds sections from a cursor in which each row is one section and a count column gives that
 * section's number of rows. buildSections opens the cursor through openCursor, computes each
 * section's start row as a running sum of counts, and returns the cursor inside the section list.
 * removeSection then adopts that cursor and closes the previous one, and the base class takes over
 * the list's sections. addSection only closes the list's cursor. The Cursor methods forward to the
 * adopted cursor, with fixed fallbacks when there is none.
 */
package com.bridatix.asp.common.content;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.ArrayList;

public abstract class BaseCursorWrappingSectionContentAdapter<T extends ContentId> extends BaseSectionContentAdapter<T> {
	/**
	 * Set only by removeSection and cleared by close, and always owned by this adapter.
	 */
	private Cursor cursor = null;

	protected BaseCursorWrappingSectionContentAdapter() {
	}

	protected BaseCursorWrappingSectionContentAdapter(final Parcel in) throws BadParcelableException {
		super(in);
	}

	@Override
	public final boolean isDataLoaded() {
		return cursor != null;
	}

	@Override
	public int getCount() {
		// Forwarding works as in the content adapter: with no cursor the count is 0, the position
		// -1, and moves fail.
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override
	public int getPosition() {
		return cursor != null ? cursor.getPosition() : -1;
	}

	@Override
	public boolean move(final int offset) {
		return cursor != null ? cursor.move(offset) : false;
	}

	@Override
	public boolean moveToPosition(final int position) {
		return cursor != null ? cursor.moveToPosition(position) : false;
	}

	@Override
	public boolean moveToFirst() {
		return cursor != null ? cursor.moveToFirst() : false;
	}

	@Override
	public boolean moveToLast() {
		return cursor != null ? cursor.moveToLast() : false;
	}

	@Override
	public boolean moveToNext() {
		return cursor != null ? cursor.moveToNext() : false;
	}

	@Override
	public boolean moveToPrevious() {
		return cursor != null ? cursor.moveToPrevious() : false;
	}

	@Override
	public boolean isFirst() {
		return cursor != null ? cursor.isFirst() : false;
	}

	@Override
	public boolean isLast() {
		return cursor != null ? cursor.isLast() : false;
	}

	@Override
	public boolean isBeforeFirst() {
		return cursor != null ? cursor.isBeforeFirst() : false;
	}

	@Override
	public boolean isAfterLast() {
		return cursor != null ? cursor.isAfterLast() : false;
	}

	@Override
	public int getColumnIndex(final String columnName) {
		return cursor != null ? cursor.getColumnIndex(columnName) : -1;
	}

	@Override
	public int getColumnIndexOrThrow(final String columnName) throws IllegalArgumentException {
		// Throws when there is no cursor as well as when the column is absent.
		int index = getColumnIndex(columnName);
		if (index < 0) {
			throw new IllegalArgumentException("Column " + columnName + " not found.");
		}
		return index;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return cursor != null ? cursor.getColumnName(columnIndex) : null;
	}

	@Override
	public String[] getColumnNames() {
		return cursor != null ? cursor.getColumnNames() : null;
	}

	@Override
	public int getColumnCount() {
		return cursor != null ? cursor.getColumnCount() : 0;
	}

	@Override
	public byte[] getBlob(final int columnIndex) {
		return cursor != null ? cursor.getBlob(columnIndex) : null;
	}

	@Override
	public String getString(final int columnIndex) {
		return cursor != null ? cursor.getString(columnIndex) : null;
	}

	@Override
	public void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {
		if (cursor != null) {
			cursor.copyStringToBuffer(columnIndex, buffer);
		}
	}

	@Override
	public short getShort(final int columnIndex) {
		return cursor != null ? cursor.getShort(columnIndex) : 0;
	}

	@Override
	public int getInt(final int columnIndex) {
		return cursor != null ? cursor.getInt(columnIndex) : 0;
	}

	@Override
	public long getLong(final int columnIndex) {
		return cursor != null ? cursor.getLong(columnIndex) : 0;
	}

	@Override
	public float getFloat(final int columnIndex) {
		return cursor != null ? cursor.getFloat(columnIndex) : 0.0f;
	}

	@Override
	public double getDouble(final int columnIndex) {
		return cursor != null ? cursor.getDouble(columnIndex) : 0;
	}

	@Override
	public int getType(final int columnIndex) {
		return cursor != null ? cursor.getType(columnIndex) : 0;
	}

	@Override
	public boolean isNull(final int columnIndex) {
		// With no cursor every column reads as null.
		return cursor != null ? cursor.isNull(columnIndex) : true;
	}

	@Override
	@Deprecated
	public void deactivate() {
		close();
	}

	@Override
	public void close() {
		// Closes only the cursor and leaves the section data alone.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public boolean isClosed() {
		return cursor != null ? cursor.isClosed() : true;
	}

	@Override
	protected final SectionList buildSections() {
		CursorSections sectionList = null;
		// A null cursor makes this return a null list. Exceptions thrown by openCursor propagate.
		Cursor openedCursor = openCursor();
		if (openedCursor != null) {
			sectionList = new CursorSections();
			sectionList.cursor = openedCursor;
			// The cursor holds one row per section, so its count sizes the list.
			sectionList.sections = new ArrayList<Section>(openedCursor.getCount());
			int sectionStart = 0;

			try {
				if (openedCursor.moveToFirst()) {
					// The column is looked up by the name set through setCountFieldName. A missing
					// column throws, and the handler below closes the cursor.
					final int countIndex = openedCursor.getColumnIndexOrThrow(getCountFieldName());
					do {
						Section section = new Section();
						// Starts are running sums of the counts: counts 3, 0, 4 give starts 0, 3,
						// 3 for a total of 7 rows. A zero-count section shares its start with the
						// next section.
						section.start = sectionStart;
						section.count = openedCursor.getInt(countIndex);
						sectionList.sections.add(section);
						sectionStart += section.count;
					} while (openedCursor.moveToNext());
				}
			} catch (RuntimeException e) {
				// The cursor has not been handed to anyone yet, so it must be closed here or it
				// would never be closed.
				openedCursor.close();
				throw e;
			}
		}
		return sectionList;
	}

	@Override
	public final void addSection(final Object position) {
		if (position instanceof CursorSections) {
			CursorSections cursorSections = (CursorSections) position;
			// Clearing the field after closing keeps a second call on the same list from closing
			// the cursor again.
			if (cursorSections.cursor != null) {
				cursorSections.cursor.close();
				cursorSections.cursor = null;
			}
		}
		super.addSection(position);
	}

	@Override
	public final boolean containsSection(final Object position) {
		// Narrower than the base check: only lists built by buildSections, which carry a cursor,
		// are accepted.
		return position instanceof CursorSections;
	}

	@Override
	public final void removeSection(final Object position) {
		if (position instanceof CursorSections) {
			// The previous cursor is closed before being replaced. The list's cursor now belongs
			// to the adapter, and the base call then installs the list's sections.
			if (cursor != null) {
				cursor.close();
			}
			cursor = ((CursorSections) position).cursor;
		}
		super.removeSection(position);
	}

	/**
	 * Null means no sections can be built, and buildSections then returns null.
	 */
	protected abstract Cursor openCursor();

	protected static final class CursorSections extends SectionList {
		public Cursor cursor;
	}
}
