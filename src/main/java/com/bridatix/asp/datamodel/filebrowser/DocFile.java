/*
 * Plain mutable file record filled through setters, with no I/O of its own. It always reports
 * itself as a regular file with no special directory type and no secure or personal restrictions.
 * Name, path, length, timestamp and display name are returned as set. The parent path and MIME
 * type are stored but have no getters here.
 */
package com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.common.datamodel.ASPFile;

/**
 * Files returned by {@link DocFileBrowser}.
 */
public class DocFile implements ASPFile {
    /**
     * Every field starts null or zero until its setter runs, so getName may return null, which
     * toString prints as "null".
     */
    private String name;
    private String path;
    private String parentPath;
    private long length;
    private long lastModified;
    private String mimeType;
    private String displayName;

    public DocFile() {
    }

    @Override
    public String getName() {
        return name;
    }

    public final String getPath() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public String getSpecialDirectoryType() {
        return null;
    }

    @Override
    public long length() {
        return this.length;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * The parameter is named url, and the value is stored as given without any parsing.
     */
    public final void setPath(String url) {
        this.path = url;
    }

    public final void setParentPath(String parentUrl) {
        this.parentPath = parentUrl;
    }

    public final void setLength(long length) {
        this.length = length;
    }

    public final void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isPersonal() {
        return false;
    }

    @Override
    public String toString() {
        return "file: " + getName() + ", len: " + length();
    }
}
