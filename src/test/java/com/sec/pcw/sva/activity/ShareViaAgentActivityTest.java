/*
 * Robolectric tests of the share-via screen: start() opens ShareViaAgentActivity with a service's
 * package name and two photos, then runs the main looper until the screen's dialog is up. In the
 * first test an activity of that package accepts multi-image sends, so the dialog lists it, and
 * picking it starts ShareViaAgentService with the same extras, shows a toast and finishes the
 * screen. In the second test nothing of the package is installed, so a registration message
 * appears and the screen finishes within three seconds.
 */
package com.sec.pcw.sva.activity;

import static com.sec.pcw.sva.service.ShareViaAgentServiceTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sec.pcw.R;
import com.sec.pcw.sva.ShareSourceList;
import com.sec.pcw.sva.service.ShareViaAgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareViaAgentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShareViaAgentActivity start(String spName) {
        // "spname" and "shareSourceList" are the extras the screen reads, and the first test
        // expects the same keys on the service start it causes.
        Intent share = new Intent(app, ShareViaAgentActivity.class).putExtra("spname", spName)
                .putExtra("shareSourceList", new ShareSourceList(Arrays.asList(photo("a.jpg"), photo("b.jpg"))));
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // it posted to the main looper, so the dialog exists before the caller looks for it.
        ShareViaAgentActivity activity = Robolectric.buildActivity(ShareViaAgentActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The user picks one of the service's targets; the agent gets the files for it. */
    @Test
    public void theChosenTargetGetsTheFilesThroughTheAgent() throws Exception {
        ComponentName album = new ComponentName("com.example.photos", "com.example.photos.AlbumActivity");
        // The label set here is what the dialog must list and what goes on to the agent as
        // displaySpName.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(album).nonLocalizedLabel = "Family album";
        IntentFilter takesPhotos = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        // Activities found by default-only intent queries must declare CATEGORY_DEFAULT, so
        // without it the album would not match.
        takesPhotos.addCategory(Intent.CATEGORY_DEFAULT);
        takesPhotos.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(album, takesPhotos);

        ShareViaAgentActivity activity = start("com.example.photos");
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        // One item means the album is the only match for the package.
        assertEquals(1, targets.getListView().getCount());
        assertEquals("Family album", targets.getListView().getItemAtPosition(0));
        // Service starts recorded during setup are dropped here, so the next started service is
        // the one the click caused.
        shadowOf(app).clearStartedServices();
        shadowOf(targets).clickOnItem(0);

        Intent agent = shadowOf(app).getNextStartedService();
        assertEquals(ShareViaAgentService.class.getName(), agent.getComponent().getClassName());
        assertEquals("com.example.photos", agent.getStringExtra("spname"));
        assertEquals("Family album", agent.getStringExtra("displaySpName"));
        assertEquals(2, ((ShareSourceList) agent.getParcelableExtra("shareSourceList")).getSources().size());
        // The toast text is the string resource formatted with the chosen target's label.
        assertEquals(app.getString(R.string.sva_send_single_start, "Family album"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** With no target (the service's app is missing), the user is asked to register and the screen closes. */
    @Test
    public void withoutATargetTheUserIsAskedToRegister() {
        // No activity is registered for this package, so the screen has no target to offer.
        ShareViaAgentActivity activity = start("com.example.absent");

        assertEquals(app.getString(R.string.msg_request_register),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The main looper is paused in this test, so delayed messages run only when its clock is
        // advanced; three seconds covers the delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
    }
}
