// Stand-in for the quick-connect system service client (com.samsung.android.quickconnect.QuickConnectManager); outside SDK.
// Stock Android has no "quickconnect" service, so getSystemService gives null and the app registers nothing; the
// class keeps its listeners and hands the gesture (performQuickConnect) to them.
package com.samsung.android.quickconnect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QuickConnectManager {

    public interface QuickConnectListener {
        void onItemSelected();
    }

    private final List<QuickConnectListener> mListeners = new CopyOnWriteArrayList<QuickConnectListener>();

    public void registerListener(QuickConnectListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(QuickConnectListener listener) {
        mListeners.remove(listener);
    }

    /** The user's quick-connect gesture. */
    public void performQuickConnect() {
        for (QuickConnectListener listener : mListeners) {
            listener.onItemSelected();
        }
    }
}
