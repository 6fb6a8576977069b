package com.bridatix.asp.dws;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.bridatix.asp.ServerService;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.MediaJournalUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DwsManagerTest {

    @Test
    public void peersReadThisDevicesMetadataJournal() throws Exception {
        final ContentResolver cr = TestHost.app().getContentResolver();
        ContentValues device = new ContentValues();
        device.put("transport_type", "LOCAL");
        int localId = Integer.parseInt(cr.insert(ASPMediaStore.Device.CONTENT_URI, device).getLastPathSegment());
        ContentValues photo = new ContentValues();
        photo.put("device_id", localId);
        photo.put("source_media_id", "5");
        photo.put("title", "lake");
        cr.insert(ASPMediaStore.Images.Media.CONTENT_URI, photo);
        ArrayList<android.content.ContentProviderOperation> journal = new ArrayList<android.content.ContentProviderOperation>();
        journal.add(MediaJournalUtil.newJournalUpdate(new ASPMediaStore.Images.Journal(), "5"));
        cr.applyBatch(ASPMediaStore.AUTHORITY, journal);
        TestHost.waitFor(() -> {
            try {
                return DataModel.getInstance().getLocalDevice() != null;
            } catch (IllegalStateException e) {
                return false;
            }
        });
        Robolectric.buildService(ServerService.class).create();

        JSONObject info = post("{\"Command\":\"Info\"}");
        assertEquals(1, info.getJSONObject("Journals").getJSONObject("image").getLong("LastId"));
        JSONObject sync = post("{\"Command\":\"Sync\",\"MediaType\":\"image\",\"Since\":0}");
        assertEquals("lake", sync.getJSONArray("Entries").getJSONObject(0).getJSONObject("Media").getString("title"));

        HttpURLConnection bad = open();
        bad.getOutputStream().write("{\"Command\":\"Erase\"}".getBytes("UTF-8"));
        assertEquals(400, bad.getResponseCode());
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
