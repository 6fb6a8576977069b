/*
 * Static setup for Apache HttpClient instances: gzip support is two interceptors registered on the
 * given client, one adding a header to outgoing requests and one swapping the entity of incoming
 * responses.
 */
package com.bridatix.asp.common.util;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * Setup shared by the app's HTTP clients.
 */
public final class DefaultHttpClientHelper {

    /**
     * Only static helpers here, so no instances.
     */
    private DefaultHttpClientHelper() {
    }

    /** Asks servers for gzip-compressed responses and unpacks those that come compressed. */
    public static void addGzipCompressionSupport(final DefaultHttpClient client) {
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                // A header the caller already set is kept, so a request can ask for another
                // encoding or for none.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                // A response without an entity, or whose entity has no Content-Encoding header,
                // passes through unchanged.
                final Header encoding = entity == null ? null : entity.getContentEncoding();
                if (encoding != null) {
                    // Content-Encoding may list several elements; any one named gzip, in any
                    // letter case, makes the body be unpacked.
                    for (HeaderElement element : encoding.getElements()) {
                        if ("gzip".equalsIgnoreCase(element.getName())) {
                            // The wrapping entity decompresses as it is read; returning after the
                            // first match keeps the entity from being wrapped twice.
                            response.setEntity(new GzipDecompressingEntity(entity));
                            return;
                        }
                    }
                }
            }
        });
    }
}
