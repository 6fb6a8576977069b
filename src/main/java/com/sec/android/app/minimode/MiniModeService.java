/*
 * Shows the content view of a service subclass as a floating window. onCreate builds a Dialog
 * window around a MainView container, with the dim view and animators. When the resource package
 * loads it also adds a full-screen overlay, a title bar, a minimized bar and a resize handle.
 * onStartCommand takes the window position and size from MiniModeController and calls show3; hide2
 * and dismiss2 detach the window, and handleClose saves or clears state, dismisses and stops the
 * service. The shared windowParams object holds position and size. Drag listeners, the focus
 * listener, the resize handle, rotation handling and controller callbacks all change it and push
 * it with window.setAttributes. Binder callbacks are posted to the handler, so window work runs on
 * the handler's looper.
 */
package com.sec.android.app.minimode;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnHoverListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sec.android.app.minimode.aidl.MiniModeCallback;
import com.sec.minimode.client.MiniModeController;
import com.sec.pcw.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Subclasses supply content through setContentView2 and can veto a close by overriding
 * shouldIgnoreClose. The incoming-call listeners, the alarm receiver and the back key all close
 * the window through handleClose.
 */
public abstract class MiniModeService extends Service {
	static String TAG = "MiniModeService";

	/**
	 * Set in onCreate from a boolean in the resource package. When false, hasStatusBar is forced
	 * on, and the first focus change moves a misplaced window with the going-inside vector instead
	 * of the calculateNextPosition cascade.
	 */
	static boolean isTabletMode = false;

	//////////////////////////////////////// Config Begin
	private static boolean hasStatusBar = false;
	/**
	 * When cleared by disableTopInset, computeGoingInsideVector also lets the window reach above
	 * the display top by 40% of its height. Because the field is static, the change reaches every
	 * instance.
	 */
	private static boolean topInsetEnabled = true;// to stick to top of the display the window, by excluding status bar height.
	/**
	 * registerAlarmReceiver adds each of these actions to its filter, and receiving any one of
	 * them closes the window with reason 6, which saves content state.
	 */
	public static final String[] ALARM_ACTIONS = {"com.android.deskclock.ALARM_ALERT", "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT_FROM_ALARM", "com.android.calendar.CALENDAR_ALARM_ALERT"};
	private static boolean overlayFeatureEnabled = true;
	static boolean titleBarFeatureEnabled = false;

	/**
	 * Computed once at class initialisation from the two flags above, so it reflects only their
	 * initial values; with overlayFeatureEnabled true it is true.
	 */
	private static boolean resizeFeatureEnabled = (overlayFeatureEnabled || titleBarFeatureEnabled);
	//////////////////////////////////////// Config End

	Dialog dialog;
	/**
	 * windowManager is also filled lazily by getWindowManager if it is still null; windowService
	 * is used here only for the reflective navigation-bar query.
	 */
	protected WindowManager windowManager;
	protected IWindowManager windowService;
	protected MainView mainView;
	private Drawable backgroundDrawable;
	/**
	 * The single set of window attributes shared by all position and size code. Writing to it
	 * changes nothing on screen until window.setAttributes is called with it.
	 */
	protected WindowManager.LayoutParams windowParams;
	/**
	 * Snapshot taken in startDrag before FLAG_LAYOUT_NO_LIMITS is forced on. endDrag compares
	 * positions against it and copies its flags back.
	 */
	protected WindowManager.LayoutParams dragStartParams;
	private PackageManager packageManager;
	private LayoutInflater inflater;

	private Resources miniResources;
	private TelephonyManager telephonyManager, secondTelephonyManager;
	private PhoneStateListener phoneStateListener, secondPhoneStateListener;
	private Context themedContext;
	Window window;
	String logTag = TAG;
	/**
	 * A move counts only when the raw pointer delta is greater than this slop on either axis, so a
	 * 2-pixel jitter leaves the window still.
	 */
	protected int dragSlopX = 2;
	protected int dragSlopY = 2;
	/**
	 * Step sizes for the calculateNextPosition cascade. They equal statusBarHeight when the
	 * resource package loads and stay 0 otherwise.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * Display rect recorded at start and after each rotation. onConfigurationChanged uses it as
	 * the old frame when it maps the window to the new frame.
	 */
	private Rect lastDisplayRect = null;
	/**
	 * Filled by loadSizeLimits. A width or height of 0 in either rect turns that bound off in the
	 * resize handler.
	 */
	Rect minSizeRect = null;
	Rect maxSizeRect = null;
	boolean focused = false;
	private int spareCounter = 0;
	/**
	 * Soft-input mode saved when focus is lost and restored when focus returns; -1 means nothing
	 * is saved.
	 */
	int savedSoftInputMode = -1;
	private ComponentName mainActivity;
	private boolean dragging = false;
	ViewGroup.LayoutParams bodyLayoutParams, titleLayoutParams;
	ViewGroup container = null;
	/**
	 * Last content size applied to dimView. layoutChangeListener compares against these values to
	 * decide whether a relayout message is needed.
	 */
	int oldDecorWidth = 0;
	int oldDecorHeight = 0;
	/**
	 * attached tracks whether the dialog is showing, so show3 and hide2 act once per transition.
	 * dismissed makes dismiss2 run once.
	 */
	boolean attached = false;
	private boolean dismissed = true;
	View contentView = null;
	View videoSurfaceLayout = null;
	private View titleBarView = null;
	MiniModeController controller = null;
	private int statusBarHeight = 0;
	private int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
	private int phoneStatusBarHeight = 0;
	/**
	 * True until the first window focus change, and also used by show3 to restore saved state and
	 * register with the controller only once.
	 */
	boolean firstShow = true;
	boolean dimViewEnabled = true;
	private boolean useBackground = true;
	private boolean contentAttached = false;
	View dimView;
	ComponentName serviceName;
	View scaledView;
	private AnimatorSet showAnimator;
	private AnimatorSet hideAnimator;
	private int lastOrientation;
	protected int hideDelay = 0;

	/**
	 * Posted after the main activity is launched, delayed by hideDelay. Reason 4 closes without
	 * saving content state.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(logTag, "mHideRunnable.run()");
			handleClose(4);
		}
	};

	/**
	 * Set only at the end of overlay construction in onCreate. Every overlay, resize and minimize
	 * path checks it before touching those views.
	 */
	private boolean overlayReady = false;
	boolean titleBarEnabled = true;

	View overlayView = null;
	/**
	 * Default params that onCreate replaces with full-screen overlay params when the overlay is
	 * built.
	 */
	private WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams();

	View overlayThumb = null;
	ViewGroup.LayoutParams thumbLayoutParams = null;

	private View resizeHandle = null;
	private boolean resizeHandleVisible = false;
	View calculatedBodyView = null;
	private int calculatedBodyViewId = -1;

	RelativeLayout titleBar = null;
	private Button restoreButton = null;
	private Button minimizeButton = null;
	boolean minimized = false;
	RelativeLayout minimizedBar = null;
	private boolean titleBarVisible = false;
	/**
	 * Copy of windowParams taken when minimizing. Restoring copies it back, so the pre-minimize
	 * size and position return.
	 */
	protected WindowManager.LayoutParams restoreParams = new WindowManager.LayoutParams();

	int minimizedWidth = 250;
	/**
	 * Id given to the content view so the RelativeLayout rules of the title bar and resize handle
	 * can align to it.
	 */
	private int bodyViewId = 0xFF00F0;

	/**
	 * Delays in milliseconds before the resize handle and title bar are hidden after a gesture
	 * ends.
	 */
	protected int resizeHideDelay = 1500;
	protected int titleHideDelay = 1500;

	MinimizedBarTouchListener minimizedBarTouchListener = new MinimizedBarTouchListener();

