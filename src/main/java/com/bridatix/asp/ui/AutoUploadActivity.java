/*
 * Hosts the auto-upload settings screen, or shows only a NoRootUserFragment dialog when
 * MUMUtils.isOwnner returns false. Otherwise onCreate picks either a tablet layout with an on/off
 * switch in its header or the plain layout, and onResume syncs that switch from UploaderSetting.
 * Leaving by back, the home button or a login exit result asks AutoUploadFragment to save. If it
 * refuses, a dialog appears whose confirm button writes upload status 2 and finishes. An open
 * dialog is recorded in the saved state and reopened by onCreate.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.util.MUMUtils;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.uploader.UploaderSetting;

public class AutoUploadActivity extends Activity {
    /**
     * Selects the tablet layout, but only together with ASPApplication.isTablet.
     */
    private final String settingsViewAction = "com.sec.pcw.action.autoupload.settings.VIEW";
    /**
     * Set only in onCreate; onResume reads it to decide whether there is a header switch to
     * refresh.
     */
    private boolean tabletMode = false;
    private Switch autoUploadSwitch = null;
    private AutoUploadFragment autoUploadFragment = null;
    private static final String STATE_EXIT_DIALOG = "exitDialog";

    /**
     * Non-null while the exit dialog is showing; cancelling clears it, and onSaveInstanceState
     * reads it.
     */
    AlertDialog exitDialog = null;
    private NoRootUserFragment noRootUserFragment = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean rooting = MUMUtils.isOwnner(AutoUploadActivity.this);
        if (!rooting) {
            noRootUserFragment = new NoRootUserFragment();
            noRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
        } else {
            // Window features must be requested before setContentView, so this runs ahead of
            // either layout choice.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            
            if (ASPApplication.privateWindowFlags != null) {
                // apply the application's private window flags
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                WindowManager.LayoutParams winParams = getWindow().getAttributes();
                // OR sets each bit of privateWindowFlags, so a bit already set is kept.
                winParams.privateFlags |= ASPApplication.privateWindowFlags;
                getWindow().setAttributes(winParams);
            }

            // opened through the settings view action on a tablet: use the full-size tablet layout
            String activityIntentAction = getIntent().getAction();
            // Both conditions must hold; the action alone, or a tablet alone, gives the plain
            // layout.
            if (settingsViewAction.equals(activityIntentAction) && true == ASPApplication.isTablet) {
                tabletMode = true;
            }
            
            if(tabletMode == true){
            	setTitle(R.string.settings_auto_upload);
 
            	setContentView(R.layout.auto_upload_activity_tablet_hs);
                // The fragment is declared in the tablet layout, so it can only be found after
                // setContentView.
                autoUploadFragment = ((AutoUploadFragment) getFragmentManager().findFragmentById(R.id.auto_upload_fragment));
                
                // Setting as Turn on / off switch.
                autoUploadSwitch = (Switch) (findViewById(R.id.settings_auto_upload).findViewById(R.id.settings_switch));
            	autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Fires on user toggles and also when setChecked in onResume changes the
						// state, passing the value straight to the fragment.
						autoUploadFragment.setAutoUploadEnabled(isChecked);
					}
				});
            }else {
            	setTitle(R.string.settings_auto_upload);
                setContentView(R.layout.auto_upload_activity);
            }
            
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // Reopens the exit dialog after recreation, since onSaveInstanceState stores true only
            // while it is showing.
            if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_EXIT_DIALOG)) {
                showExitDialog();
            }
        }
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        
    	if(tabletMode == true){
        	View autoUploadSetting = findViewById(R.id.settings_auto_upload);
        	TextView autoUploadSettingText = (TextView) autoUploadSetting.findViewById(R.id.settings_text);
        	TextView autoUploadSettingSubText = (TextView) autoUploadSetting.findViewById(R.id.settings_subtext);
        	
        	autoUploadSettingText.setText(R.string.settings_auto_upload);
        	autoUploadSettingSubText.setVisibility(View.GONE);
        	
        	// according to current upload settings.
            UploaderSetting setting = ServiceLocator.get(UploaderSetting.class);
            // Status 0 shows the switch as on; any other status shows it as off.
            autoUploadSwitch.setChecked(setting.getUploadStatus() == 0);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    } 
    
    @Override
    public void onBackPressed() {
        AutoUploadFragment fragment = (AutoUploadFragment)getFragmentManager().findFragmentById(R.id.auto_upload_fragment);
        // Set before the save attempt, so it is the result whether the activity finishes now or
        // after the dialog's confirm.
        setResult(RESULT_OK);
        // A false return keeps the activity open and asks the user instead.
        boolean okToExit = fragment.saveArchiveSettings();
        if (okToExit) {
            this.finish();
        } else {
            showExitDialog();
        }
    }

    /**
     * The dialog has no negative button, and cancelling only clears exitDialog, leaving the
     * activity open.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_popup_notification);
        builder.setMessage(R.string.quick_panel_auto_upload_no_storage);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                exitDialog = null;
            }
        });
        builder.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UploaderSetting mUploaderSetting = ServiceLocator.get(UploaderSetting.class);
                mUploaderSetting.setUploadStatus(2);
                AutoUploadActivity.this.finish();
            }
        });
        // The shown dialog is kept so the state save can tell it is open.
        exitDialog = builder.show();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only true is written; a missing key reads back as false in onCreate.
		if (exitDialog != null) {
		    outState.putBoolean(STATE_EXIT_DIALOG, true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Other results are ignored; on this one the screen goes through the back path, save check
	    // included.
	    if (resultCode == LoginActivity.RESULT_EXIT) {
	        setResult(RESULT_CANCELED);
	        onBackPressed();
	    }
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // UiUtils.dispatchKeyEvent sees every key first, and default dispatch runs only when it
        // returns false.
        if (!UiUtils.dispatchKeyEvent(event)) {
            return super.dispatchKeyEvent(event);
        }
        return  true;
    }
}
