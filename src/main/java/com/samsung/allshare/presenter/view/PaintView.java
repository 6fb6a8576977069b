package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;

import java.util.ArrayList;

/**
 * @brief PaintView specialises View. It renders strokes to Tile objects.
 */
public class PaintView extends View {
    /** For logging. */
    private static final String TAG = LogTags.tagFor(PaintView.class);

    /** Interpolator used for the fade. */
    private static final Interpolator interpolator;

    /** FadeListener notifies clients when the view becomes
     * clear, upon expiry of the idle timer.
     */
    public interface FadeListener {
        /**
         * @brief The View is now clear.
         */
        void onFadeComplete();
    }

    /** Client which receives fade messages. */
    private FadeListener fadeListener;

    /** Client which receives layout messages. */
    private LayoutListener layoutListener;

    /** The maximum alpha level used when rendering strokes. */
    private final int maxAlpha;

    /** The matrices that define the view-content mapping. */
    private Matrix drawMatrix, inverseMatrix, zoomMatrix, contentMatrix;

    /** Handler, used to provide asynchronous events. */
    private Handler handler;

    /** The collection of tiles. */
    private final ArrayList<Tile> tiles = new ArrayList<Tile>();

    /** The collection of strokes. */
    private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();

    /** Used for rendering strokes. */
    private Paint paint;

    /** Stroke width. */
    private float strokeWidth;

    /** Time of last touch event. */
    private long lastTouchTime;

    /** Static initialisation. */
    static {
        interpolator = new AccelerateDecelerateInterpolator();
    }



    /**
     * @brief Invoked from code to construct this View.
     * @param context The Context the view is running in, through which 
     * it can access the current theme, resources, etc.
     */
    public PaintView(Context context) {
        this(context, null);
    }



    /**
     * @brief Invoked from XML to construct this View.
     * @param context The Context the view is running in, through which 
     * it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating 
     * the view.
     */
    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Strokes are drawn at most about half opaque (128 of 255).
        this.maxAlpha = 128;
        // The idle timer starts at construction, so an untouched view reports onFadeComplete about
        // 3 s later.
        this.lastTouchTime = System.currentTimeMillis();
        final float density = context.getResources().getDisplayMetrics().density;
        this.strokeWidth = 3f * density;
        this.paint = new Paint();
        this.paint.setAlpha(this.maxAlpha);
        // Width and height are still 0 here, so no tiles are made until onLayout.
        createTiles();

