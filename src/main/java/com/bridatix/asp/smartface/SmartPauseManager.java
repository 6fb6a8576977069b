/*
 * Base for the smart-pause feature. createInstance picks an implementation by platform level;
 * callers set a listener and then call start and stop, and the implementations tell the listener
 * when to play or pause. isSmartPauseEnabled reads from system settings whether the user turned
 * the feature on.
 */
package com.bridatix.asp.smartface;

import android.content.Context;
import android.provider.Settings;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.bridatix.asp.compatibility.asf.AsfConst;
import com.bridatix.asp.compatibility.smartface.impl.SmartPauseManagerBeforeL;
import com.bridatix.asp.compatibility.smartface.impl.SmartPauseManagerForL;

import java.lang.ref.WeakReference;

public abstract class SmartPauseManager {
    protected static final String TAG = "mfl_SmartPauseManager";
    protected static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * The setting name is resolved once, at class load, through ReflectionUtils from the
     * Settings.System field "SMART_PAUSE", with "smart_pause" passed alongside.
     */
    private static final String SMART_PAUSE_SETTING_KEY = ReflectionUtils.getConstant(Settings.System.class, "SMART_PAUSE", "smart_pause");
    /**
     * The listener is held weakly so that the manager does not keep it alive; see getListener.
     */
    private WeakReference<SmartPauseListener> listenerRef;

    protected SmartPauseManager() {
    }

    public static interface SmartPauseListener {
        void onSmartPauseNeedToPlay();
        void onSmartPauseNeedToPause();
    }

    public static SmartPauseManager createInstance() {
        SmartPauseManager smartPauseManager;

        if (AsfConst.IS_L_OR_LATER) {
            smartPauseManager = new SmartPauseManagerForL();
        } else {
            smartPauseManager = new SmartPauseManagerBeforeL();
        }

        return smartPauseManager;
    }

    public abstract void start();
    public abstract void stop();

    protected abstract boolean isSmartFaceAvailable();

    public SmartPauseListener getListener() {
        // Returns null before setListener is called and after the listener has been garbage
        // collected.
        return (listenerRef == null) ? null : listenerRef.get();
    }

    public void setListener(final SmartPauseListener listener) {
        this.listenerRef = new WeakReference<SmartPauseListener>(listener);
    }

    public boolean isSmartPauseEnabled(final Context context) {
        boolean smartThresholdOn;
        try {
            // The feature is on only when the stored value is exactly 1; 0 or any other number
            // counts as off, and a missing setting also gives false.
            smartThresholdOn = 1 == Settings.System.getInt(context.getContentResolver(), SMART_PAUSE_SETTING_KEY);
        } catch (Settings.SettingNotFoundException e) {
            smartThresholdOn = false;
        }

        return smartThresholdOn;
    }
}
