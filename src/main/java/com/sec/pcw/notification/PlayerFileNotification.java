/*
 * Keeps one receive session's tray entry with cancel buttons up to date. The constructor fixes the
 * session id, tap intent, icon and ticker, then creates the broadcast for the buttons and builds
 * both custom views around it. Each updateProgress call rebuilds the views before writing the
 * title and percentage, and the caller must post the object again for the tray to change.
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
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.server.NodeServerService;

/**
 * Shows the receive progress of a download session in the system tray.
 *
 */
public class PlayerFileNotification extends Notification {

    /**
     * Written by updateProgress and holding the last values shown; null until its first call.
     */
    public String fileName;
    public String currentSize;
    public String totalSize;
    public final String sessionId; //used in the request URL of the cancel buttons
    public final int slot;
    private final Context context;
    /**
     * Broadcast with action com.sec.pcw.DAA and this session's URL as requestUrl;
     * NotificationReceiver answers it by cancelling that request. Every button in both views fires
     * it.
     */
    public final PendingIntent actionIntent;

    public PlayerFileNotification(String sessionId, int slot) {
        super();
        this.context = NodeServerService.getInstance().getApplicationContext();
        this.sessionId = sessionId;
        this.slot = slot;
        this.contentIntent = PendingIntent.getActivity(context, 0, new Intent().setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        this.when = System.currentTimeMillis();
        this.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        this.tickerText = NodeServerService.getInstance().getText(R.string.recv_start_msg);
        this.icon = R.drawable.system_tray_reception;

        Intent intent = new Intent("com.sec.pcw.DAA");
        intent.putExtra("requestUrl", "http://127.0.0.1:16716/api/pCloud/device/downloadAndAction/sessions/" + sessionId);
        // Extras do not make two PendingIntents distinct, so each instance takes its request code
        // from the current time. Two sessions with the same request code would share one
        // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the first session's requestUrl
        // with the second's.
        actionIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs last because buildRemoteViews reads icon for the big view and attaches actionIntent
        // to the buttons.
        buildRemoteViews();
    }

    /**
     * Builds the remote views for the tray; the big view only on SDK 16 and
     * above.
     */

    private void buildRemoteViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (bigContentView != null) {
                bigContentView.removeAllViews(bigContentView.getLayoutId());
                bigContentView = null;
            }
            bigContentView = new RemoteViews(context.getPackageName(), R.layout.notify_layout_jb);

            bigContentView.setViewVisibility(R.id.new_noti_progress_time, View.INVISIBLE);
            bigContentView.setImageViewResource(R.id.new_noti_icon, this.icon);
            bigContentView.setOnClickPendingIntent(R.id.new_noti_button, actionIntent);
        }

        if (contentView != null) {
            contentView.removeAllViews(contentView.getLayoutId());
            contentView = null;
        }
        contentView = new RemoteViews(context.getPackageName(), R.layout.notify_layout);

        // The small view shows two cancel buttons, both firing actionIntent, and hides the third.
        contentView.setImageViewResource(R.id.new_noti_button, R.drawable.noti_button_cancel_m);
        contentView.setImageViewResource(R.id.new_noti_button2, R.drawable.noti_button_cancel);
        contentView.setOnClickPendingIntent(R.id.new_noti_button, actionIntent);
        contentView.setOnClickPendingIntent(R.id.new_noti_button2, actionIntent);
        contentView.setImageViewResource(R.id.new_noti_icon, R.drawable.system_tray_reception);
        contentView.setViewVisibility(R.id.new_noti_button1, View.GONE);
    }

    /**
     * Sets the title, percentage and progress bar of the remote views from
     * the file name and the transfer sizes.
     *
     * @param fileName         the file name
     * @param currentTransSize the current transferred size
     * @param totalTransSize   the total transfer size
     */
    public final void updateProgress(String fileName, String currentTransSize,
            String totalTransSize) {
        // Views are rebuilt and the fields stored before any size is parsed. A null or non-numeric
        // size throws NumberFormatException out of this method, leaving fresh views without title
        // or percent.
        buildRemoteViews();
        this.currentSize = currentTransSize;
        this.totalSize = totalTransSize;
        this.fileName = fileName;
        // The title combines the file name with both sizes in the short form from
        // UiUtils.formatShortFileSize.
        String title = NodeServerService.getInstance().getString(R.string.player_recv_data_msg, fileName, UiUtils.formatShortFileSize(context, Long.parseLong(currentTransSize)),
                UiUtils.formatShortFileSize(context, Long.parseLong(totalTransSize)));
        // totalTransSize "0" gives 0 percent. Example: 3
        // of 12 gives 300 / 12 = 25 percent.
        long total = Long.parseLong(totalTransSize);
        int percent = total == 0 ? 0 : (int) (Long.parseLong(currentTransSize) * 100 / total);
        this.contentView.setTextViewText(R.id.new_noti_progress_title, title);
        this.contentView.setTextViewText(R.id.new_noti_progress_percent, percent + "%");
        this.contentView.setProgressBar(R.id.new_noti_progress_progress, 100, percent, false);
        // bigContentView is built only on Jelly Bean and later, so it is filled under the same
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.bigContentView.setTextViewText(R.id.new_noti_progress_title, title);
            this.bigContentView.setTextViewText(R.id.new_noti_progress_percent, percent + "%");
            this.bigContentView.setProgressBar(R.id.new_noti_progress_progress, 100, percent, false);
        }
    }

}
