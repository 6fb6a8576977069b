/*
 * Loads a presentation's slides on a worker thread and posts progress to a listener on the main
 * thread. load() runs on that thread. For a single image or audio file, that file is the only
 * slide. Otherwise it opens the content as a zip, sorts the file entries by name and publishes
 * slidePaths and the loaded flags. It then extracts entries one at a time, taking currentSlide
 * first while it is still unloaded. The UI reads state through the volatile fields and getters.
 * Events posted before a listener is set, or after release, are dropped when they run.
 */
package com.samsung.allshare.presenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.allshare.presenter.LogTags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns a presentation's content into slide files on a worker thread: a slide archive (zip, one
 * entry per slide) is unpacked entry by entry, the current slide first; a single photo or music
 * file is one slide. Photos much larger than the screen are scaled down. Listener calls come on
 * the main thread. renderOption is the document renderer's (com.infraware) option, kept for
 * documents; the content handled here needs no rendering.
 */
public class PresentationLoader {
    /**
     * Log tag, also used as the worker thread's name.
     */
    private static final String TAG = LogTags.tagFor(PresentationLoader.class);
    /**
     * Counts loaders in this process so each one gets its own cache directory, even for the same
     * contentId; it is only incremented under the class lock.
     */
    private static int loaderCount;

    /**
     * Every method is called from a Runnable on the main looper, never from the worker thread.
     */
    public interface Listener {
        void onSlideCountAvailable();

        void onSlideLoaded();

        void onLoadCompleted();

        void onLoadFailed();
    }

    /**
     * Path of the slide archive or the single media file; null makes load() fail.
     */
    private final String contentPath;
    /**
     * Screen size in pixels, used by scaleDown; a value of zero or less turns scaling off.
     */
    private final int width, height;
    private final int renderOption;
    private final File slideDir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Starts true and becomes false once the slide count is known or loading has failed.
     */
    private volatile boolean preparing = true;
    /**
     * Set by release(); the worker checks it between entries, and post() checks it before calling
     * the listener.
     */
    private volatile boolean released;
    private volatile boolean complete;
    /**
     * Written by the UI and read by the worker in nextSlide(), so a change takes effect at the
     * next entry.
     */
    private volatile int currentSlide;
    /**
     * Once this is non-null, loaded is non-null too, because load() assigns loaded first.
     */
    private volatile String[] slidePaths;
    private volatile boolean[] loaded;
    private Thread worker;

