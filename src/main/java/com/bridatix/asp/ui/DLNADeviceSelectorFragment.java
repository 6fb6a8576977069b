/*
 * Shows a dialog listing the DLNA devices of one type, read from the data model, and reports the
 * user's choice or a cancel to a listener chosen at resume time. onCreateDialog restores saved
 * state and builds the list, adapter and buttons. onResume then fills the list, picks the listener
 * and registers a local broadcast receiver, so it depends on what onCreateDialog made. Each
 * device-list-change broadcast rebuilds the adapter from the data model, while the refresh button
 * sends a refresh broadcast and shows the loading bar for a second. An optional local entry can
 * head the list, and a list holding exactly one entry is chosen without user input.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DLNADeviceSelectorFragment extends DialogFragment {

    private static final String TAG = "mfl_DLNADeviceSelectorFragment";

    /**
     * The debug logging below runs only when this level's value is at or below Log.DEBUG.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;

    /**
     * These are the Bundle keys for state written in onSaveInstanceState and read back in
     * onCreateDialog; DEVICE_TYPE_KEY holds the enum constant's name.
     */
    public final static String DEVICE_TYPE_KEY = "DEVICE_ID";
    public final static String CURRENT_REMOTE_DLNA_ID = "CURRENT_REMOTE_DLNA_ID";
    public final static String SHOW_MY_DEVICE_KEY = "SHOW_MY_DEVICE";

    private IDataModel dataModel = null;
    private AlertDialog.Builder DLNADialog = null;
    private DLNADeviceListAdapter mAdapter = null;

    private boolean showMyDevice = false;
    private String currentRemoteDLNAId = null;
    /**
     * This is the default type unless a setter call or saved state replaces it, and it decides
     * which devices the data model returns.
     */
    private IDLNADevice.DeviceType mDeviceType = IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER;

    private View loadingBar = null;
    private DLNADeviceSelectorListener mDLNADeviceSelectorListener = null;
    /**
     * Passed unchanged to the listener with each selection; this class never reads it.
     */
    private SingleMediaTypeContentAdapter webStorageVideoContentAdapter = null;
    private View emptyListView = null;
    private LocalBroadcastManager localBroadcastManager;

    // The broadcast receiver to get device add/remove notifications
    private final BroadcastReceiver dlnaDeviceListChangedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "dlnaDeviceListChangedBroadcastReceiver::onReceive invoked.");
            }

            // Every change notification rebuilds the whole list rather than applying a single add
            // or remove.
            updateDeviceList();
        }
    };

    /**
     * Hides the loading bar after a delay on the thread that created the fragment; the runnable is
     * made once and reused.
     */
    private final Handler mHandler = new Handler();
    private Runnable mDelayedRunnable;

    public DLNADeviceSelectorFragment() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::DLNADeviceSelectorFragment: cTor");
        }
    }

    /**
     * Activities that call this fragment should implement DLNADeviceSelectorListener so they can get the selection results.
     */
    public interface DLNADeviceSelectorListener {

        /**
         * Get called when the user makes a choice.
         * 
         * @param dlnaId the DLNA id of the selected device.
         * @param contentAdapter the content adapter for the source the user wants to load in the new dialog.
         */
        public void onDialogDismissed(String dlnaId, SingleMediaTypeContentAdapter contentAdapter);

        /** Get called if the device selector is canceled. */
        public void onDialogCanceled();

        /**
         * Get called if an error happens when trying to start the device selector.
         */
        public void onDialogError();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = null;

        // Saved state exists only after recreation, where it restores the values the setters had
        // given the earlier instance.
        if (savedInstanceState != null) {
            currentRemoteDLNAId = savedInstanceState.getString(CURRENT_REMOTE_DLNA_ID);
            showMyDevice = savedInstanceState.getBoolean(SHOW_MY_DEVICE_KEY, false);

            String savedDeviceType = savedInstanceState.getString(DEVICE_TYPE_KEY);
            // valueOf throws on a null or unknown name, so a blank saved value keeps the default
            // type.
            if ( StringUtils.isNotBlank(savedDeviceType) ) {
            	mDeviceType = IDLNADevice.DeviceType.valueOf(savedDeviceType);
            }
        }

        View deviceListView = View.inflate(getActivity(), R.layout.dlna_device_selector, null);
        dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "onCreateDialog:  mDeviceType:"+mDeviceType.name()+", currentRemoteDLNAId: " + currentRemoteDLNAId + ", showMyDevice: "
                    + showMyDevice);
        }

        // The adapter copies the current id now, so a later setCurrentRemoteDLNAId call does not
        // move this dialog's radio mark.
        mAdapter = new DLNADeviceListAdapter(getActivity(), currentRemoteDLNAId);
        final ListView list = (ListView) deviceListView.findViewById(android.R.id.list);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                IDLNADevice device = (IDLNADevice) list.getItemAtPosition(position);

                // The dialog is dismissed first, then the chosen id is reported; with no listener,
                // nothing is reported.
                dismiss();

                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "onItemClick: Position " + position + " selected, dlniId: " + device.getDlnaId());
                }

                if (device != null && mDLNADeviceSelectorListener != null) {
                    mDLNADeviceSelectorListener.onDialogDismissed(device.getDlnaId(), webStorageVideoContentAdapter);
                }
            }
        });

        localBroadcastManager = ServiceLocator.get(LocalBroadcastManager.class);

        loadingBar = deviceListView.findViewById(R.id.loading_layout);
        emptyListView = deviceListView.findViewById(R.id.empty);

        DLNADialog = new AlertDialog.Builder(getActivity());
        DLNADialog.setView(deviceListView);

        TextView title = (TextView) deviceListView.findViewById(R.id.title);
        Button cancelButton = (Button) deviceListView.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.common_popup_cancel);

        Button okButton = (Button) deviceListView.findViewById(R.id.ok_button);
        // The positive button is relabelled as refresh and does not close the dialog.
        okButton.setText(R.string.dlna_refresh);

        title.setText(R.string.select_a_device);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "cancelButton::onClick: cancelling dialog.");
                }

                dismiss();

                if (mDLNADeviceSelectorListener != null) {
                    mDLNADeviceSelectorListener.onDialogCanceled();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "refreshButton::onClick: refreshing dlna device list.");
                }
                // Shows the bar for 1000 ms unless it is already visible, then broadcasts the
                // refresh request through the located LocalBroadcastManager.
                showLoading(1000);
                localBroadcastManager.sendBroadcast(new Intent("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_REFRESH"));
            }
        });

        DLNADialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean retval = false;

                // Only the key-down of Back is handled: the listener hears a cancel, the dialog
                // closes, and returning true consumes the event. Every other key falls through to
                // default handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (mDLNADeviceSelectorListener != null) {
                        mDLNADeviceSelectorListener.onDialogCanceled();
                    }
                    dialog.dismiss();
                    retval = true;
                }

                return retval;
            }

        });

        dialog = DLNADialog.create();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for cancels that come through the framework; the cancel button only dismisses, so
        // it notifies the listener itself.
        super.onCancel(dialog);

        if (mDLNADeviceSelectorListener != null) {
            mDLNADeviceSelectorListener.onDialogCanceled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "onPause invoked.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "onResume invoked:");
        }

        // Order matters here: the list is filled before the count check, and the listener is
        // loaded before the auto-selection so that callback can reach it.
        hideLoading();
        updateDeviceList();

        loadListener();

        // If we only get one device, selected it right away
        if (mAdapter.getCount() == 1) {
            IDLNADevice theDevice = mAdapter.getItem(0);

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "onResume: Single DLNA device found. Selected dlniId: " + theDevice.getDlnaId());
            }

            dismiss();
            if (theDevice != null && mDLNADeviceSelectorListener != null) {
                mDLNADeviceSelectorListener.onDialogDismissed(theDevice.getDlnaId(), webStorageVideoContentAdapter);
            }
        }

        // Registered after the first fill, so later change broadcasts reach updateDeviceList until
        // onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                dlnaDeviceListChangedBroadcastReceiver,
                new IntentFilter("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_CHANGE"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dlnaDeviceListChangedBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_REMOTE_DLNA_ID, currentRemoteDLNAId);
        outState.putBoolean(SHOW_MY_DEVICE_KEY, showMyDevice);

        // Stored by name so onCreateDialog can turn it back into the enum with valueOf.
        outState.putString(DEVICE_TYPE_KEY, mDeviceType.name());
    }

    private void loadListener() {
        String callingFragTag = null;

        // An argument holding a fragment tag sends callbacks to that fragment. Otherwise the
        // activity must implement the listener, or the cast throws ClassCastException.
        if (getArguments() != null) {
            callingFragTag = getArguments().getString("sendto_diag_frag_key");
        }

        if (StringUtils.isBlank(callingFragTag)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "loadListener: no fragment tag found, setting listener to activity");
            }

            mDLNADeviceSelectorListener = (DLNADeviceSelectorListener) getActivity();
        } else {
            DLNADeviceSelectorListener callingFrag = (DLNADeviceSelectorListener) ((ASPFragmentInterface) getActivity())
                    .getFragmentByTag(callingFragTag);

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "loadListener: looking for fragment tag: " + callingFrag);
            }

            // If no fragment has that tag, the previous listener, possibly null, is kept, and a
            // null listener means callbacks are skipped.
            if (callingFrag != null) {
                mDLNADeviceSelectorListener = callingFrag;
            }
        }
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    private void showEmptyMessage() {
        emptyListView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyMessage() {
        emptyListView.setVisibility(View.GONE);
    }

    private void showLoading(int milli) {
        // Runs only when the bar is hidden, so calls while it shows neither restart nor add a
        // delayed hide. For example, two refresh taps 300 ms apart hide the bar 1000 ms after the
        // first tap.
        if (loadingBar.getVisibility() == View.GONE) {
            showLoading();

            if (mDelayedRunnable == null) {
                mDelayedRunnable = new HideLoadingRunnable(this);
            }

            mHandler.postDelayed(mDelayedRunnable, milli);
        }
    }

    /**
     * Holds the fragment weakly so the queued runnable does not keep it reachable; once the
     * fragment is collected, run does nothing.
     */
    private static class HideLoadingRunnable implements Runnable {

        private final WeakReference<DLNADeviceSelectorFragment> mRef;

        public HideLoadingRunnable(DLNADeviceSelectorFragment ref) {
            mRef = new WeakReference<DLNADeviceSelectorFragment>(ref);
        }

        @Override
        public void run() {
            DLNADeviceSelectorFragment ref = mRef.get();

            if (ref != null) {
                ref.hideLoading();
            }
        }

    }

    private void updateDeviceList() {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "updateDeviceList invoked.");
        }

        // The adapter is emptied before the data model is queried. If the query returns null, the
        // list stays empty and the empty and loading views keep their current state.
        mAdapter.notifyDataSetInvalidated();
        mAdapter.clear();

        ArrayList<IDLNADevice> deviceList = (ArrayList<IDLNADevice>) dataModel.getDLNADevicesByType(mDeviceType);
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "updateDeviceList found " + (deviceList != null ? deviceList.size() : 0) + " devices.");
        }

        if (deviceList != null) {
            // With no devices and no local entry, the empty message shows and the loading bar
            // appears for 1000 ms.
            if (deviceList.size() == 0 && !showMyDevice) {
                showLoading(1000);
                showEmptyMessage();
            } else {
                hideEmptyMessage();
            }

            if (showMyDevice) {
                // The local entry gets a localized alias and a phone or tablet icon, and its null
                // icon URI makes the adapter use that local resource id. It is added before the
                // remote devices, so it sits at position 0.
                IDLNADevice myDevice = dataModel.createDLNADeviceInstance(null);
                IASPApplication aspApplication = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
                
                String aliasName = aspApplication.getApplicationContext().getString(R.string.dlna_my_device);
                myDevice.setAliasName(aliasName);
                
                int myDeviceResId = R.drawable.second_depth_device_moblie_96x96;
                if (IASPApplication.IS_TABLET) {
                    myDeviceResId = R.drawable.second_depth_device_tablet_96x96;
                }
                myDevice.setLocalIconId(myDeviceResId);
                myDevice.setIcon(null);

                mAdapter.add(myDevice);
            }

            mAdapter.addAll(deviceList);

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * These accessors lock the fragment instance. Values set before the dialog is created are the
     * ones onCreateDialog and the list updates use.
     */
    public synchronized void setShowMyDevice(boolean showMyDevice) {
        this.showMyDevice = showMyDevice;
    }

    public synchronized String getCurrentRemoteDLNAId() {
        return currentRemoteDLNAId;
    }

    public synchronized void setCurrentRemoteDLNAId(String currentRemoteDLNAId) {
        this.currentRemoteDLNAId = currentRemoteDLNAId;
    }

    public void setWebStorageVideoContentAdapter(SingleMediaTypeContentAdapter webStorageVideoContentAdapter) {
        this.webStorageVideoContentAdapter = webStorageVideoContentAdapter;
    }

	public synchronized IDLNADevice.DeviceType getDeviceType() {
		return mDeviceType;
	}

	public synchronized void setDeviceType(IDLNADevice.DeviceType type) {
		mDeviceType = type;
	}

}
