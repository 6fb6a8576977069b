/*
 * ImageView listener that sets the view's scale type before the base class displays the response.
 * A response without a bitmap is centered unscaled, while a bitmap or an error is center-cropped.
 */
package com.bridatix.asp.util.bitmap;

import android.widget.ImageView;

import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageViewImageListener;

public class UiAppImageViewImageListener extends SlinkImageViewImageListener {

    public UiAppImageViewImageListener(ImageView imageView, int defImageResId, int errImageResId) {
        super(imageView, defImageResId, errImageResId);
    }

    @Override
    public void onResponse(SlinkImageLoader.ImageContainer response, boolean isImmediate) {
        // With no bitmap the base class shows the default resource, which is centered without
        // scaling.
        if (response.getBitmap() == null) {
            getImageView().setScaleType(ImageView.ScaleType.CENTER);
        } else {
            getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // The scale type is set before calling the base class, so the image it places is drawn
        // with that scale type from the start.
        super.onResponse(response, isImmediate);
    }

    @Override
    public void onErrorResponse(SlinkImageLoader.ImageContainer response) {
        getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        super.onErrorResponse(response);
    }

}
