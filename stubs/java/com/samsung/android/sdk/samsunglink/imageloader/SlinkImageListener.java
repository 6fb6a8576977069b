// Stand-in for the platform SDK interface com.samsung.android.sdk.samsunglink.imageloader.SlinkImageListener:
// the target of an image load. updateImageContainer comes first, then onResponse (at once, with the
// cached bitmap or none, and again when the image has loaded) or onErrorResponse.
package com.samsung.android.sdk.samsunglink.imageloader;

public interface SlinkImageListener {
    void updateImageContainer(SlinkImageLoader.ImageContainer imageContainer);

    void onResponse(SlinkImageLoader.ImageContainer imageContainer, boolean isImmediate);

    void onErrorResponse(SlinkImageLoader.ImageContainer imageContainer);
}
