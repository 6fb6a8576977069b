/*
 * Shows a help screen for registering a PC, choosing illustrations and fonts by a stored region
 * flag and the device language. onCreate sets up the window first (overlay action bar, plus an
 * optional private flag), then inflates the layout and swaps images. The stored "chinaCSC"
 * preference selects the _cn pictures for both images, and a Korean language then overrides the
 * first image. Korean or Chinese languages reset all three texts to the default typeface. The Up
 * button closes the screen.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

import java.util.Locale;

/**
 * Register PC help view.
 */
public class RegisterPCHelpActivity extends PasswordCheckActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView below, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// A null flag value means the application has none to apply, and the window attributes are
		// left untouched.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// OR sets these bits, so the flag ends up set whether or not the current attributes had it.
			lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
			getWindow().setAttributes(lp);
		}

		setContentView(R.layout.register_pc_help);
		setTitle(R.string.userguide_how_help_title);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(this);
		mActionBar.setDisplayShowHomeEnabled(false);

		ImageView img1 = (ImageView) findViewById(R.id.marketing_image1);
		ImageView img2 = (ImageView) findViewById(R.id.marketing_image2);

		// The preference defaults to false when never stored, which keeps the images set in the
		// layout.
		boolean china = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean("chinaCSC", false);
		if (china) {
			img1.setImageResource(R.drawable.userguide_how_illust_01_cn);
			img2.setImageResource(R.drawable.userguide_how_illust_02_cn);
		}

		Locale locale = Locale.getDefault();
		// This runs after the China branch, so a Korean device with the China flag shows the
		// Korean first image and the _cn second image.
		if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			img1.setImageResource(R.drawable.userguide_how_illust_01_kor);
		}

		boolean koreanOrChinese = false;
		// Only language codes are compared, so any Chinese or Korean region variant (zh-TW, zh-CN)
		// matches.
		if (locale.getLanguage().equals(Locale.KOREAN.getLanguage()) || (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))) {
			koreanOrChinese = true;
		}

		TextView text1 = (TextView) findViewById(R.id.register_pc_help_text1);
		TextView text2 = (TextView) findViewById(R.id.register_pc_help_text2);
		TextView text3 = (TextView) findViewById(R.id.register_pc_help_text3);

		ASPApplication app = ServiceLocator.get(ASPApplication.class);
		// Only the third text is replaced at runtime, and its source string is passed through the
		// China-friendly lookup; the other two keep their layout text.
		String register_pc_help_text3String = UiUtils.getStringChinaFriendly(app, R.string.userguide_how_help_text3);
		text3.setText(register_pc_help_text3String);

		if (koreanOrChinese) {
			text1.setTypeface(Typeface.DEFAULT);
			text2.setTypeface(Typeface.DEFAULT);
			text3.setTypeface(Typeface.DEFAULT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow finishes this activity instead of navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
