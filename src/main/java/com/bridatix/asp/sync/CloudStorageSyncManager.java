/*
 * Loads, configures and runs a cloud storage plugin for one device, and forwards that device's
 * broadcasts to it. On the first syncDevice call the plugin is built from the sign-in info for the
 * device's storage type. It is then set up and initialized, stored in the device-to-plugin map,
 * and its intent filters are registered on the shared receiver. If loading fails, a single-thread
 * executor schedules requestSync 10 seconds later. If loading succeeds, the plugin receives the
 * current static OAuth-launch flag and then syncs. Every syncDevice call ends by marking the
 * device not syncing and broadcasting a sync-complete message with the device id.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudLogoutService;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.cloudstorage.CloudStorageFactory;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;
import com.bridatix.asp.util.CrashLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * This class handles all cloudStorage specific sync operations.
 */
public class CloudStorageSyncManager extends SyncManager implements CloudStorageAppDelegate {
    /** Debug Log tag. */
    private static final String tag = "mfl_" + CloudStorageSyncManager.class.getSimpleName();

    /** Debug Log level. */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;

    /**
     * Shared by every instance and changed only by enableOAuthLaunch and disableOAuthLaunch; its
     * value at sync time goes to the plugin in a UI_STATE intent just before sync(), so a change
     * affects only later syncs.
     */
    private static boolean canLaunchOAuth = false;

    /**
     * Handle to the cloud storageplugin associated with the current device for
     * which this class provides management.
     */
    private CloudStorageSync storagePlugin;

    /** Executor used for requeuing sync requests when the plugin failed to load. */
    private ScheduledExecutorService executor = null;

    /** Future of the requeued sync request. */
    private ScheduledFuture<?> pendingSync = null;

    /**
     * Receiver for device state change and storage plugin broadcast
     * messages
     */
    private final BroadcastReceiver deviceReceiver = new DeviceUpdateReceiver();

    /**
     * Created on the first requestSync and reused afterwards, so every request broadcasts the same
     * Intent instance carrying this device's id.
     */
    private Intent syncRequestIntent = null;

    public CloudStorageSyncManager(final Device device, final Context context) {
        super(device, context);
    }

