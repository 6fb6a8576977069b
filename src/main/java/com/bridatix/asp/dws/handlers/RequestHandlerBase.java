package com.bridatix.asp.dws.handlers;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Common parts of the device web server's handlers.
 */
public abstract class RequestHandlerBase {

    /**
     * Sets the headers that describe the content being served: its type, that byte ranges are
     * accepted, and that the answer must not be cached.
     */
    protected void setContentHeaders(final HttpRequest request, final HttpResponse response, final String contentType) {
        if (contentType != null) {
            response.setHeader("Content-Type", contentType);
        }
        response.setHeader("Accept-Ranges", "bytes");
        response.setHeader("Cache-Control", "no-cache");
    }
}
