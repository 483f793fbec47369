/*
 * Works out the id on the first call and keeps it in the field, taking the context from
 * IBMBaaSConfig. The method is synchronized, so concurrent first calls resolve and store one id.
 */
package com.ibm.mobile.services.core.internal.plugins.security.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.internal.plugins.security.DeviceIdProvider;

import java.util.UUID;

/**
 * The device's ANDROID_ID; where there is none, a random id kept in the application's preferences,
 * so that it stays the same across starts.
 */
public class DefaultDeviceIdProvider implements DeviceIdProvider {

	private static final String PREFERENCES = DefaultDeviceIdProvider.class.getName();
	private static final String DEVICE_ID = "deviceId";

	private String deviceId;

	@Override
	public synchronized String getDeviceId() {
		// Only the first call reads the settings or preferences; later calls return the cached
		// value.
		if (deviceId == null) {
			Context context = IBMBaaSConfig.getInstance().getContext();
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// With no ANDROID_ID, the id stored in the preferences is reused, so it stays the same
			// across starts.
			if (deviceId == null) {
				SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
				deviceId = preferences.getString(DEVICE_ID, null);
				if (deviceId == null) {
					deviceId = UUID.randomUUID().toString();
					// commit writes synchronously, so the new id is stored before it is returned.
					preferences.edit().putString(DEVICE_ID, deviceId).commit();
				}
			}
		}
		return deviceId;
	}
}