	/**
	 * Returns null, so the service cannot be bound. It is driven by start commands and by the
	 * controller callback.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// serviceName identifies this window to the controller and is compared with the names
		// carried by callbacks.
		serviceName = new ComponentName(this, getClass());
		Log.e(logTag, "onCreate() : " + this);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowService = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
		packageManager = getPackageManager();
		// Keeps a controller that is already set and creates one otherwise; createWindowParams
		// below needs it, so it must exist first.
		controller = controller == null ? new MiniModeController(this) : controller;
		// findMainActivity throws a RuntimeException if this service cannot be found in the
		// package manager, which aborts onCreate.
		mainActivity = findMainActivity();
		try {
			// When this lookup fails, miniResources stays null, onCreate takes the plain MainView
			// branch below and the overlay features are never built.
			miniResources = packageManager.getResourcesForApplication("com.sec.android.app.minimode.res");
		} catch (final NameNotFoundException e) {
			Log.e(logTag , "Set default Theme..");
			e.printStackTrace();
		}

		// Falls back to the service itself as the context when the application info lookup fails,
		// so inflation still works without the app theme.
		themedContext = this;
		try {
			final ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
			themedContext = new ContextThemeWrapper(this, appInfo.theme);
			Log.e(logTag, "loaded theme = " + appInfo.theme);
		} catch (final NameNotFoundException e) {
			e.printStackTrace();
		}

		inflater = LayoutInflater.from(themedContext);

		if (miniResources != null) {
			// Inflates the window layout from the resource package and takes the content container
			// from inside it; scaledView is the view the show and hide animators transform.
			mainView = (MainView)inflater.inflate(miniResources.getLayout(R.layout.about), null);
			container =(ViewGroup) mainView.findViewById(R.dimen.ui_width);
			scaledView = mainView;

			backgroundDrawable = miniResources.getDrawable(R.drawable.action_btn_bg);
			if (useBackground) {
				mainView.setBackgroundDrawable(backgroundDrawable);
			}

			// The status bar height, padding values and mode flags are read by numeric ids from
			// the resource package, not from this app.
			statusBarHeight = miniResources.getDimensionPixelSize(17104908);

			// These paddings widen getDisplayRect2 beyond the screen edges. With paddingLeft 10,
			// for example, the display rect starts at x = -10.
			paddingLeft = miniResources.getInteger(2131034116);
			paddingTop = miniResources.getInteger(2131034115);
			paddingRight = miniResources.getInteger(2131034117);
			paddingBottom = miniResources.getInteger(2131034118);

			isTabletMode = miniResources.getBoolean(R.array.index_string_array);
			Log.e(logTag, "onCreate() : mIsTabletMode=" + isTabletMode);

			// The status bar counts whenever the device is not in tablet mode, or when the
			// resource flag just below asks for it.
			if (!isTabletMode)
				hasStatusBar = true;

			boolean showStatusBar = false;
			showStatusBar = miniResources.getBoolean(R.array.file_sortby_options);
			Log.e(logTag, "onCreate() : showStatusBar=" + showStatusBar);
			if(showStatusBar)
				hasStatusBar = true;

			boolean hasSystemNavBar = false;
			try {
				// The navigation-bar query is made by reflection. Any failure leaves
				// hasSystemNavBar false, and the value is only logged.
				if(windowService != null) {
					// vendor-only member: reached by reflection
					hasSystemNavBar = (Boolean) IWindowManager.class.getMethod("hasSystemNavBar").invoke(windowService);
				}
			} catch (final Exception e) {
				Log.e(logTag, "onCreate() : get HasSystemNavBar failed");
			}
			Log.e(logTag, "onCreate() : hasSystemNavBar=" + hasSystemNavBar);


			// phoneStatusBarHeight stays 0 unless a status bar counts; getDisplayRect2 adds it to
			// the top edge so windows sit below the bar.
			if (hasStatusBar) {
				phoneStatusBarHeight = statusBarHeight;
				Log.e(logTag, "onCreate() : mStatusBarHeight=" + statusBarHeight);
			}

			// The cascade in calculateNextPosition steps by the status bar height on both axes.
			offsetX = statusBarHeight;
			offsetY = statusBarHeight;
		} else {
			// Without the minimode resource package the window is a plain view holding the content.
			mainView = new MainView(themedContext);
			// Without the resource package, the MainView is its own container, so setContentView2
			// adds content straight into it.
			container = mainView;
			scaledView = mainView;
		}
		{
			// The attributes are built before the Dialog and applied after setContentView, so the
			// window starts with this type, these flags and this position.
			windowParams = createWindowParams();
			dialog = new Dialog(themedContext);
			window = dialog.getWindow();
			// requestFeature has to come before setContentView, because a Window rejects feature
			// requests once content is set.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setContentView(mainView);
			window.setAttributes(windowParams);

			// Back closes the window only on an uncanceled ACTION_UP whose previous event was a
			// BACK ACTION_DOWN. Every back event is consumed so the Dialog's own back handling
			// never runs; other keys pass through.
			dialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed;

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (0 == (event.getFlags() & KeyEvent.FLAG_CANCELED)) {
								// mLastKeyEvent is null before any key arrives, but mLastKeyCode
								// then starts at 0, which is not KEYCODE_BACK, so the
								// short-circuit never dereferences it.
								if (mLastKeyCode == KeyEvent.KEYCODE_BACK
										&& mLastKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
									handleClose(1);
								}
							}
						}
						consumed = true;
						break;
					default:
						consumed = false;
					}

					// Stored after handling, so the next event is checked against this one.
					mLastKeyEvent = event;
					mLastKeyCode = keyCode;

					return consumed;
				}

				private int mLastKeyCode;
				private KeyEvent mLastKeyEvent;
			});
		}

		// A black view at 30% opacity that is laid over the content while the window is unfocused.
		dimView = new ImageView(this); 
		dimView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		dimView.setBackgroundColor(Color.BLACK);
		dimView.setAlpha(0.3f);

		mainView.setWindowFocusListener(new MainView.WindowFocusListener() {
			@Override
			public void onWindowFocusChanged(boolean focus) {
				isSplitMode();
				focused = focus;
				Log.e(logTag, "onWindowFocusChanged( " + focus + " ) mFirstShow=" + firstShow + ", softInputMode=" + windowParams.softInputMode);
				Rect displayRect = getDisplayRect2();
				Rect miniAppRect = getMiniAppRect2();

				Log.e(logTag, "onWindowFocusChanged() : displayRect=" + displayRect + ", miniAppRect=" + miniAppRect);
				Log.e(logTag, "onWindowFocusChanged() : mWindowAttributes.x=" + windowParams.x + ", mWindowAttributes.y=" + windowParams.y);

				// On the first focus change the position is kept as is when both coordinates equal
				// the -10000 pair. Otherwise, a window outside the display or on a spot the
				// controller reports occupied is moved: phones by the going-inside vector, tablets
				// by the calculateNextPosition cascade.
				if (firstShow) {
					if(windowParams.x == -10000 && windowParams.y == -10000) {
						Log.e(logTag, "onWindowFocusChanged() : initialized position");
					} else if (!displayRect.contains(miniAppRect) || controller.isOccupied(miniAppRect.left, miniAppRect.top)) {
						if(isTabletMode == false) {
							Vector2D v = computeGoingInsideVector(getDisplayRect2(), getMiniAppRect2());
							Log.e(logTag, "onWindowFocusChanged() : going inside vector v=" + v);
							windowParams.x = (int)(windowParams.x + v.x);
							windowParams.y = (int)(windowParams.y + v.y);
						} else {
							Rect nextMiniAppRect = calculateNextPosition(MiniModeService.this, displayRect, miniAppRect);
							Log.e(logTag, "onWindowFocusChanged() : nextMiniAppRect=" + nextMiniAppRect);

							windowParams.x = nextMiniAppRect.left;
							windowParams.y = nextMiniAppRect.top;
						}

						window.setAttributes(windowParams);
					}

					firstShow = false;
				} else {
					Vector2D v = computeGoingInsideVector(getDisplayRect2(), getMiniAppRect2());
					windowParams.x = (int)(windowParams.x + v.x);
					windowParams.y = (int)(windowParams.y + v.y);
					Log.e(logTag, "onWindowFocusChanged() : calculateGoingInside{(x=" + windowParams.x + ", y=" + windowParams.x + ")}");
					window.setAttributes(windowParams);
				}

				Log.e(logTag, "onWindowFocusChanged() : set MiniApp Position (" + windowParams.x + ", " + windowParams.y + ")");

				// Gaining focus reports the position to the controller, puts back the saved
				// soft-input mode and removes the dim view. Losing focus saves the mode, switches
				// to ADJUST_NOTHING and covers the content with the dim view.
				if (focus) {
					Log.e(logTag, "onWindowFocusChanged() : setPosition(" + windowParams.x + ", " + windowParams.y + ")");
					controller.setPosition(windowParams.x, windowParams.y);
					if(savedSoftInputMode != -1) {
						windowParams.softInputMode = savedSoftInputMode;
					}

					if(dimViewEnabled) {
						container.removeView(dimView);
						// The layout listener is registered only while the dim view is shown, so
						// content size changes are tracked only then.
						mainView.removeOnLayoutChangeListener(layoutChangeListener);
					}
				} else {
					savedSoftInputMode = windowParams.softInputMode;
					windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

					ViewGroup.LayoutParams lp = dimView.getLayoutParams();
					if(dimViewEnabled) {
						// The dim view takes the content's current size, so setContentView2 must
						// have run before focus is first lost with dimming enabled.
						lp.width = contentView.getWidth();
						lp.height = contentView.getHeight();
						dimView.setLayoutParams(lp); 
						container.addView(dimView);
						oldDecorWidth = lp.width;
						oldDecorHeight = lp.height;

						// From here on, content size changes resize the dim view through
						// RELAYOUT_COMPLETED_MSG; the delayed invalidate redraws once half a
						// second later.
						mainView.addOnLayoutChangeListener(layoutChangeListener);
						mainView.postInvalidateDelayed(500); 
					} 
				}

				// A CENTER gravity, set by createWindowParams for the -10000 pair, is turned into
				// explicit top-left coordinates. For a display 0..1080 wide and a window 600 wide,
				// x = 0 + (1080 - 600) / 2 = 240. y is raised to the display top if it would be
				// above it; x is only logged.
				if (windowParams.gravity == Gravity.CENTER) {
					windowParams.gravity = Gravity.LEFT | Gravity.TOP;
					windowParams.x = displayRect.left + ((displayRect.right - displayRect.left) - mainView.getWidth()) / 2;
					windowParams.y = displayRect.top + ((displayRect.bottom - displayRect.top) - mainView.getHeight()) / 2;
					if (windowParams.x < displayRect.left) {
						Log.e(logTag, "mWindowAttributes.x < displayRect.left");
					}

					if (windowParams.y < displayRect.top) {
						Log.e(logTag, "mWindowAttributes.y < displayRect.top");
						windowParams.y = displayRect.top;
					}
					Log.e(logTag, "onWindowFocusChanged() : set gravity(LEFT|TOP). (x=" + windowParams.x + ", y=" + windowParams.y + ")");
				}

				// setAttributes throws IllegalArgumentException when the view is not attached to
				// the window manager, so the failure is caught and logged.
				try {
					window.setAttributes(windowParams);
					Log.e(logTag, "onWindowFocusChanged() : set MiniApp Position (" + windowParams.x + ", " + windowParams.y + ")");
				} catch (IllegalArgumentException e) {
					Log.w(logTag, "View " + mainView + " not attached to window manager");
				}
			}
		});

		// contentAttached is still false on a fresh create, so this branch only logs.
		if (contentAttached) {
			Log.e(logTag, "onCreate() : content listeners already attached");
		}

		// the resize/minimize overlay is drawn from the minimode resource package only
		if (resizeFeatureEnabled && miniResources != null) {
			overlayView = inflater.inflate(miniResources.getLayout(R.layout.about_activity), null);
			overlayThumb = overlayView.findViewById(R.dimen.recent_cell_small);
			overlayView.setVisibility(View.GONE);

			// The overlay is a separate full-screen window that is not focusable and passes
			// touches through; its window type is a fixed number.
			overlayParams = new WindowManager.LayoutParams(2101, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			overlayParams.windowAnimations = 0;
			overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
			overlayParams.x = 0;
			overlayParams.y = 0;

			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Covering the whole display lets the resize thumb be placed anywhere just by padding
			// the overlay.
			overlayParams.width = metrics.widthPixels;
			overlayParams.height = metrics.heightPixels;
			Log.e(logTag, "mOverlayWindowParam w=" + metrics.widthPixels + ", h=" + metrics.heightPixels);

			overlayThumb.setBackgroundDrawable(miniResources.getDrawable(R.drawable.actionbtn_icon_delete));
			overlayView.findViewById(R.dimen.metro_cell_thumb_sz).setBackgroundDrawable(miniResources.getDrawable(R.drawable.actionbtn_icon_changedsp_popup));

			// The title bar aligns to the top-right corner of the body view through bodyViewId and
			// stays hidden until a drag shows it.
			titleBar = new RelativeLayout(this);
			titleBar.setBackgroundDrawable(miniResources.getDrawable(R.drawable.action_btn_bg_pressed));
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.ALIGN_TOP, bodyViewId);
			titleParams.addRule(RelativeLayout.ALIGN_RIGHT, bodyViewId);
			titleBar.setLayoutParams(titleParams);
			titleBar.setVisibility(View.GONE);

			restoreButton = new Button(this);
			restoreButton.setBackgroundDrawable(miniResources.getDrawable(R.drawable.actionbtn_icon_changedsp));
			final RelativeLayout.LayoutParams maximizeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			maximizeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			restoreButton.setLayoutParams(maximizeButtonParams);
			titleBar.addView(restoreButton);
			// Minimizing copies windowParams into restoreParams, shrinks the width to
			// minimizedWidth, swaps the dialog content for minimizedBar and moves dragging from
			// the video surface to the bar. The new size is pushed at once only when attached.
			restoreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Log.e(logTag, "mMaximizedButton.onClick() : mIsMinimized=" + minimized);
					if (!minimized) {
						minimized = true;
						// onMinimizing returns a value that is ignored here; the call is just a
						// hook.
						onMinimizing();
						mainView.setVisibility(View.GONE);
						minimizedBar.setVisibility(View.VISIBLE);
						restoreParams.copyFrom(windowParams);
						windowParams.width = minimizedWidth;
						windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						dialog.setContentView(minimizedBar);

						if (videoSurfaceLayout != null) {
							videoSurfaceLayout.setOnTouchListener(null);
						}
						minimizedBar.setOnTouchListener(minimizedBarTouchListener);

						if (attached) {
							window.setAttributes(windowParams);
						}

						minimizedBar.invalidate();
					}
				}
			});

			minimizedBar = new RelativeLayout(this);
			minimizedBar.setBackgroundDrawable(miniResources.getDrawable(R.drawable.action_btn_bg_pressed));
			RelativeLayout.LayoutParams minimizedBarParams = new RelativeLayout.LayoutParams(minimizedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			minimizedBar.setLayoutParams(minimizedBarParams);

			minimizeButton = new Button(this);
			minimizeButton.setBackgroundDrawable(miniResources.getDrawable(R.drawable.action_btn_bg_selected));
			final RelativeLayout.LayoutParams minimizeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			minimizeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			minimizeButton.setLayoutParams(minimizeButtonParams);
			// Restoring swaps mainView back in, moves dragging back to the video surface and
			// copies restoreParams into windowParams. That brings back the size and position saved
			// at minimize time, so drags made while minimized are discarded.
			minimizeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Log.e(logTag, "mMaximizedButton.onClick() : mIsMinimized=" + minimized);
					if (minimized) {
						minimized = false;
						onRestoring();
						minimizedBar.setVisibility(View.GONE);
						mainView.setVisibility(View.VISIBLE);
						dialog.setContentView(mainView);

						minimizedBar.setOnTouchListener(null);
						if (videoSurfaceLayout != null) {
							videoSurfaceLayout.setOnTouchListener(dragTouchListener);
						}

						windowParams.copyFrom(restoreParams);
						if (attached) {
							window.setAttributes(windowParams);
						}

						mainView.invalidate();
					}
				}
			});
			minimizedBar.addView(minimizeButton);

			// The bar gets the drag listener here as well as on each minimize, so it can be
			// dragged as soon as it is shown.
			minimizedBar.setOnTouchListener(minimizedBarTouchListener);

			resizeHandle = new Button(this);
			resizeHandle.setBackgroundDrawable(null);

			// On devices that report this feature, hovering the handle switches the pointer icon
			// through a reflective call. Errors are swallowed, and returning false leaves hover
			// handling to the view.
			if (themedContext.getPackageManager().hasSystemFeature("com.sec.feature.spen_usp")) {
				resizeHandle.setOnHoverListener(new OnHoverListener() {
					@Override
					public boolean onHover(View v, MotionEvent event) {
						try {
							// vendor-only member: reached by reflection
							if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
								PointerIcon.class.getMethod("setHoveringSpenIcon", int.class, int.class).invoke(null, 8, -1);
							} else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
								PointerIcon.class.getMethod("setHoveringSpenIcon", int.class, int.class).invoke(null, 1, -1);
							}
						} catch (Exception e) {
						}
						return false;
					}
				});
			}

			// DOWN records the raw pointer and the window and body sizes, then shows the overlay
			// with a thumb the size of the body at the body's screen location. MOVE and UP resize
			// from the raw delta, and UP commits the new sizes.
			resizeHandle.setOnTouchListener(new OnTouchListener() {
				private float mDownRawX = 0;
				private float mDownRawY = 0;
				private int[] mScreenLocation = new int[2];
				private int mOriginWidth = 0;
				private int mOriginHeight = 0;
				private int mOriginWidthBody = 0;
				private int mOriginHeightBody = 0;

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					Log.e(logTag, "resizeHandler.onTouch : ev=" + ev);
					final int action = ev.getAction();
					switch(action) {
					case MotionEvent.ACTION_DOWN:
						// Pending hides are cancelled so the handle and the title bar stay up for
						// the whole resize.
						handler.removeCallbacks(hideResizeHandleRunnable);
						handler.removeCallbacks(hideTitleBarRunnable);

						mDownRawX = ev.getRawX();
						mDownRawY = ev.getRawY();
						getWindowParams();

						mOriginWidth = mainView.getWidth();
						mOriginHeight = mainView.getHeight();
						mOriginWidthBody = calculatedBodyView.getWidth();
						mOriginHeightBody = calculatedBodyView.getHeight();
						Log.e(logTag, "resizeHandler.onTouch : originWidth=" + mOriginWidth + ", originHeight=" + mOriginHeight);

						// The thumb starts exactly over the body, so the first frame of the
						// overlay matches what the user grabbed.
						calculatedBodyView.getLocationOnScreen(mScreenLocation);

						thumbLayoutParams = overlayThumb.getLayoutParams();
						thumbLayoutParams.width = calculatedBodyView.getWidth();
						thumbLayoutParams.height = calculatedBodyView.getHeight();
						overlayThumb.setLayoutParams(thumbLayoutParams);

						overlayView.setPadding(mScreenLocation[0],
								mScreenLocation[1], 0, 0);
						overlayView.setVisibility(View.VISIBLE);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						WindowManager.LayoutParams lp = getWindowParams();

						float curX = ev.getRawX();
						float curY = ev.getRawY();
						int vectorX = (int)(curX - mDownRawX);
						int vectorY = (int)(curY - mDownRawY);

						Log.e(logTag, "resizeHandler.onTouch : curX=" + curX + ", curY=" + curY);
						Log.e(logTag, "resizeHandler.onTouch : vectorX=" + vectorX + ", vectorY=" + vectorY);

						// Window and body grow by the same delta. With window width 420, body
						// width 400, minimum 200 and a delta of -250, bW = 150, so surW = -50, bW
						// becomes 200 and nw = 170 + 50 = 220; the 20-pixel gap is kept.
						int w = mOriginWidth + vectorX;
						int h = mOriginHeight + vectorY;
						int bW = mOriginWidthBody + vectorX;
						int bH = mOriginHeightBody + vectorY;
						Log.e(logTag, "resizeHandler.onTouch : w=" + w + ", h=" + h + ", bW=" + bW + ", bH=" + bH);
						// A delta that makes either body dimension zero or negative skips
						// clamping, and lp keeps its earlier size.
						if (bW > 0 && bH > 0) {
							int nw, nh;
							final int minW = minSizeRect.width();
							final int minH = minSizeRect.height();
							final int maxW = maxSizeRect.width();
							final int maxH = maxSizeRect.height();

							// Clamp the body size to the limits and shrink the window size by the same surplus.
							int surW = 0, surH = 0;
							// A limit of 0 switches that check off; the width and height are
							// clamped separately.
							if (minW != 0 && bW < minW) {
								surW = bW - minW;
							} else if (maxW != 0 && bW > maxW) {
								surW = bW - maxW;
							}
							bW -= surW;
							nw = w - surW;

							if (minH != 0 && bH < minH) {
								surH = bH - minH;
							} else if (maxH != 0 && bH > maxH) {
								surH = bH - maxH;
							}
							bH -= surH;
							nh = h - surH;

							// ResizeBounds carries the window size in x and y and the body size in
							// width and height. OVERLAY_RESIZE_MSG reads only width and height,
							// for the thumb.
							ResizeBounds resizeBounds = new ResizeBounds(nw, nh, bW, bH);

							Log.e(logTag, "resizeHandler.onTouch : set lp.height=" + lp.height + ", lp.width=" + lp.width);
							// lp is the shared windowParams object, so this changes the stored
							// size at once, but the window sees it only when applyWindowParams
							// runs on UP.
							lp.width = nw;
							lp.height = nh;

							if (overlayView != null) {
								// Removing older messages and posting at the front of the queue
								// keeps at most one resize pending and handles it ahead of other
								// queued messages.
								handler.removeMessages(OVERLAY_RESIZE_MSG);
								handler.sendMessageAtFrontOfQueue(handler.obtainMessage(OVERLAY_RESIZE_MSG, resizeBounds));
							}
						}

						// On UP the body and title bar take the clamped size, and the window gets
						// lp. applyWindowParams then resets the body to FILL_PARENT and the thumb
						// to WRAP_CONTENT when the overlay is ready, leaving the window size as
						// the bound.
						if (action == MotionEvent.ACTION_UP) {
							bodyLayoutParams = calculatedBodyView.getLayoutParams();
							bodyLayoutParams.width = bW;
							bodyLayoutParams.height = bH;
							calculatedBodyView.setLayoutParams(bodyLayoutParams);

							if (titleBarFeatureEnabled && titleBarEnabled && titleBar != null) {
								titleLayoutParams = titleBar.getLayoutParams();
								titleLayoutParams.width = bW;
								titleBar.setLayoutParams(titleLayoutParams);
							}

							container.invalidate();
							applyWindowParams(lp);

							// The snapshot is cleared so a stray MOVE without a DOWN starts from
							// zero sizes.
							mDownRawX = mDownRawY = 0;
							mOriginWidth = mOriginHeight = 0;

							if (overlayView != null) {
								overlayView.setVisibility(View.GONE);
							}

							handler.postDelayed(hideResizeHandleRunnable, resizeHideDelay);
							handler.postDelayed(hideTitleBarRunnable, titleHideDelay);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						handler.postDelayed(hideResizeHandleRunnable, resizeHideDelay);
						handler.postDelayed(hideTitleBarRunnable, titleHideDelay);

						if(overlayView != null) {
							overlayView.setVisibility(View.GONE);
						}

						mDownRawX = mDownRawY = 0;
						mOriginWidth = mOriginHeight = 0;
						break;
					}
					// Returning true for every action keeps the whole gesture on the handle.
					return true;
				}
			});

			// loadSizeLimits reads resizeHandle's minimum size, so it has to run after the handle
			// is created.
			loadSizeLimits();
			overlayReady = true;
		}

		// showAnimator scales scaledView to 95% and fades it to 60% over 150 ms with deceleration;
		// hideAnimator is built from clones that run back to full size and opacity.
		ValueAnimator scaleDown = ValueAnimator.ofFloat(1f, 0.95f);
		scaleDown.setDuration(150);
		scaleDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float val = ((Float) valueAnimator.getAnimatedValue()).floatValue();	
				scaledView.setScaleX(val);
				scaledView.setScaleY(val);
			}
		});
		ValueAnimator alphaDown = ValueAnimator.ofFloat(1, 0.6f);
		alphaDown.setDuration(150);
		alphaDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float alpha = ((Float)valueAnimator.getAnimatedValue()).floatValue();
				scaledView.setAlpha(alpha);
			}
		});
		showAnimator = new AnimatorSet();
		showAnimator.playTogether(scaleDown, alphaDown);
		showAnimator.setInterpolator(new DecelerateInterpolator());

		hideAnimator = new AnimatorSet();
		// Clones keep the duration and update listeners, so only the value ranges need reversing.
		ValueAnimator scaleUp = scaleDown.clone();
		scaleUp.setFloatValues(0.95f, 1.0f);
		ValueAnimator alphaUp = alphaDown.clone();
		alphaUp.setFloatValues(0.6f, 1.0f);
		hideAnimator.playTogether(scaleUp, alphaUp);
		hideAnimator.setInterpolator(new DecelerateInterpolator());

		// Telephone 
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		try {
			// A ringing call closes the window with reason 5, which saves content state.
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(final int state, final String incomingNumber) {
					if (state == TelephonyManager.CALL_STATE_RINGING) {
						handleClose(5);
					}
				}
			};

			// listen throws SecurityException without READ_PHONE_STATE; the window then simply
			// does not react to calls.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			Log.e(logTag, "onCreate() : listening to the call state.");
		} catch (final SecurityException e) {
			Log.e(logTag, "MiniApp : " + serviceName + " doesn't have the " + "permssion READ_PHONE_STATE. " + "please defines it via <uses-permssion> in AndroidManifest.xml.");
		}

		// The name of a second telephony service is read from a Context field by reflection. Where
		// that field is absent, the name stays null and the second listener is never made.
		String TELEPHONY_SERVICE_2 = null;
		try {
			Field f = Context.class.getField("TELEPHONY_SERVICE_2");
			if (f != null) {
				// For a static field the argument to Field.get is ignored, so passing the Field
				// itself works.
				TELEPHONY_SERVICE_2 = (String) f.get(f);
				Log.i(logTag, "TELEPHONY_SERVICE_2=" + TELEPHONY_SERVICE_2);
			}
		} catch (SecurityException e) { /*ignored*/ 
		} catch (NoSuchFieldException e) { /*ignored*/
		} catch (IllegalArgumentException e) { /*ignored*/
		} catch (IllegalAccessException e) { /*ignored*/
		}

		if (TELEPHONY_SERVICE_2 != null) {
			try {
				secondTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE_2);
				secondPhoneStateListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(final int state, final String incomingNumber) {
						if (state == TelephonyManager.CALL_STATE_RINGING) {
							handleClose(5);
						}
					}
				};

				if(secondTelephonyManager != null) {
					secondTelephonyManager.listen(secondPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					Log.e(logTag, "onCreate() : listening to the call state of the second phone.");
				}
			} catch (final SecurityException e) {
				Log.e(logTag, "MiniApp : " + serviceName + " doesn't have the " + "permssion READ_PHONE_STATE. " + "please defines it via <uses-permssion> in AndroidManifest.xml.");
			}
		}

		// The alarm receiver is registered last, on themedContext, which onDestroy also uses to
		// unregister it.
		registerAlarmReceiver();
	}

	private BroadcastReceiver alarmReceiver = null;
	/**
	 * Registers at most once, since a non-null receiver skips registration. It must be
	 * unregistered on the same context, which onDestroy does before clearing themedContext.
	 */
	private void registerAlarmReceiver() {
		if (alarmReceiver == null) {
			alarmReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					// The actions are distinct, so at most one entry matches; a match closes the
					// window with reason 6.
					for(int i = 0; i<ALARM_ACTIONS.length; i++) {
						if(ALARM_ACTIONS[i].equals(action)) {
							Log.e(logTag, "ALARM_ALERT_ACTION event occurs : " + ALARM_ACTIONS[i]);
							handleClose(6);
						}
					}
				}
			};

			IntentFilter alarmIntentFilter = new IntentFilter();
			for(int i = 0; i<ALARM_ACTIONS.length; i++) {
				alarmIntentFilter.addAction(ALARM_ACTIONS[i]);
			}

			themedContext.registerReceiver(alarmReceiver, alarmIntentFilter);
		}
	}

	/**
	 * Returns the area windows may occupy: the screen metrics widened by the four paddings, with
	 * the top pushed down by phoneStatusBarHeight. On a 1080x1920 screen with paddings of 10 and a
	 * 50-pixel bar, it is (-10, 40, 1090, 1930).
	 */
	protected final Rect getDisplayRect2() { 
		final DisplayMetrics dmReal = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dmReal);
		Log.e(logTag, "getDisplayRect() : dmReal=" + dmReal);
		Log.e(logTag, "getDisplayRect() : mStatusBarHeight=" + statusBarHeight);
		Log.e(logTag, "getDisplayRect() : mLeftPaddingOfMiniApp=" + paddingLeft);
		Log.e(logTag, "getDisplayRect() : mTopPaddingOfMiniApp=" + paddingTop);
		Log.e(logTag, "getDisplayRect() : mRightPaddingOfMiniApp=" + paddingRight);
		Log.e(logTag, "getDisplayRect() : mBottomPaddingOfMiniApp=" + paddingBottom);
		Log.e(logTag, "getDisplayRect() : mIsTabletMode() = " + isTabletMode);
		Log.e(logTag, "getDisplayRect() : mHasStatusBar=" + hasStatusBar);
		Log.e(logTag, "getDisplayRect() : mPhoneStatusBarHeight = " + phoneStatusBarHeight);

		Rect displayRect = new Rect(0 - paddingLeft,
				0 - paddingTop + phoneStatusBarHeight,
				dmReal.widthPixels + paddingRight,
				dmReal.heightPixels + paddingBottom
				);

		if (titleBarFeatureEnabled && titleBarEnabled && minimized) {
			displayRect = new Rect(0 - paddingLeft,
					0 - paddingTop + phoneStatusBarHeight,
					dmReal.widthPixels + paddingRight,
					dmReal.heightPixels + paddingBottom
					);
		}

		return displayRect;
	}

	/**
	 * Builds the window rect from windowParams' position and mainView's laid-out size, or from the
	 * minimized bar when the title-bar feature is on and minimized. Before the first layout the
	 * size is 0x0.
	 */
	protected final Rect getMiniAppRect2() {
		int x = windowParams.x;
		int y = windowParams.y;
		int w = mainView.getWidth();
		int h = mainView.getHeight();

		if (titleBarFeatureEnabled && titleBarEnabled && minimized) {
			w = minimizedBar.getWidth();
			h = minimizedBar.getHeight();
		}

		Rect miniAppRect = new Rect(x, y, x + w, y + h);
		Log.e(logTag, "getMiniAppRect() : miniAppRect=" + miniAppRect);

		new Exception();
		return miniAppRect;
	}

	/**
	 * Returns the point shifted by one cascade step; offsetX and offsetY are 0 without the
	 * resource package.
	 */
	private Point offsetPoint(int x, int y) {
		Point offset = new Point();
		offset.x = x + offsetX;
		offset.y = y + offsetY;
		return offset;
	}

	/**
	 * Cascades the window until it fits the display and its top-left is free in the controller. A
	 * right-edge overflow jumps to (0,0), a bottom-only overflow starts a new column at x +
	 * offsetX, y 0, and otherwise the window steps diagonally by (offsetX, offsetY). Example:
	 * 400x300 at (0,50), occupied, with step 50, goes to (50,100).
	 */
	private static Rect calculateNextPosition(MiniModeService miniService, Rect displayRect, Rect miniAppRect) {
		Rect nextMiniAppRect = new Rect(miniAppRect);
		Point nextPoint = new Point();
		boolean xExceeded, yExceeded;

		List<Point> positions = new ArrayList<Point>();

		xExceeded = false;
		yExceeded = false;
		while(!displayRect.contains(nextMiniAppRect) || miniService.controller.isOccupied(nextMiniAppRect.left, nextMiniAppRect.top)) {
			if(displayRect.right < nextMiniAppRect.right) {
				xExceeded = true;
			} else {
				xExceeded = false;
			}

			if(displayRect.bottom < nextMiniAppRect.bottom) {
				yExceeded = true;
			} else {
				yExceeded = false;
			}
			Log.e(miniService.logTag, "calculateNextPosition() : xExceeded=" + xExceeded + ", yExceeded=" + yExceeded);

			nextPoint.x = nextMiniAppRect.left;
			nextPoint.y = nextMiniAppRect.top;
			Log.e(miniService.logTag, "calculateNextPosition() : before nextPoint.x=" + nextPoint.x + ", nextPoint.y=" + nextPoint.y);

			if(xExceeded) {
				nextPoint.x = 0;
				nextPoint.y = 0;

				Log.e(miniService.logTag, "calculateNextPosition() : after nextPoint.x=" + nextPoint.x + ", nextPoint.y=" + nextPoint.y);
				int x_v = nextPoint.x - nextMiniAppRect.left;
				nextMiniAppRect.left += x_v;
				nextMiniAppRect.right += x_v;
				int y_v = nextPoint.y - nextMiniAppRect.top;
				nextMiniAppRect.top += y_v;
				nextMiniAppRect.bottom += y_v;

				Log.e(miniService.logTag, "calculateNextPosition() : pre calculated nextMiniAppRect=" + nextMiniAppRect);
			} else if(yExceeded) {
				nextPoint.x = miniService.offsetPoint(nextPoint.x, nextPoint.y).x;
				nextPoint.y = 0;

				Log.e(miniService.logTag, "calculateNextPosition() : after nextPoint.x=" + nextPoint.x + ", nextPoint.y=" + nextPoint.y);
				int x_v = nextPoint.x - nextMiniAppRect.left;
				nextMiniAppRect.left += x_v;
				nextMiniAppRect.right += x_v;
				int y_v = nextPoint.y - nextMiniAppRect.top;
				nextMiniAppRect.top += y_v;
				nextMiniAppRect.bottom += y_v;

				Log.e(miniService.logTag, "calculateNextPosition() : pre calculated nextMiniAppRect=" + nextMiniAppRect);
			} else {
				nextPoint = miniService.offsetPoint(nextPoint.x, nextPoint.y);
				Log.e(miniService.logTag, "calculateNextPosition() : after nextPoint.x=" + nextPoint.x + ", nextPoint.y=" + nextPoint.y);
				int x_v = nextPoint.x - nextMiniAppRect.left;
				nextMiniAppRect.left += x_v;
				nextMiniAppRect.right += x_v;
				int y_v = nextPoint.y - nextMiniAppRect.top;
				nextMiniAppRect.top += y_v;
				nextMiniAppRect.bottom += y_v;

				Log.e(miniService.logTag, "calculateNextPosition() : pre calculated nextMiniAppRect=" + nextMiniAppRect);
				xExceeded = displayRect.right < nextMiniAppRect.right ? true : false;
				yExceeded = displayRect.bottom < nextMiniAppRect.bottom ? true : false;

				// If the diagonal step overflowed only the bottom, the horizontal part is undone
				// so the next pass starts the new column from the old x.
				if(yExceeded == true && xExceeded == false) { // fix wrong calculation
					Log.e(miniService.logTag, "calculateNextPosition() : shift back by the horizontal offset.");
					nextMiniAppRect.left = nextMiniAppRect.left - miniService.offsetX;
					nextMiniAppRect.right = nextMiniAppRect.right - miniService.offsetX;
				}
			}

			Log.e(miniService.logTag, "calculateNextPosition() : finally calculated nextMiniAppRect=" + nextMiniAppRect);

			// Every top-left corner visited is recorded; on a repeat, the top edge alone is pushed
			// down by offsetY to break out of the cycle.
			Point compareResult = new Point(nextMiniAppRect.left, nextMiniAppRect.top);
			if(positions.contains(compareResult) == false) {
				Log.e(miniService.logTag, "calculateNextPosition() : " + compareResult + " is not contained in calculated List.");
				positions.add(compareResult);
			} else {
				Log.e(miniService.logTag, "calculateNextPosition() : " + compareResult + " is contained in calculated List.");
				nextMiniAppRect.top = nextMiniAppRect.top + miniService.offsetY;
			}
		}

		Log.e(miniService.logTag, "calculateNextPosition() : nextMiniAppRect=" + nextMiniAppRect);
		return nextMiniAppRect;
	}

	/**
	 * Widens the display by 40% of the window size on each side, or on all sides but the top while
	 * the top inset is on. A window inside that area gets a zero vector. Otherwise, for each
	 * corner, the vector runs from the union rect's corner to the widened display's corner, and
	 * the longest one is returned.
	 */
	private static Vector2D computeGoingInsideVector(Rect displayRect, Rect miniAppRect) {
		Rect newDisplayRect = new Rect(displayRect);
		int miniAppWidth = miniAppRect.right - miniAppRect.left;
		int miniAppHeight = miniAppRect.bottom - miniAppRect.top;
		Log.e(TAG, "calculateGoingInsideVector() : displayRect=" + displayRect + ", miniAppRect=" + miniAppRect);
		Log.e(TAG, "calculateGoingInsideVector() : miniAppWidth=" + miniAppWidth + ", miniAppHeight=" + miniAppHeight);

		double miniAppWidthVar = miniAppWidth * 0.4;
		double miniAppHeightVar = miniAppHeight * 0.4;

		newDisplayRect.left -= (int) miniAppWidthVar;
		if(topInsetEnabled == false) {
			newDisplayRect.top -= (int) miniAppHeightVar;
		}

		newDisplayRect.right += (int) miniAppWidthVar;
		newDisplayRect.bottom += (int) miniAppHeightVar;
		Log.e(TAG, "calculateGoingInsideVector() : virtualDisplayRect=" + newDisplayRect);

		Vector2D returnValue = null;
		// Example: display (0,0,1080,1920), window (1200,100,1600,400). Widened, the display is
		// (-160,0,1240,2040); the union reaches right to 1600, so the right corners give (-360,0).
		// The window moves to x 840 and keeps 160 pixels, 40% of its width, past the edge.
		if(newDisplayRect.contains(miniAppRect)) {
			Log.e(TAG, "calculateGoingInsideVector() : return zero vector");
			returnValue = new Vector2D(0, 0);
		} else {
			Rect unionRect = new Rect(newDisplayRect);
			unionRect.union(miniAppRect);

			Point leftTopDR = new Point(newDisplayRect.left, newDisplayRect.top);
			Point rightTopDR = new Point(newDisplayRect.right, newDisplayRect.top);
			Point rightBottomDR = new Point(newDisplayRect.right, newDisplayRect.bottom);
			Point leftBottomDR = new Point(newDisplayRect.left, newDisplayRect.bottom);

			Point leftTopUR = new Point(unionRect.left, unionRect.top);
			Point rightTopUR = new Point(unionRect.right, unionRect.top);
			Point rightBottomUR = new Point(unionRect.right, unionRect.bottom);
			Point leftBottomUR = new Point(unionRect.left, unionRect.bottom);

			Vector2D[] vList = new Vector2D[4];
			vList[0] = new Vector2D(leftTopDR, leftTopUR);
			vList[1] = new Vector2D(rightTopDR, rightTopUR);
			vList[2] = new Vector2D(rightBottomDR, rightBottomUR);
			vList[3] = new Vector2D(leftBottomDR, leftBottomUR);

			Vector2D max = vList[0];
			// The comparison is strict, so on equal lengths the earlier corner wins, in the order
			// top-left, top-right, bottom-right, bottom-left.
			for(int i = 1; i<vList.length; i++) {
				if(max.length() < vList[i].length()) {
					max = vList[i];
				}
			}
			returnValue = max;
			Log.e(TAG, "calculateGoingInsideVector() : return max=" + max);
		}

		return returnValue;
	}

	/**
	 * The default minimum is the handle's minimum size and the default maximum is the display
	 * size. Service meta-data entries hold dimension resource ids, with 0 meaning absent, and any
	 * present one replaces its default.
	 */
	private void loadSizeLimits() {
		ServiceInfo serviceInfo = null;
		try {
			serviceInfo = packageManager.getServiceInfo(serviceName, PackageManager.GET_META_DATA);
		} catch (final NameNotFoundException e) {
			e.printStackTrace();
		}

		// The rects are replaced only when the service has meta-data; otherwise they keep their
		// earlier values.
		if (serviceInfo != null && serviceInfo.metaData != null) {
			Bundle metaData = serviceInfo.metaData;

			final DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = getWindowManager();
			wm.getDefaultDisplay().getMetrics(metrics);

			int minW = resizeHandle.getMinimumWidth(), minH = resizeHandle.getMinimumHeight(), maxW = metrics.widthPixels, maxH = metrics.heightPixels;

			Resources res;
			try {
				res = themedContext.getPackageManager().getResourcesForApplication(getPackageName());
				if (metaData != null) {
					int value = metaData.getInt("com.sec.minimode.window.MINIMUM_SIZE_W", 0);
					if (value != 0) {
						minW = (int) res.getDimension(value);
					}
					value = metaData.getInt("com.sec.minimode.window.MINIMUM_SIZE_H", 0);
					if (value != 0) {
						minH = (int) res.getDimension(value);
					}
					value = metaData.getInt("com.sec.minimode.window.MAXIMUM_SIZE_W", 0);
					if (value != 0) {
						maxW = (int) res.getDimension(value);
					}
					value = metaData.getInt("com.sec.minimode.window.MAXIMUM_SIZE_H", 0);
					if (value != 0) {
						maxH = (int) res.getDimension(value);
					}
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			minSizeRect = new Rect(0, 0, minW, minH);
			maxSizeRect = new Rect(0, 0, maxW, maxH);
		}
	}

	/**
	 * Only writes one log line; the main-activity click calls it.
	 */
	public final void logState() {
		Log.e(logTag, "logState() : ");
	}

	/**
	 * A null view is only logged. A new view replaces every child of the container, which also
	 * takes out any dim view, title bar or resize handle added there earlier.
	 */
	public final void setContentView2(final View contentView) {
		if (contentView == null) {
			Log.e(logTag, "setContentView() : Trying to set a null view.");
		} else {
			Log.e(logTag, "setContentView() : contentView=" + contentView);

			if(this.contentView != null) {
				Log.e(logTag, "setContentView() : updated contentView=" + contentView);
				container.removeAllViews();
			}

			this.contentView = contentView;
			container.addView(contentView);

			if (resizeFeatureEnabled) {
				titleBarView = this.contentView.findViewById(-1);

				calculatedBodyView = this.contentView;

				// With resizing enabled, the content gets bodyViewId and becomes the body that the
				// resize handle measures and resizes. onStartCommand's alignment rules need this
				// id, so content should be set before the service is started.
				this.contentView.setId(bodyViewId);
				calculatedBodyViewId = bodyViewId;

				Log.e(logTag, "setContentView() : " + "mCalculatedBodyView=" + calculatedBodyView + " mCalculatedBodyViewID=" + calculatedBodyViewId);
			} else {
				Log.e(logTag, "setContentView() : " + "ENABLE_RESIZE_N_MINIMIZE_FEATURE=" + resizeFeatureEnabled + " mResizeHandler=" + resizeHandle + ", mOverlayTitleBar=" + titleBar);
			}

			// Listeners are attached after the view joins the container, so lookups run on the
			// final content tree.
			attachContentListeners();
		}
	}

	/**
	 * Makes the content usable as a window: the video surface drags the window, the root view
	 * closes it with reason 3, and another view opens the main activity. contentAttached records
	 * that this happened.
	 */
	private void attachContentListeners() {
		contentAttached = true;

		// Set a click listener to the view of the content view root.
		final View contentViewRoot = contentView.findViewById(-1);
		if (contentViewRoot != null) {
			contentViewRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					handleClose(3);
				}
			});
		}

		// Make the MiniMode window draggable through the video surface.
		videoSurfaceLayout = contentView.findViewById(R.id.miniVideoSurfaceLayout);
		// Dragging is hooked to the video surface, drawn in a software layer. Every ancestor is
		// set to add states from its children, so pressed states reach the whole chain.
		if (videoSurfaceLayout != null) {
			videoSurfaceLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			videoSurfaceLayout.setOnTouchListener(dragTouchListener);

			ViewParent parent = videoSurfaceLayout.getParent();
			while (parent != null) {
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).setAddStatesFromChildren(true);
				}
				parent = parent.getParent();
			}
		}

		// Launches the main activity when clicked.
		final View mainAppLaunchingView = contentView.findViewById(-1);
		// A click starts the main activity in a new task, then replaces any pending hide with one
		// delayed by hideDelay, so several clicks leave one close queued.
		if (mainAppLaunchingView != null) {
			mainAppLaunchingView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent i = new Intent(Intent.ACTION_MAIN);
					i.setComponent(mainActivity);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					logState();
					handler.removeCallbacks(hideRunnable);
					handler.postDelayed(hideRunnable, hideDelay);
					Log.e(logTag, "onClick() : post mHideRunnable");
				}
			});
		}
		titleBarView = contentView.findViewById(-1);
	}

	/** This service's window while it has the focus, else null. */
	protected final ComponentName getFocusedComponentName() {
		// Focus comes from the MainView window focus listener, which keeps focused up to date.
		return focused ? serviceName : null;
	}

	public final View findView(int viewId) {
		// Searches the current content view, so setContentView2 must have been called first.
		return contentView.findViewById(viewId);
	}

	/**
	 * Stores the position in all cases but pushes it only while attached; a detached window picks
	 * it up at the next setAttributes.
	 */
	public final void setPosition2(int x, int y) {
		windowParams.x = x;
		windowParams.y = y;
		if (attached) {
			window.setAttributes(windowParams);
		}
	}

	//////////////////////////////////////////////////////////////////////////// Public API Begin
	public final void show3() {
		// Acts only when not attached. It records the orientation, restores controller-saved
		// dialog state on the first show only, shows the dialog, then adds the overlay window
		// above it. The first show also registers the callback and enters the foreground; every
		// show marks the window active.
		Log.e(logTag, "show() : " + this);

		if(!attached) {
			attached = true;
			dismissed = false;
			lastOrientation = getResources ().getConfiguration().orientation;
			// IllegalStateException from showing or adding the overlay is caught, so the callback
			// registration and setActive below still run.
			final Bundle state = controller.loadState(serviceName);
			try {
				if (firstShow && state != null) {
					Log.e(logTag, "onRestoreInstanceState( " + state + " )");
					dialog.onRestoreInstanceState(state);
				}

				dialog.show();

				if (overlayFeatureEnabled && overlayReady) {
					if (overlayView != null) {
						getWindowManager().addView(overlayView, overlayParams);
					}
				}
			} catch (final IllegalStateException e) {
				e.printStackTrace();
			}

			if (firstShow) { 
				controller.registerCallback(callback, serviceName);
				startForeground(1, new Notification());
			}

			Log.e(logTag, "show() :  setActive()");
			controller.setActive(serviceName, true);
		}
	}

	/**
	 * Hides the dialog without destroying it, removes the overlay window and reports the current
	 * window size to the controller so a later start can restore it.
	 */
	public final void hide2() {
		Log.e(logTag, "hide() : " + this);

		if(attached) {
			attached = false;
			InputMethodManager.peekInstance();

			try {
					dialog.hide();
					if (overlayFeatureEnabled && overlayReady) {
						if (overlayView != null) {
							getWindowManager().removeView(overlayView);
						}
					}
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				}

				if(overlayFeatureEnabled && overlayReady) {
					if(resizeHandle != null) {
						WindowManager.LayoutParams lp = getWindowParams();
						controller.setSize(lp.width, lp.height);
					}
				}

				controller.setActive(serviceName, false);
		}
	}

	/**
	 * Runs once until the next show3. The overlay is removed only while attached, since hide2 has
	 * already removed it otherwise. The size is reported, the dialog dismissed, the controller
	 * released and unregistered, and the foreground notification removed.
	 */
	final void dismiss2() {
		Log.e(logTag, "dismiss() : " + this);

		if(dismissed == false) {
			if (overlayFeatureEnabled && overlayReady) {
				if (attached && overlayView != null) {
					getWindowManager().removeView(overlayView);
				}
			}

			attached = false;
			dismissed = true;

			if(overlayFeatureEnabled && overlayReady) {
				if(resizeHandle != null) {
					WindowManager.LayoutParams lp = getWindowParams();
					controller.setSize(lp.width, lp.height);
				}
			}

			InputMethodManager.peekInstance();
			try {
				dialog.dismiss();
				controller.release();
			}  catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}

			controller.unregisterCallback(callback);
			controller.setActive(serviceName, false);
			stopForeground(true);
		}
	}

	/**
	 * The overlay views go back to fill and wrap sizes first. The params are then copied into
	 * windowParams and pushed; callers may pass windowParams itself.
	 */
	public final void applyWindowParams(WindowManager.LayoutParams params) {
		if(overlayFeatureEnabled && overlayReady) {
			if (calculatedBodyView != null) {
				bodyLayoutParams = calculatedBodyView.getLayoutParams();
				bodyLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
				bodyLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
				calculatedBodyView.setLayoutParams(bodyLayoutParams);
			}

			if (overlayThumb != null) {
				thumbLayoutParams = overlayThumb.getLayoutParams();
				thumbLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				thumbLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				overlayThumb.setLayoutParams(thumbLayoutParams);
			}
		}

		windowParams.copyFrom(params);
		window.setAttributes(windowParams);

		if (overlayFeatureEnabled && overlayReady) {
			if(overlayParams != null) {
				// When the incoming window type equals one fixed number, the overlay is given
				// another fixed type number.
				if (params.type == 2102) {
					overlayParams.type = 2103;
				}
			}
		}
	}

	public static void disableTopInset() {
		topInsetEnabled = false;
	}

	/**
	 * Returns the live object, not a copy, so changes take effect at the next setAttributes.
	 */
	public final WindowManager.LayoutParams getWindowParams() {
		return windowParams;
	}

	/**
	 * Lazy getter, so overlay code still gets a manager if the field was not set.
	 */
	private WindowManager getWindowManager() {
		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}
		return windowManager;
	}

	/**
	 * Reads the main activity's full class name from service meta-data and takes the package from
	 * the part before the last dot, so "a.b.Main" gives package "a.b". Without meta-data the
	 * result is null.
	 */
	private ComponentName findMainActivity() {
		try {
			ComponentName activityName = null;
			ComponentName ownName = new ComponentName(this, getClass());
			ServiceInfo serviceInfo = packageManager.getServiceInfo(ownName, PackageManager.GET_META_DATA);
			if (serviceInfo != null && serviceInfo.metaData != null) {
				String mainActivityClass = serviceInfo.metaData.getString("com.sec.minimode.main_activity");
				Log.e(logTag, "main_activity = " + mainActivityClass);
				if (mainActivityClass != null) {
					activityName = new ComponentName(mainActivityClass.substring(0, mainActivityClass.lastIndexOf(".")), mainActivityClass);
				}
			} else {
				Log.e(logTag, "findMainActivity() : no meta-data");
			}
			return activityName;
		} catch (NameNotFoundException e) {
			throw new RuntimeException("Error parsing main.app", e);
		}
	}


	/**
	 * Runs only while attached, and only when the orientation differs from the last recorded one.
	 * The overlay is resized to the new display, and the window width and height are cut to the
	 * display size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(logTag, "onConfigurationChanged( newConfig = " + newConfig + " )");	

		if(attached == true) { 
			if (newConfig.orientation != lastOrientation) {
				if (overlayFeatureEnabled && overlayReady) {
					if (overlayView != null) {
						loadSizeLimits();
						final DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						overlayParams.width = metrics.widthPixels;
						overlayParams.height = metrics.heightPixels;
						getWindowManager().updateViewLayout(overlayView, overlayParams);

						thumbLayoutParams = overlayThumb.getLayoutParams();
						boolean changed = false;
						if (windowParams.width > metrics.widthPixels) {
							thumbLayoutParams.width = windowParams.width = metrics.widthPixels;
							changed = true;
						}
						if (windowParams.height > metrics.heightPixels) {
							thumbLayoutParams.height = windowParams.height = metrics.heightPixels;
							changed = true;
						}

						if (changed) {
							overlayThumb.setLayoutParams(thumbLayoutParams);
							overlayThumb.invalidate();
						}
					}
				}

				Rect displayRect = getDisplayRect2();
				Rect miniAppRect = getMiniAppRect2();

				Log.e(logTag, "    displayRect=" + displayRect + ", miniAppRect=" + miniAppRect);

				Rect rotatedMiniAppRect = new Rect(miniAppRect); 
				// The window's top-centre keeps its relative place in the display rect. With the
				// old rect (0,50,1080,1920), a window 400 wide at left 340, top 500 gives rates
				// 0.5 and 450/1870. The new rect (0,50,1920,1080) then puts x at 960 - 200 = 760
				// and y at 50 + 0.2406*1030, truncated to 297.
				Point referencePoint = new Point(miniAppRect.centerX(), miniAppRect.top);
				Point nextPoint = new Point();

				Log.e(logTag, "calculateRotatedPosition() : miniAppRect=" + miniAppRect + ", displayRect=" + displayRect + ", mLastDisplayRect=" + lastDisplayRect);
				int calculatedReferencePointX = 0, calculatedReferencePointY = 0;
				double relativeRateX = (double)(referencePoint.x - lastDisplayRect.left) / (double) lastDisplayRect.width();
				double relativeRateY = (double)(referencePoint.y - lastDisplayRect.top) / (double) lastDisplayRect.height();

				Log.e(logTag, "calculateRotatedPosition() : relativeRateX=" + relativeRateX + ", relativeRateY=" + relativeRateY);
				calculatedReferencePointX = (int) (displayRect.left + (relativeRateX * displayRect.width()));
				calculatedReferencePointY = (int) (displayRect.top + (relativeRateY * displayRect.height()));

				Log.e(logTag, "calculateRotatedPosition() : calculatedReferencePointX=" + calculatedReferencePointX + ", calculatedReferencePointY=" + calculatedReferencePointY);

				nextPoint.x = calculatedReferencePointX - miniAppRect.width() / 2;
				nextPoint.y = calculatedReferencePointY;

				Log.e(logTag, "calculateRotatedPosition() : nextPoint=" + nextPoint);

				int x_v = nextPoint.x - rotatedMiniAppRect.left;
				rotatedMiniAppRect.left += x_v;
				rotatedMiniAppRect.right += x_v;

				int y_v = nextPoint.y - rotatedMiniAppRect.top;
				rotatedMiniAppRect.top += y_v;
				rotatedMiniAppRect.bottom += y_v;

				Log.e(logTag, "calculateRotatedPosition() : calculatedMiniAppRect=" + rotatedMiniAppRect);
				Log.e(logTag, "    rotatedMiniAppRect=" + rotatedMiniAppRect);

				lastDisplayRect = displayRect;
				windowParams.x = rotatedMiniAppRect.left;
				windowParams.y = rotatedMiniAppRect.top;

				window.setAttributes(windowParams);
				// After the move the rect is measured again; if it is not inside the display, the
				// going-inside vector is added.
				Rect updatedMiniAppRect = getMiniAppRect2();
				if (displayRect.contains(updatedMiniAppRect) == false) {
					Vector2D v = computeGoingInsideVector(displayRect, updatedMiniAppRect);
					windowParams.x = windowParams.x + (int) v.x;
					windowParams.y = windowParams.y + (int) v.y;
					window.setAttributes(windowParams);
				}

				Log.e(logTag, "onConfigurationChanged() : setPosition(" + windowParams.x + ", " + windowParams.y + ")");
				// A focused window sets its position with the controller; an unfocused one calls
				// updatePosition instead.
				if (focused) {
					controller.setPosition(windowParams.x, windowParams.y);
				} else {
					controller.updatePosition(windowParams.x, windowParams.y);
				}
			}

			// Recorded on every change while attached, so the next rotation compares against this
			// orientation.
			lastOrientation = newConfig.orientation;
		}
	}
	//////////////////////////////////////////////////////////////////////////// Public API End

	@Override
	public void onDestroy() {
		// Dismisses first, then unhooks the views, stops both call listeners and unregisters the
		// alarm receiver while themedContext is still set.
		Log.e(logTag, "onDestroy() : " + this);
		contentAttached = false;
		dismiss2();
		if(mainView != null) {
			mainView.setWindowFocusListener(null);
			mainView.setBackgroundDrawable(null);
			mainView.removeAllViews();
			container = null;
			scaledView = null;
			backgroundDrawable = null;
		}

		if(telephonyManager != null) {
			if(phoneStateListener != null) {
				try {
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
					Log.e(logTag, "onDestroy() : stopped listening to the call state.");
				} catch (final SecurityException e) {
					Log.e(logTag, "MiniApp : " + serviceName + " doesn't have the " + "permssion READ_PHONE_STATE. " + "please defines it via <uses-permssion> in AndroidManifest.xml.");
				}
			}
		}

		if(secondTelephonyManager != null) {
			if(secondPhoneStateListener != null) {
				try {
					secondTelephonyManager.listen(secondPhoneStateListener, PhoneStateListener.LISTEN_NONE);
					Log.e(logTag, "onDestroy() : stopped listening to the call state of the second phone.");
				} catch (final SecurityException e) {
					Log.e(logTag, "MiniApp : " + serviceName + " doesn't have the " + "permssion READ_PHONE_STATE. " + "please defines it via <uses-permssion> in AndroidManifest.xml.");
				}
			}
		}

		if (alarmReceiver != null) {
			themedContext.unregisterReceiver(alarmReceiver);
			alarmReceiver = null;
		}
		themedContext = null;

		super.onDestroy();
	}

	/**
	 * Starts while attached, or with a null intent after a restart, are ignored. Only the mini
	 * mode action positions and shows the window, and the result is always START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Log.e(logTag, "onStartCommand() : " + this);

		if (attached || (intent == null)) {
			Log.e(logTag, "onStartCommand() : duplicated start command! just ignore. (mAttached=" + attached + ")");
			return START_NOT_STICKY;
		}

		if ("com.samsung.action.MINI_MODE_SERVICE".equals(intent.getAction())) {
			Rect pos = controller.getLastPosition();
			Log.e(logTag, "getLastPosition() = " + pos);
			// Position extras override the controller's last position, but only when a last
			// position exists; without one the extras are not read.
			if(pos != null) {
				windowParams.x = intent.getIntExtra("window.pos.x", pos.left);
				windowParams.y = intent.getIntExtra("window.pos.y", pos.top);
			}

			// Any position other than the -10000 pair gets explicit top-left gravity, so x and y
			// count from the screen corner.
			if(windowParams.x != -10000 || windowParams.y != -10000) {
				windowParams.gravity = Gravity.TOP | Gravity.LEFT;
			}
			Log.e(logTag , "WINDOW_POS_X = " + windowParams.x);
			Log.e(logTag , "WINDOW_POS_Y = " + windowParams.y);

			Rect displayRect = getDisplayRect2();
			Log.e(logTag, "onStartCommand() : displayRect=" + displayRect);
			Rect miniAppRect = getMiniAppRect2();
			Log.e(logTag, "onStartCommand() : miniAppRect=" + miniAppRect);
			lastDisplayRect = displayRect;

			// The title bar is added on top of the body and drags the window through the shared
			// drag listener.
			if (titleBarFeatureEnabled && titleBarEnabled && titleBar != null) {
				RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				titleBarParams.addRule(RelativeLayout.ALIGN_TOP, calculatedBodyViewId);
				titleBarParams.addRule(RelativeLayout.ALIGN_RIGHT, calculatedBodyViewId);
				titleBar.setLayoutParams(titleBarParams);
				container.addView(titleBar);
				titleBar.setOnTouchListener(dragTouchListener);

				Log.e(logTag, "onStartCommand() : add mOverlayTitleBar");
			}

			if (overlayFeatureEnabled) {
				if (overlayReady) {
					if (resizeHandle != null) {
						// A saved rect with non-zero right and bottom restores the window size;
						// the resize handle takes the overlay image's minimum size and sits on the
						// body's bottom-right corner.
						if (pos != null && pos.right != 0 && pos.bottom != 0) {
							windowParams.width = pos.width();
							windowParams.height = pos.height();
						}

						View v = overlayView.findViewById(R.dimen.metro_cell_thumb_sz);
						RelativeLayout.LayoutParams resizeHandlerParams = new RelativeLayout.LayoutParams(v.getMinimumWidth(), v.getMinimumHeight());
						resizeHandlerParams.addRule(RelativeLayout.ALIGN_BOTTOM, calculatedBodyViewId);
						resizeHandlerParams.addRule(RelativeLayout.ALIGN_RIGHT, calculatedBodyViewId);
						resizeHandle.setLayoutParams(resizeHandlerParams);

						container.addView(resizeHandle);
						Log.e(logTag, "onStartCommand() : add mResizeHandler");
					}
				}
			}

			// show3 runs last, after position, size and the added views are all in place.
			show3();
		}

		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}	

	/**
	 * Hook for subclasses; returning true for a reason leaves the window open.
	 */
	protected boolean shouldIgnoreClose(final int reason) {
		return false;
	}

	/**
	 * These hooks return false; the callers shown ignore the return value.
	 */
	protected static boolean isSplitMode() {
		return false;
	}

	protected static boolean onMinimizing() {
		return false;
	}

	protected static boolean onRestoring() {
		return false;
	}

	/**
	 * The window type comes from a WindowManager.LayoutParams field found by reflection, with
	 * TYPE_PHONE as the fallback. The window is sized to its content and anchored at top-left,
	 * unless the controller's last position is the -10000 pair, which centres it.
	 */
	private WindowManager.LayoutParams createWindowParams() {
		int type = WindowManager.LayoutParams.TYPE_PHONE;
		try {
			final Field TYPE_MINI_APP = WindowManager.LayoutParams.class.getField("TYPE_MINI_APP");
			if (TYPE_MINI_APP != null) {
				type = TYPE_MINI_APP.getInt(TYPE_MINI_APP);
			}
		} catch (SecurityException e) { /*ignored*/ } 
		catch (NoSuchFieldException e) { /*ignored*/ }
		catch (IllegalArgumentException e) { /*ignored*/ }
		catch (IllegalAccessException e) { /*ignored*/ }

		final WindowManager.LayoutParams wparams = new WindowManager.LayoutParams(
				type,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);

		wparams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wparams.gravity = Gravity.LEFT | Gravity.TOP;
		wparams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		// Window animations come from a resource id, and the params name the resource package as
		// their package.
		wparams.windowAnimations = R.color.secondary_text_color;
		wparams.packageName = "com.sec.android.app.minimode.res";
		wparams.setTitle(this.getClass().getName());

		final Rect lastPosition = controller.getLastPosition();
		if(lastPosition != null && lastPosition.left == -10000 && lastPosition.top == -10000) {
			wparams.gravity = Gravity.CENTER;
			wparams.x = 0;
			wparams.y = 0;
		}

		return wparams;
	}

	/**
	 * Drags the minimized bar the same way DragTouchListener drags the full window, without
	 * title-bar handling.
	 */
	protected final class MinimizedBarTouchListener implements OnTouchListener {
		protected String touchTag = "MinimizedBarTouchListener";
		private int lastRawX;
		private int lastRawY;

		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastRawX = (int) event.getRawX();
				lastRawY = (int) event.getRawY();

				startDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				endDrag();
				break;
			case MotionEvent.ACTION_MOVE:
				// lastRaw moves only when a move is applied, so small motions add up: two moves of
				// 2 pixels give a dx of 4 on the second, and the window then jumps by 4.
				if(dragging) {
					int newX, newY;
					int rawX = (int) event.getRawX();
					int rawY = (int) event.getRawY();
					int dx = rawX - lastRawX;
					int dy = rawY - lastRawY;
					if (Math.abs(dx) > dragSlopX || Math.abs(dy) > dragSlopY) {
						newX = windowParams.x + dx;
						newY = windowParams.y + dy;
						windowParams.x = newX;
						windowParams.y = newY;
						window.setAttributes(windowParams);
						lastRawX = rawX;
						lastRawY = rawY;
					}
				}
				break; 
			default:
				Log.e(logTag, touchTag + "default:  " + event);
			}

			return true;
		}
	}

	/**
	 * Plain holder passed from the resize handle to OVERLAY_RESIZE_MSG.
	 */
	private final class ResizeBounds {
		public int x, y, width, height;

		public ResizeBounds(int x_, int y_, int w_, int h_) {
			this.x = x_;
			this.y = y_;
			this.width = w_;
			this.height = h_;
		}
	}

	/**
	 * Mutable 2D vector; its length is computed on the first call and then reused.
	 */
	static final class Vector2D {
		public float x, y;
		private float cachedLength;
		private boolean lengthDirty;

		/**
		 * Components are from minus to, so the vector points from to toward from.
		 */
		public Vector2D(Point from, Point to) {
			this.x = from.x - to.x;
			this.y = from.y - to.y;
			this.lengthDirty = true;
		}

		/**
		 * Linear interpolation used by the drag-end animator: fraction 0.25 between (0,0) and
		 * (100,40) gives (25,10).
		 */
		public Vector2D(final Vector2D v1, final Vector2D v2, final float fraction) {
			x = v1.x + ((v2.x - v1.x) * fraction);
			y = v1.y + ((v2.y - v1.y) * fraction);
			lengthDirty = true;
		}

		public Vector2D(int x, int y) {
			this.x = x;
			this.y = y;
			this.lengthDirty = true;
		}

		public final float length()  {
			if (lengthDirty) {
				lengthDirty = false;
				cachedLength = FloatMath.sqrt((x * x) + (y * y));
			}

			return cachedLength;
		}

		@Override
		public final String toString() {
			return "Vec2D( " + x + ", " + y + ", " + length() + " )";
		}
	}

	/**
	 * Binder methods run off the handler thread, so each one posts a message instead of touching
	 * views. createSnapshot is the exception: it waits for its task to finish.
	 */
	MiniModeCallback callback = new MiniModeCallback.Stub() {
		@Override
		public final void onFocusChanged(final ComponentName name, final boolean focused) throws RemoteException {
			Log.e(logTag, "focusChanged( " + name.getClassName() + ", " + focused + " ), my name=" + serviceName.getClassName());
			handler.sendMessage(handler.obtainMessage(FOCUS_CHANGED_MSG, focused == true ? 1 : 0, -1, name));
		}

		@Override
		public final void onMovementRequested(final ComponentName name, final int dx, final int dy) throws RemoteException {
			Log.e(logTag, "movementRequested( " + name + "," + dx + ", " + dy + " )");
			// The handler passes dx and dy to setPosition2, which stores them as the window's x
			// and y.
			handler.sendMessage(handler.obtainMessage(POSITION_CHANGED_MSG, dx, dy, name));
		}

		@Override
		public final void onCloseRequested(final ComponentName name) throws RemoteException {
			Log.e(logTag, "closeRequestedFrom( " + name + ")");
			// A close request that names this service itself is ignored; requests from other
			// windows, and a null name, are not forwarded.
			if(name != null) {
				if(name.equals(serviceName) == false) {
					handler.sendMessage(handler.obtainMessage(CLOSE_REQUEST_MSG));
				}
			}
		}

		@Override
		public final void onDismiss() throws RemoteException {
			Log.e(logTag, "dismiss()");
			handler.sendMessage(handler.obtainMessage(CLOSE_REQUEST_MSG));
		}

		@Override
		public final void onShow() throws RemoteException {
			Log.e(logTag, "show()");
			handler.sendMessage(handler.obtainMessage(SHOW_MSG));
		}

		@Override
		public final void onHide() throws RemoteException {
			Log.e(logTag, "hide()");
			handler.sendMessage(handler.obtainMessage(HIDE_MSG));
		}

		@Override
		public final Bitmap createSnapshot() throws RemoteException {
			Log.e(logTag, "createSnapshot()");
			// The drawing cache is captured, then scaled to half size with filtering. No capture
			// gives null.
			final FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
			mainView.buildDrawingCache();
			Bitmap captureBitmap = mainView.getDrawingCache();
			Bitmap scaledBitmap = null;
			if(captureBitmap != null) {
				Log.e(logTag, "createSnapshot() : capture's byte=" + captureBitmap.getByteCount());
				scaledBitmap = Bitmap.createScaledBitmap(captureBitmap, captureBitmap.getWidth() / 2, captureBitmap.getHeight() / 2, true);
				if(scaledBitmap != null) {
					Log.e(logTag, "createSnapshot() : scaledBitmap's byte=" + scaledBitmap.getByteCount());
				} else {
					Log.e(logTag, "createSnapshot() : scaledBitmap is NULL.");
				}
			}

			return scaledBitmap;
			}
			});
			// On the handler's own looper the task runs inline, because posting it and then
			// blocking in get would deadlock.
			if (Looper.myLooper() == handler.getLooper()) {
				task.run();
			} else {
				handler.post(task);
			}
			try {
				return task.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			} catch (ExecutionException e) {
				return null;
			}
		}
	};

	/**
	 * Hides the resize handle only when resizeHandleVisible is set, and clears the flag.
	 */
	Runnable hideResizeHandleRunnable = new Runnable() {
		public void run() {
			if (resizeHandle != null && resizeHandleVisible) {
				resizeHandle.setVisibility(View.GONE);
				resizeHandleVisible = false;
			}
		}
	};

	/**
	 * Hides the title bar only when it is marked visible; drag and resize gestures cancel and
	 * reschedule this.
	 */
	Runnable hideTitleBarRunnable = new Runnable() {
		public void run() {
			if (titleBar != null && titleBarVisible) {
				titleBar.setVisibility(View.GONE);
				titleBarVisible = false;
			}
		}
	};

	private static final int POSITION_CHANGED_MSG = 0x02;
	private static final int FOCUS_CHANGED_MSG = 0x01;
	private static final int RELAYOUT_COMPLETED_MSG = 0x03;
	private static final int OVERLAY_RESIZE_MSG = 0x05;
	private static final int SHOW_MSG = 0x06;
	private static final int HIDE_MSG = 0x07;
	private static final int CLOSE_REQUEST_MSG = 0x04;

	/**
	 * Built without a Looper, so it runs on the looper of the thread that constructed the service.
	 * Binder callbacks and layout changes reach the window through it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Resizes the dim view to the content's current size and records it, so the layout
			// listener stops posting until the size changes again.
			case RELAYOUT_COMPLETED_MSG:
				Log.e(logTag, "RELAYOUT_COMPLETED_MSG");

				ViewGroup.LayoutParams lp = dimView.getLayoutParams();
				lp.width = contentView.getWidth();
				lp.height = contentView.getHeight();
				dimView.setLayoutParams(lp);

				oldDecorWidth = lp.width;
				oldDecorHeight = lp.height;
				mainView.invalidate();
				break;
			case FOCUS_CHANGED_MSG:
				boolean focused = msg.arg1 == 1 ? true : false;

				ComponentName name = (ComponentName) msg.obj;
				Log.e(logTag, "FOCUS_CHANGED_MSG : name=" + name.getClassName() + ", my name=" + serviceName.getClassName());

				// Only a focus notice naming this service pulls the window back inside the widened
				// display and reports the position.
				if (focused == true && name.equals(serviceName)) {
					final Rect displayRect = getDisplayRect2();
					final Rect miniAppRect = getMiniAppRect2();

					Vector2D v = computeGoingInsideVector(displayRect, miniAppRect);
					windowParams.x = (int)(windowParams.x + v.x);
					windowParams.y = (int)(windowParams.y + v.y);
					window.setAttributes(windowParams);
					Log.e(logTag, "FOCUS_CHANGED_MSG : setPosition(" + windowParams.x + ", " + windowParams.y + ")");
					controller.setPosition(windowParams.x, windowParams.y);
				}
				break;
			case POSITION_CHANGED_MSG:
				setPosition2(msg.arg1, msg.arg2);
				break;
			case CLOSE_REQUEST_MSG: 
				handleClose(7);
				break;
			// Sizes the thumb to the clamped body size and pads the overlay to the content's
			// screen location, so the thumb previews the new body in place.
			case OVERLAY_RESIZE_MSG:
				ResizeBounds resizeBounds = (ResizeBounds)msg.obj;
				int[] ab = new int[2];

				contentView.getLocationOnScreen(ab);
				thumbLayoutParams = overlayThumb.getLayoutParams();

				thumbLayoutParams.width = resizeBounds.width;
				thumbLayoutParams.height = resizeBounds.height;
				overlayThumb.setLayoutParams(thumbLayoutParams);

				overlayView.setPadding(ab[0], ab[1], 0, 0);
				overlayView.invalidate();
				break;
			case HIDE_MSG:
				hide2();
				break;
			case SHOW_MSG:
				show3();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Shared by the video surface and the title bar; its raw-position fields belong to one gesture
	 * at a time.
	 */
	DragTouchListener dragTouchListener = new DragTouchListener();

	/**
	 * Pulls the window back inside the widened display, snapshots the params with their original
	 * flags, then adds FLAG_LAYOUT_NO_LIMITS so the drag can cross screen edges.
	 */
	private void startDrag() {
		Rect d = getDisplayRect2();
		Rect m = getMiniAppRect2();
		Vector2D v = computeGoingInsideVector(d, m);
		windowParams.x = (int)(windowParams.x + v.x);
		windowParams.y = (int)(windowParams.y + v.y);

		if(dragStartParams == null) {
			dragStartParams = new WindowManager.LayoutParams();
		} 

		dragStartParams.copyFrom(windowParams);
		windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		window.setAttributes(windowParams);

		dragging = true;
		Log.e(logTag, "startDrag() flags "  + windowParams.flags 
				+ " softInputMode = " + windowParams.softInputMode);
	}

	/**
	 * A window inside the display reports a changed position at once. One outside is animated by
	 * the going-inside vector over as many milliseconds as the vector is long, so 360 pixels take
	 * 360 ms; the position is reported and the flags restored when it ends.
	 */
	private void endDrag() {
		Log.e(logTag, "endDrag()");

		if(dragging) {
			dragging = false;
			Rect displayRect = getDisplayRect2();
			Rect miniAppRect = getMiniAppRect2();
			// Containment is checked against the plain display, but the vector uses the widened
			// one. A window only partly outside gets a zero vector, so the animation has zero
			// duration and just runs its end listener.
			if (displayRect.contains(miniAppRect) == false) {
				Vector2D v = computeGoingInsideVector(displayRect, miniAppRect);
				Vector2D start = new Vector2D(windowParams.x, windowParams.y);
				Vector2D end = new Vector2D(windowParams.x + (int)v.x, windowParams.y + (int)v.y);

				ValueAnimator floatingAnim = ValueAnimator.ofObject(new TypeEvaluator<Vector2D>() {
					@Override
					public Vector2D evaluate(float f, Vector2D v1, Vector2D v2) {
						return new Vector2D(v1, v2, f);
					}
				}, start, end);
				floatingAnim.setDuration((int) v.length());
				floatingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						final Vector2D currentValue = (Vector2D) valueAnimator.getAnimatedValue();
						windowParams.x = (int) currentValue.x;
						windowParams.y = (int) currentValue.y;
						window.setAttributes(windowParams);
					}
				});
				floatingAnim.addListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) { }

					@Override
					public void onAnimationRepeat(Animator animation) { }

					@Override
					public void onAnimationEnd(Animator animation) {
						Log.e(logTag, "endDrag mFloatingEndAnim.onAnimationEnd");
						if (windowParams.x != dragStartParams.x || windowParams.y != dragStartParams.y) {
							controller.setPosition(windowParams.x, windowParams.y);
						}

						windowParams.flags = dragStartParams.flags;
						window.setAttributes(windowParams);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						Log.e(logTag, "endDrag mFloatingEndAnim.onAnimationCancel");
					}
				});

				hideAnimator.setDuration((int) v.length());

				Log.e(logTag, "endDrag mFloatingEndAnim.start()");
				floatingAnim.start(); 
			} else {
				hideAnimator.setDuration(150);

				if (windowParams.x != dragStartParams.x || windowParams.y != dragStartParams.y) {
					controller.setPosition(windowParams.x, windowParams.y);
				}
			}

			// hideAnimator's listeners are replaced on every drag end, so only one flag-restoring
			// listener is ever attached.
			hideAnimator.removeAllListeners();
			hideAnimator.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { Log.e(logTag, "endDrag mFloatingEndAnim.onAnimationStart"); }
				@Override
				public void onAnimationRepeat(Animator animation) { Log.e(logTag, "endDrag mFloatingEndAnim.onAnimationRepeat"); }

				@Override
				public void onAnimationEnd(Animator animation) {
					windowParams.flags = dragStartParams.flags;
					window.setAttributes(windowParams);
					Log.e(logTag, "endDrag mFloatingEndAnim.onAnimationEnd mWindowAttributes.x y = " + windowParams.x + " " + windowParams.y);
				}

				@Override
				public void onAnimationCancel(Animator animation) { Log.e(logTag, "endDrag mFloatingEndAnim.onAnimationCancel"); }
			});
		}
	}

	/**
	 * Moves the window by raw pointer deltas above the slop. With the title-bar feature on and not
	 * minimized, DOWN sizes and shows the title bar, and UP or CANCEL schedules it to hide.
	 */
	public class DragTouchListener implements View.OnTouchListener {
		protected String touchTag = "[TouchListener]";
		private int lastRawX;
		private int lastRawY;

		protected DragTouchListener() {
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastRawX = (int) event.getRawX();
				lastRawY = (int) event.getRawY();

				startDrag();
				if (titleBarFeatureEnabled && titleBarEnabled && titleBar != null) {
					if (!minimized) {
						// The title bar takes the body's width only once the body has been laid
						// out; a width of 0 leaves it unchanged.
						int w = calculatedBodyView.getWidth();

						if (w > 0) {
							titleLayoutParams = titleBar.getLayoutParams();
							titleLayoutParams.width = w;
							titleBar.setLayoutParams(titleLayoutParams);
						}

						handler.removeCallbacks(hideTitleBarRunnable);
						titleBar.setVisibility(View.VISIBLE);
						titleBarVisible = true;	
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				endDrag();
				if (titleBarFeatureEnabled && titleBarEnabled) {
					if (!minimized) {
						handler.removeCallbacks(hideTitleBarRunnable);
						handler.postDelayed(hideTitleBarRunnable, titleHideDelay);
						Log.e(logTag, touchTag + "will hide mHideOverlayTitleBar after " + titleHideDelay + " sec");
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					int newX, newY;
					int rawX = (int) event.getRawX();
					int rawY = (int) event.getRawY();
					int dx = rawX - lastRawX;
					int dy = rawY - lastRawY;
					if (Math.abs(dx) > dragSlopX || Math.abs(dy) > dragSlopY) {
						newX = windowParams.x + dx;
						newY = windowParams.y + dy;

						windowParams.x = newX;
						windowParams.y = newY;

						window.setAttributes(windowParams);
						lastRawX = rawX;
						lastRawY = rawY;
					}
				}
				break;
			default:
				Log.e(logTag, touchTag + "default:  " + event);
			}

			return true;
		}
	}

	/**
	 * Reasons 2, 3, 5, 6 and 7 save the dialog state with the controller; any other reason, such
	 * as 1 for back or 4 for the delayed hide, clears it. The window is then dismissed and the
	 * service stopped, unless shouldIgnoreClose vetoes.
	 */
	private void handleClose(final int reason) {
		Log.e(logTag, "handleClose() : reason=" + reason);
		if (!shouldIgnoreClose(reason)) {
			boolean saveContentState = false;

			switch(reason) {
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
				saveContentState = true;
				break;
			default:
				saveContentState = false;
				break;
			}

			if(saveContentState) {
				Log.e(logTag, "handleClose() : save content state");
				controller.saveState(serviceName, dialog.onSaveInstanceState());
			} else {
				controller.saveState(serviceName, null);
			}

			dismiss2();
			stopSelf();
		}
	}

	/**
	 * Registered only while the dim view is shown. When the content size differs from the last
	 * recorded one, it replaces any queued relayout message with a new one, so at most one is
	 * pending.
	 */
	final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(final View v, int l, final int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			Log.e(logTag, "mMainView.OnLayoutChangeListener() : (" + this + ") {view=" + v + ", left=" + l + ", top=" + t + ", right=" + r + "bottom=" + b + ", oldLeft=" + oldLeft + ", oldTop=" + oldTop + ", oldRight=" + oldRight + ", oldBottom=" + oldBottom);
			Log.e(logTag, "mMainView.OnLayoutChangeListener() : mContentView.getWidth()=" + contentView.getWidth() + ", mContentView.getHeight()=" + contentView.getHeight());
			ViewGroup.LayoutParams lp = dimView.getLayoutParams();
			lp.width = contentView.getWidth();
			lp.height = contentView.getHeight();

			// oldDecorWidth and oldDecorHeight change only in the handler, so repeated layouts
			// before it runs keep posting against the same old size.
			if(oldDecorWidth != lp.width || oldDecorHeight != lp.height) {
				if(oldDecorWidth != lp.width) {
					Log.e(logTag, "layout width has changed. (send LAYOUT_CHANGED_MSG) : from {mOldDecorViewWidth=" + oldDecorWidth + "} to {lp.width=" + lp.width + "}");
				} else {
					Log.e(logTag, "layout height has changed. (send LAYOUT_CHANGED_MSG) : from {mOldDecorViewHeight=" + oldDecorHeight + "} to {lp.height=" + lp.height + "}");
				}

				handler.removeMessages(RELAYOUT_COMPLETED_MSG);
				handler.sendMessage(handler.obtainMessage(RELAYOUT_COMPLETED_MSG));
			}
		}
	}; 
}
