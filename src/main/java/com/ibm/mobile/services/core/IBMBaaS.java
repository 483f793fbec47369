package com.ibm.mobile.services.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.core.internal.events.IBMEvent;
import com.ibm.mobile.services.core.internal.events.IBMEventHandler;
import com.ibm.mobile.services.core.internal.events.IBMEventManager;
import com.ibm.mobile.services.core.internal.events.IBMPluginRegisteredEvent;
import com.ibm.mobile.services.core.internal.plugins.IBMBaaSPlugin;
import com.ibm.mobile.services.core.internal.plugins.IBMPluginManager;
import com.ibm.mobile.services.core.internal.plugins.http.impl.IBMDefaultExecutorFactory;
import com.ibm.mobile.services.core.internal.plugins.http.impl.IBMDefaultURLConnectionConfigurator;
import com.ibm.mobile.services.core.internal.plugins.security.IBMMAM;
import com.ibm.mobile.services.core.internal.plugins.security.impl.DefaultDeviceIdProvider;
import com.ibm.mobile.services.core.internal.plugins.security.impl.IBMNullSecurityProvider;

public final class IBMBaaS {

	private static IBMBaaS instance = null;
	private static final String TAG = IBMBaaS.class.getName();

	private IBMBaaS() {
	}

	/**
	 * Enum of security context providers.
	 */
	public enum SecurityProvider {
		GOOGLE, WORKLIGHT
	}

	private static void checkApplicationRequiredPermissions(Context context) {
		for (String permission : requiredPermissions) {
			// Check whether the permission is granted
			int res = context.checkCallingOrSelfPermission(permission);
			if (res != PackageManager.PERMISSION_GRANTED) {
				String errorMessage = "Require permission not found. Please edit the AndroidManifest.xml and add the '" + permission + "'";
				throw new RuntimeException(errorMessage);
			}
		}
	}

	/**
	 * Every entry must be granted in the app's manifest, or initializeSDK fails.
	 */
	private static String[] requiredPermissions = {
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_WIFI_STATE
	};

	/**
	 * Clears the Security Context provider for IBM Mobile Http requests.
	 *
	 * @see #setSecurityContext(SecurityProvider, String)
	 */
	public static void clearSecurityContext() {
		IBMBaaSConfig.getInstance().clearSecurityContext();
	}

	/**
	 * Reads the application ID from IBMBaaSConfig, which initializeSDK populates.
	 */
	public static String getApplicationId() {
		return IBMBaaSConfig.getInstance().getApplicationId();
	}

	/**
	 * This method initializes the IBM Mobile SDK
	 * It should be called as soon as the application is created for the first time
	 * For most application this would be in the OnCreate method of the application's main activity
	 *
	 * @param context       - Application context, must not be null
	 * @param applicationId - Bluemix application ID
	 */

	synchronized public static void initializeSDK(Context context, String applicationId) {

		// A second call logs and returns without changes, even if it passes a different
		// applicationId.
		if (instance == null) {
			try {
				instance = new IBMBaaS();
				// Throws on the first missing permission, so only that one is named in the
				// message.
				checkApplicationRequiredPermissions(context);
				final IBMEventManager eventManager = IBMEventManager.getInstance();
				// This handler is registered before the default plugins below, so any of them that
				// also handle events can be registered as event handlers when their registration
				// event arrives.
				eventManager.registerEventHandler(new IBMEventHandler() {
					@Override
					public void handleEvent(IBMEvent event) {
						if (event instanceof IBMPluginRegisteredEvent) {
							IBMPluginRegisteredEvent pluginEvent = (IBMPluginRegisteredEvent) event;
							IBMBaaSPlugin plugin = pluginEvent.getPlugin();
							if (plugin instanceof IBMEventHandler) {
								eventManager.registerEventHandler((IBMEventHandler) plugin);
							}
						}
					}
				});

				// Runs before the plugins are registered and before the success log, which reads
				// the application ID from this configuration.
				IBMBaaSConfig.initializeConfiguration(instance, context, applicationId);
				IBMPluginManager pluginManager = IBMPluginManager.getInstance();
				pluginManager.registerPlugin(new IBMDefaultURLConnectionConfigurator());
				pluginManager.registerPlugin(new IBMNullSecurityProvider());
				pluginManager.registerPlugin(new IBMDefaultExecutorFactory());
				pluginManager.registerPlugin(new DefaultDeviceIdProvider());
				IBMMAM.initializeService();
				Log.i(TAG, "IBMBaaS SDK initialization successful with applicationId: " + IBMBaaSConfig.getInstance().getApplicationId());
			} catch (Exception e) {
				// Resetting instance lets a later call attempt initialization again after a
				// failure.
				instance = null;
				String message = "IBMBaaS SDK failed to initialize. Cause: " + e.getLocalizedMessage();
				Log.e(TAG, message);
				throw new RuntimeException(message, e);
			}
		} else {
			// Logged at error level even though nothing has failed and no exception is thrown.
			Log.e(TAG, "IBMBaaS SDK initialization previously completed. No changes were made.");
		}
	}

	/**
	 * Sets the Security Context provider based on the passed in Security Provider and the token associated with it.
	 *
	 * @see SecurityProvider
	 */
	public static void setSecurityContext(SecurityProvider securityProvider, String token) {
		IBMBaaSConfig.getInstance().setSecurityContext(securityProvider, token);
	}

}
