/*
 * Edits the auto-upload settings for one target device, named by a peer ID in the launching
 * intent. onActivityCreated takes a working copy of the settings, either from
 * AutoUploadManager.edit() or from saved state, and applies the intent flags on first creation. It
 * then installs a Done/Cancel action bar and calls reload, which rebuilds the static storage lists
 * and binds every control to that copy. Clicks, the spinner and the switch only change the copy;
 * Done runs saveResult, which commits it and returns the choice as result extras. While the
 * fragment is started, a local device-list broadcast runs reload again.
 */
package com.bridatix.asp.autoupload;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.autoupload.AutoUploadManager.ContentType;
import com.bridatix.asp.autoupload.AutoUploadManager.StartOption;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.hover.BackgroundChangingHoverListener;
import com.bridatix.asp.ui.hover.NotEmptyTextViewHoverEnabler;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore.Device.IconSize;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore.Device.IconTheme;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.sec.pcw.util.Log;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AutoUploadFragmentHS extends Fragment implements OnItemSelectedListener, OnCheckedChangeListener, OnClickListener {

	private static final String TAG = "mfl_AutoUploadFragmentHS";

	/**
	 * The same four keys are read from the launch intent and written both to the result intent and
	 * to saved state, so all three carry the same shape of data.
	 */
	private static final String KEY_TARGET_PEER_ID = "target_peer_id";
	private static final String KEY_VIDEOALLOW = "videoallow";
	private static final String KEY_VIDEOONLY = "videoonly";
	private static final String KEY_WIFIONLY = "wifionly";
	private static final String SETTINGS_SAVED_INSTANCE_STATE_KEY = "SETTINGS_SAVED_INSTANCE_STATE_KEY";
	public static int REQUEST_LOGIN = 99;
	private static final int REQUEST_CODE_PLATFORM_SIGN_IN = 1009;

	/**
	 * Set by saveResult when no device is chosen; it differs from Activity.RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	private static final int RESULT_FAIL = -2;
	private View main = null;
	private String targetPeerID = null;
	/**
	 * These defaults match the defaults used when reading the intent extras: Wi-Fi only on, video
	 * off.
	 */
	private boolean wifionly = true;
	private boolean videoallow = false;
	private boolean videoonly = false;
	/**
	 * Working copy that every handler changes; it reaches AutoUploadManager only through
	 * commitSettings in saveResult.
	 */
	private AutoUploadManager.Settings settings;
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * mStorages, mStorageNames and mIsPersonal are parallel lists, where index i of each describes
	 * spinner row i. They are static so the static nested adapter can read them, which also means
	 * every instance of this fragment shares them.
	 */
	private static ArrayList<IDevice> mStorages = new ArrayList<IDevice>();

	private static ArrayList<String> mStorageNames = new ArrayList<String>();
	private static ArrayList<Boolean> mIsPersonal = new ArrayList<Boolean>();


	private View cancelButton;
	private View doneButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu, and with it the home-up handling in onOptionsItemSelected, is enabled
		// only on non-tablet devices.
		if (!ServiceLocator.get(ASPApplication.class).isTablet()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auto_upload_layout_hs, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh edit copy is used only on first creation; after recreation the parcelled copy
		// keeps the user's unsaved changes.
		if (savedInstanceState == null) {
			settings = AutoUploadManager.getInstance(getActivity()).edit();
		} else {
			settings = savedInstanceState.getParcelable(SETTINGS_SAVED_INSTANCE_STATE_KEY);
		}
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			// Extras are read on every creation, but settings take them only when there is no
			// saved state. After recreation, restoreStateOnOrientationChange then overwrites these
			// fields from the bundle.
			targetPeerID = intent.getStringExtra(KEY_TARGET_PEER_ID);
			videoallow = intent.getBooleanExtra(KEY_VIDEOALLOW, false);
			videoonly = intent.getBooleanExtra(KEY_VIDEOONLY, false);
			wifionly = intent.getBooleanExtra(KEY_WIFIONLY, true);
			if(targetPeerID == null) Log.e(TAG,"target peer ID is null (intent)");
			
			if (savedInstanceState == null) {
	            
	            // videoonly takes precedence over videoallow: both true gives VIDEO_ONLY,
	            // videoallow alone gives PHOTO_VIDEO, and neither gives PHOTO_ONLY.
	            if (videoonly) {
	            	settings.contentType = ContentType.VIDEO_ONLY;
	            } else if (videoallow) {
	            	settings.contentType = ContentType.PHOTO_VIDEO;
	            } else {
	            	settings.contentType = ContentType.PHOTO_ONLY;
	            }
	            if (wifionly) {
	            	settings.wifiOnly = true;
	            } else {
	            	settings.wifiOnly = false;
	            }
				// On first creation the start option starts at FROM_NOW.
				settings.startOption = StartOption.AUTO_ARCHIVE_FROM_NOW;
			}
		}
		
		ActionBar ab = getActivity().getActionBar();
        if (ab!=null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
        }

		// setDisplayOptions inside setActionBar replaces all display flags with
		// DISPLAY_SHOW_CUSTOM alone, so the custom Done/Cancel view is what the bar ends up
		// showing.
		setActionBar(ab);
		  
		if (savedInstanceState != null) {
			restoreStateOnOrientationChange(savedInstanceState);
		}
		// main must be set before reload, because reload and every helper it calls look up their
		// views through it.
		main = getView();

		reload();
	}

	/**
	 * Falls back to the activity's action bar when given null, then wires the custom bar's Done
	 * and Cancel buttons to onClick.
	 */
	private void setActionBar(ActionBar ab) {
		if (ab == null) {
			ab = getActivity().getActionBar();
		}

		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.auto_upload_hs_custom_actionbar);
		doneButton = ab.getCustomView().findViewById(R.id.done_button_id);
		cancelButton = ab.getCustomView().findViewById(R.id.cancel_button_id);
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled;
		switch (item.getItemId()) {
		// Home-up finishes the activity directly, without saveResult, so nothing is committed.
		case android.R.id.home:
            getActivity().finish();
            handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Public no-argument constructor, which the framework needs in order to re-create the
	 * fragment.
	 */
	public AutoUploadFragmentHS() {
	}

	/**
	 * Rebuilds the whole screen whenever the data model reports a device list change, so a target
	 * device that appears later fills the spinner.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOG_LEVEL.value() <= Log.INFO) {
				Log.i(TAG, "::mLocalReceiver::onReceive:" + IntentHelper.intentToString(intent));
			}
			final String action = intent.getAction();
			if ("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE".equals(action)) {
				reload();

			}
		}

	};

	@Override
	public void onStart() {
		super.onStart();
		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE");
		// Registered in onStart and removed in onStop.
		ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mLocalReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mLocalReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mLocalReceiver);
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ask the user to sign in if not signed in yet
		if(!SlinkSignInUtils.getInstance(getActivity()).isSignedIn()){
			Intent notLoggedInIntent = SlinkSignInUtils.getInstance(getActivity()).createSignInActivityIntent();
			startActivityForResult(notLoggedInIntent, REQUEST_CODE_PLATFORM_SIGN_IN);
		}
	}

	/**
	 * Works only when a device is chosen, converting contentType back into the two intent flags.
	 * For example, PHOTO_VIDEO gives videoallow true and videoonly false, while VIDEO_ONLY sets
	 * both true. Without a device, nothing is committed and the result is RESULT_FAIL.
	 */
	private void saveResult() {
		if (settings.autoUploadDevice != null) {
			// Saving with a device always turns auto-upload on, whatever value enabled held
			// before.
			settings.enabled = true;

			if (settings.contentType.equals(ContentType.PHOTO_VIDEO)) {
				videoallow = true;
				videoonly = false;
			} else if (settings.contentType.equals(ContentType.VIDEO_ONLY)) {
				videoallow = true;
				videoonly = true;
			} else {
				// In this case, contentType is PHOTO_ONLY or PHOTO_VIDEO_UNKNOWN.
				videoallow = false;
				videoonly = false;
			}

			if (settings.wifiOnly) {
				wifionly = true;
			} else {
				wifionly = false;
			}

			Intent intent = new Intent();

			Bundle extras = new Bundle();
			// The peer ID is taken from the chosen device, not from the targetPeerID field.
			extras.putString(KEY_TARGET_PEER_ID, settings.autoUploadDevice.getPeerId());

			extras.putBoolean(KEY_VIDEOALLOW, videoallow);
			extras.putBoolean(KEY_WIFIONLY, wifionly);
			extras.putBoolean(KEY_VIDEOONLY, videoonly);
			intent.putExtras(extras);

			// The settings are committed before the result is set, so the caller receives extras
			// that match the stored state.
			AutoUploadManager.getInstance(getActivity()).commitSettings(settings);
			getActivity().setResult(Activity.RESULT_OK, intent);
		} else {
			getActivity().setResult(RESULT_FAIL);
		}
	}

	/**
	 * Returns false, meaning the back press is not consumed, only when auto-upload is enabled with
	 * no media type chosen. For example, Done with both photo and video deselected leaves
	 * PHOTO_VIDEO_UNKNOWN and enabled true, so the service is not started. In every other case
	 * AutoUploadService is started and true is returned.
	 */
	public boolean onBackPressed() {
		// return true if back action is consumed -- so that we don't do default
		// behavior (onBackPressed())
		boolean handled;
		if (settings.enabled && settings.contentType.equals(ContentType.PHOTO_VIDEO_UNKNOWN)) {
			handled = false;
		} else {
			getActivity().startService(new Intent(getActivity(), AutoUploadService.class));
			handled = true;
		}
		return handled;		
	}

	private void reload() {
		// loadStorageList runs first because it may set or clear settings.autoUploadDevice, which
		// everything below reads.
		loadStorageList();

		Spinner storageList = (Spinner) main.findViewById(R.id.storage_spinner);
		// Resource id 0 is passed because the adapter inflates its own row layout in getView.
		AutoUploadSpinnerAdapter adapter = new AutoUploadSpinnerAdapter(getActivity(), 0, mStorageNames);
		storageList.setAdapter(adapter);
		storageList.setOnItemSelectedListener(this);

		IDevice storageDevice = settings.autoUploadDevice;
		if (storageDevice != null) {
			storageDevice.getDisplayName();
		}

		TextView storageName = (TextView) main.findViewById(R.id.storage_text);
		ImageView storageImg = (ImageView) main.findViewById(R.id.storage_imageView);
		// With a device, only the spinner is shown; without one, a "not selected" text replaces
		// it.
		if (storageDevice != null) {
			storageName.setText(storageDevice.getDisplayName());
			storageName.setVisibility(View.GONE);
			storageImg.setVisibility(View.GONE);
			storageList.setVisibility(View.VISIBLE);

			//--- Check homesync private folder or shared ---//
			String tempName = null;
			// The label is composed the same way loadStorageList builds rows. For example,
			// useHomesyncPrivateFolder true gives "<name> <personal label>", which matches row 1.
			if (settings.useHomesyncPrivateFolder){
				tempName = storageDevice.getDisplayName() + " " + getString(R.string.homesync_others_personal);
			} else {
				tempName = storageDevice.getDisplayName() + " " + getString(R.string.homesync_others_shared);
			}
			// Rows are matched by their composed label, for example "<name> <shared label>".
			// If no label matches, the last row is selected.
			if (storageDevice!= null && mStorageNames.indexOf(tempName) != -1) {
				storageList.setSelection(mStorageNames.indexOf(tempName));
			} else {
				storageList.setSelection(mStorageNames.size() - 1);
			}
		} else {
			storageName.setText(R.string.not_selected);
			storageName.setVisibility(View.VISIBLE);
			storageImg.setVisibility(View.GONE);
			storageList.setVisibility(View.GONE);
		}

		// The switch shows the inverse of wifiOnly: checked means mobile data is allowed. Because
		// the listener is attached before setChecked, a change of state here runs
		// onCheckedChanged, which writes back the same value.
		Switch networkSwitch = (Switch) main.findViewById(R.id.mobile_data_switch);
		networkSwitch.setOnCheckedChangeListener(this);
		
		if (settings.wifiOnly) {
			networkSwitch.setChecked(false);
		} else {
			networkSwitch.setChecked(true);
		}
		UiUtils.addClickListener(networkSwitch);

		View photo = main.findViewById(R.id.photo_button);
		View video = main.findViewById(R.id.video_button);
		LinearLayout startTime = (LinearLayout) main.findViewById(R.id.start_date_layout);

		photo.setOnClickListener(this);
		video.setOnClickListener(this);
		startTime.setOnClickListener(this);

		// The photo and video buttons include the same inner layout, so type_image and type_name
		// are looked up inside each one.
		ImageView photoImage = (ImageView) photo.findViewById(R.id.type_image);
		ImageView videoImage = (ImageView) video.findViewById(R.id.type_image);
		TextView photoText = (TextView) photo.findViewById(R.id.type_name);
		TextView videoText = (TextView) video.findViewById(R.id.type_name);

		photoImage.setBackgroundResource(R.drawable.auto_upload_photo_icon_selector);
		videoImage.setBackgroundResource(R.drawable.auto_upload_video_icon_selector);

		photoText.setText(R.string.register_photo);
		videoText.setText(R.string.register_video);

		// The sub text, the media-type activation and the enabled state are each derived from
		// settings, so this order has no dependency between the steps.
		setArchiveSubText();
		
		setUploadMediaType(settings.contentType);
		
		toggleAutoUploadUI();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "::onActivityResult::requestCode : " + requestCode );

		switch (requestCode) {
		// Returning from sign-in while still signed out closes the whole activity; the settings
		// screen cannot be used signed out.
		case REQUEST_CODE_PLATFORM_SIGN_IN:
			if (!SlinkSignInUtils.getInstance(getActivity()).isSignedIn()) {
				getActivity().finish();
				break;
			}
			Log.i(TAG, "Login success" );
			break;
		default:
			break;
		}

	}




	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TARGET_PEER_ID, targetPeerID);
		outState.putBoolean(KEY_VIDEOALLOW, videoallow);
		outState.putBoolean(KEY_WIFIONLY, wifionly);
		outState.putBoolean(KEY_VIDEOONLY, videoonly);
		// The Parcelable settings are read back in onActivityCreated; the four plain fields are
		// read in restoreStateOnOrientationChange.
		outState.putParcelable(SETTINGS_SAVED_INSTANCE_STATE_KEY, settings);
	}

	private void restoreStateOnOrientationChange(Bundle savedInstanceState) {
		// Missing booleans default to false here, unlike the intent path, where wifionly defaults
		// to true.
		targetPeerID = savedInstanceState.getString(KEY_TARGET_PEER_ID);
		videoallow = savedInstanceState.getBoolean(KEY_VIDEOALLOW);
		wifionly = savedInstanceState.getBoolean(KEY_WIFIONLY);
		videoonly = savedInstanceState.getBoolean(KEY_VIDEOONLY);
		
		if(targetPeerID == null) Log.e(TAG,"target peer ID is null (savedInstanceState)");
	}

	/**
	 * Rebuilds the three parallel lists from scratch. For a known target device there are always
	 * two rows for the same device: row 0 is shared (mIsPersonal false) and row 1 is personal
	 * (true). It also sets settings.autoUploadDevice to that device, clearing useHomesyncPrivateFolder
	 * only when the device changes.
	 */
	private void loadStorageList() {
		IDataModel mDataModel = DataModel.getInstance();
		mStorages.clear();
		mStorageNames.clear();
		mIsPersonal.clear();

		// Without a peer ID, the lists stay empty and the device is cleared, so reload shows the
		// not-selected state with every control disabled.
		if(targetPeerID!=null){

			IDevice targetDevice = mDataModel.getDeviceByPeerId(targetPeerID);
			// If the data model has no such device, the lists stay empty but
			// settings.autoUploadDevice keeps whatever it held before.
			if(targetDevice!=null){
				mStorages.add(targetDevice);
				mIsPersonal.add(false);
				String tmpNameShared = targetDevice.getDisplayName() + " " + getString(R.string.homesync_others_shared);
				mStorageNames.add(tmpNameShared);

				String tmpNamePersonal = targetDevice.getDisplayName() + " " + getString(R.string.homesync_others_personal);
				mIsPersonal.add(true);
				mStorages.add(targetDevice);
				mStorageNames.add(tmpNamePersonal);

				// a reload for the same device keeps the shared/personal choice
				if (settings.autoUploadDevice == null || settings.autoUploadDevice.getId() != targetDevice.getId()) {
					settings.useHomesyncPrivateFolder = false;
				}
				settings.autoUploadDevice = targetDevice;
				Log.d(TAG,"[loadStorageList]: exist = " + ((targetDevice == null)? "false" : "true"));
			}else{
				Log.e(TAG,"targetDevice is null (loadStorageList)");
			}
		}else{
			settings.autoUploadDevice = null;
			Log.e(TAG,"target peer ID is null (loadStorageList)");
		}
	}

	/**
	 * Stores the type and shows it through the activated state of the two buttons: VIDEO_ONLY
	 * activates video, PHOTO_ONLY activates photo, UNKNOWN activates neither, and PHOTO_VIDEO, as
	 * the default case, activates both.
	 */
	private void setUploadMediaType(ContentType type) {
		settings.contentType = type;

		View photo = main.findViewById(R.id.photo_button);
		View video = main.findViewById(R.id.video_button);
		switch (type) {
		case VIDEO_ONLY:
			photo.setActivated(false);
			video.setActivated(true);
			break;
		case PHOTO_ONLY:
			photo.setActivated(true);
			video.setActivated(false);
			break;
		case PHOTO_VIDEO_UNKNOWN:
			photo.setActivated(false);
			video.setActivated(false);
			break;
		default:
			photo.setActivated(true);
			video.setActivated(true);
			break;
		}
	}

	/**
	 * Without a device, every control is disabled and its labels are dimmed to 0.4 alpha; with a
	 * device, all are enabled at full alpha. The spinner's selected view can be null before
	 * layout, hence the null checks.
	 */
	private void toggleAutoUploadUI(){
		
		View photo = main.findViewById(R.id.photo_button);
		View video = main.findViewById(R.id.video_button);
		
		Switch networkSwitch = (Switch) main.findViewById(R.id.mobile_data_switch);
		Spinner storageList = (Spinner) main.findViewById(R.id.storage_spinner);
		TextView mobile_data_text = ((TextView) main.findViewById(R.id.mobile_data_text));
		
		TextView startDateTextView = (TextView) main.findViewById(R.id.start_date_text);
		LinearLayout startDateLayout = (LinearLayout) main.findViewById(R.id.start_date_layout);
		TextView startDateSetSubText = (TextView) main.findViewById(R.id.start_date_subtext);
		
		if(settings.autoUploadDevice == null){
			storageList.setEnabled(false);
			View selectedView = storageList.getSelectedView();
            if (selectedView != null) {
            	selectedView.setEnabled(false);
            }
			networkSwitch.setEnabled(false);
			mobile_data_text.setAlpha(0.4f);
			
			photo.setEnabled(false);
			video.setEnabled(false);
			
			startDateLayout.setEnabled(false);
			startDateTextView.setAlpha(0.4f);
			startDateSetSubText.setAlpha(0.4f);
			
		}else{
			storageList.setEnabled(true);
			View selectedView = storageList.getSelectedView();
            if (selectedView != null) {
            	selectedView.setEnabled(true);
            }
			networkSwitch.setEnabled(true);
			mobile_data_text.setAlpha(1f);
			
			photo.setEnabled(true);
			video.setEnabled(true);
			
			startDateLayout.setEnabled(true);
			startDateTextView.setAlpha(1f);
			startDateSetSubText.setAlpha(1f);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button_id:
			// Cancel marks enabled false only on the working copy, which is never committed, and
			// reports RESULT_CANCELED.
			settings.enabled = false;
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().onBackPressed();
			break;
			
		case R.id.done_button_id:
			saveResult();
			getActivity().onBackPressed();
			break;
			
		// The photo button flips the photo half of the (photo, video) pair and leaves video as it
		// is. For example, VIDEO_ONLY becomes PHOTO_VIDEO, and PHOTO_ONLY becomes
		// PHOTO_VIDEO_UNKNOWN, meaning neither is selected.
		case R.id.photo_button:
			switch (settings.contentType) {
			case PHOTO_VIDEO_UNKNOWN:
				setUploadMediaType(ContentType.PHOTO_ONLY);
				break;
			case VIDEO_ONLY:
				setUploadMediaType(ContentType.PHOTO_VIDEO);
				break;
			case PHOTO_ONLY:
				setUploadMediaType(ContentType.PHOTO_VIDEO_UNKNOWN);
				break;
			case PHOTO_VIDEO:
				setUploadMediaType(ContentType.VIDEO_ONLY);
				break;
			}
			break;
			
		// The video button flips the video half in the same way. For example, PHOTO_ONLY becomes
		// PHOTO_VIDEO, and VIDEO_ONLY becomes PHOTO_VIDEO_UNKNOWN.
		case R.id.video_button:
			switch (settings.contentType) {
			case PHOTO_VIDEO_UNKNOWN:
				setUploadMediaType(ContentType.VIDEO_ONLY);
				break;
			case VIDEO_ONLY:
				setUploadMediaType(ContentType.PHOTO_VIDEO_UNKNOWN);
				break;
			case PHOTO_ONLY:
				setUploadMediaType(ContentType.PHOTO_VIDEO);
				break;
			case PHOTO_VIDEO:
				setUploadMediaType(ContentType.PHOTO_ONLY);
				break;
			}
			break;
			
		case R.id.start_date_layout:
			// A PC or SPC device that lacks auto-archive support gets a toast instead of the
			// start-time dialog; any other device, or none at all, opens the dialog.
			if (settings.autoUploadDevice != null) {
				if (!settings.autoUploadDevice.isSupportsAutoArchive()
						&& (settings.autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC 
						|| settings.autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.PC)) {
					if (settings.autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC)
						Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
				} else {
					FragmentManager fragmentManager = getFragmentManager();
					AutoArchiveTimeSetFragment autoArchiveTimeSetFragment = new AutoArchiveTimeSetFragment();
					Bundle bundle = new Bundle();
					// The dialog receives the current option by its enum name.
					bundle.putString("startOption", settings.startOption.name());
			    	autoArchiveTimeSetFragment.setArguments(bundle);
					autoArchiveTimeSetFragment.show(fragmentManager, "Dialog");
				}
			} else {
				FragmentManager fragmentManager = getFragmentManager();
				AutoArchiveTimeSetFragment autoArchiveTimeSetFragment = new AutoArchiveTimeSetFragment();
				Bundle bundle = new Bundle();
				bundle.putString("startOption", settings.startOption.name());
		    	autoArchiveTimeSetFragment.setArguments(bundle);
				autoArchiveTimeSetFragment.show(fragmentManager, "Dialog");
			}
			
		}
	}

	/**
	 * Public entry point that stores a new start option and refreshes the sub text that shows it.
	 */
	public void updateStartOption(StartOption selectedStartOption) {
		settings.startOption = selectedStartOption;
		setArchiveSubText();
	}

	private void setArchiveSubText() {
		TextView startDateSetSubText = (TextView) main.findViewById(R.id.start_date_subtext);
		// Only AUTO_ARCHIVE_ALL_CONTENTS shows the all-contents text; any other option shows the
		// from-now text.
		if (StartOption.AUTO_ARCHIVE_ALL_CONTENTS.equals(settings.startOption)) {
			startDateSetSubText.setText(R.string.auto_archive_all_contents);
		} else {
			startDateSetSubText.setText(R.string.auto_archive_from_now);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.mobile_data_switch:
			if (isChecked) {
				settings.wifiOnly = false;

				if (settings.enabled) {
					AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
							AnalyticsLogger.AnalyticsItemCode.DEVICE_UPLOAD_CONTENTS_WITH_3G_LTE_WI_FI);
				}
			} else {
				settings.wifiOnly = true;

				if (settings.enabled) {
					AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
							AnalyticsLogger.AnalyticsItemCode.DEVICE_UPLOAD_CONTENTS_WITH_ONLY_WI_FI);
				}
			}
			break;
		}
	}
	
	/**
	 * Reads the static mStorageNames and mStorages directly by position. It inflates a new row on
	 * every call instead of reusing convertView, and the drop-down uses the same rendering.
	 */
	private static class AutoUploadSpinnerAdapter extends ArrayAdapter<String> {

		public AutoUploadSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> storages) {
			super(context, textViewResourceId, storages);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return getView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View v = inflater.inflate(R.layout.auto_upload_dropdown_spinner, null);
			TextView t = (TextView) v.findViewById(R.id.name);
			t.setText(mStorageNames.get(position));
			t.setSelected(true);
			t.setOnHoverListener(new BackgroundChangingHoverListener(getContext(), new NotEmptyTextViewHoverEnabler(t)));

			ImageView icon = (ImageView) v.findViewById(R.id.picture);
			icon.setVisibility(View.VISIBLE);
			// Rows without a matching entry in mStorages keep the icon's space but show no icon.
			if (position < mStorages.size()) {
				IDevice device = mStorages.get(position);

				// PC and SPC devices use fixed drawables, web storage devices load their icon by
				// device id through the image loader, and any other device hides the icon.
				if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
					icon.setImageResource(R.drawable.device_pc_nor);
				} else if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
					icon.setImageResource(R.drawable.device_homesync_nor);
				} else if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
					SlinkImageLoaderSingleton.getInstance(getContext()).loadDeviceIcon(device.getId(), IconSize.LARGE, IconTheme.DARK,
							new int[0], icon);
				} else {
					icon.setVisibility(View.INVISIBLE);
				}
			} else {
				icon.setVisibility(View.INVISIBLE);
			}

			// On JELLY_BEAN_MR1 or later, every row hides its divider; before that, only the last
			// row does.
			if (UiUtils.isJellyBeanMR1OrLater() || position == getCount() - 1) {
				v.findViewById(R.id.divider).setVisibility(View.GONE);
			}

			return v;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The row index picks the same index in the parallel lists, so row 0 chooses the shared
		// folder and row 1 the personal folder of the same device.
		IDevice selectedDevice = mStorages.get(position);
		boolean isPersonal = mIsPersonal.get(position);
		settings.useHomesyncPrivateFolder = isPersonal;
		settings.autoUploadDevice = selectedDevice;
		// A PC or SPC device without auto-archive support cannot keep AUTO_ARCHIVE_ALL_CONTENTS.
		// It is reset to FROM_NOW with a toast, and the sub text is refreshed.
		if (!settings.autoUploadDevice.isSupportsAutoArchive()
				&& (settings.autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC 
						|| settings.autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.PC)) {
			//For devices without auto archive support, force backup only from now when storage selected.
			if (StartOption.AUTO_ARCHIVE_ALL_CONTENTS.equals(settings.startOption)) {
				settings.startOption = StartOption.AUTO_ARCHIVE_FROM_NOW;
				if (settings.autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC)
					Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
				setArchiveSubText();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS,
				AnalyticsItemCode.AUTO_UPLOAD_ON_LOCATION_TO_SAVE_PHOTO_NOT_SELECTED);
	}
	
	/**
	 * Web storage devices are logged by their storage type string, one item code per recognised
	 * string, and any other string logs nothing. Among the remaining devices, only PC is logged.
	 */
	void logAnalyticsData(IDevice device){
		SlinkDeviceTransportType transportType = device.getDeviceTransportType();
		if(transportType.equals(SlinkDeviceTransportType.WEB_STORAGE)){
			if(device.getWebStorageType().equals("sugarsync")){
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS,
						AnalyticsItemCode.DEVICE_SAVE_PHOTOS_IN_SUGARSYNC);
			} else if(device.getWebStorageType().equals("dropbox")){
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS,
						AnalyticsItemCode.DEVICE_SAVE_PHOTOS_IN_DROPBOX);
			} else if(device.getWebStorageType().equals("skydrive")){
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS,
						AnalyticsItemCode.DEVICE_SAVE_PHOTOS_IN_SKYDRIVE);
			} else if(device.getWebStorageType().equals("ndrive")){
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS,
						AnalyticsItemCode.DEVICE_SAVE_PHOTOS_IN_NDRIVE);
			} else if(device.getWebStorageType().equals("vdisk")){
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS,
						AnalyticsItemCode.DEVICE_SAVE_PHOTOS_IN_VDISK);
			}
		}else{
			SlinkDevicePhysicalType devicePhysicalType = device.getDevicePhysicalType();
			if(devicePhysicalType.equals(SlinkDevicePhysicalType.PC))
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS,
						AnalyticsItemCode.DEVICE_SAVE_PHOTOS_IN_PC);
		}
	}
}
