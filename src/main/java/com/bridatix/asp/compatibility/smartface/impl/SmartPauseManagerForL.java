/*
 * Same play and pause bridge as the older variant, but for the newer smart face package. A lookup
 * by class name decides availability. A background thread starts the manager after a generation
 * check under startLock, and pause reports are ignored from a successful start until the first
 * play report.
 */
package com.bridatix.asp.compatibility.smartface.impl;

import com.bridatix.asp.smartface.SmartPauseManager;
import com.samsung.android.smartface.FaceInfo;
import com.samsung.android.smartface.SmartFaceManager;
import com.sec.pcw.util.Log;

public class SmartPauseManagerForL extends SmartPauseManager {
    protected static final String TAG = "mfl_SmartPauseManagerForL";
    
    /**
     * Suppresses pause events between a successful start and the next play report. It is written
     * outside startLock, both from the start thread and from the listener.
     */
    private boolean ignorePauseEvents = false;
    private final Object startLock = new Object();
    /**
     * Incremented by each start and each stop, and a start thread calls manager.start only if the
     * generation it captured is still current.
     */
    private int startGeneration = 0;
    private boolean smartFaceAvailable;
    private SmartFaceManager manager;

    public SmartPauseManagerForL() {
        boolean avail;
        try {
            Class.forName("com.samsung.android.smartface.SmartFaceManager");
            avail = true;
        } catch (ClassNotFoundException e) {
            avail = false;
        }
        
        smartFaceAvailable = avail;
        if (!smartFaceAvailable) {
            // With the class absent, the manager stays null and isSmartFaceAvailable stays false,
            // so nothing else touches the service.
            return;
        }
        
        manager = SmartFaceManager.getSmartFaceManager();
        if (manager != null) {
            manager.setListener(new MySmartFaceListener());
        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "init: Get SmartFaceManager failed. available: " + smartFaceAvailable);
            }
        }
    }

    @Override
    public void start() {
        if (isSmartFaceAvailable()) {
            final int generation;
            synchronized (startLock) {
                // Example: two quick starts take generations 1 and 2, and only the thread holding
                // 2 passes the check and starts the manager.
                generation = ++startGeneration;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // service type 2: pause on talking
                        synchronized (startLock) {
                            if (generation != startGeneration) {
                                return;
                            }
                            manager.start(2);
                        }
                        // Set after the lock is released, so a stop can run between manager.start
                        // and this assignment.
                        ignorePauseEvents = true;
                    } catch (Exception e) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) {
                            Log.d(TAG, "init: Get SmartFaceManager failed. " + e.getMessage());
                        }
                        // A failure inside the thread disables the manager for all later start and
                        // stop calls.
                        smartFaceAvailable = false;
                    } catch (Error e) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) {
                            Log.d(TAG, "init: Get SmartFaceManager failed. available: " + e.getMessage());
                        }
                        smartFaceAvailable = false;
                    }
                }
            }).start();
        }
    }

    @Override
    public void stop() {
        synchronized (startLock) {
            // Only the counter update is locked here; manager.stop runs outside startLock, so it
            // can run while a start thread is inside manager.start.
            startGeneration++;
        }
        if (isSmartFaceAvailable()) {
            manager.stop();
        }
    }

    @Override
    protected boolean isSmartFaceAvailable() {
        return smartFaceAvailable && manager != null;
    }

    private class MySmartFaceListener implements SmartFaceManager.SmartFaceInfoListener {
        public void onInfo(FaceInfo data, int service_type) {
            SmartPauseListener listener = getListener();

            // Only service type 2 reports reach the listener.
            if (listener == null || service_type != 2) {
                // Nothing to do.
                return;
            }

            // needToPause 0 clears the ignore flag and asks the listener to play. 1 asks it to
            // pause unless pauses are being ignored. Any other value does nothing.
            switch (data.needToPause) {
                case 0:
                    ignorePauseEvents = false;
                    listener.onSmartPauseNeedToPlay();
                    break;
                case 1:
                    if (ignorePauseEvents) {
                        // Nothing to do.
                    } else {
                        listener.onSmartPauseNeedToPause();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
