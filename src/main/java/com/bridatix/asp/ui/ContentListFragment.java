/*
 * Provides the shared base for a content page that shows one device's items in a list inside
 * ContentsActivity, with subclasses supplying the adapters, media type and the send, share and
 * delete actions. onCreate resolves the device from the arguments and falls back to the
 * all-devices device; it also registers a local broadcast receiver that hides the syncing progress
 * when that device reports sync finished. onStart and onStop keep the page-selected flag in step
 * with the host's current page, attach the adapter and restore the list position. Edit mode
 * changes only through setIsEditingAndReload, which refreshes the view state and reloads the list.
 * The context menu, the options menu and dialog results all dispatch into the same action hooks,
 * and LoadingProgressManager keeps a bitmask of loading reasons that drives the progress overlay.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.BundleReadingUtils;
import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.DLNAUtils;
import com.sec.pcw.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses provide the list and content adapters, the context item type of a pressed view, the
 * media type and the send, share and delete behaviour; the fields below are shared state that the
 * lifecycle callbacks, menus and progress manager read and write.
 */
public abstract class ContentListFragment extends ListFragment implements ContentsActivity.ContentsPageInterface, BasicDialogListener {

    /**
     * Returned by getContextItemType for a long-pressed view; isContextMenuItemVisible switches on
     * it to choose menu entries, and ALBUM or GENRE suppress the whole context menu when the
     * device id is -1.
     */
    protected enum ContextItemType {
        PHOTO, VIDEO, AUDIO, ALBUM, GENRE, DOCUMENT, FILE, DIRECTORY, IMAGE_LOCATION
    }

