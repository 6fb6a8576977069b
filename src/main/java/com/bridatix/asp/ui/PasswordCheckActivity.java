/*
 * Base activity that asks the user to verify the account again when it returns to the foreground
 * with the lock setting on. onPause and onStop arm showPasswordLock, onStart launches the
 * account-verify screen if it is still armed, and onActivityResult sends the user to the home
 * screen when verification fails. Any call to startActivityForResult without EXTERNAL_INTENT_OUT
 * sets parent, which makes the next onStart skip the lock once. A home-key leave is saved in the
 * instance state, so a recreated activity still prompts.
 */
package com.bridatix.asp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.UIContext;
import com.sec.pcw.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordCheckActivity extends FragmentActivity {
	private static final String TAG = "mfl_PasswordCheckActivity";
	private static final Logger logger = LoggerFactory.getLogger(PasswordCheckActivity.class);
	/**
	 * Not final; read in onActivityResult to gate debug logging at level 3.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;	
	private boolean showPasswordLock = false;
	private boolean parent = false;
	private boolean lockSetting = false;
	private boolean onUserLeaveHint = false;
	boolean externalLoacation = false;
	public static final String SHOW_PASSWORDLOCKER = "SHOW_PASSWORDLOCKER";  
	private final static int HOME_VERIFY_CODE = 991;
	public final static int ACCOUNT_VERIFY_CODE = 100;
	public static final String HOMEKEY_EVENT = "com.bridatix.asp.ui.PasswordCheckActivity.HOMEKEY_EVENT";
	public static final String EXTERNAL_INTENT_IN = "com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_IN";
	public static final String EXTERNAL_INTENT_OUT = "com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT";
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Log.d(TAG, "startActivityForResult - intent : " + intent + ", this : " + this);
		// Intents marked with EXTERNAL_INTENT_OUT leave parent unset, so returning from that
		// activity still prompts, because onPause/onStop have armed the lock.
		boolean externalLoacation = intent.getBooleanExtra(EXTERNAL_INTENT_OUT, false);
		if (!externalLoacation) {
			// This includes the lock-screen launch in onStart and goHomeScreen; after verification
			// returns, the next onStart clears the flag instead of prompting again.
			parent = true;
		}
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "::onCreate:");
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {			
			// Set by onSaveInstanceState after a home-key leave, so the recreated instance starts
			// armed.
			boolean isHomekeyEvent = savedInstanceState.getBoolean(HOMEKEY_EVENT, false);
			
			if(isHomekeyEvent) {
				Log.d(TAG,"::onCreate: isHomekeyEvent is true");
				showPasswordLock = true;			
			}			 
		}				
	}				

	@Override
	protected void onStart() {
		Log.d(TAG, "::onStart:");
		super.onStart();
		
		// Activities implementing LoginInterface skip the lock unless mReopenIntro is set.
		if(this instanceof LoginInterface && !UIContext.getInstance().mReopenIntro) {
			Log.d(TAG, "::onStart: ignore action in case of LoginActivity.");
			return;
		}
				
		// Re-read here and in onPause and onStop rather than cached.
		lockSetting = ((IASPApplication) ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")).isLockSettingEnabled();		
		
		// a locale change recreates the activity, so the lock screen has to be shown again
		if(lockSetting && UIContext.getInstance().mLocaleChanged) {
			Log.d(TAG,"::onStart: locale is changed. so, showPasswordLock set true because acitivty recreate.");
			showPasswordLock = true;
			UIContext.getInstance().mLocaleChanged = false;
		}
			
		boolean isExternalIntentIn = false;
		if (getIntent() != null) {
			// EXTERNAL_INTENT_IN on the launching intent forces the prompt, even on the first
			// start.
			isExternalIntentIn = getIntent().getBooleanExtra(EXTERNAL_INTENT_IN, false);
		}
		if (isExternalIntentIn) {
			showPasswordLock = true;
		}
		Log.d(TAG, "::onStart: lockSetting : " + lockSetting + ", parent : " + parent + ", showPasswordLock : " + showPasswordLock + ", this : " + this);
		if (lockSetting) {
			// Runs after the locale and external cases, so parent overrides them: external intent
			// in with parent true gives no prompt.
			if (parent) {
				showPasswordLock = false;
				parent = false;
			}
			
			if (showPasswordLock) {
				Log.d(TAG, "open password screen");
				Intent lockScreen = new Intent();
				lockScreen.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
				lockScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				lockScreen.putExtra("client_id", "YOUR_CLIENT_ID");
				lockScreen.putExtra("client_secret", "YOUR_CLIENT_SECRET");
				lockScreen.putExtra("OSP_VER", "OSP_02");
				lockScreen.putExtra("account_mode", "ACCOUNT_VERIFY");
				// Goes through the overridden startActivityForResult, which sets parent.
				startActivityForResult(lockScreen, ACCOUNT_VERIFY_CODE);
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "::onResume: " + this);
		super.onResume();		
	}

	@Override
	protected void onUserLeaveHint() {
		Log.d(TAG, "::onUserLeaveHint: " + this);
		super.onUserLeaveHint();
		
		// Read only by onSaveInstanceState, which then clears it.
		onUserLeaveHint = true;
	}
	
	@Override
	protected void onPause() {		
		Log.d(TAG, "::onPause: " + this);
		super.onPause();
		
		lockSetting = ((IASPApplication) ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")).isLockSettingEnabled();				
		if(lockSetting) {
			Log.d(TAG, "::onPause: showPasswordLock set true");
			showPasswordLock = true;	
		}
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "::onSaveInstanceState: " + this);		
		// A home-key leave is recorded only when the user is not heading to a started activity;
		// both flags are then reset so a later save without a new leave hint does not record it.
		if(onUserLeaveHint && !parent && !externalLoacation) {
			Log.d(TAG, "::onSaveInstanceState: call onUserLeaveHint and parent is false");
			outState.putBoolean(HOMEKEY_EVENT, true);
		}
		onUserLeaveHint = false;		
		externalLoacation = false;		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "::onStop: " + this);
		super.onStop();
		
		lockSetting = ((IASPApplication) ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")).isLockSettingEnabled();
		if(lockSetting) {
			Log.d(TAG, "::onStop: showPasswordLock set true");
			showPasswordLock = true;
		}		
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "::onDestroy: " + this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int req, int result, Intent data) {
		if(this instanceof LoginInterface && !UIContext.getInstance().mReopenIntro) {
			Log.d(TAG, "::onActivityResult: ignore action in case of LoginActivity.");
			return;
		}
		super.onActivityResult(req, result, data);
		if (LOG_LEVEL.canLog(3)) {
			Log.d(TAG, "onActivityResult: req: " + req + ", result: " + result + ", data: " + data);
		}
		switch (req) {
		case HOME_VERIFY_CODE:
			parent = false;
			break;
		case ACCOUNT_VERIFY_CODE:
			// A non-OK result or missing data counts as failed verification and sends the user out
			// to the home screen.
			if (result != RESULT_OK || data == null) {
				goHomeScreen();
			}
			break;
		}
	}
	
	private void goHomeScreen() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The HOME_VERIFY_CODE branch of onActivityResult clears parent, which this call sets
		// through the override.
		startActivityForResult(intent, HOME_VERIFY_CODE);
	}
}
