/*
 * Builds a popup overflow menu anchored to a view by driving the platform's internal MenuBuilder
 * and MenuPopupHelper classes. Callers fill the menu through getMenu() or inflate(), set a click
 * listener, then call show(). Item selections come back through the MenuBuilder callback and are
 * forwarded to that listener. The popup helper is created reflectively and may end up null, in
 * which case show() and dismiss() silently do nothing.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuPopupHelper;

@SuppressWarnings({ "UnusedDeclaration", "deprecation" })
public class CustomOverflowMenu implements MenuBuilder.Callback
{
	private final MenuPopupHelper mPopup;
	private final MenuBuilder mMenu;
	private final Context mContext;
	private final View mAnchor;
	private MenuItem.OnMenuItemClickListener mMenuItemClickListener;

	public CustomOverflowMenu(Context context, View anchor)
	{
		mContext = context;
		mMenu = new MenuBuilder(context);
		mMenu.setCallback(this);
		MenuPopupHelper mp = null;
		mAnchor = anchor;
		try {
			Class<?> c = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
			// Up to API 20 the helper takes four constructor arguments; later releases need a
			// fifth, the default popup menu style attribute.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				mp = (MenuPopupHelper) c.getConstructor(
							new Class<?>[] {Context.class, MenuBuilder.class, View.class, boolean.class}
						).newInstance(context, mMenu, anchor, true);
			} else {
				mp = (MenuPopupHelper) c.getConstructor(
							new Class<?>[] {Context.class, MenuBuilder.class, View.class, boolean.class, int.class}
						).newInstance(context, mMenu, anchor, true, android.R.attr.popupMenuStyle);		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPopup = mp;
		if (mPopup != null) {
			mPopup.setForceShowIcon( false );
		}
	}

	public Menu getMenu() {
		return mMenu;
	}

	public MenuInflater getMenuInflater() {
		return new MenuInflater(mContext);
	}

	public void inflate(int menuRes) {
		getMenuInflater().inflate(menuRes, mMenu);
	}

	public void show() {
		if (mPopup != null) {
			mPopup.show();
		}
	}

	public void dismiss() {
		if (mPopup != null) {
			mPopup.dismiss();
		}
	}

	public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}


	public void onMenuModeChange(MenuBuilder menu) {

	}


	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		// With no listener the selection is reported as not handled.
		return mMenuItemClickListener == null ? false : mMenuItemClickListener.onMenuItemClick(item);
	}

};
