package com.bridatix.asp;

import android.content.Context;

import com.bridatix.asp.util.bitmap.UiAppImageLoader;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageCache;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;

/**
 * The app's one image loader: the platform SDK's loader (as UiAppImageLoader, which shows the
 * app's loading and error images on cursor loads) over one memory cache of an eighth of the heap,
 * shared by the lists, players, drawer and notification.
 */
public final class SlinkImageLoaderSingleton {
	private static SlinkImageLoader sInstance;

	private SlinkImageLoaderSingleton() {
	}

	public static synchronized SlinkImageLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UiAppImageLoader(context.getApplicationContext(),
					new SlinkImageCache((int) (Runtime.getRuntime().maxMemory() / 8)));
		}
		return sInstance;
	}
}
