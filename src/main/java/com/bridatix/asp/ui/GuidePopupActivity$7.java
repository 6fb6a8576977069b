package com.bridatix.asp.ui;

import android.view.View;

final class GuidePopupActivity$7 implements View.OnClickListener {
    final GuidePopupActivity activity;

    GuidePopupActivity$7(final GuidePopupActivity activity) {
        this.activity = activity;
    }

    /**
     * Moves one page forward, stopping at the last page.
     */
    public final void onClick(final View view) {
        GuidePopupActivity.movePage(this.activity, 0);
    }
}
