/*
 * TextView that shrinks its text to fit the line limit: after measuring, while the text wraps to
 * more lines than allowed and the size is still above 7 dp, it drops by 3 dp and measures again.
 * For example, 20 dp goes to 17, 14, 11 and 8, and then is clamped at 7, after which the loop
 * ends. The lowered size is kept, so later measures never enlarge the text.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.bridatix.asp.util.UiUtils;

public class ReduceFontToFitTextView extends TextView {
	private final int mDecrementSizeAmtDp = 3;
	private final int mMinDp = 7;
	private int mLineLimit = 1;

	public ReduceFontToFitTextView(Context context) {
		super(context);
	}

	public ReduceFontToFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReduceFontToFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLineLimit(int lineLimit) {
		mLineLimit = lineLimit;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Working in dp keeps the step and floor independent of screen density.
		float textSize = UiUtils.convertPixelsToDp(getTextSize(), getContext());
		while ((getLineCount() > mLineLimit) && mMinDp < textSize) {
			textSize -= mDecrementSizeAmtDp;
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(textSize, mMinDp));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
