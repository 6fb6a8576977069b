package com.bridatix.asp.media.source;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.media.MediaCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A file holding the media of one ImageInfo, with the sizes it was fetched for: a local media file,
 * or a copy in the MediaCache fetched from a remote device or a web storage.
 */
public class MediaSource {
    private final ImageInfo imageInfo;
    private final File file;

    public MediaSource(ImageInfo imageInfo, File file) {
        this.imageInfo = imageInfo;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    /**
     * Copies a fetched stream into the MediaCache under the requested size and closes it. A stream
     * that fails half way leaves no file behind.
     */
    static MediaSource store(ImageInfo imageInfo, InputStream in) throws IOException {
        final File file = ServiceLocator.get(MediaCache.class).newFile(imageInfo);
        final File partial = new File(file.getPath() + ".part");
        OutputStream out = null;
        boolean copied = false;
        try {
            out = new FileOutputStream(partial);
            IOUtils.copy(in, out);
            out.close();
            copied = true;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            if (!(copied && partial.renameTo(file))) {
                partial.delete();
            }
        }
        return file.exists() ? new MediaSource(new ImageInfo(imageInfo), file) : null;
    }
}
