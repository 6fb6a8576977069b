/*
 * Shows the information screen with version, license, introduction and country rows, refilled on
 * every onResume through reload. Only the license and introduction rows get this activity as click
 * listener; each opens another activity for result behind a flag that onActivityResult clears, so
 * repeated taps before it returns launch it once. The country row maps the code from
 * AuthInfoHelper to a two-letter region and shows its display name. Key events make the two
 * clickable rows focusable on the first key press.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class InformationActivity extends PasswordCheckActivity implements View.OnClickListener {

	public static final String TAG_REOPEN_INTRO = "reopen_intro";

	private static final String TAG = "mfl_InformationActivity";
	
	public static final String BROADCAST_MEDIA_STATE_CHANGE = "com.bridatix.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE";

    /**
     * Two-letter codes substituted for the three-letter codes AuthInfoHelper can return.
     */
    public static final String COUNTRYCODE_CHINA = "CN";
    public static final String COUNTRYCODE_KOREA = "KR";
	
	private static final int REQUEST_CODE_FOR_LICENSE = 1000;
	private static final int REQUEST_CODE_FOR_INTRO = 1001;
    /**
     * Stays -1 until the first key event, then becomes 1 so the focus setup runs once.
     */
    private int mFocusId = -1;
    // To avoid double click on screen
    private boolean isDoubleClickLockForLicense = false;
    /**
     * Each lock is set in onClick and cleared in onActivityResult for its own request code.
     */
    private boolean isDoubleClickLockForIntro = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// The private flag is OR'ed into the window attributes only when ASPApplication supplies a
		// value.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN); 

			WindowManager.LayoutParams lp = getWindow().getAttributes(); 
			lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue(); 
			getWindow().setAttributes(lp);
		}

		setTitle(R.string.app_menu_info);
		setContentView(R.layout.information);
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        
    	UiUtils.setMarginLeftUpIcon(this);
        bar.setDisplayShowHomeEnabled(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
	  super.onSaveInstanceState(state);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds every row on each resume, so the version and country are read again after
		// returning from another screen.
		reload();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void reload() {
        setInformationVersionText(R.id.information_version, R.string.setting_version);
        setInformationText(R.id.information_license, R.string.setting_right2);
        setInformationText(R.id.information_introduction, R.string.introduction_samsunglink_in_version);
        setInformationCountryText(R.id.information_country, R.string.information_country_info_title);
	}

	private void setInformationText(int viewId, int textId) {
		View v = findViewById(viewId);
		v.setOnClickListener(this);
		TextView textView = (TextView) v.findViewById(R.id.information_text);
		textView.setText(textId);
		
	}

	private void setInformationVersionText(int viewId, int textId) {
		View v = findViewById(viewId);
		// A null listener leaves the version row unclickable.
		v.setOnClickListener(null);
		TextView textView = (TextView) v.findViewById(R.id.information_version_text);
		textView.setText(textId);

		String version = ServiceLocator.get(ASPApplication.class).getVersion();
		// Falls back to "1.5" when the version is null or empty; the result fills the format
		// placeholder of setting_version_first.
		if(StringUtils.isEmpty(version)){
			version = "1.5";
		}
		
		String subText = String.format(getResources().getString(R.string.setting_version_first), version);
		if (subText != null) {
            TextView subTextView = (TextView) v.findViewById(R.id.information_version_subtext);
            subTextView.setText(subText);
		}
		
		TextView secondTextView = (TextView) v.findViewById(R.id.information_version_subtext2);
		secondTextView.setText(R.string.setting_version_second);
		
	}
	
	private void setInformationCountryText(int viewId, int textId) {
	    View view= this.findViewById(viewId);
	    view.setOnClickListener(null);

	    // get country name of current location
	    TextView textView = (TextView) view.findViewById(R.id.information_country_text);
        textView.setText(textId);
              
        // getAuthInfo is called for its effect before the country code is read; its return value
        // is discarded. Without a helper, the country subtitle keeps its layout default.
        AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
        if(authInfoHelper != null) {
            authInfoHelper.getAuthInfo();
        } else {
            Log.d(TAG, "AuthInfoHelper.getInstance(this) fail");
            return;
        }
        
        String curCC = authInfoHelper.getCountryCode();
        
        // map 3-letter country codes to 2-letter codes
        if (curCC != null  &&( "CHN".equals(curCC) || "CHU".equals(curCC) || "CHM".equals(curCC) || "CTC".equals(curCC) || "CHZ".equals(curCC))) {
            curCC = COUNTRYCODE_CHINA;
          }
          else if (curCC != null  && ("KOR".equals(curCC))){
              curCC = COUNTRYCODE_KOREA;
          }
       
        String subText = null;
        // A region-only Locale gives the country name in the default locale, e.g. "KR" shows
        // "South Korea" in English; a blank code shows the unknown string.
        if (StringUtils.isNotBlank(curCC)) {
            Log.d(TAG, "countryCode : " + curCC);
            Locale loc = new Locale("", curCC);
            subText = loc.getDisplayName();
            } else {
                subText = getString(R.string.setting_unknown);
            }
        
		if (subText != null) {
			Log.d(TAG, "country name : " + subText);
			TextView subTextView = (TextView) view.findViewById(R.id.information_country_subtext);
			subTextView.setText(subText);
			subTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Up routes through onBackPressed, which finishes the activity.
			onBackPressed();
			returnValue = true;
			break;
		}
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.information_license:
			    // To avoid double click on screen
			    if (isDoubleClickLockForLicense) {
			        return;
			    }
			    isDoubleClickLockForLicense = true;
				Intent startLicenseInfo = new Intent(this, LicenseInfoActivity.class).putExtra("from", AboutActivity.class.getSimpleName());
				// The lock is released when this request code comes back to onActivityResult.
				startActivityForResult(startLicenseInfo, REQUEST_CODE_FOR_LICENSE);
				break;

			case R.id.information_introduction:
                // To avoid double click on screen
                if (isDoubleClickLockForIntro) {
                    return;
                }
                isDoubleClickLockForIntro = true;
                // Turns auto-login off before LoginActivity is opened with the intro flag.
                setAutoLogin();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra(TAG_REOPEN_INTRO, true);
                startActivityForResult(intent, REQUEST_CODE_FOR_INTRO);
			    break;
            default:
                // Only the license and introduction rows have this listener, so other ids just
                // log.
                Log.e(TAG, "Unknown settings selection");
                break;
		}
	}
    
    private void setAutoLogin() {
        // Same preference file and key as HelpActivity; commit stores the value synchronously.
        SharedPreferences pref = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("auto_login", false);
        edit.commit();
    }
	
	@Override
	public void onBackPressed() {
	    finish();
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Locks are released on any result code, so backing out of the license screen also unlocks
        // it.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_FOR_LICENSE){
            isDoubleClickLockForLicense = false;
        }
        if(requestCode == REQUEST_CODE_FOR_INTRO){
            isDoubleClickLockForIntro = false;
        }
    }
    
    /*
     * Makes the entries focusable on the first key event so that
     * key input can move focus on this page.
     */
	public boolean FocusMoveFromKey(final KeyEvent event) {
        if(this == null){
            return false;
        }
        // Runs only on the first key event; the return value is true regardless and
        // dispatchKeyEvent ignores it.
        if (mFocusId == -1) {
            mFocusId = 1;
            View licenseView = findViewById(R.id.information_license);
            View introductionView = findViewById(R.id.information_introduction);
            // force focusable true for key input at Settings page
            introductionView.setFocusable(true);
            // force focusable true for key input at Settings page
            licenseView.setFocusable(true);
        }
        return true;
    }
	
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Runs for every key event before normal dispatch and never consumes the event.
        FocusMoveFromKey(event);
        return super.dispatchKeyEvent(event);
    }
}
