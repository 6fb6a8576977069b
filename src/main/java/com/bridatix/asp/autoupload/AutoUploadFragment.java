/*
 * Hosts the auto-upload settings screen, editing an AutoUploadManager Settings object that is
 * committed only when onBackPressed or the exit dialog accepts it. onActivityCreated gets the
 * editor, either fresh or from the saved Bundle. reload then rebuilds the storage spinner from
 * DataModel devices, wires the switches and media buttons, and calls toggleAutoUploadUI to enable
 * or dim the controls from settings.enabled. The switch, spinner, button and device-list broadcast
 * listeners each change settings and redraw the affected views. Three dialog flags survive
 * rotation through the saved state, and onResume reopens the matching notice; the analytics
 * helpers log an event only when a choice differs from the value cached in the asp_pref_15
 * preferences.
 */
package com.bridatix.asp.autoupload;

import static com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode.*;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.bridatix.asp.autoupload.AutoUploadManager.Settings;
import com.bridatix.asp.autoupload.AutoUploadManager.StartOption;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.ui.hover.StateChangingHoverListener;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.samsung.android.sdk.samsunglink.SlinkStorageUtils;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AutoUploadFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private static final String TAG = "mfl_AutoUploadFragment";

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Preference keys in the asp_pref_15 file; the analytics helpers store the last reported
	 * choice under them, so an event is logged only when the choice changes.
	 */
	private static final String AUTO_ARCHIVE_ALL_CONTENTS = "auto_archive_all_contents";
	private static final String AUTO_ARCHIVE_FROM_NOW = "auto_archive_from_now";
	private static final String AUTO_UPLOAD_CONTENT_TYPE_SELECTED = "auto_upload_content_type_selected";
	private static final String AUTO_UPLOAD_DEVICE = "auto_upload_device";
	private static final String AUTO_UPLOAD_ENABLED = "auto_upload_enabled";
	private static final String AUTO_UPLOAD_USE_MOBILE_NETWORKS = "auto_upload_use_mobile_networks";

	/**
	 * These lists are static, so every instance shares them and the static
	 * AutoUploadSpinnerAdapter reads them directly. loadStorageList keeps them parallel: index i
	 * of mStorages, mStorageNames and mIsPersonal describe the same spinner row. mStorageNames
	 * ends with one extra "not selected" entry, so it is one longer than the other two.
	 */
	private static ArrayList<IDevice> mStorages = new ArrayList<IDevice>();
	private static ArrayList<String> mStorageNames = new ArrayList<String>();
	private static ArrayList<Boolean> mIsPersonal = new ArrayList<Boolean>();

	/**
	 * Both requests are started with the activity's startActivityForResult, so their results reach
	 * this fragment's onActivityResult only if the host activity forwards them.
	 */
	private static final int REQUEST_CODE_ADD_STORAGE = 3001;
	private static final int REQUEST_CODE_PLATFORM_SIGN_IN = 1009;

	private ViewGroup actionBarView;
	/**
	 * Starts at -1 so FocusMoveFromKey treats the first key event specially; its posted runnable
	 * sets it to 1 once focus has reached the action bar.
	 */
	private int mFocusId;

	/**
	 * Working copy of the auto-upload settings; nothing reaches AutoUploadManager until
	 * commitSettings is called with it.
	 */
	private Settings settings;

	/**
	 * Set by setTargetStorage after a storage is added; autoUploadSetPopup shows the storage-set
	 * notice only while this is true.
	 */
	private boolean showStorageSetDialog = false;

	private final boolean notified = false;

	private View main = null;
	/**
	 * Lets autoUploadSetPopup show its notice once. reload clears it when no storage is listed, so
	 * a storage added later can show the notice again.
	 */
	private boolean autoUploadSetPopupFlag = false;

	/**
	 * Which notification dialog is pending. The flags are saved across orientation changes so
	 * onResume can show the dialog again, and they are cleared when the dialog is closed by its
	 * confirm button or the back key.
	 */
	private boolean isStorageSetDialog = false;
	private boolean isNoStorageDialog = false;
	private boolean isPhotoVideoUnknownDialog = false;
	private static final String SETTINGS_SAVED_INSTANCE_STATE_KEY = "SETTINGS_SAVED_INSTANCE_STATE_KEY";
	/**
	 * showDialog does nothing while this is non-null, so at most one notice is open at a time.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * When the activity is launched with this action and the user is not signed in, onResume
	 * starts the platform sign-in.
	 */
	private final String ACTION_AUTOUPLOAD_SETTINGS_VIEW = "com.sec.pcw.action.autoupload.settings.VIEW";

	/**
	 * The on/off Switch in use: the sub action bar switch under the zero theme, otherwise the
	 * options menu action view. FocusMoveFromKey moves focus to it.
	 */
	private View switchV = null;
	public static int REQUEST_LOGIN = 99;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// see #onPrepareOptionsMenu()
		if (!ServiceLocator.get(ASPApplication.class).isTablet()) {
			// The options menu is created only on phones. There it carries the on/off switch
			// unless the zero theme hides it in favour of the in-layout switch.
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auto_upload_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A null bundle means first creation, so a new editor is opened. Otherwise the parcelled
		// Settings is reused, so unsaved edits survive rotation.
		if (savedInstanceState == null) {
			// Let's open a fresh settings editor
			settings = AutoUploadManager.getInstance(getActivity()).edit();
		}
		else {
			// extract the settings from saved state and don't re-open
			settings = savedInstanceState.getParcelable(SETTINGS_SAVED_INSTANCE_STATE_KEY);
		}

		// check for an intent asking to enable auto upload
		Intent intent = getActivity().getIntent();
		// An autoEnable extra turns auto upload on, even over restored state. It is applied before
		// any view is bound, so the switches start out checked.
		if (intent != null && intent.getBooleanExtra("autoEnable", false)) {
			settings.enabled = true;
		}

		if (savedInstanceState != null) {
			// Only the dialog flags are restored here; onResume later shows the dialog they name.
			restoreStateOnOrientationChange(savedInstanceState);
		}

			
			// main must be set before setAutoUploadViewsFocusable, reload and every other view
			// lookup below, since they all dereference it.
			main = getView();
			mFocusId = -1;

			actionBarView = UiUtils.getActionbarView(getActivity());

			// Tapping the action bar acts like the back key and goes through the activity's back
			// handling.
			actionBarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("CWKIM", "getActivity().onBackPressed()");
					getActivity().onBackPressed();
				}
			});

			// Content controls start out non-focusable, so the first key press goes to the action
			// bar through FocusMoveFromKey, which then makes them focusable.
			setAutoUploadViewsFocusable(false);

			// set up subactionBar
			if (isZeroTheme()) {
				// Under the zero theme the on/off switch lives in a sub action bar inside the
				// layout instead of the options menu.
				View subActionBarArea = main.findViewById(R.id.sub_action_bar_area);
				Switch subActionBarSwitch = (Switch) main.findViewById(R.id.option_switch);
				TextView subActionBarText = (TextView) main.findViewById(R.id.sub_action_bar_on);

				if (subActionBarArea != null) {
					subActionBarArea.setVisibility(View.VISIBLE);
				}
				if (subActionBarSwitch != null) {
					// The switch is checked before the listener is attached, so the initial state
					// does not call toggleAutoUploadSettings.
					subActionBarSwitch.setChecked(settings.enabled);
					subActionBarSwitch.setOnCheckedChangeListener(this);
					UiUtils.addClickListener(subActionBarSwitch);
					switchV = subActionBarSwitch;
					if (subActionBarText != null) {

						if (settings.enabled) {
							subActionBarText.setText(R.string.common_on);
						}
						else {
							subActionBarText.setText(R.string.common_off);
						}
					}
				}
			}

			// reload fills the storage list and syncs every control with settings.
			reload();
		}

	
	/**
	 * Inflates the settings menu and binds its switch as the on/off control, or hides it when the
	 * zero theme shows the in-layout switch instead.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings_menu, menu);

		MenuItem switchItem = menu.findItem(R.id.option_switch);
		if (switchItem != null) {
			if (isZeroTheme()) {
				switchItem.setVisible(false);
			}
			else {
				Switch sv = (Switch) switchItem.getActionView();
				sv.setOnCheckedChangeListener(this);
				UiUtils.addClickListener(sv);
				switchV = sv;
				// Change the Switch Padding
				int px = getResources().getDimensionPixelSize(R.dimen.settings_switch_right_margin);
				// Only the right padding is replaced, using the settings_switch_right_margin
				// dimension; the other sides keep their current values.
				sv.setPadding(sv.getPaddingLeft(), sv.getPaddingTop(), px, sv.getPaddingBottom());
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs whenever the menu is invalidated, for example by setTargetStorage. setChecked
		// notifies the listener set in onCreateOptionsMenu when the state changes, which routes
		// through toggleAutoUploadSettings.
		MenuItem switchItem = menu.findItem(R.id.option_switch);
		if (switchItem != null) {
			Switch sv = (Switch) switchItem.getActionView();
			sv.setChecked(settings.enabled);
		}
	}

	/**
	 * The home (up) button leaves the same way as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The receiver listens only for DataModel device-list changes; it is registered here and
		// removed in onStop, so reloads happen only while the fragment is started.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE");
		// The receiver is removed in onStop.
		ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mLocalReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mLocalReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any open notice with the fragment; the dialog flags are already in the saved
		// state, so a re-created fragment can show it again.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		alertDialog = null;
	}

	/**
	 * Requests sign-in if needed, refreshes the screen and shows again whichever notice a flag
	 * marks as pending.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!SlinkSignInUtils.getInstance(getActivity()).isSignedIn()) {

			Intent intent = getActivity().getIntent();
			if (intent != null) {
				final String action = intent.getAction();
				// Sign-in is requested only for the settings VIEW action; its result comes back
				// under REQUEST_CODE_PLATFORM_SIGN_IN.
				if (ACTION_AUTOUPLOAD_SETTINGS_VIEW.equals(action)) {
					final Intent signinIntent = SlinkSignInUtils.getInstance(getActivity()).createSignInActivityIntent();
						getActivity().startActivityForResult(signinIntent, REQUEST_CODE_PLATFORM_SIGN_IN);
				}
			}
		}

		// Reloads on every resume so devices added or removed while paused appear. The dialog
		// flags are then checked in priority order (storage set, photo/video unknown, no storage),
		// so at most one notice is shown.
		reload();
		if (isStorageSetDialog) {
			IDevice autoUploadDevice = settings.autoUploadDevice;

			String tmpAutoUploadDeviceNameCopy = null;

			if (autoUploadDevice != null) {
				// PC devices are named by display name and all others by alias name, matching
				// autoUploadSetPopup.
				tmpAutoUploadDeviceNameCopy = autoUploadDevice.isDevicePhysicalType(SlinkDevicePhysicalType.PC) ? autoUploadDevice
						.getDisplayName() : autoUploadDevice.getAliasName();

				showContentTypeDialog(tmpAutoUploadDeviceNameCopy);
			}

		}
		else if (isPhotoVideoUnknownDialog) {
			showDialog(getResources().getString(R.string.quick_panel_auto_upload_photo_video_unknown), false);
		}
		else if (isNoStorageDialog) {
			showDialog(getResources().getString(R.string.quick_panel_auto_upload_no_storage), true);
		}

	}

	private void showContentTypeDialog(String tmpAutoUploadDeviceNameCopy) {
		// Chooses the notice text by content type and inserts the device name through
		// String.format. PHOTO_VIDEO_UNKNOWN has no case, so no dialog is shown for it.
		switch (settings.contentType) {
			case PHOTO_ONLY:
				showDialog(String.format(getResources().getString(R.string.auto_upload_set_storage), tmpAutoUploadDeviceNameCopy), false);
				break;
			case VIDEO_ONLY:
				showDialog(String.format(getResources().getString(R.string.auto_upload_set_storage_video), tmpAutoUploadDeviceNameCopy), false);
				break;
			case PHOTO_VIDEO:
				showDialog(String.format(getResources().getString(R.string.auto_upload_set_storage_photo_video), tmpAutoUploadDeviceNameCopy),
						false);
				break;
		}
	}

	private void autoUploadSetPopup() {
		Log.d(TAG, "autoUploadSetPopupFlag : " + autoUploadSetPopupFlag);
		// The guard flag makes this a one-time notice until reload resets it.
		if (!autoUploadSetPopupFlag) {
			autoUploadSetPopupFlag = true;
			if (showStorageSetDialog && settings.autoUploadDevice != null) {
				String tmpAutoUploadDeviceNameCopy = null;
					tmpAutoUploadDeviceNameCopy = settings.autoUploadDevice.isDevicePhysicalType(SlinkDevicePhysicalType.PC) ? settings.autoUploadDevice
							.getDisplayName() : settings.autoUploadDevice.getAliasName();

					showContentTypeDialog(tmpAutoUploadDeviceNameCopy);
					// Set after the notice is shown, so a rotation or resume shows it again until
					// it is confirmed.
					isStorageSetDialog = true;
				}

			}
		}
	

	/**
	 * Returns true when settings were committed and the screen may close, and false when a
	 * blocking notice was shown instead.
	 */
	public boolean onBackPressed() {

		// Enabled with no storage chosen opens the no-storage notice, whose confirm button
		// disables auto upload and finishes the activity. Enabled with neither photo nor video
		// opens a notice that only closes.
		if (settings.autoUploadDevice == null && settings.enabled) {
			showDialog(getResources().getString(R.string.quick_panel_auto_upload_no_storage), true);
			setNoStorageDialog(true);
		}
		else if (settings.contentType.equals(ContentType.PHOTO_VIDEO_UNKNOWN) && settings.enabled) {
			showDialog(getResources().getString(R.string.quick_panel_auto_upload_photo_video_unknown), false);
			setPhotoVideoUnknownDialog(true);
		}
		else {
			// When disabled, a content type with neither media selected is stored as PHOTO_ONLY.
			if (!settings.enabled && settings.contentType.equals(ContentType.PHOTO_VIDEO_UNKNOWN)) {
				settings.contentType = ContentType.PHOTO_ONLY;
			}

			AutoUploadManager.getInstance(getActivity()).commitSettings(settings);

			return true;
		}
		return false;
	}

	private void reload() {
		// loadStorageList must run first; the visibility choice, the adapter and the selection
		// below all read the lists it rebuilds.
		loadStorageList();

		Button registerStorageButton = (Button) main.findViewById(R.id.register_storage_button);
		Spinner storageList = (Spinner) main.findViewById(R.id.storage_spinner);

		if (mStorages.size() > 0) {
			storageList.setVisibility(View.VISIBLE);
			registerStorageButton.setVisibility(View.INVISIBLE);
		}
		else {
			storageList.setVisibility(View.INVISIBLE);
			registerStorageButton.setVisibility(View.VISIBLE);
			// With no storage listed, the popup guard is reset so the next added storage can show
			// its notice.
			autoUploadSetPopupFlag = false;
		}
		registerStorageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Activity myActivity = getActivity();
				if (myActivity != null) {
					// The extras mark the storage sign-in as coming from auto upload; the result
					// is handled under REQUEST_CODE_ADD_STORAGE.
					Intent intent = SlinkStorageUtils.getInstance(myActivity).createStorageSignInIntent(null);
					intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
					intent.putExtra("com.samsung.android.sdk.samsunglink.SlinkStorageUtils.IS_AUTOUPLOAD_EXTRA_KEY", true);
					myActivity.startActivityForResult(intent, REQUEST_CODE_ADD_STORAGE);
				}
			}
		});

		// The adapter is given mStorageNames, the same list its getView reads through the static
		// field.
		AutoUploadSpinnerAdapter adapter = new AutoUploadSpinnerAdapter(getActivity(), 0, mStorageNames);
		storageList.setAdapter(adapter);
		storageList.setOnItemSelectedListener(this);

		IDevice storageDevice = settings.autoUploadDevice;
		String selectedStorageName = storageDevice != null ? storageDevice.getDisplayName() : "";

		// SPC devices appear as two rows, personal and shared, so the row label is rebuilt from
		// useHomesyncPrivateFolder to find the matching row.
		if (storageDevice != null && storageDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
			if (settings.useHomesyncPrivateFolder) {
				selectedStorageName = storageDevice.getDisplayName() + " " + getString(R.string.homesync_others_personal);
			}
			else {
				selectedStorageName = storageDevice.getDisplayName() + " " + getString(R.string.homesync_others_shared);
			}
		}

		// The match is by label text. With no device, or a label that is not in the list, the
		// trailing "not selected" row is chosen: names [A, B, not selected] select index 2.
		// Through onItemSelected that selection then clears settings.autoUploadDevice.
		if (storageDevice != null && mStorageNames.indexOf(selectedStorageName) != -1) {
			storageList.setSelection(mStorageNames.indexOf(selectedStorageName));
		}
		else {
			storageList.setSelection(mStorageNames.size() - 1);
		}

		Switch networkSwitch = (Switch) main.findViewById(R.id.mobile_data_switch);

		// The listener is attached before setChecked, so setting the state can call
		// onCheckedChanged; its analytics logging is deduplicated by preference.
		networkSwitch.setOnCheckedChangeListener(this);

		// The switch means "use mobile data", so it shows the inverse of wifiOnly.
		if (settings.wifiOnly) {
			networkSwitch.setChecked(false);
		}
		else {
			networkSwitch.setChecked(true);
		}
		UiUtils.addClickListener(networkSwitch);

		View photo = main.findViewById(R.id.photo_button);
		View video = main.findViewById(R.id.video_button);

		LinearLayout startTime = (LinearLayout) main.findViewById(R.id.start_date_layout);

		photo.setOnClickListener(this);
		video.setOnClickListener(this);
		startTime.setOnClickListener(this);

		ImageView photoImage = (ImageView) photo.findViewById(R.id.type_image);
		ImageView videoImage = (ImageView) video.findViewById(R.id.type_image);

		TextView photoText = (TextView) photo.findViewById(R.id.type_name);
		TextView videoText = (TextView) video.findViewById(R.id.type_name);

		photoImage.setBackgroundResource(R.drawable.auto_upload_photo_icon_selector);
		videoImage.setBackgroundResource(R.drawable.auto_upload_video_icon_selector);

		photoText.setText(R.string.register_photo);
		videoText.setText(R.string.register_video);
		// These calls also run their analytics helpers, which log only when the stored value
		// differs.
		setArchiveSubText();
		// initialize
		setUploadMediaType(settings.contentType);
		toggleAutoUploadUI();
	}

	/**
	 * After storage sign-in, the newly signed-in web storage becomes the target and the screen is
	 * always reloaded, whatever the request code was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "::onActivityResult::requestCode : " + requestCode);
		switch (requestCode) {
			case REQUEST_CODE_PLATFORM_SIGN_IN:
				Log.i(TAG, "Login success");
				break;
			case REQUEST_CODE_ADD_STORAGE:
				IDataModel datamodel = DataModel.getInstance();
				IDevice storageDevice = null;
				// The loop keeps overwriting, so the last signed-in web storage in DataModel order
				// becomes the target; resultCode is only logged.
				for (final IDevice device : datamodel.getDevices()) {
					if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE && device.isWebStorageSignedIn()) {

						storageDevice = device;

					}
				}
				if (storageDevice != null) {
					setTargetStorage(storageDevice);
					autoUploadSetPopup();
				}

				if (LOG_LEVEL.value() <= android.util.Log.INFO) {
					Log.i(TAG, "onActivityResult:resultCode: " + resultCode);
				}

				break;
		}

		reload();
	}

	/**
	 * Picks the target storage and enables auto upload, arming the storage-set notice.
	 */
	private void setTargetStorage(IDevice mTargetStorage) {
		if (mTargetStorage != null) {
			settings.autoUploadDevice = mTargetStorage;

			settings.enabled = true;
			showStorageSetDialog = true;
			// Invalidating the menu makes onPrepareOptionsMenu re-check the menu switch against
			// the new enabled state.
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Settings is stored as a Parcelable, along with the three dialog flags that
		// restoreStateOnOrientationChange reads back.
		outState.putParcelable(SETTINGS_SAVED_INSTANCE_STATE_KEY, settings);
		outState.putBoolean("storage_set_dialog_status", isStorageSetDialog);
		outState.putBoolean("photo_video_unknown_dialog_status", isPhotoVideoUnknownDialog);
		outState.putBoolean("no_storage_dialog_status", isNoStorageDialog);
	}

	private void restoreStateOnOrientationChange(Bundle savedInstanceState) {
		isStorageSetDialog = savedInstanceState.getBoolean("storage_set_dialog_status");
		isPhotoVideoUnknownDialog = savedInstanceState.getBoolean("photo_video_unknown_dialog_status");
		isNoStorageDialog = savedInstanceState.getBoolean("no_storage_dialog_status");
	}

	private void loadStorageList() {
		IDataModel dataModel = DataModel.getInstance();
		// All three lists are cleared together so their indexes stay aligned.
		mStorages.clear();
		mStorageNames.clear();
		mIsPersonal.clear();

		List<IDevice> devices = new ArrayList<IDevice>(dataModel.getDevices());

		// Equal registration dates sort by case-insensitive display name. A non-zero date sorts
		// before a zero date, and a later date sorts before an earlier one. Dates 200, 0 and 100
		// sort as 200, 100, 0.
		Collections.sort(devices, new Comparator<IDevice>() {
			public int compare(IDevice a, IDevice b) {
				if (a.getRegistrationDate() == b.getRegistrationDate()) {
					return a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase());
				}
				if (a.getRegistrationDate() != 0) {
					if (b.getRegistrationDate() == 0) {
						return -1;
					}
					if (a.getRegistrationDate() > b.getRegistrationDate()) {
						return -1;
					}
				}
				return 1;
			}
		});

		// Caps web storages at three, taking the first three in sorted order. A further web
		// storage is added only if its physical type matches one of the later branches.
		int storageCount = 0;

		for (final IDevice device : devices) {
			if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE && device.isWebStorageSignedIn() && storageCount < 3) {

				mStorages.add(device);
				mIsPersonal.add(false);
				mStorageNames.add(device.getDisplayName());
				storageCount++;

			}
			else if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.PC || device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {

				mStorages.add(device);
				mIsPersonal.add(false);
				mStorageNames.add(device.getDisplayName());
			}
			else if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {

				// An SPC device produces two rows: personal (mIsPersonal true) and shared (false).
				// One web storage W plus SPC H gives [W, H personal, H shared, not selected].
				String mStorageNamePersonal = device.getDisplayName() + " " + getString(R.string.homesync_others_personal);
				mStorages.add(device);
				mIsPersonal.add(true);
				mStorageNames.add(mStorageNamePersonal);

				// Shared

				String mStorageNameShared = device.getDisplayName() + " " + getString(R.string.homesync_others_shared);
				mStorages.add(device);
				mIsPersonal.add(false);
				mStorageNames.add(mStorageNameShared);
			}
		}

		// The sentinel row has no entry in mStorages, so onItemSelected and the adapter both treat
		// positions at or past mStorages.size() as "not selected".
		mStorageNames.add(getResources().getString(R.string.not_selected));
	}

	private void setUploadMediaType(ContentType type) {
		logVerbose("Enter ::setUploadMediaType() : ContentType:" + type);
		// The type is stored first and then shown through the activated state of the two buttons;
		// PHOTO_VIDEO falls to the default case, which activates both.
		settings.contentType = type;

		View photo = main.findViewById(R.id.photo_button);
		View video = main.findViewById(R.id.video_button);

		switch (type) {
			case PHOTO_ONLY:
				photo.setActivated(true);
				video.setActivated(false);
				break;
			case VIDEO_ONLY:
				photo.setActivated(false);
				video.setActivated(true);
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
		// Runs on every call, including from reload, but the helper logs only when the type
		// differs from the stored one.
		logAnalyticsDataForContentTypeSetting(type);
	}

	public void toggleAutoUploadSettings(boolean autoUploadEnable) {

		// Enabling with a device chosen does a full reload and logs the enable event; without a
		// device only the control states change.
		if (autoUploadEnable) {
			settings.enabled = true;

			if (settings.autoUploadDevice != null) {

				reload();
				logAnalyticsDataForAutoUploadEnabledDevice();
			}
			else {
				toggleAutoUploadUI();
			}

		}
		else {
			settings.enabled = false;
			toggleAutoUploadUI();

			// Clearing AUTO_UPLOAD_ENABLED makes the next enable with a device log
			// DEVICE_USING_AUTO_UPLOAD again.
			SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean(AUTO_UPLOAD_ENABLED, false);
			edit.commit();

		}

		// Under the zero theme the on/off label next to the sub action bar switch must follow the
		// new state.
		if (isZeroTheme()) {
			TextView subActionBarText = (TextView) main.findViewById(R.id.sub_action_bar_on);
			if (subActionBarText != null) {

				if (autoUploadEnable) {
					subActionBarText.setText(R.string.common_on);
				}
				else {
					subActionBarText.setText(R.string.common_off);
				}
			}
		}

	}

	/**
	 * Enables or dims every content control from settings.enabled; dimmed text uses alpha 0.4 and
	 * full text uses 1.
	 */
	private void toggleAutoUploadUI() {

		View photo = main.findViewById(R.id.photo_button);
		View video = main.findViewById(R.id.video_button);
		Switch networkSwitch = (Switch) main.findViewById(R.id.mobile_data_switch);

		Spinner storageList = (Spinner) main.findViewById(R.id.storage_spinner);
		TextView mobileDataText = (TextView) main.findViewById(R.id.mobile_data_text);
		LinearLayout mobileData = (LinearLayout) main.findViewById(R.id.mobile_data);
		
		TextView startTimeSet = (TextView) main.findViewById(R.id.start_date_text);
		LinearLayout startTime = (LinearLayout) main.findViewById(R.id.start_date_layout);
		TextView startTimeSetSub = (TextView) main.findViewById(R.id.start_date_subtext);

		if (!settings.enabled) {
			storageList.setEnabled(false);
			// The spinner's currently shown row view is enabled or disabled separately from the
			// spinner itself.
			View v = storageList.getSelectedView();
			if (v != null) {
				v.setEnabled(false);
			}

			// The mobile-data row is shown only when the device has a SIM and is not a Wi-Fi-only
			// model; otherwise it is hidden in both states.
			if (!NetworkUtil.isWifiOnlyModel(getActivity()) && NetworkUtil.isSimExists(getActivity())) {
				networkSwitch.setEnabled(false);
				mobileDataText.setAlpha(0.4f);
			}
			else {
				if (LOG_LEVEL.value() <= android.util.Log.INFO) {
					Log.i(TAG, "WiFi Only or does not exists SIM ");
				}
				mobileData.setVisibility(View.GONE);
			}

			photo.setEnabled(false);
			video.setEnabled(false);
			startTime.setEnabled(false);
			startTimeSet.setAlpha(0.4f);
			startTimeSetSub.setAlpha(0.4f);
		}
		else {
			storageList.setEnabled(true);
			View v = storageList.getSelectedView();
			if (v != null) {
				v.setEnabled(true);
			}

			if (!NetworkUtil.isWifiOnlyModel(getActivity()) && NetworkUtil.isSimExists(getActivity())) {
				networkSwitch.setEnabled(true);
				mobileDataText.setAlpha(1f);
			}
			else {
				if (LOG_LEVEL.value() <= android.util.Log.INFO) {
					Log.i(TAG, "WiFi Only or does not exists SIM ");
				}
				mobileData.setVisibility(View.GONE);
			}

			photo.setEnabled(true);
			video.setEnabled(true);
			startTime.setEnabled(true);
			startTimeSet.setAlpha(1f);
			startTimeSetSub.setAlpha(1f);
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {
			// The photo and video buttons each flip their own media in the content type.
			// VIDEO_ONLY plus photo gives PHOTO_VIDEO; PHOTO_ONLY plus photo leaves neither, which
			// is PHOTO_VIDEO_UNKNOWN.
			case R.id.photo_button: {
				switch (settings.contentType) {

					case PHOTO_ONLY: {
						setUploadMediaType(ContentType.PHOTO_VIDEO_UNKNOWN);
					}
						break;
					case VIDEO_ONLY: {
						setUploadMediaType(ContentType.PHOTO_VIDEO);
					}
						break;
					case PHOTO_VIDEO: {
						setUploadMediaType(ContentType.VIDEO_ONLY);
					}
						break;
					case PHOTO_VIDEO_UNKNOWN: {
						setUploadMediaType(ContentType.PHOTO_ONLY);
					}
				}
				break;
			}

			case R.id.video_button: {
				switch (settings.contentType) {
					case PHOTO_ONLY: {
						setUploadMediaType(ContentType.PHOTO_VIDEO);
					}
						break;
					case VIDEO_ONLY: {
						setUploadMediaType(ContentType.PHOTO_VIDEO_UNKNOWN);
					}
						break;
					case PHOTO_VIDEO: {
						setUploadMediaType(ContentType.PHOTO_ONLY);
					}
						break;
					case PHOTO_VIDEO_UNKNOWN: {
						setUploadMediaType(ContentType.VIDEO_ONLY);
					}
				}
				break;
			}

			// Opens the start-time dialog with the current option, unless the target is an SPC or
			// PC without auto-archive support; in that case a toast explains the limit. With no
			// target the dialog always opens.
			case R.id.start_date_layout: {

				if (settings.autoUploadDevice != null) {
					if (settings.autoUploadDevice.isSupportsAutoArchive()
							|| (settings.autoUploadDevice.getDevicePhysicalType() != SlinkDevicePhysicalType.SPC && settings.autoUploadDevice.getDevicePhysicalType() != SlinkDevicePhysicalType.PC)) {
						FragmentManager manager = getFragmentManager();
						AutoArchiveTimeSetFragment dialog = new AutoArchiveTimeSetFragment();
						Bundle args = new Bundle();
						args.putString("startOption", settings.startOption.name());
						dialog.setArguments(args);
						// The target fragment lets the dialog reach this fragment to report the
						// chosen option.
						dialog.setTargetFragment(this, 0);
						dialog.show(manager, "Dialog");
					}
					else {
						if (settings.autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
							Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					FragmentManager manager = getFragmentManager();
					AutoArchiveTimeSetFragment dialog = new AutoArchiveTimeSetFragment();
					Bundle args = new Bundle();
					args.putString("startOption", settings.startOption.name());
					dialog.setArguments(args);
					dialog.setTargetFragment(this, 0);
					dialog.show(manager, "Dialog");
				}
				break;
			}
		}
	}

	/**
	 * Stores a new start option and refreshes its subtext; that refresh may log analytics.
	 */
	public void updateStartOption(StartOption startOption) {
		this.settings.startOption = startOption;
		setArchiveSubText();
	}

	private void setArchiveSubText() {
		TextView startTimeSetSub = (TextView) main.findViewById(R.id.start_date_subtext);

		// AUTO_ARCHIVE_ALL_CONTENTS and AUTO_ARCHIVE_FROM_NOW are kept mutually exclusive. An
		// event is logged only when the option differs from the stored one, so switching back and
		// forth logs each switch, while repeated reloads log nothing.
		SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		if (StartOption.AUTO_ARCHIVE_ALL_CONTENTS.equals(settings.startOption)) {
			startTimeSetSub.setText(R.string.auto_archive_all_contents);
			boolean autoUploadAll = pref.getBoolean(AUTO_ARCHIVE_ALL_CONTENTS, false);

			if (!autoUploadAll) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.NUMBER_DEVICES_UPLOAD_ALL_CONTENTS);
				edit.putBoolean(AUTO_ARCHIVE_ALL_CONTENTS, true);
				edit.putBoolean(AUTO_ARCHIVE_FROM_NOW, false);
				edit.commit();
			}
		}
		else {
			startTimeSetSub.setText(R.string.auto_archive_from_now);
			boolean autoUploadFromNow = pref.getBoolean(AUTO_ARCHIVE_FROM_NOW, false);

			if (!autoUploadFromNow) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.NUMBER_DEVICES_UPLOAD_FROM_NOW);
				edit.putBoolean(AUTO_ARCHIVE_FROM_NOW, true);
				edit.putBoolean(AUTO_ARCHIVE_ALL_CONTENTS, false);
				edit.commit();
			}
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			// A checked switch allows mobile data, so wifiOnly is its inverse.
			case R.id.mobile_data_switch:
				if (isChecked) {

					settings.wifiOnly = false;
				}
				else {
					settings.wifiOnly = true;
				}
				logAnalyticsDataForNetworkSetting(isChecked);
				break;
			// Both switch ids lead to the same on/off handling.
			case R.id.option_switch:
			case R.id.settings_switch:
				toggleAutoUploadSettings(isChecked);
				break;
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		logVerbose("::onItemSelected: position:" + position + " id:" + id);

		// The last position is the "not selected" sentinel: only the device is cleared, and
		// useHomesyncPrivateFolder keeps its value.
		if (position == mStorageNames.size() - 1) {
			settings.autoUploadDevice = null;
		}
		else {
			// Indexes the parallel lists, so the personal flag matches the row: for [W, H
			// personal, H shared], position 1 selects H with the private folder.
			IDevice selectedDevice = mStorages.get(position);
			boolean isPersonal = mIsPersonal.get(position);
			settings.useHomesyncPrivateFolder = isPersonal;
			settings.autoUploadDevice = selectedDevice;
			boolean isDeviceSupportAutoArchive = selectedDevice.isSupportsAutoArchive();
			// An SPC or PC without auto-archive support cannot use ALL_CONTENTS, so that option
			// drops to FROM_NOW with a toast and the subtext is refreshed.
			if (!isDeviceSupportAutoArchive && selectedDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC
					|| (!isDeviceSupportAutoArchive && selectedDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.PC)) {
				if (StartOption.AUTO_ARCHIVE_ALL_CONTENTS.equals(settings.startOption)) {
					settings.startOption = StartOption.AUTO_ARCHIVE_FROM_NOW;
					if (selectedDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
						Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
					}
					setArchiveSubText();
				}
			}
			logAnalyticsDataForSelectedDevice(selectedDevice);

		}

	}
	
	/**
	 * Only logs an analytics event; settings are left unchanged.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.AUTO_UPLOAD_ON_LOCATION_TO_SAVE_PHOTO_NOT_SELECTED);
	}

	/**
	 * Shows a notification dialog with a single confirm button. When doExit is set, confirming disables auto upload,
	 * commits the settings and finishes the activity.
	 * 
	 * @param message
	 */
	private void showDialog(String message, final boolean doExit) {
		// While a dialog is already open the call is ignored, so the first message wins.
		if (alertDialog == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View auto_upload_dialog = inflater.inflate(R.layout.custom_alert_dialog_basic, null);
			 TextView mTitle = (TextView)auto_upload_dialog.findViewById(R.id.title);
			      TextView mMessage = (TextView)auto_upload_dialog.findViewById(R.id.message);
			      Button mCancel = (Button) auto_upload_dialog.findViewById(R.id.cancel_button);
			     
			      Button mConfirm = (Button) auto_upload_dialog.findViewById(R.id.ok_button);
			      // The confirm button gets weight 1 to fill the row, because the cancel button is
			      // hidden.
			      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			              LinearLayout.LayoutParams.MATCH_PARENT,
			              LinearLayout.LayoutParams.MATCH_PARENT);
			      params.weight = 1.0f;
			      
			      mConfirm.setLayoutParams(params);
			alertDialogBuilder.setView(auto_upload_dialog);
			mCancel.setVisibility(View.GONE);

			mTitle.setText(R.string.common_popup_notification);
			mMessage.setText(message);
			mConfirm.setText(R.string.common_popup_confirm);

			// Confirming clears all three pending flags, so onResume will not show the notice
			// again.
			mConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setStorageSetDialog(false);
					setPhotoVideoUnknownDialog(false);
					setNoStorageDialog(false);
					// The exit path disables auto upload, stores PHOTO_ONLY in place of the
					// unknown type, commits and finishes the activity.
					if (doExit) {

						AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(getActivity());

						if (settings.contentType.equals(ContentType.PHOTO_VIDEO_UNKNOWN)) {
							settings.contentType = ContentType.PHOTO_ONLY;
						}
						else if (settings.autoUploadDevice == null) {
							settings.autoUploadDevice = null;
						}
						settings.enabled = false;

						autoUploadManager.commitSettings(settings);
						getActivity().finish();
					}

					alertDialog.cancel();
					if (alertDialog != null) {
						alertDialog.dismiss();
					}
					alertDialog = null;
				}
			});

			// The back key closes the notice and clears the flags without committing or exiting.
			alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean result = false;
					// Returning true consumes the back key, so the dialog is not closed a second
					// time by its default handling.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						setStorageSetDialog(false);
						setPhotoVideoUnknownDialog(false);
						setNoStorageDialog(false);
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
						alertDialog = null;
						result = true;
					}

					return result;
				}
			});
			alertDialog = alertDialogBuilder.show();
		}
	}

	public void setStorageSetDialog(boolean isStorageSetDialog) {
		this.isStorageSetDialog = isStorageSetDialog;
	}

	private void setPhotoVideoUnknownDialog(boolean isPhotoVideoUnknownDialog) {
		this.isPhotoVideoUnknownDialog = isPhotoVideoUnknownDialog;
	}

	private void setNoStorageDialog(boolean isNoStorageDialog) {
		this.isNoStorageDialog = isNoStorageDialog;
	}

	/**
	 * Reads the static mStorageNames and mStorages directly to draw each row, so rows follow the
	 * lists loadStorageList last built.
	 */
	private static class AutoUploadSpinnerAdapter extends ArrayAdapter<String> {

		public AutoUploadSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> storages) {
			super(context, textViewResourceId, storages);
		}

		/**
		 * The drop-down rows use the same layout as the closed spinner.
		 */
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			return getView(position, convertView, parent);
		}

		 @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View row = LayoutInflater.from(getContext()).inflate(R.layout.auto_upload_dropdown_spinner, null);

		        TextView label = (TextView)row.findViewById(R.id.name);
		        label.setText(mStorageNames.get(position));
		        label.setSelected(true);
		        label.setOnHoverListener(new StateChangingHoverListener(getContext(), new EllipsizedTextViewsHoverEnabler(label)));

		        ImageView icon = (ImageView)row.findViewById(R.id.picture);
		        icon.setVisibility(View.VISIBLE);

		        // The icon comes from physical type first, then transport type; web storage icons
		        // load through SlinkImageLoader. The sentinel row, at or past mStorages.size(),
		        // shows no icon.
		        if (position < mStorages.size()) {
		            final IDevice device = mStorages.get(position);
		            if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
		                icon.setImageResource(R.drawable.device_pc_nor);
		            } else if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
		                icon.setImageResource(R.drawable.device_homesync_nor);
		            } else if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
                        icon.setImageResource(R.drawable.device_blueray_nor);
                    } else if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                        final SlinkImageLoader imageLoader = SlinkImageLoaderSingleton.getInstance(getContext());
                        imageLoader.loadDeviceIcon(device.getId(), SlinkMediaStore.Device.IconSize.LARGE, SlinkMediaStore.Device.IconTheme.DARK, new int[0], icon);
                    } else {
		                icon.setVisibility(View.INVISIBLE);
		            }
		        } else {
		            icon.setVisibility(View.INVISIBLE);
		        }

		        // The divider is hidden on Jelly Bean MR1 or later for every row, and on the last
		        // row for older versions.
		        if (UiUtils.isJellyBeanMR1OrLater() || position == getCount() - 1) {
		            View divider = row.findViewById(R.id.divider);
		            divider.setVisibility(View.GONE);
		        }
		        return row;
		    }

	}

	/**
	 * The zero theme applies to phones running Lollipop or later.
	 */
	private boolean isZeroTheme() {
		return !ServiceLocator.get(ASPApplication.class).isTablet() && UiUtils.isLOrLater();
	}

	/**
	 * Reloads the screen on device-list changes while the fragment is started, so the spinner
	 * follows storages added or removed elsewhere.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOG_LEVEL.value() <= android.util.Log.INFO) {
				Log.i(TAG, "::mLocalReceiver::onReceive:" + IntentHelper.intentToString(intent));
			}
			
			final String action = intent.getAction();

			if ("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE".equals(action)) {
				reload();
			}

		}
	};

	/**
	 * Logs a save-location event when the chosen device's alias differs, ignoring case, from the
	 * stored one, then stores the alias.
	 */
	void logAnalyticsDataForSelectedDevice(IDevice selectedDevice) {
		
		if (selectedDevice != null) {
			SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			final String autoUploadDevice = pref.getString(AUTO_UPLOAD_DEVICE, "");

			AnalyticsItemCode diviceAnalyticsCode;

			if (autoUploadDevice.isEmpty() || !autoUploadDevice.equalsIgnoreCase(selectedDevice.getAliasName())) {
				SlinkDeviceTransportType transportType = selectedDevice.getDeviceTransportType();
				if (transportType.equals(SlinkDeviceTransportType.WEB_STORAGE)) {
					// The event code is chosen by the web storage type string; an unlisted type
					// logs nothing but its alias is still stored.
					if (selectedDevice.getWebStorageType().equals("sugarsync")) {
						diviceAnalyticsCode = DEVICE_SAVE_PHOTOS_IN_SUGARSYNC;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
					else if (selectedDevice.getWebStorageType().equals("dropbox")) {
						diviceAnalyticsCode = DEVICE_SAVE_PHOTOS_IN_DROPBOX;

						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
					else if (selectedDevice.getWebStorageType().equals("skydrive")) {
						diviceAnalyticsCode = DEVICE_SAVE_PHOTOS_IN_SKYDRIVE;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
					else if (selectedDevice.getWebStorageType().equals("ndrive")) {
						diviceAnalyticsCode = DEVICE_SAVE_PHOTOS_IN_NDRIVE;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
					else if (selectedDevice.getWebStorageType().equals("vdisk")) {
						diviceAnalyticsCode = DEVICE_SAVE_PHOTOS_IN_VDISK;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
					else if (selectedDevice.getWebStorageType().equals("baidu")) {
						diviceAnalyticsCode = NUMBER_DEVICES_BAIDU_LOCATION_TO_SAVE_PHOTO;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
					else if (selectedDevice.getWebStorageType().equals("box")) {
						diviceAnalyticsCode = NUMBER_DEVICES_BOX_LOCATION_TO_SAVE_PHOTO;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
				}
				else {
					SlinkDevicePhysicalType devicePhysicalType = selectedDevice.getDevicePhysicalType();
					if (devicePhysicalType.equals(SlinkDevicePhysicalType.PC)) {
						diviceAnalyticsCode = DEVICE_SAVE_PHOTOS_IN_PC;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
					else if (devicePhysicalType.equals(SlinkDevicePhysicalType.SPC)) {
						diviceAnalyticsCode = NUMBER_DEVICES_HOME_SYNC_LOCATION_TO_SAVE_PHOTO;
						AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, diviceAnalyticsCode);
					}
				}
				final SharedPreferences.Editor edit = pref.edit();
				edit.putString(AUTO_UPLOAD_DEVICE, selectedDevice.getAliasName());
				edit.commit();
			}
		}
	}

	/**
	 * Logs DEVICE_USING_AUTO_UPLOAD only on the first enable since the flag was last cleared, then
	 * sets the flag.
	 */
	void logAnalyticsDataForAutoUploadEnabledDevice() {
		SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		final boolean isAutoUploadEnabled = pref.getBoolean(AUTO_UPLOAD_ENABLED, false);

		if (!isAutoUploadEnabled) {
			AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, DEVICE_USING_AUTO_UPLOAD);
		}
		final SharedPreferences.Editor edit = pref.edit();

		edit.putBoolean(AUTO_UPLOAD_ENABLED, true);
		edit.commit();

	}

	void logAnalyticsDataForContentTypeSetting(ContentType type) {
		SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		// Stores the ordinal of the last type seen, with UNKNOWN's as the default. VIDEO_ONLY and
		// UNKNOWN record the value without logging an event.
		final int contentTypeCode = pref.getInt(AUTO_UPLOAD_CONTENT_TYPE_SELECTED, ContentType.PHOTO_VIDEO_UNKNOWN.ordinal());
		AnalyticsItemCode analyticsCode = null;

		// Stored values are enum ordinals, so their meaning depends on the declaration order of
		// ContentType. Changing PHOTO_ONLY to PHOTO_VIDEO logs once, and a later reload with
		// PHOTO_VIDEO logs nothing.
		if (contentTypeCode != type.ordinal()) {
			switch (type) {
				case PHOTO_ONLY:
					analyticsCode = DEVICE_ONLY_PHOTO_TO_BE_UPLOADED;
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, analyticsCode);
					break;

				case PHOTO_VIDEO:
					analyticsCode = DEVICE_VIDEO_AND_PHOTO_TO_BE_UPLOADED;
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, analyticsCode);
					break;

				case VIDEO_ONLY:
					break;
				case PHOTO_VIDEO_UNKNOWN:
					break;
				default:
					break;
			}

			final SharedPreferences.Editor edit = pref.edit();

			edit.putInt(AUTO_UPLOAD_CONTENT_TYPE_SELECTED, type.ordinal());
			edit.commit();
		}
	}

	void logAnalyticsDataForNetworkSetting(boolean isNetworkSwitchChecked) {
		final SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		final boolean useMobNw = pref.getBoolean(AUTO_UPLOAD_USE_MOBILE_NETWORKS, false);
		AnalyticsItemCode analyticsCode;

		// Logs only when the switch differs from the stored choice, then stores it; this covers
		// the callbacks that reload fires through setChecked.
		if (useMobNw != isNetworkSwitchChecked) {
			if (isNetworkSwitchChecked) {
				analyticsCode = DEVICE_UPLOAD_CONTENTS_WITH_3G_LTE_WI_FI;
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, analyticsCode);
			}
			else {
				analyticsCode = DEVICE_UPLOAD_CONTENTS_WITH_ONLY_WI_FI;
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, analyticsCode);
			}
			final SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean(AUTO_UPLOAD_USE_MOBILE_NETWORKS, isNetworkSwitchChecked);
			edit.commit();
		}
	}

	/**
	 * Verbose messages are written only when LOG_LEVEL allows the VERBOSE level.
	 */
	void logVerbose(String logMessage) {
		if (LOG_LEVEL.value() <= android.util.Log.VERBOSE) {
			Log.v(TAG, logMessage);
		}
	}

	/**
	 * Function to set the auto uploadScreen focusable property
	 * 
	 * @param status
	 */
	public void setAutoUploadViewsFocusable(boolean status) {
		View storageList = main.findViewById(R.id.storage_spinner);
		View networkSwitch = main.findViewById(R.id.mobile_data_switch);
		View photo = main.findViewById(R.id.photo_button);
		View video = main.findViewById(R.id.video_button);
		View startTime = main.findViewById(R.id.start_date_layout);
		
		
		// Called with false during setup and with true from FocusMoveFromKey once focus first
		// reaches the action bar.
		storageList.setFocusable(status);
		networkSwitch.setFocusable(status);
		photo.setFocusable(status);
		video.setFocusable(status);
		startTime.setFocusable(status);

	}

	/**
	 * Moves Focus from Auto upload settings
	 * 
	 * @param event
	 */
	public boolean FocusMoveFromKey(KeyEvent event) {
		// Returns true when the key was consumed here; false leaves normal focus navigation to
		// handle it.
		boolean flag = false;
		if (getActivity().getCurrentFocus() != null) {
			// Only key-up events move focus; key-down returns false.
			if (event.getAction() != KeyEvent.ACTION_UP) {
				return flag;
			}
			if (!settings.enabled) {
				// The first handled key, in either enabled state, posts a runnable that focuses
				// the action bar, sets mFocusId and makes the content controls focusable. post
				// runs it after the current key event has been handled.
				if (mFocusId == -1) {
					actionBarView.setFocusable(true);
					getActivity().getCurrentFocus().post(new Runnable() {
						public void run() {
							actionBarView.requestFocus();
							mFocusId = 1;
							setAutoUploadViewsFocusable(true);
						}
					});
					flag = true;
				}
				else {
					// While disabled, the content controls are dimmed, so up and down return focus
					// to the action bar and right goes to the on/off switch.
					if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
						actionBarView.setFocusable(true);
						getActivity().getCurrentFocus().post(new Runnable() {
							public void run() {
								actionBarView.requestFocus();
							}
						});
						flag = true;
					}
					else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && switchV != null) {
						switchV.requestFocus();
						flag = true;
					}
					else if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
						// Tab alternates between targets: a focused view without an id moves focus
						// to the switch, and any other view moves it to the action bar.
						if (getActivity().getCurrentFocus().getId() == -1) {

							getActivity().getCurrentFocus().post(new Runnable() {
								public void run() {
									if (switchV != null) {
										switchV.requestFocus();
									}
								}
							});
							flag = true;
						}
						else {
							actionBarView.setFocusable(true);
							getActivity().getCurrentFocus().post(new Runnable() {
								public void run() {
									actionBarView.requestFocus();
								}
							});
							flag = true;
						}
					}
				}
			}
			else {
				// While enabled, only the first key is handled here; later keys return false and
				// use normal focus movement.
				if (mFocusId == -1) {
					actionBarView.setFocusable(true);
					getActivity().getCurrentFocus().post(new Runnable() {
						public void run() {
							actionBarView.requestFocus();
							mFocusId = 1;
							setAutoUploadViewsFocusable(true);
						}
					});
					flag = true;
				}
			}
		}
		return flag;
	}
}
