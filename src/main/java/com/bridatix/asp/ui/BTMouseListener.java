/*
 * Turns mouse button events on list items into clicks, context menus and long-press edit mode.
 * handleSecondaryClick takes the right button, debounced by 500 ms, and opens a context menu.
 * handlePrimaryPress posts a 1500 ms timer on left-button down. If that timer fires first, the
 * handler enters edit mode and, 100 ms later, clicks the item and reports a long press. The
 * pressed and longPressed fields carry state from the down event through the handler to the up
 * event.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.bridatix.asp.common.content.BaseContentAdapter;
import com.bridatix.asp.ui.input.InputState;

public class BTMouseListener {
    public interface BTMouseResultListener {
        public void onPositionSelected(int position);
    }

    private Activity activity = null;
    private ContentListFragment fragment = null;
    private ContentListFragment.ContentListAdapter adapter = null;
    private String contentType = null;
    private long lastClickTime = 0;

    private boolean pressed = false;
    private boolean longPressed = false;

    public BTMouseListener(Activity activity, ContentListFragment fragment, ContentListFragment.ContentListAdapter adapter, String type) {
        this.activity = activity;
        this.adapter = adapter;
        this.fragment = fragment;
        this.contentType = type;
    }

    public final boolean handleSecondaryClick(View v, MotionEvent event, int position) {
        // Any right-button event except hover exit within 500 ms of the previous one is swallowed
        // and restarts the window. Events at 0, 300 and 700 ms act once, since 700 is only 400 ms
        // after 300.
        if (event.getSource() == InputDevice.SOURCE_MOUSE && event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
            if (event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    lastClickTime = System.currentTimeMillis();
                    return true;    // prevent continuous click event
                } else {
                    lastClickTime = System.currentTimeMillis();

                    // In ContentsActivity only photo, music, video and document lists, including
                    // the second lists, select the row, click it and open its context menu. Other
                    // types still return true, so the click is consumed with no menu.
                    if (activity instanceof ContentsActivity) {
                        if (contentType.equals("photo")
                                || contentType.equals("photo_second")
                                || contentType.equals("music")
                                || contentType.equals("music_second")
                                || contentType.equals("video")
                                || contentType.equals("document")) {
                            ((BaseContentAdapter) ((CursorBasedContentListFragment.CursorContentListAdapter) adapter).getContentAdapter())
                                    .setSingleSelectedRow(position);
                            v.performClick();
                            activity.openContextMenu(v);
                        }
                    } else if (activity instanceof SearchAllContentsActivity) {
                        activity.openContextMenu(v);
                        InputState.primaryButtonDown = false;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Message 1 is the long-press timeout from handlePrimaryPress. Unless long press is disabled,
     * it marks the press as long, enters edit mode and posts message 2 with the same view and
     * position after 100 ms. Message 2 clicks the item and calls onLongPressItem.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    if (!ContentsActivity.longPressDisabled) {
                        longPressed = true;
                        fragment.enterEditMode();

                        Message message = Message.obtain(handler);
                        message.what = 2;    // click the item after a short delay
                        message.obj = msg.obj;
                        message.arg1 = msg.arg1;

                        handler.sendMessageDelayed(message, 100);
                    }
                    break;

                case 2:
                    final View v = (View) msg.obj;
                    final int position = msg.arg1;

                    v.performClick();
                    fragment.onLongPressItem(position);

                    break;

                default:
            }
        }
    };

    public final Handler getHandler() {
        return handler;
    }

    /**
     * A left-button down posts the timer and is consumed. On up, a completed long press is
     * consumed without a click; otherwise the pending timer is removed, the item is clicked and
     * false is returned. When long press is disabled, message 1 leaves longPressed false, so the
     * up event still clicks.
     */
    public final boolean handlePrimaryPress(final View v, MotionEvent event, final int touchedPosition) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                InputState.primaryButtonDown = true;

                pressed = true;
                longPressed = false;

                Message message = Message.obtain(handler);
                message.what = 1;
                message.obj = v;
                message.arg1 = touchedPosition;

                handler.sendMessageDelayed(message, 1500);
                return true;
            } else {
                InputState.primaryButtonDown = false;

                pressed = false;
                longPressed = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pressed) {
                pressed = false;

                if (longPressed) {
                    longPressed = false;
                    return true;
                }

                handler.removeMessages(1);
                v.performClick();
            }
        }
        return false;
    }

}
