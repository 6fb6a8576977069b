package com.sec.pcw.service.dmds;

import android.content.Intent;

import com.sec.pcw.server.NodeServerService;

/** Hands a push message of the server on to the device-management client (broadcast {@link #ACTION}, extra message). */
public class DmMessageSender {
    public static final String ACTION = "com.sec.pcw.dmds.PUSH_MESSAGE";

    public static void send(String message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("message", message);
        NodeServerService.getInstance().sendBroadcast(intent);
    }
}
