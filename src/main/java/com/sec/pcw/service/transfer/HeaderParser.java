package com.sec.pcw.service.transfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** Reads the server's description of an upload: {"method","url","headers":{name:value}}. */
public class HeaderParser {

    public static TransferRequest parse(String requestHeaders) throws JSONException {
        return read(requestHeaders, new TransferRequest());
    }

    static <R extends TransferRequest> R read(String text, R request) throws JSONException {
        JSONObject json = new JSONObject(text);
        request.url = json.getString("url");
        request.method = json.optString("method", request.method);
        JSONObject headers = json.optJSONObject("headers");
        if (headers != null) {
            for (Iterator<String> names = headers.keys(); names.hasNext();) {
                String name = names.next();
                request.headers.put(name, headers.getString(name));
            }
        }
        return request;
    }
}
