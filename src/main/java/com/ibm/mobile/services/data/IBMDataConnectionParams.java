package com.ibm.mobile.services.data;

import java.util.Map;

/**
 * Connection parameters that can be given as a map.
 */
public interface IBMDataConnectionParams {
	public Map<String, Object> toDictionary();
}
