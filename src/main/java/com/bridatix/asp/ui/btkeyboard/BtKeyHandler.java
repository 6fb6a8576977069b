/*
 * Routes Bluetooth keyboard and mouse input from ContentsActivity to per-page BtAction handlers
 * and moves focus among the action bar title, the tab container, the option menu and the current
 * content list. The constructor registers the handler as the activity's OnBTActivityListener and
 * builds a map from fragment class to action. onKeyEvent and onDataReLoaded use that map to pick
 * mBtAction for the current page. Focus position and the list-control flag come from the
 * BtFocusMove base class, and this class adds modifier state, a mouse multi-select window and a
 * saved first-depth position that is restored when a second-depth list is left. Next-focus links
 * are rewritten on every key event, so they follow menu, spinner and tab visibility.
 */
package com.bridatix.asp.ui.btkeyboard;

import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.widget.ActionBarView;
import com.bridatix.asp.ui.ContentListFragment;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.DocumentListFragment;
import com.bridatix.asp.ui.FileListFragment;
import com.bridatix.asp.ui.HomeFragment;
import com.bridatix.asp.ui.MusicListFragment;
import com.bridatix.asp.ui.MusicSecondDepthFragment;
import com.bridatix.asp.ui.PhotoListFragment;
import com.bridatix.asp.ui.PhotoListSecondDepthFragment;
import com.bridatix.asp.ui.TitleTabContainer;
import com.bridatix.asp.ui.VideoListFragment;
import com.bridatix.asp.ui.btkeyboard.action.BtAction;
import com.bridatix.asp.ui.btkeyboard.action.BtDocumentListAction;
import com.bridatix.asp.ui.btkeyboard.action.BtFileListAction;
import com.bridatix.asp.ui.btkeyboard.action.BtMusicListAction;
import com.bridatix.asp.ui.btkeyboard.action.BtMusicSecondListAction;
import com.bridatix.asp.ui.btkeyboard.action.BtPhotoListAction;
import com.bridatix.asp.ui.btkeyboard.action.BtPhotoSecondListAction;
import com.bridatix.asp.ui.btkeyboard.action.BtVideoListAction;
import com.bridatix.asp.ui.btkeyboard.focus.BtFocusMove;
import com.sec.pcw.R;

import java.util.HashMap;

public class BtKeyHandler extends BtFocusMove implements OnBTActivityListener {

    /**
     * Compile-time gate; together with the constructor's enableBT it decides whether the handler
     * is wired up at all.
     */
    private static final boolean SUPPORTED_BTKEYBOARD = true;

    ContentsActivity activity;
    BtAction mBtAction;

    /**
     * Anchor cell of the last plain mouse click, used as the start of a Shift+click range; -1
     * means no anchor.
     */
    private int mousePosiX;
    private int mousePosiY;

    /**
     * Depth last reported by onDataReLoaded, compared with the new value to detect entering or
     * leaving a second-depth list.
     */
    private boolean isSecondDepth;
    private boolean ctrlKey;
    private boolean shiftKey;
    /**
     * True for RETAIN_TIME_MOUSE_CLICK ms after a mouse button is released with Shift held; the
     * next click inside that window becomes a range selection.
     */
    private boolean isMouseMultiSelect;
    private boolean isDrawerOpen;
    Handler mDelayHandler;
    /**
     * Milliseconds the Shift+release multi-select window stays open before mDelayRunalbe clears
     * it.
     */
    private final int RETAIN_TIME_MOUSE_CLICK = 1000;

    /**
     * First-depth focus position saved on entering a second-depth list and restored on leaving it;
     * -1 means nothing is saved.
     */
    private int returnPosiX;
    private int returnPosiY;

    private View mTitleView = null;

    /**
     * Keyed by Class.toString() of each supported fragment, e.g. "class
     * com.bridatix.asp.ui.PhotoListFragment"; a page whose class is not listed gets null from get.
     */
    HashMap<String, BtAction> mBtActionMap = new HashMap<String, BtAction>();

    /**
     * When either flag is false, no field is set and the listener is not registered, so activity
     * and mDelayHandler stay null. activity must be assigned before getTitleView and
     * setBTActionMap, because both use it.
     */
    public BtKeyHandler(ContentsActivity activity, boolean enableBT) {
        if (enableBT && SUPPORTED_BTKEYBOARD) {
            this.activity = activity;
            initValue();
            activity.setOnBTActivityListener(this);
            mTitleView = getTitleView();
            setBTActionMap();
        }
    }

