/*
 * Fills the shared icon cache with fifty bitmaps and reads icon0 so it counts as used last. A
 * fifty-first put then evicts icon1, the least recently read entry, instead of icon0. Last, it
 * recycles a cached bitmap and expects a later read to return null.
 */
package com.bridatix.asp.dlna;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The renderer icons the device list keeps: the 50 used last, never a recycled one. */
@RunWith(RobolectricTestRunner.class)
public class DLNADeviceThumbnailCacheTest {

    @Test
    public void keepsTheFiftyIconsUsedLastAndDropsRecycledOnes() {
        Map<String, Bitmap> cache = DLNADeviceThumbnailCache.getCache();
        for (int i = 0; i < 50; i++) {
            cache.put("http://127.0.0.1/icon" + i, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        }
        cache.get("http://127.0.0.1/icon0"); // shown again: now the newest
        // One entry over the fifty-entry limit, so exactly one entry has to go.
        cache.put("http://127.0.0.1/icon50", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));

        assertNotNull(cache.get("http://127.0.0.1/icon0"));
        assertNull("the least recently shown icon made room", cache.get("http://127.0.0.1/icon1"));

        cache.get("http://127.0.0.1/icon2").recycle();
        assertNull(cache.get("http://127.0.0.1/icon2"));
    }
}
