package com.sec.pcw.hybrid.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.sec.pcw.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Operator facts sent with update and store queries, and the hand-over to the app store.
 */
public final class UpdateUtil {

    private static final String TAG = "mfl_UpdateUtil";

    private UpdateUtil() {
    }

    /**
     * The sales code of the firmware ("" when the device has none).
     */
    public static String getCSC() {
        return SystemProperties.get("ro.csc.sales_code", "");
    }

    public static String getMCC(Context context) {
        String operator = getSimOperator(context);
        // The MCC is the first three characters, so "45005" gives "450"; an operator shorter than
        // three characters gives "".
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getMNC(Context context) {
        String operator = getSimOperator(context);
        // The MNC is what follows those three, so "45005" gives "05"; "450" has nothing after them
        // and gives "".
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    private static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and a null operator both end as "", so the callers can take
        // its length without a null check.
        String operator = (tm == null) ? null : tm.getSimOperator();
        return (operator == null) ? "" : operator;
    }

    /**
     * URL-encodes a query value; null gives "".
     */
    public static String urlEscape(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Opens the store page of a package.
     */
    public static void sendIntentToAppStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // A context that is not an Activity, such as a service, can start an activity only with
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "::sendIntentToAppStore: no store for " + packageName);
        }
    }
}
