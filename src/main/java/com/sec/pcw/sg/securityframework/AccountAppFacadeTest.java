/*
 * Test subclass of AccountAppFacade whose credential source is switched by TestAccountConfig. When
 * the config is disabled, requestAuthInfoUpdate marks the update as done with fixed token values.
 * When it is enabled, a test request is broadcast and the test receiver copies the token, secret
 * and user id extras into buffer fields. loadAuthInfoFromProvider returns those buffers in place
 * of the provider query, loadUserId prefers a configured test id, and getDeviceId returns null.
 */
package com.sec.pcw.sg.securityframework;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sec.pcw.sg.model.AppInfo;
import com.sec.pcw.sg.model.AuthInfo;
import com.sec.pcw.sg.util.FrameworkLogger;

final class AccountAppFacadeTest extends AccountAppFacade {
	public AccountAppFacadeTest(Context context, AppInfo appInfo) {
		super(context, appInfo);
	}
	
	/**
	 * Same registration as the parent, but installs the test receiver, which also buffers the
	 * response extras.
	 */
	@Override
	protected final synchronized void registerAuthInfoReceiver() {
		FrameworkLogger.debug("AccountAppFacadeTest","register AuthInfoUpdateReceiver");
		
		if ( authInfoReceiver == null ) {

			authInfoReceiver = new AuthInfoUpdateReceiverTest();
						
			FrameworkLogger.debug("AccountAppFacadeTest","create receiver : "+authInfoReceiver);

			
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.osp.ACCESSTOKEN.RESPONSE");
            filter.addAction("com.osp.ACCESSTOKEN.FAIL");			
            
            context.registerReceiver(authInfoReceiver, filter);
    	}
	}

	@Override
	protected final void requestAuthInfoUpdate() {
		// Disabled config: the token, secret and user id buffers are filled directly so that
		// loadAuthInfoFromProvider returns them.
		if (!TestAccountConfig.getInstance().isEnabled() ) {
			// simulate a successful response with fixed test values
			authInfoUpdated = true;
			
			token = "0123456789";			
			tokenSecret = "0123456789";
			
			userId = super.loadUserId();
			
			try {
				authInfoReceiver.notify();
			} catch (Exception e) {
				
			}
		} else {
			// Enabled config: the test action is sent without a package restriction, and the reply
			// is handled by AuthInfoUpdateReceiverTest.
			Intent req = new Intent("com.osp.EXTERNAL.TESTACCESSTOKEN");
	    	req.putExtra("APPID", appInfo.getAppId());
	    	req.putExtra("APPSECRET", appInfo.getAppSecret());
	    	
	    	context.sendBroadcast(req);
		}
	}

	// temp buffer for AuthInfoUpdateTestReceiver
	String token = null;
	String tokenSecret = null;
	String userId = null;
	
	/**
	 * Returns the buffered values unchanged; nothing is decrypted and no provider is queried.
	 */
	@Override
	protected final AuthInfo loadAuthInfoFromProvider() {
		AuthInfo ai = new AuthInfo();

		ai.setToken( token );
		ai.setTokenSecret( tokenSecret );
		ai.setUserId( userId );
		
		return ai;
	}
	
	/**
	 * Copies the token, secret and userid extras into the buffer fields; the returned AuthInfo is
	 * a new empty object.
	 */
	protected final AuthInfo storeAuthInfoFromIntent(Intent intent) {
		AuthInfo ai = new AuthInfo();
		
		String t = intent.getStringExtra("token");
		String s = intent.getStringExtra("secret");
		String u = intent.getStringExtra("userid");
		
		this.token = t;
		this.tokenSecret = s;
		this.userId = u;

		return ai;
	}
	
	@Override
	protected final String loadUserId() {	
		// The config is reloaded on each call. The test id is used only when the config is enabled
		// and the id has at least 10 characters; for example, a 9-character id falls back to the
		// provider lookup.
		TestAccountConfig.getInstance().load(context);
		TestAccountConfig.getInstance();
		String userId = TestAccountConfig.getUserId(context);
		
		if (!TestAccountConfig.getInstance().isEnabled() || userId == null || userId.length() < 10) {
			userId = super.loadUserId();
		}
		
		return userId;
	}

	protected class AuthInfoUpdateReceiverTest extends AuthInfoUpdateReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			FrameworkLogger.debug("AccountAppFacadeTest", "onReceive() ");
			
			String action = intent.getAction();
			String appId = intent.getStringExtra("APPID");
			
			// Unlike the parent, this does not check that authInfoReceiver is still set.
			if ("com.osp.ACCESSTOKEN.RESPONSE".equals(action) && appInfo.getAppId().equals(appId)) {			
	
				FrameworkLogger.debug("AccountAppFacadeTest", "Success response to auth info update, from samsung account app.");			
				
				authInfoUpdated = true;			
				storeAuthInfoFromIntent(intent);
				
				try {
					synchronized (authInfoReceiver) {
						authInfoReceiver.notify();
					}
				} catch (Exception e) {
					
				}
			}
			else if ("com.osp.ACCESSTOKEN.FAIL".equals(action) && appInfo.getAppId().equals(appId)) {
				FrameworkLogger.debug("AccountAppFacadeTest", "Fail response to auth info update, from samsung account app.");			
							
				// test for receiving response failure
				authInfoUpdated = false;
				
				try {
					synchronized (authInfoReceiver) {
						authInfoReceiver.notify();
					}
				} catch (Exception e) {
					
				}
			}
		}
		
	}
	
	@Override
	public final boolean isAccountAppInstalled() {
		// Reports the account app as installed whenever the test config is enabled; otherwise the
		// real account check decides.
		TestAccountConfig.getInstance().load(context);
		boolean ret = true;
		
		if (!TestAccountConfig.getInstance().isEnabled()) {
			ret = super.isAccountAppInstalled();
		}
		
		return ret;
	}
	
	/**
	 * A null device id for tests, so loaded AuthInfo objects carry no device id.
	 */
	@Override
	protected final String getDeviceId(Context context) {
		//for testing
		return null;
				
	}
}