    private static final Logger logger = LoggerFactory.getLogger(ContentListFragment.class);
    /**
     * Registered in onCreate with the device's own intent filter and unregistered in onDestroy. It
     * hides only the SYNCING progress bit and refreshes the view state, and only when the device
     * is no longer syncing and the broadcast names this device.
     */
    private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("syncFinishedReceiver::onReceive invoked.");
            // Checking isSyncing first keeps the syncing overlay up when a state-change broadcast
            // arrives while a sync is still running.
            if (device != null && !device.isSyncing()) {
                // A broadcast without the extra reads as 0, so it can only match a device whose id
                // is 0.
                int deviceID = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
                if (deviceID == device.getId()) {
                    hideLoading(LoadingProgressManager.FLAG_LOADING_SYNCING);
                    setupViewState();
                }
            }
        }
    };
    /**
     * Bound to the thread that constructs the fragment; it runs the delayed scroll-to-top and the
     * progress manager's timeout runnable, and reset() removes that runnable from it.
     */
    private final Handler mHandler = new Handler();

    /**
     * The array index becomes the order argument of menu.add, so the context menu lists entries in
     * this sequence; every id here must also be a case in isContextMenuItemVisible, because any
     * other id makes it throw IllegalArgumentException.
     */
    private static final int[] CONTEXT_MENU_ITEMS = {R.string.option_sendto, R.string.option_sharevia, R.string.option_change_display, R.string.option_delete,
            R.string.app_menu_detail};
    /**
     * Request codes for activities started from this fragment or its subclasses; onActivityResult
     * switches on them, and each must stay distinct so that the switch picks the right branch.
     */
    protected static final int PLAYER_ACTIVITY_RESULT = 0x65;
    protected static final int GET_CONTENT_ACTIVITY_RESULT = 0x69;
    protected static final int SEND_TO_ACTIVITY_RESULT = 0x66;
    protected static final int DELETE_ACTIVITY_RESULT = 0x67;
    protected static final int SHARE_VIA_ACTIVITY_RESULT = 0x68;

    /**
     * Set once in onCreate to the device named by the arguments, or to the all-devices device when
     * that lookup finds nothing; most menu, empty-view and info methods dereference it without a
     * null check.
     */
    private IDevice device;
    protected String mTitle;
    protected String mSubtitle;
    protected IDataModel dataModel;
    /**
     * Read from the arguments in onCreate; any value other than ATTACH_MODE_NONE counts as
     * attachment mode and suppresses the context menu.
     */
    protected int mAttachmentMode;
    protected Menu optionsMenu;
    protected AnimationSet emptyViewAnim;
    /**
     * Capability flags derived from the device in onCreate; isBluRay and isWindows hide the delete
     * action in isMenuVisible, and isWebStorage selects the empty-list message.
     */
    protected boolean isLocalDevice = false;
    protected boolean isWebStorage = false;
    protected boolean isBluRay = false;
    protected boolean isSPC = false;
    protected boolean isWindows = false;
    protected boolean isAll = false;
    /**
     * Set true by every showLoading and false by every hideLoading, whatever bits remain set in
     * the progress manager.
     */
    protected boolean isLoadingProgress = false;
    /**
     * Private so that every change goes through setIsEditingAndReload, which also refreshes views;
     * onSaveInstanceState writes it so the edit state is restored on recreation.
     */
    private boolean isEditing = false;
    protected boolean isTablet = false;
    protected boolean isPlaying = false;
    /**
     * Mirrors the last value passed to setMenuVisibility so that getMenuVisibility can report it.
     */
    private boolean mMenuVisible = false;
    /**
     * Starts as UNDEFINED, so the first onActivityCreated that reads a defined orientation reports
     * a change; because the instance is retained, later calls compare against the orientation seen
     * before the configuration change.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * isStarted is true between onStart and onStop; onPageSelected and onPageUnselected change
     * isPageSelected only while it is true.
     */
    private boolean isStarted = false;
    private boolean isPageSelected = false;
    protected boolean isWaitingForActivityResult = false;
    protected boolean isSort = false;

    /**
     * Bundle keys for the edit state; SAVE_STATE_IS_EDITING is written to the saved state and read
     * back from both the saved state and the fragment arguments.
     */
    protected static final String SAVE_STATE_IS_EDITING = "mfl_content_list_editing";
    protected static final String SAVE_STATE_SELECTED_EDIT_MODE = "mfl_content_list_selected_edit_mode";
    protected static final String SAVE_STATE_SELECTED_EDIT_MODE_TITLE = "mfl_content_list_selected_edit_mode_title";

    /**
     * A non-static inner class, so it can reach this fragment's view, handler and activity; onStop
     * resets it.
     */
    protected final LoadingProgressManager mLoadingProgressManager = new LoadingProgressManager();

    /**
     * Ignores which button was pressed and always runs onDeleteAction(false), so it belongs only
     * on the confirming button of a delete dialog.
     */
    public static class DeleteConfirmationListener implements DialogInterface.OnClickListener {
        private final ContentListFragment mFragment;

        public DeleteConfirmationListener(ContentListFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mFragment.onDeleteAction(false);
        }
    }

    /**
     * Base for the list adapters of content pages. Subclasses own the selection state and the
     * saved scroll position, while this class keeps the positions of selected items that live on
     * BLURAY devices. getView returns null here, so every concrete adapter has to override it.
     */
    public abstract static class ContentListAdapter extends BaseAdapter {

        protected final ContentListFragment fragment;

        /**
         * Holds list positions, not ids; the add and set methods keep it free of duplicates, and
         * deselectAll and exitEditMode clear it. isMenuVisible compares its size with the selected
         * count to hide delete.
         */
        private final ArrayList<Integer> mSelectedBluRayContentsArray = new ArrayList<Integer>();

        public ContentListAdapter(ContentListFragment f) {
            fragment = f;
        }

        /**
         * Depends on the fragment being attached, since getActivity() is dereferenced directly.
         */
        public LayoutInflater getLayoutInflater() {
            return (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Notifies the list after changing selection so visible rows redraw their checked state.
         */
        public final void selectAll() {
            setAllSelected(true);
            notifyDataSetChanged();
        }

        public final ContentListFragment getFragment() {
            return fragment;
        }

        public abstract int getNumItemsSelected();

        protected abstract boolean isAllSelected();

        protected abstract void setAllSelected(boolean result);

        /**
         * Clears the BLURAY positions before deselecting so that getBluRayContentsCount agrees
         * with the empty selection on the next menu refresh.
         */
        public void deselectAll() {
            clearSelectedBluRayContentsArray();
            setAllSelected(false);
            notifyDataSetChanged();
        }

        public abstract boolean isDataLoaded();

        /**
         * Only the device with id -1 can hold offline rows; any other device returns false
         * immediately. For that view it moves the cursor to the row, looks up the row's device_id,
         * and returns true only for a Device of SLINK transport whose
         * isPresenceOfNetworkModeForAllContents is false. The cursor is left at contentPosition,
         * and a failed move returns false.
         */
        protected boolean isOfflineContent(Cursor cursor, int contentPosition) {
            boolean result = false;

            IDevice device = getFragment().getDevice();
            if (device.getId() != -1) {
                return false;
            }

            if (cursor.moveToPosition(contentPosition)) {
                int deviceId = CursorUtils.getInt(cursor, "device_id");
                IDevice foundDevice = DataModel.getInstance().getDeviceById(deviceId);
                if ((foundDevice != null) && (foundDevice instanceof Device) && (foundDevice.isDeviceTransportType(SlinkDeviceTransportType.SLINK))) {
                    if (!((Device) foundDevice).isPresenceOfNetworkModeForAllContents()) {
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Moves the cursor to the row and returns true when the row's device_id resolves to a
         * device of BLURAY physical type; a failed move or an unknown device gives false.
         */
        protected boolean isBluRayContent(Cursor cursor, int contentPosition) {
            boolean result = false;
            if (cursor.moveToPosition(contentPosition)) {
                int deviceId = CursorUtils.getInt(cursor, "device_id");
                IDevice foundDevice = DataModel.getInstance().getDeviceById(deviceId);
                if ((foundDevice != null) && (foundDevice.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY))) {
                    result = true;
                }
            }
            return result;
        }

        protected void clearSelectedBluRayContentsArray() {
            mSelectedBluRayContentsArray.clear();
        }

        /**
         * An empty list yields 0; otherwise the number of distinct selected BLURAY positions.
         */
        protected int getBluRayContentsCount() {
            if (mSelectedBluRayContentsArray == null || mSelectedBluRayContentsArray.isEmpty()) {
                return 0;
            }

            return mSelectedBluRayContentsArray.size();
        }

        protected boolean hasBluRayContentsArray(int position) {
            boolean result = false;
            if (mSelectedBluRayContentsArray.contains(position)) {
                result = true;
            }
            return result;
        }

        protected void addSelectedBluRayContentsArray(int position) {
            if (!mSelectedBluRayContentsArray.contains(position)) {
                mSelectedBluRayContentsArray.add(position);
            }
        }

        protected void removeSelectedBluRayContentsArray(int position) {
            if (mSelectedBluRayContentsArray.contains(position)) {
                // Boxing matters here: remove(int) would treat the position as an index into the
                // list, while remove(Integer) removes the stored value.
                mSelectedBluRayContentsArray.remove(Integer.valueOf(position));
            }
        }

        /**
         * Toggles membership; for example calling it with 4 when 4 is stored removes it, and a
         * second call with 4 adds it back.
         */
        protected void setSelectedBluRayContentsArray(int position) {
            if (mSelectedBluRayContentsArray.contains(position)) {
                mSelectedBluRayContentsArray.remove(Integer.valueOf(position));
            } else {
                mSelectedBluRayContentsArray.add(position);
            }
        }

        protected boolean hasSelectableFiles() {
            return true;
        }

        protected int getFirstItemIdex() {
            return 0;
        }

        protected abstract void retainListViewPosition(ListView list);

        protected abstract void setListViewPosition(ListView list);

        /**
         * Always false so that ListView never switches to its own empty view; the empty state is
         * drawn by setEmptyListView using dedicated views instead.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Items are identified by their position alone; getItem and getItemId both return it.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Does nothing before the fragment's view exists, because getListView returns null then.
         * With retainPos the scroll position is saved before the data change and
         * setListViewPosition restores it afterwards, so the list does not jump back to the top.
         */
        protected void reloadListView(boolean retainPos) {
            ListView list = fragment.getListView();
            if (list != null) {
                if (retainPos) {
                    retainListViewPosition(list);
                }
                notifyDataSetChanged();
                setListViewPosition(list);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        public void searchContent(String keyword) {
        }
    }

    /**
     * Calls made while no device is resolved are ignored, which keeps the title unchanged.
     */
    public void setTitle(String title) {
        if (device != null) {
            mTitle = title;
        }
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so fields such as orientation and the
        // progress flags survive a rotation and onCreate is not repeated for it.
        setRetainInstance(true);

        // A missing arguments bundle or a failing data-model lookup returns early, skipping
        // receiver registration and the rest of setup.
        try {
            dataModel = DataModel.getInstance();
            device = dataModel.getDeviceById(getArguments().getInt("INTENT_DEVICE_ID"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // An id that resolves to no device falls back to the all-devices device, so the page then
        // shows every device's content.
        if (device == null) {
            device = dataModel.getAllDevicesDevice();
        }
        mTitle = null;
        mSubtitle = null;
        if (device != null) {
            isLocalDevice = device.isDeviceTransportType(SlinkDeviceTransportType.LOCAL);
            isWebStorage = device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
            isBluRay = device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY);
            isWindows = device.isWindowsDevice();
            isAll = device.isAllDevicesDevice();
            mTitle = device.getDisplayName();
        }

        mAttachmentMode = getArguments().getInt(AttachmentActivity.ATTACHMENT_MODE);

        // Registered against the device-specific filter so that only this device's state-change
        // broadcasts reach syncFinishedReceiver; onDestroy unregisters it from the same manager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncFinishedReceiver,
                device.buildDeviceIntentFilterForAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA"));

        isTablet = ServiceLocator.get(ASPApplication.class).isTablet();

        // The edit flag is read from the saved state and the arguments, so a caller can open the
        // page directly in edit mode.
        Bundle[] readBundles = {savedInstanceState, getArguments()};
        isEditing = BundleReadingUtils.getBoolean(SAVE_STATE_IS_EDITING, readBundles);

        // A linear fade from 0 to 1 over 250 ms; animateEmptyView adds a 500 ms start offset, so
        // the empty-list views finish appearing about 750 ms after it starts.
        this.emptyViewAnim = new AnimationSet(true);
        this.emptyViewAnim.setInterpolator(new LinearInterpolator());
        Animation showAnim = new AlphaAnimation(0f, 1f);
        showAnim.setDuration(250L);
        this.emptyViewAnim.addAnimation(showAnim);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prefers the orientation tracked by a LifecycleTrackingActivity and falls back to the
        // resource configuration; a change from the stored value is reported through
        // onOrientationChanged.
        int oldOrientation = orientation;

        if (getActivity() instanceof LifecycleTrackingActivity) {
            orientation = ((LifecycleTrackingActivity) getActivity()).getCurrentOrientation();
        } else {
            orientation = getResources().getConfiguration().orientation;
        }
        if (oldOrientation != orientation) {
            onOrientationChanged(orientation, oldOrientation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the live edit flag so that onCreate can restore it through BundleReadingUtils.
        outState.putBoolean(SAVE_STATE_IS_EDITING, isEditing);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration made in onCreate; it uses the activity as the context for the
        // local broadcast manager.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncFinishedReceiver);
    }

    public LifecycleTrackingActivity getLifecycleTrackingActivity() {
        return (getActivity() instanceof LifecycleTrackingActivity) ? (LifecycleTrackingActivity) getActivity() : null;
    }

    /**
     * Called from onStart, from editingChanged and from the sync receiver; it does nothing until
     * both the view and the activity exist, then updates the empty-list views, the navigation mode
     * and the progress overlay, in that order.
     */
    protected void setupViewState() {
        if (getView() == null || getActivity() == null) {
            return;
        }
        setEmptyListView();

        setupNaviMode();

        mLoadingProgressManager.updateViewStates();
    }

    /**
     * Switches the host between its edit navigation and its tab navigation according to isEditing;
     * hosts that are not a ContentsActivityInterface are left alone.
     */
    protected void setupNaviMode() {
        if (getActivity() instanceof ContentsActivityInterface) {
            if (isEditing) {
                ((ContentsActivityInterface) getActivity()).setNaviMode(this, ContentsActivity.NAVI_EDIT);
            } else {
                ((ContentsActivityInterface) getActivity()).setNaviMode(this, ContentsActivity.NAVI_TABS);
            }
        }
    }

    protected void onOrientationChanged(int newOrientation, int oldOrientation) {
        //Override in subclass if necessary
    }

    /**
     * Returns the visible row view whose adapter position equals pos, or null when pos lies
     * outside the visible range or no view exists. The range check avoids scanning children for
     * rows that are off screen, and the last position comes from getLastVisiblePosition, which has
     * the header count subtracted.
     */
    protected View getListItemViewForPosition(int pos) {
        if (getView() != null) {
            ListView list = getListView();
            if (list != null) {
                View selectedView = null;
                int first = getFirstVisiblePosition(list);
                int last = getLastVisiblePosition(list);
                if (pos >= first && pos <= last) {
                    int count = list.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View view = list.getChildAt(i);
                        int position = list.getPositionForView(view);
                        if (position == pos) {
                            selectedView = view;
                            break;
                        }
                    }
                }
                return selectedView;
            }
        }

        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marked started before reconciling page selection, because onPageSelected and
        // onPageUnselected act only while started.
        setStarted(true);

        // The host must be a ContentsActivity; the cast fails for any other activity.
        final ContentsActivity parent = (ContentsActivity) getActivity();

        // Brings isPageSelected into line with whether the host currently shows this page,
        // selecting or unselecting without restore semantics.
        if (parent.isCurrentPage(this)) {
            if (!isPageSelected()) {
                onPageSelected(null, false);
            }
        } else {
            if (isPageSelected()) {
                onPageUnselected(false);
            }
        }

        // Reattaches the adapter only when it differs, avoiding a needless reset of the list; the
        // saved scroll position from onPause is then reapplied.
        if (getListAdapter() != getContentListAdapter()) {
            setListAdapter(getContentListAdapter());
        }
        getContentListAdapter().setListViewPosition(getListView()); //need to check list might not be set here.  Then position isn't set.
        setupViewState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unselects before clearing the started flag, since onPageUnselected ignores calls once
        // the fragment is stopped; reset then drops every loading bit and any pending timeout.
        if (isPageSelected()) {
            onPageUnselected(false);
        }
        mLoadingProgressManager.reset();
        setStarted(false);
    }

    protected int getCurrentOrientation() {
        return orientation;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position here so that onStart can restore it through
        // setListViewPosition.
        getContentListAdapter().retainListViewPosition(getListView());
    }

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * Shows the spinner for the given reason bit with no message and no timeout.
     */
    public void showLoading(int flag) {
        mLoadingProgressManager.showLoading(flag, null, 0L);
    }

    /**
     * Attaches msg to the SYNCING bit; a non-null message makes the overlay show the toast text
     * instead of the spinner.
     */
    public void showLoadingSyncing(String msg) {
        mLoadingProgressManager.showLoading(LoadingProgressManager.FLAG_LOADING_SYNCING, msg, 0L);
    }

    /**
     * Sets the DISMISS_TIMEOUT bit and schedules the manager to clear it after msTimeout
     * milliseconds.
     */
    public void showLoadingTimeout(long msTimeout) {
        mLoadingProgressManager.showLoading(LoadingProgressManager.FLAG_LOADING_DISMISS_TIMEOUT, null, msTimeout);
    }

    public void hideLoading(int flag) {
        mLoadingProgressManager.hideLoading(flag);
    }

    public final boolean isEditing() {
        return isEditing;
    }

    /**
     * A no-op when the flag already has the requested value. Otherwise it stores the flag, lets
     * editingChanged refresh the navigation and empty views, and reloads the list while keeping
     * its scroll position.
     */
    private void setIsEditingAndReload(boolean isEditing) {
        boolean nowEditing = isEditing();

        if (nowEditing != isEditing) {
            this.isEditing = isEditing;
            editingChanged(isEditing);
            ContentListAdapter adapter = getContentListAdapter();
            adapter.reloadListView(true);
        }
    }

    /**
     * Returns true only when the press was consumed by leaving edit mode, so the host can fall
     * back to its own back handling in every other case.
     */
    protected boolean onBackPressed() {
        boolean result = false;
        Log.d("LYB", "ContentListFragment [onBackPressed()]");
        if (getContentListAdapter() == null) {
            logger.error("::onBackPressed:Content Adapter was NULL.");
        } else if (isEditing()) {
            exitEditMode();
            result = true;
        }
        return result;
    }

    /**
     * Tags each context-menu item with a group derived from this fragment's tag, so
     * onContextItemSelected can ignore items created by other fragments; the fragment must have a
     * tag, or hashCode throws a NullPointerException.
     */
    protected int getContextMenuGroupId() {
        return getTag().hashCode();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu in attachment mode or when detached from the activity.
        if (isAttachmentMode() || (getActivity() == null)) {
            return;
        }

        ContextItemType contextItemType = getContextItemType(v);
        // For the device with id -1, album and genre rows get no context menu at all.
        if ((device.getId() == -1)
                && ((contextItemType == ContextItemType.ALBUM) || (contextItemType == ContextItemType.GENRE))) {
            return;
        }

        // Subclasses may return a different device for the pressed row; without one no menu is
        // built.
        IDevice contextSourceDevice = getContextSourceDevice();
        if (contextSourceDevice == null) {
            return;
        }

        final int groupId = getContextMenuGroupId();
        // Adds each candidate entry that is visible for this device and item type, then enables or
        // disables it separately, so an entry can appear greyed out.
        for (int i = 0; i < CONTEXT_MENU_ITEMS.length; i++) {
            int resourceId = CONTEXT_MENU_ITEMS[i];

            if (isContextMenuItemVisible(resourceId, contextSourceDevice, contextItemType)) {
                String menuItemText = getString(resourceId);

                MenuItem item = menu.add(groupId, resourceId, i, menuItemText);

                item.setEnabled(isContextMenuItemEnabled(resourceId, contextSourceDevice, contextItemType));
            }
        }
    }

    /**
     * A null item type hides every entry. Otherwise delete is hidden for BLURAY sources and
     * directories, share is shown only for photos, videos, documents and files from non-BLURAY
     * sources, details is shown for every type except album, genre and image location, send-to is
     * shown for everything except directories, and change display is shown for photo, video,
     * audio, album and genre.
     */
    protected boolean isContextMenuItemVisible(int resourceId, IDevice contextSourceDevice, ContextItemType contextItemType) {
        boolean visible = false;
        if (contextItemType == null) {
            logger.error("::isContextMenuItemVisible:ContextItemType contextItemType was NULL.");
        } else {
            switch (resourceId) {
                case R.string.option_delete:
                    visible = (!contextSourceDevice.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) && (!contextItemType
                            .equals(ContextItemType.DIRECTORY));
                    break;
                case R.string.option_sharevia:
                    switch (contextItemType) {
                        case PHOTO:
                        case VIDEO:
                        case DOCUMENT:
                        case FILE:
                            visible = !contextSourceDevice.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY);
                            break;
                        default:
                            break;
                    }
                    break;
                case R.string.app_menu_detail:
                    switch (contextItemType) {
                        case ALBUM:
                        case GENRE:
                        case IMAGE_LOCATION:
                            break;
                        default:
                            visible = true;
                            break;
                    }
                    break;
                case R.string.option_sendto:
                    visible = !contextItemType.equals(ContextItemType.DIRECTORY);
                    break;
                case R.string.option_change_display:
                    switch (contextItemType) {
                        case PHOTO:
                        case VIDEO:
                        case AUDIO:
                        case ALBUM:
                        case GENRE:
                            visible = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown context menu item with resourceId " + resourceId);
            }
        }

        return visible;
    }

    /**
     * Details is always enabled, and delete is enabled whenever the source is the local device.
     * Every other entry needs the local device's network mode to be anything but OFF and the
     * source device to be present.
     */
    protected boolean isContextMenuItemEnabled(int resourceId, IDevice contextSourceDevice, ContextItemType contextItemType) {
        boolean enabled;
        if (resourceId == R.string.app_menu_detail || (resourceId == R.string.option_delete && contextSourceDevice.isLocalDevice())) {
            enabled = true;
        } else {
            IDevice localDevice = dataModel.getLocalDevice();
            enabled = localDevice.getDeviceNetworkMode() != SlinkNetworkMode.OFF;
            if (enabled) {
                enabled = contextSourceDevice.isPresence();
            }
        }
        return enabled;
    }

    /**
     * @return {@code this.getDevice()} by default. Subclasses can override
     */
    public IDevice getContextSourceDevice() {
        return getDevice();
    }

    /**
     * Every fragment can receive this callback, so only the fragment the user sees and whose group
     * id matches handles the item; returning false otherwise lets dispatch continue. A matching
     * item with an unhandled id still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        if (getUserVisibleHint() && (item.getGroupId() == getContextMenuGroupId())) {
            switch (item.getItemId()) {
                case R.string.option_delete:
                    onDeletePrompt();
                    break;
                case R.string.option_sharevia:
                    onShareAction();
                    break;
                case R.string.app_menu_detail:
                    onDetailsAction();
                    break;
                case R.string.option_sendto:
                    onSendToAction();
                    break;
                case R.string.option_change_display:
                    onChangeDisplayAction();
                    break;
                default:
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    abstract protected void onSendToAction();

    abstract protected boolean onShareAction();

    protected void onDetailsAction() {

    }

    /**
     * PC devices hand off to loadTotalFileSizeSelectedForDelete; every other device goes straight
     * through onDeletePrompt(false) to onDeleteAction(false).
     */
    public void onDeletePrompt() {
        if (device.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
            loadTotalFileSizeSelectedForDelete();
        } else {
            onDeletePrompt(false);
        }
    }

    abstract protected void loadTotalFileSizeSelectedForDelete();

    protected void onDeletePrompt(boolean calculateSize) {
        onDeleteAction(calculateSize);
    }

    abstract protected void onDeleteAction(boolean calculateSize);

    protected void onChangeDisplayAction() {
    }

    /**
     * Delegates the check to DLNAUtils, passing the context source device and this fragment.
     */
    protected boolean isChangeDisplayAllowed(IDLNADevice.DeviceType deviceType) {
        IDevice device = getContextSourceDevice();
        return DLNAUtils.handleInvalidChangeDisplayConditions(deviceType, device, this);
    }

    /**
     * String and resource messages both end in the private overload, with the standard
     * notification title used unless one is given.
     */
    public void showDialog(String message) {
        showDialog(R.string.common_popup_notification, message);
    }

    public void showDialog(int message) {
        showDialog(R.string.common_popup_notification, message);
    }

    public void showDialog(int title, int message) {
        showDialog(title, getString(message));
    }

    /**
     * Returns silently when the host is not a LifecycleTrackingActivity or already has saved
     * instance state. It builds a single-button dialog by hiding OK, relabelling cancel as the
     * confirm text and giving it the full row width. The show step goes through runOnUiThread so
     * callers on other threads can use it.
     */
    private void showDialog(int title, String message) {
        final LifecycleTrackingActivity activity = getLifecycleTrackingActivity();
        if ((activity == null) || (activity.hasSavedInstanceState())) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View customView = android.view.View.inflate(getActivity(), R.layout.custom_alert_dialog_basic, null);
        TextView titleText = (TextView) customView.findViewById(R.id.title);
        TextView messageText = (TextView) customView.findViewById(R.id.message);
        Button cancel = (Button) customView.findViewById(R.id.cancel_button);
        Button ok = (Button) customView.findViewById(R.id.ok_button);
        cancel.setText(R.string.common_popup_confirm);
        ok.setVisibility(View.GONE);
        LinearLayout.LayoutParams cancelLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        cancelLayoutParams.weight = 1;
        cancel.setLayoutParams(cancelLayoutParams);
        titleText.setText(title);
        messageText.setText(message);
        builder.setView(customView);
        final AlertDialog alert = builder.create();
        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                alert.cancel();
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(alert);
            }
        });
    }

    @Deprecated
    public void showDialog(Dialog alert) {
        // Showing goes through the application object rather than this fragment.
        ServiceLocator.get(ASPApplication.class).showDialog(alert);
    }

    /**
     * Picks the info screen by device kind and passes the device id under device_key. Physical
     * types are tested before the web-storage transport, so a device matching several goes to the
     * first match, and a device matching none opens nothing.
     */
    protected void deviceInfoAction() {
        Intent intent = null;
        if (device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE) || device
                .isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)
                || device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_TAB) || device
                .isDevicePhysicalType(SlinkDevicePhysicalType.CAMERA)) {
            intent = new Intent(getActivity(), DeviceInfoActivity.class);
            intent.putExtra("device_key", device.getId());
            startActivity(intent);
        } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
            intent = new Intent(getActivity(), PcInfoActivity.class);
            intent.putExtra("device_key", device.getId());
            startActivity(intent);
        } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
            intent = new Intent(getActivity(), SpcInfoActivity.class);
            intent.putExtra("device_key", device.getId());
            startActivity(intent);
        } else if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
            intent = new Intent(getActivity(), StorageInfoActivity.class);
            intent.putExtra("device_key", device.getId());
            startActivity(intent);
        } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
            intent = new Intent(getActivity(), BlurayDeviceInfoActivity.class);
            intent.putExtra("device_key", device.getId());
            startActivity(intent);
        }
    }

    protected void setupTopCell(boolean show) {
        // Override in Content List subclasses if needed

    }

    /**
     * With a soft key and more than three actions, play stays in the action bar only for the music
     * tags or BLURAY pages, delete moves to the overflow, and menuId is emptied; with three or
     * fewer both are always shown. Without a soft key the menu is rebuilt from menuId. tag must be
     * non-null.
     */
    protected void setShowMenuAsAction(String tag, String secondTag, Menu menu, int actionCount, ArrayList<Integer> menuId, boolean showOverflowMenu) {
        if (ASPApplication.HAS_SOFTKEY) {
            if (actionCount > 3) {
                if (tag.equals("music") || tag.equals("music_second")) {
                    menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    if (isBluRay) {
                        menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    } else {
                        menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }

                menu.findItem(R.id.actionbutton_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                menuId.clear();
            } else {
                menu.findItem(R.id.actionbutton_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.actionbutton_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            setShowEditMenuAsAction(menu, actionCount, menuId);
        }
    }

    /**
     * Rebuilds the menu from the first actionCount ids in menuId, so menuId must hold at least
     * that many entries. With more than three actions, indexes 0 and 1 become icons and the rest
     * go into a More submenu; for example five ids give two icons and three submenu entries. With
     * three or fewer, only details goes into the submenu.
     */
    protected void setShowEditMenuAsAction(Menu menu, int actionCount, ArrayList<Integer> menuId) {
        menu.clear();
        SubMenu subMenu = null;
        int iconResId = 0;
        int menuString = 0;

        for (int i = 0; i < actionCount; i++) {
            switch (menuId.get(i)) {
                case R.id.actionbutton_share:
                    iconResId = R.drawable.titlebar_share_selector;
                    menuString = R.string.option_sharevia_button;
                    break;
                case R.id.actionbutton_sendto:
                    iconResId = R.drawable.titlebar_sendto_selector;
                    menuString = R.string.option_sendto_button;
                    break;
                case R.id.actionbutton_change_display:
                    iconResId = R.drawable.titlebar_changedsp_selector;
                    menuString = R.string.option_change_display;
                    break;
                case R.id.actionbutton_play:
                    iconResId = R.drawable.titlebar_play_selector;
                    menuString = R.string.option_play_button;
                    break;
                case R.id.actionbutton_delete:
                    iconResId = R.drawable.titlebar_delete_selector;
                    menuString = R.string.option_delete_button;
                    break;
                // Details has no icon case of its own and sets only its label.
                case R.id.actionbutton_detail:
                    menuString = R.string.app_menu_detail;
                    break;
            }

            if (actionCount > 3) {
                if (i <= 1) {
                    menu.add(Menu.NONE, menuId.get(i), Menu.NONE, menuString).setIcon(iconResId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    // The More submenu is created once, on the first item that needs it, and later
                    // items reuse the same subMenu reference.
                    if (menu.findItem(R.id.actionbutton_more) == null) {
                        subMenu = menu.addSubMenu(Menu.NONE, R.id.actionbutton_more, Menu.NONE, R.string.more_options)
                                .setIcon(R.drawable.ic_more_option_overflow);
                    }
                    menu.findItem(R.id.actionbutton_more).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    subMenu.add(Menu.NONE, menuId.get(i), Menu.NONE, menuString).setIcon(null).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            } else {
                if (menuId.get(i) == R.id.actionbutton_detail) {
                    if (menu.findItem(R.id.actionbutton_more) == null) {
                        subMenu = menu.addSubMenu(Menu.NONE, R.id.actionbutton_more, Menu.NONE, R.string.more_options)
                                .setIcon(R.drawable.ic_more_option_overflow);
                    }
                    menu.findItem(R.id.actionbutton_more).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    subMenu.add(Menu.NONE, menuId.get(i), Menu.NONE, menuString).setIcon(null).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    menu.add(Menu.NONE, menuId.get(i), Menu.NONE, menuString).setIcon(iconResId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }

        // Emptied so that the caller builds a fresh id list for the next rebuild.
        menuId.clear();
    }

    /**
     * Maps a menu id and the current selection to VISIBLE, DISABLED or GONE; ids without a case
     * are GONE.
     */
    protected MenuState isMenuVisible(int menuId, boolean isEditing, int itemCount, int selectedItemCount, boolean isAllDeviceCount) {
        MenuState visible = MenuState.GONE;
        switch (menuId) {
            case R.id.actionbutton_play:
            case R.id.actionbutton_delete:
                // delete is hidden for Blu-ray and Windows devices, and when only Blu-ray contents are selected
                if (menuId == R.id.actionbutton_delete
                        && (isBluRay || isWindows || getContentListAdapter().getBluRayContentsCount() == selectedItemCount)) {
                    visible = MenuState.GONE;
                } else {
                    visible = (isEditing && selectedItemCount > 0) ? MenuState.VISIBLE : MenuState.GONE;
                }
                break;
            case R.id.actionbutton_change_display:
                // Shown only when the native player cannot handle the content, the embedded player
                // is installed, and at least one item is selected in edit mode.
                if (!NativePlayerStarter.getInstance().isNativePlayerPossible(getContentAdapter(), getActivity())
                        && ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED && isEditing && selectedItemCount > 0) {
                    visible = MenuState.VISIBLE;
                }
                break;
            case R.id.actionbutton_detail:
                visible = isEditing ? (selectedItemCount == 1 ? MenuState.VISIBLE : MenuState.GONE) : MenuState.GONE;
                break;
            case R.id.ab_item_editmode_id:
                // Outside edit mode the edit button stays visible but becomes DISABLED for an
                // empty list rather than disappearing.
                visible = isEditing ? MenuState.GONE : (itemCount > 0 ? MenuState.VISIBLE : MenuState.DISABLED);
                break;
            case R.id.option_more:
                visible = isEditing ? MenuState.GONE : MenuState.VISIBLE;
                break;
            default:
                visible = MenuState.GONE;
        }

        return visible;
    }

    /**
     * Returns false only for ids not handled here, so the host or other fragments may still handle
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        logger.debug("onOptionItemSelected: item id:{}, name:{}", item.getItemId(), item.getTitle());
        switch (item.getItemId()) {
            case R.id.actionbutton_sendto:
                onSendToAction();
                break;
            case R.id.actionbutton_share:
                onShareAction();
                break;
            case R.id.actionbutton_change_display:
                onChangeDisplayAction();
                break;
            case R.id.actionbutton_play:
                onPlayAction();
                break;
            case R.id.actionbutton_delete:
                onDeletePrompt();
                break;
            case R.id.actionbutton_detail:
                onDetailsAction();
                break;
            case R.id.option_sortby:
                showSortByDialog();
                break;
            case R.id.option_file_transfer_manager:
                // Opens the SDK's transfer list with two boolean extras; when no activity can
                // handle the intent, an error dialog is shown instead of crashing.
                Intent intent = SlinkFileTransferUtils.getInstance(getActivity()).createFileTransferListActivityIntent();
                intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
                intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.enable_samsunglink_platform);
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Stored before the framework call so that getMenuVisibility reflects the new value.
        mMenuVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
    }

    public final boolean getMenuVisibility() {
        return mMenuVisible;
    }

    /**
     * Edit mode starts only when an adapter exists and it has at least one row, since there would
     * be nothing to select otherwise.
     */
    public void enterEditMode() {
        if ((getContentListAdapter() == null) || (getContentListAdapter().getCount() == 0)) {
            // nothing to select
        } else {
            setIsEditingAndReload(true);
        }
    }

    public void exitEditMode() {
        // Clears the BLURAY positions before leaving so that stale positions do not affect the
        // next selection; the adapter must be non-null here.
        getContentListAdapter().clearSelectedBluRayContentsArray();
        setIsEditingAndReload(false);
    }

    protected void onPlayerSelectAction(int selectedItem, int playerType) {
        // Leaves startPlayback as null for the player selector.
        onPlayerSelectAction(selectedItem, null, playerType);
    }

    /**
     * SPC devices on the local network get a player selector dialog with the start index, the
     * playback flag, the send-to key and the player type. The isPlaying flag is set before showing
     * it, so a second request while it is set is only logged. Every other device goes straight to
     * onPlayAction, and a null device does nothing.
     */
    protected void onPlayerSelectAction(int selectedItem, Boolean startPlayback, int playerType) {
        final IDevice selectedDevice = getDevice();

        if (selectedDevice != null) {
            if (selectedDevice.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)
                    && PlayerFragment.isOnLocalNetwork(selectedDevice)) {
                if (isPlaying) {
                    logger.debug(":onPlayerSelectAction - action ignored");
                } else {
                    isPlaying = true;
                    SPCPlayerSelectorFragment newFrag = new SPCPlayerSelectorFragment();
                    newFrag.setStartIndex(selectedItem);
                    newFrag.setStartPlayback(startPlayback);
                    Bundle args = new Bundle();
                    args.putString("sendto_diag_frag_key", getSendToDialogFragValue());
                    args.putInt("PLAYER_CONTROLLER_TYPE", playerType);
                    newFrag.setArguments(args);
                    FragmentManager fm = getActivity().getFragmentManager();
                    newFrag.show(fm, "spc_selector_dialog");
                }
            } else {
                onPlayAction();
            }
        }
    }

    protected void prepareSelectAllCell() {
    }

    protected void onPlayAction() {
        Log.i("VerificationLog", "onPlay");
    }

    /**
     * The empty views are shown only when an adapter has finished loading, it holds no rows, and
     * the device is not syncing; in every other case they are hidden and their animation is
     * stopped. Web storage gets a message formatted with the device name.
     */
    protected void setEmptyListView() {
        View main = getView();
        if ((main == null) || (getActivity() == null)) {
            logger.debug("Null view!");
            return;
        }

        ImageView imageview = (ImageView) getView().findViewById(R.id.empty_list_icon);
        TextView text1 = (TextView) getView().findViewById(R.id.empty_list);
        TextView text2 = (TextView) getView().findViewById(R.id.empty_list_text2);

        final ContentListAdapter contentListAdapter = getContentListAdapter();

        if ((contentListAdapter != null) && contentListAdapter.isDataLoaded() && (contentListAdapter.getCount() == 0) && (!device.isSyncing())) {

            text1.setText(R.string.no_saved_content);
            if (isWebStorage) {
                text2.setText(String.format(getString(R.string.loads_only_contents_do_not_show_again_notification), getDevice().getDisplayName()));
            } else {
                text2.setText(R.string.list_device_4_1);
            }

            // Fades in only when the icon was not already visible, so repeated refreshes of an
            // empty list do not restart the animation.
            if (imageview.getVisibility() != View.VISIBLE) {
                animateEmptyView(imageview, text1, text2);
            }
            imageview.setVisibility(View.VISIBLE);
            text1.setVisibility(View.VISIBLE);
            text2.setVisibility(View.VISIBLE);

        } else {
            clearAnimiationEmptyView(imageview, text1, text2);
            imageview.setVisibility(View.GONE);
            text1.setVisibility(View.GONE);
            text2.setVisibility(View.GONE);
        }
    }

    /**
     * One AnimationSet instance drives all three views, so it is cancelled and reset before reuse
     * and restarted with a 500 ms delay.
     */
    protected void animateEmptyView(View v1, View v2, View v3) {
        if (emptyViewAnim != null) {
            emptyViewAnim.cancel();
            emptyViewAnim.reset();
            emptyViewAnim.setStartOffset(500L);
            emptyViewAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            v1.startAnimation(emptyViewAnim);
            v2.startAnimation(emptyViewAnim);
            v3.startAnimation(emptyViewAnim);
        }
    }

    /**
     * Relies on emptyViewAnim having been created in onCreate, since it is cancelled without a
     * null check.
     */
    protected void clearAnimiationEmptyView(View v1, View v2, View v3) {
        emptyViewAnim.cancel();
        v1.clearAnimation();
        v2.clearAnimation();
        v3.clearAnimation();
    }

    /**
     * Unlike setEmptyListView it does not check for a missing view, so it may be called only while
     * the view exists.
     */
    protected void removeEmptyListView() {
        ImageView imageview = (ImageView) getView().findViewById(R.id.empty_list_icon);
        TextView text1 = (TextView) getView().findViewById(R.id.empty_list);
        TextView text2 = (TextView) getView().findViewById(R.id.empty_list_text2);

        clearAnimiationEmptyView(imageview, text1, text2);
        imageview.setVisibility(View.GONE);
        text1.setVisibility(View.GONE);
        text2.setVisibility(View.GONE);
    }

    /**
     * Hook run after the edit flag changes; an override that does not call super leaves the
     * navigation mode and empty views as they were.
     */
    protected void editingChanged(boolean isEditingBeingTurnedOn) {
        setupViewState();
    }

    @Override
    public ListView getListView() {
        // ListFragment throws when its content view is missing, so callers here get null before
        // the view is created or after it is destroyed.
        return (getView() == null) ? null : super.getListView(); // Prevent
        // NPE
        // assert...
    }

    /**
     * A delay of zero or less scrolls at once; otherwise the scroll is posted on mHandler and
     * skipped at run time if the list is gone by then.
     */
    public void setScrollTop(int delayInMS) {
        if (delayInMS <= 0) {
            setScrollTop();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScrollTop();
                }
            }, delayInMS);
        }
    }

    private void setScrollTop() {
        ListView lv = getListView();
        if (lv != null) {
            lv.setSelectionFromTop(0, 0);
        }
    }

    protected int getFirstVisiblePosition(ListView list) {
        // Both visible-position helpers return -1 when there is no list.
        return (list != null) ? list.getFirstVisiblePosition() : -1;
    }

    protected int getLastVisiblePosition(ListView list) {
        // Header rows are subtracted and the result is kept at -1 or more; for example a last
        // position of 10 with two headers gives 8.
        return (list != null) ? Math.max(-1, list.getLastVisiblePosition() - list.getHeaderViewsCount()) : -1;
    }

    /**
     * Forwards the selection count and the select-all state to a ContentsActivity host; other
     * hosts are ignored.
     */
    protected void updateSelection(int count, boolean isAll) {
        Activity activity = getActivity();
        if (activity instanceof ContentsActivity) {
            ((ContentsActivity) activity).updateSelectionCount(this, count, isAll);
        }
    }

    abstract public ContentAdapter<?> getContentAdapter();

    abstract protected ContentListAdapter getContentListAdapter();

    abstract protected ContextItemType getContextItemType(final View v);

    public IDevice getDevice() {
        return device;
    }

    abstract protected String getSendToDialogFragValue();

    /**
     * For every Device in the data model, copies the current network mode into both its previous
     * mode and its for-all-contents mode; isOfflineContent later reads the latter.
     */
    protected void setDevicePreviousNetworkMode() {
        IDataModel dataModel = DataModel.getInstance();
        for (IDevice device : dataModel.getDevices()) {
            if (device instanceof Device) {
                ((Device) device).setDevicePreviousNetworkMode(device.getDeviceNetworkMode());
                ((Device) device).setDeviceNetworkModeForAllContents(device.getDeviceNetworkMode());
            }
        }
    }

    protected String getPlayerToastedPrefKey() {
        return null;
    }

    abstract protected int getMediaType();

    protected boolean isAttachmentMode() {
        return mAttachmentMode != AttachmentActivity.ATTACH_MODE_NONE;
    }

    abstract protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory analyticsCategory, IDevice deviceObject);

    /**
     * Filled in by subclasses through setSortByChoiceList. A choice list of 0 means no sort
     * dialog; the default selection of -1 matches no row, so no radio button starts checked; a
     * title of 0 keeps the layout's title.
     */
    protected class SortByDialogValues {
        public int sortByChoiceList = 0;
        public int sortByCurrentSelection = -1;
        public int sortByDialogTitle = R.string.app_menu_sort;
    }

    protected void setSortByChoiceList(SortByDialogValues values) {

    }

    protected void onSortByChoiceMade(int which) {

    }

    /**
     * Not offered while editing. Each row's click reports its position through onSortByChoiceMade
     * and closes the dialog, while the cancel button only dismisses it.
     */
    protected void showSortByDialog() {

        if (!isEditing()) {
            final SortByDialogValues sortByValues = new SortByDialogValues();
            setSortByChoiceList(sortByValues);

            if (sortByValues.sortByChoiceList != 0) {
                final String sortlist[] = getResources().getStringArray(sortByValues.sortByChoiceList);
                final android.view.View customChoiceView = android.view.View.inflate(getActivity(), R.layout.custom_alert_dialog_single_choice, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = (TextView) customChoiceView.findViewById(R.id.title);
                ListView listview = (ListView) customChoiceView.findViewById(R.id.list);
                // Lets Enter or D-pad centre click the selected row, so keyboard users reach the
                // same handler as touch; returning false leaves default key handling in place.
                listview.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
                            final ListView listView = (ListView) v;
                            final View selectedView = listView.getSelectedView();
                            if (selectedView != null) {
                                selectedView.performClick();
                            }
                        }
                        return false;
                    }
                });
                Button cancelBtn = (Button) customChoiceView.findViewById(R.id.cancel_button);
                final SortListAdapter sortListAdapter = new SortListAdapter(getActivity(), sortlist);
                sortListAdapter.setCurrentSortType(sortByValues.sortByCurrentSelection);
                listview.setAdapter(sortListAdapter);
                builder.setView(customChoiceView);
                final AlertDialog dialog = builder.create();
                // The adapter needs the dialog so that its row click listener and detach check can
                // dismiss it.
                sortListAdapter.setDialog(dialog);

                if (sortByValues.sortByDialogTitle != 0) {
                    title.setText(sortByValues.sortByDialogTitle);
                }

                cancelBtn.setText(R.string.common_popup_cancel);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                showDialog(dialog);
            }
        }
    }

    /**
     * Backs the sort dialog's single-choice list. Rows show a radio button checked for the current
     * sort position; setDialog must be called before any row is clicked.
     */
    private class SortListAdapter extends BaseAdapter {
        private Context mContext = null;
        private ArrayList<String> sortlist = null;
        private AlertDialog dialog;

        private int currentSortPosition = 0;

        public SortListAdapter(Context ctx, String[] list) {
            mContext = ctx;
            setSortList(list);
        }

        private void setSortList(String[] list) {
            sortlist = new ArrayList<String>();
            for (String str : list) {
                sortlist.add(str);
            }
        }

        public void setDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public int getCount() {

            return sortlist.size();
        }

        @Override
        public String getItem(int position) {

            return sortlist.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (sortlist == null || (sortlist.size() == 0)) {
                return v;
            }

            // Reuses a recycled row when one is offered and inflates a new one only otherwise.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.custom_alert_dialog_sortlist_item, null);
            }
            v = convertView;
            String item = sortlist.get(position);

            TextView tv = (TextView) v.findViewById(R.id.sort_text);
            RadioButton rb = (RadioButton) v.findViewById(R.id.sort_radio_btn);
            // The radio button is not focusable, so the row itself takes focus and clicks.
            rb.setFocusable(false);

            if (currentSortPosition == position) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }

            tv.setText(item);
            // The position is stored on the view and read back in the listener because recycled
            // rows are rebound to different positions.
            v.setTag(position);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = (Integer) v.getTag();
                    onSortByChoiceMade(pos);
                    dialog.dismiss();
                }
            });

            // Each bound row schedules a check 300 ms later that dismisses the dialog if the
            // fragment is no longer attached.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity as = getActivity();
                    if (as == null) {
                        dialog.dismiss();
                    }
                }
            }, 300);
            return v;
        }

        public void setCurrentSortType(int type) {
            currentSortPosition = type;
        }

    }

    protected void setListviewHoverEnable(boolean shouldEnable) {
        // Subclasses that manage hover on their list view override this.
    }

    @Override
    public void onPageSelected(ContentsActivity.ContentsPageInterface previous, boolean restoring) {
        // Acts only while started; the media type is read on the calling thread, and the SDK calls
        // that set sync priority and report usage run in the background.
        if (isStarted()) {
            setPageSelected(true);
            final Context context = getActivity();
            if (context != null) {
                final int mediaType = getMediaType();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        SlinkNetworkManager.getInstance(context).setSyncMediaPriority(mediaType);
                        SlinkFrameworkUserPortal.getInstance(context).reportUsageStat(mediaType);
                        return null;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onPageUnselected(boolean hiding) {
        if (isStarted()) {
            setPageSelected(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Send-to clears the waiting flag and then falls through to the delete handling.
            case SEND_TO_ACTIVITY_RESULT:
                isWaitingForActivityResult = false;
                // Intentional pass through
            case DELETE_ACTIVITY_RESULT:
                // A successful result while editing leaves edit mode through onBackPressed.
                if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) && isEditing()) {
                    onBackPressed();
                }
                break;
            // In the attachment flow a successful pick is returned to the host's caller and the
            // host finishes.
            case GET_CONTENT_ACTIVITY_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // Send result back to calling activity
                    getActivity().setResult(resultCode, data);
                    // Attachment complete, finish
                    getActivity().finish();
                }
                break;
            // Share and player results, like any unknown code, go to the default handling.
            case SHARE_VIA_ACTIVITY_RESULT:
            case PLAYER_ACTIVITY_RESULT:
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Read and written by onStart, onStop and the page callbacks to avoid selecting or unselecting
     * twice.
     */
    boolean isPageSelected() {
        return isPageSelected;
    }

    void setPageSelected(boolean isPageSelected) {
        this.isPageSelected = isPageSelected;
    }

    /**
     * @return the isStarted
     */
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * @param isStarted to set
     *                  the isStarted
     */
    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    /**
     * The request code is the string resource of the dialog that produced the result; only
     * positive answers act. Delete runs onDeleteAction(false), and the no-Wi-Fi dialog opens the
     * system Wi-Fi picker.
     */
    @Override
    public void onDialogResult(int requestCode, int which, Bundle extras) {
        switch (requestCode) {
            case R.string.option_delete:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onDeleteAction(false);
                }
                break;
            case R.string.dlna_device_list_no_wifi:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                }
                break;
            default:
                // Do Nothing.
                break;
        }
    }

    /**
     * DISABLED is used for the edit button when the list has no items.
     */
    public static enum MenuState {
        VISIBLE, DISABLED, GONE
    }

    /**
     * Tracks why the progress overlay is shown as a bitmask of reasons; the overlay stays while
     * any bit is set. Only the SYNCING bit carries a message. As a Runnable it clears the
     * DISMISS_TIMEOUT bit when its timeout fires.
     */
    public class LoadingProgressManager implements Runnable {

        /**
         * Each flag is a distinct power of two so that several reasons can be combined with
         * bitwise OR.
         */
        public static final int FLAG_NONE = 0;
        public static final int FLAG_LOADING_CONTENT = 1;
        public static final int FLAG_LOADING_DISMISS_TIMEOUT = 1 << 1;
        public static final int FLAG_LOADING_SYNCING = 1 << 2;
        public static final int FLAG_LOADING_GENERAL_WORKING = 1 << 3;

        private int mFlags = FLAG_NONE;
        private String mMsg = null;

        /**
         * Clears every bit and cancels any pending timeout without touching the views; the next
         * updateViewStates call hides the overlay.
         */
        public void reset() {
            mFlags = FLAG_NONE;
            getHandler().removeCallbacks(this);
        }

        @Override
        public void run() {
            hideLoading(FLAG_LOADING_DISMISS_TIMEOUT);
        }

        /**
         * Views update only when a new bit is added or the syncing message changes. For example,
         * with CONTENT (1) set, showing SYNCING (4) with a message gives 5 and an update, while
         * repeating the same call changes nothing. A timeout counts only alongside
         * DISMISS_TIMEOUT, and posting it removes any earlier one, so the latest timeout wins.
         */
        public void showLoading(int flag, String msg, long msTimeout) {
            int newFlags = mFlags | flag;
            boolean doViewUpdate = newFlags != mFlags;
            isLoadingProgress = true;
            if ((flag & FLAG_LOADING_SYNCING) != 0) {
                doViewUpdate |= !StringUtils.equals(msg, mMsg);
                mMsg = msg;
            }
            if ((flag & FLAG_LOADING_DISMISS_TIMEOUT) == 0) {
                msTimeout = 0L;
            }
            if (doViewUpdate) {
                mFlags = newFlags;
                updateViewStates();
            }
            if (msTimeout > 0L) {
                getHandler().removeCallbacks(this);
                getHandler().postDelayed(this, msTimeout);
            }
        }

        /**
         * Tells a ContentsActivity host that loading finished even when the bit was not set. For
         * example, with 5 set, hiding SYNCING leaves 1 and clears the message, so the overlay
         * stays but shows the spinner instead of text.
         */
        public void hideLoading(int flag) {
            int newFlags = mFlags & ~flag;
            boolean doViewUpdate = newFlags != mFlags;

            isLoadingProgress = false;
            ContentsActivity parent = (ContentsActivity) getActivity();
            if (parent != null) {
                parent.setFinishLoading(true);
            }
            if (doViewUpdate) {
                // The stored message belongs to SYNCING and is dropped when that bit is cleared.
                if ((flag & FLAG_LOADING_SYNCING) != 0 && (mFlags & FLAG_LOADING_SYNCING) != 0) {
                    mMsg = null;
                }
                mFlags = newFlags;
                updateViewStates();
            }
        }

        /**
         * Needs all three overlay views to exist, otherwise it does nothing. With no bits set,
         * everything is hidden; with a message the toast text and overlay show while the spinner
         * hides; otherwise the spinner and overlay show. The clickable overlay consumes touches so
         * they do not reach the list beneath it.
         */
        public void updateViewStates() {
            View main = getView();
            if (main != null) {
                View v1 = main.findViewById(R.id.toast_progressbar_layout);
                View v2 = main.findViewById(R.id.progressbar);
                View v3 = main.findViewById(R.id.toast_top_overlay);
                if (v1 != null && v2 != null && v3 != null) {
                    if (mFlags == FLAG_NONE) {
                        v1.setVisibility(View.GONE);
                        v2.setVisibility(View.GONE);
                        v3.setVisibility(View.GONE);
                    } else {
                        v3.setClickable(true);
                        if (mMsg != null) {
                            v2.setVisibility(View.GONE);
                            TextView textView = (TextView) main.findViewById(R.id.toast_message);
                            textView.setText(mMsg);
                            v1.setVisibility(View.VISIBLE);
                            v3.setVisibility(View.VISIBLE);
                        } else {
                            v1.setVisibility(View.GONE);
                            v3.setVisibility(View.VISIBLE);
                            v2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
}
