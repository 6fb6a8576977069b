/*
 * EditText that reports three events to a single optional listener: a back key press before the
 * input method handles it, the end of a touch, and window focus changes. Each override still
 * passes the event to the superclass, so the text field's own handling is unchanged.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class CSoftkeyEditText extends EditText {
   private OnEditKeyClickListener listener;

   public CSoftkeyEditText(final Context context) {
      super(context);
   }

   public CSoftkeyEditText(final Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public CSoftkeyEditText(final Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
      // Only the key-down of the back key is reported, so each press produces a single callback,
      // and it arrives before the soft keyboard can consume the key.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
               if (listener != null) {
                  listener.onHardwareBackKeyClick(this);
               }
         }
      }
      return super.onKeyPreIme(keyCode, event);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Reports once per touch, when the finger lifts.
      if (event.getAction() == MotionEvent.ACTION_UP) {
         if (listener != null) {
            listener.onEditTextTouch(this);
         }

      }
      return super.onTouchEvent(event);
   }

   @Override
   public void onWindowFocusChanged(final boolean hasWindowFocus) {
      super.onWindowFocusChanged(hasWindowFocus);
      if (listener != null) {
         listener.onWindowFocusChanged(this, hasWindowFocus);
      }
   }

   /**
    * Only one listener is kept; each call replaces the previous one, and passing null turns the
    * callbacks off.
    */
   public void setOnEditKeyClickListener(final OnEditKeyClickListener listener) {
      this.listener = listener;
   }

   public interface OnEditKeyClickListener {
      public void onHardwareBackKeyClick(View view);

      public void onEditTextTouch(View view);

      public void onWindowFocusChanged(View view, boolean hasWindowFocus);
   }
}
