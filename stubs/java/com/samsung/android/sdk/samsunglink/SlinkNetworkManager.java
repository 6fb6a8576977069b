// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkNetworkManager: the
// platform's network layer (device presence, refresh, keeping the connection up). The platform app
// that runs it is not part of this project, so the layer never reports itself initialized; wake locks
// keep their own held state and requests go to the platform's service.
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.content.Intent;

public class SlinkNetworkManager {
    private static final String PREFIX = "com.samsung.android.sdk.samsunglink.SlinkNetworkManager.";
    public static final String ACTION_REQUEST_REFRESH = PREFIX + "ACTION_REQUEST_REFRESH";
    public static final String ACTION_WAKE_LOCK = PREFIX + "ACTION_WAKE_LOCK";
    public static final String ACTION_SET_SYNC_MEDIA_PRIORITY = PREFIX + "ACTION_SET_SYNC_MEDIA_PRIORITY";
    public static final String EXTRA_HELD_WAKE_LOCKS = PREFIX + "EXTRA_HELD_WAKE_LOCKS";
    public static final String EXTRA_MEDIA_TYPE = PREFIX + "EXTRA_MEDIA_TYPE";

    private static SlinkNetworkManager instance;

    private final Context context;
    private int heldWakeLocks;

    private SlinkNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized SlinkNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkNetworkManager(app);
        }
        return instance;
    }

    /** The platform's network layer is up: never here, as the platform app is absent. */
    public boolean isInitialized() {
        return false;
    }

    /** Asks the platform to refresh the presence of the devices. */
    public void requestRefresh() {
        context.startService(new Intent(ACTION_REQUEST_REFRESH).setPackage(SlinkMediaStore.PLATFORM_PACKAGE));
    }

    /** Asks the platform to sync this media type first. */
    public void setSyncMediaPriority(int mediaType) {
        context.startService(new Intent(ACTION_SET_SYNC_MEDIA_PRIORITY).setPackage(SlinkMediaStore.PLATFORM_PACKAGE)
                .putExtra(EXTRA_MEDIA_TYPE, mediaType));
    }

    public SlinkWakeLock createWakeLock(String tag) {
        return new SlinkWakeLock(tag);
    }

    private synchronized void changeHeld(int delta) {
        heldWakeLocks += delta;
        // the platform keeps its network up while any client holds a lock
        context.startService(new Intent(ACTION_WAKE_LOCK).setPackage(SlinkMediaStore.PLATFORM_PACKAGE)
                .putExtra(EXTRA_HELD_WAKE_LOCKS, heldWakeLocks));
    }

    /** Keeps the platform's network up while held; acquire and release pair up like a counted lock. */
    public class SlinkWakeLock {
        private final String tag;
        private int count;

        SlinkWakeLock(String tag) {
            this.tag = tag;
        }

        public synchronized void acquire() {
            if (count++ == 0) {
                changeHeld(1);
            }
        }

        public synchronized void release() {
            if (count == 0) {
                throw new RuntimeException("SlinkWakeLock under-locked " + tag);
            }
            if (--count == 0) {
                changeHeld(-1);
            }
        }

        public synchronized boolean isHeld() {
            return count > 0;
        }
    }
}
