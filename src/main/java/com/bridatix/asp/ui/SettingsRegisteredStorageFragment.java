/*
 * Shows the account's registered web storage services in three fixed slots and lets the user add
 * one through a sign-in activity or remove one after a confirmation dialog. The central step is
 * reload(). It calls loadStorageArray() to pull non-pending web storage devices from DataModel,
 * sort them and write them into storageArr and the slot preferences. It then redraws each slot,
 * the add row, the title and the options menu from that array and from isDeregisterMode. Resume,
 * activity results, device broadcasts, menu items, back presses and dialog results all end in
 * reload(). The receivers that trigger it are registered in onStart and unregistered in onStop, so
 * refreshes from broadcasts only arrive while the fragment is started.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkStorageUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsRegisteredStorageFragment extends Fragment implements BasicDialogListener {
	public static final String TAG = "mfl_" + SettingsRegisteredStorageFragment.class.getSimpleName();

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Request code for the sign-in activity, which is started on the host activity.
	 * onActivityResult here reloads on this code whatever the result code is.
	 */
	protected static final int ADD_STORAGE_REQUEST_CODE = 2003;
	private static final int SLOT_0 = 0;
	private static final int SLOT_1 = 1;
	private static final int SLOT_2 = 2;
	/**
	 * Fixes the length of storageArr and the cap on shown storages. It must match the three slot
	 * views (storage1 to storage3) and the SLOT_ constants, because every view getter throws for
	 * any other index.
	 */
	protected static final int MAX_ALLOWED_REG_STORAGE = 3;

	/**
	 * onDialogResult matches on this code for the remove confirmation, and the slot index comes
	 * back in the dialog extras under BUTTON_NUMBER_ARG.
	 */
	private static final int DEREGISTER_STORAGE_DIALOG_REQUEST_CODE = 2002;
	private static final String BUTTON_NUMBER_ARG = "buttonNumber";

	// registered web storage devices, one per slot
	private IDevice[] storageArr = new IDevice[MAX_ALLOWED_REG_STORAGE];

	/**
	 * Count of non-null slots, recomputed by each reload. It enables or disables the menu item and
	 * decides whether the add row appears.
	 */
	private int numberOfStorageInAccount = 0;

	/**
	 * True while the per-slot remove buttons are shown. reload clears it when no storage is left,
	 * so the mode cannot persist over an empty list.
	 */
	private boolean isDeregisterMode;
	/**
	 * Keyboard focus state for FocusMoveFromKey: -1 means focus has not yet been moved into this
	 * screen, and 1 means it has. Entering deregister mode and tapping a remove button set it back
	 * to -1.
	 */
	private int mFocusId;
	private MenuItem removeStorageBtn = null;

	/**
	 * Set in onAttach. The add-row click handlers treat a non-null value as proof that the
	 * fragment was attached before they start the sign-in flow.
	 */
	private Context mAppContext;
	private final int lastSlotClicked = -1;
	private ViewGroup actionBarView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps storageArr and isDeregisterMode across configuration
		// changes while the views are rebuilt; the options menu flag lets onCreateOptionsMenu run.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_registered_storage, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mFocusId = -1;


		// Tapping the action bar view runs the activity's back handling.
		actionBarView = UiUtils.getActionbarView(getActivity());
		actionBarView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();

			}

		});


		// The inner layout of the add row starts the storage sign-in flow. convertItemToAddStorage
		// later puts a similar listener on the outer add_storage view.
		final View addStorageViewMain = getView().findViewById(R.id.add_storage).findViewById(R.id.storage_item_main_layout);
		addStorageViewMain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAppContext != null) {
					final Intent signInActivity = SlinkStorageUtils.getInstance(getActivity()).createStorageSignInIntent(null);
					signInActivity.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
					if (getActivity() != null) {
						getActivity().startActivityForResult(signInActivity, ADD_STORAGE_REQUEST_CODE);
					}
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.REGISTER_A_STORAGE_FROM_SETTINGS);
				}
			}
		});
		addStorageViewMain.setBackgroundResource(R.drawable.settings_list_bg_selector);
		// Kept unfocusable until FocusMoveFromKey makes it focusable on the first key release.
		addStorageViewMain.setFocusable(false);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mAppContext = activity.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.registered_storage_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Relies on the menu order from registered_storage_menu: item 0 is deregister and item 1
		// is cancel. Exactly one of them is shown, and it is the one whose enabled state follows
		// the storage count.
		MenuItem dereg = menu.getItem(0);
		MenuItem cancel = menu.getItem(1);

		// Setup what is viewable
		if (isDeregisterMode) {
			dereg.setVisible(false);
			cancel.setVisible(true);
			removeStorageBtn = cancel;
		} else {
			dereg.setVisible(true);
			cancel.setVisible(false);
			removeStorageBtn = dereg;
		}

		// Update what is enabled
		if (numberOfStorageInAccount != 0) {
			removeStorageBtn.setEnabled(true);
		} else {
			removeStorageBtn.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Shows the remove buttons at once; the following reload rebuilds the slots, reapplies
			// the buttons, hides the add row and switches the title.
			case R.id.deregister: {
				mFocusId = -1;
				isDeregisterMode = true;

				turnOnDeregisterMode();

				// Send log for eventing, for the deregister only
				AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.DEREGISTER_A_STORAGE_FROM_SETTINGS);
				reload();
				break;
			}
			// Leaves deregister mode; reload brings the add row back if a slot is free.
			case R.id.cancel: {
				isDeregisterMode = false;

				turnOffAllRemoveStorageImages();
				reload();
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Not a Fragment override: the host calls it. It returns true when the back press was used to
	 * leave deregister mode, and false to let the host handle back normally.
	 */
	protected boolean onBackPressed() {
		boolean handled = false;

		// When back is pressed while in the Deregister mode, go back to the
		// regular mode
		if (isDeregisterMode) {
			isDeregisterMode = false;
			turnOffAllRemoveStorageImages();
			reload();

			handled = true;
		}

		return handled;
	}
	@Override
	public void onStart() {
		super.onStart();

		// Each registration here has a matching unregister in onStop; both must stay paired in
		// these two callbacks.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeviceStateChangedReceiver,
				new IntentFilter("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeviceListChangedReceiver, new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));

		// Only senders holding the given permission can deliver this authentication failure
		// broadcast.
		getActivity().registerReceiver(mSignInAuthFailure, new IntentFilter("com.samsung.android.sdk.samsunglink.SlinkConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE"),
				"com.samsung.android.sdk.samsunglink.permission.BROADCAST_SAMSUNG_LINK", null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume picks up data model changes made while the screen was paused.
		reload();
	}

	@Override
	public void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeviceStateChangedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeviceListChangedReceiver);
		getActivity().unregisterReceiver(mSignInAuthFailure);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads even when the sign-in was cancelled; in that case the slots are just redrawn
		// unchanged.
		if (requestCode == ADD_STORAGE_REQUEST_CODE) {
			reload();
		}
	}

	/**
	 * Does nothing before the view exists or after it is gone, because every slot getter needs
	 * getView(). For example, with two storages in normal mode the first two slots show, the third
	 * is hidden and the add row appears. With three storages the add row is hidden.
	 */
	private void reload() {
		final View main = getView();
		if (main != null) {
			loadStorageArray();

			if (storageArr != null) {
				numberOfStorageInAccount = 0;
				for (int i = 0; i < storageArr.length; i++) {
					if (storageArr[i] != null) {
						setUpStorageButton(i, true);
						numberOfStorageInAccount++;
					} else {
						setUpStorageButton(i, false);
					}
				}
				// All remove buttons are hidden first, so turnOnDeregisterMode then shows them
				// only on slots that are still filled after this load.
				turnOffAllRemoveStorageImages();

				// Deregister mode survives a reload only while at least one storage remains;
				// removing the last one drops back to normal mode.
				if (isDeregisterMode && numberOfStorageInAccount != 0) {
					turnOnDeregisterMode();
				} else {
					isDeregisterMode = false;
					turnOffAllRemoveStorageImages();
				}

				final View addStorageView = main.findViewById(R.id.add_storage);

				// The add row needs a free slot and normal mode.
				if ((numberOfStorageInAccount != MAX_ALLOWED_REG_STORAGE) && !isDeregisterMode) {
					addStorageView.setVisibility(View.VISIBLE);
					convertItemToAddStorage(addStorageView);
				} else {
					addStorageView.setVisibility(View.GONE);
				}

				if (isDeregisterMode) {
					getActivity().setTitle(R.string.dereg_a_device);
				} else {
					getActivity().setTitle(R.string.registered_storages);
				}

				// Makes onPrepareOptionsMenu run again with the new count and mode.
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * The add_storage row reuses the slot item layout, so its capacity text, spinner and remove
	 * button are hidden and its name and icon are replaced with the add labels.
	 */
	private void convertItemToAddStorage(final View item) {
		((TextView) item.findViewById(R.id.storage_name)).setText(R.string.add_service);
		((ImageView) item.findViewById(R.id.storage_image)).setImageResource(R.drawable.add_storage_button_selector);
		item.findViewById(R.id.storage_capacity).setVisibility(View.GONE);
		item.findViewById(R.id.capacity_loading).setVisibility(View.GONE);
		item.findViewById(R.id.deregister_button).setVisibility(View.GONE);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mAppContext != null) {
					final Intent signInActivity = SlinkStorageUtils.getInstance(getActivity()).createStorageSignInIntent(null);
					signInActivity.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
					if (getActivity() != null) {
						getActivity().startActivityForResult(signInActivity, ADD_STORAGE_REQUEST_CODE);
					}
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.REGISTER_A_STORAGE_FROM_SETTINGS);
				}
			}
		});
	}

	/**
	 * Load the storageArr array from the datamodel and record the slots in
	 * preferences
	 */
	private void loadStorageArray() {
		// Devices still in pending setup are left out, so they neither take a slot nor count
		// toward the cap.
		ArrayList<IDevice> tempList = new ArrayList<IDevice>();

		IDataModel dataModel = DataModel.getInstance();
		List<IDevice> storageDevicesInDataModel = dataModel.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);

		// create temporary list to hold device excluding pending device
		for (IDevice device : storageDevicesInDataModel) {

			if (!device.getPendingSetup()) {
				tempList.add(device);
			}
		}

		// sort all web storages by creation date (latest first); for all
		// without creation date, sort
		// by display name
		Collections.sort(tempList, new Comparator<IDevice>() {
			@Override
			public int compare(final IDevice storage1, final IDevice storage2) {
				// Newest registration comes first, undated devices go last, and equal dates fall
				// back to the lowercase display name. For example, dates 200 and 100 give -1, so
				// 200 sorts first. Dates 0 and 100 give 1, so the undated device sorts after. Two
				// dates of 0 compare by name.
				int ret = 1;

				if (storage1.getRegistrationDate() == storage2.getRegistrationDate()) {
					ret = storage1.getDisplayName().toLowerCase().compareTo(storage2.getDisplayName().toLowerCase());
				} else if (storage1.getRegistrationDate() == 0L) {
					ret = 1;
				} else if (storage2.getRegistrationDate() == 0L) {
					ret = -1;
				} else if (storage1.getRegistrationDate() > storage2.getRegistrationDate()) {
					ret = -1;
				}

				return ret;
			}
		});

		// Reset the storageArray
		storageArr = new IDevice[MAX_ALLOWED_REG_STORAGE];
		SharedPreferences.Editor edit;
		// Slot keys storage_slot_0 to storage_slot_2 in this private preferences file are cleared
		// and then rewritten with each kept device's web storage type. Each commit writes
		// synchronously.
		SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		edit = pref.edit();
		// Check if there are any storages in the data model, if not, start
		// fresh
		if (tempList.size() == 0) {
			// Clear out storageArr and the shared prefs that keep tracks of the
			// storage
			storageArr[0] = null;
			edit.putString("storage_slot_0", null);
			edit.commit();

			storageArr[1] = null;
			edit.putString("storage_slot_1", null);
			edit.commit();

			storageArr[2] = null;
			edit.putString("storage_slot_2", null);
			edit.commit();
		} else {
			int numberOfStoragesStillNotStored = tempList.size();
			if (numberOfStoragesStillNotStored > 0) {
				// Clear out info so we can fill it back in with fresh updated
				// info
				edit.putString("storage_slot_0", null);
				edit.commit();
				edit.putString("storage_slot_1", null);
				edit.commit();
				edit.putString("storage_slot_2", null);
				edit.commit();

				// Grab the information we need for each storage left in the
				// model and store it
				int numberOfStorages = tempList.size();
				// With more than three storages, only the first three after sorting get a slot;
				// these are the most recently registered ones.
				if (numberOfStorages > MAX_ALLOWED_REG_STORAGE) {
					numberOfStorages = MAX_ALLOWED_REG_STORAGE;
				}

				for (int i = 0; i < numberOfStorages; i++) {
					addDeviceToStorageArray(i, tempList.get(i), edit);
				}
			}
		}
	}

	/**
	 * Puts the device in the slot and stores its web storage type under "storage_slot_" plus the
	 * index; for example, index 1 uses the key storage_slot_1.
	 */
	private void addDeviceToStorageArray(final int index, final IDevice device, final SharedPreferences.Editor edit) {
		if (index < 0 || index > storageArr.length) {
			throw new IllegalArgumentException("Index out of bounds");
		}

		storageArr[index] = device;

		String storageName = "storage_slot_" + index;
		edit.putString(storageName, device.getWebStorageType());
		edit.commit();
	}

	/**
	 * Returns the live array, which loadStorageArray replaces on each load.
	 */
	public IDevice[] getStorageArray() {
		return storageArr;
	}

	@SuppressWarnings("unused")
	private IDevice findDeviceInList(final String storageNameInPref, final ArrayList<IDevice> tempList) {
		for (IDevice device : tempList) {
			if (device.getWebStorageType().equals(storageNameInPref)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * This method sets up the storage button image, listener, name and storage
	 * information for the button denoted by the button number
	 * 
	 * @param buttonNumber
	 */
	private void setUpStorageButton(final int buttonNumber, final boolean hasRegisteredStorage) {
		// Setting up the storage button image, name and listener

		View currentStorageView = getStorageSlotButton(buttonNumber);

		// A filled slot gets its icon from the image loader by device id, the remove listener, the
		// alias name and the capacity display; an empty slot is just hidden.
		if (hasRegisteredStorage) {

			IDevice device = storageArr[buttonNumber];

			// set icon
			ImageView imageView = getStorageImg(buttonNumber);
			SlinkImageLoaderSingleton.getInstance(mAppContext).loadDeviceIcon(device.getId(), SlinkMediaStore.Device.IconSize.LARGE, SlinkMediaStore.Device.IconTheme.LIGHT, new int[] { android.R.attr.state_enabled }, imageView);

			// set button listener for this storage, when its tapped
			setStorageButtonListener(buttonNumber);

			// set storage name
			TextView storageNameTextView = getStorageTextView(buttonNumber);
			storageNameTextView.setText(device.getAliasName());

			ProgressBar capacitySpinner = getStorageCapacityProgressBar(buttonNumber);
			TextView capacity = getStorageCapacityView(buttonNumber);

			// set storage information (used and total space)
			if (device.getCapacityInBytes() > 0) {
				capacity.setVisibility(View.VISIBLE);
				capacitySpinner.setVisibility(View.GONE);

				// The text is the used size and the total size, each formatted by UiUtils and
				// joined by a slash.
				capacity.setText(String.format("%s/%s", UiUtils.formatShortFileSize(getActivity(), device.getUsedCapacityInBytes()), UiUtils.formatShortFileSize(getActivity(),
						device.getCapacityInBytes())));
			} else {
				capacity.setVisibility(View.GONE);
				capacitySpinner.setVisibility(View.VISIBLE);

			}
			currentStorageView.setVisibility(View.VISIBLE);
		} else {
			currentStorageView.setVisibility(View.GONE);
		}
	}

	private void setStorageButtonListener(final int buttonNumber) {
		final View storageSlotBtn = getStorageSlotButton(buttonNumber);
		final View removeStorageButton = getRemoveStorageButton(buttonNumber);

		// The slot index is captured by the click listener below and is also stored as the view
		// tag.
		storageSlotBtn.setTag(buttonNumber);

		removeStorageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mFocusId = -1;
				// Turn off the click on this button for now so it will not
				// allow
				// more than one click
				storageSlotBtn.setEnabled(false);
				showSignOutWarningDialog(buttonNumber);
			}
		});
	}

	private void showSignOutWarningDialog(final int buttonNumber) {
		// Guards against an empty slot, for example when a reload has replaced storageArr between
		// the tap and this call.
		if (storageArr != null && storageArr.length > 0 && storageArr[buttonNumber] != null) {
			String signOutMessage = null;

			// Check if a file transfer is in progress for this storage service
			boolean fileUploadInProgress = SlinkFileTransferUtils.getInstance(getActivity()).isTransferInProgressForDevice(storageArr[buttonNumber].getId());
			String storageServiceName = storageArr[buttonNumber].getAliasName();

			// Show only the autoUpload dialog
			if (AutoUploadManager.getInstance(getActivity()).isAutoUploadDevice(storageArr[buttonNumber])) {
				if (fileUploadInProgress) {
					signOutMessage = getResources().getString(R.string.storage_service_sign_out_dialog_with_autoupload_and_file_xfer, storageServiceName);
				} else {
					signOutMessage = getResources().getString(R.string.storage_service_sign_out_dialog_with_autoupload, storageServiceName);
				}
			} else if (fileUploadInProgress) { // Is a file transfer in
												// progress for this storage
												// service?
				signOutMessage = getResources().getString(R.string.storage_service_sign_out_dialog_with_file_xfer_in_progress, storageServiceName);

			} else { // Else, show the regular storage service sign out dialog
				signOutMessage = getResources().getString(R.string.storage_service_sign_out_dialog, storageServiceName);
			}

			BasicDialogBuilder builder = new BasicDialogBuilder();
			builder.setTitle(R.string.storage_logout);
			builder.setMessage(signOutMessage);
			builder.setPositiveButton(R.string.common_popup_confirm);
			builder.setNegativeButton(R.string.cancel);

			final Bundle args = new Bundle();
			args.putInt(BUTTON_NUMBER_ARG, buttonNumber);
			// The slot index goes into the dialog args, and onDialogResult reads it back from the
			// extras.
			builder.showForResult(this, DEREGISTER_STORAGE_DIALOG_REQUEST_CODE, String.valueOf(R.string.common_popup_confirm), args);
		} else {
			Log.e(TAG, "::showSignOutWarningDialog() failed because of improper initialization");
		}
	}

	/**
	 * Turns on the ability to deregister
	 */
	private void turnOnDeregisterMode() {
		// Only filled slots get a remove button.
		for (int i = 0; i < storageArr.length; i++) {
			if (storageArr[i] != null) {
				turnOnSelectedRemoveStorageImage(i);
			}
		}
	}

	/**
	 * Makes the given storage button able to the be removed from the phone by
	 * showing the remove storage button
	 */
	private void turnOnSelectedRemoveStorageImage(final int buttonNumber) {
		getRemoveStorageButton(buttonNumber).setVisibility(View.VISIBLE);
		getRemoveStorageButton(buttonNumber).setFocusable(false);

	}

	/**
	 * Hides the remove storage buttons of all storage slots
	 */
	private void turnOffAllRemoveStorageImages() {
		// Hides the buttons on all three slots whether they are filled or not.
		getRemoveStorageButton(SLOT_0).setVisibility(View.GONE);

		getRemoveStorageButton(SLOT_1).setVisibility(View.GONE);

		getRemoveStorageButton(SLOT_2).setVisibility(View.GONE);
	}

	/**
	 * Fetches the imageView for the specified button and returns it
	 */
	private ImageView getStorageImg(final int buttonNumber) {
		// The view getters return null when there is no view. Callers in this class use the result
		// directly, so they must only run while the view exists.
		final View main = getView();
		if (main == null) {
			return null;
		}

		// Any index outside 0 to 2 throws IllegalStateException.
		switch (buttonNumber) {
			case (SLOT_0):
				return (ImageView) main.findViewById(R.id.storage1).findViewById(R.id.storage_image);
			case (SLOT_1):
				return (ImageView) main.findViewById(R.id.storage2).findViewById(R.id.storage_image);
			case (SLOT_2):
				return (ImageView) main.findViewById(R.id.storage3).findViewById(R.id.storage_image);
			default:
				throw new IllegalStateException("settings storage slot number out of bounds");
		}
	}

	private TextView getStorageTextView(final int buttonNumber) {
		final View main = getView();
		if (main == null) {
			return null;
		}

		switch (buttonNumber) {
			case (SLOT_0):
				return (TextView) main.findViewById(R.id.storage1).findViewById(R.id.storage_name);
			case (SLOT_1):
				return (TextView) main.findViewById(R.id.storage2).findViewById(R.id.storage_name);
			case (SLOT_2):
				return (TextView) main.findViewById(R.id.storage3).findViewById(R.id.storage_name);
			default:
				throw new IllegalStateException("settings storage slot number out of bounds");
		}
	}

	private TextView getStorageCapacityView(final int buttonNumber) {
		final View main = getView();
		if (main == null) {
			return null;
		}

		switch (buttonNumber) {
			case (SLOT_0):
				return (TextView) main.findViewById(R.id.storage1).findViewById(R.id.storage_capacity);
			case (SLOT_1):
				return (TextView) main.findViewById(R.id.storage2).findViewById(R.id.storage_capacity);
			case (SLOT_2):
				return (TextView) main.findViewById(R.id.storage3).findViewById(R.id.storage_capacity);
			default:
				throw new IllegalStateException("settings storage slot number out of bounds");
		}
	}

	private ProgressBar getStorageCapacityProgressBar(final int buttonNumber) {
		final View main = getView();
		if (main == null) {
			return null;
		}

		switch (buttonNumber) {
			case (SLOT_0):
				return (ProgressBar) main.findViewById(R.id.storage1).findViewById(R.id.capacity_loading);
			case (SLOT_1):
				return (ProgressBar) main.findViewById(R.id.storage2).findViewById(R.id.capacity_loading);
			case (SLOT_2):
				return (ProgressBar) main.findViewById(R.id.storage3).findViewById(R.id.capacity_loading);
			default:
				throw new IllegalStateException("settings storage slot number out of bounds");
		}
	}

	private ImageView getRemoveStorageButton(final int buttonNumber) {
		final View main = getView();
		if (main == null) {
			return null;
		}

		switch (buttonNumber) {
			case (SLOT_0):
				return (ImageView) main.findViewById(R.id.storage1).findViewById(R.id.deregister_button);
			case (SLOT_1):
				return (ImageView) main.findViewById(R.id.storage2).findViewById(R.id.deregister_button);
			case (SLOT_2):
				return (ImageView) main.findViewById(R.id.storage3).findViewById(R.id.deregister_button);
			default:
				throw new IllegalStateException("settings storage slot number out of bounds");
		}
	}

	/**
	 * Returns the outer slot view itself; the other getters look up children inside it.
	 */
	private View getStorageSlotButton(final int buttonNumber) {
		final View main = getView();
		if (main == null) {
			return null;
		}

		switch (buttonNumber) {
			case (SLOT_0):
				return main.findViewById(R.id.storage1);
			case (SLOT_1):
				return main.findViewById(R.id.storage2);
			case (SLOT_2):
				return main.findViewById(R.id.storage3);
			default:
				throw new IllegalStateException("settings storage slot number out of bounds");
		}
	}

	/**
	 * Reloads only when the broadcast's DEVICE_ID_EXTRA_KEY matches the id of a device currently
	 * in a slot. A missing extra reads as -1.
	 */
	private final BroadcastReceiver mDeviceStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			IDevice[] arr = getStorageArray();
			if (arr != null) {
				// loop through storage array
				for (IDevice device : arr) {
					if (device != null) {
						if (device.getId() == intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) {
							reload();
						}
					}
				}
			}
		}
	};

	/**
	 * Any change to the device list reloads, because storages may have been added or removed.
	 */
	private final BroadcastReceiver mDeviceListChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			reload();
		}
	};

	/**
	 * Turns the authentication failure broadcast into an intent from the SDK's storage utilities
	 * and starts that activity.
	 */
	protected BroadcastReceiver mSignInAuthFailure = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Intent updatedIntent = SlinkStorageUtils.getInstance(context).createCloudAuthenticationEventHandlerIntent(intent);
			startActivity(updatedIntent);
		}
	};

	@Override
	public void onDialogResult(final int requestCode, final int which, final Bundle extras) {
		if (DEREGISTER_STORAGE_DIALOG_REQUEST_CODE == requestCode) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Pop-up an error message and return if network is not
				// available
				if (!NetworkUtil.isNetworkAvailable()) {
					UiUtils.showDialog(getActivity(), R.string.common_no_network);
					return;
				}
				// The slot index comes from the extras because the dialog result arrives
				// separately from the tap that opened it.
				final int buttonNumber = extras.getInt(BUTTON_NUMBER_ARG);

				// The sign-out runs on the thread pool, and onPostExecute reloads on the UI thread
				// after it finishes.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(final Void... params) {
						if (storageArr != null && storageArr.length > 0 && storageArr[buttonNumber] != null) {
							IDevice deregisterStorage = storageArr[buttonNumber];
							SlinkStorageUtils.getInstance(getActivity()).signOutOfStorageService(deregisterStorage.getId());
						}
						return null;
					}

					@Override
					protected void onPostExecute(final Void result) {
						reload();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

				// If this storage service was set up for autoUpload, reset
				// autoUpload and cancel its pending transfers
				if (storageArr != null && storageArr.length > 0 && storageArr[buttonNumber] != null) {
					IDevice deregisterStorage = storageArr[buttonNumber];
					if (AutoUploadManager.getInstance(getActivity()).isAutoUploadDevice(deregisterStorage)) {
						AutoUploadManager.getInstance(getActivity()).reset();

						SlinkFileTransferUtils fileTransferUtils = SlinkFileTransferUtils.getInstance(getActivity());
						if (fileTransferUtils != null) {
							fileTransferUtils.cancelFilesForAutoUpload();
						}
					}
				}
			} else {
				reload();
			}
		} else if (requestCode == R.string.app_menu_settings) {
			startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
		}
	}

	/**
	 * Only filled slots' remove buttons change focusability; empty slots are skipped.
	 */
	public void setDeregButtonFocusable(boolean bFocusable) {

		for (int i = 0; i < storageArr.length; i++) {
			if (storageArr[i] != null) {
				ImageView storageImg;
				storageImg = getRemoveStorageButton(i);
				storageImg.setFocusable(bFocusable);
			}
		}
	}

	/**
	 * Returns false when nothing has focus, on a TAB once focus has already been placed, and on
	 * any key-down. On the first key-up with mFocusId at -1, it posts a task that focuses the
	 * action bar, sets mFocusId to 1 and makes either the remove buttons (in deregister mode) or
	 * the add row focusable, then returns true. Later key-ups return false.
	 */
	public boolean FocusMoveFromKey(KeyEvent event) {
		boolean ret = false;
		if(getActivity().getCurrentFocus()==null) {
			return ret;
		}

		final View addStorageViewMain = getView().findViewById(R.id.add_storage).findViewById(R.id.storage_item_main_layout);

		if(event.getKeyCode() == KeyEvent.KEYCODE_TAB && mFocusId != -1)
		    return ret;

        if (event.getAction() != KeyEvent.ACTION_UP)
		    return ret;

		if(mFocusId == -1) {
			actionBarView.setFocusable(true);
			// The change is posted to the focused view's queue, so it runs after the current key
			// event has been handled.
			getActivity().getCurrentFocus().post(new Runnable() {
				@Override
				public void run() {
					actionBarView.requestFocus();
					mFocusId = 1;
					if(isDeregisterMode) {
						setDeregButtonFocusable(true);
					} else {
						addStorageViewMain.setFocusable(true);
					}
				}
			});
			ret = true;
		}
		return ret;
	}
}