    /**
     * Called after rotation: gives focus back to the list when the list had it, otherwise focuses
     * the title.
     */
    public void setRotationFocus(ContentListFragment current, boolean isListFocused) {
        if (current != null && isListFocused) {
            hasFocus(current.getListView(), true);
        } else {
            requstFocusTitle();
        }
    }

    /**
     * Resets modifier, depth, mouse anchor and saved positions to their defaults; the first call
     * creates the Handler, and later calls cancel any pending multi-select timeout instead.
     */
    private void initValue() {
        isSecondDepth = false;
        isMouseMultiSelect = false;
        shiftKey = false;
        ctrlKey = false;

        returnPosiX = -1;
        returnPosiY = -1;

        mousePosiX = -1;
        mousePosiY = -1;

        if (mDelayHandler == null) {
            mDelayHandler = new Handler();
        } else {
            mDelayHandler.removeCallbacks(mDelayRunalbe);
        }

    }

    private void setBTActionMap() {
        mBtActionMap.put(PhotoListFragment.class.toString(),
                new BtPhotoListAction(activity, this));
        mBtActionMap.put(MusicListFragment.class.toString(),
                new BtMusicListAction(activity, this));
        mBtActionMap.put(VideoListFragment.class.toString(),
                new BtVideoListAction(activity, this));
        mBtActionMap.put(DocumentListFragment.class.toString(),
                new BtDocumentListAction(activity, this));
        mBtActionMap.put(FileListFragment.class.toString(),
                new BtFileListAction(activity, this));
        mBtActionMap.put(PhotoListSecondDepthFragment.class.toString(),
                new BtPhotoSecondListAction(activity, this));
        mBtActionMap.put(MusicSecondDepthFragment.class.toString(),
                new BtMusicSecondListAction(activity, this));
    }

    /**
     * Reports the inherited KEY_CONTROL_ENABLE flag.
     */
    public boolean hasListFocus() {
        return KEY_CONTROL_ENABLE;
    }

    /**
     * Acts only on a real change of state. When the drawer opens, down and right from the title
     * lead to the drawer's all_device_layout and left stays on the title; when it closes, down
     * goes back to a visible tab container and the list loses focus. Either way the title then
     * takes focus and all transient state is reset.
     */
    public void onDrawerStateChanged(boolean open) {
        if (isDrawerOpen != open) {
            isDrawerOpen = open;

            if (mTitleView != null) {
                if (open) {
                    HomeFragment frag = (HomeFragment) activity.getFragmentManager().findFragmentById(R.id.drawer);
                    if (frag != null) {
                        mTitleView.setNextFocusDownId(frag.getView().findViewById(R.id.all_device_layout).getId());
                        mTitleView.setNextFocusLeftId(getTitleId());
                        mTitleView.setNextFocusRightId(frag.getView().findViewById(R.id.all_device_layout).getId());
                    }
                } else {
                    View tabContainer = activity.getTabContainer();
                    if (tabContainer != null && tabContainer.getVisibility() == View.VISIBLE) {
                        mTitleView.setNextFocusDownId(TitleTabContainer.TAB_ID);
                    }
                    resetListFocus(false);
                }
                requstFocusTitle();
            }

            initValue();
        }
    }

    /**
     * A tab switch discards modifiers, mouse anchor and saved depth position before list focus is
     * set up again.
     */
    public void onTabChanged(boolean enable) {
        initValue();
        resetListFocus(enable);
    }

