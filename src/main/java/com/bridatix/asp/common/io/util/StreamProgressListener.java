package com.bridatix.asp.common.io.util;

/**
 * Told how many bytes a stream moved since the last call (negative to take back a count).
 */
public interface StreamProgressListener {
    void bytesTransferred(long n);
}
