/*
 * Starts the dialog activity with requester and file-count extras and registers a receiver for its
 * OK, CANCEL and TIMEOUT broadcasts. It then blocks the calling thread on condition until the
 * receiver opens it or the wait runs out. The receiver is unregistered afterwards in every case.
 */
package com.sec.pcw.service.filetransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;

import com.sec.pcw.server.ConfirmDialogActivity;
import com.sec.pcw.server.NodeServerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the user, through {@link ConfirmDialogActivity}, whether a peer may send files, and waits (at most the given
 * seconds) for the answer: 1 OK, 0 CANCEL, -1 no answer (timeout or dismissed). {@code from} is the requester,
 * {"userName","deviceName"} or a plain device name; {@code menus} the number of files.
 */
public class ConfirmDialog {
    public static final int OK = 1;
    public static final int CANCEL = 0;
    public static final int NO_ANSWER = -1;

    public final ConditionVariable condition = new ConditionVariable();
    /**
     * Written by the receiver and read by the waiting thread, hence volatile; it stays NO_ANSWER
     * when nothing arrives in time.
     */
    private volatile int result = NO_ANSWER;

    public int show(String from, String menus, int time) {
        Context context = NodeServerService.getInstance();
        Intent start = new Intent(context, ConfirmDialogActivity.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A requester starting with "{" is read as JSON, and absent keys become null extras; a
            // parse failure falls back to the raw text as the device name.
            if (from != null && from.trim().startsWith("{")) {
                JSONObject requester = new JSONObject(from);
                start.putExtra("userName", requester.optString("userName", null));
                start.putExtra("deviceName", requester.optString("deviceName", null));
            } else {
                start.putExtra("deviceName", from);
            }
        } catch (JSONException e) {
            start.putExtra("deviceName", from);
        }
        try {
            // RuntimeException covers both a non-number and a null menus: " 3" gives 3, while "x"
            // or null gives 0.
            start.putExtra("numOfFile", Integer.parseInt(menus.trim()));
        } catch (RuntimeException e) {
            start.putExtra("numOfFile", 0);
        }
        BroadcastReceiver answer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // TIMEOUT, and any other action, maps to NO_ANSWER.
                result = "com.sec.pcw.server.dialog.OK".equals(intent.getAction()) ? OK
                        : "com.sec.pcw.server.dialog.CANCEL".equals(intent.getAction()) ? CANCEL : NO_ANSWER;
                condition.open();
            }
        };
        IntentFilter filter = new IntentFilter("com.sec.pcw.server.dialog.OK");
        filter.addAction("com.sec.pcw.server.dialog.CANCEL");
        filter.addAction("com.sec.pcw.server.dialog.TIMEOUT");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(answer, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(answer, filter);
        }
        try {
            context.startActivity(start);
            // A receiver registered without a handler runs on the main thread, so show must be
            // called off it, or the answer cannot arrive before the wait ends. time <= 0 waits 30
            // s, and the long product avoids int overflow.
            condition.block(time > 0 ? time * 1000L : 30 * 1000L);
        } finally {
            context.unregisterReceiver(answer);
        }
        return result;
    }
}