    /**
     * Listens for device state changes here, and for the plugin's own intent filters if the plugin
     * is already loaded. Otherwise those filters are added later, when syncDevice loads the plugin.
     */
    @Override
    public final void registerReceivers(final Intent intent) {
        super.registerReceivers(intent);

        final LocalBroadcastManager broadcaster = ServiceLocator.get(LocalBroadcastManager.class);
        broadcaster.registerReceiver(this.deviceReceiver, new IntentFilter(
                "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));
        // The plugin is null until syncDevice first loads it; at that point syncDevice registers
        // the plugin's filters itself.
        if (this.storagePlugin != null) {
            for (final IntentFilter intentFilter : this.storagePlugin.getIntentFilters()) {
                broadcaster.registerReceiver(this.deviceReceiver, intentFilter);
            }
        }
    }

    /**
     * One unregisterReceiver call removes the receiver from the device-state filter and from all
     * plugin filters. It also discards the retry executor. The plugin stays loaded, and an
     * auth-failure intent only resets it.
     */
    @Override
    public final void unregisterReceivers(final Intent intent) {
        super.unregisterReceivers(intent);

        // reset the storage plugin on an auth failure
        if (intent != null && StringUtils.equals(intent.getAction(), ASPApplication.ACTION_AUTH_FAILURE)
                && this.storagePlugin != null) {
            this.storagePlugin.reset();
        }
        final LocalBroadcastManager broadcaster = ServiceLocator.get(LocalBroadcastManager.class);
        broadcaster.unregisterReceiver(this.deviceReceiver);
        if (this.executor != null) {
            // shutdownNow drops a queued retry so requestSync is not called after unregistration;
            // the cleared fields let the next load failure create a fresh executor.
            this.executor.shutdownNow();
            this.executor = null;
            this.pendingSync = null;
        }
    }

    @Override
    protected final boolean isSyncEnabled() {
        // Cloud devices report sync as enabled regardless of device state.
        return true;
    }

    /**
     * Has three outcomes: the plugin is missing and a retry is scheduled, the plugin syncs
     * normally, or an exception is logged. The finally block runs in all three cases. For example,
     * a failed load at time 0 still broadcasts sync-complete at once, and requestSync fires at 10
     * s.
     */
    @Override
    protected final void syncDevice(final Intent intent) {
        try {
            if (this.storagePlugin == null) {
                if (this.storagePlugin == null) {
                    try {
                        // get the associated storage type
                        final SignInInfo signInInfo = ServiceLocator.get(CloudServiceManager.class).getSignInInfo(
                                this.device.getWebStorageType());

                        // Missing sign-in info leaves storagePlugin null, which sends this call
                        // down the retry path below.
                        if (signInInfo == null) {
                            if (logLevel.value() <= Log.DEBUG) {
                                Log.d(CloudStorageSyncManager.tag,
                                        "::loadCloudStoragePlugin: No storage type defined for "
                                                + this.device.getWebStorageType());
                            }
                        } else {

                            // storagePlugin is assigned before the setup calls below. If one of
                            // them throws, the exception is logged and storagePlugin is cleared,
                            // so a retry is scheduled and later calls load the plugin again.
                            this.storagePlugin = CloudStorageFactory.createCloudStorageSync(signInInfo,
                                    ServiceLocator.get(ASPApplication.class));
                            final ASPApplication myAppliction = ServiceLocator.get(ASPApplication.class);
                            this.storagePlugin.setApplicationContext(myAppliction);

                            // Update configuration profile
                            final Intent configIntent = new Intent(
                                    "com.bridatix.asp.syn.PROVIDER_CONFIGURATION");
                            configIntent.putExtra("countryCode", signInInfo.getCountryCode());

                            // The configuration intent goes through the plugin's onReceive and is
                            // delivered before init() is called.
                            this.storagePlugin.onReceive(myAppliction, configIntent);

                            // give the plugin a reference to the singleton
                            // content resolver
                            this.storagePlugin.setContentProvider(myAppliction.getContentResolver());

                            // give the plugin a reference to associated cloud
                            // device.
                            this.storagePlugin.setCloudDevice(this.device);
                            // give the plugin a reference to the data model
                            this.storagePlugin.setDataModel(DataModel.getInstance());

                            // set the app delegate
                            this.storagePlugin.setStorageAppDelegate(this);

                            // set the logout helper
                            this.storagePlugin.setStorageGatewayHelper(ServiceLocator.get(CloudLogoutService.class));

                            // init() runs only after the context, resolver, device, data model,
                            // delegate and logout helper have been set.
                            this.storagePlugin.init();

                            // Keyed by the device id in decimal string form, for example id 7
                            // becomes "7"; the entry is added only after init() returns without
                            // throwing.
                            ServiceLocator.get(CloudDeviceStorageMap.class).getPlugins().put(
                                    String.valueOf(this.device.getId()), this.storagePlugin);

                            if (logLevel.value() <= Log.DEBUG) {
                                Log.d(CloudStorageSyncManager.tag, "Loaded: " + this.storagePlugin.getClass().toString()
                                        + " version: " + this.storagePlugin.getVersion());
                            }

                            final LocalBroadcastManager broadCaster = ServiceLocator
                                    .get(LocalBroadcastManager.class);
                            // Registered here as well as in registerReceivers, because
                            // registerReceivers may have run while the plugin was still null.
                            for (final IntentFilter intentFilter : this.storagePlugin.getIntentFilters()) {
                                broadCaster.registerReceiver(this.deviceReceiver, intentFilter);
                            }
                        }
                    } catch (final Exception ex) {
                        // Clearing the field makes the next syncDevice repeat the whole load and
                        // sends this call to the retry path.
                        this.storagePlugin = null;
                        if (logLevel.value() <= Log.DEBUG) {
                            Log.d(CloudStorageSyncManager.tag,
                                    "::loadCloudStoragePlugin:failed to load web storage plugin for ["
                                            + this.device.getWebStorageType() + "]");
                        }
                    }
                }
                if (this.storagePlugin != null && logLevel.value() <= Log.INFO) {
                    Log.i(CloudStorageSyncManager.tag,
                            "::doSync:Loaded: " + this.device.getWebStorageType() + ", version: "
                                    + this.storagePlugin.getVersion());
                }
            }

            // cancel any pending requeued sync request
            if (this.pendingSync != null) {
                // Cancelling before scheduling keeps at most one retry pending; every syncDevice
                // call replaces or removes any waiting retry.
                this.pendingSync.cancel(true);
                this.pendingSync = null;
            }
            if (this.storagePlugin == null) {
                if (logLevel.value() <= Log.ERROR) {
                    Log.e(CloudStorageSyncManager.tag,
                            "::doSync:Sync request failed due to loading failed");
                }
                // requeue the sync request after a delay
                if (this.executor == null) {
                    // Created lazily on the first load failure and reused for later failures until
                    // unregisterReceivers shuts it down.
                    this.executor = Executors.newSingleThreadScheduledExecutor();
                }
                // After 10000 ms the executor's own thread calls requestSync, which broadcasts a
                // device-state change for this device.
                this.pendingSync = this.executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        requestSync();
                    }
                }, 10000, TimeUnit.MILLISECONDS);

            } else {
                final long start = System.currentTimeMillis();

                // These flags are set only on the loaded path, and the finally block resets them
                // in every case.
                this.device.setSyncing(true);
                this.device.setSyncComplete(false);
                // The UI_STATE intent tells the plugin whether it may launch OAuth, using the
                // static flag as read at this moment.
                final Intent canLaunchOAuthIntent = new Intent("com.fluent.asp.syn.UI_STATE");
                canLaunchOAuthIntent.putExtra("com.fluent.asp.syn.CAN_LAUNCH_OAUTH", canLaunchOAuth);

                final ASPApplication myApplication = ServiceLocator.get(ASPApplication.class);

                this.storagePlugin.onReceive(myApplication, canLaunchOAuthIntent);

                this.storagePlugin.sync();

                if (logLevel.value() <= Log.INFO) {
                    // The logged duration covers only the time spent inside the sync() call.
                    final long duration = System.currentTimeMillis() - start;
                    Log.i(CloudStorageSyncManager.tag,
                            "::onReceive:" + this.device.getWebStorageType() + " sync took " + duration + "ms");
                }
            }
        } catch (final Exception ex) {
            if (logLevel.value() <= Log.ERROR) {
                Log.e(CloudStorageSyncManager.tag,
                        "::doSync: Last change exception caught for cloud storage. Sync failed for device: ["
                                + this.device + "]");
            }

            // A failure inside the crash logger is swallowed so that the finally block below still
            // runs normally.
            if (AspLogLevels.SAVE_LOG_ON_CRASH) {
                try {
                    final CrashLogger crashLogger = new CrashLogger();
                    crashLogger.log(ex);
                } catch (final Throwable t) {
                }
            }
        } finally {
            // Runs after a scheduled retry, after a normal sync and after an exception. Listeners
            // therefore always receive a completion broadcast carrying the device id, even when no
            // sync was done.
            this.device.setSyncing(false);
            this.device.setSyncComplete(true);
            final Intent requestSync = new Intent();
            requestSync.setAction("BROADCAST_ACTION_DEVICE_SYNC_COMPLETE");
            requestSync.putExtra("BROADCAST_EXTRA_INT_DEVICE_ID", this.device.getId());

            // Broadcast to Application Context.
            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(requestSync);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate#sendBroadcastMessage
     * (android.content.Intent)
     */
    @Override
    public void sendBroadcastMessage(final Intent msg) {
        // Called by the plugin through the delegate set in syncDevice; if no broadcast manager is
        // available the message is dropped without logging.
        final LocalBroadcastManager broadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
        if (broadcastManager != null) {
            if (logLevel.value() <= Log.DEBUG) {
                Log.d(CloudStorageSyncManager.tag, "::sendBroadcastMessage:CloudStorage SendBroadcast: ["
                        + msg.getAction() + "] for device id=[" + this.getDevice().getId() + "]");
            }
            broadcastManager.sendBroadcast(msg);
        }
    }

    @Override
    public void requestSync() {
        // The intent uses the same action and id extra that DeviceUpdateReceiver matches on, so it
        // also reaches the loaded plugin for this device.
        if (this.syncRequestIntent == null) {
            this.syncRequestIntent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
            this.syncRequestIntent.putExtra("DEVICE_ID_EXTRA_KEY", this.device.getId());
        }
        final LocalBroadcastManager broadcaster = ServiceLocator.get(LocalBroadcastManager.class);
        broadcaster.sendBroadcast(this.syncRequestIntent);
    }

    /**
     * Sets the flag for all managers and registers the given receiver for the OAuth browser-launch
     * action. It uses LocalBroadcastManager.getInstance(context) rather than the service locator.
     */
    public static void enableOAuthLaunch(final Context context, BroadcastReceiver launchOAuthIntentBroadcastReceiver) {
        CloudStorageSyncManager.canLaunchOAuth = true;
        LocalBroadcastManager.getInstance(context).registerReceiver(
                launchOAuthIntentBroadcastReceiver,
                new IntentFilter(
                        "com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER"));
    }

    public static void disableOAuthLaunch(final Context context, BroadcastReceiver launchOAuthIntentBroadcastReceiver) {
        // Clears the shared flag, which takes effect at the next sync, and removes the given
        // receiver from every filter it was registered under.
        CloudStorageSyncManager.canLaunchOAuth = false;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                launchOAuthIntentBroadcastReceiver);
    }

