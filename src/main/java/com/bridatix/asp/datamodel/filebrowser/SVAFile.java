package com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.common.datamodel.ASPFile;

import java.io.File;

/**
 * Size, type and timestamp are read from the wrapped File on every call. A missing file reports
 * not a directory, length 0 and lastModified 0.
 */
public class SVAFile implements ASPFile {

	private final File file;
	private final int type;
	private String displayName = null;
	private String sourceUri = null;
	
	public SVAFile(File f) {
		// The only constructor fixes type at 0. displayName and sourceUri have no setter and stay
		// null.
		type = 0;
		// f is not checked. A null file makes every getter throw NullPointerException.
		file = f;
	}

	public final File getFile() {
		return this.file;
	}

	@Override
	public String getName() {
		return this.file.getName();
	}

	@Override
	public boolean isDirectory() {
		return this.file.isDirectory();
	}

	@Override
	public long length() {
		return this.file.length();
	}

	@Override
	public long lastModified() {
		return this.file.lastModified();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SVAFile: ");
		sb.append(isDirectory()?("DIR: " + getName()):("FILE: " + getName() + ", size: " + length()));
		return sb.toString();
	}

	public final int getType() {
		return type;
	}
	
	public final String getDisplayName() {
		return displayName;
	}
	
	public final String getSourceUri() {
		return sourceUri;
	}

	@Override
	public String getSpecialDirectoryType() {
		return null;
	}
	
	/**
	 * Returns whether this directory has homesync secure folder restrictions
	 * @return whether this directory has homesync secure folder restrictions
	 */
	@Override
	public boolean isSecure() {
		return false;
	}

	/**
	 * Returns whether this directory has homesync personal folder restrictions
	 * @return whether this directory has homesync personal folder restrictions
	 */
	@Override
	public boolean isPersonal() {
		return false;
	}
}
