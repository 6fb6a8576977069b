/*
 * Handler that holds its target weakly and passes each message, together with the target, to the
 * abstract two-argument handleMessage. Messages that arrive after the target is collected are
 * dropped, and a warning may be logged.
 */
package com.bridatix.asp.util;

import android.os.Handler;
import android.os.Message;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.lang.ref.WeakReference;

public abstract class WeakReferencingHandler<T> extends Handler {
    private static final String TAG = "mfl_WeakReferencingHandler";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private final WeakReference<T> ref;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so the handler
     * must be created on a thread that has one.
     */
    public WeakReferencingHandler(T t) {
        ref = new WeakReference<T>(t);
    }

    @Override
    public final void handleMessage(Message msg) {
        final T t = ref.get();
        if (t != null) {
            handleMessage(msg, t);
        } else if (LOG_LEVEL.value() <= Log.WARN) {
            Log.w(TAG, "::onReceive:WeakReferencingHandler has been nulled out - Forgot to unregister this handler?" + " " + this);
        }
    }

    public abstract void handleMessage(Message msg, T t);
}
