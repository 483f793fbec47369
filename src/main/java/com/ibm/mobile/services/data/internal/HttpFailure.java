package com.ibm.mobile.services.data.internal;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Turns an HTTP status outside 2xx into an IOException.
 */
class HttpFailure {

	static void check(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		if (status < 200 || status > 299) {
			throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + connection.getURL());
		}
	}
}
