package com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the image cache.
 */
class Utils {

    private Utils() {
    }

    /**
     * Bytes the bitmap's pixels take; 0 for a null or recycled bitmap.
     */
    static int getBitmapSize(final Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() ? 0 : bitmap.getByteCount();
    }
}
