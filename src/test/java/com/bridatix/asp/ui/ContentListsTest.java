package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J4, J6: the photo and music tabs show this phone's items (as the app's sync indexed them) and open the player on a tap. */
@RunWith(RobolectricTestRunner.class)
public class ContentListsTest {

    /** The phone's MediaStore synced into the app's provider, then the content screen of this phone on the given tab. */
    private static ContentsActivity open(final Uri synced, String tab) throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(synced, null, null, null, null);
                boolean done = c.getCount() > 0;
                c.close();
                return done;
            }
        });
        IDevice local = DataModel.getInstance().getLocalDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("INTENT_DEVICE_ID", local.getId()).putExtra("jumpto_mediaType", tab);
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        for (int i = 0; i < 80 && contents.getSelectedTab().getListView().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return contents;
    }

    @Test
    public void photoTabShowsThePhotoAndPlaysIt() throws Exception {
        ContentsActivity contents = open(ASPMediaStore.Images.Media.CONTENT_URI, "Photo");
        ContentListFragment tab = contents.getSelectedTab();
        assertTrue(tab instanceof PhotoListFragment);
        ListView list = tab.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cell0).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cell1).getVisibility());

        row.findViewById(R.id.cell0).findViewById(R.id.cell_image).performClick();
        Intent play = shadowOf(contents).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.hasExtra("CONTENT_ADAPTER"));
    }

    @Test
    public void musicTabShowsTheSongAndPlaysIt() throws Exception {
        ContentsActivity contents = open(ASPMediaStore.Audio.Media.CONTENT_URI, "Music");
        ContentListFragment tab = contents.getSelectedTab();
        assertTrue(tab instanceof MusicListFragment);
        ListView list = tab.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Song", ((TextView) row.findViewById(R.id.name)).getText().toString());

        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent play = shadowOf(contents).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
    }
}
