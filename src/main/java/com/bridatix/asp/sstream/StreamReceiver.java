/*
 * Broadcast receiver that publishes one recent media item from the user's other devices as a story
 * on a content stream. Every broadcast first deletes the previously written thumbnails and all of
 * this package's stories. It then queries the media store for the newest item whose file exists on
 * this device, writes a JPEG thumbnail of it (rotated to its orientation) and sends a story
 * pointing at that file. Stream-landing and send-update broadcasts rotate through media types,
 * starting after the type sent last, which is kept in shared preferences; any other action sends
 * the newest item of any type.
 */
package com.bridatix.asp.sstream;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.media.thumbnails.FileImageInfo;
import com.bridatix.asp.util.AspFileUtils;
import com.bridatix.asp.util.bitmap.ImageResizer;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import sstream.lib.InvalidStoryItemException;
import sstream.lib.SStreamContentManager;
import sstream.lib.objs.Author;
import sstream.lib.objs.Image;
import sstream.lib.objs.StoryItem;

public class StreamReceiver extends BroadcastReceiver {

    public static final String STREAMLANDING_RECEIVER = "allshare.stream.streamlanding.Receiver";
    public static final String MEDIA_TYPE = "mediaType";
    public static final String MAGAZINE_SEND_UPDATE_RECEIVER = "sstream.app.broadcast.SEND_UPDATE";
    public static final String MAGAZINE_APP_LAUNCHER_RECEIVER = "com.sec.android.app.launcher.action.ENTER_MAGAZINE_APP";

    /**
     * The LIMIT clause rides on the sort order, so at most the 100 newest rows are scanned.
     */
    private final String sortOrder = "date_added DESC limit 100";
    private final String AND = " AND ";
    private final String sel = "device_id!=?";

    // on the external storage of the user the app runs for (/storage/emulated/0 for the owner)
    private final String directory = new File(Environment.getExternalStorageDirectory(), ".SLinkThumbnail").getPath() + "/";
    private ContentResolver mContentResolver;
    /**
     * Holds the last story built; it is set in sendStoryItem.
     */
    private StoryItem storyItem;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Kept in a field for getLatest, which runs later within this same call.
        mContentResolver = context.getContentResolver();

        // Old stories and thumbnails are removed before anything new is looked up, so if no item
        // is found the stream ends up empty.
        onDeleteAllStories(context);
        int mediaType = intent.getIntExtra(MEDIA_TYPE, 0);

