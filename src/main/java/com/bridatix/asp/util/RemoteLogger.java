package com.bridatix.asp.util;

import android.content.Context;

import com.sec.pcw.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/**
 * Sends the finished files of a rotating log to a server. Finished files are those the writer has
 * rotated aside as "&lt;name&gt;_&lt;time&gt;.log" in the log folder; the file still being written
 * ("&lt;name&gt;.log") stays. Each file goes in its own POST, oldest first, and is deleted once the
 * server accepts it (2xx); the first failure stops the run, so the rest wait for the next one.
 */
public class RemoteLogger {

    private static final String TAG = "mfl_RemoteLogger";
    private static final int TIMEOUT_MS = 30 * 1000;

    private final String serverUrl;
    private final File logDir;
    private final String logName;

    public RemoteLogger(Context context, String serverUrl, String logPath, String logName) {
        this.serverUrl = serverUrl;
        this.logDir = new File(logPath);
        this.logName = logName;
    }

    /**
     * @return the number of files sent
     */
    public int uploadLogs() {
        File[] files = logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().startsWith(logName + "_") && file.getName().endsWith(".log");
            }
        });
        if (files == null) {
            return 0;
        }
        // the time in the names sorts them oldest first
        Arrays.sort(files);
        int sent = 0;
        for (File file : files) {
            if (!post(file)) {
                break;
            }
            if (!file.delete()) {
                Log.w(TAG, "::uploadLogs: could not delete " + file);
            }
            sent++;
        }
        return sent;
    }

    private boolean post(File file) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            conn.setFixedLengthStreamingMode((int) file.length());
            in = new FileInputStream(file);
            out = conn.getOutputStream();
            IOUtils.copy(in, out);
            out.close();
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                Log.w(TAG, "::post: " + file.getName() + " refused: " + code);
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "::post: " + file.getName() + " to " + serverUrl + ": " + e);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
