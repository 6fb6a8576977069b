package com.sec.pcw.service.push;

import android.content.Context;

/** Brings push up: asks the push client for this app's registration when none was asked for yet. */
public class PushManager {
    private final Context context;

    public PushManager(Context context) {
        this.context = context;
    }

    public static boolean initialize(Context context) {
        return new PushRegistrar(context).register(context);
    }
}
