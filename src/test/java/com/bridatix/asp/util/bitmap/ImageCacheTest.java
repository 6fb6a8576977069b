/*
 * Checks ImageCache's byte-budgeted eviction and how it works with BitmapInfo's retain and release
 * counting. The thumbnails are 100x100 ARGB_8888 bitmaps made by the thumbnail helper.
 */
package com.bridatix.asp.util.bitmap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheTest {

    /**
     * Wraps a new 100x100 ARGB_8888 bitmap, which is 40000 bytes at 4 bytes a pixel, with an
     * ImageInfo keyed by the given content id. The cache is queried by that ImageInfo.
     */
    private static BitmapInfo thumbnail(int contentId) {
        ImageInfo info = new ImageInfo();
        info.setContentId(contentId);
        info.setMediaType(1);
        return new BitmapInfo(info, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    }

    /** A byte budget; the oldest thumbnail goes and is recycled unless someone still holds it. */
    @Test
    public void evictsByBytesAndRecyclesWhatNobodyHolds() {
        // A budget of 80000 bytes holds exactly two 40000-byte thumbnails, so adding a third must
        // evict one.
        ImageCache cache = new ImageCache(2 * 100 * 100 * 4);
        BitmapInfo first = thumbnail(1);
        BitmapInfo second = thumbnail(2);
        cache.addBitmapToCache(first);
        cache.addBitmapToCache(second);
        // retain marks the bitmap as held, so evicting it must drop it from the cache without
        // recycling it.
        second.retain(); // a view shows it

        // The third add goes over budget. first, the oldest and not held, is evicted and recycled,
        // while second stays cached.
        cache.addBitmapToCache(thumbnail(3));
        assertNull(cache.getBitmapFromMemCache(first.getImageInfo()));
        assertTrue(first.isRecycled());
        assertSame(second, cache.getBitmapFromMemCache(second.getImageInfo()));

        // Trimming to a fraction of 0 empties the cache. second leaves the cache but is not
        // recycled while it is still retained.
        cache.trimToSize(0f); // onTrimMemory
        assertNull(cache.getBitmapFromMemCache(second.getImageInfo()));
        assertFalse(second.isRecycled());
        // Releasing the last hold recycles it, now that no cache entry keeps it.
        second.release();
        assertTrue(second.isRecycled());
    }
}
