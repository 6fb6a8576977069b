/*
 * Wraps the caller's listener in an internal forwarder that start() registers with the
 * TelephonyManager and stop() unregisters. start() also arms a one-shot flag just before
 * registering, so the forwarder can tell the platform's immediate report apart from later changes.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;

/**
 * Listens to the call state while started. Registering makes the platform report the current
 * state at once; with skipInitialIdle that first report is dropped when it is "idle", so starting
 * the helper outside a call reports nothing.
 */
public class PhoneStateListenerHelper {
    private final boolean skipInitialIdle;
    private final PhoneStateListener listener;
    private final PhoneStateListener forwarder;
    private boolean started = false;
    /**
     * Set by start() and cleared by the next callback whatever its state, so only that one report
     * can ever be dropped.
     */
    private boolean firstReport = false;

    public PhoneStateListenerHelper(final boolean skipInitialIdle, final PhoneStateListener listener) {
        this.skipInitialIdle = skipInitialIdle;
        this.listener = listener;
        this.forwarder = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(final int state, final String incomingNumber) {
                final boolean initial = firstReport;
                firstReport = false;
                // Starting during a ringing call forwards RINGING at once. Starting outside a call
                // drops the first IDLE, but a later IDLE after hang-up is forwarded.
                if (!(initial && PhoneStateListenerHelper.this.skipInitialIdle && state == TelephonyManager.CALL_STATE_IDLE)) {
                    PhoneStateListenerHelper.this.listener.onCallStateChanged(state, incomingNumber);
                }
            }
        };
    }

    private static TelephonyManager getTelephonyManager() {
        final Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        return context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
    }

    public synchronized void start() {
        if (!started) {
            final TelephonyManager tm = getTelephonyManager();
            // With no context or TelephonyManager, started stays false, so a later start() tries
            // again.
            if (tm != null) {
                firstReport = true;
                tm.listen(forwarder, PhoneStateListener.LISTEN_CALL_STATE);
                started = true;
            }
        }
    }

    public synchronized void stop() {
        if (started) {
            final TelephonyManager tm = getTelephonyManager();
            if (tm != null) {
                tm.listen(forwarder, PhoneStateListener.LISTEN_NONE);
            }
            // Cleared even when tm is null, since nothing can then be unregistered and a later
            // start() must be free to register anew.
            started = false;
        }
    }
}
