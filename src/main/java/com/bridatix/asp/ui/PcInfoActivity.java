/*
 * Shows the details of one PC device, picked by an integer id from the intent: a used/total circle
 * for each drive, a software version, an auto-upload summary and a remote-wakeup switch. Each
 * resume calls reload, which hides every section. Then, if the activity was not recreated and the
 * device is present, it starts a task fragment to fetch the device info; if it was recreated, it
 * redraws from values restored out of the saved Bundle. handleDeviceInfo parses the JSON reply
 * into pcDriveMap, pcDriveKeySetArray, version and the device's wakeup flag, then loadContentView
 * fills the views from that shared state. Toggling the switch starts a
 * RemoteWakeupSettingTaskFragment; its outcome either updates the device or flips the switch back
 * while isRevertingRemoteWakeupSwitch keeps the listener quiet.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskWatcher; onAsyncTaskStateChanged is where the progress and results of both
 * task fragments started here are handled.
 */
public class PcInfoActivity extends PasswordCheckActivity implements AsyncTaskWatcher {
    public static final String DEVICE_KEY = "device_key";

    /**
     * Index into each drive's two-element Long array: slot 0 holds the total capacity and slot 1
     * the used capacity.
     */
    private static final int TOTAL_CAP_INDEX = 0;
    private static final int USED_CAP_INDEX = 1;
    private static final String TAG = "mfl_PcInfoActivity";
    /**
     * Gates error logging in handleDeviceInfo, which logs only when this value is at or below
     * Log.ERROR.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Nine drive slots, three per row layout; drive index i is drawn in slot CIRCLE_LAYOUT_ID[i].
     */
    private static final int[] CIRCLE_LAYOUT_ID = {R.id.pc_info_capacity1, R.id.pc_info_capacity2, R.id.pc_info_capacity3,
            R.id.pc_info_capacity4, R.id.pc_info_capacity5, R.id.pc_info_capacity6, R.id.pc_info_capacity7, R.id.pc_info_capacity8, R.id.pc_info_capacity9};
    /**
     * Three colours reused for each row, so drives in the same column share a colour.
     */
    private static final int[] CIRCLE_COLOR_ID = {R.color.pc_color_1, R.color.pc_color_2, R.color.pc_color_3};

    private IDevice device;
    /**
     * Maps a drive name to {total, used}; it is replaced rather than cleared on refresh, and it
     * becomes null when the reply holds invalid capacities.
     */
    private Map<String, Long[]> pcDriveMap;
    private static final String REMOTE_WAKEUP_SETTING_FRAGMENT_TAG = "RemoteWakeupSettingTaskFragment";
    private static final String REMOTE_WAKEUP_SETTING_ID_ARG = "REMOTE_WAKEUP_SETTING_ID_ARG";
    private static final String REMOTE_WAKEUP_DEVICE_ID_ARG = "REMOTE_WAKEUP_DEVICE_ID_ARG";
    /**
     * Drive names taken from pcDriveMap; loadContentView sorts this array in place, and it is also
     * what onSaveInstanceState walks.
     */
    private Object[] pcDriveKeySetArray = null;
    /**
     * Version text from the reply's "pCloudVersion"; when null or empty, the version section stays
     * hidden.
     */
    private String version = null;
    /**
     * True when the activity was recreated from saved state, so the next reload redraws from the
     * restored data instead of fetching again.
     */
    private boolean isOrientationChange = false;
    /**
     * Set only while code flips the switch back, so the change listener does not treat that flip
     * as a user request.
     */
    private boolean isRevertingRemoteWakeupSwitch = false;

