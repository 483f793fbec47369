package com.ibm.mobile.services.data.file;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.service.IBMBaaSService;

import org.json.JSONException;

/**
 * The file sync service, whose requests the client data makes. Its server is the plugin parameter
 * "endpoint" of com.ibm.mobile.services.data.file.IBMFileSync in dev_config.json, else the BaaS URL.
 * It is made at its first use, after IBMBaaS.initializeSDK.
 */
public class IBMFileSync extends IBMBaaSService {

	private static IBMFileSync instance;

	private final String baseURL;

	private IBMFileSync() {
		String endpoint = null;
		try {
			endpoint = params.has("endpoint") ? params.getString("endpoint") : null;
		} catch (JSONException e) {
			endpoint = null;
		}
		baseURL = endpoint != null ? endpoint : IBMBaaSConfig.getInstance().getBaaSURL();
	}

	public static synchronized IBMFileSync getService() {
		if (instance == null) {
			instance = new IBMFileSync();
			instance.logInitSuccess();
		}
		return instance;
	}

	public String getBaseURL() {
		return baseURL;
	}
}
