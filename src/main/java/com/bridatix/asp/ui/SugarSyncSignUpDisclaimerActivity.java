/*
 * Shows a disclaimer screen before storage sign-up, then forwards the "target_sign_in_key" extra
 * it was started with to StorageServiceSignUpActivity. It finishes itself after launching that
 * activity, so Back does not return here. On tablets the window has no title feature, closes on an
 * outside touch and offers a Next menu item. On other devices the action bar shows the title with
 * Up navigation. The layout's next button and the menu item both launch the same sign-up screen.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.R;

public class SugarSyncSignUpDisclaimerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// getExtras() returns null when the intent has no extras, so this line throws unless the
		// activity was started with them.
		final String signInKey = extras.getString("target_sign_in_key");
		
		// Window features must be requested before setContentView, which is why this branch comes
		// first.
		boolean isLargeLayout = ServiceLocator.get(ASPApplication.class).isTablet();
		if (isLargeLayout) {
			setFinishOnTouchOutside(true);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			// UI modifications for tablets
	    	final int smallestScreenWidthDp = this.getResources().getConfiguration().smallestScreenWidthDp;
	    	// Screens at least 480dp wide on their smallest side switch theme here; setTheme also
	    	// has to run before the content view is set.
	    	if (smallestScreenWidthDp >= 480) {
	    		setTheme(R.style.ASP_Theme);
	    	}
		}

    	
		setContentView(R.layout.sugarsync_signup_disclaimer);
		
		final ActionBar actionBar = getActionBar();
		
		// Tablets show the title in the layout's own text view and get no Up button.
		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText(R.string.joinsugar_sugarsync_signup);
		} else {
			setTitle(R.string.joinsugar_sugarsync_signup);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		findViewById(R.id.button_next_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(SugarSyncSignUpDisclaimerActivity.this, StorageServiceSignUpActivity.class);
				intent.putExtra("target_sign_in_key", signInKey);
				SugarSyncSignUpDisclaimerActivity.this.startActivity(intent);
				finish();
			}
		});
		

	}

	
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
     	// Returning false on non-tablets means no options menu is shown there.
     	boolean handled = false;
        final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
        if (aspApplication.isTablet()){
        	final MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.storage_disclaimer_next_menu, menu);
			handled = true;
        }
        return handled;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
		boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            // Up navigation only finishes, returning to whichever screen started this one.
            case android.R.id.home:
				handled = true;
                finish();
                break;

            case R.id.option_next:
				handled = true;
            	// Re-reads the key from the intent, the same value the button listener captured in
            	// onCreate.
            	final Bundle extras = getIntent().getExtras();
                final String signInKey = extras.getString("target_sign_in_key");
                intent = new Intent(this, StorageServiceSignUpActivity.class);
                intent.putExtra("target_sign_in_key", signInKey);
                startActivity(intent);
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
	}
	
}
