package com.sec.android.app.minimode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of the mini-mode window (MiniModeService.mainView): holds the content container and
 * tells the service when the window gains or loses focus.
 */
public class MainView extends FrameLayout {

	public interface WindowFocusListener {
		void onWindowFocusChanged(boolean focus);
	}

	private WindowFocusListener windowFocusListener;

	public MainView(Context context) {
		super(context);
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWindowFocusListener(WindowFocusListener listener) {
		windowFocusListener = listener;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (windowFocusListener != null) {
			windowFocusListener.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
