package com.bridatix.asp.ui;

/**
 * Watches an {@link AsyncTaskFragment}: the fragment's target fragment, or else its host activity,
 * is told each time the task's state changes while the UI is ready.
 */
public interface AsyncTaskWatcher {
	void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment);
}
