/*
 * Loads bitmaps for image targets on background worker threads and delivers them through a
 * main-looper handler, with an in-memory cache in front. loadImage checks the memory cache
 * according to a MemoryCheck mode and otherwise submits a fetch task to the shared file queue.
 * Media on the local device is read from the MediaStore or the media file, and other media comes
 * from the media cache. When the media cache has no entry or only a too-small one, the result is
 * handed on to a remote fetch on a second queue. Each target keeps a weak reference to its latest
 * task under one tag key, and cancel, reprioritize and result delivery all rely on that reference.
 */
package com.bridatix.asp.util.bitmap;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.media.source.AspMediaSource;
import com.bridatix.asp.media.source.MediaSource;
import com.bridatix.asp.media.source.WebStorageMediaSource;
import com.bridatix.asp.media.MediaCache;
import com.sec.pcw.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

import pcloud.net.nat.NetworkTraversal;

/**
 * Loads bitmaps for image targets on background queues and caches them in memory.
 */
public class ImageWorker {
    private static final String TAG = "mfl_" + ImageWorker.class.getSimpleName();
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Filled in the static block below with {1, 2, 3, 4}, so priorities.length is 4.
     */
    public static final int[] priorities;
    public static final int PRIORITY_HIGH;
    public static final int PRIORITY_LOW;
    private static final int QUEUE_CAPACITY;

    private static Point screenSize = null;

    static {
        priorities = new int[4];
        for (int i = 0; i < priorities.length; ++i) {
            priorities[i] = i + 1;
        }

        // These are derived from the array length, so with 4 entries PRIORITY_HIGH is 5,
        // PRIORITY_LOW is 6 and QUEUE_CAPACITY is 7. The static block must run before the queues
        // are created, because their constructors read QUEUE_CAPACITY.
        PRIORITY_HIGH = priorities.length + 1;
        PRIORITY_LOW = priorities.length + 2;
        QUEUE_CAPACITY = priorities.length + 3;
    }


    /**
     * One queue for every first-stage task, shared by all ImageWorker instances, with two decode
     * threads reading from it.
     */
    private static final ImageWorkerQueue fileQueue = new ImageWorkerQueue(QUEUE_CAPACITY);
    private static final DecodeThread[] fileWorkers = new DecodeThread[2];


    /**
     * DEFAULT uses a cache hit and refetches only if it is too small. MEMORY_ONLY never starts a
     * task. SKIP_MEMORY always fetches. PRE_FETCH fetches, but no task decodes a bitmap in that
     * mode.
     */
    public static enum MemoryCheck {
        DEFAULT,
        MEMORY_ONLY,
        SKIP_MEMORY,
        PRE_FETCH,
    }


    static {
        // Static initializers run in source order, so fileQueue already exists when these threads
        // are started.
        for (int i = 0; i < fileWorkers.length; ++i) {
            fileWorkers[i] = new DecodeThread(fileQueue);
            fileWorkers[i].start();
        }
    }


    private static final ImageWorkerQueue remoteQueue = new ImageWorkerQueue(QUEUE_CAPACITY);
    /**
     * Sized by priorities.length, so there are four threads for network-bound remote fetches,
     * separate from the two file threads.
     */
    private static final DecodeThread[] remoteWorkers = new DecodeThread[priorities.length];


    static {
        for (int i = 0; i < remoteWorkers.length; ++i) {
            remoteWorkers[i] = new DecodeThread(remoteQueue);
            remoteWorkers[i].start();
        }
    }


    /**
     * Implemented by the views that receive bitmaps. Callbacks arrive through the handler a task
     * was built with, which is always the main-looper handler here.
     */
    public interface ImageTarget {
        void onBitmapReady(BitmapInfo cached, int orientation, ImageInfo originalInfo);

        void onFailure();

        /**
         * Tag storage on the target. ImageWorker keeps the WeakReference to the target's current
         * FetchTask under its own resource id key.
         */
        Object getTag(int key);

        void setTag(int key, Object value);

        /**
         * Read once to size full-screen decodes. See the static getTargetSize.
         */
        Point getTargetSize();
    }


