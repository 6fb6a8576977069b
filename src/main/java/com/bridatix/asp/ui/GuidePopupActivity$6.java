package com.bridatix.asp.ui;

import android.view.View;

final class GuidePopupActivity$6 implements View.OnClickListener {
    final GuidePopupActivity activity;

    GuidePopupActivity$6(final GuidePopupActivity activity) {
        this.activity = activity;
    }

    /**
     * Moves one page back, stopping at the first page.
     */
    public final void onClick(final View view) {
        GuidePopupActivity.movePage(this.activity, 1);
    }
}
