/*
 * Holds the data service's log and error texts as constants, with no logic of their own. Texts
 * with %s go through String.format. It throws MissingFormatArgumentException when it gets fewer
 * arguments than there are %s, and it ignores extra arguments, so each caller must pass at least
 * as many values as its text has placeholders.
 */
package com.ibm.mobile.services.data.internal.utils;

/**
 * The data service's log and error texts. A %s stands for a value that String.format fills in.
 */
public final class Messages {

	private Messages() {
	}

	public static final String errorReadingEndpointParam = "Cannot read the endpoint parameter of the data service: %s";
	public static final String errorRegisteringSpecialization = "Cannot register the specialization %s";
	public static final String errorAllKeys = "Cannot list the keys of the object: %s";
	public static final String errorGetObject = "Cannot get the value: %s";
	public static final String errorSetObject = "Cannot set the value: %s";
	public static final String errorHeloFailed = "The handshake with the data server failed: %s";
	public static final String errorObjectNoId = "The object has no id: %s";
	public static final String errorObjectDuplicateId = "An object with this id is already known: %s";
	public static final String errorObjectNotInCache = "The object is not in the cache: %s";
	public static final String errorOneCondition = "Only one condition is allowed for the key %s";
	public static final String errorObjectNoClassName = "The object has no class name: %s";
	public static final String errorSaveNoVersion = "The saved object has no version: %s";
	public static final String errorObjectNoAttributes = "The object has no attributes: %s";
	public static final String errorObjectNotFetched = "The object has not been fetched: %s";
	public static final String errorObjectDeleted = "The object has been deleted: %s";
	public static final String error_local_store_not_initialized = "The local store is not initialized: %s";
	public static final String error_object_type_not_allowed = "This type of value is not allowed: %s";
	public static final String error_object_cannot_be_deserialized = "The value cannot be deserialized: %s";
	/**
	 * Takes two values, filled in order: the request first, then the second detail.
	 */
	public static final String errorUnknownRequest = "Unknown request %s: %s";
	/**
	 * Also needs two arguments; passing only the status throws when the text is formatted.
	 */
	public static final String errorNoUnknownStatus = "Unknown status %s: %s";
	/**
	 * The first %s names what cannot change, and the second carries the detail.
	 */
	public static final String errorObjectImmutableChange = "The value of %s cannot change: %s";
	/**
	 * From here down, the texts have no placeholder, so any arguments given to String.format leave
	 * them unchanged.
	 */
	public static final String errorNoAppId = "No application id is set: a random one stands in until there is one.";
	public static final String errorSubclassMissingRequiredAnnotation = "The subclass lacks the IBMDataObjectSpecialization annotation.";
	public static final String errorFullSenderQueue = "The send queue is full.";
	public static final String infoNoNewContent = "No new content.";
	public static final String warningUnexpectedNoContent = "The server answered with no content where content was expected.";
	public static final String infoExpectedTimeout = "The poll timed out, as expected.";
	public static final String warningUnexpectedTimeout = "The request timed out.";
	public static final String errorRequestOnResponseHandler = "A request failed in its response handler.";
	public static final String errorQueryMissing = "The query is missing.";
	public static final String errorActionCreateMessage = "The message for the action could not be made.";
	public static final String errorInvalidRequest = "The request is not valid.";
}
