/*
 * Obtains access credentials for one app id from an external account app and caches them.
 * requestAuthInfo broadcasts a token request and blocks for up to 15 seconds per attempt on a
 * receiver that doubles as the monitor, until a response or failure broadcast for that app id
 * arrives. It then reads the token and the AES-encrypted secret from a content provider and stores
 * token, secret and user id encrypted in SharedPreferences named after the app id.
 * loadSavedAuthInfo reads those back and keeps the user id only if it matches the one the identity
 * provider currently reports. The shared contentKey is created lazily and reset to null after any
 * provider or crypto failure, so the next use regenerates it.
 */
package com.sec.pcw.sg.securityframework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.sec.pcw.util.DeviceUtil;
import com.sec.pcw.service.account.AESCrypto;
import com.sec.pcw.sg.model.AppInfo;
import com.sec.pcw.sg.model.AuthInfo;
import com.sec.pcw.sg.util.FrameworkLogger;

public class AccountAppFacade {

	/**
	 * A null or invalid appInfo is rejected up front; a failed key generation is tolerated here
	 * because every use of contentKey regenerates it when null.
	 */
	public AccountAppFacade(Context context, AppInfo appInfo) {
		if ((appInfo == null) || !appInfo.isValid()) {
			throw new IllegalArgumentException("app info is invalid.");
		}
		this.context = context;
		this.appInfo = appInfo;

		try {
			this.contentKey = generateContentKey(context);
		} catch (Exception e) {
			this.contentKey = null;
			FrameworkLogger.debug("AccountAppFacade","first generation is failed:"+e.getMessage());
		}
	}
	
	// Flag & receiver for Auth Info Update 
	protected boolean authInfoUpdated;
	/**
	 * Volatile because onReceive writes it on the main thread while a background thread reads it
	 * in waitForAuthInfoUpdate.
	 */
	private volatile boolean authInfoResponded;
	protected BroadcastReceiver authInfoReceiver;
	protected Context context;
	
	protected AppInfo appInfo;
	
	static private final Uri credentialUri = Uri.parse("content://com.osp.contentprovider.ospcontentprovider/credential");
	static private final Uri identityUri = Uri.parse("content://com.osp.contentprovider.ospcontentprovider/identity");
	
	/**
	 * Null means not yet generated, or discarded after a failure.
	 */
	private String contentKey;
	
