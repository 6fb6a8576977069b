package com.bridatix.asp.cloudstorage;

import android.content.Context;

import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the plugin that talks to a cloud storage provider. Each provider ships its plugin as a
 * CloudStorageSync implementation named com.bridatix.asp.cloudstorage.&lt;StorageType&gt;CloudStorageSync,
 * except the storage types the app names, which share one plugin created with the storage type.
 * When the plugin is not part of the build, there is none (null) and callers report the service as
 * unavailable.
 */
public class CloudStorageFactory {

    /** The storage types the app names; their shared plugin is the stand-in in stubs/java. */
    private static final List<String> NAMED_TYPES = Arrays.asList("sugarsync", "dropbox", "ndrive", "skydrive", "box");

    private static final String SHARED_PLUGIN = "cloudprovider.FolderCloudStorageSync";

    public static CloudStorageSync createCloudStorageSync(final SignInInfo signInInfo, final Context context) {
        if (signInInfo == null) {
            return null;
        }
        try {
            final boolean shared = NAMED_TYPES.contains(signInInfo.getStorageType());
            final Class<?> pluginClass = Class.forName(shared ? SHARED_PLUGIN : CloudStorageFactory.class.getPackage().getName() + "."
                    + signInInfo.getStorageType() + "CloudStorageSync");
            final CloudStorageSync plugin = (CloudStorageSync) (shared
                    ? pluginClass.getConstructor(String.class).newInstance(signInInfo.getStorageType()) : pluginClass.newInstance());
            plugin.setApplicationContext(context.getApplicationContext());
            return plugin;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plugin for " + signInInfo.getStorageType(), e);
        }
    }
}
