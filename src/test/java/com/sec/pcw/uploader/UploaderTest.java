/*
 * Tests UploaderService from start to finish. A local HttpServer acts as the upload target, an
 * in-memory SQLite provider registered under the MediaStore authority acts as the phone's media
 * store, and Wi-Fi is marked as connected. The service is told the target's address through
 * command 7, the user turns uploading on in UploaderTestActivity, and a photo added to the media
 * store afterwards must reach the target as a PUT body, with the file name and date taken in the
 * query and the camera cache emptied afterwards. runStarts forwards the service starts the app
 * asked for to the controlled service, because Robolectric only records them. A second test passes
 * the address in key=value form.
 */
package com.sec.pcw.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;

import com.bridatix.asp.TestHost;
import com.sec.pcw.R;
import com.sec.pcw.uploader.connection.ConnectionData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    private final Application app = TestHost.app();

    /** Android's media store, as far as the uploader reads it: one files table, changes announced. */
    public static class MediaStoreOfThisPhone extends TestHost.HostProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider starts with an empty
            // table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " media_type INTEGER, mime_type TEXT, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 if the insert fails. The change notice on
            // the row's Uri is how media-store observers learn of a new photo.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }
    }

    /** Runs the service starts the app asked Android for on the running service. */
    private void runStarts(ServiceController<UploaderService> service) {
        // Empties the shadow's queue of started services. Only starts aimed at UploaderService are
        // delivered, each with start id 1, and the rest are dropped.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
            if (start.getComponent() != null && UploaderService.class.getName().equals(start.getComponent().getClassName())) {
                service.withIntent(start).startCommand(0, 1);
            }
        }
    }

    /** A camera photo, as the media scanner adds it to the media store. */
    private File takePhoto(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File photo = new File(dir, name);
        // The file's contents are the text "jpeg bytes of <name>", which the target must receive
        // byte for byte.
        Files.write(photo.toPath(), ("jpeg bytes of " + name).getBytes("UTF-8"));
        ContentValues row = new ContentValues();
        row.put("_data", photo.getPath());
        row.put("_display_name", photo.getName());
        row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        row.put("mime_type", "image/jpeg");
        // datetaken holds the file's last-modified time in milliseconds, from which the expected
        // date in the upload path is derived.
        row.put("datetaken", photo.lastModified());
        // The insert goes through the provider registered below, so it also triggers the change
        // notice.
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        return photo;
    }

    /** A new camera photo in the media store is uploaded to the uploader's target. */
    @Test
    public void uploadsANewCameraPhotoToTheTarget() throws Exception {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // A one-element array lets the handler store the query; both fields are read and written
        // only while holding the lock on received.
        final String[] query = new String[1];
        // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue size to
        // the system.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/api/pCloud/transfer/autoUpload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The whole body is read before the response is sent.
                for (int b; (b = in.read()) >= 0;) {
                    body.write(b);
                }
                // Any method other than PUT is answered with 405. A length of -1 sends no response
                // body.
                exchange.sendResponseHeaders("PUT".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
                exchange.close();
                // The handler runs on the server's thread, so it writes under the same lock the
                // test reads with. The query is set after the body, so a non-null query means the
                // body is complete.
                synchronized (received) {
                    received.write(body.toByteArray());
                    query[0] = exchange.getRequestURI().getQuery();
                }
            }
        });
        target.start();
        try {
            // Registered under MediaStore.AUTHORITY, the provider receives the app's media-store
            // queries and inserts.
            Robolectric.setupContentProvider(MediaStoreOfThisPhone.class, MediaStore.AUTHORITY);
            // Wi-Fi comes up beside the phone's mobile data (the upload is Wi-Fi only by default)
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                    ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            // the app's start started the uploader (its setting); the agent tells it where the target is
            ServiceController<UploaderService> service = Robolectric.buildService(UploaderService.class).create();
            // Delivers the starts that the service's creation requested.
            runStarts(service);
            // The connection data is JSON whose "url" carries the port the server actually bound.
            service.withIntent(new Intent(app, UploaderService.class).putExtra("command", 7).putExtra("connectionData",
                    new JSONObject().put("url", "http://127.0.0.1:" + target.getAddress().getPort()).toString())).startCommand(0, 2);

            takePhoto("IMG_0000.jpg"); // before the upload is on: "from now" (the default) leaves it

            // the user turns the upload on in the uploader's screen (its broadcast reaches the manifest's receiver)
            UploaderTestActivity screen = Robolectric.buildActivity(UploaderTestActivity.class).setup().get();
            ((CheckBox) screen.findViewById(R.id.cbsvaUpload)).setChecked(true);
            // idle() delivers the checkbox's broadcast, runStarts passes on the service starts
            // that follow, and the one-second idle runs delayed work before the status is read.
            shadowOf(Looper.getMainLooper()).idle();
            runStarts(service);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            // The status read back from the setting must be 0 before the photo is taken.
            assertEquals(0, UploaderSetting.getInstance().getUploadStatus());

            // the camera takes a photo; the media scanner adds it
            final File photo = takePhoto("IMG_0001.jpg");

            // The condition becomes true only once the handler has stored a query, which means the
            // body has been fully read.
            TestHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    synchronized (received) {
                        return query[0] != null;
                    }
                }
            });
            synchronized (received) {
                assertNotNull("the target got no upload", query[0]);
                assertArrayEquals(Files.readAllBytes(photo.toPath()), received.toByteArray());
                // The date is datetaken formatted as yyyy-MM-dd with US digits, in the JVM's
                // default time zone.
                assertEquals("fileName=IMG_0001.jpg&path="
                        + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(photo.lastModified())),
                        query[0]);
            }
            TestHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Uploading is not counted as done until the camera cache directory holds no
                    // files.
                    return UploaderSetting.cameraCacheDir.list().length == 0;
                }
            });
            assertEquals("the cache is emptied", 0, UploaderSetting.cameraCacheDir.list().length);
        } finally {
            // A delay of 0 stops the server at once, even when an assertion failed.
            target.stop(0);
        }
    }

    /** The agent may hand the target on as key=value; its address keeps its colon and port. */
    @Test
    public void takesTheTargetHandedOnAsKeyValue() throws Exception {
        ServiceController<UploaderService> service = Robolectric.buildService(UploaderService.class).create();
        // The address arrives as "url=<address>" instead of JSON, and the colon before the port
        // must not be taken as a separator.
        service.withIntent(new Intent(app, UploaderService.class).putExtra("command", 7)
                .putExtra("connectionData", "url=http://127.0.0.1:16716")).startCommand(0, 1);
        // ConnectionData.get() returns JSON text whatever form came in, so the address can be read
        // back as "url".
        assertEquals("http://127.0.0.1:16716", new JSONObject(ConnectionData.get()).getString("url"));
    }
}
