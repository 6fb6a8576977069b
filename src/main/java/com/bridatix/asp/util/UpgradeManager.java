/*
 * Holds a single lazily created instance with two UpdateFromMarketManager objects, one in UI mode
 * and one in SLPF mode, and forwards check and update requests to them with a log line each.
 */
package com.bridatix.asp.util;

import android.content.Context;

import com.sec.pcw.hybrid.update.UpdateFromMarketManager;
import com.sec.pcw.util.Log;

public class UpgradeManager {
    
	/**
	 * Built from the class name, so the action is
	 * "com.bridatix.asp.util.UpgradeManager.BROADCAST_UPGRADE_AVAIL".
	 */
	public static final String BROADCAST_UPGRADE_AVAIL = UpgradeManager.class.getName() + ".BROADCAST_UPGRADE_AVAIL";
	private static final String TAG = "mfl_UpgradeManager";
	
	private static UpgradeManager sInstance = null;
	
	private final UpdateFromMarketManager updateUIAppFromMarketManager = new UpdateFromMarketManager(UpdateFromMarketManager.UpdateMode.UI);
	private final UpdateFromMarketManager updatePlatformFromMarketManager = new UpdateFromMarketManager(UpdateFromMarketManager.UpdateMode.SLPF);
	
	/**
	 * The first call creates the instance, and both managers are created with it.
	 */
	public static UpgradeManager getInstance() {
		if (null == sInstance) {
			sInstance = new UpgradeManager();
		}
		
		return sInstance;
	}
	
	private UpgradeManager() {
	}
	
	/**
	 * Returns nothing, unlike updatePlatformCheck, which returns checkUpdateAvailable's result.
	 */
	public void updateUICheck() {
		Log.i(TAG, "updateUIAppFromMarketManager::updateCheck");
		this.updateUIAppFromMarketManager.checkUpdate();
	}
	
	public void updateUIFromMarket(Context context) {
		Log.i(TAG, "updateUIAppFromMarketManager::updateFromMarket");
		this.updateUIAppFromMarketManager.updateApkFromMarket(context);
	}
	
	public boolean updatePlatformCheck() {
		Log.i(TAG, "updatePlatformFromMarketManager::updateCheck");
		return this.updatePlatformFromMarketManager.checkUpdateAvailable();
	}
	
	public void updatePlatfromFromMarket(Context context) {
		Log.i(TAG, "updatePlatformFromMarketManager::updateFromMarket");
		this.updatePlatformFromMarketManager.updateApkFromMarket(context);
	}
}
