package com.sec.pcw.hybrid.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Asks the update server whether the store holds a newer build of the app (UI) or of the platform
 * it runs on (SLPF), and sends the user to the store for it. The server answers a GET on
 * R.string.update_check_url with the newest version code as plain text.
 */
public class UpdateFromMarketManager {

    public enum UpdateMode {
        UI, SLPF
    }

    /** Local broadcast sent when checkUpdate finds a newer build. */
    public static final String BROADCAST_UPGRADE_AVAIL = UpdateFromMarketManager.class.getName() + ".BROADCAST_UPGRADE_AVAIL";

    private static final String TAG = "mfl_UpdateFromMarketManager";
    private static final String PLATFORM_PACKAGE_NAME = "com.samsung.android.sdk.samsunglink";

    private final UpdateMode mode;

    public UpdateFromMarketManager(UpdateMode mode) {
        this.mode = mode;
    }

    private static Context getContext() {
        return ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
    }

    private String getPackageName(Context context) {
        return (mode == UpdateMode.UI) ? context.getPackageName() : PLATFORM_PACKAGE_NAME;
    }

    /**
     * Checks on a worker thread and broadcasts BROADCAST_UPGRADE_AVAIL when an update exists.
     */
    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkUpdateAvailable()) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_UPGRADE_AVAIL));
                }
            }
        }, TAG).start();
    }

    /**
     * Blocks on the network; false when the server can't be reached or knows no newer build.
     */
    @SuppressWarnings("deprecation")
    public boolean checkUpdateAvailable() {
        Context context = getContext();
        String packageName = getPackageName(context);
        int installed = 0;
        try {
            installed = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: any build in the store is newer
        }
        String url = context.getString(R.string.update_check_url) + "?appId=" + UpdateUtil.urlEscape(packageName)
                + "&versionCode=" + installed + "&deviceId=" + UpdateUtil.urlEscape(Build.MODEL)
                + "&mcc=" + UpdateUtil.urlEscape(UpdateUtil.getMCC(context)) + "&mnc="
                + UpdateUtil.urlEscape(UpdateUtil.getMNC(context)) + "&csc=" + UpdateUtil.urlEscape(UpdateUtil.getCSC())
                + "&sdkVer=" + Build.VERSION.SDK_INT;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = conn.getInputStream();
            int latest = Integer.parseInt(IOUtils.toString(in, "UTF-8").trim());
            return latest > installed;
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "::checkUpdateAvailable: " + mode + ": " + e);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void updateApkFromMarket(Context context) {
        UpdateUtil.sendIntentToAppStore(context, getPackageName(context));
    }
}
