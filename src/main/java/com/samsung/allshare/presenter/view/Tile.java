package com.samsung.allshare.presenter.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * @brief A square of PaintView's surface with its own bitmap, into which strokes are rendered.
 * Stroke points are mapped by the content matrix into the view's space, and the tile's matrix
 * places the tile in that space.
 */
public class Tile {
    private final int row, col;
    private final Matrix matrix;
    private final Matrix inverse = new Matrix();
    private final RectF bounds;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Tile(int row, int col, int width, int height, Matrix matrix) {
        this.row = row;
        this.col = col;
        this.matrix = matrix;
        this.matrix.invert(this.inverse);
        this.bounds = new RectF(0, 0, width, height);
        this.matrix.mapRect(this.bounds);
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.canvas.concat(this.inverse);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** @brief Draws the tile; the paint carries the fade alpha. */
    public final void draw(Canvas target, Matrix drawMatrix, Paint paint) {
        target.save();
        target.concat(drawMatrix);
        target.concat(this.matrix);
        target.drawBitmap(this.bitmap, 0, 0, paint);
        target.restore();
    }

    public final void clear() {
        this.bitmap.eraseColor(Color.TRANSPARENT);
    }

    /** @brief Renders the whole stroke. */
    public final void renderStroke(Stroke stroke, Matrix contentMatrix) {
        ArrayList<PointF> points = stroke.getPoints();
        for (int i = 0; i < points.size(); i++) {
            drawSegment(stroke, contentMatrix, points.get(i == 0 ? 0 : i - 1), points.get(i));
        }
    }

    /**
     * @brief Renders the stroke's newest segment.
     * @return the area changed, in the view's space before the draw matrix, or null when the
     * segment misses this tile.
     */
    public final RectF updateStroke(Stroke stroke, Matrix contentMatrix) {
        ArrayList<PointF> points = stroke.getPoints();
        int n = points.size();
        if (n == 0) {
            return null;
        }
        return drawSegment(stroke, contentMatrix, points.get(n == 1 ? 0 : n - 2), points.get(n - 1));
    }

    private RectF drawSegment(Stroke stroke, Matrix contentMatrix, PointF from, PointF to) {
        float[] p = {from.x, from.y, to.x, to.y};
        contentMatrix.mapPoints(p);
        float half = stroke.getWidth() / 2f + 1f;
        RectF dirty = new RectF(Math.min(p[0], p[2]) - half, Math.min(p[1], p[3]) - half,
                Math.max(p[0], p[2]) + half, Math.max(p[1], p[3]) + half);
        if (!RectF.intersects(dirty, this.bounds)) {
            return null;
        }
        this.strokePaint.setColor(stroke.getColor());
        this.strokePaint.setStrokeWidth(stroke.getWidth());
        if (p[0] == p[2] && p[1] == p[3]) {
            this.strokePaint.setStyle(Paint.Style.FILL);
            this.canvas.drawCircle(p[0], p[1], stroke.getWidth() / 2f, this.strokePaint);
            this.strokePaint.setStyle(Paint.Style.STROKE);
        } else {
            this.canvas.drawLine(p[0], p[1], p[2], p[3], this.strokePaint);
        }
        dirty.intersect(this.bounds);
        return dirty;
    }

    @Override
    public String toString() {
        return "Tile[" + this.row + "," + this.col + "]";
    }
}
