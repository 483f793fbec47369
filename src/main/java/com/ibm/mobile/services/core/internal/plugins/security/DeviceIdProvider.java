package com.ibm.mobile.services.core.internal.plugins.security;

import com.ibm.mobile.services.core.internal.plugins.IBMBaaSPlugin;

/**
 * Gives the id of this device that every request carries.
 */
public interface DeviceIdProvider extends IBMBaaSPlugin {
	public String getDeviceId();
}
