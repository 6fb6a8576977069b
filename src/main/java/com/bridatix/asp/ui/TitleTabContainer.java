/*
 * Keeps a horizontally scrolling strip of title tabs in step with a ViewPager. setViewPager fills
 * the TitleTabStrip child, which onFinishInflate looks up, so it must run after inflation, with
 * one clickable TextView per adapter page. A one-shot layout listener then scrolls the strip to
 * the current page. The page-change callbacks, which setViewPager does not register itself,
 * cross-fade the two tabs under a drag, scroll the strip along with the swipe, and recolour every
 * tab once a page is selected or the pager settles.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.sec.pcw.R;

/**
 * TitleBar tab strip to indicate the selected tab. Tab titles themselves are
 * views from the {@link android.support.v4.view.PagerAdapter} contributed by
 * the {@link android.support.v4.view.ViewPager} layout.
 */
public class TitleTabContainer extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;

	private TitleTabStrip mTabStrip;
	// to control align of title tab
	private int mLastScrollTo;
	public static final int TAB_ID = 1000; // received 1000 number to avoid from setting id already
	
	/**
	 * Tabs on either side of the current drag. They stay cached while position equals
	 * mPrePosition, so their backgrounds are set only once per position.
	 */
	private View mLeftTab;
	private View mRightTab;
	/**
	 * True only between a DRAGGING state and the next settle or selection. Scrolls without a drag
	 * leave it false, so they move the strip without fading tabs.
	 */
	private boolean mOnScrolling = false;
	private int mPrePosition = -1;
	private int mCurrentPosition = -1;
	private final int mTitleOffset;
	
	public TitleTabContainer(Context context) {
		this(context, null);
	}

	public TitleTabContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTitleOffset = context.getResources().getDimensionPixelSize(R.dimen.title_tab_strip_title_offset);
	}

	/**
	 * Scrolls so the tab at position, shifted by offset pixels, sits mTitleOffset from the left
	 * edge, while the first tab at rest keeps no inset. For example, a tab whose left is 300, with
	 * offset 50 and title offset 20, scrolls to 330. A target equal to mLastScrollTo is skipped.
	 */
	private void scrollToChild(int position, int offset) {
		if (mTabStrip.getChildCount() == 0) {
			return;
		}

		int newScrollX = mTabStrip.getChildAt(position).getLeft() + offset;
		
		if (position > 0 || offset > 0) {
			newScrollX -= mTitleOffset;
		}

		if (newScrollX != mLastScrollTo) {
			mLastScrollTo = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mTabStrip = (TitleTabStrip)findViewById(R.id.pager_tab_strip);
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
        switch (state) {
        case ViewPager.SCROLL_STATE_DRAGGING:
            mOnScrolling = true;
            break;
        case ViewPager.SCROLL_STATE_SETTLING:
        	// Settling recolours the tabs and then falls through to clear the dragging flag.
        	resetTitleTabColor();
        default:
            mOnScrolling = false;
            break;
        }
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mOnScrolling) {
			if (mLeftTab == null || position != mPrePosition) {
				mPrePosition = position;
				mRightTab = null;
				mLeftTab = mTabStrip.getChildAt(position);
				mLeftTab.setBackgroundResource(R.drawable.title_bar_item_text_color_selector);

				if (position < mTabStrip.getChildCount() - 1) {
					mRightTab = mTabStrip.getChildAt(position + 1);
					mRightTab.setBackgroundResource(R.drawable.title_bar_item_text_color_selector);
				}
			}

			// At offset 0.25 the left tab's alpha is 255 - 63 = 192 and the right tab's is 63,
			// since (int)(0.25 * 255) truncates 63.75.
			mLeftTab.getBackground().setAlpha(255 - (int)(positionOffset * 255));
			if (mRightTab != null) {
				mRightTab.getBackground().setAlpha((int)(positionOffset * 255));
			}
		} else {
			// Outside a drag the cache is cleared, so the next drag fetches and tints its tabs
			// afresh.
			mLeftTab = null;
			mRightTab = null;
			mPrePosition = mCurrentPosition;
		}

		float tabWidth = mTabStrip.getChildAt(position).getWidth();
		// The strip scrolls by the same fraction of the current tab's width as the pager has
		// swiped.
		int widthOffset = (int) (tabWidth * positionOffset);
		int scrollToOffset = widthOffset;

		scrollToChild(position, scrollToOffset);
	}

	@Override
	public void onPageSelected(int position) {
    	mCurrentPosition = position;
    	mOnScrolling = false;
    	resetTitleTabColor();
	}
	
	private void resetTitleTabColor() {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			// Every child is cast to a TextView, as setViewPager inflates them. The selected tab
			// also gets a fully opaque background, which undoes any fade left from a drag.
			TextView tab = (TextView) mTabStrip.getChildAt(i);
			if (i == mCurrentPosition) {
				tab.setTextColor(getResources().getColorStateList(R.color.title_tab_text_selected));
				tab.setBackgroundResource(R.drawable.title_bar_item_text_color_selector);
				tab.getBackground().setAlpha(255);
			} else {
				tab.setTextColor(getResources().getColorStateList(R.color.title_tab_text_normal));
				tab.setBackgroundResource(R.drawable.highlight_overlay_title_menu);
			}
		}
	}

	public void setSelectedIndicatorColor(int color) {
		mTabStrip.setSelectedIndicatorColor(color);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		final PagerAdapter adapter = mViewPager.getAdapter();
		mTabStrip.removeAllViews();
		// The view tag picks the tab layout: no tag uses the plain layout, "RegisterHelpActivity"
		// uses the weighted one, and any other tag adds no tabs.
		String flag = (String)this.getTag(); 
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0, count = adapter.getCount(); i < count; i++) {
			if (flag == null){
				TextView tab = (TextView)inflater.inflate(R.layout.title_tab_strip_text, mTabStrip, false);
				CharSequence title = adapter.getPageTitle(i);
				tab.setText(title);
				final int indexToSelect = i;
				tab.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
  				mViewPager.setCurrentItem(indexToSelect);
				}
			});
				tab.setId(TAB_ID + i);
				mTabStrip.addView(tab);
		    }	
			else if (flag.equals("RegisterHelpActivity")) {
				TextView tab = (TextView)inflater.inflate(R.layout.title_tab_strip_text_weight, mTabStrip, false);
				CharSequence title = adapter.getPageTitle(i);
				tab.setText(title);
	            final int indexToSelect = i;
	            tab.setOnClickListener(new OnClickListener() {
  	            
	            @Override
	            public void onClick(View v) {
                mViewPager.setCurrentItem(indexToSelect);
	            }
	        });
	            tab.setId(TAB_ID + i);
	            mTabStrip.addView(tab);
	        }
		}
		
		
		// Make sure we reflect the currently set ViewPager item
		final TitleTabContainer container = this;
		// Child positions are only known after layout, so the first scroll waits for the next
		// global layout and then unregisters itself so it runs once.
		mTabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				container.scrollToChild(mViewPager.getCurrentItem(), 0);
				mTabStrip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
}
