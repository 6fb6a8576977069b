/*
 * Lets the user pick a display for the content in the adapter passed in the launch intent. The
 * first record decides the source device and the media type, and the media type decides which kind
 * of DLNA display can show it. When the window first gains focus, the activity checks the local
 * and remote network modes. It then shows a notice that ends the activity, offers the Wi-Fi
 * picker, or goes on to choose a display. Videos on web storage, or on a remote device that cannot
 * be reached directly, are first downloaded and media-scanned by DownloadTaskFragment, shown
 * through DownloadProgressDialogFragment. The chosen display id and any adapter over the
 * downloaded copies are returned to the caller with RESULT_OK.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.filetransfer.ActiveTransfer;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManager2;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentResolverContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.ChinaFriendlyBasicDialogBuilder;
import com.bridatix.asp.ui.dialog.DialogHelper;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;
import com.sec.pcw.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the display selector's callbacks and the Wi-Fi dialog's result; every path that ends
 * without a chosen display calls finish without setResult, so the caller sees RESULT_CANCELED.
 */
public class ChangeDisplayActivity extends Activity implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener, BasicDialogListener {

    static final Logger logger = LoggerFactory.getLogger(ChangeDisplayActivity.class);

    /**
     * Shared data model singleton; DownloadTaskFragment also reads it through the activity to
     * resolve the source device.
     */
    private final IDataModel deviceManager = DataModel.getInstance();

    /**
     * Set in onCreate from mediaType; used to filter displays in onWindowFocusChanged and passed
     * to the selector dialog.
     */
    private IDLNADevice.DeviceType deviceType;

    /**
     * The launch adapter, left positioned on its first record; DownloadTaskFragment reads it as
     * the source of the download.
     */
    private ContentAdapter<?> adapter;

    /**
     * Makes the network checks in onWindowFocusChanged run once; it is saved in the instance state
     * so a recreated activity does not show its dialogs again.
     */
    private boolean started;

    /**
     * The adapter travels as a parcelable extra under CONTENT_ADAPTER, which onCreate reads back;
     * the choice comes back through setResult, so callers should start this for a result.
     */
    public static Intent createIntent(Activity activity, ContentAdapter<?> adapter) {
        Intent intent = new Intent(activity.getApplicationContext(), ChangeDisplayActivity.class);
        intent.putExtra("CONTENT_ADAPTER", adapter);
        return intent;
    }

    /**
     * Media type of the first record; 3 is the only value that can lead to a download before a
     * display is chosen.
     */
    private int mediaType;

    private IDevice device;

