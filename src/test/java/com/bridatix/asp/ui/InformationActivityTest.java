/*
 * Builds InformationActivity after ready and signIn and compares its version line with the
 * formatted version string from ASPApplication. It then clicks the licence entry and builds the
 * LicenseInfoActivity from the intent that click started. Finally it checks that the web view
 * loaded the bundled asset page.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The information screen shows the app's version and opens the licences, which show the bundled licence page. */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    @Test
    public void versionAndLicences() {
        HostApps.ready(30059);
        HostApps.signIn();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // The subtext is looked up inside the version row's view, so a view with the same id in
        // another row cannot be picked up.
        TextView version = (TextView) info.findViewById(R.id.information_version).findViewById(R.id.information_version_subtext);
        // The expected text is formatted from the app's own string resource and version, so the
        // check holds whatever version the build carries.
        assertEquals(info.getString(R.string.setting_version_first, ServiceLocator.get(ASPApplication.class).getVersion()),
                version.getText().toString());

        info.findViewById(R.id.information_license).performClick();
        Intent licence = shadowOf(info).getNextStartedActivity();
        assertEquals(LicenseInfoActivity.class.getName(), licence.getComponent().getClassName());
        // The started intent goes straight into buildActivity, so the licence page gets exactly
        // what the information screen sent.
        LicenseInfoActivity page = Robolectric.buildActivity(LicenseInfoActivity.class, licence).setup().get();
        WebView web = (WebView) page.findViewById(R.id.licenseInfoWebView);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
    }
}
