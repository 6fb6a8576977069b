/*
 * Lets one finger drag a view across the screen while keeping part of it visible. Each press and
 * the constructor reset the tracked position to (0,0), re-read the screen and view sizes, and
 * record where inside the view the finger landed. Each move turns the raw screen point minus that
 * offset into the view's new screen position, then converts it to parent coordinates for setX and
 * setY. Along an axis whose new position leaves the allowed band the view does not move; when both
 * axes stay inside, it moves only after a step of more than 20 px.
 */
package com.bridatix.asp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.sec.pcw.util.Log;

public class TouchEventUtil {

	private final Activity activity;
	private final View view;
	private float X;
	private float Y;
	private float Width;
	private float Height;
	private float offsetX;
	private float offsetY;
	private int screenWidth;
	private int screenHeight;
	float posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
	float oldDist = 1f, newDist = 1f;
	/**
	 * NONE, DRAG or ZOOM; only DRAG is acted on, and lifting any finger resets it to NONE until
	 * the next first press.
	 */
	int mode = NONE;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	public TouchEventUtil(Context context, View view) {
		// The context must be an Activity; any other type throws ClassCastException here.
		this.activity = (Activity) context;
		this.view = view;
		setWindowSize();
		// setSize takes height first, then width.
		setSize(view.getHeight(), view.getWidth());
		setXY(0, 0);
	}

	private void setWindowSize() {

		DisplayMetrics dm1 = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm1);

		screenWidth = dm1.widthPixels;
		screenHeight = dm1.heightPixels;
	}

	public void touchMovingProcess(MotionEvent ev) {

		int act = ev.getAction();

		switch (act & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			setXY(0, 0);
			setWindowSize();
			setSize(view.getHeight(), view.getWidth());
			posX1 = ev.getX();
			posY1 = ev.getY();
			// The down point is relative to the view and X is 0 after the reset, so the offset is
			// the grab point inside the view.
			offsetX = posX1 - X;
			offsetY = posY1 - Y;
			mode = DRAG;
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				posX2 = ev.getRawX();
				posY2 = ev.getRawY();
				// Raw screen coordinates minus the grab offset give the view's left and top edges
				// on screen.
				float newX = posX2 - offsetX;
				float newY = posY2 - offsetY;
				int[] loc = new int[2];
				view.getLocationOnScreen(loc);
				// The view's screen position minus its own x is the parent's screen origin;
				// subtracting it turns screen coordinates into the parent coordinates setX
				// expects.
				float parentX = loc[0] - view.getX();
				float parentY = loc[1] - view.getY();

				// When both axes are out of range the view stays where it is.
				if (outOfWindowCheckY(newY) && outOfWindowCheckX(newX)) {
					Log.e("jwh", "out");
				} else if (outOfWindowCheckX(newX)) {
					posY1 = posY2;
					Y = newY;
					view.setY(Y - parentY);
				} else if (outOfWindowCheckY(newY)) {
					posX1 = posX2;
					X = newX;
					view.setX(X - parentX);
				} else if ((Math.abs(posX2 - posX1) > 20)
						|| (Math.abs(posY2 - posY1) > 20)) {
					posX1 = posX2;
					posY1 = posY2;
					X = newX;
					Y = newY;
					view.setX(X - parentX);
					view.setY(Y - parentY);
				}
			}

			break;
		}
	}

	private boolean outOfWindowCheckX(float checkX) {

		// The left edge must stay between -3/4 and screenWidth - 1/4 of the width, keeping at
		// least a quarter on screen; for width 200 on a 1080 px screen the band is -150 to 1030.
		if ((checkX > (screenWidth - Width / 4))
				|| (checkX < ((0 - Width) + Width / 4))) {
			return true;
		} else
			return false;
	}

	private boolean outOfWindowCheckY(float checkY) {

		// The top edge must stay between -1/10 of the height and screenHeight - half the height.
		if ((checkY > (screenHeight - Height / 2))
				|| (checkY < (0 - Height / 10))) {
			return true;
		} else
			return false;
	}

	public Rect getRect() {

		Rect rect = new Rect();
		// Coordinates are truncated to ints.
		rect.set((int) X, (int) Y, (int) (X + Width), (int) (Y + Height));

		return rect;
	}

	public boolean InObject(float eventX, float eventY) {

		// Hit test with a 30 px margin on every side; points exactly on the margin count as
		// outside.
		if ((eventX < (X + Width + 30)) && (eventX > (X - 30))
				&& (eventY < (Y + Height + 30)) && (eventY > (Y - 30))) {
			return true;
		} else
			return false;
	}

	public void setSize(float Height, float Width) {

		this.Height = Height;
		this.Width = Width;
	}

	public void setXY(float X, float Y) {
		this.X = X;
		this.Y = Y;
	}

	public View getview() {
		return view;
	}

}
