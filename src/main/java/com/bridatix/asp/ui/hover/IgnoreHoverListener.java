package com.bridatix.asp.ui.hover;

import android.view.MotionEvent;
import android.view.View;

/**
 * A listener implementation that consumes the hover events so that AirView will not be shown. This is a stateless implementation so each instance should share this single instance via getInstance().
 * i.e. IgnoreHoverListener.getInstance()
 */
public class IgnoreHoverListener implements View.OnHoverListener {

	/**
	 * Holds no state, so this one instance can serve any number of views at the same time.
	 */
	private static final IgnoreHoverListener INSTANCE = new IgnoreHoverListener();

	private IgnoreHoverListener() {
	}

	public static IgnoreHoverListener getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean onHover(final View v, final MotionEvent event) {
		// True for every action, enter and exit included, and the view itself is never touched.
		return true;
	}
}
