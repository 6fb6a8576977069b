/*
 * Shows two notification rows, one for auto-upload notifications and one for service-info
 * (marketing push) notifications, each holding a checkbox with the same inner id. onResume calls
 * reload, which reads both stored values into the checkboxes and dims the auto-upload row when
 * auto upload itself is on. The auto-upload checkbox writes to AutoUploadManager on every change,
 * while the service-info value is written back to SlinkUserSettings only in onStop.
 * FocusMoveFromKey is a key hook that hands focus to the action bar on the first qualifying key
 * event.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkUserSettings;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

public class NotificationsFragment extends Fragment{
	/**
	 * Snapshot of the stored auto-upload setting taken in reload; later changes live in the
	 * checkbox, not here.
	 */
	private boolean autoUPload = false;
	private boolean maketingPush = false;
	private ViewGroup actionBarView;
	/**
	 * -1 until FocusMoveFromKey has moved focus to the action bar, then 1; set back to -1 each
	 * time onActivityCreated runs.
	 */
	private int mFocusId;
	
	@Override
	public void onStop() {
		
		super.onStop();
		// Both rows contain a checkbox with the same id, so the lookup must go through the row
		// view to reach the right one.
		final View serviceInfoView = getActivity().findViewById(R.id.notifications_service_info);
		final CheckBox onoffService = (CheckBox)serviceInfoView.findViewById(R.id.notification_checkbox);
		boolean marketingValue = SlinkUserSettings.getInstance(getActivity()).getMarketingPushEnabled();
		
		// Writes only when the checkbox differs from the stored value, e.g. stored true and now
		// unchecked writes false; equal values skip the write.
		if(onoffService.isChecked() != marketingValue) {
			SlinkUserSettings.getInstance(getActivity()).setMargetingPushEnabled(onoffService.isChecked());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.notifications_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View autoUploadView = getActivity().findViewById(R.id.notifications_auto_upload);
		final CheckBox onoffUpload = (CheckBox)autoUploadView.findViewById(R.id.notification_checkbox);
		// Clicking anywhere on the row toggles the checkbox, which in turn fires its change
		// listener.
		autoUploadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onoffUpload.toggle();
			}
		});
		onoffUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton v, boolean value) {
				// Also fires from setChecked in reload when the loaded value differs from the
				// current state, writing that same value back.
				AutoUploadManager.getInstance(getActivity()).setNotificationEnabled(value);
				
				// Only turning the option off is logged to analytics.
				if (!value) {
					AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS, AnalyticsLogger.AnalyticsItemCode.NUMBER_DEVICES_UNSELECT_AUTO_UPLOAD);
				}
			}
		});
		UiUtils.addClickListener(onoffUpload);
		
		final View serviceInfoView = getActivity().findViewById(R.id.notifications_service_info);
		final CheckBox onoffService = (CheckBox)serviceInfoView.findViewById(R.id.notification_checkbox);
		serviceInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onoffService.toggle();
			}
		});
		// Empty on purpose: the service-info choice is saved in onStop rather than on each toggle.
		onoffService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton v, boolean value) {
				
			}
		});
		UiUtils.addClickListener(onoffService);
		mFocusId = -1;
		// The action bar view itself serves as the home/up button here.
		actionBarView = UiUtils.getActionbarView(getActivity());
		// to handle action bar's home/up button
		actionBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		// Both checkboxes start unfocusable; FocusMoveFromKey makes them focusable again after it
		// moves focus to the action bar.
		onoffUpload.setFocusable(false);
		onoffService.setFocusable(false);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // go "up" the heirarchy.
                getActivity().onBackPressed();
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onStart() {
		super.onStart(); 		
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
		// Runs on every resume, so the checkboxes and the auto-upload row state are re-read from
		// storage each time the fragment returns.
		reload();
	}
	
	private void reload() {
		autoUPload = AutoUploadManager.getInstance(getActivity()).isNotificationEnabled();
		setSettingsText(R.id.notifications_auto_upload, R.string.storage_autosave_setting, R.string.notifications_auto_upload_text);
		final View autoUploadView = getActivity().findViewById(R.id.notifications_auto_upload);
		final CheckBox onoffUpload = (CheckBox)autoUploadView.findViewById(R.id.notification_checkbox);
		onoffUpload.setChecked(autoUPload);
		
		maketingPush = SlinkUserSettings.getInstance(getActivity()).getMarketingPushEnabled();
		setSettingsText(R.id.notifications_service_info, R.string.settings_notifications_service_info, R.string.notifications_service_info_text);
		final View serviceInfoView = getActivity().findViewById(R.id.notifications_service_info);
		final CheckBox onoffService = (CheckBox)serviceInfoView.findViewById(R.id.notification_checkbox);
		onoffService.setChecked(maketingPush);
		
		enabledAutoUploadUI();
	}

	/**
	 * rowViewId is the row view id, titleId the title string and subtitleId the subtitle string.
	 */
	private void setSettingsText(int rowViewId, int titleId, int subtitleId)
	{
		final View settingItemView = getActivity().findViewById(rowViewId);
		final TextView settingsTextView = (TextView)settingItemView.findViewById(R.id.notifications_text);
		final TextView settingsSubTextView = (TextView)settingItemView.findViewById(R.id.notifications_subtext);
		settingsTextView.setText(titleId);
		settingsSubTextView.setText(subtitleId);
	}
	
	private void enabledAutoUploadUI()
	{
		final AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(getActivity());
		final View  autoUploadView = getActivity().findViewById(R.id.notifications_auto_upload);
		TextView settingsTextView = (TextView)autoUploadView.findViewById(R.id.notifications_text);
		TextView settingsSubTextView = (TextView)autoUploadView.findViewById(R.id.notifications_subtext);
		final CheckBox onoffUpload = (CheckBox)autoUploadView.findViewById(R.id.notification_checkbox);		
		// With auto upload on, the notification row is dimmed to 40% alpha and both row and
		// checkbox are disabled so the choice cannot change; otherwise full alpha and enabled.
		if(autoUploadManager.isEnabled()) {
			settingsTextView.setAlpha(0.4f);
			settingsSubTextView.setAlpha(0.4f);	
			onoffUpload.setEnabled(false);
			autoUploadView.setEnabled(false);	
		} else {
			settingsTextView.setAlpha(1.0f);
			settingsSubTextView.setAlpha(1.0f);
			onoffUpload.setEnabled(true);
			autoUploadView.setEnabled(true);
		}
	}

	/**
	 * Does nothing when no view has focus. Enter or D-pad center while mFocusId is -1 moves focus
	 * and returns true to consume the event; an ACTION_UP of any other key also moves focus but
	 * returns false. Once mFocusId is 1, every call returns false without acting.
	 */
	public boolean FocusMoveFromKey(KeyEvent event) {
		if (getActivity().getCurrentFocus() != null) {
			
			final View  autoUploadView = getView().findViewById(R.id.notifications_auto_upload);
			final View onoffUpload = autoUploadView.findViewById(R.id.notification_checkbox);
			final View  serviceInfoView = getView().findViewById(R.id.notifications_service_info);
			final View onoffService = serviceInfoView.findViewById(R.id.notification_checkbox);
			
			if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||  event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) && mFocusId == -1) {
				actionBarView.setFocusable(true);
				// Posted to the focused view's queue so the focus request runs after the current
				// key event has been dispatched.
				getActivity().getCurrentFocus().post(new Runnable() {
					@Override
					public void run() {
						actionBarView.requestFocus();
						mFocusId = 1;
						onoffUpload.setFocusable(true);
						onoffService.setFocusable(true);
					}
				});
				return true;
			}
			
			if (event.getAction() == KeyEvent.ACTION_UP && mFocusId == -1) {
				actionBarView.setFocusable(true);
				getActivity().getCurrentFocus().post(new Runnable() {
					@Override
					public void run() {
						actionBarView.requestFocus();
						mFocusId = 1;
						onoffUpload.setFocusable(true);
						onoffService.setFocusable(true);
					}
				});
			}
		}
		return false;
	}
}
