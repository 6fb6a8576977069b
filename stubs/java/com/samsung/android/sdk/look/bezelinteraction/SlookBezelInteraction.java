// Stand-in for the bezel gesture SDK (com.samsung.android.sdk.look.bezelinteraction.SlookBezelInteraction); outside SDK.
// It keeps its listeners and hands the gesture (performBezelGesture) to them.
package com.samsung.android.sdk.look.bezelinteraction;

import android.content.Context;

import com.samsung.android.bezelinteraction.BezelEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SlookBezelInteraction {

    public interface BezelListener {
        void onItemSelected(BezelEvent event);
    }

    private final List<BezelListener> mListeners = new CopyOnWriteArrayList<BezelListener>();

    public SlookBezelInteraction(Context context) {
    }

    public void registerListener(BezelListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(BezelListener listener) {
        mListeners.remove(listener);
    }

    /** The user's bezel gesture. */
    public void performBezelGesture() {
        BezelEvent event = new BezelEvent();
        for (BezelListener listener : mListeners) {
            listener.onItemSelected(event);
        }
    }
}
