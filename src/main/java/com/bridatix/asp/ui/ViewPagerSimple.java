package com.bridatix.asp.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched off (while a second-depth page or the
 * edit mode is shown); pages can still be changed in code.
 */
public class ViewPagerSimple extends ViewPager {
	private boolean mPagingEnabled = true;

	public ViewPagerSimple(Context context) {
		super(context);
	}

	public ViewPagerSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onTouchEvent(event);
	}
}
