/*
 * Bluetooth-keyboard handler for file lists with single-cell rows. Editing mode changes the click
 * target to the row's checkbox, refresh reloads the adapter locally, and range selection clicks
 * rows shifted down by one adapter position.
 */
package com.bridatix.asp.ui.btkeyboard.action;

import android.view.KeyEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.FileListFragment;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;
import com.sec.pcw.R;

public class BtFileListAction extends BtAction {

	public BtFileListAction(ContentsActivity _activity, BtFocusInfo _info) {
		super(_activity, _info);
	}

	@Override
	public void onFocusDraw(View v, KeyEvent event, ContentListFragment current) {
		if (v.getTag() instanceof FileListFragment.ViewHolder) {
			FileListFragment.ViewHolder holder =  (FileListFragment.ViewHolder) v.getTag();
			info.resetCellMax(1);
			if (holder != null) {
				info.focusView = holder.listFocus;
				// While editing, the checkbox becomes the target that actionClick clicks, so Enter
				// toggles the check box.
				if (current.isEditing()) showFocusView(true, holder.checkbox);
				else  showFocusView(true, v);
			}
		}
		
		// Row -1 is handled by looking up list_focus directly inside v, whatever the holder type.
		if (info.mPosiY == -1) {
			View TopView = v.findViewById(R.id.list_focus);
			if (TopView != null) {
				info.focusView = TopView;
				showFocusView(true, v);
			}
		}
	}

	@Override
	public void onRefresh(ContentListFragment current) {
		if (current instanceof FileListFragment) {
			FileListFragment fragment = (FileListFragment) current;
			// Reloads the adapter's data directly instead of using the device broadcast, then
			// scrolls to position 0.
			fragment.getContentAdapter().loadData();
			current.setScrollTop(0);
		}
	}

	@Override
	public void onMouseMultiSelect(ContentListFragment current, ContentListFragment.ContentListAdapter adapter,
			final int posiY, final int posiX, final int targetY, final int targetX) {

		// Positions are shifted by one: a range of rows 2 to 4 clicks adapter positions 3, 4 and
		// 5.
		int startY = posiY + 1;
		int endY = targetY + 1;
		for (int y = startY; y <= endY; y++) {
			View clickView = current.getListAdapter().getView(y, null, null);
			if (clickView != null) clickView.performClick();
		}
		adapter.notifyDataSetChanged();
	}

}
