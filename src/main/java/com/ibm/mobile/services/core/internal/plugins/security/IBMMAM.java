package com.ibm.mobile.services.core.internal.plugins.security;

import android.util.Log;

/**
 * Mobile application management. The SDK starts it at initialization; nothing here manages the
 * application yet, so starting it only logs.
 */
public class IBMMAM {

	private static final String TAG = IBMMAM.class.getName();

	public static void initializeService() {
		Log.i(TAG, "No mobile application management is configured.");
	}
}
