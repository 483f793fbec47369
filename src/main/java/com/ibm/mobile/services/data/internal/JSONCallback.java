package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;

import org.json.JSONObject;

/**
 * Receives the server's reply to a message.
 */
public interface JSONCallback {
	public void onResult(DataServiceMessage message, JSONObject payload);

	public void onError(DataServiceMessage message, IBMDataException error);
}
