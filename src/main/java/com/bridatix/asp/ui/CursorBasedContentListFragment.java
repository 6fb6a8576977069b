/*
 * Shows a list of media items backed by a cursor-based ContentAdapter, and keeps the list's scroll
 * position, selection and loading indicators in step with that adapter's data loads. The fragment
 * owns the adapter: it restores or creates it in onCreate and registers the inner
 * CursorBasedContentAdapter as its listener in onActivityCreated. It pauses notifications in
 * onStop and while editing, resumes them in onStart or on leaving edit mode, and deregisters and
 * destroys the adapter in onDestroy. Each reload follows one path: onDataSetChanged shows the
 * content spinner and saves the scroll position, loadData runs, and onDataLoaded or onLoadFailed
 * hides the spinner. onDataLoaded also restores the position from the shared savedScroll fields.
 * Player launch, send-to, share and delete sizing all work from filtered adapters or the selection
 * cursor of the same adapter.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.common.content.TwSidebarIndexer;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.PlayerConstants;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.android.touchwiz.widget.TwLangIndexScrollView;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment that contains a content list backed by a cursor-based content adapter.
 */
public abstract class CursorBasedContentListFragment extends ContentListFragment {
    private static final Logger logger = LoggerFactory.getLogger(CursorBasedContentListFragment.class);

    /**
     * Key under which onShareAction puts the current device's id into the share intent.
     */
    public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

    protected static final String[] FIELD_IDS_NORMAL = new String[] { "_id", };
    protected static final int[] FIELD_TYPES_NORMAL = new int[] { Cursor.FIELD_TYPE_INTEGER, };
    /**
     * Projections that use "*" plus this count return each row's columns together with a "_count"
     * column.
     */
    protected static final String DEFAULT_COUNT_DEF = "COUNT(*) AS _count";
    protected static final String[] PROJECTION_WITH_COUNT = new String[] { "*", DEFAULT_COUNT_DEF };

    protected static final String NUM_DEVICES = "num_devices";
    /**
     * Counts distinct device ids into a column named by NUM_DEVICES, so a grouped query can tell
     * how many devices hold the same item.
     */
    protected static final String NUM_DEVICES_DEF = "COUNT(DISTINCT device_id) AS " + NUM_DEVICES;

    /**
     * Null until onCreate, which fills it from saved state or from
     * instantiateDefaultContentAdapter; every lifecycle method after onCreate dereferences it
     * without a null check.
     */
    private ContentAdapter<?> contentAdapter = null;

    private static final String SAVE_STATE_SCROLL_TOP = "SAVE_STATE_SCROLL_TOP";
    private static final String SAVE_STATE_SCROLL_Y = "SAVE_STATE_SCROLL_Y";
    private static final String SAVE_STATE_SCROLL_ORIENTATION = "SAVE_STATE_SCROLL_ORIENTATION";

    /**
     * Shared between retainListViewPosition, which records them, and setListViewPosition, which
     * consumes and resets them; they are also saved and restored across instance state.
     */
    protected boolean savedScrollAtTop = false;
    protected int savedScrollY = 0;
    protected int savedScrollOrientation = 0;

    protected int imageSize; // Size of the thumbnails

    /**
     * Set by the first startPlayer call and cleared only in onResume, so further startPlayer calls
     * before the next resume do nothing.
     */
    protected boolean consecutivelyTouchcheck = false;

    @Override
    public ContentAdapter<?> getContentAdapter() {
        return contentAdapter;
    }

    /**
     * The lifecycle methods pass its result to register, pause, resume and deregister in separate
     * calls, so it has to return the same listener instance each time for those calls to match up.
     */
    protected abstract CursorBasedContentAdapter getCursorBasedContentAdapter();

    /**
     * Returns whether a load is needed: searchContent calls loadData only when this returns true,
     * and onActivityCreated calls it with null before the first load.
     */
    protected abstract boolean prepareContentAdapter(String filterString);

    @Override
    protected abstract void logAnalyticsDataForSending(final AnalyticsLogger.AnalyticsCategory category, final IDevice device);

    /**
     * Used only when no adapter came back from the saved instance state.
     */
    protected abstract ContentAdapter<?> instantiateDefaultContentAdapter();

    /**
     * Bridges the fragment's ContentAdapter to the ListView. It answers counts and selection
     * queries from the adapter, and it reacts to the adapter's invalidate, changed, loaded and
     * failed callbacks by saving and restoring the scroll position and toggling loading
     * indicators.
     */
    abstract static class CursorBasedContentAdapter extends ContentListFragment.ContentListAdapter implements ContentAdapter.ContentAdapterListener {

        protected final CursorBasedContentListFragment cursorFragment;
        /**
         * Whether the list had rows just before the last invalidation, compared in onDataLoaded to
         * decide if the options menu must be rebuilt.
         */
        private boolean hadItems = false;
        /**
         * One-shot flag: the next invalidation jumps to the top instead of keeping the current
         * scroll position, then the flag clears itself.
         */
        private boolean scrollToTopOnDataLoad = false;

        public CursorBasedContentAdapter(CursorBasedContentListFragment fragment) {
            super(fragment);
            this.cursorFragment = fragment;
        }

