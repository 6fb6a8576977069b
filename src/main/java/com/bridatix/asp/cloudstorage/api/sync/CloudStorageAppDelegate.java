package com.bridatix.asp.cloudstorage.api.sync;

import android.content.Intent;

/**
 * What a cloud storage plugin may ask of the app: to pass a message on to the app's receivers and
 * to sync its device again.
 */
public interface CloudStorageAppDelegate {

    void sendBroadcastMessage(Intent msg);

    void requestSync();
}
