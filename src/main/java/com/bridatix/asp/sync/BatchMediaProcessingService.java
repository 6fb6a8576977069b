/*
 * Queues media items that arrive in start intents and hands them, in batches, to one worker thread
 * per service instance. onStartCommand adds items to the pending set under the shared lock and
 * signals the worker. The worker takes up to 250 consecutive items that share one media type and
 * device ID, releases the lock, and passes them to processBatch, which subclasses override.
 * processBatchByCursor2 lets a subclass query a content provider for a batch in chunks and apply
 * the operations it collects. MediaBatchSender, on the sending side, splits a set of IDs into
 * intents of at most 250 each.
 */
package com.bridatix.asp.sync;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public abstract class BatchMediaProcessingService extends Service {
	private static final String logTag = "mfl_" + BatchMediaProcessingService.class.getSimpleName();
	/**
	 * Caps the items per worker batch, the IDs per query IN clause and the IDs per intent sent by
	 * MediaBatchSender.
	 */
	private static final int BATCH_SIZE = 250;
	
	private final String threadName;
	private final ReentrantLock lock;
	private final Condition workAvailable;

	private Thread worker;
	private boolean stopped = false;

	/**
	 * Keeps arrival order and drops an item equal to one already pending, meaning the same device
	 * ID and source media ID whatever its media type.
	 */
	private final LinkedHashSet<MediaItem> pending = new LinkedHashSet<MediaItem>();
	/**
	 * Reused on every fill and read by processBatch while the lock is released; only the worker
	 * thread fills it.
	 */
	private final ArrayList<MediaItem> batch = new ArrayList<MediaItem>(); 

	/**
	 * Latest start ID seen, used by the idle stop so that a newer start request keeps the service
	 * alive.
	 */
	private int startId = -1;

	/** assumes caller holds this.lock */
	private boolean fillBatch() {
		// fill batch range with IDs from backlog
		batch.clear();

		Iterator<MediaItem> iter = pending.iterator();
		long batchDeviceId = -1L;
		int batchMediaType = -1;
		// Stops at the first item whose type or device differs, leaving it pending for the next
		// call; pending A(type 1), B(type 1), C(type 2), D(type 1) gives batches A,B then C then
		// D.
		while ((batch.size() < BATCH_SIZE) && iter.hasNext()) {
			final MediaItem item = iter.next();

			// assign batch media type
			if (batchMediaType == -1) {
				batchMediaType = item.mediaType;
			} else if (batchMediaType != item.mediaType) {
				break;
			}

			// assign batch device ID
			if (batchDeviceId == -1L) {
				batchDeviceId = item.deviceId;
			} else if (batchDeviceId != item.deviceId) {
				break;
			}

			// add item to batch and remove it from pending
			iter.remove();
			batch.add(item);
		}

		// did we fill the batch?
		return (batch.size() > 0);
	}

	public BatchMediaProcessingService(String threadName) {
		this.threadName = threadName;
		this.lock = new ReentrantLock();
		this.workAvailable = lock.newCondition();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// create a worker that processes pending batches on its own thread.
		this.worker = new Thread(threadName) {
			@Override
			public final void run() {
				// The worker holds the lock except while processBatch runs, so onStartCommand can
				// queue more items during processing.
				lock.lock();
				try {
					while (!stopped) {
						if (fillBatch()) {
							lock.unlock();
							try {
								// Catching Throwable keeps one failing batch from ending the
								// worker loop.
								processBatch(batch);
							} catch (Throwable th) {
								Log.e(logTag, threadName + "::processNextBatch uncaught throwable.", th);
							} finally {
								lock.lock();
							}
						} else {
							// wait for more work to be available
							try {
								// await releases the lock while waiting; a signal or a spurious
								// wakeup loops back to fillBatch.
								final boolean signaled = workAvailable.await(30000, TimeUnit.MILLISECONDS);
								if (!signaled) {
									Log.v(logTag, threadName + " calling stopSelf due to no activity for 30 seconds.");
									// stopSelfResult does nothing if a newer start ID has arrived;
									// when it does stop, onDestroy sets stopped and ends the loop.
									stopSelfResult(startId);
								}
							} catch (InterruptedException ignored) {
							}
						}
					}
				} finally {
					lock.unlock();
				}
			}
		};

		// begin work
		this.worker.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void processBatch(ArrayList<MediaItem> batch) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Items are queued only with a positive device ID and a non-empty array; a missing
			// media type becomes 0.
			long deviceId = intent.getLongExtra("mfl_DEVICE_ID", -1L);
			int mediaType = intent.getIntExtra("mfl_MEDIA_TYPE", 0);
			String[] sourceMediaIdArray = intent.getStringArrayExtra("mfl_SOURCE_MEDIA_ID_ARRAY");

			// queue the received items
			if ((sourceMediaIdArray != null) && (sourceMediaIdArray.length > 0) && (deviceId > 0L)) {
				lock.lock();
				try {
					for (int i = 0; i < sourceMediaIdArray.length; i++) {
						final MediaItem item = new MediaItem(deviceId, sourceMediaIdArray[i], mediaType);
						this.pending.add(item);
					}
					workAvailable.signalAll();
				} finally {
					lock.unlock();
				}
			}

			// Recorded even when nothing was queued, so any start request resets which ID the idle
			// stop uses.
			this.startId = startId;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lock.lock();
		try {
			// The worker sees this after its current batch or wait; signalAll wakes it if it is
			// waiting.
			stopped = true;
			worker = null;
			workAvailable.signalAll();
		} finally {
			lock.unlock();
		}
	}

	protected final boolean isStopped() {
		lock.lock();
		try {
			return stopped;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Assumes every item shares the first item's device ID, which fillBatch guarantees for worker
	 * batches.
	 */
	protected final void processBatchByCursor2(ArrayList<MediaItem> idSet, Uri uri, String[] projection, String where, String[] whereArgs, String sortBy)
		throws RemoteException, OperationApplicationException {
		final int size = idSet.size();
		if (size == 0) {
			return;
		}
		Log.v(logTag, "Enter ::processBatchByCursor()- idSet size:" + idSet.size());

		String deviceIdAsString = Long.toString(idSet.get(0).deviceId);

		final ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>(size);
		final ContentResolver cr = this.getContentResolver();

		String[] args = null;
		String selectionData = where;
		int start = 0;
		while (start < size) {
			// Checked between chunks; chunks already applied stay applied.
			if (isStopped()) {
				return;
			}

			final StringBuilder whereBuilder = new StringBuilder(750);
			if (StringUtils.isNotEmpty(where)) {
				whereBuilder.append('(');
				whereBuilder.append(where);
				whereBuilder.append(") AND (");
			}

			// allocate argument array
			int argCount = Math.min(size - start, BATCH_SIZE);
			if (whereArgs != null) {
				argCount += whereArgs.length;
			}
			if (StringUtils.isNotEmpty(deviceIdAsString)) {
				whereBuilder.append("device_id").append("=? AND ");
				argCount++;
			}

			// The array is reused while chunk sizes match, so only the shorter last chunk gets a
			// new one.
			if ((args == null) || (args.length != argCount)) {
				args = new String[argCount];
			}

			// build argument array
			int i = 0;
			if ((whereArgs != null) && (whereArgs.length > 0)) {
				System.arraycopy(whereArgs, 0, args, i, whereArgs.length);
				i += whereArgs.length;
			}
			if (StringUtils.isNotEmpty(deviceIdAsString)) {
				args[i++] = deviceIdAsString;
			}

			// build IN section with media IDs
			boolean first = true;
			whereBuilder.append("source_media_id").append(" IN (");
			// Placeholders fill the slots after the fixed arguments; with where "x=?" the
			// selection reads "(x=?) AND (device_id=? AND source_media_id IN (?,?,...))".
			for (int j = i, t = start; j < args.length; j++, t++) {
				if (!first) {
					whereBuilder.append(',');
				} else {
					first = false;
				}
				whereBuilder.append('?');
				args[j] = idSet.get(t).sourceMediaId;
			}
			whereBuilder.append(')');

			// close parenthesis
			if (StringUtils.isNotEmpty(where)) {
				whereBuilder.append(')');
			}

			selectionData = whereBuilder.toString();

			Cursor MediaInformationCursor = null;

			try {
				Log.v(logTag, "::processBatchByCursor() - uri:" + uri + " projection:" + projection + " where:" + selectionData + " tempArgs:" + args + " sortBy:"
						+ sortBy);
				MediaInformationCursor = cr.query(uri, projection, selectionData, args, sortBy);
				if (MediaInformationCursor != null) {
					Log.v(logTag, "::processBatchByCursor() - Cursor Size:" + MediaInformationCursor.getCount());

					// Stops reading rows early once the service is stopped.
					while (MediaInformationCursor.moveToNext() && !isStopped()) {
						collectOperations(opList, MediaInformationCursor);
					}

				}
			} finally {
				if (MediaInformationCursor != null) {
					MediaInformationCursor.close();
				}
			}

			// invoke encapsulated query processing callback
			onQueryComplete(cr);

			// post operation to media provider
			if (opList.size() > 0) {
				Log.v(logTag, "::processBatchByCursor()- operationList size:" + opList.size());
				// opList is cleared afterwards so each chunk posts only its own operations.
				cr.applyBatch("com.bridatix.asp.provider.ASPMedia", opList);
				opList.clear();
			}

			// advance
			start += BATCH_SIZE;
		}
	}

	protected void collectOperations(ArrayList<ContentProviderOperation> opList, Cursor MediaInformationCursor) {

	}

	protected void onQueryComplete(ContentResolver cr) throws RemoteException, OperationApplicationException {

	}

	public static final class MediaBatchSender {
		private final Context context;
		private final int mediaType;
		private final long deviceId;
		private final String action;
		private final String serviceClassName;
		private final HashSet<String> sourceMediaIds;

		public MediaBatchSender(Context context, long deviceId, int mediaType, String action, String serviceClassName) {
			// A set drops duplicate IDs, so dispatch order does not follow the order of adding.
			this.sourceMediaIds = new HashSet<String>(BATCH_SIZE);
			this.context = context.getApplicationContext();
			this.mediaType = mediaType;
			this.action = action;
			this.deviceId = deviceId;
			this.serviceClassName = serviceClassName;
		}

		public final void addSourceMediaId(String sourceMediaId) {
			// Null or empty IDs are skipped.
			if (StringUtils.isNotEmpty(sourceMediaId)) {
				this.sourceMediaIds.add(sourceMediaId);
			}
		}

		public final void dispatch() {
			if (this.sourceMediaIds.size() == 0) {
				return;
			}

			final ComponentName cn = new ComponentName(this.context, this.serviceClassName);

			String[] batchArray = null;

			// package IDs into an array
			final String[] array = this.sourceMediaIds.toArray(new String[this.sourceMediaIds.size()]);

			// process in batches
			for (int i = 0; i < array.length; i += BATCH_SIZE) {
				// For 600 IDs this sends intents of 250, 250 and 100.
				final int size = Math.min(array.length - i, BATCH_SIZE);
				// A new array is made only when the chunk length changes.
				if ((batchArray == null) || (batchArray.length != size)) {
					batchArray = new String[size];
				}

				// package batch info
				System.arraycopy(array, i, batchArray, 0, size);

				final Intent intent = new Intent();
				intent.setAction(this.action);
				intent.setComponent(cn);
				intent.putExtra("mfl_MEDIA_TYPE", this.mediaType);
				intent.putExtra("mfl_DEVICE_ID", this.deviceId);
				intent.putExtra("mfl_SOURCE_MEDIA_ID_ARRAY", batchArray);
				this.context.startService(intent);
			}

			// Clearing lets the same sender gather and dispatch again.
			this.sourceMediaIds.clear();
		}
	}

	protected static final class MediaItem {
		public final long deviceId;
		public final String sourceMediaId;
		public final int mediaType;

		public MediaItem(long deviceId, String sourceMediaId, int mediaType) {
			this.deviceId = deviceId;
			this.sourceMediaId = sourceMediaId;
			this.mediaType = mediaType;
		}

		@Override
		public final int hashCode() {
			// Built from device ID and source media ID only, matching equals, so media type never
			// separates two items.
			return ((int) (this.deviceId << 24)) ^ sourceMediaId.hashCode();
		}

		@Override
		public final boolean equals(Object object) {
			if (object != this) {
				MediaItem tother = (MediaItem) object;
				return (tother.deviceId == this.deviceId && tother.sourceMediaId.equals(this.sourceMediaId));
			} else
				return true;
		}
	}
}
