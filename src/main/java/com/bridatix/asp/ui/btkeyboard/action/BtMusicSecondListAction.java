/*
 * Bluetooth-keyboard handler for the second-level music list, with single-cell rows. It highlights
 * the row, refreshes through the device broadcast, and clicks every row in a range.
 */
package com.bridatix.asp.ui.btkeyboard.action;

import android.view.KeyEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.MusicSecondDepthFragment;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;

public class BtMusicSecondListAction extends BtAction {

	public BtMusicSecondListAction(ContentsActivity _activity, BtFocusInfo _info) {
		super(_activity, _info);
	}

	@Override
	public void onFocusDraw(View v, KeyEvent event, ContentListFragment current) {
		if (v.getTag() instanceof MusicSecondDepthFragment.ViewHolder) {
			MusicSecondDepthFragment.ViewHolder holder = (MusicSecondDepthFragment.ViewHolder) v.getTag();
			// Rows here have one cell, so the column range is reset to one.
			info.resetCellMax(1);
			
			if (holder != null) {
				info.focusView = holder.listFocus;
				showFocusView(true, v);
			}
		}
	}

	@Override
	public void onRefresh(ContentListFragment current) {
		current.showLoadingTimeout(1000);
		current.getDevice().broadcastDeviceRefresh(2);
		current.setScrollTop(1000);
	}

	@Override
	public void onMouseMultiSelect(ContentListFragment current, ContentListFragment.ContentListAdapter adapter,
			final int posiY, final int posiX, final int targetY, final int targetX) {

		// Clicks each row from posiY to targetY inclusive through a newly built adapter view,
		// ignoring columns: rows 0 to 2 click three rows.
		for (int y = posiY; y <= targetY; y++) {
			View clickView = current.getListAdapter().getView(y, null, null);
			if (clickView != null) clickView.performClick();
		}
		adapter.notifyDataSetChanged();
	}
 
}