    /**
     * Returns early on a missing or empty list. With list control on, a depth change either saves
     * the first-depth position (entering) or restores it (leaving). Without list control, a saved
     * position on returning to first depth pulls focus back into the list and restores that
     * position. In both of these paths the page's action is then told to show focus.
     */
    public void onDataReLoaded(ContentListFragment currentPage, boolean isSecondDepth) {
        if (currentPage.getListView() == null || currentPage.getListView().getCount() <= 0) {
            return;
        }

        if (KEY_CONTROL_ENABLE) {
            if (this.isSecondDepth != isSecondDepth) {
                if (isSecondDepth) // In
                {
                    enterSecondDepth(currentPage);
                } else// Out
                {
                    returnFirstDepth(currentPage);
                }
            } else {
                // With no depth change, a file list whose action flagged a directory change gets
                // its focus reset once, since the flag is cleared here.
                if (currentPage instanceof FileListFragment) {
                    mBtAction = mBtActionMap.get(currentPage.getClass().toString());
                    if (mBtAction.isDirectory) {
                        mBtAction.isDirectory = false;
                        resetListFocus(true);
                    }
                }
            }
            this.isSecondDepth = isSecondDepth;
            mBtAction = mBtActionMap.get(currentPage.getClass().toString());
            mBtAction.onFocusView(null, currentPage);
        } else {
            if (!isSecondDepth && returnPosiY > -1) {
                currentPage.getListView().requestFocus();
                resetListFocus(true);
                returnFirstDepth(currentPage);
                mBtAction = mBtActionMap.get(currentPage.getClass().toString());
                mBtAction.onFocusView(null, currentPage);
            }
        }
    }

    /**
     * Saves the current position only when none is saved, so a reload while already inside the
     * second depth does not overwrite it. Example: mPosiY 5 and mPosiX 2 become returnPosiY 5 and
     * returnPosiX 2.
     */
    private void enterSecondDepth(ContentListFragment currentPage) {
        if (returnPosiY == -1) {
            returnPosiY = mPosiY;
            returnPosiX = mPosiX;
            resetListFocus(true);
        }
    }

    /**
     * Copies the saved pair back into the inherited mPosiY and mPosiX, clears it to -1, then
     * scrolls so the restored row is selected; does nothing when no position is saved.
     */
    private void returnFirstDepth(ContentListFragment currentPage) {
        if (returnPosiY > -1) {
            resetListFocus(true);
            mPosiY = returnPosiY;
            mPosiX = returnPosiX;

            returnPosiX = -1;
            returnPosiY = -1;

            BtUtils.adjustSelection(currentPage.getListView(), this);
        }
    }

    /**
     * Keeps keyboard focus on the tutorial's close button. A key press with nothing focused moves
     * focus there, Enter, D-pad centre or Escape on the button clicks it, and any key release
     * focuses it again. Returns false when no close button exists.
     */
    public boolean onTutorialKeyEvent(KeyEvent event, View focusedView) {
        int focusId = (focusedView != null) ? focusedView.getId() : -1;
        View tutorial_close_button = activity.getWindow().getDecorView()
                .findViewById(R.id.tutorial_close_button);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (focusedView == null) {
                if (tutorial_close_button != null) {
                    tutorial_close_button.requestFocus();
                    return true;
                }
            } else if (tutorial_close_button != null && focusId == tutorial_close_button.getId()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                    focusedView.performClick();
                }
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (tutorial_close_button != null) {
                tutorial_close_button.requestFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Main key entry point; the whole method is skipped while the drawer is open, which returns
     * false. Keys on the focused list move focus, unless Shift is held, in which case
     * onFuncKeyEvent extends the selection. Enter is handled there too. Without list control,
     * focus leaves the list instead. Returning true consumes the event.
     */
    public boolean onKeyEvent(KeyEvent event, View focusedView, ContentListFragment currentPage,
            ContentListFragment.ContentListAdapter adapter, Menu menu, boolean isEditting) {

        int currentFocusId = (focusedView != null) ? focusedView.getId() : -1;
        if (!isDrawerOpen) {

            setNextFocusOptionMenu(menu, isEditting);
            setNextFocusContainer();

            // With list control off, focus that lands on the DrawerLayout itself is sent to the
            // title.
            if (focusedView != null && focusedView instanceof DrawerLayout && !KEY_CONTROL_ENABLE) {
                resetListFocus(false);
                requstFocusTitle();
                return true;
            }

            // Modifier state is updated on every event before any branch reads it.
            mBtAction = mBtActionMap.get(currentPage.getClass().toString());
            setCtrlKey(event);
            setShiftKey(event);

            ListView list = currentPage.getListView();
            if (list != null && (list.isFocused() || currentFocusId == list.getId())) {
                // Without list control, the press of D-pad down on the list is swallowed and its
                // release turns list focus on.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && !KEY_CONTROL_ENABLE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        resetListFocus(true);
                    } else {
                        return true;
                    }
                }

                if (!isShiftKey()) {
                    onKeyEventMove(event, currentPage, adapter);
                }

                if (!KEY_CONTROL_ENABLE) {
                    escapeFromList(currentPage);
                    return true;
                } else {
                    onKeyEventEnter(event, currentPage);
                    list.requestFocus();
                }
            } else if (KEY_CONTROL_ENABLE) {
                // List control is on but the list is not focused: focus is pulled into a non-empty
                // list, or sent to the title when the list is empty.
                if (list != null && list.getCount() > 0) {
                    list.requestFocus();
                    // Re-enters with the list as focused view so the same event takes the list
                    // branch; false is returned afterwards whatever the inner call returned.
                    onKeyEvent(event, list, currentPage, adapter, menu, isEditting);
                    return false;
                } else {
                    resetListFocus(false);
                    requstFocusTitle();
                    return true;
                }
            }

            if (onFuncKeyEvent(event, currentPage, adapter)) {
                return true;
            }

        }
        return false;
    }

