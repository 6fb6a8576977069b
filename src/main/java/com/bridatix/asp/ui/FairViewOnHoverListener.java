/*
 * Shows a custom Toast next to a view while a pointer hovers over it, and cancels it when the
 * pointer leaves. On hover enter it inflates the fairview layout, puts the message into its text
 * view and places the toast relative to the view's window location, with different offsets for
 * tablets and phones.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.sec.pcw.R;

public class FairViewOnHoverListener implements View.OnHoverListener {

    Activity activity;
    String message;
    Toast toast = null;

    public FairViewOnHoverListener(final Activity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public boolean onHover(final View view, final MotionEvent motionEvent) {
        boolean result = false;
        // The result stays false for every action, so hover events are never reported as consumed.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER: {
                final View layout = activity.getLayoutInflater().inflate(R.layout.fairview, null);

                final TextView text = (TextView) layout.findViewById(R.id.textView1);
                text.setText(this.message);

                toast = Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT);

                final int[] viewLocation = new int[2];
                view.getLocationInWindow(viewLocation);

                final int xOffset = view.getWidth() / 4;
                final int yOffset = view.getHeight();

                if(ASPApplication.IS_TABLET){
                    // On a tablet the toast's corner sits at the view's horizontal and vertical
                    // midpoint; on a phone it sits a quarter of the width in and one view height
                    // above. For an 80x40 view at (100, 200) that gives (140, 220) on a tablet and
                    // (120, 160) on a phone.
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, xOffset * 2 + viewLocation[0], viewLocation[1] + yOffset / 2);
                } else {
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, xOffset + viewLocation[0], viewLocation[1] - yOffset);
                }

                toast.setView(layout);
                toast.show();
                break;
            }
            case MotionEvent.ACTION_HOVER_EXIT: {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                break;
            }
        }

        return result;
    }

}
