package com.sec.pcw.server.event;

import android.content.Context;
import android.content.Intent;

import com.sec.pcw.log.Logger;

/**
 * Hands device events on to the server by the method it chose ({@link ContextManager#getDeviceEventMethod}):
 * INTENT = broadcast {@link #ACTION_EVENT} with the event type and its data. Works while attached to the server.
 */
public class EventDispatcher {
    public static final String ACTION_EVENT = "com.sec.pcw.server.EVENT";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DATA = "data";
    private static final String TAG = EventDispatcher.class.getSimpleName();
    private static final EventDispatcher instance = new EventDispatcher();
    private Context context;

    public static EventDispatcher getInstance() {
        return instance;
    }

    public synchronized void attach(Context context) {
        this.context = context;
    }

    public synchronized void detach() {
        context = null;
    }

    public synchronized boolean dispatch(EventDefinitions.EventType type, String data) {
        if (context == null) {
            Logger.warn(TAG, "not attached, dropped " + type);
            return false;
        }
        if (ContextManager.getDeviceEventMethod() == EventDefinitions.EventMethod.INTENT) {
            Intent intent = new Intent(ACTION_EVENT);
            intent.putExtra(EXTRA_TYPE, type.name());
            intent.putExtra(EXTRA_DATA, data);
            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }
}
