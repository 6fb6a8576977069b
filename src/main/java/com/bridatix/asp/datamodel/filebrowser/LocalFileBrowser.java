/*
 * Implements the listing hooks over java.io.File. The root is the external storage directory,
 * marked with a special type, and children come from File.listFiles. Parents come from
 * getParentFile, deletes go to File.delete, and serialization is left to LocalASPFile.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses this device's files, starting at the external storage directory.
 */
public class LocalFileBrowser extends ListFileBrowser<LocalASPFile> {

    @Override
    protected LocalASPFile getRoot() {
        final LocalASPFile root = new LocalASPFile(Environment.getExternalStorageDirectory());
        root.setSpecialType(ASPFileSpecialType.EXTERNAL_STORAGE);
        return root;
    }

    @Override
    protected List<LocalASPFile> list(LocalASPFile directory) {
        final List<LocalASPFile> files = new ArrayList<LocalASPFile>();
        final File[] children = directory.getFile().listFiles();
        // listFiles returns null when the directory cannot be read or is not a directory, and that
        // becomes an empty listing.
        if (children != null) {
            for (File child : children) {
                files.add(new LocalASPFile(child));
            }
        }
        return files;
    }

    @Override
    protected LocalASPFile parentOf(LocalASPFile directory) {
        final File parent = directory.getFile().getParentFile();
        // The filesystem root has no parent, so the browser reports none there.
        return parent == null ? null : new LocalASPFile(parent);
    }

    @Override
    protected boolean delete(LocalASPFile file) {
        // File.delete removes a directory only when it is empty and returns false otherwise, which
        // the base class treats as a failed delete.
        return file.getFile().delete();
    }

    @Override
    protected void write(LocalASPFile directory, DataOutput out) throws IOException {
        directory.writeTo(out);
    }

    @Override
    protected LocalASPFile read(DataInput in) throws IOException {
        return LocalASPFile.readFrom(in);
    }

    @Override
    public String getCurrentDirectoryAbsolutePath() {
        // Gives the absolute filesystem path instead of the base class's plain name.
        return getCurrentDirectory() == null ? null : getCurrentDirectory().getFile().getAbsolutePath();
    }
}