    /**
     * A mouse release with Shift held opens the multi-select window; every mouse event is reported
     * as consumed.
     */
    public boolean onMouseEvent(MotionEvent ev, ContentListFragment current,
            ContentListFragment.ContentListAdapter adapter) {
        if (ev.getAction() == MotionEvent.ACTION_UP && isShiftKey()) {
            isMouseMultiSelect = true;
            mDelayHandler.postDelayed(mDelayRunalbe, RETAIN_TIME_MOUSE_CLICK);
        }
        return true;
    }

    /**
     * With the window open, the page editing and an anchor recorded, the click selects the range
     * from the anchor (mousePosiY, mousePosiX) to the clicked cell. Otherwise the click becomes
     * the new anchor and focus moves to it. Both paths close the window and cancel its timeout.
     */
    public void onMouseClick(ContentListFragment currentPage, ContentListFragment.ContentListAdapter adapter,
            int posiY, int posiX) {
        if (currentPage != null) {
            if (isMouseMultiSelect && currentPage.isEditing() && mousePosiY > -1 && mousePosiX > -1) {
                mBtActionMap.get(currentPage.getClass().toString())
                        .actionMouseMultiSelect(currentPage, adapter, posiY, posiX, mousePosiY, mousePosiX);
            } else {
                mousePosiY = posiY;
                mousePosiX = posiX;
                setFocusFromClick(currentPage.getListView(), posiY, posiX, (currentPage instanceof FileListFragment)
                        ? true : false);
            }
            mDelayHandler.removeCallbacks(mDelayRunalbe);
            isMouseMultiSelect = false;
        }
    }

    /**
     * Closes the Shift+click window when RETAIN_TIME_MOUSE_CLICK expires with no click.
     */
    Runnable mDelayRunalbe = new Runnable() {

        @Override
        public void run() { isMouseMultiSelect = false; }
    };

    private void requstFocusTitle() {
        if (mTitleView != null) {
            mTitleView.requestFocus();
        }
    }

    /**
     * Looks up the platform "action_bar_title" id and walks up from that view to the ancestor
     * whose parent is an ActionBarView, returning that ancestor; returns null when the title or
     * such an ancestor is not found.
     */
    private View getTitleView() {
        int titleId = activity.getActionBar().getThemedContext()
                .getResources().getIdentifier("action_bar_title", "id", "android");

        View v = activity.findViewById(titleId);
        while (v != null) {
            ViewGroup pv = (ViewGroup) v.getParent();
            if (pv != null && pv instanceof ActionBarView) {
                return v;
            }
            v = pv;
        }
        return null;
    }

    /**
     * Gives the title view a fixed id when its id is negative, so it can serve as a next-focus
     * target; returns -1 when there is no title view.
     */
    private int getTitleId() {
        if (mTitleView != null && mTitleView.getId() < 0) {
            mTitleView.setId(1006 - 1);
        }
        return mTitleView == null ? -1 : mTitleView.getId();
    }

    /**
     * true clears the inherited focus state and gives the selected tab's list focus, with file
     * lists passing true to hasFocus and others false; false makes the list lose focus. Does
     * nothing when no tab is selected.
     */
    private void resetListFocus(boolean enableVisibility) {
        ContentListFragment current = activity.getSelectedTab();
        if (current != null) {
            if (enableVisibility) {
                if (current != null) {
                    clear();
                    if (current instanceof FileListFragment) {
                        hasFocus(current.getListView(), true);
                    } else {
                        hasFocus(current.getListView(), false);
                    }
                }
            } else {
                loseFocus(current.getListView());
            }
        }
    }

