/*
 * Posts a one-off notification inviting the user to turn on auto upload when a new camera photo
 * shows up while auto upload is off. onHandleIntent runs on the IntentService worker thread and
 * passes through a chain of gates kept in AutoUploadManager: notifications allowed, auto upload
 * off, and at least 14 days since the last notice. It then queries the newest image taken after a
 * stored minimum date, filters it through isValidMedia and a duplicate-id check, and builds the
 * notification around a thumbnail from getThumbnail. The notification's cancel button sends this
 * same service an intent carrying CANCEL_EXTRA, which turns these notifications off. Both stored
 * dates in AutoUploadManager are updated only after a notification is actually posted.
 */
package com.bridatix.asp.autoupload;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.RemoteViews;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.R;
import com.sec.pcw.service.utility.StorageStatus;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadNotificationService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(AutoUploadNotificationService.class);
	
    /**
     * Two weeks; compared at the date check in onHandleIntent against the stored date of the last
     * posted notification.
     */
    private static final long MIN_TIME_BETWEEN_NOTIS = TimeUnit.DAYS.toMillis(14);
    
    private static final long MIN_TIME_BETWEEN_DATETAKEN_FOR_FIRST_SYNC = TimeUnit.SECONDS.toMillis(10);

    /**
     * Absolute camera folder paths on internal and SD storage. isValidMedia accepts a file only
     * when its parent folder path starts with one of these, so nested folders below Camera also
     * pass.
     */
    private static final String DEFAULT_CAMERA_FOLDER = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/").getAbsolutePath();
    private static final String DEFAULT_EX_CAMERA_FOLDER = new File(StorageStatus.getSDCardMemeryPath(), "DCIM/Camera/").getAbsolutePath();
    /**
     * Set to true only on the intent behind the notification's cancel button, and read before
     * every other gate in onHandleIntent.
     */
    private static final String CANCEL_EXTRA = "cancel"; 
	public AutoUploadNotificationService() {
		super(AutoUploadNotificationService.class.getName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		logger.debug("onHandleIntent {}", intent);

		// Without the data model the local device id needed for the duplicate query is
		// unavailable, so the intent is dropped rather than deferred.
		final IDataModel dataModel = DataModel.getInstance();
		if (dataModel == null) {
			logger.warn("Ignoring intent {} because dataModel is not yet initialized", intent);
			return;
		}

        final AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // if we should cancel the noti, cancel it and disable future notis
        if (intent.getBooleanExtra(CANCEL_EXTRA, false)) {
            // The cancel path runs before the enabled checks, so pressing the button always clears
            // the notification posted under this id and also stores the opt-out for later intents.
            logger.trace("Disabling auto upload notifications");
            autoUploadManager.setNotificationEnabled(false);
            notificationManager.cancel(R.id.auto_upload_notification);
            return;
        }
        
        if (!autoUploadManager.isNotificationEnabled()) {
            logger.trace("Ignoring intent {} because auto upload notifications are disabled", intent);
            return;
        }
        
		if (autoUploadManager.isEnabled()) {
			logger.trace("Ignoring intent {} because auto uploads are enabled", intent);
			return;
		}
		
		// Worked case: if the last notice was 10 days ago, now minus 14 days lies before it and
		// the intent is dropped; at 15 days it lies after, and processing continues.
		if ((new Date(System.currentTimeMillis() - MIN_TIME_BETWEEN_NOTIS)).before(autoUploadManager.getMostRecentNotificationDate())) {
			logger.trace("Ignoring intent {} because not enough time has elapsed since the last notification", intent);
			return;
		}

		// get the min date taken and check if there are any new images
		final Date minDateTaken = autoUploadManager.getMinDateTakenNotification(); 
		// minDateTaken is dereferenced here, so getMinDateTakenNotification must return a non-null
		// date.
		logger.trace("min date taken : {}", minDateTaken.toString());


		// Columns are read by index below: 0 is the row id, 1 the file path, 2 the duplicate id.
		final String [] STAR = { "_id", "_data", "dup_id" };

		// Sorting by datetaken descending makes moveToFirst yield only the most recent image taken
		// after the stored minimum; the older new images are never examined.
		final Cursor cursor = getContentResolver().query(SlinkMediaStore.Images.Media.CONTENT_URI, STAR, "datetaken >?", new String[] {
		        String.valueOf(minDateTaken.getTime()) }, "datetaken DESC");

		// no cursor, just return
		if (cursor == null) {
			logger.warn("Querying mediastore for new images returned a null cursor");
			return;
		}
		// Values are copied out inside the try so that the cursor is closed in finally before the
		// second query opens another one.
		final long id;
		final String path;
		final long dupId;
		try {
			if (!cursor.moveToFirst()) {
				logger.trace("No new images in mediaStore");
				return;
			}
			
			id = cursor.getLong(0);
			path = cursor.getString(1);
	        dupId = cursor.getLong(2);
			logger.debug("autoupload noti path = " + path);
		} finally {
			cursor.close();
		}
		
		// Only the newest image is checked, so if it fails validation no notification is posted,
		// even when older new images would pass.
		if (!isValidMedia(path)) {
			return;
		}
		
		// A row with the same dup_id from a device other than this one means the image came from
		// another device, so no notification is offered; COUNT(*) yields a single row holding that
		// count.
		final IDevice localDevice = dataModel.getLocalDevice();

        // check the dup id for this item
        final Cursor dupIdCursor = getContentResolver().query(
                SlinkMediaStore.Images.Media.CONTENT_URI,
                new String[] { "COUNT(*)" }, "device_id!=? AND dup_id=?",
                new String[] { Integer.toString(localDevice.getId()), Long.toString(dupId) }, null);
        if (dupIdCursor == null) {
            logger.warn("Querying image mediastore returned a null cursor");
            return;
        }
        final boolean foundEqualDupId;
        try {
            if (!dupIdCursor.moveToFirst()) {
                logger.warn("Trouble notify image - query for image media returned empty cursor");
                return;
            }

            final int count = dupIdCursor.getInt(0);
            foundEqualDupId = count > 0;
        } finally {
            dupIdCursor.close();
        }
        
        if (foundEqualDupId) {
            logger.trace("This image has been downloaded from remote device");
            return;
        }

		// get a thumbnail for this image
		final Bitmap thumbnail = getThumbnail(path);
		// BitmapFactory.decodeFile returns null when the file cannot be decoded, and then nothing
		// is posted.
		if (thumbnail == null) {
			logger.warn("Failed to get a thumbnail for image {}", id);
			return;
		}

		final Intent notificationIntent = new Intent(getApplicationContext(), AutoUploadActivity.class);
		notificationIntent.putExtra("autoEnable", true);
		notificationIntent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_IN", true);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the
        // activity, so the extras set just above are the ones delivered.
        final PendingIntent pendingContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// create the noti Layout
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.auto_upload_notification);
        final Notification.Builder builder = new Notification.Builder(this);
        builder.setOngoing(false);
        builder.setSmallIcon(R.drawable.indi_transfer_start);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.quickpanel_transfer_start));
        builder.setContentTitle(getString(R.string.quickpanel_auto_upload_title));
        builder.setContentText(getString(R.string.quickpanel_auto_upload_text));
        builder.setContentIntent(pendingContentIntent);
        builder.setAutoCancel(true);

        final Notification notification;
        // The thumbnail and the cancel button exist only in the expanded layout, which is attached
        // on Jelly Bean or later; older platforms get the plain builder notification without
        // either.
        if (UiUtils.isJellyBeanOrLater()) {
            notification = builder.build();
            notification.bigContentView = contentView;
            notification.bigContentView.setImageViewBitmap(R.id.upload_image, thumbnail);
        } else {
            notification = builder.getNotification();
        }

        // set the action for the cancel button
        final Intent cancelIntent = new Intent(getApplicationContext(), AutoUploadNotificationService.class);
        cancelIntent.putExtra(CANCEL_EXTRA, true);
        final PendingIntent cancelPendingIntent = PendingIntent.getService(this, R.id.noti_cancel_btn, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // This works after the assignment to bigContentView because contentView is the same object
        // the notification holds, and notify is only called afterwards.
        contentView.setOnClickPendingIntent(R.id.noti_cancel_btn, cancelPendingIntent);

		notificationManager.notify(R.id.auto_upload_notification, notification);
		logger.trace("Posted auto upload notification");

        // Reached only after posting, so every early return leaves both stored dates unchanged and
        // the next broadcast repeats all checks.
        autoUploadManager.updateMostRecentNotificationDate();
        autoUploadManager.updateMinDateTakenNotification();
	}

	/**
	 * Decodes the whole file, then divides both sides by the smaller of the width and height
	 * ratios, so the result covers the target box in both dimensions. Example: a 4000x3000 photo
	 * and a 200x100 target give ratios 20 and 30; 20 is chosen, producing 200x150.
	 */
	private Bitmap getThumbnail(String path) {
		final Bitmap photo = BitmapFactory.decodeFile(path);
		if (photo == null) {
			return null;
		}
			
		// scale the image
		final int width = photo.getWidth();
		final int height = photo.getHeight();
		
		final int maxTargetWidth = getResources().getDimensionPixelSize(R.dimen.auto_upload_notification_image_size_width);
		final int maxTargetHeight = getResources().getDimensionPixelSize(R.dimen.auto_upload_notification_image_size_height);

		float scaleFactor;
		if ((float)width/maxTargetWidth < (float)height/maxTargetHeight){
			scaleFactor = (float)width/maxTargetWidth;
		} else { 
			scaleFactor = (float)height/maxTargetHeight;
		}

		int scaledWidth = (int)(width/scaleFactor);
		int scaledHeight = (int)(height/scaleFactor);

		return Bitmap.createScaledBitmap(photo, scaledWidth, scaledHeight, false);
	}

	/**
	 * Checks run in order: null path, existence, directory, zero length, then the camera-folder
	 * prefix; getParentFile is only reached for a path that names an existing non-empty file.
	 */
	private boolean isValidMedia(String path) {
		// make sure the path isn't null
		if (path == null) {
			logger.trace("Skipping {} because the path is null", path);
			return false;
		}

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

        // ignore any files that aren't in a camera folder
        final String folder = file.getParentFile().getAbsolutePath();
        if (!folder.startsWith(DEFAULT_CAMERA_FOLDER) && !folder.startsWith(DEFAULT_EX_CAMERA_FOLDER)) {
            logger.trace("Skipping {} because it is not in a camera directory", path);
            return false;
        }

		return true;
	}
	
}
