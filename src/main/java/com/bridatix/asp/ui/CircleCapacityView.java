/*
 * Draws a ring of colored arcs that shows how parts of a total fill a circle, followed by one arc
 * in a resource color for the unused remainder. initialize sets the stroke, the diameter, one
 * section per color and that leftover section. setValues turns values into sizes in degrees,
 * onSizeChanged centers the circle's bounds, and onDraw draws the sections end to end. Until
 * initialize runs, setValues does nothing and onDraw draws only the image.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sec.pcw.R;

public class CircleCapacityView extends ImageView {
    /**
     * Start angle in degrees for the first arc; each later arc begins where the one before it
     * ended.
     */
    private static final float START_OFFSET = -80;
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private final RectF mCircle = new RectF();
    /**
     * One entry per color, with the leftover section always in the last slot.
     */
    private SectionDefinition[] sectionDefinitions;
    private int mDiameter;

    public CircleCapacityView(Context context) {
        super(context);
    }

    public CircleCapacityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(int diameter, int lineWidth, int[] colors) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);
        mDiameter = diameter;
        // The extra slot holds the leftover section, so a setup with two colors has three
        // sections.
        sectionDefinitions = new SectionDefinition[colors.length + 1];
        int leftoverSectionIndex = getNumberOfNonleftoverSections();
        for (int i = 0; i < leftoverSectionIndex; i++) {
            sectionDefinitions[i] = new SectionDefinition(colors[i]);
        }
        sectionDefinitions[leftoverSectionIndex] = new SectionDefinition(getResources().getColor(R.color.non_used_memory_bar_color));
    }

    public void initialize(int diameter, int lineWidth, int color) {
        initialize(diameter, lineWidth, new int[]{color});
    }

    public void setValues(long[] values, long totalSize) {
        if (sectionDefinitions != null) {

            // Only the sections that have colors take values; the size of the leftover section is
            // derived from them.
            if (values.length != getNumberOfNonleftoverSections()) {
                throw new IllegalArgumentException("Values array must be the same length as the colors array used for initialization. Expected size: " +
                        sectionDefinitions.length + "Actual size: " + values.length);
            }
            // A zero or negative total leaves nothing to divide by, so the whole ring is drawn as
            // leftover.
            if (totalSize <= 0) {
                setSectionsEmpty();
            } else {
                long valuesSum = 0;
                int leftoverSectionIndex = getNumberOfNonleftoverSections();
                for (int i = 0; i < leftoverSectionIndex; i++) {
                    // For example, values {30, 20} with total 100 give 108 and 72 degrees.
                    float sectionSize = (float) calculateSectionSizeInDegrees(values[i], totalSize);
                    sectionDefinitions[i].setSize(sectionSize);
                    valuesSum += values[i];
                }
                // When the parts add up to more than the total, the ring is shown as empty rather
                // than with arcs that overlap.
                if (totalSize < valuesSum) {
                    setSectionsEmpty();
                } else {
                    // With the example above, the leftover is 360 - 180 = 180 degrees; the clamp
                    // below keeps it from going negative.
                    float leftoverSize = (float) (360.0 - calculateSectionSizeInDegrees(valuesSum, totalSize));
                    leftoverSize = Math.max(leftoverSize, 0);
                    sectionDefinitions[leftoverSectionIndex].setSize(leftoverSize);
                }
            }

            requestLayout();
        }
    }

    public void setValues(long value, long totalSize) {
        setValues(new long[]{value}, totalSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Centers a square of side mDiameter in the view; with width 200 and diameter 160, the
        // left edge is at 20.
        int x = (getWidth() - mDiameter) / 2;
        int y = (getHeight() - mDiameter) / 2;
        mCircle.set(x, y, x + mDiameter, y + mDiameter);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sectionDefinitions != null) {
            // Sections are drawn in array order, so the leftover arc always comes last.
            float start = START_OFFSET;
            for (SectionDefinition section : sectionDefinitions) {
                start = drawSegment(canvas, section.getColor(), section.getSize(), start);
            }
        }
    }

    private int getNumberOfNonleftoverSections() {
        return sectionDefinitions.length - 1;
    }

    private void setSectionsEmpty() {
        int leftoverSectionIndex = getNumberOfNonleftoverSections();
        for (int i = 0; i < leftoverSectionIndex; i++) {
            sectionDefinitions[i].setSize(0);
        }
        sectionDefinitions[leftoverSectionIndex].setSize(360);
    }

    private double calculateSectionSizeInDegrees(double sectionSize, double totalSize) {
        return 360.0 * sectionSize / totalSize;
    }

    /**
     * Returns the end angle of the arc so that the caller can chain the next segment from it.
     */
    private float drawSegment(Canvas canvas, int color, float value, float start) {
        mPaint.setColor(color);
        mPath.reset();
        mPath.addArc(mCircle, start, value);
        canvas.drawPath(mPath, mPaint);
        return start + value;
    }

    /**
     * The color is fixed when the section is built; the size is in degrees and stays zero until
     * setValues sets it.
     */
    private static class SectionDefinition {
        private final int color;
        private float size;

        public float getSize() {
            return size;
        }

        public void setSize(float sizeInDegrees) {
            size = sizeInDegrees;
        }

        private SectionDefinition(int color) {
            this.color = color;
            size = 0;
        }

        public int getColor() {
            return color;
        }
    }
}
