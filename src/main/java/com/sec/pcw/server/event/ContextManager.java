/*
 * Keeps process-wide event settings in static state: an on/off flag for each event type and a
 * single delivery method, which starts as INTENT. The static initializer seeds the flags once when
 * the class loads. The setters turn a string name into an enum constant through EnumLookup and
 * return false when the name does not resolve. The getters read the stored values directly.
 * setDeviceEventFlag never changes the NETWORKSTATUS flag, so it keeps its seeded value of true.
 */
package com.sec.pcw.server.event;

import com.sec.pcw.log.Logger;

import java.util.HashMap;

public class ContextManager {
    /**
     * Shared by every caller. Only setDeviceEventMethod replaces it, and only when the given name
     * resolves to an EventMethod constant.
     */
    private static EventDefinitions.EventMethod mEventMethod = EventDefinitions.EventMethod.INTENT;
    private static final String TAG = ContextManager.class.getSimpleName();
    /**
     * Flag Map for Manage event data
     */
    private static HashMap<EventDefinitions.EventType, Boolean> mFlagMap = new HashMap<EventDefinitions.EventType, Boolean>();
    static {
        // Runs once, on first use of the class, so the getters see seeded flags without any
        // explicit setup call.
        initContextManager();
    }

    /**
     * Init Method for init Flag Map.
     */
    public static void initContextManager() {
        // DMRLIST, PEERLIST and MEMORYSTATUS start disabled and every other type listed here
        // starts enabled. Calling this method again puts these keys back to these defaults and
        // leaves any other keys as they are.
        mFlagMap.put(EventDefinitions.EventType.DMRLIST, false);
        mFlagMap.put(EventDefinitions.EventType.PEERLIST, false);
        mFlagMap.put(EventDefinitions.EventType.NETWORKSTATUS, true);
        mFlagMap.put(EventDefinitions.EventType.MEMORYSTATUS, false);
        mFlagMap.put(EventDefinitions.EventType.EXTERNAL_MOUNTED, true);
        mFlagMap.put(EventDefinitions.EventType.EXTERNAL_UNMOUNTED, true);
        mFlagMap.put(EventDefinitions.EventType.SCREEN_ON, true);
        mFlagMap.put(EventDefinitions.EventType.SCREEN_OFF, true);
        mFlagMap.put(EventDefinitions.EventType.FILETRANSFERSTATUS, true);
        mFlagMap.put(EventDefinitions.EventType.HYBRIDAPP_NORMAL_EXIT, true);
        mFlagMap.put(EventDefinitions.EventType.HYBRIDAPP_FOREGROUND, true);
        mFlagMap.put(EventDefinitions.EventType.HYBRIDAPP_BACKGROUND, true);
    }

    /**
     * Set Event Flag for the given event type. The NETWORKSTATUS flag is never changed.
     * 
     * @param flagType
     *            : Event Type.
     * @param flag
     *            : flag
     * @return false if the event type is unknown
     */
    public static boolean setDeviceEventFlag(String flagType, boolean flag) {
        // When the name does not resolve, the method returns false before logging, and the map is
        // left unchanged.
        EventDefinitions.EventType eventType = EnumLookup.find(EventDefinitions.EventType.class, flagType);
        if (eventType == null)
            return false;
        Logger.info(TAG, "flagType : " + flagType + " flag: " + flag + "  eventType: " + eventType.name());
        // A request for NETWORKSTATUS still returns true, but the stored flag is not touched.
        if (eventType != EventDefinitions.EventType.NETWORKSTATUS)
            mFlagMap.put(eventType, flag);
        return true;
    }

    public static boolean setDeviceEventMethod(String methodName) {
        // When the name does not resolve, the previous method is kept and false is returned.
        EventDefinitions.EventMethod eventMethod = EnumLookup.find(EventDefinitions.EventMethod.class, methodName);
        if (eventMethod == null)
            return false;
        mEventMethod = eventMethod;
        return true;
    }

    public static boolean setDeviceEventData(String flagType, String data, String trigger) {
        return true;
    }

    public static boolean getDeviceEventFlag(EventDefinitions.EventType eventType) {
        return mFlagMap.get(eventType);
    }

    public static EventDefinitions.EventMethod getDeviceEventMethod() {
        return mEventMethod;
    }
}
