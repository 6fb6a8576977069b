/*
 * Shows videos as a grid in which each list item is a row of LAYOUT_CELL_COUNT cells, and
 * VideoAdapter converts between row indices and cursor positions by that count.
 * prepareContentAdapter builds the query from the current SortType and a title filter, either for
 * one device or grouped by dup_id in the all-devices view. Taps, long presses, checkboxes and pen
 * drags all write selection to the shared content adapter and then call updateSelection. Playback
 * goes to the local player, or through an optional download to a DLNA renderer chosen
 * automatically or from a dialog. onCreate reads the sort choice from the device and onPause
 * writes it back.
 */
package com.bridatix.asp.ui;

import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.common.content.DevicePriorityListeningContentAdapter;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.ui.hover.HoverUtils;
import com.bridatix.asp.ui.hover.ImageHoverManager;
import com.bridatix.asp.ui.hover.StateChangingHoverListener;
import com.bridatix.asp.util.AdvancedHandler;
import com.bridatix.asp.util.ChangeDisplayUtils;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.SPCUtils.SORT;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.lorsavel.asp.player.IPCRemoteAudioPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the fragment class for the video tab on the contents view
 */
public class VideoListFragment extends MediaContentListFragment implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener {
    private static final Logger logger = LoggerFactory.getLogger(VideoListFragment.class);
    /**
     * Number of video cells in one list row. It starts at 2 and onOrientationChanged rereads it
     * from resources. getCount, getView, the position translations and the drag-selection math all
     * divide or multiply by it, so a change must be followed by notifyDataSetChanged or the rows
     * and cursor positions go out of step.
     */
    private int LAYOUT_CELL_COUNT = 2;

    /**
     * View ids of the cell slots a row layout may hold, six at most. LayoutHolder.init stops at
     * the first id the inflated layout lacks, so a row layout must declare its cells in this order
     * with no gaps.
     */
    private static final int[] CELL_IDS = {
            R.id.cell0,
            R.id.cell1,
            R.id.cell2,
            R.id.cell3,
            R.id.cell4,
            R.id.cell5
    };
    /**
     * Largest number of items doDownloadAndChangeDisplay will transfer before playing remotely.
     * Above it, a dialog that quotes this number is shown and nothing is transferred.
     */
    private final int DOWNLOAD_MAX_ALLOWED_UNITS_STORAGE = 2000;
    /**
     * Receives the runnable that the download-complete callback posts. onResume calls resume on it
     * and onPause calls pause on it.
     */
    private final AdvancedHandler mHandler = new AdvancedHandler();

    @Override
    protected ContentListAdapter getContentListAdapter() {
        // The list adapter and the cursor-based adapter are the same VideoAdapter instance, so
        // base-class code that uses either one sees the same rows and selection.
        return getCursorBasedContentAdapter();
    }

