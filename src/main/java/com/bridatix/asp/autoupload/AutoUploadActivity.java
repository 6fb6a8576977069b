/*
 * Hosts the auto-upload settings fragment for the device owner. For any other user it only shows
 * NoRootUserFragment as a dialog. Back presses, results from started activities and key events go
 * to the fragment first. The activity finishes only when the fragment returns true from
 * onBackPressed or is not present, so the fragment can veto leaving.
 */
package com.bridatix.asp.autoupload;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ui.LoginActivity;
import com.bridatix.asp.ui.NoRootUserFragment;
import com.bridatix.asp.ui.PasswordCheckActivity;
import com.bridatix.asp.util.MUMUtils;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

public class AutoUploadActivity extends PasswordCheckActivity {
    private NoRootUserFragment mNoRootUserFragment = null;
    private AutoUploadFragment mFrag = null;
    public static final String AUTO_ENABLE_EXTRA = "autoEnable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In this branch no content view is set and mFrag stays null (the handlers below allow for it).
        if (!MUMUtils.isOwnner(this)) {
            mNoRootUserFragment = new NoRootUserFragment();
            mNoRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
        } else {
            // requestWindowFeature has to come before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // OR sets the bit, whether or not it was set. The constant is non-null only where
                // the platform provides the flag.
                lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
                getWindow().setAttributes(lp);
            }

            setTitle(R.string.settings_auto_upload);
            setContentView(R.layout.auto_upload_activity);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            UiUtils.setMarginLeftUpIcon(this);
            actionBar.setDisplayShowHomeEnabled(false);

            // Cached for onActivityResult and dispatchKeyEvent. The back handlers look the
            // fragment up again instead.
            mFrag = (AutoUploadFragment) getFragmentManager().findFragmentById(R.id.auto_upload_fragment);
        }
    }

    @Override
    public void onBackPressed() {
        AutoUploadFragment fragment = (AutoUploadFragment) getFragmentManager().findFragmentById(R.id.auto_upload_fragment);

        // RESULT_OK is set even when the fragment keeps the activity open, so the caller sees OK
        // whenever the activity later finishes through this path.
        setResult(Activity.RESULT_OK);

        // When onBackPressed returns false, the fragment has taken over the back press and the
        // activity stays open.
        if (fragment == null || fragment.onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFrag != null) {
            // The fragment sees every result, including RESULT_BACK, before the activity handles
            // it below.
            mFrag.onActivityResult(requestCode, resultCode, data);
        }

        // A RESULT_BACK from login is handled like a back press, but it reports RESULT_CANCELED
        // instead of RESULT_OK.
        if (resultCode == LoginActivity.RESULT_BACK) {
            setResult(Activity.RESULT_CANCELED);
            AutoUploadFragment fragment = (AutoUploadFragment) getFragmentManager().findFragmentById(R.id.auto_upload_fragment);
            if (fragment == null || fragment.onBackPressed()) {
                finish();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Keys the fragment consumes through FocusMoveFromKey never reach the default dispatch.
        if (mFrag != null && mFrag.FocusMoveFromKey(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
