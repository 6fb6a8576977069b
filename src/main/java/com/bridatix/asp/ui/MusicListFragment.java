/*
 * Shows a device's music library as a list or, on tablets, a grid of tiles, in one of five orders,
 * and handles selection, playback, drill-down into groups, send, delete and pen drag-selection.
 * prepareContentAdapter and prepareSectionContentAdapter turn the pending or current SortType into
 * query parameters for the content and section adapters. MusicAdapter then draws rows from that
 * cursor, packing LAYOUT_CELL_COUNT cursor rows into one list row for tile layouts. A new order
 * goes through setSortOptionAndReload, which parks it in loadingSortType and saves it on the
 * device; onDataLoaded later makes it current and recomputes LAYOUT_CELL_COUNT.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnHoverListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import com.bridatix.asp.common.content.SectionContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.OnBTActivityListener;
import com.bridatix.asp.common.content.DevicePriorityListeningContentAdapter;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.hover.BackgroundChangingHoverListener;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.ui.hover.IgnoreHoverListener;
import com.bridatix.asp.ui.hover.ImageHoverManager;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.IPCRemoteAudioPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that owns one MusicAdapter, created in onCreate. That adapter's sortOption drives query
 * building, layout choice, menu visibility, context item type, the delete and send-to adapters and
 * the player sort. The fragment also listens to the DLNA device selector dialog opened by
 * onChangeDisplayAction.
 */
public class MusicListFragment extends MediaContentListFragment implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener {

    private static final Logger logger = LoggerFactory.getLogger(MusicListFragment.class);

    /**
     * The five list orders. They are stored on the device as plain strings through toString and
     * read back with valueOf, so renaming a constant makes a stored order fall back to the default
     * in getSortTypeForCurrentDevice.
     */
    private enum SortType {
        DATE_ADDED,
        ALBUM,
        ARTIST,
        GENRE,
        A_Z
    }
    
    /**
     * View ids that LayoutHolder.init probes in order to find tile cells inside an inflated row. A
     * row can hold at most six cells, and the array length also sizes LayoutHolder.holders.
     */
    private static final int[] CELL_IDS = {
        R.id.cell0,
        R.id.cell1,
        R.id.cell2,
        R.id.cell3,
        R.id.cell4,
        R.id.cell5,
    };
    /**
     * Number of cursor rows packed into one list row in tile or album layouts. It starts at 1 and
     * is recomputed from integer resources in onDataLoaded and onOrientationChanged. getCount,
     * getView, the position translators, the pen drag listener and setBTMouseClick all read it, so
     * they always work from the same value.
     */
    private int LAYOUT_CELL_COUNT = 1;

    /**
     * A player state broadcast calls notifyDataSetChanged, which rebinds the visible rows without
     * a new query. That is enough because setupCell and setupTabletCell work out the playing
     * indicator from the audio player services each time a row is bound.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("onReceive: {} - reloading", intent.getAction());
            if (getContentListAdapter() != null) {
                getContentListAdapter().notifyDataSetChanged();
            }
        }
    };

    /**
     * Caches the child views of one list row or one grid cell. Which fields are filled depends on
     * the init overload. init(View) leaves mainLayout, separator, separatorText, separatorSubText,
     * albumname and rightPanel null. init(View, int) leaves background and divider null.
     */
    public static class ViewHolder {
        public View layout_cell;
        View mainLayout;
        ImageView imageview;
        ImageView playing;
        CheckBox checkbox;
        ImageView innerCheckbox;
        View separator;
        TextView separatorText;
        TextView separatorSubText;
        View divider;
        TextView name;
        ImageView newIcon;
        ImageView background;
        TextView subname;
        View rightPanel;
        TextView albumname;
        LinearLayout end_line;
        public ImageView cellFocus;
        public ImageView listFocus;
        /**
         * Layout resource the holder was built for, as passed to init(View, int); reset sets it to
         * -1 whenever a separator view exists.
         */
        int loadedResId;
        
