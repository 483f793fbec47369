package com.ibm.mobile.services.data;

import java.io.File;
import java.util.Map;

/**
 * The <code>IBMDataClientManager</code> interface describes a manager for client data, its connection,
 * storage provider and file system.
 */
public interface IBMDataClientManager {

	/**
	 * Creates the connection with the server
	 * 
	 * @param options
	 * The options should include the data required for the plug-in implementation.
	 * <p>
	 * For the default plug-ins, please set the following keys:
	 * <br>
	 * <b>
	 * userid - each new user must have a unique id, you may pass any unique string here. If you register the same string twice, you will restore access to the previous data set.
	 * <br>
	 * livesync - 0|1 decide if you want live sync enabled.
	 * </b>
	 * 
	 * @param storageProvider
	 *            This optional parameter allows the caller to override the default data storage location allocated by the underlying operating system.
	 * @param callback
	 *            Returns via callback the <code>IBMDataClientManager</code> and <code>IBMDataFileException</code>, where errors may occur.
	 */
	void connect(Map<String, Object> options, IBMDataStorageProvider storageProvider, IBMDataClientManagerConnectionCallback callback);

	/**
	 * Disconnects from the server
	 * 
	 * @param callback
	 *            Returns via callback the <code>IBMDataClientManager</code> and <code>IBMDataFileException</code>, where errors may occur.
	 */
	void disconnect(IBMDataClientManagerConnectionCallback callback);

	/**
	 * Returns true if connected to the server
	 * 
	 * @return
	 * Returns true if connected.
	 */
	boolean connected();

	/**
	 * Registers an event callback for IBMDataClientManager and associates it with this IBMDataClientManager.
	 * 
	 * @param callback
	 *            The callback object that implements the callback protocol.
	 */
	void registerCallback(IBMDataClientManagerCallback callback);

	/**
	 * Un-registers an event callback for IBMDataClientManager.
	 * Events wont be sent to that callback destination.
	 * 
	 * @param callback
	 *            The registered callback to be removed.
	 */
	void unregisterCallback(IBMDataClientManagerCallback callback);

	/**
	 * Returns the sub directory of this IBMDataClientManager's application root path for this particular IBMDataClientManager.
	 * 
	 * @return Directory of this IBMDataClientManager's application root path for this particular IBMDataClientManager.
	 */
	File getAppDirectory();

	/**
	 * Returns a reference to IBMDataStorageProvider for this manager.
	 * 
	 * 
	 * @return IBMDataStorageProvider Retrieves IBMDataStorageProvider reference
	 */
	IBMDataStorageProvider getStorageProvider();

	/**
	 * Returns a reference to IBMDataFileSystem which supports IBMDataFile methods.
	 * 
	 * 
	 * @return IBMDataFileSystem Retrieves IBMDataFileSystem reference
	 */
	IBMDataFileSystem getFileSystem();

	/**
	 * Reports the outcome of connect and disconnect. As a member of an interface, this nested
	 * interface is implicitly public and static. On failure, onError receives the manager together
	 * with an IBMDataFileException. On success, onResult receives only the manager, and its
	 * connection state can then be checked through connected(). Implementations should expect
	 * exactly one of these methods to be relevant for each completed request.
	 */
	interface IBMDataClientManagerConnectionCallback {
		/**
		 * Callback for an error, returns IBMDataFileException
		 * 
		 * @param clManager
		 *            Supplies the client manager
		 * @param error
		 *            Supplies error object
		 */
		void onError(IBMDataClientManager clManager, IBMDataFileException error);

		/**
		 * Callback returns with success and IBMDataClientManager
		 * 
		 * 
		 * @param clManager
		 *            Supplies the client manager
		 */
		void onResult(IBMDataClientManager clManager);
	}
}
