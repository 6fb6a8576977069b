/*
 * Button that, after each measure, steps its text down until it fits the line limit: while the
 * text wraps to more lines than allowed and the size is above 7 dp, it lowers the size by 3 dp and
 * measures again. For example, 16 dp text on two lines with a limit of 1 tries 13, 10 and then 7,
 * and stops at 7 even if it still wraps. The reduced size stays set, so a later measure starts
 * from it and the text never grows back.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.bridatix.asp.util.UiUtils;

public class ReduceFontToFitButtonView extends Button {
	private final int mDecrementSizeAmtDp = 3;
	private final int mMinDp = 7;
	private int mLineLimit = 1;

	public ReduceFontToFitButtonView(Context context) {
		super(context);
	}

	public ReduceFontToFitButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReduceFontToFitButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLineLimit(int lineLimit) {
		mLineLimit = lineLimit;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size is converted to dp so that the 3 dp step and the 7 dp floor apply in the same
		// unit.
		float textSize = UiUtils.convertPixelsToDp(getTextSize(), getContext());
		while ((getLineCount() > mLineLimit) && mMinDp < textSize) {
			textSize -= mDecrementSizeAmtDp;
			// Clamps the last step to the floor, so 9 dp minus 3 gives 7, not 6.
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(textSize, mMinDp));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
