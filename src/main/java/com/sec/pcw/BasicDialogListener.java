/*
 * Callback receiving a dialog's request code, pressed-button constant and extras.
 */
package com.sec.pcw;

import android.os.Bundle;

public interface BasicDialogListener {

    void onDialogResult(int requestCode, int successCode, Bundle extras);

}
