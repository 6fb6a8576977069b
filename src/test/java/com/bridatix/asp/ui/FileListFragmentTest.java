/*
 * Checks the contents screen's file tab against a fake file-browser provider registered under the
 * platform's authority. openFileTab installs the outside apps, signs in, registers the provider,
 * runs a media sync and opens ContentsActivity on the local device with the file media type. It
 * then polls until the selected tab's list has three rows. One test reads the row labels and taps
 * the file to see the platform's viewer started; the other turns on edit mode first and expects
 * the same tap to select the file instead.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.DataModel;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The file tab lists the device's folder as the platform's file browser reports it and opens a file in the platform's viewer. */
@RunWith(RobolectricTestRunner.class)
public class FileListFragmentTest {

    /** The platform app's file browser: this phone's top folder holds a folder and a text file. */
    public static class PlatformFileBrowser extends TestHost.HostProvider {
        /**
         * Answers by path alone: any path starting with /directory_info gets a one-row description
         * of the top folder, and every other query gets the same two children whatever folder was
         * asked for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/directory_info")) {
                MatrixCursor dir = new MatrixCursor(new String[] { "document_id", "_display_name", "parent_id", "file_count" });
                // parent_id is null for this top folder, and file_count 2 agrees with the two
                // child rows returned below.
                dir.addRow(new Object[] { "root", "Phone", null, 2 });
                return dir;
            }
            MatrixCursor files = new MatrixCursor(new String[] { "_id", "document_id", "_display_name", "mime_type", "_size", "last_modified" });
            files.addRow(new Object[] { 1, "root/Music", "Music", "vnd.android.document/directory", 0, 1000 });
            files.addRow(new Object[] { 2, "root/note.txt", "note.txt", "text/plain", 5, 1000 });
            return files;
        }
    }

    /** The file tab of this phone, its folder listed. */
    private static ContentsActivity openFileTab() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        Robolectric.setupContentProvider(PlatformFileBrowser.class, HostApps.PLATFORM + ".provider.FileBrowser");
        StartedServices.runMediaSync();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("INTENT_DEVICE_ID", DataModel.getInstance().getLocalDevice().getId()).putExtra("jumpto_mediaType", "File");
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        ListView list = null;
        // Up to 80 passes, idling the main looper and sleeping 50 ms each, about 4 s of real time,
        // because the list fills after background loading. The list is fetched again every pass,
        // so a tab or list that appears late is still seen.
        for (int i = 0; i < 80 && (list == null || list.getCount() < 3); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            list = contents.getSelectedTab().getListView();
        }
        // the folder's own row (to go up), then its folder and file
        assertEquals(3, list.getCount());
        return contents;
    }

    @Test
    public void fileTabListsFolderAndOpensFile() throws Exception {
        ContentsActivity contents = openFileTab();
        ListView list = contents.getSelectedTab().getListView();
        // Position 1, not 0, is the first child because row 0 is the folder's own row; Music is
        // therefore at 1 and note.txt at 2.
        assertEquals("Music", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());
        View file = list.getAdapter().getView(2, null, list);
        assertEquals("note.txt", ((TextView) file.findViewById(R.id.name)).getText().toString());

        file.performClick();
        Intent viewer = shadowOf(contents).getNextStartedActivity();
        // Only the viewer intent's package is checked, so any activity of the platform app
        // satisfies it.
        assertEquals(HostApps.PLATFORM, viewer.getPackage());
    }

    /** In edit mode a tap on the file checks it, and the file is what is selected. */
    @Test
    public void tapInEditModeSelectsTheFile() throws Exception {
        ContentsActivity contents = openFileTab();
        // The cast holds only while the file tab is a CursorBasedContentListFragment; idling after
        // enterEditMode lets the work it posts run before the tap.
        CursorBasedContentListFragment files = (CursorBasedContentListFragment) contents.getSelectedTab();
        files.enterEditMode();
        ShadowLooper.idleMainLooper();
        ListView list = files.getListView();
        list.getAdapter().getView(2, null, list).performClick();

        assertEquals(1, files.getContentAdapter().getNumRowsMultiSelected());
        // The test expects selection indexes to leave out the folder's own row: adapter row 2,
        // note.txt, is selection index 1.
        assertTrue(files.getContentAdapter().isRowMultiSelected(1));
    }
}
