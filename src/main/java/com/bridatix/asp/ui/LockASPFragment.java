/*
 * Shows and edits a lock setting kept as encrypted text under key "lad" in the "asp_pref_15"
 * preferences. The decrypted text holds the inverse of the lock: "true" means unlocked, so each
 * read negates it to get the locked state. When isZeroTheme holds, the switch lives in a sub
 * action bar in the layout and the menu switch is hidden. Otherwise the switch is the options
 * menu's action view, and the fragment adds that menu only on non-tablets. Either switch reports
 * to onCheckedChanged, which writes the preference and updates a shared UIContext flag, the lock
 * icon and the on/off label.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.server.NativeCall;

public class LockASPFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // On tablets the fragment adds no options menu, so onCreateOptionsMenu and its switch are
        // skipped.
        if (!ServiceLocator.get(ASPApplication.class).isTablet()) {
            setHasOptionsMenu(true);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lock_asp, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
		// decrypted text reads as locked; the stored default is used when no value has been saved
		// yet.
		boolean locked = !Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(getActivity()
				.getSharedPreferences("asp_pref_15", 0)
				.getString("lad", "_K5El8z-CBDIPKe6RLjHYQ")));
		
		// getView is usable here because onCreateView has already returned the inflated layout.
		updateLockImage(locked);
		/*
		 * Zero theme: show the sub action bar with its own lock switch.
		 */
        if (isZeroTheme()) {
            View subActionBarArea = getView().findViewById(R.id.sub_action_bar_area);
            Switch subActionBarSwitch = (Switch) getView().findViewById(R.id.option_switch);
            TextView subActionBarText = (TextView) getView().findViewById(R.id.sub_action_bar_on);
            
            if (subActionBarArea != null) {
            	subActionBarArea.setVisibility(View.VISIBLE);
            }
            
            if (subActionBarSwitch != null) {
            	// The state is set before the listener is attached, so this initial setChecked
            	// does not trigger a preference write.
            	subActionBarSwitch.setChecked(locked);
	            subActionBarSwitch.setOnCheckedChangeListener(this);
	            UiUtils.addClickListener(subActionBarSwitch);
	            
	            if (subActionBarText != null) {
	            	if (locked) {
	            		subActionBarText.setText(R.string.common_on);
	            	}
	            	else {
	            		subActionBarText.setText(R.string.common_off);
	            	}
	            }
            }
        
        }
	}
	
	public void updateLockImage(boolean locked) {
		ImageView img = (ImageView) getView().findViewById(R.id.lock_status_icon);
		
    	if (locked) {
      	    img.setImageResource(R.drawable.setting_locked_icn);
        }
        else {
        	img.setImageResource(R.drawable.setting_unlock_icn);
        }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings_menu, menu);
		
		MenuItem switchItem = menu.findItem(R.id.option_switch);
		if (switchItem != null) {
            // Under the zero theme the sub action bar switch from onActivityCreated is used, so
            // the menu copy is hidden to avoid two switches.
            if (isZeroTheme()) {
            	switchItem.setVisible(false);
            }
            else {
	        	// Reads the lock the same way as onActivityCreated, from the decrypted and negated
	        	// "lad" value.
	        	boolean locked = !Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(getActivity()
	    				.getSharedPreferences("asp_pref_15", 0)
	    				.getString("lad", "_K5El8z-CBDIPKe6RLjHYQ")));
	            
	            final Switch sv = (Switch) switchItem.getActionView();
	            // Checked before the listener is attached, so restoring state does not call
	            // onCheckedChanged.
	            sv.setChecked(locked);
	            sv.setOnCheckedChangeListener(this);
	            UiUtils.addClickListener(sv);
	            // adjust the right padding of the switch
	            int px = getResources().getDimensionPixelSize(R.dimen.settings_switch_right_margin);
	            sv.setPadding(sv.getPaddingLeft(), sv.getPaddingTop(), px, sv.getPaddingBottom());
            }
        }
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow routes to the activity's back handling rather than finishing it
                // directly.
                getActivity().onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", 0);
		SharedPreferences.Editor edit = pref.edit();
		// The stored text is the inverse of the switch: checking it (locked) encrypts "false", and
		// unchecking it encrypts "true".
		edit.putString("lad",  NativeCall.encryptNativeAESUrl(Boolean.toString(!isChecked)));
		
		// commit writes synchronously, so the value is saved before the UI updates below.
		edit.commit();
		
		// The shared flag takes the switch state as is, true when locked.
		UIContext.getInstance().mReleaseLockSetting = isChecked;
		updateLockImage(isChecked);
		// Analytics are logged only when the lock is turned on, not when it is turned off.
		if (isChecked) {
			/* Analytics - ASP toggled the lock
			 * on from the settings screen 
			 */
			AnalyticsLogger.log(getActivity(), 
					AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
					AnalyticsLogger.AnalyticsItemCode.SETTING_A_LOCK_FROM_SETTINGS);
		}
		
        if (isZeroTheme()) {
            TextView subActionBarText = (TextView) getView().findViewById(R.id.sub_action_bar_on);
            if (subActionBarText != null) {
            	if (isChecked) {
            		subActionBarText.setText(R.string.common_on);
            	}
            	else {
            		subActionBarText.setText(R.string.common_off);
            	}
            }
        }
	}
	
	/**
	 * True only on phones where UiUtils.isLOrLater holds; this one check picks the sub action bar
	 * switch over the menu switch throughout the fragment.
	 */
	private boolean isZeroTheme() {
		return ASPApplication.IS_PHONE && UiUtils.isLOrLater(); 
	} 

}
