/*
 * A plugin that turns a request's URL into the URLConnection it is sent over; failing to open it
 * throws IOException.
 */
package com.ibm.mobile.services.core.internal.plugins.http;

import com.ibm.mobile.services.core.internal.plugins.IBMBaaSPlugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the connection of a request.
 */
public interface IBMURLConnectionConfigurator extends IBMBaaSPlugin {
	public URLConnection getURLConnection(URL url) throws IOException;
}
