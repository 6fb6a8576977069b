/*
 * Feeds SPPReceiver the push client's intents directly through onReceive and checks what it keeps
 * in the "asp_push_pref_15" preferences. A registration answer carries a status and, on success, a
 * regId. A registration-changed intent for the app's id clears the stored regId, marks the state
 * "requested" and broadcasts a new register request, which the test finds among the sent
 * broadcasts.
 */
package com.sec.pcw.service.push.spp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.sec.pcw.service.push.util.PushConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SPPReceiverTest {

    /** The push client's answer registers the app; a changed registration is dropped and asked for again. */
    @Test
    public void registrationIsKeptAndRenewedWhenItChanges() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences push = app.getSharedPreferences("asp_push_pref_15", 0);
        SPPReceiver receiver = new SPPReceiver();

        // A SUCCESS status with a regId stores it under regId_SPP and sets push_state to
        // "registered".
        receiver.onReceive(app, new Intent("YOUR_SPP_APP_ID").putExtra("status", PushConst.SPPErrorCode.SUCCESS.getValue())
                .putExtra("regId", "reg-1"));
        assertEquals("reg-1", push.getString("regId_SPP", null));
        assertEquals("registered", push.getString("push_state", null));

        // the push client is installed and the user valid: a changed registration is asked for again
        PackageInfo client = new PackageInfo();
        client.packageName = "com.sec.spp.push";
        shadowOf(app.getPackageManager()).installPackage(client);
        push.edit().putBoolean("valid_user", true).commit();
        // The appId extra matches the action the first answer used, so the receiver treats the
        // change as its own.
        receiver.onReceive(app, new Intent("com.sec.spp.RegistrationChangedAction").putExtra("appId", "YOUR_SPP_APP_ID"));
        assertNull(push.getString("regId_SPP", null));
        assertEquals("requested", push.getString("push_state", null));
        boolean asked = false;
        // Scans every sent broadcast, because other broadcasts may have been sent before the
        // register request.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            asked |= "com.sec.spp.action.REGISTER".equals(sent.getAction());
        }
        assertEquals(true, asked);
    }

    /** A failed registration is forgotten, so the app asks again later. */
    @Test
    public void failedRegistrationIsForgotten() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences push = app.getSharedPreferences("asp_push_pref_15", 0);
        // A status other than SUCCESS, sent without any regId, leaves both keys unset.
        new SPPReceiver().onReceive(app, new Intent("YOUR_SPP_APP_ID").putExtra("status",
                PushConst.SPPErrorCode.NETWORK_NOT_AVAILABLE.getValue()));
        assertNull(push.getString("push_state", null));
        assertNull(push.getString("regId_SPP", null));
    }
}
