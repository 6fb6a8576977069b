/*
 * Stand-in for the cloud storage providers' plugins (CloudStorageSync, the app's plugin contract),
 * which talk to each provider's server. Here the "server" is a folder on this machine: the system
 * property "cloudprovider.FolderCloudStorageSync" (default target/cloud-storage) holds one folder
 * per storage type and, in it, one folder per account, whose password is kept in the file
 * ".password" beside the account's files. Sign-in and sign-up check those accounts, upload copies
 * into the account's folder, sync lists its files into the storage device's rows; sign-in and
 * uploads report the account's used and total bytes on the device.
 */
package cloudprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.MimeType;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FolderCloudStorageSync implements CloudStorageSync {

    private static final String PASSWORD_FILE = ".password";

    private static final ASPMediaStore.UriProvider[] KINDS = { new ASPMediaStore.Images.Media(), new ASPMediaStore.Audio.Media(),
            new ASPMediaStore.Video.Media(), new ASPMediaStore.Documents.Media() };

    private final String storageType;
    private CloudStorageAppDelegate appDelegate;
    private ContentResolver contentResolver;
    private CloudDevice device;

    public FolderCloudStorageSync(String storageType) {
        this.storageType = storageType;
    }

    private File typeDir() {
        return new File(System.getProperty(FolderCloudStorageSync.class.getName(), "target/cloud-storage"), storageType);
    }

    private File accountDir(String account) {
        return new File(typeDir(), account);
    }

    private File accountDir() {
        return accountDir(device.getWebStorageUserId());
    }

    /** The account's files by name, not the dot files beside them. */
    private Map<String, File> accountFiles() {
        final Map<String, File> files = new HashMap<String, File>();
        final File[] listed = accountDir().listFiles();
        if (listed != null) {
            for (File file : listed) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    files.put(file.getName(), file);
                }
            }
        }
        return files;
    }

    @Override
    public int getVersion() {
        return CLOUD_INTERFACE_VERSION;
    }

    @Override
    public void init() {
    }

    /** Holds no session: every call reads the folder again. */
    @Override
    public void reset() {
    }

    @Override
    public void setApplicationContext(Context appContext) {
    }

    @Override
    public void setStorageAppDelegate(CloudStorageAppDelegate storageAppDelegate) {
        this.appDelegate = storageAppDelegate;
    }

    @Override
    public void setStorageGatewayHelper(StorageGatewayHelper sgwHelper) {
    }

    @Override
    public void setDataModel(CloudDataModel dataModel) {
    }

    @Override
    public void setContentProvider(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public void setCloudDevice(CloudDevice aspCloudDevice) {
        this.device = aspCloudDevice;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.USER_PASSWORD;
    }

    @Override
    public boolean supportSignUp() {
        return true;
    }

    /** The sign-in request (CLOUD_SIGNIN) is answered by the sync the app runs for it. */
    @Override
    public IntentFilter[] getIntentFilters() {
        return new IntentFilter[] { new IntentFilter(CLOUD_SIGNIN) };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    @Override
    public StorageGatewayHelper.SignupResults signup(String username, String password) {
        final File account = accountDir(username);
        StorageGatewayHelper.SignupResults result = StorageGatewayHelper.SignupResults.RESULT_DUPLICATE_ID;
        if (!account.exists()) {
            try {
                Files.createDirectories(account.toPath());
                Files.write(new File(account, PASSWORD_FILE).toPath(), password.getBytes(StandardCharsets.UTF_8));
                result = StorageGatewayHelper.SignupResults.RESULT_OK;
            } catch (IOException e) {
                result = StorageGatewayHelper.SignupResults.RESULT_OTHER_FAILURE;
            }
        }
        appDelegate.sendBroadcastMessage(result == StorageGatewayHelper.SignupResults.RESULT_OK ? new Intent(CLOUD_SIGNUP_SUCCESS)
                : new Intent(CLOUD_SIGNUP_FAILED).putExtra("SIGNUP_RESULT_KEY", result));
        return result;
    }

    /** Signs the device's account in: it must exist in the folder and its password must match. */
    private boolean signIn() {
        boolean valid;
        try {
            final File password = new File(accountDir(), PASSWORD_FILE);
            valid = password.isFile() && device.getWebStoragePw() != null
                    && new String(Files.readAllBytes(password.toPath()), StandardCharsets.UTF_8).equals(device.getWebStoragePw());
        } catch (IOException e) {
            valid = false;
        }
        final Intent result = new Intent(valid ? CLOUD_AUTHENTICATION_SUCCESS : CLOUD_AUTHENTICATION_FAILURE).putExtra("DEVICE_ID_EXTRA_KEY",
                device.getId());
        if (valid) {
            final ContentValues signedIn = new ContentValues();
            signedIn.put("web_storage_is_signed_in_id", 1);
            reportCapacity(signedIn);
            device.setWebStorageSignedIn(true);
        } else {
            result.putExtra(SIGNIN_ERROR_KEY, SignInFailure.INVALID_USERNAME_OR_PASSWORD);
        }
        appDelegate.sendBroadcastMessage(result);
        return valid;
    }

    /**
     * Signs in with the device's account first if it isn't signed in (a device without an account
     * has nothing to sync). Then the account's files become the device's rows: new files are
     * added, changed ones updated, rows of files that are gone removed.
     */
    @Override
    public void sync() {
        // Sync here never reaches a server. A signed-out device with a user id is first signed in
        // from the folder, and a failed sign-in or a missing user id ends the sync with the rows
        // untouched.
        if (!device.isWebStorageSignedIn() && (device.getWebStorageUserId() == null || !signIn())) {
            return;
        }
        final Map<String, File> files = accountFiles();
        for (ASPMediaStore.UriProvider kind : KINDS) {
            final Cursor rows = contentResolver.query(kind.getContentUriForDevice(device.getId()),
                    new String[] { "_id", "source_media_id", "_size", "date_modified" }, null, null, null);
            if (rows == null) {
                continue;
            }
            try {
                while (rows.moveToNext()) {
                    final File file = files.get(rows.getString(1));
                    if (file == null || kindOf(file) != kind.getClass()) {
                        contentResolver.delete(kind.getEntryUri(rows.getLong(0)), null, null);
                    } else {
                        files.remove(file.getName());
                        if (rows.getLong(2) != file.length() || rows.getLong(3) != file.lastModified() / 1000) {
                            contentResolver.update(kind.getEntryUri(rows.getLong(0)), valuesOf(file), null, null);
                        }
                    }
                }
            } finally {
                rows.close();
            }
        }
        for (File file : files.values()) {
            for (ASPMediaStore.UriProvider kind : KINDS) {
                if (kind.getClass() == kindOf(file)) {
                    final ContentValues values = valuesOf(file);
                    values.put("device_id", device.getId());
                    values.put("source_media_id", file.getName());
                    contentResolver.insert(kind.getContentUri(), values);
                }
            }
        }
    }

    /**
     * Reports the account's used bytes (its files, not the dot files) and its total (".capacity" in
     * the storage type's folder, else the folder's disk) on the device and in its row, with the values given.
     */
    private void reportCapacity(ContentValues values) {
        long used = 0;
        for (File file : accountFiles().values()) {
            used += file.length();
        }
        // The total comes from .capacity, or from the local disk holding the folder when that file
        // is absent, zero or unreadable, rather than from a provider's quota. Several accounts on
        // one disk therefore report the same total.
        final long capacity = setting(".capacity");
        final long total = capacity > 0 ? capacity : accountDir().getTotalSpace();
        values.put("web_storage_used_capacity_id", used);
        values.put("web_storage_total_capacity_id", total);
        contentResolver.update(ASPMediaStore.Device.getDeviceEntryUri(device.getId()), values, null, null);
        device.setUsedCapacityInBytes(used);
        device.setCapacityInBytes(total);
    }

    private static String mimeTypeOf(File file) {
        final String name = file.getName();
        final String type = MimeType.EXTENSION_TO_MIME_TYPE_MAP.get(name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US));
        return type == null ? "application/octet-stream" : type;
    }

    private static Class<?> kindOf(File file) {
        final String type = mimeTypeOf(file);
        return type.startsWith("image/") ? ASPMediaStore.Images.Media.class : type.startsWith("audio/") ? ASPMediaStore.Audio.Media.class
                : type.startsWith("video/") ? ASPMediaStore.Video.Media.class : ASPMediaStore.Documents.Media.class;
    }

    private static ContentValues valuesOf(File file) {
        final ContentValues values = new ContentValues();
        final String name = file.getName();
        values.put("_data", "/" + name);
        values.put("_display_name", name);
        values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("mime_type", mimeTypeOf(file));
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("date_added", file.lastModified() / 1000);
        return values;
    }

    /** The provider's limit for one file, kept in the storage type's folder (".maxFileSize"); 0: none. */
    @Override
    public long getMaximumFileSize() {
        return setting(".maxFileSize");
    }

    /** A number kept in the storage type's folder in the file of that name; 0: none. */
    private long setting(String name) {
        final File file = new File(typeDir(), name);
        try {
            return file.isFile() ? Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : 0;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void startUploadBatch() {
    }

    /** The uploaded files reach the device's rows through the next sync; their bytes count at once. */
    @Override
    public void endUploadBatch() {
        reportCapacity(new ContentValues());
        appDelegate.requestSync();
    }

    /**
     * Copies into the account's folder on this machine instead of sending to a server. TOO_LARGE
     * applies only when .maxFileSize is positive, OUT_OF_SPACE compares with the local disk's
     * usable space, a file of the same name is overwritten, and the id and the three string
     * arguments are ignored.
     */
    @Override
    public UploadResult upload(CloudDevice cloudDevice, File file, int id, String s1, String s2, String s3,
            StreamProgressListener progressListener) {
        final File account = accountDir(cloudDevice.getWebStorageUserId());
        if (!cloudDevice.isWebStorageSignedIn() || !account.isDirectory()) {
            return UploadResult.NOT_AUTHORIZED;
        }
        final long max = getMaximumFileSize();
        if (max > 0 && file.length() > max) {
            return UploadResult.TOO_LARGE;
        }
        if (file.length() > account.getUsableSpace()) {
            return UploadResult.OUT_OF_SPACE;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(account, file.getName()))) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                progressListener.bytesTransferred(n);
            }
            return UploadResult.OK;
        } catch (IOException e) {
            return UploadResult.OTHER;
        }
    }

    @Override
    public InputStream getThumbnail(ImageInfo info) throws FileNotFoundException {
        return getFile(info.getSourceMediaId()).getInputStream();
    }

    @Override
    public CloudStreamInfo getFile(String storageGatewaySubPath) throws FileNotFoundException {
        final File file = new File(accountDir(), storageGatewaySubPath);
        return new CloudStreamInfo(new FileInputStream(file), mimeTypeOf(file), file.length());
    }

    @Override
    public CloudStreamInfo getFile(String storageGatewaySubPath, String userAgent) throws FileNotFoundException {
        return getFile(storageGatewaySubPath);
    }

    @Override
    public CloudStreamInfo getFile(int deviceId, String deviceRelativePath, String storageGatewaySubPathOfFile, String userAgent)
            throws FileNotFoundException {
        return getFile(deviceRelativePath);
    }

    @Override
    public CloudStreamInfo getFile(int deviceId, String deviceRelativePath, String storageGatewaySubPathOfFile) throws FileNotFoundException {
        return getFile(deviceRelativePath);
    }

    @Override
    public CloudStreamInfo getFile(ASPFile file, String userAgent) throws FileNotFoundException {
        return getFile(getStorageGatewayFileId(file));
    }

    @Override
    public CloudStreamInfo getFile(ASPFile file) throws FileNotFoundException {
        return getFile(getStorageGatewayFileId(file));
    }

    @Override
    public String getStorageGatewayFileId(int deviceId, String deviceRelativePath, String zzzFilePath) {
        return deviceRelativePath;
    }

    @Override
    public String getStorageGatewayFileId(ASPFile file) {
        return accountDir().toPath().relativize(((LocalASPFile) file).getFile().toPath()).toString();
    }

    @Override
    public boolean isRangeDownloadSupported() {
        return false;
    }

    @Override
    public boolean deleteFile(int deviceId, String deviceRelativePath, String storageGatewaySubPathOfFile) {
        return new File(accountDir(), deviceRelativePath).delete();
    }

    @Override
    public boolean finishedDeleteGroup() {
        return true;
    }

    /** Browses the account's folder (the app sets the folder to start from with init). */
    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser() {
        return new LocalFileBrowser() {
            @Override
            protected LocalASPFile getRoot() {
                return new LocalASPFile(accountDir());
            }

            @Override
            protected LocalASPFile parentOf(LocalASPFile directory) {
                return directory.getFile().equals(accountDir()) ? null : super.parentOf(directory);
            }
        };
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser(String dbPathLeftTrimmed) {
        return getCloudStorageFileBrowser();
    }

    @Override
    public void setPreferredThumbnailSize(int preferredWidth, int preferredHeight) {
    }
}