    /**
     * The cache directory is slides/<contentId>-<n>; for example, the third loader created for
     * contentId "abc" uses slides/abc-2. The directory is only created when an archive is loaded.
     */
    public PresentationLoader(Context context, String contentPath, String contentId, int width, int height, int renderOption) {
        this.contentPath = contentPath;
        this.width = width;
        this.height = height;
        this.renderOption = renderOption;
        synchronized (PresentationLoader.class) {
            this.slideDir = new File(context.getCacheDir(), "slides/" + contentId + "-" + (loaderCount++));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each start() creates and starts a new thread that runs load().
     */
    public void start() {
        this.worker = new Thread(new Runnable() {
            public void run() {
                load();
            }
        }, TAG);
        this.worker.start();
    }

    /**
     * Sets released first, so the worker stops after its current entry and queued events are
     * dropped. Files written after this deleteSlides() call are removed by the worker's own
     * finally block.
     */
    public void release() {
        this.released = true;
        this.listener = null;
        if (this.worker != null) {
            this.worker.interrupt();
        }
        deleteSlides();
    }

    /**
     * Deletes only the files directly inside slideDir, then the directory itself. listFiles()
     * returns null when the directory does not exist.
     */
    private void deleteSlides() {
        File[] files = this.slideDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        this.slideDir.delete();
    }

    /** The slide to load next, when it is not loaded yet. */
    public void setCurrentSlide(int index) {
        this.currentSlide = index;
    }

    public boolean hasSlideCount() {
        return this.slidePaths != null;
    }

    /**
     * Returns 0 until the count is known, which also covers a failed load.
     */
    public int getSlideCount() {
        return this.slidePaths == null ? 0 : this.slidePaths.length;
    }

    public int getLoadedSlideCount() {
        int n = 0;
        if (this.loaded != null) {
            for (boolean b : this.loaded) {
                n += b ? 1 : 0;
            }
        }
        return n;
    }

    public String getSlidePath(int index) {
        // The index must be in 0..count-1 once the count is known; any other index throws
        // ArrayIndexOutOfBoundsException.
        return this.slidePaths == null ? null : this.slidePaths[index];
    }

    public boolean isPreparing() {
        return this.preparing;
    }

    public boolean isSlideLoaded(int index) {
        // Returns false for any index out of range, or before the count is known.
        return this.loaded != null && index >= 0 && index < this.loaded.length && this.loaded[index];
    }

    public boolean isComplete() {
        return this.complete;
    }

    final void load() {
        ZipFile zip = null;
        try {
            if (this.contentPath == null) {
                throw new IOException("no content");
            }
            // Any content not classed as image or audio is opened as a zip; a file that is not a
            // zip throws IOException and ends in onLoadFailed.
            if (!MediaUtils.isImageFile(this.contentPath) && !MediaUtils.isAudioFile(this.contentPath)) {
                zip = new ZipFile(this.contentPath);
            }
            if (zip == null) {
                // A single media file is its own slide and is already loaded, so nothing is
                // extracted or scaled.
                this.slidePaths = new String[] {this.contentPath};
                this.loaded = new boolean[] {true};
            } else {
                ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    if (!entry.isDirectory()) {
                        entries.add(entry);
                    }
                }
                // Entries are sorted by full name as plain strings, so "s10.jpg" comes before
                // "s2.jpg".
                Collections.sort(entries, new Comparator<ZipEntry>() {
                    public int compare(ZipEntry a, ZipEntry b) {
                        return a.getName().compareTo(b.getName());
                    }
                });
                this.slideDir.mkdirs();
                String[] paths = new String[entries.size()];
                for (int i = 0; i < paths.length; i++) {
                    // Only the last name component is kept, so the entry "img/s1.jpg" is written
                    // to slideDir/s1.jpg.
                    paths[i] = new File(this.slideDir, new File(entries.get(i).getName()).getName()).getPath();
                }
                // loaded is assigned before slidePaths, so a reader that sees the count also finds
                // the flags array.
                this.loaded = new boolean[paths.length];
                this.slidePaths = paths;
                this.preparing = false;
                post(0);
                // Each pass loads one distinct slide; the loop ends early once released is set.
                // For example, with 5 slides and currentSlide fixed at 3, the order is 3, 0, 1, 2,
                // 4.
                for (int done = 0; done < paths.length && !this.released; done++) {
                    int i = nextSlide();
                    extract(zip, entries.get(i), paths[i]);
                    this.loaded[i] = true;
                    post(1);
                }
            }
            this.preparing = false;
            // An archive has already posted its count and slide events inside the loop; a single
            // file posts both here.
            if (zip == null) {
                post(0);
                post(1);
            }
            // Also reached after an early stop by release(), but post() then drops the completion
            // event.
            this.complete = true;
            post(2);
        } catch (IOException e) {
            Log.w(TAG, "load() => " + this.contentPath + ": " + e);
            this.preparing = false;
            post(3);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
            // Removes slides extracted after release() had already cleared the directory.
            if (this.released) {
                deleteSlides();
            }
        }
    }

    /**
     * Each time it is called in the load loop, fewer than all slides are loaded, so one of the
     * first two branches always returns; the final 0 is not reached there.
     */
    private int nextSlide() {
        int current = this.currentSlide;
        if (current >= 0 && current < this.loaded.length && !this.loaded[current]) {
            return current;
        }
        for (int i = 0; i < this.loaded.length; i++) {
            if (!this.loaded[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Copies the entry in 16 KB chunks and closes both streams even when the copy fails. Every
     * file except audio is then passed to scaleDown.
     */
    private void extract(ZipFile zip, ZipEntry entry, String path) throws IOException {
        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[16384];
            for (int r; (r = in.read(buffer)) > 0;) {
                out.write(buffer, 0, r);
            }
        } finally {
            in.close();
            out.close();
        }
        if (!MediaUtils.isAudioFile(path)) {
            scaleDown(path);
        }
    }

    /** Photos over twice the screen size are stored at a power-of-two fraction of their size. */
    private void scaleDown(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= this.width && options.outHeight / (sample * 2) >= this.height
                && this.width > 0 && this.height > 0) {
            sample *= 2;
        }
        if (sample == 1) {
            return;
        }
        options = new BitmapFactory.Options();
        // The file is decoded again at that sample size and overwritten in place. A ".png" name
        // stays PNG; every other image is re-encoded as JPEG at quality 90.
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // If the decode fails, the file is kept exactly as extracted.
        if (bitmap != null) {
            OutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(path.toLowerCase(java.util.Locale.US).endsWith(".png")
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
                bitmap.recycle();
            }
        }
    }

    /** 0 count available, 1 slide loaded, 2 completed, 3 failed. */
    private void post(final int event) {
        // listener and released are read when the Runnable runs on the main thread, not when the
        // event is posted. This is how release() drops events that are already queued.
        this.handler.post(new Runnable() {
            public void run() {
                Listener l = listener;
                if (l == null || released) {
                    return;
                }
                switch (event) {
                    case 0:
                        l.onSlideCountAvailable();
                        break;
                    case 1:
                        l.onSlideLoaded();
                        break;
                    case 2:
                        l.onLoadCompleted();
                        break;
                    default:
                        l.onLoadFailed();
                        break;
                }
            }
        });
    }
}