        protected final ContentAdapter<?> getContentAdapter() {
            return cursorFragment.getContentAdapter();
        }

        @Override
        public int getCount() {
            return cursorFragment.getContentAdapter().getCount();
        }

        @Override
        public int getNumItemsSelected() {
            int numberOfSelectedItems = 0;
            // In edit mode the count is the number of multi-selected rows; outside it, a single
            // selected row (index 0 or above) counts as 1 and none as 0.
            if (cursorFragment.contentAdapter.isEditing()) {
                numberOfSelectedItems = cursorFragment.contentAdapter.getNumRowsMultiSelected();
            } else {
                if (cursorFragment.contentAdapter.getSingleSelectedRow() >= 0) {
                    numberOfSelectedItems = 1;
                }
            }

            return numberOfSelectedItems;
        }

        public void scrollToTopOnDataLoad() {
            this.scrollToTopOnDataLoad = true;
        }

        @Override
        public boolean isDataLoaded() {
            return this.cursorFragment.contentAdapter.isDataLoaded();
        }

        @Override
        public void onDataSetInvalidated(ContentAdapter<?> adapter) {
            // Records the row count before the data goes away, so onDataLoaded can tell whether
            // the list went from empty to non-empty or back.
            hadItems = getCount() > 0;
            // A pending scroll-to-top request overrides the saved position; otherwise the current
            // position is captured, but only while the fragment still has a view.
            if (this.scrollToTopOnDataLoad) {
                this.scrollToTopOnDataLoad = false;
                cursorFragment.savedScrollAtTop = true;
                cursorFragment.savedScrollY = 0;
                cursorFragment.savedScrollOrientation = fragment.getCurrentOrientation();
            } else {
                if (fragment.getView() != null){
                	  ListView listView = fragment.getListView();
                  	if (listView != null){
                  		retainListViewPosition(listView);
                  	}
                }
            }

            notifyDataSetInvalidated();
        }

        @Override
        public void onDataLoaded(ContentAdapter<?> adapter) {
            // hasItems is read before the view is refreshed so it can be compared with hadItems
            // from the matching invalidation.
            final boolean hasItems = getCount() > 0;
            notifyDataSetChanged();
            if (fragment.getView() != null){
            	ListView listView = fragment.getListView();
	            if (listView != null) {
	                setListViewPosition(listView);
	            }
            }

            // Hides loading indicator 1, which was shown by showLoading(FLAG_LOADING_CONTENT) before each loadData
            // call. onLoadFailed hides the same one.
            fragment.hideLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
            // Runs after the content spinner is hidden so that an empty list on a syncing device
            // switches to the syncing indicator.
            cursorFragment.hideIfNotFirstSync();

            fragment.setupViewState();
            // if we now have items (or now don't) but we didn't (or did) previously, then update menu item
            if ((hasItems != hadItems) && cursorFragment.getMenuVisibility() && cursorFragment.getActivity() != null) {
                cursorFragment.getActivity().invalidateOptionsMenu();
            }
            // The index view depends on the row count and the section adapter, so it is rebuilt
            // after every load.
            cursorFragment.initTwScrollIndex();
        }

        @Override
        public void onDataSetChanged(ContentAdapter<?> adapter) {
            // While editing, changes are ignored here so the user's selection is not wiped by a
            // reload; editingChanged reloads afterwards if notifications were missed.
            if (!adapter.isEditing()) {
                fragment.showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                if (cursorFragment.getListView() != null) {
                    // The position must be captured before loadData replaces the data, or
                    // setListViewPosition in onDataLoaded would have nothing to restore.
                    retainListViewPosition(cursorFragment.getListView());
                }
                adapter.loadData();
            }
        }

        @Override
        public void onLoadFailed(ContentAdapter<?> adapter) {
            fragment.hideLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
        }

        @Override   
        protected void setAllSelected(boolean isSelected) {
            // On the all-devices view, select-all marks only rows that are not offline, so
            // setRowMultiSelected is called per row and the selection summary is updated by hand;
            // deselecting, or any other device, uses the adapter's bulk call.
            if (cursorFragment.getDevice().isAllDevicesDevice() && isSelected) {
                for (int i = 0; i < cursorFragment.getContentAdapter().getCount(); i++) {
                    cursorFragment.getContentAdapter().setRowMultiSelected(i, !isOfflineContent(cursorFragment.getContentAdapter(), i));
                }
                cursorFragment.updateSelection(getContentAdapter().getNumRowsMultiSelected(), getContentAdapter().isAllSelected());
            } else {
                cursorFragment.contentAdapter.setAllRowsMultiSelected(isSelected);
            }
        }

        /**
         * Identity mapping here; an adapter whose list rows don't line up one-to-one with cursor
         * rows has to override both translate methods and keep them inverse, since the position
         * code converts in both directions.
         */
        protected int translateAdapterPosToCursorPos(int adapterPos) {
            return adapterPos;
        }

        protected int translateCursorPosToAdapterPos(int cursorPos) {
            return cursorPos;
        }

