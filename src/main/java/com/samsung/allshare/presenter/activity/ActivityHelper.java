package com.samsung.allshare.presenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window set-up and screen-class checks shared by the presenter's screens. The window calls must
 * run before setContentView.
 */
final class ActivityHelper {
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private ActivityHelper() {
    }

    /**
     * @param fullScreen hides the status bar (the slide show)
     * @param overlayActionBar lets the action bar float over the content instead of pushing it down
     */
    static void configureWindow(Activity activity, boolean fullScreen, boolean overlayActionBar) {
        if (overlayActionBar) {
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    static void setUpTheme(Activity activity, boolean fullScreen, boolean overlayActionBar) {
        configureWindow(activity, fullScreen, overlayActionBar);
    }

    static void configure(Activity activity, boolean fullScreen, boolean overlayActionBar) {
        configureWindow(activity, fullScreen, overlayActionBar);
    }

    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /** Wide enough to put the list and the status side by side: a tablet, or any screen in landscape. */
    static boolean isWideLayout(Context context) {
        return isTablet(context)
                || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
