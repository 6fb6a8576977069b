package com.sec.pcw.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.server.SmallAgentServerService;

/** Restarts the agent service when its restart alarm (com.sec.pcw.RESTART_SMALL_AGENT) fires. */
public class PCloudReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.sec.pcw.RESTART_SMALL_AGENT".equals(intent.getAction())) {
            context.startService(new Intent(context, SmallAgentServerService.class));
        }
    }
}
