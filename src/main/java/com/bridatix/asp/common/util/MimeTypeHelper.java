/*
 * Maps a file URL or path to a MIME type, trying Android's extension parser, then the text after
 * the last dot, then Android's MIME table, then a static upper-case extension table, and finally
 * the caller's default.
 */
package com.bridatix.asp.common.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MimeTypeHelper {
    public static final String getMimeTypeForFile(final String fileUrl, final String resultDefault) {
        String type = null;
        if (StringUtils.isNotEmpty(fileUrl)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            // Fall back to whatever follows the last dot
            if (StringUtils.isBlank(extension)) {
                final int ein = fileUrl.lastIndexOf('.');
                if (ein >= 0 && ein < fileUrl.length()) {
                    extension = fileUrl.substring(ein + 1);
                }
            }
            // extension is null only when the platform parser gave null and the name holds no dot.
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));

                if (StringUtils.isEmpty(type)) {
                    // The platform map is queried in lower case and the static table in upper
                    // case, e.g. "Report.Pdf" is looked up as "pdf" and then as "PDF".
                    type = MimeType.EXTENSION_TO_MIME_TYPE_MAP.get(extension.toUpperCase(Locale.US));
                }
            }
        }
        // If both lookups come back empty the caller's resultDefault is returned as given, even
        // when it is null.
        if (!StringUtils.isEmpty(type)) {
            return type;
        }
        return resultDefault;
    }
}
