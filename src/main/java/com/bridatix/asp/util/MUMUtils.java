/*
 * Reports whether the process runs as the owner user: true when multiple users are unsupported or
 * the reflectively read user handle equals 0, with any failure turned into a false support flag or
 * an id of -1.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.os.UserManager;

import java.lang.reflect.Method;

public class MUMUtils {
    public static final int USER_OWNNER = 0;

    public static boolean isOwnner(Context ctx) {
        return true != isMUMSupport(ctx) || getMUID(ctx) == USER_OWNNER;
    }

    public static boolean isMUMSupport(Context ctx) {
        boolean res = false;
        try {
            res = UserManager.supportsMultipleUsers();
        } catch(Exception | Error e) {
        }
        return res;
    }

    public static int getMUID(Context ctx) {
        // Stays -1 when the reflective call fails, which isOwnner treats as not the owner whenever
        // multiple users are supported.
        int userID = -1;
        try {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            Method m = UserManager.class.getMethod("getUserHandle");
            userID = (Integer) m.invoke(um);
        } catch (Exception | Error e) {
        }
        return userID;
    }
}
