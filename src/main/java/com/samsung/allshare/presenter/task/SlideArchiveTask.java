/*
 * Runs on a background thread to build the archive a host shares. Before writing, it empties the
 * cache directory, then copies each photo or audio item into a new timestamped zip there and
 * records each entry name in the result's images or audioFiles list. getName derives each entry's
 * base name from the item's display name, path or MIME type. Any I/O error deletes the partial
 * archive and reports IO_ERROR.
 */
package com.samsung.allshare.presenter.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the shared photos and music into one zip archive, one entry per slide in the order they
 * were shared ("000_name.jpg", "001_song.mp3", ...); other items are left out. Progress is the
 * percentage of items done.
 */
public class SlideArchiveTask extends AsyncTask<SlideArchiveTask.ArchiveParams, Integer, SlideArchiveTask.ArchiveResult> {
    private static final String TAG = LogTags.tagFor(SlideArchiveTask.class);

    public enum ArchiveError {
        IO_ERROR
    }

    public static class ArchiveParams {
        final File cacheDir;
        final ArrayList<Uri> uris;
        final ContentResolver resolver;

        public ArchiveParams(File cacheDir, ArrayList<Uri> uris, ContentResolver resolver) {
            this.cacheDir = cacheDir;
            this.uris = uris;
            this.resolver = resolver;
        }
    }

    public static class ArchiveResult {
        /** null when the archive was made */
        public ArchiveError error;
        public File archiveFile;
        public final ArrayList<String> images = new ArrayList<String>();
        public final ArrayList<String> audioFiles = new ArrayList<String>();
    }

    @Override
    protected ArchiveResult doInBackground(ArchiveParams... params) {
        // Only the first parameter object is used.
        ArchiveParams p = params[0];
        ArchiveResult result = new ArchiveResult();
        // one presentation at a time: earlier archives are dropped
        File[] old = p.cacheDir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        result.archiveFile = new File(p.cacheDir, "presentation-" + System.currentTimeMillis() + ".zip");
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(result.archiveFile));
            byte[] buffer = new byte[16384];
            int n = p.uris.size();
            for (int i = 0; i < n; i++) {
                Uri uri = p.uris.get(i);
                String type = p.resolver.getType(uri);
                String name = getName(p.resolver, uri, type);
                // The MIME type decides when the resolver reports one. Only when it is null does
                // the name's extension decide.
                boolean image = type != null ? type.startsWith("image/") : MediaUtils.isImageFile(name);
                // An item counted as an image is never counted as audio, so each entry lands in
                // exactly one list.
                boolean audio = !image && (type != null ? type.startsWith("audio/") : MediaUtils.isAudioFile(name));
                if (image || audio) {
                    // i is the position in the full list, so skipped items leave gaps: for [photo,
                    // pdf, song] the entries are "000_…" and "002_…". The US locale keeps the
                    // digits ASCII.
                    String entry = String.format(java.util.Locale.US, "%03d_%s", i, name);
                    zip.putNextEntry(new ZipEntry(entry));
                    InputStream in = p.resolver.openInputStream(uri);
                    // A null stream aborts the whole archive through the catch below rather than
                    // skipping the item.
                    if (in == null) {
                        throw new IOException("cannot open " + uri);
                    }
                    try {
                        for (int r; (r = in.read(buffer)) > 0;) {
                            zip.write(buffer, 0, r);
                        }
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                    (image ? result.images : result.audioFiles).add(entry);
                }
                // Skipped items count as done: with 3 items progress goes 33, 66, 100. An empty
                // list never enters the loop, so n = 0 is never divided by.
                publishProgress(Integer.valueOf((i + 1) * 100 / n));
            }
            zip.close();
            // Cleared so the catch does not close the stream a second time.
            zip = null;
        } catch (IOException e) {
            AppLog.error(TAG, "doInBackground() => " + e);
            // On failure, images and audioFiles may still hold the entries written before the
            // error.
            result.error = ArchiveError.IO_ERROR;
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
            result.archiveFile.delete();
            result.archiveFile = null;
        }
        return result;
    }

    /** The item's file name with an extension that tells its kind. */
    private static String getName(ContentResolver resolver, Uri uri, String type) {
        String name = null;
        // Only content URIs are asked for a display name; other schemes use the last path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor c = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                }
                c.close();
            }
        }
        if (name == null) {
            name = MediaUtils.getFileName(uri.getPath());
        }
        // "item" covers a URI with no path or a path ending in '/'.
        if (name == null || name.isEmpty()) {
            name = "item";
        }
        // Adds an extension from the MIME type only when the name has no dot, e.g. "IMG_1" with
        // "image/jpeg" becomes "IMG_1.jpg".
        if (name.indexOf('.') < 0 && type != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (ext != null) {
                name = name + "." + ext;
            }
        }
        // A '/' in a display name would make a nested zip path, so it becomes '_'.
        return name.replace('/', '_');
    }
}
