// Stand-in for the face-detection service client (com.samsung.android.smartface.SmartFaceManager); outside SDK.
// A plain host service: it keeps which service type runs and hands the face results it is given
// (reportFaceInfo, played by the start or a test in place of the camera) to the listener while that type runs.
package com.samsung.android.smartface;

public class SmartFaceManager {

    public interface SmartFaceInfoListener {
        void onInfo(FaceInfo info, int serviceType);
    }

    private static SmartFaceManager sInstance;

    private SmartFaceInfoListener mListener;
    private int mServiceType = -1;

    private SmartFaceManager() {
    }

    public static synchronized SmartFaceManager getSmartFaceManager() {
        if (sInstance == null) {
            sInstance = new SmartFaceManager();
        }
        return sInstance;
    }

    public synchronized void setListener(SmartFaceInfoListener listener) {
        mListener = listener;
    }

    public synchronized void start(int serviceType) {
        mServiceType = serviceType;
    }

    public synchronized void stop() {
        mServiceType = -1;
    }

    /** A face result from the camera; reaches the listener only while a service type runs. */
    public void reportFaceInfo(FaceInfo info) {
        SmartFaceInfoListener listener;
        int type;
        synchronized (this) {
            listener = mListener;
            type = mServiceType;
        }
        if (listener != null && type >= 0) {
            listener.onInfo(info, type);
        }
    }
}
