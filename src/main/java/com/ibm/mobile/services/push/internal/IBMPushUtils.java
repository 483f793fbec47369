/*
 * Provides static helpers that log under the tag "IBMPush" and keep per-application strings in the
 * IBMPush preferences file. These are the same preferences that IBMPushIntentService writes a
 * pending message to.
 */
package com.ibm.mobile.services.push.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ibm.mobile.services.push.IBMPush;

/**
 * Logging, the broadcast prefix and the values push keeps per application.
 */
public final class IBMPushUtils {

	private static final String TAG = "IBMPush";

	private IBMPushUtils() {
	}

	public static void entering(String method) {
		// Entry and exit traces are written at verbose level.
		Log.v(TAG, "entering " + method);
	}

	public static void exiting(String method) {
		Log.v(TAG, "exiting " + method);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warning(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void error(String message, Throwable t) {
		Log.e(TAG, message, t);
	}

	/** The prefix of the broadcasts that carry messages: the application's package. */
	public static String getIntentPrefix(Context context) {
		// The broadcasts that carry messages use the package name as their prefix, for example
		// "<package>.C2DM_MESSAGE".
		return context.getPackageName();
	}

	public static void storeContentInSharedPreferences(Context context, String applicationId, String key, String value) {
		context.getSharedPreferences(IBMPush.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(applicationId + "." + key, value).commit();
	}

	public static String getContentFromSharedPreferences(Context context, String applicationId, String key) {
		// Returns null when nothing has been stored under that application and key.
		return context.getSharedPreferences(IBMPush.PREFS_NAME, Context.MODE_PRIVATE).getString(applicationId + "." + key, null);
	}

	public static void dumpIntent(Intent intent) {
		StringBuilder dump = new StringBuilder("Intent ").append(intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// All extras are written into the debug log.
				dump.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		debug(dump.toString());
	}
}
