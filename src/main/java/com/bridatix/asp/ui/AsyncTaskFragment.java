/*
 * A headless retained fragment that owns one subclass-built AsyncTask and reports its state to a
 * watcher, which is the target fragment or else the host activity. start replaces any fragment
 * with the same tag and adds this one. onActivityCreated runs the task once on the thread pool
 * with the fragment arguments. A lock-guarded uiReady flag is true from activity-created or resume
 * until pause, detach or destroy. Turning it true wakes waiters on the condition.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncTaskFragment extends Fragment {
	private static final Logger logger = LoggerFactory.getLogger(AsyncTaskFragment.class);
	
	private AsyncTask<Bundle, ?, ?> asyncTask;
	private boolean uiReady;

	private final Lock uiReadyLock = new ReentrantLock();
	private final Condition uiReadyCondition = uiReadyLock.newCondition();

	/**
	 * Add this fragment to the given watcher
	 */
	public void start(final AsyncTaskWatcher watcher, final String tag) {
		final FragmentManager fm;
		// A Fragment watcher becomes the target fragment so notifications go to it; an Activity
		// watcher is reached through getActivity.
		if (watcher instanceof Fragment) {
			setTargetFragment((Fragment) watcher, 0);
			fm = ((Fragment)watcher).getFragmentManager();
		} else if (watcher instanceof Activity) {
			fm = ((Activity)watcher).getFragmentManager();
		} else {
			throw new IllegalArgumentException("watcher must be a Fragment or an Activity");
		}

		final FragmentTransaction ft = fm.beginTransaction();
		final Fragment oldFrag = fm.findFragmentByTag(tag);
		// The old fragment is removed in the same transaction, so at most one fragment holds the
		// tag.
		if (oldFrag != null) {
			ft.remove(oldFrag);
		}
		ft.add(this, tag).commit();
	}

	public void remove(final FragmentManager fragmentManager) {
		setUIReady(false);
		if (fragmentManager != null) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(this).commit();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		logger.trace("onCreate");
		super.onCreate(savedInstanceState);

		// Retained, so a configuration change keeps asyncTask; onActivityCreated then finds it
		// non-null and does not start a second one.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		logger.trace("onActivityCreated"); 

		super.onActivityCreated(savedInstanceState);

		setUIReady(true);

		if (asyncTask == null) {
			asyncTask = createAsyncTask();
			logger.trace("starting asyncTask {}", asyncTask); 
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments());
		}
	}

	@Override
	public void onDetach() {
		logger.trace("onDetach"); 

		setUIReady(false);

		super.onDetach();
	}

	@Override
	public void onDestroy() {
		logger.trace("onDestroy"); 

		setUIReady(false);

		logger.trace("canceling asyncTask {}", asyncTask); 
		// cancel(true) may interrupt the running task.
		asyncTask.cancel(true);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		logger.trace("onPause"); 

		setUIReady(false);

		super.onPause();
	}

	@Override
	public void onResume() {
		logger.trace("onResume"); 

		setUIReady(true);

		super.onResume();

		// Called after resuming so the watcher sees any state change it missed while paused.
		notifyStateChanged();
	}

	public AsyncTask<Bundle, ?, ?> getAsyncTask() {
		return asyncTask;
	}
	
	/**
	 * Cancels any running task and starts a fresh one with the same arguments, whatever the
	 * current state.
	 */
	public void restart() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
		asyncTask = createAsyncTask();
		logger.trace("restarting asyncTask {}", asyncTask); 
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments());
	}
	
	private void setUIReady(final boolean ready) {
		uiReadyLock.lock();
		try {
			uiReady = ready;
			// Only a true value signals; false just clears the flag.
			if (uiReady) {
				uiReadyCondition.signalAll();
			}
		} finally {
			uiReadyLock.unlock();
		}
	}
	
	/**
	 * Read without the lock. Code waiting for the UI should hold getUIReadyLock and loop on the
	 * condition.
	 */
	protected boolean isUIReady() {
		return uiReady;
	}
	
	protected Lock getUIReadyLock() {
		return uiReadyLock;
	}

	protected Condition getUIReadyCondition() {
		return uiReadyCondition;
	}

	protected void notifyStateChanged() {
		if (isUIReady()) {
			// On the main thread the watcher is called directly. Otherwise the call is posted
			// there, and readiness is checked again when it runs.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				final Object targetFragment = getTargetFragment();
				final AsyncTaskWatcher watcher;
				if (targetFragment != null) {
					// The watcher must implement AsyncTaskWatcher, or this cast throws.
					watcher = (AsyncTaskWatcher) targetFragment;
				} else {
					watcher = (AsyncTaskWatcher) getActivity();
				}
				watcher.onAsyncTaskStateChanged(AsyncTaskFragment.this);
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyStateChanged();
					}
				});
			}
		}
	}

	public AsyncTask.Status getTaskStatus() {
		// Returns null until a task has been created.
		return asyncTask == null? null : asyncTask.getStatus();
	}

	protected abstract AsyncTask<Bundle, ?, ?> createAsyncTask();

}
