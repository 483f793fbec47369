package com.ibm.mobile.services.push;

/**
 * A push call that failed: on the device, or with the server's status and error.
 */
public class IBMPushException extends Exception {

	private static final long serialVersionUID = 1L;

	public IBMPushException(String message) {
		super(message);
	}

	public IBMPushException(Throwable cause) {
		super(cause);
	}

	public IBMPushException(int statusCode, String statusMessage) {
		super(statusCode + " " + statusMessage);
	}

	public IBMPushException(int statusCode, String statusMessage, String message, String code, String docUrl) {
		super(statusCode + " " + statusMessage + ": " + message + " (" + code + ", " + docUrl + ")");
	}
}
