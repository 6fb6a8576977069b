/*
 * Provides the shared section bookkeeping for section adapters. It holds a list of sections (start
 * row and count), the name of the count column, a set of content ids written to and read from a
 * Parcel, and a destroyed flag. Subclasses supply buildSections. getSectionKey returns a freshly
 * built list on each call, and removeSection installs that list's sections. Rows map to sections
 * through a bounded binary search, and sections back to rows through their start and count. The
 * Cursor notification, extras and lifecycle hooks do nothing.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseSectionContentAdapter<T extends ContentId> implements SectionContentAdapter<T> {

	protected static class SectionList {
		public ArrayList<Section> sections;
	}

	protected static final class Section {
		public int start;
		public int count;
	}

	/**
	 * Defaults to the platform's standard count column, and setCountFieldName can change it.
	 */
	private String countColumn = BaseColumns._COUNT;
	private boolean invalidated = false;
	/**
	 * Carried through the Parcel and emptied by destroy.
	 */
	private final HashSet<T> contentIds = new HashSet<T>(10);
	private ArrayList<Section> sections = new ArrayList<Section>(5);

	public BaseSectionContentAdapter() {
	}

	public BaseSectionContentAdapter(final Parcel in) {
		// Reads in the order writeToParcel writes: count column, number of ids, then each id.
		countColumn = in.readString();

		int idCount = in.readInt();
		for (int i = 0; i < idCount; ++i) {
			final T id = in.readParcelable(getClass().getClassLoader());
			contentIds.add(id);
		}
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(countColumn);

		dest.writeInt(contentIds.size());
		for (T id : contentIds) {
			dest.writeParcelable(id, 0);
		}
	}

	@Override
	public void initContext(final Context context) {
		// Clears the destroyed flag so a destroyed adapter can be used again after a new context.
		invalidated = false;
	}

	public final boolean setCountFieldName(String countColumn) {
		// StringUtils.equals tolerates nulls, so the result is true only when the name actually
		// changes.
		boolean retVal = !StringUtils.equals(this.countColumn, countColumn);
		if (retVal) {
			this.countColumn = countColumn;
		}
		return retVal;
	}

	protected final String getCountFieldName() {
		return countColumn;
	}

	@Override
	public final Object getSectionKey() {
		// Nothing is cached, so each call opens and builds anew and may return null.
		return buildSections();
	}

	@Override
	public void addSection(final Object position) {
	}

	@Override
	public boolean containsSection(final Object position) {
		return position instanceof SectionList;
	}

	@Override
	public void removeSection(final Object position) {
		if (position instanceof SectionList) {
			SectionList sectionList = (SectionList) position;
			// Only the reference is replaced. Other object types leave the current sections in
			// place.
			sections = sectionList.sections;
		}
	}

	@Override
	public final int getNumRowsInSection(final int section) {
		// Indexes are not checked, so an out-of-range index throws IndexOutOfBoundsException.
		return sections.get(section).count;
	}

	@Override
	public final void destroy() {
		// The flag stays set until the next initContext, and isDestroyed reports it.
		invalidated = true;
		sections.clear();
		contentIds.clear();
		close();
	}

	@Override
	public final boolean isDestroyed() {
		return invalidated;
	}

	@Override
	public final int getSectionForRow(final int row) {
		if (sections.size() == 0) {
			throw new IndexOutOfBoundsException("There are no sections available.");
		}

		int result = -1;

		// convert row to section using a binary search
		int min = 0;
		int max = sections.size() - 1;
		// A row before the first section maps to section 0 and a row past the last section maps to
		// the last one. Only rows between the two ends reach the search.
		if (compareToSection(sections.get(min), row) == 0) {
			result = min;
		} else if (compareToSection(sections.get(min), row) < 0) {
			result = min;
		} else if (compareToSection(sections.get(max), row) == 0) {
			result = max;
		} else if (compareToSection(sections.get(max), row) > 0) {
			result = max;
		} else {
			// Sections covering rows 0-2, 3-6 and 7-11 with row 5: the first and last sections do
			// not contain it, so mid 1 is checked, covers 3-6, and 1 is returned. The max section
			// is always known to lie after the row.
			while (min < max) {
				int mid = min + (max - min) / 2;
				if (compareToSection(sections.get(mid), row) == 0) {
					result = mid;
					break;
				}
				if (compareToSection(sections.get(mid), row) < 0) {
					max = mid;
				} else if (min == mid) {
					// When min and mid meet and the row lies after mid, the row falls between mid
					// and max, which holds no section for it. The loop ends and the exception
					// follows.
					min = max;
				} else {
					min = mid;
				}

			}
			if (result < 0) {
				throw new IllegalStateException("Row was not found in section list.");
			}
		}
		return result;
	}

	private static int compareToSection(Section section, int row) {
		// The end is inclusive, so a zero-count section ends one row before its start and contains
		// no row.
		int sectionEnd = section.start + section.count - 1;
		if (row < section.start) {
			return -1;
		} else if (row > sectionEnd) {
			return 1;
		}
		return 0;
	}

	@Override
	public final int getSectionStartRow(int sectionIdx) {
		return sections.get(sectionIdx).start;
	}

	@Override
	public final int getSectionEndRow(final int sectionIdx) {
		final Section section = sections.get(sectionIdx);
		// A zero-count section yields start minus 1.
		return section.start + section.count - 1;
	}

	/**
	 * Not supported.
	 *
	 * @return false always
	 */
	@Override
	@Deprecated
	public boolean requery() {
		return false;
	}

	/**
	 * The section adapter never notifies, so observers are ignored.
	 */
	@Override
	public void registerContentObserver(final ContentObserver observer) {
	}

	@Override
	public void unregisterContentObserver(final ContentObserver observer) {
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
	}

	@Override
	public void setNotificationUri(final ContentResolver cr, final Uri uri) {
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public Bundle respond(final Bundle extras) {
		return null;
	}

	@Override
	public void setExtras(final Bundle extras) {
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	/**
	 * No-ops here, although doRequery calls start and stop around getSectionKey.
	 */
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	protected abstract SectionList buildSections();

}
