package com.bridatix.asp.cloud;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;

/**
 * Signs cloud storage accounts out: on the user's request, and when a plugin reports that its
 * account's token was refused (then hasTokenError() stays true until an account signs out).
 */
public class CloudLogoutService implements StorageGatewayHelper {

    private static volatile boolean tokenError;

    public static boolean hasTokenError() {
        return tokenError;
    }

    public void logout(String storageType) {
        CloudServiceManager manager = ServiceLocator.get(CloudServiceManager.class);
        SignInInfo info = manager == null ? null : manager.getSignInInfo(storageType);
        if (info != null) {
            info.setSignedIn(false);
            manager.saveSignInInfo(info);
        }
        tokenError = false;
    }

    @Override
    public void onTokenError(String storageType) {
        tokenError = true;
    }
}
