/*
 * Hosts a device's content browser, made of a device drawer beside a pager of per-media-type list
 * fragments, plus an attachment mode that shows only one photo list. onCreate resolves the device
 * from saved state or the intent, picks the first tab and calls setDevice, which builds mTabs,
 * creates a ContentsPagerAdapter and installs it either at once or after a delay. A "second depth"
 * list fragment can be laid over the pager; while one is set, getSelectedTab returns it instead of
 * the pager page, and menus, titles, back handling and key dispatch all go through getSelectedTab.
 * setNaviMode switches between tab browsing and an edit action mode whose spinner offers
 * select-all and unselect-all, while tutorial overlays, a double-press exit toast and a wake lock
 * held from onStart to onStop complete the screen.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.qconnect.ASPQuickConnectManager;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.framework.AspNotificationManager;
import com.bridatix.asp.sync.DLNADeviceListSyncManager;
import com.bridatix.asp.ui.btkeyboard.BtKeyHandler;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.btkeyboard.OnBTActivityListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.BundleReadingUtils;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Both display modes live in this one activity; most methods check isAttachmentMode first because
 * the drawer, pager and tab container are never created in attachment mode and their fields stay
 * null there.
 */
public class ContentsActivity extends LifecycleTrackingActivity implements ContentsActivityInterface {
	/**
	 * Describes one tab: the tag used for lookup and for the fragment name, the class name that
	 * Fragment.instantiate later receives, and the string resource used as the page title.
	 */
	public static class TabInfo {
		public final String mTag;
		public final String mCName;
		public final int mTitleId;

		public TabInfo(String tag, Class<?> fragmentClass, int titleId) {
			mTag = tag;
			mCName = fragmentClass.getName();
			mTitleId = titleId;
		}

		/**
		 * Linear search by tag that returns the first matching position, or -1 when no tab has
		 * that tag; a null tag also gives -1 because equals(null) is false, so callers such as
		 * setSelectedTab must handle -1.
		 */
		public static int getTabIndex(ArrayList<TabInfo> tabList, String tag) {
			int index = -1;

			for (int i = 0; i < tabList.size(); i++) {
				TabInfo tabInfo = tabList.get(i);
				if (tabInfo.mTag.equals(tag)) {
					index = i;
					break;
				}
			}

			return index;
		}
	}

	/**
	 * attachSecondDepth turns the "second_depth_sort" argument into one of these with valueOf, so
	 * the argument must match a constant name exactly or valueOf throws IllegalArgumentException.
	 */
	private enum Options {
		DATE_MOD,
		ALBUM,
		ARTIST,
		GENRE,
		A_Z,
		LOCATION
	}

	private static final String TAG = "mfl_ContentsActivity";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	public static final String SAMSUNGTV_OFFSCREEN_SHOWN_PREF = "SamsungTvOffScreenDialogShown";
	public static final String SAMSUNGTV_DIALOG_PREF = "DoNotShowAgainDLNASamsungTVNearDialog";
	public static final int NAVI_TABS = 0;
	public static final int NAVI_EDIT = 1;

	public static final String TAG_PHOTO_ATTACH = "photo_attach";
	public static final String TAG_PHOTO = "photo";
	public static final String TAG_MUSIC = "music";
	public static final String TAG_MUSIC_SECOND = "music_second";
	public static final String TAG_PHOTO_SECOND = "photo_second";
	public static final String TAG_VIDEO = "video";
	public static final String TAG_DOCUMENT = "document";
	public static final String TAG_FILE = "file";

	public static final int ACTIVITY_RESULT_HOMESYNC_LOGIN = 3;
	public static final int ACTIVITY_RESULT_FILEBROWSER_OPEN_PROMPT = 4;
	public static final int TITLE_ID = 1005;

	/**
	 * Static registry filled once by the static initializer below; initTabOrder picks the main
	 * tabs from it, and attachSecondDepth and detachSecondDepth look up the second-depth entries
	 * by tag.
	 */
	public static final HashMap<String, TabInfo> mAllTabInfos = new HashMap<String, TabInfo>();
	public static final String NEARBY_SETTINGS_INTENT = "com.android.settings.nearby.NearbySettings";
	public static final boolean KEY_EVENT_ENABLE = false;
	/**
	 * Tag of the page treated as current; getSelectedTab resolves it through the pager adapter,
	 * and onSaveInstanceState stores it under "tab".
	 */
	public String mSelectedTabTag = null;

	/**
	 * Any value other than ATTACH_MODE_NONE puts the activity in attachment mode, which never sets
	 * up the drawer, pager or tab container.
	 */
	private int mAttachmentMode = AttachmentActivity.ATTACH_MODE_NONE;
	private ViewPagerSimple mViewPager = null;
	/**
	 * Passed to the pages' onPageSelected and onPageUnselected callbacks by
	 * ContentsPageChangeListener.
	 */
	public boolean mUserInitiated = true;
	private IDevice device;
	private TitleTabContainer mTabContainer;
	/**
	 * Either NAVI_TABS or NAVI_EDIT; setNaviMode is the only place that changes it after onCreate,
	 * and it is saved as "navi_mode".
	 */
	private int naviMode = NAVI_TABS;
	/**
	 * Layout id of the tutorial overlay on screen, or 0 when none; while nonzero several menu
	 * items are hidden, and back presses and keyboard keys go to the tutorial first.
	 */
	private int mCurrentTutorial = 0;
	/**
	 * True when the intent carries "skipToContentsPeerID" at all; the value is never read, and the
	 * flag keeps the drawer locked even in tab mode.
	 */
	private boolean mSkipToDeviceContentsMode;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ImageView mUpIcon;
	private Drawable homeImage;
	private int actionbarLeftMargin;
	private View mDevicesDrawer;
	/**
	 * Created once in onCreate, acquired in onStart only while the platform is enabled, and
	 * released in onStop.
	 */
	private SlinkNetworkManager.SlinkWakeLock mWakeLock;
	/**
	 * Set to false while a delayed adapter swap is pending so the option menu callbacks skip
	 * inflating; ContentsPageChangeListener.onPageSelected sets it back to true.
	 */
	private boolean isFinishLoading = true;

	private ActionMode mActionMode;
	private Menu mActionModeMenu;
	private Spinner mSpinner;
	private SelectSpinnerAdapter mSpinnerAdapter;

	private Bundle mArgs;
	private ContentsPagerAdapter mPagerAdapter;
	/**
	 * Pending adapter swap posted by initializePages; it is cancelled when a newer swap replaces
	 * it and in onDestroy.
	 */
	private Runnable mDelayedRunnable;
	/**
	 * Used for both the loading-timeout length given to the page and the delay before the new
	 * adapter is installed, so the two end together.
	 */
	private static final int DEVICE_CHANGE_UPDATE_PAGE_DELAY = 1000;

	/**
	 * Non-null while a second-depth list covers the pager; getSelectedTab returns it ahead of any
	 * pager page.
	 */
	private ContentListFragment mCurrentSecondDepth = null;
	private ASPQuickConnectManager mQmanager = null;
	private ASPQuickConnectManager.ASPQuickConnectListener mQlistener = null;

	public BtKeyHandler mBtKeyHandler = null;
	public OnBTActivityListener mBTListener = null;

	/**
	 * Ordered tabs for the current device; a ContentsPagerAdapter copies this list when it is
	 * built, so later changes don't affect an adapter that already exists.
	 */
	public ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * Pager adapter that manages fragments directly. Each page's fragment is tagged
	 * "android:switcher:<deviceId>:<tag hash>", so fragments of different devices don't collide
	 * and a rebuilt adapter for the same device finds the same fragments. Pages leaving the pager
	 * window are detached and kept, until removeDestroyedPages makes them be removed instead. All
	 * changes made during one update go into a single transaction, which finishUpdate commits.
	 */
	private static class ContentsPagerAdapter extends PagerAdapter {
		private static final String TAG = "ContentsPagerAdapter";
		private static final boolean DEBUG = false;

		private final FragmentManager mFragmentManager;
		private final Bundle mArgs;
		private final int mDeviceId;
		private final ContentsActivity mContext;

		private final TabInfo[] mTabs;
		private final Fragment[] mFragments;

		private FragmentTransaction mCurTransaction = null;
		private Fragment mCurrentPrimaryItem = null;
		private boolean mRemoveOnDestroy = false;

		public ContentsPagerAdapter(FragmentManager fm, ContentsActivity context, Bundle args) {
			mFragmentManager = fm;
			// Copied so that later puts into the activity's mArgs don't change the arguments this
			// adapter's fragments receive.
			mArgs = new Bundle(args);
			mDeviceId = context.getDevice().getId();
			mContext = context;

			// Snapshot of the tab list; mFragments is prefilled with fragments the FragmentManager
			// already holds, for example after recreation, so findItemByTag can answer before the
			// pager instantiates any page.
			mTabs = context.mTabs.toArray(new TabInfo[context.mTabs.size()]);
			mFragments = new Fragment[mTabs.length];
			for (int i = 0; i < mTabs.length; i++) {
				mFragments[i] = fm.findFragmentByTag(makeFragmentName(mDeviceId, getItemId(i)));
			}
		}

		/**
		 * Called on an adapter that is about to be replaced. It removes fragments that are already
		 * detached, and from then on destroyItem removes pages instead of detaching them. The
		 * caller's transaction is reused when given; otherwise one is opened only when something
		 * needs removing, and it is returned, possibly null, for the caller to commit.
		 */
		public FragmentTransaction removeDestroyedPages(FragmentTransaction ft) {
			mRemoveOnDestroy = true;

			for (int i = 0; i < mTabs.length; i++) {
				Fragment frag = mFragments[i];
				if(frag != null && frag.isDetached()) {
					if(ft == null) {
						ft = mFragmentManager.beginTransaction();
					}
					ft.remove(frag);
					mFragments[i] = null;
				}
			}

			return ft;
		}

		@Override
		public int getCount() {
			return mTabs.length;
		}

		/**
		 * The id is the tag string's hashCode, for example "photo".hashCode(); because tags don't
		 * change, the fragment name for a page stays the same across adapters for the same device.
		 */
		public long getItemId(int position) {
			TabInfo tab = mTabs[position];
			return tab.mTag.hashCode();
		}

		@SuppressLint("DefaultLocale")
		@Override
		public String getPageTitle(int position) {
			TabInfo tab = mTabs[position];
			// Titles come from the application resources, not from the activity.
			return tab == null ? null : ServiceLocator.get(ASPApplication.class).getString(tab.mTitleId);
		}

		/**
		 * Left empty because transactions are opened lazily by getOrCreateTransaction.
		 */
		@Override
		public void startUpdate(ViewGroup container) {
		}

