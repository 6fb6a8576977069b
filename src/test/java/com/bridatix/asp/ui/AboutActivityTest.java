/*
 * Tests the about screen and the debug log-level screen through Robolectric. On the about screen,
 * the version text is formatted from the application's version, and the licence and introduction
 * views each start a screen with fixed extras. Opening the introduction also clears the auto-login
 * preference. The log-level test moves the seek bar, picks a menu item, and reads back every
 * integer in the log-level preferences.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about screen shows the app's version and opens the licence and the introduction. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void versionAndLinks() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ServiceLocator.get(ASPApplication.class).getVersion();
        TextView versionText = (TextView) activity.findViewById(R.id.version);
        // The text must equal setting_right formatted with the version, so changing that string's
        // format changes the expected text too.
        assertEquals(activity.getString(R.string.setting_right, version), versionText.getText().toString());

        activity.findViewById(R.id.licenseText).performClick();
        Intent license = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseInfoKKActivity.class.getName(), license.getComponent().getClassName());
        // The licence screen learns through the from extra that it was opened by AboutActivity.
        assertEquals("AboutActivity", license.getStringExtra("from"));

        // auto_login is set true first, so the check below shows that the introduction turned it
        // off. The read defaults to true, so a key that was removed would also fail.
        activity.getSharedPreferences("asp_pref_15", 0).edit().putBoolean("auto_login", true).commit();
        activity.findViewById(R.id.introduction).performClick();
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intro.getComponent().getClassName());
        // The login screen is asked to reopen the introduction rather than a plain sign-in.
        assertTrue(intro.getBooleanExtra(AboutFragment.TAG_REOPEN_INTRO, false));
        assertFalse(activity.getSharedPreferences("asp_pref_15", 0).getBoolean("auto_login", true));
    }

    /** The debug screen sets every log level at once and saves them. */
    @Test
    public void debugLogLevelsAreSaved() {
        DebugLogLevelActivity activity = Robolectric.buildActivity(DebugLogLevelActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(list.getCount() > 0);

        ((SeekBar) activity.findViewById(R.id.levelSeek)).setProgress(1);
        // Clicking the menu item whose id is Menu.FIRST stores the levels in the preferences read
        // next.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        Map<String, ?> saved = activity.getSharedPreferences(AspLogLevels.LOG_FILENAME, 0).getAll();
        int levels = 0;
        for (Object value : saved.values()) {
            if (value instanceof Integer) {
                // Seek progress 1 must be stored as 3 in every integer entry; entries of other
                // types are skipped.
                assertEquals(3, ((Integer) value).intValue());
                levels++;
            }
        }
        // Makes sure the test cannot pass when no integer entries were saved at all.
        assertTrue(levels > 0);
    }
}