    /**
     * Shared memory cache taken from the ServiceLocator. Lookups and inserts are keyed by
     * ImageInfo.
     */
    private final ImageCache memoryCache = ServiceLocator.get(ImageCache.class);
    private final Context context = ServiceLocator.get(ASPApplication.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Compared with ImageInfo.getDeviceId in submitTask to pick the MediaStore path. It is -1 when
     * the data model has no local device.
     */
    private final int localDeviceId;

    public ImageWorker() {
        final IDevice localDevice = DataModel.getInstance().getLocalDevice();
        if (localDevice == null) {
            localDeviceId = -1;
        } else {
            localDeviceId = localDevice.getId();
        }
    }


    /**
     * Caches the first size with both sides above zero, taken from any target, in the static
     * screenSize field, and returns it for every later call. Until one such target has been seen,
     * the result can be null. Tasks pass client.get(), which may itself be null. The method is
     * synchronized so two decode threads cannot race on the first assignment.
     */
    private static synchronized Point getTargetSize(ImageTarget target) {
        if (screenSize == null && target != null) {
            final Point screenSize2 = target.getTargetSize();
            if (screenSize2 != null && screenSize2.x > 0 && screenSize2.y > 0) {
                screenSize = new Point(screenSize2);
            }
        }
        return screenSize;
    }


    public final void load(final ImageInfo imageInfo, final ImageTarget target, int priority) {
        loadImage(imageInfo, target, MemoryCheck.DEFAULT, priority);
    }

    /**
     * A null target is ignored, because there is nowhere to store the task tag or deliver a
     * result.
     */
    public final void loadImage(final ImageInfo imageInfo, final ImageTarget target, final MemoryCheck memoryCheck, int priority) {
        if (target == null) {
            if (logLevel.value() <= Log.VERBOSE) {
            }
            return;
        }
        if (logLevel.value() <= Log.VERBOSE) {
        }

        // Chooses between cache-only, fetch-only, and cache plus refresh according to memoryCheck.
        switch (memoryCheck) {
            case SKIP_MEMORY:
            case PRE_FETCH:
                submitTask(imageInfo, target, priority, memoryCheck);
                break;

            // On a cache miss, no task is started and no callback is made, so the target gets
            // nothing.
            case MEMORY_ONLY:
                final BitmapInfo memoryCachedBitmap = memoryCache.getBitmapFromMemCache(imageInfo);
                if (memoryCachedBitmap != null) {
                    applyCachedBitmap(target, memoryCachedBitmap);
                }
                break;

            // A cache hit is shown at once. If the cached bitmap is smaller than requested, a
            // fetch is also queued, so the target first gets the small bitmap and later a larger
            // one.
            default:
                final BitmapInfo cachedBitmap = memoryCache.getBitmapFromMemCache(imageInfo);
                if (cachedBitmap != null) {
                    applyCachedBitmap(target, cachedBitmap);
                    if (needsReload(imageInfo, cachedBitmap.getImageInfo())) {
                        if (logLevel.value() <= Log.VERBOSE) {
                        }
                        submitTask(imageInfo, target, priority, memoryCheck);
                    }
                } else {
                    submitTask(imageInfo, target, priority, memoryCheck);
                }
                break;
        }
    }

    /**
     * Example: a request for 512x512 against a cached 256x256 entry gives true. Equal sizes with
     * the same thumbnail size give false. A null found, meaning nothing usable, also gives true.
     */
    private static boolean needsReload(ImageInfo requested, ImageInfo found) {
        return found == null ||
                requested.getDesiredBitmapWidth() > found.getDesiredBitmapWidth() ||
                requested.getDesiredBitmapHeight() > found.getDesiredBitmapHeight() ||
                // New thumbsize should only be requested if the size is bigger
                (requested.getThumbnailSize().compareTo(found.getThumbnailSize()) > 0);

    }

    /**
     * Every task starts on fileQueue, local ones included. Only FileCacheFetchTask can later move
     * work onto remoteQueue.
     */
    private void submitTask(final ImageInfo imageInfo, final ImageTarget target, int priority, final MemoryCheck memoryCheck) {
        final FetchTask task;
        // The local device id routes the request to the MediaStore. Any other device id goes to
        // the media cache first.
        if (imageInfo.getDeviceId() == localDeviceId) {
            if(logLevel.canLog(Log.VERBOSE)) {
            }
            task = new MediaStoreFetchTask(target, imageInfo, mainHandler, memoryCheck);
        } else {
            if(logLevel.canLog(Log.VERBOSE)) {
            }
            task = new FileCacheFetchTask(target, imageInfo, mainHandler, memoryCheck);
        }

        // remember this task so we can cancel it at any time
        target.setTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag, new WeakReference<FetchTask>(task));

        // runs the Bitmap retrieval asynchronously
        fileQueue.put(task, priority);
    }


