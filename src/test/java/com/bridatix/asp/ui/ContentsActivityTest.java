/*
 * Opens ContentsActivity under Robolectric after a media sync and checks what it shows. The first
 * test waits for the sync manager's queued work, inserts a document for the local device and opens
 * the Files tab. It then checks the shipped notice, the tab titles, the document listed on the
 * Documents tab, the loading indicators and tab-strip switching. Other tests start the screen
 * through the attach action, on this phone and on an inserted PC device that is then removed from
 * DataModel. A further test checks that the tab strip's top lies at or below the action bar's
 * bottom. idle drains the main looper between steps.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.sync.SingleThreadedSyncManager;
import com.bridatix.asp.sync.SyncManager3;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The content screen opens with the local device's tabs, lists its documents and switches tabs. */
@RunWith(RobolectricTestRunner.class)
public class ContentsActivityTest {
    /**
     * Used to build the screen intents and reach the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Ten fixed passes let chained posts on the main looper run; ten is a bound, not a check that
     * the queue is empty.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void localDeviceTabsListAndSwitch() throws Exception {
        StartedServices.runMediaSync();
        // the media sync the start ran is over (it keeps only what the phone's media store holds)
        Field handler = SingleThreadedSyncManager.class.getDeclaredField("handler");
        handler.setAccessible(true);
        CountDownLatch synced = new CountDownLatch(1);
        ((Handler) handler.get(ServiceLocator.get(SyncManager3.class))).post(synced::countDown);
        synced.await(60, TimeUnit.SECONDS);
        IDevice local = DataModel.getInstance().getLocalDevice();
        ContentValues doc = new ContentValues();
        doc.put("_display_name", "notes.pdf");
        doc.put("title", "notes.pdf");
        doc.put("_data", "/sdcard/Documents/notes.pdf");
        doc.put("mime_type", "application/pdf");
        doc.put("_size", 1000);
        doc.put("device_id", local.getId());
        // The document is inserted only after the sync pass, so that pass cannot drop it.
        app.getContentResolver().insert(ASPMediaStore.Documents.Media.CONTENT_URI, doc);

        Intent intent = new Intent(app, ContentsActivity.class).putExtra("INTENT_DEVICE_ID", local.getId())
                .putExtra("jumpto_mediaType", "File");
        UIContext.getInstance().setDisplayedNotification(false); // as in a new process: no other test's screen showed the notice
        ContentsActivity activity = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        // The notice dialog is added while the main looper runs, so it is looked up only after
        // idling.
        idle();
        // no system notice kept: the one the app ships (assets/post-notice.json) shows
        android.app.DialogFragment notice = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("asp_notification_0");
        assertEquals("Your other devices show their files here while they are on and signed in to the same account.",
                ((TextView) notice.getDialog().findViewById(R.id.message)).getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        PagerAdapter pages = pager.getAdapter();
        List<String> titles = new ArrayList<String>();
        // The titles are read from the pager's adapter, in page order.
        for (int i = 0; i < pages.getCount(); i++) {
            titles.add(pages.getPageTitle(i).toString());
        }
        List<String> expected = new ArrayList<String>(List.of("Photos", "Music", "Videos"));
        // A Documents tab is expected only when the local device syncs documents. The full order
        // is Photos, Music, Videos, then Documents if present, then Files.
        if (local.syncsMediaType(IDevice.SyncedMediaType.DOCUMENTS)) {
            expected.add("Documents");
        }
        expected.add("Files");
        assertEquals(expected, titles);

        // opened on the files tab; the documents tab beside it lists this device's document
        assertEquals(titles.indexOf("Files"), pager.getCurrentItem());
        DocumentListFragment docTab = null;
        // The Documents tab is found among the attached fragments, the last match kept. If none
        // exists, docTab stays null and the next line throws.
        for (android.app.Fragment page : activity.getFragmentManager().getFragments()) {
            if (page instanceof DocumentListFragment) {
                docTab = (DocumentListFragment) page;
            }
        }
        ListView list = docTab.getListView();
        // Waits at most 1200 × 50 ms, about one minute, for the list to fill.
        for (int i = 0; i < 1200 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // Lays out the list's rows so getChildAt(0) returns the first row.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("notes.pdf", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // a finished sync's message is not shown again by the next content load
        docTab.showLoadingSyncing("Syncing documents");
        docTab.hideLoading(ContentListFragment.LoadingProgressManager.FLAG_LOADING_SYNCING);
        docTab.showLoading(ContentListFragment.LoadingProgressManager.FLAG_LOADING_CONTENT);
        // After the syncing flag is cleared, a content load shows only the plain progress bar, not
        // the sync toast layout.
        assertEquals(View.GONE, docTab.getView().findViewById(R.id.toast_progressbar_layout).getVisibility());
        assertEquals(View.VISIBLE, docTab.getView().findViewById(R.id.progressbar).getVisibility());
        docTab.hideLoading(ContentListFragment.LoadingProgressManager.FLAG_LOADING_CONTENT);

        // the tab strip switches pages
        activity.findViewById(TitleTabContainer.TAB_ID).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(PhotoListFragment.class, activity.getSelectedTab().getClass());
    }

    /** The platform's attach action opens the screen in attachment mode on the device it names. */
    @Test
    public void attachActionOpensAttachmentMode() throws Exception {
        StartedServices.runMediaSync();
        IDevice local = DataModel.getInstance().getLocalDevice();
        // The attach action carries the device as a long "deviceId" extra, unlike the int
        // INTENT_DEVICE_ID used elsewhere.
        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.attachment.Attach").setClass(app, ContentsActivity.class)
                .putExtra("deviceId", (long) local.getId());
        ContentsActivity activity = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        idle();
        // The attachment-mode content area exists only in that layout, so finding it shows
        // attachment mode was chosen.
        assertEquals(true, activity.findViewById(R.id.attach_mode_content_area) != null);
        assertEquals(local.getId(), activity.getDevice().getId());
        // In attachment mode the photo list is added under TAG_PHOTO_ATTACH.
        assertEquals(PhotoListFragment.class,
                activity.getFragmentManager().findFragmentByTag(ContentsActivity.TAG_PHOTO_ATTACH).getClass());
    }

