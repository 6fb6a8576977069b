package com.bridatix.asp.cloudstorage.api.sync;

import java.io.InputStream;

/**
 * A file's content as a plugin serves it: the stream, its MIME type and length (-1 if unknown).
 */
public class CloudStreamInfo {

    private final InputStream inputStream;
    private final String contentType;
    private final long contentLength;

    public CloudStreamInfo(InputStream inputStream, String contentType, long contentLength) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }
}
