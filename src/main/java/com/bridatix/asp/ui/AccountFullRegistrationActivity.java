/*
 * Lists matching devices in six fixed rows (device1 to device6), lets the user check one with a
 * radio button, and deregisters it after a confirm dialog. loadDeviceList fills the shared devices
 * list, and refreshDeviceList binds that list to the rows by index and restores the check from
 * selectedDeviceId. onResume and a local broadcast receiver run that pair, and selectedDeviceId is
 * kept across rotation. The Done item opens a dialog, and a positive answer starts
 * DeleteDeviceTaskFragment. Its background task deregisters the device through
 * SlinkFrameworkUserPortal and removes it from the data model, then onAsyncTaskStateChanged either
 * goes home or shows an error.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.nts.NTSUtils;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.DialogHelper;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists up to six ASP devices (TVs excluded) in fixed rows device1..device6 and lets the user pick
 * one to deregister. Confirm dialogs come back through onDialogResult, and delete-task progress
 * comes through onAsyncTaskStateChanged.
 */
public class AccountFullRegistrationActivity extends Activity implements AsyncTaskWatcher, BasicDialogListener {
    private static final Logger LOG = LoggerFactory.getLogger(AccountFullRegistrationActivity.class);

    // array of devices that we are considering
    final private List<IDevice> devices = new ArrayList<IDevice>();

    // selected machine id
    int selectedDeviceId = 0;

    /**
     * Toast from the last back press; while it is non-null, the next press is measured against
     * lastBackPressTime.
     */
    private Toast toast;
    /**
     * Wall-clock time of the press that showed toast, in milliseconds, checked against a 2000 ms
     * window.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, or the platform throws.
        this.requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);

        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            // set the platform's private window flags
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // OR sets every bit of privateWindowFlags, so a bit that is already set is kept.
            attrs.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
            getWindow().setAttributes(attrs);
        }

        setContentView(R.layout.full_account_registration);
        setTitle(R.string.register_add_device);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        // restore state
        if (savedInstanceState != null) {
            // Restores the id chosen before rotation; refreshDeviceList in onResume then re-checks
            // that device's row, and 0 means nothing was chosen yet.
            selectedDeviceId = savedInstanceState.getInt("select_device");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so NTS start-up and device
        // state broadcasts only redraw the rows while the activity is resumed.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LifecycleManagingNetworkTraversal.BROADCAST_NTS_INITIALIZING_STATE_CHANGED);
        intentFilter.addAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
        final LocalBroadcastManager localBroadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
        localBroadcastManager.registerReceiver(refreshReceiver, intentFilter);

        // Reload must come before refresh, because refreshDeviceList binds rows from the list
        // loadDeviceList fills; if loadDeviceList calls finish, the refresh still runs on the
        // current list.
        loadDeviceList();
        refreshDeviceList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        final LocalBroadcastManager localBroadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
        localBroadcastManager.unregisterReceiver(refreshReceiver);
    }

    /**
     * Either registered broadcast rebuilds the list the same way onResume does; the intent's
     * contents are not read.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            loadDeviceList();
            refreshDeviceList();
        }
    };

    //for rotate
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key onCreate reads back.
        outState.putInt("select_device", selectedDeviceId);
    }

    /**
     * Loads the ASP devices other than TVs; finishes when fewer than six are found.
     */
    private void loadDeviceList() {
        // Rebuilt from scratch on each call, so the data model's getDevices order decides which
        // row each device gets.
        final IDataModel dataModel = DataModel.getInstance();

        devices.clear();
        for (final IDevice device : dataModel.getDevices()) {
            if (device.getDeviceTransportType() == SlinkDeviceTransportType.SLINK && !device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
                devices.add(device);
                LOG.debug("::loadDeviceList::deivce :: {}", device);
            }
        }

        // With six or more matching devices the screen stays open; five devices finish the
        // activity, while seven keep it open but only the first six get rows.
        if (devices.size() < 6) {
            LOG.error("::loadDeviceList::this.mRemotes.size() = {}", devices.size());
            finish();
        }
    }

