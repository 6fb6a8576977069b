/*
 * Wraps an HTTP response stream so that closing it also shuts down the HttpClient's connection
 * manager, and so that a thread interrupt becomes an InterruptedIOException. Commons IO's
 * ProxyInputStream calls beforeRead ahead of each read. This class also calls it from available,
 * reset and skip, so every one of those calls checks for an interrupt. On an interrupt, the
 * optional request is aborted and then dropped. close uses the same request field, so a request
 * aborted during a read is not aborted a second time. The constructor flag decides whether the
 * stream is closed before or after the connection manager is shut down.
 */
package com.bridatix.asp.common.io.util;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class InputStreamWithHttpClient extends ProxyInputStream {
    private static final boolean DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN = true;
    private static final String TAG = "mfl_" + InputStreamWithHttpClient.class.getSimpleName();
    /**
     * This field is public and not final, so changing it affects every instance at once. Messages
     * are only logged (at debug level) when its value is at or below Log.VERBOSE.
     */
    public static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPINPUTSTREAM;
    /**
     * With no request, an interrupt still throws, but nothing is aborted.
     */
    private static final HttpRequestBase DEFAULT_REQUEST = null;

    public InputStreamWithHttpClient(InputStream inputStream, HttpClient httpClient) {
        this(inputStream, httpClient, DEFAULT_REQUEST, DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN);
    }
    public InputStreamWithHttpClient(InputStream inputStream, HttpClient httpClient, HttpRequestBase request) {
        this(inputStream, httpClient, request, DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN);
    }
    public InputStreamWithHttpClient(InputStream inputStream, HttpClient httpClient, boolean consumeContentBeforeShutdown) {
        this(inputStream, httpClient, DEFAULT_REQUEST, consumeContentBeforeShutdown);
    }
    public InputStreamWithHttpClient(InputStream inputStream, HttpClient httpClient, HttpRequestBase request, boolean consumeContentBeforeShutdown) {
        super(inputStream);
        mClient = httpClient;
        this.request = request;
        closeBeforeShutdown = consumeContentBeforeShutdown;
    }
    private final HttpClient mClient;
    private HttpRequestBase request;
    private final boolean closeBeforeShutdown;

    @Override
    public void close() throws IOException {
        if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "close();");
        // Aborting the request here, before the stream is closed, keeps the close from waiting on
        // a blocked connection. Setting request to null stops the later branch from aborting it
        // again.
        if ( Thread.currentThread().isInterrupted() ) {
            if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "   ... thread has been interrupted...");
            if ( request != null ) {
                try {
                    if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "   ... attempting to abort request ...");
                    request.abort();
                    request = null;
                } catch (Exception ignored ) {
                    // ignore
                }
            }
        }
        // The finally block shuts the connection manager down even when closing the stream throws.
        try {
            if ( closeBeforeShutdown ) {
                if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "   ... closing stream before shutdown ...");
                super.close();
            }
        } finally {
            if ( mClient != null ) {
                if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "   ... shutting down client ...");
                mClient.getConnectionManager().shutdown();
            }
        }
        // In this order the manager is already shut down, so closing the stream can throw a
        // SocketException, and that exception is swallowed. Any other IOException still reaches
        // the caller.
        if ( !closeBeforeShutdown ) {
            try {
                if ( request != null ) {
                    if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "   ... attempting to abort request ...");
                    request.abort();
                }
                if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "   ... closing stream after shutdown; may result in socket closed warning from InputStream ...");
                super.close();
            } catch (SocketException ignored) {
                // closing after shutdown may throw an ignorable socket closed exception
                if ( LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "   ... got socket exception from close stream after shutdown -- ignored");
            }
        }
    }
    @Override
    public int available() throws IOException {
        // The value -1 is not a byte count. beforeRead only logs positive counts, so these calls
        // check for an interrupt without logging a read.
        beforeRead(-1);
        return super.available();
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return super.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        beforeRead(-1);
        super.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        beforeRead(-1);
        return super.skip(n);
    }

    @Override
    public void beforeRead(int byteCount) throws InterruptedIOException {
        if ( byteCount > 0 && LOG_LEVEL.value() <= Log.VERBOSE ) Log.d(TAG, "reading " + byteCount + " byte(s)");
        if ( Thread.currentThread().isInterrupted() ) {
            if ( request != null ) {
                try {
                    request.abort();
                    request = null;
                } catch (Exception ignored ) {
                    // ignore
                }
            }
            throw new InterruptedIOException();
        }
    }
}
