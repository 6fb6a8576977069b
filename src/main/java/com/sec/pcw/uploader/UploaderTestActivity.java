/*
 * Test screen for the uploader. Its buttons start and stop UploaderService with a command extra,
 * broadcast an account signout, and show or clear the uploader log. Three check boxes broadcast
 * changed upload settings. refreshSettings loads the UploaderSetting preferences into the check
 * boxes. It runs in onCreate, again in onResume and one second after signout, so the screen picks
 * up values written elsewhere.
 */
package com.sec.pcw.uploader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sec.pcw.R;

public class UploaderTestActivity extends Activity {
    /**
     * One instance serves as the click listener for all five buttons and as the check-change
     * listener for the three check boxes.
     */
    UploaderListener listener;
    TextView outputView;
    CheckBox uploadCheckBox;
    CheckBox wifiOnlyCheckBox;
    CheckBox videoAllowCheckBox;
    Button startButton;
    Button stopButton;
    Button signOutButton;
    Button viewButton;
    Button clearButton;
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sva_uploader_layout);

        this.listener = new UploaderListener();
        this.uploadCheckBox = (CheckBox) findViewById(R.id.cbsvaUpload);
        this.wifiOnlyCheckBox = (CheckBox) findViewById(R.id.cbsvaWifionly);
        this.videoAllowCheckBox = (CheckBox) findViewById(R.id.cbsvaVideoAllow);
        this.startButton = (Button) findViewById(R.id.btnsvaStart);
        this.stopButton = (Button) findViewById(R.id.btnsvaStop);
        this.signOutButton = (Button) findViewById(R.id.btnsvaSignout);
        this.outputView = (TextView) findViewById(R.id.tvsvaview);
        this.viewButton = (Button) findViewById(R.id.btnsvaView);
        this.clearButton = (Button) findViewById(R.id.btnsvaClear);

        // The check boxes get their listener in refreshSettings, not here.
        startButton.setOnClickListener(listener);
        stopButton.setOnClickListener(listener);
        signOutButton.setOnClickListener(listener);
        viewButton.setOnClickListener(listener);
        clearButton.setOnClickListener(listener);

        refreshSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
    }

    final class UploaderListener implements
                    View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnsvaStart:
                {
                    Intent intent = new Intent(getBaseContext(),	UploaderService.class);
                    intent.putExtra("command", 1);
                    getBaseContext().startService(intent);
                }
                break;
                case R.id.btnsvaStop:
                {
                    Intent intent = new Intent(getBaseContext(),	UploaderService.class);
                    intent.putExtra("command", 2);
                    getBaseContext().stopService(intent);
                }
                break;
                case R.id.btnsvaSignout:
                {
                    // simulate SA signout.
                    Intent intent = new Intent();
                    intent.setAction("osp.signin.SAMSUNG_ACCOUNT_SIGNOUT");
                    sendBroadcast(intent);
                    // update uploader setting fields on the UI
                    v.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            refreshSettings();
                        }
                    }, 1000);
                }
                break;
                case R.id.btnsvaView:
                {
                    // Replaces the view's text with the current logs; Clear only empties the view.
                    outputView.setText(UploaderLog.getLogs());
                }
                break;
                case R.id.btnsvaClear:
                {
                    outputView.setText("");
                }
                break;
            }
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
            // Each box maps to one extra key carrying ON or OFF. An unknown id still sends the
            // broadcast, with no extra.
            int id = buttonView.getId();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.CAMERAUPLOAD_SETTING_STORED");

            // For example, unchecking the wifi-only box sends the action with wifionly set to OFF.
            String on = "OFF";
            if ( isChecked )
            {
                on = "ON";
            }
            // Send the broadcast
            switch (id) {
                case R.id.cbsvaUpload:
                    intent.putExtra("upload", on);
                    break;
                case R.id.cbsvaWifionly:
                    intent.putExtra("wifionly", on);
                    break;
                case R.id.cbsvaVideoAllow:
                    intent.putExtra("videoallow", on);
                    break;
            }
            sendBroadcast(intent);
        }
    }

    private void refreshSettings() {

        // detach listeners so syncing the check boxes sends no broadcasts
        uploadCheckBox.setOnCheckedChangeListener(null);
        wifiOnlyCheckBox.setOnCheckedChangeListener(null);
        videoAllowCheckBox.setOnCheckedChangeListener(null);

        SharedPreferences sharedPrefs = getBaseContext().getSharedPreferences("UploaderSetting",
                Activity.MODE_PRIVATE);

        // Defaults apply when a key is missing: wifi-only on, video off.
        boolean wifionly = sharedPrefs.getBoolean("wifionly", true);
        boolean videoallow = sharedPrefs.getBoolean("videoallow", false);
        // upload is stored as an int, and the box is checked only for 0; the default 2 and any
        // other value leave it unchecked.
        int upload = sharedPrefs.getInt("upload", 2);

        uploadCheckBox.setChecked(upload == 0);
        wifiOnlyCheckBox.setChecked(wifionly);
        videoAllowCheckBox.setChecked(videoallow);

        // The listeners are attached only here, so the boxes report changes only after the first
        // refresh in onCreate has run.
        uploadCheckBox.setOnCheckedChangeListener(listener);
        wifiOnlyCheckBox.setOnCheckedChangeListener(listener);
        videoAllowCheckBox.setOnCheckedChangeListener(listener);
    }
}
