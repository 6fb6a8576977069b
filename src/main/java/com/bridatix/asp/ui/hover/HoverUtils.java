/*
 * Looks up View.getHoverPopupWindow and HoverPopupWindow.setFHAnimationEnabled(boolean) by
 * reflection once, in the static initializer. If either lookup fails, both stay null and
 * disableFHAnimation does nothing. Otherwise disableFHAnimation gets the view's popup window and
 * calls setFHAnimationEnabled(false) on it, logging any invocation failure as a warning.
 */
package com.bridatix.asp.ui.hover;

import android.view.View;

import com.sec.pcw.util.Log;

import java.lang.reflect.Method;

public class HoverUtils {

	private static final String TAG = "mfl_HoverUtils";

	private static final Method getHoverPopupWindowMethod;
	private static final Method setFHAnimationEnabledMethod;

	static {

		Method tempGetHoverPopupWindowMethod = null;
		Method tempSetFHAnimationEnabledMethod = null;
		try {
			tempGetHoverPopupWindowMethod = View.class.getMethod("getHoverPopupWindow");
			final Class<?> hoverPopupWindowClass = Class.forName("android.widget.HoverPopupWindow");
			tempSetFHAnimationEnabledMethod = hoverPopupWindowClass.getMethod("setFHAnimationEnabled", new Class<?>[] { boolean.class });
		} catch (Exception e) {
			// Both are reset together, so checking only the getter in disableFHAnimation also
			// proves the setter was found.
			tempGetHoverPopupWindowMethod = null;
			tempSetFHAnimationEnabledMethod = null;
			Log.i(TAG, "disableFHAnimation not available " + e.getMessage());
		}

		getHoverPopupWindowMethod = tempGetHoverPopupWindowMethod;
		setFHAnimationEnabledMethod = tempSetFHAnimationEnabledMethod;
	}

	public static void disableFHAnimation(final View view) {

		if (getHoverPopupWindowMethod != null) {
			try {
				final Object hoverPopupWindow = getHoverPopupWindowMethod.invoke(view);
				// A view can return no popup window, in which case nothing is changed.
				if (hoverPopupWindow != null) {
					setFHAnimationEnabledMethod.invoke(hoverPopupWindow, false);
				}
			} catch (Exception e) {
				Log.w(TAG, "Trouble in disableFHAnimation", e);
			}
		}
	}
}
