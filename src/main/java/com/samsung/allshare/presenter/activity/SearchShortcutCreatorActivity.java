/*
 * Answers a create-shortcut request by returning, with RESULT_OK, a result intent that holds an
 * intent for PresentationSearchActivity, an icon resource and a label, then finishes at once.
 */
package com.samsung.allshare.presenter.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.samsung.allshare.presenter.ResourceIds;

import java.util.Locale;

public class SearchShortcutCreatorActivity extends Activity {	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcutIntent = new Intent(this, PresentationSearchActivity.class);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Marks the target intent with the settings shortcut category before it is wrapped in the
		// result.
		shortcutIntent.addCategory("com.android.settings.SHORTCUT");
		
		Intent intent = new Intent();		
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		
		ShortcutIconResource iconResource = ShortcutIconResource.fromContext(this, ResourceIds.Drawables.searchShortcutIcon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		Configuration config = getResources().getConfiguration();
		Locale currentLocale = Resources.getSystem().getConfiguration().locale;		
		String label;
		// The shortcut name is taken in the system locale
		if (!config.locale.equals(currentLocale)) {
			Locale languageLocale = config.locale; 
			// The resources are switched to the system locale only long enough to read the label,
			// then set back to the app's locale so the rest of the app keeps its language.
			config.locale = currentLocale;			
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			label = getString(ResourceIds.Strings.searchShortcutName);
			config.locale = languageLocale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());			
		} else {
			label = getString(ResourceIds.Strings.searchShortcutName);
		}
		
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
		
		setResult(RESULT_OK, intent);
		finish();
	}
}