	/**
	 * Returns true only when a response broadcast for this app id arrived before the 15 second
	 * timeout; a failure broadcast, a timeout or an interrupt yields false.
	 */
	private boolean waitForAuthInfoUpdate() {

		FrameworkLogger.debug("AccountAppFacade","request AuthInfo Update");

		// Flags are reset and the receiver registered before the request is sent, so a response
		// arriving at once is not missed. If a receiver already exists, no new request is sent and
		// this call just waits on it.
		if (authInfoReceiver == null) {
			authInfoUpdated = false;
			authInfoResponded = false;
			registerAuthInfoReceiver();
			requestAuthInfoUpdate();
		}
		
		FrameworkLogger.debug("AccountAppFacade","wait update auth info.. "+15000);
		
		if (authInfoReceiver != null) {
			try {
				synchronized (authInfoReceiver) {
					// Checking the flag under the same monitor that onReceive notifies on avoids
					// waiting the full timeout when the response came before wait was entered.
					if (!authInfoResponded) {
						authInfoReceiver.wait(15000);
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt status; the method then unregisters and returns whatever
				// authInfoUpdated holds.
				Thread.currentThread().interrupt();
	
			}
		}
		// Unregistered every time, so each attempt registers a fresh receiver.
		unregisterAuthInfoReceiver();
		
		return authInfoUpdated;
	}

    /**
     * Register receiver for getting auth info.
     */
    protected synchronized void registerAuthInfoReceiver() {
    	FrameworkLogger.debug("AccountAppFacade","register AuthInfoUpdateReceiver");

    	// The synchronized null check keeps at most one receiver registered per instance.
    	if ( authInfoReceiver == null ) {
    		authInfoReceiver = new AuthInfoUpdateReceiver();
    		
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.osp.ACCESSTOKEN.RESPONSE");
            filter.addAction("com.osp.ACCESSTOKEN.FAIL");
            
            context.registerReceiver(authInfoReceiver, filter);
    	}
        
    }
    
    /**
     * Unregister receiver for getting auth info.
     */
    private void unregisterAuthInfoReceiver() {
    	FrameworkLogger.debug("AccountAppFacade","unregister AuthInfo UpdateReceiver");
    	if ( authInfoReceiver != null ) {
    		try {
    			// Errors such as an already unregistered receiver are ignored, and the field is
    			// cleared regardless.
    			context.unregisterReceiver(authInfoReceiver);    			
    		} catch (Exception e) {
    			
    		}
    		finally {
    			authInfoReceiver = null;
    		}
    	}
    }
   
    /**
     * receiver for getting auth info.
     */
    protected class AuthInfoUpdateReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		FrameworkLogger.debug("AccountAppFacade", "onReceive() ");
    		
    		String action = intent.getAction();
    		String appId = intent.getStringExtra("APPID");
    		
    		// Broadcasts for other app ids, or ones arriving after the receiver was cleared, are
    		// ignored. Both flags are set before notify so the waiting thread sees them when it
    		// wakes.
    		if ("com.osp.ACCESSTOKEN.RESPONSE".equals(action) && appInfo.getAppId().equals(appId) && authInfoReceiver != null) {			
    			FrameworkLogger.debug("AccountAppFacade", "Success response to auth info update, from samsung account app.");			
    			
    			authInfoUpdated = true;
    			authInfoResponded = true;
    			
    			try {
    				synchronized (authInfoReceiver) {
    					authInfoReceiver.notify();
    				}
    			} catch (Exception e) {
    				
    			}
    		}
    		else if ("com.osp.ACCESSTOKEN.FAIL".equals(action) && appInfo.getAppId().equals(appId) && authInfoReceiver != null) {
    			FrameworkLogger.debug("AccountAppFacade", "Fail response to auth info update, from samsung account app.");			
    			
    			authInfoUpdated = false;
    			authInfoResponded = true;
    			
    			try {
    				synchronized (authInfoReceiver) {
    					authInfoReceiver.notify();
    				}
    			} catch (Exception e) {
    				
    			}
    		}
    	}
    }
    
    /**
     * request to get auth info to samsung account app. 
     */
    protected void requestAuthInfoUpdate() {
    	Intent req = new Intent("com.osp.EXTERNAL.ACCESSTOKEN");
    	// Limits delivery to receivers in that one package.
    	req.setPackage("com.osp.app.signin");
    	req.putExtra("APPID", appInfo.getAppId());
    	req.putExtra("APPSECRET", appInfo.getAppSecret());
    	
    	context.sendBroadcast(req);
    }
    
	/**
	 * Release all resources for samsung account app
	 */
	public final void release() {
		unregisterAuthInfoReceiver();
	}

	/**
	 * Loads the previously stored auth info.
	 * @return stored auth info; the user id is cleared if it does not match the current account.
	 */
	public final AuthInfo loadSavedAuthInfo() {
		// load previously stored authentication info.
		SharedPreferences preference = context.getSharedPreferences(appInfo.getAppId(), 0);
		// Each value is stored encrypted, and all three must be present; otherwise the returned
		// AuthInfo carries no token, secret or user id.
		String t = preference.getString("token", null);
	    String s = preference.getString("secret", null);
	    String u = preference.getString("userid", null);
	    
		AuthInfo ai = new AuthInfo();
		if (t != null && s != null && u != null) {			
			ai.setToken( decryptToken(t) );
			ai.setTokenSecret( decryptToken(s) );
			ai.setUserId( decryptToken(u) );
		} 
		
		String loadedUserId = loadUserId();
		// Example: the stored user id is "a1" while the identity provider reports "b2" or nothing,
		// so the user id becomes null but the token and secret stay.
		if (loadedUserId == null || !loadedUserId.equals(ai.getUserId())) {
			ai.setUserId(null);
		}
				
		// The device id is attached on every load rather than read from preferences.
		ai.setDeviceId(getDeviceId(context));

		return ai;
	}
	
