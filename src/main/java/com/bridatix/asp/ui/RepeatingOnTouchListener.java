/*
 * Turns a touch gesture into either one tap or a timed series of hold events. ACTION_DOWN posts a
 * shared runnable on a main-looper handler after the key repeat timeout. Once it fires, the
 * runnable reports START and then reposts itself every 250 ms to report REPEAT. ACTION_UP or
 * ACTION_CANCEL removes the pending runnable and reports END, or a tap when the hold never began.
 */
package com.bridatix.asp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class RepeatingOnTouchListener implements View.OnTouchListener {

	public enum HoldEventType {
		START, REPEAT, END
	};

	public static interface RepeatingOnTouchCallbacks {
		void onHold(HoldEventType type, int repeatCount);

		void onTap();
	}

	/**
	 * The delay before the first START equals the system key repeat timeout, read once when the
	 * class loads.
	 */
	protected static final long REPEAT_DELAY_MILLIS;

	static {
		int keyRepeatTimeout = ViewConfiguration.getKeyRepeatTimeout();
		REPEAT_DELAY_MILLIS = keyRepeatTimeout;
	}

	protected static final int REPEATS_PER_SECOND = 4;

	/**
	 * 1000 / 4 gives 250 ms between REPEAT events.
	 */
	protected static final long REPEAT_INTERVAL_MILLIS = 1000 / REPEATS_PER_SECOND;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final RepeatingOnTouchCallbacks callbacks;

	private final HoldEventRunnable repeatEvent = new HoldEventRunnable();

	public RepeatingOnTouchListener(RepeatingOnTouchCallbacks repeatCallback) {
		if (repeatCallback == null) {
			throw new IllegalArgumentException("repeatCallback may not be null");
		}
		callbacks = repeatCallback;
	}

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handler.removeCallbacks(repeatEvent);

			// Clearing the flag makes the next run report START and reset the count to 0.
			repeatEvent.triggered = false;
			handler.postDelayed(repeatEvent, RepeatingOnTouchListener.REPEAT_DELAY_MILLIS);
			break;
		case MotionEvent.ACTION_MOVE:
			// just ignore? finger could wander while still pressed...
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(repeatEvent);
			callbacks.onHold(HoldEventType.END, repeatEvent.repeatCount);
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(repeatEvent);
			if (repeatEvent.triggered) {
				callbacks.onHold(HoldEventType.END, repeatEvent.repeatCount);
			} else {
				callbacks.onTap();
			}
			break;
		}

		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

	class HoldEventRunnable implements Runnable {
		public int repeatCount;

		public boolean triggered;

		@Override
		public void run() {
			HoldEventType eventType = null;
			// The first run reports START with 0; later runs report REPEAT with 1, 2, 3 and so on.
			if (triggered) {
				eventType = HoldEventType.REPEAT;
				repeatCount++;
			} else {
				eventType = HoldEventType.START;
				repeatCount = 0;
			}

			callbacks.onHold(eventType, repeatCount);

			triggered = true;
			handler.postDelayed(this, REPEAT_INTERVAL_MILLIS);
		}
	}

}
