/*
 * Checks the player's document page and the jump to the document viewer. The test installs the
 * media store, runs a media sync and polls until the documents table has rows. It then loads those
 * rows into an adapter, selects the first and records its _id. PlayerActivity is opened on that
 * adapter, and the test waits for DocumentPlayerFragment with a non-empty title. Tapping the
 * placeholder icon and pressing OK in the dialog that follows must start the viewer action
 * carrying the recorded id.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkViewerUtils;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The player shows a document page (name and file-type icon) and opens it in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPlayerFragmentTest {
    /**
     * Application context whose content resolver is polled for document rows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheDocumentAndOpensItInTheViewer() throws Exception {
        // The host apps are readied and signed in before the media store is installed and synced,
        // so the documents table gets filled.
        HostApps.ready(30059);
        HostApps.signIn();
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        // The sync fills the table asynchronously, so the test polls until at least one row
        // exists; the cursor is closed on each poll.
        TestHost.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(ASPMediaStore.Documents.Media.CONTENT_URI, null, null, null, null)) {
                return c.getCount() > 0;
            }
        });
        SingleMediaTypeContentAdapter documents = new SingleMediaTypeContentAdapter();
        documents.setQueryParams(ASPMediaStore.Documents.Media.CONTENT_URI, null, null, null, null);
        documents.initContext(app);
        documents.loadDataSynchronously();
        // Selects row 0, the same row whose _id is read below.
        documents.setSingleSelectedRow(0);
        // The cursor must be on the first row before its _id can be read.
        documents.moveToFirst();
        long id = documents.getLong(documents.getColumnIndex("_id"));
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0).putExtra("PLAYER_CONTROLLER_TYPE", 0)
                .putExtra("CONTENT_ADAPTER", documents.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", documents.instantiateId());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The title is filled after the page appears, so both conditions are awaited together.
        TestHost.waitFor(() -> player.getCurrentPage() instanceof DocumentPlayerFragment && ((TextView) player.findViewById(R.id.title)).length() > 0);

        assertTrue(player.getCurrentPage() instanceof DocumentPlayerFragment);
        // The expected name is that of the first document row the sync produced.
        assertEquals("report.pdf", ((TextView) player.findViewById(R.id.title)).getText().toString().trim());
        DocumentPlayerFragment page = (DocumentPlayerFragment) player.getCurrentPage();
        // Tapping the placeholder icon opens a confirmation dialog, and the looper is idled so it
        // gets shown.
        page.getView().findViewById(R.id.document_placeholder_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK is what starts the viewer.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(player).getNextStartedActivity();
        assertEquals(SlinkViewerUtils.ACTION_VIEW_DOCUMENT, viewer.getAction());
        // The default of -1 makes the assertion fail if the extra is missing, not only if it holds
        // another id.
        assertEquals(id, viewer.getLongExtra(SlinkViewerUtils.EXTRA_MEDIA_STORE_ID, -1));
    }
}
