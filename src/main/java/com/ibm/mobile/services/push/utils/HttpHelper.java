package com.ibm.mobile.services.push.utils;

import com.ibm.mobile.services.core.internal.IBMBaaSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP GET.
 */
public final class HttpHelper {

	private HttpHelper() {
	}

	public static class Response {
		private final int httpResponseCode;
		private final String responseMessage;

		Response(int httpResponseCode, String responseMessage) {
			this.httpResponseCode = httpResponseCode;
			this.responseMessage = responseMessage;
		}

		public int getHttpResponseCode() {
			return httpResponseCode;
		}

		/** The response's body. */
		public String getResponseMessage() {
			return responseMessage;
		}
	}

	/**
	 * Performs a GET and returns its status code and body as a string.
	 */
	public static Response get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = connection.getResponseCode();
			// Status codes from 400 up have their body on the error stream. It can be null, and
			// then the body is empty.
			InputStream body = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			return new Response(code, body == null ? "" : IBMBaaSUtils.readStream(body));
		} finally {
			// Disconnects only after the body has been read, including when reading throws.
			connection.disconnect();
		}
	}
}
