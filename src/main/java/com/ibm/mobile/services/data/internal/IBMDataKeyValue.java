package com.ibm.mobile.services.data.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One synced key/value, with its times of creation, change and deletion (0 while it lives).
 */
public interface IBMDataKeyValue {
	public String getKey();

	public Object getValue();

	public long getCreated();

	public long getModified();

	public long getDeleted();

	public boolean isEqualValue(IBMDataKeyValue keyValue);

	public JSONObject toJSON() throws JSONException;
}
