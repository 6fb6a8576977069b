/*
 * A read-only view of a file or directory entry: name, size, modification time and type flags.
 */
package com.bridatix.asp.common.datamodel;

public interface ASPFile {
	public String getName();
	public long lastModified();
	public boolean isDirectory();
	public long length();
    public String getSpecialDirectoryType();
    public boolean isSecure();
    public boolean isPersonal();
}
