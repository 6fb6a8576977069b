/*
 * A LinkedBlockingQueue of connections that also keeps its own element counter, guarded by a
 * separate lock, and a timestamp set on demand. The counter changes only through the explicit
 * increase and decrease methods and clear(), so callers must pair those calls with their own queue
 * operations.
 */
package pcloud.net.nat;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * Specialized linked blocking queue to store connection. 
 * 
 *
 */
public class ConnectionLinkedBlockingQueue<T> extends LinkedBlockingQueue<T> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Offer, poll and take do not update this counter, so it can differ from size().
	 */
	private int elementCount = 0;
	
	private final Object lockObj = new Object();
	
	/**
	 * Zero until setTimeEpoch stores the current wall-clock time in milliseconds.
	 */
	private long timeEpoch;

	public ConnectionLinkedBlockingQueue(){
		super();
		this.timeEpoch = 0;
	}
	
	public int getElementAmount(){
		synchronized (lockObj) {
			return this.elementCount;
		}
	}
	
	public synchronized void increateElementAmount(){
		synchronized (lockObj) {
			this.elementCount++;
		}
	}
	
	public synchronized void decreaseElementAmount(){
		synchronized (lockObj) {
			this.elementCount--;
		}
	}

	public long getTimeEpoch() {
		return this.timeEpoch;
	}

	public void setTimeEpoch() {
		this.timeEpoch = System.currentTimeMillis();
	}

	@Override
	public void clear() {
		super.clear();
		// Resets the counter together with the contents, so a cleared queue reports zero.
		synchronized(lockObj){
			this.elementCount = 0;
		}
	}

}
