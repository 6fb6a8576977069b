package com.bridatix.asp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

/**
 * Hosts the password-lock settings screen.
 */
public class LockASPActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Set the status bar private flag on this window when the platform defines one
        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            WindowManager.LayoutParams wl = getWindow().getAttributes();
            // OR sets the bit; if the window already had it set, it stays set.
            wl.privateFlags = wl.privateFlags | ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
            getWindow().setAttributes(wl);
        }

        setContentView(R.layout.lock_asp_activity);
        setTitle(R.string.settings_password_lock);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Navigation keys are consumed here and never reach the views.
        return UiUtils.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }
}
