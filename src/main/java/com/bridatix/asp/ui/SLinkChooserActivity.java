/*
 * Builds a share chooser for files fetched by a modal download. It reads the last share intent
 * from the data model, turns its result into local URIs and paths, and derives one MIME type for
 * them. It then asks the package manager which activities accept a SEND or SEND_MULTIPLE of that
 * type. It makes one explicit labeled intent for each such activity outside the com.sec.pcw
 * package and hands them to ResolverActivity's onCreate overload. With no files, or no matching
 * app, it finishes at once with result 0.
 */
package com.bridatix.asp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.android.internal.app.ResolverActivity;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.IDataModel;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLinkChooserActivity extends ResolverActivity {
	private static final Logger logger = LoggerFactory.getLogger(SLinkChooserActivity.class);
	/**
	 * Result code 0 has the same value as Activity.RESULT_CANCELED.
	 */
	private static final int RESULT = 0;
	/**
	 * This is the slot in the two-entry type array that holds the type of the path being checked;
	 * slot 0 holds the type merged so far.
	 */
	private static final int CURRENT_PATH_MIME_TYPE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        Intent modalDownloadIntent = dataModel.getLastShareViaIntent(); 
        SlinkFileTransferUtils slfu = SlinkFileTransferUtils.getInstance(this);
        List<Uri> localUris = slfu.getLocalUrisFromSuccessfulModalDownloadResult(modalDownloadIntent);
        logger.trace("Enter ::startShareActivity(): localUris:{}", localUris);
        if (localUris.isEmpty()) {
            logger.warn("Expected one local uri in modal download result");
            // super.onCreate is still called before finish, since an Activity must pass through it
            // during onCreate.
            super.onCreate(savedInstanceState);
            setResult(RESULT);
            finish();
        } else {
            final Uri localUri = localUris.get(0);
            Intent shareIntent = new Intent();
            // Two or more URIs are sent as an ArrayList extra with SEND_MULTIPLE; a single URI
            // goes as one stream with SEND.
            if (localUris.size() > 1) {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(localUris));
            } else {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, localUri);
            }

            Collection<String> paths = slfu.getLocalPathsFromSuccessfulModalDownloadResult(modalDownloadIntent);
            String mimeType = getMimeTypeForPaths(paths);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and up the type is normalized, which lowercases it, before it is set.
                shareIntent.setTypeAndNormalize(mimeType);
            } else {
                shareIntent.setType(mimeType);
            }
            // Lets the chosen app read the content URIs it receives.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PackageManager packageManager = this.getPackageManager();
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            List<LabeledIntent> activityListInfoList = new ArrayList<LabeledIntent>();

            // We list by alphabetical order
            Collections.sort(resInfo, new ResolveInfo.DisplayNameComparator(packageManager));

            if (resInfo != null) {
                for (ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName;
                    // Activities in the com.sec.pcw package are left out of the list.
                    if (!packageName.equals("com.sec.pcw")) {
                        // Each launch intent starts as a copy of the share intent. It then gets
                        // the type, the streams and an explicit component for this one activity.
                        Intent launchIntent = new Intent(shareIntent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            launchIntent.setTypeAndNormalize(mimeType);
                        } else {
                            launchIntent.setType(mimeType);
                        }
                        if (localUris.size() > 1) {
                            launchIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(localUris));
                        } else {
                            launchIntent.putExtra(Intent.EXTRA_STREAM, localUri);
                        }
                        launchIntent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                        ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                        launchIntent.setComponent(name);
                        activityListInfoList.add(new LabeledIntent(launchIntent, packageName, info.loadLabel(packageManager), info.icon));
                    }
                }
            }

            if (activityListInfoList.isEmpty()) {
                // No app can take the files: closes as with no files.
                super.onCreate(savedInstanceState);
                setResult(RESULT);
                finish();
                return;
            }
            // After the alphabetical sort, the last labeled intent becomes the chooser's main
            // intent and every earlier one is passed as an initial intent. With one app, the
            // initial array is empty.
            Intent saveAsIntent = activityListInfoList.remove(activityListInfoList.size() - 1);
            Intent[] initialIntents = activityListInfoList.toArray(new Intent[0]);

            CharSequence charSequence = getResources().getText(R.string.option_sharevia);
            onCreate(savedInstanceState, saveAsIntent, charSequence, initialIntents, null, false);
        }
	}

	/**
	 * Sniffs each path's type and merges the types pairwise. Equal types stay as they are, types
	 * sharing an image, audio or video major type become that wildcard, and any other mix returns
	 * application/octet-stream at once. An empty or null collection gives null.
	 */
	private String getMimeTypeForPaths(Collection<String> paths) {

		// we will sniff the file extensions and get a list
		// of types. If all are "image/abc", we'll set "image/*",
		// likewise for "audio/*" and "video/*".
		// If we have any other mix, we'll set "application/octet-stream".
		String returnMimeType = null;

		if (!CollectionUtils.isEmpty(paths)) {
			String[] lastTwoTypes = { null, null };

			for (String path : paths) {
				// Types the lookup can't tell fall back to application/octet-stream.
				lastTwoTypes[CURRENT_PATH_MIME_TYPE] = FileTypeHelper.getMimeTypeForFile(path, "application/octet-stream");

				if (lastTwoTypes[0] == null) {
					lastTwoTypes[0] = lastTwoTypes[1];
				} else {
					if (!StringUtils.equals(lastTwoTypes[0], lastTwoTypes[1])) {
						// we have a mix of match on major type; see if the
						// first two words have a match
						final String comparePrefix = StringUtils.getCommonPrefix(lastTwoTypes);

						if (comparePrefix.startsWith("image/")) {
							lastTwoTypes[0] = "image/*";
						} else if (comparePrefix.startsWith("audio/")) {
							lastTwoTypes[0] = "audio/*";
						} else if (comparePrefix.startsWith("video/")) {
							lastTwoTypes[0] = "video/*";
						} else {
							returnMimeType = "application/octet-stream";
							break;
						}
					}
				}
			}

			if (returnMimeType == null) {
				// With no mix, slot 0 holds the merged type; for a single path this is that path's
				// own type.
				returnMimeType = lastTwoTypes[0];
			}
		}

		return returnMimeType;
	}
}
