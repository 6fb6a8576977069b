/*
 * Holds two static download and extraction flags, both false, and an empty Notification subclass.
 */
package com.sec.pcw.hybrid.zipupdate;

import android.app.Notification;

public final class ZipUpdate {
    private static boolean isDownloading = false;
    private static boolean isExtracting = false;

    private class ZipUpdateNotification extends Notification  {

    }
}
