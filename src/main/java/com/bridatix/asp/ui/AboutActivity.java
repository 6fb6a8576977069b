/*
 * Shows the version screen. It sets the window flags and action bar, inflates a layout holding
 * AboutFragment, and passes touches, menu calls and activity results to a DebugHelper built on the
 * root view. Every key event first goes to the fragment's FocusMoveFromKey, then through normal
 * dispatch.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.util.DebugHelper;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

public class AboutActivity extends PasswordCheckActivity implements View.OnTouchListener {

	private DebugHelper mDebugHelper;
	
    private AboutFragment mFrag; 
    
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// Skipped when the private flag constant is null; otherwise layout-in-screen is cleared
		// before the flag is added.
		if(ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			
			// Set the private status bar flag
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// OR sets the flag, so it ends up set even if the window already had it.
			attrs.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(attrs);
		}
		
		final View view = getLayoutInflater().inflate(R.layout.about_activity, null);
		
		setContentView(view);
		setTitle(R.string.setting_version);
		
		final ActionBar actionBar = getActionBar();	
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(this);
		actionBar.setDisplayShowHomeEnabled(false);

		// Found by id in the inflated layout; dispatchKeyEvent relies on it being non-null.
		mFrag = (AboutFragment) getFragmentManager().findFragmentById(R.id.about_fragment);
		
		mDebugHelper = new DebugHelper(view);
		view.setOnTouchListener(this);
	
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		boolean isSelected = false;
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			result = true;
			finish();
			break;
			
		default:
			// Items other than Up go to DebugHelper first; super handles them only when
			// DebugHelper did not.
			isSelected = mDebugHelper.onOptionsItemSelected(this, item); 
			if(isSelected) {
				result = true;
				break;
			}
			
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mDebugHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent ev) {
		mDebugHelper.onTouchEvent(this, ev);
		// Returning false lets the view still handle the touch; DebugHelper only observes it.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Clearing first leaves only DebugHelper's items, and its return value decides whether the
		// menu is shown at all.
		menu.clear();
		return mDebugHelper.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
		// The fragment's return value is ignored, so every key event still reaches normal
		// dispatch.
		mFrag.FocusMoveFromKey(event);
		return super.dispatchKeyEvent(event);
    }

}
