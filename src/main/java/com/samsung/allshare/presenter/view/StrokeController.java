package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * @brief Joins the slide view and the paint view: shows the slide bitmap, keeps the paint view's
 * matrices in step with where the slide is drawn, and turns touches on the paint view into stroke
 * points in slide coordinates, so that a point means the same place of the slide on every device.
 */
public class StrokeController {
    /** Receives the local pen's points, in slide coordinates. */
    public interface StrokeListener {
        void onStrokeStart(float x, float y);

        void onStrokeMove(float x, float y);

        void onStrokeEnd(float x, float y);
    }

    private CustomImageView slideView;
    private PaintView paintView;
    private StrokeListener strokeListener;
    private Bitmap slideBitmap;
    /** Slide coordinates to paint view coordinates. */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix inverseZoomMatrix = new Matrix();

    public StrokeController(Context context, CustomImageView slideView, PaintView paintView) {
        this.slideView = slideView;
        this.paintView = paintView;
        // PaintView needs its matrices before the first point arrives.
        this.paintView.setMatrices(new Matrix(), new Matrix(this.zoomMatrix));
        LayoutListener layoutListener = new LayoutListener() {
            public final void onLayout(View view) {
                updateMatrices();
            }
        };
        this.slideView.setLayoutListener(layoutListener);
        this.paintView.setLayoutListener(layoutListener);
        this.paintView.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                return onPaintTouch(event);
            }
        });
    }

    public final void setStrokeListener(StrokeListener listener) {
        this.strokeListener = listener;
    }

    public final void addStrokePoint(String key, int color, float x, float y) {
        if (this.paintView != null) {
            this.paintView.addStrokePoint(key, color, x, y);
        }
    }

    /** @brief Shows a slide (null: none). The strokes of the previous slide are dropped. */
    public final void setSlideBitmap(Bitmap bitmap) {
        if (this.slideView == null) {
            return;
        }
        this.slideBitmap = bitmap;
        this.slideView.setImageBitmap(bitmap);
        this.paintView.clearStrokes();
        updateMatrices();
    }

    public final void release() {
        if (this.slideView != null) {
            this.slideView.setLayoutListener(null);
            this.paintView.setOnTouchListener(null);
            this.paintView.release();
        }
        this.slideView = null;
        this.paintView = null;
        this.strokeListener = null;
        this.slideBitmap = null;
    }

    final void updateMatrices() {
        if (this.slideView == null) {
            return;
        }
        this.zoomMatrix.set(this.slideView.getImageMatrix());
        this.zoomMatrix.postTranslate(this.slideView.getLeft() + this.slideView.getPaddingLeft() - this.paintView.getLeft(),
                this.slideView.getTop() + this.slideView.getPaddingTop() - this.paintView.getTop());
        this.zoomMatrix.invert(this.inverseZoomMatrix);
        this.paintView.setMatrices(new Matrix(), new Matrix(this.zoomMatrix));
        this.paintView.redrawTiles();
    }

    final boolean onPaintTouch(MotionEvent event) {
        if (this.strokeListener == null || this.slideBitmap == null) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        this.inverseZoomMatrix.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.strokeListener.onStrokeStart(p[0], p[1]);
                return true;
            case MotionEvent.ACTION_MOVE:
                this.strokeListener.onStrokeMove(p[0], p[1]);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.strokeListener.onStrokeEnd(p[0], p[1]);
                return true;
            default:
                return false;
        }
    }
}
