package com.bridatix.asp.ui.btkeyboard.action;

import android.view.KeyEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentListFragment.ContentListAdapter;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.PhotoListSecondDepthFragment;
import com.bridatix.asp.ui.PhotoListSecondDepthFragment.LayoutHolder;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;
import com.sec.pcw.R;

/**
 * PhotoListSecondDepthFragment의 활성화 상태에서 Dpad의 화살표 Key와 마우스의 조작시 UI적용.
 * Photo2Depth 의 경우의 동작.
 */
public class BtPhotoSecondListAction extends BtAction {

	public BtPhotoSecondListAction(ContentsActivity activity, BtFocusInfo f) {
		super(activity, f);
	}

	@Override
	public void onFocusDraw(View v, KeyEvent event, ContentListFragment current) {
		if (v.getTag() instanceof PhotoListSecondDepthFragment.LayoutHolder == false) {
			return;
		}
		int key = -1;
		if (event != null) {
			key = event.getKeyCode();
		}
		int posiX = info.mPosiX;
		LayoutHolder holder = (LayoutHolder) v.getTag();

		// Pins mPosiY to the last row index when BtUtils reports it at the list's maximum
		// position, so the row-based cell count below matches an existing row.
		if (BtUtils.isMaxPosition(info.mPosiY, current.getListView())) {
			info.mPosiY = current.getListView().getCount() - 1;
		}
		// The first row's cell count comes from a fixed resource value; other rows use the count
		// of loaded cells. resetCellMax turns zero or a negative count into 1.
		if (info.mPosiY == 0) {
			info.resetCellMax(activity.getResources().getInteger(R.integer.metro_cell_location_firsr_row_count));
		} else {
			info.resetCellMax(holder.numCellsLoaded);
		}

		// An out-of-range posiX, such as -1 after clearPosition, throws here; it is only logged
		// and the focus is left unchanged.
		try {
			if (holder.holders[posiX] != null && holder.holders[posiX].background.getVisibility() == View.VISIBLE) {
				// 현재 Line의 현재 focus포인트의 위치에 Cell을 기준으로 포커스를 지정한다.
				info.focusView = holder.holders[posiX].cellFocus;
				showFocusView(true, holder.holders[posiX].imageview);
			} else {
				// KEYCODE_DPAD_RIGHT와 KEYCODE_TAB키 이동에 따른 처리
				if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_TAB) {
					setNextLineFocusView(event, holder, current);
				}
				// KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_MOVE_END키 이동에 따른 처리
				if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_UP
						|| key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_MOVE_END) {
					// 첫번째 라인에서 Cell의 위치(info.mPosiX)가 1일때 KEYCODE_DPAD_DOWN이면 다음 라인으로 포커스를
					// 이동하도록 별도처리 한다.
					if (key == KeyEvent.KEYCODE_DPAD_DOWN && (info.mPosiY == 0 && info.mPosiX == 1)) {
						setNextLineFocusView(event, holder, current);
					} else {
						// If no visible cell is found, focusView becomes null and mPosiX keeps its
						// value.
						info.focusView = findLeftFocusView(holder, current);
						showFocusView(true, holder.holders[info.mPosiX].imageview);
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh(ContentListFragment current) {
		current.showLoadingTimeout(1000L);
		current.getDevice().broadcastDeviceRefresh(1);
		current.setScrollTop(1000);
	}

	// 현재 포커스가 위치한 Line에서 왼쪽으로 검색하여 포커스를 지정할 View를 반환 한다.
	private View findLeftFocusView(LayoutHolder holder, ContentListFragment current) {
		View view = null;
		int posiX = info.mPosiX;
		// 현재 Line의 현재 focus포인트의 위치부터 왼쪽으로 검색 하여 현재 posi Line에 cell이 있는지 검색한다.
		while (posiX >= 0) {
			if (holder.holders[posiX] != null && holder.holders[posiX].background.getVisibility() == View.VISIBLE) {
				info.mPosiX = posiX;
				view = holder.holders[posiX].cellFocus;
				break;
			} else {
				--posiX;
			}
		}
		return view;
	}

	// 다음 라인으로 포커스를 주기위해 처리 후 다음 cell에 포커스를 준다.
	private void setNextLineFocusView(KeyEvent event, LayoutHolder holder, ContentListFragment current) {
		// 다음 라인이 있으면 다음 라인의 CELL0에 포커스를 주기한다.
		if (!BtUtils.isMaxPosition(info.mPosiY, current.getListView())) {
			// The position is updated before the scroll so that the scroll targets the new row.
			++info.mPosiY;
			info.mPosiX = 0;
			BtUtils.moveScrollToPosition(current.getListView(), info);
			onFocusView(event, current);
		}
		// 다음 라인이 없다면 현재 라인에 있는 마지막 CELL에 포커스를 준다.
		else {
			info.focusView = findLeftFocusView(holder, current);
			showFocusView(true, holder.holders[info.mPosiX].imageview);
		}
	}

	/**
	 * 마우스로 다중 선택시에 액션 처리
	 */
	@Override
	public void onMouseMultiSelect(ContentListFragment current, ContentListAdapter adapter, int firstY, int firstX,
			int lastY, int lastX) {

		// The first row starts at firstX and later rows start at cell 0. Each row's view comes
		// from the adapter with no convert view.
		for (int y = firstY; y <= lastY; y++) {
			View view = current.getListAdapter().getView(y, null, null);
			if (view.getTag() instanceof PhotoListSecondDepthFragment.LayoutHolder) {
				LayoutHolder holder = (LayoutHolder) view.getTag();
				int fx = 0;
				if (y == firstY) {
					fx = firstX;
				}
				// The inner loop stops at the first missing or hidden cell, even if loaded cells
				// follow it.
				for (int x = fx; x < holder.numCellsLoaded
						&& (holder.holders[x] != null && holder.holders[x].background.getVisibility() == View.VISIBLE); x++) {
					holder.holders[x].imageview.performClick();
					// The adapter is notified only when the cell at (lastY, lastX) is reached. If
					// that cell is never clicked, no notification is sent.
					if (y == lastY && x == lastX) {
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
}
