package com.ibm.mobile.services.data;

import java.util.Map;

/**
 * Where the client data is kept in the cloud, and the parameters its server needs.
 */
public interface IBMDataStorageProvider {

	/** The storage's name: a directory name, a path segment and a topic level. */
	public String getType();

	public Map<String, Object> getConnectionParameters();

	public void connect(Map<String, Object> parameters) throws IBMDataFileException;

	public boolean connected();
}
