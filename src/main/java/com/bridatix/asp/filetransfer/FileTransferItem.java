package com.bridatix.asp.filetransfer;

import java.io.File;

/**
 * One file to send: the file, its media type (1 image, 2 audio, 3 video, 15 document, 0 other),
 * MIME type, title and, optionally, the target folder.
 */
public class FileTransferItem {

    public final File file;
    public final int mediaType;
    public final String contentType;
    public final String title;
    public final String folder;

    public FileTransferItem(File file, int mediaType, String contentType, String title, String folder) {
        this.file = file;
        this.mediaType = mediaType;
        this.contentType = contentType;
        this.title = title;
        this.folder = folder;
    }
}
