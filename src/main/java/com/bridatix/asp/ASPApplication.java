/*
 * Sets up the application's shared objects in ServiceLocator at start-up, starts the background
 * services, and then follows every activity's lifecycle to track the foreground activity, count
 * live activities and start or stop the DLNA device-list sync. onCreate returns early for
 * non-owner users or when the link platform is not enabled, and then none of those bindings or
 * services exist. Sign-in state is checked both by a registered broadcast receiver and on each
 * activity resume. A signed-out state runs masterReset, which clears caches, preference files and
 * receiver states but keeps the mobile-charges opt-out, and then sends the user to LoginActivity.
 * goHome and wasHome share a preference flag that decides whether the manifest receivers are
 * forced on or returned to their defaults at the next start.
 */
package com.bridatix.asp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.bridatix.asp.autoupload.AutoUploadActivity;
import com.bridatix.asp.autoupload.AutoUploadActivityHS;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.autoupload.AutoUploadMediaWatcherService;
import com.bridatix.asp.cloud.CloudLogoutService;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.connectivity.DeviceOnlineChecker;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.NTSSettings;
import com.bridatix.asp.datamodel.NTSSettingsStorageHelper;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManager2;
import com.bridatix.asp.media.MediaCache;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;
import com.bridatix.asp.sync.CloudSignInReceiver;
import com.bridatix.asp.sync.DLNADeviceListSyncManager;
import com.bridatix.asp.sync.LocalSyncTrigger;
import com.bridatix.asp.sync.LocationUpdateNotifier;
import com.bridatix.asp.sync.MediaIndexer;
import com.bridatix.asp.ui.AttachmentActivity;
import com.bridatix.asp.ui.HomeSyncSupportActivity;
import com.bridatix.asp.ui.LoginActivity;
import com.bridatix.asp.ui.MobileChargesNotificationActivity;
import com.bridatix.asp.ui.ShareViaSupportActivity;
import com.bridatix.asp.ui.UpgradeActivity;
import com.bridatix.asp.util.AspFileUtils;
import com.bridatix.asp.util.CrashLogger;
import com.bridatix.asp.util.CrashNotificationCanceler;
import com.bridatix.asp.util.DialogManager;
import com.bridatix.asp.util.HttpHelper;
import com.bridatix.asp.util.MUMUtils;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.UpgradeManager;
import com.bridatix.asp.util.VersionLogger;
import com.bridatix.asp.util.bitmap.ImageCache;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.analytics.AnalyticsUploaderSetting;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.service.utility.UtilityPlugin;
import com.sec.pcw.uploader.UploaderSetting;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.IPCNotificationMiniPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import com.bridatix.common.android.log.AndroidLoggerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keep track of application state.
 */
public class ASPApplication extends IASPApplication {

   /**
    * slf4j logger used beside the Log/TAG pair; its levels are loaded in onCreate together with
    * the AspLogLevels.
    */
   private static final Logger logger = LoggerFactory.getLogger(ASPApplication.class);

   /**
    * Action sent over LocalBroadcastManager by goHome on every call, with the int extra
    * REFRESH_FROM_KEY.
    */
   public static final String BROADCAST_GO_HOME = ASPApplication.class.getName() + "_BROADCAST_GO_HOME";

   /**
    * Main preference file, also returned by getSharedPreferences(); it holds GUID, the home flag,
    * the lock setting, the master-reset flag and the mobile-charges opt-out. On sign-out it is
    * cleared except for the opt-out.
    */
   public static final String PREFERENCES_NAME = "asp_pref_15";
   /**
    * Wiped along with the other files listed in clearAllSharedPreferences during masterReset.
    */
   public static final String LEGACY_PUSH_PREFERENCE = "asp_push_pref_15";
   /**
    * Holds the "setds" value that onActivityResumed copies into localDeviceSeq on every resume; it
    * is also cleared by masterReset.
    */
   public static final String SET_DEVICE_PREFERENCES_NAME = "asp_set_15";

   /**
    * Written as true by masterReset after the preference files are wiped, so it is the one key
    * that records a reset.
    */
   public static final String PREFERENCES_KEY_MASTER_RESET_BY_USER = "mreset";

   private static final String TAG = "mfl_ASPApplication";
   public static final String VERIFICATION_TAG = "VerificationLog";

   /**
    * Android log priorities rise from VERBOSE to ERROR, so a guarded message at priority P is
    * emitted only when this level's value is less than or equal to P.
    */
   private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

   public static final boolean UPDATE_ENABLED = true;

   public static final boolean PRODUCTION_BUILD = false;

   private final boolean bugSenseEnable = false;

   private static final String VERSION_FILENAME = "version.txt";
   /**
    * Keeps "0" when the version asset is present but its first line is blank, or when reading it
    * fails with an IOException other than file-not-found.
    */
   private String version = "0";
   private static final String VERSION_HASH_FILENAME = "uiappVersion.txt";
   /**
    * Keeps "0" whenever the hash asset is missing, empty or unreadable, because setVersionHash has
    * no fallback.
    */
   private String versionHash = "0";

   public static final String UI_PACKAGE_NAME = "com.sec.pcw";
   public static final String PLATFORM_PACKAGE_NAME = "com.samsung.android.sdk.samsunglink";
   /**
    * Package whose own assets setInstalledPlatformVersion opens through createPackageContext.
    */
   private static final String platformPackageName = PLATFORM_PACKAGE_NAME;
   private static final String PLATFORM_HASH_FILENAME = "platformVersion.txt";
   /**
    * Starts at "0", but setInstalledPlatformVersion empties both platform fields before reading,
    * so after onCreate an absent platform shows as "" rather than "0".
    */
   private String platformVersion = "0";
   private String platformHash = "0";

