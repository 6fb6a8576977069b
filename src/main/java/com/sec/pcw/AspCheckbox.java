package com.sec.pcw;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Checkbox with extra padding between checkbox and checkbox-text
 * 
 */
public class AspCheckbox extends CheckBox {

    /**
     * Constructor
     * 
     * @param context
     */
    private AspCheckbox(Context context) {
        super(context);
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public AspCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Constructor
     * 
     * @param context
     */
    public AspCheckbox(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
    }

    /**
     * Left padding between checkbox and checkbox-text, extended by a dimension resource
     * 
     * @return int
     */
    public int getCompoundPaddingLeft() {
        int basePadding = super.getCompoundPaddingLeft();
        float extraPadding = getResources().getDimension(R.dimen.do_not_show_again_checkbox_to_text_padding);
        return (int) (basePadding + extraPadding);
    }

    /**
     * Keeps the current text when the saved state is restored
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // store old text
        CharSequence text = this.getText();
        super.onRestoreInstanceState(state);
        this.setText(text);
    }
}
