/*
 * Sends one HTTP request per call on a new thread and returns at once. cancelRequest sends a
 * DELETE with no body, and resumeRequest sends a PUT with the body encoded as UTF-8. The outcome,
 * either a status code or an exception, only reaches the log.
 */
package com.sec.pcw.server.event;

import com.sec.pcw.log.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Acts on a transfer request of the local server from a notification button: cancel = DELETE of the request's URL,
 * resume = PUT of the given body to it; each off the caller's thread.
 */
public class AllshareDeviceHelper {
    private static final String TAG = AllshareDeviceHelper.class.getSimpleName();

    public static void cancelRequest(String requestUrl) {
        send("DELETE", requestUrl, null);
    }

    public static void resumeRequest(String requestUrl, String body) {
        send("PUT", requestUrl, body);
    }

    private static void send(final String method, final String url, final String body) {
        // A null URL sends nothing and starts no thread.
        if (url == null) {
            return;
        }
        new Thread("AllshareDeviceHelper") {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Output is enabled only when there is a body, so a DELETE goes out without
                    // one.
                    if (body != null) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // getResponseCode sends the request and waits for the answer, with connecting
                    // and reading each bounded by the 10-second timeouts above.
                    Logger.info(TAG, method + " " + url + " -> " + conn.getResponseCode());
                } catch (Exception e) {
                    Logger.error(TAG, method + " " + url + ": " + e);
                } finally {
                    // The connection is released on success and failure alike.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }
}