        @Override
        protected void retainListViewPosition(ListView list) {
            // Saves enough to put the anchor row back at the same pixel offset: whether the list
            // is at the top, the list's orientation, and the anchor row's distance from the list's
            // top edge.
            if (list != null && getContentAdapter().isDataLoaded()) {
                ListView listView = list;
                int firstVisiblePosition = fragment.getFirstVisiblePosition(listView);
                int lastVisiblePosition = fragment.getLastVisiblePosition(listView);

                // Scrolled to the very top with no single selection is stored simply as "at top",
                // with no pixel offset.
                if ((firstVisiblePosition == 0) && (getContentAdapter().getSingleSelectedRow() < 0)) {
                    cursorFragment.savedScrollAtTop = true;
                    cursorFragment.savedScrollY = 0;
                    cursorFragment.savedScrollOrientation = fragment.getCurrentOrientation();
                } else if (firstVisiblePosition >= 0 && lastVisiblePosition >= 0) {
                    // The single selected row is the anchor when visible; otherwise the first
                    // visible row becomes the anchor and is also written back as the selection, so
                    // setListViewPosition finds it after the reload.
                    int baseRow = translateCursorPosToAdapterPos(getContentAdapter().getSingleSelectedRow());
                    if (baseRow < firstVisiblePosition || baseRow > lastVisiblePosition) {
                        // if the row is not visible then just use the first visible item
                        baseRow = firstVisiblePosition;
                        getContentAdapter().setSingleSelectedRow(translateAdapterPosToCursorPos(baseRow));
                    }

                    // The orientation is kept so setListViewPosition can drop the pixel offset if
                    // the screen rotates before the restore.
                    cursorFragment.savedScrollOrientation = fragment.getResources().getConfiguration().orientation;
                    cursorFragment.savedScrollAtTop = false;

                    // determine position of base row from top of listview
                    View itemView = fragment.getListItemViewForPosition(baseRow);
                    if (itemView != null) {
                        // Offset is row top minus list top in window coordinates; for example a
                        // row at y 380 in a list whose top is at y 200 gives savedScrollY 180.
                        int[] location = new int[2];
                        itemView.getLocationInWindow(location); // get top of row in window
                                                                // coordinates
                        cursorFragment.savedScrollY = location[1]; // location[] are the x,y
                        list.getLocationInWindow(location); // get top of listview in window
                        cursorFragment.savedScrollY -= location[1]; // coordinates
                    } else {
                        // base row is not in list view, for now just scroll to the top
                        cursorFragment.savedScrollY = 0;
                    }
                }
            }
        }

        @Override
        protected void setListViewPosition(ListView list) {
            // Restores what retainListViewPosition saved, after a load; the anchor is the single
            // selected row translated to a list position, or -1 when nothing is selected.
            if (list != null && getContentAdapter().isDataLoaded()) {
                // determine which row is selected
                // if the current position is out of the current range of visible positions then
                // center list
                // around selected row
                final int baseRow;
                if (getContentAdapter().getSingleSelectedRow() >= 0) {
                    baseRow = translateCursorPosToAdapterPos(getContentAdapter().getSingleSelectedRow());
                } else {
                    baseRow = -1;
                }

                ListView listView = list;
                int firstVisiblePosition = fragment.getFirstVisiblePosition(listView);
                int lastVisiblePosition = fragment.getLastVisiblePosition(listView);

                // "At top" wins over any anchor row and is consumed once here.
                if (cursorFragment.savedScrollAtTop) {
                    listView.setSelection(0);
                    cursorFragment.savedScrollAtTop = false;
                } else if (baseRow >= 0) {
                    // The list is only moved when the anchor row is off screen, so a row that
                    // stayed visible through the reload does not make the list jump.
                    if (baseRow < firstVisiblePosition || baseRow > lastVisiblePosition) {
                        // After a rotation the row heights and list height differ, so the saved
                        // pixel offset is dropped and the row is placed at the top.
                        if (cursorFragment.savedScrollOrientation != fragment.getCurrentOrientation()) {
                            cursorFragment.savedScrollY = 0;
                        }
                        listView.setSelectionFromTop(baseRow, cursorFragment.savedScrollY);
                        // Offset and orientation are reset after use so a later load does not
                        // reapply a stale offset.
                        cursorFragment.savedScrollY = 0;
                        cursorFragment.savedScrollOrientation = 0;
                    }
                }
            }
        }

        @Override
        protected boolean isAllSelected() {
            boolean allSelected;
            // With 10 rows of which 3 are offline, all is selected only when the selection cursor
            // holds 7 rows; if every row is offline, nothing counts as all selected.
            if (cursorFragment.getDevice().isAllDevicesDevice()) {
                // For All devices, offline content can't be selected, so ALL is selected
                // only when every online item is in the selection cursor.
                int numberOfOfflineContents = 0;
                for (int i = 0; i < getContentAdapter().getCount(); i++) {
                    if (isOfflineContent(getContentAdapter(), i)) {
                        numberOfOfflineContents += 1;
                    }
                }

                if (getContentAdapter().getCount() != numberOfOfflineContents) {
                    if ((getContentAdapter().getCount() - numberOfOfflineContents) == getContentAdapter().getSelectionCursor().getCount()) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                } else {
                    allSelected = false;
                }
            } else {
                allSelected = getContentAdapter().isAllSelected();
            }
            return allSelected;
        }

