/*
 * Runs a media search screen that filters indexed items by keyword, date, location and media type
 * and shows the matches in an expandable list with one group per media type. Typed text reaches
 * SearchFilter through afterTextChanged and onQueryTextChange. A submit (IME search key, search
 * intent or Enter in SearchAutoComplete) goes through onQueryTextSubmit and searchResultLoadData
 * to setQueryParams, which gives one SQL selection to both the item adapter and the per-type
 * section adapter before loading. onDataLoaded then builds an ExpandableListAdapter: groups come
 * from section rows and children from rows of the item cursor, sized by the per-group row-count
 * arrays that the group clicks and "more" rows grow. Touch and D-pad handlers share FocusViewInfo
 * to draw a focus highlight over grid cells, and the filter fragment and the empty-state popup
 * feed back into the same search path.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.content.AspReadLockableSectionContentAdapter;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.ui.hover.ImageHoverManager;
import com.bridatix.asp.util.PlayerConstants;
import com.bridatix.asp.util.SearchUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.samsung.android.sdk.samsunglink.SlinkViewerUtils;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.lorsavel.asp.player.IPCAudioPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity is its own listener for adapter load callbacks, view clicks, dialog results,
 * filter-panel changes and search-box text changes, so each of those paths ends in a method of
 * this class.
 */
