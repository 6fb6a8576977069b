/*
 * Checks two outgoing actions of the server's plugins. MessagePlugin.sendEmail starts a send
 * activity, preferring one mail package when it is installed. DMDSPlugin.sendDSIntent broadcasts
 * an intent whose extras come from a JSON array. installMailApp registers a fake activity with an
 * ACTION_SEND text/plain filter in the shadow PackageManager, so intent resolution has candidates.
 */
package com.sec.pcw.service.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sec.pcw.server.NodeServerService;
import com.sec.pcw.service.dmds.DMDSPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagePluginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void installMailApp(String pkg, String activity) throws Exception {
        ComponentName mail = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, sends);
    }

    /**
     * The server sends an e-mail (by Gmail where installed) and a device-management intent. (Its text messages
     * go through SmsManager, which Robolectric's Android 15 has no SMS service for.)
     */
    @Test
    public void theServerSendsAnEmailAndAnIntent() throws Exception {
        Robolectric.buildService(NodeServerService.class).create();

        // Two handlers are registered and the assertion below expects the second package, so the
        // choice is not simply the first match.
        installMailApp("com.example.mail", "com.example.mail.Compose");
        installMailApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        // Clears earlier starts so the next started activity is the mail one.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(1, MessagePlugin.sendEmail("Log attached"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals("Log attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The recipient list is a fixed address the plugin supplies; sendEmail is given only the
        // body text.
        assertArrayEquals(new String[] { "hello@support.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Each element names one extra by keyName, with its type and value; "int" and "String"
        // become an int and a string extra.
        assertEquals(1, DMDSPlugin.sendDSIntent("com.example.ds.SYNC",
                "[{\"keyName\":\"count\",\"type\":\"int\",\"value\":3},{\"keyName\":\"mode\",\"type\":\"String\",\"value\":\"full\"}]"));
        // the server's own thread broadcasts its states meanwhile: take the DS intent by its action
        Intent ds = null;
        // Copies the list to an array before iterating, since another thread may add broadcasts
        // meanwhile; if several match, the last one wins.
        for (Intent sent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if ("com.example.ds.SYNC".equals(sent.getAction())) ds = sent;
        }
        assertEquals(3, ds.getIntExtra("count", 0));
        assertEquals("full", ds.getStringExtra("mode"));
        // an extra of an unknown type sends nothing
        assertEquals(0, DMDSPlugin.sendDSIntent("com.example.ds.SYNC", "[{\"keyName\":\"k\",\"type\":\"float\",\"value\":1}]"));
    }
}
