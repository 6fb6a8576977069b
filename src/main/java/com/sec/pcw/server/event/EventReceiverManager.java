/*
 * Maps system broadcasts to device events. The caller registers getReceiver once for each filter
 * from getIntentFilters. Each matching broadcast becomes an event type plus a data string, which
 * goes to EventManager to decide whether to forward it. Broadcasts with other actions are ignored.
 */
package com.sec.pcw.server.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The receiver the node server registers for device events (network, storage, screen) and the filters it needs;
 * each broadcast becomes an {@link EventDefinitions.EventType} for the {@link EventManager}.
 */
public class EventReceiverManager {
    private static final EventReceiverManager instance = new EventReceiverManager();
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            EventDefinitions.EventType type = null;
            // The default data is the path of the intent's data URI, which only the media
            // broadcasts carry; the network and storage branches replace it.
            String data = intent.getData() != null ? intent.getData().getPath() : null;
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                type = EventDefinitions.EventType.NETWORKSTATUS;
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                // If there is no connectivity service or no connected active network, the data is
                // DISCONNECTED; otherwise it is the network's type name, such as WIFI.
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                data = info != null && info.isConnected() ? info.getTypeName() : "DISCONNECTED";
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                type = EventDefinitions.EventType.EXTERNAL_MOUNTED;
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                type = EventDefinitions.EventType.EXTERNAL_UNMOUNTED;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                type = EventDefinitions.EventType.SCREEN_ON;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                type = EventDefinitions.EventType.SCREEN_OFF;
            } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action) || Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                type = EventDefinitions.EventType.MEMORYSTATUS;
                // Low and OK storage share one event type, and the data string tells them apart.
                data = Intent.ACTION_DEVICE_STORAGE_LOW.equals(action) ? "LOW" : "OK";
            }
            if (type != null) {
                EventManager.getInstance().onEvent(type, data);
            }
        }
    };

    public static EventReceiverManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public Collection<IntentFilter> getIntentFilters() {
        ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();
        IntentFilter plain = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        plain.addAction(Intent.ACTION_SCREEN_ON);
        plain.addAction(Intent.ACTION_SCREEN_OFF);
        plain.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        plain.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        filters.add(plain);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme matches only
        // intents without data. These actions therefore need their own filter with the scheme,
        // while the data-less actions stay in the plain filter.
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addAction(Intent.ACTION_MEDIA_EJECT);
        media.addDataScheme("file");
        filters.add(media);
        return filters;
    }
}
