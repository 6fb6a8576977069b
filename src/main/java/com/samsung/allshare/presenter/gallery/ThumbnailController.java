/*
 * Backs a Gallery with an adapter whose cells come from a ThumbnailDataSource. For each cell it
 * uses the source's own bitmap first, then a cached decoded one. Failing both, and if the slide
 * file exists, it queues a decode on a single worker thread, and the cell shows the source's empty
 * view meanwhile. The decoded bitmap is posted back to the main thread and cached by index, and a
 * refresh of the adapter then redraws the cell. A generation counter, bumped by reset, discards
 * decodes started before it; release also stops the worker and detaches the gallery.
 */
package com.samsung.allshare.presenter.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills a Gallery with slide thumbnails from a ThumbnailDataSource. Thumbnails the source does not
 * give itself are decoded from the slide files on a worker thread; until then a cell shows the
 * source's empty view.
 */
public class ThumbnailController {
    /**
     * Target height in pixels used by decode to choose the sample size.
     */
    private static final int THUMBNAIL_HEIGHT = 140;

    public interface ThumbnailDataSource {
        int getCount();

        String getSlidePath(int index);

        /** A thumbnail the source has at hand (e.g. audio artwork), or null to decode the slide. */
        Bitmap getThumbnail(int index);

        View getItemView(int index, View convertView, Bitmap thumbnail);

        View getEmptyView(View convertView);

        void setSelectedBackground(View view);

        void setUnselectedBackground(View view);
    }

    private Gallery gallery;
    private ThumbnailDataSource dataSource;
    /**
     * Decoded bitmaps by slide index. The source's own thumbnails are never stored here.
     */
    private final HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
    /**
     * Indexes with a decode in flight, so repeated getView calls for one cell do not queue
     * duplicates.
     */
    private final HashSet<Integer> pending = new HashSet<Integer>();
    /**
     * Results are posted here, so the cache, pending and the adapter are touched only on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so decodes run one at a time in the order they were requested.
     */
    private ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * -1 means no cell is selected.
     */
    private int selected = -1;
    /**
     * Captured by each queued decode and compared on its return.
     */
    private int generation;

    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return dataSource == null ? 0 : dataSource.getCount();
        }

        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap thumbnail = getThumbnail(position);
            // getView runs only when getCount is above zero, which requires a data source, so
            // dataSource is not null here.
            View view = thumbnail == null ? dataSource.getEmptyView(convertView)
                    : dataSource.getItemView(position, convertView, thumbnail);
            // The background is set on every bind, because a recycled convertView may carry the
            // other state.
            if (position == selected) {
                dataSource.setSelectedBackground(view);
            } else {
                dataSource.setUnselectedBackground(view);
            }
            return view;
        }
    };

    public ThumbnailController() {
    }

    public void attach(Gallery gallery) {
        this.gallery = gallery;
        gallery.setAdapter(this.adapter);
    }

    public void setDataSource(ThumbnailDataSource dataSource) {
        this.dataSource = dataSource;
        this.adapter.notifyDataSetChanged();
    }

    public void select(int index) {
        this.selected = index;
        // An out-of-range index is still stored and redrawn; only the gallery's scroll is skipped.
        if (this.gallery != null && index >= 0 && index < this.adapter.getCount()) {
            this.gallery.setSelection(index);
        }
        this.adapter.notifyDataSetChanged();
    }

    /** Forgets the thumbnails, for a new or re-counted presentation. */
    public void reset() {
        // Bumping the generation makes decodes already in flight drop their results when they
        // arrive.
        this.generation++;
        this.thumbnails.clear();
        this.pending.clear();
        this.adapter.notifyDataSetChanged();
    }

    public void release() {
        reset();
        // Stops the worker and drops queued decodes.
        this.decoder.shutdownNow();
        if (this.gallery != null) {
            this.gallery.setAdapter(null);
        }
        this.gallery = null;
        this.dataSource = null;
    }

    final Bitmap getThumbnail(final int index) {
        Bitmap own = this.dataSource.getThumbnail(index);
        if (own != null) {
            return own;
        }
        // May be null, in which case it is still returned and the cell shows the empty view until
        // the decode lands.
        Bitmap decoded = this.thumbnails.get(index);
        final String path = this.dataSource.getSlidePath(index);
        // pending.add comes last, so an index is marked only when a decode is really queued.
        if (decoded == null && path != null && new File(path).exists() && this.pending.add(index)) {
            final int forGeneration = this.generation;
            this.decoder.execute(new Runnable() {
                public void run() {
                    final Bitmap bitmap = decode(path);
                    handler.post(new Runnable() {
                        public void run() {
                            // The result is kept only if no reset or release came in between;
                            // otherwise it is dropped, and pending is left as reset cleared it. A
                            // null bitmap just clears pending, so a later getView tries again.
                            if (forGeneration == generation && dataSource != null) {
                                pending.remove(index);
                                if (bitmap != null) {
                                    thumbnails.put(index, bitmap);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            });
        }
        return decoded;
    }

    static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size. The sample doubles while the halved height
        // stays at least 140. For a 1080-pixel-high image: 540 gives 2, 270 gives 4, 135 stops, so
        // sample 4 gives about 270 pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outHeight / (sample * 2) >= THUMBNAIL_HEIGHT) {
            sample *= 2;
        }
        // Fresh options, so the real decode is not bounds-only. It returns null for an unreadable
        // file.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
