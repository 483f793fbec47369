package com.ibm.mobile.services.data;

import java.io.File;

/**
 * The files of the connected application directory, and their copies in the cloud.
 */
public interface IBMDataFileSystem {

	public interface IBMDataFileSynchronizeCallback {
		public void onResult(IBMDataFileSystem fileSystem);

		public void onError(IBMDataFileSystem fileSystem, IBMDataFileException error);
	}

	public interface IBMDataFileCloudCallback {
		public void onResult(IBMDataFileSystem fileSystem, IBMDataFile[] files);

		public void onError(IBMDataFileSystem fileSystem, IBMDataFileException error);
	}

	/** Brings the local files and the cloud's to the same state, both ways. */
	public void sync(IBMDataFileSynchronizeCallback callback);

	public IBMDataFile[] localFiles() throws IBMDataFileException;

	public void cloudFiles(IBMDataFileCloudCallback callback);

	public IBMDataFile fileWithIdentifier(String identifier) throws IBMDataFileException;

	public IBMDataFile file(String path) throws IBMDataFileException;

	public IBMDataFile file(String path, byte[] contents) throws IBMDataFileException;

	public IBMDataFile file(String path, File contents) throws IBMDataFileException;
}
