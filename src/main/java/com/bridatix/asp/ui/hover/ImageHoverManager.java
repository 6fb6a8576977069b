/*
 * Shows an enlarged preview of a hovered image in a popup view that sits under the main view, then
 * animates the popup from the thumbnail's size and place to its final size and place. onHoverEnter
 * records the hovered ImageView, sets the state to scheduled and posts this object with a 400 ms
 * delay. run() then either builds the popup through showHoverPopup() or, once the state is shown,
 * advances the animation one frame and reposts itself. onHoverExit resets the state, so a pending
 * run() does nothing, and hides the popup. The state, attachView and the animation start values
 * are shared between these calls.
 */
package com.bridatix.asp.ui.hover;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkRotateBitmapDrawable;
import com.sec.pcw.R;

public class ImageHoverManager extends GenericActionHoverListener implements Runnable {
	/**
	 * Length in dp of the popup image's longer side before margins and padding; it is multiplied
	 * by displayScale to get pixels.
	 */
	private static final float WIDTH_DP = 283.f;
	private final View mainView;
	private static final int STATE_GONE = 0;
	private static final int STATE_SCHEDULED_TO_SHOW = 1;
	private static final int STATE_SHOWN = 2;
	/**
	 * Animation length in milliseconds. It is a float so that the elapsed-time division in run()
	 * gives a fraction.
	 */
	private static final float ANIMATION_DURATION = 500f;
	private final int fullWidth;
	private final int fullHeight;
	private final SlinkImageLoader.ImageContainer imageContainer;
	private final Context mContext;

	// Animated thumb from image view to hover position
	private final float displayScale;
	private final Resources resources;
	private float animationScaleStart;
	private float animationTranslateStartX;
	private float animationTranslateStartY;
	private long animationStart;

	// View that generated current hover events
	private ImageView attachView = null;

	// State for UI
	private int state = STATE_GONE;
	
	@SuppressWarnings("FieldCanBeLocal")
	private SlinkImageLoader.ImageContainer newImageContainer;

	/**
	 * Uses the window's decor view as the root in which the popup view is looked up.
	 */
	public ImageHoverManager(Activity activity, SlinkImageLoader.ImageContainer imageContainer, int fullWidth, int fullHeight) {
		super(activity, new MyHoverEnabler(imageContainer));
		mContext = activity.getApplicationContext();
		mainView = activity.getWindow().getDecorView();
		this.imageContainer = imageContainer;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		resources = activity.getResources();
		displayScale = resources.getDisplayMetrics().density;
	}

	/**
	 * Uses the fragment's own view as the root. If that view is null, every popup method returns
	 * without doing anything. The fragment must be attached, because getActivity() is
	 * dereferenced.
	 */
	public ImageHoverManager(Fragment fragment, SlinkImageLoader.ImageContainer imageContainer, int fullWidth, int fullHeight) {
		super(fragment.getActivity(), new MyHoverEnabler(imageContainer));
		mContext = fragment.getActivity().getApplicationContext();
		mainView = fragment.getView();
		this.imageContainer = imageContainer;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		resources = fragment.getResources();
		displayScale = resources.getDisplayMetrics().density;

	}

    public ImageHoverManager(android.support.v4.app.Fragment fragment, SlinkImageLoader.ImageContainer imageContainer, int fullWidth, int fullHeight) {
        super(fragment.getActivity(), new MyHoverEnabler(imageContainer));
        mContext = fragment.getActivity().getApplicationContext();
        mainView = fragment.getView();
        this.imageContainer = imageContainer;
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
        resources = fragment.getResources();
        displayScale = resources.getDisplayMetrics().density;
    }
	@Override
	protected void onHoverEnter(View v, MotionEvent event) {
		// Save which view has mouse for later removal check
		attachView = (ImageView) v;

		// The state is set before the delayed post. An exit within the 400 ms sets it back to
		// gone, and run() then matches neither branch.
		state = STATE_SCHEDULED_TO_SHOW;
		// Delay changes slightly
		v.postDelayed(this, 400);
	}

	@Override
	protected void onHoverExit(View v, MotionEvent event) {
		// Exit events from any view other than the one that last entered are ignored.
		if (attachView == v) {
			// Forget what attached views have mouse
			attachView = null;

			state = STATE_GONE;

			// Remove hover popup from UI
			hideHoverPopup();
		}
	}

