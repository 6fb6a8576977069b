/*
 * Static helpers shared by the app's screens: resource strings, SQL fragments for LIKE and IN
 * queries, MIME, media-type and icon lookups, dp/pixel conversion, locale-built support and policy
 * URLs, and dialogs, toasts and an update prompt. In several helpers a null context or activity is
 * replaced by the application or its current activity, taken from ServiceLocator, which also
 * supplies account info and the upgrade manager. createEscapedSelection and
 * createEscapedSelectionArg form a pair: the first gives a LIKE clause with one placeholder and
 * the second the escaped value to bind to it. Reflection probes check for or call vendor platform
 * members and carry on quietly when they are absent. The public static textColorCheckCount and
 * menuTextColorValue fields hold mutable state shared with other classes.
 */
package com.bridatix.asp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Files.FileColumns;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class UiUtils {
    /**
     * Base that createMainUrl extends with its link path and query parameters.
     */
    private static final String MAIN_URI = "http://help.support.example/csmobile";

    /**
     * Base for createFaqUrl; the chosen page travels in its targetUrl parameter rather than in the
     * path.
     */
    public static final String DEFAULT_URI = "http://help.support.example/csmobile/auth/gosupport.do";

    /**
     * createNoticesUrl appends the default locale's country and the notice-list path to this base.
     */
    public static final String NOTICES_URI = "http://notice.support.example/mobile/";

    /**
     * Ends in the locale parameter name, so createPrivacyPolicyUrl only has to append
     * language_country.
     */
    public static final String PRIVACY_POLICY_URI = "https://account.support.example/membership/pp?paramLocale=";

    /**
     * Number of bytes per kilobyte
     */
    public static final long BYTES_PER_KILOBYTE = 1024L;

    /**
     * Number of bytes per megabyte
     */
    public static final long BYTES_PER_MEGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 2);

    /**
     * Number of bytes per gigabyte
     */
    public static final long BYTES_PER_GIGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 3);

    private static final String TAG = "mfl_UiUtils";

    /**
     * Gates the verbose log in the titled showDialog; canLog decides whether messages at
     * Log.VERBOSE pass.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Page selectors for createFaqUrl. Only SHOW_FAQ_PAGE, SHOW_MY_QUESTIONS_PAGE and
     * SHOW_CONTACT_US_PAGE choose a target path there; the others, including this one, leave
     * targetUrl empty.
     */
    public static final int SHOW_MAIN_PAGE = 0;

    public static final int SHOW_FAQ_PAGE = 1;

    public static final int SHOW_CUSTOMER_SUPPORT_PAGE = 2;

    public static final int SHOW_FORGOT_PASSWORD_PAGE = 3;

    public static final int SHOW_MY_QUESTIONS_PAGE = 4;

    public static final int SHOW_CONTACT_US_PAGE = 5;

    /** Once positive, HomeActivity stops probing the menu text colour. */
    public static int textColorCheckCount = 0;

    /** 255 when the menu text is light, 0 when dark (set by HomeActivity's probe). */
    public static int menuTextColorValue = 0;

    /**
     * Convenience method for looking up string resources from the non-Activity parts of application code. To look up a string from an Activity,
     * use Activity.getString(). If context is null, then look up using ASPApplication.
     */
    public static String getString(Context context, int id, String... params) {
        // A null context falls back to the application context from ServiceLocator, so code
        // outside an Activity can pass null, as getMaxFilesMessage does.
        if (context == null) {
            context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
        }

        final String str;
        // With no params the plain lookup is used, so the text is not run through String.format
        // and a literal percent sign stays unchanged; with params they become format arguments,
        // e.g. a resource "%1$s files" with "5" gives "5 files".
        if ((params == null) || (params.length < 1)) {
            str = context.getString(id);
        } else {
            str = context.getString(id, (Object[]) params);
        }
        return str;
    }

    /*
     * Looks up the string through ASPApplication.getStringChinaFriendly; the context argument is not used.
     */
    public static String getStringChinaFriendly(Context context, int id, String... params) {
        // Each call fetches the application from ServiceLocator; the same no-params versus params
        // split as in getString applies.
        final ASPApplication app = ServiceLocator.get(ASPApplication.class);

        final String str;
        if ((params == null) || (params.length < 1)) {
            str = app.getStringChinaFriendly(id);
        } else {
            str = app.getStringChinaFriendly(id, (Object[]) params);
        }

        return str;
    }

    /**
     * Simplified method for displaying an error dialog with the given message resource.
     */
    @Deprecated
    public static void showDialog(Activity activity, int messageId) {
        // A null activity falls back to the application's current activity; if there is none
        // either, the message id is only logged and nothing is shown.
        if (activity == null) {
            activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
        }
        if (activity == null) {
            Log.e(TAG, "showDialog: no Activity to show message: " + messageId);
            return;
        }

        // The error dialog is added through this activity's fragment manager by
        // ErrorDialogBuilder.
        ErrorDialogBuilder.showSimpleErrorDialog(activity.getFragmentManager(), messageId);
    }

    // Get SQL select portion for 'contains' query:
    public static String createEscapedSelection(String fieldName, String value) {
        // Returns null when either input is empty, so callers must treat null as no filter.
        // Otherwise the value is bound through the single placeholder: SQL concatenation wraps it
        // in percent wildcards, and the ESCAPE clause declares backslash as the escape character
        // that createEscapedSelectionArg inserts.
        if (StringUtils.isEmpty(fieldName) || StringUtils.isEmpty(value)) {
            return null;
        }
        // The Java literal holds one backslash between quotes, which is what SQLite receives as
        // the escape character.
        return fieldName + " LIKE '%' || ? || '%' ESCAPE '\\'";
    }

    // Get SQL select-argument portion for 'contains' query (escapes the arg pieces):
    public static String createEscapedSelectionArg(String value) {
        // Prefixes each percent sign, underscore and backslash with a backslash so LIKE matches
        // them literally; e.g. 50%_off becomes 50\%\_off and, bound to createEscapedSelection,
        // matches only rows containing that exact text.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(value)) {
            for (int i = 0; i < value.length(); i++) {
                char currChar = value.charAt(i);

                if (currChar == '%' || currChar == '_' || currChar == '\\') {
                    sb.append('\\');
                }
                sb.append(currChar);
            }
        }
        // A null or empty value gives null rather than an empty string, matching the null that
        // createEscapedSelection returns for empty input.
        return ((sb.length() > 0) ? sb.toString() : null);
    }

    @Deprecated
    public static void showDialog(Activity activity, String message) {
        // Uses the generic notification title for the given message text.
        UiUtils.showDialog(activity, R.string.common_popup_notification, message);
    }

    @Deprecated
    private static void showDialog(Activity activity, int titleId, String message) {
        // Same fallback as the resource-id variant: the current activity is used when none is
        // given, and with neither the message is only logged.
        if (activity == null) {
            activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
        }
        if (activity == null) {
            Log.e(TAG, "showDialog: no Activity to show message: " + message);
            return;
        }

        if (LOG_LEVEL.canLog(Log.VERBOSE)) {
            Log.v(TAG, "showDialog: " + message + ", titleId: " + titleId);
        }

        // Title and message travel in the fragment's arguments (see ManagedAlertDialog.create), so
        // the fragment manager can rebuild the dialog.
        ManagedAlertDialog dialog = ManagedAlertDialog.create(titleId, message);
        FragmentTransaction t = activity.getFragmentManager().beginTransaction();
        t.add(dialog, "alert");
        // commitAllowingStateLoss lets this run even after the activity has saved its state, where
        // commit would throw IllegalStateException; the dialog may then be lost on restore.
        t.commitAllowingStateLoss();
    }

    public static ArrayList<String> getAllItemIds(ContentAdapter<?> adapter) {
        // Reads the standard _id column.
        return getAllItemIds(adapter, "_id");
    }

    public static ArrayList<String> getAllItemIds(ContentAdapter<?> adapter, String idFieldName) {
        // Walks the adapter from its first row to its last, reading each id as a string; an empty
        // adapter yields an empty list. The column index is looked up once, after moveToFirst
        // succeeds.
        ArrayList<String> allResults = new ArrayList<String>(adapter.getCount());

        if (adapter.moveToFirst()) {
            final int idColIndex = adapter.getColumnIndex(idFieldName);
            do {
                allResults.add(adapter.getString(idColIndex));
            } while (adapter.moveToNext());
        }

        return allResults;
    }

    /**
     * Get selected items specified by the "_id" column
     */
    public static ArrayList<String> getSelectedItemIds(ContentAdapter<?> adapter) {
        return getSelectedItemIds(adapter, "_id");
    }

    private static ArrayList<String> getSelectedItemIds(ContentAdapter<?> adapter, String idFieldName) {
        // Capacity is the selected count plus one. Rows come from getAllSelectedRows in its order;
        // the loop stops at the first position the adapter cannot move to, so later selections are
        // not collected. Unlike getAllItemIds, the id is read as an int and turned into a decimal
        // string, e.g. 42 becomes "42".
        ArrayList<String> selectedResults = new ArrayList<String>(adapter.getNumRowsMultiSelected() + 1);
        final int idColIndex = adapter.getColumnIndex(idFieldName);
        boolean isOk;
        int[] selectedRows = adapter.getAllSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {
            isOk = adapter.moveToPosition(selectedRows[i]);
            if (!isOk) {
                break;
            }

            selectedResults.add(Integer.toString(adapter.getInt(idColIndex)));
        }

        return selectedResults;
    }

    /**
     * A null file yields null; otherwise only the name, not the path, decides the type.
     */
    public static String getFileMimeType(File file) {
        return file == null ? null : getMimeFromFilename(file.getName());
    }

    /**
     * Null is returned for a null name and for any name containing ".rm" anywhere, which covers
     * both clip.rm and clip.rmvb; every other name goes to FileTypeHelper with null as its second
     * argument.
     */
    public static String getMimeFromFilename(String filename) {
        return filename == null || (filename.contains(".rmvb") || filename.contains(".rm")) ? null : FileTypeHelper.getMimeTypeForFile(filename, null);
    }

    // Media types: 0 unsupported, 1 image, 2 audio, 3 video
    public static int getMediaType(String mimeType) {
        // Defaults to 0, which callers treat as unsupported; a null type or any other prefix, e.g.
        // application/pdf, stays 0.
        int mediaType = 0;

        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                // unfortunately some web server map .ico to image/x-icon
                if (!mimeType.contains("x-icon")) {
                    mediaType = FileColumns.MEDIA_TYPE_IMAGE;
                }
            } else if (mimeType.startsWith("audio/")) {
                mediaType = FileColumns.MEDIA_TYPE_AUDIO;
            } else if (mimeType.startsWith("video/")) {
                mediaType = FileColumns.MEDIA_TYPE_VIDEO;
            }
        }

        return mediaType;
    }

    public static String createSqlInParameterizedString(String fieldName, int numParameters) {
        // One parameter gives "field=?"; any other count gives an IN list, e.g. 3 gives "field IN
        // (?,?,?)" and 0 gives "field IN ()". The caller binds exactly numParameters arguments in
        // the same order.
        StringBuilder sb = new StringBuilder(100);
        sb.append(fieldName);
        if (numParameters == 1) {
            sb.append("=?");
        } else {
            sb.append(" IN (");
            for (int i = 0; i < numParameters; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('?');
            }
            sb.append(')');
        }

        return sb.toString();
    }

    public static String formatShortFileSize(Context context, long bytes) {
        // Delegates to the platform Formatter, which picks the unit and a short rounded form for
        // the context's locale.
        return Formatter.formatShortFileSize(context, bytes);
    }

    public static void setupFragmentButtonBackgroundSelector(final LinearLayout layout, final Resources res) {
        // On press, release and cancel the layout's background is replaced with a freshly loaded
        // selector drawable, which starts from a reset drawn state. The listener returns false, so
        // the event is not consumed and the layout's own click handling still runs.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // setBackground exists from Jelly Bean on; older releases use the
                        // deprecated setBackgroundDrawable with the same drawable.
                        if (UiUtils.isJellyBeanOrLater()) {
                            layout.setBackground(res.getDrawable(R.drawable.storage_signin_button_selector));
                        } else {
                            @SuppressWarnings("deprecation")
                            Drawable draw = res.getDrawable(R.drawable.storage_signin_button_selector);
                            layout.setBackgroundDrawable(draw);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (UiUtils.isJellyBeanOrLater()) {
                            layout.setBackground(res.getDrawable(R.drawable.storage_signin_button_selector));
                        } else {
                            @SuppressWarnings("deprecation")
                            Drawable draw = res.getDrawable(R.drawable.storage_signin_button_selector);
                            layout.setBackgroundDrawable(draw);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (UiUtils.isJellyBeanOrLater()) {
                            layout.setBackground(res.getDrawable(R.drawable.storage_signin_button_selector));
                        } else {
                            @SuppressWarnings("deprecation")
                            Drawable draw = res.getDrawable(R.drawable.storage_signin_button_selector);
                            layout.setBackgroundDrawable(draw);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

    }

    public int getDeregisterDialogMsg(IDevice device, Context context) {

        // Picks the deregistration message resource: physical types SPC and BLURAY each get their
        // own message and skip the transfer and auto-upload checks; other devices check, in order,
        // transfer plus auto-upload, transfer alone, then auto-upload alone, and otherwise keep
        // dereg_device.
        int title = R.string.dereg_device;

        boolean isRunningFileTransfer = false;
        // The transfer state is queried for every device, including those whose physical type
        // decides the message first.
        SlinkFileTransferUtils transferUtil = SlinkFileTransferUtils.getInstance(context);
        isRunningFileTransfer = transferUtil.isTransferInProgressForDevice(device.getId());

        if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {

            title = R.string.dereg_spc_invalid;

        } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {

            title = R.string.deregister_bd_error;

        } else {

            AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(context);
            // E.g. a device with a running transfer that is also an auto-upload target gets
            // dereg_device_autoupload_in_progress, not the plain transfer message.
            if (isRunningFileTransfer && autoUploadManager.isAutoUploadDevice(device)) {

                title = R.string.dereg_device_autoupload_in_progress;

            } else if (isRunningFileTransfer) {

                title = R.string.dereg_device_file_transfer_in_progress;

            } else if (autoUploadManager.isAutoUploadDevice(device)) {

                title = R.string.dereg_device_autoupload_enabled;
            }
        }

        return title;
    }

    /**
     * find components of AutoCompleteTextView recursively.
     * 
     * @param view
     *            root view.
     * @return the last AutoCompleteTextView found.
     */
    public static AutoCompleteTextView getSearchTextField(View view) {
        // Searches depth-first through children only, so an AutoCompleteTextView passed as the
        // root gives null, as does any non-group view. Each later match overwrites the previous
        // one, so the last in child order wins, and a matched view's own children are not
        // searched.
        AutoCompleteTextView result = null;

        if (view instanceof ViewGroup) {
            final int size = ((ViewGroup) view).getChildCount();

            for (int i = 0; i < size; i++) {
                final View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof AutoCompleteTextView) {
                    result = (AutoCompleteTextView) child;
                } else {
                    AutoCompleteTextView temp = getSearchTextField(child);
                    if (temp != null && temp instanceof AutoCompleteTextView) {
                        result = temp;
                    }
                }
            }
        }

        return result;
    }

    public static boolean isJellyBeanOrLater() {
        // Each version check compares the running SDK level with one platform version code.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns true on API level 17 or later.
     */
    public static boolean isJellyBeanMR1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOrientationPortrait() {

        // Reads the application's configuration rather than an Activity's; square or undefined
        // orientation returns false.
        final Context context = ServiceLocator.get(ASPApplication.class);

        final int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    public static int getScreenOrientation(Activity activity) {
        // This starting value is replaced in every branch below.
        int method = 1;
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        int currentOrientation = activity.getResources().getConfiguration().orientation;

        // Combines configuration orientation with display rotation: in portrait, rotations 90 and
        // 180 give reverse portrait and the rest portrait; in landscape, rotations 0 and 90 give
        // landscape and the rest reverse landscape. E.g. landscape at ROTATION_270 returns
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE; any other orientation returns UNSPECIFIED.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                    method = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    method = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    method = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    method = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        } else {
            method = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        return method;
    }

    public static boolean updateCheck(Context context) {
        // The prompt needs both that UIContext has not yet recorded showing it and that the stored
        // update_available flag is set.
        boolean shown = false;
        boolean updateDisplayed = UIContext.getInstance().didShowUpdateApk();
        if (!updateDisplayed) {
            // The preferences file asp_pref_15 holds update_available and update_is_force, which
            // this method reads but only clears the first of.
            SharedPreferences pref = context.getSharedPreferences(
                    "asp_pref_15", Context.MODE_PRIVATE);
            boolean isUpdate = pref.getBoolean("update_available", false);
            if (isUpdate) {
                boolean isForce = pref.getBoolean("update_is_force", false);
                showUpdateDialog(context, isForce);
                // update_available is cleared with a synchronous commit right after showing, so
                // later calls do not prompt until the flag is set again; the UIContext flag blocks
                // repeats as well.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("update_available", false);
                editor.commit();
                UIContext.getInstance().setDisplayedUpdateApk(true);
                shown = true;
            }
        }
        // True only when this call showed the dialog.
        return shown;
    }

    private static void showUpdateDialog(Context context, final boolean force) {
        // With force set, every way out of this dialog finishes the current activity, including
        // the positive button after it has started the market update.
        String updateText = context.getString(R.string.dialog_msg_update);

        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(context);
        alert_dialog.setCancelable(true);
        alert_dialog.setMessage(updateText);
        alert_dialog.setPositiveButton(R.string.common_popup_confirm,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The current activity is read before the market update starts so it
                            // can be finished afterwards when forced; any exception, including a
                            // null activity at finish, is swallowed.
                            Activity activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
                            ServiceLocator.get(UpgradeManager.class).updateUIFromMarket(ServiceLocator.get(ASPApplication.class));
                            dialog.dismiss();
                            if (force) {
                                activity.finish();
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
                );
        // Forced prompts label this button cancel, optional ones not now; both dismiss, and only
        // the forced one also finishes the activity.
        alert_dialog.setNegativeButton(force ? R.string.common_popup_cancel : R.string.common_popup_notnow,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            if (force) {
                                ASPApplication application = ServiceLocator.get(ASPApplication.class);
                                Activity activity = application.getCurrentActivity();
                                activity.finish();
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
                );
        alert_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed (returns true) and behaves like the negative button; other keys
                // pass through unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        dialog.dismiss();
                        if (force) {
                            ASPApplication application = ServiceLocator.get(ASPApplication.class);
                            Activity activity = application.getCurrentActivity();
                            activity.finish();
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                    return true;
                }
                return false;
            }
        });

        // The built dialog is handed to the application to show rather than shown here.
        Dialog dialog = alert_dialog.create();
        ServiceLocator.get(ASPApplication.class).showDialog(dialog);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // dp = px / (densityDpi / 160); e.g. 300 px at 480 dpi (factor 3) gives 100 dp. The result
        // is not rounded.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static int convertDptoPixel(float dp) {
        // Uses the application's display metrics, for callers without a Context.
        final ASPApplication application = ServiceLocator.get(ASPApplication.class);
        return convertDptoPixel(dp, application);
    }

    public static int convertDptoPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // px = dp × densityDpi / 160, truncated toward zero by the int cast: 10 dp at 240 dpi
        // gives 15 px, and 10.5 dp gives 15.75, returned as 15.
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    public static String translateUnknownArtist(Context context, String artist) {
        // Null, empty or the literal "<unknown>" is replaced by the localized unknown-artist text;
        // other values pass through unchanged. The album and genre helpers below follow the same
        // rule.
        if (StringUtils.isEmpty(artist) || "<unknown>".equals(artist)) {
            artist = context.getResources().getString(R.string.unknown_artist);
        }
        return artist;
    }

    public static String translateUnknownAlbum(Context context, String album) {
        if (StringUtils.isEmpty(album) || "<unknown>".equals(album)) {
            album = context.getResources().getString(R.string.unknown_album);
        }
        return album;
    }

    public static String translateUnknownGenre(Context context, String genre) {
        if (StringUtils.isEmpty(genre) || "<unknown>".equals(genre)) {
            genre = context.getResources().getString(R.string.unknown_genre);
        }
        return genre;
    }

    public static String getLanguageCode() {
        // Builds language_COUNTRY from the default locale, e.g. en with US gives "en_US"; an empty
        // country leaves a trailing underscore, "en_".
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry().toUpperCase(locale);
        return new StringBuilder(128).append(language).append('_').append(country).toString();
    }

    public static void playSoundClick(View v) {
        // Plays only below Jelly Bean; on later releases nothing is played here.
        if (!isJellyBeanOrLater()) {
            v.playSoundEffect(SoundEffectConstants.CLICK);
        }
    }

    public static void addClickListener(View v) {
        // Replaces any click listener already on the view, since a View holds one OnClickListener;
        // the new one only plays the click sound.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.playSoundClick(v);
            }
        });
    }

    public static boolean isLaunchToContentMode(Activity activity) {
        boolean result = false;

        // Content mode is signalled by the presence of the skipToContentsPeerID extra, whatever
        // its value, so an empty string still counts. This overload needs a non-null activity,
        // while the Intent overload treats null as false.
        String launchToPeerId = activity.getIntent().getStringExtra("skipToContentsPeerID");
        if (launchToPeerId != null) {
            result = true;
        }

        return result;
    }

    public static boolean isLaunchToContentMode(Intent intent) {
        boolean result = false;

        if (intent != null) {
            String launchToPeerId = intent.getStringExtra("skipToContentsPeerID");
            if (launchToPeerId != null) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isLaunchToLogin(Intent intent) {
        boolean result = false;

        if (intent != null) {
            // A missing extra and a null intent both give false.
            result = intent.getBooleanExtra("skipToLogin", false);
        }
        return result;
    }

    public static int getFileTypeResourceId(String filename, boolean isSecured) {
        final int resId;
        final String mimeType;
        final String extensionLower;
        final String extension;

        // FilenameUtils.getExtension returns null only for a null name and an empty string when
        // there is no extension, so only a null name takes the first branch; "README" goes on with
        // an empty extension to the MIME checks.
        extension = FilenameUtils.getExtension(filename);
        extensionLower = StringUtils.lowerCase(extension);

        if (extensionLower == null) {
            resId = R.drawable.myfiles_list_etc;
        } else {
            // The MIME type is resolved up front, even when an extension test below decides first.
            mimeType = getMimeFromFilename(filename);
            // Order matters: explicit extensions and FileTypeHelper document checks come first,
            // then MIME prefixes. E.g. "song.mp3" matches mp3 before its type is looked at, while
            // "clip.mkv" reaches the MIME checks and gets the video icon if its type starts with
            // video/. isSecured picks the _l variant where one exists; amr, eml, task, vcal and
            // others have one icon.
            if (extensionLower.equals("amr")) {
                resId = R.drawable.myfiles_list_amr;
            } else if (extensionLower.equals("broken")) {
                resId = R.drawable.myfiles_list_broken;
            } else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_WORD, filename)) {
                resId = isSecured ? R.drawable.myfiles_list_doc_l
                        : R.drawable.myfiles_list_doc;
            } else if (extensionLower.equals("document")) {
                resId = isSecured ? R.drawable.myfiles_list_document_l
                        : R.drawable.myfiles_list_document;
            } else if (extensionLower.equals("eml")) {
                resId = R.drawable.myfiles_list_eml;
            } else if (extensionLower.equals("html") || extensionLower.equals("htm")) {
                resId = isSecured ? R.drawable.myfiles_list_html_l
                        : R.drawable.myfiles_list_html;
            } else if (extensionLower.equals("hwp")) {
                resId = isSecured ? R.drawable.myfiles_list_hwp_l : R.drawable.myfiles_list_hwp;
            } else if (extensionLower.equals("mp3")) {
                resId = isSecured ? R.drawable.myfiles_list_music_l : R.drawable.myfiles_list_music;
            } else if (extensionLower.equals("mp4")) {
                resId = isSecured ? R.drawable.myfiles_list_mp4_l
                        : R.drawable.myfiles_list_mp4;
            } else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.PDF, filename)) {
                resId = isSecured ? R.drawable.myfiles_list_pdf_l
                        : R.drawable.myfiles_list_pdf;
            } else if (extensionLower.equals("play")) {
                resId = R.drawable.myfiles_list_play;
            } else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_POWERPOINT, filename)) {
                resId = isSecured ? R.drawable.myfiles_list_ppt_l
                        : R.drawable.myfiles_list_ppt;
            } else if (extensionLower.equals("theme")) {
                resId = isSecured ? R.drawable.myfiles_list_theme_l
                        : R.drawable.myfiles_list_theme;
            } else if (extensionLower.equals("txt")) {
                resId = isSecured ? R.drawable.myfiles_list_txt_l
                        : R.drawable.myfiles_list_txt;
            } else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_EXCEL, filename)) {
                resId = isSecured ? R.drawable.myfiles_list_xls_l
                        : R.drawable.myfiles_list_xls;
            } else if (extensionLower.equals("task")) {
                resId = R.drawable.myfiles_list_task;
            } else if (extensionLower.equals("unsupported")) {
                resId = R.drawable.myfiles_list_unsupport;
            } else if (extensionLower.equals("vcal")) {
                resId = R.drawable.myfiles_list_vcalendar;
            } else if (extensionLower.equals("vcard")) {
                resId = R.drawable.myfiles_list_vcard;
            } else if (extensionLower.equals("vtest")) {
                resId = isSecured ? R.drawable.myfiles_list_vtext_l
                        : R.drawable.myfiles_list_vtext;
            } else if (extensionLower.equals("ssf")) {
                resId = R.drawable.myfiles_list_storyalbum;
            } else if (mimeType == null) {
                resId = isSecured ? R.drawable.myfiles_list_etc_l : R.drawable.myfiles_list_etc;
            } else if (mimeType.startsWith("text/")) {
                resId = isSecured ? R.drawable.myfiles_list_txt_l : R.drawable.myfiles_list_txt;
            } else if (mimeType.startsWith("image/")) {
                resId = isSecured ? R.drawable.myfiles_list_theme_l
                        : R.drawable.myfiles_list_theme;
            } else if (mimeType.startsWith("video/")) {
                resId = isSecured ? R.drawable.myfiles_list_video_l
                        : R.drawable.myfiles_list_video;
            } else if (mimeType.startsWith("audio/")) {
                resId = isSecured ? R.drawable.myfiles_list_music_l : R.drawable.myfiles_list_music;
            } else {
                resId = isSecured ? R.drawable.myfiles_list_etc_l : R.drawable.myfiles_list_etc;
            }
        }

        return resId;
    }

    public static String getDisplayNameColumnForMediaType(int mediaType) {
        // Audio and video use the title column and images the _display_name column; type 15 also
        // uses _display_name, and any other type yields null, so callers must handle a missing
        // column name.
        final String displayNameColName;
        switch (mediaType) {
            case FileColumns.MEDIA_TYPE_AUDIO:
                displayNameColName = "title";
                break;
            case FileColumns.MEDIA_TYPE_IMAGE:
                displayNameColName = "_display_name";
                break;
            case FileColumns.MEDIA_TYPE_VIDEO:
                displayNameColName = "title";
                break;
            case 15:
                displayNameColName = "_display_name";
                break;
            default:
                displayNameColName = null;
                break;
        }

        return displayNameColName;
    }

    public static String createNoticesUrl() {
        // The default locale's country becomes a path segment ahead of the notice-list path and
        // service code; an empty country makes the path continue directly with "/support".
        String url = NOTICES_URI;
        String country;
        String param;

        Locale locale = Locale.getDefault();
        String locales = locale.getCountry();

        country = locales;
        param = country + "/support/notice/noticeList.do" + "?serviceCode=" + "YOUR_SERVICE_CODE";

        url += param;

        return url;
    }

    public static String createPrivacyPolicyUrl() {
        String url = PRIVACY_POLICY_URI;
        String language;
        String country;
        String param;

        Locale locale = Locale.getDefault();
        // Case is mapped with Locale.US so the result does not depend on the device locale's case
        // rules; e.g. fr-CA yields "fr_CA".
        country = locale.getCountry().toUpperCase(Locale.US);
        language = locale.getLanguage().toLowerCase(Locale.US);

        Log.d("dev_debug", "createPrivacyPolicyUrl : , " + country + ", " + language);

        param = language + "_" + country;

        url += param;

        return url;
    }

    public static String createMainUrl() {
        String url = MAIN_URI;
        String target = "/link/link.do";
        // Stays empty unless an account is known; it is appended after all locale parameters.
        String chnlAndSsAccount = "";
        String countryCd;
        String langCd;
        String param;

        AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
        String samsungAccount = authInfoHelper.getSamsungAccount();
        // A blank account (null, empty or whitespace only) adds no channel or account parameters.
        if (StringUtils.isNotBlank(samsungAccount)) {
            chnlAndSsAccount = "&chnlCd=ODC&saccountID=" + samsungAccount;
        }

        Locale locale = Locale.getDefault();
        countryCd = locale.getCountry().toUpperCase(Locale.US);
        langCd = locale.getLanguage().toLowerCase(Locale.US);

        // Languages with regional variants are narrowed by country: zh becomes zh_hk, zh_cn, or
        // zh_tw for any other country; en is en_gb only for GB, else en_us; fr is fr_ca only for
        // CA; pt is pt_pt only for PT, else pt_latn; es is es_es only for ES, else es_latn; ar is
        // always ar_ae. Others pass through lower-cased. createFaqUrl repeats this mapping, so
        // both must change together.
        if (langCd.equals("zh")) {
            if (countryCd.equals("HK")) {
                langCd = "zh_hk";
            } else if (countryCd.equals("CN")) {
                langCd = "zh_cn";
            } else {
                langCd = "zh_tw";
            }
        } else if (langCd.equals("en")) {
            if (countryCd.equals("GB")) {
                langCd = "en_gb";
            } else {
                langCd = "en_us";
            }
        } else if (langCd.equals("fr")) {
            if (countryCd.equals("CA")) {
                langCd = "fr_ca";
            } else {
                langCd = "fr_fr";
            }
        } else if (langCd.equals("pt")) {
            if (countryCd.equals("PT")) {
                langCd = "pt_pt";
            } else {
                langCd = "pt_latn";
            }
        } else if (langCd.equals("es")) {
            if (countryCd.equals("ES")) {
                langCd = "es_es";
            } else {
                langCd = "es_latn";
            }
        } else if (langCd.equals("ar")) {
            langCd = "ar_ae";
        }

        // Values are concatenated without URL encoding.
        param = target + "?serviceCd=" + "YOUR_SERVICE_CODE"
                + "&_common_country=" + countryCd
                + "&_common_lang=" + langCd;


        url += param + chnlAndSsAccount;

        return url;
    }

    public static String createFaqUrl(int showPage) {
        // The target path depends on showPage; SHOW_MAIN_PAGE, SHOW_CUSTOMER_SUPPORT_PAGE,
        // SHOW_FORGOT_PASSWORD_PAGE and any unknown value leave it empty, so targetUrl ends up
        // with no value.
        String url = DEFAULT_URI;
        String target = "";
        String chnlAndSsAccount = "";
        String countryCd;
        String langCd;
        String param;

        if (showPage == SHOW_FAQ_PAGE) {
            target = "/faq/searchFaq.do";

        } else if (showPage == SHOW_MY_QUESTIONS_PAGE) {
            target = "/ticket/searchTicketList.do";

        } else if (showPage == SHOW_CONTACT_US_PAGE) {
            // Only the contact-us page carries the channel and account parameters.
            target = "/ticket/createQuestionTicket.do";

            AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
            String samsungAccount = authInfoHelper.getSamsungAccount();
            if (StringUtils.isNotBlank(samsungAccount)) {
                chnlAndSsAccount = "&chnlCd=ODC&saccountID=" + samsungAccount;
            }
        }
        Locale locale = Locale.getDefault();
        countryCd = locale.getCountry().toUpperCase(Locale.US);
        langCd = locale.getLanguage().toLowerCase(Locale.US);

        // Same language narrowing as createMainUrl; e.g. pt with country BR gives pt_latn.
        if (langCd.equals("zh")) {
            if (countryCd.equals("HK")) {
                langCd = "zh_hk";
            } else if (countryCd.equals("CN")) {
                langCd = "zh_cn";
            } else {
                langCd = "zh_tw";
            }
        } else if (langCd.equals("en")) {
            if (countryCd.equals("GB")) {
                langCd = "en_gb";
            } else {
                langCd = "en_us";
            }
        } else if (langCd.equals("fr")) {
            if (countryCd.equals("CA")) {
                langCd = "fr_ca";
            } else {
                langCd = "fr_fr";
            }
        } else if (langCd.equals("pt")) {
            if (countryCd.equals("PT")) {
                langCd = "pt_pt";
            } else {
                langCd = "pt_latn";
            }
        } else if (langCd.equals("es")) {
            if (countryCd.equals("ES")) {
                langCd = "es_es";
            } else {
                langCd = "es_latn";
            }
        } else if (langCd.equals("ar")) {
            langCd = "ar_ae";
        }

        // The target path is appended raw as the last query value, e.g. the FAQ page ends in
        // targetUrl=/faq/searchFaq.do, followed by any account parameters.
        param = "?serviceCd=" + "YOUR_SERVICE_CODE"
                + "&_common_country=" + countryCd
                + "&_common_lang=" + langCd
                + "&targetUrl=" + target;


        url += param + chnlAndSsAccount;

        return url;
    }

    public static String buildFileTransferTaskDescription(String fileName, int fileCount) {
        // Resources come from the application, so the caller needs no Context.
        final Context context = ServiceLocator.get(ASPApplication.class);
        String taskDescription;
        // One file shows its name alone; otherwise transfer_title is formatted with the name and
        // the count of other files, e.g. "a.jpg" with 3 files passes "a.jpg" and "2". The count
        // goes in as a string, so its placeholder must accept a string.
        if (fileCount == 1) {
            taskDescription = fileName;
        } else {
            taskDescription = String.format(context.getString(R.string.transfer_title), fileName, Integer.toString(fileCount - 1));
        }
        return taskDescription;
    }

    public static String buildFileTransferTaskDescription(String destinationPeerName, int progress,
            int total, boolean isDownload) {
        final Context context = ServiceLocator.get(ASPApplication.class);

        final String body;
        // Downloads use the transferring title, uploads the transferred one; both are format
        // strings taking progress then total as integers, e.g. 2 and 5.
        final String title = isDownload ? context.getString(R.string.notification_title_transferring)
                : context.getString(R.string.notification_title_transferred);
        body = String.format(title, progress, total);
        return body;
    }

    /**
     * Call from background thread via a runOnUi wrapper. If the current thread is the ui-thread, then the runnable is executed immediately.
     * 
     * @return true if the Runnable was executed directly, false if the Runnable was posted to the UI-thread.
     */
    public static boolean runOnUiThread(Runnable operation) {
        // Comparing the calling thread's Looper with the main one tells whether this is the UI
        // thread; a thread without a Looper gets null and posts.
        final Looper uiLooper = Looper.getMainLooper();
        final boolean executeDirectly;

        if (Looper.myLooper() == uiLooper) {
            operation.run();
            executeDirectly = true;
        } else {
            // A new Handler on the main Looper is made per call; the posted Runnable runs later in
            // queue order, so a caller getting false must not assume it has run yet.
            Handler uiHandler = new Handler(uiLooper);
            uiHandler.post(operation);

            executeDirectly = false;
        }

        return executeDirectly;
    }

    /**
     * This is meant to be used by Media Players.
     * 
     * @param playerCursor
     *            - The cursor that will contain the media type and caption uri fields for the content being played.
     * @return boolean
     */
    public static boolean captionSyncVisible(Cursor playerCursor, int CurrentIndex) {

        // Moves to the given row without checking the result, then reads media_type by column
        // index and caption_uri through CursorUtils; true only for a video row whose caption URI
        // is non-null and non-empty.
        playerCursor.moveToPosition(CurrentIndex);
        int columnIndex = playerCursor.getColumnIndex("media_type");
        int mediaType = playerCursor.getInt(columnIndex);

        String captionUri = CursorUtils.getString(playerCursor, "caption_uri");

        // media type 3 is video
        return (FileColumns.MEDIA_TYPE_VIDEO == mediaType && captionUri != null && captionUri.isEmpty() == false) ? true : false;
    }

    /**
     * Package and activity probed through the PackageManager before the intent is started.
     */
    private static final ComponentName SBROWSER_COMPONENT_NAME = new ComponentName("com.sec.android.app.sbrowser",
            "com.sec.android.app.sbrowser.SBrowserMainActivity");

    public static void startInSBrowser(Activity fromActivity, Intent intent) {
        PackageManager packageManager = fromActivity.getPackageManager();
        // NameNotFoundException is swallowed; the intent below is started either way, unchanged.
        try {
            packageManager.getActivityInfo(SBROWSER_COMPONENT_NAME,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Browser not installed; start the intent anyway
        }

        try {
            // With no activity able to handle the intent, the stack trace is printed and nothing
            // opens.
            fromActivity.startActivity(intent);
        } catch (ActivityNotFoundException ae) {
            ae.printStackTrace();
        }
    }

    public static int setScrollPosition(Cursor mCursor, int cell_count) {
        // Returns -1 unless the landing content, a "type//id" string, matches a row; e.g. "1//42"
        // splits into media type 1 and id 42. A non-numeric part makes parseInt throw
        // NumberFormatException.
        int scroll_position = -1;
        if (ASPApplication.SSTREAM_LANDING_CONTENT != null
                && mCursor != null) {
            if (mCursor.getCount() > 0) {

                String[] args = ASPApplication.SSTREAM_LANDING_CONTENT
                        .split("//");

                // Only the first row's media type is compared with the requested type; if it
                // differs, no row is scanned. Otherwise rows are read from the first onward for
                // the matching _id, parsing args[1] again for each row.
                if (mCursor.moveToFirst()) {
                    int media_type = ImageInfo.fromCursor(mCursor)
                            .getMediaType();
                    int SSTREAM_MediaType = Integer.parseInt(args[0]);
                    if (SSTREAM_MediaType == media_type) {
                        // the search starts at the first row
                        do {
                            int id = mCursor.getInt(mCursor
                                    .getColumnIndex("_id"));
                            if (id == Integer.parseInt(args[1])) {
                                // On a match, empty message 0 is sent to the application's handler
                                // after 1000 ms, and the row becomes a grid row index: row 7 with
                                // 3 cells per row gives 2. The cursor stays on the matched row.
                                ASPApplication.sstreamHandler
                                .sendEmptyMessageDelayed(0, 1000);
                                scroll_position = (mCursor.getPosition() / cell_count);
                                break;
                            }
                        } while (mCursor.moveToNext());
                    }
                }
            }
        }

        return scroll_position;
    }

    public static boolean dispatchKeyEvent(KeyEvent event) {
        // Only classifies the key: true for the D-pad directions and centre, Home, End, Tab and
        // Enter, false otherwise; the event itself is not acted on here.
        boolean processed = false;
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
                || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
                || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
                || (event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME)
                || (event.getKeyCode() == KeyEvent.KEYCODE_TAB)
                || (event.getKeyCode() == KeyEvent.KEYCODE_MOVE_END)
                || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
            processed = true;
        }
        return processed;
    }

    public static void setMarginLeftUpIcon(Activity activity) {
        // The home icon's right margin is zeroed; then, if its parent has exactly two children,
        // the sibling chosen below gets the up_left_margin dimension as left margin and a zero
        // right margin. Both layout params are cast to MarginLayoutParams, so the parent must
        // supply that type.
        View home = activity.findViewById(android.R.id.home);
        if (home != null) {

            if (home instanceof ImageView) {
                ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) home.getLayoutParams();
                mpt.setMargins(mpt.leftMargin, mpt.topMargin, 0, mpt.bottomMargin);
                home.setLayoutParams(mpt);
            }

            View parent = (View) home.getParent();
            ViewGroup parentViewGroup = (ViewGroup) parent;

            if (parentViewGroup.getChildCount() == 2) {
                View a = parentViewGroup.getChildAt(0);
                View b = parentViewGroup.getChildAt(1);
                // The first child is taken unless it is the home view, in which case the second
                // is; if neither is the home view, the first is still chosen.
                View leftView = a.getId() != android.R.id.home ? a : b;

                if (leftView instanceof ImageView && leftView != null) {
                    int left = activity.getResources().getDimensionPixelSize(
                            R.dimen.up_left_margin);
                    ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) leftView.getLayoutParams();
                    mpt.setMargins(left, mpt.topMargin, 0, mpt.bottomMargin);
                    leftView.setLayoutParams(mpt);

                }
            }
        }

    }

    public static ViewGroup getActionbarView(Activity activity) {
        // Find the action bar view through its title view
        final int title_id = activity.getResources().getIdentifier(
                "action_bar_title", "id", "android");
        // The title view sits two levels below the bar, so its grandparent is the returned group.
        final View v = activity.findViewById(title_id);
        // From L the action bar is a Toolbar without a title view; then the bar itself is used.
        final ViewGroup actionBarView = v != null ? (ViewGroup) v.getParent().getParent()
                : (ViewGroup) activity.findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
        // Below L the bar's background is set to highlight_overlay as a side effect of the lookup.
        if (!isLOrLater()) {
            actionBarView.setBackgroundResource(R.drawable.highlight_overlay);
        }
        return actionBarView;
    }

    public static boolean isExistTwIndexScrollView() {
        // Class.forName either returns a class or throws, so the result is true exactly when the
        // index scroll view class can be loaded.
        boolean isExist = false;
        try {
            Class<?> tempClass = Class.forName("com.sec.android.touchwiz.widget.TwLangIndexScrollView");
            if (tempClass != null) {
                isExist = true;
            }
        } catch (ClassNotFoundException e) {
            // noop
        }
        return isExist;
    }

    public static boolean isMultiSelectionSupported() {
        boolean isEnableMultiSelection = false;
        try {
            // getMethod returns a method or throws, so this is true exactly when ListView has a
            // public setEnableDragBlock(boolean); otherwise only a debug line is logged.
            Method checkMethod = ListView.class.getMethod("setEnableDragBlock", boolean.class);
            if (checkMethod != null) {
                isEnableMultiSelection = true;
            } else {
                isEnableMultiSelection = false;
            }
        } catch (NoSuchMethodException ne) {
            Log.d(TAG, "Multi Selection is not supported");
        }

        return isEnableMultiSelection;
    }

    public static void setHoverEnabled(View view, boolean enabled) {
        // The hover popup and the pen pointer icon are vendor members of View and PointerIcon,
        // reached by reflection; stock Android lacks them and only the hovered state is set.
        view.setHovered(enabled);
        // Enabled passes 2 to the popup setter and 10, -1 to the icon setter; disabled passes 0
        // and 1, -1. The icon setter is static, so it is called with a null target.
        invokeVendorMethod(View.class, view, "setHoverPopupType", new Class<?>[] { int.class }, enabled ? 2 : 0);
        invokeVendorMethod(PointerIcon.class, null, "setHoveringSpenIcon", new Class<?>[] { int.class, int.class }, enabled ? 10 : 1, -1);
    }

    private static void invokeVendorMethod(Class<?> cls, Object target, String name, Class<?>[] types, Object... args) {
        // A missing method is ignored silently; any other failure, such as an exception thrown by
        // the invoked method, is logged with the method name only.
        try {
            cls.getMethod(name, types).invoke(target, args);
        } catch (NoSuchMethodException e) {
            // not on this platform
        } catch (Exception e) {
            Log.d(TAG, "Trouble calling " + name);
        }
    }

    /**
     * Asks whether to open the document of the given row in the viewer; the answer reaches the
     * fragment's onDialogResult (request code R.string.filebrowser_open_prompt, the row as "position").
     */
    public static void showDocument(android.support.v4.app.Fragment fragment, int row, Activity activity, ContentAdapter<?> contentAdapter) {
        // The fragment must implement BasicDialogListener or the cast throws ClassCastException.
        // The request code and the dialog tag both come from filebrowser_open_prompt, the tag as
        // its decimal string.
        final Bundle extras = new Bundle();
        extras.putInt("position", row);
        new com.bridatix.asp.ui.dialog.BasicDialogBuilder().setMessage(R.string.filebrowser_open_prompt).setNegativeButton(R.string.common_popup_cancel)
                .setPositiveButton(R.string.common_popup_confirm)
                .showForResult((com.bridatix.asp.ui.dialog.BasicDialogListener) fragment, R.string.filebrowser_open_prompt, String.valueOf(R.string.filebrowser_open_prompt), extras);
    }

    /** Opens the document of the given row in the platform's document viewer. */
    public static void openDocument(Activity activity, ContentAdapter<?> contentAdapter, int position) {
        // Nothing happens when the activity or adapter is null or the row cannot be reached. The
        // viewer intent is built from the row's _id read as a long, and the theme extra is set to
        // true before starting it.
        if (activity != null && contentAdapter != null && contentAdapter.moveToPosition(position)) {
            final Intent intent = com.samsung.android.sdk.samsunglink.SlinkViewerUtils.getInstance(activity)
                    .createStartDocumentViewerIntent(CursorUtils.getLong(contentAdapter, "_id"));
            intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
            activity.startActivity(intent);
        }
    }

    /**
     * Shows a short toast; a null activity shows it through the application.
     */
    public static void showToast(Activity activity, int messageId) {
        // The message is resolved with getString, which itself falls back to the application
        // context for a null activity.
        showToastText(activity, getString(activity, messageId));
    }

    public static void showToast(Activity activity, String message) {
        showToastText(activity, message);
    }

    public static void showToastText(Activity activity, String message) {
        // Always a short toast; with a null activity the application context shows it.
        final Context context = activity != null ? activity : ServiceLocator.get(ASPApplication.class);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The "too many files" message, with the limit as its argument.
     */
    public static String getMaxFilesMessage(String[] params) {
        // Looked up through the application context, with params filling the resource's format
        // placeholders in order.
        return getString(null, R.string.share_noti_maximum, params);
    }

    /**
     * True during a call (voice, video or VoIP); then the "during call" toast is shown if asked.
     */
    public static boolean tryActivePhoneCallToast(Context context, boolean showToast) {
        // The call state comes from DeviceUtils.isPhoneActive; the toast appears only when a call
        // is active and showToast is set.
        if (DeviceUtils.isPhoneActive(context)) {
            if (showToast) {
                Toast.makeText(context, R.string.during_call, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    /**
     * Minimal alert fragment used by the titled showDialog: create stores the title id and message
     * in the arguments, and onCreateDialog rebuilds the dialog from them each time the fragment
     * creates its dialog.
     */
    public static class ManagedAlertDialog extends DialogFragment {

        public static ManagedAlertDialog create(int titleId, String message) {
            ManagedAlertDialog dialog = new ManagedAlertDialog();

            Bundle args = new Bundle();
            args.putInt("titleId", titleId);
            args.putString("message", message);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Reads back the values stored by create; a fragment built without create has no
            // arguments to read.
            builder.setTitle(getArguments().getInt("titleId"));
            builder.setMessage(getArguments().getString("message"));
            builder.setCancelable(true);
            // The only button sits in the negative slot but is labelled confirm; pressing it
            // cancels the dialog.
            builder.setNegativeButton(R.string.common_popup_confirm,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            Dialog dialog = builder.create();

            return dialog;
        }
    }
}
