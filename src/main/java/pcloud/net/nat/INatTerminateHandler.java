package pcloud.net.nat;

/**
 * 
 * A handler for terminated status.
 *
 */
public interface INatTerminateHandler {

	/**
	 * Called on termination; returns a status code.
	 */
	public int onTerminated();
}
