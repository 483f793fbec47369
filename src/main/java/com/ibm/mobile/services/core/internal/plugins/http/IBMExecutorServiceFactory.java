package com.ibm.mobile.services.core.internal.plugins.http;

import com.ibm.mobile.services.core.internal.plugins.IBMBaaSPlugin;

import java.util.concurrent.ExecutorService;

/**
 * Makes the executor that runs the SDK's requests.
 */
public interface IBMExecutorServiceFactory extends IBMBaaSPlugin {
	public ExecutorService newExecutorService();
}
