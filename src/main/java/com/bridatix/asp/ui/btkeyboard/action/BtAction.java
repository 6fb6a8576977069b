/*
 * Base for Bluetooth-keyboard handlers that turn key and mouse input into clicks, focus
 * highlighting and selection on a content list. Focus state is shared through the BtFocusInfo
 * passed in. onFocusView adjusts the list selection, then on a posted runnable calls the
 * subclass's onFocusDraw, which picks info.focusView and calls showFocusView. showFocusView stores
 * the target view as the highlight's tag, which actionClick later reads back to click. Range
 * selection orders its endpoints and clears the old selection before handing the range to
 * onMouseMultiSelect.
 */
package com.bridatix.asp.ui.btkeyboard.action;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.FileListFragment;
import com.bridatix.asp.ui.SearchAllContentsActivity;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusInfo;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.analytics.AnalyticsLogger;

// Bluetooth keyboard actions
public abstract class BtAction {
	ContentsActivity activity;
	BtFocusInfo info;
	public boolean isDirectory;
	/**
	 * Set by actionMultiSelect while editing; the next showFocusView call clicks the newly focused
	 * view and then clears this flag.
	 */
	boolean isActionMultiSelect;
	/**
	 * Only the constructor and actionSelectAll write this, so it tracks that method's own toggles
	 * and not selections made in other ways.
	 */
	boolean isSellectAll;
	/**
	 * Last view clicked through showMultiSelect, so focusing the same view again does not click it
	 * a second time.
	 */
	View multiSelectedView;

	public BtAction(ContentsActivity _activity, BtFocusInfo _info) {
		activity = _activity;
		info = _info;
		isDirectory = false;
		isActionMultiSelect = false;
		isSellectAll = false;
		multiSelectedView = null;
	}
	
	/**
	 * A long press also opens the fragment's context menu and sets enterable to false, which makes
	 * actionClick return early until something sets it back.
	 */
	public void performClick(View view, ContentListFragment current, boolean isLong) {
		if (!isLong) {
			view.performClick();
		} else {
			view.performLongClick();
			activity.openContextMenu(current.getView());
			info.setEnterable(false);
		}
	}

	public void actionClick(boolean isLong, ContentListFragment current) {
		// Nothing happens when clicking is disabled, the focus row is above startPosition, the
		// list is empty, or the highlight is missing or not visible.
		if (!info.getEnterable() || info.mPosiY < info.startPosition) return;
		if (current.getListView().getCount() <= 0) return;
		if (info.focusView == null || info.focusView.getVisibility() != View.VISIBLE) return;

		// showFocusView stored the target view as the highlight's tag, so this recovers whatever
		// was last focused.
		View clickView = (View) info.focusView.getTag();
		if (clickView != null) {
			if (current instanceof FileListFragment) {
				if (clickView.getTag() instanceof FileListFragment.ViewHolder) {
					FileListFragment.ViewHolder holder =  (FileListFragment.ViewHolder) clickView.getTag();
					// Directories set isDirectory; a long press on a directory returns here, so no
					// long click or context menu happens for it.
					if (holder != null && holder.isDirectory) {
						isDirectory = true;
						if (isLong) return;
					}
				}
				
				performClick(clickView, current, isLong);
			} else {
				performClick(clickView, current, isLong);
			}
		}
	}

	/**
	 * Key-down only hides the highlight; the redraw runs on key-up or with a null event, so
	 * repeated key-downs do not redraw.
	 */
	public void onFocusView(final KeyEvent event, final ContentListFragment current) {
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			showFocusView(false, null);
		}

		if (info.KEY_CONTROL_ENABLE
				&& info.mPosiY >= info.startPosition
				&& current.getListView().getCount() > 0
				&& (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
			BtUtils.adjustSelection(current.getListView(), info);
			// Posted so the selected view is read after adjustSelection has taken effect; the list
			// view is checked again because it may be null by the time this runs.
			current.getListView().post(new Runnable() {
				@Override
				public void run() {
					if (current.getListView() == null) return;
					
					View v = current.getListView().getSelectedView();
					showFocusView(false, null);
					if (v != null && v.getVisibility() == View.VISIBLE) {
						if (info.KEY_CONTROL_ENABLE) onFocusDraw(v, event, current);
					}
				}
			});
		}
	}

