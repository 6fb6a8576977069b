package com.bridatix.asp.media.source;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the thumbnail of a web storage's media through the storage's loaded cloud plugin into
 * the MediaCache.
 */
public class WebStorageMediaSource {
    private final ImageInfo imageInfo;

    public WebStorageMediaSource(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    /**
     * @return the cached copy, or null when no plugin is loaded for the storage or it has no
     * thumbnail
     */
    public MediaSource fetch() throws IOException {
        final CloudStorageSync storage = ServiceLocator.get(CloudDeviceStorageMap.class).getPlugins().get(String.valueOf(imageInfo.getDeviceId()));
        if (storage == null) {
            return null;
        }
        final InputStream in = storage.getThumbnail(imageInfo);
        return in == null ? null : MediaSource.store(imageInfo, in);
    }
}
