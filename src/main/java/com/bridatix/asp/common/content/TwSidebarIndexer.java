/*
 * Feeds the TouchWiz sidebar indexer from a sectioned content adapter. Each list position maps to
 * its section, and the section row's title column is the text indexed. The item count is the sum
 * of rows in all sections. It is computed on the first call and then kept for the indexer's
 * lifetime, as is the title column index. Picking an index entry scrolls the list to that
 * position.
 */
package com.bridatix.asp.common.content;

import android.widget.ListView;

import com.sec.android.touchwiz.widget.TwAbstractIndexer;

public class TwSidebarIndexer extends TwAbstractIndexer {
    private final SectionContentAdapter<?> mSectionedAdapter;
    private final String mTitleField;
    private int mTitleFieldIndex = -1;

    private int mCount = -1;

    public TwSidebarIndexer(SectionContentAdapter<?> mSectionedAdapter, String titleField, CharSequence indexChars) {
        super(indexChars);
        this.mSectionedAdapter = mSectionedAdapter;
        this.mTitleField = titleField;
    }

    public TwSidebarIndexer(SectionContentAdapter<?> mSectionedAdapter, String titleField, String[] indexOffsets, int indexMap) {
        super(indexOffsets, indexMap);
        this.mSectionedAdapter = mSectionedAdapter;
        this.mTitleField = titleField;
    }

    @Override
    protected String getItemAt(int position) {
        // The column index is looked up once, on the first item request, and reused afterwards.
        if (mTitleFieldIndex == -1) {
            mTitleFieldIndex = mSectionedAdapter.getColumnIndex(mTitleField);
        }

        String result = null;
        int sectionPos = mSectionedAdapter.getSectionForRow(position);
        // The section cursor is moved to the position's section row; if that move fails, the item
        // is null.
        if (mSectionedAdapter.moveToPosition(sectionPos)) {
            result = mSectionedAdapter.getString(mTitleFieldIndex);
        }

        return result;
    }

    @Override
    protected int getItemCount() {
        // Example: sections of 3, 5 and 2 rows give a count of 10 on the first call, and that
        // value is returned from then on.
        if (mCount == -1) {
            int result = 0;
            int sectionCount = mSectionedAdapter.getCount();
            for (int i = 0; i < sectionCount; i++) {
                result += mSectionedAdapter.getNumRowsInSection(i);
            }
            mCount = result;
        }

        return mCount;
    }

    @Override
    public void onIndexSelected(ListView listView, int position) {
        listView.setSelection(position);
    }

    @Override
    protected boolean isDataToBeIndexedAvailable() {
        // Always reports data as available, so the indexer never waits for a load.
        return true;
    }

}
