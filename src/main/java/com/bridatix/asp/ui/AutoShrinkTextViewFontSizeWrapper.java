/*
 * A LinearLayout that, after each layout pass, shrinks the text of its first child, which must be
 * a TextView, one pixel at a time until it fits the height that child was laid out with, stopping
 * at a 10-pixel floor. It throws IllegalStateException when there is no child or the first child
 * is not a TextView.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AutoShrinkTextViewFontSizeWrapper extends LinearLayout {
    /**
     * In pixels, since it is compared with getTextSize and applied with COMPLEX_UNIT_PX.
     */
    private static final float MIN_FONT_SIZE = 10f;

    public AutoShrinkTextViewFontSizeWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoShrinkTextViewFontSizeWrapper(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final View firstChild = getChildAt(0);
        if (firstChild == null) {
            throw new IllegalStateException("No child view found");
        }
        if (!(firstChild instanceof TextView)) {
            throw new IllegalStateException("Expected the first child view to be a TextView but is a " + firstChild.getClass());
        }
        final TextView textView = (TextView) firstChild;
        final int textViewWidth = textView.getWidth();
        final int originalTextViewHeight = textView.getHeight();
        float size = textView.getTextSize();
        // Height spec 0 means UNSPECIFIED, so the measured height is what the text needs at the
        // exact current width.
        textView.measure(MeasureSpec.makeMeasureSpec(textViewWidth, MeasureSpec.EXACTLY), 0);
        int measuredTextViewHeight = textView.getMeasuredHeight();
        // Example: size 14, height 40, measured 52 gives tries at 13, 12 and so on until the text
        // fits; if 10 still overflows, the next step gives 9, which breaks and leaves 10.
        while (measuredTextViewHeight > originalTextViewHeight) {
            size -= 1;
            if (size < MIN_FONT_SIZE) {
                break;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            textView.measure(MeasureSpec.makeMeasureSpec(textViewWidth, MeasureSpec.EXACTLY), 0);
            measuredTextViewHeight = textView.getMeasuredHeight();
        }
    }

}
