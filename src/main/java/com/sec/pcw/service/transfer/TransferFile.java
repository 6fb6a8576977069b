package com.sec.pcw.service.transfer;

/** The local file a transfer sends. */
public class TransferFile {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
