/*
 * Static helpers for list scrolling and key classification; a list row is taken from a BtFocusInfo
 * as mPosiY minus startPosition.
 */
package com.bridatix.asp.ui.btkeyboard;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;

public class BtUtils {

	/**
	 * Scrolls only when the computed row differs from the list's selected row.
	 */
	public static void adjustSelection(ListView listview, BtFocusInfo info) {
		final int pos = (info.mPosiY - info.startPosition);
		if (listview != null && pos != listview.getSelectedItemPosition()) {
			moveScrollToPosition(listview, info);
		}
	}

	/**
	 * Negative rows are ignored and rows past the end are clamped to the last item. When a second
	 * child exists, the row is placed so that a row of that child's height sits mid-list: height
	 * 800 and child height 100 give 350 pixels from the top.
	 */
	public static void moveScrollToPosition(ListView list, BtFocusInfo info) {
		int Pos = (info.mPosiY - info.startPosition);
		if (list != null && Pos >= 0) {
			if (Pos > list.getCount() - 1) {
				Pos = list.getCount() - 1;
			}
			if (list.getChildAt(1) != null) {
				list.setSelectionFromTop(Pos,
						(list.getHeight() - list.getChildAt(1).getHeight()) / 2);
			} else {
				list.setSelectionFromTop(Pos, 0);
			}
		}
	}

	public static boolean isNaviKeyCode(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_TAB;
	}

	/**
	 * Navigation keys plus every key that the handler's Enter, shortcut and modifier logic checks.
	 */
	public static boolean isSupportedKeyCode(int keyCode) {
		return isNaviKeyCode(keyCode)
				|| keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_MOVE_HOME
				|| keyCode == KeyEvent.KEYCODE_MOVE_END
				|| keyCode == KeyEvent.KEYCODE_CTRL_LEFT
				|| keyCode == KeyEvent.KEYCODE_CTRL_RIGHT
				|| keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
				|| keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
				|| keyCode == KeyEvent.KEYCODE_F
				|| keyCode == KeyEvent.KEYCODE_F1
				|| keyCode == KeyEvent.KEYCODE_F5
				|| keyCode == KeyEvent.KEYCODE_D
				|| keyCode == KeyEvent.KEYCODE_FORWARD_DEL
				|| keyCode == KeyEvent.KEYCODE_DEL
				|| keyCode == KeyEvent.KEYCODE_A;
	}

	public static void disableFocus(View view) {
		if (view != null) {
			view.setFocusable(false);
		}
	}

	/**
	 * True at or beyond the last index; for an empty list any position of -1 or more counts.
	 */
	public static boolean isMaxPosition(int Pos, ListView list) {
		return Pos >= list.getCount() - 1;
	}
}
