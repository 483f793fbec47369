/*
 * Holds the process-wide data client as a lazily built singleton. getManager(Context) creates it
 * once and wires in a file manager, the default shared preferences, a metadata database, the app's
 * files directory and an HTTP transport, all taken from the first context passed in. Package code
 * reaches these shared parts through static accessors that read the singleton, so
 * getManager(Context) must have run before any of them is used. Connection calls, callback
 * registration and preference changes are all routed to one ServerConnectionManager.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataClientManagerCallback;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.file.internal.CLBaaSHttpTransport;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;

import java.io.File;
import java.util.Map;

public final class CLClientManager implements IBMDataClientManager {

	/**
	 * Set once by getManager(Context) under the class lock; later calls with other contexts return
	 * this same instance and ignore their context.
	 */
	private static CLClientManager gMgr;
	private final ConnectionParams mConnectionParams = new ConnectionParams();
	private final CLConnectionDispatcher mConnectionDispatcher = new CLConnectionDispatcher();
	private final CLStorageDispatcher mStorageDispatcher = new CLStorageDispatcher();
	private final CLKeyValueDispatcher mKeyValueDispatcher = new CLKeyValueDispatcher();
	private final ServerConnectionManager mServerConnectionManager = new ServerConnectionManager();
	private final CLFileSystem mFileSystem = new CLFileSystem();
	private CLFileManager mFileManager;
	private SharedPreferences mPreferences;
	private IBMDataStorageProvider mStorageProvider;
	private CLFileObserverManager mFileObserverManager = new CLFileObserverManager();
	private CLDBManager mDBManager;
	private File mFilesDir;
	private ICLHttpTransport mTransport;

	private CLClientManager() {

	}

	public static synchronized IBMDataClientManager getManager(Context ctx) {
		if (gMgr == null) {
			gMgr = new CLClientManager();
			gMgr.mFileManager = new CLFileManager(ctx);
			gMgr.mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			// From here on the connection manager is told of every change to the default
			// preferences; SharedPreferences keeps listeners only weakly, so the field reference
			// held by the singleton is what keeps it registered.
			gMgr.mPreferences.registerOnSharedPreferenceChangeListener(gMgr.mServerConnectionManager);
			gMgr.mDBManager = new CLDBManager(ctx);
			gMgr.mFilesDir = ctx.getFilesDir();
			gMgr.mTransport = new CLBaaSHttpTransport();			
		}

		return (gMgr);
	}

	/**
	 * Returns null until getManager(Context) has run, so every static accessor below throws
	 * NullPointerException if used earlier.
	 */
	static synchronized CLClientManager getManager() {
		return (gMgr);
	}

	/**
	 * Function for running code on the UI thread.
	 * 
	 * @param r the task to post to the main looper
	 */
	public static void runOnUiThread(Runnable r) {

		// A new handler on the main looper is made per call and the task is always queued, even
		// when called from the main thread, so it runs after the current message finishes rather
		// than inline.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(r);

	}

	static ConnectionParams getParams() {
		return (getManager().mConnectionParams);
	}

	static SharedPreferences getPreferences() {
		return (getManager().mPreferences);
	}

	static CLFileManager getFileManager() {
		return (getManager().mFileManager);
	}

	static CLStorageDispatcher getStorageDispatcher() {
		return (getManager().mStorageDispatcher);
	}

	static CLConnectionDispatcher getConnectionDispatcher() {
		return (getManager().mConnectionDispatcher);
	}

	static CLKeyValueDispatcher getKeyValueDispatcher() {
		return getManager().mKeyValueDispatcher;
	}

	static ServerConnectionManager getServerConnectionManager() {
		return (getManager().mServerConnectionManager);
	}

	static CLFileObserverManager getFileObserverManager() {
		return getManager().mFileObserverManager;
	}

	static CLDBManager getDBManager() {
		return getManager().mDBManager;
	}

	static File getFilesDir() {
		return getManager().mFilesDir;
	}

	static ICLHttpTransport getHttpTransport() {
		return getManager().mTransport;
	}

	
	@Override
	public void registerCallback(IBMDataClientManagerCallback callback) {
		// Only one callback is held; registering replaces any earlier one.
		mServerConnectionManager.setDelegate(callback);
	}

	@Override
	public void unregisterCallback(IBMDataClientManagerCallback callback) {
		IBMDataClientManagerCallback delegate = mServerConnectionManager.getDelegate();
		// Clears the delegate only when the given callback is the current one, by identity or
		// equals; passing null when no delegate is set matches by identity and leaves nothing
		// changed.
		if ((delegate == callback) || ((delegate != null) && delegate.equals(callback))) {
			mServerConnectionManager.setDelegate(null);
		}
	}

	@Override
	public IBMDataStorageProvider getStorageProvider() {
		// Null until setProvider is called from package code.
		return mStorageProvider;
	}

	void setProvider(IBMDataStorageProvider storageProvider) {
		mStorageProvider = storageProvider;
	}

	@Override
	public File getAppDirectory() {
		return mFileManager.getAppDirectory();
	}

	@Override
	public IBMDataFileSystem getFileSystem() {
		return mFileSystem;
	}

	@Override
	public void connect(Map<String, Object> parameters, IBMDataStorageProvider storageProvider, IBMDataClientManagerConnectionCallback callback) {
		// Writes the default user id into the caller's map, so the map must be mutable; a key
		// present with a null value counts as present and is left as is.
		if(!parameters.containsKey("userid")){
			parameters.put("userid", "publicuser");
		}
		mServerConnectionManager.connect(parameters, storageProvider, callback);
	}

	@Override
	public void disconnect(IBMDataClientManagerConnectionCallback callback) {
		mServerConnectionManager.disconnect(callback);
	}

	@Override
	public boolean connected() {
		return mServerConnectionManager.connected();
	}

}
