package com.bridatix.asp.filetransfer.multipart;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.nio.charset.Charset;

/**
 * A multipart/form-data request body built from parts, with a generated boundary.
 */
@SuppressWarnings("deprecation")
public class MultipartFormEntity extends MultipartEntity {

    public MultipartFormEntity(HttpMultipartMode mode, Charset charset) {
        super(mode, null, charset);
    }
}
