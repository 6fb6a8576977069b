package com.bridatix.asp.cloudstorage.api.sync;

/**
 * The app's side of a plugin's account handling: a plugin reports that its account's token was
 * refused, and signup outcomes are reported with SignupResults.
 */
public interface StorageGatewayHelper {

    enum SignupResults {
        RESULT_OK,
        RESULT_DUPLICATE_ID,
        RESULT_INVALID_EMAIL,
        RESULT_OTHER_FAILURE
    }

    /** The account of storageType must sign in again. */
    void onTokenError(String storageType);
}