    @Override
    protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
        return mVideoAdapter;
    }

    /**
     * The three list orders. getSortTypeForCurrentDevice and setSortTypeForCurrentDevice store
     * them on the device as their constant names through toString and valueOf. Renaming a constant
     * therefore makes stored values fail to parse, and they fall back to DATE_ADDED.
     */
    private enum SortType {
        DATE_ADDED, SIZE, A_Z
    };

    /**
     * Caches the subviews of one cell slot. init looks them up once when a row is inflated, reset
     * returns them to a blank state, and setupCell then fills them for a single cursor position.
     */
    public static class ViewHolder {
        public View cell;
        public ImageView cellFocus;
        public ImageView background;
        ImageView imageview;
        CheckBox checkbox;
        ImageView innerCheckbox;
        ImageView newIcon;
        ImageView subtitle;
        ImageView playIcon;              // TODO: do we need this?
        TextView videoName;
        boolean needToAnimate = false;
        TextView timeElapsed;

        /**
         * Clears the image, colour filters and background and hides every overlay. Recycled row
         * views would otherwise keep the previous video's thumbnail, badges and pressed tint until
         * setupCell overwrites them.
         */
        public void reset() {
            cell.setClickable(false);
            cell.setFocusable(false);
            cell.setBackgroundResource(R.color.list_bg);

            imageview.setImageDrawable(null);
            // View.setBackground is only available from Jelly Bean. Older releases have to use
            // setBackgroundDrawable for the same transparent background.
            if (UiUtils.isJellyBeanOrLater()) {
                imageview.setBackground(new ColorDrawable(0x00000000));
            } else {
                imageview.setBackgroundDrawable(new ColorDrawable(0x00000000));
            }
            imageview.setVisibility(View.VISIBLE);
            cell.setBackgroundColor(0x00000000);
            imageview.setColorFilter(0x00000000);
            background.setColorFilter(0x00000000);
            needToAnimate = false;
            background.setVisibility(View.VISIBLE);
            checkbox.setVisibility(View.GONE);
            innerCheckbox.setVisibility(View.GONE);
            newIcon.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
            videoName.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            timeElapsed.setVisibility(View.GONE);
        }

        /**
         * Binds this holder to one cell view. Only the views found here are touched later, so a
         * cell layout must contain every id looked up below or reset and setupCell will fail on a
         * null view.
         */
        public void init(View cell) {
            this.cell = cell;
            cell.setClickable(false);
            cell.setFocusable(false);
            this.cell.setBackgroundResource(R.color.list_bg);
            background = (ImageView) cell.findViewById(R.id.cell_background);
            imageview = (ImageView) cell.findViewById(R.id.cell_image);

            checkbox = (CheckBox) cell.findViewById(R.id.cell_checkbox);
            BtUtils.disableFocus(checkbox);
            innerCheckbox = (ImageView) cell.findViewById(R.id.inner_checkbox);
            newIcon = (ImageView) cell.findViewById(R.id.new_icon);

            playIcon = (ImageView) cell.findViewById(R.id.play_icon);
            // The play icon starts hidden. reset hides it again and setupCell also sets it to
            // GONE, so it is never shown in the code here.
            playIcon.setVisibility(View.GONE);

            videoName = (TextView) cell.findViewById(R.id.video_name);
            subtitle = (ImageView) cell.findViewById(R.id.subtitle_icon);
            timeElapsed = (TextView) cell.findViewById(R.id.time_elapsed);
            cellFocus = (ImageView)cell.findViewById(R.id.cell_focus);

        }
    }

    /**
     * Stored as the tag of each row view. holders has room for every CELL_IDS entry, but
     * numCellsLoaded says how many cells the inflated layout actually contains. getView compares
     * that count with LAYOUT_CELL_COUNT to decide whether a recycled row can be reused.
     */
    public static class LayoutHolder {
        public final ViewHolder[] holders;
        public int numCellsLoaded;

        public LayoutHolder() {
            holders = new ViewHolder[CELL_IDS.length];
            numCellsLoaded = 0;
        }

        /**
         * The null checks are needed because slots beyond numCellsLoaded are never created by
         * init.
         */
        private void reset() {
            for (int i = 0; i < holders.length; i++) {
                if (holders[i] != null) {
                    holders[i].reset();
                }
            }
        }

        /**
         * Creates a ViewHolder for each consecutive cell id found in the row view and stops at the
         * first missing one.
         */
        private void init(View convertView) {
            int i;
            for (i = 0; i < CELL_IDS.length; i++) {
                View cell = convertView.findViewById(CELL_IDS[i]);
                if (cell == null)
                    break;
                holders[i] = new ViewHolder();
                holders[i].init(cell);
            }
            // The loop index at exit is the number of cells found. A layout with cell0 to cell2
            // but no cell3 gives 3.
            numCellsLoaded = i;
        }
    }

    /**
     * List adapter in which one list item is a row of cells rather than a single video. Cursor
     * data, single and multi selection, and Blu-ray tracking all stay in the underlying content
     * adapter, indexed by cursor position. This class only lays those positions out in rows and
     * wires each cell's listeners.
     */
    private class VideoAdapter extends MediaContentListAdapter {
        // ------------------------------------------------
        private SortType sortOption = SortType.DATE_ADDED;

        // ------------------------------------------------
        public VideoAdapter(MediaContentListFragment f) {
            super(f);
        }

        // ------------------------------------------------
        public SortType getSortOption() {
            return sortOption;
        }

        /**
         * Stores the order without reloading. onCreate uses it before any query exists.
         */
        public void setSortOption(SortType option) {
            sortOption = option;
        }

        /**
         * Does nothing when the order is unchanged. sortOption is assigned before
         * prepareContentAdapter because that method reads it to build the ORDER BY string. Data is
         * loaded only if the new query parameters are accepted.
         */
        public void setSortOptionAndReload(SortType option) {
            if (option != sortOption) {
                this.scrollToTopOnDataLoad();
                sortOption = option;
                if (prepareContentAdapter(null)) {
                    getContentAdapter().loadData();
                }
            }
        }

        @Override
        public void onDataLoaded(ContentAdapter<?> adapter) {
            // After each load the drag multi-select listener is installed again with the new item
            // count, so an empty result turns drag selection off and a non-empty one turns it back
            // on.
            super.onDataLoaded(adapter);
            if (UiUtils.isMultiSelectionSupported()) {
                ListView list = getListView();
                if (list != null) {
                    setDefaultMultiSelectedListener(list, adapter.getCount());
                } else {
                    logger.error("getListView() returns null. failed to set multi selected listener");
                }
            }
        }

        // ------------------------------------------------
        @Override
        public int getCount() {

            // Row count is the video count divided by cells per row, rounded up. With 7 videos and
            // 2 cells per row, 7 / 2 gives 3 and the remainder 1 adds a row, so 4 rows result.
            Cursor videoCursor = getContentAdapter();
            int count = 0;
            if (videoCursor == null || videoCursor.getCount() == 0) {
                count = 0;
            } else {
                int len = videoCursor.getCount();
                count = len / LAYOUT_CELL_COUNT;
                if (len % LAYOUT_CELL_COUNT > 0) {
                    count++;
                }
            }
            return count;
        }

        // ------------------------------------------------

        /**
         * This method is an override on ContentListAdapter class to add check/uncheck all feature While tablet's Select All is used.
         */

        @Override
        protected void setAllSelected(boolean selected) {

            // When selecting everything, each Blu-ray row is first added to the Blu-ray selection
            // array. hasBluRayContentsArray skips rows that are already there, so the array holds
            // no duplicates. Deselecting goes straight to the base class.
            Cursor cursor = getContentAdapter();
            if (selected) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (isBluRayContent(cursor, i)) {
                        if (!hasBluRayContentsArray(i))
                            setSelectedBluRayContentsArray(i);
                    }
                }
            }
            super.setAllSelected(selected);

        }

        // ------------------------------------------------
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rebuilds one row. First it decides whether the recycled view can be reused, then it
            // binds each of that row's cells to its cursor position.
            final Cursor videoCursor = getContentAdapter();
            LayoutHolder tabletLayoutHolder = null;
            if (convertView != null) {
                tabletLayoutHolder = (LayoutHolder) convertView.getTag();
            }

            LayoutHolder tabletLayoutHolder1 = null;
            // A fresh row is inflated when there is no recycled view, or when the recycled one
            // holds a different number of cells. For example, a 2-cell row left over after
            // LAYOUT_CELL_COUNT changed to 3 fails this check. The old holder is reset before it
            // is dropped.
            if ((tabletLayoutHolder == null) || (tabletLayoutHolder.numCellsLoaded != LAYOUT_CELL_COUNT)) {
                if (tabletLayoutHolder != null) {
                    tabletLayoutHolder.reset();
                }
                tabletLayoutHolder1 = new LayoutHolder();
                convertView = getLayoutInflater().inflate(R.layout.video_cell_layout, null);
                tabletLayoutHolder1.init(convertView);
                convertView.setTag(tabletLayoutHolder1);
            } else {
                tabletLayoutHolder1 = (LayoutHolder) convertView.getTag();
                if (tabletLayoutHolder1 != null) {
                    tabletLayoutHolder1.reset();
                }
            }
            // First cursor position shown in this row. With 2 cells per row, row 3 starts at
            // position 6 and its cells show positions 6 and 7.
            int baseCursorPos = position * LAYOUT_CELL_COUNT;

            int endPos = Math.min(getContentAdapter().getCount(), baseCursorPos + LAYOUT_CELL_COUNT);
            // Every loaded cell is bound, even past the end of the cursor. setupCell hides those
            // cells. With 7 videos, row 3 binds positions 6 and 7, and position 7 comes out blank.
            for (int i = 0; i < tabletLayoutHolder1.numCellsLoaded; i++) {
                ViewHolder holder = tabletLayoutHolder1.holders[i];
                setupCell(holder, videoCursor, (baseCursorPos + i));
            }

            return convertView;
        }

        private final Integer[] defaultImageIDs = new Integer[] {
                R.drawable.d_video_b, R.drawable.d_video_db, R.drawable.d_video_g, R.drawable.d_video_lg, R.drawable.d_video_v
        };
        /**
         * Picks a placeholder by position modulo five rather than at random. A given position
         * always gets the same image and neighbouring cells get different ones. Position 7 gives 7
         * % 5 = 2, the third drawable.
         */
        private int getRandomDefaultImage(int position) {
            int selectedResId = (position % defaultImageIDs.length);
            return defaultImageIDs[selectedResId];
        }

        /**
         * Fills one cell from the cursor row at pos. Missing holders or a null cursor leave the
         * cell as reset left it.
         */
        private void setupCell(final ViewHolder holder, final Cursor videoCursor, final int pos) {
            if (holder == null)
                return;

            if (videoCursor == null)
                return;

            // moveToPosition fails for the empty slots at the end of the last row. Those slots are
            // hidden and lose their click, long-click and hover listeners and their context-menu
            // registration, so a blank slot cannot react to input.
            if (!videoCursor.moveToPosition(pos)) {
                holder.background.setVisibility(View.GONE);
                holder.imageview.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.GONE);
                holder.newIcon.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.videoName.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.timeElapsed.setVisibility(View.GONE);

                holder.cell.setClickable(false);
                holder.cell.setOnClickListener(null);
                holder.cell.setOnLongClickListener(null);
                holder.cell.setOnHoverListener(null);
                holder.cell.setVisibility(View.GONE);
                unregisterForContextMenu(holder.cell);
            } else {
                holder.cell.setVisibility(View.VISIBLE);
                holder.background.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.GONE);

                // Starts loading the thumbnail for the current cursor row into the cell, sized
                // from the thumb dimensions. The loading drawable shows first and the
                // position-based placeholder is the fallback. The returned container is kept for
                // the hover preview below.
                SlinkImageLoader.ImageContainer imageContainer = SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                        videoCursor,
                        holder.imageview,
                        (int) getActivity().getResources().getDimension(R.dimen.video_cell_thumb_width),
                        (int) getActivity().getResources().getDimension(R.dimen.video_cell_thumb_height),
                        50,
                        R.drawable.loading_img_video,
                        getRandomDefaultImage(pos)
                );

                // new icon setting
                boolean isNew = CursorUtils.isRecentlyModified(videoCursor, "date_added");
                if (isNew) {
                    holder.newIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.newIcon.setVisibility(View.GONE);
                }

                // filename setting
                String name;
                // Blu-ray devices show the title column. Every other device, and a null device,
                // shows _display_name.
                IDevice device = getDevice();
                if (device == null || device.getDevicePhysicalType() != SlinkDevicePhysicalType.BLURAY) {
                    name = videoCursor.getString(videoCursor.getColumnIndex("_display_name"));

                } else {
                    // for Blu-ray, use the title
                    name = videoCursor.getString(videoCursor.getColumnIndex("title"));
                }

                holder.videoName.setVisibility(View.VISIBLE);
                holder.videoName.setText(name);
                // A new hover listener is created on each bind, so a recycled cell never keeps the
                // one built for its previous video.
                holder.cell.setOnHoverListener(new StateChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(holder.videoName)));

                HoverUtils.disableFHAnimation(holder.videoName);

                // subtitle icon setting
                final String caption = CursorUtils.getString(videoCursor, "caption_uri");
                // The subtitle badge is shown only when caption_uri holds a non-empty string.
                if (StringUtils.isNotEmpty(caption)) {
                    holder.subtitle.setVisibility(View.VISIBLE);

                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }

                // duration & bookmark setting from device
                if (isWebStorage) {
                    // Web-storage items show no elapsed or duration text at all.
                    holder.timeElapsed.setVisibility(View.GONE);

                } else {
                    holder.timeElapsed.setVisibility(View.VISIBLE);

                    final long duration = CursorUtils.getLong(videoCursor, "duration");
                    final long timeElapsed = CursorUtils.getLong(videoCursor, "bookmark");
                    // bookmark and duration are passed to Date as milliseconds and formatted as a
                    // time of day in GMT, so the distance from the epoch reads as a length of
                    // time. A bookmark of 3,725,000 ms is 3,725 seconds and prints as 01:01:05.
                    final DateFormat df = new SimpleDateFormat("HH':'mm':'ss", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    final String timeElapsedDf = df.format(new Date(timeElapsed));
                    final String durationDf = df.format(new Date(duration));
                    holder.timeElapsed.setText(timeElapsedDf + " / " + durationDf);
                }

                final int cursorPos = pos;

                // Offline items get a dark image filter and grey text. Their checkbox stays
                // hidden, and a tap only shows a connection notice. Online items get the normal
                // filter and text colour and full selection and play behaviour.
                if (isOfflineContent(videoCursor, pos)) {
                    holder.imageview.setColorFilter(0x99000000);
                    holder.videoName.setTextColor(0xFFBEBEBE);
                    holder.timeElapsed.setTextColor(0xFFBEBEBE);

                    setupCheckboxForOfflineContent(holder, name, cursorPos, videoCursor);

                    setOnClickListenerForOfflineContent(VideoListFragment.this, holder.cell, holder.checkbox, holder.innerCheckbox, pos, true, videoCursor);

                } else {
                    holder.imageview.setColorFilter(0x00000000);
                    holder.videoName.setTextColor(0xFF474747);
                    holder.timeElapsed.setTextColor(0xFF474747);

                    setupCheckbox(holder, name, cursorPos, videoCursor);

                    setOnClickListener(VideoListFragment.this, holder.cell, holder.checkbox, holder.innerCheckbox, pos, true, videoCursor);
                }

                // darken the cell while it is pressed
                final int pos1 = pos;
                final ImageView imageview1 = holder.imageview;
                final ImageView background1 = holder.background;
                final View cell1 = holder.cell;
                // Darkens the cell while a finger is down or moving and restores it on release or
                // cancel. Nothing changes in edit mode. Returning false lets the click and
                // long-click listeners still fire.
                holder.cell.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!isEditing()) {
                            final int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                                cell1.setBackgroundColor(0x60000000);
                                imageview1.setColorFilter(0x60000000);
                                background1.setColorFilter(0x60000000);
                            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                                cell1.setBackgroundColor(0);
                                background1.setColorFilter(0x00000000);

                                // On release the offline state is looked up again from the current
                                // adapter, so an offline cell goes back to its dark filter instead
                                // of being cleared.
                                if (!isOfflineContent(getContentAdapter(), pos1)) {
                                    imageview1.setColorFilter(0x00000000);
                                } else {
                                    imageview1.setColorFilter(0x99000000);
                                }
                            }
                        }
                        return false;
                    }
                });

                View.OnHoverListener hoverListener = null;

                // The hover preview exists only outside edit mode. In edit mode hoverListener
                // stays null, and setting null clears a preview left on the recycled image view by
                // an earlier bind.
                if (!isEditing()) {
                    int width = CursorUtils.getInt(videoCursor, "width");
                    int height = CursorUtils.getInt(videoCursor, "height");
                    hoverListener = new ImageHoverManager(VideoListFragment.this,
                            imageContainer,
                            width,
                            height);
                }

                holder.imageview.setOnHoverListener(hoverListener);
            }
        }

        /**
         * Only in edit mode is the checkbox shown, reflecting the adapter's multi-selection state
         * for pos. A click writes the new state back and refreshes the selection count. Outside
         * edit mode the checkbox and its inner mark are hidden and the listener is removed.
         */
        private void setupCheckbox(final ViewHolder holder, final String tag, final int pos, final Cursor videoCursor) {
            if (isEditing()) {
                final Cursor cursor = videoCursor;
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setChecked(getContentAdapter().isRowMultiSelected(pos));
                holder.checkbox.setEnabled(true);

                // A Blu-ray row that is already checked when its cell is rebound is added to the
                // Blu-ray array if it is missing, which keeps that array in step with the
                // adapter's selection.
                if (holder.checkbox.isChecked() && isBluRayContent(cursor, pos)) {
                    if (!hasBluRayContentsArray(pos))
                        setSelectedBluRayContentsArray(pos);

                }

                final ImageView innerCheckbox = holder.innerCheckbox;
                innerCheckbox.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);

                View.OnClickListener checkbox_click = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // setSelectedBluRayContentsArray runs on every click of a Blu-ray row,
                        // whether the click checked or unchecked the box.
                        if (isBluRayContent(cursor, pos)) {
                            setSelectedBluRayContentsArray(pos);
                        }
                        // The CheckBox has already toggled itself before onClick runs, so
                        // isChecked is the new state, and that state is what gets stored in the
                        // adapter.
                        final CheckBox cb = (CheckBox) v;
                        getContentAdapter().setRowMultiSelected(pos, cb.isChecked());
                        innerCheckbox.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);

                        boolean allSelected = isAllSelected();
                        updateSelection(getContentAdapter().getNumRowsMultiSelected(), allSelected);

                        // Reports the clicked cell to the Bluetooth listener as a row and a
                        // column. Position 5 with 2 cells per row gives row 2 and column 1.
                        if (((ContentsActivity) getActivity()).mBTListener != null) {
                            ((ContentsActivity) getActivity()).mBTListener
                                    .onMouseClick(VideoListFragment.this, mVideoAdapter, pos / LAYOUT_CELL_COUNT, pos % LAYOUT_CELL_COUNT);
                        }
                    }
                };
                holder.checkbox.setOnClickListener(checkbox_click);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.checkbox.setOnClickListener(null);
                holder.innerCheckbox.setVisibility(View.GONE);
            }
        }

        /**
         * Offline rows never show a checkbox. In edit mode the checkbox is also disabled and loses
         * its listener, so these rows cannot be multi-selected from the cell.
         */
        private void setupCheckboxForOfflineContent(final ViewHolder holder, final String tag, final int pos, final Cursor videoCursor) {

            holder.checkbox.setVisibility(View.GONE);
            holder.innerCheckbox.setVisibility(View.GONE);

            if (isEditing()) {
                holder.checkbox.setEnabled(false);
                holder.checkbox.setOnClickListener(null);
            }
        }

        /**
         * In edit mode a tap toggles the row's selection and a long press does nothing. Outside
         * edit mode a tap plays the item, and a long press switches the activity to edit mode with
         * this row already selected.
         */
        private void setOnClickListener(ContentListFragment contentListFragment, final View view, final CheckBox editModeCheckbox,
                final ImageView innerCheckbox, final int index, boolean isClickableInNonEditMode, final Cursor videoCursor) {

            final Cursor cursor = videoCursor;
            view.setEnabled(true);
            if (isEditing()) {
                view.setClickable(true);
                view.setOnLongClickListener(null);

            } else {
                view.setClickable(isClickableInNonEditMode);
                // The long press records a Blu-ray row and asks the activity to enter edit mode.
                // It then marks the row selected and refreshes the view state. Returning true
                // consumes the long press, so the default long-click handling that would show a
                // context menu does not run.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (isBluRayContent(cursor, index)) {
                            setSelectedBluRayContentsArray(index); // for long clicked BluRay content
                        }

                        ((ContentsActivity) getActivity()).getActivityEditMode();

                        getContentAdapter().setRowMultiSelected(index, true);
                        setupViewState();

                        if (((ContentsActivity) getActivity()).mBTListener != null) {
                            // When a Bluetooth listener is attached, a visible hover view is
                            // hidden before the cell's row and column are reported.
                            View hover = getFragment().getView().findViewById(R.id.photo_list_hover);
                            if (hover != null && hover.getVisibility() == View.VISIBLE) {
                                hover.setVisibility(View.GONE);
                            }
                            ((ContentsActivity) getActivity()).mBTListener
                                    .onMouseClick(VideoListFragment.this, mVideoAdapter, index / LAYOUT_CELL_COUNT, index % LAYOUT_CELL_COUNT);
                        }

                        return true;
                    }
                });
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEditing()) {

                        if (isBluRayContent(cursor, index)) {
                            setSelectedBluRayContentsArray(index);
                        }

                        // The tap lands on the cell, not on the checkbox, so the checkbox has to
                        // be toggled by hand here. Its new state then goes to the inner mark and
                        // to the adapter.
                        boolean selected = !editModeCheckbox.isChecked();
                        editModeCheckbox.setChecked(selected);
                        innerCheckbox.setVisibility(selected ? View.VISIBLE : View.GONE);
                        getContentAdapter().setRowMultiSelected(index, selected);

                        boolean allSelected = isAllSelected();
                        updateSelection(getContentAdapter().getNumRowsMultiSelected(), allSelected);
                    } else {
                        // The row becomes the single selection before playback starts, because the
                        // play paths read the single selected row from the adapter.
                        getContentAdapter().setSingleSelectedRow(index);
                        if (ServiceLocator.get(ASPApplication.class).isNScreenSupport()) {
                            onPlayerSelectAction(index, true, 2);
                        } else {
                            onPlayAction();
                        }
                    }
                }
            });

        }

        /**
         * Offline cells never get a long-press action. In edit mode they are disabled and cannot
         * be clicked. Outside edit mode a tap shows a notice about the connection, but only while
         * this page is the selected one.
         */
        private void setOnClickListenerForOfflineContent(ContentListFragment contentListFragment, final View view, final CheckBox editModeCheckbox,
                final ImageView innerCheckbox, final int index, boolean isClickableInNonEditMode, final Cursor videoCursor) {

            view.setOnLongClickListener(null);

            if (isEditing()) {
                view.setClickable(false);
                view.setEnabled(false);

            } else {
                view.setClickable(isClickableInNonEditMode);
                view.setEnabled(true);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPageSelected() && !isEditing()) {
                        // The message string id also serves as the dialog's request code and,
                        // converted to a string, as its tag.
                        new BasicDialogBuilder().setTitle(R.string.common_popup_notification)
                                .setMessage(R.string.home_noti_check_connection)
                                .setPositiveButton(R.string.common_popup_confirm)
                                .showForResult(VideoListFragment.this, R.string.home_noti_check_connection,
                                        String.valueOf(R.string.home_noti_check_connection));
                    }
                }
            });
        }

        // ------------------------------------------------
        @Override
        protected int translateCursorPosToAdapterPos(int cursorPos) {
            // Gives the row that contains a cursor position. With 2 cells per row, position 5 maps
            // to row 2.
            return cursorPos / LAYOUT_CELL_COUNT;
        }

        @Override
        protected int translateAdapterPosToCursorPos(int adapterPos) {
            // Gives the first cursor position of a row, so row 2 maps to position 4. This does not
            // invert the other translation for cells after the first in a row.
            return (LAYOUT_CELL_COUNT * adapterPos);

        }
    }

    // ================================================
    private VideoAdapter mVideoAdapter;

    // ------------------------------------------------
    @Override
    protected int getMediaType() {
        return 3;
    }

    // ------------------------------------------------
    @Override
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
        // The all-devices view (isAll) uses DevicePriorityListeningContentAdapter, and a single
        // device uses a plain SingleMediaTypeContentAdapter.
        return (isAll) ? new DevicePriorityListeningContentAdapter() : new SingleMediaTypeContentAdapter();
    }

    @Override
    protected void onOrientationChanged(final int newOrientation, int oldOrientation) {
        super.onOrientationChanged(newOrientation, oldOrientation);

        // After the cell count is reread, notifying the adapter makes getCount and getView
        // recompute rows. getView's cell-count check then inflates new rows instead of reusing
        // rows of the old width.
        LAYOUT_CELL_COUNT = getResources().getInteger(R.integer.video_cell_count);
        if (null != getContentListAdapter()) {
            getContentListAdapter().notifyDataSetChanged();
        }
    }

    // ------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, and the saved order is applied before any query is built,
        // because prepareContentAdapter reads the order from this adapter and returns false while
        // it is null.
        mVideoAdapter = new VideoAdapter(this);
        if (getDevice() != null) {
            mVideoAdapter.setSortOption(getSortTypeForCurrentDevice());
        }
    }

    @Override
    public void onResume() {
        // The handler is resumed before the base class resumes, so posted download callbacks run
        // again as soon as the fragment is back.
        mHandler.resume();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.video_list, container, false);
        prepareSelectAllCell();
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onPrepareOptionsMenu and onOptionsItemSelected below take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The tab-entry analytics event is logged each time this page becomes visible to the user.
        if (isVisibleToUser) {
            logAnalyticsDataForVideoTab(AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
        }
    }

    @Override
    public void onPause() {
        // Posted callbacks are held while the fragment is paused. The current order is saved to
        // the device so the next onCreate can restore it.
        mHandler.pause();
        super.onPause();

        if (mVideoAdapter != null) {
            setSortTypeForCurrentDevice(mVideoAdapter.getSortOption());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any hover view still visible from earlier is hidden when the fragment starts.
        View hoverView = getView().findViewById(R.id.photo_list_hover);
        if (hoverView != null) {
            hoverView.setVisibility(View.GONE);
        }

        // Drag selection is set up with the current item count, because onDataLoaded only runs
        // after a load.
        if (UiUtils.isMultiSelectionSupported()) {
            ListView list = getListView();
            if (list != null) {
                setDefaultMultiSelectedListener(list, getContentAdapter().getCount());
            } else {
                logger.error("getListView() returns null. failed to set multi selected listener");
            }
        }

        // over scroll effect for list's top or bottom is off before KitKat
        if (!UiUtils.isKitKatOrLater()) {
            // Before KitKat the list's overscroll effect is turned off.
            final ListView list = getListView();
            if ( list != null ) {
                list.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }

    @Override
    protected void setDefaultMultiSelectedListener(final ListView view, final int itemCount) {

        final ListView list = view;
        if (itemCount == 0) {
            TwMultiSelect.setEnableDragBlock(view, false);
            TwMultiSelect.setListener(view, null);
        } else {
            TwMultiSelect.setEnableDragBlock(view, true);
            TwMultiSelect.setListener(view, new TwMultiSelect.Listener() {

                // Listener state for one drag: the screen orientation at the start, the row
                // indices reported during the drag, the two corners in list-content coordinates,
                // and cell geometry in pixels.
                int orientation = -1;
                ArrayList<Integer> mDragSelectedItemArray = new ArrayList<Integer>();
                int mStartX = 0;
                int mStartY = 0;
                int mEndX = 0;
                int mEndY = 0;
                Rect cellRect = new Rect();
                int cellRowMarginLeftRight = 0;
                int cellMarginLeftRight = 0;
                int cellMarginTop = 0;

                // Reads the side padding, the gap between cells, the top margin and the cell size
                // from dimension resources. cellRect holds only the cell size, placed at the
                // origin.
                private void calculateRect() {
                    cellRowMarginLeftRight = getResources().getDimensionPixelSize(R.dimen.video_frag_paddingLeft_tablet);
                    cellMarginLeftRight = getResources().getDimensionPixelSize(R.dimen.video_frag_padding_between_tablet);
                    cellMarginTop = getResources().getDimensionPixelSize(R.dimen.video_frag_paddingTop_tablet);
                    cellRect.set(0, 0, getResources().getDimensionPixelSize(R.dimen.video_cell_width),
                            getResources().getDimensionPixelSize(R.dimen.video_cell_height));
                }

                @Override
                public void onTwMultiSelected(AdapterView<?> parent, View v, int position, long id, boolean isShiftpress, boolean isCtrlpress,
                        boolean isPenpress) {
                    // Each row the framework reports toggles its membership in the collected list.
                    addDragItemToListArray(parent, v, position, id);
                }

                @Override
                public void OnTwMultiSelectStart(int startX, int startY) {
                    if (getActivity() != null) {
                        // The orientation is recorded so that OnTwMultiSelectStop can tell whether
                        // the layout changed during the drag.
                        orientation = UiUtils.getScreenOrientation(getActivity());

                    }
                    calculateRect();
                    View c = list.getChildAt(0);
                    int firstVisiblePosition = list.getFirstVisiblePosition();
                    int itemHeight = cellMarginTop + cellRect.height();
                    int itemTop = c.getTop();

                    // Converts the screen y to list-content y. Rows above the first visible one
                    // each take top margin plus cell height, and the first child's negative top
                    // adds its hidden part. With first visible row 4, row height 300 and child top
                    // -120, scrolly is 1320, so a start y of 50 becomes 1370.
                    int scrolly = (firstVisiblePosition * itemHeight) + (-itemTop);
                    mStartX = startX;
                    mStartY = startY + scrolly;

                }

                @Override
                public void OnTwMultiSelectStop(int EndX, int EndY) {
                    // If the orientation changed during the drag, the collected rows are dropped
                    // and nothing is selected, since both the cell geometry and the cell count no
                    // longer match the rows that were collected.
                    if (getActivity() != null) {
                        if (orientation != UiUtils.getScreenOrientation(getActivity())) {
                            mDragSelectedItemArray.clear();
                            return;

                        }
                    }
                    View c = list.getChildAt(0);
                    int firstVisiblePosition = list.getFirstVisiblePosition();
                    int itemHeight = cellMarginTop + cellRect.height();
                    int itemTop = c.getTop();
                    // The end point is converted to content coordinates the same way as the start
                    // point, so both corners share one coordinate space.
                    int scrolly = (firstVisiblePosition * itemHeight) + (-itemTop);
                    mEndX = EndX;
                    mEndY = EndY + scrolly;
                    setSelectContents();

                }

                // Normalises the two corners into a rectangle and tests every existing cell of
                // each collected row against it. Each cell that intersects, is not offline and
                // lies within the cursor flips its selection. The list is reloaded once, at the
                // end, if anything changed, and the collected rows are always cleared.
                private void setSelectContents() {

                    boolean isChangedCheckStatus = false;
                    Iterator<Integer> it = mDragSelectedItemArray.iterator();
                    int min_X = (mStartX < mEndX) ? mStartX : mEndX;
                    int max_X = (mStartX > mEndX) ? mStartX : mEndX;
                    int min_Y = (mStartY < mEndY) ? mStartY : mEndY;
                    int max_Y = (mStartY > mEndY) ? mStartY : mEndY;

                    while (it.hasNext()) {
                        Integer mDragSelectedItem = it.next();

                        int baseCursorPos = mDragSelectedItem.intValue() * LAYOUT_CELL_COUNT;
                        int endPos = Math.min(getContentAdapter().getCount(), baseCursorPos + LAYOUT_CELL_COUNT);
                        int itemHeight = cellRect.height();
                        for (int i = 0; i < LAYOUT_CELL_COUNT; i++) {
                            if (baseCursorPos + i < endPos) {
                                Rect rectanglePenSelection = new Rect(min_X, min_Y, max_X, max_Y);
                                Rect rectangleItem = new Rect();
                                // A cell's left edge is the row padding plus its column times the
                                // cell width plus gap. With padding 30, width 200 and gap 10,
                                // column 1 spans 240 to 440.
                                rectangleItem.left = cellRowMarginLeftRight + (cellRect.width() + cellMarginLeftRight) * i;
                                rectangleItem.right = rectangleItem.left + cellRect.width();
                                // Each row is preceded by one top margin, so row r starts at (r +
                                // 1) margins plus r cell heights. With margin 20 and height 280,
                                // row 2 spans 620 to 900.
                                rectangleItem.top = (mDragSelectedItem.intValue() + 1) * cellMarginTop + mDragSelectedItem.intValue() * itemHeight;
                                rectangleItem.bottom = rectangleItem.top + itemHeight;

                                boolean result = false;
                                // Offline content is only checked in the all-devices view, and an
                                // offline cell is skipped even when the rectangle covers it.
                                if (getDevice().isAllDevicesDevice()) {
                                    final Cursor cursor = getContentAdapter();
                                    result = getContentListAdapter().isOfflineContent(cursor, (baseCursorPos + i));
                                }

                                if (Rect.intersects(rectanglePenSelection, rectangleItem) && !result) {
                                    isChangedCheckStatus = true;

                                    // A drag that starts outside edit mode switches the activity
                                    // into edit mode before the first cell changes.
                                    if (!isEditing()) {
                                        ((ContentsActivity) getActivity()).getActivityEditMode();
                                        setupViewState();
                                    }

                                    // Selection is toggled rather than set, so dragging over
                                    // already-selected cells deselects them.
                                    if (getContentAdapter().isRowMultiSelected(baseCursorPos + i)) {
                                        getContentAdapter().setRowMultiSelected((baseCursorPos + i), false);
                                    } else {
                                        getContentAdapter().setRowMultiSelected((baseCursorPos + i), true);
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

                private void addDragItemToListArray(AdapterView<?> parent, View v, int position, long id) {
                    if (!mDragSelectedItemArray.contains(position)) {
                        mDragSelectedItemArray.add(position);
                    } else {
                        // Boxing the int picks remove(Object), which removes the value. A plain
                        // int would call remove(int) and remove the element at that index instead.
                        mDragSelectedItemArray.remove(new Integer(position));
                    }

                }
            });
        }
    }

    // ------------------------------------------------
    private static String getSortOrderField(SortType sortOption) {
        final String sortField;
        // Builds an SQL ORDER BY clause. Newest first breaks ties by localised display name and
        // then by _id, so equal dates still give a stable order. Size is largest first. A_Z, and
        // any value not listed, sorts by localised display name.
        switch (sortOption) {
            case DATE_ADDED:
                sortField = "date_added DESC, _display_name COLLATE LOCALIZED ASC, _id";
                break;

            case SIZE:
                sortField = "_size DESC";
                break;

            case A_Z:

            default:
                sortField = "_display_name COLLATE LOCALIZED";
        }

        return sortField;
    }

    @Override
    protected MenuState isMenuVisible(int menuId, final boolean isEditing, final int groupsSize, final int selectedSize, final boolean isAll) {
        MenuState result;

        switch (menuId) {
            case R.id.option_refresh:
            case R.id.option_file_transfer_manager:
            case R.id.option_settings:
            case R.id.option_faq:
            case R.id.ab_item_search_id:
                // Refresh, transfer manager, settings, FAQ and search are shown only outside edit
                // mode.
                result = isEditing ? MenuState.GONE : MenuState.VISIBLE;
                break;
            case R.id.actionbutton_sendto:
                // Send-to is shown in the all-devices view when exactly one item is selected.
                // Every other case falls through and is decided by the share rule.
                if (menuId == R.id.actionbutton_sendto && isAll && selectedSize == 1) {
                    result = MenuState.VISIBLE;
                    break;
                }
                // otherwise falls through to the share rule
            case R.id.actionbutton_share:
                // Share is hidden on a Blu-ray device, or when the list adapter reports any
                // Blu-ray contents. Otherwise the item is hidden when it is send-to in the
                // all-devices view, outside edit mode, or when nothing is selected, and shown in
                // every other case.
                result = (menuId == R.id.actionbutton_share && (isBluRay || getContentListAdapter().getBluRayContentsCount() > 0)) ? MenuState.GONE
                        : (isAll && menuId != R.id.actionbutton_share || !isEditing || selectedSize <= 0) ? MenuState.GONE : MenuState.VISIBLE;
                break;
            case R.id.option_sortby:
                // Sorting is offered only outside edit mode and when there is at least one group.
                result = (isEditing || groupsSize == 0) ? MenuState.GONE : MenuState.VISIBLE;
                break;
            default:
                result = super.isMenuVisible(menuId, isEditing, groupsSize, selectedSize, isAll);
                break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        super.onPrepareOptionsMenu(menu);

        final MenuItem item = menu.findItem(R.id.option_sortby);
        // On tablets the sort item's title names the current order.
        if (isTablet && item != null) {
            switch (mVideoAdapter.getSortOption()) {
            case DATE_ADDED:
                item.setTitle(R.string.list_order_recent);
                break;
            case SIZE:
                item.setTitle(R.string.list_order_filesize);
                break;
            case A_Z:
                item.setTitle(R.string.list_order_title);
                break;
            default:
                break;
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("onOptionItemSelected: item id: {}, name: {}", item.getItemId(), item.getTitle());
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.option_refresh:
                // For a single device the refresh broadcasts to that device behind a loading
                // indicator with a timeout, then scrolls to the top. The all-devices view instead
                // restores the previous network mode and reloads its own query from the top.
                if (!getDevice().isAllDevicesDevice()) {
                    showLoadingTimeout(1000);
                    getDevice().broadcastDeviceRefresh(3);
                    result = true;
                    setScrollTop(1000);
                } else {
                    setDevicePreviousNetworkMode();
                    getCursorBasedContentAdapter().scrollToTopOnDataLoad();
                    showLoading(1);
                    getContentAdapter().loadData();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected String getSendToDialogFragValue() {
        // Besides the send-to dialog, this value is passed to each DLNA selector dialog below
        // under sendto_diag_frag_key.
        return "video";
    }

    @Override
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean groupByDevice) {
        // Deletion works on a filtered copy of the current adapter with change notifications
        // cleared. In the all-devices view the URI is replaced: grouped by device_id when deleting
        // per device, otherwise the plain video URI. The projection is reset to null.
        SingleMediaTypeContentAdapter result = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(true);
        result.setNotificationUri(null, null);

        if (getDevice().isAllDevicesDevice()) {
            if (groupByDevice) {
                result.setUri(ASPMediaStore.Video.Media.getGeneralGroupingUri("device_id"));
            } else {
                result.setUri(ASPMediaStore.Video.Media.CONTENT_URI);
            }
        }

        result.setProjection(null);

        return result;
    }

    @Override
    protected void onPlayAction() {
        // When the player reports a remote device id, playback goes through the change-display
        // path as direct play, provided isChangeDisplayAllowed agrees. Otherwise the local player
        // starts.
        if (StringUtils.isNotBlank(getRemoteDeviceId())) {
            if (isChangeDisplayAllowed(IDLNADevice.DeviceType.DEVICE_AVPLAYER)) {
                doDownloadAndChangeDisplay(true);
            }
        } else {
            startPlayer(0, null, null, true, 2);
        }
    }

    // Play Remotely
    @Override
    protected void onChangeDisplayAction() {
        logger.debug("onChangeDisplayAction: Play Remotely selected.");
        // Any exception from the permission check, a download or a dialog is only logged, so the
        // action silently does nothing.
        try {
            if (isChangeDisplayAllowed(IDLNADevice.DeviceType.DEVICE_AVPLAYER)) {
                doDownloadAndChangeDisplay(false);
            }
        } catch (Exception e) {
            logger.warn("onChangeDisplayAction: Exception caught: ", e);
        }
    }

    private boolean shouldDownloadContent(IDevice sourceDevice) {
        // Content has to be downloaded first when the source is web storage, or when it is reached
        // through the SLINK transport from a non-local address or with its web server unreachable.
        // A null device never needs it.
        return sourceDevice != null
                && (sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)
                || (sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.SLINK) && (!NetworkUtil.isLocalAddress(sourceDevice.getLocalIp()) || !sourceDevice
                .isWebServerReachable())));
    }

    private String getRemoteDeviceId() {
        // Gives null when the embedded player is not installed. Otherwise it asks the player
        // controller's mini player for the device it is playing to, and callers test the result
        // with isNotBlank.
        return  (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) ?  ((ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController")).getNotificationMiniPlayer().getRemoteDeviceID()) : null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final SingleMediaTypeContentAdapter contentAdapter = getMediaContentAdapter();
        // The context-menu header shows the file name of the single selected row. If that row
        // cannot be reached, no header is set.
        final int pos = contentAdapter.getSingleSelectedRow();
        if (contentAdapter.moveToPosition(pos)) {
            ImageInfo imageInfo = ImageInfo.fromCursor(contentAdapter);

            menu.setHeaderTitle(imageInfo.getFileName());

        }

    }

    @Override
    protected String getPlayerToastedPrefKey() {
        return "content_video_player_toasted";
    }

    @Override
    protected void onDeleteAction(boolean groupByDevice) {
        super.onDeleteAction(groupByDevice);
        // The analytics event is logged after the base class has handled the delete.
        logAnalyticsDataForDeleteVideo(AnalyticsCategory.DELETE_CONTENTS);
    }

    @Override
    protected void setListviewHoverEnable(boolean in) {
        ListView listview = getListView();
        // Walks the row views currently attached to the list and switches hover on or off for the
        // video_name view that findViewById returns in each.
        for (int c = 0; c < listview.getChildCount(); c++) {
            View items = listview.getChildAt(c);
            View name = items.findViewById(R.id.video_name);
            if (name != null) {
                UiUtils.setHoverEnabled(name, in);
            }
        }
    }

    @Override
    protected boolean prepareContentAdapter(String searchFilter) {

        // Gives false when either adapter is missing, which includes any call before onCreate.
        // Otherwise it returns whatever setQueryParams returns for the new query.
        boolean result = false;

        SingleMediaTypeContentAdapter contentAdapter = getMediaContentAdapter();

        if (contentAdapter != null && mVideoAdapter != null) {
            // create queries
            StringBuilder sb = new StringBuilder();
            ArrayList<String> sargs = new ArrayList<String>();

            // The selection is a title match built from the escaped filter. A null result means
            // there is no filter, and then neither a selection nor arguments are passed.
            String sq = UiUtils.createEscapedSelection("title", searchFilter);
            if (sq != null) {
                sb.append('(').append(sq).append(')');
                sargs.add(UiUtils.createEscapedSelectionArg(searchFilter));
            }

            // set query params on cursor
            final boolean isAllDevicesDevice = getDevice().isAllDevicesDevice();

            String[] args = null;
            String sq_string = null;
            if (sb.length() > 0) {
                sq_string = sb.toString();
                if (sargs.size() > 0) {
                    args = sargs.toArray(new String[sargs.size()]);
                }
            }

            String[] fieldIds = new String[1];
            int[] fieldTypes = new int[1];
            final String sortStr = getSortOrderField(mVideoAdapter.getSortOption());
            Uri uri;
            Uri notificationUri = null;
            String[] projection = null;
            // The all-devices view queries duplicates grouped by dup_id, with per-group row and
            // device counts in the projection, and is notified through the general video URI. A
            // single device queries its own URI keyed by _id and sets no notification URI.
            if (isAllDevicesDevice) {
                uri = ASPMediaStore.Video.Media.getGeneralGroupingUriBestDevice("dup_id");
                fieldIds[0] = "dup_id";
                notificationUri = ASPMediaStore.Video.Media.CONTENT_URI;
                projection = new String[] {
                        "*", "COUNT(_id) AS _count", "COUNT(DISTINCT device_id) AS num_devices"
                };
            } else {
                uri = ASPMediaStore.Video.Media.getContentUriForDevice(getDevice().getId());
                fieldIds[0] = "_id";
            }
            fieldTypes[0] = 1;

            contentAdapter.setNotificationUri(null, notificationUri);
            contentAdapter.setIdFields(fieldIds, fieldTypes);

            result = contentAdapter.setQueryParams(uri, projection, sq_string, args, sortStr);

        }

        return result;
    }

    // ================= SORT ====================================
    // TODO: what about bluray (a-z??)
    private SortType getSortTypeForCurrentDevice() {
        SortType type = SortType.DATE_ADDED; // default

        // While SSTREAM_LANDING_CONTENT is set, the order is always newest first and the device
        // setting is ignored.
        if (ASPApplication.SSTREAM_LANDING_CONTENT != null) {
            type = SortType.DATE_ADDED;
        } else {
            if (getDevice() != null) {
                String sortOrder = getDevice().getVideoSortOrder();
                if (StringUtils.isNotEmpty(sortOrder)) {
                    try {
                        // A name that no SortType matches makes valueOf throw. The exception is
                        // swallowed and the order stays DATE_ADDED, as it does for a missing or
                        // empty value.
                        type = SortType.valueOf(sortOrder);
                    } catch (Exception e) {
                    }
                }
            }
        }

        return type;
    }

    private void setSortTypeForCurrentDevice(SortType sortType) {
        if (getDevice() != null) {
            String currSort = getDevice().getVideoSortOrder();
            String newSort = sortType.toString();
            // The device is written only when the stored name actually differs, so pausing without
            // a change does not touch it.
            if (!newSort.equals(currSort)) {
                getDevice().setVideoSortOrder(newSort);
            }
        }
    }

    @Override
    protected void setSortByChoiceList(SortByDialogValues setValues) {
        // Web storage, Blu-ray and other devices each get their own choice array. Blu-ray lists
        // A_Z at index 1 where the others have size, so these indices must match
        // onSortByChoiceMade.
        if (isWebStorage) {
            setValues.sortByChoiceList = R.array.video_sortby_options_web;
        } else if (isBluRay) {
            setValues.sortByChoiceList = R.array.video_sortby_options_bd;
        } else {
            setValues.sortByChoiceList = R.array.video_sortby_options;
        }

        switch (mVideoAdapter.getSortOption()) {
            case DATE_ADDED:
                setValues.sortByCurrentSelection = 0;
                break;

            case SIZE:
                setValues.sortByCurrentSelection = 1;
                break;

            case A_Z:
                if (isBluRay) {
                    setValues.sortByCurrentSelection = 1;
                } else {
                    setValues.sortByCurrentSelection = 2;
                }
                break;
            default:
                setValues.sortByCurrentSelection = 0;

        }
    }

    @Override
    protected void onSortByChoiceMade(int sortByChoiceIdx) {
        // Index 1 means A_Z on Blu-ray and SIZE everywhere else, matching the choice arrays above.
        // Any index other than 0, 1 or 2 changes nothing.
        switch (sortByChoiceIdx) {
        case 0:
            logger.debug("onOptionsItemSelected: Sort option date_mod selected.");
            mVideoAdapter.setSortOptionAndReload(SortType.DATE_ADDED);
            AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SORT_OPTIONS,
                    AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_VIDEO_TAB);
            break;
        case 1:
            if (isBluRay) {
                logger.debug("onOptionsItemSelected: Sort option a-z selected.");
                mVideoAdapter.setSortOptionAndReload(SortType.A_Z);
                AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SORT_OPTIONS,
                        AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_A_Z_VIDEO_TAB);
            } else {
                logger.debug("onOptionsItemSelected: Sort option size selected.");
                mVideoAdapter.setSortOptionAndReload(SortType.SIZE);
                AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SORT_OPTIONS,
                        AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_SIZE_VIDEO_TAB);
            }
            break;
        case 2:
            logger.debug("onOptionsItemSelected: Sort option a-z selected.");
            mVideoAdapter.setSortOptionAndReload(SortType.A_Z);
            AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SORT_OPTIONS,
                    AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_A_Z_VIDEO_TAB);
            break;
        }
    }

    @Override
    protected SORT getSPCPlayerSortType() {
        SORT ret;
        // Maps the list order to the player's order: SIZE to ASC_SIZE, DATE_ADDED to DESC_DATE,
        // and A_Z or anything else to ATOZ.
        switch (mVideoAdapter.sortOption) {
            case SIZE:
                ret = SORT.ASC_SIZE;
                break;
            case DATE_ADDED:
                ret = SORT.DESC_DATE;
                break;

            case A_Z:

            default:
                ret = SORT.ATOZ;
        }

        return ret;
    }

    void logAnalyticsDataForDeleteVideo(AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForDeleteVideo() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
        if (getDevice() != null) {
            // One event is logged per transport type. Web storage returns right after its event,
            // so it never reaches the extra check below.
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_VIDEO_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_VIDEO_STORAGE);
                    return;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_VIDEO_DEVICES_NOT_CURRENT_DEVICE);
                    break;
            }
            // Devices that are neither PCs nor the local device log one more delete event.
            if (getDevice().getDevicePhysicalType() != SlinkDevicePhysicalType.PC) {
                if (!getDevice().isLocalDevice()) {
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_VIDEO_NOT_CURRENT_DEVICE_NOT_PC);
                }
            }
        }
    }

    @Override
    protected void logAnalyticsDataForSending(AnalyticsCategory analyticsCategory, IDevice targetDevice) {
        logger.trace("::logAnalyticsDataForSending() : analyticsCategory:{} targetDevice:{}", analyticsCategory, targetDevice);
        if ((getDevice() != null) && (targetDevice != null)) {
            // Only sends from the local device are logged, with one event for a web-storage target
            // and another for any other target.
            if (getDevice().isLocalDevice()) {
                if (targetDevice.getDeviceTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE)) {
                    AnalyticsLogger
                            .log(getActivity(), analyticsCategory, AnalyticsItemCode.SEND_VIDEO_FROM_CURRENT_DEVICE_TO_STORAGE);
                } else {
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SEND_VIDEO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE);
                }
            }
        }
    }

    void logAnalyticsDataForVideoTab(AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForVideoTab() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());
        if (getDevice() != null) {
            // One event is logged for the transport type, then at most one for the view or device
            // kind. The first matching branch wins, so the all-devices view never also logs a
            // physical type.
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_STORAGE);
                    break;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_NOT_CURRENT_DEVICE);
                    break;
            }
            if (getDevice().isAllDevicesDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_ALL_CONTENT_VIEW);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_PC);
            } else if (!getDevice().isLocalDevice()
                    && (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE
                            || getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_OTHER_SMARTPHONE);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_TABLET);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_HOME_SYNC);
            } else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_VIDEO_TAB_BD);
            }
        }
    }

    /**
     * Chooses a renderer for content that has already been downloaded. One that can be picked
     * directly is used at once; otherwise a selector dialog is shown, but only while the activity
     * is resumed. The work runs on the main thread, either immediately or through runOnUiThread.
     */
    private void playRemoteAfterDownload(final SingleMediaTypeContentAdapter contentAdapter) {

        if (contentAdapter == null) {
            logger.debug("ondownloadComplete: web storage video cursor or browser null!");
        } else {

            final SingleMediaTypeContentAdapter theContentAdapter = contentAdapter;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Use a DLNA device directly if one can be selected, otherwise let the user pick one
                    String dlnaID = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(getDevice(), ServiceLocator.get(DataModel.class)
                            .getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER));

                    if (dlnaID != null) {
                        onDialogDismissed(dlnaID, theContentAdapter);
                    } else {
                        if (VideoListFragment.this.getActivity() != null && VideoListFragment.this.getActivity().isResumed()) {
                            DLNADeviceSelectorFragment newFrag = new DLNADeviceSelectorFragment();

                            // The selector offers this device only when a remote device id is
                            // currently active, and it marks that id as the current renderer.
                            if (StringUtils.isNotBlank(getRemoteDeviceId())) {
                                newFrag.setShowMyDevice(true);
                                newFrag.setCurrentRemoteDLNAId(getRemoteDeviceId());
                            } else {
                                newFrag.setShowMyDevice(false);
                                newFrag.setCurrentRemoteDLNAId(null);
                            }

                            newFrag.setDeviceType(IDLNADevice.DeviceType.DEVICE_AVPLAYER);
                            newFrag.setWebStorageVideoContentAdapter(theContentAdapter);

                            Bundle args = new Bundle();
                            args.putString("sendto_diag_frag_key", getSendToDialogFragValue());
                            newFrag.setArguments(args);
                            newFrag.show(getActivity().getFragmentManager(), "dlna_dialog");
                        }
                    }
                }
            };

            if  (Thread.currentThread() != getActivity().getMainLooper().getThread()) {
                getActivity().runOnUiThread(r);
            } else {
                //we're on the main thread, run the runnable
                r.run();
            }
        }
    }

    @Override
    public void onDialogCanceled() {
    }

    @Override
    public void onDialogDismissed(final String dlnaDeviceId, SingleMediaTypeContentAdapter contentAdapter) {
        final IPCRemoteAudioPlayer remoteplayer = (ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController")).getRemoteAudioPlayer();

        // A null id closes the remote player before playback is started again with no renderer id.
        if (dlnaDeviceId == null && null != remoteplayer) {
            remoteplayer.close();
        }

        boolean isRemotePlayerActive = false;
        if (null != remoteplayer) {
            isRemotePlayerActive = remoteplayer.isPaused() || remoteplayer.isPlaying() || remoteplayer.isPreparing();
        }

        // When the chosen renderer is the one the remote player is already using and that player
        // is paused, playing or preparing, startPlayer gets false as its fourth argument.
        // Otherwise it gets true.
        if (dlnaDeviceId != null && null != remoteplayer && dlnaDeviceId.equals(remoteplayer.getRemoteDLNAId()) && isRemotePlayerActive) {
            startPlayer(0, dlnaDeviceId, contentAdapter, false, 2);
        } else {
            startPlayer(0, dlnaDeviceId, contentAdapter, true, 2);
        }
        logger.debug("onDialogDismissed: dlanId: " + dlnaDeviceId);
    }

    @Override
    public void onDialogError() {
        // A selector error is handled like a back press.
        onBackPressed();
    }

    /**
     * Reads the source device from the first row of the content adapter. If content must be
     * downloaded and every item is supported, a size-limited transfer runs and a renderer is
     * chosen once it completes. Otherwise it plays straight to the remote device, or picks or asks
     * for a renderer without downloading. Nothing happens unless edit mode is on or the single
     * selected row can be reached.
     */
    private void doDownloadAndChangeDisplay(final boolean forDirectPlay) {

        final SingleMediaTypeContentAdapter contentAdapter = getMediaContentAdapter();

        final int pos = contentAdapter.getSingleSelectedRow();
        if (contentAdapter.isEditing() || contentAdapter.moveToPosition(pos)) {
            // The source device id comes from the first cursor row, whichever row is selected.
            contentAdapter.moveToFirst();
            int sourceDeviceId = CursorUtils.getInt(contentAdapter, "device_id");
            IDevice sourceDevice = dataModel.getDeviceById(sourceDeviceId);
            if (sourceDevice != null && shouldDownloadContent(sourceDevice)
                    && !ChangeDisplayUtils.hasContainUnsupportedContents(contentAdapter)) {
                // Both limits must pass. In edit mode the selected count must be within the limit,
                // and the total row count must be within it in every case. A list of 2,500 videos
                // hits the dialog even with 3 selected.
                if ((!contentAdapter.isEditing()
                        || contentAdapter.getNumRowsMultiSelected() <= DOWNLOAD_MAX_ALLOWED_UNITS_STORAGE)
                        && contentAdapter.getCount() <= DOWNLOAD_MAX_ALLOWED_UNITS_STORAGE) {

                    // The completion listener is registered before transferFiles starts, so the
                    // result of this transfer reaches it.
                    ChangeDisplayUtils.setChangeDisplayUtilsListener(new ChangeDisplayUtils.ChangeDisplayUtilsListener() {
                        @Override
                        public void onError() {
                            logger.debug("ChangeDisplayUtilsListener::onError invoked.");
                        }

                        @Override
                        public void onCanceled() {
                            logger.debug("ChangeDisplayUtilsListener::onCanceled invoked.");
                        }

                        @Override
                        public void onDownloadComplete(final SingleMediaTypeContentAdapter contentAdapter) {

                            if (contentAdapter == null) {
                                logger.debug("ondownloadComplete: web storage video cursor or browser null!");
                            } else {

                                final SingleMediaTypeContentAdapter theContentAdapter = contentAdapter;

                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Use a DLNA device directly if one can be selected, otherwise let the user pick one
                                        String dlnaID = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(getDevice(), ServiceLocator.get(DataModel.class)
                                                .getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER));

                                        // A directly selectable renderer is used first. For direct
                                        // play the result goes to the current remote device id.
                                        // Only the change-display action can show the selector,
                                        // and only while the activity is resumed.
                                        if (dlnaID != null) {
                                            onDialogDismissed(dlnaID, theContentAdapter);
                                        } else if (forDirectPlay) {
                                            onDialogDismissed(getRemoteDeviceId(), theContentAdapter);
                                        } else {
                                            if (VideoListFragment.this.getActivity() != null && VideoListFragment.this.getActivity().isResumed()) {
                                                DLNADeviceSelectorFragment newFrag = new DLNADeviceSelectorFragment();

                                                if (StringUtils.isNotBlank(getRemoteDeviceId())) {
                                                    newFrag.setShowMyDevice(true);
                                                    newFrag.setCurrentRemoteDLNAId(getRemoteDeviceId());
                                                } else {
                                                    newFrag.setShowMyDevice(false);
                                                    newFrag.setCurrentRemoteDLNAId(null);
                                                }

                                                newFrag.setDeviceType(IDLNADevice.DeviceType.DEVICE_AVPLAYER);
                                                newFrag.setWebStorageVideoContentAdapter(theContentAdapter);

                                                Bundle args = new Bundle();
                                                args.putString("sendto_diag_frag_key", getSendToDialogFragValue());
                                                newFrag.setArguments(args);
                                                newFrag.show(getActivity().getFragmentManager(), "dlna_dialog");
                                            }
                                        }
                                    }
                                };

                                // The choice is posted to mHandler, which onPause pauses, rather
                                // than run from the transfer callback.
                                mHandler.post(r);
                            }
                        }
                    });

                    SlinkMediaSet mediaSet = contentAdapter.createFilteredAdapter(true).createMediaSet();

                    // The media set is built from the adapter's filtered copy and transferred in
                    // the current list order, so the downloaded items keep the order shown.
                    ChangeDisplayUtils.transferFiles(getActivity(), sourceDevice, mediaSet, getSortOrderField(mVideoAdapter.sortOption));
                } else {
                    // The dialog text quotes the limit itself.
                    String message = getString(R.string.share_noti_maximum, DOWNLOAD_MAX_ALLOWED_UNITS_STORAGE + "");
                    UiUtils.showDialog(getActivity(), message);
                }
            } else {
                if (forDirectPlay) {
                    // When nothing needs downloading, direct play starts on the current remote
                    // device id with no separate content adapter.
                    startPlayer(0, getRemoteDeviceId(), null, null, 2);
                } else {
                    // Use a DLNA device directly if one can be selected, otherwise let the user pick one
                    String dlnaID = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(getDevice(), ServiceLocator.get(DataModel.class)
                            .getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER));

                    if (dlnaID != null) {
                        // Without a download, the renderer gets a null content adapter, and
                        // startPlayer is left to use the current selection.
                        onDialogDismissed(dlnaID, null);
                    } else {
                        DLNADeviceSelectorFragment newFrag = new DLNADeviceSelectorFragment();

                        if (StringUtils.isNotBlank(getRemoteDeviceId())) {
                            newFrag.setShowMyDevice(true);
                            newFrag.setCurrentRemoteDLNAId(getRemoteDeviceId());
                        } else {
                            newFrag.setShowMyDevice(false);
                            newFrag.setCurrentRemoteDLNAId(null);
                        }

                        newFrag.setDeviceType(IDLNADevice.DeviceType.DEVICE_AVPLAYER);

                        Bundle args = new Bundle();
                        args.putString("sendto_diag_frag_key", getSendToDialogFragValue());
                        newFrag.setArguments(args);
                        newFrag.show(getActivity().getFragmentManager(), "dlna_dialog");
                    }
                }

            }
        }
    }
}
