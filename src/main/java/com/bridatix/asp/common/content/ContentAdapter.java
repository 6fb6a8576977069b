package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.util.HashMap;
import java.util.Set;

/**
 * A Cursor over content rows that can also be parcelled. Rows are identified by ids of type T.
 */
public interface ContentAdapter<T extends ContentId> extends Cursor, Parcelable {

	/**
	 * A new adapter over the same query: while editing, narrowed to the selected rows; otherwise
	 * narrowed to the single selected row when enabled, or unnarrowed with that row kept current.
	 */
	public ContentAdapter<T> createFilteredAdapter(final boolean enabled);

	/**
	 * The rows this adapter stands for, as the platform's media set.
	 */
	public SlinkMediaSet createMediaSet();

	public HashMap<T, Integer> getIdIndexes(final Set<T> content);

	public void setSingleSelectedRow(final int startRow);

	public void initContext(final Context context);

	public boolean resumeDataSetChangedNotifications(final ContentAdapterListener listener);

	public boolean registerListener(final ContentAdapterListener listener, final long intervalMillis, final long sinceMillis);

	public void loadData();

	public void pauseDataSetChangedNotifications(final ContentAdapterListener listener);

	public int getRowOfId(final T targetId);

	public void deregisterListener(final ContentAdapterListener listener);

	public void loadDataSynchronously();

	public boolean isDataLoaded();

	/**
	 * True from the start of a load until its result (or its failure) is handed over.
	 */
	public boolean isLoading();

	public Cursor getSelectionCursor();

	public int getSingleSelectedRow();

	public int getNumRowsMultiSelected();

	public int[] getAllSelectedRows();

	public boolean isEditing();

	public void setIsEditing(final boolean isEditing);

	public void setRowMultiSelected(final int row, final boolean selected);

	public boolean isRowMultiSelected(final int row);

	public void setAllRowsMultiSelected(final boolean selected);

	public boolean isAllSelected();

	public void setSingleSelectedId(final T id);

	public void setSectionContentAdapter(final SectionContentAdapter<?> sectionContentAdapter);

	public SectionContentAdapter<?> getSectionContentAdapter();

	public void destroy();

	public T instantiateId();

	/**
	 * May return null. Loading then skips locating the previous row.
	 */
	public T getSingleSelectedId();

	/**
	 * Each callback receives the adapter that raised it, so one listener can serve several
	 * adapters.
	 */
	public static interface ContentAdapterListener {
		public void onDataLoaded(final ContentAdapter<?> adapter);

		public void onDataSetChanged(final ContentAdapter<?> adapter);

		public void onDataSetInvalidated(final ContentAdapter<?> adapter);

		public void onLoadFailed(final ContentAdapter<?> adapter);
	}

}
