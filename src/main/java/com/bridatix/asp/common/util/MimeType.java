/*
 * Read-only lookup from file extension to MIME type, filled once when the class loads. Keys are
 * upper case, so an extension must be upper-cased before the lookup: "jpg" finds nothing, "JPG"
 * gives image/jpeg.
 */
package com.bridatix.asp.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME types by upper-case file extension, for files the platform's MimeTypeMap does not know.
 */
public final class MimeType {

    /**
     * Put or remove through this map throws UnsupportedOperationException; an extension not listed
     * gives null from get.
     */
    public static final Map<String, String> EXTENSION_TO_MIME_TYPE_MAP;

    static {
        // Filled in a local HashMap and published only once complete, as a read-only view.
        final Map<String, String> map = new HashMap<String, String>();
        // Several extensions share a type, e.g. JPG and JPEG both give image/jpeg, as HTML and HTM
        // give text/html.
        map.put("JPG", "image/jpeg");
        map.put("JPEG", "image/jpeg");
        map.put("PNG", "image/png");
        map.put("GIF", "image/gif");
        map.put("BMP", "image/x-ms-bmp");
        map.put("WEBP", "image/webp");
        map.put("MP3", "audio/mpeg");
        map.put("M4A", "audio/mp4");
        map.put("AAC", "audio/aac");
        map.put("WAV", "audio/x-wav");
        map.put("OGG", "audio/ogg");
        map.put("FLAC", "audio/flac");
        map.put("WMA", "audio/x-ms-wma");
        map.put("MP4", "video/mp4");
        map.put("3GP", "video/3gpp");
        map.put("MKV", "video/x-matroska");
        map.put("AVI", "video/avi");
        map.put("WMV", "video/x-ms-wmv");
        map.put("MOV", "video/quicktime");
        map.put("SMI", "application/smil");
        map.put("SRT", "application/x-subrip");
        map.put("PDF", "application/pdf");
        // In the older binary office formats the template and show variants (DOT, XLT, PPS, POT)
        // get the main format's type, while the newer XML formats (DOTX, XLTX, PPSX, POTX) have
        // their own template and slideshow types.
        map.put("DOC", "application/msword");
        map.put("DOT", "application/msword");
        map.put("DOCX", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        map.put("DOTX", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        map.put("XLS", "application/vnd.ms-excel");
        map.put("XLT", "application/vnd.ms-excel");
        map.put("XLSX", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        map.put("XLTX", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        map.put("CSV", "text/comma-separated-values");
        map.put("PPT", "application/vnd.ms-powerpoint");
        map.put("PPS", "application/vnd.ms-powerpoint");
        map.put("POT", "application/vnd.ms-powerpoint");
        map.put("PPTX", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        map.put("PPSX", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        map.put("POTX", "application/vnd.openxmlformats-officedocument.presentationml.template");
        map.put("HWP", "application/x-hwp");
        map.put("TXT", "text/plain");
        map.put("RTF", "application/rtf");
        map.put("HTML", "text/html");
        map.put("HTM", "text/html");
        map.put("XML", "text/xml");
        map.put("ZIP", "application/zip");
        map.put("APK", "application/vnd.android.package-archive");
        EXTENSION_TO_MIME_TYPE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * No instances; the class only holds the static map.
     */
    private MimeType() {
    }
}
