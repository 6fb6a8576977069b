/*
 * Turns system and app broadcasts into numbered commands for UploaderService, acting only for the
 * device owner. Each broadcast first reloads the shared UploaderSetting from preferences, and most
 * branches start the service only while upload status is 0 (ON). Command 1 re-initializes the
 * cache and starts the worker, 2 stops it, 3 resumes it and 4 pauses it, as
 * UploaderService.onStartCommand maps them. A package replace of this app also resumes a paused
 * upload and re-registers push from scratch.
 */
package com.sec.pcw.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.bridatix.asp.util.MUMUtils;
import com.bridatix.asp.util.PrefsUtils;
import com.sec.pcw.common.SamsungAccount;
import com.sec.pcw.common.log.Logger2;
import com.sec.pcw.service.push.PushManager;
import com.sec.pcw.service.push.util.PushRegistry;
import com.sec.pcw.service.push.util.PushUtils;

public class UploaderReceiver extends BroadcastReceiver {
    private static final String TAG = "mfl_" + UploaderReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        // On a multi-user device other users get no uploader actions; the broadcast is dropped
        // before settings are even read.
        if (!MUMUtils.isOwnner(context)) {
            return;
        }

        String action = intent.getAction();

        // Settings are reloaded on every broadcast because the preferences are opened with
        // MODE_MULTI_PROCESS and another process may have changed them since the singleton last
        // read them.
        UploaderSetting setting = UploaderSetting.getInstance();
        setting.loadSettings(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (setting.getUploadStatus() == 0) {
                Intent service = new Intent(context, UploaderService.class);
                service.putExtra("command", 1);
                context.startService(service);
            }

            Logger2.info(TAG, "boot complete ===============");
            Logger2.info(TAG, "status = " + setting.getUploadStatus());
            Logger2.info(TAG, "wifionly = " + setting.isWifiOnly());
            Logger2.info(TAG, "videoAllow = " + setting.isVideoAllowed());

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (setting.getUploadStatus() == 0) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                Logger2.info(TAG, "network changed ===============");

                Intent service = new Intent(context, UploaderService.class);
                // A connectivity change with a network available resumes the worker (3); loss of
                // connectivity pauses it (4).
                service.putExtra("command", (!noConnectivity) ? 3 : 4);
                context.startService(service);
            }

        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            String strUri = intent.toUri(Intent.URI_INTENT_SCHEME);

            Logger2.info(TAG, "media eject ===============" + strUri);

            // Only the /mnt/sdcard volume qualifies: indexOf must be 0, and the '#' right after
            // the path keeps longer paths such as /mnt/sdcard/extra from matching.
            if ((setting.getUploadStatus() == 0) &&
                    strUri.indexOf("intent:///mnt/sdcard#") == 0) {
                Logger2.info(TAG, "media eject ===============");

                Intent service = new Intent(context, UploaderService.class);
                service.putExtra("command", 2);
                context.startService(service);
            }

        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            String strUri = intent.toUri(Intent.URI_INTENT_SCHEME);

            Logger2.info(TAG, "media mounted ===============" + strUri);

            if ((setting.getUploadStatus() == 0) &&
                    (strUri.indexOf("intent:///mnt/sdcard#") == 0)) {
                Intent service = new Intent(context, UploaderService.class);
                service.putExtra("command", 1);
                context.startService(service);
            }

        } else if ("osp.signin.SAMSUNG_ACCOUNT_SIGNOUT".equals(action)) {
            Logger2.info(TAG, "samsung account signout ===============");

            // Sign-out only clears the cached static account; upload status and the service are
            // left as they are.
            SamsungAccount.account = null;

        } else if ("com.sec.pcw.uploader.RESTART_UPLOADER".equals(action)) {
            Logger2.info(TAG, "restart upload ===============");

            if (setting.getUploadStatus() == 0) {
                Intent service = new Intent(context, UploaderService.class);
                service.putExtra("command", 1);
                context.startService(service);
            }

        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Uri data = intent.getData();
            // The replaced package's name is the data Uri's scheme-specific part; with no data it
            // stays null, the equals test below is false and nothing runs.
            String pkgName = (data != null) ? data.getSchemeSpecificPart() : null;

            if (context.getPackageName().equals(pkgName)) {
                Logger2.info(TAG, "pgl replace package =========> " + pkgName);

                // isPaused can be true while status is not ON; clearPause then changes nothing,
                // yet the debug log line is still written.
                if (setting.isPaused()) {
                    setting.clearPause();

                    DebugLog.log(context, "DEBUG", "Auto upload is resumed");
                }

                if (setting.getUploadStatus() == 0) {
                    Intent service = new Intent(context, UploaderService.class);
                    service.putExtra("command", 1);
                    context.startService(service);
                }

                // Unregister PUSH
                String[] regIds = PushUtils.getRegisteredIds(context);
                // Every id registered before the update is unregistered and its stored data
                // deleted before PushManager is initialized again.
                for (String id : regIds) {
                    PushRegistry.unregister(context, id);
                    PushRegistry.deleteData(context, id);
                }

                // Initialize PUSH
                PushManager.initialize(context);

                // The push_state entry is removed from the multi-process push preferences, and
                // PrefsUtils.apply writes the edit.
                SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
                editor.remove("push_state");
                PrefsUtils.apply(editor);
            }
        }
    }
}
