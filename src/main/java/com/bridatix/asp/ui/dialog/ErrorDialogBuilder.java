/*
 * Presets a BasicDialogBuilder as an error notice, titled common_popup_notification and with one
 * common_popup_confirm button, and offers one-call helpers that add a resource message with format
 * args and show it. Each helper uses String.valueOf(messageId) as the fragment tag, so showing the
 * same message while a fragment with that tag exists is ignored by the fragment's show override.
 * The finish variants finish the activity on dismissal with the given code or RESULT_CANCELED.
 */
package com.bridatix.asp.ui.dialog;

import android.app.Activity;
import android.app.FragmentManager;

import com.sec.pcw.R;

public class ErrorDialogBuilder {

    /**
     * pass through methods
     */

    public static void showSimpleErrorDialog(FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        create().setMessage(messageId).setMessageArgs(messageArgs).show(fragmentManager, String.valueOf(messageId));
    }

    public static void showSimpleErrorDialogAndFinish(FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        showSimpleErrorDialogAndFinishWithResult(fragmentManager, Activity.RESULT_CANCELED, messageId, messageArgs);
    }

    public static void showSimpleErrorDialogAndFinishWithResult(FragmentManager fragmentManager, int resultCode, int messageId, Object... messageArgs) {
        create().setMessage(messageId).setMessageArgs(messageArgs)
            .setFinishActivityOnDismiss(true, resultCode).show(fragmentManager, String.valueOf(messageId));
    }

    /**
     * pass through methods for support v4
     */

    public static void showSimpleErrorDialog(android.support.v4.app.FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        create().setMessage(messageId).setMessageArgs(messageArgs).show(fragmentManager, String.valueOf(messageId));
    }

    public static void showSimpleErrorDialogAndFinish(android.support.v4.app.FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        create().setMessage(messageId).setMessageArgs(messageArgs).setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED)
            .show(fragmentManager, String.valueOf(messageId));
    }

    public static void showSimpleErrorDialogForResult(BasicDialogListener listener, int messageId, Object... messageArgs) {
        // messageId is also the request code, so one listener can tell which error dialog was
        // dismissed.
        create().setMessage(messageId).setMessageArgs(messageArgs).showForResult(listener, messageId, String.valueOf(messageId));
    }

    // INSTANCE ***************************************************************

    public static BasicDialogBuilder create() {
        return create(new BasicDialogBuilder());
    }

    public static BasicDialogBuilder create(BasicDialogBuilder basicDialogBuilder) {
        // Only the title and the positive button are preset; the negative id stays unset and reads
        // 0, so the cancel button gets no label or listener.
        basicDialogBuilder.setTitle(R.string.common_popup_notification);
        basicDialogBuilder.setPositiveButton(R.string.common_popup_confirm);
        return basicDialogBuilder;
    }

    // PRIVATE ****************************************************************

    private ErrorDialogBuilder() {}

}
