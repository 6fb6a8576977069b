package com.bridatix.asp.ui;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog that runs the task of an {@link AsyncTaskFragment} and watches it: the task fragment
 * is started once, under this dialog's tag plus ":task", with this dialog as its watcher, and
 * reports through {@link #onAsyncTaskStateChanged(AsyncTaskFragment)}.
 */
public abstract class AsyncTaskWatcherDialogFragment extends DialogFragment implements AsyncTaskWatcher {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task fragment is retained, so after recreation the running one is found again.
		if (getTaskFragment() == null) {
			createAsyncTaskFragment().start(this, getTaskTag());
		}
	}

	public AsyncTaskFragment getTaskFragment() {
		return (AsyncTaskFragment) getFragmentManager().findFragmentByTag(getTaskTag());
	}

	private String getTaskTag() {
		return getTag() + ":task";
	}

	protected abstract AsyncTaskFragment createAsyncTaskFragment();
}
