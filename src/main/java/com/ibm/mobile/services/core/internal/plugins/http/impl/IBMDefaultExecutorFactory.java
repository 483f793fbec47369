package com.ibm.mobile.services.core.internal.plugins.http.impl;

import com.ibm.mobile.services.core.internal.plugins.http.IBMExecutorServiceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A pool that grows as needed: a request that waits long (the data service's long poll) does not
 * hold up the others. Its threads do not keep the process alive.
 */
public class IBMDefaultExecutorFactory implements IBMExecutorServiceFactory {

	@Override
	public ExecutorService newExecutorService() {
		return Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "IBMHttpRequest");
				thread.setDaemon(true);
				return thread;
			}
		});
	}
}
