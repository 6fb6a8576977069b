/*
 * Collects dialog options as keys in one Bundle through chained setters, then gives that Bundle to
 * a new fragment from a replaceable factory and shows it, either on a given FragmentManager or
 * wired to a listener through showForResult. Both fragment flavours, platform and support-v4, hand
 * dialog creation and dismissal to a per-fragment helper. The helper inflates the
 * custom_alert_dialog_basic layout, fills the title, message and two buttons from the Bundle, and
 * records which button was pressed. On dismissal it reports that button to a listener found via
 * the target fragment or the hosting activity, then may finish the activity with a stored result
 * code. Setters must run before show or showForResult, since those calls attach the Bundle to the
 * fragment that reads it.
 */
package com.bridatix.asp.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.pcw.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Sample usage:
 *
 * new BasicDialogBuilder()
 *      .setDialogType(DialogType.YES_NO) // optional
 *      .setTitle(title) // either set this or setTitle(titleId) or don't call it at all; null string is OK; default is to leave it blank
 *      .setTitle(titleId) // either set this or setTitle(title) or don't call it at all; set to zero to disable the title; default is to leave it blank
 *      .setPositiveButton(positiveButtonId) // either set this or don't call it at all; set to zero to disable the button; default is no button
 *      .setNegativeButton(negativeButtonId) // either set this or don't call it at all; set to zero to disable the button; default is no button
 *                                           // you should call setPositiveButton() OR setNegativeButton()
 *      .setCancelable(true) // optional
 *      .setCanceledOnTouchOutside(false) // optional
 *      .showForResult(this, RESULT1, "tag");
 *
 * Tag is what will be passed into super.show(manager, tag).  Do not pass null for the tag.
 */
public class BasicDialogBuilder {
    
    /**
     * Used by both fragment classes and the helper to warn about duplicate tags and about a
     * missing activity or target fragment at dismissal.
     */
    private static final Logger logger = LoggerFactory.getLogger(BasicDialogBuilder.class);

    /**
     * Package-private Bundle keys shared by the builder, the fragments, the helper and
     * ChinaFriendlyBasicDialogBuilder, which reads and rewrites the message entries from the same
     * package.
     */
    static final String ARG_TITLE = "ARG_TITLE";
    static final String ARG_TITLE_ID = "ARG_TITLE_ID";
    static final String ARG_MESSAGE = "ARG_MESSAGE";
    static final String ARG_MESSAGE_ARGS = "ARG_MESSAGE_ARGS";
    static final String ARG_MESSAGE_ID = "ARG_MESSAGE_ID";
    static final String ARG_POSITIVE_BUTTON_ID = "ARG_POSITIVE_BUTTON_ID";
    static final String ARG_NEGATIVE_BUTTON_ID = "ARG_NEGATIVE_BUTTON_ID";
    static final String ARG_NEUTRAL_BUTTON_ID = "ARG_NEUTRAL_BUTTON_ID";
    static final String ARG_CANCELABLE = "ARG_CANCELABLE";
    static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "ARG_CANCELED_ON_TOUCH_OUTSIDE";
    /**
     * Read only in the helper's onDismiss, after the listener has been called.
     */
    static final String ARG_FINISH_ACTIVITY_ON_DISMISS = "ARG_FINISH_ACTIVITY_ON_DISMISS";
    static final String ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE = "ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE";
    static final String ARG_CUSTOM_VIEW_ID = "ARG_CUSTOM_VIEW_ID";
    /**
     * Routing flags written only by showForResult; the helper checks the fragment flag before the
     * activity flag, and without either it calls no listener.
     */
    static final String ARG_SEND_RESULT_TO_FRAGMENT = "ARG_SEND_RESULT_TO_FRAGMENT";
    static final String ARG_SEND_RESULT_TO_ACTIVITY = "ARG_SEND_RESULT_TO_ACTIVITY";
    static final String ARG_RESULT_ACTIVITY_REQUEST_CODE = "ARG_RESULT_ACTIVITY_REQUEST_CODE";
    /**
     * Given back unchanged as the extras argument of onDialogResult; when the key is absent,
     * getBundle yields null.
     */
    static final String ARG_EXTRAS = "ARG_EXTRAS";

