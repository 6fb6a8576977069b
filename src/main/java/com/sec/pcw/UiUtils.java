package com.sec.pcw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Static UI helpers. Several of them fall back to the application or the current activity from
 * ServiceLocator when passed null.
 */
public class UiUtils {

    private static final String TAG = "mfl_eos_" + UiUtils.class.getSimpleName();
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Default help/support URI. On tablets the "csmobile" part is replaced by "csweb".
     */
    public static final String DEFAULT_URI = "http://help.content.vendor.example/csmobile/auth/gosupport.do";
    private static final String FORGOT_PASSWORD_URI = "http://help.content.vendor.example/csmobile/link/link.do";

    /**
     *<code>SHOW_FAQ_PAGE</code> FAQ page
     */
    public static final int SHOW_FAQ_PAGE = 1;
    /**
     *<code>SHOW_CUSTOMER_SUPPORT_PAGE</code> Customer support page
     */
    public static final int SHOW_CUSTOMER_SUPPORT_PAGE = 2;
    /**
     *<code>SHOW_FORGOT_PASSWORD_PAGE</code> Forgot Password page
     */
    public static final int SHOW_FORGOT_PASSWORD_PAGE = 3;

    /**
     * <code>BYTES_PER_KILOBYTE</code> Bytes per kilobyte
     */
    public static final long BYTES_PER_KILOBYTE = 1024;

