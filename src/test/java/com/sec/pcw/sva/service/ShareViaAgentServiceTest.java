/*
 * Tests ShareViaAgentService on its own: started with a share list, a package name and a display
 * name, it hands the files to that package's app off the main thread, records the request in
 * ShareSourceManager's adapter as "<display name>: <count> file(s) - <state>", and stops itself.
 * Because the work runs on another thread, each test sleeps in short steps and idles the main
 * looper to let results come back. Anonymous subclasses override startActivity to make the system
 * refuse the share or to hold it open while the agent is destroyed. photo() is public and static
 * so the activity test can build the same share sources.
 */
package com.sec.pcw.sva.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListAdapter;

import com.sec.pcw.sva.ShareSource;
import com.sec.pcw.sva.ShareSourceList;
import com.sec.pcw.sva.ShareSourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ShareViaAgentServiceTest {

    /** A photo of the phone's DCIM folder as the share-via screens hand it on. */
    public static ShareSource photo(String name) {
        // The values are written in the order ShareSource.CREATOR reads them back: name, MIME
        // type, size 2048, content Uri, name again and file path.
        Parcel p = Parcel.obtain();
        p.writeString(name);
        p.writeString("image/jpeg");
        p.writeLong(2048);
        p.writeParcelable(Uri.parse("file:///sdcard/DCIM/" + name), 0);
        p.writeString(name);
        p.writeString("/sdcard/DCIM/" + name);
        // The read has to start at the first value written, so the position goes back to 0;
        // otherwise it would begin after the last value.
        p.setDataPosition(0);
        return ShareSource.CREATOR.createFromParcel(p);
    }

    /** Runs the main looper until the agent has stopped itself, or two seconds have passed. */
    private static void idleUntilStopped(ShareViaAgentService agent) throws InterruptedException {
        // 200 rounds of 10 ms give about two seconds. The sleep lets the worker thread move on,
        // and idle() runs what it posted to the main looper, such as a stopSelf call.
        for (int i = 0; i < 200 && !shadowOf(agent).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The agent shares the given photos with the chosen service's app, lists the request, then stops. */
    @Test
    public void sharesThePhotosWithTheServiceApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extras are those the activity sends, plus "fullType", set to 1.
        Intent start = new Intent(app, ShareViaAgentService.class)
                .putExtra("shareSourceList", new ShareSourceList(Arrays.asList(photo("a.jpg"), photo("b.jpg"))))
                .putExtra("spname", "com.example.photos").putExtra("displaySpName", "Photos").putExtra("fullType", 1);
        ServiceController<ShareViaAgentService> agent = Robolectric.buildService(ShareViaAgentService.class, start).create();
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1.
        agent.startCommand(0, 1);

        Intent shared = null;
        // The share is started from the worker, so the loop polls for up to two seconds until the
        // shadow records the started activity.
        for (int i = 0; i < 200 && shared == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shared = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("com.example.photos", shared.getPackage());
        assertEquals("image/jpeg", shared.getType());
        // The streams keep the order of the share list, so index 1 holds b.jpg.
        ArrayList<Uri> files = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("file:///sdcard/DCIM/b.jpg"), files.get(1));

        idleUntilStopped(agent.get());
        ListAdapter requests = ShareSourceManager.getInstance(app).getAdapter();
        // The newest request is at the end of the adapter, so the last item carries the outcome of
        // this share.
        assertEquals("Photos: 2 file(s) - sent", requests.getItem(requests.getCount() - 1));
        assertTrue(shadowOf(agent.get()).isStoppedBySelf());
    }

    /** A share the system refuses is listed as failed, and the agent still stops when no request is left. */
    @Test
    public void aRefusedShareIsFailedAndTheAgentStops() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareViaAgentService.class)
                .putExtra("shareSourceList", new ShareSourceList(Arrays.asList(photo("a.jpg"))))
                .putExtra("spname", "com.example.photos").putExtra("displaySpName", "Locked");
        // Overriding startActivity to throw SecurityException shows how the agent handles a target
        // activity the system will not start.
        ShareViaAgentService refusing = new ShareViaAgentService() {
            @Override
            public void startActivity(Intent intent) {
                throw new SecurityException("Permission Denial: not exported");
            }
        };
        // ServiceController.of drives the given instance, so the overridden startActivity is the
        // one the agent calls.
        ServiceController.of(refusing, start).create().startCommand(0, 1);

        idleUntilStopped(refusing);
        ListAdapter requests = ShareSourceManager.getInstance(refusing).getAdapter();
        assertEquals("Locked: 1 file(s) - failed", requests.getItem(requests.getCount() - 1));
        assertTrue(shadowOf(refusing).isStoppedBySelf());
    }

    /** A share still running when the agent is destroyed ends without calling back into the destroyed agent. */
    @Test
    public void aDestroyedAgentIsNotCalledBackByItsWorker() throws Exception {
        // The latch blocks startActivity on the worker until the test counts it down, so the share
        // is still running when destroy() happens.
        final CountDownLatch sharing = new CountDownLatch(1);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareViaAgentService.class)
                .putExtra("shareSourceList", new ShareSourceList(Arrays.asList(photo("a.jpg"))))
                .putExtra("spname", "com.example.photos").putExtra("displaySpName", "Slow");
        ShareViaAgentService slow = new ShareViaAgentService() {
            @Override
            public void startActivity(Intent intent) {
                try {
                    sharing.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The agent is created, started and destroyed at once, while its worker waits inside
        // startActivity.
        ServiceController.of(slow, start).create().startCommand(0, 1).destroy();
        // Releases the worker, which now finishes a share that belongs to a destroyed agent.
        sharing.countDown();

        ListAdapter requests = ShareSourceManager.getInstance(slow).getAdapter();
        // Polls for up to about two seconds until the request is listed as sent.
        for (int i = 0; i < 200 && !"Slow: 1 file(s) - sent".equals(requests.getItem(requests.getCount() - 1)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This wait gives the worker time to call back into the agent after it records the
        // request, so the assertion below would see a late stopSelf.
        Thread.sleep(100);
        assertEquals("Slow: 1 file(s) - sent", requests.getItem(requests.getCount() - 1));
        // Only the destroyed instance is checked: no stopSelf reached it after the share ended.
        assertFalse(shadowOf(slow).isStoppedBySelf());
    }
}
