/*
 * Builds and keeps current a drawer of device and storage panels: an All Devices button, the local
 * device, up to five remote devices, up to three web storages, and a guide for registering phones
 * or tablets. reload() rebuilds every panel from DataModel; it runs on resume, from receivers
 * registered between onStart and onStop, and after dialog and task results. A panel tap goes
 * through showContentsActivity, which posts ContentsActivity.setDevice to the main handler. Each
 * panel's options row records its open state in asp_pref_15 so it survives rebuilds. Power,
 * deregister and sign-out work runs in AsyncTaskFragment subclasses that report to
 * onAsyncTaskStateChanged.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.ui.hover.NotEmptyTextViewHoverEnabler;
import com.bridatix.asp.ui.hover.StateChangingHoverListener;
import com.bridatix.asp.util.AspFileUtils;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.samsung.android.sdk.samsunglink.SlinkStorageUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.IPCNotificationMiniPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the Home experience:
 * 1. All devices
 * 2. Individual devices
 * 3. Storages
 * 4. Storage service connection
 */
public class HomeFragment extends Fragment implements BasicDialogListener, AsyncTaskWatcher, OnFocusChangeListener {
	private static final String TAG = "mfl_HomeFragment";

	/**
	 * Tags for the task fragments. The turn-on tag has the device id appended, so one wake-up task
	 * can run per device; turn-off and deregister each use a single shared tag.
	 */
	private static final String DEREGISTER_TASK_FRAGMENT_TAG = "deregisterTaskFragment";
	private static final String TURN_ON_TASK_FRAGMENT_TAG = "turnOnTaskFragment";
	private static final String TURN_OFF_TASK_FRAGMENT_TAG = "turnOffTaskFragment";
	/**
	 * Request code used for each RegisterHelpActivity launch from this fragment.
	 */
	private static final int REQUEST_CODE = 1000;

	/**
	 * Bundle key for a device id in dialog extras and task fragment arguments. The three task
	 * fragments read it back in doInBackground, and onDialogResult reads it from the extras.
	 */
	private static final String DEVICE_ID_ARG = "deviceId";
	/**
	 * Request codes matched in onDialogResult. The value 1002 is also
	 * REQUEST_CODE_STORAGE_SIGN_IN, which is the code the storage sign-out dialog is shown with.
	 * Its result therefore lands in the DEREGISTER_STORAGE_DIALOG_REQUEST_CODE case.
	 */
	private static final int DEREGISTER_DEVICE_DIALOG_REQUEST_CODE = 1001;
	private static final int DEREGISTER_STORAGE_DIALOG_REQUEST_CODE = 1002;

	/**
	 * Number of storage panels, storage1_layout to storage3_layout. reload fills at most this many
	 * and shows the add button only while fewer storages are signed in.
	 */
	private static final int MAX_ALLOWED_CLOUD_STORAGE = 3;

	/**
	 * aspLog writes only when this level's value is at or below Log.DEBUG.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	private static final Logger logger = LoggerFactory.getLogger(HomeFragment.class);

	@Deprecated
	public static final String BROADCAST_HOME_REFRESH = HomeFragment.class.getName() + "_BROADCAST_HOME_REFRESH";
	public static final String LIST_SKIP_DEVICES_IN_REGISTER_GUIDE = "SKIP_DEVICE_LIST";
	/**
	 * asp_pref_15 keys that record the open options row: its panel view id, the device id and
	 * alias, and whether it is open. Every close path resets all four, to -1, null, false and -1.
	 */
	public static String DRAWER_OPTION_DRAWER_ID = "drawer_option_drawer_id";
	public static String DRAWER_OPTION_MENU_DEVICE_ID = "drawer_option_menu_device_id";
	public static String DRAWER_OPTION_MENU_DEVICE_NAME = "drawer_option_menu_device_name";
	public static String DRAWER_OPTION_MENU_OPENED = "drawer_option_menu_opened";
	
	/**
	 * True while the storage notice dialog is up, so repeated taps on a storage panel do not stack
	 * a second dialog. Both the OK button and the dismiss listener clear it.
	 */
	private boolean isCloudStorageNotificationShow = false;
	/**
	 * Storage id compared against signed-in storages; when a signed-in storage matches, it is
	 * reset to -1. It is static, so one value is shared by all instances.
	 */
	private static int storageSigningInId = -1;
	protected static final int NAME_MAX_LENGTH = 40;

	/**
	 * Tracks whether the overlay_dialog_layout overlay is showing. showLoading and hideLoading use
	 * it so each touches the view only on a change.
	 */
	private boolean loading = false;
	/**
	 * Saved and restored under DIALOG_CHECKED_KEY across instance state.
	 */
	private boolean isChecked = false;

	/**
	 * Signed-in web storages, replaced by a new list on every reload. A storage's index here is
	 * its panel index in updateStorage and findPanelByDevice.
	 */
	private ArrayList<IDevice> mStorages = new ArrayList<IDevice>();
	/**
	 * Remote devices in panel order after sorting, cleared and refilled by loadDeviceList. Index 0
	 * goes to device2_layout.
	 */
	private final ArrayList<IDevice> mRemotes = new ArrayList<IDevice>();
	/**
	 * Wearables, matched to a host panel by peer id in findValidWearableDevice.
	 */
	private final ArrayList<IDevice> mWearables = new ArrayList<IDevice>();

	/**
	 * Copied from AttachmentActivity in onCreate. Any value other than ATTACH_MODE_NONE makes
	 * isAttachmentMode true, which narrows what panel taps do.
	 */
	private int mAttachmentMode = AttachmentActivity.ATTACH_MODE_NONE;
	/**
	 * Id of the device whose panel is drawn activated. 0 means nothing is selected yet, and reload
	 * then picks the All Devices device. It is saved as selected_device in instance state.
	 */
	private int mSelectedDeviceId = 0;
	/**
	 * Set while a storage sign-out runs in the background, so panel binds keep the storage spinner
	 * up until onPostExecute clears it.
	 */
	private boolean isStorageSigningOut = false;
	/**
	 * The storage1 panel after convertItemToAddStorage has restyled it as the add entry.
	 */
	View mAddStorageItem = null;

	/**
	 * Request codes for the storage picker and storage sign-in activities. They share the values
	 * 1001 and 1002 with the dialog request codes above.
	 */
	private static final int REQUEST_CODE_ADD_STORAGE = 1001;
	private static final int REQUEST_CODE_STORAGE_SIGN_IN = 1002;
	/**
	 * asp_pref_15 key for whether the generic register guide is shown. It defaults to true and is
	 * set false once the user confirms dismissing a guide entry.
	 */
	private static final String IS_SHOW_REGISTER_GUIDE = "IS_SHOW_REGISTER_GUIDE";

	/**
	 * Runnable that hides the overlay after the delay in showLoading(int). It is created once and
	 * reused.
	 */
	private Runnable mDelayedRunnable;
	/**
	 * Last runnable posted by showContentsActivity to switch the activity's device.
	 */
	private Runnable mDelaySetDevice;
	
	/**
	 * Panel ids indexed by a storage's position in mStorages.
	 */
	private final static int[] STORAGE_VIEW_ID = new int[] {R.id.storage1_layout,
		R.id.storage2_layout, R.id.storage3_layout};
	/**
	 * Panel ids indexed by position in mRemotes. The local device has its own device1_layout
	 * outside this table, so mRemotes index 0 maps to device2_layout.
	 */
	private final static int[] DEVICE_VIEW_ID = new int[] {R.id.device2_layout,
		R.id.device3_layout, R.id.device4_layout,
		R.id.device5_layout, R.id.device6_layout};
	
	/**
	 * Used by showOptionPanel to scroll an opened panel into view.
	 */
	private ScrollView mScrollView = null;

	/**
	 * These receivers hold the fragment weakly through WeakReferencingBroadcastReceiver. They are
	 * registered in onStart and unregistered in onStop, so reloads from broadcasts only happen
	 * while the fragment is started.
	 */
	private final DeviceListChangedReceiver mDeviceListChangedReceiver = new DeviceListChangedReceiver(this);
	private final DeviceStateChangeReceiver deviceStateChangeReceiver = new DeviceStateChangeReceiver(this);
	private final NtsInitializingStateChangeReceiver ntsInitializingStateChangedListener = new NtsInitializingStateChangeReceiver(this);
	/**
	 * Handler on the thread that creates the fragment. It runs device switches and the delayed
	 * overlay hide.
	 */
	private final Handler mHandler = new Handler();
	private final CloudAuthenticationFailedReceiver mSignInAuthFailure = new CloudAuthenticationFailedReceiver(this);

	// ********************************************************************
	// Helper Methods
	// ********************************************************************