        if (action.equals(STREAMLANDING_RECEIVER) || action.equals(MAGAZINE_SEND_UPDATE_RECEIVER)) {
            // A missing or zero extra falls back to the type stored after the last successful
            // send. If none was ever stored this is still 0, and send_NextContent then sends the
            // newest item of any type.
            if (mediaType == 0) {
                mediaType = readMediaType(context);
            }
            send_NextContent(context, mediaType);
        } else {
            send_LatestContent(context);
        }
    }

    /**
     * Tries each following type in turn, starting after the given one, and sends the first hit.
     * Each of the three types is tried once; for example, 2 tries 3, then 1, then 2.
     */
    private void send_NextContent(Context context, int type) {
        // Zero means no type preference.
        if (type == 0) {
            send_LatestContent(context);
        } else {
            int nextType = type;
            for (int tries = 0; tries < 3; tries++) {
                nextType = getNextType(nextType);
                FileImageInfo fileImageInfo = getLatest(context, nextType);
                if (fileImageInfo != null) {
                    onStoryItem(context, fileImageInfo);
                    // If none of the three types finds a file, nothing is sent.
                    break;
                }
            }
        }

    }

    /**
     * Type 12 is treated like 2, and 0 or any unknown type leads to 1.
     */
    private static int getNextType(int type) {
        switch (type) {
            case 1:
                return 2;
            case 2:
            case 12:
                return 3;
            case 3:
                return 1;
            default:
                return 1;
        }
    }

    private void send_LatestContent(Context context) {
        FileImageInfo fileImageInfo = getLatest(context, 0);

        if (fileImageInfo != null) {
            onStoryItem(context, fileImageInfo);
        }
    }

    private void onStoryItem(Context context, FileImageInfo fileImageInfo) {
        ImageInfo imageinfo = fileImageInfo.getImageInfo();

        String fileName = imageinfo.getFileName();
        int orientation = imageinfo.getOrientation();

        File file = makeStoryThumbnail(fileImageInfo.getFile().getAbsolutePath(), fileName, orientation);
        if (file != null) {
            sendStoryItem(context, file, imageinfo);
        }
    }

    private void sendStoryItem(Context context, File file, ImageInfo imageinfo) {
        String imageLocation = file.getAbsolutePath();

        int swidth = imageinfo.getDesiredBitmapWidth();
        int sheight = imageinfo.getDesiredBitmapHeight();

        // The id joins the media type and content id with "//"; for example, type 1 and content id
        // 42 give "1//42".
        String id = imageinfo.getMediaType() + "//" + imageinfo.getContentId();
        String streamId = "samsung.personal";
        String packageName = context.getPackageName();
        String title = null;
        String sAuthorName = context.getString(R.string.app_name);
        String body = null;
        StoryItem.StoryType type = StoryItem.StoryType.ARTICLE;
        long timeStamp = System.currentTimeMillis();
        int more = 0;
        String source = null;

        Author author = new Author(sAuthorName, null);
        Image image = new Image(imageLocation, swidth, sheight, null);
        storyItem = new StoryItem(id, streamId, packageName, title, body, type, author, image, timeStamp, more, source);
        try {
            SStreamContentManager.sendStoryItem(context, storyItem);
            // The type is stored only when the send did not throw, so the next rotation starts
            // after the last type actually sent.
            writeMediaType(context, imageinfo.getMediaType());
        } catch (InvalidStoryItemException e) {
            // Send errors are only printed, and the broadcast finishes without a story.
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * The newest item of the type (0: any) from another of the user's devices (not this one, not a
     * web storage) whose file this device holds.
     */
    private FileImageInfo getLatest(Context context, int mediaType) {
        // getSelection and getselectionArgs build the same device list in the same order, so each
        // "?" lines up with its argument; the two must be kept in step.
        Cursor cursor = mContentResolver.query(ASPMediaStore.Files.CONTENT_URI, null, getSelection(mediaType),
                getselectionArgs(mediaType), sortOrder);
        if (cursor == null) {
            return null;
        }
        try {
            // Rows come newest first; rows with no path, or whose file is not present on this
            // device, are skipped.
            while (cursor.moveToNext()) {
                String data = CursorUtils.getString(cursor, "_data");
                File file = data == null ? null : new File(data);
                if (file != null && file.isFile()) {
                    return new FileImageInfo(ImageInfo.fromCursor(cursor), file);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * A non-zero media type comes first to match "media_type=?" at the start of the selection. It
     * is followed by one id for each web-storage device and then the local device's id.
     */
    private String[] getselectionArgs(int type) {
        IDevice localDevice = DataModel.getInstance().getLocalDevice();
        IDataModel dataModel = DataModel.getInstance();

        List<IDevice> d = dataModel.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);
        d.add(localDevice);
        ArrayList<String> par = new ArrayList<String>();

        if (type != 0) {
            par.add("" + type);
        }

        for (IDevice device : d) {
            par.add("" + device.getId());
        }
        String[] args = new String[par.size()];
        return par.toArray(args);
    }

    private String getSelection(int type) {
        String sel = "";

        IDevice localDevice = DataModel.getInstance().getLocalDevice();
        IDataModel dataModel = DataModel.getInstance();

        List<IDevice> d = dataModel.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);
        d.add(localDevice);

        if (type != 0) {
            sel = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        }

        // There is one exclusion per device; with type 1 and two devices in the list this gives
        // "media_type=? AND device_id!=? AND device_id!=?".
        for (int i = 0; i < d.size(); i++) {
            if (sel.isEmpty()) {
                sel = "device_id!=?";
            } else {
                sel += AND + "device_id!=?";
            }
        }

        return sel;
    }

    private File makeStoryThumbnail(String inFilePath, String outFileName, int orientation) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(inFilePath);
            // A non-zero orientation is applied so that the thumbnail shows upright.
            if (orientation != 0) {
                bitmap = ImageResizer.rotateImage(bitmap, orientation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A file that cannot be decoded produces no thumbnail and therefore no story.
        if (bitmap == null) {
            return null;
        }

        // Makes sure the directory exists before the output file is opened in it.
        makeDirectory(directory);

        OutputStream outStream = null;
        File file = null;
        try {
            // The thumbnail is named after the item's file name and compressed as JPEG at quality
            // 90.
            file = new File(directory, outFileName);
            outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If the stream could not be opened, null is returned so that no story is sent.
                if (outStream == null) {
                    file = null;
                } else {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Frees the decoded pixels once they are written; the bitmap is not used after this.
        bitmap.recycle();
        return file;
    }

    private void onDeleteAllStories(Context context) {
        // Creating the directory first gives deleteChildrenRecursive an existing folder; only its
        // contents are removed.
        File directory = makeDirectory(this.directory);
        AspFileUtils.deleteChildrenRecursive(directory);

        try {
            // Removes every story this package posted to the stream, using the same stream id as
            // sendStoryItem.
            SStreamContentManager.deleteAllStoryItemsFromStream(context, context.getPackageName(), "samsung.personal");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private File makeDirectory(String dir_path) {
        File dir = new File(dir_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void writeMediaType(Context context, int type) {
        SharedPreferences pref = context.getSharedPreferences("sstream_pref_media", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MEDIATYPE", type);
        // commit writes synchronously, so the value is stored before onReceive returns.
        editor.commit();
    }

    private int readMediaType(Context context) {
        SharedPreferences pref = context.getSharedPreferences("sstream_pref_media", Context.MODE_PRIVATE);
        // Returns 0 when nothing has been stored yet.
        return pref.getInt("MEDIATYPE", 0);
    }

}
