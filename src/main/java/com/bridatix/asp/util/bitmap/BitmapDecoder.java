package com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

/**
 * Decodes image files no larger than needed for the size an ImageInfo asks for, and scales decoded
 * bitmaps down to thumbnails. Sizes are the displayed ones, so a 90 or 270 degree orientation swaps
 * width and height against the stored image.
 */
class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * Decodes the file subsampled by the largest power of two that keeps it at least as large as
     * the desired bitmap size; a full screen image is sized to the target instead when there is one.
     * A size of 0 decodes the file whole.
     *
     * @return null when the file cannot be decoded
     */
    static Bitmap decodeFile(String path, ImageInfo imageInfo, BitmapFactory.Options options, Point target) {
        int width = imageInfo.getDesiredBitmapWidth();
        int height = imageInfo.getDesiredBitmapHeight();
        if (target != null && imageInfo.getThumbnailSize() == ImageInfo.ThumbnailSize.FULL_SCREEN) {
            width = target.x;
            height = target.y;
        }

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        final boolean turned = imageInfo.getOrientation() % 180 != 0;
        final int shownWidth = turned ? options.outHeight : options.outWidth;
        final int shownHeight = turned ? options.outWidth : options.outHeight;

        options.inSampleSize = 1;
        if (width > 0 && height > 0) {
            while (shownWidth / (options.inSampleSize * 2) >= width && shownHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap down, keeping its aspect, until it just covers the desired bitmap size. A
     * bitmap already that small, or an ImageInfo without a size, is returned as it is; a scaled
     * one replaces the original, which is recycled.
     */
    static Bitmap scaleToThumbnail(Bitmap bitmap, ImageInfo imageInfo) {
        final boolean turned = imageInfo.getOrientation() % 180 != 0;
        final int width = turned ? imageInfo.getDesiredBitmapHeight() : imageInfo.getDesiredBitmapWidth();
        final int height = turned ? imageInfo.getDesiredBitmapWidth() : imageInfo.getDesiredBitmapHeight();
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        final float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
