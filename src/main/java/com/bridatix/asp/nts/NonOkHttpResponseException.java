package com.bridatix.asp.nts;

import java.io.IOException;

/**
 * A peer answered an NTS request with a status other than 200; the status and body are kept.
 */
public class NonOkHttpResponseException extends IOException {

    private final int statusCode;

    private final String responseBody;

    public NonOkHttpResponseException(String message, int statusCode, String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
