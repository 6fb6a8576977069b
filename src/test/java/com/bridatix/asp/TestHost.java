/*
 * Test helpers that stand in for the host: the running app, a MediaStore provider with one item of
 * each kind, a folder laid out as a storage account, and a poll that waits for background work.
 * waitFor idles the main looper between checks, so work the app posts there can run while the test
 * waits on its threads.
 */
package com.bridatix.asp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The host's part in tests: Android's MediaStore, and the waiting for the app's background threads.
 */
public final class TestHost {

    private TestHost() {
    }

    /** The app as Robolectric started it (TestASPApplication: the platform app is installed first). */
    public static ASPApplication app() {
        // The cast holds because Robolectric builds the app from the manifest's Application class.
        return (ASPApplication) RuntimeEnvironment.getApplication();
    }

    /** Android's MediaStore holding one photo, song (of the genre Pop), video and document. */
    public static void installMediaStore() {
        // Registers the provider under MediaStore's authority, so resolver queries for media
        // content reach MediaStoreOfThisPhone.
        Robolectric.setupContentProvider(MediaStoreOfThisPhone.class, MediaStore.AUTHORITY);
    }

    /**
     * The cloud storage provider's server (the plugin stand-in's folder, here one of the test's own)
     * holding an account, as the provider's sign-up keeps it (README).
     */
    public static File storageAccount(File server, String storageType, String user, String password) throws IOException {
        // Points the folder-based provider at the server folder. The layout is
        // server/storageType/user/.password, with the password as UTF-8: type "drive" and user
        // "u1" give <server>/drive/u1/.password. mkdirs leaves an existing folder as it is, and
        // the write replaces any older password.
        System.setProperty("cloudprovider.FolderCloudStorageSync", server.getPath());
        File account = new File(new File(server, storageType), user);
        account.mkdirs();
        Files.write(new File(account, ".password").toPath(), password.getBytes(StandardCharsets.UTF_8));
        return account;
    }

    /**
     * Polls up to 1200 times with 50 ms sleeps, about 60 s. On timeout it returns without failing,
     * so the caller must assert the condition itself. The last idle runs work posted by the final
     * change.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Chooses a cursor by URI path, and the order of the tests matters. Row ids link the tables:
     * genre 51 lists audio id 21, the song's _id. Following MediaStore, date_added is in seconds
     * and datetaken in milliseconds.
     */
    public static class MediaStoreOfThisPhone extends HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String path = uri.getPath();
            // Checked before the path, so any query asking for "addr" gets an empty cursor
            // whatever table it names.
            if (projection != null && java.util.Arrays.asList(projection).contains("addr")) {
                return new MatrixCursor(projection); // no place name stored on this phone yet
            } else if (path.contains("/images/")) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "mime_type", "_size", "title", "_display_name",
                        "date_added", "date_modified", "datetaken", "latitude", "longitude" });
                c.addRow(new Object[] { 11, "/sdcard/DCIM/beach.jpg", "image/jpeg", 2048, "beach", "beach.jpg", 1400000000, 100, 1400000000000L, 37.5, 127.0 });
                return c;
            } else if (path.endsWith("/audio/genres")) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
                c.addRow(new Object[] { 51, "Pop" });
                return c;
            } else if (path.endsWith("/members")) { // a genre's songs: Pop holds the song
                MatrixCursor c = new MatrixCursor(new String[] { "audio_id" });
                // Only genre 51 has a member, so any other genre id gets an empty cursor.
                if (path.contains("/genres/51/")) {
                    c.addRow(new Object[] { 21 });
                }
                return c;
            } else if (path.contains("/audio/")) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "mime_type", "_size", "title", "_display_name",
                        "date_added", "date_modified", "artist", "album", "duration" });
                c.addRow(new Object[] { 21, "/sdcard/Music/song.mp3", "audio/mpeg", 4096, "Song", "song.mp3", 1400000000, 200, "Band", "First Album", 180000 });
                return c;
            } else if (path.contains("/video/")) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "mime_type", "_size", "title", "_display_name", "date_added",
                        "date_modified", "duration" });
                c.addRow(new Object[] { 31, "/sdcard/Movies/clip.mp4", "video/mp4", 8192, "clip", "clip.mp4", 1400000000, 300, 5000 });
                return c;
            } else if (path.contains("/file")) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "mime_type", "_size", "title", "_display_name", "date_added",
                        "date_modified" });
                c.addRow(new Object[] { 41, "/sdcard/Documents/report.pdf", "application/pdf", 1024, "report", "report.pdf", 1400000000, 400 });
                return c;
            }
            // Any other path gets null instead of an empty cursor.
            return null;
        }
    }

    /** A provider of the host's that answers queries alone (other calls change nothing). */
    public abstract static class HostProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // True tells Android the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts store nothing and return no new URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes report zero rows affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates report zero rows affected.
            return 0;
        }
    }
}
