/*
 * Keeps a foreground notification up while the FileTransferManager reports running transfers, and
 * stops itself otherwise. Each start command advances a small state machine. The first command
 * shows a transfer-starting notification after 500 ms and schedules another start of the service 2
 * s later. Later commands, once at least 2 s have passed since the first, swap in a progress
 * notification describing the smallest unfinished session or handler. All timed work runs on a
 * main-looper Handler, whose pending callbacks are cleared together with the state when the
 * service stops.
 */
package com.bridatix.asp.filetransfer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.dws.handlers.DwsTransferHandler;
import com.bridatix.asp.ui.FileTransferListActivity;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferService extends Service {
	private static final Logger LOG = LoggerFactory.getLogger(FileTransferService.class);

	private final IBinder binder = new LocalBinder();

	private enum STATE { INITIAL, STARTING, IN_PROGRESS }

	/**
	 * Time of the move from INITIAL to STARTING; the 2 s check measures from here, and a stop
	 * resets it to 0.
	 */
	private long stateStartTime = 0;
	private STATE state = STATE.INITIAL;
	/**
	 * Bound to the main looper so the delayed runnables run on the main thread;
	 * removeCallbacksAndMessages(null) on stop drops any that are still pending.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Empty binder returned from onBind; it gives bound clients no methods.
	 */
	public final class LocalBinder extends Binder {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.info("onStartCommand {}", intent);

		// A null intent, as a sticky restart can deliver, counts as not an auto upload.
		final boolean isAutoUpload = intent != null && intent.getBooleanExtra("isAutoUpload", false);

		final FileTransferManager manager = ServiceLocator.get(FileTransferManager.class);

		Intent activityIntent = new Intent(getApplication(), FileTransferListActivity.class);
		// The activity intent's hash code is the request code, and FLAG_UPDATE_CURRENT lets a
		// matching pending intent be reused with updated extras.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplication(), activityIntent.hashCode(),
			activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The notification is kept only when transfers run, isSending is false and the request is
		// not an auto upload; any other combination falls to the stop branch.
		if (manager.isRunning() && !manager.isSending() && !isAutoUpload) {
			final Notification.Builder builder = new Notification.Builder(this);

			builder.setContentIntent(contentIntent);
			switch (state) {
				case INITIAL:
					builder.setTicker(getResources().getString(R.string.trans_start_msg));
					builder.setContentTitle(getResources().getString(R.string.trans_start_msg));
					builder.setSmallIcon(R.drawable.indi_transfer_start);
					builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.quickpanel_transfer_start));

					state = STATE.STARTING;
					stateStartTime = System.currentTimeMillis();

					final Notification notification = builder.build();
					// startForeground runs 500 ms later and the forced restart 2 s after that, so
					// the next command arrives about 2.5 s after stateStartTime and passes the 2 s
					// check.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startForeground(R.id.file_transfer_in_progress, notification);

							/*
							 * Force the service start sequence again after 2 seconds.
							 */
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									startService(new Intent(getApplicationContext(), FileTransferService.class));
								}
							}, 2000);
						}
					}, 500);
					break;

				case STARTING:
				case IN_PROGRESS:
					// Commands arriving within 2 s of the start notification leave it unchanged,
					// so the starting message stays visible at least that long.
					if (System.currentTimeMillis() - stateStartTime >= 2000) {
						final FileTransferSession session = findNextSession(manager);

						final String progress = getResources().getString(R.string.file_transfer_progress);

						// With no unfinished session or handler, the state and notification stay
						// as they are, and nothing here schedules another check.
						if (session != null) {
							builder.setContentTitle(UiUtils.buildFileTransferTaskDescription(
								session.getTitle(), session.getFileCount()));
							builder.setContentText(progress);
							builder.setTicker(getResources().getString(R.string.status_in_progress));
							builder.setSmallIcon(R.drawable.indi_transfer_progress);
							builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.quickpanel_transfer_progress));

							state = STATE.IN_PROGRESS;
							Notification progressNotification = builder.build();
							// Stopping foreground without removing the notification and then
							// starting again with the same id replaces the start notification in
							// place.
							stopForeground(false);
							startForeground(R.id.file_transfer_in_progress, progressNotification);
						}
					}
					break;
			}
		} else {
			handler.removeCallbacksAndMessages(null);
			state = STATE.INITIAL;
			stateStartTime = 0;

			stopForeground(true);

			stopSelf();
		}

		// Keep the service running.
		// TODO: Why don't we just stop the service?
		return START_STICKY;
	}

	/**
	 * Sorts copies of the sessions and then the handlers by ascending size. Returns the first one
	 * still in progress, checking sessions before handlers. Returns null when neither has one.
	 */
	private FileTransferSession findNextSession(FileTransferManager manager) {
		// Look through current active sessions, and attempt to find a valid one
		List<ActiveTransfer> sessions = new ArrayList<ActiveTransfer>(manager.getSessions());
		// Long.compare orders by size without the overflow a subtraction could hit; for example,
		// with sizes 300 and 100 the 100-byte session is checked first.
		Collections.sort(sessions, new Comparator<ActiveTransfer>() {
			@Override
			public int compare(ActiveTransfer lhs, ActiveTransfer rhs) {
				return Long.compare(lhs.getSize(), rhs.getSize());
			}
		});
		for (ActiveTransfer session : sessions) {
			if (!session.isFinished()) {
				// Both ActiveTransfer and DwsTransferHandler are returned as FileTransferSession,
				// so each must be a subtype of it.
				return session;
			}
		}

		// Next try the pending transfer requests
		List<DwsTransferHandler> dwsTransfers = new ArrayList<DwsTransferHandler>(manager.getTransfers());
		Collections.sort(dwsTransfers, new Comparator<DwsTransferHandler>() {
			@Override
			public int compare(DwsTransferHandler lhs, DwsTransferHandler rhs) {
				return Long.compare(lhs.getSize(), rhs.getSize());
			}
		});
		for (DwsTransferHandler dwsTransfer : dwsTransfers) {
			if (!dwsTransfer.isFinished()) {
				return dwsTransfer;
			}
		}
		return null;
	}
}
