package com.ibm.mobile.services.data;

/**
 * A failure of the client data: files, key/values or the connection. The domain says which part
 * failed; the code is the server's HTTP status where there is one, else -1.
 */
public class IBMDataFileException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String domain;
	private final int code;

	public IBMDataFileException(String domain, String message) {
		this(domain, message, null, -1);
	}

	public IBMDataFileException(String domain, Throwable cause) {
		this(domain, cause == null ? null : cause.toString(), cause, -1);
	}

	public IBMDataFileException(String domain, String message, Throwable cause, int code) {
		super(message, cause);
		this.domain = domain;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": " + domain + " - " + getMessage();
	}
}
