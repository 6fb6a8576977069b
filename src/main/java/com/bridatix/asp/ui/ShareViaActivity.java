/*
 * Shares media named by the SlinkMediaSet in the launch intent. The SDK's modal download activity
 * first copies the items to local storage. The resulting local URIs then go either to the sconnect
 * start action or to a share chooser. Control runs onCreate → download activity → onActivityResult
 * → startSconnect or startShareActivity, and the chooser's or sconnect's result is forwarded to
 * the caller before finishing. startShareActivity derives one MIME type covering all files and
 * logs analytics for the source device in mDevice, which onCreate resolves from EXTRA_DEVICE_ID.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity is invoked when the user selects a photo, video, or
 * music to share via SamsungLink. Conveniently, SamsungLink provides a modal
 * download dialog which handles the download of the selected item. So this
 * activity puts up the modal download dialog and collects the downloaded item's
 * local URI. It then starts a share Intent based on the MIME type of the
 * downloaded item.
 */
public class ShareViaActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(ShareViaActivity.class);

    /**
     * The ID of the DataModel device whose contents are being shared.
     */
    public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";
    /**
     * Boolean extra: when true, downloaded files go to the sconnect start action instead of a
     * share chooser.
     */
    public static final String EXTRA_SCONNECT_MODE = ShareViaActivity.class.getName() + ".SCONNECT_MODE";
    /**
     * Read only in sconnect mode. When false, sconnect starts at once with no files and nothing is
     * downloaded.
     */
    public static final String EXTRA_SCONNECT_HAS_CONTENT = ShareViaActivity.class.getName() + ".SCONNECT_MODE_HAS_CONTENT";
    /**
     * The three request codes let onActivityResult tell the download, chooser and sconnect results
     * apart.
     */
    private static final int DOWNLOAD_REQUEST_CODE = 1;

    /**
     * Serves both as the result code of every failure path (0 equals Activity.RESULT_CANCELED)
     * and, with CURRENT_PATH_MIME_TYPE, as an index into the two-slot array in
     * getMimeTypeForPaths.
     */
    private static final int RESULT = 0;
    private static final int CURRENT_PATH_MIME_TYPE = 1;

	private static final int CHOOSER_REQUEST_CODE = 2;
	private static final int SCONNECT_REQUEST_CODE = 3;
	private final String PRIORITY_SHAREPKG_CHATON = "com.sec.chaton";
	private final String PRIORITY_SHAREPKG_FACEBOOK = "com.facebook.katana";
	private final String PRIORITY_SHAREPKG_GROUPPLAY = "com.samsung.groupcast";
	private final String PRIORITY_SHAREPKG_HOMESYNC = "com.sec.android.homesync";
	private final String PRIORITY_SHAREPKG_SMEMO = "com.sec.android.widgetapp.diotek.smemo";
	private final String PRIORITY_SHAREPKG_SNOTE = "com.samsung.android.snote";
	/**
	 * Package skipped when the share-target list is built below API 17.
	 */
	private final String REMOVE_SHAREPKG_SLINK = "com.sec.pcw";  
	
	/**
	 * May be null; logAnalyticsData then logs nothing.
	 */
	private IDevice mDevice = null;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity must not start the download again; the result of the earlier
        // request still arrives in onActivityResult.
        if (null != savedInstanceState) {
            return;
        }
        SlinkMediaSet slinkMediaSet = SlinkMediaSet.createFromIntent(getIntent());
        
        // -1 when the extra is missing.
        int deviceId = getIntent().getIntExtra(EXTRA_DEVICE_ID, -1);
        mDevice = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDeviceById(deviceId);
		logger.trace("::onCreate() : mediaSet:{} mDevice:{}", slinkMediaSet, mDevice);
        // createFromIntent gives null when the intent lacks a media set; the activity then ends
        // with RESULT (0).
        if (slinkMediaSet == null) {
            logger.warn("Intent missing required extra {}", SlinkMediaSet.class.getName());
            setResult(RESULT);
            finish();
            return;
        }
        
        // Quick connect without content skips the download entirely. With content, it downloads
        // first like a normal share, and onActivityResult re-reads the same extra to route the
        // files to sconnect.
        boolean isQuickConnect = getIntent().getBooleanExtra(EXTRA_SCONNECT_MODE, false);
        if (isQuickConnect) {
            boolean isQuickConnectEditMode = getIntent().getBooleanExtra(EXTRA_SCONNECT_HAS_CONTENT, false);
            if (!isQuickConnectEditMode) {
                // quick connect
                startSconnect(null);
                return;
            }
        }

        // The SDK activity performs the download and reports the outcome to onActivityResult under
        // DOWNLOAD_REQUEST_CODE.
        Intent downloadIntent = SlinkFileTransferUtils.getInstance(this).createModalDownloadActivityIntent(
            slinkMediaSet,
            getString(R.string.option_sharevia),
            null,
            false,
            null);
        
        downloadIntent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);

        startActivityForResult(downloadIntent, DOWNLOAD_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.trace("Enter ::onActivityResult(): requestCode:{} resultCode:{} Intent:{}", requestCode, resultCode,
				data);
        // Request codes not listed here are ignored and leave the activity open.
        switch (requestCode) {
            case DOWNLOAD_REQUEST_CODE: {
                // The mode is read again from the launch intent, because no field keeps it.
                if (resultCode == Activity.RESULT_OK) {
                    if (getIntent().getBooleanExtra(EXTRA_SCONNECT_MODE, false)) {
                        startSconnect(data);
                    } else {
                        startShareActivity(data);
                    }
                } else {
                    setResult(RESULT);
                    finish();
                }
                break;
            }
            case CHOOSER_REQUEST_CODE:
            case SCONNECT_REQUEST_CODE: {
                // The chooser's or sconnect's result code and data are passed back to the caller
                // unchanged.
                setResult(resultCode, data);
                finish();
                break;
            }
        }
    }

    private void startSconnect(Intent modalDownloadResultIntent) {
        logger.trace("Enter ::startSconnect()");

        // Stays null in the no-content quick-connect case. The sconnect intent then carries no
        // EXTRA_STREAM.
        List<Uri> localUris = null;
        if (modalDownloadResultIntent != null) {
            localUris = SlinkFileTransferUtils.getInstance(this).getLocalUrisFromSuccessfulModalDownloadResult(modalDownloadResultIntent);
            if (localUris != null) {
                for (Uri uri : localUris) {
                    Log.e("mfl_dev", "quick connect uri : " + uri);
                }
            }
        }

        Intent i = new Intent();
        i.setAction("com.samsung.android.sconnect.START");
        if (localUris != null) {
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(localUris));
        }
        startActivityForResult(i, SCONNECT_REQUEST_CODE);
    }

    private void startShareActivity(Intent modalDownloadResultIntent) {
		logger.trace("Enter ::startShareActivity()");
        SlinkFileTransferUtils slinkFileTransferUtils = SlinkFileTransferUtils.getInstance(this);
        List<Uri> localUris = slinkFileTransferUtils.getLocalUrisFromSuccessfulModalDownloadResult(modalDownloadResultIntent);
		logger.trace("Enter ::startShareActivity(): localUris:{}", localUris);
        // An empty result means nothing was downloaded, so the activity fails with RESULT.
        if (localUris.isEmpty()) {
            logger.warn("Expected one local uri in modal download result");
            setResult(RESULT);
            finish();
            return;
        }
        // The first URI serves the single-file case and is reused for each per-target intent built
        // below API 17.
        Uri uri = localUris.get(0);

        Intent shareIntent = new Intent();
        // The platform expects an ArrayList of URIs for ACTION_SEND_MULTIPLE and a single Uri for
        // ACTION_SEND. Two files give SEND_MULTIPLE; one gives SEND.
        if (localUris.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(localUris));
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        

        // Local paths from the same download result are used only to work out the MIME type.
        Collection<String> localPaths = slinkFileTransferUtils.getLocalPathsFromSuccessfulModalDownloadResult(modalDownloadResultIntent);
        String collectivelyExhaustiveMimeType = getMimeTypeForPaths(localPaths);
        // setTypeAndNormalize (API 16+) lowercases the type and strips parameters. Older releases
        // take it as is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            shareIntent.setTypeAndNormalize(collectivelyExhaustiveMimeType);
        } else {
            shareIntent.setType(collectivelyExhaustiveMimeType);
        }
		logger.trace("Enter ::startShareActivity(): localPaths:{} mimeType:{}", localPaths,
				collectivelyExhaustiveMimeType);

		// Logged before any chooser opens, so it records the share attempt whatever target the
		// user picks.
		logAnalyticsData(collectivelyExhaustiveMimeType, mDevice);
        
        // Lets the receiving app read the content URIs carried in EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        // Three API bands: 17–20 use the system chooser, 21 and up use SLinkChooserActivity, and
        // below 17 the list of targets is built by hand.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				// The chooser is started with a replaced action string rather than the chooser's
				// own.
				Intent dialog = Intent.createChooser(shareIntent,
						getResources().getText(R.string.option_sharevia));
				dialog.setAction("android.intent.action.CUSTOM_CHOOSER");
				startActivityForResult(dialog, CHOOSER_REQUEST_CODE);
			} else {
				// shareIntent is not used on this path. The raw download result is stored in the
				// data model before SLinkChooserActivity starts.
				ServiceLocator.getWithClassName(IDataModel.class, "DataModel").setLastShareViaIntent(modalDownloadResultIntent);

				Intent chooser = new Intent(getApplicationContext(), SLinkChooserActivity.class);
				startActivityForResult(chooser, CHOOSER_REQUEST_CODE);
			}
        	
        }else {

	        List<Intent> prioritySharePkg = new ArrayList<Intent>();

	        // add every share target except this application itself
	        PackageManager pm = this.getPackageManager();
	        List<ResolveInfo> otherShareInfos = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
	        // Targets are sorted by display label before the chooser list is assembled from them.
	        Collections.sort(otherShareInfos, new ResolveInfo.DisplayNameComparator(pm));
	        for(ResolveInfo info : otherShareInfos)
	        {
	            String pkgName = info.activityInfo.packageName; 
	            
	            if(pkgName.equals(REMOVE_SHAREPKG_SLINK) == false) 
	            {
	            	// Each target gets a fresh explicit intent with the same action, MIME type and
	            	// stream extra as shareIntent.
	            	Intent intent = new Intent(shareIntent.getAction());
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						intent.setTypeAndNormalize(collectivelyExhaustiveMimeType);
					} else {
						intent.setType(collectivelyExhaustiveMimeType);
					}
					
					if (localUris.size() > 1) {
					    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(localUris));
					} else {
					    intent.putExtra(Intent.EXTRA_STREAM, uri);
					}
	            	intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	            	intent.setPackage(pkgName);
	            	prioritySharePkg.add(intent);
	            }
	        }


	        // No targets remain, for example when only the skipped package matched, so the
	        // activity fails with RESULT.
	        if (prioritySharePkg.isEmpty()) {
	            setResult(RESULT);
	            finish();
	            return;
	        }

	        // With sorted targets A, B, C, C becomes the chooser's base intent and A, B are added
	        // through EXTRA_INITIAL_INTENTS, so all three are offered.
	        Intent resultIntent = prioritySharePkg.remove(prioritySharePkg.size() - 1);
	        Intent chooserIntent = Intent.createChooser(resultIntent, getResources().getText(R.string.option_sharevia));
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, prioritySharePkg.toArray(new Parcelable[0]));
	        startActivityForResult(chooserIntent, CHOOSER_REQUEST_CODE);
        }
    }

	private String getMimeTypeForPaths(Collection<String> localPaths) {
		String mimeType = null;
		if (!CollectionUtils.isEmpty(localPaths)) {
			// Slot RESULT holds the type so far and slot CURRENT_PATH_MIME_TYPE holds the current
			// file's type.
			String[] mimeTypeArray = { null, null };
			for (String localPath : localPaths) {
				// Files of unknown type count as octet-stream.
				mimeTypeArray[CURRENT_PATH_MIME_TYPE] = FileTypeHelper.getMimeTypeForFile(localPath,
						"application/octet-stream");
				if (mimeTypeArray[RESULT] == null) {
					mimeTypeArray[RESULT] = mimeTypeArray[CURRENT_PATH_MIME_TYPE];
				} else {
					if (!StringUtils.equals(mimeTypeArray[RESULT], mimeTypeArray[CURRENT_PATH_MIME_TYPE])) {
						String commonMimeTypePrefix = StringUtils.getCommonPrefix(mimeTypeArray);
						if (commonMimeTypePrefix.startsWith("image/")) {
							mimeTypeArray[RESULT] = "image/*";
						} else if (commonMimeTypePrefix.startsWith("audio/")) {
							mimeTypeArray[RESULT] = "audio/*";
						} else if (commonMimeTypePrefix.startsWith("video/")) {
							mimeTypeArray[RESULT] = "video/*";
						} else {
							// Returns at once; later files cannot narrow the type again.
							return "application/octet-stream";
						}
					}
				}
			}
			// For a null or empty collection, mimeType stays null.
			mimeType = mimeTypeArray[RESULT];
		}
		return mimeType;
	}

	protected void logAnalyticsData(String fileType, IDevice sourceDevice) {
		logger.trace("::Enter logAnalyticsData() : mimeType:{} sourceDevice:{}", fileType, sourceDevice);
        
        if (sourceDevice != null && fileType != null){

            //Analytics for share contents.
            switch (sourceDevice.getDeviceTransportType()) {
			case WEB_STORAGE:
				if (fileType.contains("image")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_STORAGE);
				} else if (fileType.contains("video")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_STORAGE);
				} else if (fileType.contains("audio")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_STORAGE);
				}
				// Returning here skips the physical-type block, so web-storage shares log at most
				// one event.
				return;
			case SLINK:
				if (fileType.contains("image")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
				} else if (fileType.contains("video")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_DEVICES_NOT_CURRENT_DEVICE);
				} else if (fileType.contains("audio")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_DEVICES_NOT_CURRENT_DEVICE);
				}
				break;
			case LOCAL:
				if (fileType.contains("image")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_CURRENT_DEVICE);
				} else if (fileType.contains("video")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_CURRENT_DEVICE);
				} else if (fileType.contains("audio")) {
					AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS, 
							AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_CURRENT_DEVICE);
				}
				break;
			default:
				break;
			}
            
            // This check is independent of the switch, so a PC reached over SLINK logs two events
            // for the same share. Non-PC devices log here only when they are not local.
            if(sourceDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.PC){
                if (fileType.contains("image")) {
                    AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS,
                            AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_PC);
                }else if (fileType.contains("audio")){
                    AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS,
                            AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_PC);
                }else if (fileType.contains("video")){
                    AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS,
                            AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_PC);
                }
            } else if(!sourceDevice.isLocalDevice()){
                
                if (fileType.contains("image")) {
                    AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS,
                            AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_NOT_CURRENT_NOT_PC);
                }else if (fileType.contains("audio")){
                    AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS,
                            AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_NOT_CURRENT_NOT_PC);
                }else if (fileType.contains("video")){
                    AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS,
                            AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_NOT_CURRENT_NOT_PC);
                }
            }
        }
    }
}
