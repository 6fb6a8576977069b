/*
 * Runs a background service that watches the media store for new photos or videos while auto
 * upload is enabled and wakes the platform's local sync with a permission-protected broadcast.
 * Each start checks the settings in AutoUploadManager again: if uploading cannot run, the service
 * stops itself; otherwise it replaces its content observers to match the selected content type.
 * Each observer sends at most one broadcast per two seconds and defers a burst to a single delayed
 * retry on the service's handler.
 */
package com.bridatix.asp.autoupload;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadMediaWatcherService extends Service {
    private final static Logger logger = LoggerFactory.getLogger(AutoUploadMediaWatcherService.class);

    /**
     * Minimum gap, 2000 ms, between two wake broadcasts from the same observer.
     */
    private final static long BROADCAST_TIME_THRESHOLD = TimeUnit.SECONDS.toMillis(2);

    private Handler mHandler;
    private MediaContentObserver mPhotoObserver;
    private MediaContentObserver mVideoObserver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_STICKY;
        AutoUploadManager manager = AutoUploadManager.getInstance(this);

        // START_NOT_STICKY on these paths keeps the system from restarting a service that would
        // stop again at once.
        if (!manager.isEnabled() || manager.getContentType() == AutoUploadManager.ContentType.PHOTO_VIDEO_UNKNOWN) {
            logger.trace("Ignoring intent {} because auto upload is disabled", intent);
            result = START_NOT_STICKY;
        } else if (manager.getAutoUploadDevice() == null) {
            logger.trace("Ignoring intent {} because there is no auto upload device", intent);
            result = START_NOT_STICKY;
        }

        if (result == START_NOT_STICKY) {
            stopSelf();
        } else {
            pickObservers();
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread running onCreate(), so observer callbacks and delayed retries run
        // there too.
        mHandler = new Handler();
    }

    /**
     * Observes the media tables of the current content type (again on each start, so a content
     * type changed while enabled takes effect).
     */
    private void pickObservers() {
        stopObservers();
        final AutoUploadManager manager = AutoUploadManager.getInstance(this);
        final AutoUploadManager.ContentType contentType = manager.getContentType();
        if (contentType == AutoUploadManager.ContentType.PHOTO_ONLY || contentType == AutoUploadManager.ContentType.PHOTO_VIDEO) {
            mPhotoObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            mPhotoObserver.startObserving();
        } else {
            mPhotoObserver = null;
        }
        if (contentType == AutoUploadManager.ContentType.VIDEO_ONLY || contentType == AutoUploadManager.ContentType.PHOTO_VIDEO) {
            mVideoObserver = new MediaContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            mVideoObserver.startObserving();
        } else {
            mVideoObserver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopObservers();
        // Drops pending delayed retries so none runs after the service is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void stopObservers() {
        if (mPhotoObserver != null) {
            mPhotoObserver.stopObserving();
        }
        if (mVideoObserver != null) {
            mVideoObserver.stopObserving();
        }
    }

    private class MediaContentObserver extends ContentObserver implements Runnable {

        private final Uri mUri;
        private long mLastBroadcastSentTime = 0;

        public MediaContentObserver(Uri uri) {
            // Passing the handler makes onChange() run on the same thread as the delayed retries,
            // so mLastBroadcastSentTime is only touched there.
            super(mHandler);

            mUri = uri;
        }

        public void startObserving() {
            // false: only the table URI itself is watched, not its descendant URIs.
            getContentResolver().registerContentObserver(mUri, false, this);
        }

        public void stopObserving() {
            getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            final long current = SystemClock.elapsedRealtime();

            // Example: a broadcast at 10000 ms and a change at 10500 ms fail this test, so a retry
            // is posted for 1500 ms later; at 12000 ms it sends one broadcast covering the burst.
            if (mLastBroadcastSentTime + BROADCAST_TIME_THRESHOLD <= current) {
                mLastBroadcastSentTime = current;

                Intent intent = new Intent("com.samsung.android.sdk.samsunglink.BROADCAST_WAKE_DO_LOCAL_SYNC");
                getApplicationContext().sendBroadcast(intent, "com.samsung.android.sdk.samsunglink.permission.PRIVATE_ACCESS");
            } else if (!selfChange) {
                // Removing first keeps at most one pending retry however many changes arrive.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, (mLastBroadcastSentTime + BROADCAST_TIME_THRESHOLD - current));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Passing true means a retry that lands too early sends nothing and posts no further
            // retry.
            onChange(true);
        }
    }
}
