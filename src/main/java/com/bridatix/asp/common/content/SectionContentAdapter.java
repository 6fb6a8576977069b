/*
 * Declares a cursor that can be parcelled and split into sections found by key objects, with the
 * lifecycle calls initContext, start, stop and destroy.
 */
package com.bridatix.asp.common.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

/**
 * The interface declares no CREATOR; each implementing class supplies its own.
 */
@SuppressLint("ParcelCreator")
public interface SectionContentAdapter<T extends ContentId> extends Cursor, Parcelable
{
	/**
	 * The ContentResolver-backed implementation sets its resolver here, so this must run before
	 * start, stop or any query.
	 */
	void initContext(Context context);

	void start();

	void stop();

	int getNumRowsInSection(int section);

	int getSectionForRow(int section);

	int getSectionStartRow(int section);

	int getSectionEndRow(int position);

	void addSection(Object key);

	boolean containsSection(Object key);

	void removeSection(Object key);

	void destroy();

	Object getSectionKey();

	boolean isDestroyed();

	boolean isDataLoaded();
}
