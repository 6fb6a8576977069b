package com.bridatix.asp.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GuidePopupActivity$3 implements GestureDetector.OnGestureListener {
    final GuidePopupActivity activity;

    GuidePopupActivity$3(final GuidePopupActivity activity) {
        this.activity = activity;
    }

    public final boolean onDown(final MotionEvent motionEvent) {
        return false;
    }

    /**
     * A fling counts only beyond 5 px of travel and 300 px/s of horizontal speed; leftward flings
     * with negative velocity go forward, all others go back.
     */
    public final boolean onFling(final MotionEvent from, final MotionEvent to, final float xVelocity, final float yVelocity) {
        if (from != null && to != null) {
            try {
                if (Math.abs(from.getX() - to.getX()) > 5.0f && Math.abs(xVelocity) > 300.0f) {
                    if (xVelocity < 0.0f) {
                        GuidePopupActivity.movePage(this.activity, 0);
                        return true;
                    }
                    GuidePopupActivity.movePage(this.activity, 1);
                    return true;
                }
            } catch (Exception ex) {
                final String msg = "There was an error processing the Fling event:" + ex.getMessage();
            }
        }
        return false;
    }

    public final void onLongPress(final MotionEvent motionEvent) {
    }

    public final boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float n, final float n2) {
        return false;
    }

    public final void onShowPress(final MotionEvent motionEvent) {
    }

    public final boolean onSingleTapUp(final MotionEvent motionEvent) {
        return false;
    }
}
