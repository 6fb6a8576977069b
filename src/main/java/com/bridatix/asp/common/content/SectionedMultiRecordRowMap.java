package com.bridatix.asp.common.content;


import java.util.ArrayList;

/**
 * Caches and customizes section headers and stores information about section headers and rows
 */
public class SectionedMultiRecordRowMap {

    private ArrayList<SectionedRowInfo> mSectionMap = null;

    private int mLoadedRecordsPerRow = -1;


    /**
     * Rebuilds the row map if the number of columns changed or no map has been loaded yet.
     * @param sectionContentAdapter content adapter to draw the section headers from
     * @param numColumns the number of columns to display on each row
     */
    public void reloadMultiRecordRowMap(SectionContentAdapter<?> sectionContentAdapter, int numColumns) {
        // A cached map is reused only while the column count stays the same.
        if ((mLoadedRecordsPerRow != numColumns) || (mSectionMap == null)) {
            loadMultiRecordRowMap(sectionContentAdapter, numColumns);
        }
    }

    /**
     * Caches and customizes section headers and stores information about section headers and rows
     * @param sectionContentAdapter content adapter to draw the section headers from
     * @param numColumns the number of columns to display on each row
     */
    public void loadMultiRecordRowMap(SectionContentAdapter<?> sectionContentAdapter, int numColumns) {

        int numSections = sectionContentAdapter.getCount();

        // Cache some state
        mSectionMap = new ArrayList<SectionedRowInfo>(numSections);
        mLoadedRecordsPerRow = numColumns;

        // Loop through the sections
        for (int sectionIndex = 0; sectionIndex < numSections; sectionIndex++) {
            // currentRow is the record position of the row's first item, not a grid row index.
            int currentRow = sectionContentAdapter.getSectionStartRow(sectionIndex);
            int numRecordsLeft = sectionContentAdapter.getNumRowsInSection(sectionIndex);
            boolean firstSectionInRow = true;
            // Splits a section into rows of numColumns records, with the remainder in the last
            // row. Example: start 20, 7 records, 3 columns gives (20,3), (23,3), (26,1). An empty
            // section adds no row. numColumns must be positive, or this loop never ends.
            while (numRecordsLeft > 0) {
                SectionedRowInfo rowInfo = new SectionedRowInfo();
                rowInfo.mFirstInSection = firstSectionInRow;
                firstSectionInRow = false;

                rowInfo.mSection = sectionIndex;
                rowInfo.mOffset = currentRow;
                if (numRecordsLeft >= numColumns) {
                    rowInfo.mLength = numColumns;
                    numRecordsLeft = numRecordsLeft - numColumns;
                    currentRow += rowInfo.mLength;
                } else {
                    rowInfo.mLength = numRecordsLeft;
                    numRecordsLeft = 0;
                }
                mSectionMap.add(rowInfo);
            }
        }
    }

    /**
     * Binary search by record position, relying on row offsets rising with the row index. Returns
     * the row index, -1 before the first row, or size() after the last. Call only after a load;
     * clear sets the map to null.
     */
    public int findRowContainingPosition(final int position) {
        int retVal = -1;

        if (mSectionMap.size() == 0) {
            retVal = -1;
        } else {
            int current = 0;
            int last = mSectionMap.size() - 1;

            // Check the first element just to be safe
            SectionedRowInfo tempSection = mSectionMap.get(current);
            int sectionStatus = sectionRowContainsPos(tempSection, position);
            if (sectionStatus == 0) {
                retVal = current;
            } else if (sectionStatus < 0) {
                // Before the first position, out of bounds
                retVal = -1;
            } else {
                // Check the last element just to be safe
                tempSection = mSectionMap.get(last);
                sectionStatus = sectionRowContainsPos(tempSection, position);
                if (sectionStatus == 0) {
                    retVal = last;
                } else if (sectionStatus > 0) {
                    // After the last position, out of bounds
                    retVal = mSectionMap.size();
                } else {
                    // Safe to binary search
                    // There is no case in this mode for sectionStatus == 0, because that is handled above.
                    // sectionStatus < 0 means offset is before "current", sectionStatus > 0 means after.
                    int offset = position;

                    // Base-case: current == last.
                    // Odd check is there to make sure that the equality doesn't freeze us in an infinite loop.
                    while (current < last) {
                        int mid = (((last - current) / 2) + current);
                        tempSection = mSectionMap.get(mid);
                        sectionStatus = sectionRowContainsPos(tempSection, offset);

                        // If the offset has been discovered
                        if (sectionStatus == 0) {
                            current = mid;
                            retVal = current;
                            break;
                        } else if (sectionStatus < 0) {
                            last = mid;
                        } else {
                            // With two candidates left, mid equals current. Jumping to last makes
                            // progress and ends the loop.
                            if (current == mid) {
                                current = last;
                            } else {
                                current = mid;
                            }
                        }
                    }
                }
            }
        }

        return retVal;
    }

    private int sectionRowContainsPos(SectionedRowInfo section, int offset) {
        int retVal = 0;

        // Example: offset 20 and length 3 cover positions 20 to 22.
        int maxOffset = (section.mOffset + section.mLength) - 1;
        if (offset < section.mOffset) {
            retVal = -1;
        } else if (offset > maxOffset) {
            retVal = 1;
        }

        return retVal;
    }

    public void clear() {
        mLoadedRecordsPerRow = -1;
        mSectionMap = null;
    }

    public int size() {
        return (mSectionMap == null) ? 0 : mSectionMap.size();
    }

    public boolean isFirstRowInSection(int row) {
        return mSectionMap.get(row).mFirstInSection;
    }

    public boolean isLastRowInSection(int row) {
        boolean retVal = true;

        // Rows out of range, and the final row, count as last in their section.
        if ((row < mSectionMap.size()) && (row >= 0)) {
            SectionedRowInfo rowInfo1 = mSectionMap.get(row);
            SectionedRowInfo rowInfo2 = null;
            if (row + 1 < mSectionMap.size()) {
                rowInfo2 = mSectionMap.get(row + 1);
            }

            if ((rowInfo2 != null) && (rowInfo1.mSection == rowInfo2.mSection)) {
                retVal = false;
            }
        }

        return retVal;
    }

    public int getSectionForRow(final int row) {
        return mSectionMap.get(row).mSection;
    }

    public int getOffsetForRow(final int row) {
        return mSectionMap.get(row).mOffset;
    }

    public int getLengthForRow(final int row) {
        return mSectionMap.get(row).mLength;
    }

    private static class SectionedRowInfo {
        /**
         * mSection is the section index, mOffset the first record position, mLength the record
         * count, from 1 to numColumns.
         */
        public int mSection;
        public int mOffset, mLength;
        public boolean mFirstInSection;
    }
}
