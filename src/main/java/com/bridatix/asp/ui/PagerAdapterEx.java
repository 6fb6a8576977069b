package com.bridatix.asp.ui;

import android.support.v4.view.PagerAdapter;

/**
 * PagerAdapter for ViewPagerEx. A page's new position is asked together with the position the
 * pager shows it at, and an invalidation is told apart from a change.
 */
public abstract class PagerAdapterEx extends PagerAdapter {

	/**
	 * Returns POSITION_UNCHANGED (-1), POSITION_NONE (-2) or the item's new position.
	 * pagerPosition is -1 when the pager does not know it.
	 */
	public int getItemPosition(Object object, int pagerPosition) {
		return POSITION_UNCHANGED;
	}

	@Override
	public final int getItemPosition(Object object) {
		return getItemPosition(object, -1);
	}

	/**
	 * The data behind the pages is no longer valid; the pager keeps its pages until the next
	 * notifyDataSetChanged.
	 */
	public void notifyDataSetInvalidated() {
	}
}
