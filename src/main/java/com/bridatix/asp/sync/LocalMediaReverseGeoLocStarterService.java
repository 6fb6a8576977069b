/*
 * Handles each intent it receives on the IntentService worker thread by asking LocalSyncTrigger to
 * start a local device sync. It passes a new location-data-updated intent; the incoming intent is
 * not read.
 */
package com.bridatix.asp.sync;

import android.app.IntentService;
import android.content.Intent;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMediaReverseGeoLocStarterService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(LocalMediaReverseGeoLocStarterService.class);

	public LocalMediaReverseGeoLocStarterService() {
		super(LocalMediaReverseGeoLocStarterService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent newIntent = new Intent(ASPApplication.ACTION_LOCATION_DATA_UPDATED);
		logger.trace("::startLocalDeviceSync() intent:{}", newIntent);
		ServiceLocator.get(LocalSyncTrigger.class).startLocalDeviceSync(newIntent);
	}
}
