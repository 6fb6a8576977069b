/*
 * Handles package broadcasts and push-service actions, telling them apart by the intent action
 * string. Install and removal of the com.sec.spp.push package reset or clear the stored "SPP" push
 * state through PushRegistry, and an install also reinitialises PushManager. Registration results
 * and registration changes are passed to a new SPPHandler. Acknowledgement results and
 * abnormal-stop notices are only logged.
 */
package com.sec.pcw.service.push.spp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.MUMUtils;
import com.sec.pcw.service.push.PushManager;
import com.sec.pcw.service.push.util.IntentSender;
import com.sec.pcw.service.push.util.PushRegistry;
import com.sec.pcw.util.Logger2;

/**
 * Keeps no per-instance state, so a fresh instance for each broadcast is enough.
 */
public class SPPReceiver extends BroadcastReceiver {
    private static final String TAG = "mfl_" + SPPReceiver.class.getSimpleName();
    /**
     * Verbose-only logging runs only when this level's value is at or below Log.VERBOSE.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    @Override
    public void onReceive(Context context, Intent intent) {
        // When MUMUtils.isOwnner fails, nothing in this receiver runs, not even the package-state
        // handling.
        if (!MUMUtils.isOwnner(context)) {
            Logger2.error();
            return;
        }
        String action = intent.getAction();
        Logger2.info();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) { //package add
            // The package name is the scheme-specific part of the intent data URI; the data is
            // read without a null check.
            final String mPkgName = intent.getData().getSchemeSpecificPart();
            if (logLevel.value() <= Log.VERBOSE) {
                Logger2.verbose();
            }

            if ("com.sec.spp.push".equals(mPkgName)) {
                // A fresh install, with EXTRA_REPLACING false or absent, resets the "SPP" state.
                // An update keeps it.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    Logger2.debug();
                    PushRegistry.resetPushState(context, "SPP");
                } else {
                    Logger2.debug();
                }
                // Runs for both a fresh install and an update, with the application context rather
                // than the receiver's short-lived context.
                PushManager.initialize(context.getApplicationContext());
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            final String mPkgName = intent.getData().getSchemeSpecificPart();
            if (logLevel.value() <= Log.VERBOSE) {
                Logger2.verbose();
            }
            if ("com.sec.spp.push".equals(mPkgName)) {
                final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                final boolean dataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
                // Clears when the package is removed outright, or when its data is removed even as
                // part of a replace. Only a replace that keeps data leaves the stored push data
                // untouched.
                if (!replacing || true == dataRemoved) {
                    if (dataRemoved) {
                        Logger2.debug();
                    }
                    // Stored data is removed before the state is reset.
                    PushRegistry.removePushData(context, "SPP");
                    PushRegistry.resetPushState(context, "SPP");
                } else {
                    Logger2.debug();
                }
            }
        } else if ("YOUR_SPP_APP_ID".equals(action)) {
            Logger2.debug();
            SPPHandler sppHandler = new SPPHandler(context);
            // Registration is prepared before the handler reads the result from the intent.
            PushRegistry.prepareRegistration(context);
            sppHandler.handleRegistrationResult(intent);
        } else if ("com.sec.spp.NotificationAckResultAction".equals(action)) {
            Logger2.debug();
            String appId = intent.getStringExtra("appId");
            boolean ackResult = intent.getBooleanExtra("ackResult", false);
            // Acknowledgements for any other appId fall through without logging.
            if ("YOUR_SPP_APP_ID".equals(appId)) {
                if (logLevel.value() <= Log.VERBOSE) {
                    Logger2.verbose();
                    Logger2.verbose();
                }
                Logger2.debug();
                // A failed acknowledgement is only logged; nothing is retried here.
                if (!ackResult) {
                    Logger2.error();
                }
            }
        } else if ("com.sec.spp.RegistrationChangedAction".equals(action)) {
            Logger2.debug();
            String appId = intent.getStringExtra("appId");
            if ("YOUR_SPP_APP_ID".equals(appId)) {
                // The retry broadcast goes out before the handler processes the change, and only
                // for the matching appId.
                IntentSender.send(context, new Intent("com.sec.pcw.SPP_REGISTRATION_RETRY"));
                SPPHandler sppHandler = new SPPHandler(context);
                sppHandler.handleRegistrationChanged(intent);
            }
        } else if ("com.sec.spp.ServiceAbnormallyStoppedAction".equals(action)) {
            Logger2.error();
        }
    }
}
