package com.bridatix.asp.ui;

import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.sec.pcw.R;

final class GuidePopupActivity$2$1 implements Runnable {
    final GuidePopupActivity$2 parent;

    GuidePopupActivity$2$1(final GuidePopupActivity$2 parent) {
        this.parent = parent;
    }

    /**
     * Jumps without animation to the saved page, e.g. page 2 with width 720 gives scrollX 1440,
     * then syncs the dots.
     */
    public final void run() {
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView)this.parent.activity.findViewById(R.id.intro_hscroll);
        if (horizontalScrollView.getMeasuredWidth() == 0) {
            horizontalScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    horizontalScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    GuidePopupActivity$2$1.this.run();
                }
            });
            return;
        }
        horizontalScrollView.setScrollX(horizontalScrollView.getMeasuredWidth() * this.parent.activity.currentPage);
        this.parent.activity.updateDots(this.parent.activity.currentPage);
    }
}
