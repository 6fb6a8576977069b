/*
 * Abstract base for managers that sync the DLNA device list. Subclasses supply listing, syncing,
 * refresh and service-provider handling, while this class holds the context, the data model and an
 * initial-sync flag. init must run before correlateDLNADeviceToASPDevice, because dataModel stays
 * null until then. Correlation links a DLNA device to the ASP device that shares its IP address.
 */
package com.bridatix.asp.compatibility.asf;

import android.content.Context;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.NetworkUtil;
import com.sec.pcw.util.Log;

public abstract class IDLNADeviceListSyncManagerInternal {

	protected final static String TAG="mfl_IDLNADeviceListSyncManagerInternal";

	protected static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;

	//===========================================================
	// Members
	//===========================================================
	private Context context = null;
	/**
	 * Starts true, and only setInitialSync changes it in this class.
	 */
	private boolean mInitialSync = true;

	protected IDataModel dataModel = null;

	//===========================================================
	// Accessors
	//===========================================================
	public boolean isInitialSync(){
		return mInitialSync;
	}

	public void setInitialSync(boolean sync){
		mInitialSync = sync;
	}

	//===========================================================
	// Abstract methods
	//===========================================================
	public abstract void getDeviceList();

	public abstract void syncDLNADeviceList() throws InterruptedException;

	public abstract void onServiceDisconnected();

	public abstract void createServiceProvider();

	public abstract void refresh();


	//===========================================================
	// Implemented methods
	//===========================================================
	public void init(Context context){
		this.context = context;
		// The data model is resolved once per init call and shared with subclasses through the
		// protected field.
		dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

		if(LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "init invoked.");
		}
	}

	public Context getContext(){
		return context;
	}


	public void setContext(Context context){
		this.context = context;
	}


	protected void correlateDLNADeviceToASPDevice(final IDLNADevice dlnaDevice){
		if(LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "correlateDLNADeviceToASPDevice invoked.");
		}

		if(dlnaDevice != null){
			// The lookup runs on the caller's thread and may return null. The worker thread then
			// links whatever it found, so a device with no ASP match receives a null ASP device
			// when its address passes the checks.
			final IDevice aspDevice = dataModel.getDeviceByLocalIp(dlnaDevice.getIpAddress());
			// Each call starts a new thread that is never joined, which keeps the reachability
			// probe off the caller's thread. The link is made some time after this method returns.
			Thread correlateThread = new Thread(new Runnable() {
				public void run() {
					if (NetworkUtil.isLocalAddress(dlnaDevice.getIpAddress()) && NetworkUtil.isReachable(dlnaDevice.getIpAddress()) ) {
						dlnaDevice.setAspDevice(aspDevice);
						
						if(LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "correlateDLNADeviceToASPDevice: dlnaDevice is aspDevice, dlnaDevice:" + dlnaDevice);
						}
					}
				}
			});
			correlateThread.start();
		}
	}
}