        @Override
        public void searchContent(String filterString) {
        	// Filters the adapter for the search text and reloads only if preparation reports that
        	// a load is needed.
        	if (cursorFragment.prepareContentAdapter(filterString)) {
        		getContentAdapter().loadData();
        	}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnail size in pixels, read once per fragment creation from the dimension resource.
        this.imageSize = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);

        // restore relevant values from saved instance state
        if (savedInstanceState != null) {
            // The adapter itself is restored from the same key that onSaveInstanceState writes, so
            // the two keys must stay identical.
            this.contentAdapter = savedInstanceState.getParcelable("mfl_CONTENT_ADAPTER");
            this.savedScrollAtTop = savedInstanceState.getBoolean(SAVE_STATE_SCROLL_TOP, false);
            this.savedScrollOrientation = savedInstanceState.getInt(SAVE_STATE_SCROLL_ORIENTATION, 0);
            this.savedScrollY = savedInstanceState.getInt(SAVE_STATE_SCROLL_Y, 0);
        }

        // Falls back to a fresh adapter when there was no saved state or nothing was stored under
        // the key.
        if (this.contentAdapter == null) {
            this.contentAdapter = instantiateDefaultContentAdapter();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The context must be set before the listener is registered and before any load.
        this.contentAdapter.initContext(getActivity());

        // registerListener reports whether the data changed while no listener was registered; that
        // forces a reload even if data is already loaded.
        final boolean changedSinceDeregister = this.contentAdapter.registerListener(getCursorBasedContentAdapter(), 5000L, 0L);
        prepareContentAdapter(null);
        // The spinner is shown before loadData so the same flag can be hidden by onDataLoaded or
        // onLoadFailed.
        if (!contentAdapter.isDataLoaded() || changedSinceDeregister) {
            showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
            this.contentAdapter.loadData();
        }
        // When cached data is already present, the index view is built now, because no
        // onDataLoaded may follow.
        if (contentAdapter.isDataLoaded()) {
            initTwScrollIndex();
        }
        setDevicePreviousNetworkMode();
    }

    protected void setDefaultMultiSelectedListener(ListView tlistView, int style) {
        // Style 0 turns drag multi-select off and removes the listener; any other value enables it
        // with a listener that collects the dragged rows and applies them when the drag stops.
        if (style == 0) {
            // disable drag
            TwMultiSelect.setEnableDragBlock(tlistView, false);
            TwMultiSelect.setListener(tlistView, null);
        } else {
            // enable drag
            TwMultiSelect.setEnableDragBlock(tlistView, true);
            TwMultiSelect.setListener(tlistView, new TwMultiSelect.Listener() {
                // Row positions collected during one drag; it starts with the existing selection
                // when editing, and each touched row toggles in or out.
                ArrayList<Integer> mTwDragSelectedItemArray = new ArrayList<Integer>();
                // Orientation at drag start, compared at drag stop; -1 until a drag starts with an
                // activity present.
                int orientation = -1;
                @Override
                public void OnTwMultiSelectStart(int e_x, int e_y) {
                    if (getActivity() != null) {
                        orientation = UiUtils.getScreenOrientation(getActivity());
                    }
                    // Seeding the list with the current selection lets a drag extend or toggle the
                    // existing selection instead of replacing it.
                    if (isEditing()) {
                        int[] selected = getContentAdapter().getAllSelectedRows();
                        logger.debug("OnTwMultiSelectStart {} selected", Arrays.toString(selected));
                        for (int i : selected) {
                            mTwDragSelectedItemArray.add(i);
                        }
                    }
                }

                @Override
                public void OnTwMultiSelectStop(int e_x, int e_y) {
                    // A rotation during the drag discards the collected rows, since positions from
                    // the old layout may no longer match.
                    if ((getActivity() != null) && (orientation != UiUtils.getScreenOrientation(getActivity()))) {
                        mTwDragSelectedItemArray.clear();
                        return;
                    }
                    if (getContentListAdapter().hasSelectableFiles()) {
                        String selectedPositions = "";
                        // A drag outside edit mode that touched rows switches the activity into
                        // edit mode first.
                        if (!isEditing() && mTwDragSelectedItemArray.size() > 0) {
                            ((ContentsActivity)getActivity()).getActivityEditMode();
                        }
                        // All rows are cleared and then only the collected ones set, so the
                        // collected list becomes the full selection.
                        getContentAdapter().setAllRowsMultiSelected(false);
                        for (Integer v : mTwDragSelectedItemArray) {
                            getContentAdapter().setRowMultiSelected(v.intValue(), true);
                            // Builds a comma-separated log string, e.g. rows 2 and 5 give "2, 5".
                            selectedPositions = selectedPositions.isEmpty() ? selectedPositions : (selectedPositions + ", ");
                            selectedPositions = selectedPositions + v.intValue();
                        }
                        logger.info("OnTwMultiSelectStop [{}] selected", selectedPositions);
                        // The list is redrawn and the selection summary updated only after every
                        // row has been set.
                        getContentListAdapter().reloadListView(true);
                        updateSelection(getContentListAdapter().getNumItemsSelected(), getContentListAdapter().isAllSelected());
                    }
                    mTwDragSelectedItemArray.clear();
                }

                @Override
                public void onTwMultiSelected(AdapterView<?> parent, View view, int position, long id, boolean isShiftpress, boolean isCtrlpress, boolean isPenpress) {
                    logger.debug("onTwMultiSelected call position = " + position + ",  PenPress is = " + isPenpress);

                    // Positions from the list view include leading header rows; with a first item
                    // index of 1, raw position 5 becomes adapter row 4.
                    if (getContentListAdapter().getFirstItemIdex() > 0) {
                        position -= getContentListAdapter().getFirstItemIdex();
                    }

                    boolean result = false;
                    // On the all-devices view offline rows are skipped so they never enter the
                    // selection, matching setAllSelected and isAllSelected.
                    if (getDevice().isAllDevicesDevice()) {
                        ContentAdapter<?> contentAdapter = getContentAdapter();
                        result = getContentListAdapter().isOfflineContent(contentAdapter, position);
                    }
                    // A negative position, such as a header row, is ignored.
                    if (position >= 0) {
                        if (result == false) {
                            addDragItemToListArray(view, position);
                        }
                    }
                }

                private void addDragItemToListArray(View v, int position) {
                    // Removing by Integer.valueOf removes the value; remove(int) would instead
                    // remove by index.
                    if (mTwDragSelectedItemArray.contains(position)) {
                        mTwDragSelectedItemArray.remove(Integer.valueOf(position));
                    } else {
                        mTwDragSelectedItemArray.add(position);
                    }
                }
            });
        }
    }

