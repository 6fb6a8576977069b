package com.bridatix.asp.ui.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Set;

/**
 * A Cursor over content rows that can also be parcelled. Rows are identified by ids of type T.
 */
public interface ContentAdapter<T extends ContentId> extends Cursor, Parcelable {

	public ContentAdapter<T> setSectionsEnabled(final boolean enabled);

	public HashMap<T, Integer> getPositionsOf(final Set<T> content);

	public void setCurrentSection(final int startRow);

	public void attach(final Context context);

	public boolean addListener(final ContentAdapterListener listener);

	public boolean registerRange(final ContentAdapterListener listener, final long first0Based, final long last0Based);

	public void reset();

	public void removeListener(final ContentAdapterListener listener);

	public int indexOf(final T targetId);

	public void notifyListeners(final ContentAdapterListener listener);

	public void reload();

	public boolean hasCursor();

	public Cursor getCursor();

	public int getSectionCount();

	public int getSectionIndex();

	public int[] getSectionCounts();

	public boolean hasSections();

	public SectionContentAdapter<?> getSectionAdapter();

	public void notifyDataChanged();

	public T newId();

	/**
	 * May return null. Loading then skips locating the previous row.
	 */
	public T lastId();

	/**
	 * Each callback receives the adapter that raised it, so one listener can serve several
	 * adapters.
	 */
	public static interface ContentAdapterListener {
		public void onLoadStarted(final ContentAdapter<?> adapter);

		public void onLoadFinished(final ContentAdapter<?> adapter);

		public void onChanged(final ContentAdapter<?> adapter);
	}

}
