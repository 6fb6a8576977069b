// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.imageloader.SlinkImageViewImageListener:
// shows a load's result in an ImageView (default image while loading, error image on failure). A view
// that gets a new load (e.g. a recycled list row) cancels the one it had.
package com.samsung.android.sdk.samsunglink.imageloader;

import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public class SlinkImageViewImageListener implements SlinkImageListener {
    private static final Map<ImageView, SlinkImageLoader.ImageContainer> CURRENT =
            new WeakHashMap<ImageView, SlinkImageLoader.ImageContainer>();

    private final ImageView imageView;
    private final int defImageResId;
    private final int errImageResId;

    public SlinkImageViewImageListener(ImageView imageView, int defImageResId, int errImageResId) {
        this.imageView = imageView;
        this.defImageResId = defImageResId;
        this.errImageResId = errImageResId;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void updateImageContainer(SlinkImageLoader.ImageContainer imageContainer) {
        SlinkImageLoader.ImageContainer previous = CURRENT.put(imageView, imageContainer);
        if (previous != null && previous != imageContainer) {
            previous.cancelRequest();
        }
    }

    private boolean isCurrent(SlinkImageLoader.ImageContainer imageContainer) {
        return CURRENT.get(imageView) == imageContainer;
    }

    @Override
    public void onResponse(SlinkImageLoader.ImageContainer response, boolean isImmediate) {
        if (!isCurrent(response)) {
            return;
        }
        if (response.getBitmap() != null) {
            imageView.setImageDrawable(new SlinkRotateBitmapDrawable(imageView.getResources(), response.getBitmap(),
                    response.getRequest().getOrientation()));
        } else if (defImageResId != 0) {
            imageView.setImageResource(defImageResId);
        }
    }

    @Override
    public void onErrorResponse(SlinkImageLoader.ImageContainer response) {
        if (isCurrent(response) && errImageResId != 0) {
            imageView.setImageResource(errImageResId);
        }
    }
}
