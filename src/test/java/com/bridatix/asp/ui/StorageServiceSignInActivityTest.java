package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkStorageUtils;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** B3 J10: signing in to a cloud storage from the app's own sign-in screen, the platform doing the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceSignInActivityTest {

    @Test
    public void theTypedAccountIsSignedInThroughThePlatformAndTheScreenCloses() throws Exception {
        StartedServices.runMediaSync();
        HostApps.signIn();
        // The storage gateway's provider list (a server) holds the storage.
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageServiceSignInActivity.class).putExtra("target_sign_in_key", "sugarsync");
        final StorageServiceSignInActivity screen = Robolectric.buildActivity(StorageServiceSignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.storage_service_signin_email_editText_id)).setText("me@example.com");
        ((EditText) screen.findViewById(R.id.storage_service_signin_password_editText_id)).setText("secret1");
        screen.findViewById(R.id.storage_service_signin_btn_id).performClick();

        // The platform is asked to sign in the storage device the screen wrote.
        final Intent[] asked = new Intent[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started;
                while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (SlinkStorageUtils.ACTION_STORAGE_SIGN_IN.equals(started.getAction())) {
                        asked[0] = started;
                    }
                }
                return asked[0] != null;
            }
        });
        final int deviceId = asked[0].getIntExtra(SlinkStorageUtils.EXTRA_DEVICE_ID, 0);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                return DataModel.getInstance().getDeviceById(deviceId) != null;
            }
        });
        IDevice storage = DataModel.getInstance().getDeviceById(deviceId);
        assertEquals(SlinkDeviceTransportType.WEB_STORAGE, storage.getDeviceTransportType());
        assertEquals("sugarsync", storage.getWebStorageType());
        assertEquals("me@example.com", storage.getWebStorageUserId());
        assertFalse(storage.isWebStorageSignedIn());
        assertFalse(screen.isFinishing());

        // The platform's sign-in with the storage service completes: it marks the row signed in.
        ContentValues signedIn = new ContentValues();
        signedIn.put("web_storage_is_signed_in_id", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(ASPMediaStore.Device.getDeviceEntryUri(deviceId), signedIn, null, null);

        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                return screen.isFinishing();
            }
        });
        assertTrue(DataModel.getInstance().getDeviceById(deviceId).isWebStorageSignedIn());
    }

    @Test
    public void withoutANetworkTheScreenSaysSoAndSignsNothingIn() throws Exception {
        StartedServices.runMediaSync();
        HostApps.signIn();
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageServiceSignInActivity.class).putExtra("target_sign_in_key", "sugarsync");
        StorageServiceSignInActivity screen = Robolectric.buildActivity(StorageServiceSignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.storage_service_signin_email_editText_id)).setText("me@example.com");
        ((EditText) screen.findViewById(R.id.storage_service_signin_password_editText_id)).setText("secret1");
        screen.findViewById(R.id.storage_service_signin_btn_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The sign-in did not start: no spinner, and the fields stay editable.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_layout).getVisibility());
        assertTrue(screen.findViewById(R.id.storage_service_signin_email_editText_id).isEnabled());
    }
}