	public abstract void onFocusDraw(View v, KeyEvent event, ContentListFragment current);

	/**
	 * The tag is only set when showing; hiding keeps the old tag, but actionClick will not click
	 * through a hidden highlight.
	 */
	public void showFocusView(boolean isShow, View clickView) {
		if (info.focusView != null) {
			info.focusView.setVisibility(isShow ? View.VISIBLE : View.GONE);
			if (isShow) {
				info.focusView.setTag(clickView);
				showMultiSelect(clickView);
			}
		}
	}

	public void actionSearch() {
		final Intent searchIntent = new Intent(activity,
				SearchAllContentsActivity.class);
		activity.startActivity(searchIntent);
	}

	// help key
	public void actionHelp() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(UiUtils.createMainUrl()));
		UiUtils.startInSBrowser(activity, intent);
		AnalyticsLogger.log(activity,
				AnalyticsLogger.AnalyticsCategory.ACTION_ON_MAINPAGE,
				AnalyticsLogger.AnalyticsItemCode.SELECT_FAQ_HARDWARE_KEY);
	}

	// selectAll
	public void actionSelectAll(ContentListFragment current,
			ContentListFragment.ContentListAdapter adapter) {
		
		// Alternates between select-all and deselect-all on each call, and in both cases resets
		// the edit-mode spinner to its first entry.
		if (isSellectAll) {
			adapter.deselectAll();
			activity.updateSelectionCount(current, 0, false);
			activity.getEditModeSpinner().setSelection(0);
		} else {
			adapter.selectAll();
			activity.updateSelectionCount(current, adapter.getNumItemsSelected(), true);
			activity.getEditModeSpinner().setSelection(0);
		}
		isSellectAll = (isSellectAll) ? false : true;
	}

	public void actionDelete(ContentListFragment current) {
		current.onDeletePrompt();
	}

	public void actionMultiSelect(ContentListFragment current) {
		if (current.isEditing()) {
			isActionMultiSelect = true;
		}
	}

	/**
	 * Example: from row 5 col 2 to row 3 col 1 gives start (3,1) and end (5,2); within row 4, from
	 * col 3 to col 0 gives start (4,0) and end (4,3).
	 */
	public void actionMouseMultiSelect(ContentListFragment current,
			ContentListFragment.ContentListAdapter adapter, int posiY, int posiX,
			int targetY, int targetX) {
		
		// Order the range so that start comes before end
		int startY, startX, endY, endX;
		startY = posiY;
		startX = posiX;
		endY = targetY;
		endX = targetX;
		
		if (targetY < posiY) {
			// Exchange the variable
			// posiY -> endY
			// targetY -> startY
			startY = targetY;
			startX = targetX;
			endY = posiY;
			endX = posiX;
		} else if (targetY == posiY) {
			if (targetX < posiX) {
				// Exchange the variable
				// posiY -> endY
				// targetY -> startY
				startY = targetY;
				startX = targetX;
				endY = posiY;
				endX = posiX;
			}
		}

		// The existing selection is cleared first, so the range replaces it instead of adding to
		// it.
		adapter.deselectAll();
		activity.updateSelectionCount(current, 0, false);
		activity.getEditModeSpinner().setSelection(0);
		onMouseMultiSelect(current, adapter, startY, startX, endY, endX);
	}

	public abstract void onMouseMultiSelect(ContentListFragment current, ContentListFragment.ContentListAdapter adapter,
			final int posiY, final int posiX, final int targetY, final int targetX);

	/**
	 * In every case the pending flag is cleared, so one actionMultiSelect affects at most one
	 * focus change.
	 */
	private void showMultiSelect(View clickView) {
		if (isActionMultiSelect && clickView != null) {
			if (multiSelectedView != clickView) {
				clickView.performClick();
				multiSelectedView = clickView;
			}
		} else {
			multiSelectedView = null;
		}
		isActionMultiSelect = false;
	}

	public abstract void onRefresh(ContentListFragment current);

}