    /**
     * Every setter writes into this Bundle, and show or showForResult attach it to the new
     * fragment as its arguments.
     */
    private final Bundle args = new Bundle();
    /**
     * Default factory that makes plain fragments; setBasicDialogFragmentFactory replaces it, as
     * ChinaFriendlyBasicDialogBuilder does.
     */
    private BasicDialogFragmentFactory basicDialogFragmentFactory = new BasicDialogFragmentFactory() {

        @Override
        public BasicDialogFragmentSupportV4 createSupportV4() {
            return new BasicDialogFragmentSupportV4();
        }

        @Override
        public BasicDialogFragment create() {
            return new BasicDialogFragment();
        }
    };

    // INSTANCE ***************************************************************

    public enum DialogType {
        /**
         * Presets for the button labels, applied by setDialogType.
         */
        OK, OK_CANCEL, YES_NO
    }

    public BasicDialogBuilder() {}

    /**
     * Overwrites all three button ids, so button setters called afterwards adjust a preset, while
     * button setters called before are wiped. For example OK sets the positive id to
     * android.R.string.ok and sets negative and neutral to 0, which means no button.
     */
    public BasicDialogBuilder setDialogType(DialogType dialogType) {
        if (dialogType == null) {
            throw new NullPointerException("dialogType is null");
        }
        switch (dialogType) {
        case YES_NO:
            setPositiveButton(android.R.string.yes);
            setNegativeButton(android.R.string.no);
            setNeutralButton(0);
            break;
        case OK_CANCEL:
            setPositiveButton(android.R.string.ok);
            setNegativeButton(android.R.string.cancel);
            setNeutralButton(0);
            break;
        case OK:
            setPositiveButton(android.R.string.ok);
            setNegativeButton(0);
            setNeutralButton(0);
            break;
        // Cannot be reached with the three current constants; a constant added later without a
        // case here ends up in this exception.
        default:
            throw new IllegalArgumentException("Unregcognized dialogType " + dialogType);
        }
        return this;
    }

    public BasicDialogBuilder setCustomView(int viewId) {
        args.putInt(ARG_CUSTOM_VIEW_ID, viewId);
        return this;
    }

    /**
     * Storing an id removes any text message, so the last setMessage call wins; setMessage(0)
     * leaves the message empty, because the helper then falls back to text that is no longer
     * there.
     */
    public BasicDialogBuilder setMessage(int messageId) {
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.remove(ARG_MESSAGE);
        return this;
    }

    /**
     * Removing the id is needed because the helper prefers a non-zero id over text; a null message
     * shows as empty.
     */
    public BasicDialogBuilder setMessage(CharSequence message) {
        args.putCharSequence(ARG_MESSAGE, message);
        args.remove(ARG_MESSAGE_ID);
        return this;
    }

    /**
     * Used only together with a message resource id, as format arguments to Context.getString;
     * text messages ignore them. They are stored as a Serializable Object[], so each element must
     * be serializable for the Bundle to be saved or parcelled.
     */
    public BasicDialogBuilder setMessageArgs(Object... messageArgs) {
        args.putSerializable(ARG_MESSAGE_ARGS, messageArgs);
        return this;
    }

    /**
     * Same precedence as setMessage: a non-zero id wins, and 0 leaves the title blank because the
     * text entry was removed.
     */
    public BasicDialogBuilder setTitle(int titleId) {
        args.putInt(ARG_TITLE_ID, titleId);
        args.remove(ARG_TITLE);
        return this;
    }

    public BasicDialogBuilder setTitle(CharSequence title) {
        args.putCharSequence(ARG_TITLE, title);
        args.remove(ARG_TITLE_ID);
        return this;
    }

    /**
     * With 0, the helper gives the ok button no text and no click listener, and lays the cancel
     * button out with fill-parent size and weight 1.
     */
    public BasicDialogBuilder setPositiveButton(int positiveButtonId) {
        args.putInt(ARG_POSITIVE_BUTTON_ID, positiveButtonId);
        return this;
    }

    public BasicDialogBuilder setNegativeButton(int negativeButtonId) {
        args.putInt(ARG_NEGATIVE_BUTTON_ID, negativeButtonId);
        return this;
    }

    public BasicDialogBuilder setNeutralButton(int neutralButtonId) {
        args.putInt(ARG_NEUTRAL_BUTTON_ID, neutralButtonId);
        return this;
    }

