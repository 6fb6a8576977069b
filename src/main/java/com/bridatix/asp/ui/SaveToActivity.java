/*
 * Hosts the save-location settings screen under an overlaid action bar whose up button closes it.
 * When the application defines its status-bar private flag, the window drops FLAG_LAYOUT_IN_SCREEN
 * and gains that flag. Key events go to UiUtils first and reach the default handling only if
 * UiUtils does not consume them.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

public class SaveToActivity extends PasswordCheckActivity {
    public static final String BROADCAST_MEDIA_STATE_CHANGE = "com.bridatix.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // OR sets this private flag, keeping it if it was set before.
            params.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
            getWindow().setAttributes(params);
        }

        setTitle(R.string.settings_save_to);
        setContentView(R.layout.save_to_activity);
        
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        UiUtils.setMarginLeftUpIcon(this);
        ab.setDisplayShowHomeEnabled(false);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		switch (id) {
		// The up button finishes the activity; other items go to the default handling.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (UiUtils.dispatchKeyEvent(event)) {
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
}
