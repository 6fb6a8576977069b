/*
 * Swaps a hovered view's background for a shared hover drawable and puts the earlier background
 * back when the hover ends. GenericActionHoverListener decides when onHoverEnter and onHoverExit
 * run, and onHoverEvent supplies the value its onHover returns.
 */
package com.bridatix.asp.ui.hover;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.bridatix.asp.util.UiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundChangingHoverListener extends GenericActionHoverListener {

	private static final Logger logger = LoggerFactory.getLogger(BackgroundChangingHoverListener.class);
	private Drawable oldBackground;
	private Drawable hoverBackground;
	/**
	 * The two-argument constructor keeps this true, so hover events are consumed unless the caller
	 * opts out.
	 */
	private boolean consumeEvents = true; 

	public BackgroundChangingHoverListener(final Context context, final HoverEnabler hoverEnabler) {
		super(context, hoverEnabler);
	}
	
	public BackgroundChangingHoverListener(final Context context, final HoverEnabler hoverEnabler, final boolean consumeEvents) {
		super(context, hoverEnabler);
		this.consumeEvents = consumeEvents;
	}
	
	public void setConsumeEvents(final boolean consumeEvents) {		
		this.consumeEvents = consumeEvents;
	}

	/**
	 * Creates a new ColorDrawable for the background of a hovered View.
	 * @return A ColorDrawable with the standard Color to use for the background of a hovered View.
	 */
	protected ColorDrawable createHoverBackground() {
		return new ColorDrawable(0x59D0DCFF);
	}

	@Override
	protected void onHoverEnter(final View v, final MotionEvent event) {
		// Saved on every enter, so onHoverExit restores whatever the view showed just before this
		// hover.
		oldBackground = v.getBackground();
		// Created once per listener and reused, so onHoverExit can check by identity whether this
		// drawable is still on the view.
		if (hoverBackground == null) {
			hoverBackground = createHoverBackground();
		}
		// View.setBackground exists only from API 16, so older releases fall back to the
		// deprecated setBackgroundDrawable.
		if (UiUtils.isJellyBeanOrLater()) {
			v.setBackground(hoverBackground);
		} else {
			v.setBackgroundDrawable(hoverBackground);
		}
		logger.trace("::onHoverEnter View id: {} swapping BG from: {} to: {}", v.getId(), oldBackground, hoverBackground);
	}

	@Override
	protected void onHoverExit(final View v, final MotionEvent event) {
		// Only restore when our hover background is actually in place on this view.
		if (hoverBackground == null || v.getBackground() != hoverBackground) {
			// The base class also calls onHoverExit when no enter happened, such as when a drawer
			// is open, so this guard keeps a background this listener never replaced.
			return;
		}
		if (UiUtils.isJellyBeanOrLater()) {
			v.setBackground(oldBackground);
		} else {
			v.setBackgroundDrawable(oldBackground);
		}
		logger.trace("::onHoverExit View id: {} restoring BG: {}", v.getId(), oldBackground);
	}
	
	@Override
	protected boolean onHoverEvent(final MotionEvent event) {
		// Becomes the base class's onHover result, so true tells the framework the hover event was
		// handled.
		return consumeEvents;
	}
}
