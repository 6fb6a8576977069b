package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.nts.NTSUtils;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.sec.pcw.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The activity displayed while the state of the vault password on the HomeSync device is checked. Depending on the
 * answer of the device, HomeSyncVaultLoginActivity is started in the matching mode, or success is reported back to
 * the caller when the vault has already been validated.
 */
public class HomeSyncVaultLoadingActivity extends Activity {
    static final String TAG = "mfl_" + HomeSyncVaultLoadingActivity.class.getSimpleName();

    IDevice device;

    private final Set<AsyncTask<Void, Void, ?>> runningTasks = new HashSet<AsyncTask<Void, Void, ?>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_loading);

        Intent intent = getIntent();
        int deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
        device = DataModel.getInstance().getDeviceById(deviceId);
        if (device == null) {
            finish();
            return;
        }

        boolean isChangePasswordRequest = intent.getBooleanExtra("CHANGE_OPTION_EXTRA_KEY", false);
        if (isChangePasswordRequest) {
            startVaultActivity(2);
        }
        else {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void[] params) {
                    return checkPasswordReset();
                }

                @Override
                protected void onPostExecute(Boolean passwordReset) {
                    // Null means something's wrong with connecting to the NtsClient.
                    if (passwordReset == null) {
                        showMessageDialog(R.string.notification_homesync_connection_error);
                    }
                    else {
                        if (passwordReset) {
                            // Let user set the initial password again because it has been reset.
                            startVaultActivity(0);
                        }
                        else {
                            if (!device.isHomeSyncVaultLogined()) {
                                AsyncTask<Void, Void, Integer> passwordInfoTask = new PasswordInfoTask(HomeSyncVaultLoadingActivity.this);
                                runningTasks.add(passwordInfoTask);
                                passwordInfoTask.execute(new Void[]{null});
                            }
                            else {
                                // HomeSync Vault has been already validated. Just send the result back to the caller.
                                setResult(Activity.RESULT_OK, getIntent());
                                finish();
                            }
                        }
                    }
                }

                private Boolean checkPasswordReset() {
                    NTSUtils ntsClient = ServiceLocator.get(NTSUtils.class);
                    try {
                        JSONObject resp = ntsClient.executeJSONGetRequest(device, "/api/pCloud/device/account/getPasswordReset");
                        return resp.getBoolean("passwordReset");
                    }
                    catch (Exception e) {
                        // Connection or parse failures are reported as null.
                    } 
                    return null;
                }
            };
            runningTasks.add(task);
            task.execute(new Void[]{null});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // HomeSyncVaultLoginActivity or Samsung Account UI has been returned.
        switch (resultCode) {         
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 1:
                        // HomeSyncVaultLoginActivity succeeded; report the result back to the caller.
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    break;
                    case 2:
                        startVaultActivity(3);
                        return;
                }
                break;
            case Activity.RESULT_CANCELED:
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                break;
            case 1:
                // Ask user to verify the Samsung Account in the Samsung Account activity.
                Intent samsungAccountIntent = new Intent();
                samsungAccountIntent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
                samsungAccountIntent.putExtra("account_mode", "ACCOUNT_VERIFY");

                // Check whether Samsung Account app exists on the phone.
                PackageManager pm = this.getPackageManager();
                List<ResolveInfo> apps = pm.queryIntentActivities(samsungAccountIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (apps.size() > 0) {
                    startActivityForResult(samsungAccountIntent, 2);
                } else {
                    showMessageDialog(R.string.samsung_account_disable);
                }
                break;
            default:
                // With other result codes, we just cancel the process as well.
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                break;
        }
    }

    final void startVaultActivity(int mode) {
        Intent intent = new Intent(HomeSyncVaultLoadingActivity.this, HomeSyncVaultLoginActivity.class);
        intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
        intent.putExtra("MODE_EXTRA_KEY", mode);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 1);	
    }

    final void showMessageDialog(int message) {
        ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), message);
    }

    @Override
    public void onBackPressed() {}

    @Override
    protected void onDestroy() {
        if (!runningTasks.isEmpty()) {
            for (AsyncTask<Void, Void, ?> task : runningTasks) {
                task.cancel(true);
            }
            runningTasks.clear();
        }
        super.onDestroy();
    }
}
