/*
 * Shows a help screen with four rows and sends each tap to a destination. setHelpListText fills a
 * row's title, hides or shows its subtitle and makes this activity its click listener. onClick
 * branches on the row id: the introduction row turns off auto-login and reopens LoginActivity with
 * the intro flag, while the other rows open FAQ web pages through startBrowser. The up arrow
 * simply finishes the screen.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

public class HelpActivity extends PasswordCheckActivity implements View.OnClickListener {

	/**
	 * Extra key sent to LoginActivity with the value true when the introduction row is tapped.
	 */
	public static final String TAG_REOPEN_INTRO = "reopen_intro";

	/**
	 * Holds the intent most recently built by a row tap.
	 */
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.common_link_faq);
		setContentView(R.layout.help);
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		
		UiUtils.setMarginLeftUpIcon(this);
		bar.setDisplayUseLogoEnabled(false);
		bar.setIcon(android.R.color.transparent);

		setHelpListText(R.id.help_service_introduction, R.string.help_page_service_introduction, null);
		setHelpListText(R.id.help_my_questions, R.string.help_page_my_question, null);
		setHelpListText(R.id.help_faq, R.string.help_page_faq, null);
		setHelpListText(R.id.help_contact_us,R.string.help_page_contact_us, null);
		
	}
	
	/**
	 * Each row layout must contain help_item_text and help_item_subtext; a null subText sets the
	 * subtitle to GONE so it takes no space, which is what every call in onCreate does.
	 */
	private void setHelpListText(int viewId, int textId, String subText) {
		View v = findViewById(viewId);
		v.setOnClickListener(this);
		TextView textView = (TextView) v.findViewById(R.id.help_item_text);
		textView.setText(textId);
		TextView subTextView = (TextView) v.findViewById(R.id.help_item_subtext);
		if (subText != null) {
			subTextView.setVisibility(View.VISIBLE);
			subTextView.setText(subText);
		} else {
			subTextView.setVisibility(View.GONE);
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void setAutoLogin() {
		// Uses the same preference file and key as InformationActivity; commit writes
		// synchronously, so the false value is stored before onClick goes on to start
		// LoginActivity.
		SharedPreferences pref = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("auto_login", false);
		edit.commit();
	}

	/**
	 * showPage picks the page through UiUtils.createFaqUrl, and the intent is kept in mIntent.
	 */
	private void startBrowser(int showPage) {
		// onClick passes 4 for my questions, 1 for the FAQ and 5 for contact us.
		mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.createFaqUrl(showPage)));
		UiUtils.startInSBrowser(this, mIntent);
	}

	@Override
	public void onClick(View v) {
		// Ids other than the four rows fall through and do nothing.
		switch (v.getId()) {
		case R.id.help_service_introduction:
			setAutoLogin();
			
			mIntent = new Intent(this, LoginActivity.class);
			mIntent.putExtra(TAG_REOPEN_INTRO, true);

            startActivity(mIntent);
            break;
		case R.id.help_my_questions:
			startBrowser(4);
			break;
		case R.id.help_faq:
			startBrowser(1);
			// Only the FAQ row records an analytics event, after the browser has been asked to
			// open.
			AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.ACTION_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.SELECT_FAQ_HARDWARE_KEY);		    
			break;
		case R.id.help_contact_us:
			startBrowser(5);
			break;
		}
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		// The up arrow closes this screen rather than navigating to a parent activity.
		case android.R.id.home: {
			finish();
			returnValue = true;
			break;
		}
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
}
