/*
 * Wraps a local java.io.File as an AbstractASPFile, passing name, directory flag, size and
 * timestamp queries through to it. writeTo and readFrom form a versioned binary pair: writeTo
 * writes version 2, and readFrom accepts versions 1 and 2.
 */
package com.bridatix.asp.datamodel.filebrowser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class LocalASPFile extends AbstractASPFile {
	private final File file;

	public LocalASPFile(File file) {
		this.file = file;
	}

	public final File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public long lastModified() {
		return file.lastModified();
	}

	@Override
	public String toString() {
		return "LocalASPFile: " + (isDirectory() ? "DIR: " + getName() : "FILE: " + getName() + ", size: " + length());
	}

	/**
	 * The write order (version, path, flag, optional type name) must match the read order in
	 * readFrom.
	 */
	protected final void writeTo(DataOutput output) throws IOException {
		output.writeInt(2); // Version
		output.writeUTF(file.getAbsolutePath());
		output.writeBoolean(getSpecialType() != null); // Version 2, added specialDirectoryType
		if (getSpecialType() != null) {
			output.writeUTF(getSpecialType().toString());
		}
	}

	protected static LocalASPFile readFrom(DataInput input) throws IOException {
		int version = input.readInt();
		if (version <= 0 || version > 2) {
			throw new IOException("Invalid stream version.");
		}

		String path = input.readUTF();
		File file = new File(path);
		// Only paths that exist when read back are accepted.
		if (!file.exists()) {
			throw new IOException("Local path does not exist.");
		}

		LocalASPFile localFile = new LocalASPFile(file);
		// With version 1 the && skips readBoolean, so no flag byte is consumed.
		if (version >= 2 && input.readBoolean()) { // Read specialDirectoryType if present
			try {
				localFile.setSpecialType(ASPFileSpecialType.valueOf(input.readUTF()));
			} catch (Exception ex) {
				throw new IOException("Invalid ASPFileSpecialType enumeration.");
			}
		}

		return localFile;
	}

	@Override
	public boolean isSecure() {
		return false;
	}
}
