/*
 * Process-wide singleton of mutable UI flags and content-resume state, created once through the
 * holder idiom on the first getInstance call. Most fields are public and unsynchronized, so
 * callers read and write them directly or through the few accessors. reset returns every public
 * field to its initial value but leaves the private sign-in flag as it is.
 */
package com.bridatix.asp.datamodel;

import android.content.res.Configuration;

public class UIContext {
    /**
     * Sentinel for mLocalContentToResumeId meaning no local content is waiting to be resumed;
     * reset restores it.
     */
    public static final int NO_CONTENT_TO_RESUME = -1;

    public boolean mRegisteredTvIsOffScreen = false;
    public boolean mfirstUsePopupDismissed = false;
    public boolean mTutorialHomePopupDismissed = false;
    public boolean mTutorialContentsPopupDismissed = false;
    public boolean mSamsungTVNearPopupSeen = false;
    public boolean mDeviceListFullStatus = false;
    public boolean mTimeDiffAlertSeen = false;
    public boolean mDisplayedNotifications = false;
    public boolean mDisplayedUpdateApk = false;
    public boolean mReleaseLockSetting = false;
    public boolean mReopenIntro = false;
    public boolean mPasswordIsLocking = false;
    public boolean mIntentForAvoidLandscapeError = false;
    public boolean mLocaleChanged = false;
    public boolean mIsHomekeyPressed = false;
    public boolean mLaunchingWithLandingPageHome = false;
    /**
     * Paired with mLocalContentToResumePosition; the position matters only while the id differs
     * from NO_CONTENT_TO_RESUME.
     */
    public int mLocalContentToResumeId = NO_CONTENT_TO_RESUME;
    public int mLocalContentToResumePosition = 0;
    /**
     * Holds a Configuration orientation constant, starting at ORIENTATION_UNDEFINED until a value
     * is stored.
     */
    public int mLastConfiguration = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Reached only through its setter and getter, and not cleared by reset, so it survives a
     * UI-state reset.
     */
    private boolean userInitiatedSignin = false;

    /**
     * Private so the only instance is the one InstanceHolder creates.
     */
    private UIContext() {
    }

    /**
     * The JVM initializes InstanceHolder once on first access, so concurrent first calls still get
     * the same instance.
     */
    public static UIContext getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Resets every public field; userInitiatedSignin keeps its value.
     */
    public void reset() {
        mRegisteredTvIsOffScreen = false;
        mfirstUsePopupDismissed = false;
        mTutorialHomePopupDismissed = false;
        mTutorialContentsPopupDismissed = false;
        mSamsungTVNearPopupSeen = false;
        mDeviceListFullStatus = false;
        mTimeDiffAlertSeen = false;
        mDisplayedNotifications = false;
        mDisplayedUpdateApk = false;
        mReleaseLockSetting = false;
        mReopenIntro = false;
        mPasswordIsLocking = false;
        mLaunchingWithLandingPageHome = false;
        mIntentForAvoidLandscapeError = false;
        mLocaleChanged =false;
        mIsHomekeyPressed = false;
        mLocalContentToResumeId = NO_CONTENT_TO_RESUME;
        mLocalContentToResumePosition = 0;
        mLastConfiguration = Configuration.ORIENTATION_UNDEFINED;
    }

    public void setUserInitiatedSignIn(boolean isUserInitiatedSignin) {
        userInitiatedSignin = isUserInitiatedSignin;
    }

    public boolean isUserInitiatedSignin() {
        return userInitiatedSignin;
    }


    /**
     * setDeviceListFullStatus, clearDeviceListFullStatus and isDeviceListFullStatus all act on the
     * public mDeviceListFullStatus, which reset also clears.
     */
    public void setDeviceListFullStatus() {
        mDeviceListFullStatus = true;
    }

    public void clearDeviceListFullStatus() {
        mDeviceListFullStatus = false;
    }

    public boolean isDeviceListFullStatus() {
        return mDeviceListFullStatus;
    }

    public boolean didShowNotification() {
        return mDisplayedNotifications;
    }

    public void setDisplayedNotification(boolean wasDisplayed) {
        mDisplayedNotifications = wasDisplayed;
    }

    public boolean didShowUpdateApk() {
        return mDisplayedUpdateApk;
    }

    public void setDisplayedUpdateApk(boolean wasDisplayed) {
        mDisplayedUpdateApk = wasDisplayed;
    }

    /**
     * Loaded only when getInstance first reads sInstance, which delays creation until then.
     */
    private static class InstanceHolder {
        public static final UIContext sInstance = new UIContext();
    }
}
