/*
 * Android service that keeps the sync manager and the shared broadcast receiver running for its
 * lifetime. onCreate builds SyncManager2 and starts it with an intent whose action is
 * SERVICE_ON_CREATE_INTENT. It then constructs the DWS monitor and manager, initializes the
 * ReceiverManager singleton and registers its receiver. onDestroy undoes this: it unregisters and
 * releases the receiver, stops sync, and removes SyncManager2 from the ServiceLocator.
 */
package com.bridatix.asp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bridatix.asp.broadcast.ReceiverManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.DwsManager;
import com.bridatix.asp.dws.DwsMonitor;
import com.bridatix.asp.sync.SyncManager2;

public class ServerService extends Service {

    private static final String logTag = ("mfl_" + ServerService.class.getSimpleName());
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    private SyncManager2 syncManager;
    private DwsMonitor dwsMonitor;
    private DwsManager dwsManager;

    /**
     * Action string, made unique by the class name, of the intent passed to SyncManager2.start in
     * onCreate.
     */
    public static final String SERVICE_ON_CREATE_INTENT = ServerService.class.getName() + "_SERVICE_ON_CREATE_INTENT";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service's work happens only through onCreate and
        // onDestroy.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (logLevel.canLog(Log.DEBUG)) {
        }

        syncManager = new SyncManager2(this);
        syncManager.start(new Intent(SERVICE_ON_CREATE_INTENT));
        dwsMonitor = new DwsMonitor(this);
        dwsManager = new DwsManager(this);
        
        ReceiverManager rm = ReceiverManager.getInstance();
        rm.init(this);
        registerReceiver(rm.getReceiver(), ReceiverManager.getIntentFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logLevel.canLog(Log.DEBUG)) {
        }

        // The receiver is unregistered before the singleton is released, so it is not torn down
        // while still registered.
        ReceiverManager rm = ReceiverManager.getInstance();
        unregisterReceiver(rm.getReceiver());
        rm.release();
        syncManager.stop(null);
        ServiceLocator.remove(SyncManager2.class);
    }

}
