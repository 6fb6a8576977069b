// Stand-in for the mini-mode (floating app window) host's client (com.sec.minimode.client.MiniModeController);
// outside SDK. A plain host: it keeps, across its clients, each mini app's window (position, size, active flag),
// saved state and callback, the last position a window was placed at, and tells the other active mini apps when one
// takes the focus.
package com.sec.minimode.client;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;

import com.sec.android.app.minimode.aidl.MiniModeCallback;

import java.util.HashMap;
import java.util.Map;

public class MiniModeController {

    private static final class Window {
        MiniModeCallback callback;
        Bundle state;
        boolean active;
        final Rect rect = new Rect();
    }

    private static final Map<ComponentName, Window> sWindows = new HashMap<ComponentName, Window>();
    private static Rect sLastPosition;

    private ComponentName mClient;

    public MiniModeController(Context context) {
    }

    private static Window window(ComponentName name) {
        Window w = sWindows.get(name);
        if (w == null) {
            w = new Window();
            sWindows.put(name, w);
        }
        return w;
    }

    public Rect getLastPosition() {
        synchronized (sWindows) {
            return sLastPosition != null ? new Rect(sLastPosition) : null;
        }
    }

    /** True when another active mini app's window starts at (x, y). */
    public boolean isOccupied(int x, int y) {
        synchronized (sWindows) {
            for (Map.Entry<ComponentName, Window> e : sWindows.entrySet()) {
                Window w = e.getValue();
                if (w.active && !e.getKey().equals(mClient) && w.rect.left == x && w.rect.top == y) {
                    return true;
                }
            }
            return false;
        }
    }

    public Bundle loadState(ComponentName name) {
        synchronized (sWindows) {
            Window w = sWindows.get(name);
            return w != null ? w.state : null;
        }
    }

    public void saveState(ComponentName name, Bundle state) {
        synchronized (sWindows) {
            window(name).state = state;
        }
    }

    public void registerCallback(MiniModeCallback callback, ComponentName name) {
        synchronized (sWindows) {
            mClient = name;
            window(name).callback = callback;
        }
    }

    public void unregisterCallback(MiniModeCallback callback) {
        synchronized (sWindows) {
            for (Window w : sWindows.values()) {
                if (w.callback == callback) {
                    w.callback = null;
                }
            }
        }
    }

    /** An app that becomes active takes the focus; the other active apps lose it. */
    public void setActive(ComponentName name, boolean active) {
        Map<MiniModeCallback, Boolean> focus = new HashMap<MiniModeCallback, Boolean>();
        synchronized (sWindows) {
            mClient = name;
            Window w = window(name);
            w.active = active;
            if (active) {
                for (Map.Entry<ComponentName, Window> e : sWindows.entrySet()) {
                    Window other = e.getValue();
                    if (other.callback != null && (other == w || other.active)) {
                        focus.put(other.callback, other == w);
                    }
                }
            }
        }
        for (Map.Entry<MiniModeCallback, Boolean> f : focus.entrySet()) {
            try {
                f.getKey().onFocusChanged(name, f.getValue());
            } catch (RemoteException ignored) {
            }
        }
    }

    /** Places this client's window and remembers the place for the next window. */
    public void setPosition(int x, int y) {
        synchronized (sWindows) {
            if (mClient != null) {
                window(mClient).rect.offsetTo(x, y);
            }
            Rect r = mClient != null ? window(mClient).rect : new Rect(x, y, x, y);
            sLastPosition = new Rect(r);
        }
    }

    /** Moves this client's window while it is being dragged. */
    public void updatePosition(int x, int y) {
        synchronized (sWindows) {
            if (mClient != null) {
                window(mClient).rect.offsetTo(x, y);
            }
        }
    }

    public void setSize(int width, int height) {
        synchronized (sWindows) {
            if (mClient != null) {
                Rect r = window(mClient).rect;
                r.right = r.left + width;
                r.bottom = r.top + height;
            }
        }
    }

    /** The client leaves: its window is no longer active. */
    public void release() {
        synchronized (sWindows) {
            if (mClient != null) {
                window(mClient).active = false;
            }
        }
    }
}
