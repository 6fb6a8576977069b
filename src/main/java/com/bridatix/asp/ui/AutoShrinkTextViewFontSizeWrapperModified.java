package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.pcw.util.Log;

/**
 * Shrinks the text size of its first child TextView, in steps of 0.1f, until the measured text fits the available bounds.
 */
public class AutoShrinkTextViewFontSizeWrapperModified extends LinearLayout {

	public AutoShrinkTextViewFontSizeWrapperModified(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoShrinkTextViewFontSizeWrapperModified(final Context context) {
		super(context);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);

		final View childView = getChildAt(0);
		if (childView == null) {
			throw new IllegalStateException("No child view found");
		}

		if (childView instanceof TextView == false) {
			throw new IllegalStateException("Expected the first child view to be a TextView but is a " + childView.getClass());
		}

		final TextView textView = (TextView) childView;
		// Subtract paddings from our measured dimensions to find the constraint
		// bounds
		final int boundHeight = getMeasuredWidth() - getPaddingBottom() - getPaddingTop();
		final int boundWidth = getMeasuredHeight() - getPaddingLeft() - getPaddingRight();
		float size = textView.getTextSize();
		Log.e("CHS", "size : " + size);
		// Keep reducing the text size and re-measuring the textView until its
		// measured height fits the constraint.
		int dimension =Integer.MAX_VALUE;
		// The first pass runs for any size from MIN_FONT_SIZE up, because dimension starts at
		// Integer.MAX_VALUE. Each size is applied before it is reduced, so the TextView keeps the
		// last size that was measured (for example 20.0, then 19.9, then 19.8 px). The loop stops
		// once the measured height is no greater than boundWidth, or once the next size would fall
		// below MIN_FONT_SIZE.
		while(dimension > boundWidth && size >= MIN_FONT_SIZE)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			Log.e("CHS", "textView.getTextSize() : " + textView.getTextSize());
			// A height spec of 0 is UNSPECIFIED mode, so the height is measured with no upper
			// limit.
			textView.measure(MeasureSpec.makeMeasureSpec(boundHeight, MeasureSpec.EXACTLY), 0);
			dimension = textView.getMeasuredHeight();
			size -= 0.1f;
		}
	}

	private static final float MIN_FONT_SIZE = 10f;
}
