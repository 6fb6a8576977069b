/*
 * A CheckBox that widens the gap between box and label by a dimension resource, and keeps its
 * current label across state restore.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.sec.pcw.R;

public class AspCheckbox extends CheckBox {

	private AspCheckbox(final Context context) {
		super(context);
	}

	public AspCheckbox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public AspCheckbox(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getCompoundPaddingLeft() {
		
		final int basePadding = super.getCompoundPaddingLeft();
		final float paddingLeft = getResources().getDimension(R.dimen.do_not_show_again_checkbox_to_text_padding);
		// The float dimension is added, then truncated; a base of 40 plus 8.5 gives 48.
		return (int) (basePadding + paddingLeft);
	}
	
	@Override 
	public void onRestoreInstanceState(final Parcelable state) {
		// The label is captured before super restores state and set again afterwards, so the
		// restore cannot replace it.
		final CharSequence text = getText();
	    super.onRestoreInstanceState(state);
	    setText(text);
	}
}
