package com.bridatix.asp.media;

import android.content.Context;

import java.io.File;

/**
 * The folder where fetched media (thumbnails, remote images) is kept; the provider serves its files
 * under thumb_cache/&lt;name&gt;.
 */
public class MediaCache {

    private final File directory;

    public MediaCache(Context context) {
        directory = new File(context.getCacheDir(), "media_cache");
        directory.mkdirs();
    }

    public File getDirectory() {
        return directory;
    }
}
