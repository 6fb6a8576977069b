/*
 * Builds a search filter panel with three groups of toggle buttons (media type, date window and
 * location) and reports the current choice through FilterListener. Two content adapters feed it:
 * one lists image locations grouped by place, the other returns the newest date_added across all
 * files. onDataLoaded routes each result to setLocationFilterLayout or setDateFilterLayout, and
 * onClick decodes a button's view id into its group and index. The three filter fields are the
 * shared state; they are saved and restored through the instance Bundle. Adapters are built in
 * onCreate, given a context and listener in onActivityCreated, paused and resumed in onStop and
 * onStart, and destroyed in onDestroy.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SearchAllContentFilterFragment extends Fragment implements View.OnClickListener, ContentAdapter.ContentAdapterListener {

	/**
	 * Base view ids: each button gets base + index, so onClick treats ids 100–999 as media type,
	 * 1000–9999 as date and the rest as location, then subtracts the base; the "yesterday" button,
	 * for example, becomes 1002.
	 */
	private static final int CONTENTS_ID = 100;
	private static final int DATE_ID = 1000;
	private static final int LOCATION_ID = 10000;

	private static final String SAVE_STATE_DATE_FILTER = "DATE_FILTER";
	private static final String SAVE_STATE_MEDIA_TYPE_FILTER = "MEDIA_TYPE_FILTER";
	private static final String SAVE_STATE_LOCATION_FILTER = "LOCATION_FILTER";

	/**
	 * Date filter values are indexes into dateTextViews and into the window array built in
	 * refreshDateFilterButtons; -1 means no date filter.
	 */
	public static final int DATE_FILTER_30_DAYS = 0;
	public static final int DATE_FILTER_7_DAYS = 1;
	public static final int DATE_FILTER_YESTERDAY = 2;
	public static final int DATE_FILTER_TODAY = 3;
	public static final int DATE_FILTER_NONE = -1;

	private enum ButtonState {
		DISABLED, NORMAL, SELECTED
	}

	/**
	 * mediaType and datesToShow are button indexes or -1; locations is null whenever location
	 * filtering does not apply to the chosen media type.
	 */
	public interface FilterListener {
		/**
		 * Called when something is filtered/un-filtered
		 * 
		 * @param mediaType
		 * @param datesToShow
		 * @param locations
		 */
		public void onFilterChanged(int mediaType, int datesToShow, Set<String> locations);
	}

	private final TextView[] contentsTextViews = new TextView[4];
	private final TextView[] dateTextViews = new TextView[4];
	/**
	 * Kept parallel to mAllLocations: entry i of both lists is the same button, whose view id is
	 * LOCATION_ID + i.
	 */
	private final List<TextView> locationTextViews = new ArrayList<TextView>();

	/**
	 * Newest date_added in milliseconds; -1 until the max-date query returns, which keeps every
	 * date window enabled.
	 */
	private long mMaxDate = -1;

	private int mDateFilter = DATE_FILTER_NONE;
	/**
	 * Index into contentsTextViews, with -1 (the DATE_FILTER_NONE value) meaning no media type
	 * filter.
	 */
	private int mMediaTypeFilter = DATE_FILTER_NONE;
	/**
	 * Selected location names; they survive list rebuilds and are dropped only when a loaded list
	 * no longer contains them.
	 */
	private final HashSet<String> mFilteredLocations = new HashSet<String>();
	/**
	 * Location names in display order, with no duplicates, as last read from the location adapter.
	 */
	private final ArrayList<String> mAllLocations = new ArrayList<String>();

	private FilterListener mFilterListener = null;

	private SingleMediaTypeContentAdapter mMaxDateAdapter = null;
	private SingleMediaTypeContentAdapter mLocationAdapter = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start empty so the set holds only the locations restored from the Bundle, if any.
		mFilteredLocations.clear();

		if (savedInstanceState != null) {
			mDateFilter = savedInstanceState.getInt(SAVE_STATE_DATE_FILTER, DATE_FILTER_NONE);
			mMediaTypeFilter = savedInstanceState.getInt(SAVE_STATE_MEDIA_TYPE_FILTER, DATE_FILTER_NONE);

			// Locations are stored in the Bundle as a string array and turned back into a set
			// here.
			final String[] locationFilterList = savedInstanceState.getStringArray(SAVE_STATE_LOCATION_FILTER);
			if (locationFilterList != null) {
				for (final String location : locationFilterList) {
					mFilteredLocations.add(location);
				}
			}
		}

		// location adapter
		mLocationAdapter = new SingleMediaTypeContentAdapter();
		// Groups images by location and sorts by country, province, locality, then sub-locality
		// with localized collation, which sets the order of the location buttons; the image
		// content URI is given for change notifications.
		mLocationAdapter.setUri(ASPMediaStore.Images.Media.getGroupByLocationUri());
		mLocationAdapter.setSortOrder("geo_loc_country COLLATE LOCALIZED,"
				+ "geo_loc_province COLLATE LOCALIZED,"
				+ "geo_loc_locality COLLATE LOCALIZED,"
				+ "geo_loc_sub_locality COLLATE LOCALIZED");
		mLocationAdapter.setNotificationUri(null, ASPMediaStore.Images.Media.CONTENT_URI);

		// max date adapter
		mMaxDateAdapter = new SingleMediaTypeContentAdapter();
		// Returns one row: column 0 is _id and column 1 is the newest date_added, which
		// setDateFilterLayout reads by position.
		mMaxDateAdapter.setUri(ASPMediaStore.Files.CONTENT_URI);
		mMaxDateAdapter.setProjection(new String[] {
				"_id",
				"MAX(date_added) AS date_added"
		});

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View main = inflater.inflate(R.layout.search_filter_layout, container, false);

		int[] cellIds = {
				R.id.photo_cell,
				R.id.music_cell,
				R.id.video_cell,
				R.id.doc_cell
		};

		int[] stringIds = {
				R.string.list_photo,
				R.string.music_tab,
				R.string.video_tab,
				R.string.common_doc_tab
		};

		// Photo, music, video and document cells get ids 100–103 in that order; index 0 is the
		// photo cell that canFilterLocations checks for.
		setupTextViewArray(main, contentsTextViews, cellIds, stringIds, CONTENTS_ID);

		cellIds = new int[] {
				R.id.month_cell,
				R.id.week_cell,
				R.id.yesterday_cell,
				R.id.today_cell
		};

		stringIds = new int[] {
				R.string.search_filter_past_thirty_days,
				R.string.search_filter_past_seven_days,
				R.string.search_filter_yesterday,
				R.string.search_filter_today
		};

		// Date cells get ids 1000–1003, in the same order as the DATE_FILTER_* constants.
		setupTextViewArray(main, dateTextViews, cellIds, stringIds, DATE_ID);

		return main;
	}

	/**
	 * Each cell layout holds a TextView with id filter_cell; it is relabeled and given base + i as
	 * its new id. The loop runs dateTextViews.length (four) times, so every array passed in must
	 * hold at least four cells.
	 */
	private void setupTextViewArray(final View main, final TextView[] array, final int[] cellIds, final int[] stringIds, final int baseId) {
		for (int i = 0; i < dateTextViews.length; i++) {
			array[i] = (TextView) main.findViewById(cellIds[i]).findViewById(R.id.filter_cell);
			array[i].setText(stringIds[i]);
			array[i].setId(baseId + i);
			array[i].setOnClickListener(this);
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapters need the activity as context, which is available from this point; a true
		// result from registerListener triggers the first load.
		mLocationAdapter.initContext(getActivity());
		if (mLocationAdapter.registerListener(this, 5000, 0)) {
			mLocationAdapter.loadData();
		}

		mMaxDateAdapter.initContext(getActivity());
		if (mMaxDateAdapter.registerListener(this, 5000, 0)) {
			mMaxDateAdapter.loadData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restyle buttons from the restored filters before any data arrives, and draw the location
		// rows from whatever the adapter holds now.
		refreshDateFilterButtons();
		refreshMediaTypeFilterButtons();

		setLocationFilterLayout(mLocationAdapter);

		// A true result from resuming notifications triggers a reload of that adapter.
		if (mLocationAdapter.resumeDataSetChangedNotifications(this)) {
			mLocationAdapter.loadData();
		}

		if (mMaxDateAdapter.resumeDataSetChangedNotifications(this)) {
			mMaxDateAdapter.loadData();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Change notifications are paused while the fragment is stopped and resumed in onStart.
		mLocationAdapter.pauseDataSetChangedNotifications(this);
		mMaxDateAdapter.pauseDataSetChangedNotifications(this);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVE_STATE_DATE_FILTER, mDateFilter);
		outState.putInt(SAVE_STATE_MEDIA_TYPE_FILTER, mMediaTypeFilter);

		// convert to list of strings to save in a bundle
		final String[] locationList = new String[mFilteredLocations.size()];
		int i = 0;
		for (final String location : mFilteredLocations) {
			locationList[i++] = location;
		}
		outState.putStringArray(SAVE_STATE_LOCATION_FILTER, locationList);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// location adapter
		mLocationAdapter.deregisterListener(this);
		mLocationAdapter.destroy();

		// max date adapter
		mMaxDateAdapter.deregisterListener(this);
		mMaxDateAdapter.destroy();
	}

	@Override
	public void onDataLoaded(final ContentAdapter<?> adapter) {
		// Results are routed by adapter identity; the max-date adapter is handed to
		// setDateFilterLayout as a Cursor.
		if (adapter == mLocationAdapter) {
			setLocationFilterLayout(adapter);
		} else if (adapter == mMaxDateAdapter) {
			setDateFilterLayout(adapter);
		}
	}

	@Override
	public void onDataSetInvalidated(final ContentAdapter<?> adapter) {
		// no-op
	}

	@Override
	public void onDataSetChanged(final ContentAdapter<?> adapter) {
		// A changed data set is reloaded, which comes back through onDataLoaded.
		adapter.loadData();
	}

	@Override
	public void onLoadFailed(final ContentAdapter<?> adapter) {
	}

	public void setFilterListener(final FilterListener listener) {
		mFilterListener = listener;
	}

	/**
	 * Returns true only when the selected date window became unusable and was cleared, so the
	 * caller knows to notify the listener.
	 */
	private boolean refreshDateFilterButtons() {
		boolean changed = false;
		final long todayTime = getTodayTime();
		// Window starts measured back from midnight today: 30 days, 7 days, 1 day and 0; "past 7
		// days" starts at midnight minus 604,800,000 ms.
		final long[] dateCalcs = new long[] {
				(todayTime - (30 * 24 * 60 * 60 * 1000L)),
				(todayTime - (7 * 24 * 60 * 60 * 1000L)),
				(todayTime - (24 * 60 * 60 * 1000L)),
				todayTime
		};

		for (int i = 0; i < dateTextViews.length; i++) {
			// A window is usable only if it starts before the newest item's date_added. If the
			// newest item is from yesterday, "today" is disabled. Until the newest date has been
			// loaded (mMaxDate < 0), every window counts as usable.
			final boolean canShow = (mMaxDate < 0 || dateCalcs[i] < mMaxDate);

			ButtonState textStyle = ButtonState.NORMAL;
			// A selected window that can no longer be shown is dropped, not left selected on a
			// disabled button.
			if (i == mDateFilter) {
				if (!canShow) {
					mDateFilter = DATE_FILTER_NONE;
					changed = true;
				} else {
					textStyle = ButtonState.SELECTED;
				}
			}
			if (!canShow) {
				textStyle = ButtonState.DISABLED;
			}

			setTextStyle(dateTextViews[i], textStyle);
		}
		return changed;
	}

	private void refreshMediaTypeFilterButtons() {
		for (int i = 0; i < contentsTextViews.length; i++) {
			setTextStyle(contentsTextViews[i], (i == mMediaTypeFilter) ? ButtonState.SELECTED : ButtonState.NORMAL);
		}
	}

	/**
	 * The location set is a shallow copy, so the listener cannot change the fragment's own set; it
	 * is null when location filtering is off.
	 */
	private void notifyFilterListener() {
		if (mFilterListener != null) {
			Set<String> filteredLocations = null;
			if (canFilterLocations()) {
				filteredLocations = (Set<String>) mFilteredLocations.clone();
			}
			mFilterListener.onFilterChanged(mMediaTypeFilter, mDateFilter, filteredLocations);
		}
	}

	/**
	 * Location filtering applies only when no media type is chosen or when index 0, the photo
	 * cell, is chosen.
	 */
	private boolean canFilterLocations() {
		return mMediaTypeFilter == DATE_FILTER_NONE || mMediaTypeFilter == 0;
	}

	private void setDateFilterLayout(final Cursor cursor) {

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// date_added is in seconds and is scaled to milliseconds to compare with Calendar
				// times, so 86,400 becomes 86,400,000.
				final long newMax = cursor.getLong(1) * 1000;
				// Buttons are restyled only when the newest date changes, and the listener is told
				// only if a selected window was cleared.
				if (newMax != mMaxDate) {
					mMaxDate = newMax;
					if (refreshDateFilterButtons()) {
						notifyFilterListener();
					}
				}
			}
		}
	}

	/**
	 * Rebuilds mAllLocations from the adapter rows. changeList starts as the previous list, and
	 * each name found removes itself; any name missing from it marks the list changed, and any
	 * name left over was dropped.
	 */
	private void setLocationFilterLayout(final ContentAdapter<?> adapter) {
		boolean listChanged = false;
		boolean selectionChanged = false;
		final boolean dataLoaded = adapter.isDataLoaded();

		final HashSet<String> changeList = new HashSet<String>(mAllLocations);
		mAllLocations.clear();

		if (adapter != null) {
			if (adapter.getCount() > 0) {
				adapter.moveToFirst();
				do {
					final String country = CursorUtils.getString(adapter, "geo_loc_country");
					final String state = CursorUtils.getString(adapter, "geo_loc_province");
					final String city = CursorUtils.getString(adapter, "geo_loc_locality");
					final String neighborhood = CursorUtils.getString(adapter, "geo_loc_sub_locality");

					// Each row adds the finer names first (neighborhood, city, state, then
					// country); the contains checks keep a name that repeats across rows, such as
					// a shared country, to a single button.
					if (StringUtils.isNotEmpty(neighborhood)) {
						if (!changeList.remove(neighborhood)) listChanged = true;
						if (!mAllLocations.contains(neighborhood)) mAllLocations.add(neighborhood);
					}
					if (StringUtils.isNotEmpty(city)) {
						if (!changeList.remove(city)) listChanged = true;
						if (!mAllLocations.contains(city)) mAllLocations.add(city);
					}
					if (StringUtils.isNotEmpty(state)) {
						if (!changeList.remove(state)) listChanged = true;
						if (!mAllLocations.contains(state)) mAllLocations.add(state);
					}
					if (StringUtils.isNotEmpty(country)) {
						if (!changeList.remove(country)) listChanged = true;
						if (!mAllLocations.contains(country)) mAllLocations.add(country);
					}

				} while (adapter.moveToNext());
			}
		}
		// Names left in changeList were present before but are gone now, which also forces a
		// rebuild.
		listChanged |= changeList.size() > 0;

		if (dataLoaded) {
			// We only want to make selections if the data is loaded,
			// otherwise when the data IS loaded, it'll be missing in the HashSet
			// because it hasn't been loaded yet.
			// If the data IS loaded, mark the selection as changed if an item in the location filter
			// list was removed from the list of valid locations.
			for (final String notFound : changeList) {
				if (mFilteredLocations.contains(notFound)) {
					selectionChanged = true;
					mFilteredLocations.remove(notFound);
				}
			}
		}

		final LinearLayout row1 = (LinearLayout) getView().findViewById(R.id.filter_location_row1);
		final LinearLayout row2 = (LinearLayout) getView().findViewById(R.id.filter_location_row2);
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (listChanged) {
			// rebuild list
			final LinearLayout filter_location_layout = (LinearLayout) getView().findViewById(R.id.filter_location_layout);
			final ViewGroup.LayoutParams params = filter_location_layout.getLayoutParams();
			// One row's height, doubled once there is more than one location, because the buttons
			// alternate between two rows.
			params.height = getResources().getDimensionPixelSize(R.dimen.search_filter_item_height);

			if (mAllLocations.size() > 1) {
				params.height = getResources().getDimensionPixelSize(R.dimen.search_filter_item_height_x2);
			}
			filter_location_layout.setLayoutParams(params);

			row1.removeAllViews();
			row2.removeAllViews();
			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.VISIBLE);

			locationTextViews.clear();
			// Location buttons are built disabled when the current media type excludes location
			// filtering.
			final boolean disabled = !canFilterLocations();

			if (mAllLocations.size() > 0) {
				int i = 0;
				for (final String location : mAllLocations) {
					@SuppressLint("InflateParams")
					final LinearLayout viewCell = (LinearLayout) inflater.inflate(R.layout.search_filter_cell, null, false);
					final TextView textView = (TextView) viewCell.findViewById(R.id.filter_cell);
					textView.setText(location);
					textView.setId(i + LOCATION_ID);
					textView.setOnClickListener(this);
					setTextStyle(textView, disabled ? ButtonState.DISABLED : mFilteredLocations.contains(location) ? ButtonState.SELECTED
							: ButtonState.NORMAL);

					locationTextViews.add(textView);

					// Even indexes go to row1 and odd ones to row2; with five locations, 0, 2 and
					// 4 land in row1 and 1 and 3 in row2.
					if (i % 2 == 0) {
						row1.addView(viewCell);
					} else {
						row2.addView(viewCell);
					}
					i++;
				}
			} else {
				// With no locations, one disabled placeholder cell shows the "no location filters"
				// text.
				@SuppressLint("InflateParams")
				final LinearLayout viewCell = (LinearLayout) inflater.inflate(R.layout.search_filter_cell, null, false);
				final TextView textView = (TextView) viewCell.findViewById(R.id.filter_cell);
				textView.setText(R.string.no_location_filters);
				setTextStyle(textView, ButtonState.DISABLED);
				row1.addView(viewCell);
			}

			// Hide the second row when it has no buttons, such as with a single location or the
			// placeholder.
			if (row2.getChildCount() <= 0) {
				row2.setVisibility(View.GONE);
			}

		} else {
			// An unchanged empty list still needs the placeholder: on the first onStart before
			// loading, both the old and new lists are empty, so listChanged stays false.
			if (mAllLocations.size() <= 0) {
				row1.removeAllViews();
				row2.removeAllViews();
				row1.setVisibility(View.VISIBLE);
				row2.setVisibility(View.GONE);
				@SuppressLint("InflateParams")
				final LinearLayout viewCell = (LinearLayout) inflater.inflate(R.layout.search_filter_cell, null, false);
				final TextView textView = (TextView) viewCell.findViewById(R.id.filter_cell);
				textView.setText(R.string.no_location_filters);
				setTextStyle(textView, ButtonState.DISABLED);
				row1.addView(viewCell);
			}
		}

		// The listener is told only when a selected location was removed because it vanished from
		// the loaded data.
		if (selectionChanged) {
			notifyFilterListener();
		}
	}

	// The main listener for anything visual
	@Override
	public void onClick(final View v) {
		final int id = v.getId();

		if (id >= CONTENTS_ID && id < DATE_ID) {
			int newIdx = id - CONTENTS_ID;
			// Tapping the selected media type again clears it to -1.
			if (newIdx == mMediaTypeFilter) {
				newIdx = DATE_FILTER_NONE;
			}

			// If choosing a media type switches location filtering on or off (photo to music, for
			// example), the location buttons are restyled enabled or disabled.
			final boolean couldFilterLocations = canFilterLocations();

			mMediaTypeFilter = newIdx;
			refreshMediaTypeFilterButtons();

			if (couldFilterLocations != canFilterLocations()) {
				defaultLocation();
			}
			notifyFilterListener();
		} else if (id >= DATE_ID && id < LOCATION_ID) {
			int newIdx = id - DATE_ID;
			// Tapping the selected date window again clears it to -1.
			if (newIdx == mDateFilter) {
				newIdx = DATE_FILTER_NONE;
			}
			mDateFilter = newIdx;
			refreshDateFilterButtons();
			notifyFilterListener();
		} else {
			final int index = id - LOCATION_ID;
			// The index is checked against the current list before use; a hit toggles that name in
			// the selected set and restyles its button.
			if (index < mAllLocations.size()) {
				final String location = mAllLocations.get(index);
				ButtonState style = ButtonState.SELECTED;
				if (mFilteredLocations.contains(location)) {
					mFilteredLocations.remove(location);
					style = ButtonState.NORMAL;
				} else {
					mFilteredLocations.add(location);
				}

				final TextView t = locationTextViews.get(index);
				setTextStyle(t, style);

				notifyFilterListener();
			}
		}
	}

	/**
	 * Restyles the existing location buttons without rebuilding them, relying on locationTextViews
	 * matching mAllLocations index for index.
	 */
	private void defaultLocation() {
		final boolean enabled = canFilterLocations();
		int i = 0;
		for (final String location : mAllLocations) {
			final TextView t = locationTextViews.get(i);
			setTextStyle(t, enabled ? (mFilteredLocations.contains(location) ? ButtonState.SELECTED : ButtonState.NORMAL) : ButtonState.DISABLED);
			i++;
		}
	}

	/**
	 * A DISABLED button can be neither enabled nor clicked; only SELECTED sets the selected flag.
	 */
	private static void setTextStyle(final TextView t, final ButtonState state) {
		t.setEnabled(state != ButtonState.DISABLED);
		t.setSelected(state == ButtonState.SELECTED);
		t.setClickable(state != ButtonState.DISABLED);
	}

	/**
	 * Midnight at the start of the current day in the default time zone; every date window is
	 * measured back from this value.
	 */
	private static long getTodayTime() {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}
}
