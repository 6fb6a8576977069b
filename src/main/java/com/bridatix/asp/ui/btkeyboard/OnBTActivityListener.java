/*
 * Callbacks for routing keyboard, mouse, drawer, tab and reload events to BtKeyHandler, which
 * registers itself with ContentsActivity through setOnBTActivityListener.
 */
package com.bridatix.asp.ui.btkeyboard;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;

public interface OnBTActivityListener {
	public void setRotationFocus(ContentListFragment current, boolean hasFocus);
	public boolean hasListFocus();
	public void onDrawerStateChanged(boolean open);
	public void onTabChanged(boolean enable);
	public boolean onTutorialKeyEvent(KeyEvent event, View focusView);

	/**
	 * Returns true when the event is consumed and should not reach the focused view.
	 */
	boolean onKeyEvent(KeyEvent event, View focusView, ContentListFragment current, ContentListFragment.ContentListAdapter adapter, Menu menu,
			boolean isEditting);

	public boolean onMouseEvent(MotionEvent ev, ContentListFragment current, ContentListFragment.ContentListAdapter adapter);

	public void onMouseClick(ContentListFragment currentPage, ContentListFragment.ContentListAdapter adapter, int posiY, int posiX);

	public void onDataReLoaded(ContentListFragment currentPage, boolean isSecondDepth);
}
