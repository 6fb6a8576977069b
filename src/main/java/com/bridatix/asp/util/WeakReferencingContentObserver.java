/*
 * Content observer that holds its target weakly and sends both platform onChange variants into one
 * abstract callback. That callback receives the target, the selfChange flag and the Uri, and
 * nothing is delivered once the target is collected.
 */
package com.bridatix.asp.util;

import android.annotation.TargetApi;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakReferencingContentObserver<T> extends ContentObserver {
    private final WeakReference<T> mRef;

    public WeakReferencingContentObserver(T t, Handler handler) {
        super(handler);

        mRef = new WeakReference<T>(t);
    }

    @Override
    public final void onChange(boolean selfChange) {
        T t = mRef.get();

        if (t != null) {
            // This older variant carries no Uri, so subclasses must accept a null Uri.
            onChange(t, selfChange, null);
        }
    }

    /**
     * Platform variant that also carries the changed Uri, annotated for Jelly Bean; it is final
     * like the one-argument variant.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        T t = mRef.get();

        if (t != null) {
            onChange(t, selfChange, uri);
        }
    }

    protected abstract void onChange(T t, boolean selfChange, Uri uri);
}
