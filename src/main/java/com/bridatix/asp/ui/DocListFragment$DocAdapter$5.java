/*
 * Click listener for a row checkbox in the document list: it copies the checkbox's new checked
 * state into the fragment's file browser for its row position, then updates the fragment's
 * select-all state from the browser.
 */
package com.bridatix.asp.ui;

import android.view.View;
import android.widget.CheckBox;

import java.util.Iterator;

final class DocListFragment$DocAdapter$5 implements View.OnClickListener {
    final DocListFragment.DocAdapter adapter;
    final int position;

    DocListFragment$DocAdapter$5(final DocListFragment.DocAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(final View view) {
        if (((CheckBox) view).isChecked()) {
            this.adapter.fragment.fileBrowser.setSelected(this.position, true);
        } else {
            this.adapter.fragment.fileBrowser.setSelected(this.position, false);
        }
        this.adapter.fragment.updateSelectAll(this.adapter.fragment.fileBrowser.isAllSelected());

        // The action button is enabled only while the browser reports at least one selected file
        // index.
        if (this.adapter.fragment.actionButton != null) {
            final Iterator<Integer> selectedFileIndexes = this.adapter.fragment.fileBrowser.getSelectedFileIndexes();
            this.adapter.fragment.actionButton.setEnabled(selectedFileIndexes.hasNext());
        }
    }
}
