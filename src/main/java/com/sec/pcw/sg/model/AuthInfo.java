/*
 * Holds an access token, its secret, the user id and a device id as mutable fields. isEmpty
 * reports whether any of the three token parts is missing; the device id is not checked.
 */
package com.sec.pcw.sg.model;

import android.text.TextUtils;

/** The account app's access token for this app: token, token secret and user id, and this device's id. */
public class AuthInfo {
    public String token;
    public String tokenSecret;
    public String userId;
    private String deviceId;

    public boolean isEmpty() {
        // TextUtils.isEmpty treats null and zero-length alike, so a token and user id with a null
        // tokenSecret still count as empty.
        return TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenSecret) || TextUtils.isEmpty(userId);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
