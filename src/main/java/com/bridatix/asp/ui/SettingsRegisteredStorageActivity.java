/*
 * Hosts the registered-storage settings screen, whose content is a fragment declared in the
 * activity's layout. onCreate sets up the window and action bar and caches that fragment. Key
 * events, activity results, Back and the action-bar Up button all go to the fragment first. The
 * activity finishes only when the fragment reports Back as unhandled.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

public class SettingsRegisteredStorageActivity extends PasswordCheckActivity {
	public static final String TAG = "mfl_SettingsRegisteredStorageActivity";
	private SettingsRegisteredStorageFragment mFrag = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before the setContentView call below, or the framework
		// throws. The overlay feature lets content lie under the action bar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		// The private flag is touched only when the application exposes a value for it. OR sets the
		// bit, keeping it if it is already set.
		if(ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams winParams = getWindow().getAttributes();
			winParams.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes( winParams );
		}
		setTitle(R.string.registered_storages);
		setContentView(R.layout.settings_registered_storage_activity);
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(this);
		actionBar.setDisplayShowHomeEnabled(false);
		// Looked up only after setContentView, because the fragment exists only once the layout is
		// inflated. dispatchKeyEvent and onActivityResult rely on this cached reference.
		mFrag = (SettingsRegisteredStorageFragment) this.getFragmentManager().findFragmentById(R.id.settings_registered_storage_fragment);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up is handled exactly like onBackPressed: the fragment may consume it, otherwise the
			// activity closes. true is returned either way, so the framework takes no further
			// action.
			case android.R.id.home: {
				boolean handled = false;
				SettingsRegisteredStorageFragment frag = (SettingsRegisteredStorageFragment) this.getFragmentManager().findFragmentById(R.id.settings_registered_storage_fragment);
				if (frag != null) {
					handled = frag.onBackPressed();
				}
				
				if (!handled) {
					finish();
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		boolean handled = false;
		SettingsRegisteredStorageFragment frag = (SettingsRegisteredStorageFragment) this.getFragmentManager().findFragmentById(R.id.settings_registered_storage_fragment);
		if (frag != null) {
			handled = frag.onBackPressed();
		}
		
		if (!handled) {
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The fragment sees every key event first. When FocusMoveFromKey returns true, the event
		// counts as consumed and normal dispatch is skipped.
		boolean enable = mFrag.FocusMoveFromKey(event);
		if(enable)
		{
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on to the fragment after the base class has seen it.
		mFrag.onActivityResult(requestCode, resultCode, data);
	}
}
