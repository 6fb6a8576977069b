package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.samsung.allshare.presenter.LogTags;

/**
 * @brief CustomImageView is a subclass of ImageView, which
 * exposes an additional interface.
 */
public class CustomImageView extends ImageView {
    /** For logging. */
    private static final String TAG = LogTags.tagFor(CustomImageView.class);

    /** Client which receives layout messages. */
    private LayoutListener layoutListener;



    /**
     * @brief Invoked from code to construct this View.
     * @param context The Context the view is running in, through which 
     * it can access the current theme, resources, etc.
     */
    public CustomImageView(Context context) {
        // This delegates with null attributes, so no XML styling applies.
        this(context, null);
    }



    /**
     * @brief Invoked from XML to construct this View.
     * @param context The Context the view is running in, through which 
     * it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating 
     * the view.
     */
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * @brief Invoked from XML to construct this View.
     * @param context The Context the view is running in, through which 
     * it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating 
     * the view.
     * @param defStyle An attribute in the current theme, that 
     * contains a reference to a style resource that supplies default 
     * values for the view. Can be 0 to not look for defaults.
     */
    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /**
     * @brief Sets the clients layout listener object.
     * @param listener Layout listener object.
     */ 
    public final void setLayoutListener(LayoutListener listener) {
        // Passing null stops layout notifications.
        this.layoutListener = listener;
    }



    /**
     * @brief Overrides View::onLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The listener runs after super.onLayout, so it sees this view's final bounds. It runs on
        // every layout pass, even when changed is false.
        super.onLayout(changed, l, t, r, b);
        if (this.layoutListener != null) {
            this.layoutListener.onLayout(this);
        }
    }
}
