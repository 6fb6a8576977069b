// Stand-in for the DLNA framework's image view controller (com.sec.android.allshare.media.ViewController);
// outside SDK. It keeps the connection, zoom and centre the app drives.
package com.sec.android.allshare.media;

import android.os.Handler;
import android.os.Looper;

import com.sec.android.allshare.ERROR;

public class ViewController {

    public interface IEventListener {
        void onDisconnected(ViewController controller, ERROR error);
    }

    public interface IResponseListener {
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private IEventListener mEventListener;
    private int mZoomPercent = 100;
    private int mAngle;
    private int mCenterX;
    private int mCenterY;

    ViewController() {
    }

    public synchronized void connect() {
        mConnected = true;
    }

    public void disconnect() {
        final IEventListener listener;
        synchronized (this) {
            if (!mConnected) {
                return;
            }
            mConnected = false;
            listener = mEventListener;
        }
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnected(ViewController.this, ERROR.SUCCESS);
                }
            });
        }
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void setEventListener(IEventListener listener) {
        mEventListener = listener;
    }

    public void setResponseListener(IResponseListener listener) {
    }

    /** Zooms by percent of the current zoom around (x, y) of a w x h view. */
    public synchronized void zoom(int x, int y, int percent, int angle, int width, int height) {
        // In this stub, zoom only changes the stored values. The AllShare view controller instead
        // sends the zoom to the connected renderer.
        if (mConnected && percent > 0) {
            mZoomPercent = mZoomPercent * percent / 100;
            mAngle = angle;
            mCenterX = x;
            mCenterY = y;
        }
    }

    public synchronized void move(int x, int y, boolean releasePivot) {
        if (mConnected) {
            mCenterX = x;
            mCenterY = y;
        }
    }

    public synchronized int getZoomPercent() {
        return mZoomPercent;
    }
}
