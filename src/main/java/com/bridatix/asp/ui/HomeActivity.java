/*
 * Hosts the two-page home screen: a ViewPager whose page 0 is RecentFragment and page 1 is
 * HomeFragment, with a tab strip above it and a full-screen overlay that swallows touches while
 * visible. On create it marks the user valid in the push preferences, starts push registration and
 * opens the page asked for by the landing_page extra or by a UIContext flag. Local broadcasts,
 * handled only between onStart and onStop, can open account registration, show a one-time
 * clock-error dialog, or refresh notifications and the update check. The shared currentPage field
 * is set by the page listener and saved across recreation, and it decides which guide,
 * notifications and TV dialogs appear on resume and on page changes.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.framework.AspNotificationManager;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.sec.pcw.R;
import com.sec.pcw.service.push.PushRegistrar;

import java.lang.ref.WeakReference;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class HomeActivity extends FragmentActivity {
    /**
     * Evaluates to "mfl_HomeActivity".
     */
    static final String LOG_TAG = "mfl_" + HomeActivity.class.getSimpleName();
    static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop; it opens
     * account registration when the device list is full.
     */
    private DeviceListReceiver deviceListReceiver;
    /**
     * Built in the constructor as an anonymous class because it needs HomeActivity.this to build
     * its dialog.
     */
    private BroadcastReceiver timeDiffErrorReceiver;
    /**
     * Mirrors whether R.id.overlay_dialog_layout is VISIBLE, so repeated show and hide calls do
     * nothing and a timed hide is posted only when the overlay actually becomes visible.
     */
    private boolean overlayVisible = false;
    /**
     * Time of the back press that showed exitToast; only read while exitToast is non-null.
     */
    private long lastBackPressTime;
    private Toast exitToast;
    /**
     * Created lazily by showOverlayTimed and reused for every later timed hide.
     */
    private Runnable hideOverlayTask;

    /**
     * Selected pager page, 0 for recent contents and 1 for storages and devices; written by
     * PageChangeListener and by state restore, and read by the dialog logic, the search request
     * and the context-menu refresh.
     */
    private int currentPage = 0;

    public HomeActivity() {
        this.deviceListReceiver = new DeviceListReceiver(this);
        this.timeDiffErrorReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                UIContext statekeeper = UIContext.getInstance();
                // The flag lives in the shared UIContext and is set once the dialog is shown.
                // Later broadcasts, even to a new HomeActivity, do not stack more dialogs.
                if (!statekeeper.mTimeDiffAlertSeen) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle(R.string.common_popup_notification);
                    builder.setMessage(R.string.d2s_token_err_msg);
                    // Cancel exits the whole UI and finishes this activity, Settings opens the
                    // system date settings, and the back key on the dialog exits just as Cancel
                    // does.
                    builder.setNegativeButton(R.string.common_popup_cancel, new ExitAppListener(HomeActivity.this));
                    builder.setPositiveButton(R.string.app_menu_settings, new DateSettingsListener(HomeActivity.this));
                    builder.setOnKeyListener(new BackKeyExitListener(HomeActivity.this));
                    // Shown through the application's showDialog rather than by the builder
                    // directly.
                    ServiceLocator.get(ASPApplication.class).showDialog(builder.create());
                    statekeeper.mTimeDiffAlertSeen = true;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);
        setTitle(R.string.app_name);

        // Commit writes synchronously, so valid_user is stored before PushRegistrar is created
        // below.
        SharedPreferences prefs = this.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("valid_user", true);
        editor.commit();
        PushRegistrar pushRegistrar = new PushRegistrar(this);
        pushRegistrar.register(this);

        // Page to open is the landing_page extra, 0 when absent, but the UIContext landing flag
        // forces page 1 and overrides the extra.
        int page = getIntent().getIntExtra("landing_page", 0);

        if (UIContext.getInstance().mLaunchingWithLandingPageHome)
            page = 1;

        // After recreation currentPage comes back from the value written in onSaveInstanceState;
        // with no saved state it stays 0.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("CURRENT_PAGE", 0);
        }

        // INIT pager tab strip.
        PagerTabStrip pagerTabStrip = (PagerTabStrip) super.findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setDrawFullUnderline(true);


        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 80 dp converted to pixels, for example 160 px at density 2.0, used as the spacing
        // between tab titles.
        int space = (int) (80 * displayMetrics.density);
        pagerTabStrip.setTextSpacing(space);
        pagerTabStrip.setTabIndicatorColor(0xFF70ACFF);
        // Titles of the unselected tabs are drawn at 70% opacity.
        pagerTabStrip.setNonPrimaryAlpha(0.7f);

        // INIT ViewPager & adapter. ..
        FragmentManager fragMan = getFragmentManager();
        // The adapter takes the framework FragmentManager because its pages are framework
        // Fragments, not support ones.
        HomePagerAdapter adapter = new HomePagerAdapter(fragMan);
        ViewPager viewPager = (ViewPager) super.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // The listener reaches the activity through a WeakReference and updates currentPage on
        // each real page change.
        viewPager.setOnPageChangeListener(new PageChangeListener(this));
        viewPager.setCurrentItem(page);

        // Do not pass touches through while the overlay dialog is shown
        findViewById(R.id.overlay_dialog_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Consuming every event is what blocks the views beneath; the overlay's visibility
                // is switched by showOverlay, showOverlayTimed and hideOverlay.
                return true;
            }
        });
    } // onCreate(Bundle)

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Unlike onCreate, a reused activity uses only the landing_page extra, defaulting to 0,
        // and ignores the UIContext landing flag.
        int page = intent.getIntExtra("landing_page", 0);
        ViewPager viewPager = (ViewPager) super.findViewById(R.id.viewpager);
        viewPager.setCurrentItem(page);

        // In launch-to-content mode the home screen forwards straight to ContentsActivity and
        // finishes itself.
        if (UiUtils.isLaunchToContentMode(intent)) {
            if (intent != null) {

                final String skipToContentsPeerID = intent.getStringExtra("skipToContentsPeerID");
                final String skipToContentsContentType = intent.getStringExtra("skipToContentsContentType");

                final IDataModel dataModel = DataModel.getInstance();
                // An unknown or missing peer ID falls back to the local device, whose ID is then
                // passed on below.
                IDevice targetDevice = dataModel.getDeviceByPeerId(skipToContentsPeerID);
                if (targetDevice == null) {
                    targetDevice = dataModel.getLocalDevice();
                }
                dataModel.setCurrentDevice(targetDevice);


                final Intent contentActivityIntent = new Intent(this, ContentsActivity.class);
                // NEW_TASK with CLEAR_TOP brings an existing ContentsActivity forward by closing
                // the activities above it instead of stacking a new one on top.
                contentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // All incoming extras are copied first, then the device id, media type and
                // stop_dlna_sync_mgr flag are added, replacing any incoming extras with the same
                // keys.
                contentActivityIntent.putExtras(intent.getExtras());
                contentActivityIntent.putExtra("INTENT_DEVICE_ID", targetDevice.getId());
                contentActivityIntent.putExtra("jumpto_mediaType", skipToContentsContentType);
                contentActivityIntent.putExtra("stop_dlna_sync_mgr", true);

                this.startActivity(contentActivityIntent);
                this.finish();
            }
        } else if (UiUtils.isLaunchToContentMode(intent)) {
            this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // SEE IF NEED TO SHOW REGISTRATION
        UIContext statekeeper = UIContext.getInstance();
        // The flag is cleared before registration starts, so one set flag opens the registration
        // screen only once.
        if (statekeeper.mDeviceListFullStatus) {
            statekeeper.mDeviceListFullStatus = false;
            startAccountRegistration();
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // All three registrations are undone in onStop, so these broadcasts are handled only while
        // the activity is started.
        localBroadcastManager.registerReceiver(deviceListReceiver, new IntentFilter("com.bridatix.asp.DataModel.BROADCAST_DEVICE_LIST_FULL"));
        localBroadcastManager.registerReceiver(timeDiffErrorReceiver, new IntentFilter("com.bridatix.asp.AccessManager.BROADCAST_TIME_DIFF_ERROR"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridatix.asp.framework.PromotionManager.BROADCAST_ACTION");
        filter.addAction("com.bridatix.asp.framework.AspNotificationManager.BROADCAST_ACTION");
        filter.addAction("com.bridatix.asp.AccessManager.BROADCAST_UPGRADE_AVAIL");
        localBroadcastManager.registerReceiver(notificationReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(deviceListReceiver);
        localBroadcastManager.unregisterReceiver(timeDiffErrorReceiver);
        localBroadcastManager.unregisterReceiver(notificationReceiver);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("CURRENT_PAGE", currentPage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Nothing is shown on resume in launch-to-content mode, whether that mode comes from this
        // activity or from its intent.
        if (!UiUtils.isLaunchToContentMode(this) && !UiUtils.isLaunchToContentMode(getIntent())) {
            boolean isPopup = false;

            // 수신 인텐트가 컨텐츠 보기로 전환하는 인텐트일 경우를 처리
            if (!UiUtils.isLaunchToContentMode(this) && !UiUtils.isLaunchToContentMode(this.getIntent())) {

                final SharedPreferences prefs = this.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                // The type 0 guide keeps appearing until dns_first_use_dialog is true in
                // asp_pref_15 or UIContext records that it was dismissed; while it is up, the TV
                // dialogs are skipped for this resume.
                if (!prefs.getBoolean("dns_first_use_dialog", false) && !UIContext.getInstance().mfirstUsePopupDismissed) {
                    Intent guide = new Intent(this, GuidePopupActivity.class);
                    guide.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    guide.putExtra("type", 0);
                    // Request code 0 is not acted on in onActivityResult, which only reacts to
                    // 213.
                    HomeActivity.this.startActivityForResult(guide, 0);
                    isPopup = true;
                }

            }
            if (!isPopup)
                showSamsungTvDialogs();
        }
    }

    /**
     * Runs the update check, shows notifications on pages 0 and 1, and on page 1 alone may show
     * two one-off TV dialogs; called from onResume and, after a switch to page 1, from
     * PageChangeListener.
     */
    private void showSamsungTvDialogs() {
        UiUtils.updateCheck(this);
        if (currentPage == 1 || currentPage == 0) {
            AspNotificationManager.displayNotifications(HomeActivity.this);
        }
        if (currentPage == 1) {
            final UIContext statekeeper = UIContext.getInstance();
            final SharedPreferences prefs = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            // Needs both an unset SamsungTvOffScreenDialogShown flag and an off-screen registered
            // TV; the flag is written before the dialog is shown, so it appears at most once while
            // asp_pref_15 keeps the flag.
            if (!prefs.getBoolean("SamsungTvOffScreenDialogShown", false) && statekeeper.mRegisteredTvIsOffScreen) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this).setTitle(this.getResources().getString(R.string.common_popup_notification))
                        .setMessage(R.string.samsung_tv_detect).setPositiveButton(R.string.common_popup_confirm, new DismissListener(HomeActivity.this));

                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SamsungTvOffScreenDialogShown", true);
                editor.commit();


                ServiceLocator.get(ASPApplication.class).showDialog(builder.create());
            }

            final SharedPreferences prefs1 = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            // The nearby-TV dialog is limited twice: the UIContext seen flag stops repeats while
            // that UIContext instance lives, and the preference set by the checkbox stops it for
            // good.
            if (!UIContext.getInstance().mSamsungTVNearPopupSeen
                    && !prefs1.getBoolean("DoNotShowAgainDLNASamsungTVNearDialog", false)) {

                boolean isNearBySamsungTVPresent = DataModel.getInstance().hasSamsungSmartTV();
                if (isNearBySamsungTVPresent) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(this.getString(R.string.common_popup_notification));

                    final View view = this.getLayoutInflater().inflate(R.layout.dlna_samsung_tv_present, null);
                    builder.setView(view);

                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.do_not_show_checkbox_id);
                    checkBox.setSelected(false);

                    builder.setPositiveButton(this.getResources().getString(R.string.common_popup_confirm), new LogDismissListener(HomeActivity.this));
                    builder.setNegativeButton(R.string.tv_jump_to_settings, new NearbySettingsListener(HomeActivity.this));
                    // Each change of the checkbox is written at once, so the preference holds the
                    // final checkbox state whichever button closes the dialog.
                    checkBox.setOnCheckedChangeListener(new DoNotShowCheckListener(HomeActivity.this));
                    UiUtils.addClickListener(checkBox);

                    final ASPApplication application = ServiceLocator.get(ASPApplication.class);
                    application.showDialog(builder.create());
                    // Set after showing, so later calls skip the dialog even if the user never
                    // touched the checkbox.
                    UIContext.getInstance().mSamsungTVNearPopupSeen = true;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receivers were already unregistered in onStop; these fields are only released here.
        this.hideOverlayTask = null;
        this.deviceListReceiver = null;
        this.timeDiffErrorReceiver = null;
        super.onDestroy();
    }

    private void startAccountRegistration() {
        Intent intent = new Intent(this, AccountFullRegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 213 is matched in onActivityResult, where a RESULT_OK from registration finishes the
        // home screen.
        this.startActivityForResult(intent, 213 /* ActivityCode */);
    }

    @Override
    public void onBackPressed() {

        boolean terminate = false;

        if (exitToast != null) {
            // Exits only if the toast from the previous press was shown less than 2000 ms ago:
            // presses at t and t+1500 exit, while t and t+2500 show a fresh toast and restart the
            // window.
            terminate = System.currentTimeMillis() < lastBackPressTime + 2000;
            // The old toast is cancelled either way, so at most one exit toast is on screen.
            exitToast.cancel();
            exitToast = null;
        }

        if (terminate) {
            final ASPApplication application = ServiceLocator.get(ASPApplication.class);
            application.uiExit();
            this.finish();
        } else {
            exitToast = Toast.makeText(this, R.string.press_back_to_close, Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
            exitToast.show();
        }
    }


    @Override
    public boolean onSearchRequested() {
        // The search screen opens on the same page the user is viewing.
        startSearchActivity(currentPage);
        return true;
    }

    public final void startSearchActivity(int targetPage) {
        Intent hm = new Intent(this, SearchAllContentsActivity.class);
        hm.putExtra("landing_page", targetPage);
        startActivity(hm);
    }

    /**
     * Makes the overlay visible with no timer; it stays until hideOverlay is called.
     */
    protected final void showOverlay() {
        if (!overlayVisible) {
            findViewById(R.id.overlay_dialog_layout).setVisibility(View.VISIBLE);
            overlayVisible = true;
        }
    }

    /**
     * Shows the overlay and hides it again after one second.
     */
    public final void showOverlayTimed() {
        // While the overlay is already visible the call does nothing, so a second timed call
        // neither extends nor adds a timer; called at t, the overlay hides at about t+1000 ms
        // through OverlayHideTask.
        if (!overlayVisible) {
            findViewById(R.id.overlay_dialog_layout).setVisibility(View.VISIBLE);
            overlayVisible = true;

            if (hideOverlayTask == null) {
                hideOverlayTask = new OverlayHideTask(this);
            }
            handler.postDelayed(hideOverlayTask, 1000);
        }
    }

    public final void hideOverlay() {
        if (overlayVisible) {
            findViewById(R.id.overlay_dialog_layout).setVisibility(View.GONE);
            overlayVisible = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the account registration request is handled; guide results with request codes 0 and
        // 1 fall through.
        if (requestCode == 213 /* ActivityCode */) {
            if (resultCode == RESULT_OK) {
                HomeActivity.this.finish();
            }
        }

    }


    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Refreshes the storages page after its context menu is closed.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {

        super.onContextMenuClosed(menu);

        if (currentPage == 1) {
            // The tag follows HomePagerAdapter's scheme with the pager as container, so this finds
            // the page-1 HomeFragment the adapter added.
            HomeFragment myStorages = (HomeFragment) getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
            myStorages.refresh();
        }
    }


    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {

        // Once UiUtils.textColorCheckCount is above zero every view takes the default inflation
        // path.
        if (UiUtils.textColorCheckCount > 0) {
            return super.onCreateView(name, context, attrs);
        }

        // TextViews are inflated here so the default text color of the probe menu item can be read
        if (name.equalsIgnoreCase("TextView")) {

            try {
                // The text attributes are only available once the view is filled in, so read them in a posted task
                final View view = LayoutInflater.from(context).createView(name, "android.widget.", attrs);


                // The Handler binds to the current thread's Looper, so run happens on a later pass
                // of that thread's message loop.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        final TextView r = ((TextView) view);
                        final int textColor = r.getTextColors().getDefaultColor();
                        final String text_string = r.getText().toString();
                        // Only a TextView whose trimmed text is exactly this probe string sets the
                        // value; every other TextView is left alone.
                        if (text_string.trim().equals("mobile_check_text_color_menu_item")) {
                            // Colors are signed ARGB ints, so opaque ones are negative: opaque
                            // white 0xFFFFFFFF is -1, above the threshold, giving 255, while
                            // opaque black 0xFF000000 is below it, giving 0.
                            if (textColor > 0xFFB7B7AA) {
                                UiUtils.menuTextColorValue = 255;
                            } else {
                                UiUtils.menuTextColorValue = 0;
                            }
                        }
                    }
                });
                return view;
            } catch (InflateException e) {
            } catch (ClassNotFoundException e) {
            }

        }
        // Also reached when createView throws, and then the default path inflates the view.
        return super.onCreateView(name, context, attrs);
    }

    // /////////////////////////////////////
    // INNER CLASS 1.
    // PagerAdapater;
    // HomeFragment is a framework Fragment: the pages are added as the support FragmentPagerAdapter
    // adds its own, tagged "android:switcher:<pager id>:<position>" and detached when they leave.
    private static final class HomePagerAdapter extends PagerAdapter {
        private final FragmentManager fragMan;
        /**
         * Collects the attach, add and detach calls of one pager update; finishUpdate commits it
         * and resets it to null.
         */
        private FragmentTransaction transaction;

        public HomePagerAdapter(FragmentManager fragMan) {
            this.fragMan = fragMan;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            if (transaction == null) {
                transaction = fragMan.beginTransaction();
            }
            // This tag format is what onContextMenuClosed looks up; a fragment already under the
            // tag is reattached, so a page's fragment is created only when the manager has none.
            final String tag = "android:switcher:" + container.getId() + ":" + position;
            Fragment fragment = fragMan.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.attach(fragment);
            } else {
                fragment = getItem(position);
                transaction.add(container.getId(), fragment, tag);
            }
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            if (transaction == null) {
                transaction = fragMan.beginTransaction();
            }
            // Detach keeps the fragment and its state in the manager, so instantiateItem can
            // reattach it by tag later.
            transaction.detach((Fragment) object);
        }

        @Override
        public final void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // commitAllowingStateLoss lets the update go through even after state was saved,
                // and executePendingTransactions runs it at once so page views exist when
                // isViewFromObject compares them.
                transaction.commitAllowingStateLoss();
                transaction = null;
                fragMan.executePendingTransactions();
            }
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // A page matches by identity with the fragment's own root view.
            return ((Fragment) object).getView() == view;
        }

        /**
         * Called only when no fragment has the page's tag yet; any position other than 0 yields a
         * HomeFragment.
         */
        public final Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new RecentFragment();
                    break;
                case 1:
                default:
                    fragment = new HomeFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            CharSequence pageTitle = null;

            // Every position except 0 gets the storages and devices title.
            int stringResId = R.string.title_storages_devices;
            switch (position) {
                case 0:
                    stringResId = R.string.title_my_recent_contents;
                    break;

            }

            Locale currentLocale = Locale.getDefault();
            // Arabic titles are used as they are; other languages are upper-cased with the default
            // locale.
            if ("ar".equalsIgnoreCase(currentLocale.getLanguage())) {
                pageTitle = ServiceLocator.get(ASPApplication.class).getString(stringResId);
            } else {
                pageTitle = ServiceLocator.get(ASPApplication.class).getString(stringResId).toUpperCase();
            }

            return pageTitle;
        }


        @Override
        public final int getCount() {
            // Two pages, matching the cases handled in getItem and getPageTitle.
            return 2;
        }
    }

    // /////////////////////////////////////
    // INNER CLASS 2.
    private static final class OverlayHideTask implements Runnable {
        /**
         * Weak, so a hide still pending on the handler does not keep a finished activity
         * reachable; if the activity was collected the task does nothing.
         */
        private final WeakReference<HomeActivity> activityRef;

        public OverlayHideTask(HomeActivity activity) {
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        public final void run() {
            final HomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.hideOverlay();
            }
        }
    };

    // /////////////////////////////////////
    // INNER CLASS 3.
    private static final class DeviceListReceiver extends WeakReferencingBroadcastReceiver {
        public DeviceListReceiver(HomeActivity activity) {
            super(activity);
        }

        @Override
        protected final void onReceive(Context context, Intent intent, Object activity) {
            // The activity arrives as an Object and is cast back to HomeActivity; only the
            // device-list-full action is acted on.
            if ("com.bridatix.asp.DataModel.BROADCAST_DEVICE_LIST_FULL".equals(intent.getAction())) {
                ((HomeActivity) activity).startAccountRegistration();
            }
        }
    }

    private static final class LogDismissListener implements DialogInterface.OnClickListener {
        private final HomeActivity activity;

        LogDismissListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private static final class NearbySettingsListener implements DialogInterface.OnClickListener {
        private final HomeActivity activity;

        NearbySettingsListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Opens the nearby settings screen by its action string, then closes the dialog.
            Intent intent = new Intent("com.android.settings.nearby.NearbySettings");
            activity.startActivity(intent);
            dialog.dismiss();
        }
    }

    private static final class DoNotShowCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final HomeActivity activity;

        DoNotShowCheckListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the checkbox state as it is, so unchecking writes false again.
            final SharedPreferences prefs = activity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("DoNotShowAgainDLNASamsungTVNearDialog", isChecked);
            editor.commit();
        }
    }

    /**
     * Non-static so it can read currentPage and use HomeActivity.this; its instance is the
     * notificationReceiver field near the end of the class.
     */
    private final class NotificationReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent or action becomes an empty string, so the equals checks below cannot
            // throw.
            String action = (intent != null) && (intent.getAction() != null) ? intent.getAction() : "";

            // Notifications are shown only while the storages page is selected; upgrade broadcasts
            // run the update check on either page.
            if (action.equals("com.bridatix.asp.framework.AspNotificationManager.BROADCAST_ACTION") && (currentPage == 1)) {
                AspNotificationManager.displayNotifications(HomeActivity.this);
            } else if (action.equals("com.bridatix.asp.AccessManager.BROADCAST_UPGRADE_AVAIL")) {
                UiUtils.updateCheck(HomeActivity.this);
            }
        }
    }

    private static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        private final WeakReference<HomeActivity> activityRef;

        public PageChangeListener(HomeActivity activity) {
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public final void onPageSelected(int position) {
            final HomeActivity activity = activityRef.get();

            // Reselecting the current page does nothing.
            if ((activity != null) && (position != activity.currentPage)) {
                final PagerTabStrip pagerTabStrip = (PagerTabStrip) activity.findViewById(R.id.pager_tab_strip);
                // The tab strip is laid out again for the new selection.
                pagerTabStrip.requestLayout();
                activity.currentPage = position;

                // Page 1 is the storages page (HomeFragment); page 0 is RecentFragment
                if (position == 1) {
                    // Posting runs the guide and dialogs on a later pass of the message loop,
                    // after onPageSelected returns; any exception they throw is caught and dropped
                    // inside the task.
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean isPopup = false;
                                // 수신 인텐트가 컨텐츠 보기로 전환하는 인텐트일 경우를 처리
                                if (!UiUtils.isLaunchToContentMode(activity) && !UiUtils.isLaunchToContentMode(activity.getIntent())) {
                                    final SharedPreferences prefs = activity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                                    if (!prefs.getBoolean("dns_tutorial_home_dialog", false)
                                            && !UIContext.getInstance().mTutorialHomePopupDismissed) {
                                        Intent guide = new Intent(activity, GuidePopupActivity.class);
                                        guide.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        // Type 1 with request code 1 is the home tutorial guide,
                                        // kept apart from the type 0 guide launched in onResume.
                                        guide.putExtra("type", 1);
                                        activity.startActivityForResult(guide, 1);// request code is 1
                                        isPopup = true;
                                    }
                                }
                                if (!isPopup)
                                    activity.showSamsungTvDialogs();

                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }
        }
    }

    private static final class BackKeyExitListener implements DialogInterface.OnKeyListener {
        private final HomeActivity activity;

        BackKeyExitListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Only the back key is handled; other keys return false and go on to the dialog's
            // default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                final ASPApplication application = ServiceLocator.get(ASPApplication.class);
                application.uiExit();
                activity.finish();
                handled = true;
            }
            return handled;
        }
    }

    private static final class DateSettingsListener implements DialogInterface.OnClickListener {
        private final HomeActivity activity;

        DateSettingsListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The dialog buttons dismiss the dialog by default, so only the settings screen is
            // started here.
            Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            activity.startActivity(intent);
        }
    }

    private static final class ExitAppListener implements DialogInterface.OnClickListener {
        private final HomeActivity activity;

        ExitAppListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Dismisses the dialog, then exits the UI and finishes the activity, the same steps
            // the back-key listener takes.
            dialog.dismiss();
            final ASPApplication application = ServiceLocator.get(ASPApplication.class);
            application.uiExit();
            activity.finish();
        }
    }

    private static final class DismissListener implements DialogInterface.OnClickListener {
        private final HomeActivity activity;

        DismissListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Field initializers run before the constructor body, so both exist by the time onCreate and
     * onStart use them; the Handler binds to the Looper of the thread that creates the activity.
     */
    private final BroadcastReceiver notificationReceiver = new NotificationReceiver();
    private final Handler handler = new Handler();
}
