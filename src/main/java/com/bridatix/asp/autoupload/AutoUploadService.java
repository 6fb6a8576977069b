/*
 * Uploads local camera media to a chosen remote device, one item per intent. onHandleIntent passes
 * a series of gates: data model ready, auto upload on, target device set, the Wi-Fi rule, target
 * present and no transfer in progress. startNextUpload then walks local media rows whose ids are
 * above the stored max processed record. It advances that record past items that are invalid or
 * already archived on the target, and hands the first remaining item to SlinkFileTransferUtils.
 * The id handed off is stored as the most recent upload record; when that same item reappears
 * still unarchived, the retry logic either resends it or calls scheduleWakeup, whose alarm
 * delivers a fresh intent to this service later. A network wake lock is created in onCreate,
 * acquired when the target is offline and the network layer is not initialized, and released in
 * onDestroy.
 */
package com.bridatix.asp.autoupload;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.sec.pcw.service.utility.StorageStatus;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadService extends IntentService {

    private static final Logger logger = LoggerFactory.getLogger(AutoUploadService.class);
	
	/**
	 * Extra keys read in onHandleIntent; their values are copied into the retry and cancel fields
	 * for startNextUpload.
	 */
	public static final String EXTRA_PRESSED_RETRY_BUTTON = "pressedRetryButton";
	public static final String EXTRA_PRESSED_CANCEL_BUTTON = "pressedCancelButton";
	
	/**
	 * Spacing enforced between automatic resends of the same item once the short-term retry has
	 * been used.
	 */
	private static final long MIN_TIME_BETWEEN_RETRIES = TimeUnit.MINUTES.toMillis(3);
	/**
	 * If the same item was handed off less than this long ago, it is treated as still in progress
	 * and only a wakeup is scheduled.
	 */
	private static final long MIN_TIME_BETWEEN_INVOKE_INTENT = TimeUnit.SECONDS.toMillis(1);

    private static final String PHOTO_ONLY_MEDIA_TYPE_SELECTION = "media_type=1";
    private static final String VIDEO_ONLY_MEDIA_TYPE_SELECTION = "media_type=3";
    /**
     * The media_type values 1 and 3 select photos and videos; the chosen clause is appended to the
     * query in startNextUpload.
     */
    private static final String PHOTO_VIDEO_MEDIA_TYPE_SELECTION = "(media_type=1 OR media_type=3)";

    /**
     * The DCIM root is used, not its Camera subfolder, so files in any DCIM subfolder pass the
     * prefix test in isValidMedia.
     */
    private static final String DEFAULT_CAMERA_FOLDER = new File(Environment.getExternalStorageDirectory(), "DCIM").getAbsolutePath();
	private static final String DEFAULT_EX_CAMERA_FOLDER = new File(StorageStatus.getSDCardMemeryPath(), "DCIM").getAbsolutePath();
	
	private static final String CAMERA_FOLDER_PICTURES = new File(Environment.getExternalStorageDirectory(), "Pictures").getAbsolutePath();
	private static final String CAMERA_EX_FOLDER_PICTURES = new File(StorageStatus.getSDCardMemeryPath(), "Pictures").getAbsolutePath();
	/**
	 * Screenshot folders sit inside Pictures, which the prefix test would otherwise admit, so
	 * isValidMedia rejects them earlier by exact match.
	 */
	private static final String CAMERA_FOLDER_SCREENSHOTS = new File(CAMERA_FOLDER_PICTURES, "Screenshots").getAbsolutePath();
	private static final String CAMERA_EX_FOLDER_SCREENSHOTS = new File(CAMERA_EX_FOLDER_PICTURES, "Screenshots").getAbsolutePath();
	
	/**
	 * These fields are assigned only when the intent has extras, so an intent without extras
	 * leaves the values from the previous intent in place; retry is cleared once it has been used
	 * in startNextUpload.
	 */
	private boolean retry = false;
    private boolean cancel = false;
    private SlinkNetworkManager.SlinkWakeLock mNetworkLock = null;
    /**
     * With a value of 1, a stalled item gets one immediate automatic resend before the
     * three-minute spacing applies.
     */
    private final int RETRY_COUNT_SHORTTERM = 1;

	public AutoUploadService() {
		super(AutoUploadService.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNetworkLock = SlinkNetworkManager.getInstance(this).createWakeLock(AutoUploadService.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		// The lock is acquired only on the offline path, so it may not be held here; isHeld guards
		// the release.
		if (mNetworkLock.isHeld()) {
			mNetworkLock.release();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
        logger.debug("onHandleIntent {}", intent);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			retry = extras.getBoolean(EXTRA_PRESSED_RETRY_BUTTON, false);
			cancel = extras.getBoolean(EXTRA_PRESSED_CANCEL_BUTTON, false);
		}
		
        final IDataModel dataModel = DataModel.getInstance();
        if (dataModel == null) {
            logger.warn("Ignoring intent {} because dataModel is not yet initialized", intent);
            return;
        }

        final AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);

        if (!autoUploadManager.isEnabled()) {
            logger.trace("Ignoring intent {} because auto upload is disabled", intent);
            return;
        }

        final IDevice autoUploadDevice = autoUploadManager.getAutoUploadDevice();
        if (autoUploadDevice == null) {
            logger.trace("Ignoring intent {} because there is no auto upload device", intent);
            return;
        }

        if (autoUploadManager.isWifiOnly() && !NetworkUtil.isWiFiConnected()) {
            logger.trace("Ignoring intent {} because the wifi is not connected", intent);
            return;
        }

		// When the target is offline nothing is uploaded on this intent; the wake lock is taken
		// only when the network layer is not yet initialized, and the next intent retries from the
		// start.
		if (!autoUploadDevice.isPresence()) {
			logger.trace("Ignoring intent {} because the auto upload device is offline", intent);

			// If the device is offline, try to make it online.

			SlinkNetworkManager slinkNetworkManager = SlinkNetworkManager.getInstance(this);
			if (!slinkNetworkManager.isInitialized()) {
				mNetworkLock.acquire();
			}
			return;
		}

        final SlinkFileTransferUtils slinkFileTransferUtils = SlinkFileTransferUtils.getInstance(this);
        // A null utils object skips this check; startNextUpload still runs, but it stops before
        // starting any transfer.
        if (slinkFileTransferUtils != null) {
            final boolean autoUploadInProgress = slinkFileTransferUtils.isAutoUploadInProgress();
            if (autoUploadInProgress) {
                logger.trace("Ignoring intent {} because an auto upload is in progress", intent);
                return;
            }
        }

        startNextUpload(slinkFileTransferUtils, dataModel, autoUploadManager);
    }

	private void startNextUpload(final SlinkFileTransferUtils slinkFileTransferUtils, final IDataModel dataModel, final AutoUploadManager autoUploadManager) {
		final IDevice autoUploadDevice = autoUploadManager.getAutoUploadDevice();
		final String[] PROJECTION = new String[] { "_id", "_size", "datetaken", "_display_name", "_data" };

		// With 0 as the filter, the query admits every row whose datetaken is above 0.
		long dateTakenFilter = 0; // filter nothing if we aren't starting from now
		if (autoUploadManager.getStartOption().equals(AutoUploadManager.StartOption.AUTO_ARCHIVE_FROM_NOW)) {
			Date enabledDate = autoUploadManager.getEnabledDate();

			// if the auto enable date is in the future something has gone wrong so just update
			// the enable date here.
			final Date now = new Date();
			// An enabled date in the future would make datetaken>? reject every current item, so
			// it is reset and then read back before use.
			if (enabledDate.after(now)) {
				logger.warn("Auto upload enabled date is in the future - setting it to now");
				autoUploadManager.updateEnabledDate();
				enabledDate = autoUploadManager.getEnabledDate();
			}
			
			dateTakenFilter = enabledDate.getTime();
		}
		
		String mediaTypeSelection;
		switch (autoUploadManager.getContentType()) {
		case PHOTO_ONLY:
			mediaTypeSelection = PHOTO_ONLY_MEDIA_TYPE_SELECTION;
			break;
		case VIDEO_ONLY:
			mediaTypeSelection = VIDEO_ONLY_MEDIA_TYPE_SELECTION;
			break;
		case PHOTO_VIDEO:
			mediaTypeSelection = PHOTO_VIDEO_MEDIA_TYPE_SELECTION;
			break;
		default:
			logger.warn("Trouble starting next upload - unknown contentType {}", autoUploadManager.getContentType());
			return;
		}

		final IDevice localDevice = dataModel.getLocalDevice();

		// Rows of the local device with an id above the max processed record, taken after the
		// filter and of the chosen media type, are returned in ascending id order, so the record
		// only moves forward as rows are skipped.
		final Cursor cursor = getContentResolver().query(SlinkMediaStore.Files.getContentUriForDevice(localDevice.getId()),
				PROJECTION,
				"_id>? AND datetaken>? AND " + mediaTypeSelection,
                new String[] { String.valueOf(autoUploadManager.getMaxProcessedRecord()), String.valueOf(dateTakenFilter) },
				"_id");

		if (cursor == null) {
			logger.warn("Trouble starting next upload - query returned null cursor");
			return;
		}
		
		// Post-condition: when the code reaches this point, the cursor is not used.
		// Don't put any getContentProvider() routine before closing the cursor with cursor.close()

		String filePath = null;
		String fileSize = null;
		String fileDateTaken = null;
		String fileName = null;

		try {
			if (!cursor.moveToFirst()) {
				logger.trace("no media to upload");
				return; // Post-condition satisfied.
			}

			// Each skipped row raises the max processed record so that it is never queried again;
			// the loop ends at the first row that is uploaded or deferred.
			do {
				final long id = cursor.getLong(0);
				fileSize = cursor.getString(1);
				fileDateTaken = cursor.getString(2);
				fileName = cursor.getString(3);
				filePath = cursor.getString(4);
	            
				// Check if filePath is null or empty.
				if (StringUtils.isEmpty(filePath)) {
	                logger.trace("Skipping {} since data is empty", fileName);
	                autoUploadManager.setMaxProcessedRecord(id);
	                continue;
	            }

	            // check if the media is valid (i.e. not a screenshot, etc.)
	            if (!isValidMedia(filePath)) {
	                autoUploadManager.setMaxProcessedRecord(id);
	                continue;
	            }

	            // check if this media has already been archived on the auto upload device
	            final Cursor archivedMediaCursor = getContentResolver().query(SlinkMediaStore.ArchivedMedia.getContentUriForDevice(autoUploadDevice.getId()),
	                    new String[] { "COUNT(*)" },
	                    "_size=? AND datetaken=? AND _display_name=?",
	                    new String[] { fileSize, fileDateTaken, fileName }, null);
	            // The target's archived media is matched on size, date taken and display name, and
	            // COUNT(*) yields one row; a null cursor or an empty result ends the run without
	            // advancing the record, so this row is tried again on the next intent.
	            if (archivedMediaCursor == null) {
	                logger.warn("Trouble starting next upload - query for archived media returned null cursor");
	                return; // Post-condition satisfied.
	            }
	            
	            // Post-condition: when the code reaches this point, the archivedMediaCursor is not used.
	            // Don't put any getContentProvider() routine before closing the cursor with archivedMediaCursor.close()

	            final boolean foundArchivedMediaRecord;
	            try {
	                if (!archivedMediaCursor.moveToFirst()) {
	                    logger.warn("Trouble starting next upload - query for archived media returned empty cursor");
	                    return; // Post-condition satisfied.
	                }

	                final int count = archivedMediaCursor.getInt(0);
	                foundArchivedMediaRecord = count > 0;
	            } finally {
	                archivedMediaCursor.close();
	            }
	            
	            if (foundArchivedMediaRecord) {
	                logger.trace("Found existing archived media record for {}", filePath);
	                // Already archived on the target, so the row is marked processed and the loop
	                // moves on to the next id.
	                autoUploadManager.setMaxProcessedRecord(id);
	            } else {
	                logger.trace("No existing archived media record for {}", filePath);
	                // Same item as the last one handed off and still unarchived, so the earlier
	                // transfer has not finished. Trace: under 1 s elapsed means a 1 s wakeup; a
	                // retry press resends; a retry count of 0 becomes 1 and resends; at 60 s
	                // elapsed a wakeup is set for 120 s later; at 180 s or more it resends.
	                if (autoUploadManager.getMostRecentUploadRecord() == id) {
	                    if (cancel) {
							// TODO: should be removed from queue
							logger.trace("cancel upload {}", filePath);
		                    // Cancel only marks this row processed and moves on to the next row;
		                    // it does not touch the transfer already handed off.
		                    autoUploadManager.setMaxProcessedRecord(id);
							continue;
						}
						
	                    // we are retrying the upload
	            		long elapsedTime = autoUploadManager.getElapsedTimeSinceMostRecentUpload();
                        int mRetry = autoUploadManager.getRetryCount();
                        logger.trace("elapsedTime = " + elapsedTime);
	            		if (elapsedTime < MIN_TIME_BETWEEN_INVOKE_INTENT) {
	            			logger.trace("Ignoring intent because auto upload is progress");
	            			scheduleWakeup(MIN_TIME_BETWEEN_INVOKE_INTENT);
		            		return;
	            		} else if (retry) {
	                		retry = false;
	            			logger.trace("Retrying upload (pressed retry button) for {}", filePath);
	                	} else if (mRetry < RETRY_COUNT_SHORTTERM) {
                            mRetry++;
                            autoUploadManager.setRetryCount(mRetry);
                            logger.trace("Retrying upload ({}) for {}", mRetry, filePath);
	                	} else if (elapsedTime < MIN_TIME_BETWEEN_RETRIES) {
		                    logger.trace("Not enough time elapsed between retries for {}", filePath);
		                    scheduleWakeup(MIN_TIME_BETWEEN_RETRIES - elapsedTime);
		                    return;
		                } else {
		                	logger.trace("Retrying upload for {}", filePath);
		                }
	                } else {
	                    // A new item resets the retry count, so it gets its own short-term resend.
	                    autoUploadManager.setRetryCount(0);
	                    logger.trace("Starting upload for {}", filePath);
	                }
	                
	                if (slinkFileTransferUtils != null) {
	                    final boolean autoUploadInProgress = slinkFileTransferUtils.isAutoUploadInProgress();
	                    if (autoUploadInProgress) {
	                        // No need to update max record id because upload record id didn't change, so we will retry again
	                        logger.trace("Ignoring upload {} because an auto upload is in progress", filePath);
	                        // The records are left unchanged here, so the same row comes back
	                        // first on the next intent.
	                        return;
	                    }
	                }
	                if (slinkFileTransferUtils == null) {
	                    logger.warn("Skipping upload {} because file transfer utils is unavailable", filePath);
	                    return;
	                }
	                final SlinkMediaSet mediaSet = SlinkMediaSet.createFromSlinkMediaStoreIds(new long[] { id });
	                final SlinkFileTransferUtils.TransferOptions transferOptions = new SlinkFileTransferUtils.TransferOptions();
	                transferOptions.autoUpload = true;
	                transferOptions.skipIfDuplicate = true;
	                transferOptions.homesyncPersonalTransfer = autoUploadManager.getUseHomesyncPrivateFolder();
	                // A single media id is sent with the autoUpload and skipIfDuplicate options,
	                // and the private-folder flag is taken from the manager's setting.
	                slinkFileTransferUtils.transferFiles(mediaSet, autoUploadDevice.getId(), transferOptions);
	                // Storing the id after the handoff is what lets the next intent recognize this
	                // item in the retry branch.
	                autoUploadManager.setMostRecentUploadRecord(id);
	                return; // Post-condition satisfied
	            }
			} while (cursor.moveToNext());
		} finally {
			cursor.close();
		}
		// Post-condition satisfied.
	}

	/**
	 * ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. Because the intent, request
	 * code and flags are identical on each call, the same PendingIntent is reused and each set
	 * replaces the pending alarm, leaving at most one wakeup. The intent it delivers carries no
	 * extras.
	 */
	private void scheduleWakeup(long delayInMillis) {
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent autoUploadIntent = new Intent(getApplicationContext(), AutoUploadService.class);
		PendingIntent wakeupIntent = PendingIntent.getService(getApplicationContext(), 0, autoUploadIntent, 0);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInMillis, wakeupIntent);
	}

	/**
	 * Checks run in order: existence, directory, zero length, exact screenshot folders, then the
	 * DCIM and Pictures prefixes. A file under DCIM/Camera passes through the DCIM prefix. The
	 * caller has already rejected empty paths.
	 */
	private boolean isValidMedia(String path) {
        final File file = new File(path);

        // ignore the file if it no longer exists
        if (!file.exists()) {
            logger.trace("Skipping {} because the file does not exist", path);
            return false;
        }

        // ignore directories
        if (file.isDirectory()) {
            logger.trace("Skipping {} because it is a directory", path);
            return false;
        }

        // if the file is empty skip it
        if (file.length() == 0) {
            logger.trace("Skipping {} because the file is empty", path);
            return false;
        }

        // ignore any screenshots
        String folder = file.getParentFile().getAbsolutePath();
        if (folder.equals(CAMERA_FOLDER_SCREENSHOTS) || folder.equals(CAMERA_EX_FOLDER_SCREENSHOTS)) {
            logger.trace("Skipping screenshot {}", path);
            return false;
        }

        // ignore any files that aren't in a camera folder
        if (    !folder.startsWith(DEFAULT_CAMERA_FOLDER) &&
        		!folder.startsWith(DEFAULT_EX_CAMERA_FOLDER) &&
        		!folder.startsWith(CAMERA_FOLDER_PICTURES) &&
        		!folder.startsWith(CAMERA_EX_FOLDER_PICTURES)) {
            logger.trace("Skipping {} because it is not in a camera directory", path);
            return false;
        }

        return true;
    }
	
}
