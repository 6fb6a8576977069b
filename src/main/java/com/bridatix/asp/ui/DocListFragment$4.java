/*
 * Handles a dialog button that acts on one list entry: after dismissing the dialog it posts to the
 * UI thread, replaces the file browser's selection with just the stored position, runs
 * ListActions.execute on the fragment, and collapses the search view if it is expanded.
 */
package com.bridatix.asp.ui;

import android.content.DialogInterface;

import com.bridatix.asp.util.ListActions;

final class DocListFragment$4 implements DialogInterface.OnClickListener {
    final DocListFragment fragment;
    final int position;

    DocListFragment$4(final DocListFragment fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }

    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        fragment.getActivity().runOnUiThread(new Runnable() {
            public final void run() {
                fragment.fileBrowser.deselectAll();
                fragment.fileBrowser.setSelected(position, true);
                ListActions.execute(fragment, false, false, false);
                if (fragment.searchController.isExpanded()) {
                    fragment.onMenuItemActionCollapse(null);
                }
            }
        });
    }
}
