/*
 * Static helpers that reach the running application through ServiceLocator rather than a Context
 * parameter, so they need ASPApplication.onCreate to have bound it first. One compares the current
 * time with a fixed end-of-service date, one checks whether a package is installed as a system or
 * updated system app, and one clears the app's data directory except lib, shared_prefs and files,
 * using the recursive deleteFile.
 */
package com.sec.pcw;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility functions
 * 
 */
public class AspCommonUtils {
    
    private static final String TAG = "mfl_eos_AspCommonUtils";
    
    //Slink End Of Service(EOS) Date
    private static final String SAMSUNG_LINK_END_OF_SERVICE_DATE = "2016-10-31";
    
    /**
     * isSlinkEndOfService() check if Slink is in end of service or not
     */
    public static boolean isSlinkEndOfService() {
        // The constant is parsed at midnight in the default time zone, so the check turns true
        // from the first instant after that midnight, not at the end of that day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dEOSdate = null;
        boolean isEndOfService = false;
        try {
            dEOSdate = simpleDateFormat.parse(SAMSUNG_LINK_END_OF_SERVICE_DATE);
            Log.v(TAG, "::isSlinkEndOfService() eosDate:" + dEOSdate + " today's date:" + (new Date()));
        } catch (Exception ex) {
            Log.v(TAG, "::isSlinkEndOfService - Exception", ex);
        }
        Date currentDate = new Date();
        if (currentDate.after(dEOSdate)) {
            Log.v(TAG, "::isSlinkEndOfService : true");
            isEndOfService = true;
        } else {
            Log.v(TAG, "::isSlinkEndOfService : false");
        }
        return isEndOfService;
    }
    
    /**
     * isSlinkPreloaded Check if Slink is preloaded
     */
    public static boolean isSlinkPreloaded(String packageName) {
        Log.v(TAG, "Enter ::isSlinkPreloaded() : packageName:" + packageName);
        ASPApplication aspApp = ServiceLocator.get(ASPApplication.class);
        try {
            ApplicationInfo appinfo = aspApp.getPackageManager().getApplicationInfo(packageName, 0);
            if (appinfo != null) {
                // Either bit is enough: FLAG_SYSTEM marks an app on the system image, and
                // FLAG_UPDATED_SYSTEM_APP marks such an app that has since been updated.
                int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
                if ((appinfo.flags & mask) != 0) {
                    Log.v(TAG, "Slink is preloaded");
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is logged and then reported as not preloaded.
            Log.e(TAG, "NameNotFoundException", e);
        }
        Log.v(TAG, "Slink is not preloaded");
        return false;
    }
    
    /**
    * Clear Application data including cache
    */
    public static void clearApplicationData() {
        Log.v(TAG, "::clearApplicationData");
        ASPApplication aspApp = ServiceLocator.get(ASPApplication.class);
        File cache = aspApp.getCacheDir();
        // The parent of the cache directory is the app's data root, so every other entry there,
        // including cache itself, is passed to deleteFile while lib, shared_prefs and files are
        // kept.
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("shared_prefs") && !s.equals("files")) {
                    deleteFile(new File(appDir, s));
                }
            }
        }
    }
    
    /**
     * Deletes the file, or recursively all files under the directory.
     * 
     * @param file
     *            File or directory to be deleted
     * @return boolean Returns "true" if all deletions were successful, otherwise "false".
     */
    public static boolean deleteFile(File file) {
        Log.v(TAG, "::deleteFile() :" + file);
        boolean isFileDeleted = true;
        // A null file counts as success.
        if (file != null) {
            // Directories are walked but not themselves removed: only non-directory entries are
            // deleted, so an emptied tree of folders stays behind.
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    boolean flag = deleteFile(new File(file, children[i]));
                    // Once any child fails the result stays false, yet the remaining children are
                    // still attempted; an empty directory yields true.
                    if (!(flag && isFileDeleted)) {
                        isFileDeleted = false;
                    }
                }
            } else {
                isFileDeleted = file.delete();
            }
        }
        return isFileDeleted;
    }
}
