package com.bridatix.asp.filetransfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes on at most limit bytes; anything written beyond is dropped, so a part never exceeds the
 * length it declared.
 */
public class LengthLimitedOutputStream extends FilterOutputStream {

    private long remaining;

    public LengthLimitedOutputStream(OutputStream out, long limit) {
        super(out);
        this.remaining = limit;
    }

    @Override
    public void write(int b) throws IOException {
        if (remaining > 0) {
            out.write(b);
            remaining--;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        final int n = (int) Math.min(len, remaining);
        if (n > 0) {
            out.write(b, off, n);
            remaining -= n;
        }
    }
}
