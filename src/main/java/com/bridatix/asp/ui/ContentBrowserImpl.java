/*
 * Pairs a Cursor with a ContentSelectionHelper sized to the cursor's row count and hands every
 * selection call to that helper. Replacing the cursor discards the old selection. The count and
 * position-mapping methods switch modes: with nothing selected they expose every cursor row
 * directly, and once anything is selected they expose only the selected rows, in ascending
 * position order.
 */
package com.bridatix.asp.ui;

import android.database.Cursor;

public class ContentBrowserImpl implements ContentBrowser {
    private Cursor cursor;

    private ContentSelectionHelper selection = new ContentSelectionHelper(0);

    public ContentBrowserImpl() {
        setCursor(null);
    }

    public ContentBrowserImpl(Cursor cursor) {
        setCursor(cursor);
    }

    @Override
    public final void setCursor(Cursor cursor) {
        this.cursor = cursor;
        // A new helper is built for each cursor so that isAllSelected compares against the new row
        // count; a null cursor gives capacity 0.
        this.selection = new ContentSelectionHelper(cursor != null ? cursor.getCount() : 0);
    }

    @Override
    public final Cursor getCursor() {
        return this.cursor;
    }

    @Override
    public final void close() {
        this.cursor = null;
        if (this.selection != null) {
            this.selection.clear();
        }
    }

    @Override
    public final void setSelected(final int position, final boolean selected) {
        this.selection.setSelected(position, selected);
    }

    @Override
    public final boolean isSelected(final int position) {
        return this.selection.contains(position);
    }

    @Override
    public final void selectAll() {
        this.selection.selectAll();
    }

    @Override
    public final void deselectAll() {
        this.selection.clear();
    }

    @Override
    public final boolean isAllSelected() {
        return this.selection.isAllSelected();
    }

    @Override
    public final int getSelectedCount() {
        return this.selection.size();
    }

    @Override
    public final Integer getNextSelected(final int position) {
        return this.selection.higher(position);
    }

    @Override
    public final Integer getFirstSelected() {
        return this.selection.first();
    }

    @Override
    public final int getCount() {
        // Example: a 10-row cursor with rows 3 and 7 selected yields 2; with nothing selected it
        // yields 10.
        return (this.selection.size() == 0)
                ? (this.cursor != null ? this.cursor.getCount() : 0)
                : this.selection.size();
    }

    @Override
    public final int indexOfSelected(final int position) {
        // With a selection, the result is the position's rank among the selected rows, or -1 if
        // that position is not selected.
        return (this.selection.size() == 0)
                ? position
                : this.selection.indexOf(position);
    }

    @Override
    public final int getSelectedAt(final int position) {
        return (this.selection.size() == 0)
                ? position
                : this.selection.getAt(position);
    }

    @Override
    public final ContentBrowser copy() {
        // The copy shares the same Cursor but starts with an empty selection, because setCursor
        // builds a new helper.
        return new ContentBrowserImpl(this.cursor);
    }
}
