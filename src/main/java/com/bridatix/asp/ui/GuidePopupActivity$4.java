package com.bridatix.asp.ui;

import android.view.MotionEvent;
import android.view.View;

final class GuidePopupActivity$4 implements View.OnTouchListener {
    final GuidePopupActivity activity;

    GuidePopupActivity$4(final GuidePopupActivity activity) {
        this.activity = activity;
    }

    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Flings handled by the detector skip the snap below.
        if (this.activity.gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            final int scrollX = this.activity.scrollView.getScrollX();
            final int measuredWidth = view.getMeasuredWidth();
            // After a drag, rounds to the nearest page, e.g. scrollX 1000 with width 720 gives
            // (1000+360)/720 = page 1.
            this.activity.currentPage = (scrollX + measuredWidth / 2) / measuredWidth;
            final int n = this.activity.currentPage * measuredWidth;
            this.activity.scrollView.smoothScrollTo(n, 0);
            this.activity.updateDots(this.activity.currentPage);
            return true;
        }

        return false;
    }
}
