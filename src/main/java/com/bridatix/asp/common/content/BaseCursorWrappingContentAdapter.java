/*
 * Presents an Android Cursor, opened by a subclass's openCursor, through the content adapter API,
 * and manages its loading and lifetime. Each Cursor call is forwarded to the wrapped cursor, with
 * a fixed fallback when none is loaded. A load runs doRequery under a load token: it opens the
 * cursor, builds the section key, and finds the rows of the current selections in one pass.
 * finishDataLoad then swaps the new cursor in, closing the old one and moving the change observer
 * to it, while onLoadStale closes cursors from outdated loads. The observer comes from
 * initContext, so initContext is expected before data is loaded.
 */
package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.net.Uri;
import android.text.TextUtils;

import com.bridatix.asp.util.IntVector;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCursorWrappingContentAdapter<T extends ContentId> extends BaseContentAdapter<T> {
	private static final Logger log = LoggerFactory.getLogger(BaseCursorWrappingContentAdapter.class);

	/**
	 * Null means no data is loaded, which isDataLoaded reports and every accessor falls back on.
	 * Only finishDataLoad replaces it and close clears it, and the adapter owns and closes
	 * whatever it holds.
	 */
	protected Cursor cursor = null;
	/**
	 * Registered only on the cursor currently held in the cursor field, so changes from replaced
	 * or stale cursors never reach listeners.
	 */
	private ContentObserver observer = null;

	protected BaseCursorWrappingContentAdapter() {
	}

	protected BaseCursorWrappingContentAdapter(final Parcel in) throws BadParcelableException {
		super(in);
	}

	@Override
	public void initContext(final Context context) {
		super.initContext(context);
		// The observer is created once and kept across later attaches, so the same instance can be
		// unregistered from the cursor it was registered on. It calls notifyListenersDataSetChanged
		// whenever the wrapped cursor reports a change.
		if (observer == null) {
			observer = new ContentObserver(mHandler) {
				@Override
				public final void onChange(final boolean selfChange) {
					BaseCursorWrappingContentAdapter.this.notifyListenersDataSetChanged();
				}
			};
		}
	}

	@Override
	public int getCount() {
		// With no cursor the adapter looks like an empty cursor with no position: count 0,
		// position -1, and every move fails.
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
		// A null or empty name gives -1 without asking the cursor, so it is reported like an
		// unknown column.
		return cursor != null && !TextUtils.isEmpty(columnName) ? cursor.getColumnIndex(columnName) : -1;
	}

	@Override
	public int getColumnIndexOrThrow(final String columnName) throws IllegalArgumentException {
		// Goes through getColumnIndex, so a missing cursor or an empty name also throws here.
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
		// With no cursor every column reads as null, in line with the 0 and null values the typed
		// getters return.
		return cursor != null ? cursor.isNull(columnIndex) : true;
	}

	@Override
	@Deprecated
	public void deactivate() {
		// Closes for good rather than pausing, so the cursor must be loaded again before data is
		// available.
		close();
	}

	@Override
	public void close() {
		super.close();
		// The observer is removed before the cursor closes so a closed cursor cannot notify.
		// Nulling the field makes later calls use the fallbacks and isDataLoaded return false.
		if (cursor != null) {
			unregisterObserver(cursor);
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public Uri getNotificationUri() {
		return cursor != null ? cursor.getNotificationUri() : null;
	}

	@Override
	public boolean isClosed() {
		// No cursor counts as closed.
		return cursor != null ? cursor.isClosed() : true;
	}

	@Override
	public boolean isDataLoaded() {
		return cursor != null;
	}

	@Override
	protected final T readCurrentIdFromCursor() {
		// Always returns a new id, even with no cursor. Its values are set only when the cursor
		// sits on a row, so before the first or after the last row it is returned unset.
		T id = instantiateId();
		if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
			id.setValues(cursor);
		}
		return id;
	}

	@Override
	public int getRowOfId(final T id) {
		// Scans the shared cursor from the first row, so the adapter's position is left on the
		// matching row or past the end. Callers that need the old position must restore it. The
		// index counts from 0, so a match on the third row returns 2, and a null id or no match
		// returns -1.
		Cursor cursor = this.cursor;
		if (id != null && cursor != null) {
			if (cursor.moveToFirst()) {
				int index = 0;
				do {
					if (id.matchesCursor(cursor)) {
						return index;
					}
					++index;
				} while (cursor.moveToNext());
			}
		}
		return -1;
	}

	private void unregisterObserver(Cursor cursor) {
		cursor.unregisterContentObserver(observer);
	}

	@Override
	public void loadDataSynchronously() {
		// A destroyed adapter does not load.
		if (!isDestroyed()) {
			super.loadDataSynchronously();
			// doRequery is told not to post, and its result goes straight to finishDataLoad. The
			// result is null when the token is no longer current or no cursor was opened, and
			// finishDataLoad then keeps the current cursor.
			finishDataLoad(doRequery(false, getAndIncrementLoadToken()));
		}
	}

	//region Content loading
	@Override
	protected void finishDataLoad(final Object result) {
		super.finishDataLoad(result);
		// Null and other result types leave the current cursor as it is.
		if (result instanceof CursorLoadResult) {
			CursorLoadResult loadResult = (CursorLoadResult) result;

			if (cursor != null) {
				unregisterObserver(cursor);
				cursor.close();
			}

			// The adapter now owns this cursor. The result object still refers to it but is not
			// used to close it.
			cursor = loadResult.cursor;

			if (cursor != null) {
				cursor.registerContentObserver(observer);
			}
		}
	}

	@Override
	protected final void onLoadStale(final Object result) {
		super.onLoadStale(result);
		if (result instanceof CursorLoadResult) {
			CursorLoadResult loadResult = (CursorLoadResult) result;

			// Clearing the field after closing ensures a stale result never hands over a closed
			// cursor.
			if (loadResult.cursor != null) {
				loadResult.cursor.close();
				loadResult.cursor = null;
			}
		}
	}

	protected final CursorLoadResult doRequery(final boolean postResult, final int token) {
		CursorLoadResult result = null;
		// A token that is no longer current skips all work, leaving the result null.
		if (token == getLoadToken()) {
			// A local copy, so start and stop are called on the same instance.
			final SectionContentAdapter<?> sectionAdapter = this.sectionAdapter;
			if (sectionAdapter != null) {
				sectionAdapter.start();
			}
			try {
				Cursor openedCursor = null;
				try {
					// A runtime failure in openCursor is logged and handled like a null cursor: no
					// result is built.
					openedCursor = openCursor();
				} catch (RuntimeException e) {
					log.warn("::doRequery openCursor failed. {}", toString(), e);
				}
				if (openedCursor != null) {
					result = new CursorLoadResult();
					result.cursor = openedCursor;
					result.token = token;
					if (this.sectionAdapter != null) {
						// The section key is built between start and stop of the section adapter.
						result.sectionData = this.sectionAdapter.getSectionKey();
					}
				}
			} finally {
				if (sectionAdapter != null) {
					sectionAdapter.stop();
				}
			}
			// One forward pass over the new cursor records the row of getSingleSelectedId and, when sections
			// are on, the rows of the selected ids. For example, with selected ids {A, B} at rows
			// 2 and 5, positionIndex gets 2 and 5 and the pass stops after row 5. Any ids left in
			// removedIds were not found. The pass ends as soon as both searches are done.
			if (result != null) {
				result.contentId = getSingleSelectedId();
				// With no single selection the search for it is finished before it starts.
				boolean findLastContentId = result.contentId != null;
				ContentId contentId;
				// removedIds and positionIndex exist only while editing. Otherwise removedIds
				// stays null and the loop runs only until the single selected id is found.
				if (isEditing()) {
					result.positionIndex = new IntVector(20, 20, true, true);
					// A copy, so removing found ids does not touch mMultiSelections. The removal relies
					// on ContentId equals and hashCode.
					result.removedIds = new HashSet<>(mMultiSelections);
					// One id instance is refilled from each row instead of allocating one per row.
					contentId = instantiateId();
				} else {
					contentId = null;
				}
				// The new cursor starts before its first row, so the first moveToNext lands on row
				// 0, matching position 0.
				int position = 0;
				// scan until the last content id is found and every selected id has been located
				while ((findLastContentId || result.removedIds != null && result.removedIds.size() > 0)
						&& result.cursor.moveToNext()) {
					if (findLastContentId && result.contentId.matchesCursor(result.cursor)) {
						result.position = position;
						findLastContentId = false;
					}

					if (result.removedIds != null && result.removedIds.size() > 0) {
						contentId.setValues(result.cursor);
						if (result.removedIds.remove(contentId)) {
							// positionIndex receives the 0-based row of each selected id found on
							// this pass.
							result.positionIndex.insert(position);
						}
					}
					++position;
				}
			}
		} else {
			log.trace("::doRequery Load token ({}) does not match the latest token ({}). Skipping load. {}.", token, getLoadToken(),
					toString());
		}
		// Posting happens only when the caller asked for it; a current load that opened no cursor
		// is reported as failed.
		if (postResult && result != null) {
			postLoadResult(result);
		} else if (postResult && token == getLoadToken()) {
			postLoadFailed(token);
		}
		return result;
	}

	/**
	 * Returning null or throwing a runtime exception makes the load produce no result, which is
	 * posted as a failure when posting was requested.
	 */
	protected abstract Cursor openCursor();
	//endregion

	protected static final class CursorLoadResult extends BaseContentAdapter.LoadResult {
		/**
		 * Held by the result until finishDataLoad adopts it or onLoadStale closes it.
		 */
		public Cursor cursor;
	}
}
