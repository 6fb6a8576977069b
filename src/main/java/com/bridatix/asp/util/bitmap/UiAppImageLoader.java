/*
 * Image loader that overrides loading from a cursor so that images go to an ImageView through
 * UiAppImageViewImageListener. The loading and error drawables are passed to that listener. The
 * request is built from the cursor with the given maximum size and priority and handed to
 * loadImage.
 */
package com.bridatix.asp.util.bitmap;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageCache;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageRequest;

public class UiAppImageLoader extends SlinkImageLoader {
    private static final String TAG = "mfl_UiAppImageLoader";

    public UiAppImageLoader(Context context, SlinkImageCache imageCache) {
        super(context, imageCache);
    }

    @Override
    public ImageContainer loadImageFromCursor(Cursor cursor, ImageView imageView, int maxWidth, int maxHeight, int priority, int loadingIconId, int errorDrawable) {
        // The custom listener is what switches the view's scale type between the loading image and
        // the loaded bitmap.
        UiAppImageViewImageListener listener = new UiAppImageViewImageListener(imageView, loadingIconId, errorDrawable);
        SlinkImageRequest request = SlinkImageRequest.createFromCursor(cursor, maxWidth, maxHeight, priority);

        return loadImage(request, listener, null);
    }
}
