/*
 * Shows the documents of one device, or of all devices merged, as a selectable list with sort
 * options, a letter index and per-row open, select and delete actions. prepareContentAdapter
 * builds the main query from the search text, the current sort clause and a per-device or
 * cross-device URI. prepareSectionContentAdapter adds a letter-section query only when sorting by
 * name. The inner DocumentAdapter holds the current SortType, reloads when it changes, and renders
 * each row from the shared cursor. The sort choice is read from the device in onCreate and written
 * back in onPause, and tab entry, open and delete actions are logged for analytics.
 */
package com.bridatix.asp.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.SortHelper;
import com.bridatix.asp.common.content.AspReadLockableSectionContentAdapter;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.common.content.DevicePriorityListeningContentAdapter;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.hover.BackgroundChangingHoverListener;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkViewerUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.LanguageUtil;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the document-specific hooks that MediaContentListFragment calls: media type, menus,
 * queries, sorting, row rendering and analytics.
 */
public class DocumentListFragment extends MediaContentListFragment {
    private static final Logger logger = LoggerFactory.getLogger(DocumentListFragment.class);

    /**
     * Computed once when the class loads, for the same media type that getMediaType returns. It is
     * the column used for the search filter, the row title and the separator letter, so all three
     * read the same field.
     */
    private static final String NAME_COLUMN = UiUtils.getDisplayNameColumnForMediaType(15);
    /**
     * Created in onCreate, so getContentListAdapter and getCursorBasedContentAdapter return null
     * if called before it.
     */
    private DocumentAdapter mDocumentAdapter;

    @Override
    protected ContentListAdapter getContentListAdapter() {
        return getCursorBasedContentAdapter();
    }

    @Override
    protected int getMediaType() {
        // Must stay equal to the type used for NAME_COLUMN above, or search and titles would read
        // a column for a different media type.
        return 15;
    }

