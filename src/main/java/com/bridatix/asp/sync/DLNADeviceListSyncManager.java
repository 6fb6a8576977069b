/*
 * Keeps a DLNA device list in sync on the single background sync thread inherited from
 * SingleThreadedSyncManager. The constructor picks an internal manager for the platform version
 * and initializes it. Each doSync either creates the service provider, on the initial sync, or
 * asks the internal manager to sync the list. start registers a local refresh receiver that calls
 * refresh() on the internal manager directly rather than through the sync queue. stop unregisters
 * it and reports the service as disconnected.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.asf.AsfConst;
import com.bridatix.asp.compatibility.asf.IDLNADeviceListSyncManagerInternal;
import com.bridatix.asp.compatibility.asf.impl.DLNADeviceListSyncManagerInternalBeforL;
import com.bridatix.asp.compatibility.asf.impl.DLNADeviceListSyncManagerInternalForL;
import com.sec.pcw.util.Log;

public class DLNADeviceListSyncManager extends SingleThreadedSyncManager {
	private static final String TAG = "mfl_" + DLNADeviceListSyncManager.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;

	public static boolean isSamsungTVNearPopupSeen = false;
	/**
	 * Guards start so the receiver is registered once; stop resets it so a later start runs the
	 * full path again.
	 */
	private boolean mStarted = false;
	private Context mContext = null;

	IDLNADeviceListSyncManagerInternal manager = null;
	
	public DLNADeviceListSyncManager(final Context context) {
		mContext = context;
		// Only the implementation is chosen here. init runs once, in the constructor, so the
		// manager is ready before start queues any sync.
		if (AsfConst.IS_L_OR_LATER) {
			manager = new DLNADeviceListSyncManagerInternalForL();
		} else {
			manager = new DLNADeviceListSyncManagerInternalBeforL();
		}
		manager.init(mContext);
	}

	private void setup() {
		if(LOG_LEVEL.value() <= Log.DEBUG){
		Log.d(TAG, "setup invoked.");
		}
		manager.createServiceProvider();
	}

	@Override
	protected void doSync(final Intent intent) {
		try {
			if(LOG_LEVEL.value() <= Log.DEBUG){
				Log.d(TAG, "SyncHandler::doSync invoked");
			}
		
			// The first sync creates the service provider instead of syncing the list; later syncs
			// sync the list.
			if ( manager.isInitialSync() ) {
				setup();
			} else  {
				manager.syncDLNADeviceList();
			}

		} catch (final InterruptedException e) {
			// The internal manager's calls may throw InterruptedException; it is logged here and
			// the sync thread keeps running.
			Log.e(TAG, "Interrupted while syncing DLNA device list", e);
		}
	}

	@Override
	public void start(final Intent intent) {
		if (!mStarted) {

			mStarted = true;

			// super.start creates the handler thread and queues a sync with this intent. No sync
			// filters are overridden, so only that first sync comes from the base class.
			super.start(intent);
			if(LOG_LEVEL.value() <= Log.DEBUG){
				Log.d(TAG, "Start invoked!");
			}
			LocalBroadcastManager.getInstance(mContext).registerReceiver(dlnaDeviceListRefreshBroadcastReceiver,
				new IntentFilter("com.bridatix.asp.DataModel.DLNA_DEVICE_LIST_REFRESH"));
		} else {
			Log.w(TAG, "start() ignored, already started! just do refresh()");
			// A repeated start neither queues another sync nor registers the receiver twice; it
			// only refreshes.
			manager.refresh();
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	@Override
	public void stop(final Intent intent) {
		super.stop(intent);
		if(LOG_LEVEL.value() <= Log.DEBUG){
			Log.d(TAG, "stop invoked");
		}
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(dlnaDeviceListRefreshBroadcastReceiver);
		mStarted = false;

		manager.onServiceDisconnected();
	}
	

	/**
	 * LocalBroadcastManager delivers on the main thread, so refresh runs there, not on the sync
	 * thread.
	 */
	private final BroadcastReceiver dlnaDeviceListRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (manager != null) {
				manager.refresh();
			}
		}
	};

}
