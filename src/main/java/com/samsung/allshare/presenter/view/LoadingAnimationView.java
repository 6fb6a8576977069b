/*
 * Draws one frame at a time from a Drawable array. While cycling, the self-rescheduling nextFrame
 * Runnable advances the frame every 80 ms. setProgress switches to a fixed frame chosen by
 * percentage, and nextFrame then stops at its next tick. Attaching and detaching the view resume
 * and cancel the pending tick, and the preferred size is 160 by 40 dp.
 */
package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * @brief Shows a sequence of frames: cycling while the amount of work is unknown (start), or the
 * frame that matches a percentage once progress is reported (setProgress).
 */
public class LoadingAnimationView extends View {
    private static final long FRAME_DELAY_MS = 80;
    private final Drawable[] frames;
    private final int width, height;
    private int frame;
    private boolean cycling;
    private boolean showingProgress;

    /**
     * Wraps modulo the frame count, so the frames array must not be empty. It does not reschedule
     * itself once showingProgress is set.
     */
    private final Runnable nextFrame = new Runnable() {
        public final void run() {
            if (cycling && !showingProgress) {
                frame = (frame + 1) % frames.length;
                invalidate();
                postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    public LoadingAnimationView(Context context, Drawable[] frames) {
        super(context);
        this.frames = frames;
        final float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0, the preferred size is 320x80 pixels.
        this.width = (int) (160 * density);
        this.height = (int) (40 * density);
    }

    public final void start() {
        // Removing the pending callback before posting keeps a second tick chain from starting
        // when start() follows progress mode.
        if (!this.cycling || this.showingProgress) {
            this.showingProgress = false;
            this.cycling = true;
            removeCallbacks(this.nextFrame);
            postDelayed(this.nextFrame, FRAME_DELAY_MS);
        }
    }

    public final void startAnimating() {
        start();
    }

    /** @param percent 0..100 */
    public final void setProgress(int percent) {
        this.showingProgress = true;
        int p = Math.max(0, Math.min(100, percent));
        // Integer scaling over the frame indexes: with 11 frames, 50% gives 50*10/100 = 5, and
        // 100% gives the last frame, 10.
        this.frame = p * (this.frames.length - 1) / 100;
        invalidate();
    }

    public final void showProgress(int percent) {
        setProgress(percent);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this.nextFrame);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // cycling stays true in progress mode, so the tick is posted again but exits at once while
        // showingProgress is set.
        if (this.cycling) {
            removeCallbacks(this.nextFrame);
            postDelayed(this.nextFrame, FRAME_DELAY_MS);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The density-scaled preferred size is used unless the parent's spec forces something
        // else.
        setMeasuredDimension(resolveSize(this.width, widthMeasureSpec), resolveSize(this.height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = this.frames[this.frame];
        d.setBounds(0, 0, getWidth(), getHeight());
        d.draw(canvas);
    }
}
