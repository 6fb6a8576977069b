package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.content.AspReadLockableSectionContentAdapter;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SectionContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.common.content.DevicePriorityListeningContentAdapter;
import com.bridatix.asp.common.content.SectionedMultiRecordRowMap;
import com.bridatix.asp.ui.hover.BackgroundChangingHoverListener;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.ui.hover.ImageHoverManager;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.lorsavel.asp.player.IPCRemoteAudioPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment also listens to list scrolling to flag fast flings, and takes results from the
 * display picker dialog to start playback on a chosen renderer or on this device.
 */
public class PhotoListFragment extends MediaContentListFragment implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener, AbsListView.OnScrollListener {
    private final static Logger logger = LoggerFactory.getLogger(PhotoListFragment.class);
    /**
     * Ids of the cell slots a row layout may contain. LayoutHolder.init looks them up in order and
     * stops at the first missing one, so a row can hold at most eleven cells.
     */
    public final static int[] CELL_IDS = new int[]{R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8, R.id.cell9, R.id.cell10};

    /**
     * Number of cursor records placed in one row; getView, getCount and the position translators
     * multiply or divide by it. It is re-read from resources in onDataLoaded, onOrientationChanged
     * and updateListViewSettings, and the date-taken sort uses its header-specific resource value.
     */
    private int mLayoutCellCount = 3;
    /**
     * Number of cell slots a row layout is expected to have. A recycled row is reused only when
     * its LayoutHolder found exactly this many cells, and the drag selection walks this many
     * columns per row.
     */
    private int mLoadedCellCount = 3;

    /**
     * Kept from onAttach to onDetach and handed to a newly built section adapter in
     * prepareSectionContentAdapter; it is null while the fragment is detached.
     */
    private Context mContext;

    /**
     * Grouping key for all-devices adapters built for second depth and for play and send, where
     * each duplicate group is one record.
     */
    protected static final String[] FIELD_IDS_NORMAL_ALL_DEVICES_2ND = {"dup_id"};
    /**
     * Grouping key of the top-level all-devices list, where one row stands for a burst across
     * duplicates.
     */
    protected static final String[] FIELD_IDS_NORMAL_ALL_DEVICES = {"burst_dup_id"};
    /**
     * Grouping key of a single device's list, where one row stands for one burst on that device.
     */
    protected static final String[] FIELD_IDS_NORMAL_SINGLE_DEVICE = {"burst_id"};

    /**
     * Composite id of a location row; the order matches the four-level location sort in
     * getSortFieldName, from country down to sub-locality.
     */
    private final static String[] FIELD_IDS_LOCATION = {
        "geo_loc_country",
        "geo_loc_province",
        "geo_loc_locality",
        "geo_loc_sub_locality"
    };

    /**
     * Column types for FIELD_IDS_LOCATION, entry by entry; the two arrays are always set on an
     * adapter together.
     */
    private final static int[] FIELD_TYPES_LOCATION = {
        Cursor.FIELD_TYPE_STRING, Cursor.FIELD_TYPE_STRING, Cursor.FIELD_TYPE_STRING, Cursor.FIELD_TYPE_STRING
    };

    /**
     * Created in onCreate and returned by both adapter getters, so nothing that reads the list
     * adapter may run before onCreate.
     */
    private ImageAdapter mImageAdapter;


    /**
     * Set by onScroll when the first visible row changes faster than 20 rows per second, and
     * cleared only when the list goes idle, which also rebinds every visible row.
     */
    public boolean mIsFastScrolling = false;
    /**
     * Together with previousEventTime, holds the last change of the first visible row seen by
     * onScroll and when it happened, so the next change can be timed.
     */
    private int previousFirstVisibleItem = 0;
    private long previousEventTime = 0;

    @Override
    protected ContentListAdapter getContentListAdapter() {
        return getCursorBasedContentAdapter();
    }


