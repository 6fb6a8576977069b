package com.sec.pcw.service.transfer;

import org.json.JSONException;

/** Reads the server's description of an upload to another device (same form as {@link HeaderParser}). */
public class TransferParser {

    public static DeviceTypeParser parse(String requestHeaders) throws JSONException {
        return HeaderParser.read(requestHeaders, new DeviceTypeParser());
    }
}
