/*
 * Opens each URL with URL.openConnection and adds no settings, so the connection's type follows
 * the URL's protocol.
 */
package com.ibm.mobile.services.core.internal.plugins.http.impl;

import com.ibm.mobile.services.core.internal.plugins.http.IBMURLConnectionConfigurator;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class IBMDefaultURLConnectionConfigurator implements IBMURLConnectionConfigurator {

	@Override
	public URLConnection getURLConnection(URL url) throws IOException {
		return url.openConnection();
	}
}
