/*
 * Bluetooth-keyboard handler for music lists, where a row may hold several cells and mPosiX picks
 * the cell. onFocusDraw highlights the focused cell if it is visible. Otherwise it either wraps
 * right or Tab onto the next row through setNextLineFocusView, or falls back leftward through
 * findLeftFocusView. Range selection clicks cells row by row until it reaches the target cell.
 */
package com.bridatix.asp.ui.btkeyboard.action;

import android.view.KeyEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.MusicListFragment;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;

public class BtMusicListAction extends BtAction {

	public BtMusicListAction(ContentsActivity _activity, BtFocusInfo _info) {
		super(_activity, _info);
	}

	@Override
	public void onFocusDraw(View v, KeyEvent event, ContentListFragment current) {
		if (v.getTag() instanceof MusicListFragment.LayoutHolder) {
			final int keyCode = (event != null) ? event.getKeyCode() : -1;
			final int cell = info.mPosiX;
			MusicListFragment.LayoutHolder layoutHolder = (MusicListFragment.LayoutHolder) v.getTag();
			// The column range follows how many cells this row actually loaded.
			info.resetCellMax(layoutHolder.numCellsLoaded);

			if (layoutHolder.holders[cell] != null
					&& layoutHolder.holders[cell].layout_cell.getVisibility() == View.VISIBLE) {
				// Multi-cell rows highlight the single cell; a one-cell row uses the full-row
				// highlight.
				if (layoutHolder.numCellsLoaded > 1) {
					info.focusView = layoutHolder.holders[cell].cellFocus;
				} else {
					info.focusView = layoutHolder.holders[cell].listFocus;
				}
				showFocusView(true, layoutHolder.holders[cell].layout_cell);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_TAB) {
				// Right or Tab landing on a missing or hidden cell moves on to the next row.
				setNextLineFocusView(event, layoutHolder, current);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_MOVE_END) {
				// Left, Down or End landing on a missing or hidden cell slides back to the nearest
				// visible cell to the left.
				info.focusView = findLeftFocusView(layoutHolder, current);
				showFocusView(true, layoutHolder.holders[info.mPosiX].layout_cell);
			}
		}
	}

	@Override
	public void onRefresh(ContentListFragment current) {
		current.showLoadingTimeout(1000);
		current.getDevice().broadcastDeviceRefresh(2);
		current.setScrollTop(1000);
	}

	/**
	 * Scans from mPosiX down to 0 and moves mPosiX onto the first visible cell; it returns null
	 * and leaves mPosiX unchanged if none is visible.
	 */
	private View findLeftFocusView(MusicListFragment.LayoutHolder layoutHolder, ContentListFragment current) {
		for (int cell = info.mPosiX; cell >= 0; cell--) {
			if (layoutHolder.holders[cell] != null && layoutHolder.holders[cell].layout_cell.getVisibility() == View.VISIBLE) {
				info.mPosiX = cell;
				return layoutHolder.holders[cell].cellFocus;
			}
		}
		return null;
	}

	private void setNextLineFocusView(KeyEvent event, MusicListFragment.LayoutHolder layoutHolder, ContentListFragment current) {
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
			showFocusView(true, layoutHolder.holders[info.mPosiX].layout_cell);
		}
	}

	@Override
	public void onMouseMultiSelect(ContentListFragment current, ContentListFragment.ContentListAdapter adapter,
			final int posiY, final int posiX, final int targetY, final int targetX) {

		for (int y = posiY; y <= targetY; y++) {
			View clickView = current.getListAdapter().getView(y, null, null);

			if (clickView.getTag() instanceof MusicListFragment.LayoutHolder) {
				MusicListFragment.LayoutHolder layoutHolder = (MusicListFragment.LayoutHolder) clickView.getTag();

				int startX, endX;
				if (y == posiY) {
					startX = posiX;
				} else {
					startX = 0;
				}

				// endX is at least 1, so a row reporting zero loaded cells still tries cell 0.
				endX = (layoutHolder.numCellsLoaded > 1) ? layoutHolder.numCellsLoaded : 1;

				// Stop at the first missing or hidden cell
				for (int x = startX; x < endX
						&& (layoutHolder.holders[x] != null
						&& layoutHolder.holders[x].layout_cell.getVisibility() == View.VISIBLE); x++) {
					layoutHolder.holders[x].layout_cell.performClick();
					// Stops once the target cell is clicked; from (1,2) to (2,0) in three-cell
					// rows, this clicks (1,2), then (2,0).
					if (y == targetY && x == targetX) {
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
	
}
