package com.sec.pcw.service.push;

import android.content.Context;

import com.sec.pcw.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP requests of the agent (e.g. to the local node server). */
public class HttpRequestHelper {
    private static final String TAG = HttpRequestHelper.class.getSimpleName();

    public HttpRequestHelper(Context context) {
    }

    /** @return the response body, or null when the request fails */
    public static String sendPost(String url, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    response.write(buffer, 0, n);
                }
                in.close();
            }
            return response.toString("UTF-8");
        } catch (Exception e) {
            Logger.error(TAG, "sendPost " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
