/*
 * Counts the app's started activities, registering itself for lifecycle callbacks when
 * constructed, and combines that count with the screen state to answer isInForeground. The
 * broadcast fires each time the count moves from zero to one, so it repeats whenever the app
 * returns after all its activities stopped. Only the start and stop callbacks act; the others are
 * empty bodies the interface requires.
 */
package com.bridatix.asp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Knows whether the app is in the foreground: one of its activities is started and the screen is
 * on. When the first activity starts it broadcasts BROADCAST_TRANSITION_TO_FOREGROUND locally.
 */
public class ForegroundManager implements Application.ActivityLifecycleCallbacks {

    public static final String BROADCAST_TRANSITION_TO_FOREGROUND = ForegroundManager.class.getName() + ".BROADCAST_TRANSITION_TO_FOREGROUND";

    private final LocalBroadcastManager broadcastManager;
    private final PowerManager powerManager;
    /**
     * Guarded by this; it goes up on each start and down on each stop, and never below zero.
     */
    private int startedActivities;

    public ForegroundManager(Application application, LocalBroadcastManager broadcastManager, PowerManager powerManager) {
        this.broadcastManager = broadcastManager;
        this.powerManager = powerManager;
        application.registerActivityLifecycleCallbacks(this);
    }

    public synchronized boolean isInForeground() {
        // The screen state is read live, so a started activity behind a screen that is off counts
        // as background.
        return startedActivities > 0 && powerManager.isScreenOn();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean transition;
        synchronized (this) {
            // The old value is tested, so only the start that takes the count from 0 to 1
            // broadcasts; the broadcast itself is sent outside the lock.
            transition = startedActivities++ == 0;
        }
        if (transition) {
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRANSITION_TO_FOREGROUND));
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Keeps the count from going negative when a stop arrives without a matching counted
        // start, e.g. for an activity started before this was registered.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
