package com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.datamodel.IDevice;

/**
 * Syncs one device's content on its own thread: start registers the device's receivers and runs a
 * first sync, every handled intent runs another while syncing is enabled, stop unregisters.
 */
public abstract class SyncManager extends SingleThreadedSyncManager {

    protected final IDevice device;

    protected final Context context;

    public SyncManager(final IDevice device, final Context context) {
        this.device = device;
        this.context = context;
    }

    public IDevice getDevice() {
        return device;
    }

    @Override
    public void start(final Intent intent) {
        registerReceivers(intent);
        super.start(intent);
    }

    @Override
    public void stop(final Intent intent) {
        unregisterReceivers(intent);
        super.stop(intent);
    }

    public void registerReceivers(final Intent intent) {
    }

    public void unregisterReceivers(final Intent intent) {
    }

    protected abstract boolean isSyncEnabled();

    protected abstract void syncDevice(final Intent intent);

    /** Queues a sync for an intent concerning this device. */
    protected void handleIntent(final Intent intent) {
        if (isSyncEnabled()) {
            sync(intent);
        }
    }

    @Override
    protected final void doSync(final Intent intent) {
        if (isSyncEnabled()) {
            syncDevice(intent);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + device + "]";
    }
}
