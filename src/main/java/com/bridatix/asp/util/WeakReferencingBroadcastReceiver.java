/*
 * Broadcast receiver that holds its target weakly and forwards each broadcast, together with the
 * target, to the abstract three-argument onReceive. When the target has been collected, the
 * broadcast is dropped and a warning may be logged.
 */
package com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.lang.ref.WeakReference;

public abstract class WeakReferencingBroadcastReceiver<T> extends BroadcastReceiver {
    private static final String TAG = "mfl_WeakReferencingBroadcastReceiver";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private final WeakReference<T> ref;

    public WeakReferencingBroadcastReceiver(T t) {
        ref = new WeakReference<T>(t);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        T t = ref.get();

        if (t != null) {
            onReceive(context, intent, t);
        } else if (LOG_LEVEL.value() <= Log.WARN) {
            Log.w(TAG, "::onReceive:WeakReference has been nulled out - Forgot to unregister this BroadcastReceiver?" + " " + this);
        }
    }

    protected abstract void onReceive(Context context, Intent intent, T t);
}
