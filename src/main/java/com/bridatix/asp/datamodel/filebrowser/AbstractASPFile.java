package com.bridatix.asp.datamodel.filebrowser;

/**
 * Base of the files the app's own browsers list: the special type, when one is set, names the
 * special directory (internal/external storage, HomeSync areas); files are not personal unless a
 * subclass says so.
 */
public abstract class AbstractASPFile extends ASPFileWithSpecialType {

    @Override
    public String getSpecialDirectoryType() {
        return getSpecialType() == null ? null : getSpecialType().name();
    }

    @Override
    public boolean isPersonal() {
        return false;
    }
}
