package com.bridatix.asp.common.io.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 *
 * Output stream wrapper that turns the "thread interrupted" state into an InterruptedIOException
 * before each write, flush or close.
 *
 */
public class InterruptibleOutputStream extends OutputStream {
    private final OutputStream outstream;

    public InterruptibleOutputStream(OutputStream outstream) {
        this.outstream = outstream;
    }

    @Override
    public void write(int oneByte) throws IOException {
        checkForInterrupt();
        outstream.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        checkForInterrupt();
        outstream.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        checkForInterrupt();
        outstream.write(buffer, offset, count);
    }

    @Override
    public void flush() throws IOException {
        checkForInterrupt();
        outstream.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            checkForInterrupt();
        } finally {
            outstream.close();
        }
    }


    /**
     * The interrupt flag is only read, never cleared. Once it is set, every write, flush and close
     * throws, and close still closes the wrapped stream.
     */
    private void checkForInterrupt() throws InterruptedIOException {
        if ( Thread.currentThread().isInterrupted() ) {
            throw new InterruptedIOException();
        }
    }
}
