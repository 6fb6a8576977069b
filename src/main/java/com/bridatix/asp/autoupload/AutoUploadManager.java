/*
 * Keeps the auto upload settings in one private preferences file and turns edits to them into side
 * effects. Callers take a Settings snapshot from edit(), change its public fields and pass it to
 * commitSettings(). That method checks the values, cancels a running transfer when the target or
 * rules differ, and writes the changed fields in one commit. It then adjusts the enabled date and
 * processed-record marker, starts or stops the upload services, switches managed manifest
 * receivers and sends a local broadcast. The single instance also clears everything when the
 * platform is off or its media store version changes, and disables the feature when the chosen
 * device disappears.
 */
package com.bridatix.asp.autoupload;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.util.prefs.BooleanPersistedField;
import com.bridatix.asp.common.util.prefs.DatePersistedField;
import com.bridatix.asp.common.util.prefs.EnumPersistedField;
import com.bridatix.asp.common.util.prefs.LongPersistedField;
import com.bridatix.asp.common.util.prefs.StringPersistedField;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadManager {
    private final static Logger logger = LoggerFactory.getLogger(AutoUploadManager.class);
    /**
     * Meta-data key looked up on manifest receivers; its presence marks a receiver as managed, and
     * its boolean value is the state the receiver gets while auto upload is enabled.
     */
    private final static String AUTO_UPLOAD_MANAGED_RECEIVER_ENABLED_STATE = "com.bridatix.asp.autoupload.AutoUploadManager.AUTO_UPLOAD_MANAGED_RECEIVER_ENABLED_STATE";

    /**
     * Local broadcast action sent after every commitSettings() and reset() call, so listeners can
     * read the settings again.
     */
    public static final String BROADCAST_AUTO_UPLOAD_SETTINGS_CHANGED = "com.bridatix.asp.autoupload.AutoUploadManager.BROADCAST_AUTO_UPLOAD_SETTINGS_CHANGED";

    /**
     * Process-wide instance, created lazily under the class lock in getInstance().
     */
    private static AutoUploadManager sInstance;

    private final Context context;

    /**
     * Last seen platform media store version, compared in checkForPlatformDbVersionChange() to
     * detect a changed database.
     */
    private final StringPersistedField dbVersion;
    private final BooleanPersistedField enabled;
    /**
     * Time the feature was switched on, or epoch 0 while it is off.
     */
    private final DatePersistedField enabledDate;
    /**
     * Stores only the device id; getAutoUploadDevice() resolves it through the data model, and 0
     * means no device.
     */
    private final LongPersistedField autoUploadDevice;
    private final BooleanPersistedField useHomesyncPrivateFolder;
    private final EnumPersistedField<ContentType> contentType;
    private final BooleanPersistedField wifiOnly;
    private final EnumPersistedField<StartOption> startOption;
    private final BooleanPersistedField notificationEnabled;
    private final DatePersistedField mostRecentNotificationDate;
    private final DatePersistedField minDateTakenNotification;
    /**
     * Upload progress marker; commitSettings() puts it back to 0 when the device, content type or
     * start option change under the all-contents option.
     */
    private final LongPersistedField maxProcessedRecord;
    private final LongPersistedField mostRecentUploadRecord;
    /**
     * Holds a SystemClock.elapsedRealtime() reading, not a wall-clock time, so it only means
     * something within the same boot.
     */
    private final LongPersistedField mostRecentUploadDate;

    /**
     * Static, so the same receiver object is registered and unregistered; it fetches the singleton
     * on each device list change instead of holding it.
     */
    private static final BroadcastReceiver sDeviceListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AutoUploadManager autoUploadManager = getInstance(context);
            autoUploadManager.onDeviceListChanged();
        }
    };

    /**
     * Kept only in memory, so it starts again at 0 in each process.
     */
    private int mRetryCount = 0;

    /**
     * Synchronized, so concurrent first calls cannot build two instances. The context is only used
     * on the first call; later calls get the existing instance whatever context they pass.
     */
    public synchronized static AutoUploadManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new AutoUploadManager(context);
        }
        return sInstance;
    }

    /**
     * Turns the feature off through the normal commit path when it is enabled but the stored id no
     * longer resolves to a device. commitSettings() then also sees the null device and keeps
     * enabled false.
     */
    private void onDeviceListChanged() {
        if (enabled.getValue()) {
            IDevice device = getAutoUploadDevice();
            if (device == null) {
                Settings editor = edit();
                editor.enabled = false;
                commitSettings(editor);
            }
        }
    }

    /**
     * Listens for the data model's device list change only while enabled. It reads the flag when
     * called, so callers must update enabled first.
     */
    private void setBroadcastReceiverState() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        if (enabled.getValue()) {
            IntentFilter intentFilter = new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE");
            localBroadcastManager.registerReceiver(sDeviceListChangedReceiver, intentFilter);
        } else {
            localBroadcastManager.unregisterReceiver(sDeviceListChangedReceiver);
        }
    }

    private AutoUploadManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity or
        // service passed by a caller.
        this.context = context.getApplicationContext();

        // Every persisted field uses this one preferences file; commitSettings() and reset() open
        // the same file to batch their writes.
        final SharedPreferences prefs = this.context.getSharedPreferences(AutoUploadManager.class.getSimpleName(), Context.MODE_PRIVATE);

        dbVersion = new StringPersistedField(prefs, "dbVersion", null);
        enabled = new BooleanPersistedField(prefs, "enabled", false);
        enabledDate = new DatePersistedField(prefs, "enabledDate", new Date(0));
        autoUploadDevice = new LongPersistedField(prefs, "deviceId", 0L);
        useHomesyncPrivateFolder = new BooleanPersistedField(prefs, "privateFolder", false);
        contentType = new EnumPersistedField<ContentType>(prefs, "contentTypeEnum", ContentType.PHOTO_ONLY);
        wifiOnly = new BooleanPersistedField(prefs, "wifiOnly", true);
        startOption = new EnumPersistedField<StartOption>(prefs, "startOptionEnum", StartOption.AUTO_ARCHIVE_FROM_NOW);
        notificationEnabled = new BooleanPersistedField(prefs, "notificationEnabled", false);
        mostRecentNotificationDate = new DatePersistedField(prefs, "notificationDate", new Date(0));
        minDateTakenNotification = new DatePersistedField(prefs, "minDateTakenNotification", new Date(0));
        maxProcessedRecord = new LongPersistedField(prefs, "maxProcessedRecord", 0L);
        mostRecentUploadRecord = new LongPersistedField(prefs, "mostRecentUploadRecord", 0L);
        mostRecentUploadDate = new LongPersistedField(prefs, "mostRecentUploadDate", 0L);

        // Not among the fields reset() clears, so manifest receivers are set up only once per
        // install even if the settings are cleared later.
        final BooleanPersistedField firstRun = new BooleanPersistedField(prefs, "firstRun", true);
        if (firstRun.getValue()) {
            // During the very first run, set up all receivers managed by the auto upload enabled state.
            setupAllManagedManifestReceivers();
            firstRun.setValue(false);
        }

        if (getEnabledDate().getTime() == 0) {
            // If the enabledDate is 0, that means we had never called updateEnabledDate() before
            // which means that we need to call to set the enabledDate to the right value.
            updateEnabledDate();
        }

        // Make sure to set correct broadcast receiver state according to enabled status.
        if (enabled.getValue()) {
            setBroadcastReceiverState();
        }

        // Runs after all fields exist because it may call reset(), and before the device check so
        // that check sees any cleared settings.
        checkForPlatformDbVersionChange();
        // Catches a device that vanished while this object did not yet exist.
        onDeviceListChanged();
    }

    /**
     * Stores the platform media store version and clears the settings when it differs or the
     * platform is off.
     */
    public void checkForPlatformDbVersionChange() {
        boolean reset = false;
        boolean noPlatform = false;
        String v;
        if (!SlinkSignInUtils.getInstance(context).isPlatformEnabled()) {
            v = null;
            noPlatform = true;
        } else {
            v = SlinkMediaStore.getVersion(context);
        }
        // With the platform off, v stays null and the reset happens on every check. Otherwise
        // setValue() stores the new version, and its result, used as a changed flag, triggers the
        // reset; an unchanged version leaves everything as it is.
        if (noPlatform || dbVersion.setValue(v)) {
            reset = true;
        }

        if (reset) {
            String reason = noPlatform ? "platform app is missing" : "platform db version has changed";
            logger.info(reason + " - clearing auto upload settings");
            reset();
            if (!noPlatform) {
                // reset() has just put dbVersion back to its default, so the current version is
                // written again; without it the next check would see a change and clear the
                // settings once more.
                dbVersion.setValue(v);
            }
        }
    }

    private void sendSettingsChangedBroadcast() {
        Intent intent = new Intent(BROADCAST_AUTO_UPLOAD_SETTINGS_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns a snapshot of the current values; changing its fields has no effect until it is
     * passed to commitSettings().
     */
    public Settings edit() {
        return new Settings(this);
    }

    /**
     * Expects a non-null startOption in the editor, since it is dereferenced when the device,
     * content type or start option differ from the stored ones.
     */
    public void commitSettings(Settings editor) {
        logger.debug("::commitSettings");
        // An enabled setting without a device or a concrete content type cannot run, so it is
        // stored as disabled instead of being rejected.
        if (editor.autoUploadDevice == null || editor.contentType == null
                || editor.contentType == ContentType.PHOTO_VIDEO_UNKNOWN) {
            editor.enabled = false;
        }

        // Compares the proposed values with the stored ones, so it must run before any setValue()
        // below overwrites them.
        if (checkIfNeedToCancel(editor.enabled, editor.autoUploadDevice, editor.useHomesyncPrivateFolder,
                editor.contentType, editor.wifiOnly, editor.startOption)) {
            cancelCurrentAutoUploadTask();
        }

        // Remembered so receivers are only reconfigured when the enabled state actually flips.
        final boolean origEnabled = enabled.getValue();
        boolean updateEnabledDate = false;
        boolean resetMaxProcessedRecord = false;

        final SharedPreferences prefs = context.getSharedPreferences(AutoUploadManager.class.getSimpleName(), Context.MODE_PRIVATE);
        // All writes below go into this one editor and reach storage together in the commit
        // further down.
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        if (enabled.setValue(editor.enabled, prefsEditor)) {
            // A change of the enabled state also updates the enabled date.
            updateEnabledDate = true;
        }

        // No device is stored as id 0, the same value getAutoUploadDevice() treats as none.
        long autoUploadDeviceId = 0;
        if (editor.autoUploadDevice != null) {
            autoUploadDeviceId = editor.autoUploadDevice.getId();
        }
        // A different device under the all-contents option resets the processed-record marker to
        // 0.
        if (autoUploadDevice.setValue(autoUploadDeviceId, prefsEditor)) {
            if (editor.startOption.equals(StartOption.AUTO_ARCHIVE_ALL_CONTENTS)) {
                resetMaxProcessedRecord = true;
            }
        }

        useHomesyncPrivateFolder.setValue(editor.useHomesyncPrivateFolder, prefsEditor);

        // A new content type resets the processed-record marker under the all-contents option and
        // renews the enabled date under the from-now option.
        if (contentType.setValue(editor.contentType, prefsEditor)) {
            if (editor.startOption.equals(StartOption.AUTO_ARCHIVE_ALL_CONTENTS)) {
                resetMaxProcessedRecord = true;
            } else {
                updateEnabledDate = true;
            }
        }

        wifiOnly.setValue(editor.wifiOnly, prefsEditor);

        // Example: changing from AUTO_ARCHIVE_ALL_CONTENTS to AUTO_ARCHIVE_FROM_NOW renews the
        // enabled date; the reverse change resets maxProcessedRecord to 0.
        if (startOption.setValue(editor.startOption, prefsEditor)) {
            if (editor.startOption.equals(StartOption.AUTO_ARCHIVE_FROM_NOW)) {
                updateEnabledDate = true;
            } else {
                resetMaxProcessedRecord = true;
            }
        }

        if (updateEnabledDate) {
            // The new date is the current time when the result is enabled and epoch 0 when
            // disabled, matching what updateEnabledDate() stores.
            enabledDate.setValue(new Date(editor.enabled ? System.currentTimeMillis() : 0), prefsEditor);
        }
        if (resetMaxProcessedRecord) {
            maxProcessedRecord.setValue(0L, prefsEditor);
        }

        prefsEditor.commit();

        // Enabled starts both the upload service and the media watcher, and a repeated start makes
        // the watcher pick its observers again; disabled stops only the watcher.
        final Intent intent = new Intent(context, AutoUploadMediaWatcherService.class);
        if (editor.enabled) {
            context.startService(new Intent(context, AutoUploadService.class));
            context.startService(intent);
        } else {
            context.stopService(intent);
        }

        // The receiver registration and component states are only touched on a real flip of
        // enabled, so repeated commits with the same state do not register the receiver again.
        if (editor.enabled != origEnabled) {
            setBroadcastReceiverState();

            // Manifest receivers managed by the enabled state follow it.
            setupAllManagedManifestReceivers();
        }

        // Sent on every commit, even when no value changed.
        sendSettingsChangedBroadcast();
        logger.debug("enabled : " + editor.enabled
                + ", autoUploadDevice : " + autoUploadDevice
                + ", useHomesyncPrivateFolder : " + useHomesyncPrivateFolder
                + ", contentType : " + contentType
                + ", wifiOnly : " + wifiOnly
                + ", startOption : " + startOption
        );
    }

    /**
     * Reads this package's own receivers, including disabled ones so a receiver turned off earlier
     * can be turned back on, and sets each managed one from the enabled flag. A failed lookup is
     * only logged and leaves every receiver as it is.
     */
    private void setupAllManagedManifestReceivers() {
        final PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to find our app's package: {}", context.getPackageName());
        }
        if (packageInfo != null && packageInfo.receivers != null) {
            for (ActivityInfo receiverInfo : packageInfo.receivers) {
                if (receiverInfo.metaData != null && receiverInfo.metaData.containsKey(AUTO_UPLOAD_MANAGED_RECEIVER_ENABLED_STATE)) {
                    final ComponentName componentName = new ComponentName(context, receiverInfo.name);
                    final int componentState;
                    if (!enabled.getValue()) {
                        // if the feature is disabled, don't enable it.
                        componentState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                    } else {
                        // if the feature is enabled, give the appropriate value from the meta data so
                        // we can respect the initial setting.
                        final boolean stateWhenEnabled = receiverInfo.metaData.getBoolean(AUTO_UPLOAD_MANAGED_RECEIVER_ENABLED_STATE);
                        componentState = stateWhenEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    }
                    // DONT_KILL_APP keeps the running process alive while the component state
                    // changes.
                    pm.setComponentEnabledSetting(componentName, componentState, PackageManager.DONT_KILL_APP);
                }
            }
        }
    }

    public boolean isAutoUploadDevice(IDevice device) {
        // False while disabled even if a device id is stored; the device is resolved through the
        // data model twice.
        return isEnabled() && getAutoUploadDevice() != null && getAutoUploadDevice().equals(device);
    }

    public boolean isEnabled() {
        return enabled.getValue();
    }

    public Date getEnabledDate() {
        return enabledDate.getValue();
    }

    /**
     * Sets the date to now while enabled and to epoch 0 otherwise; the constructor calls it while
     * the stored date is still 0.
     */
    public synchronized void updateEnabledDate() {
        if (isEnabled()) {
            enabledDate.setValue(new Date());
        } else {
            enabledDate.setValue(new Date(0));
        }
    }

    /**
     * Looks the id up in the data model on every call: null when no id is stored, otherwise
     * whatever the data model returns for that id.
     */
    public IDevice getAutoUploadDevice() {
        final IDataModel dataModel = DataModel.getInstance();
        final long deviceId = autoUploadDevice.getValue();
        final IDevice device;
        if (deviceId != 0) {
            device = dataModel.getDeviceById(deviceId);
        } else {
            device = null;
        }
        return device;
    }

    public boolean getUseHomesyncPrivateFolder() {
        return useHomesyncPrivateFolder.getValue();
    }

    /**
     * Writes straight to preferences, bypassing commitSettings(), so no cancel check, service
     * change or broadcast follows.
     */
    public void setUseHomesyncPrivateFolder(boolean useHomesyncPrivateFolder) {
        this.useHomesyncPrivateFolder.setValue(useHomesyncPrivateFolder);
    }

    public ContentType getContentType() {
        return contentType.getValue();
    }

    public boolean isWifiOnly() {
        return wifiOnly.getValue();
    }

    public StartOption getStartOption() {
        return startOption.getValue();
    }

    public void setStartOption(StartOption startOption) {
        // Intentionally ignored; the start option is changed through commitSettings().
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled.getValue();
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled.setValue(notificationEnabled);
    }

    public Date getMostRecentNotificationDate() {
        return mostRecentNotificationDate.getValue();
    }

    public void updateMostRecentNotificationDate() {
        // Stamps the current wall-clock time.
        mostRecentNotificationDate.setValue(new Date());
    }

    public Date getMinDateTakenNotification() {
        return minDateTakenNotification.getValue();
    }

    public void updateMinDateTakenNotification() {
        // Stamps the current wall-clock time.
        minDateTakenNotification.setValue(new Date());
    }

    public long getMaxProcessedRecord() {
        return maxProcessedRecord.getValue();
    }

    public void setMaxProcessedRecord(long maxProcessedRecord) {
        this.maxProcessedRecord.setValue(maxProcessedRecord);
    }

    public long getMostRecentUploadRecord() {
        return mostRecentUploadRecord.getValue();
    }

    public void setMostRecentUploadRecord(long mostRecentUploadRecord) {
        // The elapsed-realtime clock is also stored as the upload time, which
        // getElapsedTimeSinceMostRecentUpload() reads.
        this.mostRecentUploadRecord.setValue(mostRecentUploadRecord);

        // since we are uploading something, set the date to the current elapsed milliseconds
        // so the next query can check how much time has passed
        this.mostRecentUploadDate.setValue(SystemClock.elapsedRealtime());
    }

    /**
     * @return the number of elapsed milliseconds since setMostRecentUploadRecord() was invoked.
     * This value will be Long.MAX_VALUE if setMostRecentUploadRecord() has not been invoked
     * since install or if the stored time lies ahead of the current elapsed time.
     */
    public long getElapsedTimeSinceMostRecentUpload() {
        // Example: a stored 5000 and a clock of 12000 give 7000 ms. After a reboot the clock
        // restarts, so a clock of 3000 gives -2000, and Long.MAX_VALUE is returned instead.
        final long elapsedTime;
        if (mostRecentUploadDate.getValue() == 0) {
            elapsedTime = Long.MAX_VALUE;
        } else {
            elapsedTime = SystemClock.elapsedRealtime() - mostRecentUploadDate.getValue();
            // if the elapsed time indicates that the most recent upload happened in the future,
            // then it must have occurred before the last reboot.
            if (elapsedTime < 0) {
                return Long.MAX_VALUE;
            }
        }
        return elapsedTime;
    }

    /**
     * Puts every persisted field back to its default in one commit, including dbVersion, but
     * leaves services, receivers and the firstRun flag as they are.
     */
    public void reset() {
        logger.debug("::reset");

        final SharedPreferences prefs = context.getSharedPreferences(AutoUploadManager.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        // reset all fields
        dbVersion.resetToDefault(prefsEditor);
        enabled.resetToDefault(prefsEditor);
        enabledDate.resetToDefault(prefsEditor);
        autoUploadDevice.resetToDefault(prefsEditor);
        useHomesyncPrivateFolder.resetToDefault(prefsEditor);
        contentType.resetToDefault(prefsEditor);
        wifiOnly.resetToDefault(prefsEditor);
        startOption.resetToDefault(prefsEditor);
        notificationEnabled.resetToDefault(prefsEditor);
        mostRecentNotificationDate.resetToDefault(prefsEditor);
        minDateTakenNotification.resetToDefault(prefsEditor);
        maxProcessedRecord.resetToDefault(prefsEditor);
        mostRecentUploadRecord.resetToDefault(prefsEditor);
        mostRecentUploadDate.resetToDefault(prefsEditor);

        prefsEditor.commit();
        sendSettingsChangedBroadcast();
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void setRetryCount(int mRetryCount) {
        this.mRetryCount = mRetryCount;
    }

    //For file transfer task operations
    public boolean checkIfNeedToCancel(boolean enabled, final IDevice device, final boolean useHomesyncPrivateFolder,
                                       final ContentType contentType, final boolean wifiOnly, final StartOption startOption) {
        // Any disabled request cancels; otherwise the first value that differs from the stored
        // settings decides. The device only counts as different while one is stored, so choosing a
        // device where none was set does not cancel by itself.
        boolean isNeedToCancel = false;

        if (enabled == false) {
            isNeedToCancel = true;
        } else if (getAutoUploadDevice() != null && getAutoUploadDevice().equals(device) == false) {
            isNeedToCancel = true;
        } else if (getUseHomesyncPrivateFolder() != useHomesyncPrivateFolder) {
            isNeedToCancel = true;
        } else if (getContentType().equals(contentType) == false) {
            isNeedToCancel = true;
        } else if (isWifiOnly() != wifiOnly) {
            isNeedToCancel = true;
        } else if (getStartOption().equals(startOption) == false) {
            isNeedToCancel = true;
        }

        logger.debug("::checkIfNeedToCancel:isNeedToCancel : " + isNeedToCancel);

        return isNeedToCancel;
    }

    public void cancelCurrentAutoUploadTask() {
        logger.debug("::cancelCurrentAutoUploadTask");

        // Only cancels when the transfer utility exists and reports an auto upload in progress.
        final SlinkFileTransferUtils slinkFileTransferUtils = SlinkFileTransferUtils.getInstance(context);
        if (slinkFileTransferUtils != null && slinkFileTransferUtils.isAutoUploadInProgress()) {
            slinkFileTransferUtils.cancelFilesForAutoUpload();
        }
    }

    /**
     * PHOTO_VIDEO_UNKNOWN is not a usable choice: commitSettings() stores it as disabled, and the
     * watcher service stops itself on it.
     */
    public static enum ContentType {
        PHOTO_VIDEO_UNKNOWN, PHOTO_ONLY, PHOTO_VIDEO, VIDEO_ONLY,
    }

    public static enum StartOption {
        AUTO_ARCHIVE_FROM_NOW, AUTO_ARCHIVE_ALL_CONTENTS,
    }

    /**
     * Editable snapshot of the user-facing settings that can also be passed through a Parcel.
     */
    public static class Settings implements Parcelable {
        public boolean enabled;
        public IDevice autoUploadDevice;
        public boolean useHomesyncPrivateFolder;
        public ContentType contentType;
        public boolean wifiOnly;
        public StartOption startOption;

        /**
         * Filled from the manager's current stored values; only edit() creates it this way.
         */
        private Settings(AutoUploadManager manager) {
            enabled = manager.isEnabled();
            autoUploadDevice = manager.getAutoUploadDevice();
            useHomesyncPrivateFolder = manager.getUseHomesyncPrivateFolder();
            contentType = manager.getContentType();
            wifiOnly = manager.isWifiOnly();
            startOption = manager.getStartOption();
        }

        public Settings(Parcel source) {
            readFromParcel(source);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match readFromParcel(): three booleans, the device id (0
            // for none), then the two enum names. contentType and startOption must be non-null.
            boolean enabledFlags[] = new boolean[] { enabled, useHomesyncPrivateFolder, wifiOnly };
            dest.writeBooleanArray(enabledFlags);
            dest.writeLong(autoUploadDevice == null ? 0 : autoUploadDevice.getId());
            dest.writeString(contentType.name());
            dest.writeString(startOption.name());
        }

        public void readFromParcel(Parcel source) {
            boolean enabledFlags[] = new boolean[3];
            source.readBooleanArray(enabledFlags);
            this.enabled = enabledFlags[0];
            this.useHomesyncPrivateFolder = enabledFlags[1];
            this.wifiOnly = enabledFlags[2];
            // The device is looked up again by id in the data model of the reading process.
            this.autoUploadDevice = DataModel.getInstance().getDeviceById(source.readLong());
            // valueOf() throws IllegalArgumentException if the written name is not one of the
            // constants.
            this.contentType = ContentType.valueOf(source.readString());
            this.startOption = StartOption.valueOf(source.readString());
        }

        public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
            @Override
            public Settings createFromParcel(Parcel source) {
                return new Settings(source);
            }

            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }
        };
    }
}
