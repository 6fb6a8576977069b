/*
 * Allows the hover action only while the stored TextView has non-empty text; the view passed to
 * the check is ignored.
 */
package com.bridatix.asp.ui.hover;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class NotEmptyTextViewHoverEnabler implements GenericActionHoverListener.HoverEnabler {
	private final TextView textView;

	public NotEmptyTextViewHoverEnabler(TextView textView) {
		this.textView = textView;
	}

	@Override
	public boolean shouldPerformActionOnHover(View v) {
		return !TextUtils.isEmpty(this.textView.getText());
	}
}