		/**
		 * Returns the fragment cached for the tab's position; it is null when the tag is null or
		 * unknown, or when that page has not been instantiated yet or has been removed.
		 */
		public Fragment findItemByTag(String tag) {
			Fragment fragment = null;

			if(tag != null) {
				int position = -1;
				for (int i = 0; i < mTabs.length; i++) {
					if (mTabs[i].mTag.equals(tag)) {
						position = i;
						break;
					}
				}
				if (position >= 0) {
					fragment = mFragments[position];
				}
			}

			return fragment;
		}

		/**
		 * Always makes a new fragment of the tab's class with this adapter's copy of the
		 * arguments; instantiateItem calls it only when no fragment is registered under the page's
		 * name.
		 */
		public Fragment getItem(int position) {
			TabInfo tab = mTabs[position];
			return Fragment.instantiate(mContext, tab.mCName, mArgs);
		}

		/**
		 * Reuses a fragment already registered under the page name, reattaching it if it is
		 * detached, or else creates one and adds it into the pager container. Any fragment that
		 * isn't the primary item has its menu hidden and its user-visible hint cleared, so only
		 * the primary page adds options to the menu.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			long hash = getItemId(position);
			String name = makeFragmentName(mDeviceId, hash);

			Fragment fragment = mFragmentManager.findFragmentByTag(name);
			if(fragment != null) {
				if(fragment.isDetached()) {
					getOrCreateTransaction().attach(fragment);
				}
			} else {
				fragment = getItem(position);
				getOrCreateTransaction().add(container.getId(), fragment, name);
			}

			// Kept in step with the FragmentManager so findItemByTag returns the live fragment for
			// this position.
			mFragments[position] = fragment;

			if (fragment != mCurrentPrimaryItem) {
				fragment.setMenuVisibility(false);
				fragment.setUserVisibleHint(false);
			}

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(mRemoveOnDestroy) {
				getOrCreateTransaction().remove((Fragment)object);
				mFragments[position] = null;
			} else {
				getOrCreateTransaction().detach((Fragment)object);
			}
		}

		/**
		 * One transaction per update cycle: the first call opens it and every later call before
		 * finishUpdate reuses it.
		 */
		private FragmentTransaction getOrCreateTransaction() {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			return mCurTransaction;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			try {
				Fragment fragment = (Fragment) object;
				if (fragment != mCurrentPrimaryItem) {
					if (mCurrentPrimaryItem != null) {
						mCurrentPrimaryItem.setMenuVisibility(false);
						mCurrentPrimaryItem.setUserVisibleHint(false);
					}
					if (fragment != null) {
						fragment.setMenuVisibility(true);
						fragment.setUserVisibleHint(true);
					}
					mCurrentPrimaryItem = fragment;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// commitAllowingStateLoss does not throw when the commit comes after state has been
			// saved, and executePendingTransactions applies the changes at once so the fragments
			// are attached before the pager goes on.
			if (mCurTransaction != null) {
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page matches its view only once the fragment has created one, which the immediate
			// execution in finishUpdate makes possible.
			return ((Fragment)object).getView() == view;
		}

		/**
		 * For device id 7 and the photo tab the name is "android:switcher:7:" followed by
		 * "photo".hashCode().
		 */
		private static String makeFragmentName(int deviceId, long hash) {
			return "android:switcher:" + deviceId + ":" + hash;
		}
	}

	static {
		// Five main tabs, then two second-depth entries that initTabOrder never adds to the pager.
		mAllTabInfos.put(TAG_PHOTO, new TabInfo(TAG_PHOTO, PhotoListFragment.class,
				R.string.list_photo));
		mAllTabInfos.put(TAG_MUSIC, new TabInfo(TAG_MUSIC, MusicListFragment.class,
				R.string.music_tab));
		mAllTabInfos.put(TAG_VIDEO, new TabInfo(TAG_VIDEO, VideoListFragment.class,
				R.string.video_tab));
		mAllTabInfos.put(TAG_DOCUMENT, new TabInfo(TAG_DOCUMENT, DocumentListFragment.class,
				R.string.common_doc_tab));
		mAllTabInfos.put(TAG_FILE, new TabInfo(TAG_FILE, FileListFragment.class,
				R.string.files_tab));

		// not shown in main tab
		mAllTabInfos.put(TAG_MUSIC_SECOND, new TabInfo(TAG_MUSIC_SECOND,
				MusicSecondDepthFragment.class, R.string.music_tab));
		mAllTabInfos.put(TAG_PHOTO_SECOND, new TabInfo(TAG_PHOTO_SECOND,
				PhotoListSecondDepthFragment.class, R.string.list_photo));
	}

	/**
	 * Builds the list of tabs for the current device in the order they should
	 * be displayed.
	 */
	private void initTabOrder() {
		// Photo, music and video tabs are always added. The document tab is added when the device
		// syncs documents, has the SPC physical type, or is the all-devices device. The file tab
		// is added unless the device is the all-devices device, has the BLURAY type, or is a
		// Windows device, so for example the all-devices device gets photo, music, video and
		// document.
		mTabs.clear();
		mTabs.add(mAllTabInfos.get(TAG_PHOTO));
		mTabs.add(mAllTabInfos.get(TAG_MUSIC));
		mTabs.add(mAllTabInfos.get(TAG_VIDEO));

		if (getDevice().syncsMediaType(IDevice.SyncedMediaType.DOCUMENTS)
				|| getDevice().isDevicePhysicalType(SlinkDevicePhysicalType.SPC)
				|| getDevice().isAllDevicesDevice()) {
			mTabs.add(mAllTabInfos.get(TAG_DOCUMENT));
		}

		if(!getDevice().isAllDevicesDevice() && !getDevice().isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY) && !getDevice().isWindowsDevice()){
			mTabs.add(mAllTabInfos.get(TAG_FILE));
		}
	}

	@Override
	public void onCrossDeviceDeleteCancelled(Bundle args) {
		// Sends the cancel to the fragment named by "cross_device_delete_fragment" in args;
		// nothing happens when that fragment isn't found or doesn't implement the listener.
		String fragmentTag = args.getString("cross_device_delete_fragment");
		Fragment frag = getFragmentByTag(fragmentTag);
		if (frag instanceof CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener) {
			((CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener) frag).onCrossDeviceDeleteCancelled(args);
		}
	}

	@Override
	public void onCrossDeviceDeleteSelection(int[] selectedDevices, Bundle args) {
		// Same routing as the cancel callback, passing on the selected device ids along with the
		// args.
		String fragmentTag = args.getString("cross_device_delete_fragment");
		Fragment frag = getFragmentByTag(fragmentTag);
		if (frag instanceof CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener) {
			((CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener) frag).onCrossDeviceDeleteSelection(selectedDevices, args);
		}
	}

	/**
	 * Forces the overflow menu by clearing the permanent menu key flag.
	 */
	private void setOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// getDeclaredField throws instead of returning null when the field is absent, and the
			// catch below absorbs that as well as access failures.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// presumably, not relevant
			e.printStackTrace();
		}
	}

	/**
	 * !!!IMPORTANT!!!
	 * <p/>
	 * <pre>
	 * <code>
	 * savedInstanceState could be null depends on the condition.
	 * DO NOT MAKE IT AS DEFAULT FOREVER.
	 *</code>
	 *</pre>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Get/Init wakelock for the first time */
		if (mWakeLock == null) {
			// The wake lock is tagged with the class's simple name and made only once per
			// instance.
			mWakeLock = SlinkNetworkManager.getInstance(this).createWakeLock(getClass().getSimpleName());
		}

