/*
 * Holds the outcome of one transfer as six final fields and renders them as a JSON object whose
 * keys match the field names.
 */
package com.sec.pcw.service.transfer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of an upload as the server reads it:
 * {"error":bool,"errorType","statusCode","response","errorCode","message"}.
 */
public class TransferResult {
    final boolean error;
    final String errorType;
    final int statusCode;
    final String response;
    final String errorCode;
    final String message;

    public TransferResult(boolean error, String errorType, int statusCode, String response, String errorCode, String message) {
        this.error = error;
        this.errorType = errorType;
        this.statusCode = statusCode;
        this.response = response;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        try {
            // With org.json, putting a null value removes the key, so a null errorType, response,
            // errorCode or message is left out of the output.
            return new JSONObject().put("error", error).put("errorType", errorType).put("statusCode", statusCode)
                    .put("response", response).put("errorCode", errorCode).put("message", message).toString();
        } catch (JSONException e) {
            // The fallback is still valid JSON and reports failure, so a reader that checks
            // "error" treats it as a failed transfer.
            return "{\"error\":true}";
        }
    }
}
