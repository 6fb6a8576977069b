/*
 * Browser for devices that cannot be browsed: it has no root and no parent, lists nothing, refuses
 * deletion, and saves and restores no state.
 */
package com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.common.datamodel.ASPFile;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser of a device whose files cannot be browsed: it lists nothing.
 */
public class DefaultFileBrowser<T extends ASPFile> extends ListFileBrowser<T> {

    @Override
    protected T getRoot() {
        // With no root there is no directory to open, list or restore.
        return null;
    }

    @Override
    protected List<T> list(T directory) {
        return new ArrayList<T>();
    }

    @Override
    protected T parentOf(T directory) {
        return null;
    }

    @Override
    protected boolean delete(T file) {
        return false;
    }

    @Override
    protected void write(T directory, DataOutput out) {
    }

    @Override
    protected T read(DataInput in) {
        // Nothing was written, so saved state always reads back as null.
        return null;
    }
}
