/*
 * A SeekBar that is drawn and touched vertically, with 0 at the bottom and max at the top. The
 * superclass does its work in swapped dimensions: onMeasure and onSizeChanged exchange width and
 * height, and onDraw rotates the canvas. Touches are handled here instead of by the superclass,
 * mapping the y coordinate to progress and reporting to the listener kept in this class.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener mOnSeekBarChangeListener;
	private Drawable mThumb;
	private boolean mIsDragging;
	/**
	 * The superclass constructor may call setProgress before this class's constructor body runs.
	 * Until construction is done, the flag holds off the resize.
	 */
	private boolean initialized = false;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	public VerticalSeekBar(Context context) {
		super(context);
		initialized = true;
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialized = true;
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialized = true;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		if (initialized) {
			// Re-running the size handling with swapped dimensions repositions the thumb for the
			// new progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected synchronized void onDraw(Canvas c) {
		// Rotating by -90 degrees and shifting by the height turns the superclass's left-to-right
		// drawing into bottom-to-top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getThumb() != null) {
				invalidate(getThumb().getBounds());
			}
			onStartTrackingTouchVertical();
			trackTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mIsDragging) {
				trackTouchEvent(event);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				trackTouchEvent(event);
				onStopTrackingTouchVertical();
				setPressed(false);
			} else {
				// A tap without a drag still sends start, progress and stop to the listener.
				onStartTrackingTouchVertical();
				trackTouchEvent(event);
				onStopTrackingTouchVertical();
			}
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				onStopTrackingTouchVertical();
				setPressed(false);
			}
			invalidate();
			break;
		}

		// While enabled, every event is consumed here, so the superclass's own touch handling
		// never runs.
		return true;
	}

	private void trackTouchEvent(MotionEvent event) {
		final int max = getMax();
		final float thumbPosition = event.getY() - getPaddingRight();
		final int height = getHeight() - getPaddingLeft() - getPaddingRight();

		// Progress grows upward. With max 100, height 200, no padding and y 50, progress is 100 -
		// 25 = 75. Touches past either end are clamped to 0 or max.
		final int newProgress = max - (int) (max * thumbPosition / height);
		int progress = newProgress;

		if (progress < 0) {
			progress = 0;
		} else if (progress > max) {
			progress = max;
		}

		if (progress != getProgress()) {
			setProgress(progress);
			onSizeChanged(getWidth(), getHeight(), 0, 0);

			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onProgressChanged(this, progress, true);
			}
		}
	}

	void onStartTrackingTouchVertical() {
		mIsDragging = true;

		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStartTrackingTouch(this);
		}
	}

	void onStopTrackingTouchVertical() {
		mIsDragging = false;

		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStopTrackingTouch(this);
		}
	}

	@Override
	public Drawable getThumb() {
		// Below Jelly Bean the superclass has no getThumb, so the drawable kept by setThumb is
		// returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? super.getThumb() : mThumb;
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		mThumb = thumb;
	}
}
