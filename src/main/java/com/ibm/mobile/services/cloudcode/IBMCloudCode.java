package com.ibm.mobile.services.cloudcode;

import android.util.Log;

import com.ibm.mobile.services.core.IBMBaaS;
import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.core.IBMUriBuilder;
import com.ibm.mobile.services.core.service.IBMBaaSService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A class to call BMS to run custom cloud code.
 * Instances are retrieved via {@link #initializeService(String)} and {@link #getService()}.
 */
public class IBMCloudCode extends IBMBaaSService {

	/**
	 * Used both in the Content-Type header and to encode JSON bodies, so changing it changes both.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	private static final String METHOD_POST = "POST";
	private static final String METHOD_PUT = "PUT";
	private static final String METHOD_GET = "GET";
	private static final String METHOD_DELETE = "DELETE";

	private static final String V1 = "v1";
	private static final String SLASH = "/";
	private static final String PATH_SEGMENT_APPS = "apps";

	private String hostName;

	/**
	 * Holds the single instance created by initializeService; it stays null until that call
	 * succeeds.
	 */
	private static IBMCloudCode instance = null;

	/**
	 * Creates IBMCloudCode for the given host name.
	 *
	 * @param hostName - host name of the cloud code that will be invoked.  The BMS endpoint will be
	 * constructed using this host name and the application Id.
	 */

	private IBMCloudCode(String hostName) {
		// A null or empty host name is rejected here, so the singleton never holds an instance
		// without a host.
		if (hostName == null || hostName.equals("")){
			throw new RuntimeException("IBMCloudCode cannot be initialized without a host name.  No host name was specified.");
		}
		this.hostName = hostName;
	}

	/**
	 * Throws until initializeService has succeeded. It never returns null.
	 */
	synchronized public static IBMCloudCode getService() {
		if (instance == null) {
			throw new RuntimeException("IBMCloudCode was not initialized.  Please call IBMCloudCode.initializeService(hostName).");
		}
		return instance;
	}

	/**
	 * Only the first successful call creates the instance. Later calls return it unchanged and
	 * ignore their hostName. If the constructor throws, instance stays null, so a later call can
	 * retry.
	 */
	synchronized public static IBMCloudCode initializeService(String hostName) {
		if (instance == null) {
			instance = new IBMCloudCode(hostName);
			instance.logInitSuccess();
		}
		return instance;
	}

	/**
	 * Invokes cloud code using Http Delete.
	 *
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate - Delegate to call after the invocation call has completed.
	 */
	public void delete(String uri, IBMHttpRequestDelegate delegate) {
		internalJsonRequest(METHOD_DELETE, uri, delegate, null, null);
	}

	/**
	 * Invokes cloud code using Http Delete.
	 *
	 * @param headers - Map Http headers to any necessary values required by the custom code.
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate - Delegate to call after the invocation call has completed.
	 */
	public void delete(String uri, IBMHttpRequestDelegate delegate, Map<String, String> headers) {
		internalJsonRequest(METHOD_DELETE, uri, delegate, headers,null);
	}

	/**
	 * Invokes cloud code using Http Get.
	 *
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate - Delegate to call after the invocation call has completed.
	 */

	public void get(String uri, IBMHttpRequestDelegate delegate) {
		internalJsonRequest(METHOD_GET, uri, delegate, null, null);
	}


	/**
	 * Invokes cloud code using Http Get.
	 *
	 * @param headers - Map Http headers to any necessary values required by the custom code.
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate - Delegate to call after the invocation call has completed.
	 */

	public void get(String uri, IBMHttpRequestDelegate delegate, Map<String, String> headers) {
		internalJsonRequest(METHOD_GET, uri, delegate, headers,null);
	}


	/**
	 * Invokes cloud code using Http Post using any arbitrary payload.
	 *
	 * @param headers - Map Http headers to any necessary values required by the custom code.
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate    - Delegate to call after the invocation call has completed.
	 * @param payload - Any arbitrary payload that cloud code requires.
	 */
	public void post(String uri, IBMHttpRequestDelegate delegate, InputStream payload, Map<String, String> headers) {
		internalRequest(METHOD_POST, uri, delegate, headers, payload);
	}



	/**
	 * Invokes cloud code using Http Post with a JSON paylod.
	 *
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate    - Delegate to call after the invocation call has completed.
	 * @param jsonPayload - Any JSON payload that cloud code requires.
	 */
	public void post(String uri, IBMHttpRequestDelegate delegate, JSONObject jsonPayload) {
		internalJsonRequest(METHOD_POST, uri, delegate, null, jsonPayload);
	}

	/**
	 * Invokes cloud code using Http Post with a JSON payload.
	 *
	 * @param headers - Map Http headers to any necessary values required by the custom code.
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate    - Delegate to call after the invocation call has completed.
	 * @param jsonPayload - Any JSON payload that cloud code requires.
	 */
	public void post(String uri, IBMHttpRequestDelegate delegate, JSONObject jsonPayload, Map<String, String> headers) {
		internalJsonRequest(METHOD_POST, uri, delegate, headers,jsonPayload);
	}


	/**
	 * Invokes cloud code using Http Put.
	 *
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate - Delegate to call after the invocation call has completed.
	 * @param payload  - Any arbitrary payload that cloud code requires.
	 */
	public void put(String uri, IBMHttpRequestDelegate delegate, InputStream payload,  Map<String, String> headers) {
		internalRequest(METHOD_PUT, uri, delegate, headers, payload);
	}
	/**
	 * Invokes cloud code using Http Put.
	 *
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate - Delegate to call after the invocation call has completed.
	 * @param jsonPayload  - Any JSON payload that cloud code requires.
	 */
	public void put(String uri, IBMHttpRequestDelegate delegate, JSONObject jsonPayload) {
		internalJsonRequest(METHOD_PUT, uri, delegate, null, jsonPayload);
	}

	/**
	 * Invokes cloud code using Http Put.
	 *
	 * @param headers - Map Http headers to any necessary values required by the custom code.
	 * @param uri      - Path to append to the host name passed into {@link #initializeService(String)}.
	 * @param delegate - Delegate to call after the invocation call has completed.
	 * @param jsonPayload  - Any JSON payload that cloud code requires.
	 */
	public void put(String uri, IBMHttpRequestDelegate delegate, JSONObject jsonPayload, Map<String, String> headers) {
		internalJsonRequest(METHOD_PUT, uri, delegate, headers, jsonPayload);
	}

	/**
	 * A Content-Type header is added only when jsonPayload is non-null. When the caller passes a
	 * headers map, that header is written into the caller's own map and replaces any Content-Type
	 * already there.
	 */
	private void internalJsonRequest(String method, String uri, IBMHttpRequestDelegate delegate, Map<String, String> headers, JSONObject jsonPayload) {
		if (headers == null){
			headers = new HashMap<>();
		}
		InputStream payload = null;
		if (jsonPayload != null) {
			try {
				// The charset in this header and the charset used to encode the bytes below are
				// both DEFAULT_CHARSET, so they always agree.
				headers.put("Content-Type", "application/json; charset=" + DEFAULT_CHARSET);
				payload = new ByteArrayInputStream(jsonPayload.toString().getBytes(DEFAULT_CHARSET));
			} catch (UnsupportedEncodingException e) {
				// Java requires every platform to support UTF-8, so this branch only runs if
				// DEFAULT_CHARSET is changed to an unsupported name.
				throw new RuntimeException(e);
			}
		}
		internalRequest(method, uri, delegate, headers, payload);
	}


	/**
	 * uri must not be null. One leading and one trailing slash are removed because the builder
	 * adds its own slashes around it. For example, "/orders/7/" becomes "orders/7", and "/"
	 * becomes "".
	 */
	private void internalRequest(String method, String uri, IBMHttpRequestDelegate delegate, Map<String, String> header, InputStream payload) {
		if (uri.startsWith(SLASH)) {
			uri = uri.substring(1);
		}
		if (uri.endsWith(SLASH)) {
			uri = uri.substring(0, uri.length() - 1);
		}
		// The constructor is private and only initializeService calls it, so getService() returns
		// this same instance.
		IBMHttpRequestBuilder builder = new IBMHttpRequestBuilder(getService());
		// Path segments in order: hostName, "v1", "apps", the SDK application ID, then the trimmed
		// uri, with a slash before and after.
		builder.setUri(new IBMUriBuilder().slash().append(hostName).slash().append(V1).slash().append(PATH_SEGMENT_APPS).slash().append(IBMBaaS.getApplicationId()).slash().append(uri).slash().toString());
		builder.setMethod(method);
		if (header != null) {
			for (Map.Entry<String,String> entry : header.entrySet()) {
				builder.addHeader(entry.getKey(), entry.getValue());
			}
		}
		// The stream is handed to the request as is and is not closed here.
		if (payload != null) {
			builder.setContentStream(payload);
		}
		// A null delegate is allowed. The request is still sent, but no callback is set.
		if (delegate != null) {
			builder.setDelegate(delegate);
		}
		IBMHttpRequest httpRequest = builder.build();
		Log.i(TAG, "IBMCloudCode making invocation to " + httpRequest.getURL() + " using method " + method);
		httpRequest.invoke();
	}


}
