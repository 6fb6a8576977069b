/*
 * Shared limits for download, share and send-to counts, plus fixed MIME and content URI values.
 */
package com.bridatix.asp.util;

import android.net.Uri;
import android.provider.MediaStore;

public class Constants {
	public static final int DOWNLOAD_MAX_ALLOWED_UNITS_MOBILE_AND_PC = 2000;
	public static final int DOWNLOAD_MAX_ALLOWED_UNITS_STORAGE = 2000;
	public static final int MAX_NUMBER_OF_SHARED_FILES = 100;
	public static final int SENDTO_MAX_ALLOWED_CONTENT_UNITS = 2000;

	public static final String MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
	/**
	 * The external-volume Files table URI, covering all file types rather than one media kind.
	 */
	public static final Uri ANDROID_MEDIA_STORE_DOCUMENTS_EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
}
