package com.bridatix.asp.ui.dialog;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Short forms of {@link ErrorDialogBuilder} for informational dialogs: a message (with optional
 * format args) and a confirm button. A title of 0 keeps the default notification title. The tag
 * is the message id, so the same message is shown only once at a time.
 */
public class DialogHelper {

    public static void showDialog(FragmentManager fragmentManager, int messageId) {
        showMessage(fragmentManager, 0, messageId);
    }

    public static void showDialog(Activity activity, int messageId) {
        showMessage(activity.getFragmentManager(), 0, messageId);
    }

    public static void showDialog(FragmentManager fragmentManager, int titleId, int messageId, Object... messageArgs) {
        showMessage(fragmentManager, titleId, messageId, messageArgs);
    }

    public static void show(FragmentManager fragmentManager, int titleId, int messageId) {
        showMessage(fragmentManager, titleId, messageId);
    }

    public static void showFormattedDialog(FragmentManager fragmentManager, int messageId, Object... messageArgs) {
        showMessage(fragmentManager, 0, messageId, messageArgs);
    }

    public static void showMessageDialog(FragmentManager fragmentManager, int titleId, int messageId, Object... messageArgs) {
        showMessage(fragmentManager, titleId, messageId, messageArgs);
    }

    public static void showMessage(FragmentManager fragmentManager, int messageId) {
        showMessage(fragmentManager, 0, messageId);
    }

    public static void showMessage(FragmentManager fragmentManager, int messageId, Object[] messageArgs) {
        showMessage(fragmentManager, 0, messageId, messageArgs);
    }

    public static void showMessage(FragmentManager fragmentManager, int titleId, int messageId, Object... messageArgs) {
        BasicDialogBuilder builder = ErrorDialogBuilder.create().setMessage(messageId);
        if (messageArgs != null && messageArgs.length > 0) {
            builder.setMessageArgs(messageArgs);
        }
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.show(fragmentManager, String.valueOf(messageId));
    }

    private DialogHelper() {}
}
