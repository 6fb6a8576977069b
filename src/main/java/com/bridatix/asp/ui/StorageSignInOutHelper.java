package com.bridatix.asp.ui;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudLogoutService;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;

/**
 * A utility class to hold common methods when signing in or out of a storage service.
 */
public class StorageSignInOutHelper {
	
	/**
     * The high-level action string for out signout.
     */
    public static final String SIGN_OUT_BROADCAST_ACTION = StorageSignInOutHelper.class.getName() + "_BROADCAST_SIGNOUT";

    public static void signOut(IDevice device) {
		
		try {
			DataModel.getInstance().setCurrentDevice(null);
			
			try {
				CloudStorageSync cloudStorageSync = ServiceLocator.get(CloudDeviceStorageMap.class).getPlugins().get(String.valueOf(device.getId()));

				if (cloudStorageSync != null) {
					cloudStorageSync.reset();
				}
			} catch (Exception e) {
				// keep signing out even if this step fails
			}

			try {
				ServiceLocator.get(CloudLogoutService.class).logout(device.getWebStorageType());
			} catch (Exception e) {
				// keep signing out even if this step fails
			}
			
			try {
				DataModel.getInstance().removeDevice(device);
			} catch (Exception e) {
				// keep signing out even if this step fails
			}
		} finally {
			Intent data = new Intent(SIGN_OUT_BROADCAST_ACTION);
			ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(data);
		}
	}
    
}
