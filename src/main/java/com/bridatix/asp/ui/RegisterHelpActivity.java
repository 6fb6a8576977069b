/*
 * Hosts a swipeable help screen with three pages, one each for PC, Phone and TV registration, and
 * keeps a tab strip in step with the pager. onCreate reads an optional starting tab tag from the
 * intent and builds the fixed tab order. It then wires a RegisterPagerAdapter and a page-change
 * listener to the ViewPagerSimple and the TitleTabContainer. The adapter creates, attaches,
 * detaches and removes the page fragments in batched transactions and remembers them by position.
 * The listener keeps mSelectedTabTag current and notifies the outgoing and incoming pages through
 * RegisterHelpPageInterface, while key handling steers D-pad up focus from a scrolling page toward
 * the tabs.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RegisterHelpActivity extends LifecycleTrackingActivity implements RegisterHelpActivityInterface {

    /**
     * Callbacks a help page gets from ContentsPageChangeListener when the pager moves to it or
     * away from it; previousSelected is the page shown before, or null if that page had no
     * fragment yet.
     */
    public static interface RegisterHelpPageInterface {
        public void onPageSelected(RegisterHelpPageInterface previousSelected, boolean userInitiated);

        public void onPageUnselected(boolean userInitiated);
    }


    /**
     * Describes one tab: the tag used for every lookup, the fragment class name later given to
     * Fragment.instantiate, and the string resource for its title.
     */
    public static class TabInfo {
        public final String mTag;
        public final String mCName;
        public final int mTitleId;

        public TabInfo(final String tag, final Class<?> clazz, final int titleId) {
            mTag = tag;
            mCName = clazz.getName();
            mTitleId = titleId;
        }

        /**
         * Linear search by exact, case-sensitive tag that returns the first matching position or
         * -1, so a null tag or a tag such as "tv" gives -1.
         */
        public static int getTabIndex(final ArrayList<TabInfo> tabs, final String tag) {
            int index = -1;
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).mTag.equals(tag)) {
                    index = i;
                    break;
                }
            }
            return index;
        }
    }

    public static final String TAG_PC = "PC";
    public static final String TAG_MOBILE = "Phone";
    public static final String TAG_TV = "TV";
    /**
     * Registry of every known tab keyed by tag, filled once by the static block below and read by
     * initTabOrder to build this activity's order.
     */
    public static final HashMap<String, TabInfo> mAllTabInfos = new HashMap<String, TabInfo>();

    static {
        mAllTabInfos.put(TAG_PC, new TabInfo(TAG_PC, RegisterHelpFragmentPc.class, R.string.register_title_pc));
        mAllTabInfos.put(TAG_MOBILE, new TabInfo(TAG_MOBILE, RegisterHelpFragmentMobile.class, R.string.register_title_mobile));
        mAllTabInfos.put(TAG_TV, new TabInfo(TAG_TV, RegisterHelpFragmentTv.class, R.string.register_title_tv));
    }

    /**
     * Intent extra key whose string value names the tab to open first; for example "TV" opens the
     * third page.
     */
    protected static final String REGISTERED_DEVICE_HELP_PAGE = "registered_device_help_page";

    private RegisterPagerAdapter mPagerAdapter;
    private ViewPagerSimple mViewPager;
    private TitleTabContainer mTabContainer;

    /**
     * Tag of the page being shown: taken from the intent, normalized by setSelectedTab, then
     * updated by the page-change listener and read by moveFocusToScrollView.
     */
    private String mSelectedTabTag = null;

    private Bundle mArgs;

    /**
     * Starts as true and is passed to each page's select and unselect callbacks.
     */
    public boolean mUserInitiated = true;

    /**
     * Display order of the tabs; the adapter copies it into an array when it is built, so it must
     * be filled before initializePages runs.
     */
    public ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    /**
     * Device taken from the data model in initializePages; the adapter's fragment names embed its
     * id.
     */
    private IDevice device;

    public RegisterHelpActivity() {
        mViewPager = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView adds content; overlay mode
        // lets the content draw beneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.register_help);

        setTitle(getString(R.string.temp_code_028));

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        UiUtils.setMarginLeftUpIcon(this);
        actionBar.setDisplayShowHomeEnabled(false);

        mViewPager = (ViewPagerSimple) findViewById(R.id.viewpager);
        mTabContainer = (TitleTabContainer) findViewById(R.id.pager_tab_container);
        mTabContainer.setTag("RegisterHelpActivity");

        mTabContainer.setSelectedIndicatorColor(getResources().getColor(R.color.title_tab_selected_underline));

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing or empty extra leaves mSelectedTabTag null, which setSelectedTab later
            // maps to the first tab.
            final String selectedTab = bundle.getString(REGISTERED_DEVICE_HELP_PAGE);
            if (selectedTab != null && !selectedTab.isEmpty()) {
                mSelectedTabTag = selectedTab;
            }
        }

        // Order matters: the tab list must exist before the adapter takes its copy of it and
        // before setSelectedTab searches it.
        initTabOrder();
        initializePages();

        AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.ENTER_DEVICES_OR_STORAGES, AnalyticsLogger.AnalyticsItemCode.ENTER_GUIDEPAGE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Moves focus to the view three levels above the platform action bar title. If any level of
        // that lookup is missing, focus is left as it is.
        int res_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
        View v = findViewById(res_id);
        ViewGroup pv = v != null ? (ViewGroup) v.getParent() : null;
        ViewGroup ppv = pv != null ? (ViewGroup) pv.getParent() : null;
        ViewGroup pppv = ppv != null ? (ViewGroup) ppv.getParent() : null;

        if (pppv != null) {
            pppv.requestFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow just closes this screen; every other item goes to the
        // superclass.
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initTabOrder() {
        // Cleared first so a repeated call cannot duplicate entries; the order added here is the
        // page order, with PC at position 0.
        mTabs.clear();
        mTabs.add(mAllTabInfos.get(TAG_PC));
        mTabs.add(mAllTabInfos.get(TAG_MOBILE));
        mTabs.add(mAllTabInfos.get(TAG_TV));
    }

    private void initializePages() {
        // Empty argument bundle; the adapter copies it and hands that copy to every page it
        // instantiates.
        mArgs = new Bundle();
        final FragmentManager fm = getSupportFragmentManager();

        IDataModel dm = DataModel.getInstance();
        // Must be assigned before the adapter is built, because the adapter's constructor calls
        // getDevice().getId().
        device = dm.getAllDevicesDevice();
        final RegisterPagerAdapter newPagerAdapter = new RegisterPagerAdapter(fm, this, mArgs);

        mViewPager.setEnabled(true);
        mViewPager.setPagingEnabled(true);
        mViewPager.setAdapter(newPagerAdapter);

        mTabContainer.setViewPager(mViewPager);
        mPagerAdapter = newPagerAdapter;
        // Registered before setSelectedTab below, so a page change caused by the first selection
        // is dispatched to this listener.
        mViewPager.setOnPageChangeListener(new ContentsPageChangeListener(this));


        // Stores the tag actually chosen, which is "PC" whenever the requested tag was null or
        // unknown.
        mSelectedTabTag = setSelectedTab(mSelectedTabTag, true);
    }

    public TitleTabContainer getTabContainer() {
        return mTabContainer;
    }

    /**
     * Finds the tag's position, or falls back to position 0 and its tag, then moves the pager,
     * updates the tab container and returns the tag used. Example: "Phone" gives index 1, but
     * "phone" is not found and becomes index 0 with tag "PC". Choosing PC also logs an analytics
     * event, and that check ignores case.
     */
    public String setSelectedTab(String tag, boolean smoothScroll) {
        int tabIndex = TabInfo.getTabIndex(mTabs, tag);
        if (tabIndex < 0) {
            // if we can't find the tab then default to the first
            tabIndex = 0;
            tag = mTabs.get(0).mTag;
        }

        mViewPager.setCurrentItem(tabIndex, smoothScroll);
        mTabContainer.onPageSelected(tabIndex);

        if (tag.equalsIgnoreCase(TAG_PC)) {
            AnalyticsLogger.log(
                this,
                AnalyticsLogger.AnalyticsCategory.ACTION_ON_MAINPAGE,
                AnalyticsLogger.AnalyticsItemCode.SELECT_PC_REGISTER_GUIDE_BUTTON_MAIN_PAGE);
        }

        return tag;
    }

    @Override
    public void detachSecondDepth(final String tagPhotoSecond) {
    }

    @Override
    public void onCrossDeviceDeleteSelection(int[] selectedItems, Bundle args) {
    }

    @Override
    public void onCrossDeviceDeleteCancelled(Bundle args) {

    }

    @Override
    public Fragment getFragmentByTag(final String tag) {
        // Fragments this adapter adds are tagged with names from makeFragmentName, so a tab tag
        // such as "PC" normally misses here and is resolved by the adapter's per-position table
        // instead.
        Fragment page = getSupportFragmentManager().findFragmentByTag(tag);
        if (page == null && mPagerAdapter != null) {
            page = mPagerAdapter.findItemByTag(tag);
        }
        return page;
    }

    @Override
    public IDevice getDevice() {
        return device;
    }

    /**
     * This one-argument overload changes nothing and always returns null; selection goes through
     * the two-argument version.
     */
    @Override
    public String setSelectedTab(String tag) {
        return null;
    }

    @Override
    public void setNaviMode(ContentListFragment from, int naviMode) {
        
    }

    @Override
    public void updateSelectionCount(ContentListFragment source, int size, boolean allSelected) {
        
    }

    /**
     * Passes pager scroll events on to the tab container and announces page changes to the help
     * pages. It holds the activity only weakly, so the listener alone does not keep the activity
     * reachable.
     */
    private static class ContentsPageChangeListener implements ViewPager.OnPageChangeListener {
        private final WeakReference<RegisterHelpActivity> mActivity;
        
        public ContentsPageChangeListener(final RegisterHelpActivity activity) {
            mActivity = new WeakReference<RegisterHelpActivity>(activity);
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            final RegisterHelpActivity act = mActivity.get();
            if(act != null) {             
                final TitleTabContainer tabContainer = act.getTabContainer();
                if(tabContainer != null) { 
                    tabContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(final int pos) {
            final RegisterHelpActivity act = mActivity.get();         
            if(act != null) {  
                if (act.mPagerAdapter != null) {
                    // The outgoing page must be read before mSelectedTabTag is overwritten below;
                    // it is null if that tag is null or its fragment was never created.
                    RegisterHelpPageInterface previousSelectedPage = (RegisterHelpPageInterface) act.mPagerAdapter.findItemByTag(act.mSelectedTabTag);

                    if (previousSelectedPage != null) {
                        previousSelectedPage.onPageUnselected(act.mUserInitiated);
                    }

                    final TitleTabContainer tabContainer = act.getTabContainer();
                    tabContainer.onPageSelected(pos);

                    // The pager position indexes mTabs directly, which matches the adapter's page
                    // order because the adapter copied this same list.
                    act.mSelectedTabTag = act.mTabs.get(pos).mTag;

                    RegisterHelpPageInterface selectedPage = (RegisterHelpPageInterface) mActivity.get().mPagerAdapter.findItemByTag(act.mSelectedTabTag);

                    if (selectedPage != null) {
                        // The incoming page gets the outgoing one, or null, so it can react to
                        // what was shown before.
                        selectedPage.onPageSelected(previousSelectedPage, act.mUserInitiated);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            final RegisterHelpActivity act = mActivity.get();         
            if (act != null) {
                final TitleTabContainer tabContainer = act.getTabContainer();
                if (null != tabContainer) {
                    tabContainer.onPageScrollStateChanged(state);
                }
            }
        }
    }


    /**
     * A {@link android.support.v4.view.PagerAdapter} that returns a fragment corresponding to one of the
     * primary sections of the activity.
     * <p/>
     * Implementation is basically a copy of
     * {@link android.support.v4.app.FragmentPagerAdapter}, except it keeps track of Fragments
     * created by this adapter and handles attach / detach of those fragments.
     */
    private static class RegisterPagerAdapter extends PagerAdapter {
        private static final boolean DEBUG = false;
        private static final String TAG = "RegisterPagerAdapter";

        private final FragmentManager mFragmentManager;
        private final RegisterHelpActivity mContext;
        private final Bundle mArgs;
        /**
         * Copy of the activity's tab order made at construction; later changes to the activity's
         * list do not reach the adapter.
         */
        private final TabInfo[] mTabs;

        /**
         * Device id read at construction and embedded in every fragment name built by
         * makeFragmentName.
         */
        private final int mDeviceId;

        /**
         * Transaction shared by all instantiate and destroy calls of one pager update;
         * getOrCreateTransaction opens it lazily and finishUpdate commits it and clears it.
         */
        private FragmentTransaction mCurTransaction = null;

        /**
         * Fragment for each position, or null when it has not been created or has been removed;
         * findItemByTag reads it for the page callbacks.
         */
        private final Fragment[] mFragments;
        private Fragment mCurrentPrimaryItem = null;

        /**
         * While false, pages leaving the pager are only detached and can be reattached;
         * removeDestroyedPages switches it on so later destroyItem calls remove them.
         */
        private boolean mRemoveOnDestroy = false;

        public RegisterPagerAdapter(FragmentManager fm, RegisterHelpActivity context, Bundle args) {
            mFragmentManager = fm;
            // Copied so later changes to the activity's bundle do not reach pages created
            // afterwards.
            mArgs = new Bundle(args);
            mDeviceId = context.getDevice().getId();
            mContext = context;
            mTabs = context.mTabs.toArray(new TabInfo[context.mTabs.size()]);
            mFragments = new Fragment[mTabs.length];

            // Picks up fragments the FragmentManager already holds under the same names, for
            // example after the activity is recreated, so lookups work before instantiateItem
            // runs.
            for (int i = 0; i < mTabs.length; ++i) {
                mFragments[i] = fm.findFragmentByTag(makeFragmentName(mDeviceId, getItemId(i)));
            }
        }

        /**
         * Switches on removal mode and adds the removal of every detached fragment to ft, opening
         * a transaction only when one is needed. The caller must commit the returned transaction,
         * which is null when ft was null and nothing was detached.
         */
        public FragmentTransaction removeDestroyedPages(FragmentTransaction ft) {
            mRemoveOnDestroy = true;

            for (int i = 0; i < mTabs.length; ++i) {
                final Fragment frag = mFragments[i];
                if (frag != null && frag.isDetached()) {
                    if (ft == null) {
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

        public long getItemId(int position) {
            final TabInfo t = mTabs[position];
            // The tag's String hash is the item id; for "TV" it is 84*31+86 = 2690.
            return t.mTag.hashCode();
        }

        @Override
        @SuppressLint("DefaultLocale")
        public String getPageTitle(int position) {
            final TabInfo t = mTabs[position];
            // The title comes from the tab's string resource, looked up through the application
            // object.
            return (t != null) ? ServiceLocator.get(ASPApplication.class).getString(t.mTitleId) : null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        /**
         * Gives the fragment remembered for a tab tag, or null for a null or unknown tag or for a
         * page not yet instantiated.
         */
        public Fragment findItemByTag(final String tag) {
            if (tag != null) {
                int index = -1;
                for (int i = 0; i < mTabs.length; i++) {
                    if (mTabs[i].mTag.equals(tag)) {
                        index = i;
                        break;
                    }
                }

                return index >= 0 ? mFragments[index] : null;
            }

            return null;
        }

        public Fragment getItem(int position) {
            final TabInfo t = mTabs[position];
            // Creates a new fragment of the tab's class with the adapter's copied arguments.
            return Fragment.instantiate(mContext, t.mCName, mArgs);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final long itemId = getItemId(position);

            // Do we already have this fragment?
            final String name = makeFragmentName(mDeviceId, itemId);
            final Fragment prevFragment = mFragmentManager.findFragmentByTag(name);
            final Fragment fragment;
            if (prevFragment != null) {
                // A detached fragment keeps its tag in the manager, so reattaching it brings back
                // the same page without building a new one; an attached fragment is reused as it
                // is.
                if (prevFragment.isDetached()) {
                    mCurTransaction = getOrCreateTransaction();
                    mCurTransaction.attach(prevFragment);
                }
                fragment = prevFragment;
            } else {
                fragment = getItem(position);
                mCurTransaction = getOrCreateTransaction();
                // The new fragment is added under the generated name, so the next lookup for this
                // position finds it.
                mCurTransaction.add(container.getId(), fragment, name);
            }

            // Save the fragment for later
            mFragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Remove drops the fragment and clears its slot in mFragments; detach keeps both, so
            // instantiateItem can attach it again.
            if (mRemoveOnDestroy) {
                mCurTransaction = getOrCreateTransaction();
                mCurTransaction.remove((Fragment) object);
                mFragments[position] = null;
            } else {
                mCurTransaction = getOrCreateTransaction();
                mCurTransaction.detach((Fragment) object);
            }
        }

        /**
         * @return Exist transaction or creates a new one if needed.
         */
        private FragmentTransaction getOrCreateTransaction() {
            // Opened only on first use, so an update with no changes commits nothing.
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            return mCurTransaction;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            try {
                final Fragment frag = (Fragment) object;
                // Acts only when the primary page changes: the old page loses its menu and visible
                // hint and the new one gains them, while a null object only clears the old one.
                // Exceptions here are printed and not rethrown.
                if (frag != mCurrentPrimaryItem) {
                    if (mCurrentPrimaryItem != null) {
                        mCurrentPrimaryItem.setMenuVisibility(false);
                        mCurrentPrimaryItem.setUserVisibleHint(false);
                    }
                    if (frag != null) {
                        frag.setMenuVisibility(true);
                        frag.setUserVisibleHint(true);
                    }
                    mCurrentPrimaryItem = frag;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Commits the batch built since the last update, allowing state loss so a commit after
            // the state is saved does not throw, then runs it at once instead of waiting for the
            // main loop.
            if (mCurTransaction != null) {
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A pager child belongs to a page when it is that fragment's root view.
            return ((Fragment) object).getView() == view;
        }

        private static String makeFragmentName(final int deviceId, final long itemId) {
            // Example: device id 5 and the "TV" item id 2690 give "android:switcher:5:2690".
            return "android:switcher:" + deviceId + ":" + itemId;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs before normal dispatch, so the focus target is in place before the key is handled.
        moveFocusToScrollView(getCurrentFocus(), event);

        return super.dispatchKeyEvent(event);
    }

    // need to move focus to title tab from scroll view
    private void moveFocusToScrollView(View FocusView, KeyEvent event) {
        // Acts only on a D-pad up press while a ScrollView has focus. It sets that view's
        // next-focus-up id to 1000 plus the selected tab's position, for example 1002 for "TV",
        // and leaves it unchanged if mSelectedTabTag matches no tab.
        if (FocusView instanceof ScrollView && 
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP &&  
                event.getAction() == KeyEvent.ACTION_DOWN) {

            int tabIndex = TabInfo.getTabIndex(mTabs, mSelectedTabTag);
            if (tabIndex >= 0)
                FocusView.setNextFocusUpId(1000 + tabIndex);
        }
    }
}