    /**
     * <code>BYTES_PER_MEGABYTE</code>
     */
    public static final long BYTES_PER_MEGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 2);

    /**
     * <code>BYTES_PER_GIGABYTE</code>
     */
    public static final long BYTES_PER_GIGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 3);

    /** <code>SBROWSER_COMPONENT_NAME</code> S Browser Component name
     */
    private static final ComponentName SBROWSER_COMPONENT_NAME = new ComponentName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");

    /**
     * A null context falls back to the application context. Null or empty params return the plain
     * string; otherwise params fill the resource's format arguments.
     */
    public static String getString(Context context, int resId, String... params) {
        if (context == null) {
            context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
        }
        String result;
        if ((params == null) || (params.length < 1)) {
            result = context.getString(resId);
        } else {
            result = context.getString(resId, (Object[]) params);
        }

        return result;
    }

    @Deprecated
    public static void showDialog(Activity activity, int messageId) {
        // Falls back to the current activity. If that is also null, an error is logged and no
        // dialog appears.
        if (activity == null) {
            activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
        }
        if (activity == null) {
            Log.e(TAG, "showDialog: no Activity to show message: " + messageId);
        } else {
            ErrorDialogBuilder.showSimpleErrorDialog(activity.getFragmentManager(), messageId);
        }
    }

    @Deprecated
    public static void showDialog(Activity activity, String message) {
        UiUtils.showDialog(activity, R.string.common_popup_notification, message);
    }

    @Deprecated
    private static void showDialog(Activity activity, int titleId, String message) {
        if (activity == null) {
            activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
        }
        if (activity == null) {
            Log.e(TAG, "showDialog: no Activity to show message: " + message);
        } else {
            if (LOG_LEVEL.canLog(Log.VERBOSE)) {
                Log.v(TAG, "showDialog: " + message + ", titleId: " + titleId);
            }
            ManagedAlertDialog newFragment = ManagedAlertDialog.create(titleId, message);
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(newFragment, "alert");
            // This allows committing after the activity has saved its state, where commit() would
            // throw. The dialog may then be missing after a restore.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Title and message travel in the arguments Bundle, which the framework restores when it
     * recreates the fragment. Build instances through create() so they survive recreation.
     */
    public static class ManagedAlertDialog extends DialogFragment {

        public static ManagedAlertDialog create(int titleId, String message) {
            ManagedAlertDialog f = new ManagedAlertDialog();

            Bundle args = new Bundle();
            args.putInt("titleId", titleId);
            args.putString("message", message);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getInt("titleId"));
            builder.setMessage(getArguments().getString("message"));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();

            return alert;
        }
    }

    public static String createEscapedSelection(String fieldToSearch, String lookFor) {
        if (StringUtils.isEmpty(fieldToSearch) || StringUtils.isEmpty(lookFor)) {
            // with empty parameters, we can only return null
            return null;
        }

        // Yields e.g. "name LIKE '%' || ? || '%' ESCAPE '\'". Bind the single "?" to the output of
        // createEscapedSelectionArg, so that a backslash escapes % and _.
        return new StringBuilder(fieldToSearch)
                .append(" LIKE '%' || ? || '%' ESCAPE \'\\\'")
                .toString();
    }

    /**
     * Escapes the LIKE wildcards and the escape character itself: 50%_a\b becomes 50\%\_a\\b. Null
     * or empty input returns null.
     */
    public static String createEscapedSelectionArg(String inserted) {
        StringBuilder result = new StringBuilder();
        if (StringUtils.isNotEmpty(inserted)) {
            for (int chridx = 0; chridx < inserted.length(); chridx++) {
                char curr = inserted.charAt(chridx);
                if ((curr == '%') || (curr == '_') || (curr == '\\')) {
                    result.append('\\');
                }
                result.append(curr);
            }
        }
        return (result.length() > 0) ? result.toString() : null;
    }

    /**
     * One parameter gives "id=?", three give "id IN (?,?,?)", and zero or fewer give "id IN ()".
     * The field name is appended as given; the caller binds one value per "?".
     */
    public static String createSqlInParameterizedString(String field, int numParameters) {
        StringBuilder sb = new StringBuilder(100);

        // write the field name
        sb.append(field);

        // special case where only one parameter is needed
        if (numParameters == 1) {
            sb.append("=?");
        } else {
            sb.append(" IN (");

            for (int idx = 0; idx < numParameters; ++idx) {
                if (idx > 0) {
                    sb.append(',');
                }
                sb.append('?');
            }
            sb.append(')');
        }

        return sb.toString();
    }

    public static String formatShortFileSize(Context context, long sizeBytes) {
        return Formatter.formatShortFileSize(context, sizeBytes);
    }

    /**
     * Depth-first search in which a later match overwrites an earlier one, so the last
     * AutoCompleteTextView in traversal order wins. Returns null when view is not a ViewGroup or
     * nothing matches.
     */
    public static AutoCompleteTextView getSearchTextField(View view) {
        AutoCompleteTextView result = null;

        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int childIdx = 0; childIdx < childCount; childIdx ++) {
                View child = ((ViewGroup) view).getChildAt(childIdx);
                if (child instanceof AutoCompleteTextView) {
                    result = (AutoCompleteTextView) child;
                } else {
                    AutoCompleteTextView tempResult = getSearchTextField(child);
                    if (tempResult != null && tempResult instanceof AutoCompleteTextView) {
                        result = tempResult;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true if the current Android Version is 16 (JELLY BEAN) or later
     *
     * @return true if Android Version >= 16
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * Returns true if the current Android Version is 17 (JELLY BEAN MR1) or later
     * @return true if Android Version >= 17
     */
    public static boolean isJellyBeanMR1OrLater() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * Returns true if the current Android Version is 19 (KITKAT) or later
     *
     * @return true if Android Version >= 19
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isOrientationPortrait() {
        int layout_orientation = ServiceLocator.get(ASPApplication.class).getResources().getConfiguration().orientation;
        return layout_orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Get the requested screen orientation matching the current configuration
     * orientation and display rotation.
     * @param activity
     * @return the ActivityInfo screen orientation, or -1 if the orientation is undefined
     */
    public static int getScreenOrientation(Activity activity){
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;

        // Stays -1 when the configuration orientation is neither portrait nor landscape.
        int retVal = -1;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait at rotation 0 or 270 maps to portrait, and any other rotation to
                // reverse portrait. Landscape at 0 or 90 maps to landscape, and otherwise to
                // reverse landscape.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    retVal = 1; // Portrait (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    retVal = 9; // inverse Portrait (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        retVal = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        retVal = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
            }
        }
        return retVal;
    }


    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At 160 dpi one pixel equals one dp. At 320 dpi, 100 px gives 50 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static int convertDptoPixel(float dp) {
        return UiUtils.convertDptoPixel(dp, ServiceLocator.get(ASPApplication.class));
    }

    public static int convertDptoPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates: 1.5 dp at 240 dpi is 2.25 px, returned as 2.
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();

        String lang = locale.getLanguage(); // ISO 639
        // E.g. "en_US". A locale without a country gives "en_".
        String country = locale.getCountry().toUpperCase(locale); // ISO 3166.
        return lang + "_" + country;
    }

    public static void playSoundClick(View view) {
        // The click sound plays only below API 16; on later versions this does nothing.
        if (!UiUtils.isJellyBeanOrLater()) {
            view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }
    }

    public static void addClickListener(View view) {
        // Replaces any click listener already set on the view.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                UiUtils.playSoundClick(view);
            }
        });
    }

    public static String createFaqUrl(int pageToOpen) {

        // Any page other than FAQ or forgot password, including SHOW_CUSTOMER_SUPPORT_PAGE, keeps
        // this base with an empty targetUrl.
        String urlLink = FORGOT_PASSWORD_URI;
        String targetUrl = "";

        switch (pageToOpen) {
            case SHOW_FAQ_PAGE:
                urlLink = DEFAULT_URI;
                if (ServiceLocator.get(ASPApplication.class).isTablet()) {
                    urlLink = StringUtils.replace(DEFAULT_URI, "csmobile", "csweb");
                }
                targetUrl = "/faq/searchFaq.do";
                break;
            case SHOW_FORGOT_PASSWORD_PAGE:
                targetUrl = "/faq/searchFaq.do&category1_id=samsunglink-b07&r_faq_id=120301";
                break;
        }

        Locale curr = Locale.getDefault();
        // Locale.US makes case mapping independent of the default locale, so a Turkish default
        // cannot turn "it" into a dotted capital I.
        String countryCode = curr.getCountry().toUpperCase(Locale.US);
        String langCode = curr.getLanguage().toLowerCase(Locale.US);

        //zh_tw(default value), zh_hk, zh_cn, en_us(default value), en_gb, fr_ca, fr_fr, pt_pt, pt_latn, es_es, es_latn, ar_ae(default value)
        if (langCode.equals("zh")) {
            // Only zh, en, fr, pt, es and ar are remapped. Other languages pass through as their
            // bare code.
            if (countryCode.equals("HK")) {
                langCode = "zh_hk";
            } else if (countryCode.equals("CN")) {
                langCode = "zh_cn";
            } else { //TW
                langCode = "zh_tw";
            }
        } else if (langCode.equals("en")) {
            if (countryCode.equals("GB")) {
                langCode = "en_gb";
            } else {
                langCode = "en_us";
            }
        } else if (langCode.equals("fr")) {
            if (countryCode.equals("CA")) {
                langCode = "fr_ca";
            } else {
                langCode = "fr_fr";
            }
        } else if (langCode.equals("pt")) {
            if (countryCode.equals("PT")) {
                langCode = "pt_pt";
            } else {
                langCode = "pt_latn";
            }
        } else if (langCode.equals("es")) {
            if (countryCode.equals("ES")) {
                langCode = "es_es";
            } else {
                langCode = "es_latn";
            }
        } else if (langCode.equals("ar")) {
            langCode = "ar_ae";
        }

        // E.g. the FAQ page on an en-GB phone gets
        // "?serviceCd=allshareplay&_common_country=GB&_common_lang=en_gb&targetUrl=/faq/searchFaq.do".
        String postData = "?serviceCd=allshareplay&_common_country=" + countryCode + "&_common_lang=" + langCode + "&targetUrl=" + targetUrl;
        String retVal = urlLink + postData;
        return retVal;
    }

    /**
     * Function will can run a set of code on the UI thread. If the calling thread is on
     * UI-thread, the execution is synchronous, otherwise, the execution is asynch.
     *
     * @param task
     * @return True if the task was executed on the UI-thread
     */
    public static boolean runOnUiThread(Runnable task) {

        Looper looper = Looper.getMainLooper();

        boolean executionStatus = false;
        // On the main thread the task runs before this returns, and the result is true. Otherwise
        // the task is queued and false is returned before it runs.
        if (Looper.myLooper() == looper) {
            task.run();
            executionStatus = true;
        } else {
            final Handler handler = new Handler(looper);
            handler.post(task);
            executionStatus = false;
        }

        return executionStatus;
    }

    /** <code>startInSBrowser</code> Starts an intent in S Browser if it is installed
     * @param fromActivity Activity used to launch the Intent
     * @param toIntent Intent to be launched
     */
    public static void startInSBrowser(Activity fromActivity, Intent toIntent) {

        // When S Browser is installed, toIntent is modified in place. Otherwise it resolves to the
        // default handler.
        PackageManager packageManager = fromActivity.getPackageManager();
        try {
            packageManager.getActivityInfo(SBROWSER_COMPONENT_NAME, PackageManager.GET_META_DATA);
            // If the Activity is Found on the Package Manager, that means SBrowser is installed
            // and we are going to set the ComponentName to force the intent to be opened in SBrowser
            toIntent.setComponent(SBROWSER_COMPONENT_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            // SBrowser Not Found
            // Nothing to do because the Intent will be opened in the default application.
        }

        // Starts the Intent, without result
        fromActivity.startActivity(toIntent);
    }

    /** <code>isPhoneBTKeyEvent</code> is the <code>KeyEvent</code> dispatched coming
     * from a Bluetooth Keyboard and running on a Handset?
     * @param keyEvent Key Event to be checked
     * @return True if we have a navigation, TAB or ENTER key event on Handset
     */
    public static boolean isPhoneBTKeyEvent(KeyEvent keyEvent) {
        boolean isBTKeyEventtoDispatch = false;
        // BT Keyboard is dispatching events differently (less DPAD, more Letters)
        boolean isRunningOnTablet = ServiceLocator.get(ASPApplication.class).isTablet();
        // Always false on tablets. Unlike dispatchBTKeyEvent, this also accepts TAB and
        // DPAD_CENTER. Only the key code is checked, so both down and up events match.
        if (!isRunningOnTablet) {
            // This is DPAD Left, Right, Up and Down
            isBTKeyEventtoDispatch = (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
                                      // This is HOME, TAB, DPAD CENTER and END Events
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME ||
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB ||
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_MOVE_END ||
                                      // This is the ENTER Event
                                      keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        }
        return isBTKeyEventtoDispatch;
    }

    /** <code>dispatchBTKeyEvent</code> Is the <code>KeyEvent</code> being dispatched coming
     * from a Bluetooth Keyboard?
     * @param keyEvent Key Event to be checked
     * @return True if we have a navigation or ENTER key event
     */
    public static boolean dispatchBTKeyEvent(KeyEvent keyEvent) {
        // BT Keyboard is dispatching events differently (less DPAD, more Letters)
        return (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
                // This is HOME and END Events
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_MOVE_END ||
                // This is the ENTER Event
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER);
    }
}
