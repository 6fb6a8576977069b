/*
 * Collects alert-dialog settings into one Bundle through chained setters, then hands that Bundle
 * as arguments to a platform or support-library DialogFragment made by a replaceable factory. Both
 * fragment classes delegate to a private helper. The helper rebuilds an AlertDialog from the
 * arguments in onCreateDialog. On dismiss, it reports the last pressed button to a listener
 * fragment or activity and can finish the activity. Setters may be called in any order before show
 * or showForResult, because values are read back only when the fragment creates its dialog.
 */
package com.sec.pcw;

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
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasicDialogBuilder {
    public static final String TAG = "mfl_eos_" + BasicDialogBuilder.class.getSimpleName();
    /**
     * Single argument Bundle written by every setter and passed to each fragment created by show
     * or showForResult; its keys are the ARG_ constants below.
     */
    private final Bundle args;
    /**
     * The default factory returns plain fragment instances; setBasicDialogFragmentFactory can swap
     * it, for example to supply subclasses.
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

    /**
     * Keys read back by BasicDialogFragmentHelper; the *_ID keys hold resource ids, where 0
     * (Bundle.getInt's default) means the item is absent.
     */
    final static String ARG_TITLE = "ARG_TITLE";
    final static String ARG_TITLE_ID = "ARG_TITLE_ID";
    final static String ARG_MESSAGE_ID = "ARG_MESSAGE_ID";
    final static String ARG_MESSAGE = "ARG_MESSAGE";
    final static String ARG_MESSAGE_ARGS = "ARG_MESSAGE_ARGS";
    final static String ARG_POSITIVE_BUTTON_ID = "ARG_POSITIVE_BUTTON_ID";
    final static String ARG_NEGATIVE_BUTTON_ID = "ARG_NEGATIVE_BUTTON_ID";
    final static String ARG_NEUTRAL_BUTTON_ID = "ARG_NEUTRAL_BUTTON_ID";
    final static String ARG_CUSTOM_VIEW_ID = "ARG_CUSTOM_VIEW_ID";
    /**
     * showForResult sets one of these per call to choose where onDismiss sends the result; with
     * neither set, the dismissal notifies no listener.
     */
    final static String ARG_SEND_RESULT_TO_FRAGMENT = "ARG_SEND_RESULT_TO_FRAGMENT";
    final static String ARG_SEND_RESULT_TO_ACTIVITY = "ARG_SEND_RESULT_TO_ACTIVITY";
    final static String ARG_RESULT_ACTIVITY_REQUEST_CODE = "ARG_RESULT_ACTIVITY_REQUEST_CODE";
    final static String ARG_EXTRAS = "ARG_EXTRAS";
    final static String ARG_FINISH_ACTIVITY_ON_DISMISS = "ARG_FINISH_ACTIVITY_ON_DISMISS";
    final static String ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE = "ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE";
    final static String ARG_CANCELED_ON_TOUCH_OUTSIDE = "ARG_CANCELED_ON_TOUCH_OUTSIDE";
    final static String ARG_CANCELABLE = "ARG_CANCELABLE";

    public enum DialogType { OK, OK_CANCEL, YES_NO };

    public BasicDialogBuilder() {
        args = new Bundle();
    }

    /**
     * Overwrites all three button ids, and 0 clears a button set earlier, so calling OK after
     * YES_NO leaves only the OK button.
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
        default:
            throw new IllegalArgumentException("Unregcognized dialogType " + dialogType);
        }
        return this;
    }

    public BasicDialogBuilder setCustomView(int customViewId) {
        args.putInt(ARG_CUSTOM_VIEW_ID, customViewId);
        return this;
    }

    /**
     * Storing the id drops any literal message so the bundle holds a single form; onCreateDialog
     * prefers the id whenever it is nonzero.
     */
    public BasicDialogBuilder setMessage(int messageId) {
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.remove(ARG_MESSAGE);
        return this;
    }

    /**
     * Removing the id is required: onCreateDialog uses ARG_MESSAGE_ID whenever it is nonzero, so a
     * stale id would hide this text.
     */
    public BasicDialogBuilder setMessage(CharSequence message) {
        args.putCharSequence(ARG_MESSAGE, message);
        args.remove(ARG_MESSAGE_ID);
        return this;
    }

    /**
     * Format arguments apply only to a message given by resource id, where onCreateDialog passes
     * them to Context.getString; a literal message ignores them.
     */
    public BasicDialogBuilder setMessageArgs(Object... messageArgs) {
        args.putSerializable(ARG_MESSAGE_ARGS, messageArgs);
        return this;
    }

    public BasicDialogBuilder setTitle(int titleId) {
        args.putInt(ARG_TITLE_ID, titleId);
        args.remove(ARG_TITLE);
        return this;
    }

    /**
     * Same rule as the message: a nonzero ARG_TITLE_ID wins in onCreateDialog, so setting a
     * literal title must clear it.
     */
    public BasicDialogBuilder setTitle(CharSequence title) {
        args.putCharSequence(ARG_TITLE, title);
        args.remove(ARG_TITLE_ID);
        return this;
    }

    /**
     * Button ids are string resource ids for the labels; 0 leaves that button out of the dialog.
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
     * Left unset, touching outside does not cancel, since onCreateDialog reads this key with
     * getBoolean's false default.
     */
    public BasicDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        args.putBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
        return this;
    }

    /**
     * Left unset, the dialog is cancelable, because onCreateDialog defaults this key to true.
     */
    public BasicDialogBuilder setCancelable(boolean cancelable) {
        args.putBoolean(ARG_CANCELABLE, cancelable);
        return this;
    }

    public BasicDialogBuilder setBasicDialogFragmentFactory(BasicDialogFragmentFactory basicDialogFragmentFactory) {
        this.basicDialogFragmentFactory = basicDialogFragmentFactory;
        return this;
    }

    /**
     * The result code is stored even when the flag is false, but it is only applied, through
     * Activity.setResult before finish, when the flag is true.
     */
    public BasicDialogBuilder setFinishActivityOnDismiss(boolean finishActivityOnDismiss, int resultCode) {
        args.putBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS, finishActivityOnDismiss);
        args.putInt(ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE, resultCode);
        return this;
    }

    /**
     * Plain show sets no routing flag, so the pressed button reaches no listener; if a fragment is
     * already registered under tag, the call does nothing.
     */
    public void show(FragmentManager fragmentManager, String tag) {
        BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
        basicDialogFragment.setArguments(args);
        basicDialogFragment.show(fragmentManager, tag);
    }

    public void show(android.support.v4.app.FragmentManager fragmentManager, String tag) {
        BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
        basicDialogFragment.setArguments(args);
        basicDialogFragment.show(fragmentManager, tag);
    }

    public void showForResult(BasicDialogListener listener, int requestCode, String tag) {
        showForResult(listener, requestCode, tag, null);
    }

    /**
     * Picks the fragment flavour from the listener's type and records where the result goes. A
     * fragment listener becomes the target fragment with requestCode. An activity gets the request
     * code in the arguments, since there is no target to carry it. Any other type throws
     * IllegalArgumentException.
     */
    public void showForResult(BasicDialogListener listener, int requestCode, String tag, Bundle extras) {
        if (extras != null) {
            // Extras are handed back to the listener together with the result
            args.putBundle(ARG_EXTRAS, extras);
        }

        if (listener instanceof Fragment) {
            BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
            basicDialogFragment.setArguments(args);
            Fragment targetFragment = (Fragment) listener;
            basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_FRAGMENT, true);
            basicDialogFragment.setTargetFragment(targetFragment, requestCode);
            basicDialogFragment.show(targetFragment.getFragmentManager(), tag);
        } else if (listener instanceof android.support.v4.app.Fragment) {
            BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
            basicDialogFragment.setArguments(args);
            android.support.v4.app.Fragment targetFragment = (android.support.v4.app.Fragment) listener;
            basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_FRAGMENT, true);
            basicDialogFragment.setTargetFragment(targetFragment, requestCode);
            basicDialogFragment.show(targetFragment.getFragmentManager(), tag);
        } else if (listener instanceof FragmentActivity) {
            BasicDialogFragmentSupportV4 basicDialogFragment = basicDialogFragmentFactory.createSupportV4();
            basicDialogFragment.setArguments(args);
            FragmentActivity activity = (FragmentActivity) listener;
            basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_ACTIVITY, true);
            basicDialogFragment.getArguments().putInt(ARG_RESULT_ACTIVITY_REQUEST_CODE, requestCode);
            basicDialogFragment.show(activity.getSupportFragmentManager(), tag);
        } else if (listener instanceof Activity) {
            BasicDialogFragment basicDialogFragment = basicDialogFragmentFactory.create();
            basicDialogFragment.setArguments(args);
            Activity activity = (Activity) listener;
            basicDialogFragment.getArguments().putBoolean(ARG_SEND_RESULT_TO_ACTIVITY, true);
            basicDialogFragment.getArguments().putInt(ARG_RESULT_ACTIVITY_REQUEST_CODE, requestCode);
            basicDialogFragment.show(activity.getFragmentManager(), tag);
        } else {
            throw new IllegalArgumentException("listener must be either a Fragment or an Activity");
        }
    }

    /**
     * Support-library fragment; each instance owns its own helper, so the pressed-button state
     * lives with that fragment.
     */
    public static class BasicDialogFragmentSupportV4 extends DialogFragment {
        private final BasicDialogFragmentHelper helper = new BasicDialogFragmentHelper();

        @Override
        public void show(android.support.v4.app.FragmentManager manager, String tag) {
            // Refuses to show when the manager already holds a fragment under tag, so repeated
            // calls with one tag produce a single dialog.
            if (manager.findFragmentByTag(tag) != null) {
                Log.w(TAG, "Ignoring call to show dialog because a fragment with tag" + tag + " already exists");
            } else {
                super.show(manager, tag);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return helper.onCreateDialog(savedInstanceState, getActivity(), getArguments());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Passes along the target fragment and request code set by showForResult; the helper
            // returns early when getActivity() is null.
            helper.onDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
        }
    }

    /**
     * Platform-fragment counterpart of BasicDialogFragmentSupportV4 with the same show, create and
     * dismiss behaviour.
     */
    public static class BasicDialogFragment extends android.app.DialogFragment {
        private final BasicDialogFragmentHelper helper = new BasicDialogFragmentHelper();

        @Override
        public void show(FragmentManager manager, String tag) {
            if (manager.findFragmentByTag(tag) != null) {
                Log.w(TAG, "Ignoring call to show dialog because a fragment with tag " + tag + " already exists");
            } else {
                super.show(manager, tag);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return helper.onCreateDialog(savedInstanceState, getActivity(), getArguments());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            helper.onDismiss(dialog, getArguments(), getTargetFragment(), getTargetRequestCode(), getActivity());
        }
    }

    /**
     * Lets callers substitute the fragment instances the builder shows, with one method per
     * fragment flavour.
     */
    public interface BasicDialogFragmentFactory {
        public BasicDialogFragmentSupportV4 createSupportV4();
        public BasicDialogFragment create();
    }

    /**
     * Builds the AlertDialog and remembers which button closed it; it serves as the click listener
     * for every button it adds.
     */
    private static class BasicDialogFragmentHelper implements DialogInterface.OnClickListener {
        /**
         * Starts as BUTTON_NEGATIVE, so a dismissal without a button press, such as the back key
         * or an outside touch, is reported as negative.
         */
        private int which = Dialog.BUTTON_NEGATIVE;

        public Dialog onCreateDialog(Bundle savedInstanceState, Context context, Bundle args) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            int titleId = args.getInt(ARG_TITLE_ID);
            if (titleId != 0) {
                builder.setTitle(titleId);
            } else {
                builder.setTitle(args.getCharSequence(ARG_TITLE));
            }

            int messageId = args.getInt(ARG_MESSAGE_ID);
            if (messageId != 0) {
                // Example: a messageId whose string is "Error %1$d", with messageArgs {5}, yields
                // the message "Error 5".
                final Object[] messageArgs = (Object[]) args.getSerializable(ARG_MESSAGE_ARGS);
                String message;
                if (messageArgs != null) {
                    message = context.getString(messageId, messageArgs);
                } else {
                    message = context.getString(messageId);
                }
                builder.setMessage(message);
            } else {
                builder.setMessage(args.getCharSequence(ARG_MESSAGE));
            }

            // Only nonzero ids add a button, which is how a 0 from setDialogType removes one.
            int positiveButtonId = args.getInt(ARG_POSITIVE_BUTTON_ID);
            if (positiveButtonId != 0) {
                builder.setPositiveButton(positiveButtonId, this);
            }

            int negativeButtonId = args.getInt(ARG_NEGATIVE_BUTTON_ID);
            if (negativeButtonId != 0) {
                builder.setNegativeButton(negativeButtonId, this);
            }

            int neutralButtonId = args.getInt(ARG_NEUTRAL_BUTTON_ID);
            if (neutralButtonId != 0) {
                builder.setNeutralButton(neutralButtonId, this);
            }

            builder.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
            // builder.show() displays the dialog at once and installs the alert layout, which the
            // android.R.id.custom lookup below depends on.
            Dialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE));

            int customViewId = args.getInt(ARG_CUSTOM_VIEW_ID);
            if (customViewId != 0) {
                // Inflated without a parent, then added at full width and wrap-content height to
                // the alert's custom frame.
                View customView = dialog.getLayoutInflater().inflate(customViewId, null);
                FrameLayout fl = (FrameLayout) dialog.findViewById(android.R.id.custom);
                fl.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Records the button constant (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL)
            // before dismissing, so that onDismiss reports it.
            this.which = which;
            dialog.dismiss();
        }

        public void onDismiss(DialogInterface dialog, Bundle args, Object targetFragment, int targetRequestCode, Activity activity) {
            // Runs after every dismissal, whether or not a button was pressed; without an
            // activity, nothing is reported and nothing finishes.
            if (activity == null) {
                Log.w(TAG, "activity is null when dismissing dialog:" + dialog);
                return;
            }

            BasicDialogListener listener = null;
            int requestCode = 0;
            // Fragment routing takes the request code from the target, while activity routing
            // reads it from the arguments; both casts rely on showForResult having received a
            // BasicDialogListener.
            if (args.getBoolean(ARG_SEND_RESULT_TO_FRAGMENT)) {
                if (targetFragment == null) {
                    Log.w(TAG, "targetFragment is null when dismissing dialog:" + dialog);
                    return;
                }
                listener = (BasicDialogListener) targetFragment;
                requestCode = targetRequestCode;
            } else if (args.getBoolean(ARG_SEND_RESULT_TO_ACTIVITY)) {
                listener = (BasicDialogListener) activity;
                requestCode = args.getInt(ARG_RESULT_ACTIVITY_REQUEST_CODE);
            }

            // The listener is notified before any finish, with the extras bundle, or null when
            // none were given.
            if (listener != null) {
                listener.onDialogResult(requestCode, which, args.getBundle(ARG_EXTRAS));
            }

            // Example: setFinishActivityOnDismiss(true, RESULT_CANCELED) sets that result and
            // finishes the hosting activity after the listener call.
            if (args.getBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS)) {
                activity.setResult(args.getInt(ARG_FINISH_ACTIVITY_ON_DISMISS_RESULT_CODE));
                activity.finish();
            }
        }
    }
}
