/*
 * Broadcast receiver that keeps account state in sync for the sign-in and sign-out actions, and
 * acts only when MUMUtils.isOwnner passes. On sign-in it sets has_samsung_account to true and
 * stores three encrypted device identifiers in pcw_preferece. On sign-out it clears the flag and
 * returns early if any com.osp.app.signin account still exists. Otherwise it removes those
 * identifiers, calls masterReset, and opens LoginActivity when SlinkSignInUtils reports no
 * sign-in.
 */
package com.sec.pcw.service.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.ui.LoginActivity;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.bridatix.asp.util.MUMUtils;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.util.DeviceUtil;

public class SamsungAccountReceiver  extends BroadcastReceiver
{
	private final String className = "" + SamsungAccountReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Leaves before the intent is even read, so a failing check means no preference is touched
		// for either action.
		if (!MUMUtils.isOwnner(context)) {
            return;
        }
		
		final String action = intent.getAction();
        // Fetched for both actions, but only the sign-out path uses it, for masterReset.
        final ASPApplication app = ServiceLocator.get(ASPApplication.class);
        if ("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED".equals(action)) {
        	SharedPreferences sharedPrefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
            Editor key = sharedPrefs.edit();
            key.putBoolean("has_samsung_account", true);
            key.commit();
            
            // Each identifier passes through NativeCall.encryptNativeAESUrl before storage;
            // commit() writes synchronously, so the value is on disk before the next identifier is
            // processed.
            String hashPrefix = NativeCall.encryptNativeAESUrl(DeviceUtil.getTelephonyDeviceID(context));
            // Uses MODE_MULTI_PROCESS, the same file and mode the sign-out branch uses to remove
            // contentKey, candidateKey and registerID.
            SharedPreferences prefs3 = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            Editor editor3 = prefs3.edit();
            editor3.putString("contentKey", hashPrefix);
            editor3.commit(); 
            
            hashPrefix = NativeCall.encryptNativeAESUrl(DeviceUtil.getExceptionalID(context));
            SharedPreferences prefs4 = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            Editor editor4 = prefs4.edit();
            editor4.putString("candidateKey", hashPrefix);
            editor4.commit(); 
            
            hashPrefix = NativeCall.encryptNativeAESUrl(DeviceUtil.getDeviceID(context));
            SharedPreferences prefs5 = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            Editor editor5 = prefs5.edit();
            editor5.putString("registerID", hashPrefix);
            editor5.commit(); 

        } else if ("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED".equals(action)) {
        	SharedPreferences sharedPrefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        	Editor key = sharedPrefs.edit();
        	key.putBoolean("has_samsung_account", false);
        	key.putInt("", 43252);
        	key.commit();
            AccountManager am = AccountManager.get(context);
            // The account lookup runs after the flag has already been committed as false, so that
            // write stands even when the early return below is taken.
            Account[] list = am.getAccountsByType("com.osp.app.signin");
            if(list.length > 0) {
                // We have account, we don't need do anything.
                return;
            }

            // Removes exactly the three keys the sign-in branch wrote, each through its own editor
            // and commit.
            SharedPreferences prefs3 = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            Editor editor3 = prefs3.edit();
            editor3.remove("contentKey");
            editor3.commit();
            
            SharedPreferences prefs4 = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            Editor editor4 = prefs4.edit();
            editor4.remove("candidateKey");
            editor4.commit();
            
            SharedPreferences prefs5 = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            Editor editor5 = prefs5.edit();
            editor5.remove("registerID");
            editor5.commit();
            
            // as ASPApplication.checkForSignOut: forget the account's data, then sign in again
            app.masterReset();

            // A receiver's Context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start LoginActivity. CLEAR_TASK drops any activities already in that task.
            if (!SlinkSignInUtils.getInstance(context).isSignedIn()) {
				Intent mainIntent = new Intent(context, LoginActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(mainIntent);
			}
        }
	}
	
}
