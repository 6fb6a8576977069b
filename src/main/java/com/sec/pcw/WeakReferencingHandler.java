package com.sec.pcw;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly so queued messages do not keep it alive. Messages arriving after the
 * target is collected are dropped.
 */
public abstract class WeakReferencingHandler<T> extends Handler {
    private static final String TAG = "mfl_eos_" + WeakReferencingHandler.class.getSimpleName();
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private final WeakReference<T> ref;

    public WeakReferencingHandler(T object) {
        ref = new WeakReference<T>(object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleMessage(Message msg) {
        // Taking a single strong reference keeps the target alive for the whole call.
        final T handler = ref.get();
        if (handler != null) {
            handleMessage(msg, handler);
        } else if (LOG_LEVEL.value() <= Log.WARN) {
            Log.w(TAG, "::onReceive:"
                    + "WeakReferencingHandler "
                    + "has been nulled out - Forgot to unregister this handler? "
                    + this);
        }
    }

    /**
     * Handles the actual processing of the message
     * @param msg  message to handle
     * @param handler  handler that we passed to the constructor
     */
    public abstract void handleMessage(Message msg, T handler);
}
