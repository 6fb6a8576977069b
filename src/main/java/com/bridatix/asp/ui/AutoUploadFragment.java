/*
 * Drives the auto-upload settings screen. It lists the eligible target storages in a spinner and
 * lets the user pick a content type, mobile-data use and a start-date option, all kept in one
 * shared ArchiveSettingInfo object that saveArchiveSettings hands to UploaderSetting. Lifecycle
 * callbacks seed the on/off state from the launching intent, a host switch or saved state.
 * refreshStorageList then rebuilds three parallel static lists and re-binds every control. Local
 * broadcasts about device list changes and web storage sign-in feed back into refreshStorageList
 * and may pick a new target. Four pending-notice flags let onResume show a notice again, and
 * closing any notice clears all four.
 */
package com.bridatix.asp.ui;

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
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.bridatix.asp.cloud.CloudLogoutService;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceManager;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.uploader.UploaderSetting;
import com.sec.pcw.uploader.CacheManager;
import com.sec.pcw.util.DeviceUtils;

import java.util.ArrayList;

/**
 * Fragment that is its own listener for clicks, spinner selection, switch changes and the
 * start-date dialog, so each handler tells its sources apart by view id.
 */
@TargetApi(16)
public class AutoUploadFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, AutoArchiveTimeSetFragment.OnTimeSetDialogListener {
    private static final String LOG_TAG = "mfl_" + AutoUploadFragment.class.getSimpleName();
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Index-aligned lists rebuilt by refreshStorageList: devices[i] and personalFlags[i] describe
     * spinner row i, while deviceNames carries one extra trailing not-selected row. Being static,
     * they are shared by every instance of this fragment and read directly by the static adapter
     * class.
     */
    private static ArrayList<Device> devices = new ArrayList<Device>();
    private static ArrayList<String> deviceNames = new ArrayList<String>();
    private static ArrayList<Boolean> personalFlags = new ArrayList<Boolean>();
    public static int DEFAULT_SETTING = 99;

    private CacheManager uploader;
    /**
     * Set only by setTargetStorage; showAutoUploadSetPopup needs it true before it shows the
     * storage-set notice.
     */
    private boolean targetStorageChosen = false;
    private final boolean initialized = false;
    /**
     * The single settings object that every control edits in place. It is replaced by the saved
     * copy when state is restored and pushed to UploaderSetting only by saveArchiveSettings.
     */
    private UploaderSetting.ArchiveSettingInfo archiveSettings = null;
    /**
     * The user's on/off choice. It decides whether the option controls are enabled and which
     * uploadStatus saveArchiveSettings writes.
     */
    private boolean autoUploadEnabled = false;

    private View rootView = null;

    /**
     * Limits showAutoUploadSetPopup to one notice until refreshStorageList finds no eligible
     * device and resets it.
     */
    private boolean popupShown = false;
    /**
     * Each flag marks a pending notice. onResume shows the first one set, in the order cloud-soon,
     * network error, storage-set, token error. Closing any dialog clears all four, and
     * onSaveInstanceState saves them so a pending notice survives recreation.
     */
    private boolean networkErrorShown = false;
    private boolean cloudSoonShown = false;
    private boolean storageSetShown = false;
    private boolean tokenErrorShown = false;
    /**
     * At most one notice dialog exists at a time; showMessageDialog does nothing while this is
     * non-null.
     */
    private AlertDialog alertDialog = null;
    /**
     * Launch action that, when no GUID is stored, sends the user straight to the login step
     * instead of the general login check.
     */
    private final String viewAction = "com.sec.pcw.action.autoupload.settings.VIEW";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uploader = new CacheManager();
        // Starts from the stored settings; onActivityCreated replaces this object with the saved
        // copy when state is restored.
        archiveSettings = ServiceLocator.get(UploaderSetting.class).getArchiveSettingInfo();

