package com.samsung.allshare.presenter.view;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * @brief A pen stroke: its key, colour, width and points in content (slide) coordinates.
 */
public class Stroke {
    private final String key;
    private final int color;
    private final float width;
    private final ArrayList<PointF> points = new ArrayList<PointF>();

    public Stroke(String key, int color, float width) {
        this.key = key;
        this.color = color;
        this.width = width;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getColor() {
        return this.color;
    }

    public final float getWidth() {
        return this.width;
    }

    public final ArrayList<PointF> getPoints() {
        return this.points;
    }

    /**
     * @brief Appends a point.
     * @return false when it repeats the last point, which adds nothing to draw.
     */
    public final boolean addPoint(float x, float y) {
        if (!this.points.isEmpty()) {
            PointF last = this.points.get(this.points.size() - 1);
            if (last.x == x && last.y == y) {
                return false;
            }
        }
        this.points.add(new PointF(x, y));
        return true;
    }
}
