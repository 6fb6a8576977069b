/*
 * Acts as a content-picker handler that turns a SlinkMediaSet from the launching intent into
 * downloaded local files returned to the caller. onCreate reads the media set and starts the SDK's
 * modal download activity for result. onActivityResult passes a successful download to sendResult,
 * which packs the local URIs into a GET_CONTENT result and finishes. A missing media set, a
 * cancelled download or an empty URI list each finish with RESULT_CANCELED.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetContentHandlerActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(GetContentHandlerActivity.class);
    private static final int DOWNLOAD_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts the download; a recreated instance has a saved state and
        // waits for the result of the download the earlier instance already launched.
        if (savedInstanceState == null) {
            SlinkMediaSet mediaSet = SlinkMediaSet.createFromIntent(getIntent());
            if (mediaSet == null) {
                logger.warn("Intent missing required extra {}", SlinkMediaSet.class.getName());
                // done, give up
                setResult(RESULT_CANCELED);
                finish();
            } else {

                Intent modalDownloadActivityIntent = SlinkFileTransferUtils.getInstance(this).createModalDownloadActivityIntent(
                        mediaSet,
                        getString(R.string.option_download),
                        null,
                        false,
                        null
                        );
                modalDownloadActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
                // The request code lets onActivityResult tell this result apart from others.
                startActivityForResult(modalDownloadActivityIntent, DOWNLOAD_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DOWNLOAD_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    sendResult(data);
                } else {
                    // no content
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            // Results for other request codes are ignored and the activity stays open.
            default:
        }
    }

    private void sendResult(Intent resultIntent) {
        SlinkFileTransferUtils fileTransferUtils = SlinkFileTransferUtils.getInstance(this);
        List<Uri> localUris = fileTransferUtils.getLocalUrisFromSuccessfulModalDownloadResult(resultIntent);
        // A successful download that still yields no local URI is reported to the caller as a
        // cancel.
        if (localUris.isEmpty()) {
            logger.warn("Expected one local uri in modal download result");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Uri uri = localUris.get(0);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // With several files, the whole list goes in both EXTRA_UID and EXTRA_STREAM, e.g.
            // three downloads give a three-element list; with one file, its URI is both the data
            // and EXTRA_UID.
            if (localUris.size() > 1) {
                ArrayList<Parcelable> uriList = new ArrayList<Parcelable>(localUris);
                intent.putExtra(Intent.EXTRA_UID, uriList);
                intent.putExtra(Intent.EXTRA_STREAM, uriList);
            } else {
                intent.putExtra(Intent.EXTRA_UID, uri);
                intent.setData(uri);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
