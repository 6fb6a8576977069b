package com.sec.pcw.service.push.spp;

import android.content.Context;
import android.content.Intent;

import com.sec.pcw.service.push.PushManager;
import com.sec.pcw.service.push.util.PushConst;
import com.sec.pcw.service.push.util.PushRegistry;
import com.sec.pcw.util.Log;

/**
 * The push client's answers about this app's registration: extra "status" (a {@link PushConst.SPPErrorCode} value,
 * SUCCESS = registered) with "regId" on success. A failure or a changed registration is forgotten so that the app
 * registers again.
 */
public class SPPHandler {
    private static final String TAG = "mfl_SPPHandler";
    private final Context context;

    public SPPHandler(Context context) {
        this.context = context;
    }

    public void handleRegistrationResult(Intent intent) {
        int status = intent.getIntExtra("status", PushConst.SPPErrorCode.UNDEFINED.getValue());
        String regId = intent.getStringExtra("regId");
        if (status == PushConst.SPPErrorCode.SUCCESS.getValue() && regId != null) {
            PushRegistry.saveRegistration(context, "SPP", regId);
        } else {
            Log.w(TAG, "registration failed: " + PushConst.SPPErrorCode.fromValue(status));
            PushRegistry.resetPushState(context, "SPP");
        }
    }

    public void handleRegistrationChanged(Intent intent) {
        PushRegistry.removePushData(context, "SPP");
        PushRegistry.resetPushState(context, "SPP");
        PushManager.initialize(context);
    }
}
