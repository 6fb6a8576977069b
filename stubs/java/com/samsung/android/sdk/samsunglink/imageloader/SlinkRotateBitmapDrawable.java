// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.imageloader.SlinkRotateBitmapDrawable:
// a bitmap drawn rotated clockwise by its orientation (0, 90, 180, 270 degrees).
package com.samsung.android.sdk.samsunglink.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class SlinkRotateBitmapDrawable extends BitmapDrawable {
    private final int orientation;

    public SlinkRotateBitmapDrawable(Resources res, Bitmap bitmap, int orientation) {
        super(res, bitmap);
        this.orientation = ((orientation % 360) + 360) % 360;
    }

    private boolean sideways() {
        return orientation == 90 || orientation == 270;
    }

    @Override
    public int getIntrinsicWidth() {
        return sideways() ? super.getIntrinsicHeight() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return sideways() ? super.getIntrinsicWidth() : super.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (orientation == 0) {
            super.draw(canvas);
            return;
        }
        Rect b = getBounds();
        int save = canvas.save();
        canvas.rotate(orientation, b.exactCenterX(), b.exactCenterY());
        if (sideways()) {
            // the unrotated bitmap fills the bounds with width and height swapped
            int cx = b.centerX();
            int cy = b.centerY();
            Rect swapped = new Rect(cx - b.height() / 2, cy - b.width() / 2, cx + b.height() / 2, cy + b.width() / 2);
            if (getBitmap() != null) {
                canvas.drawBitmap(getBitmap(), null, swapped, getPaint());
            }
        } else {
            super.draw(canvas);
        }
        canvas.restoreToCount(save);
    }
}
