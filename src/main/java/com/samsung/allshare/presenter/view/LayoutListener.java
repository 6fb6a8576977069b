package com.samsung.allshare.presenter.view;

import android.view.View;

/**
 * Told after each layout pass of a view (CustomImageView, PaintView).
 */
public interface LayoutListener {
    void onLayout(View view);
}
