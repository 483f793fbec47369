package com.ibm.mobile.services.push.internal;

import android.util.Log;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
import com.ibm.mobile.services.core.internal.IBMBaaSUtils;
import com.ibm.mobile.services.push.IBMPush;
import com.ibm.mobile.services.push.IBMPushException;
import com.ibm.mobile.services.push.IBMPushResponseListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP invoker for push API calls.
 * Uses {@link com.ibm.mobile.services.push.IBMPush#getService()} as IBMPush service reference 
 * while building a new {@link IBMHttpRequest}.
 */

public class IBMPushInvoker implements IBMHttpRequestDelegate{

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_JSON = "application/json";

	private static final String DEFAULT_CHARSET = "UTF-8";

	// Error response keys
	private static final String CODE = "code";
	private static final String MESSAGE = "message";
	private static final String DOCURL = "docUrl";

	/**
	 * Each invoker owns one builder and sends one request; create a new instance per call.
	 */
	private IBMHttpRequestBuilder requestBuilder = null;
	/**
	 * Must be set before execute(). Every response, security and failure callback calls it without
	 * a null check.
	 */
	private IBMPushResponseListener<JSONObject> listener = null;

	/**
	 * Creates an instance of IBMPushInvoker.
	 * Initialize {@link IBMPushInvoker#requestBuilder} from {@link IBMPush#getService()}
	 */
	private IBMPushInvoker() {
		this.requestBuilder = new IBMHttpRequestBuilder(IBMPush.getService());
		this.requestBuilder.setDelegate(this);
	}

	/**
	 * Get an instance of IBMPushInvoker
	 * 
	 * @return new instance of IBMPushInvoker.
	 */
	public static IBMPushInvoker newInstance() {
		return new IBMPushInvoker();
	}

	/**
	 * Set the {@link IBMPushResponseListener}.
	 * 
	 * @param listener
	 *            Asynchronous callback for {@link IBMPushInvoker#execute()}
	 * @return {@link IBMPushInvoker}.
	 */
	public IBMPushInvoker setResponseListener(
			IBMPushResponseListener<JSONObject> listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Set the HTTP method to be used i.e. {@link PushInvokerMethod#GET},
	 * {@link PushInvokerMethod#PUT}, {@link PushInvokerMethod#POST},
	 * {@link PushInvokerMethod#DELETE}.
	 * 
	 * @param method
	 *            HTTP method name.
	 * @return {@link IBMPushInvoker}.
	 */
	public IBMPushInvoker setMethod(PushInvokerMethod method) {
		// The enum constant name is sent as the HTTP verb, e.g. POST.
		this.requestBuilder.setMethod(method.name());
		return this;
	}

	/**
	 * Set resource path.
	 * 
	 * @param resourcePath
	 * @return {@link IBMPushInvoker}.
	 */
	public IBMPushInvoker setResourcePath(String resourcePath) {

		requestBuilder.setUri(resourcePath);

		return this;
	}

	/**
	 * Add the JSON content type header to the request.
	 * 
	 * @return {@link IBMPushInvoker}.
	 */
	public IBMPushInvoker addHeaders() {
		 requestBuilder.addHeader(CONTENT_TYPE, APPLICATION_JSON);
		 return this;
	}

	/**
	 * Set content as {@link JSONObject} to the request.
	 * 
	 * @param content
	 *            {@link JSONObject}
	 * @return {@link IBMPushInvoker}.
	 */
	public IBMPushInvoker setContent(JSONObject content){
		try{
		// Java always supports UTF-8, so the UnsupportedEncodingException branch is not reached in
		// practice.
		ByteArrayInputStream str = new ByteArrayInputStream(content.toString().getBytes(DEFAULT_CHARSET));
		requestBuilder.setContentStream(str);
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
		return this;
	}

	/**
	 * Invocation on this method results IBMPushInvoker to build
	 * {@link IBMHttpRequest} and invokes http request to server.
	 */
	public void execute() {

		//Build and send http request
		IBMHttpRequest request = requestBuilder.build();

		// Logged before invoke(); the outcome arrives later through onResponse, onSecurityHandling
		// or onFailure.
		IBMPushUtils.info("IBMPushInvoker : Sending request to the Push server. Method : " + request.getMethod() + " Request URL : " + request.getURL());

		// The response is returned through IBMPushResponseListener
		request.invoke();
	}


	/**
	 * {@link IBMHttpRequestDelegate} callback, called by the IBM Bluemix Mobile Services SDK
	 * after the HTTP response is received. In this implementation we parse the
	 * HTTP response from the Push API and return a {@link JSONObject} or
	 * specific {@link Exception}, all of which are returned to the
	 * {@link IBMPushResponseListener}.
	 */
	@Override
	public void onResponse(IBMHttpRequest secureInvocation, URLConnection httpConnection, InputStream response) {
		try {
			Log.d("HTTP Invoker", "In invoker") ;
			// Assumes an HTTP connection. Reading the response code may throw IOException, which
			// is reported to the listener below.
			int responseCode = ((HttpURLConnection) httpConnection).getResponseCode() ;
			String responseMessage = ((HttpURLConnection) httpConnection).getResponseMessage() ;

			IBMPushUtils.info("IBMPushInvoker : Received response for " + secureInvocation.getMethod() + " " + secureInvocation.getURL() + " : Response = " + responseCode + " " + responseMessage);
			
			// Only 200, 201, 202 and 204 count as success. Other codes, including other 2xx such
			// as 206, take the failure path.
			boolean isSuccessResponse = responseCode == HttpURLConnection.HTTP_OK
					||
					responseCode == HttpURLConnection.HTTP_CREATED
					||
					responseCode == HttpURLConnection.HTTP_NO_CONTENT 
					||
					responseCode == HttpURLConnection.HTTP_ACCEPTED;

			if (isSuccessResponse) {
				// A 204 has no body, so onSuccess gets null instead of a parsed stream.
				if(responseCode == HttpURLConnection.HTTP_NO_CONTENT)
					this.listener.onSuccess(null);
				else
					this.listener.onSuccess(IBMBaaSUtils.parseJsonStream(response));
			} else {

				Log.d("HTTP Invoker", "Not ok response") ;
				if (response != null) {
					String contentType = httpConnection.getContentType() ;
					// Must match "application/json" exactly. A value with parameters, e.g.
					// "application/json; charset=UTF-8", takes this plain-text path.
					if(contentType == null || ! contentType.equals(APPLICATION_JSON)){
						String strReturn = new String() ;
						int inp = 0 ;
						// Reads the body one byte at a time, turning each byte into one char. The
						// text is only logged; the listener gets just the status code and message.
						while((inp = response.read()) != -1){
							strReturn = strReturn + (char)inp;
						}
						Log.d("HTTP Invoker", strReturn) ;
						listener.onFailure(new IBMPushException(responseCode, responseMessage));
					}else{
						JSONObject responseJson = IBMBaaSUtils.parseJsonStream(response);
						// All three keys must be present, and message and docUrl hold strings; a
						// numeric code is read as its text. A missing key throws JSONException,
						// which is reported below as a generic failure.
						String message = (String) responseJson.get(MESSAGE);
						String code = responseJson.getString(CODE);
						String docUrl = (String) responseJson.get(DOCURL);
						
						this.listener.onFailure(new IBMPushException(
								responseCode, responseMessage, message, code,
								docUrl));
					}
				} else {
					Log.d("HTTP Invoker", "Null Resposne") ;
					this.listener.onFailure(new IBMPushException(responseCode, responseMessage));
				}
			}
		} catch (IOException e) {
			this.listener.onFailure(new IBMPushException(e));
		} catch (JSONException e) {
			this.listener.onFailure(new IBMPushException(e));
		}
	}

	/**
	 * {@link IBMHttpRequestDelegate} callback, called by the IBM Bluemix Mobile Services SDK
	 * after a security processing failure occurs. We simply forward this
	 * notification to the {@link IBMPushResponseListener}.
	 */
	@Override
	public void onSecurityHandling(IBMHttpRequest secureInvocation) {
		// Reports only a generic message; the request itself is not passed on.
		IBMPushUtils.error("IBMPushInvoker : onSecurityHandling(). Security handling failed");
		this.listener.onFailure(new IBMPushException("Security handling failed"));
		
	}

	/**
	 * {@link IBMHttpRequestDelegate} callback, called by the IBM Bluemix Mobile Services SDK
	 * when an {@link Exception} is thrown. We relay this notification to the
	 * {@link IBMPushResponseListener}.
	 */
	@Override
	public void onFailure(IBMHttpRequest procedureInvocation, Exception reason) {
		IBMPushUtils.error("IBMPushInvoker : onFailure(). Request failed." , reason);
		this.listener.onFailure(new IBMPushException(reason));
		
	}
	


	/**
	 * Constant names are used as HTTP method names, so they must stay exact verbs.
	 */
	public static enum PushInvokerMethod {
		GET, PUT, POST, DELETE
	};
}
