package com.ibm.mobile.services.data.internal;

/**
 * A message waiting to be sent: it must leave before its connection has been connected for
 * timeout more milliseconds.
 */
class Packet<T> {

	private final T message;
	private final long timeout;
	private final long deadline;
	private final SendCallbacks<T> callback;

	Packet(Connection<T> connection, long timeout, T message, SendCallbacks<T> callback) {
		this.message = message;
		this.timeout = timeout;
		this.deadline = connection.connectedTime() + timeout;
		this.callback = callback;
	}

	T getMessage() {
		return message;
	}

	long getDeadline() {
		return deadline;
	}

	long getTimeout() {
		return timeout;
	}

	SendCallbacks<T> getCallback() {
		return callback;
	}
}