    public PcInfoActivity() {
        device = null;
        pcDriveMap = new HashMap <String, Long[]>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this runs before either
        // layout is set below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // The private window flag is applied only when the application exposes a non-null value
        // for it.
        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // OR sets the private flag bit in the current window attributes.
            lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
            getWindow().setAttributes(lp);
        }
        // Tablets show a dialog-style layout that closes on an outside touch; phones get the
        // full-screen layout and theme.
        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
            setFinishOnTouchOutside(true);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pc_device_info_dialog_layout);
        } else {
            setTheme(R.style.ASP_Theme);
            setContentView(R.layout.pc_device_info);
        }
        // A non-null Bundle means the activity was recreated, so drives and version are restored
        // instead of refetched.
        if (savedInstanceState != null) {
            isOrientationChange = true;
            restoreStateOnOrientationChange(savedInstanceState);
        } else {
            isOrientationChange = false;
        }
        IDataModel datamodel = DataModel.getInstance();
        // The device is looked up by the DEVICE_KEY extra, which defaults to 0 when the intent
        // lacks it.
        device = datamodel.getDeviceById(this.getIntent().getIntExtra(DEVICE_KEY, 0));

        ActionBar actionBar = getActionBar();

        // The tablet layout carries its own title and refresh/OK buttons; phones use the action
        // bar with an up arrow.
        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
            TextView title = (TextView) this.findViewById(R.id.title_text);
            title.setText(device.getDisplayName());

            Button refreshButton = (Button) this.findViewById(R.id.refresh_button);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A fresh map drops the old drive data; isOrientationChange is already false
                    // after the first reload, so reload fetches again.
                    pcDriveMap = new HashMap<String, Long[]>();
                    reload();
                }
            });
            Button okButton = (Button) this.findViewById(R.id.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });
        } else {
            setTitle(device.getDisplayName());
            actionBar.setDisplayHomeAsUpEnabled(true);
            UiUtils.setMarginLeftUpIcon(this);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reload runs on every resume, including the first one after onCreate and any return from
        // another screen.
        reload();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when both the map and the key array are non-empty, so a restore after an
        // empty or failed fetch finds no "drive_array_key".
        if (pcDriveMap != null && pcDriveMap.size() > 0 && pcDriveKeySetArray != null && pcDriveKeySetArray.length > 0) {
            String driveLetter = null;
            Long[] capacities = null;
            for (int i = 0; i < pcDriveKeySetArray.length; i++) {
                driveLetter = (String) pcDriveKeySetArray[i];
                capacities = pcDriveMap.get(driveLetter);
                // Each drive's Long array is stored under the drive name itself, and
                // restoreStateOnOrientationChange reads it back by the same key.
                outState.putSerializable(driveLetter, capacities);
            }
            outState.putSerializable("drive_array_key", pcDriveKeySetArray);// must be Serializable type
        }
        if (version != null && !version.isEmpty()) {
            outState.putString("version", version);
        }
    }

    private void restoreStateOnOrientationChange(final Bundle savedInstanceState) {
        // Reads the key array first, then one capacity array per name, rebuilding pcDriveMap in
        // the saved order.
        pcDriveKeySetArray = (Object[]) savedInstanceState.getSerializable("drive_array_key");
        if (pcDriveKeySetArray != null && pcDriveKeySetArray.length > 0) {
            for (int i = 0; i < pcDriveKeySetArray.length; i++) {
                String driveLetter = (String) pcDriveKeySetArray[i];
                Long[] capacities = (Long[]) savedInstanceState.getSerializable(driveLetter);
                pcDriveMap.put(driveLetter, capacities);
            }
        } else {
            pcDriveKeySetArray = null;
        }
        // Yields null when no version was saved, which loadContentView treats as "hide the version
        // section".
        version = savedInstanceState.getString("version");
    }

    private void reload() {
        // Every section starts hidden, so stale content is not shown while a new fetch is loading
        // or when the device is absent.
        findViewById(R.id.tv_size_id).setVisibility(View.GONE);
        findViewById(R.id.pc_info_capacity_linearlayout).setVisibility(View.GONE);
        findViewById(R.id.tv_sw_version_id).setVisibility(View.GONE);
        findViewById(R.id.sw_version_linearlayout).setVisibility(View.GONE);

        findViewById(R.id.tv_remote_wakeup_id).setVisibility(View.GONE);
        findViewById(R.id.remote_wakeup_linearlayout).setVisibility(View.GONE);

        findViewById(R.id.autoupload_layout_id).setVisibility(View.GONE);
        findViewById(R.id.tv_autoupload_label_id).setVisibility(View.GONE);

        // On a normal resume, data is fetched only for a present device; an absent device just
        // hides the spinner and leaves all sections hidden.
        if (!isOrientationChange) {// not orientation change
            if (device.isPresence()) {
                showLoading();
                loadPcDeviceInfo();
            } else {
                hideLoading();
            }
        } else {
            // Redraws from the restored state, then clears the flag so a later reload or refresh
            // fetches fresh data.
            loadContentView();
            hideLoading();
            isOrientationChange = false;
        }
    }

    private void loadContentView() {
        // The capacity section appears only when both the map and the key array hold entries.
        if (pcDriveMap != null && pcDriveMap.size() > 0 && pcDriveKeySetArray != null && pcDriveKeySetArray.length > 0) {
            findViewById(R.id.tv_size_id).setVisibility(View.VISIBLE);
            final View driveLayout1 = findViewById(R.id.pc_info_capacity_linearlayout);
            driveLayout1.setVisibility(View.VISIBLE);
            final View driveLayout2 = findViewById(R.id.pc_info_capacity_linearlayout2);
            final View driveLayout3 = findViewById(R.id.pc_info_capacity_linearlayout3);
            // Rows are shown by count. For example, 5 drives show rows 1 and 2 and hide row 3,
            // while 7 or more drives show all three.
            if (pcDriveKeySetArray.length > 3) {
                driveLayout2.setVisibility(View.VISIBLE);
            } else {
                driveLayout2.setVisibility(View.GONE);
            }

            if (pcDriveKeySetArray.length > 6) {
                driveLayout3.setVisibility(View.VISIBLE);
            } else {
                driveLayout3.setVisibility(View.GONE);
            }
            // All nine slots are hidden first, and the loop below re-shows only the slots in use,
            // so a shorter list leaves no old circles behind.
            driveLayout1.findViewById(R.id.pc_info_capacity1).setVisibility(View.GONE);
            driveLayout1.findViewById(R.id.pc_info_capacity2).setVisibility(View.GONE);
            driveLayout1.findViewById(R.id.pc_info_capacity3).setVisibility(View.GONE);
            driveLayout2.findViewById(R.id.pc_info_capacity4).setVisibility(View.GONE);
            driveLayout2.findViewById(R.id.pc_info_capacity5).setVisibility(View.GONE);
            driveLayout2.findViewById(R.id.pc_info_capacity6).setVisibility(View.GONE);
            driveLayout3.findViewById(R.id.pc_info_capacity7).setVisibility(View.GONE);
            driveLayout3.findViewById(R.id.pc_info_capacity8).setVisibility(View.GONE);
            driveLayout3.findViewById(R.id.pc_info_capacity9).setVisibility(View.GONE);
            // Sorts the names in natural String order, for example "D","C" becomes "C","D";
            // because the field itself is sorted, the saved state keeps this order too.
            Arrays.sort(pcDriveKeySetArray);
            // Drives past the ninth are not drawn, as there are only nine slots.
            int max = Math.min(pcDriveKeySetArray.length, 9); // limit max 9
            for (int i = 0; i < max; i++) {
                View capacity = null;
                // Picks the row by index: 0–2 go to row 1, 3–5 to row 2 and 6–8 to row 3.
                if (i < 3) {
                    capacity = driveLayout1.findViewById(CIRCLE_LAYOUT_ID[i]);
                } else if (i >= 3 && i < 6) {
                    capacity = driveLayout2.findViewById(CIRCLE_LAYOUT_ID[i]);
                } else {
                    capacity = driveLayout3.findViewById(CIRCLE_LAYOUT_ID[i]);
                }

                capacity.setVisibility(View.VISIBLE);
                final TextView tvDrive = (TextView) capacity.findViewById(R.id.pc_drive_letter);
                final String driveLetter = (String) pcDriveKeySetArray[i];
                tvDrive.setText(driveLetter + ":");

                final TextView tvTotalCap = (TextView) capacity.findViewById(R.id.total_capacity);
                final long usedCap = pcDriveMap.get(driveLetter)[USED_CAP_INDEX];
                final long totalCap = pcDriveMap.get(driveLetter)[TOTAL_CAP_INDEX];

                final String usedCapStr = UiUtils.formatShortFileSize(this, usedCap);
                final String totalCapStr = UiUtils.formatShortFileSize(this, totalCap);
                // Builds "used/total". The first span styles only the used part, and the second
                // styles from the slash to the end.
                final String combined = String.format("%s/%s", usedCapStr, totalCapStr);
                final SpannableString combinedText = new SpannableString(combined);
                combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_used_capacity_text), 0, usedCapStr.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_capacity_text), usedCapStr.length(), combined.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvTotalCap.setText(combinedText);

                final CircleCapacityView circle = (CircleCapacityView) capacity.findViewById(R.id.capacity_circle);
                final Resources res = getResources();
                final int diameter = res.getDimensionPixelSize(R.dimen.device_info_circle_small_diameter);
                final int stroke = res.getDimensionPixelSize(R.dimen.device_info_circle_small_stroke_width);
                final int color;
                // Colour index is i mod 3; for example, i = 4 uses CIRCLE_COLOR_ID[1], the same
                // colour as i = 1 in the row above.
                if (i < 3) {
                    color = res.getColor(CIRCLE_COLOR_ID[i]);
                } else if (i >= 3 && i < 6) {
                    color = res.getColor(CIRCLE_COLOR_ID[i - 3]);
                } else {
                    color = res.getColor(CIRCLE_COLOR_ID[i - 6]);
                }
                // The circle is sized and coloured with the small-circle dimensions before its
                // used/total values are set.
                circle.initialize(diameter, stroke, color);
                circle.setValues(usedCap, totalCap);
            }
        }

        if (version != null && !version.isEmpty()) {
            findViewById(R.id.tv_sw_version_id).setVisibility(View.VISIBLE);
            findViewById(R.id.sw_version_linearlayout).setVisibility(View.VISIBLE);
            final TextView tvVersion = (TextView) this.findViewById(R.id.allshare_play_version_string_value);
            tvVersion.setText(version);
        }

        final LinearLayout autoUploadLayout = (LinearLayout) findViewById(R.id.autoupload_layout_id);
        final LinearLayout autoUploadLabel = (LinearLayout) findViewById(R.id.tv_autoupload_label_id);
        final TextView autoUploadTextView = (TextView) findViewById(R.id.autoupload_enabled_id);
        // The auto-upload views may be absent from the layout in use, so each is null-checked
        // before use.
        if (autoUploadLayout != null) {
            AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);
            if (autoUploadManager.isAutoUploadDevice(device)) {
                autoUploadLayout.setVisibility(View.VISIBLE);
                if (autoUploadLabel != null) {
                    autoUploadLabel.setVisibility(View.VISIBLE);
                }

                // Set summary text.
                String autoUploadTextId = null;
                if (autoUploadTextView != null) {
                    // The current content type picks the summary string, which is formatted with
                    // the device's display name; any unlisted type falls back to the photo string.
                    switch (autoUploadManager.getContentType()) {
                        case PHOTO_ONLY:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage), device.getDisplayName());
                            break;
                        case VIDEO_ONLY:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage_video), device.getDisplayName());
                            break;
                        case PHOTO_VIDEO:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage_photo_video), device.getDisplayName());
                            break;
                        default:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage), device.getDisplayName());
                            break;
                    }
                    autoUploadTextView.setText(autoUploadTextId);
                }
            } else {
                autoUploadLayout.setVisibility(View.GONE);

                if (autoUploadLabel != null) {
                    autoUploadLabel.setVisibility(View.GONE);
                }
            }
        }

        // The wakeup section appears only for devices that support it; the switch shows the
        // device's current availability.
        if (device.isRemoteWakeupSupport()) {
            findViewById(R.id.tv_remote_wakeup_id).setVisibility(View.VISIBLE);
            findViewById(R.id.remote_wakeup_linearlayout).setVisibility(View.VISIBLE);
            final Switch remoteWakupSwitch = (Switch) findViewById(R.id.remote_wakeup_switch);
            if (device.isRemoteWakeupAvailable()) {
                remoteWakupSwitch.setChecked(true);
            } else {
                remoteWakupSwitch.setChecked(false);
            }
            // The checked state is set above, before this call attaches its listener.
            remoteWakupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Ignores changes made by the revert in onAsyncTaskStateChanged, so that
                    // revert does not send a new request.
                    if (isRevertingRemoteWakeupSwitch) {
                        return;
                    }
                    // Without a network, the switch is flipped back to its previous state and an
                    // error dialog is shown, so no request is made.
                    if (!NetworkUtil.isNetworkAvailable()) {
                        remoteWakupSwitch.setChecked(!isChecked);
                        ErrorDialogBuilder.showSimpleErrorDialog(PcInfoActivity.this.getFragmentManager(), R.string.common_no_network);
                    } else {
                        setEnableRemoteWakeUp(isChecked);
                    }
                }

            });
        }
    }

    private void showLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    private void loadPcDeviceInfo() {

        showLoading();
        // The fetch task gets the device id under "DEVICE_ID" and is started under the tag
        // "DeviceInfoTaskFragment"; its result arrives in onAsyncTaskStateChanged.
        final GetAspDeviceInfoTaskFragment saveLocDeviceCapTask = new GetAspDeviceInfoTaskFragment();

        final Bundle args = new Bundle();
        args.putInt("DEVICE_ID", device.getId());
        saveLocDeviceCapTask.setArguments(args);
        saveLocDeviceCapTask.start(this, "DeviceInfoTaskFragment");
    }

    /**
     * A non-null result takes precedence and the error is checked only when the result is null;
     * when both are null, only the spinner is hidden.
     */
    private void handleDeviceInfo(final JSONObject result, final Exception error) {
        hideLoading();

        if (result != null) {
            pcDriveMap = new HashMap<String, Long[]>();
            try {
                // A missing "pc" object returns here; a missing or non-array "driveName" makes
                // getJSONArray throw JSONException, which the catch below handles.
                if (result.optJSONObject("pc") == null || result.optJSONObject("pc").getJSONArray("driveName") == null) {
                    return;
                }
                JSONArray driveNameArray = result.optJSONObject("pc").getJSONArray("driveName");
                int numberDrives = driveNameArray.length();
                for (int i = 0; i < numberDrives; i++) {
                    String drive = ((JSONObject) driveNameArray.get(i)).optString("name");
                    if (drive != null) {
                        Long[] capacities = new Long[2];
                        // optLong yields 0 when "total" or "used" is absent, so such a drive
                        // counts as empty.
                        capacities[TOTAL_CAP_INDEX] = result.optJSONObject("pc").optJSONObject(drive).optLong("total");
                        capacities[USED_CAP_INDEX] = result.optJSONObject("pc").optJSONObject(drive).optLong("used");
                        // Any negative value, or used above total, drops every drive: the map
                        // becomes null and the loop ends. For example, total 100 with used 120
                        // leaves the capacity section hidden.
                        if (capacities[TOTAL_CAP_INDEX] < 0 || capacities[USED_CAP_INDEX] < 0 || capacities[TOTAL_CAP_INDEX] < capacities[USED_CAP_INDEX]) {
                            pcDriveMap = null;
                            break;
                        }
                        pcDriveMap.put(drive, capacities);
                    }
                }
                if (pcDriveMap != null && pcDriveMap.size() > 0) {
                    final Set<String> driveKeySet = pcDriveMap.keySet();
                    // keyset array read by loadContentView()
                    pcDriveKeySetArray = driveKeySet.toArray();
                }
                // optString yields an empty string when "pCloudVersion" is missing, which keeps
                // the version section hidden.
                version = result.optJSONObject("pc").optString("pCloudVersion");
                // Defaults to "OFF"; only "ON", in any letter case, marks remote wakeup as
                // available.
                final String availableRemoteWakeup = result.optJSONObject("pc").optString("remoteWakeupMode", "OFF");
                device.setRemoteWakeupAvailable("ON".equalsIgnoreCase(availableRemoteWakeup));
                // Draws only after a full parse; on JSONException this is skipped and the screen
                // keeps its hidden sections.
                loadContentView();
            } catch (JSONException e) {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::onPostExecute:", e);
                }
            }
        } else if (error != null) {
            // An IOException gets the check-network message; any other error gets the general
            // failure message.
            int errorString = R.string.device_info_failed_general;

            if (error instanceof IOException) {
                errorString = R.string.home_noti_check_network;
            }
            ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), errorString, (Object[]) null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Menu options are offered only for present devices on phones; tablets use the buttons in
        // their layout.
        if (device.isPresence() && !ServiceLocator.get(ASPApplication.class).isTablet()) {
            getMenuInflater().inflate(R.menu.device_info_menu, menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.option_refresh:// refresh capacity
                // Does the same as the tablet refresh button: drops the drive data, then fetches
                // again through reload.
                pcDriveMap = new HashMap<String, Long[]>();
                reload();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // UiUtils gets the first chance at each key event; only events it does not consume go to
        // the default handling.
        if (UiUtils.dispatchKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAsyncTaskStateChanged(final AsyncTaskFragment asyncTaskFragment) {
        // The device-info result is handled once its fragment reports finished.
        if (asyncTaskFragment instanceof GetAspDeviceInfoTaskFragment) {
            GetAspDeviceInfoTaskFragment deviceInfo = (GetAspDeviceInfoTaskFragment) asyncTaskFragment;
            if (deviceInfo.isFinished()) {
                handleDeviceInfo(deviceInfo.getResult(), deviceInfo.getError());
            }
        } else if (asyncTaskFragment instanceof RemoteWakeupSettingTaskFragment) {
            final RemoteWakeupSettingTaskFragment remoteWakeupSetting = (RemoteWakeupSettingTaskFragment) asyncTaskFragment;
            // A null successGetResponse means the wakeup request is still running, so the spinner
            // stays in the switch's place.
            if (remoteWakeupSetting.successGetResponse == null) {
                findViewById(R.id.remote_wakeup_switch).setVisibility(View.GONE);
                findViewById(R.id.remote_wakeup_setting_loading).setVisibility(View.VISIBLE);
            } else {
                // The finished fragment is removed so its tag is free again; otherwise
                // setEnableRemoteWakeUp would keep refusing new requests.
                remoteWakeupSetting.remove(getFragmentManager());
                findViewById(R.id.remote_wakeup_switch).setVisibility(View.VISIBLE);
                findViewById(R.id.remote_wakeup_setting_loading).setVisibility(View.GONE);
                if (remoteWakeupSetting.successGetResponse) {
                    // The device is fetched by the id the fragment read in the background, and its
                    // availability is set to the value that was requested.
                    final IDevice device = DataModel.getInstance().getDeviceById(remoteWakeupSetting.deviceId);
                    device.setRemoteWakeupAvailable(remoteWakeupSetting.enable);
                } else {
                    final Switch remoteWakupSwitch = (Switch) findViewById(R.id.remote_wakeup_switch);
                    // The flag is raised around the revert so the listener returns early instead
                    // of starting another request; any failure shows the no-network message.
                    isRevertingRemoteWakeupSwitch = true;
                    remoteWakupSwitch.setChecked(!remoteWakeupSetting.enable);
                    isRevertingRemoteWakeupSwitch = false;

                    ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.common_no_network);
                }
            }
        }
    }

    private void setEnableRemoteWakeUp(final boolean enable) {
        // Allows only one wakeup request at a time, keyed by the fragment tag; a toggle while one
        // is running only logs.
        if (getFragmentManager().findFragmentByTag(REMOTE_WAKEUP_SETTING_FRAGMENT_TAG) != null) {
            Log.d(TAG, "Already RemoteWakeupSettingTaskFragment is running");
        } else {
            findViewById(R.id.remote_wakeup_switch).setVisibility(View.GONE);
            findViewById(R.id.remote_wakeup_setting_loading).setVisibility(View.VISIBLE);
            final RemoteWakeupSettingTaskFragment remoteWakeupSettingTaskFragment = new RemoteWakeupSettingTaskFragment();
            final Bundle args = new Bundle();
            args.putBoolean(REMOTE_WAKEUP_SETTING_ID_ARG, enable);
            args.putInt(REMOTE_WAKEUP_DEVICE_ID_ARG, device.getId());
            remoteWakeupSettingTaskFragment.setArguments(args);
            remoteWakeupSettingTaskFragment.start(this, REMOTE_WAKEUP_SETTING_FRAGMENT_TAG);
        }
    }

    /**
     * Static nested class, so the fragment holds no reference to an outer activity instance and
     * the framework can recreate it on its own.
     */
    public static class RemoteWakeupSettingTaskFragment extends AsyncTaskFragment {
        /**
         * Null while the request runs, then true or false once onPostExecute publishes the result.
         */
        public Boolean successGetResponse;
        public JSONObject responseBody;
        /**
         * Stays -1 until the background task reads the id from the fragment arguments.
         */
        public int deviceId = -1;
        private boolean enable;

        @Override
        protected AsyncTask<Bundle, ?, Boolean> createAsyncTask() {
            return new AsyncTask<Bundle, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(final Bundle... params) {
                    Log.d(TAG, "Starting RemoteWakeupSettingTaskFragment device task");
                    // The requested state and device id come from the arguments set in
                    // setEnableRemoteWakeUp.
                    enable = getArguments().getBoolean(REMOTE_WAKEUP_SETTING_ID_ARG);
                    deviceId = getArguments().getInt(REMOTE_WAKEUP_DEVICE_ID_ARG);
                    final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
                    if (device == null) {
                        Log.d(TAG, "Device already removed   ID : " + deviceId);
                        return false;
                    }
                    try {
                        // The command sent is "remotewakeup?mode=ON" or "remotewakeup?mode=OFF",
                        // depending on the requested state.
                        String command = "remotewakeup";
                        if (enable) {
                            command += "?mode=ON";
                        } else {
                            command += "?mode=OFF";
                        }
                        final String info = SlinkDeviceInfoUtils.getInstance(getActivity()).getDeviceInfo(device.getId(), command);
                        responseBody = new JSONObject(info);
                        Log.d(TAG, "Response :: " + responseBody);
                        // Success requires the "result" field to equal "OK" in any letter case; a
                        // missing field throws JSONException, which ends in false.
                        return "OK".equalsIgnoreCase(responseBody.getString("result")) ? true : false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error to set RemoteWakeUp Setting");
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(final Boolean success) {
                    Log.d(TAG, "RemoteWakeup Setting task complete ::" + success);
                    // Runs on the UI thread, so the activity reads successGetResponse and the
                    // other fields only after they are set.
                    successGetResponse = success;
                    notifyStateChanged();
                }
            };
        }
    }
}
