/*
 * Stand-in for the SStream content SDK's sstream.lib.InvalidStoryItemException (the magazine app's
 * story library; not available).
 */
package sstream.lib;

public class InvalidStoryItemException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidStoryItemException(String message) {
		super(message);
	}
}