    /**
     * When never called, the helper reads false, so a touch outside the dialog does not cancel it.
     */
    public BasicDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        args.putBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
        return this;
    }

    /***
     * Calling setCancelable(false) also means that the dialog cannot be canceled by backing it off the screen.  See {@link
     * Dialog#setCancelable(boolean)}.  If you want to also cancel when the user touches outside of the dialog, call
     * setCanceledOnTouchOutside(true).
     */
    public BasicDialogBuilder setCancelable(boolean cancelable) {
        // When never called, both the fragment and the helper read true.
        args.putBoolean(ARG_CANCELABLE, cancelable);
        return this;
    }

    /***
     * Use this to inject your own {@link BasicDialogFragment} and/or {@link BasicDialogFragmentSupportV4}.
     */
    public BasicDialogBuilder setBasicDialogFragmentFactory(BasicDialogFragmentFactory basicDialogFragmentFactory) {
        // Must not be null, since show and showForResult call the factory directly.
        this.basicDialogFragmentFactory = basicDialogFragmentFactory;
        return this;
    }

    /***
     * For example, call <code>setFinishActivityOnDismiss(true, Activity.RESULT_CANCELED)</code> on dismiss to cause the current activity to close.
     */
    public BasicDialogBuilder setFinishActivityOnDismiss(boolean finishActivityOnDismiss, int resultCode) {
        // On dismissal the helper passes resultCode to Activity.setResult and then calls finish,
        // after any listener has been notified.
        args.putBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS, finishActivityOnDismiss);
        args.putInt(ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE, resultCode);
        return this;
    }

    /***
     * Shows the dialog as an android.app.DialogFragment subclass.
     */
    public void show(FragmentManager fragmentManager, String tag) {
        // No routing flag is set on this path, so dismissal calls no listener; only the finish
        // option can still act.
        BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
        basicDialogFragment.setArguments(args);
        basicDialogFragment.show(fragmentManager, tag);
    }

    /***
     * Shows the dialog as an android.support.v4.app.DialogFragment subclass.
     */
    public void show(android.support.v4.app.FragmentManager fragmentManager, String tag) {
        BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
        basicDialogFragment.setArguments(args);
        basicDialogFragment.show(fragmentManager, tag);
    }

    /**
     * Shows the dialog and sends the result to the listener's <code>onDialogResult()</code> method.  Note that your listener must either be a Fragment (whether
     * android.app.Fragment or android.support.v4.app.Fragment) or an Activity or FragmentActivity subclass.
     */
    public void showForResult(BasicDialogListener listener, int resultCode, String tag) {
        // With null extras the listener receives no extras Bundle from this call.
        showForResult(listener, resultCode, tag, null);
    }

    /**
     * Shows the dialog and sends the result to the listener's <code>onDialogResult()</code> method.  Note that your listener must either be a Fragment (whether
     * android.app.Fragment or android.support.v4.app.Fragment) or an Activity or FragmentActivity subclass.
     */
    public void showForResult(BasicDialogListener listener, int resultCode, String tag, Bundle extras) {
        // Nothing is stored for null extras.
        if (extras != null) {
            args.putBundle(ARG_EXTRAS, extras);
        }

        // Order matters: FragmentActivity is tested before Activity because it extends Activity
        // and would otherwise get a platform fragment instead of a support-v4 one. A null listener
        // fails every instanceof test and ends in the exception below.
        if (listener instanceof Fragment) {
            BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
            basicDialogFragment.setArguments(args);

            Fragment targetFragment = (Fragment)listener;
            // The target fragment and resultCode travel through setTargetFragment, so onDismiss
            // gets them back from getTargetFragment and getTargetRequestCode; resultCode comes
            // back to the listener as requestCode.
            basicDialogFragment.getArguments().putBoolean(BasicDialogBuilder.ARG_SEND_RESULT_TO_FRAGMENT, true);
            basicDialogFragment.setTargetFragment(targetFragment, resultCode);
            basicDialogFragment.show(targetFragment.getFragmentManager(), tag);

        } else if (listener instanceof android.support.v4.app.Fragment) {
            BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
            basicDialogFragment.setArguments(args);

            android.support.v4.app.Fragment targetFragment = (android.support.v4.app.Fragment)listener;
            basicDialogFragment.getArguments().putBoolean(BasicDialogBuilder.ARG_SEND_RESULT_TO_FRAGMENT, true);
            basicDialogFragment.setTargetFragment(targetFragment, resultCode);
            basicDialogFragment.show(targetFragment.getFragmentManager(), tag);

        } else if (listener instanceof FragmentActivity) {
            BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
            basicDialogFragment.setArguments(args);

            FragmentActivity activity = (FragmentActivity)listener;
            // An activity cannot be a target fragment, so the request code is kept in the
            // arguments instead, and the helper casts getActivity() to the listener.
            basicDialogFragment.getArguments().putBoolean(BasicDialogBuilder.ARG_SEND_RESULT_TO_ACTIVITY, true);
            basicDialogFragment.getArguments().putInt(BasicDialogBuilder.ARG_RESULT_ACTIVITY_REQUEST_CODE, resultCode);
            basicDialogFragment.show(activity.getSupportFragmentManager(), tag);

        } else if (listener instanceof Activity) {
            BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
            basicDialogFragment.setArguments(args);

            Activity activity = (Activity)listener;
            basicDialogFragment.getArguments().putBoolean(BasicDialogBuilder.ARG_SEND_RESULT_TO_ACTIVITY, true);
            basicDialogFragment.getArguments().putInt(BasicDialogBuilder.ARG_RESULT_ACTIVITY_REQUEST_CODE, resultCode);
            basicDialogFragment.show(activity.getFragmentManager(), tag);

        } else {
            // Also reached for a listener that is neither a fragment nor an activity, since the
            // result could not be routed.
            throw new IllegalArgumentException("listener must be either a Fragment or an Activity");
        }
    }

    // INNER CLASSES **********************************************************
    
    public static interface BasicDialogFragmentFactory {
        /**
         * The show overload or the listener type decides which of the two factory methods is
         * called.
         */
        BasicDialogFragment create();

        BasicDialogFragmentSupportV4 createSupportV4();
    }

    /***
     * Ignores repeat calls to {@link #show(FragmentManager, String)} that use the same tag.
     */
    public static class BasicDialogFragment extends android.app.DialogFragment {
        /**
         * Each fragment has its own helper, which holds this fragment's dialog and the button
         * pressed in it.
         */
        private final BasicDialogFragmentHelper helper = new BasicDialogFragmentHelper();

        @Override
        public void show(FragmentManager manager, String tag) {
            // For example, with a fragment tagged "err" already in the manager, a second show with
            // "err" only logs a warning.
            if (manager.findFragmentByTag(tag) != null) {
                logger.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
            } else {
                super.show(manager, tag);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The fragment's own cancelable flag is what governs cancelling with the back key, so
            // it is set here from the same default of true that the helper uses.
            setCancelable(getArguments().getBoolean(ARG_CANCELABLE, true));
            return helper.onCreateDialog(savedInstanceState, getActivity(), getArguments());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The base dismissal runs first; then the helper reports the result and may finish the
            // activity.
            super.onDismiss(dialog);
            helper.onDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
        }
    }

    /***
     * Ignores repeat calls to show() that use the same tag.
     */
    public static class BasicDialogFragmentSupportV4 extends DialogFragment {
        private final BasicDialogFragmentHelper helper = new BasicDialogFragmentHelper();

        @Override
        public void show(android.support.v4.app.FragmentManager manager, String tag) {
            if (manager.findFragmentByTag(tag) != null) {
                logger.warn("Ignoring call to show dialog because a fragment with tag {} already exists", tag);
            } else {
                super.show(manager, tag);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(getArguments().getBoolean(ARG_CANCELABLE, true));
            return helper.onCreateDialog(savedInstanceState, getActivity(), getArguments());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            helper.onDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
        }
    }

    /**
     * Builds the dialog from the argument Bundle and turns button clicks into a which code that is
     * reported at dismissal.
     */
    private static class BasicDialogFragmentHelper implements DialogInterface.OnClickListener, View.OnClickListener {

        /**
         * Starts as BUTTON_NEGATIVE, so a dismissal with no button press, such as back or a touch
         * outside, reports the negative button.
         */
        private int which = DialogInterface.BUTTON_NEGATIVE;
        /**
         * Kept because View.OnClickListener receives no DialogInterface, so onClick(View) needs
         * this reference to dismiss.
         */
        private Dialog mDialog;

        public Dialog onCreateDialog(Bundle savedInstanceState, Context context, Bundle args) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            // The layout is set as the builder's custom view, so its ok_button and cancel_button
            // carry the dialog's buttons, not AlertDialog's own.
            View rootView = View.inflate(context, R.layout.custom_alert_dialog_basic, null);
            TextView title = (TextView)rootView.findViewById(R.id.title);
            TextView message = (TextView)rootView.findViewById(R.id.message);
            Button cancel_button = (Button)rootView.findViewById(R.id.cancel_button);
            Button ok_button = (Button)rootView.findViewById(R.id.ok_button);
            builder.setView(rootView);

            // A missing key reads as 0, so the text branch runs and shows the title text, or an
            // empty title when none was set.
            int titleId = args.getInt(ARG_TITLE_ID);
            if (titleId != 0) {
                title.setText(titleId);
            } else {
                title.setText(args.getCharSequence(ARG_TITLE));
            }

            int messageId = args.getInt(ARG_MESSAGE_ID);
            if (messageId != 0) {
                // Format args count only when a resource id is set; for example a string "%1$s
                // failed" with args {"Upload"} gives "Upload failed".
                Object[] messageArgs = (Object[])args.getSerializable(ARG_MESSAGE_ARGS);
                String messageText;
                if (messageArgs != null) {
                    messageText = context.getString(messageId, messageArgs);
                } else {
                    messageText = context.getString(messageId);                
                }
                message.setText(messageText);
            } else {
                message.setText(args.getCharSequence(ARG_MESSAGE));
            }

            // The selected state and the shared click listener are applied only to a button that
            // has a label.
            int positiveButtonId = args.getInt(ARG_POSITIVE_BUTTON_ID);
            if (positiveButtonId != 0) {
                ok_button.setText(positiveButtonId);
                ok_button.setSelected(true);
                ok_button.setOnClickListener(this);
            } else {
            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                lp.weight = 1.0f;
                cancel_button.setLayoutParams(lp);
            }

            // Mirrors the positive case: with no negative id the ok button gets fill-parent size
            // with weight 1 instead.
            int negativeButtonId = args.getInt(ARG_NEGATIVE_BUTTON_ID);
            if (negativeButtonId != 0) {
                cancel_button.setText(negativeButtonId);
                cancel_button.setSelected(true);
                cancel_button.setOnClickListener(this);
            } else {
            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                lp.weight = 1.0f;
                ok_button.setLayoutParams(lp);
            }
            
            // The ok button asks for focus even when no positive id was set.
            ok_button.requestFocus();

            // neutral button is ignored in this helper

            builder.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
            // Must be assigned before any button click, since onClick(View) dismisses through it.
            mDialog = builder.create();
            // A missing key reads false, so touches outside do not cancel unless
            // setCanceledOnTouchOutside(true) was called.
            mDialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE));
            return mDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            this.which = which;
            dialog.dismiss();
        }

        /**
         * Without an activity nothing happens, neither the listener call nor the finish.
         */
        public void onDismiss(DialogInterface dialog, Bundle args, Object targetFragment, int targetRequestCode, Activity activity) {
            if (activity == null) {
                logger.warn("activity is null when dismissing dialog {}", dialog);
            } else {
                BasicDialogListener listener = null;
                int requestCode = 0;

                // showForResult sets at most one flag per call, so at most one branch applies;
                // neither applies after a plain show.
                if (args.getBoolean(BasicDialogBuilder.ARG_SEND_RESULT_TO_FRAGMENT)) {
                    if (targetFragment == null) {
                        logger.warn("targetFragment is null when dismissing dialog {}", dialog);
                        return;
                    }
                    // The cast holds for targets set by showForResult, which only ever targets the
                    // listener itself.
                    listener = (BasicDialogListener)targetFragment;
                    requestCode = targetRequestCode;

                } else if (args.getBoolean(BasicDialogBuilder.ARG_SEND_RESULT_TO_ACTIVITY)) {
                    // The cast holds when showForResult was given an activity listener, since the
                    // dialog is shown in that activity's fragment manager.
                    listener = (BasicDialogListener)activity;
                    requestCode = args.getInt(BasicDialogBuilder.ARG_RESULT_ACTIVITY_REQUEST_CODE);
                }

                // Null after a plain show, so only the finish step below can run.
                if (listener != null) {
                    listener.onDialogResult(requestCode, which, args.getBundle(BasicDialogBuilder.ARG_EXTRAS));
                }

                // Runs after the listener call, so the listener sees the result before the
                // activity is finished.
                if (args.getBoolean(BasicDialogBuilder.ARG_FINISH_ACTIVITY_ON_DISMISS)) {
                    activity.setResult(args.getInt(BasicDialogBuilder.ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE));
                    activity.finish();
                }
            }
        }

		@Override
		public void onClick(View view) {
			// The cancel button maps to BUTTON_NEGATIVE, the ok button to BUTTON_POSITIVE and any
			// other view to BUTTON_NEUTRAL; the dismiss below then leads to onDismiss, which
			// reports that value.
			if (view.getId() == R.id.cancel_button) {
				which = DialogInterface.BUTTON_NEGATIVE;
			} else if (view.getId() == R.id.ok_button) {
				which = DialogInterface.BUTTON_POSITIVE;
			} else {
				which = DialogInterface.BUTTON_NEUTRAL;
			}
			mDialog.dismiss();
		}
    }
}