        // The options menu carries the on/off switch, so it is added only when the application
        // does not hide it.
        if (!ServiceLocator.get(ASPApplication.class).hidesOptionsMenu()) {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Only inflates here; binding waits for onActivityCreated because it needs getView() and
        // the host activity's views.
        return inflater.inflate(R.layout.auto_upload_layout, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The on/off state is taken from several sources in turn, and each later one overrides the
        // earlier: the launching intent extra, then the host's settings switch, then saved
        // instance state.
        if (!ASPApplication.settingsSwitchShown && getActivity() instanceof AutoUploadActivity) {
            // Get toggle setting from the launching intent
            autoUploadEnabled = getActivity().getIntent().getBooleanExtra("toggleCheck", false);
        }

        // When the host shows its own settings switch, that switch's current position is used
        // instead of the intent extra.
        if (ASPApplication.settingsSwitchShown && getActivity() instanceof AutoUploadActivity) {
            final View viewContainer = getActivity().findViewById(R.id.settings_auto_upload);
            final Switch toggleSwitch2 = (Switch)viewContainer.findViewById(R.id.settings_switch);
            autoUploadEnabled = toggleSwitch2.isChecked();
        }

        // In SettingsActivity the host switch always decides, whether or not settingsSwitchShown
        // is set.
        if ((getActivity() instanceof SettingsActivity)) {
            final View viewContainer = getActivity().findViewById(R.id.settings_auto_upload);
            final Switch toggleSwitch2 = (Switch)viewContainer.findViewById(R.id.settings_switch);
            autoUploadEnabled = toggleSwitch2.isChecked();
        }

        // Restored state overrides every source above, including the settings object itself, so
        // edits made before recreation are kept even though saveArchiveSettings has not run.
        if (savedInstanceState != null) {
            autoUploadEnabled = savedInstanceState.getBoolean("auto_upload_toggle_key");
            final boolean networkError = savedInstanceState.getBoolean("storage_not_initial_dialog_status");
            final boolean cloudSoon = savedInstanceState.getBoolean("storage_soon_dialog_status");
            final boolean storageSet = savedInstanceState.getBoolean("storage_set_dialog_status");
            final boolean tokenError = savedInstanceState.getBoolean("d2s_token_err_status");
            final UploaderSetting.ArchiveSettingInfo archiveSetting = savedInstanceState.getParcelable("pre_setting_info");
            networkErrorShown = networkError;
            cloudSoonShown = cloudSoon;
            storageSetShown = storageSet;
            tokenErrorShown = tokenError;
            archiveSettings = archiveSetting;

            if (logLevel.value() <= android.util.Log.DEBUG) {
                final String logMessage = "RESTORE " + archiveSetting.toString();
            }

            // A time dialog restored with the activity still refers to its old listener, so it is
            // attached to this new instance.
            final AutoArchiveTimeSetFragment timeSetDlagFragment = (AutoArchiveTimeSetFragment)getFragmentManager().findFragmentByTag("Dialog");
            if (timeSetDlagFragment != null) {
                timeSetDlagFragment.setDialogListener(this);
            }
        }

        // rootView must be set before refreshStorageList, which finds every control through it.
        rootView = getView();

        // This first build of the list also binds every control; onResume rebuilds it again.
        refreshStorageList();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The switch inside the menu item feeds onCheckedChanged, and its right padding is
        // replaced with a dimension so that it sits clear of the screen edge.
        inflater.inflate(R.menu.settings_menu, menu);
        final MenuItem item = menu.findItem(R.id.option_switch);
        if (item != null) {
            final Switch toggleSwitch = (Switch)item.getActionView();
            toggleSwitch.setOnCheckedChangeListener(this);
            UiUtils.applySwitchStyle(toggleSwitch);
            final int rightMargin = getResources().getDimensionPixelSize(R.dimen.settings_switch_right_margin);
            toggleSwitch.setPadding(toggleSwitch.getPaddingLeft(), toggleSwitch.getPaddingTop(), rightMargin, toggleSwitch.getPaddingBottom());
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.option_switch);
        if (item != null) {
            final Switch toggleSwitch = (Switch)item.getActionView();
            // With an active storage the switch mirrors the stored uploadStatus, where 0 is what
            // setAutoUploadEnabled writes for on; otherwise it shows the user's last choice.
            // Example: active storage present and uploadStatus 2 shows off even when
            // autoUploadEnabled is true.
            final Device activeStorage = findActiveStorage();
            if (activeStorage != null) {
                toggleSwitch.setChecked(archiveSettings.uploadStatus == 0);
            } else { // If there is no active storage, the toggle is set to the current user selection
                toggleSwitch.setChecked(autoUploadEnabled);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        final int itemId = item.getItemId();
        // The home/up item behaves like Back; every other item goes to the default handling.
        switch (itemId) {
            case android.R.id.home: {
                getActivity().onBackPressed();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        // The two web storage receivers are removed in onDestroy, while the device-list receiver
        // is removed in onStop.
        super.onStart();
        // Register the broadcast receiver for the OAUTH response
        ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(webStorageOauthReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE"));
        // Register the broadcast receiver for the authentication response
        ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(webStorageAuthReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
        // Register this Fragment to listen for data model changes.
        final IntentFilter intentFilterDataModel = new IntentFilter();
        intentFilterDataModel.addAction("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE");
        ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(deviceListReceiver, intentFilterDataModel);

        // The refresh request is sent after deviceListReceiver is registered, so any
        // DEVICE_LIST_CHANGE sent in response can reach it and rebuild the list.
        final Intent data = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH");
        ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(data);
    }

    @Override
    public void onStop() {
        super.onStop();
        ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(deviceListReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses an open notice before the fragment goes away and clears the marker.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = null;

        // Unregister the receiver for OAuth
        ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(webStorageOauthReceiver);
        // Unregister the receiver for authentication
        ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(webStorageAuthReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list first, then shows again at most one pending notice. Because
        // showMessageDialog ignores calls while a dialog is open, this if-chain fixes the
        // priority.
        refreshStorageList();

        if (cloudSoonShown) {
            showMessageDialog(getResources().getString(R.string.storage_cloud_soon));
        } else if (networkErrorShown) {
            showMessageDialog(getResources().getString(R.string.common_no_network));
        } else {
            if (storageSetShown) {
                // The storage-set text uses the device manager's target storage, not
                // archiveSettings.target as showAutoUploadSetPopup does. A PC shows its display
                // name; any other device shows its alias.
                final Device device = ServiceLocator.get(DeviceManager.class).getTargetStorageDevice();
                if (device != null) {
                    final String deviceName = (device.isPhysicalType(Device.DevicePhysicalType.PC)) ? device.getDisplayName() : device.getAlias();

                    // contentType 1, 3 and 2 are the photo, video and photo-and-video choices
                    // written in onClick; any other value shows nothing.
                    if (archiveSettings.contentType == 1) {
                        showMessageDialog(String.format(getResources().getString(R.string.auto_upload_set_storage), deviceName));
                    } else if (archiveSettings.contentType == 3) {
                        showMessageDialog(String.format(getResources().getString(R.string.auto_upload_set_storage_video), deviceName));
                    } else if (archiveSettings.contentType == 2) {
                        showMessageDialog(String.format(getResources().getString(R.string.auto_upload_set_storage_photo_video), deviceName));
                    }
                }
            } else {
                if (tokenErrorShown) {
                    showMessageDialog(getResources().getString(R.string.d2s_token_err_msg));
                }
            }
        }
    }

    /*
     * This method is called to show the AutoUpload Popup message, if the AutoUpload is turned ON.
     */
    private void showAutoUploadSetPopup() {
        // popupShown is set even when no notice follows, for example while targetStorageChosen is
        // still false, so later calls stay silent until refreshStorageList resets it.
        if (!popupShown) {
            popupShown = true;
            if (targetStorageChosen && archiveSettings.target != null) {
                final String deviceName = (archiveSettings.target.isPhysicalType(Device.DevicePhysicalType.PC)) ? archiveSettings.target.getDisplayName() : archiveSettings.target
                    .getAlias();

                if (archiveSettings.contentType == 1) {
                    showMessageDialog(String.format(getResources().getString(R.string.auto_upload_set_storage), deviceName));
                } else if (archiveSettings.contentType == 3) {
                    showMessageDialog(String.format(getResources().getString(R.string.auto_upload_set_storage_video), deviceName));
                } else if (archiveSettings.contentType == 2) {
                    showMessageDialog(String.format(getResources().getString(R.string.auto_upload_set_storage_photo_video), deviceName));
                }
                // Marks the notice as pending, so onResume shows it again if the fragment resumes
                // before the user closes it.
                storageSetShown = true;
            }
        }
    }

    /**
     * Pushes archiveSettings to UploaderSetting and returns whether the toggle was honoured. With
     * no target, upload is forced off (status 2) and false is returned, unless it is already off
     * and the user also chose off; that case takes the normal branch. Examples: no target with
     * toggle on gives status 2 and false; no target, status 2 and toggle off gives status 2 and
     * true; a target with toggle on gives status 0 and true.
     */
    public final boolean saveArchiveSettings() {
        boolean result;

        if ((archiveSettings.target == null) && !((archiveSettings.uploadStatus == 2) && !autoUploadEnabled)) {
            archiveSettings.uploadStatus = 2;
            ServiceLocator.get(UploaderSetting.class).applySettings(archiveSettings);
            result = false;
        } else {
            //Save the toggle status
            if (autoUploadEnabled) {
                archiveSettings.uploadStatus = 0;
            } else {
                archiveSettings.uploadStatus = 2;
            }
            ServiceLocator.get(UploaderSetting.class).applySettings(archiveSettings);
            result = true;
        }
        return result;

    }

    /**
     * Rebuilds the three static lists and re-binds every control to archiveSettings. Only web
     * storage, PC, SPC and BLURAY devices qualify, and an SPC yields two rows, shared then
     * personal. Example: a PC, an SPC and one web storage give devices [PC, SPC, SPC, web],
     * personalFlags [false, false, true, false] and five names ending in the not-selected row.
     */
    private void refreshStorageList() {
        final DeviceManager deviceManager = ServiceLocator.get(DeviceManager.class);

        // All three lists are cleared together and grown together below, which keeps them
        // index-aligned for the adapter and onItemSelected.
        devices.clear();
        deviceNames.clear();
        personalFlags.clear();
        
        for (final Device device : deviceManager.getDevices()) {

            if ((device.getTransportType() == Device.DeviceTransportType.WEB_STORAGE) || (device.getPhysicalType() == Device.DevicePhysicalType.PC)
                || (device.getPhysicalType() == Device.DevicePhysicalType.SPC) || (device.getPhysicalType() == Device.DevicePhysicalType.BLURAY)) {
                devices.add(device);
                personalFlags.add(false);

                // PC and BLURAY rows use the plain display name.
                if (device.getPhysicalType() == Device.DevicePhysicalType.PC || device.getPhysicalType() == Device.DevicePhysicalType.BLURAY) {
                    deviceNames.add(device.getDisplayName());
                } else if (device.getPhysicalType() == Device.DevicePhysicalType.SPC) {
                    final String name1 = device.getDisplayName() + " " + getString(R.string.homesync_others_shared);
                    deviceNames.add(name1);

                    final String name2 = device.getDisplayName() + " " + getString(R.string.homesync_others_personal);
                    personalFlags.add(true);
                    devices.add(device);
                    deviceNames.add(name2);

                } else {
                    // A web storage row shows the signed-in account's display name when sign-in
                    // info exists, or else the device's own name.
                    final CloudServiceManager cloudServiceManager = ServiceLocator.get(CloudServiceManager.class);
                    final SignInInfo signInInfo = cloudServiceManager.getSignInInfo(device.getWebStorageType());
                    if (signInInfo != null) {
                        deviceNames.add(signInInfo.getDisplayName());
                    } else {
                        deviceNames.add(device.getDisplayName());
                    }
                }
            }
        }

        // The trailing row is the no-target choice; onItemSelected treats the last position as
        // clearing the target.
        deviceNames.add(getResources().getString(R.string.not_selected));

        ServiceLocator.get(UploaderSetting.class);

        final Button register = (Button)rootView.findViewById(R.id.register_storage_button);
        final Spinner storageSpinner = (Spinner)rootView.findViewById(R.id.storage_spinner);

        // With no eligible device, the register button replaces the spinner, and popupShown is
        // reset so a later sign-in can show the storage-set notice again.
        if (devices.size() > 0) {
            storageSpinner.setVisibility(View.VISIBLE);
            register.setVisibility(View.INVISIBLE);
        } else {
            storageSpinner.setVisibility(View.INVISIBLE);
            register.setVisibility(View.VISIBLE);
            popupShown = false;
        }

        // The storage sign-in dialog opens only when signed in, some provider is unlinked and no
        // web storage device exists. Otherwise one notice is shown and its flag set: cloud-soon
        // when signed out with a loaded provider list, else a token error when the logout service
        // reports one, else a network error when the provider list is not loaded, else a token
        // error.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CloudServiceManager cloudServiceManager = ServiceLocator.get(CloudServiceManager.class);
                final boolean isSignedIn = cloudServiceManager.isSignedIn();

                final StorageTypeHelper helper = new StorageTypeHelper();

                if (isSignedIn && helper.hasUnlinkedProvider() && !helper.hasWebStorageDevice()) {
                    final StorageSignInSettingDialogFragment dialog = new StorageSignInSettingDialogFragment();
                    dialog.show(getFragmentManager(), "dialog");
                } else {
                    String message = "";
                    if (!isSignedIn && helper.isProviderListInitialized()) {
                        message = getResources().getString(R.string.storage_cloud_soon);
                        cloudSoonShown = true;
                    } else {
                        final CloudLogoutService cloudlogoutService = ServiceLocator.get(CloudLogoutService.class);
                        final boolean tokenError = (cloudlogoutService != null) && CloudLogoutService.hasTokenError();
                        if (tokenError) {
                            message = getResources().getString(R.string.d2s_token_err_msg);
                            tokenErrorShown = true;
                        } else if (!helper.isProviderListInitialized()) {
                            message = getResources().getString(R.string.common_no_network);
                            networkErrorShown = true;
                        } else {
                            message = getResources().getString(R.string.d2s_token_err_msg);
                            tokenErrorShown = true;
                        }
                    }
                    showMessageDialog(message);
                }
            }
        });

        // attach the adapter
        storageSpinner.setAdapter(new DeviceSpinnerAdapter(getActivity(), deviceNames));
        // listener for selected items
        storageSpinner.setOnItemSelectedListener(this);

        // The local device's name labels the on/off row.
        final Device device = ServiceLocator.get(DeviceManager.class).getLocalDevice();
        final TextView toggleText = (TextView)rootView.findViewById(R.id.auto_upload_text);
        toggleText.setText(device.getDisplayName());

        // Rebuilds the saved target's row label so that it can be found in deviceNames by text.
        final Device deviceSetTemp = (archiveSettings.target != null) ? archiveSettings.target : null;

        String deviceName = (deviceSetTemp != null) ? deviceSetTemp.getDisplayName() : "";
        // An SPC target appears in two rows, so the device id and personal flag stored by
        // onItemSelected decide which row matches. If the stored id differs, the shared row is
        // used.
        if (deviceSetTemp != null && deviceSetTemp.getPhysicalType() == Device.DevicePhysicalType.SPC) {
            final SharedPreferences settings = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            final boolean isPersonal = settings.getBoolean("auto_upload_homesync_folder_personal", false);
            final int deviceId = settings.getInt("auto_upload_homesync_device_id", 0);

            if (deviceSetTemp.getId() == deviceId && isPersonal) {
                deviceName = deviceSetTemp.getDisplayName() + " " + getString(R.string.homesync_others_personal);
            } else {
                deviceName = deviceSetTemp.getDisplayName() + " " + getString(R.string.homesync_others_shared);
            }
        }

        // When the label is not in the list, for example because the target is no longer listed,
        // the trailing not-selected row is selected instead.
        if ((deviceSetTemp != null) && (deviceNames.indexOf(deviceName) != -1)) {
            storageSpinner.setSelection(deviceNames.indexOf(deviceName));
        } else {
            storageSpinner.setSelection(deviceNames.size() - 1);
        }

        // The listener is attached before setChecked, so a state change runs onCheckedChanged,
        // which writes the same wifiOnly value back. Checked means mobile data is allowed, the
        // inverse of wifiOnly.
        if (!DeviceUtils.isWifiOnlyDevice()) {
            final Switch mobileData = (Switch)rootView.findViewById(R.id.mobile_data_switch);
            mobileData.setOnCheckedChangeListener(this);
            if (archiveSettings.wifiOnly) {
                mobileData.setChecked(false);
            } else {
                mobileData.setChecked(true);
            }
            UiUtils.applySwitchStyle(mobileData);
        }

        final View photoRadio = rootView.findViewById(R.id.photo_button);
        final View videoRadio = rootView.findViewById(R.id.video_button);
        final View photoVideoRadio = rootView.findViewById(R.id.photo_video_button);
        final LinearLayout startDateLayout = (LinearLayout)rootView.findViewById(R.id.start_date_layout);

        // The three type buttons and the start-date row all route to onClick, which tells them
        // apart by view id.
        photoRadio.setOnClickListener(this);
        videoRadio.setOnClickListener(this);
        photoVideoRadio.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);

        final ImageView photoImg = (ImageView)photoRadio.findViewById(R.id.type_image);
        final ImageView videoImg = (ImageView)videoRadio.findViewById(R.id.type_image);
        final ImageView photoVideoImg = (ImageView)photoVideoRadio.findViewById(R.id.type_image);
        final TextView photoTxt = (TextView)photoRadio.findViewById(R.id.type_name);
        final TextView videoTxt = (TextView)videoRadio.findViewById(R.id.type_name);
        final TextView photoVideoTxt = (TextView)photoVideoRadio.findViewById(R.id.type_name);

        photoImg.setBackgroundResource(R.drawable.auto_upload_photo_icon_selector);
        videoImg.setBackgroundResource(R.drawable.auto_upload_video_icon_selector);
        photoVideoImg.setBackgroundResource(R.drawable.auto_upload_photo_video_icon_selector);

        photoTxt.setText(R.string.register_photo);
        videoTxt.setText(R.string.register_video);
        photoVideoTxt.setText(R.string.register_photo_video);

        // These three steps read rootView and archiveSettings, so they must run after the views
        // above are bound.
        updateStartDateText();

        updateTypeButtons(archiveSettings.contentType);

        updateControlsEnabled();

        // Show login activity
        final SharedPreferences prefs = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
        // With no stored GUID the user is sent to sign in. A launch with viewAction goes to
        // MobileChargesNotificationActivity with skipToLogin. Otherwise LoginActivity starts as a
        // new task that clears the current one, and only if the application reports that login is
        // required. This check repeats on every refreshStorageList call.
        final String guid = prefs.getString("GUID", "");
        if (guid.isEmpty()) {
            final Intent intent = getActivity().getIntent();
            if (intent != null && viewAction.equals(intent.getAction())) { // skip to login page
                final Intent loginIntent = new Intent(getActivity(), MobileChargesNotificationActivity.class);
                loginIntent.putExtra("skipToLogin", true);
                getActivity().startActivity(loginIntent);
            } else {
                final ASPApplication app = ServiceLocator.get(ASPApplication.class);
                if (ASPApplication.isLoginRequired()) {
                    final Intent loginIntent = new Intent(app, LoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(loginIntent);
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Any request code is handled. On RESULT_OK the last web storage device in the manager's
        // list becomes the target, which turns upload on and shows the storage-set notice.
        if (resultCode == Activity.RESULT_OK) {
            Device caudDevice = null;
            final DeviceManager deviceManager = ServiceLocator.get(DeviceManager.class);
            for (final Device device : deviceManager.getDevices()) {
                if (device.getTransportType() == Device.DeviceTransportType.WEB_STORAGE) {
                    caudDevice = device;
                }
            }

            if (caudDevice != null) {
                setTargetStorage(caudDevice);
                showAutoUploadSetPopup();
            }

            // In SettingsActivity with its switch shown, that switch is turned on to match and its
            // subtext is updated.
            if (ASPApplication.settingsSwitchShown && getActivity() != null && (getActivity() instanceof SettingsActivity)) {
                final View viewContainer = getActivity().findViewById(R.id.settings_auto_upload);
                final Switch toggleSwitch2 = (Switch)viewContainer.findViewById(R.id.settings_switch);

                if (toggleSwitch2 != null) {
                    toggleSwitch2.setChecked(true);
                }

                updateSettingsSubtext();
            }
        }
        // The list is rebuilt whatever the result code.
        refreshStorageList();
    }

    private void setTargetStorage(final Device target) {
        // A null target is ignored. Choosing a target also turns upload on (status 0) and marks
        // that a storage was chosen, which showAutoUploadSetPopup requires.
        if (target != null) {
            archiveSettings.target = target;
            archiveSettings.uploadStatus = 0;

            autoUploadEnabled = true;
            targetStorageChosen = true;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the toggle, the four pending-notice flags and the whole settings object under the
        // keys that onActivityCreated reads back.
        outState.putBoolean("auto_upload_toggle_key", autoUploadEnabled);
        outState.putBoolean("storage_not_initial_dialog_status", networkErrorShown);
        outState.putBoolean("storage_soon_dialog_status", cloudSoonShown);
        outState.putBoolean("storage_set_dialog_status", storageSetShown);
        outState.putBoolean("d2s_token_err_status", tokenErrorShown);
        outState.putParcelable("pre_setting_info", archiveSettings);

        if (logLevel.value() <= android.util.Log.DEBUG) {
            final String logMessage = "SAVE : " + archiveSettings.toString();
        }
    }

    /**
     * Returns the first device of an eligible type (the same types refreshStorageList accepts)
     * that reports itself active, or null. It is static, so it reads the device manager directly
     * rather than the cached lists.
     */
    private static Device findActiveStorage() {
        for (final Device device : ServiceLocator.get(DeviceManager.class).getDevices()) {
            if ((device.getTransportType() == Device.DeviceTransportType.WEB_STORAGE) || device.isPhysicalType(Device.DevicePhysicalType.PC)
                || device.isPhysicalType(Device.DevicePhysicalType.SPC) || device.isPhysicalType(Device.DevicePhysicalType.BLURAY)) {

                if (device.isActive()) {
                    return device;
                }
            }
        }

        return null;
    }

    private void updateTypeButtons(final int typeSelected) {
        final View photoRadio = rootView.findViewById(R.id.photo_button);
        final View videoRadio = rootView.findViewById(R.id.video_button);
        final View photoVideoRadio = rootView.findViewById(R.id.photo_video_button);

        // Activates one of the three type buttons. Any value other than 2 or 3, including 1,
        // activates photo.
        switch (typeSelected) {
        case 2:
            photoRadio.setActivated(false);
            photoVideoRadio.setActivated(true);
            videoRadio.setActivated(false);
            break;
        case 3:
            photoRadio.setActivated(false);
            photoVideoRadio.setActivated(false);
            videoRadio.setActivated(true);
            break;
        case 1:
        default:
            photoRadio.setActivated(true);
            photoVideoRadio.setActivated(false);
            videoRadio.setActivated(false);
            break;
        }
    }

    /**
     * Turning on sets uploadStatus 0 and rebuilds everything only when an active storage exists;
     * otherwise uploadStatus stays as it was and only the controls are enabled. Turning off always
     * sets status 2. UploaderSetting itself is updated only by saveArchiveSettings.
     */
    public final void setAutoUploadEnabled(final boolean enabled) {

        if (enabled) {
            autoUploadEnabled = true;

            final Device activeStorage = findActiveStorage();
            if (activeStorage != null) {
                archiveSettings.uploadStatus = 0;
                // refreshStorageList ends by calling updateControlsEnabled, so the controls are
                // enabled on this path too.
                refreshStorageList();
            } else {
                updateControlsEnabled();
            }
        } else {
            autoUploadEnabled = false;
            archiveSettings.uploadStatus = 2;
            updateControlsEnabled();
        }
    }

    /**
     * Enables or disables every upload option to match autoUploadEnabled, dimming the labels to
     * 0.4 alpha when off. On Wi-Fi-only devices the mobile data row is hidden in both states.
     */
    private void updateControlsEnabled() {
        final View photoRadio = rootView.findViewById(R.id.photo_button);
        final View videoRadio = rootView.findViewById(R.id.video_button);
        final View photoVideoRadio = rootView.findViewById(R.id.photo_video_button);
        final Switch mobileData = (Switch)rootView.findViewById(R.id.mobile_data_switch);
        final Spinner storageSpinner = (Spinner)rootView.findViewById(R.id.storage_spinner);
        final TextView mobleDataText = (TextView)rootView.findViewById(R.id.mobile_data_text);
        final LinearLayout mobileDataLayout = (LinearLayout)rootView.findViewById(R.id.mobile_data);
        final TextView startDateText = (TextView)rootView.findViewById(R.id.start_date_text);
        final LinearLayout startDateLayout = (LinearLayout)rootView.findViewById(R.id.start_date_layout);
        final TextView startDateSubtext = (TextView)rootView.findViewById(R.id.start_date_subtext);

        if (!autoUploadEnabled) {
            storageSpinner.setEnabled(false);
            // The spinner's shown row is a separate view and is disabled by hand; it can be null
            // before the spinner has laid out.
            final View selectedView = storageSpinner.getSelectedView();
            if (selectedView != null) {
                selectedView.setEnabled(false);
            }

            if (DeviceUtils.isWifiOnlyDevice()) {
                // hide the mobile data option
                mobileDataLayout.setVisibility(View.GONE);
            } else {
                mobileData.setEnabled(false);
                mobleDataText.setAlpha(0.4f);
            }
            photoRadio.setEnabled(false);
            videoRadio.setEnabled(false);
            photoVideoRadio.setEnabled(false);
            startDateLayout.setEnabled(false);
            startDateText.setAlpha(0.4f);
            startDateSubtext.setAlpha(0.4f);
        } else {
            storageSpinner.setEnabled(true);
            final View selectedView = storageSpinner.getSelectedView();
            if (selectedView != null) {
                selectedView.setEnabled(true);
            }

            if (DeviceUtils.isWifiOnlyDevice()) {
                // hide the mobile data option
                mobileDataLayout.setVisibility(View.GONE);
            } else {
                mobileData.setEnabled(true);
                mobleDataText.setAlpha(1f);
            }
            photoRadio.setEnabled(true);
            videoRadio.setEnabled(true);
            photoVideoRadio.setEnabled(true);
            startDateLayout.setEnabled(true);
            startDateText.setAlpha(1f);
            startDateSubtext.setAlpha(1f);
        }
    }

    @Override
    public void onClick(final View v) {

        ServiceLocator.get(UploaderSetting.class);

        // Each type button writes contentType and videoAllow together, redraws the buttons and
        // logs an analytics event.
        switch (v.getId()) {
        case R.id.photo_button:
            archiveSettings.videoAllow = false;
            archiveSettings.contentType = 1;
            updateTypeButtons(1);
            //Mobile Analytics Mark
            AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS, AnalyticsLogger.AnalyticsItemCode.DEVICE_ONLY_PHOTO_TO_BE_UPLOADED);
            break;

        case R.id.video_button:
            archiveSettings.videoAllow = true;
            archiveSettings.contentType = 3;
            updateTypeButtons(3);
            //Mobile Analytics Mark
            AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS, AnalyticsLogger.AnalyticsItemCode.DEVICE_VIDEO_AND_PHOTO_TO_BE_UPLOADED);
            break;

        case R.id.photo_video_button:
            archiveSettings.videoAllow = true;
            archiveSettings.contentType = 2;
            updateTypeButtons(2);
            AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS, AnalyticsLogger.AnalyticsItemCode.DEVICE_VIDEO_AND_PHOTO_TO_BE_UPLOADED);
            break;
        case R.id.start_date_layout:
            // The start-date dialog opens when there is no target, when the target supports the
            // auto-upload feature, or when it is neither SPC nor PC. An SPC or PC without the
            // feature gets a toast naming its kind instead.
            if (archiveSettings.target != null) {
                if (archiveSettings.target.isAutoUploadFeatureSupported() || ((archiveSettings.target.getPhysicalType() != Device.DevicePhysicalType.SPC) && (archiveSettings.target.getPhysicalType() != Device.DevicePhysicalType.PC))) {
                    // Looking up the tag "Dialog" first keeps a second dialog from opening over
                    // one already shown.
                    final AutoArchiveTimeSetFragment timeSetDlagFragment = (AutoArchiveTimeSetFragment)getFragmentManager().findFragmentByTag("Dialog");
                    if (timeSetDlagFragment == null) {
                        final FragmentManager fm = getFragmentManager();
                        // The dialog receives archiveSettings and reports the chosen option back
                        // through onTimeSet.
                        final AutoArchiveTimeSetFragment dlg = new AutoArchiveTimeSetFragment(archiveSettings);
                        dlg.show(fm, "Dialog");
                        dlg.setDialogListener(this);
                    }
                } else {
                    if (archiveSettings.target.getPhysicalType() == Device.DevicePhysicalType.SPC) {
                        Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                final AutoArchiveTimeSetFragment timeSetDlagFragment = (AutoArchiveTimeSetFragment)getFragmentManager().findFragmentByTag("Dialog");
                if (timeSetDlagFragment == null) {
                    final FragmentManager fm = getFragmentManager();
                    final AutoArchiveTimeSetFragment dlg = new AutoArchiveTimeSetFragment(archiveSettings);
                    dlg.show(fm, "Dialog");
                    dlg.setDialogListener(this);
                }
            }
            break;
        default:
            break;
        }
    }

    private void updateStartDateText() {

        final TextView startDateSubtext = (TextView)rootView.findViewById(R.id.start_date_subtext);

        // archiveOption 0 and 1 have their own texts; every other value shows the selected-date
        // text.
        if (archiveSettings.archiveOption == 0) {
            startDateSubtext.setText(R.string.auto_archive_from_now);
        } else if (archiveSettings.archiveOption == 1) {
            startDateSubtext.setText(R.string.auto_archive_all_contents);
        } else {
            startDateSubtext.setText(R.string.auto_archive_frome_selectedDate);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Handles the mobile data switch and the on/off switches, both the menu one and the
        // settings-screen one.
        switch (buttonView.getId()) {
        case R.id.mobile_data_switch:
            if (isChecked) {

                archiveSettings.wifiOnly = false;
                // Analytics are logged only while upload is on, so the setChecked call in
                // refreshStorageList logs nothing while it is off.
                if (autoUploadEnabled) {
                    //Mobile Analytics Mark
                    AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
                        AnalyticsLogger.AnalyticsItemCode.DEVICE_UPLOAD_CONTENTS_WITH_3G_LTE_WI_FI);
                }

            } else {
                archiveSettings.wifiOnly = true;
                if (autoUploadEnabled) {
                    //Mobile Analytics Mark
                    AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
                        AnalyticsLogger.AnalyticsItemCode.DEVICE_UPLOAD_CONTENTS_WITH_ONLY_WI_FI);
                }
            }
            break;
        case R.id.settings_switch:
        case R.id.option_switch: {
            final boolean wasEnabled = isChecked;
            // Turning on is refused while the local device's database is not ready, and the switch
            // is flipped back. For the menu switch, whose listener is this fragment, that flip
            // re-enters here with isChecked false and so calls setAutoUploadEnabled(false).
            if (wasEnabled && !(ServiceLocator.get(DeviceManager.class).getLocalDevice().isDatabaseReady())) {
                ((Switch)buttonView).setChecked(false);
                Toast.makeText(getActivity(), R.string.wait_samsunglink_db_toast_msg, Toast.LENGTH_SHORT).show();
            } else {
                setAutoUploadEnabled(wasEnabled);
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The last row clears the target. Any other row sets it and stores the row's device id and
        // personal flag, which refreshStorageList and updateSettingsSubtext use to label SPC
        // targets. Example: rows [PC, SPC shared, SPC personal, not selected]; position 2 stores
        // the SPC's id with personal true.
        if (position == (deviceNames.size() - 1)) {
            archiveSettings.target = null;
        } else {
            final Device device = devices.get(position);
            final boolean isPersonal = personalFlags.get(position);

            final SharedPreferences settings = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("auto_upload_homesync_folder_personal", isPersonal);
            editor.putInt("auto_upload_homesync_device_id", device.getId());
            // commit writes synchronously, so updateSettingsSubtext below already reads the new
            // values.
            editor.commit();

            archiveSettings.target = device;

            // An SPC or PC without the auto-upload feature cannot keep archiveOption 1. It is
            // reset to 0, a toast names the device kind and the start-date text is refreshed.
            if (!device.isAutoUploadFeatureSupported() && ((device.getPhysicalType() == Device.DevicePhysicalType.SPC) || (device.getPhysicalType() == Device.DevicePhysicalType.PC))) {
                if ((archiveSettings.archiveOption == 1)) {
                    archiveSettings.archiveOption = 0;
                    if (device.getPhysicalType() == Device.DevicePhysicalType.SPC) {
                        Toast.makeText(getActivity(), R.string.auto_upload_update_feature_homesync, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.auto_upload_update_feature_pc, Toast.LENGTH_LONG).show();
                    }
                    updateStartDateText();
                }

            }

        }

        // Keeps the host's settings subtext in step with every selection, including clearing.
        updateSettingsSubtext();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        //Mobile Analytics Mark
        AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
            AnalyticsLogger.AnalyticsItemCode.AUTO_UPLOAD_ON_LOCATION_TO_SAVE_PHOTO_NOT_SELECTED);
    }

    private void showMessageDialog(final String message) {
        // A message passed while a dialog is open is dropped. Both the confirm button and
        // cancelling clear all four pending flags, so onResume will not show the notice again.
        if (alertDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.common_popup_notification));
            builder.setMessage(message)
                .setPositiveButton(getString(R.string.common_popup_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        clearNetworkErrorFlag();
                        clearCloudSoonFlag();
                        clearStorageSetFlag();
                        clearTokenErrorFlag();

                        // In AutoUploadActivity the menu is invalidated, so onPrepareOptionsMenu
                        // sets the switch again from current state.
                        if (getActivity() instanceof AutoUploadActivity) {
                            getActivity().invalidateOptionsMenu();
                        }

                        dialog.cancel();
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        alertDialog = null;
                    }
                });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    clearNetworkErrorFlag();
                    clearCloudSoonFlag();
                    clearStorageSetFlag();
                    clearTokenErrorFlag();
                    alertDialog = null;
                }
            });

            // show() displays the dialog and returns it, giving the non-null marker that blocks
            // further notices.
            alertDialog = builder.show();
        }
    }

    /**
     * Rebuilds the list on each device list change. It is registered in onStart and removed in
     * onStop; onResume's own refresh covers changes made while it was off.
     */
    private final BroadcastReceiver deviceListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE".equals(action)) {
                refreshStorageList();
            }
        }
    };

    /**
     * Acts only when the spinner holds exactly one device row besides not-selected and the
     * authenticated device has one specific web storage type. That device then becomes the target,
     * upload turns on, the notice is shown and the list is rebuilt.
     */
    private final BroadcastReceiver webStorageAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean update = false;
            if (logLevel.value() <= 4) {
                final String logMessage = "::webStorageAuthenticationReceiver::onReceive:" + IntentHelper.intentToString(intent);
            }

            // A broadcast without extras is ignored.
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final int id = bundle.getInt("DEVICE_ID_EXTRA_KEY");
                final Device device = ServiceLocator.get(DeviceManager.class).getDeviceById(id);
                if (device != null) {
                    if ((devices.size() == 1)) {
                        update = "sugarsync".equals(device.getWebStorageType());
                        if (update) {
                            setTargetStorage(device);
                            showAutoUploadSetPopup();
                            refreshStorageList();

                            // In SettingsActivity with its switch shown, that switch is turned on
                            // and its subtext updated.
                            if (ASPApplication.settingsSwitchShown && getActivity() != null && (getActivity() instanceof SettingsActivity)) {
                                final View viewContainer = getActivity().findViewById(R.id.settings_auto_upload);
                                final Switch toggleSwitch2 = (Switch)viewContainer.findViewById(R.id.settings_switch);

                                if (toggleSwitch2 != null) {
                                    toggleSwitch2.setChecked(true);
                                }
                                updateSettingsSubtext();
                            }
                        }
                    }
                }
            }
        }
    };

    // OAuth broadcast receiver
    private final BroadcastReceiver webStorageOauthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (logLevel.value() <= 4) {
                final String logMessage = "::webStorageOauthReceiver::onReceive:" + IntentHelper.intentToString(intent);
            }
            final Bundle bundle = intent.getExtras();
            final int id = bundle.getInt("DEVICE_ID_EXTRA_KEY");
            archiveSettings.target = ServiceLocator.get(DeviceManager.class).getDeviceById(id);
            if (archiveSettings.target != null && (archiveSettings.target.getTransportType() == Device.DeviceTransportType.WEB_STORAGE)) {
                setTargetStorage(archiveSettings.target);
                showAutoUploadSetPopup();
            }
            // The list is refreshed and the settings switch turned on whether or not a web storage
            // device was adopted.
            refreshStorageList();

            if (ASPApplication.settingsSwitchShown && getActivity() != null && (getActivity() instanceof SettingsActivity)) {
                final View viewContainer = getActivity().findViewById(R.id.settings_auto_upload);
                final Switch toggleSwitch2 = (Switch)viewContainer.findViewById(R.id.settings_switch);

                if (toggleSwitch2 != null) {
                    toggleSwitch2.setChecked(true);
                }
                updateSettingsSubtext();
            }
        }
    };

    /**
     * Each clear method resets one pending-notice flag; both dialog handlers call all four.
     */
    public final void clearNetworkErrorFlag() {
        networkErrorShown = false;
    }

    public final void clearCloudSoonFlag() {
        cloudSoonShown = false;
    }

    public final void clearStorageSetFlag() {
        storageSetShown = false;
    }

    public final void clearTokenErrorFlag() {
        tokenErrorShown = false;
    }

    /**
     * Shows the target's name under the host's settings switch, but only in SettingsActivity with
     * that switch shown. No target shows the not-selected text. An SPC target gets the shared or
     * personal suffix by the same preference check refreshStorageList uses.
     */
    public final void updateSettingsSubtext() {
        if (ASPApplication.settingsSwitchShown && getActivity() != null && (getActivity() instanceof SettingsActivity)) {

            final View viewContainer = getActivity().findViewById(R.id.settings_auto_upload);
            final TextView toggleText = (TextView)viewContainer.findViewById(R.id.settings_subtext);
            String deviceName = getResources().getString(R.string.not_selected);
            if (archiveSettings.target != null) {

                if (archiveSettings.target.getPhysicalType() == Device.DevicePhysicalType.SPC) {
                    final SharedPreferences settings = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                    final boolean isPersonal = settings.getBoolean("auto_upload_homesync_folder_personal", false);
                    final int deviceId = settings.getInt("auto_upload_homesync_device_id", 0);

                    if (archiveSettings.target.getId() == deviceId && isPersonal) {
                        deviceName = archiveSettings.target.getDisplayName() + " " + getString(R.string.homesync_others_personal);
                    } else {
                        deviceName = archiveSettings.target.getDisplayName() + " " + getString(R.string.homesync_others_shared);
                    }

                } else {
                    deviceName = archiveSettings.target.getDisplayName();
                }
            }

            if (toggleText != null) {
                toggleText.setText(deviceName);
            }
        }
    }

    @Override
    public final void onTimeSet(final int timeSetting) {
        archiveSettings.archiveOption = timeSetting;
        updateStartDateText();
    }

    /**
     * Spinner adapter that draws rows from the static lists; refreshStorageList sets a new one
     * after each rebuild.
     */
    private static final class DeviceSpinnerAdapter extends ArrayAdapter<String> {

        public DeviceSpinnerAdapter(final Context context, final ArrayList<String> activeDevicesNames) {
            // Resource id 0 is never inflated because getView is overridden.
            super(context, 0 /*resource*/, activeDevicesNames);
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // The open dropdown and the closed spinner use the same row view.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final CloudServiceManager cloudServiceManager = ServiceLocator.get(CloudServiceManager.class);
            final StorageTypeHelper helper = new StorageTypeHelper();
            View view;

            view = LayoutInflater.from(getContext()).inflate(R.layout.auto_upload_dropdown_spinner, null);

            final TextView textView = (TextView)view.findViewById(R.id.name);
            // Reads the static deviceNames, the same list that was passed to the superclass.
            textView.setText(deviceNames.get(position));
            textView.setSelected(true);
            final ImageView imageView = (ImageView)view.findViewById(R.id.picture);
            imageView.setVisibility(View.VISIBLE);
            if (position < devices.size()) {
                if (devices.get(position).getPhysicalType() == Device.DevicePhysicalType.PC) {
                    imageView.setImageResource(R.drawable.second_depth_device_notebook);
                } else if (devices.get(position).getPhysicalType() == Device.DevicePhysicalType.SPC) {
                    imageView.setImageResource(R.drawable.second_depth_device_homesync);
                } else if (devices.get(position).getPhysicalType() == Device.DevicePhysicalType.BLURAY) {
                    imageView.setImageResource(R.drawable.second_depth_device_bluray);
                } else {
                    final SignInInfo signInInfo = cloudServiceManager.getSignInInfo(devices.get(position).getWebStorageType());
                    if (signInInfo != null) {
                        helper.loadStorageImage(StorageTypeHelper.ImgType.ICON_LARGE, signInInfo.getIconPath(), imageView);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            // The divider is hidden on the last row, and on every row when
            // UiUtils.isDividerBuiltIn() is true.
            if (UiUtils.isDividerBuiltIn() || (position == getCount() - 1)) {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            return view;
        }
    }

}
