package com.sec.pcw.server.event;

import com.sec.pcw.log.Logger;

/**
 * Takes the device events the receivers see and hands on those the server asked for
 * ({@link ContextManager#getDeviceEventFlag}) to the {@link EventDispatcher}.
 */
public class EventManager {
    private static final String TAG = EventManager.class.getSimpleName();
    private static final EventManager instance = new EventManager();

    public static EventManager getInstance() {
        return instance;
    }

    public final boolean onEvent(EventDefinitions.EventType type, String data) {
        if (!ContextManager.getDeviceEventFlag(type)) {
            Logger.debug(TAG, "event off: " + type);
            return false;
        }
        return EventDispatcher.getInstance().dispatch(type, data);
    }
}
