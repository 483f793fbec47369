package com.ibm.mobile.services.push;

/**
 * Receives the push notifications while the application listens.
 */
public interface IBMPushNotificationListener {
	public void onReceive(IBMSimplePushNotification notification);
}
