package com.bridatix.asp.ui.hover;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A common hover state change pattern
 */

// TODO: Perhaps this should use generic arrays/lists so it isn't limited to one target per object that calls it. Ex, don't highlight an
// X and a text view when the X view is hovered.
public class StateChangingHoverListener extends GenericActionHoverListener {

	/**
	 * True only while this listener set the state. An exit therefore never clears a pressed state
	 * that something else set.
	 */
	private boolean isSetByMe = false;

	public StateChangingHoverListener(Context context, HoverEnabler isAtRestHoverEnabler) {
		super(context, isAtRestHoverEnabler);
	}

	/**
	 * Overridable hooks; by default they use the view's pressed state.
	 */
	protected boolean isInState(View v) {
		return v.isPressed();
	}

	protected void setState(View view, boolean state) {
		view.setPressed(state);
	}

	@Override
	protected void onHoverEnter(View v, MotionEvent event) {
		if (!isInState(v)) {
			isSetByMe = true;
			setState(v, true);
		}
	}

	@Override
	protected void onHoverExit(View v, MotionEvent event) {
		if (isSetByMe) {
			setState(v, false);
			isSetByMe = false;
		}
	}

}
