/*
 * Base activity for the presenter screens. On create it can force a locale saved in preferences
 * onto the base context's resources, and it reapplies that locale on every configuration change,
 * refreshing exit-dialog texts as it does so. Subclasses get helpers for wifi-term filtering of
 * strings, wifi state and signal drawables, up-as-back navigation, and the exit-dialog preference.
 * Two parsers turn a content description JSON into a readable presentation title and source name.
 * The constants name the intent extras and JSON keys that subclasses and the parsers share.
 */
package com.samsung.allshare.presenter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.allshare.presenter.AppConfig;
import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.ResourceIds;
import com.samsung.allshare.presenter.util.WifiUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PresenterBaseActivity extends Activity {
    /**
     * Keys of the content description JSON read by the parsing methods below. The TYPE value
     * selects the DOCUMENT or MEDIA branch.
     */
    public static final String CONTENT_DESCRIPTION_AUDIO_COUNT_KEY = "AUDIOCOUNT";
    public static final String CONTENT_DESCRIPTION_DEVICE_NAME_KEY = "DEVICE_NAME";
    public static final String CONTENT_DESCRIPTION_DISCRIMINATOR_KEY = "DISCRIMINATOR";
    public static final String CONTENT_DESCRIPTION_DOCUMENT_NAME_KEY = "DOCUMENTNAME";
    public static final String CONTENT_DESCRIPTION_IMAGE_COUNT_KEY = "IMAGECOUNT";
    public static final String CONTENT_DESCRIPTION_INITIAL_CONTENT_COUNT_KEY = "INITIAL_CONTENT_COUNT";
    public static final String CONTENT_DESCRIPTION_PERSONAL_NAME_KEY = "PERSONAL_NAME";
    public static final String CONTENT_DESCRIPTION_TYPE_DOCUMENT = "DOCUMENT";
    public static final String CONTENT_DESCRIPTION_TYPE_KEY = "TYPE";
    public static final String CONTENT_DESCRIPTION_TYPE_MEDIA = "MEDIA";
    /**
     * Intent extra names shared between activities; the starter activity stores the entered PIN
     * under the PIN key.
     */
    public static final String INTENT_EXTRA_BASE_CHANNEL_NAME_KEY = "com.samsung.allshare.presenter.INTENT_EXTRA_BASE_CHANNEL_NAME_KEY";
    public static final String INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY = "com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY";
    public static final String INTENT_EXTRA_INITIAL_SHARE_COUNT = "com.samsung.allshare.presenter.INTENT_EXTRA_INITIAL_SHARE_COUNT";
    public static final String INTENT_EXTRA_PIN_STRING_KEY = "com.samsung.allshare.presenter.INTENT_EXTRA_PIN_STRING_KEY";
    public static final int MAX_SHAREABLE_FILES = 300;
    /**
     * Private actions that subclasses treat like the standard SEND and SEND_MULTIPLE actions.
     */
    protected static final String PRIVATE_INTENT_MULTPLE_NAME = "com.samsung.allshare.presenter.action.SEND_MULTIPLE";
    protected static final String PRIVATE_INTENT_NAME = "com.samsung.allshare.presenter.action.SEND";
    private static final String TAG = LogTags.tagFor(PresenterBaseActivity.class);
    /**
     * Matches "wifi" or "wi-fi" as whole words in any case. "Wi-Fi Direct" becomes "WLAN Direct",
     * but "wifis" is left alone because no word boundary follows "wifi" there.
     */
    private static final Pattern WIFI_PATTERN = Pattern.compile("\\bwifi\\b|\\bwi-fi\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Preference key whose missing value defaults to true, so the exit dialog shows until false is
     * stored.
     */
    private static String SHOW_EXIT_DIALOG_KEY = "show_exit_confirm";
    /**
     * Subclasses set these. updateExitDialogView assumes mExitDialog is set whenever
     * mExitDialogView is.
     */
    protected AlertDialog mExitDialog;
    protected View mExitDialogView;
    /**
     * Locale forced on create and after each configuration change. A null value means no override
     * is applied.
     */
    private Locale mInitialLocale;
    private WifiUtils mWifiUtils;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.info(TAG, "onCreate() => " + getFilteredString(getString(ResourceIds.string.app_name)) + " version: " + getFilteredString(getString(ResourceIds.string.app_version)));
        this.mWifiUtils = new WifiUtils(this);
        // An empty stored value keeps the locale currently configured; any other value is parsed
        // by stringToLocale. Writing it to the base context's resources makes later getString
        // calls in subclasses use that locale. The version log above runs before this step, so it
        // still uses the previous locale.
        if (AppConfig.isLocaleOverrideEnabled()) {
            SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
            String localeSerialized = prefs.getString("currentWebLocale", "");
            if (localeSerialized.equals("")) {
                this.mInitialLocale = getBaseContext().getResources().getConfiguration().locale;
            } else {
                this.mInitialLocale = stringToLocale(localeSerialized);
            }
            AppLog.debug(TAG, "onCreate() => initialLocale: " + this.mInitialLocale);
            if (AppConfig.isLocaleOverrideEnabled() && this.mInitialLocale != null) {
                Configuration config = getBaseContext().getResources().getConfiguration();
                config.locale = this.mInitialLocale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                AppLog.debug(TAG, "setting configuration => setting locale to:" + config.locale);
            }
        }
    }

    /**
     * An underscore at index 1 or later splits the string, and parts after the second are ignored.
     * So "en_US" gives language en with country US, "en_US_POSIX" also gives en and US, "en_"
     * splits to ["en"] and gives just en, and "_US" (underscore at index 0) becomes a
     * language-only locale "_US".
     */
    public Locale stringToLocale(String locStr) {
        String[] lang;
        Locale locale = null;
        if (locStr.indexOf("_") > 0) {
            lang = locStr.split("_");
        } else {
            lang = new String[]{locStr};
        }
        if (lang != null) {
            locale = lang.length > 1 ? new Locale(lang[0], lang[1]) : new Locale(lang[0]);
        }
        if (locale == null) {
            AppLog.warn(TAG, "could not parse locale from shared preference");
        }
        return locale;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Replaces the incoming locale with the override so a rotation or system change does not
        // revert the app's language. The exit dialog texts are then reloaded in that locale.
        if (AppConfig.isLocaleOverrideEnabled() && this.mInitialLocale != null) {
            newConfig.locale = this.mInitialLocale;
        }
        AppLog.debug(TAG, "onConfigurationChanged() => setting locale to:" + newConfig.locale);
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        updateExitDialogView();
    }

    protected void onDestroy() {
        super.onDestroy();
        AppLog.info(TAG, "onDestroy() => " + getFilteredString(getString(ResourceIds.string.app_name)) + " version: " + getFilteredString(getString(ResourceIds.string.app_version)));
        this.mInitialLocale = null;
    }

    protected boolean shouldUseTabletInterface() {
        return ActivityHelper.isTablet(this);
    }

    /**
     * Replaces wifi terms only when AppConfig enables it; for example "Connect to Wi-Fi" becomes
     * "Connect to WLAN". Otherwise the input is returned unchanged.
     */
    public static String getFilteredString(String inputString) {
        if (AppConfig.shouldReplaceWifiWithWlan()) {
            return WIFI_PATTERN.matcher(inputString).replaceAll("WLAN");
        }
        return inputString;
    }

    protected boolean isWifiEnabled() {
        // Any state other than "DISCONNECTED" counts as enabled, including states on the way to
        // being connected.
        return !this.mWifiUtils.getConnectionState().equals("DISCONNECTED");
    }

    protected String getWifiNetworkName() {
        return this.mWifiUtils.getNetworkName();
    }

    protected int getWifiLinkDrawableFromWifiLinkQuality() {
        // calculateSignalLevel is given the number of SignalLevel constants, so it returns an
        // index from 0 to that count minus one, which is used as an ordinal. The drawable for each
        // index therefore depends on the declaration order of SignalLevel. A constant outside the
        // four named ones maps to wifi_signal_none.
        int signalLevel = WifiManager.calculateSignalLevel(this.mWifiUtils.getRssi(), WifiUtils.SignalLevel.values().length);
        WifiUtils.SignalLevel level = WifiUtils.SignalLevel.values()[signalLevel];
        if (level == null || level.equals(WifiUtils.SignalLevel.HIGH)) {
            return ResourceIds.drawable.wifi_signal_high;
        }
        if (level.equals(WifiUtils.SignalLevel.MEDIUM)) {
            return ResourceIds.drawable.wifi_signal_medium;
        }
        if (level.equals(WifiUtils.SignalLevel.LOW)) {
            return ResourceIds.drawable.wifi_signal_low;
        }
        if (level.equals(WifiUtils.SignalLevel.VERY_LOW)) {
            return ResourceIds.drawable.wifi_signal_very_low;
        }
        return ResourceIds.drawable.wifi_signal_none;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button is turned into a back key down/up pair, so up behaves exactly
            // like back. The superclass result is still returned.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets every exit-dialog text from resources so that an open dialog follows the locale
     * reapplied in onConfigurationChanged.
     */
    private void updateExitDialogView() {
        if (this.mExitDialogView != null) {
            ((TextView) this.mExitDialogView.findViewById(ResourceIds.id.exit_dialog_text)).setText(ResourceIds.string.exit_dialog_message);
            ((CheckBox) this.mExitDialogView.findViewById(ResourceIds.id.exit_dialog_check_box)).setText(ResourceIds.string.exit_dialog_dont_show_again);
            this.mExitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(ResourceIds.string.exit_dialog_cancel);
            this.mExitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceIds.string.exit_dialog_confirm);
        }
    }

    protected void setDontShowExitDialogUntilAppDataCleared() {
        SharedPreferences.Editor editor = AppConfig.getPreferences(this).edit();
        editor.putBoolean(SHOW_EXIT_DIALOG_KEY, false);
        // commit writes synchronously. The false value lasts until the app's preferences are
        // cleared, because nothing shown here sets it back to true.
        editor.commit();
    }

    protected boolean shouldShowExitDialog() {
        try {
            return AppConfig.getPreferences(this).getBoolean(SHOW_EXIT_DIALOG_KEY, true);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * DOCUMENT gives the document title format with DOCUMENTNAME. MEDIA gives a count string, for
     * example {"TYPE":"MEDIA","AUDIOCOUNT":2,"IMAGECOUNT":0} produces the audio count format with
     * 2. An unknown TYPE, a missing key or malformed JSON all give "Unknown Content".
     */
    protected String getReadablePresentationTitleFromContentDescriptionJson(String contentDescriptionJson) {
        int imageCount;
        try {
            JSONObject jsonObj = new JSONObject(contentDescriptionJson);
            String type = jsonObj.getString(CONTENT_DESCRIPTION_TYPE_KEY);
            if (type.equals(CONTENT_DESCRIPTION_TYPE_DOCUMENT)) {
                return getReadableContentDescriptionStringForDocument(jsonObj.getString(CONTENT_DESCRIPTION_DOCUMENT_NAME_KEY));
            }
            if (type.equals(CONTENT_DESCRIPTION_TYPE_MEDIA)) {
                imageCount = jsonObj.getInt(CONTENT_DESCRIPTION_IMAGE_COUNT_KEY);
                return getReadableContentDescriptionStringForMedia(jsonObj.getInt(CONTENT_DESCRIPTION_AUDIO_COUNT_KEY), imageCount);
            }
        } catch (Exception e) {
            Log.w(TAG, "getReadablePresentationTitleFromContentDescriptionJson() => exception occured while parsing content description");
            e.printStackTrace();
        }
        return "Unknown Content";
    }

    private String getReadableContentDescriptionStringForDocument(String docName) {
        return String.format(getFilteredString(getString(ResourceIds.string.document_title_format)), new Object[]{docName});
    }

    protected String getReadableContentDescriptionStringForMedia(int audioCount, int imageCount) {
        // A total of exactly 1 uses the single audio or single image format. If there are no
        // images, the audio count format is used, even for 0 audio and 0 images. If there is no
        // audio, the image count format is used. Mixed content lists images first, then audio,
        // joined by ", ", choosing the single format for a count of 1; for example, 3 images and 1
        // audio give image_count(3) + ", " + single_audio(1).
        if (audioCount + imageCount == 1) {
            if (audioCount == 1) {
                return String.format(getFilteredString(getString(ResourceIds.string.single_audio_format)), new Object[]{Integer.valueOf(audioCount)});
            }
            return String.format(getFilteredString(getString(ResourceIds.string.single_image_format)), new Object[]{Integer.valueOf(imageCount)});
        } else if (imageCount == 0) {
            return String.format(getFilteredString(getString(ResourceIds.string.audio_count_format)), new Object[]{Integer.valueOf(audioCount)});
        } else {
            if (audioCount == 0) {
                return String.format(getFilteredString(getString(ResourceIds.string.image_count_format)), new Object[]{Integer.valueOf(imageCount)});
            } else if (imageCount == 1 && audioCount == 1) {
                return String.format(getFilteredString(getString(ResourceIds.string.single_image_format)), new Object[]{Integer.valueOf(imageCount)}) + ", " + String.format(getFilteredString(getString(ResourceIds.string.single_audio_format)), new Object[]{Integer.valueOf(audioCount)});
            } else if (imageCount == 1) {
                return String.format(getFilteredString(getString(ResourceIds.string.single_image_format)), new Object[]{Integer.valueOf(imageCount)}) + ", " + String.format(getFilteredString(getString(ResourceIds.string.audio_count_format)), new Object[]{Integer.valueOf(audioCount)});
            } else if (audioCount == 1) {
                return String.format(getFilteredString(getString(ResourceIds.string.image_count_format)), new Object[]{Integer.valueOf(imageCount)}) + ", " + String.format(getFilteredString(getString(ResourceIds.string.single_audio_format)), new Object[]{Integer.valueOf(audioCount)});
            } else {
                return String.format(getFilteredString(getString(ResourceIds.string.image_count_format)), new Object[]{Integer.valueOf(imageCount)}) + ", " + String.format(getFilteredString(getString(ResourceIds.string.audio_count_format)), new Object[]{Integer.valueOf(audioCount)});
            }
        }
    }

    /**
     * Returns "Unknown Device" when DEVICE_NAME is absent or parsing fails.
     */
    protected String getReadableSourceDescriptionFromContentDescriptionJson(String contentDescriptionJson) {
        String sourceDescription = "Unknown Device";
        try {
            boolean shouldBePersonal;
            JSONObject jsonObj = new JSONObject(contentDescriptionJson);
            String personalName = null;
            String deviceName = null;
            String discriminator = null;
            if (jsonObj.has(CONTENT_DESCRIPTION_PERSONAL_NAME_KEY)) {
                personalName = jsonObj.getString(CONTENT_DESCRIPTION_PERSONAL_NAME_KEY);
                personalName = personalName.trim();
            }
            if (jsonObj.has(CONTENT_DESCRIPTION_DEVICE_NAME_KEY)) {
                deviceName = jsonObj.getString(CONTENT_DESCRIPTION_DEVICE_NAME_KEY).trim();
            }
            if (jsonObj.has(CONTENT_DESCRIPTION_DISCRIMINATOR_KEY)) {
                discriminator = jsonObj.getString(CONTENT_DESCRIPTION_DISCRIMINATOR_KEY).trim();
            }
            // A trimmed personal name wins only when it is non-empty and differs from the device
            // name. For example, {"PERSONAL_NAME":"
            // ","DEVICE_NAME":"Tablet","DISCRIMINATOR":"A1"} falls through and yields "Tablet
            // (A1)".
            if (personalName != null) {
                if (!personalName.isEmpty()) {
                    shouldBePersonal = true;
                } else {
                    shouldBePersonal = false;
                }
                // A personal name equal to the device name is dropped, so the device name plus its
                // discriminator is shown instead.
                if (deviceName != null && personalName.equals(deviceName)) {
                    shouldBePersonal = false;
                }
                if (shouldBePersonal) {
                    return personalName;
                }
            }
            if (deviceName != null) {
                if (discriminator != null) {
                    sourceDescription = String.format("%s (%s)", new Object[]{deviceName, discriminator});
                } else {
                    sourceDescription = deviceName;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getReadableSourceDescriptionFromContentDescriptionJson() => exception occured while parsing content description");
            e.printStackTrace();
        }
        return sourceDescription;
    }
}
