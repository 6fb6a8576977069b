/*
 * Robolectric tests that start the registration help screens and check what they show and what
 * they launch: the paged help opened with the "TV" page extra, the PC help's third text, and the
 * TV help's settings button. Each activity is built through setup(), so its create, start and
 * resume callbacks have run before any view is read.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registration help opens on the asked page, with its numbered steps. */
@RunWith(RobolectricTestRunner.class)
public class RegisterHelpActivityTest {

    @Test
    public void opensOnTheTvPage() throws Exception {
        // The media sync runs before the activity is built, so the screen starts with the app's
        // services already up.
        StartedServices.runMediaSync();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterHelpActivity.class)
                .putExtra("registered_device_help_page", "TV");
        RegisterHelpActivity help = Robolectric.buildActivity(RegisterHelpActivity.class, intent).setup().get();

        ViewPagerSimple pager = (ViewPagerSimple) help.findViewById(R.id.viewpager);
        // The pager has three pages, and asking for "TV" puts it on index 2, the last of them.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // This view belongs to the TV page's second section, and the number of its first step must
        // read "1.".
        TextView secondWayFirstStep = (TextView) help.findViewById(R.id.registered_tv_help_section2_number1);
        assertEquals("1.", secondWayFirstStep.getText().toString());
    }

    /** The how-to-use help shows its texts; the TV help's button opens the device's nearby-sharing settings. */
    @Test
    public void pcAndTvHelpOpen() throws Exception {
        RegisterPCHelpActivity pc = Robolectric.buildActivity(RegisterPCHelpActivity.class).setup().get();
        assertEquals(pc.getString(R.string.userguide_how_help_text3),
                ((TextView) pc.findViewById(R.id.register_pc_help_text3)).getText().toString());

        TVHelpActivity tv = Robolectric.buildActivity(TVHelpActivity.class).setup().get();
        // The click only records the start of an activity; the shadow's next started activity
        // returns the intent the button sent.
        tv.findViewById(R.id.tv_jump_to_settings).performClick();
        assertEquals(TVHelpActivity.NEARBY_SETTINGS_INTENT, shadowOf(tv).getNextStartedActivity().getAction());
    }
}
