/*
 * Swaps a BasicDialogBuilder's fragment factory for one whose fragments, just before building
 * their dialog, replace a resource message with text from IASPApplication.getStringChinaFriendly.
 * The rewrite moves the message id and format args from the standard keys to private keys and
 * stores the resulting string under ARG_MESSAGE, so the base helper shows it as plain text.
 * Because the private keys stay in the arguments, a later onCreateDialog on the same arguments
 * computes the string again even though the standard id is gone.
 */
package com.bridatix.asp.ui.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;

public class ChinaFriendlyBasicDialogBuilder {

    private static final String CHINA_ARG_MESSAGE_ID = "CHINA_ARG_MESSAGE_ID";
    private static final String CHINA_ARG_MESSAGE_ARGS = "CHINA_ARG_MESSAGE_ARGS";

    /***
     * Creates a {@link BasicDialogBuilder} that runs the message ID through
     * {@link IASPApplication#getStringChinaFriendly(int, Object...)}.
     */
    public static BasicDialogBuilder create() {
        return create(new BasicDialogBuilder());
    }

    /***
     * Makes the given {@link BasicDialogBuilder} run the message ID through
     * {@link IASPApplication#getStringChinaFriendly(int, Object...)}.
     */
    public static BasicDialogBuilder create(BasicDialogBuilder basicDialogBuilder) {
        // Replaces only the factory and leaves every other setting alone, so it can come before or
        // after the setters but must come before show.
        basicDialogBuilder.setBasicDialogFragmentFactory(new ChinaFriendlyBasicDialogFragmentFactory());
        return basicDialogBuilder;
    }

    // PRIVATE ****************************************************************

    private ChinaFriendlyBasicDialogBuilder() {}

    /***
     * Runs <code>messageId</code> through IASPApplication.getStringChinaFriendly(). 
     */
    private static void updateArguments(Resources res, Bundle args) {
        int messageId = args.getInt(BasicDialogBuilder.ARG_MESSAGE_ID);
        Object[] messageArgs = (Object[])args.getSerializable(BasicDialogBuilder.ARG_MESSAGE_ARGS);
        // On the first build ARG_MESSAGE_ID is non-zero, so the id and its args move to the CHINA_
        // keys; on a later build it reads 0, and the id is taken from CHINA_ARG_MESSAGE_ID
        // instead.
        if (messageId != 0) {
            // extract from caller's args
            args.putInt(CHINA_ARG_MESSAGE_ID, messageId);
            args.putSerializable(CHINA_ARG_MESSAGE_ARGS, messageArgs);
            // The removal is needed because the base helper formats any non-zero ARG_MESSAGE_ID
            // itself and would ignore the text stored below.
            args.remove(BasicDialogBuilder.ARG_MESSAGE_ID);
            args.remove(BasicDialogBuilder.ARG_MESSAGE_ARGS);
        } else {
            // extract from saved state
            messageId = args.getInt(CHINA_ARG_MESSAGE_ID);
            if (messageId == 0) {
                // no message ID was ever set, so keep the caller's message as it is
                return;
            }
            messageArgs = (Object[])args.getSerializable(CHINA_ARG_MESSAGE_ARGS);
        }

        // The application object is looked up through ServiceLocator each time a dialog is built.
        IASPApplication aspApplication = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        String message = aspApplication.getStringChinaFriendly(messageId, messageArgs);
        // Stored as plain text, which the helper shows because ARG_MESSAGE_ID is now 0.
        args.putString(BasicDialogBuilder.ARG_MESSAGE, message);
    }

    // INNER CLASSES **********************************************************
    
    private static class ChinaFriendlyBasicDialogFragmentFactory implements BasicDialogBuilder.BasicDialogFragmentFactory {

        @Override
        public BasicDialogBuilder.BasicDialogFragment create() {
            return new ChinaFriendBasicDialogFragment();
        }

        @Override
        public BasicDialogBuilder.BasicDialogFragmentSupportV4 createSupportV4() {
            return new ChinaFriendBasicDialogFragmentSupportV4();
        }
    }
    
    /**
     * Rewrites the arguments before calling super, so the base helper already sees the converted
     * message.
     */
    public static class ChinaFriendBasicDialogFragment extends BasicDialogBuilder.BasicDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ChinaFriendlyBasicDialogBuilder.updateArguments(getResources(), getArguments());
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Same as the platform fragment: the arguments are rewritten before super builds the dialog.
     */
    public static class ChinaFriendBasicDialogFragmentSupportV4 extends BasicDialogBuilder.BasicDialogFragmentSupportV4 {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ChinaFriendlyBasicDialogBuilder.updateArguments(getResources(), getArguments());
            return super.onCreateDialog(savedInstanceState);
        }
    }

}
