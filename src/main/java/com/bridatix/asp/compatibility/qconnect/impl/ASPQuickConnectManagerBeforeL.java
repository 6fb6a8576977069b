/*
 * Older-platform quick-connect adapter built on the bezel interaction SDK. It creates the SDK
 * manager and one bridge listener up front, and the bridge forwards each bezel selection to the
 * app listener held by the base class.
 */
package com.bridatix.asp.compatibility.qconnect.impl;

import android.app.Activity;

import com.bridatix.asp.compatibility.qconnect.ASPQuickConnectManager;
import com.samsung.android.bezelinteraction.BezelEvent;
import com.samsung.android.sdk.look.bezelinteraction.SlookBezelInteraction;

public class ASPQuickConnectManagerBeforeL extends ASPQuickConnectManager {
    private SlookBezelInteraction mManager = null;
    private SlookBezelInteraction.BezelListener mListener = null;
    private Activity mActivity = null;

    public ASPQuickConnectManagerBeforeL(Activity activity) {
        mActivity = activity;
        // The SDK manager is built eagerly, so constructing this class needs the bezel SDK classes
        // to be loadable.
        mManager = new SlookBezelInteraction(mActivity);

        mListener = new SlookBezelInteraction.BezelListener() {
            @Override
            public void onItemSelected(BezelEvent bezelevent) {
                // The app listener is looked up on each event, so clearing it through
                // setListener(null) silences callbacks even while the bridge is still registered.
                ASPQuickConnectListener listener = getListener();
                if (listener != null) {
                    listener.onItemSelected();
                }
            }
        };
    }

    @Override
    public void registerListener(ASPQuickConnectListener listener) {
        setListener(listener);

        // A null listener is stored but nothing is registered with the SDK.
        if (listener != null) {
            mManager.registerListener(mListener);
        }
    }

    @Override
    public void unregisterListener(ASPQuickConnectListener listener) {
        // The app listener is cleared before detaching, so an event that arrives in between is
        // dropped instead of delivered.
        setListener(null);

        if (mManager != null && mListener != null) {
            mManager.unregisterListener(mListener);
        }
    }
}
