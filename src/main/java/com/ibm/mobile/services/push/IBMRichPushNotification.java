package com.ibm.mobile.services.push;

/**
 * A push notification whose message carries HTML content.
 */
public class IBMRichPushNotification extends IBMSimplePushNotification {

	public IBMRichPushNotification(InternalPushMessage message) {
		super(message);
	}
}
