/*
 * Settings screen that lets the user pick a target device, a content type, a start option and a
 * mobile-data switch for automatic upload, and save them as one setting. The target's peer id and
 * the flags come from the launching intent or from saved state, and the rest of the setting comes
 * from UploaderSetting. refreshViews resolves the peer id through DeviceManager and enables or
 * disables every control depending on whether the device was found. While the fragment is started,
 * device-list broadcasts and timed handler callbacks re-run refreshViews until the device appears.
 * The Done menu item writes the result back to UploaderSetting, the shared preferences and the
 * activity result.
 */
package com.bridatix.asp.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceManager;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.uploader.UploaderSetting;
import com.sec.pcw.util.DeviceUtils;

/**
 * Settings screen for automatic upload to a HomeSync device.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AutoUploadFragmentHS extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, AutoArchiveTimeSetFragment.OnTimeSetDialogListener {
	private static final String TAG = "mfl_" + AutoUploadFragmentHS.class.getSimpleName();
	private static final AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * Root view of the inflated layout, set in onActivityCreated; every view lookup in
	 * refreshViews and the update helpers goes through it, so they must not run before that.
	 */
	private View rootView = null;
	/**
	 * Peer id of the chosen target device; when null, refreshViews leaves the target empty and
	 * keeps the controls disabled.
	 */
	private String targetPeerId = null;
	private boolean wifiOnly = true;
	private boolean videoAllow = false;
	/**
	 * Only meaningful together with videoAllow: photo only is (false, any), photo and video is
	 * (true, false), video only is (true, true).
	 */
	private boolean videoOnly = false;
	/**
	 * Set by the spinner, where position 0 is the shared folder and position 1 is the personal
	 * folder; saved to preferences on Done.
	 */
	private boolean personalFolder = false;
	/**
	 * Working copy of the upload setting, edited in place by the controls and only passed to
	 * UploaderSetting.applySettings when Done is chosen.
	 */
	private UploaderSetting.ArchiveSettingInfo archiveSettingInfo = null;
	/**
	 * Static, so one main-thread handler is shared by every instance; pending runnables are
	 * removed by reference in refreshViews and onDestroy.
	 */
	static final Handler handler = new Handler();


	/**
	 * Spinner adapter that shows each label with the same device icon and uses an identical row
	 * for the closed spinner and the dropdown.
	 */
	private static final class SpinnerLabelAdapter extends ArrayAdapter<String> {
		String[] labels;

		public SpinnerLabelAdapter(final Context context, final String[] labelArray) {
			super(context, R.layout.auto_upload_dropdown_spinner, labelArray);
			labels = labelArray;
		}

		@Override
		public final View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, which is cheap
			// enough for the two-entry lists built in refreshViews.
			View row = LayoutInflater.from(getContext()).inflate(R.layout.auto_upload_dropdown_spinner, null);
			((TextView) row.findViewById(R.id.name)).setText(labels[position]);

			ImageView picture = (ImageView) row.findViewById(R.id.picture);
			picture.setImageResource(R.drawable.second_depth_device_homesync);
			picture.setVisibility(View.VISIBLE);

			// hide divider of the last item in the list, or always when dividers are hidden
			if (UiUtils.shouldHideDividers() || position == getCount() - 1) {
				row.findViewById(R.id.divider).setVisibility(View.GONE);
			}

			return row;
		}
	}

	/**
	 * Listens for device-list changes only between onStart and onStop, and debounces them into a
	 * refresh.
	 */
	private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (logLevel.value() <= Log.INFO) {Log.i(TAG, "::mLocalReceiver::onReceive:" + IntentHelper.intentToString(intent));}
			String action = intent.getAction();

			if ("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE".equals(action)) {
				// Removing the pending refresh before posting again collapses a burst of changes
				// into one refreshViews call, made 2000 ms after the last broadcast.
				handler.removeCallbacks(refreshRunnable);
				handler.postDelayed(refreshRunnable, 2000);
			}
		}
	};

	Runnable refreshRunnable = new Runnable() {
		@Override
		public final void run() {
			refreshViews();
		}
	};

	/**
	 * Posted by refreshViews 5000 ms after it finds no target; it looks the device up again and
	 * either redraws or requests a new device list.
	 */
	Runnable deviceCheckRunnable = new Runnable() {
		@Override
		public final void run() {
			if (targetPeerId != null) {
				DeviceManager deviceManager = ServiceLocator.get(DeviceManager.class);
				archiveSettingInfo.target = deviceManager.getDeviceByPeerId(targetPeerId);
				// Still missing: ask for a device-list refresh, and any resulting
				// DEVICE_LIST_CHANGE will reach refreshViews through localReceiver.
				if (archiveSettingInfo.target == null) {
					Intent intent = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH");
					ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);

				} else {
					refreshViews();
				}
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts from the currently stored upload setting; onActivityCreated may replace it with
		// the copy from saved state.
		archiveSettingInfo = ServiceLocator.get(UploaderSetting.class).toSettingInfo();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auto_upload_layout_hs, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Intent intent = getActivity().getIntent();
		if (intent != null) {
			targetPeerId = intent.getStringExtra("target_peer_id");
			videoAllow = intent.getBooleanExtra("videoallow", false);
			videoOnly = intent.getBooleanExtra("videoonly", false);
			wifiOnly = intent.getBooleanExtra("wifionly", true);
		}

		// Saved state is read after the intent extras, so values from before a recreation override
		// the launch values.
		if (savedInstanceState != null) {
			targetPeerId = savedInstanceState.getString("target_peer_id");
			videoAllow = savedInstanceState.getBoolean("videoallow");
			wifiOnly = savedInstanceState.getBoolean("wifionly");
			videoOnly = savedInstanceState.getBoolean("videoonly");
			archiveSettingInfo = savedInstanceState.getParcelable("pre_setting_info_hs");

			// A time dialog that survived recreation still points at the old fragment instance, so
			// its listener is reattached here; the tag matches the one used when it is shown in
			// onClick.
			final FragmentManager fm = getFragmentManager();
			final AutoArchiveTimeSetFragment prevFragment = (AutoArchiveTimeSetFragment) fm.findFragmentByTag("Dialog");
			if (prevFragment != null) {
				prevFragment.setDialogListener(this);
			}
		}

		// refreshViews needs rootView, so this assignment has to come first.
		rootView = getView();
		refreshViews();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.content_edit_menu, menu);
		final MenuItem cancelItem = menu.findItem(R.id.option_cancel);
		cancelItem.setEnabled(true);
	}

	/**
	 * Done is enabled only when a target is resolved; refreshViews calls invalidateOptionsMenu so
	 * this is re-evaluated after every lookup.
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		MenuItem doneItem = menu.findItem(R.id.option_done);
		if(archiveSettingInfo.target != null)
		{
			doneItem.setEnabled(true);

		} else {
			doneItem.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.option_done:
				// Until the local database is ready, the tap is consumed with a notice and the
				// screen stays open without saving.
				if (!ServiceLocator.get(DeviceManager.class).getLocalDevice().isDatabaseReady()) {
					Toast.makeText(getActivity(), R.string.wait_samsunglink_db_toast_msg, Toast.LENGTH_SHORT).show();
					return true;
				}
				if (archiveSettingInfo.target != null) {
					UploaderSetting uploaderSetting = ServiceLocator.get(UploaderSetting.class);
					archiveSettingInfo.uploadStatus = 0;
					archiveSettingInfo.videoAllow = videoAllow;

					// Content type encoding: photo only gives 1, photo and video gives 2, video
					// only gives 3; for example videoAllow true and videoOnly false stores 2.
					if(videoAllow){
						if(videoOnly) {
							archiveSettingInfo.contentType = 3;
						} else {
							archiveSettingInfo.contentType = 2;
						}
					} else {
						archiveSettingInfo.contentType = 1;
					}

					// The folder choice and the target's numeric id are stored separately from the
					// setting object, in the same preference file read in refreshViews.
					SharedPreferences sharedPreferences = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("auto_upload_homesync_folder_personal", personalFolder);
					editor.putInt("auto_upload_homesync_device_id",archiveSettingInfo.target.getId());
					editor.commit();

					archiveSettingInfo.target = archiveSettingInfo.target;

					// The chosen peer id and flags are returned to the caller under the same keys
					// that onActivityCreated reads from the launching intent.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("target_peer_id", archiveSettingInfo.target.getPeerId());
					bundle.putBoolean("videoallow", videoAllow);
					bundle.putBoolean("wifionly", wifiOnly);
					bundle.putBoolean("videoonly", videoOnly);
					intent.putExtras(bundle);

					uploaderSetting.applySettings(archiveSettingInfo);
					getActivity().setResult(Activity.RESULT_OK, intent);
				} else {
					// No target resolved: a custom result code of -2 tells the caller that nothing
					// was saved.
					getActivity().setResult(-2);
				}
				getActivity().onBackPressed();
				result = true;
				break;
			// Cancel and the up button both leave with RESULT_CANCELED, so the working copy is
			// dropped unsaved.
			case R.id.option_cancel:
			case android.R.id.home:
				getActivity().setResult(Activity.RESULT_CANCELED);
				// handle back like an up
				getActivity().onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Registers for device-list changes and immediately requests a fresh list, so a target that is
	 * not known yet can show up through localReceiver.
	 */
	public void onStart() {
		super.onStart();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE");
		// register our local activity intent receiver
		ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(localReceiver, intentFilter);
		Intent intent = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH");
		ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(localReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(localReceiver);
		// pending refreshes must not run once the fragment is gone
		handler.removeCallbacks(refreshRunnable);
		handler.removeCallbacks(deviceCheckRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Redraws the whole screen from targetPeerId, the flags and archiveSettingInfo; it is called
	 * on creation, after debounced device changes, from deviceCheckRunnable and after a spinner
	 * correction. Any pending device check is cancelled first so at most one stays queued.
	 */
	private void refreshViews() {
		handler.removeCallbacks(deviceCheckRunnable);
		if (targetPeerId != null) {
			DeviceManager deviceManager = ServiceLocator.get(DeviceManager.class);
			archiveSettingInfo.target = deviceManager.getDeviceByPeerId(targetPeerId);
			Log.d(TAG, "[loadStorageList]: exist = " + ((deviceManager.getDeviceByPeerId(targetPeerId) == null) ? "false" : "true"));
		} else {
			archiveSettingInfo.target = null;
		}
		DeviceManager deviceManager = ServiceLocator.get(DeviceManager.class);
		((TextView) rootView.findViewById(R.id.auto_upload_text)).setText(deviceManager.getLocalDevice().getDisplayName());

		TextView storageText = (TextView) rootView.findViewById(R.id.storage_text);
		ImageView storageImage = (ImageView) rootView.findViewById(R.id.storage_imageView);

		Spinner spinner = (Spinner) rootView.findViewById(R.id.storage_spinner);
		// Found: hide the activity's progress bar and swap the plain label for the folder spinner.
		if (archiveSettingInfo.target != null) {
			Activity activity = getActivity();
			if (activity!=null) {
				View progress = activity.findViewById(R.id.progressbar);
				if (progress!=null) {
					progress.setVisibility(View.GONE);
				}
			}

			storageText.setText(archiveSettingInfo.target.getDisplayName());
			storageText.setVisibility(View.GONE);
			storageImage.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			// Two entries per target, shared folder then personal folder, whose positions
			// onItemSelected maps to personalFolder.
			String[] deviceNames = new String[2];
			deviceNames[0] = archiveSettingInfo.target.getDisplayName() + " " + getString(R.string.homesync_others_shared);
			deviceNames[1] = archiveSettingInfo.target.getDisplayName() + " " + getString(R.string.homesync_others_personal);
			spinner.setAdapter(new SpinnerLabelAdapter(getActivity(), deviceNames));
			spinner.setOnItemSelectedListener(this);

		} else {
			Activity activity = getActivity();
			if (activity!=null) {
				View progress = activity.findViewById(R.id.progressbar);
				if (progress!=null) {
					progress.setVisibility(View.VISIBLE);
				}
			}

			storageText.setText(R.string.not_selected);
			storageText.setVisibility(View.VISIBLE);
			storageImage.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			// Not found: show the progress bar and "not selected", then check again in 5000 ms
			// through deviceCheckRunnable.
			handler.postDelayed(deviceCheckRunnable, 5000);
		}
		archiveSettingInfo.wifiOnly = wifiOnly;
		/* mobile data switch */
		if (!DeviceUtils.isWifiOnlyDevice()) {
			Switch mobileDataSwitch = (Switch) rootView.findViewById(R.id.mobile_data_switch);
			// The listener is attached before setChecked, so the call below runs onCheckedChanged,
			// which writes back the same wifiOnly value.
			mobileDataSwitch.setOnCheckedChangeListener(this);
			if (wifiOnly) {
				mobileDataSwitch.setChecked(false);
			} else {
				mobileDataSwitch.setChecked(true);
			}

			UiUtils.applySwitchStyle(mobileDataSwitch);
		}

		View photoButton = rootView.findViewById(R.id.photo_button);
		View videoButton = rootView.findViewById(R.id.video_button);
		View photoVideoButton = rootView.findViewById(R.id.photo_video_button);
		LinearLayout startDateButton = (LinearLayout) rootView.findViewById(R.id.start_date_layout);

		// view item clicks
		photoButton.setOnClickListener(this);
		videoButton.setOnClickListener(this);
		photoVideoButton.setOnClickListener(this);
		startDateButton.setOnClickListener(this);



		ImageView photoImage = (ImageView) photoButton.findViewById(R.id.type_image);
		ImageView videoImage = (ImageView) videoButton.findViewById(R.id.type_image);
		ImageView photoVideoImage = (ImageView) photoVideoButton.findViewById(R.id.type_image);
		TextView photoText = (TextView) photoButton.findViewById(R.id.type_name);
		TextView videoText = (TextView) videoButton.findViewById(R.id.type_name);
		TextView photoVideoText = (TextView) photoVideoButton.findViewById(R.id.type_name);
		photoImage.setBackgroundResource(R.drawable.auto_upload_photo_icon_selector);
		videoImage.setBackgroundResource(R.drawable.auto_upload_video_icon_selector);
		photoVideoImage.setBackgroundResource(R.drawable.auto_upload_photo_video_icon_selector);
		photoText.setText(R.string.register_photo);
		videoText.setText(R.string.register_video);
		photoVideoText.setText(R.string.register_photo_video);
		// The subtext and the activated type button reflect the current archiveOption and flags
		// before the controls are enabled or disabled below.
		updateSubtext();
		updateTypeButtons();

		photoButton = rootView.findViewById(R.id.photo_button);
		videoButton = rootView.findViewById(R.id.video_button);
		photoVideoButton = rootView.findViewById(R.id.photo_video_button);
		Switch mobileDataSwitch =(Switch) rootView.findViewById(R.id.mobile_data_switch);
		TextView mobileDataText =(TextView) rootView.findViewById(R.id.mobile_data_text);
		LinearLayout mobileDataArea =(LinearLayout) rootView.findViewById(R.id.mobile_data);
		TextView startDateTitle = (TextView) rootView.findViewById(R.id.start_date_text);
		LinearLayout startDateLayout = (LinearLayout) rootView.findViewById(R.id.start_date_layout);
		TextView startDateText = (TextView) rootView.findViewById(R.id.start_date_subtext);

		// Without a target, every option control is disabled and dimmed to 0.4 alpha; on devices
		// without mobile data the switch row is hidden in both cases.
		if (archiveSettingInfo.target == null) {
			if (DeviceUtils.isWifiOnlyDevice()) {
				mobileDataArea.setVisibility(View.GONE);
			} else {
				mobileDataSwitch.setEnabled(false);
				mobileDataText.setAlpha(0.4f);
			}

			photoButton.setEnabled(false);
			videoButton.setEnabled(false);
			photoVideoButton.setEnabled(false);
			startDateLayout.setEnabled(false);
			startDateTitle.setAlpha(0.4f);
			startDateText.setAlpha(0.4f);
		}else{

			if (DeviceUtils.isWifiOnlyDevice()) {
				mobileDataArea.setVisibility(View.GONE);
			} else {
				mobileDataSwitch.setEnabled(true);
				mobileDataText.setAlpha(1f);
			}

			photoButton.setEnabled(true);
			videoButton.setEnabled(true);
			photoVideoButton.setEnabled(true);
			startDateLayout.setEnabled(true);
			startDateTitle.setAlpha(1f);
			startDateText.setAlpha(1f);

		}

		// Triggers onPrepareOptionsMenu so Done follows the target found above.
		getActivity().invalidateOptionsMenu();

		// When the stored GUID is empty, the screen opens MobileChargesNotificationActivity with
		// flags to skip straight to login.
		final SharedPreferences settings = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		final String guid = settings.getString("GUID", "");
		if(guid.isEmpty()){
			Intent intent = new Intent(getActivity(), MobileChargesNotificationActivity.class);
			intent.putExtra("skipToLogin", true);
			intent.putExtra("skipLoadingProgress", true);
			getActivity().startActivity(intent);
		}

	}

	/**
	 * Stores the same keys that onActivityCreated reads back, including the edited setting object
	 * under "pre_setting_info_hs".
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("target_peer_id", targetPeerId);
		outState.putBoolean("videoallow", videoAllow);
		outState.putBoolean("wifionly", wifiOnly);
		outState.putBoolean("videoonly", videoOnly);
		outState.putParcelable("pre_setting_info_hs", archiveSettingInfo);
	}

	/**
	 * Marks exactly one of the three type buttons activated, following the flag encoding:
	 * videoAllow false gives photo, videoOnly true gives video, otherwise photo and video.
	 */
	private void updateTypeButtons() {
		final View photoButton = rootView.findViewById(R.id.photo_button);
		final View videoButton = rootView.findViewById(R.id.video_button);
		final View photoVideoButton = rootView.findViewById(R.id.photo_video_button);

		if (videoAllow) {
			if (videoOnly) {
				photoButton.setActivated(false);
				photoVideoButton.setActivated(false);
				videoButton.setActivated(true);
			} else {
				photoButton.setActivated(false);
				photoVideoButton.setActivated(true);
				videoButton.setActivated(false);
			}
		} else {
			photoButton.setActivated(true);
			videoButton.setActivated(false);
			photoVideoButton.setActivated(false);
		}
	}

	/**
	 * Type buttons only change the two flags; the content type is derived from them when Done is
	 * chosen.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.photo_button:
				videoAllow = false;
				videoOnly = false;
				break;
			case R.id.photo_video_button:
				videoAllow = true;
				videoOnly = false;
				break;
			case R.id.video_button:
				videoAllow = true;
				videoOnly = true;
				break;
			case R.id.start_date_layout: {
				if (archiveSettingInfo.target != null) {
				/* targets without support for this option only get a notice */
					if (!archiveSettingInfo.target.supportsAutoArchiveOptions()
							&& (archiveSettingInfo.target.getPhysicalType() == Device.DevicePhysicalType.SPC ||
							archiveSettingInfo.target.getPhysicalType() == Device.DevicePhysicalType.PC)) {
						if (archiveSettingInfo.target.getPhysicalType() == Device.DevicePhysicalType.SPC) {
							Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
						}
						// This break leaves the switch, so no dialog opens, but updateTypeButtons
						// still runs.
						break;
					}


				}
				// With a resolved target that supports the options, or with no target, the time
				// dialog opens on the working setting; the "Dialog" tag lets onActivityCreated
				// find it after recreation.
				final FragmentManager fm = getFragmentManager();
				AutoArchiveTimeSetFragment dialogFragment = new AutoArchiveTimeSetFragment(archiveSettingInfo);
				dialogFragment.show(fm, "Dialog");
				dialogFragment.setDialogListener(this);
				break;
			}

			default:
		}
		// Runs after every click, including the start-date row, which does not change the flags.
		updateTypeButtons();
	}

	/**
	 * Shows the start option: 0 means from now, 1 means all contents, and any other value means
	 * from a selected date.
	 */
	private void updateSubtext() {

		TextView textView = (TextView) rootView.findViewById(R.id.start_date_subtext);

		if (archiveSettingInfo.archiveOption == 0) {
			textView.setText(R.string.auto_archive_from_now);
		} else if (archiveSettingInfo.archiveOption == 1) {
			textView.setText(R.string.auto_archive_all_contents);
		} else {
			textView.setText(R.string.auto_archive_frome_selectedDate);
		}
	}

	/**
	 * Checked means mobile data is allowed, so the field and the setting object always get the
	 * inverse of isChecked.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.mobile_data_switch:
				if (isChecked) {
					wifiOnly = false;
					archiveSettingInfo.wifiOnly = false;
				} else {
					wifiOnly = true;
					archiveSettingInfo.wifiOnly = true;
				}
				break;
			default:
		}
	}

	/**
	 * Called when a spinner entry is selected; it first corrects an unsupported start option, then
	 * records the folder choice.
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// A PC or SPC target without support for the extra options cannot use option 1 (all
		// contents), so it falls back to 0 with a notice and the screen is redrawn.
		if(!archiveSettingInfo.target.supportsAutoArchiveOptions() && (archiveSettingInfo.target.getPhysicalType() == Device.DevicePhysicalType.SPC || archiveSettingInfo.target.getPhysicalType() == Device.DevicePhysicalType.PC ) && archiveSettingInfo.archiveOption == 1){
			archiveSettingInfo.archiveOption = 0;
			if(archiveSettingInfo.target.getPhysicalType() == Device.DevicePhysicalType.SPC) {
				Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
			}
			refreshViews();

		}

		// Only positions 0 and 1 exist, since refreshViews always builds a two-entry list.
		switch (position) {
			case 0:
				personalFolder = false;
				break;

			case 1:
				personalFolder = true;
				break;
		}
	}

	/**
	 * No folder change here; the empty selection is only reported to analytics.
	 */
	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS, AnalyticsLogger.AnalyticsItemCode.AUTO_UPLOAD_ON_LOCATION_TO_SAVE_PHOTO_NOT_SELECTED);
	}

	/**
	 * Callback from AutoArchiveTimeSetFragment: the chosen option is stored in the working copy
	 * and shown in the subtext, and it is saved only when Done is chosen.
	 */
	@Override
	public final void onTimeSet(final int archiveOption) {
		archiveSettingInfo.archiveOption = archiveOption;

		/* Update UI */
		updateSubtext();
	}
}
