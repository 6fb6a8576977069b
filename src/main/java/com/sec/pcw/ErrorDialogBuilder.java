/*
 * Static shortcuts for single-button error dialogs, built on BasicDialogBuilder with a
 * notification title and a confirm button. Each helper uses String.valueOf(messageId) as the
 * fragment tag, so a message already on screen is not shown twice. The finishing variants end the
 * activity on dismissal with a result code.
 */
package com.sec.pcw;

import android.app.Activity;
import android.app.FragmentManager;

public class ErrorDialogBuilder {
    public static void showSimpleErrorDialog(FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        create()
            .setMessage(messageId)
            .setMessageArgs(messageArgs)
            .show(fragmentManager, String.valueOf(messageId));
    }

    public static void showSimpleErrorDialogAndFinish(FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        // Delegates with RESULT_CANCELED; the support-library overload below builds the same chain
        // inline.
        showSimpleErrorDialogAndFinishWithResult(fragmentManager, Activity.RESULT_CANCELED, messageId, messageArgs);
    }

    public static void showSimpleErrorDialogAndFinishWithResult(FragmentManager fragmentManager, int resultCode, int messageId, Object... messageArgs) {
        create()
            .setMessage(messageId)
            .setMessageArgs(messageArgs)
            .setFinishActivityOnDismiss(true, resultCode)
            .show(fragmentManager, String.valueOf(messageId));
    }

    public static void showSimpleErrorDialog(android.support.v4.app.FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        create()
            .setMessage(messageId)
            .setMessageArgs(messageArgs)
            .show(fragmentManager, String.valueOf(messageId));
    }

    public static void showSimpleErrorDialogAndFinish(android.support.v4.app.FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        create()
            .setMessage(messageId)
            .setMessageArgs(messageArgs)
            .setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED)
            .show(fragmentManager, String.valueOf(messageId));
    }

    /**
     * The message id doubles as the request code, so the listener can tell which error was
     * dismissed.
     */
    public static void showSimpleErrorDialogForResult(BasicDialogListener listener, int messageId, Object... messageArgs) {
        create()
            .setMessage(messageId)
            .setMessageArgs(messageArgs)
            .showForResult(listener, messageId, String.valueOf(messageId));
    }

    public static BasicDialogBuilder create() {
        return create(new BasicDialogBuilder());
    }

    /**
     * Applies the defaults to a caller-supplied builder, such as one with its own fragment
     * factory; they override any title or positive button already set on it.
     */
    public static BasicDialogBuilder create(BasicDialogBuilder basicDialogBuilder) {
        basicDialogBuilder
            .setTitle(R.string.common_popup_notification)
            .setPositiveButton(R.string.common_popup_confirm);
        return basicDialogBuilder;
    }

    private ErrorDialogBuilder() {
    }
}
