package com.ibm.mobile.services.data;

/**
 * The class IBMDataFile is the class used to encapsulate data pertaining to data files. This may represent both files that are on the device and files that are on a remote backend.
 */
public interface  IBMDataFile {

	/**
	 * FileSystem flags that are used on <code> download </code>:
	 */
	enum IBMDATAFILE_REQUEST_POLICY {
		/** Look for file on device. If not found, look on remote, otherwise raise notfound. */
		IBMDataFileRequestReturnCachedIfExists,
		/** Look on remote, always return remote result. */
		IBMDataFileRequestReturnCloud
	};

	/**
	 * The callback interface for all asynchronous operations on a file. Implementers will receive the file in question and an exception, if any.
	 */
	interface IBMDataFileCallback {
		/**
		 * Called on successful operations.
		 * 
		 * @param file The {@link IBMDataFile} object returned from the server.
		 */
		void onResult(IBMDataFile file);

		/**
		 * Called if a file is not found.
		 * 
		 * @param file The {@link IBMDataFile} object returned from the server.
		 */
		void onNotFound(IBMDataFile file);

		/**
		 * Called if an error occurs.
		 * 
		 * @param file The {@link IBMDataFile} object that represents the state on the server.
		 * @param error The IBMDataFileException that was thrown by the process.
		 */
		void onError(IBMDataFile file, IBMDataFileException error);
	}

	/**
	 * Returns the path of the file.
	 * 
	 * @return Path/Filename in relative mode.
	 */
	String getPath();

	/**
	 * Returns the filename of file;
	 * 
	 * @return filename.
	 */
	String getIdentifier();

	/**
	 * Returns the full path to file, including filename
	 * 
	 * @return full path to file
	 */
	String getFullPath();

	/**
	 * Time file was last modified.
	 */
	long getModified();

	/**
	 * Time file was created.
	 */
	long getCreated();

	/**
	 * Time file was deleted.
	 */
	long getDeleted();

	/**
	 * Version of file.
	 */
	String getVersion();

	/**
	 * Hash of file contents.
	 */
	String getHash();

	/**
	 * Returns the size of the file in bytes.
	 * 
	 * @return IBMDataFileSize Size of the file in Bytes
	 */
	double getSize();

	/**
	 * Setter for contentType.
	 * 
	 * @param contentType Content mime type.
	 */
	void setContentType(String contentType);

	/**
	 * Getter for contentType.
	 * 
	 * @return Content mime type.
	 */
	String getContentType();

	/**
	 * Returns the raw data of the file.
	 * 
	 * @return Raw binary data of the file.
	 */
	byte[] getContents() throws IBMDataFileException;

	/**
	 * Putting a file in a file system. Equivalent to putting a file in a table, but for file objects.
	 *
	 * @param callback Completion block
	 */
	void upload(IBMDataFileCallback callback);

	/**
	 * Retrieving a file to a file system. Equivalent to getting a file from a table.
	 * 
	 * @param policy Policy controlling where the file is looked up.
	 * @param callback Completion block
	 */
	void download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY policy, IBMDataFileCallback callback);

	/**
	 * Deletes the file from the system.
	 * 
	 * @param callback Optional completion block and block callback
	 */
	void remove(IBMDataFileCallback callback);

}