	@Override
	public void run() {
		// Check which state we need to be in
		if (state == STATE_SCHEDULED_TO_SHOW) {
			// Show hover popup
			showHoverPopup();
		} else if (state == STATE_SHOWN && mainView != null) {
			// Is animating
			final View hoverPic = mainView.findViewById(R.id.photo_list_hover);
			// Fraction of the animation elapsed, capped at 1. For example, 250 ms after the start
			// it is 250 / 500 = 0.5.
			float percentAnimated = Math.min(1.f, (System.currentTimeMillis() - animationStart) / ANIMATION_DURATION);
			float translationX = 0.f;
			float translationY = 0.f;
			float scale = 1.f;

			// Still animating?
			boolean repost = false;
			if (percentAnimated < 1.0) {
				// Yes, recheck soon
				repost = true;

				// Recalculate transformations
				translationX = animationTranslateStartX - animationTranslateStartX * percentAnimated;
				translationY = animationTranslateStartY - animationTranslateStartY * percentAnimated;
				// Scale moves linearly from the start scale to 1. With a start of 0.25 and a
				// fraction of 0.5 it is 0.25 + 0.75 × 0.5 = 0.625, and the translation is half its
				// start value.
				scale = animationScaleStart + (1 - animationScaleStart) * percentAnimated;
			}

			// Apply transformations
			hoverPic.setTranslationX(-translationX);
			hoverPic.setTranslationY(-translationY);
			hoverPic.setScaleX(scale);
			hoverPic.setScaleY(scale);

			// Repost in animating
			if (repost) {
				// Posting without a delay schedules the next frame on the hovered view's message
				// queue.
				attachView.post(this);
			}
		}
	}

