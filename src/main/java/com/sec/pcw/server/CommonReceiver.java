/*
 * Reacts to two broadcasts. On an account sign-out it deletes two settings files under the app's
 * config directory. On a media scanner scan-file request it stores the current time as the media
 * database revision in a shared preferences file opened in multi-process mode.
 */
package com.sec.pcw.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sec.pcw.util.Logger;

import java.io.File;

public class CommonReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("osp.signin.SAMSUNG_ACCOUNT_SIGNOUT".equals(action)) {
            Logger.info("CommonReceiver", "Samsung Account is signed out!");
            // Delete Setting File
            try {
                String BACKUP_INFORMATION_PATH = "/data/data/com.sec.pcw/config/BackupSetting.info";
                String UPLOAD_INFORMATION_PATH = "/data/data/com.sec.pcw/config/UploadSetting.info";

                File infoFile = new File(BACKUP_INFORMATION_PATH);
                File iconFile = new File(UPLOAD_INFORMATION_PATH);

                // File.delete returns false instead of throwing when a file is absent, so an
                // already missing file is simply skipped.
                infoFile.delete();
                iconFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)) {

            // Wall-clock milliseconds, so each later scan writes a larger value unless the device
            // clock is set back.
            long mediaDbRevision = System.currentTimeMillis();

            SharedPreferences sp = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("mediaDbRevision", mediaDbRevision);
            // commit writes synchronously on the receiver thread before onReceive returns.
            ed.commit();
        }
    }
}
