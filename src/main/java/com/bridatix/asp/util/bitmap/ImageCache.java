/*
 * In-memory cache of BitmapInfo entries keyed by ImageInfo, built on an LruCache whose size is
 * measured in bitmap bytes. Adding an entry retains it for the cache. Every way an entry leaves
 * the cache (replacement, remove, eviction, trim or clear) goes through entryRemoved, which
 * releases the cache's hold, so a bitmap is recycled once nothing else retains it. The number of
 * entries is tracked separately for toString.
 */
package com.bridatix.asp.util.bitmap;

import android.support.v4.util.LruCache;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.util.Log;

import java.text.DecimalFormat;

public class ImageCache {

    private static final String TAG = "mfl_ImageCache";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CACHE;

    private MemCache mMemoryCache;

    public ImageCache(int maxMemoryCache) {

        init(maxMemoryCache);
    }

    private void init(int maxMemoryCache) {

        mMemoryCache = new MemCache(maxMemoryCache);

    }

    public void addBitmapToCache(BitmapInfo newBitmapInfo) {
        // Incomplete input is ignored without any action.
        if (newBitmapInfo == null ||
                newBitmapInfo.getImageInfo() == null ||
                newBitmapInfo.getBitmap() == null) {
            return;
        }

        // don't put it in the cache if there is a bigger one already there
        BitmapInfo existingBitmapInfo = mMemoryCache.get(newBitmapInfo.getImageInfo());
        // The existing entry is kept when it is at least as wide or at least as tall, so
        // replacement needs a new bitmap that is strictly larger in both sizes. For example,
        // existing 200x100 and new 300x100 has equal heights, so the existing one is kept.
        if (existingBitmapInfo != null &&
                (existingBitmapInfo.getBitmap().getWidth() >= newBitmapInfo.getBitmap().getWidth() ||
                existingBitmapInfo.getBitmap().getHeight() >= newBitmapInfo.getBitmap().getHeight())) {
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::addBitmapToCache: larger bitmap already exists: " + newBitmapInfo.getImageInfo());
            }
            return;
        }

        // If the key is already present, put replaces it, and the old value's entryRemoved call
        // releases it and lowers the entry count. put may also evict least-recently-used entries
        // to stay within maxSize.
        mMemoryCache.put(newBitmapInfo.getImageInfo(), newBitmapInfo);
        newBitmapInfo.retain();
        // Counted after put so that the decrement for any replaced entry and this increment cancel
        // out.
        mMemoryCache.entryAdded();
    }

    public BitmapInfo getBitmapFromMemCache(ImageInfo imageInfo) {
        if (mMemoryCache != null) {
            final BitmapInfo bitmapInfo = mMemoryCache.get(imageInfo);

            if (bitmapInfo != null) {

                // Keep the cached image info's orientation in line with the requested one.
                if (bitmapInfo.getImageInfo().getOrientation() != imageInfo.getOrientation()) {
                    bitmapInfo.getImageInfo().setOrientation(imageInfo.getOrientation());
                }

                return bitmapInfo;
            }
        }
        return null;
    }

    public BitmapInfo removeBitmapFromMemCache(ImageInfo imageInfo) {
        if (mMemoryCache != null) {
            // The removed entry is released through entryRemoved. The returned BitmapInfo may
            // already be recycled if the cache was its only holder.
            return mMemoryCache.remove(imageInfo);
        }
        return null;
    }

    public void clearCaches() {
        // Each entry goes through entryRemoved with evicted true, so each one is released and
        // uncounted.
        mMemoryCache.evictAll();
    }

    @Override
    public String toString() {
        int size = mMemoryCache.size();
        int maxSize = mMemoryCache.maxSize();

        DecimalFormat df = new DecimalFormat("#.#"); // rounding num to one decimal place
        // The value is truncated, not rounded. For example, 3,000,000 of 8,000,000 bytes gives
        // 37.5, which becomes 37.
        int percentFull = (int) ((double)mMemoryCache.size()/mMemoryCache.maxSize() * 100);

        StringBuilder sb = new StringBuilder();
        sb.append("ImageCache: ").append(df.format((double) size / UiUtils.BYTES_PER_MEGABYTE)).append("/").append(df.format((double) maxSize / UiUtils.BYTES_PER_MEGABYTE)).append(" Meg (").append(percentFull).append("%), items: ").append(mMemoryCache.getNumEntries());

        return sb.toString();
    }

    /**
     * @param percentage the amount of cache to keep
     */
    public void trimToSize(float percentage) {
        // percentage is a fraction of the maximum size. For example, 0.5 of 8,000,000 gives
        // 4,000,000 bytes, and least-recently-used entries are evicted and released until the size
        // is at or below that.
        int newSize = (int) (mMemoryCache.maxSize() * percentage);
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "::trimToSize trimming to " + newSize + " bytes from " + mMemoryCache.size() + ".");
        }
        mMemoryCache.trimToSize(newSize);
    }


    /**
     * LruCache subclass that weighs entries by bitmap bytes, counts entries and releases each
     * removed value.
     */
    private static final class MemCache extends LruCache<ImageInfo, BitmapInfo> {
        private int mNumEntries = 0;

        public MemCache(int maxMemoryCache) {
            super(maxMemoryCache);
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "Mem cache initial size: " + maxMemoryCache);
            }
        }

        @Override
        protected int sizeOf(ImageInfo key, BitmapInfo value) {
            // The size must be in the same unit as the maxSize passed to the constructor, bytes
            // here, or the limit would not match.
            return Utils.getBitmapSize(value.getBitmap());
        }

        @Override
        protected void entryRemoved(boolean evicted, ImageInfo key, BitmapInfo oldValue, BitmapInfo newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);

            // This decrement runs for every removal, including replacement by put, which is why
            // entryAdded is called only after put.
            --mNumEntries;

            if (evicted) {
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "Mem cache LRU off list: " + key.toString() + " bmp size:" + Utils.getBitmapSize(oldValue.getBitmap()));
                }
            }

            // This drops the hold that addBitmapToCache took with retain.
            oldValue.release();
        }

        protected void entryAdded() {
            ++mNumEntries;
        }

        protected int getNumEntries() {
            return mNumEntries;
        }
    }
}
