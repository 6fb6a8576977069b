/*
 * A settings screen with one switch that turns video optimization on or off in SlinkUserSettings.
 * Where the switch appears depends on the device: on phones at Android L or later it is the switch
 * in the layout's sub action bar, with an on/off label, and the options menu switch is hidden.
 * Otherwise the options menu switch is used. Both switches share onCheckedChanged, which saves the
 * new value, logs analytics when turning on, and updates the label where one exists.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkUserSettings;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

/**
 * Settings screen to turn video optimization on or off.
 */
public class VideoQualitySettingsActivity extends PasswordCheckActivity implements CompoundButton.OnCheckedChangeListener {
    
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// The flag may be null. OR sets the bit whether or not it was already set in the
		// current attributes.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {            
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(lp);
		}
		setContentView(R.layout.video_quality_settings_activity);

		setTitle(R.string.settings_video_qual);
		ActionBar actionBar = getActionBar();
		// The up arrow is handled by onOptionsItemSelected, which finishes the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(this);
		actionBar.setDisplayShowHomeEnabled(false);

		final SlinkUserSettings settings = SlinkUserSettings.getInstance(this);
		boolean enabled = settings.getVideoOptimizationEnabled();
		
		final boolean isPhone = ASPApplication.IS_PHONE;
		final boolean isSdkAlreadyLollipop = UiUtils.isLOrLater();
		if (!isPhone || !isSdkAlreadyLollipop) {
		} else {
			// On L or later phones the switch lives in the sub action bar of the layout
			View subBar = findViewById(R.id.sub_action_bar_area);
			final Switch switchView = (Switch) findViewById(R.id.option_switch);
			final TextView textView = (TextView) findViewById(R.id.sub_action_bar_on);

			// Each view is null-checked, so a layout without these ids simply shows no sub bar.
			if (null != subBar) {
				subBar.setVisibility(View.VISIBLE);
			}

			if (null != switchView) {
				// The stored value is set before the listener is attached, so seeding the switch
				// does not write the value back.
				switchView.setChecked(enabled);
				switchView.setOnCheckedChangeListener(this);
				UiUtils.addClickListener(switchView);

				if (textView != null) {
					if (enabled) {
						textView.setText(R.string.common_on);
					} else {
						textView.setText(R.string.common_off);
					}
				}
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.settings_menu, menu);
        MenuItem switchMenuItem = menu.findItem(R.id.option_switch);
        boolean isPhone = ASPApplication.IS_PHONE;
        if (null != switchMenuItem) {
        	// Hiding the menu switch here leaves only the sub action bar switch on L phones.
        	if (isPhone && UiUtils.isLOrLater()) {
				switchMenuItem.setVisible(false);
        	} else {
				SlinkUserSettings settings = SlinkUserSettings.getInstance(this);
				boolean enabled = settings.getVideoOptimizationEnabled();
				// The action view is cast to a Switch and set up like the layout switch, with its
				// right padding taken from a dimension.
				Switch sv = (Switch) switchMenuItem.getActionView();
				sv.setChecked(enabled);
				sv.setOnCheckedChangeListener(this);
				UiUtils.addClickListener(sv);
				int margin = getResources().getDimensionPixelSize(R.dimen.settings_switch_right_margin);
				sv.setPadding(sv.getPaddingLeft(), sv.getPaddingTop(), margin, sv.getPaddingBottom());
           }
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
        	case android.R.id.home:
        		finish();
        		break;
        	default:
        		// Other items go to the superclass, and its result is returned.
        		result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SlinkUserSettings settings = SlinkUserSettings.getInstance(this);
        settings.setVideoOptimizationEnabled(isChecked);
        
        // Only enabling is logged; turning optimization off records no analytics event.
        if (isChecked) {
            AnalyticsLogger.log(this
                              , AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS
                              , AnalyticsLogger.AnalyticsItemCode.TURNING_ON_VIDEO_OPTIMIZATION_FROM_SETTINGS);
        }
        final boolean isPhone = ASPApplication.IS_PHONE;
        final boolean isSdkAlreadyLollipop = UiUtils.isLOrLater();
        if (!isPhone || !isSdkAlreadyLollipop) {
        } else {
	        // The label is looked up on each change and is only updated where the sub action bar
	        // layout has one.
	        final TextView textView = (TextView) findViewById(R.id.sub_action_bar_on);
	        
	        if (textView != null) {
	        	if (isChecked) {
					textView.setText(R.string.common_on);
	        	} else {
					textView.setText(R.string.common_off);
	        	}
	        }
        }
    }
    
}
