package com.ibm.mobile.services.data.internal;

/**
 * Told whether a message left for the server.
 */
public interface SendCallbacks<T> {
	public void onSent(T message);

	public void onError(T message, Throwable error);

	/** The message waited longer than its timeout of connected time. */
	public void onTimeout(T message, long timeout);
}
