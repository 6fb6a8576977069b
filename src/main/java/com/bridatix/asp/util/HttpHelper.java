/*
 * Sends HTTP requests whose responses are JSON objects, through one shared instance whose
 * constructor installs a process-wide CookieManager, so cookies from any response are kept in
 * cookieStore and sent on later HttpURLConnection requests. The public sendRestRequest sends no
 * body, while the private overloads can add a UTF-8 payload with a content type and Guid/Token
 * headers. Any status other than 200 becomes an IOException, and clearCookies empties the shared
 * store.
 */
package com.bridatix.asp.util;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    public static final String FORM_URL_ENCODEDED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final String TAG = "mfl_HttpHelper";
    private static final AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_TRANSPORT;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Holder class: the singleton is built, and the default CookieHandler replaced, only when
     * getInstance first touches it.
     */
    private static class InstanceHolder {
        private static final HttpHelper sInstance = new HttpHelper();
    }

    @SuppressWarnings("PMD.AccessorClassGeneration")
    public static HttpHelper getInstance() {
        return InstanceHolder.sInstance;
    }

    public final CookieStore cookieStore;

    private HttpHelper() {
        CookieManager cookieManager = new CookieManager();
        // Replaces the JVM-wide default, so every HttpURLConnection in the process, not only those
        // opened here, shares this cookie store.
        CookieHandler.setDefault(cookieManager);
        cookieStore = cookieManager.getCookieStore();
    }

    public JSONObject sendRestRequest(final URL url) throws IOException, JSONException {
        return sendRestRequest(url, null, null);
    }

    private JSONObject sendRestRequest(final URL url, final String requestPayload, final String requestPayloadContentType) throws IOException, JSONException {
        return sendRestRequest(url, requestPayload, requestPayloadContentType, null, null);
    }

    /**
     * Sends an http rest request with optional payload and returns the response. An exception is thrown if a non-200 response code is received.
     */
    private JSONObject sendRestRequest(final URL url, final String requestPayload, final String requestPayloadContentType, final String guid,
                                       final String token) throws IOException, JSONException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // With a null or empty payload nothing is written and the request keeps its default
            // method; setting doOutput makes HttpURLConnection send POST instead.
            if (StringUtils.isNotEmpty(requestPayload)) {
                connection.setDoOutput(true);
                if (StringUtils.isNotEmpty(requestPayloadContentType)) {
                    connection.addRequestProperty("Content-Type", requestPayloadContentType + "; charset=UTF-8");
                }
                // The Guid and Token headers are only added when there is a payload to send.
                if (StringUtils.isNotEmpty(guid)) {
                    connection.addRequestProperty("Guid", guid);
                }
                if (StringUtils.isNotEmpty(token)) {
                    connection.addRequestProperty("Token", token);
                }
                final byte[] bytes = requestPayload.getBytes(UTF_8);
                // The length is the UTF-8 byte count, not the string length: a payload of "é" is
                // one char but two bytes, so the fixed length is 2.
                connection.setFixedLengthStreamingMode(bytes.length);
                final OutputStream outputStream = connection.getOutputStream();
                outputStream.write(bytes);
                outputStream.flush();
            }

            final int responseCode = connection.getResponseCode();
            // Only exactly 200 counts as success; 201 or 204 also throw here.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Received " + responseCode + " response for request to " + url + ": " + connection.getResponseMessage());
            } else {
                final String jsonString = IOUtils.toString(connection.getInputStream(), "UTF-8");
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    com.sec.pcw.util.Log.v(TAG, "::sendRestRequest: Received http response for request to " + url + ":\n" + jsonString);
                }
                // Throws JSONException when the body is not a single JSON object, for example a
                // JSON array.
                return new JSONObject(jsonString);
            }
        } finally {
            connection.disconnect();
        }
    }

    public void clearCookies() {
        cookieStore.removeAll();
    }
}
