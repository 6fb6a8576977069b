/*
 * Uploads the server's log folder on a repeating timer driven by a main-looper Handler.
 * onServerRunning or setPeriod arms the timer. Each firing starts an upload thread and re-arms for
 * the next period, and stop removes the pending firing. uploadNow can also be called directly; it
 * looks up the bss host on every call and never touches the Handler.
 */
package com.sec.pcw.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.asp.util.RemoteLogger;
import com.sec.pcw.service.utility.UtilityPlugin;
import com.sec.pcw.util.Logger;

import java.io.File;

/**
 * Sends the node server's archived logs ("server_&lt;time&gt;.log" in &lt;files&gt;/server/log) to the bss host of
 * the access region, every period minutes (default 360) and on demand; each upload runs off the main thread.
 */
public class ArchivedLogUploader {
    private static final String TAG = ArchivedLogUploader.class.getSimpleName();
    private static final String LOG_NAME = "server";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int periodMinutes = 360;

    private final Runnable upload = new Runnable() {
        @Override
        public void run() {
            uploadNow();
            // Re-arming right after the upload thread starts keeps each interval independent of
            // how long the upload takes.
            schedule();
        }
    };

    public ArchivedLogUploader(Context context) {
        this.context = context;
    }

    File getLogDir() {
        return new File(context.getFilesDir(), "server/log");
    }

    public void onServerRunning() {
        schedule();
    }

    public void schedule() {
        // Removing any pending post first means repeated calls keep a single timer; e.g.
        // setPeriod(60) replaces a 360-minute wait with a 60-minute one counted from now.
        handler.removeCallbacks(upload);
        handler.postDelayed(upload, periodMinutes * 60 * 1000L);
    }

    public void setPeriod(int minutes) {
        if (minutes > 0) {
            periodMinutes = minutes;
            schedule();
        }
    }

    public void uploadNow() {
        new Thread("ArchivedLogUploader") {
            @Override
            public void run() {
                String host = UtilityPlugin.getAccessUrl("bss", UtilityPlugin.getAccessRegion(context));
                int sent = new RemoteLogger(context, "https://" + host + "/upload", getLogDir().getPath(), LOG_NAME).uploadLogs();
                Logger.info(TAG, "uploaded " + sent + " server logs");
            }
        }.start();
    }

    public void stop() {
        handler.removeCallbacks(upload);
    }
}
