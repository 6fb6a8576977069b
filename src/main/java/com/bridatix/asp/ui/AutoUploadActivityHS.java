/*
 * Shows the auto-upload settings screen with the auto_upload_activity_hs layout and an up button,
 * or only a NoRootUserFragment dialog when MUMUtils.isOwnner returns false. Back simply finishes
 * without any save check, and a LoginActivity.RESULT_EXIT result sets RESULT_CANCELED and leaves
 * the same way.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridatix.asp.util.MUMUtils;
import com.sec.pcw.R;

public class AutoUploadActivityHS extends Activity {
    private NoRootUserFragment noRootUserFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean rooting = MUMUtils.isOwnner(AutoUploadActivityHS.this);
        if (!rooting) {
            noRootUserFragment = new NoRootUserFragment();
            noRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
        } else {
            // Title and layout are set only in this branch, so otherwise nothing but the dialog is
            // shown.
            setTitle(R.string.settings_auto_upload);
    
            setContentView(R.layout.auto_upload_activity_hs);
            
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // just destroying activity is ok.
        this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == LoginActivity.RESULT_EXIT) {
            setResult(RESULT_CANCELED);
            onBackPressed();
        }
    }
}
