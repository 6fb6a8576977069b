package com.bridatix.asp.ui;

final class GuidePopupActivity$2 implements Runnable {
    final GuidePopupActivity activity;

    GuidePopupActivity$2(final GuidePopupActivity activity) {
        this.activity = activity;
    }

    /**
     * Hands the scroll restore back to the UI thread from the thread started in onCreate.
     */
    public final void run() {
        this.activity.runOnUiThread(new GuidePopupActivity$2$1(this));
    }
}