    /**
     * Stays null unless a download completes; DownloadProgressDialogFragment sets it on COMPLETE,
     * and finishWithDisplayId returns it.
     */
    private ContentAdapter<?> webStorageAdapter;

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The downloaded-content adapter is kept too, so a display choice made after recreation
        // still returns the local copies.
        outState.putBoolean("STARTED", started);
        outState.putParcelable("WEB_STORAGE_CONTENT_ADAPTER", webStorageAdapter);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        started = savedInstanceState.getBoolean("STARTED");
        webStorageAdapter = savedInstanceState.getParcelable("WEB_STORAGE_CONTENT_ADAPTER");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is loaded synchronously on the UI thread, and only its first record is read
        // to find the device and media type.
        adapter = getIntent().getParcelableExtra("CONTENT_ADAPTER");
        adapter.initContext(this);
        adapter.loadDataSynchronously();
        // An empty adapter ends the activity with no result set, which reaches the caller as
        // RESULT_CANCELED.
        if (!adapter.moveToFirst()) {
            logger.warn("Failed to move cursor to first record");
            finish();
            return;
        }
        int deviceId = CursorUtils.getIntOrThrow(adapter, "device_id");
        device = deviceManager.getDeviceById(deviceId);
        // An id the data model does not know ends the activity the same way as an empty adapter.
        if (device == null) {
            logger.warn("No device with id " + deviceId);
            finish();
            return;
        }
        mediaType = CursorUtils.getIntOrThrow(adapter, "media_type");
        // map the media type to the kind of display that can show it
        switch (mediaType) {
            case 0:
                deviceType = IDLNADevice.DeviceType.UNKNOWN;
                break;
            case 1:
                deviceType = IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER;
                break;
            case 2:
                deviceType = IDLNADevice.DeviceType.DEVICE_AVPLAYER;
                break;
            case 3:
                deviceType = IDLNADevice.DeviceType.DEVICE_AVPLAYER;
                break;
            case 15:
                deviceType = IDLNADevice.DeviceType.UNKNOWN;
                break;
            default:
                throw new IllegalStateException("Unable to translate mediaType " + mediaType + " into a DeviceType");
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Checks run on first focus only; after a restore, started is already true, so nothing is
        // shown again.
        if (hasFocus && !started) {
            started = true;
            final IDevice activeDevice = deviceManager.getLocalDevice();

            // The first two branches require the local network mode to be neither OFF nor WIFI. The
            // third repeats the first branch's remote-device test without that local check, so
            // reordering them changes which message is shown.
            if (activeDevice.getDeviceNetworkMode() != SlinkNetworkMode.OFF && //
                    activeDevice.getDeviceNetworkMode() != SlinkNetworkMode.WIFI && //
                    !device.isDeviceTransportType(SlinkDeviceTransportType.LOCAL) && //
                    !device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE) && //
                    !device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC) && //
                    device.getDeviceNetworkMode() != SlinkNetworkMode.WIFI && //
                    device.getDeviceNetworkMode() != SlinkNetworkMode.MOBILE_LTE) {
                // Both device names fill the message; dismissing it ends the activity with
                // RESULT_CANCELED, and the tag is the string resource id as text.
                ChinaFriendlyBasicDialogBuilder.create() //
                        .setTitle(R.string.dlna_device_list_notification) //
                        .setMessage(R.string.dlna_device_list_both_networks_3g) //
                        .setMessageArgs(activeDevice.getDisplayName(), //
                                device.getDisplayName()) //
                        .setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED) //
                        .show(getFragmentManager(), String.valueOf(R.string.dlna_device_list_both_networks_3g));
            } else if (activeDevice.getDeviceNetworkMode() != SlinkNetworkMode.OFF && //
                    activeDevice.getDeviceNetworkMode() != SlinkNetworkMode.WIFI && //
                    !DeviceUtils.isMobileNetworkAllowed()) {
                ChinaFriendlyBasicDialogBuilder.create() //
                        .setTitle(R.string.dlna_device_list_notification) //
                        .setMessage(R.string.dlna_device_list_connected_3g) //
                        .setMessageArgs(activeDevice.getDisplayName()) //
                        .setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED) //
                        .show(getFragmentManager(), String.valueOf(R.string.dlna_device_list_connected_3g));
            } else if (!device.isDeviceTransportType(SlinkDeviceTransportType.LOCAL) //
                    && !device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE) //
                    && !device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC) //
                    && device.getDeviceNetworkMode() != SlinkNetworkMode.WIFI //
                    && device.getDeviceNetworkMode() != SlinkNetworkMode.MOBILE_LTE) {
                // Same message as the previous branch, but it names only the remote device.
                ChinaFriendlyBasicDialogBuilder.create() //
                        .setTitle(R.string.dlna_device_list_notification) //
                        .setMessage(R.string.dlna_device_list_connected_3g) //
                        .setMessageArgs(device.getDisplayName()) //
                        .setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED)//
                        .show(getFragmentManager(), String.valueOf(R.string.dlna_device_list_connected_3g));
            } else if (!NetworkUtil.isWiFiConnected() && !DeviceUtils.isMobileNetworkAllowed()) {
                // showForResult uses the string id as its request id, so the button pressed
                // arrives in onDialogResult under that case; this dialog does not finish the
                // activity on its own.
                ChinaFriendlyBasicDialogBuilder.create() //
                        .setTitle(R.string.dlna_device_list_notification) //
                        .setMessage(R.string.dlna_device_list_no_wifi) //
                        .showForResult(this, R.string.dlna_device_list_no_wifi, String.valueOf(R.string.dlna_device_list_no_wifi));
            } else if (deviceManager.getDLNADevicesByType(deviceType).size() > 0) {
                IDevice targetDevice = device;
                // decide whether the content must be downloaded before it can be displayed
                boolean needsCopy = false;
                // Only video can need a copy: web storage always needs one, and an SLINK device
                // needs one when its local IP is not local or its web server is unreachable. For
                // example, an SLINK device with a local IP and a reachable server goes straight to
                // selectDisplay.
                if (mediaType == 3) {
                    if (targetDevice.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
                        needsCopy = true;
                    } else if (targetDevice.isDeviceTransportType(SlinkDeviceTransportType.SLINK)) {
                        if (!NetworkUtil.isLocalAddress(targetDevice.getLocalIp()) || !targetDevice.isWebServerReachable()) {
                            needsCopy = true;
                        }
                    }
                }

                if (needsCopy) {
                    // Above 2000 records no download starts; a message with the limit 2000 as its
                    // argument is shown instead.
                    if (adapter.getCount() > 2000) {
                        DialogHelper.showMessageDialog(getFragmentManager(), //
                                0, //
                                R.string.share_noti_maximum, //
                                new Object[] {
                                        2000
                                });
                    } else {
                        // The dialog fragment creates and watches the download task; completion
                        // comes back to selectDisplay through its COMPLETE case.
                        new DownloadProgressDialogFragment().show(getFragmentManager(), "downloadProgress");
                    }
                } else {
                    selectDisplay();
                }
            } else {
                ChinaFriendlyBasicDialogBuilder.create() //
                        .setTitle(R.string.dlna_device_list_notification) //
                        .setMessage(R.string.dlna_device_list_no_devices) //
                        .setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED)//
                        .show(getFragmentManager(), String.valueOf(R.string.dlna_device_list_no_devices));
            }
        }
    }

    /**
     * If SPCUtils finds a display that can be chosen directly among the AV players, the activity
     * returns it at once. The AV-player list is used here whatever deviceType is. Otherwise the
     * selector dialog reports back through onDialogDismissed, onDialogCanceled or onDialogError.
     */
    private void selectDisplay() {
        String dlnaDeviceId = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(device, deviceManager.getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER));
        if (dlnaDeviceId != null) {
            logger.debug("onChangeDisplayAction: onDialogDismissed: dlnaDeviceId: " + dlnaDeviceId);
            finishWithDisplayId(dlnaDeviceId);
        } else {
            // let the user pick a display
            DLNADeviceSelectorFragment dialogFragment = new DLNADeviceSelectorFragment();

            // No display is marked as current, and the selector is limited to the mapped device
            // type.
            dialogFragment.setCurrentRemoteDLNAId(null);
            dialogFragment.setDeviceType(deviceType);
            dialogFragment.setArguments(new Bundle());
            dialogFragment.show(getFragmentManager(), "dlna_dialog");
        }
    }

    @Override
    public final void onDialogResult(final int requestId, final int clickButton, final Bundle dialogArguments) {
        // Only the no-Wi-Fi request is handled. Positive opens the system Wi-Fi picker with the
        // same request code, and any other button ends the activity.
        switch (requestId) {
            case R.string.dlna_device_list_no_wifi:
                if (clickButton == DialogInterface.BUTTON_POSITIVE) {
                    startActivityForResult( //
                            new Intent("android.net.wifi.PICK_WIFI_NETWORK"), //
                            R.string.dlna_device_list_no_wifi);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case R.string.dlna_device_list_no_wifi:
                // returning from the Wi-Fi picker ends this activity
                finish();
                break;
        }
    }

    /**
     * The CONTENT_ADAPTER extra is null when no download happened, so the caller must fall back to
     * its own content in that case.
     */
    private void finishWithDisplayId(final String dlnaDeviceId) {
        Intent intent = new Intent();
        intent.putExtra("REMOTE_DISPLAY_ID", dlnaDeviceId);
        intent.putExtra("CONTENT_ADAPTER", webStorageAdapter);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onDialogDismissed(final String dlnaDeviceId, final SingleMediaTypeContentAdapter cursor) {
        logger.debug("onChangeDisplayAction: onDialogDismissed: dlnaDeviceId: " + dlnaDeviceId);
        finishWithDisplayId(dlnaDeviceId);
    }

    @Override
    public final void onDialogCanceled() {
        // Ends with no result set, so the caller gets RESULT_CANCELED; onDialogError does the
        // same.
        finish();
    }

    @Override
    public final void onDialogError() {
        finish();
    }

    /**
     * Shows download progress while watching a DownloadTaskFragment created through
     * createAsyncTaskFragment. It turns each task state into UI: a message on errors, progress
     * while downloading, and display selection on completion.
     */
    public static class DownloadProgressDialogFragment extends AsyncTaskWatcherDialogFragment implements BasicDialogListener {

        @Override
        protected final AsyncTaskFragment createAsyncTaskFragment() {
            return new DownloadTaskFragment();
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.download_dialog, null, false);
            builder.setView(view);
            builder.setTitle(R.string.option_changedisplay_button);
            builder.setCancelable(true);
            // Cancel goes through dialog.cancel so that onCancel runs, giving the same result as
            // pressing back.
            builder.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            });
            return builder.create();
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling the download, whether by button or back, ends the whole activity with
            // RESULT_CANCELED.
            getActivity().setResult(RESULT_CANCELED);
            getActivity().finish();
        }

        @Override
        public final void onAsyncTaskStateChanged(final AsyncTaskFragment fragment) {
            DownloadTaskFragment task = (DownloadTaskFragment) fragment;
            // Called on each state notification from the task; the terminal cases remove the task
            // fragment before dismissing, so it does not outlive the dialog.
            switch (task.state) {
                case ERROR_DEVICE_FULL:
                    task.remove(getFragmentManager());
                    dismiss();
                    DialogHelper.showMessageDialog(getFragmentManager(), 0, R.string.sva_receive_fail_full, new Object[0]);
                    break;
                case ERROR_FATAL:
                    task.remove(getFragmentManager());
                    dismiss();
                    DialogHelper.showMessageDialog(getFragmentManager(), 0, R.string.download_error, new Object[0]);
                    break;
                case ERROR_RETRYABLE:
                    // ask the user whether to retry, then fall through to refresh the progress
                    new BasicDialogBuilder() //
                            .setTitle(R.string.option_changedisplay_button) //
                            .setMessage(R.string.download_error) //
                            .setCancelable(true) //
                            .setPositiveButton(R.string.common_popup_retry) //
                            .setNegativeButton(R.string.common_popup_cancel) //
                            .showForResult(this, R.string.download_error, String.valueOf(R.string.download_error));
                // Progress is shown as a percentage; for example, 42 sets the bar to 42 and the
                // text to "42%". The null checks cover views not found in the dialog.
                case DOWNLOADING:
                    int progress = task.getProgress();
                    ProgressBar bar = (ProgressBar) getDialog().findViewById(R.id.transfer_progress);
                    if (bar != null) {
                        bar.setProgress(progress);
                    }
                    TextView textView = (TextView) getDialog().findViewById(R.id.transfer_progress_text);
                    if (textView != null) {
                        textView.setText(progress + "%");
                    }
                    break;
                case SCANNING:
                    // Scanning only swaps the status text; the bar keeps its last value.
                    textView = (TextView) getDialog().findViewById(R.id.transfer_text);
                    if (textView != null) {
                        textView.setText(R.string.download_scanning);
                    }
                    break;
                case COMPLETE:
                    task.remove(getFragmentManager());
                    dismiss();
                    ChangeDisplayActivity activity = (ChangeDisplayActivity) getActivity();
                    // Storing the adapter before selectDisplay means both the direct path and the
                    // selector path return the downloaded copies.
                    activity.webStorageAdapter = task.completedAdapter;
                    activity.selectDisplay();
                    break;
            }
        }

        @Override
        public final void onDialogResult(final int requestId, final int clickButton, final Bundle dialogArguments) {
            switch (requestId) {
                // Retry restarts the same task fragment: createAsyncTask resets the state to
                // INITIAL but keeps the transfer, so the new task looks the session up again by
                // its id.
                case R.string.download_error:
                    if (clickButton == DialogInterface.BUTTON_POSITIVE) {
                        AsyncTaskFragment task = getTaskFragment();
                        task.restart();
                    } else {
                        dismiss();
                        getActivity().setResult(RESULT_CANCELED);
                        getActivity().finish();
                    }
                    break;
            }
        }

    }

    /**
     * Raised once every scan has reported, if a transferred file still has no media URI.
     */
    static class ScanningFailedException extends Exception {
        private static final long serialVersionUID = 8386895967983373718L;

        public ScanningFailedException(final File file) {
            super("Scanning failed for file " + file);
        }
    }

    /**
     * Holds the download state shared by DownloadTransferTask, its handler thread and the progress
     * dialog. The fields outlive one task run, so a retry keeps the transfer manager, transfer, id
     * and scan results.
     */
    public static class DownloadTaskFragment extends AsyncTaskFragment {

        /**
         * Usual path: INITIAL, then DOWNLOADING, SCANNING and COMPLETE; the three ERROR states end
         * the run or, for ERROR_RETRYABLE, offer a retry.
         */
        enum State {
            INITIAL,
            ERROR_DEVICE_FULL,
            ERROR_RETRYABLE,
            ERROR_FATAL,
            SCANNING,
            COMPLETE,
            DOWNLOADING
        }

        /**
         * Latest transfer progress, shown by the dialog as a percentage.
         */
        int progress;
        State state = State.INITIAL;
        FileTransferManager transferManager;
        /**
         * Handler on the background looper that runs transfer, scan and observer work; onDestroy
         * quits its looper.
         */
        Handler handler;
        ActiveTransfer transfer;
        /**
         * Media URI reported by the scanner for each downloaded file; buildCompletedAdapter needs
         * an entry for every file.
         */
        final Map<File, Uri> scannedUris = new HashMap<File, Uri>();
        final ScanCompletionListener scanListener = new ScanCompletionListener();
        /**
         * Sort order copied from the source adapter when it is a ContentResolverContentAdapter,
         * and reused as the sort order of the completed adapter.
         */
        String contentId;
        SingleMediaTypeContentAdapter completedAdapter;
        /**
         * Counts scan callbacks, not distinct files, so it is compared with the file count only as
         * a trigger.
         */
        int completedCount;
        /**
         * UUID of the transfer session, used to find it again on retry and to remove it on cancel.
         */
        String transferId;
        Device device;

        public final int getProgress() {
            return progress;
        }

        // holds back scan callbacks until a listener has been set
        final class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {

            private MediaScannerConnection.OnScanCompletedListener listener;

            private final Lock lock = new ReentrantLock();
            private final Condition condition = lock.newCondition();

            @Override
            public final void onScanCompleted(final String path, final Uri uri) {
                lock.lock();
                try {
                    while (listener == null) {
                        try {
                            condition.await();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    listener.onScanCompleted(path, uri);
                } finally {
                    lock.unlock();
                }
            }

            public final void setListener(final MediaScannerConnection.OnScanCompletedListener listener) {
                lock.lock();
                try {
                    this.listener = listener;
                    // signalAll releases every callback held back while the listener was null.
                    condition.signalAll();
                } finally {
                    lock.unlock();
                }
            }

        }

        @Override
        protected final AsyncTask<Bundle, ?, ?> createAsyncTask() {
            // Reset on each run, including retries, so the listener and observer start from
            // INITIAL.
            state = State.INITIAL;

            ChangeDisplayActivity activity = (ChangeDisplayActivity) getActivity();
            Context context = activity.getApplicationContext();
            ContentAdapter<?> adapter = activity.adapter;

            // The manager, content id and source device are set up on the first run only; later
            // runs keep them.
            if (transferManager == null) {
                transferManager = new FileTransferManager2(context, false);
                if (adapter instanceof ContentResolverContentAdapter) {
                    contentId = ((ContentResolverContentAdapter) adapter).getSortOrder();
                }
                int deviceId = CursorUtils.getIntOrThrow(adapter, "device_id");
                // The device id comes from the adapter's current record, which onCreate left on
                // the first one.
                device = (Device) activity.deviceManager.getDeviceById(deviceId);
            }

            return new DownloadTransferTask(this, context, adapter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (handler != null) {
                // Quitting the looper ends the handler thread, and messages still pending are
                // dropped.
                handler.getLooper().quit();
            }
        }

        /**
         * Returns null until completedCount reaches the file count; after that, every file needs a
         * scanned URI or it throws. Each URI's last path segment is then matched against
         * source_media_id in the local device's video media. For example, with 3 files and 2 scans
         * it returns null; after the third, a query finding 2 of 3 rows also returns null.
         */
        static SingleMediaTypeContentAdapter buildCompletedAdapter(DownloadTaskFragment fragment) throws ScanningFailedException {
            SingleMediaTypeContentAdapter adapter = null;
            List<File> files = fragment.transfer.getFiles();
            if (fragment.completedCount >= files.size()) {
                List<String> uriIds = new ArrayList<String>();
                for (File file : files) {
                    Uri uri = fragment.scannedUris.get(file);
                    if (uri == null) {
                        throw new ScanningFailedException(file);
                    }
                    uriIds.add(uri.getLastPathSegment());
                }

                IDevice device = DataModel.getInstance().getLocalDevice();
                if (device != null) {
                    // One placeholder per file, matching the ids array built above.
                    String selection = UiUtils.createSqlInParameterizedString("source_media_id", files.size());
                    adapter = new SingleMediaTypeContentAdapter();
                    adapter.setQueryParams(
                            ASPMediaStore.Video.Media.getContentUriForDevice(device.getId()), null, selection,
                            uriIds.toArray(new String[uriIds.size()]), fragment.contentId);
                    adapter.initContext(ServiceLocator.get(ASPApplication.class));
                    adapter.loadDataSynchronously();
                    // All copies count only when every file has a row; the adapter is closed but
                    // returned, and destroyed only when rows are missing.
                    boolean copied = adapter.getCount() == files.size();
                    adapter.close();
                    if (!copied) {
                        adapter.destroy();
                        adapter = null;
                    }
                }
            }
            return adapter;
        }
    }

}