    @Override
    protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
        return mDocumentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate so the base fragment is set up before the adapter is built
        // around it.
        mDocumentAdapter = new DocumentAdapter(this);
        if (getDevice() != null) {
            // Passing false only records the stored option and asks for a scroll to top; no query
            // is prepared or loaded here. Without a device the adapter keeps its DATE_ADDED
            // default.
            mDocumentAdapter.setSortOption(getSortTypeForCurrentDevice(), false);
        }
    }

    @Override
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
        // isAll comes from the base class; the all-devices view gets the device-priority variant
        // of the adapter.
        return isAll ? new DevicePriorityListeningContentAdapter() : new SingleMediaTypeContentAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected below are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // attach MultiSelectListener after UI components are initialized
        if (UiUtils.isMultiSelectionSupported()) {
            ListView list = getListView();
            if (list != null) {
                // Uses the item count known at start; onDataLoaded attaches the listener again
                // with the count of each fresh load.
                setDefaultMultiSelectedListener(list, getContentAdapter().getCount());
            } else {
                logger.error("getListView() returns null. failed to set multi selected listener");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDocumentAdapter != null) {
            // Saves the sort per device so the next onCreate restores it;
            // setSortTypeForCurrentDevice skips the write when nothing changed.
            setSortTypeForCurrentDevice(mDocumentAdapter.getSortOption());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Logs only on the transition to visible, not when the tab is hidden.
            logAnalyticsDataForDocTab(AnalyticsLogger.AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
        }
    }

    /**
     * Constant order is part of the contract. fromPosition maps a dialog position to a constant by
     * ordinal, and setSortByChoiceList reports the ordinal as the current choice, so the order
     * must match the entries of R.array.document_sortby_options. The names are also stored per
     * device through toString and valueOf, so renaming one makes a stored value fall back to
     * DATE_ADDED.
     */
    private enum SortType {
        DATE_ADDED,
        FILE_TYPE,
        SIZE,
        DISPLAY_NAME;

        /**
         * Cached once because values() returns a new array on each call.
         */
        private static SortType[] positionToEnumMap = values();

        public static SortType fromPosition(int position) {
            // Position 2 gives SIZE; a position outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return positionToEnumMap[position];
        }
    }

    /**
     * Returns the ORDER BY clause for the main query. Non-name sorts break ties by localized
     * display name and then _id, so rows with equal dates or sizes keep a stable order between
     * loads.
     */
    private static String getSortOrderField(SortType sortOption) {
        String sortField;
        switch (sortOption) {
            case FILE_TYPE:
                sortField = SortHelper.fileTypeSortClause;
                break;
            case DATE_ADDED:
                sortField = "date_added DESC, _display_name COLLATE LOCALIZED, _id";
                break;

            case SIZE:
                sortField = "_size DESC, _display_name COLLATE LOCALIZED, _id";
                break;

            case DISPLAY_NAME:
            default:
                // Orders by index_char first so all rows with the same section letter are
                // adjacent, matching the sort used by the section query in
                // prepareSectionContentAdapter.
                sortField = "index_char COLLATE LOCALIZED, _display_name COLLATE LOCALIZED";
                break;
        }

        return sortField;
    }

    @Override
    protected MenuState isMenuVisible(int id, boolean edit, int itemCount, int editCount, boolean allDevices) {
        MenuState state;
        switch (id) {
            case R.id.actionbutton_play:
            case R.id.actionbutton_change_display:
                state = MenuState.GONE;
                break;

            case R.id.actionbutton_sendto:
            case R.id.actionbutton_share:
                // Send-to is shown in the all-devices view only when exactly one row is selected.
                if (id == R.id.actionbutton_sendto && allDevices && editCount == 1) {
                    state = MenuState.VISIBLE;
                } else if (id == R.id.actionbutton_share && isBluRay) {
                    state = MenuState.GONE;
                } else if (allDevices && id != R.id.actionbutton_share || !edit || editCount <= 0) {
                    state = MenuState.GONE;
                } else {
                    state = MenuState.VISIBLE;
                }
                break;

            case R.id.ab_item_search_id:
            case R.id.option_refresh:
            case R.id.option_file_transfer_manager:
            case R.id.option_settings:
            case R.id.option_faq:
                // General options are offered only outside edit mode.
                state = (!edit) ? MenuState.VISIBLE : MenuState.GONE;
                break;

            case R.id.option_sortby:
                // Sorting is hidden when the list is empty, since there is nothing to order.
                state = (!edit && itemCount != 0) ? MenuState.VISIBLE : MenuState.GONE;
                break;

            default:
                // Every id not handled above keeps the base class behaviour.
                state = super.isMenuVisible(id, edit, itemCount, editCount, allDevices);
                break;

        }
        return state;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.option_sortby);
        // item may be missing from the menu
        if (isTablet && item != null) {
            switch (mDocumentAdapter.getSortOption()) {
                case FILE_TYPE:
                    item.setTitle(R.string.list_order_filetype);
                    break;
                case DATE_ADDED:
                    item.setTitle(R.string.list_order_recent);
                    break;
                case SIZE:
                    item.setTitle(R.string.list_order_filesize);
                    break;
                case DISPLAY_NAME:
                    item.setTitle(R.string.list_order_name);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("onOptionItemSelected: item id:{}, name: {}", item.getItemId(), item.getTitle());

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.option_refresh:
                // For a single device, asks the device to refresh through a broadcast and shows
                // loading with a one-second timeout. For the all-devices view, it reloads the
                // local query directly and scrolls to top when the data arrives.
                if (!getDevice().isAllDevicesDevice()) {
                    showLoadingTimeout(1000L);
                    getDevice().broadcastDeviceRefresh(9);
                    handled = true;
                    setScrollTop(1000);
                } else {

                    setDevicePreviousNetworkMode();
                    getCursorBasedContentAdapter().scrollToTopOnDataLoad();
                    showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                    getContentAdapter().loadData();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected String getSendToDialogFragValue() {
        // Value the base class uses to set up the send-to dialog for this media type.
        return "document";
    }

    @Override
    protected void onPlayAction() {
        ContentAdapter<?> contentAdapter = getContentAdapter();
        if (contentAdapter != null) {
            if (contentAdapter.isEditing()) {
                throw new IllegalStateException("Only single selection mode is supported at this time");
            }

            // Positions the shared cursor on the selected row so the _id read below belongs to it.
            // A failed move is only logged.
            if (!contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
                logger.warn("Failed to move cursor to row {}", contentAdapter.getSingleSelectedRow());
            }

            IDevice sourceDevice = getContextSourceDevice();
            if (sourceDevice != null && sourceDevice.isPresence()) {
                // ignore consecutive touches while the viewer is being started
                if (true != consecutivelyTouchcheck) {
                    // Once set, later calls skip starting the viewer until the flag is cleared, so
                    // repeated taps do not launch it twice.
                    consecutivelyTouchcheck = true;
                    Intent intent = SlinkViewerUtils.getInstance(getActivity())
                            .createStartDocumentViewerIntent(CursorUtils.getLong(contentAdapter, "_id"));
                    intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
                    // getActivity can be null once the fragment is detached, so the intent is only
                    // started while attached.
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                    logAnalyticsDataForPlaying(AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS);
                }
            } else {
                showDialog(R.string.send_connect_detail);
            }
        }
    }

    @Override
    protected void onDeleteAction(boolean useRecycleBin) {
        super.onDeleteAction(useRecycleBin);
        // Logged after the base class has run the delete.
        logAnalyticsDataForDeleteDocuments(AnalyticsLogger.AnalyticsCategory.DELETE_CONTENTS);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ContentAdapter<?> contentAdapter = getContentAdapter();
        // Uses the selected row's file name as the menu header; if the cursor cannot move there,
        // the menu has no title.
        if (contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
            ImageInfo imageInfo = ImageInfo.fromCursor(contentAdapter);
            menu.setHeaderTitle(imageInfo.getFileName());
        }
    }

    @Override
    protected String getTwIndexTitleField() {
        // The fast-scroll index is keyed on index_char only when sorting by name; other sorts get
        // no index field.
        if (mDocumentAdapter.getSortOption() == SortType.DISPLAY_NAME) {
            return "index_char";
        }
        return null;
    }

    @Override
    protected void setListviewHoverEnable(boolean enable) {
        // Only the row views currently attached to the list are updated.
        final ListView listview = getListView();
        final int childCount = listview.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View name = listview.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                UiUtils.setHoverEnabled(name, enable);
            }
        }
    }

    @Override
    protected boolean prepareContentAdapter(String searchQuery) {
        SingleMediaTypeContentAdapter contentAdapter = getMediaContentAdapter();

        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();

        String queryString;
        queryString = UiUtils.createEscapedSelection(NAME_COLUMN, searchQuery);
        if (queryString != null) {
            // Parentheses keep the clause grouped when a device filter is ANDed onto it later.
            selection.append('(').append(queryString).append(')');

            // TODO: Does the above code work with multiple selection args?
            selectionArgs.add(UiUtils.createEscapedSelectionArg(searchQuery));
        }

        boolean isAllDevices = getDevice().isAllDevicesDevice();

        // The variable is reused: from here it holds the whole selection, or null when there is no
        // filter.
        queryString = null;
        String[] args = null;
        if (selection.length() > 0) {
            queryString = selection.toString();

            if (selectionArgs.size() > 0) {
                // Args stay null unless a search term was added, matching a null selection.
                args = selectionArgs.toArray(new String[selectionArgs.size()]);
            }
        }

        // The current sort drives both the ORDER BY here and whether a section adapter is built
        // below.
        String sortStr = getSortOrderField(mDocumentAdapter.getSortOption());

        Uri uri;
        String[] fieldNames;
        String[] projection = null;
        if (isAllDevices) {
            // The all-devices query groups rows by dup_id, and the extra projection counts on how
            // many distinct devices each grouped row exists.
            uri = ASPMediaStore.Documents.Media.getGeneralGroupingUriBestDevice("dup_id");
            fieldNames = new String[] {"dup_id" };
            projection = new String[] { "*", "COUNT(DISTINCT device_id) AS num_devices" };
        } else {
            // A single device uses that device's own content URI with the default projection.
            uri = ASPMediaStore.Documents.Media.getContentUriForDevice(getDevice().getId());
            fieldNames = FIELD_IDS_NORMAL;
        }

        // |= rather than || so every setter runs even after an earlier one has already reported a
        // change.
        boolean changed = contentAdapter.setIdFields(fieldNames, FIELD_TYPES_NORMAL);
        changed |= contentAdapter.setQueryParams(uri, projection, queryString, args, sortStr);
        changed |= prepareSectionContentAdapter(queryString, args);
        return changed;
    }

    /**
     * Builds or removes the section (letter index) adapter. Only the DISPLAY_NAME sort produces
     * one; any other sort leaves sectionAdapter null, which removes the current one. Returns true
     * when its query parameters or the adapter itself changed.
     */
    private boolean prepareSectionContentAdapter(String selection, String[] selectionArgs) {
        boolean changed = false;

        AspReadLockableSectionContentAdapter sectionAdapter = null;

        String sectionField = null;
        int sectionFieldType = Cursor.FIELD_TYPE_STRING;
        String sectionCountField = "_count";
        Uri sectionUri = null;
        String[] sectionProjection = null;
        String sectionSelection = selection;
        String[] sectionSelectionArgs = selectionArgs;
        String sectionSortBy = null;
        boolean needsDeviceSelection = false;

        IDevice device = getDevice();
        boolean isAllDevices = device.isAllDevicesDevice();

        // Other sorts leave sectionField null, so the block below is skipped and no section
        // adapter is attached.
        if (mDocumentAdapter.getSortOption() == SortType.DISPLAY_NAME) {
            sectionField = "index_char";
            if (isAllDevices) {
                sectionUri = ASPMediaStore.Documents.Media.getCrossDeviceGroupingUri(sectionField);
            } else {
                sectionUri = ASPMediaStore.Documents.Media.getGeneralGroupingUri(sectionField);
            }

            // Yields one row per section letter with its count, for example index_char B with
            // _count 4.
            sectionProjection =
                    new String[] { sectionField, "COUNT(*) AS " + sectionCountField };

            sectionSortBy = "index_char COLLATE LOCALIZED, _display_name COLLATE LOCALIZED";

            // need to filter on device when using cross-device URI when viewing
            // a specific device
            if (!isAllDevices) {
                needsDeviceSelection = true;
            } else {
                needsDeviceSelection = false;
            }
        }

        if (sectionField != null) {
            // An existing adapter is reused only when it is of this type and keyed on the same
            // field; otherwise a new one is built.
            if (getContentAdapter().getSectionContentAdapter() instanceof AspReadLockableSectionContentAdapter) {
                sectionAdapter =
                        (AspReadLockableSectionContentAdapter) getContentAdapter().getSectionContentAdapter();
                if (!sectionField.equals(sectionAdapter.getIdField())) {
                    sectionAdapter = null;
                }
            }

            if (sectionAdapter == null) {
                sectionAdapter =
                        new AspReadLockableSectionContentAdapter(sectionField, sectionFieldType);
                // Context is set only on a newly built adapter; a reused one already has it.
                sectionAdapter.initContext(getActivity());
            }

            changed |= sectionAdapter.setCountFieldName(sectionCountField);
            changed |= sectionAdapter.setUri(sectionUri);
            changed |= sectionAdapter.setProjection(sectionProjection);
            if (needsDeviceSelection) {
                // Example: a selection of (X) with args [abc] on device 3 becomes ((X)) AND
                // (device_id=?) with args [abc, 3]; with no search, it is just device_id=? with
                // args [3].
                sectionSelection =
                        DatabaseUtils.concatenateWhere(sectionSelection, "device_id=?");
                sectionSelectionArgs =
                        ArrayUtils.add(sectionSelectionArgs, Integer.toString(device.getId()));
            }
            changed |= sectionAdapter.setSelection(sectionSelection);
            changed |= sectionAdapter.setSelectionArgs(sectionSelectionArgs);
            changed |= sectionAdapter.setSortOrder(sectionSortBy);
        }

        // FIXME: Can we just set the section content adapter and have the base
        // ContentAdapter figure out whether it's changed?
        changed |= (sectionAdapter != getContentAdapter().getSectionContentAdapter());
        // Set even when null, which clears sections for sorts other than name.
        getContentAdapter().setSectionContentAdapter(sectionAdapter);

        return changed;
    }

    @Override
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean groupByDevice) {
        SingleMediaTypeContentAdapter result =
                (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(true);

        if (getDevice().isAllDevicesDevice()) {
            if (groupByDevice) {
                result.setUri(ASPMediaStore.Documents.Media.getGeneralGroupingUri("device_id"));
            } else {
                result.setUri(ASPMediaStore.Documents.Media.CONTENT_URI);
            }
        }

        result.setProjection(null);
        return result;
    }

    private SortType getSortTypeForCurrentDevice() {
        // DATE_ADDED is used when there is no device, no stored value, or a stored name that
        // valueOf rejects.
        SortType result = SortType.DATE_ADDED;
        IDevice device = getDevice();
        if (device != null) {
            String sortStr = device.getDocumentSortOrder();
            if (StringUtils.isNotEmpty(sortStr)) {
                try {
                    result = SortType.valueOf(sortStr);
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }

    private void setSortTypeForCurrentDevice(SortType sortType) {
        IDevice device = getDevice();
        if (device != null) {
            String currSort = device.getDocumentSortOrder();
            String newSort = sortType.toString();
            // Writes only when the value differs, so an unchanged sort is not stored again on
            // every pause.
            if (!newSort.equals(currSort)) {
                device.setDocumentSortOrder(newSort);
            }
        }
    }

    @Override
    protected void setSortByChoiceList(SortByDialogValues setValues) {
        setValues.sortByChoiceList = R.array.document_sortby_options;
        // The ordinal is the dialog's selected index, which is why SortType order must match the
        // array order.
        setValues.sortByCurrentSelection = mDocumentAdapter.getSortOption().ordinal();
    }

    @Override
    protected void onSortByChoiceMade(int sortByChoiceIdx) {
        // Reloads immediately, unlike the call in onCreate.
        mDocumentAdapter.setSortOption(SortType.fromPosition(sortByChoiceIdx), true);
    }

    @Override
    protected SPCUtils.SORT getSPCPlayerSortType() {
        // Always throws; document playback to that player type is not offered.
        throw new IllegalStateException("We don't currently support playing Documents from the SPC to the TV, so this shouldn't have been called");
    }

    /**
     * Caches the child views of one row layout; it is stored as the row's tag so recycled rows
     * skip the findViewById lookups.
     */
    public static class ViewHolder {
        private View mainLayout;
        private View separator;
        private TextView separatorText;
        private CheckBox checkbox;
        private ImageView innerCheckbox;
        private ImageView imageview;
        private TextView name;
        private TextView subname;
        private View rightPanel;
        private ImageView newIcon;
        public ImageView listFocus;
    }

    /**
     * Renders rows from the fragment's content adapter, which is also read as a Cursor. It is an
     * inner class, so it calls fragment methods such as getContentAdapter, prepareContentAdapter
     * and showLoading directly.
     */
    private class DocumentAdapter extends MediaContentListAdapter {
        /**
         * Same default as getSortTypeForCurrentDevice, used until onCreate applies a stored value.
         */
        private SortType sortOption = SortType.DATE_ADDED;

        public DocumentAdapter(MediaContentListFragment f) {
            super(f);
        }

        public SortType getSortOption() {
            return sortOption;
        }

        public void setSortOption(SortType option, boolean shouldReload) {
            // Choosing the current sort again does nothing, including no scroll reset.
            if (option != sortOption) {
                scrollToTopOnDataLoad();
                sortOption = option;
                if (shouldReload) {
                    // Loading starts only when the prepared query actually differs from the
                    // previous one.
                    if (prepareContentAdapter(null)) {
                        showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                        getContentAdapter().loadData();
                    }
                }
            }
        }

        @Override
        public int getCount() {
            Cursor cursor = getContentAdapter();
            // No cursor yet means an empty list rather than an exception.
            return (cursor == null) ? 0 : cursor.getCount();
        }

        @Override
        public void onDataLoaded(ContentAdapter<?> adapter) {
            super.onDataLoaded(adapter);
            // attach MultiSelectListener
            if (UiUtils.isMultiSelectionSupported()) {
                ListView listview = getListView();
                if (listview != null) {
                    // Attached again after each load so the listener sees the new row count.
                    setDefaultMultiSelectedListener(listview, adapter.getCount());
                } else {
                    logger.error("getListView() returns null. failed to set multi selected listener");
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Cursor cursor = getContentAdapter();

            ViewHolder holder;
            // Inflates and looks up children only for new rows; recycled rows reuse the holder
            // from their tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.document_list_item, null);
                holder.separator = convertView.findViewById(R.id.separator);
                holder.separatorText = (TextView) convertView.findViewById(R.id.separator_text);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                // remove focus from checkbox to use lisfview focus.
                BtUtils.disableFocus(holder.checkbox);
                holder.innerCheckbox = (ImageView) convertView.findViewById(R.id.inner_checkbox);
                holder.imageview = (ImageView) convertView.findViewById(R.id.picture);
                holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.subname = (TextView) convertView.findViewById(R.id.subname);
                holder.rightPanel = convertView.findViewById(R.id.right_panel);
                holder.newIcon = (ImageView) convertView.findViewById(R.id.new_icon);
                holder.mainLayout = convertView.findViewById(R.id.main_layout);
                holder.listFocus = (ImageView) convertView.findViewById(R.id.list_focus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both helpers move the shared cursor. setupCell moves it back to this position
            // itself, so the separator's look at the previous row does not affect the cell.
            setupSeparator(holder, cursor, position);
            setupCell(holder, cursor , position, convertView);

            return convertView;
        }

        /**
         * Shows a letter header above a row when its section letter differs from the previous
         * row's, and only in name sort. Example: for titles apple, avocado, banana, row 0 has a
         * previous letter of 0 and shows the header, row 1 matches row 0 and hides it, row 2
         * differs and shows its letter.
         */
        private void setupSeparator(ViewHolder holder, Cursor cursor, int position) {
            if (holder != null && cursor != null) {
                if (sortOption == SortType.DISPLAY_NAME) {
                    char prevLetter = 0;
                    char currLetter = 0;
                    if (position > 0 && cursor.moveToPosition(position - 1)) {
                        String prevTitle = CursorUtils.getString(cursor, NAME_COLUMN);
                        prevLetter = LanguageUtil.getSectionLetter(prevTitle);
                    }

                    if (cursor.moveToPosition(position)) {
                        String title = CursorUtils.getString(cursor, NAME_COLUMN);
                        currLetter = LanguageUtil.getSectionLetter(title);
                    }

                    // A letter of 0, from a failed move or no section letter, never shows a
                    // header.
                    if (currLetter != prevLetter && currLetter > 0) {
                        holder.separator.setVisibility(View.VISIBLE);
                        holder.separatorText.setText(Character.toString(currLetter));
                    } else {
                        holder.separator.setVisibility(View.GONE);
                    }
                } else {
                    holder.separator.setVisibility(View.GONE);
                }
                // A clickable separator takes the touches on the header itself, so they do not
                // reach the row below it.
                holder.separator.setClickable(true);
            }
        }

        private void setupCell(ViewHolder holder, Cursor cursor, final int position, View convertView) {
            if (holder == null || cursor == null) {
                return;
            }
            // Nothing is bound if the position cannot be reached, so a recycled view keeps its old
            // content.
            if (cursor.moveToPosition(position)) {
                String title = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
                // The icon is chosen from the file name's type, while the title uses NAME_COLUMN.
                int resId = UiUtils.getFileTypeResourceId(cursor.getString(cursor.getColumnIndex("_display_name")), false);
                holder.imageview.setImageResource(resId);
                holder.imageview.setVisibility(View.VISIBLE);
                holder.name.setText(title);
                holder.mainLayout.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(holder.name)));

                /* Date added information is stored in seconds */
                Long dateAdded = CursorUtils.getLong(cursor, "date_added");
                // Converts to milliseconds for Date, for example 1500 seconds becomes 1500000 ms.
                dateAdded *= 1000;

                Long fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
                String subNameText = buildSubnameText(new Date(dateAdded), fileSize);
                holder.subname.setText(subNameText);
                holder.subname.setVisibility(View.VISIBLE);

                // The new icon and the right panel share one visibility, so the panel only appears
                // when the icon does.
                int isNewIconVisibility = (CursorUtils.isRecentlyModified(cursor, "date_added")) ? View.VISIBLE : View.GONE;
                holder.newIcon.setVisibility(isNewIconVisibility);
                holder.rightPanel.setVisibility(isNewIconVisibility);

                // Offline rows get a different color filter and text colors, cannot be selected,
                // and show a connection dialog when tapped.
                if (isOfflineContent(cursor, position)) {
                    holder.imageview.setColorFilter(0x99FFFFFF);
                    holder.name.setTextColor(0xFFBEBEBE);
                    holder.subname.setTextColor(0xFFBEBEBE);
                    setupCheckboxForOfflineContent(holder, title, position);
                    setOnClickListenerForOfflineContent(fragment, convertView, holder.checkbox, holder.innerCheckbox, position, false);
                } else {
                    // Every value is reset here because a recycled view may still carry an offline
                    // row's filter and colors.
                    holder.imageview.setColorFilter(0x00000000);
                    holder.name.setTextColor(0xFF474747);
                    holder.subname.setTextColor(0xff808080);
                    setupCheckbox(holder, title, position);
                    setOnClickListener(fragment, convertView, holder.checkbox, holder.innerCheckbox, position, false);
                }
            }
        }

        /**
         * A zero timestamp gives the unknown-value string and omits the size. Otherwise the text
         * is the locale date and time formats joined by three spaces, followed by four spaces and
         * the short file size.
         */
        private String buildSubnameText(Date dateTime, Long fileSize) {
            String subnameText;

            if (dateTime.getTime() == 0) {
                subnameText = getResources().getString(R.string.setting_unknown);
            } else {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                // Both formats use the default time zone, so the time shown is in the device's
                // local time.
                dateFormat.setTimeZone(TimeZone.getDefault());
                String date = dateFormat.format(dateTime);

                dateFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
                dateFormat.setTimeZone(TimeZone.getDefault());
                String time = dateFormat.format(dateTime);

                String formattedDate = String.format("%s   %s", date, time);
                subnameText = formattedDate + "    " + UiUtils.formatShortFileSize(getActivity(), fileSize);
            }
            return subnameText;
        }

        /**
         * Set up the checkbox state if the cursor is recycled.
         */
        private void setupCheckbox(ViewHolder holder, String tag, final int pos) {
            // The checkbox is visible only in edit mode.
            holder.checkbox.setVisibility(isEditing() ? View.VISIBLE : View.GONE);

            final ImageView innerCheckBox = holder.innerCheckbox;
            if (isEditing()) {
                ContentAdapter<?> adapter = getContentAdapter();

                // Restored from the adapter's multi-selection state, because a recycled view may
                // still show another row's check.
                holder.checkbox.setChecked(adapter.isRowMultiSelected(pos));
                innerCheckBox.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);
                holder.checkbox.setEnabled(true);
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // Updates the adapter first, then refreshes the selection count and the
                        // all-selected state shown by the fragment.
                        getContentAdapter().setRowMultiSelected(pos, cb.isChecked());
                        innerCheckBox.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
                        updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                        if (((ContentsActivity) getActivity()).mBTListener != null) {
                            ((ContentsActivity) getActivity()).mBTListener.onMouseClick(DocumentListFragment.this, mDocumentAdapter, pos, 0);
                        }
                    }
                });
                // Tagged with the row's title.
                holder.checkbox.setTag(tag);
            } else {
                innerCheckBox.setVisibility(View.GONE);
            }
        }

        /**
         * Set up the checkbox state if the cursor is recycled.
         */
        private void setupCheckboxForOfflineContent(ViewHolder holder, String tag, final int pos) {
            // offline content cannot be selected
            holder.checkbox.setVisibility(View.GONE);
            holder.innerCheckbox.setVisibility(View.GONE);

            // Removes the listener and disables the checkbox so a view recycled from an online row
            // cannot change the selection.
            if (isEditing()) {
                holder.checkbox.setEnabled(false);
                holder.checkbox.setOnClickListener(null);
            }
        }

        /**
         * Set up the onClickListener for the cell based on edit state.
         */
        private void setOnClickListener(final ContentListFragment contentListFragment, View view, final CheckBox editModeCheckbox,
                                        final ImageView innerCheckbox, final int index, boolean isClickableInNonEditMode) {
            // Outside edit mode, a long press enters edit mode with this row selected and a tap
            // opens the row. In edit mode a tap toggles the row's selection. The index is captured
            // when the row is bound, not read from the tap.
            view.setEnabled(true);
            if (isEditing()) {
                view.setClickable(true);
                // Long press is only meaningful outside edit mode, where it starts the selection.
                view.setOnLongClickListener(null);
            } else {
                view.setClickable(isClickableInNonEditMode);
                view.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v)
                    {
                        ((ContentsActivity)getActivity()).getActivityEditMode();
                        getContentAdapter().setRowMultiSelected(index, true);
                        setupViewState();
                        if (((ContentsActivity) getActivity()).mBTListener != null) {
                            ((ContentsActivity) getActivity()).mBTListener.onMouseClick(DocumentListFragment.this, mDocumentAdapter, index, 0);
                        }
                        return true;
                    }
                });
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps when this page is not the selected one.
                    if (isPageSelected()) {
                        if (isEditing()) {
                            // fast scrolling is bad. click position can be invalid.
                            // apply index of the clicked cell.
                            boolean isChecked = !editModeCheckbox.isChecked();
                            editModeCheckbox.setChecked(isChecked);
                            innerCheckbox.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                            // The checkbox and the adapter are updated together so the view and
                            // the selection state agree.
                            getContentAdapter().setRowMultiSelected(index, isChecked);
                            contentListFragment.updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                        } else {
                            innerCheckbox.setVisibility(View.GONE);
                            // onPlayAction reads the single selected row, so it must be set first.
                            getContentAdapter().setSingleSelectedRow(index);
                            onPlayAction();
                        }
                    }
                }
            });
        }

        private void setOnClickListenerForOfflineContent(final ContentListFragment contentListFragment, View view, final CheckBox editModeCheckbox,
                                        final ImageView innerCheckbox, final int index, boolean isClickableInNonEditMode) {
            // Offline rows have no long press and are enabled only outside edit mode, so in edit
            // mode they take no taps.
            view.setClickable(false);
            view.setOnLongClickListener(null);
            if (isEditing()) {
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show 'Check Connection' pop-up for offline content
                    if (isPageSelected() && !isEditing()) {
                        // The request code and tag both come from the message resource id.
                        new BasicDialogBuilder().setTitle(R.string.common_popup_notification).setMessage(R.string.home_noti_check_connection)
                                .setPositiveButton(R.string.common_popup_confirm).showForResult(DocumentListFragment.this, R.string.home_noti_check_connection, String.valueOf(R.string.home_noti_check_connection));
                    }
                }
            });
        }
    }

    /**
     * Logs one item for the transport type and then one for the physical type, so a single entry
     * can log two items. Example: an all-devices entry logs any transport match and then
     * ENTER_DOCUMENT_TAB_ALL_CONTENT_VIEW, while a local phone logs CURRENT_DEVICE only, since the
     * phone branch requires a non-local device.
     */
    void logAnalyticsDataForDocTab(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForDocTab() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());

        if (getDevice()!= null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_STORAGE);
                    break;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_NOT_CURRENT_DEVICE);
                    break;
            }

            if (getDevice().isAllDevicesDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_ALL_CONTENT_VIEW);
            }else if(getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC){
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_PC);
            }else if(!getDevice().isLocalDevice() && (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE
                    || getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)){
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_OTHER_SMARTPHONE);
            }else if(getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB){
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_TABLET);
            }else if(getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.SPC){
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_HOME_SYNC);
            }
        }
    }

    /**
     * Intentionally empty: no send analytics are logged for documents.
     */
    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory analyticsCategory, IDevice toDevice) {
    }

    /**
     * WEB_STORAGE logs and returns without the physical-type check, while LOCAL continues to it.
     * Example: a PC reached through SLINK matches no transport case and logs OPEN_DOCUMENT_PC
     * only.
     */
    void logAnalyticsDataForPlaying(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForPlaying() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());

        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_STORAGE);
                    return;
            }
            if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_PC);
            } else
            if (!getDevice().isLocalDevice()){
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_NOT_CURRENT_NOT_PC);
            }
        }
    }

    /**
     * Same pattern as logAnalyticsDataForPlaying: WEB_STORAGE returns early, LOCAL continues, and
     * a remote device that is not a PC logs the not-current-device item.
     */
    void logAnalyticsDataForDeleteDocuments(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForDeleteDocuments() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());

        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_STORAGE);
                    return;
            }
            if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_PC);
            } else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_NOT_CURRENT_DEVICE_NOT_PC);
            }
        }
    }
}
