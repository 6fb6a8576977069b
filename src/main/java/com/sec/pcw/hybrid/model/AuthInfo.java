/*
 * Immutable holder of account credentials and device identity, assembled through the mutable
 * Builder, whose public fields callers fill before build(). Builder.isValid requires a non-empty
 * userID and token. Both toString methods mask the token and token secret, and the builder's also
 * masks the device physical address, so they can be logged. Each build probes the installed
 * com.osp.app.signin package version and records whether it reaches the OSP 2 threshold, which
 * isOSP20 reports.
 */
package com.sec.pcw.hybrid.model;

import android.content.pm.PackageManager;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

public class AuthInfo {
    private static final String TAG = "mfl_" + AuthInfo.class.getSimpleName();

    public static final int OSP_VESRION_1 = 1;
    public static final int OSP_VESRION_2 = 2;

    private final String userID;
    private final String emailID;
    private final String token;
    private final String tokenSecret;
    private final String serverUrl;
    private final String DeviceID;
    private final String devicePhysicalAddress;
    private final int mcc;
    private final String cc;
    private final int ospVer;

    private AuthInfo(Builder builder) {
        this.userID = builder.userID;
        this.emailID = builder.emailID;
        this.token = builder.token;
        this.tokenSecret = builder.tokenSecret;
        this.serverUrl = builder.serverUrl;
        this.DeviceID = builder.deviceID;
        this.devicePhysicalAddress = builder.devicePhysicalAddress;
        this.mcc = builder.mcc;
        this.cc = builder.cc;
        // The version is probed on every build rather than taken from the builder, so it reflects
        // the package installed at that moment.
        this.ospVer = detectOSPVersion();
    }

    public static class Builder {
        public String userID;
        public String emailID;
        public String token;
        public String tokenSecret;
        public String serverUrl;
        public String deviceID;
        public String devicePhysicalAddress;
        public int mcc;
        public String cc;

        /**
         * build does not call isValid; callers that need userID and token must check it first.
         */
        public AuthInfo build() {
            return new AuthInfo(this);
        }

        public boolean isValid() {
            return StringUtils.isNotEmpty(userID) && StringUtils.isNotEmpty(token);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("AuthInfo.Builder: {");
            sb.append("userID:").append(userID);
            sb.append(",emailID:").append(emailID);
            sb.append(",token:").append(nullOrSecret(token));
            sb.append(",tokenSecret:").append(nullOrSecret(tokenSecret));
            sb.append(",serverUrl:").append(serverUrl);
            sb.append(",deviceID:").append(deviceID);
            sb.append(",devicePhysicalAddress:").append(nullOrSecret(devicePhysicalAddress));
            sb.append(",mcc:").append(mcc);
            sb.append(",cc:").append(cc);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Keeps null visible, so a log shows whether a value was set without revealing it.
         */
        private String nullOrSecret(String secret) {
            if (secret == null) {
                return null;
            } else {
                return "<Secret>";
            }
        }
    }

    public static int detectOSPVersion() {
    	int ospVersion;
        // If the app is absent or the package lookup throws, the version keeps this starting value
        // and the result is OSP_VESRION_1.
        String samsungAccountVer = "";
        try {
            IASPApplication app = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
            if (app != null) {
                samsungAccountVer = app.getPackageManager().getPackageInfo("com.osp.app.signin", PackageManager.GET_META_DATA).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "detectOSPVersion() failed with NameNotFoundException:" + e);
        } catch (Exception e) {
            Log.e(TAG, "detectOSPVersion() failed with exc:" + e);
        }

        // Strings are compared character by character, ignoring case: "1.3.100" is at least
        // "1.3.053" because '1' exceeds '0' at the fifth character, giving version 2, while
        // "1.3.0" is a shorter prefix and gives version 1. A null versionName also gives version
        // 1.
        if (samsungAccountVer != null && samsungAccountVer.compareToIgnoreCase("1.3.053") >= 0) {
            // installed version is at least 1.3.053
            ospVersion = OSP_VESRION_2;
        } else {
            ospVersion = OSP_VESRION_1;
        }

        Log.d(TAG, "ospVersion:"+ospVersion);
        return ospVersion;

    }

	public String getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    @Override
    public String toString() {
        // Masks the token and token secret but, unlike the builder's form, leaves out device ID,
        // physical address, mcc and cc.
        return new StringBuilder("AuthInfo [").append("userID = ").append(userID).append(", emailID = ").append(emailID).append(", token = ")
                .append(token == null ? null : "<Secret>").append(", tokenSecret = ").append(tokenSecret == null ? null : "<Secret>").append(", serverUrl = ").append(serverUrl).append("]").toString();
    }

    public String getUserEmail() {
        return emailID;
    }

    public int getMcc() {
        return mcc;
    }

    public String getCc() {
        return cc;
    }

    public String getDevicePhysicalAddress() {
        return devicePhysicalAddress;
    }

    public boolean isOSP20() {
    	return OSP_VESRION_2 == ospVer;
    }

    /**
     * A non-empty server URL counts as proof that the token response arrived; isValid does not
     * check this field.
     */
    public boolean hasReceivedTokenResponse() {
        return StringUtils.isNotEmpty(serverUrl);
    }

}