	private void showHoverPopup() {
		if (mainView != null) {
			// Get pic layout
			final View hoverPic = mainView.findViewById(R.id.photo_list_hover);
			View parent = null;
			// A popup is only built once the loader has produced a bitmap and the hovered view is
			// still known.
			if (attachView != null && imageContainer.getBitmap() != null) {
				if (hoverPic != null) {
					parent = (View) hoverPic.getParent();
				}
				
				if (parent != null) {
					final int[] attachViewLoc = new int[2];
					final int[] parentViewLoc = new int[2];

					// Where is image in window
					attachView.getLocationInWindow(attachViewLoc);
					parent.getLocationInWindow(parentViewLoc);

					// What is location in parent
					int viewXinParent = attachViewLoc[0] - parentViewLoc[0];
					int viewYinParent = attachViewLoc[1] - parentViewLoc[1];

					// Margin dimensions of the popup frame
					int marginOverallPx = resources.getDimensionPixelOffset(R.dimen.image_hover_total_margin);
					int paddingSidesPx = resources.getDimensionPixelOffset(R.dimen.photo_hover_side_margins);
					int paddingTopPx = resources.getDimensionPixelOffset(R.dimen.photo_hover_top_margin);
					int paddingBottomPx = resources.getDimensionPixelOffset(R.dimen.photo_hover_bottom_margin);

					// These are the defaults for a square image: the scaled length plus the
					// overall margin on both sides.
					int hoverImageWidth = marginOverallPx + (int) (WIDTH_DP * displayScale);
					int hoverImageHeight = marginOverallPx + (int) (WIDTH_DP * displayScale);

					float fullWidthL = fullWidth;
					float fullHeightL = fullHeight;
					// If the caller passed a zero size, the intrinsic size of the thumbnail
					// drawable gives the aspect ratio instead.
					if (fullWidthL == 0 || fullHeightL == 0) {
						Drawable cellDrawable = attachView.getDrawable();

						// Requires intrinsic sizes
						fullWidthL = cellDrawable.getIntrinsicWidth();
						fullHeightL = cellDrawable.getIntrinsicHeight();
					}

					if (fullWidthL != 0 && fullHeightL != 0) {
						// The longer side keeps the full length and the shorter side is scaled by
						// the aspect ratio. At a scale of 2, a 400×300 image gives a width of 566
						// + margin and a height of (int)(566 × 300 / 400) = 424 + margin.
						if (fullWidthL < fullHeightL) {
							// Calculate width from height
							hoverImageWidth = (int) (WIDTH_DP * displayScale * fullWidthL / fullHeightL) + marginOverallPx;
						} else {
							// Calculate height from width
							hoverImageHeight = (int) (WIDTH_DP * displayScale * fullHeightL / fullWidthL) + marginOverallPx;
						}
					}

					// An orientation of 90 or 270 degrees shows the bitmap rotated, so the popup's
					// width and height are swapped.
					if (imageContainer.getRequest().getOrientation() % 180 != 0) {
						// swap width and height
						int temp = hoverImageHeight;
						hoverImageHeight = hoverImageWidth;
						hoverImageWidth = temp;
					}

					// Account for popup padding
					hoverImageWidth += hoverPic.getPaddingLeft() + hoverPic.getPaddingRight();
					hoverImageHeight += hoverPic.getPaddingBottom() + hoverPic.getPaddingTop();

					// Display centered above attach view
					int x = viewXinParent + attachView.getWidth() / 2 - hoverImageWidth / 2;
					int y = viewYinParent + attachView.getHeight() - hoverImageHeight + paddingBottomPx - marginOverallPx;

					// Anchor points of the popup and of the attach view
					float calloutX = hoverImageWidth / 2;
					float calloutY = hoverImageHeight - paddingBottomPx;
					float attachAnchorX = attachView.getWidth() / 2;
					float attachAnchorY = attachView.getHeight();

					// The checks run in this order. If the popup is both too far left and too
					// wide, the right-edge rule runs last and wins.
					if (x < 0) {
						// Offscreen, place flush left with left button edge
						x = viewXinParent - paddingSidesPx + marginOverallPx;
						calloutX = paddingSidesPx;
						attachAnchorX = 0;
					}

					if ((x + hoverImageWidth) > parent.getWidth()) {
						// Offscreen, place flush right with right button edge
						x = viewXinParent + attachView.getWidth() - hoverImageWidth + paddingSidesPx - marginOverallPx;
						calloutX = hoverImageWidth - paddingSidesPx;
						attachAnchorX = attachView.getWidth();
					}

					if (y < 0) {
						// Offscreen, place just below view Y
						y = Math.max(viewYinParent, 0) - paddingTopPx + marginOverallPx;
						calloutY = paddingTopPx;
						attachAnchorY = 0;
					}

					// Only the y position is moved here. The callout and anchor keep the values
					// set earlier.
					if ((y + hoverImageHeight) > parent.getHeight()) {
						// Place at bottom of view
						y = parent.getHeight() - hoverImageHeight + paddingBottomPx - marginOverallPx;
					}

					// Update pic layout params
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) hoverPic.getLayoutParams();
					params.setMargins(x, y, 0, 0);
					params.width = hoverImageWidth;
					params.height = hoverImageHeight;
					hoverPic.setLayoutParams(params);
					hoverPic.setVisibility(View.VISIBLE);

					// Make sure sizes are up to date
					hoverPic.requestLayout();

					// Set specifics for image
					ImageView image = (ImageView) hoverPic.findViewById(R.id.cell_image);

					// The bitmap is wrapped in a drawable that applies the request's orientation,
					// which matches the earlier width and height swap.
					image.setImageDrawable(new SlinkRotateBitmapDrawable(mContext.getResources(), imageContainer.getBitmap(), imageContainer.getRequest().getOrientation()));

					// Plan animation
					hoverImageWidth += marginOverallPx;
					hoverImageHeight += marginOverallPx;
					animationScaleStart = Math.min(attachView.getWidth() / (float) hoverImageWidth, attachView.getHeight() / (float) hoverImageHeight);
					animationScaleStart = Math.min(animationScaleStart, 1);
					// The start offset is the distance in the parent between the popup's callout
					// point and the hovered view's anchor point. Applying it negated puts the
					// callout over the anchor. Scaling then pivots about the callout, so the popup
					// grows out of the thumbnail.
					animationTranslateStartX = calloutX + x - viewXinParent - attachAnchorX;
					animationTranslateStartY = calloutY + y - viewYinParent - attachAnchorY;

					// With nothing to animate, no frame is posted, but the state still becomes
					// shown.
					if (animationScaleStart < 1 || animationTranslateStartX != 0 || animationTranslateStartY != 0) {
						// Animation required, set target and start values
						hoverPic.setPivotX(calloutX);
						hoverPic.setPivotY(calloutY);
						animationScaleStart = Math.min(animationScaleStart, 1);
						hoverPic.setScaleX(animationScaleStart);
						hoverPic.setScaleY(animationScaleStart);
						hoverPic.setTranslationX(-animationTranslateStartX);
						hoverPic.setTranslationY(-animationTranslateStartY);
						animationStart = System.currentTimeMillis();
						attachView.post(this);
					}

					// View now shown
					state = STATE_SHOWN;
				}
			}
		}
	}

	private void hideHoverPopup() {
		if (mainView != null) {
			final View hoverPic = mainView.findViewById(R.id.photo_list_hover);
			if (hoverPic != null) {
				// Hide the layout
				hoverPic.setVisibility(View.GONE);

				// Get rid of image in the popup
				ImageView image = (ImageView) hoverPic.findViewById(R.id.cell_image);
				if (image != null) {
					// Get rid of possible new image container
					if (newImageContainer != null) {
						// Any pending request is cancelled before the image is cleared, so a late
						// result does not refill the hidden popup.
						newImageContainer.cancelRequest();
					}

					// Clear image
					image.setImageDrawable(null);
				}
			}
		}
	}

	/**
	 * Allows the hover action only for ImageView targets, and only once the shared image container
	 * holds a bitmap.
	 */
	private static class MyHoverEnabler implements HoverEnabler {
		private final SlinkImageLoader.ImageContainer imageContainer;

		public MyHoverEnabler(SlinkImageLoader.ImageContainer imageContainer) {
			this.imageContainer = imageContainer;
		}

		@Override
		public boolean shouldPerformActionOnHover(View v) {
			return v instanceof ImageView && imageContainer.getBitmap() != null;
		}
	}

}
