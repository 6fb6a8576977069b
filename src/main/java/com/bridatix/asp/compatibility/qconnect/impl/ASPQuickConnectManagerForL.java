/*
 * Newer-platform quick-connect adapter that gets the system "quickconnect" service lazily on
 * registration. It relays each selection through one bridge listener to the app listener held by
 * the base class. Unregistering detaches the bridge and drops the service reference.
 */
package com.bridatix.asp.compatibility.qconnect.impl;

import android.app.Activity;

import com.bridatix.asp.compatibility.qconnect.ASPQuickConnectManager;
import com.samsung.android.quickconnect.QuickConnectManager;

public class ASPQuickConnectManagerForL extends ASPQuickConnectManager {
    private QuickConnectManager mManager = null;
    private QuickConnectManager.QuickConnectListener mListener = null;
    private Activity mActivity = null;

    public ASPQuickConnectManagerForL(Activity activity) {
        mActivity = activity;

        // One bridge instance lives for the whole object, so the same listener object is
        // registered and unregistered with the service.
        mListener = new QuickConnectManager.QuickConnectListener() {
            @Override
            public void onItemSelected() {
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
        if (mManager == null) {
            // Fetched on first registration or after unregisterListener has cleared it; the result
            // is cast directly to the service type.
            mManager = (QuickConnectManager) mActivity.getSystemService("quickconnect");
        }

        // When the service is unavailable, getSystemService gives null and nothing is registered,
        // yet the app listener is still stored.
        if (listener != null && mManager != null) {
            mManager.registerListener(mListener);
        }
    }

    @Override
    public void unregisterListener(ASPQuickConnectListener listener) {
        setListener(null);

        if (mManager != null && mListener != null) {
            mManager.unregisterListener(mListener);
        }

        // Clearing the reference makes the next registerListener fetch the service again.
        mManager = null;
    }
}
