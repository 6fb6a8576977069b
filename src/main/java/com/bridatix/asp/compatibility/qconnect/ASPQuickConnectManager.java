/*
 * Picks a platform-specific quick-connect implementation for an Activity and passes the platform's
 * "item selected" callback on to a single app listener. Subclasses keep that listener through
 * setListener and getListener. They read it at callback time, so whatever was set last receives
 * the event. createQuickConnectManager chooses the newer or older implementation from
 * UiUtils.isLOrLater. The two canUse probes only report whether a bezel SDK class can be loaded.
 */
package com.bridatix.asp.compatibility.qconnect;

import android.app.Activity;

import com.bridatix.asp.compatibility.qconnect.impl.ASPQuickConnectManagerBeforeL;
import com.bridatix.asp.compatibility.qconnect.impl.ASPQuickConnectManagerForL;
import com.bridatix.asp.util.UiUtils;

public abstract class ASPQuickConnectManager {

    // ---------- LISTENER ----------
    public interface ASPQuickConnectListener {
        public void onItemSelected();
    }

    /**
     * The single app listener shared by every subclass; registering a new one replaces the old one
     * instead of adding to it.
     */
    private ASPQuickConnectListener listener;

    protected ASPQuickConnectListener getListener() {
        return listener;
    }

    protected void setListener(ASPQuickConnectListener listener) {
        this.listener = listener;
    }

    // ---------- AVAILABILITY ----------
    public static boolean canUseBezelManager() {
        // Detects the bezel interaction SDK by loading its class by name, so nothing from the SDK
        // is touched when it is absent.
        boolean available;
        try {
            Class.forName("com.samsung.android.sdk.look.bezelinteraction.SlookBezelInteraction");
            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        return available;
    }

    public static boolean canUseBezelStub() {
        boolean available;
        try {
            Class.forName("com.samsung.android.bezelinteraction.IBezelManager$Stub");
            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        return available;
    }

    // ---------- CONSTRUCTION ----------
    public static ASPQuickConnectManager createQuickConnectManager(Activity activity) {
        // A null activity yields null rather than an exception, so callers must null-check the
        // result.
        if (activity == null) {
            return null;
        }

        // Only the platform version decides; neither canUse probe is consulted here.
        return UiUtils.isLOrLater() ? new ASPQuickConnectManagerForL(activity) : new ASPQuickConnectManagerBeforeL(activity);
    }

    // ---------- BASE CLASS METHODS ----------
    public abstract void registerListener(ASPQuickConnectListener listener);

    public abstract void unregisterListener(ASPQuickConnectListener listener);
}
