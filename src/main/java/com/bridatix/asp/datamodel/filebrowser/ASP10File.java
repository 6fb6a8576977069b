/*
 * Value object for one entry of an ASP device file tree. It holds name, alias, size, timestamp,
 * directory and hidden flags, a parent link and a filesystem type, and it has a versioned binary
 * form. writeTo always emits version 3: the base fields, then a presence flag and enum name for
 * the special type, then the same pair for the filesystem type. readFrom accepts versions 1 to 3
 * and reads each optional block only when that version has it, so older streams keep the defaults.
 * isSecure and isPersonal are derived from the filesystem type alone.
 */
package com.bridatix.asp.datamodel.filebrowser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ASP10File extends AbstractASPFile {

	public static enum ASP10FileSystemType {
		ASP_DEVICE, HOMESYNC_FAKE_ROOT, HOMESYNC_DEVICE_SECURED, HOMESYNC_DEVICE_PERSONAL,
	}

	/**
	 * Defaults to ASP_DEVICE, and readFrom keeps this value for version 1 and 2 streams or when
	 * the presence flag is false.
	 */
	private ASP10FileSystemType fileSystemType = ASP10FileSystemType.ASP_DEVICE;
	/**
	 * Never null: the setters map null to an empty string, and readUTF always returns a string.
	 */
	private String name = "";
	private boolean directory;
	private long lastModified;
	private String alias = "";
	private long length;
	private ASP10File parent;
	private boolean hidden = false;

	@Override
	public String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = StringUtils.defaultString(name);
	}

	@Override
	public boolean isDirectory() {
		return this.directory;
	}

	/**
	 * The flag can only be set, never cleared, and it stays false until this is called.
	 */
	public final void setDirectory() {
		this.directory = true;
	}

	@Override
	public long length() {
		return this.length;
	}

	public final void setLength(long length) {
		this.length = length;
	}

	public final String getAlias() {
		return alias;
	}

	public final void setAlias(String alias) {
		this.alias = StringUtils.defaultString(alias);
	}

	@Override
	public long lastModified() {
		return this.lastModified;
	}

	public final void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public final void setParent(ASP10File parent) {
		this.parent = parent;
	}

	public final ASP10File getParent() {
		return this.parent;
	}

	@Override
	public String toString() {
		return isDirectory() ? "\"" + getName() + "\"" : "file: " + getName() + ", len: " + length();
	}

	protected final void writeTo(DataOutput dataOut) throws IOException {
		// This number must stay within the 1 to 3 range that readFrom accepts, or the stream
		// cannot be read back.
		dataOut.writeInt(3); // version
		dataOut.writeBoolean(directory);
		// writeUTF throws UTFDataFormatException when the encoded name exceeds 65535 bytes, and
		// the same limit applies to the alias.
		dataOut.writeUTF(this.name);
		dataOut.writeUTF(alias);
		dataOut.writeLong(lastModified);
		dataOut.writeLong(length);

		// special directory
		dataOut.writeBoolean(getSpecialType() != null);
		if (getSpecialType() != null) {
			dataOut.writeUTF(getSpecialType().toString());
		}

		// filesystem type
		dataOut.writeBoolean(fileSystemType != null);
		if (fileSystemType != null) {
			dataOut.writeUTF(fileSystemType.toString());
		}
	}

	protected static ASP10File readFrom(DataInput dataIn) throws IOException {
		ASP10File file;
		int version = dataIn.readInt();
		// Example: a version 2 stream passes this check, reads the special-type block and skips
		// the filesystem-type block, which leaves ASP_DEVICE.
		if (version <= 0 || version > 3) {
			throw new IOException("Invalid stream version.");
		}
		file = new ASP10File();
		file.directory = dataIn.readBoolean();
		file.name = dataIn.readUTF();
		file.alias = dataIn.readUTF();
		file.lastModified = dataIn.readLong();
		file.length = dataIn.readLong();

		// special directory
		if (version >= 2) {
			boolean hasSpecialType = dataIn.readBoolean();
			if (hasSpecialType) {
				try {
					// valueOf fails on an unknown constant name, and that failure is rethrown as
					// IOException so callers see one exception type.
					file.setSpecialType(ASPFileSpecialType.valueOf(dataIn.readUTF()));
				} catch (Exception e) {
					throw new IOException("Invalid ASPFileSpecialType");
				}
			}
		}

		// filesystem type
		if (version >= 3) {
			boolean hasFileSystemType = dataIn.readBoolean();
			// A false flag leaves the field at its ASP_DEVICE default, so a null type written out
			// reads back as ASP_DEVICE.
			if (hasFileSystemType) {
				try {
					file.fileSystemType = ASP10FileSystemType.valueOf(dataIn.readUTF());
				} catch (Exception e) {
					throw new IOException("Invalid ASP10FileSystemType");
				}
			}
		}
		return file;
	}

	public final boolean isHidden() {
		return this.hidden;
	}

	public final void setHidden() {
		this.hidden = true;
	}

	public final ASP10FileSystemType getFileSystemType() {
		return fileSystemType;
	}

	final void setFileSystemType(ASP10FileSystemType fileSystemType) {
		this.fileSystemType = fileSystemType;
	}

	/**
	 * Returns whether this directory has homesync secure folder restrictions
	 * 
	 * @return whether this directory has homesync secure folder restrictions
	 */
	@Override
	public boolean isSecure() {
		return fileSystemType == ASP10FileSystemType.HOMESYNC_DEVICE_SECURED;
	}

	/**
	 * Returns whether this directory has homesync personal folder restrictions
	 * 
	 * @return whether this directory has homesync personal folder restrictions
	 */
	@Override
	public boolean isPersonal() {
		return fileSystemType == ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL;
	}

}