    /**
     * Links horizontal focus to the view of the first visible menu item. With a visible select-all
     * spinner, right from the spinner goes to that item when it is enabled and otherwise stays on
     * the spinner; without the spinner, title and item point at each other.
     */
    private void setNextFocusOptionMenu(Menu menu, boolean isEditing) {
        View spinner_view = activity.findViewById(R.id.select_all_spinner);
        View menu_view = null;
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    menu_view = activity.findViewById(item.getItemId());
                    break;
                }
            }
        }
        if (spinner_view != null && spinner_view.getVisibility() == View.VISIBLE) {
            if (menu_view != null && menu_view.isEnabled()) {
                spinner_view.setNextFocusRightId(menu_view.getId());
                menu_view.setNextFocusLeftId(spinner_view.getId());
            } else {
                spinner_view.setNextFocusRightId(spinner_view.getId());
            }
        } else if (menu_view != null && mTitleView != null) {
            mTitleView.setNextFocusRightId(menu_view.getId());
            menu_view.setNextFocusLeftId(getTitleId());
        }
    }

    /**
     * Sets where D-pad down leads from the title and from each tab view, whose ids are 1000 plus
     * the tab index. With an empty list, down from a tab stays on that tab, because 1000 + i is
     * the same id that found it. With items, down from a tab goes to the list unless the drawer is
     * open; without a visible tab container, down from the title goes straight to the list.
     */
    private void setNextFocusContainer() {
        ContentListFragment selectedTab = activity.getSelectedTab();
        View tabContainer = activity.getTabContainer();
        if (selectedTab != null && selectedTab.getListView() != null) {
            if (selectedTab.getListView().getCount() < 1) {
                if (tabContainer != null && tabContainer.getVisibility() == View.VISIBLE) {
                    if (mTitleView != null) {
                        mTitleView.setNextFocusDownId(TitleTabContainer.TAB_ID);
                    }
                    for (int i = 0; i < activity.mTabs.size(); i++) {
                        View v = activity.findViewById(1000 + i);
                        if (v != null) {
                            if (isDrawerOpen) {
                                v.setNextFocusDownId(v.getId());
                            } else {
                                v.setNextFocusDownId(1000 + i);
                            }
                        }
                    }
                }
            } else {
                if (tabContainer != null && tabContainer.getVisibility() == View.VISIBLE) {
                    if (mTitleView != null) {
                        mTitleView.setNextFocusDownId(TitleTabContainer.TAB_ID);
                    }
                    for (int i = 0; i < activity.mTabs.size(); i++) {
                        View v = activity.findViewById(1000 + i);
                        if (v != null) {
                            if (isDrawerOpen) {
                                v.setNextFocusDownId(v.getId());
                            } else {
                                v.setNextFocusDownId(selectedTab.getListView().getId());
                            }
                        }
                    }
                } else {
                    if (mTitleView != null) {
                        mTitleView.setNextFocusDownId(selectedTab.getListView().getId());
                    }
                }
            }
        }
    }

    /**
     * Picks where focus goes when it leaves the list: the selected tab view if the tab container
     * is visible, else the visible select-all spinner while editing, else the action mode close
     * button. The title is the fallback when none of these is found.
     */
    private void escapeFromList(ContentListFragment current) {
        View v = null;
        View tabContainer = activity.getTabContainer();
        if (tabContainer != null && tabContainer.getVisibility() == View.VISIBLE) {
            int position = ContentsActivity.TabInfo.getTabIndex(activity.mTabs, activity.mSelectedTabTag);
            if (position >= 0) {
                v = activity.findViewById(1000 + position);
            }
        } else if (current != null && current.isEditing()) {
            View spinner_view = activity.findViewById(R.id.select_all_spinner);
            if (spinner_view != null && spinner_view.getVisibility() == View.VISIBLE) {
                v = spinner_view;
            }
        } else {
            final int closeId = activity.getActionBar().getThemedContext()
                    .getResources()
                    .getIdentifier("android:id/action_mode_close_button", null, null);
            v = activity.findViewById(closeId);
        }
        if (v == null) {
            v = activity.findViewById(getTitleId());
        }

        if (v != null) {
            v.requestFocus();
        }
    }

    /**
     * Left, right and Tab are ignored on the music second-depth page; the photo second-depth page
     * passes true to onKeyMove and the others pass false. When onKeyMove reports a move, the
     * page's action is told to show focus. Returns whether a move was attempted, which callers
     * here ignore.
     */
    private boolean onKeyEventMove(KeyEvent event, ContentListFragment currentPage,
            ContentListFragment.ContentListAdapter adapter) {
        boolean callMovePagination = false;
        if (currentPage instanceof MusicSecondDepthFragment
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
            // horizontal moves are not handled in the music second depth list
        } else {
            if (currentPage instanceof PhotoListSecondDepthFragment) {
                if (onKeyMove(
                        currentPage.getListView(),
                        adapter,
                        event,
                        true)) {
                    mBtAction.onFocusView(event, currentPage);
                }

            } else {
                if (onKeyMove(
                        currentPage.getListView(),
                        adapter,
                        event,
                        false)) {
                    mBtAction.onFocusView(event, currentPage);
                }
            }
            callMovePagination = true;
        }
        return callMovePagination;
    }

    /**
     * A long press of Enter or D-pad centre triggers the long-click action only outside editing;
     * the release always triggers a normal click and then calls setEnterable(true).
     */
    private void onKeyEventEnter(KeyEvent event, ContentListFragment currentPage) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                if (!currentPage.isEditing()) {
                    mBtAction.actionClick(true, currentPage);
                }
            }

            if (event.getAction() == KeyEvent.ACTION_UP) {
                mBtAction.actionClick(false, currentPage);
                setEnterable(true);
            }
        }
    }

    /*
     * Result true -> when event is consumed , return true. do not deliver event
     * to focused view
     */
    private boolean onFuncKeyEvent(KeyEvent event, ContentListFragment current,
            ContentListFragment.ContentListAdapter adapter) {
        boolean consumer = false;
        int keyCode = event.getKeyCode();

        // Shift plus a navigation key with list control extends the selection by moving and then
        // multi-selecting; a press while the inherited focus view is GONE is consumed without
        // moving.
        if (isShiftKey() && KEY_CONTROL_ENABLE && BtUtils.isNaviKeyCode(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && focusView.getVisibility() == View.GONE) {
                return true;
            }
            onKeyEventMove(event, current, adapter);
            mBtAction.actionMultiSelect(current);

        }

        // Shortcuts fire on key release. Delete and select-all keys are consumed even when the
        // page is not editing, so they never reach the focused view.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (isCtrlKey() && keyCode == KeyEvent.KEYCODE_F) {
                mBtAction.actionSearch();
                consumer = true;
            } else if (keyCode == KeyEvent.KEYCODE_F1) {
                mBtAction.actionHelp();
                consumer = true;
            } else if (keyCode == KeyEvent.KEYCODE_F5) {
                mBtAction.onRefresh(current);
                consumer = true;
            } else if ((isCtrlKey() && keyCode == KeyEvent.KEYCODE_D)
                    || keyCode == KeyEvent.KEYCODE_FORWARD_DEL
                    || keyCode == KeyEvent.KEYCODE_DEL) {
                if (current.isEditing()) {
                    mBtAction.actionDelete(current);
                }
                consumer = true;
            } else if (isCtrlKey() && keyCode == KeyEvent.KEYCODE_A) {
                if (current.isEditing()) {
                    mBtAction.actionSelectAll(current, adapter);
                }
                consumer = true;
            }
        }
        return consumer;
    }

    private boolean isCtrlKey() {
        return ctrlKey;
    }

    /**
     * Only Ctrl key events change ctrlKey: a press sets it, and a release or any other action
     * clears it. Other keys leave it as it is, so a held Ctrl applies to later keys.
     */
    private void setCtrlKey(KeyEvent event) {
        boolean isCtrlKey = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            isCtrlKey = true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            isCtrlKey = false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT) {
            ctrlKey = isCtrlKey;
        }
    }

    /**
     * Same rule as setCtrlKey, applied to the two Shift keys.
     */
    private void setShiftKey(KeyEvent event) {
        boolean isShiftKey = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            isShiftKey = true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            isShiftKey = false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            shiftKey = isShiftKey;
        }
    }

    private boolean isShiftKey() {
        return shiftKey;
    }
}
