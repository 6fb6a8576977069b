package com.bridatix.asp.ui.btkeyboard.focus;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

/**
 * Dpad focus state: mPosiY is the row, mPosiX the cell within the row, and mMaxCell the cell count
 * of the current row.
 */
public class BtFocusInfo {
	public int mPosiX;
	public int mPosiY;
	public int mMaxCell;
	public boolean KEY_CONTROL_ENABLE;
	public int startPosition;
	public View focusView;
	private ViewTreeObserver listObserverFocus;
	private boolean isEnterable;
	private ViewTreeObserver.OnTouchModeChangeListener touchModeChangeListener;

	public BtFocusInfo() {
		startPosition = 0;
	}

	/**
	 * 포커스 정보 초기화.
	 */
	public void clear() {
		clearPosition();
	}

	/**
	 * 포커스 정보 초기화.
	 */
	public void clearPosition() {
		KEY_CONTROL_ENABLE = false;
		// mPosiY -2 and mPosiX -1 mean no focus. mMaxCell stays -1 until resetCellMax is called.
		mPosiY = -2;
		mMaxCell = -1;
		mPosiX = -1;
	}

	/**
	 * 현재 포커스의 상태에 따른 첫번째 행 위치 재설정.
	 */
	public void startPosition() {
		// Does nothing while key control is off, so the position and the Enter state are kept.
		if (KEY_CONTROL_ENABLE) {
			mPosiY = startPosition;
			mPosiX = 0;
			setEnterable(true);
		}
	}

	/**
	 * 포커스가 없는 상태로 변경될때 이벤트 발생.
	 * 
	 * @param list
	 *            Dpad key조작시 활성화 되었던 ListView
	 */
	public void loseFocus(ListView list) {
		// 포커스가 없는 상태로 변경할때 ListView인덱스가 처음과 첫번째의 위치가 아닌 경우 이므로 첫번째 위치로 재설정 한다.
		if (KEY_CONTROL_ENABLE && list != null) {
			list.setSelectionFromTop(0, 0);
		}
		clearPosition();
	}

	/**
	 * 포커스가 주어진 상태로 변경될때 이벤트 발생.
	 * 
	 * @param list
	 *            Dpad key조작시 활성화 되었던 ListView
	 */
	public void hasFocus(ListView list, boolean isFileTab) {
		KEY_CONTROL_ENABLE = true;
		// 포커스가 생길때 ListView인덱스가 이전의 선택으로 남아 잇으므로 다음 포커스가 설정될 첫번째 위치를 지정해야함.
		startPosition = isFileTab ? -1 : 0;
		// The file tab starts at row -1 and other tabs at row 0.
		startPosition();
		// ListView 인덱스를 첫번째 행을 가르키고 화면의 보이는 스크롤을 첫번째 행이 Top에 위치하도록 한다.
		if (list != null) {
			list.setSelectionFromTop(0, 0);
			setTouchModeChangeListener(list);
		}
	}

	/**
	 * 마우스를 통해 클릭시 설정할 위치정보.
	 * 
	 * @param list
	 *            Dpad key조작시 활성화 되었던 ListView
	 * 
	 * @param listPosition
	 *            ListView의 컨텐츠 위치
	 * @param posi
	 *            Dpad key 조작시 컨텐츠 2depth의 인덱스
	 */
	public void setFocusFromClick(ListView list, int listPosition, int posi, boolean isFileTab) {
		// Key control is turned off first, so the startPosition() call below changes nothing. The
		// position then comes from the click.
		KEY_CONTROL_ENABLE = false;
		startPosition = isFileTab ? -1 : 0;
		startPosition();
		mPosiY = listPosition;
		mPosiX = posi;
		if (list != null) {
			setTouchModeChangeListener(list);
		}
	}

	private void setTouchModeChangeListener(ListView list) {
		// Unhooks the listener from the previous observer only while that observer is still alive.
		if (listObserverFocus != null && listObserverFocus.isAlive()) {
			listObserverFocus.removeOnTouchModeChangeListener(touchModeChangeListener);
		}
		if (list != null) {
			listObserverFocus = list.getViewTreeObserver();
			touchModeChangeListener = new ViewTreeObserver.OnTouchModeChangeListener() {

				@Override
				public void onTouchModeChanged(boolean isInTouchMode) {
					// Switching into touch mode hides the drawn focus view.
					if (isInTouchMode && focusView != null) {
						focusView.setVisibility(View.GONE);
					}
				}
			};
			listObserverFocus.addOnTouchModeChangeListener(touchModeChangeListener);
		}
	}

	/**
	 * Layout line 라인의 컨텐츠 개수를 재설정.
	 * 
	 * @param cellMax
	 *            지정할 CellCount
	 */
	public void resetCellMax(int cellMax) {
		// Values of zero or below become 1, so mMaxCell - 1 is never negative.
		mMaxCell = cellMax > 0 ? cellMax : 1;
	}

	/**
	 * 포커스 View를 재설정 할때 포커스 해제.
	 * 
	 * @param view
	 *            설정된 포커스를 숨길 View
	 */
	public void disableFocus(View view) {
		if (view != null) {
			view.setFocusable(false);
		}
	}

	/**
	 * 조작중 Enter key명령의 여부 결정.
	 * 
	 * @param able
	 *            처리 여부
	 */
	public void setEnterable(boolean able) {
		isEnterable = able;
	}

	/**
	 * Enter key명령을 처리할 수 있는지의 여부.
	 * 
	 * @return 처리 여부
	 */
	public boolean getEnterable() {
		return isEnterable;
	}
}