        this.handler = new Handler();
        // This ticks every 33 ms, about 30 times per second. Setting handler to null in release
        // stops the loop at the next tick.
        final Runnable r = new Runnable() {
            public final void run() {
                if (handler != null) {
                    updateFade();
                    handler.postDelayed(this, 33);
                }
            }
        };
        this.handler.postDelayed(r, 33);
    }



    /**
     * @brief Sets the clients fade listener object.
     * @param listener Fade listener object.
     */
    public final void setFadeListener(FadeListener listener) {
        this.fadeListener = listener;
    }



    /**
     * @brief Overrides View::onLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // createTiles discards all tiles and their content. Strokes survive, so redrawTiles is
        // needed to repaint them.
        createTiles();
        if (this.layoutListener != null) {
            this.layoutListener.onLayout(this);
        }
    }



    /**
     * @brief Sets the clients layout listener object.
     * @param listener Layout listener object.
     */ 
    public final void setLayoutListener(LayoutListener listener) {
        this.layoutListener = listener;
    }



    /**
     * @brief Clear strokes and references to other objects.
     */
    public final void release() {
        this.handler = null;
        this.fadeListener = null;
        this.layoutListener = null;
        this.tiles.clear();
        this.strokes.clear();
        this.paint = null;
    }



    /**
     * @brief Sets matrices used by the client, and computes any 
     * additional required matrices.
     * @param drawMatrix The matrix used to draw content.
     * @param zoomMatrix The matrix used for content space transforms,
     * zoom etc.
     */
    public final void setMatrices(Matrix drawMatrix, Matrix zoomMatrix) {
        this.zoomMatrix = zoomMatrix;
        this.drawMatrix = drawMatrix;
        // contentMatrix applies the zoom first, then the inverse of the draw matrix.
        // addStrokePoint and redrawTiles rely on these matrices, so this must be called before
        // strokes are added.
        this.inverseMatrix = new Matrix();
        this.drawMatrix.invert(this.inverseMatrix);
        this.contentMatrix = new Matrix(this.zoomMatrix);
        this.contentMatrix.postConcat(this.inverseMatrix);
        invalidate();
    }



    /**
     * @brief Override View.onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.drawMatrix != null) {
            for (Tile t : this.tiles) {
                t.draw(canvas, this.drawMatrix, this.paint);
            }
        }
    }



    /**
     * @brief Clears all strokes, typically due to the idle
     * timer expiring.
     */
    public final void clearStrokes() {
        this.strokes.clear();
        for (Tile t : this.tiles) {
            t.clear();
        }
        invalidate();
    }



    /**
     * @brief Called when the content has been re-positioned or
     * re-sized, to clear and redraw all tile content.
     */
    public final void redrawTiles() {
        for (Tile t : this.tiles) {
            t.clear();
            for (Stroke s : this.strokes) {
                t.renderStroke(s, this.contentMatrix);
            }
        }
    }



    /**
     * @brief Adds a point to the stroke, and updates the affected tiles.
     * @param key The stroke key.
     * @param color The stroke color.
     * @param x The x position.
     * @param y The y position.
     */
    public final void addStrokePoint(String key, int color, 
            float x, float y) {
        // Each point restarts the idle timer and cancels any fade in progress by restoring full
        // alpha.
        this.lastTouchTime = System.currentTimeMillis();
        this.paint.setAlpha(this.maxAlpha);
        if (key != null) {
            // Locate the stroke.
            Stroke stroke = null;
            for (Stroke s : this.strokes) {
                if (s.getKey().equals(key)) {
                    stroke = s;
                    break;
                }
            }

            // Color and width are fixed when a key is first seen. Colors passed later for an
            // existing key are ignored.
            if (stroke == null) {
                // Create the stroke.
                stroke = new Stroke(key, color, this.strokeWidth);
                this.strokes.add(stroke);
            }
            
            // Add the point.
            if (stroke.addPoint(x, y)) {
                for (Tile t : this.tiles) {
                    RectF dirty = t.updateStroke(stroke, this.contentMatrix);
                    if (dirty != null) {
                        // Map dirty rectangle to the view space.
                        this.drawMatrix.mapRect(dirty);

                        // Invalidate view content.
                        Rect r = new Rect();
                        dirty.roundOut(r);
                        invalidate(r);
                    }
                }
            }
        }
    }



    /**
     * @brief View fade logic is executed every 33 milliseconds, in response 
     * to a handler message.
     */
    public final void updateFade() {
        final long idleDelay = 2500;
        final long fadeTime = 500;

        // -1 marks a view that is already cleared. The fade stays off until addStrokePoint sets a
        // new touch time.
        if (this.lastTouchTime == -1) {
            return;
        }
        
        // The timeline runs from the last touch: 2500 ms idle, then a 500 ms fade, then a clear.
        // At dt 2750, t is 0.5 and alpha becomes (1 - 0.5) * 128 = 64. Past dt 3000 the strokes
        // are cleared and the listener is told.
        final long dt = (System.currentTimeMillis() - this.lastTouchTime);
        if (dt >= idleDelay) {
            // Idle, fade time exceeded?
            if ((dt - idleDelay) > fadeTime) {
                // Clear strokes. PaintView now clear.
                clearStrokes();

                // Disable future, redundant app idle messages.
                this.lastTouchTime = -1;

                // Reset alpha.
                this.paint.setAlpha(this.maxAlpha);

                // Notify client.
                if (this.fadeListener != null) {
                    this.fadeListener.onFadeComplete();
                }
            }
            else {
                // Apply fade.
                float t = (float)(dt - idleDelay) / (float)(fadeTime);
                // Accelerate-decelerate easing makes the fade start and end slowly.
                float alpha = interpolator.getInterpolation(t);
                int a = (int)((1f - alpha) * this.maxAlpha);
                this.paint.setAlpha(a);
                invalidate();
            }
        }
    }



    /**
     * @brief Generates tiles based on the size of the view.
     */
    private void createTiles() {
        this.tiles.clear();

        final int tileSize = 256;
        int w = getWidth(); // View.getWidth()
        int h = getHeight(); // View.getHeight()

        if ((w == 0) || (h == 0)) {
            AppLog.log(TAG, "View dimensions have an area of 0. " +
                "Skipping tile generation.");
            return;
        }

        // A 600x300 view gives 3 columns and 2 rows. The right edge tiles are 88 px wide and the
        // bottom ones 44 px tall.
        int tc = (int)Math.ceil((float)(h) / tileSize); // Tile count, down.
        int tr = (int)Math.ceil((float)(w) / tileSize); // Tile count, across.
        for (int y = 0; y < tc; y++) {
            for (int x = 0; x < tr; x++) {
                // Top left of this tile in screen coordinates.
                int tx = x * tileSize, ty = y * tileSize;

                // Tile width and height.
                int ow = (tx + tileSize) > w ? (w - tx) : tileSize;
                int oh = (ty + tileSize) > h ? (h - ty) : tileSize;

                // Translation matrix for this tile, transforms 
                // child view -> screen space.
                Matrix m = new Matrix();
                m.setTranslate(tx, ty);

                // Tile object.
                Tile t = new Tile(y, x, ow, oh, m);
                this.tiles.add(t);
            }
        }
    }
}
