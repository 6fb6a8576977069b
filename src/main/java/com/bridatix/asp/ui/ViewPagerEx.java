package com.bridatix.asp.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.sec.pcw.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * ViewPager for PagerAdapterEx adapters. Its page listener learns, with each selected page, the
 * page selected before and whether a user's drag selected it.
 */
public class ViewPagerEx extends ViewPager {

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
		void onPageSelected(int position, int oldPosition, boolean isUserScrollTouch);

		@Override
		default void onPageSelected(int position) {
		}
	}

	private static final String TAG = "mfl_ViewPagerEx";
	private OnPageChangeListener mListener;
	private int mPendingItem = -1;
	private boolean mUserDragging = false;
	private int mSelectedPosition = -1;

	private final ViewPager.OnPageChangeListener mInnerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mListener != null) {
				mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			int oldPosition = mSelectedPosition;
			mSelectedPosition = position;
			if (mListener != null) {
				mListener.onPageSelected(position, oldPosition, mUserDragging);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == SCROLL_STATE_DRAGGING) {
				mUserDragging = true;
			} else if (state == SCROLL_STATE_IDLE) {
				mUserDragging = false;
			}
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}
	};

	public ViewPagerEx(Context context) {
		super(context);
		super.addOnPageChangeListener(mInnerListener);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.addOnPageChangeListener(mInnerListener);
	}

	public void setAdapter(PagerAdapterEx adapter) {
		if (adapter != null && mPendingItem >= 0) {
			// Shows the item set while no adapter was attached as the first page.
			try {
				Field f = ViewPager.class.getDeclaredField("mRestoredCurItem");
				f.setAccessible(true);
				f.setInt(this, mPendingItem);
			} catch (Exception e) {
				Log.w(TAG, "setAdapter: cannot apply the pending item", e);
			}
		}
		mPendingItem = -1;
		super.setAdapter(adapter);
		mSelectedPosition = adapter != null ? getCurrentItem() : -1;
	}

	/** Without an adapter, the item is kept and shown when one is attached. */
	@Override
	public void setCurrentItem(int item) {
		if (getAdapter() == null) {
			mPendingItem = item;
		} else {
			super.setCurrentItem(item);
		}
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (getAdapter() == null) {
			mPendingItem = item;
		} else {
			super.setCurrentItem(item, smoothScroll);
		}
	}

	@Override
	public PagerAdapterEx getAdapter() {
		return (PagerAdapterEx) super.getAdapter();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * With always set, the pager scrolls to the item even when it is already the current one
	 * (after a layout change).
	 */
	void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
		try {
			Method m = ViewPager.class.getDeclaredMethod("setCurrentItemInternal", int.class, boolean.class, boolean.class);
			m.setAccessible(true);
			m.invoke(this, item, smoothScroll, always);
		} catch (Exception e) {
			setCurrentItem(item, smoothScroll);
		}
	}
}
