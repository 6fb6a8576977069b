/*
 * Opens GuidePopupActivity with type 1 and checks one page's text and a page count of 3. It then
 * ticks the do-not-show box and closes, expecting the activity to finish and the choice to be kept
 * both in the asp_pref_15 preferences and in UIContext's in-memory flag.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.UIContext;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home tutorial shows its pages and, on close, keeps the "do not open again" choice. */
@RunWith(RobolectricTestRunner.class)
public class GuidePopupActivityTest {

    @Test
    public void showsTheHomeGuideAndClosesKeepingTheChoice() {
        // The type extra picks which guide is shown; this test uses 1, while HomeActivity's test
        // expects its own launch to carry 0.
        Intent intent = new Intent(TestHost.app(), GuidePopupActivity.class).putExtra("type", 1);
        GuidePopupActivity guide = Robolectric.buildActivity(GuidePopupActivity.class, intent).setup().get();

        assertEquals("Register a PC to see its files here.",
                ((TextView) guide.findViewById(R.id.guide_home_pc_text)).getText().toString());
        assertEquals(3, guide.pageCount);

        ((CheckBox) guide.findViewById(R.id.tutorial_do_not_show_checkbox)).setChecked(true);
        // The box is ticked before the close so the close handler sees it checked; both stores are
        // asserted only afterwards.
        guide.findViewById(R.id.tutorial_close_button).performClick();

        assertTrue(guide.isFinishing());
        assertTrue(TestHost.app().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE)
                .getBoolean("dns_tutorial_home_dialog", false));
        assertTrue(UIContext.getInstance().mTutorialHomePopupDismissed);
    }
}
