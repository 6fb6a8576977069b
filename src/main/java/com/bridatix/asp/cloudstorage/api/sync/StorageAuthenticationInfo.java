/*
 * Access token, token secret and expiry date for a storage account.
 */
package com.bridatix.asp.cloudstorage.api.sync;

import java.util.Date;

public interface StorageAuthenticationInfo {
    public abstract Date getExpiry();
    public abstract String getAccessToken();
    public abstract String getAccessTokenSecret();
}
