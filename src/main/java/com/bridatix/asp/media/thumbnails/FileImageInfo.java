/*
 * Pairs an image file with its ImageInfo metadata. The metadata is either handed in at
 * construction or read lazily from a separately stored serialized object. The image file's length
 * at construction time is kept as a fixed snapshot.
 */
package com.bridatix.asp.media.thumbnails;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.apache.commons.io.IOUtils;

public class FileImageInfo {
    private ImageInfo imageInfo;
    private final File file;
    private final long snapshotFileSize;
    private final File imageInfoFile;

    public FileImageInfo(final ImageInfo imageInfo, final File file) {
        this.imageInfo = new ImageInfo(imageInfo);
        this.file = file;
        this.imageInfoFile = null;
        // File.length returns 0 when the file does not exist, so the snapshot is 0 in that case.
        this.snapshotFileSize = this.file.length();
    }

    /**
     * Leaves imageInfo null; getImageInfo deserializes it from imageInfoFile on first request.
     */
    public FileImageInfo(final File imageInfoFile, final File file) {
        this.file = file;
        this.imageInfoFile = imageInfoFile;
        this.snapshotFileSize = this.file.length();
    }

    public ImageInfo getImageInfo() {
        // Any read or cast failure is swallowed and null is returned; because imageInfo stays
        // null, the next call tries the file again.
        if (null == imageInfo) {
            FileInputStream inStream = null;
            ObjectInputStream objectStream = null;

            try {
                inStream = new FileInputStream(imageInfoFile);
                objectStream = new ObjectInputStream(inStream);
                imageInfo = (ImageInfo) objectStream.readObject();
            } catch (Exception ignore) {
            } finally {
                // The object stream is closed before the file stream it wraps; closeQuietly
                // tolerates the null left by a failed open.
                IOUtils.closeQuietly(objectStream);
                IOUtils.closeQuietly(inStream);
            }

        }
        return imageInfo;
    }

    public File getFile() {
        return file;
    }

    public long getSnapshotFileSize() {
        return snapshotFileSize;
    }

}
