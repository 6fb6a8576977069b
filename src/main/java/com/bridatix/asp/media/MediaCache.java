package com.bridatix.asp.media;

import android.content.Context;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.media.source.MediaSource;

import java.io.File;

/**
 * The folder where fetched media (thumbnails, remote images) is kept; the provider serves its files
 * under thumb_cache/&lt;name&gt;. A file is named after the image it holds and the size it was
 * fetched for: &lt;mediaType&gt;_&lt;contentId&gt;_&lt;artistId&gt;_&lt;thumbnailSize&gt;_&lt;width&gt;x&lt;height&gt;.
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

    private static String key(ImageInfo imageInfo) {
        return imageInfo.getMediaType() + "_" + imageInfo.getContentId() + "_" + imageInfo.getArtistId() + "_";
    }

    /** The file a fetch of the image at its requested size is stored in. */
    public File newFile(ImageInfo imageInfo) {
        return new File(directory, key(imageInfo) + imageInfo.getThumbnailSize() + "_" + imageInfo.getDesiredWidth() + "x"
                + imageInfo.getDesiredHeight());
    }

    /**
     * The largest cached file of the image, with an ImageInfo carrying the sizes it was fetched
     * for; null when none is cached.
     */
    public MediaSource get(ImageInfo imageInfo) {
        final String key = key(imageInfo);
        final File[] files = directory.listFiles();
        MediaSource best = null;
        long bestRank = -1;
        for (int i = 0; files != null && i < files.length; i++) {
            final String name = files[i].getName();
            if (!name.startsWith(key)) {
                continue;
            }
            final String[] sizes = name.substring(key.length()).split("[_x]");
            try {
                final ImageInfo.ThumbnailSize thumbnailSize = ImageInfo.ThumbnailSize.valueOf(sizes[0]);
                final int width = Integer.parseInt(sizes[1]);
                final int height = Integer.parseInt(sizes[2]);
                final long rank = (long) thumbnailSize.ordinal() << 40 | (long) width * height;
                if (rank > bestRank) {
                    final ImageInfo cached = new ImageInfo(imageInfo);
                    cached.setThumbnailSize(thumbnailSize);
                    cached.setDesiredWidth(width);
                    cached.setDesiredHeight(height);
                    cached.setDesiredBitmapWidth(width);
                    cached.setDesiredBitmapHeight(height);
                    best = new MediaSource(cached, files[i]);
                    bestRank = rank;
                }
            } catch (RuntimeException e) {
                // a partial download or a foreign file: not a cached image
            }
        }
        return best;
    }

    /** Drops every cached file of the image. */
    public void remove(ImageInfo imageInfo) {
        final String key = key(imageInfo);
        final File[] files = directory.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith(key)) {
                files[i].delete();
            }
        }
    }
}
