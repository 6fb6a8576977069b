/*
 * Shows a PIN-entry screen that leads to the presentation activity, or a fallback screen when no
 * presentation can be started. On create and on each new intent, handleIntent asks a
 * PresentationIntentResolver for the intent of the next activity. If it gets one, it builds the
 * PIN form. Confirming a non-empty PIN stores the PIN in that intent, starts the activity and
 * finishes this one. If it gets none, it inspects the shared stream URIs and shows either the
 * unsupported-source dialog or the no-presentation screen. Lifecycle events are passed on to a
 * WelcomeDialogController, and the base class supplies string filtering, the private action names
 * and the tablet check.
 */
package com.samsung.allshare.presenter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.allshare.common.welcome.WelcomeDialogController;
import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.ResourceIds;

import java.util.Iterator;

public class PresentationStarterActivity extends PresenterBaseActivity {
    static final String logTag = LogTags.tagFor(PresentationStarterActivity.class);
    /**
     * pinEditText and statusText are assigned only when a next intent resolves. showFallbackScreen
     * sets pinEditText back to null, so code that reads these fields has to check the resolved
     * state first, as onConfigurationChanged does.
     */
    private CheckBox showPinCheckBox;
    EditText pinEditText;
    TextView statusText;

    /**
     * Receives onCreate, onAttachFragment, onResume, onSaveInstanceState and onDestroy from this
     * activity, and is set to null after onDestroy. No callback may reach it after that point.
     */
    private WelcomeDialogController lifecycleDelegate = new WelcomeDialogController(this);
    /**
     * Replaced on every handleIntent. onConfigurationChanged and updateNoticeText call its
     * isResolved(), and onCreate creates it before either of them can run.
     */
    private PresentationIntentResolver intentResolver;
    /**
     * Intent of the activity that receives the PIN. A null value means no presentation was
     * resolved from the incoming intent.
     */
    Intent nextIntent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lifecycleDelegate.onCreate(savedInstanceState);
        // Resource strings are read after super.onCreate, so the base class has already applied
        // any locale override to the resources.
        setTitle(getFilteredString(getString(ResourceIds.string.presentation_starter_title)));
        getWindow().setBackgroundDrawable(getResources().getDrawable(ResourceIds.color.window_background));
        ActivityHelper.configure(this, false, false);
        handleIntent(getIntent());
    }

    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        this.lifecycleDelegate.onAttachFragment(fragment);
    }

    /**
     * setIntent must come first because the fallback branch of handleIntent reads getIntent()
     * rather than its parameter. Without it, the stream extras of the previous intent would be
     * checked.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Cleared before resolving so that if the resolver throws, no intent from an earlier call
        // is left behind.
        this.nextIntent = null;
        this.intentResolver = new PresentationIntentResolver(this, intent);
        this.nextIntent = this.intentResolver.resolveNextIntent(this);
        if (this.nextIntent != null) {
            setContentView(ResourceIds.layout.presentation_starter);
            this.statusText = (TextView) findViewById(ResourceIds.id.status_text);
            this.pinEditText = (EditText) findViewById(ResourceIds.id.pin_edit_text);
            this.pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Starts as true, so when the field is null or empty even confirm keys are
                    // consumed and nothing happens. Only a non-empty PIN combined with a
                    // non-confirm action returns false and lets the framework handle the event.
                    boolean handled = true;
                    Editable text = PresentationStarterActivity.this.pinEditText.getText();
                    if (text != null) {
                        String pin = text.toString();
                        if (!(pin == null || pin.isEmpty())) {
                            // 6 = IME_ACTION_DONE, 2 = IME_ACTION_GO, 66 = KEYCODE_ENTER
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                PresentationStarterActivity.this.hideSoftKeyboard();
                                if (PresentationStarterActivity.this.nextIntent == null) {
                                    Log.w(PresentationStarterActivity.logTag, "Content descriptor provided a null intent for next activity. Ignoring.");
                                } else {
                                    // The text is read again after the keyboard is hidden, and
                                    // only a non-empty PIN is attached. The next activity is
                                    // started even if that second read yields nothing.
                                    text = PresentationStarterActivity.this.pinEditText.getText();
                                    if (text != null) {
                                        pin = text.toString();
                                        if (!(pin == null || pin.isEmpty())) {
                                            AppLog.debug(PresentationStarterActivity.logTag, "A PIN for the presentation was set. Providing to next activity via intent.");
                                            PresentationStarterActivity.this.nextIntent.putExtra("com.samsung.allshare.presenter.INTENT_EXTRA_PIN_STRING_KEY", pin);
                                        }
                                    }
                                    PresentationStarterActivity.this.startActivity(PresentationStarterActivity.this.nextIntent);
                                    // Finishing removes this screen from the back stack, so
                                    // pressing back from the presentation does not return to the
                                    // PIN form.
                                    PresentationStarterActivity.this.finish();
                                }
                            } else {
                                handled = false;
                            }
                        }
                    }
                    return handled;
                }
            });
            this.pinEditText.addTextChangedListener(new TextWatcher() {
                public final void afterTextChanged(Editable s) {
                }

                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Any non-empty input shows the minimum-length message formatted with 6, whatever
                // the current length. For example, typing "1" or "1234567" gives the same text.
                // Clearing the field restores the PIN prompt.
                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        String confirmPinString = String.format(PresenterBaseActivity.getFilteredString(PresentationStarterActivity.this.getString(ResourceIds.string.pin_min_length_format)), new Object[]{Integer.valueOf(6)});
                        PresentationStarterActivity.this.statusText.setText(confirmPinString);
                        return;
                    }
                    PresentationStarterActivity.this.statusText.setText(PresenterBaseActivity.getFilteredString(PresentationStarterActivity.this.getString(ResourceIds.string.pin_prompt)));
                }
            });
            this.showPinCheckBox = (CheckBox) findViewById(ResourceIds.id.show_pin_check_box);
            if (this.showPinCheckBox != null) {
                this.showPinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The selection is read before changing the transformation and applied
                        // again afterwards, so the cursor or highlighted range stays where the
                        // user left it.
                        int start = PresentationStarterActivity.this.pinEditText.getSelectionStart();
                        int end = PresentationStarterActivity.this.pinEditText.getSelectionEnd();
                        if (isChecked) {
                            // A null transformation shows the PIN as plain text. Unchecking the
                            // box masks it again with password dots.
                            PresentationStarterActivity.this.pinEditText.setTransformationMethod(null);
                        } else {
                            PresentationStarterActivity.this.pinEditText.setTransformationMethod(new PasswordTransformationMethod());
                        }
                        PresentationStarterActivity.this.pinEditText.setSelection(start, end);
                    }
                });
            }
        } else {
            // The source checks run only when the intent carries EXTRA_STREAM as a single
            // parcelable or as a list. Every other unresolved intent falls through to dialog id 1.
            if (getIntent().getExtras() != null && (getIntent().getExtras().getParcelable("android.intent.extra.STREAM") != null || getIntent().getExtras().getParcelableArrayList("android.intent.extra.STREAM") != null)) {
                String action = getIntent().getAction();
                // Files coming from Picasa cannot be shared
                if (action.equals(PRIVATE_INTENT_NAME) || action.equals("android.intent.action.SEND")) {
                    Uri uri = (Uri) getIntent().getExtras().getParcelable("android.intent.extra.STREAM");
                    String path = uri.getPath();
                    if (path.startsWith("/picasa")) {
                        showFallbackScreen(2);
                        return;
                    }
                }
                // For multiple sends, one matching URI anywhere in the list is enough to show
                // dialog 2. The list is read from the parameter, which after onNewIntent is the
                // same object as getIntent().
                if (action.equals(PRIVATE_INTENT_MULTPLE_NAME) || action.equals("android.intent.action.SEND_MULTIPLE")) {
                    Iterator it = intent.getParcelableArrayListExtra("android.intent.extra.STREAM").iterator();
                    while (it.hasNext()) {
                        if (((Uri) it.next()).getPath().startsWith("/picasa")) {
                            showFallbackScreen(2);
                            return;
                        }
                    }
                }
            }
            showFallbackScreen(1);
        }
    }

    /**
     * On tablets the status text uses one line in landscape and two in portrait. The title, the
     * notice text and the status text are then read from resources again, because the base class
     * has just reapplied the locale override.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.debug(logTag, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        if (ActivityHelper.isTablet(this)) {
            if (this.statusText != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.statusText.setLines(1);
            } else if (this.statusText != null && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.statusText.setLines(2);
            }
        }
        setTitle(getFilteredString(getString(ResourceIds.string.presentation_starter_title)));
        updateNoticeText();
        // Repeats the text watcher's rule: the prompt when the field is empty, and the
        // minimum-length message when it holds any text.
        if (this.intentResolver.isResolved()) {
            TextView textView = (TextView) findViewById(ResourceIds.id.status_text);
            textView.setText(getFilteredString(getString(ResourceIds.string.pin_prompt)));
            if (this.pinEditText.getText().length() > 0) {
                String confirmPinString = String.format(getFilteredString(getString(ResourceIds.string.pin_min_length_format)), new Object[]{Integer.valueOf(6)});
                textView.setText(confirmPinString);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        this.lifecycleDelegate.onResume();
        // Has an effect only when no presentation was resolved. In that case it fills the notice
        // view and hides the keyboard.
        updateNoticeText();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.lifecycleDelegate.onSaveInstanceState(outState);
    }

    protected void onDestroy() {
        super.onDestroy();
        this.lifecycleDelegate.onDestroy();
        this.lifecycleDelegate = null;
    }

    /**
     * Dialog ids 1 and 2 match the cases in onCreateDialog. Tablets, and any case with id 2, get a
     * black full-screen view plus the dialog. Phones with id 1 get the unavailable layout instead.
     * For example, a phone sharing an unsupported URI sees dialog 2, while a phone with nothing to
     * present sees the layout.
     */
    private void showFallbackScreen(int dialogId) {
        if (ActivityHelper.isTablet(this) || dialogId == 2) {
            View view = new View(this);
            view.setBackgroundResource(android.R.color.black);
            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showDialog(dialogId);
        } else {
            setContentView(ResourceIds.layout.presentation_unavailable);
        }
        this.pinEditText = null;
    }

    /**
     * Hides the keyboard of the focused view, if any. It then sets the window input mode to
     * always-hidden so the keyboard does not reappear when the window regains focus.
     */
    final void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        View v = getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void updateNoticeText() {
        if (!this.intentResolver.isResolved()) {
            // The title and message are joined with a blank line between them. The null check on
            // the view covers layouts without a notice_text view, such as the black view used
            // behind dialogs.
            String noticeText = String.format("%s\n\n%s", new Object[]{getFilteredString(getString(ResourceIds.string.no_presentation_title)), getFilteredString(getString(ResourceIds.string.no_presentation_message))});
            TextView tv = (TextView) findViewById(ResourceIds.id.notice_text);
            if (tv != null) {
                tv.setText(noticeText);
            }
            hideSoftKeyboard();
        }
    }

    /**
     * Both dialogs are non-cancelable, so the OK button, which finishes the activity, is the only
     * way out. Ids other than 1 and 2 go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 1:
                builder.setTitle(ResourceIds.string.no_presentation_title);
                builder.setIcon(ResourceIds.drawable.dialog_icon);
                builder.setMessage(ResourceIds.string.no_presentation_message);
                builder.setCancelable(false);
                builder.setPositiveButton(ResourceIds.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        PresentationStarterActivity.this.finish();
                    }
                });
                dialog = builder.create();
                break;
            case 2:
                builder.setTitle(ResourceIds.string.unsupported_source_title);
                builder.setIcon(ResourceIds.drawable.dialog_icon);
                // This message is a literal rather than a resource, so it is neither localized nor
                // passed through getFilteredString, unlike the title.
                builder.setMessage("Files from this source can not be shared via Group Cast");
                builder.setCancelable(false);
                builder.setPositiveButton(ResourceIds.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        PresentationStarterActivity.this.finish();
                    }
                });
                dialog = builder.create();
                break;
        }
        if (dialog == null) {
            return super.onCreateDialog(id);
        }
        return dialog;
    }
}