        /**
         * Puts a recycled holder back into a neutral state before it is rebound. The cell becomes
         * non-clickable and unfocusable, the checkbox, text, new icon, album name, separator,
         * divider and end line are hidden, and the image is cleared with a transparent background
         * and filter. layout_cell, checkbox, innerCheckbox, name and subname are used without null
         * checks, so reset must only run after init has set them; the other views are optional.
         */
        public void reset() {
            this.layout_cell.setClickable(false);
            this.layout_cell.setFocusable(false);
            layout_cell.setBackgroundResource(R.color.list_bg);
            this.checkbox.setVisibility(View.GONE);
            this.innerCheckbox.setVisibility(View.GONE);
            this.name.setVisibility(View.GONE);
            this.subname.setVisibility(View.GONE);
            if (mainLayout != null) {
                mainLayout.setBackgroundResource(R.drawable.content_list_bg_selector);
            }
            if (layout_cell != null) {
                layout_cell.setBackgroundColor(Color.TRANSPARENT);
            }
            if (imageview != null) {
            	imageview.setImageDrawable(null);
            	
            	// View.setBackground only exists from API level 16 (Jelly Bean), so older releases
            	// go through setBackgroundDrawable with the same transparent drawable.
            	if (UiUtils.isJellyBeanOrLater()) {
                    imageview.setBackground(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    imageview.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            	imageview.setVisibility(View.VISIBLE);
            	imageview.setColorFilter(Color.TRANSPARENT);
            }
            if (newIcon != null) this.newIcon.setVisibility(View.GONE);
            if (background != null) {
                background.setVisibility(View.VISIBLE);
                background.setColorFilter(Color.TRANSPARENT);
            }
            if (albumname != null) this.albumname.setVisibility(View.GONE);
            if (separator != null) {
                separator.setVisibility(View.GONE);
                this.loadedResId = -1;
            }
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            if (end_line != null) {
                end_line.setVisibility(View.GONE);
            }
        }

        /**
         * Binds a single tile cell that LayoutHolder.init found inside a grid row, using the
         * cell_* and music_* ids of tile layouts. The cell is left non-clickable and unfocusable
         * here; setupTabletCell attaches the listeners when it binds data.
         */
        public void init(View cell) {
            this.layout_cell = cell;
            this.layout_cell.setClickable(false);
            this.layout_cell.setFocusable(false);
            layout_cell.setBackgroundResource(R.color.list_bg);
            this.checkbox = (CheckBox) cell.findViewById(R.id.cell_checkbox);
            BtUtils.disableFocus(this.checkbox);
            this.innerCheckbox = (ImageView) cell.findViewById(R.id.inner_checkbox);
            this.name = (TextView) cell.findViewById(R.id.music_text);
            this.subname = (TextView) cell.findViewById(R.id.music_sub_text);
            this.newIcon = (ImageView) cell.findViewById(R.id.new_icon);
            this.playing = (ImageView) cell.findViewById(R.id.playing);
            this.divider = cell.findViewById(R.id.divider);
            this.background = (ImageView) cell.findViewById(R.id.cell_background);
            this.imageview = (ImageView) cell.findViewById(R.id.cell_image);
            this.end_line = (LinearLayout) cell.findViewById(R.id.end_line);
            this.cellFocus = (ImageView) layout_cell.findViewById(R.id.cell_focus);
            this.listFocus = (ImageView) layout_cell.findViewById(R.id.list_focus);
        }

        /**
         * Binds a whole list row inflated from requiredResId, using the row ids (picture, name,
         * subname, separator, checkbox) rather than the tile ids. The same id set serves every
         * single-row layout chosen in getView, so any view a given layout lacks comes back null
         * from findViewById.
         */
        public void init(View cell, int requiredResId) {
            this.layout_cell = cell;
            this.rightPanel = layout_cell.findViewById(R.id.right_panel);
            this.newIcon = (ImageView) layout_cell.findViewById(R.id.new_icon);
            this.playing = (ImageView) layout_cell.findViewById(R.id.playing);
            this.loadedResId = requiredResId;
            this.separator = layout_cell.findViewById(R.id.separator);
            this.separatorText = (TextView) layout_cell.findViewById(R.id.separator_text);
            this.separatorSubText = (TextView) layout_cell.findViewById(R.id.separator_sub_text);
            this.checkbox = (CheckBox) layout_cell.findViewById(R.id.checkbox);
            BtUtils.disableFocus(this.checkbox);
            this.innerCheckbox = (ImageView) layout_cell.findViewById(R.id.inner_checkbox);
            this.imageview = (ImageView) layout_cell.findViewById(R.id.picture);
            this.name = (TextView) layout_cell.findViewById(R.id.name);
            this.subname = (TextView) layout_cell.findViewById(R.id.subname);
            this.mainLayout = layout_cell.findViewById(R.id.music_layout);
            // for tablet layout
            this.albumname = (TextView) layout_cell.findViewById(R.id.album_name);
            this.end_line = (LinearLayout) layout_cell.findViewById(R.id.end_line);
            this.cellFocus = (ImageView) layout_cell.findViewById(R.id.cell_focus);
            this.listFocus = (ImageView) layout_cell.findViewById(R.id.list_focus);
        }
    }
    
    /**
     * Tag stored on every row that getView produces. holders[i] matches CELL_IDS[i].
     * numCellsLoaded records how many cells were found, and getView compares it with
     * LAYOUT_CELL_COUNT to decide whether a recycled row can be reused.
     */
    public static class LayoutHolder {
        public final ViewHolder[] holders = new ViewHolder[CELL_IDS.length];
        public int numCellsLoaded = 0;
        
        /**
         * Resets each holder that init created; slots past the cells that were found stay null and
         * are skipped.
         */
        private void reset() {
            for (int i = 0; i < this.holders.length; i++) {
                if (this.holders[i] != null) {
                    this.holders[i].reset();
                }
            }
        }
        
        /**
         * Probes CELL_IDS in order and stops at the first missing id. Each cell found gets a tile
         * ViewHolder, and numCellsLoaded becomes the number of consecutive cells found: a row with
         * cell0 to cell2 but no cell3 gives 3. If even cell0 is missing, the whole view becomes
         * one plain row in holders[0], bound with requiredResId, and the loop stops at i = 0, so
         * numCellsLoaded stays 0.
         */
        private void init(View convertView, int requiredResId) {
            View cell;
            int i = 0; 
            while (i < CELL_IDS.length) {
                cell = convertView.findViewById(CELL_IDS[i]);
                if (cell != null) {
                    this.holders[i] = new ViewHolder();
                    this.holders[i].init(cell);    
                    
                } else {
                    if (i == 0) {
                        this.holders[0] = new ViewHolder();
                        this.holders[0].init(convertView, requiredResId);
                    }
                    break;
                }
                i++;
            }
            numCellsLoaded = i;
        }
        
    }
    
    /**
     * Adapter that maps list positions onto the content adapter's cursor. In tile view and in
     * ALBUM order one list position covers LAYOUT_CELL_COUNT cursor rows, so getCount, getView and
     * the two translate methods all apply the same division and multiplication. It also holds the
     * current and pending sort options that the fragment reads.
     */
    public class MusicAdapter extends MediaContentListFragment.MediaContentListAdapter {


        public MusicAdapter(final MediaContentListFragment fragment) {
            super(fragment);
        }

        /**
         * Current sort option
         */
        private SortType sortOption = SortType.A_Z;
        /**
         * Sort option used for a view that is currently loading.
         */
        private SortType loadingSortType;
        public SortType getSortOption() {
            return this.sortOption;
        }
        public void setSortOption(final SortType option) {
            this.sortOption = option;
        }
        /**
         * Acts only when the order actually changes. The new value is parked in loadingSortType
         * and saved on the device first, because prepareContentAdapter and
         * prepareSectionContentAdapter read loadingSortType before sortOption. sortOption keeps
         * its old value until onDataLoaded, so rows drawn in the meantime still follow the old
         * layout rules. If prepareContentAdapter reports no change, no load starts and the pending
         * value waits for the next onDataLoaded.
         */
        public void setSortOptionAndReload(final SortType option) {
            if (this.sortOption != option) {
                this.scrollToTopOnDataLoad();
                this.loadingSortType = option;
                setSortTypeForCurrentDevice(option);
                if (prepareContentAdapter(null)) {
                    showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                    getContentAdapter().loadData();
                }
            }
        }

        /**
         * Makes a pending order current, then sets the cells per row before super.onDataLoaded
         * redraws, so getCount and getView see the new value on their first pass. Tablet GENRE
         * uses genre_cell_count, ALBUM on any device uses album_cell_count, and everything else
         * uses music_cell_count; onOrientationChanged repeats the same choice. The drag-selection
         * listener is rebuilt because it depends on the item count and the order.
         */
        @Override
        public void onDataLoaded(final ContentAdapter<?> adapter) {
            if (this.loadingSortType != null) {
                this.sortOption = this.loadingSortType;
                this.loadingSortType = null;
            }
            if (isTablet && sortOption == SortType.GENRE) {
            	LAYOUT_CELL_COUNT = getResources().getInteger(R.integer.genre_cell_count);
            } else if(sortOption == SortType.ALBUM) {
            	LAYOUT_CELL_COUNT = getResources().getInteger(R.integer.album_cell_count);
            } else {
            	LAYOUT_CELL_COUNT = getResources().getInteger(R.integer.music_cell_count);
            }
            super.onDataLoaded(adapter);
            if(UiUtils.isMultiSelectionSupported()){
            	ListView list =  getListView();
                if(list!=null) {
                	setDefaultMultiSelectedListener(list, adapter.getCount());
                }else{
                	logger.error("getListView() returns null. failed to set multi selected listener");
                }
            }
        }

        /**
         * Type ids 0 to 4 come from getItemViewType. The type depends only on sortOption, so after
         * an order change ListView recycles rows only from the family that matches the new order.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * The type follows the order, not the position: A_Z gives 0, ARTIST 2, DATE_ADDED 4, and
         * ALBUM on tablets 3. On phones the ALBUM block has no break of its own and runs into
         * default, so ALBUM and GENRE there share type 1.
         */
        @Override
        public int getItemViewType(final int position) {
            int result;
            
            switch (this.sortOption) {
            case A_Z:
                result = 0;
                break;
            case ALBUM: {
                if (isTablet) {
                    result = 3;
                    break;
                }
            }
            default:
                result = 1;
                break;
            case ARTIST:
                result = 2;
                break;
            case DATE_ADDED:
                result = 4;
                break;
            }
            
            return result;
        }

        /**
         * Rounds the cursor count up to whole rows when a row holds several cells. With 10 cursor
         * rows and LAYOUT_CELL_COUNT 3, 10 / 3 = 3, and the remainder of 1 adds a fourth, partly
         * filled row. Otherwise list positions equal cursor rows.
         */
        @Override
        public int getCount() {
        	int actualCount;
        	actualCount = getContentAdapter().getCount();
            if (isTabletTileView() || this.sortOption == SortType.ALBUM) {
                actualCount = actualCount / LAYOUT_CELL_COUNT;
                if ((getContentAdapter().getCount() % LAYOUT_CELL_COUNT) > 0) {
                    actualCount++;
                }
            }
            return actualCount;
        }

        /**
         * Reads, from wherever the content cursor currently points, the column that
         * getOptionNameForColumn names for the active order, such as album for ALBUM. A null value
         * comes back as an empty string.
         */
        public String getOptionValueForColumn() {
            final Cursor imageCursor = getContentAdapter();
            final String colName = getOptionNameForColumn();
            String result = CursorUtils.getString(imageCursor, colName);
            if (result == null) {
                result = "";
            }
            return result;
        }


        /**
         * Fills the arguments for the second-depth songs view of the single selected row. These
         * are its label from getTitleColumnName, the device id, a grouped songs adapter and the
         * order name. Art is attached only for ALBUM, GENRE and non-tile ARTIST, sized to the
         * current imageSize.
         */
        private void getSongsBundle(Bundle bundle) {

            final Cursor musicCursor = getContentAdapter();
            final int deviceId = getDevice().getId();
            // setOnClickListener stores the clicked row with setSingleSelectedRow before it calls
            // getSongs, so the cursor reads below come from that row.
            musicCursor.moveToPosition(getContentAdapter().getSingleSelectedRow());

            ImageInfo imageInfo = null;
            SortType sortTypeToSend = this.sortOption;
            switch (this.sortOption) {
                // In tile view, ARTIST leaves the switch with no art. Otherwise it continues into
                // ALBUM and reads art from column index 12, as the album list does. sortTypeToSend
                // ends up equal to sortOption on every path.
                case ARTIST: {
                    if (isTabletTileView()) {
                        sortTypeToSend = SortType.ARTIST;
                        break;
                    }
                    sortTypeToSend = SortType.ARTIST;
                }
                case ALBUM: {
                    imageInfo = ImageInfo.fromCursor(musicCursor, 12);
                    break;
                }
                case GENRE: {
                    imageInfo = ImageInfo.fromCursor(musicCursor, 2);
                    break;
                }
                default:
                    break;
            }

            // createGroupedAudioContentAdapter builds its query from the row ids that
            // UiUtils.getSelectedItemIds reports for the content adapter, and from the current
            // order.
            final SingleMediaTypeContentAdapter songsAdapter = createGroupedAudioContentAdapter(false, false);

            String secondDepthTitle = CursorUtils.getString(musicCursor, getTitleColumnName());
            bundle.putString("second_depth_title", secondDepthTitle);
            bundle.putInt("INTENT_DEVICE_ID", deviceId);
            bundle.putParcelable("mfl_CONTENT_ADAPTER", songsAdapter);
            bundle.putString("second_depth_sort", sortTypeToSend.toString());
            if (imageInfo != null) {
                imageInfo.setDesiredWidth(MusicListFragment.this.imageSize);
                imageInfo.setDesiredHeight(MusicListFragment.this.imageSize);
                bundle.putSerializable("second_depth_image_info", imageInfo);
            }
        }

        /**
         * Called when a group row is clicked: builds the bundle and asks the host ContentsActivity
         * to attach the music_second view with it. The cast assumes that host activity.
         */
        public void getSongs() {
            final Bundle args = new Bundle();
            getSongsBundle(args);
            launchMusicSecondDepth(args);
        }

        private void launchMusicSecondDepth(Bundle args) {
            ((ContentsActivity) getActivity()).attachSecondDepth("music_second", args);
        }

        /**
         * When selecting, each BluRay row not already recorded is first added to the BluRay
         * contents list, scanning every cursor row. Group orders then mark all cursor rows
         * directly on the content adapter, while song orders use the base class selection.
         */
        @Override
        protected void setAllSelected(final boolean selected) {
            if (selected) {
                final Cursor cursor = getContentAdapter();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (isBluRayContent(cursor, i)) {
                        if (!hasBluRayContentsArray(i)) {
                            setSelectedBluRayContentsArray(i);
                        }
                    }
                }
            }
            if (hasSortOption2ndDepth()) {
                getContentAdapter().setAllRowsMultiSelected(selected);
            } else {
                super.setAllSelected(selected);
            }
        }

        /**
         * Builds one list position. Tile view (tablet group orders outside web storage) uses a
         * multi-cell row layout chosen per order. Other cases pick a single-row layout unless the
         * chosen layout contains cell ids, which LayoutHolder.init detects. A recycled row is
         * reused only when its LayoutHolder found exactly LAYOUT_CELL_COUNT cells; otherwise a new
         * row is inflated.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
                final Cursor musicCursor = getContentAdapter();
                if (isTabletTileView()) {
                    LayoutHolder holder = null;
                    boolean showDivider = false;
                    if (convertView != null) {
                        holder = (LayoutHolder)convertView.getTag();
                    }

                    // Create a new view if necessary
                    if (holder == null || holder.numCellsLoaded != LAYOUT_CELL_COUNT) {
                        if (holder != null) {
                            holder.reset();
                        }
                        holder = new LayoutHolder();
                        if (sortOption == SortType.GENRE) {
                            convertView = getLayoutInflater().inflate(R.layout.genre_cell_layout, null);
                        } else if (sortOption == SortType.ARTIST) {
                        	convertView = getLayoutInflater().inflate(R.layout.music_artist_cell_layout, null);
                        } else if (sortOption == SortType.ALBUM) {
                        	convertView = getLayoutInflater().inflate(R.layout.music_album_cell_layout, null);
                        } else {
                            convertView = getLayoutInflater().inflate(R.layout.music_cell_layout, null);
                        }
                        // -1 means the holder is not tied to a single-row layout; the cells found
                        // inside carry the tile bindings.
                        holder.init(convertView, -1);
                        convertView.setTag(holder);
                    } else {
                        holder.reset();
                    }
                    showDivider = setupTableDivider(convertView, position, showDivider);
                    // Cell i of list row position shows cursor row position * LAYOUT_CELL_COUNT +
                    // i. With 3 cells, row 2 shows cursor rows 6, 7 and 8. setupTabletCell hides
                    // cells that fall past the end of the cursor.
                    final int baseCursorPos = position * LAYOUT_CELL_COUNT;
                    
                    for (int i = 0; i < holder.numCellsLoaded; i++) {
                        setupTabletCell(holder.holders[i], musicCursor, baseCursorPos + i, convertView,showDivider);
                    }
                    
                } else {
                    LayoutHolder holder = null;
                    boolean showDivider = false;
                    
                    if (convertView != null) {
                        holder = (LayoutHolder)convertView.getTag();
                    }

                    // Create a new view if necessary
                    if (holder == null || holder.numCellsLoaded != LAYOUT_CELL_COUNT) {
                        if (holder != null) {
                            holder.reset();
                        }
                        holder = new LayoutHolder();
                        // GENRE, and any order not matched below, keeps the shared
                        // album/artist/genre row layout; ARTIST picks a storage variant on web
                        // storage.
                        int requiredResId = R.layout.music_content_cell_album_artist_genre;
                        if (this.sortOption == SortType.A_Z) {
                            requiredResId = R.layout.music_content_tw_cell;
                        } else if (this.sortOption == SortType.DATE_ADDED) {
                            requiredResId = R.layout.music_content_cell;
                        } else if (this.sortOption == SortType.ALBUM) {
                            requiredResId = R.layout.music_album_cell_layout;
                        } else if (this.sortOption == SortType.ARTIST) {
                            if (fragment.isWebStorage) {
                                requiredResId = R.layout.music_artist_storage_contents_cell;
                            } else {
                                requiredResId = R.layout.music_artist_content_cell;
                            }
                        }
                        convertView = getLayoutInflater().inflate(requiredResId, null);
                        holder.init(convertView, requiredResId);
                        convertView.setTag(holder);
                        // Hover on the row container goes to IgnoreHoverListener; setupCell gives
                        // mainLayout its own hover listener.
                        convertView.setOnHoverListener(IgnoreHoverListener.getInstance());
                        
                    } else {
                        holder.reset();
                    }

                    // More than one cell means the inflated layout was a tile layout even outside
                    // tile view, so it is bound cell by cell like a tablet row. A plain row gets
                    // its section header and then its content.
                    if (holder.numCellsLoaded > 1) {
                        showDivider = setupTableDivider(convertView, position, showDivider);
                        final int baseCursorPos = position * LAYOUT_CELL_COUNT;
                        int maxCursorPos = Math.min(getContentAdapter().getCount(), baseCursorPos + LAYOUT_CELL_COUNT);
                        
                        for (int i = 0; i < holder.numCellsLoaded; i++) {
                            setupTabletCell(holder.holders[i], musicCursor, baseCursorPos + i, convertView,showDivider);
                        }                    
                            
                    } else {
                        setupSeparator(holder.holders[0], musicCursor, position);
                        setupCell(holder.holders[0], musicCursor, position, convertView);
                    }
                }
            return convertView;
        }

        /**
         * Shows the top divider only on list row 0, and the bottom divider only on the last row
         * when there is more than one row. The returned flag becomes true whenever a bottom
         * divider view exists but is hidden. With 4 rows, row 1 returns true and row 3 returns
         * false; with a single row the divider is hidden and the flag is true. setupTabletCell
         * uses the flag for the dividers in GENRE tiles.
         */
        private boolean setupTableDivider(View convertView,final int position, boolean showDivider) {
            View top_divider = convertView.findViewById(R.id.top_divider);
            View bottom_divider = convertView.findViewById(R.id.bottom_divider);
            if(top_divider!=null) {
                if (position == 0) {
                    top_divider.setVisibility(View.VISIBLE);
                } else {
                    top_divider.setVisibility(View.GONE);
                }
            }
            if(bottom_divider!=null) {
                if (position == getCount() - 1 && getCount() != 1) {
                    bottom_divider.setVisibility(View.VISIBLE);
                } else {
                    bottom_divider.setVisibility(View.GONE);
                    showDivider = true;
                }
            }
            return showDivider;
        }


		/**
		 * Draws the section header above the first row of each index section, only on phones and
		 * only for ARTIST, ALBUM and A_Z. In every other case, and on every other row, the
		 * separator is hidden and its hover listener cleared. The end line below a row is hidden
		 * only on the last row of a list with more than one row.
		 */
		private void setupSeparator(ViewHolder holder, Cursor musicCursor,final int position) {
		    if (holder == null || musicCursor == null) {
                return;
            }
			int separatorVisibility = View.GONE;
            OnHoverListener hoverListener = null;
            if (!isTablet && (this.sortOption == SortType.ARTIST || this.sortOption == SortType.ALBUM || this.sortOption == SortType.A_Z)) {
                // getSectionForRow and getSectionStartRow locate the row's section, and moving the
                // section cursor to that section makes the header columns readable. If section 2
                // starts at row 14, row 14 shows the header and rows 15 onward do not.
                final SectionContentAdapter<?> sections = getContentAdapter().getSectionContentAdapter();
                final int section = sections.getSectionForRow(position);
                if (position == sections.getSectionStartRow(section)) {
                    sections.moveToPosition(section);
                    separatorVisibility = View.VISIBLE;
                    if (this.sortOption == SortType.ARTIST) {
                        holder.separatorText.setText(UiUtils.translateUnknownArtist(getActivity(),
                                CursorUtils.getString(sections, "artist")));


                        int subtitleResId;
                        if (fragment.isWebStorage) {
                            subtitleResId = R.string.artist_seperator_subtitle_web_storage;
                        } else {
                            subtitleResId = R.string.artist_seperator_subtitle;
                        }
                        // In the all-devices view the track count is read from
                        // num_dup_reduced_tracks; a single device uses number_of_tracks.
                        final Integer numAlbums = CursorUtils.getInt(sections, "number_of_albums");
                        final Integer numTracks = CursorUtils.getInt(sections,
                                        getDevice().isAllDevicesDevice() ? "num_dup_reduced_tracks"
                                                : "number_of_tracks");
                        holder.separatorSubText.setText(getResources().getString(subtitleResId, numAlbums, numTracks));
                        hoverListener = new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(holder.separatorText));
                    } else {
                        // ALBUM sections are keyed by album_index_char and A_Z sections by
                        // index_char, the same fields prepareSectionContentAdapter uses as
                        // idField.
                        String titleField;
                        if (sortOption == SortType.ALBUM) {
                            titleField = "album_index_char";
                        } else {
                            titleField = "index_char";
                        }
                        holder.separatorText.setText(CursorUtils.getString(sections, titleField));
                    }
                }
            }
		    holder.separator.setVisibility(separatorVisibility);
		    holder.separator.setOnHoverListener(hoverListener); 
		    holder.separator.setClickable(true);
		    if (holder.end_line != null) {
		        if (position == getCount() - 1 && getCount() != 1) {
		            holder.end_line.setVisibility(View.GONE);
		        } else {
		            holder.end_line.setVisibility(View.VISIBLE);
		        }
		    }
		}	

        /**
         * Five placeholder drawables; getRandomDefaultImage picks one by position.
         */
        private final Integer[] defaultImageIDs = {
                R.drawable.d_music_b_list_l,
                R.drawable.d_music_db_list_l,
                R.drawable.d_music_g_list_l,
                R.drawable.d_music_lg_list_l,
                R.drawable.d_music_v_list_l,
        };

		/**
		 * Not random: the choice is position modulo 5. Position 7 gets index 2, neighbouring rows
		 * get different placeholders, and a given position gets the same one on every rebind.
		 */
		private int getRandomDefaultImage(int position) {
	        int selectedResId = position % defaultImageIDs.length;
	        return defaultImageIDs[selectedResId];

        }
        
