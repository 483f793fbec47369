/*
 * Callback that receives an HTTP reply body and its status code.
 */
package com.valritix.fanstasyleague;

public interface AsyncHttpResponse {
	public void httpResult(String result,int statusCode);
}
