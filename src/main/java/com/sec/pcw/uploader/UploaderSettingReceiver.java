/*
 * Forwards the CAMERAUPLOAD_SETTING_STORED broadcast to UploaderService as command 5, where its
 * upload, wifionly and videoallow extras are applied.
 */
package com.sec.pcw.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.common.log.Logger2;

public class UploaderSettingReceiver extends BroadcastReceiver {
	private static final String TAG = "mfl_" + UploaderSettingReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

        if ("android.intent.action.CAMERAUPLOAD_SETTING_STORED".equals(action)) {
            Logger2.info(TAG, "CAMERAUPLOAD_SETTING_STORED");
            
            Intent service = new Intent(context, UploaderService.class);
            service.putExtra("command", 5);
            
            // The whole broadcast travels as the "intent" extra, and the service reads its ON/OFF
            // values from it.
            service.putExtra("intent", intent);
            context.startService(service);
        }
	}
}
