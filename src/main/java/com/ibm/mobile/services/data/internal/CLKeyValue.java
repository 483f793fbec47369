/*
 * Holds an immutable key/value record with created, modified and deleted counters, and converts it
 * to and from JSON. keyValue limits values to null, numbers and strings, and it returns null
 * instead of throwing for an empty key or any other value type.
 */
package com.ibm.mobile.services.data.internal;

import org.json.JSONException;
import org.json.JSONObject;

final class CLKeyValue implements IBMDataKeyValue {

	/**
	 * Builds a {@link CLKeyValue} from a {@link JSONObject}
	 * 
	 * @param jsonObj
	 *            The {@link JSONObject} representing the key/value.
	 * @return The {@link CLKeyValue} built, <code>null</code> if the jsonObj has no key.
	 */
	public static CLKeyValue fromJSON(JSONObject jsonObj) {
		CLKeyValue kv = null;

		String key = jsonObj.optString("key");
		if (key != null) {
			// optLong gives 0 for an absent field, which matches the 0 defaults used by keyValue
			// and CLKeyValue(String).
			long created = jsonObj.optLong("created");
			long modified = jsonObj.optLong("modified");
			long deleted = jsonObj.optLong("deleted");
			Object value = jsonObj.opt("value");

			kv = new CLKeyValue(key, value, created, modified, deleted);
		}
		return kv;
	}

	static boolean isValueAllowed(Object value) {
		return value == null || value instanceof Number || value instanceof String;
	}

	static CLKeyValue keyValue(String key, Object value) {
		if (key == null || key.isEmpty() || !isValueAllowed(value)) {
			return null;
		}
		return new CLKeyValue(key, value, 0, 0, 0);
	}

	private final String mKey;

	private final Object mValue;

	private final long mCreated;

	private final long mModified;

	private final long mDeleted;

	CLKeyValue(String key) {
		this(key, null, 0, 0, 0);
	}

	private CLKeyValue(String key, Object value, long created, long modified, long deleted) {
		mKey = key;
		mValue = value;
		mCreated = created;
		mModified = modified;
		mDeleted = deleted;
	}

	@Override
	public String getKey() {
		return mKey;
	}

	@Override
	public Object getValue() {
		return mValue;
	}

	@Override
	public long getCreated() {
		return mCreated;
	}

	@Override
	public long getModified() {
		return mModified;
	}

	@Override
	public long getDeleted() {
		return mDeleted;
	}

	@Override
	public boolean isEqualValue(IBMDataKeyValue keyValue) {
		boolean equal = false;
		if (keyValue != null) {
			// The reference test covers the case where both values are null; one null and one
			// non-null value stays false. Numbers compare through equals, so Integer 1 and Long 1
			// are not equal.
			if (getValue() == keyValue.getValue()) {
				equal = true;
			} else if (getValue() != null && keyValue.getValue() != null) {
				equal = getValue().equals(keyValue.getValue());
			}
		}
		return equal;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = new JSONObject();

		jsonObj.put("key", getKey());
		// A null value is left out, and fromJSON reads a missing "value" back as null through opt.
		if (getValue() != null) {
			jsonObj.put("value", getValue());
		}
		jsonObj.put("created", getCreated());
		jsonObj.put("modified", getModified());
		jsonObj.put("deleted", getDeleted());

		return jsonObj;
	}
}