	/**
	 * Retrieve Access Token & Token Secret from samsung account app.
	 * @note This method must be called outside the main thread.<br>It is highly recommended to call {@link AccountAppFacade#isAccountAppInstalled()} to make sure that the samsung account app is available.
	 */
	public final AuthInfo requestAuthInfo() {
		AuthInfo ai = null;
		
		// Up to three attempts, each blocking up to 15 seconds, so a call can block for about 45
		// seconds. On the main thread the wait would also hold up onReceive, which runs there.
		int retry = 3;
		while (retry-- > 0) {
			boolean updated = waitForAuthInfoUpdate();
			
			if ( !updated) {
				//update fail (timeout)	
				continue;
			} else {
				ai = loadAuthInfoFromProvider();
				ai.setDeviceId(getDeviceId(context));
				if (ai != null) {
					// store new authentication info.
					SharedPreferences preference = context.getSharedPreferences(appInfo.getAppId(), 0);
					
					SharedPreferences.Editor e = preference.edit();
					
					// encryptToken returns the plain value if encryption fails, so preferences may
					// hold unencrypted text.
					e.putString("token", encryptToken(ai.getToken()));
					e.putString("secret", encryptToken(ai.getTokenSecret()));
					e.putString("userid", encryptToken(ai.getUserId()));
					
					// commit writes synchronously before the loop breaks.
					e.commit();
				} else {
					throw new NullPointerException("auth info is null.");
				}
				
				break;
			}			
		}

		// Reached only when all three attempts failed; the stored credentials are wiped and an
		// empty AuthInfo is returned.
		if (ai == null) {
			ai = new AuthInfo();

			// if there are some problem, reset auth info. 
			SharedPreferences preference = context.getSharedPreferences(appInfo.getAppId(), 0);
			
			SharedPreferences.Editor e = preference.edit();
			
			e.remove("token");
			e.remove("secret");
			e.remove("userid");
			
			e.commit();			
		}

		
		return ai;
	}

	/**
	 * get device id
	 */
	protected String getDeviceId(Context context) {
		return DeviceUtil.getDeviceID(context);
	}
	
