package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.bridatix.asp.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseContentAdapter<T extends ContentId> implements ContentAdapter<T> {
	private static final Logger log = LoggerFactory.getLogger(BaseContentAdapter.class);

	protected MessageHandler mHandler;

	private final ReentrantLock lock = new ReentrantLock();
	private final ArrayList<ListenerRecord> listeners = new ArrayList<ListenerRecord>(3);

	private static ScheduledExecutorService scheduledExecutor = null;

	private long dataSetChangedTime = System.currentTimeMillis();
	private long dataLoadedTime = 0;
	private IntVector positionIndex = null;

	private boolean destroyed = false;
	private String loadTrace = null;
	
	private int loadToken = 0;
	private volatile boolean loading = false;

	protected boolean mIsEditing = false;
	protected boolean mIsInverseSelection = false;
	protected int position = -1;
	protected T mSingleSelectedId = null;
	protected final HashSet<T> mMultiSelections = new HashSet<T>();
	protected SectionContentAdapter<?> sectionAdapter = null;

	protected static final class ListenerRecord {
		public final ContentAdapterListener listener;
		public long lastNotifyTime = 0;
		public long intervalMillis;
		public boolean notifyScheduled = false;
		public boolean paused = false;

		public ListenerRecord(final ContentAdapterListener listener) {
			this.listener = listener;
		}
	}

	protected static class LoadResult {
		// update token is used to ensure a stale async update does not replace a more 
		// up-to-date update result
		public int token;
		public int position = -1;
		public ContentId contentId;
		public IntVector positionIndex;
		public HashSet<ContentId> removedIds;
		public Object sectionData;
	}

	protected static final class MessageHandler extends Handler {
		private final BaseContentAdapter<?> owner;

		public MessageHandler(final BaseContentAdapter<?> owner, final Looper looper) {
			super(looper);
			this.owner = owner;
		}

		public final void dispatch(final Message message) {
			// On the looper thread the message is handled synchronously and recycled here. From
			// any other thread it is queued and the Looper recycles it.
			if (Thread.currentThread() == this.getLooper().getThread()) {
				this.handleMessage(message);
				message.recycle();
			} else {
				this.sendMessage(message);
			}
		}

		public final void cancelPending() {
			// These are the message kinds this mHandler handles; all of them are dropped.
			this.removeMessages(512357);
			this.removeMessages(512356);
			this.removeMessages(512358);
			this.removeMessages(512359);
		}

		@Override
		public final void handleMessage(final Message message) {
			boolean handled = true;
			switch (message.what) {
				case 512356:
					// load result delivered
					if (owner.isLoadCurrent(message.obj)) {
						owner.notifyListenersDataSetInvalidated();
						owner.finishDataLoad(message.obj);
						owner.notifyListenersDataLoaded();
					} else {
						// A stale result is not applied; its section data is handed back to the
						// section adapter.
						owner.onLoadStale(message.obj);
					}
					break;
				case 512357:
					owner.notifyListenersDataSetChanged();
					break;

				case 512359:
					// the current load opened no data
					if (owner.getLoadToken() == message.arg1) {
						owner.loading = false;
						owner.notifyListenersLoadFailed();
					}
					break;
					
				case 512358:
					// delayed notification of a single listener
					final ListenerRecord record = (ListenerRecord) message.obj;
					record.listener.onDataSetChanged(owner);
					record.lastNotifyTime = System.currentTimeMillis();
					record.notifyScheduled = false;
					break;

				default:
					handled = false;
					break;
			}

			if (!handled) {
				super.handleMessage(message);
			}
		}
	}

	private static final class PositionMappingCursor extends CursorWrapper {
		private final int[] positions;
		private int currentPosition = -1;

		public PositionMappingCursor(final ContentAdapter<?> source) {
			super(source);
			// The positions are taken once, at construction. Later selection changes are not
			// reflected in an existing cursor.
			this.positions = source.getAllSelectedRows();
		}

		/**
		 * Returns the current position of the cursor in the row set. The value
		 * is zero-based. When the row set is first returned the cursor will be at position -1.
		 * These positions will be based on the set of items returned by
		 * {@link ContentAdapter#getAllSelectedRows()}
		 */
		@Override
		public final int getPosition() {
			return this.currentPosition;
		}

		/**
		 * Move the cursor to an absolute position. The valid range of values is
		 * 0 &lt;= position &lt; count. This index is based on the set of
		 * selected items as supplied by {@link ContentAdapter#getAllSelectedRows()}
		 * <p>
		 * This method will return true if the request destination was reachable,
		 * otherwise, it returns false.
		 * <p>
		 * If the requested position is invalid, the position will be set to before
		 * the first or after the last position and false will be returned.
		 * 
		 * @param position
		 *            the zero-based position to move to.
		 * @return whether the requested move fully succeeded<br />
		 *         <code>true</code> if the cursor moved to the new position,
		 *         <code>false</code> if the position was out of range
		 */
		@Override
		public final boolean moveToPosition(final int position) {
			boolean moved = false;
			// Each index maps to an underlying row. An out-of-range request puts currentPosition
			// at -1 or at the count, and currentPosition starts at -1, so the first moveToNext
			// goes to index 0.
			if (position >= 0 && position < this.positions.length) {
				moved = super.moveToPosition(this.positions[position]);
				if (moved) {
					this.currentPosition = position;
				}
			} else if (position < 0) {
				this.currentPosition = -1;
			} else {
				this.currentPosition = this.positions.length;
			}
			return moved;
		}

		/**
		 * Move the cursor to the first position of the result set.
		 * 
		 * @return whether the move succeeded<br />
		 *         <code>true</code> if the cursor moved to the first position
		 *         <code>false</code> otherwise
		 */
		@Override
		public final boolean moveToFirst() {
			return this.moveToPosition(0);
		}

		/**
		 * Move the cursor to the last position of the result set.
		 * 
		 * @return whether the move succeeded<br />
		 *         <code>true</code> if the cursor moved to the last position
		 *         <code>false</code> otherwise
		 */
		@Override
		public final boolean moveToLast() {
			return this.moveToPosition(this.positions.length - 1);
		}

		/**
		 * Move the cursor to the next position of the result set relative to
		 * the current position in the result set.
		 * 
		 * @return whether the move succeeded<br />
		 *         <code>true</code> if the cursor moved to the next position
		 *         <code>false</code> otherwise
		 */
		@Override
		public final boolean moveToNext() {
			return this.moveToPosition(this.currentPosition + 1);
		}

		/**
		 * Move the cursor to the previous position of the selected set.
		 * 
		 * @return whether the move succeeded<br />
		 *         <code>true</code> if the cursor moved to the previous position
		 *         <code>false</code> otherwise
		 */
		@Override
		public final boolean moveToPrevious() {
			return this.moveToPosition(this.currentPosition - 1);
		}

		/**
		 * Move the cursor position by the supplied offset.
		 * 
		 * @param offset
		 *            the number of positions to move relative to the current
		 *            position
		 * @return whether the move succeeded<br />
		 *         <code>true</code> if the cursor moved to the expected
		 *         position <code>false</code> otherwise
		 */
		@Override
		public final boolean move(final int offset) {
			return this.moveToPosition(this.currentPosition + offset);
		}

		/**
		 * Indicates whether the cursor is pointing to the first position in the
		 * result set.
		 * <p>
		 * If result set set is empty, this method will return false.
		 * 
		 * @return <code>true</code> if the cursor is at the first position in the
		 *         result set otherwise <code>false</code>
		 */
		@Override
		public final boolean isFirst() {
			return this.currentPosition == 0 && this.getCount() != 0;
		}

		/**
		 * Indicates whether the cursor is pointing to the last position in the
		 * result set.
		 * <p>
		 * If result set set is empty, this method will return false.
		 * 
		 * @return <code>true</code> if the cursor is at the last position in the
		 *         result set otherwise <code>false</code>
		 */
		@Override
		public final boolean isLast() {
			final int cnt = this.getCount();
			return this.currentPosition == (cnt - 1) && cnt != 0;
		}

		/**
		 * Indicates whether the cursor is pointing before the first position in
		 * the result set.
		 * <p>
		 * If result set set is empty, this method will return true.
		 * 
		 * @return <code>true</code> if the cursor is at a position before the
		 *         first position in the result set otherwise <code>false</code>
		 */
		@Override
		public final boolean isBeforeFirst() {
			return this.getCount() == 0 || (this.currentPosition == -1);
		}

		/**
		 * Indicates whether the cursor is pointing after the last position in
		 * the result set.
		 * <p>
		 * If result set set is empty, this method will return true.
		 * 
		 * @return <code>true</code> if the cursor is at a position after the
		 *         last position in the result set otherwise <code>false</code>
		 */
		@Override
		public final boolean isAfterLast() {
			return this.getCount() == 0 || this.currentPosition == this.getCount();
		}

		/**
		 * Returns the count of the number of items being iterated over by the
		 * cursor. A value of zero indicates there are no accessible or
		 * selectable items.
		 */
		@Override
		public final int getCount() {
			return this.positions.length;
		}
	}

	protected BaseContentAdapter() {
		// NOP
	}

	@SuppressWarnings("boxing")
	protected BaseContentAdapter(final Parcel in) throws BadParcelableException {
		int version = in.readInt();

		// Only version 1 is accepted; anything else throws. Reads must follow the exact field
		// order of writeToParcel.
		if (version > 0 && version <= 1) {
			this.mIsEditing = in.readByte() == 1;
			this.mIsInverseSelection = in.readByte() == 1;
	
			this.mSingleSelectedId = in.readParcelable(this.getClass().getClassLoader());
	
			int cnt = in.readInt();
			for (int i = 0; i < cnt; i++) {
				((HashSet<ContentId>) this.mMultiSelections).add((ContentId) in.readParcelable(this.getClass().getClassLoader()));
			}
	
			// This is a one-byte presence flag, matching writeToParcel; 1 means a section adapter
			// parcelable follows.
			cnt = in.readByte();
			if (cnt == 1) {
				this.sectionAdapter = (SectionContentAdapter<?>) in.readParcelable(this.getClass().getClassLoader());
			}
		} else {
			throw new BadParcelableException("Invalid Parcel version: " + version);
		}

	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The version is written first and is checked by the Parcel constructor, so a change to
		// the layout must change both.
		final int version = 1;
		dest.writeInt(version);
		dest.writeByte((byte) (this.mIsEditing ? 1 : 0));
		dest.writeByte((byte) (this.mIsInverseSelection ? 1 : 0));
		dest.writeParcelable(this.mSingleSelectedId, flags);

		dest.writeInt(this.mMultiSelections.size());
		for (ContentId id : this.mMultiSelections) {
			dest.writeParcelable(id, flags);
		}

		dest.writeByte((byte) (this.sectionAdapter == null ? 0 : 1));
		if (this.sectionAdapter != null) {
			dest.writeParcelable(this.sectionAdapter, flags);
		}
	}

	@Override
	public synchronized void destroy() {
		// The destroyed flag makes postLoadResult drop any later results until initContext clears it.
		// Pending messages are cancelled before the listeners are cleared.
		this.destroyed = true;
		this.loadTrace = null;

		if (this.mHandler != null) {
			this.mHandler.cancelPending();
		}

		this.close();
		
		if (this.sectionAdapter != null && !this.sectionAdapter.isDestroyed()) {
			this.sectionAdapter.destroy();
		}

		this.lock.lock();
		try {
			this.listeners.clear();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// A load trace still set at finalization is logged.
		if (this.loadTrace != null) {
			log.info("Did not call destroy on a loaded ContentAdapter:\n{}", this.loadTrace);
		}

		super.finalize();
	}

	@Override
	public void loadData() {
		// NOP
	}

	@Override
	public void loadDataSynchronously() {
		// NOP
	}

	public boolean isDestroyed() {
		return this.destroyed;
	}

	@Override
	public void initContext(Context activityContext) {
		this.destroyed = false;
		// The mHandler is recreated only when absent or bound to a different main looper, so
		// messages already queued on the same looper are kept.
		if (this.mHandler == null || this.mHandler.getLooper() != activityContext.getMainLooper()) {
			this.mHandler = new MessageHandler(this, activityContext.getMainLooper());
		}
		if (this.sectionAdapter != null) {
			this.sectionAdapter.initContext(activityContext);
		}
	}

	public void setSectionContentAdapter(SectionContentAdapter<?> sectionAdapter) {
		// The previous adapter's section is cleared before it is replaced. Passing the same
		// instance does nothing.
		if (this.sectionAdapter != sectionAdapter) {
			if (this.sectionAdapter != null) {
				this.sectionAdapter.destroy();
			}
			this.sectionAdapter = sectionAdapter;
		}
	}
	
	@Override
	public SectionContentAdapter<?> getSectionContentAdapter() {
		return this.sectionAdapter;
	}

	/**
	 * One single-thread executor is shared by all adapters, created on first use and again if it
	 * was shut down. Synchronization prevents creating two.
	 */
	protected ExecutorService getExecutor() {
		synchronized (BaseContentAdapter.class) {
			if (scheduledExecutor == null || scheduledExecutor.isShutdown()) {
				scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
			}
			return scheduledExecutor;
		}
	}

	/** @see ContentAdapter#registerListener(ContentAdapterListener, long, long) */
	@Override
	public boolean registerListener(ContentAdapterListener listener, long intervalMillis, long sinceMillis) {
		boolean shouldRefresh = false;
		if (listener != null) {
			ListenerRecord record = null;

			this.lock.lock();
			try {
				for (int i = 0; i < this.listeners.size(); i++) {
					if (this.listeners.get(i).listener == listener) {
						record = this.listeners.get(i);
						break;
					}
				}

				// Only a new listener can produce a refresh. An existing record just gets its
				// interval updated; a notification already queued for it stays queued.
				if (record == null) {
					record = new ListenerRecord(listener);
					this.listeners.add(record);
					shouldRefresh = this.dataSetChangedTime > this.dataLoadedTime && sinceMillis < this.dataSetChangedTime;
				}

				record.intervalMillis = intervalMillis;
			} finally {
				this.lock.unlock();
			}
		}

		return shouldRefresh;
	}

	@Override
	public void deregisterListener(ContentAdapterListener listener) {
		if (listener != null) {
			this.lock.lock();
			try {
				for (int i = 0; i < this.listeners.size(); i++) {
					final ListenerRecord record = this.listeners.get(i);
					if (record.listener == listener) {
						// Removing inside the loop is fine because the loop breaks right after.
						// The record's pending delayed message is dropped with it.
						this.listeners.remove(i);
						if (record.notifyScheduled) {
							this.mHandler.removeMessages(512358, record);
						}
						break;
					}
				}
			} finally {
				this.lock.unlock();
			}
		}
	}

	@Override
	public void pauseDataSetChangedNotifications(ContentAdapterListener listener) {
		if (listener != null) {
			this.lock.lock();
			try {
				for (int i = 0; i < this.listeners.size(); i++) {
					final ListenerRecord record = this.listeners.get(i);
					if (record.listener == listener) {
						// The record is paused, not removed. notifyListenersDataSetChanged skips paused
						// records, but onDataSetInvalidated and onDataLoaded still reach them.
						record.paused = true;
						if (record.notifyScheduled) {
							this.mHandler.removeMessages(512358, record);
							record.notifyScheduled = false;
						}
						break;
					}
				}
			} finally {
				this.lock.unlock();
			}
		}
	}

	@Override
	public boolean resumeDataSetChangedNotifications(ContentAdapterListener listener) {
		boolean shouldRefresh = false;
		if (listener != null) {
			this.lock.lock();
			try {
				for (int i = 0; i < this.listeners.size(); i++) {
					final ListenerRecord record = this.listeners.get(i);
					if (record.listener == listener) {
						if (record.paused) {
							record.paused = false;
							// On resume, a refresh is reported only if a change happened after
							// this listener was last notified and the data changed since the last
							// load.
							shouldRefresh = record.lastNotifyTime < this.dataSetChangedTime && this.isDataChangedSinceLoad();
						}
						break;
					}
				}
			} finally {
				this.lock.unlock();
			}
		}
		return shouldRefresh;
	}

	public boolean isDataChangedSinceLoad() {
		return this.dataSetChangedTime > this.dataLoadedTime;
	}

	private void notifyListenersDataSetInvalidated() {
		// This must run on the handler's looper thread, so initContext must have set the handler first.
		if (Thread.currentThread() != this.mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetInvalidated from main thread.");
		}
		this.lock.lock();
		try {
			// Listeners are called with the lock held. ReentrantLock allows a listener on the same
			// thread to call back into the registration methods.
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).listener.onDataSetInvalidated(this);
			}
		} finally {
			this.lock.unlock();
		}
	}

	private void notifyListenersDataLoaded() {
		if (Thread.currentThread() != this.mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataLoaded from main thread.");
		}
		this.lock.lock();
		try {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).listener.onDataLoaded(this);
			}
		} finally {
			this.lock.unlock();
		}
	}

	private void notifyListenersLoadFailed() {
		this.lock.lock();
		try {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).listener.onLoadFailed(this);
			}
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Queues a data-set-changed notification on the adapter's looper.
	 */
	protected final void postDataSetChangedMessage() {
		if (this.mHandler != null && !this.destroyed) {
			this.mHandler.sendEmptyMessage(512357);
		}
	}

	protected final void notifyListenersDataSetChanged() {
		// listeners notified too recently get a delayed notification instead
		if (Thread.currentThread() != this.mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetChanged from main thread.");
		}
		this.lock.lock();
		try {
			// The change time is stamped before notifying, so isDataChangedSinceLoad is already
			// true inside callbacks.
			this.dataSetChangedTime = System.currentTimeMillis();
			for (int i = 0; i < this.listeners.size(); i++) {
				final ListenerRecord record = this.listeners.get(i);
				if (!record.paused) {
					final long now = System.currentTimeMillis();
					// Each listener is notified at most once per intervalMillis. A listener
					// notified too recently gets one delayed message for the time remaining.
					// Example: lastNotifyTime 1000, interval 500, now 1200 gives a delay of 300
					// ms.
					if (record.lastNotifyTime + record.intervalMillis <= now) {
						record.lastNotifyTime = now;
						record.listener.onDataSetChanged(this);
						// An immediate notification supersedes any delayed one still queued for
						// this record.
						if (record.notifyScheduled) {
							this.mHandler.removeMessages(512358, record);
							record.notifyScheduled = false;
						}
					} else if (!record.notifyScheduled) {
						final Message message = this.mHandler.obtainMessage(512358, record);
						this.mHandler.sendMessageDelayed(message, (record.lastNotifyTime + record.intervalMillis) - now);
						record.notifyScheduled = true;
					}
				}
			}
		} finally {
			this.lock.unlock();
		}
	}

	/** @see ContentAdapter#isEditing() */
	@Override
	public boolean isEditing() {
		return this.mIsEditing;
	}

	public void setIsEditing(boolean enable) {
		if (enable != this.mIsEditing) {
			this.mIsEditing = enable;
			this.mIsInverseSelection = false;
			this.mMultiSelections.clear();
			if (enable) {
				// Toggling choice mode always discards the selection and inversion. Entering it
				// starts an empty index; leaving it drops the index.
				this.positionIndex = new IntVector(20, 20, true, true);
			} else {
				this.positionIndex = null;
			}
		}
	}

	protected abstract T copyId(T id);

	protected abstract T readCurrentIdFromCursor();

	protected final int getLoadToken() {
		return this.loadToken;
	}

	/**
	 * Pre-increment: each new load takes a fresh token, which makes every earlier result stale.
	 */
	protected final int getAndIncrementLoadToken() {
		this.loading = true;
		return ++this.loadToken;
	}

	@Override
	public boolean isLoading() {
		return this.loading;
	}

	protected final boolean isLoadCurrent(Object dataObject) {
		boolean matched = false;
		// Objects that are not a LoadResult never count as current.
		if (dataObject instanceof LoadResult) {
			int loadToken = ((LoadResult) dataObject).token;
			matched = loadToken == this.loadToken;
			if (!matched) {
				log.trace("::hasDataLoadToFinish Updated load token ({}) does not match current load token ({}), returning false. {}", loadToken, this.loadToken, this);
			}
		}
		return matched;
	}

	protected void onLoadStale(Object dataObject) {
		if (dataObject instanceof LoadResult) {
			if (this.sectionAdapter != null) {
				this.sectionAdapter.addSection(((LoadResult) dataObject).sectionData);
			}
		}
	}

	protected void finishDataLoad(Object dataObject) {
		if (dataObject instanceof LoadResult && ((LoadResult) dataObject).token == this.loadToken) {
			this.loading = false;
		}
		if (dataObject != null) {
			// The load time is stamped for any non-null object, even one that is not a LoadResult.
			this.dataLoadedTime = System.currentTimeMillis();
			LoadResult loadResult;
			if (dataObject instanceof LoadResult) {
				loadResult = (LoadResult) dataObject;
				if (this.mIsEditing) {
					// In choice mode the loaded position index replaces the current one, and ids
					// reported as removed leave the selection.
					this.positionIndex = ((LoadResult) dataObject).positionIndex;
					if (loadResult.removedIds != null) {
						for (ContentId removedId : loadResult.removedIds) {
							this.mMultiSelections.remove(removedId);
						}
					}
				}

				// If the current id is unchanged, the position computed with the load is used;
				// otherwise it is looked up again. ObjectUtils.equals treats two nulls as equal.
				if (ObjectUtils.equals(this.mSingleSelectedId, loadResult.contentId)) {
					this.position = loadResult.position;
				} else {
					this.position = this.getRowOfId(this.mSingleSelectedId);
				}
				// Section data consumed by this load is removed from the section adapter.
				if (this.sectionAdapter != null && this.sectionAdapter.containsSection(loadResult.sectionData)) {
					this.sectionAdapter.removeSection(loadResult.sectionData);
				}
			}
		}
	}

	/**
	 * Tells the listeners that the load with this token opened no data.
	 */
	protected final void postLoadFailed(final int token) {
		if (!this.destroyed && this.mHandler != null) {
			this.mHandler.dispatch(this.mHandler.obtainMessage(512359, token, 0));
		}
	}

	protected final void postLoadResult(Object dataObject) {
		// Results posted after the adapter is destroyed are dropped. Otherwise the handler must
		// already exist.
		if (!this.destroyed) {
			final Message message = this.mHandler.obtainMessage(512356);
			message.obj = dataObject;
			this.mHandler.dispatch(message);
		}
	}

	public boolean isRowMultiSelected(final int position) {
		boolean selected = false;
		// If there is no cursor, or nothing is selected in normal mode, this returns false without
		// moving the cursor. Otherwise the cursor is moved as a side effect.
		if (this.mIsEditing && this.isDataLoaded() && (this.mIsInverseSelection || this.mMultiSelections.size() > 0)) {
			this.moveToPosition(position);
			final T id = this.readCurrentIdFromCursor();

			boolean isRealSelected = false;
			if (id != null) {
				isRealSelected = this.mMultiSelections.contains(id);
			}

			// In inverse mode mMultiSelections holds the deselected rows.
			selected = this.mIsInverseSelection ? isRealSelected == false : isRealSelected;
		}
		return selected;
	}

	public boolean isAllSelected() {
		boolean selected = false;
		if (this.mIsEditing) {
			if (this.mIsInverseSelection) {
				// In inverse mode everything is selected when nothing is excluded. In normal mode
				// everything is selected when the selected count equals the row count.
				selected = this.mMultiSelections.size() == 0;
			} else if (this.isDataLoaded() && this.mMultiSelections.size() == this.getCount()) {
				selected = true;
			}
		}
		return selected;
	}

	protected final IntVector buildPositionIndex() {
		// The index is built lazily, only when null. After that, setRowMultiSelected keeps it in step
		// through insert and remove, and setAllRowsMultiSelected empties it rather than dropping it.
		if (this.positionIndex == null) {
			final int selected = this.mMultiSelections.size();
			this.positionIndex = new IntVector(selected, 20, true, true);

			if (selected > 0 && this.moveToFirst()) {
				T id = this.instantiateId();
				int position = 0;

				do {
					id.setValues(this);
					if (this.mMultiSelections.contains(id)) {
						this.positionIndex.append(position);
					}
					position++;
				} while (this.moveToNext() && (this.positionIndex.size() < selected));
			}
		}
		return this.positionIndex;
	}

	@Override
	public int[] getAllSelectedRows() {
		int[] positions = null;
		if (!this.isEditing()) {
			// Outside choice mode the result is the single current position, or empty when there
			// is none.
			positions = this.position >= 0 ? new int[] { this.position } : new int[0];
		} else {
			this.buildPositionIndex();

			if (this.mIsInverseSelection == false) {
				positions = this.positionIndex.toArray();
			} else {
				// collect every row position that is not in the index
				positions = new int[this.getNumRowsMultiSelected()];
				int row = 0;
				int currentPos = 0;
				int i = 0;
				// In inverse mode the result holds every row that is not in the position index.
				// The walk needs the index in ascending order: it advances through the index only
				// when the next indexed row is reached. Example: 5 rows with index {1, 3} gives
				// length 5 - 2 = 3 and positions {0, 2, 4}.
				while (i < positions.length) {
					if (currentPos < this.positionIndex.size() && this.positionIndex.get(currentPos) == row) {
						currentPos++;
					} else {
						positions[i] = row;
						i++;
					}
					row++;
				}
			}
		}
		return positions;
	}

	/**
	 * Finds the positions of the content identified by the specified ids.
	 * @param ids the set of ids whose positions to find. 
	 * @return positions for all ids; ids that are not found map to -1.
	 */
	@Override
	public HashMap<T, Integer> getIdIndexes(final Set<T> ids) {
		HashMap<T, Integer> map = new HashMap<T, Integer>(ids.size());

		boolean setNegative = true;
		// With no cursor, or an empty one, every id maps to -1. Otherwise scanning stops as soon
		// as every id has been found.
		if (this.isDataLoaded() && this.moveToFirst()) {
			setNegative = false;
			
			T id = this.instantiateId();
			int position = 0;
			do {
				// One id instance is rebound to each row rather than allocated per row.
				id.setValues(this);
				if (ids.contains(id)) {
					map.put(this.copyId(id), position);
				}

				position++;
			} while (map.size() < ids.size() && this.moveToNext());
			
			if (map.size() < ids.size()) {
				final Integer NEGATIVE = Integer.valueOf(-1);
				for (T namspaceId : ids) {
					if (!map.containsKey(namspaceId)) {
						map.put(this.copyId(namspaceId), NEGATIVE);
					}
				}
			}
		}
		
		if (setNegative) {
			final Integer NEGATIVE = Integer.valueOf(-1);
			for (T namspaceId : ids) {
				map.put(this.copyId(namspaceId), NEGATIVE);
			}
		}

		return map;
	}

	/** @see ContentAdapter#getNumRowsMultiSelected() */
	@Override
	public int getNumRowsMultiSelected() {
		int sectionIndex = 0;
		if (this.mIsEditing) {
			sectionIndex = this.mMultiSelections.size();
			if (this.mIsInverseSelection) {
				// In inverse mode the count is rows minus exclusions. Example: 10 rows with 3 ids
				// gives 7.
				sectionIndex = this.getCount() - sectionIndex;
			}
		}
		return sectionIndex;
	}

	@Override
	public int getSingleSelectedRow() {
		return this.position;
	}

	public void setRowMultiSelected(int position, boolean value) {
		if (this.mIsEditing && this.isDataLoaded()) {
			// In inverse mode, selecting a row removes its id from the set. The index is updated
			// only if it has been built.
			final boolean select = this.mIsInverseSelection ? (value == false) : value;
			
			this.moveToPosition(position);
			T id = this.readCurrentIdFromCursor();

			if (id != null) {
				if (select) {
					if (!this.mMultiSelections.contains(id)) {
						this.mMultiSelections.add(id);
						if (this.positionIndex != null) {
							this.positionIndex.insert(position);
						}
					}
				} else if (this.mMultiSelections.contains(id)) {
					this.mMultiSelections.remove(id);
					if (this.positionIndex != null) {
						this.positionIndex.remove(position);
					}
				}
			}
		}
	}

	public void setAllRowsMultiSelected(boolean inverse) {
		if (this.mIsEditing) {
			// Changing inversion discards the selection. The index is emptied but kept, so it
			// stays consistent with the empty set.
			this.mMultiSelections.clear();
			if (this.positionIndex != null) {
				this.positionIndex.clear();
			}
			this.mIsInverseSelection = inverse;
		}
	}

	@Override
	@Deprecated
	public boolean requery() {
		return false; // not implemented
	}

	@Override
	public void close() {
		if (this.sectionAdapter != null) {
			if (!this.sectionAdapter.isClosed()) {
				this.sectionAdapter.close();
			}
		}
		// Position is always reset, even without a section adapter.
		this.position = -1;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	@Override
	public void setExtras(Bundle extras) {
		// NOP: getExtras always returns null
	}

	@Override
	public T getSingleSelectedId() {
		return this.mSingleSelectedId == null ? null : this.copyId(this.mSingleSelectedId);
	}

	public void setSingleSelectedId(T id) {
		if (id != null) {
			// The id is canonicalized before it is stored. When the row is found, mSingleSelectedId is
			// replaced by the id read from that row.
			id = this.copyId(id);
		}
		this.mSingleSelectedId = id;
		if (id == null) {
			this.position = -1;
		} else if (this.isDataLoaded()) {
			this.position = this.getRowOfId(id);
			if (this.position >= 0) {
				this.moveToPosition(this.position);
				this.mSingleSelectedId = this.readCurrentIdFromCursor();
			}
		}
	}

	@Override
	public void setSingleSelectedRow(int sectionIndex) {
		// State changes only when the move succeeds.
		if (this.moveToPosition(sectionIndex)) {
			this.mSingleSelectedId = this.readCurrentIdFromCursor();
			this.position = sectionIndex;
		}
	}

	@Override
	public Cursor getSelectionCursor() {
		// Each call returns a new wrapper holding the positions as they are at that moment.
		return new PositionMappingCursor(this);
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

}
