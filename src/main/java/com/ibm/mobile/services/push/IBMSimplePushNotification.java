package com.ibm.mobile.services.push;

/**
 * A push notification as the application's listener receives it.
 */
public class IBMSimplePushNotification {

	private final InternalPushMessage message;

	public IBMSimplePushNotification(InternalPushMessage message) {
		this.message = message;
	}

	/** The notification's text. */
	public String getAlert() {
		return message.getAlert();
	}

	public String getUrl() {
		return message.getUrl();
	}

	/** The data that the sender added, as it sent it. */
	public String getPayload() {
		return message.getPayload();
	}
}
