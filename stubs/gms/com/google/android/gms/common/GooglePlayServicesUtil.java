/*
 * Stand-in for Google Play services (not served by any registry here): the phone stand-in has them,
 * up to date and enabled.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
