/*
 * Pager that keeps its last saved state so it can replay it when an adapter is first attached, and
 * that decides how touch is shared between itself and the current player page. While the primary
 * page is a video fragment with navigation turned off, every event is taken and onTouchEvent
 * returns without calling super, so neither the page nor the pager acts on it. For a photo page,
 * it tracks horizontal movement and the edge flags captured at touch-down, and declines a move
 * unless viewPagerShouldHandle allows it. Both touch methods update the same tracking fields.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PlayerViewPager extends ViewPagerEx {
	
	private int mPrevMoveX = 0;
	private ViewPagerEx.SavedState mLastSaveState = null;

	private boolean downRight = false;
	private boolean downLeft = false;

	public PlayerViewPager(Context context) {
		super(context);
	}

	public PlayerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Kept so that setAdapter can replay it.
		mLastSaveState  = (SavedState) super.onSaveInstanceState();
		return mLastSaveState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Cleared once applied so that a later setAdapter does not restore it a second time.
		mLastSaveState = null;
	}

	@Override
	public void setAdapter(PagerAdapterEx adapter) {
		PagerAdapterEx oldAdapter = getAdapter();
		if (mLastSaveState != null && oldAdapter == null && adapter != null) {
			onRestoreInstanceState(mLastSaveState);
		}
		super.setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		PlayerActivity.PlayerInterface player = null;
		if (getAdapter() != null) {
			player =  ((PlayerFragmentAdapter)getAdapter()).getCurrentItem();    
		}
		if (player instanceof VideoPlayerFragment && !((VideoPlayerFragment)player).isEnableNavigation()) {
			return true;
		} else if (player instanceof PhotoPlayerFragment) {
			PhotoView photo = ((PhotoPlayerFragment)player).getPageView();
			if (photo != null) {
				int X;
				int dX = 0;
				int action = ev.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					X = (int) ev.getX();
					mPrevMoveX = X;
					downRight = photo.isRightEdge();
					downLeft = photo.isLeftEdge();							
					break;
					//clear 
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					// Resets the last X to -1 and clears both edge flags at the end of a gesture.
					mPrevMoveX = -1;							
					downRight = downLeft = false;
					break;
				case MotionEvent.ACTION_MOVE:
					X = (int) ev.getX();
					// dX is positive when the finger moves left: a previous X of 300 and a new X
					// of 280 give 20.
					dX = mPrevMoveX - X;
					mPrevMoveX = X;
					if (!viewPagerShouldHandle(photo, dX))
						return false;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		PlayerActivity.PlayerInterface player = null;
		if (getAdapter() != null) {
			player =  ((PlayerFragmentAdapter)getAdapter()).getCurrentItem();    
		}
		if (player instanceof VideoPlayerFragment && !((VideoPlayerFragment)player).isEnableNavigation()) {
			return true;
		} else if (player instanceof PhotoPlayerFragment) {
			PhotoView photo = ((PhotoPlayerFragment)player).getPageView();
			if (photo != null) {
				int X;
				int dX = 0;
				int action = ev.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					X = (int) ev.getX();
					mPrevMoveX = X;
					downRight = photo.isRightEdge();
					downLeft = photo.isLeftEdge();							
					break;
					//clear 
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					mPrevMoveX = -1;							
					downRight = downLeft = false;
					break;
				case MotionEvent.ACTION_MOVE:
					X = (int) ev.getX();
					dX = mPrevMoveX - X;
					mPrevMoveX = X;
					if (!viewPagerShouldHandle(photo, dX))
						return false;
				}
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Lets the pager take the move when the photo reports both edges, when the gesture began at
	 * the right edge and moves left (dX > 0), or when it began at the left edge and moves right.
	 * For example, starting at the right edge and moving from 300 to 280 gives dX 20, so the pager
	 * pages.
	 */
	private boolean viewPagerShouldHandle(PhotoView photo, int dX) {
		return 	(photo.isLeftEdge() && photo.isRightEdge())
				|| (downRight && dX>0) 
				|| (downLeft && dX<0);
	}


	public void forceToCurrentItem() {
		setCurrentItemInternal(getCurrentItem(), false, true);
	}
}