    /**
     * Clears the task's target reference before removing it from a queue. A task that is already
     * running then finds isCancelled true and drops its result in onResult.
     */
    public static void cancel(ImageTarget target) {
        if (target != null) {
            final WeakReference<FetchTask> taskRef = (WeakReference<FetchTask>) target.getTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag);
            if (taskRef != null) {
                final FetchTask task = taskRef.get();
                if (task != null) {
                    // If the file queue no longer holds the task, it may have been replaced by a
                    // RemoteFetchTask. The target's tag points at the newest task, so the remote
                    // queue is checked next.
                    task.cancel();

                    // remove the task from the queue
                    if(!fileQueue.remove(task)) {
                        // not in file queue, so it must have already moved to the remote queue
                        if(remoteQueue.remove(task)) {
                            if(logLevel.canLog(Log.VERBOSE)) {
                            }
                        }
                    } else {
                        if(logLevel.canLog(Log.VERBOSE)) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Same lookup order as cancel: try the file queue first, and use the remote queue only if the
     * file queue did not take the new priority.
     */
    public static void reprioritize(ImageTarget target, int newPriority) {
        if (target != null) {
            final WeakReference<FetchTask> taskRef = (WeakReference<FetchTask>) target.getTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag);
            if (taskRef != null) {
                final FetchTask task = taskRef.get();
                if (task != null) {
                    if(!fileQueue.reprioritize(task, newPriority)) {
                        remoteQueue.reprioritize(task, newPriority);
                    }
                }
            }
        }
    }


    /**
     * Both shared queues receive this worker, so requests started by other ImageWorker instances
     * are not affected.
     */
    public final void cancelAll() {
        fileQueue.cancelWorker(this);
        remoteQueue.cancelWorker(this);
    }


    /**
     * Thumbnails decode as RGB_565, which uses 2 bytes per pixel instead of the default 4 for
     * ARGB_8888. Full-screen images keep the default config.
     */
    private static BitmapFactory.Options createDecodeOptions(ImageInfo imageInfo) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (imageInfo.getThumbnailSize() != ImageInfo.ThumbnailSize.FULL_SCREEN) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return options;
    }

    /**
     * The orientation and a new ImageInfo built from the cached entry's info are passed alongside
     * the bitmap, so the target does not receive the cache's own ImageInfo object.
     */
    private static void applyCachedBitmap(ImageTarget target, BitmapInfo cached) {
        target.onBitmapReady(cached, cached.getImageInfo().getOrientation(), new ImageInfo(cached.getImageInfo()));
    }


    /**
     * Base class for one fetch. run performs decode on the calling queue thread and posts onResult
     * to the handler. Subclasses supply decode, and FileCacheFetchTask extends onResult to hand
     * work on to a remote fetch.
     */
    abstract class FetchTask implements Runnable {
        /**
         * A weak reference, so a queued task does not keep a discarded target alive. cancel clears
         * it.
         */
        protected final WeakReference<ImageTarget> client;
        protected final ImageInfo imageInfo;
        protected final Handler handler;
        protected final MemoryCheck memoryCheck;
        /**
         * Written by run on the decode thread and read by the posted Runnable on the handler
         * thread.
         */
        private BitmapInfo result;
        /**
         * Guarded by the task's monitor through the synchronized cancel and isCancelled.
         */
        private boolean cancelled = false;
        /**
         * The value last stored through setPriority. FileCacheFetchTask reads it to queue its
         * remote follow-up at the same priority.
         */
        private int priority;

        /**
         * The task works on its own ImageInfo instance built from the caller's, and holds the
         * target only weakly.
         */
        public FetchTask(ImageTarget target, ImageInfo imageInfo, Handler handler, MemoryCheck memoryCheck) {
            this.imageInfo = new ImageInfo(imageInfo);
            this.client = new WeakReference<ImageTarget>(target);
            this.handler = handler;
            this.memoryCheck = memoryCheck;
        }

        /**
         * Clearing the client makes client.get() return null afterwards, so onResult takes its
         * early return even before it checks the flag.
         */
        public final synchronized void cancel() {
            if (!cancelled) {
                client.clear();
                cancelled = true;
            }
        }

        public final synchronized boolean isCancelled() {
            return cancelled;
        }

        public final void setPriority(int priority) {
            this.priority = priority;
        }

        public final int getPriority() {
            return this.priority;
        }

        public final ImageWorker getImageWorker() {
            return ImageWorker.this;
        }

        /**
         * decode runs on whichever thread calls run. onResult is posted because target callbacks
         * and cache updates are done on the handler's thread.
         */
        @Override
        public void run() {
            result = decode();
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    onResult(result);
                }
            });
        }

