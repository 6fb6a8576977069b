package com.bridatix.asp.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * TouchWiz pen/mouse drag multi-select of list views. The vendor members
 * (ListView.setEnableDragBlock, ListView.setTwMultiSelectedListener and the interface
 * AdapterView.OnTwMultiSelectedListener) are reached by reflection, as the hover package does;
 * on stock Android they are absent and the calls do nothing.
 */
public final class TwMultiSelect {

	/** Same methods as the vendor's AdapterView.OnTwMultiSelectedListener. */
	public interface Listener {
		void onTwMultiSelected(AdapterView<?> parent, View view, int position, long id, boolean isShiftPress, boolean isCtrlPress, boolean isPenPress);

		void OnTwMultiSelectStart(int x, int y);

		void OnTwMultiSelectStop(int x, int y);
	}

	private TwMultiSelect() {
	}

	public static void setEnableDragBlock(ListView list, boolean enable) {
		try {
			ListView.class.getMethod("setEnableDragBlock", boolean.class).invoke(list, enable);
		} catch (Exception e) {
			// not a TouchWiz list view
		}
	}

	public static void setListener(ListView list, final Listener listener) {
		try {
			final Class<?> type = Class.forName("android.widget.AdapterView$OnTwMultiSelectedListener");
			Object vendorListener = null;
			if (listener != null) {
				vendorListener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(listener, args);
						}
						return Listener.class.getMethod(method.getName(), method.getParameterTypes()).invoke(listener, args);
					}
				});
			}
			ListView.class.getMethod("setTwMultiSelectedListener", type).invoke(list, vendorListener);
		} catch (Exception e) {
			// not a TouchWiz list view
		}
	}
}