public class SearchAllContentsActivity extends LifecycleTrackingActivity implements ContentAdapter.ContentAdapterListener, View.OnClickListener,
		BasicDialogListener, SearchAllContentFilterFragment.FilterListener, TextWatcher {
	private static final Logger logger = LoggerFactory.getLogger(SearchAllContentsActivity.class);

	/**
	 * PHOTO, MUSIC, VIDEO and DOCUMENT are group indexes into the four per-group arrays and
	 * GROUP_NAME; ALL (-1) is the media type meaning no type filter and is never used as an index.
	 */
	public static final int											PHOTO											= 0;
	public static final String										DEVICE_ID_EXTRA_KEY								= "DEVICE_ID_EXTRA_KEY";
	public static final int											MUSIC											= 1;
	public static final int											VIDEO											= 2;
	public static final int											DOCUMENT										= 3;
	public static final int											ALL												= -1;

	public static final int											ACTIVITY_RESULT_SHAREVIA						= 1;
	public static final int											ACTIVITY_RESULT_CHANGE_DISPLAY					= 2;

	/**
	 * Only PKG_HUB is checked in the code shown: onCreate passes it to isInstalledHub, and the
	 * result decides whether getSearchIntent builds the external search link.
	 */
	public static final String										PKG_HUB											= "com.sec.everglades";
	public static final String										PKG_MUSIC										= "com.samsung.music";
	public static final String										PKG_BOOK										= "com.sec.readershub";
	public static final String										PKG_VIDEO										= "com.samsung.everglades.video";
	public static final String										PKG_LEARNING									= "com.sec.msc.learninghub";
	public static final String										PKG_GAME										= "com.sec.android.app.gamehub";

	/**
	 * Indexed by the group id from getGroupIdFromMediaType, so the order must stay PHOTO, MUSIC,
	 * VIDEO, DOCUMENT.
	 */
	private static final int[]										GROUP_NAME										= {
			R.string.list_photo,
			R.string.music_tab,
			R.string.video_tab,
			R.string.common_doc_tab						};

	/**
	 * LayoutHolder looks these ids up in order and stops at the first missing one, so a grid row
	 * binds at most six cells.
	 */
	private static final int[]										CELL_IDS										= { R.id.cell0, R.id.cell1, R.id.cell2,
			R.id.cell3, R.id.cell4, R.id.cell5				};

	private static final int										MAX_GROUP_COUNT									= 4;
	/**
	 * Items added to a group per expansion step; for grid groups it is divided by the items per
	 * row, e.g. with four photos per row one step is 60 / 4 = 15 rows.
	 */
	private static final int										MAX_CHILD_COUNT									= 60;

	/**
	 * Enforced by the InputFilter built in setActionBar and reused by setNoResultView to shorten
	 * long words in the no-result message.
	 */
	private static final int										SEARCH_MAX_LENGTH								= 32;

	/**
	 * Rows, not items, currently shown per group; items shown = rows × mChildViewCounts. Not final
	 * because setValues(true) replaces it with a clone of the defaults.
	 */
	private int[]													mGroupRowsToLoad								= new int[MAX_GROUP_COUNT];
	/**
	 * Collapsed row count per group; a group whose current count equals this value is treated as
	 * not expanded by the click handler, bindGroupView and resetGroupRowsToLoad.
	 */
	private final int[]												mDefaultGroupRowsToLoad							= new int[MAX_GROUP_COUNT];
	/**
	 * Rows added by one expansion step, derived from MAX_CHILD_COUNT in setValues.
	 */
	private final int[]												mExpGroupRowCounts								= new int[MAX_GROUP_COUNT];
	/**
	 * Items per row: 1 for the list groups, a resource integer for the photo and video grids.
	 */
	private final int[]												mChildViewCounts								= new int[MAX_GROUP_COUNT];
	/**
	 * Thumbnail size in pixels requested from the image loader for each group.
	 */
	private final int[]												mImageSizes										= new int[MAX_GROUP_COUNT];
	/**
	 * Popup shown in place of results when nothing has been searched and the list is empty;
	 * setDefaultDisplay and onDestroy dismiss it.
	 */
	private PopupWindow												mDefaultLayout;
	private boolean													mIsHubInstalled									= false;
	/**
	 * Yields one row per media type with a _count column; its row order defines the group order of
	 * the list.
	 */
	private AspReadLockableSectionContentAdapter					mSectionAdapter									= null;
	/**
	 * Holds every matching item, sorted by media type and then title, so each group's items form
	 * one run of rows that ExpandableListAdapter finds through getSectionStartRow.
	 */
	private SingleMediaTypeContentAdapter							mContentAdapter									= null;
	private ExpandableListView										searchAllContentsListView						= null;
	private ExpandableListAdapter									mExpandableListAdapter							= null;

	/**
	 * Terms highlighted by highlight. setQueryParams replaces it with a single element holding the
	 * whole trimmed search word; it starts as one empty string.
	 */
	private String[]												searchSplit										= { "" };
	private SlinkNetworkManager.SlinkWakeLock						mWakeLock;
	/**
	 * Set by searchResultLoadData so that the next onDataLoaded restores default row counts and
	 * builds a new list adapter instead of only refreshing the current one.
	 */
	private boolean													resetGroupRowsAfterLoad							= false;
	private int														actionbarHeight									= 0;
	/**
	 * Filter panel height, measured once in onWindowFocusChanged; with actionbarHeight it bounds
	 * the area where dispatchTouchEvent accepts a swipe that closes the panel.
	 */
	private int														filterHeight									= 0;
	private int														listScrolloffset								= 0;
	/**
	 * Y of the last ACTION_DOWN, shared by the popup touch listener in showDefaultLayout and by
	 * dispatchTouchEvent.
	 */
	private float													touchDownY										= 0;
	private ImageView												searchCloseView									= null;
	private SearchFilter											mSearchFilter;
	/**
	 * device_id of the last clicked result row, -1 until a row is clicked; startPlayer sends it as
	 * PLAYER_SELECTED_DEVICE.
	 */
	private int														mSelectedDeviceId								= -1;

	SearchAutoComplete												mAutoCompleteTextView;
	/**
	 * True while the max-length dialog is open, so the InputFilter shows it only once;
	 * onDialogResult clears it.
	 */
	private boolean													maxLength										= false;

	private final FocusViewInfo										focusViewInfo									= new FocusViewInfo();
	/**
	 * Set on any key-down in dispatchKeyEvent and cleared on any touch in dispatchTouchEvent;
	 * onConfigurationChanged only restores key focus while it is set.
	 */
	private boolean													isFocusMode										= false;
	protected IDataModel											dataModel;

	private SearchWordListAdapter									searchWordListAdapter;
	/**
	 * Makes onWindowFocusChanged register the height listener only once, even if the first
	 * measurement returns 0.
	 */
	private boolean													filterHeightListenerAdded						= false;

	/**
	 * Call order matters: requestWindowFeature must come before setContentView, setActionBar must
	 * follow setContentView because it looks up the filter fragment from the layout, and the
	 * filter and adapters must exist before setSearchStateFromIntent submits a query.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SEARCH, AnalyticsLogger.AnalyticsItemCode.SELECTING_SEARCH_BUTTON);

		// Created once per instance; onStart acquires and onStop releases it, so it is held only
		// while the activity is visible.
		if (mWakeLock == null) {
			mWakeLock = SlinkNetworkManager.getInstance(this).createWakeLock(getClass().getSimpleName());
		}

		setValues(true);

		// let the action bar overlay the content
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// OR sets the private flag, whether or not the window already had it.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// The extra private window flag is OR'd in only when ASPApplication supplies a value; a
		// null value leaves the window attributes untouched.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(lp);
		}

		// The inflated layout supplies the list, the empty views and the filter fragment that
		// later setup steps look up.
		setContentView(R.layout.search_all_contents);
		setActionBar();

		// Must exist before setSearchStateFromIntent and before any text change reaches
		// onQueryTextChange, both of which write into it.
		if (mSearchFilter == null) {
			mSearchFilter = new SearchFilter();
		}
		// On first creation the icon has no tag, so setFilterView hides the filter panel and tags
		// the icon "close".
		setFilterView();

		// create content and section adapters if we don't have existing ones
		mIsHubInstalled = isInstalledHub(this, PKG_HUB);

		// Both adapters are created together and linked, so setQueryParams reaches the section
		// adapter through getSectionContentAdapter and the two stay in step.
		if (mContentAdapter == null) {
			mContentAdapter = new SingleMediaTypeContentAdapter();
			mSectionAdapter = new AspReadLockableSectionContentAdapter(MediaStore.Files.FileColumns.MEDIA_TYPE, 1);
			mContentAdapter.setSectionContentAdapter(mSectionAdapter);
		}

		mContentAdapter.initContext(this);
		mContentAdapter.registerListener(this, 2000, 0);

		// The list has no adapter until initDataLoad runs after the first load or after resetData.
		searchAllContentsListView = (ExpandableListView) findViewById(R.id.list);
		searchAllContentsListView.setGroupIndicator(null);

		// handle a search or view intent passed at launch
		if (setSearchStateFromIntent(getIntent())) {
		}
	}

	/**
	 * Derives per-group sizes from resources; isInit true sets default row counts on creation,
	 * while false is used after a configuration change, when the grid column counts in resources
	 * may differ.
	 */
	private void setValues(boolean isInit) {
		int prevNumItemsPhotos = 0;
		int prevNumItemsVideo = 0;

		// Music and documents show two list rows by default, photos and videos one grid row; the
		// clone keeps the defaults untouched when current counts change.
		if (isInit) {
			mDefaultGroupRowsToLoad[DOCUMENT] = mDefaultGroupRowsToLoad[MUSIC] = 2;
			mDefaultGroupRowsToLoad[VIDEO] = mDefaultGroupRowsToLoad[PHOTO] = 1;
			mGroupRowsToLoad = mDefaultGroupRowsToLoad.clone();
		} else {
			// Item counts are captured with the old items-per-row values before they are
			// overwritten below, so expanded grid groups can keep roughly the same number of
			// items.
			prevNumItemsPhotos = mGroupRowsToLoad[PHOTO] * mChildViewCounts[PHOTO];
			prevNumItemsVideo = mGroupRowsToLoad[VIDEO] * mChildViewCounts[VIDEO];
		}

		mImageSizes[DOCUMENT] = mImageSizes[MUSIC] = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
		mImageSizes[PHOTO] = getResources().getDimensionPixelSize(R.dimen.search_photo_cell_width);
		mImageSizes[VIDEO] = getResources().getDimensionPixelSize(R.dimen.search_video_cell_thumb_width);

		mChildViewCounts[DOCUMENT] = mChildViewCounts[MUSIC] = 1;
		mChildViewCounts[PHOTO] = getResources().getInteger(R.integer.search_photo_count);
		mChildViewCounts[VIDEO] = getResources().getInteger(R.integer.search_video_count);

		mExpGroupRowCounts[DOCUMENT] = mExpGroupRowCounts[MUSIC] = MAX_CHILD_COUNT;
		// Example: a photo count of 4 gives 60 / 4 = 15 rows per step; a count of 7 would give 8
		// rows, because integer division drops the remainder.
		mExpGroupRowCounts[PHOTO] = MAX_CHILD_COUNT / mChildViewCounts[PHOTO];
		mExpGroupRowCounts[VIDEO] = MAX_CHILD_COUNT / mChildViewCounts[VIDEO];

		if (!isInit) {
			// Only groups already grown past their default are rescaled. Example: 15 rows of 4
			// photos (60 items) become 60 / 6 = 10 rows when the new count is 6.
			if (mGroupRowsToLoad[PHOTO] > mDefaultGroupRowsToLoad[PHOTO]) {
				mGroupRowsToLoad[PHOTO] = prevNumItemsPhotos / mChildViewCounts[PHOTO];
			}
			if (mGroupRowsToLoad[VIDEO] > mDefaultGroupRowsToLoad[VIDEO]) {
				mGroupRowsToLoad[VIDEO] = prevNumItemsVideo / mChildViewCounts[VIDEO];
			}
		}

		// actionbarHeight sets the list's top margin in onConfigurationChanged and bounds the
		// swipe area in dispatchTouchEvent; listScrolloffset is the top offset used when D-pad
		// navigation moves the selection.
		actionbarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		listScrolloffset = getResources().getDimensionPixelSize(R.dimen.search_content_focus_offset);
	}

	/**
	 * Builds the custom action-bar search box and wires its input filter, recent-word dropdown,
	 * search action, item clicks and Back handling, then registers the activity as listener of the
	 * filter fragment found in the content layout.
	 */
	private void setActionBar() {

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.search_action_view);

		searchCloseView = (ImageView) actionBar.getCustomView().findViewById(R.id.search_delete);

		mAutoCompleteTextView = (SearchAutoComplete) actionBar.getCustomView().findViewById(R.id.search);

		mAutoCompleteTextView.addTextChangedListener(this);

		searchWordListAdapter = new SearchWordListAdapter(this);

		// LengthFilter returns null when it accepts the edit unchanged and a shortened sequence
		// when it has to cut the input, so a non-null result means the 32-character limit was hit.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(SEARCH_MAX_LENGTH) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence filteredString = super.filter(source, start, end, dest, dstart, dend);
				if (filteredString != null && !maxLength) {
					BasicDialogBuilder builder = new BasicDialogBuilder();
					builder.setTitle(getString(R.string.search_max_word_msg));
					builder.setMessage(String.format(getResources().getString(R.string.max_char_reached), SEARCH_MAX_LENGTH));
					builder.setNegativeButton(R.string.common_popup_confirm);
					// The request code R.string.max_char_reached is what onDialogResult matches to
					// clear maxLength and re-arm this dialog.
					builder.showForResult(SearchAllContentsActivity.this, R.string.max_char_reached, "Maximum number");
					maxLength = true;
				}
				return filteredString;
			}
		};
		mAutoCompleteTextView.setFilters(FilterArray);

		mAutoCompleteTextView.setAdapter(searchWordListAdapter);
		// Threshold 0, together with enoughToFilter always returning true in SearchAutoComplete,
		// lets the recent-word dropdown open even for an empty box.
		mAutoCompleteTextView.setThreshold(0);
		mAutoCompleteTextView.setDropDownBackgroundResource(R.color.search_view_normal);
		mAutoCompleteTextView.setDropDownVerticalOffset(getResources().getDimensionPixelSize(R.dimen.search_view_dropdown_offset));

		// The leading spaces leave room for the search icon that setHintImage places over the
		// start of the text area with a negative padding.
		mAutoCompleteTextView.setHint("       " + getDecoratedHint(getString(R.string.app_menu_search)));
		setHintImage(true);

		//change search box's cursor color
		try {
			// Sets TextView's private cursor-drawable field through reflection; any failure only
			// prints the stack trace and leaves the default cursor.
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(mAutoCompleteTextView, R.drawable.search_view_cursor_color);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only IME_ACTION_SEARCH is consumed; other actions return false so the default handling
		// runs. SearchAutoComplete also raises this action when Enter is released with no dropdown
		// row selected.
		mAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
				boolean ret = false;
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						onQueryTextSubmit(mAutoCompleteTextView.getText().toString());
						ret = true;
						break;
				}
				return ret;
			}

		});

		mAutoCompleteTextView.setOnItemClickListener(new DropDownListItemClickListener());

		SearchAllContentFilterFragment frag = (SearchAllContentFilterFragment) getSupportFragmentManager().findFragmentById(R.id.search_filter_fragment);
		frag.setFilterListener(this);

		// Back is consumed only when the gap between the real screen height and the bottom of the
		// search layout exceeds the keypad minimum height. Example: screen 1920, action bar 96,
		// layout 900 leaves 924, so with a 300 minimum Back is consumed and, on key-up, the
		// keyboard is hidden; otherwise false lets Back go on to the activity.
		mAutoCompleteTextView.setBackKeyListener(new SearchAutoComplete.OnSearchBackKeyListener() {
			@Override
			public boolean onSearchBackPressed(boolean actionUp) {
				boolean bRet = false;

				View search_all_layout = findViewById(R.id.search_contents);
				int actionbarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
				int keypadHeight = getResources().getDimensionPixelSize(R.dimen.search_keypad_minimum_height);
				int layoutPos = actionbarHeight + search_all_layout.getHeight();

				// getScreenHeight returns 0 when its reflection call fails, which makes this check
				// fail and leaves Back unhandled here.
				int screenPos = getScreenHeight();
				if (screenPos > 0 && screenPos - layoutPos > keypadHeight) {
					if (actionUp) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);

						// dismiss the dropdown when there are no recent search words
						if (searchWordListAdapter.getCount() == 0) {
							mAutoCompleteTextView.dismissDropDown();
						}

					}
					bRet = true;
				}

				return bRet;
			}
		});
	}

	/**
	 * Enables or disables the dropdown through SearchAutoComplete.setFilterView and then shows or
	 * hides it; hiding also closes the keyboard. onClick passes false when the filter panel opens
	 * and true when it closes.
	 */
	public void setDropDownHeight(boolean show) {

		mAutoCompleteTextView.setFilterView(show);

		if (show) {
			mAutoCompleteTextView.showFilteringDropDown();
		} else {
			mAutoCompleteTextView.dismissDropDown();
			// keyboard down
			dismissKeyboard();
		}
	}

	/**
	 * The hint text gets an absolute-size span so it is drawn at the search text size rather than
	 * the view's default hint size.
	 */
	private CharSequence getDecoratedHint(CharSequence hintText) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(hintText);
		final int textSize =  getResources().getDimensionPixelSize(R.dimen.search_view_text_size);
		ssb.setSpan(new AbsoluteSizeSpan(textSize), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * onQueryTextChange shows the icon only while the box is empty. The negative compound padding
	 * equal to the icon size pulls the text back over the icon so the icon sits inside the hint
	 * area.
	 */
	private void setHintImage(boolean show) {
		if (mAutoCompleteTextView != null) {
			if (show) {
				// show the search icon as hint image
				int hint_img_size = getResources().getDimensionPixelSize(R.dimen.search_hint_img_size);
				Drawable left = getResources().getDrawable(R.drawable.icon_search_search);
				left.setBounds(0, 0, hint_img_size, hint_img_size);
				mAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
				mAutoCompleteTextView.setCompoundDrawablePadding(-hint_img_size);
			} else {
				// remove the hint image
				mAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mAutoCompleteTextView.setCompoundDrawablePadding(0);
			}
		}
	}

	/**
	 * The icon's tag ("open" or "close") is the only record of whether the filter panel is shown;
	 * isFilterView and onClick read the same tag. This method re-applies the tagged state,
	 * treating a missing tag as closed.
	 */
	private void setFilterView() {
		ImageView filterIcon = (ImageView) getActionBar().getCustomView().findViewById(R.id.search_filter_icon);

		String icon = (String) filterIcon.getTag();
		View top = findViewById(R.id.search_filter_fragment);
		if (icon == null || icon.equals("close")) {
			filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.actionbtn_icon_open));
			filterIcon.setTag("close");
			top.setVisibility(View.GONE);
		} else {
			filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.actionbtn_icon_close));
			filterIcon.setTag("open");
			top.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the filter icon is tagged "open"; a null tag counts as closed.
	 */
	private boolean isFilterView() {
		View v = getActionBar().getCustomView().findViewById(R.id.search_filter_icon);
		String icon = (String) v.getTag();
		return (icon == null || icon.equals("close")) ? false : true;
	}

	/**
	 * Runs each time the activity becomes visible: takes the wake lock, schedules the recent-word
	 * dropdown, refreshes the empty-state display and hides the photo hover preview.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mWakeLock.acquire();

		// The dropdown is shown 100 ms later on the main thread and only when recent words exist;
		// any exception is printed and ignored.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (searchWordListAdapter != null) {
						if (searchWordListAdapter.getCount() > 0) {
							mAutoCompleteTextView.showFilteringDropDown();
						}

					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 100);

		setDefaultDisplay();

		View hoverPic = findViewById(R.id.photo_list_hover);
		if (hoverPic != null) {
			hoverPic.setVisibility(View.GONE);
		}
	}

	/**
	 * Releases the wake lock acquired in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mWakeLock.release();
	}

	/**
	 * Recent words are saved before super.onPause so each pause, including leaving for the player,
	 * keeps the list.
	 */
	@Override
	protected void onPause() {
		if (searchWordListAdapter != null) {
			searchWordListAdapter.saveRecentSearchWord();
		}
		super.onPause();
	}

	/**
	 * setIntent makes later getIntent calls return the new intent instead of the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		setSearchStateFromIntent(intent);
	}

	/**
	 * Returns true only when an ACTION_VIEW launch started the native player, in which case the
	 * activity finishes. Search intents copy the QUERY extra, with null turned into an empty
	 * string, into the filter and submit it; a blank query is ignored by onQueryTextSubmit.
	 */
	private boolean setSearchStateFromIntent(Intent intent) {

		boolean launched = false;

		// handle the search intent: if it's a command-key search like MEDIA_SEARCH then we'll have a word to search
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(intent.getAction())) {
			// sets the entered word to search
			mSearchFilter.setWord(StringUtils.defaultString(intent.getStringExtra(SearchManager.QUERY)));
			// Submitting here runs the full searchResultLoadData path, and the keyboard is hidden
			// again in a posted runnable so it runs after the current UI pass.
			onQueryTextSubmit(mSearchFilter.getWord());

			if (searchAllContentsListView != null) {
				searchAllContentsListView.post(new Runnable() {
					@Override
					public void run() {
						dismissKeyboard();
					}
				});
			}
		}

		// external launch has an URI
		else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// A temporary adapter is loaded synchronously for the given URI with row 0 selected,
			// handed to the native player, and destroyed afterwards whether or not the launch
			// worked.
			Uri uri = intent.getData();
			if (uri != null) {
				SingleMediaTypeContentAdapter contentAdapter = new SingleMediaTypeContentAdapter();
				contentAdapter.initContext(this);
				contentAdapter.setUri(uri);
				contentAdapter.loadDataSynchronously();
				contentAdapter.setSingleSelectedRow(0);
				launched = NativePlayerStarter.getInstance().launchNativeSingleItemPlayer(contentAdapter, this, false);
				if (launched) {
					finish();
				}
				contentAdapter.destroy();
			}
		}

		return launched;
	}

	// load data for Search results
	public void searchResultLoadData() {
		// Records the word in the recent-word list, flags the next load to reset the groups, and
		// tags the empty view "LoadData", which setDefaultDisplay and setNoResultView read as "a
		// search has been run".
		String word = mSearchFilter.getWord();
		searchWordListAdapter.onQueryTextSubmit(word);
		// re-initialize number of items shown
		resetGroupRowsAfterLoad = true;
		// mark that a search has been run
		findViewById(R.id.emptyview).setTag("LoadData");

		// The submitted word, unlike the live word, drives highlighting and the no-result message,
		// so they show what was searched even after the box is edited.
		mSearchFilter.setSubmitWord(word);

		// query db to actually perform the search
		if (setQueryParams(mContentAdapter, mSearchFilter.getMediaType())) {
			// Reloads only when setQueryParams reports a changed query; submitting the same query
			// again only refreshes the display, and resetGroupRowsAfterLoad then stays set until
			// the next real load.
			mContentAdapter.loadData();
		} else {
			setDefaultDisplay();
		}
	}

	/**
	 * Closes the recent-word dropdown as well as the keyboard.
	 */
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mAutoCompleteTextView.dismissDropDown();
		imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mAutoCompleteTextView, 0);
	}

	/**
	 * Every edit, including setText("") from the delete button, passes through onQueryTextChange;
	 * the two other TextWatcher callbacks do nothing.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		onQueryTextChange(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Expects a non-null string; only non-blank input hides the keyboard and starts a search, and
	 * the return value tells the caller whether it was handled.
	 */
	public boolean onQueryTextSubmit(String s) {
		boolean consumed = false;

		if (!s.trim().isEmpty()) {
			dismissKeyboard();

			// perform the search
			searchResultLoadData();

			consumed = true;
		}

		return consumed;
	}

	/**
	 * Updates only the clear button, the hint icon and the stored word; no search runs until a
	 * submit. Always returns true.
	 */
	public boolean onQueryTextChange(String s) {
		if (mAutoCompleteTextView != null) {
			if (s.isEmpty()) {
				if (searchCloseView != null) {
					searchCloseView.setVisibility(View.GONE);
				}
				setHintImage(true);
			} else {
				if (searchCloseView != null) {
					searchCloseView.setVisibility(View.VISIBLE);
				}
				setHintImage(false);
			}
		}

		mSearchFilter.setWord(s);

		return true;
	}

	/**
	 * Set query params for a ContentAdapter: search string, date and location filters, and the grouping for the media type.
	 *
	 * @return true if params are different than existing ones
	 */
	private boolean setQueryParams(SingleMediaTypeContentAdapter adapter, int typeTag) {
		// Chooses the item, section and notification URIs for the media type, then builds one
		// selection and argument list that both adapters receive, so group counts and group items
		// always come from the same filter.
		Uri itemUri, sectionUri, notificationUri;
		switch (typeTag) {
			case ALL:
				itemUri = ASPMediaStore.AllMediaSearch.getGroupByFileIdUri();
				sectionUri = ASPMediaStore.AllMediaSearch.getGeneralGroupingUri(MediaStore.Files.FileColumns.MEDIA_TYPE);
				notificationUri = ASPMediaStore.buildContentUri("");
				break;
			case PHOTO:
				itemUri = ASPMediaStore.Images.Keywords.getGroupByFileIdUri();
				sectionUri = ASPMediaStore.Images.Keywords.getGeneralGroupingUri(MediaStore.Files.FileColumns.MEDIA_TYPE);
				notificationUri = ASPMediaStore.Images.Media.CONTENT_URI;
				break;
			case MUSIC:
				itemUri = ASPMediaStore.Audio.Keywords.getGroupByFileIdUri();
				sectionUri = ASPMediaStore.Audio.Keywords.getGeneralGroupingUri(MediaStore.Files.FileColumns.MEDIA_TYPE);
				notificationUri = ASPMediaStore.Audio.Media.CONTENT_URI;
				break;
			case VIDEO:
				itemUri = ASPMediaStore.Video.Keywords.getGroupByFileIdUri();
				sectionUri = ASPMediaStore.Video.Keywords.getGeneralGroupingUri(MediaStore.Files.FileColumns.MEDIA_TYPE);
				notificationUri = ASPMediaStore.Video.Media.CONTENT_URI;
				break;
			case DOCUMENT:
				itemUri = ASPMediaStore.Documents.Keywords.getGroupByFileIdUri();
				sectionUri = ASPMediaStore.Documents.Keywords.getGeneralGroupingUri(MediaStore.Files.FileColumns.MEDIA_TYPE);
				notificationUri = ASPMediaStore.Documents.Media.CONTENT_URI;
				break;
			default:
				// Only -1 to 3 are accepted; searchResultLoadData passes the filter's own media
				// type, so the message shows the same value as typeTag.
				throw new IllegalStateException("Unknown media type " + mSearchFilter.getMediaType());
		}

		// build the selection string and arguments
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();

		String searchTerm = StringUtils.trimToEmpty(mSearchFilter.getWord());
		// The value is bound through ? after escaping by UiUtils.createEscapedSelectionArg, and
		// ESCAPE '\' makes backslash the LIKE escape character, so % and _ typed by the user can
		// be matched literally.
		String likeKeywordTemplate = "keyword LIKE '%' || ? || '%' ESCAPE '\\'";

		if (StringUtils.isNotEmpty(searchTerm)) {

			// searchSplit always holds exactly one element here, the whole trimmed term, so the
			// loop adds a single keyword condition and one argument.
			String temp[] = new String[1];
			temp[0] = searchTerm;
			searchSplit = temp;

			for (int i = 0; i < searchSplit.length; i++) {
				String eachword = searchSplit[i].trim();
				if (StringUtils.isNotEmpty(eachword)) {
					eachword = UiUtils.createEscapedSelectionArg(eachword);

					if (selection.length() > 0) {
						selection.append(" AND ");
					}

					selection.append(likeKeywordTemplate);
					selectionArgs.add(eachword);
				}
			}
			// For ALL and PHOTO the term also matches the four location columns, OR'd with the
			// keyword match. Example: "rome" yields keyword LIKE ? OR (four geo LIKEs) with five
			// arguments, one for the keyword and four for locations, in placeholder order.
			if (typeTag == ALL || typeTag == PHOTO) {
				selection.append(" OR (" + getLocationQuery(searchTerm, selectionArgs) + ")");
			}
			// enclose the whole string in parens because we likely have OR only conditions
			if (selection.length() > 0) {
				// The outer parentheses keep the OR inside the term condition, so the date and
				// location conditions appended with AND apply to the whole term match.
				selection.append(')');
				selection.insert(0, '(');
			}
		}

		// The cutoff is stored in milliseconds but DATE_ADDED is compared in seconds. Example: a
		// cutoff of 86,400,000 ms is bound as "86400".
		if (mSearchFilter.getDate() > 0) {
			if (selection.length() > 0) {
				selection.append(" AND ");
			}
			selection.append('(');
			selection.append(MediaStore.Files.FileColumns.DATE_ADDED).append(">=?").append(')');
			selectionArgs.add(Long.toString(mSearchFilter.getDate() / 1000L));
		}

		// Each selected location must match one of its four geo columns, and all selected
		// locations are AND'ed; every location appends four arguments in the order its
		// placeholders appear.
		if ((typeTag == ALL || typeTag == PHOTO) && mSearchFilter.getLocation().size() > 0) {
			StringBuilder query = new StringBuilder();

			for (int i = 0; i < mSearchFilter.getLocation().size(); i++) {
				query.append("(" + getLocationQuery(mSearchFilter.getLocation().get(i), selectionArgs) + ")");
				if (i != mSearchFilter.getLocation().size() - 1) {
					query.append(" AND ");
				}

			}

			if (selection.length() > 0) {
				selection.append(" AND (" + query + ")");
			} else {
				selection.append(query);
			}
		}

		// The notification URI is passed together with the content resolver before the query
		// parameters are set.
		adapter.setNotificationUri(getContentResolver(), notificationUri);
		String selectionStr = selection.toString();
		String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
		// With no conditions at all, an always-true selection with null arguments is used, so an
		// unfiltered search lists every item.
		if (StringUtils.isEmpty(selectionStr)) {
			// set a selection that selects everything if we have no selections
			selectionStr = "_id IS NOT NULL";
			selectionArgsArray = null;
		}

		// |= runs every setter even after a change is found, so all parameters are always applied;
		// the result is true if any setter reported a change.
		boolean hasChanged = false;
		hasChanged |= adapter.setUri(itemUri);
		hasChanged |= adapter.setProjection(null); // null selects all columns
		hasChanged |= adapter.setSelection(selectionStr);
		hasChanged |= adapter.setSelectionArgs(selectionArgsArray);
		String itemOrder = "media_type,title COLLATE LOCALIZED";
		hasChanged |= adapter.setSortOrder(itemOrder);

		AspReadLockableSectionContentAdapter sectionAdapter = (AspReadLockableSectionContentAdapter) adapter.getSectionContentAdapter();
		if (sectionAdapter != null) {
			hasChanged |= sectionAdapter.setUri(sectionUri);
			// Counts distinct _id per media type into _count, which bindGroupView shows; sorting
			// by media type, as the item order also does first, keeps groups in the same order as
			// their items.
			hasChanged |= sectionAdapter.setProjection(new String[] { MediaStore.Files.FileColumns.MEDIA_TYPE, "COUNT(DISTINCT _id) AS _count" });
			hasChanged |= sectionAdapter.setSelection(selectionStr);
			hasChanged |= sectionAdapter.setSelectionArgs(selectionArgsArray);
			hasChanged |= sectionAdapter.setSortOrder(MediaStore.Files.FileColumns.MEDIA_TYPE);
		}

		return hasChanged;
	}

	// builds the location match and adds its arguments, in order, to selectionArgs
	private String getLocationQuery(String selectionValueInput, List<String> selectionArgs) {
		StringBuilder query = new StringBuilder();

		// The location is escaped once and bound four times, once per geo column, each compared
		// case-insensitively.
		String selectionValue = UiUtils.createEscapedSelectionArg(selectionValueInput);

		query.append("geo_loc_sub_locality LIKE '%' || ? || '%' COLLATE NOCASE ESCAPE '\\'");
		query.append(" OR geo_loc_locality LIKE '%' || ? || '%' COLLATE NOCASE ESCAPE '\\'");
		query.append(" OR geo_loc_province LIKE '%' || ? || '%' COLLATE NOCASE ESCAPE '\\'");
		query.append(" OR geo_loc_country LIKE '%' || ? || '%' COLLATE NOCASE ESCAPE '\\'");
		// Arguments are appended while the SQL text is built, so callers must insert this fragment
		// at the point where these four arguments fall in the overall placeholder order.
		for (int i = 0; i < 4; i++) {
			selectionArgs.add(selectionValue);
		}

		return query.toString();
	}

	/**
	 * Any data change triggers a reload without setting resetGroupRowsAfterLoad, so onDataLoaded
	 * only refreshes and expanded groups stay expanded.
	 */
	@Override
	public void onDataSetChanged(ContentAdapter<?> adapter) {
		if (mContentAdapter != null) {
			mContentAdapter.loadData();
		}
	}

	@Override
	public void onDataSetInvalidated(ContentAdapter<?> adapter) {
		if (mExpandableListAdapter != null) {
			mExpandableListAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * The listener is removed before the adapter is destroyed, so no callback reaches this
	 * activity during teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDefaultLayout();
		if (mContentAdapter != null) {
			mContentAdapter.deregisterListener(this);
			mContentAdapter.destroy();
		}
	}

	/**
	 * The activity handles the configuration change in place: it recomputes sizes, reapplies the
	 * list's top margin, redraws rows, reopens the dropdown 300 ms later if it was showing,
	 * rebuilds the empty-state popup at the new width and clears the key-focus highlight.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setValues(false);

		LinearLayout frameSearchContents = (LinearLayout) findViewById(R.id.search_contents);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSearchContents.getLayoutParams();
		params.topMargin = actionbarHeight;
		frameSearchContents.setLayoutParams(params);

		if (mExpandableListAdapter != null) {
			mExpandableListAdapter.notifyDataSetChanged();
		}

		if (mAutoCompleteTextView != null) {
			if (mAutoCompleteTextView.isPopupShowing()) {
				mAutoCompleteTextView.dismissDropDown();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (searchWordListAdapter != null) {
							if (searchWordListAdapter.getCount() > 0) {
								mAutoCompleteTextView.showFilteringDropDown();
							}
						}
					}
				}, 300);
			}
		}

		// showDefaultLayout closes the old popup itself before showing a new one at the new size.
		if (mDefaultLayout != null) {
			if (mDefaultLayout.isShowing()) {
				showDefaultLayout();
			}
		}

		// The highlight is cleared and focus returns to the search box, because the stored focus
		// cell may no longer match the relaid rows.
		if (getFocusMode()) {
			if (focusViewInfo != null && focusViewInfo.focusView != null && focusViewInfo.focusView.getVisibility() == View.VISIBLE) {
				focusViewInfo.clearFocus();
				mAutoCompleteTextView.requestFocus();
			}
		}

	}

	/**
	 * Popup width is ui_width minus the left margin on both sides. A downward swipe on the popup
	 * longer than search_touch_event_height behaves like tapping the filter icon: e.g. down at y
	 * 100 and up at y 180 with a 50 px threshold gives 150 < 180, which opens the filter panel.
	 */
	private void showDefaultLayout() {

		final int marginLeft = getResources().getDimensionPixelSize(R.dimen.search_default_layout_margin);
		final int popupWidth = getResources().getDimensionPixelSize(R.dimen.ui_width) - (marginLeft * 2);

		final View view = findViewById(R.id.search_contents);
		final View popup_layout = getLayoutInflater().inflate(R.layout.search_default_layout, null);

		final int eventHeight = getResources().getDimensionPixelSize(R.dimen.search_touch_event_height);
		popup_layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDownY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						if (touchDownY + eventHeight < event.getY()) {
							SearchAllContentsActivity.this.onClick(findViewById(R.id.search_filter_icon));
							bRet = true;
						}
						break;
				}

				return bRet;
			}
		});
		// The popup is created in a runnable posted to the content view, so it is shown after the
		// current UI pass, using that view as the anchor.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					if (popup_layout != null) {
						closeDefaultLayout();
						mDefaultLayout = new PopupWindow(popup_layout, popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
						mDefaultLayout.setAnimationStyle(-1);
						mDefaultLayout.showAtLocation(view, Gravity.NO_GRAVITY, marginLeft, getResources().getDimensionPixelSize(
								R.dimen.search_default_layout_margin_top));
					}

				}
			}
		});
	}

	/**
	 * Dismisses only a showing popup and keeps the reference, so showDefaultLayout and
	 * onConfigurationChanged can check it later.
	 */
	private void closeDefaultLayout() {
		if (mDefaultLayout != null) {
			if (mDefaultLayout.isShowing()) {
				mDefaultLayout.dismiss();
			}
		}
	}

	/**
	 * After a new search, row counts return to their defaults and, when a single media type is
	 * filtered, that group starts at one full expansion step; a new list adapter is then built.
	 * Other loads only refresh the current adapter.
	 */
	@Override
	public void onDataLoaded(ContentAdapter<?> adapter) {
		// re-initialize grouping and re-create expandableListAdapter
		if (resetGroupRowsAfterLoad) {
			resetGroupRowsAfterLoad = false;

			// Example: filtering VIDEO with three videos per row sets that group to 60 / 3 = 20
			// rows, i.e. up to 60 items, without a click.
			final int tagType = mSearchFilter.getMediaType();
			System.arraycopy(mDefaultGroupRowsToLoad, 0, mGroupRowsToLoad, 0, mDefaultGroupRowsToLoad.length);
			if (tagType != ALL) {
				mGroupRowsToLoad[tagType] = mExpGroupRowCounts[tagType];
			}
			initDataLoad();

		} else {
			if (mExpandableListAdapter != null) {
				mExpandableListAdapter.notifyDataSetChanged();
			}

		}

		// Every group is expanded after each load; the group click handler always returns true, so
		// groups are never collapsed by a click.
		for (int i = 0; i < mSectionAdapter.getCount(); i++) {
			searchAllContentsListView.expandGroup(i, false);
		}
		setDefaultDisplay();
	}

	@Override
	public void onLoadFailed(ContentAdapter<?> adapter) {
	}

	/**
	 * Returns a list position at or above scrollPosition. Example: group header at 10, 8 children,
	 * last visible 14 gives 4 > 0; with first visible 2, 2 + 4 = 6 < 10, so the result is 7. With
	 * first visible 6, 10 is not less than 10 and 10 is returned.
	 */
	private int getScrollPos(int groupPosition, int scrollPosition) {
		int childCnt = mExpandableListAdapter.getChildrenCount(groupPosition);

		int lastVisiblePos = searchAllContentsListView.getLastVisiblePosition();
		int viewChildsCnt = scrollPosition + childCnt - lastVisiblePos;
		if (viewChildsCnt > 0) {
			int firstVisiblePos = searchAllContentsListView.getFirstVisiblePosition();
			if (firstVisiblePos + viewChildsCnt < scrollPosition) {
				scrollPosition = firstVisiblePos + viewChildsCnt + 1;
			}
		}

		return scrollPosition;
	}

	/**
	 * From the default, the count jumps to one expansion step (replacing, not adding); beyond the
	 * default each call adds another step. Example with four photos per row: 1 → 15 → 30 → 45
	 * rows.
	 */
	private void resetGroupRowsToLoad(int groupId) {
		if (mGroupRowsToLoad[groupId] <= mDefaultGroupRowsToLoad[groupId]) {
			mGroupRowsToLoad[groupId] = mExpGroupRowCounts[groupId];
		} else {
			mGroupRowsToLoad[groupId] += mExpGroupRowCounts[groupId];
		}
	}

	/**
	 * Loads another batch of rows for the group if not all of its items are loaded yet.
	 *
	 * @param groupId index of the group's media type (PHOTO, MUSIC, VIDEO, DOCUMENT)
	 * @param groupPosition position of the group in the list
	 * @return boolean was expanded
	 */
	private boolean doGroupExpansion(int groupId, int groupPosition) {
		// Returns false without changes when the rows shown already cover the group. Example: 15
		// rows × 4 = 60 items covers a group of 50, so nothing is added.
		final int maxGroupNumItems = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];

		if (maxGroupNumItems >= mSectionAdapter.getNumRowsInSection(groupPosition)) {
			return false;
		}

		resetGroupRowsToLoad(groupId);

		mExpandableListAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * The new list adapter captures whichever content and section adapters are current, so this
	 * must run again whenever resetData replaces them.
	 */
	private void initDataLoad() {
		mExpandableListAdapter = new ExpandableListAdapter();
		searchAllContentsListView.setAdapter(mExpandableListAdapter);

		// Group clicks never change the list's own expanded state; they only grow the group or
		// shrink it back to its default rows.
		searchAllContentsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
				// the click is consumed here, so play the click sound explicitly
				v.playSoundEffect(SoundEffectConstants.CLICK);

				final AspReadLockableSectionContentAdapter sectionAdapter = mSectionAdapter;

				final int groupId = getGroupIdFromMediaType(mExpandableListAdapter.getGroupMediaType(groupPosition));
				final int maxGroupNumItemsToLoad = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];
				// alreadyExpanded holds when the group is at its default row count, i.e. not yet
				// grown; its meaning is the opposite of what the name suggests.
				final boolean alreadyExpanded = (mGroupRowsToLoad[groupId] == mDefaultGroupRowsToLoad[groupId]);
				// A group that fits completely in its default rows has nothing to grow, so the
				// click is consumed with no change.
				if (maxGroupNumItemsToLoad >= sectionAdapter.getNumRowsInSection(groupPosition) && alreadyExpanded) {
					return true;
				}

				ImageView img = (ImageView) v.findViewById(R.id.group_icon);
				// At the default the icon becomes the up arrow and the group grows; otherwise it
				// becomes the down arrow and the group shrinks back to its defaults.
				img.setImageResource((!alreadyExpanded) ? R.drawable.btn_search_down : R.drawable.btn_search_up);
				if (alreadyExpanded) {
					doGroupExpansion(groupId, groupPosition);

				} else {
					mGroupRowsToLoad[groupId] = mDefaultGroupRowsToLoad[groupId];
					mExpandableListAdapter.notifyDataSetChanged();
				}
				// After growing, the scroll runs in a posted runnable so it uses positions from
				// the relaid list, bringing the header and its new rows into view.
				if (alreadyExpanded) {
					final int scrollPosition = parent.getPositionForView(v);
					searchAllContentsListView.post(new Runnable() {
						@Override
						public void run() {
							if (searchAllContentsListView != null) {
								if (mGroupRowsToLoad[groupId] != 0) {

									int movePosition = getScrollPos(groupPosition, scrollPosition);
									searchAllContentsListView.smoothScrollToPositionFromTop(movePosition, 0);
								}

							}
						}
					});
				}
				return true;
			}
		});
	}

	/**
	 * Maps a section's media-type value to the group index used by the per-group arrays and
	 * GROUP_NAME; 15 maps to DOCUMENT and any type not listed gives -1.
	 */
	private int getGroupIdFromMediaType(int mediaType) {
		int id;
		switch (mediaType) {
			case 15:
				id = DOCUMENT;
				break;
			case FileColumns.MEDIA_TYPE_IMAGE:
				id = PHOTO;
				break;
			case FileColumns.MEDIA_TYPE_VIDEO:
				id = VIDEO;
				break;
			case FileColumns.MEDIA_TYPE_AUDIO:
				id = MUSIC;
				break;
			default:
				id = -1;
				break;
		}
		return id;
	}

	public ContentAdapter<?> getContentAdapter() {
		return mContentAdapter;
	}

	/**
	 * A non-blank result makes the row click handler pass this id to startPlayer as the display
	 * device.
	 */
	private String getRemoteDeviceId() {
		IPlayerController playerController = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");

		return playerController.getNotificationMiniPlayer().getRemoteDeviceID();
	}

	protected void startPlayer(String deviceID, int controllerType) {
		startPlayer(deviceID, null, null, controllerType);
	}

	protected void startPlayer(String deviceID, ContentAdapter<?> contentAdapter, int controllerType) {
		startPlayer(deviceID, contentAdapter, null, controllerType);
	}

	/**
	 * When the native player can take the content, it is started with the activity's own adapter,
	 * whose selected row the click handler set. Otherwise PlayerActivity is started with the
	 * content adapter, device and controller type; FORCE_PLAYER_START is added only for a non-null
	 * playOnready.
	 */
	protected void startPlayer(String deviceID, ContentAdapter<?> contentAdapter, Boolean playOnready, int controllerType) {
		logger.trace("::startPlayer()");

		// Without an adapter, a filtered copy of the activity's adapter is used.
		if (contentAdapter == null) {
			contentAdapter = getContentAdapter().createFilteredAdapter(true);
			logger.warn("contentAdpter is null... createFilteredAdpater..SearchMode");
		}

		if (NativePlayerStarter.getInstance().isNativePlayerPossible(contentAdapter, this)) {
			NativePlayerStarter.getInstance().launchNativeSingleItemPlayer(mContentAdapter, this, false);
		} else {

			// PLAYER_HELP_TOAST is true only until a search launch has stored
			// search_player_toasted; commit writes that flag synchronously after the start.
			SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
			Boolean showHelpToast = pref.getBoolean("search_player_toasted", false);

			Intent intent = new Intent();
			intent.setClassName("com.sec.pcw", "com.bridatix.asp.ui.PlayerActivity");
			intent.putExtra("RETURN_CONTENT_ID", contentAdapter.instantiateId());
			intent.putExtra("REMOTE_DISPLAY_ID", deviceID);
			intent.putExtra("PLAYER_MODE", 1);
			intent.putExtra("PLAYER_HELP_TOAST", !showHelpToast);

			intent.putExtra("CONTENT_ADAPTER", contentAdapter);
			intent.putExtra("PLAYER_CONTROLLER_TYPE", controllerType);

			if (playOnready != null) {
				intent.putExtra("FORCE_PLAYER_START", playOnready);
			}

			IDevice myDevice = ServiceLocator.getWithClassName(IDevice.class, "Device");
			if (myDevice != null && myDevice.isAllDevicesDevice()) {
				intent.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", PlayerConstants.LaunchingActivity.ALL_DEVICES_CONTENT_LIST);
			}
			logger.trace("::startPlayer() : mSelectedDeviceId:{}", mSelectedDeviceId);
			intent.putExtra("PLAYER_SELECTED_DEVICE", mSelectedDeviceId);
			startActivity(intent);

			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("search_player_toasted", true);
			editor.commit();
		}
	}

	/**
	 * Attaches the click for one result at cursor position cursorPos. Selection is set before
	 * createFilteredAdapter, then the device of that row is read. Documents open in the document
	 * viewer if their device is present, otherwise an error dialog is shown; other types go to
	 * startPlayer.
	 */
	private void setOnClickListener(ViewHolder holder, Cursor cursor, final View convertView, final int grouId, final int cursorPos) {
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected row is stored first, because the filtered adapter is created from
				// the content adapter right after it.
				mContentAdapter.setSingleSelectedRow(cursorPos);

				ContentAdapter<?> contentAdapter = getContentAdapter().createFilteredAdapter(true);

				mContentAdapter.moveToPosition(cursorPos);
				mSelectedDeviceId = CursorUtils.getInt(mContentAdapter, "device_id");
				logger.trace("::onClick() : mSelectedDeviceId: {}", mSelectedDeviceId);
				if (grouId == DOCUMENT) {
					IDataModel dataModel = DataModel.getInstance();
					IDevice mSelectedDevice = dataModel.getDeviceById(mSelectedDeviceId);

					if (!mSelectedDevice.isPresence()) {
						ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.home_noti_check_connection);
					} else {
						if (!mContentAdapter.moveToPosition(mContentAdapter.getSingleSelectedRow())) {
							logger.warn("Failed to move cursor to row {}", mContentAdapter.getSingleSelectedRow());
						} else {
							long id = CursorUtils.getLong(mContentAdapter, "_id");

							SlinkViewerUtils util = SlinkViewerUtils.getInstance(SearchAllContentsActivity.this);

							Intent intent = util.createStartDocumentViewerIntent(id);
							// pass extra key to use DocumentViewer Samsung TW theme
							intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
							SearchAllContentsActivity.this.startActivity(intent);
						}
					}
				} else {
					// Videos ask for playback when ready; photos and music pass null, so no
					// FORCE_PLAYER_START extra is sent unless the local audio player is idle.
					Boolean playOnreadyParam = null;

					if (grouId == VIDEO) {
						playOnreadyParam = true;
					}

					if (StringUtils.isNotBlank(getRemoteDeviceId())) {
						startPlayer(getRemoteDeviceId(), contentAdapter, playOnreadyParam, grouId);
					} else {
						// Preemption player
						IPCAudioPlayer audioplayer = ServiceLocator.getWithClassName(IPlayerController.class,
								"PlayerController").getAudioPlayer();
						// With no remote device and the local audio player IDLE, playback is
						// forced to start when ready; otherwise the per-type choice above is used.
						if (audioplayer != null && audioplayer.getState() == IPCAudioPlayer.AudioPlayerState.IDLE) {
							startPlayer(null, contentAdapter, true, grouId);
						} else {
							startPlayer(null, contentAdapter, playOnreadyParam, grouId);
						}
					}
				}
			}
		});
	}

	/**
	 * highlight common substrings (with search) in orig and set text of passed textview
	 */
	@SuppressLint("DefaultLocale")
	public void highlight(TextView tv, String orig, boolean needToCompareUnknown) {
		// Colours every case-insensitive occurrence of each term in searchSplit. Returns early
		// with plain text when there is no submitted word, or when needToCompareUnknown is set and
		// the text is "<unknown>".
		if (tv == null || orig == null) {
			return;
		}

		if (StringUtils.isBlank(mSearchFilter.getSubmitWord())) {
			tv.setText(orig);
			return;
		}

		if (needToCompareUnknown && ("<unknown>".equals(orig) || "<unknown>".equals(orig))) {
			tv.setText(orig);
			return;
		}

		SpannableString spanable = new SpannableString(orig);
		for (String str : searchSplit) {

			int k = 0;
			int i;
			// k moves past each match, so matches do not overlap and the loop ends when indexOf
			// returns -1. Example: "Banana" with "an" colours 1–3 and 3–5.
			do {
				i = orig.toLowerCase().indexOf(str.toLowerCase(), k);
				if (i >= 0) {
					k = i + str.length();
					spanable.setSpan(new ForegroundColorSpan(Color.rgb(35, 150, 197)), i, k, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			} while (i >= 0);
		}

		tv.setText(spanable);
	}

	/**
	 * Returns null unless the PKG_HUB package was found at creation; otherwise a new-task VIEW
	 * intent whose URI ends with the raw current word.
	 */
	private Intent getSearchIntent() {
		Intent intent = null;

		if (mIsHubInstalled) {
			intent = new Intent();
			intent.setData(Uri.parse("samsunghubmain://search/" + mSearchFilter.getWord()));
		}

		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
		}

		return intent;
	}

	/**
	 * True only when at least one activity resolves the intent; any exception from the query
	 * counts as false.
	 */
	private boolean isSearchIntentPossible() {
		Intent intent = getSearchIntent();
		boolean possible = false;

		if (intent != null) {
			List<ResolveInfo> list;
			try {
				list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) {
					possible = true;
				}
			} catch (Exception e) {

			}

		}

		return possible;
	}

	/**
	 * For PKG_HUB, finding the package's resources is enough. Other packages also need a drawable
	 * named cento_icon_installed; getIdentifier returns 0 for a missing name and getDrawable(0)
	 * then throws Resources.NotFoundException, giving false.
	 */
	public boolean isInstalledHub(Context context, String packageName) {
		Resources mHubResources;
		boolean bRet = false;
		try {

			PackageManager manager = context.getPackageManager();

			mHubResources = manager.getResourcesForApplication(packageName);

			if (mHubResources != null) {
				if (packageName.equals(PKG_HUB)) {
					bRet = true;
				} else {
					int fakeDrawableResID = mHubResources.getIdentifier("cento_icon_installed", "drawable", packageName);
					Drawable fakeDrawable = mHubResources.getDrawable(fakeDrawableResID);

					if (fakeDrawable != null) {
						bRet = true;
					}
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			bRet = false;
		} catch (Resources.NotFoundException e) {
			bRet = false;
		} catch (NullPointerException e) {
			bRet = false;
		}

		return bRet;
	}

	// shows the no-result message or the default layout when the result list is empty
	public void setDefaultDisplay() {
		// Both views are hidden and the popup closed first, so each call leaves exactly the state
		// chosen below.
		View noResultView = findViewById(R.id.no_result_layout);
		View emptyMsgView = findViewById(R.id.emptyview);

		// Read before the reset so that a previously shown no-result view can stay shown while the
		// filter panel is closed.
		boolean isNoResultViewVisible = (noResultView.getVisibility() == View.VISIBLE) ? true : false;

		noResultView.setVisibility(View.GONE);
		emptyMsgView.setVisibility(View.GONE);
		closeDefaultLayout();

		// A null adapter counts as an empty result.
		boolean action = (mContentAdapter != null) ? ((mContentAdapter.getCount() > 0) ? false : true) : true;

		// no rows returned in the query
		if (action) {

			// Filter panel open: the empty view appears if no search has run (tag null or "");
			// otherwise the no-result view explains that nothing matched.
			if (isFilterView()) {
				if (emptyMsgView.getTag() == null || emptyMsgView.getTag().equals("")) {
					emptyMsgView.setVisibility(View.VISIBLE);
					noResultView.setVisibility(View.GONE);
				} else {
					emptyMsgView.setVisibility(View.GONE);
					noResultView.setVisibility(View.VISIBLE);
					setNoResultView(noResultView);
				}
			} else if ((searchWordListAdapter != null && searchWordListAdapter.isSearchWord()) || isNoResultViewVisible) {
				// Filter panel closed, with recent words or a no-result view shown before: the
				// no-result view appears only after a search; with no search both views stay
				// hidden.
				if (emptyMsgView.getTag() == null || emptyMsgView.getTag().equals("")) {

				} else {
					emptyMsgView.setVisibility(View.GONE);
					noResultView.setVisibility(View.VISIBLE);
					setNoResultView(noResultView);
				}

			} else { // default empty list view
				// No search and no recent words: the default popup is shown instead of any
				// message.
				showDefaultLayout();
			}

		} else { // rows exist in query result
			noResultView.setVisibility(View.GONE);
			emptyMsgView.setVisibility(View.GONE);
			closeDefaultLayout();
		}
	}

	/**
	 * With no submitted word the message depends on the filter panel state and no link is shown.
	 * Otherwise the message names the word and the link row appears only when
	 * isSearchIntentPossible; its clicks reach the last branch of onClick.
	 */
	private void setNoResultView(View v) {
		final TextView defaultTextView = (TextView) v.findViewById(R.id.default_textview);
		final View bottomView = v.findViewById(R.id.hub_link_btn);
		if (StringUtils.isEmpty(mSearchFilter.getSubmitWord())) {
			if (isFilterView()) {
				defaultTextView.setText(getResources().getString(R.string.no_search_result_for_filter));
			} else {
				defaultTextView.setText(getResources().getString(R.string.list_device_9));
			}
			bottomView.setVisibility(View.GONE);
		} else {
			String keywordText = mSearchFilter.getSubmitWord();
			// Example: a 40-character word is shown as its first 32 characters followed by "..".
			if (mSearchFilter.getSubmitWord().length() > SEARCH_MAX_LENGTH) {
				keywordText = keywordText.substring(0, SEARCH_MAX_LENGTH) + "..";
			}

			defaultTextView.setText(String.format(getResources().getString(R.string.no_results_found_for), keywordText));
			if (isSearchIntentPossible()) {
				bottomView.setVisibility(View.VISIBLE);
				TextView hubLinkText = (TextView) bottomView.findViewById(R.id.hub_link_text);
				String message = getResources().getString(R.string.samsung_hub_link);
				hubLinkText.setText(String.format(message, mSearchFilter.getSubmitWord()));
				bottomView.setOnClickListener(this);
			} else {
				bottomView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The filter icon toggles its tag and panel: opening disables and hides the dropdown, closing
	 * re-enables it, and both refresh the empty-state display. The delete icon clears the box and
	 * reopens the keyboard. Any other view is the link row from setNoResultView.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_filter_icon) {
			String icon = (String) v.getTag();
			ImageView filterIcon = (ImageView) v;
			View top = findViewById(R.id.search_filter_fragment);
			if (icon == null || icon.equals("close")) {
				filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.actionbtn_icon_close));
				v.setTag("open");
				top.setVisibility(View.VISIBLE);
				setDropDownHeight(false);
			} else {
				filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.actionbtn_icon_open));
				v.setTag("close");
				top.setVisibility(View.GONE);
				setDropDownHeight(true);
			}

			setDefaultDisplay();
		} else if (v.getId() == R.id.search_delete) {
			// setText("") runs afterTextChanged, which brings back the hint icon, hides this
			// button and empties the stored word.
			v.clearFocus();
			mAutoCompleteTextView.requestFocus();
			mAutoCompleteTextView.setText("");
			showKeyboard();

		} else {
			// A failed start is only logged; the screen stays as it is.
			Intent intent = getSearchIntent();
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception e) {
					logger.error("fail to start hub activity. : " + e.getMessage());
				}
			}

		}
	}

	// handles results of the delete-all and max-length dialogs
	@Override
	public void onDialogResult(int requestCode, int which, Bundle extras) {
		// R.string.option_delete with the positive button clears every recent word;
		// R.string.max_char_reached re-arms the max-length dialog whichever button closed it.
		logger.debug("onDialogResult");
		switch (requestCode) {

			case R.string.option_delete:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					searchWordListAdapter.deleteAll();
				}
				break;
			case R.string.max_char_reached:
				maxLength = false;
				break;
		}
	}

	/**
	 * The filter is updated first. When no media type, date or location is set and the box is
	 * empty, the adapters are thrown away and the default display returns; otherwise a search runs
	 * with the new filter.
	 */
	@Override
	public void onFilterChanged(int mediaType, int date, Set<String> location) {
		mSearchFilter.setMediaType(mediaType);
		mSearchFilter.setDate(date);
		mSearchFilter.setLocation(location);
		// date is the panel's raw position; SearchFilter.setDate turns 0–3 into cutoffs and any
		// other value into 0, meaning no date condition.
		if (mediaType < 0 && date < 0 && (location == null || (location != null && location.size() == 0))
				&& StringUtils.isEmpty(mSearchFilter.getWord())) {
			resetData();
			setDefaultDisplay();
		} else {
			searchResultLoadData();
		}

		dismissKeyboard();

	}

	/**
	 * Replaces both adapters with new unloaded ones, rebuilds the list adapter on them and clears
	 * the empty-view tag, returning to the "no search yet" state.
	 */
	private void resetData() {

		if (mContentAdapter != null) {
			mContentAdapter.deregisterListener(this);
			mContentAdapter.destroy();
		}

		mContentAdapter = new SingleMediaTypeContentAdapter();
		mSectionAdapter = new AspReadLockableSectionContentAdapter(MediaStore.Files.FileColumns.MEDIA_TYPE, 1);
		mContentAdapter.setSectionContentAdapter(mSectionAdapter);

		mContentAdapter.initContext(this);
		mContentAdapter.registerListener(this, 2000, 0);
		initDataLoad();

		findViewById(R.id.emptyview).setTag("");

	}

	/**
	 * Measures the filter panel once: the layout listener removes itself as soon as a height above
	 * 0 is seen, choosing the removal method by platform level.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (filterHeight == 0 && !filterHeightListenerAdded) {
			filterHeightListenerAdded = true;
			SearchAllContentFilterFragment frag = (SearchAllContentFilterFragment) getSupportFragmentManager()
					.findFragmentById(R.id.search_filter_fragment);
			final View v = frag.getView().findViewById(R.id.search_contents_top);
			final ViewTreeObserver observer = v.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					filterHeight = v.getHeight();
					if (filterHeight > 0) {
						if (UiUtils.isJellyBeanOrLater()) {
							observer.removeOnGlobalLayoutListener(this);
						} else {
							observer.removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Any touch leaves key-focus mode. While the filter panel is open, an upward swipe that starts
	 * inside the action bar plus panel area closes it. Example: bar 96, panel 300, down at y 350
	 * (< 396) and up at y 250 gives 100, which closes it when the threshold is 50.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		setFocusMode(false);

		final int eventHeight = getResources().getDimensionPixelSize(R.dimen.search_touch_event_height);

		if (!isFilterView()) {
			return super.dispatchTouchEvent(ev);
		}

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				touchDownY = ev.getY();
				break;
			}
			case MotionEvent.ACTION_UP:
				if (isFilterView() && touchDownY < filterHeight + actionbarHeight) {
					if (touchDownY - ev.getY() > eventHeight) {
						onClick(findViewById(R.id.search_filter_icon));
						return true;
					}
				}
				break;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Focus inside the filter panel is blocked while D-pad focus is on list rows and allowed again
	 * when it moves above the first row or key-focus mode ends.
	 */
	private void setFilterFocusable(boolean result) {
		SearchAllContentFilterFragment frag = (SearchAllContentFilterFragment) getSupportFragmentManager().findFragmentById(R.id.search_filter_fragment);
		View view = frag.getView().findViewById(R.id.search_contents_top);
		ViewGroup layout = (ViewGroup) view;
		if (!result) {
			layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		} else {
			layout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
	}

	/**
	 * Finds the ExViewCellInfo stored on a row's focus_view. Group and "more" rows carry it on
	 * their focus_view with no tag on the row; grid rows carry a LayoutHolder and use the first
	 * cell's focus view when the row has no focus_view of its own.
	 */
	private ExViewCellInfo getListFocusInfo(View convertView) {
		ExViewCellInfo mInfo = null;
		if (convertView != null) {
			if (convertView.getTag() == null) {
				View focusView = convertView.findViewById(R.id.focus_view);
				mInfo = (ExViewCellInfo) focusView.getTag();
			} else {
				View focusView = convertView.findViewById(R.id.focus_view);
				if (focusView != null) {
					mInfo = (ExViewCellInfo) focusView.getTag();
				} else {
					LayoutHolder holder = (LayoutHolder) convertView.getTag();
					ViewHolder cellHolder = holder.holders[0];
					if (cellHolder.focus != null) {
						mInfo = (ExViewCellInfo) cellHolder.focus.getTag();
					}
				}
			}
		}

		return mInfo;
	}

	/**
	 * Without cell info the row is treated as a GROUP.
	 */
	private ExViewType getListViewType(View convertView) {
		ExViewCellInfo mInfo = getListFocusInfo(convertView);

		return (mInfo != null) ? mInfo.isType : ExViewType.GROUP;
	}

	/**
	 * Without cell info three cells per row are assumed for left and right wrapping.
	 */
	private int getListViewMaxCnt(View convertView) {
		ExViewCellInfo mInfo = getListFocusInfo(convertView);
		return (mInfo != null) ? mInfo.cellCount : 3;
	}

	/**
	 * Leaving focus mode clears the highlight and unblocks the filter panel; entering it only sets
	 * the flag.
	 */
	private void setFocusMode(boolean result) {
		if (result) {
			isFocusMode = true;
		} else {
			isFocusMode = false;
			focusViewInfo.clearFocus();
			setFilterFocusable(true);
		}
	}

	private boolean getFocusMode() {
		return isFocusMode;
	}

	/**
	 * Implements D-pad movement over grid cells. Key-down on the result list updates a row and
	 * cell position and moves the list selection; key-up, in a posted runnable, finds the newly
	 * selected view and shows its focus highlight. Keys on another ListView only move the
	 * highlight, and anything else clears it; the event always continues to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		View v = getCurrentFocus();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			setFocusMode(true);
		}

		if (v instanceof ExpandableListView) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				View convertView = searchAllContentsListView.getSelectedView();

				// The row is taken from the list's selection on every key-down, so the stored row
				// follows the list even after touch scrolling.
				focusViewInfo.position_Y = searchAllContentsListView.getSelectedItemPosition();
				final int cellCnt = getListViewMaxCnt(convertView);

				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_UP:
						--focusViewInfo.position_Y;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						++focusViewInfo.position_Y;
						break;
					// Left and right wrap across rows. Example: four cells per row at cell 3,
					// Right moves to cell 0 of the next row; at cell 0, Left moves to cell 3 of
					// the previous row.
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (focusViewInfo.position_X > 0) {
							--focusViewInfo.position_X;
						} else {
							focusViewInfo.position_X = cellCnt - 1;
							--focusViewInfo.position_Y;
						}
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (focusViewInfo.position_X < cellCnt - 1) {
							++focusViewInfo.position_X;
						} else {
							focusViewInfo.position_X = 0;
							++focusViewInfo.position_Y;
						}
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						focusViewInfo.clickView();
						break;
				}

				// A row above the first one lets focus move up into the filter panel; any row in
				// the list blocks it.
				if (focusViewInfo.position_Y < 0) {
					setFilterFocusable(true);
				} else {
					setFilterFocusable(false);
				}

				focusViewInfo.clearFocus();
				searchAllContentsListView.setSelectionFromTop(focusViewInfo.position_Y, listScrolloffset);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				searchAllContentsListView.post(new Runnable() {
					@Override
					public void run() {
						focusViewInfo.clearFocus();
						View convertView = searchAllContentsListView.getSelectedView();
						focusViewInfo.viewType = getListViewType(convertView);

						switch (focusViewInfo.viewType) {
							case GROUP:
							case MORE:
								focusViewInfo.setFocusView(convertView);
								focusViewInfo.position_X = 0;
								break;
							case CHILD: {
								LayoutHolder holder = (LayoutHolder) convertView.getTag();
								if (holder != null) {
									// On a short last row the stored cell may be empty or hidden,
									// so the loop walks left to the last visible cell. Example:
									// two of four cells filled and cell 3 stored gives cell 1.
									ViewHolder cellHolder = holder.holders[focusViewInfo.position_X];
									// step back to the last visible cell of the row
									while (cellHolder == null || cellHolder.layout_cell.getVisibility() == View.GONE) {
										cellHolder = holder.holders[--focusViewInfo.position_X];
									}
									focusViewInfo.setFocusView(cellHolder.layout_cell);
								}
							}
							break;
						}

						focusViewInfo.setFocus();

					}
				});
			}
		} else if (v instanceof ListView) {
			// In other lists, such as the dropdown, Enter clicks the stored view and key-up
			// highlights the list's selected row.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {

					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						focusViewInfo.clickView();
						break;
				}
				focusViewInfo.clearFocus();
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				View convertView = ((ListView) v).getSelectedView();
				if (convertView != null) {
					focusViewInfo.setFocusView(convertView);
					focusViewInfo.setFocus();
				}
			}
		} else {
			searchAllContentsListView.post(new Runnable() {
				@Override
				public void run() {
					focusViewInfo.clearFocus();
				}
			});
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Calls Display.getRealSize through reflection; any failure prints the stack trace and returns
	 * 0, which callers treat as unknown.
	 */
	private int getScreenHeight() {
		int screenHeight = 0;
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		try {
			Point p = new Point();
			Display.class.getMethod("getRealSize", Point.class).invoke(display, p);
			screenHeight = p.y;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return screenHeight;
	}

	/**
	 * A long press of the menu key is consumed so it has no effect on this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ignore a long press on the menu key
		if (((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress())) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Search box whose dropdown can be switched off while the filter panel is open, which always
	 * filters (even on empty text), never replaces the typed text on completion, and passes Back
	 * and Enter to custom handling before the keyboard receives them.
	 */
	public static class SearchAutoComplete extends AutoCompleteTextView {

		public SearchAutoComplete(Context context) {
			super(context);

		}

		public SearchAutoComplete(Context context, AttributeSet attrs) {
			super(context, attrs);

		}

		public SearchAutoComplete(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

		}

		/**
		 * Implemented by setActionBar; returning true consumes the Back key.
		 */
		public interface OnSearchBackKeyListener {
			public boolean onSearchBackPressed(boolean actionUp);
		}

		OnSearchBackKeyListener mBackKeyListener;

		/**
		 * False while the filter panel is open, which stops showDropDown from opening the list.
		 */
		private boolean	isFilterView	= true;

		/**
		 * Empty on purpose: choosing a recent word must not overwrite the typed text; the choice
		 * is handled by the item click forwarding.
		 */
		@Override
		public void performCompletion() {
			// keep the typed text from being replaced by a recent search word
		}

		/**
		 * Opens the list only when it has items and is allowed; otherwise an open list is closed,
		 * so a stale dropdown never stays visible.
		 */
		@Override
		public void showDropDown() {

			int count = getAdapter().getCount();

			if (count > 0 && isFilterView()) {
				super.showDropDown();
			} else if (isPopupShowing()) {
				dismissDropDown();
			}

		}

		/**
		 * Every touch-down refilters on the current text and reopens the dropdown before normal
		 * touch handling.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showFilteringDropDown();
			}

			return super.onTouchEvent(event);
		}

		/**
		 * Filters on the current text first, then shows the list through the gated showDropDown.
		 */
		public void showFilteringDropDown() {
			performFiltering(getText(), 0);

			showDropDown();
		}

		/**
		 * Always true, so even an empty box counts as enough text to filter.
		 */
		@Override
		public boolean enoughToFilter() {
			return true;
		}

		public boolean isFilterView() {
			return isFilterView;
		}

		public void setFilterView(boolean isFilterView) {
			this.isFilterView = isFilterView;
		}

		/**
		 * Runs before the keyboard sees the key. Back goes to the listener first; Enter or center
		 * long-pressed on key-down puts the selected recent word into edit mode; on key-up it
		 * searches, opens the dropdown for an empty box, or clicks the selected recent word.
		 */
		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (mBackKeyListener != null) {
					boolean bUp = (event.getAction() == KeyEvent.ACTION_UP);

					if (mBackKeyListener.onSearchBackPressed(bUp)) {
						return true;
					}
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// isLongPress is only true on a repeated key-down, so a short press reaches the
				// key-up branch instead.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.isLongPress()) {
						// put the selected recent search item into edit mode
						int selectedPosition = getListSelection();
						SearchWordListAdapter adapter = (SearchWordListAdapter) getAdapter();
						adapter.setEditMode(selectedPosition);
						return true;
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					// With no dropdown row selected, a non-empty box raises IME_ACTION_SEARCH,
					// which the editor listener set in setActionBar turns into onQueryTextSubmit.
					int selectedPosition = getListSelection();
					if (selectedPosition == AdapterView.INVALID_POSITION) {
						// invoke clicking search key
						final String word = getText().toString();
						if (word.isEmpty()) {
							showDropDown();
						} else {
							onEditorAction(EditorInfo.IME_ACTION_SEARCH);
						}
					} else {
						// invoke clicking search word in recent list
						Adapter adapter = getAdapter();
						// A row view is built for the selected position and clicked, so the
						// recent-word row's own click handling runs.
						View v = adapter.getView(selectedPosition, null, null);
						v.performClick();
					}
				}
			}

			return super.dispatchKeyEventPreIme(event);
		}

		public void setBackKeyListener(OnSearchBackKeyListener l) {
			mBackKeyListener = l;
		}

	}

	/**
	 * D-pad focus state: position_X is the cell in a grid row, position_Y the list position,
	 * clickView the row or cell that Enter clicks, and focusView its focus_view overlay, shown to
	 * mark focus and hidden to clear it.
	 */
	class FocusViewInfo {
		public View		focusView	= null;
		public View		clickView	= null;
		public int		position_X	= 0;
		public int		position_Y	= 0;

		public ExViewType	viewType	= null;

		public FocusViewInfo() {

		}

		public void setFocusConfiguration() {
		}

		/**
		 * clickView is the whole view passed in, while focusView is its focus_view child, which
		 * may be null for layouts without one.
		 */
		public void setFocusView(View convertView) {
			if (convertView != null) {
				clickView = convertView;
				focusView = convertView.findViewById(R.id.focus_view);
			}
		}

		public void clearFocus() {
			if (focusView != null) {
				focusView.setVisibility(View.GONE);
			}
		}

		public void setFocus() {
			if (focusView != null) {
				focusView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Does nothing until setFocusView has stored a view.
		 */
		public void clickView() {
			if (clickView != null) {
				clickView.performClick();
			}
		}

	}

	/**
	 * GROUP is a header row, CHILD a row of result cells, MORE the row that loads further items.
	 */
	private enum ExViewType {
		GROUP, CHILD, MORE
	};

	/**
	 * Stored as the tag of a focus_view so key handling can tell the row type and cells per row;
	 * for CHILD cells the constructor receives the group id and cursor row.
	 */
	class ExViewCellInfo {
		public int		groupPosition	= -1;
		public int		childPosition	= -1;
		public int		cellCount		= -1;

		public ExViewType	isType		= ExViewType.MORE;

		public ExViewCellInfo(int groupPos, int childPos, int cellCnt, ExViewType isType) {
			this.groupPosition = groupPos;
			this.childPosition = childPos;
			this.cellCount = cellCnt;
			this.isType = isType;
		}
	}

	/**
	 * Holds the views of one result cell. init(View) binds a grid cell, init(View, int) a whole
	 * list row; views missing from a layout stay null.
	 */
	public static class ViewHolder {

		View layout_cell;
		TextView name;
		TextView subname;
		ImageView imageview;
		ImageView subtitle;
		RelativeLayout pictureLayout;
		int			loadedResId;
		TextView albumname;
		TextView devicename;
		ImageView background;
		View focus;
		LinearLayout rightPanel;
		LinearLayout main_list_cell;

		/**
		 * Hides the texts and clears the image before rebinding; name, subname and devicename must
		 * exist in every bound layout, while imageview, background and albumname are checked for
		 * null.
		 */
		public void reset() {
			layout_cell.setClickable(false);
			layout_cell.setFocusable(false);
			layout_cell.setBackgroundResource(R.color.list_bg);
			name.setVisibility(View.GONE);
			subname.setVisibility(View.GONE);
			devicename.setVisibility(View.GONE);
			if (imageview != null) {
				imageview.setImageDrawable(null);
				if (UiUtils.isJellyBeanOrLater()) {
					imageview.setBackground(new ColorDrawable(Color.TRANSPARENT));
				} else {
					imageview.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				imageview.setVisibility(View.VISIBLE);
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			if (background != null) {
				background.setVisibility(View.VISIBLE);
			}
			if (albumname != null) {
				albumname.setVisibility(View.GONE);
			}
		}

		/**
		 * Grid cells use cell_image as the image, while list rows use picture.
		 */
		public void init(View v) {
			layout_cell = v;
			layout_cell.setClickable(false);
			layout_cell.setFocusable(false);
			layout_cell.setBackgroundResource(R.color.list_bg);
			name = (TextView) layout_cell.findViewById(R.id.name);
			albumname = (TextView) layout_cell.findViewById(R.id.albumname);
			subname = (TextView) layout_cell.findViewById(R.id.subname);
			devicename = (TextView) layout_cell.findViewById(R.id.device_name);
			background = (ImageView) layout_cell.findViewById(R.id.cell_background);
			imageview = (ImageView) layout_cell.findViewById(R.id.cell_image);
			subtitle = (ImageView) layout_cell.findViewById(R.id.subtitle_icon);
			focus = layout_cell.findViewById(R.id.focus_view);
		}

		/**
		 * resId records which layout the row was inflated from.
		 */
		public void init(View v, int resId) {
			layout_cell = v;
			rightPanel = (LinearLayout) layout_cell.findViewById(R.id.right_panel);
			loadedResId = resId;
			main_list_cell = (LinearLayout) layout_cell.findViewById(R.id.main_list_cell);
			imageview = (ImageView) layout_cell.findViewById(R.id.picture);
			name = (TextView) layout_cell.findViewById(R.id.name);
			albumname = (TextView) layout_cell.findViewById(R.id.albumname);
			subname = (TextView) layout_cell.findViewById(R.id.subname);
			devicename = (TextView) layout_cell.findViewById(R.id.device_name);
			pictureLayout = (RelativeLayout) layout_cell.findViewById(R.id.picture_layout);
			background = (ImageView) layout_cell.findViewById(R.id.cell_background);
			focus = layout_cell.findViewById(R.id.focus_view);
		}

	}

	/**
	 * Holds up to CELL_IDS.length cell holders for one child row; numCellsLoaded is the number of
	 * grid cells found.
	 */
	public static class LayoutHolder {

		private final ViewHolder[]	holders			= new ViewHolder[CELL_IDS.length];
		private int					numCellsLoaded	= 0;

		private void reset() {
			for (int i = 0; i < holders.length; ++i) {
				if (holders[i] != null) {
					holders[i].reset();
				}
			}
		}

		/**
		 * Grid layouts fill holders from cell0 upward until an id is missing, so numCellsLoaded
		 * equals the cells found. When cell0 itself is missing, the whole view becomes holders[0]
		 * and the loop breaks at index 0, leaving numCellsLoaded at 0.
		 */
		private void init(View v, int resId) {
			// attempt to load up to CELL_IDS.length cells from convertView
			int i;
			for (i = 0; i < CELL_IDS.length; ++i) {
				View cell = v.findViewById(CELL_IDS[i]);
				if (cell != null) {
					holders[i] = new ViewHolder();
					holders[i].init(cell);
				} else if (i == 0) {
					// if the first one is null then we're probably inside a layout like search_list_item
					holders[0] = new ViewHolder();
					holders[0].init(v, resId);
					break;
				} else {
					break;
				}
			}
			numCellsLoaded = i;
		}
	}

	/**
	 * Groups are section rows, one per media type; children are grid or list rows of the item
	 * cursor plus an optional "more" row. Both cursors are shared, and nearly every method moves
	 * them, so each read must move to its row first.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

		final AspReadLockableSectionContentAdapter sectionAdapter;
		final SingleMediaTypeContentAdapter contentAdapter;

		/**
		 * Per group position, 1 when the group has a "more" row; filled by getChildrenCount and
		 * read by getChildView, so getChildrenCount must have run for a group before its children
		 * are drawn.
		 */
		int[] moreViewCnt = { 0, 0, 0, 0 };

		public ExpandableListAdapter() {
			this.sectionAdapter = mSectionAdapter;
			this.contentAdapter = mContentAdapter;
		}

		/**
		 * Shows the type name and the count from _count; the arrow appears only when the group has
		 * more items than its default rows hold. Example: music defaults to 2 × 1 = 2 items, so
		 * three songs show an arrow, down while at the default and up once grown.
		 */
		protected void bindGroupView(View view, Context context, int groupPosition, boolean isExpanded) {
			if (sectionAdapter.moveToPosition(groupPosition)) {
				final int mediaType = CursorUtils.getInt(sectionAdapter, MediaStore.Files.FileColumns.MEDIA_TYPE);
				final int groupId = getGroupIdFromMediaType(mediaType);
				final int numItems = CursorUtils.getInt(sectionAdapter, "_count");

				TextView group_Name = (TextView) view.findViewById(R.id.group_name);
				TextView item_Count = (TextView) view.findViewById(R.id.item_count);
				ImageView img = (ImageView) view.findViewById(R.id.group_icon);

				View focusView = view.findViewById(R.id.focus_view);

				ExViewCellInfo info = new ExViewCellInfo(groupPosition, -1, 1, ExViewType.GROUP);
				focusView.setTag(info);

				group_Name.setText(GROUP_NAME[groupId]);
				item_Count.setText(Integer.toString(numItems));
				if (numItems > mChildViewCounts[groupId] * mDefaultGroupRowsToLoad[groupId]) {
					if (img.getVisibility() != View.VISIBLE) {
						img.setVisibility(View.VISIBLE);
					}
					final int[] iconIds = { R.drawable.btn_search_down, R.drawable.btn_search_up };
					img.setImageResource(iconIds[(mGroupRowsToLoad[groupId] == mDefaultGroupRowsToLoad[groupId]) ? 0 : 1]);
				} else {
					img.setVisibility(View.GONE);
				}
			}
		}

		//Get number of child for given group:  mg+num(mg)
		//			mg  : number of child after click More view or Default view
		//			num(mg) : number of More view

		@Override
		public int getChildrenCount(int groupPos) {

			// Rows = shown items divided by items per row, rounded up, plus the "more" row.
			// Example: four photos per row, default 1 row and 10 items: min(10, 4) = 4 gives 1
			// row, 6 are left so a "more" row is added, giving 2. At 15 rows: min(10, 60) = 10
			// gives 3 rows and no "more" row.
			final int groupId = getGroupIdFromMediaType(getGroupMediaType(groupPos));

			//Determine number of child to load for each group
			int maxCount = sectionAdapter.getNumRowsInSection(groupPos);
			maxCount = Math.min(maxCount, mGroupRowsToLoad[groupId] * mChildViewCounts[groupId]);
			int childCnt = maxCount / mChildViewCounts[groupId];
			if (maxCount % mChildViewCounts[groupId] > 0) {
				++childCnt;
			}

			//Display more view based on below condition
			int numItem = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];
			int nextCnt = sectionAdapter.getNumRowsInSection(groupPos) - numItem;
			if (nextCnt > 0) {
				moreViewCnt[groupPos] = 1;
			} else {
				moreViewCnt[groupPos] = 0;
			}

			childCnt += moreViewCnt[groupPos];

			return childCnt;

		}

		/**
		 * Moves the section cursor as a side effect.
		 */
		private int getGroupMediaType(int groupPosition) {
			sectionAdapter.moveToPosition(groupPosition);
			return CursorUtils.getInt(sectionAdapter, MediaStore.Files.FileColumns.MEDIA_TYPE);
		}

		/**
		 * Three child view types: photo grid (0), video grid (1) and list rows for audio and media
		 * type 15 (2); any other type returns -1.
		 */
		@Override
		public int getChildTypeCount() {
			return 3;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			sectionAdapter.moveToPosition(groupPosition);
			final int mediaType = CursorUtils.getInt(sectionAdapter, MediaStore.Files.FileColumns.MEDIA_TYPE);
			int ret = 0;
			switch (mediaType) {
				case FileColumns.MEDIA_TYPE_IMAGE:
					ret = 0;
					break;
				case FileColumns.MEDIA_TYPE_VIDEO:
					ret = 1;
					break;
				case FileColumns.MEDIA_TYPE_AUDIO:
				case 15:
					ret = 2;
					break;
				default:
					ret = -1;
					break;
			}
			return ret;
		}

		/**
		 * Picks the layout by group. The last child of a group with a "more" row is inflated fresh
		 * every time; other rows reuse convertView when its holder's cell count matches the group,
		 * otherwise a new row is inflated and tagged.
		 */
		@Override
		public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
			final int start = sectionAdapter.getSectionStartRow(groupPos);
			sectionAdapter.moveToPosition(groupPos);
			final int mediaType = CursorUtils.getInt(sectionAdapter, MediaStore.Files.FileColumns.MEDIA_TYPE);
			final int groupId = getGroupIdFromMediaType(mediaType);

			int resId = R.layout.search_list_item;
			if (groupId == PHOTO) {
				resId = R.layout.search_cell_photo_layout;
			} else if (groupId == VIDEO) {
				resId = R.layout.search_cell_video_layout;
			} else if (groupId == DOCUMENT) {
				resId = R.layout.search_list_document_item;
			}

			//Inflate more view when reaching end of group
			if (isLastChild && moreViewCnt[groupPos] == 1) {
				// The "more" view carries no LayoutHolder tag, so when it comes back as
				// convertView, holder is null and a new row is inflated.
				convertView = getLayoutInflater().inflate(R.layout.search_more, null);

				setupMoreView(convertView, childPos, isLastChild, groupId, groupPos);

			} else {
				LayoutHolder holder = null;

				if (convertView != null) {
					holder = (LayoutHolder) convertView.getTag();
				}

				// create a new holder if
				// (1) convertView is null
				// (2) holder is null, or
				// (3) convertView was previously inflated with a different number of cells than the passed media type
				if (holder == null || holder.numCellsLoaded != mChildViewCounts[groupId]) {
					if (holder != null) {
						holder.reset();
					}
					holder = new LayoutHolder();
					convertView = getLayoutInflater().inflate(resId, null);
					holder.init(convertView, resId);
					convertView.setTag(holder);
				} else {
					if (holder != null) {
						holder.reset();
					}
				}

				// For grid rows, child position childPos covers cursor rows start + cells ×
				// childPos onward. Example: start 0, four per row, childPos 1 gives rows 4–7.
				final int cursorOffset = start + (holder.numCellsLoaded * childPos);
				// Cells at or past this bound are hidden. Example: six items with 15 rows allowed
				// gives min(6, 60) = 6, so cells at rows 6 and 7 of the second row are hidden by
				// setupView.
				final int maxCursorPos = start
						+ Math.min(sectionAdapter.getNumRowsInSection(groupPos), mGroupRowsToLoad[groupId] * mChildViewCounts[groupId]);
				if (holder.numCellsLoaded > 1) {
					for (int i = 0; i < holder.numCellsLoaded; ++i) {
						final ViewHolder h = holder.holders[i];
						final int cursorPos = cursorOffset + i;
						setupView(h, cursorPos, maxCursorPos, convertView, groupId);
					}
				} else {
					final ViewHolder h = holder.holders[0];
					final int cursorPos = start + childPos;
					setupView(h, cursorPos, maxCursorPos, convertView, groupId);
				}
			}

			return convertView;
		}

		/**
		 * Binds one cell when its cursor row is inside the shown range and exists; any other cell
		 * is reset and hidden, so short last rows leave empty slots.
		 */
		private void setupView(ViewHolder viewHolder, int cursorPos, int maxCursorPos, View convertView, final int groupId) {
			if (viewHolder != null) {
				if (cursorPos < maxCursorPos && contentAdapter.moveToPosition(cursorPos)) {
					final int mediaType = CursorUtils.getInt(contentAdapter, MediaStore.Files.FileColumns.MEDIA_TYPE);
					final Context context = getApplicationContext();

					viewHolder.layout_cell.setVisibility(View.VISIBLE);

					ExViewCellInfo info = new ExViewCellInfo(groupId, cursorPos, mChildViewCounts[groupId], ExViewType.CHILD);
					if (viewHolder.focus != null) {
						viewHolder.focus.setTag(info);
					}

					// The cell is filled only when DataModel knows the row's device; otherwise it
					// stays visible in its reset state without text or click listener.
					int deviceId = CursorUtils.getInt(contentAdapter, "device_id");

					IDataModel dataModel = DataModel.getInstance();
					IDevice mDevice = dataModel.getDeviceById(deviceId);
					logger.trace("::setupView() : mDevice" + mDevice);
					if (mDevice != null) {

						if (mDevice != null) {
							viewHolder.devicename.setVisibility(View.VISIBLE);
							viewHolder.devicename.setText(mDevice.getDisplayName());

						}

						//set name
						viewHolder.name.setVisibility(View.VISIBLE);
						highlight(viewHolder.name, SearchUtils.getFirstLineForSearchResults(context, contentAdapter), false);

						// The second line is shown here for every type except audio; the audio
						// case below sets it with highlighting.
						String subName = SearchUtils.getSecondLineForSearchAllResults(context, contentAdapter);
						if (StringUtils.isNotEmpty(subName)) {
							if (mediaType != FileColumns.MEDIA_TYPE_AUDIO) {
								viewHolder.subname.setText(subName);
								viewHolder.subname.setVisibility(View.VISIBLE);
							}
						} else {
							viewHolder.subname.setVisibility(View.GONE);
						}

						switch (mediaType) {
							case FileColumns.MEDIA_TYPE_IMAGE: {
								viewHolder.name.setVisibility(View.GONE);

							}
							break;
							case FileColumns.MEDIA_TYPE_AUDIO: {

								if (StringUtils.isNotEmpty(subName)) {
									//set subname
									highlight(viewHolder.subname, subName, true);
									viewHolder.subname.setVisibility(View.VISIBLE);
								} else {
									viewHolder.subname.setVisibility(View.GONE);

								}
								//set Album name
								String albumName = CursorUtils.getString(contentAdapter, "album");

								if (StringUtils.isNotEmpty(albumName)) {
									highlight(viewHolder.albumname, albumName, true);
									viewHolder.albumname.setVisibility(View.VISIBLE);
								} else {
									viewHolder.albumname.setVisibility(View.GONE);

								}

							}
							break;
							case FileColumns.MEDIA_TYPE_VIDEO: {
								String uri = CursorUtils.getString(contentAdapter, "caption_uri");
								if (StringUtils.isNotEmpty(uri)) {

									viewHolder.subtitle.setVisibility(View.VISIBLE);
								} else {
									viewHolder.subtitle.setVisibility(View.GONE);
								}
							}
							break;
							case 15:
								String filename = CursorUtils.getString(contentAdapter, MediaStore.MediaColumns.DISPLAY_NAME);
								final boolean grid = false;
								viewHolder.background.setBackgroundResource(UiUtils.getFileTypeResourceId(filename, grid));
								viewHolder.imageview.setVisibility(View.VISIBLE);
								break;
						}

						//Get Image
						SlinkImageLoader.ImageContainer container = null;
						// Thumbnails are requested for every type except 15, at the group's size;
						// type 15 shows a file-type background picked from the file name instead.
						if (mediaType != 15) {
							container = SlinkImageLoaderSingleton
									.getInstance(SearchAllContentsActivity.this)
									.loadImageFromCursor(contentAdapter, viewHolder.imageview, mImageSizes[groupId], mImageSizes[groupId],
											50, android.R.color.transparent, android.R.color.transparent);
						}

						// Photo and video cells with an image container get a hover preview, a
						// click on the cell itself and a touch listener that dims the cell while
						// pressed.
						if (container != null && (mediaType == FileColumns.MEDIA_TYPE_IMAGE || mediaType == FileColumns.MEDIA_TYPE_VIDEO)) {
							int width = CursorUtils.getInt(contentAdapter, "width");
							int height = CursorUtils.getInt(contentAdapter, "height");
							viewHolder.imageview
									.setOnHoverListener(new ImageHoverManager(SearchAllContentsActivity.this, container, width, height));
							setOnClickListener(viewHolder, contentAdapter, viewHolder.layout_cell, groupId, cursorPos);

							final ImageView imageview = viewHolder.imageview;
							final ImageView background = viewHolder.background;
							final View cell = viewHolder.layout_cell;
							// Pressing tints the cell, image and background with translucent
							// black, and releasing or cancelling restores them.
							viewHolder.layout_cell.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									int action = event.getAction();
									if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
										cell.setBackgroundColor(0x60000000);
										imageview.setColorFilter(0x60000000);
										background.setColorFilter(0x60000000);
									} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
										cell.setBackgroundColor(0x00000000);
										imageview.setColorFilter(0x00000000);
										background.setColorFilter(0x00000000);
									}

									// don't consume the event so that the clicklistener still gets it
									return false;
								}
							});
						} else {
							// Other cells get no hover, and their click is attached to
							// convertView, which for list layouts is the row itself.
							viewHolder.imageview.setOnHoverListener(null);
							setOnClickListener(viewHolder, contentAdapter, convertView, groupId, cursorPos);
						}
					}

				} else {
					//reset view
					viewHolder.reset();
					viewHolder.layout_cell.setVisibility(View.GONE);

				}
			}
		}

		/**
		 * Shows how many items remain beyond those shown. Example: four photos per row, one
		 * default row and 50 items gives "(46)". A click grows the group by one step, relays the
		 * list and, for the first growth step, scrolls so the new rows are visible.
		 */
		private void setupMoreView(View convertView, int childPos, boolean isLastChild, final int groupId, final int groupPos) {

			//Determine number of child to load for each group
			int numItem = mGroupRowsToLoad[groupId] * mChildViewCounts[groupId];
			TextView more_count = (TextView) convertView.findViewById(R.id.more_count);

			View focusView = convertView.findViewById(R.id.focus_view);
			ExViewCellInfo info = new ExViewCellInfo(groupId, -1, 1, ExViewType.MORE);
			focusView.setTag(info);

			int nextCnt = sectionAdapter.getNumRowsInSection(groupPos) - numItem;
			more_count.setText("(" + nextCnt + ")");

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null) {

						resetGroupRowsToLoad(groupId);

						searchAllContentsListView.expandGroup(groupPos);
						mExpandableListAdapter.notifyDataSetChanged();

						// After the click the count is one step or less only for the first growth
						// from the default; later clicks skip the scroll.
						if (mGroupRowsToLoad[groupId] <= mExpGroupRowCounts[groupId]) {
							int viewCnt = 2;
							if (groupId == PHOTO || groupId == VIDEO) {
								viewCnt = 1;
							}

							if (mGroupRowsToLoad[groupId] > mExpGroupRowCounts[groupId]) {
								viewCnt = mExpGroupRowCounts[groupId];
							}

							final int viewCount = viewCnt;
							// The scroll target is one row (grid groups) or two rows (list groups)
							// above the "more" row's current list position, then adjusted by
							// getScrollPos.
							final int scrollPosition = searchAllContentsListView.getPositionForView(v) - viewCount;

							searchAllContentsListView.post(new Runnable() {
								@Override
								public void run() {
									if (searchAllContentsListView != null) {

										int movePosition = getScrollPos(groupPos, scrollPosition);
										searchAllContentsListView.smoothScrollToPositionFromTop(movePosition, 0);
									}
								}
							});
						}
					}
				}
			});
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildId(groupPosition, childPosition);
		}

		/**
		 * Returns the _id at the group's start row plus childPosition.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			final int start = sectionAdapter.getSectionStartRow(groupPosition);
			contentAdapter.moveToPosition(childPosition + start);
			return CursorUtils.getLong(contentAdapter, "_id");
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupId(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return sectionAdapter.getCount();
		}

		@Override
		public long getGroupId(int groupPosition) {
			sectionAdapter.moveToPosition(groupPosition);
			return CursorUtils.getLong(sectionAdapter, MediaStore.Files.FileColumns.MEDIA_TYPE);
		}

		/**
		 * Packs the low 8 bits of the group id above bit 24 and keeps the low 56 bits of the child
		 * id. Example: group 3, child 5 gives (3 << 24) | 5 = 50331653.
		 */
		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return ((0xFF & groupId) << 24) | (childId & 0x00FFFFFFFFFFFFFFL);
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return (0xFF & groupId) << 24;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchAllContentsActivity.this).inflate(R.layout.search_result_group, parent, false);
			}
			bindGroupView(convertView, SearchAllContentsActivity.this, groupPosition, isExpanded);
			return convertView;
		}

		/**
		 * Ids are not stable, so the list does not rely on ids to keep rows across data changes.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Every child accepts selection, which lets D-pad navigation land on grid and "more" rows.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Search state shared by the text box, the filter panel and the query builder: the live word,
	 * the last submitted word (null before the first submit), a date cutoff in milliseconds with 0
	 * meaning none, the media type with -1 meaning all, and the selected locations.
	 */
	private static class SearchFilter {

		private String							submitWord;
		private String							word;
		private long							date;
		private int								mediaType;
		/**
		 * Start of the current day in local time, computed once per SearchFilter, so date cutoffs
		 * stay relative to the day the filter was created.
		 */
		private final long						todayTime;
		private ArrayList<String>				location;

		private static final long				ONE_DAY_MILLI_SEC	= 24 * 3600 * 1000L;
		private static final long				MONTH_MILLI_SEC		= 30 /* days */* ONE_DAY_MILLI_SEC;
		public SearchFilter() {
			word = "";
			date = 0;
			mediaType = -1;
			location = new ArrayList<String>();

			// Setting AM_PM to AM and the 12-hour HOUR to 0 moves the time to midnight; minutes
			// and seconds are zeroed as well.
			Calendar cal = Calendar.getInstance();

			cal.set(Calendar.AM_PM, Calendar.AM);
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			todayTime = cal.getTimeInMillis();
		}

		public String getWord() {
			return word;
		}

		public void setWord(String word) {
			this.word = word;
		}

		public long getDate() {
			return date;
		}

		/**
		 * Maps the panel position to a cutoff. Example: position 1 gives todayTime − 7 ×
		 * 86,400,000 = todayTime − 604,800,000 ms. Positions outside 0–3 give 0, which
		 * setQueryParams treats as no date filter.
		 */
		public void setDate(int pos) {
			switch (pos) {
				case 0:
					date = todayTime - MONTH_MILLI_SEC;
					break;
				case 1:
					date = todayTime - 7 * ONE_DAY_MILLI_SEC;
					break;
				case 2:
					date = todayTime - ONE_DAY_MILLI_SEC;
					break;
				case 3:
					date = todayTime;
					break;
				default:
					date = 0;
					break;
			}
		}

		public ArrayList<String> getLocation() {
			return location;
		}

		/**
		 * A null set keeps the previous locations; otherwise the set is copied into a new list in
		 * its iteration order.
		 */
		public void setLocation(Set<String> set) {
			if (set != null) {
				this.location = new ArrayList<String>(set);
			}
		}

		public int getMediaType() {
			return mediaType;
		}

		public void setMediaType(int mediaType) {
			this.mediaType = mediaType;
		}

		/**
		 * May be null before the first submit; callers check it with StringUtils methods, which
		 * accept null.
		 */
		public String getSubmitWord() {
			return submitWord;
		}

		public void setSubmitWord(String submitString) {
			submitWord = submitString;
		}
	}

	private class DropDownListItemClickListener implements AdapterView.OnItemClickListener {

		/**
		 * Forwards a dropdown item click to the item view
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.performClick();
		}

	}
}
