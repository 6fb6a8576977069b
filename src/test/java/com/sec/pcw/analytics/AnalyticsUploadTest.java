/*
 * Runs the analytics chain end to end: AnalyticsLogger writes events to a log file, an aged file
 * is rotated to a name with the statistics_ prefix, the alarm receiver starts the uploader
 * service, and the uploader posts the rotated file to a local HTTPS server and deletes it once
 * accepted. The server uses a key pair made with the JDK keytool, and its SSL context becomes the
 * default HttpsURLConnection socket factory so the uploader trusts it; tearDown puts the earlier
 * factory back. The second test makes the server answer 500 and checks that the rotated file
 * survives, then that logging reports false once it is disallowed.
 */
package com.sec.pcw.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.Context;

import com.sec.pcw.service.utility.UtilityPlugin;
import com.bridatix.asp.util.RemoteLogger;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
// the JVM's own TLS serves the local HTTPS server and the uploader
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AnalyticsUploadTest {

    private Application app;
    /**
     * Shared settings singleton: it supplies the log folder and the allow flag, which the second
     * test turns off.
     */
    private AnalyticsUploaderSetting setting;
    private HttpsServer server;
    private SSLSocketFactory oldFactory;
    /**
     * Method and body of each request the server received; the handler runs on server threads, so
     * adding is synchronized on the list.
     */
    private final List<String> posted = new ArrayList<String>();
    /**
     * Status the server answers with; a test sets it before startServer, and the handler reads it
     * on each request.
     */
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // bound by the app's start
        setting = AnalyticsUploaderSetting.getInstance();
    }

    @After
    public void tearDown() {
        // server is non-null only after startServer ran, which is also when oldFactory was saved,
        // so the default factory is restored only in that case.
        if (server != null) {
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        }
    }

    /**
     * Kept in a static field so the keystore is generated at most once while the class stays
     * loaded.
     */
    private static SSLContext tls;

    /** The server's key and certificate, which the device trusts (made once). */
    private static SSLContext serverTls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("server", ".p12");
            // keytool must create the keystore file itself, so the empty temp file is removed
            // first; deleteOnExit still covers the file keytool writes at that path.
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                    .redirectErrorStream(true).start();
            // A non-zero exit fails the test before the keystore is read.
            assertEquals(0, keytool.waitFor());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(store);
            ks.load(in, "secret".toCharArray());
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, "secret".toCharArray());
            // The same keystore also feeds the trust managers, so the self-signed certificate is
            // trusted by any client using this context.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
            tmf.init(ks);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        return tls;
    }

    /** The analytics server on this machine. */
    private String startServer(int port) throws Exception {
        SSLContext ssl = serverTls();
        // The previous default is saved for tearDown; every HttpsURLConnection opened afterwards
        // in this JVM uses the test context.
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system pick a free port, which the returned URL reads back from the
        // bound address.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/upload", exchange -> {
            synchronized (posted) {
                posted.add(exchange.getRequestMethod() + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
            }
            // A length of -1 sends no response body; the status is whatever the test set.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    private static String waitForText(File file, String part) throws Exception {
        // Polls up to 100 times with 50 ms pauses, about five seconds in all, because the log
        // write finishes on another thread.
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                String text = FileUtils.readFileToString(file, "UTF-8");
                if (text.contains(part)) {
                    return text;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(file + " never held " + part);
    }

    /** Logs one event, then ages the log file past its twenty-minute slot so the next event rotates it. */
    private File logAndRotate(File dir) throws Exception {
        File current = new File(dir, "statistics.log");
        assertTrue(AnalyticsLogger.log(app, AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
                AnalyticsLogger.AnalyticsItemCode.SETTING_A_LOCK_FROM_SETTINGS));
        // Waiting for the first event's line confirms it is on disk before the file is aged, so
        // the rotation below has content to move.
        waitForText(current, " 110 110006\n");
        // Moving the modified time an hour back puts the file well past its twenty-minute slot, so
        // the next log call rotates it before writing.
        current.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000L);
        AnalyticsLogger.log(app, AnalyticsLogger.AnalyticsCategory.SEARCH, AnalyticsLogger.AnalyticsItemCode.SELECTING_SEARCH_BUTTON);
        waitForText(current, " 111 111001\n");
        // Exactly one rotated file must exist; the second event went into a fresh statistics.log.
        File[] rotated = dir.listFiles((d, name) -> name.startsWith("statistics_"));
        assertEquals(1, rotated.length);
        return rotated[0];
    }

    /** A screen's event lands in the analytics store; the alarm's upload service posts it to the analytics server. */
    @Test
    public void eventIsStoredAndPosted() throws Exception {
        File dir = new File(setting.getLogPath());
        File rotated = logAndRotate(dir);
        // The rotated file holds only the first event: a 14-digit timestamp, then the category and
        // item code.
        assertTrue(FileUtils.readFileToString(rotated, "UTF-8").matches("\\d{14} 110 110006\n"));

        // the analytics host of the device's region is this machine (a setting)
        String host = UtilityPlugin.getAccessUrl("bss", UtilityPlugin.getAccessRegion(app));
        // The text after the first colon of the configured host is parsed as the port, so the
        // server listens where the uploader will connect.
        startServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        // Reports a connected Wi-Fi network, so any connectivity check made by the upload path
        // sees the network up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Earlier records are cleared so getNextStartedService returns the service the receiver
        // starts.
        shadowOf(app).clearStartedServices();
        new AnalyticsAlarmReceiver().onReceive(app, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AnalyticsUploaderService.class.getName(), start.getComponent().getClassName());
        // The uploader is created and started with the receiver's own intent, as the system would
        // start it.
        Robolectric.buildService(AnalyticsUploaderService.class, start).create().startCommand(0, 1);
        // the service re-arms its alarm for the next period
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's pending intent targets AnalyticsAlarmReceiver again.
        assertEquals(AnalyticsAlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // The upload runs off the test thread, so the loop idles the main looper and sleeps until
        // the rotated file is gone, for about five seconds at most.
        for (int i = 0; i < 100 && rotated.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one request arrives: a POST whose body is the rotated file's content.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0), posted.get(0).matches("POST \\d{14} 110 110006\n"));
        assertFalse(rotated.exists());
        // the file still being written stays for a later run
        assertTrue(new File(dir, "statistics.log").exists());
    }

    /** A refused upload keeps the file for the next run; nothing is logged once logging is disallowed. */
    @Test
    public void refusedUploadKeepsFileAndDisallowedLogIsDropped() throws Exception {
        File dir = new File(setting.getLogPath());
        File rotated = logAndRotate(dir);
        status = 500;
        String url = startServer(0);
        // With the server answering 500, uploadLogs must return 0 and the rotated file must stay
        // in place.
        assertEquals(0, new RemoteLogger(app, url, setting.getLogPath(), AnalyticsUploaderSetting.LOG_NAME).uploadLogs());
        assertTrue(rotated.exists());

        setting.setLogAllow(false);
        // Once the allow flag is off, log reports false.
        assertFalse(AnalyticsLogger.log(app, AnalyticsLogger.AnalyticsCategory.DRAWER, AnalyticsLogger.AnalyticsItemCode.NONE));
    }
}
