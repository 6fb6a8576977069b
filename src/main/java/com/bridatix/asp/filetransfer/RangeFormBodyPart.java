package com.bridatix.asp.filetransfer;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * A form part that carries a byte range of a file, announced as "Content-Range: bytes start-end/total".
 */
@SuppressWarnings("deprecation")
public class RangeFormBodyPart extends FormBodyPart {

    public RangeFormBodyPart(String name, ContentBody body, long start, long end, long total) {
        super(name, body);
        addField("Content-Range", "bytes " + start + "-" + end + "/" + total);
    }
}
