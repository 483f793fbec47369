/*
 * Runs one GET or POST against a fixed backend prefix on an AsyncTask background thread and passes
 * the body and status to an AsyncHttpResponse on the UI thread. Callers build it with a URL
 * suffix, method and handler, optionally call setPayload, then execute it. The body is stored in
 * response_ so that onPostExecute can pass it along with the status code.
 */
package com.valritix.fanstasyleague;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClient extends AsyncTask<String, Void, HttpResponse>
{
    /**
     * Every request URL is this prefix followed by the caller's suffix.
     */
    private static final String urlPrefix = "https://app-backend.example/";
    public static final int GET = 1;
    public static final int PUT = 2;
    public static final int POST = 3;
    
	private String url_ = null;
	private String body_ = null;
	private int method_ = 0;
	private String response_ = null;
	private AsyncHttpResponse responseHandler_ = null;
	
	public HttpClient(String urlSuffix, int method, AsyncHttpResponse responseHandler)
	{
		url_ = urlPrefix + urlSuffix;
		method_ = method;
		responseHandler_ = responseHandler;
	}
	
	public void setPayload(String body)
	{
		body_ = body;
	}
	
	/**
	 * Returns the response after its entity has been read into response_. Any exception is logged
	 * and gives null, and a method other than GET or POST, such as PUT, builds no request and also
	 * returns null.
	 */
	private HttpResponse executeCall()
	{
		try
		{
			DefaultHttpClient executor = new DefaultHttpClient();
			HttpResponse response = null;
			
			if (method_ == GET)
			{
				HttpGet getRequest = new HttpGet(url_);
				getRequest.addHeader("accept", "application/json");
				response = executor.execute(getRequest);
				response_ = EntityUtils.toString(response.getEntity());
			}
			else if (method_ == POST)
			{
				HttpPost postRequest = new HttpPost(url_);
				postRequest.addHeader("accept", "application/json");
				if (body_ != null)
				{
					// Without a payload, the POST is sent with no body.
					postRequest.setEntity(new StringEntity(body_));
				}
				
				response = executor.execute(postRequest);
				response_ = EntityUtils.toString(response.getEntity());
			}
				
			return response;
		}
		catch (ClientProtocolException excp)
		{
			excp.printStackTrace();
		}
		catch (IOException excp)
		{
			excp.printStackTrace();
		}
		catch ( Exception excp )
		{
			excp.printStackTrace();					
		}			
		return null;
	}

	@Override
	protected void onPostExecute(HttpResponse result)
	{
		// The fallback status when executeCall returned null, so failures reach the handler as
		// HTTP 500.
		int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				
		if (result != null)
		{			
			try {
				statusCode = result.getStatusLine().getStatusCode();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		responseHandler_.httpResult(response_, statusCode);
	}


	@Override
	protected HttpResponse doInBackground(String... params) {	
		return executeCall();
	}
}
