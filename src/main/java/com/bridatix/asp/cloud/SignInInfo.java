package com.bridatix.asp.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud storage provider as the user registered it: its storage type (the provider's service
 * name), display name, account and country, and whether the account is signed in.
 */
public class SignInInfo {

    private final String storageType;
    private String displayName;
    private String accountId;
    private String country;
    private String countryCode;
    private String iconPath;
    private boolean signedIn;
    private boolean rememberMe;
    /** The provider catalog's entry: providerKey, signInUrl, oauth, icon and logo URLs (iconSmall, logo, ...). */
    private JSONObject catalog = new JSONObject();

    public SignInInfo(String storageType) {
        this.storageType = storageType;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getServiceName() {
        return storageType;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : storageType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    /** The provider catalog's key of this provider; providers without one are not offered. */
    public String getProviderKey() {
        return catalog.optString("providerKey", null);
    }

    /** Where the provider's sign-in happens; a provider without one can't be signed in to. */
    public String getSignInUrl() {
        return catalog.optString("signInUrl", null);
    }

    /** Whether the sign-in is the provider's OAuth page rather than the app's email and password form. */
    public boolean isOAuthSignIn() {
        return catalog.optBoolean("oauth");
    }

    public String getIconSmallUrl() {
        return catalog.optString("iconSmall", null);
    }

    public String getIconSmallWhiteThemeUrl() {
        return catalog.optString("iconSmallWhiteTheme", null);
    }

    public String getIconSmallBlackThemeUrl() {
        return catalog.optString("iconSmallBlackTheme", null);
    }

    public String getIconMediumUrl() {
        return catalog.optString("iconMedium", null);
    }

    public String getIconLargeUrl() {
        return catalog.optString("iconLarge", null);
    }

    public String getLogoUrl() {
        return catalog.optString("logo", null);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("storageType", storageType).putOpt("displayName", displayName).putOpt("accountId", accountId)
                .putOpt("country", country).putOpt("countryCode", countryCode).putOpt("iconPath", iconPath)
                .put("signedIn", signedIn).put("rememberMe", rememberMe).put("catalog", catalog);
    }

    static SignInInfo fromJson(JSONObject json) {
        SignInInfo info = new SignInInfo(json.optString("storageType"));
        info.displayName = json.optString("displayName", null);
        info.accountId = json.optString("accountId", null);
        info.country = json.optString("country", null);
        info.countryCode = json.optString("countryCode", null);
        info.iconPath = json.optString("iconPath", null);
        info.signedIn = json.optBoolean("signedIn");
        info.rememberMe = json.optBoolean("rememberMe");
        if (json.optJSONObject("catalog") != null) {
            info.catalog = json.optJSONObject("catalog");
        }
        return info;
    }
}
