/*
 * Invokes two hidden static methods of android.os.Environment through reflection and returns their
 * results as a boolean and a File. Both wrappers share one failure path: any exception is logged
 * as a warning when LOG_LEVEL permits and rethrown as NoSuchMethodError, so callers see an Error
 * rather than an Exception.
 */
package com.bridatix.samsung.utility;

import android.os.Environment;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Wraps hidden API method invocations to the Environment class.
 */
public class MFLEnvironment
{
    private static final String TAG = "mfl_MFLEnvironment";

    /**
     * Shared by both methods; warnings are written only while its value is at or below Log.WARN.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * wraps call to hidden API method android.os.Environment.getExternalStorageStateSd
     * 
     * @hide
     */
    public static boolean getExternalStorageStateSd()
    {
        try
        {
            Method m = Environment.class.getMethod("getExternalStorageStateSd");
            // The receiver is null because the method is static; a null result makes booleanValue
            // throw, which the catch turns into NoSuchMethodError.
            return ((Boolean) m.invoke(null)).booleanValue();
        }
        catch (Exception e)
        {
            if (LOG_LEVEL.value() <= Log.WARN)
            {
                Log.w(TAG, "::getExternalStorageStateSd:failed to invoke method android.os.Environment.getExternalStorageStateSd", e);
            }
            // The caught exception is only logged and is not attached as the cause of the thrown
            // error.
            throw new NoSuchMethodError("android.os.Environment.getExternalStorageStateSd");
        }
    }

    /**
     * wraps call to hidden API method android.os.Environment.getExternalStorageDirectorySd
     */
    public static File getExternalStorageDirectorySd()
    {
        try
        {
            Method m = Environment.class.getMethod("getExternalStorageDirectorySd");
            // Unlike the boolean case, a null result passes through the cast and is returned as
            // null.
            return (File) m.invoke(null);
        }
        catch (Exception e)
        {
            if (LOG_LEVEL.value() <= Log.WARN)
            {
                Log.w(TAG, "::getExternalStorageDirectorySd:failed to invoke method android.os.Environment.getExternalStorageDirectorySd", e);
            }
            throw new NoSuchMethodError("android.os.Environment.getExternalStorageDirectorySd");
        }
    }
}
