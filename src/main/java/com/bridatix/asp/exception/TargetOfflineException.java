package com.bridatix.asp.exception;

/**
 * The device a transfer goes to is not reachable.
 */
public class TargetOfflineException extends Exception {
    private static final long serialVersionUID = 1L;

    public TargetOfflineException(String message) {
        super(message);
    }
}
