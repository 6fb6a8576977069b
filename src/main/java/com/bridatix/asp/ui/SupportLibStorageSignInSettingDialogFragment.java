/*
 * Lets the user pick a cloud storage service from a list and start signing in to it, all inside a
 * dialog fragment. onCreateDialog builds the sorted provider list, and onStart attaches a
 * ServiceListAdapter whose row click listeners either open a sign-in activity or create or reuse a
 * web-storage device and show a 30-second loading state. onResume registers the receivers that end
 * that state. Those receivers, the timeout task and showErrorDialog all act on selectedDevice,
 * matching broadcasts by its id, and report back to the host through the SignInCallback delegate.
 * The device id, cloudLaunchBroadcastReceived, loadingStatus and networkDialogShown are saved in
 * onSaveInstanceState so a recreated dialog returns to the same state.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.sync.CloudStorageSyncManager;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupportLibStorageSignInSettingDialogFragment extends DialogFragment {

    /**
     * Host to notify of cancel and success. It is taken from the activity when the activity
     * implements SignInCallback, otherwise from a fragment stored in the arguments under
     * "calling_delegate_key". It stays null when neither is present, and onCancel checks for that.
     */
    private StorageSignInSettingDialogFragment.SignInCallback callbackDelegate = null;
    /**
     * Active providers with a non-empty provider key, sorted in onCreateDialog. It stays null when
     * there are none, so the adapter reports zero rows.
     */
    private ArrayList<SignInInfo> serviceList = null;
    /**
     * Row layouts collected by the adapter's getView. showLoading walks this list to disable every
     * row, so the list must exist, which it does once onStart has built the adapter.
     */
    private ArrayList<LinearLayout> serviceLayouts = null;
    private View contentView = null;
    private ListView listView = null;
    private ServiceListAdapter adapter = null;

    /**
     * Web-storage device the current sign-in concerns. Each receiver compares the broadcast's
     * DEVICE_ID_EXTRA_KEY with its id, and its id is saved across recreation.
     */
    private Device selectedDevice = null;
    /**
     * Set when the OAuth launch broadcast for selectedDevice arrives. While it is true, an
     * auth-unknown broadcast no longer opens a notice.
     */
    private boolean cloudLaunchBroadcastReceived = false;

    /**
     * True while the loading view counts as shown. It is saved and restored so onResume can show
     * the view again after recreation.
     */
    private boolean loadingStatus = false;
    /**
     * Makes the first hideLoading after a start hide the view without clearing loadingStatus.
     */
    private boolean initialLoad = true;
    /**
     * True while an error dialog from showErrorDialog is open. When it was saved as true, onResume
     * shows an error again.
     */
    private boolean networkDialogShown = false;
    /**
     * Static, so it is shared by every instance; it is cleared when that dialog is confirmed or
     * the fragment is destroyed. While true, it blocks a second auth-unknown dialog and every
     * error dialog from showShowErrorDialog.
     */
    private static boolean unknownAuthDialogShown = false;
    /**
     * Bundle last written by onSaveInstanceState, reread in onStart to restore the loading and
     * network flags when the same instance restarts.
     */
    private Bundle savedState = null;
    /**
     * Created once by showLoading and then reused. It is removed from the handler on pause and
     * whenever an error dialog is requested.
     */
    private Runnable loadingTimeout;

    /**
     * Ends the loading state when the OAuth launch broadcast for selectedDevice arrives, then
     * closes the dialog. When the intent carries an OAUTH1_URI, it also hands the intent to
     * OAuthWebView. Other actions, other device ids and broadcasts arriving while detached are
     * ignored.
     */
    private final BroadcastReceiver cloudLaunchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                // The device id is read before the action is checked, so every broadcast reaching
                // this receiver must carry extras.
                int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
                if ("com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER".equals(intent
                        .getAction()) && selectedDevice != null && deviceId == selectedDevice.getId()) {
                    hideLoading();
                    cloudLaunchBroadcastReceived = true;
                    if (intent.getExtras().getString("OAUTH1_URI") == null) {
                        dismissAllowingStateLoss();
                    } else {
                        dismissAllowingStateLoss();
                        OAuthWebView.startOAuthWebView(intent);
                    }
                }
            }
        }
    };

    private final Handler handler = new Handler();

    /**
     * Shows a non-cancelable notice when authentication for selectedDevice ends in an unknown
     * state. It does nothing if the launch broadcast already came or the notice is already up.
     * Confirming the notice saves the device, clears the static flag and dismisses this fragment.
     */
    private final BroadcastReceiver authUnknownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                // If cloud launch broadcast is not received.
                if (!cloudLaunchBroadcastReceived && !unknownAuthDialogShown) {
                    int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
                    if (selectedDevice != null && deviceId == selectedDevice.getId()) {
                        // Pending setup is cleared in memory here and written to the data model
                        // only when the notice is confirmed.
                        selectedDevice.setPendingSetup(false);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.common_popup_notification);
                        builder.setMessage(getResources().getString(R.string.cloud_auth_unknown));
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.common_popup_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        selectedDevice.setPendingSetup(false);
                                        IDataModel deviceManager = DataModel.getInstance();
                                        deviceManager.updateDevice(selectedDevice);
                                        unknownAuthDialogShown = false;
                                        dialog.cancel();
                                        dismiss();
                                    }
                                });
                        // The flag is set before show, so a repeated broadcast arriving meanwhile
                        // already finds it true.
                        unknownAuthDialogShown = true;
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    };

    /**
     * Finishes the flow when authentication succeeds for selectedDevice and that id still resolves
     * to a device in the data model. The delegate is told through onDeviceRemoved before the
     * dialog closes. Unlike the other receivers, this one does not check for an attached activity.
     */
    private final BroadcastReceiver authSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (selectedDevice != null) {
                Bundle extras = intent.getExtras();
                int newDeviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");
                IDataModel deviceManager = DataModel.getInstance();
                IDevice newDevice = deviceManager.getDeviceById(newDeviceId);
                if (newDevice != null) {
                    if (newDeviceId == selectedDevice.getId()) {
                        selectedDevice.setPendingSetup(false);
                        callbackDelegate.onDeviceRemoved();
                        dismissAllowingStateLoss();
                    }
                }

            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the device is looked up again by its saved id. Ids of zero or less,
        // including the -1 written when no device was selected, leave selectedDevice null.
        if (savedInstanceState != null) {
            int selectedDeviceID = savedInstanceState.getInt("selected_device_key");
            if (selectedDeviceID > 0) {
                IDataModel deviceManager = DataModel.getInstance();
                selectedDevice = (Device) deviceManager.getDeviceById(selectedDeviceID);
            } else {
                selectedDevice = null;
            }
            cloudLaunchBroadcastReceived = savedInstanceState
                    .getBoolean("cloud_launch_broadcast_recd");
        }

        // The activity host wins; the arguments bundle is read only when the activity does not
        // implement the callback.
        if (this.getActivity() instanceof StorageSignInSettingDialogFragment.SignInCallback) {
            if ((StorageSignInSettingDialogFragment.SignInCallback) this.getActivity() != null) {
                this.callbackDelegate = (StorageSignInSettingDialogFragment.SignInCallback) this.getActivity();
            }
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.callbackDelegate = (StorageSignInSettingDialogFragment.SignInCallback) getFragmentManager()
                        .getFragment(bundle, "calling_delegate_key");
            }
        }

        // Built once per instance. Entries without a provider key are dropped, so providers that
        // all lack keys yield an empty, non-null list.
        if (serviceList == null) {
            CloudServiceManager cloudSvcMgr = ServiceLocator.get(CloudServiceManager.class);
            List<SignInInfo> signInInfoList = cloudSvcMgr.getActiveProviders();
            if (signInInfoList != null && signInInfoList.size() > 0) {
                serviceList = new ArrayList<SignInInfo>();
                for (SignInInfo si : signInInfoList) {
                    if (!StringUtils.isEmpty(si.getProviderKey())) {
                        serviceList.add(si);
                    }
                }
            }
        }

        // Puts "sugarsync" (in any case) first and orders the rest by case-sensitive service name.
        // For example, Dropbox, SugarSync, Box becomes SugarSync, Box, Dropbox. Equal names fall
        // through to compareTo, which returns 0.
        if (serviceList != null && serviceList.size() > 0) {
            Collections.sort(serviceList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    SignInInfo signInInfo_1 = (SignInInfo) o1;
                    SignInInfo signInInfo_2 = (SignInInfo) o2;
                    if (!signInInfo_1.getServiceName().equals(signInInfo_2.getServiceName())) {
                        if ("sugarsync".equalsIgnoreCase(signInInfo_2.getServiceName())) {
                            return Integer.MAX_VALUE;
                        } else if ("sugarsync".equalsIgnoreCase(signInInfo_1.getServiceName())) {
                            return -1;
                        }
                    }
                    return signInInfo_1.getServiceName().compareTo(signInInfo_2.getServiceName());
                }
            });
        }

        contentView = View.inflate(getActivity(), R.layout.dialog_frag_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setView(contentView);
        builder.setTitle(R.string.add_service);

        // Only the flags are restored here; the loading view itself is shown later, in onResume.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog do not cancel it, so onCancel and its sign-out run only on an
        // actual cancel such as the back key.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so that onStart can reapply the loading and network flags when this same instance
        // restarts.
        this.savedState = outState;
        if (selectedDevice == null) {
            // -1 marks that no device is selected; onCreateDialog accepts only positive ids.
            outState.putInt("selected_device_key", -1);
        } else {
            outState.putInt("selected_device_key", selectedDevice.getId());
        }
        outState.putBoolean("cloud_launch_broadcast_recd", cloudLaunchBroadcastReceived);
        outState.putBoolean("loading_status", loadingStatus);
        outState.putBoolean("network_dialog_status", networkDialogShown);
    }

    /**
     * Copies only loadingStatus and networkDialogShown; the device and the launch flag are read in
     * onCreateDialog.
     */
    private void restoreState(Bundle savedState) {
        boolean bLoadingStatus = savedState.getBoolean("loading_status");
        boolean bNetworkDialogShown = savedState.getBoolean("network_dialog_status");
        loadingStatus = bLoadingStatus;
        networkDialogShown = bNetworkDialogShown;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.savedState != null) {
            // Restore the 'Loading' status on orientation change if it was visible earlier.
            initialLoad = true;
            restoreState(this.savedState);
        }
        // With initialLoad true, this call hides the view but keeps loadingStatus, so a saved
        // loading state survives until onResume. For example, saved true: the view is hidden here,
        // then shown again in onResume with a fresh 30-second timeout.
        hideLoading();
        // A new adapter on each start also replaces serviceLayouts with an empty list, which
        // getView refills as rows are drawn.
        adapter = new ServiceListAdapter();
        listView = (ListView) contentView.findViewById(R.id.list_id);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered once; a resume replaces them, and only onDestroy removes them.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cloudLaunchReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authSuccessReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authUnknownReceiver);
        // The launch receiver is passed to CloudStorageSyncManager rather than registered here,
        // and onDestroy passes the same instance to disableOAuthLaunch.
        CloudStorageSyncManager.enableOAuthLaunch(getActivity(), cloudLaunchReceiver);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authSuccessReceiver,
                new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));

        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(authUnknownReceiver,
                        new IntentFilter(
                                "com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));

        // Loading restarts the full timeout, because onPause removed the pending one. Otherwise,
        // an error dialog that was open at save time is shown again, with its message chosen from
        // the current network state rather than saved.
        if (loadingStatus) {
            showLoading();
        } else {
            if (networkDialogShown) {
                if (!NetworkUtil.isNetworkAvailable()) {
                    showErrorDialog(getResources().getString(R.string.common_no_network));
                } else if (!NetworkUtil.isNetworkAvailable()) {
                    showErrorDialog(getResources().getString(R.string.home_noti_check_connection));
                } else {
                    showErrorDialog(getResources().getString(R.string.home_noti_check_network));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timeout does not run while paused; onResume posts it again if loading is still on.
        if (loadingTimeout != null) {
            handler.removeCallbacks(loadingTimeout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onResume. The static flag is cleared so a later instance
        // can show the auth-unknown notice.
        CloudStorageSyncManager.disableOAuthLaunch(getActivity(), cloudLaunchReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authSuccessReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authUnknownReceiver);
        unknownAuthDialogShown = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns the first web-storage device whose web storage type equals name, or null when none
     * does. Each IDevice is cast to Device, so every device of that transport type must be a
     * Device instance. Callers pass a service name or a stored storage type, so the match is by
     * type, not by id.
     */
    private static Device findDeviceByName(String name) {
        IDataModel deviceManager = DataModel.getInstance();
        Device rval = null;

        ArrayList<Device> foundDevices = new ArrayList<Device>();
        List<IDevice> devices = deviceManager.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);

        foundDevices.clear();
        for (IDevice d : devices)
            foundDevices.add((Device) d);

        Iterator<Device> foundDevicesIter = foundDevices.iterator();
        while (foundDevicesIter.hasNext()) {
            Device d = foundDevicesIter.next();
            if (d.getWebStorageType().equals(name)) {
                rval = d;
                break;
            }
        }
        return rval;
    }

    /**
     * On cancel, tells the delegate, if any. Then, when a device with selectedDevice's storage
     * type exists in the data model, it signs selectedDevice out on a background thread. The check
     * goes through findDeviceByName, so it matches by storage type.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        boolean performSignOut = false;

        if (selectedDevice != null) {
            Device selectedDeviceInDb = findDeviceByName(selectedDevice.getWebStorageType());
            if (selectedDeviceInDb != null) {
                performSignOut = true;
            }
        }
        if (callbackDelegate != null) {
            callbackDelegate.onSignInCanceled();
        }
        if (performSignOut) {
            // Sign out on a background thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    StorageSignInOutHelper signInOutHelper = new StorageSignInOutHelper();
                    signInOutHelper.signOut(selectedDevice);
                }
            });
        }
    }

    /**
     * Shows the loading view, disables every collected row and schedules LoadingTimeoutTask after
     * 30000 ms (30 seconds). The same task instance is posted each time, so one removeCallbacks in
     * onPause or showErrorDialog cancels all pending posts of it.
     */
    public void showLoading() {
        View loadingLayout = contentView.findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingStatus = true;
        for (int nLayout = 0; nLayout < serviceLayouts.size(); nLayout++) {
            serviceLayouts.get(nLayout).setEnabled(false);
        }
        if (loadingTimeout == null) {
            loadingTimeout = new LoadingTimeoutTask(this);
        }
        handler.postDelayed(loadingTimeout, 30000);
    }

    /**
     * Hides the loading view. The first call after a start (initialLoad true) keeps loadingStatus
     * so that a restored state can be shown again. Every later call also clears loadingStatus,
     * which stops onResume from showing loading again. Rows disabled by showLoading are not
     * re-enabled here.
     */
    public void hideLoading() {
        if (initialLoad) {
            initialLoad = false;
            View loadingLayout = contentView.findViewById(R.id.loading_layout);
            loadingLayout.setVisibility(View.GONE);
        } else {
            initialLoad = false;
            loadingStatus = false;
            View loadingLayout = contentView.findViewById(R.id.loading_layout);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Adapter for the list items (rows) displayed in the list view container (dialog box).
     */
    private final class ServiceListAdapter extends BaseAdapter {
        /**
         * Constructing the adapter resets the shared serviceLayouts list.
         */
        private ServiceListAdapter() {
            serviceLayouts = new ArrayList<LinearLayout>();
        }

        /**
         * Rows themselves are not selectable; clicks are taken by each row's inner layout.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return serviceList == null ? 0 : serviceList.size();
        }

        @Override
        public Object getItem(int index) {
            return serviceList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public int getItemViewType(int index) {
            return 0;
        }

        /**
         * Builds and tags a row when convertView is null; a recycled view without a
         * ServiceViewHolder tag is returned unchanged. The inner layout is wired only while the
         * fragment is attached to an activity, and it is recorded in serviceLayouts at this
         * position for showLoading.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SignInInfo signInInfoObj = (SignInInfo) getItem(position);
            boolean createNew = false;

            if (convertView == null) {
                createNew = true;
                convertView = View.inflate(getActivity(),
                        R.layout.settings_storage_signup_item, null);

                ServiceViewHolder newHolder = new ServiceViewHolder();
                newHolder.titleView = (TextView) convertView
                        .findViewById(R.id.settings_storage_list_item_text_id);
                newHolder.messageView = (TextView) convertView
                        .findViewById(R.id.settings_storage_signin_service_msg_id);
                newHolder.iconView = (ImageView) convertView
                        .findViewById(R.id.settings_storage_list_item_img_id);
                convertView.setTag(newHolder);
            } else if (convertView.getTag() == null) {
                return convertView;
            }
            ServiceViewHolder holder = (ServiceViewHolder) convertView.getTag();
            holder.titleView.setText(signInInfoObj.getServiceName());
            holder.messageView.setEllipsize(TextUtils.TruncateAt.END);
            holder.messageView.setVisibility(View.GONE);

            StorageTypeHelper storageTypeHelper = new StorageTypeHelper();
            storageTypeHelper.loadStorageImage(StorageTypeHelper.ImgType.ICON_LARGE, signInInfoObj.getServiceName(),
                    holder.iconView);
            LinearLayout layout = (LinearLayout) convertView
                    .findViewById(R.id.settings_storage_signin_linear_layout_id);
            // Without an activity, the row is returned with its text and icon but no listener, and
            // it is not recorded in serviceLayouts.
            if (getActivity() != null) {
                UiUtils.setupFragmentButtonBackgroundSelector(layout, getResources());
                layout.setTag(signInInfoObj);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) {
                            // Without a network, the flow stops at an error dialog, and no device
                            // is created or changed.
                            if (!NetworkUtil.isNetworkAvailable()) {
                                showErrorDialog(getResources()
                                        .getString(R.string.common_no_network));
                                return;
                            }

                            // The SignInInfo is read from the layout's tag, so it follows
                            // whichever entry was bound to this layout most recently.
                            SignInInfo signInInfoObj = (SignInInfo) view.getTag();
                            if (signInInfoObj != null
                                    && StringUtils.isNotEmpty(signInInfoObj.getSignInUrl())) {
                                // Services signing in through the provider's OAuth page reuse or create a web-storage device and wait for
                                // broadcasts. Others open the sign-in activity.
                                if (signInInfoObj.isOAuthSignIn()) {
                                    final IDataModel deviceManager = DataModel.getInstance();
                                    selectedDevice = findDeviceByName(signInInfoObj.getServiceName());
                                    // An existing device for this service is saved again, and a
                                    // state-change broadcast is sent with its id.
                                    if (selectedDevice != null) {
                                        deviceManager.updateDevice(selectedDevice);

                                        Intent i = new Intent(
                                                "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
                                        i.putExtra("DEVICE_ID_EXTRA_KEY", selectedDevice.getId());
                                        ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(i);
                                    } else {
                                        // Add a new device.
                                        selectedDevice = new Device();
                                        selectedDevice.setAliasName(signInInfoObj.getDisplayName());
                                        selectedDevice
                                                .setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
                                        selectedDevice.setWebStorageType(signInInfoObj.getServiceName());
                                        // New devices start with pending setup on; the receivers
                                        // clear it when authentication succeeds or ends in an
                                        // unknown state.
                                        selectedDevice.setPendingSetup(true);

                                        // addDevice runs on the pool thread. onPostExecute then
                                        // runs on the main thread and broadcasts CLOUD_SIGNIN with
                                        // the id the device has after it was added.
                                        @SuppressWarnings("unchecked")
                                        AsyncTask<Device, Void, Device> deviceAddTask = new AsyncTask<Device, Void, Device>() {
                                            @Override
                                            protected Device doInBackground(Device... ad) {
                                                Device addedDevice = ad[0];
                                                deviceManager.addDevice(addedDevice);
                                                return addedDevice;
                                            }

                                            @Override
                                            protected void onPostExecute(Device addedDevice) {
                                                // Broadcast the sign-in for the added device.
                                                Intent busyIntent = new Intent(
                                                        "com.bridatix.asp.sync.CLOUD_SIGNIN");
                                                busyIntent.putExtra("DEVICE_ID_EXTRA_KEY",
                                                        addedDevice.getId());
                                                ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(busyIntent);
                                            }
                                        };

                                        // Add the new device in the background
                                        deviceAddTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedDevice);
                                    }

                                    // Both OAuth branches wait in the loading state, which ends
                                    // through a receiver or the 30-second timeout.
                                    showLoading();
                                } else {
                                    // Start the sign-in activity for this service.
                                    Intent i = new Intent(getActivity(),
                                            StorageServiceSignInActivity.class);
                                    i.putExtra(
                                            "target_sign_in_key",
                                            signInInfoObj.getServiceName());

                                    // Started from the activity with request code 13, so the
                                    // result goes to the activity, not to this fragment, which
                                    // closes right away.
                                    getActivity().startActivityForResult(i,
                                            13);
                                    dismissAllowingStateLoss();
                                }
                            } else {
                                // If the item doesn't have a login URL, show a notice and close.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getActivity().getResources().getString(R.string.common_list_2))
                                        .setCancelable(false)
                                        .setPositiveButton(getActivity().getResources().getString(R.string.common_popup_confirm),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dismissAllowingStateLoss();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                });

                // Rows first built while loading is on start disabled, matching what showLoading
                // did to the earlier rows.
                if (createNew) {
                    if (loadingStatus) {
                        layout.setEnabled(false);
                    }
                }
                serviceLayouts.add(position, layout);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    private static final class ServiceViewHolder {
        public ImageView iconView;
        public TextView messageView;
        public TextView titleView;
    }

    /**
     * Stops the timeout and saves selectedDevice first, so both happen even when the dialog is
     * suppressed. While the auth-unknown notice is up, no error dialog appears. Otherwise
     * networkDialogShown is set so onResume can show the error again; confirming clears the flag
     * and dismisses this fragment.
     */
    private void showErrorDialog(String message) {
        if (loadingTimeout != null) {
            handler.removeCallbacks(loadingTimeout);
        }
        if (selectedDevice != null) {
            IDataModel deviceManager = DataModel.getInstance();
            deviceManager.updateDevice(selectedDevice);
        }
        if (!unknownAuthDialogShown) {
            networkDialogShown = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.common_popup_notification);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.common_popup_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            networkDialogShown = false;
                            dialog.cancel();
                            dismiss();
                        }
                    });
            // The dialog is created and shown through runOnUiThread, which runs it on the main
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Runs once loading has lasted 30 seconds. It hides loading, then shows the connection message
     * when no network is available and the network message otherwise. The fragment is held weakly,
     * so a pending post does not keep it reachable, and nothing happens once the fragment is gone
     * or detached.
     */
    private static final class LoadingTimeoutTask implements Runnable {
        private final WeakReference<SupportLibStorageSignInSettingDialogFragment> fragmentRef;

        public LoadingTimeoutTask(SupportLibStorageSignInSettingDialogFragment fragment) {
            this.fragmentRef = new WeakReference<SupportLibStorageSignInSettingDialogFragment>(
                    fragment);
        }

        @Override
        public void run() {
            SupportLibStorageSignInSettingDialogFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.hideLoading();
                if (!NetworkUtil.isNetworkAvailable()) {
                    fragment.showErrorDialog(fragment.getResources().getString(
                            R.string.home_noti_check_connection));
                } else {
                    fragment.showErrorDialog(fragment.getResources().getString(
                            R.string.home_noti_check_network));
                }
            }
        }
    }
}