		// The theme and the window feature must be set before setContentView below;
		// requestWindowFeature fails once content has been added.
		setTheme(R.style.ASP_Theme_Contents);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// The private window flag is applied only when the application has resolved a value for
		// it.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(lp);
		}

		Intent intent = getIntent();
		// The device id comes from the saved state or the intent extras with -1 as the default; an
		// unknown id falls back to the all-devices device.
		int deviceId = BundleReadingUtils.getInt("INTENT_DEVICE_ID", -1, savedInstanceState, intent.getExtras());
		this.device = DataModel.getInstance().getDeviceById(deviceId);
		if (this.device == null) {
			this.device = DataModel.getInstance().getAllDevicesDevice();
		}

		mAttachmentMode = intent.getIntExtra(AttachmentActivity.ATTACHMENT_MODE, AttachmentActivity.ATTACH_MODE_NONE);
		mSkipToDeviceContentsMode = intent.hasExtra("skipToContentsPeerID");

		mArgs = new Bundle();

		// The attach action overrides the device, read from the long "deviceId" extra and cast to
		// int, and forces single-attachment mode.
		if (intent != null && "com.samsung.android.sdk.samsunglink.attachment.Attach".equals(intent.getAction())) {
			this.device = DataModel.getInstance().getDeviceById((int) intent.getLongExtra("deviceId", 0));
			if (device == null) {
				this.device = DataModel.getInstance().getAllDevicesDevice();
			}
			mAttachmentMode = AttachmentActivity.ATTACH_MODE_SINGLE;
		}
		FragmentTransaction ft;

		if (true == UiUtils.isLaunchToContentMode(this)) {
			SPCUtils.setStartedFromHomSync(true);
		}
		// Attachment mode shows one photo list in its own container with no drawer or pager; any
		// fragment already under TAG_PHOTO_ATTACH is removed in the same transaction so a
		// recreated activity does not hold two.
		if (isAttachmentMode()) {
			setContentView(R.layout.contents_attach_mode);

			ft = getFragmentManager().beginTransaction();
			Fragment fragment = getFragmentManager().findFragmentByTag(TAG_PHOTO_ATTACH);
			if (fragment != null) {
				ft.remove(fragment);
			}

			// for attaching mode, we only display photo
			String initialTag = TAG_PHOTO_ATTACH;
			mArgs.putInt(AttachmentActivity.ATTACHMENT_MODE, mAttachmentMode);
			mArgs.putInt("INTENT_DEVICE_ID", device.getId());
			fragment = Fragment.instantiate(this, PhotoListFragment.class.getName(), mArgs);
			ft.add(R.id.attach_mode_content_area, fragment, initialTag);
			ft.commit();
			// mDrawerLayout is still null here, so isDrawerFullyClosed is true and the title is
			// updated.
			updateTitleBar();
		} else {
			setContentView(R.layout.contents);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDevicesDrawer = findViewById(R.id.drawer);

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			setActionbarLayoutChange(false);

			// Removes the right margin of the home icon, then, when its parent has exactly two
			// children, picks the child that is not home and keeps it as mUpIcon if it is an
			// ImageView; setUpMargin later moves that view's left margin.
			View home = findViewById(android.R.id.home);
			if (home != null) {
				if (home instanceof ImageView) {
					ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) home.getLayoutParams();
					mpt.setMargins(mpt.leftMargin, mpt.topMargin, 0, mpt.bottomMargin);
					home.setLayoutParams(mpt);
				}
				ViewGroup parent = (ViewGroup) home.getParent();
				if (parent.getChildCount() == 2) {
					View first = parent.getChildAt(0);
					View second = parent.getChildAt(1);
					if (first.getId() != android.R.id.home)
						second = first;
					if (second instanceof ImageView) {
						ImageView up = (ImageView) second;
						mUpIcon = up;
					}
				}
			}

			// Drawer callbacks: on close the stored drawer option state is reset, the title
			// restored, list hover enabled again and the menu rebuilt; on open the title becomes
			// the app name and list hover is disabled.
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.tw_ic_ab_drawer_holo_dark, R.string.drawer_open, R.string.drawer_close) {
				/** Called when a drawer has settled in a completely closed state. */
				@Override
				public void onDrawerClosed(View view) {
					checkTutorial();

					HomeFragment frag = (HomeFragment) getFragmentManager().findFragmentById(R.id.drawer);
					if (frag != null) {
						frag.closeCurrentOptionPanel();

						// Resets the stored drawer option panel state (device id -1, name null,
						// opened false, drawer id -1), the same reset onBackPressed performs.
						SharedPreferences pref = getSharedPreferences(
								"asp_pref_15", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt(HomeFragment.DRAWER_OPTION_MENU_DEVICE_ID, -1);
						editor.putString(HomeFragment.DRAWER_OPTION_MENU_DEVICE_NAME, null);
						editor.putBoolean(HomeFragment.DRAWER_OPTION_MENU_OPENED, false);
						editor.putInt(HomeFragment.DRAWER_OPTION_DRAWER_ID, -1);
						editor.commit();
					}
					/*
						Do update title when Drawer is closed.
						User can close drawer by clicking item also select item in drawer.
						Refresh select item for overwriting wrong title.
					 */
					updateTitleBar();
					if (mBTListener != null) {
						mBTListener.onDrawerStateChanged(false);
					}

					if (getSelectedTab() != null) {
						getSelectedTab().setListviewHoverEnable(true);
					}
					//reload option menu for Device hub
					invalidateOptionsMenu();
				}

				/** Called when a drawer has settled in a completely open state. */
				@Override
				public void onDrawerOpened(View drawerView) {
					getActionBar().setTitle(R.string.app_name);
					if (mBTListener != null) {
						mBTListener.onDrawerStateChanged(true);
					}
					if (getSelectedTab() != null) {
						getSelectedTab().setListviewHoverEnable(false);
					}

					//reload option menu for Device hub
					invalidateOptionsMenu();
				}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);
				}
			};

			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			// Contents-only launches keep the drawer locked closed.
			if (mSkipToDeviceContentsMode) {
				enableDrawer(false);
			}

			// The first "//"-separated field is parsed as a media type: 1 selects photo, 2 or 12
			// music, 3 video, and anything else photo; for example "3//x" selects the video tab,
			// while a non-numeric first field makes parseInt throw NumberFormatException.
			if (ASPApplication.SSTREAM_LANDING_CONTENT != null) {
				String[] arg = ASPApplication.SSTREAM_LANDING_CONTENT.split("//");
				int mediaType = Integer.parseInt(arg[0]);

				if (mediaType == 1) {
					mSelectedTabTag = ContentsActivity.TAG_PHOTO;
				} else if (mediaType == 2 || mediaType == 12) {
					mSelectedTabTag = ContentsActivity.TAG_MUSIC;
				} else if (mediaType == 3) {
					mSelectedTabTag = ContentsActivity.TAG_VIDEO;
				} else {
					mSelectedTabTag = ContentsActivity.TAG_PHOTO;
				}
			} else {
				mSelectedTabTag = ContentsActivity.TAG_PHOTO;
			}
			naviMode = ContentsActivity.NAVI_TABS;

			// restore last states
			boolean drawerOpen = false;
			boolean smoothScroll = true;

			UIContext uiContext = UIContext.getInstance();
			if (uiContext.isUserInitiatedSignin()) {
				drawerOpen = true;
				smoothScroll = false;
				uiContext.setUserInitiatedSignIn(false);
			}

			// Saved state overrides the tab, mode and drawer choices above, and a tutorial that
			// was on screen is shown again.
			if (savedInstanceState != null) {
				mSelectedTabTag = savedInstanceState.getString("tab", ContentsActivity.TAG_PHOTO);
				naviMode = savedInstanceState.getInt("navi_mode", NAVI_TABS);
				drawerOpen = savedInstanceState.getBoolean("drawer_state", false);
				mCurrentTutorial = savedInstanceState.getInt("tutorial", 0);
				if (mCurrentTutorial != 0) {
					showTutorial(mCurrentTutorial);
				}
			}

			// launched by specific content type intent
			String jumpMediaType = intent.getStringExtra("jumpto_mediaType");
			// The jump extra is used only on a fresh start so the original intent doesn't
			// overwrite a restored tab; "private" maps to the file tab and unknown values to
			// photo.
			if (jumpMediaType != null && savedInstanceState == null) {
				if ("Music".equals(jumpMediaType)) {
					mSelectedTabTag = ContentsActivity.TAG_MUSIC;
				} else if ("Video".equals(jumpMediaType)) {
					mSelectedTabTag = ContentsActivity.TAG_VIDEO;
				} else if ("Photo".equals(jumpMediaType)) {
					mSelectedTabTag = ContentsActivity.TAG_PHOTO;
				} else if ("File".equals(jumpMediaType)) {
					mSelectedTabTag = ContentsActivity.TAG_FILE;
				} else if ("Doc".equals(jumpMediaType)) {
					mSelectedTabTag = ContentsActivity.TAG_DOCUMENT;
				} else if ("private".equals(jumpMediaType)) {
					mSelectedTabTag = ContentsActivity.TAG_FILE;
				} else {
					mSelectedTabTag = ContentsActivity.TAG_PHOTO;
				}

			}
			// The last argument is false, meaning the device is not offline, so the pages are
			// installed at once rather than after the delay.
			setDevice(this.device, mSelectedTabTag, drawerOpen, smoothScroll, false);
		}

		String tag2 = null;
		Bundle args2 = null;
		// A second depth saved under "2_depth_tag" is restored only if the FragmentManager still
		// holds that fragment, and the fragment is reused rather than added again.
		if (savedInstanceState != null) {
			tag2 = savedInstanceState.getString("2_depth_tag", null);
			args2 = savedInstanceState.getBundle("2_depth_args");
		}

		if (StringUtils.isNotEmpty(tag2)) {
			mCurrentSecondDepth = (ContentListFragment) getFragmentManager().findFragmentByTag(tag2);
			if (mCurrentSecondDepth != null) {
				attachSecondDepth(tag2, args2, true);
			}
		}

		// Passing the selected tab lets the identity check in setNaviMode succeed, so a saved
		// NAVI_EDIT reopens the action mode; in attachment mode the call does nothing.
		setNaviMode(getSelectedTab(), naviMode);

		// mSpinner exists only if setNaviMode just entered edit mode, so the spinner state is
		// restored only then.
		if (savedInstanceState != null && mSpinner != null) {
			mSpinner.onRestoreInstanceState(savedInstanceState.getParcelable("spinner_state"));
		}
		// The quick connect listener shares the selected cursor-based tab's filtered items through
		// ShareViaActivity, flagging whether the tab is in editing mode; the manager is created
		// only on KitKat or later, and the listener is registered in onResume and unregistered in
		// onPause.
		if (ASPQuickConnectManager.canUseBezelManager()) {
			mQlistener = new ASPQuickConnectManager.ASPQuickConnectListener() {

				@Override
				public void onItemSelected() {
					ContentListFragment f = getSelectedTab();
					if (f instanceof CursorBasedContentListFragment) {
						final CursorBasedContentListFragment frag = (CursorBasedContentListFragment) f;
						SlinkMediaSet mediaSet = frag.getContentAdapter().createFilteredAdapter(true).createMediaSet();
						Intent shareViaIntent = new Intent(getApplicationContext(), ShareViaActivity.class);
						if (getSelectedTab().isEditing()) {
							shareViaIntent.putExtra(ShareViaActivity.EXTRA_SCONNECT_HAS_CONTENT, true);
						} else {
							shareViaIntent.putExtra(ShareViaActivity.EXTRA_SCONNECT_HAS_CONTENT, false);
						}
						mediaSet.writeToIntent(shareViaIntent);
						shareViaIntent.putExtra(ShareViaActivity.EXTRA_SCONNECT_MODE, true);
						startActivity(shareViaIntent);
					}
				}
			};

			if (UiUtils.isKitKatOrLater()) {
				mQmanager = ASPQuickConnectManager.createQuickConnectManager(this);
			}
		}

		setTitleBarHomeIcon(android.R.color.transparent);

		// The keyboard handler is created once; its rotation focus starts on the selected tab,
		// with list focus restored from "btkeyboard_list_focus" when present.
		if (mBtKeyHandler == null) {
			mBtKeyHandler = new BtKeyHandler(this, !isAttachmentMode());
			boolean isListFocused = false;
			if (savedInstanceState != null) isListFocused = savedInstanceState.getBoolean("btkeyboard_list_focus", false);
			mBtKeyHandler.setRotationFocus(getSelectedTab(), isListFocused); // focus on tab
		}

	}

	/**
	 * With the drawer indicator shown the up icon's left margin is 0; otherwise it takes the
	 * up_left_margin dimension, and a null view is skipped.
	 */
	private void setUpMargin(View up, boolean isDrawer) {
		if (up != null) {
			int leftMargin = 0;
			if (!isDrawer) {
				leftMargin = getResources().getDimensionPixelSize(R.dimen.up_left_margin);
			}
			ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) up.getLayoutParams();
			mpt.setMargins(leftMargin, mpt.topMargin, 0, mpt.bottomMargin);
			up.setLayoutParams(mpt);
		}
	}

	/**
	 * Does nothing in attachment mode, where the toggle and layout are never created; disabling
	 * both hides the indicator and locks the drawer closed so it cannot be swiped open.
	 */
	private void enableDrawer(boolean enabled) {
		if (!isAttachmentMode()) {
			mDrawerToggle.setDrawerIndicatorEnabled(enabled);
			setUpMargin(mUpIcon, enabled);
			if (enabled) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			} else {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}
	}

	/** The device drawer has settled fully open (never in attachment mode, which has no drawer). */
	public boolean isDrawerFullyOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDevicesDrawer);
	}

	/** No part of the device drawer is on screen. */
	public boolean isDrawerFullyClosed() {
		// Also true when there is no drawer layout, so attachment mode counts as drawer-closed for
		// title, menu and key handling.
		return mDrawerLayout == null || !mDrawerLayout.isDrawerVisible(mDevicesDrawer);
	}

	private boolean inSecondDepth() {
		return mCurrentSecondDepth != null;
	}

	public void attachSecondDepth(String tag, Bundle args) {
		attachSecondDepth(tag, args, false);
	}

	/**
	 * Title, subtitle and sort come from args; for the music second depth the title goes through
	 * the unknown-album, unknown-artist or unknown-genre translation chosen by the sort, and other
	 * sorts leave it as it is.
	 */
	private void attachSecondDepth(String tag, Bundle args, boolean skipFragmentAdd) {
		String title = args.getString("second_depth_title");
		String subtitle = args.getString("second_depth_subtitle");
		String sortOption = args.getString("second_depth_sort");

		if (tag.equals(TAG_MUSIC_SECOND)) {
			switch (ContentsActivity.Options.valueOf(sortOption)) {
				case ALBUM:
					title = UiUtils.translateUnknownAlbum(this, title);
					break;
				case ARTIST:
					title = UiUtils.translateUnknownArtist(this, title);
					break;
				case GENRE:
					title = UiUtils.translateUnknownGenre(this, title);
					break;
			}
		} else if (tag.equals(TAG_PHOTO_SECOND)) {
		} else if (inSecondDepth()) {
		}
		setTitle(title, subtitle);
		setActionbarLayoutChange(true);

		// Unless skipFragmentAdd is set, any fragment under the same tag is removed and a new
		// instance of the registered class is added to the second_depth container; with
		// skipFragmentAdd the existing fragment is adopted as is.
		Fragment fragment = getFragmentManager().findFragmentByTag(tag);
		if (!skipFragmentAdd) {
			TabInfo tabInfo = ContentsActivity.mAllTabInfos.get(tag);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (fragment != null) {
				ft.remove(fragment);
			}
			fragment = Fragment.instantiate(this, tabInfo.mCName, args);

			ft.add(R.id.second_depth, fragment, tag);
			ft.commit();
		}

		// From here getSelectedTab returns this fragment, which lets the setNaviMode call below
		// pass its identity check.
		mCurrentSecondDepth = (ContentListFragment) fragment;

		// The overlay replaces the pager in tab mode or the attach container in attachment mode,
		// and the drawer stays locked while it is shown.
		findViewById(R.id.second_depth).setVisibility(View.VISIBLE);
		if (!isAttachmentMode()) {
			mViewPager.setVisibility(View.GONE);
			setNaviMode((ContentListFragment) fragment, NAVI_TABS);
		} else {
			findViewById(R.id.attach_mode_content_area).setVisibility(View.GONE);
		}

		enableDrawer(false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void detachSecondDepth(String tag) {
		TabInfo tabInfo = ContentsActivity.mAllTabInfos.get(tag);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment = getFragmentManager().findFragmentByTag(tabInfo.mTag);
		if (fragment != null) {
			ft.remove(fragment);
			ft.commit();
		}

		// Cleared before getSelectedTab is called below so the selected tab resolves to the pager
		// page again; the opposite order would return the removed fragment.
		mCurrentSecondDepth = null;
		findViewById(R.id.second_depth).setVisibility(View.GONE);
		if (!isAttachmentMode()) {
			mViewPager.setVisibility(View.VISIBLE);
			fragment = getSelectedTab();
			setNaviMode((ContentListFragment) fragment, NAVI_TABS);
		} else {
			findViewById(R.id.attach_mode_content_area).setVisibility(View.VISIBLE);
		}

		enableDrawer(true);
	}

	@Override
	public IDevice getDevice() {
		return this.device;
	}

	/**
	 * The drawer is opened or closed first, and the pages are rebuilt only when the installed
	 * adapter belongs to a different device id; choosing the device already shown changes only the
	 * drawer.
	 */
	public void setDevice(IDevice device, String initialTab, boolean drawerOpen, boolean smoothScroll, boolean isDeviceOffline) {
		this.device = device;

		if (drawerOpen) {
			mDrawerLayout.openDrawer(mDevicesDrawer);
		} else {
			mDrawerLayout.closeDrawer(mDevicesDrawer);
		}

		boolean deviceIdChanged = true;
		mViewPager = (ViewPagerSimple) findViewById(R.id.viewpager);
		ContentsPagerAdapter pagerAdapter = (ContentsPagerAdapter) mViewPager.getAdapter();
		if (pagerAdapter != null && pagerAdapter.mDeviceId == device.getId()) {
			deviceIdChanged = false;
		}

		if (deviceIdChanged) {
			// These arguments reach every fragment of the new adapter through its copy of mArgs.
			mArgs.putInt("INTENT_DEVICE_ID", device.getId());
			mArgs.putString("jumpto_mediaType", getIntent().getStringExtra("jumpto_mediaType"));

			// refresh title
			updateTitleBar();

			// mTabs must be rebuilt before initializePages because the new adapter copies it, and
			// mTabContainer must be set before updateAdapter wires it to the pager.
			initTabOrder();
			mTabContainer = (TitleTabContainer) findViewById(R.id.pager_tab_container);
			initializePages(isDeviceOffline);

			checkTutorial();

			// The receiver refreshes the title on device state broadcasts and is unregistered in
			// onDestroy.
			ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(deviceStateChangeReceiver, new IntentFilter("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));
		}

	}

	/**
	 * Removes any second depth and the old adapter's detached pages in one transaction, then
	 * builds the new adapter. For an offline switch the current page shows a loading timeout,
	 * menus are suppressed, and the swap runs after DEVICE_CHANGE_UPDATE_PAGE_DELAY; an earlier
	 * pending swap is cancelled so only the latest adapter is installed.
	 */
	private void initializePages(boolean isDeviceOffline) {
		FragmentManager fm = getFragmentManager();

		FragmentTransaction ft = null;
		if (mCurrentSecondDepth != null) {
			ft = fm.beginTransaction();
			if (mCurrentSecondDepth != null) {
				ft.remove(mCurrentSecondDepth);
			}
			mCurrentSecondDepth = null;
		}

		// Destroy old adapter, if necessary.
		ContentsPagerAdapter oldAdapter = (ContentsPagerAdapter) mViewPager.getAdapter();
		if(oldAdapter != null) {
			// removeDestroyedPages also switches the old adapter to removing pages, so when
			// setAdapter replaces it the old device's pages are removed rather than left detached.
			ft = oldAdapter.removeDestroyedPages(ft);
		}
		if(ft != null) {
			ft.commit();
		}

		final ContentsPagerAdapter newAdapter = new ContentsPagerAdapter(fm, this, mArgs);

		if(isDeviceOffline) {
			ContentListFragment frag = getSelectedTab();
			if(frag != null) {
				setFinishLoading(false);
				frag.showLoadingTimeout(DEVICE_CHANGE_UPDATE_PAGE_DELAY);
			}
			if(mDelayedRunnable != null) {
				mHandler.removeCallbacks(mDelayedRunnable);
			}
			mDelayedRunnable = new Runnable() {
				@Override
				public void run() {
					updateAdapter(newAdapter);
					// Clears the field only if no newer runnable has replaced this one in the
					// meantime.
					if(mDelayedRunnable == this) {
						mDelayedRunnable = null;
					}
				}
			};
			mHandler.postDelayed(mDelayedRunnable, DEVICE_CHANGE_UPDATE_PAGE_DELAY);
		} else {
			updateAdapter(newAdapter);
		}
	}

	/**
	 * Installs the adapter, connects the tab strip and page listener, then selects mSelectedTabTag
	 * without animation; an unknown tag falls back to the first tab and that tag is stored.
	 */
	private void updateAdapter(final ContentsPagerAdapter newAdapter) {
		mViewPager.setAdapter(newAdapter);
		mTabContainer.setViewPager(mViewPager);
		mPagerAdapter = newAdapter;

		mViewPager.setOnPageChangeListener(new ContentsPageChangeListener(this));
		mSelectedTabTag = setSelectedTab(mSelectedTabTag, false);
	}

	/**
	 * Updates the title bar on each device state change broadcast.
	 */
	private final BroadcastReceiver deviceStateChangeReceiver = new RefreshBroadcastReceiver(this);

	public TitleTabContainer getTabContainer() {
		return mTabContainer;
	}

	@Override
	protected void onStart() {

		super.onStart();

		/* TEST CASE : Platform SignOut
		[Expected] if platform is in disabled state , WakeLock will not acquired and the connectivity is remained in disabled state.
		this condition will be polled each time and connectivity will not be enabled until Platform  is enabled.
		* */
		if (true == SlinkSignInUtils.getInstance(this).isPlatformEnabled()) {
			// Acquired only while the platform is enabled; the check runs on every onStart, so the
			// lock is taken once the platform becomes enabled.
			mWakeLock.acquire();
		} else {
			if (LOG_LEVEL.value() <= Log.WARN) {
				Log.w(TAG, "::onStart:: platform is not enabled, ignored acquire action");
			}
		}

		// Listens for notification and upgrade broadcasts only between onStart and onStop.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		IntentFilter notificationIntent = new IntentFilter();
		notificationIntent.addAction("com.bridatix.asp.framework.AspNotificationManager.BROADCAST_ACTION");
		notificationIntent.addAction("com.sec.pcw.hybrid.update.UpdateFromMarketManager.BROADCAST_UPGRADE_AVAIL");
		lbm.registerReceiver(mNotificationReceiver, notificationIntent);

	}

	@Override
	protected void onStop() {
		super.onStop();

		mWakeLock.release();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(mNotificationReceiver);
	}

	@Override
	protected void onPause() {
		// The quick connect listener is registered only while the activity is resumed, mirroring
		// onResume.
		if (ASPQuickConnectManager.canUseBezelManager() && mQmanager != null) {
			mQmanager.unregisterListener(mQlistener);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (ASPQuickConnectManager.canUseBezelManager() && mQmanager != null) {
			mQmanager.registerListener(mQlistener);
		}

		super.onResume();

		// Sends the sign-out broadcast whenever no account exists on resume.
		if (!SlinkSignInUtils.getInstance(this).samsungAccountExists()) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
			sendBroadcast(intent);
		}

		if (true == UiUtils.isLaunchToContentMode(this)) {
			SPCUtils.setStartedFromHomSync(true);
		} else {
			SPCUtils.setStartedFromHomSync(false);
		}

		// Update, nearby-TV and notification dialogs appear only in a normal launch, not in
		// attachment, contents-only or login launches.
		if (!isAttachmentMode() && !UiUtils.isLaunchToContentMode(this) && !UiUtils.isLaunchToLogin(getIntent())) {
			checkDialogs();
		}

		checkTutorial();
		checkValidDevice();
		android.util.Log.i("VerificationLog", "Executed");

	}

	/**
	 * If the shown device has left the data model, the drawer is pointed at the all-devices device
	 * and setDevice is called with isDeviceOffline true, so the switch waits behind a loading
	 * indicator.
	 */
	private void checkValidDevice() {
		IDataModel dataModel = DataModel.getInstance();
		IDevice dev = dataModel.getDeviceById(device.getId());
		if (dev == null && !isAttachmentMode()) {
			IDevice allDevice = dataModel.getAllDevicesDevice();
			HomeFragment frag = (HomeFragment) getFragmentManager().findFragmentById(R.id.drawer);
			frag.setSelectedDeviceId(allDevice.getId());
			setDevice(allDevice, null, false, false, true);
		}
	}

	private void checkDialogs() {
		UiUtils.updateCheck(this);
		notifySamsungTVNear();
		AspNotificationManager.displayNotifications(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending adapter swap so it cannot run against a destroyed activity.
		if(mDelayedRunnable != null) {
			mHandler.removeCallbacks(mDelayedRunnable);
			mDelayedRunnable = null;
		}
		super.onDestroy();
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(deviceStateChangeReceiver);
	}

	/**
	 * Passes the activity to WeakReferencingBroadcastReceiver, whose onReceive overload hands it
	 * back for the title refresh.
	 */
	private static class RefreshBroadcastReceiver extends WeakReferencingBroadcastReceiver<ContentsActivity> {
		public RefreshBroadcastReceiver(ContentsActivity ref) {
			super(ref);
		}

		@Override
		protected void onReceive(Context context, Intent intent, ContentsActivity ref) {
			ref.updateTitleBar();
		}
	}

	/**
	 * Works only when the drawer is fully closed, since the open drawer shows the app name, and is
	 * skipped while a second depth owns the title. The selected tab is given the device name and
	 * then supplies the title and subtitle; with no tab the device name alone is shown.
	 */
	public void updateTitleBar() {
		if (isDrawerFullyClosed()) {
			ContentListFragment currFrag = getSelectedTab();

			if (device == null || mCurrentSecondDepth != null) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "refreshActionBar: ignore refresh: device = null!");
				}
				return;
			}

			String devicesname = device.getDisplayName();
			if (currFrag != null) {
				currFrag.setTitle(devicesname);
				setTitle(currFrag.getTitle(), currFrag.getSubtitle());
			} else {
				setTitle(devicesname, null);
			}
			setActionbarLayoutChange(false);
			setTitleBarHomeIcon(android.R.color.transparent);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Every platform setTitle call is redirected to updateTitleBar and its argument is
		// ignored.
		if (inSecondDepth() || mCurrentSecondDepth != null) {
			// when in second depth list, setTitle should be ignored.
		} else {
			updateTitleBar();
		}
	}

	/**
	 * set title on ActionBar; titles longer than 100 characters are truncated.
	 *
	 * @param title
	 * @param subtitle subtitle to show; null clears the subtitle.
	 */
	public void setTitle(CharSequence title, CharSequence subtitle) {
		// A 150-character title keeps its first 100 characters; a null title has length 0 and
		// passes through unchanged.
		int len = (title != null) ? title.length() : 0;

		if (len > 100) {
			title = title.subSequence(0, 100);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "title too long! length: " + len + ", truncated len: " + title.length() + ", title: " + title);
			}
		}
		setTitleBarTitle(title, subtitle);
	}

	public void setFinishLoading(boolean finishLoading) {
		isFinishLoading = finishLoading;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Builds with soft keys inflate the menu here; other builds rebuild it in
		// onPrepareOptionsMenu on each prepare. While a delayed swap is loading nothing is
		// inflated, and the menu is kept in mMenu for the menu-key handler.
		if(ASPApplication.HAS_SOFTKEY){
			if (!isAttachmentMode()) {
				if (!isFinishLoading) {
					return super.onCreateOptionsMenu(menu);
				}
				getMenuInflater().inflate(R.menu.contents_menu_has_softkey, menu);
				updateMenu(menu, false, device.isAllDevicesDevice());
				mMenu = menu;
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(!ASPApplication.HAS_SOFTKEY){
			if (!isAttachmentMode()) {
				if (!isFinishLoading) {
					return super.onPrepareOptionsMenu(menu);
				}

				if (menu != null) {
					// Cleared first because this runs on every prepare and inflating again without
					// clearing would duplicate the items.
					menu.clear();
					menu.close();//close for avoiding expand menu.
				}
				getMenuInflater().inflate(R.menu.contents_menu, menu);
				updateMenu(menu, false, device.isAllDevicesDevice());
				mMenu = menu;
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private Menu mMenu;
	private Menu mBTOptionMenu;

	/**
	 * For each item: while the drawer is not fully closed, visibility comes from
	 * isMenuVisibleForDrawer; otherwise the tab chooses VISIBLE, DISABLED or GONE from the
	 * selection and item counts. Callers pass device.isAllDevicesDevice() as the last argument. In
	 * edit mode the VISIBLE items are gathered as candidates for showing as actions.
	 */
	private void updateMenu(Menu menu, boolean isEdit, boolean isLocalDevice) {
		ContentListFragment tab = getSelectedTab();

		int checkedCount = 0;
		int totalCountForFragment = 0;
		int totalCountShowedSetAsOn = 0;
		String currentSecondDepthTag = "";
		ArrayList<Integer> actionMenuShowCandidates = new ArrayList<Integer>();

		if (tab != null) {
			ContentListFragment.ContentListAdapter adapter = tab.getContentListAdapter();
			// A tab without an adapter counts as zero items and zero selected.
			checkedCount = adapter == null ? 0 : adapter.getNumItemsSelected();
			totalCountForFragment = adapter == null ? 0 : adapter.getCount();
		}

		for (int i = 0; i < menu.size(); i++) {
			ContentListFragment.MenuState state = ContentListFragment.MenuState.GONE;

			MenuItem menuItem = menu.getItem(i);
			int itemId = menuItem.getItemId();

			if (!isDrawerFullyClosed()) {
				// This means currently we show available menu based on the
				// Drawer Tab context
				state = isMenuVisibleForDrawer(itemId);
				menuItem.setVisible(state != ContentListFragment.MenuState.GONE);
			} else {
				if (tab != null) {
					state = tab.isMenuVisible(itemId, isEdit, totalCountForFragment,
							checkedCount, isLocalDevice);
					if (isEdit) {
						if (inSecondDepth()) {
							currentSecondDepthTag = mCurrentSecondDepth.getTag();
						}

						if (state == ContentListFragment.MenuState.VISIBLE) {
							actionMenuShowCandidates.add(itemId);
							totalCountShowedSetAsOn++;
						}
					}
				}

				menuItem.setVisible(state != ContentListFragment.MenuState.GONE);
				menuItem.setEnabled(state != ContentListFragment.MenuState.DISABLED);

				// While a tutorial is shown, refresh, sort, more, transfer manager, settings and
				// FAQ stay hidden whatever the tab decided.
				if (mCurrentTutorial != 0) {
					if (itemId == R.id.option_refresh
							|| itemId == R.id.option_sortby
							|| itemId == R.id.option_more
							|| itemId == R.id.option_file_transfer_manager
							|| itemId == R.id.option_settings
							|| itemId == R.id.option_faq) {
						menuItem.setVisible(false);
					}
				}

				// The "more" submenu is updated only on builds without soft keys.
				if (itemId == R.id.option_more) {
					if(!ASPApplication.HAS_SOFTKEY) {
						updateSubMenu(menuItem, tab, totalCountForFragment, checkedCount, isEdit, isLocalDevice);
					}
				}
			}
		}

		// After all items are set, the tab decides which gathered candidates appear as action
		// buttons.
		if (tab != null && isEdit && isDrawerFullyClosed()) {
			tab.setShowMenuAsAction(mSelectedTabTag, currentSecondDepthTag, menu, totalCountShowedSetAsOn, actionMenuShowCandidates, isEdit);
		}

		// Keeps the menu that matches the tab's current edit state, which dispatchKeyEvent hands
		// to the keyboard listener.
		if (tab != null && tab.isEditing() == isEdit) {
			mBTOptionMenu = menu;
		}

	}

	/**
	 * Applies the same drawer, tab and tutorial rules as updateMenu to each submenu item.
	 */
	private void updateSubMenu(MenuItem menuItem, ContentListFragment tab, int totalCount, int checkedCount, boolean isEdit, boolean isLocal) {
		SubMenu sub = menuItem.getSubMenu();
		for (int j = 0; j < sub.size(); j++) {
			ContentListFragment.MenuState state = ContentListFragment.MenuState.GONE;

			MenuItem subItem = sub.getItem(j);
			int subItemId = subItem.getItemId();

			if (!isDrawerFullyClosed()) {
				state = isMenuVisibleForDrawer(subItemId);
				subItem.setVisible(state != ContentListFragment.MenuState.GONE);
			} else {
				if (tab != null) {
					state = tab.isMenuVisible(subItemId, isEdit, totalCount, checkedCount, isLocal);
				}
				subItem.setVisible(state != ContentListFragment.MenuState.GONE);
				subItem.setEnabled(state != ContentListFragment.MenuState.DISABLED);

				if (mCurrentTutorial != 0) {
					if (subItemId == R.id.option_refresh
							|| subItemId == R.id.option_sortby
							|| subItemId == R.id.option_more
							|| subItemId == R.id.option_file_transfer_manager
							|| subItemId == R.id.option_settings
							|| subItemId == R.id.option_faq) {
						subItem.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Returns GONE for every id, so all menu items are hidden while the drawer is showing unless a
	 * subclass overrides this.
	 */
	protected ContentListFragment.MenuState isMenuVisibleForDrawer(int menuId) {
		return ContentListFragment.MenuState.GONE;
	}

	/**
	 * checkTutorial afterwards can show the select tutorial once naviMode is NAVI_EDIT.
	 */
	public void getActivityEditMode() {
		getSelectedTab().enterEditMode();

		checkTutorial();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (!isAttachmentMode()) {
			// Syncing after restore makes the drawer indicator match the restored drawer state.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!isAttachmentMode()) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == android.R.id.home) {
			if (naviMode == NAVI_EDIT || inSecondDepth()) {
				onBackPressed();
			}
			//when contents of Up Navigation, Exit ASP app
			if (UiUtils.isLaunchToContentMode(this)) {
				ASPApplication aspapplication = ServiceLocator.get(ASPApplication.class);
				aspapplication.uiExit();
				this.finish();
			}
			return true;
		}

		switch (item.getItemId()) {
			case R.id.ab_item_search_id:
				Intent intent = new Intent(getApplicationContext(), SearchAllContentsActivity.class);
				startActivity(intent);
				return true;

			case R.id.option_refresh:
				// With the drawer fully open, refresh reloads the drawer's device list; otherwise
				// the switch falls through and the tab handles it.
				if (isDrawerFullyOpen()) {
					HomeFragment frag = (HomeFragment) getFragmentManager().findFragmentById(R.id.drawer);
					if (frag != null) {
						frag.refresh();
					}
					return true;
				}
				break;

			case R.id.ab_item_editmode_id:
				getActivityEditMode();
				getSelectedTab().setupViewState();
				return true;
			case R.id.option_settings:
				// setup from tab contents
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.ACTION_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.SELECT_SETTINGS_HARDWARE_KEY);
				return true;
			case R.id.option_faq:// help tab
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.createMainUrl()));
				UiUtils.startInSBrowser(this, intent);
				AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.ACTION_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.SELECT_FAQ_HARDWARE_KEY);
				return true;
		}

		// Items not handled above go to the selected tab.
		return getSelectedTab().onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getSelectedTab() == null) {
			Log.e(TAG, "::onContextItemSelected - getSelectedTab() returns null");
			return false;
		} else {
			return getSelectedTab().onContextItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		boolean hideViewCalled = false;

		// The stored drawer option state is reset on every back press, before any other handling.
		SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(HomeFragment.DRAWER_OPTION_MENU_DEVICE_ID, -1);
		editor.putString(HomeFragment.DRAWER_OPTION_MENU_DEVICE_NAME, null);
		editor.putBoolean(HomeFragment.DRAWER_OPTION_MENU_OPENED, false);
		editor.putInt(HomeFragment.DRAWER_OPTION_DRAWER_ID, -1);
		editor.commit();

		// An attach request launched by the attach action is cancelled with RESULT_CANCELED.
		if (isAttachmentMode()) {
			if (getIntent() != null && "com.samsung.android.sdk.samsunglink.attachment.Attach".equals(getIntent().getAction())) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		// Order of handling: an open tutorial closes first, then a visible drawer closes, then the
		// selected tab may consume back, and only then goHome runs.
		if (mCurrentTutorial != 0) {
			removeTutorial(mCurrentTutorial);
		} else if (!isAttachmentMode() && mDrawerLayout != null && !isDrawerFullyClosed()) {
			mDrawerLayout.closeDrawer(mDevicesDrawer);
		} else {
			ContentListFragment fragment = getSelectedTab();
			if (fragment != null) {
				hideViewCalled = fragment.onBackPressed();
			}
			if (!hideViewCalled) {
				goHome();
			}
		}
	}

	private boolean isAttachmentMode() {
		return mAttachmentMode != AttachmentActivity.ATTACH_MODE_NONE;
	}

	public int getAttachmentMode() {
		return mAttachmentMode;
	}

	/**
	 * A contents-only launch exits the app, attachment mode just finishes, and a normal launch
	 * uses the double-press exit toast.
	 */
	public void goHome() {
		//when contents of Up Navigation, do back button
		if (UiUtils.isLaunchToContentMode(this)) {
			//Exit ASP app
			SPCUtils.setStartedFromHomSync(false);
			ASPApplication aspapplication = ServiceLocator.get(ASPApplication.class);
			aspapplication.uiExit();
			this.finish();
		} else if (isAttachmentMode()) {
			finish();
		} else {
			showExitDialog();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys are read back in onCreate; "INTENT_DEVICE_ID" is saved so the same device is
		// reloaded.
		outState.putString("tab", mSelectedTabTag);
		outState.putInt("navi_mode", naviMode);
		outState.putInt("INTENT_DEVICE_ID", getDevice().getId());
		outState.putBoolean("drawer_state", mDrawerLayout == null ? false : mDrawerLayout.isDrawerOpen(mDevicesDrawer));
		outState.putInt("tutorial", mCurrentTutorial);

		// The second depth is saved by its fragment tag and arguments so onCreate can reattach it.
		if (mCurrentSecondDepth != null) {
			outState.putString("2_depth_tag", mCurrentSecondDepth.getTag());
			if (mCurrentSecondDepth.getArguments() != null) {
				outState.putBundle("2_depth_args", mCurrentSecondDepth.getArguments());
			}
		}
		if (mBTListener != null) {
			outState.putBoolean("btkeyboard_list_focus", mBTListener.hasListFocus());
		}

		if (mSpinner != null) {
			outState.putParcelable("spinner_state", mSpinner.onSaveInstanceState());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "onActivityResult: " + requestCode + ", res: " + resultCode + ", data: " + data);
		}
		if (getSelectedTab() == null) {
			return;
		} else {
			// Only the listed request codes are forwarded to the selected tab; others are ignored,
			// as is any result when there is no selected tab.
			switch (requestCode) {
				case 100:
				case ContentListFragment.SEND_TO_ACTIVITY_RESULT:
				case ACTIVITY_RESULT_HOMESYNC_LOGIN:
				case ACTIVITY_RESULT_FILEBROWSER_OPEN_PROMPT:
					getSelectedTab().onActivityResult(requestCode, resultCode, data);
					break;
				case ContentListFragment.PLAYER_ACTIVITY_RESULT:
					getSelectedTab().onActivityResult(requestCode, resultCode, data);
					break;
				default:
					break;
			}
		}

	}

	/**
	 * The second depth wins over the pager; without an adapter there is no selected tab.
	 */
	public ContentListFragment getSelectedTab() {
		return mCurrentSecondDepth != null ? mCurrentSecondDepth
				: mPagerAdapter != null ? (ContentListFragment) mPagerAdapter.findItemByTag(mSelectedTabTag) : null;
	}

	public boolean isCurrentPage(ContentListFragment fragment) {
		return getSelectedTab() == fragment;
	}

	@Override
	public Fragment getFragmentByTag(String tag) {
		Fragment frag = getFragmentManager().findFragmentByTag(tag);
		if (frag == null)
			if (mCurrentSecondDepth != null && mCurrentSecondDepth.getTag().equals(tag)) {
				frag = mCurrentSecondDepth;
			} else {
				frag = mPagerAdapter != null ? mPagerAdapter.findItemByTag(tag) : null;
			}
		return frag;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void setNaviMode(ContentListFragment from, int mode) {
		if (!isAttachmentMode()) {
			ContentListFragment currentPage = getSelectedTab();
			if (from == null || currentPage != from) {
				return;
			}

			int oldMode = naviMode;
			naviMode = mode;

			if (naviMode == NAVI_EDIT) {
				//disable Device hub
				mViewPager.setPagingEnabled(false);

				enableDrawer(false);
				mTabContainer.setVisibility(View.GONE);

				//show actionmode
				if (oldMode != mode || mActionMode == null) {
					mActionMode = startActionMode(mActionModeCallback);
				}
				View customViw = mActionMode.getCustomView();
				Spinner spinner = (Spinner) customViw.findViewById(R.id.select_all_spinner);
				spinner.setVisibility(View.VISIBLE);
				// On Jelly Bean and earlier the spinner gets separate top and bottom margins.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
					int select_all_spinner_top_margin = getResources().getDimensionPixelSize(R.dimen.select_all_spinner_top_margin_ics);
					int select_all_spinner_bottom_margin = getResources().getDimensionPixelSize(R.dimen.select_all_spinner_bottom_margin_ics);
					ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) spinner.getLayoutParams();
					mpt.setMargins(mpt.leftMargin, select_all_spinner_top_margin, mpt.rightMargin, select_all_spinner_bottom_margin);
					spinner.setLayoutParams(mpt);
				}
				mSpinner = spinner;
				mSpinnerAdapter = new SelectSpinnerAdapter(this);

				//view direction of select box
				if (UiUtils.isLOrLater()) {
					final WindowManager win = (WindowManager) getSystemService(WINDOW_SERVICE);
					final int rotation = win.getDefaultDisplay().getRotation();
					switch (rotation) {
						case Surface.ROTATION_0:
						case Surface.ROTATION_180:
							spinner.setDropDownVerticalOffset((int) getResources().getDimension(R.dimen.edit_mode_spinner_margin));
							break;
						case Surface.ROTATION_90:
						case Surface.ROTATION_270:
							spinner.setDropDownVerticalOffset((int) getResources().getDimension(R.dimen.edit_mode_spinner_margin_land));
							break;
					}
				}
				spinner.setAdapter(mSpinnerAdapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						ContentListFragment selectedTab = getSelectedTab();
						if (selectedTab == null) {
							return; // Do nothing
						}

						// Ids are the string resource ids from SelectSpinnerAdapter.getItemId.
						// Position 0 is an empty placeholder, and after each action the selection
						// is reset to 0 so choosing the same action again fires the listener.
						switch ((int) id) {
							case android.R.string.untitled:
								break;

							case R.string.list_menu_select_all:
								selectedTab.getContentListAdapter().selectAll();
								updateSelectionCount(selectedTab, selectedTab.getContentListAdapter()
										.getNumItemsSelected(), selectedTab.getContentListAdapter()
										.isAllSelected());
								parent.setSelection(0);
								break;

							case R.string.unselect_all:
								selectedTab.getContentListAdapter().deselectAll();
								updateSelectionCount(selectedTab, 0, false);
								parent.setSelection(0);
								break;

							default:
								// Any id other than the three choices throws.
								throw new IllegalArgumentException(
										"Invalid selection " + position + " in ContentsActivity");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing
					}
				});

				// The spinner is disabled when the list is empty.
				int count = from.getContentListAdapter().getCount();
				spinner.setEnabled(count > 0);

				mSpinnerAdapter.updateSelectedState(from.getContentListAdapter().getNumItemsSelected(), from.getContentListAdapter().isAllSelected());
			} else {
				// A second depth, or a page tagged TAG_PHOTO_SECOND, keeps paging and the drawer
				// locked and the tabs hidden even outside edit mode.
				if (inSecondDepth() || TAG_PHOTO_SECOND.equals(from.getTag())) {
					//disable Device hub
					mViewPager.setPagingEnabled(false);

					enableDrawer(false);
					mTabContainer.setVisibility(View.GONE);
				} else {
					//enable Device hub
					mViewPager.setPagingEnabled(true);

					if (mSkipToDeviceContentsMode) {
						enableDrawer(false);
					} else {
						enableDrawer(true);
					}
					updateTitleBar();
					mTabContainer.setVisibility(View.VISIBLE);
				}

				// The keyboard listener hears of reloaded data only when no action mode is active.
				if (mBTListener != null && mActionMode == null) {
					mBTListener.onDataReLoaded(currentPage, inSecondDepth() || TAG_PHOTO_SECOND.equals(from.getTag()));
				}

				if (mActionMode != null) {
					//should exit edit mode;
					mActionMode.finish();
					mActionMode = null;
				}
			}

			if (mActionMode != null) {
				mActionMode.invalidate();
			}

			//Close OverflowMenu
			closeOptionsMenu();

			// Because the Action Bar oddly sometimes doesn't update the configuration for created menus
			// let the system know to call onCreateOptionsMenu()
			invalidateOptionsMenu();

		}
	}

	@Override
	public void updateSelectionCount(ContentListFragment from, int numSelected, boolean allSelected) {
		ContentListFragment currentPage = getSelectedTab();
		if (currentPage == from) {
			mSpinnerAdapter.updateSelectedState(numSelected, allSelected);
			if (mActionMode != null) {
				mActionMode.invalidate();
			}
			// Because the Action Bar oddly sometimes doesn't update the configuration for created menus
			// let the system know to call onCreateOptionsMenu()
			invalidateOptionsMenu();
		}
	}

	/**
	 * Holds the activity weakly and returns early from every callback once it is gone.
	 */
	private static class ContentsPageChangeListener implements ViewPager.OnPageChangeListener {
		private final WeakReference<ContentsActivity> mActivity;

		public ContentsPageChangeListener(ContentsActivity activity) {
			mActivity = new WeakReference<ContentsActivity>(activity);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			ContentsActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			final TitleTabContainer tabContainer = activity.getTabContainer();
			if (tabContainer != null) {
				tabContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int pos) {
			final ContentsActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			if(activity.mPagerAdapter == null) {
				return;
			}

			String tag;
			try {
				tag = activity.mTabs.get(pos).mTag;
			} catch (IndexOutOfBoundsException e) {
				return;
			}

			ContentsPageInterface previousFragment = (ContentsPageInterface) activity.mPagerAdapter.findItemByTag(activity.mSelectedTabTag);
			if (previousFragment != null) {
				previousFragment.onPageUnselected(activity.mUserInitiated);
			}

			TitleTabContainer tabContainer = activity.getTabContainer();
			tabContainer.onPageSelected(pos);

			//refresh tabs for BT keyboard
			if (!activity.mSelectedTabTag.equals(tag) && activity.mBTListener != null) {
				activity.mBTListener.onTabChanged(false);
			}

			activity.mSelectedTabTag = tag;

			ContentsPageInterface intf = (ContentsPageInterface) mActivity.get().mPagerAdapter.findItemByTag(activity.mSelectedTabTag);
			if (intf != null) {
				intf.onPageSelected(previousFragment, activity.mUserInitiated);
			}

			activity.invalidateOptionsMenu();
			// Selecting a page ends the loading state set during a delayed adapter swap, so the
			// menu inflates again.
			activity.setFinishLoading(true);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			ContentsActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			final TitleTabContainer tabContainer = activity.getTabContainer();
			if (tabContainer != null) {
				tabContainer.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * Implemented by pager pages so they can react when they gain or lose the selection.
	 */
	public static interface ContentsPageInterface {
		public void onPageSelected(ContentsPageInterface preFragment, boolean userInitiated);

		public void onPageUnselected(boolean userInitiated);
	}

	/**
	 * State for the double-press exit: the toast shown on the first press and when it appeared.
	 */
	private Toast mExitToast;
	private long showToastStartTime;

	/**
	 * Maps a media id type to the strings onCreate accepts for "jumpto_mediaType": 1 Photo, 2
	 * Music, 3 Video, 15 Doc; anything else, such as 12, gives null.
	 */
	public static String getJumpToMediaTypeFromAspMediaIdType(final int mediaIdType) {
		String result = null;
		switch (mediaIdType) {
			case 1:
				result = "Photo";
				break;
			case 2:
				result = "Music";
				break;
			case 3:
				result = "Video";
				break;
			case 15:
				result = "Doc";
				break;
		}
		return result;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Mouse events reach the keyboard listener only in normal mode with the drawer closed and
		// the selected tab editing, and they are always dispatched normally as well.
		if (event.getSource() == InputDevice.SOURCE_MOUSE) {
			if (mBTListener != null && getSelectedTab() != null
					&& getSelectedTab().isEditing()
					&& !isAttachmentMode()
					&& isDrawerFullyClosed()) {
				mBTListener.onMouseEvent(event, getSelectedTab(), getSelectedTab().getContentListAdapter());
			}
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * A menu-key release that wasn't cancelled opens the "more" item of the options menu, or of
	 * the action mode menu while an action mode is active; it returns false when that menu or item
	 * is missing.
	 */
	private boolean onKeyEventF4(KeyEvent event) {
		int menuId = R.id.option_more;
		Menu menu = mMenu;
		if (mActionMode != null) {
			menuId = R.id.actionbutton_more;
			menu = mActionModeMenu;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_UP
				&& (event.getFlags() & KeyEvent.FLAG_CANCELED) != KeyEvent.FLAG_CANCELED) {
			if (menu != null && menu.findItem(menuId) != null) {
				return menu.performIdentifierAction(menuId, 0);
			}
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//check bt keyboard
		View v = this.getCurrentFocus();
		boolean ret = true;

		// Key events from a mouse source are reported as handled and are never dispatched.
		if (event.getSource() == InputDevice.SOURCE_MOUSE) {
			return ret;
		}
		if (!isDrawerFullyClosed()) {
			return super.dispatchKeyEvent(event);
		}

		// The menu key is checked before the keyboard listener so it always opens the "more" menu
		// when that item exists.
		if (onKeyEventF4(event)) {
			return true; // already processed by onKeyEventF4
		}

		// Supported keyboard keys go to the tutorial while one is shown, otherwise to the selected
		// tab's list; anything unhandled falls through to normal dispatch.
		if (mBTListener != null && !isAttachmentMode() && BtUtils.isSupportedKeyCode(event.getKeyCode())) {
			if (mCurrentTutorial != 0) {
				if (mBTListener.onTutorialKeyEvent(event, v)) {
					return true;
				}
			} else if (getSelectedTab() != null && mBTListener.onKeyEvent(event, v, getSelectedTab(), getSelectedTab().getContentListAdapter(),
					mBTOptionMenu, getSelectedTab().isEditing())) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public void setOnBTActivityListener(OnBTActivityListener listener) {
		mBTListener = listener;
	}

	/**
	 * Spinner adapter whose position 0 is an empty placeholder; the closed spinner always shows
	 * the selected count, and getItemId returns the string resource id of each choice.
	 */
	private static class SelectSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
		private final static int[] SELECT_ALL_AND_UNSELECT = {
				android.R.string.untitled,
				R.string.list_menu_select_all,
				R.string.unselect_all
		};
		private final static int[] SELECT_ALL_ONLY = {
				android.R.string.untitled,
				R.string.list_menu_select_all
		};
		private final static int[] UNSELECT_ONLY = {
				android.R.string.untitled,
				R.string.unselect_all
		};
		private final ContentsActivity mActivity;
		private int[] mChoiceArray = SELECT_ALL_ONLY;
		private int mNumSelected = 0;
		private View mMainView = null;
		private View mDummyView = null;

		public SelectSpinnerAdapter(ContentsActivity activity) {
			mActivity = activity;
		}

		/**
		 * All selected gives UNSELECT_ONLY, some selected gives both choices, none gives
		 * SELECT_ALL_ONLY; for 3 of 10 selected the adapter lists select all and unselect all.
		 * Arrays are compared by identity, which works because they are shared constants, and the
		 * count text is refreshed every time.
		 */
		public void updateSelectedState(int numSelected, boolean isAllSelected) {
			final int[] newArray;

			if (isAllSelected) {
				newArray = UNSELECT_ONLY;
			} else if (numSelected > 0) {
				newArray = SELECT_ALL_AND_UNSELECT;
			} else { //numSelected == 0
				newArray = SELECT_ALL_ONLY;
			}

			if (newArray != mChoiceArray) {
				mChoiceArray = newArray;
				notifyDataSetChanged();
			}
            mNumSelected = numSelected;
            updateMainViewCount();
		}

        public int getmNumSelected() {
            return mNumSelected;
        }

		@Override
		public int getCount() {
			return mChoiceArray.length;
		}

		@Override
		public Object getItem(int position) {
			// The placeholder at position 0 has an empty string.
			return position == 0 ? "" : mActivity.getResources().getString(mChoiceArray[position]);
		}

		@Override
		public long getItemId(int position) {
			return mChoiceArray[position];
		}

		/**
		 * One inflated view is reused for every position and convertView is ignored, so the closed
		 * spinner always shows the "n selected" text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mMainView == null) {
				mMainView = mActivity.getLayoutInflater().inflate(R.layout.select_all_type_spinner, null);
				updateMainViewCount();
			}

			return mMainView;
		}

		private void updateMainViewCount() {
			if(mMainView != null) {
				CheckedTextView text = (CheckedTextView)mMainView.findViewById(android.R.id.text1);
				text.setTextColor(mActivity.getResources().getColorStateList(R.drawable.global_search_type_spinner_text_selector));
				text.setText(mActivity.getResources().getString(R.string.n_selected, mNumSelected));
			}
		}

		/**
		 * Position 0 gets a hidden zero-height view so the placeholder takes no space in the
		 * drop-down; other rows reuse convertView only if it is a TextView with id text1.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View dropDownView;
			if (position == 0) {
				if (mDummyView == null) {
					mDummyView = new View(mActivity);
					mDummyView.setVisibility(View.GONE);
					mDummyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
				}

				dropDownView = mDummyView;
			} else {
				TextView view;
				if ((convertView instanceof TextView) && (convertView.getId() == android.R.id.text1)) {
					view = (TextView)convertView;
				} else {
					view = (TextView)mActivity.getLayoutInflater().inflate(R.layout.select_all_type_spinner, null);
				}
				view.setText(mChoiceArray[position]);

				final ViewGroup spinner = parent;
				spinner.setVerticalScrollBarEnabled(false);

				dropDownView = view;
			}

			return dropDownView;
		}
	}

	/**
	 * Runs only before Jelly Bean MR1. It finds the platform action bar title by identifier and
	 * edits the first child of its grandparent: outside second depth it stores the original icon
	 * and left margin once, then shows the drawer icon with margin 0; in second depth it restores
	 * the stored icon and margin.
	 */
	private void setActionbarLayoutChange(boolean isSecondDepth) {
		if (!UiUtils.isJellyBeanMR1OrLater()) {
			getActionBar().setDisplayShowHomeEnabled(false);
			int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
			TextView title = (TextView) findViewById(title_id);

			ViewGroup vg = (ViewGroup) title.getParent().getParent();
			if (isSecondDepth) {
				if (homeImage != null) {
					if (vg.getChildAt(0) instanceof ImageView) {
						ImageView iv = (ImageView) vg.getChildAt(0);
						iv.setImageDrawable(homeImage);
						ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
						mpt.setMargins(actionbarLeftMargin, mpt.topMargin, mpt.rightMargin, mpt.bottomMargin);
						iv.setLayoutParams(mpt);
					}
				}
			} else {
				if (vg.getChildAt(0) instanceof ImageView) {
					ImageView iv = (ImageView) vg.getChildAt(0);
					ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
					if (homeImage == null) {
						homeImage = iv.getDrawable();
						actionbarLeftMargin = mpt.leftMargin;
					}
					iv.setImageResource(R.drawable.tw_ic_ab_drawer_holo_dark);
					mpt.setMargins(0, mpt.topMargin, mpt.rightMargin, mpt.bottomMargin); // SetUp margin about Drawer Menu
					iv.setLayoutParams(mpt);
				}
			}
		}
	}

	/**
	 * The first press shows the toast and records the time; a second press within 2000 ms of that
	 * exits the app and clears the nearby-TV popup flag, while a later press just shows a fresh
	 * toast and restarts the window.
	 */
	private void showExitDialog() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::showExitDialog: mExitToast=" + mExitToast);
		}
		if (mExitToast != null) {
			final boolean isExitConfirmed = System.currentTimeMillis() < showToastStartTime + 2000;
			mExitToast.cancel();
			mExitToast = null;
			if (isExitConfirmed) {
				// second back press while the toast is shown exits the app
				ServiceLocator.get(ASPApplication.class).uiExit();
				ServiceLocator.get(DLNADeviceListSyncManager.class).isSamsungTVNearPopupSeen = false;
				Log.d(TAG, "(Exit) Password option is " + ServiceLocator.get(ASPApplication.class).isLockSettingEnabled());
				ContentsActivity.this.finish();
				return;
			}
		}
		mExitToast = Toast.makeText(this, R.string.press_back_to_close, Toast.LENGTH_SHORT);
		showToastStartTime = System.currentTimeMillis();
		mExitToast.show();
	}

	/**
	 * The select tutorial appears only in a normal launch with the drawer closed, when it hasn't
	 * been dismissed before, no tutorial is showing, the device isn't the all-devices device and
	 * the mode is NAVI_EDIT.
	 */
	private void checkTutorial() {
		if (!isAttachmentMode() && !UiUtils.isLaunchToContentMode(this) /* when Up Navigation, NO Tutorial */) {
			if (isDrawerFullyClosed()) {
				SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
				pref.getBoolean("nevershow_tutorial_allcontents", false);

				if (!pref.getBoolean("nevershow_tutorial_select", false)) {
					if (mCurrentTutorial == 0) {
						if (!device.isAllDevicesDevice() && naviMode == NAVI_EDIT) {
							showTutorial(R.layout.tutorial_select_mode);
						}
					}
				}
			}
		}
	}

	private void setPrefBoolean(SharedPreferences pref, final String key, final boolean value) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The overlay is added to the decor view over the whole window and tagged with the layout id
	 * as a string so removeTutorial can find it; the close button must exist in the layout, while
	 * the OK button is optional.
	 */
	private void showTutorial(final int layoutId) {
		mCurrentTutorial = layoutId;
		View tutorial = getLayoutInflater().inflate(layoutId, null);

		tutorial.setTag(String.valueOf(layoutId));
		tutorial.setVisibility(View.VISIBLE);
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
		decorView.addView(tutorial, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		// consume clicks so they don't reach the views below the tutorial
		tutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		{
			View close = tutorial.findViewById(R.id.tutorial_close_button);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeTutorial(layoutId);
				}
			});
		}

		{
			View ok = tutorial.findViewById(R.id.tutorial_ok_button);
			if (ok != null) {
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeTutorial(layoutId);
					}
				});
			}
		}
	}

	/**
	 * Removes the overlay, stores that it shouldn't be shown again, and rebuilds the menu so the
	 * items hidden during the tutorial come back.
	 */
	private void removeTutorial(int layoutId) {
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
		View tutorial = decorView.findViewWithTag(String.valueOf(layoutId));
		decorView.removeView(tutorial);

		saveTutorialPreference(layoutId);

		mCurrentTutorial = 0;
		invalidateOptionsMenu();
	}

	private void saveTutorialPreference(final int layoutId) {
		SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
		// Only the select tutorial has a never-show preference.
		if (layoutId == R.layout.tutorial_select_mode) {
			setPrefBoolean(pref, "nevershow_tutorial_select", true);
		}
	}

	/**
	 * Shows the nearby-TV dialog only when the sync manager exists, the manager's static
	 * popup-seen flag is unset, the do-not-show-again preference is false and the data model
	 * reports such a TV; the flag is then set so it appears once until the app exits.
	 */
	private void notifySamsungTVNear() {
		SharedPreferences pref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);

		DLNADeviceListSyncManager manager = ServiceLocator.get(DLNADeviceListSyncManager.class);
		if (manager == null) {
			if (LOG_LEVEL.canLog(Log.WARN)) {
				Log.w(TAG, "notifySamsungTVNear: DLNADeviceListSyncManager is null.");
			}
			return;
		}

		if (!DLNADeviceListSyncManager.isSamsungTVNearPopupSeen && !pref.getBoolean("DoNotShowAgainDLNASamsungTVNearDialog", false)) {
			IDataModel dataModel = DataModel.getInstance();
			boolean isSamsungSmartTVExist = dataModel.hasSamsungSmartTV();

			if (!isSamsungSmartTVExist) {
				if (LOG_LEVEL.canLog(Log.VERBOSE)) {
					Log.v(TAG, "notifySamsungTVNear: No Samsung Smart TVs found via DLNA.");
				}
				return;
			}

			new NotifySamungTVNearDialogFragment().show(getFragmentManager(), "notifySamungTVNearDialog");
			DLNADeviceListSyncManager.isSamsungTVNearPopupSeen = true;
		}
	}

	/**
	 * Only logs the finalization at debug level.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "Finalizing ContentsActivity:" + this.toString());
		}
	}

	/**
	 * The search key opens the all-contents search screen and reports the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(getApplicationContext(), SearchAllContentsActivity.class);
		startActivity(intent);
		return true;
	}

	private final Handler mHandler = new Handler();

	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent != null && intent.getAction() != null ? intent.getAction() : "";

			// Each action re-runs its display step; an intent with no action matches neither
			// branch.
			if (action.equals("com.bridatix.asp.framework.AspNotificationManager.BROADCAST_ACTION")) {
				AspNotificationManager.displayNotifications(ContentsActivity.this);
			} else if (action.equals("com.sec.pcw.hybrid.update.UpdateFromMarketManager.BROADCAST_UPGRADE_AVAIL")) {
				UiUtils.updateCheck(ContentsActivity.this);
			}
		}
	};

	/**
	 * Edit-mode action bar. On soft-key builds the menu is inflated once in onCreateActionMode; on
	 * other builds onPrepareActionMode clears and inflates it on every invalidate. Both paths set
	 * the custom view that holds the selection spinner.
	 */
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (ASPApplication.HAS_SOFTKEY) {
				//inflate only when it has softkeys
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.contents_actionmode_menu_has_softkey, menu);
				updateMenu(menu, true, device.isAllDevicesDevice());
			}
			//set custom title panel of actionmode
			View customViw = getLayoutInflater().inflate(R.layout.contents_custom_actionbar, null);
			mode.setCustomView(customViw);

			// Stored before the tab enters edit mode, so code running during enterEditMode already
			// sees the action mode.
			mActionMode = mode;
			getSelectedTab().enterEditMode();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (!ASPApplication.HAS_SOFTKEY) {
				menu.clear();
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.contents_actionmode_menu, menu);
			}

			updateMenu(menu, true, device.isAllDevicesDevice());
			// Kept for the menu-key handler, which opens actionbutton_more in this menu.
			mActionModeMenu = menu;
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.actionbutton_share) {
				// Sharing is capped at 100 selected items and sending at
				// SENDTO_MAX_ALLOWED_CONTENT_UNITS; over either limit an error dialog is shown and
				// the click isn't handled.
				final int share_max = 100;  // maximum number of files to share
				if (mSpinnerAdapter.getmNumSelected() > share_max) {
					ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.share_noti_maximum, String.valueOf(share_max));
					return false;
				}
			} else if (item.getItemId() == R.id.actionbutton_sendto) {
				int actionbutton_sendto_max;
				if (ContentsActivity.this.getDevice().isLocalDevice()) {
					actionbutton_sendto_max = SENDTO_MAX_ALLOWED_CONTENT_UNITS;
				} else if (ContentsActivity.this.getDevice().getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
					actionbutton_sendto_max = SENDTO_MAX_ALLOWED_CONTENT_UNITS;
				} else {
					actionbutton_sendto_max = SENDTO_MAX_ALLOWED_CONTENT_UNITS;
				}
				if (mSpinnerAdapter.getmNumSelected() > actionbutton_sendto_max) {
					ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_maximum, actionbutton_sendto_max);
					return false;
				}
			}
			return getSelectedTab().onOptionsItemSelected(item);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			getSelectedTab().exitEditMode();
			mActionMode = null;

			if (mCurrentTutorial != 0) {
				removeTutorial(mCurrentTutorial);
			}
		}
	};

	protected static final int SENDTO_MAX_ALLOWED_CONTENT_UNITS = 2000;
	

	@Override
	public String setSelectedTab(String tag) {
		return setSelectedTab(tag, true);
	}

	/**
	 * Returns null in attachment mode without touching the pager. An unknown tag falls back to the
	 * first tab, so asking for "file" on the all-devices device, which has no file tab, selects
	 * position 0 and returns "photo".
	 */
	public String setSelectedTab(String tag, boolean smoothScroll) {
		String res = null;

		if (!isAttachmentMode()) {
			int pos = TabInfo.getTabIndex(mTabs, tag);
			if (pos < 0) {
				pos = 0;
				tag = mTabs.get(0).mTag;
			}
			mViewPager.setCurrentItem(pos, smoothScroll);
			res = tag;
			mTabContainer.onPageSelected(pos);
		}

		return res;
	}

	/**
	 * Both overloads do nothing when the window has no action bar.
	 */
	public void setTitleBarHomeIcon(Drawable drawable) {
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setIcon(drawable);
		}
	}

	public void setTitleBarHomeIcon(int res) {
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setIcon(res);
		}
	}

	/**
	 * Marquee ellipsizing is set on L or later, and the title view is marked selected so a marquee
	 * actually scrolls; the title view is found by its platform identifier and skipped when
	 * absent.
	 */
	public void setTitleBarTitle(CharSequence title, CharSequence subtitle) {
		ActionBar bar = getActionBar();
		bar.setTitle(title);
		bar.setSubtitle(subtitle);

		// get textview for setting marquee attribute
		int titleId = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
		TextView titlezone = (TextView) findViewById(titleId);
		if (UiUtils.isLOrLater() && titlezone != null) {
			titlezone.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		}

		if (titlezone != null) {
			titlezone.setSelected(true);
		}
	}

	public Spinner getEditModeSpinner() {
		return mSpinner;
	}
}
