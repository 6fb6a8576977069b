/*
 * Checks how AttachmentActivity answers an image GET_CONTENT request under Robolectric. Each test
 * first runs the media sync. Two of the tests then broadcast that the platform is signed in before
 * the activity starts. openUnlocked answers the app-lock check the activity launches first with
 * RESULT_OK, so later steps see an unlocked screen, and idle drains the main looper between steps.
 * The first test follows the first device tile into ContentsActivity and expects the URI handed
 * back there to become this activity's result. The other two expect the screen to finish with
 * RESULT_CANCELED, either when the account activity cannot be resolved or when no sign-in
 * broadcast was sent.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Another app's GET_CONTENT is answered with the file picked on a device. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentActivityTest {
    /**
     * Shared by the helpers and tests for building explicit intents and sending the sign-in
     * broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Ten passes give work posted by an earlier pass the chance to run. Ten is a fixed bound, not
     * a check that the queue is empty.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The account app answers the app-lock check the screen starts with. */
    private AttachmentActivity openUnlocked() {
        // setClass makes the intent explicit, so Robolectric builds the activity without resolving
        // the action.
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setClass(app, AttachmentActivity.class);
        AttachmentActivity activity = Robolectric.buildActivity(AttachmentActivity.class, get).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The first result-bearing launch must be the verify screen.
        // getNextStartedActivityForResult consumes it, so a later call in the test sees the next
        // launch instead.
        Intent verify = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.osp.app.signin.AccountView", verify.getComponent().getClassName());
        assertEquals("ACCOUNT_VERIFY", verify.getStringExtra("account_mode"));
        // The empty result intent is enough here; only RESULT_OK is needed to unlock the screen.
        shadow.receiveResult(verify, Activity.RESULT_OK, new Intent());
        idle();
        return activity;
    }

    @Test
    public void pickedFileGoesBackToTheCaller() throws Exception {
        // The sync runs before the local device is read from DataModel further down.
        StartedServices.runMediaSync();
        // the platform finishes its sign-in
        app.sendBroadcast(new Intent(SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED).putExtra(SlinkSignInUtils.EXTRA_SIGNED_IN, true));
        // Lets the broadcast's receivers run before the screen is opened.
        idle();
        IDevice local = DataModel.getInstance().getLocalDevice();

        AttachmentActivity activity = openUnlocked();
        // The first device tile must carry the local device's name, so the click below opens that
        // device.
        assertEquals(local.getDisplayName(), ((TextView) activity.findViewById(R.id.device1_layout).findViewById(R.id.device_name)).getText().toString());
        activity.findViewById(R.id.device1_layout).findViewById(R.id.device_layout).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContentsActivity.class.getName(), browse.getComponent().getClassName());
        // The -1 default makes a missing extra fail the comparison rather than pass by accident.
        assertEquals(local.getId(), browse.getIntExtra("INTENT_DEVICE_ID", -1));
        // Attachment mode is expected as 1; the 0 default makes an absent extra fail.
        assertEquals(1, browse.getIntExtra(AttachmentActivity.ATTACHMENT_MODE, 0));

        // the content screen hands back the photo picked there
        Uri photo = Uri.parse("content://com.bridatix.asp.provider.ASPMedia/images/media/7");
        // The picked URI goes straight into onActivityResult, and the activity must pass it on as
        // its own result and finish.
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(photo, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void withoutTheAccountAppTheLockedScreenCloses() throws Exception {
        StartedServices.runMediaSync();
        app.sendBroadcast(new Intent(SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED).putExtra(SlinkSignInUtils.EXTRA_SIGNED_IN, true));
        idle();
        // the account app that would verify the app lock is not installed
        shadowOf(app).checkActivities(true);
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setClass(app, AttachmentActivity.class);
        AttachmentActivity activity = Robolectric.buildActivity(AttachmentActivity.class, get).setup().get();
        // The failed verify launch ends the screen during setup, with no further steps.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutPlatformSignInTheCallerIsRefused() throws Exception {
        StartedServices.runMediaSync();
        // Unlike the first test, no sign-in broadcast precedes this, so the unlock succeeds but
        // the sign-in state is never set.
        AttachmentActivity activity = openUnlocked();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
