/*
 * Each syncNtsSettings call starts a new thread that runs getServerInfo, so the caller returns at
 * once. Any exception on that thread is caught and not reported.
 */
package com.bridatix.asp.sync;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

public class NTSServerSettingSyncManager {
	
	private static final String TAG = "mfl_" + NTSServerSettingSyncManager.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;
    
	public void syncNtsSettings() {
		if(LOG_LEVEL.value() <= Log.INFO){
			Log.i(TAG, "Syncing NTS Settings");
		 }
		
		final Thread t = new Thread() {
			@Override
			public void run() {
				try {
					getServerInfo();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		
	}
	
    public void getServerInfo() {
    
    }
}
