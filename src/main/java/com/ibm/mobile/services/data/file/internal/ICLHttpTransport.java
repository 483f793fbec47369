package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.data.IBMDataFileException;

/**
 * How the client data reaches its server: the builder of its requests, the application and the
 * server's base URL.
 */
public interface ICLHttpTransport {
	ICLConnectionBuilder newBuilder() throws IBMDataFileException;

	String getAppId();

	String getBaseURL();
}
