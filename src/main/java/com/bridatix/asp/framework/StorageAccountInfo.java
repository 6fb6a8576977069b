package com.bridatix.asp.framework;

/**
 * A cloud storage account as the platform's storage gateway describes it: the account id, used and
 * total space (decimal byte counts) and the account's folder for each kind of content. A value the
 * gateway did not give is null.
 */
public class StorageAccountInfo {
	String id;
	String usedSpace;
	String totalSpace;
	String photoFolderInfo;
	String musicFolderInfo;
	String videoFolderInfo;
	String filesFolderInfo;
	String documentsFolderInfo;

	public String getId() {
		return id;
	}

	public String getUsedSpace() {
		return usedSpace;
	}

	public String getTotalSpace() {
		return totalSpace;
	}

	public String getPhotoFolderInfo() {
		return photoFolderInfo;
	}

	public String getMusicFolderInfo() {
		return musicFolderInfo;
	}

	public String getVideoFolderInfo() {
		return videoFolderInfo;
	}

	public String getFilesFolderInfo() {
		return filesFolderInfo;
	}

	public String getDocumentsFolderInfo() {
		return documentsFolderInfo;
	}
}
