package com.ibm.mobile.services.data;

/**
 * Told of the changes that live sync brings, on the main thread: files by their absolute paths,
 * key/values by their keys.
 */
public interface IBMDataClientManagerCallback {
	public void onFilesCreated(String[] paths);

	public void onFilesUpdated(String[] paths);

	public void onFilesRemoved(String[] paths);

	public void onKeyValuesChanged(String[] keys);

	public void onKeyValuesRemoved(String[] keys);

	public void onError(IBMDataFileException error);
}
