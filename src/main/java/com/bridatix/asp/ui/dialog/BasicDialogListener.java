/*
 * Receives dismissal results: request code, pressed DialogInterface button, extras.
 */
package com.bridatix.asp.ui.dialog;

import android.os.Bundle;

public interface BasicDialogListener {

    void onDialogResult(int requestCode, int which, Bundle extras);

}
