/*
 * Builds a "do not show again" dialog explaining the nearby TV feature, with a button that opens
 * the nearby settings screen. The checkbox writes its state to a private preferences file each
 * time it changes. The confirm button starts the settings activity and dismisses; the other button
 * only dismisses. Before the dialog is returned, the confirm button is greyed and made unclickable
 * when no installed activity handles the settings action.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sec.pcw.R;

import java.util.List;

public class NotifySamungTVNearDialogFragment extends DialogFragment {
	
	/**
	 * Held so the button listeners can dismiss the dialog built around the custom view.
	 */
	private Dialog mDialog;	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View doNotShowAgainView = getActivity().getLayoutInflater().inflate(R.layout.do_not_show_again_dialog, null);
		final TextView title = (TextView)doNotShowAgainView.findViewById(R.id.title);
		final TextView dialogText = (TextView)doNotShowAgainView.findViewById(R.id.do_not_show_textview_id);
		
		dialogText.setText(getString(R.string.tv_found_help_text));
		final CheckBox cbDoNotShowAgain = (CheckBox)doNotShowAgainView.findViewById(R.id.do_not_show_checkbox_id);
		cbDoNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle commits synchronously, so the flag is stored even if the dialog is
				// dismissed right after.
				SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Activity.MODE_PRIVATE);				
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("DoNotShowAgainDLNASamsungTVNearDialog", isChecked);
				editor.commit();
			}
		});	
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		title.setText(getString(R.string.common_popup_notification));
		// The custom view supplies its own title and buttons, so none are set on the builder.
		dialogBuilder.setView(doNotShowAgainView);
		
		mDialog = dialogBuilder.create();
		
		final View okLayout = doNotShowAgainView.findViewById(R.id.ok_button);
		final TextView okTextView = (TextView) okLayout;
		okTextView.setText(R.string.tv_jump_to_settings);		
		okTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// jump to the nearby settings
				Intent intent = new Intent("com.android.settings.nearby.NearbySettings");
				startActivity(intent);  
				mDialog.dismiss();
			}
		});
		
		// Same action as the click handler, resolved up front; it is skipped when the fragment has
		// no activity.
		Intent checkIntent = new Intent("com.android.settings.nearby.NearbySettings");
		if (getActivity() != null && !this.intentActivityInstalled(getActivity(), checkIntent)) {
			okTextView.setTextColor(Color.GRAY);
			// Called after setOnClickListener, which would otherwise have left the view clickable.
			okTextView.setClickable(false);
		}
				
		final View cancelLayout = doNotShowAgainView.findViewById(R.id.cancel_button);
		final TextView cancelTextView = (TextView) cancelLayout;
		cancelTextView.setText(R.string.common_popup_notnow);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		return mDialog;
	}
	
	/**
	 * True when the package manager resolves at least one activity for the intent; a null or empty
	 * result gives false.
	 */
	private boolean intentActivityInstalled(Activity fromActivity, Intent intent) {
		final List<ResolveInfo> activityIntentInfo = fromActivity.getPackageManager().queryIntentActivities(intent, 0);
		if (activityIntentInfo != null && activityIntentInfo.size() > 0)
			return true;
		return false;
	}
	
}
