package com.ibm.mobile.services.core.plugins.security;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.internal.plugins.IBMBaaSPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Provides application security within MobileFirst Services.
 */
public interface IBMSecurityProvider extends IBMBaaSPlugin {
	
	/**
	 * Allows a security provider to take an action or perform a transformation on a request.
	 * 
	 */
	public IBMHttpRequest handleRequest(final IBMHttpRequest request);

	/**
	 * Allows a security provider to process a response, potentially modifying the response input stream.
	 * 
	 * @param request The request the response belongs to.
	 * @param response The connection object.
	 * @param input The input stream of the response.
	 * 
	 * @return True if a transformation was performed.
	 */
	public boolean handleResponse(final IBMHttpRequest request, final URLConnection response, final InputStream input) throws IOException;
}
