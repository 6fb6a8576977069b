/*
 * Declares a position-based selection model over a database Cursor: marking and querying selected
 * rows, walking selected positions in order, mapping list positions to selected entries, and
 * duplicating the browser.
 */
package com.bridatix.asp.ui;

import android.database.Cursor;

public interface ContentBrowser {
    int indexOfSelected(int position);

    int getSelectedAt(int position);

    Integer getNextSelected(int selectedPosition);

    Integer getFirstSelected();

    void selectAll();

    boolean isAllSelected();

    void deselectAll();

    void setSelected(int position, boolean selected);

    boolean isSelected(int position);

    int getCount();

    int getSelectedCount();

    void setCursor(Cursor cursor);

    Cursor getCursor();

    void close();

    ContentBrowser copy();
}
