/*
 * Shows the intro and sign-in screen: it either forwards an already signed-in user, holds the
 * screen behind an account verification lock, or lets the user page through intro pages and start
 * sign-in. onCreate calls isLoginLock first, which may launch an external verify activity and set
 * waitingForUnlock. If there is no lock, share intents go to HomeSyncSupportActivity, valid logins
 * go to continueSignIn, and otherwise the intro layout is built. Sign-in completion arrives
 * through onActivityResult or through the receiver registered between onStart and onStop, and both
 * paths call goHome. mActiveDot is shared by the fling, touch, hover, key and layout listeners,
 * and it is saved across recreation together with waitingForUnlock and mIsVideoRequested. The
 * intro video JSON is fetched once on a background thread into the "asp_pref_15" preferences and
 * read later by getVideoUrl, which falls back to built-in per-language defaults.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.LongSparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.Common;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.service.utility.UtilityPlugin;
import com.sec.pcw.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends LifecycleTrackingActivity implements LoginInterface {
	private static final String TAG = "mfl_LoginActivity";
	/**
	 * Set by isLoginLock from the "reopen_intro" extra. When true, signed-in users are not
	 * forwarded, the sign-in button is hidden, Back only finishes, and a failed verification does
	 * not close the screen.
	 */
	private boolean mIsReopenIntro = false;
	private static final String VIDEO_URL_JSON = "/common/intro_urls.json";
	private static final String VIDEO_INTRO_URL = "VIDEO_INTRO_URL";
	private static final String LANG_CODE = "LANG_CODE";
	private static final String VIDEO_URL_REQUESTED = "VIDEO_URL_REQUESTED";
	/**
	 * Request codes for the verify activity; on success the share variant forwards to
	 * HomeSyncSupportActivity, and the plain one continues sign-in.
	 */
	private static final int ACCOUNT_VERIFY_CODE_FOR_SHAREVIA = 101;
	private static final int ACCOUNT_VERIFY_CODE = 100;

	/**
	 * Both must be exceeded for a fling to page: more than 5 px of horizontal travel and more than
	 * 300 px/s of horizontal speed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	
	/**
	 * Index of the visible intro page, kept in 0..count-1 by the clamping code; setActiveDot
	 * highlights only indexes 1 to 3 on their own dot, and any other value highlights the first
	 * dot.
	 */
	private int mActiveDot = 0;
	private ImageView mDot1 = null; 
	private ImageView mDot2 = null; 
	private ImageView mDot3 = null; 
	private ImageView mDot4 = null;
	
	public static final String WAITING_FOR_UNLOCK = "WAITING_FOR_UNLOCK";
	
	public static final String WAS_HOME_PREF_KEY = LoginActivity.class.getName() + "_WAS_HOME_PREF_KEY";
 	private static final String ACTIVE_DOT = "ACTIVE_DOT";
    
    
	/**
	 * A second Back press within 2000 ms of the prompt exits the application UI.
	 */
	private static final int EXIT_PROMPT_DISPLAYED_MS = 2000;
	
	// request code for the platform sign-in activity
	private static final int REQUEST_CODE_PLATFORM_SIGN_IN = 300;

	/**
	 * True once the verify activity has been launched. Because it survives recreation, isLoginLock
	 * returns true without launching the activity again, and a successful ACCOUNT_VERIFY_CODE
	 * result clears it.
	 */
	private boolean waitingForUnlock = false;
	
	/**
	 * Stops loadVideoUrl from starting more than one download per screen instance, including after
	 * recreation.
	 */
	private boolean mIsVideoRequested;

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	
	/**
	 * Writes the message only when LOG_LEVEL's value is at or below Log.DEBUG.
	 */
	private void aspLog(String msg) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before isLoginLock runs, because isLoginLock reads waitingForUnlock.
		if (savedInstanceState != null) {
			waitingForUnlock = savedInstanceState.getBoolean(WAITING_FOR_UNLOCK);
			mIsVideoRequested = savedInstanceState.getBoolean(VIDEO_URL_REQUESTED);
			mActiveDot = savedInstanceState.getInt(ACTIVE_DOT,mActiveDot);
		}

		// When isLoginLock returns true, onCreate sets no layout; the screen waits for
		// onActivityResult from the verify activity.
		if (!isLoginLock()) {
			if ( isShareviaIntent(getIntent()) ){
				// Sharing needs a signed-in account; the dialog helper closes this screen along
				// with the dialog.
				if(!SlinkSignInUtils.getInstance(this).isSignedIn()){
					ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.unable_to_send_file_sign_in);
					return;
				}

				// show Home Sync Support Activity
				Intent intent = new Intent(this, HomeSyncSupportActivity.class);
				intent.setAction(getIntent().getAction());
				intent.putExtras(getIntent().getExtras());
				startActivity(intent);
				// Finishing here means Back from the share screen does not return to the intro.
				finish();
			}
			else if (checkLoginValid()){
				continueSignIn(true);
			}
			else {
				// A window feature has to be requested before any setContentView call.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				// The layout flag is cleared and the private flag applied only when the
				// application provides a non-null value for the private flag.
				if(ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
	            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	            	WindowManager.LayoutParams lp = getWindow().getAttributes();
	            	// OR sets the bit, so a flag that is already set in privateFlags stays set.
	            	lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
	            	getWindow().setAttributes(lp);
	            }
				setContentView(R.layout.login_lite);
				// Activity.runOnUiThread runs the action at once when called on the UI thread, so
				// the full layout replaces the light one before onCreate returns.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadFullContentView();
					}
				});				
			}
		}
	}
	
	/**
	 * Builds the full intro: it binds the four dots, the sign-in, video and privacy links and the
	 * loading overlay, then runs initSideScroll and init. setActiveDot cannot be called until this
	 * has set the dot fields.
	 */
	private void loadFullContentView(){
		setContentView(R.layout.login);
		
		View layout = findViewById(R.id.intro_dots_layout);
        mDot1 = (ImageView)layout.findViewById(R.id.intro_dot1);
        mDot2 = (ImageView)layout.findViewById(R.id.intro_dot2);
        mDot3 = (ImageView)layout.findViewById(R.id.intro_dot3);
        mDot4 = (ImageView)layout.findViewById(R.id.intro_dot4);
        
        ReduceFontToFitTextView login1Title = (ReduceFontToFitTextView) findViewById(R.id.login1_title);
        ReduceFontToFitTextView login1Subtitle = (ReduceFontToFitTextView) findViewById(R.id.login1_subtitle);
		login1Title.setLineLimit(2);
		login1Subtitle.setLineLimit(2);

		Button btn = (Button)findViewById(R.id.signin_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// User-initiated, so continueSignIn(false) shows the no-network dialog when there
				// is no connection.
				UIContext.getInstance().setUserInitiatedSignIn(true);
				continueSignIn(false);
			}
		});

		View introVideoButtonCell = findViewById(R.id.intro_video_button_layout);
		// hide the video link if the country code is China
		String region = UtilityPlugin.getAccessRegion(ServiceLocator.get(ASPApplication.class));
		String regionCode = UtilityPlugin.getSalesCodeRegion();
		// The video link is hidden if either the access region or the sales code region is "cn",
		// compared case-insensitively.
		if ("cn".equalsIgnoreCase(region) || "cn".equalsIgnoreCase(regionCode)) {
			introVideoButtonCell.setVisibility(View.GONE);
			
			// set the focus order manually
			View intro_hscroll = findViewById(R.id.intro_hscroll);
			View signin_button = findViewById(R.id.signin_button); 
			// With the video cell gone, D-pad focus moves straight between the scroll view and the
			// sign-in button.
			intro_hscroll.setNextFocusDownId(signin_button.getId());
			signin_button.setNextFocusUpId(intro_hscroll.getId());
		} else {
			introVideoButtonCell.setVisibility(View.VISIBLE);
			TextView text = (TextView)findViewById(R.id.intro_video_text);
			// The <u> markup makes the label render underlined like a link.
			text.setText(Html.fromHtml("<u>" + getString(R.string.home_intro_movie) + "</u>"));
			introVideoButtonCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playIntroVideo();	
				}
			});
		}

		View privacyPolicyButtonCell = findViewById(R.id.privacy_policy_layout);
		privacyPolicyButtonCell.setVisibility(View.VISIBLE);
		TextView text = (TextView)findViewById(R.id.privacy_policy_text);
		text.setText(Html.fromHtml("<u>" + getString(R.string.home_privacy_policy) + "</u>"));
		privacyPolicyButtonCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mark the intent as opening an external activity
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.createPrivacyPolicyUrl()));
				intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
				UiUtils.startInSBrowser(LoginActivity.this, intent);
			}
		});

		View loading = findViewById(R.id.overlay_dialog_layout);
		// Returning true consumes every touch, so taps cannot reach the views under the overlay
		// while it is visible.
		loading.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);

        // init relies on mIsReopenIntro, which isLoginLock has already set during onCreate.
        initSideScroll();
        init();
        UiUtils.updateCheck(this);

        android.util.Log.i("VerificationLog", "Executed");
	}
	
	/**
	 * True only when the intro is not being reopened and the account is signed in.
	 */
	private boolean checkLoginValid() {
		return (!mIsReopenIntro && SlinkSignInUtils.getInstance(this).isSignedIn());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Created in initSideScroll; the scroll view's touch listener sends every event to it first.
     */
    GestureDetector mGestureDetector;

	/**
	 * Pages the horizontal intro with fling, touch release, hover exit, D-pad keys and relayout.
	 * Every page is treated as one scroll-view width wide, so page i starts at x = i * width.
	 */
	private void initSideScroll() {
		final HorizontalScrollView hscroll = (HorizontalScrollView) findViewById(R.id.intro_hscroll);
		LinearLayout container = (LinearLayout)findViewById(R.id.intro_hscroll_layout);
		final int count = container.getChildCount();

    	mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
    		
    		@Override
    		public boolean onSingleTapUp(MotionEvent e) {
    			return false;
    		}
    		
    		@Override
    		public void onShowPress(MotionEvent e) {
    		}
    		
    		@Override
    		public boolean onScroll(MotionEvent e1, MotionEvent e2,
    				float distanceX, float distanceY) {
    			return false;
    		}
    
    		@Override
    		public void onLongPress(MotionEvent e) {
    		}
    		
    		@Override
    		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    				float velocityY) {
    			try {
                    // The framework can pass a null first event, and without this check the
                    // coordinate reads below would fail.
                    if (e1 == null || e2 == null) 
                    	return false;
                    
                    // Hover events are consumed without changing page.
                    if ((e1.getAction() == MotionEvent.ACTION_HOVER_ENTER)||(e1.getAction() == MotionEvent.ACTION_HOVER_EXIT)||(e1.getAction() == MotionEvent.ACTION_HOVER_MOVE))
                    {
                    	return true;
                    }
                    // Example: the finger moves 40 px left at velocityX -800, so the index moves
                    // from 1 to 2; it stops at count-1 going forward and at 0 going back.
                    if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                    int featureWidth = hscroll.getMeasuredWidth();
	                    if (velocityX < 0) {
		                    mActiveDot = mActiveDot < count - 1 ? mActiveDot + 1 : count - 1;
	                    } else {
	                    	mActiveDot = mActiveDot > 0 ? mActiveDot - 1 : 0;
	                    } 
	                    // With a width of 1080 px and page 2, the view scrolls to x = 2160.
	                    hscroll.smoothScrollTo(mActiveDot * featureWidth, 0);
	                    setActiveDot(mActiveDot);
                        return true;
                    }
                } catch (Exception e) {
                    // An error is logged and the fling falls through to return false, so the touch
                    // listener can still snap on release.
                    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                }
    			return false;
    		}
    		
    		@Override
    		public boolean onDown(MotionEvent e) {
    			return false;
    		}
    	});
    	
    	hscroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
	            // A fling that was handled skips snapping. Otherwise, on release or cancel the
	            // view snaps to the nearest page: scrollX 1700 with width 1080 gives
	            // (1700+540)/1080 = 2, so it moves to x 2160.
	            if (mGestureDetector.onTouchEvent(event)) {
	            	handled = true;
	            } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
	                int scrollX = hscroll.getScrollX();
	                int featureWidth = v.getMeasuredWidth();
	                mActiveDot = (scrollX + featureWidth / 2) / featureWidth;
	                int scrollTo = mActiveDot * featureWidth;
	                hscroll.smoothScrollTo(scrollTo, 0);
	                setActiveDot(mActiveDot);
	                handled = true;
	            }
	            // Moves return false, so the scroll view still follows the finger between the down
	            // and up events.
	            return handled;
			}
    	});
    	
    	hscroll.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View view, MotionEvent ev) {
				boolean handled = false;
				// Hover exit snaps to the nearest page with the same rounding as a touch release;
				// hover enter and move are left unhandled.
				if (ev.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
	                int scrollX = hscroll.getScrollX();
	                int featureWidth = view.getMeasuredWidth();
	                mActiveDot = (scrollX + featureWidth / 2) / featureWidth;
	                int scrollTo = mActiveDot * featureWidth;
	                if (ev.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
	                    hscroll.smoothScrollTo(scrollTo, 0);
	                } 
	                setActiveDot(mActiveDot);
	                handled = true;
	            }
				else if (ev.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
				}
				else if (ev.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
				}
				return handled;
			}    		
    	});
    	
    	// Highlights the dot for a page index that may have been restored from the saved state.
    	setActiveDot(mActiveDot);
    	
    	hscroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            	// After a relayout such as rotation, the view jumps without animation to the
            	// current page at the new width; for example, page 1 at width 1920 goes to x 1920.
            	hscroll.scrollTo((right - left) * mActiveDot, 0);
            }
        });
		// Returning false lets the scroll view process the D-pad key as well after setSide has
		// changed the page.
		hscroll.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 if (event.getAction() == KeyEvent.ACTION_DOWN) {
                   switch (event.getKeyCode()) {
                       case KeyEvent.KEYCODE_DPAD_LEFT:
                        	setSide(KeyEvent.KEYCODE_DPAD_LEFT);
                        	break;
                       case KeyEvent.KEYCODE_DPAD_RIGHT:
                    	    setSide(KeyEvent.KEYCODE_DPAD_RIGHT);
                           break;
                           
                       default: 
                    	   break;
                   }
				 }
				return false;
			}
		});
	}

	/**
	 * A unique default object. getJumpToTypeFromLaunchContentType compares by reference, so a
	 * missing key can be told apart from the -1 key, which maps to null.
	 */
	private static final String API_LAUNCH_CONTENT_TYPE_NOT_FOUND = "com.bridatix.asp.ui.LoginActivity.API_LAUNCH_CONTENT_TYPE_NOT_FOUND";

	/**
	 * Maps launch content-type codes to jump-to type names (for example 4 to "Doc"). -1 maps to
	 * null, meaning no specific type.
	 */
	private static final LongSparseArray<String> API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE = new LongSparseArray<String>(6);
	static {
		API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put((long)-1, null);
		API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(4, "Doc");
		API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(5, "File");
		API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(2, "Music");
		API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(1, "Photo");
		API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.put(3, "Video");
	}

	/**
	 * Returned to the caller when the screen was launched to log in and the user backs out.
	 */
	public static int RESULT_BACK = -3;
	@Override
	public void onBackPressed() {
		if (mIsReopenIntro) {
			finish();
		} else {
			if (UiUtils.isLaunchToLogin(getIntent())) {
				setResult(RESULT_BACK);
				finish();
			} else {
				showExitDialog();
			}
		}
	}
	
	private Toast mExitToast;
	private long showToastStartTime;
	/**
	 * Back has to be pressed twice to exit. Example: a first press at t=0 shows the toast; a
	 * second press at 1500 ms exits; a second press at 2500 ms instead cancels the toast and shows
	 * a new one with a fresh start time.
	 */
	private void showExitDialog(){
		if(mExitToast != null){
			mExitToast.cancel();
			mExitToast = null;
			if(System.currentTimeMillis() - showToastStartTime < EXIT_PROMPT_DISPLAYED_MS){
				ServiceLocator.get(ASPApplication.class).uiExit();
				finish();
				return;
			}
		}
		mExitToast = Toast.makeText(this, R.string.press_back_to_close, Toast.LENGTH_SHORT);
		showToastStartTime = System.currentTimeMillis();
		mExitToast.show();
	}

	/**
	 * Resets all four dots and then highlights one; page 0 and any index outside 1..3 highlight
	 * the first dot.
	 */
	private void setActiveDot(int page) {
        mDot1.setImageResource(R.drawable.intro_next);
        mDot2.setImageResource(R.drawable.intro_next);
        mDot3.setImageResource(R.drawable.intro_next);
        mDot4.setImageResource(R.drawable.intro_next);
		switch (page) {
		case 1:
	        mDot2.setImageResource(R.drawable.intro_next_select);
			break;
		case 2:
	        mDot3.setImageResource(R.drawable.intro_next_select);
			break;
		case 3:
	        mDot4.setImageResource(R.drawable.intro_next_select);
			break;
		default:
	        mDot1.setImageResource(R.drawable.intro_next_select);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so sign-in broadcasts are handled only
		// while the screen is started.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The video JSON is fetched while waiting for unlock or when no account exists; if an
		// account exists, the button is only relabeled.
		if (waitingForUnlock) {
			loadVideoUrl();
		} else {
			boolean samsungAcctExists = SlinkSignInUtils.getInstance(this).samsungAccountExists();
			if (samsungAcctExists) {
				// Null when no layout has been set, as on the locked path.
				Button signin = (Button) findViewById(R.id.signin_button);
				if (signin != null) {
					signin.setText(R.string.home_start);
				}
			}
			else {
				loadVideoUrl();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		aspLog("onPause");
	}

	/**
	 * The label depends on whether an account exists on the device; reopening the intro hides the
	 * button but keeps its layout space.
	 */
	private void init() {
		Button signin = (Button) findViewById(R.id.signin_button);
		if (signin != null) {
			if (SlinkSignInUtils.getInstance(this).samsungAccountExists()) {
				signin.setText(R.string.home_start);
			} else {
				signin.setText(R.string.home_login);
			}
			if(mIsReopenIntro){
				signin.setVisibility(View.INVISIBLE);				
			}
		}
	}

	/**
	 * Without sign-in or network it returns early; the error dialog is shown only for
	 * user-initiated calls and only when hasSavedInstanceState() is false. A signed-in user goes
	 * home; otherwise the platform sign-in activity starts, and onActivityResult handles its
	 * result under REQUEST_CODE_PLATFORM_SIGN_IN.
	 */
	public void continueSignIn(boolean isAutoLogin) {
        if (!SlinkSignInUtils.getInstance(this).isSignedIn() && !NetworkUtil.isNetworkAvailable()) {
            aspLog("signIn: no network connection! isAutoLogin: " + isAutoLogin);
            if (!hasSavedInstanceState() && !isAutoLogin) {
                ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.common_no_network);
            }
            return;
        }
		SlinkSignInUtils util = SlinkSignInUtils.getInstance(this);
		if (util.isSignedIn()) {
			goHome();
		} else {
			Intent intent = util.createSignInActivityIntent();
			intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
			startActivityForResult(intent, REQUEST_CODE_PLATFORM_SIGN_IN);
		}
	}

	/**
	 * Keeps the "chinaCSC" preference equal to AuthInfoHelper.isChina() so getVideoUrl picks the
	 * right region tag, then starts the next screen from this activity's own intent.
	 */
	private void goHome() {
		// Check CSC Modification
		AuthInfoHelper authInfoHelper = AuthInfoHelper.getInstance();
		// getAuthInfo is called before isChina is read.
		authInfoHelper.getAuthInfo();
		SharedPreferences pref = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		if (pref.getBoolean("chinaCSC", false) != authInfoHelper.isChina()) {
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("chinaCSC", authInfoHelper.isChina());
			// commit writes synchronously, so the value is stored before the next screen starts.
			e.commit();

		}
		Intent intent = getIntent();
		startNextActivity(intent);
		// This screen finishes one second after the next activity is started, not at once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
		
		ServiceLocator.get(ASPApplication.class).goHome();

	}
	
	/**
	 * Starts ContentsActivity only in content mode or when not launched to login; otherwise
	 * nothing starts here and goHome only finishes this screen. The device comes from the
	 * device-id extra, then from the content-mode peer id, and otherwise from the all-devices
	 * device.
	 */
	private void startNextActivity(Intent intent) {
		boolean isLaunchToContentMode = UiUtils.isLaunchToContentMode(intent);
		if (isLaunchToContentMode || !UiUtils.isLaunchToLogin(intent)) {
			Intent myIntent = new Intent(this, ContentsActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			IDataModel dataModel = DataModel.getInstance();
			IDevice deviceToDisplay = null;
			if(intent.hasExtra("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID")) {
					long apiContentType = intent.getLongExtra("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.EXTRA_LAUNCH_TO_CONTENT_TYPE", (long)-1);
					String activityContentType = getJumpToTypeFromLaunchContentType(apiContentType);
					long deviceId = intent.getLongExtra("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID", 0);
					IDevice device = dataModel.getDeviceById(deviceId);
					// If a device that does not sync documents is asked for type 4 ("Doc"), the
					// jump type becomes "File" (key 5).
					if(device != null && !device.syncsMediaType(IDevice.SyncedMediaType.DOCUMENTS) && apiContentType == 4) {
						activityContentType = API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.get(5);
					}
					myIntent.putExtra("jumpto_mediaType", activityContentType);
					// An unknown id returns null here, which leads to the all-devices fallback
					// below.
					deviceToDisplay = dataModel.getDeviceById(deviceId);
			} else if(isLaunchToContentMode) {
				myIntent.putExtras(intent.getExtras());
				String type = intent.getStringExtra("skipToContentsContentType");
				myIntent.putExtra("jumpto_mediaType", type);
				String peerId = intent.getStringExtra("skipToContentsPeerID");
				deviceToDisplay = dataModel.getDeviceByPeerId(peerId);
			}

			if(deviceToDisplay == null) {
				deviceToDisplay = dataModel.getAllDevicesDevice();
			}

			myIntent.putExtra("INTENT_DEVICE_ID", deviceToDisplay.getId());
			startActivity(myIntent);
		}
	}

	private String getJumpToTypeFromLaunchContentType(long apiContentType) {
		// Example: code 3 gives "Video", and an unmapped code such as 7 returns the sentinel,
		// which is replaced by the value for -1, which is null.
		String activityContentType = API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.get(apiContentType, API_LAUNCH_CONTENT_TYPE_NOT_FOUND);
		if(activityContentType == API_LAUNCH_CONTENT_TYPE_NOT_FOUND) {
			activityContentType = API_LAUNCH_CONTENT_TYPE_TO_JUMP_TO_TYPE.get((long)-1);
		}
		return activityContentType;
	}

	public void playIntroVideo() {
		String url = getVideoUrl();
		if ( (url != null) && !StringUtils.isBlank(url)) {
			aspLog("playIntroVideo: playing: " + url);
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
			videoIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// mark the intent as opening an external activity
			videoIntent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);

			if (url.startsWith("http://youtu.be/")) {
				String youtubeId = url.replace("http://youtu.be/", "");
				videoIntent.setData(Uri.parse("vnd.youtube:" + youtubeId));
			} else if (url.startsWith("http://www.youtube.com/watch?v=")) {
				String youtubeId = url.replace("http://www.youtube.com/watch?v=", "");
				videoIntent.setData(Uri.parse("vnd.youtube:" + youtubeId));
			} else {
				videoIntent.setData(Uri.parse(url));
			}

			// If no activity takes the first intent, the original URL is tried as a plain view
			// intent; if that fails too, the error is ignored.
			try {
				startActivity(videoIntent);
			} catch (Exception e) {
				// try to launch using default video player
				Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				defaultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(defaultIntent);
				} catch (ActivityNotFoundException ex) {
					// no activity can play the video
				}
			}

		} else {
			aspLog("playIntroVideo: could not play since url is not available");
		}
	}

	/**
	 * Lookup order: the cached JSON "intro" object, then the "cn" or "gb" tag chosen by chinaCSC,
	 * then the phone language, then "en". Example: {"intro":{"gb":{"de":"u1","en":"u2"}}} with
	 * French gives u2. optString("en") returns "" when the key is absent, which playIntroVideo
	 * treats as no URL.
	 */
	private String getVideoUrl() {
		String videoTag = "";
		String videoUrl = null;
		SharedPreferences pref = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		String url = pref.getString(VIDEO_INTRO_URL, null);
		boolean isChina = pref.getBoolean("chinaCSC", false);

		// remember the current phone language
		String prefLangCode = pref.getString(LANG_CODE, null);
		Locale locale = Locale.getDefault();
		String langCode = locale.getLanguage();

		// Stores the current language code under LANG_CODE.
		if (prefLangCode == null || (prefLangCode != null && prefLangCode != langCode)) {
			SharedPreferences.Editor e = pref.edit();
			e.putString(LANG_CODE, langCode);
			e.commit();
		}

		try {
			// use the cached intro json if present, otherwise a built-in default url
			if (url != null && !StringUtils.isBlank(url)) {
				JSONObject json = new JSONObject(url);
				JSONObject introObj = json.optJSONObject("intro");
				if (introObj == null) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "loadVideoUrl: 'intro' not found! " + json);
					}
					// When the JSON parses but lacks "intro" or the tag, null is returned and the
					// built-in defaults are not used.
					videoUrl = null;
				} else {
					if (isChina) {
						videoTag = "cn";
					} else {
						videoTag = "gb";
					}
					JSONObject videoObj = introObj.optJSONObject(videoTag);
					if (videoObj == null) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "loadVideoUrl: TAG not found! " + videoTag + ", intro: " + introObj);
						}
						videoUrl = null;
					} else {
						videoUrl = videoObj.optString(langCode, null);
						if (videoUrl == null) {
							videoUrl = videoObj.optString("en");
						}
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "loadVideoUrl: GOT: " + videoUrl);
						}
					}
				}
			}
			else {
				// The built-in defaults are used when no intro JSON has been cached or it cannot be parsed.
				videoUrl = getDefaultVideoUrl(isChina, langCode);
				aspLog("playIntroVideo: using default url: " + videoUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			videoUrl = getDefaultVideoUrl(isChina, langCode);
		}
		
		return videoUrl;
	}
	
	private String getDefaultVideoUrl(boolean isChina, String langCode) {
		// default intro video per language, used when no intro json has been cached
		String videoUrl; 
		// Locale.getLanguage gives lowercase codes such as "de"; any language not matched here,
		// for example "pt", gets the English entry.
		if (langCode.equals("ko")) {
			if (isChina) {
				videoUrl="http://v.youku.com/v_show/id_XMzk2ODM4NTg4.html";
			}
			else {
				videoUrl="http://youtu.be/xhJ6bf1Xx54";
			}
		} else if (langCode.equals("es")) {
			if (isChina) {
				videoUrl="http://v.youku.com/v_show/id_XMzk2OTUxMjky.html";				
			}
			else {
				videoUrl="http://youtu.be/rvBTyf9fioc";
			}
		} else if (langCode.equals("it")) {
			if (isChina) {
				videoUrl="http://v.youku.com/v_show/id_XMzk2OTQ2NDk2.html";				
			}
			else {
				videoUrl="http://youtu.be/OchBcAX-PHE";
			}
		} else if (langCode.equals("de")) {
			if (isChina) {
				videoUrl="http://v.youku.com/v_show/id_XMzk2OTE1MzUy.html";				
			}
			else {
				videoUrl="http://youtu.be/6WAheyD-p0c";
			}
		} else if (langCode.equals("fr")) {
			if (isChina) {
				videoUrl="http://v.youku.com/v_show/id_XMzk2OTA4Njc2.html";				
			}
			else {
				videoUrl="http://youtu.be/Jk54zIQnn7k";
			}
		} else if (langCode.equals("zh")) {
			if (isChina) {
				videoUrl="http://v.youku.com/v_show/id_XMzk2OTAxNzYw.html";				
			}
			else {
				videoUrl="http://youtu.be/Cr749zliFNQ";
			}
		}
		else  { //'en' and everything else
			if (isChina) {
				videoUrl="http://v.youku.com/v_show/id_XMzk2ODMyNTI4.html";
			}
			else {
				videoUrl="http://youtu.be/-lUMAegsudg";
			}
		}
		return videoUrl;
	}

	/**
	 * Shows the overlay that swallows touches and disables sign-in; hideLoading re-enables the
	 * button only when the overlay view exists.
	 */
	public void showLoading() {
		View overlayDialog = findViewById(R.id.overlay_dialog_layout);
		if (overlayDialog != null) {
			overlayDialog.setVisibility(View.VISIBLE);
		}

		Button signin = (Button) findViewById(R.id.signin_button);
		if (signin != null) {
			signin.setEnabled(false);
		}
	}

	public void hideLoading() {
		View view = findViewById(R.id.overlay_dialog_layout);
		if (view != null) {
			view.setVisibility(View.GONE);

			Button signin = (Button) findViewById(R.id.signin_button);
			if (signin != null) {
				signin.setEnabled(true);
			}
		}
	}

	/**
	 * Returns true when the screen must wait for account verification. Side effects: it sets
	 * mIsReopenIntro and its UIContext copy, and it may launch the verify activity and set
	 * waitingForUnlock.
	 */
	private boolean isLoginLock() {
		boolean retValue = false;
		if(getIntent() != null) {
			mIsReopenIntro = getIntent().getBooleanExtra("reopen_intro", false);
			UIContext.getInstance().mReopenIntro = mIsReopenIntro;
			Log.d(TAG, "this.mIsReopenIntro : "+mIsReopenIntro);
			 
			if (mIsReopenIntro) {
				return retValue;
			}
		}
		// A restored wait returns true without launching the verify activity a second time.
		if (waitingForUnlock) {
			if (LOG_LEVEL.canLog(3)) {
				Log.d(TAG, "isLoginLock: waiting for unlock");
			}
			retValue = true;
		} else {
			SharedPreferences authPref = getSharedPreferences("asp_pref_15", 0);
			// The stored value is decrypted and parsed with Boolean.parseBoolean; the lock is on
			// whenever the result is not "true", compared case-insensitively.
			boolean lockSetting = !Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(authPref.getString("lad", "_K5El8z-CBDIPKe6RLjHYQ")));
			// An account that is not signed in never has the lock.
			if (!SlinkSignInUtils.getInstance(this).isSignedIn()) {
				lockSetting = false;
			}

			Log.d(TAG, "lockSetting : "+lockSetting + " | UIContext.getInstance().mReleaseLockSetting : "+UIContext.getInstance().mReleaseLockSetting +" | isShareviaIntent : " + isShareviaIntent(getIntent()));

			if (lockSetting) {
				// mReleaseLockSetting stays set after a successful verification, so later launches
				// in the same process skip the lock, but share intents are always verified again.
				if (!UIContext.getInstance().mReleaseLockSetting || isShareviaIntent(getIntent())) {
					if (LOG_LEVEL.canLog(3)) {
						Log.d(TAG, "isLoginLock: opening SS account password screen");
					}
					// An explicit component in an external account package, started in
					// account-verify mode.
					Intent intent = new Intent();
					intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
					intent.putExtra("client_id", "YOUR_CLIENT_ID");
					intent.putExtra("client_secret", "YOUR_CLIENT_SECRET");
					intent.putExtra("OSP_VER", "OSP_02");
					intent.putExtra("account_mode", "ACCOUNT_VERIFY");					
					try { //START SEC SignIN Activity
						if (isShareviaIntent(getIntent())) {
							startActivityForResult(intent,ACCOUNT_VERIFY_CODE_FOR_SHAREVIA);
						}
						else {
							startActivityForResult(intent,ACCOUNT_VERIFY_CODE);
						}
					}
					catch (android.content.ActivityNotFoundException e)
					{
						ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.samsung_account_disable);
						// If the verify activity is missing, the dialog is shown and the screen closes with
						// it; true is returned, so onCreate does not go past the lock.
						return true;
					}
					// Set only after the launch succeeds, so a missing activity does not leave the
					// screen waiting.
					waitingForUnlock = true;
					retValue = true;
				}
			}
		}
		return retValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (LOG_LEVEL.canLog(3)) {
			Log.d(TAG, "onActivityResult: req: " + requestCode + ", result: " + resultCode + ", data: " + data);
		}
		switch (requestCode) {
			case ACCOUNT_VERIFY_CODE:
				//RETURN FROM SEC SIGNIN ACCOUNT VERIFY
				if (resultCode ==  Activity.RESULT_OK && data != null ) {
					UIContext.getInstance().mReleaseLockSetting = true;
					// After unlocking, sign-in goes on automatically only when checkLoginValid
					// holds; otherwise the screen stays in place.
					boolean isLaunchToLogin = checkLoginValid();
					if (isLaunchToLogin == true) {
						continueSignIn(true);	
					}

					// mReceiver is already registered by onStart, which runs before this result.
					waitingForUnlock = false;
				} else {
					// A cancelled or failed verification closes the screen, except when the intro
					// is being reopened.
					if( !mIsReopenIntro ) {
						finish();
					}
				}
				break;
			case ACCOUNT_VERIFY_CODE_FOR_SHAREVIA:
				// The share case forwards the original action and extras once verified; any other
				// result closes the screen.
				if (resultCode ==  Activity.RESULT_OK && data != null ) {
					Intent intent = new Intent(this, HomeSyncSupportActivity.class);
					intent.setAction(getIntent().getAction());
					intent.putExtras(getIntent().getExtras());
					startActivity(intent);
					finish();

				} else {
					finish();
				}
				break;
			
			case REQUEST_CODE_PLATFORM_SIGN_IN:
				// result code 1 means the sign-in was cancelled
				if(resultCode != 1 && 
						SlinkSignInUtils.getInstance(this).isSignedIn()) {
					goHome();
				}
				break;
		}
	}

	/**
	 * Hides the loading overlay for any action it receives. When the sign-in state changes to
	 * signed in, it goes home and starts the notification-check service, with setPackage keeping
	 * that service intent inside this app.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			hideLoading();

			if ("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED".equals(action)) {
				boolean isSignedIn = SlinkSignInUtils.getInstance(context).isSignedIn();
				if (isSignedIn) {
					goHome();

					startService(new Intent("com.bridatix.asp.ContentAggregatorService.NOTIFICATION_CHECK").setPackage(getPackageName()));
				}
			} 
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These three values are read back at the start of onCreate.
		outState.putBoolean(WAITING_FOR_UNLOCK, waitingForUnlock);
		outState.putBoolean(VIDEO_URL_REQUESTED, mIsVideoRequested);
		outState.putInt(ACTIVE_DOT, mActiveDot);
	}
	
	/**
	 * Content-mode launches also count as shares here, so onCreate sends them to
	 * HomeSyncSupportActivity and isLoginLock always verifies them.
	 */
	public boolean isShareviaIntent(Intent intent) {
		return UiUtils.isLaunchToContentMode(intent)
			|| Intent.ACTION_SEND.equals(intent.getAction())
			|| Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
	}

	/**
	 * Fetches the intro JSON from the staging or production base URL plus VIDEO_URL_JSON, but only
	 * when no copy is cached. A non-200 reply or an exception leaves the preference unset, so a
	 * later screen instance tries again.
	 */
	private void loadVideoUrl() {
		if (mIsVideoRequested) {
			// the intro json has already been requested
			return;
		}
		SharedPreferences pref = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
		if (!pref.contains(VIDEO_INTRO_URL)) {
			mIsVideoRequested = true;

			Thread videoThread = new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection conn = null;

					try {
						URL url = null;
						
						if(Common.IS_STAGING){
							url = new URL(getString(R.string.base_url_stg) + VIDEO_URL_JSON);
						}
						else {
							url = new URL(getString(R.string.base_url) + VIDEO_URL_JSON);
						}
						
						Log.i("SL_STAGING", "loadVideoUrl : "+ Base64.encodeToString(url.toString().getBytes(), Base64.DEFAULT));
						conn = (HttpURLConnection) url.openConnection();

						int rc = conn.getResponseCode();
						if (rc != HttpURLConnection.HTTP_OK) {

							if (LOG_LEVEL.value() <= Log.ERROR) {
								Log.e(TAG, "loadVideoUrl: bad response: " + rc);
							}

							return;
						} 

						// Reads the whole response body as UTF-8 and caches it for getVideoUrl.
						String jsonString = IOUtils.toString(conn.getInputStream(), "UTF-8");

						if (jsonString != null) {
							SharedPreferences.Editor e = pref.edit();
							e.putString(VIDEO_INTRO_URL, jsonString);
							e.commit();
						}

					} catch (Exception e) {
						if (LOG_LEVEL.value() <= Log.ERROR) {
							Log.e(TAG, "loadVideoUrl: Exception: " + e.getMessage());
						}
					}
					finally {
						// Runs on every path, including the early return for a bad response code.
						if (conn != null) {
							conn.disconnect();
						}
					}
				}

			});
			videoThread.start();
		}
	}
	/**
	 * Moves one page for D-pad left or right, clamped to 0..count-1; for example, with 4 pages,
	 * right at index 3 stays at 3. The scroll and the dot update run 300 ms later, using the width
	 * measured when the key was pressed.
	 */
	private void setSide(int keycode) {
		final HorizontalScrollView hscroll = (HorizontalScrollView) findViewById(R.id.intro_hscroll);
		LinearLayout container = (LinearLayout)findViewById(R.id.intro_hscroll_layout);
		final int count = container.getChildCount();

		int featureWidth = hscroll.getMeasuredWidth();
		
		switch (keycode) {
		   case KeyEvent.KEYCODE_DPAD_LEFT:
			   mActiveDot = mActiveDot > 0 ? mActiveDot - 1 : 0;
			   break;
		   case KeyEvent.KEYCODE_DPAD_RIGHT:
			   mActiveDot = mActiveDot < count - 1 ? mActiveDot + 1 : count - 1;
			   break;
		}
		
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	hscroll.smoothScrollTo(mActiveDot * featureWidth, 0);
            	setActiveDot(mActiveDot);
            }
        }, 300);
	}
}
