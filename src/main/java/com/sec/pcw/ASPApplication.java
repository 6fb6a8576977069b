/*
 * Application subclass that sets up process-wide state at startup and then follows each activity
 * through lifecycle callbacks it registers on itself. onCreate loads log levels, resolves the
 * version string, records screen-size flags and the memory class, and binds this instance into
 * ServiceLocator so static helpers can reach it without a Context. The resumed and paused
 * callbacks keep mCurrentActivity pointing at the foreground activity and drive the lazily built
 * DialogManager, showing queued dialogs on resume and dismissing them on pause. Created and
 * destroyed callbacks keep a static count of live activities, and a locale change makes the dialog
 * manager reload.
 */
package com.sec.pcw;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ASPApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @SuppressWarnings("unused")
    private static final String TAG = "mfl_eos_" + ASPApplication.class.getSimpleName();

    public static final boolean PRODUCTION_BUILD = true;

    public static final String PREFERENCES_NAME = "asp_pref_15";
    public static final String SET_DEVICE_PREFERENCES_NAME = "asp_set_15";
    private static final String VERSION_FILENAME = "version.txt";

    /**
     * Holds the same object as AspLogLevels.LOGLEVEL_GENERAL, not a copy, so the levels loaded in
     * onCreate also govern the logging gated on this field.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private Configuration mOldConfig;
    private boolean mIsDebugMode;
    private String localDeviceSeq = "";
    /**
     * Stays "0" if the version asset's first line is empty or blank, or if reading the asset fails
     * with an error other than file-not-found.
     */
    private String version = "0";
    private int memoryClass;
    /**
     * Set on resume and cleared on pause, so it is null whenever no activity is in the resumed
     * state.
     */
    private Activity mCurrentActivity;
    /**
     * Created lazily by showDialog or dismissDialog only, which is why each lifecycle callback
     * null-checks it before use.
     */
    private DialogManager mDialogManager;

    /**
     * Static count, incremented on each activity creation and decremented on each destruction;
     * only activities created after the callbacks are registered in onCreate are counted.
     */
    private static int activityCount = 0;
    public static boolean HAS_SOFTKEY = false;
    public static boolean IS_TABLET = false;
    public static boolean IS_PHONE = false;
    
    public boolean isTablet() {
        // Same 580dp threshold as IS_TABLET, but read from the current configuration on every call
        // rather than once at startup.
        int screenSize = getResources().getConfiguration().smallestScreenWidthDp; 
        if (screenSize >= 580) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.i(TAG, "::onCreate: PackageInfo" + " versionName:" + pInfo.versionName + " versionCode:" + pInfo.versionCode);
        } catch (Exception e) {
            Log.i(TAG, "::onCreate: Failed to get package info for logging version info");
        }

        // Load log levels for all log classes
        AspLogLevels.loadLogLevels(this);

        // Must follow loadLogLevels: setVersion gates its logging on LOG_LEVEL, which is the
        // general level object just loaded.
        setVersion();

        // Called only for its side effect; the returned directory is discarded.
        getExternalFilesDir(null);
        // The two thresholds leave a gap: a smallest width of 600dp gives tablet, 360dp gives
        // phone, and 520dp gives neither flag.
        IS_TABLET = (getResources().getConfiguration().smallestScreenWidthDp >= 580);
        IS_PHONE = (getResources().getConfiguration().smallestScreenWidthDp >= 480 ? false : true);
        // Per-app heap limit in megabytes as reported by ActivityManager, cached once for
        // getMemoryClass.
        memoryClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();

        // Registers this instance under its class so code without a Context, such as
        // AspCommonUtils, can fetch it with ServiceLocator.get.
        ServiceLocator.bind(this, ASPApplication.class);

        // Registered last, so activity counting and current-activity tracking start only after the
        // setup above has finished.
        registerActivityLifecycleCallbacks(this);
    }

    public String getVersion() {
        return version;
    }

    /**
     * Resolves the version in order: the first line of the version.txt asset, then the package
     * versionName if the asset is missing, then the literal "1.6" if the package lookup also
     * fails.
     */
    private void setVersion() {
        InputStream is;
        try {
            is = getAssets().open(VERSION_FILENAME);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String tempVersion = br.readLine();
            // A first line of "  2.1  " yields "2.1"; a null, empty or all-blank line leaves the
            // previous value in place.
            if (tempVersion != null && tempVersion.trim().length() > 0) {
                version = tempVersion.trim();
            }

            if (LOG_LEVEL.value() <= android.util.Log.INFO) {
                Log.i(TAG, "::setVersion: version (FILE): " + version);
            }

        } catch (FileNotFoundException e) {
            if (LOG_LEVEL.value() <= android.util.Log.INFO) {
                Log.i(TAG, "::setVersion: version file not found");
            }
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
                if (LOG_LEVEL.value() <= android.util.Log.INFO) {
                    Log.i(TAG, "::setVersion: version (PACKAGE): " + version);
                }
            } catch (PackageManager.NameNotFoundException e1) {
                if (LOG_LEVEL.value() <= android.util.Log.INFO) {
                    Log.i(TAG, "::setVersion: package name not found");
                }
                version = "1.6";
            }
        } catch (IOException e) {
            if (LOG_LEVEL.value() <= android.util.Log.INFO) {
                Log.i(TAG, "::setVersion:problem reading version file");
            }
            Log.e(TAG, "IOException", e);
        }
    }

    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    public void setDebugMode(boolean isDebugMode) {
        this.mIsDebugMode = isDebugMode;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public String getLocalDeviceSeq() {
        return localDeviceSeq;
    }

    public void setLocalDeviceSeq(String localDeviceSeq) {
        this.localDeviceSeq = localDeviceSeq;
    }

    public String getGUID() {
        // Returns the empty string when no GUID has been stored in the main preference file.
        return getSharedPreferences().getString("GUID", "");
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    public boolean isNScreenSupport() {
        return false;
    }

    public int getMemoryClass() {
        return memoryClass;
    }

    public static int getActivityCount() {
        return activityCount;
    }
    
    // Variable to track - did application creation abort not continuing further
    private static boolean mAppCreationAborted = false;
    
    public static boolean wasAppCreationAborted() {
        return  mAppCreationAborted;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
            Log.d(TAG, "::onActivityPaused: activity is - " + activity);
        }
        // reset the activity
        mCurrentActivity = null;
        // Runs on every pause right after the current activity is cleared, passing a null dialog
        // with false.
        if (mDialogManager != null) {
            mDialogManager.dismissDialog(null, false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
        
        // Dialog display is skipped while mAppCreationAborted is set, although the resumed
        // activity is still recorded above.
        if (mAppCreationAborted == false) {
            String guid = getSharedPreferences().getString("GUID", "");
            if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
                Log.d(TAG, "::onActivityResumed: activity is - " + activity + ", guid=" + guid);
            }
            if (mDialogManager != null) {
                mDialogManager.showNextDialogDelayed();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
            Log.d(TAG, "::onActivityCreated: activity is - " + activity);
        }
        activityCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
            Log.d(TAG, "::onActivityDestroyed: activity is - " + activity);
        }
        activityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
            Log.d(TAG, "::onActivitySaveInstanceState: activity is - " + activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
            Log.d(TAG, "::onActivityStarted: activity is - " + activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
            Log.d(TAG, "::onActivityStopped: activity is - " + activity);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
            Log.d(TAG, "::onConfigurationChanged: (old)" + mOldConfig);
            Log.d(TAG, "::onConfigurationChanged: (new)" + newConfig + ", currentActivity: " + mCurrentActivity);
        }

        // Reloads when no snapshot exists yet (first change seen) or when the locale bit is
        // present in the diff against the last snapshot; a change such as orientation alone does
        // not reload.
        if (mOldConfig == null || (Configuration.CONFIG_LOCALE & newConfig.diff(mOldConfig)) == Configuration.CONFIG_LOCALE) {
            if (LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
                Log.d(TAG, "::onConfigurationChanged: locale changed or previous status is empty");
            }
            if (mDialogManager != null) {
                mDialogManager.reload();
            }
        }
        // Copied rather than kept by reference, so the next diff compares against this snapshot
        // and not a later-mutated object.
        mOldConfig = new Configuration(newConfig);
    }

    @Deprecated
    public void showDialog(Dialog dialog) {
        showDialog(dialog, null);
    }

    @Deprecated
    public void showDialog(Dialog dialog, DialogInterface.OnDismissListener listener) {
        // Creates the manager on first use; until this happens the lifecycle callbacks skip all
        // dialog handling.
        if (mDialogManager == null) {
            mDialogManager = new DialogManager();
        }
        mDialogManager.showDialog(dialog, listener);
    }

    @Deprecated
    public void dismissDialog(Dialog dialog) {
        if (mDialogManager == null) {
            mDialogManager = new DialogManager();
        }
        if (mDialogManager != null) {
            // Passes true here, whereas the pause handler passes false with a null dialog.
            mDialogManager.dismissDialog(dialog, true);
        }
    }
}
