package com.bridatix.asp.media.cloud;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded cloud storage plugin of each web storage device, keyed by the device id as text.
 */
public class CloudDeviceStorageMap {

    private final Map<String, CloudStorageSync> plugins = new ConcurrentHashMap<String, CloudStorageSync>();

    public Map<String, CloudStorageSync> getPlugins() {
        return plugins;
    }
}
