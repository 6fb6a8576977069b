/*
 * Registers a receiver for connectivity broadcasts; each broadcast calls update(). update()
 * decides whether the active network is a connected Wi-Fi network and tells the listener only when
 * that differs from the last known state. stop() resets the state to disconnected, so a later
 * start() reports onConnected again if Wi-Fi is up.
 */
package com.samsung.magnet.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the Wi-Fi connection the mesh runs on and tells its listener when it comes up or
 * goes down (once per change; at start when it is already up).
 */
public class ConnectivityMonitor {

    private final Context context;
    private ConnectivityListener listener;
    /**
     * Last reported state; because it starts false, start() fires onConnected when Wi-Fi is
     * already up.
     */
    private boolean connected = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    public void start() {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        update();
    }

    public void stop() {
        context.unregisterReceiver(receiver);
        connected = false;
    }

    private void update() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected Wi-Fi network as the active network counts; mobile data or no network
        // counts as down.
        boolean now = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        if (now == connected) {
            return;
        }
        connected = now;
        if (listener != null) {
            if (now) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
