/*
 * A dialog fragment with a "do not show again" checkbox, keyed by a caller-supplied preference
 * name. tryNewInstance reads that key from "asp_pref_15" and returns null when it is already true;
 * otherwise it packs the title, message, key and button text into arguments. onCreateDialog builds
 * the dialog from a custom layout that has its own OK and cancel buttons. Every button event and
 * the dismiss event are forwarded to the host activity. The OK handler also stores the checkbox
 * state under the key, which decides whether the next tryNewInstance call returns a dialog.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sec.pcw.R;

public class DoNotShowAgainDialog extends DialogFragment{
	
    /**
     * The host activity is cast to this interface in the button handlers and in onDismiss. An
     * activity that does not implement it causes a ClassCastException at those points.
     */
    static public interface DoNotShowAgainDialogListener {  
        public void onDoNotShowAgainDialogPositiveClick(DialogInterface dialog, int id, boolean doNotShowAgain);
        public void onDoNotShowAgainDialogNegativeClick(DialogInterface dialog, int which);
        public void onDoNotShowAgainDialogDismiss(DialogInterface dialog);
    }
    
	/**
	 * Kept in a field so that the button handlers can pass the dialog to the listener as its
	 * DialogInterface.
	 */
	private AlertDialog alertDialog;
			
	/**
	 * Callers must handle a null return, which means the user previously chose not to see this
	 * dialog. An empty or null key is rejected by newInstance.
	 */
	public static DoNotShowAgainDialog tryNewInstance(Activity hostActivity,
													String preferenceKey,
													int titleResourceId,
													String messageText,
													int positiveButtonText){
		SharedPreferences sp = hostActivity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		// A missing key reads as false, so the dialog is shown the first time.
		boolean bShowDialog = sp.getBoolean(preferenceKey, false);
		if (bShowDialog == true) {
			return null;
		}
		return newInstance(preferenceKey, titleResourceId, messageText, positiveButtonText);
	}
	
	private static DoNotShowAgainDialog newInstance(String preferenceKey,
													int titleResourceId,
													String messageText,
													int positiveButtonText){
		if(TextUtils.isEmpty(preferenceKey)){
			throw new IllegalArgumentException("preferenceKey cannot be null or empty");
		}
		DoNotShowAgainDialog frag = new DoNotShowAgainDialog();
		Bundle args = new Bundle();
		args.putInt("title", titleResourceId);
		args.putString("message", messageText);
		args.putString("preferenceKey", preferenceKey);
		args.putInt("positiveButtonText", positiveButtonText);
		frag.setArguments(args);
		// Because the dialog is cancelable, back dismisses it, and onDismiss then notifies the
		// listener.
		frag.setCancelable(true);
		return frag;
	}
	
	@Override  
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		int titleResourceId = getArguments().getInt("title");
		String messageText = getArguments().getString("message");
		final String preferenceKey = getArguments().getString("preferenceKey");
		final int positiveButtonText = getArguments().getInt("positiveButtonText");
		
		 LayoutInflater inflater = getActivity().getLayoutInflater();
		 View doNotShowAgainView = inflater.inflate(R.layout.do_not_show_again_dialog, null);
		 
		 TextView textView = ((TextView)doNotShowAgainView.findViewById(R.id.do_not_show_textview_id));
		 TextView title = ((TextView)doNotShowAgainView.findViewById(R.id.title));
		 
		 textView.setText(messageText);
		 title.setText(titleResourceId);
		 
		 final CheckBox cbDoNotShowAgain = (CheckBox)doNotShowAgainView.findViewById(R.id.do_not_show_checkbox_id);
		 cbDoNotShowAgain.setSelected(false);
		 
		 cbDoNotShowAgain.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						v.playSoundEffect(SoundEffectConstants.CLICK);
					}
	           } 
	    });
		 
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(doNotShowAgainView);
				
	    alertDialog = dialogBuilder.create();	

		Button okButton = ((Button)doNotShowAgainView.findViewById(R.id.ok_button));
		Button cancelButton = ((Button)doNotShowAgainView.findViewById(R.id.cancel_button));
		// positiveButtonText is a string resource id, passed to setText(int) rather than used as
		// literal text.
		okButton.setText(positiveButtonText);
		
		okButton.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				// getActivity() is null when the fragment is detached; in that case nothing is
				// reported or stored.
				if (getActivity() != null) {
					((DoNotShowAgainDialogListener)getActivity())
						.onDoNotShowAgainDialogPositiveClick(alertDialog, 
															 DialogInterface.BUTTON_POSITIVE, 
															 cbDoNotShowAgain.isChecked());  
					// The listener is called before the preference is written. This handler never
					// dismisses the dialog itself; the listener receives alertDialog and can
					// dismiss it.
					SharedPreferences.Editor editor = getActivity()
						.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).edit();
					// An unchecked box stores false, so the dialog will be offered again next
					// time.
					editor.putBoolean(preferenceKey, cbDoNotShowAgain.isChecked()).commit();
				}
			}  
		}); 
		
		cancelButton.setText(R.string.common_popup_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				if (getActivity() != null) {
					((DoNotShowAgainDialogListener)getActivity())
						.onDoNotShowAgainDialogNegativeClick(alertDialog, 
															 DialogInterface.BUTTON_NEGATIVE);
				}
			}  
		}); 				
		return alertDialog;  
	} 
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) {
			((DoNotShowAgainDialogListener)getActivity()).onDoNotShowAgainDialogDismiss(dialog);
		}
	}
	
}
