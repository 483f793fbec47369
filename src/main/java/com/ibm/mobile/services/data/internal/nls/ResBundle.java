/*
 * Maps an error number to its text.
 */
package com.ibm.mobile.services.data.internal.nls;

/**
 * The client data's error texts, by number.
 */
public final class ResBundle {

	private static final String[] TEXTS = {
			null,
			"Not connected to the storage server.",
			"The message queue thread is not running.",
			null,
			"A connection parameter is missing or not valid.",
			"The storage provider is not connected.",
			"File not found: ",
			null,
			"The HTTP request could not be built.",
			"No response from the server.",
			"The file identifier or path is not valid.",
			"The identifier names another user: ",
			"The identifier names another application: ",
			"The identifier names another storage type: ",
			"The identifier has no path."};

	private ResBundle() {
	}

	public static String getString(int id) {
		// Zero, negative or too-large ids, and ids whose slot is null, give "Error " plus the id:
		// getString(0) returns "Error 0", and getString(99) returns "Error 99". Texts ending in ":
		// " are completed by the caller.
		return id > 0 && id < TEXTS.length && TEXTS[id] != null ? TEXTS[id] : "Error " + id;
	}
}
