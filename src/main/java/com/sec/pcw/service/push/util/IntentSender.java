package com.sec.pcw.service.push.util;

import android.content.Context;
import android.content.Intent;

/** Broadcasts an intent of the push part to this app only. */
public class IntentSender {

    public static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
