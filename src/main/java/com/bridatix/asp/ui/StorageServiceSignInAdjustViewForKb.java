/*
 * A RelativeLayout that, after each layout pass, scrolls scrollView1 so that the first visible
 * sign-in error is at the top, or the email label when no error is visible. The hosting Activity,
 * taken from the constructor context, decides which error views are checked.
 * StorageServiceSignInActivity checks two email errors, while any other activity checks a longer
 * chain in a fixed order. Because this runs inside onLayout, the scroll is applied again every
 * time the view is laid out.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sec.pcw.R;

/**
 * the main purpose of this class is to adjust the view for the keyboard
 * so that the login errors, if present, will be in view on the screen so that when the user logs in, 
 * he will have an inclination as to why the login failed
 */
public class StorageServiceSignInAdjustViewForKb extends RelativeLayout {

	/**
	 * The constructor casts its context to Activity, so inflating this view with a non-Activity
	 * context throws ClassCastException.
	 */
	private Activity activity = null;
	
	public StorageServiceSignInAdjustViewForKb(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    activity = (Activity)context;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
	    // Calling super first lets the children get their positions, so the getTop values read
	    // below belong to this layout pass.
	    super.onLayout(changed, l, t, r, b);
	    
	    if (activity != null) {
	    	
	    	ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
	    	
	    	TextView errorView = null;
	    	// The first error view found with VISIBLE wins; views that are GONE or INVISIBLE, or
	    	// missing from the layout, are skipped.
	    	if (activity instanceof StorageServiceSignInActivity) {
	    		
	    		TextView emailRequiredErrorTextView = (TextView) findViewById(R.id.storage_email_required_error_id);
		    	if (emailRequiredErrorTextView != null && emailRequiredErrorTextView.getVisibility() == View.VISIBLE) {
		    		errorView = emailRequiredErrorTextView;
		    	} else {
		    		TextView emailNotRegisteredErrorTextView = (TextView) findViewById(R.id.storage_email_not_registered_error_id);
		        	if (emailNotRegisteredErrorTextView != null && emailNotRegisteredErrorTextView.getVisibility() == View.VISIBLE) {
		        		errorView = emailNotRegisteredErrorTextView;
		        	}
		    	}
		    	
	    	} else {
	    		
	    		// For other activities the checks go from email required, through user already
	    		// exists, general sign-in, invalid email, invalid domain and account not
	    		// activated, to already registered; only the first visible one is used.
	    		TextView storageSugarsyncEmailRequiredErrorTextView = (TextView) findViewById(R.id.storage_sugarsync_email_required_error_id);
		    	if (storageSugarsyncEmailRequiredErrorTextView != null && storageSugarsyncEmailRequiredErrorTextView.getVisibility() == View.VISIBLE) {
		    		errorView = storageSugarsyncEmailRequiredErrorTextView;
		    	} else {
		    		TextView storageSugarsyncEmailUserAlreadyExistsErrorTextView = (TextView) findViewById(R.id.storage_sugarsync_email_user_already_exists_error_id);
		        	if (storageSugarsyncEmailUserAlreadyExistsErrorTextView != null && storageSugarsyncEmailUserAlreadyExistsErrorTextView.getVisibility() == View.VISIBLE) {
		        		errorView = storageSugarsyncEmailUserAlreadyExistsErrorTextView;
		        	} else {
		        		TextView storageGeneralSignInErrorTextView = (TextView) findViewById(R.id.storage_general_signin_error_id);
			        	if (storageGeneralSignInErrorTextView != null && storageGeneralSignInErrorTextView.getVisibility() == View.VISIBLE) {
			        		errorView = storageGeneralSignInErrorTextView;
			        	} else {
				        	TextView storageSugarsyncEmailInvalidErrorTextView = (TextView) findViewById(R.id.storage_sugarsync_email_invalid_error_id);
				        	if (storageSugarsyncEmailInvalidErrorTextView != null && storageSugarsyncEmailInvalidErrorTextView.getVisibility() == View.VISIBLE) {
				        		errorView = storageSugarsyncEmailInvalidErrorTextView;
				        	} else {
				        		TextView storageSugarsyncEmailDomainInvalidErrorTextView = (TextView) findViewById(R.id.storage_sugarsync_email_domain_invalid_error_id);
				        		if (storageSugarsyncEmailDomainInvalidErrorTextView != null && storageSugarsyncEmailDomainInvalidErrorTextView.getVisibility() == View.VISIBLE) {
				        			errorView = storageSugarsyncEmailDomainInvalidErrorTextView;
				        		} else {
									TextView storageSugarsyncAccountInactiveErrorTextView = (TextView) findViewById(R.id.storage_sugarsync_account_not_yet_activated_error_id);
									if (storageSugarsyncAccountInactiveErrorTextView != null && storageSugarsyncAccountInactiveErrorTextView.getVisibility() == View.VISIBLE) {
										errorView = storageSugarsyncAccountInactiveErrorTextView;
									} else {
										TextView storageSugarsyncUserRegisteredErrorTextView = (TextView) findViewById(R.id.storage_sugarsync_email_user_already_registered_error_id);
										if (storageSugarsyncUserRegisteredErrorTextView != null && storageSugarsyncUserRegisteredErrorTextView.getVisibility() == View.VISIBLE) {
											errorView = storageSugarsyncUserRegisteredErrorTextView;
										}
									}
				        		}
				        	}
			        	}
		        	}
		    	}		    	
	    	}

	    	if (scrollView1 != null && errorView != null) {

	    		// Scrolls vertically only, putting the error view's top edge at the top of the
	    		// scroll view.
	    		scrollView1.scrollTo(0, errorView.getTop());
	    		
	    	} else {
	
		    	// With no visible error, the email label becomes the scroll target; if the scroll
		    	// view or label is missing, nothing moves.
		    	TextView emailLabelTextView = (TextView) findViewById(R.id.email_label_id);
		    	if (scrollView1 != null && emailLabelTextView != null) {
		    		scrollView1.scrollTo(0, emailLabelTextView.getTop());
		    	}
		    }

	    }
	}
}
