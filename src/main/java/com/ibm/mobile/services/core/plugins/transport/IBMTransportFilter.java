package com.ibm.mobile.services.core.plugins.transport;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.internal.plugins.IBMBaaSPlugin;

import java.io.IOException;
import java.net.URLConnection;

/**
 * A plugin that sees every request before it is sent and every connection once it is answered.
 */
public interface IBMTransportFilter extends IBMBaaSPlugin {

	/**
	 * @return the request to send, this one or another.
	 */
	public IBMHttpRequest processRequest(IBMHttpRequest request);

	/**
	 * @return the connection to read the response from.
	 */
	public URLConnection processResponse(URLConnection connection) throws IOException;
}