    @Override
    protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
        return mImageAdapter;
    }

    @Override
    protected int getMediaType() {
        return 1;
    }


    /**
     * Holds the views of one inflated row: the optional date header and one ViewHolder per cell
     * slot found.
     */
    public static class LayoutHolder {
        /**
         * Sized to the largest possible row; entries at or past numCellsLoaded stay null.
         */
        public final ViewHolder[] holders = new ViewHolder[CELL_IDS.length];
        /**
         * How many leading cell slots init found. getView compares it with mLoadedCellCount to
         * decide whether a row view can be reused, and binds only this many cells.
         */
        public int numCellsLoaded = 0;

        private TextView separatorText;
        private LinearLayout separator;

        /**
         * Clears every cell so a recycled row shows none of its previous records' icons,
         * checkboxes or backgrounds; slots that were never found are skipped.
         */
        private void reset() {
            for (int i = 0; i < holders.length; ++i) {
                if (holders[i] != null) {
                    holders[i].reset();
                }
            }
        }

        /**
         * Must run once on a freshly inflated row before it is tagged. Because it stops at the
         * first slot whose container or inner cell is missing, cells must be laid out without
         * gaps.
         */
        private void init(View convertView) {
            separator = (LinearLayout) convertView.findViewById(R.id.separator);
            separatorText = (TextView) convertView.findViewById(R.id.separator_text);

            int i = 0;
            for (; i < CELL_IDS.length; ++i) {
                View layout = convertView.findViewById(CELL_IDS[i]);
                if (layout == null) {
                    break;
                }
                View cell = layout.findViewById(R.id.cell);

                if (cell == null) {
                    break;
                }

                // On devices with soft keys older than KitKat, cell sizes are swapped for the
                // soft-key variants. A width equal to the small cell size becomes the small
                // soft-key size and any other width the large one; the height is tested against
                // the recent-cell small size the same way.
                if (ServiceLocator.get(ASPApplication.class).hasSoftKey() && !UiUtils.isKitKatOrLater()) {
                    final Resources res = ServiceLocator.get(ASPApplication.class).getResources();
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) cell.getLayoutParams();

                    if (llp.width == res.getDimensionPixelSize(R.dimen.metro_cell_small)) {
                        llp.width = res.getDimensionPixelSize(R.dimen.metro_cell_small_softkey);
                    }
                    else {
                        llp.width = res.getDimensionPixelSize(R.dimen.metro_cell_large_softkey);
                    }

                    if (llp.height == res.getDimensionPixelSize(R.dimen.recent_cell_small)) {
                        llp.height = res.getDimensionPixelSize(R.dimen.metro_cell_small_softkey);
                    }
                    else {
                        llp.height = res.getDimensionPixelSize(R.dimen.metro_cell_large_softkey);
                    }

                    cell.setLayoutParams(llp);

                }

                holders[i] = new ViewHolder();
                holders[i].init(cell, layout);
            }
            // If, say, the fifth slot id is absent from the layout, the loop breaks with i = 4 and
            // the row reports four cells.
            this.numCellsLoaded = i;
        }
    }

    /**
     * Holds the views of one location row, which shows a single cover image, up to three
     * place-name lines and a photo count.
     */
    public static class ViewHolderLocSearch {
        public ImageView cellFocus;
        TextView country_state;
        TextView city;
        TextView neighborhood;
        TextView numPhotos;
        ImageView cell_background;
        public ImageView imageview = null;
        CheckBox checkbox;
        /**
         * The layout resource this holder was inflated from; getViewForLocBasedSearch reuses a
         * view only when it matches the layout it needs.
         */
        int loadedResId;

        /**
         * Returns a recycled location row to a blank state: transparent image background and the
         * place-name lines and checkbox hidden, so setupCellForLocBasedSearch only shows the lines
         * it fills.
         */
        public void reset() {
            if (imageview != null) {
                if (UiUtils.isJellyBeanOrLater()) {
                    imageview.setBackground(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    imageview.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                imageview.setVisibility(View.VISIBLE);
            }
            country_state.setVisibility(View.GONE);
            city.setVisibility(View.GONE);
            if (checkbox != null) {
                checkbox.setVisibility(View.GONE);
            }
            if(neighborhood != null) {
                neighborhood.setVisibility(View.GONE);
            }
        }

        /**
         * Looks up the row's views once after inflation and takes the checkbox out of focus
         * handling through BtUtils.
         */
        public void init(View cell) {
            checkbox = (CheckBox) cell.findViewById(R.id.cell_checkbox);
            BtUtils.disableFocus(checkbox);
            imageview = (ImageView) cell.findViewById(R.id.cell_image);
            country_state = (TextView) cell.findViewById(R.id.country_state);
            city = (TextView) cell.findViewById(R.id.city);
            neighborhood = (TextView) cell.findViewById(R.id.neighborhood);
            numPhotos = (TextView) cell.findViewById(R.id.num_photos);
            cell_background = (ImageView)cell.findViewById(R.id.cell_background);
            cellFocus = (ImageView) cell.findViewById(R.id.cell_focus);
        }
    }

    /**
     * Holds the views of one image cell within a row.
     */
    public static class ViewHolder {
        ImageView background;
        public ImageView imageview;
        CheckBox checkbox;
        ImageView innerCheckbox;
        ImageView newIcon;
        ImageView burst;
        public View layout;
        View cell;
        boolean needToAnimate = false;
        public ImageView cellFocus;

        /**
         * Brings a recycled cell back to its default state: slot and image visible, transparent
         * backgrounds, and the background, checkboxes, new badge and burst badge hidden, so
         * setCell only has to switch on what the current record needs. Each view is checked for
         * null because not every layout has every view.
         */
        public void reset() {
            if (imageview != null) {
                if (UiUtils.isJellyBeanOrLater()) {
                    imageview.setBackground(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    imageview.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                imageview.setVisibility(View.VISIBLE);
            }

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }

            if (cell != null) {
                if (UiUtils.isJellyBeanOrLater()) {
                    cell.setBackground(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    cell.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                needToAnimate = false;
            }

            if (background != null) {
                background.setVisibility(View.GONE);
            }

            if (checkbox != null) {
                checkbox.setVisibility(View.GONE);
            }

            if (innerCheckbox != null) {
                innerCheckbox.setVisibility(View.GONE);
            }

            if (newIcon != null) {
                newIcon.setVisibility(View.GONE);
            }

            if (burst != null) {
                burst.setVisibility(View.GONE);
            }
        }

        /**
         * layout is the slot container that getView and setCell hide for empty cells; cell is the
         * inner view holding the image and its badges.
         */
        public void init(View cell, View layout) {
            this.layout = layout;
            this.cell = cell;
            background = (ImageView) cell.findViewById(R.id.cell_background);
            imageview = (ImageView) cell.findViewById(R.id.cell_image);
            checkbox = (CheckBox) cell.findViewById(R.id.cell_checkbox);
            BtUtils.disableFocus(checkbox);
            innerCheckbox = (ImageView) cell.findViewById(R.id.inner_checkbox);
            newIcon = (ImageView) cell.findViewById(R.id.new_icon);
            burst = (ImageView) cell.findViewById(R.id.cell_burst_mode);
            cellFocus = (ImageView) cell.findViewById(R.id.cell_focus);
        }
    }

    /**
     * The four orderings. Their names are stored per device as the photo sort order and parsed
     * back with valueOf, so a renamed constant makes a stored choice fall back to DATE_ADDED.
     */
    private static enum SortType {
        DATE_ADDED,
        RECENTLY_CREATED,
        OLDEST,
        LOCATION
        ;
    }

    /**
     * Maps cursor records to list rows for the current sort, binds row views and wires cell
     * clicks, long clicks, touches, hover and checkboxes to the content adapter's selection.
     */
    public class ImageAdapter extends MediaContentListAdapter {
        public static final int METRO_LAYOUT_COUNT = 6;
        /**
         * Position of the last row bound, used to tell whether the list is moving down.
         */
        private int lastPosition = 0;
        /**
         * The sort the shown data was loaded with; the position math and row layout depend on it,
         * so it changes only once matching data has loaded.
         */
        private SortType sortOption = SortType.RECENTLY_CREATED;
        /**
         * A sort requested but not yet loaded. prepareContentAdapter and
         * prepareSectionContentAdapter query with it, and onDataLoaded moves it into sortOption
         * and clears it.
         */
        private SortType loadingSortType;
        /**
         * Row layout for the date-taken sort: which cursor offset and how many records each row
         * holds, and which rows start a new date section.
         */
        private final SectionedMultiRecordRowMap sectionedRowMap = new SectionedMultiRecordRowMap();
        /**
         * Date header patterns built in onDataLoaded from the system date order, one with a day
         * and one without.
         */
        private String systemMonthYearFormat;
        private String systemMonthDayYearFormat;
        private final Rect locationHeaderItem = new Rect();
        private final Rect normalItem = new Rect();
        private final Rect createdItem = new Rect();
        private final Rect createdHeaderItem = new Rect();

        /**
         * Placeholders shown while a thumbnail loads or when it fails, picked per position by
         * getRandomDefaultImage.
         */
        private final Integer[] defaultImageIDs = new Integer[] {
                R.drawable.d_photo_x1_b_l, R.drawable.d_photo_x1_db_l, R.drawable.d_photo_x1_g_l,
                R.drawable.d_photo_x1_lg_l, R.drawable.d_photo_x1_v_l};

        private final Integer[] defaultLocationImageIDs = new Integer[] {
                R.drawable.d_photo_hero_b, R.drawable.d_photo_hero_db, R.drawable.d_photo_hero_g,
                R.drawable.d_photo_hero_lg, R.drawable.d_photo_x1_v_l};

        public SortType getSortOption() {
            return sortOption;
        }

        public void setSortOption(SortType option) {
            sortOption = option;
        }

        /**
         * Switches the sort and reloads only when the new sort differs. The new value goes to
         * loadingSortType and is saved for the device at once, but sortOption keeps the old value
         * until onDataLoaded, so rows stay consistent with the data still shown. Loading starts
         * only if prepareContentAdapter reports that the query changed.
         */
        public void setSortOptionAndReload(SortType option) {
            if (option != sortOption) {
                scrollToTopOnDataLoad();
                loadingSortType = option;
                setSortTypeForCurrentDevice(option);

                if (prepareContentAdapter(null)) {
                    showLoading(1);
                    getContentAdapter().loadData();
                }
            }
        }

        public ImageAdapter(MediaContentListFragment fragment) {
            super(fragment);
        }

        @Override
        public int getCount() {
            // Turns the record count into a row count for the current sort; under location sort
            // one record is one row.
            int cnt = super.getCount();
            if (sortOption == SortType.LOCATION) {
                // cnt remains the same
            }
            else if (sortOption == SortType.RECENTLY_CREATED) {
                // every time we call getCount, go get the row map
                SectionContentAdapter<?> sectionContentAdapter = getContentAdapter().getSectionContentAdapter();

                // Under the date-taken sort the row map is rebuilt on every call, so the count
                // follows the section adapter's current data.
                sectionedRowMap.reloadMultiRecordRowMap(sectionContentAdapter, mLayoutCellCount);

                cnt = sectionedRowMap.size();
            }
            else {
                // reconstrue as two-dimension
                cnt /= mLayoutCellCount;
                // Other sorts pack mLayoutCellCount records per row and round up: 10 records at 3
                // per row give 10 / 3 = 3 full rows plus one for the leftover record, so 4.
                if (super.getCount() % mLayoutCellCount > 0) {
                    cnt++;
                }
            }

            return cnt;
        }

        @Override
        public void onDataLoaded(ContentAdapter<?> contentAdapter) {
            // Commits a pending sort change now that data loaded with it is present.
            if (loadingSortType != null) {
                sortOption = loadingSortType;
                loadingSortType = null;
            }

            // Cell counts are read from resources here because they can differ by configuration;
            // the header variant applies when the device's stored sort is date-taken.
            mLoadedCellCount = getResources().getInteger(R.integer.metro_cell_count);

            if (getSortTypeForCurrentDevice() == SortType.RECENTLY_CREATED) {
                mLayoutCellCount = getResources().getInteger(R.integer.metro_cell_count_with_header);
            }
            else {
                mLayoutCellCount = mLoadedCellCount;
            }

            if (sortOption == SortType.RECENTLY_CREATED) {
                // Builds the header patterns in the system's date order. For month, day, year the
                // first pattern is the month, day and year strings joined by single spaces; the
                // second pass keeps only month and year and adds a space only between items
                // actually appended.
                final char[] systemDateOrder = DateFormat.getDateFormatOrder(getActivity());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < systemDateOrder.length; ++i) {
                    if (i > 0) {
                        sb.append(' ');
                    }
                    switch (systemDateOrder[i]) {
                        case 'M':
                            sb.append(getResources().getString(R.string.photo_date_taken_grouping_month));
                            break;
                        case 'd':
                            sb.append(getResources().getString(R.string.photo_date_taken_grouping_day));
                            break;
                        case 'y':
                            sb.append(getResources().getString(R.string.photo_date_taken_grouping_year));
                            break;
                    }
                }
                systemMonthDayYearFormat = sb.toString();
                sb.delete(0, sb.length());
                for (int i = 0; i < systemDateOrder.length; ++i) {
                    switch (systemDateOrder[i]) {
                        case 'M':
                            if (sb.length() > 0) sb.append(' ');
                            sb.append(getResources().getString(R.string.photo_date_taken_grouping_month));
                            break;
                        case 'y':
                            if (sb.length() > 0) sb.append(' ');
                            sb.append(getResources().getString(R.string.photo_date_taken_grouping_year));
                            break;
                    }
                }
                systemMonthYearFormat = sb.toString();
                // The row map is built after mLayoutCellCount is set above, since it splits each
                // section into rows of that many records.
                final SectionContentAdapter<?> sectionContentAdapter = contentAdapter.getSectionContentAdapter();
                sectionedRowMap.loadMultiRecordRowMap(sectionContentAdapter, mLayoutCellCount);
            }
            else {
                // Other sorts have no sections, so any old map is dropped.
                sectionedRowMap.clear();
            }
            logger.debug("Cursor Count : " + contentAdapter.getCount());

            // The base adapter is told only after sortOption, cell counts and the row map are
            // ready, since the rebinding it leads to reads all of them.
            super.onDataLoaded(contentAdapter);
            // set the multi selected listener only where multi selection is supported
            if (UiUtils.isMultiSelectionSupported()) {
                // The drag-select listener depends on the item count, so it is set again after
                // each load; a zero count removes it.
                ListView list = getListView();

                if (list != null) {
                    setDefaultMultiSelectedListener(list, contentAdapter.getCount());
                }
                else {
                    logger.error("getListView() returns null. failed to set multi selected listener");
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return 14;
        }

        /**
         * Gives the first cursor record of an adapter row: the row map offset under the date-taken
         * sort, the row itself under location sort, and row times records per row otherwise, so
         * row 2 at 3 per row gives record 6.
         */
        @Override
        protected int translateAdapterPosToCursorPos(int pos) {
            switch (sortOption) {
                case RECENTLY_CREATED:
                    pos = sectionedRowMap.getOffsetForRow(pos);
                    break;
                case LOCATION:
                    // 1-deep
                    break;
                default:
                    pos *= mLayoutCellCount;
                    break;
            }
            return pos;
        }

        /**
         * Inverse of translateAdapterPosToCursorPos: under the packed sorts record 7 at 3 per row
         * sits on row 7 / 3 = 2, and under the date-taken sort the row map finds the row holding
         * the record.
         */
        @Override
        protected int translateCursorPosToAdapterPos(int pos) {
            switch (sortOption) {
                case RECENTLY_CREATED:
                    pos = sectionedRowMap.findRowContainingPosition(pos);
                    break;
                case LOCATION:
                    // 1-deep
                    break;
                default:
                    pos /= mLayoutCellCount;
                    break;

            }
            return pos;
        }

		@Override
		protected void setAllSelected(boolean allSelected) {
			// Before selecting all, every Blu-ray record not yet listed is added to the Blu-ray
			// selection list, so that list matches the full selection.
			if( allSelected)
			{
				Cursor cursor = cursorFragment.getContentAdapter();
				for( int rowPos = 0; rowPos < cursor.getCount(); rowPos++)
				{
					if (isBluRayContent(cursor, rowPos) && !hasBluRayContentsArray(rowPos))
					{
						setSelectedBluRayContentsArray(rowPos);
					}
				}
			}

			super.setAllSelected(allSelected);
		}

        /**
         * Binds one list row. Location rows use their own layout; otherwise the recycled row is
         * reused if it was built with the expected cell count, or a new row is inflated,
         * initialised and tagged.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (sortOption == SortType.LOCATION) {
                return getViewForLocBasedSearch(pos, convertView, parent);
            }

            LayoutHolder layoutHolder = null;

            if (convertView != null && convertView.getTag() instanceof LayoutHolder) {
                layoutHolder = (LayoutHolder) convertView.getTag();
            }
            // A holder with a different cell count, as after an orientation change, is reset and
            // discarded and a fresh row is inflated.
            if (layoutHolder != null && layoutHolder.numCellsLoaded == mLoadedCellCount) {
                layoutHolder.reset();
            }
            else {
                if (layoutHolder != null) {
                    layoutHolder.reset();
                }
                layoutHolder = new LayoutHolder();
                convertView = getLayoutInflater().inflate(R.layout.metro_cell_layout2, null);

                if (convertView != null) {
                    layoutHolder.init(convertView);
                    convertView.setTag(layoutHolder);
                }
            }

            boolean shouldAnimate = false;

            // Treats the list as moving down when this row is at or past the last one bound.
            if (pos >= lastPosition) {
                shouldAnimate = true;
            }
            lastPosition = pos;

            final Cursor cursor = cursorFragment.getContentAdapter();

            // The header is set up before the cells; setupSeparator shows it only on the first row
            // of a date section.
            setupSeparator(layoutHolder, cursor, pos);

            // Record range for this row under the packed sorts: with 10 records at 3 per row, row
            // 3 starts at record 9 and ends before min(10, 12) = 10, so only its first cell is
            // filled.
            int cursorPos = pos * mLayoutCellCount;

            int nextBucketCursorPos = Math.min(getContentAdapter().getCount(), mLayoutCellCount + cursorPos);

            // The date-taken sort instead takes the row's start and length from the row map, since
            // the last row of a section may be short.
            if( sortOption == SortType.RECENTLY_CREATED) {
                cursorPos = sectionedRowMap.getOffsetForRow(pos);
                nextBucketCursorPos = cursorPos + sectionedRowMap.getLengthForRow(pos);
            }

            // Cells inside the record range are bound; the others are hidden.
            for (int i = 0; i < layoutHolder.numCellsLoaded; ++i) {
                if (cursorPos + i < nextBucketCursorPos) {
                    if(layoutHolder.holders[i] != null && layoutHolder.holders[i].background != null) {
                        layoutHolder.holders[i].background.setVisibility(View.VISIBLE);
                    }
                    setCell(cursor, cursorPos + i, layoutHolder.holders[i], convertView, shouldAnimate, nextBucketCursorPos, pos, i);
                }
                else {
                    if (layoutHolder.holders[i] != null) {
                        if (layoutHolder.holders[i].layout != null) {
                            layoutHolder.holders[i].layout.setVisibility(View.GONE);
                        }
                        // empty cells swallow long clicks and ignore clicks
                        if (layoutHolder.holders[i].imageview != null) {
                        	layoutHolder.holders[i].imageview.setOnClickListener(null);
                            // Hidden cells drop their click handler and take a long-click handler
                            // that reports the event as handled, so a long press on an empty slot
                            // does nothing.
                            layoutHolder.holders[i].imageview.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
            convertView.setClickable(true);
            return convertView;
        }

        /**
         * Binds one location row, reusing the recycled view only when its holder came from the
         * location layout; otherwise it inflates that layout and tags it with a new holder.
         */
        public View getViewForLocBasedSearch(int pos, View convertView, ViewGroup parent) {
            ViewHolderLocSearch vh = null;
            final int requiredResId = R.layout.photo_content_cell_location;
            
            if (convertView != null && convertView.getTag() instanceof ViewHolderLocSearch) {
                vh = (ViewHolderLocSearch) convertView.getTag();
            }
            if (vh != null && vh.loadedResId == requiredResId) {
                vh = (ViewHolderLocSearch) convertView.getTag();
                vh.reset();
                
            } else {
                vh = new ViewHolderLocSearch();
                convertView = getLayoutInflater().inflate(requiredResId , null);

                vh.loadedResId = requiredResId;

                vh.init(convertView);
                convertView.setTag(vh);
            }


            setupCellForLocBasedSearch(vh, pos, convertView);

            return convertView;
        }

        /**
         * Fills a location row from the record at pos, which under this sort is also the row
         * index.
         */
        private void setupCellForLocBasedSearch(ViewHolderLocSearch vh, final int pos, View convertView) {
            if (vh == null) {
                return;
            }
            final Cursor imagesCursor = getContentAdapter();
            // If the cursor has no record at pos, the image and checkbox are hidden and nothing
            // else is bound.
            if (!imagesCursor.moveToPosition(pos)) {
                vh.imageview.setVisibility(View.GONE);
                vh.checkbox.setVisibility(View.GONE);

            } else {

                final ImageView imageview = vh.imageview;
                final ImageView cell_background = vh.cell_background;
                ((View) imageview.getParent()).setVisibility(View.VISIBLE);

                // The requested thumbnail size is the largest of the configured image size, the
                // view's current size and the location row dimension resources, so an unmeasured
                // view of size 0 still asks for a full-size image.
                int desiredWidth = Math.max(cursorFragment.imageSize, vh.imageview.getWidth());
                int desiredHeight = Math.max(cursorFragment.imageSize, vh.imageview.getHeight());

                final Resources res = ServiceLocator.get(ASPApplication.class).getResources();
                desiredWidth =  Math.max(res.getDimensionPixelSize(R.dimen.ui_width), desiredWidth);
                desiredHeight =  Math.max(res.getDimensionPixelSize(R.dimen.list_cell_height_photo_location), desiredHeight);


                SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(imagesCursor,
                        imageview, desiredWidth, desiredHeight, 50,
                        android.R.color.transparent, getRandomDefaultImage(true, pos));


                convertView.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(vh.city, vh.neighborhood, vh.country_state, vh.numPhotos)));

                // Place names come from the four location columns, and the count from the _count
                // column that prepareContentAdapter computes per location group.
                String country = CursorUtils.getString(imagesCursor, "geo_loc_country");
                String state = CursorUtils.getString(imagesCursor, "geo_loc_province");
                String city = CursorUtils.getString(imagesCursor, "geo_loc_locality");
                String neighborhood= CursorUtils.getString(imagesCursor, "geo_loc_sub_locality");
                if (vh.numPhotos!=null) vh.numPhotos.setText(res.getString(R.string.num_photos, CursorUtils.getInt(imagesCursor, "_count")));

                // The three text lines act as first, second and third place lines whatever their
                // view names say: country_state takes the most specific name found, city the next
                // and neighborhood the broadest.
                vh.country_state.setVisibility(View.GONE);
                vh.city.setVisibility(View.GONE);
                vh.neighborhood.setVisibility(View.GONE);

                // Worked case: with no sub-locality or province but a locality and a country, line
                // one shows the locality and line two the country; with nothing present line one
                // shows the unknown-location text. With a sub-locality present, the province shows
                // only if the locality is empty, and the country goes to line three.
                if (StringUtils.isNotEmpty(neighborhood)) {
                    //highest region: neighborhood
                    setTextView(vh.country_state, neighborhood);
                    if ( StringUtils.isNotEmpty(city)) {
                        setTextView(vh.city, city);
                    } else if ( StringUtils.isNotEmpty(state)) {
                        setTextView(vh.city, state);
                    }
                    if ( StringUtils.isNotEmpty(country)) {
                        setTextView(vh.neighborhood, country);
                    }
                } else if (StringUtils.isNotEmpty(city)) {
                    setTextView(vh.country_state, city);
                    if ( StringUtils.isNotEmpty(state)) {
                        setTextView(vh.city, state);

                        if ( StringUtils.isNotEmpty(country)) {
                            setTextView(vh.neighborhood, country);
                        }
                    } else if ( StringUtils.isNotEmpty(country)) {
                        setTextView(vh.city, country);
                    }

                } else if (StringUtils.isNotEmpty(state)) {
                    setTextView(vh.country_state, state);
                    if ( StringUtils.isNotEmpty(country)) {
                        setTextView(vh.city, country);
                    }
                }  else if (StringUtils.isNotEmpty(country)) {
                    setTextView(vh.country_state, country);
                } else {
                    setTextView(vh.country_state, getResources().getString(R.string.photo_unknow_location));
                }

                // Checkbox state and click handler are applied on every bind because the holder
                // may still carry handlers for a previously shown position.
                setupLocCheckbox(vh, pos);
                setOnClickListener(vh, pos, convertView);


                // In edit mode the image drops its long-click and hover handlers; in normal mode
                // the long click is removed and the row hover listener is set again. In attachment
                // mode neither branch runs.
                if (isEditing()) {
                    vh.imageview.setOnLongClickListener(null);
                    vh.imageview.setOnHoverListener(null);
                } else if (!isAttachmentMode()) {
                    vh.imageview.setOnLongClickListener(null);


                    convertView.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(vh.city, vh.neighborhood, vh.country_state, vh.numPhotos)));
                }

                // Rows get a dark tint at rest; the touch listener below deepens it while pressed
                // and restores it on release or cancel.
                imageview.setColorFilter(0x40000000);
                cell_background.setColorFilter(0x40000000);


                vh.imageview.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                imageview.setColorFilter(0x60000000);
                                cell_background.setColorFilter(0x60000000);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                imageview.setColorFilter(0x40000000);
                                cell_background.setColorFilter(0x40000000);
                                break;
                        }

                        // Returning false lets the same touch still reach the click and long-click
                        // handlers.
                        return false;
                    }
                });
            }
        }

        /**
         * Shows a place-name line with the given text; lines never set here stay hidden.
         */
        private void setTextView(TextView v, String name) {
            v.setVisibility(View.VISIBLE);
            v.setText(name);
        }

        /**
         * The image's click depends on the mode at click time: in edit mode it flips the checkbox
         * and the row's multi-selection and refreshes the selection count; in attachment mode it
         * selects the row and returns it to the caller; otherwise it selects the row and opens
         * that location's photos in second depth.
         */
        private void setOnClickListener(final ViewHolderLocSearch holder, final int pos, View convertView) {
            final CheckBox cb = holder.checkbox;

            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getFragment().isEditing()) {
                        boolean newCheckState = !cb.isChecked();
                        cb.setChecked(newCheckState);
                        getContentAdapter().setRowMultiSelected(pos, newCheckState);
                        getFragment().updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                    } else if (isAttachmentMode()) {
                        cursorFragment.getContentAdapter().setSingleSelectedRow(pos);
                        startGetContentActivity();
                    } else {
                        cursorFragment.getContentAdapter().setSingleSelectedRow(pos);
                        mImageAdapter.getPhotos(pos);
                    }
                }
            });
        }

        /**
         * Opens the second-depth view; getPhotosBundle reads the single selected row, so
         * setSingleSelectedRow must be called first, as both click handlers do.
         */
        void getPhotos(final int pos) {
            Bundle extras = new Bundle();
            getPhotosBundle(extras, pos);
            launchPhotoSecondDepth(extras);
        }

        private void getPhotosBundle (Bundle extras, final int pos){
            Cursor cursor = getContentAdapter();
            int deviceId = getDevice().getId();

            // The bundle is built from the single selected row rather than from pos.
            cursor.moveToPosition(getContentAdapter().getSingleSelectedRow());

            ImageInfo fullImageInfo = null;
            String title, subtitle = null;
            // Under location sort the title is the most specific place name and the subtitle the
            // next level, locality or else province; the country is not used. An ImageInfo of the
            // group's record, sized to imageSize, is passed for the second-depth header image.
            if (getSortOption() == SortType.LOCATION) {
                fullImageInfo = ImageInfo.fromCursor(cursor, 1);
                String state = CursorUtils.getString(cursor, "geo_loc_province");
                String city = CursorUtils.getString(cursor, "geo_loc_locality");
                String neighborhood= CursorUtils.getString(cursor, "geo_loc_sub_locality");
                if (StringUtils.isNotEmpty(neighborhood)) {
                    //highest region: neighborhood
                    title = neighborhood;
                    if ( StringUtils.isNotEmpty(city)) {
                        subtitle = city;
                    } else if ( StringUtils.isNotEmpty(state)) {
                        subtitle = state;
                    }
                } else if (StringUtils.isNotEmpty(city)) {
                    //highest region: city
                    title = city;
                    if ( StringUtils.isNotEmpty(state)) {
                        subtitle = state;
                    }
                } else if (StringUtils.isNotEmpty(state)) {
                    //highest region: state
                    title = state;
                }  else {
                    title = getResources().getString(R.string.photo_unknow_location);
                }
            } else {
                // Other sorts use the device's display name as title, with no subtitle.
                title = getDevice().getDisplayName();
            }

            // The second-depth adapter is built from the current one with copy and second-depth
            // set; see createExpandedPhotoContentAdapter for the URI and grouping it gets.
            SingleMediaTypeContentAdapter photoAdapter =
                    createExpandedPhotoContentAdapter(true, true, false, false);
            extras.putInt("INTENT_DEVICE_ID", deviceId);
            extras.putParcelable("mfl_CONTENT_ADAPTER", photoAdapter);
            extras.putString("second_depth_title", title);
            extras.putString("second_depth_subtitle", subtitle);
            // The attachment mode is passed on so the second depth behaves the same when content
            // is being picked.
            extras.putInt(AttachmentActivity.ATTACHMENT_MODE, mAttachmentMode);
            if (fullImageInfo != null) {
                fullImageInfo.setDesiredWidth(imageSize);
                fullImageInfo.setDesiredHeight(imageSize);
                extras.putSerializable("second_depth_image_info", fullImageInfo);
            }
        }

        private void launchPhotoSecondDepth(Bundle extras) {
            ((ContentsActivity)getActivity()).attachSecondDepth("photo_second", extras);
        }

        /**
         * Reads a string column of the record at pos, giving an empty string for a null value; the
         * shared cursor is left at pos.
         */
        public String getOptionValueForColumn(String columnName, int pos) {
            Cursor images = cursorFragment.getContentAdapter();
            images.moveToPosition(pos);
            String optionValue = CursorUtils.getString(images, columnName);
            if (optionValue == null) {
                optionValue = "";
            }
            return optionValue;
        }

        /**
         * Same as the positional variant, for a cursor the caller has already positioned.
         */
        public String getOptionValueForColumn(String columnName, Cursor images) {
            String optionValue = CursorUtils.getString(images, columnName);
            if (optionValue == null) {
                optionValue = "";
            }
            return optionValue;
        }

        /**
         * Shows the date header only on the first row of a date section under the date-taken sort,
         * and hides it on every other row and under every other sort.
         */
        private void setupSeparator(LayoutHolder layoutHolder, final Cursor imagesCursor, int pos) {
            if(imagesCursor == null) {
                logger.debug("imagesCursor is null!");
                return;
            }

            int visibility = View.GONE;

            if (sortOption == SortType.RECENTLY_CREATED) {
                boolean newHeader = sectionedRowMap.isFirstRowInSection(pos);

                if (newHeader) {
                    SectionContentAdapter<?> sectionContentAdapter = getContentAdapter().getSectionContentAdapter();
                    // The section cursor is moved to this row's section to read its date_code,
                    // which prepareSectionContentAdapter builds as year-month-day.
                    sectionContentAdapter.moveToPosition(sectionedRowMap.getSectionForRow(pos));
                    String monthYear = CursorUtils.getString(sectionContentAdapter, "date_code");
                    String sep;

                    // An empty date_code, from a missing or non-positive date taken, does not
                    // split into three parts and gets the no-date label. A day part of 00, used
                    // for photos older than the cutoff, picks the month-year pattern and sets the
                    // calendar to day 1, since a lenient day 0 would roll back into the previous
                    // month.
                    final String[] monthYearSplit = StringUtils.split(monthYear, '-');
                    if (monthYearSplit.length == 3) {
                        int year = Integer.parseInt(monthYearSplit[0]);
                        int month = Integer.parseInt(monthYearSplit[1]);
                        int day = Integer.parseInt(monthYearSplit[2]);
                        Calendar c = Calendar.getInstance();
                        c.set(year, month - 1, day < 1 ? 1 : day);
                        String format = day < 1 ? systemMonthYearFormat : systemMonthDayYearFormat;
                        // The pattern receives both the calendar and the month number as arguments
                        // and is formatted in the default locale.
                        sep = String.format(Locale.getDefault(), format, c, month);
                    }
                    else {
                        sep = getResources().getString(R.string.list_no_date);
                    }

                    visibility = View.VISIBLE;
                    layoutHolder.separatorText.setText(sep);
                    layoutHolder.separator.setClickable(true);
                }
            }
            layoutHolder.separator.setVisibility(visibility);
        }

        /**
         * Picks a placeholder by position modulo the array length, so a position always gets the
         * same image; position 7 gives index 7 % 5 = 2. Location rows use the location set.
         */
        private int getRandomDefaultImage(boolean isLocationBasedSearch,final int position) {
            final int defaultImageIndex = position % defaultImageIDs.length;
            if(isLocationBasedSearch) {
                return  defaultLocationImageIDs[position % defaultLocationImageIDs.length];
            }
            return defaultImageIDs[defaultImageIndex];
        }

        /**
         * Binds one cell to record pos. cellY is the list row and cellX the column, handed to the
         * activity's mBTListener when the cell is clicked or long-pressed. A position outside the
         * row's range, or one the cursor cannot reach, hides the cell's slot.
         */
        private void setCell(final Cursor imagesCursor, int pos, ViewHolder vh, View convertView, boolean animate, int nextBucketCursorPos, int cellY, final int cellX) {
            if (vh == null || imagesCursor == null) {
                return;
            }
            if(pos < nextBucketCursorPos && imagesCursor.moveToPosition(pos)) {
                vh.layout.setVisibility(View.VISIBLE);
                vh.background.setVisibility(View.VISIBLE);

                // The file name becomes the image's content description for accessibility
                // services.
                vh.imageview.setContentDescription(CursorUtils.getString(imagesCursor, "_display_name"));

                // Requests a square thumbnail at least imageSize wide and at least the larger side
                // of the view.
                int desiredWidth = Math.max(cursorFragment.imageSize,
                        Math.max(vh.imageview.getWidth(), vh.imageview.getHeight()));

                // The returned container is kept for the hover preview set up below.
                SlinkImageLoader.ImageContainer imageContainer =
                        SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(imagesCursor,
                                vh.imageview, desiredWidth, desiredWidth, 50,
                                android.R.color.transparent, getRandomDefaultImage(false, pos));

                // The new badge follows the date_added column as judged by
                // CursorUtils.isRecentlyModified.
                boolean isRecentlyModified = CursorUtils.isRecentlyModified(imagesCursor, "date_added");
                if (isRecentlyModified) {
                    vh.newIcon.setVisibility(View.VISIBLE);
                }
                else {
                    vh.newIcon.setVisibility(View.GONE);
                }

                setupCheckbox(vh.checkbox, vh.innerCheckbox , pos, cellY, cellX, imagesCursor);

                setImageOnClickListener(vh, pos, imagesCursor);

                // show the burst mode icon for groups that have 2 or more items
                String groupId = CursorUtils.getString(imagesCursor, "group_id");
                int cnt = CursorUtils.getInt(imagesCursor, "_count");

                // A cell is a burst group when its group holds more than one record and its
                // group_id is neither null nor "0"; the badge visibility also decides, in
                // attachment mode, whether a click opens the group.
                boolean isBurstCapture = cnt > 1 && !("0".equals(groupId) || groupId == null);
                vh.burst.setVisibility(isBurstCapture ? View.VISIBLE : View.GONE);

                // In edit mode long press and hover are off. Offline records are dimmed heavily
                // and lose the touch highlight; others have the tint cleared, since the holder may
                // have been dimmed for another record.
                if(isEditing())
                {
                    vh.imageview.setOnLongClickListener(null);
                    vh.imageview.setOnHoverListener(null);

					if(isOfflineContent(imagesCursor, pos))
					{
	                    vh.imageview.setColorFilter(0x99000000);
	                    vh.background.setColorFilter(0x99000000);
	                    vh.imageview.setOnTouchListener(null);
					}
					else
					{
						vh.imageview.setColorFilter(0);
						vh.background.setColorFilter(0);
					}

                }
                else if(!isAttachmentMode())
                {
                    // In normal mode a long press adds a Blu-ray record to the Blu-ray list, calls
                    // the activity's getActivityEditMode, selects this record and refreshes the
                    // view state; when the activity has an mBTListener it also hides the hover
                    // preview and reports the cell's row and column.
                    vh.imageview.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View view) {
                        	if(isBluRayContent(imagesCursor, pos))
                        	{
                        		setSelectedBluRayContentsArray(pos);
                        	}
                        	((ContentsActivity)getActivity()).getActivityEditMode();
                            getContentAdapter().setRowMultiSelected(pos, true);
                            setupViewState();
                            if ( ((ContentsActivity)getActivity()).mBTListener != null) {
                                View root = getFragment().getView();
                                View hoverPic = root.findViewById(R.id.photo_list_hover);
                                if (hoverPic != null && hoverPic.getVisibility() == View.VISIBLE) {
                                    hoverPic.setVisibility(View.GONE);
                                }
                                ((ContentsActivity)getActivity()).mBTListener.onMouseClick(PhotoListFragment.this, mImageAdapter, cellY, cellX);
                            }
                            return true;
                        }
                    });

                    final ImageView imageview = vh.imageview;
                    final ImageView background = vh.background;

                    // Tints are cleared first because a recycled holder may still carry the
                    // edit-mode dimming.
                    vh.imageview.setColorFilter(0);
                    vh.background.setColorFilter(0);

                    // Offline records in normal mode lose the long press just set, so they cannot
                    // start a selection.
                    if(isOfflineContent(imagesCursor, pos))
                    {
                    	vh.imageview.setOnLongClickListener(null);
                    }

                    // The touch highlight applies a blue tint while pressed and clears it on
                    // release or cancel; returning false keeps clicks and long presses working.
                    vh.imageview.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_MOVE:
                                    imageview.setColorFilter(0x50526EFE);
                                    background.setColorFilter(0x50526EFE);
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    imageview.setColorFilter(0);
                                    background.setColorFilter(0);
                                    break;
                            }

                            return false;
                        }
                    });

                    // The record's stored width and height go to the hover manager along with the
                    // loaded image.
                    int width = CursorUtils.getInt(imagesCursor, "width");
                    int height = CursorUtils.getInt(imagesCursor, "height");
                    ImageHoverManager imageHoverManager = new ImageHoverManager(fragment, imageContainer, width, height);
                    vh.imageview.setOnHoverListener(imageHoverManager);
                }
            }
            else {
                vh.layout.setVisibility(View.GONE);
            }
        }

        /**
         * In edit mode the location checkbox shows the row's multi-selected state and writes back
         * each change; otherwise it is hidden.
         */
        private void setupLocCheckbox(final ViewHolderLocSearch holder, final int pos) {
            final CheckBox cb = holder.checkbox;

            if (isEditing()) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(cursorFragment.getContentAdapter().isRowMultiSelected(pos));

                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final CheckBox cb = (CheckBox) view;
                        cursorFragment.getContentAdapter().setRowMultiSelected(pos, cb.isChecked());
                        fragment.updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                    }
                });
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }

        /**
         * The checkbox is shown only in edit mode and for records that are not offline; the inner
         * check image mirrors its state.
         */
        private void setupCheckbox(CheckBox cb, ImageView innerCb, final int pos, final int cellY, final int cellX, final Cursor cursor) {
            if (isEditing() && !isOfflineContent(cursor, pos)) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(cursorFragment.getContentAdapter().isRowMultiSelected(pos));

				innerCb.setVisibility(cb.isChecked()?View.VISIBLE:View.GONE);
				// A checked Blu-ray record missing from the Blu-ray list is added while binding,
				// keeping the list in step with the restored check state.
				if( cb.isChecked() && isBluRayContent(cursor, pos) && !hasBluRayContentsArray(pos))
				{
					this.setSelectedBluRayContentsArray(pos);
				}

                // A click updates the Blu-ray list, the row's multi-selection, the inner check
                // image and the selection count, then reports the cell to the activity's
                // mBTListener if one is set.
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	if( isBluRayContent(cursor, pos))
                    	{
                    		setSelectedBluRayContentsArray(pos);
                    	}

                        final CheckBox cb = (CheckBox) view;
                        cursorFragment.getContentAdapter().setRowMultiSelected(pos, cb.isChecked());
                        innerCb.setVisibility(cb.isChecked()?View.VISIBLE:View.GONE);
                        fragment.updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());

                        if ( ((ContentsActivity)getActivity()).mBTListener != null) {
                            ((ContentsActivity)getActivity()).mBTListener.onMouseClick(PhotoListFragment.this, mImageAdapter, cellY, cellX);
                        }
                    }
                });
            } else {
                cb.setVisibility(View.GONE);
                innerCb.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the cell's click behaviour, chosen at click time from the fragment's mode.
         */
        private void setImageOnClickListener(final ViewHolder holder, final int pos, final Cursor cursor) {
            final CheckBox cb = holder.checkbox;
            final ImageView innerCb = holder.innerCheckbox;

            holder.imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getFragment().isEditing()) {
                    	// Offline records ignore clicks in edit mode; other records have the
                    	// checkbox, inner check image and row multi-selection flipped together.
                    	if( !isOfflineContent(cursor, pos))
                    	{
                    		if( isBluRayContent(cursor, pos))
                    		{
                    			setSelectedBluRayContentsArray(pos);
                    		}

                    		boolean newCheckState = !cb.isChecked();
	                        cb.setChecked(newCheckState);
	                        innerCb.setVisibility(newCheckState?View.VISIBLE:View.GONE);
	                        getContentAdapter().setRowMultiSelected(pos, newCheckState);
	                        getFragment().updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                    	}
                    } else if (isAttachmentMode()) {
                        cursorFragment.getContentAdapter().setSingleSelectedRow(pos);
                        // In attachment mode a burst group opens in second depth so a single photo
                        // can be picked, while a single photo is returned at once.
                        if (holder.burst.getVisibility() == View.VISIBLE) {
                            mImageAdapter.getPhotos(pos);
                        } else {
                            startGetContentActivity();
                        }
                    } else {
                        cursorFragment.getContentAdapter().setSingleSelectedRow(pos);
                        
                        // In normal mode the row is selected first because both play paths read
                        // the single selected row; with N-screen support the player choice is
                        // offered, otherwise playback starts and is logged.
                        if(ServiceLocator.get(ASPApplication.class).isNScreenSupport()) {
							fragment.onPlayerSelectAction(pos, 0);
                        } else {                        
							fragment.onPlayAction();
                        	logAnalyticsDataForPlay(AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sort option is restored from the device's stored setting; imageSize is set only when
        // a device is present.
        mImageAdapter = new ImageAdapter(this);
        if (getDevice() != null) {
            mImageAdapter.setSortOption(getSortTypeForCurrentDevice());
            imageSize = getResources().getDimensionPixelSize(R.dimen.metro_cell_thumb_sz);
        }
    }

    /**
     * A new orientation can change the cell counts, so they are re-read and the rows rebuilt.
     */
    @Override
    protected void onOrientationChanged(int newOrientation, int oldOrientation) {
        super.onOrientationChanged(newOrientation, oldOrientation);

        mLoadedCellCount = getResources().getInteger(R.integer.metro_cell_count);

        if (getSortTypeForCurrentDevice() == SortType.RECENTLY_CREATED) {
            mLayoutCellCount = getResources().getInteger(R.integer.metro_cell_count_with_header);
        }
        else {
            mLayoutCellCount = mLoadedCellCount;
        }

        if (getContentListAdapter() != null) {
            getContentListAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.photo_list_fragment, container, false);
        final ListView list = (ListView) result.findViewById(android.R.id.list);

        // Soft-key devices older than KitKat get horizontal list padding from dimension resources
        // and 3 dp at top and bottom.
        if( ServiceLocator.get(ASPApplication.class).hasSoftKey() && !UiUtils.isKitKatOrLater() ) {
            final int paddingLeft = UiUtils.convertDptoPixel(
                    getResources().getDimension(R.dimen.photo_frag_softkey_paddingLeft), getActivity());
            final int paddingRight = UiUtils.convertDptoPixel(
                    getResources().getDimension(R.dimen.photo_frag_softkey_paddingRight), getActivity());
            final int paddingTop = UiUtils.convertDptoPixel(3.0f, getActivity());
            final int paddingBottom = UiUtils.convertDptoPixel(3.0f, getActivity());

            list.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        return result;
    }

    /**
     * mContext is set before the base class attaches, so it is already available to any call made
     * from the base onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        mContext = activity;
        super.onAttach(activity);
    }

    /**
     * Cleared so the detached fragment keeps no reference to the activity.
     */
    @Override
    public void onDetach() {
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        setHasOptionsMenu(true);
    }

    /**
     * Logs entry to the photo tab each time the tab becomes visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            logAnalyticsDataForPhotoTab(AnalyticsLogger.AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The hover preview is hidden on start so a stale image is not left showing.
        final View v = getView().findViewById(R.id.photo_list_hover);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        // The fragment listens to scrolling itself for fast-fling detection, and installs the
        // drag-select listener where multi selection is supported.
        final ListView list = getListView();
        if (list != null) {
        	list.setOnScrollListener(this);
            // set the multi selected listener only where multi selection is supported
            if (UiUtils.isMultiSelectionSupported()) {
                setDefaultMultiSelectedListener(list, getContentAdapter().getCount());
            }
        }
        else {
            logger.error("getListView() returns null. failed to set multi selected listener");
        }
    }

    /**
     * Saves the shown sort for the device so the next onCreate restores it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mImageAdapter != null) {
            setSortTypeForCurrentDevice(mImageAdapter.getSortOption());
        }
    }

    @Override
    protected String getSendToDialogFragValue() {
        return "photo";
    }

    @Override
    protected void onPlayAction() {
        // With a remote renderer id set, playback goes to it only if changing display to an image
        // viewer is allowed, and otherwise nothing plays; with none set, playback is on this
        // device.
        final SingleMediaTypeContentAdapter selection = createExpandedPhotoContentAdapter(false, false, false, false);
        if (StringUtils.isNotBlank(getRemoteDeviceId())) {
            if (isChangeDisplayAllowed(IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER)) {
                super.startPlayer(0, getRemoteDeviceId(), selection, 0);
            }
        }
        else {
            super.startPlayer(0, null, selection, 0);
        }
    }

    @Override
    protected ContentAdapter<?> getSendToContentAdapter() {
        return createExpandedPhotoContentAdapter(true, false, false, false);
    }

    @Override
    protected void onDeleteAction(boolean useRecycleBin) {
        super.onDeleteAction(useRecycleBin);

        logAnalyticsDataForDeletePhoto(AnalyticsLogger.AnalyticsCategory.DELETE_CONTENTS);
    }

    @Override
    protected void onChangeDisplayAction() {
        logger.debug("onOptionsItemSelected: Change Display selected.");
        if (isChangeDisplayAllowed(IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER)) {
            // If a renderer can be chosen directly it is used without asking; otherwise the picker
            // dialog opens, offering this device as a choice only while playback is on a remote
            // renderer.
            String dlnaID = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(getDevice(), ServiceLocator.get(DataModel.class).getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER));
            if (dlnaID != null) {
                onDialogDismissed(dlnaID, null);
            }
            else {
                final DLNADeviceSelectorFragment newFrag = new DLNADeviceSelectorFragment();
                if (StringUtils.isNotBlank(getRemoteDeviceId())) {
                    newFrag.setShowMyDevice(true);
                    newFrag.setCurrentRemoteDLNAId(getRemoteDeviceId());
                }
                else {
                    newFrag.setShowMyDevice(false);
                    newFrag.setCurrentRemoteDLNAId(null);
                }
                newFrag.setDeviceType(IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER);

                Bundle extras = new Bundle();
                extras.putString("sendto_diag_frag_key", getSendToDialogFragValue());
                newFrag.setArguments(extras);
                newFrag.show(getActivity().getFragmentManager(), "dlna_dialog");
            }
        }
    }

    /**
     * Remote renderer id from the embedded player's mini player, or null when that player is not
     * installed; a blank value means local playback.
     */
    private String getRemoteDeviceId() {
        return ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED
                ? ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController").getNotificationMiniPlayer().getRemoteDeviceID()
                : null;
    }

    /**
     * Delete uses a copied adapter without a change notification URI, grouped by device when
     * asked.
     */
    @Override
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean groupByDevice) {
        return createExpandedPhotoContentAdapter(true, false, true, groupByDevice);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem sortByMenu = menu.findItem(R.id.option_sortby);
        // On tablets the sort menu title names the current sort; date-taken and oldest share one
        // title.
        if (isTablet && sortByMenu != null) {
            switch (mImageAdapter.getSortOption()) {
            case DATE_ADDED:
                sortByMenu.setTitle(R.string.list_order_recent);
                break;
            case RECENTLY_CREATED:
            case OLDEST:
                sortByMenu.setTitle(R.string.list_order_date);
                break;
            case LOCATION:
                sortByMenu.setTitle(R.string.list_order_location_a_z);
                break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Location rows get no context menu; otherwise, outside attachment mode, the header shows
        // the file name of the selected record.
        if(mImageAdapter.getSortOption() != SortType.LOCATION){
            super.onCreateContextMenu(menu, v, menuInfo);
            if (!isAttachmentMode()) {
                if (getContentAdapter().moveToPosition(getContentAdapter().getSingleSelectedRow())) {
                    ImageInfo imgInfo = ImageInfo.fromCursor(getContentAdapter());
                    menu.setHeaderTitle(imgInfo.getFileName());
                }
            }
        }
    }

    @Override
    protected ContextItemType getContextItemType(View v) {
        if (mImageAdapter.getSortOption() == SortType.LOCATION) {
            return ContextItemType.IMAGE_LOCATION;
        }
        else {
            return super.getContextItemType(v);
        }
    }

    /**
     * Decides each menu item's visibility from edit state, item and selection counts and the
     * current sort.
     */
    @Override
    protected MenuState isMenuVisible(int id, boolean isEditing, int numItems, int numSelected, boolean isAllDevices) {
        switch (id) {
        case R.id.option_settings:
        case R.id.option_file_transfer_manager:
        case R.id.option_refresh:
        case R.id.option_faq:
        case R.id.ab_item_search_id:
            return !isEditing ? MenuState.VISIBLE : MenuState.GONE;
        case R.id.option_sortby:
            // Sort is offered only outside edit mode, for non-web storage, with items present and
            // no load in progress.
            return (!isEditing && !isWebStorage && numItems != 0 && !isLoadingProgress) ? MenuState.VISIBLE : MenuState.GONE;
        case R.id.actionbutton_share:
            // Share is hidden when isBluRay is set or any Blu-ray content is counted; otherwise it
            // falls through to the send-to rules.
            if (id == R.id.actionbutton_share && (isBluRay || getContentListAdapter().getBluRayContentsCount() > 0)) {
                return MenuState.GONE;
            }
        case R.id.actionbutton_sendto:
            // Outside the all-devices view, share and send-to show only in edit mode with at least
            // one selected. In the all-devices view send-to shows exactly when one item is
            // selected and share follows the edit-mode rule, so editing with two selected shows
            // share and hides send-to.
            if ((isAllDevices && id != R.id.actionbutton_share) || !isEditing || !(numSelected > 0)) {
                if (!(id == R.id.actionbutton_sendto && isAllDevices && numSelected == 1)) {
                    return MenuState.GONE;
                }
            }
            return MenuState.VISIBLE;
        case R.id.ab_item_editmode_id:
            // Edit mode and change display are hidden while the device's stored sort is location.
            return (getSortTypeForCurrentDevice() == SortType.LOCATION) ? MenuState.GONE : super.isMenuVisible(id, isEditing, numItems, numSelected, isAllDevices);
        case R.id.actionbutton_change_display:
            return (getSortTypeForCurrentDevice() == SortType.LOCATION) ? MenuState.GONE : super.isMenuVisible(id, isEditing, numItems, numSelected, isAllDevices);
        default:
            return super.isMenuVisible(id, isEditing, numItems, numSelected, isAllDevices);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.option_refresh:
            // For the all-devices view refresh reloads the data and leaves the item unhandled so
            // the base class also sees it; for a single device it asks the device to refresh,
            // shows a timed loading state and scrolls to the top.
            if (getDevice().isAllDevicesDevice()) {
                setDevicePreviousNetworkMode();
                getCursorBasedContentAdapter().scrollToTopOnDataLoad();
                showLoading(1);
                final ContentAdapter<?> contentAdapter = getContentAdapter();
                contentAdapter.loadData();
            }
            else {
                showLoadingTimeout(1000);
                final IDevice device = getDevice();
                device.broadcastDeviceRefresh(1);
                handled = true;
                setScrollTop(1000);
            }
            break;
        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


	// fast scrolling detection
    @Override
    public void onScrollStateChanged(final AbsListView view,
            final int scrollState) {

        // When the list goes idle after a fast fling, the flag is cleared and every visible row is
        // rebound.
        if ((scrollState == 0) && (mIsFastScrolling))
        {
            mIsFastScrolling = false;
            mImageAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {

        // While flagged as fast, onScroll does nothing until onScrollStateChanged clears the flag.
        if (!mIsFastScrolling) {

            if (previousFirstVisibleItem != firstVisibleItem) {

                final long currTime = System.currentTimeMillis();
                final long timeToScrollOneElement = currTime
                        - previousEventTime;
                // Speed is rows per second from the time since the last row change: 40 ms gives 1
                // / 0.04 = 25, over 20, so fast; 100 ms gives 10, not fast. A zero interval gives
                // an infinite speed and also counts as fast.
                final double speed = (1 / ((double) timeToScrollOneElement / 1000));

                previousFirstVisibleItem = firstVisibleItem;
                previousEventTime = currTime;

                if (speed > 20) {
                    mIsFastScrolling = true;
                } else {
                    mIsFastScrolling = false;
                }
            }
        }
    }

	@Override
	protected String getPlayerToastedPrefKey() {
		return "content_photo_player_toasted";
	}

    /**
     * Builds a new adapter from the current one for second depth, playback, sending or deletion.
     * copy is passed to createFilteredAdapter; forSecondDepth and forDelete choose the URI, id
     * fields and projection, and groupByDevice groups deletion by device.
     */
    private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter(boolean copy, boolean forSecondDepth, boolean forDelete, boolean groupByDevice) {
        SingleMediaTypeContentAdapter mediaContentAdapter = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(copy);
        final boolean allDevices = getDevice().isAllDevicesDevice();

        // Change notifications watch all images for the all-devices view and the device's images
        // otherwise; deletion adapters get none.
        Uri notificationUri = null;
        if (!forDelete) {
            if (allDevices) {
                notificationUri = ASPMediaStore.Images.Media.CONTENT_URI;
            }
            else {
                notificationUri = ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId());
            }
        }

        MultiColumnContentId newSingleSelectedId = null;

        String[] projection = null;

        String[] idFields;
        Uri uri;

        // Second depth under location sort lists a place's records newest-added first, grouped by
        // burst key with counts. Other second depths list each duplicate group once across devices
        // with a device count, or the device's plain records.
        if (forSecondDepth) {
            if (mImageAdapter.getSortOption() == SortType.LOCATION) {
                mediaContentAdapter.setSortOrder("date_added DESC, _id");
                if (allDevices) {
                    uri =  ASPMediaStore.Images.Media.getGeneralGroupingUriBestDevice("burst_dup_id");
                    idFields = FIELD_IDS_NORMAL_ALL_DEVICES;
                }
                else {
                    uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("burst_id");
                    idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
                }

                projection = new String[]{"*", "COUNT(_id) AS _count", "COUNT(DISTINCT device_id) AS num_devices"};
            }
            else {
                if (allDevices) {
                    idFields = FIELD_IDS_NORMAL_ALL_DEVICES_2ND;
                    uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("dup_id");
                    projection = new String[] { "*", "COUNT(DISTINCT device_id) AS num_devices" };
                }
                else {
                    idFields = FIELD_IDS_NORMAL;
                    uri = ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId());
                }
            }
        }
        else {
            // Outside second depth the all-devices view groups duplicates on the best device;
            // deletion groups by device or uses all images; everything else reads the device's
            // plain records.
            if (allDevices && !forDelete) {
                idFields = FIELD_IDS_NORMAL_ALL_DEVICES_2ND;
                uri = ASPMediaStore.Images.Media.getGeneralGroupingUriBestDevice("dup_id");
                projection = new String[] { "*", "COUNT(DISTINCT device_id) AS num_devices" };
            }
            else if (groupByDevice) {
                idFields = FIELD_IDS_NORMAL;
                uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("device_id");
            }
            else if (forDelete) {
            	idFields = FIELD_IDS_NORMAL;
            	uri = ASPMediaStore.Images.Media.CONTENT_URI;
            }
            else {
                idFields = FIELD_IDS_NORMAL;
                uri = ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId());
            }

            // Outside edit mode the single selected record is carried into the new adapter by its
            // id values, so the player or send target starts from it.
            if (!getContentAdapter().isEditing() &&
                    getContentAdapter().getSingleSelectedRow() >= 0 &&
                    !forDelete) {
                if (getContentAdapter().moveToPosition( getContentAdapter().getSingleSelectedRow() )) {
                    newSingleSelectedId = getMediaContentAdapter().instantiateId();
                    newSingleSelectedId.setValues(getContentAdapter());
                }
            }
        }

        // FIELD_TYPES_NORMAL is set for every case here, location second depth included.
        mediaContentAdapter.setProjection(projection);
        mediaContentAdapter.setIdFields(idFields, FIELD_TYPES_NORMAL);
        mediaContentAdapter.setUri(uri);

        if (newSingleSelectedId != null) {
            mediaContentAdapter.setSingleSelectedId(newSingleSelectedId);
        }
        mediaContentAdapter.setNotificationUri(null, notificationUri);
        return mediaContentAdapter;
    }

    /**
     * Sets the main query for the requested sort and search text and reports whether anything
     * changed; setSortOptionAndReload starts a load only when it returns true.
     */
    @Override
    protected boolean prepareContentAdapter(final String query) {
        logger.debug("prepareContentAdapter: q=" + query);

        // For a search on a single device the selection becomes the escaped name condition in
        // parentheses, then AND (device_id=?), with the escaped search argument and the device id
        // as arguments in that order. With no search and all devices, selection and arguments both
        // stay null.
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgsList = new ArrayList<String>();

        String qSelection = UiUtils.createEscapedSelection("_display_name", query);
        if (qSelection != null) {
            selection.append('(').append(qSelection).append(')');
            selectionArgsList.add(UiUtils.createEscapedSelectionArg(query));
        }

        final boolean isAllDevices = getDevice().isAllDevicesDevice();

        if (!isAllDevices) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append('(');
            selection.append("device_id").append("=?");
            selectionArgsList.add(Integer.toString(getDevice().getId()));
            selection.append(')');
        }

        String selectionStr = null;
        String[] selectionArgs = null;
        if (selection.length() > 0) {
            selectionStr = selection.toString();
            if (selectionArgsList.size() > 0) {
                selectionArgs = selectionArgsList.toArray( new String[selectionArgsList.size()] );
            }
        }

        // A pending sort wins over the shown one, so a reload queries with the new sort before
        // onDataLoaded commits it.
        SortType sortOption = mImageAdapter.loadingSortType;
        if (sortOption == null) {
            sortOption = mImageAdapter.getSortOption();
        }
        boolean changed = false;

        final SingleMediaTypeContentAdapter mediaContentAdapter = getMediaContentAdapter();

        Uri uri;
        Uri notificationUri;
        String[] idFields;
        String[] projection = null;
        String sortOrder;
        int[] fieldTypes = FIELD_TYPES_NORMAL;

        // The section adapter is prepared first with the same selection, and its change also
        // counts toward the result.
        changed |= prepareSectionContentAdapter(selectionStr, selectionArgs);

		// location sort groups photos by location, other sorts group by burst
		sortOrder = getSortFieldName(sortOption);

		// Location sort groups records by place and counts distinct bursts per place as _count, by
		// burst_id on one device and burst_dup_id across devices; other sorts group by burst key.
		if (sortOption == SortType.LOCATION) {
			idFields = FIELD_IDS_LOCATION;
			fieldTypes = FIELD_TYPES_LOCATION;
			uri = ASPMediaStore.Images.Media.getGroupByLocationUri();
			if (!isAllDevices) {
				notificationUri = ASPMediaStore.Images.Media
						.getContentUriForDevice(getDevice().getId());
				projection = new String[] { "*",
						"COUNT(DISTINCT burst_id) AS _count" };
			} else {
				notificationUri = ASPMediaStore.Images.Media.CONTENT_URI;
				projection = new String[] { "*",
						"COUNT(DISTINCT burst_dup_id) AS _count" };
			}
		} else {
			if (!isAllDevices) {
				uri = ASPMediaStore.Images.Media
						.getGeneralGroupingUri("burst_id");
				idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
				notificationUri = ASPMediaStore.Images.Media
						.getContentUriForDevice(getDevice().getId());
			} else {
				uri = ASPMediaStore.Images.Media.getGeneralGroupingUriBestDevice(
						"burst_dup_id");
				idFields = FIELD_IDS_NORMAL_ALL_DEVICES;
				notificationUri = ASPMediaStore.Images.Media.CONTENT_URI;
			}

		}

        // Non-location rows count records per burst group as _count, which setCell uses for the
        // burst badge; the all-devices view also counts devices.
        if( sortOption != SortType.LOCATION ) {
            if (isAllDevices) {
                projection = new String[] { "*", "COUNT(_id) AS _count", "COUNT(DISTINCT device_id) AS num_devices" };
            }
            else {
                projection = new String[] { "*", "COUNT(_id) AS _count" };
            }
        }

        // The id fields are set without affecting the result.
        mediaContentAdapter.setIdFields(idFields, fieldTypes);

        changed |= mediaContentAdapter.setUri(uri);
        changed |= mediaContentAdapter.setProjection(projection);
        changed |= mediaContentAdapter.setSelection(selectionStr);
        changed |= mediaContentAdapter.setSelectionArgs(selectionArgs);
        changed |= mediaContentAdapter.setSortOrder(sortOrder);
        mediaContentAdapter.setNotificationUri(null, notificationUri);

        return changed;
    }

    /**
     * Sets up or removes the section adapter that supplies date headers. Only the date-taken sort
     * uses one; for any other sort null is set, which counts as a change when a section adapter
     * was present.
     */
    private boolean prepareSectionContentAdapter(String selection, String[] selectionArgs) {
        boolean changed = false;
        AspReadLockableSectionContentAdapter sectionContentAdapter = null;
        String idField = null;
        int idFieldType = Cursor.FIELD_TYPE_STRING;
        String countField = "_count";
        Uri sectionUri = null;
        String[] projection = null;
        String sortOrder = null;
        boolean addDeviceSelection = false;

        SortType sortOption = mImageAdapter.loadingSortType;
        if (sortOption == null) {
            sortOption = mImageAdapter.sortOption;
        }
        final IDevice device = getDevice();
        final boolean isAllDevices = device.isAllDevicesDevice();

        if (sortOption == SortType.RECENTLY_CREATED) {
            idField = "date_code";
            sortOrder = "date_code DESC";

            // Cutoff: the first day of the current month one year back, at midnight. Photos taken
            // before it get day 00 in date_code and are grouped by month only; newer ones are
            // grouped by day.
            Calendar invalidDateGrouper = Calendar.getInstance();
            invalidDateGrouper.setTimeInMillis(System.currentTimeMillis());
            invalidDateGrouper.set(invalidDateGrouper.get(Calendar.YEAR)-1, invalidDateGrouper.get(Calendar.MONTH), 1, 0, 0, 0);
            invalidDateGrouper.set(Calendar.MILLISECOND, 0);

            String countColumn;
            if (!isAllDevices) {
                countColumn = "DISTINCT burst_id";
                sectionUri = ASPMediaStore.Images.Media.getGeneralGroupingUri("date_code");
                projection = new String[2];
            }
            else {
                countColumn = "burst_dup_id";
                sectionUri = ASPMediaStore.Images.Media.getCrossDeviceGroupingUri("date_code");
                projection = new String[2];
            }

            // date_code is empty for a missing or non-positive date taken, year-month-00 before
            // the cutoff and year-month-day otherwise, in local time. The doubled percent signs
            // come out of String.format as strftime specifiers, and Locale.US keeps the cutoff's
            // digits plain.
            projection[0] =
                    String.format(Locale.US,
                            "CASE WHEN datetaken IS NULL THEN '' " +
                                    "WHEN datetaken<=0 THEN '' " +
                                    "WHEN datetaken<%d THEN strftime('%%Y-%%m-00',datetaken/1000, 'unixepoch', 'localtime') " +
                                    "ELSE strftime('%%Y-%%m-%%d',datetaken/1000,'unixepoch','localtime') END AS date_code",
                            invalidDateGrouper.getTimeInMillis());

            // Counts distinct bursts per date on a single device and burst_dup_id rows per date
            // across devices.
            projection[1] = "COUNT(" + countColumn + ") AS _count";
        }

        if (idField != null) {
            // The existing section adapter is reused when it is keyed on the same field; otherwise
            // a new one is made with the saved context.
            if (getContentAdapter().getSectionContentAdapter() instanceof AspReadLockableSectionContentAdapter) {
                sectionContentAdapter = (AspReadLockableSectionContentAdapter) getContentAdapter().getSectionContentAdapter();
                if (!idField.equals(sectionContentAdapter.getIdField())) {
                    sectionContentAdapter = null;
                }
            }

            if (sectionContentAdapter == null) {
                sectionContentAdapter = new AspReadLockableSectionContentAdapter(idField, idFieldType);
                sectionContentAdapter.initContext(mContext);
            }

            changed |= sectionContentAdapter.setCountFieldName(countField);
            changed |= sectionContentAdapter.setUri(sectionUri);
            changed |= sectionContentAdapter.setProjection(projection);

            if (addDeviceSelection) {
                selection = DatabaseUtils.concatenateWhere(selection, "device_id=?");
                selectionArgs = ArrayUtils.add(selectionArgs, Integer.toString(device.getId()));
            }
            changed |= sectionContentAdapter.setSelection(selection);
            changed |= sectionContentAdapter.setSelectionArgs(selectionArgs);
            changed |= sectionContentAdapter.setSortOrder(sortOrder);
        }

        // Swapping in a different section adapter instance, or null, is also reported as a change.
        changed |= sectionContentAdapter != getContentAdapter().getSectionContentAdapter();
        getContentAdapter().setSectionContentAdapter(sectionContentAdapter);

        return changed;
    }

    /**
     * Maps each sort to its ORDER BY clause. Date sorts break ties by localized title and then
     * _id; location orders by the four place levels, matching FIELD_IDS_LOCATION.
     */
    private static String getSortFieldName(SortType sortType) {
        final String sortFieldName;
        switch (sortType) {
            case RECENTLY_CREATED:
                sortFieldName = "datetaken DESC, title COLLATE LOCALIZED ASC, _id";
                break;
            case OLDEST:
                sortFieldName = "datetaken, title COLLATE LOCALIZED ASC, _id";
                break;
            case LOCATION:
                sortFieldName = "geo_loc_country COLLATE LOCALIZED ASC," + "geo_loc_province COLLATE LOCALIZED ASC," + "geo_loc_locality COLLATE LOCALIZED ASC," + "geo_loc_sub_locality COLLATE LOCALIZED ASC";
                break;
            case DATE_ADDED:
                sortFieldName = "date_added DESC, title COLLATE LOCALIZED ASC, _id";
                break;
            default:
                throw new IllegalArgumentException("Unknown SortType " + sortType);
        }
        return sortFieldName;
    }

    /**
     * Reads the stored sort for the device. Attachment mode and a set SSTREAM_LANDING_CONTENT
     * force date added; an empty, missing or unknown stored name also gives date added.
     */
    private SortType getSortTypeForCurrentDevice() {
        SortType sortType;

        if (isAttachmentMode() || ASPApplication.SSTREAM_LANDING_CONTENT != null) {
            sortType = SortType.DATE_ADDED;
        }
        else {
            String sortOrder = null;
        	sortType = SortType.DATE_ADDED;

            if( getDevice() != null ) {
            	sortOrder = getDevice().getPhotoSortOrder();
            }
            if (StringUtils.isNotEmpty(sortOrder)) {
                try {
                    sortType = SortType.valueOf(sortOrder);
                }
                catch (Exception e) {
                }
            }
        }
        return sortType;
    }

    /**
     * Stores the sort name on the device only when it differs from the stored one.
     */
    private void setSortTypeForCurrentDevice(SortType sortType) {
    	if( getDevice() != null ) {
    		final String currSortOrder = getDevice().getPhotoSortOrder();
    		final String newSortOrder = sortType.toString();
    		if (!newSortOrder.equals(currSortOrder)) {
                getDevice().setPhotoSortOrder(newSortOrder);
    		}
    	}
    }

    /**
     * Chooses the sort choice list for the device type and the index of the current sort in it.
     * Date-taken and oldest share index 1, which onSortByChoiceMade maps back to oldest for web
     * storage and to date-taken otherwise.
     */
    @Override
    protected void setSortByChoiceList(SortByDialogValues values) {
        if (isWebStorage) {
            values.sortByChoiceList = R.array.photo_sortby_options_web;
        }
        else if(getDevice().isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY) ||
        		getDevice().isDevicePhysicalType(SlinkDevicePhysicalType.PC)||
                getDevice().isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
            values.sortByChoiceList = R.array.photo_sortby_options_bd;
        }
        else if (!getDevice().isAllDevicesDevice() && (getDevice().isWindowsDevice() || !getDevice().isSupportsThreeBoxTransfer())) {
            values.sortByChoiceList = R.array.photo_sortby_options_none_location;
        }
        else {
            values.sortByChoiceList = R.array.photo_sortby_options;
        }

        switch (mImageAdapter.getSortOption()) {
        case DATE_ADDED:
            values.sortByCurrentSelection = 0;
            break;
        case RECENTLY_CREATED:
        case OLDEST:
            values.sortByCurrentSelection = 1;
            break;
        case LOCATION:
            values.sortByCurrentSelection = 2;
            break;
        default:
            values.sortByCurrentSelection = 0;
            break;
        }
    }

    /**
     * Applies a sort picked in the dialog and logs the change; any index other than 0, 1 or 2 is
     * ignored.
     */
    @Override
    protected void onSortByChoiceMade(final int which) {
        switch (which) {
        case 0:
            logger.debug("onOptionsItemSelected: Sort option date_mod selected.");
            mImageAdapter.setSortOptionAndReload(SortType.DATE_ADDED);
            AnalyticsLogger.log(getActivity(),AnalyticsLogger.AnalyticsCategory.CHANGE_SORT_OPTIONS, AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_PHOTO_TAB);
            break;
        case 1:
            if (isWebStorage) {
                logger.debug("onOptionsItemSelected: Sort option oldest selected.");
                mImageAdapter.setSortOptionAndReload(SortType.OLDEST);
            }
            else {
                logger.debug("onOptionsItemSelected: Sort option recent selected.");
                mImageAdapter.setSortOptionAndReload(SortType.RECENTLY_CREATED);
            }

            AnalyticsLogger.log(getActivity(),AnalyticsLogger.AnalyticsCategory.CHANGE_SORT_OPTIONS,
                    AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_CREATED_PHOTO_TAB);
            break;
        case 2:
            mImageAdapter.setSortOptionAndReload(SortType.LOCATION);
            AnalyticsLogger.log(getActivity(),AnalyticsLogger.AnalyticsCategory.CHANGE_SORT_OPTIONS,
                    AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_LOCATION_PHOTO_TAB);
            break;
        }
    }

    /**
     * After the base view state, the records per row and the list background are matched to the
     * shown sort.
     */
    @Override
	protected void setupViewState()
	{
		super.setupViewState();
		if( getView() != null && getActivity() != null )
		{
			final ListView list = getListView();
			updateListViewSettings(list, mImageAdapter.getSortOption());
		}
	}

    /**
     * Pen drag selection: turned off under location sort or with no items. Otherwise rows touched
     * by the drag are collected and, when it ends, every cell whose area meets the drag rectangle
     * has its selection flipped.
     */
    @Override
    protected void setDefaultMultiSelectedListener(ListView list, int itemCount) {
    	// if contents are loaded, set the multi select listener to draw the selection box,
    	// otherwise remove it.
    	if (getSortTypeForCurrentDevice() == SortType.LOCATION || itemCount == 0) {
			TwMultiSelect.setEnableDragBlock(list, false);
			TwMultiSelect.setListener(list, null);
		}
		else
        {
			TwMultiSelect.setEnableDragBlock(list, true);
        	TwMultiSelect.setListener(list, new TwMultiSelect.Listener() {
        		// Screen orientation at drag start; a drag that ends in another orientation is
        		// dropped.
        		int orientation = -1;
        		// Rows reported during the drag; a row reported twice is removed again.
        		ArrayList<Integer> mDragSelectedItemArray = new ArrayList<Integer>();
        		int mStartX = 0;
        		int mStartY = 0;
        		int mEndX = 0;
        		int mEndY = 0;

        		Rect separatorRect = new Rect();
        		Rect cellRect = new Rect();

        		// Cell and header sizes from resources, used to model the list as a grid of equal
        		// square cells plus header bands.
        		private void calculateRect()
        		{

					cellRect.set(
							 0,
							 0,
							 getResources().getDimensionPixelSize(R.dimen.metro_cell_small),
							 getResources().getDimensionPixelSize(R.dimen.metro_cell_small));

					separatorRect.set(
							0,
							0,
							getResources().getDimensionPixelSize(R.dimen.ui_width),
							getResources().getDimensionPixelSize(R.dimen.separator_height));
        		}

        		@Override
                public void onTwMultiSelected(AdapterView<?> parent, View view, int position, long id, boolean isShiftPress, boolean isCtrlPress, boolean isPenPress) {
                    addDragItemToListArray(parent, view, position, id);
                }

                // Converts the start point to content coordinates by adding how far the list has
                // scrolled.
                @Override
                public void OnTwMultiSelectStart(int x, int y) {
                    if (getActivity() != null) {
                        orientation = UiUtils.getScreenOrientation(getActivity());
                    }
                    calculateRect();
                    int range = 0;
                    final View c = list.getChildAt(0);
                    int sectionCount = 0;
                	final int firstVisiblePosition = list.getFirstVisiblePosition();

                    if (firstVisiblePosition != 0 && mImageAdapter.getSortOption() == SortType.RECENTLY_CREATED) {
                    	final SectionedMultiRecordRowMap sectionedRowMap = new SectionedMultiRecordRowMap();
                    	sectionedRowMap.loadMultiRecordRowMap(getContentAdapter().getSectionContentAdapter(), mLayoutCellCount);

						for(int index = 0;index < firstVisiblePosition;index++)
						{
							if(sectionedRowMap.isFirstRowInSection(index))
							{
		                		sectionCount++;
							}
						}
						sectionedRowMap.clear();
                    }
                	// The scroll offset is rebuilt from sizes: the part of the first visible row
                	// above the top, plus one header per section started above it, plus one cell
                	// height per row above. With first visible row 4, its top at -30, no headers
                	// and 100-pixel cells, the offset is 30 + 400 = 430, so a touch at y 50
                	// becomes 480.
                	range = -c.getTop() + (separatorRect.height() * sectionCount) + (cellRect.height() * firstVisiblePosition);
                    mStartX = x;
                    mStartY = y + range;
                }

                @Override
                public void OnTwMultiSelectStop(int x, int y) {
                    // The end point is converted the same way before the selection is applied,
                    // unless the orientation changed.
                    if (getActivity() != null && orientation != UiUtils.getScreenOrientation(getActivity())) {
                        mDragSelectedItemArray.clear();
                    } else {
                        int range = 0;
                        final View c = list.getChildAt(0);
                        int sectionCount = 0;
                    	final int firstVisiblePosition = list.getFirstVisiblePosition();

                        if (firstVisiblePosition != 0 && mImageAdapter.getSortOption() == SortType.RECENTLY_CREATED) {
                        	final SectionedMultiRecordRowMap sectionedRowMap = new SectionedMultiRecordRowMap();
                        	sectionedRowMap.loadMultiRecordRowMap(getContentAdapter().getSectionContentAdapter(), mLayoutCellCount);

    						for(int index = 0;index < firstVisiblePosition;index++)
    						{
    							if(sectionedRowMap.isFirstRowInSection(index))
    							{
    		                		sectionCount++;
    							}
    						}
    						sectionedRowMap.clear();
                        }
						range = -c.getTop() + (separatorRect.height() * sectionCount) + (cellRect.height() * firstVisiblePosition);
                        mEndX = x;
                        mEndY = y + range;
                        setSelectContents();
                    }
                }

                // Flips the selection of every cell in the collected rows whose rectangle meets
                // the drag rectangle, then reloads the list once if anything changed and clears
                // the collected rows.
                private void setSelectContents() {
                    boolean isChangedCheckStatus = false;
                    final int minX = Math.min(mStartX, mEndX);
                    final int maxX = Math.max(mStartX, mEndX);
                    final int minY = Math.min(mStartY, mEndY);
                    final int maxY = Math.max(mStartY, mEndY);

                    for (final Integer mDragSelectedItem : mDragSelectedItemArray) {
                        int cursorPos = mDragSelectedItem * mLayoutCellCount;
                        int nextBucketCursorPos = Math.min(getContentAdapter().getCount(), mLayoutCellCount + cursorPos);
                    	int sectionCount = 0;

                        // Under the date-taken sort the record range comes from a freshly built
                        // row map, and the header count above a row is its section index plus one,
                        // since every section begins with a header.
                        if( mImageAdapter.getSortOption() == SortType.RECENTLY_CREATED)
                        {
                        	final SectionedMultiRecordRowMap sectionedRowMap = new SectionedMultiRecordRowMap();
                        	sectionedRowMap.loadMultiRecordRowMap(getContentAdapter().getSectionContentAdapter(), mLayoutCellCount);

                            cursorPos = sectionedRowMap.getOffsetForRow(mDragSelectedItem);
                            nextBucketCursorPos = cursorPos + sectionedRowMap.getLengthForRow(mDragSelectedItem);
                        	sectionCount = sectionedRowMap.getSectionForRow(mDragSelectedItem) + 1;
                        	sectionedRowMap.clear();

                        }

                                for (int j = 0; j < mLoadedCellCount; ++j) {
                                    if (cursorPos + j < nextBucketCursorPos) {
                                        final Rect rectanglePenSelection = new Rect(minX, minY,
                                                maxX, maxY);
                                        Rect rectangleItem = new Rect();
                                        rectangleItem.left = cellRect.left + (cellRect.width() * j);
                                        rectangleItem.right = rectangleItem.left + cellRect.width();
                                        // A cell spans its column times the cell width across and
                                        // its row times the cell height, plus the headers above,
                                        // down: column 2 of row 3 with 100-pixel cells and no
                                        // headers covers x 200 to 300 and y 300 to 400.
                                        rectangleItem.top = (mDragSelectedItem * cellRect.height()) + (separatorRect.height() * sectionCount);
                                        rectangleItem.bottom  = rectangleItem.top + cellRect.height();

										boolean isOfflineContent = false;

										// Offline records are only looked for in the all-devices
										// view, and are never toggled.
										if (getDevice().isAllDevicesDevice()) {
											final Cursor cursor = getContentAdapter();
											isOfflineContent = getContentListAdapter().isOfflineContent(cursor, cursorPos + j);
										}
                                        if (Rect.intersects(rectanglePenSelection, rectangleItem) && !isOfflineContent) {
                                            isChangedCheckStatus = true;
                                            // Before the first toggle outside edit mode, the
                                            // activity's getActivityEditMode is called and the
                                            // view state refreshed.
                                            if (!isEditing()) {
                                                ((ContentsActivity) getActivity())
                                                        .getActivityEditMode();
                                                setupViewState();
                                            }

                                            if (getContentAdapter().isRowMultiSelected(cursorPos + j)) {
                                                getContentAdapter().setRowMultiSelected(cursorPos + j, false);
                                            } else {
                                                getContentAdapter().setRowMultiSelected(cursorPos + j, true);
                                            }

                                            updateSelection(getContentAdapter().getNumRowsMultiSelected(), getContentAdapter().isAllSelected());
                                        }
                                    }
                                }
                    }

                    if (isChangedCheckStatus) {
                        getContentListAdapter().reloadListView(true);
                    }

                    mDragSelectedItemArray.clear();
                }

                // Toggles the row in the collected list; remove is given an Integer so ArrayList
                // removes that value rather than the element at that index.
                private void addDragItemToListArray(AdapterView<?> parent, View view, int position, long id) {

                    if(mDragSelectedItemArray.contains(position)) {
                        mDragSelectedItemArray.remove(new Integer(position));
                    } else {
                        mDragSelectedItemArray.add(position);
                    }
                }
            });
        }
    }

    /**
     * Sets the records per row for the sort, the header variant for date-taken, and gives location
     * rows the list background and other sorts a transparent one.
     */
    private void updateListViewSettings(ListView list, SortType sortType) {
        if (sortType == SortType.RECENTLY_CREATED) {
            mLayoutCellCount = getResources().getInteger(R.integer.metro_cell_count_with_header);
        }
        else {
            mLayoutCellCount = getResources().getInteger(R.integer.metro_cell_count);
        }

        if (sortType == SortType.LOCATION) {
            list.setBackgroundColor(getResources().getColor(R.color.list_bg));
        }
        else {
            list.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Picks the starting adapter from the stored sort: location id fields and types for location,
     * burst keys otherwise. A missing device counts as all devices, which gets the device-priority
     * adapter.
     */
    @Override
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
        boolean isSpecialSort = getSortTypeForCurrentDevice() == SortType.LOCATION;
        boolean isAllDevices = getDevice() == null || getDevice().isAllDevicesDevice();

        String[] idFields;
        if (isSpecialSort) {
            idFields = FIELD_IDS_LOCATION;
        }
        else if (isAllDevices) {
            idFields = FIELD_IDS_NORMAL_ALL_DEVICES;
        }
        else {
            idFields = FIELD_IDS_NORMAL_SINGLE_DEVICE;
        }

        int[] fieldTypes;
        if (isSpecialSort) {
            fieldTypes = FIELD_TYPES_LOCATION;
        }
        else {
            fieldTypes = FIELD_TYPES_NORMAL;
        }

        return isAllDevices ?
                new DevicePriorityListeningContentAdapter(idFields, fieldTypes) :
                new SingleMediaTypeContentAdapter(idFields, fieldTypes);
    }

    @Override
    protected SPCUtils.SORT getSPCPlayerSortType() {
        return SPCUtils.SORT.DESC_DATE;
    }

    /**
     * Logs a play event by transport type and then by physical type; web storage returns after its
     * entry, and events of other categories are not logged.
     */
    void logAnalyticsDataForPlay(AnalyticsLogger.AnalyticsCategory analyticsCategory)
    {
        logger.trace("::logAnalyticsDataForPlay() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
        if(getDevice() != null && analyticsCategory.equals(AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS))
        {
            switch (getDevice().getDeviceTransportType()) {
            case LOCAL:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_PHOTO_CURRENT_DEVICE);
                break;
            case WEB_STORAGE:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_PHOTO_STORAGE);
                return;
            case SLINK:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
                break;
            }
            // After the transport entry, a PC device adds the PC entry and any other non-local
            // device the not-current, not-PC entry.
            if(getDevice().getDevicePhysicalType()== SlinkDevicePhysicalType.PC)
            {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_PHOTO_PC);

            }
            else if(!getDevice().isLocalDevice())
            {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_PHOTO_NOT_CURRENT_NOT_PC);
            }
        }
    }



    /**
     * Logs a delete event by transport type; web storage stops there, and devices that are neither
     * PC nor local add one more entry.
     */
    void logAnalyticsDataForDeletePhoto(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForDeletePhoto() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
        if(getDevice() != null)
        {
            switch (getDevice().getDeviceTransportType()) {
            case LOCAL:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_PHOTO_CURRENT_DEVICE);
                break;
            case WEB_STORAGE:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_PHOTO_STORAGE);
                return;
            case SLINK:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
                break;
            }
            if((getDevice().getDevicePhysicalType()!= SlinkDevicePhysicalType.PC)&& !(getDevice().isLocalDevice()))
            {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_PHOTO_NOT_CURRENT_DEVICE_NOT_PC);

            }
        }
    }


    /**
     * Only sends from the local device are logged, split by whether the target is web storage.
     */
    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory analyticsCategory, IDevice targetDevice)
    {
        logger.trace("::logAnalyticsDataForSending() : analyticsCategory:{} targetDevice:{} device:{}", analyticsCategory, targetDevice, getDevice());
        if ((getDevice() != null )&&(targetDevice!=null))
        {
            if(getDevice().isLocalDevice())
            {
                if(targetDevice.getDeviceTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE))
                {
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_STORAGE);

                }
                else
                {
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE);

                }
            }

        }
    }
     /**
      * Logs entry to the photo tab by transport type, then by the first matching view kind: all
      * devices, PC, another phone, tablet, SPC or Blu-ray.
      */
     void logAnalyticsDataForPhotoTab(AnalyticsLogger.AnalyticsCategory analyticsCategory)
    {
        logger.trace("::logAnalyticsDataForPhotoTab() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
            case LOCAL:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_CURRENT_DEVICE);
                break;
            case WEB_STORAGE:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_STORAGE);
                break;
            case SLINK:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_NOT_CURRENT_DEVICE);
                break;
            }

            final boolean isAllDevices = getDevice().isAllDevicesDevice();

            if (isAllDevices) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_ALL_CONTENT_VIEW);
            }
            else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_PC);
            }
            else if (!getDevice().isLocalDevice() && (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE || getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_OTHER_SMARTPHONE);
            }
            else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_TABLET);
            }
            else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_HOME_SYNC);
            }
            else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_PHOTO_TAB_BD);
            }
        }
    }

    @Override
    public void onDialogCanceled() {
        logger.debug("onChangeDisplayAction: onDialogCancelled invoked.");
    }

    /**
     * A null renderer id means playing on this device, so any remote audio player is closed first;
     * playback then starts with the given id and adapter.
     */
    @Override
    public void onDialogDismissed(String dlnaDeviceId, SingleMediaTypeContentAdapter mediaContentAdapter) {
        logger.debug("onChangeDisplayAction: onDialogDismissed: dlnaDeviceId: " + dlnaDeviceId);

        if (dlnaDeviceId == null) {
            IPCRemoteAudioPlayer remoteplayer =
                    ServiceLocator.getWithClassName(
                            IPlayerController.class,
                            "PlayerController").getRemoteAudioPlayer();

            if (remoteplayer != null) {
                remoteplayer.close();
            }
        }
        startPlayer(0, dlnaDeviceId, mediaContentAdapter, null, 0);
    }

    /**
     * A picker error leaves the screen through the back action.
     */
    @Override
    public void onDialogError() {
        onBackPressed();
    }
}
