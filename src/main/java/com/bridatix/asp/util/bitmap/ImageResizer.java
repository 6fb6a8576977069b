package com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap size and orientation helpers.
 */
public class ImageResizer {

    private ImageResizer() {
    }

    /**
     * Returns the bitmap turned clockwise by the given degrees; 0 (or a multiple of 360) returns it
     * as it is.
     */
    public static Bitmap rotateImage(final Bitmap bitmap, final int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
