/*
 * Fills the about screen with the application's version, using a fallback when it is empty, and
 * two underlined links. One opens a license screen chosen by platform version. The other clears
 * the stored auto-login flag and opens LoginActivity with the reopen extra. Each link has a lock
 * set on click and cleared in onActivityResult for its request code, so repeated taps start one
 * activity until a result returns. A DebugHelper watches touches and turns on the options menu
 * once it reports debug mode.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.util.DebugHelper;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

import org.apache.commons.lang3.StringUtils;

public class AboutFragment extends Fragment implements View.OnTouchListener {
    /**
     * Request codes let onActivityResult release the lock of the link that was tapped.
     */
    private static final int REQUEST_CODE_FOR_LICENSE = 1000;
	private static final int REQUEST_CODE_FOR_INTRO = 1001;
	/**
	 * Extra key put as true on the LoginActivity intent.
	 */
	public final static String  TAG_REOPEN_INTRO = "reopen_intro";
	/**
	 * Set on click and cleared only when a result for the matching request code arrives.
	 */
	private boolean isDoubleClickLockForLicense = false;
	private boolean isDoubleClickLockForIntro = false;
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.about, container, false);
    	view.setOnTouchListener(this);
    	
    	mDebugHelper = new DebugHelper(view);
    	return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	final View main = getView();
    	
    	// getView is null if no view was created; onCreateView here always returns one.
    	if (main != null) {
    		String version = ServiceLocator.get(ASPApplication.class).getVersion();
			if(StringUtils.isEmpty(version)) {
				// Used when the application reports a null or empty version.
				version = "1.5";
			}

			final TextView copyright = (TextView) main.findViewById(R.id.version);			
			// The version string is substituted into the format resource.
			final String copyrightText = String.format(getResources().getString(R.string.setting_right), version);
    		copyright.setText(copyrightText);
		
			final TextView license = (TextView) main.findViewById(R.id.licenseText);
			final SpannableString licenseText = new SpannableString( getResources().getString(R.string.setting_right2));
			// The underline spans the whole text, from 0 to its length.
			licenseText.setSpan(new UnderlineSpan(), 0, licenseText.length(), 0);
			license.setText(licenseText);
			license.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isDoubleClickLockForLicense) {
    					isDoubleClickLockForLicense = true;
    					Intent intent;
    					// KitKat or later opens LicenseInfoKKActivity, otherwise
    					// LicenseInfoActivity. Both get a from extra of AboutActivity.
    					if ( UiUtils.isKitKatOrLater() ) {
    						intent = new Intent(getActivity(), LicenseInfoKKActivity.class)
    							.putExtra("from", AboutActivity.class.getSimpleName());
    					} else {
    						intent = new Intent(getActivity(), LicenseInfoActivity.class)
    							.putExtra("from", AboutActivity.class.getSimpleName());
    					}
    					startActivityForResult(intent, REQUEST_CODE_FOR_LICENSE);
					}
    			}
		    }); 
			
			final TextView introduction = (TextView)main.findViewById(R.id.introduction);
			     final SpannableString introductionText = new SpannableString( getResources().getString(R.string.introduction_samsunglink_in_version));
			     
			     introductionText.setSpan(new UnderlineSpan(), 0, introductionText.length(), 0);
			     introduction.setText(introductionText);
			     introduction.setOnClickListener(new View.OnClickListener() {
					@Override
				    public void onClick(View v) {
						if(!isDoubleClickLockForIntro) {
							isDoubleClickLockForIntro = true;
							
							// The preference is written before LoginActivity starts.
							setAutoLogin();
	
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							intent.putExtra(TAG_REOPEN_INTRO, true);
							startActivityForResult(intent, REQUEST_CODE_FOR_INTRO);
						}
				}      	
             });
    	}
	}
		
	private void setAutoLogin(){    	
		final SharedPreferences pref  = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
	    final android.content.SharedPreferences.Editor editor = pref.edit();
	    
	    editor.putBoolean("auto_login", false);
	    // commit writes synchronously, so the value is stored before the next activity launches.
	    editor.commit();	
	}
	
    private DebugHelper mDebugHelper;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	final boolean isSelected = mDebugHelper.onOptionsItemSelected(getActivity(), item);
    	return isSelected ? true : super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onTouch(final View v, final MotionEvent ev) {
		final boolean isDebug = mDebugHelper.onTouchEvent(getActivity(), ev);
		if(isDebug) {
			// Set only once DebugHelper reports debug mode; nothing here turns it off again.
			setHasOptionsMenu(true);
		}
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first leaves only DebugHelper's items in the menu.
		menu.clear();
		mDebugHelper.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // The result code is ignored; any return releases the matching lock.
	    if (requestCode == REQUEST_CODE_FOR_LICENSE) {
	    	isDoubleClickLockForLicense = false;
	    }
	    if (requestCode == REQUEST_CODE_FOR_INTRO) {
	    	isDoubleClickLockForIntro = false;
	    }
	}
	
	// initial focus 방지를 위해 만든함수
	private int mFocusId = -1;	
	/**
	 * The first key event that arrives while the activity has a focused view makes both links
	 * focusable and sets mFocusId to 1, so later events change nothing. Returns false when nothing
	 * has focus, true otherwise. getView must be non-null.
	 */
	public boolean FocusMoveFromKey(final KeyEvent event)
	{
		boolean result = true;

		if ( getActivity().getCurrentFocus() == null )
			result = false;
		else if ( mFocusId == -1)
		{
			mFocusId =1;
			final View introduction = getView().findViewById (R.id.introduction);
			final View license = getView().findViewById (R.id.licenseText);		
			license.setFocusable(true);
			introduction.setFocusable(true);
		}

		return result;
	}
}