	private void aspLog(String text) {
		// Debug output is gated on the class-wide level, so changing LOG_LEVEL turns every aspLog
		// call on or off at once.
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, text);
		}
	}

	// ********************************************************************
	// Android Lifecycle Methods
	// ********************************************************************

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is not retained. A configuration change builds a new fragment, and the
		// selection comes back through onSaveInstanceState.
		setRetainInstance(false);

		// Determine if attachment mode
		final Activity activity = getActivity();
		// Other hosts leave the mode at ATTACH_MODE_NONE.
		if (activity instanceof AttachmentActivity) {
			mAttachmentMode = ((AttachmentActivity) activity).getAttachmentMode();
		}
	}

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without attaching, because the framework adds the returned view to container
		// itself.
		final View rootView = inflater.inflate(R.layout.home_fragment, container, false);
		
		mScrollView = (ScrollView) rootView.findViewById(R.id.ScrollView_layout);
		
		// for Marquee
		rootView.findViewById(R.id.registered_device_text).setSelected(true);
		rootView.findViewById(R.id.registered_storage_text).setSelected(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
		// After a restore, the saved selection wins. Only a fresh start asks the hosting
		// ContentsActivityInterface.
		if (savedInstanceState != null) {
			mSelectedDeviceId = savedInstanceState.getInt("selected_device");
			isChecked = savedInstanceState.getBoolean(DIALOG_CHECKED_KEY);
		} else {
			// With at most one registered device there is nothing to choose, so the local device
			// is selected and its contents opened at once. Otherwise the host's current device is
			// taken as the selection.
			if (getActivity() instanceof ContentsActivityInterface) {
				// We are in landscape mode with device sidebar and contents
				if (getNumberOfActiveDevices() <= 1) {
					mSelectedDeviceId = DataModel.getInstance().getLocalDevice().getId();
					showContentsActivity(DataModel.getInstance().getLocalDevice());
				} else {
					mSelectedDeviceId = ((ContentsActivityInterface) getActivity()).getDevice().getId();
				}
			}
		}
		// hideLoading acts only when loading is set, and a new instance starts with it false.
		hideLoading();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Device list and state changes arrive through the local broadcast manager. The cloud
		// authentication failure broadcast is system-wide and is accepted only from senders
		// holding the permission named in the call.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeviceListChangedReceiver,
				new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceStateChangeReceiver,
				new IntentFilter("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));
		getActivity().registerReceiver(
				mSignInAuthFailure,
				new IntentFilter("com.samsung.android.sdk.samsunglink.SlinkConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE"),
				"com.samsung.android.sdk.samsunglink.permission.BROADCAST_SAMSUNG_LINK", null);
		// Initializing-state changes only toggle the device status spinner, through
		// updateDeviceStatusLoading.
		getActivity().registerReceiver(ntsInitializingStateChangedListener,
				new IntentFilter("com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED"));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up changes made while the fragment was stopped and its
		// receivers were unregistered.
		reload();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart. Each receiver must be unregistered with the same manager or context it
		// was registered with.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeviceListChangedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceStateChangeReceiver);
		getActivity().unregisterReceiver(mSignInAuthFailure);
		getActivity().unregisterReceiver(ntsInitializingStateChangedListener);
	}

	
	/**
	 * Fills mStorages with WEB_STORAGE devices that have finished setup. A new list replaces the
	 * old one, so a reference taken before the call keeps the old contents.
	 */
	private void loadStorageList() {
		final IDataModel dataModel = DataModel.getInstance();

		mStorages = new ArrayList<IDevice>();
		final List<IDevice> storageDevicesInDataModel = dataModel.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);
		for (final IDevice device : storageDevicesInDataModel) {
			if (!device.getPendingSetup()) { // skips pending setup cloud account
				mStorages.add(device);
			}
		}
		// reload sorts again with DEVICE_COMPARATOR when the list is not empty. Collections.sort
		// is stable, so this order survives only among storages tied under that second comparator.
		Collections.sort(mStorages, DeviceSorter.STORAGE_DEVICE_COMPARATOR);
	}

	/**
	 * Splits DataModel devices into mRemotes (SLINK transport or TV physical type) and mWearables
	 * (WEARABLE_DEVICE). The three checks are separate ifs, and each one that matches adds the
	 * device.
	 */
	private void loadDeviceList() {
		final IDataModel dataModel = DataModel.getInstance();

		mRemotes.clear();
		mWearables.clear();

		for (final IDevice device : dataModel.getDevices()) {
			if (device.getDeviceTransportType() == SlinkDeviceTransportType.SLINK) {
				Log.d(TAG, "SLINK : device name : " + device.getDisplayName());
				mRemotes.add(device);
			}
			if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.TV) {
				Log.d(TAG, "TV : device name : " + device.getDisplayName());
				mRemotes.add(device);
			}
			if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.WEARABLE_DEVICE) {
				Log.d(TAG, "WEARABLE : device name : " + device.getDisplayName());
				mWearables.add(device);
			}
		}
		
	}


	/**
	 * Launches the storage picker with no storage type preselected (null). It asks for the app
	 * theme and marks the intent as external. The activity starts it, so the result is delivered
	 * to the activity's onActivityResult with REQUEST_CODE_ADD_STORAGE.
	 */
	private void showAvailableStorageDialog() {
		final Context context = getActivity();
		if (context != null) {
			final Intent intent = SlinkStorageUtils.getInstance(getActivity()).createStorageSignInIntent(null);
			intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
			intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
			if (getActivity() != null) {
				getActivity().startActivityForResult(intent, REQUEST_CODE_ADD_STORAGE);
			}
		}
	}


	/**
	 * User-driven refresh. It shows the overlay for 1000 ms and rebuilds from the data already in
	 * DataModel, then asks the portal for a wake-up push and the network manager for a refresh.
	 */
	public void refresh() {
		showLoading(1000);
		reload();
		SlinkFrameworkUserPortal.getInstance(getActivity()).sendWakeupPushInBackground();
		SlinkNetworkManager.getInstance(getActivity()).requestRefresh();
	}

	/**
	 * Rebuilds every panel from DataModel in a fixed order: storages and their storage_slot_N
	 * prefs, the All Devices button, the local device, the remote panels, the title, the register
	 * guide, then focus links. It returns early while the view does not exist, so calls before
	 * onCreateView or after the view is destroyed do nothing.
	 */
	@SuppressLint({ "DefaultLocale", "CommitPrefEdits" })
	private void reload() {
		final View topView = getView();
		if (topView == null) {
			aspLog("HomeFragment reload() -- WARNING: view is not ready yet, skipping");
			return;
		}
		int remoteDevicesCount = 0;
		
		// Hides the storage spinner first. updateStorage turns it back on for any signed-in
		// storage whose capacity is not loaded yet.
		showStorageProgressSpinner(false);

		//----------------------------------------------------
		//	storages (slinkweb)
		//----------------------------------------------------
	
		loadStorageList();
		
		int size = mStorages.size();
		
		// All slot writes go into this one editor and are committed together after the storage
		// section.
		final SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		final Editor editStorageSlot = pref.edit();

		// Only the first storage panel starts visible; updateStorage makes the other two visible
		// as it fills them.
		topView.findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
		topView.findViewById(R.id.storage2_layout).setVisibility(View.GONE);
		topView.findViewById(R.id.storage3_layout).setVisibility(View.GONE);

		// With no storages, all three slots are cleared and the first panel becomes the add entry.
		// The separate add button is hidden, since the panel does the same job.
		if (size == 0) {

			editStorageSlot.putString("storage_slot_0", null);
			editStorageSlot.putString("storage_slot_1", null);
			editStorageSlot.putString("storage_slot_2", null);

			final View add = topView.findViewById(R.id.storage1_layout);
			add.findViewById(R.id.wearable_device_layout).setVisibility(View.GONE);
			
			itemToAddStorage(topView, View.GONE);
			convertItemToAddStorage(add);
			
		} else {
			// Second sort, by DEVICE_COMPARATOR. The first sort in loadStorageList only breaks
			// ties left by this one.
			Collections.sort(mStorages, DeviceSorter.DEVICE_COMPARATOR);
			
			// storage_slot_N records the web storage type shown in panel N. Slots 1 and 2 are
			// cleared first, and each filled panel then overwrites its own key in updateStorage.
			editStorageSlot.putString("storage_slot_1", null);
			editStorageSlot.putString("storage_slot_2", null);
			// Example: four signed-in storages fill panels 0 to 2, and the fourth gets no panel.
			// With two storages, slots 0 and 1 are written, and slot 2 stays null from the clear
			// above.
			for (int i = 0; i < size && i < MAX_ALLOWED_CLOUD_STORAGE; i++) {
				updateStorage(i, editStorageSlot);
			}

			// Show a + button if fewer than the number supported have been signed in.
			itemToAddStorage(topView, (size < MAX_ALLOWED_CLOUD_STORAGE) ? View.VISIBLE : View.GONE);
		}
		// AspFileUtils.commitSharedPreference persists the slot keys written above.
		AspFileUtils.commitSharedPreference(editStorageSlot);

		//----------------------------------------------------
		//	devices (Device + Remotes)
		//----------------------------------------------------
		final IDataModel dataModel = DataModel.getInstance();
		
		// Chooses between the status spinner and the refresh button before the device lists are
		// rebuilt. The choice depends only on SLINK devices and the network manager state.
		updateDeviceStatusLoading();
		
		loadDeviceList();
		
		// size is reused from here on: it now counts remote devices, not storages.
		size = mRemotes.size();

		// the All Devices button
		final View view = topView.findViewById(R.id.all_device_layout);
		// Everything below, including all device panels, depends on the layout having an
		// all_device_layout view.
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			// update & bind to menu
			IDevice allDevice = dataModel.getAllDevicesDevice();
			// An id of 0 means nothing is selected yet, so All Devices becomes the selection on
			// the first pass.
			if (mSelectedDeviceId == 0)
				mSelectedDeviceId = allDevice.getId();
			view.setActivated(allDevice.getId() == mSelectedDeviceId);

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With more than one registered device, the button opens the combined view.
					// Otherwise it opens the PC page of the register help.
					if (getNumberOfActiveDevices() > 1) {
						showContentsActivity(dataModel.getAllDevicesDevice());
					} else {
						Intent intent = new Intent(getActivity(), RegisterHelpActivity.class);
						intent.putExtra("registered_device_help_page", "PC");
						if (getActivity() != null)
							getActivity().startActivityForResult(intent, REQUEST_CODE);
					}
				}
			});

			ImageButton refreshButton = (ImageButton)topView.findViewById(R.id.refresh_button);
			if(refreshButton!=null){
				refreshButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						refresh();
					}
				});
			}
			
			// The local device goes into device1_layout (index 0). Remote panels are hidden, and
			// then only as many as there are remotes are shown again below.
			if (topView.findViewById(R.id.device1_layout) != null) {
				// update the local device Device
				IDevice device = dataModel.getLocalDevice();

				updateDevice(0, device, true);

				topView.findViewById(R.id.device2_layout).setVisibility(View.GONE);
				topView.findViewById(R.id.device3_layout).setVisibility(View.GONE);
				topView.findViewById(R.id.device4_layout).setVisibility(View.GONE);
				topView.findViewById(R.id.device5_layout).setVisibility(View.GONE);
				topView.findViewById(R.id.device6_layout).setVisibility(View.GONE);

				if(	size != 0 ){

					// Example: three remotes show device2 to device4. A sixth remote has no panel,
					// and updateDevice's default case receives index 6 for it.
					if (size >= 1) { topView.findViewById(R.id.device2_layout).setVisibility(View.VISIBLE); }
					if (size >= 2) { topView.findViewById(R.id.device3_layout).setVisibility(View.VISIBLE); }
					if (size >= 3) { topView.findViewById(R.id.device4_layout).setVisibility(View.VISIBLE); }
					if (size >= 4) { topView.findViewById(R.id.device5_layout).setVisibility(View.VISIBLE); }
					if (size >= 5) { topView.findViewById(R.id.device6_layout).setVisibility(View.VISIBLE); }
					
					
					// update or clear each of the remote Devices
					updateDevice(1, null, false);
					updateDevice(2, null, false);
					updateDevice(3, null, false);
					updateDevice(4, null, false);
					updateDevice(5, null, false);
					
					// Remote panels 1 to 5 have just been reset with show false, so a panel left
					// from a reload with more devices shows no stale content. The list is sorted
					// only after those resets.
					Collections.sort(mRemotes, DeviceSorter.DEVICE_COMPARATOR);
					
					// Once the first TV in the sorted list has been drawn, every later entry has
					// its panel hidden instead. A TV among those entries also sets
					// UIContext.mRegisteredTvIsOffScreen. Example: sorted [PC, TV, phone] fills
					// device2 and device3, and device4 is set GONE.
					boolean isDuplicatedTV = false;
					for (int i = 1; i <= mRemotes.size(); i++) {
						device = mRemotes.get(i - 1);
						if (isDuplicatedTV) {
							int rid = 0;
							// Maps the 1-based list position to the same panel updateDevice uses
							// for that index. Positions beyond 5 have no panel and are only
							// logged.
							switch (i) {
							case 1:
								rid = R.id.device2_layout;
								break;
							case 2:
								rid = R.id.device3_layout;
								break;
							case 3:
								rid = R.id.device4_layout;
								break;
							case 4:
								rid = R.id.device5_layout;
								break;
							case 5:
								rid = R.id.device6_layout;
								break;
							default:
								Log.d(TAG, "isDuplicatedTV Bad device i:" + i);
								break;
							}
							if (rid != 0) {
								if (device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
									// Flag the registered TV as off screen
									final UIContext context = UIContext.getInstance();
									context.mRegisteredTvIsOffScreen = true;
								}
								Log.d(TAG, "duplicated TV device. device layout should be changed to gone.");
								topView.findViewById(rid).setVisibility(View.GONE);
							}
						} else {
							// Only non-TV remotes add to remoteDevicesCount, which decides below
							// whether the register guide is shown.
							if (device.getDevicePhysicalType() != SlinkDevicePhysicalType.TV) {
								updateDevice(i, device, true);
								remoteDevicesCount++;
							} else {
								updateDevice(i, device, true);
								isDuplicatedTV = true;
							}
						}
					}
				}

				// The title follows the selected device. An id no longer in the model gives null,
				// and the title is left unchanged.
				IDevice selectedDevice = dataModel.getDeviceById(mSelectedDeviceId);
				if (selectedDevice != null && getActivity() != null) {
					getActivity().setTitle(selectedDevice.getDisplayName());
				}
				
				final LinearLayout devicesToGuideLayout = (LinearLayout) topView.findViewById(R.id.devices_to_guide);
				// Cleared before showDisableDevices rebuilds it, so entries from earlier reloads
				// do not pile up when the guide is skipped.
				devicesToGuideLayout.removeAllViews();

				// device register guide
				if( remoteDevicesCount < 5 )
					showDisableDevices(topView);
				else
					topView.findViewById(R.id.device_help_layout_register).setVisibility(View.GONE);

				// Focus links are set last because they depend on which panels are visible after
				// this rebuild.
				setViewFocus();
			}
		}
	}
	

	/**
	 * Counts DataModel devices whose transport is not UNREGISTERED. The All Devices button and
	 * onActivityCreated treat a count above 1 as a real choice between devices.
	 */
	private int getNumberOfActiveDevices() {
		final IDataModel dataModel = DataModel.getInstance();
		int count = 0;
		for (final IDevice device : dataModel.getDevices()) {
			if (device.getDeviceTransportType() != SlinkDeviceTransportType.UNREGISTERED) {
				count++;
			}
		}
		return count;
	}


	/**
	 * Builds the register guide. Among unregistered phones and tablets whose guide is not hidden,
	 * only the most recently registered phone and the most recently registered tablet get entries,
	 * and the rest are marked guide-hidden. With no candidates, it shows the generic guide
	 * instead, unless IS_SHOW_REGISTER_GUIDE has been turned off.
	 */
	private void showDisableDevices(final View regView) {
		final LinearLayout devicesToGuideLayout = (LinearLayout) regView.findViewById(R.id.devices_to_guide);

		devicesToGuideLayout.removeAllViews();

		final List<IDevice> unregisteredDevices = DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.UNREGISTERED);

		List<IDevice> disabledDevices = new ArrayList<IDevice>();
		// Candidates are unregistered devices of type DEVICE_PHONE or DEVICE_TAB whose guide is
		// not hidden yet.
		for (final IDevice disableDevice : unregisteredDevices) {
			if (!disableDevice.isRegisterGuideHidden()
					&& (disableDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE
							|| disableDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB )) {
				disabledDevices.add(disableDevice);
			}
		}
		
		if (disabledDevices.size() > 0) {

			// Sorts by registration date, newest first: a larger time sorts ahead. Example: times
			// 300 and 100 compare to -1, so 300 comes first.
			Collections.sort(disabledDevices, new Comparator<IDevice>() {
				@Override
				public int compare(final IDevice lhs, final IDevice rhs) {
					// Sort from most recently registered to least recently registered
					final long leftTime = lhs.getRegistrationDate();
					final long rightTime = rhs.getRegistrationDate();
					return leftTime < rightTime ? 1 : leftTime > rightTime ? -1 : 0;
				}
			});

			IDevice latestRegisteredPhone = null;
			IDevice latestRegisteredTablet= null;

			// After the sort, the first phone and the first tablet met are the newest of each
			// type.
			for (final IDevice disableDevice : disabledDevices) {
				if (latestRegisteredPhone == null
						&& disableDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE) {
					latestRegisteredPhone = disableDevice;
				}
				if (latestRegisteredTablet == null
						&& disableDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
					latestRegisteredTablet = disableDevice;
				}
			}

			if (latestRegisteredPhone != null) {
				disabledDevices.remove(latestRegisteredPhone);
			}
			if (latestRegisteredTablet != null) {
				disabledDevices.remove(latestRegisteredTablet);
			}
			
			// Every other candidate is marked guide-hidden on the device, so the filter above
			// drops it on later reloads.
			for (final IDevice disableDevice : disabledDevices) {
				if(!disableDevice.isRegisterGuideHidden()){
					disableDevice.setRegisterGuideHidden(true);
				}
			}
			
			// The list is refilled with just the chosen phone, then the chosen tablet: at most two
			// entries.
			disabledDevices.clear();
			if (latestRegisteredPhone != null) {
				disabledDevices.add(latestRegisteredPhone);
			}
			if (latestRegisteredTablet != null) {
				disabledDevices.add(latestRegisteredTablet);
			}

			int deviceIndex = 1;

			for (final IDevice diableDevice : disabledDevices) {

				// The generic guide is hidden as soon as any device entry is added.
				regView.findViewById(R.id.device_help_layout_register).setVisibility(View.GONE);

				int deviceIcon;
				if (diableDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE) {
					deviceIcon = R.drawable.drawer_banner_phone;
				} else if (diableDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
					deviceIcon = R.drawable.drawer_banner_tab;
				} else {
					continue;
				}

				final LinearLayout disableDeviceLayout = (LinearLayout) View.inflate(getActivity(), R.layout.device_disable, null);
				final TextView deviceName = (TextView) disableDeviceLayout.findViewById(R.id.device_name);
				final ImageView deviceImage = (ImageView) disableDeviceLayout.findViewById(R.id.device_image);
				deviceName.setText(diableDevice.getDeviceModelName());
				deviceImage.setImageResource(deviceIcon);

				// Tapping an entry opens the Phone page of the register help. Its cancel view
				// instead asks for confirmation, with the device id in the extras; onDialogResult
				// handles that under delete_register_guide_confirm.
				disableDeviceLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), RegisterHelpActivity.class);
						intent.putExtra("registered_device_help_page", "Phone");
						if (getActivity() != null) {
							getActivity().startActivityForResult(intent, REQUEST_CODE);
						}
					}
				});
				// The id is stored with putLong, and onDialogResult reads it with getLong, so both
				// sides must keep the same type.
				final long deviceId = diableDevice.getId();
				final View.OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle extra = new Bundle();
						extra.putLong("deviceId", deviceId);
						showConfirmDeleteDisableDevice(extra);
					}
				};
				final View cancelView = disableDeviceLayout.findViewById(R.id.device_help_cancel);
				cancelView.setOnClickListener(listener);
				devicesToGuideLayout.addView(disableDeviceLayout);

				deviceIndex++;
			}
		} else {
			SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			boolean isShowRegisterGuide = pref.getBoolean(IS_SHOW_REGISTER_GUIDE, true);

			final View guideView = regView.findViewById(R.id.device_help_layout_register);

			if (isShowRegisterGuide) {
				// The cancel view passes null extras, so confirming only turns off
				// IS_SHOW_REGISTER_GUIDE and hides no single device.
				guideView.findViewById(R.id.device_help_cancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showConfirmDeleteDisableDevice(null);
					}
				});

				guideView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), RegisterHelpActivity.class);
						intent.putExtra("registered_device_help_page", "PC");
						if (getActivity() != null) {
							getActivity().startActivityForResult(intent, REQUEST_CODE);
						}
					}
				});
			}

			// hide register guide view if there are 6 or more devices.
			guideView.setVisibility((isShowRegisterGuide && mRemotes.size() < 6) ? View.VISIBLE : View.GONE);
			
			if (!isShowRegisterGuide) {
				switch (mRemotes.size()) {
				case 0:
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shows or hides the separate add-storage image button and binds it to the storage picker plus
	 * an analytics event. It does nothing when the layout has no add_storage view.
	 */
	private void itemToAddStorage(final View topView, final int visibility) {
		final ImageButton addStorageBtn = (ImageButton) topView.findViewById(R.id.add_storage);
		if (addStorageBtn != null) {
			topView.findViewById(R.id.storage1_layout);
			addStorageBtn.setVisibility(visibility);
			addStorageBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					showAvailableStorageDialog();
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.DRAWER, AnalyticsItemCode.SELECT_STORAGE_ADD_BUTTON);
				}
			});
		}
	}

	
	/**
	 * Make an Item look like the 'Add Storage' option
	 */
	private void convertItemToAddStorage(final View item) {
		// Called from reload only when no storage exists. updateStorage sets these same views
		// again when the panel later holds a real storage.
		mAddStorageItem = item;
		mAddStorageItem.setActivated(false);
		TextView name = (TextView) mAddStorageItem.findViewById(R.id.device_name);
		name.setText(R.string.add_service);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.device_allcontent_name_text_size));
		((ImageView) mAddStorageItem.findViewById(R.id.device_image)).setImageResource(R.drawable.icn_add_storage);
		mAddStorageItem.findViewById(R.id.device_capacity).setVisibility(View.GONE);
		mAddStorageItem.findViewById(R.id.camera_image).setVisibility(View.GONE);
		mAddStorageItem.setOnHoverListener(new StateChangingHoverListener(getActivity(),
				new NotEmptyTextViewHoverEnabler(name)));
		final ImageView spinner = (ImageView) mAddStorageItem.findViewById(R.id.drawer_item_spinner);
		final View options = mAddStorageItem.findViewById(R.id.device_options_layout);
		options.setVisibility(View.GONE);
		spinner.setImageResource(R.drawable.drawer_option_icn_selector);
		spinner.findViewById(R.id.drawer_item_spinner).setVisibility(View.GONE);

		// Ensure that the view is enabled so it can be clicked to enable
		// the storage service
		mAddStorageItem.setEnabled(true);
		mAddStorageItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The panel disables itself on tap, so a second tap cannot launch the picker
				// twice. The setEnabled(true) above re-enables it on the next reload that again
				// finds no storage.
				v.setEnabled(false);
				showAvailableStorageDialog();
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.DRAWER, AnalyticsItemCode.SELECT_STORAGE_ADD_BUTTON);
			}
		});
	}

	/**
	 * Finds the panel currently bound to a device: by its position in mStorages or mRemotes, or
	 * device1_layout for the local device. It returns null when the view is gone, when the device
	 * is in neither list, or when its index is past the panel tables, e.g. the fourth storage
	 * (index 3) or the sixth remote (index 5). The lists reflect the last reload.
	 */
	private View findPanelByDevice(final IDevice device) {
		final View topView = getView();
		if (topView == null) {
			return null;
		}

		View view = null;
		int index;

		if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
			index = mStorages.indexOf(device);
			if (index >= 0 && index < STORAGE_VIEW_ID.length) {
				final View root = topView.findViewById(R.id.home_layout);
				view = root.findViewById(STORAGE_VIEW_ID[index]);
				Log.e("HomeFrament", "findPanelByDevice " + index);
			}
		} else {
			final View root = topView.findViewById(R.id.home_layout);

			if (device.isLocalDevice()) {
				view = root.findViewById(R.id.device1_layout);				
			}else{
				index= mRemotes.indexOf(device);
				if (index >= 0 && index < DEVICE_VIEW_ID.length) {
					view = root.findViewById(DEVICE_VIEW_ID[index]);				
				}
			}
		}
		return view;
	}
	
	/**
	 * Binds mStorages[storageIndex] to its panel: name, icon, auto upload marker, capacity or
	 * login prompt, and the click and options handlers. It also writes storage_slot_<index> with
	 * the storage type into the caller's editor, which reload commits. Any index of 2 or above
	 * maps to storage3_layout; reload passes only 0 to 2.
	 */
	private void updateStorage(final int storageIndex, final Editor prefsEditor) {
		
		final IDevice device = mStorages.get(storageIndex);
		final View topView = getView();

		final int panelId;
		switch (storageIndex) {
		case 0: panelId = R.id.storage1_layout; break;
		case 1: panelId = R.id.storage2_layout; break;
		default: panelId = R.id.storage3_layout; break;
		}

		// Precondition: reload has already confirmed that getView is not null.
		final View panel = topView.findViewById(panelId);

		// make sure the panel is visible
		panel.setVisibility(View.VISIBLE);

		panel.findViewById(R.id.wearable_device_layout).setVisibility(View.GONE);
		
		final TextView text = (TextView)panel.findViewById(R.id.device_name);
		text.setText(device.getAliasName());
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.device_allcontent_name_text_size));
		Log.e("HomeFragment ", "updateStorage" + text);
	
		final ImageView img = (ImageView) panel.findViewById(R.id.device_image);
		SlinkImageLoaderSingleton.getInstance(getActivity()).loadDeviceIcon(device.getId(),
				SlinkMediaStore.Device.IconSize.SMALL, SlinkMediaStore.Device.IconTheme.LIGHT, new int[0], img);
		
		final View autoUploadImgView = panel.findViewById(R.id.camera_image);
		final int autoUploadVisibility = AutoUploadManager.getInstance(getActivity()).isAutoUploadDevice(device) ? View.VISIBLE
				: View.GONE;
		autoUploadImgView.setVisibility(autoUploadVisibility);

		final TextView total = ((TextView) panel.findViewById(R.id.device_capacity));

		if (device.isWebStorageSignedIn()) {
			// we are in the middle of signing in to a storage
			if (device.getId() == storageSigningInId) {
				// resetting this value because it was signed in successfully
				storageSigningInId = -1;
			}
			
			// Once loaded, capacity shows as used and total joined by a slash. A capacity of 0 or
			// less counts as not loaded, so the text is hidden and the shared spinner is shown.
			if(thisSignedInStorageHasCompletedLoading(device)){
				total.setVisibility(View.VISIBLE);
				
				String usedString = UiUtils.formatShortFileSize(getActivity(), device.getUsedCapacityInBytes());
				String totalString = UiUtils.formatShortFileSize(getActivity(), device.getCapacityInBytes());
				
				String combined = String.format("%s/%s", usedString, totalString);
				total.setText(combined);
			}
			else{
				showStorageProgressSpinner(true);
				total.setVisibility(View.GONE);
			}
			

			// A storage panel is drawn activated only when it is the selected device.
			panel.setActivated(device.getId() == mSelectedDeviceId);
			
			// don't hide the progress spinner if some of the other storages are still loading or if we are currently signing out of a service
			if(allSignedInStoragesHaveCompletedLoading() && !isStorageSigningOut()){
				showStorageProgressSpinner(false);
			}
		}
		else {
			// Signed-out storages show the login prompt in the capacity line, and tapping them
			// starts sign-in.
			total.setVisibility(View.VISIBLE);
			total.setText(getString(R.string.home_login));
		}

		panel.setEnabled(true);
		panel.setOnHoverListener(new StateChangingHoverListener(getActivity(),
				new EllipsizedTextViewsHoverEnabler(text, total)));
		// In attachment mode, only signed-in storages respond, and they open directly. Otherwise,
		// a signed-in storage opens after a notice unless its do-not-show flag is set. A
		// signed-out storage launches sign-in for its own storage type.
		panel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (isAttachmentMode()) {
					if (device.isWebStorageSignedIn()) {
						// In attachment mode, show only the contents portion
						showContentsActivity(device);
					}
				} else {
					if (device.isWebStorageSignedIn()) {

										
						if(device.getId() == storageSigningInId){
							// resetting this value because it was signed in successfully
							storageSigningInId = -1;
						}
						// Pressing OK stores the checkbox state on the device, so a ticked box
						// makes later taps go straight to showContentsActivity.
						if(!device.doNotShowCloudStorageNotification()){
							if(!isCloudStorageNotificationShow){
								AlertDialog.Builder dialogBuiler = new AlertDialog.Builder(getActivity());
								
								View dnsView = LayoutInflater.from(getActivity()).inflate(R.layout.do_not_show_again_dialog, null);
								TextView title = (TextView) dnsView.findViewById(R.id.title);
								TextView dialogText = (TextView) dnsView.findViewById(R.id.do_not_show_textview_id);
								String dialogMsg = getResources().getString(R.string.loads_only_contents_do_not_show_again_notification, device.getAliasName());
								
								title.setText(R.string.common_popup_notification);
								dialogText.setText(dialogMsg);
								
								dialogBuiler.setView(dnsView);
								
								final CheckBox cbDoNotShowAgain = (CheckBox) dnsView.findViewById(R.id.do_not_show_checkbox_id);
								cbDoNotShowAgain.setSelected(false);
								UiUtils.addClickListener(cbDoNotShowAgain);
								
								final Button okButton = (Button) dnsView.findViewById(R.id.ok_button);
								Button cancelButton = (Button) dnsView.findViewById(R.id.cancel_button);
								cancelButton.setVisibility(View.GONE);
								// Cancel is hidden, and OK is stretched to fill the row with
								// weight 1.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								params.weight=1;
								okButton.setLayoutParams(params);
								
								final AlertDialog alertDialog = dialogBuiler.create();
								
								// Set before the dialog is shown. Both the OK handler and the
								// dismiss listener reset it, so the guard clears on either path.
								isCloudStorageNotificationShow = true;
								okButton.setText(R.string.common_popup_confirm);
								okButton.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										device.setdoNotShowCloudStorageNotification(cbDoNotShowAgain.isChecked());
										DataModel.getInstance();
										showContentsActivity(device);
										isCloudStorageNotificationShow = false;
										alertDialog.dismiss();
									}
								});
								final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
								// ASPApplication.showDialog receives the dismiss listener that
								// clears the guard.
								aspApplication.showDialog(alertDialog, new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										isCloudStorageNotificationShow = false;
									}
								});
							}
						}else{
							showContentsActivity(device);
						}
						
						
					} else {
						final String webStorageType = device.getWebStorageType();
							
						Intent intent = SlinkStorageUtils.getInstance(getActivity()).createStorageSignInIntent(webStorageType);
						intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
						// Started from the fragment, so the result comes back to this fragment
						// with REQUEST_CODE_STORAGE_SIGN_IN.
						startActivityForResult(intent, REQUEST_CODE_STORAGE_SIGN_IN);
					}
				}
			}
		});

		// Update Options view
		final ImageView spinner = (ImageView) panel.findViewById(R.id.drawer_item_spinner);
		spinner.setVisibility(View.VISIBLE);
		final View options = panel.findViewById(R.id.device_options_layout);
		// Toggles the options row. Opening first closes whichever panel the prefs name as open,
		// then records this panel's id, device id and alias. Closing clears all four keys. commit
		// writes synchronously, so a reload right after sees the new state.
		spinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
				int menuId = pref.getInt(DRAWER_OPTION_DRAWER_ID, -1);
				View drawerItem = null;
				if (menuId != -1) {
					drawerItem = topView.findViewById(menuId);
				}

				Editor editor = pref.edit();
				if (options.getVisibility() == View.GONE) {
					if (drawerItem != null) {
						editor.putInt(DRAWER_OPTION_DRAWER_ID, -1);
						showOptionPanel(drawerItem, false);
					}

					editor.putInt(DRAWER_OPTION_MENU_DEVICE_ID, device.getId());
					editor.putString(DRAWER_OPTION_MENU_DEVICE_NAME, device.getAliasName());
					editor.putBoolean(DRAWER_OPTION_MENU_OPENED, true);
					editor.putInt(DRAWER_OPTION_DRAWER_ID, panel.getId());
					editor.commit();

					showOptionPanel(panel, true, true);
				} else {
					editor.putInt(DRAWER_OPTION_MENU_DEVICE_ID, -1);
					editor.putString(DRAWER_OPTION_MENU_DEVICE_NAME, null);
					editor.putBoolean(DRAWER_OPTION_MENU_OPENED, false);
					editor.putInt(DRAWER_OPTION_DRAWER_ID, -1);
					editor.commit();

					showOptionPanel(panel, false);
				}
			}
		});

		// After a rebuild, the row reopens only if the prefs name both this panel and this device.
		// A different storage that has moved into the panel stays closed.
		SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

		int menuId = pref.getInt(DRAWER_OPTION_DRAWER_ID, -1);
		int deviceId = pref.getInt(DRAWER_OPTION_MENU_DEVICE_ID, -1);
		if (menuId == panelId && deviceId == device.getId()) {
			showOptionPanel(panel, true);
		} else {
			showOptionPanel(panel, false);
		}
		setupStorageOptions(options, device, panel);

		// The panel's tag holds the storage currently bound to it.
		panel.setTag(device);
		
		prefsEditor.putString("storage_slot_" + String.valueOf(storageIndex), device.getWebStorageType());
		
		// Storage panels never show wearables, so the wearable row is emptied and hidden.
		final LinearLayout wearableDevicesLayout = (LinearLayout) panel.findViewById(R.id.wearable_device_layout);
		wearableDevicesLayout.removeAllViews();
		wearableDevicesLayout.setVisibility(View.GONE);
	}
	

	/**
	 * Storage options keep only delete (sign-out) and info; the power and rename controls and
	 * their dividers are hidden.
	 */
	private void setupStorageOptions(final View options, final IDevice device, final View panel) {
		options.findViewById(R.id.device_option_power_button).setVisibility(View.GONE);
		options.findViewById(R.id.device_option_power_loading).setVisibility(View.GONE);
		options.findViewById(R.id.device_option_power_divider).setVisibility(View.GONE);
		options.findViewById(R.id.device_option_rename).setVisibility(View.GONE);
		options.findViewById(R.id.device_option_rename_divider).setVisibility(View.GONE);

		final String title = device.getDisplayName();

		// Transfer state is sampled when the panel is bound, not when delete is tapped, so the
		// warning reflects the last reload.
		final boolean fileUploadInProgress = SlinkFileTransferUtils.getInstance(getActivity()).isTransferInProgressForDevice(device.getId());
		ImageView opt = (ImageView) options.findViewById(R.id.device_option_delete);
		opt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Chooses one of four messages from two flags: whether the storage is an auto
				// upload target and whether a transfer is running. Example: an auto upload storage
				// with no transfer gets storage_service_sign_out_dialog_with_autoupload.
				int resId;
				if (AutoUploadManager.getInstance(getActivity()).isAutoUploadDevice(device)) {
					if (fileUploadInProgress) {
						resId = R.string.storage_service_sign_out_dialog_with_autoupload_and_file_xfer;
					} else {
						resId = R.string.storage_service_sign_out_dialog_with_autoupload;
					}
				} else {
					if (fileUploadInProgress) {
						resId = R.string.storage_service_sign_out_dialog_with_file_xfer_in_progress;
					} else {
						resId = R.string.storage_service_sign_out_dialog;
					}
				}
				final BasicDialogBuilder builder = new BasicDialogBuilder();
				final int positiveBtnId = R.string.common_popup_confirm;
				builder.setTitle(R.string.storage_logout);
				builder.setMessage(resId);
				builder.setMessageArgs(title);
				builder.setPositiveButton(positiveBtnId);
				builder.setNegativeButton(R.string.common_popup_cancel);
				
				final Bundle bundle = new Bundle();

				bundle.putInt(DEVICE_ID_ARG, device.getId());
				// Shown with REQUEST_CODE_STORAGE_SIGN_IN (1002), which onDialogResult matches as
				// DEREGISTER_STORAGE_DIALOG_REQUEST_CODE. Only the id travels in the extras, and
				// onDialogResult looks the storage up again.
				builder.showForResult(HomeFragment.this, REQUEST_CODE_STORAGE_SIGN_IN, String.valueOf(resId),
						bundle);
			}
		});
		opt = (ImageView) options.findViewById(R.id.device_option_info);
		opt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Info opens StorageInfoActivity, then closes the row both on screen and in the
				// prefs.
				Intent intent = new Intent(getActivity(), StorageInfoActivity.class);
				intent.putExtra("device_key", device.getId());
				if (getActivity() != null) {
					getActivity().startActivity(intent);
				}
				
				// close options panel
				showOptionPanel(panel, false);
				
				// close options panel in shared preference
				closeCurrentOptionPanel();
				
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.DRAWER, AnalyticsItemCode.ENTER_STORAGE_INFO_BY_DROP_DOWN_MENU);

			}
		});
	}

	/**
	 * True unless some signed-in storage still reports a capacity of 0 or less. A null or empty
	 * list counts as loaded, and signed-out or null entries are skipped.
	 */
	private boolean allSignedInStoragesHaveCompletedLoading(){
		boolean allLoaded = true;
		if(mStorages!= null && mStorages.size() > 0){
			for(IDevice device : mStorages){
				if(device != null){
					if(device.isWebStorageSignedIn() && device.getCapacityInBytes() <= 0){
						allLoaded = false;
						break;
					}	
				}
			}
		}
		return allLoaded;
	}
	
	/**
	 * The same test for the single storage with the given id. A storage not in mStorages counts as
	 * loaded.
	 */
	private boolean thisSignedInStorageHasCompletedLoading(final IDevice storage){
		boolean thisHasLoaded = true;
		if(mStorages!= null && mStorages.size() > 0){
			for(IDevice device : mStorages){
				if(device.isWebStorageSignedIn() && device.getCapacityInBytes() <= 0 && device.getId() == storage.getId()){
					thisHasLoaded = false;
					break;
				}
			}
		}
		return thisHasLoaded;
	}
	
	private boolean isStorageSigningOut(){
		return isStorageSigningOut;
	}
	
	/**
	 * One spinner covers all storages. Panel binds hide it only when every signed-in storage has
	 * loaded and no sign-out is running.
	 */
	private void showStorageProgressSpinner(final boolean showSpinner) {
		final View main = getView();
		if (main != null) {
			final View rootView = main.findViewById(R.id.home_layout);
			if (rootView != null) {
				if(showSpinner){
					rootView.findViewById(R.id.loading_storage_capacities_spinner).setVisibility(View.VISIBLE);
				}
				else{
					rootView.findViewById(R.id.loading_storage_capacities_spinner).setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Shows the device status spinner in place of the refresh button while the network manager is
	 * not initialized and at least one SLINK device exists; otherwise it shows the refresh button.
	 * It also runs on each initializing-state broadcast.
	 */
	private void updateDeviceStatusLoading() {
		
		final View main = getView();
		if (main != null) {
			final View rootView = main.findViewById(R.id.home_layout);
			final List<IDevice> slinkDevices = DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.SLINK);
			if (rootView != null) {
				if(!SlinkNetworkManager.getInstance(getActivity()).isInitialized() && slinkDevices.size() != 0){
					rootView.findViewById(R.id.loading_device_status_spinner).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.refresh_button).setVisibility(View.GONE);
				}
				else{
					rootView.findViewById(R.id.loading_device_status_spinner).setVisibility(View.GONE);
					rootView.findViewById(R.id.refresh_button).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Closes the options row recorded in prefs and clears the four keys, but only when an id is
	 * stored and the opened flag is set. Precondition: in that case the view must exist, since the
	 * stored id is looked up in it.
	 */
	public void closeCurrentOptionPanel() {
		final View topView = getView();
		Activity activity = this.getActivity();
		if (activity != null) {
			SharedPreferences pref = this.getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			boolean drawerOptionMenuOpened = pref.getBoolean(HomeFragment.DRAWER_OPTION_MENU_OPENED, false);
			int menuId = pref.getInt(HomeFragment.DRAWER_OPTION_DRAWER_ID, -1);

			if (menuId != -1 && drawerOptionMenuOpened) {
				View drawerItem = topView.findViewById(menuId);
				showOptionPanel(drawerItem, false);
				
				Editor editor = pref.edit();
				editor.putInt(HomeFragment.DRAWER_OPTION_MENU_DEVICE_ID, -1);
				editor.putString(HomeFragment.DRAWER_OPTION_MENU_DEVICE_NAME, null);
				editor.putBoolean(HomeFragment.DRAWER_OPTION_MENU_OPENED, false);
				editor.putInt(HomeFragment.DRAWER_OPTION_DRAWER_ID, -1);
				editor.commit();
			}
		}
	}

	private void showContentsActivity(final IDevice selectedDevice) {
		showContentsActivity(selectedDevice, false);
	}

	/**
	 * Selects the device, closes any options row, then posts the device switch to the handler so
	 * it runs after the current event; reload runs at once to redraw the selection. If the
	 * fragment is detached when the runnable runs, the current ContentsActivity from
	 * ASPApplication is used instead. A null device is ignored.
	 */
	private void showContentsActivity(final IDevice selectedDevice, final boolean drawerOpen) {
		if (selectedDevice != null) {
			mSelectedDeviceId = selectedDevice.getId();

			// Just close the drawer menu
			closeCurrentOptionPanel();

			mDelaySetDevice = new Runnable() {
				@Override
				public void run() {
					// Precondition: when attached, the host activity is a ContentsActivity.
					ContentsActivity activity = (ContentsActivity) getActivity();
					if (activity != null) {
						activity.setDevice(selectedDevice, null, drawerOpen, true, true);
					} else {
						final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
						final Activity act = aspApplication.getCurrentActivity();
						if (act instanceof ContentsActivity) {
							activity = (ContentsActivity) act;
							activity.setDevice(selectedDevice, null, drawerOpen, true, true);
						}
					}
					logAnalyticsDataForEnterDevice(selectedDevice);
				}
			};
			mHandler.post(mDelaySetDevice);
			reload();
		}
	}

	protected boolean isAttachmentMode() {
		return mAttachmentMode != AttachmentActivity.ATTACH_MODE_NONE;
	}

	/**
	 * Draws one device panel. Index 0 is device1_layout (the local device), and 1 to 5 are device2
	 * to device6. With show false, it only hides the image, name, network and camera views and the
	 * wearable row. Indices above 5 bind nothing and only flag a TV as off screen. device must be
	 * non-null when show is true or the index is above 5.
	 */
	private void updateDevice(int index, IDevice device, boolean show) {
		final View topView = getView();
		if (topView == null) {
			aspLog("HomeFragment update() -- WARNING: view is not ready yet, skipping");
			return;
		}

		int rid;
		switch (index) {
		case 0:
			rid = R.id.device1_layout;
			break;
		case 1:
			rid = R.id.device2_layout;
			break;
		case 2:
			rid = R.id.device3_layout;
			break;
		case 3:
			rid = R.id.device4_layout;
			break;
		case 4:
			rid = R.id.device5_layout;
			break;
		case 5:
			rid = R.id.device6_layout;
			break;
		default:
			aspLog("Bad device index:" + index);
			if (device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
				// Flag the registered TV as off screen
				final UIContext context = UIContext.getInstance();
				context.mRegisteredTvIsOffScreen = true;
			}
			return;
		}

		final View panel = topView.findViewById(rid);

		if (show) {
			// device name
			panel.findViewById(R.id.device_image).setVisibility(View.VISIBLE);
			final TextView deviceNameTextView = (TextView)panel.findViewById(R.id.device_name);
			deviceNameTextView.setSelected(true);
			deviceNameTextView.setVisibility(View.VISIBLE);
			panel.findViewById(R.id.device_network).setVisibility(View.VISIBLE);

			boolean pres = device.isPresence();
			
			// The icon comes from DeviceHelper by physical type and presence. setDevicePresence
			// also makes the panel clickable only when the device is present.
			setDevicePresence(topView, rid, pres, DeviceHelper.getIconByType(device.getDevicePhysicalType(), pres));

			// device capacity
			final TextView total = ((TextView) panel.findViewById(R.id.device_capacity));
			
			// A capacity of 0 hides the line; device panels have no loading spinner for capacity.
			if(device.getCapacityInBytes()==0){
				total.setVisibility(View.GONE);
			} else {
				total.setVisibility(View.VISIBLE);

				String usedString = UiUtils.formatShortFileSize(getActivity(), device.getUsedCapacityInBytes());
				String totalString = UiUtils.formatShortFileSize(getActivity(), device.getCapacityInBytes());

				String combined = String.format("%s/%s", usedString, totalString);
				total.setText(combined);
			}

			deviceNameTextView.setText(device.getDisplayName());
			deviceNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.device_name_text_size));
			// Present devices use the normal colour selectors for name and capacity, and absent
			// ones the off selectors.
			if (pres) {
				deviceNameTextView.setTextColor(getResources().getColorStateList(R.drawable.device_text_color_selector));
				total.setTextColor(getResources().getColorStateList(R.drawable.storage_capacity_text_color_selector));
			} else {
				deviceNameTextView.setTextColor(getResources().getColorStateList(R.drawable.device_off_text_color_selector));
				total.setTextColor(getResources()
						.getColorStateList(R.drawable.storage_capacity_off_text_color_selector));
			}
			panel.setActivated(device.getId() == mSelectedDeviceId);
			
			// don't hide the progress spinner if some of the other storages are still loading or if we are currently signing out of a service
			if(allSignedInStoragesHaveCompletedLoading() && !isStorageSigningOut()){
				showStorageProgressSpinner(false);
			}
			
			// A TV always shows the fixed TV label in the normal colour, replacing the name and
			// any off colour set above.
			if (device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
				deviceNameTextView.setText(getString(R.string.samsung_tv));
				deviceNameTextView.setTextColor(getResources().getColorStateList(
						R.drawable.device_text_color_selector));
			}
			
			// The auto upload camera marker appears only for PC, SPC and BLURAY devices that are
			// auto upload targets.
			ImageView camera = (ImageView) panel.findViewById(R.id.camera_image);
			if(camera != null){
				if ((device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.PC) 
						||  device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.SPC) 
						||  device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.BLURAY))
					&& AutoUploadManager.getInstance(getActivity()).isAutoUploadDevice(device)) {
					camera.setVisibility(View.VISIBLE);
				}else{
					camera.setVisibility(View.GONE);
				}
			}
			
			ImageView deviceNetworkView = (ImageView) panel.findViewById(R.id.device_network);
			int mode = DeviceHelper.getDeviceNetworkMode(getActivity(), device);
			// The network badge shows only for present devices with a non-zero mode that are not
			// PC, SPC or BLURAY. The mode value is used directly as the drawable resource.
			if (pres && mode != 0 && !device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.PC)
														  && !device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.SPC)
														  && !device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.BLURAY)) {
				deviceNetworkView.setVisibility(View.VISIBLE);
				deviceNetworkView.setImageResource(mode);
			} else {
				deviceNetworkView.setVisibility(View.GONE);
			}


			// remote is true for every panel except the local device, and only remote devices can
			// raise the mobile data warning.
			final boolean remote = index > 0;
			// Present devices and TVs get the open handler. Absent non-TV devices get a
			// check-connection notice outside attachment mode; in attachment mode, no new listener
			// is set.
			if (pres || device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {

				
				panel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Outside attachment mode, a TV opens the TV page of the register help
						// instead of content.
						if (device.isDevicePhysicalType(SlinkDevicePhysicalType.TV) && !isAttachmentMode()) {
							Intent intent = new Intent(getActivity(), RegisterHelpActivity.class);
							intent.putExtra("registered_device_help_page", "TV");
							if (getActivity() != null) {
								getActivity().startActivityForResult(intent, REQUEST_CODE);
							}
						} else {
							SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
							SlinkNetworkMode networkMode = device.getDeviceNetworkMode();

							// Example: a remote on MOBILE_LTE, outside attachment mode and with
							// do_not_show_remote_device_data_charge unset, gets the warning. The
							// same device on any other network mode, or the local device, opens
							// straight away.
							final boolean fireDataChargeWarning = remote && (networkMode == SlinkNetworkMode.MOBILE_3G
									|| networkMode == SlinkNetworkMode.MOBILE_LTE ||
									networkMode == SlinkNetworkMode.MOBILE_2G)
									&& !pref.getBoolean("do_not_show_remote_device_data_charge", false)
									&& !isAttachmentMode();

							// Display a warning that the data charges may apply if viewing content when
							// using mobile device that isn't in attachment mode
							if (fireDataChargeWarning) {
								final View dnsView = LayoutInflater.from(getActivity()).inflate(R.layout.do_not_show_again_dialog, null);
								final TextView title = (TextView) dnsView.findViewById(R.id.title);
								final TextView dialogText = (TextView) dnsView.findViewById(R.id.do_not_show_textview_id);

								title.setText(R.string.common_popup_notification);
								dialogText.setText(getResources().getString(R.string.remote_device_data_charge));
								
								final CheckBox cb = (CheckBox) dnsView.findViewById(R.id.do_not_show_checkbox_id);
								cb.setSelected(false);
								UiUtils.addClickListener(cb);

								final AlertDialog.Builder dialogBuiler = new AlertDialog.Builder(getActivity());
								dialogBuiler.setView(dnsView);
								final AlertDialog alertDialog = dialogBuiler.create();

								final Button okButton = (Button) dnsView.findViewById(R.id.ok_button);
								okButton.setText(R.string.common_popup_confirm);
								okButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(final View v) {
										alertDialog.dismiss();

										// Confirm saves the checkbox state, so once the box is
										// ticked the warning stops appearing. Cancel only closes
										// and opens nothing.
										final boolean doNotShow = cb != null ? cb.isChecked() : true;
										final Editor edit = pref.edit();
										edit.putBoolean("do_not_show_remote_device_data_charge", doNotShow);
										edit.commit();
										
										showContentsActivity(device);
									}
								});

								final Button cancelButton = (Button) dnsView.findViewById(R.id.cancel_button);
								cancelButton.setText(R.string.common_popup_cancel);
								cancelButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(final View v) {
										alertDialog.dismiss();
									}
								});

								showDialog(alertDialog);
							} else {
								showContentsActivity(device);
							}
						}
					}
				});
			} else if (!isAttachmentMode()) {
				panel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						new BasicDialogBuilder()
								.setTitle(R.string.common_popup_notification)
								.setMessage(R.string.home_noti_check_connection)
								.setPositiveButton(R.string.common_popup_confirm)
								.showForResult(HomeFragment.this, R.string.home_noti_check_connection,
										String.valueOf(R.string.home_noti_check_connection));
					}
				});
			}	
			panel.setTag(device);

			// The wearable row is rebuilt for this host on every bind.
			updateWearableDevice(panel, device);
			
			final ImageView spinner = (ImageView) panel.findViewById(R.id.drawer_item_spinner);
			// TVs get no options spinner and so never open an options row.
			if (device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
				spinner.setImageResource(R.drawable.drawer_option_icn_selector);
				spinner.setVisibility(View.GONE);
			} else {
				spinner.setVisibility(View.VISIBLE);

				final View options = panel.findViewById(R.id.device_options_layout);
				// Works like the storage toggle in updateStorage: opening closes the panel
				// recorded in prefs first, and closing clears all four keys.
				spinner.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

						int menuId = pref.getInt(DRAWER_OPTION_DRAWER_ID, -1);
						View drawerItem = null;
						if (menuId != -1) {
							drawerItem = topView.findViewById(menuId);
						}

						Editor editor = pref.edit();
						if (options.getVisibility() == View.GONE) {
							if (drawerItem != null) {
								editor.putInt(DRAWER_OPTION_DRAWER_ID, -1);
								showOptionPanel(drawerItem, false);
							}

							editor.putInt(DRAWER_OPTION_MENU_DEVICE_ID, device.getId());
							editor.putString(DRAWER_OPTION_MENU_DEVICE_NAME, device.getAliasName());
							editor.putBoolean(DRAWER_OPTION_MENU_OPENED, true);
							editor.putInt(DRAWER_OPTION_DRAWER_ID, panel.getId());
							editor.commit();

							showOptionPanel(panel, true, true);
						} else {
							editor.putInt(DRAWER_OPTION_MENU_DEVICE_ID, -1);
							editor.putString(DRAWER_OPTION_MENU_DEVICE_NAME, null);
							editor.putBoolean(DRAWER_OPTION_MENU_OPENED, false);
							editor.putInt(DRAWER_OPTION_DRAWER_ID, -1);
							editor.commit();

							showOptionPanel(panel, false);
						}
					}
				});

				setupDeviceOptions(options, device, panel);
			}

			// Same reopen check as in updateStorage, keyed by the panel id rid.
			SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

			int menuId = pref.getInt(DRAWER_OPTION_DRAWER_ID, -1);
			int deviceId = pref.getInt(DRAWER_OPTION_MENU_DEVICE_ID, -1);
			if (menuId == rid && deviceId == device.getId()) {
				showOptionPanel(panel, true);
			} else {
				showOptionPanel(panel, false);
			}
		} else {
			// INVISIBLE keeps the space these views take in the layout, unlike GONE.
			panel.findViewById(R.id.device_image).setVisibility(View.INVISIBLE);
			panel.findViewById(R.id.device_name).setVisibility(View.INVISIBLE);
			panel.findViewById(R.id.device_network).setVisibility(View.INVISIBLE);
			panel.findViewById(R.id.camera_image).setVisibility(View.INVISIBLE);
			updateWearableDevice(panel, null);
		}
	}

	/**
	 * Returns the first wearable whose host peer id equals the host device's peer id.
	 * StringUtils.equals treats two nulls as equal, so a host and a wearable that both lack peer
	 * ids also match. A null host or an empty wearable list gives null.
	 */
	private IDevice findValidWearableDevice(final IDevice hostDevice){
		if (hostDevice != null && mWearables.size() != 0 ) {
			final String hostDevicePeerId = hostDevice.getPeerId();
			for (final IDevice device : mWearables) {
				if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.WEARABLE_DEVICE) {

					final String hostPeerId = device.getHostPeerId();

					if (StringUtils.equals(hostDevicePeerId, hostPeerId)) {							
						return device;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Replaces the panel's wearable row with at most one gear entry, or hides the row when no
	 * wearable matches, including when the host is null.
	 */
	private void updateWearableDevice(final View view, final IDevice hostDevice) {
		
		if (view != null) {
			final LinearLayout wearableDevicesLayout = (LinearLayout) view.findViewById(R.id.wearable_device_layout);
			wearableDevicesLayout.removeAllViews();
			
			final IDevice wearableDevice = findValidWearableDevice(hostDevice);
			if(wearableDevice == null){
				wearableDevicesLayout.setVisibility(View.GONE);
			} else {
				wearableDevicesLayout.setVisibility(View.VISIBLE);
				// The gear counts as present only when it is connected over BLUETOOTH and its host
				// is present. A present gear opens WearableDeviceInfoActivity; otherwise it shows
				// the check-connection notice.
				final boolean isPresence = (wearableDevice.getDeviceNetworkMode() == SlinkNetworkMode.BLUETOOTH
						&& hostDevice.isPresence());
				
				final int rid = (isPresence ? R.drawable.device_gear3_selector : R.drawable.device_gear3_dim);
				
				final LinearLayout deviceGearLayout = (LinearLayout) View.inflate(getActivity(), R.layout.device_gear, null);
				final ImageView img = (ImageView) deviceGearLayout.findViewById(R.id.device_gear_image);
				img.setImageResource(rid);
				
				final TextView deviceGearNameTextView = (TextView)deviceGearLayout.findViewById(R.id.device_gear_name);
				deviceGearNameTextView.setSelected(true);
				deviceGearNameTextView.setText(wearableDevice.getDisplayName());
				if (isPresence) {
					deviceGearNameTextView.setTextColor(getResources().getColorStateList(R.color.gear_on_text_color));
				}else{
					deviceGearNameTextView.setTextColor(getResources().getColorStateList(R.color.gear_off_text_color));
				}
					
				View gearLinearLayout = deviceGearLayout.findViewById(R.id.device_gear_linearlayout);
				if(isPresence){
					gearLinearLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "onClick");
							Intent intent = new Intent(getActivity(), WearableDeviceInfoActivity.class);
							intent.putExtra("SL_WEARABLE_DEVICE_INFO_KEY", wearableDevice.getId());
							if (getActivity() != null) {
								getActivity().startActivity(intent);
							}
						}
					});
				} else { 
					gearLinearLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "onClick");
							
							new BasicDialogBuilder()
									.setTitle(R.string.common_popup_notification)
									.setMessage(R.string.home_noti_check_connection)
									.setPositiveButton(R.string.common_popup_confirm)
									.showForResult(HomeFragment.this, R.string.home_noti_check_connection,
											String.valueOf(R.string.home_noti_check_connection));

						}
					});
				}
				wearableDevicesLayout.addView(deviceGearLayout);
			}
		}
	}
	
	/**
	 * Shows or hides the row without scrolling to it.
	 */
	void showOptionPanel(final View panel, final boolean show) {
		showOptionPanel(panel, show, false);
	}
	
	/**
	 * Opening shows the row and swaps the spinner to the close icon. It marks an inactive panel as
	 * selected, copies the panel's activated state onto the four option buttons, and focuses the
	 * spinner, scrolling only when focus is true. Closing reverses this and re-selects the name so
	 * its marquee keeps running. A null panel is ignored.
	 */
	private void showOptionPanel(final View panel, final boolean show, final boolean focus) {
		if (panel != null) {
			final View options = panel.findViewById(R.id.device_options_layout);
			final ImageView spinner = (ImageView) panel.findViewById(R.id.drawer_item_spinner);
			if (show) {
				options.setVisibility(View.VISIBLE);

				spinner.setImageResource(R.drawable.drawer_option_icn_close_selector);
				options.setActivated(true);
				if (!panel.isActivated()) {
					panel.setSelected(true);
				}

				options.findViewById(R.id.device_option_power_button).setSelected(panel.isActivated());
				options.findViewById(R.id.device_option_rename).setSelected(panel.isActivated());
				options.findViewById(R.id.device_option_delete).setSelected(panel.isActivated());
				options.findViewById(R.id.device_option_info).setSelected(panel.isActivated());
				
				if (mScrollView != null && focus) {
					mScrollView.requestChildFocus(null, panel);
				}
				spinner.requestFocus();
			} else {
				options.setVisibility(View.GONE);
				options.setActivated(false);
				spinner.setImageResource(R.drawable.drawer_option_icn_selector);
				if (panel.isSelected()) {
					panel.setSelected(false);
				}

				final TextView deviceNameTextView = (TextView)panel.findViewById(R.id.device_name);
				deviceNameTextView.setSelected(true);
			}
		}
	}

	/**
	 * Configures a device's options row. Power appears when remote wake-up is both available and
	 * supported; rename appears except for SPC and UNKNOWN devices; delete is always bound; info
	 * appears for present devices that are not UNKNOWN.
	 */
	private void setupDeviceOptions(final View options, final IDevice device, final View panel) {
		ImageView powerButton = (ImageView) options.findViewById(R.id.device_option_power_button);
		final View powerLoading = options.findViewById(R.id.device_option_power_loading);
		
		if (device.isRemoteWakeupAvailable() && device.isRemoteWakeupSupport()) {
			// If a power request left the loading view showing, the button stays hidden, so a
			// rebind does not offer a second press during the request.
			if (powerLoading.getVisibility() != View.VISIBLE) {
				powerButton.setVisibility(View.VISIBLE);
				powerLoading.setVisibility(View.GONE);
			}
			options.findViewById(R.id.device_option_power_divider).setVisibility(View.VISIBLE);
			
			powerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// A present device is turned off, with a confirmation first when a file
					// transfer to it is running. An absent device is woken.
					if (device.isPresence()) {
						boolean fileTransferInProgressForDevice = SlinkFileTransferUtils.getInstance(getActivity()).isTransferInProgressForDevice(device.getId());
						if (fileTransferInProgressForDevice) {
							showTurnOffDeviceConfirmDialog(device);
						}
						else {
							turnOffDevice(device, false);
						}						
					} else {
						turnOnDevice(device);
					}
				}
			});
		} else {
			powerButton.setVisibility(View.GONE);
			powerLoading.setVisibility(View.GONE);
			options.findViewById(R.id.device_option_power_divider).setVisibility(View.GONE);
		}

		ImageView opt = (ImageView) options.findViewById(R.id.device_option_rename);
		if (!device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)
				&& !device.isDevicePhysicalType(SlinkDevicePhysicalType.UNKNOWN)) {
			opt.setVisibility(View.VISIBLE);
			options.findViewById(R.id.device_option_rename_divider).setVisibility(View.VISIBLE);

			opt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putInt("device_id", device.getId());
					args.putInt("invoke_method", 2);
					
					RenameDeviceDialogFragment  renameFrag  = (RenameDeviceDialogFragment)Fragment.instantiate(
							getActivity(), RenameDeviceDialogFragment.class.getName(), args );

					renameFrag.show(getActivity().getFragmentManager(), "settings_rename_device");
				}
			});
		} else {
			opt.setVisibility(View.GONE);
			options.findViewById(R.id.device_option_rename_divider).setVisibility(View.GONE);
		}
		ImageView opt1 = (ImageView) options.findViewById(R.id.device_option_delete);
		opt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDeregisterDeviceDialog(device, panel);
			}
		});
		opt = (ImageView) options.findViewById(R.id.device_option_info);
		if (device.isPresence() && !device.isDevicePhysicalType(SlinkDevicePhysicalType.UNKNOWN)) {
			opt.setVisibility(View.VISIBLE);
			options.findViewById(R.id.device_option_delete_divider).setVisibility(View.VISIBLE);
			// Info
			opt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.DRAWER, AnalyticsItemCode.ENTER_DEVICE_INFO_BY_DROP_DOWN_MENU);
					// The info screen is chosen by physical type; phones, Windows phones, cameras
					// and tablets share DeviceInfoActivity.
					if (device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE)
							|| device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)
							|| device.isDevicePhysicalType(SlinkDevicePhysicalType.CAMERA)
							|| device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_TAB)) {
						Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
						intent.putExtra("device_key", device.getId());
						if (getActivity() != null) {
							getActivity().startActivity(intent);
						}
					} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
						Intent intent = new Intent(getActivity(), BlurayDeviceInfoActivity.class);
						intent.putExtra("device_key", device.getId());
						if (getActivity() != null) {
							getActivity().startActivity(intent);
						}
					} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
						Intent intent = new Intent(getActivity(), PcInfoActivity.class);
						intent.putExtra("device_key", device.getId());
						if (getActivity() != null) {
							getActivity().startActivity(intent);
						}
					} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
						Intent intent = new Intent(getActivity(), SpcInfoActivity.class);
						intent.putExtra("device_key", device.getId());
						if (getActivity() != null) {
							getActivity().startActivity(intent);
						}
					} else {
						Log.e(TAG, "Should never get here");
						Log.e(TAG, "Device : " + device.toString());
					}
					
					
					// close options panel
					showOptionPanel(panel, false);
					// close options panel in shared preference
					closeCurrentOptionPanel();
					
				}
			});
		} else {
			opt.setVisibility(View.GONE);
			options.findViewById(R.id.device_option_delete_divider).setVisibility(View.GONE);
		}
	}


	/**
	 * The panel stays focusable for key navigation either way but is clickable only when present.
	 * The network badge is INVISIBLE when absent, and updateDevice may set it again afterwards.
	 */
	private void setDevicePresence(final View top, final int rid, final boolean enable, final int imageId) {
		final View v = top.findViewById(rid);
		v.setClickable(enable);
		v.setFocusable(true);
		final ImageView img = (ImageView) v.findViewById(R.id.device_image);
		img.setImageResource(imageId);
		final int i = enable ? View.VISIBLE : View.INVISIBLE;
		final View network = v.findViewById(R.id.device_network);
		network.setVisibility(i);
	}

	/**
	 * Shows the overlay once; calls made while it is already showing do nothing.
	 */
	private void showLoading() {
		final View topView = getView();
		if (topView == null) {
			aspLog("HomeFragment showLoading) -- WARNING: view is not ready yet, skipping");
			return;
		}

		if (!loading) {
			loading = true;
			final View progress = topView.findViewById(R.id.overlay_dialog_layout);
			if (progress != null)
				progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the overlay and schedules HideLoadingRunnable after milli ms, e.g. 1000 from refresh.
	 * It is ignored while the overlay is already up, so a second refresh within that second
	 * neither shows it twice nor schedules another hide.
	 */
	private void showLoading(final int milli) {
		final View topView = getView();
		if (topView == null) {
			aspLog("HomeFragment showLoading) -- WARNING: view is not ready yet, skipping");
			return;
		}

		if (!loading) {
			showLoading();
			if (mDelayedRunnable == null) {
				// The runnable holds the fragment weakly, so a pending hide does not keep a
				// destroyed fragment alive.
				mDelayedRunnable = new HideLoadingRunnable(this);
			}
			mHandler.postDelayed(mDelayedRunnable, milli);
		}
	}

	/**
	 * Hides the overlay only if loading is set, and clears the flag.
	 */
	private void hideLoading() {
		final View topView = getView();
		if (topView == null) {
			aspLog("HomeFragment showLoading) -- WARNING: view is not ready yet, skipping");
			return;
		}

		if (loading) {
			loading = false;
			final View progress = topView.findViewById(R.id.overlay_dialog_layout);
			if (progress != null)
				progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the overlay and, if the device being removed is selected, switches to All Devices with
	 * the drawer open. It then starts DeregisterDeviceTaskFragment under its tag with the device
	 * id; onAsyncTaskStateChanged hides the overlay when the task finishes.
	 */
	private void deregisterDevice(final IDevice device) {
		showLoading();
		// Switch to ALL DEVICES if selected device is about to be deleted.
		if (device.getId() == mSelectedDeviceId) {
			final IDevice allDevice = DataModel.getInstance().getAllDevicesDevice();
			mSelectedDeviceId = allDevice.getId();
			showContentsActivity(allDevice, true);
		}

		final Bundle args = new Bundle();
		args.putInt(DEVICE_ID_ARG, device.getId());
		final DeregisterDeviceTaskFragment taskFragment = new DeregisterDeviceTaskFragment();
		taskFragment.setArguments(args);
		taskFragment.start(this, DEREGISTER_TASK_FRAGMENT_TAG);
	}

	/**
	 * Shows an error without network. Only one wake-up runs per device: the tag carries the id,
	 * and an existing fragment under it means a task is already running, so the tap is only
	 * logged. Otherwise the power button is swapped for its loading view and the task starts.
	 */
	void turnOnDevice(final IDevice deviceToTurnOn) {
		if (!NetworkUtil.isNetworkAvailable()) {
			ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.homesync_pc_wakeup_error_network);
		} else {
			Fragment f = getFragmentManager().findFragmentByTag(TURN_ON_TASK_FRAGMENT_TAG + deviceToTurnOn.getId());
			if (f != null) {
				logger.debug("Already turnOnDevice is running" + deviceToTurnOn.getAliasName());
			} else {
				// Change to loading state.
				View optionPanel = findPanelByDevice(deviceToTurnOn);
				// Precondition: the device currently has a panel, since the lookup result is used
				// directly.
				optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.GONE);
				optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.VISIBLE);
				
				// Display message
				Toast.makeText(getActivity(), R.string.homesync_pc_wakeup_wait, Toast.LENGTH_LONG).show();
				
				final TurnOnDeviceTaskFragment turnOnDeviceTaskFragment = new TurnOnDeviceTaskFragment();

				final Bundle args = new Bundle();
				args.putInt(DEVICE_ID_ARG, deviceToTurnOn.getId());
				turnOnDeviceTaskFragment.setArguments(args);
				turnOnDeviceTaskFragment.start(this, TURN_ON_TASK_FRAGMENT_TAG + deviceToTurnOn.getId());
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.DRAWER, AnalyticsItemCode.SELECT_REMOTE_WAKEUP_PC_ON_BY_DROP_DOWN_MENU);
			}
		}
	}

	/**
	 * With isForce true, the task sends the forced shutdown request; this path follows the
	 * transfer warning. Every turn-off task uses the same tag, and the panel lookup has the same
	 * precondition as in turnOnDevice.
	 */
	void turnOffDevice(final IDevice deviceToTurnOff, boolean isForce) {
		// Change to loading state.
		View optionPanel = findPanelByDevice(deviceToTurnOff);
		optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.GONE);
		optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.VISIBLE);

		TurnOffDeviceTaskFragment turnOffDeviceTaskFragment = new TurnOffDeviceTaskFragment();
		Bundle args = new Bundle();
		args.putInt(DEVICE_ID_ARG, deviceToTurnOff.getId());
		args.putBoolean("isForce", isForce);
		turnOffDeviceTaskFragment.setArguments(args);
		turnOffDeviceTaskFragment.start(this, TURN_OFF_TASK_FRAGMENT_TAG);
		AnalyticsLogger.log(getActivity(), AnalyticsCategory.DRAWER, AnalyticsItemCode.SELECT_REMOTE_WAKEUP_PC_OFF_BY_DROP_DOWN_MENU);
	}

	/**
	 * One callback serves all three task types, which it tells apart by class. Each branch looks
	 * the device up again by id, since it may have been removed meanwhile, and tolerates a null
	 * panel.
	 */
	@Override
	public void onAsyncTaskStateChanged(final AsyncTaskFragment asyncTaskFragment) {
		if (asyncTaskFragment instanceof TurnOffDeviceTaskFragment) {
			TurnOffDeviceTaskFragment turnOffDeviceTaskFragment = (TurnOffDeviceTaskFragment) asyncTaskFragment;
			final IDataModel dataModel = DataModel.getInstance();
			IDevice device = dataModel.getDeviceById(turnOffDeviceTaskFragment.deviceId);
			View optionPanel = null;
			if (device != null) {
				optionPanel = findPanelByDevice(device);
			} else {
				logger.error("TurnOnDeviceTaskFragment STATUS :: Device is NULL!!");
			}

			// successGetResponse stays null until the task finishes, and the loading view remains
			// until then. Once it is set, the button returns and the task fragment is removed.
			if (turnOffDeviceTaskFragment.successGetResponse == null) {
				if (optionPanel != null) {
					optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.GONE);
					optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.VISIBLE);
				}
			} else {
				if (optionPanel != null) {
					optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.VISIBLE);
					optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.GONE);
				}
				
				logger.debug("Removing {}", turnOffDeviceTaskFragment);
				turnOffDeviceTaskFragment.remove(getFragmentManager());

				// When a reply was received, an empty body or a body containing either of the
				// first two codes shows the in-use toast. The third code opens the force-shutdown
				// confirmation, and any other body shows the shutdown wait toast. false means no
				// usable reply.
				if (turnOffDeviceTaskFragment.successGetResponse) {
					if (turnOffDeviceTaskFragment.responseBody == null) {
						Toast.makeText(getActivity(), R.string.homesync_pc_poweroff_error_using, Toast.LENGTH_LONG).show();
						return;
					}
					if (StringUtils.containsIgnoreCase(turnOffDeviceTaskFragment.responseBody.toString(), "-6B3302") || 
						StringUtils.containsIgnoreCase(turnOffDeviceTaskFragment.responseBody.toString(), "-6B3303")) { 
						logger.debug("TurnOffDeviceTaskFragment responseBody :: " + turnOffDeviceTaskFragment.responseBody);
						Toast.makeText(getActivity(), R.string.homesync_pc_poweroff_error_using, Toast.LENGTH_LONG).show();
					} else if (StringUtils.containsIgnoreCase(turnOffDeviceTaskFragment.responseBody.toString(), "-6B3301")) {
						showTurnOffDeviceConfirmDialog(device);
					} else {
						Toast.makeText(getActivity(), R.string.homesync_pc_poweroff_wait, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.homesync_pc_poweroff_error_network, Toast.LENGTH_LONG).show();
				}
			}
		} else if (asyncTaskFragment instanceof TurnOnDeviceTaskFragment) {
			TurnOnDeviceTaskFragment turnOnDeviceTaskFragment = (TurnOnDeviceTaskFragment) asyncTaskFragment;

			logger.debug("TurnOnDeviceTaskFragment STATUS :: " + turnOnDeviceTaskFragment.turnOnStatus);

			final IDataModel dataModel = DataModel.getInstance();
			IDevice device = dataModel.getDeviceById(turnOnDeviceTaskFragment.deviceId);

			View optionPanel = null;
			if (device != null) {
				optionPanel = findPanelByDevice(device);
			} else {
				logger.error("TurnOnDeviceTaskFragment STATUS :: " + turnOnDeviceTaskFragment.turnOnStatus + " Device is NULL!!");
			}

			// TURNED_ON closes the options row only when an id is stored but not marked open, then
			// shows a success toast. ERROR and TIME_OUT restore the button and suggest retrying.
			// WAITING keeps the loading view and returns before the removal below, removing the
			// task only if the device already shows present.
			switch (turnOnDeviceTaskFragment.turnOnStatus) {
			case TurnOnDeviceTaskFragment.TURNED_ON:
				if (optionPanel != null) {
					optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.VISIBLE);
					optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.GONE);
				}
				
				// Close the drawer option menu
				View topView = getView();
				Activity activity = this.getActivity();
				if (activity != null) {
					SharedPreferences pref = this.getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
					boolean oldMaintainDrawerOptionMenu = pref.getBoolean(HomeFragment.DRAWER_OPTION_MENU_OPENED, false);
					int menuId = pref.getInt(HomeFragment.DRAWER_OPTION_DRAWER_ID, -1);

					if (menuId != -1 && !oldMaintainDrawerOptionMenu) {
						View drawerItem = topView.findViewById(menuId);
						showOptionPanel(drawerItem, false);
						
						Editor editor = pref.edit();
						editor.putInt(HomeFragment.DRAWER_OPTION_MENU_DEVICE_ID, -1);
						editor.putString(HomeFragment.DRAWER_OPTION_MENU_DEVICE_NAME, null);
						editor.putBoolean(HomeFragment.DRAWER_OPTION_MENU_OPENED, false);
						editor.putInt(HomeFragment.DRAWER_OPTION_DRAWER_ID, -1);
						editor.commit();
					}
				}
				Toast.makeText(getActivity(), R.string.temp_code_011, Toast.LENGTH_SHORT).show();
				
				break;
			case TurnOnDeviceTaskFragment.ERROR:
				if (optionPanel != null) {
					optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.VISIBLE);
					optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.GONE);
				}
				Toast.makeText(getActivity(), R.string.homesync_pc_wakeup_error_retry, Toast.LENGTH_SHORT).show();

				break;
			case TurnOnDeviceTaskFragment.TIME_OUT:
				logger.debug("Device {} already removed", turnOnDeviceTaskFragment.deviceId);
				Toast.makeText(getActivity(), R.string.homesync_pc_wakeup_error_retry, Toast.LENGTH_SHORT).show();
				if (optionPanel != null) {
					optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.VISIBLE);
					optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.GONE);
				}

				break;
			case TurnOnDeviceTaskFragment.WAITING:
				if (optionPanel != null) {
					optionPanel.findViewById(R.id.device_option_power_button).setVisibility(View.GONE);
					optionPanel.findViewById(R.id.device_option_power_loading).setVisibility(View.VISIBLE);
				}

				if (device != null && device.isPresence()) {
					turnOnDeviceTaskFragment.remove(getFragmentManager());
				}
				return;

			default:
				logger.debug("TurnOnDeviceTaskFragment cannot resolve status");
			}

			// Every finished status reaches this removal, which frees the per-device tag for the
			// next wake-up.
			turnOnDeviceTaskFragment.remove(getFragmentManager());
		} else if (asyncTaskFragment instanceof DeregisterDeviceTaskFragment) {
			DeregisterDeviceTaskFragment deregisterDeviceTaskFragment = (DeregisterDeviceTaskFragment) asyncTaskFragment;
			// Do not hide the loading dialog for master reset.
			if (!deregisterDeviceTaskFragment.masterReset) {
				// A null success means the task is still running, so the overlay stays. On
				// completion the overlay is hidden and the fragment removed; success shows a toast
				// and requests a network refresh, and failure shows the network error dialog.
				if (deregisterDeviceTaskFragment.success == null) {
					showLoading();
				} else {
					hideLoading();
					logger.debug("Removing {}", deregisterDeviceTaskFragment);
					deregisterDeviceTaskFragment.remove(getFragmentManager());
					if (deregisterDeviceTaskFragment.success) {
						Toast.makeText(getActivity(), R.string.deregistered_toast_msg, Toast.LENGTH_SHORT).show();
						SlinkNetworkManager.getInstance(getActivity()).requestRefresh();
					} else {
						ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(),
								R.string.dereg_device_network_error);
					}
				}
			}
		}
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		Log.d(getTag(), "Finalizing HomeFragment:" + toString());
	}

	@Deprecated
	private void showDialog(final Dialog dialog) {
		final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
		aspApplication.showDialog(dialog);
	}

	private static final String DIALOG_CHECKED_KEY = "dialog_checked_key";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onActivityCreated.
		super.onSaveInstanceState(outState);
		outState.putBoolean(DIALOG_CHECKED_KEY, isChecked);
		outState.putInt("selected_device", mSelectedDeviceId);
	}

	/**
	 * Logs up to two events per entry: one for the local device or another SLINK device, then one
	 * for the type. Web storages map by a case-insensitive storage type string, and an unknown
	 * type logs nothing. Other devices map by physical type.
	 */
	private void logAnalyticsDataForEnterDevice(IDevice device) {
		if (device != null) {
			if (device.isLocalDevice()) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_CURRENT_DEVICE);
			} else if (device.isDeviceTransportType(SlinkDeviceTransportType.SLINK)) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_NOT_CURRENT_DEVICE);
			}
			
			if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
				if (device.getWebStorageType().equalsIgnoreCase("sugarsync")) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_SUGARSYNC);
				} else if (device.getWebStorageType().equalsIgnoreCase("dropbox")) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_DROPBOX);
				} else if (device.getWebStorageType().equalsIgnoreCase("ndrive")) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_NDRIVE);
				} else if (device.getWebStorageType().equalsIgnoreCase("vdisk")) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_VDISK);
				} else if (device.getWebStorageType().equalsIgnoreCase("skydrive")) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_SKYDRIVE);
				} else if (device.getWebStorageType().equalsIgnoreCase("baidu")) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_BAIDU);
				} else if (device.getWebStorageType().equalsIgnoreCase("box")) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_BOX);
				}
			} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_PC);
			} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE)
					|| device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
				// only a phone that is not the current device is logged as a smartphone
				if (!device.isLocalDevice()) {
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_SMARTPHONE);
				}
			} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_TAB)) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_TABLET);
			} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_BD);
			} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_HOMESYNC);
			} else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsItemCode.ENTER_TV);
			}
		}
	}

	/**
	 * Asks before hiding a register guide entry. The request code is the message string id, which
	 * onDialogResult uses as a case label. The extras carry a device id for a single entry, or are
	 * absent for the generic guide.
	 */
	private void showConfirmDeleteDisableDevice(final Bundle extra) {
		
		final BasicDialogBuilder builder = new BasicDialogBuilder();
		builder.setTitle(R.string.common_popup_notification);
		builder.setMessage(R.string.delete_register_guide_confirm);
		builder.setNegativeButton(R.string.common_popup_cancel);
		builder.setPositiveButton(R.string.common_popup_confirm);
		
		if (extra == null) {
			builder.showForResult(this, R.string.delete_register_guide_confirm, String.valueOf(R.string.common_popup_confirm));
		} else {
			builder.showForResult(this, R.string.delete_register_guide_confirm, String.valueOf(R.string.common_popup_confirm), extra);
		}
	}
	/**
	 * Offers only a positive button. Its result arrives under homesync_pc_poweroff_error_transfer
	 * and turns the device off with isForce true.
	 */
	void showTurnOffDeviceConfirmDialog(IDevice device) {
		final BasicDialogBuilder builder = new BasicDialogBuilder();
		final int positiveBtnId = R.string.common_popup_confirm;
		final int dialogMessage = R.string.homesync_pc_poweroff_error_transfer;
		builder.setTitle(R.string.common_popup_notification);
		builder.setMessage(dialogMessage);
		builder.setPositiveButton(positiveBtnId);

		final Bundle bundle = new Bundle();
		bundle.putInt(DEVICE_ID_ARG, device.getId());
		builder.showForResult(this, R.string.homesync_pc_poweroff_error_transfer, String.valueOf(dialogMessage),
				bundle);
	}
	/**
	 * The message comes from UiUtils.getDeregisterDialogMsg, and only the plain dereg_device
	 * message gets the deregister title and button. SPC and BLURAY get no cancel button (0), and
	 * onDialogResult ignores their positive result.
	 */
	private void showDeregisterDeviceDialog(IDevice device, View panel) {
		final BasicDialogBuilder builder = new BasicDialogBuilder();
		final UiUtils uiHelper = new UiUtils();
		
		int positiveBtnId = R.string.common_popup_confirm;
		final int dialogMessage = uiHelper.getDeregisterDialogMsg(device, getActivity());
		
		if (dialogMessage == R.string.dereg_device) {
			positiveBtnId = R.string.dereg_a_device;
			builder.setTitle(R.string.dereg_a_device);
		} else {
			builder.setTitle(R.string.common_popup_notification);
		}
		builder.setMessage(dialogMessage);
		builder.setPositiveButton(positiveBtnId);
		
		// there is no option for "cancel" when dialog is singular-non unregisterable device alert,
		// because it is just a notification
		if(device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)
				||device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
			builder.setNegativeButton(0);
		} else {
			builder.setNegativeButton(R.string.common_popup_cancel);
		}
		final Bundle bundle = new Bundle();
		bundle.putInt(DEVICE_ID_ARG, device.getId());
		builder.showForResult(HomeFragment.this, DEREGISTER_DEVICE_DIALOG_REQUEST_CODE, String.valueOf(dialogMessage),
				bundle);
	}
	
	/**
	 * Dispatches dialog results by request code. Each case acts only on BUTTON_POSITIVE and, where
	 * it needs the device, looks it up by the id in the extras, skipping it if it has been removed
	 * meanwhile.
	 */
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onDialogResult(final int requestCode, final int which, final Bundle extras) {
		switch (requestCode) {
		case DEREGISTER_DEVICE_DIALOG_REQUEST_CODE:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final int deviceId = extras.getInt(DEVICE_ID_ARG);
				final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
				if (device == null) {
					logger.debug("Device {} already removed", deviceId);
				} 
				else if(device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC) 
						||device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) { 
					// do nothing for a device that cannot be deregistered
				}
				else {
					// After deregistering, an auto upload target resets AutoUploadManager and
					// cancels queued auto uploads. The options row is then closed on screen and in
					// the prefs.
					deregisterDevice(device);

					if (AutoUploadManager.getInstance(getActivity()).isAutoUploadDevice(device)) {
						AutoUploadManager.getInstance(getActivity()).reset();
						// Cancel the media in auto upload queue
						final SlinkFileTransferUtils fileTransferUtils = SlinkFileTransferUtils.getInstance(getActivity());
						if (fileTransferUtils != null) {
							fileTransferUtils.cancelFilesForAutoUpload();
						}
					}
					
					View panel = findPanelByDevice(device);
					showOptionPanel(panel, false);
	
					SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
	
					Editor editor = pref.edit();
					editor.putInt(DRAWER_OPTION_MENU_DEVICE_ID, -1);
					editor.putString(DRAWER_OPTION_MENU_DEVICE_NAME, null);
					editor.putBoolean(DRAWER_OPTION_MENU_OPENED, false);
					editor.putInt(DRAWER_OPTION_DRAWER_ID, -1);
					editor.commit();
					
					final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
					AnalyticsLogger.log(aspApplication.getApplicationContext(), AnalyticsCategory.DRAWER, AnalyticsItemCode.DEREGISTER_DEVICE_BY_DROP_DOWN_MENU);
				}
			}
			break;
		case DEREGISTER_STORAGE_DIALOG_REQUEST_CODE:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final int deviceId = extras.getInt(DEVICE_ID_ARG);
				final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
				if (device == null) {
					logger.debug("Device {} already removed", deviceId);
				} else {
					final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
					AnalyticsLogger.log(aspApplication.getApplicationContext(), AnalyticsCategory.DRAWER, AnalyticsItemCode.DEREGISTER_STORAGE_BY_DROP_DOWN_MENU);
					// Sign-out needs the network; without it, only an error dialog is shown and
					// nothing else changes.
					if (!NetworkUtil.isNetworkAvailable()) {
						final Activity activity = getActivity();
						if (activity != null) {
							ErrorDialogBuilder.showSimpleErrorDialog(activity.getFragmentManager(), R.string.common_no_network);
						}
					} else {
						// show spinner while signing out
						showStorageProgressSpinner(true);
						// This flag keeps panel binds from hiding the spinner until onPostExecute
						// clears it.
						isStorageSigningOut = true;
						
						View panel = findPanelByDevice(device);
						showOptionPanel(panel, false);
						
						SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
						Editor editor = pref.edit();
						editor.putInt(DRAWER_OPTION_MENU_DEVICE_ID, -1);
						editor.putString(DRAWER_OPTION_MENU_DEVICE_NAME, null);
						editor.putBoolean(DRAWER_OPTION_MENU_OPENED, false);
						editor.putInt(DRAWER_OPTION_DRAWER_ID, -1);
						editor.commit();
						
						// The sign-out call runs on the thread pool. onPostExecute then switches
						// to All Devices if the storage was selected, clears the flag, and
						// reloads. It also cancels the notification mini player when the current
						// song belongs to this storage.
						new AsyncTask<Void, Void, Void>() {
	
							@Override
							protected Void doInBackground(Void... params) {
								try {
									// A NullPointerException is caught and logged, and
									// onPostExecute still runs afterwards.
									SlinkStorageUtils.getInstance(getActivity()).signOutOfStorageService(device.getId());
								}
								catch (NullPointerException npe) {
									Log.e(TAG, "Trouble signOutOfStorageService");
								}
								
								return null;
							}
	
							@Override
							protected void onPostExecute(final Void result) {
								// Switch to All Devices if selected device is about to be deleted.
								if (device.getId() == mSelectedDeviceId) {
									final IDevice allDevice = DataModel.getInstance().getAllDevicesDevice();
									mSelectedDeviceId = allDevice.getId();
									showContentsActivity(allDevice, true);
								}
								isStorageSigningOut = false;
								// hide the progress spinner if no other storage is loading
								if(allSignedInStoragesHaveCompletedLoading()){
									showStorageProgressSpinner(false);
								}
								reload();
								
								IPlayerController playerController = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");
								IPCNotificationMiniPlayer miniPlayer = playerController.getNotificationMiniPlayer();
								IAudioPlayer audioplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
	
								if (miniPlayer != null && audioplayer != null && audioplayer.getSong() != null 
										&& (audioplayer.getSong().deviceId == device.getId())) {
									Intent intent = new Intent("com.bridatix.asp.ui.NotificationMiniPlayer.CANCEL");
									if (getActivity() != null) {
										getActivity().getApplicationContext().sendBroadcast(intent);
									}
								}
							}
							
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
						// Auto upload cleanup runs right after the task is queued, without waiting
						// for the sign-out to finish.
						if (AutoUploadManager.getInstance(getActivity()).isAutoUploadDevice(device)) {
							AutoUploadManager.getInstance(getActivity()).reset();
							// Cancel the media in auto upload queue
							final SlinkFileTransferUtils fileTransferUtils = SlinkFileTransferUtils.getInstance(getActivity());
							if (fileTransferUtils != null) {
								fileTransferUtils.cancelFilesForAutoUpload();
							}
						}
					}
				}
			}
			break;
		// Confirming the transfer warning forces the shutdown.
		case R.string.homesync_pc_poweroff_error_transfer:
			if(which == DialogInterface.BUTTON_POSITIVE) {
				final int deviceId = extras.getInt(DEVICE_ID_ARG);
				final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
				if (device == null) {
					logger.debug("Device {} already removed", deviceId);
				} else {
					turnOffDevice(device, true);
				}
			}
			break;
		case R.string.delete_register_guide_confirm:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (extras != null) {
					// Read as a long to match putLong in showDisableDevices. The extras are absent
					// when the generic guide was cancelled.
					long deviceId = extras.getLong(DEVICE_ID_ARG, 0L);
					IDevice disableDevice = DataModel.getInstance().getDeviceById(deviceId);
					if (disableDevice != null) {
						disableDevice.setRegisterGuideHidden(true);
					}
				}
				
				SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				// Confirming any guide entry also turns off the generic guide.
				edit.putBoolean(IS_SHOW_REGISTER_GUIDE, false);
				AspFileUtils.commitSharedPreference(edit);
				
				reload();
			}
			break;
		}
	}

	/**
	 * Sends a shutdown request through SlinkDeviceInfoUtils.getDeviceInfo and keeps the parsed
	 * JSON reply for onAsyncTaskStateChanged. Its public fields are read by HomeFragment after
	 * notifyStateChanged. deviceId stays -100 until doInBackground copies it from the arguments.
	 */
	public static class TurnOffDeviceTaskFragment extends AsyncTaskFragment {
		public int deviceId = -100;
		/**
		 * Null until onPostExecute; then true when a non-null reply parsed as JSON, and false
		 * otherwise.
		 */
		public Boolean successGetResponse;
		public JSONObject responseBody;

		@Override 
		protected AsyncTask<Bundle, ?, Boolean> createAsyncTask() {
			return new AsyncTask<Bundle, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Bundle... params) {
					logger.debug("Starting turn off device task");

					boolean success = false;
					deviceId = getArguments().getInt(DEVICE_ID_ARG);
					boolean isForce = getArguments().getBoolean("isForce", false);
					final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
					if (device == null) {
						logger.debug("Device {} already removed", deviceId);
					} else {
						try {
							String response;
							// The forced request passes seconds=-1 with forceShutdown=true; the
							// normal one passes seconds=2.
							if (isForce) {
								 response = SlinkDeviceInfoUtils.getInstance(getActivity()).getDeviceInfo(device.getId(), "shutdown?seconds=-1&forceShutdown=true");
							} else {
								 response = SlinkDeviceInfoUtils.getInstance(getActivity()).getDeviceInfo(device.getId(), "shutdown?seconds=2");
							}

							if (response != null) {
								responseBody = new JSONObject(response);
								success = true;
							}
						} catch (Exception e) {
							Log.e(TAG, "Trouble NTS Network");
							success = false;
						}
					}

					return success;
				}

				@Override
				protected void onPostExecute(final Boolean success) {
					logger.debug("turn off task complete {}", success);
					successGetResponse = success;
					notifyStateChanged();
				}
			};
		}
	}

	/**
	 * Asks the portal to wake the device by its IMEI, then polls presence every 2 s up to 90
	 * times, about 180 s at most. The result is one of the four status constants; turnOnStatus
	 * stays WAITING until onPostExecute.
	 */
	public static class TurnOnDeviceTaskFragment extends AsyncTaskFragment {
		public int deviceId = -100;
		public int turnOnStatus = TurnOnDeviceTaskFragment.WAITING;

		public static final int WAITING = 0;
		public static final int TURNED_ON = 1;
		public static final int ERROR = 2;
		public static final int TIME_OUT = 3;

		@Override
		protected AsyncTask<Bundle, ?, Integer> createAsyncTask() {
			return new AsyncTask<Bundle, Void, Integer>() {

				@Override
				protected Integer doInBackground(Bundle... params) {
					logger.debug("Starting turn on device task");
					// ERROR is the default, kept when the device is missing, the portal refuses,
					// or an exception is thrown.
					int status = TurnOnDeviceTaskFragment.ERROR;

					deviceId = getArguments().getInt(DEVICE_ID_ARG);
					final IDevice device = DataModel.getInstance().getDeviceById(deviceId);

					if (device == null) {
						logger.debug("doInBackground :: Device {} already removed", deviceId);
						status = TurnOnDeviceTaskFragment.ERROR;
					} else {
						try {
							SlinkFrameworkUserPortal slinkFrameworkUserPortal = SlinkFrameworkUserPortal.getInstance(getActivity());
							if (slinkFrameworkUserPortal.turnOnDevice(device.getImei())) {
								// status is set to TIME_OUT after each failed poll and to
								// TURNED_ON on the first present one. Example: a device that is
								// present on the fifth poll, after about 10 s, ends TURNED_ON.
								for (int count = 0; count < 90; count++) {
									Thread.sleep(2000);
									if (device.isPresence()) {
										status = TurnOnDeviceTaskFragment.TURNED_ON;
										break;
									}
									status = TurnOnDeviceTaskFragment.TIME_OUT;
								}
							} else {
								status = TurnOnDeviceTaskFragment.ERROR;
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "Trouble turning on device");
							status = TurnOnDeviceTaskFragment.ERROR;
						}
					}
					return status;
				}

				@Override
				protected void onPostExecute(final Integer status) {
					logger.debug("turn on task status ", status);
					turnOnStatus = status;
					notifyStateChanged();
				}
			};
		}
	}

	/**
	 * Calls deregisterDevice on the portal and reports the result in success. HomeFragment reads
	 * masterReset to leave the overlay alone.
	 */
	public static class DeregisterDeviceTaskFragment extends AsyncTaskFragment {
		public Boolean success;
		public boolean masterReset;

		@Override
		protected AsyncTask<Bundle, ?, Boolean> createAsyncTask() {
			// The portal instance is fetched when the task is created, on the calling thread, and
			// captured by the AsyncTask.
			final SlinkFrameworkUserPortal slinkFrameworkUserPortal = SlinkFrameworkUserPortal.getInstance(getActivity());
			return new AsyncTask<Bundle, Void, Boolean>() {
				int deviceId = -1;

				@Override
				protected Boolean doInBackground(Bundle... params) {
					logger.debug("Starting delete device task");

					boolean bRet = false;
					deviceId = getArguments().getInt(DEVICE_ID_ARG);
					bRet = slinkFrameworkUserPortal.deregisterDevice(deviceId);

					if (deviceId == 1) {
						logger.info("Add Deregistering delay because UP server need some seconds to process DB for local ID");
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return bRet;
				}

				@Override
				protected void onPostExecute(final Boolean status) {
					logger.debug("Delete task complete {}", success);
					// success is assigned before notifyStateChanged, so the listener sees the
					// final value.
					success = status;
					notifyStateChanged();

					IPlayerController playerController = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");
					IPCNotificationMiniPlayer miniPlayer = playerController.getNotificationMiniPlayer();
					IAudioPlayer audioplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");

					// The mini player is cancelled when its song comes from the removed device,
					// or, for device id 1, whatever song is playing.
					if (success && miniPlayer != null && audioplayer != null && audioplayer.getSong() != null
							&& ((audioplayer.getSong().deviceId == deviceId) || (deviceId == 1))) {
						Intent intent = new Intent("com.bridatix.asp.ui.NotificationMiniPlayer.CANCEL");
						if (getActivity() != null) {
							getActivity().getApplicationContext().sendBroadcast(intent);
						}
					}
				}
			};
		}
	}

	/**
	 * With All Devices selected in ContentsActivity, a SLINK device that changed between present
	 * and absent gets a toast if the drawer is fully closed. Its previous mode is updated only
	 * then, so the same change toasts once; with the drawer open, it can still toast on a later
	 * broadcast. A reload follows in every case.
	 */
	private static class DeviceStateChangeReceiver extends WeakReferencingBroadcastReceiver<HomeFragment> {
		public DeviceStateChangeReceiver(final HomeFragment fragment) {
			super(fragment);
		}

		@Override
		protected void onReceive(final Context context, final Intent intent, final HomeFragment fragment) {
			// Precondition: the sender includes extras with DEVICE_ID_EXTRA_KEY.
			final int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
			fragment.aspLog("Device state changed. deviceId: " + deviceId);
			
			final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
			
			// do a toast here
			if (    (device != null) 																		/* Valid device. */ 
								&& (device.getDeviceTransportType() == SlinkDeviceTransportType.SLINK)  /* SLINK transport device */
								&& (fragment.getActivity() instanceof ContentsActivity) 				/* The activity is ContentsActivity. */ 
				) {

				final ContentsActivity activity = (ContentsActivity) fragment.getActivity();
	
				if ((activity.getDevice().isAllDevicesDevice()) 			// All Devices is selected
						&& (device instanceof Device)) {

					final boolean isOnlineCurrentDeviceState = device.isPresence();
					final boolean isOnlinePreviousDeviceState = ((Device)device).isPresenceOfPreviousNetworkMode();
					
					// If ONLINE <-> OFFLINE transition is detected, show a toast	( ONLINE -> OFFLINE OR	OFFLINE -> ONLINE )
					if ((isOnlineCurrentDeviceState != isOnlinePreviousDeviceState)  && (activity.isDrawerFullyClosed())) {
						Toast.makeText(activity, R.string.connection_status_changed, Toast.LENGTH_SHORT).show();
						((Device) device).setDevicePreviousNetworkMode(device.getDeviceNetworkMode());
					}
				}
			}	
			
			fragment.reload();
		}				
	}

	/**
	 * Reloads on any device list change, posting the reload to the main looper.
	 */
	private static class DeviceListChangedReceiver extends WeakReferencingBroadcastReceiver<HomeFragment> {
		public DeviceListChangedReceiver(final HomeFragment fragment) {
			super(fragment);
		}

		@Override
		protected void onReceive(final Context context, final Intent intent, final HomeFragment fragment) {
			fragment.aspLog("Device List Changed");
			// Ensure that the reload happens on the UI thread. This broadcast may get sent from a thread other than the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					fragment.reload();
				}
			});
		}
	}

	/**
	 * Hides the overlay if the fragment is still reachable when the delay ends.
	 */
	private static class HideLoadingRunnable implements Runnable {

		private final WeakReference<HomeFragment> mRef;

		public HideLoadingRunnable(final HomeFragment fragment) {
			this.mRef = new WeakReference<HomeFragment>(fragment);
		}

		@Override
		public void run() {
			final HomeFragment frag = mRef.get();
			if (frag != null) {
				frag.hideLoading();
			}
		}
	}
	
	/**
	 * Only the device status spinner changes here; there is no full reload.
	 */
	private static class NtsInitializingStateChangeReceiver extends WeakReferencingBroadcastReceiver<HomeFragment> {
		public NtsInitializingStateChangeReceiver(final HomeFragment homeFragment) {
			super(homeFragment);
		}

		@Override
		protected void onReceive(final Context context, final Intent intent, final HomeFragment homeFragment) {
			// update spinner
			homeFragment.updateDeviceStatusLoading();
		}
	}

	
	/**
	 * Turns a cloud authentication failure broadcast into the handler intent built by
	 * SlinkStorageUtils and starts it, but only while the fragment is attached.
	 */
	private static class CloudAuthenticationFailedReceiver extends WeakReferencingBroadcastReceiver<HomeFragment> {
		public CloudAuthenticationFailedReceiver(final HomeFragment fragment) {
			super(fragment);
		}

		@Override
		public void onReceive(final Context context, final Intent intent, final HomeFragment fragment) {
			if (fragment.getActivity() != null) {
				Intent handlerIntent = SlinkStorageUtils.getInstance(context).createCloudAuthenticationEventHandlerIntent(intent);
				fragment.startActivity(handlerIntent);
			}
		}
	}

	/**
	 * Changes which panel is drawn activated; the change takes effect on the next reload.
	 */
	public void setSelectedDeviceId(int deviceId) {
		mSelectedDeviceId = deviceId;
	}

	/**
	 * Wires key navigation. All Devices and refresh keep left and right on themselves. All Devices
	 * moves down to refresh when it is visible, otherwise to device1. Each visible panel moves
	 * right to its spinner and back left. When device2 is hidden, storage1 moves up to device1.
	 * First, it tells mBTListener if the drawer is fully open.
	 */
	private void setViewFocus() {
		if (getActivity() instanceof ContentsActivity) {
			ContentsActivity activity = (ContentsActivity) getActivity();
			if (activity.mBTListener != null && activity.isDrawerFullyOpen()) {
				activity.mBTListener.onDrawerStateChanged(true);
			}
		}
		
		View topView = getView();

		View all_device = topView.findViewById(R.id.all_device_layout);
		View refreshIcon = topView.findViewById(R.id.refresh_button);
		View device1 = topView.findViewById(R.id.device1_layout);
		all_device.setNextFocusLeftId(all_device.getId());
		all_device.setNextFocusRightId(all_device.getId());
		
		if(refreshIcon!=null && refreshIcon.getVisibility()!=View.GONE){
			all_device.setNextFocusDownId(refreshIcon.getId());
		} else{
			all_device.setNextFocusDownId(device1.getId());
		}
		
		refreshIcon.setNextFocusLeftId(refreshIcon.getId());
		refreshIcon.setNextFocusRightId(refreshIcon.getId());
		
		all_device.setOnFocusChangeListener(this);
		refreshIcon.setOnFocusChangeListener(this);
		
		setNextFocus(topView.findViewById(R.id.device1_layout));
		setNextFocus(topView.findViewById(R.id.device2_layout));
		setNextFocus(topView.findViewById(R.id.device3_layout));
		setNextFocus(topView.findViewById(R.id.device4_layout));
		setNextFocus(topView.findViewById(R.id.device5_layout));
		setNextFocus(topView.findViewById(R.id.device6_layout));
		
		if (topView.findViewById(R.id.device2_layout) == null
				|| topView.findViewById(R.id.device2_layout).getVisibility() == View.GONE) {
			topView.findViewById(R.id.storage1_layout).setNextFocusUpId(device1.getId());
		}

		setNextFocus(topView.findViewById(R.id.storage1_layout));
		setNextFocus(topView.findViewById(R.id.storage2_layout));
		setNextFocus(topView.findViewById(R.id.storage3_layout));
	}
	
	/**
	 * GONE panels are skipped and keep whatever focus links they had.
	 */
	private void setNextFocus(final View device) {
		if (device != null && device.getVisibility() != View.GONE) {
			View optionView = device.findViewById(R.id.drawer_item_spinner);
			device.setNextFocusRightId(optionView.getId());
			device.setNextFocusLeftId(device.getId());
			optionView.setNextFocusLeftId(device.getId());
			optionView.setNextFocusRightId(optionView.getId());

			device.setOnFocusChangeListener(this);
			optionView.setOnFocusChangeListener(this);
		}
	}

	/**
	 * When any wired view gains focus while the drawer is not fully open, mBTListener is told the
	 * drawer state is false.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus && getActivity() instanceof ContentsActivity) {
			ContentsActivity activity = (ContentsActivity) getActivity();
			if (activity.mBTListener != null && !activity.isDrawerFullyOpen()) {
				activity.mBTListener.onDrawerStateChanged(false);
			}
		}
	}
}
