package com.bridatix.asp.common.util;

import android.database.Cursor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A helper class for dealing with various useful file types.
 */
public class FileTypeHelper {
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    /**
     * Keys are upper-case extensions without the dot, so every lookup must upper-case its input
     * first.
     */
    private static final Map<String, DocumentType> extensionsToDocumentTypeMapping;

    public enum DocumentType {
        PDF,
        MS_WORD,
        MS_POWERPOINT,
        MS_EXCEL,
    }

    static {
        final Map<String, DocumentType> extensionsToDocumentTypeMap = new HashMap<String, DocumentType>();
        extensionsToDocumentTypeMap.put("PDF", DocumentType.PDF);
        extensionsToDocumentTypeMap.put("DOC", DocumentType.MS_WORD);
        extensionsToDocumentTypeMap.put("DOCX", DocumentType.MS_WORD);
        extensionsToDocumentTypeMap.put("DOT", DocumentType.MS_WORD);
        extensionsToDocumentTypeMap.put("DOTX", DocumentType.MS_WORD);
        extensionsToDocumentTypeMap.put("PPT", DocumentType.MS_POWERPOINT);
        extensionsToDocumentTypeMap.put("PPTX", DocumentType.MS_POWERPOINT);
        extensionsToDocumentTypeMap.put("PPS", DocumentType.MS_POWERPOINT);
        extensionsToDocumentTypeMap.put("PPSX", DocumentType.MS_POWERPOINT);
        extensionsToDocumentTypeMap.put("POT", DocumentType.MS_POWERPOINT);
        extensionsToDocumentTypeMap.put("POTX", DocumentType.MS_POWERPOINT);
        extensionsToDocumentTypeMap.put("XLS", DocumentType.MS_EXCEL);
        extensionsToDocumentTypeMap.put("XLSX", DocumentType.MS_EXCEL);
        extensionsToDocumentTypeMap.put("XLT", DocumentType.MS_EXCEL);
        extensionsToDocumentTypeMap.put("XLTX", DocumentType.MS_EXCEL);
        extensionsToDocumentTypeMap.put("CSV", DocumentType.MS_EXCEL);
        extensionsToDocumentTypeMapping = extensionsToDocumentTypeMap;
    }

    /**
     * Attempts to extract the mime type of a media item.<br>
     * Will prefer the information stored in the {@link MediaStore.Files.FileColumns#MIME_TYPE MIME_TYPE}
     * column of the specified cursor.<br>
     * If that information is not available, it will attempt to determine the mime type from the filename.
     * 
     * @param cursor the cursor positioned on the row of the desired item
     * @return the mime type of the media item located on the specified cursors current row
     */
    public static final String getMimeTypeForMedia(Cursor cursor) {
        String mimeType = CursorUtils.getString(cursor, MediaStore.Files.FileColumns.MIME_TYPE);
        // A null or empty MIME_TYPE column falls back to guessing from DISPLAY_NAME, which may
        // itself be absent.
        if (StringUtils.isEmpty(mimeType)) {
            String fileName = CursorUtils.getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
            mimeType = getMimeTypeForFile(fileName, APPLICATION_OCTET_STREAM);
        }

        return mimeType;
    }

    public static final String getMimeTypeForFile(File file) {
        return getMimeTypeForFile(file.getName(), APPLICATION_OCTET_STREAM);
    }

    /**
     * Attempts to determine the mime type of a file, based on its filename.
     * 
     * @param filePathOrName the file name or path for which to determine the mime type
     * @param defaultMimeType the value to return if the mime type cannot be determined
     * @return the mime type of the specified file, if known; otherwise, the {@code defaultMimeType}
     */
    public static final String getMimeTypeForFile(String filePathOrName, String defaultMimeType) {
        String type = null;
        if (StringUtils.isNotEmpty(filePathOrName)) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(filePathOrName);
            // When the URL-style extraction gives nothing, the text after the last dot is used
            // instead; for example, "my report.Pdf" yields "Pdf".
            if (StringUtils.isBlank(ext)) {
                int pos = filePathOrName.lastIndexOf('.');
                if (pos >= 0 && pos < filePathOrName.length()) {
                    ext = filePathOrName.substring(pos + 1);
                }
            }
            if (ext != null) {
                // The platform map is queried with a lower-case extension, while the fallback map
                // below is keyed in upper case.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
                if (StringUtils.isEmpty(type)) {
                    // last-ditch
                    type = MimeType.EXTENSION_TO_MIME_TYPE_MAP.get(ext.toUpperCase(Locale.US));
                }
            }
        }

        // An empty result is treated the same as no match.
        return !StringUtils.isEmpty(type) ? type : defaultMimeType;
    }

    /**
     * Gets an unmodifiable collection containing all of the filename extensions for all file types
     * considered to be ASP-defined Documents.
     * 
     * @return an unmodifiable collection containing all of the extensions of types considered to be ASP-defined Documents
     */
    public static Collection<String> getAspDocumentExtensions() {
        // The returned extensions are upper case, such as "DOCX", and the view rejects
        // modification.
        return Collections.unmodifiableSet(extensionsToDocumentTypeMapping.keySet());
    }

    /**
     * Determine whether the filePathOrName is an accepted type for an ASP-defined document.
     * 
     * @param filePathOrName the file name to check, or the full filepath the file.
     * @return {@code true} if the specified file name can be classified as a ASP text document; otherwise {@code false}
     */
    public static boolean isAspDocument(final String filePathOrName) {

        // A null input or a name without an extension gives null or "", and neither matches a key;
        // for example, "dir/Report.docx" becomes "DOCX".
        final String filetype = StringUtils.upperCase(FilenameUtils.getExtension(filePathOrName));

        boolean retVal = false;
        if (filetype != null) {
            retVal = extensionsToDocumentTypeMapping.containsKey(filetype);
        }
        return retVal;
    }

    /**
     * Gets a collection containing all of the filename extensions for a given {@code DocumentType}
     * 
     * @param docType the type of document for which to retrieve the filename extensions
     * @return a collection containing all of the filename extensions for a given {@code DocumentType}
     * @see DocumentType
     * @see #getAspDocumentExtensions()
     */
    public static Collection<String> getExtensionsForAspDocumentType(final DocumentType docType) {
        // Builds a new mutable set on every call; a null docType matches no entry and yields an
        // empty set.
        final Set<String> result = new HashSet<String>();

        final Set<Map.Entry<String, DocumentType>> entrySet = extensionsToDocumentTypeMapping.entrySet();
        for (final Map.Entry<String, DocumentType> entry : entrySet) {
            if (entry.getValue() == docType) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Check whether or not the specified filePathOrName has a filetype that matches with the specified {@code docType}
     * 
     * @param docType the type of document for which to check
     * @param filePathOrName the file name to check, or the full filepath the file.
     * @return {@code true} if the specified filetype is the same type as the specified document type; otherwise {@code false}
     */
    public static boolean isAspDocumentOfType(final DocumentType docType, final String filePathOrName) {
        boolean retVal = false;
        // Unlike isAspDocument, a null document type is rejected here rather than answered with
        // false.
        if (docType == null) {
            throw new IllegalArgumentException("docType parameter must not be null");
        }

        final String filetype = StringUtils.upperCase(FilenameUtils.getExtension(filePathOrName));

        if (filetype != null) {
            final DocumentType type = extensionsToDocumentTypeMapping.get(filetype);
            // An extension not in the map gives null, which never equals docType, so the result is
            // false.
            if (docType.equals(type)) {
                retVal = true;
            }
        }
        return retVal;
    }

}
