/*
 * Pairs a Bitmap with an ImageInfo and keeps a synchronized reference count. retain() adds a
 * holder, and release() recycles the bitmap when the count falls from one to zero.
 * releaseForFinalizer() lowers the count without ever recycling.
 */
package com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(BitmapInfo.class);
    private final ImageInfo imageInfo;
    private final Bitmap bitmap;
    private int refCount;

    public BitmapInfo(ImageInfo imageInfo, Bitmap bitmap) {
        this.imageInfo = new ImageInfo(imageInfo);
        this.bitmap = bitmap;
        refCount = 0;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public final synchronized void retain() {
        // Once the bitmap is recycled, retain has no effect, so the count cannot be raised for a
        // bitmap that is already gone.
        if (!bitmap.isRecycled()) {
            ++refCount;
        }
    }

    public final synchronized void release() {
        // Calling release at zero does nothing, so the count never goes negative. For example,
        // after two retains the count is 2; the first release leaves 1, and the second reaches 0
        // and recycles.
        if (refCount > 0) {
            --refCount;
            if (refCount == 0 && !bitmap.isRecycled()) {
                LOGGER.trace("Recycling bitmap. ImageInfo: {} size: {} bytes.", imageInfo, bitmap.getByteCount());
                bitmap.recycle();
            }
        }
    }

    public final synchronized void releaseForFinalizer() {
        if (refCount > 0) {
            --refCount;
            LOGGER.trace("Released in finalizer. No recycle. ImageInfo: {} refCount: {}.", imageInfo, refCount);
        }
    }

    public final boolean isRecycled() {
        return bitmap.isRecycled();
    }
}
