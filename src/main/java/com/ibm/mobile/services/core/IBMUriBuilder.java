package com.ibm.mobile.services.core;

/**
 * Builds a relative URI from parts. Appended parts are taken as they are: they may hold "/".
 */
public class IBMUriBuilder {

	private final StringBuilder uri = new StringBuilder();

	public IBMUriBuilder slash() {
		uri.append('/');
		return this;
	}

	public IBMUriBuilder append(String part) {
		uri.append(part);
		return this;
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
