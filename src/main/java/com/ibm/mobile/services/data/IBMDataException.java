package com.ibm.mobile.services.data;

/**
 * This class represents an error pertaining to the Data service.
 */
public class IBMDataException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -7535887060275784558L;

	/** Internal MBaaS error. */
	public static final int ERROR_INTERNAL = 1401;

	/** Error code for a failed login. */
	public static final int ERROR_LOGIN_WITH_EXISTING_USER = 1400;

	/** Domain for local errors. */
	public static final String MBI_FOUNDATION = "MBaaS_Local";

	/** Domain for remote errors. */
	public static final String MBI_FOUNDATION_REMOTE = "MBaaS_Remote";

	/** Internal MobileFirst Service error for Bad Request. */
	public static final int ERROR_BAD_REQUEST = 400;

	/** Status code for success. */
	public static final int MBISTAT_OK = 200;

	/** Internal MobileFirst Service error for Conflict. */
	public static final int MBISTAT_CONFLICT = 409;

	/** Internal MBaaS error. */
	public static final int MBISTAT_REQUEST_TIMEOUT = 408;

	/** Internal MBaaS error. */
	public static final int MBISTAT_GATEWAY_TIMEOUT = 504;

	/** Internal MBaaS error. */
	public static final int MBISTAT_DUPLICATE = 1500;

	/** Internal MobileFirst Service error for an invalid request. */
	public static final int MBISTAT_INVALID_REQ = 1501;

	/** Internal MobileFirst Service error code for a request that was not sent since there was no connection. */
	public static final int MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION = 1502;

	/**
	 * The cause is kept here rather than passed to the superclass; getCause is overridden to
	 * return it.
	 */
	private Throwable mCause;

	/**
	 * Remains -1 unless the four-argument constructor sets a code.
	 */
	private int mCode = -1;

	private String mDomain;

	/**
	 * Initialize error with message string.
	 *
	 * @param message Message describing the error.
	 */
	public IBMDataException(String message) {

		super(message);
	}

	/**
	 * Initialize error with message string.
	 * 
	 * @param domain Domain name of error.
	 * @param message Message describing the error.
	 */
	public IBMDataException(String domain, String message) {

		super(message);
		mDomain = domain;
	}

	/**
	 * Initialize error with message string and the specified cause.
	 * 
	 * @param domain Domain name of error.
	 * @param message Message describing the error.
	 * @param cause Throwable causing this error.
	 * @param aCode for the respective Exception
	 */
	public IBMDataException(String domain, String message, Throwable cause, int aCode) {

		super(message);
		mDomain = domain;
		mCause = cause;
		mCode = aCode;
	}

	/**
	 * Initialize error with specified cause.
	 * 
	 * @param cause Throwable causing this error.
	 */
	public IBMDataException(Throwable cause) {

		// No message is set here, so getMessage returns only the cause's message.
		super();
		mCause = cause;
	}

	/**
	 * returns the code of the respective Exception
	 * 
	 * @return Returns int
	 */
	public int getCode() {
		return this.mCode;
	}

	/**
	 * Returns the domain of this error.
	 * 
	 * @return The domain.
	 */
	public String getDomain() {

		return mDomain;
	}

	@Override
	public Throwable getCause() {

		return mCause;
	}

	@Override
	public String getMessage() {

		// Example: message "Bad" with cause message "io" gives "Bad - io". Either part alone is
		// returned as is. If both are null, the result is null.
		String message = super.getMessage();
		String causeMessage = (getCause() != null) ? getCause().getMessage() : null;

		StringBuffer s = null;
		if (message != null || causeMessage != null) {
			s = new StringBuffer();
			if (message != null) {
				s.append(message);
			}
			if (causeMessage != null) {
				if (s.length() > 0) {
					s.append(" - ");
				}
				s.append(causeMessage);
			}
		}
		return s != null ? s.toString() : null;
	}

	@Override
	public void printStackTrace() {

		super.printStackTrace();
		if (getCause() != null) {
			getCause().printStackTrace();
		}
	}

	@Override
	public String toString() {

		// Example: "com.ibm.mobile.services.data.IBMDataException: MBaaS_Local - x - " followed by
		// the cause's toString. Empty domain and message parts are skipped. When both are empty,
		// the cause is appended without a separator.
		StringBuffer s = new StringBuffer(this.getClass().getName());
		s.append(": ");
		String sep = null;
		if (this.mDomain != null && this.mDomain.length() > 0) {
			s.append(this.mDomain);
			sep = " - ";
		}
		String part = super.getMessage();
		if (part != null && part.length() > 0) {
			if (sep != null) {
				s.append(sep);
			} else {
				sep = " - ";
			}
			s.append(part); 
		}
		if (getCause() != null) {
			part = getCause().toString();
		} else {
			part = null;
		}
		if (part != null && part.length() > 0) {
			if (sep != null) {
				s.append(sep);
			}
			s.append(part); 
		}
		return s.toString();
	}
}
