package com.sec.pcw.util;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection data a start of the node server carries (extra "Connection") as the JSON body of its
 * /api/pCloud/device/connection request: JSON is passed on, "key=value&amp;..." becomes a JSON object.
 */
public class ConnectionDataUtil {

    public static String toRequestBody(String connectionData) {
        if (connectionData == null) {
            return null;
        }
        String data = connectionData.trim();
        try {
            if (data.startsWith("{")) {
                return new JSONObject(data).toString();
            }
            Uri query = new Uri.Builder().encodedQuery(data).build();
            JSONObject body = new JSONObject();
            for (String key : query.getQueryParameterNames()) {
                body.put(key, query.getQueryParameter(key));
            }
            return body.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
