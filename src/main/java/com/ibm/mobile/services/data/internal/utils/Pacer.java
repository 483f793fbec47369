package com.ibm.mobile.services.data.internal.utils;

/**
 * Waits between retries; stop() cuts a wait short, and every later one.
 */
public class Pacer {

	private boolean stopped;

	public synchronized void pace(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; !stopped && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}
}
