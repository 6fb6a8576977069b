/*
 * Checks that a browser built for the local device over a temporary folder lists a folder before a
 * file and leaves out the dot-named entry. It also checks that deleting a selected file removes it
 * from disk and from the list. A local device row is inserted first because the browser is made
 * for the data model's local device, which the model only has once that row reaches it.
 */
package com.bridatix.asp.datamodel.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;

import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ASPFileBrowserFactoryTest {

    @Test
    public void thePhonesFoldersAreBrowsedFoldersFirst() throws Exception {
        ContentValues phone = new ContentValues();
        phone.put("transport_type", "LOCAL");
        TestHost.app().getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, phone);
        // Polls until the model lists exactly this one device, so the cast to Device below gets
        // the phone.
        TestHost.waitFor(() -> DataModel.getInstance().getDevices().size() == 1);
        File dir = Files.createTempDirectory("docs").toFile();
        new File(dir, "b.txt").createNewFile();
        new File(dir, ".hidden").createNewFile();
        new File(dir, "zoo").mkdir();

        ASPFileBrowser<LocalASPFile> browser = ASPFileBrowserFactory.createBrowser((Device) DataModel.getInstance().getLocalDevice(),
                new LocalASPFile(dir), null, ASPFileSortType.NAME_ASC, null, false);

        // Three entries were made but two are expected: .hidden is not counted, and with NAME_ASC
        // the folder zoo comes before b.txt.
        assertEquals(2, browser.getCount());
        assertEquals("zoo", browser.getFile(0).getName());
        assertEquals("b.txt", browser.getFile(1).getName());
        // Index 1 is b.txt; the checks after the delete expect it gone from disk and the count to
        // drop from 2 to 1.
        browser.setSelected(1, true);
        assertEquals(0, browser.deleteSelectedFiles().size());
        assertFalse(new File(dir, "b.txt").exists());
        assertEquals(1, browser.getCount());
    }
}