    @Override
    protected void editingChanged(boolean isEditing) {
    	// The adapter's editing flag is set first, because onDataSetChanged and
    	// resumeDataSetChangedNotifications consult it.
    	this.contentAdapter.setIsEditing(isEditing);
    	CursorBasedContentAdapter listAdapter = this.getCursorBasedContentAdapter();
    	// Leaving edit mode resumes notifications, and if resume reports missed changes the data
    	// is reloaded with the spinner.
    	if (!isEditing && this.contentAdapter.resumeDataSetChangedNotifications(listAdapter)) {
    		logger.debug("Reloading data after coming out of edit mode.");
            showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
            this.contentAdapter.loadData();
    	} else if (isEditing) {
    		// Entering edit mode pauses change notifications so the list and its selection hold
    		// still while the user selects.
    		this.contentAdapter.pauseDataSetChangedNotifications(listAdapter);
    	}
        // The superclass is told after the adapter state is updated.
        super.editingChanged(isEditing);
    }

    protected String getOptionNameForColumn() {
        return "_display_name";
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart: notifications are paused while the fragment is not visible.
        this.contentAdapter.pauseDataSetChangedNotifications(getCursorBasedContentAdapter());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only if notifications resume with missed changes and the user is not editing; in
        // edit mode they stay paused until editingChanged resumes them.
        if (!this.contentAdapter.isEditing() && this.contentAdapter.resumeDataSetChangedNotifications(getCursorBasedContentAdapter())) {
            showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
            this.contentAdapter.loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates the syncing indicator, since the device may have started or stopped syncing
        // while the fragment was away.
        hideIfNotFirstSync();
        // A load started while the fragment was paused still needs its spinner when the fragment
        // comes back.
        if (this.contentAdapter.isLoading()) {
            showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
        }
        // Clears the player-launch guard set by startPlayer, allowing the next launch.
        consecutivelyTouchcheck = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The same keys are read back in onCreate; the adapter has to be Parcelable to survive
        // this round trip.
        savedInstanceState.putParcelable("mfl_CONTENT_ADAPTER", this.contentAdapter);

        savedInstanceState.putInt(SAVE_STATE_SCROLL_Y, this.savedScrollY);
        savedInstanceState.putInt(SAVE_STATE_SCROLL_ORIENTATION, this.savedScrollOrientation);
        savedInstanceState.putBoolean(SAVE_STATE_SCROLL_TOP, this.savedScrollAtTop);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before the adapter is destroyed so no callback reaches a
        // destroyed fragment.
        this.contentAdapter.deregisterListener(getCursorBasedContentAdapter());
        this.contentAdapter.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;

        // Done is handled here only in attachment mode; every other item, and Done outside
        // attachment mode, goes to the superclass.
        switch (item.getItemId()) {
            case R.id.option_done:
                if(isAttachmentMode()) {
                    startGetContentActivity();
                    bResult = true;
                }
                break;
            default:
                break;
        }

        if (!bResult) {
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    protected void startGetContentActivity() {
        // Writes the filtered selection into the intent as a media set and waits for the result
        // under GET_CONTENT_ACTIVITY_RESULT.
        SlinkMediaSet slinkMediaSet = getContentAdapter().createFilteredAdapter(true).createMediaSet();
       Intent intent = new Intent(getActivity().getApplicationContext(), GetContentHandlerActivity.class);
       slinkMediaSet.writeToIntent(intent);
       startActivityForResult(intent, GET_CONTENT_ACTIVITY_RESULT);
    }

    protected void startPlayer(int startItemIndex, String remoteDisplayId, int isFrom) {
        // The shorter overloads fill in a null filtered adapter and a null forcePause.
        startPlayer(startItemIndex, remoteDisplayId, (ContentAdapter<?>) null, isFrom);
    }

    protected void startPlayer(int startItemIndex, String remoteDisplayId, ContentAdapter<?> filtered, int isFrom) {
        startPlayer(startItemIndex, remoteDisplayId, filtered, null, isFrom);
    }

    protected void startPlayer(int startItemIndex, String remoteDisplayId, ContentAdapter<?> filtered,
            Boolean forcePause, int isFrom) {
        // The first call sets the guard and later calls do nothing until onResume clears it, so a
        // double tap starts only one player.
        if (true != consecutivelyTouchcheck) {
            consecutivelyTouchcheck = true;
        // Without a caller-supplied adapter, a filtered copy of the fragment's adapter is used.
        if (filtered == null) {
            filtered = getContentAdapter().createFilteredAdapter(false);
        }

        // When the native player can play the filtered items, playback is handed to it and no
        // PlayerActivity is started.
        if (NativePlayerStarter.getInstance().isNativePlayerPossible(filtered, getActivity())) {
            logger.debug("startPlayer: start index:{}" + startItemIndex + ", cursor displayable count: " + filtered.getCount());

            // Delegate simple Native playback to NativePlayerStarter
            NativePlayerStarter.getInstance().launchNativeListPlayer(filtered, getActivity(), getDevice());
        } else {
            boolean bHasReturnPlayer = true;
            // With an empty key, bHasReturnPlayer stays true, so the help toast is never requested
            // and no preference is written.
            String usePlayerPreviouslyKey = getPlayerToastedPrefKey();
            if (StringUtils.isNotEmpty(usePlayerPreviouslyKey)) {
                SharedPreferences sp = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                bHasReturnPlayer = sp.getBoolean(usePlayerPreviouslyKey, false);
            }

            Intent intent = new Intent();

            // The player gets the filtered adapter, the id of the fragment's adapter and the
            // controller type; forcePause is passed only when the caller gave one.
            intent.setClassName("com.sec.pcw", "com.bridatix.asp.ui.PlayerActivity");
            intent.putExtra("RETURN_CONTENT_ID", this.contentAdapter.instantiateId());
            intent.putExtra("REMOTE_DISPLAY_ID", remoteDisplayId);
            intent.putExtra("PLAYER_MODE", 0);
            // The help toast is requested only when the preference shows the player has not been
            // launched before.
            intent.putExtra("PLAYER_HELP_TOAST", !bHasReturnPlayer);
            intent.putExtra("CONTENT_ADAPTER", filtered);
            intent.putExtra("PLAYER_CONTROLLER_TYPE", isFrom);
            if (forcePause != null) {
                intent.putExtra("FORCE_PLAYER_START", forcePause);
            }

            intent.putExtra("IS_VIDEO_SELECT_MODE", isEditing());
            IDevice device = getDevice();
            if ((device != null) && device.isAllDevicesDevice()) {
                intent.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", PlayerConstants.LaunchingActivity.ALL_DEVICES_CONTENT_LIST);
            }

            if (device != null) {
                logger.trace("::startPlayer() : PLAYER_SELECTED_DEVICE : {}", Integer.valueOf(device.getId()));
                intent.putExtra("PLAYER_SELECTED_DEVICE", device.getId());
            }

            getActivity().startActivityForResult(intent, PLAYER_ACTIVITY_RESULT);
            // log first launch of PlayerActivity
            if (StringUtils.isNotEmpty(usePlayerPreviouslyKey) && bHasReturnPlayer == false) {
                SharedPreferences sp = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();

                edit.putBoolean(usePlayerPreviouslyKey, true);
                edit.commit();
                }
            }
        }
    }

    protected void hideIfNotFirstSync() {
        // The syncing indicator shows only when loading has finished with zero rows while the
        // device is syncing; in every other case it is hidden.
        if (this.contentAdapter != null &&
                this.contentAdapter.isDataLoaded() &&
                this.contentAdapter.getCount() == 0 &&
                getDevice().isSyncing()) {
            showLoadingSyncing(getResources().getString(R.string.loading_file_list));
        } else {
            hideLoading(LoadingProgressManager.FLAG_LOADING_SYNCING);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Send-to works on a filtered copy of the adapter; subclasses can override this to change what
     * gets sent.
     */
    protected ContentAdapter<?> getSendToContentAdapter() {
        // handle filtering
        return this.contentAdapter.createFilteredAdapter(true);
    }

    @Override
    protected void onSendToAction() {
        // Checks run in order: no network, source device missing or not present, too many rows
        // selected; only if all pass is the send-to screen started.
        if (dataModel.getLocalDevice().getDeviceNetworkMode() == SlinkNetworkMode.OFF) {
            showDialog(R.string.common_no_network);
        } else {
            IDevice source = getContextSourceDevice();
            if ((source != null) && source.isPresence()) {
                // Counts the multi-selected rows against the activity's limit and shows that limit
                // in the error dialog.
                if (this.getContentAdapter().getNumRowsMultiSelected() > ContentsActivity.SENDTO_MAX_ALLOWED_CONTENT_UNITS) {
                    ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum,
                            String.valueOf(ContentsActivity.SENDTO_MAX_ALLOWED_CONTENT_UNITS));
                } else {
                    SlinkMediaSet slinkMediaSet = getSendToContentAdapter().createMediaSet();

                    SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
                    options.allowCloudStorageTargetDevice = true;
                    // Secure transfer is requested only for a secure file adapter, and the source
                    // is flagged secure only when the device is also of the SPC physical type.
                    boolean secureSource = false;
                    if (this.getContentListAdapter() instanceof FileListFragment.FileAdapter) {
                        FileListFragment.FileAdapter fAdapter = (FileListFragment.FileAdapter)this.getContentListAdapter();
                        if (fAdapter.isSecure()) {
                            options.homesyncSecureTransfer = true;
                            secureSource = source.isDevicePhysicalType(SlinkDevicePhysicalType.SPC);
                        }
                    }
                    String fragmentTitleValue = getSendToDialogFragValue();
                    boolean isFileOrDocument = ("document".equals(fragmentTitleValue) ||
                            "file".equals(fragmentTitleValue));
                    // isWaitingForActivityResult stops a second send-to screen from opening while
                    // the first is still waiting for its result.
                    if (!isWaitingForActivityResult) {
                    	Intent intent = SlinkFileTransferUtils.getInstance(getActivity())
		                       .createSendToActivityIntent(slinkMediaSet, options);
		                    intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
		                    intent.putExtra("isFilesOrDocumentsTabSource", isFileOrDocument);
		                    intent.putExtra("isSourceSecure", secureSource);
		    				intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
		    				
		                    getActivity().startActivityForResult(intent, SEND_TO_ACTIVITY_RESULT);
		                    isWaitingForActivityResult = true;
                    }
                }
            } else {
                showDialog(R.string.send_connect_detail);
            }
        }
    }

    @Override
    protected boolean onShareAction() {
        boolean bResult = false;
        // Returns true only when the share screen was started; an absent source device shows a
        // dialog and returns false.
        IDevice source = getContextSourceDevice();
        if ((source != null) && source.isPresence()) {
            SlinkMediaSet slinkMediaSet = this.contentAdapter.createFilteredAdapter(false).createMediaSet();
            Intent shareIntent = new Intent(getActivity().getApplicationContext(), ShareViaActivity.class);
            slinkMediaSet.writeToIntent(shareIntent);
            logger.trace("::onShareAction() : device:{}", getDevice());
            shareIntent.putExtra(EXTRA_DEVICE_ID, getDevice().getId());
            getActivity().startActivityForResult(shareIntent, SHARE_VIA_ACTIVITY_RESULT);
            bResult = true;
        } else {
            showDialog(R.string.send_connect_detail);
        }

        return bResult;
    }

    /**
     * Returns the title field that the TW index should use. Default of null indicates that the scroll index should NOT be shown.
     */
    protected String getTwIndexTitleField() {
        // Subclasses return a column name to enable the index; an empty or null value hides it.
        return null;
    }

    private void initTwScrollIndex() {
        // Builds or hides the side index over the list; it needs index support, an attached view
        // and the index view in the layout.
        if (true != UiUtils.isExistTwIndexScrollView()) {
            logger.debug("Unsupported TwIndexScrollView");
        } else {
            final View main = getView();
            if (main == null) {
                logger.debug("Null view!");
            } else {
                final TwLangIndexScrollView twView = (TwLangIndexScrollView) main.findViewById(R.id.list_scroll_index);
                if (twView != null) {
                    twView.setIndexScrollViewTheme(1);
                    if (null != getContentListAdapter() && null != getContentAdapter()) {
                        final String titleField = getTwIndexTitleField();
                        final ListView list = (ListView) main.findViewById(android.R.id.list);
                        // set list padding to match design
                        if (StringUtils.isNotEmpty(titleField) && getContentAdapter().getCount() > 0
                                && getContentAdapter().getSectionContentAdapter() != null) {
                            // default language index
                            int lang = 0;
                            
                            // The index is shown only with a title field, at least one row and a
                            // section adapter; the indexer reads titles from that section adapter
                            // and the labels from the resource array.
                            final String[] idx_arr = getResources().getStringArray(R.array.index_string_array);
                            final TwSidebarIndexer listIndexer =
                                    new TwSidebarIndexer(getContentAdapter().getSectionContentAdapter(), titleField, idx_arr, lang);
                            twView.setVisibility(View.VISIBLE);
                            twView.setIndexScrollViewTheme(1);
                            twView.setIndexer(listIndexer);
                            twView.requestLayout();
                            twView.invalidate();

                            twView.setOnIndexSelectedListener(
                                    new TwLangIndexScrollView.OnIndexSelectedListener(){
                                @Override
                                public void onIndexSelected (int idx){
                                    listIndexer.onIndexSelected(list, idx);
                                }
                            }
                            );
                            // Right padding reserves room for the index handle so rows aren't
                            // drawn under it; a handle width of 0 falls back to 42.
                            if (twView.getFirstHandleWidth() != 0){
                                list.setPadding(0, 0, twView.getFirstHandleWidth(), 0);
                            } else {
                                list.setPadding(0, 0, 42, 0);
                            }
                            // The index view listens to list scrolling and replaces the standard
                            // scroll bar, which is turned off.
                            list.setOnScrollListener(twView);
                            list.setVerticalScrollBarEnabled(false);
                        } else {
                            // Without an index, the list may be moved to a position computed from
                            // the adapter, and the padding and normal scroll bar are restored.
                            final int pos = UiUtils.setScrollPosition(getContentAdapter(), 1);
                            if (pos > -1) {
                                list.setSelectionFromTop(pos, 0);
                            }
                            twView.setVisibility(View.GONE);

                            list.setPadding(0, 0, 0, 0);
                            list.setVerticalScrollBarEnabled(true);
                        }
                    } else {
                        logger.debug("null adapter or cursor!");
                    }
                }
            }
        }
    }

    @Override
    protected void setupTopCell(boolean isEditing) {
        // NOOP
    }

    @Override
    public IDevice getContextSourceDevice() {
        IDevice source;
        // On the all-devices view the source is the device of the first row in the selection
        // cursor and may be null when that id is unknown; otherwise the fragment's device is used.
        if (getDevice().isAllDevicesDevice()) {
            getContentAdapter().getSelectionCursor().moveToFirst();
            int deviceId = CursorUtils.getIntOrThrow(getContentAdapter().getSelectionCursor(), "device_id");
            source = dataModel.getDeviceById(deviceId);
            if (source == null) {
                logger.warn("No device with id " + deviceId);
            }
        } else {
            source = getDevice();
        }

        return source;
    }

    @Override
    protected ContextItemType getContextItemType(View v) {
        // Reads media_type at the adapter's current position; 2, 15, 0, 1 and 3 map to the cases
        // below and any other value throws.
        final int mediaType = CursorUtils.getIntOrThrow(this.getContentAdapter(), "media_type");
        ContextItemType type;
        switch (mediaType) {
            case 2:
                type = ContextItemType.AUDIO;
                break;
            case 15:
                type = ContextItemType.DOCUMENT;
                break;
            case 0:
                type = ContextItemType.FILE;
                break;
            case 1:
                type = ContextItemType.PHOTO;
                break;
            case 3:
                type = ContextItemType.VIDEO;
                break;
            default:
                throw new IllegalStateException("Unable to translate mediaType " + mediaType + " into a ContextItemType");
        }
        return type;
    }

    public void refreshAfterDelete() {
        // Reloads without showing the content spinner.
        this.getContentAdapter().loadData();

    }

    @Override
    protected void loadTotalFileSizeSelectedForDelete() {
        // Called for the fragment's own adapter, so the single-row branch below applies when not
        // editing.
        loadTotalFileSizeSelectedForDelete(this.contentAdapter);
    }

    protected void loadTotalFileSizeSelectedForDelete(final ContentAdapter<?> contentAdapter) {
        // Outside edit mode only the single selected row is sized, synchronously; in edit mode, or
        // for any other adapter, all selected rows are summed in the background.
        if ((contentAdapter == this.contentAdapter) && !this.contentAdapter.isEditing()) {
            // Long.MAX_VALUE stands for unknown size, so with no selected row or a failed move the
            // prompt is given false.
            long memoryToBeDeleted = Long.MAX_VALUE;
            int selectedRow = this.contentAdapter.getSingleSelectedRow();
            if (selectedRow >= 0) {
                // seek to the selected row
                if(this.contentAdapter.moveToPosition(this.contentAdapter.getSingleSelectedRow())) {
                    memoryToBeDeleted = CursorUtils.getLong(this.contentAdapter, "_size");
                }
            }

            // The limit is 5% of the smallest drive; for a 100 GB drive that is 5 GB, so a 2 GB
            // file gives true and a 6 GB file false.
            long recycleBinMemoryOnDevice = (long)(getDevice().getSmallestDriveCapacity() * 0.05);
            onDeletePrompt((recycleBinMemoryOnDevice >= memoryToBeDeleted) ? true : false);
        } else {
            // sum the sizes of all selected rows in the background
            final AsyncTask<ContentAdapter<?>, Void, Long> asyncTask = new AsyncTask<ContentAdapter<?>, Void, Long>() {
                @Override
                protected Long doInBackground(ContentAdapter<?>... params) {
                    long totalDeleteSize = 0;
                    // Sums "_size" over the selection cursor of the fragment's own adapter, not
                    // over the adapter passed in.
                    final Cursor selectionCursor = getContentAdapter().getSelectionCursor();

                    if (selectionCursor.moveToFirst()) {
                        do {
                            totalDeleteSize += CursorUtils.getLong(selectionCursor, "_size");
                            publishProgress();
                        } while (selectionCursor.moveToNext());
                    }

                    return totalDeleteSize;
                }

                @Override
                protected void onPostExecute(Long result) {
                    // The result is dropped if the fragment has lost its activity by the time the
                    // sum finishes.
                    if (getActivity() != null) {
                        hideLoading(LoadingProgressManager.FLAG_LOADING_GENERAL_WORKING);
                        long recycleBinMemoryOnDevice = (long)(getDevice().getSmallestDriveCapacity() * 0.05);
                        onDeletePrompt((recycleBinMemoryOnDevice >= result) ? true : false);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The spinner appears only if the sum is still running after 500 ms, so short sums
            // cause no flicker. onPostExecute hides it with the same flag.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The spinner is shown only if the task is still running when this runs.
                    if (!AsyncTask.Status.FINISHED.equals(asyncTask.getStatus())) {
                        showLoading(LoadingProgressManager.FLAG_LOADING_GENERAL_WORKING);
                    }
                }
            }, 500L);
        }
    }
}
