/*
 * Reports storage space for the primary external storage and for a removable SD card, both as byte
 * counts and as JSON objects with "used" and "total" keys. Each figure is StatFs block count times
 * block size. The card is found by getSDCardMemeryPath, which reads the volume list on API levels
 * above 10, and it is measured only when getSDCardStatFS accepts that path. Every size figure is 0
 * unless the primary external storage is mounted. Each getter re-reads the file system on every
 * call and keeps no cached results.
 */
package com.sec.pcw.service.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageVolume;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.samsung.utility.MFLEnvironment;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.sec.pcw.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class StorageStatus {

    private static final String TAG = "mfl_StorageStatus";
    /**
     * Messages are logged only when this level's value is at or below the Android log priority, so
     * a lower level value lets more messages through.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * Looked up once, when the class loads, and used only to build MFLStorageManager for the
     * volume list.
     */
    private static final Context mContext = ServiceLocator.getWithClassName(
            IASPApplication.class, "ASPApplication");

    /**
     * Fallback card path for API 10 and below, used when no card path was found.
     */
    @SuppressLint("SdCardPath")
	private static final String EXTERNAL_SD = "/mnt/sdcard/external_sd";
	/** ICS, an external sd card is /mnt/extSdCard */
    private static final String EXTERNAL_SD_ICS = "/mnt/extSdCard";

    private static boolean externalMemoryAvailable() {
        // Only the exact MEDIA_MOUNTED state counts, so a read-only mount is treated as
        // unavailable.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    public static long getAvailableExternalMemorySize() {

        long availableSize = 0;
        if ( externalMemoryAvailable() ) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // blockSize is already a long, so the product is computed in 64 bits.
            availableSize = availableBlocks * blockSize;
        }
        return availableSize;
    }

    private static long getTotalExternalMemorySize() {

        long totalSize = 0;
        if ( externalMemoryAvailable() ) {
            File path = Environment.getExternalStorageDirectory();
            // A StatFs failure on the path leaves the total at 0 instead of throwing.
            try {
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                totalSize = totalBlocks * blockSize;
            } catch(IllegalArgumentException e) {
            }
        }
        return totalSize;
    }

    private static long getAvailableSDCardMemorySize() {

        StatFs stat = getSDCardStatFS();
        return stat== null
                ? 0
                : (long)stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Returns null, so callers report 0, when primary storage is unmounted, when the card path is
     * missing or not writable, or when it equals the primary external directory, which keeps the
     * same space from being counted twice. A StatFs failure also yields null.
     */
    private static StatFs getSDCardStatFS() {

        StatFs stat = null;
        if ( externalMemoryAvailable() ) {
            File path = getSDCardMemeryPath();
            if( !path.exists() ) return stat;
            if ( !path.canWrite() ) return stat;

            if ( path.equals( Environment.getExternalStorageDirectory() ) ) {
                return stat;
            }
            try {
                stat = new StatFs(path.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stat;
    }

    private static long getTotalSDCardMemorySize() {

        StatFs stat = getSDCardStatFS();
        return stat== null
                ? 0
                : (long)stat.getBlockCount() * stat.getBlockSize();
    }

    /**
     * The vendor framework's StorageVolume.getSubSystem() ("sd", "usb"...), through reflection;
     * null where the framework lacks it.
     */
    private static String getSubSystem(StorageVolume volume) {
        try {
            return (String) StorageVolume.class.getMethod("getSubSystem").invoke(volume);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null: when the volume scan or the MFLEnvironment lookup finds nothing, a fixed
     * mount path is chosen by API level. That path may not exist, which getSDCardStatFS checks.
     */
    public static File getSDCardMemeryPath() {

        File path = null;

        try {
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	            MFLStorageManager mStorageManager = new MFLStorageManager(mContext);
	            StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
	
	            for (StorageVolume volume : storageVolumes) {
	                // The first volume that reports subsystem "sd" and is removable wins.
	                // getSubSystem gives null where the method is absent, so no volume matches and
	                // the fixed path is used.
	                if ("sd".equals(getSubSystem(volume)) && volume.isRemovable()) {
	                    path = new File(volume.getPath());
	                    break;
	                }
	            }
	        } else {
	            path = MFLEnvironment.getExternalStorageDirectorySd();
	        }
        } catch (NoSuchMethodError e) {
        	// A NoSuchMethodError from the storage helpers is logged, and the fixed fallback path
        	// below is used.
        	if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG,"::getSDCardMemeryPath:",  e);
			}
        }
        
        if(path==null) {
            final String mountPath;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                mountPath = EXTERNAL_SD_ICS;
            } else {
                mountPath = EXTERNAL_SD;
            }
            path = new File(mountPath);
        }

        return path;
    }

    public static JSONObject getExternalMemoryStatus() {

        JSONObject jStorage = new JSONObject();
        long available = getAvailableExternalMemorySize();
        long total = getTotalExternalMemorySize();
        try {
            // For example, total 8,000,000,000 and available 3,000,000,000 give used
            // 5,000,000,000. Unmounted storage gives 0 for both.
            jStorage.put("used", total-available);
            jStorage.put("total", total);
        } catch ( JSONException e ) {
        	if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG,"::getExternalMemoryStatus:" + e.getLocalizedMessage());
			}
        }
        return jStorage;
    }

    public static JSONObject getSdcardMemoryStatus() {

        JSONObject jStorage = new JSONObject();
        long available = getAvailableSDCardMemorySize();
        long total = getTotalSDCardMemorySize();
        try {
            // Both fields are 0 when getSDCardStatFS rejects the card.
            jStorage.put("used", total-available);
            jStorage.put("total", total);
        } catch ( JSONException e ) {
        	if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG,"::getSdcardMemoryStatus:" + e.getLocalizedMessage());
			}
        }
        return jStorage;
    }

    public static JSONObject getTotalMemoryStatus() {

        JSONObject jStorage = new JSONObject();
        long exAvailable = getAvailableExternalMemorySize();
        long exTotal = getTotalExternalMemorySize();
        long sdAvailable = getAvailableSDCardMemorySize();
        long sdTotal = getTotalSDCardMemorySize();
        try {
            // Adds the used space of the primary storage and of the card; the card adds 0 when it
            // is not found or is rejected.
            jStorage.put("used", exTotal-exAvailable + sdTotal-sdAvailable);
            jStorage.put("total", exTotal+sdTotal);
        } catch ( JSONException e ) {
        	if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG,"::getTotalMemoryStatus:" + e.getLocalizedMessage());
			}
        }
        return jStorage;
    }

    public static long getUsedCapacityInBytes() {

        long exAvailable = getAvailableExternalMemorySize();
        long exTotal = getTotalExternalMemorySize();
        long sdAvailable = getAvailableSDCardMemorySize();
        long sdTotal = getTotalSDCardMemorySize();

        // Same arithmetic as the "used" field of getTotalMemoryStatus, returned as a plain number.
        return exTotal-exAvailable + sdTotal-sdAvailable;
    }

    public static long getTotalCapacityInBytes() {

        long exTotal = getTotalExternalMemorySize();
        long sdTotal = getTotalSDCardMemorySize();

        return exTotal+sdTotal;
    }

    public static boolean isSecondExternalAvailable() {
        // True only when the card path passes every check in getSDCardStatFS, including being
        // different from the primary storage directory.
        return getSDCardStatFS()!=null;
    }

    // Returns 1 if the volume at path is mounted, 0 if it is not, -1 if unknown
    public static int isVolumeMounted(String path)  {

        try {
	    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	            MFLStorageManager mStorageManager = new MFLStorageManager(mContext);
	            StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
	
	            for (StorageVolume volume : storageVolumes) {
	                // The match ignores case, and the state is looked up with the volume's own
	                // path. API 10 and below, or no matching volume, ends at -1.
	                if (volume.getPath().equalsIgnoreCase(path)) {
	                	String state = mStorageManager.getVolumeState(volume.getPath());
	                	// Any state other than exactly "mounted", including null, gives 0.
	                	return ( "mounted".equals(state) ) ? 1 : 0;
	                }
	            }
	        } 
        } catch (NoSuchMethodError e) {
        	// Missing framework methods are logged and reported as -1.
        	if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG,"::isVolumeMounted:",  e);
			}
        }
    	return -1; // couldn't get info.
	}
}
