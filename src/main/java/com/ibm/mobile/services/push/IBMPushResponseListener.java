package com.ibm.mobile.services.push;

/**
 * Receives the result of an asynchronous push call, on a background thread.
 */
public interface IBMPushResponseListener<T> {
	public void onSuccess(T response);

	public void onFailure(IBMPushException exception);
}
