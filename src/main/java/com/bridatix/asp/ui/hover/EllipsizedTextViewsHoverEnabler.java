/*
 * Allows the hover action only when at least one visible TextView among those given is ellipsized.
 * The answer is worked out on the first call and cached, and the View argument is ignored.
 */
package com.bridatix.asp.ui.hover;

import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.util.TextViewUtils;

public class EllipsizedTextViewsHoverEnabler implements GenericActionHoverListener.HoverEnabler {
	private Boolean isEllipsized = null;
	private final TextView[] textViews;

	public EllipsizedTextViewsHoverEnabler(final TextView... textViews) {
		this.textViews = textViews;
	}

	@Override
	public boolean shouldPerformActionOnHover(final View v) {

		// Null means not yet computed. After the first call, later text or visibility changes do
		// not alter the answer, and an empty array gives false.
		if (isEllipsized == null) {
			for (final TextView textView : textViews) {
				if(textView.getVisibility() == View.VISIBLE) {
					if (TextViewUtils.isTextViewEllipsized(textView)) {
						isEllipsized = true;
						break;
					}
				}
			}

			if (isEllipsized == null) {
				isEllipsized = false;
			}
		}

		return isEllipsized;
	}
}
