/*
 * Parses the query string of a request's URI once into a map and offers lookups with defaults.
 * When a name appears more than once, the last value wins.
 */
package com.bridatix.asp.dws;

import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The list parameters of a device web server request's query: start (first index, default 0),
 * count (default -1, all), sort, filter and fields (comma-separated column names).
 */
public class RequestParams {

    private final Map<String, String> params = new HashMap<String, String>();

    public RequestParams(HttpRequest request) {
        // The request line's URI is usually a path with a query, like /api/...?start=10&count=20;
        // URI.create parses it and URLEncodedUtils decodes the query as UTF-8. A malformed URI
        // makes URI.create throw IllegalArgumentException.
        for (NameValuePair pair : URLEncodedUtils.parse(URI.create(request.getRequestLine().getUri()), "UTF-8")) {
            params.put(pair.getName(), pair.getValue());
        }
    }

    public String getFilter() {
        return params.get("filter");
    }

    public int getStartIndex() {
        return getInt("start", 0);
    }

    public int getCount() {
        return getInt("count", -1);
    }

    public String getSortOrder() {
        return params.get("sort");
    }

    public String getFields() {
        return params.get("fields");
    }

    private int getInt(String name, int defaultValue) {
        try {
            // A missing value is null, which parseInt rejects with NumberFormatException, so
            // absent and non-numeric values both fall back to the default.
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
