package com.bridatix.asp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * A main-thread Handler that can be paused: whatever is posted or sent while it is paused is held
 * and sent, in order and with its remaining delay, when it resumes. Messages queued before the
 * pause still run.
 */
public class AdvancedHandler extends Handler {
    private final ArrayList<Message> held = new ArrayList<Message>();
    private final ArrayList<Long> heldDelays = new ArrayList<Long>();
    private boolean paused = false;

    public AdvancedHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Posts the runnable; while paused it waits for resume().
     */
    public boolean postAdvanceDelayed(final Runnable runnable) {
        return post(runnable);
    }

    @Override
    public synchronized boolean sendMessageAtTime(final Message msg, final long uptimeMillis) {
        if (paused) {
            held.add(msg);
            heldDelays.add(Math.max(0, uptimeMillis - SystemClock.uptimeMillis()));
            return true;
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        for (int i = 0; i < held.size(); i++) {
            super.sendMessageAtTime(held.get(i), SystemClock.uptimeMillis() + heldDelays.get(i));
        }
        held.clear();
        heldDelays.clear();
    }
}
