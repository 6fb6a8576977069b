// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils.
// Transfers are carried out by the platform app, which is not part of this project: the intent
// builders build the intents of the platform's screens (with the media set and options written in;
// the send-to screen is the app's own, see createSendToActivityIntent),
// requests go to the platform's transfer service, and the transfer state is read from the transfer
// sessions the app's provider keeps (FILE_TRANSFER_SESSIONS).
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SlinkFileTransferUtils {
    private static final String PREFIX = "com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils.";
    public static final String ACTION_SEND_TO = PREFIX + "ACTION_SEND_TO";
    public static final String ACTION_MODAL_DOWNLOAD = PREFIX + "ACTION_MODAL_DOWNLOAD";
    public static final String ACTION_FILE_TRANSFER_LIST = PREFIX + "ACTION_FILE_TRANSFER_LIST";
    public static final String ACTION_TRANSFER_FILES = PREFIX + "ACTION_TRANSFER_FILES";
    public static final String ACTION_CANCEL_AUTO_UPLOAD = PREFIX + "ACTION_CANCEL_AUTO_UPLOAD";
    public static final String EXTRA_TARGET_DEVICE_ID = PREFIX + "EXTRA_TARGET_DEVICE_ID";
    public static final String EXTRA_TITLE = PREFIX + "EXTRA_TITLE";
    public static final String EXTRA_MESSAGE = PREFIX + "EXTRA_MESSAGE";
    public static final String EXTRA_SKIP_IF_DUPLICATE = PREFIX + "EXTRA_SKIP_IF_DUPLICATE";
    public static final String EXTRA_TARGET_DIRECTORY = PREFIX + "EXTRA_TARGET_DIRECTORY";
    /** Result extra of the modal download screen: the local copies (ArrayList of Uri). */
    public static final String EXTRA_LOCAL_URIS = PREFIX + "EXTRA_LOCAL_URIS";

    private static final Uri SESSIONS = SlinkMediaStore.tableUri("fileTransferSessions");

    private static SlinkFileTransferUtils instance;

    private final Context context;

    private SlinkFileTransferUtils(Context context) {
        this.context = context;
    }

    public static synchronized SlinkFileTransferUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkFileTransferUtils(app);
        }
        return instance;
    }

    public static class TransferOptions {
        public boolean allowCloudStorageTargetDevice;
        public boolean homesyncPersonalTransfer;
        public boolean homesyncSecureTransfer;
        public boolean autoUpload;
        public boolean skipIfDuplicate;
        public File targetDirectory;

        void writeToIntent(Intent intent) {
            intent.putExtra(PREFIX + "allowCloudStorageTargetDevice", allowCloudStorageTargetDevice);
            intent.putExtra(PREFIX + "homesyncPersonalTransfer", homesyncPersonalTransfer);
            intent.putExtra(PREFIX + "homesyncSecureTransfer", homesyncSecureTransfer);
            intent.putExtra(PREFIX + "autoUpload", autoUpload);
            intent.putExtra(PREFIX + "skipIfDuplicate", skipIfDuplicate);
            if (targetDirectory != null) {
                intent.putExtra(EXTRA_TARGET_DIRECTORY, targetDirectory.getAbsolutePath());
            }
        }
    }

    private static Intent platform(String action) {
        return new Intent(action).setPackage(SlinkMediaStore.PLATFORM_PACKAGE);
    }

    /**
     * The send-to screen: the user picks a target device for the set. The platform app is absent
     * here, so the screen is the app's own send-to screen (the app's activity answering
     * ACTION_SEND_TO); the set is handed over in the form that screen reads: the source device's
     * id and the files' paths (from the media store rows, or the local files as given).
     */
    public Intent createSendToActivityIntent(SlinkMediaSet mediaSet, TransferOptions options) {
        Intent intent = new Intent(ACTION_SEND_TO).setPackage(context.getPackageName());
        mediaSet.writeToIntent(intent);
        options = options != null ? options : new TransferOptions();
        options.writeToIntent(intent);
        int sourceDeviceId = -1;
        ArrayList<String> paths = new ArrayList<String>();
        String[] localPaths = mediaSet.getLocalFilePaths();
        if (localPaths != null) {
            sourceDeviceId = localDeviceId();
            Collections.addAll(paths, localPaths);
        } else if (mediaSet.getFileBrowserDeviceId() >= 0) {
            // the platform's file browser (absent here) knows the entries' files
            sourceDeviceId = (int) mediaSet.getFileBrowserDeviceId();
        } else {
            Cursor c = mediaSet.queryRows(context.getContentResolver(), new String[] { "_data", "device_id" });
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        paths.add(c.getString(0));
                        sourceDeviceId = c.getInt(1);
                    }
                } finally {
                    c.close();
                }
            }
        }
        intent.putExtra("SOURCE_DEVICE_ID", sourceDeviceId);
        intent.putExtra("SOURCE_IS_SECURE", options.homesyncSecureTransfer);
        intent.putExtra("SOURCE_IS_PERSONAL", options.homesyncPersonalTransfer);
        intent.putExtra("sva_action", true);
        intent.putStringArrayListExtra("sva_parcel_list", paths);
        return intent;
    }

    /** The platform's download dialog: copies the set to this device and returns the local URIs. */
    public Intent createModalDownloadActivityIntent(SlinkMediaSet mediaSet, String title, String message,
            boolean skipIfDuplicate, File targetDirectory) {
        Intent intent = platform(ACTION_MODAL_DOWNLOAD);
        mediaSet.writeToIntent(intent);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_SKIP_IF_DUPLICATE, skipIfDuplicate);
        if (targetDirectory != null) {
            intent.putExtra(EXTRA_TARGET_DIRECTORY, targetDirectory.getAbsolutePath());
        }
        return intent;
    }

    public Intent createFileTransferListActivityIntent() {
        return platform(ACTION_FILE_TRANSFER_LIST);
    }

    /** The local copies a successful modal download reported; empty when it reported none. */
    public List<Uri> getLocalUrisFromSuccessfulModalDownloadResult(Intent result) {
        List<Uri> uris = new ArrayList<Uri>();
        ArrayList<Uri> reported = result == null ? null : result.<Uri>getParcelableArrayListExtra(EXTRA_LOCAL_URIS);
        if (reported != null) {
            for (Uri uri : reported) {
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    public Collection<String> getLocalPathsFromSuccessfulModalDownloadResult(Intent result) {
        List<String> paths = new ArrayList<String>();
        for (Uri uri : getLocalUrisFromSuccessfulModalDownloadResult(result)) {
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                paths.add(uri.getPath());
            }
        }
        return paths;
    }

    /** Hands the set to the platform's transfer service, to be copied to the target device. */
    public void transferFiles(SlinkMediaSet mediaSet, int targetDeviceId, TransferOptions options) {
        Intent intent = platform(ACTION_TRANSFER_FILES);
        mediaSet.writeToIntent(intent);
        intent.putExtra(EXTRA_TARGET_DEVICE_ID, targetDeviceId);
        (options != null ? options : new TransferOptions()).writeToIntent(intent);
        context.startService(intent);
    }

    public void cancelFilesForAutoUpload() {
        context.startService(platform(ACTION_CANCEL_AUTO_UPLOAD));
    }

    /** A pending or running transfer session has the device as source or target. */
    public boolean isTransferInProgressForDevice(int deviceId) {
        String id = String.valueOf(deviceId);
        return countActiveSessions("(sourceDeviceId=? OR targetDeviceId=?)", id, id) > 0;
    }

    /** A pending or running transfer session sends from this device (as auto upload does). */
    public boolean isAutoUploadInProgress() {
        int local = localDeviceId();
        return local > 0 && countActiveSessions("sourceDeviceId=?", String.valueOf(local)) > 0;
    }

    private int countActiveSessions(String where, String... args) {
        String[] selectionArgs = new String[args.length + 2];
        System.arraycopy(args, 0, selectionArgs, 0, args.length);
        selectionArgs[args.length] = "PENDING";
        selectionArgs[args.length + 1] = "IN_PROGRESS";
        Cursor c = context.getContentResolver().query(SESSIONS, new String[] { "_id" },
                where + " AND state IN (?,?)", selectionArgs, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private int localDeviceId() {
        Cursor c = context.getContentResolver().query(SlinkMediaStore.tableUri("device"), new String[] { "_id" },
                "transport_type=?", new String[] { SlinkDeviceTransportType.LOCAL.name() }, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
