/*
 * Builds an ongoing tray notification for one file transfer and rewrites its custom views as the
 * transfer moves between states. The constructor stores the transfer details, creates fresh small
 * and big RemoteViews, and picks the tap intent, icon and ticker from transType (0 send, 1
 * receive). Each later updateRemoteView call overwrites the stored details, maps msgType to a
 * message string, icon and flags, rebuilds both views and fills in the title and percentage.
 * Nothing is posted here, so the caller must post the object again after each update for the tray
 * to change.
 */
package com.sec.pcw.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.sec.pcw.R;
import com.sec.pcw.util.Logger;
import com.sec.pcw.server.NodeServerService;

public class FileNotification extends Notification {

    private static final String TAG = FileNotification.class.getSimpleName();
    /**
     * Resolved from the NodeServerService singleton when the object is built, so that service must
     * already have an instance; every string, layout and package lookup in this class goes through
     * it.
     */
    private final Context context = NodeServerService.getInstance().getApplicationContext();

    private String deviceName;
    private String fileName;
    private int transType;
    private String filePath;
    private int count;
    private String currentSize;
    private String totalSize;

    public final String getDeviceName() {
        return deviceName;
    }

    public final String getFileName() {
        return fileName;
    }

    public final int getTransType() {
        return transType;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final int getCount() {
        return count;
    }

    public final String getCurrentSize() {
        return currentSize;
    }

    public final String getTotalSize() {
        return totalSize;
    }

    /**
     * currentSize is not set here and stays null until updateRemoteView. The flags below make the
     * entry ongoing and not clearable by the user until an end state replaces them.
     */
    public FileNotification(String deviceName, String fileName, int transType, String filePath,
            int count, String totalSize) {
        this.deviceName = deviceName;
        this.fileName = fileName;
        this.transType = transType;
        this.filePath = filePath;
        this.count = count;
        this.totalSize = totalSize;

        buildRemoteViews();

        when = System.currentTimeMillis();
        flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Only 0 and 1 are handled; any other value only logs, leaving contentIntent, icon and
        // tickerText unset.
        if (transType == 0) {
            // for Send
            Intent notificationIntent = new Intent("com.sec.pcw.hybrid.CloudApp");
            notificationIntent.putExtra("PAGE", "HOME");

            // Tapping starts the activity that answers the CloudApp action, with PAGE set to HOME,
            // using request code 0 and no PendingIntent flags.
            this.contentIntent = PendingIntent.getActivity(NodeServerService.getInstance()
                    .getApplicationContext(), 0, notificationIntent, 0);
            icon = R.drawable.system_tray_transport;
            this.tickerText = context.getText(R.string.trans_start_msg);
        } else if (transType == 1) {
            // for Recv
            Intent notificationIntent = new Intent();
            // An intent with only a package set is resolved among that package's components.
            // FLAG_IMMUTABLE is added only from Android M, the level where the flag exists.
            notificationIntent.setPackage(context.getPackageName());
            this.contentIntent = PendingIntent.getActivity(NodeServerService.getInstance()
                    .getApplicationContext(), 0, notificationIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            icon = R.drawable.system_tray_reception;
            this.tickerText = context.getText(R.string.recv_start_msg);
        } else {
            Logger.error(TAG, "FileNotification - transType error");
        }
    }

    /**
     * With tickerText null, later posts of this object carry no ticker; the constructor sets it
     * only once.
     */
    public final void clearTickerText() {
        this.tickerText = null;
    }

    /**
     * Replaces both custom views with new ones inflated from their layouts, so each update starts
     * from layout defaults instead of adding more setter actions to views used by an earlier post.
     * The big view is built only on Jelly Bean and later. The optional button is hidden in both
     * views and the two extra small-view buttons are hidden too, so this notification shows no
     * controls.
     */
    private void buildRemoteViews() {
        RemoteViews api16;
        RemoteViews api15;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (this.bigContentView != null) {
                this.bigContentView.removeAllViews(this.bigContentView.getLayoutId());
                this.bigContentView = null;
            }
            api16 = new RemoteViews(context.getPackageName(), R.layout.notify_layout_jb);
            // INVISIBLE keeps the time field's space in the layout, while the GONE buttons give
            // theirs up.
            api16.setViewVisibility(R.id.new_noti_progress_time, View.INVISIBLE);
            api16.setViewVisibility(R.id.new_noti_button, View.GONE);
            this.bigContentView = api16;
        }

        if (this.contentView != null) {
            this.contentView.removeAllViews(this.contentView.getLayoutId());
            this.contentView = null;
        }
        api15 = new RemoteViews(context.getPackageName(), R.layout.notify_layout);
        api15.setViewVisibility(R.id.new_noti_button, View.GONE);
        api15.setViewVisibility(R.id.new_noti_button1, View.GONE);
        api15.setViewVisibility(R.id.new_noti_button2, View.GONE);
        this.contentView = api15;
    }

    /**
     * Returns false for an unknown msgType or any exception, and true once both views show the new
     * state. The arguments overwrite the stored fields before msgType is checked, so the fields
     * change even when false is returned.
     */
    public final boolean updateRemoteView(String deviceName, String fileName, int transType,
            String filePath, int count, String totalSize, String currentSize, int msgType) {
        try {
            String contentText = null;
            int iconRes = 0;
            long progressValue = 0;
            Logger.info(TAG, "updateRemoteView");

            this.deviceName = deviceName;
            this.fileName = fileName;
            this.transType = transType;
            this.filePath = filePath;
            this.count = count;
            this.totalSize = totalSize;
            this.currentSize = currentSize;

            // Codes 0 to 7 format their message with fileName and count, 10 to 17 put deviceName
            // first, and 20 is a fixed waiting text. Within each range, pairs run transfer, stop,
            // error and complete, with the even code using the send icons and the odd one the
            // receive icons. Transfer and waiting states stay ongoing and uncleared; stop, error
            // and complete set FLAG_AUTO_CANCEL alone, which also drops the ongoing and no-clear
            // flags so the entry can be dismissed.
            switch (msgType) {
                case 0:
                    contentText = context.getString(R.string.send_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport;
                    flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    break;

                case 1:
                    contentText = context.getString(R.string.recv_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception;
                    flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    break;

                case 2:
                    contentText = context.getString(R.string.stop_send_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport_cancel;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 3:
                    contentText = context.getString(R.string.stop_recv_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception_cancel;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 4:
                    contentText = context.getString(R.string.error_send_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport_fail;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 5:
                    contentText = context.getString(R.string.error_recv_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception_fail;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 6:
                    contentText = context.getString(R.string.complete_send_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport_complete;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 7:
                    contentText = context.getString(R.string.complete_recv_d2d_data_msg, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception_complete;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 10:
                    contentText = context.getString(R.string.send_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport;
                    flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    break;

                case 11:
                    contentText = context.getString(R.string.recv_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception;
                    flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    break;

                case 12:
                    contentText = context.getString(R.string.stop_send_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport_cancel;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 13:
                    contentText = context.getString(R.string.stop_recv_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception_cancel;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 14:
                    contentText = context.getString(R.string.error_send_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport_fail;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 15:
                    contentText = context.getString(R.string.error_recv_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception_fail;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 16:
                    contentText = context.getString(R.string.complete_send_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_transport_complete;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 17:
                    contentText = context.getString(R.string.complete_recv_m2m_data_msg, this.deviceName, this.fileName, this.count);
                    iconRes = R.drawable.system_tray_reception_complete;
                    flags = Notification.FLAG_AUTO_CANCEL;
                    break;

                case 20:
                    contentText = context.getString(R.string.trans_wait_msg);
                    iconRes = R.drawable.system_tray_transport;
                    flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    break;

                // Returns before icon or the views are touched, so the previous views stay as they
                // were.
                default:
                    Logger.info(TAG, "updateRemoteView - msgType error : " + msgType);
                    return false;
            }

            icon = iconRes;
            // Rebuilt only after the switch so an unknown msgType never discards the current
            // views; the new icon reaches the views through setImageViewResource below.
            buildRemoteViews();

            try {
                // Both sizes must parse and be nonzero, otherwise progressValue stays 0. Example:
                // current "750" of total "1000" gives 75000 / 1000 = 75. A null or non-numeric
                // size throws NumberFormatException, which is only logged, so the update still
                // succeeds, showing 0%.
                if (Long.parseLong(this.totalSize) != 0
                        && Long.parseLong(this.currentSize) != 0) {
                    progressValue = (Long.parseLong(this.currentSize) * 100 / Long
                            .parseLong(this.totalSize));
                }
            } catch (NumberFormatException e) {
                Logger.error(TAG, "updateRemoteView - currentTransSize or totalTransSize number format error");
            }

            // api 15 remoteViews
            this.contentView.setImageViewResource(R.id.new_noti_icon, iconRes);
            this.contentView.setTextViewText(R.id.new_noti_progress_title, contentText);
            // The same integer percent feeds the text and a determinate bar whose maximum is 100.
            this.contentView.setTextViewText(R.id.new_noti_progress_percent, (int) progressValue + "%");
            this.contentView.setProgressBar(R.id.new_noti_progress_progress, 100, (int) progressValue, false);

            // api 16 remoteViews
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // bigContentView exists only where buildRemoteViews created it, so it is filled
                // under the same version check.
                this.bigContentView.setImageViewResource(R.id.new_noti_icon, iconRes);
                this.bigContentView.setTextViewText(R.id.new_noti_progress_title, contentText);
                this.bigContentView.setTextViewText(R.id.new_noti_progress_percent, (int) progressValue + "%");
                this.bigContentView.setProgressBar(R.id.new_noti_progress_progress, 100, (int) progressValue, false);
            }

        } catch (Exception e) {
            // Any other failure, such as a resource lookup throwing, is printed and reported as
            // false.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
