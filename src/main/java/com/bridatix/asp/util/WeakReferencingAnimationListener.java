/*
 * Animation listener that holds its target only through a weak reference, so a running animation
 * does not keep the target alive. Each callback looks up the target. While the target is
 * reachable, the callback forwards to a protected overload that also takes the target, and
 * subclasses override those overloads. Once the target is collected, the listener detaches itself
 * from the animation.
 */
package com.bridatix.asp.util;

import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public abstract class WeakReferencingAnimationListener<T> implements Animation.AnimationListener {
    private final WeakReference<T> mRef;

    public WeakReferencingAnimationListener(T t) {
        mRef = new WeakReference<T>(t);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        T t = mRef.get();

        if (null != t) {
            onAnimationStart(t, animation);
        } else {
            animation.setAnimationListener(null);
        }
    }

    /**
     * Hook that does nothing by default, as the other two hooks do; subclasses override only the
     * ones they need.
     */
    protected void onAnimationStart(T t, Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        T t = mRef.get();

        if (null != t) {
            onAnimationEnd(t, animation);
        } else {
            animation.setAnimationListener(null);
        }
    }

    protected void onAnimationEnd(T t, Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        T t = mRef.get();

        if (null != t) {
            onAnimationRepeat(t, animation);
        } else {
            animation.setAnimationListener(null);
        }
    }

    protected void onAnimationRepeat(T t, Animation animation) {
    }
}
