package com.bridatix.asp.util;

import android.text.Layout;
import android.widget.TextView;

/**
 * TextView helpers.
 */
public class TextViewUtils {

    private TextViewUtils() {
    }

    /**
     * True when the laid-out text of the view is cut with an ellipsis on any line.
     */
    public static boolean isTextViewEllipsized(final TextView textView) {
        final Layout layout = textView.getLayout();
        if (layout != null) {
            for (int line = 0; line < layout.getLineCount(); line++) {
                if (layout.getEllipsisCount(line) > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
