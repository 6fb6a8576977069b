/*
 * Limits UI refreshes caused by content changes to one per five-second quiet period, and holds
 * them back while paused. contentChanged records the latest selection, then refreshes at once or
 * marks a refresh as pending. It also reposts a callback that runs any pending refresh once five
 * seconds pass with no further change. Subclasses supply doRefresh, and pause and resume control
 * every refresh, since each one goes through refreshNow.
 */
package com.bridatix.asp.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

public abstract class ContentChangeRefreshManager {
    private static final String TAG = "mfl_ContentChangeRefreshManager";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private static final int REFRESH_QUIET_PERIOD = 5000; // milliseconds

    /**
     * Bound to the main looper, so the delayed callback runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingRefreshChecker = null;
    private String mLastRequestSelection;
    private String[] mLastRequestArgs;
    private boolean mRefreshPending = false;
    private long mLastRefreshTime = 0L;
    /**
     * A non-null mPendingRefreshChecker means this callback is posted; clearing it here lets the
     * next change refresh at once.
     */
    private final Runnable DELAYED_REFRESH_CALLBACK = new Runnable() {
        @Override
        public void run() {
            if (mRefreshPending) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::run: Executing delayed refresh");
                }
                refreshNow();
                mRefreshPending = false;
            }
            mPendingRefreshChecker = null;
        }
    };
    private boolean paused;
    private boolean refreshOnResume;

    public void contentChanged(String selection, String[] selectionArgs) {

        // Stored first so that any refresh, now or delayed, uses the latest arguments.
        mLastRequestSelection = selection;
        mLastRequestArgs = selectionArgs;

        if (mPendingRefreshChecker == null) {
            refreshNow();
        } else {
            // Removing and reposting restarts the quiet period. A change at 0 s refreshes; a
            // change at 2 s marks a refresh pending and moves the callback to 7 s; a change at 6 s
            // would instead refresh at once.
            mHandler.removeCallbacks(mPendingRefreshChecker);

            final long timeSinceLastRefresh = SystemClock.elapsedRealtime() - mLastRefreshTime;
            if (timeSinceLastRefresh > REFRESH_QUIET_PERIOD) {
                refreshNow();
            } else {
                mRefreshPending = true;
            }
        }
        mPendingRefreshChecker = DELAYED_REFRESH_CALLBACK;
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::contentChanged: " + hashCode() + " posting delayed refresh callback:" + (mPendingRefreshChecker == null ? null : mPendingRefreshChecker.hashCode()));
        }
        mHandler.postDelayed(mPendingRefreshChecker, REFRESH_QUIET_PERIOD);
    }

    abstract void doRefresh(String selection, String[] selectionArgs);

    /**
     * Call this method to skip any delay associated with the refresh.
     */
    public void refreshNow() {
        if (paused) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::doRefresh:  ignoring refresh because paused");
            }
            // A refresh asked for while paused is remembered, and resume runs it once.
            refreshOnResume = true;
        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::doRefresh: refreshing UI");
            }
            mLastRefreshTime = SystemClock.elapsedRealtime();
            doRefresh(mLastRequestSelection, mLastRequestArgs);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (refreshOnResume) {
            refreshOnResume = false;
            refreshNow();
        }
    }
}
