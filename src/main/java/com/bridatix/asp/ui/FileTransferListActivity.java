/*
 * Shows file transfers in two tabs, live send/receive transfers and auto-upload archive history,
 * through one list adapter fed by cursor loaders. Each load merges in-memory sessions from the
 * FileTransferManager with rows from the FileTransferSessions provider into a SessionCursor, whose
 * first rows are live sessions and whose remaining rows come from the database. The loader,
 * adapter and menu logic all read the static tabHost, so the current tab decides what either
 * loader produces and how rows bind. Transfer state changes reach the SessionCursor as a
 * TransferListener and trigger a reload. Each new cursor then refreshes the empty view and the
 * options menu.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.ASPMediaStore.FileTransferSessions;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.dws.handlers.DwsTransferHandler;
import com.bridatix.asp.filetransfer.ActiveTransfer;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.bridatix.asp.filetransfer.TransferListener;
import com.bridatix.asp.filetransfer.TransferStatus;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the loader callbacks for both loader ids and as the listener for the clear-history
 * confirmation dialog.
 */
public class FileTransferListActivity extends Activity
		implements LoaderManager.LoaderCallbacks, BasicDialogListener {

	/**
	 * Both ListViews show this one adapter, and every finished load from either loader is swapped
	 * into it, so both tabs show the last delivered cursor.
	 */
	private static TransferListAdapter transferAdapter;
	/**
	 * Static so the static nested SessionCursorLoader can read the current tab tag while loading;
	 * the adapter and menu logic read it too.
	 */
	private static TabHost tabHost;
	private static LinearLayout tabLayout;
	/**
	 * Key under which onSaveInstanceState stores the current tab tag and onCreate reads it back.
	 */
	private static String currentTabKey = "current_tab";
	/**
	 * Tab tags start as these defaults and are replaced in onCreate by resource strings before the
	 * tabs are created; every tag comparison in this class must see the same string that was
	 * passed to newTabSpec.
	 */
	private static String archiveTabTag = "Auto upload";
	private static String transferTabTag = "Send/Receive";
	/**
	 * Visible only on the archive tab; onPrepareOptionsMenu recomputes its enabled state.
	 */
	Button clearCompletedButton;
	private LoaderManager loaderManager;
	/**
	 * Action bar home view found in onCreate; dispatchKeyEvent compares the focused view's id with
	 * its id to steer D-pad focus.
	 */
	View mHomeView;

	/**
	 * Set in onCreateOptionsMenu; on phones, dispatchKeyEvent looks up the menu item ids through
	 * it.
	 */
	private Menu mOptionMenu = null;

	@SuppressWarnings("unchecked")
    @Override
	public void onLoadFinished(Loader loader, Object data) {
		// The cast holds because onCreateLoader always returns a SessionCursorLoader. swapCursor
		// leaves the previous cursor open, because CursorLoader closes the old cursor itself when
		// it delivers a new one.
		Cursor newCursor = (Cursor) data;
		transferAdapter.swapCursor(newCursor);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// The flag is a nullable value, and the window is adjusted only when the application
		// defines it.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			// do not lay out within the entire screen
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

			WindowManager.LayoutParams lap =  getWindow().getAttributes();
			// OR sets the application's private window flags on the attributes.
			lap.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(lap);
		}

		setTitle(R.string.option_transfer_status);
		setContentView(R.layout.file_transfer_list);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The tags must be loaded before addTab below, because each tab is registered and later
		// found under these strings.
		archiveTabTag = getResources().getString(R.string.setting_autosave);
		transferTabTag = getResources().getString(R.string.send_receive_select);
		loaderManager = getLoaderManager();
		transferAdapter = new TransferListAdapter();

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before addTab when the TabHost comes from a layout rather than from a
		// TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec(transferTabTag).setIndicator(transferTabTag).setContent(R.id.transfer_list));
		tabHost.addTab(tabHost.newTabSpec(archiveTabTag).setIndicator(archiveTabTag).setContent(R.id.archive_list));

		tabLayout = (LinearLayout) findViewById(R.id.tab_layout);

		clearCompletedButton = (Button) findViewById(R.id.clear_completed_task_button);
		clearCompletedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes completed or cancelled archive rows, then reloads so the list reflects the change.
				getContentResolver().delete(FileTransferSessions.CONTENT_URI,
						"transferarchive=? AND (state=? OR state=?)",
						new String[] {"1", "COMPLETE", "CANCELLED"});
				// Only the transfer loader is told to reload, but each loader builds its cursor
				// from the current tab. Because the button is shown only on the archive tab, this
				// reload returns archive rows.
				getLoaderManager().getLoader(R.id.loader_fileTransfer).onContentChanged();
			}
		});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// initLoader returns the existing loader when one with this id already exists, so
				// onContentChanged is what forces a fresh load that reads the newly selected tab.
				if (tabId.equals(transferTabTag)) {
					tabHost.setCurrentTabByTag(transferTabTag);
					getLoaderManager().initLoader(R.id.loader_fileTransfer, null, FileTransferListActivity.this);
					getLoaderManager().getLoader(R.id.loader_fileTransfer).onContentChanged();
					// On tablets, the transfer tab clears the layout's bottom padding and the
					// archive tab sets it from a dimension resource.
					if (ASPApplication.IS_TABLET) {
						tabLayout.setPadding(0, 0, 0, 0);
					}
				} else if (tabId.equals(archiveTabTag)) {
					tabHost.setCurrentTabByTag(archiveTabTag);
					getLoaderManager().initLoader(R.id.loader_archivetransfer, null, FileTransferListActivity.this);
					getLoaderManager().getLoader(R.id.loader_archivetransfer).onContentChanged();
					if (ASPApplication.IS_TABLET) {
						tabLayout.setPadding(
								0, 0, 0,
								(int)getResources().getDimension(R.dimen.archive_listview_padding_bottom));
					}
				}

			}
		});
		// Both lists use the same adapter and both loaders start here; whichever loader delivers
		// last decides the rows.
		final ListView listViewTransfer = (ListView) findViewById(R.id.transfer_list);
		listViewTransfer.setAdapter(transferAdapter);
		loaderManager.initLoader(R.id.loader_fileTransfer, null, this);
		final ListView listViewArchive = (ListView) findViewById(R.id.archive_list);
		listViewArchive.setAdapter(transferAdapter);
		loaderManager.initLoader(R.id.loader_archivetransfer, null, this);

		// Restores the tab saved in onSaveInstanceState. The transfer tab always gets zero
		// padding. The archive tab gets bottom padding only on tablets and forces a reload, so the
		// loader picks up the restored tab.
		if (savedInstanceState != null) {
			String tag = savedInstanceState.getString(currentTabKey);
			tabHost.setCurrentTabByTag(tag);
			if (tag.equals(transferTabTag)) {
				tabLayout.setPadding(0, 0, 0, 0);
			} else {
				if (ASPApplication.IS_TABLET) {
					tabLayout.setPadding(0, 0, 0,
							(int)getResources().getDimension(R.dimen.archive_listview_padding_bottom));
				}

				getLoaderManager().getLoader(R.id.loader_fileTransfer).onContentChanged();
			}

		}

		if (ASPApplication.IS_WHITE_THEME_MODEL) {
			// ColorStateList uses the first matching entry, so the spec for neither selected nor
			// pressed comes first; a selected or pressed tab title turns white.
			int[][] states = new int[][] {
					new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed }, // not selected
					new int[] { android.R.attr.state_selected },  // selected
					new int[] { android.R.attr.state_pressed },  // pressed
			};

			int[] colors = new int[] {
					getResources().getColor(R.color.title_tab_text_normal),
					getResources().getColor(android.R.color.white),
					getResources().getColor(android.R.color.white),
			};
			final ColorStateList colorStateList = new ColorStateList(states, colors);
			// Restyles each tab indicator: a background selector, an id of 1000 plus its index,
			// and a title with light font, fixed pixel size, centering, the color list and no
			// shadow.
			for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.file_transfer_tab_bg_selector);
				final View tabV = tabHost.getTabWidget().getChildTabViewAt(i);
				tabV.setId(1000 + i);
				TextView tv = (TextView) tabV.findViewById(android.R.id.title);
				if (tv != null) {
					tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_tab_strip_text_size));
					tv.setGravity(Gravity.CENTER);
					tv.setTextColor(colorStateList);
					tv.setShadowLayer(0, 0, 0, android.R.color.transparent);
				}
			}

		}
		// The home view is reached through the view hierarchy. In the white theme it is the
		// grandparent of the framework's action bar title view and gets id 1007; otherwise it is
		// the parent of the framework's up view, with its own selector background and made
		// focusable.
		if (ASPApplication.IS_WHITE_THEME_MODEL) {
			final String idName = "android:id/action_bar_title";
			final int id = getActionBar().getThemedContext().getResources().getIdentifier(
					idName, null, null);
			View homeIcon = (ViewGroup) findViewById(id).getParent().getParent();
			homeIcon.setId(1007);
			mHomeView = homeIcon;
		} else {
			mHomeView =
					(ViewGroup) findViewById(getResources().getIdentifier("up", "id", "android")).getParent();
			mHomeView.setBackgroundResource(R.drawable.actionbar_home_selector);
			mHomeView.setFocusable(true);

			// The focus request is posted with a 100 ms delay, so it runs after onCreate has
			// returned rather than inside it.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mHomeView.requestFocus();
				}
			}, 100);
		}
		// Forces both loaders to reload once setup is done, so they read the tab that is current
		// now, including a restored one.
		getLoaderManager().getLoader(R.id.loader_fileTransfer).onContentChanged();
		getLoaderManager().getLoader(R.id.loader_archivetransfer).onContentChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved tag is read back with the same key in onCreate.
		outState.putString(currentTabKey, tabHost.getCurrentTabTag());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_transfer_menu, menu);
		mOptionMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are taken by position 0, 1 and 2 and treated as cancel all, retry all and clear
		// history, so the order in file_transfer_menu must match.
		MenuItem cancelAllItem = menu.getItem(0);
		MenuItem retryAllItem = menu.getItem(1);
		MenuItem clearHistoryItem = menu.getItem(2);
		// Cancel all and clear history start disabled and are enabled only by the checks below;
		// retry all keeps its previous enabled state until a branch sets it.
		cancelAllItem.setEnabled(false);
		clearHistoryItem.setEnabled(false);
		if (transferAdapter != null) {
			// The cast holds because every cursor swapped into the adapter comes from a
			// SessionCursorLoader; before the first load it is null.
			final SessionCursor cursor = (SessionCursor) transferAdapter.getCursor();
			final FileTransferManager ftm = ServiceLocator.get(FileTransferManager.class);

			// hasSuccess means at least one manager session is not failed, and hasFailure means at
			// least one is failed; with no sessions both stay false.
			boolean hasSuccess = false;
			boolean hasFailure = false;
			for (final ActiveTransfer session : ftm.getSessions()) {
				if (!session.isFailed()) {
					hasSuccess = true;
				} else {
					hasFailure = true;
				}
			}

			// On the archive tab, clear history needs at least one row. On the transfer tab, the
			// manager must also not be running.
			if (tabHost.getCurrentTabTag().equals(archiveTabTag)) {
				if ((cursor == null) || (cursor.getCount() == 0)) {
					clearHistoryItem.setEnabled(false);
				} else {
					clearHistoryItem.setEnabled(true);
				}
			} else {
				if ((cursor == null) || (cursor.getCount() == 0) || ftm.isRunning()) {
					clearHistoryItem.setEnabled(false);
				} else {
					clearHistoryItem.setEnabled(true);
				}
			}
			// While the manager runs, only cancel all is shown; otherwise only retry all is shown.
			if (ftm.isRunning()) {
				retryAllItem.setVisible(false);
				cancelAllItem.setVisible(true);

				// countActive counts all manager sessions, not this cursor's rows.
				if (cursor != null && cursor.countActive() > 0) {
					cancelAllItem.setEnabled(true);
				} else {
					cancelAllItem.setEnabled(false);
				}

				// On the archive tab cancel all also needs a failed session, and on the transfer
				// tab a non-failed one, so with no sessions either check disables it.
				if (tabHost.getCurrentTabTag().equals(archiveTabTag) && !hasFailure) {
					cancelAllItem.setEnabled(false);
				}

				if (tabHost.getCurrentTabTag().equals(transferTabTag) && !hasSuccess) {
					cancelAllItem.setEnabled(false);
				}

				// disable buttons if there is invalid transfer
				List<ActiveTransfer> sessions =
						new ArrayList<ActiveTransfer>(ftm.getSessions());
				// Iterates a copy of the session list. A session whose source, owner and target
				// are three different non-null devices, with the source or target present,
				// disables both items and ends the scan.
				for (ActiveTransfer s : sessions) {
					Device s1 = s.getSourceDevice();
					Device s2 = s.getOwner();
					Device s3 = s.getTargetDevice();
					if (areAllDistinct(s1, s2, s3)
							&& (s1.isPresence() || s3.isPresence())){
						cancelAllItem.setEnabled(false);
						retryAllItem.setEnabled(false);
						break;
					}
				}
			} else {
				retryAllItem.setVisible(true);
				cancelAllItem.setVisible(false);

				// Retry all is enabled only on the transfer tab and only when countPending finds
				// queued transfers. The scans below can then disable both items: in the cache
				// scan, three distinct devices with the source or target present disables both and
				// stops the scan, while an unpaused session whose target is present disables both
				// and lets the scan continue.
				if (cursor != null && cursor.countPending() > 0 &&
						tabHost.getCurrentTabTag().equals(transferTabTag)) {
					retryAllItem.setEnabled(true);

					// disable buttons if there is invalid transfer
					for (ActiveTransfer s : ftm.getSessionCache().snapshot().values()) {
						Device s1 = s.getSourceDevice();
						Device s2 = s.getOwner();
						Device s3 = s.getTargetDevice();
						if (areAllDistinct(s1, s2, s3) &&
								(s1.isPresence() || s3.isPresence())) {
							cancelAllItem.setEnabled(false);
							retryAllItem.setEnabled(false);
							break;
						} else if (!s.isPaused() && s3 != null && s3.isPresence()) {
							cancelAllItem.setEnabled(false);
							retryAllItem.setEnabled(false);
						}
					}

					// DWS handlers follow the same rules, except that a present target disables
					// the items whether or not the transfer is paused.
					Collection<DwsTransferHandler> transfers = ftm.getTransfers();

					for (DwsTransferHandler h : transfers) {
						Device s1 = h.getSourceDevice();
						Device s2 = h.getOwner();
						Device s3 = h.getTargetDevice();
						if (areAllDistinct(s1, s2, s3) &&
								(s1.isPresence() || s3.isPresence())) {
							cancelAllItem.setEnabled(false);
							retryAllItem.setEnabled(false);
							break;
						} else if (s3 != null && s3.isPresence()) {
							cancelAllItem.setEnabled(false);
							retryAllItem.setEnabled(false);
						}
					}
				} else {
					retryAllItem.setEnabled(false);
				}
			}

			// The clear button is enabled only when the provider holds completed or cancelled
			// archive rows; the counting cursor is closed right after use.
			if (tabHost.getCurrentTabTag().equals(archiveTabTag)) {
				clearCompletedButton.setVisibility(View.VISIBLE);
				final Cursor finishedCursor = getContentResolver().query(FileTransferSessions.CONTENT_URI,
						null, "transferarchive=? AND (state=? OR state=?)",
						new String[] {"1", "COMPLETE", "CANCELLED"},
						null);
				finishedCursor.moveToFirst();
				clearCompletedButton.setEnabled(finishedCursor.getCount() != 0);
				finishedCursor.close();
			}
			if (tabHost.getCurrentTabTag().equals(transferTabTag)) {
				clearCompletedButton.setVisibility(View.GONE);
			}
		}

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation just finishes this activity.
				finish();
				return true;
			case R.id.cancel_all: {
				// Stops every transfer in the manager, whichever tab is showing.
				ServiceLocator.get(FileTransferManager.class).stopAll();
				return true;
			}
			case R.id.retry_all: {

				FileTransferManager ftm = ServiceLocator.get(FileTransferManager.class);
				// Sends one RETRY broadcast for each cached session, keyed by the session name,
				// which SessionCursor also exposes as the uuid column.
				for (ActiveTransfer t : ftm.getSessionCache().snapshot().values()) {
					Intent intent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
					intent.putExtra("sessionId", t.getName());
					ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);

				}
				return true;
			}
			case R.id.clear_history: {
				// The request code passed to showForResult is the message string id, which
				// onDialogResult switches on; the same id is also passed as text.
				BasicDialogBuilder builder = new BasicDialogBuilder();
				builder.setTitle(R.string.common_popup_notification);
				builder.setMessage(R.string.clear_transfers_message);
				builder.setPositiveButton(R.string.common_popup_confirm);
				builder.setNegativeButton(R.string.common_popup_cancel);
				builder.showForResult(FileTransferListActivity.this,
						R.string.clear_transfers_message, String.valueOf(R.string.clear_transfers_message));
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id is ignored. Both loader ids get the same loader class, and what it loads depends
		// only on the current tab.
		SessionCursorLoader pendingTransferCursorLoader = new SessionCursorLoader(FileTransferListActivity.this);
		// reload at most once a second
		pendingTransferCursorLoader
				.setUpdateThrottle(TimeUnit.SECONDS.toMillis(1));


		return pendingTransferCursorLoader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Detaches the cursor from the adapter before the loader releases it, so the list stops
		// reading it.
		transferAdapter.swapCursor(null);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With nothing focused, UiUtils gets the first chance to consume the key before normal
		// dispatch.
		if (getCurrentFocus() == null){
			if (UiUtils.dispatchKeyEvent(event)) {
				return true;
			}
			return super.dispatchKeyEvent(event);
		} else {
			// On tablets, when UiUtils consumes the key while the home view is focused, focus is
			// requested on the home view again; the same event is passed to
			// UiUtils.dispatchKeyEvent a second time at the end of this method.
			if (ASPApplication.IS_TABLET) {
				if (UiUtils.dispatchKeyEvent(event)){
					if (mHomeView.getId() == getCurrentFocus().getId()) {
						mHomeView.requestFocus();
					}
				}
			} else {
				// On phones, the menu item views are found through their item ids; findViewById
				// returns null when no view with that id is in the window.
				View cancelAll = FileTransferListActivity.this.findViewById(
						mOptionMenu.findItem(R.id.cancel_all).getItemId());
				View retryAll = FileTransferListActivity.this.findViewById(
						mOptionMenu.findItem(R.id.retry_all).getItemId());
				View clearHistory = FileTransferListActivity.this.findViewById(
						mOptionMenu.findItem(R.id.clear_history).getItemId());

				// Pressing right on the home view moves focus to cancel all, else retry all, else
				// clear history; pressing left on that first item returns to home. Because the
				// branches are chained with else, retry all is checked only when cancel all has no
				// view, and clear history only when neither has one.
				if (getCurrentFocus().getId() == mHomeView.getId()) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
						int r = cancelAll != null ? cancelAll.getId() : (retryAll != null ? retryAll.getId() : clearHistory.getId());
						getCurrentFocus().setNextFocusRightId(r);
					}
				} else if (cancelAll != null) {
					if (getCurrentFocus().getId() == cancelAll.getId()) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
							getCurrentFocus().setNextFocusLeftId(mHomeView.getId());
						}
					}
				} else if (retryAll != null) {
					if (getCurrentFocus().getId() == retryAll.getId()) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
							getCurrentFocus().setNextFocusLeftId(mHomeView.getId());
						}
					}
				} else if (retryAll == null && clearHistory != null) {
					if (getCurrentFocus().getId() == clearHistory.getId()) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
							getCurrentFocus().setNextFocusLeftId(mHomeView.getId());
						}
					}
				}
			}

			if (UiUtils.dispatchKeyEvent(event)) {
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
		switch (requestCode) {
			case R.string.clear_transfers_message:
				// BUTTON1 is the positive, confirm button. The tab showing at confirmation picks
				// both the transfer type to cancel and the provider rows to delete:
				// transferarchive 1 for archive, 0 for send/receive.
				if (resultCode == DialogInterface.BUTTON1) {
					final boolean isArchiveTab = tabHost.getCurrentTabTag().equals(archiveTabTag);

					final FileTransferManager ftm = ServiceLocator.get(FileTransferManager.class);
					// The session cache is emptied first, so the next load adds no cached sessions
					// on either tab. Then transfers of the tab's type are cancelled and the
					// manager's clearCache runs.
					ftm.getSessionCache().evictAll();
					ftm.cancelByType(isArchiveTab ? FileTransferManager.TransferType.AUTO_ARCHIVE :
							FileTransferManager.TransferType.SEND_TO);
					ftm.clearCache();
					if (isArchiveTab) {
						getContentResolver()
								.delete(FileTransferSessions.CONTENT_URI,
										"transferarchive=?", new String[] {"1"});
					} else {
						getContentResolver()
								.delete(FileTransferSessions.CONTENT_URI,
										"transferarchive=?", new String[] {"0"});
					}

					// Both loaders reload, and each one reads the current tab.
					getLoaderManager().getLoader(R.id.loader_fileTransfer).onContentChanged();
					getLoaderManager().getLoader(R.id.loader_archivetransfer).onContentChanged();
				}
				break;
			default:
				break;
		}
	}

    /**
     * Returns true only when all three devices are non-null and their unique ids differ pairwise;
     * for ids A, B, A it returns false. StringUtils.equals treats two null ids as equal, so two
     * devices with null ids count as the same. The adapter calls this professional mode.
     */
    public static boolean areAllDistinct(Device s1, Device s2, Device s3) {
        return s1 != null && s2 != null && s3 != null &&
                !StringUtils.equals(s1.getUniqueId(), s2.getUniqueId()) &&
                !StringUtils.equals(s2.getUniqueId(), s3.getUniqueId()) &&
                !StringUtils.equals(s3.getUniqueId(), s1.getUniqueId());
    }

	/**
	 * Overrides loadInBackground instead of running CursorLoader's provider query, so it needs
	 * only a context and registers its own content observer on the result.
	 */
	private static final class SessionCursorLoader extends CursorLoader {

		public SessionCursorLoader(Context context) {
			super(context);
		}

		@Override
		public final Cursor loadInBackground() {

			final List<FileTransferSession> updatedList;

			final FileTransferManager ftm = ServiceLocator.get(FileTransferManager.class);

			final List<FileTransferSession> list = new ArrayList<FileTransferSession>();

			synchronized (this) {
				// Transfer tab: all manager sessions except completed ones, plus DWS handlers that
				// are cancelled or personal but not failed, plus every cached session.
				if (tabHost.getCurrentTabTag().equals(transferTabTag)) {
					list.addAll(ftm.getSessions());

					// remove completed sessions
					list.removeAll(ftm.getCompletedSessions());
					for (DwsTransferHandler h : ftm.getTransfers()) {
						if ((h.isCancelled() || h.isPersonal()) && !h.isFailed()) {
							list.add(h);
						}
					}
					list.addAll(ftm.getSessionCache().snapshot().values());

				} else if (tabHost.getCurrentTabTag().equals(archiveTabTag)) {
					// Archive tab: manager sessions that are not active, plus DWS handlers that
					// are cancelled or personal and failed.
					list.addAll(ftm.getSessions());
					// remove active sessions
					list.removeAll(ftm.getActiveSessions());
					// get failed sessions
					for (DwsTransferHandler h : ftm.getTransfers()) {
						if ((h.isCancelled() || h.isPersonal()) &&
								h.isFailed()) {
							list.add(h);
						}
					}
				}
			}
			// Cancelled sessions sort before the rest, and within each group by ascending getSize.
			// For example, a 5 MB cancelled session comes before a 1 MB active one, and a 1 MB
			// active one before a 3 MB active one.
			Collections.sort(list, new Comparator() {
				@Override
				public int compare(Object o, Object o1) {
					FileTransferSession left = (FileTransferSession) o;
					FileTransferSession right = (FileTransferSession) o1;
					if (left.isCancelled()) {
						if (!right.isCancelled()) {
							return -1;
						}
					} else {
						if (right.isCancelled()) {
							return 1;
						}
					}
					return Long.valueOf(left.getSize()).compareTo(right.getSize());
				}
			});
			updatedList = list;
			Cursor cursor = null;
			// Database rows for the tab come newest endTime first, with transferarchive 0 for
			// send/receive and 1 for archive; they follow the live sessions in the SessionCursor.
			if (tabHost.getCurrentTabTag().equals(transferTabTag)) {
				cursor = getContext().getContentResolver()
						.query(FileTransferSessions.CONTENT_URI, null, "transferarchive=?",
								new String[] {"0"}, "endTime DESC");
			} else if (tabHost.getCurrentTabTag().equals(archiveTabTag)) {
				cursor = getContext().getContentResolver()
						.query(FileTransferSessions.CONTENT_URI, null, "transferarchive=?",
								new String[] {"1"}, "endTime DESC");
			}
			final SessionCursor sessionCursor = new SessionCursor(updatedList, cursor, ftm);
			// The observer's handler uses the main looper because Loader.onContentChanged must be
			// called on the main thread, while this method runs on a background thread.
			sessionCursor.registerContentObserver(new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public void onChange(boolean selfChange) {
					onContentChanged();
				}
			});
			return sessionCursor;
		}
	}

	/**
	 * Presents live sessions and database rows as one cursor: positions below sessions.size() read
	 * from the session list, and higher ones from dbCursor. For example, 3 sessions and 5 database
	 * rows give a count of 8, and position 4 reads database row 1.
	 */
	private static final class SessionCursor extends AbstractCursor implements TransferListener {

		/**
		 * The accessor switches below index into this array, so 15 is TYPE and 17 is IS_DOWNLOAD;
		 * database rows are read by these names.
		 */
		private final static String[] columnNames = {
				"_id",
				"uuid",
				"state",
				"createdTime",
				"endTime",
				"sourceDeviceId",
				"targetDeviceId",
				"transferSize",
				"firstFileName",
				"numFiles",
				"transferarchive",
				"currentTransferSize",
				"controlDeviceId",
				"TRANSFERRED_BYTES",
				"PROGRESS",
				"TYPE",
				"IS_FIRST_COMPLETE",
				"IS_DOWNLOAD"
		};
		private final FileTransferManager manager;
		private final List<FileTransferSession> sessions;
		private final Cursor dbCursor;

		public SessionCursor(final List<FileTransferSession> sessions, final Cursor dbCursor,
							 final FileTransferManager manager) {
			this.sessions = sessions;
			this.dbCursor = dbCursor;
			this.manager = manager;
			// Registers for transfer updates; close() removes the callback, so each instance has
			// to be closed to stop receiving them.
			this.manager.addCallback(this);
		}

		/**
		 * Counts all manager sessions, whatever this cursor holds.
		 */
		public static int countActive() {
			return ServiceLocator.get(FileTransferManager.class).getSessions().size();
		}

		/**
		 * Pending transfers are the handlers not included in getTransferCount plus the cached
		 * sessions. For example, 5 handlers, a transfer count of 3 and 2 cached sessions give 4.
		 */
		public static int countPending() {
			final FileTransferManager ftm = ServiceLocator.get(FileTransferManager.class);
			final int incomingPending = ftm.getTransfers().size() - ftm.getTransferCount();
			final int outgoingPending = ftm.getSessionCache().size();
			return incomingPending + outgoingPending;
		}

		/**
		 * Only int, long and string columns carry data; the double, float and short accessors
		 * return 0 for every row.
		 */
		@Override
		public final double getDouble(int column) {
			return 0;
		}

		@Override
		public final float getFloat(int column) {
			return 0;
		}

		@Override
		public final int getInt(int column) {
			final int position = getPosition();
			if (position < sessions.size()) {
				final FileTransferSession session = sessions.get(position);
				switch (column) {
					case 0: // id
						// The id is the hash of the session name, so the same session keeps its id
						// across reloads.
						return session.getName().hashCode();
					case 9: // num files
						return session.getFileCount();
					case 14: // progress
						return session.getIndex();
					case 15: // type - session
						// Cancelled gives 3, failed gives 1 and anything else 0; a session that is
						// both cancelled and failed gets 3.
						return session.isCancelled() ? 3 : session.isFailed() ? 1 : 0;
					case 16: // first complete
						return 0;
					case 17: // is download, to this device
						return session.getTargetDevice() != null && session.getTargetDevice().isLocalDevice() ? 1 : 0;
					default:
						throw new IllegalArgumentException("Invalid column " + column);
				}
			} else {
				// Every database row is type 2, and only the first one, at position
				// sessions.size(), is flagged as first complete; with 3 sessions that is position
				// 3.
				switch (column) {
					case 15: // type - db
						return 2;
					case 16: // first complete
						return position == sessions.size() ? 1 : 0;
					default:
						// Other columns, including PROGRESS and IS_DOWNLOAD, are looked up by name
						// in the database cursor.
						return CursorUtils.getInt(dbCursor, columnNames[column]);
				}
			}
		}

		@Override
		public final short getShort(int column) {
			return 0;
		}

		@Override
		public final long getLong(int column) {
			final int position = getPosition();
			if (position < sessions.size()) {
				final FileTransferSession session = sessions.get(position);
				switch (column) {
					case 0: // id
						return session.getName().hashCode();
					case 3: // created time
						return session.getStartTime();
					case 4: // end time
						// End time is start plus elapsed: a start of 1000 and an elapsed time of
						// 250 give 1250.
						return session.getStartTime() + session.getElapsedTime();
					case 5: // source device
						// A missing source, target or owner device reads as -99.
						return session.getSourceDevice() == null ? -99 : session.getSourceDevice()
								.getId();
					case 6: // target device
						return session.getTargetDevice() == null ?
								-99 :
								session.getTargetDevice().getId();
					case 7: // transfer size
						return session.getTotalBytes();
					case 11: // current transfer size
						// For live sessions, both current transfer size and transferred bytes
						// report bytes sent.
						return session.getBytesSent();
					case 12: // control device
						return session.getOwner() == null ? -99 : session.getOwner().getId();
					case 13: // transferred bytes
						return session.getBytesSent();
					default:
						throw new IllegalArgumentException("Invalid column " + column);
				}
			} else {
				// Database rows return the named column from dbCursor, which onMove has already
				// positioned.
				return CursorUtils.getLong(dbCursor, columnNames[column]);
			}
		}

		@Override
		public final String getString(int column) {
			final int position = getPosition();
			if (position < sessions.size()) {
				final FileTransferSession session = sessions.get(position);
				switch (column) {
					case 1: //uuid
						return session.getName();
					// An unfinished cancelled session reports PENDING; otherwise a failed one
					// reports ERROR, and anything else IN_PROGRESS.
					case 2: //state
						if (!session.isFinished() && session.isCancelled()) {
							return ASPMediaStore.FileTransferState.PENDING.toString();
						} else if (session.isFailed()) {
							return ASPMediaStore.FileTransferState.ERROR.toString();
						} else {
							return ASPMediaStore.FileTransferState.IN_PROGRESS.toString();
						}
					case 8: // file name
						return session.getTitle();
					default:
						throw new IllegalArgumentException("Invalid column " + column);
				}
			} else {
				return CursorUtils.getString(dbCursor, columnNames[column]);
			}
		}

		/**
		 * No column is ever reported as null, database values included.
		 */
		@Override
		public final boolean isNull(int column) {
			return false;
		}

		@Override
		public final String[] getColumnNames() {
			return columnNames;
		}

		@Override
		public final int getCount() {
			// The session rows come first, followed by the database rows.
			return sessions.size() + dbCursor.getCount();
		}

		@Override
		public final void close() {
			// Closes the database cursor and unregisters the transfer callback before the base
			// close.
			dbCursor.close();
			manager.removeCallback(this);
			super.close();
		}

		@Override
		public final boolean onMove(final int oldPosition, final int newPosition) {
			// Keeps dbCursor in step. For a session row the offset is negative, which leaves the
			// database cursor before its first row; position 4 with 3 sessions moves it to row 1.
			dbCursor.moveToPosition(newPosition - sessions.size());
			return super.onMove(oldPosition, newPosition);
		}

		@Override
		public final void onTransferStateChanged(TransferStatus status) {
			// notify registered observers; the loader reloads in response
			onChange(false);
		}
	}

	private final class TransferListAdapter extends CursorAdapter {

		/**
		 * Starts with no cursor; rows arrive through swapCursor from the loaders.
		 */
		public TransferListAdapter() {
			super(FileTransferListActivity.this, null, 0);
		}

		@Override
		public final Cursor swapCursor(final Cursor newCursor) {
			// After each swap, the empty view follows the new row count and the options menu is
			// invalidated, so onPrepareOptionsMenu reevaluates its items against the new cursor.
			final Cursor cursor = super.swapCursor(newCursor);
			final View emptyView = findViewById(R.id.empty);
			if (emptyView != null) {
				if (isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.INVISIBLE);
				}
			}
			invalidateOptionsMenu();

			return cursor;
		}

		/**
		 * Fills a row whose layout newView chose from the TYPE column: 0 live, 1 failed, 2
		 * finished database row, 3 cancelling. Device names fall back to the unknown string.
		 * Tablets show source and destination separately, and phones show them as source >
		 * destination.
		 */
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			final IDataModel dm = DataModel.getInstance();
			final ASPApplication app = ServiceLocator.get(ASPApplication.class);
			final int position = cursor.getPosition();
			// getItemViewType moves the cursor to this same position, so the reads below stay on
			// this row.
			final int type = getItemViewType(position);
			final String uuid = CursorUtils.getString(cursor, "uuid");
			final TextView title = (TextView) view.findViewById(R.id.title);
			final TextView status = (TextView) view.findViewById(R.id.transfer_status);
			final TextView sourceName = (TextView) view.findViewById(R.id.transfer_source);
			final TextView destName = (TextView) view.findViewById(R.id.transfer_destination);
			final TextView sourceDestName = (TextView) view.findViewById(R.id.transfer_source_destination);
			final TextView sizeView = (TextView) view.findViewById(R.id.transfer_size);
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.transfer_progress);
			final ImageView action = (ImageView) view.findViewById(R.id.transfer_button);
			final ImageView tunb = (ImageView) view.findViewById(R.id.transfer_icon);

			// Reset to visible because a recycled row may have had it hidden by the transferSize
			// check at the end of a previous bind.
			if (null != sizeView) {
				sizeView.setVisibility(View.VISIBLE);
			}
			title.setText(UiUtils.buildFileTransferTaskDescription(CursorUtils.getString(cursor, "firstFileName"),
					CursorUtils.getInt(cursor, "numFiles")));
			final Device controlDevice =
					(Device) dm.getDeviceById(CursorUtils.getLong(cursor, "controlDeviceId"));
			final Device source =
					(Device) dm.getDeviceById(CursorUtils.getLong(cursor, "sourceDeviceId"));
			final String sourceNameString;
			if (source != null) {
				sourceNameString = source.getDisplayName();
			} else {
				sourceNameString = getResources().getString(R.string.setting_unknown);
			}
			final Device target =
					(Device) dm.getDeviceById(CursorUtils.getLong(cursor, "targetDeviceId"));
			final String targetNameString;
			if (target != null) {
				targetNameString = target.getDisplayName();
			} else {
				targetNameString = getResources().getString(R.string.setting_unknown);
			}
			// Professional mode means control, source and target are three different devices.
			final boolean professionalMode =
					areAllDistinct(controlDevice, source, target);

			if (app.isTablet()) {
				sourceName.setText(sourceNameString);
				destName.setText(targetNameString);
			} else {
				sourceDestName.setText(String.format("%s > %s", sourceNameString, targetNameString));
			}

			boolean isDownload = CursorUtils.getInt(cursor, "IS_DOWNLOAD") == 1;

			switch (type) {
				case 0: // regular transfer
					// The header shows only above the first row.
					if (cursor.getPosition() == 0) {
						view.findViewById(R.id.header).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.header).setVisibility(View.GONE);
					}

					if (null != progressBar) {
						// update progress
						progressBar.setProgress(CursorUtils.getInt(cursor, "PROGRESS"));
					}

					// set status and icon
					if (CursorUtils.getString(cursor, "state")
							.equals(ASPMediaStore.FileTransferState.PENDING.toString())) {
						// pending
						status.setText(app.getString(R.string.trans_start_msg));
						tunb.setBackgroundResource(R.drawable.quickpanel_transfer_start_b);
					} else {
						// in progress
						status.setText(app.getString(R.string.file_transfer_progress));
						tunb.setBackgroundResource(R.drawable.quickpanel_transfer_progress_b);
					}

					// cancel button: addressed to the source device for downloads, else to the target

					action.setBackgroundResource(R.drawable.transfer_cancel_selector);
					// Copied into a final local so the click listener can capture it.
					final boolean downloadFlag = isDownload;

					action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Nothing is broadcast when the device to address is unknown.
							if ((downloadFlag && source != null) || (!downloadFlag && target != null)) {
								Intent i = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
								i.putExtra("sessionId", uuid);
								i.putExtra("deviceId", downloadFlag ? source.getId() : target.getId());
								ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(i);
							}


						}
					});
					// Hidden when the target is unknown, when the target of an upload is present,
					// or in professional mode when the control device is not present.
					if (target == null || (target.isPresence() && !isDownload)) {
						action.setVisibility(View.INVISIBLE);
					}
					if (professionalMode && !controlDevice.isPresence()) {
						action.setVisibility(View.INVISIBLE);
					}

					// set size
					final String totalTransferSize =
							UiUtils.formatShortFileSize(context, CursorUtils.getLong(cursor, "transferSize"));
					// The size text reads transferred/total, both short-formatted.
					final String currentTransferSize =
							String.format("%s/%s",
									UiUtils.formatShortFileSize(context,
											CursorUtils.getLong(cursor, "TRANSFERRED_BYTES")),
									totalTransferSize);
					if (null != sizeView) {
						sizeView.setText(currentTransferSize);
					}

					break;
				case 1: // transfer in error state
					if (cursor.getPosition() == 0) {
						view.findViewById(R.id.header).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.header).setVisibility(View.GONE);
					}
					// update status and icon
					Long timeCompleted = CursorUtils.getLong(cursor, "endTime");
					// A time from today shows only the clock time, and an older one only the date,
					// inside the error status string.
					Date date = new Date(timeCompleted);
					status.setText(
							DateUtils.isToday(timeCompleted) ?
									String.format(app.getString(R.string.status_error),
											DateFormat.getTimeFormat(context).format(date)) :
									String.format(app.getString(R.string.status_error),
											DateFormat.getDateFormat(context).format(date)));
					tunb.setBackgroundResource(R.drawable.quickpanel_transfer_error_b);
					// On the archive tab the button cancels. On the transfer tab it retries, and
					// it is hidden when either device is unknown, in professional mode when the
					// source or target is present, or for an upload whose target is present.
					if (FileTransferListActivity.tabHost.getCurrentTabTag().equals(archiveTabTag)) {
						action.setBackgroundResource(R.drawable.transfer_cancel_selector);
					} else {
						action.setBackgroundResource(R.drawable.transfer_retry_selector);
						// cant perform send/receive from unknown devices
						if (source == null || target == null) {
							action.setVisibility(View.INVISIBLE);
						} else {
							if (professionalMode) {
								// if professional mode then disable if source or target connected
								if (source.isPresence() || target.isPresence()) {
									action.setVisibility(View.INVISIBLE);
								}
							} else if (!isDownload && target.isPresence()) {
								action.setVisibility(View.INVISIBLE);
							}
						}
					}

					// cancel on the archive tab, retry otherwise
					action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tab is checked again at click time, not at bind time.
							if (FileTransferListActivity.tabHost.getCurrentTabTag().equals(archiveTabTag)) {
								Intent intent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
								intent.putExtra("sessionId", uuid);
								ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
							} else {
								Intent intent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
								intent.putExtra("sessionId", uuid);
								ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
							}
						}
					});
					final String errorSize =
							UiUtils.formatShortFileSize(context, CursorUtils.getLong(cursor, "transferSize"));
					final String failedSize =
							String.format("%s/%s",
									UiUtils.formatShortFileSize(context,
											CursorUtils.getLong(cursor, "TRANSFERRED_BYTES")),
									errorSize);
					if (null != sizeView) {
						sizeView.setText(failedSize);
					}

					break;
				case 2: // transfer in shutdown or complete state
					// The header marks the first database row, which SessionCursor flags through
					// IS_FIRST_COMPLETE.
					if (CursorUtils.getInt(cursor, "IS_FIRST_COMPLETE") == 1) {
						view.findViewById(R.id.header).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.header).setVisibility(View.GONE);
					}

					// update status and icon
					final ASPMediaStore.FileTransferState state
							= ASPMediaStore.FileTransferState.fromCursor(cursor);
					timeCompleted = CursorUtils.getLong(cursor, "endTime");
					date = new Date(timeCompleted);
					// A row of type 2 must be COMPLETE or CANCELLED, and the today-or-date rule
					// matches the error case.
					switch (state) {
						case COMPLETE:
							status.setText(
									DateUtils.isToday(timeCompleted) ?
											app.getString(R.string.status_complete)+
													"  "+DateFormat.getTimeFormat(context).format(date) :
											app.getString(R.string.status_complete)+
													"  "+DateFormat.getDateFormat(context).format(date)
							);
							tunb.setBackgroundResource(R.drawable.quickpanel_transfer_completed_b);
							break;
						case CANCELLED:
							status.setText(DateUtils.isToday(timeCompleted) ?
									String.format(app.getString(R.string.quickpanel_transfer_cancel),
											DateFormat.getTimeFormat(context).format(date)) :
									String.format(app.getString(R.string.quickpanel_transfer_cancel),
											DateFormat.getDateFormat(context).format(date)));
							tunb.setBackgroundResource(R.drawable.quickpanel_transfer_cancel_b);
							break;
						default:
							throw new IllegalStateException("Complete tasks should not be in state "
									+ state);
					}
					// Finished rows show currentTransferSize from the database as the amount done.
					final String completedSize =
							UiUtils.formatShortFileSize(context, CursorUtils.getLong(cursor, "transferSize"));
					final String completedTransferSize =
							UiUtils.formatShortFileSize(context,
									CursorUtils.getLong(cursor, "currentTransferSize"));

					final String currentSize =
							String.format("%s/%s", completedTransferSize,
									completedSize);
					if (null != sizeView) {
						sizeView.setText(currentSize);
					}
					break;
				case 3: // cancelling transfer

					// Cancelling rows are always live sessions, where currentTransferSize maps to
					// bytes sent.
					status.setText(app.getString(R.string.status_canceling));
					tunb.setBackgroundResource(R.drawable.quickpanel_transfer_cancel_b);
					final String cancelSize =
							UiUtils.formatShortFileSize(context, CursorUtils.getLong(cursor, "transferSize"));
					final String cancelTransferSize =
							UiUtils.formatShortFileSize(context,
									CursorUtils.getLong(cursor, "currentTransferSize"));
					final String cancelledSize =
							String.format("%s/%s", cancelTransferSize,
									cancelSize);
					if (null != sizeView) {
						sizeView.setText(cancelledSize);
					}
					break;
			}
			// A transferSize of -1 hides the size text, whatever the row type.
			if (sizeView != null && CursorUtils.getLong(cursor, "transferSize") == -1) {
				sizeView.setVisibility(View.GONE);
			}
		}

		@Override
		public final boolean isEnabled(int position) {
			// Rows are not selectable as list items; only each row's action button reacts.
			return false;
		}

		@Override
		public final int getViewTypeCount() {
			// Must cover the TYPE values 0 through 3.
			return 4;
		}

		/**
		 * A closed cursor yields type 0 without being read.
		 */
		@Override
		public final int getItemViewType(int position) {
			// type 0 - regular transfer
			// type 1 - failed transfer
			// type 2 - transfer in complete state
			// type 3 - cancelling transfer
			if (getCursor().isClosed()) {
				return 0;
			}

			// Moves the adapter's shared cursor to the position as a side effect, which bindView
			// relies on.
			getCursor().moveToPosition(position);
			return CursorUtils.getInt(getCursor(), "TYPE");
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			View result = null;
			// Types 2 and 3 share the complete layout, and bindView fills them differently.
			switch (getItemViewType(cursor.getPosition())) {
				case 0:
					result = LayoutInflater.from(context).inflate(R.layout.file_transfer_list_item, parent, false);
					break;
				case 1:
					result = LayoutInflater.from(context).inflate(R.layout.file_transfer_list_item_error, parent,
							false);
					break;
				case 2:
				case 3:
					result = LayoutInflater.from(context).inflate(R.layout.file_transfer_list_item_complete, parent,
							false);
					break;
			}
			return result;
		}
	}
}
