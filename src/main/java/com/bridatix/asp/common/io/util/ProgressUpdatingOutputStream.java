/*
 * Wraps an output stream so that each write is reported to a StreamProgressListener as a byte
 * count once the wrapped stream has accepted it.
 */
package com.bridatix.asp.common.io.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through and reports each written byte count to a listener.
 */
public class ProgressUpdatingOutputStream extends FilterOutputStream {
    private final StreamProgressListener listener;

    public ProgressUpdatingOutputStream(final OutputStream out, final StreamProgressListener listener) {
        super(out);
        this.listener = listener;
    }

    @Override
    public void write(final int b) throws IOException {
        out.write(b);
        // Reported only after out.write returns, so bytes of a write that throws are never
        // counted.
        listener.bytesTransferred(1);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
        // FilterOutputStream's own version would call write(int) once per byte and report 1 each
        // time; overriding sends the whole len in one callback, and write(byte[]) lands here too.
        listener.bytesTransferred(len);
    }
}
