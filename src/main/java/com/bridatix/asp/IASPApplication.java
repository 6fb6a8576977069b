/*
 * Declares, as abstract methods, the application services that other code reaches through the
 * lookup, and holds static flags describing the device. Because the class implements
 * ActivityLifecycleCallbacks but stays abstract, the concrete subclass must supply those callbacks
 * too. The two static constants are fixed at class load, one by a compiled pattern and one by a
 * reflective read.
 */
package com.bridatix.asp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.bridatix.asp.common.util.ReflectionUtils;

import java.util.regex.Pattern;

/**
 * The application's services as other parts see them (looked up as
 * {@code ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")}), and the screen
 * facts that ASPApplication.onCreate works out once.
 */
public abstract class IASPApplication extends Application implements Application.ActivityLifecycleCallbacks {

   /**
    * Public, non-final and written without synchronization; nothing in this class assigns these
    * flags, so readers see false until other code sets them.
    */
   public static boolean IS_TABLET = false;
   public static boolean IS_PHONE = false;
   public static boolean HAS_SOFTKEY = false;
   public static boolean IS_WHITE_THEME_MODEL = false;
   /**
    * Like the flags above, this starts false and only other code changes it.
    */
   public static boolean IS_EMBEDDED_PLAYER_INSTALLED = false;

   /** Models that use the white theme; no model list ships with this build, so it matches none. */
   public static final Pattern White_Theme_Model = Pattern.compile("(?!)");

   /** Null where WindowManager.LayoutParams has no such field (stock Android). */
   public static final Integer PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION = ReflectionUtils.getConstant(WindowManager.LayoutParams.class,
         "PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION", (Integer) null);

   public abstract boolean hasSoftKey();

   public abstract boolean isTablet();

   public abstract String getVersion();

   public abstract String getVersionHash();

   public abstract String getPlatformVersion();

   public abstract String getPlatformHash();

   public abstract void setInstalledPlatformVersion();

   public abstract void masterReset();

   public abstract void clearCaches();

   public abstract void uiExit();

   public abstract boolean isDebugMode();

   public abstract void setDebugMode(boolean debugMode);

   /**
    * Declared abstract, so what it returns when no activity is shown depends on the subclass.
    */
   public abstract Activity getCurrentActivity();

   public abstract String getStringChinaFriendly(int id);

   public abstract String getStringChinaFriendly(int id, Object... formatArgs);

   public abstract String getLocalDeviceSeq();

   public abstract void setLocalDeviceSeq(String localDeviceSeq);

   public abstract void showDialog(Dialog dialog);

   public abstract void showDialog(Dialog dialog, DialogInterface.OnDismissListener listener);

   public abstract void dismissDialog(Dialog dialog);

   public abstract void goHome();

   public abstract String getGUID();

   public abstract boolean wasHome();

   /**
    * No-argument overload, distinct from Context.getSharedPreferences(String, int), which takes a
    * name and a mode.
    */
   public abstract SharedPreferences getSharedPreferences();

   public abstract boolean isLockSettingEnabled();

   public abstract boolean isNScreenSupport();

   public abstract int getMemoryClass();

   /**
    * Declared alongside the lifecycle callbacks this class implements; the count is kept by the
    * subclass.
    */
   public abstract int getActivityCount();
}
