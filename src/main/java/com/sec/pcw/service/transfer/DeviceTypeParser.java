package com.sec.pcw.service.transfer;

/** An upload to another device: the file goes as the part "file" of a multipart/form-data body. */
public class DeviceTypeParser extends TransferRequest {

    public void setFile(TransferFile file) {
        this.file = file;
    }
}
