/*
 * Asks the HomeSync device for its vault password info in the background and then, on the main
 * thread, opens the vault login screen in a mode chosen from the answer. If the request fails, it
 * shows a connection error dialog instead. It reads the device of HomeSyncVaultLoadingActivity and
 * calls back into that activity's startVaultActivity and showMessageDialog.
 */
package com.bridatix.asp.ui;

import android.os.AsyncTask;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.nts.NTSUtils;
import com.sec.pcw.R;

import org.json.JSONObject;

final class PasswordInfoTask extends AsyncTask<Void, Void, Integer> {
    final HomeSyncVaultLoadingActivity activity;
    /**
     * These three internal result codes are mapped in onPostExecute to login modes 1, 4 and 0, in
     * that order.
     */
    private final int pending = 1;
    private final int noPassword = -1;
    private final int passwordSet = 0;

    @Override
    protected Integer doInBackground(Void[] params) {
        return queryPasswordInfo();
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A null result comes from any exception in queryPasswordInfo, including connection and
        // JSON errors.
        if (result == null) {
            // something went wrong when communicating back to HomeSync Device.
            activity.showMessageDialog(R.string.notification_homesync_connection_error);
        }
        else {
            switch(result) {
            case pending: 
                activity.startVaultActivity(1);
                break;
            case noPassword : 
                activity.startVaultActivity(4);
                break;
            case passwordSet :
                activity.startVaultActivity(0);
                break;
            }
        }
    }

    private Integer queryPasswordInfo() {
        NTSUtils ntsClient = ServiceLocator.get(NTSUtils.class);
        try {
            JSONObject resp = ntsClient.executeJSONGetRequest(activity.device, "/api/pCloud/device/passwordInfo");
            boolean uidPWPresent = resp.getBoolean("uidPWPresent");
            boolean uidMKPresent = resp.getBoolean("uidMKPresent");
            // uidPWPresent takes precedence. Both flags true gives pending (mode 1), only
            // uidMKPresent true gives noPassword (mode 4), and both false gives passwordSet (mode
            // 0). A missing key makes getBoolean throw, so the result is null.
            if (uidPWPresent) {
                return pending;
            } else {
                if (uidMKPresent) {
                    return noPassword;
                } else {
                    return passwordSet;
                }
            }
        } catch (Exception e) {
            // Connection or parse failures are reported as null.
        }
        return null;
    }

    PasswordInfoTask(HomeSyncVaultLoadingActivity homeSyncVaultLoadingActivity) {
        activity = homeSyncVaultLoadingActivity;
    }
}
