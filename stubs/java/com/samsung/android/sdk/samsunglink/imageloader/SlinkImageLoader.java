// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader:
// loads media store images (a row's thumbnail, image file, video frame or embedded album art) off the
// main thread, scaled down to the requested size, through a memory cache, and delivers them to a
// SlinkImageListener on the main thread. Images only the platform's proxy can fetch (remote devices,
// cloud storages) are out of reach here and end in onErrorResponse. Device icons are drawn as a plain
// shape per device type, since the platform's icon set is absent.
package com.samsung.android.sdk.samsunglink.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SlinkImageLoader {
    // Loads wait in priority order: a lower number first (a player's page before list thumbnails),
    // equal numbers first come first served.
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "SlinkImageLoader");
                    t.setDaemon(true);
                    return t;
                }
            });
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private abstract static class Load implements Runnable, Comparable<Load> {
        final int priority;
        final long sequence = SEQUENCE.getAndIncrement();

        Load(int priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(Load other) {
            if (priority != other.priority) {
                return priority < other.priority ? -1 : 1;
            }
            return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
        }
    }

    private final Context context;
    private final SlinkImageCache imageCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SlinkImageLoader(Context context, SlinkImageCache imageCache) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.imageCache = imageCache;
    }

    /** One load: its request, its bitmap once loaded, and whether it was cancelled. */
    public class ImageContainer {
        private final SlinkImageRequest request;
        private final SlinkImageListener listener;
        private volatile Bitmap bitmap;
        private volatile boolean cancelled;

        ImageContainer(SlinkImageRequest request, SlinkImageListener listener) {
            this.request = request;
            this.listener = listener;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public SlinkImageRequest getRequest() {
            return request;
        }

        /** The listener hears nothing more of this load. */
        public void cancelRequest() {
            cancelled = true;
        }
    }

    /**
     * Starts a load. The listener gets the container, then an immediate response (with the cached
     * bitmap, or none while loading), then the loaded bitmap or an error. Responses are posted to the
     * given handler, or to the main thread when it is null.
     */
    public ImageContainer loadImage(final SlinkImageRequest request, final SlinkImageListener listener, Handler handler) {
        final ImageContainer container = new ImageContainer(request, listener);
        final Handler target = handler != null ? handler : mainHandler;
        listener.updateImageContainer(container);
        final String key = request.getCacheKey();
        Bitmap cached = imageCache == null ? null : imageCache.get(key);
        if (cached != null) {
            container.bitmap = cached;
            listener.onResponse(container, true);
            return container;
        }
        listener.onResponse(container, true);
        EXECUTOR.execute(new Load(request.priority) {
            @Override
            public void run() {
                if (container.cancelled) {
                    return;
                }
                final Bitmap loaded = decode(request);
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        if (container.cancelled) {
                            return;
                        }
                        if (loaded == null) {
                            listener.onErrorResponse(container);
                        } else {
                            if (imageCache != null) {
                                imageCache.put(key, loaded);
                            }
                            container.bitmap = loaded;
                            listener.onResponse(container, false);
                        }
                    }
                });
            }
        });
        return container;
    }

    /** Loads the image of the cursor's current row into the view. */
    public ImageContainer loadImageFromCursor(Cursor cursor, ImageView imageView, int maxWidth, int maxHeight,
            int priority, int loadingImageResId, int errorImageResId) {
        return loadImage(SlinkImageRequest.createFromCursor(cursor, maxWidth, maxHeight, priority),
                new SlinkImageViewImageListener(imageView, loadingImageResId, errorImageResId), null);
    }

    /**
     * Shows the device's icon: one plain shape per device type, larger for LARGE, lighter on the DARK
     * theme, dimmed unless the state set holds state_enabled.
     */
    public void loadDeviceIcon(int deviceId, SlinkMediaStore.Device.IconSize size, SlinkMediaStore.Device.IconTheme theme,
            int[] stateSet, ImageView imageView) {
        SlinkDevicePhysicalType type = SlinkDevicePhysicalType.UNKNOWN;
        Cursor c = context.getContentResolver().query(
                Uri.parse("content://" + SlinkMediaStore.AUTHORITY + "/device/entry/" + deviceId), null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    type = SlinkDevicePhysicalType.getDevicePhysicalType(c);
                }
            } finally {
                c.close();
            }
        }
        boolean enabled = false;
        if (stateSet != null) {
            for (int state : stateSet) {
                enabled |= state == android.R.attr.state_enabled;
            }
        }
        int px = (int) (context.getResources().getDisplayMetrics().density
                * (size == SlinkMediaStore.Device.IconSize.LARGE ? 64 : 32));
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(type == SlinkDevicePhysicalType.DEVICE_PHONE || type == SlinkDevicePhysicalType.DEVICE_TAB
                || type == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS || type == SlinkDevicePhysicalType.WEARABLE_DEVICE
                ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        icon.setCornerRadius(px / 6f);
        icon.setSize(px, px);
        int rgb = TYPE_COLOURS[type.ordinal()];
        if (theme == SlinkMediaStore.Device.IconTheme.DARK) {
            rgb = lighter(rgb);
        }
        icon.setColor((enabled ? 0xFF000000 : 0x66000000) | rgb);
        imageView.setImageDrawable(icon);
    }

    // one colour per SlinkDevicePhysicalType, in declaration order
    private static final int[] TYPE_COLOURS = {
        0x1565C0, // PC
        0x6A1B9A, // SPC
        0x2E7D32, // DEVICE_PHONE
        0x00838F, // DEVICE_TAB
        0x558B2F, // DEVICE_PHONE_WINDOWS
        0x283593, // BLURAY
        0xEF6C00, // CAMERA
        0xC62828, // TV
        0xAD1457, // WEARABLE_DEVICE
        0x616161, // UNKNOWN
    };

    private static int lighter(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return ((r + (255 - r) / 2) << 16) | ((g + (255 - g) / 2) << 8) | (b + (255 - b) / 2);
    }

    private Bitmap decode(SlinkImageRequest request) {
        Bitmap b = decodeReference(request.thumbnailUri, request);
        if (b == null && request.data != null && new File(request.data).isFile()) {
            b = decodeLocalFile(request.data, request);
        }
        if (b == null) {
            b = decodeReference(request.fullUri, request);
        }
        return b;
    }

    private Bitmap decodeLocalFile(String path, SlinkImageRequest request) {
        if (request.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            return frame == null ? null : fit(frame, request);
        }
        if (request.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                byte[] art = retriever.getEmbeddedPicture();
                return art == null ? null : decodeBytes(art, request);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // nothing to free
                }
            }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, request);
        return BitmapFactory.decodeFile(path, options);
    }

    /** A thumbnail or media reference this phone can open itself: a path, file:, content: or android.resource:. */
    private Bitmap decodeReference(String reference, SlinkImageRequest request) {
        if (reference == null || reference.length() == 0) {
            return null;
        }
        if (reference.startsWith("/")) {
            return new File(reference).isFile() ? decodeLocalFile(reference, request) : null;
        }
        Uri uri = Uri.parse(reference);
        String scheme = uri.getScheme();
        if (!ContentResolver.SCHEME_FILE.equals(scheme) && !ContentResolver.SCHEME_CONTENT.equals(scheme)
                && !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            return null;
        }
        try {
            byte[] bytes = readAll(context.getContentResolver().openInputStream(uri));
            return bytes == null ? null : decodeBytes(bytes, request);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap decodeBytes(byte[] bytes, SlinkImageRequest request) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, request);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** The largest power of two that keeps the image at least as large as the request. */
    private static int sampleSize(BitmapFactory.Options bounds, SlinkImageRequest request) {
        int sample = 1;
        if (request.maxWidth > 0 && request.maxHeight > 0) {
            while (bounds.outWidth / (sample * 2) >= request.maxWidth
                    && bounds.outHeight / (sample * 2) >= request.maxHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    private static Bitmap fit(Bitmap bitmap, SlinkImageRequest request) {
        if (request.maxWidth <= 0 || request.maxHeight <= 0
                || (bitmap.getWidth() <= request.maxWidth && bitmap.getHeight() <= request.maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) request.maxWidth / bitmap.getWidth(), (float) request.maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
