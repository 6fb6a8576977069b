package com.bridatix.asp.ui.btkeyboard.focus;

import android.view.KeyEvent;
import android.widget.ListView;

import com.bridatix.asp.ui.ContentListFragment.ContentListAdapter;
import com.bridatix.asp.ui.btkeyboard.BtUtils;

/**
 * Applies key moves to the row and cell position kept in BtFocusInfo.
 */
public class BtFocusMove extends BtFocusInfo {

	public BtFocusMove() {
		super();
	}

	/**
	 * List에 대한 전반적인 포커스 상태를 처리한다.
	 * 
	 * @param list
	 *            Dpad key 조작을 처리할 ListView
	 * @param adapter
	 *            ListView에 적용된 adaper
	 * @param event
	 *            발생한 Key 이벤트
	 * @param isPhoto2Depth
	 *            Photo2Depth의 경우의 여부
	 * @return 정상적인 처리의 여부
	 */
	public boolean onKeyMove(ListView list, ContentListAdapter adapter, KeyEvent event, boolean isPhoto2Depth) {
		boolean isKeyAction = false;
		// Returns false without moving when key control is off, the list or adapter is null, or
		// the list is empty.
		if (KEY_CONTROL_ENABLE == false || adapter == null || list == null || adapter.getCount() <= 0) {
			return isKeyAction;
		}
		int key = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			isKeyAction = true;
			switch (key) {
			case KeyEvent.KEYCODE_DPAD_UP:
				setKeyUp(list, adapter, isPhoto2Depth);
				return isKeyAction;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				setKeyDown(list, adapter, isPhoto2Depth);
				return isKeyAction;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				setKeyLeft(list, adapter);
				return isKeyAction;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				setKeyRight(list, adapter);
				return isKeyAction;
			case KeyEvent.KEYCODE_MOVE_HOME:
				setKeyHome(list);
				return isKeyAction;
			case KeyEvent.KEYCODE_MOVE_END:
				setKeyEnd(list, adapter);
				return isKeyAction;
			case KeyEvent.KEYCODE_TAB:
				setKeyRight(list, adapter);
				return isKeyAction;
			default:
				isKeyAction = false;
				break;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			isKeyAction = false;
			// Key-up events for these keys are also reported as handled, together with their
			// key-down.
			if (BtUtils.isNaviKeyCode(key) || key == KeyEvent.KEYCODE_MOVE_HOME || key == KeyEvent.KEYCODE_MOVE_END) {
				return true;
			}
		}
		return isKeyAction;
	}

	/**
	 * ListView 인덱스를 첫번째 위치로 설정.
	 * 
	 * @param list
	 *            Dpad key 조작을 처리할 ListView
	 */
	public void refreshPosition(ListView list) {
		if (KEY_CONTROL_ENABLE == false || list == null) {
			return;
		}
		mPosiY = startPosition;
		mPosiX = 0;
		setKeyHome(list);
	}

	// -----------------------------------------------------------------------

	// key명령에 대한 포커스를 이동시킨다.
	private void setKeyUp(ListView list, ContentListAdapter adapter, boolean isPhoto2Depth) {
		if (!isPhoto2Depth) {
			// Photo2Depthview가 아닌경우 위로 키에 대한 처리
			moveToUp(adapter);
		} else {
			// Photo2Depthview에 대한 위로 키에 대한 처리
			setKeyUp_Photo2Depth(list, adapter);
		}
		// Scrolls only after the position has been updated, so the list follows the new row.
		BtUtils.moveScrollToPosition(list, this);
	}

	// key명령에 대한 포커스를 이동시킨다.
	private void setKeyDown(ListView list, ContentListAdapter adapter, boolean isPhoto2Depth) {
		if (!isPhoto2Depth) {
			// Photo2Depthview가 아닌경우 아래로 키에 대한 처리
			moveToDown(adapter);
		} else {
			// Photo2Depthview에 대한 아래로 키에 대한 처리
			setKeyDown_Photo2Depth(list, adapter);
		}
		BtUtils.moveScrollToPosition(list, this);
	}

	private void setKeyLeft(ListView list, ContentListAdapter adapter) {
		moveToLeft(adapter);
		BtUtils.moveScrollToPosition(list, this);
	}

