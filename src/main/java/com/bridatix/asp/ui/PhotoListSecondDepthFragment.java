/*
 * Shows the photos of one group, which arrive as a content adapter in the fragment arguments, as a
 * list whose row 0 is a single large header cell with location text and whose other rows each hold
 * mLayoutCellCount thumbnails. ImageAdapter maps list rows to cursor positions (row 0 holds item
 * 0, row r starts at 1 + cells * (r - 1)). It builds and recycles row views through LayoutHolder
 * and ViewHolder, and wires click, long-click, touch and hover handlers that toggle
 * multi-selection or start playback. The fragment keeps the selection and arguments of the passed
 * adapter, saves them across instance state, and in prepareContentAdapter combines them with a
 * name filter; for RECENTLY_CREATED it also attaches a date-section adapter. Drag multi-select
 * maps a screen rectangle onto rows using fixed cell dimensions, and analytics events are logged
 * by the device's transport and physical type.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDLNADevice.DeviceType;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.OnBTActivityListener;
import com.bridatix.asp.common.content.SectionedMultiRecordRowMap;
import com.bridatix.asp.ui.hover.ImageHoverManager;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader.ImageContainer;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.IPlayerController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoListSecondDepthFragment extends MediaContentListFragment implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener,
		OnScrollListener {
	private static final String TAG = "mfl_PhotoListSecondDepthFragment";
	/**
	 * Read only in onCreateContextMenu, where it gates a debug line.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * Logs at debug level with TAG on every call; LOG_LEVEL is not consulted here.
	 */
	private static void ASPLOG(String msg) {
		Log.d(TAG, msg);
	}

	// to save and restore the original selection and selection args provided with the fragment's content adapter.
	private static final String INTENT_ORIG_SELECTION = "second_depth_orig_selection";
	private static final String INTENT_ORIG_SELECTION_ARGS = "second_depth_orig_selection_args";

	private static final Logger logger = LoggerFactory.getLogger(PhotoListSecondDepthFragment.class);

	/**
	 * Both adapter getters return the same mImageAdapter, which is created in onCreate and is null
	 * before then.
	 */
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
	 * Set as the tag of each inflated row view. numCellsLoaded counts the cells actually found in
	 * the layout, and getView compares it with the wanted cell count to decide whether a recycled
	 * row can be reused.
	 */
	public static class LayoutHolder {
		/**
		 * Slots at or past numCellsLoaded stay null.
		 */
		public final ViewHolder[] holders = new ViewHolder[CELL_IDS.length];
		private LinearLayout separator;
		private TextView separatorText;
		public int numCellsLoaded = 0;

		/**
		 * Resets only the cell holders; the separator is left alone because setupSeparator sets
		 * its visibility on every bind.
		 */
		private void reset() {
			for (int i = 0; i < holders.length; i++)
				if (holders[i] != null)
					holders[i].reset();
		}

		/**
		 * Walks CELL_IDS in order and stops at the first id that is missing from the layout or has
		 * no inner R.id.cell. If cell0 to cell3 exist but cell4 does not, the loop breaks at i = 4
		 * and numCellsLoaded becomes 4.
		 */
		private void init(View view, int itemViewType) {
			separator = (LinearLayout) view.findViewById(R.id.separator);
			separatorText = (TextView) view.findViewById(R.id.separator_text);
			int i;
			for (i = 0; i < CELL_IDS.length; i++) {
				View layout = view.findViewById(CELL_IDS[i]);
				if (layout == null) {
					break;
				}

				View cell = layout.findViewById(R.id.cell);
				if (cell == null) {
					break;
				}

				// With soft keys, the header cell (view type 0, index 0) gets ui_width by the
				// location height. Any other cell keeps a size already equal to the small
				// dimension and otherwise takes the larger soft-key size.
				if (ServiceLocator.get(ASPApplication.class).hasSoftKey()) {
					Resources resources = ServiceLocator.get(ASPApplication.class).getResources();
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell.getLayoutParams();
					if (itemViewType == 0 && i == 0) {
						lp.width = resources.getDimensionPixelSize(R.dimen.ui_width);
						lp.height = resources.getDimensionPixelSize(R.dimen.list_cell_height_photo_location);
					} else {
						// Width and height are checked separately, so a cell can end up small in
						// one direction and large in the other.
						if (lp.width == resources.getDimensionPixelSize(R.dimen.metro_cell_small)) {
							lp.width = resources.getDimensionPixelSize(R.dimen.metro_cell_small);
						} else {
							lp.width = resources.getDimensionPixelSize(R.dimen.metro_cell_large_softkey);
						}
						if (lp.height == resources.getDimensionPixelSize(R.dimen.recent_cell_small)) {
							lp.height = resources.getDimensionPixelSize(R.dimen.recent_cell_small);
						} else {
							lp.height = resources.getDimensionPixelSize(R.dimen.metro_cell_large_softkey);
						}
					}

					// Assigning the params back makes the view re-measure with the new size.
					cell.setLayoutParams(lp);
				}

				holders[i] = new ViewHolder();
				holders[i].init(cell, layout);
			}
			// i is the index where the loop stopped, which is the count of consecutive cells set
			// up.
			numCellsLoaded = i;
		}
	}

	/**
	 * Holds the child views of one cell. Any id that init does not find leaves its field null.
	 */
	public static class ViewHolder {
		boolean needToAnimate = false;
		public ImageView background;
		public ImageView imageview;
		public ImageView cellFocus;
		ImageView innerCheckbox;
		ImageView newIcon;
		ImageView burst;
		CheckBox checkbox;
		View cell;
		View layout;
		LinearLayout locationInfoLayout;
		TextView neighborhood;
		TextView country_state;
		TextView city;
		TextView numPhotos;

		/**
		 * Returns a recycled cell to its default state: the image is visible, center-cropped and
		 * on a transparent background, the layout is visible, and all overlays (background, both
		 * checkboxes, new icon, burst) are hidden. setCell then shows again whatever applies to
		 * the bound row.
		 */
		public void reset() {
			if (imageview != null) {
				imageview.setScaleType(ScaleType.CENTER_CROP);
				// setBackground needs Jelly Bean; older releases use the deprecated
				// setBackgroundDrawable.
				if (UiUtils.isJellyBeanOrLater()) {
					imageview.setBackground(new ColorDrawable(Color.TRANSPARENT));
				} else {
					imageview.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				imageview.setVisibility(View.VISIBLE);
			}
			if (layout != null)
				layout.setVisibility(View.VISIBLE);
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
		 * Only stores views. The cell and layout passed in must be non-null, because every lookup
		 * goes through cell.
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
			locationInfoLayout = (LinearLayout) cell.findViewById(R.id.location_info_layout);
			country_state = (TextView) cell.findViewById(R.id.country_state);
			city = (TextView) cell.findViewById(R.id.city);
			neighborhood = (TextView) cell.findViewById(R.id.neighborhood);
			numPhotos = (TextView) cell.findViewById(R.id.num_photos);
			cellFocus = (ImageView) cell.findViewById(R.id.cell_focus);
		}
	}

	/**
	 * At most six cells per row. A larger mLayoutCellCount would still load only six cells,
	 * because init stops at the end of this array.
	 */
	public static final int[] CELL_IDS = { R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5 };

	private enum SortType {
		DATE_ADDED, RECENTLY_CREATED, OLDEST, LOCATION
	}

	/**
	 * Returns DATE_ADDED whatever the device.
	 */
	private static SortType getSortType(IDevice device) {
		return SortType.DATE_ADDED;
	}

	/**
	 * Row adapter for the list. Every position calculation uses the fragment's mLayoutCellCount,
	 * so the row count and cell mapping change when that value changes.
	 */
	public class ImageAdapter extends MediaContentListAdapter {
		/**
		 * Reported as the view type count, although getItemViewType only returns
		 * METRO_LAYOUT_LOCATION or METRO_LAYOUT_2.
		 */
		public static final int METRO_LAYOUT_COUNT = 6;
		public static final int METRO_LAYOUT_LOCATION = 0;
		public static final int METRO_LAYOUT_1 = 1;
		public static final int METRO_LAYOUT_2 = 2;
		/**
		 * The row bound most recently. getView compares it with the new row to decide
		 * needToAnimate, and overwrites it on every bind.
		 */
		private int lastPosition = 1;
		/**
		 * onCreate replaces this default with getSortType's result whenever a device is present.
		 */
		private SortType sortOption = SortType.RECENTLY_CREATED;
		/**
		 * Maps list rows to date sections; it is filled only while sorting by RECENTLY_CREATED.
		 */
		private final SectionedMultiRecordRowMap sectionedRowMap = new SectionedMultiRecordRowMap();

		public ImageAdapter(MediaContentListFragment fragment) {
			super(fragment);
		}

		public SortType getSortOption() {
			return sortOption;
		}

		public void setSortOption(SortType sortOption) {
			this.sortOption = sortOption;
		}

		/**
		 * Does nothing when the option does not change. Otherwise it reloads only if
		 * prepareContentAdapter reports that the query changed, showing the loading state first.
		 */
		public void setSortOptionAndReload(SortType newSortOption) {
			if (newSortOption != sortOption) {
				sortOption = newSortOption;
				if (prepareContentAdapter(null)) {
					showLoading(1);
					getContentAdapter().loadData();
				}
			}
		}

		/**
		 * Without sections, the count is one header row plus the remaining items rounded up to
		 * whole rows. With 10 items and 4 cells: 9 remain, 9 / 4 = 2 with remainder 1, so 3 rows
		 * plus the header makes 4. A single item gives 1 and no items give 0.
		 */
		@Override
		public int getCount() {
			if (sortOption != SortType.RECENTLY_CREATED) {
				int count = super.getCount();
				if (count > 1) {
					count--;
					int listCount = count / mLayoutCellCount;
					if (count % mLayoutCellCount > 0) {
						listCount++;
					}
					return 1 + listCount;
				}
				return count;
			}
			// The sectioned row map is rebuilt on every call, so it follows the current cell count
			// after a rotation.
			sectionedRowMap.reloadMultiRecordRowMap(getContentAdapter().getSectionContentAdapter(), mLayoutCellCount);
			return sectionedRowMap.size();
		}

		/**
		 * Builds or clears the row map before super.onDataLoaded runs, so the map matches the
		 * newly loaded data.
		 */
		@Override
		public void onDataLoaded(ContentAdapter<?> source) {
			if (sortOption == SortType.RECENTLY_CREATED) {
				sectionedRowMap.loadMultiRecordRowMap(source.getSectionContentAdapter(), mLayoutCellCount);
			} else {
				sectionedRowMap.clear();
			}
			super.onDataLoaded(source);

			if (UiUtils.isMultiSelectionSupported()) {
				ListView view = getListView();
				if (view != null) {
					setDefaultMultiSelectedListener(view, source.getCount());
				} else {
					logger.error("getListView() returns null. failed to set multi selected listener");
				}
			}

			// When the group is now empty, for example after its photos were deleted, the activity
			// goes back to the photo tab, detaches this second-depth fragment and asks the
			// first-depth photo fragment to refresh.
			if ((0 == source.getCount()) && (getActivity() instanceof ContentsActivityInterface)) {
				ContentsActivityInterface activity = (ContentsActivityInterface) getActivity();
				activity.setSelectedTab("photo");
				activity.detachSecondDepth("photo_second");

				Fragment frag = activity.getFragmentByTag("photo");
				if (frag instanceof CursorBasedContentListFragment) {
					((CursorBasedContentListFragment) frag).refreshAfterDelete();
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			return METRO_LAYOUT_COUNT;
		}

		/**
		 * Only row 0 uses the location header layout; every other row uses the grid layout.
		 */
		@Override
		public int getItemViewType(int position) {
			int viewType = (position == 0) ? METRO_LAYOUT_LOCATION : METRO_LAYOUT_2;
			return viewType;
		}

		/**
		 * Before selecting all, records each Blu-ray row in the Blu-ray array. The has-check keeps
		 * a row already recorded from being passed to setSelectedBluRayContentsArray again.
		 */
		@Override
		protected void setAllSelected(boolean allSelected) {
			if(allSelected) {
				Cursor cursor = cursorFragment.getContentAdapter();
				for (int i=0; i<cursor.getCount(); i++) {
					if(isBluRayContent(cursor, i)) {
						if(!hasBluRayContentsArray(i)) {
							setSelectedBluRayContentsArray(i);
						}
					}
				}
			}
			super.setAllSelected(allSelected);
		}
		

		/**
		 * Binds one list row. Row 0 shows cursor item 0 in a single header cell; every later row
		 * shows up to mLayoutCellCount items.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) {
			LayoutHolder holder = null;
			// A convert view is reused only when its tag is a LayoutHolder.
			if (convertView != null) {
				if (convertView.getTag() instanceof LayoutHolder) {
					holder = (LayoutHolder) convertView.getTag();
				}
			}

			int numCells = mLayoutCellCount;
			int layoutID = R.layout.metro_cell_layout2;
			final int itemViewType = getItemViewType(position);
			if (itemViewType == 0) {
				numCells = 1;
				layoutID = R.layout.metro_cell_layout_location;
			}
			View returnView = convertView;

			// A recycled row is inflated again when its cell count differs from the one needed,
			// for example when a one-cell header view is offered for a four-cell grid row, or
			// after a rotation has changed mLayoutCellCount.
			if (holder == null || holder.numCellsLoaded != numCells) {
				if (holder != null) {
					holder.reset();
				}

				holder = new LayoutHolder();
				// The inflated view is not attached here; the list attaches the returned view.
				View view = getLayoutInflater().inflate(layoutID, null);
				returnView = view;
				if (view != null) {
					holder.init(view, itemViewType);
					view.setTag(holder);
				}
			} else {
				holder.reset();
			}

			// needToAnimate is true when the bound row is at or after the previously bound one,
			// which is the case while scrolling down.
			boolean needToAnimate = false;
			if (position >= lastPosition) {
				needToAnimate = true;
			}
			lastPosition = position;

			setupSeparator(holder, cursorFragment.getContentAdapter(), position);

			// Row 0 covers cursor range [0, min(count, 1)). Row r starts at 1 + cells * (r - 1)
			// and ends at min(count, start + numCellsLoaded). With 4 cells and 10 items, row 3
			// starts at 9 and posMax is 10, so only its first cell is filled and the other three
			// are hidden.
			int adjustedPos = 0;
			int posMax = 0;
			if (position == 0) {
				adjustedPos = 0;
				posMax = Math.min(getContentAdapter().getCount(), 1);
			} else {
				adjustedPos = 1 + mLayoutCellCount * position - mLayoutCellCount;
				posMax = Math.min(getContentAdapter().getCount(), holder.numCellsLoaded + adjustedPos);
			}
			Cursor cursor = cursorFragment.getContentAdapter();
			for (int i = 0; i < holder.numCellsLoaded; i++) {
				if (adjustedPos + i < posMax) {
					if (holder.holders[i] != null && holder.holders[i].background != null) {
						holder.holders[i].background.setVisibility(View.VISIBLE);
					}

					setCell(cursor, adjustedPos + i, holder.holders[i], returnView, needToAnimate, posMax);
				} else if (holder.holders[i] != null) { // previous cell need to be invisible/
					if (holder.holders[i].layout != null) {
						holder.holders[i].layout.setVisibility(View.GONE);
					}

					if (holder.holders[i].imageview != null) {
						// Remove onClick methods.
						holder.holders[i].imageview.setOnClickListener(null);

						holder.holders[i].imageview.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return true;
							}
						});
					}
				}
			}

			returnView.setClickable(true);
			return returnView;
		}

		/**
		 * Only RECENTLY_CREATED rows that start a section show a date. date_code has the form
		 * year-month-day, and a day part of 00 means the section covers a whole month (see the
		 * projection in prepareContentAdapter).
		 */
		private void setupSeparator(LayoutHolder holder, Cursor c, int position) {
			if (c != null) {
				boolean needSeperator = false;
				String date = "";
				if (sortOption == SortType.RECENTLY_CREATED) {
					if (sectionedRowMap.isFirstRowInSection(position)) {
						SectionContentAdapter<?> adapter = getContentAdapter().getSectionContentAdapter();
						adapter.moveToPosition(sectionedRowMap.getSectionForRow(position));
						final String dateCode = CursorUtils.getString(adapter, "date_code");
						final String[] dateParts = StringUtils.split(dateCode, '-');
						// A blank date_code, which is produced for photos without a valid
						// datetaken, splits into zero parts and shows list_no_date.
						if (dateParts.length == 3) {
							int year = Integer.parseInt(dateParts[0]);
							int month = Integer.parseInt(dateParts[1]);
							int day = Integer.parseInt(dateParts[2]);
							Calendar fakeNow = Calendar.getInstance();
							// Calendar months are zero-based; a day of 0 is raised to 1 so the
							// Calendar holds a valid date, and the month-year format is chosen
							// instead.
							fakeNow.set(year, month - 1, day < 1 ? 1 : day);
							int format = day < 1 ? R.string.date_format_month_year : R.string.date_format_month_day_year;
							// The Calendar is passed as the format argument of the string
							// resource.
							date = getResources().getString(format, fakeNow);
						} else {
							date = getResources().getString(R.string.list_no_date);
						}
						holder.separatorText.setText(date);
						needSeperator = true;
						holder.separator.setClickable(true);
					}
				}
				// Visibility is set on every bind, so a recycled row that showed a separator loses
				// it when it is not the first row of a section.
				holder.separator.setVisibility(needSeperator ? View.VISIBLE : View.GONE);
			} else {
				// With no cursor, the separator's visibility is left as it was.
				ASPLOG("imagesCursor is null!");
			}
		}

		/**
		 * Binds one cursor item into one cell. The cursor is moved to cursorPosition here, and
		 * every later column read in this method and in the listeners created here relies on that
		 * position.
		 */
		private void setCell(Cursor cursor, int cursorPosition, ViewHolder holder, View view, boolean needToAnimate, int posMax) {
			if (holder == null || cursor == null) {
				return;
			}
			// A position past the row's range, or one the cursor cannot reach, hides the cell and
			// skips all listener setup.
			if (cursorPosition >= posMax || !cursor.moveToPosition(cursorPosition)) {
				holder.layout.setVisibility(View.GONE);
				return;
			}

			holder.layout.setVisibility(View.VISIBLE);
			holder.background.setVisibility(View.VISIBLE);

			int placeHolder = R.drawable.d_photo_hero_v;
			// The request size is at least imageSize (set in onCreate from metro_cell_thumb_sz)
			// and at least the view's current size. Item 0 is also raised to at least the header
			// cell's ui_width by location height.
			int width = Math.max(cursorFragment.imageSize, holder.imageview.getWidth());
			int height = Math.max(cursorFragment.imageSize, holder.imageview.getHeight());
			if (cursorPosition == 0) {
				Resources r = ServiceLocator.get(ASPApplication.class).getResources();
				width = Math.max(r.getDimensionPixelSize(R.dimen.ui_width), width);
				height = Math.max(r.getDimensionPixelSize(R.dimen.list_cell_height_photo_location), height);
			}
			holder.imageview.setContentDescription(CursorUtils.getString(cursor, "_display_name"));

			// The returned container is kept so the hover manager further down can reuse the
			// loaded image.
			ImageContainer container = SlinkImageLoaderSingleton
					.getInstance(getActivity())
					.loadImageFromCursor(cursor, holder.imageview, width, height, 50, android.R.color.transparent, placeHolder);

			// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
			// Check new
			boolean isRecentlyModifiedFile = CursorUtils.isRecentlyModified(cursor, "date_added");
			// The new icon depends on CursorUtils' recency test on date_added.
			if (isRecentlyModifiedFile) {
				holder.newIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newIcon.setVisibility(View.GONE);
			}

			// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
			// Setup location info layout
			if (cursorPosition == 0) {
				holder.locationInfoLayout.setVisibility(View.VISIBLE);
				if (holder.numPhotos != null)
					holder.numPhotos.setText(getResources().getString(R.string.num_photos, cursor.getCount()));

				String country = CursorUtils.getString(cursor, "geo_loc_country");
				String state = CursorUtils.getString(cursor, "geo_loc_province");
				String city = CursorUtils.getString(cursor, "geo_loc_locality");
				String neighborhood = CursorUtils.getString(cursor, "geo_loc_sub_locality");

				// All three lines are hidden first so that text from a recycled header does not
				// remain.
				holder.country_state.setVisibility(View.GONE);
				holder.city.setVisibility(View.GONE);
				holder.neighborhood.setVisibility(View.GONE);

				// Lines are filled from most to least specific, with the country_state view always
				// getting the most specific value. Neighborhood, city and country give
				// neighborhood / city / country; only state and country give state / country; no
				// value at all shows the unknown-location string.
				if (StringUtils.isNotEmpty(neighborhood)) {
					setTextView(holder.country_state, neighborhood);
					if (StringUtils.isNotEmpty(city)) {
						setTextView(holder.city, city);
					} else if (StringUtils.isNotEmpty(state)) {
						setTextView(holder.city, state);
					}

					if (StringUtils.isNotEmpty(country)) {
						setTextView(holder.neighborhood, country);
					}
				} else if (StringUtils.isNotEmpty(city)) {
					setTextView(holder.country_state, city);
					if (StringUtils.isNotEmpty(state)) {
						setTextView(holder.city, state);
						if (StringUtils.isNotEmpty(country)) {
							setTextView(holder.neighborhood, country);
						}
					} else if (StringUtils.isNotEmpty(country)) {
						setTextView(holder.city, country);
					}
				} else if (StringUtils.isNotEmpty(state)) {
					setTextView(holder.country_state, state);
					if (StringUtils.isNotEmpty(country)) {
						setTextView(holder.city, country);
					}
				} else if (StringUtils.isNotEmpty(country)) {
					setTextView(holder.country_state, country);
				} else {
					setTextView(holder.country_state, getResources().getString(R.string.photo_unknow_location));
				}
			}

			// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
			// Setup checkbox
			setupCheckbox(holder, cursorPosition, cursor);

			// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
			// Add ImageOnClickListener
			setImageOnClickListener(holder, cursorPosition, cursor);

			// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
			// Burst shots
			String groupID = CursorUtils.getString(cursor, "group_id");
			// The burst badge needs a group count above 1 and a group_id that is neither null nor
			// "0".
			int count = CursorUtils.getInt(cursor, "_count");

			holder.burst.setVisibility((count > 1) && groupID != null && !"0".equals(groupID) ? View.VISIBLE : View.GONE);

			// In edit mode, long click and hover are removed. Offline items get the stronger
			// 0x99000000 filter and lose their touch listener; otherwise the header keeps its
			// 0x40000000 tint and grid cells have no filter.
			if (PhotoListSecondDepthFragment.this.isEditing()) {
				holder.imageview.setOnLongClickListener(null);
				holder.imageview.setOnHoverListener(null);
				if (isOfflineContent(cursor, cursorPosition)) {
					holder.imageview.setColorFilter(0x99000000);
					holder.background.setColorFilter(0x99000000);

					holder.imageview.setOnTouchListener(null);
				} else {
					if (cursorPosition == 0) {
						holder.imageview.setColorFilter(0x40000000);
						holder.background.setColorFilter(0x40000000);
					} else {
						holder.imageview.setColorFilter(0);
						holder.background.setColorFilter(0);
					}
				}

			} else {
				// In attachment mode no long-click, touch or hover handlers are installed here.
				if (!PhotoListSecondDepthFragment.this.isAttachmentMode()) {
					final Cursor _cursor = cursor;
					// A long click switches the activity to edit mode with this item selected,
					// refreshes the view state and reports the position to the Bluetooth listener.
					holder.imageview.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (isBluRayContent(_cursor, cursorPosition)) {
								setSelectedBluRayContentsArray(cursorPosition);
							}

							((ContentsActivity) getActivity()).getActivityEditMode();
							getContentAdapter().setRowMultiSelected(cursorPosition, true);
							setupViewState();
							setBTMouseClick(cursorPosition);
							return true;
						}
					});

					final ImageView imageview = holder.imageview;
					final ImageView background = holder.background;
					if (cursorPosition == 0) {
						imageview.setColorFilter(0x40000000);
						background.setColorFilter(0x40000000);
					} else {
						holder.imageview.setColorFilter(0);
						holder.background.setColorFilter(0);
					}
					// The long click set above is cleared again for offline items, so they cannot
					// start edit mode.
					if (isOfflineContent(cursor, cursorPosition)) {
						holder.imageview.setOnLongClickListener(null);
					}
					// Darkens the cell while it is pressed or moved and restores the base tint on
					// up or cancel. Returning false lets the click and long-click handlers still
					// receive the event.
					holder.imageview.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_MOVE:
								imageview.setColorFilter(0x60000000);
								background.setColorFilter(0x60000000);
								break;
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
								if (cursorPosition == 0) {
									imageview.setColorFilter(0x40000000);
									background.setColorFilter(0x40000000);
								} else {
									imageview.setColorFilter(0);
									background.setColorFilter(0);
								}
								break;
							}

							return false;
						}
					});

					// Full image dimensions from the cursor go to the hover manager together with
					// the loaded image container.
					int fullWidth = CursorUtils.getInt(cursor, "width");
					int fullHeight = CursorUtils.getInt(cursor, "height");

					ImageHoverManager ihm = new ImageHoverManager(fragment, container, fullWidth, fullHeight);
					holder.imageview.setOnHoverListener(ihm);
				}
			}
		}

		private void setTextView(TextView view, String string) {
			view.setVisibility(View.VISIBLE);
			view.setText(string);
		}

		/**
		 * The checkbox is shown only in edit mode and only for items that are not offline. Its
		 * checked state comes from the adapter's multi-selection, and the inner checkbox mirrors
		 * it.
		 */
		private void setupCheckbox(ViewHolder holder, int cursorPosition, Cursor cursor) {
			if (PhotoListSecondDepthFragment.this.isEditing() && !isOfflineContent(cursor, cursorPosition)) {
				final int pos = cursorPosition;
				final Cursor _cursor = cursor;
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.checkbox.setChecked(cursorFragment.getContentAdapter().isRowMultiSelected(cursorPosition));

				final ImageView innerCheckbox = holder.innerCheckbox;
				innerCheckbox.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);

				// Rebinding an already-checked Blu-ray item records it again if it is missing, so
				// the Blu-ray array stays in step with the selection.
				if (holder.checkbox.isChecked() && isBluRayContent(cursor, cursorPosition)) {
					if (!hasBluRayContentsArray(pos)) {
						setSelectedBluRayContentsArray(pos);
					}
				}

				// A CheckBox toggles itself before onClick runs, so cb.isChecked() is already the
				// new state.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isBluRayContent(_cursor, pos)) {
							setSelectedBluRayContentsArray(pos);
						}
						CheckBox cb = (CheckBox) v;
						cursorFragment.getContentAdapter().setRowMultiSelected(pos, cb.isChecked());
						innerCheckbox.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
						fragment.updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
						setBTMouseClick(pos);
					}
				});
			} else {
				holder.checkbox.setVisibility(View.GONE);
				holder.innerCheckbox.setVisibility(View.GONE);
			}
		}

		/**
		 * Taps behave by mode. In edit mode they toggle selection, ignoring offline items. In
		 * attachment mode they pick the item and return it. Otherwise they pick the item and start
		 * the player, through onPlayerSelectAction when N-screen is supported and through
		 * onPlayAction with play analytics when it is not.
		 */
		private void setImageOnClickListener(ViewHolder holder, final int cursorPosition, Cursor cursor) {
			final Cursor _cursor = cursor;
			final CheckBox cb = holder.checkbox;
			final ImageView innerCb = holder.innerCheckbox;
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getFragment().isEditing()) {
						if (!isOfflineContent(_cursor, cursorPosition)) {
							if (isBluRayContent(_cursor, cursorPosition)) {
								setSelectedBluRayContentsArray(cursorPosition);
							}
							// The checkbox is flipped by hand here because the tap landed on the
							// image, not on the checkbox.
							boolean newChecked = !cb.isChecked();
							cb.setChecked(newChecked);
							innerCb.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
							getContentAdapter().setRowMultiSelected(cursorPosition, newChecked);
							fragment.updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
						}

					} else {
						if (PhotoListSecondDepthFragment.this.isAttachmentMode()) {
							cursorFragment.getContentAdapter().setSingleSelectedRow(cursorPosition);
							innerCb.setVisibility(View.GONE);
							startGetContentActivity();
						} else {
							cursorFragment.getContentAdapter().setSingleSelectedRow(cursorPosition);
							if (ServiceLocator.get(ASPApplication.class).isNScreenSupport()) {
								fragment.onPlayerSelectAction(cursorPosition, 0);
							} else {
								fragment.onPlayAction();
								logAnalyticsDataForPlay(AnalyticsCategory.PLAY_CONTENTS);
							}
							innerCb.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		@Override
		protected int translateAdapterPosToCursorPos(int adapterPos) {
			// Row 0 holds only cursor item 0. With 4 cells, row 3 maps to cursor position 9.
			if (adapterPos == 0) {
				return 0;
			}
			return 1 + mLayoutCellCount * (adapterPos - 1);
		}

		@Override
		protected int translateCursorPosToAdapterPos(int cursorPos) {
			// Integer division: with 4 cells, cursor positions 5 to 8 map to row 2.
			if (cursorPos < 1) {
				// Cursor position 0 and any negative value map to the header row.
				return 0;
			}
			return (cursorPos - 1) / mLayoutCellCount + 1;
		}
	}

	/**
	 * Created in onCreate before any other setup uses it.
	 */
	private ImageAdapter mImageAdapter;

	// set number of cells
	private int mLayoutCellCount = 4;

	/**
	 * Set by onScroll when rows pass faster than 20 per second and cleared by onScrollStateChanged
	 * once scrolling is idle.
	 */
	public boolean mIsFastScrolling = false;

	/**
	 * The sort option, imageSize and the restored selection are set only when getDevice() returns
	 * a device.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageAdapter = new ImageAdapter(this);

		IDevice device = getDevice();
		if (device != null) {
			// Set initial sort order.
			SortType sortType = getSortType(device);
			mImageAdapter.setSortOption(sortType);

			imageSize = getResources().getDimensionPixelSize(R.dimen.metro_cell_thumb_sz);

			// Each saved value is read only when its key is present, so a missing key keeps the
			// value already held.
			if (savedInstanceState != null) {
				// restore the original selection and selection args
				if (savedInstanceState.containsKey(INTENT_ORIG_SELECTION)) {
					origSelection = savedInstanceState.getString(INTENT_ORIG_SELECTION);
				}
				if (savedInstanceState.containsKey(INTENT_ORIG_SELECTION_ARGS)) {
					origSelectionArgs = savedInstanceState.getStringArray(INTENT_ORIG_SELECTION_ARGS);
				}
			}
		}
	}

	/**
	 * Rereads the cell count for the new orientation and redraws, which makes getCount and getView
	 * recompute the rows.
	 */
	@Override
	protected void onOrientationChanged(int oldOrientation, int newOrientation) {
		super.onOrientationChanged(oldOrientation, newOrientation);
		mLayoutCellCount = getResources().getInteger(R.integer.metro_cell_count);
		getContentListAdapter().notifyDataSetChanged(); // resize image size dynamically
	}

	/**
	 * With soft keys, the list gets left and right padding from dimens converted to pixels, plus 3
	 * dp top and bottom.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photo_list_fragment, container, false);
		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		if (ServiceLocator.get(ASPApplication.class).hasSoftKey()) {
			int paddingLeft = UiUtils.convertDptoPixel(getResources().getDimension(R.dimen.photo_frag_softkey_paddingLeft),
					getActivity());
			int paddingRight = UiUtils.convertDptoPixel(getResources().getDimension(R.dimen.photo_frag_softkey_paddingRight),
					getActivity());
			int paddingTop = UiUtils.convertDptoPixel(3, getActivity());
			int PaddingBottom = UiUtils.convertDptoPixel(3, getActivity());
			listView.setPadding(paddingLeft, paddingTop, paddingRight, PaddingBottom);
		}

		prepareSelectAllCell();

		return rootView;
	}

	/**
	 * Search, sort and the file transfer manager are hidden, and refresh appears only when there
	 * is no data.
	 */
	@Override
	protected MenuState isMenuVisible(int menuId, boolean hasData, int totalCount, int editCount, boolean showSendTo) {
		MenuState state;
		switch (menuId) {
		case R.id.ab_item_search_id:
		case R.id.option_sortby:
			state = MenuState.GONE;
			break;
		case R.id.option_refresh:
			state = !hasData ? MenuState.VISIBLE : MenuState.GONE;
			break;
		case R.id.option_file_transfer_manager:
			state = MenuState.GONE;
			break;

		// Send-to shows directly when showSendTo is set and exactly one item is selected;
		// otherwise it falls through to the share rules below.
		case R.id.actionbutton_sendto:
			if (menuId == R.id.actionbutton_sendto && showSendTo && editCount == 1) {
				state = MenuState.VISIBLE;
				break;
			}
			// otherwise the share rules apply
		case R.id.actionbutton_share:
			// Share is hidden for a Blu-ray device or when every selected item is Blu-ray content.
			// A send-to that fell through with showSendTo set is hidden by the next test: for
			// example, showSendTo with two items selected gives GONE.
			if (menuId == R.id.actionbutton_share && (isBluRay || getContentListAdapter().getBluRayContentsCount() == editCount)) {
				state = MenuState.GONE;
			} else if ((showSendTo && menuId != R.id.actionbutton_share) || !hasData || editCount <= 0) {
				state = MenuState.GONE;
			} else {
				state = MenuState.VISIBLE;
			}
			break;

		default:
			state = super.isMenuVisible(menuId, hasData, totalCount, editCount, showSendTo);
			break;
		}

		return state;
	}

	/**
	 * Builds the ORDER BY text for a sort type. The direction is appended only when
	 * includeDescription is true; OLDEST and LOCATION have none, so they sort ascending. LOCATION
	 * orders by four location columns, each with localized collation.
	 */
	private static String getSortFieldName(SortType sortType, boolean includeDescription) {
		String sortOrderField;
		String sortOrderDirection = "";

		switch (sortType) {
		case DATE_ADDED:
			sortOrderField = "date_added";
			sortOrderDirection = " DESC";
			break;

		case RECENTLY_CREATED:
			sortOrderField = "datetaken";
			sortOrderDirection = " DESC";
			break;

		case OLDEST:
			sortOrderField = "datetaken";
			break;

		case LOCATION:
			sortOrderField = "geo_loc_country COLLATE LOCALIZED,geo_loc_province COLLATE LOCALIZED,"
					+ "geo_loc_locality COLLATE LOCALIZED,geo_loc_sub_locality COLLATE LOCALIZED";
			break;

		default:
			throw new IllegalArgumentException("Unknown SortType " + sortType);
		}
		if (includeDescription) {
			sortOrderField += sortOrderDirection;
		}
		return sortOrderField;
	}

	/**
	 * The title keeps its current value when the argument is absent; the subtitle defaults to the
	 * unknown-location string.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		mTitle = getArguments().getString("second_depth_title", mTitle);
		mSubtitle = getArguments().getString("second_depth_subtitle",
				getResources().getString(R.string.photo_unknow_location));

	}

	/**
	 * Logs a photo-tab entry event each time the fragment becomes visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			logAnalyticsDataForPhotoTab(AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
		}
	}

	/**
	 * Hides the hover preview, registers this fragment for scroll events and reapplies the drag
	 * multi-select setup with the current item count.
	 */
	@Override
	public void onStart() {
		super.onStart();
		View hoverPic = getView().findViewById(R.id.photo_list_hover);
		if (hoverPic != null) {
			hoverPic.setVisibility(View.GONE);
		}

		ListView view = getListView();
		view.setOnScrollListener(this);

		if (UiUtils.isMultiSelectionSupported()) {
			if (view != null) {
				setDefaultMultiSelectedListener(view, getContentAdapter().getCount());
			} else {
				logger.error("getListView() returns null. failed to set multi selected listener");
			}
		}
	}

	/**
	 * When the base class does not handle back, it returns to the photo tab by detaching this
	 * second-depth fragment and reports the event as handled.
	 */
	@Override
	protected boolean onBackPressed() {
		boolean handled = super.onBackPressed();

		if (!handled) {
			ContentsActivity activity = (ContentsActivity) getActivity();
			activity.setSelectedTab("photo");
			activity.detachSecondDepth("photo_second");

			handled = true;
		}

		return handled;
	}

	@Override
	protected String getSendToDialogFragValue() {
		return "photo_second";
	}

	/**
	 * Builds the player's adapter from a filtered copy. For all devices it uses the dup_id
	 * best-device grouping; for one device it uses the plain image URI with notifications on that
	 * device's URI. Outside edit mode the single selected row is carried over as an id.
	 */
	@Override
	protected void onPlayAction() {
		SingleMediaTypeContentAdapter playerContentAdapter = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(false);
		IDevice device = getDevice();
		if (device.isAllDevicesDevice()) {
			playerContentAdapter.setUri(ASPMediaStore.Images.Media.getGeneralGroupingUriBestDevice("dup_id"));
			playerContentAdapter.setIdFields(PhotoListFragment.FIELD_IDS_NORMAL_ALL_DEVICES_2ND, PhotoListFragment.FIELD_TYPES_NORMAL);
			playerContentAdapter.setNotificationUri(null, ASPMediaStore.Images.Media.CONTENT_URI);
		} else {
			playerContentAdapter.setUri(ASPMediaStore.Images.Media.CONTENT_URI);
			playerContentAdapter.setIdFields(PhotoListFragment.FIELD_IDS_NORMAL, PhotoListFragment.FIELD_TYPES_NORMAL);
			playerContentAdapter.setNotificationUri(null, ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId()));
			playerContentAdapter.setProjection(null);
		}
		if (!getContentAdapter().isEditing() && getContentAdapter().getSingleSelectedRow() >= 0) {
			if (getContentAdapter().moveToPosition(getContentAdapter().getSingleSelectedRow())) {
				MultiColumnContentId newSingleSelection = getMediaContentAdapter().instantiateId();
				newSingleSelection.setValues(getContentAdapter());
				playerContentAdapter.setSingleSelectedId(newSingleSelection);
			}
		}
		startPlayer(0, null, playerContentAdapter, 0);
	}

	/**
	 * The delete adapter keeps the single selection filter, groups by device_id when asked, and
	 * has no notification URI.
	 */
	@Override
	protected SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean groupByDevice) {
		SingleMediaTypeContentAdapter deleteContentAdapter = (SingleMediaTypeContentAdapter) getContentAdapter()
				.createFilteredAdapter(true/* filterSingleSelection */);
		if (groupByDevice) {
			deleteContentAdapter.setUri(ASPMediaStore.Images.Media.getGeneralGroupingUri("device_id"));
		} else {
			deleteContentAdapter.setUri(ASPMediaStore.Images.Media.CONTENT_URI);
		}
		deleteContentAdapter.setProjection(null);
		deleteContentAdapter.setNotificationUri(null, null);
		deleteContentAdapter.setIdFields(PhotoListFragment.FIELD_IDS_NORMAL, PhotoListFragment.FIELD_TYPES_NORMAL);
		return deleteContentAdapter;
	}

	/**
	 * When a display can be chosen directly, playback starts on it at once through
	 * onDialogDismissed with no adapter. Otherwise a selector dialog opens; if the mini player
	 * reports a remote device, that dialog also lists this device and marks the current remote.
	 */
	@Override
	protected void onChangeDisplayAction() {
		ASPLOG("onOptionsItemSelected: Change Display selected.");
		if (isChangeDisplayAllowed(DeviceType.DEVICE_IMAGEVIEWER)) {
			String dlnaId = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(getDevice(),
					ServiceLocator.get(DataModel.class).getDLNADevicesByType(DeviceType.DEVICE_AVPLAYER));
			if (null != dlnaId) {
				onDialogDismissed(dlnaId, null);
			} else {
				DLNADeviceSelectorFragment dlnaDeviceSelectorFragment = new DLNADeviceSelectorFragment();

				if (StringUtils.isNotBlank(getRemoteDeviceId())) {
					dlnaDeviceSelectorFragment.setShowMyDevice(true);
					dlnaDeviceSelectorFragment.setCurrentRemoteDLNAId(getRemoteDeviceId());
				} else {
					dlnaDeviceSelectorFragment.setShowMyDevice(false);
					dlnaDeviceSelectorFragment.setCurrentRemoteDLNAId(null);
				}
				dlnaDeviceSelectorFragment.setDeviceType(DeviceType.DEVICE_IMAGEVIEWER);

				Bundle bundle = new Bundle();
				bundle.putString("sendto_diag_frag_key", getSendToDialogFragValue());
				dlnaDeviceSelectorFragment.setArguments(bundle);

				dlnaDeviceSelectorFragment.show(getActivity().getFragmentManager(), "dlna_dialog");
			}
		}
	}

	/**
	 * Send-to uses the non-second-depth branch of createExpandedPhotoContentAdapter with the
	 * single selection filtered.
	 */
	@Override
	protected ContentAdapter<?> getSendToContentAdapter() {
		return createExpandedPhotoContentAdapter( /* filterSingleSelection= */true, /* forSecondDepth= */false, /* forDelete= */false,
				/* groupByDevice= */false);
	}

	/**
	 * Chooses URI, id fields, projection and notification URI from the flags and the device. The
	 * notification URI is null for delete, the generic image URI for all devices, and the device's
	 * URI otherwise.
	 */
	private SingleMediaTypeContentAdapter createExpandedPhotoContentAdapter(boolean filterSingleSelection, boolean forSecondDepth, boolean forDelete,
			boolean groupByDevice) {
		final SingleMediaTypeContentAdapter newContentAdapter = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(
				filterSingleSelection);

		String[] projection = null;
		Uri uri;
		String[] idFields;
		Uri notificationUri;
		IDevice device = getDevice();
		boolean allDevices = device.isAllDevicesDevice();
		if(forDelete) {
			notificationUri = null;
		}else if (allDevices) {
			notificationUri = ASPMediaStore.Images.Media.CONTENT_URI;
		} else {
			notificationUri = ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId());
		}
		
		MultiColumnContentId newSingleSelection = null;
		if (forSecondDepth) {
			// Sorting by LOCATION in second depth groups bursts and adds item and device counts to
			// the projection.
			if (mImageAdapter.getSortOption() == SortType.LOCATION) {
				newContentAdapter.setSortOrder("date_added DESC, _id");

				if (allDevices) {
					uri = ASPMediaStore.Images.Media.getGeneralGroupingUriBestDevice("burst_dup_id");
					idFields = PhotoListFragment.FIELD_IDS_NORMAL_ALL_DEVICES;
				} else {
					uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("burst_id");
					idFields = PhotoListFragment.FIELD_IDS_NORMAL_SINGLE_DEVICE;
				}
				projection = new String[] { "*", "COUNT(_id) AS _count", "COUNT(DISTINCT device_id) AS num_devices" };
			} else {
				if (allDevices) {
					idFields = PhotoListFragment.FIELD_IDS_NORMAL_ALL_DEVICES_2ND;
					uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("dup_id");
					projection = new String[] { "*", "COUNT(DISTINCT device_id) AS num_devices" };
				} else {
					idFields = FIELD_IDS_NORMAL;
					uri = ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId());
				}
			}
		} else {
			// For all devices (not delete), rows are grouped by dup_id on the best device, with a
			// per-group device count.
			if (allDevices && !forDelete) {
				idFields = PhotoListFragment.FIELD_IDS_NORMAL_ALL_DEVICES_2ND;
				uri = ASPMediaStore.Images.Media.getGeneralGroupingUriBestDevice("dup_id");
				projection = new String[] { "*", "COUNT(DISTINCT device_id) AS num_devices" };
			} else if (groupByDevice) { 
				idFields = FIELD_IDS_NORMAL;
				uri = ASPMediaStore.Images.Media.getGeneralGroupingUri("device_id");
			} else {
				if (forDelete) {
					idFields = FIELD_IDS_NORMAL;
					uri = ASPMediaStore.Images.Media.CONTENT_URI;
				} else {
					idFields = FIELD_IDS_NORMAL;
					uri = ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId());
				}
			}

			// The single selection is carried only outside edit mode, not for delete, and only in
			// this non-second-depth branch.
			if (!getContentAdapter().isEditing() && getContentAdapter().getSingleSelectedRow() >= 0 && !forDelete) {
				if (getContentAdapter().moveToPosition(getContentAdapter().getSingleSelectedRow())) {
					newSingleSelection = getMediaContentAdapter().instantiateId();
					newSingleSelection.setValues(getContentAdapter());
				}
			}
		}

		newContentAdapter.setProjection(projection);
		newContentAdapter.setIdFields(idFields, FIELD_TYPES_NORMAL);
		newContentAdapter.setUri(uri);
		if (newSingleSelection != null) {
			newContentAdapter.setSingleSelectedId(newSingleSelection);
		}
		newContentAdapter.setNotificationUri(null, notificationUri);

		return newContentAdapter;
	}

	@Override
	protected void onDeleteAction(boolean startInSingleSelectionMode) {
		super.onDeleteAction(startInSingleSelectionMode);
		logAnalyticsDataForDeletePhoto(AnalyticsCategory.DELETE_CONTENTS);
	}

	/**
	 * Titles the context menu with the file name of the single-selected row; if that row cannot be
	 * reached, no title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "onCreateContextMenu::");
		}
		super.onCreateContextMenu(menu, v, menuInfo);

		if (!isAttachmentMode()) {
			// Prepare the context menu...
			if (getContentAdapter().moveToPosition(getContentAdapter().getSingleSelectedRow())) {
				ImageInfo info = ImageInfo.fromCursor(getContentAdapter());
				menu.setHeaderTitle(info.getFileName());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
		// For all devices the data is reloaded here and the event is left unhandled, so super also
		// gets it. For one device a refresh is broadcast and super is skipped.
		case R.id.option_refresh:
			IDevice device = getDevice();
			if (device.isAllDevicesDevice()) {
				setDevicePreviousNetworkMode();
				getCursorBasedContentAdapter().scrollToTopOnDataLoad();
				showLoading(1);
				getContentAdapter().loadData();
			} else {
				showLoadingTimeout(1000);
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

	/**
	 * Measures how long the first visible row took to change. If rows change 40 ms apart, speed is
	 * 1/40 * 1000 = 25, which is above 20, so scrolling counts as fast. Once set, the flag stays
	 * until the list goes idle. Two changes in the same millisecond divide by zero in double
	 * arithmetic, giving infinity, which also counts as fast.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!mIsFastScrolling) {
			if (previousFirstVisibleItem != firstVisibleItem) {
				long currTime = System.currentTimeMillis();
				long timeToScrollOneElementInMillis = currTime - previousEventTime;
				double speed = (1.0 / timeToScrollOneElementInMillis) * 1000.0;

				previousFirstVisibleItem = firstVisibleItem;
				previousEventTime = currTime;

				mIsFastScrolling = speed > 20.0;
			}
		}
	}

	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;

	/**
	 * Redraws once after a fast scroll ends.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			if (mIsFastScrolling) {
				mIsFastScrolling = false;
				mImageAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * With no items, drag blocking is off and the listener is removed. Otherwise a listener
	 * collects the rows passed during a drag and, when the drag stops, toggles every cell whose
	 * computed rectangle meets the drag rectangle.
	 */
	@Override
	protected void setDefaultMultiSelectedListener(ListView listView, int innerCount) {
		if (innerCount == 0) {
			TwMultiSelect.setEnableDragBlock(listView, false);
			TwMultiSelect.setListener(listView, null);
		} else {
			final ListView list = listView;
			TwMultiSelect.setEnableDragBlock(listView, true);
			TwMultiSelect.setListener(listView, new TwMultiSelect.Listener() {

				// The orientation captured at drag start; if it differs at stop, the collected
				// rows are dropped.
				int orientation = -1;
				ArrayList<Integer> mDragSelectedItemArray = new ArrayList<Integer>();
				int mStartX = 0;
				int mStartY = 0;
				int mEndX = 0;
				int mEndY = 0;
				Rect cellHeaderRect = new Rect();
				Rect cellRect = new Rect();

				// Only the left edge, width and height of these rectangles are used later.
				private void calculateRect() {
					cellHeaderRect.set(getResources().getDimensionPixelSize(R.dimen.metro_frag_padding_left), 0,
							getResources().getDimensionPixelSize(R.dimen.ui_width),
							getResources().getDimensionPixelSize(R.dimen.list_cell_height_photo_location));

					cellRect.set(getResources().getDimensionPixelSize(R.dimen.metro_frag_padding_left), 0,
							getResources().getDimensionPixelSize(R.dimen.metro_cell_small),
							getResources().getDimensionPixelSize(R.dimen.metro_cell_small));
				}

				@Override
				public void onTwMultiSelected(AdapterView<?> parent, View view, int position, long id, boolean isShiftPressed,
						boolean isSPenSelection, boolean isChecked) {
					addDragItemToListArray(parent, view, position, id);
				}

				// Converts the start y into list content coordinates: scroll = -top of first child
				// + header height + (first visible - 1) * cell height when the header is scrolled
				// off. With the first visible row at 3 and its top at -20, the offset is 20 +
				// header + 2 * cell.
				@Override
				public void OnTwMultiSelectStart(int x, int y) {

					// Record the start point of the selection
					if (getActivity() != null)
						orientation = UiUtils.getScreenOrientation(getActivity());

					calculateRect();

					View c = list.getChildAt(0);
					int position = list.getFirstVisiblePosition();
					int wholeImageHeight = 0;
					int padding = 0;
					// if first item is image (not header) then add header height
					if (position != 0) {
						wholeImageHeight = cellHeaderRect.height();
						// Add images height (rows count - 1) * image heigh;
						padding = (position - 1) * cellRect.height();
					}

					int scrolly = -c.getTop() + wholeImageHeight + padding;

					mStartX = x;
					mStartY = y + scrolly;
				}

				// Applies the same conversion as at drag start to the end point, then resolves the
				// selection.
				@Override
				public void OnTwMultiSelectStop(int x, int y) {

					// Add the end point of the select scope
					if (getActivity() != null) {
						if (orientation != UiUtils.getScreenOrientation(getActivity())) {
							mDragSelectedItemArray.clear(); // Clearing the selection array
							return;
						}
					}

					View c = list.getChildAt(0);
					int position = list.getFirstVisiblePosition();
					int wholeImageHeight = 0;
					int padding = 0;
					int scrolly = -c.getTop();
					// if first item is image (not header) then add header height
					if (position != 0) {
						wholeImageHeight = cellHeaderRect.height();
						// Add images height (rows count - 1) * image heigh;
						padding = (position - 1) * cellRect.height();
					}
					scrolly += wholeImageHeight + padding;

					mEndX = x;
					mEndY = y + scrolly;

					setSelectContents();
				}

				// Each cell's rectangle is rebuilt from fixed dimensions: row 0 is the header
				// rectangle, and cell i of row r has left = left edge + i * width and top = header
				// height + (r - 1) * cell height. Online cells that intersect are toggled; the
				// first toggle enters edit mode, and the list reloads only if something changed.
				private void setSelectContents() {
					boolean isChangedCheckStatus = false;
					int minX = Math.min(mStartX, mEndX);
					int maxX = Math.max(mStartX, mEndX);
					int minY = Math.min(mStartY, mEndY);
					int maxY = Math.max(mStartY, mEndY);

					for (Integer mDragSelectedItem : mDragSelectedItemArray) {
						int baseCursorPos = 0;
						int posMax;
						if (mDragSelectedItem == 0) {
							posMax = Math.min(getContentAdapter().getCount(), 1);
						} else {
							// Uses the same row-to-cursor formula as getView.
							baseCursorPos = 1 + mLayoutCellCount * mDragSelectedItem - mLayoutCellCount;
							posMax = Math.min(getContentAdapter().getCount(), baseCursorPos + mLayoutCellCount);
						}

						// For row 0, posMax is at most 1, so only cell 0 is considered.
						for (int cellIndex = 0; cellIndex < mLayoutCellCount; cellIndex++) {
							int innerPos = baseCursorPos + cellIndex;
							if (innerPos >= posMax) {
								continue;
							}

							Rect rectanglePenSelection = new Rect(minX, minY, maxX, maxY);
							Rect rectangleItem = null;
							if (innerPos == 0) {
								rectangleItem = new Rect();
								rectangleItem.left = cellHeaderRect.left;
								rectangleItem.right = cellHeaderRect.left + cellHeaderRect.width();
								rectangleItem.top = cellHeaderRect.top;
								rectangleItem.bottom = cellHeaderRect.top + cellHeaderRect.height();

							} else {
								rectangleItem = new Rect();
								rectangleItem.left = cellRect.left + cellRect.width() * cellIndex;
								rectangleItem.right = rectangleItem.left + cellRect.width();

								rectangleItem.top = cellHeaderRect.height() + (mDragSelectedItem - 1) * cellRect.height();
								rectangleItem.bottom = rectangleItem.top + cellRect.height();
							}
							boolean isOfflineContent = false;
							// Offline items are checked only for the all-devices device; on a
							// single device every cell counts as online.
							if (getDevice().isAllDevicesDevice()) {
								Cursor cursor = getContentAdapter();
								isOfflineContent = getContentListAdapter().isOfflineContent(cursor, innerPos);
							}

							if (Rect.intersects(rectanglePenSelection, rectangleItem)) {

								if (!isOfflineContent) {
									isChangedCheckStatus = true;
									if (!isEditing()) {
										((ContentsActivity) getActivity()).getActivityEditMode();
										setupViewState();
									}

									if (getContentAdapter().isRowMultiSelected(innerPos)) {
										getContentAdapter().setRowMultiSelected(innerPos, false);
									} else {
										getContentAdapter().setRowMultiSelected(innerPos, true);
									}
									updateSelection(getContentAdapter().getNumRowsMultiSelected(), getContentAdapter().isAllSelected());
								}
							}
						}
					}

					if (isChangedCheckStatus) {
						getContentListAdapter().reloadListView(true);
					}
					mDragSelectedItemArray.clear(); // Clearing the selection array
				}

				/*
				 * Add item to the array or delete if it is already exists in the array.
				 */
				private void addDragItemToListArray(AdapterView<?> parent, View view, int position, long id) {
					// A row reported twice, as when dragging back over it, is removed. remove(new
					// Integer) removes by value, not by index.
					if (mDragSelectedItemArray.contains(position))
						mDragSelectedItemArray.remove(new Integer(position));
					else
						mDragSelectedItemArray.add(position);
				}
			});
		}
	}

	/**
	 * Starts from the original selection every time, so repeated filters do not nest. Names are
	 * filtered with an escaped LIKE-style clause, the sort is always DATE_ADDED descending, and
	 * the method returns true when any setter reports a change.
	 */
	@Override
	protected boolean prepareContentAdapter(String filter) {
		boolean justGetChanged = false;

		String escapedFilter = UiUtils.createEscapedSelection("_display_name", filter);
		ASPLOG("prepareContentAdapter: q=" + escapedFilter);
		String selection = origSelection;
		String[] selArgs = origSelectionArgs;
		if (escapedFilter != null) {
			if (StringUtils.isNotEmpty(selection)) {
				selection = "(" + selection + ") AND (" + escapedFilter + ")";
			} else {
				selection = escapedFilter;
			}

			// ArrayUtils.add on a null array yields a one-element array.
			selArgs = ArrayUtils.add(selArgs, UiUtils.createEscapedSelectionArg(filter));
		}

		SingleMediaTypeContentAdapter newContentAdapter = getMediaContentAdapter();
		justGetChanged |= newContentAdapter.setSelection(selection);
		justGetChanged |= newContentAdapter.setSelectionArgs(selArgs);
		justGetChanged |= newContentAdapter.setSortOrder(getSortFieldName(SortType.DATE_ADDED, /* includeDescription= */true));

		// Only RECENTLY_CREATED uses a section adapter. It is created once, grouped by date taken
		// and filtered to the current device when there is one; its projection is recomputed on
		// each call.
		if (mImageAdapter.getSortOption() != SortType.RECENTLY_CREATED) {
			newContentAdapter.setSectionContentAdapter(null);
		} else {
			AspReadLockableSectionContentAdapter sectionContentAdapter = (AspReadLockableSectionContentAdapter) newContentAdapter
					.getSectionContentAdapter();
			if (sectionContentAdapter == null) {
				sectionContentAdapter = new AspReadLockableSectionContentAdapter("date_code", 3);

				sectionContentAdapter.initContext(getActivity());

				sectionContentAdapter.setUri(ASPMediaStore.Images.Media.getGroupByDateTakenUri());
				String sectionSelection = null;
				String[] sectionSelArgs = null;
				if (getDevice() != null) {
					sectionSelection = "device_id=?";
					sectionSelArgs = new String[] { Integer.toString(getDevice().getId()) };
				}
				sectionContentAdapter.setSelection(sectionSelection);
				sectionContentAdapter.setSelectionArgs(sectionSelArgs);
				sectionContentAdapter.setSortOrder("date_code DESC");
				newContentAdapter.setSectionContentAdapter(sectionContentAdapter);
			}
			// photos taken before the first day of this month last year are grouped by month only
			final Calendar fakeNow = Calendar.getInstance();
			fakeNow.setTimeInMillis(System.currentTimeMillis());
			fakeNow.set(fakeNow.get(Calendar.YEAR) - 1, fakeNow.get(Calendar.MONTH), 1, 0, 0, 0);
			fakeNow.set(Calendar.MILLISECOND, 0);
			// The %% sequences survive String.format as % for strftime, and Locale.US keeps the
			// millisecond number in plain ASCII digits.
			final String[] dateProjection = {
					String.format(Locale.US,
							"CASE WHEN datetaken IS NULL THEN '' WHEN datetaken<=0 THEN '' WHEN datetaken<%d THEN strftime('%%Y-%%m-00',datetaken/1000, 'unixepoch', 'localtime') ELSE strftime('%%Y-%%m-%%d',datetaken/1000,'unixepoch','localtime') END AS date_code",
							fakeNow.getTimeInMillis()), "COUNT(_id) AS _count" };

			justGetChanged |= sectionContentAdapter.setProjection(dateProjection);
		}
		return justGetChanged;
	}

	/**
	 * Index 0 is DATE_ADDED and index 1 is RECENTLY_CREATED or OLDEST; LOCATION falls back to 0.
	 */
	@Override
	protected void setSortByChoiceList(SortByDialogValues setValues) {
		if (isWebStorage) {
			setValues.sortByChoiceList = R.array.photo_sortby_options_web;
		} else {
			setValues.sortByChoiceList = R.array.photo_sortby_options;
		}
		switch (mImageAdapter.getSortOption()) {
		case DATE_ADDED:
			setValues.sortByCurrentSelection = 0;
			break;

		case RECENTLY_CREATED:
		case OLDEST:
			setValues.sortByCurrentSelection = 1;
			break;

		default:
			setValues.sortByCurrentSelection = 0;
			break;
		}
	}

	/**
	 * Index 1 means OLDEST on web storage and RECENTLY_CREATED elsewhere, matching the two choice
	 * lists; both log the same analytics code. Other indexes do nothing.
	 */
	@Override
	protected void onSortByChoiceMade(int whichOption) {
		switch (whichOption) {
		case 0:
			ASPLOG("onOptionsItemSelected: Sort option date_mod selected.");
			mImageAdapter.setSortOptionAndReload(SortType.DATE_ADDED);

			AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SORT_OPTIONS, AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_PHOTO_TAB);
			break;
		case 1:
			if (isWebStorage) {
				ASPLOG("onOptionsItemSelected: Sort option oldest selected.");
				mImageAdapter.setSortOptionAndReload(SortType.OLDEST);
			} else {
				ASPLOG("onOptionsItemSelected: Sort option recent selected.");
				mImageAdapter.setSortOptionAndReload(SortType.RECENTLY_CREATED);
			}

			AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SORT_OPTIONS, AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_CREATED_PHOTO_TAB);
			break;
		}
	}

	/**
	 * Records the passed adapter's selection as the original so that prepareContentAdapter can
	 * rebuild filtered selections from it.
	 */
	@Override
	protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
		final SingleMediaTypeContentAdapter contentAdapter = getArguments().getParcelable("mfl_CONTENT_ADAPTER");
		if (contentAdapter != null) {
			origSelection = contentAdapter.getSelection();
			origSelectionArgs = contentAdapter.getSelectionArgs();
		}
		return contentAdapter;
	}

	/**
	 * Filled from the arguments adapter or from saved state, and written back in
	 * onSaveInstanceState.
	 */
	private String origSelection = null;
	private String[] origSelectionArgs = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(INTENT_ORIG_SELECTION, origSelection);
		outState.putStringArray(INTENT_ORIG_SELECTION_ARGS, origSelectionArgs);
	}

	@Override
	protected SPCUtils.SORT getSPCPlayerSortType() {
		return SPCUtils.SORT.DESC_DATE;
	}

	/**
	 * Acts only for PLAY_CONTENTS. Web storage returns right after its transport event, so no
	 * physical-type event follows; other cases then add a PC or non-local event.
	 */
	void logAnalyticsDataForPlay(AnalyticsCategory analyticsCategory) {
		logger.trace("::logAnalyticsDataForChangePlayer() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
		if (getDevice() != null && analyticsCategory.equals(AnalyticsCategory.PLAY_CONTENTS)) {
			switch (getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_PHOTO_CURRENT_DEVICE);
				break;
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_PHOTO_STORAGE);
				return;
			case SLINK:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
				break;
			default:
				break;
			}
			if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_PHOTO_PC);
			} else if (!getDevice().isLocalDevice()) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_PHOTO_NOT_CURRENT_NOT_PC);
			}
		}
	}

	/**
	 * Logs one event by transport type; unknown types log nothing.
	 */
	void logAnalyticsDataForDeletePhoto(AnalyticsCategory analyticsCategory) {
		logger.trace("::logAnalyticsDataForDeletePhoto() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
		if (getDevice() != null) {
			switch (getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_PHOTO_CURRENT_DEVICE);
				break;
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_PHOTO_STORAGE);
				break;
			case SLINK:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Logs only when the source is the local device, split by whether the target is web storage.
	 */
	@Override
	protected void logAnalyticsDataForSending(AnalyticsCategory analyticsCategory, IDevice targetDevice) {
		logger.trace("::logAnalyticsDataForSending() : analyticsCategory:{} targetDevice:{} device:{}", analyticsCategory, targetDevice, getDevice());
		if (getDevice() != null && targetDevice != null) {
			if (getDevice().isLocalDevice()) {
				if (targetDevice.getDeviceTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE)) {
					AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_STORAGE);
				} else {
					AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE);
				}
			}
		}
	}

	/**
	 * Logs a transport event and then at most one physical-type event, chosen in this order: all
	 * devices, PC, another phone, tablet, SPC, Blu-ray.
	 */
	void logAnalyticsDataForPhotoTab(AnalyticsCategory analyticsCategory) {
		logger.trace("::logAnalyticsDataForPhotoTab() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
		if (getDevice() != null) {
			switch (getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_CURRENT_DEVICE);
				break;
			case WEB_STORAGE:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_STORAGE);
				break;
			case SLINK:
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_NOT_CURRENT_DEVICE);
				break;
			default:
				break;
			}
			if (getDevice().isAllDevicesDevice()) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_ALL_CONTENT_VIEW);
			} else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_PC);
			} else if (!getDevice().isLocalDevice()
					&& (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE || getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_OTHER_SMARTPHONE);
			} else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_TABLET);
			} else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_HOME_SYNC);
			} else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
				AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_PHOTO_TAB_BD);
			}
		}
	}

	/**
	 * Starts playback on the chosen display with the adapter from the dialog, which is null on the
	 * direct path from onChangeDisplayAction.
	 */
	@Override
	public void onDialogDismissed(String dlnaDeviceId, SingleMediaTypeContentAdapter contentAdapter) {
		Log.d(TAG, "onChangeDisplayAction: onDialogDismissed: dlnaDeviceId: " + dlnaDeviceId);
		startPlayer(0, dlnaDeviceId, contentAdapter, null, 0);
	}

	/**
	 * Handled like a back press, so the fragment leaves second depth when the base class does not
	 * handle it.
	 */
	@Override
	public void onDialogError() {
		onBackPressed();
	}

	@Override
	public void onDialogCanceled() {
		Log.d(TAG, "onChangeDisplayAction: onDialogCancelled invoked.");
	}

	/**
	 * Null when the embedded player is not installed.
	 */
	private String getRemoteDeviceId() {
		if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
			return ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController").getNotificationMiniPlayer()
					.getRemoteDeviceID();
		}
		return null;
	}

	/**
	 * Converts a cursor position to the row and column reported to the Bluetooth listener.
	 * Position 0 is (0, 0); with 4 cells, position 6 gives row (5 / 4) + 1 = 2 and column 5 % 4 =
	 * 1.
	 */
	private void setBTMouseClick(int pos) {
		OnBTActivityListener listener = ((ContentsActivity) getActivity()).mBTListener;

		if (listener != null) {

			int posiY = pos;
			int posiX = 0;

			if (pos > 0) {
				posiY = (pos - 1) / mLayoutCellCount + 1;
				posiX = (pos - 1) % mLayoutCellCount;
			}

			listener.onMouseClick(PhotoListSecondDepthFragment.this, mImageAdapter, posiY, posiX);
		}
	}

}
