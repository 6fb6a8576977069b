package com.sec.pcw.uploader;

/**
 * What the uploader's parts tell UploaderService: a new camera file to bring into the cache
 * (CacheManager), a file now in the cache (MediaStoreUpdater), and the end of the uploads
 * (UploadWorker; true when nothing is left to upload).
 */
public interface UploadCallbacks {
	void updateMediaStore(String file);

	void updateCacheDir(String file);

	void onStopUpload(boolean isUploadComplete);
}