		/**
		 * Binds a single-row list item, relying on fall-through in the switch. A_Z and DATE_ADDED
		 * draw full song rows with a separate album column only on tablets; on phones they drop
		 * into the ARTIST block, which draws songs for every order except ARTIST outside web
		 * storage. That remaining case, phone ARTIST on a device, falls further into the ALBUM
		 * block and is drawn as an album row with a track count.
		 */
		private void setupCell(ViewHolder holder, final Cursor musicCursor, final int position, final View convertView) {


            if (holder == null || musicCursor == null) {
                return;
            }
			musicCursor.moveToPosition(position);
			// Both flags are fixed before the switch, so the checkbox choice and the click
			// listener choice below use the same values. Offline handling applies only in orders
			// without a second depth.
			final boolean isOfflineContent = isOfflineContent(musicCursor, position);
			final boolean hasSortOption2ndDepth = hasSortOption2ndDepth();
			switch (sortOption) {
			    case A_Z:
                case DATE_ADDED: {
                    if (isTablet) {
                        String song = CursorUtils.getString(musicCursor, "title");
                        if (isOfflineContent && !hasSortOption2ndDepth) {
                            setupCheckboxForOfflineContent(holder, song, position, musicCursor);
                        } else {
                            setupCheckbox(holder, song, position, musicCursor);
                        }
                        holder.imageview.setVisibility(View.VISIBLE);

                        // Loads art for the current cursor row into the row's image view at
                        // imageSize square, passing the loading drawable and the placeholder from
                        // getRandomDefaultImage.
                        SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                                musicCursor,
                                holder.imageview,
                                imageSize, imageSize, 50,
                                R.drawable.loading_img_music,
                                getRandomDefaultImage(position));
                        holder.name.setVisibility(View.VISIBLE);
                        holder.name.setText(song);
                        if (!fragment.isWebStorage) {
                            holder.subname.setVisibility(View.VISIBLE);
                            holder.albumname.setVisibility(View.VISIBLE);
                            String artist = CursorUtils.getString(musicCursor, "artist");
                            String album = CursorUtils.getString(musicCursor, "album");
                            artist = UiUtils.translateUnknownArtist(getActivity(), artist);
                            album = UiUtils.translateUnknownAlbum(getActivity(), album);
                            holder.subname.setText(artist);
                            holder.albumname.setText(album);
                        } else {
                            holder.subname.setVisibility(View.GONE);
                            holder.albumname.setVisibility(View.GONE);
                        }

                        // The new icon depends on CursorUtils.isRecentlyModified for the
                        // date_added column.
                        final boolean isNew = CursorUtils.isRecentlyModified(musicCursor, "date_added");
                        if (isNew) {
                            holder.newIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.newIcon.setVisibility(View.GONE);
                        }
                        // The playing indicator is only worked out when the embedded player is
                        // installed. A row is marked when either the AudioPlayer or the
                        // RemoteAudioPlayer service is playing and reports this row's _id as now
                        // playing. The equalizer animation is started 300 ms later from a Handler
                        // created on the current thread, not inside getView, and the row text
                        // switches to the playing colour selector.
                        if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
                            IAudioPlayer audioplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
                            IAudioPlayer remoteplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "RemoteAudioPlayer");
                            final int sourceId = CursorUtils.getInt(musicCursor, "_id");
                            if ((audioplayer.isPlaying() && audioplayer.getNowPlayingId() == sourceId) || (remoteplayer.isPlaying() && remoteplayer.getNowPlayingId() == sourceId)) {
                                holder.playing.setVisibility(View.VISIBLE);

                                holder.playing.setBackgroundResource(R.anim.music_list_equalizer_bg);
                                final AnimationDrawable musicEqAnim = (AnimationDrawable) holder.playing.getBackground();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        musicEqAnim.start();
                                    }
                                }, 300);

