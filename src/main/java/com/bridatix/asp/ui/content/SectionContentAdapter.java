package com.bridatix.asp.ui.content;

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
	void attach(Context context);

	void start();

	void stop();

	int getSectionStart(int section);

	int getSectionEnd(int section);

	int getSectionSize(int section);

	int getSectionIndex(int position);

	void addSection(Object key);

	boolean containsSection(Object key);

	void removeSection(Object key);

	void clearSection();

	Object getSectionKey();

	boolean isSectionOpen();

	boolean isSectionEmpty();
}
