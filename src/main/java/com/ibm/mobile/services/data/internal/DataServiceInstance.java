package com.ibm.mobile.services.data.internal;

/**
 * A service that talks to the data server through messages, by its name and version.
 */
public interface DataServiceInstance {
	public int getMajor();

	public int getMinor();

	public String getServiceName();
}
