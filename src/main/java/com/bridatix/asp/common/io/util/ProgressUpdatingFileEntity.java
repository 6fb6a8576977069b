/*
 * An HTTP file entity that counts the bytes it writes and passes each count on to an optional
 * listener. writeTo sends the file through a ProgressUpdatingOutputStream whose listener is this
 * entity, so bytesTransferred keeps the running total. A repeated write first takes back the
 * earlier total.
 */
package com.bridatix.asp.common.io.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressUpdatingFileEntity extends FileEntity implements StreamProgressListener {
    private final StreamProgressListener streamProgressListener;
    private long totalBytesTransferred = 0L;
    private OutputStream outstream;

    public ProgressUpdatingFileEntity(final File file, final String contentType, final StreamProgressListener streamProgressListener) {
        super(file, contentType);
        this.streamProgressListener = streamProgressListener;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // On a repeated write, say after 300 bytes went out, the listener is told -300, so its
        // progress starts again from zero instead of counting twice.
        if (this.totalBytesTransferred != 0L) {
            if (this.streamProgressListener != null) {
                this.streamProgressListener.bytesTransferred(-this.totalBytesTransferred);
            }
            this.totalBytesTransferred = 0L;
        }

        this.outstream = new InterruptibleOutputStream(new ProgressUpdatingOutputStream(outStream, this));
        super.writeTo(this.outstream);
    }


    @Override
    public void bytesTransferred(final long n) {
        this.totalBytesTransferred += n;
        if (this.streamProgressListener != null) {
            this.streamProgressListener.bytesTransferred(n);
        }
    }

    public long getTotalBytesTransferred() {
        return this.totalBytesTransferred;
    }
}
