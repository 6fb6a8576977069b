/*
 * Holds one compile-time integer constant that callers inline at build time.
 */
package com.bridatix.asp.cloudstorage.api.sync;

public class CloudVersion {
    public static final int CLOUD_VERSION = 9467;
}