    /**
     * Binds devices in list order to the fixed rows: the device at index n goes to row
     * device(n+1), and indices 6 and up find no row and are only logged. Each row's click handlers
     * capture that row's device, so a click stores that device's id.
     */
    private void refreshDeviceList() {
        int count = 0;
        for (final IDevice device : devices) {
            View view = null;
            switch (count) {
                case 0:
                    view = findViewById(R.id.device1);
                    break;
                case 1:
                    view = findViewById(R.id.device2);
                    break;
                case 2:
                    view = findViewById(R.id.device3);
                    break;
                case 3:
                    view = findViewById(R.id.device4);
                    break;
                case 4:
                    view = findViewById(R.id.device5);
                    break;
                case 5:
                    view = findViewById(R.id.device6);
                    break;
            }
            if (view != null) {
                final TextView deviceNameTextView = (TextView) view.findViewById(R.id.device_name);
                final TextView deviceSubTextTextView = (TextView) view.findViewById(R.id.device_sub_text);
                final ImageView deviceImage = (ImageView) view.findViewById(R.id.device_image);
                final RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);

                String displayName = device.getDisplayName();
                if (StringUtils.isNotEmpty(displayName)) {
                    deviceNameTextView.setText(displayName);
                } else {
                    LOG.error("::update:Device did nto have a display name: {}", device);
                }

                // SPC and BLURAY rows show a reason, disable the radio button and drop both click
                // listeners; rows are rebound on every refresh and could still hold listeners set
                // for a selectable device earlier.
                if (SlinkDevicePhysicalType.SPC.equals(device.getDevicePhysicalType())) {
                    LOG.error("::update:DevicePhysicalType.SPC cannot be deregistered");
                    deviceSubTextTextView.setText(getResources().getString(R.string.dereg_spc_invalid));
                    deviceSubTextTextView.setVisibility(View.VISIBLE);
                    radioButton.setEnabled(false);
                    radioButton.setOnClickListener(null);
                    view.setOnClickListener(null);

                } else if (SlinkDevicePhysicalType.BLURAY.equals(device.getDevicePhysicalType())) {
                    LOG.error("::update:DevicePhysicalType.BLURAY cannot be deregistered");
                    deviceSubTextTextView.setText(getResources().getString(R.string.deregister_bd_error));
                    deviceSubTextTextView.setVisibility(View.VISIBLE);
                    radioButton.setEnabled(false);
                    radioButton.setOnClickListener(null);
                    view.setOnClickListener(null);

                } else {
                    //radioButton
                    deviceSubTextTextView.setVisibility(View.GONE);
                    // Selectable rows hide the sub text and re-enable the radio button, undoing
                    // what an earlier SPC or BLURAY binding may have left on this row.
                    radioButton.setEnabled(true);
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // All six rows are unchecked first so only the clicked row stays
                            // checked; getSelectedDevice finds the device by that checked state.
                            clearDeviceSelection();
                            ((RadioButton) v).setChecked(true);
                            selectedDeviceId = device.getId();
                        }
                    });