	/**
	 * get user id
	 */
	protected String loadUserId() {
		// Reads the Value column of the identity row whose Key is "UserID" and decrypts a
		// non-empty value with the content key. An empty string is returned as is; any failure
		// returns null and discards the key.
		Cursor cursor = null;
		
		ContentResolver r = context.getContentResolver();
		
		String[] columns = new String[] { "Value" };
		String[] selectionArgs = new String[] { "UserID" };
		String result = null;
		
		try {
			cursor = r.query(identityUri, columns, "Key = ?", selectionArgs, null);
			
			if (cursor != null && cursor.moveToNext()) {
				result = cursor.getString(0);
				
				if(result != null && !result.isEmpty()) {
					if (contentKey == null) {
						contentKey = generateContentKey(context);
					}
					
					result = AESCrypto.decryptAES(contentKey, result);
				}
			}
		} catch (Exception e) {
			contentKey = null;
			result = null;
			FrameworkLogger.error("AccountAppFacade", "Failed to get samsung account user id.", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}

	/**
	 * get saved auth info = token, token secret, user id.
	 */
	protected AuthInfo loadAuthInfoFromProvider() {
		ContentResolver r = context.getContentResolver();
		
		AuthInfo ai = new AuthInfo();
		String[] columns = new String[] { "oauthToken", "oauthTokenSecret" };
		String[] selectionArgs = new String[] { appInfo.getAppId() };
		Cursor cursor = null;
		
		try {
			// Only the first row matching the app id is used, and the token is taken as stored.
			cursor = r.query(credentialUri, columns, "appID = ?", selectionArgs, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				ai.setToken( cursor.getString(0) );
				
				String secret = cursor.getString(1);
				// The secret is decrypted only when non-empty; otherwise the token secret stays
				// unset.
				if (secret != null && !secret.isEmpty()) {
					// secret is encrypted
					if (contentKey == null) {
						contentKey = generateContentKey(context);
					}
					secret = AESCrypto.decryptAES(contentKey, secret);	// decrypt secret
					
					ai.setTokenSecret(secret);
				}
			}			
		} catch (Exception e) {
			// On failure any fields already set remain, and the user id is still loaded below.
			contentKey = null;
			FrameworkLogger.error("AccountAppFacade", "Failed to get token and token secret.", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// get samsung account user id
		ai.setUserId( loadUserId() );

		return ai;
	}
	
	/**
	 * encrypt token
	 */
	private String encryptToken(String token) {		
		// On failure the plain token is returned and contentKey is cleared, so the next call
		// regenerates it.
		String encrypted = null;
		
		try {
			if (contentKey == null) {
				contentKey = generateContentKey(context);
			}
			
			encrypted = AESCrypto.encryptAES(contentKey, token);
		} catch (Exception e) {
			contentKey = null;
			encrypted = token;
			FrameworkLogger.warn("AccountAppFacade", "Failed to token info encryption. return plain text.");
		}
		
		return encrypted;
	}

	
	/**
	 * decrypt token
	 */
	private String decryptToken(String token) {
		// On any failure this returns null and clears contentKey.
		String decrypted = null;
		
		try {
			if (contentKey == null) {
				contentKey = generateContentKey(context);
			}
			
			decrypted = AESCrypto.decryptAES(contentKey, token);
		} catch (Exception e) {
			contentKey = null;
			FrameworkLogger.warn("AccountAppFacade", "Failed to token info decryption. return plain text.");
		}
		
		return decrypted;
	}
	
	/**
	 * Checks if samsung accounts application is available.
	 * @return always true
	 */
	public static boolean isAvailable() {
        return true;
	}
	
	/**
	 * Checks if an account of the samsung account type is registered.
	 */
    public boolean isAccountAppInstalled() {        
    	boolean result = false;
    	        
        // Lists accounts of that type; the result is true as soon as one is found.
        Account[] accountlist = AccountManager.get(context).getAccountsByType("com.osp.app.signin");
        if(accountlist != null){
            for(Account account : accountlist){     
                if("com.osp.app.signin".equals(account.type)){
                	result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Opens AccountView activity of samsung account app.
     * @throws ActivityNotFoundException if the activity cannot be found.
     */
    public final void openAccountView() throws ActivityNotFoundException {        
    	Intent i = new Intent();
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	i.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
    	i.putExtra("MODE", appInfo.getMode());
    	context.startActivity(i);
    }
       
    /**
     * Opens the Google account intro activity.
	 * @note If it cannot be opened, the add account settings screen is opened instead.
     * @throws ActivityNotFoundException if the settings screen cannot be found either.
     */
    public final void openAccountSetup() throws ActivityNotFoundException {
        try {
        	// Tries a fixed account intro activity first; any exception falls back to the system
        	// add-account settings screen.
        	Intent intent = new Intent().setClassName("com.google.android.gsf","com.google.android.gsf.login.AccountIntroActivity").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);			
		} catch (Exception e) {
        	Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
    }
    
    /**
     * Any failure becomes an IllegalStateException, which the callers in this class catch and
     * treat as a null key.
     */
    private static String generateContentKey(Context c) {
    	String contentKey = null;
    	
    	try {
    		contentKey = AESCrypto.generateContentKey(c);
    	} catch (Exception e) {
    		FrameworkLogger.warn("AccountAppFacade", "content key generate fail.");
    		
    		throw new IllegalStateException("content key generate fail");
    	}
    	
    	return contentKey;
    }
    
    /**
     * Unregisters a receiver still left registered if the object is collected mid-wait.
     */
    @Override
    protected void finalize() throws Throwable {
    	// for release receiver resource
    	unregisterAuthInfoReceiver();
    	
    	super.finalize();
    };
}
