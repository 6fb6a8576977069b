/*
 * HTTP request body that carries JSON text encoded as UTF-8 with content type application/json;
 * the JSONObject constructor serializes the object with toString and delegates to the string
 * constructor.
 */
package com.bridatix.asp.ui;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class JSONEntity extends StringEntity {
    public JSONEntity(final JSONObject jsonObject) throws UnsupportedEncodingException {
        this(jsonObject.toString());
    }

    public JSONEntity(final String jsonString) throws UnsupportedEncodingException {
        super(jsonString, HTTP.UTF_8);
        setContentType("application/json");
        setContentEncoding(HTTP.UTF_8);
    }
}