	private void setKeyRight(ListView list, ContentListAdapter adapter) {
		moveToRight(adapter);
		BtUtils.moveScrollToPosition(list, this);
	}

	private void setKeyHome(ListView list) {
		mPosiY = startPosition;
		mPosiX = 0;
		list.setSelectionFromTop(0, 0);
	}

	private void setKeyEnd(ListView list, ContentListAdapter adapter) {
		// The last row index is offset by startPosition: 10 items with startPosition -1 gives
		// mPosiY 8. mPosiX uses the current row's mMaxCell.
		mPosiY = adapter.getCount() + startPosition - 1;
		mPosiX = mMaxCell - 1;
		list.setSelectionFromTop(adapter.getCount() - 1, 0);
	}

	// Photo2DepthView에 대한 위로 key명령을 처리.
	private void setKeyUp_Photo2Depth(ListView list, ContentListAdapter adapter) {
		// Moving from row 1 to row 0 increments mPosiX. At (0,0) focus is cleared; anywhere else
		// on row 0 focus goes to (0,0).
		if (mPosiY > 0) {
			if (mPosiY == 1) {
				++mPosiX;
			}
			--mPosiY;
		} else if (mPosiY == 0 && mPosiX == 0) {
			clearPosition();
		} else {
			mPosiX = 0;
			mPosiY = 0;
		}
	}

	// Photo2DepthView에 대한 아래로 key명령을 처리.
	private void setKeyDown_Photo2Depth(ListView list, ContentListAdapter adapter) {
		// On row 0, cell 0 moves to cell 1, and a cell above 0 moves down to row 1 with mPosiX
		// decremented. With a single row, cell 0 moves only if the row has more than one cell.
		// Rows below 0 are incremented up to the last line.
		if (mPosiY == 0) {
			if (adapter.getCount() == 1) {
				if (mPosiX == 0 && mPosiX < mMaxCell - 1) {
					++mPosiX;
				}
			} else {
				if (mPosiX == 0) {
					++mPosiX;
				} else if (mPosiX > 0) {
					--mPosiX;
					++mPosiY;
				}
			}
		} else if (mPosiY < getMaxLine(adapter)) {
			++mPosiY;
		}
	}

	// 위로 키에 따라 리스트 포커스를 처리.
	private void moveToUp(ContentListAdapter adapter) {
		if (mPosiY > startPosition) {
			// A row beyond the last one jumps to the line above the last. At or above
			// startPosition, focus is cleared.
			mPosiY = mPosiY <= getMaxLine(adapter) ? --mPosiY : getMaxLine(adapter) - 1;
		} else {
			clearPosition();
		}
	}

	// 아래로 키에 따라 리스트 포커스를 처리.
	private void moveToDown(ContentListAdapter adapter) {
		// Clamps to the last line; at the last line nothing changes.
		if (mPosiY > getMaxLine(adapter)) {
			mPosiY = getMaxLine(adapter);
		} else if (mPosiY < getMaxLine(adapter)) {
			++mPosiY;
		}
	}

	// 왼쪽으로 키에 따라 리스트 포커스를 처리.
	private void moveToLeft(ContentListAdapter adapter) {
		// Wraps to the last cell of the previous row using the current mMaxCell. On the first row
		// nothing changes.
		if (mPosiX > 0 && mMaxCell > 1) {
			--mPosiX;
		} else {
			if (mPosiY > startPosition) {
				mPosiY = mPosiY <= getMaxLine(adapter) ? --mPosiY : getMaxLine(adapter) - 1;
				mPosiX = mMaxCell - 1;
			}
		}
	}

	// 오른쪽으로 키에 따라 리스트 포커스를 처리.
	private void moveToRight(ContentListAdapter adapter) {
		// Wraps to cell 0 of the next row; on the last row the position stays.
		if (mPosiX < mMaxCell - 1) {
			++mPosiX;
		} else {
			if (mPosiY < getMaxLine(adapter)) {
				++mPosiY;
				mPosiX = 0;
			} else if (mPosiY > getMaxLine(adapter)) {
				mPosiY = getMaxLine(adapter);
			}
		}
	}

	// List의 맥스 line번 위치를 반환
	private int getMaxLine(ContentListAdapter adapter) {
		// For example, 5 items give 4 with startPosition 0, and 3 with startPosition -1.
		return adapter.getCount() + startPosition - 1;
	}
}
