/*
 * The contract a cloud storage provider implements, together with the intent action names and
 * extra keys used for provider configuration, OAuth 1 browser launches, sign-up and authentication
 * results. Setters inject the context, app delegate, gateway helper, data model, content resolver
 * and cloud device. Other methods cover browsing, thumbnails, fetching files, uploads, deletion,
 * sign-up and sync. The enums give the result and failure values that implementations and
 * listeners exchange.
 */
package com.bridatix.asp.cloudstorage.api.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface CloudStorageSync {
    /**
     * Action for provider configuration; the country code travels under the "countryCode" key,
     * with "JP" as the one named value.
     */
    public static final String PROVIDER_CONFIGURATION = "com.bridatix.asp.syn.PROVIDER_CONFIGURATION";
    public static final String PROVIDER_CONFIGURATION_COUNTRY_CODE = "countryCode";
    public static final String PROVIDER_CONFIGURATION_COUNTRY_CODE_JAPAN = "JP";
    /**
     * These two use a "com.fluent.asp.syn" prefix, unlike the other actions, so senders and
     * receivers must use these exact strings.
     */
    public static final String UI_STATE = "com.fluent.asp.syn.UI_STATE";
    public static final String UI_STATE_CAN_LAUNCH_OAUTH = "com.fluent.asp.syn.CAN_LAUNCH_OAUTH";
    public static final String OAUTH1_URI = "OAUTH1_URI";
    public static final String OAUTH1_CALLBACK_FILTER = "OAUTH1_CALLBACK_FILTER";
    public static final String ASP_OAUTH_CALLBACK_KEYWORD = "aspoauth";
    public static final String OAUTH1_RESPONSE_URI = "OAUTH1_RESPONSE_URI";
    public static final String OAUTH1_CLEAR_CACHE = "OAUTH1_CLEAR_CACHE";
    /**
     * OAuth 1 actions; the OAUTH1_* strings above are the extra keys that go with them.
     */
    public static final String CLOUD_LAUNCH_OAUTH1_BROWSER = "com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER";
    public static final String CLOUD_OAUTH1_RESPONSE = "com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE";
    public static final String CLOUD_SIGNUP_FAILED = "com.bridatix.asp.sync.CLOUD_SIGNUP_FAILED";
    public static final String CLOUD_AUTHENTICATION_SUCCESS = "com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS";
    public static final String CLOUD_AUTHENTICATION_UNKNOWN = "com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN";
    public static final String CLOUD_AUTHENTICATION_FAILURE = "com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE";
    /**
     * Extra key for the error code that accompanies an authentication failure.
     */
    public static final String CLOUD_AUTHENTICATION_FAILURE_ERROR_CODE = "errorCode";
    public static final String SIGNUP_FAILURE_TYPE = "signup_failure_type";
    public static final String CLOUD_AUTHENTICATION_FAILURE_EMAIL_NOT_VERIFIED = "EmailNotVerified";
    public static final String CLOUD_SIGNUP_SUCCESS = "com.bridatix.asp.sync.CLOUD_SIGNUP_SUCCESS";
    public static final String CLOUD_SIGNIN = "com.bridatix.asp.sync.CLOUD_SIGNIN";

    public static final String SIGNIN_ERROR_KEY = "com.bridatix.asp.sync.SIGNIN_ERROR_KEY";

    /**
     * Returned by upload; OTHER covers any failure not named here.
     */
    public static enum UploadResult {
        OK,
        NOT_AUTHORIZED,
        OUT_OF_SPACE,
        TOO_LARGE,
        CANT_CREATE_ARTIST_DIRECTORY,
        CANT_CREATE_ALBUM_DIRECTORY,
        OTHER
    }

    public static enum AuthType {
        NONE,
        USER_PASSWORD,
        OAUTH10,
        OAUTH20
    }

    /**
     * Unlike the other enums, these constants are in mixed case, so their name() strings differ in
     * form.
     */
    public static enum SignupFailures {
        AccountAlreadyExists,
        AccountIsNotActivated,
        InvalidID,
        InvalidPassword
    }

    public enum SignInFailure {
        INVALID_USERNAME_OR_PASSWORD,
        AUTH_LIMIT,
        ACCOUNT_NOT_ACTIVATED,
        OTHER_FAILURE
    }

    /**
     * Because it is a static final int literal, callers compile the value 24 into their own code.
     */
    public static final int CLOUD_INTERFACE_VERSION = 24;

    int getVersion();

    void init();

    void reset();

    void setApplicationContext(final Context appContext);

    void setStorageAppDelegate(final CloudStorageAppDelegate storageAppDelegate);

    void setStorageGatewayHelper(final StorageGatewayHelper sgwHelper);

    /**
     * The path overload can block and fail with IO errors; the no-argument overload declares no
     * checked exceptions.
     */
    ASPFileBrowser<?> getCloudStorageFileBrowser(String dbPathLeftTrimmed) throws InterruptedException, IOException;

    ASPFileBrowser<?> getCloudStorageFileBrowser();

    IntentFilter[] getIntentFilters();

    /**
     * Images can be requested at a size set beforehand through setPreferredThumbnailSize.
     */
    InputStream getThumbnail(ImageInfo info) throws FileNotFoundException;

    void onReceive(Context context, Intent intent);

    void sync();

    /**
     * getFile has six overloads. They cover three ways to address a file: a gateway sub-path, a
     * device id with a relative path and a sub-path, or an ASPFile. Each way comes with and
     * without a user agent string.
     */
    CloudStreamInfo getFile(String storageGatewaySubPath) throws FileNotFoundException;

    CloudStreamInfo getFile(String storageGatewaySubPath, String userAgent) throws FileNotFoundException;

    /**
     * Tells callers whether partial byte-range reads are available from the CloudStreamInfo that
     * getFile returns.
     */
    boolean isRangeDownloadSupported();

    /**
     * Reports success as a boolean rather than throwing.
     */
    boolean deleteFile(int deviceId, String deviceRelativePath, String storageGatewaySubPathOfFile);

    StorageGatewayHelper.SignupResults signup(String username, String password);

    /**
     * Resolves a gateway file id either from device id and paths or from an ASPFile; both forms
     * throw FileNotFoundException when no file is found.
     */
    String getStorageGatewayFileId(int deviceId, String deviceRelativePath, String zzzFilePath) throws FileNotFoundException;

    void setDataModel(final CloudDataModel dataModel);

    void setContentProvider(final ContentResolver contentResolver);

    void setCloudDevice(final CloudDevice aspCloudDevice);

    CloudStreamInfo getFile(int deviceId, String deviceRelativePath, String storageGatewaySubPathOfFile, String userAgent) throws FileNotFoundException;

    boolean supportSignUp();

    AuthType getAuthType();

    /**
     * startUploadBatch and endUploadBatch are a pair meant to bracket a run of upload calls.
     */
    void startUploadBatch();

    void endUploadBatch();

    /**
     * Size limit in bytes as a long; UploadResult.TOO_LARGE is the matching upload outcome.
     */
    long getMaximumFileSize();

    /**
     * Reports its outcome as an UploadResult instead of throwing; progress is reported through the
     * given listener.
     */
    UploadResult upload(CloudDevice cloudDevice, File file, int mediaType, String contentType, String title, String folder, StreamProgressListener progressListener);

    boolean finishedDeleteGroup();

    CloudStreamInfo getFile(int deviceId, String deviceRelativePath, String storageGatewaySubPathOfFile) throws FileNotFoundException;

    CloudStreamInfo getFile(ASPFile file, String userAgent) throws FileNotFoundException;

    CloudStreamInfo getFile(ASPFile file) throws FileNotFoundException;

    String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException;

    void setPreferredThumbnailSize(int preferredWidth, int preferredHeight);
}
