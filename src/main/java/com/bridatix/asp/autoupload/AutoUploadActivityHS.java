/*
 * Hosts the settings fragment for the home-sync variant, with the same owner check and window
 * setup as the standard activity. When the fragment refuses a back press, the activity shows a
 * one-button notice instead of finishing. It records the notice in isPhotoVideoUnknownDialog. Both
 * exitDialog and that flag go into the saved state, and onCreate shows the notice again after
 * recreation only if the flag was true.
 */
package com.bridatix.asp.autoupload;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ui.LoginActivity;
import com.bridatix.asp.ui.NoRootUserFragment;
import com.bridatix.asp.util.MUMUtils;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

public class AutoUploadActivityHS extends Activity {

    private NoRootUserFragment mNoRootUserFragment = null;
    /**
     * The reference is never cleared after dismissal. Once any notice has been shown,
     * onSaveInstanceState writes the "exitDialog" key, and the flag then decides whether it is
     * shown again.
     */
    AlertDialog exitDialog = null;
    /**
     * True from the moment the notice is shown until the user confirms or cancels it.
     */
    private boolean isPhotoVideoUnknownDialog = false;

    public static final String AUTO_ENABLE_EXTRA = "autoEnable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MUMUtils.isOwnner(this)) {
            mNoRootUserFragment = new NoRootUserFragment();
            mNoRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
        } else {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
                getWindow().setAttributes(lp);
            }

            setTitle(R.string.settings_auto_upload);
            setContentView(R.layout.auto_upload_activity_hs);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            UiUtils.setMarginLeftUpIcon(this);
            actionBar.setDisplayShowHomeEnabled(false);

            // Restores the notice only when both saved keys say it was open. A notice the user
            // already closed has its flag false, so it stays closed.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("exitDialog")) {
                    isPhotoVideoUnknownDialog = savedInstanceState.getBoolean("photo_video_unknown_dialog_status");
                    if(isPhotoVideoUnknownDialog)
                    	showExitDialog(R.string.quick_panel_auto_upload_photo_video_unknown);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        AutoUploadFragmentHS fragmenths = (AutoUploadFragmentHS) getFragmentManager().findFragmentById(R.id.auto_upload_fragment_for_homesync);

        // A true return finishes the activity. A false return keeps it open and shows the notice.
        if (fragmenths.onBackPressed()) {
            finish();
        } else {
            showExitDialog(R.string.quick_panel_auto_upload_photo_video_unknown);
            setPhotoVideoUnknownDialog(true);
        }
    }

    private void showExitDialog(int msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(AutoUploadActivityHS.this);
        View customView = getLayoutInflater().inflate(R.layout.custom_alert_dialog_basic, null);
        TextView title = (TextView) customView.findViewById(R.id.title);
        TextView message = (TextView) customView.findViewById(R.id.message);
        Button cancel = (Button) customView.findViewById(R.id.cancel_button);
        // The notice has only a confirm button. Hiding cancel and giving ok weight 1 with
        // MATCH_PARENT stretches ok across the button row.
        cancel.setVisibility(View.GONE);

        Button ok = (Button) customView.findViewById(R.id.ok_button);
        ok.setText(R.string.common_popup_confirm);
        ok.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        builder.setView(customView);
        // Dismissing by back or outside touch goes through cancel, so this clears the flag.
        // Calling dismiss() from OK does not fire the cancel listener, so the OK handler clears
        // the flag itself.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setPhotoVideoUnknownDialog(false);
            }
        });
        title.setText(R.string.common_popup_notification);
        message.setText(msg);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                setPhotoVideoUnknownDialog(false);
            }
        });

        // builder.show() creates, shows and returns the dialog. The OK handler relies on
        // exitDialog being set here before any click can reach it.
        exitDialog = builder.show();
    }

    private void setPhotoVideoUnknownDialog(boolean showDialog) {
        this.isPhotoVideoUnknownDialog = showDialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (exitDialog != null) {
            outState.putBoolean("exitDialog", true);
            outState.putBoolean("photo_video_unknown_dialog_status", isPhotoVideoUnknownDialog);
        }
    }
    @Override
    protected void onDestroy() {
        // Closes the notice with the activity so its window does not outlive it. Recreation shows
        // it again from the saved flag.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_BACK is acted on, and it runs the same back logic. That logic may show the
        // notice instead of finishing.
        if (resultCode == LoginActivity.RESULT_BACK) {
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // UiUtils gets the first chance at every key event. Keys it does not consume continue to
        // the default dispatch.
        if (UiUtils.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