   /**
    * System feature name that isSLinkSystemFeatureAvailable looks for in the device's feature
    * list.
    */
   public static final String SLINK_FEATURE = "com.sec.feature.samsunglinkplatform";

   /** Sent when a server refused the stored credentials; sync managers listening for it reset. */
   public static final String ACTION_AUTH_FAILURE = ASPApplication.class.getName() + ".ACTION_AUTH_FAILURE";

   /** Asks the local device sync to take up new location data of this device's media. */
   public static final String ACTION_LOCATION_DATA_UPDATED = ASPApplication.class.getName() + ".ACTION_LOCATION_DATA_UPDATED";

   /**
    * Large memory class in megabytes, set in onCreate and used to size the image cache; it stays 0
    * if onCreate returned at one of its guards.
    */
   private int memoryClass;
   /**
    * Static count of activities between onActivityCreated and onActivityDestroyed; visible or
    * paused state does not affect it.
    */
   private static int activityCount = 0;

   /**
    * Empty until the first owner resume copies "setds" into it.
    */
   private String localDeviceSeq = "";

   /**
    * Registered in onCreate for the platform's sign-in-state broadcast; runs on every change,
    * whether the user signed in or out.
    */
   private class SignInStateChangedBroadcastReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         logger.debug("onReceive SignInStateChanged");
         // On sign-out the main preferences are cleared first, keeping the mobile-charges opt-out.
         // checkForSignOut then runs the full masterReset.
         if (!SlinkSignInUtils.getInstance(getApplicationContext()).isSignedIn()) {
            // The opt-out is read before the clear because clearSharedPreferences removes every
            // key of the file. commit() writes it back at once so the masterReset that follows
            // reads the same value.
            boolean mobileChargesNotification = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getBoolean("do_not_show_mobile_charges_notification", false);
            clearSharedPreferences(PREFERENCES_NAME);
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("do_not_show_mobile_charges_notification", mobileChargesNotification).commit();
         }
         // When signed in this returns true and does nothing else. When signed out it runs
         // masterReset and may redirect the current activity to login.
         checkForSignOut();
      }
   }

   /**
    * Binding here lets ServiceLocator lookups find the application even before onCreate; onCreate
    * binds it again later.
    */
   public ASPApplication() {
      super();
      ServiceLocator.bind(this, ASPApplication.class);
   }

   @Override
   public boolean hasSoftKey() {
      // True on devices without a hardware menu key.
      return !ViewConfiguration.get(this).hasPermanentMenuKey();
   }

   @Override
   public boolean isTablet() {
      // Tablet threshold is 580dp of smallest width: a 600dp device gives true and a 360dp phone
      // gives false.
      return getResources().getConfiguration().smallestScreenWidthDp >= 580;
   }

   /**
    * Create main application
    */
   @Override
   public void onCreate() {
      super.onCreate();

      try {
         // Used only for the log line; any failure is swallowed, so start-up carries on.
         final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
         logger.info("::onCreate: PackageInfo versionName: {} versionCode: {}", packageInfo.versionName, packageInfo.versionCode);
      } catch (final Exception e) {
         logger.info("::onCreate: Failed to get package info for logging version info");
      }

      // Non-owner users get no bindings, services or receivers. Lifecycle callbacks are never
      // registered either, because registration happens further down.
      if(!MUMUtils.isOwnner(this)) {
         Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");
         return;
      }

      // Same early exit when the platform is disabled. onActivityResumed later handles a disabled
      // platform separately, but only if this process got past this point.
      if (!SlinkSignInUtils.getInstance(this).isPlatformEnabled()) {
         Log.w(TAG, "Because the samsunglink platform is not enabled, and then exit the Samsung link.");
         return;
      }

      final long startTimeMs = System.currentTimeMillis();

      // The stored home flag decides the receivers' state on every process start. After a
      // masterReset the flag is gone, so they return to their manifest defaults.
      if (wasHome()) {
         // re-enable the interesting receivers for home mode
         enableApplicationReceivers();
      } else {
         logger.debug("Resetting receivers because wasHome == false");
         // allow all the interesting receivers to run as-is in away mode
         resetApplicationReceivers();
      }

      // Log levels are loaded before any other set-up so the guarded messages that follow obey the
      // configured levels.
      AspLogLevels.loadLogLevels(this);
      ((AndroidLoggerFactory) LoggerFactory.getILoggerFactory()).loadLogLevels(this);

      setupRemoteLogging();

      setupNotificationCanceler();

      // The three version readers run in sequence. Each catches its own errors, so a missing asset
      // does not stop onCreate.
      setVersion();
      setVersionHash();
      setInstalledPlatformVersion();

      // Called for its side effect of creating the app's external files directory; the returned
      // path is not kept. uiExit later deletes private files from that same directory.
      getExternalFilesDir(null);

      // Phone and tablet flags leave a gap: a 540dp smallest width makes both false, and only
      // below 480dp is IS_PHONE true.
      IS_TABLET = getResources().getConfiguration().smallestScreenWidthDp >= 580;
      IS_PHONE = getResources().getConfiguration().smallestScreenWidthDp < 480;
      HAS_SOFTKEY = !ViewConfiguration.get(this).hasPermanentMenuKey();
      PRELOADED_PLATFORM = isPreloadedPlatform();
      // find() matches the base-class pattern anywhere in the model string; the flag is only ever
      // set to true here, never cleared.
      if (White_Theme_Model.matcher(Build.MODEL).find()) {
         IS_WHITE_THEME_MODEL = true;
      }

      try {
         // Class.forName either returns a class or throws, so the flag becomes true exactly when
         // the player activity class is packaged. Otherwise it keeps its base-class value.
         Class<?> viewClass = Class.forName("com.bridatix.asp.ui.PlayerActivity");
         IS_EMBEDDED_PLAYER_INSTALLED = (viewClass != null);
      } catch (ClassNotFoundException cnfe) {
         // the embedded player is not part of this build
      }
      if (LOG_LEVEL.value() <= Log.DEBUG) {
         Log.d(TAG, "::onCreate::isEmbeddedPlayerInstalled: " + IS_EMBEDDED_PLAYER_INSTALLED);
      }

      // Rebinds the application; binding order matters because later constructors may look earlier
      // bindings up.
      ServiceLocator.bind(this, ASPApplication.class);
      ServiceLocator.bind(new VersionLogger(), VersionLogger.class);

      // The same LocalBroadcastManager is bound for others and passed to
      // CloudSignInReceiver.register below.
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
      ServiceLocator.bind(lbm, LocalBroadcastManager.class);

      ServiceLocator.bind(AuthInfoHelper.getInstance(), AuthInfoHelper.class);

      // Example: a large memory class of 256 gives 1024*1024*256/4 = 67,108,864 bytes (64 MB) for
      // the image cache. The multiplication happens before the division, in int arithmetic.
      memoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
      // Use 1/4th of the available memory for this memory cache.
      ImageCache imageCache = new ImageCache(1024 * 1024 * memoryClass / 4);
      ServiceLocator.bind(imageCache, ImageCache.class);

      // DataModel must be initialised before its content observer is registered and before it is
      // bound; later constructors and onActivityResumed's masterReset path use
      // DataModel.getInstance().
      DataModel.initInstance(getApplicationContext());
      DataModel.getInstance().registerContentObserver();
      ServiceLocator.bind(DataModel.getInstance(), DataModel.class);
      ServiceLocator.bind(new MFLStorageManager(getApplicationContext()), MFLStorageManager.class);

      // Logging permission is set on the instance after binding, so every holder of the bound
      // object sees it.
      AnalyticsUploaderSetting setting = new AnalyticsUploaderSetting(getApplicationContext());
      ServiceLocator.bind(setting, AnalyticsUploaderSetting.class);
      setting.setLogAllow(true);
      ServiceLocator.bind(new UploaderSetting(getApplicationContext()), UploaderSetting.class);

      NTSSettingsStorageHelper helper = new NTSSettingsStorageHelper();
      // NTSSettings is bound only when load returns an object, so lookups may find nothing.
      // clearAllSharedPreferences also unbinds it.
      NTSSettings settings = helper.load();
      if (settings != null) {
         ServiceLocator.bind(settings, NTSSettings.class);
      }

      ServiceLocator.bind(new AccessManager(this), AccessManager.class);
      ServiceLocator.bind(new LocalSyncTrigger(this), LocalSyncTrigger.class);
      ServiceLocator.bind(new MediaIndexer(this), MediaIndexer.class);
      ServiceLocator.bind(new LocationUpdateNotifier(this), LocationUpdateNotifier.class);
      ServiceLocator.bind(new MediaCache(this), MediaCache.class);
      ServiceLocator.bind(new CloudServiceManager(this), CloudServiceManager.class);
      CloudSignInReceiver.register(lbm);
      ServiceLocator.bind(new CloudLogoutService(), CloudLogoutService.class);
      ServiceLocator.bind(new CloudDeviceStorageMap(), CloudDeviceStorageMap.class);
      // FileTransferManager2 is bound under the FileTransferManager key, so lookups by the base
      // type receive this instance.
      ServiceLocator.bind(new FileTransferManager2(this, true), FileTransferManager.class);
      ServiceLocator.bind(new DeviceOnlineChecker(), DeviceOnlineChecker.class);

      // The aggregator service is started on every launch that passes the guards, not only in home
      // mode.
      startService(new Intent(this, ContentAggregatorService.class));

      // The media watcher starts only when auto upload is enabled. masterReset resets the manager,
      // which affects this check on the next start.
      AutoUploadManager aum = AutoUploadManager.getInstance(this);
      if (aum.isEnabled()) {
         startService(new Intent(this, AutoUploadMediaWatcherService.class));
      }

      // From here on the on*Activity* callbacks below receive every activity of the process.
      // Because the guards return earlier, non-owner or disabled-platform processes never get
      // them.
      registerActivityLifecycleCallbacks(this);

      ServiceLocator.bind(UpgradeManager.getInstance(), UpgradeManager.class);

      // check for sign out
      registerReceiver(new SignInStateChangedBroadcastReceiver(), new IntentFilter(
            "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED"));

      Log.d(TAG, "Password option is " + isLockSettingEnabled());

      // The player is initialised by reflection only when the player activity class was found
      // above.
      if (IS_EMBEDDED_PLAYER_INSTALLED) {
         initPlayer();
      }

      // A copy is kept so that onConfigurationChanged can diff the next configuration against it;
      // the resources' own object changes later.
      mOldConfig = new Configuration(getResources().getConfiguration());

      if (LOG_LEVEL.value() <= Log.INFO) {
         Log.i(TAG, "::onCreate:ASPApplication onCreate() DONE: " + (System.currentTimeMillis() - startTimeMs) + "ms");
      }
   }

   /**
    * Called by the media provider after it wiped and recreated its database: the aggregator is
    * started so that this device's row and media are written again.
    */
   public static void onDatabaseWiped() {
      // Static entry point: the null check covers a process where the application has not been
      // bound.
      ASPApplication app = ServiceLocator.get(ASPApplication.class);
      if (app != null) {
         app.startService(new Intent(app, ContentAggregatorService.class));
      }
   }

   /**
    * Scans every system feature and returns true on the first entry whose name equals
    * SLINK_FEATURE. Entries with a null name, which stand for OpenGL ES versions, are skipped.
    */
   public static boolean isSLinkSystemFeatureAvailable(Context context) {
      PackageManager pm = context.getPackageManager();
      FeatureInfo[] featureInfos = pm.getSystemAvailableFeatures();
      for (FeatureInfo featureInfo : featureInfos) {
         if (featureInfo.name != null && featureInfo.name.equals(SLINK_FEATURE)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public String getVersion() {
      return version;
   }

   /**
    * Reads only the first line of version.txt from the app's assets. A blank line keeps the
    * previous value. A missing file falls back to the package versionName, and to the literal
    * "1.6" if the package lookup fails; other read errors leave the value untouched.
    */
   private void setVersion() {
      try {
         InputStream versionFileStream = getAssets().open(VERSION_FILENAME);
         BufferedReader reader = new BufferedReader(new InputStreamReader(versionFileStream));
         String line;
         try {
            // The reader is closed in finally even when readLine throws, and that exception is
            // then caught below.
            line = reader.readLine();
         } finally {
            reader.close();
         }
         if (line != null && line.trim().length() > 0) {
            version = line.trim();
         }
         if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::setVersion: version (FILE): " + version);
         }
      } catch (FileNotFoundException e) {
         if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::setVersion: version file not found");
         }
         try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (LOG_LEVEL.value() <= Log.INFO) {
               Log.i(TAG, "::setVersion: version (PACKAGE): " + version);
            }
         } catch (PackageManager.NameNotFoundException e1) {
            if (LOG_LEVEL.value() <= Log.INFO) {
               Log.i(TAG, "::setVersion: package name not found");
            }
            version = "1.6";
         }
      } catch (IOException e) {
         if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::setVersion:problem reading version file");
         }
         e.printStackTrace();
      }
   }

   @Override
   public String getVersionHash() {
      return versionHash;
   }

   /**
    * Same first-line read as setVersion, from uiappVersion.txt. A missing file is also an
    * IOException here, so versionHash just stays "0".
    */
   private void setVersionHash() {
      try {
         InputStream versionFileStream = getAssets().open(VERSION_HASH_FILENAME);
         BufferedReader reader = new BufferedReader(new InputStreamReader(versionFileStream));
         String line;
         try {
            line = reader.readLine();
         } finally {
            reader.close();
         }
         if (line != null && line.trim().length() > 0) {
            versionHash = line.trim();
         }
         if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::setVersion: version (FILE): " + versionHash);
         }
      } catch (IOException e) {
         if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::setVersion:problem reading version file");
         }
         e.printStackTrace();
      }
   }

   @Override
   public String getPlatformVersion() {
      return platformVersion;
   }

   @Override
   public String getPlatformHash() {
      return platformHash;
   }

   /**
    * Reads version.txt and platformVersion.txt from the platform package's own assets. Both fields
    * are emptied first, so an absent package, which returns before any read, leaves them as "".
    */
   @Override
   public void setInstalledPlatformVersion() {
      platformVersion = "";
      platformHash = "";

      try {
         Context context;
         try {
            context = createPackageContext(platformPackageName, 0);
         } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return;
         }

         AssetManager am = context.getAssets();
         // Any failure here or below is caught by the outer handler. A failure on the first file
         // leaves both fields empty; a failure on the second keeps the version and leaves the hash
         // empty.
         InputStream versionFileStream = am.open(VERSION_FILENAME);
         BufferedReader reader = new BufferedReader(new InputStreamReader(versionFileStream));
         String line = reader.readLine();
         if (line != null && line.trim().length() > 0) {
            platformVersion = line.trim();
         }
         versionFileStream.close();

         // The second asset is opened only after the first one was read and closed successfully.
         versionFileStream = am.open(PLATFORM_HASH_FILENAME);
         reader = new BufferedReader(new InputStreamReader(versionFileStream));
         line = reader.readLine();
         if (line != null && line.trim().length() > 0) {
            platformHash = line.trim();
         }
         versionFileStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void setupNotificationCanceler() {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      /*
       * To clean the previous NOTIFICATION
       */
      try {
         // cancelAll removes every notification this app posted before start-up; a failure is only
         // logged.
         manager.cancelAll();
      } catch (Exception e) {
         Log.d(TAG, "setupNotificationCanceler - Exception : " + e);
      }
      // The canceler shares the same NotificationManager and is registered after the clean-up.
      CrashNotificationCanceler crashNotificationCanceler = new CrashNotificationCanceler(manager);
      crashNotificationCanceler.register();
   }

   private void setupRemoteLogging() {
      if (AspLogLevels.BUGSENSE_LOGGING) {
         try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (StringUtils.isNotEmpty(version)) {
               if (!version.equals("1.5")) {
                  if (bugSenseEnable) {
                     // remote crash reporting is not configured
                  }
               }
            }
         } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
               Log.e(TAG, "::onCreate:Could not get application version");
            }
         }
      }

      // A CrashLogger is registered only when AspLogLevels enables saving logs on crash; the
      // version lookup that follows only logs on failure.
      if (AspLogLevels.SAVE_LOG_ON_CRASH) {
         new CrashLogger().register();
         try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (StringUtils.isNotEmpty(version)) {
               if (!version.equals("1.5")) {
                  if (bugSenseEnable) {
                     // remote crash reporting is not configured
                  }
               }
            }
         } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
               Log.e(TAG, "::setupRemoteLogging:" + e.getMessage());
            }
         }
      }
   }

   @Override
   public void masterReset() {
      if (LOG_LEVEL.value() <= Log.INFO) {
         Log.i(TAG, "::masterReset:ASPApplication master reset called");
      }
      try {
         // A failure to clear cookies is logged, and the reset continues.
         HttpHelper.getInstance().clearCookies();
      } catch (Exception e) {
         if (LOG_LEVEL.value() <= Log.WARN) {
            Log.w(TAG, "::masterReset:Trouble clearing http cookies", e);
         }
      }
      clearCaches();
      AutoUploadManager.getInstance(this).reset();
      // After this the managed receivers stay at their manifest defaults until goHome enables them
      // again.
      resetApplicationReceivers();

      // The opt-out is read before the wipe and written back afterwards with commit(), so it is
      // the one user choice that survives a reset.
      boolean mobileChargesNotification
              = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("do_not_show_mobile_charges_notification", false);
      clearAllSharedPreferences();
      getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
              .putBoolean("do_not_show_mobile_charges_notification", mobileChargesNotification).commit();

      // getSharedPreferences() opens the same PREFERENCES_NAME file, so the reset flag lands in
      // the freshly cleared main file next to the restored opt-out.
      SharedPreferences pref = getSharedPreferences();
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean(PREFERENCES_KEY_MASTER_RESET_BY_USER, true);
      editor.commit();

      IDataModel dataModel = DataModel.getInstance();
      // The all-devices entry has its own sort order, reset before each individual device's.
      dataModel.getAllDevicesDevice().resetSortOrder();
      for (IDevice device : dataModel.getDevices()) {
         device.resetSortOrder();
      }

      if (LOG_LEVEL.value() <= Log.INFO) {
         Log.i(TAG, "::masterReset:ASPApplication master reset finished");
      }
   }

   @Override
   public void clearCaches() {
      // clear cached images
      try {
         // If onCreate returned early, no ImageCache is bound. The resulting failure is caught and
         // logged like any other.
         ImageCache imageCache = ServiceLocator.get(ImageCache.class);
         imageCache.clearCaches();
      } catch (Exception e) {
         if (LOG_LEVEL.value() <= Log.WARN) {
            Log.w(TAG, "::clearCaches:Trouble clearing ImageCache", e);
         }
      }
   }

   /**
    * Clears five preference files by name; each clear is separately guarded, so one failure does
    * not stop the others.
    */
   private void clearAllSharedPreferences() {
      clearSharedPreferences(PREFERENCES_NAME);
      clearSharedPreferences("cloudStorageTypes");
      clearSharedPreferences(LEGACY_PUSH_PREFERENCE);
      clearSharedPreferences("ntsSettings");
      clearSharedPreferences(SET_DEVICE_PREFERENCES_NAME);
      // Need to manually unbind NTS Settings
      ServiceLocator.unbind(NTSSettings.class);
   }

   private void clearSharedPreferences(String prefName) {
      try {
         SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
         // apply() clears the in-memory copy at once and writes to disk in the background, so
         // reads in this process right after see an empty file.
         prefs.edit().clear().apply();
      } catch (Exception e) {
         if (LOG_LEVEL.value() <= Log.WARN) {
            Log.w(TAG, "::clearSharedPreferences:Trouble clearing preferences for " + prefName, e);
         }
      }
   }

   /**
    * Non-null only between an owner activity's resume and its pause; checkForSignOut uses it to
    * decide whether to redirect to login.
    */
   private Activity mCurrentActivity = null;
   private boolean mIsDebugMode;
   /**
    * Created lazily by showDialog and dismissDialog, and dropped by uiExit; every use checks it
    * for null.
    */
   private DialogManager mDialogManager;

   /**
    * Null only when onCreate returned before the snapshot; onConfigurationChanged checks for that.
    */
   private Configuration mOldConfig;

   @Override
   public void onActivityPaused(Activity activity) {
      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onActivityPaused: activity is - " + activity);
      }

      mCurrentActivity = null;

      if (mDialogManager != null) {
         mDialogManager.dismissDialog(null, false);
      }
   }

   @Override
   public void onActivityResumed(Activity activity) {
      if (!MUMUtils.isOwnner(this)) {
         Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");
         return;
      }

      mCurrentActivity = activity;
      // The GUID is read only for the debug log line.
      final String guid = getSharedPreferences().getString("GUID", "");
      // localDeviceSeq is refreshed from the set-device file on every resume, and becomes "" once
      // masterReset has cleared that file.
      setLocalDeviceSeq(getSharedPreferences(SET_DEVICE_PREFERENCES_NAME, Context.MODE_PRIVATE).getString("setds", ""));
      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onActivityResumed: activity is - " + activity + ", guid=" + guid);
      }

      // An installed but disabled platform replaces whatever activity resumed with the
      // mobile-charges screen in a new, cleared task. The instanceof check stops that screen from
      // finishing and restarting itself in a loop.
      if (isInstalledPlatform() && !SlinkSignInUtils.getInstance(this).isPlatformEnabled()) {

         if (!(activity instanceof MobileChargesNotificationActivity)) {
            activity.finish();

            final Intent showMobileChargesActivityIntent = new Intent(this, MobileChargesNotificationActivity.class);
            showMobileChargesActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(showMobileChargesActivityIntent);
         }
      } else if (checkForSignOut()) {
         if (mDialogManager != null) {
            mDialogManager.showNextDialogDelayed();
         }
         // Same create-and-bind-if-missing step as in onActivityCreated, so whichever callback
         // runs first creates the single shared manager.
         DLNADeviceListSyncManager dlsm = ServiceLocator.get(DLNADeviceListSyncManager.class);
         if (dlsm == null) {
            dlsm = new DLNADeviceListSyncManager(getApplicationContext());
            ServiceLocator.bind(dlsm, DLNADeviceListSyncManager.class);
         }
         if (!dlsm.isStarted()) {
            dlsm.start(new Intent());
         }
      }
   }

   /**
    * True when the package manager knows the platform package; a lookup failure means not
    * installed.
    */
   private boolean isInstalledPlatform() {
      boolean installed = false;
      try {
         final PackageInfo packageInfo = getPackageManager().getPackageInfo(PLATFORM_PACKAGE_NAME, 0);
         installed = (packageInfo != null);
      } catch (PackageManager.NameNotFoundException e) {
         installed = false;
      }
      return installed;
   }

   /**
    * Tests the FLAG_SYSTEM bit of the platform's ApplicationInfo, so only a system-image install
    * counts as preloaded; a missing package gives false.
    */
   private boolean isPreloadedPlatform() {
      boolean preloaded = false;
      try {

         ApplicationInfo appinfo = getPackageManager().getApplicationInfo(PLATFORM_PACKAGE_NAME, PackageManager.GET_META_DATA);
         Log.d(TAG, "package Name - " + appinfo.packageName + "  :: SYSTEM_FLAG - " + (appinfo.flags & ApplicationInfo.FLAG_SYSTEM));

         if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
            preloaded = true;
            Log.d(TAG, PLATFORM_PACKAGE_NAME + " is preloaded");
         } else {
            preloaded = false;
            Log.d(TAG, PLATFORM_PACKAGE_NAME + " is not preloaded");
         }
      } catch (PackageManager.NameNotFoundException e) {
         preloaded = false;
      }
      return preloaded;
   }

   /**
    * Returns true when signed in. Otherwise it runs masterReset and redirects to login, unless
    * there is no current activity (for example when the receiver fires while nothing is resumed)
    * or the current one is one of the exempt screens listed.
    */
   private boolean checkForSignOut() {
      boolean signedin = true;

      if (!SlinkSignInUtils.getInstance(this).isSignedIn()) {
         masterReset();

         if (mCurrentActivity != null && !(mCurrentActivity instanceof LoginActivity)
               && !(mCurrentActivity instanceof MobileChargesNotificationActivity)
               && !(mCurrentActivity instanceof AttachmentActivity)
               && !(mCurrentActivity instanceof AutoUploadActivity)
               && !(mCurrentActivity instanceof AutoUploadActivityHS)
               && !(mCurrentActivity instanceof HomeSyncSupportActivity)
               && !(mCurrentActivity instanceof UpgradeActivity)
               && !(mCurrentActivity instanceof ShareViaSupportActivity)) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
               Log.d(TAG, "::onActivityResumed: no token, sending to login activity");
            }
            final Intent showLoginActivityIntent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK makes the login screen the only activity of its task, since
            // this is started from the application context.
            showLoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(showLoginActivityIntent);
         }

         signedin = false;
      }
      return signedin;
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onActivityCreated: activity is - " + activity);
      }

      // Counted before the sync check, so the first created activity already sees a count of 1.
      activityCount++;

      DLNADeviceListSyncManager dlsm = ServiceLocator.get(DLNADeviceListSyncManager.class);
      if (dlsm == null) {
         dlsm = new DLNADeviceListSyncManager(getApplicationContext());
         ServiceLocator.bind(dlsm, DLNADeviceListSyncManager.class);
      }

      // && binds tighter than ||. A count of 1 always starts the sync; a count of 3 starts it only
      // if it is not already running.
      if (1 == getActivityCount() || !dlsm.isStarted() && 1 <= getActivityCount()) {
         dlsm.start(new Intent());
      }
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onActivityDestroyed: activity is - " + activity);
      }

      activityCount--;

      // Only the destruction of the last counted activity stops the sync; the manager stays bound
      // and is restarted by the next create or resume.
      if (getActivityCount() == 0) {
         DLNADeviceListSyncManager dlsm = ServiceLocator.get(DLNADeviceListSyncManager.class);
         if (dlsm != null) {
            dlsm.stop(null);
         }
      }
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onActivitySaveInstanceState: activity is - " + activity);
      }
   }

   @Override
   public void onActivityStarted(Activity activity) {
      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onActivityStarted: activity is - " + activity);
      }
   }

   @Override
   public void onActivityStopped(Activity activity) {
      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onActivityStopped: activity is - " + activity);
      }

      // Only logs for non-owner users; nothing is stopped here.
      if(!MUMUtils.isOwnner(this)) {
         Log.d(TAG, "Because the user is a guest, and then exit the Samsung link.");
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      if (LOG_LEVEL.canLog(Log.DEBUG)) {
         Log.d(TAG, "::onConfigurationChanged: (old)" + mOldConfig);
         Log.d(TAG, "::onConfigurationChanged: (new)" + newConfig + ", currentActivity: " + mCurrentActivity);
      }

      if (IS_EMBEDDED_PLAYER_INSTALLED) {
         // The controller is looked up by class name. With the player installed, a mini player
         // that is showing is redisplayed, on L or later after hiding it first.
         final IPlayerController playerController = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");
         final IPCNotificationMiniPlayer miniPlayer = playerController.getNotificationMiniPlayer();
         if (miniPlayer != null && miniPlayer.isDisplayed()) {
            if (UiUtils.isLOrLater()) {
               miniPlayer.hidePlayer();
            }
            miniPlayer.showPlayer();
         }
      }

      // process only LocaleChanged
      if (mOldConfig != null && ActivityInfo.CONFIG_LOCALE == (newConfig.diff(mOldConfig) & ActivityInfo.CONFIG_LOCALE)) {
         if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "::onConfigurationChanged: locale changed or previous status is empty");
         }
         if (isLockSettingEnabled()) {
            // The UI context is told about the locale change only while the lock setting is
            // enabled.
            UIContext.getInstance().mLocaleChanged = true;
         }
         if (mDialogManager != null) {
            mDialogManager.reload();
         }
      }

      // The snapshot is replaced on every call, so each diff compares against the previous
      // configuration and not the one from start-up.
      mOldConfig = new Configuration(newConfig);
   }

   @Override
   public void uiExit() {
      // Assumes DataModel is bound; on exit it drops the UI context, resets debug mode and throws
      // away all queued dialogs with their manager.
      DataModel dataModel = ServiceLocator.get(DataModel.class);
      dataModel.removeUIContext();
      mIsDebugMode = false;

      if (mDialogManager != null) {
         mDialogManager.clearAllDialogs();
         mDialogManager = null;
      }

      // Deletes private files from the external files directory that onCreate created.
      AspFileUtils.deletePrivateFile(getExternalFilesDir(null));

      Intent broadcastIntent = new Intent("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.BROADCAST_SAMSUNG_LINK_EXITED");
      // Sent through sendBroadcast and not LocalBroadcastManager, so receivers outside this
      // process can see the exit.
      sendBroadcast(broadcastIntent);
   }

   @Override
   public boolean isDebugMode() {
      return mIsDebugMode;
   }

   @Override
   public void setDebugMode(boolean debugMode) {
      mIsDebugMode = debugMode;
   }

   @Override
   public Activity getCurrentActivity() {
      return mCurrentActivity;
   }

   @Override
   public String getStringChinaFriendly(int id) {
      SharedPreferences prefs = getSharedPreferences();
      boolean isChinese = prefs.getBoolean("chinaCSC", false);
      boolean didSetPreferenceYet = prefs.contains("chinaCSC");
      if (!didSetPreferenceYet) {
         String regionCode = UtilityPlugin.getSalesCodeRegion();
         if ("cn".equalsIgnoreCase(regionCode)) {
            isChinese = true;
         } else {
            isChinese = false;
         }
      }
      String wtf = getString(id);
      if (isChinese) {
         wtf = wtf.replace("Wi-Fi", "WLAN");
         wtf = wtf.replace("link.samsung.com", "link.samsung.cn");
      }
      return wtf;
   }

   @Override
   public String getStringChinaFriendly(int id, Object... formatArgs) {
      SharedPreferences prefs = getSharedPreferences();
      boolean isChinese = prefs.getBoolean("chinaCSC", false);
      String wtf = getString(id, formatArgs);
      if (isChinese) {
         wtf = wtf.replace("Wi-Fi", "WLAN");
         wtf = wtf.replace("link.samsung.com", "link.samsung.cn");
      }
      return wtf;
   }

   @Override
   public String getLocalDeviceSeq() {
      return localDeviceSeq;
   }

   @Override
   public void setLocalDeviceSeq(String localDeviceSeq) {
      this.localDeviceSeq = localDeviceSeq;
   }

   @Override
   public void onTrimMemory(int level) {
      super.onTrimMemory(level);

      // Maps trim levels to a fraction for the image cache: RUNNING_LOW 0.90, RUNNING_CRITICAL and
      // BACKGROUND 0.75, MODERATE 0.50, COMPLETE 0. Any other level, such as UI_HIDDEN, keeps 1.0
      // and trims nothing.
      ImageCache imageCache = ServiceLocator.get(ImageCache.class);
      if (imageCache != null) {
         float targetSize = 1.0f;
         switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
               targetSize = 0.90f;
               break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
               targetSize = 0.75f;
               break;
            case TRIM_MEMORY_BACKGROUND:
               targetSize = 0.75f;
               break;
            case TRIM_MEMORY_MODERATE:
               targetSize = 0.50f;
               break;
            case TRIM_MEMORY_COMPLETE:
               targetSize = 0f;
               break;
            default:
               break;
         }

         // Only a fraction below 1.0 reaches trimToSize, so unmapped levels leave the cache alone.
         if (targetSize < 1.0f) {
            imageCache.trimToSize(targetSize);
         }
      }
   }

   @Override
   @Deprecated
   public void showDialog(final Dialog dialog) {
      // Delegates with no dismiss listener.
      showDialog(dialog, null);
   }

   @Override
   @Deprecated
   public void showDialog(final Dialog dialog, final DialogInterface.OnDismissListener listener) {
      // The manager is created on first use, so dialogs can be queued before any resume calls
      // showNextDialogDelayed.
      if (mDialogManager == null) {
         mDialogManager = new DialogManager();
      }
      mDialogManager.showDialog(dialog, listener);
   }

   @Override
   @Deprecated
   public void dismissDialog(final Dialog dialog) {
      // Also creates the manager on first use, so a dismiss issued before any show still reaches a
      // manager.
      if (mDialogManager == null) {
         mDialogManager = new DialogManager();
      }
      if (mDialogManager != null) {
         mDialogManager.dismissDialog(dialog, true);
      }
   }

   @Override
   public void goHome() {
      SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      // Only the first call after a reset saves the home flag, enables receivers and starts the
      // aggregator service. The web server start and the broadcasts below go out on every call.
      if (!pref.getBoolean(LoginActivity.WAS_HOME_PREF_KEY, false)) {
         SharedPreferences.Editor edit = pref.edit();
         edit.putBoolean(LoginActivity.WAS_HOME_PREF_KEY, true);
         edit.commit();

         // re-enable the interesting receivers for home mode
         enableApplicationReceivers();

         startService(new Intent(this, ContentAggregatorService.class));
      }
      startService(new Intent(this, ServerService.class));
      Intent intent = new Intent(BROADCAST_GO_HOME);
      intent.putExtra("REFRESH_FROM_KEY", 7);
      ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);

      final ComponentName cn = new ComponentName("com.sec.android.app.videoplayer",
            "com.sec.android.app.videoplayer.slink.SCSCoreInitService");
      final Intent i = new Intent("android.intent.action.MAIN").setComponent(cn);
      startService(i);

      Intent broadcastIntent = new Intent("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.BROADCAST_SAMSUNG_LINK_STARTED");
      getApplicationContext().sendBroadcast(broadcastIntent);

      AutoUploadManager aum = AutoUploadManager.getInstance(this);
      // The minimum date-taken notification is updated only while it is still the epoch value
      // Date(0); after that goHome leaves it alone.
      if (aum.getMinDateTakenNotification().equals(new Date(0))) {
         aum.updateMinDateTakenNotification();
      }
   }

   @Override
   public String getGUID() {
      // Returns "" when no GUID is stored, for example after masterReset.
      return getSharedPreferences().getString("GUID", "");
   }

   @Override
   public boolean wasHome() {
      // Reads the flag that goHome sets. Because masterReset clears it, the next onCreate resets
      // the receivers.
      SharedPreferences pref = getSharedPreferences();
      return pref.getBoolean(LoginActivity.WAS_HOME_PREF_KEY, false);
   }

   /**
    * Looked up by reflection on WindowManager.LayoutParams, with null passed as the default for
    * platforms without this private field.
    */
   public static final Integer PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION = ReflectionUtils.getConstant(WindowManager.LayoutParams.class,
         "PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION", (Integer) null);

   @Override
   public SharedPreferences getSharedPreferences() {
      return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
   }

   /**
    * Whether the lock setting stored under "lad" is enabled.
    */
   @Override
   public boolean isLockSettingEnabled() {
      boolean enabled = false;
      // The stored string, or its default, goes through NativeCall.decryptNativeAESUrl and
      // Boolean.parseBoolean. Only a case-insensitive "true" counts as disabled, so a null or any
      // other result reports the lock as enabled.
      SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
      if (pref != null) {
         String config = pref.getString("lad", "_K5El8z-CBDIPKe6RLjHYQ");
         enabled = !Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(config));
      }
      return enabled;
   }

   @Override
   public boolean isNScreenSupport() {
      return false;
   }

   @Override
   public int getMemoryClass() {
      return memoryClass;
   }

   /**
    * Meta-data key; receivers declaring it in the manifest are skipped by
    * setApplicationReceiversEnabledState.
    */
   private static final String DONT_MANAGE_RECEIVER = "com.bridatix.asp.ASPApplication.DONT_MANAGE_RECEIVER";

   /**
    * When we transition from away_mode to home_mode, re-enable those receivers in interesting receivers enabled
    */
   private void enableApplicationReceivers() {
      setApplicationReceiversEnabledState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
   }

   /**
    * When we transition from home_mode to away_mode, return the managed receivers to their manifest default state
    */
   private void resetApplicationReceivers() {
      setApplicationReceiversEnabledState(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
   }

   /**
    * Adjusts the enabled state of the manifest declared receivers: 1. grab the declared receivers (including disabled
    * ones) from the manifest 2. examine the metadata of each receiver to see if it should be managed
    * 
    * @param receiverState one of:
    *           {@link PackageManager#COMPONENT_ENABLED_STATE_DEFAULT
    *           PackageManager.COMPONENT_ENABLED_STATE_DEFAULT},
    *           {@link PackageManager#COMPONENT_ENABLED_STATE_ENABLED
    *           PackageManager.COMPONENT_ENABLED_STATE_ENABLED}, {@link PackageManager#COMPONENT_ENABLED_STATE_DISABLED
    *           PackageManager.COMPONENT_ENABLED_STATE_DISABLED}, or
    *           {@link PackageManager#COMPONENT_ENABLED_STATE_DISABLED_USER
    *           PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER}
    */
   private void setApplicationReceiversEnabledState(int receiverState) {
      logger.info("::setApplicationReceiversEnabledState: entered with state = " + receiverState);

      PackageManager pm = getPackageManager();

      PackageInfo packageInfo = null;
      try {
         // GET_DISABLED_COMPONENTS lists receivers that are currently disabled too, so they can be
         // enabled again; GET_META_DATA fills ai.metaData for the skip test.
         packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA
               | PackageManager.GET_DISABLED_COMPONENTS);
      } catch (PackageManager.NameNotFoundException e) {
         logger.error("Failed to find our app's package: {}", getPackageName());
      }

      if (packageInfo != null && packageInfo.receivers != null) {
         for (ActivityInfo ai : packageInfo.receivers) {
            if (shouldManageReceiverEnabledState(ai)) {
               ComponentName componentName = new ComponentName(this, ai.name);
               // DONT_KILL_APP applies the new state without the system stopping this running
               // process.
               pm.setComponentEnabledSetting(componentName, receiverState, PackageManager.DONT_KILL_APP);
            }
         }
      } else {
         logger.error("::setApplicationReceiversEnabledState: Quitting without setting enabled state. No receivers found.");
      }
   }

   private boolean shouldManageReceiverEnabledState(ActivityInfo ai) {
      // A receiver with no meta-data at all is managed; only an explicit DONT_MANAGE_RECEIVER key
      // excludes it.
      return ai.metaData == null || !ai.metaData.containsKey(DONT_MANAGE_RECEIVER);
   }

   @Override
   public int getActivityCount() {
      return activityCount;
   }

   private void initPlayer() {
      try {
         // initializePlayer is looked up and invoked as a static method (null receiver). Any
         // failure in lookup or in the call is logged, and start-up continues without it.
         Class<?> playerSetup = Class.forName("com.bridatix.asp.player.PlayerSetup");
         Method initPlayer = playerSetup.getMethod("initializePlayer");
         initPlayer.invoke(null);
      } catch (Exception e) {
         if (LOG_LEVEL.value() <= Log.ERROR) {
            Log.e(TAG, "::initPlayer: failed", e);
         }
      }
   }

   public static String SSTREAM_LANDING_CONTENT = null;
   /**
    * Created with the no-argument constructor, so it uses the looper of the thread that loads this
    * class. Any message it handles clears SSTREAM_LANDING_CONTENT and drops queued messages with
    * what 0.
    */
   public static Handler sstreamHandler = new Handler() {
      @Override
      public void handleMessage(Message message) {

         SSTREAM_LANDING_CONTENT = null;
         sstreamHandler.removeMessages(0);
      }
   };

   /**
    * Starts true and is overwritten from isPreloadedPlatform in onCreate; it stays true when
    * onCreate returns at one of its guards.
    */
   public static boolean PRELOADED_PLATFORM = true;
}
