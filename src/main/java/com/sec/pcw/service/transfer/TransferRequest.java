package com.sec.pcw.service.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

/** An upload the server asks for: method, url and headers, and the file to send as the body. */
public class TransferRequest {
    String method = "POST";
    String url;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    TransferFile file = new TransferFile();

    public TransferFile getFileInfo() {
        return file;
    }
}
