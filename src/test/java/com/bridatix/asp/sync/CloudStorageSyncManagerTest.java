package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ContentAggregatorService;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageSyncManagerTest {

    @Test
    public void eachCloudStorageDeviceIsSynced() throws Exception {
        ASPApplication app = TestHost.app();
        final List<Integer> synced = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.add(intent.getIntExtra("BROADCAST_EXTRA_INT_DEVICE_ID", -1));
            }
        }, new IntentFilter("BROADCAST_ACTION_DEVICE_SYNC_COMPLETE"));
        ContentResolver cr = app.getContentResolver();
        ContentValues cloud = new ContentValues();
        cloud.put("transport_type", "WEB_STORAGE");
        cloud.put("web_storage_type", "Dropbox");
        int cloudId = Integer.parseInt(cr.insert(ASPMediaStore.Device.CONTENT_URI, cloud).getLastPathSegment());
        TestHost.waitFor(() -> DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).size() == 1);

        ServiceController<ContentAggregatorService> aggregator = Robolectric.buildService(ContentAggregatorService.class).create();
        TestHost.waitFor(() -> !synced.isEmpty());

        // no plugin of this provider is installed: the sync ends at once, and is retried later
        assertEquals(Integer.valueOf(cloudId), synced.get(0));
        aggregator.destroy();
    }
}