                    // the whole row selects the device too
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearDeviceSelection();
                            radioButton.setChecked(true);
                            selectedDeviceId = device.getId();
                        }
                    });
                }

                final Boolean deviceIsOnline = device.isPresence();
                deviceImage.setImageResource(DeviceHelper.getIconByType(device.getDevicePhysicalType(), deviceIsOnline.booleanValue()));
                setItemAlpha(deviceNameTextView, deviceIsOnline.booleanValue());
                setItemAlpha(deviceSubTextTextView, deviceIsOnline.booleanValue());
            } else {
                LOG.error("::update:TOO MANY DEVICES {}", count);
            }

            ++count;
        }

        // check box should be set
        if (selectedDeviceId == 0) {
            // With no saved choice, the first device that is neither SPC nor BLURAY is picked;
            // e.g. [SPC, PC, BLURAY] stops at i = 1 and checks row device2. If every device is SPC
            // or BLURAY, i ends at devices.size() and nothing is checked.
            clearDeviceSelection();
            int i;
            for (i = 0; i < devices.size(); i++) {
                final IDevice device = devices.get(i);
                if (!device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC) && !device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
                    break;
                }
            }
            // Make sure the iteration didn't go all the way through the loop.
            if (i != devices.size()) {
                selectDevice(i);
                selectedDeviceId = devices.get(i).getId();
            }
        } else {
            // With a saved id, the row of the device with that id is checked and the others
            // unchecked; if no listed device has that id, the rows are left as they are.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getId() == selectedDeviceId) {
                    selectDevice(i);
                    break;
                }
            }
        }
    }

    /**
     * Checks only the row at the 0-based index selected and unchecks the other five; an index of 6
     * or more unchecks all of them. All six row views must exist in the layout for the lookups
     * below.
     */
    private void selectDevice(final int selected) {
        int count = 0;
        while (count < 6) {
            int itemId = -1;
            switch (count) {
                case 0:
                    itemId = R.id.device1;
                    break;
                case 1:
                    itemId = R.id.device2;
                    break;
                case 2:
                    itemId = R.id.device3;
                    break;
                case 3:
                    itemId = R.id.device4;
                    break;
                case 4:
                    itemId = R.id.device5;
                    break;
                case 5:
                    itemId = R.id.device6;
                    break;
            }

            final RadioButton rButton = (RadioButton) findViewById(itemId).findViewById(R.id.radio_button);
            if (selected == count) {
                rButton.setChecked(true);
            } else {
                rButton.setChecked(false);
            }
            ++count;
        }
    }

    /**
     * Returns the selected Device.
     */
    private IDevice getSelectedDevice() {
        // Maps the checked row's index to the same index in devices, so the result matches only
        // while the rows were last bound from the current list. Checked rows past devices.size()
        // are ignored, if several are checked the last one wins, and with none checked the result
        // is null.
        int itemId = 0;
        IDevice device = null;
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    itemId = R.id.device1;
                    break;
                case 1:
                    itemId = R.id.device2;
                    break;
                case 2:
                    itemId = R.id.device3;
                    break;
                case 3:
                    itemId = R.id.device4;
                    break;
                case 4:
                    itemId = R.id.device5;
                    break;
                case 5:
                    itemId = R.id.device6;
                    break;
            }
            final RadioButton rButton = (RadioButton) findViewById(itemId).findViewById(R.id.radio_button);
            if (rButton.isChecked() == true && i < devices.size()) {
                device = devices.get(i);
            }
        }
        return device;
    }

    /**
     * Clears the radio button selection.
     */
    final void clearDeviceSelection() {
        // Unchecks the radio button in all six rows, bound or not; selectedDeviceId is left
        // unchanged.
        int itemId = -1;
        for (int k = 0; k < 6; k++) {
            switch (k) {
                case 0:
                    itemId = R.id.device1;
                    break;
                case 1:
                    itemId = R.id.device2;
                    break;
                case 2:
                    itemId = R.id.device3;
                    break;
                case 3:
                    itemId = R.id.device4;
                    break;
                case 4:
                    itemId = R.id.device5;
                    break;
                case 5:
                    itemId = R.id.device6;
                    break;
            }
            final RadioButton rButton = (RadioButton) findViewById(itemId).findViewById(R.id.radio_button);
            rButton.setChecked(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.content_edit_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Assumes the inflated content_edit_menu has at least two items, with index 0 as the left
        // button and 1 as the right.
        final MenuItem leftItem = menu.getItem(0);
        final MenuItem rightItem = menu.getItem(1);

        //if <780dp in portrait, done & cancel menu's button image is not shown.
        if (ASPApplication.IS_TABLET == true) {
            // Icons are dropped only on tablets whose smallest width is under 780dp and only in
            // portrait, e.g. a 600dp tablet held upright.
            if (getResources().getConfiguration().smallestScreenWidthDp < 780) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    leftItem.setIcon(null);
                    rightItem.setIcon(null);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // for taskbar
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            // Up/home fully resets the application and starts LoginActivity in a new task with the
            // old task cleared, instead of going back a screen.
            case android.R.id.home:
                finish();
                final Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ServiceLocator.get(ASPApplication.class).masterReset();
                startActivity(intent);
                result = true;
                break;

            case R.id.option_cancel:
                // Cancel leaves through uiExit and reports RESULT_OK to the caller.
                ServiceLocator.get(ASPApplication.class).uiExit();
                setResult(RESULT_OK);
                finish();
                result = true;
                break;

            case R.id.option_done:
                // Get the selected device, initiate dereg.
                final IDevice device = getSelectedDevice();
                // Each dialog's id is its message string resource, which onDialogResult compares
                // against; only the setting_del3 confirmation leads to deregistration, while SPC
                // and BLURAY get a notice. With no row checked nothing is shown, yet the item
                // still counts as handled.
                if (device != null) {
                    if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
                        new BasicDialogBuilder().setTitle(R.string.common_popup_notification).setMessage(R.string.dereg_spc_invalid).setCancelable(false).setPositiveButton(R.string.common_popup_confirm).showForResult(this, R.string.dereg_spc_invalid, String.valueOf(R.string.dereg_spc_invalid));
                    } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
                        new BasicDialogBuilder().setTitle(R.string.common_popup_notification).setMessage(R.string.deregister_bd_error).setCancelable(false).setPositiveButton(R.string.common_popup_confirm).showForResult(this, R.string.deregister_bd_error, String.valueOf(R.string.deregister_bd_error));
                    } else {
                        new BasicDialogBuilder().setTitle(R.string.common_popup_notification).setMessage(R.string.setting_del3).setNegativeButton(R.string.common_popup_cancel).setPositiveButton(R.string.common_popup_confirm).showForResult(this, R.string.setting_del3, String.valueOf(R.string.setting_del3));
                    }
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // Warn user on back press.
    @Override
    public void onBackPressed() {
        // Exits only on a second press within 2000 ms of the first: presses at 0 ms and 1500 ms
        // exit, while a second press at 2500 ms shows the toast again and restarts the window from
        // that press.
        if (toast != null) {
            toast.cancel();
            toast = null;
            final long diff = System.currentTimeMillis() - lastBackPressTime;
            if (diff < 2000) {
                setResult(Activity.RESULT_OK, new Intent());
                ServiceLocator.get(ASPApplication.class).uiExit();
                finish();
                return;
            }
        }

        // Show toast.
        toast = Toast.makeText(this, R.string.press_back_to_close, Toast.LENGTH_SHORT);
        lastBackPressTime = System.currentTimeMillis();
        toast.show();
    }

    /**
     * Dims text to 0.5 alpha for offline devices and keeps it at 1.0 for online ones.
     */
    private static void setItemAlpha(final TextView item, final boolean isEnabled) {
        if (isEnabled) {
            item.setAlpha(1.0f);
        } else {
            item.setAlpha(0.5f);
        }
    }

    @Override
    public final void onDialogResult(final int dialogId, final int resultCode, final Bundle arguments) {
        // A positive answer to a setting_del4 dialog goes home and closes this screen.
        if (dialogId == R.string.setting_del4 && resultCode == DialogInterface.BUTTON_POSITIVE) {
            final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
            aspApplication.goHome();
            finish();
        }
        if (dialogId == R.string.setting_del3 && resultCode == DialogInterface.BUTTON_POSITIVE) {
            // The device is read again from the checked row when the user confirms; only its id
            // travels to the task, under the key deleteDevice reads.
            final IDevice device = getSelectedDevice();
            if (device != null) {
                final DeleteDeviceTaskFragment f = new DeleteDeviceTaskFragment();
                final Bundle args = new Bundle();
                args.putInt("deviceId", device.getId());
                f.setArguments(args);
                f.start(this, "deleteTaskFragment");
            }
        }
    }

    @Override
    public final void onAsyncTaskStateChanged(final AsyncTaskFragment taskFragment) {
        // The cast assumes only DeleteDeviceTaskFragment reports here; a null result means the
        // task has not finished, so the loading overlay is shown.
        final DeleteDeviceTaskFragment f = (DeleteDeviceTaskFragment) taskFragment;
        if (f.result == null) {
            // Async task is still running.
            findViewById(R.id.details_loading_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.details_loading_layout).setVisibility(View.GONE);
            LOG.debug("Removing {}", f);
            // The finished fragment is removed before its result is used; success clears the
            // device-list-full status, shows a toast, goes home and finishes, while failure shows
            // a network error and leaves the list open.
            f.remove(getFragmentManager());
            // If the deregistration succeeded, finish the activity.
            if (f.result) {
                UIContext.getInstance().clearDeviceListFullStatus();
                Toast.makeText(this, R.string.deregistered_toast_msg, Toast.LENGTH_SHORT).show();
                final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
                aspApplication.goHome();
                finish();
            } else {
                DialogHelper.showMessage(getFragmentManager(), R.string.dereg_device_network_error);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events that UiUtils handles are consumed here and never reach the activity's default
        // handling.
        if (UiUtils.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Deletes the registered device.
     */
    public static class DeleteDeviceTaskFragment extends AsyncTaskFragment {
        /**
         * Null while the task runs, then TRUE or FALSE; onAsyncTaskStateChanged reads null as
         * still running.
         */
        public Boolean result;

        @Override
        protected final AsyncTask<Bundle, ?, Boolean> createAsyncTask() {
            return new AsyncTask<Bundle, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(final Bundle... datas) {
                    // Runs off the UI thread, so the network deregistration does not block the
                    // screen.
                    return deleteDevice();
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    LOG.debug("Delete task complete {}", result);
                    // The result is stored before notifying, so onAsyncTaskStateChanged sees the final
                    // value.
                    DeleteDeviceTaskFragment.this.result = result;
                    notifyStateChanged();
                }

                private Boolean deleteDevice() {
                    LOG.debug("Starting delete device task");
                    final Bundle arguments = getArguments();
                    final int deviceId = arguments.getInt("deviceId");
                    final IDataModel dataModel = DataModel.getInstance();
                    Boolean result = null;

                    // The device is looked up by id again, so one already gone from the data model
                    // counts as deleted and returns TRUE without a server call.
                    final IDevice device = dataModel.getDeviceById(deviceId);

                    if (device == null) {
                        // Device was already removed.
                        LOG.debug("Device {} already removed", deviceId);
                        result = Boolean.TRUE;
                    } else {
                        boolean deregistrationWasSuccessful = false;
                        try {
                            // PCs are followed by a connection request whose
                            // response is only logged. IO and JSON errors from that request are
                            // ignored and do not change the result.
                            if (device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.PC)) {
                                deregistrationWasSuccessful = SlinkFrameworkUserPortal.getInstance(dataModel.getContext()).deregisterDevice(device.getId());
                                try {
                                    final NTSUtils ntsClient = ServiceLocator.get(NTSUtils.class);
                                    final JSONObject jsonResponse = ntsClient.executeJSONGetRequest(device, "api/pCloud/device/connection");
                                    LOG.trace("Got json response: {}", jsonResponse);
                                } catch (IOException e) {
                                    // squash
                                } catch (JSONException e) {
                                }
                            } else {
                                deregistrationWasSuccessful = SlinkFrameworkUserPortal.getInstance(dataModel.getContext()).deregisterDevice(device.getId());
                            }

                            // If the server-side de-registration was successful, remove the device locally too.
                            if (deregistrationWasSuccessful) {
                                // The local data model changes only after the server reports
                                // success, so a failed call leaves the device listed.
                                dataModel.removeDevice(device);
                                result = Boolean.TRUE;
                            } else {
                                result = Boolean.FALSE;
                            }
                        } catch (Exception e) {
                            // Other exceptions keep the deregistration outcome: if
                            // deregisterDevice had already returned true and removeDevice then
                            // threw, the task still reports TRUE, while an exception from
                            // deregisterDevice itself gives FALSE.
                            result = deregistrationWasSuccessful;
                            LOG.error("Trouble saving settings to server because {}", e.toString(), e);
                        }
                    }

                    return result;
                }
            };
        }
    }
}
