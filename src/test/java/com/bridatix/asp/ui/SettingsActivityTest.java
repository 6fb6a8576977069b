/*
 * Robolectric tests of the settings screen. The video optimisation switch is toggled and checked
 * in SlinkUserSettings and in the "asp_pref_15" shared preferences. Later instances of both
 * settings screens are built to see that the value is kept. The storages row and the video row are
 * clicked to check which activity each starts.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.samsung.android.sdk.samsunglink.SlinkUserSettings;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings show, change and keep the video optimisation, and open the rows' screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The video row's layout holds a generic switch, so the lookup goes through the row first.
     */
    private static Switch videoSwitch(SettingsActivity settings) {
        return (Switch) settings.findViewById(R.id.settings_video_quality).findViewById(R.id.settings_switch);
    }

    @Test
    public void videoOptimisationIsChangedAndKept() throws Exception {
        StartedServices.runMediaSync();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView title = (TextView) settings.findViewById(R.id.settings_video_quality).findViewById(R.id.settings_text);
        assertEquals(settings.getString(R.string.settings_video_qual), title.getText().toString());
        // Off before any change.
        assertFalse(videoSwitch(settings).isChecked());

        // Checking the switch alone writes the setting, with no save step, as the next two asserts
        // show.
        videoSwitch(settings).setChecked(true);
        assertTrue(SlinkUserSettings.getInstance(app).getVideoOptimizationEnabled());
        // Read straight from the "asp_pref_15" file with a default of false, so true proves it was
        // written there.
        assertTrue(app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean("video_optimization_enabled", false));

        // a later visit shows what was chosen, also on the screen of its own
        assertTrue(videoSwitch(Robolectric.buildActivity(SettingsActivity.class).setup().get()).isChecked());
        VideoQualitySettingsActivity own = Robolectric.buildActivity(VideoQualitySettingsActivity.class).setup().get();
        // a phone of Android L or later: the switch is in the screen's sub action bar
        Switch ownSwitch = (Switch) own.findViewById(R.id.option_switch);
        assertTrue(ownSwitch.isChecked());
        // Unchecking on the dedicated screen clears the same setting the main screen reads.
        ownSwitch.setChecked(false);
        assertFalse(SlinkUserSettings.getInstance(app).getVideoOptimizationEnabled());

        // The storages row opens the registered storage list.
        settings.findViewById(R.id.settings_storages).performClick();
        assertEquals(SettingsRegisteredStorageActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a phone the video row opens the video quality screen. */
    @Test
    public void theVideoRowOpensItsScreen() throws Exception {
        StartedServices.runMediaSync();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_video_quality).performClick();
        assertEquals(VideoQualitySettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