    /**
     * This broadcast receiver forwards broadcasts for the managed device to
     * the storage plugin and the sync manager.
     */
    private final class DeviceUpdateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // A missing id extra yields 0, so such an intent is forwarded only if this manager's
            // device has id 0.
            final int deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
            // Intents with a null action are ignored entirely.
            if (intent.getAction() != null) {
                if (logLevel.value() <= Log.INFO) {
                    Log.i(CloudStorageSyncManager.tag, "::deviceUpdatedBroadcastReceiver:onReceive:"
                            + IntentHelper.intentToString(intent));
                }
                // Handle the intent.
                if (CloudStorageSyncManager.this.storagePlugin == null) {
                    if (logLevel.value() <= Log.DEBUG) {
                        Log.d(CloudStorageSyncManager.tag,
                                "::onReceive: ignoring....storagePlugin has been freed");
                    }

                } else if (CloudStorageSyncManager.this.device.getId() == deviceId) {
                    if (logLevel.value() <= Log.INFO) {
                        Log.i(CloudStorageSyncManager.tag,
                                "Notify Device(" + CloudStorageSyncManager.this.device.getId() + ") action="
                                        + intent.getAction());
                    }

                    // forward intent to device
                    CloudStorageSyncManager.this.storagePlugin.onReceive(context, intent);
                    // The plugin receives the intent first, then the base manager's handleIntent;
                    // both run only when the plugin is loaded and the device id matches.
                    CloudStorageSyncManager.this.handleIntent(intent);
                }
            }
        }
    }

}
