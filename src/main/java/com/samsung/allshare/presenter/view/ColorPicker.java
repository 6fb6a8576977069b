package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.ResourceIds;

/**
 * @brief ColorPicker provides a compound UI component, which displays
 * the current color, and allows the user to pick a new color.
 */
public class ColorPicker extends LinearLayout {
    /** For logging. */
    private static final String TAG = LogTags.tagFor(ColorPicker.class);

    /** The current color. */
    private int color;

    /** The View object which displays the current color. */
    private View colorView;

    /** The SeekBar component used to select the color. */
    private SeekBar seekBar;

    /** Set to true when the release() method is called. */
    private boolean released;

    /** Pixel density. */
    private final float density;



    /**
     * @brief Invoked from code to construct this View.
     * @param context The Context the view is running in, through which 
     * it can access the current theme, resources, etc.
     */
    public ColorPicker(Context context) {
        this(context, null);
    }



    /**
     * @brief Invoked from XML to construct this View.
     * @param context The Context the view is running in, through which 
     * it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating 
     * the view.
     */
    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density converts dp to pixels. At density 2.0 the 4 dp margin is 8 px, the swatch is 44
        // px tall and the bar is 100 px.
        this.density = context.getResources().getDisplayMetrics().density;
        AppLog.log(TAG, "ColorPicker() => density:" + this.density);

        // Vertical.
        setOrientation(VERTICAL);
        final int p = (int)(4 * density);
        this.colorView = new View(context);
        this.colorView.setBackgroundColor(Color.CYAN); // Aqua
        {
            LayoutParams lp = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(22 * density));
            lp.setMargins(p, p, p, 0);
            addView(colorView, lp);
        }

        this.seekBar = new SeekBar(context);
        {
            LayoutParams lp = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(50 * density));
            lp.setMargins(p, 0, p, p);
            addView(seekBar, lp);
        }

        seekBar.setPadding(0, 0, 0, 0);

        Drawable d = getResources().getDrawable(ResourceIds.drawable.progress);
        seekBar.setProgressDrawable(d);

        Drawable t = context.getResources().getDrawable(ResourceIds.drawable.thumb);
        seekBar.setThumb(t);
        
        final int max = 720;
        seekBar.setMax(max);
        // The track has one pixel per progress step. Hue runs from 0 at the first pixel to 360 at
        // the last (i / 719 * 360), so both ends are red. Alpha 200 matches the swatch drawn in
        // updatePreview.
        Bitmap b = Bitmap.createBitmap(max, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < max; i++) {
            float[] hsv = {i / (float)(max - 1) * 360f, 0.9f, 1.0f};
            int color = Color.HSVToColor(200, hsv);
            b.setPixel(i, 0, color);
        }
        BitmapDrawable bd = new BitmapDrawable(b);
        bd.setGravity(Gravity.FILL);
        seekBar.setBackgroundDrawable(bd);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    AppLog.log(TAG, 
                        "OnSeekBarChangeListener:onStopTrackingTouch()");
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                    AppLog.log(TAG, 
                        "OnSeekBarChangeListener:onStartTrackingTouch()");
                }

                public final void onProgressChanged(SeekBar seekBar, 
                        int progress, boolean fromUser) {
                    AppLog.log(TAG, 
                        "OnSeekBarChangeListener:onProgressChanged() " +
                        "=> progress:" + progress + " fromUser:" + fromUser);

                    // Progress 360 of 720 gives hue 180. Saturation and value stay fixed, so only
                    // the hue varies.
                    float[] hsv =  {
                        (float)progress / seekBar.getMax() * 360f, 0.9f, 1f
                    };
                    color = Color.HSVToColor(hsv);
                    updatePreview();
                }
            });

        // This must run after the SeekBar and its listener exist, since setColor reads and moves
        // the bar. Red maps to progress 0, which is already the bar's value, so the listener may
        // not fire; the swatch is refreshed explicitly below.
        setColor(Color.RED); // Red
        updatePreview();
    }



    /**
     * @brief Release any long-lived resources. Set to null any
     * references to other objects, so that they can be garbage 
     * collected. Remove any observers that have been previously
     * registered on other objects.
     */
    public final void release() {
        this.released = true;
        this.colorView = null;
        // The listener is detached before the SeekBar reference is dropped.
        this.seekBar.setOnSeekBarChangeListener(null);
        this.seekBar = null;
    }



    /**
     * @return Gets the current color.
     */
    public final int getColor() {
        return this.color;
    }



    /**
     * @brief Sets the current color.
     * @param color The current color.
     */
    public final void setColor(int color) {
        // Only the hue of the argument is kept, because saturation and value are forced to 0.9 and
        // 1. getColor can therefore differ from what was passed, and a grey input gives hue 0,
        // which is red.
        float[] hsv = {0f, 0f, 0f};
        Color.colorToHSV(color, hsv);
        float hue = hsv[0]; 
        hsv[1] = 0.9f;
        hsv[2] = 1.0f;
        color = Color.HSVToColor(hsv);
        this.color = color;
        // The cast truncates; hue 120 gives position 240. setProgress can fire the listener, which
        // recomputes the color from this position.
        int position = (int)(seekBar.getMax() * (hue / 360f));
        this.seekBar.setProgress(position);
    }



    /**
     * @brief Update color view.
     */
    private void updatePreview() {
        int color = this.color;
        // Alpha 200 matches the track bitmap, so the swatch blends the same way as the bar.
        color = Color.argb(200, Color.red(color), 
            Color.green(color), Color.blue(color));
        this.colorView.setBackgroundColor(color);
    }
}
