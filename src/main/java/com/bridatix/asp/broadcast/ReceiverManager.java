package com.bridatix.asp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.dws.DwsMonitor;

/**
 * The system broadcast receiver of ServerService: network changes go to DwsMonitor, which keeps
 * this device's address for its web server current. It acts only between init and release.
 */
public class ReceiverManager {

    private static final ReceiverManager INSTANCE = new ReceiverManager();

    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final DwsMonitor monitor = ServiceLocator.get(DwsMonitor.class);
            if (context != null && monitor != null) {
                monitor.onNetworkChanged();
            }
        }
    };

    public static ReceiverManager getInstance() {
        return INSTANCE;
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void release() {
        this.context = null;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }
}
