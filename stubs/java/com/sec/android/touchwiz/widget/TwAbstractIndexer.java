// Stand-in for the TouchWiz list index base (com.sec.android.touchwiz.widget.TwAbstractIndexer); outside SDK.
// Sections are the index letters; a section's position is the first item whose first letter is not before the
// section's letter (items are read through the subclass's getItemAt/getItemCount, in list order).
package com.sec.android.touchwiz.widget;

import android.widget.ListView;
import android.widget.SectionIndexer;

public abstract class TwAbstractIndexer implements SectionIndexer {

    private final String[] mSections;

    protected TwAbstractIndexer(CharSequence indexChars) {
        mSections = new String[indexChars.length()];
        for (int i = 0; i < mSections.length; i++) {
            mSections[i] = String.valueOf(indexChars.charAt(i));
        }
    }

    /** indexOffsets: the index letters of each language; indexMap picks the language. */
    protected TwAbstractIndexer(String[] indexOffsets, int indexMap) {
        this(indexOffsets[indexMap]);
    }

    protected abstract String getItemAt(int position);

    protected abstract int getItemCount();

    protected abstract boolean isDataToBeIndexedAvailable();

    /** The user picked the index entry that leads to the list position. */
    public abstract void onIndexSelected(ListView listView, int position);

    @Override
    public Object[] getSections() {
        return mSections.clone();
    }

    private static int compare(String item, String section) {
        if (item == null || item.isEmpty()) {
            return -1;
        }
        return String.valueOf(item.charAt(0)).compareToIgnoreCase(section);
    }

    @Override
    public int getPositionForSection(int section) {
        if (!isDataToBeIndexedAvailable() || mSections.length == 0) {
            return 0;
        }
        section = Math.max(0, Math.min(section, mSections.length - 1));
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (compare(getItemAt(i), mSections[section]) >= 0) {
                return i;
            }
        }
        return Math.max(0, count - 1);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (!isDataToBeIndexedAvailable() || mSections.length == 0) {
            return 0;
        }
        String item = getItemAt(position);
        int result = 0;
        for (int s = 0; s < mSections.length; s++) {
            if (compare(item, mSections[s]) >= 0) {
                result = s;
            }
        }
        return result;
    }
}
