package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.ImageView;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageListener;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;

/**
 * This class encapsulates the Photo view layout.
 */
public class PhotoView extends ImageView implements GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
		View.OnTouchListener, SlinkImageListener {
	/**
	 * Listener that is notified when a single tap is done on the image.
	 */
	public interface IOnTapTouchListener {
		/**
		 * Called when a single tap is completed on the image.
		 */
		public void onTapTouch();
	}

	/**
	 * Listener that is notified when the view of this photo is changed, as in when this photo is zoomed or scrolled.
	 */
	public interface IOnZoomToListener {
		/**
		 * Called when the zoom of this image changes.
		 * 
		 * @param percentage
		 *            The scale at which the image fits the view.
		 * @param scale
		 *            The current scale of the image.
		 * @param centerX
		 *            The last processed touch x-coordinate.
		 * @param centerY
		 *            The last processed touch y-coordinate.
		 */
		public void onZoomTo(float percentage, float scale, int centerX, int centerY);

		/**
		 * Called when the image has been moved within this view.
		 * 
		 * @param x
		 *            The x-coordinate of the center of the image within the view.
		 * @param y
		 *            The y-coordinate of the center of the image within the view.
		 * @param isDragging
		 *            True when the touch has been released, false while the image is still being moved.
		 */
		public void onMove(int x, int y, boolean isDragging);
	}
	/**
	 * Upper zoom limit: the image may be enlarged to at most four times its natural pixel size.
	 */
	private final float initialMaxScale = 4.0f;
	/** Whether a touch is currently in progress */
	private boolean touchActive;
	/** Whether the left edge of this photo is currently shown */
	private boolean atLeftEdge;
	/** Whether the right edge of this photo is currently shown */
	private boolean atRightEdge;

	/*
	 * Local state for this view
	 */
	/** The {@link ScaleGestureDetector} for this view. */
	private ScaleGestureDetector scaleDetector;
	/** The {@link GestureDetector} for this view. */
	private GestureDetector gestureDetector;
	/** The matrix this view is using for placing the image within itself */
	private Matrix imageMatrix = new Matrix();

	/*
	 * Current view state
	 */
	/** Whether the user is currently dragging the image around */
	private boolean isDragging;
	/** Whether the user is currently scaling the image (zooming) */
	private boolean isScaling;
	/** The device's max bitmap size */
	private Point maxBitmapSize = null;
	/** Set to true while a new bitmap is being loaded in */
	private boolean bitmapPending;
	/** The last X location processed */
	private int lastTouchX;
	/** The last Y location processed */
	private int lastTouchY;
	/** The current bounds of the displayed image */
	private RectF imageBounds = new RectF();
	/** The displayed width of the previous image, restored once the new bitmap is laid out */
	private float pendingFitWidth = 0;
	/** The current 'scale' */
	private float scale = 1;
	/** The scale at which the image fits the view */
	private float fitScale = 1;
	/** The last known max width */
	private float viewWidth;
	/** The last known max height */
	private float viewHeight;
	/** The minimum zoom-out scale - we can't zoom out beyond this */
	private float minScale = 1;
	/** The max scale - we can't zoom-in beyond this */
	final private float maxScale = initialMaxScale;
	// rotation of the bitmap on the screen
	private int rotation;
	/** The current X offset applied to this view */
	private float savedLeft = 0;
	/** The current Y offset applied to this view */
	private float savedTop = 0;
	private ImageInfo currentImage = null;

	/*
	 * Animation helpers
	 */
	private EdgeEffect leftEdgeEffect;
	private EdgeEffect rightEdgeEffect;
	private EdgeEffect topEdgeEffect;
	private EdgeEffect bottomEdgeEffect;

	/*
	 * Listeners
	 */
	private IOnZoomToListener zoomToListener = null;
	private IOnTapTouchListener tapTouchListener = null;
	/** Run after an image load answered with a bitmap, resp. failed (both may be null) */
	private Runnable afterOnResponseRunnable = null;
	private Runnable afterOnResponseErrorRunnable = null;

	public PhotoView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// setup gesture captures
		scaleDetector = new ScaleGestureDetector(context, this);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
		gestureDetector.setOnDoubleTapListener(this);

		leftEdgeEffect = new EdgeEffect(context);
		rightEdgeEffect = new EdgeEffect(context);
		topEdgeEffect = new EdgeEffect(context);
		bottomEdgeEffect = new EdgeEffect(context);

		resetState();
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(drawable);

		resetState();
		currentImage = null;
	}

	public final boolean isLeftEdge() {
		return atLeftEdge;
	}

	public final boolean isRightEdge() {
		return atRightEdge;
	}

	/**
	 * Called whenever the drawable changes. It discards all zoom and pan state so the next layout
	 * fits the new image from scratch.
	 */
	private void resetState() {
		setScaleType(ScaleType.MATRIX);

		imageMatrix = new Matrix();
		imageBounds = new RectF();

		// A scale of 0 means "not laid out yet". setFrame raises it to minScale, and resetScale
		// skips it, which avoids dividing by zero.
		scale = 0;

		Drawable d = getDrawable();
		if (d != null) {
			imageBounds.right = d.getIntrinsicWidth();
			imageBounds.bottom = d.getIntrinsicHeight();

			// The touch listener is only installed once a drawable exists.
			setOnTouchListener(this);
		}

		requestLayout();
	}

	/**
	 * Zooms back to the fit scale and re-centres the image. It does nothing before the first
	 * layout.
	 */
	final void resetScale() {
		if (scale != 0) {
			zoomBy(fitScale / scale, viewWidth * scale, viewHeight * scale);
			clampImage();
		}
	}

	/**
	 * Recomputes the fit scale on every size change and rebuilds the matrix from the saved scale
	 * and offsets, because the matrix is replaced whenever the view is laid out.
	 */
	@Override
	protected boolean setFrame(final int l, final int t, final int r, final int b) {
		viewWidth = (r - l);
		viewHeight = (b - t);

		imageMatrix.reset();

		if ((imageBounds.width() > 0) && (imageBounds.height() > 0)) {
			RectF initialImageBounds = new RectF(imageBounds);

			// Rotates the image, then shifts it so the rotated bounds start at 0,0.
			if (rotation != 0) {
				imageMatrix.setRotate(rotation);
				imageMatrix.mapRect(initialImageBounds, imageBounds);
				imageMatrix.postTranslate(-initialImageBounds.left, -initialImageBounds.top);
			}
			// If the image is within one pixel of the fit scale, treat it as unzoomed so it is
			// refitted and re-centred for the new frame size.
			if (Math.abs(Math.min(minScale, maxScale) - scale) * imageBounds.width() < 1) {
				scale = 0;
				savedLeft = 0;
				savedTop = 0;
			}
			// Fit to width first, then fall back to height if the image would overflow vertically.
			// For example, a 3000x4000 image in a 1920x1080 view gives 0.64 by width, but
			// 0.64*4000 = 2560 > 1080, so the scale becomes 1080/4000 = 0.27.
			minScale = (float) viewWidth / (float) (initialImageBounds.width());

			// if this is fitted to width, but over the edges, fitIt to those instead
			if (minScale * initialImageBounds.height() > viewHeight) {
				minScale = (float) viewHeight / (float) (initialImageBounds.height());
			}

			fitScale = minScale;

			// Keeps the on-screen width of the previous bitmap when a new one arrives. For
			// example, a previous width of 1080 px and a new 2160 px wide bitmap give a scale of
			// 0.5, clamped to [minScale, maxScale].
			if ((pendingFitWidth > 0) && (initialImageBounds.width() > 0)) {
				// restore image previous width on rotation and full screen
				scale = Math.max(minScale, pendingFitWidth / initialImageBounds.width());
				scale = Math.min(maxScale, scale);
				imageMatrix.postScale(scale, scale);

				pendingFitWidth = 0;
			} else {
				// There is an issue when setting the image matrix AND a pan/zoom sequence is in progress. The result may be indeterminate and may cause the image to
				// not display. The ImageView documentation states it should be saved then applied, which this now does.
				scale = Math.max(minScale, scale);
				scale = Math.min(maxScale, scale);
				imageMatrix.postScale(scale, scale);

				// However, the scale affects the bounds of the image. So in the event that the scale has changed from the original state, we need to scale the original
				// bounds space.
				if (scale != minScale) {
					imageMatrix.mapRect(initialImageBounds, imageBounds);
				}
			}

			// Map the bitmap, piror to translate, using the above, then use the pan/zoom state to layout the translate properly.
			imageMatrix.mapRect(initialImageBounds, imageBounds);
			imageMatrix.postTranslate(savedLeft - initialImageBounds.left, savedTop - initialImageBounds.top);
		}
		setImageMatrix(imageMatrix);

		// Layout has placed the new bitmap, so touches and clamping may resume.
		bitmapPending = false;

		clampImage();

		return super.setFrame(l, t, r, b);
	}

	/**
	 * Scales about the given point while keeping scale within [minScale, maxScale]. For example,
	 * at scale 0.5 with minScale 0.36, a factor of 0.5 is reduced to 0.72.
	 */
	private void zoomBy(float factor, final float centerX, final float centerY) {
		float projectedScale = scale * factor;

		// clamp the projection matrix
		if (projectedScale < minScale) {
			// Zooming out past the fit scale during a touch shows the overscroll glow on all four
			// edges.
			if (touchActive) {
				leftEdgeEffect.onPull(0.1f);
				rightEdgeEffect.onPull(0.1f);
				topEdgeEffect.onPull(0.1f);
				bottomEdgeEffect.onPull(0.1f);
				invalidate();
			}

			factor = minScale / scale;
			projectedScale = scale * factor;
		}

		if (projectedScale > maxScale) {
			factor = maxScale / scale;
			projectedScale = scale * factor;
		}

		imageMatrix.postScale(factor, factor, centerX, centerY);
		scale = projectedScale;
		setImageMatrix(imageMatrix);
	}

	/**
	 * Keeps the image from leaving the view. An axis narrower than the view is centred, and an
	 * exposed edge is snapped back. Skipped while a new bitmap awaits layout, since the bounds
	 * would be stale.
	 */
	private void clampImage() {
		if (!bitmapPending) {
			RectF updatedBounds = new RectF();
			imageMatrix.mapRect(updatedBounds, imageBounds);

			float translateX = 0;
			float translateY = 0;

			atLeftEdge = false;
			atRightEdge = false;

			// When the whole width fits, both horizontal edges count as reached.
			if ((viewWidth - updatedBounds.width()) > -1) { // -1 of leeway for float precision errors
				// image is smaller than width - center it
				atLeftEdge = true;
				atRightEdge = true;
				translateX = (viewWidth - updatedBounds.width()) / 2f - updatedBounds.left;
			} else if (updatedBounds.left > -1) { // 0 plus a tiny bit of leeway to account for float precision errors
				// scrolling past left edge
				atLeftEdge = true;
				translateX = -updatedBounds.left;

				if (touchActive) {
					leftEdgeEffect.onPull(0.1f);
				}

				invalidate();
			} else if ((updatedBounds.right - viewWidth) < 1) { // equals width plus a tiny bit of leeway to account for float precision errors
				// scrolling past right edge
				atRightEdge = true;
				translateX = viewWidth - updatedBounds.right;

				if (touchActive) {
					rightEdgeEffect.onPull(0.1f);
				}

				invalidate();
			}

			if (updatedBounds.height() <= viewHeight) {
				// image is smaller than height - center it
				translateY = (viewHeight - updatedBounds.height()) / 2f - updatedBounds.top;
			} else if (updatedBounds.top >= 0) {
				// scrolling past top
				translateY = -updatedBounds.top;

				if (touchActive) {
					topEdgeEffect.onPull(0.1f);
				}

				invalidate();
			} else if (updatedBounds.bottom <= viewHeight) {
				// scrolling past bottom
				translateY = viewHeight - updatedBounds.bottom;

				if (touchActive) {
					bottomEdgeEffect.onPull(0.1f);
				}

				invalidate();
			}

			if ((translateY != 0) || (translateX != 0)) {
				imageMatrix.postTranslate(translateX, translateY);
			}

			imageMatrix.mapRect(updatedBounds, imageBounds);
			// The final offsets are saved so setFrame can restore the pan after a relayout.
			savedLeft = updatedBounds.left;
			savedTop = updatedBounds.top;

			setImageMatrix(imageMatrix);

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// do not interrupt picture load
		if (bitmapPending) {
			return true;
		}

		final int action = ev.getAction();
		final int pointersDown = ev.getPointerCount();
		// Captured before the scale detector runs, so the event that ends a pinch is not also
		// treated as a drag.
		final boolean isInitiallyScaling = isScaling;

		scaleDetector.onTouchEvent(ev);

		// we could have two events going at once, but currently only letting one through at a time
		if (!isScaling && !isInitiallyScaling) {
			if (gestureDetector.onTouchEvent(ev)) {
				return true;
			}

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				touchActive = true;
				if (pointersDown == 1) {
					isDragging = true;
					lastTouchX = (int) ev.getX();
					lastTouchY = (int) ev.getY();
				} else {
					isDragging = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				touchActive = true;
				if (isDragging) {
					final int deltaX = lastTouchX - (int) ev.getX();
					final int deltaY = lastTouchY - (int) ev.getY();

					lastTouchX = (int) ev.getX();
					lastTouchY = (int) ev.getY();

					imageMatrix.postTranslate(-deltaX, -deltaY);

					clampImage();
					notifyZoomToCenter(false);
				} else {
					// The first move after a pinch or multi-touch only re-anchors the drag, so the
					// image does not jump.
					isDragging = true;
					lastTouchX = (int) ev.getX();
					lastTouchY = (int) ev.getY();
				}
				break;

			case MotionEvent.ACTION_UP:
				touchActive = false;
				notifyZoomToCenter(true);
				isDragging = false;
				releaseEdgeEffects();
				break;

			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				releaseEdgeEffects();
				touchActive = false;
				break;
			}
		}

		// Always returns true to keep receiving the rest of the gesture.
		return true;
	}

	private void notifyZoomChanged() {
		if (zoomToListener != null) {
			zoomToListener.onZoomTo(fitScale, scale, lastTouchX, lastTouchY);
		}
	}

	private void notifyZoomToCenter(boolean isDragging) {
		if (zoomToListener != null) {
			RectF updatedBounds = new RectF();
			imageMatrix.mapRect(updatedBounds, imageBounds);

			zoomToListener.onMove((int) updatedBounds.centerX(), (int) updatedBounds.centerY(), isDragging);
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		return (super.onTouchEvent(event));
	}

	/**
	 * Sets the listener to be notified on zoom changes.
	 * 
	 * @param listener
	 *            The {@link IOnZoomToListener} to notify.
	 */
	public final void setOnZoomToListener(final IOnZoomToListener listener) {
		zoomToListener = listener;
	}

	/**
	 * Sets the listener to be notified on single touches.
	 * 
	 * @param listener
	 *            The {@link IOnTapTouchListener} to notify.
	 */
	public final void setOnTapTouchListener(final IOnTapTouchListener listener) {
		tapTouchListener = listener;
	}

	/**
	 * @return The width, in pixels, of this {@link ImageView}'s content
	 */
	public synchronized final int getIntrinsicWidth() {
		return (int) imageBounds.width();
	}

	/**
	 * @return The height, in pixels, of this {@link ImageView}'s content
	 */
	public synchronized final int getIntrinsicHeight() {
		return (int) imageBounds.height();
	}

	/**
	 * Shows a loaded bitmap, keeping the on-screen width of the image it replaces.
	 */
	public final void onImageLoaded(final Bitmap loadedBitmap, final int _rotation, final ImageInfo info) {
		// canvas width will change after setImageBitmap so we first save relative image width
		// assuming that this is small px number, the float point precision of matrix will not produce an error
		if (hasImage()) {
			RectF updatedBounds = new RectF();
			imageMatrix.mapRect(updatedBounds, imageBounds);
			pendingFitWidth = updatedBounds.width();
		} else {
			pendingFitWidth = 0;
		}

		rotation = _rotation;
		bitmapPending = true;
		setImageBitmap(loadedBitmap);
		currentImage = info;
	}

	/**
	 * @return Whether this view is currently showing a valid loaded image.
	 */
	public final boolean hasImage() {
		return currentImage != null && getDrawable() != null;
	}

	public final void onImageCleared() {
		// nothing to release
	}

	public final void setAfterOnResponseRunnable(final Runnable runnable) {
		afterOnResponseRunnable = runnable;
	}

	public final void setAfterOnResponseErrorRunnable(final Runnable runnable) {
		afterOnResponseErrorRunnable = runnable;
	}

	/**
	 * The platform image loader answers first at once (a null bitmap when it is not cached yet),
	 * then with the decoded bitmap; the bitmap is shown turned by the request's orientation.
	 */
	@Override
	public void onResponse(final SlinkImageLoader.ImageContainer imageContainer, final boolean isImmediate) {
		final Bitmap bitmap = imageContainer.getBitmap();
		if (bitmap != null) {
			onImageLoaded(bitmap, imageContainer.getRequest().getOrientation(), currentImage);
			if (afterOnResponseRunnable != null) {
				afterOnResponseRunnable.run();
			}
		}
	}

	@Override
	public void onErrorResponse(final SlinkImageLoader.ImageContainer imageContainer) {
		if (afterOnResponseErrorRunnable != null) {
			afterOnResponseErrorRunnable.run();
		}
	}

	@Override
	public void updateImageContainer(final SlinkImageLoader.ImageContainer imageContainer) {
		// the request is not cancelled from here
	}

	/**
	 * @return the {@link ImageInfo} of the currently loaded image, if any
	 */
	public final ImageInfo getImageInfo() {
		return currentImage;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		if (tapTouchListener != null) {
			tapTouchListener.onTapTouch();
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();
		final float startScale = scale;

		float endScale = 1;

		// Cycles the zoom. If zoomed in more than 0.1 above the fit scale, it returns to the fit
		// scale. Below 1, it doubles but is at least 1 (0.3 goes to 1, 0.6 goes to 1.2). Otherwise
		// it goes to maxScale.
		if ((minScale != scale) && (scale - minScale > 0.1f)) {
			endScale = minScale;
		} else if (startScale < 1) {
			endScale = startScale * 2;
			if (endScale < 1) {
				endScale = 1;
			}
		} else {
			endScale = maxScale;
		}

		final long startTime = System.currentTimeMillis();
		final float targetScale = endScale;

		post(new Runnable() {
			@Override
			public final void run() {
				// Linear animation over 100 ms, re-posted each frame. Listeners hear only the
				// final scale.
				final float t = Math.min((System.currentTimeMillis() - startTime) / 100.0f, 1);
				final float newScale = startScale + (targetScale - startScale) * t;
				zoomBy(newScale / scale, x, y);
				clampImage();
				if (t < 1) {
					post(this);
				} else {
					notifyZoomChanged();
				}
			}
		});

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onDoubleTapEvent(final MotionEvent e) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onScale(final ScaleGestureDetector detector) {
		float factor = detector.getScaleFactor();
		float x = detector.getFocusX();
		float y = detector.getFocusY();

		if (!bitmapPending) {
			zoomBy(factor, x, y);

			// adjust for handles sliding when scaling, not just focus
			final float deltaX = lastTouchX - x;
			final float deltaY = lastTouchY - y;

			lastTouchX = (int) x;
			lastTouchY = (int) y;

			imageMatrix.postTranslate(-deltaX, -deltaY);

			clampImage();
			notifyZoomChanged();
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector) {
		lastTouchX = (int) detector.getFocusX();
		lastTouchY = (int) detector.getFocusY();
		isScaling = true;
		// Cancels any drag so it re-anchors after the pinch ends.
		isDragging = false;

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void onScaleEnd(final ScaleGestureDetector detector) {
		isScaling = false;
	}

	private void releaseEdgeEffects() {
		leftEdgeEffect.onRelease();
		rightEdgeEffect.onRelease();
		topEdgeEffect.onRelease();
		bottomEdgeEffect.onRelease();

		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		boolean needsInvalidate = false;

		final int overScrollMode = ViewCompat.getOverScrollMode(this);

		if (overScrollMode == ViewCompat.OVER_SCROLL_ALWAYS || (overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS)) {
			RectF updatedBounds = new RectF();
			imageMatrix.mapRect(updatedBounds, imageBounds);
			// Glows are sized to the visible image, capped at the view size.
			int bitmapWidth = (int) (updatedBounds.right - updatedBounds.left);
			if (bitmapWidth > viewWidth) {
				bitmapWidth = (int) viewWidth;
			}
			int bitmapHeight = (int) (updatedBounds.bottom - updatedBounds.top);
			if (bitmapHeight > viewHeight) {
				bitmapHeight = (int) viewHeight;
			}

			final float rmdX = viewWidth / 2f;
			final float rmdY = viewHeight / 2f;
			// Compensates for rotating a non-square canvas about its centre. For example, a
			// 1080x1920 view gives 960 - 540 = 420.
			final float halfDiff = rmdY - rmdX;

			float viewSlackY = 0;
			float viewSlackX = 0;
			if (updatedBounds.top > 0) {
				viewSlackY = updatedBounds.top;
			}
			if (updatedBounds.left > 0) {
				viewSlackX = updatedBounds.left;
			}

			// top
			if (!topEdgeEffect.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.translate(viewSlackX, viewSlackY);
				topEdgeEffect.setSize(bitmapWidth, bitmapHeight);
				if (topEdgeEffect.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}

			// bottom
			if (!bottomEdgeEffect.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.rotate(180, rmdX, rmdY);
				canvas.translate(viewSlackX, viewSlackY);
				bottomEdgeEffect.setSize(bitmapWidth, bitmapHeight);
				if (bottomEdgeEffect.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}

			// left
			if (!leftEdgeEffect.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.rotate(270, rmdX, rmdY);
				canvas.translate(viewSlackY - halfDiff, viewSlackX + halfDiff);
				leftEdgeEffect.setSize(bitmapHeight, bitmapWidth);
				if (leftEdgeEffect.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}

			// right
			if (!rightEdgeEffect.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.rotate(90, rmdX, rmdY);
				canvas.translate(viewSlackY - halfDiff, viewSlackX + halfDiff);
				rightEdgeEffect.setSize(bitmapHeight, bitmapWidth);
				if (rightEdgeEffect.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}
		} else {
			leftEdgeEffect.finish();
			rightEdgeEffect.finish();
			topEdgeEffect.finish();
			bottomEdgeEffect.finish();
		}

		if (needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The canvas limit is only known once drawing starts, so getMaxBitmapSize returns null
		// until the first draw.
		if (maxBitmapSize == null) {
			maxBitmapSize = new Point(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
		}

	}

	public final Point getMaxBitmapSize() {
		return maxBitmapSize;
	}
}
