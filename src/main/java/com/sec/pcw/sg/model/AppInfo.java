package com.sec.pcw.sg.model;

import android.text.TextUtils;

/** An app as the account app knows it: its id and secret (registered with the account service) and its mode. */
public class AppInfo {
    private final String appId;
    private final String appSecret;
    private final String mode;

    public AppInfo(String appId, String appSecret, String mode) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.mode = mode;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getMode() {
        return mode;
    }
}
