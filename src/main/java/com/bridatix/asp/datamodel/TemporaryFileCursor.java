package com.bridatix.asp.datamodel;

import android.database.MatrixCursor;
import android.provider.OpenableColumns;

import com.bridatix.asp.common.util.FileTypeHelper;

import java.io.File;

/**
 * The one-row description of a local file served under tmpFiles/entry/&lt;id&gt;: its name, size,
 * path and MIME type.
 */
public class TemporaryFileCursor extends MatrixCursor {

    private static final String[] COLUMNS = { "_id", OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data", "mime_type" };

    public TemporaryFileCursor(File file) {
        super(COLUMNS, 1);
        if (file.exists()) {
            addRow(new Object[] { 1, file.getName(), file.length(), file.getAbsolutePath(),
                    FileTypeHelper.getMimeTypeForFile(file.getName(), null) });
        }
    }
}
