/*
 * Stand-in for Google Cloud Messaging's client (not served by any registry here). register() gives
 * a token made from the sender ids and the application's package; messages reach the application
 * as GCM delivers them, the broadcast com.google.android.c2dm.intent.RECEIVE.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || Arrays.asList(senderIds).contains(null)
				|| Arrays.asList(senderIds).contains("")) {
			throw new IOException("INVALID_SENDER");
		}
		String name = String.join(",", senderIds) + "/" + context.getPackageName();
		return "gcm-" + UUID.nameUUIDFromBytes(name.getBytes("UTF-8"));
	}

	public void close() {
	}
}
