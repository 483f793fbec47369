package com.ibm.mobile.services.data.file.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * What a request got: its connection and body, or the error that stopped it.
 */
public final class CLConnectionResponse {

	private final HttpURLConnection mConnection;
	private final InputStream mResponse;
	private final Exception mError;

	CLConnectionResponse(HttpURLConnection connection, InputStream response, Exception error) {
		mConnection = connection;
		mResponse = response;
		mError = error;
	}

	public HttpURLConnection getConnection() {
		return mConnection;
	}

	public InputStream getResponse() {
		return mResponse;
	}

	public Exception getError() {
		return mError;
	}
}
