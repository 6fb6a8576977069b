/*
 * Uploads a batch of UploadItems to one target device, choosing the route in upload() from the
 * device's transport type and physical type. Web storage goes through the device's
 * CloudStorageSync plugin, and the auto-upload route sends one HTTP PUT per file. The server route
 * sends every file in one multipart POST, which can resume from what the server reports as already
 * received. Items must be added with addItem before upload(). The progress listener is told about
 * every item's bytes, including skipped ones, while the upload listener, on the web storage and
 * server routes, hears only of files actually transmitted.
 */
package com.bridatix.asp.filetransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.connectivity.DeviceOnlineChecker;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.io.util.ProgressUpdatingFileEntity;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.exception.TargetOfflineException;
import com.bridatix.asp.filetransfer.multipart.MultipartFormEntity;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;
import com.bridatix.asp.nts.NTSUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.android.safe.SecSecureFileTransferClientUnitJNI;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class FileUploader {
    private static final String TAG = "mfl_" + FileUploader.class.getSimpleName();
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    private final List<UploadItem> uploadItems = new ArrayList<UploadItem>();
    private final Device device;
    private final boolean autoArchive;
    private final StreamProgressListener progressListener;
    private final UploadListener uploadListener;
    /**
     * Number of added items whose counted flag was false; sent as the files parameter when the
     * server session is not resumed.
     */
    private int countedFiles;
    /**
     * Identifies the server-side save session in both the resume query and the POST.
     */
    private final String sessionId;
    private final boolean personal;
    private final boolean digitalSecure;

    public FileUploader(Device device, boolean autoArchive, StreamProgressListener progressListener, UploadListener uploadListener,
        String sessionId, boolean personal, boolean digitalSecure) {
        this.device = device;
        this.autoArchive = autoArchive;
        this.progressListener = progressListener;
        this.uploadListener = uploadListener;
        this.sessionId = sessionId;
        this.personal = personal;
        this.digitalSecure = digitalSecure;
    }

    public final void addItem(UploadItem item) {
        uploadItems.add(item);
        if (!item.counted) {
            countedFiles++;
        }
    }

    public final void upload() throws Exception {
        switch (device.getDeviceTransportType()) {
            case SLINK:
                // Auto archive to SPC or PC targets uses the multipart save endpoint only when the
                // device reports auto-archive support; otherwise it uses the per-file auto-upload
                // PUT.
                if (autoArchive && (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC) || device.isDevicePhysicalType(SlinkDevicePhysicalType.PC))) {
                    if (device.isSupportsAutoArchive()) {
                        uploadToServer();
                    } else {
                        autoUpload();
                    }
                } else if (autoArchive && device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
                    // Blu-ray auto archive waits 3 s before the same server upload; an interrupt
                    // simply ends the wait early.
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                    uploadToServer();
                } else {
                    uploadToServer();
                }
                break;

            case WEB_STORAGE:
                uploadToWebStorage();
                break;

            // Any transport other than SLINK and WEB_STORAGE ends here with a RuntimeException.
            default:
                throw new RuntimeException("Upload not supported for device " + device);
        }
    }

    private void uploadToWebStorage() throws Exception {
        // Plugins are keyed by the device id as a string, and a missing plugin aborts before any
        // batch is opened.
        final CloudStorageSync storage = ServiceLocator.get(CloudDeviceStorageMap.class).getPlugins().get(String.valueOf(device.getId()));
        if (null == storage) {
            throw new IllegalStateException("Device does not exist: " + device);
        }

        try {
            // endUploadBatch in the finally block closes the batch even when an item fails; the
            // first failure stops the remaining items.
            storage.startUploadBatch();

            for (final UploadItem item : uploadItems) {
                if (item.alreadySent) {
                    // Items already sent still add their full length to progress, so progress
                    // covers the whole batch.
                    progressListener.bytesTransferred(item.file.length());
                } else {
                    final CloudStorageSync.UploadResult result = storage.upload(device, item.file, item.mediaType, item.contentType, item.title,
                        item.folder, progressListener);
                    if (result != CloudStorageSync.UploadResult.OK) {
                        // TOO_LARGE gets its own exception type so callers can tell it apart;
                        // every other non-OK result becomes a plain Exception naming the result.
                        if (result == CloudStorageSync.UploadResult.TOO_LARGE) {
                            throw new StorageUploadFileTooLargeException();
                        }
                        throw new Exception("web storage upload failed: " + result);
                    }

                    if (uploadListener != null) {
                        uploadListener.onUploaded(item);
                    }
                }
            }
        } finally {
            storage.endUploadBatch();
        }
    }

    public static class StorageUploadFileTooLargeException extends Exception {
        private static final long serialVersionUID = 8539180568086602460L;
    };

    private void autoUpload() throws Exception {
        final DeviceOnlineChecker deviceOnlineChecker = ServiceLocator.get(DeviceOnlineChecker.class);
        // Fails only when the device has no presence and the online checker also reports it
        // offline; either signal alone lets the upload proceed.
        if (!device.isPresence() && !deviceOnlineChecker.isOnline(device)) {
            throw new TargetOfflineException("Aborting auto upload since target device is offline");
        }

        final NTSUtils ntsUtils = ServiceLocator.get(NTSUtils.class);
        for (final UploadItem item : uploadItems) {

            if (item.alreadySent) {
                progressListener.bytesTransferred(item.file.length());
            } else {

                final File file = item.file;
                final String contentType = item.contentType;
                String targetContentDirectory = null;

                // The file name is URL-encoded for the query string; the date folder needs no
                // encoding, because the yyyy-MM-dd pattern in the US locale yields only digits and
                // hyphens.
                final String fileName = URLEncoder.encode(file.getName(), "UTF-8");
                final DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // The target folder is named after the file's last-modified day, formatted in the
                // default time zone.
                targetContentDirectory = format.format(new Date(file.lastModified()));

                SharedPreferences settings = ServiceLocator.get(ASPApplication.class).getSharedPreferences(
                    "asp_pref_15",
                    Context.MODE_PRIVATE);

                // The personal flag applies only to SPC targets and only when the stored
                // preference is on; the preference defaults to off.
                final boolean isPersonal = device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)
                    && settings.getBoolean("auto_upload_homesync_folder_personal", false);

                final String urlPath = "/api/pCloud/transfer/autoUpload?fileName=" + fileName + "&path=" + targetContentDirectory
                    + (isPersonal ? "&isPersonal=true" : "");

                // Returning false disables HttpClient's automatic retries, so a failed PUT is not
                // resent.
                final HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

                    @Override
                    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                        return false;
                    }
                };
                final HttpPut httpPut = new HttpPut(ntsUtils.buildNtsUrl(urlPath));
                httpPut.setEntity(new ProgressUpdatingFileEntity(file, contentType, progressListener));
                ntsUtils.executeJSONRequest(httpPut, device, retryHandler);
            }
        }
    }

    private void uploadToServer() throws Exception {
        String currentTab = "FILE";
        // The tab comes from the first item only, so uploadItems must not be empty. MediaStore
        // image, audio and video map to PHOTO, MUSIC and VIDEO; 13 and 14 also map to VIDEO, 15
        // maps to DOC, and anything else stays FILE.
        switch (uploadItems.get(0).mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                currentTab = "PHOTO";
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                currentTab = "MUSIC";
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
            case 13:
            case 14:
                currentTab = "VIDEO";
                break;
            case 15:
                currentTab = "DOC";
                break;
            default:
                break;
        }

        final NTSUtils ntsUtils = ServiceLocator.get(NTSUtils.class);
        String srcDeviceName = "";

        // The source name is the currently selected device's display name, URL-encoded, or empty
        // when no device is selected or it has no display name.
        IDevice activeDevice = DataModel.getInstance().getCurrentDevice();

        if ((activeDevice != null) && StringUtils.isNotEmpty(activeDevice.getDisplayName())) {
            srcDeviceName = URLEncoder.encode(activeDevice.getDisplayName(), "UTF-8");
        }

        // The control device is this phone, which runs the transfer.
        final String controlDeviceName = URLEncoder.encode(StringUtils.defaultString(DataModel.getInstance().getLocalDevice().getDisplayName()), "UTF-8");

        String dstDeviceName = "";
        if (StringUtils.isNotEmpty(device.getDisplayName())) {
            dstDeviceName = URLEncoder.encode(device.getDisplayName(), "UTF-8");
        }

        String urlPath = "";
        long uploadedBytes = 0;
        int uploadedIndex = 0;
        try {
            // Blu-ray targets skip the resume query and always start from zero. Other targets read
            // the server's saved byte count and file index for this session, each defaulting to 0
            // when absent; any error from the query is swallowed, which also leads to a fresh
            // start.
            if (device.getDevicePhysicalType() != SlinkDevicePhysicalType.BLURAY) {
                final String key = "currentBytesSent";
                final String idx = "indexOfFile";
                final JSONObject json = ntsUtils.executeJSONGetRequest(device, "/api/pCloud/transfer/save/sessions/" + sessionId + (personal ? "?isPersonal=true" : ""));
                uploadedBytes = json.optLong(key, 0);
                uploadedIndex = json.optInt(idx, 0);
            }
        } catch (Exception e) {
        }
        // Either a nonzero byte count or a nonzero file index counts as resuming, and a resumed
        // request omits the files count.
        boolean resume = (uploadedBytes > 0 || uploadedIndex > 0) ? true : false;
        String path = null;
        // Auto archive sends the first file's last-modified day as the folder for the whole batch.
        if (autoArchive) {
            File file = uploadItems.get(0).file;
            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            path = format.format(new Date(file.lastModified()));
        }
        urlPath = "/api/pCloud/transfer/save?sessionId=" + sessionId + (resume ? "" : "&files=" + countedFiles) + (personal ? "&isPersonal=true"
            : "") + (digitalSecure ? "&isDigitalSecure=TRUE"
            : "") + "&currentTab=" + currentTab + "&sName=" + srcDeviceName + "&cName=" + controlDeviceName + "&tName=" + dstDeviceName + "&deviceProgress=VISIBLE"
            + (autoArchive ? "&isAutoArchive=true" : "") + (autoArchive ? ("&path=" + path) : "");

        final HttpPost httpPost = new HttpPost(ntsUtils.buildNtsUrl(urlPath));

        final MultipartFormEntity entity = new MultipartFormEntity(HttpMultipartMode.STRICT, Charset.forName("UTF-8"));

        // Temporary encryption directories collected here are deleted in the finally block whether
        // or not the request succeeds.
        final Set<File> filesToClean = new HashSet<File>();

        File file = null;
        try {
            for (int i = 0; i < uploadItems.size(); i++) {
                final UploadItem item = uploadItems.get(i);
                final File targetFile = item.file;

                if (digitalSecure) {
                    // Each item gets its own cache subdirectory by index, so encrypted copies with
                    // the same file name do not overwrite each other; any older copy is deleted
                    // first.
                    final File dir = new File(ServiceLocator.get(ASPApplication.class).getCacheDir(), "secure_upload_" + i);
                    dir.mkdirs();
                    file = new File(dir, targetFile.getName());
                    FileUtils.deleteQuietly(file);
                    IDevice Device = DataModel.getInstance().getCurrentDevice();
                    // Encryption is keyed to the current device's unique id, and any result other
                    // than 0 aborts the whole upload.
                    int result = SecSecureFileTransferClientUnitJNI.getInstance().EncryptSecureData(targetFile.getAbsolutePath(), file.getAbsolutePath(),
                        Device.getUniqueId());
                    if (result != 0) {
                        throw new RuntimeException(
                            "Got failure code " + result + " when trying to encrypt " + targetFile + " for secure transfer");
                    }
                    filesToClean.add(dir);
                } else {
                    file = targetFile;
                }

                // Items below the server's saved index are not sent but add their full length to
                // progress. For example, with index 2 and 400 saved bytes on three items, items 0
                // and 1 are skipped, item 2 resumes at byte 400, and any later item is sent whole.
                if (uploadedIndex > i) {
                    progressListener.bytesTransferred(file.length());
                } else {
                    final FormBodyPart part;
                    if (uploadedBytes > 0) {
                        progressListener.bytesTransferred(uploadedBytes);
                        final ContentBody body = new ProgressContentBody(item, progressListener, new ResumableFileBody(file, item.contentType, uploadedBytes));
                        final long fileSize = file.length();
                        // The range covers the rest of the file: for a 1000-byte file with 400
                        // bytes saved, bytes 400 to 999 of 1000. Resetting uploadedBytes
                        // afterwards keeps later files from being treated as partial.
                        part = new RangeFormBodyPart("file", body, uploadedBytes, fileSize - 1, fileSize);
                        uploadedBytes = 0;
                    } else {
                        final FileBody body = new FileBody(file, item.contentType);
                        final ContentBody progressBody = new ProgressContentBody(item, progressListener, body);
                        part = new FormBodyPart("file", progressBody);
                    }
                    // File-Index carries the item's position in the full list, so a resumed
                    // request keeps the original numbering; Content-Length repeats the wrapped
                    // body's length.
                    part.addField("File-Index", String.valueOf(i));
                    part.addField("Content-Length", "" + part.getBody().getContentLength());
                    entity.addPart(part);
                }
            }
            httpPost.setEntity(entity);

            final HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
                @Override
                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    return false;
                }
            };

            // Sent once with retries disabled, the same as the auto-upload PUT.
            ntsUtils.executeJSONRequest(httpPost, device, retryHandler);
        } finally {
            for (File fileToClean : filesToClean) {
                FileUtils.deleteQuietly(fileToClean);
            }
        }
    }

    /**
     * Wraps a part's body to report bytes as they are written and to notify the enclosing
     * uploader's listener when the part is done; every other property is delegated to the wrapped
     * body.
     */
    private final class ProgressContentBody extends AbstractContentBody {
        private final UploadItem uploadItem;
        private final StreamProgressListener progressListener;

        private final ContentBody body;

        public ProgressContentBody(UploadItem upge, StreamProgressListener progressListener, ContentBody body) {
            super(upge.contentType);
            this.uploadItem = upge;
            this.progressListener = progressListener;
            this.body = body;
        }

        @Override
        public final String getFilename() {
            return body.getFilename();
        }

        @Override
        public final void writeTo(OutputStream out) throws IOException {
            // Output is capped at the body's reported content length, and progress counts what
            // passes through the cap; onUploaded fires only if writeTo returns without throwing.
            body.writeTo(new ProgressUpdatingOutputStream(
                new LengthLimitedOutputStream(out, body.getContentLength()),
                progressListener));

            if (uploadListener != null) {
                uploadListener.onUploaded(uploadItem);
            }
        }

        @Override
        public final String getCharset() {
            return body.getCharset();
        }

        @Override
        public final String getTransferEncoding() {
            return body.getTransferEncoding();
        }

        @Override
        public final long getContentLength() {
            return body.getContentLength();
        }
    }

    /**
     * Called once per file after its data has been written into the POST or accepted by web
     * storage; the auto-upload route never calls it.
     */
    public static interface UploadListener {
        void onUploaded(UploadItem uploadItem);
    }

    public static final class UploadItem {
        public int id;
        /**
         * When false, addItem counts the item into the files total.
         */
        public boolean counted;
        /**
         * On the web storage and auto-upload routes, the item is skipped but its length is still
         * reported as progress; the server route relies on the server's saved index instead.
         */
        public boolean alreadySent;
        public File file;
        public int mediaType;
        public String contentType;
        public String folder;
        public String title;
    }
}
