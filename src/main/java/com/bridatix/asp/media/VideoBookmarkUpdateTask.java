/*
 * Records a video playback bookmark, and optionally a duration, off the caller's thread. The
 * static entry point queues a task on the shared executor. The task first writes the values to the
 * app's per-device video table. It then passes them on according to the device's transport type:
 * an HTTP PUT over a peer-specific client for SLINK devices, or a platform media store update for
 * the local device. Device ids not found in the data model are ignored.
 */
package com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.nts.NTSUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.httpcomp.client.NtclDefaultHttpClient;

public class VideoBookmarkUpdateTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("mfl_VideoBookmarkUpdateTask");

    private final String mSourceMediaId;
    private final long mBookmark;
    private final long mDuration;
    private final int mDeviceId;

    /**
     * Returns at once; the update runs later on the ExecutorService bound in ServiceLocator, so
     * callers never learn whether it succeeded.
     */
    public static void updateVideoBookmark(int deviceId, String sourceMediaId, long bookmark, long duration) {
        VideoBookmarkUpdateTask task = new VideoBookmarkUpdateTask(deviceId, sourceMediaId, bookmark, duration);
        ExecutorService executorService = ServiceLocator.get(ExecutorService.class);
        executorService.execute(task);
    }

    private VideoBookmarkUpdateTask(int deviceId, String sourceMediaId, long bookmark, long duration) {
        mDeviceId = deviceId;
        mSourceMediaId = sourceMediaId;
        mBookmark = bookmark;
        mDuration = duration;
    }

    @Override
    public void run() {
        final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        // The device is looked up when the task runs, so a device removed after queuing turns the
        // task into a no-op.
        final IDevice device = dataModel.getDeviceById(mDeviceId);

        if (device == null) {
            // nothing to do!
            return;
        }
        IASPApplication app = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        ContentResolver cr = app.getContentResolver();
        // One selection argument serves both updates; in the local media store update the source
        // media id is matched against the _ID column.
        String[] args = new String[] {
                mSourceMediaId
        };
        ContentValues cv = new ContentValues();
        cv.put("bookmark", mBookmark);
        // A zero or negative duration leaves any stored duration unchanged.
        if (mDuration > 0) {
            cv.put("duration", mDuration);
        }
        cr.update(ASPMediaStore.Video.Media.getContentUriForDevice(mDeviceId), cv,
                "source_media_id=?", args);

        // Transport types other than SLINK and LOCAL get only the per-device table update above.
        if (device.getDeviceTransportType() == SlinkDeviceTransportType.SLINK) {
            updateRemoteAspBookmark(device);
        } else if (device.getDeviceTransportType() == SlinkDeviceTransportType.LOCAL) {
            // The same ContentValues is reused, so the media store row receives the bookmark, the
            // duration when positive, and date_modified in whole seconds, e.g. 12345678 ms becomes
            // 12345.
            cv.put("date_modified", System.currentTimeMillis() / 1000);
            cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv,
                    MediaStore.MediaColumns._ID + "=?", args);
        }

    }

    private void updateRemoteAspBookmark(IDevice device) {
        // Integer division by 1000 truncates the bookmark in the URL path, e.g. 95500 becomes 95.
        final String url = ServiceLocator.get(NTSUtils.class).buildNtsUrl("/api/pCloud/device/media/video/clips/bookmark/" + mSourceMediaId + "/" + (mBookmark / 1000));
        // Create a new ntcl client for the specific peer
        HttpClient httpClient = new NtclDefaultHttpClient(device.getPeerId());

        HttpPut httpPut = new HttpPut(url);

        try {
            LOGGER.trace("Updating remote bookmark: " + url);
            // Only the status line is logged; IOExceptions are logged at trace level and are
            // neither retried nor reported to the caller.
            HttpResponse response = httpClient.execute(httpPut);
            StatusLine statusLine = response.getStatusLine();

            LOGGER.trace("Got response status line: " + statusLine);
        } catch (IOException ioe) {
            LOGGER.trace("Error in executing request", ioe);
        } finally {
            // Release the connection.
            httpClient.getConnectionManager().shutdown();
        }

    }
}
