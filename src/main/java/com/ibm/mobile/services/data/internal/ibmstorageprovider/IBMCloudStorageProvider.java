/*
 * Connects to the cloud storage by loading the given map into an IBMCloudParams and marking itself
 * connected. The parameters it reports are whatever that params object now holds.
 */
package com.ibm.mobile.services.data.internal.ibmstorageprovider;

import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;

import java.util.Map;

/**
 * The default storage: the IBM cloud storage, with the user and validation parameters of
 * IBMCloudParams.
 */
public class IBMCloudStorageProvider implements IBMDataStorageProvider {

	private static final String TYPE = "IBMCloudStorage";

	private final IBMCloudParams mParams = new IBMCloudParams();
	private boolean mConnected;

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Map<String, Object> getConnectionParameters() {
		return mParams.toDictionary();
	}

	@Override
	public synchronized void connect(Map<String, Object> parameters) throws IBMDataFileException {
		mParams.fromDictionary(parameters);
		// This is reached only if fromDictionary did not throw, so a failed connect leaves the
		// earlier state unchanged.
		mConnected = true;
	}

	@Override
	public synchronized boolean connected() {
		return mConnected;
	}
}