        protected abstract BitmapInfo decode();

        @Override
        public String toString() {
            return getClass().getSimpleName() +
                    " imageInfo:" + imageInfo;
        }

        /**
         * The result is delivered only if the target still exists, the task was not cancelled, and
         * the target's tag still points to this task.
         */
        protected void onResult(BitmapInfo cached) {
            final ImageTarget target = this.client.get();

            // Retained before any check and released in the finally block, so every early return
            // keeps the retain and release calls balanced.
            if (cached != null) {
                // take ownership
                cached.retain();
            }
            try {

                // if this client went away, no point to continue processing
                if (target == null) {
                    if (logLevel.value() <= Log.VERBOSE) {
                    }
                    return;
                }

                // if we've been cancelled, get out
                if (isCancelled()) {
                    if (logLevel.value() <= Log.VERBOSE) {
                    }
                    return;
                }

                // check for a tag mismatch
                final WeakReference<FetchTask> taskReference = (WeakReference<FetchTask>) target.getTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag);
                // The target may have been reused for another request since this task was queued.
                // A stale result is then dropped without calling any callback.
                if (taskReference == null || taskReference.get() != this) {
                    if (logLevel.value() <= Log.VERBOSE) {
                    }
                    return;
                }

                if (cached == null) {
                    if (logLevel.value() <= Log.VERBOSE) {
                    }
                    notifyFailure(target);
                } else {
                    // thumbnails go into the memory cache; a full screen result drops a cached entry that is too small
                    if (cached.getImageInfo().getThumbnailSize() != ImageInfo.ThumbnailSize.FULL_SCREEN) {
                        memoryCache.addBitmapToCache(cached);
                    } else {
                        // Example: an existing entry requested at 1000x800 gives 800,000 pixels,
                        // while its bitmap is 400x300, which is 120,000. Because 800,000 is more
                        // than twice 120,000, the entry is removed. The full-screen result itself
                        // is never cached.
                        final BitmapInfo existing = memoryCache.getBitmapFromMemCache(imageInfo);
                        if (existing != null) {
                            // compare the sizes to see if we should remove this existing bitmap
                            int requestedPixelSize = existing.getImageInfo().getDesiredBitmapWidth() * existing.getImageInfo().getDesiredBitmapHeight();
                            int availPixelSize = existing.getBitmap().getWidth() * existing.getBitmap().getHeight();
                            if (requestedPixelSize > (availPixelSize * 2)) {
                                memoryCache.removeBitmapFromMemCache(imageInfo);
                            }
                        }
                    }

                    applyCachedBitmap(target, cached);
                }
            } finally {
                if (cached != null) {
                    cached.release();
                }
            }
        }

        protected void notifyFailure(ImageTarget target) {
            target.onFailure();
        }


        /**
         * Returns a cached bitmap only for non-full-screen requests in DEFAULT or MEMORY_ONLY
         * mode, and only when needsReload finds it big enough. Otherwise it returns null, and the
         * caller goes on to fetch.
         */
        protected final BitmapInfo loadFromMemory() {
            BitmapInfo memoryCached = null;

            // thumbnails can be cached
            if (imageInfo.getThumbnailSize() != ImageInfo.ThumbnailSize.FULL_SCREEN && memoryCheck != MemoryCheck.SKIP_MEMORY && memoryCheck != MemoryCheck.PRE_FETCH) {
                final BitmapInfo cached = memoryCache.getBitmapFromMemCache(imageInfo);
                if (cached != null) {
                    // A cached entry that is too small is treated as a miss, so the caller loads a
                    // larger bitmap.
                    if (needsReload(imageInfo, cached.getImageInfo())) {
                        return memoryCached;
                    }
                }
                memoryCached = cached;
            }
            return memoryCached;
        }
    }

    // ================================================================================

    private final class FileCacheFetchTask extends FetchTask {
        /**
         * Set during decode when the media cache has no usable copy. onResult reads it on the
         * handler thread to start a RemoteFetchTask, and notifyFailure reads it to hold back a
         * failure callback.
         */
        private boolean needsReload;

        public FileCacheFetchTask(ImageTarget target, ImageInfo imageInfo, Handler handler, MemoryCheck memoryCheck) {
            super(target, imageInfo, handler, memoryCheck);
        }

        /**
         * Decodes from the media cache's local file. If the cached source is smaller than
         * requested, it still decodes that file so the target has something to show, and sets
         * needsReload to get a larger copy.
         */
        @Override
        protected final BitmapInfo decode() {
            BitmapInfo cached = null;

            final MediaCache mediaCache = ServiceLocator.get(MediaCache.class);

            final MediaSource mediaSource = mediaCache.get(imageInfo);

            // With no media cache entry, nothing is decoded and null is returned. The remote fetch
            // that follows supplies the bitmap.
            if (mediaSource == null) {
                needsReload = true;
            } else {
                cached = loadFromMemory();
                if (cached == null) {
                    // Here the sizes come from getDesiredWidth and getDesiredHeight, while
                    // needsReload uses getDesiredBitmapWidth and getDesiredBitmapHeight.
                    if (imageInfo.getDesiredWidth() > mediaSource.getImageInfo().getDesiredWidth()
                            || imageInfo.getDesiredHeight() > mediaSource.getImageInfo().getDesiredHeight()) {
                        if (logLevel.value() <= Log.DEBUG) {
                        }
                        needsReload = true;
                    }

                    // In PRE_FETCH mode only the reload decision is made. No bitmap is decoded, so
                    // the result is null.
                    switch (this.memoryCheck) {
                        case PRE_FETCH:
                            cached = null;
                            break;

                        default:
                            cached = null;
                            try {
                                final BitmapFactory.Options options = createDecodeOptions(imageInfo);
                                final Bitmap decoded = BitmapDecoder.decodeFile(mediaSource.getFile().getAbsolutePath(),
                                        imageInfo,
                                        options,
                                        getTargetSize(client.get()));
                                if (decoded == null) {
                                    cached = null;
                                } else {
                                    final Bitmap bitmap;
                                    if (imageInfo.getThumbnailSize() != ImageInfo.ThumbnailSize.FULL_SCREEN) {
                                        bitmap = BitmapDecoder.scaleToThumbnail(decoded, imageInfo);
                                    } else {
                                        bitmap = decoded;
                                    }
                                    cached = new BitmapInfo(imageInfo, bitmap);
                                }
                                // A file that cannot be decoded is removed from the media cache,
                                // and the remote fetch is requested again.
                                if (cached == null) {
                                    if (logLevel.value() <= Log.DEBUG) {
                                    }
                                    mediaCache.remove(imageInfo);
                                    needsReload = true;
                                }
                            } catch (OutOfMemoryError error) {
                                if (logLevel.value() <= Log.DEBUG) {
                                }
                            }
                            break;
                    }
                }
            }
            return cached;
        }

        /**
         * super.onResult must run before the tag is replaced. If the remote task's tag were set
         * first, the base class would see a tag mismatch and drop the interim bitmap.
         */
        @Override
        protected final void onResult(BitmapInfo cached) {
            super.onResult(cached);

            final ImageTarget target = this.client.get();
            // A remote fetch is started only if this task is still the target's current task, so
            // it does not replace a newer request made in the meantime.
            if (target != null && !isCancelled() && needsReload && isCurrentTask(target)) {
                final RemoteFetchTask remoteTask = new RemoteFetchTask(target, imageInfo, mainHandler, memoryCheck);

                // remember this task so we can cancel it at any time
                target.setTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag, new WeakReference<FetchTask>(remoteTask));

                // runs the Bitmap retrieval asynchronously
                ImageWorker.remoteQueue.put(remoteTask, getPriority());
            }
        }

        /**
         * True only while the target's tag still holds a reference to this exact task.
         */
        private boolean isCurrentTask(ImageTarget target) {
            final WeakReference<FetchTask> taskReference = (WeakReference<FetchTask>) target.getTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag);
            return taskReference != null && taskReference.get() == this;
        }

        /**
         * When a remote fetch will follow, a null result here is not reported as a failure. The
         * remote task reports its own result instead.
         */
        @Override
        protected final void notifyFailure(ImageTarget target) {
            if (!needsReload) {
                super.notifyFailure(target);
            }
        }
    }

    // ================================================================================

    private final class RemoteFetchTask extends FetchTask {
        public RemoteFetchTask(ImageTarget target, ImageInfo imageInfo, Handler handler, final MemoryCheck memoryCheck) {
            super(target, imageInfo, handler, memoryCheck);
        }

        /**
         * Every exception from the remote fetch is caught and logged at most, so a failure shows
         * up only as a null result and then an onFailure call from onResult.
         */
        @Override
        protected final BitmapInfo decode() {
            BitmapInfo cached = null;
            try {
                cached = fetchRemoteThumbnail();
            } catch (FileNotFoundException fe) {
                if (logLevel.value() <= Log.DEBUG) {
                }
            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                }
            }
            return cached;
        }

        /**
         * Checks cancellation before starting and again before decoding, so a task cancelled
         * during the network fetch skips the decode.
         */
        private BitmapInfo fetchRemoteThumbnail() throws Exception {
            BitmapInfo result = null;

            final IDataModel dataModel = DataModel.getInstance();
            final IDevice device = dataModel.getDeviceById(imageInfo.getDeviceId());
            // A device id missing from the data model gives null, which leads to onFailure.
            if (device == null) {
                // unknown device: nothing to fetch
            } else if (!isCancelled()) {
                result = loadFromMemory();
                if (result == null) {
                    MediaCache mediaCache = ServiceLocator.get(MediaCache.class);
                    MediaSource mediaSource = mediaCache.get(imageInfo);
                    // An existing media cache entry smaller than the request is discarded, so the
                    // file is fetched again from the device.
                    final boolean needsReload = needsReload(imageInfo, mediaSource == null ? null : mediaSource.getImageInfo());
                    if (needsReload) {
                        mediaSource = null;
                    }

                    if (mediaSource == null) {
                        switch (device.getDeviceTransportType()) {
                            case SLINK:
                                // A pre-fetch over the SLINK transport is skipped while
                                // NetworkTraversal is not initialized, and result is still null
                                // here.
                                if (memoryCheck == MemoryCheck.PRE_FETCH && !NetworkTraversal.getInstance().isNTSInitialized()) {
                                    return result;
                                }

                                // The fetch runs synchronously on this remote worker thread.
                                mediaSource = new AspMediaSource(imageInfo).fetch();
                                break;
                            case WEB_STORAGE:
                                mediaSource = new WebStorageMediaSource(imageInfo).fetch();
                                break;
                            // Device types other than SLINK and WEB_STORAGE are never fetched.
                            default:
                                return null;
                        }
                    }

                    // If no media source was found or fetched, result stays null.
                    if (mediaSource == null) {
                        if (logLevel.value() <= Log.DEBUG) {
                        }
                    } else {
                        // PRE_FETCH stops once the media source exists, so no bitmap is created
                        // and result stays null.
                        switch (memoryCheck) {
                            case PRE_FETCH:
                                // nothing to decode when pre-fetching
                                break;

                            default:
                                if (!isCancelled()) {
                                    try {
                                        final BitmapFactory.Options options = createDecodeOptions(imageInfo);
                                        final Bitmap decoded = BitmapDecoder.decodeFile(mediaSource.getFile().getAbsolutePath(),
                                                imageInfo,
                                                options,
                                                getTargetSize(client.get()));
                                        if (decoded == null) {
                                            result = null;
                                        } else {
                                            final Bitmap bitmap;
                                            if (imageInfo.getThumbnailSize() != ImageInfo.ThumbnailSize.FULL_SCREEN) {
                                                bitmap = BitmapDecoder.scaleToThumbnail(decoded, imageInfo);
                                            } else {
                                                bitmap = decoded;
                                            }
                                            result = new BitmapInfo(imageInfo, bitmap);
                                        }
                                    } catch (OutOfMemoryError error) {
                                        if (logLevel.value() <= Log.DEBUG) {
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            return result;
        }
    }


    /**
     * Reads media on the local device straight from the MediaStore, either as its stored
     * thumbnails or by decoding the file it points to. The media cache and the remote queue are
     * not used.
     */
    private final class MediaStoreFetchTask extends FetchTask {

        public MediaStoreFetchTask(ImageTarget target, ImageInfo imageInfo, Handler handler, MemoryCheck memoryCheck) {
            super(target, imageInfo, handler, memoryCheck);
        }

        @Override
        protected final BitmapInfo decode() {
            BitmapInfo result = null;

            // A local pre-fetch does nothing, because local media does not need to be fetched.
            switch (memoryCheck) {
                case PRE_FETCH:
                    break;

                default:
                    result = loadFromMemory();
                    if (result == null) {
                        // Only the source is changed to FULL_SCREEN. createDecodeOptions and the
                        // scaling step below still read imageInfo, so such a request is decoded as
                        // RGB_565 from the file and then scaled to a thumbnail. Example: a 512x400
                        // request has a largest side of 512, which is over 384.
                        ImageInfo.ThumbnailSize thumbnailSize = imageInfo.getThumbnailSize();

                        // Anything larger than 384 pixels is decoded from the media file itself.
                        if (thumbnailSize != ImageInfo.ThumbnailSize.FULL_SCREEN &&
                                Math.max(imageInfo.getDesiredBitmapWidth(), imageInfo.getDesiredBitmapHeight()) > 384) {
                            thumbnailSize = ImageInfo.ThumbnailSize.FULL_SCREEN;
                        }

                        Bitmap storeBitmap = null;
                        MediaSource mediaSource = null;
                        // The media type picks the source: a stored image or video thumbnail, the
                        // image file, or album art.
                        switch (imageInfo.getMediaType()) {
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: // image
                                // Images at full-screen size are decoded from the file path in
                                // getData. MICRO uses the smallest stored thumbnail without
                                // options, and other sizes use MINI_KIND with the thumbnail decode
                                // options.
                                switch (thumbnailSize) {
                                    case FULL_SCREEN:
                                        mediaSource = new MediaSource(imageInfo, new File(imageInfo.getData()));
                                        break;
                                    case MICRO:
                                        storeBitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                                                Integer.parseInt(imageInfo.getSourceMediaId()),
                                                MediaStore.Images.Thumbnails.MICRO_KIND,
                                                null /*options*/);
                                        break;
                                    default:
                                        storeBitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                                                Integer.parseInt(imageInfo.getSourceMediaId()),
                                                MediaStore.Images.Thumbnails.MINI_KIND,
                                                createDecodeOptions(imageInfo));
                                        break;
                                }
                                break;

                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: // video
                                // Videos have no FULL_SCREEN branch, so full-screen and upgraded
                                // requests also get the MINI_KIND frame.
                                switch (thumbnailSize) {
                                    case MICRO:
                                        storeBitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                                Integer.parseInt(imageInfo.getSourceMediaId()),
                                                MediaStore.Video.Thumbnails.MICRO_KIND,
                                                null /*options*/);
                                        break;
                                    default:
                                        storeBitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                                Integer.parseInt(imageInfo.getSourceMediaId()),
                                                MediaStore.Video.Thumbnails.MINI_KIND,
                                                createDecodeOptions(imageInfo));
                                        break;
                                }

                                break;

                            // Looks up the album's art path by its source album id and decodes
                            // that file.
                            case 12: // audio album art
                                final Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                        new String[]{MediaStore.Audio.AlbumColumns.ALBUM_ART},
                                        MediaStore.Audio.Albums._ID + "=?",
                                        new String[]{imageInfo.getSourceAlbumId()},
                                        null /*sortOrder*/);
                                if (cursor == null) {
                                    if (logLevel.value() <= Log.ERROR) {
                                    }
                                } else {
                                    try {
                                        if (!cursor.moveToFirst()) {
                                            // no album row
                                        } else {
                                            final int columnIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
                                            final String albumArtPath = cursor.getString(columnIndex);

                                            // A null or empty ALBUM_ART value leaves mediaSource
                                            // null, so the result is null and the target gets
                                            // onFailure.
                                            if (albumArtPath == null || albumArtPath.length() == 0) {
                                                // no album art
                                            } else {
                                                File file = new File(albumArtPath);

                                                if (!file.exists()) {
                                                    // opening the album art URI makes the MediaStore generate the file
                                                    final Uri mediaArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                                                            Long.parseLong(imageInfo.getSourceAlbumId()));
                                                    try {
                                                        IOUtils.closeQuietly(context.getContentResolver().openInputStream(mediaArtUri));
                                                    } catch (final Exception e) {
                                                        if (logLevel.value() <= Log.DEBUG) {
                                                        }
                                                    }

                                                }

                                                // Used even if the file is still missing. The decode
                                                // below then yields null or is caught, and the
                                                // result stays null.
                                                mediaSource = new MediaSource(imageInfo, file);
                                            }
                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }

                                break;
                            default:
                                if (logLevel.canLog(Log.DEBUG)) {
                                }
                                break;
                        }

                        // MediaStore thumbnails are wrapped as returned, without scaleToThumbnail.
                        // Only file sources are decoded and scaled.
                        if (storeBitmap != null) {
                            result = new BitmapInfo(imageInfo, storeBitmap);
                        } else if (mediaSource != null && !isCancelled()) {
                            // Both OutOfMemoryError and any other exception leave the result null,
                            // which onResult reports through onFailure.
                            try {
                                final BitmapFactory.Options decodeOptions = createDecodeOptions(imageInfo);
                                final Bitmap decodedBitmap = BitmapDecoder.decodeFile(mediaSource.getFile().getAbsolutePath(),
                                        imageInfo,
                                        decodeOptions,
                                        getTargetSize(client.get()));
                                if (decodedBitmap == null) {
                                    result = null;
                                } else {
                                    final Bitmap bitmap;
                                    if (imageInfo.getThumbnailSize() != ImageInfo.ThumbnailSize.FULL_SCREEN) {
                                        bitmap = BitmapDecoder.scaleToThumbnail(decodedBitmap, imageInfo);
                                    } else {
                                        bitmap = decodedBitmap;
                                    }
                                    result = new BitmapInfo(imageInfo, bitmap);
                                }
                            } catch (OutOfMemoryError error) {
                                if (logLevel.value() <= Log.DEBUG) {
                                }
                            } catch (Exception e) {
                                // any exception can be thrown while decoding, so a generic catch is needed
                                if (logLevel.value() <= Log.ERROR) {
                                }
                            }
                        }
                    }
                    break;
            }
            return result;
        }
    }
}
