package com.bridatix.asp.cloudstorage;

import android.content.Context;

import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;

/**
 * Creates the plugin that talks to a cloud storage provider. Each provider ships its plugin as a
 * CloudStorageSync implementation named com.bridatix.asp.cloudstorage.&lt;StorageType&gt;CloudStorageSync;
 * when the provider's plugin is not part of the build, there is none (null) and callers report
 * the service as unavailable.
 */
public class CloudStorageFactory {

    public static CloudStorageSync createCloudStorageSync(final SignInInfo signInInfo, final Context context) {
        if (signInInfo == null) {
            return null;
        }
        try {
            final Class<?> pluginClass = Class.forName(CloudStorageFactory.class.getPackage().getName() + "."
                    + signInInfo.getStorageType() + "CloudStorageSync");
            final CloudStorageSync plugin = (CloudStorageSync) pluginClass.newInstance();
            plugin.setApplicationContext(context.getApplicationContext());
            return plugin;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plugin for " + signInInfo.getStorageType(), e);
        }
    }
}