                                holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                                holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                                if(holder.albumname!=null) {
                                    holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                                }
                            } else {
                                // A row that is not playing goes back to the normal selectors. An
                                // offline row instead gets a translucent black image filter and
                                // flat grey text. The indicator background is cleared so a
                                // recycled row stops showing the animation.
                                if (!isOfflineContent) {
                                    holder.imageview.setColorFilter(Color.TRANSPARENT);
                                    holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                                    holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                    if(holder.albumname!=null) {
                                        holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                    }
                                } else {
                                    holder.imageview.setColorFilter(0x99000000);
                                    holder.name.setTextColor(0xffbebebe);
                                    holder.subname.setTextColor(0xffbebebe);
                                    if (holder.albumname != null) {
                                        holder.albumname.setTextColor(0xffbebebe);
                                    }
                                }
                                holder.playing.setBackgroundResource(0);
                                holder.playing.setVisibility(View.GONE);
                            }
                        } else {
                            if (!isOfflineContent) {
                                holder.imageview.setColorFilter(Color.TRANSPARENT);
                                holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                                holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                if (holder.albumname != null) {
                                    holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                }
                            } else {
                                holder.imageview.setColorFilter(0x99000000);
                                holder.name.setTextColor(0xffbebebe);
                                holder.subname.setTextColor(0xffbebebe);
                                if (holder.albumname != null) {
                                    holder.albumname.setTextColor(0xffbebebe);
                                }
                            }
                            holder.playing.setBackgroundResource(0);
                            holder.playing.setVisibility(View.GONE);
                        }
                        // rightPanel exists only in single-row holders; it collapses when neither
                        // the new icon nor the playing indicator is showing.
                        if(holder.rightPanel!=null) {
                            if(holder.newIcon.getVisibility()==View.GONE && holder.playing.getVisibility()==View.GONE) {
                                holder.rightPanel.setVisibility(View.GONE);
                            } else {
                                holder.rightPanel.setVisibility(View.VISIBLE);
                            }
                        }
                        // The break sits inside the tablet branch, so phones continue into the
                        // ARTIST case with the same sortOption.
                        break;
                    }
                }
                case ARTIST: {
                    // True for every order that reaches this point except ARTIST outside web
                    // storage, which falls through to the album drawing below. Here the subname
                    // joins artist and album as "artist / album".
                    if (sortOption != SortType.ARTIST || fragment.isWebStorage) {
                        String song = CursorUtils.getString(musicCursor, "title");
                        if (isOfflineContent && !hasSortOption2ndDepth) {
                            setupCheckboxForOfflineContent(holder, song, position, musicCursor);
                        } else {
                            setupCheckbox(holder, song, position, musicCursor);
                        }
                        holder.imageview.setVisibility(View.VISIBLE);

                        SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                                musicCursor,
                                holder.imageview,
                                imageSize, imageSize, 50,
                                R.drawable.loading_img_music,
                                getRandomDefaultImage(position));
                        holder.name.setVisibility(View.VISIBLE);
                        holder.name.setText(song);
                        if (!fragment.isWebStorage) {
                            holder.subname.setVisibility(View.VISIBLE);
                            String artist = CursorUtils.getString(musicCursor, "artist");
                            String album = CursorUtils.getString(musicCursor, "album");
                            artist = UiUtils.translateUnknownArtist(getActivity(), artist);
                            album = UiUtils.translateUnknownAlbum(getActivity(), album);
                            holder.subname.setText(String.format("%s / %s", artist, album));
                        } else {
                            holder.subname.setVisibility(View.GONE);
                        }

                        final boolean isNew = CursorUtils.isRecentlyModified(musicCursor, "date_added");
                        if (isNew) {
                            holder.newIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.newIcon.setVisibility(View.GONE);
                        }
                        // Same playing-state logic as the tablet song row above; change both
                        // copies together.
                        if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
                            IAudioPlayer audioplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
                            IAudioPlayer remoteplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "RemoteAudioPlayer");
                            final int sourceId = CursorUtils.getInt(musicCursor, "_id");
                            if ((audioplayer.isPlaying() && audioplayer.getNowPlayingId() == sourceId) || (remoteplayer.isPlaying() && remoteplayer.getNowPlayingId() == sourceId)) {
                                holder.playing.setVisibility(View.VISIBLE);

                                holder.playing.setBackgroundResource(R.anim.music_list_equalizer_bg);
                                final AnimationDrawable musicEqAnim = (AnimationDrawable) holder.playing.getBackground();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        musicEqAnim.start();
                                    }
                                }, 300);

                                holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                                holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                                if(holder.albumname!=null) {
                                    holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                                }
                            } else {
                                if (!isOfflineContent) {
                                    holder.imageview.setColorFilter(Color.TRANSPARENT);
                                    holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                                    holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                    if(holder.albumname!=null) {
                                        holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                    }
                                } else {
                                    holder.imageview.setColorFilter(0x99000000);
                                    holder.name.setTextColor(0xffbebebe);
                                    holder.subname.setTextColor(0xffbebebe);
                                    if (holder.albumname != null) {
                                        holder.albumname.setTextColor(0xffbebebe);
                                    }
                                }
                                holder.playing.setBackgroundResource(0);
                                holder.playing.setVisibility(View.GONE);
                            }
                        } else {
                            if (!isOfflineContent) {
                                holder.imageview.setColorFilter(Color.TRANSPARENT);
                                holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                                holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                if(holder.albumname!=null) {
                                    holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                }
                            } else {
                                holder.imageview.setColorFilter(0x99000000);
                                holder.name.setTextColor(0xffbebebe);
                                holder.subname.setTextColor(0xffbebebe);
                                if (holder.albumname != null) {
                                    holder.albumname.setTextColor(0xffbebebe);
                                }
                            }
                            holder.playing.setBackgroundResource(0);
                            holder.playing.setVisibility(View.GONE);
                        }
                        if(holder.rightPanel!=null) {
                            if(holder.newIcon.getVisibility()==View.GONE && holder.playing.getVisibility()==View.GONE) {
                                holder.rightPanel.setVisibility(View.GONE);
                            } else {
                                holder.rightPanel.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                }
                // Reached for ALBUM rows and, by fall-through, for phone ARTIST rows outside web
                // storage, which prepareContentAdapter loads from the albums provider. Both show
                // the album name. ALBUM shows album_artist, or artist if that is empty. ARTIST
                // shows a track count through the web storage subtitle string, with 0 as its first
                // argument.
                case ALBUM: {
                    String album = CursorUtils.getString(musicCursor, "album");
                    album = UiUtils.translateUnknownAlbum(getActivity(),album);
                    if (isOfflineContent && !hasSortOption2ndDepth) {
                        setupCheckboxForOfflineContent(holder, album, position, musicCursor);
                    } else {
                        setupCheckbox(holder, album, position, musicCursor);
                    }
                    holder.imageview.setVisibility(View.VISIBLE);

                    SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                            musicCursor,
                            holder.imageview,
                            imageSize, imageSize, 50,
                            R.drawable.loading_img_music,
                            getRandomDefaultImage(position));
                    holder.name.setVisibility(View.VISIBLE);
                    holder.name.setText(album);
                    if (sortOption == SortType.ALBUM) {
                        String artist = CursorUtils.getString(musicCursor, "album_artist");
                        if (StringUtils.isEmpty(artist)) {
                            artist = CursorUtils.getString(musicCursor, "artist");
                        }
                        artist = UiUtils.translateUnknownArtist(getActivity(), artist);
                        holder.subname.setText(artist);
                        holder.subname.setVisibility(View.VISIBLE);
                    } else if (sortOption == SortType.ARTIST) {
                        // numsongs, or in the all-devices view num_dup_reduced_songs, which
                        // prepareContentAdapter adds there as COUNT(DISTINCT dup_id).
                        final int numTracks = CursorUtils.getInt(musicCursor,
                                getDevice().isAllDevicesDevice() ? "num_dup_reduced_songs"
                                        : "numsongs");
                        holder.subname.setText(MusicListFragment.this.getResources().getString(
                                R.string.artist_seperator_subtitle_web_storage, 0, numTracks));
                        holder.subname.setVisibility(View.VISIBLE);
                    } else {
                        holder.subname.setVisibility(View.GONE);
                    }
                    break;
                }
                // Genre rows show only the translated name. Outside edit mode the image gets an
                // ImageHoverManager built from the loader's container and the row's width and
                // height columns; in edit mode the hover listener is cleared.
                case GENRE: {
                    String genre = CursorUtils.getString(musicCursor, "name");
                    genre=UiUtils.translateUnknownGenre(getActivity(), genre);
                    if (isOfflineContent && !hasSortOption2ndDepth) {
                        setupCheckboxForOfflineContent(holder, genre, position, musicCursor);
                    } else {
                        setupCheckbox(holder, genre, position, musicCursor);
                    }

                    holder.imageview.setVisibility(View.VISIBLE);

                    final SlinkImageLoader.ImageContainer imageContainer = SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                            musicCursor,
                            holder.imageview,
                            imageSize, imageSize, 50,
                            R.drawable.loading_img_music,
                            getRandomDefaultImage(position));
                    OnHoverListener hoverListener = null;
                    if (!isEditing()) {
                        final int width = CursorUtils.getInt(musicCursor, "width");
                        final int height = CursorUtils.getInt(musicCursor, "height");
                        hoverListener = new ImageHoverManager(MusicListFragment.this, imageContainer, width, height);
                    }
                    holder.imageview.setOnHoverListener(hoverListener); 
                    holder.name.setVisibility(View.VISIBLE);
                    holder.name.setText(genre);
                    holder.subname.setVisibility(View.GONE);
                        break;
                    }
			}
			// The listener choice matches the checkbox choice above: offline song rows only show
			// the connection notice.
			if (isOfflineContent && !hasSortOption2ndDepth) {
			    setOnClickListenerForOfflineContent(holder, position, convertView, musicCursor);
			} else {
	            setOnClickListener(holder, position, convertView, musicCursor);
			}
            // Only single-row holders have mainLayout, so tile cells skip this.
            if (holder.mainLayout != null) {
                holder.mainLayout.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(holder.name, holder.subname)));
            }
        }

        /**
         * Binds one tile cell to cursor row position. A position past the end of the cursor resets
         * and hides the cell, which is how the last, partly filled row shows fewer tiles. ARTIST
         * sizes the cell and then falls into the ALBUM code for art, hover preview, new icon and
         * playing state; the two orders differ only in text and checkbox label. GENRE shows a
         * name, a track count and a divider driven by setupTableDivider.
         */
        private void setupTabletCell(ViewHolder viewHolder, final Cursor musicCursor, final int position, final View convertView, boolean showDivider) {

            if (viewHolder == null || musicCursor == null) {
                return;
            }

            if (!musicCursor.moveToPosition(position)) {
                viewHolder.reset();
                viewHolder.layout_cell.setVisibility(View.GONE);
            } else {
                viewHolder.layout_cell.setVisibility(View.VISIBLE);
                
                switch (this.sortOption) {
                    case ARTIST:
                        // ARTIST cells get a fixed 195 dp width with the music cell heights and
                        // show artist_shadow_back. With no break, ARTIST then continues into the
                        // shared ALBUM code.
                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(UiUtils.convertDptoPixel(195.0F), (int)getResources().getDimension(R.dimen.music_cell_height));
                        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(UiUtils.convertDptoPixel(195.0F), (int)getResources().getDimension(R.dimen.music_cell_thumb_height));
                        viewHolder.layout_cell.setLayoutParams(parms);
                        viewHolder.layout_cell.findViewById(R.id.image_layout).setLayoutParams(imgParam);
                        viewHolder.layout_cell.findViewById(R.id.artist_shadow_back).setVisibility(View.VISIBLE);
                    case ALBUM:
                        if (viewHolder.background != null) {
                            viewHolder.background.setVisibility(View.VISIBLE);
                        }
                        // Album art
                        final SlinkImageLoader.ImageContainer imageContainer = SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                                musicCursor,
                                viewHolder.imageview,
                                (int)MusicListFragment.this.getActivity().getResources().getDimension(R.dimen.music_cell_thumb_width),
                                (int)MusicListFragment.this.getActivity().getResources().getDimension(R.dimen.music_cell_thumb_height), 50,
                                R.drawable.loading_img_music,
                                getRandomDefaultImage(position));
                        final int fullWidth = CursorUtils.getInt(musicCursor, "width");
                        final int fullHeight = CursorUtils.getInt(musicCursor, "height");
                        // The hover preview uses the full-size width and height columns of the
                        // row.
                        final ImageHoverManager imageHoverManager = new ImageHoverManager(fragment, imageContainer, fullWidth, fullHeight);
                        viewHolder.imageview.setOnHoverListener(imageHoverManager); 
                        // New icon
                        final boolean isNew = CursorUtils.isRecentlyModified(musicCursor, "date_added");
                        if (isNew) {
                            viewHolder.newIcon.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.newIcon.setVisibility(View.GONE);
                        }
                        // Same playing-state check as in setupCell, without the offline dimming
                        // branch.
                        if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
                            IAudioPlayer audioplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
                            IAudioPlayer remoteplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "RemoteAudioPlayer");
                            final int sourceId = CursorUtils.getInt(musicCursor, "_id");
                            if ((audioplayer.isPlaying() && audioplayer.getNowPlayingId() == sourceId) || (remoteplayer.isPlaying() && remoteplayer.getNowPlayingId() == sourceId)) {
                                viewHolder.playing.setVisibility(View.VISIBLE);

                                viewHolder.playing.setBackgroundResource(R.anim.music_list_equalizer_bg);
                                final AnimationDrawable musicEqAnim = (AnimationDrawable) viewHolder.playing.getBackground();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        musicEqAnim.start();
                                    }
                                }, 300);

                                viewHolder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                                viewHolder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                            } else {
                                viewHolder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                                viewHolder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                                viewHolder.playing.setBackgroundResource(0);
                                viewHolder.playing.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                            viewHolder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));

                            viewHolder.playing.setBackgroundResource(0);
                            viewHolder.playing.setVisibility(View.GONE);
                        }

                        // Text (name/subname)
                        String artist = CursorUtils.getString(musicCursor, "artist");
                        String album = CursorUtils.getString(musicCursor, "album");
                        artist = UiUtils.translateUnknownArtist(getActivity(), artist);
                        album = UiUtils.translateUnknownAlbum(getActivity(), album);
                        viewHolder.name.setVisibility(View.VISIBLE);
                        viewHolder.subname.setVisibility(View.VISIBLE);
                        if (sortOption.equals(SortType.ALBUM)) {
                            viewHolder.name.setText(album);
                            viewHolder.subname.setText(artist);
                            setupCheckbox(viewHolder, album, position, musicCursor);
                        } else if (sortOption.equals(SortType.ARTIST)) {
                            int subtitleResId;
                            if (fragment.isWebStorage) {
                                subtitleResId = R.string.artist_seperator_subtitle_web_storage;
                            } else {
                                subtitleResId = R.string.artist_seperator_subtitle;
                            }
                            // The artist subtitle fills the string with album and track counts;
                            // the all-devices view reads num_dup_reduced_tracks, as setupSeparator
                            // does.
                            final Integer numAlbums = CursorUtils.getInt(musicCursor, "number_of_albums");
                            final Integer numTracks = CursorUtils.getInt(musicCursor,
                                            getDevice().isAllDevicesDevice() ? "num_dup_reduced_tracks"
                                                    : "number_of_tracks");

                            viewHolder.name.setText(artist);
                            viewHolder.subname.setText(getResources().getString(subtitleResId, numAlbums, numTracks));
                            
                            setupCheckbox(viewHolder, artist, position, musicCursor);
                        }
                        break;
                        
                    case GENRE:
                        String genre = CursorUtils.getString(musicCursor, "name");
                        genre=UiUtils.translateUnknownGenre(getActivity(),genre);
                        // The GENRE subtitle reuses the web storage artist string, with 0 albums
                        // and the dup_reduced_count column as the track count.
                        final Integer numTracks = CursorUtils.getInt(musicCursor, "dup_reduced_count");
                        setupCheckbox(viewHolder, genre, position, musicCursor);
                        viewHolder.name.setVisibility(View.VISIBLE);
                        viewHolder.name.setText(genre);
                        viewHolder.subname.setVisibility(View.VISIBLE);
                        viewHolder.subname.setText(getResources().getString(R.string.artist_seperator_subtitle_web_storage, 0, numTracks));
                        if (showDivider) {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.divider.setVisibility(View.GONE);
                        }
                        break;
                    default:
                    	break;
                }
                
                // The cell, not the whole row, gets click handling, so each tile selects or opens
                // its own cursor row.
                setOnClickListener(viewHolder, position, viewHolder.layout_cell, musicCursor);
                
                // Outside edit mode, album tiles darken the cell, art and background with a
                // translucent dark filter while pressed or moved, and clear it on release or
                // cancel. Returning false leaves the event to the click and long-click listeners.
                // Other orders clear the listener so a recycled cell does not keep the album
                // behaviour.
                if (this.sortOption == SortType.ALBUM) {
                	final ImageView imageview = viewHolder.imageview;
                	final ImageView background = viewHolder.background;
                	final View cell = viewHolder.layout_cell;
                	viewHolder.layout_cell.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!isEditing()) {
                                int action = event.getAction();
                                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
                                	cell.setBackgroundColor(Color.TRANSPARENT);
                                	imageview.setColorFilter(Color.TRANSPARENT);
                                	background.setColorFilter(Color.TRANSPARENT);
                                } else if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                                	cell.setBackgroundColor(0x60000000);
                                	imageview.setColorFilter(0x60000000);
                                	background.setColorFilter(0x60000000);
                                }
                            }
                            return false;
                        }
                    });
                } else {
                	viewHolder.layout_cell.setOnTouchListener(null);
                }
                
                viewHolder.layout_cell.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(viewHolder.name, viewHolder.subname)));
            }
        }

        /**
         * Outside edit mode the checkbox and inner check mark are hidden and nothing else changes.
         * In edit mode the checkbox mirrors the content adapter's multi-selection for pos, and a
         * checked BluRay row is added to the BluRay list if it is not there yet. A click toggles
         * the row's selection, the inner mark, the selection count and the mBTListener position.
         * The tag holds the row's display text.
         */
        private void setupCheckbox(final ViewHolder holder, final String tag, final int pos, final Cursor musicCursor) {
            holder.checkbox.setVisibility(isEditing() ? View.VISIBLE : View.GONE);
            final ImageView innerCheckbox = holder.innerCheckbox;
            if (isEditing()) {
                final Cursor cursor = musicCursor;
                holder.checkbox.setChecked(getContentAdapter().isRowMultiSelected(pos));
                holder.innerCheckbox.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);
                holder.checkbox.setEnabled(true);

                if (holder.checkbox.isChecked()) {
                    if (isBluRayContent(cursor, pos)) {
                    	if (!hasBluRayContentsArray(pos)) {
                    		setSelectedBluRayContentsArray(pos);
                        }
                    }
                }

                holder.checkbox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (isBluRayContent(cursor, pos)) {
                            setSelectedBluRayContentsArray(pos);
                        }
                        final CheckBox cb = (CheckBox) v;
                        getContentAdapter().setRowMultiSelected(pos, cb.isChecked());
                        innerCheckbox.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
                        updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                        setBTMouseClick(pos);
                    }
                });
                holder.checkbox.setTag(tag);
            } else {
                holder.innerCheckbox.setVisibility(View.GONE);
            }
        }

        /**
         * Offline rows never show a checkbox. In edit mode it is also disabled and loses its click
         * listener, so a recycled row cannot toggle selection.
         */
        private void setupCheckboxForOfflineContent(final ViewHolder holder, final String tag, final int pos, Cursor musicCursor) {
            holder.checkbox.setVisibility(View.GONE);
            holder.innerCheckbox.setVisibility(View.GONE);
            if (isEditing()) {
                holder.checkbox.setEnabled(false);
                holder.checkbox.setOnClickListener(null);
            }
        }

        /**
         * In edit mode a click toggles the row's multi-selection and updates the count, and
         * long-click is removed. Outside edit mode a long-click enters edit mode through the host
         * activity, selects the row and refreshes the view state. A plain click records the row as
         * the single selection, then opens the second-depth song list for group orders or plays
         * the song. ARTIST on web storage lists songs, so it plays.
         */
        private void setOnClickListener(final ViewHolder holder, final int index, final View convertView, final Cursor musicCursor) {
            final Cursor cursor = musicCursor;
            convertView.setEnabled(true);
            if (isEditing()) {
            	convertView.setClickable(true);
            	convertView.setOnLongClickListener(null);
            } else {
                convertView.setClickable(false);
                convertView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isBluRayContent(cursor, index)) {
                            setSelectedBluRayContentsArray(index);
                        }
                        ((ContentsActivity) getActivity()).getActivityEditMode();
                        getContentAdapter().setRowMultiSelected(index, true);
                        setupViewState();
                        setBTMouseClick(index);
                        return true;
                    }
                });
            }
      
            	convertView.setOnClickListener(new OnClickListener() {
            		@Override
            		public void onClick(final View v) {
            			if (isEditing()) {
            				if (isBluRayContent(cursor, index)) {
            					setSelectedBluRayContentsArray(index);
            				}
            				boolean isChecked = true;
            				if (holder.checkbox.isChecked()) {
            					isChecked = false;
            				}
            				holder.checkbox.setChecked(isChecked);
            				holder.innerCheckbox.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);
            				getContentAdapter().setRowMultiSelected(index, isChecked);
            				updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
            			} else {
            				holder.innerCheckbox.setVisibility(View.GONE);
            				// getSongs reads this row back through getSingleSelectedRow, so it
            				// must be set first.
            				getContentAdapter().setSingleSelectedRow(index);
            				if (sortOption == SortType.ALBUM || (sortOption == SortType.ARTIST && !fragment.isWebStorage) || sortOption == SortType.GENRE) {
            					mMusicAdapter.getSongs();
            				} else {
            					// Play the selected song.
            					logger.debug("Song selected! " + index);

            					final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
            					// When isNScreenSupport is true, the player selection path is
            					// used; otherwise playback starts directly through onPlayAction.
            					if (aspApplication.isNScreenSupport()) {
            						onPlayerSelectAction(index, 1);
            					} else {
            						onPlayAction();
            					}
            				}
            			}
            		}
            	});
        }

        /**
         * Offline rows cannot be selected: long-click is removed, and the row is disabled in edit
         * mode. Outside edit mode a click opens a notice dialog, passing the message resource id
         * both as a number and as its string form.
         */
        private void setOnClickListenerForOfflineContent(final ViewHolder holder, final int index, final View convertView, final Cursor musicCursor) {
                convertView.setClickable(false);
                convertView.setOnLongClickListener(null);
                if (isEditing()) {
                    convertView.setEnabled(false);
                } else {
                    convertView.setEnabled(true);
                }

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!isEditing()) {
                          new BasicDialogBuilder()
                                  .setTitle(R.string.common_popup_notification)
                                  .setMessage(R.string.home_noti_check_connection)
                                  .setPositiveButton(R.string.common_popup_confirm)
                                  .showForResult(MusicListFragment.this, R.string.home_noti_check_connection, String.valueOf(R.string.home_noti_check_connection));
                        }
                    }
                });
            
        }

        /**
         * True for ALBUM, ARTIST and GENRE. Unlike isSortByGroup, it also counts ARTIST on web
         * storage.
         */
        private boolean hasSortOption2ndDepth() {
            return this.sortOption != SortType.DATE_ADDED && this.sortOption != SortType.A_Z;
        }
        /**
         * Inverse of translateAdapterPosToCursorPos, under the same condition as getCount. With 3
         * cells per row, cursor row 7 maps to list row 2, and list row 2 maps back to cursor row
         * 6, the row's first cell.
         */
        @Override
        protected int translateCursorPosToAdapterPos(final int cursorPos) {
            return isTabletTileView() || this.sortOption == SortType.ALBUM ? cursorPos / LAYOUT_CELL_COUNT : cursorPos;
        }

        @Override
        protected int translateAdapterPosToCursorPos(final int adapterPos) {
            return isTabletTileView() || this.sortOption == SortType.ALBUM ? adapterPos * LAYOUT_CELL_COUNT : adapterPos;
        }
    }


    
    
    /**
     * Determines if tablet tile view is being used in this context.
     * 
     * @return True if tablet tile view layout applies to this fragment instance, false otherwise.
     */
    private boolean isTabletTileView() {
    	// Phones and web storage never use tile view, and neither do A_Z or DATE_ADDED.
    	return isTablet && (mMusicAdapter.sortOption == SortType.ALBUM || mMusicAdapter.sortOption == SortType.ARTIST || mMusicAdapter.sortOption == SortType.GENRE) && !isWebStorage;
    }
    
    /**
     * Sets imageSize, which setupCell and getSongsBundle read: the tablet thumbnail size for album
     * or artist grids, the list thumbnail size otherwise. The album view also gets a transparent
     * list selector. Nothing changes while the list view is not available.
     */
    private void switchToAlbumViewTabletHelper(boolean toAlbumViewTablet) {
    	final ListView lv = getListView();
    	if (lv != null) {
	        if (toAlbumViewTablet) {
	        	imageSize = getResources().getDimensionPixelSize(R.dimen.music_cell_thumb_sz_tablet);
	        	lv.setSelector(android.R.color.transparent);
	        } else {
	        	imageSize = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
	        }
    	}
    }

    /**
     * Picks the starting order. It is DATE_ADDED whenever ASPApplication.SSTREAM_LANDING_CONTENT
     * is set; otherwise the order stored on the device, with ARTIST as the fallback on web storage
     * and A_Z elsewhere. A stored value must be an exact enum name: GENRE parses, while Genre or
     * any other string throws inside valueOf and leaves the fallback in place.
     */
    private SortType getSortTypeForCurrentDevice() {
        if (ASPApplication.SSTREAM_LANDING_CONTENT != null) {
            return SortType.DATE_ADDED;
        }

        SortType value;
        
        // Default to artist for storage, and a-z for anything else
        if (isWebStorage) {
            value = SortType.ARTIST;
        } else {
            value = SortType.A_Z;
        }

        if (getDevice() != null) {
            final String sortStr = getDevice().getMusicSortOrder();
            if (StringUtils.isNotEmpty(sortStr)) {
                try {
                    value = SortType.valueOf(sortStr);
                } catch (Exception e) {
                	// Not a valid enumerated sort order type. Do nothing for now.
                }
            }
        }
        return value;
    }

    /**
     * Stores the enum name on the device, skipping the write when it already matches;
     * getSortTypeForCurrentDevice reads it back by name. Does nothing without a device.
     */
    private void setSortTypeForCurrentDevice(final SortType sortType) {
        if (getDevice() != null) {
            final String currSort = getDevice().getMusicSortOrder();
            final String newSort = sortType.toString();
            if (!(newSort.equals(currSort))) {
                getDevice().setMusicSortOrder(newSort);
            }
        }
    }

    /**
     * Created in onCreate. isTabletTileView, the menu callbacks and other readers of its
     * sortOption depend on onCreate having run first.
     */
    private MusicAdapter mMusicAdapter;
    @Override
    protected ContentListFragment.ContentListAdapter getContentListAdapter() {
        return getCursorBasedContentAdapter();
    }
    
    @Override
    protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
        return mMusicAdapter;
    }

	@Override
    protected int getMediaType() {
	    return 2;
    }

	/**
	 * The adapter is created before any order is applied, so it exists even without a device. The
	 * stored order is applied only when a device is present, and the player-state receiver is
	 * registered only when there is also an embedded player.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMusicAdapter = new MusicAdapter(this);
        if (getDevice() != null) {
            mMusicAdapter.setSortOption(getSortTypeForCurrentDevice());
            if(ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
                final LocalBroadcastManager localBroadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
                localBroadcastManager.registerReceiver(this.mReceiver, new IntentFilter("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED"));
            }
        }
	}
	
	/**
	 * Re-reads the cells per row with the same rules as onDataLoaded, so that the resource values
	 * for the new configuration take effect, then redraws. getCount and the position translators
	 * change along with it.
	 */
	@Override
    protected void onOrientationChanged(int newOrientation, int oldOrientation) {
        super.onOrientationChanged(newOrientation, oldOrientation);
        if (isTablet && mMusicAdapter.sortOption == SortType.GENRE) {
        	LAYOUT_CELL_COUNT = getResources().getInteger(R.integer.genre_cell_count);
        } else if(mMusicAdapter.sortOption == SortType.ALBUM) {
        	LAYOUT_CELL_COUNT = getResources().getInteger(R.integer.album_cell_count);
        } else {
        	LAYOUT_CELL_COUNT = getResources().getInteger(R.integer.music_cell_count);
        }

        if (getContentListAdapter() != null) {
            getContentListAdapter().notifyDataSetChanged(); 
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_list_fragment, container, false);
    }
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        logger.debug("onActivityCreated invoked.");
        
		// Add Options Menu
		setHasOptionsMenu(true);
	}
	
	/**
	 * Reapplies the pen drag-selection listener with the current item count; onDataLoaded does the
	 * same after each load.
	 */
	@Override
	public void onStart() {
		super.onStart();
        if(UiUtils.isMultiSelectionSupported()) {
            ListView list =  getListView();
            if(list!=null) {
            	setDefaultMultiSelectedListener(list, getContentAdapter().getCount());
            } else {
                logger.error("getListView() returns null. failed to set multi selected listener");
        	}
        }
	}

	/**
	 * Saves the current order, not a pending one, on the device; onCreate reads it back through
	 * getSortTypeForCurrentDevice.
	 */
	@Override
	public void onPause() {
		super.onPause();
        logger.debug("onPause invoked.");
        if (mMusicAdapter != null) {
            setSortTypeForCurrentDevice(mMusicAdapter.getSortOption());
        }
	}

    /**
     * Unregisters the player-state receiver under the embedded-player condition alone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
            final LocalBroadcastManager localBroadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
            localBroadcastManager.unregisterReceiver(this.mReceiver);
        }
    }
    
	/**
	 * Play needs edit mode and a selection. In the all-devices view, send-to needs exactly one
	 * selected item in a song order, in or out of edit mode; elsewhere it needs edit mode and a
	 * selection. Share is always hidden. Details are hidden for group orders except on web
	 * storage. Sort-by needs a non-empty list that is not loading, outside edit mode and web
	 * storage. Search, refresh, settings, FAQ and transfer manager are hidden only in edit mode.
	 */
	@Override
    protected MenuState isMenuVisible(int id, boolean edit, int itemCount, int selectedItemCount, boolean allDevices) {
		MenuState state;
		
		switch (id) {
		case R.id.actionbutton_play:
			state = edit && selectedItemCount > 0 ? MenuState.VISIBLE : MenuState.GONE;
			break;
		case R.id.actionbutton_sendto:
			if (allDevices) {
			    if (selectedItemCount == 1 &&
			            mMusicAdapter.getSortOption() != SortType.ARTIST &&
			            mMusicAdapter.getSortOption() != SortType.ALBUM &&
			            mMusicAdapter.getSortOption() != SortType.GENRE) {
			        state = MenuState.VISIBLE;
			    } else {
			        state = MenuState.GONE;
			    }
			} else {
				if (edit && selectedItemCount > 0) {
					state = MenuState.VISIBLE;
				} else {
					state = MenuState.GONE;
				}
			}
			break;
		case R.id.actionbutton_share:
			state = MenuState.GONE;
			break;
		case R.id.actionbutton_detail:
			if (getDevice().isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
				state = super.isMenuVisible(id, edit, itemCount, selectedItemCount, allDevices);
			} else {
				switch (mMusicAdapter.getSortOption()) {
				case ARTIST:
				case ALBUM:
				case GENRE:
					state = MenuState.GONE;
					break;
				default:
					state = super.isMenuVisible(id, edit, itemCount, selectedItemCount, allDevices);
				}
			}
			break;
		case R.id.option_sortby:
			state = !edit && !isWebStorage && itemCount != 0 && !isLoadingProgress ? MenuState.VISIBLE : MenuState.GONE;
			break;
		case R.id.ab_item_search_id:
		case R.id.option_refresh:
		case R.id.option_settings:
		case R.id.option_faq:
		case R.id.option_file_transfer_manager:
			state = !edit ? MenuState.VISIBLE : MenuState.GONE;
			break;
		default:
			state = super.isMenuVisible(id, edit, itemCount, selectedItemCount, allDevices);
		}
		
    	return state;
    }
	
    /**
     * Logs entry to the music tab each time the fragment becomes visible to the user, and nothing
     * when it is hidden.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            logAnalyticsDataForMusicTab(AnalyticsLogger.AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
        }
    }
    
    /**
     * On tablets the sort-by item is titled with the current order; phones keep the menu's own
     * title.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem sortBy = menu.findItem(R.id.option_sortby);
        if (isTablet && sortBy != null) {
            switch (mMusicAdapter.getSortOption()) {
                case A_Z: {
                    sortBy.setTitle(R.string.list_order_title);
                    break;
                }
                case DATE_ADDED: {
                    sortBy.setTitle(R.string.list_order_recent);
                    break;
                }
                case ALBUM: {
                    sortBy.setTitle(R.string.list_order_album);
                    break;
                }
                case ARTIST: {
                    sortBy.setTitle(R.string.list_order_artist);
                    break;
                }
                case GENRE: {
                    sortBy.setTitle(R.string.list_order_genre);
                }
            }
        }
    }

    /**
     * On a single device, refresh shows a loading overlay that times out after 1000 ms, broadcasts
     * a device refresh and scrolls to the top. In the all-devices view it reloads directly instead
     * and leaves handled false, so the base class also handles the refresh item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.option_refresh:
            if (!getDevice().isAllDevicesDevice()) {
                showLoadingTimeout(1000L);
                getDevice().broadcastDeviceRefresh(2);
                handled = true;
                setScrollTop(1000);
                break;
            } else {
                setDevicePreviousNetworkMode();
                getCursorBasedContentAdapter().scrollToTopOnDataLoad();
                showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                getContentAdapter().loadData();
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    protected String getSendToDialogFragValue() {
        return "music";
    }

    /**
     * Builds a songs adapter limited to the groups selected in the current list, used for
     * drill-down, send-to, playback and delete. The order decides which column the selected ids
     * are matched against: album_id for ALBUM and phone ARTIST, whose rows are albums; artist_id
     * for tablet ARTIST; and genre_id for GENRE, with the genre members URI. Song orders set uri
     * to null, so the method returns null for them.
     */
    private SingleMediaTypeContentAdapter createGroupedAudioContentAdapter(final boolean forDelete, final boolean groupByDevice) {
        SingleMediaTypeContentAdapter contentAdapter = null;
        Uri uri = null;
        Uri notificationUri = null;
        String[] projection = null;
        String[] idFields = FIELD_IDS_NORMAL;
        int[] idTypes = FIELD_TYPES_NORMAL;

        // In the all-devices view a delete uses either the device-grouped or the plain media URI.
        // A read instead groups by dup_id on the best device, adds a device count to the
        // projection and keys rows by dup_id. A single device uses its own media URI.
        if (getDevice().isAllDevicesDevice()) {
            if (forDelete) {
                if (groupByDevice) {
                    uri = ASPMediaStore.Audio.Media.getGeneralGroupingUri("device_id");
                } else {
                    uri = ASPMediaStore.Audio.Media.CONTENT_URI;
                }
            } else {
                uri = ASPMediaStore.Audio.Media.getGeneralGroupingUriBestDevice("dup_id");
                notificationUri = ASPMediaStore.Audio.Media.CONTENT_URI;
                projection = new String[] {
                        "*", "COUNT(DISTINCT device_id) AS num_devices",
                };
                idFields = new String[] {
                    "dup_id"
                };
            }
        } else {
            uri = ASPMediaStore.Audio.Media.getContentUriForDevice(getDevice().getId());
        }
        
        final ArrayList<String> args = UiUtils.getSelectedItemIds(getContentAdapter());
        String sortStr = null;
        
        String fieldName = "_id";

        switch (mMusicAdapter.getSortOption()) {
            // Tablet ARTIST rows are artists, so it matches artist_id and breaks. On phones ARTIST
            // falls through to ALBUM, matching album_id with an artist-first order.
            case ARTIST: {
            	if(isTablet) {
            		sortStr = "album_index_char COLLATE LOCALIZED, album COLLATE LOCALIZED, track";
            		fieldName= "artist_id";
                    break;
                }
            }
            case ALBUM: {
                if (mMusicAdapter.getSortOption() == SortType.ARTIST) {
                    sortStr = "artist COLLATE LOCALIZED, album COLLATE LOCALIZED, track";
                } else {
                    sortStr = "album COLLATE LOCALIZED, track";
                }
                fieldName = "album_id";

                break;
            }
            case GENRE: {
                if (getDevice().isAllDevicesDevice()) {
                    if (forDelete) {
                        if (groupByDevice) {
                            uri = ASPMediaStore.Audio.Genres.Members.getGeneralGroupingUri("device_id");
                        } else {
                            uri = ASPMediaStore.Audio.Genres.Members.CONTENT_URI;
                            projection = null;
                        }
                    } else {
                        uri = ASPMediaStore.Audio.Genres.Members.getGeneralGroupingUriBestDevice("dup_id");
                    }
                } else {
                    uri = ASPMediaStore.Audio.Genres.Members.getContentUriForDevice(getDevice().getId());
                }
                sortStr = "name COLLATE LOCALIZED, title COLLATE LOCALIZED";
                fieldName = "genre_id";
                break;
            }
            default:
                uri = null;
                break;
        }
        String selection = null;
        // With 3 selected ids, createSqlInParameterizedString builds a parameterized selection on
        // fieldName for 3 values, and the ids are passed as its arguments. With no ids there is no
        // selection.
        if (args != null && args.size() > 0) {
            selection = UiUtils.createSqlInParameterizedString(fieldName, args.size());
        }
        if (uri != null) {
            // isAll picks the device-priority adapter type, as instantiateDefaultContentAdapter
            // does.
            if (isAll) {
                contentAdapter = new DevicePriorityListeningContentAdapter(idFields, idTypes);
            } else {
                contentAdapter = new SingleMediaTypeContentAdapter(idFields, idTypes);
            }
            contentAdapter.setQueryParams(uri, projection, selection, args.toArray(new String[args.size()]), sortStr);
            contentAdapter.setNotificationUri(null, notificationUri);
        }
        return contentAdapter;
    }

    /**
     * Group orders send the songs of the selected groups; song orders use the base class adapter.
     */
    @Override
    protected ContentAdapter<?> getSendToContentAdapter() {
        return isSortByGroup() ? createGroupedAudioContentAdapter(false, false) : super.getSendToContentAdapter();
    }

    /**
     * Sharing is refused for group orders without calling the base class; super runs only in song
     * orders.
     */
    @Override
    protected boolean onShareAction() {
        return !isSortByGroup() && super.onShareAction();
    }

    /**
     * True when list rows are groups rather than songs: ALBUM, GENRE, and ARTIST except on web
     * storage, where ARTIST lists songs.
     */
    private boolean isSortByGroup() {
        switch (mMusicAdapter.getSortOption()) {
            case ALBUM:
            case GENRE:
                return true;
            case ARTIST:
                return !isWebStorage;
        }
        return false;
    }

    /**
     * When a remote device id is present, playback goes there only if isChangeDisplayAllowed
     * permits the AV player type; otherwise nothing plays. With no remote id, it plays locally.
     */
    @Override
    protected void onPlayAction() {
        if (StringUtils.isNotBlank(getRemoteDeviceId())) {
            if(isChangeDisplayAllowed(IDLNADevice.DeviceType.DEVICE_AVPLAYER))
                    doPlayAction(getRemoteDeviceId(), null);
        } else {
            doPlayAction(null, null);
        }
    }

    /**
     * Hands playback to MusicListFragmentHelper through a callback that exposes this fragment's
     * edit state, adapters, grouping check, grouped adapter factory and startPlayer.
     */
    private void doPlayAction(String remoteDisplayId, Boolean forcePlay) {
        Log.i("VerificationLog", "onPlay");
        final MusicListFragmentHelper helper = new MusicListFragmentHelper();
        helper.onPlayActionHelper(new MusicListFragmentHelper.HelperCallback() {
            @Override
            public void startPlayer(final int mode, final String remoteDisplayId, final ContentAdapter<?> adapter, final Boolean forcePlay) {
                MusicListFragment.this.startPlayer(mode, remoteDisplayId, adapter, forcePlay, 1);
            }

            @Override
            public boolean isSortByGroup() {
                return MusicListFragment.this.isSortByGroup();
            }

            @Override
            public boolean isEditing() {
                return MusicListFragment.this.isEditing();
            }

            @Override
            public ContentAdapter<?> getContentAdapter() {
                return MusicListFragment.this.getContentAdapter();
            }

            @Override
            public Activity getActivity() {
                return MusicListFragment.this.getActivity();
            }

            @Override
            public ContentAdapter<?> createGroupedAudioContentAdapter() {
                return MusicListFragment.this.createGroupedAudioContentAdapter(false, false);
            }
        }, remoteDisplayId, forcePlay, getDevice());
    }

    /**
     * When SPCUtils can pick one AV player directly, the dialog is skipped and onDialogDismissed
     * receives that id as if the user had chosen it. Otherwise the selector dialog opens. It
     * offers this device as a target only when playback is already remote, and it marks the
     * current remote id.
     */
    @Override
    protected void onChangeDisplayAction() {
        logger.debug("onChangeDisplayAction: Change Display selected.");
        if(isChangeDisplayAllowed(IDLNADevice.DeviceType.DEVICE_AVPLAYER)) {
            final String dlnaID = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(getDevice(),
                    ServiceLocator.get(DataModel.class).getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER));
            if (dlnaID != null) {
                onDialogDismissed(dlnaID, null);
            } else {
                final DLNADeviceSelectorFragment newFrag = new DLNADeviceSelectorFragment();
                if (StringUtils.isNotBlank(getRemoteDeviceId())) {
                    newFrag.setShowMyDevice(true);
                    newFrag.setCurrentRemoteDLNAId(getRemoteDeviceId());
                } else {
                    newFrag.setShowMyDevice(false);
                    newFrag.setCurrentRemoteDLNAId(null);
                }
                newFrag.setDeviceType(IDLNADevice.DeviceType.DEVICE_AVPLAYER);

                final Bundle args = new Bundle();
                args.putString("sendto_diag_frag_key", getSendToDialogFragValue());

                newFrag.setArguments(args);
                newFrag.show(getActivity().getFragmentManager(), "dlna_dialog");
            }
        }
    }

    /**
     * Null when the embedded player is not installed; otherwise the mini player's remote device
     * id, which callers test with isNotBlank.
     */
    private String getRemoteDeviceId() {
        return ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED ?
            ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController")
            .getNotificationMiniPlayer().getRemoteDeviceID() : null;
    }

    /**
     * -1 means there is no single selected row. The header uses the row's label column for the
     * current order and stays unset when that value is null.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
        final int selected = getContentAdapter().getSingleSelectedRow();

        // Only build the menu when a row is selected.
        if (selected != -1) {
            super.onCreateContextMenu(menu, v, menuInfo);

            final ArrayList<String> items = getLongPressedItemString(selected);
            if (!items.isEmpty()) {
                menu.setHeaderTitle(items.get(0));
            }
        }
    }

    /**
     * Group rows count as albums for ALBUM and for device ARTIST, and as genres for GENRE. Song
     * orders and web-storage ARTIST use the base mapping.
     */
    @Override
    protected ContextItemType getContextItemType(final View view) {
        switch (mMusicAdapter.getSortOption()) {
            case A_Z:
            case DATE_ADDED:
                return super.getContextItemType(view);
            case ARTIST:
            	if (!isWebStorage) {
            		return ContextItemType.ALBUM;
            	} else {
            		return super.getContextItemType(view);
            	}
            case ALBUM:
            	return ContextItemType.ALBUM;
            case GENRE:
            	return ContextItemType.GENRE;
            default:
            	return super.getContextItemType(view);
        }
    }

    /**
     * Song lists delete from a filtered copy of the current adapter with notifications and
     * projection cleared. In the all-devices view that copy switches to the device-grouped or
     * plain media URI. Group lists delete every song in the selected groups through
     * createGroupedAudioContentAdapter.
     */
    @Override
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(final boolean groupByDevice) {
        final ContentAdapter<?> contentAdapter;
        final SortType sortType = mMusicAdapter.getSortOption();
        SingleMediaTypeContentAdapter result;
        if (sortType == SortType.A_Z || sortType == SortType.DATE_ADDED || (sortType == SortType.ARTIST && isWebStorage)) {
            contentAdapter = getContentAdapter();
            result = (SingleMediaTypeContentAdapter) contentAdapter.createFilteredAdapter(true);
            result.setNotificationUri(null, null);
            if (getDevice().isAllDevicesDevice()) {
                if(groupByDevice) {
                    result.setUri(ASPMediaStore.Audio.Media.getGeneralGroupingUri("device_id"));
                } else {
                    result.setUri(ASPMediaStore.Audio.Media.CONTENT_URI);
                }
            }
            result.setProjection(null);
        } else {
            result = createGroupedAudioContentAdapter(true, groupByDevice);
        }
        return result;
    }

    /**
     * Index title column for the current order. Tablets index only A_Z, by index_char. Phones
     * index A_Z by index_char and ARTIST by artist_index_char. Every other case returns null.
     */
    @Override
    protected String getTwIndexTitleField() {
        String result = null;
        if(isTablet) {
            if (this.mMusicAdapter.getSortOption() == SortType.A_Z) {
                result = "index_char";
            }
        } else {
            switch (this.mMusicAdapter.getSortOption()) {
                case A_Z:
                    result = "index_char";
                    break;

                case ARTIST:
                    result = "artist_index_char";
                    break;

                default:
                    break;
            }
        }
        return result;
    }

    @Override
    protected String getPlayerToastedPrefKey() {
        return "content_music_player_toasted";
    }

    /**
     * Returns at most one entry, the row's label column value. The list is empty when the row
     * cannot be reached or the value is null.
     */
    private ArrayList<String> getLongPressedItemString(final int selected) {
        final ArrayList<String> itemList = new ArrayList<String>();
        final Cursor musicCursor = getContentAdapter();

        if (musicCursor.moveToPosition(selected)) {
            String item = CursorUtils.getString(musicCursor, getTitleColumnName());

            if (item != null) {
                itemList.add(item);
            }
        }

        return itemList;
    }
    
    /**
     * Column that prepareContentAdapter searches and getOptionValueForColumn reads: title for song
     * orders, and album, artist or genre name for group orders.
     */
    @Override
    protected String getOptionNameForColumn() {
        String name = null;
        switch (mMusicAdapter.getSortOption()) {
        case A_Z:
        case DATE_ADDED:
            name = "title";
            break;
        case ALBUM:
            name = "album";
            break;
        case ARTIST:
            name = "artist";
            break;
        case GENRE:
            name = "name";
            break;
        }
        return name;
    }
    
    /**
     * Label column of a row: title in song orders, which include ARTIST on web storage; otherwise
     * name, artist or album, depending on the order.
     */
    protected String getTitleColumnName() {
        return !isSortByGroup() ? "title" :
            (mMusicAdapter.getSortOption() == SortType.GENRE) ? "name" :
                (mMusicAdapter.getSortOption() == SortType.ARTIST) ? "artist" : "album";
    }

    /**
     * Sets up the index section adapter. Sections exist for A_Z, for ARTIST on web storage or
     * phones, and for ALBUM on phones; in every other case the section adapter is set to null. An
     * existing adapter is kept when its id field matches. Each setter reports whether its value
     * changed, so the result is true only when a query parameter or the adapter itself changed.
     * The pending order takes precedence over the current one.
     */
    private boolean prepareSectionContentAdapter(String selection, String[] selectionArgs) {
        boolean changed = false;
        AspReadLockableSectionContentAdapter adapter = null;
        String idField = null;
        int idFieldType = Cursor.FIELD_TYPE_STRING;
        String countFieldName = "_count";
        Uri uri = null;
        String[] projection = null;
        boolean addDeviceId = false;
        String sortOrder = null;
        
        SortType sortByOption = this.mMusicAdapter.loadingSortType;
        if (sortByOption == null) {
            sortByOption = mMusicAdapter.getSortOption();
        }
        
        IDevice device = getDevice();
        boolean allDevices = device.isAllDevicesDevice();
        // Artist sections come straight from the artists table, keyed by the integer artist_id.
        // Their count is number_of_tracks on web storage and number_of_albums elsewhere.
        if (sortByOption == SortType.ARTIST && (isWebStorage || !isTablet)) {
            final String indexField = "artist_index_char";
            idField = "artist_id";
            idFieldType = Cursor.FIELD_TYPE_INTEGER;
            if (allDevices) {
                uri = ASPMediaStore.Audio.Artists.CONTENT_URI;
            } else {
                uri = ASPMediaStore.Audio.Artists.getContentUriForDevice(device.getId());
            }
            if (isWebStorage) {
                countFieldName = "number_of_tracks";
            } else {
                countFieldName = "number_of_albums";
            }
            sortOrder = indexField + " COLLATE LOCALIZED," + "artist" + " COLLATE LOCALIZED";
        } else if (sortByOption == SortType.A_Z) {
            final String indexField = "index_char";
            idField = indexField;
            String countField;
            if (allDevices) {
                uri = ASPMediaStore.Audio.Media.getCrossDeviceGroupingUri(indexField);
                countField = "dup_id";
            } else {
                addDeviceId = true;
                uri = ASPMediaStore.Audio.Media.getGeneralGroupingUri(indexField);
                countField = "_id";
            }
            projection = new String[] {
                    indexField,
                    "COUNT(DISTINCT " + countField + ") AS " + countFieldName
            };
            sortOrder = indexField + " COLLATE LOCALIZED,"
                    + "title" + " COLLATE LOCALIZED";
            
        } else if (sortByOption == SortType.ALBUM && !isTablet) {
            final String indexField = "album_index_char";
            idField = indexField;
            uri = ASPMediaStore.Audio.Albums.getGeneralGroupingUri(indexField);
            if (!allDevices) {
                addDeviceId = true;
            } else {
                addDeviceId = false;
            }
            projection = new String[] {
                    indexField,
                    "COUNT(DISTINCT " + "_id" + ") AS "
                    + countFieldName
            };
            sortOrder = indexField + " COLLATE LOCALIZED,"
                        + "album" + " COLLATE LOCALIZED";
        }
        if (idField != null) {
            if (getContentAdapter().getSectionContentAdapter() instanceof AspReadLockableSectionContentAdapter) {
                adapter = (AspReadLockableSectionContentAdapter) getContentAdapter().getSectionContentAdapter();
                if (!idField.equals(adapter.getIdField())) {
                    adapter = null;
                }
            }
            if (adapter == null) {
                adapter = new AspReadLockableSectionContentAdapter(idField, idFieldType);
                adapter.initContext(getActivity());
            }
            changed |= adapter.setCountFieldName(countFieldName);
            changed |= adapter.setUri(uri);
            changed |= adapter.setProjection(projection);
            // DatabaseUtils.concatenateWhere returns the new clause alone when the search
            // selection is empty, and otherwise joins the two with AND. ArrayUtils.add puts the
            // device id last, matching the placeholder at the end. For device 5 with no search
            // this gives device_id=? with argument "5".
            if (addDeviceId) {
                String deviceIdField = "device_id";
                selection = DatabaseUtils.concatenateWhere(selection, deviceIdField+"=?");
                selectionArgs = ArrayUtils.add(selectionArgs, Integer.toString(device.getId()));
            }
            changed |= adapter.setSelection(selection);
            changed |= adapter.setSelectionArgs(selectionArgs);
            changed |= adapter.setSortOrder(sortOrder);
        } 
        // Swapping in a different adapter, or clearing it to null, also counts as a change.
        changed |= adapter != getContentAdapter().getSectionContentAdapter();
        getContentAdapter().setSectionContentAdapter(adapter);
        return changed;
    }
    
    /**
     * Builds the content query for the pending or current order and reports whether anything
     * changed; setSortOptionAndReload loads only when it did. A search term becomes a
     * parenthesized, escaped filter on the label column from getOptionNameForColumn. The order
     * then chooses provider, projection, id fields and sort string. The section adapter gets the
     * same filter before the content adapter's parameters are set.
     */
    @Override
    protected boolean prepareContentAdapter(String search) {
        final int deviceId = getDevice().getId();
        
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        String queryString = UiUtils.createEscapedSelection(getOptionNameForColumn(), search);
        if (queryString != null) {
            selection.append('(').append(queryString).append(')');
            selectionArgs.add(UiUtils.createEscapedSelectionArg(search));
        }
        
        final boolean isAllDevicesDevice = getDevice().isAllDevicesDevice();
        queryString = null;
        String[] args = null;
        if (selection.length() > 0) {
            queryString = selection.toString();
            if (selectionArgs.size()>0) {
                args = selectionArgs.toArray(new String[selectionArgs.size()]);
            }
        }
        
        SortType sortOption = this.mMusicAdapter.loadingSortType;
        if (sortOption == null) {
            sortOption = mMusicAdapter.getSortOption();
        }
        
        String sortStr;
        
        ASPMediaStore.UriProvider uriProvider = null;
        Uri uri = null;
        String[] projection = null;
        boolean needsNotificationUri = false;
        String[] idFields = new String[] { "_id" };
        int[] idTypes = new int[] { Cursor.FIELD_TYPE_INTEGER };
        boolean changed = false;
        // Song orders on one device use the media provider. In the all-devices view they read the
        // best-device grouping by dup_id and key rows by dup_id. Album and genre lists come from
        // their own providers and set needsNotificationUri, which points the notification URI at
        // the media table.
        switch (sortOption) {
            case DATE_ADDED:
                if (!isAllDevicesDevice) {
                    uriProvider = new ASPMediaStore.Audio.Media();
                } else {
                    uri = ASPMediaStore.Audio.Media.getGeneralGroupingUriBestDevice("dup_id");
                    idFields[0] = "dup_id";
                }
                // Newest first, then by title, with _id as the last key so rows with the same date
                // and title keep a fixed order.
                sortStr = "date_added DESC, title COLLATE LOCALIZED ASC, _id";
                break;
            case A_Z:
                if (!isAllDevicesDevice) {
                    uriProvider = new ASPMediaStore.Audio.Media();
                } else {
                    uri = ASPMediaStore.Audio.Media.getGeneralGroupingUriBestDevice("dup_id");
                    idFields[0] = "dup_id";
                }
                sortStr = "index_char COLLATE LOCALIZED,"
                        + "title COLLATE LOCALIZED";
                
                break;
            case ALBUM:
                uriProvider = new ASPMediaStore.Audio.Albums();
                needsNotificationUri = true;
                sortStr = "album_index_char COLLATE LOCALIZED,"
                        + "album COLLATE LOCALIZED";
                    
                break;
                
            case GENRE:
                uriProvider = new ASPMediaStore.Audio.Genres();
                needsNotificationUri = true;
                sortStr = "genre_key COLLATE LOCALIZED";
                if (isAllDevicesDevice) {
                    projection = new String[] {
                            "*",
                            "COUNT(DISTINCT device_id) AS num_devices"
                    };
                }
                break;
        
            // Web storage lists songs by artist, tablets list artists for the tile grid, and
            // phones list albums ordered by artist, which is why setupCell draws phone ARTIST rows
            // as albums.
            case ARTIST:
                if (isWebStorage) {
                    uriProvider = new ASPMediaStore.Audio.Media();
                    sortStr = "artist_index_char COLLATE LOCALIZED,"
                            + "artist COLLATE LOCALIZED,"
                            + "title COLLATE LOCALIZED";
                    break;
                }
                if (isTablet) {
                    if (isAllDevicesDevice) {

                    	projection = new String[] {
                                "*",
                                "COUNT(DISTINCT device_id) AS num_devices"};
                            uri = ASPMediaStore.Audio.Artists.CONTENT_URI;
                        } else {
                            uri = ASPMediaStore.Audio.Artists.getContentUriForDevice(getDevice().getId());
                        }
                    sortStr = "artist_index_char COLLATE LOCALIZED,"
                            + "artist COLLATE LOCALIZED";
                    break;
                }
                needsNotificationUri = true;
                uriProvider = new ASPMediaStore.Audio.Albums();
                sortStr = "artist_index_char COLLATE LOCALIZED,"
                        + "artist COLLATE LOCALIZED,"
                        + "album COLLATE LOCALIZED";
                break;
                
            // Every SortType constant has a case, so this is reached only by a constant added to
            // the enum without one here.
            default:
                throw new IllegalArgumentException("Unrecognized sort type " + sortOption);
        }
        
        Uri notificationUri = null;
        
        // Unless an order set its own projection, the all-devices view adds distinct dup_id and
        // device counts and uses the provider's general content URI. A single device uses the
        // provider's URI for deviceId.
        if(isAllDevicesDevice) {
            if (projection == null) {
                projection = new String[] {
                        "*",
                        "COUNT(DISTINCT dup_id) AS num_dup_reduced_songs",
                        "COUNT(DISTINCT device_id) AS num_devices",
                };
            }
            if (uriProvider != null) {
                uri = uriProvider.getContentUri();
            }
            if(needsNotificationUri) {
                notificationUri = ASPMediaStore.Audio.Media.CONTENT_URI;
            }
        } else {
            if (uriProvider != null) {
                uri = uriProvider.getContentUriForDevice(deviceId);
            }
            if(needsNotificationUri) {
                notificationUri = ASPMediaStore.Audio.Media.getContentUriForDevice(deviceId);
            }
        }
        
        // The section adapter is prepared first with the same filter, and its change flag is
        // folded into the result.
        changed |= prepareSectionContentAdapter(queryString, args);
        
        SingleMediaTypeContentAdapter contentAdapter = this.getMediaContentAdapter();
        contentAdapter.setNotificationUri(null, notificationUri);
        contentAdapter.setIdFields(idFields, idTypes);
        changed |= contentAdapter.setQueryParams(uri, projection, queryString, args, sortStr);
        return changed;
    }

    /**
     * After the base class has set up the view state, tablets switch thumbnail size for ALBUM and
     * ARTIST grids.
     */
    @Override
    protected void setupViewState() {
        super.setupViewState();
        switchToAlbumViewTabletHelper(isTablet && (mMusicAdapter.getSortOption() == SortType.ALBUM || mMusicAdapter.getSortOption() == SortType.ARTIST));
    }
    
    /**
     * Configures TwMultiSelect drag selection on the list. An empty list turns drag blocking off
     * and removes the listener. DATE_ADDED and GENRE use the base class listener. Other orders
     * install a listener that records the drag's start and end in content coordinates and collects
     * the list positions reported during the drag. On release it toggles every selectable cell
     * whose computed rectangle meets the dragged rectangle.
     */
    @Override
    protected void setDefaultMultiSelectedListener(final ListView view, final int itemCount) {
    	
    	final ListView list = view;
        if(itemCount == 0){
            TwMultiSelect.setEnableDragBlock(list, false);
            TwMultiSelect.setListener(list, null);
        }else{
            TwMultiSelect.setEnableDragBlock(list, true);
            if (mMusicAdapter.getSortOption() == SortType.DATE_ADDED || mMusicAdapter.getSortOption() == SortType.GENRE) {
                // apply a default behavior
                super.setDefaultMultiSelectedListener(list, itemCount);
            } else {
                // set custom behavior
                TwMultiSelect.setListener(list, new TwMultiSelect.Listener() {
                    // Orientation captured at drag start; a drag that ends in another orientation
                    // drops its collected positions without selecting anything.
                    int orientation = -1;
                    ArrayList<Integer> mDragSelectedItemArray = new ArrayList<Integer>();
                    
                    // Pen selection rect from cursor
                    int mStartX=0;
                    int mStartY=0;
                    int mEndX=0;
                    int mEndY=0;
                    
                    // margin
                    int cellRowMarginLeftRight = 0;
                    int cellMarginLeftRight = 0;
                    int cellMarginTop = 0;
                    
                    // List item(cell view) size
                    Rect cellRect = new Rect();
                    Rect listRect = new Rect();
                    Rect separatorRect = new Rect();
                    
                    
                    // Reads the tablet grid margins, cell size, separator height and list row
                    // height from dimensions; all later rectangles use these pixel values.
                    private void calculateRect() {
                        cellRowMarginLeftRight = getResources().getDimensionPixelSize(R.dimen.music_frag_paddingLeft_tablet);
                        cellMarginLeftRight = getResources().getDimensionPixelSize(R.dimen.music_frag_padding_between_tablet);
                        cellMarginTop = getResources().getDimensionPixelSize(R.dimen.music_frag_paddingTop_tablet); 
                        cellRect.set(0, 0
                               , getResources().getDimensionPixelSize(R.dimen.music_cell_width)
                               , getResources().getDimensionPixelSize(R.dimen.music_cell_height));

                        separatorRect.set(0, 0
                                , getResources().getDimensionPixelSize(R.dimen.ui_width)
                                , getResources().getDimensionPixelSize(R.dimen.separator_height));
                        
                        listRect.set(0, 0
                                , getResources().getDimensionPixelSize(R.dimen.ui_width)
                                , getResources().getDimensionPixelSize(R.dimen.list_cell_height));
                    }

                    
                    // Negative positions are ignored; any other position is toggled in the
                    // collected set.
                    @Override
                    public void onTwMultiSelected(AdapterView<?> parent, View v, int position, long id, boolean isShiftpress, boolean isCtrlpress, boolean isPenpress) {
                    	if(position >= 0) {
                        	addDragItemToListArray(parent, v, position, id);
                        }
                    }
                    
                    // Converts the touch y into content coordinates. The added offset is minus the
                    // first visible child's top, plus the separator heights above the first
                    // visible row, plus the first visible position times the row height. With
                    // first position 4, 100 px rows, a child top of -30 and one 40 px separator, y
                    // grows by 30 + 40 + 400 = 470. The list must have at least one child.
                    @Override
                    public void OnTwMultiSelectStart(int x, int y) {
                        if (getActivity() != null) {
                            orientation = UiUtils.getScreenOrientation(getActivity());
                        }
                        calculateRect();
                        View c = list.getChildAt(0); //this is the first visible row
                        int scrolly = -c.getTop();
                        int passedSavction = 0;
                        int topPosition = list.getFirstVisiblePosition();
                        if (topPosition != 0) {
                            if (!isTablet && (mMusicAdapter.getSortOption() == SortType.ARTIST || mMusicAdapter.getSortOption() == SortType.ALBUM || mMusicAdapter.getSortOption() == SortType.A_Z)) {
                                final SectionContentAdapter<?> sections = getContentAdapter().getSectionContentAdapter();
                                for (int i = 0; i < topPosition; i++) {
                                    int currSection = sections.getSectionForRow(i);
                                    int currSectionStartRow = sections.getSectionStartRow(currSection);
                                    if (i == currSectionStartRow) {
                                        passedSavction++;
                                    }
                                }
                                // passedSavction turns from a count of section starts into pixels:
                                // ALBUM multiplies it by 0, and the other phone orders by the
                                // separator height.
                                passedSavction = mMusicAdapter.getSortOption() == SortType.ALBUM ? passedSavction * 0 : passedSavction * separatorRect.height();
                            }
                        }
                        int cellHeight = LAYOUT_CELL_COUNT>1 ? (cellMarginTop + cellRect.height()) : (listRect.height());
                        scrolly = scrolly + passedSavction + topPosition * cellHeight;
                        mStartX = x;
                        mStartY = y + scrolly;
                    }
                    
                    // Computes the end point the same way as the start, then applies the
                    // selection; the two scroll calculations must stay identical.
                    @Override
                    public void OnTwMultiSelectStop(int x, int y) {
                        if (getActivity() != null && orientation != UiUtils.getScreenOrientation(getActivity())) {
                            mDragSelectedItemArray.clear();
                        } else {
                            View c = list.getChildAt(0); //this is the first visible row
                            int scrolly = -c.getTop();
                            int passedSavction = 0;
                            int topPosition = list.getFirstVisiblePosition();
                            if (topPosition != 0) {
                                if (!isTablet && (mMusicAdapter.getSortOption() == SortType.ARTIST || mMusicAdapter.getSortOption() == SortType.ALBUM || mMusicAdapter.getSortOption() == SortType.A_Z)) {
                                    final SectionContentAdapter<?> sections = getContentAdapter().getSectionContentAdapter();
                                    for (int i = 0; i < topPosition; i++) {
                                        int currSection = sections.getSectionForRow(i);
                                        int currSectionStartRow = sections.getSectionStartRow(currSection);
                                        if (i == currSectionStartRow) {
                                            passedSavction++;
                                        }
                                    }
                                    passedSavction = mMusicAdapter.getSortOption() == SortType.ALBUM ? passedSavction * 0 : passedSavction * separatorRect.height();
                                }
                            }
                            int cellHeight = LAYOUT_CELL_COUNT>1 ? (cellMarginTop + cellRect.height()) : (listRect.height());
                            scrolly = scrolly + passedSavction + topPosition * cellHeight;
                            mEndX = x;
                            mEndY = y + scrolly;
                            setSelectContents();
                        }


                    }
                    
                    
                                            
                    /**
                     * Set pen selected contents
                     */
                    private void setSelectContents() {
                        // Turns the two drag points into one rectangle, whatever the drag
                        // direction. For each collected list row it builds each cell's rectangle
                        // in the same content coordinates and toggles selection for cells that
                        // meet it. Offline cells in song orders of the all-devices view are
                        // skipped. Selecting anything outside edit mode enters edit mode first,
                        // and the list reloads once at the end if any row changed.
                        boolean isChangedCheckStatus = false;
                        int from = Math.min(mStartX, mEndX);
                        int to = Math.max(mStartX, mEndX);
                        int fromY = Math.min(mStartY, mEndY);
                        int toY = Math.max(mStartY, mEndY);
                        

                        for (Integer mDragSelectedItem : mDragSelectedItemArray) {

                        	int numCellsLoaded = LAYOUT_CELL_COUNT;
                            int cellHeight = 0;
                            int baseCursorPos;
                            int limit;
                            int separatorHeight = 0;
                            int sectionCount = 0;
                            // Tile rows and multi-cell rows start at row * LAYOUT_CELL_COUNT and
                            // stop at the end of the cursor. Plain rows cover one cursor row and
                            // set the margin fields to zero, which stay zero until calculateRect
                            // runs at the next drag start.
                            if (isTabletTileView()) {
                            	baseCursorPos = mDragSelectedItem * LAYOUT_CELL_COUNT;
                            	limit = Math.min(getContentAdapter().getCount(), baseCursorPos + LAYOUT_CELL_COUNT);
                            } else if(numCellsLoaded > 1) {

                    	        cellHeight = cellRect.height();
                            	baseCursorPos = mDragSelectedItem * LAYOUT_CELL_COUNT;
                            	limit = Math.min(getContentAdapter().getCount(), baseCursorPos + LAYOUT_CELL_COUNT);
                            } else {
                            	cellHeight = listRect.height();
                            	cellMarginTop = 0;
                                cellMarginLeftRight = 0;
                                cellRowMarginLeftRight = 0;
                            	baseCursorPos = mDragSelectedItem;
                            	numCellsLoaded = 1;
                            	limit = baseCursorPos + 1;
                            }
                            
                            // On phones in section orders, each row shifts down by one separator
                            // per section up to and including its own: section index 2 adds 3
                            // separator heights, and ALBUM adds none.
                            if (!isTablet && (mMusicAdapter.getSortOption() == SortType.ARTIST || mMusicAdapter.getSortOption() == SortType.ALBUM || mMusicAdapter.getSortOption() == SortType.A_Z)) {
                                final SectionContentAdapter<?> sections = getContentAdapter().getSectionContentAdapter();
                                int currSection = sections.getSectionForRow(mDragSelectedItem);
                                sectionCount = currSection + 1;
                                separatorHeight = mMusicAdapter.getSortOption() == SortType.ALBUM ? 0 : 
                                        separatorRect.height();
                            }
                            for (int i = 0; i < numCellsLoaded; i++) {
                                if (baseCursorPos + i < limit) {
                                    Rect rectanglePenSelection = new Rect();
                                    rectanglePenSelection.set(from, fromY, to, toY);
                                    
                                    Rect rectangleItem = new Rect();
                                    if (numCellsLoaded > 1) {
                                        // Cell i of a grid row starts at the row margin plus i
                                        // times (cell width + gap). With a 20 px margin, 200 px
                                        // cells and 10 px gaps, cell 1 spans 230 to 430. The top
                                        // is (row + 1) * top margin + row * cell height + the
                                        // separator offset.
                                        rectangleItem.left = cellRowMarginLeftRight + (cellRect.width() + cellMarginLeftRight) * i ;

                                        rectangleItem.right = rectangleItem.left + cellRect.width();
                                    } else {
                                        rectangleItem.left = listRect.left ;
                                        rectangleItem.right = listRect.width();
                                    }
                                    rectangleItem.top = (mDragSelectedItem.intValue() + 1) * cellMarginTop + mDragSelectedItem.intValue() * cellHeight + sectionCount * separatorHeight;
                                    rectangleItem.bottom = rectangleItem.top + cellHeight;
                                    
                                    boolean isOfflineContent = false;
                                    boolean hasSortOption2ndDepth = false;
                                    
                                    // Only the all-devices view checks for offline rows; elsewhere
                                    // every intersecting cell is toggled.
                                    if (getDevice().isAllDevicesDevice()) {
                                        Cursor content = getContentAdapter();
                                        isOfflineContent = getContentListAdapter().isOfflineContent(content, baseCursorPos + i);
                                        hasSortOption2ndDepth = mMusicAdapter.hasSortOption2ndDepth();
                                    }
                                    if (Rect.intersects(rectanglePenSelection, rectangleItem)) {
                                        if (!isOfflineContent || hasSortOption2ndDepth) {
                                            isChangedCheckStatus = true;
                                            
                                            if (!isEditing()) {
                                                ((ContentsActivity) getActivity()).getActivityEditMode();
                                                setupViewState();
                                            }
                                            
                                            // Cells are toggled, not set, so dragging over a
                                            // selected cell deselects it.
                                            if (getContentAdapter().isRowMultiSelected(baseCursorPos + i)) {
                                                getContentAdapter().setRowMultiSelected(baseCursorPos + i, false);
                                            } else {
                                                getContentAdapter().setRowMultiSelected(baseCursorPos + i, true);
                                            }
                                            
                                            updateSelection(getContentAdapter().getNumRowsMultiSelected(), getContentAdapter().isAllSelected());
                                        }    
                                    }
                                }
                            }
                        }

                        if (isChangedCheckStatus) {
                            getContentListAdapter().reloadListView(true);
                        }
                        
                        mDragSelectedItemArray.clear();
                    
                    }
                    
                    
                    // A position reported twice is removed again, so only positions crossed an odd
                    // number of times stay. remove gets an Integer object so that ArrayList
                    // removes by value rather than by index.
                    private void addDragItemToListArray(AdapterView<?> parent, View v, int position, long id) {
                        if (mDragSelectedItemArray.contains(position)) {
                            mDragSelectedItemArray.remove(new Integer(position));
                        } else {
                            mDragSelectedItemArray.add(position);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDeleteAction(final boolean useRecycleBin) {
        super.onDeleteAction(useRecycleBin);
        logAnalyticsDataForDeleteMusic(AnalyticsLogger.AnalyticsCategory.DELETE_CONTENTS);
    }
    
    /**
     * Applies only to the rows attached right now, found by the single-row name and subname ids.
     * Rows bound later are unaffected, and tile cells, which use other ids, are skipped.
     */
    @Override
    protected void setListviewHoverEnable(boolean enable) {
        ListView listview = getListView();
        for (int i = 0; i < listview.getChildCount(); i++) {
            View name = listview.getChildAt(i).findViewById(R.id.name);
            View subname = listview.getChildAt(i).findViewById(R.id.subname);

            if (name != null) {
                UiUtils.setHoverEnabled(name, enable);
            }

            if (subname != null) {
                UiUtils.setHoverEnabled(subname, enable);
            }
        }
    }

    /**
     * Picks the option array and the index of the current order; web storage gets neither. The
     * indices mirror onSortByChoiceMade: A_Z 0, ALBUM 1, ARTIST 2, GENRE 3, and DATE_ADDED 3 in
     * the all-devices view or 4 otherwise. In the all-devices view no index maps to GENRE.
     */
    @Override
    protected void setSortByChoiceList(SortByDialogValues setValues) {
        if (!isWebStorage) {
            if (isAll) {
                setValues.sortByChoiceList = R.array.music_sortby_options_all;
            } else {
                setValues.sortByChoiceList = R.array.music_sortby_options;
            }
            switch (mMusicAdapter.getSortOption()) {
                case DATE_ADDED:
                    if (isAll) {
                        setValues.sortByCurrentSelection = 3;
                    } else {
                        setValues.sortByCurrentSelection = 4;
                    }
                    break;
                case ARTIST:
                    setValues.sortByCurrentSelection = 2;
                    break;
                case ALBUM:
                    setValues.sortByCurrentSelection = 1;
                    break;
                case GENRE:
                    setValues.sortByCurrentSelection = 3;
                    break;
                default:
                case A_Z:
                    setValues.sortByCurrentSelection = 0;
                    break;
            }
        }
    }

    /**
     * Maps the chosen index to an order, reloads and logs it. Index 3 gives DATE_ADDED in the
     * all-devices view and GENRE on a single device. On web storage, index 0 chooses ARTIST and
     * indices 1, 2 and 4 do nothing.
     */
    @Override
    protected void onSortByChoiceMade(int sortByChoiceIdx) {
        switch (sortByChoiceIdx) {
        case 0:
            if (isWebStorage) {
                mMusicAdapter.setSortOptionAndReload(SortType.ARTIST);
                logAnalyticsDataForSortOption(AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_ARTIST_MUSIC_TAB);
            } else {
                mMusicAdapter.setSortOptionAndReload(SortType.A_Z);
                logAnalyticsDataForSortOption(AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_A_Z_MUSIC_TAB);
            }
            break;
        case 1:
            if (!isWebStorage) {
                mMusicAdapter.setSortOptionAndReload(SortType.ALBUM);
                logAnalyticsDataForSortOption(AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_ALBUM_MUSIC_TAB);
            }
            break;
        case 2:
            if (!isWebStorage) {
                mMusicAdapter.setSortOptionAndReload(SortType.ARTIST);
                logAnalyticsDataForSortOption(AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_ARTIST_MUSIC_TAB);
            }
            break;
        case 3:
            if (isAll) {
                mMusicAdapter.setSortOptionAndReload(SortType.DATE_ADDED);
                logAnalyticsDataForSortOption(AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_MUSIC_TAB);
            } else {
                mMusicAdapter.setSortOptionAndReload(SortType.GENRE);
                logAnalyticsDataForSortOption(AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_GENRE_MUSIC_TAB);
            }
            break;
        case 4:
            if (!isWebStorage) {
                mMusicAdapter.setSortOptionAndReload(SortType.DATE_ADDED);
                logAnalyticsDataForSortOption(AnalyticsLogger.AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_MUSIC_TAB);
            }
            break;
        }
        
    }

    /**
     * The all-devices view uses the device-priority adapter type; createGroupedAudioContentAdapter
     * makes the same choice.
     */
    @Override
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
        return isAll 
                ? new DevicePriorityListeningContentAdapter()
                : new SingleMediaTypeContentAdapter();
    }

    /**
     * Maps the list order to the matching SPCUtils.SORT constant, with A_Z and any unmatched value
     * mapping to ATOZ.
     */
    @Override
    protected SPCUtils.SORT getSPCPlayerSortType() {
        SPCUtils.SORT sort;

        switch (mMusicAdapter.sortOption) {
            case ARTIST:
                sort = SPCUtils.SORT.ASC_ARTIST;
                break;
            case ALBUM:
                sort = SPCUtils.SORT.ASC_ALBUM;
                break;
            case GENRE:
                sort = SPCUtils.SORT.ASC_GENRE;
                break;
            case DATE_ADDED:
                sort = SPCUtils.SORT.DESC_DATE;
                break;
            case A_Z:
            default:
                sort = SPCUtils.SORT.ATOZ;
                break;
        }

        return sort;
    }
    
    /**
     * Logs the chosen order under the change-sort category; onSortByChoiceMade calls it right
     * after each setSortOptionAndReload.
     */
    void logAnalyticsDataForSortOption(final AnalyticsLogger.AnalyticsItemCode itemCode) {
        logger.debug("Sort Options for Music {}", itemCode);
        AnalyticsLogger.log(getActivity(), AnalyticsLogger.AnalyticsCategory.CHANGE_SORT_OPTIONS, itemCode);
    }
    
    /**
     * Logs one transport-type code and, for a device that is neither local nor a PC, a second
     * code. Web storage returns right after its own code, so it never gets the second one.
     */
    void logAnalyticsDataForDeleteMusic(final AnalyticsLogger.AnalyticsCategory category) {
        logger.trace("::logAnalyticsDataForDeleteMusic() : category:{}", category);
        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.DELETE_MUSIC_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.DELETE_MUSIC_STORAGE);
                    return;//If response is from storage then no need to check other logs
                case SLINK:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.DELETE_MUSIC_DEVICES_NOT_CURRENT_DEVICE);
                    break;
            }
            if((getDevice().getDevicePhysicalType() != SlinkDevicePhysicalType.PC) && 
                !getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.DELETE_MUSIC_NOT_CURRENT_DEVICE_NOT_PC);
            }
        }
    }
    
    /**
     * Logs only sends whose source is the local device, with web storage targets logged apart from
     * all others.
     */
    @Override
    protected void logAnalyticsDataForSending(final AnalyticsLogger.AnalyticsCategory category, final IDevice targetDevice) {
        logger.trace("::logAnalyticsDataForSending() : category:{} targetDevice:{}", category, targetDevice);
        if (getDevice() != null && targetDevice != null) {
            if (getDevice().isLocalDevice()) {// If the source device is current device then only respective logs will be added
                if (targetDevice.getDeviceTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE)) {
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.SEND_MUSIC_FROM_CURRENT_DEVICE_TO_STORAGE);
                } else {// If target device is not storage then it will be considered as other device
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.SEND_MUSIC_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE);
                }
            }
        }
    }
    
    /**
     * Logs the transport-type code, then at most one code from the else-if chain; the all-devices
     * view is checked first, then the physical type.
     */
    void logAnalyticsDataForMusicTab(final AnalyticsLogger.AnalyticsCategory category) {
        logger.trace("::logAnalyticsDataForMusicTab() : category:{}", category);
        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_STORAGE);
                    break;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_NOT_CURRENT_DEVICE);
                    break;
                default:
                    break;    
            }
            if (getDevice().isAllDevicesDevice()) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_ALL_CONTENT_VIEW);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_PC);
            } else if (!getDevice().isLocalDevice() && 
                (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE 
                || getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_OTHER_SMARTPHONE);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_TABLET);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_HOME_SYNC);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.ENTER_MUSIC_TAB_BD);
            }
        }
    }
    
    /**********************************************************************************
     * DLNADeviceSelectorFragment.DLNADeviceSelectorListener interface implementation
     * 
     **********************************************************************************/

    @Override
    public void onDialogCanceled() {
        logger.debug("onChangeDisplayAction: onDialogCancelled invoked.");
    }

    /**
     * A null id means this device was chosen, so an open remote player is closed. If the chosen id
     * is the remote player's current target and that player is paused, playing or preparing,
     * playback is requested with forcePlay false. Any other choice requests it with forcePlay
     * true.
     */
    @Override
    public void onDialogDismissed(final String dlnaDeviceId, final SingleMediaTypeContentAdapter contentAdapter) {
        final IPCRemoteAudioPlayer remoteplayer = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController").getRemoteAudioPlayer();
        
        if(dlnaDeviceId == null && remoteplayer != null)
        	remoteplayer.close();
        
        boolean IsRemotePlayerActive = false;
        
        if(remoteplayer != null)
        {
        	IsRemotePlayerActive = (remoteplayer.isPaused() || remoteplayer.isPlaying() || remoteplayer.isPreparing()) ? true : false;
        }
        		
        
        if(dlnaDeviceId != null && remoteplayer != null && dlnaDeviceId.equals(remoteplayer.getRemoteDLNAId()) && IsRemotePlayerActive )
        {
    		doPlayAction(dlnaDeviceId, Boolean.FALSE);
        }
        else
        {
            doPlayAction(dlnaDeviceId, Boolean.TRUE);
            
        }
    }

    /**
     * A selector error leaves the screen through onBackPressed.
     */
    @Override
    public void onDialogError() {
        onBackPressed();
    }
    /**
     * Converts a cursor position into the grid row and column reported to the host activity's
     * mBTListener. With 4 cells per row, position 9 becomes row 2, column 1. Plain lists report
     * row equal to position and column 0. Nothing happens when mBTListener is null.
     */
    private void setBTMouseClick(int pos) {
        final OnBTActivityListener btlistener = ((ContentsActivity) getActivity()).mBTListener;
        int posiX = 0;
        int posiY = pos;
        if (btlistener != null) {
            if (LAYOUT_CELL_COUNT > 1) {
        	    posiY = pos / LAYOUT_CELL_COUNT;
                posiX = pos % LAYOUT_CELL_COUNT;
            }
            btlistener.onMouseClick(this, mMusicAdapter, posiY, posiX);
        }
    }

}
