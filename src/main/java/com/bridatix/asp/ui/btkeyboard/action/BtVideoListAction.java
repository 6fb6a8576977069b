package com.bridatix.asp.ui.btkeyboard.action;

import android.view.KeyEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentListFragment.ContentListAdapter;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.VideoListFragment;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;

/**
 * VideoListFragement의 활성화 상태에서 Dpad의 화살표 Key와 마우스의 조작시 UI적용.
 */
public class BtVideoListAction extends BtAction {

	public BtVideoListAction(ContentsActivity activity, BtFocusInfo f) {
		super(activity, f);
	}

	@Override
	public void onFocusDraw(View v, KeyEvent event, ContentListFragment current) {
		if (v.getTag() instanceof VideoListFragment.LayoutHolder == false) {
			return;
		}
		int key = -1;
		if (event != null) {
			key = event.getKeyCode();
		}
		int posiX = info.mPosiX;
		VideoListFragment.LayoutHolder holder = (VideoListFragment.LayoutHolder) v.getTag();

		// Every row uses its loaded cell count; there is no special first row here.
		info.resetCellMax(holder.numCellsLoaded);
		// posiX must be a valid index into holders; an out-of-range value is not caught.
		if (holder.holders[posiX] != null && holder.holders[posiX].background.getVisibility() == View.VISIBLE) {
			// 현재 Line의 현재 focus포인트의 위치에 Cell을 기준으로 포커스를 지정한다.
			info.focusView = holder.holders[posiX].cellFocus;
			showFocusView(true, holder.holders[posiX].cell);
		} else {
			// KEYCODE_DPAD_RIGHT와 KEYCODE_TAB키 이동에 따른 처리
			if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_TAB) {
				setNextLineFocusView(event, holder, current);
			}
			// KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_MOVE_END키 이동에 따른 처리
			if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_MOVE_END) {
				// An up key that lands on an empty cell is not handled, so focus stays where it
				// was.
				info.focusView = findLeftFocusView(holder, current);
				showFocusView(true, holder.holders[info.mPosiX].cell);
			}
		}
	}

	@Override
	public void onRefresh(ContentListFragment current) {
		current.showLoadingTimeout(1000L);
		current.getDevice().broadcastDeviceRefresh(3);
		current.setScrollTop(1000);
	}

	// 현재 포커스가 위치한 Line에서 왼쪽으로 검색하여 포커스를 지정할 View를 반환 한다.
	private View findLeftFocusView(VideoListFragment.LayoutHolder holder, ContentListFragment current) {
		View view = null;
		int posiX = info.mPosiX;
		// 현재 Line의 현재 focus포인트의 위치부터 왼쪽으로 검색 하여 현재 posi Line에 cell이 있는지 검색한다.
		while (posiX >= 0) {
			if (holder.holders[posiX] != null && holder.holders[posiX].background.getVisibility() == View.VISIBLE) {
				info.mPosiX = posiX;
				view = holder.holders[posiX].cellFocus;
				break;
			}
			--posiX;
		}
		return view;
	}

	// 다음 라인으로 포커스를 주기위해 처리 후 다음 cell에 포커스를 준다.
	private void setNextLineFocusView(KeyEvent event, VideoListFragment.LayoutHolder holder, ContentListFragment current) {
		// 다음 라인이 있으면 다음 라인의 CELL0에 포커스를 주기한다.
		if (info.mPosiY < current.getListView().getCount() - 1) {
			// A next row exists only while mPosiY < getCount() - 1; on the last row, focus stays
			// on the rightmost visible cell.
			++info.mPosiY;
			info.mPosiX = 0;
			BtUtils.moveScrollToPosition(current.getListView(), info);
			onFocusView(event, current);
		}
		// 다음 라인이 없다면 현재 라인에 있는 마지막 CELL에 포커스를 준다.
		else {
			info.focusView = findLeftFocusView(holder, current);
			showFocusView(true, holder.holders[info.mPosiX].cell);
		}
	}

	/**
	 * 마우스로 다중 선택시에 액션 처리
	 */
	@Override
	public void onMouseMultiSelect(ContentListFragment current, ContentListAdapter adapter, int firstY, int firstX,
			int lastY, int lastX) {

		// The first row starts at firstX and other rows at 0. Clicking stops at the first hidden
		// cell in each row, and the adapter is notified only on reaching (lastY, lastX).
		for (int y = firstY; y <= lastY; y++) {
			View view = current.getListAdapter().getView(y, null, null);
			if (view.getTag() instanceof VideoListFragment.LayoutHolder) {
				VideoListFragment.LayoutHolder holder = (VideoListFragment.LayoutHolder) view.getTag();
				int fx = 0;
				if (y == firstY) {
					fx = firstX;
				}
				for (int x = fx; x < holder.numCellsLoaded
						&& (holder.holders[x] != null && holder.holders[x].background.getVisibility() == View.VISIBLE); x++) {
					holder.holders[x].cell.performClick();
					if (y == lastY && x == lastX) {
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
}
