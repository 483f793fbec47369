package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the data service, as it goes over the wire:
 * {"header":{"service","major","minor","action","environment","status"},"headerStack":[header...],"payload":{...}}.
 * A reply carries its request's environment, in its header or in its header stack.
 */
public final class Message {

	private static final String HEADER = "header";
	private static final String HEADER_STACK = "headerStack";
	private static final String PAYLOAD = "payload";
	private static final String ENVIRONMENT = "environment";

	private final JSONObject header;
	private final JSONArray headerStack;
	private final JSONObject payload;

	private Message(JSONObject header, JSONArray headerStack, JSONObject payload) {
		this.header = header;
		this.headerStack = headerStack;
		this.payload = payload;
	}

	public Message(String service, int major, int minor, String action, Object environment, JSONObject payload)
			throws JSONException {
		this(new JSONObject().put("service", service).put("major", major).put("minor", minor).put("action", action)
				.put(ENVIRONMENT, environment), new JSONArray(), payload);
	}

	public static Message fromJSON(JSONObject json) throws IBMDataException {
		JSONObject header = json.optJSONObject(HEADER);
		JSONArray headerStack = json.optJSONArray(HEADER_STACK);
		JSONObject payload = json.optJSONObject(PAYLOAD);
		return new Message(header == null ? new JSONObject() : header, headerStack == null ? new JSONArray() : headerStack,
				payload == null ? new JSONObject() : payload);
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put(HEADER, header).put(HEADER_STACK, headerStack).put(PAYLOAD, payload);
	}

	/** The environment of the last header in the stack that has one, or null. */
	public Object getEnvironmentFromHeaderStack() {
		for (int i = headerStack.length() - 1; i >= 0; i--) {
			JSONObject stacked = headerStack.optJSONObject(i);
			if (stacked != null && stacked.has(ENVIRONMENT)) {
				return stacked.opt(ENVIRONMENT);
			}
		}
		return null;
	}

	public Object getEnvironmentFromHeader() {
		return header.opt(ENVIRONMENT);
	}

	public JSONObject getPayload() {
		return payload;
	}

	/** The reply's status; 0 when it has none. */
	public int getStatus() {
		return header.optInt("status");
	}
}
