package com.bridatix.asp.ui;

import android.content.Intent;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudLogoutService;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceManager;
import com.bridatix.asp.sync.SyncManager;

/**
 * A utility class to hold common methods when signing in or out of a storage service.
 */
public class StorageSignInOutHelper {
	
	/**
     * The high-level action string for out signout.
     */
    public static final String SIGN_OUT_BROADCAST_ACTION = StorageSignInOutHelper.class.getName() + "_BROADCAST_SIGNOUT";

    public static void signOut(Device device) {
		SyncManager syncManager = ServiceLocator.get(SyncManager.class);
		
		try {
			syncManager.setActiveDevice(null);
			
			try {
				CloudStorageSync cloudStorageSync = device.getCloudStorageSync();

				if (cloudStorageSync != null) {
					cloudStorageSync.reset();
				}
			} catch (Exception e) {
				// keep signing out even if this step fails
			}

			try {
				ServiceLocator.get(CloudLogoutService.class).logout(device.getCloudStorageType());
			} catch (Exception e) {
				// keep signing out even if this step fails
			}
			
			try {
				ServiceLocator.get(DeviceManager.class).removeDevice(device);
			} catch (Exception e) {
				// keep signing out even if this step fails
			}
		} finally {
			Intent data = new Intent(SIGN_OUT_BROADCAST_ACTION);
			syncManager.broadcastIntent(data);
		}
	}
    
}
