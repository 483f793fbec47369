package com.ibm.mobile.services.data.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes the environments that match the server's replies to their messages: texts, unique in
 * this process, that come back equal from the server's JSON.
 */
public class DataServiceEnvironmentFactory {

	private final AtomicLong counter = new AtomicLong();

	public String newEnvironment() {
		return "env-" + counter.incrementAndGet();
	}
}
