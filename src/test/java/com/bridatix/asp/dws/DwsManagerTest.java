package com.bridatix.asp.dws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContentResolver;
import android.database.Cursor;

import com.bridatix.asp.ServerService;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.ui.HostApps;
import com.bridatix.asp.ui.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DwsManagerTest {

    @Test
    public void onceSignedInTheAppServesThePhonesSongsOnLoopback() throws Exception {
        HostApps.ready(30059);
        TestHost.installMediaStore();
        Robolectric.buildActivity(LoginActivity.class).setup();
        HostApps.signIn();
        // runStarted returns the services it created, keyed by class name; the server service must
        // be among them.
        Set<String> created = StartedServices.runStarted(new HashMap<String, ServiceController<? extends Service>>()).keySet();
        assertTrue(created.toString(), created.contains(ServerService.class.getName()));
        final ContentResolver cr = TestHost.app().getContentResolver();
        // One journal row matches the LastId of 1 that Info reports below.
        TestHost.waitFor(() -> count(cr) == 1);
        // the data model learns of this phone's device row from the provider a little later
        TestHost.waitFor(DwsManagerTest::hasLocalDevice);

        JSONObject songs = new JSONObject(read(open("/api/pCloud/device/media/audio/songs?fields=_id,_data")));
        assertEquals("/sdcard/Music/song.mp3", songs.getJSONArray("songs").getJSONObject(0).getString("_data"));
        JSONObject info = post("{\"Command\":\"Info\"}");
        assertEquals(1, info.getJSONObject("Journals").getJSONObject("audio").getLong("LastId"));
        JSONObject sync = post("{\"Command\":\"Sync\",\"MediaType\":\"audio\",\"Since\":0}");
        assertEquals("Song", sync.getJSONArray("Entries").getJSONObject(0).getJSONObject("Media").getString("title"));

        HttpURLConnection bad = sync();
        bad.getOutputStream().write("{\"Command\":\"Erase\"}".getBytes("UTF-8"));
        // getResponseCode sends the body and returns 400 without throwing, unlike getInputStream,
        // which throws on an error status.
        assertEquals(400, bad.getResponseCode());
    }

    /**
     * getLocalDevice throws IllegalStateException until the model has the device row; that counts
     * as not yet, so waitFor keeps polling.
     */
    private static boolean hasLocalDevice() {
        try {
            return DataModel.getInstance().getLocalDevice() != null;
        } catch (IllegalStateException notYet) {
            return false;
        }
    }

    private static int count(ContentResolver cr) {
        Cursor c = cr.query(ASPMediaStore.Audio.Journal.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            // The cursor is closed even when getCount throws.
            c.close();
        }
    }

    private static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + DwsManager.SERVICE_PORT + path).openConnection();
    }

    private static HttpURLConnection sync() throws Exception {
        HttpURLConnection c = open("/api/pCloud/device/metadata/sync");
        // setDoOutput lets the connection carry a body; the first getOutputStream call then opens
        // the POST.
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        InputStream in = c.getInputStream();
        try {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token; an empty body would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private static JSONObject post(String body) throws Exception {
        HttpURLConnection c = sync();
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        // Closing the stream ends the body before read asks for the response.
        out.close();
        return new JSONObject(read(c));
    }
}
