/*
 * Runs a subclass's doSync on one background handler thread. start builds the handler through
 * HandlerFactory, registers one receiver for each filter from getSyncIntentFilters, and queues a
 * first sync with the start intent. Matching broadcasts and direct calls both go through sync,
 * which queues a message. stop unregisters the receiver and quits the looper. sync must not run
 * before start, since the handler is null until then.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.util.HandlerFactory;
import com.sec.pcw.util.Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;

/**
 * Manages the task of syncing in a separate thread.
 */
public abstract class SingleThreadedSyncManager {
	private static final String TAG = "mfl_" + SingleThreadedSyncManager.class.getSimpleName();
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_SYNC;


	/**
	 * Message code for a sync; the triggering intent travels as the message obj.
	 */
	private static final int SYNC_MESSAGE = 1;

	private Handler handler;
	private boolean syncBroadcastReceiverIsRegistered = false;

	public void start(final Intent intent) {
		Log.i(TAG, "Starting " + this);
		
		// start the sync thread
		try {
			 // A failed handler creation is rethrown unchecked, so start stops here instead of
			 // continuing with no handler.
			 handler = new HandlerFactory() {
				 
				@Override
				protected Handler createHandler() {
					return new SyncHandler<SingleThreadedSyncManager>(SingleThreadedSyncManager.this);
				}
			}.start();
		} catch (final InterruptedException e) {
			throw new RuntimeException("Interrupted while waiting for handler exchange", e);
		}

		// register the sync broadcast receiver
		final Collection<IntentFilter> syncIntentFilters = getSyncIntentFilters();
		// A null or empty collection leaves the receiver unregistered and the flag false, so stop
		// skips unregistering.
		if (syncIntentFilters != null) {
			for(IntentFilter intentFilter : syncIntentFilters) {
				ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(syncBroadcastReceiver, intentFilter);
				// One receiver serves every filter; the flag only records that at least one
				// registration happened.
				syncBroadcastReceiverIsRegistered = true;
			}
		}

		sync(intent);
	}

	public String getThreadName() {
		return getClass().getName();
	}

	public void stop(final Intent intent) {
		Log.i(TAG, "Stopping " + this);
		
		if (syncBroadcastReceiverIsRegistered) {
			ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(syncBroadcastReceiver);
		}

		if (handler != null) {
			// Quitting the looper ends the thread and drops pending messages. The handler field is
			// kept, so a later sync posts to a quit looper and nothing runs.
			handler.getLooper().quit();
		}
	}

	public synchronized void sync(final Intent intent) {
		// hasMessages compares obj by identity. Only the same Intent instance still pending is
		// skipped, so two equal but distinct intents both queue. synchronized keeps the check and
		// the send together.
		if (!handler.hasMessages(SYNC_MESSAGE, intent)) {
			final Message syncMessage = new Message();
			syncMessage.what = SYNC_MESSAGE;
			syncMessage.obj = intent;
			handler.sendMessage(syncMessage);
		}
	}

	/**
	 * Return a list of the intents that should be registered with the LocalBroadcastManager.
	 * When one of these intents is broadcast, the corresponding class's {@link #sync(Intent)}
	 * method will be called.
	 */
	protected Collection<IntentFilter> getSyncIntentFilters() {
		return new HashSet<IntentFilter>();
	}

	protected Handler getHandler() {
		return handler;
	}

	/**
	 * Returns the reason we're syncing
	 */
	protected int getSyncReason(final Intent intent) {
		// Returns -1 when the intent has no such extra.
		return intent.getIntExtra("REFRESH_FROM_KEY", -1);
	}

	protected boolean syncOnServiceCreate() {
		return false;
	}

	/**
	  * This is called on the background thread
	  */
	protected abstract void doSync(final Intent intent);

	/**
	 * Holds the manager weakly so a queued message does not keep it alive. If it has been
	 * collected, the message is dropped with a debug log.
	 */
	private static class SyncHandler<T extends SingleThreadedSyncManager> extends Handler {
		protected final WeakReference<T> ref;

		public SyncHandler(final T reference) {
			this.ref = new WeakReference<T>(reference);
		}

		@Override
		public final void handleMessage(final Message msg) {
			if (msg.what == SYNC_MESSAGE) {
				T manager = ref.get();
				if (manager == null) {
					if(LOG_LEVEL.value() <= Log.DEBUG){
					Log.d(TAG, "::handleMessage: WeakReference has been nulled out " + this);
					}
				} else {
					final Intent intent = (Intent) msg.obj;
					if (LOG_LEVEL.canLog(Log.INFO)) {
						Log.i(TAG, "Syncing " + manager + " with intent " + IntentHelper.intentToString(intent));
					}
					try {
						manager.doSync(intent);
					} catch (Throwable t) {
						if(LOG_LEVEL.value() <= Log.ERROR){
						Log.e(TAG, "::handleMessage: exception in doSync()", t);
						}
					}
				}
			}
		}
	}

	protected final BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			sync(intent);
		}
	};
}
