// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.imageloader.SlinkImageCache:
// the memory cache of loaded images, bounded by the bytes of its bitmaps.
package com.samsung.android.sdk.samsunglink.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

public class SlinkImageCache {
    private final LruCache<String, Bitmap> cache;

    public SlinkImageCache(int maxSizeInBytes) {
        cache = new LruCache<String, Bitmap>(maxSizeInBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    Bitmap get(String key) {
        return cache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
