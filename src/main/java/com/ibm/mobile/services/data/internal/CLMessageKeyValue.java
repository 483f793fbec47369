/*
 * Parses the payload lazily on the first getter call and caches the result. A non-null mKeyValues
 * marks a completed parse. Any failure, whether bad encoding, bad JSON or a bad entry, becomes an
 * IBMDataFileException.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A key/value notification: UTF-16 JSON {"storagetype":..., "keyvalues":[key/value JSON...]}.
 */
final class CLMessageKeyValue extends CLMessage {

	private String mStorageType;
	private List<IBMDataKeyValue> mKeyValues;

	CLMessageKeyValue(String topic, byte[] payload) {
		super(topic, payload);
	}

	String getStorageType() throws IBMDataFileException {
		parse();
		return mStorageType;
	}

	List<IBMDataKeyValue> keyValues() throws IBMDataFileException {
		parse();
		return mKeyValues;
	}

	private void parse() throws IBMDataFileException {
		if (mKeyValues != null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(new String(getPayload(), "UTF-16"));
			JSONArray array = json.optJSONArray("keyvalues");
			List<IBMDataKeyValue> keyValues = new ArrayList<IBMDataKeyValue>();
			// A missing or non-array "keyvalues" gives an empty list rather than an error.
			for (int i = 0; array != null && i < array.length(); i++) {
				keyValues.add(CLKeyValue.fromJSON(array.getJSONObject(i)));
			}
			// optString gives "" when "storagetype" is absent, so the message matches no storage
			// type.
			mStorageType = json.optString("storagetype");
			// Assigned last, so a failed parse caches nothing and the next call parses again.
			mKeyValues = keyValues;
		} catch (Exception e) {
			throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
		}
	}
}
