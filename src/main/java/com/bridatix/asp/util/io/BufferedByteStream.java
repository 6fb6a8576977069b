package com.bridatix.asp.util.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy: the first size() bytes of
 * getBuffer() are the data written.
 */
public class BufferedByteStream extends ByteArrayOutputStream {

    public BufferedByteStream() {
        super();
    }

    public byte[] getBuffer() {
        return buf;
    }
}
