package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.file.IBMFileSync;

/**
 * The client data's requests go through the SDK's requests (IBMHttpRequest), with its plugins.
 */
public class CLBaaSHttpTransport implements ICLHttpTransport {

	@Override
	public ICLConnectionBuilder newBuilder() throws IBMDataFileException {
		return new CLBaaSConnectionBuilder();
	}

	@Override
	public String getAppId() {
		return IBMBaaSConfig.getInstance().getApplicationId();
	}

	@Override
	public String getBaseURL() {
		return IBMFileSync.getService().getBaseURL();
	}
}