    /** In attachment mode (no drawer) the screen stays up when the device it shows leaves the account. */
    @Test
    public void attachmentModeResumesAfterItsDeviceLeft() throws Exception {
        StartedServices.runMediaSync();
        ContentValues pc = new ContentValues();
        pc.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        pc.put("physical_type", SlinkDevicePhysicalType.PC.name());
        pc.put("alias_name", "Office PC");
        // The new device's id is the last segment of the URI the insert returns.
        final int pcId = Integer.parseInt(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, pc).getLastPathSegment());
        // The screen is opened only once DataModel has picked up the inserted device.
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(pcId) != null);
        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.attachment.Attach").setClass(app, ContentsActivity.class)
                .putExtra("deviceId", (long) pcId);
        ActivityController<ContentsActivity> screen = Robolectric.buildActivity(ContentsActivity.class, intent).setup();
        idle();
        assertEquals(pcId, screen.get().getDevice().getId());

        // The device leaves DataModel while the screen shows it. The pause and resume then run the
        // screen's resume path against the missing device.
        DataModel.getInstance().removeDevice(DataModel.getInstance().getDeviceById(pcId));
        screen.pause().resume();
        idle();
        assertFalse(screen.get().isFinishing());
    }

    /** The screen lays its action bar over the content (FEATURE_ACTION_BAR_OVERLAY): the tab strip starts below the bar. */
    @Test
    public void tabStripLiesBelowTheActionBar() throws Exception {
        StartedServices.runMediaSync();
        Intent intent = new Intent(app, ContentsActivity.class).putExtra("INTENT_DEVICE_ID", DataModel.getInstance().getLocalDevice().getId());
        ContentsActivity activity = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        idle();
        // The platform's action bar container is found by resource id through the system
        // resources.
        View bar = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        int[] barAt = new int[2];
        bar.getLocationInWindow(barAt);
        int[] tabsAt = new int[2];
        activity.findViewById(R.id.pager_tab_container).getLocationInWindow(tabsAt);
        // A zero-height bar fails the check. The tab strip's top must be at or below the bar's
        // bottom, and the message gives both positions.
        assertTrue("tab strip at " + tabsAt[1] + ", bar " + barAt[1] + ".." + (barAt[1] + bar.getHeight()),
                bar.getHeight() > 0 && tabsAt[1] >= barAt[1] + bar.getHeight());
    }
}
