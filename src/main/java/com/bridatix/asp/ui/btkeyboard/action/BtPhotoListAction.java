/*
 * Bluetooth-keyboard handler for photo lists, where grid rows hold several cells and
 * location-search rows hold one. onFocusDraw highlights the focused cell's image if it is visible.
 * Otherwise it wraps to the next row on Right or Tab, or moves left to a visible cell on Left, Up,
 * Down or End. Range selection clicks images cell by cell until it reaches the target.
 */
package com.bridatix.asp.ui.btkeyboard.action;

import android.view.KeyEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.PhotoListFragment;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;

public class BtPhotoListAction extends BtAction {

	public BtPhotoListAction(ContentsActivity _activity, BtFocusInfo _info) {
		super(_activity, _info);
	}

	@Override
	public void onFocusDraw(View v, KeyEvent event, ContentListFragment current) {
		try {
			if (v.getTag() instanceof PhotoListFragment.LayoutHolder) {
				final int keyCode = (event != null) ? event.getKeyCode() : -1;
				final int cell = info.mPosiX;
				PhotoListFragment.LayoutHolder layoutHolder = (PhotoListFragment.LayoutHolder) v.getTag();
				// The column range follows how many cells this grid row loaded.
				info.resetCellMax(layoutHolder.numCellsLoaded);
	
				if (layoutHolder.holders[cell] != null
						&& layoutHolder.holders[cell].layout.getVisibility() == View.VISIBLE) {
					info.focusView = layoutHolder.holders[cell].cellFocus;
					showFocusView(true, layoutHolder.holders[cell].imageview);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| keyCode == KeyEvent.KEYCODE_TAB) {
					// Right or Tab landing on a missing or hidden cell moves on to the next row.
					setNextLineFocusView(event, layoutHolder, current);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_UP
						|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						|| keyCode == KeyEvent.KEYCODE_MOVE_END) {
					// Unlike the music list, Up also falls back to the nearest visible cell on the
					// left.
					info.focusView = findLeftFocusView(layoutHolder, current);
					showFocusView(true, layoutHolder.holders[info.mPosiX].imageview);
				}
			} else if (v.getTag() instanceof PhotoListFragment.ViewHolderLocSearch) {
				// Location-search rows are a single cell, so the column range is reset to one.
				PhotoListFragment.ViewHolderLocSearch layoutHolder = (PhotoListFragment.ViewHolderLocSearch) v.getTag();
				info.resetCellMax(1);
				if (layoutHolder != null) {
					info.focusView = layoutHolder.cellFocus;
					showFocusView(true, layoutHolder.imageview);
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			// focus position is outside the loaded cells; nothing to draw
		}

	}

	@Override
	public void onRefresh(ContentListFragment current) {
		current.showLoadingTimeout(1000);
		current.getDevice().broadcastDeviceRefresh(1);
		current.setScrollTop(1000);
	}

	private View findLeftFocusView(PhotoListFragment.LayoutHolder layoutHolder, ContentListFragment current) {
		// Scans from mPosiX down to 0 and moves mPosiX onto the first visible cell; it returns
		// null and leaves mPosiX unchanged if none is visible.
		for (int cell = info.mPosiX; cell >= 0; cell--) {
			if (layoutHolder.holders[cell] != null
					&& layoutHolder.holders[cell].layout.getVisibility() == View.VISIBLE) {
				info.mPosiX = cell;
				return layoutHolder.holders[cell].cellFocus;
			}
		}
		return null;
	}

	private void setNextLineFocusView(KeyEvent event, PhotoListFragment.LayoutHolder layoutHolder, ContentListFragment current) {
		// On a row before the last, moves to column 0 of the next row and reruns onFocusView,
		// which posts the redraw; on the last row it stays on the nearest visible cell to the
		// left.
		if (info.mPosiY < current.getListView().getCount() - 1) {
			info.mPosiY++;
			info.mPosiX = 0;
			BtUtils.moveScrollToPosition(current.getListView(), info);
			onFocusView(event, current);
		} else {
			info.focusView = findLeftFocusView(layoutHolder, current);
			showFocusView(true, layoutHolder.holders[info.mPosiX].imageview);
		}
	}

	@Override
	public void onMouseMultiSelect(ContentListFragment current, ContentListFragment.ContentListAdapter adapter,
			final int posiY, final int posiX, final int targetY, final int targetX) {

		for (int y = posiY; y <= targetY; y++) {
			View clickView = current.getListAdapter().getView(y, null, null);

			if (clickView.getTag() instanceof PhotoListFragment.LayoutHolder) {
				PhotoListFragment.LayoutHolder layoutHolder = (PhotoListFragment.LayoutHolder) clickView.getTag();

				int startX, endX;
				if (y == posiY) {
					startX = posiX;
				} else {
					startX = 0;
				}

				// Unlike the music list, endX has no minimum of 1, so a row with zero loaded cells
				// clicks nothing.
				endX = layoutHolder.numCellsLoaded;

				// Stop at the first missing or hidden cell
				for (int x = startX; x < endX
						&& (layoutHolder.holders[x] != null
						&& layoutHolder.holders[x].layout.getVisibility() == View.VISIBLE); x++) {
					layoutHolder.holders[x].imageview.performClick();
					// Stops once the target cell is clicked; from (0,3) to (1,1) in four-cell
					// rows, this clicks (0,3), (1,0) and (1,1).
					if (y == targetY && x == targetX) {
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}

}
