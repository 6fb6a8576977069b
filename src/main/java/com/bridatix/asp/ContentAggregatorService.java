/*
 * An Android service that sets up sync and broadcast handling when created and runs background
 * checks on request. onCreate starts a SyncManager3, builds a ContentWatcher and an
 * AggregationWorker, and registers the shared ReceiverRegistry receiver. onDestroy undoes the
 * receiver registration and stops sync. Each start command may first handle sign-in. The remaining
 * actions run only if the application reports wasHome; otherwise the service stops itself. onBind
 * returns null, so clients can only start it, never bind to it.
 */
package com.bridatix.asp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridatix.asp.broadcast.ReceiverRegistry;
import com.bridatix.asp.checks.DeviceCheckManager;
import com.bridatix.asp.checks.NotificationChecker;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.AggregationWorker;
import com.bridatix.asp.dws.ContentWatcher;
import com.bridatix.asp.sync.SyncManager3;
import com.bridatix.asp.util.SamsungHubHelper;

import org.apache.commons.lang3.StringUtils;

public class ContentAggregatorService extends Service {
    private static final String LOG_TAG = "mfl_" + ContentAggregatorService.class.getSimpleName();

    /**
     * Built from the class name, so it reads
     * "com.bridatix.asp.ContentAggregatorService_SERVICE_ON_CREATE_INTENT"; it is the action of
     * the intent given to SyncManager3.start in onCreate.
     */
    public static final String SERVICE_ON_CREATE_ACTION = ContentAggregatorService.class.getName() + "_SERVICE_ON_CREATE_INTENT";

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    private ContentWatcher contentWatcher;
    private AggregationWorker aggregator;
    private SyncManager3 syncManager;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so every request reaches the service as an intent in
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        syncManager = new SyncManager3();
        // Sync is started with a fresh intent carrying SERVICE_ON_CREATE_ACTION, not with any
        // intent the service was started by.
        syncManager.start(new Intent(SERVICE_ON_CREATE_ACTION));

        contentWatcher = new ContentWatcher();
        aggregator = new AggregationWorker();

        ReceiverRegistry receiverRegistry = ReceiverRegistry.getInstance();
        // The registry singleton is attached to this service before its receiver is registered
        // with the registry's static filter. onDestroy reverses both steps, unregistering first
        // and then detaching.
        receiverRegistry.attach(this);
        registerReceiver(receiverRegistry.getReceiver(), ReceiverRegistry.getIntentFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts a sticky service. The action then
        // stays null, and StringUtils.equals returns false for every comparison instead of
        // throwing.
        final String action = intent == null ? null : intent.getAction();

        // Sign-in runs before the wasHome check and on the calling thread, so it happens even when
        // the service is about to stop itself.
        if (StringUtils.equals(action, "com.bridatix.asp.ContentAggregatorService.SIGNIN")) {
            ServiceLocator.get(AccessManager.class).handleSignIn();
        }

        final ASPApplication application = ServiceLocator.get(ASPApplication.class);

        // Every check action below is gated on this flag; when it is false, the intent's action is
        // ignored apart from sign-in.
        final boolean wantsToStartUpFully = application.wasHome();

        final int ret;
        if (wantsToStartUpFully) {

            if (StringUtils.equals(action, "com.bridatix.asp.ContentAggregatorService.UPDATE_CHECK")) {
                // Each matching action gets its own new thread so that onStartCommand returns
                // without waiting for the check. Repeated intents start further threads that can
                // overlap with earlier ones.
                new Thread(new Runnable() {
                    public void run() {
                        ServiceLocator.get(AccessManager.class).checkForUpdate();
                    }
                }).start();
            }

            if (StringUtils.equals(action, "com.bridatix.asp.ContentAggregatorService.NOTIFICATION_CHECK")) {
                new Thread(new Runnable() {
                    public void run() {
                        NotificationChecker.check();
                    }
                }).start();
            }

            if (StringUtils.equals(action, "com.bridatix.asp.ContentAggregatorService.DEVICE_CHECK")) {
                new Thread(new Runnable() {
                    public void run() {
                        ServiceLocator.get(DeviceCheckManager.class);
                        DeviceCheckManager.checkDevices();

                    }
                }).start();
            }

            if (StringUtils.equals(action, "com.bridatix.asp.ContentAggregatorService.SAMSUNG_HUB_CHECK")) {
                new Thread(new Runnable() {
                    public void run() {
                        SamsungHubHelper.doSupportedHubCheck();
                    }
                }).start();
            }

            // This keeps Service's default start mode, which is START_STICKY for current target
            // SDKs, so the system may restart the service with a null intent.
            ret = super.onStartCommand(intent, flags, startId);

        } else {
            stopSelf();

            // don't bother coming back if the process is killed
            ret = START_NOT_STICKY;
        }

        return ret;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        ReceiverRegistry receiverRegistry = ReceiverRegistry.getInstance();
        // Unregistering uses the same receiver instance that onCreate registered; the registry is
        // detached only after broadcasts can no longer arrive.
        unregisterReceiver(receiverRegistry.getReceiver());
        receiverRegistry.detach();

        // Sync is stopped with a null intent, and the SyncManager3 entry is then dropped from
        // ServiceLocator.
        syncManager.stop(null);
        ServiceLocator.remove(SyncManager3.class);
    }
}
