/*
 * Exercises ZipUpdateService against a local HTTP server that serves a one-entry zip. Each test
 * starts the service with extras for the server version, download URL, download folder and extract
 * folder, then waits until shared preferences show the status ready and checks the stored version
 * and the unpacked index.html. Besides a clean run, the tests seed the download folder with the
 * zip's first ten bytes, a partial file to resume from, or with a file of the zip's full length
 * holding only zero bytes, which cannot be opened as a zip.
 */
package com.sec.pcw.hybrid.zipupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatix.asp.TestHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUpdateServiceTest {

    private HttpServer updateServer;
    /**
     * The zip bytes the server sends; tests also reuse them to seed the partial and unreadable
     * files.
     */
    private byte[] body;

    /** The update server: serves web.zip with www/index.html. */
    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("www/index.html"));
        zip.write("<html>v2</html>".getBytes("UTF-8"));
        zip.close();
        body = bytes.toByteArray();
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        updateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updateServer.createContext("/web.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Sends the exact length as Content-Length and the whole body for every request,
                // whatever Range header it carries, which the range test relies on.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        updateServer.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, freeing its port before the next test.
        updateServer.stop(0);
    }

    /** The update is downloaded, unpacked into the web app's folder and marked ready. */
    @Test
    public void downloadsAndUnpacksTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File extract = new File(app.getFilesDir(), "hybrid");
        startUpdate(app);
        assertUpdateReady(app, extract);
    }

    /** A partly downloaded zip is replaced by the server's full answer when the server ignores the range. */
    @Test
    public void aFullAnswerToTheRangeRequestReplacesThePartialZip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(app.getCacheDir(), "zipupdate").mkdirs();
        // The first 10 bytes of the real zip serve as a partly downloaded file, so the service
        // finds an existing file in the download folder.
        Files.write(new File(app.getCacheDir(), "zipupdate/web.zip").toPath(), Arrays.copyOf(body, 10));
        startUpdate(app);
        assertUpdateReady(app, new File(app.getFilesDir(), "hybrid"));
    }

    /** A downloaded zip that can't be opened is dropped, so the next start downloads it again. */
    @Test
    public void aCorruptZipIsDownloadedAgainOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(app.getCacheDir(), "zipupdate").mkdirs();
        // A file as long as the zip but holding only zero bytes, so its size alone does not reveal
        // it as bad.
        Files.write(new File(app.getCacheDir(), "zipupdate/web.zip").toPath(), new byte[body.length]);
        final ZipUpdateService first = startUpdate(app);
        // The first run must stop itself after failing on the bad file before the second start, so
        // the two runs don't overlap.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(first).isStoppedBySelf();
            }
        });
        startUpdate(app);
        assertUpdateReady(app, new File(app.getFilesDir(), "hybrid"));
    }

    private ZipUpdateService startUpdate(Application app) {
        File extract = new File(app.getFilesDir(), "hybrid");
        // Both paths end in a slash, and the extract path is the hybrid folder under the files
        // folder that assertUpdateReady reads.
        Intent start = new Intent(app, ZipUpdateService.class).putExtra("isTablet", true).putExtra("locale", "en_US")
                .putExtra("zipUpdateServerVer", "2.0")
                .putExtra("downloadUrl", "http://127.0.0.1:" + updateServer.getAddress().getPort() + "/web.zip")
                .putExtra("downloadPath", app.getCacheDir() + "/zipupdate/").putExtra("extractPath", extract.getPath() + "/");
        // The service's work goes on after startCommand returns, so callers wait on preferences
        // rather than on this call.
        return Robolectric.buildService(ZipUpdateService.class, start).create().startCommand(0, 1).get();
    }

    private static void assertUpdateReady(Application app, File extract) throws Exception {
        final SharedPreferences prefs = app.getSharedPreferences("pref", 0);
        // Waits for the status key the service writes, because download and unpacking finish off
        // the test thread.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "ready".equals(prefs.getString("zipUpdateStatus", null));
            }
        });
        assertEquals("2.0", prefs.getString("zipUpdatedWebVer", null));
        // The unpacked file must match the zip's single entry, so extraction kept the www
        // subfolder.
        assertEquals("<html>v2</html>", new String(Files.readAllBytes(new File(extract, "www/index.html").toPath()), "UTF-8"));
    }
}
