/*
 * Turns raw hover events into one enter and one exit per hover, which subclasses handle through
 * onHoverEnter and onHoverExit. onHover forces an exit when a drawer is open or a non-finger tool
 * holds the secondary button. It then applies system settings and asks the HoverEnabler. On enter
 * it gives haptic and sound feedback, calls onHoverEnter and posts an IdleTimeoutChecker on the
 * main looper. A hover-exit event, or a timeout with no events, leads to onHoverExit. The entered
 * flag, the last-event timestamp and the handler are shared by onHover and the checker.
 */
package com.bridatix.asp.ui.hover;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.ListView;

import com.bridatix.asp.common.util.ReflectionUtils;
import com.sec.pcw.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericActionHoverListener implements View.OnHoverListener {

	/**
	 * Fetched through ReflectionUtils by field name on Settings.System, with a literal string
	 * passed as the default.
	 */
	public static final String FINGER_AIRVIEW_INFORMATION_PREVIEW_SETTING_KEY = ReflectionUtils.getConstant(Settings.System.class,
			"FINGER_AIR_VIEW_INFORMATION_PREVIEW", "finger_air_view_information_preview");

	private static final Logger logger = LoggerFactory.getLogger(GenericActionHoverListener.class);
	/**
	 * In milliseconds: a hover that gets no events for this long is ended by IdleTimeoutChecker.
	 */
	private static final long HOVER_IDLE_TIMEOUT = 1000;
	private static final String FINGER_AIRVIEW_SOUND_HAPTIC_ENABLED_KEY = ReflectionUtils.getConstant(Settings.System.class,
			"FINGER_AIR_VIEW_SOUND_AND_HAPTIC_FEEDBACK", "finger_air_view_sound_and_haptic_feedback");
	private static final String PEN_HOVERING_SETTING_KEY = ReflectionUtils.getConstant(Settings.System.class, "PEN_HOVERING", "pen_hovering");
	private static final String PEN_HOVERING_INFORMATION_PREVIEW_SETTING_KEY = ReflectionUtils.getConstant(Settings.System.class, "PEN_HOVERING_INFORMATION_PREVIEW", "pen_hovering_information_preview");
	private static final String PEN_HOVERING_SOUND_SETTING_KEY = ReflectionUtils.getConstant(Settings.System.class, "PEN_HOVERING_SOUND", "pen_hovering_sound");
	private static final int ON_ENTER_SOUND_EFFECT = ReflectionUtils.getConstant(AudioManager.class, "SOUND_TW_HIGHLIGHT", 0).intValue();
	/**
	 * Played in place of ON_ENTER_SOUND_EFFECT once an attempt to play that effect has thrown.
	 */
	private static final int OLD_SOUND_EFFECT = 0;

	/**
	 * True between onHoverEnter and onHoverExit, so HOVER_MOVE events do not repeat the enter and
	 * repeated exits do nothing.
	 */
	private boolean entered;
	/**
	 * Written by every onHover call and read by IdleTimeoutChecker to measure how long the hover
	 * has been idle.
	 */
	private long mostRecentHoverEventTimestamp;
	/**
	 * Created on the first enter and shared by all checkers of this listener, so stopIdleChecker
	 * can drop every pending check at once.
	 */
	private Handler idleCheckHandler;
	/**
	 * Held weakly so the listener does not keep the Activity alive. Once the context is collected,
	 * onHover returns false and does nothing.
	 */
	private final WeakReference<Context> contextRef;
	private final AudioManager mAudioManager;
	private final HoverEnabler hoverEnabler;

	/**
	 * Static, so one outcome covers all listeners. It stays null until the first sound attempt,
	 * which then fixes which effect is used from then on.
	 */
	private static Boolean useNewSoundEffect = null;

	public GenericActionHoverListener(final Context context, final HoverEnabler hoverEnabler) {
		this.contextRef = new WeakReference<Context>(context);

		this.hoverEnabler = hoverEnabler;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * True only when ListView has a public setEnableDragBlock(boolean). It is probed by reflection
	 * on every call.
	 */
	private boolean isMultiSelectionSupported() {
		boolean result = false;
		Method mth = null;
		try {
			mth = ListView.class.getMethod("setEnableDragBlock", new Class[] { boolean.class });
			if (null != mth)
				result = true;
		} catch (NoSuchMethodException e) {
			logger.debug("Multi Selection is not supported");
		}

		return result;
	}

	@Override
	public boolean onHover(final View v, final MotionEvent event) {
		// Updated before any early return, so even events that are ignored still postpone the idle
		// timeout.
		mostRecentHoverEventTimestamp = System.currentTimeMillis();
		final Context context = contextRef.get();
		if (context != null) {
			// The stylus check reads pointer 0 only.
			final boolean stylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
			// An open drawer ends any hover right away and skips the settings and enabler checks.
			if (isDrawerOpened(context, v)) {
				entered = false;
				onHoverExit(v, event);
				if (stylus) {
					clearHoveringSpenIcon();
				}
				stopIdleChecker();
				return onHoverEvent(event);
			} else if (isMultiSelectionSupported()
					&& event.getToolType(event.getActionIndex()) != MotionEvent.TOOL_TYPE_FINGER
					&& (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY) {
				// Reached when multi-selection is supported, the tool at the action index is not a
				// finger, and the secondary button bit is set. The hover is ended just as for an
				// open drawer.
				entered = false;
				onHoverExit(v, event);
				if (stylus) {
					clearHoveringSpenIcon();
				}
				stopIdleChecker();
				return onHoverEvent(event);
			}
			
			// Check if we should preview hover
			try {
				if (stylus) {
					// A value of 0 for either pen setting makes onHover return false before any
					// enter or exit handling.
					if (Settings.System.getInt(context.getContentResolver(), PEN_HOVERING_SETTING_KEY) == 0) {
						return false;
					}

					if (Settings.System.getInt(context.getContentResolver(), PEN_HOVERING_INFORMATION_PREVIEW_SETTING_KEY) == 0) {
						return false;
					}
				} else {
					if (Settings.System.getInt(context.getContentResolver(), FINGER_AIRVIEW_INFORMATION_PREVIEW_SETTING_KEY) == 0) {
						return false;
					}
				}
			} catch (final Settings.SettingNotFoundException e) {
				// If the settings can't be found, assume the info preview is enabled.
			}

			// Look for hover enter/exit events
			if (hoverEnabler.shouldPerformActionOnHover(v)) {
				// Only HOVER_EXIT gets its own case; enter, move and every other action go to
				// default.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_HOVER_EXIT:
					if (entered) {
						onHoverExit(v, event);
						entered = false;
						if (stylus) {
							clearHoveringSpenIcon();
						}
						stopIdleChecker();
					}
					break;
				default:
					if (!entered) {
						try {
							final int soundAndHapticFeedback;
							if (stylus) {
								soundAndHapticFeedback = Settings.System.getInt(context.getContentResolver(), PEN_HOVERING_SOUND_SETTING_KEY);
							} else {
								soundAndHapticFeedback = Settings.System.getInt(context.getContentResolver(), FINGER_AIRVIEW_SOUND_HAPTIC_ENABLED_KEY);
							}
							// Feedback plays only when the setting is exactly 1; a missing setting
							// skips it through the catch below.
							if (soundAndHapticFeedback == 1) {
								v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								// The first attempt decides the static flag. For example, if
								// playing ON_ENTER_SOUND_EFFECT throws, every listener plays
								// OLD_SOUND_EFFECT from then on.
								if (useNewSoundEffect == null) {
									try {
										mAudioManager.playSoundEffect(ON_ENTER_SOUND_EFFECT);
										useNewSoundEffect = true;
									} catch (final Exception e) {
										useNewSoundEffect = false;
										logger.warn("Trouble playing sound effect {}", ON_ENTER_SOUND_EFFECT, e);
									}
								} else if (useNewSoundEffect) {
									mAudioManager.playSoundEffect(ON_ENTER_SOUND_EFFECT);
								} else {
									mAudioManager.playSoundEffect(OLD_SOUND_EFFECT);
								}
							}
						} catch (final Settings.SettingNotFoundException e) {
							// Ignore
						}

						// onHoverEnter and the idle checker start only on a real
						// ACTION_HOVER_ENTER, not on moves.
						if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
							onHoverEnter(v, event);
							entered = true;
							// Clears any earlier checker before posting, so only the newest one
							// stays queued.
							stopIdleChecker();

							if (idleCheckHandler == null) {
								idleCheckHandler = new Handler(Looper.getMainLooper());
							}
							final IdleTimeoutChecker idleTimeoutChecker = new IdleTimeoutChecker(this, v, event, idleCheckHandler);
							idleCheckHandler.postDelayed(idleTimeoutChecker, HOVER_IDLE_TIMEOUT);
						}
					}
					// For a stylus, the hover icon is set again on every non-exit event.
					if (stylus) {
						setHoveringSpenIcon();
					}
					break;
				}
				return onHoverEvent(event);
			} else if (entered) {
				// Rewrites the action of the incoming event itself before passing it on. This path
				// runs when the enabler refuses during a hover that was already entered.
				event.setAction(MotionEvent.ACTION_HOVER_EXIT);
				onHoverExit(v, event);
				entered = false;
				stopIdleChecker();
				if (stylus) {
					clearHoveringSpenIcon();
				}
				return onHoverEvent(event);
			}
		}
		// Reached when the context is gone, or the enabler refuses and nothing was entered; the
		// event is left unconsumed.
		return false;
	}

	/**
	 * The method is looked up by reflection on each call, and any failure, including its absence,
	 * is only logged at debug level.
	 */
	private void setHoveringSpenIcon() {
		try {
			// vendor member of PointerIcon, absent on stock Android
			PointerIcon.class.getMethod("setHoveringSpenIcon", int.class, int.class).invoke(null, 10, -1);
		} catch (final Exception e) {
			logger.debug("Trouble setting SPen hovering icon");
		}
	}

	private void clearHoveringSpenIcon() {
		try {
			// The same reflective call as setHoveringSpenIcon with a different first argument; it
			// runs wherever a stylus hover ends.
			PointerIcon.class.getMethod("setHoveringSpenIcon", int.class, int.class).invoke(null, 1, -1);
		} catch (final Exception e) {
			logger.debug("Trouble setting SPen hovering icon");
		}
	}

	private boolean isDrawerOpened(final Context context, final View view) {
		boolean isDrawerOpened = false;
		// The view ids are looked up by name in the given package at each call.
		final int drawerResId = context.getResources().getIdentifier("drawer", "id", "com.sec.pcw");
		final int drawerLayoutResId = context.getResources().getIdentifier("drawer_layout", "id", "com.sec.pcw");

		// The context must be an Activity, because the cast is not checked.
		final Activity activity = (Activity) context;

		final View drawer = activity.findViewById(drawerResId);
		final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(drawerLayoutResId);

		// Returns false unless both the drawer and its layout are found in the Activity.
		if (drawerLayout != null && drawer != null) {
			isDrawerOpened = drawerLayout.isDrawerOpen(drawer);
		}

		return isDrawerOpened;
	}

	private void stopIdleChecker() {
		if (idleCheckHandler != null) {
			// A null token removes every pending callback and message on the shared handler,
			// including checkers posted for other views of this listener.
			idleCheckHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * The hover is starting on the specified view.
	 * 
	 * @param v
	 *            The view that is being hovered over.
	 * @param event
	 *            The enter-hover event.
	 */
	protected abstract void onHoverEnter(View v, MotionEvent event);

	/**
	 * The hover is ending on the specified view.
	 * 
	 * @param v
	 *            The view that was hovered over.
	 * @param event
	 *            The exit-hover event.
	 */
	protected abstract void onHoverExit(View v, MotionEvent event);

	protected boolean onHoverEvent(final MotionEvent event) {
		// The default leaves events unconsumed; subclasses override it to choose the onHover
		// result.
		return false;
	}

	/**
	 * Posted on enter. When it runs, it either ends an idle hover with a synthetic HOVER_EXIT or
	 * re-posts itself for the time left. Weak references stop a pending post from keeping the
	 * listener or the view alive.
	 */
	private static class IdleTimeoutChecker implements Runnable {
		private final WeakReference<GenericActionHoverListener> listenerRef;
		private final WeakReference<View> viewRef;
		private final MotionEvent event;
		private final Handler handler;

		public IdleTimeoutChecker(final GenericActionHoverListener listener, final View view, final MotionEvent event, final Handler handler) {
			this.listenerRef = new WeakReference<GenericActionHoverListener>(listener);
			this.viewRef = new WeakReference<View>(view);
			// Copied with obtain because the framework may recycle the original event after
			// dispatch.
			this.event = MotionEvent.obtain(event);
			this.handler = handler;
			// The view tag marks this checker as the newest one for the view.
			view.setTag(R.id.com_bridatix_asp_ui_hover_GenericActionHoverListener_IdleTimeoutChecker, this);
		}

		@Override
		public void run() {

			final GenericActionHoverListener listener = listenerRef.get();
			if (listener != null) {
				final View view = viewRef.get();
				if (view != null) {
					final Object tag = view.getTag(R.id.com_bridatix_asp_ui_hover_GenericActionHoverListener_IdleTimeoutChecker);
					// An older checker finds a different tag and stops, so only the newest one
					// acts.
					if (this == tag) {
						// Example: posted at t=0, a move at t=600, run at t=1000 gives
						// 1000-400=600, so it re-posts for 600 ms. At t=1600 with no new events,
						// 1000-1000=0, so the hover is ended.
						final long idleTimeLeft = HOVER_IDLE_TIMEOUT - (System.currentTimeMillis() - listener.mostRecentHoverEventTimestamp);
						if (idleTimeLeft <= 0) {
							event.setAction(MotionEvent.ACTION_HOVER_EXIT);
							// Sent through onHover so the drawer, settings and enabler checks and
							// the entered flag apply as for a real exit.
							listener.onHover(view, event);
						} else {
							handler.postDelayed(this, idleTimeLeft);
						}
					}
				}
			}
		}
	}

	/**
	 * Consulted on each hover event that passes the settings checks. Answering false while a hover
	 * is entered forces an exit.
	 */
	public interface HoverEnabler {
		boolean shouldPerformActionOnHover(View v);
	}
}
