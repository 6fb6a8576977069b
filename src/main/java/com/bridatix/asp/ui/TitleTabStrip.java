/*
 * A plain LinearLayout that holds the tab views TitleTabContainer fills and scrolls. Its indicator
 * setter, page callbacks and onDraw are empty, so it draws no indicator of its own.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container for the title tabs.
 */
public class TitleTabStrip extends LinearLayout {

	public TitleTabStrip(Context context) {
		this(context, null);
	}

	public TitleTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelectedIndicatorColor(int color) {
	}

	void onPageSelected(int position) {
	}
	
	void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}
}
