/*
 * Shows a switch bound to the video optimization setting of SlinkUserSettings, with an on/off
 * label beside it. onCreateView loads the stored value into both the switch and the label before
 * attaching the listener. Each later toggle writes the setting, logs an analytics event when the
 * setting is turned on, and updates the label.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkUserSettings;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

/**
 * Tablet settings pane to turn video optimization on or off: the switch of
 * VideoQualitySettingsActivity, shown in its sub action bar.
 */
public class VideoQualitySettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	private TextView mStateText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_quality_settings_activity, container, false);
		boolean enabled = SlinkUserSettings.getInstance(getActivity()).getVideoOptimizationEnabled();
		view.findViewById(R.id.sub_action_bar_area).setVisibility(View.VISIBLE);
		Switch switchView = (Switch) view.findViewById(R.id.option_switch);
		mStateText = (TextView) view.findViewById(R.id.sub_action_bar_on);
		// setChecked runs before the listener is attached, so loading the stored value neither
		// writes it back nor logs an event.
		switchView.setChecked(enabled);
		mStateText.setText(enabled ? R.string.common_on : R.string.common_off);
		switchView.setOnCheckedChangeListener(this);
		UiUtils.addClickListener(switchView);
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SlinkUserSettings.getInstance(getActivity()).setVideoOptimizationEnabled(isChecked);
		if (isChecked) {
			// Only turning the setting on is logged; turning it off writes the setting with no
			// event.
			AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
					AnalyticsLogger.AnalyticsItemCode.TURNING_ON_VIDEO_OPTIMIZATION_FROM_SETTINGS);
		}
		mStateText.setText(isChecked ? R.string.common_on : R.string.common_off);
	}
}
