package com.bridatix.samsung.utility;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.service.utility.StorageStatus;
import com.sec.pcw.util.Log;

import java.io.File;
import java.lang.reflect.Method;

/**
 * This class wraps StorageManager and provides hidden API entries
 */
public class MFLStorageManager
{
    private static final String TAG = "mfl_MFLStorageManager";

    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * @hide
     */
    private final StorageManager baseStorageManager;

    /**
     * Constructor
     * Wrapper class for an {@link android.os.storage.StorageManager}
     * 
     * @param context A {@link android.content.Context} used to obtain the StorageManager
     */
    public MFLStorageManager(Context context)
    {
        // Holds whatever getSystemService returns; the reflective calls below invoke on this
        // object.
        this.baseStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * wraps call to hidden API method android.os.storage.StorageManager.getVolumeList
     * 
     * @return {@link android.os.storage.StorageVolume}[] the available storage volumes or null
     */
    public StorageVolume[] getVolumeList()
    {
        try
        {
            // As in MFLEnvironment, a missing method, a failing invoke or a wrong return type all
            // end as NoSuchMethodError, which catch (Exception) does not catch.
            final Method m = StorageManager.class.getMethod("getVolumeList");
            return (StorageVolume[]) m.invoke(this.baseStorageManager);
        }
        catch (Exception e)
        {
            if (LOG_LEVEL.value() <= Log.WARN)
            {
                Log.w(TAG, "::getVolumeList:failed to invoke method android.os.storage.StorageManager.getVolumeList", e);
            }
            throw new NoSuchMethodError("android.os.storage.StorageManager.getVolumeList");
        }
    }

    /**
     * wraps call to hidden API method android.os.storage.StorageManager.getVolumeState
     * 
     * @return {@link java.lang.String} the state of the volume at the given path or null
     */
    public String getVolumeState(final String path)
    {
        try
        {
            // The lookup matches exactly one String parameter; path is passed through unchecked.
            final Method m = StorageManager.class.getMethod("getVolumeState", new Class[] { String.class });
            return (String) m.invoke(this.baseStorageManager, path);
        }
        catch (Exception e)
        {
            if (LOG_LEVEL.value() <= Log.WARN)
            {
                Log.w(TAG, "::getVolumeState:failed to invoke method android.os.storage.StorageManager.getVolumeState", e);
            }
            throw new NoSuchMethodError("android.os.storage.StorageManager.getVolumeState");
        }
    }

    /**
     * 
     * helper
     * 
     * @return "true" if local device uses external storage to save files, "false" otherwise.
     */
    public static boolean isLocalSaveLocationExternal()
    {
        // Needs ServiceLocator to already hold a data model; a null local device becomes
        // IllegalStateException.
        final IDataModel mDataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        final IDevice mDevice = mDataModel.getLocalDevice();

        if (mDevice == null)
        {
            throw new IllegalStateException("no local device");
        }

        final boolean useITGeneric = mDevice.getUseInternalStorage();
        final boolean hasEmulated = mDevice.getHasExternalStorage();
        // True only when the device reports external storage and does not use internal storage;
        // every other combination gives false.
        return (hasEmulated == true && useITGeneric == false) ? true : false;

    }

    /**
     * helper
     */
    public static File getStorageParentDir()
    {
        return getStorageParentDir(true);
    }

    /**
     * helper
     * 
     * @param varSearchRoot replace an emulated storage path with /storage/sdcard0 when that folder exists
     */
    public static File getStorageParentDir(boolean varSearchRoot)
    {
        File parentDir;
        // Can throw IllegalStateException when there is no local device; varSearchRoot has no
        // effect on this external branch.
        if (isLocalSaveLocationExternal())
        {
            parentDir = StorageStatus.getSDCardMemeryPath();
        }
        else
        {
            parentDir = Environment.getExternalStorageDirectory();

            // Example: /storage/emulated/0 has parent /storage/emulated, so when /storage/sdcard0
            // is an existing directory it is returned instead. File.equals compares path strings,
            // so a differently spelled path does not match.
            if (varSearchRoot == true && parentDir.getParentFile().equals(EMULATED_DIR))
            {
                // check if there is a sdcard0 folder
                if (SDCARD_0_DIR.exists() && SDCARD_0_DIR.isDirectory())
                {
                    parentDir = SDCARD_0_DIR;
                }
            }
        }
        return parentDir;
    }

    /**
     * helper
     */
    public static File getStorageMusicDirectory()
    {
        return getStorageMusicDirectory(true);
    }

    /**
     * helper
     */
    public static File getStorageMusicDirectory(boolean varSearchRoot)
    {
        // Example: with parent /storage/sdcard0 this is /storage/sdcard0/Music. Like the other
        // getters except the files one, it does not create the folder.
        return new File(getStorageParentDir(varSearchRoot), "Music");
    }

    /**
     * helper
     */
    @SuppressWarnings("deprecation")
    public static File getStoragePicturesDirectory()
    {
        return getStoragePicturesDirectory(true);
    }

    /**
     * helper
     */
    public static File getStoragePicturesDirectory(boolean varSearchRoot)
    {
        return new File(new File(getStorageParentDir(varSearchRoot), "DCIM"), "Photo");
    }

    public static File getStorageVideosDirectory(boolean varSearchRoot)
    {
        return new File(new File(getStorageParentDir(varSearchRoot), "DCIM"), "Video");
    }

    /**
     * helper
     */
    public static File getStorageVideosDirectory()
    {
        return getStorageVideosDirectory(true);
    }

    /**
     * helper
     */
    public static File getStorageFilesDirectory(boolean varSearchRoot)
    {
        final File fileDir = new File(getStorageParentDir(varSearchRoot), "files");
        // Creates only the last folder and ignores the result, so the path is returned whether or
        // not the folder exists afterwards.
        fileDir.mkdir();
        return fileDir;
    }

    /**
     * helper
     */
    public static File getStorageFilesDirectory()
    {
        return getStorageFilesDirectory(true);
    }

    /**
     * helper
     */
    public static File getStorageSubtitlesDirectory(boolean varSearchRoot)
    {
        return new File(new File(getStorageParentDir(varSearchRoot), "Downloads"), "Subtitles");
    }

    /**
     * helper
     */
    public static File getStorageSubtitleDirectory()
    {
        return getStorageSubtitlesDirectory(true);
    }

    /**
     * helper
     */
    public static File getStorageDocumentsDirectory(boolean varSearchRoot)
    {
        return new File(getStorageParentDir(varSearchRoot), "Documents");
    }

    /**
     * helper
     */
    public static File getStorageDocumentsDirectory()
    {
        return getStorageDocumentsDirectory(true);
    }

    /**
     * @return true if the emulation target environment variable is set, meaning we have a removable storage emulated.
     */
    public static boolean hasEmulatedStorage()
    {
        // True only for a set, non-empty variable; getStorageParentDir does not consult this.
        final String rawExternalStorage = System.getenv("EMULATED_STORAGE_TARGET");
        return rawExternalStorage != null && rawExternalStorage.length() > 0;
    }

    /**
     * Declared last but read only inside methods, so their place in the file does not affect
     * initialization.
     */
    private static final File SDCARD_0_DIR = new File("/storage/sdcard0");
    private static final File EMULATED_DIR = new File("/storage/emulated");
}
