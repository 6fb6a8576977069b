package com.bridatix.asp.dws;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.bridatix.asp.ContentAggregatorService;
import com.bridatix.asp.ServerService;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;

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
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DwsManagerTest {

    @Test
    public void peersReadThisDevicesMetadataJournal() throws Exception {
        final ContentResolver cr = TestHost.app().getContentResolver();
        TestHost.installMediaStore();
        ServiceController<ContentAggregatorService> aggregator = Robolectric.buildService(ContentAggregatorService.class).create();
        TestHost.waitFor(() -> count(cr) == 1);
        // the data model learns of this phone's device row from the provider a little later
        TestHost.waitFor(DwsManagerTest::hasLocalDevice);
        ServiceController<ServerService> server = Robolectric.buildService(ServerService.class).create();

        JSONObject info = post("{\"Command\":\"Info\"}");
        assertEquals(1, info.getJSONObject("Journals").getJSONObject("image").getLong("LastId"));
        JSONObject sync = post("{\"Command\":\"Sync\",\"MediaType\":\"image\",\"Since\":0}");
        assertEquals("beach", sync.getJSONArray("Entries").getJSONObject(0).getJSONObject("Media").getString("title"));

        HttpURLConnection bad = open();
        bad.getOutputStream().write("{\"Command\":\"Erase\"}".getBytes("UTF-8"));
        assertEquals(400, bad.getResponseCode());
        server.destroy();
        aggregator.destroy();
    }

    private static boolean hasLocalDevice() {
        try {
            return DataModel.getInstance().getLocalDevice() != null;
        } catch (IllegalStateException notYet) {
            return false;
        }
    }

    private static int count(ContentResolver cr) {
        Cursor c = cr.query(ASPMediaStore.Images.Journal.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static HttpURLConnection open() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + DwsManager.SERVICE_PORT
                + "/api/pCloud/device/metadata/sync").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        return c;
    }

    private static JSONObject post(String body) throws Exception {
        HttpURLConnection c = open();
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(text);
    }
}
