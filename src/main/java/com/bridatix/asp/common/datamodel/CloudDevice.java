/*
 * Contract a cloud storage plugin uses to read and update the device standing for its account:
 * storage quota, web sign-in credentials and state, a filter for broadcasts about it, and removal
 * of its stored metadata.
 */
package com.bridatix.asp.common.datamodel;

import android.content.ContentResolver;
import android.content.IntentFilter;

/**
 * What a cloud storage plugin sees of the device that stands for its account.
 */
public interface CloudDevice {

    int getId();

    long getCapacityInBytes();

    void setCapacityInBytes(long capacityInBytes);

    long getUsedCapacityInBytes();

    void setUsedCapacityInBytes(long usedCapacityInBytes);

    String getWebStorageUserId();

    void setWebStorageUserId(String webStorageUserId);

    /**
     * Only a getter exists for the password, so a plugin cannot set it through this interface.
     */
    String getWebStoragePw();

    boolean isWebStorageSignedIn();

    void setWebStorageSignedIn(boolean isWebStorageSignedIn);

    IntentFilter buildDeviceIntentFilterForAction(String action);

    void deleteAllMetaData(ContentResolver cr);
}
