/*
 * Observes data-set changes for the document adapter's task and sends both onChanged and
 * onInvalidated through a single refresh step, whose path depends on whether the application is in
 * the foreground.
 */
package com.bridatix.asp.ui;

import android.database.DataSetObserver;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;

final class DocListFragment$DocAdapter$6$2 extends DataSetObserver {
    final DocListFragment$DocAdapter$6 task;

    DocListFragment$DocAdapter$6$2(final DocListFragment$DocAdapter$6 task) {
        this.task = task;
    }

    @Override
    public final void onChanged() {
        this.refresh();
    }

    @Override
    public final void onInvalidated() {
        this.refresh();
    }

    private void refresh() {
        final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
        final boolean isForeground = ASPApplication.isForeground();
        final String channel = "fileChangeDetected: isForeground: ";
        final String value = String.valueOf(isForeground);
        final String msg = channel + value;
        DocListFragment.getLogLevel();
        // Only the foreground path touches the UI, and it posts the refresh to the activity's UI
        // thread rather than doing it in the callback; in the background the fragment's
        // onFilesChangedInBackground is called instead and no refresh is posted.
        if (isForeground) {
            this.task.adapter.fragment.getActivity().runOnUiThread(new DocListFragment$DocAdapter$6$2$1(this));
        } else {
            DocListFragment.onFilesChangedInBackground(this.task.adapter.fragment);
            if (this.task.adapter.fragment.fileBrowser != null) {
                this.task.adapter.fragment.fileBrowser.registerDataSetObserver(null);
            }
        }
    }
}
