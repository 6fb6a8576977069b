/*
 * Shows a portrait-only help page from the tv_help layout. An up arrow closes the page, and a
 * button opens the system nearby settings screen by its action string. On resume, focus moves to
 * the view that holds the action bar title.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

public class TVHelpActivity extends PasswordCheckActivity {

	/**
	 * startActivity throws ActivityNotFoundException if no activity on the device handles this
	 * action.
	 */
	public static final String NEARBY_SETTINGS_INTENT = "com.android.settings.nearby.NearbySettings";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Requested before setContentView, as window features must be.
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			UiUtils.setMarginLeftUpIcon(TVHelpActivity.this);
	        actionBar.setDisplayShowHomeEnabled(false);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Applied only when ASPApplication supplies the flag value, the same as in
			// StorageInfoActivity.
			if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
				getWindow().setAttributes(lp);
			}

			setContentView(R.layout.tv_help);
			setTitle(R.string.tv_help_title);
			
			// Selecting the title view lets a marquee-ellipsized title scroll; a missing title
			// view is skipped.
			int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
			TextView title = (TextView) findViewById(title_id);
			if ( title != null ) {
				title.setSelected(true);
			}

			final Button button = (Button) findViewById(R.id.tv_jump_to_settings);
			button.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View view) {
					Intent intent = new Intent(NEARBY_SETTINGS_INTENT);
					startActivity(intent);
			     }
			});
	    }

	    /**
	     * Does the same focus move as StorageInfoActivity.onResume, but reloads nothing.
	     */
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	
	    	// Move focus to the view that contains the action bar title
			int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
			// Skipped when the title view or any of its three ancestors is missing.
			View titleView = findViewById(title_id);
			ViewGroup parentView = (titleView != null) ? (ViewGroup) titleView.getParent() : null;
			ViewGroup grandParentView = (parentView != null) ? (ViewGroup) parentView.getParent() : null;
			ViewGroup greatGrandParentView = (grandParentView != null) ? (ViewGroup) grandParentView.getParent() : null;
			if (greatGrandParentView != null) {
				greatGrandParentView.requestFocus();
			}
	    }

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Only the up arrow is handled here; all other items go to the superclass.
			switch (item.getItemId()) {
				case android.R.id.home:
					finish();
					return true;
			}

			return super.onOptionsItemSelected(item);
		}
}
