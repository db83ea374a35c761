package com.lanrinex.stoneclient.update;

/**
 * Told of a new package's download by VersionUpdate, from its own thread.
 */
public interface VersionUpdateListener {

	void onDownloadStart(String url, long totalSize);

	void onDownloadProgress(String url, long progress, long totalSize);

	void onDownloadComplete(String url, String path);
}
