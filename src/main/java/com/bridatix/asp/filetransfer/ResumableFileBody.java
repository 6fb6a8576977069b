/*
 * Sends a file from a byte offset on: getContentLength counts only the bytes after the offset, and
 * writeTo skips that far before copying the rest in 4096-byte chunks.
 */
package com.bridatix.asp.filetransfer;

import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file part that sends the file from a byte offset on, to resume an interrupted upload.
 */
@SuppressWarnings("deprecation")
public class ResumableFileBody extends FileBody {

    private final long offset;

    public ResumableFileBody(File file, String contentType, long offset) {
        super(file, contentType);
        this.offset = offset;
    }

    @Override
    public long getContentLength() {
        // Clamped at 0, so an offset of 10 into a 6-byte file gives 0, not -4.
        return Math.max(0, getFile().length() - offset);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        final InputStream in = new FileInputStream(getFile());
        try {
            long toSkip = offset;
            // skip may move fewer bytes than asked, so it loops; a result of 0 or less means the
            // file ends before the offset.
            while (toSkip > 0) {
                final long skipped = in.skip(toSkip);
                if (skipped <= 0) {
                    throw new IOException("File ended before the resume offset " + offset);
                }
                toSkip -= skipped;
            }
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            in.close();
        }
    }
}
