package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

/** The quick-connect gesture on the content screen shares the current tab's items through ShareViaActivity. */
@RunWith(RobolectricTestRunner.class)
public class ContentsQuickConnectTest {

    @Test
    public void gestureSharesThePhotoTab() throws Exception {
        // Uses ContentListsTest's helper to sync the images table before the screen queries it.
        ContentListsTest.synced(ASPMediaStore.Images.Media.CONTENT_URI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("INTENT_DEVICE_ID", DataModel.getInstance().getLocalDevice().getId()).putExtra("jumpto_mediaType", "Photo");
        // Only create() runs here, so the system service can be swapped in before start and
        // resume.
        ActivityController<ContentsActivity> controller = Robolectric.buildActivity(ContentsActivity.class, intent).create();
        ContentsActivity contents = controller.get();
        // the host's quick-connect service, as the device hands it to the screen
        QuickConnectManager service = new QuickConnectManager();
        ((ShadowContextImpl) Shadow.extract(contents.getBaseContext())).setSystemService("quickconnect", service);
        // The remaining lifecycle steps run in the usual order once the service is in place.
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();

        service.performQuickConnect();

        Intent share = shadowOf(contents).getNextStartedActivity();
        assertEquals(ShareViaActivity.class.getName(), share.getComponent().getClassName());
        // With a default of false, this passes only if the extra is present and true.
        assertTrue(share.getBooleanExtra(ShareViaActivity.EXTRA_SCONNECT_MODE, false));
        // With a default of true, this passes only if the extra is present and set to false, not
        // merely absent.
        assertFalse(share.getBooleanExtra(ShareViaActivity.EXTRA_SCONNECT_HAS_CONTENT, true));
        // the set is the photo tab's query
        assertTrue(SlinkMediaSet.createFromIntent(share).getUri().getPath().startsWith("/image/"));
    }
}
