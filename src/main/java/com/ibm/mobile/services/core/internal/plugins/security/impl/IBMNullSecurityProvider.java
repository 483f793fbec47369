package com.ibm.mobile.services.core.internal.plugins.security.impl;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * The default security provider: requests go as they are and every response is delivered.
 */
public class IBMNullSecurityProvider implements IBMSecurityProvider {

	@Override
	public IBMHttpRequest handleRequest(IBMHttpRequest request) {
		return request;
	}

	@Override
	public boolean handleResponse(IBMHttpRequest request, URLConnection response, InputStream input) {
		return true;
	}
}
