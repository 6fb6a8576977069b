/*
 * Collects a PIN for a presentation chosen on another screen and hands off to PresenterActivity.
 * onCreate wires up the PIN field and the show-PIN checkbox, then reads the base channel name and
 * content description JSON from the starting intent's extras into fields. When the user confirms a
 * non-empty PIN from the keyboard, the editor listener hides the keyboard. If a channel name was
 * found, it starts PresenterActivity with the channel name, description and PIN as extras, then
 * finishes itself; without a channel name it only finishes. The title and source labels are
 * rebuilt from the stored description on every resume and on every handled configuration change.
 */
package com.samsung.allshare.presenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.ResourceIds;

/**
 * Uses the filtered-string and content-description helpers inherited from PresenterBaseActivity.
 */
public class PresentationJoinerActivity extends PresenterBaseActivity {

    private final static String logTag = LogTags.tagFor(PresentationJoinerActivity.class);

    private TextView titleTextView;
    private TextView sourceTextView;
    private EditText pinEditText;
    private CheckBox showPinCheckBox;
    /**
     * Null when the start intent lacked the channel extra; the editor listener then finishes
     * instead of starting the presenter.
     */
    private String baseChannelName;
    /**
     * Raw JSON passed unchanged to PresenterActivity and parsed here only for display in
     * updateViews; may be null.
     */
    private String contentDescriptionJson;
    private String fileName;
    private String fileHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app title goes through getFilteredString before display, as the other resource
        // strings in this activity do.
        setTitle(getFilteredString(getString(ResourceIds.strings.appTitle)));
        ActivityHelper.setUpTheme(this, false, false);
        getWindow().setBackgroundDrawable(getResources().getDrawable(ResourceIds.colors.backgroundColor));
        setContentView(ResourceIds.layouts.joinerLayout);
        titleTextView = (TextView) findViewById(ResourceIds.ids.titleView);
        sourceTextView = (TextView) findViewById(ResourceIds.ids.sourceView);

        pinEditText = (EditText) findViewById(ResourceIds.ids.pinEditText);
        // Returns true to consume the action. Example: Enter pressed with "1234" starts the
        // presenter and returns true; another action with "1234" returns false so default handling
        // runs; any action on an empty field is consumed and does nothing.
        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean messageHandled = true;

                Editable pinEditable = pinEditText.getText();
                if (pinEditable != null) {
                    String pin = pinEditable.toString();
                    if (pin != null && !pin.isEmpty()) {
                        // After a valid PIN has been entered, let the keyboard to close.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                            // When PIN has been entered successfully, hide keyboard.
                            InputMethodManager im = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            im.hideSoftInputFromWindow(pinEditText.getWindowToken(), 0);

                            // Start up the presenter activity.
                            if (baseChannelName == null) {
                                Log.w(logTag, "No base channel name was set. Finishing.");
                                // With no channel there is nothing to join, so the activity closes
                                // rather than starting PresenterActivity without that extra.
                                finish();
                            } else {
                                Intent intent = new Intent(PresentationJoinerActivity.this, PresenterActivity.class);
                                Bundle bundle = new Bundle();
                                // These are the same key strings PresentationSearchActivity writes
                                // and onCreate below reads.
                                bundle.putString("com.samsung.allshare.presenter.INTENT_EXTRA_BASE_CHANNEL_NAME_KEY", baseChannelName);
                                bundle.putString("com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY", contentDescriptionJson);

                                // The text is read a second time here; since the outer check
                                // already required a non-empty PIN, the PIN extra is added on this
                                // path.
                                Editable pinEditable2 = pinEditText.getText();
                                if (pinEditable2 != null) {
                                    String pin2 = pinEditable2.toString();

                                    // If the PIN wasn't empty, pass it to the presenter via the startActivity call.
                                    if (pin2 != null && !pin2.isEmpty()) {
                                        AppLog.log(logTag, "A PIN for the presentation was set. Providing to presenter activity via intent.");
                                        bundle.putString("com.samsung.allshare.presenter.INTENT_EXTRA_PIN_STRING_KEY", pin2);
                                    }
                                }

                                intent.putExtras(bundle);
                                startActivity(intent);
                                // Finishing after the start drops this screen from the back stack,
                                // so Back from the presenter does not return to the PIN prompt.
                                finish();
                            }
                        } else {
                            // Other actions on a non-empty PIN, such as an Enter key-up or
                            // IME_ACTION_NEXT, return false so the system handles them.
                            messageHandled = false;
                        }
                    }
                }

                return messageHandled;
            }
        });
        showPinCheckBox = (CheckBox) findViewById(ResourceIds.ids.showPinCheckBox);
        // The checkbox may be absent from the layout; the field then keeps whatever transformation
        // the layout gives it.
        if (showPinCheckBox != null) {
            showPinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Caret and selection are saved first and restored after the swap, so toggling
                    // visibility does not move the cursor.
                    int start = pinEditText.getSelectionStart();
                    int end = pinEditText.getSelectionEnd();
                    if (isChecked) {
                        // A null transformation shows the PIN as plain text; checked means show.
                        pinEditText.setTransformationMethod(null);
                    } else {
                        pinEditText.setTransformationMethod(new PasswordTransformationMethod());
                    }
                    pinEditText.setSelection(start, end);
                }
            });
        }

        // Reset before parsing so a missing intent or missing extras leave it null, which the
        // editor listener checks.
        baseChannelName = null;
        Intent startIntent = getIntent();
        if (null == startIntent) {
            Log.w(logTag, "Intent is null. Could not determine base channel name to join.");
        } else {
            Bundle bundle = startIntent.getExtras();
            if (null == bundle) {
                Log.w(logTag, "Intent.extras is null. Could not determine base channel name to join.");
            } else {
                // Either value may come back null; each miss is only logged, and the activity
                // stays open.
                baseChannelName = bundle.getString("com.samsung.allshare.presenter.INTENT_EXTRA_BASE_CHANNEL_NAME_KEY");
                contentDescriptionJson = bundle.getString("com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY");
                if (null == baseChannelName) {
                    Log.w(logTag, "Base channel name was not populated in intent. Could not determine base channel name to join.");
                }
                if (null == contentDescriptionJson) {
                    Log.w(logTag, "Content description was not populated in intent");
                }
                if (null == fileName) {
                    Log.w(logTag, "Filename was not populated in intent");
                }
                if (null == fileHash) {
                    Log.w(logTag, "File hash was not populated in intent");
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent; the channel and description fields keep the values read
        // in onCreate.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Labels are refilled on every resume from contentDescriptionJson.
        updateViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs instead of recreation for the changes this activity declares it handles, so the
        // localized title, labels and PIN caption are reapplied by hand.
        AppLog.log(logTag, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        setTitle(getFilteredString(getString(ResourceIds.strings.appTitle)));
        updateViews();
        TextView pinLabelTextView = (TextView) findViewById(ResourceIds.ids.pinLabel);
        pinLabelTextView.setText(getFilteredString(getString(ResourceIds.strings.pinLabelText)));
    }

    /**
     * Both labels come from the same stored JSON through base-class helpers; a null description is
     * passed straight through to them.
     */
    private void updateViews() {
        String readablePresentationTitle = getReadablePresentationTitleFromContentDescriptionJson(contentDescriptionJson);
        titleTextView.setText(readablePresentationTitle);
        String readableSourceDescription = getReadableSourceDescriptionFromContentDescriptionJson(contentDescriptionJson);
        sourceTextView.setText(readableSourceDescription);
    }

}
